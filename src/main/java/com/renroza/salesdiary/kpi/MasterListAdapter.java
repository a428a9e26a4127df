/*
 * Turns each element of a JSON array of salesman or territory KPI records into a card with a
 * heading, a grid of result values and a score progress bar. onBindViewHolder reads the element at
 * the bound position and sorts its value_json entries. "result" entries become rows for a nested
 * two-column KPIResultValueAdapter. "score" entries are summed into an achieved/target pair that
 * sets the percentage, colour and icon. The plan_id given at construction filters which records
 * count. It is also put in the bundle, with the card's salesman or territory id, when a tapped
 * card opens KPISummary.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MasterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context mContext;
    JSONArray masterData;
    /**
     * plan_id is fixed at construction and used both to filter records during binding and as the
     * plan passed to KPISummary on click.
     */
    int plan_id,period_id;
    private final LayoutInflater inflater;

    public MasterListAdapter(Context context, JSONArray masterData,int plan_id) {
        this.masterData = masterData;
        this.plan_id=plan_id;
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kpi_master_item, parent, false);
        return new MasterItem(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both ids start at 0 so that, when the record lacks them or parsing fails before they are
        // read, the click handler below leaves them out of the bundle.
        int user_id=0,territory_id=0;
        try {
            List<OEDataRow> scoreData=new ArrayList<>();
            List<OEDataRow> resultData = new ArrayList<>();
            JSONObject jsonObject=masterData.getJSONObject(position);
            // The JSON can hold the literal text "null" for an absent value, so every field is
            // tested for presence and for that string. user_name is preferred over territory_name,
            // and the heading is blanked otherwise so a recycled card does not keep another
            // record's name.
            if(jsonObject.has("user_name") && !jsonObject.getString("user_name").equalsIgnoreCase("null")){
                ((MasterItem)holder).heading.setText(jsonObject.getString("user_name"));
            }else if(jsonObject.has("territory_name") && !jsonObject.getString("territory_name").equalsIgnoreCase("null")){
                ((MasterItem)holder).heading.setText(jsonObject.getString("territory_name"));
            }else{
                ((MasterItem)holder).heading.setText("");
            }
            if(jsonObject.has("salesman_id") && !jsonObject.getString("salesman_id").equalsIgnoreCase("null")){
                user_id=jsonObject.getInt("salesman_id");
            }
            if(jsonObject.has("territory_id") && !jsonObject.getString("territory_id").equalsIgnoreCase("null")){
                territory_id=jsonObject.getInt("territory_id");
            }
            // Only "score" entries feed these totals; "result" entries never change them.
            double achieved = 0.0,target = 0.0;
            if(jsonObject.has("value_json")) {
                for (int i = 0; i < jsonObject.getJSONArray("value_json").length(); i++) {
                    // The plan test reads the outer record, not the entry, so a record whose
                    // plan_id differs from this adapter's contributes no entries at all. A record
                    // without plan_id is accepted.
                    if(jsonObject.has("plan_id") && jsonObject.getInt("plan_id")!=plan_id)
                        continue;
                    JSONObject obj = jsonObject.getJSONArray("value_json").getJSONObject(i);
                    // A result entry needs kpi_result_value and kpi_name; rank details are added
                    // only when kpi_ranked is present, not "null" and true.
                    if (obj.has("kpi_type") && obj.getString("kpi_type").equalsIgnoreCase("result") && obj.has("kpi_result_value")) {
                        if(obj.has("kpi_name")) {
                            OEDataRow dataRow = new OEDataRow();
                            dataRow.put("label", obj.getString("kpi_name"));
                            dataRow.put("value", obj.getDouble("kpi_result_value"));
                            if(obj.has("kpi_ranked") &&!obj.getString("kpi_ranked").equalsIgnoreCase("null")&&
                                    obj.getBoolean("kpi_ranked") ){
                                if(obj.has("rank") && !obj.getString("rank").equalsIgnoreCase("null")) {
                                    dataRow.put("sub_value", "Rank: " + obj.getInt("rank"));
                                    dataRow.put("rank", obj.getInt("rank"));
                                }
                                if(obj.has("previous_rank") &&
                                        !obj.getString("previous_rank").equalsIgnoreCase("null")){
                                    dataRow.put("prev_rank",obj.getInt("previous_rank"));
                                }
                                // Ranked entries read kpi_code with no presence check, so a ranked
                                // entry without it throws and the catch hides both sections of the
                                // card.
                                dataRow.put("kpi_code",obj.getString("kpi_code"));
                            }
                            dataRow.put("value_colour","#2d2d2d");
                            dataRow.put("label_colour","#585858");
                            resultData.add(dataRow);
                        }
                    } else if(obj.has("kpi_type") && obj.getString("kpi_type").equalsIgnoreCase("score")&&obj.has("kpi_result_score")&& obj.has("kpi_name")){
                        OEDataRow dataRow = new OEDataRow();
                        dataRow.put("name", obj.getString("kpi_name"));
                        dataRow.put("score", obj.getDouble("kpi_result_score"));
                        dataRow.put("max_score", obj.getDouble("kpi_max_score"));
                        scoreData.add(dataRow);
                        // Example: entries scoring 20 of 25 and 10 of 15 give achieved 30 and
                        // target 40.
                        achieved=achieved+dataRow.getDouble("score");
                        target=target+dataRow.getDouble("max_score");
                    }
                }
            }
            if(resultData.size()>0){
                ((MasterItem) holder).resultLyt.setVisibility(View.VISIBLE);
                // A fresh nested adapter is built on every bind, so result rows from a recycled
                // card never carry over into this one.
                KPIResultValueAdapter kpiResultValueAdapter = new KPIResultValueAdapter(mContext,  resultData, period_id,false);
                ((MasterItem) holder).resultGrid.setAdapter(kpiResultValueAdapter);
                ((MasterItem) holder).resultGrid.setLayoutManager(new GridLayoutManager(mContext, 2));
                ((MasterItem) holder).resultGrid.setHasFixedSize(false);
                ((MasterItem) holder).resultGrid.setNestedScrollingEnabled(false);
                kpiResultValueAdapter.notifyDataSetChanged();
                // clickable is turned off before setData hands the list over a second time, so the
                // redraw that setData triggers happens with the flag already false.
                kpiResultValueAdapter.clickable=false;
                kpiResultValueAdapter.setData(resultData);
            }else{
                ((MasterItem) holder).resultLyt.setVisibility(View.GONE);
            }
            if(scoreData.size()>0){
                ((MasterItem)holder).scoreLyt.setVisibility(View.VISIBLE);
                ((MasterItem)holder).tvAchieved.setText(achieved+"");
                ((MasterItem)holder).tvTarget.setText(target+"");
                double percent = 0;
                // The percentage is computed only when both totals are positive. A zero or
                // negative target or achieved value falls to the else branch, which shows a red
                // "0%" and avoids dividing by zero.
                if(target > 0 && achieved > 0) {
                    percent = (achieved * 100 / target);
                    String percentText = Math.round(percent) + "%";
                    ((MasterItem)holder).tvProgress.setText(percentText);
                    ((MasterItem)holder).progress.setProgress((float) (percent));
                    ((MasterItem)holder).progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    // Bands use the unrounded percent while the label is rounded. For example, 30
                    // of 40 gives 75.0 and the green "like" state. 29.84 of 40 gives 74.6, which
                    // shows "75%" but is still coloured yellow.
                    if(percent>=75) {
                        ((MasterItem)holder).tvProgress.setText(percentText);
                        ((MasterItem)holder).progress.setProgress((float) (percent));
                        ((MasterItem)holder).indicator.setImageResource(R.drawable.ic_like);
                        ((MasterItem)holder).tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        ((MasterItem)holder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        ((MasterItem)holder).progress.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    }else if(percent>=50) {
                        ((MasterItem)holder).tvProgress.setText(percentText);
                        ((MasterItem)holder).progress.setProgress((float) (percent));
                        ((MasterItem)holder).indicator.setImageResource(R.drawable.ic_dislike);
                        ((MasterItem)holder).tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        ((MasterItem)holder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        ((MasterItem)holder).progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    }else {
                        ((MasterItem)holder).tvProgress.setText(percentText);
                        ((MasterItem)holder).progress.setProgress((float) (percent));
                        ((MasterItem)holder).indicator.setImageResource(R.drawable.ic_dislike);
                        ((MasterItem)holder).tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        ((MasterItem)holder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        ((MasterItem)holder).progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    }
                }else{
                    ((MasterItem)holder).tvProgress.setText(0 + "%");
                    ((MasterItem)holder).progress.setProgress(0);
                    ((MasterItem)holder).indicator.setImageResource(R.drawable.ic_dislike);
                    ((MasterItem)holder).tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    ((MasterItem)holder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    ((MasterItem)holder).progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                }
                ((MasterItem) holder).redirectionLyt.setVisibility(View.GONE);
            }else{
                ((MasterItem)holder).scoreLyt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A parse failure stops binding at that point, but the click handler below is still
            // attached because it sits outside the try. The result and score sections are hidden
            // so the card does not keep another row's values.
            e.printStackTrace();
            ((MasterItem) holder).resultLyt.setVisibility(View.GONE);
            ((MasterItem) holder).scoreLyt.setVisibility(View.GONE);
        }
        // Copies into effectively final locals because the anonymous listener cannot capture the
        // reassigned user_id and territory_id.
        int finalUser_id = user_id;
        int finalTerritory_id = territory_id;
        ((MasterItem) holder).grid_item_layout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // plan_id is always put in the bundle, while each id is added only when positive.
                // A record with neither id therefore opens the summary for the plan alone.
                Bundle bundle=new Bundle();
                bundle.putInt("plan_id",plan_id);
                if(finalUser_id >0)
                    bundle.putInt("user_id", finalUser_id);
                if(finalTerritory_id >0)
                    bundle.putInt("territory_id", finalTerritory_id);
                new AppScope(mContext).main().startChildFragment(new KPISummary(), bundle, true);
            }
        });
    }
    @Override
    public int getItemCount() {
        // The row count follows the current array, and setData swaps that array and rebinds every
        // visible card.
        return masterData.length();
    }

    public void setData(JSONArray gridData) {
        this.masterData = gridData;
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they do not follow a record if the array is reordered.
        return position;
    }
    /**
     * Holds the card's view references, looked up once per inflated view so binding does not
     * search the layout again.
     */
    public static class MasterItem extends RecyclerView.ViewHolder {
        TextView heading,tvAchieved,tvTarget,tvHeading,tvProgress;
        ImageView indicator;
        RecyclerView resultGrid;
        LinearLayout scoreLyt,grid_item_layout,redirectionLyt,resultLyt;
        RoundCornerProgressBar progress;
        MasterItem(View view) {
            super(view);
            heading = view.findViewById(R.id.heading);
            scoreLyt=view.findViewById(R.id.scoreLyt);
            resultLyt=view.findViewById(R.id.resultLyt);
            resultGrid=view.findViewById(R.id.resultGrid);
            grid_item_layout=view.findViewById(R.id.grid_item_layout);
            tvHeading = view.findViewById(R.id.tvHeading);
            tvProgress = view.findViewById(R.id.tvProgress);
            indicator = view.findViewById(R.id.indicator);
            redirectionLyt=view.findViewById(R.id.redirectionLyt);
            progress=view.findViewById(R.id.progress);
            tvAchieved = view.findViewById(R.id.tvAchieved);
            tvTarget = view.findViewById(R.id.tvTarget);
        }
    }
}
