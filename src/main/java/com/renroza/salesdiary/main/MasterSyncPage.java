/*
 * Downloads the app's master data in five AsyncTask stages that always run in the same order:
 * user, location, application, beat, then product. Each stage pulls server tables into local
 * databases and shows its own status text, progress bar and circular button. When a stage
 * succeeds, its onPostExecute starts the next stage only if that stage's flag on the fragment is
 * still false. When a stage fails, its button becomes a retry control for that stage alone, so a
 * successful retry carries the chain on from there. The static MasterSyncInProgress flag goes up
 * when the view is built and comes down when the last stage finishes or the fragment is destroyed.
 * A Firebase Performance trace records elapsed milliseconds at each stage boundary.
 */
package com.renroza.salesdiary.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigDB;
import com.renroza.salesdiary.PartnerInspection.PartnerInspectionService;
import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import com.renroza.salesdiary.RetailerStockAudit.RetailerStockAuditService;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.asset.RequestMasterDB;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.base.ProgressCallback;
import com.renroza.salesdiary.base.auth.SalesDiaryAccountManager;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.beatplan.BeatTravelTypeDB;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.callhistory.CrmCallActionDB;
import com.renroza.salesdiary.callhistory.CrmCaseCategDB;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.daily_goal.DailyGoalService;
import com.renroza.salesdiary.daily_goal.GoalTemplateDB;
import com.renroza.salesdiary.daily_goal.GoalTemplateLineDB;
import com.renroza.salesdiary.deliveryplan.DeliveryplanDB;
import com.renroza.salesdiary.deliveryplan.PickListService;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.device.TermsAndConditionsPopup;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.distributor.DistributorSupplierRelDB;
import com.renroza.salesdiary.distributor.DistributorTypeDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.expensetracker.ExpenseUserMappingDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseService;
import com.renroza.salesdiary.firebase.NotificationDB;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.NoSaleAnalyticsFragment;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.hrleaves.HrActionReasonDB;
import com.renroza.salesdiary.hrleaves.HrCompanyHolidaysDB;
import com.renroza.salesdiary.hrleaves.HrLeaveService;
import com.renroza.salesdiary.hrleaves.HrLeaveTypeDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.influencer.ParentChildRelDB;
import com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB;
import com.renroza.salesdiary.kpi.KPISummary;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.manageterritory.TerritoryService;
import com.renroza.salesdiary.master.ApplicationActionDB;
import com.renroza.salesdiary.master.CompanyConfigDB;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.MobileQueryDB;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.master.SaleChannelsDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.merchandise.LODMerchandiseDB;
import com.renroza.salesdiary.merchandise.MerchandiseDB;
import com.renroza.salesdiary.merchandise.MerchandiseReasonsDB;
import com.renroza.salesdiary.monthlyplan.MonthlyTargetService;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrdersGalleryDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.partnerbill.PartnerBillDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.popmerchandise.PopMerchandiseDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.primaryplan.PrimaryPlanService;
import com.renroza.salesdiary.print.NotificationTemplateDB;
import com.renroza.salesdiary.productcomplaint.ProductComplaintTypeDB;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductMapDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.UserProductFavoritesDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.quotation.QuotationDB;
import com.renroza.salesdiary.registrationwizard.RoleConfigDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.PartnerSequenceDB;
import com.renroza.salesdiary.retailer.ProgramTypeDB;
import com.renroza.salesdiary.customer.CustomerTypeDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetConditionDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterLineDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.salesteam.TeamLevelDB;
import com.renroza.salesdiary.servicemanagement.AssetMasterServiceTypesRel;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.servicemanagement.ServiceTypesDB;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.tasks.TaskTypeDB;
import com.renroza.salesdiary.tasks.TasksDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.teammanagement.TeamManagement;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersService;
import com.renroza.salesdiary.training.ContentService;
import com.renroza.salesdiary.util.PreferenceManager;
import com.renroza.salesdiary.util.RoundedProgressAnimator;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.visits.VisitsDB;
import com.dd.CircularProgressButton;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the five sync tasks as inner classes so they can reach the widgets, flags and trace
 * declared below. Back presses are swallowed while it is shown, so the user leaves only when the
 * product stage navigates away.
 */
public class MasterSyncPage extends BaseFragment {
	public static final String TAG = "MasterSyncPage";
	private View mView;
    /**
     * Static, so it is visible outside this fragment. It is set to true in onCreateView. It goes
     * back to false only in ProductDataSync.onPostExecute, whether that stage succeeded or failed,
     * or in onDestroy.
     */
    public static boolean MasterSyncInProgress = false;
	/**
	 * Completion flag per stage. A stage's success handler checks the next stage's flag before
	 * starting it, so a stage that already succeeded is not run again by the chain. The flags
	 * belong to the fragment instance, so a new instance starts with all of them false.
	 */
	boolean user_synced = false, location_synced=false,application_synced=false,product_synced=false,beat_synced=false;
	/**
	 * One circular button per stage, all in indeterminate mode. Each onPreExecute puts its button
	 * into the busy state, 100 marks success, and -1 marks the error state. On error, a click
	 * listener is attached that re-runs that stage.
	 */
	CircularProgressButton cpb_user, cpb_location, cpb_application, cpb_product, cpb_beat;
	/**
	 * Per-stage bars with a maximum of 100. Each onProgressUpdate animates its bar from the
	 * current value to the number passed as the second publishProgress argument.
	 */
	RoundCornerProgressBar progress_user, progress_location, progress_application, progress_product, progress_beat;
	/**
	 * failed_text is shared by all five stages, so whichever stage finished last decides whether
	 * it is visible. Each status view shows the current step label while its stage runs.
	 */
	TextView failed_text, status_user, status_location, status_application, status_beat, status_product;
	/**
	 * Started in onCreateView and stopped only after the product stage succeeds. Each successful
	 * stage adds a metric holding the milliseconds since starting_time.
	 */
	Trace masterSyncTrace;
	/**
	 * Wall-clock milliseconds when the view was created, used as the base of every trace metric.
	 * For example, a user stage finishing 8000 ms after creation records UserSyncDone as 8000.
	 */
	long starting_time;
	
	@Override
	public String setFragmentTitle() {
		return "Master Sync";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // scope has to exist before the back-press registration and showActionBar, because both go
	    // through scope.main().
	    scope = new AppScope(getActivity());

        // An enabled callback with an empty handler consumes every back press while this
        // fragment's activity is active, so the user cannot back out in the middle of the sync.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                /*do nothing*/

            }
        }, requireActivity());

        mView = inflater.inflate(R.layout.mastersyncscreen, container, false);
        showActionBar();
        
        // Both flags are raised before any task starts. checkingDateTimeWithServer is lowered only
        // in UserDataSync, right after the server date check, and that check runs only when date
        // changes are not allowed.
        MasterSyncInProgress =true;
	    MainActivity.checkingDateTimeWithServer = true;
        
        cpb_user = (CircularProgressButton) mView.findViewById(R.id.btn_syncuserdata);
        cpb_location = (CircularProgressButton)mView.findViewById(R.id.btn_synclocationdata);
        cpb_application = (CircularProgressButton)mView.findViewById(R.id.btn_syncapplicationdata);
        cpb_beat = (CircularProgressButton)mView.findViewById(R.id.btn_syncbeatdata);
        cpb_product = (CircularProgressButton)mView.findViewById(R.id.btn_syncproductdata);

	    status_user = (TextView)mView.findViewById(R.id.mastersync_user_status);
	    status_location = (TextView)mView.findViewById(R.id.mastersync_geo_status);
	    status_application = (TextView)mView.findViewById(R.id.mastersync_app_status);
	    status_beat = (TextView)mView.findViewById(R.id.mastersync_beat_status);
	    status_product = (TextView)mView.findViewById(R.id.mastersync_product_status);

	    progress_user = (RoundCornerProgressBar)mView.findViewById(R.id.mastersync_user_progress);
	    progress_location = (RoundCornerProgressBar)mView.findViewById(R.id.mastersync_geo_progress);
	    progress_application = (RoundCornerProgressBar)mView.findViewById(R.id.mastersync_app_progress);
	    progress_beat = (RoundCornerProgressBar)mView.findViewById(R.id.mastersync_beat_progress);
	    progress_product = (RoundCornerProgressBar)mView.findViewById(R.id.mastersync_product_progress);

	    // All five bars share the grey-blue track and differ only in progress colour. Each is
	    // reset to 0 out of 100 so every sync starts from an empty bar.
	    int grey_blue = ContextCompat.getColor(getActivity(), R.color.sd_grey_blue) ;
	    progress_user.setProgressColor(ContextCompat.getColor(getActivity(),R.color.sd_light_blue));
	    progress_user.setProgressBackgroundColor(grey_blue);
	    progress_user.setMax(100);
	    progress_user.setProgress(0);

	    progress_location.setProgressColor(ContextCompat.getColor(getActivity(), R.color.android_orange_dark));
	    progress_location.setProgressBackgroundColor(grey_blue);
	    progress_location.setMax(100);
	    progress_location.setProgress(0);

	    progress_application.setProgressColor(ContextCompat.getColor(getActivity(), R.color.sd_medium_blue));
	    progress_application.setProgressBackgroundColor(grey_blue);
	    progress_application.setMax(100);
	    progress_application.setProgress(0);

	    progress_product.setProgressColor(ContextCompat.getColor(getActivity(), R.color.calendar_highlighted_day_bg_leave));
	    progress_product.setProgressBackgroundColor(grey_blue);
	    progress_product.setMax(100);
	    progress_product.setProgress(0);

	    progress_beat.setProgressColor(ContextCompat.getColor(getActivity(), R.color.android_yellow));
	    progress_beat.setProgressBackgroundColor(grey_blue);
	    progress_beat.setMax(100);
	    progress_beat.setProgress(0);

	    // With indeterminate mode on, a progress value between 0 and 100 shows a spinner rather
	    // than a partial arc. The 10 and 50 set in the onPreExecute methods therefore only mean
	    // busy.
	    cpb_user.setIndeterminateProgressMode(true);
        cpb_location.setIndeterminateProgressMode(true);
        cpb_beat.setIndeterminateProgressMode(true);
        cpb_application.setIndeterminateProgressMode(true);
        cpb_product.setIndeterminateProgressMode(true);
        // The failure hint stays in whatever visibility the layout gives it until a stage
        // finishes.
        failed_text = (TextView) mView.findViewById(R.id.lbl_failedclick);

        // The trace is tagged with the current user's company key so timings can be grouped per
        // company.
        masterSyncTrace = FirebasePerformance.getInstance().newTrace("MasterSync");
        starting_time = new Date().getTime();
        masterSyncTrace.start();
        masterSyncTrace.putAttribute("ckey", OEUser.current(getActivity()).getCompanyKey());
        
        // Posting to the view's queue delays the first stage until the view is attached, so
        // onPreExecute works on widgets that are in the hierarchy. If starting the task throws,
        // the exception is only printed, and no stage runs and no retry is armed.
        mView.post(new Runnable() {
         @Override
         public void run() {
        	try{
        		new UserDataSync(getActivity()).execute();
        	}catch (Exception e) {
        		e.printStackTrace();
			}
        }
        });
        
        // Quick search is switched off while this screen is up.
        scope.main().AllowQuickSearch(false,null);
        return mView;
	}

	/**
	 * First stage. It re-authenticates, runs the date and device checks, and pulls the user's own
	 * record, labels, team, employees, notifications, configs, beat types, territories, beat plans
	 * and monthly targets. failedStep is set only by the date-time and device checks, so any other
	 * failure reports the last progress label instead.
	 */
	class UserDataSync extends AsyncTask<String, String, Boolean> {
		Context context;
        AppScope scope;

		/**
		 * Name of the check that failed, or null. When it is set, onPostExecute shows it in place
		 * of the last progress label.
		 */
		String failedStep = null;

		public UserDataSync(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
            // A value between 0 and 100 puts the button into its busy state, and the bar goes back
            // to 0 so a retry starts empty.
            cpb_user.setProgress(50);
		    progress_user.setProgress(0f);
            progress_user.setVisibility(View.VISIBLE);

            status_user.setText(" - Initializing");
            status_user.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
            scope = new AppScope(context);
			// Records how long the first stage took to start running after the view was created.
			masterSyncTrace.putMetric("SyncStart", (new Date().getTime() - starting_time));
			try {
                OEUser user = OEUser.current(context);
                // With no stored user the login is skipped and the stage goes straight to the
                // checks.
                if (user != null) {
                    StrongloopWrapper client = new StrongloopWrapper(context);

                    // The App's OE instance is set to null before mobile_login runs with the
                    // stored username, password, phone, OTP, company key, auth type, auth token
                    // and SSO name.
                    publishProgress("role","4");
                    ((App) context.getApplicationContext()).setOEInstance(null);
                    Object response = client.mobile_login(user.getUsername(), user.getPassword(),
                            user.getPhone(), user.getOTP(), user.getCompanyKey(), false, user.getAuthType(), user.getAuthToken(), user.getSSOName());
                    // A response that is not an OEUser counts as a login failure. failedStep is
                    // still null, so the status becomes " - syncing role failed !!".
                    if (!(response instanceof OEUser)) {
                        return false;
                    }
                    // The OEUser returned by the server is passed to updateAccountDetails, so the
                    // stored account reflects the server's copy.
                    SalesDiaryAccountManager.updateAccountDetails(getActivity(), (OEUser) response);
                }

    	        /* This is to check Date-Time with Server*/
                if(!ModulesConfig.IsInstalled("feature_allow_date_change", mContext)){
                    // Skipped when feature_allow_date_change is installed. Otherwise checkDateTime
                    // runs, and checkingDateTimeWithServer is lowered afterwards whatever the
                    // result.
                    publishProgress("date","7");
        	        ServerStatusCheck.checkDateTime(mContext);
        	        MainActivity.checkingDateTimeWithServer= false;
        	        // getBoolean defaults to true, so a missing DateTimeChanged key is treated
        	        // like a changed clock and stops the stage under the "Device Date Time Check"
        	        // step name.
        	        if(MainActivity.pref.getBoolean("DateTimeChanged", true)){
        	            failedStep = "Device Date Time Check";
        	            return false;
        	        }
                }

                publishProgress("device check","8");
                // A true result from checkDeviceAndMockLocations stops the stage and names the
                // device settings check as the failed step.
                if (new AppScope(mContext).main().checkDeviceAndMockLocations(false)) {
                    failedStep = "Device Settings check";
                    return false;
                }


                // The domain limits the user pull to the single row whose id is the logged-in
                // user's id.
                ResUsersDB usersDB = new ResUsersDB(context);
                ODomain domain = new ODomain();
                publishProgress("user","10");
                domain.add("id", "=", OEUser.current(context).getUserId());
                usersDB.getOEInstance().PullFromServer(domain,true);

                // Application actions are pulled only when configurable retailer or distributor
                // actions are on. The pull is filtered to the first locally stored application,
                // and its callback empties the whole local table and returns true.
                if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", mContext) || ModulesConfig.IsInstalled("feature_configurable_distributor_action", mContext))
                {
                    final ApplicationActionDB applicationActionDB = new ApplicationActionDB(context);
                    ODomain appDomain = new ODomain();
                    List<OEDataRow> applications = new ApplicationDB(mContext).select();
                    OEDataRow application = applications.get(0);
                    if (application.hasField("id")) {
                        appDomain.add("app_id", "=", application.getInt("id"));
                        applicationActionDB.getOEInstance().PullFromServer(appDomain, false, new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                                /* NOTE always remove all */
                                applicationActionDB.RemoveAllData();
                                return true;
                            }
                        });
                    }
                }

                // Training content has no progress step of its own, so the bar stays at 10 while
                // it downloads.
                ContentService.downloadContent(context);

                publishProgress("labels","12");
                // Labels and share templates are both filtered by the first application's id, each
                // through its own domain, and each callback empties its table and returns true.
                // With no application row both pulls are skipped, but UpdateLabelConfig still runs
                // on whatever labels are already stored.
                final LabelConfigDB labelConfigDB = new LabelConfigDB(context);
                ODomain appODomain = new ODomain();
                final ShareTemplateDB shareTemplateDB = new ShareTemplateDB(context);
                List<OEDataRow> applications = new ApplicationDB(context).select();
                ODomain appDomain = new ODomain();
                if(applications.size() > 0 && applications.get(0).hasField("id")){
                    // Labels
                    appODomain.add("app_id", "=", applications.get(0).getInt("id"));
                    labelConfigDB.getOEInstance().PullFromServer(appODomain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            labelConfigDB.RemoveAllData();
                            return true;
                        }
                    });
                    // share templates
                    appDomain.add("app_id", "=" , applications.get(0).getInt("id"));
                    shareTemplateDB.getOEInstance().PullFromServer(appDomain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            shareTemplateDB.RemoveAllData();
                            return true;
                        }
                    });
                }
                LabelConfigDB.UpdateLabelConfig(mContext);

                // syncUserTrack runs only while MasterSyncComplete is false. That preference is
                // written only when the product stage succeeds, so later master syncs skip the
                // track download.
                publishProgress("tracks","15");
                scope.main();
                if(!MainActivity.pref.getBoolean("MasterSyncComplete", false))
                    SalesOfficerTrackDB.syncUserTrack(mContext);

                // Team members are synced before the employee pull below, which builds its domain
                // from usersDB.getMembersList() after this sync has run.
                SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                publishProgress("team","20");
                salesTeamDB.SyncSalesTeamMembers(0, true);
                new TeamLevelDB(context).getOEInstance().PullFromServer();

                // Employees are pulled when attendance, mark-attendance or leave is installed.
                // With none of these, both the pull and its progress value of 40 are skipped.
                if(ModulesConfig.IsInstalled("module_attendance", context) || ModulesConfig.IsInstalled("feature_mark_attendance", context) ||ModulesConfig.IsInstalled("module_hr_leave",context)){
                	HrEmployeeDB employeeDB = new HrEmployeeDB(context);
                    ODomain employeeDomain = new ODomain();
                    publishProgress("employee", "40");
                    employeeDomain.add("user_id", "in", usersDB.getMembersList());
                    // Only employee rows whose user_id is one of the listed members are fetched.
                    employeeDB.getOEInstance().PullFromServer(employeeDomain,false);
                }

                publishProgress("Notification", "50");
                NotificationDB.performDownload(context);

                publishProgress("Mobile Query", "55");
                MobileQueryDB.performDownload(mContext);

                // Role config and company config both report 60, so the bar does not move between
                // them.
                publishProgress("Role Config", "60");
                RoleConfigDB.downloadMyRoleConfigs(mContext);

                publishProgress("Comapany Config", "60");
                CompanyConfigDB.downloadMyCompanyConfigs(mContext);


                //	Beat module Configuration
                publishProgress("beat type", "70");
                // Beat plan types and beat travel types are pulled in full with no domain,
                // followed by the JC period download.
                final BeatPlanTypeDB beatPlanTypeDB = new BeatPlanTypeDB(context);
                beatPlanTypeDB.getOEInstance().PullFromServer();
                publishProgress("beat travel type", "75");
                final BeatTravelTypeDB beatTravelTypeDB = new BeatTravelTypeDB(context);
                beatTravelTypeDB.getOEInstance().PullFromServer();

                JcPeriodDB.DownloadJCPeriod(context);

                publishProgress("beat plan", "80");
                // Distributor and van-sales users pull the distributor whose id is their own
                // partner id, the contacts whose parent_id is that id, and then territories.
                // Delivery executives use the parent_id of their locally stored partner row as the
                // distributor id, but still fetch contacts by their own partner id. Everyone else
                // downloads territories only when module_user_territory is installed.
                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || ModulesConfig.IsInstalled("role_vansales", getActivity())) {
                    ODomain query = new ODomain();
                    query.add("id", "=", OEUser.current(getActivity()).getPartnerId().toString());
                    new DistributorDB(getActivity()).getOEInstance().PullFromServer(query);

                    query = new ODomain();
                    query.add("parent_id", "=", OEUser.current(getActivity()).getPartnerId().toString());
                    // The contact callback accepts every result and clears nothing, unlike the
                    // label and action pulls above, which empty their tables.
                    new DistributorContactDB(context).getOEInstance().PullFromServer(query, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) {
                            return true;
                        }
                    });
                    TerritoryService.performTerritoriesDownload(context);

                } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                    ResPartnerDB resPartnerDB = new ResPartnerDB(getActivity());
                    OEDataRow user_partner = resPartnerDB.select(OEUser.current(getActivity()).getPartnerId());
                    // If the partner row is missing locally or has no parent_id, the delivery
                    // executive gets no distributor, contact or territory download here.
                    if(user_partner != null && user_partner.hasField("parent_id")) {
                        ODomain query = new ODomain();
                        query.add("id", "=", user_partner.getInt("parent_id").toString());
                        new DistributorDB(getActivity()).getOEInstance().PullFromServer(query);

                        query = new ODomain();
                        query.add("parent_id", "=", OEUser.current(getActivity()).getPartnerId().toString());
                        new DistributorContactDB(context).getOEInstance().PullFromServer(query, false, new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult result) {
                                return true;
                            }
                        });
                        TerritoryService.performTerritoriesDownload(context);
                    }

                }  else {
                    if(ModulesConfig.IsInstalled("module_user_territory", mContext)) {
                        TerritoryService.performTerritoriesDownload(context);
                    }
                }

                // Beat plans and then monthly targets are synced for every user, after whichever
                // territory branch ran.
                BeatPlanService.performSyncData(context);

                publishProgress("Monthly Plan", "90");
                MonthlyTargetService.performSyncData(context);

                publishProgress("complete", "100");


			} catch (Exception e) {
                // Any exception ends the stage with false. Because failedStep is still null, the
                // status shows the last label published, for example " - syncing team failed !!".
                MainActivity.aLog.error("userMasterSync()->"+e.getMessage());
				return false;
			}
			return true;
		}

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the step label and values[1] must parse as a float, or Float.parseFloat
            // throws on the UI thread. The animation runs from the bar's current value to the new
            // one, for example from 20 to 40 when "employee" is published.
            status_user.setText("syncing " + values[0]);
            progress_user.startAnimation(new RoundedProgressAnimator(progress_user, progress_user.getProgress(), Float.parseFloat(values[1])));
            super.onProgressUpdate(values);
        }

        @Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the software update check runs first, inside its own try so an error
			// there cannot stop the chain. Then the user widgets are marked done and the location
			// stage starts unless it has already succeeded.
			if(result) {
                try{
                    /* This is to check VERSION Updates */
                    int updateStatus = ApplicationDB.CheckSoftwareUpdate(context);
                    ServerStatusCheck.ProcessUpdateStatus(context, updateStatus,false);
                }catch(Exception e){
                    aLog.error("UpgradeCheckError()->"+e.getMessage());
                }

                status_user.setVisibility(View.INVISIBLE);
                cpb_user.setProgress(100);
                cpb_user.setOnClickListener(null);
                user_synced = true;
                failed_text.setVisibility(View.INVISIBLE);
                masterSyncTrace.putMetric("UserSyncDone", (new Date().getTime() - starting_time));
                if (location_synced == false) {
                    new LocationDataSync(context).execute();
                }
				// Background permissions are checked after LocationDataSync has already been
				// started.
				new AppScope(mContext).main().CheckBackgroundPermissions();
			}else {
				// When a named check failed, its label replaces the last progress text, and then "
				// - " and " failed !!" are added around it, giving " - Device Date Time Check
				// failed !!".
				if (failedStep != null) {
					status_user.setText(failedStep);
				}
				status_user.setText(" - "+status_user.getText() + " failed !!");

                // A failed date check also calls checkDateTimeIsCorrect. The match uses the exact
                // step string set in doInBackground, so the two strings must stay identical.
                if("Device Date Time Check".equals(failedStep)){
                	ServerStatusCheck.checkDateTimeIsCorrect(mContext);
                }
				cpb_user.setProgress(-1);
                user_synced = false;
                failed_text.setVisibility(View.VISIBLE);
                // A click resets the button to idle and starts a new UserDataSync. If that run
                // succeeds, the chain continues from the location stage.
                cpb_user.setOnClickListener( new SingleClickListener() {
    				@Override
    				public void onClicked(View view) { // to re-try when fails
    					cpb_user.setProgress(0);
    					new UserDataSync(context).execute();
    				}
    			});
			}
		}
	}

    /**
     * Second stage. It downloads beat territories, then either states with their dependents when
     * retailer locations are set by hand, or the zones referenced by local territories followed by
     * country states.
     */
    class LocationDataSync extends AsyncTask<String, String, Boolean> {
        Context context;
        AppScope scope;

        public LocationDataSync(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            cpb_location.setProgress(10);
            progress_location.setProgress(0f);
            progress_location.setVisibility(View.VISIBLE);

            status_location.setText(" - Initializing");
            status_location.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            scope = new AppScope(context);
            try{


                publishProgress("Territories","30");
                // getDistinctZoneIds below reads ResTerritoryDB after this territory download has
                // run.
                TerritoryService.DownloadBeatTerritories(context);

                if (ModulesConfig.IsInstalled("feature_set_retailer_location_manually", mContext)) {
                    final ResCountryStateDB resCountryStateDB = new ResCountryStateDB(context);
                    resCountryStateDB.DownloadStatesAndDependents();
                }  else {
                    final ResTerritoryDB resTerritoryDB = new ResTerritoryDB(context);
                    List<Integer> zoneIds = resTerritoryDB.getDistinctZoneIds();
                    // With no zone ids, both the zone pull and ResCountryStateDB.PerformSyncData
                    // are skipped, and the bar jumps from 30 straight to 100.
                    if (zoneIds.size() > 0) {
                        publishProgress("zones", "60");
                        final ResZoneDB resZoneDB = new ResZoneDB(context);
                        ODomain zodomain = new ODomain();
                        zodomain.add("id", "in", zoneIds);
                        // Only the zones whose ids appear in the local territories are fetched.
                        resZoneDB.getOEInstance().PullFromServer(zodomain, true);
                        ResCountryStateDB.PerformSyncData(context);
                        publishProgress("complete", "75");
                    }
                }
                publishProgress("complete","100");

            }catch (Exception e){
                MainActivity.aLog.error("LocationDataSync()->"+e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            status_location.setText("syncing " + values[0]);
            progress_location.startAnimation(new RoundedProgressAnimator(progress_location, progress_location.getProgress(), Float.parseFloat(values[1])));
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Success marks location done and starts ApplicationDataSync unless it has already
            // succeeded. Failure adds " failed !!" to the last label and arms a retry that re-runs
            // only this stage.
            if(result) {
                cpb_location.setProgress(100);
                cpb_location.setOnClickListener(null);
                location_synced = true;
                failed_text.setVisibility(View.INVISIBLE);
                status_location.setVisibility(View.INVISIBLE);
                masterSyncTrace.putMetric("LocationSyncDone", (new Date().getTime() - starting_time));
                if (application_synced == false) {
                    new ApplicationDataSync(context).execute();
                }
            }else {
                status_location.setText(" - "+status_location.getText() + " failed !!");
                cpb_location.setProgress(-1);
                location_synced = false;
                failed_text.setVisibility(View.VISIBLE);
                cpb_location.setOnClickListener( new SingleClickListener() {
                    @Override
                    public void onClicked(View view) { // to re-try when fails
                        cpb_location.setProgress(0);
                        new LocationDataSync(context).execute();
                    }
                });
            }
        }
    }



/**
 * Third stage. For every user it pulls sale channels, partner, program, customer and distributor
 * types, brands, CRM call actions, case categories and notification templates. It then pulls
 * module-gated masters such as assets, expenses, disputes, goals, leave types, inspections,
 * merchandise, leads and holidays. Each gate is checked just before its step, so a disabled module
 * also skips that step's progress value.
 */
class ApplicationDataSync extends AsyncTask<String, String, Boolean> {
            Context context;
            AppScope scope;

			public ApplicationDataSync(Context context) {
				this.context = context;
			}
			
			@Override
			protected void onPreExecute() {
                cpb_application.setProgress(50);
                progress_application.setProgress(0f);
                progress_application.setVisibility(View.VISIBLE);

                status_application.setText(" - Initializing");
                status_application.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

            @Override
            protected void onProgressUpdate(String... values) {
                status_application.setText("syncing " + values[0]);
                progress_application.startAnimation(new RoundedProgressAnimator(progress_application, progress_application.getProgress(), Float.parseFloat(values[1])));
                super.onProgressUpdate(values);
            }

			@Override
			protected Boolean doInBackground(String... params) {
                scope = new AppScope(context);
			    try {

                    publishProgress("retailer type","1");
                    final SaleChannelsDB saleChannelsDB = new SaleChannelsDB(context);
                    saleChannelsDB.PerformSyncData();

                    // Both sale channels and partner types are labelled "retailer type", at 1 and
                    // 3.
                    publishProgress("retailer type","3");
                    PartnerTypeDB.PerformSyncData(context);

                    publishProgress("program type","6");
                    ProgramTypeDB.PerformSyncData(context);
                    CustomerTypeDB.PerformSyncData(context);

                    final DistributorTypeDB distributorTypeDB = new DistributorTypeDB(context);
                    publishProgress("Distributor type","8");
                    distributorTypeDB.getOEInstance().PullFromServer();

                    final ProductBrandDB brandDB = new ProductBrandDB(context);
                    publishProgress("brand", "10");
                    brandDB.getOEInstance().PullFromServer();

			    	// Asset Management
			    	if(ModulesConfig.IsInstalled("module_asset_management", getActivity())){
                        publishProgress("Asset", "12");
			    		AssetService.downloadAsset(context);

                        // Bulk asset requests are only touched when asset management is on as
                        // well, and uploadRequests is called before downloadRequests.
                        if(ModulesConfig.IsInstalled("feature_bulk_asset_request", getActivity())){
                            RequestMasterDB.uploadRequests(context);
                            RequestMasterDB.downloadRequests(context);
                        }
			    	}
                    // Salesman Asset
                    if(ModulesConfig.IsInstalled("module_salesman_asset", getActivity())){
                        publishProgress("Asset", "14");
                        SalesmanAssetMasterDB.downloadAssetMaster(context);
                        SalesmanAssetMasterLineDB.downloadAssetMasterLines(context);
                        SalesmanAssetConditionDB.downloadAssetCondition(context);
                    }

                    publishProgress("configuration", "16");
                    CrmCallActionDB.PerformSyncData(context);
                    CrmCaseCategDB.PerformSyncData(context);

                    if(ModulesConfig.IsInstalled("module_expensetracker", getActivity())){
                        publishProgress("expense", "20");
                        // The ExpenseUserMappingDB and SaleExpenseService objects created here are
                        // not kept; the static calls that follow each one do the work.
                        new ExpenseUserMappingDB(context);
                        ExpenseUserMappingDB.SyncUserExpenseMappings(context);

                        new SaleExpenseService();
                        SaleExpenseService.performSyncData(mContext ,true);
                    }

                    if(ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext)) {
                        publishProgress("disputes", "27");
                        StockChangeRequestDB.PerformSyncData(mContext);
                    }

                    if(ModulesConfig.IsInstalled("module_daily_meeting", getActivity())) {
                        publishProgress("goals", "28");
                        new GoalTemplateDB(context).getOEInstance().PullFromServer();
                        new GoalTemplateLineDB(context).getOEInstance().PullFromServer();

                        DailyGoalService.performSyncData(context);
                    }

                    if(ModulesConfig.IsInstalled("module_attendance", getActivity())) {
                        publishProgress("configuration", "30");
                        new HrActionReasonDB(context).getOEInstance().PullFromServer();

                    }

                    // Leave types and the notification template step both publish 38, so the bar
                    // pauses there when leave is on.
                    if(ModulesConfig.IsInstalled("module_hr_leave",context) ) {
                        publishProgress("configuration", "38");
                        HrLeaveTypeDB.PerformSyncData(context);
                    }

                    publishProgress("configuration", "38");
                    new NotificationTemplateDB(mContext).getOEInstance().PullFromServer();

                    if(ModulesConfig.IsInstalled("module_sale_inspection", getActivity())) {
                        publishProgress("inspection", "45");
                        PartnerInspectionService.PerformSyncData(context);
                    }

                    if(ModulesConfig.IsInstalled("module_merchandise", getActivity())) {
                        publishProgress("merchandise", "55");
                        new MerchandiseReasonsDB(context).getOEInstance().PullFromServer();

                        publishProgress("lod merchandise", "60");
                        new LODMerchandiseDB(context).getOEInstance().PullFromServer();
                    }

                    if(ModulesConfig.IsInstalled("module_pop", getActivity())){
                        publishProgress("pop merchandise", "65");
                        new PopMerchandiseDB(context).getOEInstance().PullFromServer();
                    }

                    if (ModulesConfig.IsInstalled("module_leads", getActivity())) {
                        publishProgress("leads", "75");
                        LeadsDB.PerformSyncData(context);
                    }
                    // Company holidays are pulled when either leave or attendance is installed.
                    if (ModulesConfig.IsInstalled("module_hr_leave", context) || ModulesConfig.IsInstalled("module_attendance", context)) {
                        publishProgress("company holidays", "90");
                        new HrCompanyHolidaysDB(context).getOEInstance().PullFromServer();
                    }
                    publishProgress("complete","100");
			    }catch (Exception e){
                    MainActivity.aLog.error("applicationMasterSync()->"+e.getMessage());
                    return false;
			    }

			    return true;
			}

    		@Override
    		protected void onPostExecute(Boolean result) {
    			super.onPostExecute(result);
    			// Success marks the application stage done and starts BeatDataSync unless it has
    			// already succeeded. Failure arms a retry that re-runs only this stage.
    			if(result){
                    cpb_application.setProgress(100);
                    cpb_application.setOnClickListener(null);
                    application_synced = true;
                    failed_text.setVisibility(View.INVISIBLE);
                    status_application.setVisibility(View.INVISIBLE);
                    masterSyncTrace.putMetric("AppSyncDone", (new Date().getTime() - starting_time));
                    if(beat_synced == false){
                        new BeatDataSync(context).execute();
                    }
			    }else {
                    status_application.setText(" - "+status_application.getText() + " failed !!");
                    cpb_application.setProgress(-1);
                    application_synced = false;
                    failed_text.setVisibility(View.VISIBLE);
                    cpb_application.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) {
                            cpb_application.setProgress(0);
                            new ApplicationDataSync(context).execute();
                        }
                    });
                }
    		}
    	}

		/**
		 * Fourth stage. For users who are not team leads it walks every beat plan and pulls that
		 * beat's retailers with their contacts, outstanding balances, merchandise, weekly
		 * indicators and distributor links. After that it covers, with per-step gates, the retail
		 * universe, service requests, stock, attendance, team schedules, focus targets, tasks,
		 * assets, KPIs, analysis and pricelists.
		 */
		class BeatDataSync extends AsyncTask<String, String, Boolean>{
		    Context context;
		    AppScope scope;
		    /**
		     * Filled by the beat-retailer callback for one beat at a time. Before the planogram,
		     * task and pricelist steps it is replaced by every synced retailer id from RetailerDB.
		     */
		    List<Object> synced_retailer_ids;
			public BeatDataSync(Context context) {
				this.context = context;
			}

			@Override
			protected void onPreExecute() {
                cpb_beat.setProgress(50);
                progress_beat.setProgress(0f);
                progress_beat.setVisibility(View.VISIBLE);

                status_beat.setText(" - Initializing");
                status_beat.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

            @Override
            protected void onProgressUpdate(String... values) {
                status_beat.setText("syncing " + values[0]);
                progress_beat.startAnimation(new RoundedProgressAnimator(progress_beat, progress_beat.getProgress(), Float.parseFloat(values[1])));
                super.onProgressUpdate(values);
            }

            @Override
			protected Boolean doInBackground(String... params) {
                scope = new AppScope(context);
                try {
                    publishProgress("beat activity","5");
                    BeatActivityTypeDB.PerformSyncData(context);

                    publishProgress("asset master","10");
                    AssetService.downloadAssetMaster(context);

                    // for promoters
                    if (ModulesConfig.IsInstalled("role_promoter", context)) {
                        publishProgress("promotion outlets","15");
                        BeatPlanRetailerDB.fetchPromotionOutlets(context);
                    }

                    publishProgress("beat schedules","20");
                    // Beat schedules publish 20, which is also the starting point of the
                    // beat-retailer band below.
                    BeatScheduleService.performSyncData(context,true);
                    OEDataRow team_details;
                    final SalesTeamDB salesTeamDB = new SalesTeamDB(getActivity());
                    OEUser user = OEUser.current(context);
                    // teamId is used only by the analysis download near the end. A team lead gets
                    // the id of the sales team whose user_id is the current user; anyone else gets
                    // their default team.
                    int teamId = 0;

                    if (salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                        // Takes the first team row whose user_id matches the current user, after
                        // CheckisTeamLead has just reported that user as a lead.
                        team_details = salesTeamDB.selectRaw("user_id = "+OEUser.current(getActivity()).getUserId()).get(0);
                        teamId = team_details.getInt("id");
                    } else {
                        teamId = OEUser.current(getActivity()).getDefaultTeam();
                    }

                    // The per-beat retailer downloads and the direct dealer sync run only for
                    // users who are not team leads.
                    if (!salesTeamDB.CheckisTeamLead(user.getUserId())) {

                        List<OEDataRow> beats = null;
                        final BeatPlanDB beatPlanDB = new BeatPlanDB(context);

                        // Distributor and delivery-executive users walk every locally stored beat
                        // plan; other users walk only the plans returned by getMyTeamBeatPlans.
                        if(ModulesConfig.IsInstalled("feature_distributor", getActivity()) || ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())){
                            beats = new BeatPlanDB(context).select();
                        } else {
                            beats = beatPlanDB.getMyTeamBeatPlans();
                        }


                        if(beats.size() > 0) {
                            // The loop spreads 40 points over the beats, from 20 up to 60. 40 /
                            // beats.size() is integer division, so 3 beats give 13 each and the
                            // bar reads 33, 46 and 59, while 4 beats give 10 each and reach 60
                            // exactly.
                            float width_step = 40 / beats.size();
                            final BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);

                            publishProgress("beat retailers (1/" + beats.size() + ")", "20.0");
                            float status_field = 20f;
                            int index = 1;

                            for (OEDataRow beat : beats) {
                                // A new list for each beat, so the retailer, contact, balance and
                                // link calls below see only this beat's retailers.
                                synced_retailer_ids = new ArrayList<Object>();
                                /* Get data for a beat */
                                ODomain domain = new ODomain();
                                domain.add("beat_plan_id", "=", beat.getInt("id"));
                                final OEDataRow finalBeat = beat;
                                // The callback first deletes this beat's local retailer links
                                // whose sync_status is 0 and whose error_status is empty. It then
                                // copies each record's retailer_id into synced_retailer_ids. A
                                // record that fails to parse is printed and skipped without
                                // failing the beat.
                                bprdb.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                                    @Override
                                    public boolean SyncHandleCallBack(OdooResult result) {
                                        bprdb.RemoveDataRaw("sync_status =0 and error_status='' and beat_plan_id = "+finalBeat.getInt("id"));

                                        try {
                                            JSONArray records = result.getSyncRecordsJSONArray();
                                            if(records.length() > 0){
                                                for(int indx=0;indx < records.length();indx++){
                                                    try{
                                                        JSONObject beat_plan_retailer = (JSONObject) result.getSyncRecordsJSONArray().get(indx);
                                                        Integer retailer_id = Integer.parseInt(beat_plan_retailer.getString("retailer_id"));

                                                        synced_retailer_ids.add(retailer_id);
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        return true;
                                    }
                                });


                                // The retailer, balance, contact, merchandise and link calls below
                                // read synced_retailer_ids right after the beat-retailer pull
                                // returns, so they cover the ids its callback collected. With no
                                // records the list is empty and the "in" domains carry no ids.
                                final ODomain retailerDomain = new ODomain();
                                retailerDomain.add("id", "in", synced_retailer_ids);
                                new RetailerDB(context).getOEInstance().PullFromServer(retailerDomain, false, new BaseSyncHandleCallBack() {
                                    @Override
                                    public boolean SyncHandleCallBack(OdooResult result) {
                                        return true;
                                    }
                                });

                                if (ModulesConfig.IsInstalled("feature_outstanding", context))
                                    CustomerSupplierBalanceDB.GetOutstandingBalance(context, synced_retailer_ids);


                                ODomain retailer_contact_domain = new ODomain();
                                retailer_contact_domain.add("parent_id", "in", synced_retailer_ids);
                                new ContactDB(context).getOEInstance().PullFromServer(retailer_contact_domain, false, new BaseSyncHandleCallBack() {
                                    @Override
                                    public boolean SyncHandleCallBack(OdooResult result) {
                                        return true;
                                    }
                                });

                                if(ModulesConfig.IsInstalled("module_merchandise", getActivity())){
                                    MerchandiseDB.syncRetailerData(context,synced_retailer_ids);
                                }

                                // Weekly indicators are synced for this one beat id, and
                                // distributor-retailer links for this beat's retailers.
                                List<Object> beatIds = new ArrayList<>();
                                beatIds.add(beat.getInt("id"));

                                BeatScheduleDB.SyncWeeklyIndicator(context, beatIds);
                                DistributorRetailerRelDB.PerformSync(mContext,synced_retailer_ids);


                                // Capped at 60 so the band never passes the "Dealers" step that
                                // follows, which publishes 60.
                                status_field = status_field + width_step;

                                if (status_field > 60f) {
                                    status_field = 60f;
                                }
                                // index starts at 1 and goes up after publishing, so the label
                                // after the first beat again reads (1/n), matching the one
                                // published before the loop. The last beat reads (n/n).
                                publishProgress("beat retailers (" + index + "/" + beats.size() + ")", "" + status_field);
                                index = index + 1;
                            }
                        }

                        publishProgress("Dealers", "60");
                        RetailerService.syncDirectDealers(context);
                    }

                    publishProgress("Sequence","61");
                    // Partner sequences are downloaded for every user, with null as the second
                    // argument.
                    PartnerSequenceDB.DownloadRetailerPartnerSequence(mContext, null);

                    if (!salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                        publishProgress("Retail Universe","62");
                        // The callback forwards the territory download's own progress values
                        // unchanged, so they must keep the label-then-number shape that
                        // onProgressUpdate parses.
                        RetailerService.downloadTerritoryRetailers(context, new ProgressCallback() {
                            @Override
                            public void ProgressCallback(String... values) {
                                publishProgress(values);
                            }
                        });
                    }

                    // DeleteRetailersWithoutBeat runs only after the beat and territory retailer
                    // downloads above have finished.
                    RetailerDB.DeleteRetailersWithoutBeat(mContext);

                    if (ModulesConfig.IsInstalled("module_service_request", context)) {
                        publishProgress("service request","64");
                        ServiceTypesDB.DownloadServiceTypes(context);
                        AssetMasterServiceTypesRel.DownloadAssetServiceTypesRel(context);
                        ServiceRequestsDB.performServiceSync(mContext);
                    }

                    // The planogram step re-syncs merchandise for every synced retailer in
                    // RetailerDB, not just the last beat's list.
                    if(ModulesConfig.IsInstalled("module_merchandise", getActivity())){
                        publishProgress("Planogram","67");
                        RetailerDB retailerDB = new RetailerDB(context);
                        synced_retailer_ids = retailerDB.getSyncedIds();
                        MerchandiseDB.syncRetailerData(context,synced_retailer_ids);
                    }

                    // Retailer Stock
                    if (!salesTeamDB.CheckisTeamLead(user.getUserId()) && ModulesConfig.IsInstalled("feature_retailer_stock", getActivity())) {
                        publishProgress("Retail Stock","70");
                        RetailerProductStockService.performSyncData(context);
                    }

                    // HR Attendance
                    if(ModulesConfig.IsInstalled("module_attendance", context)) {
                        publishProgress("team attendance","72");
                        HrLeaveService.performSync(mContext);

                        HrAttendanceService.performSync(context,false);
                    }

                    // Team leads fetch monthly schedules for all members over the current month.
                    // They also fetch unconfirmed secondary, primary and production orders when
                    // order confirmation is enabled.
                    if (salesTeamDB.CheckisTeamLead(user.getUserId())) {
                        // TEAM SCHEDULES
                        publishProgress("team schedules","75");
                        BeatScheduleDB.ScheduleMonthlyPerformSync(mContext,
                                new ResUsersDB(context).getMembersList(), OEDate.getMonthStartDate(), OEDate.getMonthEndDate(), true);

                        if(ModulesConfig.IsInstalled("feature_allow_confirm_order", context)) {
                            OrdersService.downloadUnconfirmedOrders(mContext);
                            PrimaryOrdersService.downloadUnconfirmedOrders(mContext);
                            ProductionOrdersDB.downloadUnconfirmedOrders(mContext);
                        }
                    }
                    if (ModulesConfig.IsInstalled("feature_focus_product", context)) {

                        publishProgress("team focus target", "78");
                        // Builds the current month's first and last day. Setting DATE to 1 gives
                        // day 1; adding a month and then subtracting a day lands on the last day,
                        // for example day 30 in a 30-day month or day 28 in a 28-day February.
                        Calendar mCalendar = Calendar.getInstance();
                        // The English locale keeps the formatted dates independent of the device
                        // language.
                        SimpleDateFormat date_format = new SimpleDateFormat(OEDate.androidDayFormat, Locale.ENGLISH);
                        mCalendar.set(Calendar.DATE, 1);
                        String start_date = date_format.format(mCalendar.getTime());

                        mCalendar.add(Calendar.MONTH, 1);
                        mCalendar.add(Calendar.DATE, -1);
                        String end_date = date_format.format(mCalendar.getTime());

                        BeatProductTargetDB.PerformSyncData(context, start_date, end_date);
                    }
                    // Refreshes synced_retailer_ids from RetailerDB so the task and pricelist
                    // downloads below cover every synced retailer, not only the last beat's.
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    synced_retailer_ids = retailerDB.getSyncedIds();

                    if (ModulesConfig.IsInstalled("feature_redundant_pricelist_sync", mContext)) {
                        publishProgress("pricelist", "79");
                        retailerDB = new RetailerDB(mContext);
                        synced_retailer_ids = retailerDB.getSyncedIds();
                        PricelistDB.DownloadAllPricelist(context, synced_retailer_ids);
                    }

                    if (ModulesConfig.IsInstalled("feature_retailer_tasks", mContext) || ModulesConfig.IsInstalled("feature_user_tasks", mContext)) {
                        publishProgress("tasks", "80");
                        TasksDB.downloadTaskLines(mContext, synced_retailer_ids, false);
                        final TaskTypeDB taskTypeDB = new TaskTypeDB(context);
                        // Task types are pulled with a null domain, and the callback empties the
                        // table and returns true.
                        taskTypeDB.getOEInstance().PullFromServer(null, false, new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                                taskTypeDB.RemoveAllData();
                                return true;
                            }
                        });
                    }

                    publishProgress("retailer assets", "82");
                    AssetService.performAssetSync(context, true);

                    publishProgress("custom products", "83");
                    ProductMapDB.PerformSyncData(context);

                    publishProgress("vansales", "84");
                    VanSaleDB.performVansalesSync(context, null);

                    // The KPI step runs when either KPI switch is on. It runs the month-to-date
                    // fetch, then looks up the current month's JC period row through
                    // getMonthPeriodId and passes it to fetchKPIDataForUser with the user's
                    // default team.
                    if (ModulesConfig.IsInstalled("module_kpi", context) || ModulesConfig.IsInstalled("feature_new_kpi", context)) {
                        publishProgress("kpi", "85");
                        AnalyticsFragment.fetch_MTD_KPI_Data(context, true);
                        JcPeriodDB periodDB = new JcPeriodDB(mContext);
                        OEDataRow month_period = periodDB.select(JcPeriodDB.getMonthPeriodId(context));
                        KPISummary.fetchKPIDataForUser(OEUser.current(context).getUserId(), OEUser.current(context).getDefaultTeam(), month_period, mContext);
                    }

                    publishProgress("user analysis", "86");
                    int mperiod_id = JcPeriodDB.getMonthPeriodId(context);

                    // config_exists is true only when the first application row has config_json
                    // containing a non-empty "analysis" object. In that case custom analysis runs;
                    // otherwise the no-sales screen's data loads when feature_no_sales is
                    // installed, and the standard analytics download is the fallback.
                    ApplicationDB appDB = new ApplicationDB(mContext);
                    boolean config_exists = false;
                    List<OEDataRow> apps = appDB.select();
                    if(apps.size() > 0) {
                        if(apps.get(0).hasField("config_json")){
                            JSONObject configs = apps.get(0).getJSON("config_json");
                            if(configs.has("analysis")){
                                JSONObject analysisConfigs = configs.getJSONObject("analysis");
                                if(analysisConfigs.length() >  0)
                                    config_exists = true;
                            }
                        }
                    }

                    if (config_exists) {
                        CustomAnalysisPage.DownloadData(mperiod_id, context, teamId,user.getUserId(),0);
                    } else if(ModulesConfig.IsInstalled("feature_no_sales", mContext)) {
                        NoSaleAnalyticsFragment.loadAnalyticsData(mContext, mperiod_id, null);
                    } else {
                        AnalyticsFragment.FetchAnalysisData(mContext, mperiod_id, teamId,user.getUserId());
                    }

                    // Member activities are pulled only when team management is off and the user
                    // is not a team lead.
                    if (!ModulesConfig.IsInstalled("module_manage_team", getActivity())) {
                        if (!salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                            publishProgress("member activities","90");
                            BeatOrdersService.performSyncMemberActivity(mContext, user.getUserId());
                        }
                    }

                    if(ModulesConfig.IsInstalled("module_projects", mContext)) {
                        publishProgress("projects", "92");
                        ProjectsDB projectsDB = new ProjectsDB(mContext);
                        projectsDB.PerformFullSync();
                    }

                    if(ModulesConfig.IsInstalled("module_influencer", mContext)) {
                        publishProgress("influencers", "94");
                        InfluencersDB influencersDB = new InfluencersDB(mContext);
                        influencersDB.PerformFullSync();
                    }

                    // Linked partner relations are synced for every user, followed by alerts when
                    // that module is installed.
                    publishProgress("linked partners", "95");
                    ParentChildRelDB parentChildRelDB = new ParentChildRelDB(mContext);
                    parentChildRelDB.PerformFullSync();

                    // Alerts Sync
                    if(ModulesConfig.IsInstalled("module_alerts", mContext)) {
                        publishProgress("alerts", "97");
                        new AlertsService().downloadAlertLines(mContext);
                    }

                    // Retailer Pricelist
                    publishProgress("partner pricelist", "98");
                    // Retailer pricelists are downloaded for every user with null as the second
                    // argument, as the last step before completion.
                    PricelistDB.DownloadRetailerPricelist(context, null);

                    publishProgress("complete", "100");

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception fails the whole stage and is logged under BeatMasterSync,
                    // while the status keeps the last label published.
                    MainActivity.aLog.error("BeatMasterSync()->" + e.getMessage());
                    return false;
                }
				return true;
			}

			@Override
			protected void onPostExecute(Boolean bool) {
				super.onPostExecute(bool);
				// Success marks the beat stage done and starts ProductDataSync unless it has
				// already succeeded. Failure adds " failed !!" to the last label and arms a retry
				// that re-runs only this stage.
				if(bool)
				{
                    cpb_beat.setProgress(100);
                    cpb_beat.setOnClickListener(null);
                    beat_synced = true;
                    failed_text.setVisibility(View.INVISIBLE);
                    status_beat.setVisibility(View.INVISIBLE);
                    masterSyncTrace.putMetric("BeatSyncDone", (new Date().getTime() - starting_time));
                    if(!product_synced) {
                        new ProductDataSync(context).execute();
                    }
				}else {
                    status_beat.setText(" - "+status_beat.getText() + " failed !!");
                    cpb_beat.setProgress(-1);
                    beat_synced = false;
                    failed_text.setVisibility(View.VISIBLE);
                    cpb_beat.setOnClickListener( new SingleClickListener() {
                        @Override
                        public void onClicked(View view) { // to re-try when fails
                            cpb_beat.setProgress(0);
                            new BeatDataSync(context).execute();
                        }
                    });
                }
			}
		}

		/**
		 * Last stage. It pulls product masters, then either a distributor sync or per-territory
		 * products. It continues with loadout supplier products, schemes, audits, competitors,
		 * deliveries, orders, pricelists, targets, taxes, assets and notifications. Its
		 * onPostExecute ends the master sync: on success it records completion in preferences and
		 * moves to the home or team screen.
		 */
		public class ProductDataSync extends AsyncTask<String, String, Boolean>{
		    Context context;
            AppScope scope;
			public ProductDataSync(Context context) {
				this.context = context;
			}

			@Override
			protected void onPreExecute() {
                cpb_product.setProgress(50);
                progress_product.setProgress(0f);
                progress_product.setVisibility(View.VISIBLE);

                status_product.setText(" - Initializing");
                status_product.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}


            @Override
            protected void onProgressUpdate(String... values) {
                status_product.setText("syncing " + values[0]);
                progress_product.startAnimation(new RoundedProgressAnimator(progress_product, progress_product.getProgress(), Float.parseFloat(values[1])));
                super.onProgressUpdate(values);
            }
		
			@Override
			protected Boolean doInBackground(String... params) {
                scope = new AppScope(context);
				try {

                    publishProgress("category","5");
					final ProductCatagoryDB productCatagory = new ProductCatagoryDB(context);
					productCatagory.getOEInstance().PullFromServer();

                    publishProgress("complaint type","10");
                    final ProductComplaintTypeDB productComplaintTypeDB = new ProductComplaintTypeDB(context);
                    productComplaintTypeDB.getOEInstance().PullFromServer();

                    final ProductUomDB uomDB = new ProductUomDB(context);
                    publishProgress("UOM","15");
                    uomDB.getOEInstance().PullFromServer(true);

					// Read once and used twice: in the branch test below and to decide whether
					// territory products are wiped first.
					Boolean tooManyProducts = ModulesConfig.IsInstalled("feature_too_many_products", mContext);

                    publishProgress("product master","20");
					// ProductsDB reports its own progress through the callback, which forwards it
					// unchanged, so the second value must always be numeric.
					ProductsDB.PerformSyncData(context, new ProgressCallback() {
						@Override
						public void ProgressCallback(String... values) {
							publishProgress(values);
						}
					});

                    SalesTeamDB salesTeamDB = new SalesTeamDB(getActivity());

                    // The distributor branch runs when module_territory_product is off, or when
                    // the user is a team lead and feature_too_many_products is off. Otherwise
                    // territory products are fetched. For example, a user who is not a lead and
                    // has the module on always takes the territory branch, and so does a lead once
                    // too-many-products is on.
                    if(!ModulesConfig.IsInstalled("module_territory_product", getActivity()) || !(tooManyProducts || !salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId()))){

                        publishProgress("distributor","50");

                        // DistributorDB.performSync gets true for team leads, or when neither
                        // primary plan nor primary order is installed, and false otherwise.
                        if(salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId()) || ((!ModulesConfig.IsInstalled("module_primary_plan", getActivity())) && (!ModulesConfig.IsInstalled("module_primary_order", getActivity())))) {
                            DistributorDB.performSync(mContext, true);
                        } else{
                            DistributorDB.performSync(getActivity(), false);
                        }

                    }else {

                        publishProgress("product", "30");

                        final ResTerritoryDB resTerritoryDB = new ResTerritoryDB(context);

						/* Remove the existing records and do the full sync for territory products */
                        if(tooManyProducts) {
                            Log.d("product_territory", "Removing old territory products ");
                            TerritoryProductDB territoryProductDB = new TerritoryProductDB(mContext);
                            territoryProductDB.delete();
                        }
                        List<Object> territories = resTerritoryDB.getMyTerritoryIDs();

                        if (territories.size() > 0) {
                            // Spreads 40 points upward from 30, half after each territory's
                            // products and half after the product batch. Both divisions are
                            // integer, so 3 territories give a wstep of 13 and a half step of 6,
                            // reaching 42, 54 and 66. With more than 40 territories wstep is 0 and
                            // the bar stays at 30.
                            int wstep = 40 / territories.size();
                            float wstep_secondary_status = wstep / 2;
                            float status_field = 30f;
                            int territoryIndex = 0;
                            for (Object territory_id : territories) {
                                territoryIndex = territoryIndex + 1;
                                // Each territory publishes three times: before its download, after
                                // its territory products, and after the product batch.
                                publishProgress("territory product (" + territoryIndex + "/" + territories.size() + ")", "" + status_field);

                                List<Object> territory_list = new ArrayList<Object>();
                                territory_list.add(territory_id);

                                if (ModulesConfig.IsInstalled("module_territory_product", mContext)) {
                                	/* PRODUCTS FOR TERRITORY */
                                    TerritoryProductDB.DownloadTerritoryProducts(getActivity(), territory_list);
                                }
                                status_field = status_field + wstep_secondary_status;
                                publishProgress("territory product (" + territoryIndex + "/" + territories.size() + ")", "" + status_field);

                                // DownloadProductsInBatch takes no territory argument and is
                                // called once for each territory.
                                ProductsDB.DownloadProductsInBatch(getActivity());
                                status_field = status_field + wstep_secondary_status;
                                publishProgress("territory product (" + territoryIndex + "/" + territories.size() + ")", "" + status_field);

                            }
                        }
                    }

                    // Loadout has its own try, so a failure here is printed and the stage carries
                    // on to schemes.
                    try {
                        if(ModulesConfig.IsInstalled("role_vansales", context) || ModulesConfig.IsInstalled("feature_take_po", context)){
                            publishProgress("loadout", "83");
                            DistributorDB distributorDB;
                            OEDataRow distributorPartner = null;
                            // Delivery executives find their distributor through the parent_id of
                            // their own partner row. Distributor and van-sales users look up the
                            // distributor whose id is their own partner id. Any other user with
                            // feature_take_po has no distributor row and falls through to the
                            // company supplier.
                            if (ModulesConfig.IsInstalled("feature_delivery_executive", context)) {
                                ResPartnerDB partnerDB = new ResPartnerDB(context);
                                OEDataRow userPartner = partnerDB.select(OEUser.current(context).getPartnerId());
                                if (userPartner != null){
                                    distributorDB = new DistributorDB(context);
                                    distributorPartner = distributorDB.select(userPartner.getInt("parent_id"));
                                }

                            } else if (ModulesConfig.IsInstalled("feature_distributor",context) || ModulesConfig.IsInstalled("role_vansales", context)) {
                                distributorDB = new DistributorDB(context);
                                distributorPartner = distributorDB.select(OEUser.current(context).getPartnerId());
                            }
                            int supplierId = 0;

                            // The distributor's supplier_id is used when present and positive.
                            // Otherwise the supplier whose id is the first company's partner id is
                            // used. If that supplier is absent, supplierId stays 0 and the
                            // supplier download is skipped.
                            if(distributorPartner != null && distributorPartner.hasField("supplier_id") && distributorPartner.getM2ORecord("supplier_id").getID() > 0){
                                supplierId = distributorPartner.getM2ORecord("supplier_id").getID();
                            } else {
                                ResCompanyDB resCompanyDb = new ResCompanyDB(context);
                                OEDataRow companyRow = resCompanyDb.select().get(0);
                                SupplierDB supplierDB = new SupplierDB(context);
                                OEDataRow supplier = supplierDB.select(companyRow.getM2ORecord("partner_id").getID());
                                if(supplier != null && supplier.hasField("id"))
                                    supplierId = supplier.getInt("id");

                            }
                            if(supplierId > 0) {
                                publishProgress("supplier", "84");
                                // download company products also
                                List<Object> territory_list = new ArrayList<>();
                                // The supplier id is passed as a one-element list to
                                // DownloadDistributorTerritoryProducts.
                                territory_list.add(supplierId);
                                TerritoryProductDB.DownloadDistributorTerritoryProducts(context,territory_list);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    publishProgress("schemes","85");
                    // Schemes are synced for every user with both numeric arguments set to 0,
                    // followed by partner chains.
                    SaleSchemeService.performFullSync(context, 0, 0);

                    ResPartnerChainDB.performSync(mContext);

                    if(ModulesConfig.IsInstalled("feature_retail_audit", getActivity()) || ModulesConfig.IsInstalled("feature_supplier_audit", getActivity())) {
                        publishProgress("Audits", "86");
                        RetailerAuditService.SyncAudits(mContext, 0, 0);
                    }

                    publishProgress("competitors","87");
                    // Competitors and their products are pulled in full for every user.
                    CompetitorDB competitorDB = new CompetitorDB(mContext);
                    competitorDB.getOEInstance().PullFromServer();

                    CompetitorProductDB competitorProductDB = new CompetitorProductDB(mContext);
                    competitorProductDB.getOEInstance().PullFromServer();

                    if(ModulesConfig.IsInstalled("feature_advanced_retailer_stock_audit", mContext)) {
                        publishProgress("Stock Audits","88");
                        RetailerStockAuditService.SyncAudits(mContext, 0);
                    }

                    // When feature_invoice_delivery_plan is installed it is used instead of
                    // module_delivery_plan, so picklists are fetched only on the plain
                    // delivery-plan path.
                    if(ModulesConfig.IsInstalled("feature_invoice_delivery_plan", getActivity())) {
                        publishProgress("invoice deliveries","89");
                        InvoiceDeliveryPlanDB.performSyncData(context);
                    } else if(ModulesConfig.IsInstalled("module_delivery_plan", getActivity())) {
                        publishProgress("deliveries","89");
                        DeliveryplanDB.performSyncData(context);

                        publishProgress("picklist","90");
                        PickListService.performSyncData(context);
                    }

                    // The distributor-supplier list is needed by any of three features: primary
                    // distributor change, business groups, or selecting the invoice supplier on
                    // secondary orders.
                    if (ModulesConfig.IsInstalled("feature_primary_change_distributor", mContext) ||
                            ModulesConfig.IsInstalled("feature_business_groups", mContext) ||
                            ModulesConfig.IsInstalled("feature_secondary_select_invoice_supplier", mContext)) {
                        publishProgress("distributor supplier list","91");
                        DistributorSupplierRelDB.PerformSync(mContext);
                    }

                    if(ModulesConfig.IsInstalled("feature_retailer_requests", mContext)) {
                        publishProgress("Requests","92");
                        OutletChangeRequestDB.performSyncData(mContext, true);
                    }

                    if(ModulesConfig.IsInstalled("module_visits", mContext)) {
                        publishProgress("visits","92");
                        VisitsDB.PerformSyncData(context, true);
                    }

                    if(ModulesConfig.IsInstalled("module_meets", mContext)) {
                        publishProgress("meets","92");
                        MeetsDB.PerformSyncData(context);
                    }

                    publishProgress("supplier details","92");
                    SupplierDB.PerformSyncData(context);

                    // Primary orders and plans, and tertiary orders further down, are synced only
                    // for users who are not team leads and when team management is off.
                    if ((!ModulesConfig.IsInstalled("module_manage_team", getActivity())) && !salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                        if (ModulesConfig.IsInstalled("module_primary_plan", getActivity()) || ModulesConfig.IsInstalled("feature_take_po", getActivity())) {
                            publishProgress("primary orders","94");
                            PrimaryOrdersService.performSyncData(context);

                            publishProgress("primary plan","96");
                            PrimaryPlanService.performSyncData(getActivity());
                        }
                    }

                    if(ModulesConfig.IsInstalled("feature_purchase_order", context)) {

                        publishProgress("MT orders","96");
						OrdersService.DownloadMTRetailOrders(context);

                        publishProgress("purchase orders","96");
						ProductionOrdersDB.performSyncData(context,null);
                    }
                    if(ModulesConfig.IsInstalled("module_spr", context)) {
                        publishProgress("SPR","96");
                        ProductionOrdersDB.DownloadSPR(mContext,null);
                    }
                    if(ModulesConfig.IsInstalled("module_quotation", context)) {
                        publishProgress("Quotes","96");
                        QuotationDB.PerformSyncData(mContext);
                    }

                    if(ModulesConfig.IsInstalled("feature_order_invoice", context)){
                        publishProgress("invoices","96");
                    	AccountInvoicesDB.performSyncData(context, null);
					}

                    publishProgress("orders gallery","96");
                    OrdersGalleryDB.downloadOrdersGallery(context, null);

                    publishProgress("invoices gallery","96");
                    OrdersGalleryDB.downloadInvoiceGallery(context, null);

                    
                    if (!ModulesConfig.IsInstalled("module_manage_team", getActivity()) && !salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                        if (ModulesConfig.IsInstalled("module_tertiary_order", context) || ModulesConfig.IsInstalled("feature_take_to", context)) {
                            publishProgress("tertiary sales","96");
                            TertiaryOrdersService.performSyncData(getActivity());
                        }
                    }

                    if (ModulesConfig.IsInstalled("module_profiling", getActivity())) {
                        publishProgress("surveys", "96");
                        // Profiling syncs whenever its module is on. The flag passed is false for
                        // users who are not leads and have team management off, and true for
                        // everyone else.
                        if ((!ModulesConfig.IsInstalled("module_manage_team", getActivity())) && !salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                            ProfilingService.PerformSyncData(getActivity(), false);
                        } else {
                            ProfilingService.PerformSyncData(getActivity(), true);
                        }
                    }

                    // Territory and distributor pricelists are downloaded for every user.
                    publishProgress("price list","97");
                    //////////////Pricelist Download Setups///////////////////////////////
                    PricelistDB.DownloadTerritoryPricelist(context);
                    PricelistDB.DownloadDistributorPricelist(context);

                    if (ModulesConfig.IsInstalled("feature_product_catelog", getActivity())) {
                        publishProgress("catalog","98");
                        ProductCatelogDB productCatelogDB = new ProductCatelogDB(context);
                        ODomain domain = new ODomain();
                        // Only active catalog entries are pulled.
                        domain.add("active","=",true);
                        productCatelogDB.getOEInstance().PullFromServer(domain, false);
                    }

					/* Target Master Sync */
                    publishProgress("targets","99");
                    TargetMasterDB.getCurrentPeriodTarget(context);

                    publishProgress("product tax","99");
                    TaxMasterDB.PerformSyncData(context);

                    if(ModulesConfig.IsInstalled("module_partner_bill", context)){
                        publishProgress("Partner Bills","99");
                        PartnerBillDB.PerformSyncData(mContext);
                    }

                    // Salesman asset master data is used when that module is installed; otherwise
                    // van assets download only the asset master.
                    if(ModulesConfig.IsInstalled("module_salesman_asset", context)){
                        publishProgress("user assets","99");
                        SalesmanAssetMasterDB.downloadAssetMasterData(context);
                    } else if(ModulesConfig.IsInstalled("feature_van_asset", context)){
                        publishProgress("user assets","99");
                        SalesmanAssetMasterDB.downloadAssetMaster(context);
                    }

                    // Distributor audits are synced only for users who are not team leads.
                    if(!salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId()) && ModulesConfig.IsInstalled("module_distributor_audit", context)) {
                        publishProgress("audits","99");
                        AuditDB.performAuditSync(context);
                    }

                    if(ModulesConfig.IsInstalled("feature_user_product_combo", mContext) || ModulesConfig.IsInstalled("feature_primary_user_product_combo", mContext)){
                        UserProductFavoritesDB.performSync(context);
                    }

                    if (ModulesConfig.IsInstalled("feature_refresh_distributors", mContext)) {
                        DistributorDB.RefreshDistributors(mContext);
                    }
                    // Every local notification in the "Master Sync" category is marked as action
                    // performed, opened and shown, using a new config object when config_json is
                    // null, and then notifications are uploaded. Any error here is printed and
                    // does not fail the stage.
                    try{
                        NotificationDB notificationDB = new NotificationDB(context);
                        List<OEDataRow> notifications = notificationDB.selectRaw("category = 'Master Sync'");
                        for(OEDataRow notification : notifications){
                            OEValues notification_update = new OEValues();
                            JSONObject configs = notification.getJSON("config_json");
                            if(configs == null){
                                configs = new JSONObject();
                            }
                            configs.put("action_performed",true);
                            configs.put("opened",true);
                            configs.put("shown",true);
                            notification_update.put("config_json",configs);
                            notificationDB.update(notification_update,notification.getInt("id"));
                        }
                        NotificationDB.performUpload(context);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    publishProgress("complete","100");
				}catch(Exception e)
				{
                    // Any other exception fails the stage and is logged under ProductMasterSync.
                    MainActivity.aLog.error("ProductMasterSync()->"+e.getMessage());
					e.printStackTrace();
					return false;
				}

               return true;
			}
			
			@Override
			protected void onPostExecute(Boolean bool) {
				super.onPostExecute(bool);
                // Lowered before the result is checked, so a failed last stage also ends the
                // in-progress state while its retry button waits.
                MasterSyncInProgress =false;
				if(bool) {
					scope.main();
					// Once written, MasterSyncComplete makes later runs of UserDataSync skip the
					// user track download.
					SharedPreferences.Editor edit = MainActivity.pref.edit();
					edit.putBoolean("MasterSyncComplete", true);
					edit.apply();
					edit.commit();

					PreferenceManager preferenceManager = new PreferenceManager(context);
					// Stores the current date as the last beat update time.
					preferenceManager.setLastBeatUpdateTime(OEDate.getDate());
                    cpb_product.setProgress(100);
                    cpb_product.setOnClickListener(null);
                    status_product.setVisibility(View.INVISIBLE);
                    product_synced = true;
                    // The drawer is unlocked and the trace is stopped only here, after every stage
                    // has succeeded.
                    scope.main().lockDrawer(false);
                    masterSyncTrace.putMetric("ProdSyncDone", (new Date().getTime() - starting_time));
                    masterSyncTrace.stop(); 
                    
                    // To check if Terms and Conditions of the Application are Modified
                    TermsAndConditionsPopup.CheckTermsAndConditions(context);
                    
                    // When advancedsetup is set (default MainActivity.AdvancedSetup), the team
                    // management screen opens. Otherwise the drawer is enabled, mainDashboard is
                    // set to null, and the home fragment starts.
                    scope.main();
                    if(MainActivity.pref.getBoolean("advancedsetup", MainActivity.AdvancedSetup))
                       scope.main().startChildFragment(new TeamManagement(), null, false);
                    else {
                        ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                        scope.main();
                        MainActivity.mainDashboard = null;
                        scope.main().startHomeFragment();
                    }

                    // The software update check runs again here, after navigation, inside its own
                    // try so an error is only logged.
                    try{

                        /* This is to check VERSION Updates */
                        int updateStatus = ApplicationDB.CheckSoftwareUpdate(context);
                        ServerStatusCheck.ProcessUpdateStatus(context, updateStatus,false);
                    }catch(Exception e){
                        aLog.error("UpgradeCheckError()->"+e.getMessage());
                    }

				}else {
                    // Unlike the other stages no " - " prefix is added, so a failure reads, for
                    // example, "syncing schemes failed !!".
                    status_product.setText(status_product.getText() + " failed !!");
                    cpb_product.setProgress(-1);
                    product_synced = false;
                    failed_text.setVisibility(View.VISIBLE);
                    cpb_product.setOnClickListener( new SingleClickListener() {
                        @Override
                        public void onClicked(View view) { // to re-try when fails
                            cpb_product.setProgress(0);
                            new ProductDataSync(context).execute();
                        }
                    });
                }
			}
		}
		
	/**
	 * Empty: a sync requested through this hook does nothing on this page.
	 */
	@Override
	public void requestSync() {

	}
	
	@Override
	public void raiseSyncFinish(Context context, Intent data) {

	}
	
	/**
	 * Returns null, as drawerMenus below also does.
	 */
	@Override
	public Object databaseHelper(Context context) {

		return null;
	}
	
	/**
	 * An error while showing the action bar is printed and ignored, so onCreateView carries on.
	 */
	private void showActionBar() {
		try{
            scope.main().getSupportActionBar().show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		
		return null;
	}

    /**
     * Clears the in-progress flag when the fragment is destroyed, without cancelling any stage
     * task that is still running.
     */
    @Override
    public void onDestroy() {
        MasterSyncInProgress =false;
        super.onDestroy();
    }

}
