/*
 * Shows one card per KPI score row, with a heading numbered by position, the score and its maximum
 * as rounded labels, and a progress bar, percentage, icon and colour picked from score over
 * maximum. Binding reads the rows in scoreData by key. The clickable flag, fixed at construction,
 * decides for every card whether a tap opens the KPI leaderboard. Only on a tap does the adapter
 * read today's stored report JSON from ReportsDB and hand it to KPILeaderBoard in a Bundle.
 * setData swaps the list and redraws every card.
 */
package com.renroza.salesdiary.kpi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.keyperformanceindex.KPILeaderBoard;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class ScoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Each row is read by the keys name, score and max_score. The list is held by reference, so
     * setData is the way to replace it and redraw.
     */
    List<OEDataRow> scoreData ;
    Context mContext ;
    int period_id ;
    /**
     * Fixed for the adapter's lifetime, so every card either gets the tap listener and a visible
     * redirectionLyt, or neither.
     */
    boolean clickable;

    public ScoreAdapter(Context context, List<OEDataRow> data, boolean clickable) {
        this.scoreData = data;
        this.clickable = clickable;
        this.mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.score_item, parent, false);
        return new ScoreItem(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ScoreItem scoreItem = ((ScoreItem) holder);
        // Headings are numbered from 1 by list position, so row 0 shows "1   " before its name.
        scoreItem.tvHeading.setText((position+1) + "   " + scoreData.get(position).getString("name"));
        scoreItem.tvAchieved.setText(""+MathHelper.roundConfig(scoreData.get(position).getString("score")));
        scoreItem.tvTarget.setText("" + MathHelper.roundConfig(scoreData.get(position).getString("max_score")));
        // score and max_score are each read twice: as strings rounded by MathHelper for the
        // labels, and as floats for the percentage.
        Float target = scoreData.get(position).getFloat("max_score");
        Float achieved = scoreData.get(position).getFloat("score");
        // Both values must be positive. A zero target would mean dividing by zero, and a zero or
        // negative score or target falls to the red 0% branch.
        if (target > 0 && achieved > 0) {
            // Example: score 30 of max_score 40 gives 75.0, shown as "75%". The value is not
            // capped, so 50 of 40 gives 125.
            float percentage = achieved * 100 / target;
            scoreItem.tvProgress.setText(Math.round(percentage) + "%");
            scoreItem.progress.setProgress(percentage);
            scoreItem.progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                // Thresholds: 75 and above is green with the like icon, 50 up to under 75 is
                // yellow, and below 50 is red. 20 of 40 is exactly 50 and so yellow. Every branch
                // sets the icon and all three colours, so a recycled holder never keeps the
                // previous row's look.
                if (percentage >= 75) {
                    scoreItem.tvProgress.setText(Math.round(percentage) + "%");
                    scoreItem.progress.setProgress(percentage);
                    scoreItem.indicator.setImageResource(R.drawable.ic_like);
                    scoreItem.tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    scoreItem.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    scoreItem.progress.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (percentage >= 50) {
                    scoreItem.tvProgress.setText(Math.round(percentage) + "%");
                    scoreItem.progress.setProgress(percentage);
                    scoreItem.indicator.setImageResource(R.drawable.ic_dislike);
                    scoreItem.tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    scoreItem.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    scoreItem.progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    scoreItem.tvProgress.setText(Math.round(percentage) + "%");
                    scoreItem.progress.setProgress(percentage);
                    scoreItem.indicator.setImageResource(R.drawable.ic_dislike);
                    scoreItem.tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    scoreItem.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    scoreItem.progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                }
        }else{
            // Same red styling as the low branch, with the text and bar forced to zero.
            scoreItem.tvProgress.setText("0%");
            scoreItem.progress.setProgress(0);
            scoreItem.indicator.setImageResource(R.drawable.ic_dislike);
            scoreItem.tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            scoreItem.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            scoreItem.progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
        }

        if(clickable) {
            // ReportsDB is read only when the card is tapped, so the leaderboard gets whatever is
            // stored at that moment.
            scoreItem.grid_item_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    ReportsDB reportsDB = new ReportsDB(mContext);
                    // Only a kpiResult report whose last_updated falls on today's local day
                    // counts, and the first match is used.
                    List<OEDataRow> rowList = reportsDB.selectRaw("type = 'kpiResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                    String kpiData = "";
                    if (rowList.size() > 0) {
                        // If today's kpiResult holds "{}", kpiData stays empty and the leaderboard
                        // report is not read at all.
                        if (!rowList.get(0).getString("analysis_data").equalsIgnoreCase("{}")) {
                            List<OEDataRow> kpiLeaderResults = reportsDB.selectRaw("type = 'kpiLeaderBoardResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                            if (kpiLeaderResults.size() > 0) {
                                kpiData = kpiLeaderResults.get(0).getString("analysis_data");
                            }
                        }
                    }

                    // KPILeaderBoard receives the leaderboard JSON string, or an empty string,
                    // under the key kpiData.
                    Bundle bundle = new Bundle();
                    bundle.putString("kpiData", kpiData.toString());
                    AppScope scope = new AppScope(mContext);
                    KPILeaderBoard mFragment = new KPILeaderBoard();
                    scope.main().startChildFragment(mFragment, bundle, true);
                }
            });
            scoreItem.redirectionLyt.setVisibility(View.VISIBLE);
        }else{
            scoreItem.redirectionLyt.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return this.scoreData.size();
    }

    /**
     * Replaces the whole list and redraws every card. No diff is computed.
     */
    public void setData(List<OEDataRow> scoreData) {
        this.scoreData = scoreData;
        notifyDataSetChanged();
    }
    @Override
    public long getItemId(int id) {
        return id;
    }


    /**
     * Holds the score_item views, looked up once per inflated card, so binding only sets values.
     */
    public static class ScoreItem extends RecyclerView.ViewHolder{
        TextView tvHeading;
        TextView tvProgress;
        TextView tvAchieved;
        TextView tvTarget;
        RoundCornerProgressBar progress;
        ImageView indicator;
        LinearLayout grid_item_layout;
        LinearLayout redirectionLyt;

        ScoreItem(View itemView){
            super(itemView);
            tvHeading = (TextView) itemView.findViewById(R.id.tvHeading);
            tvProgress = (TextView) itemView.findViewById(R.id.tvProgress);
            indicator = (ImageView) itemView.findViewById(R.id.indicator);
            redirectionLyt = (LinearLayout) itemView.findViewById(R.id.redirectionLyt);
            progress = (RoundCornerProgressBar) itemView.findViewById(R.id.progress);
            tvAchieved = (TextView) itemView.findViewById(R.id.tvAchieved);
            tvTarget = (TextView) itemView.findViewById(R.id.tvTarget);
            grid_item_layout = (LinearLayout) itemView.findViewById(R.id.grid_item_layout);
        }
    }

}
