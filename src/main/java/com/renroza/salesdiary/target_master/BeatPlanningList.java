/*
 * Lists the active beat plans of the salesmen returned by ResUsersDB.getMembersList, with their
 * visit and revenue targets for one target period, and lets the user sync or bulk-download beats.
 * loaddata runs one SQL query that joins beat plans to target lines, derives a planning score for
 * each row and fills mRecordsList, which onCreateView and raiseSyncFinish both build from.
 * CreateListItemView turns each row into a card. The Download All Routes action works out which
 * synced beats are stale or lack retailers, then pulls their retailer lines and the missing
 * retailers in chunks. period_id, set in onCreate, decides which period's targets the query reads.
 */
package com.renroza.salesdiary.target_master;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanDetails;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerList;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductMapDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class BeatPlanningList extends BaseListFragment {

    public String TAG = "BeatPlanList";
    public BaseLogger aLog = BaseLogger.getLogger(BeatPlanningList.class);
    Bundle bundle;
    /**
     * Stays 0 until onCreate runs, and loaddata splices it straight into its SQL, so onCreate must
     * run before any load.
     */
    int period_id = 0;

    /**
     * Both lists are reset at the start of each DownloadAllBeats run and filled from inside its
     * sync callbacks. beat_plan_ids holds the ids to check, and updated_beat_ids collects the
     * beats whose retailer lines must be pulled again.
     */
    List<Object> beat_plan_ids;
    List<Object> updated_beat_ids;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        bundle = getArguments();
        // A period_id argument is used only when it is present and positive. A missing key, 0 or a
        // negative value falls back to the current month's period.
        if(bundle != null && bundle.containsKey("period_id") && bundle.getInt("period_id") > 0) {
            period_id = bundle.getInt("period_id");
        }
        else {
            period_id = JcPeriodDB.getMonthPeriodId(mContext);
        }
        setSyncFalse();
        setHasOptionsMenu(true);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new BeatPlanDB(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
               Bundle savedInstanceState) {
        scope.main().setTitle(setFragmentTitle());
        try {
            // mRecordsList is filled before the base view is created. If the load throws, a toast
            // is shown and the list keeps whatever rows were added before the failure.
            loaddata();
        }catch (Exception e)
        {   e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Load Beat Data", Toast.LENGTH_SHORT).show();
        }
        setHasOptionsMenu(true);
        // Search matches on the beat name, the salesman and the territory.
        AllowMultipleSearch(true,"Search Name",Arrays.asList("name",
                "salesman_id",
                "territory_id"));
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        SetAdditionalMenuButton();
        expandableListAdapter.whiteBackground = true;
        return view;
    }

    /**
     * Builds the overflow menu. Sync and Download All Routes are always added, and Create New Beat
     * is added only when the feature_create_beatplan module is installed. Each handler closes the
     * menu after starting its work and logs any exception instead of letting it escape the click.
     */
    private void SetAdditionalMenuButton() {
        this.initMenuFragment();

        this.AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PerformPageSync(getActivity());
                    closeMenuFragment();
                } catch (Exception e) {
                    MainActivity.aLog.error("Beat Plan Sync Error", e);
                }
            }
        });

        this.AddMenuButton("Download All Routes", R.drawable.ic_download_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    DownloadAllBeats(getActivity());
                    closeMenuFragment();
                } catch (Exception e) {
                    MainActivity.aLog.error("Beat Plan Download Error", e);
                }
            }
        });

        if(ModulesConfig.IsInstalled("feature_create_beatplan",getActivity())) {
            this.AddMenuButton("Create New Beat", R.drawable.ic_add_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        // Zero for territory, user and beat id is what this screen passes to
                        // BeatPlanDetails when a new beat is created.
                        Bundle rtBundle = new Bundle();
                        rtBundle.putInt("territory_id",0);
                        rtBundle.putInt("user_id",0);
                        rtBundle.putInt("beat_id",0);
                        scope.main().startDetailFragment(new BeatPlanDetails(), rtBundle);
                        closeMenuFragment();

                    } catch (Exception e) {
                        MainActivity.aLog.error("Beat Plan Create Sync Error", e);
                    }
                }
            });
        }
    }

    /**
     * Runs in PerformAsyncTask with a progress message. It syncs beat plans through
     * BeatPlanService, decides per beat whether its retailer lines need refreshing, pulls those
     * lines and any retailers they reference that are not stored locally, then syncs product maps
     * and outlet change requests. An exception from the first service call leaves the Callable.
     * Any later exception is printed and swallowed, so the remaining steps after the failing one
     * are skipped.
     */
    private void DownloadAllBeats(final Context mContext) {
        BaseFragment.PerformAsyncTask(getActivity(), "Downloading All Beat Plans . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                BeatPlanService.performSyncData(mContext);
                try {
                    beat_plan_ids = new ArrayList<>();
                    updated_beat_ids = new ArrayList<>();
                    // The synced ids stored locally are the candidates. The query below runs only
                    // if there is at least one.
                    beat_plan_ids = db(getActivity()).getSyncedIds();
                    if(beat_plan_ids.size() > 0)
                    {
                        final BeatPlanDB db = new BeatPlanDB(mContext);
                        for(final Object beatId : beat_plan_ids)
                        {
                            final int currentbeat = (Integer) beatId;
                            final OEDataRow beatdata = db.select(currentbeat);
                            // An id with no local row is marked for refresh outright, with no
                            // server lookup.
                            if(beatdata == null)
                            {
                                updated_beat_ids.add(currentbeat);
                                continue;
                            }
                            // Fetches just this one beat from the server, so its write_date can be
                            // compared with the local copy.
                            ODomain single_domain = new ODomain();
                            single_domain.add("id","=",currentbeat);
                            db.getOEInstance().PullFromServer(single_domain, false, new BaseSyncHandleCallBack() {
                                @Override
                                public boolean SyncHandleCallBack(OdooResult result) {
                                    try
                                    {
                                        JSONObject jsb = (JSONObject) result.getSyncRecordsJSONArray().get(0);
                                        Date b_wd = OEDate.convertToDate(beatdata.getString("write_date"));
                                        Date new_wd = OEDate.convertToDate(jsb.getString("write_date"));
                                        // A strictly newer server write_date marks the beat as
                                        // changed. Equal or older timestamps fall through to the
                                        // retailer-line checks below.
                                        if(new_wd.getTime() > b_wd.getTime())
                                        {
                                            updated_beat_ids.add(currentbeat);
                                        }
                                        else
                                        {
                                            BeatPlanRetailerDB bpdb = new BeatPlanRetailerDB(mContext);
                                            List<OEDataRow> plan_retailers = bpdb.selectRaw("beat_plan_id ="+currentbeat);
                                            // A beat with no local retailer lines is marked for
                                            // refresh.
                                            if(plan_retailers.size() == 0)
                                            {
                                                updated_beat_ids.add(currentbeat);
                                            }
                                            else
                                            {
                                                // A beat whose lines point at a retailer_id missing
                                                // from res_retailer is also marked, so that those
                                                // retailers get downloaded later.
                                                plan_retailers = bpdb.selectRaw("beat_plan_id ="+currentbeat +
                                                        " AND retailer_id not in(select id from res_retailer)");
                                                if(plan_retailers.size() > 0)
                                                {
                                                    updated_beat_ids.add(currentbeat);
                                                }
                                            }
                                        }
                                        return true;
                                    }
                                    catch (Exception ex)
                                    {
                                        // A parse or lookup failure, for example an empty records
                                        // array, returns false and leaves the beat unmarked.
                                        return  false;
                                    }
                                }
                            });
                        }

                        final BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(mContext);
                        OEHelper oe = bprdb.getOEInstance();
                        ODomain child_domain = new ODomain();
                        // Pulls the retailer lines of every marked beat, skipping lines that have
                        // no retailer.
                        child_domain.add("beat_plan_id","in",updated_beat_ids);
                        child_domain.add("retailer_id","!=",null);
                        oe.PullFromServer(child_domain, false, new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult result) {
                                // Inside the callback, local lines of those beats that are synced
                                // (sync_status 0) and carry no error text are deleted. Lines with
                                // unsynced edits or errors are kept. The list's toString with
                                // brackets stripped turns [3, 7] into "3, 7" for the SQL IN
                                // clause.
                                bprdb.RemoveDataRaw("sync_status =0 and error_status='' and beat_plan_id in (" + updated_beat_ids.toString().replace("[", "").replace("]", "") + ")");
                                return true;
                            }
                        });


                        RetailerDB rtdb = new RetailerDB(mContext);
                        // Gathers the retailers referenced by the marked beats' lines that still
                        // have no res_retailer row, so that only missing retailers are fetched.
                        List<OEDataRow> plan_retailers = bprdb.selectRaw("beat_plan_id in ("+updated_beat_ids.toString().replace("[","").replace("]","")+")" +
                                " AND retailer_id not in (select id from res_retailer)");
                        List<Object> downloadretailerlist = new ArrayList<>();
                        for(OEDataRow plnrID : plan_retailers)
                        {
                            try
                            {
                                // A line whose retailer_id cannot be read as an integer is
                                // skipped, and the stack trace is printed.
                                downloadretailerlist.add(Integer.parseInt(plnrID.getM2ORecord("retailer_id").getValue()));
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        int chunk_size = 40;
                        oe = rtdb.getOEInstance();
                        if (oe != null && downloadretailerlist.size() > 0) {
                            // The ids are fetched 40 at a time. For 85 ids: 85/40 + 1 = 3 passes.
                            // min and max give sublists [0,40), [40,80) and [80,85), where the
                            // last max is (85 − 80) + 80 = 85.
                            int no_of_chunks = (downloadretailerlist.size() / chunk_size) + 1;

                            for (int chunck = 0; chunck < no_of_chunks; chunck++) {
                                ODomain rt_child_domain = new ODomain();
                                int min = (chunck * chunk_size) > downloadretailerlist.size() ? downloadretailerlist.size() : (chunck * chunk_size);
                                int max = ((chunk_size + (chunck * chunk_size)) > downloadretailerlist.size() ? downloadretailerlist.size() - (chunck * chunk_size) : chunk_size) + (chunck * chunk_size);
                                List<Object> idlist = downloadretailerlist.subList(min, max);
                                rt_child_domain.add("id", "in", idlist);
                                oe.PullFromServer(rt_child_domain, true);
                                // Each chunk is copied into a new list before it is passed on, so
                                // the distributor sync gets a list separate from the subList view
                                // over downloadretailerlist.
                                ArrayList<Object> rmiblist = new ArrayList<>(idlist);
                                DistributorRetailerRelDB.PerformSync(mContext, rmiblist);
                            }
                        }
                    }

                    // Product maps and outlet change requests are synced even when no beat was
                    // marked. They are skipped only if an earlier step in this try throws.
                    ProductMapDB.PerformSyncData(mContext);
                    OutletChangeRequestDB.performSyncData(mContext, true);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }
        });
    }


    /**
     * Rebuilds mRecordsList from scratch. Rows with a positive planning score are sorted by that
     * score, and rows scoring 0 follow in query order.
     */
    private void loaddata() throws Exception {
        mRecordsList = new ArrayList<>();
        List<OEDataRow> completed_records = new ArrayList<>();
        // A holds each beat's 'Beat Visit' target line and B its 'Beat Revenue' line for this
        // period and these salesmen. C counts the distinct key outlets among each beat's retailers
        // and averages their abv. Missing values come back as 0 through coalesce. Only active
        // beats of the member salesmen are kept, ordered by revenue target, then visit target,
        // both descending. The member list is spliced in with its brackets stripped.
        String query = "select   bp.id,   bp.*,   coalesce(A.target, 0) as visit_target,   coalesce(A.planned, 0) as visit_planned,   coalesce(A.achievement, 0) as visit_achievement,   coalesce(B.target, 0) revenue_target,   coalesce(B.planned, 0) revenue_planned,   coalesce(B.achievement,0) revenue_achievement,  coalesce(C.key_count, 0) as key_outlet,   coalesce(C.abv, 0) as abv  from   beat_plan bp   left JOIN (    select       tl.resource_id,       tl.target,       tl.planned,       tl.achievement     from       target_lines tl       left join target_master vm on vm.id = tl.master_id     where       vm.period_id = "+period_id+"      and vm.salesman_id in ("+new ResUsersDB(mContext).getMembersList().toString().replace("[","").replace("]","")+")       and tl.target_type = 'Beat Visit'  ) A on A.resource_id = bp.id   left JOIN (    select       trl.resource_id,       trl.target,       trl.planned,       trl.achievement     from       target_lines trl       left join target_master rm on rm.id = trl.master_id     where       trl.target_type = 'Beat Revenue'       and rm.period_id = "+period_id+"      and rm.salesman_id in ("+new ResUsersDB(mContext).getMembersList().toString().replace("[","").replace("]","")+")  ) B on B.resource_id = bp.id   left JOIN (    select       bpr.beat_plan_id,               COUNT(DISTINCT CASE WHEN rp.key_outlet = 'true' THEN rp.id END) key_count,       avg(bpr.abv) as abv     from beat_plan bp      left join beat_plan_retailer bpr ON bpr.beat_plan_id = bp.id      left join res_retailer rp on rp.id = bpr.retailer_id     where       bp.salesman_id in ("+new ResUsersDB(mContext).getMembersList().toString().replace("[","").replace("]","")+")     group by       bpr.beat_plan_id  ) C ON C.beat_plan_id = bp.id where   bp.salesman_id in ("+new ResUsersDB(mContext).getMembersList().toString().replace("[","").replace("]","")+")   and bp.beat_plan_active = 'true' order by   coalesce(B.target, 0) desc,   coalesce(A.target, 0) desc";
        OEDatabase oemDb = db(getActivity());
        Cursor cursor = oemDb.RawQuery(query);
        // The query's extra aliases are not model columns, so they are added as extra columns to
        // let createRowData read them from the cursor by name.
        List<OEColumn> actualColumns = new ArrayList<OEColumn>(oemDb.getModelColumns());
        actualColumns.add(new OEColumn("visit_target","visit_target", BaseFields.integer()));
        actualColumns.add(new OEColumn("visit_planned","visit_planned", BaseFields.integer()));
        actualColumns.add(new OEColumn("visit_achievement","visit_achievement", BaseFields.integer()));
        actualColumns.add(new OEColumn("revenue_target","revenue_target", BaseFields.integer()));
        actualColumns.add(new OEColumn("revenue_planned","revenue_planned", BaseFields.integer()));
        actualColumns.add(new OEColumn("revenue_achievement","revenue_achievement", BaseFields.integer()));
        actualColumns.add(new OEColumn("key_outlet","key_outlet", BaseFields.integer()));
        actualColumns.add(new OEColumn("abv","abv", BaseFields.numeric()));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn column : actualColumns) {
                    Object obj = db(getActivity()).createRowData(column, cursor);
                    row.put(column.getName(), obj);
                }
                int vt_percent = 0;
                int rt_percent = 0;
                // Percentages round down. Revenue multiplies as a long so that large amounts times
                // 100 do not overflow int. Visit counts use plain int arithmetic, for example 30
                // planned of 40 gives 75.
                if(row.hasField("revenue_target") && row.getInt("revenue_target") > 0)
                {
                    rt_percent = (int) ((row.getInt("revenue_planned") * 100L) / row.getInt("revenue_target"));
                }
                if(row.hasField("visit_target") && row.getInt("visit_target") > 0)
                {
                    vt_percent = (row.getInt("visit_planned") * 100) / row.getInt("visit_target");
                }

                int planning_score = 0;
                // When both percentages are positive they are averaged: 80 and 60 give 70. When
                // only one is positive, the sum is just that one, for example 0 and 60 give 60.
                // When neither is positive the score is 0.
                if(rt_percent > 0 && vt_percent > 0)
                    planning_score =  (rt_percent + vt_percent) / 2;
                else if(rt_percent > 0|| vt_percent > 0)
                    planning_score =  rt_percent + vt_percent;

                row.put("planning_progress",planning_score);
                // Rows scoring 0, whether their targets are absent or nothing is planned, are kept
                // apart and appended after the sorted rows.
                if(planning_score > 0)
                mRecordsList.add(row);
                else
                    completed_records.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Sorts ascending, so the least-planned beats with some score come first. Collections.sort
        // is stable, so rows with equal scores keep the SQL order.
        Collections.sort(mRecordsList, new Comparator<OEDataRow>() {
            @Override
            public int compare(OEDataRow u1, OEDataRow u2) {
                return u1.getInt("planning_progress").compareTo(u2.getInt("planning_progress"));
            }
        });
        mRecordsList.addAll(completed_records);
    }


    @Override
    public void raiseSyncFinish(Context mContext, Intent intent) {
        // Reloads after a sync and hands the fresh list to the adapter. A load failure is rethrown
        // unchecked rather than shown as a toast as in onCreateView.
        super.raiseSyncFinish(mContext, intent);
        try
        {
            loaddata();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        expandableListAdapter.setData(mRecordsList);
    }



    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow record, View view) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh view is inflated on every call, and the view passed in is not reused.
            view = inflater.inflate(R.layout.beat_planning_listitem, null);

            TextView txvName = (TextView) view.findViewById(R.id.beatPlanName);             //Beat Plan Name

            //Visit Frequency Target
            ProgressBar visit_progressBar = (ProgressBar) view.findViewById(R.id.visitProgress);
            TextView txvVisitActual = (TextView) view.findViewById(R.id.visitAchieved);    //Visit Achieved
            TextView txvVisitTarget = (TextView) view.findViewById(R.id.visitTarget);         //Visit Target
            TextView txvRevenuePlanned = (TextView) view.findViewById(R.id.revenuePlanned);

            //Revenue Target
            TextView txvRevenueActual = (TextView) view.findViewById(R.id.revenueAchievedProgress);
            TextView txvRevenueTarget = (TextView) view.findViewById(R.id.revenueTarget);
            TextView txvPlanningscore = (TextView) view.findViewById(R.id.planningScore);
            ProgressBar revenue_progressBar = (ProgressBar) view.findViewById(R.id.revenueProgress);
            LinearLayout lyt_revenue = (LinearLayout) view.findViewById(R.id.revenueLyt);
            LinearLayout lyt_Visitfrequency = (LinearLayout) view.findViewById(R.id.visitFrequencyLyt);

            LinearLayout errorMsgLyt = (LinearLayout) view.findViewById(R.id.errorMsgLyt);
            TextView txvErrorMsg = (TextView) view.findViewById(R.id.txvError);
            TextView txv_Beatplanningscore = (TextView) view.findViewById(R.id.planningScoreLabel);

            TextView txvDistributor = (TextView) view.findViewById(R.id.distributorName);
            TextView txvRetailercount = (TextView) view.findViewById(R.id.retailerCount);
            TextView txvVisitPlannedProgress = (TextView) view.findViewById(R.id.visitPlanned);
            TextView txvVisitPlannedActual = (TextView) view.findViewById(R.id.visitAchievedProgress);
            TextView txvRevenueAchieved = (TextView) view.findViewById(R.id.revenueAchieved);
            TextView txvAvgSales = (TextView) view.findViewById(R.id.avgSales);
            TextView txvKeyoutlet = (TextView) view.findViewById(R.id.keyOutletCount);

            // abv is rounded through MathHelper.roundConfig. A missing field shows 0, as does a
            // missing key_outlet.
            if(record.hasField("abv"))
            {
                txvAvgSales.setText(""+ MathHelper.roundConfig(record.getString("abv")) );
            }
            else
            {
                txvAvgSales.setText("0");
            }
            if(record.hasField("key_outlet"))
            {
                txvKeyoutlet.setText(record.getString("key_outlet"));
            }
            else
            {
                txvKeyoutlet.setText("0");
            }
            // Both bars start at 0 with default visibility, so a section that has no planned value
            // shows an empty bar.
            visit_progressBar.setSecondaryProgress(0);
            visit_progressBar.setProgress(0);
            revenue_progressBar.setSecondaryProgress(0);
            revenue_progressBar.setProgress(0);
            errorMsgLyt.setVisibility(View.GONE);

            txvName.setText(record.getString("name"));
            // For distributor
            if (record.hasField("distributor_names")) {
                txvDistributor.setText(record.getString("distributor_names"));
            }
            // For retailer
            if (record.hasField("retailer_count")) {
                txvRetailercount.setText(record.getString("retailer_count"));
            }
            boolean is_visit_target = false;
            boolean is_revenue_target = false;
            // For visit
            if (record.hasField("visit_target") && record.getInt("visit_target") > 0) {
                is_visit_target = true;
                lyt_Visitfrequency.setVisibility(View.VISIBLE);
                txvVisitTarget.setText("T:" + CurrencyHelper.getNoDecimalCompactDisplay(record.getInt("visit_target")));
                if(record.hasField("visit_planned") && record.getInt("visit_planned") > 0)
                {
                    txvVisitPlannedProgress.setText("P:"+record.getString("visit_planned"));
                    // Colour bands: 75% and above green, 50% to 74% yellow, below 50% pink. With
                    // planned 20 of target 40, 50% gives yellow.
                    int percent_complete = (record.getInt("visit_planned") * 100) / record.getInt("visit_target");
                    visit_progressBar.setProgress(percent_complete);
                    if (percent_complete >= 75) {
                        visit_progressBar.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.greenProgress)));
                        txvVisitPlannedProgress.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (percent_complete < 75 && percent_complete >= 50) {
                        visit_progressBar.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.yellowProgress)));
                        txvVisitPlannedProgress.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else {
                        visit_progressBar.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.pinkProgress)));
                        txvVisitPlannedProgress.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                    // Achievement is shown only when something is planned. Otherwise it reads
                    // Ach:0 whatever visit_achievement holds.
                    txvVisitActual.setText("Ach:" + CurrencyHelper.getTwoDecimalCompactDisplay(record.getString("visit_achievement")));
                }
                else
                {
                    txvVisitActual.setText("Ach:0");
                }
            } else {
                lyt_Visitfrequency.setVisibility(View.GONE);
            }
            //For Revenue
            if (record.hasField("revenue_target") && record.getInt("revenue_target")> 0) {
                is_revenue_target = true;
                lyt_revenue.setVisibility(View.VISIBLE);
                txvRevenueTarget.setText("T:" + CurrencyHelper.getTwoDecimalCompactDisplay(record.getInt("revenue_target")));
                if(record.hasField("revenue_planned") && record.getInt("revenue_planned") > 0)
                {
                    txvRevenuePlanned.setText("P:"+CurrencyHelper.getTwoDecimalCompactDisplay(record.getInt("revenue_planned")));
                    // Same long-based rounding-down percentage and colour bands as loaddata and
                    // the visit section, applied to revenue.
                    int percent_complete = (int) ((record.getInt("revenue_planned") * 100L) / record.getInt("revenue_target"));
                    revenue_progressBar.setProgress(percent_complete);
                    if (percent_complete >= 75) {
                        revenue_progressBar.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.greenProgress)));
                        txvRevenuePlanned.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (percent_complete < 75 && percent_complete >= 50) {
                        revenue_progressBar.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.yellowProgress)));
                        txvRevenuePlanned.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else {
                        revenue_progressBar.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.pinkProgress)));
                        txvRevenuePlanned.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                    if(!record.hasField("revenue_achievement"))
                    {
                        // Defaults a missing achievement to 0 so that the formatted text below has
                        // a value.
                        record.put("revenue_achievement",0);
                    }
                    txvRevenueAchieved.setText("Ach:" + CurrencyHelper.getTwoDecimalCompactDisplay(record.getString("revenue_achievement")));
                }
                else
                {
                    // With a target but nothing planned, the planned text reads 0 and the revenue
                    // progress text reads 0%.
                    txvRevenuePlanned.setText("0");
                    txvRevenueActual.setText("0%");
                }
            } else {
                lyt_revenue.setVisibility(View.GONE);
            }
            String ErrorString = "";
            // The message names whichever targets are 0 or missing: both gives "Visit  and Revenue
            // Target not Planned", and one gives just that one. The layout stays hidden when both
            // targets exist, even though the text is still set.
            if (!is_visit_target || !is_revenue_target) {
                if(!is_visit_target)
                {
                    if(!is_revenue_target)
                    {
                        ErrorString = "Visit  and Revenue ";
                        errorMsgLyt.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ErrorString = "Visit ";
                        errorMsgLyt.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(!is_revenue_target)
                    {
                        ErrorString = "Revenue ";
                        errorMsgLyt.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        errorMsgLyt.setVisibility(View.GONE);
                    }
                }
            } else {
                errorMsgLyt.setVisibility(View.GONE);
            }
            txvErrorMsg.setText(ErrorString + "Target not Planned");

            // The score and its label turn INVISIBLE rather than GONE, so the card keeps its
            // layout when the score is 0.
            if (record.hasField("planning_progress") && record.getInt("planning_progress") > 0) {

                txvPlanningscore.setText(record.getString("planning_progress") + "%");
                txvPlanningscore.setVisibility(View.VISIBLE);
                txv_Beatplanningscore.setVisibility(View.VISIBLE);
            } else {
                txvPlanningscore.setVisibility(View.INVISIBLE);
                txv_Beatplanningscore.setVisibility(View.INVISIBLE);
            }
            //Apply Sync Color


            LinearLayout layout = (LinearLayout) view.findViewById(R.id.listview_parent_container);

            // The first matching state sets the background. Error text comes first (orange, plus a
            // ReSync Item tag), then unsynced (light green for a negative id, yellow otherwise),
            // then an inactive beat (inactive colour), and finally white.
            if(record.getString("error_status").contains("error")){
                layout.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));

                LinearLayout alertTags = (LinearLayout) layout.findViewById(R.id.listitem_alerttagslayout);

                alertTags.setVisibility(View.VISIBLE);
                alertTags.removeAllViews();

                alertTags.addView(RenderRedTagView("ReSync Item"));
            }else if(record.hasField("sync_status") &&
                    record.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                if (record.getInt("id") < 0)
                    layout.setBackgroundColor(getResources().getColor(R.color.android_green_light));
                else
                    layout.setBackgroundColor(getResources().getColor(R.color.android_yellow));
            } else if(!record.getBoolean("beat_plan_active")) {
                layout.setBackgroundColor(getResources().getColor(R.color.inactive));
            }
            else {
                layout.setBackgroundColor(getResources().getColor(R.color.white));
            }

        } catch (Exception e) {
            // A failure part-way is logged, and the view is returned with only the fields set
            // before the failure.
            aLog.error(e);
        }
        return (LinearLayout) view;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow record) {

        try
        {
            // A beat opens only when it is both active and synced (sync_status 0). Each other case
            // shows an alert explaining why it cannot open.
            if(record.getBoolean("beat_plan_active")) {
                if (record.getInt("sync_status") == 0) {
                    // The id is read as a string and parsed. A value that does not parse lands in
                    // the catch and shows the error toast.
                    int BeatID = Integer.parseInt(record.getString("id"));
                    Bundle dtbundle = new Bundle();
                    dtbundle.putInt("beat_plan_id", BeatID);
                    scope.main().startChildFragment(new BeatPlanRetailerList(), dtbundle, false);
                } else {
                    BaseFragment.ShowAlertDialog(getActivity(), "Unsynced!", "Kindly Sync the beat plan before opening. . .");
                }
            }
            else
            {
                BaseFragment.ShowAlertDialog(getActivity(),"Beat Plan Inactive","Cannot Perform Operations on Inactive Beat Plan");
            }
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(),"Error Opening beat plan details",Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public void PerformPageSync(final Context mContext) {
        // Syncs beat plans in the background, then broadcasts SYNC_FINISH with a status message.
        // setPackage restricts delivery to this app's own receivers.
        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Beat Plan . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                BeatPlanService.performSyncData(getActivity());
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("status", "Beat Plan Sync Completed");
                getActivity().sendBroadcast(intent);
                return null;
            }
        });
    }

    @Override
    public List<DrawerItem> drawerMenus(Context mContext) {
        return null;
    }

    @Override
    public String setFragmentTitle() {
        return "Beat Plan";
    }
}
