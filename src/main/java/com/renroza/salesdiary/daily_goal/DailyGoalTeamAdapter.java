/*
 * Binds one card per team member to show that member's daily goal for a single date. For each row
 * it works out a user id and asks SalesTeamDB whether that user is a team lead. It then loads the
 * member's daily_goal for goalDate and counts the goal lines into total, completed and a
 * percentage. From these it sets the status, rating, action-plan badge, beat names and the card's
 * tap action. For team leads it also counts how many of the lead and their members have a started
 * goal on that date, and shows this as a progress bar. goalDate is pasted as text into every SQL
 * filter and compared with strftime('%Y-%m-%d', …), so it only matches when given in that
 * year-month-day form.
 */
package com.renroza.salesdiary.daily_goal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

public class DailyGoalTeamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is stored by reference, not copied; getItemCount and onBindViewHolder read
     * it directly.
     */
    private List<OEDataRow> teamCards;
    private int rowLayout;
    private Context mContext;
    private boolean visible = true;
    private boolean ivVisible = true;
    boolean actionPlanFeature = false;
    private DailyGoalTeamAdapter.ListItemClickListener listItemClickListener;
    /**
     * Date of the goals shown on every card, used in each raw query made during binding.
     */
    String goalDate;
    SharedPreferences mPref;
    /**
     * Built once in the constructor and used on each bind for the team-lead check; if its
     * construction throws, the error is only printed and the field stays null.
     */
    SalesTeamDB teamDB;

    public DailyGoalTeamAdapter(List<OEDataRow> liveCards, int rowLayout, Context context, String date) {
        this.teamCards = liveCards;
        this.rowLayout = rowLayout;
        this.mContext = context;
        goalDate = date;
        mPref = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            teamDB = new SalesTeamDB(mContext);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Read once per adapter; decides whether the "Next Action plan set" badge can appear on
        // any card.
        actionPlanFeature = ModulesConfig.IsInstalled("feature_goals_review", mContext);
    }

    /**
     * Callback given the clicked view and the holder position; VHItem.onClick only calls it when
     * one has been assigned.
     */
    public interface ListItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Inflates the layout id given to the constructor; attachToRoot is false because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        // viewType is ignored and every row is a VHItem, which is what lets onBindViewHolder cast
        // the holder without checks.
        return new DailyGoalTeamAdapter.VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final OEDataRow card = teamCards.get(position);

        // The user id comes from the many-to-one user_id field when the row has one, otherwise
        // from the row's own id, otherwise 0.
        final int userId;
        if (card.hasField("user_id")) {
            userId = card.getM2ORecord("user_id").getID();
        }else{
            if(card.hasField("id")){
                userId  = card.getInt("id");
            }else{
                userId = 0;
            }
        }
        // This one flag drives the name colour, whether the team count section is shown, and what
        // a tap does when no goal exists.
        final boolean isTeamLead = teamDB.CheckisTeamLead(userId);
        // Both branches set the colour because holders are reused; a lead's primary colour would
        // otherwise stay on a later non-lead row.
        if (isTeamLead) {
            ((VHItem) holder).userName.setText(card.getString("user_name"));
            ((VHItem) holder).userName.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        } else {
            ((VHItem) holder).userName.setText(card.getString("user_name"));
            ((VHItem) holder).userName.setTextColor(((VHItem) holder).defaultUserNameColors);
        }


        try {
            DailyGoalDB goalDB = new DailyGoalDB(mContext);
            // Here the date column is compared to goalDate directly, not through strftime; only
            // the first matching goal is used.
            List<OEDataRow> goals = goalDB.selectRaw("user_id = " + userId + " and date = '" + goalDate + "'");
            if (goals.size() > 0) {
                final OEDataRow goal = goals.get(0);

                DailyGoalDB goalLineDB = new DailyGoalDB(mContext);
                // The target > 0 test sits in WHERE, not in the join, so a goal with no lines of
                // positive target yields no row at all and the details layout is hidden.
                String whereCause = " where strftime('%Y-%m-%d',date) ='" + goalDate + "' and user_id = " + userId + " and goal_id = " + goal.getInt("id") +" and dgl.target > 0 ";
                List<OEDataRow> dailyGoals = new ArrayList<>();
                // Per goal, total counts its lines and completed counts lines whose achievement is
                // at least the target, because the CASE gives 1 whenever achievement is not below
                // target.
                Cursor cursor = goalLineDB.RawQuery(" select dg.*,   count(dgl.goal_id) as total, sum (CASE WHEN achievement < target then 0  else 1 END) as completed  from daily_goal dg  left join daily_goal_line dgl on dg.id = dgl.goal_id " + whereCause + " group by dg.id order by date desc ");
                // The column list covers the model fields, the default fields and the two computed
                // counts, and each listed column is filled from the cursor with createRowData.
                List<OEColumn> columns = goalLineDB.getModelColumns();
                columns.addAll(goalLineDB.getDefaultCols());
                columns.add(new OEColumn("completed", "completed", BaseFields.numeric()));   // calculated count of achieved goal lines
                columns.add(new OEColumn("total", "total", BaseFields.numeric()));   // calculated count of goal lines

                if (cursor.moveToFirst()) {
                    do {
                        OEDataRow row = new OEDataRow();
                        for (OEColumn column : columns) {
                            row.put(column.getName(), goalLineDB.createRowData(column, cursor));
                        }
                        if(row.hasField("completed") && row.hasField("total") ) {
                            // The total > 0 guard avoids dividing by zero; without a percentage
                            // field the chart falls back to 0 in red further down.
                            if ( row.getInt("total") >  0) {
                                // The division is integer division and happens before the float
                                // cast, so the result is truncated: 2 completed of 3 gives 200 / 3
                                // = 66, stored as 66.0.
                                float percentage = (float) ((row.getInt("completed") *100) / row.getInt("total"));
                                row.put("percentage",percentage);
                            }
                        }
                        dailyGoals.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // Only the first row is used; the query is grouped by the goal id, which is fixed
                // by the WHERE clause.
                if (dailyGoals.size() > 0) {
                    OEDataRow dailyGoal = dailyGoals.get(0);

                    if (dailyGoal.hasField("total")) {
                        ((VHItem) holder).totalGoals.setText(dailyGoal.getInt("total")+"");
                    }
                    if (dailyGoal.hasField("completed")) {
                        ((VHItem) holder).completedGoals.setText(dailyGoal.getInt("completed")+"");
                    }
                    if (dailyGoal.hasField("total") && dailyGoal.hasField("completed")) {
                        ((VHItem) holder).incompleteGoals.setText((dailyGoal.getInt("total")-dailyGoal.getInt("completed"))+"");
                    }
                    // Colour bands are strict: above 80 is green, above 50 is yellow, and anything
                    // else is red, so exactly 80 shows yellow and exactly 50 shows red.
                    if (dailyGoal.hasField("percentage")) {
                        ((VHItem) holder).piechart.setProgress(dailyGoal.getInt("percentage"));
                        if (dailyGoal.getFloat("percentage") > 80) {
                            ((VHItem) holder).piechart.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                            ((VHItem) holder).piechart.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                        } else if (dailyGoal.getFloat("percentage") > 50) {
                            ((VHItem) holder).piechart.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                            ((VHItem) holder).piechart.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                        } else {
                            ((VHItem) holder).piechart.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                            ((VHItem) holder).piechart.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                        }
                    } else {
                        ((VHItem) holder).piechart.setProgress(0);
                        ((VHItem) holder).piechart.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        ((VHItem) holder).piechart.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                    }
                    ((VHItem) holder).myGoalDetailsLayout.setVisibility(View.VISIBLE);

                } else {
                    ((VHItem) holder).myGoalDetailsLayout.setVisibility(View.GONE);
                }

                ((VHItem) holder).statusIcon.setVisibility(View.VISIBLE);
                ((VHItem) holder).piechart.setVisibility(View.VISIBLE);
                // The icon and chart are made visible first because the not_started branch hides
                // them, and a reused holder must not keep that state. Any status other than
                // pending, approved or not_started is shown upper-cased in green.
                if (goal.getString("status").equalsIgnoreCase("pending")) {
                    ((VHItem) holder).statusIcon.setImageResource(R.drawable.ic_single_tick);
                    ((VHItem) holder).status.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    // The status reads "you" when the last editor is the signed-in user; otherwise
                    // that user's name is looked up through ResUsersDB.
                    if (goal.getM2ORecord("last_updated_by").getID() == OEUser.current(mContext).getUserId()) {
                        ((VHItem) holder).status.setText("Last updated by you.");
                    } else {
                        ResUsersDB usersDB = new ResUsersDB(mContext);
                        OEDataRow usersRow = usersDB.select(goal.getM2ORecord("last_updated_by").getID());
                        ((VHItem) holder).status.setText("Last updated by " + usersRow.getString("user_name"));
                    }
                    ((VHItem) holder).statusLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_light_yellow));
                } else if (goal.getString("status").equalsIgnoreCase("approved")) {
                    ((VHItem) holder).statusIcon.setImageResource(R.drawable.ic_double_tick);
                    ((VHItem) holder).statusLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_light_green));
                    ((VHItem) holder).status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    ((VHItem) holder).status.setText("Approved");
                } else if (goal.getString("status").equalsIgnoreCase("not_started")) {
                    ((VHItem) holder).statusIcon.setImageResource(R.drawable.ic_double_tick);
                    ((VHItem) holder).statusIcon.setVisibility(View.GONE);
                    ((VHItem) holder).status.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    ((VHItem) holder).statusLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_light_pink));
                    ((VHItem) holder).status.setText("Not Started");
                    ((VHItem) holder).piechart.setVisibility(View.GONE);
                } else {
                    ((VHItem) holder).statusIcon.setImageResource(R.drawable.ic_double_tick);
                    ((VHItem) holder).status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    ((VHItem) holder).statusLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_light_green));
                    ((VHItem) holder).status.setText(goal.getString("status").toUpperCase());
                }
                // The review layout appears only for a positive rating; otherwise the rating is
                // reset to 0 so a recycled holder shows no old stars.
                if (goal.hasField("rating")) {
                    if (goal.getInt("rating") > 0) {
                        ((VHItem) holder).managerReviewLayout.setVisibility(View.VISIBLE);
                        ((VHItem) holder).rating.setRating(goal.getFloat("rating"));
                    } else {
                        ((VHItem) holder).managerReviewLayout.setVisibility(View.GONE);
                        ((VHItem) holder).rating.setRating(0);
                    }
                } else {
                    ((VHItem) holder).managerReviewLayout.setVisibility(View.GONE);
                    ((VHItem) holder).rating.setRating(0);
                }

                ((VHItem) holder).nextActionPlanSet.setVisibility(View.GONE);
                if (actionPlanFeature) {
                    // Only the presence of next_action is tested, not its value.
                    if (goal.hasField("next_action")) {
                        ((VHItem) holder).nextActionPlanSet.setText("Next Action plan set");
                        ((VHItem) holder).nextActionPlanSet.setBackground(mContext.getResources().getDrawable(R.drawable.next_action_plan_bg));
                        ((VHItem) holder).nextActionPlanSet.setVisibility(View.VISIBLE);
                    }
                }

                BeatScheduleDB beatScheduleDB = new BeatScheduleDB(mContext);
                // Beats are the schedules for this salesman whose schedule date, reduced to
                // year-month-day, equals goalDate.
                List<OEDataRow> beats = beatScheduleDB.selectRaw("strftime('%Y-%m-%d',schedule_date) ='" + goalDate + "' and salesman_id = " + userId);
                String beatPlanIds = "";
                String beatPlanName = "";

                for (OEDataRow beat : beats) {
                    // Each name gets a trailing comma and each id a trailing ", "; the
                    // one-character substrings below trim the ends, so names "A," and "B," display
                    // as "Beat : A,B".
                    beatPlanName += beat.getM2ORecord("beat_plan_id").browse().getString("name") + ",";
                    beatPlanIds += beat.getM2ORecord("beat_plan_id").getValue() + ", ";
                }

                if(!beatPlanName.equalsIgnoreCase("")) {
                    ((VHItem) holder).beatsList.setVisibility(View.VISIBLE);
                    ((VHItem) holder).beatsList.setText("Beat : " +  beatPlanName.substring(0,beatPlanName.length()-1));
                }else{
                    ((VHItem) holder).beatsList.setVisibility(View.GONE);
                }

                // The anonymous click listener can only capture effectively final locals, hence
                // this copy of the string being built.
                final String finalBeatPlanIds = beatPlanIds;

                ((VHItem) holder).parentCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The bundle passes user, goal template, date and goal id to
                        // DailyGoalDetails; the beat id key is added only when at least one beat
                        // was found.
                        Bundle bundle = new Bundle();
                        bundle.putInt("userID", userId);
                        bundle.putInt("goal_tmpl_id", Integer.parseInt(goal.getM2ORecord("goal_tmpl_id").getValue()));
                        try {
                            if (!finalBeatPlanIds.equalsIgnoreCase("")) {
                                bundle.putString("beat_plan_ids", finalBeatPlanIds.substring(0, finalBeatPlanIds.length() - 1));
                            }
                            bundle.putString("date", goalDate);
                            bundle.putInt("goal_id", goal.getInt("id"));
                            // Stored as the string "true", not a boolean.
                            bundle.putString("called_from_list", "true");
                            new AppScope(mContext).main().startChildFragment(new DailyGoalDetails(), bundle, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            } else {
                ((VHItem) holder).nextActionPlanSet.setVisibility(View.GONE);
                ((VHItem) holder).beatsList.setVisibility(View.GONE);
                ((VHItem) holder).managerReviewLayout.setVisibility(View.GONE);
                ((VHItem) holder).piechart.setVisibility(View.GONE);
                ((VHItem) holder).myGoalDetailsLayout.setVisibility(View.GONE);
                ((VHItem) holder).status.setText("NOT SET");
                ((VHItem) holder).status.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                ((VHItem) holder).statusIcon.setImageResource(R.drawable.ic_red_cancel_cross);
                ((VHItem) holder).statusLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_light_pink));

                ((VHItem) holder).parentCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // With no goal set, tapping a team lead opens DailyGoalTeamFragment for
                        // that lead under the key "user_id"; tapping anyone else does nothing.
                        if (isTeamLead) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("user_id", userId);
                            new AppScope(mContext).main().startChildFragment(new DailyGoalTeamFragment(),bundle,false);
                        }

                    }
                });
            }

        } catch (Exception e) {
            // Any failure while loading this member's goal is caught here with a short toast;
            // views not yet set keep whatever a recycled holder last showed.
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to load member goals . . .", Toast.LENGTH_SHORT).show();
        }




        // The count section is only for team leads.
        if (!isTeamLead) {
            ((VHItem) holder).countLayout.setVisibility(View.GONE);
        } else {
            ((VHItem) holder).countLayout.setVisibility(View.VISIBLE);
            try {
                // This local SalesTeamDB hides the field of the same name for the rest of this
                // block.
                SalesTeamDB teamDB = new SalesTeamDB(mContext);
                List<OEDataRow> selectedUsersTeamMembers = teamDB.getSelectedUsersTeamMembers(userId);
                List<Integer> selectedUserIds = new ArrayList<>();
                for (OEDataRow row : selectedUsersTeamMembers) {
                    if (row.hasField("id")) {
                        selectedUserIds.add(row.getInt("id"));
                    }
                }
                // Add Team Lead Id
                selectedUserIds.add(userId);

                // The id list's toString, for example "[3, 8, 5]", is turned into "3, 8, 5" for
                // the IN clause. The query counts goals per status for active users on goalDate
                // and skips null statuses.
                String query = "select status, count(status) from res_users ru left join daily_goal dg on dg.user_id = ru.id where ru.active = 'true' and status is not null and strftime('%Y-%m-%d',dg.date) ='" + goalDate + "' and dg.user_id in ( " + selectedUserIds.toString().replace("[", "").replace("]", "") + ") group by status";
                DailyGoalDB dailyGoalDB = new DailyGoalDB(mContext);
                Cursor cursor = dailyGoalDB.RawQuery(query);
                OEDataRow statusRow = new OEDataRow();
                if (cursor != null)
                    if (cursor.moveToFirst()) {
                        do {
                            // Each status text becomes a field name holding its count as a string,
                            // for example pending → "2".
                            statusRow.put(cursor.getString(0), cursor.getString(1));
                        } while (cursor.moveToNext());
                    }
                if (cursor != null)
                    cursor.close();

                // Only pending, approved, completed and settled count as started; not_started and
                // any other status are left out of the total.
                int totalCount = 0;

                if (statusRow.hasField("pending")) {
                    totalCount += statusRow.getInt("pending");
                }
                if (statusRow.hasField("approved")) {
                    totalCount += statusRow.getInt("approved");
                }

                if (statusRow.hasField("completed")) {
                    totalCount += statusRow.getInt("completed");
                }

                if (statusRow.hasField("settled")) {
                    totalCount += statusRow.getInt("settled");
                }

                // Never zero, because the lead's own id was always added, so the division below
                // cannot divide by zero.
                int totalMembers = selectedUserIds.size();

                ((VHItem) holder).gateMeetingNotStarted.setText("" + totalMembers);
                ((VHItem) holder).gateMeetingStarted.setText(totalCount + "");
                // This is integer percentage: 3 started out of 5 ids gives 300 / 5 = 60, which
                // falls in the yellow band.
                int progressPercentage = totalCount * 100 / totalMembers;
                ((VHItem) holder).gateMeetingProgressPercentage.setText(MathHelper.roundConfig("" + (totalCount * 100 / totalMembers)) + "%");
                ((VHItem) holder).progressChart.setProgress(progressPercentage);

                // Same bands as the goal chart, above 80 and above 50, but using the progress-bar
                // colour resources.
                if (progressPercentage > 80) {
                    ((VHItem) holder).progressChart.setIndicatorColor(mContext.getResources().getColor(R.color.greenProgress));
                } else if (progressPercentage > 50) {
                    ((VHItem) holder).progressChart.setIndicatorColor(mContext.getResources().getColor(R.color.yellowProgress));
                } else {
                    ((VHItem) holder).progressChart.setIndicatorColor(mContext.getResources().getColor(R.color.colorRed));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public int getItemCount() {
        // One card for each entry in the list passed to the constructor.
        return teamCards.size();
    }

    /**
     * Looks up each row's views once at inflation so that binding only sets values.
     */
    public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout myGoalDetailsLayout, countLayout,managerReviewLayout,parentCard;
        private TextView userName;
        ColorStateList defaultUserNameColors;
        TextView gateMeetingNotStarted, gateMeetingStarted, gateMeetingProgressPercentage,nextActionPlanSet ;
        ArcProgress piechart;
        LinearProgressIndicator progressChart;
        TextView totalGoals,completedGoals,incompleteGoals;
        TextView status,beatsList;
        RelativeLayout statusLayout;
        ImageView statusIcon;
        RatingBar rating;

        public VHItem(View view) {
            super(view);
            userName = (TextView) view.findViewById(R.id.userName);
            // Keeps the layout's own name colours so non-lead rows can return to them after a
            // reused holder has shown a lead.
            defaultUserNameColors = userName.getTextColors();
            myGoalDetailsLayout = (LinearLayout) view.findViewById(R.id.myGoalDetailsLayout);
            // Despite the field name, this view has the total-members id and shows the count of
            // ids, lead included.
            gateMeetingNotStarted = (TextView) view.findViewById(R.id.gateMeetingTotalMembers);
            gateMeetingStarted = (TextView) view.findViewById(R.id.gateMeetingStarted);
            countLayout = (LinearLayout) view.findViewById(R.id.countLayout);
            nextActionPlanSet = (TextView) view.findViewById(R.id.nextActionPlanSet);
            managerReviewLayout = (LinearLayout) view.findViewById(R.id.managerReviewLayout);
            piechart = (ArcProgress) view.findViewById(R.id.daily_goals_progress);
            progressChart = (LinearProgressIndicator) view.findViewById(R.id.progressChart);
            status = (TextView) view.findViewById(R.id.status);
            beatsList = (TextView) view.findViewById(R.id.beatsList);
            statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
            statusLayout = (RelativeLayout) view.findViewById(R.id.statusLayout);
            rating = (RatingBar) view.findViewById(R.id.rating);
            parentCard = (LinearLayout) view.findViewById(R.id.parentCard);

            totalGoals = (TextView) view.findViewById(R.id.totalGoals);
            completedGoals = (TextView) view.findViewById(R.id.completedGoals);
            incompleteGoals = (TextView) view.findViewById(R.id.incompleteGoals);
            gateMeetingProgressPercentage = (TextView) view.findViewById(R.id.progressPercentage);
            updateTypeface();

        }

        private void updateTypeface() {
            // The fonts are loaded from the app assets each time a holder is created, and only the
            // semi-bold face is applied, to the user name.
            Typeface tfSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface tfRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface tfBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            userName.setTypeface(tfSemiBold);
        }

        @Override
        public void onClick(View v) {
            // Clicks are forwarded only when a listener has been assigned.
            if (listItemClickListener != null) {
                // Passes the clicked view and the position this holder held at the time of the
                // click.
                listItemClickListener.onItemClick(v, getPosition());
            }
        }

    }
}
