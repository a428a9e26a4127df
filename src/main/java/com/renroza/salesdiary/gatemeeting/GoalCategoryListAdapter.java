/*
 * Builds one editable row per product category for a goal. Each row shows the category name, an
 * editable target, and, when enabled, an achievement-versus-target progress bar. The three
 * constructor flags decide whether progress is shown and whether the target field can be edited.
 * Edits are written straight back into the row's "target" field, so the caller can read the edited
 * values from getGoalCategory. setData swaps the backing list.
 */
package com.renroza.salesdiary.gatemeeting;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class GoalCategoryListAdapter extends BaseAdapter {

    /**
     * progressVisible shows or hides the progress block. editMode sets whether the target is
     * editable, but only when todayGoalpresent is true.
     */
    boolean editMode, progressVisible, todayGoalpresent;
    /**
     * These view fields are reassigned on every getView call, so they only ever hold the views of
     * the last row built.
     */
    TextView categoryName, achievement, target, currencySymbol;
    EditText categoryTarget;
    ImageView indicator;
    RelativeLayout progressLayout;
    RoundCornerProgressBar progress;

    private Context mContext;
    public List<OEDataRow> goalCategory;

    public GoalCategoryListAdapter(Context context, List<OEDataRow> goalCategoryData, boolean progressVisible, boolean editMode, boolean todayGoalpresent) {
        this.mContext = context;
        this.goalCategory = goalCategoryData;
        this.progressVisible = progressVisible;
        this.editMode = editMode;
        this.todayGoalpresent = todayGoalpresent;
    }

    @Override
    public int getCount() {
        return goalCategory.size();
    }

    @Override
    public Object getItem(int position) {
        // The position itself is returned instead of the row, and every item id is 0.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated for every position, so each row gets a fresh EditText and its own
        // text watcher.
        convertView = inflater.inflate(R.layout.daily_category_list_item, null);

        categoryName = (TextView) convertView.findViewById(R.id.categoryName);
        categoryTarget = (EditText) convertView.findViewById(R.id.categoryTarget);
        achievement = (TextView) convertView.findViewById(R.id.achievement);
        target = (TextView) convertView.findViewById(R.id.target);
        progress = (RoundCornerProgressBar) convertView.findViewById(R.id.progress);
        progressLayout = (RelativeLayout) convertView.findViewById(R.id.progressLayout);
        indicator = (ImageView) convertView.findViewById(R.id.indicator);
        currencySymbol = (TextView) convertView.findViewById(R.id.currencySymbol);

        currencySymbol.setText(MainActivity.currency_symbol);

        if (progressVisible) {
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);
        }

        // adding text to target as well
        if (goalCategory.get(position).hasField("target") && goalCategory.get(position).hasField("achievement")){
            categoryTarget.setText(goalCategory.get(position).getString("target"));
            target.setText(goalCategory.get(position).getString("target"));
            achievement.setText(goalCategory.get(position).getString("achievement"));

            // Percent done is achievement / target * 100, e.g. 30 / 40 gives 75. A zero target
            // gives 0.
            float target = goalCategory.get(position).getFloat("target") == 0f ? 0f : goalCategory.get(position).getFloat("achievement") / goalCategory.get(position).getFloat("target");
            target *=100;
            progress.setProgress(target);
            // Progress above 50 percent turns the bar green and shows the like icon. At 50 or
            // below, the layout's defaults remain.
            if(target>50){
                progress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                indicator.setImageResource(R.drawable.ic_like);
            }

        }else {
            categoryTarget.setText("0");
        }

        // Disable editing if editmode false
        if (todayGoalpresent) {
            if (editMode) {
                categoryTarget.setEnabled(true);
            } else {
                categoryTarget.setEnabled(false);
            }
        }

        // Adding for edit option

        if (goalCategory.get(position).hasField("target")) {
            categoryTarget.setText(goalCategory.get(position).getString("target"));
        } else {
            categoryTarget.setText("0");
        }
        categoryName.setText(goalCategory.get(position).getString("name"));
        // The watcher is attached after the text is set, so these setText calls don't write back
        // into the row.
        categoryTarget.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The raw CharSequence is stored rather than a String. Typing "15" leaves "15" in
                // the row's target.
                goalCategory.get(position).put("target", s);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return convertView;
    }

    /**
     * Only the list reference changes here. Redrawing needs a separate notifyDataSetChanged call.
     */
    public void setData(List<OEDataRow> data) {
        this.goalCategory = data;
    }

    public List<OEDataRow> getGoalCategory() {
        return goalCategory;
    }
}
