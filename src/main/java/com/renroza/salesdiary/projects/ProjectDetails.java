/*
 * Renders one project record as a detail screen and drives the field actions around it.
 * onCreateView loads the row from ProjectsDB using the "id" argument and fills the header,
 * document images, distributor mappings and dynamic attributes. It also arranges the feature-gated
 * action cards. LoadData then refreshes distance, addresses, alerts, visits, production orders,
 * requests and quotations; fetchVisits runs first there because it sets allowActivity and
 * active_visit_id, which the order and quotation adapters read. Popups update the project status,
 * end the active visit and create or edit contacts, and status broadcasts handled by
 * raiseSyncFinish reload the row and rerun LoadData.
 */
package com.renroza.salesdiary.projects;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.requests.RequestAdapter;
import com.renroza.salesdiary.retailer.ActivityAdapter;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yalantis.phoenix.PullToRefreshView;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import java.util.List;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.base.support.AppScope;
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
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.visits.VisitsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.sync.OdooSyncResponse;
import android.database.Cursor;
import android.util.Log;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.meets.MeetsListAdapter;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.profiling.QuestionDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.retailer.MarketAssessmentAdapter;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.support.BaseFields;
import java.util.Objects;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.productionorder.ProductionOrderAdapter;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.util.MathHelper;
import java.util.Calendar;
import com.renroza.salesdiary.RetailerAudit.RetailAuditAddImageFragment;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.PartnerAssetList;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.quotation.QuotationAdapter;
import com.renroza.salesdiary.quotation.QuotationDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import java.text.SimpleDateFormat;
import android.os.AsyncTask;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.tracking.LocationFetchCallBack;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.contact.ContactService;
import in.renroza.base.utils.DrawerItem;

/**
 * The unchecked warnings come from the raw Map.Entry loops. Their values are cast to
 * List<JSONObject> for attribute sections and to JSONArray for request groups.
 */
@SuppressWarnings("unchecked")
public class ProjectDetails extends BaseFragment {
    /**
     * Holds the fragment arguments. onCreateView reads the project id from it, and loadAssets
     * later writes asset-screen keys into this same object before handing it to BeatHistoryPage
     * and PartnerAssetList.
     */
    Bundle bundle;
    /**
     * Data for visitsRV, rebuilt by each fetchVisits call. It holds two empty placeholder rows,
     * then the project's visits, then one trailing empty row.
     */
    List<OEDataRow> visitsList;
    /**
     * visitsRV belongs to the main layout. The other lists live inside action cards inflated in
     * onCreateView, so they exist even when their card is never added to actionsLayout.
     */
    RecyclerView rvActivities, visitsRV, rvMeets, rvQuotations, rvProductionOrders, rvIntelligence, rvKyc, rvAssets;
    VisitsAdapter visitsAdapter;
    private RequestAdapter mRequestAdapter;
    /**
     * Created by loadActivities with a single placeholder row. LoadBTL's onPostExecute replaces
     * its data, so it must be assigned before that task is executed.
     */
    private ActivityAdapter mActivityAdapter;

    TextView tvDistance, addNewBillingAddress, txvUnverified, addNewShippingAddress, regDate, parentOutlet, potential, address,
            mobile, emailID, ageOnNetwork,
            legalName, license2Number, license3Number, gstContactName, gstContactNumber,
            gstNumber, gstAddress, panNumber, idProofNumber, noMeetsLayout, licenseNumber,
            activityStepCount, meetsStepCount, requestStepCount, market_intelligence_title, phone,
            marketIntelligenceStepCount, assetStepCount, kycStepCount, entityCode, entityName, entityType, lastActivityTime, lastAssetTime, baseHeading, viewAllAssets, priceListID,
            assetTrackingLabel, deployed_asset_label, asset_activity, asset_pending, asset_deployed, asset_overdue, asset_pending_deployment, asset_pending_review, assetStatus, entityIDTV, entityCodeTV, entityID, activeVisit, activeVisitDate, projectStatus;

    /**
     * Project id taken from the "id" argument, which is 0 when the key is absent because
     * Bundle.getInt defaults to 0. Every local query and adapter on this screen is keyed by it.
     */
    int projectID = 0;
    /**
     * Id of the visit that counts as current: a started visit, otherwise today's first draft
     * visit. It stays 0 until fetchVisits finds one. Order, quotation, survey and KYC screens
     * receive it.
     */
    int active_visit_id = 0;
    /**
     * Status text picked in the status popup's spinner. It is cleared each time the popup opens
     * and sent to the server on submit.
     */
    String selectedStatus = "";
    private LinearLayout billingAddressLayout, shippingAddressLayout, shippingAddresses, billingAddresses;
    private LinearLayout mappedDistributors, mapDistLayout;

    LinearLayout meetsDetailLayout,
            unverified_lyt,
            shipAndBillAddressLayout,
            assetDetailLayout, new_request_asset_lyt, alertsCard, pending_deployment_lyt,
            activitiesDetailLayout,
            influencerDetailsDataLayout, asset_activity_lyt, asset_overdue_lyt, asset_pending_review_lyt,
            requestDetailLayout, purchaseOrderDetailLayout,
            layoutIntelligence, layoutNoActivity, layoutNoasset,
            layoutDistance,
            actionsLayout, layoutKyc,
            quotationDetailLayout, parentLayout;

    /**
     * Action cards inflated from separate layouts in onCreateView. They are kept so their detail
     * sections can be toggled and their lists refilled later.
     */
    View assetTrackingCard, btlActivityCard, kycCard, marketIntelligenceCard, meetCard,
            purchaseOrderCard, quotationCard, requestCard;

    FloatingActionButton fabEntityEdit;

    ImageView verified;
    RelativeLayout detailsLayout, relAsset;
    ImageView gstImage, panImage, idProofImage, licenseImageView, licenseImage2View, licenseImage3View;
    LinearLayout gstVerifiedDetailsLayout,
            priceListIDLayout,
            gstImageLayout,
            licenseImageLayout,
            panImageLayout, gstLayout, licenseNumber2Layout, licenseNumber3Layout,
            licenseImage2Layout, licenseImage3Layout, panLayout, requestsTypeList,
            licenseNumberLayout, otherDetailsDataLayout, layoutInfluencers,
            potentialLayout, layoutContact;

    /**
     * Project coordinates copied from projectRow by LoadData. The pair (0, 0) means "location not
     * set" throughout: it disables map navigation and distance text, and it stores distance 0 in
     * auto-created visits.
     */
    private double partner_latitude;
    private double partner_longitude;

    /**
     * Card holding the dynamic attributes. It is hidden when param_json carries none.
     */
    CardView attributesLayout;
    ImageView expandOtherDetails, expandInfluencerDetails;
    RelativeLayout otherDetailsLayout;
    /**
     * Territory read from the project's territory_id many-to-one in onCreateView; it stays 0 when
     * that field is absent. It is passed to the influencer list, to new visits and to the order
     * and quotation adapters.
     */
    int territory_id;

    Button endMeeting;

    View mView;

    /**
     * The project's "mid" value. It goes to the production order adapter and, under the key
     * "retailer_mid", to the asset screens.
     */
    String project_mid;
    LinearLayout activeVisitLayout;
    /**
     * Read once in onCreateView. LoadData uses it to decide whether each billing or shipping
     * address row shows an edit icon.
     */
    private boolean feature_contact_edit;
    List<SpinnerObject> calendartype;
    List<OEDataRow> calendartypeRows;
    String year = "", month = "", day = "", hour = "", min = "";
    int calendar_type_id = 0;
    String mode = "call";

    String meeting_date = "";
    String meeting_time = "";
    String meeting_name = "";
    String meeting_location = "";
    /**
     * Lower bound in yyyy-MM-dd form, built by LoadData. LoadBTL lists only BTL activities whose
     * device_time is on or after it; it is empty until LoadData has run.
     */
    String starting_date = "";

    boolean blockForAttendance = false;
    private String noActivityReason = "";
    /**
     * Unscheduled flag passed to check-in creation, auto-created visits and the BTL activity and
     * KYC adapters. No code in this class changes it from true.
     */
    boolean unscheduled_visit = true;
    /**
     * Set to true when fetchVisits finds a started or today's planned visit, or when createVisit
     * creates one. Nothing here clears it. That keeps automatic check-in from creating a second
     * visit when LoadData reruns after createVisit.
     */
    boolean isCheckedIn = false;
    private PullToRefreshView mPullToRefreshView;
    /**
     * True unless fetchVisits finds no current visit while strict check-in is installed. The
     * survey, KYC, order and quotation adapters receive it to allow or refuse new activity.
     */
    private boolean allowActivity = true;

    ImageView entityImage;
    /**
     * The record shown on screen. It is loaded in onCreateView, reloaded by raiseSyncFinish, and
     * patched in memory by the status popup so the label can read the new status.
     */
    OEDataRow projectRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses the shared details layout. Its generic labels are overwritten further down with
        // project wording for the ID, the code and the heading.
        mView = inflater.inflate(R.layout.influencer_details, container, false);
        scope.main().setTitle(getTitle());
        bundle = getArguments();
        feature_contact_edit = ModulesConfig.IsInstalled("feature_contact_edit", mContext);
        projectID = bundle.getInt("id");
        fabEntityEdit = (FloatingActionButton) mView.findViewById(R.id.fabEntityEdit);
        shipAndBillAddressLayout = (LinearLayout) mView.findViewById(R.id.shipAndBillAddressLayout);
        billingAddressLayout = (LinearLayout) mView.findViewById(R.id.billingAddressLayout);
        shippingAddressLayout = (LinearLayout) mView.findViewById(R.id.shippingAddressLayout);
        shippingAddresses = (LinearLayout) mView.findViewById(R.id.shipAddresses);
        billingAddresses = (LinearLayout) mView.findViewById(R.id.billingAddresses);
        addNewBillingAddress = (TextView) mView.findViewById(R.id.addNewBillingAddress);
        addNewShippingAddress = (TextView) mView.findViewById(R.id.addNewShippingAddress);

        // The address section is always shown for projects and the entity edit button never is.
        // LoadData then decides which billing and shipping parts inside that section appear.
        shipAndBillAddressLayout.setVisibility(View.VISIBLE);
        fabEntityEdit.setVisibility(View.GONE);

        // Pull To Refresh

        mPullToRefreshView = (PullToRefreshView) mView.findViewById(R.id.pull_to_refresh_retailer);
        // Pull to refresh stops the spinner after 500 ms, and 500 ms later starts the project
        // sync, so the sync begins about a second after the pull.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {

                mPullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mPullToRefreshView.setRefreshing(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    PerformAsyncTask(mContext, "Syncing Lead..", new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    // Pending project uploads run before the
                                                    // single-record download of projectID. The
                                                    // completion callable returns null without touching
                                                    // any view, so this path does not rebuild the screen
                                                    // by itself.
                                                    new ProjectsDB(mContext).PerformUpload();
                                                    new ProjectsDB(mContext).performSingleEntityDownload(mContext, projectID);
                                                    return null;
                                                }
                                            },
                                            new Callable<String>() {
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

            // Everything up to the end of this try depends on projectRow. An exception anywhere
            // here skips the remaining header setup, but LoadData still runs from its own try
            // after it.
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
            // Labels of the shared layout are replaced with project wording. The values beneath
            // them come from the row's "id" and "code" fields, or "NA" when a field is missing.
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
            // The verified icon is always visible. Only an is_verified field that exists and is
            // true selects the verified drawable; anything else selects the unverified one.
            verified.setVisibility(View.VISIBLE);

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

            // A missing GST id or PAN hides its row entirely. The "NA" text is still set but is
            // not visible.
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
            // Heading fixed to "Project Details". Like the other relabelled texts, it overrides
            // the shared layout's own wording.
            baseHeading.setText("Project Details");


            mappedDistributors = (LinearLayout) mView.findViewById(R.id.mappedDistributors);
            mapDistLayout = (LinearLayout) mView.findViewById(R.id.mapDistLayout);

            // territory_id keeps its default 0 when the project has no territory.
            if(projectRow.hasField("territory_id"))
                territory_id =  projectRow.getM2ORecord("territory_id").getID();

            // Tapping the distance row navigates when the project has coordinates. Otherwise it
            // may offer a location change request, depending on two feature flags.
            layoutDistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With coordinates, a location query labelled with the project name is sent to
                    // the maps app activity named explicitly. If that app is missing,
                    // startActivity throws and the catch shows the "Map not found" alert.
                    if(partner_latitude != 0 && partner_longitude != 0) {
                        try {
                            String uri = "http://maps.google.com/maps?q=loc:" + partner_latitude + "," + partner_longitude + " (" + projectRow.getString("name") + ")";
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            ShowAlertDialog(mContext, "Map not found", "Error while initialising google maps. Kindly contact support team.");
                        }
                    }else{
                        // Without coordinates and with the change-request feature installed, two
                        // confirmations lead to a location change request. Without the feature,
                        // only an informational alert is shown.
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
                                            Bundle args = new Bundle();
                                            // The project id travels under the key "retailer_id".
                                            // The change-request code below reads it back with
                                            // args.getInt to fill outlet_id.
                                            args.putInt("retailer_id", projectID);
                                            JSONObject crJSON = new JSONObject();
                                            JSONArray configArr = new JSONArray();
                                            try {
                                                // Change-request settings come from cr_config on the
                                                // first application row, unwrapped from an inner
                                                // "config" object when present. With no application
                                                // row or no cr_config, crJSON stays empty and the
                                                // toast further down is shown.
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
                                                String locationType = "location_with_address";
                                                JSONObject configJSON = null;
                                                if (crJSON.has("project")) {
                                                    configArr = crJSON.getJSONArray("project");
                                                    // The request type is chosen by feature flag. It is
                                                    // "location_without_address" when requests may be
                                                    // raised without a location, and
                                                    // "location_with_address" otherwise.
                                                    if (ModulesConfig.IsInstalled("feature_raise_cr_without_location", mContext)) {
                                                        locationType = "location_without_address";
                                                    } else {
                                                        locationType = "location_with_address";
                                                    }
                                                    // Scans the "project" entries for the chosen type,
                                                    // case-insensitively. The loop does not stop on a
                                                    // match, so when two entries match, the later one
                                                    // becomes configJSON.
                                                    for (int i1 = 0; i1 < configArr.length(); i1++) {
                                                        JSONObject obj = configArr.getJSONObject(i1);
                                                        if (obj.has("type") && obj.getString("type").equalsIgnoreCase(locationType)) {
                                                            configJSON = obj;
                                                        }
                                                    }
                                                }
                                                if (configJSON != null) {
                                                    LocationTracker tracker = MainActivity.getLocationTracker();
                                                    // The current best fix decides the path. A reading
                                                    // of (0, 0) means no usable position, so the manual
                                                    // request popup opens for the user to fill in; any
                                                    // other position builds and saves a draft request
                                                    // automatically.
                                                    Location deviationLoc = tracker.getBestLocation();
                                                    double deviationLatitude = deviationLoc.getLatitude();
                                                    double deviationLongitutde = deviationLoc.getLongitude();
                                                    if (deviationLatitude == 0 && deviationLongitutde == 0) {
                                                        OutletChangeRequestDB.showRequestPopupNew(mContext, "project", args, projectRow, configJSON);
                                                    } else {
                                                        // Without an address, val1 holds the stored project
                                                        // coordinates and val2 the current device
                                                        // coordinates, both as JSON strings.
                                                        if (locationType.equalsIgnoreCase("location_without_address")) {
                                                            OEValues rValue = new OEValues();
                                                            rValue.put("req_date", OEDate.getDate());
                                                            rValue.put("comments", "Auto Raised CR from location deviation");
                                                            rValue.put("status", "draft");
                                                            rValue.put("request_type", "location_without_address");

                                                            // The request label comes from the config entry when
                                                            // it has one, otherwise from a fixed default.
                                                            if (configJSON.has("label"))
                                                                rValue.put("request_label", configJSON.getString("label"));
                                                            else
                                                                rValue.put("request_label", "Location Without Address");

                                                            rValue.put("outlet_id", args.getInt("retailer_id"));
                                                            rValue.put("partner_type", "retailer");
                                                            rValue.put("create_uid", OEUser.current(mContext).getUserId());

                                                            JSONObject val1JSON = new JSONObject();
                                                            try {
                                                                // Stored coordinates are copied only when both
                                                                // fields exist; otherwise val1 is saved as an empty
                                                                // JSON object.
                                                                if (projectRow.hasField("partner_latitude") && projectRow.hasField("partner_longitude")) {
                                                                    val1JSON.put("latitude", projectRow.getString("partner_latitude"));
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
                                                            // One-element arrays let the anonymous callables
                                                            // assign these values, since captured locals must be
                                                            // effectively final.
                                                            final String[] state = {null};
                                                            final String[] country = {null};
                                                            final String[] area = {null};
                                                            final String[] zone = {null};
                                                            final String[] city = {null};
                                                            final String[] zipcode = {null};
                                                            final String street1[] = {""};
                                                            final String street2[] = {""};
                                                            final AddressSD[] address = new AddressSD[1];
                                                            JSONObject finalConfigJSON = configJSON;
                                                            PerformAsyncTask(mContext, "Fetching address . . .", new Callable<String>() {
                                                                        @Override
                                                                        public String call() throws Exception {
                                                                            try {
                                                                                // A geocoding failure leaves address[0] null. The
                                                                                // completion step turns that null into the manual
                                                                                // request popup.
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

                                                                                        // Stored address fields are captured only when both
                                                                                        // coordinates exist; otherwise val1 is an empty
                                                                                        // object. Area comes from ResAreaDB, and zone and
                                                                                        // state from their many-to-one records.
                                                                                        if (projectRow.hasField("partner_latitude") && projectRow.hasField("partner_longitude")) {
                                                                                            existingJSON.put("latitude", projectRow.getString("partner_latitude"));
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

                                                                                    // val2 pairs the current coordinates with the
                                                                                    // geocoded parts. A part the geocoder left null is
                                                                                    // absent from the JSON, because JSONObject.put with
                                                                                    // a null value removes the key.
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
                                                    // Reached when no "project" entry matches the chosen
                                                    // request type, or when no change-request
                                                    // configuration exists at all.
                                                    Toast.makeText(mContext, "Change request config not available. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                                                }

                                                // Reached only when nothing above throws. On the
                                                // address path, the geocoding task may still be
                                                // running when this dialog closes.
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
            // Age on network is the interval text that OEDate.getInterval derives from the local
            // create_date. An unparsable date shows "Not Available", and a missing create_date
            // leaves the label untouched.
            if (projectRow.hasField("create_date")) {
                try {
                    String interval = OEDate.getInterval(projectRow.getLocalDateTime("create_date"));
                    ageOnNetwork.setText(interval);
                } catch (ParseException e) {
                    ageOnNetwork.setText("Not Available");
                    e.printStackTrace();
                }
            }

            // Influencers open in a child list only when the project is synced, meaning it has a
            // positive id. LoadData's sync icon treats negative ids as locally created records.
            // The child list also receives type "retailer", caller "project" and the territory.
            if (ModulesConfig.IsInstalled("feature_retailer_influencer", getActivity())) {
                layoutInfluencers.setVisibility(View.VISIBLE);
                layoutInfluencers.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception
                    {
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

            // The price list row shows only when pricelist_id is positive and its PricelistDB
            // record exists. Tapping the name opens the product selector in "details" mode for
            // this project and price list.
            int pricelist_id = 0;
            OEDataRow pricelistRow = new OEDataRow();
            if(projectRow.hasField("pricelist_id")) {
                pricelist_id = projectRow.getM2ORecord("pricelist_id").getID();
            }
            if ( pricelist_id > 0 ) {
                priceListIDLayout.setVisibility(View.VISIBLE);
                 pricelistRow = new PricelistDB(mContext).select(pricelist_id);
                if (pricelistRow != null) {
                    priceListID.setText(pricelistRow.getString("name"));
                    // Copied because pricelist_id is reassigned above, and the listener may
                    // capture only effectively final locals.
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
            // Status is shown upper-cased. Tapping it opens the update popup, which rewrites this
            // label after the server call.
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

            // Contacts, like influencers, open only for a synced project with a positive id;
            // otherwise a "Not Synced" alert appears.
            layoutContact.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception
                {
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

            // ProjectsDB.DisplayImage fills the header image from the project row.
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

            // Document images are rows in ShelfAnalysisDB tagged by rel_field for this partner id.
            // Each list below uses only its first row, whose "comment" holds the document number
            // and whose "datas" holds the image.
            List<OEDataRow> lstLicense1 = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('license')") ;
            List<OEDataRow> lstLicense2 = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('license2')") ;
            List<OEDataRow> lstLicense3 = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('license3')") ;
            List<OEDataRow> lstGST = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('gst')") ;
            List<OEDataRow> lstPan = new ShelfAnalysisDB(mContext).selectRaw("partner_id = "+ projectID +" and rel_field in ('pan')") ;

            // With a license row, the image section shows, and the number row appears only if a
            // comment exists. Without a license row, both rows are hidden.
            if(lstLicense1.size() > 0 ){
                licenseImageLayout.setVisibility(View.VISIBLE);
                OEDataRow  row = lstLicense1.get(0) ;
                if(row.hasField("comment")){
                    licenseNumberLayout.setVisibility(View.VISIBLE);
                    licenseNumber.setText(row.getString("comment"));
                }else
                    licenseNumberLayout.setVisibility(View.GONE);
                // renderImage decides between inline data, lazy loading and a placeholder for this
                // row.
                renderImage(licenseImageView, row);
                licenseImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The image is decoded again from "datas" at tap time for the full-screen
                        // viewer. A row without "datas" ignores the tap.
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

            // License 2 follows the same rules as the first license: a comment shows the number,
            // and a tap opens the decoded image.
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

            // License 3 uses the same pattern again with its own views.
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

            // GST and PAN rows carry only an image here. Their numbers come from the project's own
            // gst_id and pan fields set earlier.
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


            // Distributor mappings are shown only with the business-groups feature. The list is
            // cleared before rows are added, so a rebuild does not duplicate them.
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
                mappedDistributors.removeAllViews();
                if (distributorRelList.size() > 0) {
                    mapDistLayout.setVisibility(View.VISIBLE);
                    // Each mapping with a positive supplier_id becomes one row showing: the
                    // supplier name from DistributorDB; the vertical name from BeatPlanTypeDB via
                    // bg_id; the salesman from ResUsersDB, or "NA" when absent; the potential from
                    // config_json, or "0" when that key is missing.
                    for (OEDataRow dataRow : distributorRelList) {
                        if(dataRow.hasField("supplier_id") && dataRow.getInt("supplier_id") > 0) {
                            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.vertical_map_list_item, null);

                            TextView supplierName = (TextView) itemView.findViewById(R.id.supplierName);
                            TextView verticalName = (TextView) itemView.findViewById(R.id.verticalName);
                            TextView potential = (TextView) itemView.findViewById(R.id.potential);
                            TextView salesman = (TextView) itemView.findViewById(R.id.userName);
                            // The lookups run inside their own try, and addView sits after it. A
                            // row whose lookups fail is therefore still added, with whatever was
                            // filled before the failure.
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
            // The parent outlet name comes from ResPartnerChainDB. If that record or its name is
            // missing, the row stays visible with empty text.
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

            // Both detail sections start collapsed. Tapping their header layouts below toggles
            // them between visible and gone.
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
                // In the array form, each element has an "n" name, a "v" value and an optional "s"
                // section; elements without "s" go to "Others". For example,
                // [{"s":"Site","n":"Floors","v":"3"},{"n":"Area","v":"500"}] gives a "Site" group
                // and an "Others" group with one row each.
                if (projectRow.hasField("param_json")) {
                    attributesLayout.setVisibility(View.VISIBLE);
                    JSONArray paramJSONArray = projectRow.getJSONArray("param_json");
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

                    // Groups come out in HashMap order, which is unspecified, so section order on
                    // screen need not match param_json. Within a group, element order is kept.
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
                            // Only a group's first row makes its section label visible, so the
                            // label reads as a header over the rows that follow.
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
                // Set only when the array path finishes without an exception. When param_json is
                // stored as an object, getJSONArray throws, this stays false, and the object path
                // below runs.
                attributesFlag = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The project's "target" value is shown in the potential row, which is hidden when the
            // field is absent.
            if (projectRow.hasField("target")) {
                potentialLayout.setVisibility(View.VISIBLE);
                potential.setText(projectRow.getString("target"));
            } else {
                potentialLayout.setVisibility(View.GONE);
            }

            if (!attributesFlag) {
                try {
                    if (projectRow.hasField("param_json"))
                    {
                        JSONObject paramJSON = projectRow.getJSON("param_json");
                        // In the object form, attributes sit under "params" with the same grouping
                        // rules as the array form. The card is hidden when "params" is missing.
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

                        // "gst_details" fills the verified GST block, and each missing field shows
                        // "Not Available". Without gst_details, the block is hidden.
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

            // Action cards are inflated without being attached to the container. Each appears only
            // if it is added to actionsLayout below, although its views and listeners are set up
            // either way.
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

            if (ModulesConfig.IsInstalled("feature_retailer_requests", mContext)) {
                requestCard.setVisibility(View.VISIBLE);
                // Each card toggles its detail section, and expanding it reloads that section's
                // data, so every expansion shows the current local rows.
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

            // The meet card gets a tap handler only when the meets module is installed. Whether
            // the card is shown at all depends on a "partner meet" action row.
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

            // Survey, request, meet and KYC counters stay hidden, and the survey card's title is
            // fixed to "Survey".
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

            // Configured actions for partner type 'project', in ascending sequence, decide which
            // activity, survey, KYC, meet and asset cards appear and in what order.
            List<OEDataRow> lstAction = new ApplicationActionDB(mContext).selectRaw("partner_type = 'project'", "order by sequence asc");
            actionsLayout.removeAllViews();

            // Feature-driven cards come first: production orders, then quotations, then asset
            // tracking. The configured cards follow them, and the request card is always appended
            // last.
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

            // Asset counts load immediately rather than only on expand, so the card shows figures
            // as soon as it appears.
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

            // action_type is matched case-insensitively. Rows with any other type, or with no
            // type, add nothing.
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
            // Always appended; its visibility was already set from feature_retailer_requests.
            actionsLayout.addView(requestCard);

            entityName.setText(projectRow.getString("name"));
            // The type tag shows the retailer_type record's name. Its colour follows that record's
            // "type" (retailer, influencer or project); any other type keeps the layout default.
            if (projectRow.hasField("retailer_type")) {
                OEDataRow retailerType = projectRow.getM2ORecord("retailer_type").browse();
                String name = retailerType.getString("name");
                String type = retailerType.getString("type");
                entityType.setText(name);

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

            // Tapping the mobile number opens the dialer with the text currently shown.
            if (projectRow.hasField("mobile")) {
                mobile.setText(projectRow.getString("mobile"));
                mobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

            // Email and license text are set directly from the row without a presence check.
            emailID.setText(projectRow.getString("email"));
            idProofNumber.setText(projectRow.getString("license"));

            // The address line joins street, street2 and zip with single spaces, unlike the
            // multi-line contact addresses built in LoadData.
            String addressStr = projectRow.getString("street") + " " + projectRow.getString("street2") + " " + projectRow.getString("zip");
            address.setText(addressStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Runs even when the header setup above failed, because it has its own try.
            LoadData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mView;
    }

    /**
     * Statuses come from "project_status" in the first application row's config_json. Submit sends
     * the id and the selected status through ProjectsDB.callMethod("update_status"). Only a
     * "success" result updates projectRow and the local record. The completion step then writes
     * influencerRow's status to the label; when opened from onCreateView, influencerRow is
     * projectRow itself.
     */
    private void showProjectStatusUpdatePopup(final OEDataRow influencerRow) throws Exception{
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        // Cleared before each popup, so an earlier choice does not carry over.
        selectedStatus = "";
        View customView = layoutInflater.inflate(R.layout.project_status_update, null);
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button submit = customView.findViewById(R.id.submit);
        ModifiedSearchableSpinner statusSpinner = customView.findViewById(R.id.statusSpinner);

        // With no application row, the spinner gets no adapter and selectedStatus stays empty, yet
        // submit still sends the call.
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
                    // Each spinner item's id is its index in the array, and its value is the
                    // status text.
                    status.add(new SpinnerObject(i, statusArray.getString(i)));
                }
            }

            statusSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, status));
            statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
                        String result = new ProjectsDB(mContext).callMethod("update_status", callDetails, syncResponse)
                                .get().result.getString("result");

                        // Any result other than "success", including null, leaves both the
                        // in-memory row and the database unchanged, so the label keeps the old
                        // status.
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
        // While the popup is open, the main frame's foreground is dimmed to alpha 220; dismissing
        // it restores alpha 0.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Showing the popup is posted to the drawer layout's queue rather than done inline. It is
        // anchored to that layout and centred vertically.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Rebuilds the visits strip and decides the check-in state. For example, with three visits,
     * visitsList holds two empty rows, the three visits ordered by planned time and then start
     * time, newest first, and one trailing empty row: six items in all.
     */
    private void fetchVisits() throws Exception {

        visitsList = new ArrayList<>();
        visitsList.add(new OEDataRow());
        visitsList.add(new OEDataRow());
        List<OEDataRow> rowList = new VisitsDB(mContext).selectRaw("partner_id = " + projectID,
                "order by planned_time desc, start_time desc" );

        visitsList.addAll(rowList);
        visitsList.add(new OEDataRow());

        // Today's draft visits for this project, compared by local day, with the earliest planned
        // first.
        final List<OEDataRow> activePlannedVisitList = new VisitsDB(mContext).selectRaw("partner_id = " + projectID + " and state = 'draft' " +
                        " and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "'"
                , "order by planned_time");

        // Started visits of the current user for this project. Any such row means a visit is under
        // way.
        final List<OEDataRow> activeVisitList = new VisitsDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId()
                        + " and partner_id = " + projectID + " and state = 'started'");

        boolean isVisitStarted = (activeVisitList.size() > 0) ? true : false;

        // A started visit wins; otherwise today's first draft visit is treated the same way.
        // Either way the active block is shown, the end button is wired to that visit, and its id
        // is recorded.
        if (activeVisitList.size() > 0) {
            isCheckedIn = true;
            allowActivity = true;
            activeVisitLayout.setVisibility(View.VISIBLE);
            layoutNoActivity.setVisibility(View.GONE);
            final OEDataRow activeVisitRow = activeVisitList.get(0);
            // A " 00:00:00" time part is appended to planned_time before OEDate.getDisplayDay
            // formats it as a day.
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
            // With no current visit, strict check-in shows the no-activity notice and turns
            // activity off. Otherwise activity stays allowed and both blocks are hidden.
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

        // Unless the ignore-distance feature is installed, errorMsg says why a check-in would not
        // be valid: no project location, no GPS (getDistanceTo below 0), or a distance above
        // LocationTracker._CheckinDistance. An empty message means the checks passed.
        String errorMsg = "";
        if(!ModulesConfig.IsInstalled("feature_project_ignore_distance",mContext)){
            if(partner_latitude == 0 && partner_longitude == 0){
                errorMsg = "Project location not set, Kindly set location!!!";
            }else{
                int distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                if(distance < 0){
                    errorMsg = "Your Location not available, kindly check GPS!!!";
                }else if(distance > LocationTracker._CheckinDistance){
                    errorMsg = "Too far from Project, kindly check Project location!!!";
                }
            }
        }

        // Automatic check-in needs three things: no current visit, the automatic feature
        // installed, and an empty errorMsg. When no visit is started, createVisit(null) creates
        // and starts a new one.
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

        // The adapter receives the started flag, "project" as partner type, and the distance
        // message. The strip scrolls horizontally.
        visitsAdapter = new VisitsAdapter(getActivity(), projectID, visitsList, isVisitStarted, "project", null, null, false, errorMsg);
        visitsRV.setAdapter(visitsAdapter);
        visitsRV.setHasFixedSize(true);
        visitsRV.setNestedScrollingEnabled(false);
        visitsAdapter.notifyDataSetChanged();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        visitsRV.setLayoutManager(linearLayoutManager);
    }

    /**
     * Records a check-in beat order, then either starts an existing visit (when the bundle has
     * "visit_id") or creates a new started visit. It finally uploads visits and reruns LoadData.
     * isCheckedIn is set before that rerun, so fetchVisits will not trigger another automatic
     * check-in.
     */
    private void createVisit(Bundle bundle) throws Exception{
        // Create check-in record
        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
        // The "Project Check In" beat order stays open until updateCheckOut closes it when the
        // visit is ended.
        beatOrdersDB.CreateCheckIn("Project Check In", projectID, 0, 0, "Project Check In", 1, "Check In", "", "", unscheduled_visit, 0);

        OEValues planningValues = new OEValues();
        // On the existing-visit path, only the start fields, state "started" and, when a last
        // known location exists, its coordinates are written to that visit.
        if(bundle != null && bundle.containsKey("visit_id")) {
            planningValues.put("start_day", OEDate.getLocalDay());
            planningValues.put("start_time", OEDate.getDate());
            planningValues.put("start_day", OEDate.getLocalDay());
            planningValues.put("state", "started");

            Location location = LocationTracker.getLastKnownLocation();
            if (location != null) {
                planningValues.put("lat", location.getLatitude());
                planningValues.put("lng", location.getLongitude());
            }
            VisitsDB visitsDB = new VisitsDB(mContext);
            visitsDB.update(planningValues, bundle.getInt("visit_id"));
        } else {
            // On the new-visit path, an "Auto Check-in" visit is created for this project, user
            // and territory, planned and started at the current time.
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

            // config_json records today's local day. With a project location, it also records the
            // current distance and a place name from reverse-geocoding the project point: the
            // short address if one exists, else the display address, else "Not Available". Without
            // coordinates, distance is 0.
            JSONObject configJson = new JSONObject();
            configJson.put("create_date", OEDate.getLocalDay());
            if(partner_latitude != 0 && partner_longitude != 0) {
                configJson.put("distance", MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude));
                AddressSD addressSD = LocationTracker.fetchAddressUsingGoogleMap(partner_latitude,partner_longitude);
                configJson.put("location_name", addressSD.hasAddress?addressSD.getShortAddress() :
                        addressSD.getDisplayAddress().equalsIgnoreCase("")? "Not Available":addressSD.getDisplayAddress());
            }else{
                configJson.put("distance",0);
            }

            planningValues.put("config_json",configJson);
            // period_id is whatever JcPeriodDB maps today's local day to.
            planningValues.put("period_id", JcPeriodDB.getPeriodIdForDate(mContext, OEDate.getLocalDay()));
            planningValues.put("device_time", OEDate.getLocalDateTime());

            VisitsDB visitsDB = new VisitsDB(mContext);
            // The new visit is stored locally first; the upload below sends it.
            visitsDB.create(planningValues);
            isCheckedIn = true;
        }

        // Visits are uploaded first, then LoadData redraws the screen from local data.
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
     * Ends a visit. The popup offers a purpose spinner and a closing-notes field. Confirming
     * closes open project check-ins, completes the visit with timing data, saves it as unsynced,
     * and uploads both visits and beat orders.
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
        // Purposes come from config_json.visit_type.project of the first application row. Any
        // missing piece, or an empty application table, leaves the list empty and the spinner
        // section hidden.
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
                    // purpose enters meetingValues only when the user makes a selection in the
                    // spinner.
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
                            // Passing isBackPressed as true gives the closed check-ins status "1",
                            // and their end time is now.
                            updateCheckOut(mContext,true,OEDate.getDate());

                            // Update Visit
                            JSONObject configJSON = new JSONObject();
                            meetingValues.put("end_time", OEDate.getDate());
                            meetingValues.put("state", "completed");
                            if (activeVisitRow.hasField("config_json")) {
                                configJSON = activeVisitRow.getJSON("config_json");
                                // The last session gets session_end set to now. Every session with
                                // both ends then adds OEDate.getIntervalinSecs(start, end) to
                                // duration; for example, intervals of 1200 and 900 give a
                                // visit_duration of 2100. A total of 0 is not stored.
                                if (configJSON != null && configJSON.has("sessions")) {
                                    JSONArray sessionArray = configJSON.getJSONArray("sessions");
                                    if(sessionArray != null && sessionArray.length() > 0){
                                        JSONObject activeSession = sessionArray.getJSONObject(sessionArray.length() - 1);
                                        activeSession.put("session_end", OEDate.getDate());
                                        configJSON.put("sessions",sessionArray);
                                    }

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
                            // Closing notes are always stored. When the visit had no config_json,
                            // they go into a fresh object with no sessions.
                            configJSON.put("end_details",meetingEndDetails.getText().toString());
                            meetingValues.put("config_json",configJSON);
                            // Marked as unscheduled when the visit was planned for today
                            boolean _isForPlanning = (OEDate.getIntervalFromDays(activeVisitRow.getString("planned_time")) == 0)?true:false;
                            // A visit planned for any day other than today stores false here.
                            meetingValues.put("uv",_isForPlanning);
                            // Saved as UN_SYNCED so that the following VisitsDB.PerformUpload
                            // includes it.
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
                                    // After the upload, the automatic check-in feature clears the
                                    // whole back stack and opens the project list; without it, the
                                    // screen is simply reloaded.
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
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /*************************************Load All Activities ************************************/
    private void loadActivities() throws Exception {
        // BTL activity type ids go into the bundle as a list string such as "[3, 7]". The adapter
        // starts with one placeholder row, and LoadBTL fills it in the background. The adapter is
        // assigned before execute, which onPostExecute relies on.
        List<Integer> typeIDs = new ArrayList<>();
        List<OEDataRow> dtrows = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'BTL'");
        for (OEDataRow row : dtrows) {
            typeIDs.add(row.getInt("id"));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("retailer_id", projectID);
        bundle.putString("type_ids", typeIDs.toString());
        bundle.putBoolean("unscheduled_visit", unscheduled_visit);
        List<OEDataRow> activities = new ArrayList<>();
        activities.add(new OEDataRow());
        mActivityAdapter = new ActivityAdapter(getActivity(), activities, projectID, 0, 0, true, bundle);
        rvActivities.setAdapter(mActivityAdapter);
        rvActivities.setHasFixedSize(true);
        rvActivities.setNestedScrollingEnabled(false);
        mActivityAdapter.notifyDataSetChanged();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        rvActivities.setLayoutManager(layoutManager);
        LoadBTL task = new LoadBTL(mContext);
        task.execute();
    }

    /************************************** Load Meets *********************************************/
    private void loadMeets() {
        try {
            List<OEDataRow> orderSheets = new ArrayList<OEDataRow>();
            // Selects the meets this project attends, via meet_attendees joined to partner_meet,
            // with the newest planned date first.
            Cursor cursor = new MeetsDB(mContext).RawQuery("select pm.id, pm.type,pm.name, pm.planned_date, pm.status  from meet_attendees ma  left join partner_meet pm on pm.id = ma.meeting_id  where ma.partner_id = " + projectID + " order by pm.planned_date desc");
            // Column names match the select aliases. Each column is read from the cursor with
            // createRowData to build one row per meet.
            List<OEColumn> columns = new ArrayList<OEColumn>();
            columns.add(new OEColumn("id", "meet id", BaseFields.integer()));
            columns.add(new OEColumn("type", "type", BaseFields.varchar(250)));
            columns.add(new OEColumn("name", "name", BaseFields.varchar(250)));
            columns.add(new OEColumn("planned_date", "planned_date", BaseFields.datetime()));
            columns.add(new OEColumn("status", "status", BaseFields.varchar(250)));

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : columns) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }
                    orderSheets.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // When there are no meets, the empty text is shown instead of the list.
            if (orderSheets.size() > 0) {
                noMeetsLayout.setVisibility(View.GONE);
                rvMeets.setVisibility(View.VISIBLE);
                MeetsListAdapter adapter = new MeetsListAdapter(orderSheets, mContext);
                rvMeets.setAdapter(adapter);
                rvMeets.setHasFixedSize(true);
                rvMeets.setNestedScrollingEnabled(false);
                adapter.notifyDataSetChanged();
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvMeets.setLayoutManager(layoutManager);
                adapter.setData(orderSheets);
                adapter.notifyDataSetChanged();
            } else {
                rvMeets.setVisibility(View.GONE);
                noMeetsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*********************************** Load Intelligence ******************************************/
    private void loadIntelligence() {
        // Lists active 'project' surveys whose end date is today or later, each with answered and
        // total question counts for this project, in a horizontal list. The adapter receives
        // allowActivity, plus a check-in prompt when activity is blocked.
        try{
            Bundle intelligenceBundle = new Bundle();
            intelligenceBundle.putString("type", "project");
            intelligenceBundle.putInt("project_id", projectID);
            intelligenceBundle.putInt("visit_id", active_visit_id);
            String msg = (!allowActivity) ? "Kindly Check-in to perform activity." : "";
            ArrayList<OEDataRow> intelligencelist = new ArrayList<>();

            MarketAssessmentAdapter intelligenceAdapter = new MarketAssessmentAdapter(getActivity(), intelligencelist, 0, 0, 0, allowActivity, msg, intelligenceBundle, false);
            rvIntelligence.setAdapter(intelligenceAdapter);
            rvIntelligence.setHasFixedSize(true);
            rvIntelligence.setNestedScrollingEnabled(false);
            intelligenceAdapter.notifyDataSetChanged();
            LinearLayoutManager intelligenceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvIntelligence.setLayoutManager(intelligenceLayoutManager);

            List<OEDataRow> intelligence = new QuestionnaireDB(mContext).selectRaw(" active = 'true' AND type = 'project' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
            List<OEDataRow> filteredIntelligence = new ArrayList<>();
            for (OEDataRow questionnaire : intelligence) {
                String result_mid="";
                int answerCount = 0;
                int score = 0;
                // Answers are counted only for non-recurring surveys that have a period, and the
                // window depends on that period: daily is completed today by local day, weekly the
                // last 7 days, monthly 30 days, yearly 365 days. Any other period adds no date
                // limit. Recurring surveys keep a count of 0, a score of 0 and an empty
                // result_mid.
                if (questionnaire.hasField("period") && !questionnaire.getString("period").equalsIgnoreCase("recurring")) {
                    String queryString = "";
                    String condition = "";
                    if (questionnaire.hasField("period")) {
                        if (questionnaire.getString("period").equalsIgnoreCase("daily"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getLocalDay() + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("weekly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("monthly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("yearly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                    }
                    // count(distinct question_id) makes the query an aggregate returning one row.
                    // Score, status and result mid come from the matching result rows, with
                    // defaults of 0 and '' supplied by coalesce.
                    queryString = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,r.status as status,coalesce(r.mid, '') as result_mid from partner_profiling_answers pa  inner join crm_profiling_result r ON pa.result_id = r.id inner join res_projects rp ON r.partner_id = rp.id where questionnaire_id = " + questionnaire.getInt("id") + condition + " and rp.id =" + projectID;
                    Cursor cursor1 = db(getActivity()).RawQuery(queryString);
                    if (cursor1.moveToFirst()) {
                        do {
                            if (!cursor1.getString(cursor1.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                answerCount = cursor1.getInt(cursor1.getColumnIndex("ans_count"));
                                score = cursor1.getInt(cursor1.getColumnIndex("score"));
                                String status = cursor1.getString(cursor1.getColumnIndex("status"));
                                result_mid = cursor1.getString(cursor1.getColumnIndex("result_mid"));
                            }
                        } while (cursor1.moveToNext());
                    }
                    cursor1.close();
                }
                // The total counts active questions linked to the questionnaire, excluding those
                // whose note is 'child'.
                int questionsCount = new QuestionDB(mContext).selectRaw(" active = 'true'  and note !='child' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaire.getInt("id") + ") ").size();
                OEDataRow row = new OEDataRow();
                row.put("answerCount", answerCount);
                row.put("score", score);
                row.put("questionsCount", questionsCount);
                row.put("result_mid",result_mid);
                row.put("name", questionnaire.getString("name"));
                row.put("end_date", OEDate.convertToDisplayDate(questionnaire.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                // Retailer and beat ids are 0 and project_id is set, so any result the adapter
                // opens belongs to the project.
                row.put("retailer_id", 0);
                row.put("beat_plan_id", 0);
                row.put("beat_schedule_id", 0);
                row.put("project_id", projectID);
                row.put("questionnaire_id", questionnaire.getInt("id"));
                row.put("create_time", questionnaire.getString("create_time"));
                row.put("type", questionnaire.getString("type"));
                filteredIntelligence.add(row);
            }
            // The adapter was created empty and receives the built rows here, once all
            // questionnaires are processed.
            intelligenceAdapter.setData(mContext,filteredIntelligence);
        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }
    }

    /*************************************** Load KYC *********************************************/
    private void loadkyc() {
        // Builds the list the same way as loadIntelligence, but for 'project kyc' questionnaires.
        // The differences: the adapter also receives the project id and the unscheduled flag, rows
        // carry enable_edit true, and the daily window compares against OEDate.getDay rather than
        // the local day.
        try{
            /* KYC */
            ArrayList<OEDataRow> kyclist = new ArrayList<>();
            Bundle kycBundle = new Bundle();
            kycBundle.putString("type", "project kyc");
            kycBundle.putInt("project_id", projectID);
            kycBundle.putInt("visit_id", active_visit_id);
            String msg = (!allowActivity) ? "Kindly Check-in to perform activity." : "";

            MarketAssessmentAdapter kycAdapter = new MarketAssessmentAdapter(getActivity(), kyclist, projectID, 0, 0, allowActivity, msg, kycBundle, unscheduled_visit);
            rvKyc.setAdapter(kycAdapter);
            rvKyc.setHasFixedSize(true);
            rvKyc.setNestedScrollingEnabled(false);
            kycAdapter.notifyDataSetChanged();
            LinearLayoutManager kycLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvKyc.setLayoutManager(kycLayoutManager);

            List<OEDataRow> kyc = new QuestionnaireDB(mContext).selectRaw(" active = 'true' AND type = 'project kyc' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
            List<OEDataRow> filteredkyc = new ArrayList<>();
            for (OEDataRow questionnaire : kyc) {
                String result_mid="";
                int answerCount = 0;
                int score = 0;
                if (questionnaire.hasField("period") && !questionnaire.getString("period").equalsIgnoreCase("recurring")) {
                    String queryString = "";
                    String condition = "";
                    if (questionnaire.hasField("period")) {
                        if (questionnaire.getString("period").equalsIgnoreCase("daily"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("weekly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("monthly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("yearly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                    }
                    queryString = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,r.status as status,coalesce(r.mid,'') as result_mid from partner_profiling_answers pa  inner join crm_profiling_result r ON pa.result_id = r.id inner join res_projects rp ON r.partner_id = rp.id where questionnaire_id = " + questionnaire.getInt("id") + condition + " and rp.id =" + projectID;
                    Cursor cursor1 = db(getActivity()).RawQuery(queryString);
                    if (cursor1.moveToFirst()) {
                        do {
                            if (!cursor1.getString(cursor1.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                score = cursor1.getInt(cursor1.getColumnIndex("score"));
                                String status = cursor1.getString(cursor1.getColumnIndex("status"));
                                answerCount = cursor1.getInt(cursor1.getColumnIndex("ans_count"));
                                result_mid = cursor1.getString(cursor1.getColumnIndex("result_mid"));
                            }
                        } while (cursor1.moveToNext());
                    }
                    cursor1.close();
                }
                int questionsCount = new QuestionDB(mContext).selectRaw(" active = 'true'  and note !='child' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaire.getInt("id") + ") ").size();
                OEDataRow row = new OEDataRow();
                row.put("answerCount", answerCount);
                row.put("score", score);
                row.put("questionsCount", questionsCount);
                row.put("result_mid",result_mid);
                row.put("enable_edit", true);
                row.put("name", questionnaire.getString("name"));
                row.put("end_date", OEDate.convertToDisplayDate(questionnaire.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                row.put("project_id", projectID);
                row.put("retailer_id", 0);
                row.put("beat_plan_id", 0);
                row.put("beat_schedule_id", 0);
                row.put("questionnaire_id", questionnaire.getInt("id"));
                row.put("create_time", questionnaire.getString("create_time"));
                row.put("type", questionnaire.getString("type"));
                filteredkyc.add(row);
            }
            kycAdapter.setData(mContext,filteredkyc);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("InfluencerDialog->KYC",e.getMessage());
        }
    }

    private void setAdditionalMenuButton() {
        initMenuFragment();
        if (ModulesConfig.IsInstalled("feature_product_catelog", getActivity())) {
            AddMenuButton("Sync Catalog", R.drawable.ic_cached_white, new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        closeMenuFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * BaseFragment's database helper for this screen is a ProductTemplateDB.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductTemplateDB(context);
    }

    /**
     * Handles sync broadcasts. An intent without extras throws from requireNonNull, extras without
     * "status" are ignored, and only the four listed statuses reload projectRow and rerun
     * LoadData. updateCheckOut's "checkout_complete" broadcast carries no status, so it does not
     * reach that reload.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        if (!Objects.requireNonNull(intent.getExtras()).containsKey("status"))
            return;
        if (intent.getExtras().getString("status").equals("meet_created") ||
                intent.getExtras().getString("status").equals("meet_started") ||
                intent.getExtras().getString("status").equals("request_finished") ||
                intent.getExtras().getString("status").equals("change_request_updated")) {
            try {
                projectRow = new ProjectsDB(mContext).select(projectID);
                LoadData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes everything that can change while the screen is open: distance, addresses, alerts,
     * visits with check-in state, production orders, requests and quotations.
     */
    private void LoadData() throws Exception {

        // Coordinates come from projectRow and are 0 when a field is missing; together, (0, 0)
        // means the location is not set.
        if (projectRow.hasField("partner_latitude"))
            partner_latitude = Float.parseFloat(Double.toString(projectRow.getDouble("partner_latitude")));
        else
            partner_latitude = 0;

        if (projectRow.hasField("partner_longitude"))
            partner_longitude = Float.parseFloat(Double.toString(projectRow.getDouble("partner_longitude")));
        else
            partner_longitude = 0;

        if (partner_latitude == 0 && partner_longitude == 0) {
            tvDistance.setText("Not Set");
        } else {
            // getDistanceTo gives metres, or a negative value with no fix. A negative value shows
            // " No GPS" and forces a location update; under 1000 shows metres; anything larger
            // shows kilometres. For example, 2450 gives a distanceKm of 2.45, which passes through
            // MathHelper.roundFloat before " KM" is added.
            int distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
            float distanceKm = (distance / 1000f);
            if (distance < 0) {
                tvDistance.setText(" No GPS");
                MainActivity.getLocationTracker().forceLocationUpdate();
            } else if (distance < 1000) {
                tvDistance.setText(MathHelper.roundFloat(distance) + " Mts");
            } else {
                tvDistance.setText(MathHelper.roundFloat(distanceKm) + " KM");
            }
        }


        // Block activity when the current employee has not checked in today
        if (ModulesConfig.IsInstalled("feature_attendance_check_strict", mContext)) {
            try {
                blockForAttendance = false;

                HrEmployeeDB employeeDB = new HrEmployeeDB(mContext);
                // Attendance is checked for the employee linked to the current user. If no
                // check_in lies between the server-side start and end of today's local day,
                // blockForAttendance becomes true.
                List<OEDataRow> employees = employeeDB.selectRaw("user_id = " + OEUser.current(mContext).getUserId());
                if (employees != null && employees.size() > 0 && employees.get(0).hasField("id")) {
                    HrAttendanceDB attendanceDB = new HrAttendanceDB(mContext);
                    List<OEDataRow> attendances = attendanceDB.select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ", new String[]{
                            "" + employees.get(0).getInt("id"),
                            "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()),
                            "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())
                    });

                    if (attendances.size() == 0) {
                        blockForAttendance = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Child contacts of the project: type 'invoice' rows fill the billing addresses, and
            // type 'delivery' rows fill the shipping addresses.
            ContactDB contactDB = new ContactDB(mContext);
            List<OEDataRow> contactRowsBilling = contactDB.selectRaw("parent_id = " + projectID + " and " + "type = 'invoice'");
            List<OEDataRow> contactRowsShipping = contactDB.selectRaw("parent_id = " + projectID + " and " + "type = 'delivery'");

            if (contactRowsBilling.size() > 0) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                // Cleared before rebuilding, so each LoadData run draws the billing list once.
                billingAddresses.removeAllViews();
                for (OEDataRow row : contactRowsBilling) {

                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.address_list_item, null);
                    TextView partnerName = (TextView) layout.findViewById(R.id.partnerName);
                    TextView partnerCode = (TextView) layout.findViewById(R.id.partnerCode);
                    TextView partnerContact = (TextView) layout.findViewById(R.id.partnerContact);
                    TextView address = (TextView) layout.findViewById(R.id.address);
                    TextView partnerEmail = (TextView) layout.findViewById(R.id.partnerEmail);


                    ImageView sync_status = (ImageView) layout.findViewById(R.id.sync_status);
                    ImageView verify_status = (ImageView) layout.findViewById(R.id.verify_status);
                    ImageView edit_contact = (ImageView) layout.findViewById(R.id.edit_contact);
                    partnerName.setText(row.getString("name"));
                    // The contact line prefers a non-empty mobile, then a non-empty phone, and
                    // otherwise shows "Contact : Not Set".
                    if (row.hasField("mobile")
                            && row.getString("mobile") != null
                            && !"".equals(row.getString("mobile")))
                        partnerContact.setText(row.getString("mobile"));
                    else if (row.hasField("phone")
                            && row.getString("phone") != null
                            && !"".equals(row.getString("phone")))
                        partnerContact.setText(row.getString("phone"));
                    else
                        partnerContact.setText("Contact : Not Set");
                    if (row.hasField("email")) {
                        partnerEmail.setVisibility(View.VISIBLE);
                        partnerEmail.setText(row.getString("email"));
                    } else {
                        partnerEmail.setVisibility(View.GONE);
                    }
                    if (row.hasField("code")) {
                        partnerCode.setVisibility(View.VISIBLE);
                        partnerCode.setText(row.getString("code"));
                    } else
                        partnerCode.setVisibility(View.GONE);

                    sync_status.setVisibility(View.VISIBLE);

                    // Sync icon rules: red when error_status contains "error". For unsynced rows,
                    // green when the id is negative (created locally) and yellow otherwise (a
                    // server record with local edits). The icon is hidden for synced rows.
                    if (row.hasField("error_status") && row.getString("error_status").contains("error"))
                        sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    else if (row.hasField("sync_status") && row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (row.getInt("id") < 0)
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        else
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                    } else
                        sync_status.setVisibility(View.GONE);

                    // The edit icon reopens the address form in update mode for this contact's id
                    // and type 'invoice'.
                    if (feature_contact_edit) {
                        edit_contact.setVisibility(View.VISIBLE);
                        edit_contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAddAddressPopup(mContext, row.getInt("id"), "invoice", "update");
                            }
                        });
                    } else
                        edit_contact.setVisibility(View.GONE);


                    // The verified badge shows only when is_verified is true.
                    if (row.getBoolean("is_verified")) {
                        verify_status.setVisibility(View.VISIBLE);
                    } else {
                        verify_status.setVisibility(View.GONE);
                    }

                    // Each present field adds its own line, and GST uses the configured tax label.
                    // For example, street "12 Main" and zip "1234" with nothing else give "12
                    // Main\n1234\n".
                    String addressText = "";
                    if (row.hasField("street"))
                        addressText = row.getString("street") + "\n";
                    if (row.hasField("street2"))
                        addressText += row.getString("street2") + "\n";
                    if (row.hasField("city"))
                        addressText += row.getString("city") + "\n";
                    if (row.hasField("zip"))
                        addressText += row.getString("zip") + "\n";
                    if (row.hasField("gst_id"))
                        addressText += LabelConfigModel.TaxLabel + " : " + row.getString("gst_id") + "\n";
                    if (row.hasField("pan"))
                        addressText += "PAN : " + row.getString("pan") + "\n";

                    address.setText(addressText);

                    // Each item gets margins of 4 px on the sides and 12 px on top before being
                    // added.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(4, 12, 4, 0);
                    layout.setLayoutParams(lp);

                    billingAddresses.addView(layout);
                }
            } else
                billingAddressLayout.setVisibility(View.GONE);

            if (contactRowsShipping.size() > 0) {
                shippingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddresses.removeAllViews();
                // Shipping rows follow the billing rules, except that the edit icon opens the form
                // for type 'delivery'.
                for (OEDataRow row : contactRowsShipping) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.address_list_item, null);
                    TextView partnerName = (TextView) layout.findViewById(R.id.partnerName);
                    TextView partnerCode = (TextView) layout.findViewById(R.id.partnerCode);
                    TextView partnerContact = (TextView) layout.findViewById(R.id.partnerContact);
                    TextView address = (TextView) layout.findViewById(R.id.address);
                    TextView partnerEmail = (TextView) layout.findViewById(R.id.partnerEmail);

                    ImageView sync_status = (ImageView) layout.findViewById(R.id.sync_status);
                    ImageView verify_status = (ImageView) layout.findViewById(R.id.verify_status);
                    ImageView edit_contact = (ImageView) layout.findViewById(R.id.edit_contact);
                    partnerName.setText(row.getString("name"));
                    if (row.hasField("mobile") && row.getString("mobile") != null
                            && !"".equals(row.getString("mobile")))
                        partnerContact.setText(row.getString("mobile"));
                    else if (row.hasField("phone")
                            && row.getString("phone") != null
                            && !"".equals(row.getString("phone")))
                        partnerContact.setText(row.getString("phone"));
                    else
                        partnerContact.setText("Contact : Not Set");

                    if (row.hasField("email")) {
                        partnerEmail.setVisibility(View.VISIBLE);
                        partnerEmail.setText(row.getString("email"));
                    } else
                        partnerEmail.setVisibility(View.GONE);

                    if (feature_contact_edit) {
                        edit_contact.setVisibility(View.VISIBLE);
                        edit_contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAddAddressPopup(mContext, row.getInt("id"), "delivery", "update");
                            }
                        });
                    } else
                        edit_contact.setVisibility(View.GONE);

                    if (row.hasField("code")) {
                        partnerCode.setVisibility(View.VISIBLE);
                        partnerCode.setText(row.getString("code"));
                    } else
                        partnerCode.setVisibility(View.GONE);


                    sync_status.setVisibility(View.VISIBLE);

                    if (row.hasField("error_status") && row.getString("error_status").contains("error"))
                        sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    else if (row.hasField("sync_status") && row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (row.getInt("id") < 0)
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        else
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                    } else
                        sync_status.setVisibility(View.GONE);

                    if (row.getBoolean("is_verified")) {
                        verify_status.setVisibility(View.VISIBLE);
                    } else {
                        verify_status.setVisibility(View.GONE);
                    }

                    String addressText = "";
                    if (row.hasField("street"))
                        addressText = row.getString("street") + "\n";
                    if (row.hasField("street2"))
                        addressText += row.getString("street2") + "\n";
                    if (row.hasField("city"))
                        addressText += row.getString("city") + "\n";
                    if (row.hasField("zip"))
                        addressText += row.getString("zip") + "\n";
                    if (row.hasField("gst_id"))
                        addressText += LabelConfigModel.TaxLabel + " : " + row.getString("gst_id") + "\n";
                    if (row.hasField("pan"))
                        addressText += "PAN : " + row.getString("pan") + "\n";

                    address.setText(addressText);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(4, 12, 4, 0);
                    layout.setLayoutParams(lp);

                    shippingAddresses.addView(layout);

                }
            } else
                shippingAddressLayout.setVisibility(View.GONE);

            // With this feature, both sections stay visible even when they have no contacts, so
            // the add links below remain reachable.
            if (ModulesConfig.IsInstalled("feature_project_contacts", mContext)) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddressLayout.setVisibility(View.VISIBLE);
            }

            // The add links open the form in create mode. projectID is passed in the contact-id
            // slot, which only update mode reads.
            if (ModulesConfig.IsInstalled("feature_add_project_billing", mContext)) {
                addNewBillingAddress.setVisibility(View.VISIBLE);
                addNewBillingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddAddressPopup(mContext, projectID, "invoice", "create");
                    }
                });
            } else {
                addNewBillingAddress.setVisibility(View.GONE);
            }
            if (ModulesConfig.IsInstalled("feature_add_project_shipping", mContext)) {
                addNewShippingAddress.setVisibility(View.VISIBLE);
                addNewShippingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddAddressPopup(mContext, projectID, "delivery", "create");
                    }
                });
            } else {
                addNewShippingAddress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Alerts load only with the alerts module installed; otherwise the card is hidden.
        if (ModulesConfig.IsInstalled("module_alerts", mContext)) {
            LoadAlerts(mContext);
        } else {
            alertsCard.setVisibility(View.GONE);
        }

        // Starting date six weeks back, as yyyy-MM-dd
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, hence the + 1. Month and day are zero-padded, so month 3 and
        // day 9 give "-03-09".
        calendar.add(Calendar.WEEK_OF_YEAR, -6);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        String s_month = month < 10 ? "0" + month : "" + month;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String s_day = day < 10 ? "0" + day : "" + day;
        starting_date = year + "-" + s_month + "-" + s_day;

        // fetchVisits must stay first, because it sets allowActivity and active_visit_id, which
        // the order and quotation adapters read.
        fetchVisits();
        LoadProductionOrder();
        loadRequests();

        // loadRequests fills the request lists, but the section is collapsed again until the card
        // is tapped.
        requestDetailLayout.setVisibility(View.GONE);

        LoadQuotations();

    }

    /**
     * Builds alert cards for this project from two grouped queries. One finds alerts addressed to
     * the current user about this project (res_id); the other finds alerts raised on the project
     * itself (rel_id) for the listed partner types. Both keep only active alerts whose start and
     * end days include today and whose lines are pending, one row per alert.
     */
    private void LoadAlerts(Context mContext) throws Exception {
        AlertsDB alertsDB = new AlertsDB(mContext);
        List<OEDataRow> alertRows = new ArrayList<>();


        String queryPartner = "select 'user' as partner_type, " +
                "a.id as alert_id, " +
                "al.id as alert_line_id, " +
                "count(a.id) as alert_count, " +
                "a.name, " +
                "a.description" +
                " from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " where a.active = 'true' " +
                "and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' " +
                "and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                "and partner_type = 'user' " +
                "and rel_id = " + OEUser.current(mContext).getUserId() + " " +
                "and res_id = " + projectID + " and al.status = 'pending' group by a.id";

        List<OEColumn> oeColumnsPartner = new ArrayList<>();
        oeColumnsPartner.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        oeColumnsPartner.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        oeColumnsPartner.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        oeColumnsPartner.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        oeColumnsPartner.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        oeColumnsPartner.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        // parseCustomQuery maps each selected column into a row using the listed column
        // definitions. User rows come first, then partner rows.
        alertRows.addAll(alertsDB.parseCustomQuery(queryPartner, oeColumnsPartner));


        String queryRetailer = "select " +
                "'retailer' as partner_type, " +
                "count((a.id)) as alert_count, " +
                "al.id as alert_line_id, " +
                "alty.name as alert_type, " +
                "a.id as alert_id, " +
                "a.name, " +
                "a.description " +
                "from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " left join alert_type alty on alty.id = a.type_id " +
                " where a.active = 'true' " +
                "and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' " +
                "and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                "and al.rel_id = " + projectID + " " +
                "and al.partner_type in ('retailer','project','influencer','supplier') " +
                " and al.status = 'pending' group by a.id, alty.name";

        List<OEColumn> oeColumnsRetailer = new ArrayList<>();
        oeColumnsRetailer.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        oeColumnsRetailer.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        oeColumnsRetailer.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        oeColumnsRetailer.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        oeColumnsRetailer.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        oeColumnsRetailer.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        oeColumnsRetailer.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        alertRows.addAll(alertsDB.parseCustomQuery(queryRetailer, oeColumnsRetailer));

        // Cleared before rebuilding. Each card shows the alert name and its pending line count.
        alertsCard.removeAllViews();
        for (OEDataRow userAlert : alertRows) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.user_alert_card, null);
            TextView alertText = (TextView) layout.findViewById(R.id.alertText);
            TextView alertCount = (TextView) layout.findViewById(R.id.alertCount);

            alertText.setText(userAlert.getString("name"));
            alertCount.setText(userAlert.getString("alert_count"));

            layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The popup's filter follows the query the row came from: user alerts match on
                    // res_id, project alerts on rel_id.
                    String extra_filter = "";
                    if (userAlert.getString("partner_type").equalsIgnoreCase("user")) {
                        extra_filter = " and res_id = " + projectID;
                    } else {
                        extra_filter = " and rel_id = " + projectID;
                    }
                    AlertsService.showAlertPopup(mContext, projectID, "retailer", userAlert.getInt("alert_id"), userAlert.getInt("alert_line_id"), userAlert.getString("alert_count"), extra_filter);
                }
            });

            alertsCard.addView(layout);
        }

        // The card is hidden when neither query returns a row.
        if (alertRows.size() > 0)
            alertsCard.setVisibility(View.VISIBLE);
        else
            alertsCard.setVisibility(View.GONE);
    }

    /**
     * Lists production orders for this project, newest id first, between three leading empty rows
     * and one trailing empty row; two orders give six items. The adapter also receives location,
     * mid, territory, allowActivity, "project" and the current visit id.
     */
    private void LoadProductionOrder() {
        try {
            List<OEDataRow> productionOrders = new ProductionOrdersDB(mContext).selectRaw("partner_id = " + projectID , "order by id desc");

            List<OEDataRow> rows = new ArrayList<>();

            rows.add( new OEDataRow());
            rows.add( new OEDataRow());
            rows.add( new OEDataRow());

            for (OEDataRow r: productionOrders){
                rows.add(r);
            }
            rows.add( new OEDataRow());

            ProductionOrderAdapter productionOrderAdapter = new ProductionOrderAdapter(mContext,projectID, project_mid,0,0,territory_id,partner_latitude,partner_longitude, rows, allowActivity, "project", active_visit_id);
            rvProductionOrders.setAdapter(productionOrderAdapter);
            rvProductionOrders.setHasFixedSize(true);
            rvProductionOrders.setNestedScrollingEnabled(false);

            productionOrderAdapter.notifyDataSetChanged();

            LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(getActivity() ,LinearLayoutManager.HORIZONTAL,false);
            rvProductionOrders.setLayoutManager(linearLayoutManager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists quotations whose customer is this project, newest date first. The adapter receives the
     * project row, territory, allowActivity and the current visit id.
     */
    private void LoadQuotations(){
        try {
            QuotationDB quotationDB = new QuotationDB(mContext);
            List<OEDataRow> quotations = quotationDB.selectRaw("customer_id = "+projectID,"order by date desc");
            List<OEDataRow> data = new ArrayList<OEDataRow>();
            // the first item is an empty placeholder row
            data.add(new OEDataRow());
            for (OEDataRow quotation :
                    quotations) {
                data.add(quotation);
            }
            QuotationAdapter quotationAdapter = new QuotationAdapter(mContext,projectID,projectRow,data,territory_id,allowActivity,"project",active_visit_id);
            rvQuotations.setAdapter(quotationAdapter);
            rvQuotations.setHasFixedSize(true);
            rvQuotations.setNestedScrollingEnabled(false);
            quotationAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvQuotations.setLayoutManager(layoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the asset tracking card with counts for this project, then wires its view-all,
     * new-request and detail taps.
     */
    private void loadAssets(){
        try {
            deployed_asset_label.setText("Deployed "+ LabelConfigModel.Asset);
            PartnerAssetDB pad = new PartnerAssetDB(getActivity());

            // "assets" holds the pending, active, not-yet-reviewed ones, shown as Pending Review.
            // "sent_assets" holds all pending active ones, shown as the pending count.
            List<OEDataRow> assets = pad.selectRaw("status = 'pending' and active = 'true' and reviewed = 'not_reviewed' and partner_id = " + projectID);
            List<OEDataRow> sent_assets = pad.selectRaw("status = 'pending' and active = 'true' and partner_id = " + projectID);
            asset_pending.setText(String.valueOf(sent_assets.size()));
            List<OEDataRow> deployed_assets = pad.selectRaw("is_competitor != 'true' and status = 'deployed' and active = 'true' and partner_id = " + projectID);
            if (deployed_assets.size() > 0) {
                asset_deployed.setText(String.valueOf(deployed_assets.size()));
            } else {
                asset_deployed.setText("0");
            }


            unverified_lyt.setVisibility(View.GONE);
            // Counts deployed, non-competitor, active assets whose sale asset allows verification.
            // When any exist, the unverified line shows; only when none exist is the approved
            // count (pending deployment) considered.
            String query = "select count(pa.id) as unverified_count from partner_asset pa  left join sale_asset sa on sa.id = pa.asset_id  where pa.status = 'deployed' and is_competitor != 'true'  and pa.active = 'true' " +
                    "AND  sa.allow_verification = 'true' AND pa.partner_id = " + projectID;
            BeatScheduleDB bsDB = new BeatScheduleDB(getActivity());
            int unVerified = 0;
            Cursor curr = bsDB.RawQuery(query);
            if (curr.moveToFirst()) {
                unVerified = curr.getInt(curr.getColumnIndex("unverified_count"));
            }
            curr.close();
            if (unVerified > 0) {
                unverified_lyt.setVisibility(View.VISIBLE);
                txvUnverified.setText("Unverified : " + unVerified);
            } else {
                List<OEDataRow> pending_assets = pad.selectRaw("is_competitor != 'true' and status = 'approved' and active = 'true' and partner_id = " + projectID);
                if (pending_assets.size() > 0) {
                    pending_deployment_lyt.setVisibility(View.VISIBLE);
                    asset_pending_deployment.setText("Pending : " + pending_assets.size());
                } else {
                    pending_deployment_lyt.setVisibility(View.GONE);
                }

            }

            asset_pending_review.setText("Pending Review : " + String.valueOf(assets.size()));

            // Review, overdue and activity lines use INVISIBLE when their count is zero, so they
            // keep their space, unlike GONE.
            if (assets.size() > 0) {
                asset_pending_review_lyt.setVisibility(View.VISIBLE);
            } else {
                asset_pending_review_lyt.setVisibility(View.INVISIBLE);
            }

            // When new requests are disabled, the view-all button gets a fixed width of 200 px.
            if (ModulesConfig.IsInstalled("feature_project_disable_asset_new_request",mContext)){
                new_request_asset_lyt.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200,LinearLayout.LayoutParams.MATCH_PARENT);
                viewAllAssets.setLayoutParams(params);
            }else{
                new_request_asset_lyt.setVisibility(View.VISIBLE);
            }

            // Overdue means deployed, non-competitor, active assets whose next activity date is
            // before today.
            List<OEDataRow> overdue = pad.selectRaw(" is_competitor != 'true' and  status = 'deployed' and active = 'true' and  strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "' and partner_id = " + projectID);
            asset_overdue.setText("Over Due : " + String.valueOf(overdue.size()));

            if (overdue.size() > 0) {
                asset_overdue_lyt.setVisibility(View.VISIBLE);
            } else {
                asset_overdue_lyt.setVisibility(View.INVISIBLE);
            }

            // Counts today's asset activities for this project.
            List<OEDataRow> activities = new AssetActivityDB(mContext).selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() +"'"  + " and partner_id = " + projectID);

            asset_activity.setText("Activity : " + String.valueOf(activities.size()));

            if (activities.size() > 0) {
                asset_activity_lyt.setVisibility(View.VISIBLE);
            } else {
                asset_activity_lyt.setVisibility(View.INVISIBLE);
            }
            lastAssetTime.setVisibility(View.GONE);
            // These keys are written into the fragment's argument bundle, the same object handed
            // to the asset screens below.
            bundle.putString("retailer_mid",project_mid);
            bundle.putBoolean("allowActivity", true);
            bundle.putInt("beatscheduleid",0);
            bundle.putInt("beatplanid",0);
            bundle.putInt("territory_id", 0);
            List<Integer> ids = new ArrayList<Integer>();
            BeatActivityTypeDB bDB = new BeatActivityTypeDB(mContext);
            // Asset activity type ids are passed as a list string such as "[4, 9]".
            List<OEDataRow> rows = bDB.selectRaw("action_type = 'Asset'");
            for (OEDataRow row:rows) {
                ids.add(row.getInt("id"));
            }
            bundle.putInt("retailer_id", projectID);
            bundle.putString("type_ids",ids.toString());
            bundle.putString("partner_type","Project");
            bundle.putBoolean("unscheduled_visit", false);

            viewAllAssets.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AppScope appScope = new AppScope(mContext);
                    appScope.main().startChildFragment(new BeatHistoryPage(),bundle,true) ;
                }
            });

            // Both the new-request button and the detail area open PartnerAssetList with this
            // bundle; new request also sets new_clicked.
            new_request_asset_lyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        bundle.putInt("called_from_project_action",0);
                        bundle.putBoolean("new_clicked",true);
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new PartnerAssetList(), bundle, true);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            assetDetailLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        bundle.putInt("called_from_project_action",0);
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new PartnerAssetList(), bundle, true);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception ex){
            try {
                ex.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    private void loadRequests() {
        // Builds one request row per group. The project's change-request configs are grouped by
        // group_type, and each group gets a horizontal list of its matching requests, newest
        // first.
        try {


            Bundle bundle = new Bundle();
            bundle.putInt("retailer_id", projectID);
            bundle.putBoolean("unscheduled_visit", false);

            JSONObject obj = new JSONObject();
            JSONArray configs = new JSONArray();
            // Configs come from cr_config on the first application row, unwrapped from "config".
            // On any failure, obj stays empty and no groups come from config.
            try {
                ApplicationDB applicationDB = new ApplicationDB(mContext);
                List<OEDataRow> applications = applicationDB.select();
                if (applications.size() > 0) {
                    OEDataRow app = applications.get(0);
                    if (app.hasField("cr_config")) {
                        obj = new JSONObject(app.getString("cr_config"));
                        if (obj.has("config")) {
                            obj = obj.getJSONObject("config");
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (obj.has("project")) {
                configs = obj.getJSONArray("project");
            }

            // request configs grouped by group_type, "Default" when none is set
            HashMap<String, JSONArray> data = new HashMap<String, JSONArray>();
            String group_type = "";
            // A missing, empty or "null" group_type falls into "Default". For example, configs
            // with group types "KYC", "" and "KYC" give two groups: "KYC" with two entries and
            // "Default" with one.
            for (int i = 0; i < configs.length(); i++) {
                JSONObject object = configs.getJSONObject(i);
                if (object.has("group_type")
                        && !object.getString("group_type").equalsIgnoreCase("null")
                        && !object.getString("group_type").
                        equalsIgnoreCase("")) {
                    group_type = object.
                            getString("group_type");
                } else {
                    group_type = "Default";
                }
                JSONArray objectFinal = null;
                if (data.containsKey(group_type)) {
                    objectFinal = data.get(group_type);
                    objectFinal.put(object);
                    data.put(group_type, objectFinal);
                } else {
                    objectFinal = new JSONArray();
                    objectFinal.put(object);
                    data.put(group_type, objectFinal);
                }
            }

            OutletChangeRequestDB outletChangeRequestDB = new OutletChangeRequestDB(mContext);
            List<OEDataRow> requestList = outletChangeRequestDB.selectRaw(
                    "(group_type = '' or group_type is null or group_type = 'null') "
                            + " and outlet_id = " + projectID, "order by req_date desc");
            // When ungrouped requests exist and no config created a "Default" group, an empty one
            // is added so those requests still appear.
            if (requestList.size() > 0) {
                if (!data.containsKey("Default")) {
                    data.put("Default", new JSONArray());
                }
            }
            requestsTypeList.removeAllViews();
            // Group order on screen is HashMap order, which is unspecified.
            for (Map.Entry entry : data.entrySet()) {

                JSONArray arrayAction = (JSONArray) entry.getValue();
                String type = (String) entry.getKey();
                List<OEDataRow> data1 = new ArrayList<>();
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout relativeLayout = (RelativeLayout) inflater
                        .inflate(R.layout.request_type_list_item, null);
                TextView txvActivityTitle = (TextView) relativeLayout.findViewById(R.id.type);
                txvActivityTitle.setText(type);
                data1.add(new OEDataRow());

                RecyclerView rvRequests = (RecyclerView) relativeLayout.findViewById(R.id.rvRequests);
                RequestAdapter requestAdapter = new RequestAdapter();
                // Each adapter receives that group's configs as its available actions, plus the
                // project row and the type "project".
                requestAdapter = new RequestAdapter(
                        getActivity(),
                        data1,
                        projectID,
                        0,

                        0,
                        0,

                        bundle,
                        "",
                        arrayAction,
                        projectRow,
                        "project");
                rvRequests.setAdapter(requestAdapter);
                rvRequests.setHasFixedSize(true);
                rvRequests.setNestedScrollingEnabled(false);
                requestAdapter.notifyDataSetChanged();
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.HORIZONTAL,
                        false);
                rvRequests.setLayoutManager(layoutManager);


                OutletChangeRequestDB crdb = new OutletChangeRequestDB(mContext);
                List<OEDataRow> dataRow = new ArrayList<>();
                // Default lists requests whose group_type is empty, null or "null". Other groups
                // match exactly, with single quotes doubled for the SQL literal, so "Owner's"
                // becomes 'Owner''s'.
                if (type.equalsIgnoreCase("Default")) {
                    dataRow = crdb.selectRaw(
                            "(group_type = '' or group_type is null or group_type = 'null') "
                                    + " and outlet_id = " + projectID, "order by req_date desc");
                } else {
                    dataRow = crdb.selectRaw("group_type = '" + type.replace("'", "''") + "' and outlet_id = "
                            + projectID, "order by req_date desc");
                }

                // A leading empty row precedes the requests before the adapter receives them.
                List<OEDataRow> datas = new ArrayList<>();
                datas.add(new OEDataRow());
                datas.addAll(dataRow);
                requestAdapter.setData(mContext, datas, projectID);
                requestAdapter.notifyDataSetChanged();
                requestsTypeList.addView(relativeLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one attachment. Inline base64 "datas" is decoded directly. A saved row with a positive
     * id and no inline data is loaded lazily by RetailAuditAddImageFragment.LazyLoad with margins.
     * Otherwise a placeholder drawable appears with 150 px padding. A null row hides the view.
     */
    private void renderImage(ImageView imageView, OEDataRow imageRow) {
        if (imageRow != null) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            imageView.setVisibility(View.VISIBLE);
            if (imageRow.hasField("datas") && imageRow.getString("datas") != null && !imageRow.getString("datas").equals("")) {
                String sImage = imageRow.getString("datas");
                imageView.setImageBitmap(Base64Helper.getBitmapImage(mContext, sImage));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
            } else if (imageRow.hasField("id") && imageRow.getInt("id") > 0) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(6, 0, 6, 6);
                params.gravity = Gravity.CENTER;
                new RetailAuditAddImageFragment.LazyLoad(getActivity(), imageView, params, imageRow, "datas").execute();
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView.setBackgroundResource(R.drawable.ic_shelf);
                imageView.setPadding(150, 150, 150, 150);
            }

        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes every open "Project Check In" beat order of the current user (end_time NULL or
     * 'null'), writing an end time, a time-spent comment and a status chosen by isBackPressed. A
     * SYNC_FINISH broadcast with "checkout_complete" follows in every case, even when the query
     * failed.
     */
    public void updateCheckOut(Context mContext, boolean isBackPressed, String datetime) {
        try {
            String sQuery = "select bo.id,bo.device_time, bo.comments, bo.temp_config from beat_orders as bo "
                    + "left join beat_activity_type as bat on bat.id = bo.type_id "
                    + "where bo.salesman_id = " + OEUser.current(mContext).getUserId()
                    + " and bat.action_type in ('Project Check In') and (bo.end_time IS NULL or bo.end_time='null')";

            RetailerDB xmldb = new RetailerDB(mContext);
            Cursor cur = xmldb.RawQuery(sQuery);
            if (cur.moveToFirst()) {
                do {
                    int id = cur.getInt(0);
                    String starttime = cur.getString(1);
                    String leadOutCome = cur.getString(2);
                    String tempConfig = cur.getString(3);
                    String timeDiff = "0 Mins";
                    String comment = "";
                    // A "Verified Virtual Call" row may carry call_end_time in temp_config, which
                    // then replaces the end time. Such rows also get a "Call not verified."
                    // comment with the selected action.
                    if (leadOutCome.equalsIgnoreCase("Verified Virtual Call") && tempConfig.length() > 0) {
                        try {
                            JSONObject config = new JSONObject(tempConfig);
                            if (config.has("call_end_time")) {
                                datetime = OEDate.getDateFromMilis(config.getLong("call_end_time"));
                            }
                            String action = config.getString("selectedVCAction");
                            comment = "Call not verified. " + action;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty datetime ends the beat order at its own start time and leaves the
                    // comment at "0 Mins". Otherwise both times are converted to local, parsed
                    // with OEDate.androidFormat, and turned into interval text; a parse failure
                    // keeps "0 Mins".
                    if (datetime.equalsIgnoreCase("")) {
                        datetime = starttime;
                    } else {
                        try {
                            String s1 = OEDate.convertToLocalDateTime(starttime);
                            String s2 = OEDate.convertToLocalDateTime(datetime);
                            SimpleDateFormat format = new SimpleDateFormat(OEDate.androidFormat);
                            long date1 = format.parse(s1).getTime();
                            long date2 = format.parse(s2).getTime();
                            timeDiff = OEDate.getInterval(date1, date2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    OEValues beatValues = new OEValues();
                    beatValues.put("end_time", datetime);
                    // Rows whose outcome contains "Virtual Call" get "<comment> Call Duration -
                    // <interval>"; all others get " Spent <interval>".
                    if (leadOutCome.contains("Virtual Call")) {
                        beatValues.put("comments", comment + " Call Duration - " + timeDiff);
                    } else {
                        beatValues.put("comments", " Spent " + timeDiff);
                    }

                    // Status is "1" when isBackPressed is true, otherwise "0".
                    if (!isBackPressed) {
                        beatValues.put("status", "0");
                    } else {
                        beatValues.put("status", "1");
                    }

                    BeatOrdersDB beatDB = new BeatOrdersDB(mContext);
                    beatDB.update(beatValues, id);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent syncIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        syncIntent.putExtra("checkout_complete", "checkout_complete");
        // setPackage limits delivery of the broadcast to this app's receivers.
        syncIntent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(syncIntent);
    }

    @Override
    public String setFragmentTitle() {
        return "Project Details";
    }

    /**
     * This screen adds no drawer menu items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context){
        return null;
    }

    /**
     * Background loader for the BTL card. It builds an empty header row, then one row per BTL beat
     * order for this project since starting_date, newest first, with the first shelf image for
     * that activity when there is one.
     */
    public class LoadBTL extends AsyncTask<String, Void, Cursor> {
        Context context;
        List<OEDataRow> itemlist;

        public LoadBTL(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for each run. The background step fills it, and onPostExecute hands it
            // to the adapter.
            itemlist = new ArrayList<>();
        }

        @Override
        protected Cursor doInBackground(String... string) {
            Cursor cur = null;

            try {
                List<Integer> activity_type_ids = new ArrayList<>();
                List<OEDataRow> activityrow = new BeatActivityTypeDB(context).selectRaw(
                        "action_type = 'BTL'");
                for (OEDataRow row : activityrow) {
                    activity_type_ids.add(row.getInt("id"));
                }
                String query = "select bat.name as type, bat.action_type, bo.comments, " +
                        "bo.device_time, bo.type_id, bo.id as activity_id, bo.mid from beat_orders " +
                        "as bo left join beat_activity_type as bat on bo.type_id = bat.id where " +
                        "bo.retailer_id = " + projectID + " AND " +
                        "bo.device_time >= '" + starting_date + "' and bo" +
                        ".type_id  in (" +
                        activity_type_ids.toString().replace("[", "").replace("]", "") +
                        ") order by bo.device_time desc";
                cur = new BeatOrdersDB(context).RawQuery(query);

                List<OEColumn> cols = new ArrayList<>();
                OEColumn typeid = new OEColumn("type", "Activity Type", BaseFields.varchar(50));
                cols.add(typeid);
                typeid = new OEColumn("action_type", "Action Type", BaseFields.varchar(50));
                cols.add(typeid);
                typeid = new OEColumn("comments", "Activity Comments", BaseFields.varchar(256));
                cols.add(typeid);
                typeid = new OEColumn("device_time", "Activity Date", BaseFields.datetime());
                cols.add(typeid);
                typeid = new OEColumn("type_id", "Activity Type", BaseFields.integer());
                cols.add(typeid);
                typeid = new OEColumn("activity_id", "Activity ID", BaseFields.integer());
                cols.add(typeid);
                typeid = new OEColumn("mid", "Activity MID", BaseFields.varchar(50));
                cols.add(typeid);


                // empty first row serves as the list header
                OEDataRow header = new OEDataRow();
                itemlist.add(header);


                cur.getCount();
                if (cur.moveToFirst()) {

                    do {
                        // Column 5 is activity_id in the select list. The first ShelfAnalysisDB
                        // row for that activity supplies the image.
                        List<OEDataRow> shelf = new ShelfAnalysisDB(context).selectRaw("activity_id = " + cur.getInt(5));

                        OEDataRow row = new OEDataRow();
                        for (OEColumn col : cols) {
                            row.put(col.getName(), new BeatOrdersDB(context).createRowData(col, cur));
                        }
                        if (shelf.size() > 0) {
                            if (shelf.get(0).hasField("datas")) {
                                row.put("image", shelf.get(0).getString("datas"));
                            }
                        }
                        itemlist.add(row);
                    } while (cur.moveToNext());
                }
                if (cur != null)
                    cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


            return cur;
        }

        @Override
        protected void onPostExecute(Cursor cur) {
            super.onPostExecute(cur);
            try {
                // Runs on the UI thread. A list holding only the header hides the last-activity
                // time.
                mActivityAdapter.setData(context, itemlist, projectID,0,0);
                if(itemlist.size() <= 1){
                    lastActivityTime.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->BTL", e.getMessage());
            }
        }
    }

    private class LoadRequests extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadRequests(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... sqlstring) {
            List<OEDataRow> itemlist = new ArrayList<>();

            // empty first row serves as the list header
            OEDataRow header = new OEDataRow();
            itemlist.add(header);
            try {
                itemlist.addAll(new OutletChangeRequestDB(context).selectRaw(
                                "outlet_id = " + projectID, "order by req_date desc"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return itemlist;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> list) {
            super.onPostExecute(list);
            try {
                mRequestAdapter.setData(context, list, projectID);
                mRequestAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Comp", e.getMessage());
            }

        }
    }

    /**
     * Address form for a project contact of type "invoice" or "delivery". In "update" mode it
     * loads contact_id and saves over it; in "create" mode, where callers pass projectID, it
     * creates a new child contact. Saving requires a picked location, a mobile number and a name,
     * resolves zone and area, then syncs contacts and reloads the screen.
     */
    private void showAddAddressPopup(final Context mContext, final int contact_id, final String type, final String mode) {

        final LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        final View popupView;
        popupView = layoutInflater.inflate(R.layout.create_address_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup
                .LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final OEValues changeData = new OEValues();

        final ImageView locationPicker = (ImageView) popupView.findViewById(R.id.locationPicker);
        final EditText updateLocationPicker = (EditText) popupView.findViewById(R.id.updateLocationPicker);
        // The location text field cannot be typed into; only the picker or the prefill sets it.
        updateLocationPicker.setClickable(false);
        updateLocationPicker.setEnabled(false);
        final EditText street1 = (EditText) popupView.findViewById(R.id.street1Address);
        final EditText street2 = (EditText) popupView.findViewById(R.id.street2Address);
        final EditText zipCode = (EditText) popupView.findViewById(R.id.pincode);
        final EditText city = (EditText) popupView.findViewById(R.id.city);

        final Button btn_ok = (Button) popupView.findViewById(R.id.okNumButton);
        if (mode.equalsIgnoreCase("update"))
            btn_ok.setText("Update");
        final Button btn_cancel = (Button) popupView.findViewById(R.id.cancelNumButton);

        final EditText emailID = (EditText) popupView.findViewById(R.id.emailID);
        final EditText mobileNumber = (EditText) popupView.findViewById(R.id.mobileNumber);
        final EditText contactName = (EditText) popupView.findViewById(R.id.contactName);
        final EditText gstID = (EditText) popupView.findViewById(R.id.gstID);
        final EditText panNumber = (EditText) popupView.findViewById(R.id.panNumber);

        // null coordinates mean no location has been picked. The save step checks both.
        final  Double[] latitudeData = {null};
        final  Double[] longitudeData = {null};

        final AddressSD[] addressHolder = new AddressSD[1];
        addressHolder[0] = null;
        final String[] stateRef = {""};
        final String[] countryRef = {""};
        final String[] areaRef = {""};
        final String[] zoneRef = {""};
        final String[] cityRef = {""};
        final String[] zipRef = {""};
        final String[] street1Ref = {""};
        final String[] street2Ref = {""};
        final String[] emailRef = {""};
        final String[] nameRef = {""};
        final String[] mobileRef = {""};

        // in update mode, prefill the form with the stored contact
        if(mode.equalsIgnoreCase("update")){
            try {
                // A lookup failure is rethrown unchecked, so the popup is not shown.
                OEDataRow address = new ContactDB(mContext).select(contact_id);

                if(address.hasField("name")){
                    contactName.setText(address.getString("name"));
                }
                if(address.hasField("email")){
                    emailID.setText(address.getString("email"));
                }
                if(address.hasField("mobile")){
                    mobileNumber.setText(address.getString("mobile"));
                }
                if(address.hasField("gst_id")){
                    gstID.setText(address.getString("gst_id"));
                }
                if(address.hasField("pan")){
                    panNumber.setText(address.getString("pan"));
                }

                if(address.hasField("street")){
                    String streetData = address.getString("street");
                    street1.setText(streetData);
                }
                if(address.hasField("street2")){
                    String streetData = address.getString("street2");
                    street2.setText(streetData);
                }
                if(address.hasField("city")){
                    city.setText(address.getString("city"));
                }
                if(address.hasField("zip")){
                    zipCode.setText(address.getString("zip"));
                }


                String areaName = "";
                String zoneName = "";
                if (address.hasField("area_id"))
                {
                    int area_id =  address.getM2ORecord("area_id").getID();
                    OEDataRow areaRow = new ResAreaDB(mContext).select(area_id);
                    if(areaRow != null)
                        areaName = areaRow.getString("name");
                }

                if (address.hasField("zone_id")) {
                    int zone_id =  address.getM2ORecord("zone_id").getID();
                    OEDataRow zoneRow = new ResZoneDB(mContext).select(zone_id);
                    if (zoneRow != null)
                        zoneName = zoneRow.getString("name");
                }
                // Area and zone names combine as "Area, Zone", or whichever one is present, or
                // empty. For example, area "North" with no zone gives "North".
                String locationString ;
                if (!areaName.equalsIgnoreCase("")) {
                    if (!zoneName.equalsIgnoreCase(""))
                        locationString = areaName + ", " + zoneName;
                    else
                        locationString = areaName;
                } else
                {
                    if (zoneName.equalsIgnoreCase(""))
                        locationString = "";
                    else
                        locationString = zoneName;
                }
                updateLocationPicker.setText(locationString);


                // Prefilled coordinates let an update be saved without reopening the picker.
                if(address.hasField("partner_latitude")){
                    latitudeData[0] = address.getDouble("partner_latitude");
                }

                if(address.hasField("partner_longitude")){
                    longitudeData[0] = address.getDouble("partner_longitude");
                }

            }catch (Exception e){
                throw new RuntimeException(e);
            }
        }

        // opens the map picker and fills the address fields from the chosen point
        locationPicker.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // The picker opens at the current best location.
                            Location loc = MainActivity.getLocationTracker().getBestLocation();
                            double lat = loc.getLatitude();
                            double lng = loc.getLongitude();
                            LocationPicker dialog = new LocationPicker(lat, lng, false);
                            dialog.setCallback(
                                    new LocationFetchCallBack() {
                                        @Override
                                        public void onFetched(Location loc) {

                                            // Coordinates are stored before geocoding, so a failed
                                            // address lookup still counts as a picked location.
                                            latitudeData[0] = loc.getLatitude();
                                            longitudeData[0] = loc.getLongitude();
                                            BaseFragment.PerformAsyncTask(
                                                    mContext,
                                                    "Fetching address . . .",
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call()
                                                                throws Exception
                                                        {
                                                            try
                                                            {
                                                                addressHolder[0] = LocationTracker.fetchAddressUsingGoogleMap(loc.getLatitude(), loc.getLongitude());
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                addressHolder[0] = null;
                                                                return e.getMessage();
                                                            }
                                                            return null;
                                                        }
                                                    },
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call()
                                                                throws Exception
                                                        {
                                                            // A resolved address fills the street, city, zip and
                                                            // display text, and keeps state, country, zone and
                                                            // area for the save step.
                                                            if (addressHolder[0] != null) {
                                                                try
                                                                {
                                                                    stateRef[0] = addressHolder[0].state;
                                                                    countryRef[0] = addressHolder[0].country;
                                                                    cityRef[0] = addressHolder[0].city;
                                                                    zoneRef[0] = addressHolder[0].zone;
                                                                    areaRef[0] = addressHolder[0].area;
                                                                    zipRef[0] = addressHolder[0].pincode;
                                                                    street1.setText(addressHolder[0].street1);
                                                                    street2.setText(addressHolder[0].street2);
                                                                    updateLocationPicker.setText(addressHolder[0].getDisplayAddress());
                                                                    city.setText(cityRef[0]);
                                                                    zipCode.setText(zipRef[0]);

                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                    ex.printStackTrace();
                                                                    updateLocationPicker.setText("Location Unavailable");

                                                                }
                                                            }
                                                            else
                                                            {
                                                                // On failure, only street2 and zip are cleared;
                                                                // street1 and city keep their previous text.
                                                                street2.setText("");
                                                                updateLocationPicker.setText("Location Fetch Failed");
                                                                zipCode.setText("");

                                                            }

                                                            // A (0, 0) pick triggers an alert asking the user to
                                                            // move the marker.
                                                            if (latitudeData[0].doubleValue() == 0.0
                                                                    && longitudeData[0].doubleValue() == 0.0)
                                                            {
                                                                BaseFragment.ShowAlertDialog(mContext, "Invalid Location", "Failed to fetch address. Try moving the marker around!");
                                                            }
                                                            return null;
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );
                            dialog.show(new AppScope(mContext).main().getSupportFragmentManager(), "LocationPicker");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
        );


        btn_ok.setOnClickListener(
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v)
                            throws Exception
                    {
                        // These arrays let both callables share the outcome: the work step sets it
                        // and the completion step reports it.
                        final String[] errorString = {""};
                        final boolean[] createRequest = {true};

                        BaseFragment.PerformAsyncTask(mContext,
                                "Creating Contact",
                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        try {
                                            ResAreaDB areaDB = new ResAreaDB(mContext);
                                            ResZoneDB zoneDB = new ResZoneDB(mContext);
                                            int area_id = 0;
                                            int zone_id = 0;

                                            // Location is checked first. The geocoded parts and
                                            // both street fields go into changeData.
                                            if ((latitudeData[0] != null) && (longitudeData[0] != null)) {
                                                changeData.put("partner_latitude", latitudeData[0]);
                                                changeData.put("partner_longitude", longitudeData[0]);
                                                //address part
                                                changeData.put("area", areaRef[0]);
                                                changeData.put("zone", zoneRef[0]);
                                                changeData.put("state", stateRef[0]);
                                                changeData.put("country", countryRef[0]);
                                                changeData.put("city", cityRef[0]);
                                                changeData.put("zip", zipRef[0]);
                                                changeData.put("street", street1.getText());
                                                changeData.put("street2", street2.getText());

                                                createRequest[0] = true;
                                            } else {
                                                errorString[0] = "Please select the location.";
                                                createRequest[0] = false;
                                            }

                                            // find or create the zone, then the area inside it
                                            if (!zoneRef[0].equalsIgnoreCase("")) {
                                                // The zone is matched by exact name; a missing one
                                                // is created locally with a new id and the geocoded
                                                // state and country. The area is matched by name
                                                // inside that zone, and otherwise created with
                                                // locality and postal code.
                                                List<OEDataRow> zone = zoneDB.select(
                                                        "name = ?", new String[]{zoneRef[0]});
                                                if (zone.size() > 0) {
                                                    OEDataRow zoneRow = zone.get(0);
                                                    zone_id = zoneRow.getInt("id");
                                                } else {
                                                    OEValues zoneData = new OEValues();
                                                    zoneData.put("id", zoneDB.getNewId());
                                                    zoneData.put("name", zoneRef[0]);
                                                    zoneData.put("active", "true");
                                                    zoneData.put("state", stateRef[0]);
                                                    zoneData.put("country", countryRef[0]);
                                                    zone_id = (int) zoneDB.create(zoneData);

                                                }
                                                if (!areaRef[0].equalsIgnoreCase("")&& zone_id != 0) {
                                                    List<OEDataRow> areaList = areaDB.select(
                                                            "name = ? and zone_id = ? ",
                                                            new String[]{
                                                                    areaRef[0],
                                                                    "" + zone_id});
                                                    if (areaList.size() > 0) {
                                                        OEDataRow areaRow = areaList.get(0);
                                                        area_id = areaRow.getInt("id");
                                                    } else {
                                                        //CREATE NEW AREA ID;
                                                        OEValues areaData = new OEValues();
                                                        areaData.put("id", areaDB.getNewId());
                                                        areaData.put("name", areaRef[0]);
                                                        areaData.put("locality", cityRef[0]);
                                                        areaData.put("postalcode", zipRef[0]);
                                                        areaData.put("zone_id", zone_id);
                                                        areaData.put("active", "true");
                                                        area_id = (int) areaDB.create(areaData);
                                                    }
                                                }
                                            }
                                            // When both ids were found or created, they are
                                            // stored; if either is 0, the contact is flagged
                                            // "offline" instead.
                                            if (area_id != 0 && zone_id != 0) {
                                            changeData.put("area_id", area_id);
                                            changeData.put("zone_id", zone_id);
                                            } else {
                                            changeData.put("offline", true);
                                            }


                                            // A non-empty PAN, GST ID or email is added to
                                            // changeData.
                                            if(!panNumber.getText().toString().equalsIgnoreCase("")){
                                                changeData.put("pan", panNumber.getText().toString());
                                            }

                                            if(!gstID.getText().toString().equalsIgnoreCase("")){
                                                changeData.put("gst_id", gstID.getText().toString());
                                            }

                                            if(!emailID.getText().toString().equalsIgnoreCase("")){
                                                changeData.put("email", emailID.getText().toString());
                                            }

                                            // Checks run in the order location, mobile, name, and
                                            // the first failure's message is kept. For example, no
                                            // location and no mobile gives "Please select the
                                            // location.".
                                            if(createRequest[0]){
                                                if(!mobileNumber.getText().toString()
                                                        .equalsIgnoreCase("")){
                                                    changeData.put("mobile", mobileNumber
                                                            .getText().toString());
                                                    createRequest[0] = true;
                                                }
                                                else{
                                                    errorString[0] = "Enter Mobile Number.";
                                                    createRequest[0] = false;
                                                }
                                            }

                                            if(createRequest[0]){
                                                if(!contactName.getText().toString()
                                                        .equalsIgnoreCase("")){
                                                    changeData.put("name", contactName
                                                            .getText().toString());
                                                    createRequest[0] = true;
                                                }
                                                else{
                                                    errorString[0] = "Enter Contact Name.";
                                                    createRequest[0] = false;
                                                }
                                            }


                                            // Fields fixed for every save: neither supplier nor
                                            // customer, the form's type, and the project as
                                            // parent.
                                            changeData.put("supplier", false);
                                            changeData.put("customer", false);
                                            changeData.put("type", type);
                                            changeData.put("parent_id", projectRow.getInt("id"));
                                            changeData.getString("type");

                                            if (createRequest[0]) {
                                                try {
                                                    // Update writes over contact_id, and create adds a
                                                    // new record.
                                                    if (mode.equalsIgnoreCase("update")) {
                                                        new ContactDB(mContext).update(changeData, contact_id);
                                                    } else {
                                                        new ContactDB(mContext).create(changeData);
                                                    }
                                                } catch (Exception e) {
                                                    throw new RuntimeException(e);
                                                }
                                            }

                                        } catch (Exception e) {
                                            // Any failure above reports a generic message and
                                            // blocks the success path.
                                            errorString[0] = "Error creating the Address.";
                                            createRequest[0] = false;
                                        }
                                        return null;
                                    }
                                },
                                new Callable<String>() {
                                    @Override
                                    public String call()
                                            throws Exception
                                    {
                                        // On success, the project's contacts are synced in the
                                        // background. Then a "change_request_updated" broadcast is
                                        // sent and raiseSyncFinish is called directly, which
                                        // reloads projectRow and reruns LoadData, and the popup
                                        // closes.
                                        if (createRequest[0]) {

                                            BaseFragment.PerformBackGroundTask(
                                                    getActivity(),
                                                    "Syncing Contacts . . .",
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call()
                                                                throws Exception
                                                        {
                                                            List<Integer> contact = new ArrayList<>();
                                                            contact.add(projectRow.getInt("id"));
                                                            ContactService.performSyncData(getActivity(), contact);

                                                            return null;
                                                        }
                                                    },
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call()
                                                        {
                                                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                            intent.putExtra("status", "change_request_updated");
                                                            intent.setPackage(mContext.getPackageName());
                                                            getActivity().sendBroadcast(intent);
                                                            raiseSyncFinish(getActivity(),intent);
                                                            popupWindow.dismiss();
                                                            return null;
                                                        }
                                                    });

                                        } else {
                                            // On failure, the message is shown and the form stays
                                            // open for correction.
                                            Toast.makeText(mContext, errorString[0], Toast
                                                    .LENGTH_SHORT)
                                                    .show();
                                        }

                                        return null;

                                    }
                                }

                        );

                    }
                });

        btn_cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                }
        );

        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame while the form is open. The form is shown centred, 50 px down.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
                    }});

    }
}
