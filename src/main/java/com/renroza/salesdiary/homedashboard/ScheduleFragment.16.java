package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.deliveryplan.InvoiceDeliveryPlanList;
import com.renroza.salesdiary.homedashboard.adapters.DeliveryPlanAdapter;
import com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB;
import com.renroza.salesdiary.keyperformanceindex.KPILeaderBoard;
import com.renroza.salesdiary.keyperformanceindex.KPITeamList;
import com.renroza.salesdiary.keyperformanceindex.ScoreCard;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.visits.VisitPlan;
import com.renroza.salesdiary.visits.VisitsDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleFragment extends BaseFragment {
    private Context context;
    public List<OEDataRow> mBeatList = new ArrayList<>();

    String kpiResult = null;
    String kpiLeaderBoardResult = null;
    RelativeLayout myScorelayout;
    RelativeLayout teamScoreLayout;
    RoundCornerProgressBar myScoreProgress;
    ImageView myScoreIndicator;

    RoundCornerProgressBar teamScoreProgress;
    ImageView teamScoreIndicator;
    TextView myScoreValue;
    TextView myScoreTarget;
    TextView teamScoreValue;
    TextView teamScoreTarget;
    TextView noKPIData;
    LinearLayout kpiLayout;
    LinearLayout kpiContentLayout;
    TextView leaderBoardKPI;
    TextView viewMonthlyPlan;
    PieChart visitChart;
    TextView totalVisits;
    TextView totalVisited;
    TextView tvNotVisited;
    TextView overDueVisitsNew;

    LinearLayout new_visits_card;
    List<OEDataRow> mTotalRecordsList = new ArrayList<>();
    List<OEDataRow> mDeliveredRecordsList = new ArrayList<>();
    List<OEDataRow> mPendingRecordsList = new ArrayList<>();
    private LinearLayout layoutTodayLoader, layoutDelivery, layoutNoDP;
    private DeliveryPlanAdapter mDelivaryPlanAdapter;
    private RecyclerView rvDeliveryPlan;
    private LinearLayoutManager mDeliveryLayoutManager;
    private void loadVisits() {

        List<OEDataRow> mVisitList = new ArrayList<>();
        List<OEDataRow> mMettingList = new ArrayList<>();
        List<OEDataRow> mCompletedVisits = new ArrayList<>();
        List<OEDataRow> mCompletedMeets = new ArrayList<>();
        List<OEDataRow> mOVisits = new ArrayList<>();
        List<OEDataRow> mOMeets = new ArrayList<>();

        if (mBeatList.isEmpty() && ModulesConfig.IsInstalled("module_visits", mContext) || ModulesConfig.IsInstalled("module_meets", mContext)) {

            viewMonthlyPlan.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AppScope(mContext).main().startChildFragment(new MonthlyPlan(), null, false);
                }
            }));

            // If any query throws, the lists not yet assigned stay empty, so the card shows zero
            // counts instead of failing.
            try {
                ResUsersDB resUsersDB = new ResUsersDB(mContext);
                // The list's toString text, with its brackets removed, becomes the IN list. For
                // example, [4, 7] becomes "4, 7".
                String members = resUsersDB.getMembersList().toString().replace("[", "").replace("]", "");
                VisitsDB visitsDB = new VisitsDB(mContext);
                mVisitList = visitsDB.selectRaw("strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "' and user_id in (" + members + ")");
                mCompletedVisits = visitsDB.selectRaw("strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "' and state = 'completed' and user_id in (" + members + ")");

                // Overdue means planned on an earlier day and still in draft or schedule state.
                // The text comparison orders days correctly only when OEDate.getLocalDay() returns
                // the same year-month-day form that strftime produces.
                mOVisits = visitsDB.selectRaw("strftime('%Y-%m-%d',planned_time) < '" + OEDate.getLocalDay() + "' and (state = 'draft' or state = 'schedule') and user_id in (" + members + ")");


                MeetsDB meetsDB = new MeetsDB(mContext);
                mMettingList = meetsDB.selectRaw("strftime('%Y-%m-%d',planned_date) = '" + OEDate.getLocalDay() + "'");
                mCompletedMeets = meetsDB.selectRaw("strftime('%Y-%m-%d',planned_date) = '" + OEDate.getLocalDay() + "' and status = 'completed'");

                mOMeets = meetsDB.selectRaw("strftime('%Y-%m-%d',planned_date) < '" + OEDate.getLocalDay() + "' and status = 'scheduled'");

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The card is made visible on every call to loadVisits. It is hidden only in the else
            // branch below.
            new_visits_card.setVisibility(View.VISIBLE);
            new_visits_card.setOnClickListener((new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // VisitPlan is started with an empty bundle, so it gets no preset filters from
                    // here.
                    new AppScope(mContext).main().startChildFragment(new VisitPlan(), bundle, true);
                }
            }));

            int completed = mCompletedVisits.size() + mCompletedMeets.size();
            // Pending work sums today's visits and meetings that are not completed. For example, 5
            // visits with 2 completed plus 3 meetings with 1 completed gives 3 completed and 5 not
            // visited.
            int notvisited = mVisitList.size() - mCompletedVisits.size() + mMettingList.size() - mCompletedMeets.size();

            totalVisits.setText("" + (mVisitList.size() + mMettingList.size()));

            totalVisited.setText("" + completed);
            tvNotVisited.setText("" + notvisited);
            overDueVisitsNew.setText("" + (mOVisits.size() + mOMeets.size()));

            visitChart.clearChart();
            visitChart.setInnerPadding(81);

            visitChart.setInnerPaddingOutline(0);


            // The chart is cleared first so repeated loads replace the slices instead of adding to
            // them.
            visitChart.addPieSlice(new PieModel("Completed Visits", completed, Color.parseColor("#00A651")));

            visitChart.addPieSlice(new PieModel("Not Visited", notvisited, Color.parseColor("#EF527A")));


        } else {
            new_visits_card.setVisibility(View.GONE);
        }

    }

    /**
     * doInBackground runs the database read off the UI thread. onPostExecute runs on the UI
     * thread, which is why all view updates happen there.
     */
    public class LoadInvoiceDeliveryPlan extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadInvoiceDeliveryPlan(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... string) {
            List<OEDataRow> mTotalDeliveryRecordsList = new ArrayList<>();
            try {
                InvoiceDeliveryPlanDB mInvoiceDeliveryPlanRecords = new InvoiceDeliveryPlanDB(context);
                // Only today's active plans assigned to the signed-in user are loaded.
                mTotalDeliveryRecordsList = mInvoiceDeliveryPlanRecords.selectRaw("del_user_id = " + OEUser.current(context).getUserId() + " and active = 'true' and strftime('%Y-%m-%d',date) = date('" + OEDate.getDate() + "')");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On failure the empty list is returned, so onPostExecute shows the no-plan layout.
            return mTotalDeliveryRecordsList;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> deliveryPlanRecords) {
            super.onPostExecute(deliveryPlanRecords);
            try {
                // The lists are replaced on every run, so mDeliveredRecordsList is empty when its
                // size is passed to the adapter below.
                mDeliveredRecordsList = new ArrayList<>();
                mTotalRecordsList = new ArrayList<>();
                mPendingRecordsList = new ArrayList<>();

                List<OEDataRow> mTotalRecords = new ArrayList<>();
                layoutTodayLoader.setVisibility(View.GONE);
                // Loading Invoice Details for each record

                if (deliveryPlanRecords.size() > 0) {

                    AccountInvoicesDB mAccountInvoicesDB = new AccountInvoicesDB(mContext);


                    for (OEDataRow record : deliveryPlanRecords) {

                        int outlets = 0;
                        int invoices = 0;
                        Double amount = 0d;
                        Double outstanding = 0d;

                        try {

                            // The query has no GROUP BY, so it always returns exactly one row of
                            // totals. Cancelled invoices are excluded, and the inner join drops
                            // invoices whose partner has no res_retailer row. Column 1 counts
                            // delivered invoices. Column 3, named outstanding, sums the totals of
                            // paid invoices. coalesce counts a missing amount_total as 0.
                            Cursor mInvoicesTotal = mAccountInvoicesDB.RawQuery("select count( distinct s.id) as total_outlet,  sum( case when (s.d_status == 'delivered') then 1 else 0 end ) as d_count,  sum( coalesce(s.amount_total,0)) as amount,  sum( case when (s.p_status == 'paid') then (coalesce(s.amount_total,0)) else 0 end ) as outstanding from account_invoices s  inner join res_retailer as p on p.id = s.partner_id  where s.state != 'cancel' and s.inv_dp_id= " + record.getInt("id"));

                            // With a single result row, the loop runs once. If there were more
                            // rows, only the last row's values would be kept.
                            if (mInvoicesTotal.moveToFirst()) {
                                do {
                                    outlets = mInvoicesTotal.getInt(0);
                                    invoices = mInvoicesTotal.getInt(1);
                                    amount = mInvoicesTotal.getDouble(2);
                                    outstanding = mInvoicesTotal.getDouble(3);

                                } while (mInvoicesTotal.moveToNext());
                            }
                            mInvoicesTotal.close();
                            record.put("amount", amount);
                            record.put("outstanding", outstanding);
                            record.put("total_outlet", outlets);
                            record.put("delivered", invoices);

                            // A record is added only when its invoice query succeeded. A plan
                            // whose query throws is left out of the list.
                            mTotalRecords.add(record);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


                if (mTotalRecords.size() > 0) {
                    layoutNoDP.setVisibility(View.GONE);
                    layoutDelivery.setVisibility(View.VISIBLE);
                    // The "my_plan" key and the delivered count are passed through to
                    // DeliveryPlanAdapter unchanged.
                    mDelivaryPlanAdapter = new DeliveryPlanAdapter(getActivity(),
                            mTotalRecords, mDeliveredRecordsList.size(), "my_plan");
                    rvDeliveryPlan.setAdapter(mDelivaryPlanAdapter);
                    rvDeliveryPlan.setHasFixedSize(true);
                    rvDeliveryPlan.setNestedScrollingEnabled(false);
                    mDeliveryLayoutManager = new LinearLayoutManager(getActivity());
                    rvDeliveryPlan.setLayoutManager(mDeliveryLayoutManager);

                } else {
                    layoutNoDP.setVisibility(View.VISIBLE);
                    layoutDelivery.setVisibility(View.GONE);
                    // Tapping the empty-state view opens the full delivery plan list.
                    layoutNoDP.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AppScope(context).main().startChildFragment(new InvoiceDeliveryPlanList(), null, false);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ScheduleFragment->DP", e.getMessage());
            }
        }
    }

    void renderKPIUI() {
        JSONArray mRecords = null;

        try {
            kpiResult = null;
            ReportsDB reportsDB = new ReportsDB(mContext);
            // Only a report cached today is used. An older report counts as no KPI data.
            List<OEDataRow> mReportResultSet = reportsDB.selectRaw("type = 'kpiResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
            if (mReportResultSet.size() > 0) {

                // A "{}" analysis counts as empty. In that case kpiResult stays null, and the
                // leaderboard is not read.
                if (!mReportResultSet.get(0).getString("analysis_data").equalsIgnoreCase("{}")) {
                    kpiResult = mReportResultSet.get(0).getString("analysis_data");
                    mReportResultSet = reportsDB.selectRaw("type = 'kpiLeaderBoardResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                    if (mReportResultSet.size() > 0) {
                        kpiLeaderBoardResult = mReportResultSet.get(0).getString("analysis_data");
                    }
                }
            }


            kpiLayout.setVisibility(View.VISIBLE);
            // The team score is shown only when the current user leads a sales team.
            if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId()))
                teamScoreLayout.setVisibility(View.VISIBLE);
            else
                teamScoreLayout.setVisibility(View.GONE);


            myScorelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("kpiData", kpiResult.toString());
                    bundle.putInt("user_id", OEUser.current(mContext).getUserId());
                    scope.main().startChildFragment(new ScoreCard(), bundle, true);
                }
            });


            // This opens the score card with empty KPI data, because there is no result to pass.
            noKPIData.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putString("kpiData", "");
                    bundle.putInt("user_id", OEUser.current(mContext).getUserId());
                    scope.main().startChildFragment(new ScoreCard(), bundle, true);
                }
            });

            teamScoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    //noinspection ConstantConditions
                    bundle.putString("kpiData", kpiResult.toString());
                    scope.main().startChildFragment(new KPITeamList(), bundle, true);
                }
            });
            leaderBoardKPI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();

                    bundle.putString("kpiData", kpiLeaderBoardResult);
                    scope.main().startChildFragment(new KPILeaderBoard(), bundle, true);
                }
            });
            // If parsing fails, mRecords stays null and the no-data view is shown.
            try {
                if (kpiResult != null) {
                    mRecords = new JSONObject(kpiResult).getJSONArray("records");

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (mRecords != null && mRecords.length() > 0) {
                noKPIData.setVisibility(View.GONE);
                kpiContentLayout.setVisibility(View.VISIBLE);
                float myTotalScore = 0f;
                float myMaxScore = 0f;
                float totalScore = 0f;
                float totalMaxScore = 0f;

                for (int loop = 0; loop < mRecords.length(); loop++) {

                    JSONObject local = mRecords.getJSONObject(loop);

                    // Only score and progress records with a score are summed. getString returns
                    // the text "null" for a JSON null value, which is why that string is tested.
                    if (local.has("type") && (local.getString("type").equalsIgnoreCase("score") || local.getString("type").equalsIgnoreCase("progress")) && local.has("score") && !local.getString("score").equalsIgnoreCase("null")) {

                        // user_id is compared as text against the current user's id.
                        if (local.getString("user_id").equalsIgnoreCase("" + OEUser.current(mContext).getUserId())) {
                            myTotalScore = myTotalScore + Float.parseFloat(local.getString("score"));
                            myMaxScore = myMaxScore + Float.parseFloat(local.getString("max_score"));
                        }
                        // Team totals include every counted record, the user's own among them.
                        totalScore = totalScore + Float.parseFloat(local.getString("score"));
                        totalMaxScore = totalMaxScore + Float.parseFloat(local.getString("max_score"));
                    }
                }
                myScoreValue.setText("" + MathHelper.roundConfig("" + myTotalScore));
                myScoreTarget.setText("" + MathHelper.roundConfig("" + myMaxScore));
                teamScoreValue.setText("" + MathHelper.roundConfig("" + totalScore));
                teamScoreTarget.setText("" + MathHelper.roundConfig("" + totalMaxScore));
                // Scores become a percentage, and a zero maximum leaves it at 0 rather than
                // dividing by zero. For example, 30 of 40 gives 75, which shows green.
                float mYScore = 0f;
                if (myMaxScore > 0) {
                    mYScore = (Float.valueOf(myTotalScore) / Float.valueOf(myMaxScore)) * 100;
                }
                myScoreProgress.setProgress(mYScore);

                float teamScore = 0f;
                if (totalMaxScore > 0) {
                    teamScore = (Float.valueOf(totalScore) / Float.valueOf(totalMaxScore)) * 100;
                }

                teamScoreProgress.setProgress(teamScore);


                // Bands: 75 and above is green with a like icon, 50 up to 75 is yellow with a like
                // icon, and below 50 is pink with a dislike icon.
                if (mYScore >= 75) {
                    myScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                    myScoreIndicator.setImageResource(R.drawable.ic_like);
                } else if (mYScore < 75 && mYScore >= 50) {
                    myScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                    myScoreIndicator.setImageResource(R.drawable.ic_like);


                } else {
                    myScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                    myScoreIndicator.setImageResource(R.drawable.ic_dislike);
                }

                // The team bar uses the same bands as the user's own bar.
                if (teamScore >= 75) {
                    teamScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                    teamScoreIndicator.setImageResource(R.drawable.ic_like);

                } else if (teamScore < 75 && teamScore >= 50) {
                    teamScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));

                    teamScoreIndicator.setImageResource(R.drawable.ic_like);

                } else {
                    teamScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));

                    teamScoreIndicator.setImageResource(R.drawable.ic_dislike);

                }

            } else {
                noKPIData.setVisibility(View.VISIBLE);
                kpiContentLayout.setVisibility(View.GONE);
            }


        } catch (Exception ex) {

            // Any failure, such as a missing max_score that cannot be parsed, falls back to the
            // no-data view.
            noKPIData.setVisibility(View.VISIBLE);
            kpiContentLayout.setVisibility(View.GONE);
        }

    }


    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer menu entries.
        return null;

    }


    @Override
    public String setFragmentTitle() {
        return "HOME";
    }
}
