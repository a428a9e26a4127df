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

/**
 * Fragment for one project's details. Views, adapters and screen state live in fields, so they
 * start from the initializers below each time Android creates a new instance.
 */
public class ProjectDetails extends BaseFragment {
    Bundle bundle;
    /**
     * Null until assigned; nothing here gives it an empty default.
     */
    List<OEDataRow> visitsList;
    RecyclerView rvActivities, visitsRV, rvMeets, rvQuotations, rvProductionOrders, rvIntelligence, rvKyc, rvAssets;
    VisitsAdapter visitsAdapter;
    private RequestAdapter mRequestAdapter;
    private ActivityAdapter mActivityAdapter;

    TextView tvDistance, addNewBillingAddress, txvUnverified, addNewShippingAddress, regDate, parentOutlet, potential, address,
            mobile, emailID, ageOnNetwork,
            legalName, license2Number, license3Number, gstContactName, gstContactNumber,
            gstNumber, gstAddress, panNumber, idProofNumber, noMeetsLayout, licenseNumber,
            activityStepCount, meetsStepCount, requestStepCount, market_intelligence_title, phone,
            marketIntelligenceStepCount, assetStepCount, kycStepCount, entityCode, entityName, entityType, lastActivityTime, lastAssetTime, baseHeading, viewAllAssets, priceListID,
            assetTrackingLabel, deployed_asset_label, asset_activity, asset_pending, asset_deployed, asset_overdue, asset_pending_deployment, asset_pending_review, assetStatus, entityIDTV, entityCodeTV, entityID, activeVisit, activeVisitDate, projectStatus;

    /**
     * Zero until a real id is assigned. A recreated fragment starts again from zero.
     */
    int projectID = 0;
    int active_visit_id = 0;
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
     * Doubles default to 0.0, which is also a valid coordinate, so an unset location cannot be
     * told apart from a point at 0,0.
     */
    private double partner_latitude;
    private double partner_longitude;

    CardView attributesLayout;
    ImageView expandOtherDetails, expandInfluencerDetails;
    RelativeLayout otherDetailsLayout;
    int territory_id;

    Button endMeeting;

    View mView;

    String project_mid;
    LinearLayout activeVisitLayout;
    private boolean feature_contact_edit;
    /**
     * Both lists stay null until filled, so check for null before reading them.
     */
    List<SpinnerObject> calendartype;
    List<OEDataRow> calendartypeRows;
    /**
     * These start empty rather than null, so they can be compared or concatenated before being set
     * without a null check.
     */
    String year = "", month = "", day = "", hour = "", min = "";
    int calendar_type_id = 0;
    String mode = "call";

    String meeting_date = "";
    String meeting_time = "";
    String meeting_name = "";
    String meeting_location = "";
    String starting_date = "";

    /**
     * These flags start with a fixed state: not blocked, unscheduled, not checked in, activity
     * allowed.
     */
    boolean blockForAttendance = false;
    private String noActivityReason = "";
    boolean unscheduled_visit = true;
    boolean isCheckedIn = false;
    private PullToRefreshView mPullToRefreshView;
    private boolean allowActivity = true;

    ImageView entityImage;
}
