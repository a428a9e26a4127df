/*
 * Renders a list of KPI rows as leaderboard entries, each showing a name, value, rank, team and
 * region. The medal image is chosen from the row's position relative to the list length, not from
 * its rank value. A module flag read once at construction can hide the rank column. The row for
 * the current user's salesman id, or for their single territory, gets a highlighted background.
 * setData replaces the list and redraws it.
 */
package com.renroza.salesdiary.kpi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;

import java.util.List;
import java.util.Objects;

public class ResultLeaderBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context mContext;
    List<OEDataRow> gridData;
    boolean multiGrid,hide_rank;
    private final LayoutInflater inflater;

    public ResultLeaderBoardAdapter(Context context, List<OEDataRow> gridData) {
        this.gridData = gridData;
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The flag is read once here, so a change in installed modules only takes effect in a
        // newly built adapter.
        hide_rank= ModulesConfig.IsInstalled("feature_hide_kpi_rank",context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_leaderboard_item, parent, false);
        return new GridItem(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // user_name is preferred over territory_name; when neither field exists, this line leaves
        // the name view unchanged.
        if(gridData.get(position).hasField("user_name")){
            ((GridItem)holder).user.setText(gridData.get(position).getString("user_name"));
        }else if(gridData.get(position).hasField("territory_name")){
            ((GridItem)holder).user.setText(gridData.get(position).getString("territory_name"));
        }
        ((GridItem)holder).result.setText(gridData.get(position).getString("value"));
        ((GridItem)holder).rank.setText(gridData.get(position).getString("rank"));
        // A row without a rank field shows "0" in the rank text set further down.
        Integer rank=0;
        if(gridData.get(position).hasField("rank")) {
             rank=gridData.get(position).getInt("rank");
        }
        if(hide_rank){
            ((GridItem)holder).rankParent.setVisibility(View.GONE);
        }
        else{
            ((GridItem)holder).rankParent.setVisibility(View.VISIBLE);
        }
        // Integer division over position, not rank. For example, with 8 rows, positions 0 to 2
        // give 0, 12 and 25 and get the silver image, positions 3 and 4 give 37 and 50 and get
        // bronze, and positions 5 to 7 show no medal. gridData is non-empty whenever a row is
        // bound, so the divisor is never zero.
        long percent = position*100/gridData.size();
        if(percent<=25){
            ((GridItem)holder).rankView.setVisibility(View.VISIBLE);
            ((GridItem)holder).rankView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_silver_medal_new));
        }else if(percent<=50){
            ((GridItem)holder).rankView.setVisibility(View.VISIBLE);
            ((GridItem)holder).rankView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_bronze_medal));
        }else {
            ((GridItem) holder).rankView.setVisibility(View.GONE);
        }
        ((GridItem)holder).rank.setVisibility(View.VISIBLE);
        ((GridItem)holder).rank.setText(""+rank);
        // A salesman match both highlights the row and replaces its name with "YOU". A territory
        // match only highlights it, and only when the user has exactly one territory. Every other
        // row is reset to a white background so recycled rows lose an earlier highlight.
        if(gridData.get(position).hasField("salesman_id")&& Objects.equals(OEUser.current(mContext).getUserId(),gridData.get(position).getInt("salesman_id"))){
            ((GridItem) holder).row_item_layout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.light_blue_rounded_with_border_bg));
            ((GridItem) holder).user.setText("YOU");
        } else if(gridData.get(position).hasField("territory_id")&& OEUser.current(mContext).getTerritoriesList().size()==1 && Objects.equals(OEUser.current(mContext).getTerritoriesList().get(0),gridData.get(position).getInt("territory_id"))){
            ((GridItem) holder).row_item_layout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.light_blue_rounded_with_border_bg));
        }else{
            ((GridItem) holder).row_item_layout.setBackgroundColor(mContext.getResources().getColor(R.color.cpb_white));
        }
        // An empty or missing team name clears the field so a recycled row does not show another
        // row's team.
        if(gridData.get(position).hasField("team_name") && !gridData.get(position).getString("team_name").equalsIgnoreCase("") ){
            ((GridItem) holder).team.setText(gridData.get(position).getString("team_name"));
        }else
            ((GridItem) holder).team.setText("");
        // Missing and empty region or state values are both treated as "".
        String region="",state="";
        if(gridData.get(position).hasField("region") && !gridData.get(position).getString("region").equalsIgnoreCase("") ){
            region=gridData.get(position).getString("region");
        }else
            region="";
        if(gridData.get(position).hasField("state_name") && !gridData.get(position).getString("state_name").equalsIgnoreCase("") ){
            state=gridData.get(position).getString("state_name");
        }else
            state="";
        ((GridItem) holder).region.setVisibility(View.VISIBLE);
        // With both parts present the text is "A | B"; with one present it is that part alone;
        // with neither present the view is hidden. Visibility is set back to VISIBLE just above so
        // a row hidden earlier reappears when it has data.
        if(!region.equalsIgnoreCase("") && !state.equalsIgnoreCase("") ){
            ((GridItem) holder).region.setText(region + " | " + state);
        }else if(region.equalsIgnoreCase("") && state.equalsIgnoreCase("")){
            ((GridItem) holder).region.setVisibility(View.GONE);
        }else{
            ((GridItem) holder).region.setText(region +state);
        }
    }
    @Override
    public int getItemCount() {
        // The count follows the list currently held; setData replaces that list and notifies a
        // full redraw.
        return gridData.size();
    }

    public void setData(List<OEDataRow> gridData) {
        this.gridData = gridData;
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public static class GridItem extends RecyclerView.ViewHolder {
        TextView user,rank,result,team,region;
        LinearLayout row_item_layout,rankParent;
        ImageView rankView;
        GridItem(View view) {
            super(view);
            user=view.findViewById(R.id.user);
            result=view.findViewById(R.id.result);
            rank=view.findViewById(R.id.rank);
            rankView=view.findViewById(R.id.rankView);
            row_item_layout=view.findViewById(R.id.row_item_layout);
            region=view.findViewById(R.id.region);
            team=view.findViewById(R.id.team);
            rankParent=view.findViewById(R.id.rankParent);

        }
    }
}
