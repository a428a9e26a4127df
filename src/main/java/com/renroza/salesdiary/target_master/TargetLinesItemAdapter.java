/*
 * Shows a list of target lines, one row per line, and lends its row binding to
 * TargetLineItemsAdapter. getView inflates the row layout once per recycled view, keeps its
 * children in a ViewHolder stored as the view's tag, and hands the line to bindLine. bindLine
 * names the line through getResourceName, which looks the resource up in ProductsDB or BeatPlanDB
 * according to target_type. It then turns achievement over target into a percentage that sets the
 * bar and picks one of three color bands, each with a like or dislike icon.
 */
package com.renroza.salesdiary.target_master;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * List adapter for the target lines of one group: the line's product or beat, its achievement
 * against its target and a colored progress bar. Same row as the KPI score card list.
 */
public class TargetLinesItemAdapter extends BaseAdapter {

    /**
     * Held as given, so changes to this list show once the list view redraws.
     */
    List<OEDataRow> targetLines;

    Context mContext;

    public TargetLinesItemAdapter(Context context, List<OEDataRow> data) {
        mContext = context;
        targetLines = data;
    }

    @Override
    public int getCount() {
        return targetLines.size();
    }

    @Override
    public Object getItem(int arg0) {
        return targetLines.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View vi;
        // On first use of a row view its children are found once and kept in the tag, so recycled
        // views skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            vi = LayoutInflater.from(mContext).inflate(R.layout.kpi_category_list_item, null);
            viewHolder.listHeader = vi.findViewById(R.id.listHeader);
            viewHolder.listItemProgressValue = vi.findViewById(R.id.listItemProgressValue);
            viewHolder.listItemTarget = vi.findViewById(R.id.listItemTarget);
            viewHolder.listItemProgress = vi.findViewById(R.id.listItemProgress);
            viewHolder.kpiInfo = vi.findViewById(R.id.kpiInfo);
            viewHolder.listItemIndicator = vi.findViewById(R.id.listItemIndicator);
            vi.setTag(viewHolder);
        } else {
            vi = convertView;
            viewHolder = (ViewHolder) vi.getTag();
        }
        bindLine(mContext, viewHolder, targetLines.get(position));
        return vi;
    }

    /**
     * Fills one line row; shared with the focus product list of TargetLineItemsAdapter.
     */
    static void bindLine(Context context, ViewHolder viewHolder, OEDataRow row) {
        viewHolder.listHeader.setText(getResourceName(context, row));
        // The info icon is hidden on every line row.
        viewHolder.kpiInfo.setVisibility(View.GONE);

        // A line missing target or achievement counts it as 0.
        float target = row.hasField("target") ? row.getFloat("target") : 0f;
        float achievement = row.hasField("achievement") ? row.getFloat("achievement") : 0f;
        // With no positive target the bar stays at 0 and the row shows the pink band.
        float progressValue = 0f;
        if (target > 0f) {
            // Achievement 30 of target 40 gives 75, the green band with a like icon; 20 of 40
            // gives 50, yellow with a like; 19 of 40 gives 47.5, pink with a dislike.
            progressValue = (achievement / target) * 100.0f;
        }
        viewHolder.listItemProgress.setProgress(progressValue);
        // Bands are tested from the top: 75 and above is green, 50 up to under 75 is yellow, and
        // anything lower is pink.
        if (progressValue >= 75f) {
            viewHolder.listItemProgress.setProgressColor(context.getResources().getColor(R.color.greenProgress));
            viewHolder.listItemIndicator.setImageResource(R.drawable.ic_like);
        } else if (progressValue >= 50f) {
            viewHolder.listItemProgress.setProgressColor(context.getResources().getColor(R.color.yellowProgress));
            viewHolder.listItemIndicator.setImageResource(R.drawable.ic_like);
        } else {
            viewHolder.listItemProgress.setProgressColor(context.getResources().getColor(R.color.pinkProgress));
            viewHolder.listItemIndicator.setImageResource(R.drawable.ic_dislike);
        }
        // "" + achievement renders a float such as 30.0 before roundConfig rounds it.
        viewHolder.listItemProgressValue.setText("" + MathHelper.roundConfig("" + achievement));
        viewHolder.listItemTarget.setText("" + MathHelper.roundConfig("" + target));
    }

    /**
     * A line's resource_id is a product for product targets and a beat plan for beat targets.
     * When the record is not stored locally, the target type names the line.
     */
    static String getResourceName(Context context, OEDataRow row) {
        String targetType = row.getString("target_type");
        try {
            OEDataRow resource = null;
            // Type names are compared ignoring case; any other type does no lookup and falls back
            // to the type text.
            if (targetType.equalsIgnoreCase("Focus Product") || targetType.equalsIgnoreCase("Reach Product")) {
                // A database is opened on every call, so each bound row does one local lookup.
                resource = new ProductsDB(context).select(row.getInt("resource_id"));
            } else if (targetType.equalsIgnoreCase("Beat Revenue") || targetType.equalsIgnoreCase("Beat Visit")) {
                resource = new BeatPlanDB(context).select(row.getInt("resource_id"));
            }
            if (resource != null && resource.hasField("name")) {
                return resource.getString("name");
            }
        } catch (Exception e) {
            // Any failure, such as a failed read of resource_id, is printed and the target type
            // names the line.
            e.printStackTrace();
        }
        return targetType;
    }

    /**
     * Package-private and static so TargetLineItemsAdapter can build and fill the same holder.
     */
    static class ViewHolder {

        TextView listHeader;
        TextView listItemProgressValue;
        TextView listItemTarget;
        RoundCornerProgressBar listItemProgress;
        /**
         * kpiInfo is looked up but bindLine always hides it.
         */
        ImageView kpiInfo, listItemIndicator;

    }
}
