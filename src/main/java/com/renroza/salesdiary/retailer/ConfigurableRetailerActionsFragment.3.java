package com.renroza.salesdiary.retailer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.RetailAuditAddImageFragment;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationList;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.VirtualCallListener;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.contact.ContactsList;
import com.renroza.salesdiary.deliveryplan.DelivaryPlan;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.influencer.InfluencerList;
import com.renroza.salesdiary.main.AlertExactAlarmReceiver;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.meets.MeetsList;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.partnercreate.PartnerCreateStage1;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.projects.ProjectsList;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.target_master.TargetLinesTabsList;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.tasks.TasksHome;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.yalantis.phoenix.PullToRefreshView;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retailer detail screen. LoadData decides which retailer actions the user may run (allowActivity,
 * with its reason in noActivityReason, and allowOrder), sets up the check-in and virtual-call
 * controls, and shows licence images, targets, credit, visits and recommendations. Much of its
 * state lives in fields because listeners and later LoadData runs read it.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    LinearLayout actionPlanLayout;
    String actionType;
    boolean activityCompleted;
    ModifiedSearchableSpinner activity_type_spinner;
    LinearLayout alertsCard;
    boolean assetCompleted;
    int beatscheduleid;
    private Button btnClockIn;
    private Button btnClockOut;
    private Button btnDelete;
    private Button btnSuspend;
    private Button btnVerify;
    private Button btn_virtual_call;
    private long call_end_time;
    LinearLayout call_status_layout;
    CheckBox chk_set_reminder;
    private Button closeButton;
    boolean complaintCompleted;
    private CardView creditLimitCard;
    private ImageView creditLimitImage;
    private TextView creditLimitText;
    private TextView creditLimitValue;
    boolean demoAssetCompleted;
    boolean demoCompleted;
    CardView endVCCard;
    Button end_virtual_call;
    FloatingActionButton fabRetailerEdit;
    private TextView goToNext;
    ImageView gstImage;
    private RelativeLayout keyOutlet;
    private TextView keyOutletText;
    boolean kycCompleted;
    LinearLayout lastVisitLayout;
    TextView lastVisitTV;
    private LinearLayout layoutContact;
    private LinearLayout layoutDistance;
    private LinearLayout layoutInfluencers;
    private LinearLayout layoutMeets;
    private LinearLayout layoutNoActivity;
    LinearLayout layoutPC;
    private LinearLayout layoutPayments;
    private LinearLayout layoutPhone;
    private LinearLayout layoutPotential;
    private LinearLayout layoutProjects;
    private LinearLayout layoutTimeSpent;
    private LinearLayout layout_lastCheckin;
    TextView license2Number;
    TextView license2TV;
    TextView license3Number;
    TextView license3TV;
    LinearLayout licenseImage2Layout;
    TextView licenseImage2TV;
    ImageView licenseImage2View;
    LinearLayout licenseImage3Layout;
    TextView licenseImage3TV;
    ImageView licenseImage3View;
    LinearLayout licenseImageLayout;
    TextView licenseImageTV;
    ImageView licenseImageView;
    TextView licenseNumber;
    LinearLayout licenseNumber2Layout;
    LinearLayout licenseNumber3Layout;
    LinearLayout licenseNumberLayout;
    TextView licenseTV;
    private PullToRefreshView mPullToRefreshView;
    Bundle mainbundle;
    Button managerReject;
    LinearLayout managerVerificationLayout;
    Button managerVerify;
    TextView nextActionPlan;
    TextView nextVisitTV;
    LinearLayout not_availalbe_layout;
    boolean orderCompleted;
    private CardView outstandingCard;
    private LinearLayout outstandingLayout;
    ImageView panImage;
    double partner_latitude;
    double partner_longitude;
    boolean paymentCompleted;
    boolean planogramCompleted;
    boolean poCompleted;
    RelativeLayout productRecommendation;
    private RoundCornerProgressBar progressPC;
    private LinearLayout relCheckIn;
    private RelativeLayout relClockIn;
    private RelativeLayout relClockOut;
    private LinearLayout relVirtualCall;
    boolean retailAuditCompleted;
    boolean retailStockAuditCompleted;
    LinearLayout retailerActionSequenceLayout;
    private OEDataRow retailerRow;
    int retailer_id;
    String retailer_mid;
    boolean schemeCompleted;
    private LinearLayout set_reminder_layout;
    boolean shelfCompleted;
    private Button startVisit;
    boolean stockCompleted;
    boolean tasksCompleted;
    int territory_id;
    boolean tertiaryOrderCompleted;
    TextView tvAchievedPercentage;
    TextView tvAchievementText;
    TextView tvMonthlyTargetText;
    private TextView tvPhone;
    private TextView tvTimeSpent;
    private TextView tvlastCheckinTime;
    TextView tvlast_virtual_call;
    private TextView txtNoActivities;
    private TextView txtUnverifiedReason;
    boolean unscheduled_visit;
    private LinearLayout unverifiedReason;
    ImageView vatExemptedImage;
    TextView vatExemption;
    RelativeLayout vatExpemtedLayout;
    ImageView verified;
    Button viewTaskHistory;
    private TextView viewVisits;
    RadioGroup virtualCallTypeRadioGroup;
    RadioButton virtual_call_answered;
    private TextView virtual_call_duration;
    RadioButton virtual_call_not_answered;
    private TextView virtual_call_status;
    TextView visitDuration;
    TextView visitTimeSpent;
    LinearLayout visitTimeSpentLayout;
    private VisitsAdapter visitsAdapter;
    private LinearLayout visitsLayout;
    RecyclerView visitsRV;
    private boolean zero_sales;
    boolean multiCheckinPopupShowed;
    int beatplanid;
    int REFRESH_DELAY;
    String starting_date;
    String ending_date;
    Double outstandingBalance, creditLimit ;
    boolean proceedToNext;
    boolean onBackPressed;
    boolean isVirtualCall;
    boolean allowOrder;

    /**
     * Builds the whole page from the bundle and local tables. It can run again with the same
     * bundle: after a missing retailer is downloaded, after visit activities are synced, and after
     * a manager verification. For that reason every completion flag and gating field is reset here
     * instead of relying on field defaults. The retailer id comes from the first key present, in
     * this order: "id", "partner_id", "retailer_id".
     */
    private void LoadData(Bundle bundle) {

        if(!ModulesConfig.IsInstalled("feature_allow_date_change",mContext) && ! ServerStatusCheck.checkDateTimeIsCorrect(mContext)){
            allowActivity = false;
            noActivityReason = "Your mobile's date/time is incorrect or not set to automatic";
        }

        // Strict attendance. The flag is cleared first so a value from an earlier LoadData run
        // does not carry over. It is set only when the user has an employee record and no check-in
        // falls within today's server-day window. No employee record, or any lookup error, leaves
        // it false.
        if(ModulesConfig.IsInstalled("feature_attendance_check_strict", mContext)){
            try {
                blockForAttendance = false;
                OEUser user = OEUser.current(mContext);
                HrEmployeeDB hrDb = new HrEmployeeDB(mContext);
                List<OEDataRow> users = hrDb.selectRaw("user_id = " + user.getUserId());
                if (users != null && users.size() > 0 && users.get(0).hasField("id")) {
                    // check_in is normalised with strftime so the text comparison against the
                    // server start and end of the local day is done on the same format.
                    List<OEDataRow> orders = new HrAttendanceDB(mContext).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ",
                            new String[]{""+users.get(0).getInt("id"), ""+OEDate.getTodayServerStartDate(OEDate.getLocalDay()), ""+OEDate.getTodayServerEndDate(OEDate.getLocalDay())});
                    if(orders.size() == 0){
                        blockForAttendance = true;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // These flags are reset on every run because LoadData re-enters. The action-completion
        // check later sets them again.
        isVirtualCall = false;
        onBackPressed = false;
        proceedToNext = false;
        orderCompleted = false;
        stockCompleted =  false;
        tertiaryOrderCompleted = false;
        shelfCompleted =  false;
        demoCompleted = false;
        poCompleted = false;
        schemeCompleted =  false;
        paymentCompleted =  false;
        assetCompleted =  false;
        kycCompleted = false;
        tasksCompleted =  false;
        retailAuditCompleted =  false;
        retailStockAuditCompleted =  false;
        activityCompleted = false;
        demoAssetCompleted =  false;
        complaintCompleted =  false;
        planogramCompleted =  false;

        if (bundle.containsKey("id")) {
            this.retailer_id = bundle.getInt("id");
        } else if (bundle.containsKey("partner_id")) {
            this.retailer_id = bundle.getInt("partner_id");
        } else if (bundle.containsKey("retailer_id")) {
            this.retailer_id = bundle.getInt("retailer_id");
        }
        // Missing "zero_sales" means false.
        if (bundle.containsKey("zero_sales")) {
            this.zero_sales = bundle.getBoolean("zero_sales");
        } else {
            this.zero_sales = false;
        }
        if (ModulesConfig.IsInstalled("module_visits", mContext)) {
            visitsLayout.setVisibility(View.VISIBLE);
        } else {
            visitsLayout.setVisibility(View.GONE);
        }
        startVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitsAdapter.ShowMeetingStartPopup(mContext, "started", "retailer", retailer_id);
            }
        });

        viewVisits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visitsRV.getVisibility() == View.VISIBLE) {
                    visitsRV.setVisibility(View.GONE);
                    viewVisits.setText("View More");
                } else {
                    visitsRV.setVisibility(View.VISIBLE);
                    viewVisits.setText("View Less");
                }
            }
        });

        // The target progress card shows only with feature_retailer_target and a row for this
        // retailer and the current month period whose target is above 0. That target guard also
        // prevents division by zero. A missing achievement is treated as 0.
        int monthPeriodId = JcPeriodDB.getMonthPeriodId(mContext);
        try {
            boolean target_installed = ModulesConfig.IsInstalled("feature_retailer_target", mContext);
            List<OEDataRow> targetRow = new TargetMasterDB(mContext).selectRaw("partner_id = " + retailer_id + " and period_id = " + monthPeriodId);
            if (target_installed && targetRow.size() > 0 && targetRow.get(0).hasField("target") && targetRow.get(0).getInt("target")>0) {
                if(!targetRow.get(0).hasField("achievement")){
                    targetRow.get(0).put("achievement",0);
                }
                layoutPC.setVisibility(View.VISIBLE);
                layoutPotential.setVisibility(View.GONE);
                double monthlyTarget = targetRow.get(0).getDouble("target");
                double ordersTaken = targetRow.get(0).getDouble("achievement");
                // Example: target 50000 and achievement 42000 give 84.0. The text shows "84%"
                // because the int cast truncates, so 84.9 would also show 84.
                double achieved = (ordersTaken / monthlyTarget) * (double) 100.0;
                tvAchievedPercentage.setText((int) achieved + "%");
                // The amount labels use getInt, so fractional parts are dropped from the shown
                // amounts while the percentage uses doubles.
                tvAchievementText.setText(""+CurrencyHelper.getTwoDecimalCompactDisplay((targetRow.get(0).getInt("achievement"))));
                tvMonthlyTargetText.setText(""+CurrencyHelper.getTwoDecimalCompactDisplay((targetRow.get(0).getInt("target"))));
                progressPC.setProgress((float) achieved);
                // The thresholds are strict. Exactly 80 is yellow, exactly 50 is red, and anything
                // above 80 is green.
                if (achieved > 80) {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    tvAchievedPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (achieved > 50) {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    tvAchievedPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    tvAchievedPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
                layoutPC.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        Bundle bundle = new Bundle();
                        bundle.putInt("partner_id", retailer_id);
                        bundle.putString("target_type", "retailer");
                        bundle.putInt("period_id", monthPeriodId);
                        new AppScope(mContext).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                    }
                });

            } else {
                layoutPC.setVisibility(View.GONE);
                if(ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext) || ModulesConfig.IsInstalled("feature_no_sales", mContext)) {
                    layoutPotential.setVisibility(View.GONE);
                }
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        }
        variantProductSelector = ModulesConfig.IsInstalled("feature_product_variants", mContext);
        // Both key spellings are accepted because different callers use different ones. 0 means no
        // beat schedule.
        if (bundle.containsKey("beat_schedule_id")) {
            beatscheduleid = bundle.getInt("beat_schedule_id");
        } else if (bundle.containsKey("beatscheduleid")) {
            beatscheduleid = bundle.getInt("beatscheduleid");
        } else {
            beatscheduleid = 0;
        }
        if (bundle.containsKey("beat_plan_id")) {
            beatplanid = bundle.getInt("beat_plan_id");
        } else if (bundle.containsKey("beatplanid")) {
            beatplanid = bundle.getInt("beatplanid");
        } else {
            beatplanid = 0;
        }

        if (bundle.containsKey("territory_id")) {
            territory_id = bundle.getInt("territory_id");
        } else {
            territory_id = 0;
        }
        try {

            // The beat context is resolved only when the caller supplied no schedule, territory or
            // plan. It looks for an active schedule today, for the current user, on any beat plan
            // that covers this retailer.
            if (beatscheduleid == 0 && territory_id == 0 && beatplanid == 0) {
                BeatPlanDB beatPlanDB = new BeatPlanDB(getActivity());
                int id = 0;
                // Only "id" or "retailer_id" are read here. A bundle keyed only by "partner_id"
                // searches with id 0.
                if (bundle.containsKey("id")) {
                    id = bundle.getInt("id");
                } else if (bundle.containsKey("retailer_id")) {
                    id = bundle.getInt("retailer_id");
                }
                List<OEDataRow> beatPlans = new BeatPlanRetailerDB(getActivity()).select(" retailer_id = ? ", new String[]{"" + id});
                if (beatPlans.size() > 0) {
                    // The ids are joined with a leading comma, which replaceFirst removes.
                    // Example: ",12,15" becomes "12,15".
                    String pids = "";
                    for (OEDataRow beatPlan : beatPlans) {
                        pids = pids + "," + beatPlan.getM2ORecord("beat_plan_id").getID();
                    }
                    Cursor cursor = beatPlanDB.RawQuery("select id, beat_plan_id from beat_schedule where beat_plan_id IN (" + pids.replaceFirst(",", "") + ") and strftime('%Y-%m-%d',schedule_date) = '" + OEDate.getLocalDay() + "' and schedule_active='true' and salesman_id=" + OEUser.current(getActivity()).getUserId());
                    // If several schedules match, the first cursor row supplies both the schedule
                    // and the plan.
                    if (cursor.moveToFirst()) {
                        beatscheduleid = cursor.getInt(0);
                        beatplanid = cursor.getInt(1);
                        OEDataRow beatPlanRow = beatPlanDB.select(beatplanid);
                        territory_id = beatPlanRow.getM2ORecord("territory_id").getID();
                    }
                    if (cursor != null) cursor.close();
                    // With no schedule today, the first covering plan is still used.
                    // beatscheduleid stays 0, so the visit counts as unscheduled.
                    if (beatscheduleid == 0 && beatplanid == 0) {
                        beatplanid = beatPlans.get(0).getM2ORecord("beat_plan_id").getID();
                        OEDataRow beatPlanRow = beatPlanDB.select(beatplanid);
                        if (beatPlanRow != null && beatPlanRow.hasField("territory_id")) {
                            territory_id = beatPlanRow.getM2ORecord("territory_id").getID();
                        }
                    }
                }
            }
            // Territory falls back to the retailer record when no beat plan provides it.
            if (territory_id == 0) {
                RetailerDB retailerDB = new RetailerDB(mContext);
                OEDataRow retailerRow = retailerDB.select(retailer_id);
                if (retailerRow != null && retailerRow.hasField("territory_id")) {
                    territory_id = retailerRow.getM2ORecord("territory_id").getID();
                }
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        }

        if (bundle.containsKey("mid")) {
            retailer_mid = bundle.getString("mid");
        }
        // The mid lookup is used only when there is no positive id. Otherwise the row is read by
        // id and its mid is filled in for the later reload by mid.
        if (this.retailer_id <= 0 && retailer_mid != null && !retailer_mid.equals("")) {
            retailerRow = db(getActivity()).select(retailer_mid);
            retailer_id = retailerRow.getInt("id");
        } else {
            retailerRow = db(getActivity()).select(retailer_id);
            if(retailerRow != null)
                retailer_mid = retailerRow.getString("mid");

        }

        // When the retailer is not in the local table, it is downloaded first and LoadData runs
        // again with the same bundle. The return stops this pass so nothing below runs with a null
        // row.
        if(retailerRow == null && retailer_id > 0){
            BaseFragment.PerformAsyncTask(mContext, "Fetching Retailer details.", () -> {
                List<Integer> ids = new ArrayList<>();
                ids.add(retailer_id);
                RetailerService.downloadMissingRetailers(mContext,ids);
                return null;
            }, () -> {
                LoadData(bundle);
                return null;
            });
            return;
        }
        //checking if there are scheduled beats or not at all
        if (ModulesConfig.IsInstalled("feature_planned_schedule_visit", mContext)) {
            // First estimate of unscheduled_visit from the schedule id or the bundle. It is
            // computed again further down, once the beat-plan retailer row is loaded, and that
            // later value is the one the page uses.
            if (beatscheduleid != 0) {
                unscheduled_visit = false;
            } else {
                unscheduled_visit = true;
            }
        } else if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext) || ModulesConfig.IsInstalled("feature_show_must_visit", mContext)) {
            if (bundle.containsKey("unscheduled_visit")) {
                unscheduled_visit = bundle.getBoolean("unscheduled_visit");
            } else {
                unscheduled_visit = true;
            }
        } else {
            if (beatscheduleid != 0) {
                unscheduled_visit = false;
            } else {
                unscheduled_visit = true;
            }
        }

        auditIds = "";
        stockAuditIds = "";

        // The reject reason is shown only with manager outlet verification, and only if
        // verification_json carries one.
        if (retailerRow.hasField("is_verified") && retailerRow.getBoolean("is_verified")) {
            verified.setImageResource(R.drawable.verified_icon);
            unverifiedReason.setVisibility(View.GONE);
        } else {
            verified.setImageResource(R.drawable.unverified_icon);

            try {
                if (ModulesConfig.IsInstalled("feature_manager_outlet_verify", mContext) && retailerRow.hasField("verification_json")) {
                    JSONObject retailerVerificationObject = retailerRow.getJSON("verification_json");
                    if (retailerVerificationObject.has("reject_reason")) {
                        unverifiedReason.setVisibility(View.VISIBLE);
                        txtUnverifiedReason.setText(retailerVerificationObject.getString("reject_reason"));
                    }
                }
            } catch (Exception fe) {
                fe.printStackTrace();
            }

        }
        if (!retailerRow.hasField("license")) {
            licenseNumberLayout.setVisibility(View.GONE);
        } else {
            licenseNumberLayout.setVisibility(View.VISIBLE);
            licenseNumber.setText(retailerRow.getString("license"));
        }
        if (!retailerRow.hasField("license2")) {
            licenseNumber2Layout.setVisibility(View.GONE);
        } else {
            licenseNumber2Layout.setVisibility(View.VISIBLE);
            license2Number.setText(retailerRow.getString("license2"));
        }
        if (!retailerRow.hasField("license3")) {
            licenseNumber3Layout.setVisibility(View.GONE);
        } else {
            licenseNumber3Layout.setVisibility(View.VISIBLE);
            license3Number.setText(retailerRow.getString("license3"));

        }
        try {

            // One image row is read per document kind. Only the tax-exempted query is ordered
            // newest first; the others take the first row returned.
            ShelfAnalysisDB shelfanalysisDB = new ShelfAnalysisDB(mContext);
            List<OEDataRow> shelfRow = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('license')");
            List<OEDataRow> shelfRow2 = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('license2')");
            List<OEDataRow> shelfRow3 = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('license3')");
            List<OEDataRow> shelfGstinRow = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('gst')");
            List<OEDataRow> shelfPanRow = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('pan')");
            List<OEDataRow> shelfRow4 = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('tax_exempted')", " order by create_date desc");

            if (shelfRow.size() <= 0) {
                licenseImageLayout.setVisibility(View.GONE);
            } else {
                licenseImageLayout.setVisibility(View.VISIBLE);
                // The card title drops the word "Image". Example: "License Image" becomes "License
                // ".
                licenseTV.setText(shelfRow.get(0).getString("image_type").replace("Image", ""));
                licenseImageTV.setText(shelfRow.get(0).getString("image_type"));
                OEDataRow oeRow = shelfRow.get(0);
                // Image source order: inline base64 "datas", then a lazy server download by record
                // id, then a placeholder. The placeholder gets 150 px padding so the small icon
                // sits centred.
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    licenseImageView.setImageBitmap(imageBitmap);
                    licenseImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImageView.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), licenseImageView, lparams, oeRow, "datas").execute();
                    licenseImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImageView.setPadding(0, 0, 0, 0);
                } else {
                    licenseImageView.setBackgroundResource(R.drawable.ic_shelf);
                    licenseImageView.setPadding(150, 150, 150, 150);
                }
            }

            if (shelfRow2.size() <= 0) {
                licenseImage2Layout.setVisibility(View.GONE);
            } else {
                licenseImage2Layout.setVisibility(View.VISIBLE);
                license2TV.setText(shelfRow2.get(0).getString("image_type").replace("Image", ""));
                licenseImage2TV.setText(shelfRow2.get(0).getString("image_type"));
                OEDataRow oeRow = shelfRow2.get(0);
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    licenseImage2View.setImageBitmap(imageBitmap);
                    licenseImage2View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImage2View.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), licenseImage2View, lparams, oeRow, "datas").execute();
                    licenseImage2View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImage2View.setPadding(0, 0, 0, 0);
                } else {
                    licenseImage2View.setBackgroundResource(R.drawable.ic_shelf);
                    licenseImage2View.setPadding(150, 150, 150, 150);
                }
            }

            if (shelfRow3.size() <= 0) {
                licenseImage3Layout.setVisibility(View.GONE);
            } else {
                licenseImage3Layout.setVisibility(View.VISIBLE);
                license3TV.setText(shelfRow3.get(0).getString("image_type").replace("Image", ""));
                licenseImage3TV.setText(shelfRow3.get(0).getString("image_type"));
                OEDataRow oeRow = shelfRow3.get(0);
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    licenseImage3View.setImageBitmap(imageBitmap);
                    licenseImage3View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImage3View.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), licenseImage3View, lparams, oeRow, "datas").execute();
                    licenseImage3View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImage3View.setPadding(0, 0, 0, 0);
                } else {
                    licenseImage3View.setBackgroundResource(R.drawable.ic_shelf);
                    licenseImage3View.setPadding(150, 150, 150, 150);
                }
            }

            if (shelfGstinRow.size() <= 0) {
                gstImage.setVisibility(View.GONE);
            } else {
                gstImage.setVisibility(View.VISIBLE);
                OEDataRow oeRow = shelfGstinRow.get(0);
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    gstImage.setImageBitmap(imageBitmap);
                    gstImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    gstImage.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), gstImage, lparams, oeRow, "datas").execute();
                    gstImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    gstImage.setPadding(0, 0, 0, 0);
                } else {
                    gstImage.setBackgroundResource(R.drawable.ic_shelf);
                    gstImage.setPadding(150, 150, 150, 150);
                }
            }

            if (shelfPanRow.size() <= 0) {
                panImage.setVisibility(View.GONE);
            } else {
                panImage.setVisibility(View.VISIBLE);
                OEDataRow oeRow = shelfPanRow.get(0);
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    panImage.setImageBitmap(imageBitmap);
                    panImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    panImage.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), panImage, lparams, oeRow, "datas").execute();
                    panImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    panImage.setPadding(0, 0, 0, 0);
                } else {
                    panImage.setBackgroundResource(R.drawable.ic_shelf);
                    panImage.setPadding(150, 150, 150, 150);
                }
            }

            // The VAT row is made visible only when the "TAX Exempted" attribute is true. When
            // attribute_json exists but the flag is absent or false, its visibility is left
            // unchanged here.
            if(retailerRow.hasField("attribute_json")){
                JSONObject attrObject = retailerRow.getJSON("attribute_json");
                if(attrObject.has("TAX Exempted")){
                    try {
                        if(attrObject.getBoolean("TAX Exempted")) {
                            vatExemption.setText("Yes");
                            vatExpemtedLayout.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }else{
                vatExpemtedLayout.setVisibility(View.GONE);
            }

            // The exemption image needs both a tax_exempted image row and the attribute flag set
            // true.
            if (shelfRow4.size() <= 0) {
                vatExemptedImage.setVisibility(View.GONE);
            } else {
                if(retailerRow.hasField("attribute_json")){
                    JSONObject attrObject = retailerRow.getJSON("attribute_json");
                    if(attrObject.has("TAX Exempted")){
                        try {
                            if(attrObject.getBoolean("TAX Exempted")) {
                                vatExemption.setText("Yes");
                                vatExemptedImage.setVisibility(View.VISIBLE);

                                OEDataRow oeRow = shelfRow4.get(0);
                                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                                    String str = oeRow.getString("datas");
                                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                                    vatExemptedImage.setImageBitmap(imageBitmap);
                                    vatExemptedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    vatExemptedImage.setPadding(0, 0, 0, 0);
                                }
                                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lparams.setMargins(6, 0, 6, 6);
                                    lparams.gravity = Gravity.CENTER;
                                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), vatExemptedImage, lparams, oeRow, "datas").execute();
                                    vatExemptedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    vatExemptedImage.setPadding(0, 0, 0, 0);
                                } //else show generic icon
                                else {
                                    vatExemptedImage.setBackgroundResource(R.drawable.ic_shelf);
                                    vatExemptedImage.setPadding(150, 150, 150, 150);
                                }
                            }
                        }catch (JSONException e){
                            // The rethrow lands in the surrounding catch, which logs it and skips
                            // the rest of the document-image block.
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            RenderRetailerAnalysis();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hidden first so a reload does not leave the OTP button visible from an earlier pass.
        btnDelete.setVisibility(View.GONE);

        // The OTP button reuses btnDelete. It never appears for landmarks or for retailers already
        // OTP-verified.
        if (ModulesConfig.IsInstalled("feature_verify_retailer_with_otp", mContext) && !retailerRow.getBoolean("is_landmark") && !retailerRow.getBoolean("otp_verified")) {
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setText("OTP Verify");
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startOTPVerification(mContext, retailerRow);
                }
            });
        }

        // traxOutlet is only ever set to true here. A retailer without the attribute leaves the
        // current value unchanged.
        if(retailerRow.hasField("attribute_json")){
            JSONObject attributes = null;
            try {
                attributes = new JSONObject(retailerRow.getString("attribute_json"));
                if(attributes.has("TRAX Outlet") && attributes.getString("TRAX Outlet").equalsIgnoreCase("yes")){
                    traxOutlet = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // "Answered" continues with the normal action sequence and actionType "Completed". "Not
        // answered" hides the sequence and asks for a reason instead.
        virtualCallTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(i == R.id.virtual_call_answered){
                    not_availalbe_layout.setVisibility(View.GONE);
                    retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                    isVirtualCall = true;
                    actionType = "Completed";
                    refreshLayout();
                }else if(i == R.id.virtual_call_not_answered){
                    not_availalbe_layout.setVisibility(View.VISIBLE);
                    retailerActionSequenceLayout.setVisibility(View.GONE);
                    try {
                        List<SpinnerObject> reasonObjects = new ArrayList<>();
                        reasonObjects.clear();
                        BeatActivityTypeDB btaDb = new BeatActivityTypeDB(mContext);
                        // The reasons are the Virtual Call activity types except "completed",
                        // matched case-insensitively.
                        List<OEDataRow> activityRows = btaDb.selectRaw("action_type = 'Virtual Call'");
                        for (OEDataRow row : activityRows) {
                            if(!row.getString("name").equalsIgnoreCase("completed"))
                                reasonObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                        }
                        activity_type_spinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonObjects));
                        // Defaults to the first reason, so an outcome is always chosen even if the
                        // spinner is never touched. With no reasons, get(0) throws into the catch
                        // and actionType keeps its previous value.
                        actionType = reasonObjects.get(0).getValue();
                        activity_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                actionType = reasonObjects.get(i).getValue();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        chk_set_reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    set_reminder_layout.setVisibility(View.VISIBLE);
                } else {
                    set_reminder_layout.setVisibility(View.GONE);
                }
            }
        });

        // The beat-plan retailer row is limited to the current plan when one is known. Otherwise
        // the first row for the retailer is used.
        OEDataRow retPartner = null;

        try {
            String condition = "";
            if(beatplanid > 0){
                condition = " and beat_plan_id = "+beatplanid;
            }
            List<OEDataRow> partnerRows = new BeatPlanRetailerDB(mContext).selectRaw(" retailer_id = " + retailer_id +condition);
            if (partnerRows.size() > 0)
            retPartner = partnerRows.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (retailerRow.hasField("key_outlet")) {
                if (retailerRow.getBoolean("key_outlet")) {
                    keyOutlet.setVisibility(View.VISIBLE);
                    keyOutletText.setText(LabelConfigModel.KeyOutlet.toUpperCase());
                } else
                    keyOutlet.setVisibility(View.GONE);
            } else
                keyOutlet.setVisibility(View.GONE);

            // Only the in-memory row gets the default. The payment-mode checks below then treat a
            // missing mode as cash.
            if (!retailerRow.hasField("payment_mode")) {
                retailerRow.put("payment_mode", "cash");
            }

            retailer_name = retailerRow.getString("name");
            //checking if there are scheduled beats or not at all
            if (ModulesConfig.IsInstalled("feature_planned_schedule_visit", mContext)) {
                if (beatscheduleid != 0) {
                    unscheduled_visit = false;
                } else {
                    unscheduled_visit = true;
                }
            } else if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext) || ModulesConfig.IsInstalled("feature_show_must_visit", mContext)) {
                if (bundle.containsKey("unscheduled_visit")) {
                    unscheduled_visit = bundle.getBoolean("unscheduled_visit");
                } else {
                    if (beatscheduleid != 0) {
                        unscheduled_visit = true;
                        if (retPartner != null) {
                            try {
                                if (retPartner.hasField("visit_type")) {
                                    if (retPartner.getString("visit_type").equalsIgnoreCase("daily")) {
                                        unscheduled_visit = false;
                                    } else if (retPartner.getString("visit_type").equalsIgnoreCase("weekly")) {
                                        if (retPartner.hasField("visit_config")) {
                                            // The split does not trim, so visit_config must have
                                            // no spaces. "2, 4" yields " 4", which never equals
                                            // "4".
                                            List<String> weeklyDays = Arrays.asList(retPartner.getString("visit_config").split(","));
                                            if (weeklyDays.contains("" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
                                                unscheduled_visit = false;
                                            }
                                        }
                                    } else if (retPartner.getString("visit_type").equalsIgnoreCase("monthly")) {
                                        if (retPartner.hasField("visit_config")) {
                                            List<String> monthlyDays = Arrays.asList(retPartner.getString("visit_config").split(","));
                                            if (monthlyDays.contains("" + Calendar.getInstance().get(Calendar.DATE))) {
                                                unscheduled_visit = false;
                                            }
                                        }
                                    } else if (retPartner.getString("visit_type").equalsIgnoreCase("visitbased")) {
                                        if (retPartner.hasField("visit_config")) {
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                            Date dateObj = format.parse(OEDate.getDate());
                                            // -1 marks "no order date found". Because a frequency
                                            // of zero or more is never reached by -1, the visit
                                            // stays unscheduled unless last_order_date supplies a
                                            // gap.
                                            long diffDays = -1L;
                                            List<OEDataRow> orders = new OrdersDB(mContext).selectRaw("partner_id = " + retPartner.getInt("id"));
                                            if (orders.size() > 0 && orders.get(orders.size() - 1).hasField("date_order")) {

                                                String str = orders.get(orders.size() - 1).getString("date_order".split(" ")[0]);
                                                Date orderDate = format.parse(str);
                                                long diff = dateObj.getTime() - orderDate.getTime();
                                                diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                            }

                                            // With must-visit installed, the smaller of the two
                                            // gaps is used, meaning the more recent order wins.
                                            // Example: orders table 10 days, last_order_date 3
                                            // days gives 3, so with visit_config 7 the visit stays
                                            // unscheduled.
                                            if (ModulesConfig.IsInstalled("feature_show_must_visit", mContext) && retPartner.hasField("last_order_date")) {
                                                Date orderDate = format.parse(retPartner.getLocalDate("last_order_date"));
                                                long diff = dateObj.getTime() - orderDate.getTime();
                                                long last_order_date_diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                                if (diffDays == -1L || last_order_date_diffDays < diffDays) {
                                                    diffDays = last_order_date_diffDays;
                                                }
                                            }
                                            // For "visitbased", visit_config is read as a single
                                            // day count, while the weekly and monthly types read
                                            // it as a comma list. Example: visit_config 7 and a
                                            // last order 8 days ago gives 8 >= 7, so the visit is
                                            // scheduled.
                                            int visit_frequency = retPartner.getInt("visit_config");
                                            if (diffDays >= visit_frequency) {
                                                unscheduled_visit = false;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        unscheduled_visit = true;
                    }
                }
            } else {
                if (beatscheduleid != 0) {
                    unscheduled_visit = false;
                } else {
                    unscheduled_visit = true;
                }
            }
            // starting_date is six weeks before today as yyyy-MM-dd. Month and day are zero-padded
            // by hand: month 3 becomes "03" and day 7 becomes "07".
            Calendar starttDate = Calendar.getInstance();
            starttDate.add(Calendar.WEEK_OF_YEAR, -6);
            int startyear = starttDate.get(Calendar.YEAR);
            int startmonth = starttDate.get(Calendar.MONTH);
            startmonth += 1;
            String month_string = "";
            if (startmonth < 10) {
                month_string = "0" + startmonth;
            } else {
                month_string = "" + startmonth;
            }
            int date = starttDate.get(Calendar.DATE);
            String date_string = "";
            if (date < 10) {
                date_string = "0" + date;
            } else {
                date_string = "" + date;
            }
            starting_date = startyear + "-" + month_string + "-" + date_string;
            Calendar endDate = Calendar.getInstance();
            // ending_date is the last day of the month four months back. Its month number is
            // zero-padded the same way as starting_date, and its day comes from the month-name
            // table below.
            endDate.add(Calendar.MONTH, -4);
            int endyear = endDate.get(Calendar.YEAR);
            int endMonth = endDate.get(Calendar.MONTH);
            // Calendar months are zero-based.
            endMonth += 1;
            // The month name is formatted with the default locale, while the checks below compare
            // English short names. If no name matches, lastDATE stays "31".
            SimpleDateFormat monthParse = new SimpleDateFormat("MMM");
            String end_month = monthParse.format(endDate.getTime());
            String lastDATE = "31";
            // Leap years are taken as years divisible by 4, giving "29". Other Februaries give
            // "28".
            if (end_month.equals("Feb") && (endyear % 4) == 0) {
                lastDATE = "29";
            } else if (end_month.equals("Feb") && (endyear % 4) != 0) {
                lastDATE = "28";
            } else if (end_month.equals("Jan") || end_month.equals("Mar") || end_month.equals("May") || end_month.equals("Jul") || end_month.equals("Aug") || end_month.equals("Oct") || end_month.equals("Dec")) {
                lastDATE = "31";
            } else if (end_month.equals("Apr") || end_month.equals("Jun") || end_month.equals("Sep") || end_month.equals("Nov")) {
                lastDATE = "30";
            }
            String end_month_string = "";
            if (endMonth < 10) {
                end_month_string = "0" + endMonth;
            } else {
                end_month_string = "" + endMonth;
            }
            ending_date = endyear + "-" + end_month_string + "-" + lastDATE;

            isCheckedIn = false;

            // The outstanding card is shown only for non-cash payment modes.
            if (ModulesConfig.IsInstalled("feature_outstanding", mContext) && !retailerRow.getString("payment_mode").equalsIgnoreCase("cash")) {

                outstandingCard.setVisibility(View.VISIBLE);
            } else {
                outstandingCard.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)) {
                creditLimitCard.setVisibility(View.VISIBLE);
            }

            // EOD counts as marked when any "Mark EOD" activity has a device_time containing
            // today's local day. It only blocks activities when feature_mark_eod_strict is also
            // installed.
            boolean EODMarked = false;
            if (ModulesConfig.IsInstalled("feature_mark_eod_daily", mContext) || ModulesConfig.IsInstalled("feature_mark_eod_schedule", mContext)) {
                String sql = "select bo.mid from beat_orders as bo left join beat_activity_type as bat on bo.type_id = bat.id where bat.action_type = 'Mark EOD' and bo.device_time LIKE '%" + OEDate.getLocalDay() + "%'";
                String mid = "";
                BeatOrdersDB orderDB = new BeatOrdersDB(mContext);
                Cursor cursor = orderDB.RawQuery(sql);
                if (cursor.moveToFirst()) {
                    mid = cursor.getString(0);
                }
                cursor.close();
                if (!mid.equalsIgnoreCase("")) {
                    EODMarked = true;
                }
            }
            // The activity gate starts open here and every later check runs only while it is still
            // open. The first check that fails decides the reason shown. The order is: attendance,
            // vertical mapping, strict verification and location, schedule requirement, beat
            // coverage, inactive, suspended, van sales, EOD, then overdue payment, credit days and
            // strict check-in further down. Moving a check changes which reason the user sees.
            allowActivity = true;
            noActivityReason = "";

            // The attendance result from the start of LoadData is applied here, after the gate has
            // been reset to open.
            if(blockForAttendance){
                allowActivity = false;
                noActivityReason = "Please mark attendance before proceeding..";
            }

            if (retailerRow.hasField("partner_latitude")) {
                // The coordinate passes through Float, so only about 7 significant digits survive.
                // For example, 12.9715987 is stored as roughly 12.9715986. Zero means no location
                // is set.
                partner_latitude = Float.parseFloat(Double.toString(retailerRow.getDouble("partner_latitude")));
            } else {
                partner_latitude = 0;
            }

            if (retailerRow.hasField("partner_longitude")) {
                partner_longitude = Float.parseFloat(Double.toString((retailerRow.getDouble("partner_longitude"))));
            } else {
                partner_longitude = 0;
            }

            boolean is_landmark_verified = retailerRow.getBoolean("is_verified");

            if(allowActivity){
                if(ModulesConfig.IsInstalled("feature_strict_vertical_mapping", mContext)) {
                    List<OEDataRow> dvrRows = new DistributorRetailerRelDB(mContext).selectRaw("salesman_id = "+OEUser.current(mContext).getUserId()+" and customer_id="+this.retailer_id);
                    if(dvrRows.size()>0){
                        allowActivity = false;
                        noActivityReason = "You do not supply to any vertical in this outlet.";
                    }
                }
            }

            if (allowActivity) {
                if (ModulesConfig.IsInstalled("feature_verify_retailer_strict", mContext)) {
                    if (!is_landmark_verified) {
                        allowActivity = false;
                        noActivityReason = "Verify outlet before performing activities";
                    } else {
                        // Exactly 0,0 for both coordinates is the "location not set" marker.
                        if (partner_latitude == 0 && partner_longitude == 0) {
                            allowActivity = false;
                            noActivityReason = "Set outlet location before performing activities";
                        }
                    }
                }
            }
            if (allowActivity) {
                if (ModulesConfig.IsInstalled("feature_scheduled_orders", mContext)) {
                    if (beatscheduleid == 0) {
                        allowActivity = false;
                        noActivityReason = "Cannot perform unscheduled activities";
                    }
                }
            }

            if(allowActivity){
                if(ModulesConfig.IsInstalled("feature_restrict_non_beat_retailer_activity", mContext)){
                    List<OEDataRow> bprList = new BeatPlanRetailerDB(mContext).selectRaw("retailer_id = " + retailer_id);
                    if(bprList.size() == 0){
                        allowActivity = false;
                        noActivityReason = "Cannot Perform Activities On Uncovered outlet";
                    }
                }
            }

            if (allowActivity) {
                // A missing "active" field counts as inactive.
                if (!retailerRow.hasField("active") || !retailerRow.getBoolean("active")) {
                    allowActivity = false;
                    noActivityReason = "Cannot Perform Activities On Inactive Outlet";
                }
            }
            if (allowActivity) {
                // An empty status is ignored. Only "Suspended", compared case-insensitively,
                // blocks activities.
                if(retailerRow.hasField("status") && !retailerRow.getString("status").equalsIgnoreCase("")) {
                    if (retailerRow.getString("status").equalsIgnoreCase("Suspended")) {
                        allowActivity = false;
                        noActivityReason = "Cannot Perform Activities On Suspended Outlet";
                    }
                }
            }
            if (allowActivity) {
                // Van sales need today's active van-sale row in the "started" state. "complete" or
                // "settled" gives the after-EoD reason. A missing row, any other state, or a
                // lookup error asks the user to start van sales.
                if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                    try {
                        List<OEDataRow> vanSaleRows = new VanSaleDB(mContext).selectRaw("user_id =" + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                        if (vanSaleRows.size() > 0) {
                            OEDataRow vsRow = vanSaleRows.get(0);
                            if (!vsRow.hasField("state") || !vsRow.getString("state").equalsIgnoreCase("started")) {
                                if (vsRow.hasField("state") && (vsRow.getString("state").equalsIgnoreCase("complete") || vsRow.getString("state").equalsIgnoreCase("settled"))) {
                                    allowActivity = false;
                                    noActivityReason = "Cannot perform activities after EoD";
                                } else {
                                    allowActivity = false;
                                    noActivityReason = "Kindly start vansales before performing activities";
                                }
                            }
                        } else {
                            allowActivity = false;
                            noActivityReason = "Kindly start vansales before performing activities";
                        }
                    } catch (Exception ve) {
                        ve.printStackTrace();
                        allowActivity = false;
                        noActivityReason = "Kindly start vansales before performing activities";
                    }
                }
            }

            if (allowActivity && (ModulesConfig.IsInstalled("feature_mark_eod_strict", mContext) && EODMarked)) {
                allowActivity = false;
                noActivityReason = "Cannot perform activities after EoD";
            }

            if (allowActivity && ModulesConfig.IsInstalled("feature_retailer_checkin", mContext)) {

                if(feature_virtual_call){
                    relVirtualCall.setVisibility(View.VISIBLE);

                    // Shows how long ago the last verified or unverified virtual call check-in was
                    // made, or "N/A" if there is none.
                    String last_virtual_call = "select bo.device_time, bo.end_time from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id where bo.retailer_id = " + retailer_id + " and bat.action_type = 'Check In' and (bat.name = 'Verified Virtual Call' or bat.name = 'Unverified Virtual Call') order by bo.device_time desc limit 1";
                    Cursor lvc = db(getActivity()).RawQuery(last_virtual_call);
                    if (lvc.moveToFirst()) {
                        String vcDate = OEDate.convertToLocalDateTime(lvc.getString(0));
                        tvlast_virtual_call.setText(OEDate.getInterval(vcDate) + " ago");
                    }
                    else{
                        tvlast_virtual_call.setText("N/A");
                    }
                    lvc.close();
                    btn_virtual_call.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            VerifyBeforeCheckIn("virtual",null);
                        }
                    });

                }else{
                    relVirtualCall.setVisibility(View.GONE);
                }

                try {

                    // Looks for an open check-in first: end_time is SQL null or the stored text
                    // 'null'. This matches any check-in activity type, including virtual calls.
                    String sql = "select bo.device_time, bo.end_time, bo.id from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id where bo.salesman_id = " + OEUser.current(mContext).getUserId() + " and bo.retailer_id = " + this.retailer_id + " and bat.action_type = 'Check In' and (bo.end_time is null or bo.end_time='null') order by bo.end_time desc";
                    String login = "", logout = "";
                    int beat_order_id = 0;
                    Cursor cursor = db(getActivity()).RawQuery(sql);
                    if (cursor.moveToFirst()) {
                        login = cursor.getString(0);
                        logout = cursor.getString(1);
                        beat_order_id = cursor.getInt(2);
                        cursor.close();

                    } else {
                        cursor.close();
                        // With no open check-in, the latest completed plain "Check In" row is used
                        // only to show when the user last checked out. Virtual-call check-ins are
                        // not considered here.
                        String query = "select bo.device_time, bo.end_time, bo.id from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id where bo.salesman_id = " + OEUser.current(mContext).getUserId() + " and bo.retailer_id = " + retailer_id + " and bat.action_type = 'Check In' and bat.name = 'Check In' order by bo.device_time desc limit 1";
                        cursor = db(getActivity()).RawQuery(query);
                        if (cursor.moveToFirst()) {
                            login = cursor.getString(0);
                            logout = cursor.getString(1);
                            beat_order_id = cursor.getInt(2);
                        }
                        cursor.close();
                    }
                    // Three check-in states come from the login and logout strings. Both present
                    // means the last visit is checked out. Only login means a visit is in
                    // progress. Neither means the user never checked in here. Empty strings and
                    // the literal "null" both count as absent.
                    if (login != null && !login.equalsIgnoreCase("") && !login.equalsIgnoreCase("null") && logout != null && !logout.equalsIgnoreCase("") && !logout.equalsIgnoreCase("null")) {
                        //checked out
                        relClockIn.setVisibility(View.VISIBLE);
                        relClockOut.setVisibility(View.GONE);
                        String currdate = OEDate.getDate();
                        SimpleDateFormat format = new SimpleDateFormat(OEDate.androidFormat);
                        // Elapsed time since the last check-out, in coarse buckets. Over 60
                        // minutes shows hours, over 24 hours shows days, over 60 days shows months
                        // of 30 days. Examples: 130 min gives "2 Hours ago", 3000 min gives "2
                        // Days ago", 90 days gives "3Months ago". Exactly 60 minutes still shows
                        // "60 Mins ago".
                        long diff = format.parse(currdate).getTime() - format.parse(logout).getTime();
                        int minutes = (int) (diff / (1000 * 60));
                        String lastDate;
                        if (minutes > 60) {
                            int hour = minutes / 60;
                            if (hour > 24) {
                                int day = hour / 24;
                                if (day > 60) {
                                    int months = day / 30;
                                    lastDate = months + "Months ago";
                                } else {
                                    lastDate = (hour / 24) + " Days ago";
                                }
                            } else {
                                lastDate = hour + " Hours ago";
                            }
                        } else {
                            lastDate = minutes + " Mins ago";
                        }
                        isCheckedIn = false;
                        layout_lastCheckin.setVisibility(View.VISIBLE);
                        startVisit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VisitsAdapter.ShowMeetingStartPopup(mContext, "started", "retailer", retailer_id);
                            }
                        });

                        startVisit.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded));
                        startVisit.setText(LabelConfigModel.CheckIN);
                        visitTimeSpentLayout.setVisibility(View.GONE);
                        tvlastCheckinTime.setText(lastDate);
                    } else if (login != null && !login.equalsIgnoreCase("") && !login.equalsIgnoreCase("null")) {
                        // curdate holds the check-in time and logindate the current time, so diff
                        // is the time spent since check-in. It uses the same buckets as the
                        // check-out text, without "ago".
                        String curdate = OEDate.convertToLocalDateTime(login);
                        String logindate = OEDate.convertToLocalDateTime(OEDate.getDate());
                        SimpleDateFormat format = new SimpleDateFormat(OEDate.androidFormat);
                        long diff = format.parse(logindate).getTime() - format.parse(curdate).getTime();
                        int minutes = (int) (diff / (1000 * 60));
                        String timeSpent = minutes + " Mins";
                        if (minutes > 60) {
                            int hour = minutes / 60;
                            if (hour > 24) {
                                int day = hour / 24;
                                if (day > 60) {
                                    int months = day / 30;
                                    timeSpent = months + "Months";
                                } else {
                                    timeSpent = (hour / 24) + " Days";
                                }
                            } else {
                                timeSpent = hour + " Hours";
                            }
                        } else {
                            timeSpent = minutes + " Mins";
                        }
                        isCheckedIn = true;
                        // While a visit is in progress, the start button does nothing.
                        startVisit.setOnClickListener(null);
                        startVisit.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded));
                        startVisit.setText("In Progress");
                        visitTimeSpentLayout.setVisibility(View.VISIBLE);
                        visitTimeSpent.setText(timeSpent);
                        tvTimeSpent.setText(timeSpent);
                        relClockIn.setVisibility(View.GONE);
                        relClockOut.setVisibility(View.VISIBLE);
                        layoutTimeSpent.setVisibility(View.VISIBLE);
                    } else {
                        relClockIn.setVisibility(View.VISIBLE);
                        startVisit.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded));
                        startVisit.setText(LabelConfigModel.CheckIN);
                        visitTimeSpentLayout.setVisibility(View.GONE);
                        relClockOut.setVisibility(View.GONE);
                        isCheckedIn = false;
                        layoutTimeSpent.setVisibility(View.GONE);
                    }

                    // An open check-in whose comments contain "Virtual" is a virtual call in
                    // progress. Its UI is rebuilt from VirtualCallListener's static call state so
                    // that leaving and reopening the page keeps the call controls.
                    if(isCheckedIn && beat_order_id != 0){
                        OEDataRow orderRow = new BeatOrdersDB(mContext).select(beat_order_id);
                        if(orderRow.hasField("comments") && orderRow.getString("comments").contains("Virtual")){

                            // Any call state other than "not started" is treated as answered and
                            // restores the action sequence. "not started" shows the not-available
                            // reasons instead.
                            if (!VirtualCallListener.call_state.equalsIgnoreCase("not started")) {
                                not_availalbe_layout.setVisibility(View.GONE);
                                retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                                closeButton.setText(selectedVCAction+" In Progress");
                                virtualCallTypeRadioGroup.setVisibility(View.VISIBLE);
                                actionType = "Completed";
                                virtual_call_answered.setChecked(true);
                            } else {
                                not_availalbe_layout.setVisibility(View.VISIBLE);
                                retailerActionSequenceLayout.setVisibility(View.GONE);
                                closeButton.setText("End Call");
                                virtual_call_not_answered.setChecked(true);
                            }
                            relClockOut.setVisibility(View.GONE);
                            isVirtualCall = true;
                            end_virtual_call.setVisibility(View.VISIBLE);
                            chk_set_reminder.setVisibility(View.VISIBLE);
                            selectedMode = orderRow.getString("comments");
                            endVCCard.setVisibility(View.VISIBLE);
                            // Only verified virtual calls carry temp_config. It holds
                            // selectedVCAction, actionType and selectedMode, which are restored
                            // from it.
                            if(orderRow.getString("comments").equalsIgnoreCase("Verified Virtual Call")){
                                callMode = "verified";
                                try {
                                    if(orderRow.hasField("temp_config")){
                                        JSONObject configObj = new JSONObject(orderRow.getString("temp_config"));
                                        selectedVCAction = configObj.getString("selectedVCAction");
                                        if(VirtualCallListener.call_state.equalsIgnoreCase("connected")){
                                            closeButton.setText(selectedVCAction+" In Progress");
                                        }else {
                                            closeButton.setText("End " + selectedVCAction);
                                        }
                                        call_end_time = VirtualCallListener.call_end_time;
                                        actionType = configObj.getString("actionType");
                                        selectedMode = configObj.getString("selectedMode");

                                        call_start_time = VirtualCallListener.call_start_time;
                                        if(call_start_time > 0){
                                            // A call_end_time of 0 means the call is still
                                            // running, so the duration counts up to now.
                                            if(call_end_time == 0)
                                                virtual_call_duration.setText("Duration : "+OEDate.getInterval(call_start_time));
                                            else
                                                virtual_call_duration.setText("Duration : "+OEDate.getInterval(call_start_time, call_end_time));

                                            // The phone listener is re-attached only for the same
                                            // number while the call has not ended. Otherwise the
                                            // page waits for the call broadcast.
                                            if(VirtualCallListener.phone_number.equalsIgnoreCase(phone_number) && !VirtualCallListener.call_state.equalsIgnoreCase("ended")){
                                                startPhoneCallListener(phone_number);
                                            }else{
                                                receiveCallBroadcast();
                                            }
                                        }
                                        // Stamped after the restore so later elapsed-time checks
                                        // start from this reload.
                                        last_updated_time = new Date().getTime();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                call_status_layout.setVisibility(View.VISIBLE);
                                virtual_call_status.setText("Call Status : "+VirtualCallListener.call_state);

                            }else{
                                call_status_layout.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        virtualCallTypeRadioGroup.setVisibility(View.GONE);
                        call_status_layout.setVisibility(View.GONE);
                        endVCCard.setVisibility(View.GONE);
                        relCheckIn.setVisibility(View.VISIBLE);
                        retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                        not_availalbe_layout.setVisibility(View.GONE);
                    }
                    // These listeners are bound again on every run. checkoutStatus is cleared so a
                    // physical check-in does not carry an earlier outcome.
                    btnClockIn.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {
                            checkoutStatus = "";
                            VerifyBeforeCheckIn("physical",null);
                        }
                    });
                    btnClockOut.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) {
                            retailerCheckOut(true,true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ModulesConfig.IsInstalled("module_visits", mContext)) {
                    relClockIn.setVisibility(View.GONE);
                    try {
                        // The adapter list is two empty rows, then every visit ordered by planned
                        // time and start time newest first, then one more empty row. Positions 0,
                        // 1 and the last position hold no visit data.
                        ArrayList<OEDataRow> today_pending = new ArrayList<>();
                        today_pending.add(new OEDataRow());
                        today_pending.add(new OEDataRow());
                        List<OEDataRow> allVisits = new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id, "order by  planned_time desc, start_time desc");
                        today_pending.addAll(allVisits);
                        today_pending.add(new OEDataRow());
                        List<OEDataRow> todaysVisits = new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id + " and state = 'draft' and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "'", "order by planned_time desc");
                        List<OEDataRow> activeVisits = new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id + " and state = 'started' and user_id = " + OEUser.current(mContext).getUserId());
                        if (activeVisits.size() > 0) {
                            activeVisitID = activeVisits.get(0).getInt("id");
                            mainbundle.putInt("visit_id", activeVisitID);
                        } else {
                            activeVisitID = 0;
                            mainbundle.putInt("visit_id", 0);
                        }
                        boolean isActive = false;
                        if (activeVisits.size() > 0) {
                            isActive = true;

                            // A started visit without an open check-in means the local beat orders
                            // may be stale. The last six months of activities for this plan and
                            // retailer are pulled from the server first.
                            if (!isCheckedIn && activeVisits.size() > 0) {
                                BaseFragment.PerformAsyncTask(mContext, "Syncing activities", () -> {
                                    OEHelper etDb = new BeatOrdersDB(mContext).getOEInstance();
                                    Calendar starttDate1 = Calendar.getInstance();
                                    starttDate1.add(Calendar.MONTH, -6);
                                    SimpleDateFormat format = new SimpleDateFormat(OEDate.serverFilterFormat);
                                    String dateStr = format.format(starttDate1.getTime());
                                    ODomain domain = new ODomain();
                                    domain.add("device_time", ">", dateStr);
                                    domain.add("beat_plan_id", "=", this.beatplanid);
                                    domain.add("retailer_id", "=", retailer_id);
                                    etDb.PullFromServer(domain, false);
                                    return null;
                                }, () -> {
                                    // todaysVisits was read before the sync. When no draft visit
                                    // is planned today, every started visit is closed as
                                    // completed, then the page reloads with the same bundle.
                                    if (todaysVisits.size() == 0 && activeVisits.size() > 0) {
                                        for (OEDataRow activeVisit : activeVisits) {
                                            OEValues values = new OEValues();
                                            values.put("state", "completed");
                                            VisitsDB visitsDB = new VisitsDB(mContext);
                                            visitsDB.update(values, activeVisit.getInt("id"));
                                        }
                                    }
                                    LoadData(bundle);
                                    return null;
                                });
                            }
                        }
                        visitsLayout.setVisibility(View.VISIBLE);
                        visitsAdapter = new VisitsAdapter(getActivity(), retailer_id, today_pending, isActive, "retailer", this, null, isCheckedIn, "");

                        //Setting the Adapter object to the RecyclerView
                        visitsRV.setAdapter(visitsAdapter);
                        visitsRV.setHasFixedSize(true);
                        visitsRV.setNestedScrollingEnabled(false);
                        visitsAdapter.notifyDataSetChanged();

                        //Assigning a horizontal LinearLayoutManager
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                        visitsRV.setLayoutManager(linearLayoutManager);
                        OEDataRow lastVisitRow = new OEDataRow();
                        // Gives one row for the retailer. last_visit comes from the latest
                        // completed visit planned up to today, and next_visit is the earliest
                        // draft or started visit.
                        Cursor c1 = new VisitsDB(mContext).RawQuery("select rr.id as retailer_id ,A.planned_time as last_visit,A.start_time, A.end_time, B.planned_time as next_visit from res_retailer rr   left join (select partner_id, planned_time ,start_time,end_time from partner_visits where state = 'completed' and strftime('%Y-%m-%d',planned_time) <= '" + OEDate.getLocalDay() + "' and partner_id = " + this.retailer_id + "  order by start_time desc limit 1) A on A.partner_id = rr.id  left join (select partner_id, min(planned_time) as planned_time from partner_visits where (state = 'draft' or state = 'started') group by partner_id ) B on B.partner_id = rr.id where rr.id = " + this.retailer_id + " order by case when next_visit is null then 1 else 0 end, next_visit ");

                        List<OEColumn> columns1 = new ArrayList<>();
                        columns1.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.integer()));
                        columns1.add(new OEColumn("last_visit", "Last Visit", BaseFields.varchar(50)));
                        columns1.add(new OEColumn("next_visit", "Next Visit", BaseFields.varchar(50)));
                        columns1.add(new OEColumn("start_time", "start time", BaseFields.varchar(50)));
                        columns1.add(new OEColumn("end_time", "end time", BaseFields.varchar(50)));

                        // Each cursor row replaces lastVisitRow, so only the final row is kept.
                        if (c1.moveToFirst()) {
                            do {
                                lastVisitRow = new OEDataRow();
                                for (OEColumn column : columns1) {
                                    lastVisitRow.put(column.getName(), db(getActivity()).createRowData(column, c1));
                                }
                            } while (c1.moveToNext());
                        }

                        if (lastVisitRow.hasField("last_visit")) {
                            lastVisitLayout.setVisibility(View.VISIBLE);
                            // " 00:00:00" is appended so the stored value reads as a full
                            // date-time for getDisplayDay.
                            lastVisitTV.setText("Last Visit : " + OEDate.getDisplayDay(lastVisitRow.getString("last_visit") + " 00:00:00"));
                        } else {
                            lastVisitLayout.setVisibility(View.GONE);
                        }

                        if (lastVisitRow.hasField("config_json")) {
                            JSONObject visitPlanobj = lastVisitRow.getJSON("config_json");
                            if (visitPlanobj != null && visitPlanobj.has("end_details")) {
                                actionPlanLayout.setVisibility(View.VISIBLE);
                                nextActionPlan.setText(visitPlanobj.getString("end_details"));
                            } else {
                                actionPlanLayout.setVisibility(View.GONE);
                            }
                        } else {
                            actionPlanLayout.setVisibility(View.GONE);
                        }

                        if (lastVisitRow.hasField("next_visit")) {
                            nextVisitTV.setText(OEDate.getDisplayDay(lastVisitRow.getString("next_visit") + " 00:00:00"));
                        } else {
                            nextVisitTV.setText("No Visits");
                        }
                        if (lastVisitRow.hasField("start_time") && lastVisitRow.hasField("end_time")) {
                            visitDuration.setText("Duration : " + OEDate.getInterval(lastVisitRow.getLocalDateTime("start_time"), lastVisitRow.getLocalDateTime("end_time"), OEDate.androidFormat));
                        }

                        // The image popup opens only while checked in and only if no popup has
                        // been shown yet for this fragment. checkSlotForImage returns null when no
                        // slot needs an image.
                        if (!multiCheckinPopupShowed && isCheckedIn && ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
                            JSONObject checkObject = checkSlotForImage(mContext, activeVisitID);
                            if (checkObject != null) {
                                showVisitImagePopup(mContext, activeVisitID, checkObject);
                            }
                        }

                        // Multi check-in alarms are scheduled only once per visit. The visit row's
                        // alarm_scheduled flag is written true afterwards, and it is written even
                        // when config_json has no multi_check_in slots.
                        if (activeVisitID > 0 && ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
                            OEDataRow visitRow = new VisitsDB(mContext).select(activeVisitID);
                            // A missing alarm_scheduled flag is set false in memory only, so the
                            // check below treats the visit as not yet scheduled.
                            if (!visitRow.hasField("alarm_scheduled"))
                                visitRow.put("alarm_scheduled", false);

                            if (visitRow != null && visitRow.hasField("config_json") && !visitRow.getBoolean("alarm_scheduled")) {

                                JSONObject visitJson = visitRow.getJSON("config_json");
                                if (visitJson != null && visitJson.has("multi_check_in") && !visitJson.has("alarms_scheduled")) {
                                    JSONArray minutes = visitJson.getJSONArray("multi_check_in");

                                    for (int i = 0; i < minutes.length(); i++) {
                                        JSONObject obj = minutes.getJSONObject(i);
                                        String time = null;
                                        int hour = 0, min = 0, sec = 0;
                                        // Slot times are stored as 12-hour text and converted to
                                        // 24-hour parts. Example: "02:30 PM" becomes 14:30:00. The
                                        // AM/PM markers follow the default locale. A slot without
                                        // "time" keeps 00:00:00.
                                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                                        SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm:ss");
                                        if (obj.has("time")) {
                                            time = sdftime.format(sdf.parse(obj.getString("time")));
                                            String[] st = time.split(":");
                                            if (st.length == 3) {
                                                hour = Integer.parseInt(st[0]);
                                                min = Integer.parseInt(st[1]);
                                                sec = Integer.parseInt(st[2]);
                                            }
                                        }

                                        Intent intent1 = new Intent(mContext, AlertExactAlarmReceiver.class);
                                        intent1.putExtra("rel_id", retailer_id);
                                        // FLAG_IMMUTABLE is required for PendingIntents when
                                        // targeting Android 12 or later. The receiver only needs
                                        // rel_id to identify the retailer.
                                        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent1, PendingIntent.FLAG_IMMUTABLE);
                                        AlarmManager alarmManager1 = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                                        // Alarm at the slot's time today
                                        Calendar calendar1 = Calendar.getInstance();
                                        // The slot is set on today's date. A time that has already
                                        // passed today gives a trigger in the past, which
                                        // AlarmManager delivers right away.
                                        calendar1.set(Calendar.HOUR_OF_DAY, hour);
                                        calendar1.set(Calendar.MINUTE, min);
                                        calendar1.set(Calendar.SECOND, sec);

                                        // RTC_WAKEUP with setExact wakes the device at the
                                        // wall-clock slot time.
                                        alarmManager1.setExact(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(),pendingIntent1);
                                    }
                                }
                                OEValues values = new OEValues();
                                values.put("alarm_scheduled", true);
                                new VisitsDB(mContext).update(values, activeVisitID);
                                Log.d("Alarms", "Set");
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // This runs when activities are blocked or retailer check-in is off, and all
                // check-in controls are hidden. Without the check-in feature an allowed retailer
                // counts as checked in, so actions are not held back for a missing check-in.
                relClockIn.setVisibility(View.GONE);
                relClockOut.setVisibility(View.GONE);
                layoutTimeSpent.setVisibility(View.GONE);
                visitsLayout.setVisibility(View.GONE);
                if (allowActivity)
                    isCheckedIn = true;
                else
                    isCheckedIn = false;
            }
            // Completion is recomputed only here, after isCheckedIn and isVirtualCall are final,
            // because the result depends on both.
            updateActionsComplete(checkActionsComplete(mContext, retailer_id,isVirtualCall));

            // The overdue limit comes from the retailer's cl_days, then from the first application
            // setting's overdue_limit, and otherwise stays 0. A lookup error keeps whatever value
            // was already assigned.
            int overdue_limit = 0;
            try {
                ApplicationDB applicationDB = new ApplicationDB(mContext);
                List<OEDataRow> rows = applicationDB.select();
                OEDataRow setting_row = rows.get(0);
                // rows.get(0) requires at least one application settings row. An empty table jumps
                // to the catch with the limit still 0.
                if (retailerRow.hasField("cl_days"))
                    overdue_limit = retailerRow.getInt("cl_days");
                else if (setting_row.hasField("overdue_limit")) {
                    overdue_limit = setting_row.getInt("overdue_limit");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Orders are blocked when the interval from the beat-plan retailer's payment_due_date
            // is over the limit. Example: limit 30 and an interval of 45 blocks; an interval of 30
            // does not.
            if (allowActivity && (ModulesConfig.IsInstalled("feature_restrict_overdue_order", mContext) && retPartner != null && retPartner.hasField("payment_due_date") && OEDate.getIntervalFromDays(retPartner.getLocalDate("payment_due_date")) > overdue_limit)) {
                allowActivity = false;
                noActivityReason = "Payment Overdue, Please clear payment for " + LabelConfigModel.SecondaryOrderHeading + " due on " + OEDate.getDisplayDay(retPartner.getLocalDateTime("payment_due_date"));
            }
            if (allowActivity) {
                if (ModulesConfig.IsInstalled("feature_restrict_overdue_creditdays", mContext)) {
                    // Same rule, using the retailer's own overdue_date instead of the beat-plan
                    // due date.
                    if (retailerRow.hasField("overdue_date") && OEDate.getIntervalFromDays(retailerRow.getLocalDate("overdue_date")) > overdue_limit) {
                        allowActivity = false;
                        noActivityReason = "Credit days Exceeded, Please clear payments for " + LabelConfigModel.SecondaryOrderHeading + " on " + retailerRow.getLocalDate("overdue_date") + ".";
                    }
                }
            }

            // Only unscheduled visits, those without a beat schedule id, may skip check-in, and
            // only when the bypass feature is installed.
            if(beatscheduleid == 0 && ModulesConfig.IsInstalled("feature_bypass_checkin_unscheduled", mContext)){
                skipCheckIn = true;
            }else{
                skipCheckIn = false;
            }

            // Strict check-in blocks activities while not checked in, unless the bypass above
            // applies.
            if (allowActivity && (ModulesConfig.IsInstalled("feature_retailer_checkin_strict", mContext) && !isCheckedIn)) {
                if(skipCheckIn){
                    allowActivity = true;
                }else{
                    allowActivity = false;
                    noActivityReason = "Kindly check in before performing activities";
                }
            }
            // Outstanding balance is synced in the background. After the sync the row is reloaded
            // by mid, so retailer_mid must be set by now. The credit card and banner are then
            // redrawn and RenderPage runs again. Until then the synchronous path below shows local
            // values.
            if(ModulesConfig.IsInstalled("feature_disable_order_exceeded_limit", mContext)){
                BaseFragment.PerformBackGroundTask(mContext, "Syncing OutStanding . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        DelivaryPlan.syncOutBalance(retailerRow, mContext, "");
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The row is replaced with the freshly synced copy, so listeners created
                        // earlier see the new values through the field.
                        retailerRow = new RetailerDB(mContext).select(retailer_mid);
                        if (retailerRow.getString("payment_mode").equalsIgnoreCase("credit") || retailerRow.getString("payment_mode").equalsIgnoreCase("cash_and_credit")) {
                            if (retailerRow.hasField("credit_limit") && retailerRow.getInt("credit_limit") > 0) {
                                creditLimit = Double.parseDouble(retailerRow.getString("credit_limit"));
                                creditLimitValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(MathHelper.roundConfig("" + creditLimit).longValue()));
                            } else {
                                creditLimitCard.setVisibility(View.GONE);
                            }
                        } else if (retailerRow.getString("payment_mode").equalsIgnoreCase("cash")) {
                            creditLimitValue.setText("Cash\nOutlet");
                            creditLimitText.setVisibility(View.GONE);
                            creditLimitImage.setImageResource(R.drawable.ic_cash_outlet_01);
                        } else {
                            creditLimitCard.setVisibility(View.GONE);
                        }
                        if (ModulesConfig.IsInstalled("feature_credit_limit", mContext) && (retailerRow.getString("payment_mode").equalsIgnoreCase("credit") || retailerRow.getString("payment_mode").equalsIgnoreCase("cash_and_credit"))) {

                            // Over the credit limit, the outstanding message is shown, but
                            // allowOrder is still set true in this callback.
                            if (creditLimit > 0 && outstandingBalance > creditLimit) {
                                noActivityReason = "Kindly clear the Outstanding Balance to place order.";
                                txtNoActivities.setText("Kindly clear the Outstanding Balance to place order.");
                                txtNoActivities.setVisibility(View.VISIBLE);
                                txtNoActivities.invalidate();
                                layoutNoActivity.setVisibility(View.VISIBLE);
                                allowOrder = true;
                            } else {
                                if (allowActivity) {
                                    layoutNoActivity.setVisibility(View.GONE);
                                    allowOrder = true;
                                } else {
                                    layoutNoActivity.setVisibility(View.VISIBLE);
                                    txtNoActivities.setText(noActivityReason);
                                    txtNoActivities.setVisibility(View.VISIBLE);
                                    allowOrder = false;
                                }
                            }
                        } else {
                            if (allowActivity) {
                                layoutNoActivity.setVisibility(View.GONE);
                                allowOrder = true;
                            } else {
                                layoutNoActivity.setVisibility(View.VISIBLE);
                                txtNoActivities.setText(noActivityReason);
                                txtNoActivities.setVisibility(View.VISIBLE);
                                allowOrder = false;
                            }
                        }
                        RenderPage();
                        return null;
                    }
                });
            }
            // Credit card display. A credit outlet with a positive limit shows the rounded,
            // compact amount. Cash shows "Cash Outlet". Any other mode shows "Credit Outlet", plus
            // the amount when a positive limit exists.
            if (retailerRow.getString("payment_mode").equalsIgnoreCase("credit") && retailerRow.hasField("credit_limit") && retailerRow.getInt("credit_limit") > 0) {
                creditLimit = Double.parseDouble(retailerRow.getString("credit_limit"));
                creditLimitValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(MathHelper.roundConfig("" + creditLimit).longValue()));
                creditLimitText.setVisibility(View.VISIBLE);
            } else if (retailerRow.getString("payment_mode").equalsIgnoreCase("cash")) {
                creditLimitValue.setText("Cash\nOutlet");
                creditLimitText.setVisibility(View.GONE);
                creditLimitImage.setImageResource(R.drawable.ic_cash_outlet_01);
            } else {
                creditLimitValue.setText("Credit Outlet");
                creditLimitText.setVisibility(View.GONE);
                creditLimitImage.setImageResource(R.drawable.ic_credit_limit_01);
                if (retailerRow.hasField("credit_limit") && retailerRow.getInt("credit_limit") > 0) {
                    creditLimitText.setVisibility(View.VISIBLE);
                    creditLimit = Double.parseDouble(retailerRow.getString("credit_limit"));
                    creditLimitValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(MathHelper.roundConfig("" + creditLimit).longValue()));
                }
            }
            // Over-limit check for credit outlets, using the locally stored
            // calculated_out_balance. When over the limit it closes the activity gate but leaves
            // allowOrder true.
            if(ModulesConfig.IsInstalled("feature_disable_order_exceeded_limit", mContext)){
                if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)
                        && retailerRow.hasField("payment_mode")
                        && retailerRow.getString("payment_mode").equalsIgnoreCase("credit")
                        && creditLimit > 0
                        && retailerRow.hasField("calculated_out_balance") && retailerRow.getDouble("calculated_out_balance") > creditLimit) {
                    noActivityReason = "Kindly clear the Outstanding Balance to place order.";
                    txtNoActivities.setText("Kindly clear the Outstanding Balance to place order.");
                    txtNoActivities.setVisibility(View.VISIBLE);
                    txtNoActivities.invalidate();
                    layoutNoActivity.setVisibility(View.VISIBLE);
                    allowOrder = true;
                    allowActivity = false;
                } else {
                    if (allowActivity) {
                        layoutNoActivity.setVisibility(View.GONE);
                        allowOrder = true;
                    } else {
                        layoutNoActivity.setVisibility(View.VISIBLE);
                        txtNoActivities.setText(noActivityReason);
                        txtNoActivities.setVisibility(View.VISIBLE);
                        allowOrder = false;
                    }
                }
            }else{
                if (allowActivity) {
                    layoutNoActivity.setVisibility(View.GONE);
                    allowOrder = true;
                } else {
                    layoutNoActivity.setVisibility(View.VISIBLE);
                    txtNoActivities.setText(noActivityReason);
                    txtNoActivities.setVisibility(View.VISIBLE);
                    allowOrder = false;
                }
            }
            // This block runs last, so the banner and allowOrder finally follow allowActivity
            // alone. Any earlier assignment of allowOrder in this pass is replaced here.
            if (allowActivity) {
                layoutNoActivity.setVisibility(View.GONE);
                allowOrder = true;
            } else {
                layoutNoActivity.setVisibility(View.VISIBLE);
                txtNoActivities.setText(noActivityReason);
                txtNoActivities.setVisibility(View.VISIBLE);
                allowOrder = false;
            }

            // Landmarks never show outstanding.
            if (retailerRow.hasField("is_landmark") && retailerRow.getBoolean("is_landmark"))
                outstandingLayout.setVisibility(View.GONE);
            if (ModulesConfig.IsInstalled("feature_edit_retailer", mContext)) {
                fabRetailerEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OEUser user = OEUser.current(getActivity());
                        // The edit flow adds to the same bundle LoadData was given, so later
                        // reloads see "retailer_id" and "landmark".
                        if (ModulesConfig.IsInstalled("feature_create_retailer_new", mContext)) {
                            bundle.putInt("retailer_id", retailer_id);
                            PartnerCreateStage1 createRetailer = new PartnerCreateStage1();
                            new AppScope(getActivity()).main().startDetailFragment(createRetailer, bundle);
                        } else {
                            try {
                                RetailerStage1 stage1 = new RetailerStage1();
                                if (retailerRow.hasField("is_landmark") && retailerRow.getBoolean("is_landmark"))
                                    bundle.putBoolean("landmark", true);
                                new AppScope(getActivity()).main().startDetailFragment(stage1, bundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                MainActivity.aLog.error("Retailer Edit Failed :" + user.getUsername(), e);
                            }
                        }
                    }
                });
            } else {
                fabRetailerEdit.setVisibility(View.INVISIBLE);
            }
            mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner closes after REFRESH_DELAY ms. The sync starts 500 ms later so
                    // the close animation is not interrupted.
                    mPullToRefreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullToRefreshView.setRefreshing(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        requestRetailerSync();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        aLog.error(e);
                                    }
                                }
                            }, 500);
                        }
                    }, REFRESH_DELAY);
                }
            });

            layoutDistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With no location set and the override feature installed, the user is asked
                    // to set the location, but only when the row has no is_verified field.
                    // Otherwise the map opens at the stored coordinates, which can be 0,0.
                    if (partner_latitude == 0 && partner_longitude == 0 && ModulesConfig.IsInstalled("feature_set_retailer_location_override", mContext)) {
                        if (!retailerRow.hasField("is_verified")) {
                            BaseFragment.ShowCustomAlertDialog(mContext, "Retailer Location Not Set", "Do you want to set the retailer location ?", "YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("id", retailer_id);
                                    if (beatplanid != 0) {
                                        bundle.putInt("beat_plan_id", beatplanid);
                                    }
                                    if (beatscheduleid != 0) {
                                        bundle.putInt("beat_schedule_id", beatscheduleid);
                                    }
                                    new AppScope(mContext).main().startChildFragment(new RetailerStage3(), bundle, true);
                                }
                            }, "NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    } else {
                        String uri = "http://maps.google.com/maps?q=loc:" + partner_latitude + "," + partner_longitude + " (" + retailer_name + ")";
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            // Pinning the Maps activity means a device without Google Maps throws;
                            // the catch turns that into an alert.
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            BaseFragment.ShowAlertDialog(mContext, "Map not found", "Error while initialising google maps. Kindly contact support team.");
                        }
                    }
                }
            });

            if (ModulesConfig.IsInstalled("feature_retailer_contacts", getActivity())) {
                layoutContact.setVisibility(View.VISIBLE);
                layoutContact.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        // A positive server id means the retailer has been synced. Contacts,
                        // meets, influencers and projects all require one.
                        if (retailerRow.getInt("id") > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("parent_id", retailerRow.getInt("id"));
                            bundle.putString("type", "retailer");
                            scope.main().startChildFragment(new ContactsList(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding contacts . . . ");
                        }
                    }
                });
            } else {
                layoutContact.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("module_meets", getActivity())) {
                layoutMeets.setVisibility(View.VISIBLE);
                layoutMeets.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        if (retailerRow.getInt("id") > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("parent_id", retailerRow.getInt("id"));
                            bundle.putString("type", "retailer");
                            scope.main().startChildFragment(new MeetsList(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding contacts . . . ");
                        }
                    }
                });
            } else {
                layoutMeets.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("module_alerts", mContext)) {
                LoadAlerts(mContext);
            } else {
                alertsCard.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_brand_recommendation", mContext) || ModulesConfig.IsInstalled("feature_retailer_template_recommendation", mContext)) {
                RetailerProductRecommendationDB productRecommendationDB = new RetailerProductRecommendationDB(mContext);
                List<OEDataRow> productRows = new ArrayList<>();
                List<OEColumn> columns = new ArrayList<>();
                // Product-level recommendations. A blank recommendation name is shown as
                // 'Default'. Only active products with a product id are included.
                String query = "SELECT 'product' as reco_type, pp.id as prod_id, pp.default_code as prod_code, " +
                        " (CASE WHEN rpr.name = '' THEN 'Default' ELSE rpr.name END) " +
                        " AS name, pp.name as prod_name,  " +
                        " pc.name as categ_name, pb.name as prod_brand, pt.name as prod_family , rpr.mbq as recommendation " +
                        " from retailer_product_recommendation rpr   " +
                        " left join product_product pp on pp.id = rpr.product_id " +
                        " left join product_category pc on pc.id = pp.categ_id " +
                        " left join product_brand pb on pb.id = pp.brand_id " +
                        " left join product_template pt on pt.id = pp.product_tmpl_id " +
                        " where pp.active = 'true' and rpr.retailer_id = " + retailer_id +
                        " and  rpr.product_id > 0";
                columns.add(new OEColumn("reco_type", "recommendation type", BaseFields.varchar(50)));
                columns.add(new OEColumn("prod_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
                columns.add(new OEColumn("prod_code", "Product Code", BaseFields.varchar(50)));
                columns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
                columns.add(new OEColumn("prod_name", "Product Name", BaseFields.varchar(250)));
                columns.add(new OEColumn("categ_name", "Categ Name", BaseFields.varchar(250)));
                columns.add(new OEColumn("prod_brand", "Brand Name", BaseFields.varchar(250)));
                columns.add(new OEColumn("prod_family", "Family Name", BaseFields.varchar(250)));
                columns.add(new OEColumn("recommendation", "reco qty", BaseFields.varchar(250)));
                productRows = productRecommendationDB.parseCustomQuery(query, columns);

                query = "select 'template' as reco_type, pt.default_code as temp_code, " +
                        " (CASE WHEN rpr.name = '' THEN 'Default' ELSE rpr.name END) " +
                        " AS name, " +
                        " pt.name as template_name, pc.name as categ_name, pb.name as prod_brand, count(distinct pp.id) as variant_count, rpr.mbq as recommendation " +
                        " from retailer_product_recommendation rpr  " +
                        " left join product_template pt on pt.id = rpr.template_id " +
                        " left join product_category pc on pc.id = pt.categ_id " +
                        " left join product_product pp on pp.product_tmpl_id = pt.id " +
                        " left join product_brand pb on pb.id = pt.brand_id " +
                        " where pp.active = 'true' and rpr.retailer_id = " + retailer_id +
                        " and  pt.id = rpr.template_id group by pt.id ";
                List<OEDataRow> templateRows = new ArrayList<>();
                List<OEColumn> templateCols = new ArrayList<>();
                templateCols.add(new OEColumn("reco_type", "recommendation type", BaseFields.varchar(50)));
                templateCols.add(new OEColumn("temp_code", "Template Code", BaseFields.varchar(50)));
                templateCols.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
                templateCols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(250)));
                templateCols.add(new OEColumn("categ_name", "Categ Name", BaseFields.varchar(250)));
                templateCols.add(new OEColumn("prod_brand", "Brand Name", BaseFields.varchar(250)));
                templateCols.add(new OEColumn("variant_count", "Variant Count", BaseFields.integer()));
                templateCols.add(new OEColumn("recommendation", "reco qty", BaseFields.varchar(250)));
                templateRows = productRecommendationDB.parseCustomQuery(query, templateCols);


                // The card is hidden only when both the product and the template queries return
                // nothing.
                if (productRows.size() <= 0 && templateRows.size() <= 0) {
                    productRecommendation.setVisibility(View.GONE);
                } else {
                    productRecommendation.setVisibility(View.VISIBLE);
                    productRecommendation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                BeatActivityTypeDB activityTypeDB = new BeatActivityTypeDB(mContext);
                                List<Integer> typeIds = new ArrayList<>();
                                List<OEDataRow> oeRows = activityTypeDB.selectRaw("action_type = 'Order' OR action_type = 'No Order'");
                                for (OEDataRow row : oeRows) {
                                    typeIds.add(row.getInt("id"));
                                }
                                Bundle bundle = new Bundle();
                                bundle.putInt("beat_plan_id", beatplanid);
                                bundle.putInt("retailer_id", retailer_id);
                                bundle.putInt("beat_schedule_id", beatscheduleid);
                                bundle.putInt("territory_id", territory_id);
                                // The type ids are passed as the list's text form, for example
                                // "[3, 7]".
                                bundle.putString("type_ids", typeIds.toString());
                                bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                                bundle.putInt("visit_id", activeVisitID);
                                if(!selectedVCAction.equalsIgnoreCase(""))
                                    bundle.putString("vc_type", selectedVCAction);
                                bundle.putBoolean("checked_in", isCheckedIn);
                                bundle.putBoolean("virtual_call", isVirtualCall);
                                bundle.putBoolean("allowActivity", allowActivity);
                                bundle.putString("noActivityReason", noActivityReason);
                                bundle.putInt("pricelist_id", pricelist_id);
                                bundle.putBoolean("allowOrder", allowOrder);

                                RetailerProductRecommendationList orlist = new RetailerProductRecommendationList();
                                new AppScope(mContext).main().startChildFragment(orlist, bundle, false);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            } else {
                productRecommendation.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_retailer_influencer", getActivity())) {
                layoutInfluencers.setVisibility(View.VISIBLE);
                layoutInfluencers.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        if (retailerRow.getInt("id") > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("parent_id", retailerRow.getInt("id"));
                            bundle.putString("type", "retailer");
                            bundle.putString("called_from", "retailer");
                            bundle.putInt("territory_id", territory_id);
                            scope.main().startChildFragment(new InfluencerList(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding influencers . . . ");
                        }
                    }
                });
            } else {
                layoutInfluencers.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("module_projects", getActivity())) {
                layoutProjects.setVisibility(View.VISIBLE);
                layoutProjects.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        if (retailerRow.getInt("id") > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("parent_id", retailerRow.getInt("id"));
                            bundle.putString("type", "retailer");
                            bundle.putString("called_from", "retailer");
                            bundle.putInt("territory_id", territory_id);
                            scope.main().startChildFragment(new ProjectsList(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding projects . . . ");
                        }
                    }
                });
            } else {
                layoutProjects.setVisibility(View.GONE);
            }

            layoutPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String numberToCall = tvPhone.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numberToCall));
                    startActivity(intent);
                }
            });

            goToNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutPayments.setVisibility(View.GONE);
                    proceedToNext = true;
                    onBackPressed = false;
                    if (isCheckedIn) {
                        if(isVirtualCall)
                            endCallVirtualCall();
                        else{
                            if(retailerCheckOut(true,false))
                                goToNextRetailer();
                        }
                    } else {
                        goToNextRetailer();
                    }
                }
            });

            if (ModulesConfig.IsInstalled("feature_verify_retailer_strict", getActivity())) {
                btnVerify.setVisibility(View.VISIBLE);
                if (ModulesConfig.IsInstalled("feature_verify_retailer", getActivity())) {
                    if (is_landmark_verified) {
                        btnVerify.setText("VERIFIED");
                        btnVerify.setOnClickListener(null);
                    } else {
                        btnVerify.setText("VERIFY");
                        btnVerify.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OEUser user = OEUser.current(getActivity());
                                try {
                                    checkUserForVerification();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MainActivity.aLog.error("Retailer Edit Failed :" + user.getUsername(), e);
                                }
                            }
                        });
                    }
                } else {
                    // Without feature_verify_retailer the button only shows the status and has no
                    // action.
                    if (is_landmark_verified)
                        btnVerify.setText("VERIFIED");
                    else
                        btnVerify.setText("NOT VERIFIED");
                }
                // Landmarks never get the verify button.
                if(retailerRow.getBoolean("is_landmark")){
                    btnVerify.setVisibility(View.GONE);
                }
            } else {
                btnVerify.setVisibility(View.GONE);
            }

            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            Boolean isTeamleader = salesTeamDB.CheckisTeamLead(OEUser.current(mContext).getUserId());
            // Manager verification applies only to unverified outlets. It hides the regular verify
            // and OTP buttons, and only team leads get the verify and reject actions.
            if (!is_landmark_verified && ModulesConfig.IsInstalled("feature_manager_outlet_verify", mContext)) {
                btnVerify.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
                if (isTeamleader) {
                    managerVerificationLayout.setVisibility(View.VISIBLE);
                    managerVerify.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseFragment.ShowAlertDialog(mContext, "Verify " + LabelConfigModel.Retailer,
                                    "Do you want to verify this " + LabelConfigModel.Retailer + "?", "Yes",
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            BaseFragment.PerformAsyncTask(mContext, "Updating " + LabelConfigModel.Retailer, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    // A manager verification marks the outlet verified
                                                    // and stores final_verification {by, date, verified}
                                                    // in verification_json, creating that object when it
                                                    // is missing. It then syncs this retailer.
                                                    OEValues values = new OEValues();
                                                    values.put("is_verified", true);
                                                    if (retailerRow.hasField("verification_json")) {
                                                        try {
                                                            JSONObject verifyJSON = retailerRow.getJSON("verification_json");
                                                            JSONObject manager_verification = new JSONObject();
                                                            manager_verification.put("by", OEUser.current(mContext).getUserId());
                                                            manager_verification.put("date", OEDate.getLocalDay());
                                                            manager_verification.put("verified", true);
                                                            verifyJSON.put("final_verification", manager_verification);
                                                            values.put("verification_json", verifyJSON);
                                                            new RetailerDB(mContext).update(values, retailer_id);
                                                            RetailerService.PerformSingleRetailerSync(getActivity(), retailerRow.getInt("id"), false);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        JSONObject verifyJSON = new JSONObject();
                                                        JSONObject manager_verification = new JSONObject();
                                                        manager_verification.put("by", OEUser.current(mContext).getUserId());
                                                        manager_verification.put("date", OEDate.getLocalDay());
                                                        manager_verification.put("verified", true);
                                                        verifyJSON.put("final_verification", manager_verification);
                                                        values.put("verification_json", verifyJSON);
                                                        new RetailerDB(mContext).update(values, retailer_id);
                                                        RetailerService.PerformSingleRetailerSync(getActivity(), retailerRow.getInt("id"), false);
                                                    }
                                                    return null;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    // The page reloads so the new verified state is used
                                                    // for every gate.
                                                    LoadData(bundle);
                                                    sweetAlertDialog.dismiss();
                                                    return null;
                                                }
                                            });

                                        }
                                    }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                        }
                                    });

                        }
                    });
                    managerReject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRejectReasonPopup(mContext, retailerRow);
                        }
                    });
                } else {
                    managerVerificationLayout.setVisibility(View.GONE);
                }
            } else {
                managerVerificationLayout.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_retailer_status",mContext)) {
                // Suspend is offered for the stored text "null" or any status other than
                // Suspended. The listener is bound even when the button is hidden.
                if (retailerRow.getString("status").equalsIgnoreCase("null") || (retailerRow.hasField("status") && !retailerRow.getString("status").equalsIgnoreCase("Suspended"))) {
                    btnSuspend.setVisibility(View.VISIBLE);
                    btnSuspend.setText("Suspend");
                    btnSuspend.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_dark_grey_bg));
                }else{
                    btnSuspend.setVisibility(View.GONE);
                }
                btnSuspend.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        showSuspendReasonPopup(mContext,retailerRow);
                    }
                });
            }else {
                btnSuspend.setVisibility(View.GONE);
            }

            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back first tries to check out. It navigates only when CheckOutOnBackPress
                    // returns false.
                    if(!CheckOutOnBackPress())
                        navigateOnBackPress();
                }
            }, requireActivity());

            loadTasks(mContext, retailer_id, checkPreviousActionsComplete("task"));

            viewTaskHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("partner_id", retailer_id);
                    bundle.putBoolean("allowActivity", allowActivity);
                    bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                    TasksHome TaskListFragment = new TasksHome();
                    scope.main().startChildFragment(TaskListFragment, bundle, true);
                }
            });

            boolean rmbq_installed = false;

            // Any recommendation-related feature makes the local recommendations subject to the
            // daily refresh below.
            if(ModulesConfig.IsInstalled("feature_retailer_mbq", mContext) ||
                    ModulesConfig.IsInstalled("feature_secondary_suggested_order", mContext) ||
                    ModulesConfig.IsInstalled("feature_retailer_template_recommendation", mContext) ||
                    ModulesConfig.IsInstalled("feature_brand_recommendation", mContext)){
                rmbq_installed = true;
            }

            boolean sync_recommendations = false;
            try {
                if(rmbq_installed && retailer_id > 0){
                    List<OEDataRow> rmbqList = new RetailerProductRecommendationDB(mContext).selectRaw("retailer_id = " + retailer_id+" Order by sync_time DESC limit 1");
                    if(rmbqList.size() > 0){
                        if(rmbqList.get(0).hasField("sync_time")) {
                            long interval = OEDate.getDifferenceInMins(rmbqList.get(0).getString("sync_time"));
                            // Recommendations are refreshed when the newest sync_time is more than
                            // 1440 minutes (24 h) old, when sync_time is missing, or when the
                            // retailer has no rows yet.
                            if (interval > (24 * 60)) {
                                sync_recommendations = true;
                            }
                        }else{
                            sync_recommendations = true;
                        }
                    }else{
                        sync_recommendations = true;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                aLog.performLogging("Retail Reccomendation Check Error", "Error : "+e.getMessage(), Level.SEVERE);
            }

            // RenderPage runs after the fetch on one path and immediately on the other, so every
            // path reaches it.
            if(sync_recommendations) {
                BaseFragment.PerformAsyncTask(mContext, "Fetching Product Recommendation . . ", () -> {
                    if(ModulesConfig.IsInstalled("feature_retailer_template_recommendation", mContext)){
                        RetailerProductRecommendationDB.FetchProductTemplateReccomendation(mContext, retailer_id);
                    }
                    if(ModulesConfig.IsInstalled("feature_retailer_mbq", mContext) ||
                            ModulesConfig.IsInstalled("feature_secondary_suggested_order", mContext) ||
                            ModulesConfig.IsInstalled("feature_brand_recommendation", mContext)){
                        List<Object> ids = new ArrayList<>();
                        ids.add(retailer_id);
                        RetailerProductRecommendationDB.DownloadRetailerProductRecommendation(mContext, ids);
                    }
                    return null;
                }, () -> {
                    // After the fetch, only template recommendations decide whether the card is
                    // shown. This replaces the visibility set from the earlier product and
                    // template check.
                    RetailerProductRecommendationDB productRecommendationDB = new RetailerProductRecommendationDB(mContext);
                    List<OEDataRow> rrRows = new ArrayList<>();
                    List<OEColumn> resColumns = new ArrayList<>();

                    String qry = "select 'template' as reco_type, pt.default_code as temp_code, " +
                            " rpr.name, " +
                            "pt.name as template_name, pc.name as categ_name, pb.name as prod_brand, count(distinct pp.id) as variant_count " +
                            " from retailer_product_recommendation rpr  " +
                            " left join product_template pt on pt.id = rpr.template_id " +
                            " left join product_category pc on pc.id = pt.categ_id " +
                            " left join product_product pp on pp.product_tmpl_id = pt.id " +
                            " left join product_brand pb on pb.id = pt.brand_id " +
                            " where pp.active = 'true' and rpr.retailer_id = " + retailer_id +
                            " and  pt.id = rpr.template_id group by pt.id ";
                    resColumns.add(new OEColumn("reco_type", "recommendation type", BaseFields.varchar(50)));
                    resColumns.add(new OEColumn("temp_code", "Template Code", BaseFields.varchar(50)));
                    resColumns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
                    resColumns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(250)));
                    resColumns.add(new OEColumn("categ_name", "Categ Name", BaseFields.varchar(250)));
                    resColumns.add(new OEColumn("prod_brand", "Brand Name", BaseFields.varchar(250)));
                    resColumns.add(new OEColumn("variant_count", "Variant Count", BaseFields.integer()));
                    rrRows = productRecommendationDB.parseCustomQuery(qry, resColumns);

                    if (rrRows.size() > 0) {
                        productRecommendation.setVisibility(View.VISIBLE);
                        productRecommendation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    BeatActivityTypeDB activityTypeDB = new BeatActivityTypeDB(mContext);
                                    List<Integer> typeIds = new ArrayList<>();
                                    List<OEDataRow> oeRows = activityTypeDB.selectRaw("action_type = 'Order' OR action_type = 'No Order'");
                                    for (OEDataRow row : oeRows) {
                                        typeIds.add(row.getInt("id"));
                                    }

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("beat_plan_id", beatplanid);
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putInt("beat_schedule_id", beatscheduleid);
                                    bundle.putInt("territory_id", territory_id);
                                    bundle.putString("type_ids", typeIds.toString());
                                    bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                                    bundle.putInt("visit_id", activeVisitID);
                                    if(!selectedVCAction.equalsIgnoreCase(""))
                                        bundle.putString("vc_type", selectedVCAction);
                                    bundle.putBoolean("checked_in", isCheckedIn);
                                    bundle.putBoolean("virtual_call", isVirtualCall);
                                    bundle.putBoolean("allowActivity", allowActivity);
                                    bundle.putString("noActivityReason", noActivityReason);
                                    bundle.putInt("pricelist_id", pricelist_id);
                                    bundle.putBoolean("allowOrder", allowOrder);

                                    RetailerProductRecommendationList orlist = new RetailerProductRecommendationList();
                                    new AppScope(mContext).main().startChildFragment(orlist, bundle, false);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }else{
                        productRecommendation.setVisibility(View.GONE);
                    }

                    RenderPage();
                    return null;
                });
            }else{
                RenderPage();
            }

        } catch (Exception e) {
            // Any failure above lands here. The rest of the page setup after the failing step is
            // skipped and the user sees a generic message.
            Toast.makeText(getActivity(), "Error : Contact Support Team.", Toast.LENGTH_LONG).show();
            aLog.error(e);
            e.printStackTrace();
        }
    }

}
