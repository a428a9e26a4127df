package com.renroza.salesdiary.projects;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.contact.ContactsList;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.influencer.InfluencerList;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ApplicationActionDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistProductSelector;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.yalantis.phoenix.PullToRefreshView;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetails extends BaseFragment {

    int projectID = 0;

    ImageView expandInfluencerDetails, expandOtherDetails;
    LinearLayout influencerDetailsDataLayout, otherDetailsDataLayout, parentLayout, actionsLayout;
    RelativeLayout otherDetailsLayout, detailsLayout;
    View marketIntelligenceCard, purchaseOrderCard, quotationCard, assetTrackingCard, requestCard, meetCard, kycCard, btlActivityCard;
    LinearLayout purchaseOrderDetailLayout, quotationDetailLayout, requestsTypeList, alertsCard, activitiesDetailLayout;
    LinearLayout assetDetailLayout,layoutContact;
    TextView activityStepCount, lastActivityTime, meetsStepCount, kycStepCount, asset_deployed, asset_pending, asset_pending_deployment, deployed_asset_label, asset_overdue, asset_pending_review, asset_activity,viewAllAssets;
    Button endMeeting;
    TextView regDate, legalName, gstContactName, gstContactNumber, gstAddress;
    LinearLayout gstVerifiedDetailsLayout, asset_activity_lyt, asset_overdue_lyt, asset_pending_review_lyt, pending_deployment_lyt,new_request_asset_lyt, unverified_lyt;
    TextView gstNumber, panNumber, assetStepCount, requestStepCount, assetTrackingLabel, assetStatus, lastAssetTime, txvUnverified;
    RelativeLayout relAsset;
    LinearLayout gstLayout, panLayout, gstImageLayout, panImageLayout;
    TextView activeVisit, activeVisitDate;
    LinearLayout activeVisitLayout, layoutNoActivity, layoutInfluencers;
    CardView attributesLayout;
    TextView mobile, phone, emailID, idProofNumber, address, baseHeading;
        TextView entityIDTV,entityName,entityID,entityCodeTV,entityCode,licenseNumber,license2Number,license3Number,parentOutlet,ageOnNetwork,projectStatus;
        LinearLayout licenseNumberLayout,licenseImage2Layout,licenseImage3Layout,licenseNumber2Layout,licenseNumber3Layout,licenseImageLayout;

    TextView entityType;
    ImageView entityImage, idProofImage,licenseImageView,licenseImage2View, licenseImage3View,gstImage,panImage;
    View mView;
    Bundle bundle;
    LinearLayout layoutIntelligence, layoutNoasset, layoutKyc, layoutDistance;
    private PullToRefreshView mPullToRefreshView;
    TextView market_intelligence_title,marketIntelligenceStepCount;
    TextView tvDistance;
    LinearLayout requestDetailLayout,meetsDetailLayout;
    TextView noMeetsLayout;
    RecyclerView rvIntelligence, rvQuotations, rvProductionOrders, visitsRV, rvAssets, rvMeets, rvActivities, rvKyc;
    /**
     * project_mid stays null when the row has no "mid".
     */
    String project_mid;
    /**
     * Zero in either coordinate is read as "location not set" by the distance row.
     */
    private double partner_latitude;
    private double partner_longitude;
    private LinearLayout shippingAddresses, billingAddresses;
    private LinearLayout mappedDistributors, mapDistLayout,shippingAddressLayout,billingAddressLayout;
    LinearLayout potentialLayout, shipAndBillAddressLayout;
    TextView priceListID, potential;
    LinearLayout priceListIDLayout;
    private boolean feature_contact_edit;
    int territory_id;
    FloatingActionButton fabEntityEdit;
    TextView addNewBillingAddress,addNewShippingAddress;
    OEDataRow projectRow;
    ImageView verified;

    /**
     * All screen population sits in one try. An exception at any step stops filling the rest and
     * is only printed, yet the view is still returned. LoadData runs in its own try below, so it
     * runs even when population stopped early.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The shared influencer_details layout is reused, and its headings are relabelled for
        // projects further down.
        mView = inflater.inflate(R.layout.influencer_details, container, false);
        scope.main().setTitle(getTitle());
        bundle = getArguments();
        feature_contact_edit = ModulesConfig.IsInstalled("feature_contact_edit", mContext);
        // Bundle.getInt returns 0 when "id" is absent, and 0 then becomes the partner_id used in
        // every query below.
        projectID = bundle.getInt("id");
        fabEntityEdit = (FloatingActionButton) mView.findViewById(R.id.fabEntityEdit);
        shipAndBillAddressLayout = (LinearLayout) mView.findViewById(R.id.shipAndBillAddressLayout);
        billingAddressLayout = (LinearLayout) mView.findViewById(R.id.billingAddressLayout);
        shippingAddressLayout = (LinearLayout) mView.findViewById(R.id.shippingAddressLayout);
        shippingAddresses = (LinearLayout) mView.findViewById(R.id.shipAddresses);
        billingAddresses = (LinearLayout) mView.findViewById(R.id.billingAddresses);
        addNewBillingAddress = (TextView) mView.findViewById(R.id.addNewBillingAddress);
        addNewShippingAddress = (TextView) mView.findViewById(R.id.addNewShippingAddress);

        // The address section is always shown on this screen, and the edit button is always
        // hidden.
        shipAndBillAddressLayout.setVisibility(View.VISIBLE);
        fabEntityEdit.setVisibility(View.GONE);

        // Pull To Refresh

        mPullToRefreshView = (PullToRefreshView) mView.findViewById(R.id.pull_to_refresh_retailer);
        // On refresh, the spinner is stopped after 500 ms, and the sync starts 500 ms after that.
        // Upload runs before the single-record download, so local edits are sent before this
        // project is fetched again.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {

                mPullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mPullToRefreshView.setRefreshing(false);
                        // This Handler is created inside a Runnable posted to a view, so it binds
                        // to the main thread's looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    PerformAsyncTask(mContext, "Syncing Lead..", new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    new ProjectsDB(mContext).PerformUpload();
                                                    new ProjectsDB(mContext).performSingleEntityDownload(mContext, projectID);
                                                    return null;
                                                }
                                            },
                                            new Callable<String>() {
                                                // The completion step does nothing, so the screen
                                                // keeps the values read before the sync until it is
                                                // built again.
                                                @Override
                                                public String call() throws Exception {
                                                    return null;
                                                }
                                            });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    aLog.error(e);
                                }
                            }
                        }, 500);
                    }
                }, 500);
            }
        });

        TextView visitsTV = (TextView) mView.findViewById(R.id.visitsTV);
        visitsTV.setText(LabelConfigModel.Visits);

        try {

            // Every field below is read from this row. If the select finds nothing, the first
            // field access throws and the outer catch leaves the rest of the screen as laid out.
            projectRow = new ProjectsDB(mContext).select(projectID);
            entityName = (TextView) mView.findViewById(R.id.entityName);
            entityType = (TextView) mView.findViewById(R.id.entityType);
            mobile = (TextView) mView.findViewById(R.id.mobileNumber);
            phone = (TextView) mView.findViewById(R.id.phoneNumber);
            emailID = (TextView) mView.findViewById(R.id.emailID);
            address = (TextView) mView.findViewById(R.id.address);
            ageOnNetwork = (TextView) mView.findViewById(R.id.ageOnNetwork);

            idProofNumber = (TextView) mView.findViewById(R.id.idProofNumber);
            entityImage = (ImageView) mView.findViewById(R.id.entityImage);
            idProofImage = (ImageView) mView.findViewById(R.id.idProofImage);
            layoutContact = (LinearLayout) mView.findViewById(R.id.layoutContact);
            projectStatus = (TextView) mView.findViewById(R.id.projectStatus);
            tvDistance = (TextView) mView.findViewById(R.id.tvDistance);
            layoutDistance = (LinearLayout) mView.findViewById(R.id.layoutDistance);

            entityIDTV = (TextView) mView.findViewById(R.id.entityIDTV);
            entityIDTV.setText("Project ID");
            entityID = (TextView) mView.findViewById(R.id.entityID);
            entityCodeTV = (TextView) mView.findViewById(R.id.entityCodeTV);
            entityCodeTV.setText("Project Code");
            entityCode = (TextView) mView.findViewById(R.id.entityCode);
            if (projectRow.hasField("id"))
                entityID.setText(projectRow.getString("id"));
            else
                entityID.setText("NA");
            if (projectRow.hasField("code"))
                entityCode.setText(projectRow.getString("code"));
            else
                entityCode.setText("NA");

            verified = (ImageView) mView.findViewById(R.id.verified);
            verified.setVisibility(View.VISIBLE);

            // The icon is always shown. A missing is_verified field counts as unverified.
            if (projectRow.hasField("is_verified") && projectRow.getBoolean("is_verified"))
            {
                verified.setImageResource(R.drawable.verified_icon);
            }else{
                verified.setImageResource(R.drawable.unverified_icon);
            }

            layoutInfluencers = (LinearLayout) mView.findViewById(R.id.layoutInfluencers);

            priceListIDLayout = (LinearLayout) mView.findViewById(R.id.priceListIDLayout);
            priceListID = (TextView) mView.findViewById(R.id.priceListID);

            gstNumber = (TextView) mView.findViewById(R.id.gstNumber);
            panNumber = (TextView) mView.findViewById(R.id.panNumber);
            gstLayout = (LinearLayout) mView.findViewById(R.id.gstLayout);
            panLayout = (LinearLayout) mView.findViewById(R.id.panLayout);

            alertsCard = (LinearLayout) mView.findViewById(R.id.alertsCard);

            // The GST and PAN rows are hidden only when their field is absent from the row.
            if (projectRow.hasField("gst_id")) {
                gstNumber.setText(projectRow.getString("gst_id"));
            } else {
                gstNumber.setText("NA");
                gstLayout.setVisibility(View.GONE);
            }
            if (projectRow.hasField("pan")) {
                panNumber.setText(projectRow.getString("pan"));
            } else {
                panNumber.setText("NA");
                panLayout.setVisibility(View.GONE);
            }

            baseHeading = (TextView) mView.findViewById(R.id.baseHeading);
            baseHeading.setText("Project Details");


            mappedDistributors = (LinearLayout) mView.findViewById(R.id.mappedDistributors);
            mapDistLayout = (LinearLayout) mView.findViewById(R.id.mapDistLayout);

            // territory_id stays 0 when the project has no territory.
            if(projectRow.hasField("territory_id"))
                territory_id =  projectRow.getM2ORecord("territory_id").getID();

            // Tapping the distance row takes one of three paths. With coordinates stored, it opens
            // the map at the project location. Without them, and with
            // feature_raise_cr_for_entity_location installed, it asks twice and then raises a
            // location change request. Otherwise it only asks the user to update the location.
            layoutDistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both coordinates must be non-zero, so a stored point lying exactly on the
                    // equator or the prime meridian is treated the same as a project with no
                    // location.
                    if(partner_latitude != 0 && partner_longitude != 0) {
                        try {
                            String uri = "http://maps.google.com/maps?q=loc:" + partner_latitude + "," + partner_longitude + " (" + projectRow.getString("name") + ")";
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            // Setting the class name pins the intent to the Google Maps app. When
                            // that app cannot be resolved, startActivity throws and the catch
                            // below shows the "Map not found" alert.
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            ShowAlertDialog(mContext, "Map not found", "Error while initialising google maps. Kindly contact support team.");
                        }
                    }else{
                        if(ModulesConfig.IsInstalled("feature_raise_cr_for_entity_location" , mContext))
                        {
                            ShowCustomAlertDialog(mContext, "Retailer Location Not Set", "Do you want to set the Project location ?", "YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ShowAlertDialog(mContext, "Update Location?", "Do you want to update this location?", new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            LocationTracker locationTracker = MainActivity.getLocationTracker();
                                            locationTracker.getDistanceTo(partner_longitude, partner_latitude);
                                            // The project id is carried under "retailer_id"
                                            // because both request branches read outlet_id back
                                            // from this key. The same bundle is handed to the
                                            // manual request popup.
                                            Bundle args = new Bundle();
                                            args.putInt("retailer_id", projectID);
                                            JSONObject crJSON = new JSONObject();
                                            JSONArray configArr = new JSONArray();
                                            try {
                                                // Only the first ApplicationDB row is read for
                                                // cr_config. The value may be wrapped in a "config"
                                                // object, which is unwrapped when present and used
                                                // as-is otherwise.
                                                List<OEDataRow> appConfigLst = new ApplicationDB(mContext).select();
                                                if (appConfigLst.size() > 0) {
                                                    OEDataRow applicationConfigRow = appConfigLst.get(0);
                                                    if (applicationConfigRow.hasField("cr_config")) {
                                                        crJSON = new JSONObject(applicationConfigRow.getString("cr_config"));
                                                        if (crJSON.has("config")) {
                                                            crJSON = crJSON.getJSONObject("config");
                                                        }
                                                    }
                                                }
                                                // The change-request type depends on the feature
                                                // flag. Without address, a draft request is built
                                                // directly from the coordinates. With address, a
                                                // reverse address lookup runs first.
                                                String locationType = "location_with_address";
                                                JSONObject configJSON = null;
                                                if (crJSON.has("project")) {
                                                    configArr = crJSON.getJSONArray("project");
                                                    if (ModulesConfig.IsInstalled("feature_raise_cr_without_location", mContext)) {
                                                        locationType = "location_without_address";
                                                    } else {
                                                        locationType = "location_with_address";
                                                    }
                                                    // There is no break, so the last entry whose type
                                                    // matches wins. For example, with two
                                                    // "location_with_address" entries in the project
                                                    // array, the second one becomes configJSON. The
                                                    // match ignores case, and entries without a "type"
                                                    // key are skipped.
                                                    for (int i1 = 0; i1 < configArr.length(); i1++) {
                                                        JSONObject obj = configArr.getJSONObject(i1);
                                                        if (obj.has("type") && obj.getString("type").equalsIgnoreCase(locationType)) {
                                                            configJSON = obj;
                                                        }
                                                    }
                                                }
                                                if (configJSON != null) {
                                                    LocationTracker tracker = MainActivity.getLocationTracker();
                                                    Location deviationLoc = tracker.getBestLocation();
                                                    double deviationLatitude = deviationLoc.getLatitude();
                                                    double deviationLongitutde = deviationLoc.getLongitude();
                                                    // A best location of 0,0 is treated as no usable
                                                    // fix. The user then gets the manual request popup
                                                    // instead of an auto-raised request from the current
                                                    // position.
                                                    if (deviationLatitude == 0 && deviationLongitutde == 0) {
                                                        OutletChangeRequestDB.showRequestPopupNew(mContext, "project", args, projectRow, configJSON);
                                                    } else {
                                                        if (locationType.equalsIgnoreCase("location_without_address")) {
                                                            OEValues rValue = new OEValues();
                                                            rValue.put("req_date", OEDate.getDate());
                                                            rValue.put("comments", "Auto Raised CR from location deviation");
                                                            rValue.put("status", "draft");
                                                            rValue.put("request_type", "location_without_address");

                                                            if (configJSON.has("label"))
                                                                rValue.put("request_label", configJSON.getString("label"));
                                                            else
                                                                rValue.put("request_label", "Location Without Address");

                                                            rValue.put("outlet_id", args.getInt("retailer_id"));
                                                            // The request is filed with partner type "retailer",
                                                            // and the project is identified only through
                                                            // outlet_id taken from args.
                                                            rValue.put("partner_type", "retailer");
                                                            rValue.put("create_uid", OEUser.current(mContext).getUserId());

                                                            JSONObject val1JSON = new JSONObject();
                                                            try {
                                                                // val1 is "{}" unless the project row has both
                                                                // coordinate fields. val2 always carries the current
                                                                // fix.
                                                                if (projectRow.hasField("partner_lattitude") && projectRow.hasField("partner_longitude")) {
                                                                    val1JSON.put("latitude", projectRow.getString("partner_lattitude"));
                                                                    val1JSON.put("longitude", projectRow.getString("partner_longitude"));
                                                                }
                                                                rValue.put("val1", val1JSON.toString());
                                                                JSONObject val2JSON = new JSONObject();
                                                                val2JSON.put("latitude", deviationLatitude);
                                                                val2JSON.put("longitude", deviationLongitutde);
                                                                rValue.put("val2", val2JSON.toString());
                                                                OutletChangeRequestDB.createRequestRecord(mContext, rValue, configJSON, args);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else if (locationType.equalsIgnoreCase("location_with_address")) {
                                                            // Locals captured by the anonymous Callables must be
                                                            // effectively final. The single-slot arrays let the
                                                            // address lookup and the completion step share and
                                                            // update these values.
                                                            final String[] state = {null};
                                                            final String[] country = {null};
                                                            final String[] area = {null};
                                                            final String[] zone = {null};
                                                            final String[] city = {null};
                                                            final String[] zipcode = {null};
                                                            final String street1[] = {""};
                                                            final String street2[] = {""};
                                                            final AddressSD[] address = new AddressSD[1];
                                                            // configJSON is reassigned while the config is
                                                            // searched, so it is not effectively final and
                                                            // cannot be captured. This copy is what the
                                                            // Callables read.
                                                            JSONObject finalConfigJSON = configJSON;
                                                            PerformAsyncTask(mContext, "Fetching address . . .", new Callable<String>() {
                                                                        @Override
                                                                        public String call() throws Exception {
                                                                            // A failed lookup leaves address[0] null and returns
                                                                            // the error message. The completion step then falls
                                                                            // back to the manual request popup.
                                                                            try {
                                                                                address[0] = LocationTracker.fetchAddressUsingGoogleMap(deviationLatitude, deviationLongitutde);
                                                                            } catch (Exception e) {
                                                                                address[0] = null;
                                                                                return e.getMessage();
                                                                            }
                                                                            return null;
                                                                        }
                                                                    },
                                                                    new Callable<String>() {
                                                                        @Override
                                                                        public String call() throws Exception {
                                                                            // Both a null address and any exception while
                                                                            // building the request end in the manual popup, so
                                                                            // the user can still enter the location by hand.
                                                                            if (address[0] != null) {
                                                                                try {
                                                                                    state[0] = address[0].state;
                                                                                    country[0] = address[0].country;
                                                                                    city[0] = address[0].city;
                                                                                    zone[0] = address[0].zone;
                                                                                    area[0] = address[0].area;
                                                                                    zipcode[0] = address[0].pincode;
                                                                                    street1[0] = address[0].street1;
                                                                                    street2[0] = address[0].street2;

                                                                                    OEValues rValue = new OEValues();
                                                                                    rValue.put("req_date", OEDate.getDate());
                                                                                    rValue.put("comments", "Auto Raised CR from " + LabelConfigModel.Retailer + " location deviation");
                                                                                    rValue.put("status", "draft");
                                                                                    rValue.put("request_type", "location_with_address");
                                                                                    if (finalConfigJSON.has("label"))
                                                                                        rValue.put("request_label", finalConfigJSON.getString("label"));
                                                                                    else
                                                                                        rValue.put("request_label", "Location With Address");
                                                                                    rValue.put("outlet_id", args.getInt("retailer_id"));
                                                                                    rValue.put("partner_type", "retailer");
                                                                                    rValue.put("create_uid", OEUser.current(mContext).getUserId());

                                                                                    JSONObject existingJSON = new JSONObject();
                                                                                    try {

                                                                                        // The existing-location snapshot is filled only when
                                                                                        // both coordinate fields exist. Area, zone and state
                                                                                        // are resolved to names through their related
                                                                                        // records, and area and zone are skipped when their
                                                                                        // lookup returns null.
                                                                                        if (projectRow.hasField("partner_lattitude") && projectRow.hasField("partner_longitude")) {
                                                                                            existingJSON.put("latitude", projectRow.getString("partner_lattitude"));
                                                                                            existingJSON.put("longitude", projectRow.getString("partner_longitude"));
                                                                                            existingJSON.put("city", projectRow.getString("city"));
                                                                                            existingJSON.put("zip", projectRow.getString("zip"));
                                                                                            existingJSON.put("street1", projectRow.getString("street"));
                                                                                            existingJSON.put("street2", projectRow.getString("street2"));

                                                                                            if (projectRow.hasField("area_id")) {
                                                                                                OEDataRow areaRow = new ResAreaDB(mContext).select(projectRow.getM2ORecord("area_id").getID());
                                                                                                if (areaRow != null) {
                                                                                                    existingJSON.put("area", areaRow.getString("name"));
                                                                                                }
                                                                                            }

                                                                                            if (projectRow.hasField("zone_id")) {
                                                                                                OEDataRow zoneRow = projectRow.getM2ORecord("zone_id").browse();
                                                                                                if (zoneRow != null) {
                                                                                                    existingJSON.put("zone", zoneRow.getString("name"));
                                                                                                }
                                                                                            }

                                                                                            if (projectRow.hasField("state_id")) {
                                                                                                OEDataRow stateRow = projectRow.getM2ORecord("state_id").browse();
                                                                                                existingJSON.put("state", stateRow.getString("name"));

                                                                                            }
                                                                                        }
                                                                                    } catch (JSONException e) {
                                                                                        e.printStackTrace();
                                                                                    }

                                                                                    rValue.put("val1", existingJSON.toString());

                                                                                    // org.json drops a key when put() is given a null
                                                                                    // value, so any address part the lookup did not
                                                                                    // return (area, zone, state, city or zip still null)
                                                                                    // is left out of val2 rather than sent as null.
                                                                                    // street1 and street2 start as empty strings, so
                                                                                    // they are kept even when the lookup gives nothing
                                                                                    // for them.
                                                                                    JSONObject deviatedJSON = new JSONObject();
                                                                                    try {
                                                                                        deviatedJSON.put("latitude", deviationLatitude);
                                                                                        deviatedJSON.put("longitude", deviationLongitutde);
                                                                                        deviatedJSON.put("area", area[0]);
                                                                                        deviatedJSON.put("zone", zone[0]);
                                                                                        deviatedJSON.put("state", state[0]);
                                                                                        deviatedJSON.put("city", city[0]);
                                                                                        deviatedJSON.put("zip", zipcode[0]);
                                                                                        deviatedJSON.put("street1", street1[0]);
                                                                                        deviatedJSON.put("street2", street2[0]);
                                                                                    } catch (JSONException e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                    rValue.put("val2", deviatedJSON.toString());
                                                                                    OutletChangeRequestDB.createRequestRecord(mContext, rValue, finalConfigJSON, args);
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                    OutletChangeRequestDB.showRequestPopupNew(mContext, "project", args, projectRow, finalConfigJSON);
                                                                                }
                                                                            } else {
                                                                                OutletChangeRequestDB.showRequestPopupNew(mContext, "project", args, projectRow, finalConfigJSON);
                                                                            }
                                                                            return null;
                                                                        }
                                                                    }
                                                            );

                                                        }
                                                    }
                                                } else {
                                                    Toast.makeText(mContext, "Change request config not available. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                                                }

                                                // The dialog is dismissed only when the whole
                                                // change-request setup finishes without an
                                                // exception. In the with-address branch it closes as
                                                // soon as the address work is scheduled, not when
                                                // the request is saved.
                                                sweetAlertDialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }, "NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                        }else{
                            ShowAlertDialog(mContext, "Retailer Location Not Set", "Kindly Update the location to navigate.", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            });
            if(projectRow.hasField("mid"))
                project_mid = projectRow.getString("mid");
            // Age on network is the interval since create_date. A parse failure shows "Not
            // Available", and a missing field leaves the view unchanged.
            if (projectRow.hasField("create_date")) {
                try {
                    String interval = OEDate.getInterval(projectRow.getLocalDateTime("create_date"));
                    ageOnNetwork.setText(interval);
                } catch (ParseException e) {
                    ageOnNetwork.setText("Not Available");
                    e.printStackTrace();
                }
            }

            if (ModulesConfig.IsInstalled("feature_retailer_influencer", getActivity())) {
                layoutInfluencers.setVisibility(View.VISIBLE);
                layoutInfluencers.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception
                    {
                            // A non-positive id is treated as a project not yet synced, and
                            // influencers are opened only for a synced parent. The territory id is
                            // passed along, and it is 0 when the row has none.
                            if (projectRow.getInt("id") > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("parent_id", projectRow.getInt("id"));
                                bundle.putString("type", "retailer");
                                bundle.putString("called_from", "project");
                                bundle.putInt("territory_id",territory_id);
                                scope.main().startChildFragment(new InfluencerList(), bundle, true);
                            } else {
                                ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding contacts . . . ");
                            }
                        }
                });
            } else {
                layoutInfluencers.setVisibility(View.GONE);
            }

            int pricelist_id = 0;
            OEDataRow pricelistRow = new OEDataRow();
            if(projectRow.hasField("pricelist_id")) {
                pricelist_id = projectRow.getM2ORecord("pricelist_id").getID();
            }
            // The price list row appears only when the id is positive and the PricelistDB row
            // exists. Tapping opens the product selector in details mode for that price list.
            if ( pricelist_id > 0 ) {
                priceListIDLayout.setVisibility(View.VISIBLE);
                 pricelistRow = new PricelistDB(mContext).select(pricelist_id);
                if (pricelistRow != null) {
                    priceListID.setText(pricelistRow.getString("name"));
                    // pricelist_id is reassigned above, so it cannot be captured by the click
                    // listener. This final copy holds the id that was shown.
                    int finalPricelist_id = pricelist_id;
                    priceListID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putInt("retailer_id", projectID);
                                bundle.putString("mode", "details");
                                bundle.putInt("selected_pricelist_id" , finalPricelist_id);
                                AppScope abs = new AppScope(mContext);
                                BaseFragment detailFragment = new PricelistProductSelector();
                                abs.main().startDetailFragment(detailFragment, bundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else{
                    priceListIDLayout.setVisibility(View.GONE);
                }
            }else{
                priceListIDLayout.setVisibility(View.GONE);
            }

            layoutContact.setVisibility(View.VISIBLE);

            projectStatus.setVisibility(View.VISIBLE);
            // The status text is always visible and upper-cased. If project_status is missing, the
            // layout's default text stays, and tapping still opens the update popup.
            if (projectRow.hasField("project_status")) {
                projectStatus.setText(projectRow.getString("project_status").toUpperCase());
            }

            projectStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        showProjectStatusUpdatePopup(projectRow);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            layoutContact.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception
                {
                        // As with influencers, contacts open only for a positive server id, and
                        // the list is keyed by parent_id with type "project".
                        if (projectRow.getInt("id") > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("parent_id", projectRow.getInt("id"));
                            bundle.putString("type", "project");
                            scope.main().startChildFragment(new ContactsList(), bundle, true);
                        } else {
                            ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding contacts . . . ");
                        }

                }
            });

            ProjectsDB.DisplayImage(mContext, entityImage, projectRow);
            licenseNumberLayout = (LinearLayout) mView.findViewById(R.id.licenseNumberLayout);
            licenseImageLayout = (LinearLayout) mView.findViewById(R.id.licenseImageLayout);
            licenseNumber = (TextView) mView.findViewById(R.id.licenseNumber);
            licenseImageView = (ImageView) mView.findViewById(R.id.licenseImage);
            licenseNumber2Layout = (LinearLayout) mView.findViewById(R.id.licenseNumber2Layout);
            licenseImage2Layout = (LinearLayout) mView.findViewById(R.id.licenseImage2Layout);
            license2Number = (TextView) mView.findViewById(R.id.license2Number);
            licenseImage2View = (ImageView) mView.findViewById(R.id.license2Image);

            licenseNumber3Layout = (LinearLayout) mView.findViewById(R.id.licenseNumber3Layout);
            licenseImage3Layout = (LinearLayout) mView.findViewById(R.id.licenseImage3Layout);
            license3Number = (TextView) mView.findViewById(R.id.license3Number);
            licenseImage3View = (ImageView) mView.findViewById(R.id.license3Image);

            gstImageLayout = (LinearLayout) mView.findViewById(R.id.gstImageLayout);
            panImageLayout  = (LinearLayout) mView.findViewById(R.id.panImageLayout);
            gstImage = (ImageView) mView.findViewById(R.id.gstImage);
            panImage = (ImageView) mView.findViewById(R.id.panImage);

            // Document images are ShelfAnalysisDB rows for this partner, told apart by rel_field:
            // license, license2, license3, gst and pan.
            List<OEDataRow> lstLicense1 = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('license')") ;
            List<OEDataRow> lstLicense2 = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('license2')") ;
            List<OEDataRow> lstLicense3 = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('license3')") ;
            List<OEDataRow> lstGST = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('gst')") ;
            List<OEDataRow> lstPan = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('pan')") ;

            // Only the first attachment row per document type is used. The number comes from its
            // "comment" and the picture from renderImage.
            if(lstLicense1.size() > 0 ){
                licenseImageLayout.setVisibility(View.VISIBLE);
                OEDataRow  row = lstLicense1.get(0) ;
                if(row.hasField("comment")){
                    licenseNumberLayout.setVisibility(View.VISIBLE);
                    licenseNumber.setText(row.getString("comment"));
                }else
                    licenseNumberLayout.setVisibility(View.GONE);
                renderImage(licenseImageView, row);
                licenseImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping decodes the base64 "datas" into a bitmap and shows it full
                        // screen. A row without "datas" makes the tap do nothing. Each listener
                        // keeps its own row.
                        if(row.hasField("datas")){
                            String imgStr =  row.getString("datas") ;
                            Bitmap bitmap = Base64Helper.getBitmapImage(mContext , imgStr);
                            FileHelper.showFullImage(mContext, bitmap);
                        }
                    }
                });
            }else{
                licenseImageLayout.setVisibility(View.GONE);
                licenseNumberLayout.setVisibility(View.GONE);
            }

            if(lstLicense2.size() > 0 ){
                licenseImage2Layout.setVisibility(View.VISIBLE);
                OEDataRow  row = lstLicense2.get(0) ;

                if(row.hasField("comment")){
                    licenseNumber2Layout.setVisibility(View.VISIBLE);
                    license2Number.setText(row.getString("comment"));
                }else
                    licenseNumber2Layout.setVisibility(View.GONE);
                renderImage(licenseImage2View, row);
                licenseImage2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(row.hasField("datas")){
                            String imgStr =  row.getString("datas") ;
                            Bitmap bitmap = Base64Helper.getBitmapImage(mContext , imgStr);
                            FileHelper.showFullImage(mContext, bitmap);
                        }
                    }
                });

            }else{
                licenseImage2Layout.setVisibility(View.GONE);
                licenseNumber2Layout.setVisibility(View.GONE);

            }

            if(lstLicense3.size() > 0 ){
                licenseImage3Layout.setVisibility(View.VISIBLE);
                OEDataRow  row = lstLicense3.get(0) ;
                if(row.hasField("comment")){
                    licenseNumber3Layout.setVisibility(View.VISIBLE);
                    license3Number.setText(row.getString("comment"));
                }else
                    licenseNumber3Layout.setVisibility(View.GONE);
                renderImage(licenseImage3View, row);
                licenseImage3View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(row.hasField("datas")){
                            String imgStr =  row.getString("datas") ;
                            Bitmap bitmap = Base64Helper.getBitmapImage(mContext , imgStr);
                            FileHelper.showFullImage(mContext, bitmap);
                        }
                    }
                });

            }else{
                licenseImage3Layout.setVisibility(View.GONE);
                licenseNumber3Layout.setVisibility(View.GONE);
            }

            if(lstGST.size() > 0 ){
                gstImageLayout.setVisibility(View.VISIBLE);
                OEDataRow  row = lstGST.get(0) ;

                renderImage(gstImage, row);
                gstImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(row.hasField("datas")){
                            String imgStr =  row.getString("datas") ;
                            Bitmap bitmap = Base64Helper.getBitmapImage(mContext , imgStr);
                            FileHelper.showFullImage(mContext, bitmap);
                        }
                    }
                });

            }else{
                gstImageLayout.setVisibility(View.GONE);

            }


            if(lstPan.size() > 0 ){
                panImageLayout.setVisibility(View.VISIBLE);
                OEDataRow  row = lstPan.get(0) ;

                renderImage(panImage, row);
                panImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(row.hasField("datas")){
                            String imgStr =  row.getString("datas") ;
                            Bitmap bitmap = Base64Helper.getBitmapImage(mContext , imgStr);
                            FileHelper.showFullImage(mContext, bitmap);
                        }
                    }
                });

            }else{
                panImageLayout.setVisibility(View.GONE);

            }


            // Mapped distributors are shown only with feature_business_groups installed. Otherwise
            // the whole section is hidden without querying relations.
            if(!ModulesConfig.IsInstalled("feature_business_groups", mContext)){
                mapDistLayout.setVisibility(View.GONE);
            }else {

                List<OEDataRow> distributorRelList = null;
                try {
                    DistributorRetailerRelDB relDB = new DistributorRetailerRelDB(mContext);
                    distributorRelList = relDB.selectRaw("customer_id=" + projectID);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                OEUser user = OEUser.current(mContext);
                user.getBusinessGroupList();
                // Items already in the container are cleared before the relations are drawn, so
                // each relation appears only once.
                mappedDistributors.removeAllViews();
                // Only relations with a positive supplier_id get an item. Each item is added even
                // when its inner lookups fail, because addView sits after the per-row catch. An
                // item may therefore show partly filled text.
                if (distributorRelList.size() > 0) {
                    mapDistLayout.setVisibility(View.VISIBLE);
                    for (OEDataRow dataRow : distributorRelList) {
                        if(dataRow.hasField("supplier_id") && dataRow.getInt("supplier_id") > 0) {
                            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.vertical_map_list_item, null);

                            TextView supplierName = (TextView) itemView.findViewById(R.id.supplierName);
                            TextView verticalName = (TextView) itemView.findViewById(R.id.verticalName);
                            TextView potential = (TextView) itemView.findViewById(R.id.potential);
                            TextView salesman = (TextView) itemView.findViewById(R.id.userName);
                            try {
                                if (dataRow.hasField("salesman_id")) {
                                    OEDataRow salesManRow = new ResUsersDB(mContext).select(dataRow.getInt("salesman_id"));
                                    if (salesManRow != null)
                                        salesman.setText(salesManRow.getString("user_name"));
                                    else
                                        salesman.setText("NA");
                                } else {
                                    salesman.setText("NA");
                                }

                                if (dataRow.hasField("bg_id")) {
                                    OEDataRow bgRow = new BeatPlanTypeDB(mContext).select(dataRow.getInt("bg_id"));
                                    if (bgRow != null)
                                        verticalName.setText(bgRow.getString("name"));
                                }

                                if (dataRow.hasField("supplier_id")) {
                                    OEDataRow distRow = new DistributorDB(mContext).select(dataRow.getInt("supplier_id"));
                                    if (distRow != null)
                                        supplierName.setText(distRow.getString("name"));
                                }


                                if (dataRow.hasField("config_json")) {
                                    JSONObject configJSON = new JSONObject(dataRow.getString("config_json"));
                                    // Potential shows "0" when config_json has no "potential" key,
                                    // and stays as laid out when the relation has no config_json
                                    // at all.
                                    if (configJSON.has("potential"))
                                        potential.setText(configJSON.getString("potential"));
                                    else
                                        potential.setText("0");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mappedDistributors.addView(itemView);
                        }
                    }
                } else {
                    mapDistLayout.setVisibility(View.GONE);
                }
            }

            activeVisitLayout = (LinearLayout) mView.findViewById(R.id.activeVisitLayout);
            layoutNoActivity = (LinearLayout) mView.findViewById(R.id.layoutNoActivity);
            activeVisit = (TextView) mView.findViewById(R.id.activeVisit);
            activeVisitDate = (TextView) mView.findViewById(R.id.activeVisitDate);
            endMeeting = (Button) mView.findViewById(R.id.endMeeting);
            parentLayout = (LinearLayout) mView.findViewById(R.id.parentLayout);
            parentOutlet = (TextView) mView.findViewById(R.id.parentOutlet);
            // The parent is looked up in ResPartnerChainDB. The row stays visible but empty when
            // no chain record or name is found.
            if (projectRow.hasField("parent_id")) {
                parentLayout.setVisibility(View.VISIBLE);
                int relOutletID = projectRow.getM2ORecord("parent_id").getID();
                OEDataRow relPartnerRow = new ResPartnerChainDB(mContext).select(relOutletID);
                if (relPartnerRow != null) {
                    if (relPartnerRow.hasField("name")) {
                        parentOutlet.setText(relPartnerRow.getString("name"));
                    }
                }
            } else {
                parentLayout.setVisibility(View.GONE);
            }
            actionsLayout = (LinearLayout) mView.findViewById(R.id.actionsLayout);

            attributesLayout = (CardView) mView.findViewById(R.id.attributesLayout);
            otherDetailsDataLayout = (LinearLayout) mView.findViewById(R.id.otherDetailsDataLayout);
            influencerDetailsDataLayout = (LinearLayout) mView.findViewById(R.id.influencerDetailsDataLayout);
            visitsRV = (RecyclerView) mView.findViewById(R.id.visitsRV);

            // Both detail sections start collapsed, and tapping their headers toggles them.
            otherDetailsDataLayout.setVisibility(View.GONE);
            influencerDetailsDataLayout.setVisibility(View.GONE);

            gstVerifiedDetailsLayout = (LinearLayout) mView.findViewById(R.id.gstVerifiedDetailsLayout);
            regDate = (TextView) mView.findViewById(R.id.regDate);
            legalName = (TextView) mView.findViewById(R.id.legalName);
            gstContactName = (TextView) mView.findViewById(R.id.gstContactName);
            gstContactNumber = (TextView) mView.findViewById(R.id.gstContactNumber);
            gstAddress = (TextView) mView.findViewById(R.id.gstAddress);

            potentialLayout = (LinearLayout) mView.findViewById(R.id.potentialLayout);
            potential = (TextView) mView.findViewById(R.id.potential);

            otherDetailsLayout = (RelativeLayout) mView.findViewById(R.id.otherDetailsLayout);
            detailsLayout = (RelativeLayout) mView.findViewById(R.id.detailsLayout);

            expandOtherDetails = (ImageView) mView.findViewById(R.id.expandOtherDetails);
            otherDetailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (otherDetailsDataLayout.getVisibility() == View.VISIBLE) {
                        otherDetailsDataLayout.setVisibility(View.GONE);
                    } else {
                        otherDetailsDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            expandInfluencerDetails = (ImageView) mView.findViewById(R.id.expandInfluencerDetails);
            detailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (influencerDetailsDataLayout.getVisibility() == View.VISIBLE) {
                        influencerDetailsDataLayout.setVisibility(View.GONE);
                    } else {
                        influencerDetailsDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            // param_json is read as an array first; if that fails, it is read as an object below
            boolean attributesFlag = false;
            try {
                if (projectRow.hasField("param_json")) {
                    attributesLayout.setVisibility(View.VISIBLE);
                    JSONArray paramJSONArray = projectRow.getJSONArray("param_json");
                    HashMap<String, List<JSONObject>> sectionsAttributesMap = new HashMap<>();
                    for (int i = 0; i < paramJSONArray.length(); i++) {
                        JSONObject jObj = paramJSONArray.getJSONObject(i);
                        // Attributes are grouped by their "s" key, and items without "s" go under
                        // "Others". For example, [{s:"Size"},{s:"Size"},{n,v}] gives Size with 2
                        // items and Others with 1.
                        if (jObj.has("s")) {
                            if (sectionsAttributesMap.containsKey(jObj.getString("s"))) {
                                sectionsAttributesMap.get(jObj.getString("s")).add(jObj);
                            } else {
                                List<JSONObject> attributeList = new ArrayList<>();
                                attributeList.add(jObj);
                                sectionsAttributesMap.put(jObj.getString("s"), attributeList);
                            }
                        } else {
                            if (sectionsAttributesMap.containsKey("Others")) {
                                sectionsAttributesMap.get("Others").add(jObj);
                            } else {
                                List<JSONObject> attributeList = new ArrayList<>();
                                attributeList.add(jObj);
                                sectionsAttributesMap.put("Others", attributeList);
                            }
                        }
                    }

                    // HashMap iteration order is unspecified, so sections may appear in a
                    // different order from their order in param_json. Within a section, items keep
                    // their array order.
                    for (Map.Entry entry : sectionsAttributesMap.entrySet()) {
                        List<JSONObject> attributes = (List<JSONObject>) entry.getValue();
                        String s = (String) entry.getKey();
                        int i = 0;
                        for (JSONObject jObj : attributes) {
                            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.influencer_details_item, null);
                            TextView name = (TextView) itemView.findViewById(R.id.name);
                            TextView value = (TextView) itemView.findViewById(R.id.value);
                            TextView section = (TextView) itemView.findViewById(R.id.category);
                            // Only the first item of each section shows the section name, so each
                            // group gets a single header. For example, items tagged [A, A, B] show
                            // headers on the first A and on the B.
                            if (i == 0) {
                                section.setVisibility(View.VISIBLE);
                            }
                            name.setText(jObj.getString("n"));
                            value.setText(jObj.getString("v"));
                            section.setText(s);
                            otherDetailsDataLayout.addView(itemView);
                            i++;
                        }
                    }

                } else {
                    attributesLayout.setVisibility(View.GONE);
                }
                attributesFlag = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (projectRow.hasField("target")) {
                potentialLayout.setVisibility(View.VISIBLE);
                potential.setText(projectRow.getString("target"));
            } else {
                potentialLayout.setVisibility(View.GONE);
            }

            // This is the object form of param_json: attributes sit under "params", and GST
            // verification details under "gst_details". The GST block is shown only from this
            // form.
            if (!attributesFlag) {
                try {
                    if (projectRow.hasField("param_json"))
                    {
                        JSONObject paramJSON = projectRow.getJSON("param_json");
                        if (paramJSON.has("params")) {
                            attributesLayout.setVisibility(View.VISIBLE);
                            JSONArray paramJSONArray = paramJSON.getJSONArray("params");
                            HashMap<String, List<JSONObject>> sectionsAttributesMap = new HashMap<>();
                            for (int i = 0; i < paramJSONArray.length(); i++) {
                                JSONObject jObj = paramJSONArray.getJSONObject(i);
                                if (jObj.has("s")) {
                                    if (sectionsAttributesMap.containsKey(jObj.getString("s"))) {
                                        sectionsAttributesMap.get(jObj.getString("s")).add(jObj);
                                    } else {
                                        List<JSONObject> attributeList = new ArrayList<>();
                                        attributeList.add(jObj);
                                        sectionsAttributesMap.put(jObj.getString("s"), attributeList);
                                    }
                                } else {
                                    if (sectionsAttributesMap.containsKey("Others")) {
                                        sectionsAttributesMap.get("Others").add(jObj);
                                    } else {
                                        List<JSONObject> attributeList = new ArrayList<>();
                                        attributeList.add(jObj);
                                        sectionsAttributesMap.put("Others", attributeList);
                                    }
                                }
                            }

                            for (Map.Entry entry : sectionsAttributesMap.entrySet()) {
                                List<JSONObject> attributes = (List<JSONObject>) entry.getValue();
                                String s = (String) entry.getKey();
                                int i = 0;
                                for (JSONObject jObj : attributes) {
                                    LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.influencer_details_item, null);
                                    TextView name = (TextView) itemView.findViewById(R.id.name);
                                    TextView value = (TextView) itemView.findViewById(R.id.value);
                                    TextView section = (TextView) itemView.findViewById(R.id.category);
                                    if (i == 0) {
                                        section.setVisibility(View.VISIBLE);
                                    }
                                    name.setText(jObj.getString("n"));
                                    value.setText(jObj.getString("v"));
                                    section.setText(s);
                                    otherDetailsDataLayout.addView(itemView);
                                    i++;

                                }
                            }
                        } else {
                            attributesLayout.setVisibility(View.GONE);
                        }

                        // Each GST field missing from gst_details shows "Not Available" while the
                        // block itself stays visible.
                        if(paramJSON.has("gst_details")){
                            gstVerifiedDetailsLayout.setVisibility(View.VISIBLE);
                            JSONObject gstObj = paramJSON.getJSONObject("gst_details");
                            if(gstObj.has("reg_date"))
                                regDate.setText(gstObj.getString("reg_date"));
                            else
                                regDate.setText("Not Available");

                            if(gstObj.has("legal_name"))
                                legalName.setText(gstObj.getString("legal_name"));
                            else
                                legalName.setText("Not Available");

                            if(gstObj.has("contact_name"))
                                gstContactName.setText(gstObj.getString("contact_name"));
                            else
                                gstContactName.setText("Not Available");

                            if(gstObj.has("contact_phone"))
                                gstContactNumber.setText(gstObj.getString("contact_phone"));
                            else
                                gstContactNumber.setText("Not Available");

                            if(gstObj.has("address"))
                                gstAddress.setText(gstObj.getString("address"));
                            else
                                gstAddress.setText("Not Available");



                        }else{
                            gstVerifiedDetailsLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Cards are inflated with attachToRoot false so they can be added to actionsLayout
            // later, in the order chosen below. A view can have only one parent, so each card may
            // be added to actionsLayout at most once.
            marketIntelligenceCard = inflater.inflate(R.layout.market_intelligence_retailer_action_card, container, false);
            kycCard = inflater.inflate(R.layout.kyc_retailer_action_card, container, false);
            purchaseOrderCard = inflater.inflate(R.layout.purchase_order_action_card, container, false);
            quotationCard = inflater.inflate(R.layout.quotation_action_card, container, false);
            btlActivityCard = inflater.inflate(R.layout.btl_activity_retailer_action_card, container, false);
            meetCard = inflater.inflate(R.layout.meets_retailer_action_card, container, false);
            requestCard = inflater.inflate(R.layout.requests_retailer_action_card, container, false);
            assetTrackingCard = inflater.inflate(R.layout.asset_tracking_retailer_action_card, container, false);
            purchaseOrderDetailLayout = (LinearLayout) purchaseOrderCard.findViewById(R.id.purchaseOrderDetailLayout);
            quotationDetailLayout = (LinearLayout) quotationCard.findViewById(R.id.quotationDetailLayout);
            requestsTypeList = (LinearLayout) requestCard.findViewById(R.id.requestsTypeList);
            rvActivities = (RecyclerView) btlActivityCard.findViewById(R.id.rvActivities);
            rvKyc = (RecyclerView) kycCard.findViewById(R.id.rvkyc);
            rvIntelligence = (RecyclerView) marketIntelligenceCard.findViewById(R.id.rvIntelligence);
            rvQuotations = (RecyclerView) quotationCard.findViewById(R.id.rvQuotation);
            rvProductionOrders = (RecyclerView) purchaseOrderCard.findViewById(R.id.rvProductionOrder);
            requestDetailLayout = (LinearLayout) requestCard.findViewById(R.id.requestsDetailLayout);

            layoutKyc = (LinearLayout) kycCard.findViewById(R.id.layoutkyc);
            layoutIntelligence = (LinearLayout) marketIntelligenceCard.findViewById(R.id.layoutIntelligence);
            activitiesDetailLayout = (LinearLayout) btlActivityCard.findViewById(R.id.activitiesDetailLayout);
            meetsDetailLayout = (LinearLayout) meetCard.findViewById(R.id.meetsDetailLayout);
            noMeetsLayout = (TextView) meetCard.findViewById(R.id.noMeetsLayout);
            rvMeets = (RecyclerView) meetCard.findViewById(R.id.meetList);
            assetStepCount = (TextView) assetTrackingCard.findViewById(R.id.assetStepCount);
            assetDetailLayout = (LinearLayout) assetTrackingCard.findViewById(R.id.assetDetailLayout);
            assetStatus = (TextView) assetTrackingCard.findViewById(R.id.assetStatus);

            assetTrackingLabel = (TextView) assetTrackingCard.findViewById(R.id.assetTrackingLabel);
            assetTrackingLabel.setText(LabelConfigModel.AssetHeading);
            lastAssetTime = (TextView) assetTrackingCard.findViewById(R.id.lastAssetTime);
            layoutNoasset = (LinearLayout) assetTrackingCard.findViewById(R.id.layoutNoasset);
            relAsset = (RelativeLayout) assetTrackingCard.findViewById(R.id.relasset);
            rvAssets = (RecyclerView) assetTrackingCard.findViewById(R.id.rvAssets);

            asset_pending = (TextView) assetTrackingCard.findViewById(R.id.asset_pending);
            asset_deployed = (TextView) assetTrackingCard.findViewById(R.id.asset_deployed);
            asset_pending_deployment = (TextView) assetTrackingCard.findViewById(R.id.asset_pending_deployment);
            deployed_asset_label = (TextView) assetTrackingCard.findViewById(R.id.deployed_asset_label);
            asset_overdue = (TextView) assetTrackingCard.findViewById(R.id.asset_overdue);
            asset_pending_review = (TextView) assetTrackingCard.findViewById(R.id.asset_pending_review);
            asset_activity = (TextView) assetTrackingCard.findViewById(R.id.asset_activity);
            viewAllAssets = (TextView) assetTrackingCard.findViewById(R.id.viewAllAssets);


            asset_activity_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.asset_activity_lyt);
            asset_overdue_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.asset_overdue_lyt);
            asset_pending_review_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.asset_pending_review_lyt);
            pending_deployment_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.pending_deployment_lyt);
            new_request_asset_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.new_request_asset_lyt);

            unverified_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.unverified_lyt);
            txvUnverified = (TextView) assetTrackingCard.findViewById(R.id.txvUnverified);

            // Each expandable card reloads its content every time it is opened, not only the first
            // time.
            if (ModulesConfig.IsInstalled("feature_retailer_requests", mContext)) {
                requestCard.setVisibility(View.VISIBLE);
                requestCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ( requestDetailLayout.getVisibility() == View.GONE) {
                            requestDetailLayout.setVisibility(View.VISIBLE);
                            loadRequests();
                        } else {
                            requestDetailLayout.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                requestCard.setVisibility(View.GONE);
            }

            kycCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (layoutKyc.getVisibility() == View.GONE) {
                        layoutKyc.setVisibility(View.VISIBLE);
                        loadkyc();
                    } else {

                        layoutKyc.setVisibility(View.GONE);
                    }
                }
            });

            // Without module_meets, the meet card gets no tap handler, but it can still be added
            // by a configured "partner meet" action.
            if (ModulesConfig.IsInstalled("module_meets", mContext)) {
                meetCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (meetsDetailLayout.getVisibility() == View.GONE) {
                            meetsDetailLayout.setVisibility(View.VISIBLE);
                            loadMeets();
                        } else {
                            meetsDetailLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            marketIntelligenceCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (layoutIntelligence.getVisibility() == View.GONE) {
                        layoutIntelligence.setVisibility(View.VISIBLE);
                        loadIntelligence();
                    } else {

                        layoutIntelligence.setVisibility(View.GONE);
                    }
                }
            });

            btlActivityCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activitiesDetailLayout.getVisibility() == View.GONE) {
                        activitiesDetailLayout.setVisibility(View.VISIBLE);
                        try {
                            loadActivities();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        activitiesDetailLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Step counts are hidden on these cards, and the intelligence card is titled "Survey".
            market_intelligence_title = (TextView) marketIntelligenceCard.findViewById(R.id.market_intelligence_title);
            marketIntelligenceStepCount = (TextView) marketIntelligenceCard.findViewById(R.id.marketIntelligenceStepCount);
            marketIntelligenceStepCount.setVisibility(View.GONE);
            market_intelligence_title.setText("Survey");
            requestStepCount = (TextView) requestCard.findViewById(R.id.requestStepCount);
            requestStepCount.setVisibility(View.GONE);
            meetsStepCount = (TextView) meetCard.findViewById(R.id.meetsStepCount);
            meetsStepCount.setVisibility(View.GONE);
            kycStepCount = (TextView) kycCard.findViewById(R.id.kycStepCount);
            kycStepCount.setVisibility(View.GONE);

            activityStepCount = (TextView) btlActivityCard.findViewById(R.id.activityStepCount);
            activityStepCount.setVisibility(View.GONE);
            lastActivityTime = (TextView) btlActivityCard.findViewById(R.id.lastActivityTime);
            lastActivityTime.setVisibility(View.GONE);

            // The configured project actions, sorted by sequence, decide the order of the cards
            // added in the loop below. They follow the module-driven purchase order, quotation and
            // asset cards. The request card is always added last, even when it is GONE.
            List<OEDataRow> lstAction = new ApplicationActionDB(mContext).selectRaw("partner_type = 'project'", "order by sequence asc");
            actionsLayout.removeAllViews();

            if (ModulesConfig.IsInstalled("module_spr", mContext)) {
                actionsLayout.addView(purchaseOrderCard);
                purchaseOrderCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (purchaseOrderDetailLayout.getVisibility() == View.GONE) {
                            purchaseOrderDetailLayout.setVisibility(View.VISIBLE);
                            LoadProductionOrder();
                        } else {
                            purchaseOrderDetailLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            if (ModulesConfig.IsInstalled("module_quotation", mContext)) {
                actionsLayout.addView(quotationCard);
                quotationCard.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (quotationDetailLayout.getVisibility() == View.GONE) {
                            quotationDetailLayout.setVisibility(View.VISIBLE);
                            LoadQuotations();
                        } else {
                            quotationDetailLayout.setVisibility(View.GONE);
                        }
                    }
                }));
            }

            // Assets are loaded once up front to fill the summary, and again each time the card is
            // expanded.
            if(ModulesConfig.IsInstalled("module_project_asset" , getActivity())){
                actionsLayout.addView(assetTrackingCard);
                relAsset.setVisibility(View.VISIBLE);
                loadAssets();
                assetTrackingCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (assetDetailLayout.getVisibility() == View.GONE) {
                            assetDetailLayout.setVisibility(View.VISIBLE);
                            loadAssets();
                        } else {
                            assetDetailLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }else{
                relAsset.setVisibility(View.GONE);
            }

            // Matching on action_type ignores case. Rows without action_type, or with a type not
            // listed here, add no card.
            for (OEDataRow row : lstAction) {
                if (row.hasField("action_type")) {
                    if (row.getString("action_type").equalsIgnoreCase("activity"))
                        actionsLayout.addView(btlActivityCard);
                    else if (row.getString("action_type").equalsIgnoreCase("retailer survey")) {
                        actionsLayout.addView(marketIntelligenceCard);
                    } else if (row.getString("action_type").equalsIgnoreCase("kyc")) {
                        actionsLayout.addView(kycCard);

                    } else if (row.getString("action_type").equalsIgnoreCase("partner meet")) {
                        actionsLayout.addView(meetCard);

                    }else if (row.getString("action_type").equalsIgnoreCase("asset tracking")) {
                        actionsLayout.addView(assetTrackingCard);

                    }
            }
            }
            actionsLayout.addView(requestCard);

            entityName.setText(projectRow.getString("name"));
            if (projectRow.hasField("retailer_type")) {
                OEDataRow retailerType = projectRow.getM2ORecord("retailer_type").browse();
                String name = retailerType.getString("name");
                String type = retailerType.getString("type");
                entityType.setText(name);

                // The tag style follows the type, compared ignoring case. Any other type keeps the
                // layout's default style.
                if (type.equalsIgnoreCase("retailer")) {
                    entityType.setBackground(mContext.getResources().getDrawable(R.drawable.dealer_tag));
                    entityType.setTextColor(mContext.getResources().getColor(R.color.dealer));
                } else if (type.equalsIgnoreCase("influencer")) {
                    entityType.setBackground(mContext.getResources().getDrawable(R.drawable.influencer_tag));
                    entityType.setTextColor(mContext.getResources().getColor(R.color.influencer));
                } else if (type.equalsIgnoreCase("project")) {
                    entityType.setBackground(mContext.getResources().getDrawable(R.drawable.project_tag));
                    entityType.setTextColor(mContext.getResources().getColor(R.color.project));
                }
            }

            if (projectRow.hasField("mobile")) {
                mobile.setText(projectRow.getString("mobile"));
                mobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The number is read back from the view. ACTION_DIAL only opens the dialer
                        // with it and places no call.
                        String number = mobile.getText().toString();
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                        startActivity(intent);
                    }
                });
            } else
                mobile.setText("Not Available");

            if (projectRow.hasField("phone")) {
                phone.setText(projectRow.getString("phone"));
            } else
                phone.setText("Not Available");

            emailID.setText(projectRow.getString("email"));
            idProofNumber.setText(projectRow.getString("license"));

            // The address is street, street2 and zip joined by single spaces. For example, "12
            // Main Rd", "Block B" and "560001" give "12 Main Rd Block B 560001".
            String addressStr = projectRow.getString("street") + " " + projectRow.getString("street2") + " " + projectRow.getString("zip");
            address.setText(addressStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // LoadData is guarded separately so that failures in the population above do not skip it.
        try {
            LoadData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mView;
    }

}
