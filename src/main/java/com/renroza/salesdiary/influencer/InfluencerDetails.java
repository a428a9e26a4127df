/*
 * Displays one influencer record from the local database and the actions around it: details,
 * document images, grouped attributes, configurable action cards, visits with check-in and
 * check-out, alerts and change requests. onCreateView binds the views and builds the parts that
 * stay fixed, then calls LoadData, which rebuilds the distance text, the attendance flag, alerts,
 * visits and requests. LoadData runs again after pull-to-refresh, after the sync in createVisit
 * and in the end-visit flow, and on four raiseSyncFinish statuses. It writes into views bound in
 * onCreateView and sets partner_latitude, partner_longitude and starting_date, which fetchVisits,
 * createVisit, the distance tap and LoadBTL read afterwards.
 */
package com.renroza.salesdiary.influencer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditAddImageFragment;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.contact.ContactsList;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ApplicationActionDB;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.meets.MeetsListAdapter;
import com.renroza.salesdiary.partnerbill.PartnerBillAdapter;
import com.renroza.salesdiary.partnerbill.PartnerBillDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.requests.RequestAdapter;
import com.renroza.salesdiary.retailer.ActivityAdapter;
import com.renroza.salesdiary.retailer.MarketAssessmentAdapter;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * scope, mContext, aLog, db(), PerformAsyncTask and the ShowAlertDialog helpers are not declared
 * in this class and come from BaseFragment. drawerMenus, setFragmentTitle, databaseHelper and
 * raiseSyncFinish are the hooks this screen overrides for that base.
 */
public class InfluencerDetails extends BaseFragment {
    View mView;



    /**
     * Partner id read from the "id" argument and concatenated into every query in this class.
     * Bundle.getInt gives 0 when the key is absent.
     */
    int influencerID = 0;
    /**
     * Set to true by fetchVisits when a started visit or a draft planned for today exists, and by
     * createVisit when it prepares a new visit. Nothing here sets it back to false, so once it is
     * true the automatic check-in in fetchVisits is skipped for the rest of this fragment's life.
     */
    boolean isCheckedIn = false;
    /**
     * The influencer's local row. It is selected again from InfluencersDB before LoadData after a
     * pull-to-refresh or a matching sync broadcast, and it is read by the request, partner bill
     * and change-request code.
     */
    OEDataRow influencerRow;

    String year = "";
    String month = "";
    String day = "";
    String hour = "";
    String min = "";
    int calendar_type_id = 0;
    String mode = "call";
    String meeting_date = "";
    String meeting_time = "";
    String meeting_name = "";
    String meeting_location = "";
    Bundle bundle;
    List<SpinnerObject> calendartype;
    List<OEDataRow> calendartypeRows;
    /**
     * Recomputed by LoadData only when feature_attendance_check_strict is installed. It is reset
     * to false, then set to true when the user has an employee row but no attendance check_in
     * between today's server start and end bounds.
     */
    boolean blockForAttendance = false;

    private PullToRefreshView mPullToRefreshView;
    RecyclerView visitsRV;
    VisitsAdapter visitsAdapter;
    List<OEDataRow> visitsList;
    RecyclerView rvActivities, rvMeets, rvIntelligence, rvPartnerBill;
    RecyclerView rvKyc;
    RelativeLayout detailsLayout, otherDetailsLayout;
    ImageView expandOtherDetails;
    CardView attributesLayout;
    LinearLayout activitiesDetailLayout, requestDetailLayout,layoutIntelligence,layoutpartnerBill,
            requestsTypeList, alertsCard, meetsDetailLayout;
    LinearLayout otherDetailsDataLayout, influencerDetailsDataLayout,layoutKyc,layoutDistance,layoutContact,potentialLayout;
    TextView mobile;
    TextView phone;
    TextView emailID;
    TextView address;
    TextView tvDistance;
    /**
     * Partner coordinates loaded by LoadData. LoadData and fetchVisits treat both being 0 as an
     * unset location; createVisit and the distance tap use the pair only when both values are
     * non-zero.
     */
    private double partner_latitude;
    private double partner_longitude;
    TextView activeVisit;
    LinearLayout activeVisitLayout, layoutNoActivity;
    TextView activeVisitDate;
    TextView activityStepCount, requestStepCount, meetsStepCount, kycStepCount, marketIntelligenceStepCount, partnerBillStepCount, lastActivityTime;
    Button endMeeting;
    ImageView idProofImage, expandInfluencerDetails;
    ImageView gstImage;
    ImageView panImage;
    LinearLayout licenseImageLayout;
    LinearLayout licenseNumberLayout;
    LinearLayout licenseImage2Layout;
    LinearLayout licenseNumber2Layout;
    LinearLayout licenseImage3Layout;
    LinearLayout licenseNumber3Layout;

    LinearLayout gstImageLayout;
    LinearLayout panImageLayout;
    ImageView licenseImageView;
    TextView licenseNumber;

    ImageView licenseImage2View;
    TextView license2Number;

    ImageView licenseImage3View;
    TextView license3Number;
    TextView entityID, entityIDTV;
    TextView entityCode, entityCodeTV;

    LinearLayout actionsLayout, parentLayout;
    TextView parentOutlet;
    LinearLayout gstVerifiedDetailsLayout;
    TextView regDate, gstContactName, gstContactNumber, gstAddress, legalName,potential;

    TextView noMeetsLayout;

    View requestCard, meetCard, btlActivityCard, marketIntelligenceCard, partnerBillCard, kycCard;
    TextView ageOnNetwork, idProofNumber, market_intelligence_title;

    ImageView verified;
    ImageView entityImage;
    LinearLayout gstLayout, panLayout;
    TextView gstNumber, panNumber, entityName, entityType;

    /**
     * Lower date bound, in yyyy-MM-dd text, for the BTL activity query in LoadBTL. LoadData sets
     * it to six weeks before today, just before calling fetchVisits.
     */
    String starting_date = "";
    /**
     * No code in this class reassigns it, so it stays true. It is passed to CreateCheckIn, stored
     * as uv on visits that createVisit creates, and put into the activity and KYC bundles.
     */
    boolean unscheduled_visit = true;
    /**
     * Id of the visit that fetchVisits picked as active: a started visit first, otherwise the
     * earliest draft planned for today. It keeps its last value when neither exists, and it is
     * passed as visit_id to the survey and KYC cards.
     */
    int active_visit_id = 0;
    private ActivityAdapter mActivityAdapter;
    private RequestAdapter mRequestAdapter;

    /**
     * Taken from the row's territory_id many2one when that field is present, otherwise left at 0.
     * createVisit writes it into the visits it creates.
     */
    private int territory_id;
    private String noActivityReason = "";
    /**
     * Set by fetchVisits. It becomes false only when no visit is active and
     * feature_influencer_checkin_strict is installed; it is true in every other case.
     */
    boolean allowActivity=true;
    FloatingActionButton fabEntityEdit;

    /**
     * Inflates influencer_details, reads the id argument and builds everything that does not
     * change between reloads inside one try block. An exception there is printed, and the method
     * still calls LoadData and returns the view, so views after the failing statement keep their
     * layout defaults.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.influencer_details, container, false);
        scope.main().setTitle(getTitle());
        bundle = getArguments();
        influencerID = bundle.getInt("id");

        fabEntityEdit = mView.findViewById(R.id.fabEntityEdit);

        // The edit button appears only when feature_edit_retailer is installed. Its click handler
        // is attached in both cases, but a GONE view cannot be tapped.
        if(ModulesConfig.IsInstalled("feature_edit_retailer", mContext))
        {
            fabEntityEdit.setVisibility(View.VISIBLE);
        }else{
            fabEntityEdit.setVisibility(View.GONE);
        }

        fabEntityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses this fragment's own argument bundle, so InfluencerCreateStage1 receives
                // the original "id" as well as influencer_id.
                bundle.putInt("influencer_id", influencerID);
                AppScope scope=new AppScope(getActivity());
                scope.main().startDetailFragment(new InfluencerCreateStage1(),bundle);
            }
        });

        mPullToRefreshView = mView.findViewById(R.id.pull_to_refresh_retailer);
        // Pull-to-refresh: the spinner is hidden after 500 ms, and 500 ms later PerformAsyncTask
        // runs two callables. The first uploads pending influencer changes and then downloads this
        // single influencer. The second selects the row again, reruns LoadData and collapses the
        // partner bill list.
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
                                    PerformAsyncTask(mContext, "Syncing Lead..",
                                            new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    // The upload runs before the single-record download,
                                                    // so changes made on the device are sent before the
                                                    // row is fetched again.
                                                    new InfluencersDB(mContext).PerformUpload();
                                                    new InfluencersDB(mContext).performSingleEntityDownload(mContext, influencerID);
                                                    return null;
                                                }
                                            },
                                            new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    influencerRow = new InfluencersDB(mContext).select(influencerID);
                                                    LoadData();
                                                    // Only the partner bill section is collapsed here,
                                                    // because LoadData does not reload its contents.
                                                    layoutpartnerBill.setVisibility(View.GONE);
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

        TextView visitsTV = mView.findViewById(R.id.visitsTV);
        visitsTV.setText(LabelConfigModel.Visits);



        try {
            // The row is read once at this point. The checks below use hasField, so a missing
            // column falls back to NA, to Not Available or to a hidden layout.
            influencerRow = new InfluencersDB(mContext).select(influencerID);
            entityName = mView.findViewById(R.id.entityName);
            tvDistance = mView.findViewById(R.id.tvDistance);
            layoutDistance = mView.findViewById(R.id.layoutDistance);
            entityType = mView.findViewById(R.id.entityType);
            mobile = mView.findViewById(R.id.mobileNumber);
            phone = mView.findViewById(R.id.phoneNumber);
            ageOnNetwork = mView.findViewById(R.id.ageOnNetwork);
            emailID = mView.findViewById(R.id.emailID);
            address = mView.findViewById(R.id.address);
            idProofNumber = mView.findViewById(R.id.idProofNumber);
            entityImage = mView.findViewById(R.id.entityImage);
            idProofImage = mView.findViewById(R.id.idProofImage);
            gstNumber = mView.findViewById(R.id.gstNumber);
            panNumber = mView.findViewById(R.id.panNumber);
            verified = mView.findViewById(R.id.verified);
            gstLayout = mView.findViewById(R.id.gstLayout);
            panLayout = mView.findViewById(R.id.panLayout);
            alertsCard = mView.findViewById(R.id.alertsCard);

            if(influencerRow.hasField("territory_id"))
            {
                this.territory_id = influencerRow.getM2ORecord("territory_id").getID();
            }


            // The badge is always visible. A missing or false is_verified field shows the
            // unverified icon.
            verified.setVisibility(View.VISIBLE);

            if (influencerRow.hasField("is_verified") && influencerRow.getBoolean("is_verified")) {
                verified.setImageResource(R.drawable.verified_icon);
            } else {
                verified.setImageResource(R.drawable.unverified_icon);
            }

            layoutContact = mView.findViewById(R.id.layoutContact);
            layoutContact.setVisibility(View.VISIBLE);

            if (influencerRow.hasField("create_date")) {
                try {
                    // OEDate.getInterval turns create_date into an age text. A ParseException
                    // shows Not Available, and a row without create_date keeps the layout's own
                    // text.
                    ageOnNetwork.setText(OEDate.getInterval(influencerRow.getLocalDateTime("create_date")));
                } catch (ParseException e) {
                    ageOnNetwork.setText("Not Available");
                    e.printStackTrace();
                }
            }

            InfluencersDB.DisplayImage(mContext, entityImage, influencerRow);

            licenseNumberLayout = mView.findViewById(R.id.licenseNumberLayout);
            licenseImageLayout = mView.findViewById(R.id.licenseImageLayout);
            licenseNumber = mView.findViewById(R.id.licenseNumber);
            licenseImageView = mView.findViewById(R.id.licenseImage);

            licenseNumber2Layout = mView.findViewById(R.id.licenseNumber2Layout);
            licenseImage2Layout = mView.findViewById(R.id.licenseImage2Layout);
            license2Number = mView.findViewById(R.id.license2Number);
            licenseImage2View = mView.findViewById(R.id.license2Image);

            licenseNumber3Layout = mView.findViewById(R.id.licenseNumber3Layout);
            licenseImage3Layout = mView.findViewById(R.id.licenseImage3Layout);
            license3Number = mView.findViewById(R.id.license3Number);
            licenseImage3View = mView.findViewById(R.id.license3Image);

            gstImageLayout = mView.findViewById(R.id.gstImageLayout);
            panImageLayout = mView.findViewById(R.id.panImageLayout);
            gstImage = mView.findViewById(R.id.gstImage);
            panImage = mView.findViewById(R.id.panImage);

            entityIDTV = mView.findViewById(R.id.entityIDTV);
            entityIDTV.setText("Influencer "+"ID");
            entityID = mView.findViewById(R.id.entityID);

            entityCodeTV = mView.findViewById(R.id.entityCodeTV);
            entityCodeTV.setText("Influencer "+"Code");
            entityCode = mView.findViewById(R.id.entityCode);

            // Rows without an id or a code show NA in that slot instead of an empty field.
            if (influencerRow.hasField("id")) {
                entityID.setText(influencerRow.getString("id"));
            } else {
                entityID.setText("NA");
            }

            if (influencerRow.hasField("code")) {
                entityCode.setText(influencerRow.getString("code"));
            } else {
                entityCode.setText("NA");
            }

            // Document images are ShelfAnalysisDB rows for this partner, keyed by rel_field:
            // license, license2, license3, gst and pan. Only the first row of each kind is used,
            // and an empty result hides that kind's image layout and its number layout.
            List<OEDataRow> licenseDataRow = new ShelfAnalysisDB(mContext).selectRaw("partner_id = " + influencerID + " and rel_field in ('license')");
            List<OEDataRow> license2DataRow = new ShelfAnalysisDB(mContext).selectRaw("partner_id = " + influencerID + " and rel_field in ('license2')");
            List<OEDataRow> license3DataRow = new ShelfAnalysisDB(mContext).selectRaw("partner_id = " + influencerID + " and rel_field in ('license3')");
            List<OEDataRow> gstDataRow = new ShelfAnalysisDB(mContext).selectRaw("partner_id = " + influencerID + " and rel_field in ('gst')");
            List<OEDataRow> panDataRow = new ShelfAnalysisDB(mContext).selectRaw("partner_id = " + influencerID + " and rel_field in ('pan')");

            if (licenseDataRow.size() > 0) {
                licenseImageLayout.setVisibility(View.VISIBLE);
                final OEDataRow licenseRow = licenseDataRow.get(0);
                // The document row's comment field is shown as the licence number next to the
                // image. Without it only the image appears.
                if (licenseRow.hasField("comment")) {
                    licenseNumberLayout.setVisibility(View.VISIBLE);
                    licenseNumber.setText(licenseRow.getString("comment"));
                } else {
                    licenseNumberLayout.setVisibility(View.GONE);
                }

                renderImage(licenseImageView, licenseRow);

                // A tap decodes the row's base64 datas into a bitmap and opens it full screen.
                // When the row has no datas field the tap does nothing.
                licenseImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (licenseRow.hasField("datas")) {
                            String imgUrl = licenseRow.getString("datas");
                            Bitmap mbitmap = Base64Helper.getBitmapImage(mContext, imgUrl);
                            FileHelper.showFullImage(mContext, mbitmap);
                        }
                    }
                });
            } else {
                licenseImageLayout.setVisibility(View.GONE);
                licenseNumberLayout.setVisibility(View.GONE);
            }

            // Same flow as the first licence, applied to rows whose rel_field is license2.
            if (license2DataRow.size() > 0) {
                licenseImage2Layout.setVisibility(View.VISIBLE);
                final OEDataRow licenseRow = license2DataRow.get(0);
                if (licenseRow.hasField("comment")) {
                    licenseNumber2Layout.setVisibility(View.VISIBLE);
                    license2Number.setText(licenseRow.getString("comment"));
                } else {
                    licenseNumber2Layout.setVisibility(View.GONE);
                }

                renderImage(licenseImage2View, licenseRow);

                licenseImage2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (licenseRow.hasField("datas")) {
                            String imgUrl = licenseRow.getString("datas");
                            Bitmap mbitmap = Base64Helper.getBitmapImage(mContext, imgUrl);
                            FileHelper.showFullImage(mContext, mbitmap);
                        }
                    }
                });
            } else {
                licenseImage2Layout.setVisibility(View.GONE);
                licenseNumber2Layout.setVisibility(View.GONE);
            }

            // Same flow again, applied to rows whose rel_field is license3.
            if (license3DataRow.size() > 0) {
                licenseImage3Layout.setVisibility(View.VISIBLE);
                final OEDataRow licenseRow = license3DataRow.get(0);
                if (licenseRow.hasField("comment")) {
                    licenseNumber3Layout.setVisibility(View.VISIBLE);
                    license3Number.setText(licenseRow.getString("comment"));
                } else {
                    licenseNumber3Layout.setVisibility(View.GONE);
                }

                renderImage(licenseImage3View, licenseRow);

                licenseImage3View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (licenseRow.hasField("datas")) {
                            String imgUrl = licenseRow.getString("datas");
                            Bitmap mbitmap = Base64Helper.getBitmapImage(mContext, imgUrl);
                            FileHelper.showFullImage(mContext, mbitmap);
                        }
                    }
                });
            } else {
                licenseImage3Layout.setVisibility(View.GONE);
                licenseNumber3Layout.setVisibility(View.GONE);
            }

            // GST and PAN rows show only an image. Their numbers come from gst_id and pan on the
            // influencer row further down.
            if (gstDataRow.size() > 0) {
                gstImageLayout.setVisibility(View.VISIBLE);
                final OEDataRow licenseRow = gstDataRow.get(0);

                renderImage(gstImage, licenseRow);

                gstImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (licenseRow.hasField("datas")) {
                            String imgUrl = licenseRow.getString("datas");
                            Bitmap mbitmap = Base64Helper.getBitmapImage(mContext, imgUrl);
                            FileHelper.showFullImage(mContext, mbitmap);
                        }
                    }
                });
            } else {
                gstImageLayout.setVisibility(View.GONE);
            }

            if (panDataRow.size() > 0) {
                panImageLayout.setVisibility(View.VISIBLE);
                final OEDataRow licenseRow = panDataRow.get(0);

                renderImage(panImage, licenseRow);

                panImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (licenseRow.hasField("datas")) {
                            String imgUrl = licenseRow.getString("datas");
                            Bitmap mbitmap = Base64Helper.getBitmapImage(mContext, imgUrl);
                            FileHelper.showFullImage(mContext, mbitmap);
                        }
                    }
                });
            } else {
                panImageLayout.setVisibility(View.GONE);
            }

            activeVisitLayout = mView.findViewById(R.id.activeVisitLayout);
            layoutNoActivity=mView.findViewById(R.id.layoutNoActivity);
            activeVisit = mView.findViewById(R.id.activeVisit);
            activeVisitDate = mView.findViewById(R.id.activeVisitDate);
            endMeeting = mView.findViewById(R.id.endMeeting);

            parentLayout = mView.findViewById(R.id.parentLayout);
            parentOutlet = mView.findViewById(R.id.parentOutlet);

            // parent_id points into ResPartnerChainDB. The layout is shown whenever the field
            // exists, and the chain name is filled in only when that row is found and has a name.
            if (influencerRow.hasField("parent_id")) {
                parentLayout.setVisibility(View.VISIBLE);
                ResPartnerChainDB chainDB = new ResPartnerChainDB(mContext);
                OEDataRow partnerChainRow = chainDB.select(influencerRow.getM2ORecord("parent_id").getID());
                if (partnerChainRow != null && partnerChainRow.hasField("name")) {
                    parentOutlet.setText(partnerChainRow.getString("name"));
                }
            } else {
                parentLayout.setVisibility(View.GONE);
            }

            actionsLayout = mView.findViewById(R.id.actionsLayout);
            attributesLayout = mView.findViewById(R.id.attributesLayout);
            otherDetailsDataLayout = mView.findViewById(R.id.otherDetailsDataLayout);
            influencerDetailsDataLayout = mView
                    .findViewById(R.id.influencerDetailsDataLayout);
            visitsRV = (RecyclerView) mView.findViewById(R.id.visitsRV);
            // Both expandable sections start collapsed. The header taps below toggle each one
            // between GONE and VISIBLE.
            otherDetailsDataLayout.setVisibility(View.GONE);
            influencerDetailsDataLayout.setVisibility(View.GONE);
            otherDetailsLayout = mView.findViewById(R.id.otherDetailsLayout);
            detailsLayout = mView.findViewById(R.id.detailsLayout);

            gstVerifiedDetailsLayout = mView.findViewById(R.id.gstVerifiedDetailsLayout);
            regDate = mView.findViewById(R.id.regDate);
            legalName = mView.findViewById(R.id.legalName);
            gstContactName = mView.findViewById(R.id.gstContactName);
            gstContactNumber = mView.findViewById(R.id.gstContactNumber);
            gstAddress = mView.findViewById(R.id.gstAddress);
            potentialLayout = mView.findViewById(R.id.potentialLayout);
            potential = mView.findViewById(R.id.potential);

            expandOtherDetails = mView.findViewById(R.id.expandOtherDetails);

            otherDetailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (otherDetailsDataLayout.getVisibility() == View.VISIBLE) {
                        otherDetailsDataLayout.setVisibility(View.GONE);
                    } else {
                        otherDetailsDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            expandInfluencerDetails = mView.findViewById(R.id.expandInfluencerDetails);

            detailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (influencerDetailsDataLayout.getVisibility() == View.VISIBLE) {
                        influencerDetailsDataLayout.setVisibility(View.GONE);
                    } else {
                        influencerDetailsDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            layoutContact.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // A row id of 0 or less is treated as a record that is not yet synced, as the
                    // alert text says. Contacts open as a child fragment, keyed by parent_id and
                    // type influencer, only for rows with a positive id.
                    if (influencerRow.getInt("id") > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("parent_id", influencerRow.getInt("id"));
                        bundle.putString("type", "influencer");
                        scope.main().startChildFragment(new ContactsList(), bundle, true);
                    } else {
                        ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding contacts . . . ");
                    }
                }
            });

            // Without gst_id the number is set to NA and its whole layout is hidden, so NA never
            // shows. The pan field below works the same way.
            if (influencerRow.hasField("gst_id")) {
                gstNumber.setText(influencerRow.getString("gst_id"));
            } else {
                gstNumber.setText("NA");
                gstLayout.setVisibility(View.GONE);
            }

            // The potential row shows the target field as plain text and is hidden when that field
            // is absent.
            if (influencerRow.hasField("target")) {
                potentialLayout.setVisibility(View.VISIBLE);
                potential.setText((influencerRow.getString("target")));
            } else {
                potentialLayout.setVisibility(View.GONE);
            }

            if (influencerRow.hasField("pan")) {
                panNumber.setText(influencerRow.getString("pan"));
            } else {
                panNumber.setText("NA");
                panLayout.setVisibility(View.GONE);
            }

            // param_json is read first as an array. If that read or any later step in the block
            // throws, the flag stays false and the next block reads param_json as an object
            // holding params and gst_details. Only a full pass through the array form sets the
            // flag to true.
            boolean paramsParsed = false;


            try {
                if (influencerRow.hasField("param_json")) {
                    attributesLayout.setVisibility(View.VISIBLE);
                    JSONArray attributeJSONArray = influencerRow.getJSONArray("param_json");
                    // Groups the attribute objects by their s key, and objects without s go to
                    // Others. For [{"s":"Shop","n":"Size","v":"Large"},{"n":"Age","v":"3"}] the
                    // map becomes Shop -> [Size] and Others -> [Age]. Because this is a HashMap,
                    // the groups do not appear in array order.
                    Map<String, List<JSONObject>> classJSON = new HashMap<>();
                    for (int i = 0; i < attributeJSONArray.length(); i++) {
                        JSONObject labelsJSON = attributeJSONArray.getJSONObject(i);
                        if (labelsJSON.has("s")) {
                            if (classJSON.containsKey(labelsJSON.getString("s"))) {
                                List<JSONObject> existingAttrs = classJSON.get(labelsJSON.getString("s"));
                                existingAttrs.add(labelsJSON);
                                classJSON.put(labelsJSON.getString("s"), existingAttrs);
                            } else {
                                List<JSONObject> newAttrs = new ArrayList<>();
                                newAttrs.add(labelsJSON);
                                classJSON.put(labelsJSON.getString("s"), newAttrs);
                            }
                        } else {
                            if (classJSON.containsKey("Others")) {
                                List<JSONObject> existingAttrs = classJSON.get("Others");
                                existingAttrs.add(labelsJSON);
                                classJSON.put("Others", existingAttrs);
                            } else {
                                List<JSONObject> newAttrs = new ArrayList<>();
                                newAttrs.add(labelsJSON);
                                classJSON.put("Others", newAttrs);
                            }
                        }
                    }
                    for (Map.Entry<String, List<JSONObject>> entry : classJSON.entrySet()) {
                        List<JSONObject> value = entry.getValue();
                        String key = entry.getKey();
                        // count marks the first item of each group. That item's category view is
                        // made visible, so the group name shows once above the group; later rows
                        // carry the same text with visibility left as inflated.
                        int count = 0;
                        for (JSONObject item : value) {
                            LayoutInflater vi = (LayoutInflater) mContext
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout detailsItemLayout;
                            detailsItemLayout = (LinearLayout) vi.inflate(R.layout.influencer_details_item, null,
                                    false);
                            TextView name = (TextView) detailsItemLayout.findViewById(R.id.name);
                            TextView valueText = (TextView) detailsItemLayout.findViewById(R.id.value);
                            TextView category = (TextView) detailsItemLayout.findViewById(R.id.category);
                            if (count == 0) {
                                category.setVisibility(View.VISIBLE);
                            }
                            // getString throws JSONException when n or v is missing. That ends
                            // this block before paramsParsed is set.
                            name.setText(item.getString("n"));
                            valueText.setText(item.getString("v"));
                            category.setText(key);
                            otherDetailsDataLayout.addView(detailsItemLayout);
                            count++;
                        }
                    }
                } else {
                    // When there is no param_json the attributes card is hidden, and the fallback
                    // block below is skipped.
                    attributesLayout.setVisibility(View.GONE);
                }
                paramsParsed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // param_json not readable as an array: read it as an object holding "params" and "gst_details"
                if (!paramsParsed && influencerRow.hasField("param_json")) {
                    JSONObject json = influencerRow.getJSON("param_json");
                    // Same grouping and rendering as the array form, applied to the params array
                    // inside the object.
                    if (json.has("params")) {
                        attributesLayout.setVisibility(View.VISIBLE);
                        JSONArray attributeJSONArray = json.getJSONArray("params");
                        Map<String, List<JSONObject>> classJSON = new HashMap<>();
                        for (int i = 0; i < attributeJSONArray.length(); i++) {
                            JSONObject labelsJSON = attributeJSONArray.getJSONObject(i);
                            if (labelsJSON.has("s")) {
                                if (classJSON.containsKey(labelsJSON.getString("s"))) {
                                    List<JSONObject> existingAttrs = classJSON.get(labelsJSON.getString("s"));
                                    existingAttrs.add(labelsJSON);
                                    classJSON.put(labelsJSON.getString("s"), existingAttrs);
                                } else {
                                    List<JSONObject> newAttrs = new ArrayList<>();
                                    newAttrs.add(labelsJSON);
                                    classJSON.put(labelsJSON.getString("s"), newAttrs);
                                }
                            } else {
                                if (classJSON.containsKey("Others")) {
                                    List<JSONObject> existingAttrs = classJSON.get("Others");
                                    existingAttrs.add(labelsJSON);
                                    classJSON.put("Others", existingAttrs);
                                } else {
                                    List<JSONObject> newAttrs = new ArrayList<>();
                                    newAttrs.add(labelsJSON);
                                    classJSON.put("Others", newAttrs);
                                }
                            }
                        }
                        for (Map.Entry<String, List<JSONObject>> entry : classJSON.entrySet()) {
                            List<JSONObject> value = entry.getValue();
                            String key = entry.getKey();
                            int count = 0;
                            for (JSONObject item : value) {
                                LayoutInflater vi = (LayoutInflater) mContext
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout detailsItemLayout;
                                detailsItemLayout = (LinearLayout) vi.inflate(R.layout.influencer_details_item, null,
                                        false);
                                TextView name = (TextView) detailsItemLayout.findViewById(R.id.name);
                                TextView valueText = (TextView) detailsItemLayout.findViewById(R.id.value);
                                TextView category = (TextView) detailsItemLayout.findViewById(R.id.category);
                                if (count == 0) {
                                    category.setVisibility(View.VISIBLE);
                                }
                                name.setText(item.getString("n"));
                                valueText.setText(item.getString("v"));
                                category.setText(key);
                                otherDetailsDataLayout.addView(detailsItemLayout);
                                count++;
                            }
                        }
                    } else {
                        attributesLayout.setVisibility(View.GONE);
                    }
                    // gst_details is read only in this object form. Each missing key shows Not
                    // Available, and without the gst_details key the verified GST section is
                    // hidden.
                    if (json.has("gst_details")) {
                        gstVerifiedDetailsLayout.setVisibility(View.VISIBLE);
                        JSONObject gstDetails = json.getJSONObject("gst_details");
                        if (gstDetails.has("reg_date")) {
                            regDate.setText(gstDetails.getString("reg_date"));
                        } else {
                            regDate.setText("Not Available");
                        }

                        if (gstDetails.has("legal_name")) {
                            legalName.setText(gstDetails.getString("legal_name"));
                        } else {
                            legalName.setText("Not Available");
                        }

                        if (gstDetails.has("contact_name")) {
                            gstContactName.setText(gstDetails.getString("contact_name"));
                        } else {
                            gstContactName.setText("Not Available");
                        }

                        if (gstDetails.has("contact_phone")) {
                            gstContactNumber.setText(gstDetails.getString("contact_phone"));
                        } else {
                            gstContactNumber.setText("Not Available");
                        }

                        if (gstDetails.has("address")) {
                            gstAddress.setText(gstDetails.getString("address"));
                        } else {
                            gstAddress.setText("Not Available");
                        }
                    } else {
                        gstVerifiedDetailsLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The six action cards are inflated without being attached. The action rows below
            // decide whether each one appears and where, except the request card, which is always
            // appended last.
            marketIntelligenceCard = inflater.inflate(R.layout.market_intelligence_retailer_action_card, container, false);
            partnerBillCard = inflater.inflate(R.layout.partner_bill_retailer_action_card, container, false);
            kycCard = inflater.inflate(R.layout.kyc_retailer_action_card, container, false);
            btlActivityCard = inflater.inflate(R.layout.btl_activity_retailer_action_card, container, false);
            requestCard = inflater.inflate(R.layout.requests_retailer_action_card, container, false);
            meetCard = inflater.inflate(R.layout.meets_retailer_action_card, container, false);

            rvActivities = (RecyclerView) btlActivityCard.findViewById(R.id.rvActivities);
            rvKyc = (RecyclerView) kycCard.findViewById(R.id.rvkyc);
            rvIntelligence = (RecyclerView) marketIntelligenceCard.findViewById(R.id.rvIntelligence);
            rvPartnerBill = (RecyclerView) partnerBillCard.findViewById(R.id.rvPartnerBill);
            requestsTypeList = (LinearLayout) requestCard.findViewById(R.id.requestsTypeList);
            rvMeets = (RecyclerView) meetCard.findViewById(R.id.meetList);

            requestDetailLayout = (LinearLayout) requestCard.findViewById(R.id.requestsDetailLayout);
            meetsDetailLayout = (LinearLayout) meetCard.findViewById(R.id.meetsDetailLayout);

            noMeetsLayout= (TextView) meetCard.findViewById(R.id.noMeetsLayout);

            layoutKyc=(LinearLayout) kycCard.findViewById(R.id.layoutkyc);
            layoutIntelligence=(LinearLayout) marketIntelligenceCard.findViewById(R.id.layoutIntelligence);
            layoutpartnerBill=(LinearLayout) partnerBillCard.findViewById(R.id.layoutpartnerBill);
            activitiesDetailLayout = (LinearLayout) btlActivityCard.findViewById(R.id.activitiesDetailLayout);

            // The request card is shown only when feature_retailer_requests is installed. Every
            // expand calls loadRequests again, and collapsing only hides the list.
            if(ModulesConfig.IsInstalled("feature_retailer_requests", mContext))
            {
                requestCard.setVisibility(View.VISIBLE);
                requestCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(requestDetailLayout.getVisibility()==View.GONE) {
                            requestDetailLayout.setVisibility(View.VISIBLE);
                            loadRequests();
                        }else {
                            requestDetailLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }else {
                requestCard.setVisibility(View.GONE);
            }


            // The meet card gets a click handler only when module_meets is installed. The card
            // itself is still added whenever a partner meet action row exists. Each expand reruns
            // loadMeets.
            if(ModulesConfig.IsInstalled("module_meets", mContext))
            {
                meetCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(meetsDetailLayout.getVisibility()==View.GONE) {
                            meetsDetailLayout.setVisibility(View.VISIBLE);
                            loadMeets();
                        }else {
                            meetsDetailLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }


            // The KYC, survey and partner bill cards share one toggle pattern. Expanding from GONE
            // reloads the list every time, and any other visibility state collapses it.
            kycCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(layoutKyc.getVisibility()==View.GONE) {
                        layoutKyc.setVisibility(View.VISIBLE);
                        loadkyc();
                    }else {
                        layoutKyc.setVisibility(View.GONE);
                    }
                }
            });

            marketIntelligenceCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(layoutIntelligence.getVisibility()==View.GONE) {
                        layoutIntelligence.setVisibility(View.VISIBLE);
                        loadIntelligence();
                    }else {
                        layoutIntelligence.setVisibility(View.GONE);
                    }
                }
            });

            partnerBillCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(layoutpartnerBill.getVisibility()==View.GONE) {
                        layoutpartnerBill.setVisibility(View.VISIBLE);
                        loadPartnerBill();
                    }else {
                        layoutpartnerBill.setVisibility(View.GONE);
                    }
                }
            });


            btlActivityCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // loadActivities declares Exception, so the call is wrapped here. On failure
                    // the trace is printed and the section stays expanded.
                    if(activitiesDetailLayout.getVisibility()==View.GONE) {
                        activitiesDetailLayout.setVisibility(View.VISIBLE);
                        try {
                            loadActivities();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        activitiesDetailLayout.setVisibility(View.GONE);
                    }
                }
            });

            // The survey card's title is fixed to Survey. All step counters and lastActivityTime
            // start hidden, and nothing in this class shows them again.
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
            partnerBillStepCount = (TextView) partnerBillCard.findViewById(R.id.partnerBillStepCount);
            partnerBillStepCount.setVisibility(View.GONE);
            lastActivityTime = (TextView) btlActivityCard.findViewById(R.id.lastActivityTime);
            lastActivityTime.setVisibility(View.GONE);


            actionsLayout.removeAllViews();

            // Actions configured for partner_type influencer, in sequence order, decide which
            // cards appear and in what order. action_type is matched without regard to case, and
            // rows with another type or with no action_type add nothing.
            List<OEDataRow> actionRows = new ApplicationActionDB(mContext).selectRaw("partner_type = 'influencer'", "order by sequence asc");

            actionsLayout.removeAllViews();

            for (OEDataRow actionRow : actionRows) {
                if (actionRow.hasField("action_type")) {
                    if (actionRow.getString("action_type").equalsIgnoreCase("activity")) {
                        actionsLayout.addView(btlActivityCard);
                    } else if (actionRow.getString("action_type").equalsIgnoreCase("retailer survey")) {
                        actionsLayout.addView(marketIntelligenceCard);
                    } else if (actionRow.getString("action_type").equalsIgnoreCase("kyc")) {
                        actionsLayout.addView(kycCard);
                    }else if (actionRow.getString("action_type").equalsIgnoreCase("partner bill")) {
                        actionsLayout.addView(partnerBillCard);
                    }else if (actionRow.getString("action_type").equalsIgnoreCase("partner meet")) {
                        actionsLayout.addView(meetCard);
                    }
                }
            }
            // The request card is appended after the configured cards in every case. Its
            // visibility still follows feature_retailer_requests.
            actionsLayout.addView(requestCard);


            entityName.setText(influencerRow.getString("name"));

            if (influencerRow.hasField("retailer_type")) {
                // retailer_type is browsed as a many2one, and its type picks the tag style:
                // retailer, influencer or project. Any other type keeps the layout's default style
                // but still shows the name.
                OEDataRow retailerTypeRow = influencerRow.getM2ORecord("retailer_type").browse();
                String retailerType = retailerTypeRow.getString("name");
                String retailerCategory = retailerTypeRow.getString("type");
                entityType.setText(retailerType);
                if (retailerCategory.equalsIgnoreCase("retailer")) {
                    entityType.setBackground(mContext.getResources().getDrawable(R.drawable.dealer_tag));
                    entityType.setTextColor(mContext.getResources().getColor(R.color.dealer));
                } else if (retailerCategory.equalsIgnoreCase("influencer")) {
                    entityType.setBackground(mContext.getResources().getDrawable(R.drawable.influencer_tag));
                    entityType.setTextColor(mContext.getResources().getColor(R.color.influencer));

                } else if (retailerCategory.equalsIgnoreCase("project")) {
                    entityType.setBackground(mContext.getResources().getDrawable(R.drawable.project_tag));
                    entityType.setTextColor(mContext.getResources().getColor(R.color.project));
                }
            }
            if (influencerRow.hasField("mobile")) {
                mobile.setText(influencerRow.getString("mobile"));
                // Tapping the mobile number opens the dialler with it prefilled through
                // ACTION_DIAL, which does not place the call. Without a mobile field the text
                // reads Not Available and no listener is attached.
                mobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String mobilestr = mobile.getText().toString();
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobilestr));
                        startActivity(intent);
                    }
                });
            } else {
                mobile.setText("Not Available");
            }

            if (influencerRow.hasField("phone")) {
                phone.setText(influencerRow.getString("phone"));
            } else {
                phone.setText("Not Available");
            }

            emailID.setText(influencerRow.getString("email"));
            idProofNumber.setText(influencerRow.getString("license"));
            // The address is street, street2 and zip joined by single spaces, and these fields are
            // read without hasField checks.
            String outletAddress = influencerRow.getString("street") + " " + influencerRow.getString("street2") + " " + influencerRow.getString("zip");
            address.setText(outletAddress);

            // When both coordinates are non-zero, a tap opens the Google Maps app at loc:lat,lng,
            // labelled with the influencer name; if that activity cannot start, the exception is
            // caught and an alert is shown. Otherwise, with feature_raise_cr_for_entity_location,
            // two confirmations lead to raising a location change request.
            layoutDistance.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (partner_latitude != 0 && partner_longitude != 0) {

                        try {
                            String geoUri = "http://maps.google.com/maps?q=loc:" + partner_latitude + "," + partner_longitude + " (" + influencerRow.getString("name") + ")";
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            mContext.startActivity(mapIntent);
                        } catch (Exception e) {
                            ShowAlertDialog(mContext, "Map not found", "Error while initialising google maps. Kindly contact support team.");
                        }

                    } else {
                        if (ModulesConfig.IsInstalled("feature_raise_cr_for_entity_location", mContext)) {
                            ShowCustomAlertDialog(mContext, "Retailer Location Not Set", "Do you want to set the Influencer location ?", "YES", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    ShowAlertDialog(mContext, "Update Location?",
                                            "Do you want to update this location?",
                                            new SweetAlertDialog.OnSweetClickListener() {
                                                @Override public void onClick(SweetAlertDialog dialog) {

                                                    MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);

                                                    // retailer_id carries the influencer id. Both
                                                    // request paths below read it back and store it as
                                                    // outlet_id.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("retailer_id", influencerID);
                                                    JSONObject crConfig = new JSONObject();
                                                    JSONArray typesJSONArry = new JSONArray();
                                                    try {
                                                        // cr_config comes from the first ApplicationDB row
                                                        // and may wrap the per-partner lists in a config
                                                        // object. With no row, or no cr_config field, it
                                                        // stays empty and the toast below is shown.
                                                        List<OEDataRow> crConfigData = new ApplicationDB(mContext).select();
                                                        if (crConfigData.size() > 0) {
                                                            OEDataRow configRow = crConfigData.get(0);
                                                            if (configRow.hasField("cr_config")) {
                                                                crConfig = new JSONObject(configRow.getString("cr_config"));
                                                                if (crConfig.has("config")) {
                                                                    crConfig = crConfig.getJSONObject("config");
                                                                }
                                                            }
                                                        }

                                                        JSONObject  config = null;
                                                        // location_type starts as location_with_address and
                                                        // switches to location_without_address when
                                                        // feature_raise_cr_without_location is installed.
                                                        // The loop does not stop at a match, so if two
                                                        // influencer entries carry the wanted type, the
                                                        // later one becomes config.
                                                        String location_type="location_with_address";
                                                        if (crConfig.has("influencer")) {
                                                             typesJSONArry = crConfig.getJSONArray("influencer");

                                                             if (ModulesConfig.IsInstalled("feature_raise_cr_without_location", mContext)) {
                                                                location_type = "location_without_address";
                                                            }
                                                            for (int i = 0; i < typesJSONArry.length(); i++) {
                                                                JSONObject typeJSON = typesJSONArry.getJSONObject(i);
                                                                if (typeJSON.has("type") && typeJSON.getString("type").equalsIgnoreCase(location_type)) {
                                                                    config = typeJSON;
                                                                }
                                                            }
                                                        }

                                                        if (config != null) {
                                                            // A best location of exactly 0,0 counts as having no
                                                            // fix. In that case the manual request popup opens
                                                            // with the chosen config instead of an automatic
                                                            // request.
                                                            Location location = MainActivity.getLocationTracker().getBestLocation();
                                                            final double el_lat = location.getLatitude();
                                                            final double el_lng = location.getLongitude();
                                                            if (el_lat == 0 && el_lng == 0) {
                                                                OutletChangeRequestDB.showRequestPopupNew(mContext, "influencer", bundle, influencerRow,
                                                                        config);
                                                            } else {
                                                                if (location_type.equalsIgnoreCase("location_without_address")) {
                                                                    // The without-address request is built directly as a
                                                                    // draft. val1 holds the stored partner coordinates
                                                                    // as strings, or an empty object when either field
                                                                    // is missing, and val2 holds the current fix as
                                                                    // numbers.
                                                                    OEValues requestValues = new OEValues();
                                                                    requestValues.put("req_date", OEDate.getDate());
                                                                    requestValues.put("comments", "Auto Raised CR from location deviation");
                                                                    requestValues.put("status", "draft");
                                                                    requestValues.put("request_type", "location_without_address");
                                                                    if (config.has("label")) {
                                                                        requestValues.put("request_label", config.getString("label"));
                                                                    } else {
                                                                        requestValues.put("request_label", "Location Without Address");
                                                                    }
                                                                    requestValues.put("outlet_id", bundle.getInt("retailer_id"));
                                                                    requestValues.put("partner_type", "retailer");
                                                                    requestValues.put("create_uid",
                                                                            OEUser.current(mContext)
                                                                                  .getUserId());
                                                                    JSONObject outlet_location = new JSONObject();
                                                                    try {
                                                                        if (influencerRow.hasField("partner_latitude") && influencerRow.hasField("partner_longitude")) {
                                                                            outlet_location.put("latitude", influencerRow.getString("partner_latitude"));
                                                                            outlet_location.put("longitude", influencerRow.getString("partner_longitude"));
                                                                        }

                                                                        requestValues.put("val1", outlet_location.toString());
                                                                        JSONObject el_location = new JSONObject();
                                                                        el_location.put("latitude", el_lat);
                                                                        el_location.put("longitude", el_lng);
                                                                        requestValues.put("val2", el_location.toString());
                                                                        // createRequestRecord receives the values, the
                                                                        // chosen config entry and the bundle carrying
                                                                        // retailer_id.
                                                                        OutletChangeRequestDB.createRequestRecord(mContext, requestValues, config, bundle);
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else if (location_type.equalsIgnoreCase("location_with_address")) {
                                                                    // Single-element arrays let the two anonymous
                                                                    // callables share the geocoded address and its
                                                                    // parts, because inner classes can capture only
                                                                    // effectively final locals.
                                                                    AddressSD[] address = new AddressSD[1];
                                                                    final String[] state = new String[1];
                                                                    final String[] country = new String[1];
                                                                    final String[] area = new String[1];
                                                                    final String[] zone = new String[1];
                                                                    final String[] city = new String[1];
                                                                    final String[] zipcode = new String[1];
                                                                    final String[] street1 = new String[]{""};
                                                                    final String[] street2 = new String[]{""};
                                                                    final JSONObject finalJSONObject = config;
                                                                    PerformAsyncTask(mContext, "Fetching address . . .",
                                                                            new Callable<String>() {
                                                                                @Override public String call() throws Exception {
                                                                                    try {
                                                                                        // Reverse-geocodes the current fix. On failure
                                                                                        // address[0] is set to null and the error message is
                                                                                        // returned, which sends the completion callable to
                                                                                        // the manual popup.
                                                                                        address[0] = LocationTracker.fetchAddressUsingGoogleMap(el_lat, el_lng);
                                                                                    } catch (Exception e) {
                                                                                        address[0] = null;
                                                                                        return e.getMessage();
                                                                                    }
                                                                                    return null;
                                                                                }
                                                                            },
                                                                            new Callable<String>() {
                                                                                @Override public String call() throws Exception {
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

                                                                                            // The with-address request holds the stored partner
                                                                                            // address in val1 and the geocoded current address
                                                                                            // in val2. val1 covers coordinates, city, zip and
                                                                                            // streets, plus area, zone and state names where the
                                                                                            // row links to them.
                                                                                            OEValues requestValues = new OEValues();
                                                                                            requestValues.put("req_date", OEDate.getDate());
                                                                                            requestValues.put("comments", "Auto Raised CR from " + LabelConfigModel.Retailer + " location deviation");
                                                                                            requestValues.put("status", "draft");
                                                                                            requestValues.put("request_type", "location_with_address");
                                                                                            if (finalJSONObject.has("label")) {
                                                                                                requestValues.put("request_label", finalJSONObject.getString("label"));
                                                                                            } else {
                                                                                                requestValues.put("request_label", "Location With Address");
                                                                                            }
                                                                                            requestValues.put("outlet_id", bundle.getInt("retailer_id"));
                                                                                            requestValues.put("partner_type", "retailer");
                                                                                            requestValues.put("create_uid",
                                                                                                              OEUser.current(
                                                                                                                      mContext)
                                                                                                                    .getUserId());

                                                                                            // The stored address is filled in only when both
                                                                                            // partner coordinate fields exist. Otherwise val1 is
                                                                                            // an empty JSON object.
                                                                                            JSONObject outlet_location = new JSONObject();
                                                                                            try {
                                                                                                if (influencerRow.hasField("partner_latitude") && influencerRow.hasField("partner_longitude")) {
                                                                                                    outlet_location.put("latitude", influencerRow.getString("partner_latitude"));
                                                                                                    outlet_location.put("longitude", influencerRow.getString("partner_longitude"));
                                                                                                    outlet_location.put("city", influencerRow.getString("city"));
                                                                                                    outlet_location.put("zip", influencerRow.getString("zip"));
                                                                                                    outlet_location.put("street1", influencerRow.getString("street"));
                                                                                                    outlet_location.put("street2", influencerRow.getString("street2"));
                                                                                                    if(influencerRow.hasField("area_id"))
                                                                                                    {
                                                                                                        // The area name is looked up in ResAreaDB by id.
                                                                                                        // When that row is missing, area is simply left out.
                                                                                                        ResAreaDB areaDB=new ResAreaDB(mContext);
                                                                                                        OEDataRow areaRow=areaDB.select(influencerRow.getM2ORecord("area_id").getID());
                                                                                                        if(areaRow!=null)
                                                                                                        {
                                                                                                            outlet_location.put("area", areaRow.getString("name"));
                                                                                                        }
                                                                                                    }
                                                                                                    if(influencerRow.hasField("zone_id"))
                                                                                                    {
                                                                                                        OEDataRow row  = influencerRow.getM2ORecord("zone_id").browse();
                                                                                                        if(row!=null) {
                                                                                                            outlet_location.put("zone", row.getString("name"));
                                                                                                        }
                                                                                                    }
                                                                                                    if(influencerRow.hasField("state_id"))
                                                                                                    {
                                                                                                        outlet_location.put("state", influencerRow.getM2ORecord("state_id").browse().getString("name"));
                                                                                                    }

                                                                                                }
                                                                                            } catch (JSONException e) {
                                                                                                e.printStackTrace();
                                                                                            }

                                                                                            requestValues.put("val1", outlet_location.toString());
                                                                                            JSONObject el_location = new JSONObject();
                                                                                            try {
                                                                                                el_location.put("latitude", el_lat);
                                                                                                el_location.put("longitude", el_lng);
                                                                                                el_location.put("area", area[0]);
                                                                                                el_location.put("zone", zone[0]);
                                                                                                el_location.put("state", state[0]);
                                                                                                el_location.put("city", city[0]);
                                                                                                el_location.put("zip", zipcode[0]);
                                                                                                el_location.put("street1", street1[0]);
                                                                                                el_location.put("street2", street2[0]);
                                                                                            } catch (JSONException e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                            requestValues.put("val2", el_location.toString());
                                                                                            OutletChangeRequestDB.createRequestRecord(
                                                                                                    mContext, requestValues,
                                                                                                    finalJSONObject, bundle);
                                                                                        } catch (Exception e) {
                                                                                            e.printStackTrace();
                                                                                            // Any failure while building or saving the automatic
                                                                                            // request falls back to the manual popup with the
                                                                                            // same config entry.
                                                                                            OutletChangeRequestDB.showRequestPopupNew(mContext,
                                                                                                                                      "influencer",
                                                                                                                                      bundle,
                                                                                                                                      influencerRow,
                                                                                                                                      finalJSONObject);
                                                                                        }
                                                                                    } else {
                                                                                        OutletChangeRequestDB.showRequestPopupNew(mContext,
                                                                                                                                  "influencer",
                                                                                                                                  bundle,
                                                                                                                                  influencerRow,
                                                                                                                                  finalJSONObject);
                                                                                    }
                                                                                    return null;
                                                                                }
                                                                            });
                                                                }
                                                            }
                                                        } else {
                                                            // Reached when no entry in cr_config.influencer
                                                            // matched the wanted location type, so no request is
                                                            // raised.
                                                            Toast.makeText(mContext,
                                                                           "Change request config not available. Kindly check with support team.",
                                                                           Toast.LENGTH_SHORT).show();
                                                        }
                                                        // Reached after either branch. An exception above
                                                        // jumps to the catch and leaves this dialog open.
                                                        dialog.dismiss();

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                }
                            }, "NO", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // Without the change-request feature, an unset location only produces
                            // an alert asking the user to update it.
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

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Runs after the setup block, so the views that LoadData writes to are already bound:
            // tvDistance, alertsCard, requestDetailLayout and the visit views.
            LoadData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mView;
    }



    /**
     * Lists the meets this influencer attends, newest planned_date first, with a raw query that
     * joins meet_attendees to partner_meet. Each cursor row becomes an OEDataRow through COLUMNS,
     * whose order matches the select list. A non-empty result goes to a horizontal
     * MeetsListAdapter, and an empty one shows noMeetsLayout.
     */
    private void loadMeets() {

        try {
            List<OEDataRow> itemlist = new ArrayList<>();


            // The left join keeps attendee rows whose meet is missing locally. Their meet columns
            // come back null.
            String query="select pm.id, pm.type,pm.name, pm.planned_date, pm.status  from meet_attendees ma " +
                    " left join partner_meet pm on pm.id = ma.meeting_id " +
                    " where ma.partner_id = "+influencerID+" order by pm.planned_date desc";
            Cursor cursor=new MeetsDB(mContext).RawQuery(query);
            List<OEColumn> COLUMNS = new ArrayList<>();

            COLUMNS.add(new OEColumn("id", "meet id", BaseFields.integer()));
            COLUMNS.add(new OEColumn("type", "type", BaseFields.varchar(250)));
            COLUMNS.add(new OEColumn("name", "name", BaseFields.varchar(250)));
            COLUMNS.add(new OEColumn("planned_date", "planned_date", BaseFields.datetime()));
            COLUMNS.add(new OEColumn("status", "status", BaseFields.varchar(250)));

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow mRow = new OEDataRow();
                    for (OEColumn column : COLUMNS) {
                        mRow.put(column.getName(),
                                db(getActivity()).createRowData(column, cursor));
                    }
                    itemlist.add(mRow);
                } while (cursor.moveToNext());
            }
            cursor.close();


            if(itemlist.size()>0) {
                noMeetsLayout.setVisibility(View.GONE);
                rvMeets.setVisibility(View.VISIBLE);
                MeetsListAdapter mAdapter = new MeetsListAdapter(itemlist, mContext);
                rvMeets.setAdapter(mAdapter);
                // The adapter gets the list in its constructor and again through setData after the
                // layout manager is set. Each step is followed by notifyDataSetChanged.
                rvMeets.setHasFixedSize(true);
                rvMeets.setNestedScrollingEnabled(false);
                mAdapter.notifyDataSetChanged();

                LinearLayoutManager horizontalLayoutManagaer
                        = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvMeets.setLayoutManager(horizontalLayoutManagaer);
                mAdapter.setData(itemlist);
                mAdapter.notifyDataSetChanged();
            }else {
                rvMeets.setVisibility(View.GONE);
                noMeetsLayout.setVisibility(View.VISIBLE);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds the visits strip, picks the active visit and sets the check-in state. It then works
     * out whether distance blocks activities, may start an automatic check-in, and finally binds a
     * new adapter. It relies on partner_latitude and partner_longitude, which LoadData sets just
     * before calling it.
     */
    private void fetchVisits() throws Exception {
        visitsList = new ArrayList<>();

        // The list starts with two field-less rows, then every visit for this influencer sorted by
        // planned_time and then start_time, both descending, then one more field-less row. Four
        // stored visits give seven rows.
        visitsList.add(new OEDataRow());
        visitsList.add(new OEDataRow());

        visitsList.addAll(new VisitsDB(mContext).selectRaw("partner_id = " + influencerID, "order by planned_time desc, start_time desc"));
        visitsList.add(new OEDataRow());

        // Today's drafts match when the yyyy-MM-dd day of planned_time equals OEDate.getLocalDay.
        // They are ordered earliest first, so get(0) is the earliest draft planned for today.
        List<OEDataRow> todayvisitsList = new VisitsDB(mContext).selectRaw("partner_id = " + influencerID + " and state = 'draft' and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "'", "order by planned_time");

        // Started visits are limited to the current user. showDrafts becomes true exactly when at
        // least one exists.
        List<OEDataRow> startedMeetRows = new VisitsDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and partner_id = " + influencerID + " and state = 'started'");

        boolean showDrafts = false;

        if (startedMeetRows.size() > 0) {
            showDrafts = true;
        }

        // A started visit takes precedence over today's drafts. Either one marks the user as
        // checked in, shows the banner with its day and purpose, stores its id in active_visit_id
        // and binds End Meeting to that row.
        if (startedMeetRows.size() > 0) {
            isCheckedIn = true;
            activeVisitLayout.setVisibility(View.VISIBLE);
            allowActivity=true;
            layoutNoActivity.setVisibility(View.GONE);
            final OEDataRow activeVisitRow = startedMeetRows.get(0);
            active_visit_id = activeVisitRow.getInt("id");
            // The banner day is the visit's planned_time passed through OEDate.getDisplayDay, not
            // its start time.
            activeVisitDate.setText(OEDate.getDisplayDay(activeVisitRow.getString("planned_time")));
            activeVisit.setText(activeVisitRow.getString("purpose"));
            endMeeting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEndMeetingPopup(mContext, activeVisitRow);
                }
            });
        } else if (todayvisitsList.size() > 0) {
            isCheckedIn = true;
            allowActivity=true;
            activeVisitLayout.setVisibility(View.VISIBLE);
            layoutNoActivity.setVisibility(View.GONE);
            final OEDataRow activeVisitRow = todayvisitsList.get(0);
            activeVisitDate.setText(OEDate.getDisplayDay(activeVisitRow.getString("planned_time")));
            activeVisit.setText(activeVisitRow.getString("purpose"));
            active_visit_id = activeVisitRow.getInt("id");
            endMeeting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEndMeetingPopup(mContext, activeVisitRow);
                }
            });
        }else {
            // With no active visit and feature_influencer_checkin_strict installed, the
            // no-activity layout is shown and activities are disallowed. Without that feature both
            // layouts are hidden and activities are allowed.
            if(ModulesConfig.IsInstalled("feature_influencer_checkin_strict", mContext)) {
                activeVisitLayout.setVisibility(View.GONE);
                layoutNoActivity.setVisibility(View.VISIBLE);
                allowActivity=false;
            }else {
                activeVisitLayout.setVisibility(View.GONE);
                layoutNoActivity.setVisibility(View.GONE);
                allowActivity=true;
            }
        }

        // Local reason text handed to VisitsAdapter; empty means distance does not block. Unless
        // feature_influencer_ignore_distance is installed, both coordinates being 0 gives the
        // location-not-set text, a negative distance gives the GPS text, and a distance above
        // LocationTracker._CheckinDistance gives the too-far text. A distance equal to that limit
        // passes.
        String noActivityReason="";

        if(!ModulesConfig.IsInstalled("feature_influencer_ignore_distance", mContext)){
            if(partner_latitude==0d &&partner_longitude==0d)
            {
                noActivityReason =  "Influencer location not set, Kindly set location!!!";
            }
            else
            {
                int distFromOutlet = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                if(distFromOutlet<0)
                {
                    noActivityReason =  "Your Location not available, kindly check GPS!!!";
                }else
                {
                    if(distFromOutlet>LocationTracker._CheckinDistance)
                    {
                        noActivityReason =    "Too far from Influencer, kindly check Influencer location!!!";
                    }else{
                        noActivityReason="";
                    }
                }
            }
        }

        // Automatic check-in needs three things: no active visit,
        // feature_influencer_automatic_check_in, and an empty reason. createVisit ends by calling
        // LoadData, which calls this method again; on that pass isCheckedIn, already set inside
        // createVisit, prevents a second check-in.
        if (!isCheckedIn) {
            if (ModulesConfig.IsInstalled("feature_influencer_automatic_check_in", mContext) && noActivityReason.equalsIgnoreCase("")) {
                if (showDrafts) {
                    if (todayvisitsList.size() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("visit_id", todayvisitsList.get(0).getInt("id"));
                        createVisit(bundle);
                    }
                } else {
                    createVisit(null);
                }
            }
        }

        // A new adapter is built on every call with the current list, showDrafts and the reason,
        // and is then laid out horizontally.
        visitsAdapter = new VisitsAdapter(getActivity(), influencerID, visitsList, showDrafts, "influencer",null,null,false,noActivityReason);
        visitsRV.setAdapter(visitsAdapter);
        visitsRV.setHasFixedSize(true);
        visitsRV.setNestedScrollingEnabled(false);
        visitsAdapter.notifyDataSetChanged();

        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        visitsRV.setLayoutManager(horizontalLayoutManagaer);
    }

    /**
     * Starts a visit for this influencer. It first records a check-in through
     * BeatOrdersDB.CreateCheckIn, then either starts the existing visit named by visit_id or
     * prepares a new started visit. The new visit is created in the first callable after an
     * optional address lookup. Visits are uploaded in both cases, and LoadData runs on completion.
     */
    private void createVisit(Bundle data) throws Exception {
        BeatOrdersDB orderDB = new BeatOrdersDB(getActivity());
        // The check-in beat order is written on every call, including when an existing draft is
        // being started.
        orderDB.CreateCheckIn("Influencer Check In", influencerID, 0, 0, "Influencer Check In", 1, "Check In", "", "",unscheduled_visit, 0);

        OEValues visitValues = new OEValues();
        JSONObject configJSON = new JSONObject();
        // createNew is true for a null bundle or for one without visit_id. It is final so the
        // callable below can read it.
        final boolean createNew = data == null || !data.containsKey("visit_id");
        if (data != null && data.containsKey("visit_id")) {
            // For an existing visit only the start day, start time, state and, when a last known
            // location exists, lat and lng are written.
            visitValues.put("start_day", OEDate.getLocalDay());
            visitValues.put("start_time", OEDate.getDate());
            visitValues.put("state", "started");
            // lat and lng come from the last known fix and are left out when there is none.
            Location currentLocation=LocationTracker.getLastKnownLocation();
            if(currentLocation!=null){
                visitValues.put("lat",currentLocation.getLatitude());
                visitValues.put("lng",currentLocation.getLongitude());
            }
            new VisitsDB(mContext).update(visitValues, data.getInt("visit_id"));
        } else {
            // A new visit gets the purpose Auto Check-in, is planned and started now, belongs to
            // the current user, and carries the territory, the unscheduled flag and the location
            // when one is known.
            visitValues.put("planned_time", OEDate.getDate());
            visitValues.put("purpose", "Auto Check-in");
            visitValues.put("partner_id", influencerID);
            visitValues.put("start_day", OEDate.getLocalDay());
            visitValues.put("start_time", OEDate.getDate());
            visitValues.put("partner_type", "influencer");
            visitValues.put("territory_id", this.territory_id);
            visitValues.put("user_id", OEUser.current(mContext).getUserId());
            visitValues.put("state", "started");
            visitValues.put("uv", unscheduled_visit);
            Location currentLocation = LocationTracker.getLastKnownLocation();
            if (currentLocation != null) {
                visitValues.put("lat", currentLocation.getLatitude());
                visitValues.put("lng", currentLocation.getLongitude());
            }

            // config_json records today's day and the distance to the influencer, or 0 when either
            // stored coordinate is 0.
            configJSON.put("create_date", OEDate.getLocalDay());
            if(partner_latitude!=0d && partner_longitude!=0d)
            {
                int distFromOutlet = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                configJSON.put("distance",
                        distFromOutlet);
            }
            else {
                configJSON.put("distance", 0);
            }
            // period_id is looked up in JcPeriodDB for today's local day.
            int period_id = JcPeriodDB.getPeriodIdForDate(mContext, OEDate.getLocalDay());
            visitValues.put("period_id", period_id);
            visitValues.put("device_time", OEDate.getLocalDateTime());
            // Set before the asynchronous work starts, so any LoadData from here on does not start
            // another automatic check-in.
            isCheckedIn = true;
        }

        PerformAsyncTask(mContext, "Syncing Visits",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (createNew) {
                            // The location name is looked up here, off the UI thread. A failed
                            // lookup leaves location_name out.
                            if(partner_latitude!=0d && partner_longitude!=0d)
                            {
                                try {
                                    AddressSD address = LocationTracker.fetchAddressUsingGoogleMap(partner_latitude, partner_longitude);
                                    configJSON.put("location_name",
                                            address.hasAddress
                                                    ? address.getShortAddress()
                                                    : address.getDisplayAddress().equalsIgnoreCase("")
                                                              ? "Not Available"
                                                              : address.getDisplayAddress());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // config_json is attached only after the location lookup, so
                            // location_name is present whenever the lookup succeeded.
                            visitValues.put("config_json", configJSON);
                            new VisitsDB(mContext).create(visitValues);
                        }
                        // The upload runs in both branches, so a started existing visit is sent as
                        // well.
                        VisitsDB.PerformUpload(mContext);
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The reload comes after the upload, so fetchVisits then finds the started
                        // visit.
                        LoadData();
                        return null;
                    }
                });
    }


    //Visit Functions
    private void showEndMeetingPopup(final Context mContext, final OEDataRow activeVisitRow) {
        // Shows a centred popup that closes the given visit, with closing notes and, when
        // configured, a purpose spinner. Confirming closes the open influencer check-in beat
        // orders and marks the visit completed with session timings, notes and the uv flag. The
        // visit is saved unsynced, visits and beat orders are uploaded, and the screen then either
        // returns to InfluencerList or reloads.
        LayoutInflater layoutInflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.end_meeting_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        final Button endMeeting = popupView.findViewById(R.id.endMeeting);
        final EditText meetingEndDetails = popupView.findViewById(R.id.meetingEndDetails);

        final LinearLayout errorMsgLayout = (LinearLayout) popupView.findViewById(R.id.errorMsgLayout);
        TextView subMessage = (TextView) popupView.findViewById(R.id.subMessage);

        errorMsgLayout.setVisibility(View.GONE);

        subMessage.setText("Closing notes : ");

        final LinearLayout meetingTypeLayout = (LinearLayout) popupView.findViewById(R.id.meetingTypeLayout);

        final ModifiedSearchableSpinner spinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.meetingTypeSpinner);
        final OEValues meetingValues = new OEValues();

        meetingTypeLayout.setVisibility(View.VISIBLE);

        final List<SpinnerObject> purposeOfVisit = new ArrayList<>();

        try {


            // Purposes come from config_json.visit_type.influencer in the first ApplicationDB row,
            // and each entry's index becomes its SpinnerObject id. A missing level or a parse
            // error leaves the list empty and hides the spinner row.
            List<OEDataRow> applicationRows = new ApplicationDB(mContext).select();
            if (applicationRows.size() > 0) {
                OEDataRow configRow = applicationRows.get(0);
                JSONObject configJSON = new JSONObject(configRow.getString("config_json"));



                if (configJSON.has("visit_type")) {
                    JSONObject visitType = configJSON.getJSONObject("visit_type");
                    if (visitType.has("influencer")) {
                        JSONArray typesJSONArray = visitType.getJSONArray("influencer");
                        if (typesJSONArray.length() > 0) {
                            for (int i = 0; i < typesJSONArray.length(); i++) {
                                purposeOfVisit.add(new SpinnerObject(i, typesJSONArray.getString(i)));
                            }
                        }
                    }
                }

            }



        } catch (Exception e) {
            e.printStackTrace();
        }

        if (purposeOfVisit.size() > 0) {
            spinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, purposeOfVisit));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // purpose enters the update only through this callback. If no selection event
                    // fires, the visit's stored purpose is left as it was.
                    meetingValues.put("purpose", purposeOfVisit.get(position).getValue());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        } else {
            meetingTypeLayout.setVisibility(View.GONE);
        }

        endMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ShowAlertDialog(mContext, "End Visit?", "Are you sure to End this Visit?", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        try {


                                            // Check-out of the beat orders runs before the visit
                                            // itself is updated, using the current time and
                                            // checkOutValid set to true.
                                            updateCheckOut(mContext, true, OEDate.getDate());
                                            JSONObject closingNotesJSON = new JSONObject();
                                            meetingValues.put("end_time", OEDate.getDate());
                                            meetingValues.put("state", "completed");

                                            // When config_json has a sessions array, only its last
                                            // session gets session_end set to now; with three
                                            // sessions, only index 2 is closed. The loop then adds
                                            // up the interval of every session that has both a
                                            // start and an end, and visit_duration is written only
                                            // when that sum is above zero.
                                            if (activeVisitRow.hasField("config_json")) {
                                                closingNotesJSON = activeVisitRow.getJSON("config_json");
                                                if (closingNotesJSON != null) {
                                                    if (closingNotesJSON.has("sessions")) {
                                                        JSONArray sessionsJSONArray = closingNotesJSON.getJSONArray("sessions");
                                                        if (sessionsJSONArray != null && sessionsJSONArray.length() > 0) {
                                                            JSONObject sessionJSON = sessionsJSONArray.getJSONObject(sessionsJSONArray.length() - 1);
                                                            sessionJSON.put("session_end", OEDate.getDate());
                                                            closingNotesJSON.put("sessions", sessionsJSONArray);
                                                        }

                                                        int totalSessionsDuration=0;
                                                        for(int i=0; i<sessionsJSONArray.length(); i++)
                                                        {
                                                            JSONObject sessionJSON = sessionsJSONArray.getJSONObject(i);
                                                            if(sessionJSON.has("session_start") && sessionJSON.has("session_end"))
                                                            {
                                                                totalSessionsDuration = totalSessionsDuration + OEDate.getIntervalinSecs(OEDate.getDateTimeInMilis(sessionJSON.getString("session_start")), OEDate.getDateTimeInMilis(sessionJSON.getString("session_end")));
                                                            }
                                                        }
                                                       if(totalSessionsDuration>0)
                                                       {
                                                           closingNotesJSON.put("visit_duration", totalSessionsDuration);
                                                       }
                                                    }
                                                }
                                            }

                                            // getJSON may yield null, so a fresh object is used in
                                            // that case. The notes typed in the popup always go in
                                            // as end_details.
                                            if (closingNotesJSON == null) {
                                                closingNotesJSON = new JSONObject();
                                            }
                                            closingNotesJSON.put("end_details", meetingEndDetails.getText().toString());
                                            meetingValues.put("config_json", closingNotesJSON);

                                            // uv is true only when OEDate.getIntervalFromDays
                                            // gives 0 for planned_time. Any other interval stores
                                            // false.
                                            int dayInterval = OEDate.getIntervalFromDays(activeVisitRow.getString("planned_time"));

                                            boolean isUnPlanned = dayInterval != 0 ? false : true;
                                            meetingValues.put("uv", isUnPlanned);

                                            // Saved as UN_SYNCED before the popup and the dialog
                                            // close. The upload below follows.
                                            new VisitsDB(mContext).update(meetingValues, activeVisitRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);

                                            popupWindow.dismiss();
                                            sweetAlertDialog.dismiss();

                                            PerformAsyncTask(mContext, "Syncing Visit",
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call() throws Exception {
                                                            VisitsDB.PerformUpload(mContext);
                                                            // Beat orders are uploaded after visits, which sends
                                                            // the check-out that updateCheckOut wrote.
                                                            BeatOrdersService.PerformUpload(mContext);
                                                            return null;
                                                        }
                                                    },
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call() throws Exception {

                                                            // With automatic check-in installed, the whole back
                                                            // stack is popped and InfluencerList is opened
                                                            // instead of reloading this screen. Otherwise
                                                            // LoadData refreshes the screen in place.
                                                            if(ModulesConfig.IsInstalled("feature_influencer_automatic_check_in", mContext))
                                                            {
                                                                new AppScope(mContext).main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                                new AppScope(mContext).main().startChildFragment(new InfluencerList(), null, false);
                                                            }else {
                                                                LoadData();
                                                            }
                                                            return null;
                                                        }
                                                    });


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                               );
                           }
                       });

        // set a pop up properties
        popupWindow.setFocusable(true);
        // The main frame's foreground is dimmed to alpha 220 while the popup is open and cleared
        // to 0 on dismiss. Showing the popup is posted to the drawer layout, so it happens on a
        // later pass of the UI thread.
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

    /**
     * Loads this influencer's BTL activities since starting_date off the UI thread and hands them
     * to mActivityAdapter. onPostExecute relies on loadActivities having created that adapter
     * before it calls execute. The list starts with a field-less row, followed by one row per
     * activity, newest device_time first, each carrying its first stored image as base64 when one
     * exists.
     */
    public class LoadBTL extends AsyncTask<String, Void, Cursor>
    {
        Context context;
        List<OEDataRow> itemlist;

        public LoadBTL(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // itemlist is recreated in onPreExecute, on the UI thread, before doInBackground fills
            // it.
            itemlist = new ArrayList<>();
        }


        @Override
        protected Cursor doInBackground(String... params)
        {
            Cursor cursor=null;
            try{
                List<Integer> typeIds=new ArrayList<>();
                // typeIds.toString() gives text like [3, 7], and stripping the brackets leaves 3,
                // 7 for the IN list. With no BTL types the list becomes IN (), which SQLite
                // accepts and which matches no rows.
                List<OEDataRow> activityTypes= new BeatActivityTypeDB(context).selectRaw("action_type = 'BTL'");
                for(OEDataRow activityType:activityTypes)
                {
                    typeIds.add(activityType.getInt("id"));
                }


                String query = "select bat.name as type, bat.action_type, bo.comments, " +
                        "bo.device_time, bo.type_id, bo.id as activity_id, bo.mid from beat_orders as bo "+
                        "left join beat_activity_type as bat on bo.type_id = bat.id where bo.retailer_id = "+ influencerID +
                        " AND bo.device_time >= '"+starting_date+"' and bo.type_id  in ("+typeIds.toString().replace("[","").replace("]","")+")"
                        +" order by bo.device_time desc";
                cursor = new BeatOrdersDB(context).RawQuery(query);

                // COLUMNS follows the select order, and each value is stored under that column's
                // name.
                List<OEColumn> COLUMNS  =new ArrayList<>();
                COLUMNS.add(new OEColumn("type", "Activity Type",BaseFields.varchar(50)));
                COLUMNS.add(new OEColumn("action_type", "Action Type",BaseFields.varchar(50)));
                COLUMNS.add(new OEColumn("comments", "Activity Comments",BaseFields.varchar(256)));
                COLUMNS.add(new OEColumn("device_time", "Activity Date",BaseFields.datetime()));
                COLUMNS.add(new OEColumn("type_id", "Activity Type",BaseFields.integer()));
                COLUMNS.add(new OEColumn("activity_id", "Activity ID", BaseFields.integer()));
                COLUMNS.add(new OEColumn("mid", "Activity MID", BaseFields.varchar(50)));

                OEDataRow mRow = new OEDataRow();
                itemlist.add(mRow);
                cursor.getCount();
                if(cursor.moveToFirst()){
                    do
                    {
                        // Column 5 is activity_id in the select list. Each activity costs one
                        // extra ShelfAnalysisDB query for its images.
                        List<OEDataRow> imageRowList= new ShelfAnalysisDB(context)
                                .selectRaw("activity_id = " + cursor.getInt(5));

                        mRow = new OEDataRow();
                        for(OEColumn column:COLUMNS)
                        {
                            mRow.put(column.getName(), new BeatOrdersDB(context).createRowData(column, cursor));
                        }

                        if(imageRowList.size()>0 && imageRowList.get(0).hasField("datas"))
                        {
                            mRow.put("image",imageRowList.get(0).getString("datas"));
                        }
                        itemlist.add(mRow);

                    }while(cursor.moveToNext());
                }

                // closing connection
                if(cursor!=null){
                    cursor.close();
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            // The cursor returned here is already closed. onPostExecute ignores it and uses
            // itemlist.
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result)
        {
            super.onPostExecute(result);
            try {
                // setData passes 0 for the two trailing ids, the same values loadActivities used
                // when it created the adapter.
                mActivityAdapter.setData(context,itemlist, influencerID, 0,0);

                // A size of 1 or less means the list holds only the leading field-less row, so
                // there is no last activity to show.
                if(itemlist.size()<=1) {
                    lastActivityTime.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.e("RetailerDialog->BTL", e.getMessage());
            }
        }
    }

    /**
     * Creates the activity adapter holding only the leading field-less row, then starts LoadBTL to
     * fill it. The bundle passes the BTL type ids as list text, for example [3, 7], together with
     * retailer_id and unscheduled_visit.
     */
    private void loadActivities() throws Exception {
        List<Integer> typeIds= new ArrayList<>();
        List<OEDataRow> activityTypes= new BeatActivityTypeDB(mContext).selectRaw("action_type = 'BTL'");
        for(OEDataRow activityType:activityTypes)
        {
            typeIds.add(activityType.getInt("id"));
        }
        Bundle bundle=new Bundle();
        bundle.putInt("retailer_id",influencerID);
        bundle.putString("type_ids",typeIds.toString());
        bundle.putBoolean("unscheduled_visit",unscheduled_visit);

        List<OEDataRow> itemlist = new ArrayList<>();
        OEDataRow mRow = new OEDataRow();
        itemlist.add(mRow);

        mActivityAdapter = new ActivityAdapter(getActivity(), itemlist, influencerID, 0, 0, true, bundle);
        rvActivities.setAdapter(mActivityAdapter);
        rvActivities.setHasFixedSize(true);
        rvActivities.setNestedScrollingEnabled(false);
        mActivityAdapter.notifyDataSetChanged();

        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvActivities.setLayoutManager(horizontalLayoutManagaer);
        new LoadBTL(mContext).execute();
    }


    /**
     * Builds the survey strip from active questionnaires of type influencer whose end_date is
     * today or later. For each one with a non-recurring period, it counts this influencer's
     * distinct answered questions within the period window and reads the result's score and mid.
     * Recurring or period-less questionnaires keep 0, 0 and an empty mid. Each questionnaire
     * becomes one row for MarketAssessmentAdapter.
     */
    private void loadIntelligence() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("type", "influencer");
            bundle.putInt("influencer_id", influencerID);
            bundle.putInt("visit_id", active_visit_id);
            ArrayList<OEDataRow> surveyItemList = new ArrayList<>();

            // The adapter starts with an empty list. setData at the end supplies the rows built
            // below.
            MarketAssessmentAdapter mAdapter = new MarketAssessmentAdapter(getActivity(), surveyItemList, 0, 0, 0, true,"", bundle,false);
            rvIntelligence.setAdapter(mAdapter);
            rvIntelligence.setHasFixedSize(true);
            rvIntelligence.setNestedScrollingEnabled(false);
            mAdapter.notifyDataSetChanged();

            LinearLayoutManager horizontalLayoutManagaer
                    = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvIntelligence.setLayoutManager(horizontalLayoutManagaer);

            // end_date is compared as yyyy-MM-dd text with OEDate.getDay, so a questionnaire
            // ending today is still listed.
            String query=" active = 'true' AND type = 'influencer'"+
                    " and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'";

            List<OEDataRow> influencerQuesRows = new QuestionnaireDB(mContext).selectRaw(query);
            List<OEDataRow> quesRows = new ArrayList<>();

            for (OEDataRow quesRow : influencerQuesRows) {
                String range = "";
                int answerCount = 0;
                int score = 0;
                String result_mid = "";
                // Window by period: daily means completion on today's local day, while weekly,
                // monthly and yearly mean completion on or after 7, 30 or 365 days before today.
                // Any other period name adds no date condition, so all results count.
                if (quesRow.hasField("period") && !quesRow.getString("period").equalsIgnoreCase("recurring")) {

                    if (quesRow.hasField("period")) {
                        if (quesRow.getString("period").equalsIgnoreCase("daily")) {
                            range = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getLocalDay() + "'";
                        }
                        else if (quesRow.getString("period").equalsIgnoreCase("weekly")) {
                            range = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                        }
                        else if (quesRow.getString("period").equalsIgnoreCase("monthly")) {
                            range = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                        }
                        else if (quesRow.getString("period").equalsIgnoreCase("yearly")) {
                            range = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                        }
                    }

                    // Answers link to results through result_id, and results link to this
                    // influencer through res_influencers. questionnaire_id narrows the count to
                    // the current questionnaire.
                    String countQuery = "select count(distinct pa.question_id) ans_count," +
                            "coalesce(r.score,0) as score," +
                            "r.status as status," +
                            "coalesce(r.mid, '') as result_mid " +
                            "from partner_profiling_answers pa " +
                            " inner join crm_profiling_result r ON pa.result_id = r.id " +
                            "inner join res_influencers rp ON r.partner_id = rp.id where questionnaire_id = " + quesRow.getInt("id") +
                            range + " and rp.id =" + influencerID;

                    // The query aggregates without GROUP BY, so at most one row comes back. The
                    // string check skips a null count.
                    Cursor resCursor = db(getActivity()).RawQuery(countQuery);
                    if (resCursor.moveToFirst()) {
                        do {
                            if (!resCursor.getString(resCursor.getColumnIndex("ans_count"))
                                          .equalsIgnoreCase("null")) {
                                answerCount = resCursor.getInt(resCursor.getColumnIndex("ans_count"));
                                score = resCursor.getInt(resCursor.getColumnIndex("score"));
                                resCursor.getString(resCursor.getColumnIndex("status"));
                                result_mid = resCursor.getString(resCursor.getColumnIndex("result_mid"));
                            }
                        } while (resCursor.moveToNext());
                    }
                    resCursor.close();
                }

                // The total question count comes from
                // BaseRecyclerQuestionnaireFragment.getQuestionsCount with the result mid that was
                // found, which is empty when no result matched.
                final int questionsCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid,
                                                                                               mContext, quesRow);


                // The retailer, beat plan and schedule ids are set to 0, while influencer_id
                // carries the partner.
                OEDataRow mRow = new OEDataRow();
                mRow.put("answerCount", answerCount);
                mRow.put("score", score);
                mRow.put("questionsCount", questionsCount);
                mRow.put("result_mid", result_mid);
                mRow.put("name", quesRow.getString("name"));
                mRow.put("end_date",
                        OEDate.convertToDisplayDate(quesRow.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                mRow.put("retailer_id", 0);
                mRow.put("beat_plan_id", 0);
                mRow.put("beat_schedule_id", 0);
                mRow.put("influencer_id", influencerID);
                mRow.put("questionnaire_id", quesRow.getInt("id"));
                mRow.put("create_time", quesRow.getString("create_time"));
                mRow.put("type", quesRow.getString("type"));
                quesRows.add(mRow);
            }

            mAdapter.setData(mContext, quesRows);
        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }
    }


    /**
     * Creates the partner bill adapter with an empty list, then sets every PartnerBillDB row of
     * this partner. Errors are printed and their message is logged.
     */
    private void loadPartnerBill() {
        try {

            Bundle bundle = new Bundle();
            bundle.putString("type", "influencer");
            bundle.putInt("influencer_id", influencerID);
            bundle.putInt("visit_id", active_visit_id);
            ArrayList<OEDataRow> surveyItemList = new ArrayList<>();

            PartnerBillAdapter mAdapter = new PartnerBillAdapter(getActivity(),influencerID,influencerRow,surveyItemList);
            rvPartnerBill.setAdapter(mAdapter);
            rvPartnerBill.setHasFixedSize(true);
            rvPartnerBill.setNestedScrollingEnabled(false);
            mAdapter.notifyDataSetChanged();

            LinearLayoutManager horizontalLayoutManagaer
                    = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvPartnerBill.setLayoutManager(horizontalLayoutManagaer);

            List<OEDataRow> quesRows = new PartnerBillDB(mContext).selectRaw("partner_id = "+influencerID);

            mAdapter.setData(mContext, quesRows);
        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }
    }


    /**
     * Same flow as loadIntelligence for questionnaires of type influencer kyc, with three
     * differences. The daily window compares with OEDate.getDay instead of getLocalDay, every row
     * carries enable_edit set to true, and the adapter receives the influencer id and
     * unscheduled_visit.
     */
    private void loadkyc() {
        try {

            ArrayList<OEDataRow> kycItemList = new ArrayList<>();
            Bundle bundle = new Bundle();
            bundle.putString("type", "influencer kyc");
            bundle.putInt("influencer_id", influencerID);
            bundle.putInt("visit_id", active_visit_id);

            MarketAssessmentAdapter mAdapter = new MarketAssessmentAdapter(getActivity(), kycItemList, influencerID, 0, 0, true,"", bundle, unscheduled_visit);
            rvKyc.setAdapter(mAdapter);
            rvKyc.setHasFixedSize(true);
            rvKyc.setNestedScrollingEnabled(false);
            mAdapter.notifyDataSetChanged();

            LinearLayoutManager horizontalLayoutManagaer
                    = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvKyc.setLayoutManager(horizontalLayoutManagaer);

            String query=" active = 'true' AND type = 'influencer kyc'"
                    +" and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'";
            List<OEDataRow> kycQuesRows = new QuestionnaireDB(mContext).selectRaw(query);
            List<OEDataRow> quesRows = new ArrayList<>();

            for (OEDataRow quesRow : kycQuesRows) {
                String range = "";
                int answerCount = 0;
                int score = 0;
                String result_mid = "";
                if (quesRow.hasField("period") && !quesRow.getString("period").equalsIgnoreCase("recurring")) {

                    if (quesRow.hasField("period")) {
                        if (quesRow.getString("period").equalsIgnoreCase("daily")) {
                            range = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                        }
                        else if (quesRow.getString("period").equalsIgnoreCase("weekly")) {
                            range = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                        }
                        else if (quesRow.getString("period").equalsIgnoreCase("monthly")) {
                            range = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                        }
                        else if (quesRow.getString("period").equalsIgnoreCase("yearly")) {
                            range = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                        }
                    }

                    String countQuery = "select count(distinct pa.question_id) ans_count," +
                            "coalesce(r.score,0) as score," +
                            "r.status as status," +
                            "coalesce(r.mid,'') as result_mid " +
                            "from partner_profiling_answers pa " +
                            " inner join crm_profiling_result r ON pa.result_id = r.id " +
                            "inner join res_influencers rp ON r.partner_id = rp.id where questionnaire_id = " + quesRow.getInt("id") +
                            range + " and rp.id =" + influencerID;

                    Cursor resCursor = db(getActivity()).RawQuery(countQuery);
                    if (resCursor.moveToFirst()) {
                        do {
                            if (!resCursor.getString(resCursor.getColumnIndex("ans_count"))
                                    .equalsIgnoreCase("null")) {
                                answerCount = resCursor.getInt(resCursor.getColumnIndex("ans_count"));
                                score = resCursor.getInt(resCursor.getColumnIndex("score"));
                                resCursor.getString(resCursor.getColumnIndex("status"));
                                result_mid = resCursor.getString(resCursor.getColumnIndex("result_mid"));
                            }
                        } while (resCursor.moveToNext());
                    }
                    resCursor.close();
                }

                final int questionsCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid,
                        mContext, quesRow);

                OEDataRow mRow = new OEDataRow();
                mRow.put("answerCount", answerCount);
                mRow.put("score", score);
                mRow.put("questionsCount", questionsCount);
                mRow.put("result_mid", result_mid);
                mRow.put("enable_edit",true);
                mRow.put("name", quesRow.getString("name"));
                mRow.put("end_date",
                        OEDate.convertToDisplayDate(quesRow.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                mRow.put("influencer_id", influencerID);
                mRow.put("retailer_id", 0);
                mRow.put("beat_plan_id", 0);
                mRow.put("beat_schedule_id", 0);
                mRow.put("questionnaire_id", quesRow.getInt("id"));
                mRow.put("create_time", quesRow.getString("create_time"));
                mRow.put("type", quesRow.getString("type"));
                quesRows.add(mRow);
            }

            mAdapter.setData(mContext, quesRows);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("InfluencerDialog->KYC", e.getMessage());
        }
    }



    private void setAdditionalMenuButton(){
        initMenuFragment();
        if(ModulesConfig.IsInstalled("feature_product_catelog", getActivity())) {
            AddMenuButton("Sync Catalog", R.drawable.ic_cached_white, new SingleClickListener() {
                @Override
                public void onClicked(View v)  {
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
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


    @Override
    public String setFragmentTitle() {
        return "Influencer Details";
    }

    /**
     * Gives the base class ProductTemplateDB as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductTemplateDB(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Selects the row again and reruns LoadData when a sync broadcast's status is meet_created,
     * meet_started, request_finished or change_request_updated. An intent without extras makes
     * requireNonNull throw NullPointerException here, and extras without a status are ignored.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        if (Objects.requireNonNull(intent.getExtras()).containsKey("status")) {
            if (intent.getExtras().getString("status").equals("meet_created")
                || intent.getExtras().getString("status").equals("meet_started")
                || intent.getExtras().getString("status").equals("request_finished")
                || intent.getExtras().getString("status").equals("change_request_updated")) {
                try {
                    influencerRow = new InfluencersDB(mContext).select(influencerID);
                    LoadData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Refreshes everything that depends on current data: partner location and distance text, the
     * strict-attendance flag, alerts, starting_date, visits and requests. Callers select
     * influencerRow again first when it may have changed, and fetchVisits depends on the
     * coordinates set at the top.
     */
    private void LoadData() throws Exception {
        if(influencerRow.hasField("partner_latitude")){
            // Each coordinate passes through a float before being stored in the double field. A
            // missing field sets 0.
            partner_latitude = Float.parseFloat(Double.toString(influencerRow.getDouble("partner_latitude")));
        }else{
            partner_latitude = 0d;
        }
        if(influencerRow.hasField("partner_longitude")){
            partner_longitude= Float.parseFloat(Double.toString(influencerRow.getDouble("partner_longitude")));
        }else{
            partner_longitude = 0d;
        }

        // Distance text: both coordinates at 0 shows Not Set. A negative distance means no fix, so
        // it shows No GPS and forces a location update. A distance below 1000 is shown in metres
        // with Mts; otherwise d is shown with KM.
        if(partner_latitude == 0 && partner_longitude == 0){
            tvDistance.setText("Not Set");
        }else{
            int distFromOutlet = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
            float d = distFromOutlet/1000;
            if(distFromOutlet<0){
                tvDistance.setText(" No GPS");
                MainActivity.getLocationTracker().forceLocationUpdate();
            }else if(distFromOutlet < 1000){
                tvDistance.setText( MathHelper.roundFloat(distFromOutlet) + " Mts");
            }else{
                tvDistance.setText(MathHelper.roundFloat(d) + " KM");
            }
        }

        // The flag is reset to false before each check, so attendance recorded later clears it on
        // the next LoadData. A user with no employee row is not blocked.
        if (ModulesConfig.IsInstalled("feature_attendance_check_strict", mContext)) {
            try{
                blockForAttendance = false;
                HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(mContext);
                List<OEDataRow> employeeRows = hrEmployeeDB.selectRaw("user_id = " + OEUser.current(mContext).getUserId());
                if (employeeRows != null && employeeRows.size() > 0 && employeeRows.get(0).hasField("id")) {
                    // Attendance is matched for the first employee row of the current user, with
                    // check_in between today's server start and end bounds, which are passed as
                    // query arguments.
                    List<OEDataRow> attendanceRows = new HrAttendanceDB(mContext).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ", new String[]{employeeRows.get(0).getInt("id") + "", OEDate.getTodayServerStartDate(OEDate.getLocalDay()) + "", OEDate.getTodayServerEndDate(OEDate.getLocalDay()) + ""});
                    if (attendanceRows.size() == 0) {
                        blockForAttendance = true;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // When module_alerts is installed, alerts are rebuilt from the database on every LoadData.
        if(ModulesConfig.IsInstalled("module_alerts", mContext))
        {
            LoadAlerts(mContext);
        }else {
            alertsCard.setVisibility(View.GONE);
        }

        Calendar calendar = Calendar.getInstance();
        // Goes six weeks back. Calendar months are zero-based, hence the + 1, and months and days
        // below 10 get a leading zero so the yyyy-MM-dd text compares in order against device_time
        // in LoadBTL.
        calendar.add(Calendar.WEEK_OF_YEAR, -6);

        int year = calendar.get(Calendar.YEAR);
        int monthI = calendar.get(Calendar.MONTH) + 1;
        String month = (monthI < 10) ? "0" + monthI : "" + monthI;
        int dayI = calendar.get(Calendar.DAY_OF_MONTH);
        String day = (dayI < 10) ? "0" + dayI : "" + dayI;
        starting_date = year + "-" + month + "-" + day;

        fetchVisits();

        // The request list is collapsed on each reload. loadRequests rebuilds the hidden rows now
        // and again when the card is expanded.
        requestDetailLayout.setVisibility(View.GONE);
        loadRequests();



    }

    /**
     * Shows pending alerts for this influencer from two raw queries. Both are limited to active
     * alerts whose start and end dates include today, and both are grouped so each alert appears
     * once with its number of pending lines. The first finds lines aimed at the current user with
     * res_id set to this influencer; the second finds lines whose rel_id is this influencer, for
     * partner types retailer, project, influencer and supplier. User rows come first.
     */
    private void LoadAlerts(Context mContext) throws Exception{

        AlertsDB alertsDB = new AlertsDB(mContext);
        List<OEDataRow> alertsRows = new ArrayList<>();
        String query = "select " +
                "'user' as partner_type, a.id as alert_id, al.id as alert_line_id, " +
                "count(a.id) as alert_count, a.name, a.description from " +
                "alert_line al  left join alert a on a.id = al.alert_id  where " +
                "a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and " +
                " strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' and " +
                "partner_type = 'user' and rel_id = " + OEUser.current(mContext).getUserId() +
                " and res_id = " + influencerID + " and al.status = 'pending' group by a.id";

        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        columns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        columns.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        columns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        columns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        columns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        List<OEDataRow> userAlertRows = alertsDB.parseCustomQuery(query, columns);
        alertsRows.addAll(userAlertRows);


        String secondquery = "select " +
                "'retailer' as partner_type, count((a.id)) as alert_count, al.id as alert_line_id, " +
                "alty.name as alert_type, a.id as alert_id, a.name, a.description from " +
                "alert_line al  left join alert a on a.id = al.alert_id  left join alert_type alty on alty.id = a.type_id  " +
                "where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and " +
                " strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' and " +
                "al.rel_id = " + influencerID +
                " and al.partner_type in ('retailer','project','influencer','supplier') "+
                " and al.status = 'pending' group by a.id, alty.name";

        List<OEColumn> secondcolumns = new ArrayList<>();
        secondcolumns.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        secondcolumns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        secondcolumns.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        secondcolumns.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        secondcolumns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        secondcolumns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        secondcolumns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        List<OEDataRow> influencerAlertRows = alertsDB.parseCustomQuery(secondquery, secondcolumns);
        alertsRows.addAll(influencerAlertRows);


        // Old rows are removed first, so repeated LoadData calls do not stack duplicate cards.
        alertsCard.removeAllViews();

        for(OEDataRow userAlert:alertsRows){

            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each alert becomes its own inflated card showing the alert name and its pending line
            // count.
            RelativeLayout alertRow = (RelativeLayout) vi.inflate(R.layout.user_alert_card, null, false);
            TextView alertText = (TextView) alertRow.findViewById(R.id.alertText);
            TextView alertCount = (TextView) alertRow.findViewById(R.id.alertCount);
            alertText.setText(userAlert.getString("name"));
            alertCount.setText(userAlert.getString("alert_count"));

            alertRow.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {

                        String condition = "";
                        // User-targeted alerts filter their lines by res_id and partner-targeted
                        // ones by rel_id. The partner_type constant in each row shows which query
                        // produced it.
                        if(userAlert.getString("partner_type").equalsIgnoreCase("user"))
                        {
                            condition = " and res_id = " + influencerID;
                        }else{
                            condition = " and rel_id = " + influencerID;
                        }

                        AlertsService.showAlertPopup(mContext, influencerID, "retailer",
                                userAlert.getInt("alert_id"), userAlert.getInt("alert_line_id"),
                                userAlert.getString("alert_count"), condition);

                }
            });

            alertsCard.addView(alertRow);
        }

        // The card is hidden when neither query returned a row.
        if(alertsRows.size()>0) {
            alertsCard.setVisibility(View.VISIBLE);
        }else{
            alertsCard.setVisibility(View.GONE);
        }

    }

    /**
     * Builds one horizontal request list per group of change-request types found in
     * cr_config.influencer of the first ApplicationDB row. Each group row gets its own
     * RequestAdapter, first holding a single field-less row and then that row plus the group's
     * requests for this influencer, newest req_date first. A failure reading the config leaves no
     * types, and any later failure is printed.
     */
    private void loadRequests() {
        try {

            Bundle bundle = new Bundle();
            bundle.putInt("retailer_id", influencerID);
            bundle.putBoolean("unscheduled_visit",false);

            JSONObject crConfig = new JSONObject();
            JSONArray typesJSONArray = new JSONArray();

            try {
                List<OEDataRow> crConfigData = new ApplicationDB(mContext).select();
                if (crConfigData.size() > 0) {
                    OEDataRow configRow = crConfigData.get(0);
                    if (configRow.hasField("cr_config")) {
                        crConfig = new JSONObject(configRow.getString("cr_config"));

                        if(crConfig.has("config"))
                        {
                            crConfig = crConfig.getJSONObject("config");
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if(crConfig.has("influencer"))
            {
                typesJSONArray = crConfig.getJSONArray("influencer");
            }

            Map<String , JSONArray> classJSON = new HashMap<>();
            for(int i=0; i<typesJSONArray.length(); i++)
            {
                JSONObject typeJSON = typesJSONArray.getJSONObject(i);
                String group_type = "Default";
                // A missing group_type, or one that is empty or the text null, goes to Default.
                // The types {A, group x}, {B, no group} and {C, group x} give x -> [A, C] and
                // Default -> [B].
                if(typeJSON.has("group_type") && !typeJSON.getString("group_type").equalsIgnoreCase("null") && !typeJSON.getString("group_type").equalsIgnoreCase(""))
                {
                    group_type = typeJSON.getString("group_type");
                }

                if(classJSON.containsKey(group_type)){
                    JSONArray existingAttrs = classJSON.get(group_type);
                    existingAttrs.put(typeJSON);
                    classJSON.put(group_type, existingAttrs);
                }else {
                    JSONArray newAttrs = new JSONArray();
                    newAttrs.put(typeJSON);
                    classJSON.put(group_type, newAttrs);
                }
            }

            List<OEDataRow> defaultTypeRequests = new OutletChangeRequestDB(mContext).selectRaw("(group_type = '' or group_type is null or group_type = 'null')  and outlet_id = " + influencerID, "order by req_date desc");
            // Requests without a group still get a Default row, with an empty type list, when no
            // configured type maps to Default.
            if(defaultTypeRequests.size()>0 && !classJSON.containsKey("Default"))
            {
                classJSON.put("Default", new JSONArray());
            }

            // The container is cleared, so each call replaces the rows. HashMap order decides the
            // order of the groups.
            requestsTypeList.removeAllViews();

            for (Map.Entry<String, JSONArray> entry : classJSON.entrySet()) {
                JSONArray value = entry.getValue();
                String key = entry.getKey();

                List<OEDataRow> itemlist = new ArrayList<>();

                LayoutInflater vi = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout typeListItem = (RelativeLayout) vi.inflate(R.layout.request_type_list_item, null, false);
                TextView type = (TextView) typeListItem.findViewById(R.id.type);
                type.setText(key);

                OEDataRow mRow = new OEDataRow();
                itemlist.add(mRow);


                RecyclerView requestTypeList = typeListItem.findViewById(R.id.rvRequests);
                RequestAdapter mComplaintTypeListAdapter=new RequestAdapter();
                mComplaintTypeListAdapter=new RequestAdapter(getActivity(), itemlist, influencerID, 0, 0, 0, bundle,"", value, influencerRow,"influencer");
                requestTypeList.setAdapter(mComplaintTypeListAdapter);
                requestTypeList.setHasFixedSize(true);
                requestTypeList.setNestedScrollingEnabled(false);
                mComplaintTypeListAdapter.notifyDataSetChanged();
                requestTypeList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));


                List<OEDataRow> requestItemList = new ArrayList<>();
                if(key.equalsIgnoreCase("Default"))
                {
                    requestItemList  = new OutletChangeRequestDB(mContext).selectRaw("(group_type = '' or group_type is null or group_type = 'null') and outlet_id = " + influencerID, "order by req_date desc");
                }else{
                    // Single quotes in the group name are doubled to keep the SQL literal intact:
                    // Shop's becomes 'Shop''s'.
                    requestItemList  = new OutletChangeRequestDB(mContext).selectRaw("group_type = '"+key.replace("'", "''")+"' and outlet_id = " + influencerID, "order by req_date desc");
                }

                itemlist = new ArrayList<>();
                mRow = new OEDataRow();
                itemlist.add(mRow);
                itemlist.addAll(requestItemList);
                // setData replaces the starting list with the field-less row followed by this
                // group's requests.
                mComplaintTypeListAdapter.setData(mContext, itemlist, influencerID);
                mComplaintTypeListAdapter.notifyDataSetChanged();

                requestsTypeList.addView(typeListItem);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background loader that reads every request of this influencer, newest req_date first, behind
     * one field-less row, and passes the list to mRequestAdapter in onPostExecute.
     */
    private class LoadRequests extends AsyncTask<String, Void, List<OEDataRow>>
    {
        Context context;

        public LoadRequests(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }


        @Override
        protected List<OEDataRow> doInBackground(String... params)
        {
            // A query failure still returns the list with just the leading field-less row.
            List<OEDataRow> itemlist = new ArrayList<>();
            OEDataRow mRow = new OEDataRow();
            itemlist.add(mRow);

            try{
                List<OEDataRow> requestItemList  = new OutletChangeRequestDB(context).selectRaw("outlet_id = " + influencerID, "order by req_date desc");
                itemlist.addAll(requestItemList);
            }catch(Exception e){
                e.printStackTrace();
            }
            return itemlist;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> result)
        {
            super.onPostExecute(result);
            try {
                mRequestAdapter.setData(context, result, influencerID);
                mRequestAdapter.notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
                Log.e("RetailerDialog->Comp", e.getMessage());
            }
        }
    }

    /**
     * For a non-null row there are three cases. Inline base64 datas is decoded at once. With no
     * datas but a positive id, RetailAuditAddImageFragment.LazyLoad is started to fetch the datas
     * field into the view. Otherwise the ic_shelf drawable is set as the background with 150 px
     * padding. A null row hides the view.
     */
    private void renderImage(ImageView imageView, OEDataRow imageRow) {
        if(imageRow!=null){
            imageView.setVisibility(View.VISIBLE);
            if(imageRow.hasField("datas") && imageRow.getString("datas")!=null && !imageRow.getString("datas").equals("")){
                String imgUrl = imageRow.getString("datas");
                imageView.setImageBitmap(Base64Helper.getBitmapImage(mContext, imgUrl));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0,0,0,0);
            }else{
                if(imageRow.hasField("id") && imageRow.getInt("id") > 0) {
                    // These layout params and the field name datas are handed to LazyLoad for the
                    // image it fetches.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(6, 0, 6, 6);
                    lp.gravity = Gravity.CENTER;

                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), imageView,
                            lp, imageRow, "datas").execute();
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setPadding(0,0,0,0);
                }else{
                    imageView.setBackgroundResource(R.drawable.ic_shelf);
                    imageView.setPadding(150,150,150,150);
                }
            }
        }else{
            imageView.setVisibility(View.GONE);
        }
    }



    /**
     * Closes every open Influencer Check In beat order of the current user, for any partner; open
     * means end_time is NULL or the text null. Each row gets an end_time, a comment with the time
     * spent, and status 1 when checkOutValid is true, else 0. A SYNC_FINISH broadcast with
     * checkout_complete follows even when the query fails, and setPackage keeps it inside this
     * app.
     */
    public void updateCheckOut(Context mContext, boolean checkOutValid, String lastLocalTime) {
        try {

            String sqlQuery = "select " +
                    "bo.id,bo.device_time, bo.comments, bo.temp_config " +
                    "from beat_orders as bo " +
                    "left join beat_activity_type as bat on bat.id = bo.type_id " +
                    "where bo.salesman_id = " +
                    OEUser.current(mContext).getUserId() +
                    " and bat.action_type in ('Influencer Check In') and (bo.end_time IS NULL or bo.end_time='null')";

            // The query runs through RetailerDB's raw query, and the columns are read by position
            // 0 to 3 in select order.
            Cursor cursor = new RetailerDB(mContext).RawQuery(sqlQuery);

            if (cursor.moveToFirst()) {
                do {
                    int activity_id = cursor.getInt(0);
                    String CheckInTime = cursor.getString(1);
                    String checkInComments = cursor.getString(2);
                    String tempConfig = cursor.getString(3);
                    String verificationStatus = "";
                    String timeSpent = "0 Mins";
                    // For a row whose comment is Verified Virtual Call and whose temp_config is
                    // non-empty, call_end_time in milliseconds replaces lastLocalTime, and
                    // selectedVCAction is appended to the not-verified text. The replaced time
                    // stays in lastLocalTime for the rows that follow in this loop.
                    if (checkInComments.equalsIgnoreCase("Verified Virtual Call")) {
                        if (tempConfig.length() > 0) {
                            try {
                                JSONObject tempConfigJSON = new JSONObject(tempConfig);
                                if (tempConfigJSON.has("call_end_time")) {
                                    lastLocalTime = OEDate.getDateFromMilis(
                                            tempConfigJSON.getLong("call_end_time"));
                                }
                                verificationStatus = "Call not verified. " +
                                        tempConfigJSON.getString("selectedVCAction");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // An empty end time closes the row at its own check-in time with 0 Mins.
                    // Otherwise both times are converted to local time, parsed with androidFormat,
                    // and their difference is formatted by OEDate.getInterval; if parsing fails, 0
                    // Mins stays.
                    if (lastLocalTime.equalsIgnoreCase("")) {
                        lastLocalTime = CheckInTime;
                    } else {
                        try {
                            String checkInLocalTime = OEDate.convertToLocalDateTime(CheckInTime);
                            String lastLocalDateTime = OEDate.convertToLocalDateTime(lastLocalTime);
                            SimpleDateFormat format = new SimpleDateFormat(OEDate.androidFormat);
                            Date checkInDate, lastDate;
                            checkInDate = format.parse(checkInLocalTime);
                            lastDate = format.parse(lastLocalDateTime);
                            timeSpent = OEDate.getInterval(checkInDate.getTime(), lastDate.getTime());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    OEValues values = new OEValues();
                    values.put("end_time", lastLocalTime);
                    // Rows whose comment contains Virtual Call record the call duration after the
                    // verification text. That text is empty unless the comment was exactly
                    // Verified Virtual Call, ignoring case. Other rows record Spent followed by
                    // the time.
                    if (checkInComments.contains("Virtual Call")) {
                        values.put("comments", verificationStatus + " Call Duration - " + timeSpent);
                    } else {
                        values.put("comments", " Spent " + timeSpent);
                    }

                    // checkOutValid picks the status text: "1" for a valid check-out and "0"
                    // otherwise.
                    if (!checkOutValid) {
                        values.put("status", "0");
                    } else {
                        values.put("status", "1");
                    }
                    new BeatOrdersDB(mContext).update(values, activity_id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.putExtra("checkout_complete", "checkout_complete");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

}
