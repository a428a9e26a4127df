/*
 * Binds each goal category row into a daily category list item: target, achievement, a
 * colour-banded progress bar, balance, past notes and an input for a new note. Each getView call
 * inflates a fresh row and fills it from the row data, the goal's status and the goal's owner. It
 * then attaches text watchers that write typed targets and notes back into the same row objects.
 * The list passed in is therefore shared and changed in place, and getGoalCategory hands it back
 * with those edits. The widget fields are overwritten on every call and refer only to the last row
 * bound.
 */
package com.renroza.salesdiary.daily_goal;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalCategoryListAdapter extends BaseAdapter {
    /**
     * Rows shown in order; the watchers write "target" and "recent_note" into these same objects.
     */
    public List<OEDataRow> goalCategory;
    EditText categoryTarget;
    TextView categoryName, achievement, target, currencySymbol, balance;
    RoundCornerProgressBar progress;
    RelativeLayout progressLayout;
    ImageView indicator;
    TextView progressPercentage;
    private Context mContext;
    boolean progressVisible;
    EditText comments;
    LinearLayout commentsLayout;
    /**
     * When true, the notes area and note input are always shown, and, if todayGoalpresent is also
     * true, the target field is enabled.
     */
    boolean editMode;
    boolean todayGoalpresent;
    /**
     * Compared case-insensitively with approved, completed and settled; it must not be null, since
     * equalsIgnoreCase is called on it.
     */
    String status;
    /**
     * Goal whose user_id decides, against the current user, whether the note input is shown.
     */
    OEDataRow goal;

    public GoalCategoryListAdapter(Context context, List<OEDataRow> goalCategory, boolean progressVisible, boolean editMode, boolean todayGoalpresent, String status, OEDataRow goal) {
        mContext = context;
        this.goalCategory = goalCategory;
        this.progressVisible = progressVisible;
        this.editMode = editMode;
        this.todayGoalpresent = todayGoalpresent;
        this.status = status;
        this.goal = goal;
    }

    @Override
    public int getCount() {
        return goalCategory.size();

    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself; rows are read from goalCategory directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the recycled view is ignored, so each row gets
        // its own watchers and none carry over from an earlier row.
        View rowView = inflater.inflate(R.layout.daily_category_list_item, null);

        categoryName = rowView.findViewById(R.id.categoryName);
        categoryTarget = rowView.findViewById(R.id.categoryTarget);
        achievement = rowView.findViewById(R.id.achievement);
        target = rowView.findViewById(R.id.target);
        progress = rowView.findViewById(R.id.progress);
        progressLayout = rowView.findViewById(R.id.progressLayout);
        indicator = rowView.findViewById(R.id.indicator);
        currencySymbol = rowView.findViewById(R.id.currencySymbol);
        comments = rowView.findViewById(R.id.comments);
        commentsLayout = rowView.findViewById(R.id.commentsLayout);
        progressPercentage = rowView.findViewById(R.id.progressPercentage);
        balance = rowView.findViewById(R.id.balance);

        currencySymbol.setText(MainActivity.currency_symbol);

        // Hidden by default; only the status rules below or edit mode show it.
        comments.setVisibility(View.GONE);

        if (status.equalsIgnoreCase("approved")) {

            // Approved: the note input is shown to the goal's owner, or when the goal has no
            // user_id.
            if (goal.hasField("user_id") && goal.getM2ORecord("user_id").getID() != OEUser.current(mContext).getUserId()) {

                comments.setVisibility(View.GONE);
            } else {
                comments.setVisibility(View.VISIBLE);
            }
        } else if (status.equalsIgnoreCase("completed")) {
            // Completed: shown only when the goal belongs to someone other than the current user;
            // otherwise it stays hidden.
            if (goal.hasField("user_id") && goal.getM2ORecord("user_id").getID() != OEUser.current(mContext).getUserId()) {

                comments.setVisibility(View.VISIBLE);
            }

        } else if (status.equalsIgnoreCase("settled")) {
            comments.setVisibility(View.GONE);
        }

        if (progressVisible)
            progressLayout.setVisibility(View.VISIBLE);
        else
            progressLayout.setVisibility(View.GONE);

        // Both fields are needed to compute progress; with either one missing the row shows zeros
        // and the bar keeps its layout state.
        if (goalCategory.get(position).hasField("target") && goalCategory.get(position).hasField("achievement")) {
            categoryTarget.setText(goalCategory.get(position).getString("target"));
            target.setText(goalCategory.get(position).getString("target"));
            achievement.setText(goalCategory.get(position).getString("achievement"));
            // Example: achievement 30 and target 40 give 75.0, which is green. A target of 0 gives
            // 0, as when the fields are missing, and falls through to pink.
            float percent = goalCategory.get(position).getFloat("target") == 0f ? 0f : ((goalCategory.get(position).getFloat("achievement") / goalCategory.get(position).getFloat("target")) * 100f);
            progress.setProgress(percent);

            if (percent >= 75) {
                progress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                progressPercentage.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            } else if (percent < 75 && percent >= 50) {
                progress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                progressPercentage.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));

            } else {
                progress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                progressPercentage.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            }

            // The cast drops the fraction, so 66.7 shows as 66%.
            progressPercentage.setText((int) percent + "%");
            // Target minus achievement, truncated to an int: 40 and 30 give 10, while an
            // achievement of 45 against 40 gives -5.
            balance.setText((int) (goalCategory.get(position).getFloat("target") - goalCategory.get(position).getFloat("achievement")) + "");

        } else {
            categoryTarget.setText("0");
            balance.setText("0");
            progressPercentage.setText("0%");
        }

        // The note field holds a JSON array of objects with username and comment, and each entry
        // becomes a line such as "NAME : comment". An empty string skips parsing and hides the
        // area.
        if (goalCategory.get(position).hasField("note") && !goalCategory.get(position).getString("note").equalsIgnoreCase("")) {

            try {
                commentsLayout.setVisibility(View.VISIBLE);
                commentsLayout.removeAllViews();
                JSONArray noteList = new JSONArray(goalCategory.get(position).getString("note"));
                for (int j = 0; j < noteList.length(); j++) {
                    JSONObject note = noteList.getJSONObject(j);

                    LinearLayout commentslayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.daily_goal_comment_item, null);
                    TextView name = commentslayout.findViewById(R.id.name);
                    TextView value = commentslayout.findViewById(R.id.value);
                    name.setText(note.getString("username").toUpperCase() + " : ");
                    value.setText(note.getString("comment"));
                    commentsLayout.addView(commentslayout);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            commentsLayout.setVisibility(View.GONE);

        // Edit mode overrides the status rules above and shows both the notes and the input.
        if (editMode) {
            commentsLayout.setVisibility(View.VISIBLE);
            comments.setVisibility(View.VISIBLE);
        }

        // Without a goal for today, the field keeps the enabled state set by the layout.
        if (todayGoalpresent) {
            if (editMode)
                categoryTarget.setEnabled(true);
            else
                categoryTarget.setEnabled(false);
        }
        // Sets the target whenever it exists, even when achievement is missing. This runs before
        // the watcher is attached, so this fill is not written back into the row.
        if (goalCategory.get(position).hasField("target"))
            categoryTarget.setText(goalCategory.get(position).getString("target"));
        else
            categoryTarget.setText("0");

        categoryName.setText(goalCategory.get(position).getString("name"));

        // Each change stores the current text, as a CharSequence, under "target" in this
        // position's row.
        categoryTarget.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                goalCategory.get(position).put("target", s);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The note typed here goes into "recent_note" and leaves the parsed "note" history
        // untouched.
        comments.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                goalCategory.get(position).put("recent_note", s);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return rowView;
    }

    /**
     * Swaps the list without notifying, so the caller must call notifyDataSetChanged for the list
     * to redraw.
     */
    public void setData(List<OEDataRow> records) {
        goalCategory = records;
    }

    public List<OEDataRow> getGoalCategory() {
        return goalCategory;
    }


}
