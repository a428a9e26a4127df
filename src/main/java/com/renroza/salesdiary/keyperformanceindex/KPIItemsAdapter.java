/*
 * List adapter that renders each KPI JSON row with its name, score and maximum score, and a
 * progress bar whose colour and thumb icon depend on the score as a percentage of the maximum. Row
 * views are recycled through a ViewHolder stored in the view's tag. Each bind sets the visibility
 * of the progress bar, the indicator and the target text, since "result" rows hide them. An info
 * button on each row shows the KPI description in a dialog, or a toast when there is none.
 */
package com.renroza.salesdiary.keyperformanceindex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.util.MathHelper;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each item is read for the keys kpi_name, score and max_score, and optionally for type and
 * kpi_desc.
 */
public class KPIItemsAdapter extends BaseAdapter {

    List<JSONObject> kpiItems;

    Context mContext;

    JSONObject kpiResult;

    /**
     * Initialize the data for this adapter
     */
    public KPIItemsAdapter(Context context, List<JSONObject> data, JSONObject kpiData) {
        kpiItems = data;
        mContext = context;
        kpiResult = kpiData;
    }

    /**
     * Return the size of the dataset
     */
    @Override
    public int getCount() {
        return kpiItems.size();
    }

    @Override
    public Object getItem(int arg0) {
        return kpiItems.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder = null;
        final JSONObject row;
        View vi;
        // A new row is inflated only when no recycled view is offered. The looked-up child views
        // are stored in its tag so that later binds skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            vi = inflater.inflate(R.layout.kpi_category_list_item, null);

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
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        row = kpiItems.get(position);

        try {
            viewHolder.listHeader.setText(row.getString("kpi_name"));

            double kpiValue = row.getDouble("score");
            double kpiTarget = 1 * row.getDouble("max_score");
            float progressValue = 0.0f;
            // A maximum score of zero or less leaves progress at 0, which avoids dividing by zero
            // and shows the pink, dislike state. For example, score 30 with max_score 40 gives 75,
            // which is green with a like icon.
            if (kpiTarget > 0d) {
                float value = (float) kpiValue;
                float target = (float) kpiTarget;
                progressValue = (value / target) * 100.0f;

            }

            viewHolder.listItemProgress.setProgress(progressValue);
            // The thresholds work like this: 20 of 40 is 50, which gives yellow with a like icon,
            // while 19 of 40 is 47.5, which gives pink with a dislike icon.
            if (progressValue >= 75f) {
                viewHolder.listItemProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                viewHolder.listItemIndicator.setImageResource(R.drawable.ic_like);
            } else if ((progressValue < 75f) && (progressValue >= 50f)) {
                viewHolder.listItemProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                viewHolder.listItemIndicator.setImageResource(R.drawable.ic_like);
            } else {
                viewHolder.listItemProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                viewHolder.listItemIndicator.setImageResource(R.drawable.ic_dislike);
            }

            // Both numbers are turned into strings and passed to MathHelper.roundConfig before
            // being displayed.
            viewHolder.listItemProgressValue.setText(""+ MathHelper.roundConfig(""+kpiValue));
            viewHolder.listItemTarget.setText(""+ MathHelper.roundConfig(""+kpiTarget));

            // A row whose type is "result" shows only its name and score value.
            if (row.has("type") && row.getString("type").equalsIgnoreCase("result")) {
                viewHolder.listItemProgress.setVisibility(View.GONE);
                viewHolder.listItemIndicator.setVisibility(View.GONE);
                viewHolder.listItemTarget.setVisibility(View.GONE);
            } else {
                // Recycled rows may have been hidden for a "result" item
                viewHolder.listItemProgress.setVisibility(View.VISIBLE);
                viewHolder.listItemIndicator.setVisibility(View.VISIBLE);
                viewHolder.listItemTarget.setVisibility(View.VISIBLE);
            }

            // The listener is reassigned on every bind, so a recycled row's info button refers to
            // the row currently shown.
            viewHolder.kpiInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A missing or empty kpi_desc leads to the "Description not available"
                        // toast instead of a dialog.
                        String kpiInfo = row.has("kpi_desc") ? row.getString("kpi_desc") : "";
                        if (!kpiInfo.equalsIgnoreCase(""))
                            BaseFragment.ShowAlertDialog(mContext, "KPI Description", kpiInfo);
                        else
                            Toast.makeText(mContext, "Description not available", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Any exception from reading the description or showing the dialog turns
                        // into a short failure toast.
                        Toast.makeText(mContext, "Failed to fetch description.", Toast.LENGTH_SHORT).show();
                    }

                }
            });

        } catch (JSONException e) {
            // When a required key is missing, the row is still returned, carrying whatever was set
            // before the failure.
            e.printStackTrace();
        }

        return vi;

    }

    /**
     * Caches the six child views of one row layout so recycled rows can be rebound without new
     * lookups.
     */
    class ViewHolder {

        TextView listHeader;
        TextView listItemProgressValue;
        TextView listItemTarget;
        RoundCornerProgressBar listItemProgress;
        ImageView kpiInfo, listItemIndicator;

    }
}
