/*
 * Runs a four-stage data sync for a sales beat, one stage after another, when this screen opens,
 * then moves on to the next screen. The stages are: upload local retailer, shelf and beat changes;
 * download the monthly beat schedule; refresh beat plans, their retailers and team activities;
 * then refresh territories and their products. Each stage is an AsyncTask whose onPostExecute
 * starts the next stage on success, or turns its progress button into a retry control on failure.
 * The stages share the fragment's fields: syncDate comes from the screen title, and beat_plan_ids
 * is filled by the schedule stage and read by the two stages after it.
 */
package com.renroza.salesdiary.beatschedule;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisService;
import com.dd.CircularProgressButton;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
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
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeatSyncPage extends BaseFragment {

    /**
     * Each label shows the progress text published by one stage: beat retailers, upload and
     * territory. failed_text is shown whenever a stage fails.
     */
    TextView label_beatretailer, label_uploadchanges, label_territorychanges, failed_text;
    /**
     * beat_plan_ids stays null until BeatScheduleDownload succeeds. completed_retailer_ids is
     * replaced on each retailer download and grows one page of ids at a time.
     */
    List<Object> beat_plan_ids, completed_retailer_ids;
    /**
     * Day string in OEDate.androidDayFormat, derived from title in onCreateView. It stays null if
     * parsing the title fails.
     */
    String syncDate;
    /**
     * Beat plans whose retailer rows must be downloaded again, rebuilt on each run of
     * BeatRetailerDownloadTask.
     */
    List<Object> updated_beat_ids;
    /**
     * Territories whose products must be downloaded again, rebuilt by ProductDataSync only when at
     * least one territory is found.
     */
    List<Object> updated_territory_ids;
    /**
     * Screen opened after the last stage succeeds or when the user skips. It is chosen from the
     * arguments in onCreateView.
     */
    Fragment nextFragment;
    String title;
    /**
     * A stage sets its flag to true on success. The stage before it starts it only while its flag
     * is false, so a retried stage does not start a stage that already finished.
     */
    boolean user_synced = false, location_synced = false, application_synced = false, product_synced = false;
    Button btn_skipsync;
    /**
     * These buttons follow CircularProgressButton's progress states: 0 is idle, 50 shows the
     * spinner (indeterminate mode), 100 is complete and -1 is error.
     */
    CircularProgressButton cpb_user, cpb_location, cpb_application, cpb_product;
    private View mView;
    Bundle bundle;
    public static final BaseLogger aLog = BaseLogger.getLogger("BeatSyncPage");
    public static final String TAG = "BeatSyncPage";


    /**
     * Creates the retailer id list here so it is never null before the first retailer download
     * replaces it.
     */
    public BeatSyncPage(){
        completed_retailer_ids = new ArrayList<Object>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bundle = getArguments();

        scope = new AppScope(getActivity());
        scope.main().setOnBackPressed(null, null);
        mView = inflater.inflate(R.layout.beatsyncscreen, container, false);
        // With "called_from_home", title is set to today's date, as in the last branch.
        if(bundle != null && bundle.containsKey("sync_date")){
            // The sync_date value must be in OEDate.androidDisplayDayFormat, because it is parsed
            // back with that format below to build syncDate.
            title = bundle.getString("sync_date");
            scope.main().setTitle("Beat Sync for " + title);
            nextFragment = new BeatScheduleList();
        }else if(bundle != null && bundle.containsKey("called_from_home") && bundle.getBoolean("called_from_home")){
            // Started from home: sync today's beats and return to the dashboard. The action bar
            // title is left unchanged in this branch.
            title = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).format(Calendar.getInstance().getTime());
            nextFragment = new DashboardFragment();
        }else{
            Calendar now = Calendar.getInstance();
            title = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).format(now.getTime());
            nextFragment = new BeatScheduleList();
        }
        try {
            // Converts the display-format title to the day format the local schedule queries use.
            // Any parse error is only printed, and syncDate stays null.
            Date dateTodayForServer = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).parse(title);
            syncDate = new SimpleDateFormat(OEDate.androidDayFormat).format(dateTodayForServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        cpb_user = (CircularProgressButton) mView.findViewById(R.id.btn_syncuserdata);
        cpb_location = (CircularProgressButton) mView.findViewById(R.id.btn_synclocationdata);
        cpb_application = (CircularProgressButton) mView.findViewById(R.id.btn_syncapplicationdata);
        cpb_product = (CircularProgressButton) mView.findViewById(R.id.btn_syncproductdata);

        label_beatretailer = (TextView) mView.findViewById(R.id.label_beatretailersync);
        label_uploadchanges = (TextView) mView.findViewById(R.id.label_uploadretailersync);
        label_territorychanges = (TextView) mView.findViewById(R.id.label_territorysync);

        // Indeterminate mode makes setProgress(50) in each stage's onPreExecute show a spinning
        // state instead of a partial arc.
        cpb_user.setIndeterminateProgressMode(true);
        cpb_location.setIndeterminateProgressMode(true);
        cpb_application.setIndeterminateProgressMode(true);
        cpb_product.setIndeterminateProgressMode(true);

        failed_text  = mView.findViewById(R.id.lbl_failedclick);

        btn_skipsync  = (Button) mView.findViewById(R.id.btn_skipsync);
        // Skipping releases the drawer lock and leaves right away. A dashboard target goes through
        // startHomeFragment, and any other target is opened with startMainFragment.
        btn_skipsync.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                scope.main().lockDrawer(false);
                Toast.makeText(getActivity(), "Skipping Beat Sync", Toast.LENGTH_LONG).show();
                if(nextFragment instanceof DashboardFragment)
                    scope.main().startHomeFragment();
                else
                    scope.main().startMainFragment(nextFragment, false);

            }
        });

//       Start Data Sync
        mView.post(new Runnable() {
            @Override
            public void run() {
                // First stage of the chain. Each later stage is started from the onPostExecute of
                // the one before it.
                new BeatDataUploadTask(getActivity()).execute();
            }
        });

        scope.main().AllowQuickSearch(false, null);
        return mView;
    }

    /**
     * Called after a stage fails. If the skip button is not visible yet, it pings the server and
     * stores the result in MainActivity.hasConnection. The second callable then hides the skip
     * button when the server is reachable and shows it when it is not, so skipping is offered only
     * offline.
     */
    private void check_skip_sync(){
        if (btn_skipsync.getVisibility() != View.VISIBLE) {
            BaseFragment.PerformAsyncTask(getActivity(), "Checking Connectivity . . .",
                    new Callable<String>() {
                        public String call() {
                            MainActivity.hasConnection = ServerStatusCheck.PingSalesdiaryServerStatus(getActivity());
                            return null;
                        }
                    },
                    new Callable<String>() {
                        public String call() {
                            if (MainActivity.hasConnection)
                                btn_skipsync.setVisibility(View.GONE);
                            else
                                btn_skipsync.setVisibility(View.VISIBLE);
                            return null;
                        }
                    });
        }
    }


@SuppressWarnings("deprecation")
class ProductDataSync extends AsyncTask<String, String, Boolean> {
    Context context;
    AppScope scope;
    public ProductDataSync(Context context) {
        this.context = context;
    }

    @Override  
    protected void onPreExecute() {
        cpb_product.setProgress(50);
        super.onPreExecute();
    }  

    @Override  
    protected Boolean doInBackground(String... dtls) {
        scope = new AppScope(context);
         try {
             BeatPlanDB beatplandb = new BeatPlanDB(context);
             TerritoryProductDB territoryproductsdb = new TerritoryProductDB(context);
             // Needs beat_plan_ids from the schedule stage. If that list is null the call fails
             // and the catch below ends the stage with false.
             List territorystorun = beatplandb.getTerritoryforBeat(beat_plan_ids);
             if(territorystorun.size() > 0){
                 updated_territory_ids = new ArrayList<Object>();
                 final ResTerritoryDB resTerritoryDB = new ResTerritoryDB(context);
                 int tc = 0;
                 for(Object i: territorystorun){
                     publishProgress("Territory Sync" + " (" + (++tc) + "/" + territorystorun.size() + ")");
                     final int currentterritory = (int)i;
                     // The local row is read before the pull, so the callback compares the local
                     // write_date with the server's, not with the row the pull may have just
                     // written.
                     final OEDataRow territorydata = resTerritoryDB.select(currentterritory);
                     ODomain dmn2t = new ODomain();
                     dmn2t.add("id", "=", currentterritory);
                     resTerritoryDB.getOEInstance().PullFromServer(dmn2t, false, new BaseSyncHandleCallBack() {
                         @Override
                         public boolean SyncHandleCallBack(OdooResult result) {
                             try {
                                 // If the server returns no record, get(0) throws, the callback
                                 // returns false and this territory is not marked for update.
                                 JSONObject jsonTerritory = (JSONObject) result.getSyncRecordsJSONArray().get(0);
                                 Date dbwritedate = OEDate.convertToDate(territorydata.getString("write_date"));
                                 // The server date is parsed with OEDate.serverFilterFormat, while
                                 // the local date uses convertToDate's default format.
                                 Date serverwritedate = OEDate.convertToDate(jsonTerritory.getString("write_date"), OEDate.serverFilterFormat);
                                 if (serverwritedate.getTime() > dbwritedate.getTime()) {
                                     updated_territory_ids.add(currentterritory);
                                 } else {
                                     // Even when the server copy is not newer, a territory with no
                                     // rows in TerritoryProductDB is still marked for update.
                                     if (territoryproductsdb.count("territory_id=?", new String[]{"" + currentterritory}) < 1) {
                                         updated_territory_ids.add(currentterritory);
                                     }
                                 }
                             } catch (Exception e1) {
                                  return false;
                             }
                             return true;
                         }
                     });
                 }
                 // When the feature_too_many_products module is installed, the bulk product
                 // download is skipped.
                 if(!ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                     publishProgress("Products Sync In Progress");
                     TerritoryProductDB.DownloadTerritoryProducts(context, updated_territory_ids);
                 }
             }
         }catch (Exception e) {
             // Any exception fails the stage. onPostExecute then shows the error state and offers
             // a retry.
             aLog.error("ProductMasterSync()->" + e.getMessage());
             return false;
         }
         return true;
     }

 /**
  * Runs on the UI thread, so publishProgress calls from the background can safely set the label
  * text.
  */
 protected void onProgressUpdate(String... progress) {
     label_territorychanges.setText(progress[0]);
     super.onProgressUpdate(progress);
 }

    @Override
    protected void onPostExecute(Boolean sync_success) {
        super.onPostExecute(sync_success);
        // Success ends the whole chain: it releases the drawer lock and opens nextFragment.
        if (sync_success) {
            cpb_product.setProgress(100);
            cpb_product.setOnClickListener(null);
            product_synced = true;
            scope.main().lockDrawer(false);
            scope.main().startMainFragment(nextFragment, false);
            Toast.makeText(context, "Beat Sync Complete", Toast.LENGTH_LONG).show();
        } else {
            cpb_product.setProgress(-1);
            product_synced = false;
            failed_text.setVisibility(View.VISIBLE);
            check_skip_sync();
            // The retry runs only this product stage again, reusing beat_plan_ids from the earlier
            // stages.
            cpb_product.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    cpb_product.setProgress(0);
                    new ProductDataSync(context).execute();
                }
            });
        }
    }
}


@SuppressWarnings("deprecation")
class BeatRetailerDownloadTask extends AsyncTask<String, String, Boolean> {
    Context context;
    AppScope scope;
    /**
     * Counts retailer links whose retailer_id could not be read as a number. The count is reported
     * in onPostExecute whether the stage succeeds or fails.
     */
    int skippedretailers = 0;
    public BeatRetailerDownloadTask(Context context) {
        this.context = context;
    }

    @Override  
    protected void onPreExecute() {
        cpb_application.setProgress(50);
        super.onPreExecute();
    }  

    @Override  
    protected Boolean doInBackground(String... dtls) {
        scope = new AppScope(context);
         try {
             publishProgress("Beat Retailer (Init)");
             if(beat_plan_ids.size() > 0){
                 updated_beat_ids = new ArrayList<Object>();
                 final BeatPlanDB beatplandb = new BeatPlanDB(context);
                 int bc = 0;
                 for(Object i: beat_plan_ids){
                     publishProgress("Beat Plan" + " (" + (++bc) + "/" + beat_plan_ids.size() + ")");
                     final int currentbeat = (int)i;
                     // The local beat row is read before the pull. A beat with no local row is
                     // marked for update without contacting the server.
                     final OEDataRow beatdata = beatplandb.select(currentbeat);
                     if(beatdata != null){
                         ODomain dmn2t = new ODomain();
                         dmn2t.add("id", "=", currentbeat);
                         beatplandb.getOEInstance().PullFromServer(dmn2t, false, new BaseSyncHandleCallBack() {
                             @Override
                             public boolean SyncHandleCallBack(OdooResult result) {
                                 try {
                                     JSONObject jsonBeatplan = (JSONObject) result.getSyncRecordsJSONArray().get(0);
                                     Date dbwritedate = OEDate.convertToDate(beatdata.getString("write_date"));
                                     Date serverwritedate = OEDate.convertToDate(jsonBeatplan.getString("write_date"));
                                     // A beat is marked when the server copy is newer, when it has
                                     // no local retailer rows, or when any of its rows names a
                                     // retailer missing from res_retailer.
                                     if (serverwritedate.getTime() > dbwritedate.getTime()) {
                                         updated_beat_ids.add(currentbeat);
                                     } else {
                                         if(new BeatPlanRetailerDB(context).selectRaw("beat_plan_id =" + currentbeat).size() == 0){
                                             updated_beat_ids.add(currentbeat);
                                         }else if(new BeatPlanRetailerDB(context).selectRaw("beat_plan_id =" + currentbeat + " AND retailer_id not in(select id from res_retailer)").size() > 0){
                                             updated_beat_ids.add(currentbeat);
                                         }
                                     }
                                 } catch (Exception e1) {
                                      return false;
                                 }
                                 return true;
                             }
                         });
                     }else{
                         updated_beat_ids.add(currentbeat);
                     }
                 }

                 publishProgress("Beat Retailer (Check)");
                 final BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                 OEHelper hlpr = bprdb.getOEInstance();
                 ODomain beatplandomain = new ODomain();
                 // Pulls the beat-plan/retailer links of all marked beats in one request, leaving
                 // out links with no retailer.
                 beatplandomain.add("beat_plan_id", "in", updated_beat_ids);
                 beatplandomain.add("retailer_id", "!=", null);
                 hlpr.PullFromServer(beatplandomain, false, new BaseSyncHandleCallBack() {
                     @Override
                     public boolean SyncHandleCallBack(OdooResult result) {
                         // List.toString gives "[3, 7]"; removing the brackets leaves "3, 7" for
                         // the SQL IN clause. The callback then deletes local links for these
                         // beats with sync_status 0 and an empty error_status.
                         String ids = updated_beat_ids.toString();
                         ids = ids.replace("[", "").replace("]","");
                         bprdb.RemoveDataRaw("sync_status =0 and error_status='' and beat_plan_id in (" + ids + ")");
                         return true;
                     }
                 });

                 RetailerDB retailerDb = new RetailerDB(context);
                 // Selects only links whose retailer is not yet in res_retailer, so retailers
                 // already stored locally are not downloaded again.
                 List<OEDataRow> beatretailers= bprdb.selectRaw("beat_plan_id in ("+updated_beat_ids.toString().replace("[","").replace("]", "") + ") AND retailer_id not in(select id from res_retailer)");
                 List<Object> selectedretailerids = new ArrayList<Object>();
                 skippedretailers = 0;
                 for (OEDataRow br: beatretailers) {
                      try{
                          // The retailer_id many2one value must parse as an integer. A missing or
                          // non-numeric value is counted in skippedretailers instead of ending the
                          // stage.
                          selectedretailerids.add(Integer.parseInt(br.getM2ORecord("retailer_id").getValue()));
                      }catch (Exception e){
                          skippedretailers += 1;
                      }
                 }
                 OEHelper conn = retailerDb.getOEInstance();
                 if (conn != null && selectedretailerids.size() > 0) {
                     List<Object> currentSubID;
                     ODomain dmnSync;
                     // Downloads retailers in pages of 40 ids. For example, 85 ids give pages =
                     // 85/40 + 1 = 3, covering index ranges 0–40, 40–80 and 80–85.
                     int pages = (selectedretailerids.size() / 40) + 1;
                     completed_retailer_ids = new ArrayList<Object>();
                     for (int i = 0; i < pages; i++) {
                         dmnSync = new ODomain();
                         int min = 0;
                         int max = 0;
                         min = 40 * i;
                         if ((selectedretailerids.size() - min) > 40) {
                             max = 40 + min;
                         } else {
                             // On the last page this works out to max =
                             // selectedretailerids.size(), so subList never goes past the end of
                             // the list.
                             max = min + (selectedretailerids.size() - min);
                         }
                         currentSubID = selectedretailerids.subList(min, max);
                         dmnSync.add("id", "in", currentSubID);
                         // The count shown already includes the page about to be pulled, e.g.
                         // "(80/85)" while the second page of 85 ids is pulled.
                         publishProgress("Beat Retailer Sync" + " (" + (completed_retailer_ids.size() + currentSubID.size()) + "/" + selectedretailerids.size() + ")");
                         conn.PullFromServer(dmnSync, true);
                         completed_retailer_ids.addAll(currentSubID);
                     }
                     publishProgress("Beat Retailer Sync" + " (" + (completed_retailer_ids.size()) + "/" + selectedretailerids.size() + ")");
                 }
             }

             BeatScheduleDB sched_db = new BeatScheduleDB(context);
             // Each entry is used as a team id. Activities are synced once per team scheduled on
             // syncDate.
             List scheduledaysforupdate = sched_db.getSchedulesForDate(syncDate);
             // Shows "(1/N)" before the first team sync begins; the loop then updates the count as
             // each team finishes.
             publishProgress("Beat Activities" + " (1/" + scheduledaysforupdate.size() + ")");

             int dc = 0;
             for(Object i: scheduledaysforupdate){
                 int team_id = (int) i;
                 BeatOrdersService.performSyncTeamActivity(context, team_id);
                 dc += 1;
                 publishProgress("Beat Activities" + " (" + dc + "/" + scheduledaysforupdate.size() + ")");
             }

             // Weekly indicators are synced for all scheduled beat plans, not just the updated
             // ones, when any one of the three indicator modules is installed.
             if(
                ModulesConfig.IsInstalled("feature_weekly_order_indicator", context) ||
                 ModulesConfig.IsInstalled("feature_daily_indicator", context) ||
                 ModulesConfig.IsInstalled("feature_visit_indicator", context)
               ){
                 publishProgress("Beat Activities" + " (Weekly)");
                 BeatScheduleDB.SyncWeeklyIndicator(context, beat_plan_ids);
             }

             publishProgress("Beat Retailer (Done)");
         }catch (Exception e) {
             aLog.error("applicationMasterSync()->" + e.getMessage());
             return false;
         }
         return true;
     }

 protected void onProgressUpdate(String... progress) {
     label_beatretailer.setText(progress[0]);
     super.onProgressUpdate(progress);
 }

    @Override
    protected void onPostExecute(Boolean sync_success) {
        super.onPostExecute(sync_success);
        if(skippedretailers > 0){
            Toast.makeText(context, skippedretailers + " Retailes Skipped due to invalid ID", Toast.LENGTH_LONG).show();
            aLog.error("Beat Retailer Sync() " + skippedretailers + " Retailes Skipped due to invalid ID");
        }

        if (sync_success) {
            cpb_application.setProgress(100);
            cpb_application.setOnClickListener(null);
            application_synced = true;
            failed_text.setVisibility(View.GONE);
            // Starts the product stage unless it has already succeeded.
            if(product_synced != true)
                new ProductDataSync(context).execute();
        } else {
            cpb_application.setProgress(-1);
            application_synced = false;
            failed_text.setVisibility(View.VISIBLE);
            check_skip_sync();
            cpb_application.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    cpb_application.setProgress(0);
                    // This retry starts BeatScheduleDownload. It fetches beat_plan_ids again, and
                    // because application_synced is still false, its success runs this retailer
                    // stage again.
                    new BeatScheduleDownload(context).execute();
                }
            });
        }
    }
}

@SuppressWarnings("deprecation")
class BeatScheduleDownload extends AsyncTask<String, String, Boolean> {
    Context context;
    AppScope scope;
    public BeatScheduleDownload(Context context) {
        this.context = context;
    }

    @Override  
    protected void onPreExecute() {
        cpb_location.setProgress(50);
        super.onPreExecute();
    }  

    @Override  
    protected Boolean doInBackground(String... dtls) {
         scope = new AppScope(context);
         try {
             BeatScheduleDB beatscheduledb = new BeatScheduleDB(context);

	        // Builds midnight on the first day of this month. For example, a sync on 15 March
	        // gives a start of 1 March and, after adding one month below, an end of 1 April.
	        Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            calendar.set(Calendar.DATE, 1);

            SimpleDateFormat sdfServer_performSync = new SimpleDateFormat(OEDate.serverFilterDayFormat);
            String startdate_performSync = sdfServer_performSync.format(calendar.getTime());

            calendar.add(Calendar.MONTH, 1);
            String enddate_performSync = sdfServer_performSync.format(calendar.getTime());
            // Only the signed-in user's schedules are requested.
            List users_list = new ArrayList<Integer>();
            users_list.add(OEUser.current(context).getUserId());

             String synstatus = BeatScheduleDB.ScheduleMonthlyPerformSync(context, users_list, startdate_performSync, enddate_performSync, false);
             // Any status other than "Team Sync Complete" (compared ignoring case) fails the stage
             // before beat_plan_ids is set.
             if(!synstatus.equalsIgnoreCase("Team Sync Complete")){
                 return false;
             }
            // This is the only place beat_plan_ids is assigned. It uses syncDate, so the plans
            // match the date shown in the title.
            beat_plan_ids = beatscheduledb.getMyScheduledBeatPlanIds(syncDate);

             // Month-to-date KPI data is fetched when either KPI module is installed.
             if(ModulesConfig.IsInstalled("module_kpi", context) || ModulesConfig.IsInstalled("feature_new_kpi", context)){
                 AnalyticsFragment.fetch_MTD_KPI_Data(context, false);
             }
         }catch (Exception e) {
             aLog.error("userMasterSync()->" + e.getMessage());
             return false;
         }
         return true;
     }

 @Override
 protected void onPostExecute(Boolean sync_success) {
     super.onPostExecute(sync_success);
     if (sync_success) {
         cpb_location.setProgress(100);
         cpb_location.setOnClickListener(null);
         location_synced = true;
         failed_text.setVisibility(View.GONE);
         // Starts the retailer stage unless it has already succeeded.
         if(application_synced != true)
             new BeatRetailerDownloadTask(context).execute();
     } else {
         cpb_location.setProgress(-1);
         location_synced = false;
         failed_text.setVisibility(View.VISIBLE);
         check_skip_sync();
         cpb_location.setOnClickListener(new SingleClickListener() {
             @Override
             public void onClicked(View v) {
                 cpb_location.setProgress(0);
                 new BeatScheduleDownload(context).execute();
             }
         });
     }
 }

}


@SuppressWarnings("deprecation")
class BeatDataUploadTask extends AsyncTask<String, String, Boolean> {
    Context context;
    AppScope scope;
    public BeatDataUploadTask(Context context) {
        this.context = context;
    }

    @Override  
    protected void onPreExecute() {

        cpb_user.setProgress(50);
        super.onPreExecute();
    }  

    @Override  
    protected Boolean doInBackground(String... dtls) {
        scope = new AppScope(context);

            try {
                publishProgress("Uploading Retailer");
                RetailerService.PerformUpload(context);

                publishProgress("Uploading Shelf");
                ShelfAnalysisService.PerformUpload(context);

                publishProgress("Uploading Beat");
                BeatScheduleDB beatscheduledb = new BeatScheduleDB(context);
                // Collects the local beat schedule records that are waiting to be uploaded, as
                // JSON, for one push.
                JSONObject beatjson = beatscheduledb.SelectForUpload();
                OEHelper beatconn = beatscheduledb.getOEInstance();
                beatconn.PushToServer(beatjson, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        JSONArray jResult = result.getSyncRecordsJSONArray();
                        for (int i = 0; i < jResult.length(); i++) {
                            JSONObject jorder = jResult.getJSONObject(i);
                            // Only results with a negative old_id have their dependent records
                            // remapped from old_id to new_id. Results with a non-negative old_id
                            // are left alone.
                            if (jorder.getInt("old_id") < 0) {
                                BeatScheduleService.UpdateScheduleDependencies(context, jorder.getInt("old_id"), jorder.getInt("new_id"));
                            }
                        }
                        return true;
                    }
                });

            }catch (Exception e) {
                // Any failure in any of the three uploads ends the stage here. The label shows the
                // failure, and the download stages are not started.
                publishProgress("Uploading Failed");
                aLog.error("UploadingDependents()->" + e.getMessage());
                return false;
            }
        publishProgress("Uploading Complete");
      return true;
     }

    @Override
    protected void onProgressUpdate(String... progress) {
        label_uploadchanges.setText(progress[0]);
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(Boolean sync_success) {
        super.onPostExecute(sync_success);
        if (sync_success) {
            cpb_user.setProgress(100);
            cpb_user.setOnClickListener(null);
            user_synced = true;
            failed_text.setVisibility(View.GONE);
            // Starts the schedule download unless it has already succeeded.
            if(location_synced != true)
                new BeatScheduleDownload(context).execute();
        } else {
            cpb_user.setProgress(-1);
            user_synced = false;
            check_skip_sync();
            failed_text.setVisibility(View.VISIBLE);
            // The retry runs the whole upload stage again, including the retailer and shelf
            // uploads.
            cpb_user.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    cpb_user.setProgress(0);
                    new BeatDataUploadTask(context).execute();
                }
            });
        }
    }

}

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public String setFragmentTitle() {
        // Default title "Beat Sync". onCreateView replaces the action bar title with a dated one
        // when sync_date is given.
        return "Beat Sync";
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {

    }

    @Override
    public void requestSync() {

    }
}
