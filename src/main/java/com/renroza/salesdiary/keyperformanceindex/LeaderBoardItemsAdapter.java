/*
 * Fills a leaderboard list with one row per entry, showing the salesperson's name, their rounded
 * month-to-date score and their rank. The signed-in user's own row gets a different background
 * colour; it is found by comparing the current user id with each entry's salesman_id. Ranks 1 to 3
 * show gold, silver and bronze medal images, and any other rank appears as plain text.
 */
package com.renroza.salesdiary.keyperformanceindex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;

import java.util.List;

public class LeaderBoardItemsAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Each row is read by the keys user_name, mtd_score, max_score, salesman_id and, if present,
     * rank.
     */
    List<OEDataRow> leaderBoardData;

    public LeaderBoardItemsAdapter(Context mContext, List<OEDataRow> leaderBoardData) {
        this.mContext = mContext;
        this.leaderBoardData = leaderBoardData;
    }

    @Override
    public int getCount() {
        return leaderBoardData.size();
    }

    @Override
    public Object getItem(int i) {
        return 0;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final int position = i;
        final View rowView;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = new ViewHolder();
        // A fresh row is inflated on each call, and the holder is attached as its tag but not read
        // back here.
        rowView = inflater.inflate(R.layout.kpi_team_score_list_item, null);

        holder.rankView = (ImageView) rowView.findViewById(R.id.rankView);
        holder.parentView = (RelativeLayout) rowView.findViewById(R.id.parentView);
        holder.rankText = (TextView) rowView.findViewById(R.id.rankText);
        holder.salesmanName = (TextView) rowView.findViewById(R.id.salesmanName);
        holder.targetValue = (TextView) rowView.findViewById(R.id.targetValue);
        holder.achievedValue = (TextView) rowView.findViewById(R.id.achievedValue);
        rowView.setTag(holder);
        // Stays 0 when the row has no rank field or an exception is thrown before the rank is
        // read, and is then shown as the text 0.
        int rank=0;
        try {
            OEDataRow currentRow = leaderBoardData.get(position);
            // Looked up again for every row; if this throws, the catch skips all the remaining
            // field setup, including the background colour.
            int cUserId = OEUser.current(mContext).getUserId();
            holder.salesmanName.setText(currentRow.getString("user_name"));
            holder.achievedValue.setText("" + MathHelper.roundConfig(currentRow.getString("mtd_score")));
            holder.targetValue.setText(" / " + currentRow.getString("max_score"));
            // The target text is filled in but hidden, so only the achieved score is visible.
            holder.targetValue.setVisibility(View.GONE);
            rank= currentRow.hasField("rank") ? currentRow.getInt("rank") : 0;
            // The signed-in user's row gets the kpi_green colour, and every other row gets
            // calendar_bg.
            if (cUserId == currentRow.getInt("salesman_id")) {
                holder.parentView.setBackgroundColor(mContext.getResources().getColor(R.color.kpi_green));
            } else {
                holder.parentView.setBackgroundColor(mContext.getResources().getColor(R.color.calendar_bg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rank display runs outside the try, so every row shows a medal or a number even when
        // reading its fields failed.
        if (rank == 1) {
            holder.rankView.setVisibility(View.VISIBLE);
            holder.rankText.setVisibility(View.GONE);
            holder.rankView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_gold_medal));
        } else if (rank == 2) {
            holder.rankView.setVisibility(View.VISIBLE);
            holder.rankText.setVisibility(View.GONE);
            holder.rankView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_silver_medal));
        } else if (rank == 3) {
            holder.rankView.setVisibility(View.VISIBLE);
            holder.rankText.setVisibility(View.GONE);
            holder.rankView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_bronze_medal));
        } else {
            // Ranks outside 1 to 3, such as 4 or the default 0, hide the medal and show the number
            // as text.
            holder.rankView.setVisibility(View.GONE);
            holder.rankText.setVisibility(View.VISIBLE);
            holder.rankText.setText(""+rank);
        }
        return rowView;
    }

    class ViewHolder {
        TextView salesmanName, targetValue, achievedValue, rankText;
        ImageView rankView;
        RelativeLayout parentView;
        RoundCornerProgressBar listItemProgress;
    }

}
