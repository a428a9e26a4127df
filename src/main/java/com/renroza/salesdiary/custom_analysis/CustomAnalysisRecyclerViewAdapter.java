/*
 * Renders a map of named groups as one card per key: the key becomes the heading and the key's
 * rows fill a nested four-column CustomAnalysisGridAdapter. When the first row of a group carries
 * a mapping_key, the rows tagged "target" and "achieved" are pulled out of the nested grid. Those
 * two rows drive a header with a percentage progress bar and a coloured indicator, and the
 * remaining rows still go to the grid. If child_redirection is set, each card also shows a
 * redirection area, passed to CustomAnalysisPage.AddclickRedirection with the group's first-row
 * parameters and the period, user and team ids.
 */
package com.renroza.salesdiary.custom_analysis;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class CustomAnalysisRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Keyed by group heading. Adapter positions index into this map's key iteration order, so that
     * order decides the order of the cards.
     */
    Map<String, List<OEDataRow>> gridData;
    Context mContext;
    List<String> childparams;
    /**
     * Must be non-null; an empty string hides the redirection area on every card.
     */
    String child_redirection;

    /**
     * Only forwarded to the redirection handler; these ids affect neither the layout nor the
     * progress figures.
     */
    int period_id,user_id,team_id;


    public CustomAnalysisRecyclerViewAdapter(Context context, Map<String, List<OEDataRow>> gridData, List<String> childparams, String child_redirection, int period_id, int user_id, int team_id) {
        this.gridData = gridData;
        this.mContext = context;
        this.childparams = childparams;
        this.child_redirection = child_redirection;
        this.period_id = period_id;
        this.user_id = user_id;
        this.team_id = team_id;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View parentView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.analysis_multi_grid_recycler_item, parent, false);
        return new AnalysisMultiGridItem(parentView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The position selects the key at that index of the key set, so card order follows the Map
        // implementation's iteration order, for example insertion order for a LinkedHashMap.
        String child_key = gridData.keySet().toArray()[position].toString();
        AnalysisMultiGridItem itemHolder = (AnalysisMultiGridItem) holder;
        itemHolder.tvValue.setText(child_key);

        // check is progress bar required
        boolean is_progress_bar_required = false;
        // check if the child rows carry a mapping_key (target / achieved)
        if(gridData.get(child_key) != null && gridData.get(child_key).size() > 0 && gridData.get(child_key).get(0).hasField("mapping_key")) {
            // Only the first row is checked for mapping_key. If the first row lacks one, the whole
            // group goes to the nested grid even when later rows are tagged.
            List<OEDataRow> child_data = new ArrayList<>();
            // Holders are recycled, so the achieved text, its colours and the indicator are reset
            // to the layout defaults captured in the holder before this group's rows can override
            // them.
            itemHolder.tvAchieved.setText(itemHolder.defAchievedText);
            itemHolder.tvAchieved.setTextColor(itemHolder.defAchievedColour);
            itemHolder.tvAchievedLabel.setText(itemHolder.defAchievedLabelText);
            itemHolder.tvAchievedLabel.setTextColor(itemHolder.defAchievedLabelColour);
            float target = 0, achieved = 0, progress = 0;
            // Each row is routed by mapping_key, compared case-insensitively: "target" and
            // "achieved" rows fill the header, and every other row is kept in child_data for the
            // nested grid. If several rows carry the same key, the last one wins for both the
            // shown text and the number.
            for (OEDataRow record : Objects.requireNonNull(gridData.get(child_key))) {
                String label = "";
                String label_colour = "";
                String value = "";
                String value_type = "";



                if (record.hasField("label") && !record.getString("label").equalsIgnoreCase("")) {
                    label = record.getString("label");
                }

                // Check for 'label_colour' field and extract if available
                if (record.hasField("label_colour") && !record.getString("label_colour").equalsIgnoreCase("")) {
                    label_colour = record.getString("label_colour");
                }

                // Check for 'value' field and extract if available
                if (record.hasField("value") && !record.getString("value").equalsIgnoreCase("")) {
                    value = record.getString("value");
                }

                if(record.hasField("value_type") && !record.getString("value_type").equalsIgnoreCase("")){
                    value_type = record.getString("value_type");
                }

                // The label and colour overrides apply only when the row supplies non-empty
                // values; otherwise the target views keep whatever they already show.
                if (record.hasField("mapping_key") && record.getString("mapping_key").equalsIgnoreCase("target")) {
                    if(value.equalsIgnoreCase("") || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("false")){
                        value = "0";
                    }
                    try {
                        ((AnalysisMultiGridItem) holder).tvTarget.setText(CustomAnalysisPage.getDisplayValue(mContext,value,value_type));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // The target is parsed from the raw value, so it must be numeric; a blank, "null"
                    // or "false" target reads as 0, as achieved does. value_type only changes how
                    // the value is displayed.
                    target = Float.parseFloat(value);
                    if(!label.equals("")) itemHolder.tvTargetLabel.setText(label);
                    if(!label_colour.equals("")) itemHolder.tvTargetLabel.setTextColor(Color.parseColor(label_colour));
                    if(record.hasField("value_colour") && !record.getString("value_colour").equalsIgnoreCase("")) itemHolder.tvTarget.setTextColor(Color.parseColor(record.getString("value_colour")));
                } else if (record.hasField("mapping_key") && record.getString("mapping_key").equalsIgnoreCase("achieved")) {
                    // Applies the same normalisation as for the target. An achieved value that is
                    // still non-numeric after it makes Float.parseFloat throw
                    // NumberFormatException.
                    if(value.equalsIgnoreCase("") || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("false")){
                        value = "0";
                    }
                    try {
                        ((AnalysisMultiGridItem) holder).tvAchieved.setText(CustomAnalysisPage.getDisplayValue(mContext,value,value_type));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    achieved = Float.parseFloat(value);
                    if(!label.equals("")) itemHolder.tvAchievedLabel.setText(label);
                    if(!label_colour.equals("")) itemHolder.tvAchievedLabel.setTextColor(Color.parseColor(label_colour));
                    if(record.hasField("value_colour") && !record.getString("value_colour").equalsIgnoreCase("")) itemHolder.tvAchieved.setTextColor(Color.parseColor(record.getString("value_colour")));
                } else {
                    child_data.add(record);
                }
            }

            // The indicator starts from the layout's default drawable and switches to the like
            // icon only in the high-progress band below.
            itemHolder.imgIndicator.setImageDrawable(itemHolder.defIndicator);
            // Progress is computed only when both numbers are positive; otherwise the bar shows 0%
            // in red. This check also keeps the division away from a zero target.
            if(target > 0 && achieved > 0) {
                String progressHtml;
                // Achievement beyond the target is capped at 100%. For example, with a target of
                // 200, achieved 300 gives 100, while achieved 150 gives 150*100/200 = 75.
                if (achieved > target) {
                    progress = 100;
                } else {
                    progress = ((achieved * 100) / target);
                }


                // Rounded to the nearest whole percent for display only, while the bar keeps the
                // fractional value; for example 66.67 shows "67%".
                progressHtml = Math.round(progress) + "%";
                itemHolder.tvProgress.setText(progressHtml);

                itemHolder.roundCornerProgressBar.setProgress(progress);
                itemHolder.roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));

                // The bands are: 75 and above is green with the like icon, 50 up to 75 is yellow,
                // and below 50 is red. Every branch overwrites the yellow colour set just above.
                if (progress >= 75) {
                    itemHolder.tvProgress.setText(progressHtml);
                    itemHolder.roundCornerProgressBar.setProgress(progress);
                    itemHolder.imgIndicator.setImageResource(R.drawable.ic_like);
                    itemHolder.tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    itemHolder.roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (progress >= 50 && progress < 75) {
                    itemHolder.tvProgress.setText(progressHtml);
                    itemHolder.roundCornerProgressBar.setProgress(progress);
                    itemHolder.tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    itemHolder.roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    itemHolder.tvProgress.setText(progressHtml);
                    itemHolder.roundCornerProgressBar.setProgress(progress);
                    itemHolder.tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    itemHolder.roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                }
            }else{
                itemHolder.tvProgress.setText("0%");
                itemHolder.roundCornerProgressBar.setProgress(0);
                itemHolder.tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                itemHolder.roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            }

            // The header is shown when either number is positive, so a group with a target of 200
            // and nothing achieved still shows the bar at 0% in red.
            if((target > 0) || (achieved > 0)) {
                is_progress_bar_required = true;
            }


            if(is_progress_bar_required){
                itemHolder.progressLyt.setVisibility(View.VISIBLE);
                itemHolder.targetLyt.setVisibility(View.VISIBLE);
            }else{
                itemHolder.progressLyt.setVisibility(View.GONE);
                itemHolder.targetLyt.setVisibility(View.GONE);
            }
            // A fresh nested adapter and GridLayoutManager are built on every bind, because the
            // recycled holder may have shown another group. Nested scrolling is off so the inner
            // grid does not scroll on its own inside the card.
            CustomAnalysisGridAdapter adapter = new CustomAnalysisGridAdapter(mContext, child_data, true);


            itemHolder.customAnalysisGrid.setAdapter(adapter);
            itemHolder.customAnalysisGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
            itemHolder.customAnalysisGrid.setHasFixedSize(false);
            itemHolder.customAnalysisGrid.setNestedScrollingEnabled(false);
            adapter.notifyDataSetChanged();
            adapter.setData(child_data);
        } else {
            // Without a mapping_key the group's list is passed on unchanged. Both header areas are
            // hidden because the recycled holder may still show them from a previous bind.
            CustomAnalysisGridAdapter adapter = new CustomAnalysisGridAdapter(mContext, gridData.get(child_key), true);


            itemHolder.customAnalysisGrid.setAdapter(adapter);
            itemHolder.customAnalysisGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
            itemHolder.customAnalysisGrid.setHasFixedSize(false);
            itemHolder.customAnalysisGrid.setNestedScrollingEnabled(false);
            adapter.notifyDataSetChanged();
            adapter.setData(gridData.get(child_key));
            itemHolder.progressLyt.setVisibility(View.GONE);
            itemHolder.targetLyt.setVisibility(View.GONE);
        }


        // child_redirection
        if(!child_redirection.equalsIgnoreCase("")) {
            // Any non-empty child_redirection shows the redirection area on every card and hooks
            // it to the handler. Only the first row's main_param_json and main_link_json are read.
            itemHolder.redirectionLyt.setVisibility(View.VISIBLE);

            JSONObject param_json = new JSONObject();
            OEDataRow object_param_json = new OEDataRow();

            // When the group has no rows or no main_param_json field, an empty JSONObject is
            // passed on.
            if(gridData.get(child_key).size() > 0 && gridData.get(child_key).get(0).hasField("main_param_json")) {
                param_json = gridData.get(child_key).get(0).getJSON("main_param_json");
            }

            // The link string is copied into a new row under the key "link_json" rather than
            // passing the source row itself.
            if(gridData.get(child_key).size() > 0 && gridData.get(child_key).get(0).hasField("main_link_json")) {
                object_param_json.put("link_json",gridData.get(child_key).get(0).getString("main_link_json"));
            }

            CustomAnalysisPage.AddclickRedirection(itemHolder.redirectionLyt, child_redirection, object_param_json, mContext, period_id, user_id, team_id, param_json);

        }else {
            itemHolder.redirectionLyt.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views of one group card, plus the achieved text, its colours and the indicator as
     * first inflated. These defaults are read once at construction, before any bind changes them,
     * so onBindViewHolder can restore them when the holder is reused.
     */
    public static class AnalysisMultiGridItem extends RecyclerView.ViewHolder {
        TextView tvValue;
        RecyclerView customAnalysisGrid;
        TextView tvAchieved;
        TextView tvProgress;
        TextView tvTarget;
        TextView tvAchievedLabel;
        TextView tvTargetLabel;
        ImageView imgIndicator;
        RoundCornerProgressBar roundCornerProgressBar;
        LinearLayout progressLyt;
        LinearLayout targetLyt;
        LinearLayout parent_lyt;
        LinearLayout redirectionLyt;
        CharSequence defAchievedText;
        CharSequence defAchievedLabelText;
        ColorStateList defAchievedColour;
        ColorStateList defAchievedLabelColour;
        Drawable defIndicator;
        
        AnalysisMultiGridItem(View itemView) {
            super(itemView);
            // The heading view is stored in tvValue and shows the group key.
            tvValue = itemView.findViewById(R.id.tvHeading);
            customAnalysisGrid = itemView.findViewById(R.id.customAnalysisGrid);
            tvAchieved = itemView.findViewById(R.id.tvAchieved);
            tvProgress = itemView.findViewById(R.id.tvProgress);
            tvTarget = itemView.findViewById(R.id.tvTarget);
            tvAchievedLabel = itemView.findViewById(R.id.tvAchievedLabel);
            tvTargetLabel = itemView.findViewById(R.id.tvTargetLabel);
            imgIndicator = itemView.findViewById(R.id.indicator);
            roundCornerProgressBar = itemView.findViewById(R.id.progress);
            progressLyt = itemView.findViewById(R.id.progressLyt);
            targetLyt = itemView.findViewById(R.id.targetLyt);
            parent_lyt = itemView.findViewById(R.id.parent_lyt);
            redirectionLyt = itemView.findViewById(R.id.redirectionLyt);
            defAchievedText = tvAchieved.getText();
            defAchievedLabelText = tvAchievedLabel.getText();
            defAchievedColour = tvAchieved.getTextColors();
            defAchievedLabelColour = tvAchievedLabel.getTextColors();
            defIndicator = imgIndicator.getDrawable();
        }
    }

    @Override
    public int getItemCount() {
        return gridData.size();
    }

    /**
     * Replaces the whole map and redraws every card; positions are taken afresh from the new map's
     * key order.
     */
    public void setData(Map<String, List<OEDataRow>> gridData) {
        this.gridData = gridData;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
