/*
 * Renders each row built by BeatAnalysis.selectFocusData as a card showing revenue against target,
 * visit and productive-call progress, and a zero-sales highlight. Arc, bar and text colours come
 * from fixed percentage thresholds computed in onBindViewHolder. In salesman mode, tapping a card
 * opens a new BeatAnalysis filtered to that salesman for the adapter's period_id. setData replaces
 * the list and mode in place when the host fragment changes period or refreshes.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.github.lzyzsd.circleprogress.ArcProgress;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class BeatAnalysisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    Context mContext;
    String type;
    /**
     * Hex colours written into firstColor, secondColor and thirdColor during binding.
     */
    String green = "#10a501", yellow = "#F6A72C", red = "#ee534f", grey = "#C9C5C9";
    List<OEDataRow> beatAnalysisRows;
    String firstColor, secondColor, thirdColor;
    /**
     * Set only by the constructor; setData does not change it, and it is what a salesman card
     * click passes on.
     */
    int period_id;

    BeatAnalysisAdapter(Context mContext, List<OEDataRow> beatAnalysisRows, String type, int period_id) {
        this.mContext = mContext;
        this.beatAnalysisRows = beatAnalysisRows;
        this.type = type;
        this.period_id = period_id;
        this.inflater = LayoutInflater.from(mContext);
    }

    /**
     * Swaps the rows and mode, then redraws every visible card.
     */
    public void setData(Context mContext, List<OEDataRow> beatAnalysisRows, String type) {
        this.mContext = mContext;
        this.beatAnalysisRows = beatAnalysisRows;
        this.type = type;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = inflater.inflate(R.layout.beat_analysis_item, parent, false);
        return new BeatAnalysisItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final OEDataRow row = beatAnalysisRows.get(position);
        final BeatAnalysisItem itemHolder = (BeatAnalysisItem) holder;
        itemHolder.beatName.setText(row.getString("name"));
        // Revenue is shown in compact two-decimal form only when it is positive; otherwise it
        // shows "0".
        if (row.hasField("revenue") && row.getInt("revenue") > 0)
            itemHolder.productivityValue.setText(CurrencyHelper.getTwoDecimalCompactDisplay(row.getString("revenue")));
        else
            itemHolder.productivityValue.setText("0");
        itemHolder.targetValue.setText(row.getString("target"));
        // Remaining target is target minus revenue, floored at zero: target 1000 and revenue 750
        // give 250, and revenue 1200 gives 0.
        int actual_target = row.getInt("target") - row.getInt("revenue");
        if (actual_target < 0)
            actual_target = 0;
        itemHolder.remainingValue.setText(Integer.toString(actual_target));
        itemHolder.visitsValue.setText(row.getString("visit_freq") + " Visits");
        itemHolder.storeCount.setText(row.getString("retailer_count"));
        itemHolder.gcValue.setText(row.getString("gc"));
        itemHolder.upcValue.setText(row.getString("upc"));
        itemHolder.nrValue.setText(row.getString("nr"));

        // A negative zero-sales count is displayed as "0".
        if (row.getInt("zs") < 0)
            itemHolder.zsValue.setText("0");
        else
            itemHolder.zsValue.setText(row.getString("zs"));

        // Progress is revenue as a whole percentage of target, capped at 100 once revenue meets
        // target. For example, 750 of 1000 gives 75, and 1200 of 1000 gives 100 rather than 120.
        // With no target it stays 0.
        int prog = 0;
        if (actual_target == 0 && row.getInt("target") > 0)
            prog = 100;
        else if (row.getInt("target") > 0)
            prog = row.getInt("revenue") * 100 / row.getInt("target");
        itemHolder.arc_progress.setProgress(prog);
        // Arc colour is green at 75 or more, amber from 35 to 74, and pink-red below 35.
        if (prog >= 75)
            itemHolder.arc_progress.setFinishedStrokeColor(Color.parseColor("#00A651"));
        else if (prog < 75 && prog >= 35)
            itemHolder.arc_progress.setFinishedStrokeColor(Color.parseColor("#F6A72C"));
        else
            itemHolder.arc_progress.setFinishedStrokeColor(Color.parseColor("#EF527A"));

        itemHolder.pcValue.setText(row.getString("pc"));
        itemHolder.vcValue.setText(row.getString("visited_count"));
        itemHolder.tcValue.setText(row.getString("total_count"));
        // Both total-count labels stay grey whatever the metrics are.
        itemHolder.tcValue.setTextColor(mContext.getResources().getColor(R.color.grey));
        itemHolder.tc2Value.setText(row.getString("total_count"));
        itemHolder.tc2Value.setTextColor(mContext.getResources().getColor(R.color.grey));
        // Each bind resets all three colour fields to grey; the branches below can raise them to
        // green, yellow or red.
        firstColor = secondColor = thirdColor = grey;

        // Every percentage below divides by total_count, so a zero total takes the else branch,
        // which zeroes the bars and greys the labels.
        if (row.getInt("total_count") > 0) {

            // The division is on ints before widening to float, so the fraction is truncated: pc 3
            // of total 8 gives 300/8 = 37, shown as 37.0 and coloured yellow.
            float pc_percentage = (row.getInt("pc") * 100) / row.getInt("total_count");
            // PC thresholds are green at 50% or more, yellow from 25% to under 50%, and red below
            // 25%.
            if (pc_percentage >= 50) {
                itemHolder.pcValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                itemHolder.progressPC.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                thirdColor = green;
            } else if (pc_percentage < 50 && pc_percentage >= 25) {
                itemHolder.pcValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                itemHolder.progressPC.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                thirdColor = yellow;
            } else {
                itemHolder.pcValue.setTextColor(mContext.getResources().getColor(R.color.android_red));
                itemHolder.progressPC.setProgressColor(mContext.getResources().getColor(R.color.android_red));
                thirdColor = red;
            }
            itemHolder.progressPC.setProgress(pc_percentage);


            float vc_percentage = (row.getInt("visited_count") * 100) / row.getInt("total_count");
            // VC thresholds are stricter than PC: green at 75% or more, yellow from 50% to under
            // 75%, and red below 50%.
            if (vc_percentage >= 75) {
                itemHolder.vcValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                itemHolder.progressVC.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                secondColor = green;
            } else if (vc_percentage < 75 && vc_percentage >= 50) {
                itemHolder.vcValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                itemHolder.progressVC.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                secondColor = yellow;
            } else {
                itemHolder.vcValue.setTextColor(mContext.getResources().getColor(R.color.android_red));
                itemHolder.progressVC.setProgressColor(mContext.getResources().getColor(R.color.android_red));
                secondColor = red;
            }
            itemHolder.progressVC.setProgress(vc_percentage);

            // If either ratio reaches 100%, all three colour fields become green, whatever their
            // separate thresholds gave.
            if (vc_percentage >= 100 || pc_percentage >= 100) {
                firstColor = secondColor = thirdColor = green;
            }

            // When more than half of all outlets had zero sales (integer percentage above 50), the
            // ZS block gets a red rounded background with white text; otherwise it is transparent
            // with dark grey text.
            float zs_percentage = (row.getInt("zs") * 100) / row.getInt("total_count");
            if (zs_percentage > 50) {
                itemHolder.zsLayout.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded));
                itemHolder.zsText.setTextColor(mContext.getResources().getColor(R.color.white));
                itemHolder.zsValue.setTextColor(mContext.getResources().getColor(R.color.white));

            } else {
                itemHolder.zsLayout.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                itemHolder.zsText.setTextColor(mContext.getResources().getColor(R.color.dark_grey));
                itemHolder.zsValue.setTextColor(mContext.getResources().getColor(R.color.dark_grey));
            }
        } else {
            // Resets every view the branch above can tint, so a recycled holder does not keep the
            // previous row's colours.
            itemHolder.progressVC.setProgress(0);
            itemHolder.progressPC.setProgress(0);
            itemHolder.vcValue.setTextColor(mContext.getResources().getColor(R.color.grey));
            itemHolder.pcValue.setTextColor(mContext.getResources().getColor(R.color.grey));
            itemHolder.zsLayout.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            itemHolder.zsText.setTextColor(mContext.getResources().getColor(R.color.dark_grey));
            itemHolder.zsValue.setTextColor(mContext.getResources().getColor(R.color.dark_grey));
        }

        // Salesman mode swaps the two icons and makes the card clickable; row "id" here comes from
        // the salesman entry's id.
        if (type.equalsIgnoreCase("salesman")) {
            itemHolder.salesmanIcon.setImageResource(R.drawable.ic_beat_plan_header_img_01);
            itemHolder.icon.setImageResource(R.drawable.salesman_icon);
            itemHolder.salesmanName.setText(row.getString("salesman_name") + " Beats");
            itemHolder.analysis_lyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    Bundle bulb = new Bundle();
                    bulb.putInt("salesman_id", row.getInt("id"));
                    bulb.putInt("period_id", period_id);
                    AppScope appScope = new AppScope(mContext);
                    // The bundle carries no "type", so the child BeatAnalysis takes its beat
                    // branch, filtered by salesman_id.
                    appScope.main().startChildFragment(new BeatAnalysis(), bulb, false);
                }
            });
        } else {
            itemHolder.icon.setImageResource(R.drawable.ic_beat_plan_header_img_01);
            itemHolder.salesmanIcon.setImageResource(R.drawable.salesman_icon);
            itemHolder.salesmanName.setText(row.getString("salesman_name"));
            // Clears any listener left from a bind in salesman mode, so beat cards do not open a
            // child screen.
            itemHolder.analysis_lyt.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return beatAnalysisRows.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds the view lookups for one beat_analysis_item card, so binding does not search the
     * layout again.
     */
    private class BeatAnalysisItem extends RecyclerView.ViewHolder {
        TextView beatName, salesmanName, productivityValue, remainingValue, targetValue, visitsValue, vcValue, tcValue, storeCount, gcValue, upcValue, nrValue, zsValue, pcValue, zsText, tc2Value;
        RelativeLayout analysis_lyt;
        ImageView salesmanIcon, icon;
        ArcProgress arc_progress;
        LinearLayout zsLayout;
        RoundCornerProgressBar progressVC, progressPC;

        public BeatAnalysisItem(View view) {
            super(view);

            beatName = (TextView) view.findViewById(R.id.beatName);
            salesmanName = (TextView) view.findViewById(R.id.salesmanName);
            productivityValue = (TextView) view.findViewById(R.id.productivityValue);
            remainingValue = (TextView) view.findViewById(R.id.remainingValue);
            targetValue = (TextView) view.findViewById(R.id.targetValue);
            visitsValue = (TextView) view.findViewById(R.id.visitsValue);
            storeCount = (TextView) view.findViewById(R.id.storeCount);
            gcValue = (TextView) view.findViewById(R.id.gcValue);
            upcValue = (TextView) view.findViewById(R.id.upcValue);
            nrValue = (TextView) view.findViewById(R.id.nrValue);
            zsValue = (TextView) view.findViewById(R.id.zsValue);
            arc_progress = (ArcProgress) view.findViewById(R.id.arc_progress);
            pcValue = (TextView) view.findViewById(R.id.pcValue);
            vcValue = (TextView) view.findViewById(R.id.vcValue);
            tcValue = (TextView) view.findViewById(R.id.tcValue);
            salesmanIcon = (ImageView) view.findViewById(R.id.salesmanIcon);
            icon = (ImageView) view.findViewById(R.id.icon);
            analysis_lyt = (RelativeLayout) view.findViewById(R.id.analysis_lyt);
            zsText = (TextView) view.findViewById(R.id.zsText);
            zsLayout = (LinearLayout) view.findViewById(R.id.zsLayout);
            tc2Value = (TextView) view.findViewById(R.id.tc2Value);
            progressPC = (RoundCornerProgressBar) view.findViewById(R.id.progressPC);
            progressVC = (RoundCornerProgressBar) view.findViewById(R.id.progressVC);
        }
    }
}
