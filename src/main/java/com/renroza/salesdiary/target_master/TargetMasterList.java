/*
 * Shows targets against achievements for one period, for distributors, retailers or the members of
 * the current user's default sales team, depending on the "target_type" argument. onCreateView
 * reads the arguments, resolves the period and calls loadData. loadData queries target_master
 * twice: once for the row list and once for a count/sum summary. It then fills the header, a
 * colour-coded progress bar and the RecyclerView. The previous/next buttons move period_id along
 * the period's prev_id/next_id links, sync targets for that period in the background and reload; a
 * finished sync also triggers a reload.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.concurrent.Callable;

public class TargetMasterList extends BaseFragment {
    View mView;
    RecyclerView user_lists;
    /**
     * Stays empty unless the arguments carry a non-empty "target_type"; any value other than
     * distributor or retailer (compared ignoring case), including empty, selects the sales-team
     * branch of loadData.
     */
    String target_type = "";
    TextView listitem_namefield;
    TextView salesman_count, tv_totalachieved, tv_totaltarget, tvPeriod;
    ImageView target_img;
    RoundCornerProgressBar progressUserSales;
    TargetMasterListAdapter targetMasterListAdapter;
    LinearLayout layoutFrequency, layoutPrevious, layoutNext;
    /**
     * Period whose targets are shown; set in onCreateView, moved by frequencyPrevious and
     * frequencyNext, and read by loadData and by the background sync callables.
     */
    int period_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle data = getArguments();
        // A missing key or an empty string leaves target_type empty, which gives the "User List"
        // title below.
        if (data != null && data.containsKey("target_type") && !data.getString("target_type").equalsIgnoreCase("")) {
            target_type = data.getString("target_type");
        }
        if (!target_type.equalsIgnoreCase("")) {
            // The title is the target type followed by " Target", for example "Retailer Target".
            scope.main().setTitle(target_type + " Target");
        } else {
            scope.main().setTitle("User List");
        }

        mView = inflater.inflate(R.layout.target_user_list, container, false);
        user_lists = mView.findViewById(R.id.user_lists);
        listitem_namefield = mView.findViewById(R.id.listitem_namefield);
        salesman_count = mView.findViewById(R.id.salesman_count);
        tv_totalachieved = mView.findViewById(R.id.tv_totalachieved);
        tv_totaltarget = mView.findViewById(R.id.tv_totaltarget);
        layoutNext = mView.findViewById(R.id.layoutNext);
        layoutPrevious = mView.findViewById(R.id.layoutPrevious);
        layoutFrequency = mView.findViewById(R.id.layoutFrequency);
        tvPeriod = mView.findViewById(R.id.tvPeriod);

        progressUserSales = mView.findViewById(R.id.progressUserSales);

        target_img = mView.findViewById(R.id.target_img);

        Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        // Without an explicit period_id argument, the period comes from
        // JcPeriodDB.getMonthPeriodId.
        if (data != null && data.containsKey("period_id")) {
            period_id = data.getInt("period_id");
        } else {
            period_id = JcPeriodDB.getMonthPeriodId(mContext);
        }

        // Any exception from the period lookup or from setting its label stops loadData from
        // running here, so the list stays empty until a later sync or period change reloads it.
        try {
            OEDataRow record = new JcPeriodDB(mContext).select(period_id);
            tvPeriod.setText(record.getString("name"));
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both arrow handlers catch exceptions, so a failed period lookup is only printed and does
        // not escape the click.
        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    frequencyNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    frequencyPrevious();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Back goes to the home fragment; setOnBackPressed(null, null) is called first, before
        // startHomeFragment switches screens.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().setOnBackPressed(null, null);
                scope.main().startHomeFragment();
            }
        }, requireActivity());

        return mView;
    }

    /**
     * Moves to the period linked by prev_id, but only when the current period record has that
     * field and the linked record can be browsed; otherwise a dialog is shown and period_id is
     * left unchanged.
     */
    private void frequencyPrevious() throws Exception {
        OEDataRow currentPeriod = new JcPeriodDB(mContext).select(period_id);
        if (currentPeriod != null && currentPeriod.hasField("prev_id") && currentPeriod.getM2ORecord("prev_id").browse() != null) {
            // period_id is reassigned before the background task starts. The sync callable reads
            // the field when it runs, so it syncs the newly selected period.
            period_id = currentPeriod.getM2ORecord("prev_id").getID();
            tvPeriod.setText(currentPeriod.getM2ORecord("prev_id").browse().getString("name"));
            // The first callable downloads targets for the new period and the second rebuilds the
            // screen through loadData.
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
        } else {
            ShowAlertDialog(mContext, "Target not Found", "Previous month target not Found");
        }

    }

    /**
     * Uses next_id in the same way frequencyPrevious uses prev_id. The label switches to the next
     * period's name at once, while the download and loadData follow through PerformAsyncTask.
     */
    private void frequencyNext() throws Exception {
        OEDataRow currentPeriod = new JcPeriodDB(mContext).select(period_id);
        if (currentPeriod != null && currentPeriod.hasField("next_id") && currentPeriod.getM2ORecord("next_id").browse() != null) {
            period_id = currentPeriod.getM2ORecord("next_id").getID();
            tvPeriod.setText(currentPeriod.getM2ORecord("next_id").browse().getString("name"));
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
        } else {
            ShowAlertDialog(mContext, "Target not Found", "Next month target not Found");
        }
    }

    /**
     * After a sync, the list and header are rebuilt for the current period_id and target_type.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        loadData();
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "User List";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new BeatProductTargetDB(context);
    }

    /**
     * Rebuilds the header totals, progress bar and list for the current target_type and period_id.
     * The three branches differ only in which id list filters target_master, the column counted,
     * the header label and whether the icon is set. Any exception is printed and leaves the views
     * as they were.
     */
    public void loadData() {
        try {
            if (target_type.equalsIgnoreCase("distributor")) {
                listitem_namefield.setText("Distributor Target");
                // Partner ids come from DistributorDB.getSyncedIds; stripping the brackets from
                // the list's toString turns [3, 7] into "3, 7" for the SQL in (...) clause.
                List<OEDataRow> dataRows = new TargetMasterDB(mContext)
                        .selectRaw("partner_id in ("
                                + new DistributorDB(mContext).getSyncedIds().toString().replace("[", "").replace("]", "")
                                + ") and target_type = '" + target_type + "' and period_id = " + period_id);

                // Uses the same filter as the row query, but aggregated into one row: count of
                // partners, total target and total achievement.
                String query = "select count(partner_id), sum(target),sum(achievement) from target_master where period_id = " +
                        period_id + " and target_type = '" + target_type + "' and partner_id in (" +
                        new DistributorDB(mContext).getSyncedIds().toString().replace("[", "").replace("]", "") + ")";

                Cursor productCursor = new BeatScheduleDB(getActivity()).RawQuery(query);
                int totalUsers = 0;
                double totalTarget = 0;
                double totalAchived = 0;
                // If the cursor has no row, all three totals stay at zero.
                if (productCursor.moveToFirst()) {
                    totalUsers = productCursor.getInt(0);
                    totalTarget = productCursor.getDouble(1);
                    totalAchived = productCursor.getDouble(2);
                }
                productCursor.close();

                salesman_count.setText("" + totalUsers);
                // Both totals pass through MathHelper.roundConfig before display; the count is
                // shown as it is.
                tv_totalachieved.setText("" + MathHelper.roundConfig("" + totalAchived));
                tv_totaltarget.setText("" + MathHelper.roundConfig("" + totalTarget));
                target_img.setImageResource(R.drawable.ic_retailer_green_black);
                // Achievement percentage, capped at 100
                int percentage = 0;
                // With target 60 and achievement 45 the ratio is 45*100/60 = 75. Achievement 130
                // against 100 gives 130, clamped to 100. A zero target with any positive
                // achievement counts as 100, and zero for both stays 0.
                if (totalTarget > 0) {
                    percentage = MathHelper.round((totalAchived * 100 / totalTarget), 2).intValue();
                    if (percentage > 100) percentage = 100;
                } else if (totalAchived > 0) {
                    percentage = 100;
                }
                // Bands are above 80 green, above 50 yellow, otherwise red, so exactly 80 is
                // yellow and exactly 50 is red; the achieved total takes the same colour as the
                // bar.
                if (percentage > 80) {
                    progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (percentage > 50) {
                    progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
                progressUserSales.setProgress(percentage);
                // A new adapter is built on every load from the current rows, target_type and
                // period_id, replacing the previous one.
                targetMasterListAdapter = new TargetMasterListAdapter(dataRows, getActivity(), target_type, period_id);
                user_lists.setAdapter(targetMasterListAdapter);
                user_lists.setNestedScrollingEnabled(false);
                targetMasterListAdapter.notifyDataSetChanged();
                // A fresh LinearLayoutManager is attached on each load, after the adapter is set.
                LinearLayoutManager my_work_layoutmanager = new LinearLayoutManager(getActivity());
                user_lists.setLayoutManager(my_work_layoutmanager);
            } else if (target_type.equalsIgnoreCase("retailer")) {
                listitem_namefield.setText("Retailer Target");
                // Follows the same flow as the distributor branch, with partner ids taken from
                // RetailerDB.getSyncedIds.
                List<OEDataRow> dataRows = new TargetMasterDB(mContext)
                        .selectRaw("partner_id in ("
                                + new RetailerDB(mContext).getSyncedIds().toString().replace("[", "").replace("]", "")
                                + ") and target_type = '" + target_type + "' and period_id = " + period_id);

                String query = "select count(partner_id), sum(target),sum(achievement) from target_master where period_id = " +
                        period_id + " and target_type = '" + target_type + "' and partner_id in (" +
                        new RetailerDB(mContext).getSyncedIds().toString().replace("[", "").replace("]", "") + ")";

                Cursor productCursor = new BeatScheduleDB(getActivity()).RawQuery(query);
                int totalUsers = 0;
                double totalTarget = 0;
                double totalAchived = 0;
                if (productCursor.moveToFirst()) {
                    totalUsers = productCursor.getInt(0);
                    totalTarget = productCursor.getDouble(1);
                    totalAchived = productCursor.getDouble(2);
                }
                productCursor.close();

                salesman_count.setText("" + totalUsers);
                tv_totalachieved.setText("" + MathHelper.roundConfig("" + totalAchived));
                tv_totaltarget.setText("" + MathHelper.roundConfig("" + totalTarget));
                // Sets the same icon as the distributor branch.
                target_img.setImageResource(R.drawable.ic_retailer_green_black);
                int percentage = 0;
                if (totalTarget > 0) {
                    percentage = MathHelper.round((totalAchived * 100 / totalTarget), 2).intValue();
                    if (percentage > 100) percentage = 100;
                } else if (totalAchived > 0) {
                    percentage = 100;
                }
                if (percentage > 80) {
                    progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (percentage > 50) {
                    progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
                progressUserSales.setProgress(percentage);
                targetMasterListAdapter = new TargetMasterListAdapter(dataRows, getActivity(), target_type, period_id);
                user_lists.setAdapter(targetMasterListAdapter);
                user_lists.setNestedScrollingEnabled(false);
                targetMasterListAdapter.notifyDataSetChanged();
                LinearLayoutManager my_work_layoutmanager = new LinearLayoutManager(getActivity());
                user_lists.setLayoutManager(my_work_layoutmanager);
            } else {
                // In the sales-team branch, the header shows the name of the current user's
                // default team, looked up in SalesTeamDB.
                OEDataRow team_row = new SalesTeamDB(mContext).select(OEUser.current(mContext).getDefaultTeam().intValue());
                listitem_namefield.setText(team_row.getString("name"));

                // Rows are filtered by salesman_id against ResUsersDB.getMembersList, joined by
                // the same bracket stripping; target_type here is whatever non-distributor,
                // non-retailer value was passed, including empty.
                List<OEDataRow> dataRows = new TargetMasterDB(mContext)
                        .selectRaw("salesman_id in("
                                + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "")
                                + ") and target_type = '" + target_type + "' and period_id = " + period_id);

                // Counts salesman_id instead of partner_id, so salesman_count shows how many
                // matching member target rows exist.
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " +
                        period_id + " and target_type = '" + target_type + "' and salesman_id in (" +
                        new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ")";

                Cursor productCursor = new BeatScheduleDB(getActivity()).RawQuery(query);
                int totalUsers = 0;
                double totalTarget = 0;
                double totalAchived = 0;
                if (productCursor.moveToFirst()) {
                    totalUsers = productCursor.getInt(0);
                    totalTarget = productCursor.getDouble(1);
                    totalAchived = productCursor.getDouble(2);
                }
                productCursor.close();

                salesman_count.setText("" + totalUsers);
                tv_totalachieved.setText("" + MathHelper.roundConfig("" + totalAchived));
                tv_totaltarget.setText("" + MathHelper.roundConfig("" + totalTarget));
                // target_img is not changed in this branch; the percentage and colour rules are
                // the same as in the other two.
                int percentage = 0;
                if (totalTarget > 0) {
                    percentage = MathHelper.round((totalAchived * 100 / totalTarget), 2).intValue();
                    if (percentage > 100) percentage = 100;
                } else if (totalAchived > 0) {
                    percentage = 100;
                }
                if (percentage > 80) {
                    progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (percentage > 50) {
                    progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    tv_totalachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
                progressUserSales.setProgress(percentage);
                targetMasterListAdapter = new TargetMasterListAdapter(dataRows, getActivity(), target_type, period_id);
                user_lists.setAdapter(targetMasterListAdapter);
                user_lists.setNestedScrollingEnabled(false);
                targetMasterListAdapter.notifyDataSetChanged();
                LinearLayoutManager my_work_layoutmanager = new LinearLayoutManager(getActivity());
                user_lists.setLayoutManager(my_work_layoutmanager);
            }
        } catch (Exception e) {
            // A failure in any branch is only printed, so partially updated views may remain from
            // this or an earlier load.
            e.printStackTrace();
        }
    }
}
