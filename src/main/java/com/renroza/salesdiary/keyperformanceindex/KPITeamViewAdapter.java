/*
 * Fills a list with one row per team member, showing the member's name, rounded score and maximum
 * score. Each row also has a progress bar whose colour and thumb icon depend on the score as a
 * percentage of the maximum. Tapping a row's score area opens a ScoreCard child fragment and
 * passes it the whole KPI result as a string, with that member's id and name. The rows and the KPI
 * result are kept as given and read again each time a row is built or tapped.
 */
package com.renroza.salesdiary.keyperformanceindex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

import org.json.JSONObject;

public class KPITeamViewAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Each row is read by the keys user, user_id, score and max_score.
     */
    List<OEDataRow> dataRows;
    /**
     * Not used while drawing; it is only turned into a string and put in the bundle when a row's
     * score area is tapped.
     */
    JSONObject kpiResult;


    public KPITeamViewAdapter(Context mContext, List<OEDataRow> dataRows, JSONObject kpiResult) {
        this.mContext = mContext;
        this.dataRows = dataRows;
        this.kpiResult = kpiResult;
    }


    @Override
    public int getCount() {
        return dataRows.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final OEDataRow currentRow = dataRows.get(i);
        final ViewHolder holder = new ViewHolder();
        // A fresh row is inflated on every call, and the view passed in for reuse is ignored.
        rowView = inflater.inflate(R.layout.kpi_team_list_item, null);

        holder.salesmanName = (TextView) rowView.findViewById(R.id.userName);
        holder.myScoreLayout = (RelativeLayout) rowView.findViewById(R.id.myScoreLayout);
        holder.myScoreValue = (TextView) rowView.findViewById(R.id.myScoreValue);
        holder.myScoreTarget = (TextView) rowView.findViewById(R.id.myScoreTarget);
        holder.myScoreProgress = (RoundCornerProgressBar) rowView.findViewById(R.id.myScoreProgress);
        holder.myScoreIndicator = (ImageView) rowView.findViewById(R.id.myScoreIndicator);

        // Any exception while reading fields is printed, and the row is still returned with
        // whatever was set before the exception.
        try {

            holder.salesmanName.setText(currentRow.getString("user"));
            holder.myScoreValue.setText("" + MathHelper.roundConfig(currentRow.getString("score")));
            holder.myScoreTarget.setText(currentRow.getString("max_score"));
            float score = currentRow.getFloat("score");
            float maxScore = currentRow.getFloat("max_score");
            // A zero or negative maximum gives 0 instead of dividing by it; for example, a score
            // of 30 out of 40 gives 75.
            float percentage = (maxScore > 0) ? ((score / maxScore) * 100) : 0;
            holder.myScoreProgress.setProgress(percentage);
            // 75 and above is green with a like icon, so 30 out of 40 lands here.
            if (percentage >= 75) {
                holder.myScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                holder.myScoreIndicator.setImageResource(R.drawable.ic_like);
            } else if (100 > percentage && percentage >= 50) {
                holder.myScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                holder.myScoreIndicator.setImageResource(R.drawable.ic_like);
            } else {
                holder.myScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                holder.myScoreIndicator.setImageResource(R.drawable.ic_dislike);
            }

            holder.myScoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle scorebundle = new Bundle();
                    scorebundle.putString("kpiData", kpiResult.toString());
                    // currentRow is final, so the listener reads the row it was built for even
                    // when it is tapped later.
                    scorebundle.putInt("user_id", currentRow.getInt("user_id"));
                    scorebundle.putString("name", currentRow.getString("user"));
                    AppScope appScope = new AppScope(mContext);
                    appScope.main().startChildFragment(new ScoreCard(), scorebundle, true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }

    class ViewHolder {
        TextView salesmanName, myScoreValue, myScoreTarget;
        RoundCornerProgressBar myScoreProgress;
        ImageView myScoreIndicator;
        RelativeLayout myScoreLayout;
    }
}
