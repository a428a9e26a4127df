/*
 * Fills each task-type cell of a dashboard grid from summary rows that carry a name plus
 * taskCount, completed and rejected counts. Each bind shows either an overdue count in pink or the
 * completed count in green, plus a done/total counter. Tapping any cell opens the tasks home
 * screen with allowActivity set to false. setData swaps the list and redraws every cell.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.tasks.TasksHome;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class TasksGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Summary rows are read by position. Each needs integer-readable taskCount, completed and
     * rejected fields, while name is optional.
     */
    List<OEDataRow> tasksData;
    Context mContext;
    private LayoutInflater inflater;

    public TasksGridAdapter(Context context, List<OEDataRow> tasksData) {
        this.tasksData = tasksData;
        this.mContext=context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every cell, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_tasks, parent, false);

        return new TaskGridItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The three font weights are created from assets on every bind and applied before the row
        // is read.
        Typeface typefaceSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface typefaceRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface  typefaceBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        ((TaskGridItem)holder).taskType.setTypeface(typefaceBold);
        ((TaskGridItem)holder).status.setTypeface(typefaceRegular);
        ((TaskGridItem)holder).countTv.setTypeface(typefaceSemiBold);
        OEDataRow row = tasksData.get(position);
        try {
            // A row without a name field shows a fallback label instead of failing.
            if(row.hasField("name"))
                ((TaskGridItem)holder).taskType.setText(row.getString("name"));
            else
                ((TaskGridItem)holder).taskType.setText("Type not set");

            // Overdue counts tasks that are neither completed nor rejected. For example taskCount
            // 10, completed 6 and rejected 1 give 3. The counter below adds the two ints before
            // joining the text, so it shows "7/10".
            int overdueTasks = row.getInt("taskCount") - (row.getInt("completed") + row.getInt("rejected"));
            // Any positive overdue count shows as "Over due : 3" in pink. Zero or less falls to
            // the green completed branch.
            if (overdueTasks > 0) {
                ((TaskGridItem)holder).status.setText("Over due : "+ overdueTasks);
                ((TaskGridItem)holder).statusImage.setImageResource(R.drawable.ic_info);
                ((TaskGridItem)holder).statusImage.setColorFilter(
                        ContextCompat.getColor(mContext, R.color.pinkProgress),
                        PorterDuff.Mode.SRC_IN);
                ((TaskGridItem)holder).status.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else {
                ((TaskGridItem)holder).status.setText("Completed : "+row.getInt("completed"));
                ((TaskGridItem)holder).statusImage.setImageResource(R.drawable.ic_info);
                ((TaskGridItem)holder).statusImage.setColorFilter(
                        ContextCompat.getColor(mContext, R.color.greenProgress),
                        PorterDuff.Mode.SRC_IN);
                ((TaskGridItem)holder).status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

            ((TaskGridItem)holder).countTv.setText(row.getInt("completed") + row.getInt("rejected") + "/"+row.getString("taskCount"));
            ((TaskGridItem)holder).grid_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    // Every cell opens the same TasksHome screen, whichever task type was tapped.
                    bundle.putBoolean("allowActivity",false);
                    new AppScope(mContext).main().startChildFragment(new TasksHome(), bundle, true);
                }
            });
        }catch (Exception e){
            // A failure prints the trace, and views not yet set keep the recycled holder's earlier
            // values.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return tasksData.size();
    }

    public void setData(List<OEDataRow> tasksData) {
        this.tasksData = tasksData;
        // Replaces the backing list and redraws all cells.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they follow the list order rather than the rows.
        return position;
    }

    /**
     * Looks up the cell's views once per inflated layout so that later binds can reuse them.
     */
    public class TaskGridItem extends RecyclerView.ViewHolder {
        TextView taskType, status;
        ImageView statusImage;
        TextView countTv;
        LinearLayout grid_item_layout;

        TaskGridItem(View view) {
            super(view);
            taskType = view.findViewById(R.id.taskType);
            status = view.findViewById(R.id.status);
            statusImage=view.findViewById(R.id.statusImage);
            countTv = view.findViewById(R.id.countTv);
            grid_item_layout = view.findViewById(R.id.grid_item_layout);
        }
    }
}
