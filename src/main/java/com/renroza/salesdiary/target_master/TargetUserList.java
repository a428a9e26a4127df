/*
 * Shows one sales team's targets for one period: a header with the team name, row count, summed
 * target and achievement and a coloured progress bar, then one row per salesman. onCreateView
 * reads target_type and period_id from the arguments, falling back to JcPeriodDB's month period
 * when no period is given. It then shows the period name and calls loadData, which queries
 * target_master for the ids from ResUsersDB.getMembersList and hands the rows to
 * TargetUserListAdapter. The next and previous buttons move period_id along the period's next_id
 * or prev_id link, sync that period in the background and reload. raiseSyncFinish re-runs the row
 * query and pushes the result into the existing adapter.
 */
package com.renroza.salesdiary.target_master;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.concurrent.Callable;

public class TargetUserList extends BaseFragment {


    View mView;

    TextView salesman_count, tv_totalachieved, tv_totaltarget, listitem_namefield;

    RecyclerView user_lists;

    RoundCornerProgressBar progressUserSales;
    /**
     * Left null when the argument is missing or empty. String concatenation then writes the text
     * null into every query below.
     */
    String target_type;

    /**
     * The period being shown. frequencyNext and frequencyPrevious change it before their
     * background callables run, and loadData and raiseSyncFinish read it at the time they run.
     */
    int period_id;

    /**
     * Null until loadData succeeds. loadData replaces it on every call, and raiseSyncFinish only
     * updates it when it is set.
     */
    TargetUserListAdapter targetUserListAdapter;


    LinearLayout layoutNext, layoutPrevious, layoutFrequency;

    TextView tvPeriod;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // An empty target_type argument is ignored, so the field keeps its earlier value.
            if (bundle.containsKey("target_type"))
                if (!bundle.getString("target_type").equalsIgnoreCase(""))
                    target_type = bundle.getString("target_type");
        }

        mView = inflater.inflate(R.layout.target_user_list,
                container, false);

        user_lists = (RecyclerView) mView.findViewById(R.id.user_lists);
        listitem_namefield = (TextView) mView
                .findViewById(R.id.listitem_namefield);
        salesman_count = (TextView) mView.findViewById(R.id.salesman_count);
        tv_totalachieved = (TextView) mView
                .findViewById(R.id.tv_totalachieved);
        tv_totaltarget = (TextView) mView.findViewById(R.id.tv_totaltarget);
        layoutNext = (LinearLayout) mView.findViewById(R.id.layoutNext);
        layoutPrevious = (LinearLayout) mView.findViewById(R.id.layoutPrevious);
        layoutFrequency = (LinearLayout) mView.findViewById(R.id.layoutFrequency);
        tvPeriod = (TextView) mView.findViewById(R.id.tvPeriod);
        progressUserSales = (RoundCornerProgressBar) mView
                .findViewById(R.id.progressUserSales);
        Typeface openSansSemiBold = Typeface.createFromAsset(
                mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface openSans = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-Regular.ttf");
        Typeface openSansBold = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-Bold.ttf");

        // A period_id argument takes priority. Otherwise the month period id from JcPeriodDB is
        // used.
        if (bundle != null && bundle.containsKey("period_id"))
            period_id = bundle.getInt("period_id");
        else period_id = JcPeriodDB.getMonthPeriodId(mContext);

        // If the period row cannot be read, for example a null row, loadData is skipped and the
        // lists stay empty. The buttons and back handler below are still attached.
        try {
            JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
            OEDataRow period = jcPeriodDB.select(period_id);
            tvPeriod.setText(period.getString("name"));

            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }


        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    frequencyNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    frequencyPrevious();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The handler clears itself before switching to the home fragment, so it only acts once
        // for this screen.
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() throws Exception {
                scope.main().setOnBackPressed(null);
                scope.main().startHomeFragment();
                return false;
            }
        });
        return mView;
    }


    /**
     * Reads the current period and moves to it only when prev_id resolves to a record. period_id
     * and the label change at once, before the sync runs, because the callables read the field.
     * With no previous period, an alert is shown and period_id is kept.
     */
    private void frequencyPrevious() throws Exception {

        JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
        OEDataRow period = jcPeriodDB.select(period_id);
        if (period != null && period.hasField("prev_id") && period.getM2ORecord("prev_id").browse() != null) {
            period_id = period.getM2ORecord("prev_id").getID();
            tvPeriod.setText(period.getM2ORecord("prev_id").browse().getString("name"));
            // The first callable syncs targets for the new period_id. The second one rebuilds the
            // header and list from the local data through loadData.
            PerformAsyncTask(mContext, "Downloading Data", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    TargetMasterDB.performSyncForPeriod(mContext, period_id);

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    loadData();

                    return null;
                }
            });

        } else
            ShowAlertDialog(mContext, "Target not Found", "Previous month target not Found");

    }

    /**
     * Mirror of frequencyPrevious that follows next_id instead of prev_id. It has the same
     * ordering: period_id and the label are updated before the sync and reload.
     */
    private void frequencyNext() throws Exception {

        JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
        OEDataRow period = jcPeriodDB.select(period_id);
        if (period != null && period.hasField("next_id") && period.getM2ORecord("next_id").browse() != null) {
            period_id = period.getM2ORecord("next_id").getID();
            tvPeriod.setText(period.getM2ORecord("next_id").browse().getString("name"));

            PerformAsyncTask(mContext, "Downloading Data", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    TargetMasterDB.performSyncForPeriod(mContext, period_id);

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    loadData();

                    return null;
                }
            });


        } else
            ShowAlertDialog(mContext, "Target not Found", "Next month target not Found");
    }

    /**
     * Refreshes only the row list after a sync, using the same filter as loadData. The team name
     * and header totals are left as they were. If the query throws, result stays null and setData
     * empties the list.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent i) {
        super.raiseSyncFinish(context, i);
        List<OEDataRow> result = null;
        try {
            TargetMasterDB targetMasterDB = new TargetMasterDB(mContext);
            // The member list's string form, such as [3, 7], loses its brackets to become 3, 7
            // inside the IN clause.
            String domain = "salesman_id in(" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") and target_type = '" + target_type + "' and period_id = " + period_id;
            result = targetMasterDB.selectRaw(domain);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (targetUserListAdapter != null)
            targetUserListAdapter.setData(result, context,target_type,period_id);
    }


    /**
     * Rebuilds the whole screen for the current period_id and target_type. It sets the team name
     * from the user's default team, loads the rows, and computes the totals with one SQL
     * aggregate. It then colours the progress bar and installs a fresh adapter. Any exception is
     * printed, and the views keep whatever they had already been given.
     */
    public void loadData() {
        List<OEDataRow> result;
        try {
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            OEDataRow record = salesTeamDB.select(OEUser.current(mContext).getDefaultTeam().intValue());
            listitem_namefield.setText(record.getString("name"));
            TargetMasterDB targetMasterDB = new TargetMasterDB(mContext);
            String domain = "salesman_id in(" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") and target_type = '" + target_type + "' and period_id = " + period_id;
            result = targetMasterDB.selectRaw(domain);

            // Uses the same three filters as the row query, summed in SQL. count(salesman_id)
            // counts matching rows with a salesman, not distinct salesmen.
            String state_query = "select count(salesman_id), sum(target),sum(achievement) from target_master where " +
                    "period_id = " + period_id +
                    " and target_type = '" + target_type + "' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ")";

            Cursor cursor_beatStatus = new BeatScheduleDB(getActivity()).RawQuery(state_query);
            int salesman_count = 0;
            double total_target = 0;
            double total_achievement = 0;
            // An empty cursor leaves the three totals at zero.
            if (cursor_beatStatus.moveToFirst()) {
                salesman_count = cursor_beatStatus.getInt(0);
                total_target = cursor_beatStatus.getDouble(1);
                total_achievement = cursor_beatStatus.getDouble(2);
            }
            cursor_beatStatus.close();

            this.salesman_count.setText(salesman_count + "");
            tv_totalachieved.setText("" + MathHelper.roundConfig("" + total_achievement));
            tv_totaltarget.setText("" + MathHelper.roundConfig("" + total_target));

            // Achievement percentage, capped at 100
            int value = 100;
            // With no target, the bar shows 0 when nothing is achieved and stays at 100 when
            // anything is.
            if (total_target > 0) {
                // MathHelper.round keeps two decimals and intValue drops them, so the percentage is
                // whole: 450 of 600 gives 75, and 1 of 3 gives 33. Above 100 the bar stays at 100.
                int percent = MathHelper.round(total_achievement * 100 / total_target, 2).intValue();
                if (percent <= 100)
                    value = percent;
            } else if (total_achievement <= 0) value = 0;

            // Above 80 is green, 51 to 80 is yellow, and 50 or less is red. For example, 75 gives
            // yellow. The achieved total takes the same colour as the bar.
            if (value > 80) {
                progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (value > 50) {
                progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }

            progressUserSales.setProgress(value);

            // The adapter gets the same target_type and period_id so row taps open the lines for
            // this period.
            targetUserListAdapter = new TargetUserListAdapter(result, getActivity(), target_type,period_id);
            user_lists.setAdapter(targetUserListAdapter);
            user_lists.setNestedScrollingEnabled(false);
            targetUserListAdapter.notifyDataSetChanged();

            // use a linear layout manager
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(
                    getActivity());
            user_lists.setLayoutManager(mLayoutManager);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected String setFragmentTitle() {
        return "User List";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new BeatProductTargetDB(context);
    }
}
