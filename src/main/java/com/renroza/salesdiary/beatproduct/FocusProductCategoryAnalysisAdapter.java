/*
 * Turns a list of OEDataRow records into RecyclerView rows that show target against achieved as a
 * coloured bar, and retailer reach as a coloured arc. The constructor fixes the row type and
 * t_type, while setData swaps in new rows and a new salesman id and redraws the list.
 * onBindViewHolder works out both percentages for each row and picks colours by threshold. It also
 * sets a row click that opens FocusProductsList when type is "Category" and another
 * FocusProductCategoryAnalysis screen otherwise, passing ids and t_type in a Bundle.
 */
package com.renroza.salesdiary.beatproduct;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.MathHelper;
import com.github.lzyzsd.circleprogress.ArcProgress;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class FocusProductCategoryAnalysisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final LayoutInflater inflater;
    private List<OEDataRow> focusProductCategoryAnalysisListitems;
    private Context mContext;
    private String type;
    int salesman_id;
    private String t_type;


    /**
     * The inflater is built once from this context, so a later setData call replaces mContext but
     * not the inflater.
     */
    FocusProductCategoryAnalysisAdapter(Context context, List<OEDataRow> data, String type, String t_type, int salesman_id) {
        this.mContext = context;
        this.focusProductCategoryAnalysisListitems = data;
        this.type = type;
        this.t_type = t_type;
        this.salesman_id = salesman_id;
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * Only the rows, context and salesman id change here, and type and t_type keep their
     * constructor values; notifyDataSetChanged rebinds every visible row.
     */
    public void setData(Context context, List<OEDataRow> data,int salesman_id) {
        this.mContext = context;
        this.salesman_id = salesman_id;
        this.focusProductCategoryAnalysisListitems = data;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listitem = inflater.inflate(R.layout.focus_product_category_listitem, parent, false);
        return new FocusProductCategoryAnalysisItem(listitem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final OEDataRow item = focusProductCategoryAnalysisListitems.get(position);

            // Both values are rounded before the percentage is taken, so the bar matches the
            // numbers shown as text.
            float target = MathHelper.roundFloat(item.getFloat("target"));
            float achieved = MathHelper.roundFloat(item.getFloat("achieved"));

            // v is achieved as a whole percent of target, capped at 100; for example target 200
            // and achieved 150 give 75. A zero target with any achievement counts as 100, and both
            // zero give 0.
            int v = 0;
            if (target > 0) {
                v = MathHelper.round(achieved / target * 100, 2).intValue();
                if (v > 100) { v = 100; }
            } else { if (achieved > 0) { v = 100;} }

            // The tests are strict, so exactly 75 shows yellow and exactly 50 shows red; the bar
            // and the achieved text always share a colour.
            if (v > 75) {
                ((FocusProductCategoryAnalysisItem) holder).progressFocusTarget.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                ((FocusProductCategoryAnalysisItem) holder).achieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (v > 50) {
                ((FocusProductCategoryAnalysisItem) holder).progressFocusTarget.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                ((FocusProductCategoryAnalysisItem) holder).achieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                ((FocusProductCategoryAnalysisItem) holder).progressFocusTarget.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                ((FocusProductCategoryAnalysisItem) holder).achieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }

            ((FocusProductCategoryAnalysisItem) holder).progressFocusTarget.setProgress(v);

            ((FocusProductCategoryAnalysisItem) holder).rowLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // type is checked at click time. Category rows send the row's user_id as
                    // categ_id together with the adapter's salesman_id, and other rows send their
                    // own user_id as the user to drill into.
                    if (type.equalsIgnoreCase("Category")) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("categ_id", item.getInt("user_id"));
                        bundle.putInt("user_id", salesman_id);
                        bundle.putString("t_type", t_type);
                        new AppScope(mContext).main().startChildFragment(new FocusProductsList(), bundle, false);
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("user_id", item.getInt("user_id"));
                        args.putString("t_type", t_type);
                        new AppScope(mContext).main().startChildFragment(new FocusProductCategoryAnalysis(), args, false);
                    }
                }
            });

            // count is the number of retailers still to reach, and it is floored at zero when more
            // retailers were covered than the reach target.
            int count = item.getInt("reach") - item.getInt("retailer_count");

            if (count < 0) {
                count = 0;
            }

            // reached is the percent of reach covered, using integer division; reach 40 with
            // retailer_count 30 gives 3000 / 40 = 75. Meeting or passing reach gives exactly 100,
            // and a reach of 0 leaves it at 0, which also avoids dividing by zero.
            int reached = 0;
            if (count == 0 && item.getInt("reach") > 0) {
                reached = 100;
            } else {
                if (item.getInt("reach") > 0) {
                    reached = (100 * item.getInt("retailer_count")) / item.getInt("reach");
                }
            }


            // A missing product_count field and a non-positive one both show as 0.
            if (item.hasField("product_count")) {
                if (item.getInt("product_count") > 0) {
                    ((FocusProductCategoryAnalysisItem) holder).no_products.setText("Target Set For : " + item.getInt("product_count"));
                } else {
                    ((FocusProductCategoryAnalysisItem) holder).no_products.setText("Target Set For : 0");
                }
            } else {
                ((FocusProductCategoryAnalysisItem) holder).no_products.setText("Target Set For : 0");
            }
            ((FocusProductCategoryAnalysisItem) holder).arc_progress.setProgress(reached);

            // Unlike the bar, these arc thresholds are inclusive, so a reached value of exactly 75
            // shows green and exactly 35 shows amber.
            if (reached >= 75) {
                ((FocusProductCategoryAnalysisItem) holder).arc_progress.setFinishedStrokeColor(Color.parseColor("#00A651"));
            } else if (reached >= 35) {
                ((FocusProductCategoryAnalysisItem) holder).arc_progress.setFinishedStrokeColor(Color.parseColor("#F6A72C"));
            } else {
                ((FocusProductCategoryAnalysisItem) holder).arc_progress.setFinishedStrokeColor(Color.parseColor("#EF527A"));
            }

            ((FocusProductCategoryAnalysisItem) holder).salesManName.setText(item.getString("name"));
            ((FocusProductCategoryAnalysisItem) holder).target.setText(String.valueOf(target));
            ((FocusProductCategoryAnalysisItem) holder).achieved.setText(String.valueOf(achieved));
            ((FocusProductCategoryAnalysisItem) holder).retailer_count.setText(item.getString("retailer_count"));
            ((FocusProductCategoryAnalysisItem) holder).reach_target.setText(item.getString("reach"));

        } catch (Exception e) {
            // A failure partway through binding is only printed, so the row keeps whatever was set
            // before the failure, including values left from a recycled row.
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return focusProductCategoryAnalysisListitems.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0, whatever its position.
        return 0;
    }

    /**
     * Each holder looks up its views once when it is created, so binding only sets values on the
     * cached views.
     */
    private class FocusProductCategoryAnalysisItem extends RecyclerView.ViewHolder {

        RoundCornerProgressBar progressFocusTarget;
        ArcProgress arc_progress;
        TextView target, achieved, no_products, retailer_count, reach_target;
        LinearLayout rowLayout;
        TextView salesManName;

        FocusProductCategoryAnalysisItem(View itemView) {
            super(itemView);
            // The view found by categoryName is kept as salesManName and is filled from the row's
            // "name" field.
            salesManName = (TextView) itemView.findViewById(R.id.categoryName);
            target = (TextView) itemView.findViewById(R.id.target);
            achieved = (TextView) itemView.findViewById(R.id.achieved);
            retailer_count = (TextView) itemView.findViewById(R.id.retailer_count);
            reach_target = (TextView) itemView.findViewById(R.id.reach_target);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.rowLayout);
            progressFocusTarget = itemView.findViewById(R.id.progressUserSales);
            arc_progress = itemView.findViewById(R.id.arc_progress);
            no_products = itemView.findViewById(R.id.no_products);

        }

    }
}
