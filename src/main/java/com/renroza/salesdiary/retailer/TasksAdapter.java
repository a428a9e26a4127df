/*
 * Shows task rows as grid cards, each with a task type name and an activity-versus-task count, and
 * opens the task screen for that type when a card is tapped. The constructor loads fonts and keeps
 * visit settings, which every click copies into the arguments for the next screen.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.tasks.TasksHome;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class TasksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<OEDataRow> tasksList;
    Typeface openSanSemiBold, openSanReg, openSanBold;
    boolean allowActivity;
    /**
     * Kept only so each click can copy them into the task screen's arguments; they are never
     * changed after construction.
     */
    int retailer_id, visitID;
    boolean unscheduled_visit;
    public class TaskGridItem extends RecyclerView.ViewHolder {
        TextView taskType;
        TextView countTv;
        LinearLayout grid_item_layout;

        TaskGridItem(View view) {
            super(view);

            taskType= (TextView)view.findViewById(R.id.taskType);
            countTv= (TextView)view.findViewById(R.id.countTv);
            grid_item_layout = (LinearLayout) view.findViewById(R.id.grid_item_layout);

        }
    }

    /**
     * The typefaces are created once per adapter here rather than once per bound row.
     */
    public TasksAdapter(Context context, List<OEDataRow> tasksList,
                        boolean allowActivity, int retailer_id, boolean unscheduled_visit, int visitID) {
        this.context = context;
        this.tasksList = tasksList;
        this.allowActivity = allowActivity;
        this.retailer_id = retailer_id;
        this.visitID = visitID;
        this.unscheduled_visit = unscheduled_visit;
        openSanSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        openSanReg = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        openSanBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item_retailer_action, parent, false);
        return new TaskGridItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An exception while binding is caught and printed, so a bad row leaves its card partly
        // filled instead of stopping the list.
        try {
            final OEDataRow taskRow = tasksList.get(position);

            ((TaskGridItem)holder).countTv.setTypeface(openSanSemiBold);

            // The count text joins activityCount and taskCount, so values 2 and 5 show as "2 / 5".
            // Rows without a name field show a placeholder as the type.
            try {

                if(taskRow.hasField("name")) {
                    ((TaskGridItem)holder).taskType.setText(taskRow.getString("name"));
                } else
                    ((TaskGridItem)holder).taskType.setText("Type not set");


                ((TaskGridItem)holder).countTv.setText(taskRow.getString("activityCount")+" / "+taskRow.getString("taskCount"));


                ((TaskGridItem)holder).grid_item_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // taskRow is captured from this bind, so the tap opens the task screen for
                        // the row shown at that moment, using its name as the type.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("allowActivity", allowActivity);
                        bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                        bundle.putInt("visit_id", visitID);
                        bundle.putString("type", taskRow.getString("name"));
                        bundle.putInt("partner_id", retailer_id);

                        new AppScope(context).main().startChildFragment(new TasksHome() , bundle, true);

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so onCreateViewHolder always inflates the same
        // layout.
        return 1;
    }
}
