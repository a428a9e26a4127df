/*
 * Shows one user's daily goal card for a chosen day and, when that user leads a sales team, a
 * summary of how many team members have started their goal plus a list of those members. The
 * selected day lives in the shared fields date, month, year and cal. The previous and next buttons
 * move it by one day, rebuild start_date as a zero-padded yyyy-MM-dd string and hand it to
 * refreshPageData. refreshPageData fills the user card first through updateUserCard, then, for a
 * team lead, the manager card and the member list. Each step reads local tables through SQL built
 * from the selected date, and exceptions are printed rather than thrown on.
 */
package com.renroza.salesdiary.daily_goal;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * mContext and scope are not declared here and come from BaseFragment; the views bound in
 * onCreateView must exist before any refresh, since every refresh writes into them.
 */
public class DailyGoalTeamFragment extends BaseFragment {
    View mView;
    private LinearLayout layoutNext, layoutFrequency, layoutPrevious;
    TextView tvDate;
    /**
     * Selected day as yyyy-MM-dd, e.g. 2024-03-05; every path that sets start_date also sets
     * end_date to the same value, so the page always covers a single day.
     */
    String start_date = "", end_date = "";
    int weekCount = 0;
    /**
     * Selected day's fields as Calendar reports them, so month is zero-based (0 for January);
     * team_id is set on each refresh from the lead's team row or the logged-in user's default
     * team.
     */
    private int date = 0, month = 0, year = 0,team_id = 0;
    /**
     * Calendar set to the selected day and read back by the day buttons, so an out-of-range day
     * such as 32 rolls into the next month.
     */
    Calendar cal;

    Bundle bundle = new Bundle();
    RecyclerView rvChildTeam;
    LinearLayout members_layout;
    private TextView userName;
    LinearLayout countLayout;
    TextView nextActionPlanSet, beatsList;
    LinearLayout managerReviewLayout, myGoalDetailsLayout;
    /**
     * User whose card is shown: the bundle's user_id when given, else the logged-in user.
     */
    int currentUserID = 0;
    boolean actionPlanFeature = false;
    ArcProgress piechart;
    LinearProgressIndicator progressChart;
    TextView status,totalGoals,completedGoals,incompleteGoals;
    ImageView statusIcon;
    RatingBar rating;
    LinearLayout parentCard;
    TextView gateMeetingTotalMembers, gateMeetingStarted, gateMeetingProgressPercentage;

    @Override
    protected String setFragmentTitle() {
        return LabelConfigModel.DailyGoals;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }


    /**
     * Binds every view, fixes the selected day to today, wires the day buttons and draws the first
     * page; the views are bound before refreshPageData runs because it writes into them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.daily_goal_team_fragment_new, container, false);
        scope.main().setTitle(getTitle());
        bundle = getArguments();
        layoutNext = mView.findViewById(R.id.layoutNext);
        layoutFrequency = mView.findViewById(R.id.layoutFrequency);
        layoutPrevious = mView.findViewById(R.id.layoutPrevious);
        tvDate = mView.findViewById(R.id.tvDate);
        rvChildTeam = mView.findViewById(R.id.rvChildTeam);
        members_layout = mView.findViewById(R.id.members_layout);
        userName = mView.findViewById(R.id.userName);
        countLayout = mView.findViewById(R.id.countLayout);
        nextActionPlanSet = mView.findViewById(R.id.nextActionPlanSet);
        beatsList = mView.findViewById(R.id.beatsList);
        managerReviewLayout = mView.findViewById(R.id.managerReviewLayout);
        piechart = (ArcProgress) mView.findViewById(R.id.daily_goals_progress);
        progressChart = (LinearProgressIndicator) mView.findViewById(R.id.progressChart);
        status = mView.findViewById(R.id.status);
        statusIcon = mView.findViewById(R.id.statusIcon);
        rating = mView.findViewById(R.id.rating);
        parentCard = mView.findViewById(R.id.parentCard);

        gateMeetingTotalMembers = mView.findViewById(R.id.gateMeetingTotalMembers);
        gateMeetingStarted = mView.findViewById(R.id.gateMeetingStarted);
        gateMeetingProgressPercentage = mView.findViewById(R.id.progressPercentage);

        totalGoals = mView.findViewById(R.id.totalGoals);
        completedGoals = mView.findViewById(R.id.completedGoals);
        incompleteGoals = mView.findViewById(R.id.incompleteGoals);
        myGoalDetailsLayout = mView.findViewById(R.id.myGoalDetailsLayout);

        if (bundle != null && bundle.containsKey("user_id")) {
            currentUserID = bundle.getInt("user_id");
        } else {
            currentUserID = OEUser.current(mContext).getUserId();
        }
        // The selected day starts as today, and cal is kept so the day buttons can move it.
        cal = Calendar.getInstance();
        date = cal.get(Calendar.DATE);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        weekCount = cal.get(Calendar.WEEK_OF_YEAR);

        // Uses the default locale, unlike the day buttons, which format in English; selectedDate
        // and today here come from this one formatter and the same calendar reading, so at
        // creation the label reads Today.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMM");
        try {
            // Calendar months start at 0, so one is added for the text form; e.g. March is 2 and
            // becomes 3, then is padded to 03.
            int startMonth = (cal.get(Calendar.MONTH)) + 1;
            String selectedDateMonthName = simpleDateformat.format(cal.getTime());
            String selectedDate = date + " " + selectedDateMonthName + " " + year;
            int per_day = cal.get(Calendar.DAY_OF_MONTH);
            String curr_month = simpleDateformat.format(cal.getTime());
            int curr_year = cal.get(Calendar.YEAR);

            String today = "";
            // A day or month below 10 gets a leading 0 so start_date has the same form as the
            // strftime('%Y-%m-%d') results it is compared with in SQL; e.g. 5 March 2024 gives
            // 2024-03-05.
            if (date < 10) {
                if (startMonth >= 10) {
                    start_date = year + "-" + startMonth + "-" + "0" + date;
                } else {
                    start_date = year + "-" + "0" + startMonth + "-" + "0" + date;
                }
                today = "0" + per_day + " " + curr_month + " " + curr_year;
                selectedDate = "0" + selectedDate;

            } else {
                if (startMonth >= 10) {
                    start_date = year + "-" + startMonth + "-" + date;
                } else {
                    start_date = year + "-" + "0" + startMonth + "-" + date;
                }
                today = per_day + " " + curr_month + " " + curr_year;
            }
            if (selectedDate.equals(today)) {
                tvDate.setText(selectedDate + " : " + "Today");
            } else {
                tvDate.setText(selectedDate + " : " + "Daily");
            }
            end_date = start_date;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each tap moves one day forward and adjusts the week counter alongside; exceptions are
        // printed instead of leaving the listener.
        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekCount++;
                try {
                    frequencyNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekCount--;
                try {
                    frequencyPrevious();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        refreshPageData(start_date);

        return mView;
    }

    /**
     * Moves the selected day forward by one and redraws. The lenient default calendar normalises
     * the overflow and the fields are read back from it: 31 January 2024 becomes day 32, which the
     * calendar turns into 1 February, so month becomes 1 and start_date 2024-02-01.
     */
    private void frequencyNext() throws Exception {

        SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        date = date + 1;
        cal.set(year, month, date);
        date = cal.get(Calendar.DATE);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        String today = "";
        String selectedDate = "";
        // A fresh calendar gives the real current day for the Today check, since cal now holds the
        // selected day.
        Calendar currentCal = Calendar.getInstance();
        int per_day = currentCal.get(Calendar.DAY_OF_MONTH);
        String curr_month = simpleDateformat.format(currentCal.getTime());
        int curr_year = currentCal.get(Calendar.YEAR);

        // today takes its leading 0 from the selected day, not the current one; the two strings
        // can only match when the days are equal, and then their padding agrees.
        if (date < 10) {
            today = "0" + per_day + " " + curr_month + " " + curr_year;
            // month is zero-based, so 9 or more means October onward, whose number month+1 already
            // has two digits; month 8 (September) gets a 0 and becomes 09.
            if (month >= 9) {
                start_date = year + "-" + (month + 1) + "-" + "0" + date;
                end_date = year + "-" + (month + 1) + "-" + "0" + date;
                // The label uses the first three letters of the English month name. It is compared
                // to "today", whose "MMM" is formatted in English too, so the two forms agree.
                selectedDate = "0" + date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;

            } else {
                start_date = year + "-" + "0" + (month + 1) + "-" + "0" + (date);
                end_date = year + "-" + "0" + (month + 1) + "-" + "0" + (date);
                selectedDate = "0" + (date) + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
            }


        } else {
            today = per_day + " " + curr_month + " " + curr_year;

            if (month >= 9) {
                start_date = year + "-" + (month + 1) + "-" + (date);
                end_date = year + "-" + (month + 1) + "-" + (date);
                selectedDate = date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
            } else {
                start_date = year + "-" + "0" + (month + 1) + "-" + (date);
                end_date = year + "-" + "0" + (month + 1) + "-" + (date);
                selectedDate = (date) + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
            }
        }
        // Only the label changes between the two cases; the query date is start_date either way.
        if (selectedDate.equals(today)) {
            tvDate.setText(selectedDate + " : " + "Today");
        } else {
            tvDate.setText(selectedDate + " : " + "Daily");
        }
        refreshPageData(start_date);

    }

    /**
     * Same steps as frequencyNext, one day back: day 0 on the lenient calendar becomes the last
     * day of the previous month, e.g. 1 March 2024 goes to 29 February 2024 and start_date
     * 2024-02-29.
     */
    private void frequencyPrevious() throws Exception {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        date = date - 1;
        cal.set(year, month, date);
        date = cal.get(Calendar.DATE);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        String today = "";
        String selectedDate = "";
        Calendar currentCal = Calendar.getInstance();
        int per_day = currentCal.get(Calendar.DAY_OF_MONTH);
        String curr_month = simpleDateformat.format(currentCal.getTime());
        int curr_year = currentCal.get(Calendar.YEAR);
        // today is built once and gains a leading 0 only when the selected day is below 10, the
        // same rule frequencyNext applies.
        today = per_day + " " + curr_month + " " + curr_year;

        if (date < 10) {
            today = "0" + today;
            selectedDate = "0" + date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
            // Reads the month back from cal, where it equals month, and adds one for the text
            // form.
            int startMonth = (cal.get(Calendar.MONTH)) + 1;
            if (startMonth >= 10) {
                start_date = year + "-" + startMonth + "-" + "0" + date;
                end_date = start_date;
            } else {
                start_date = year + "-" + "0" + startMonth + "-" + "0" + date;
                end_date = start_date;
            }
        } else {
            selectedDate = date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
            int startMonth = (cal.get(Calendar.MONTH)) + 1;

            if (startMonth >= 10) {
                start_date = year + "-" + startMonth + "-" + date;
                end_date = start_date;
            } else {
                start_date = year + "-" + "0" + startMonth + "-" + date;
                end_date = start_date;
            }
        }
        if (selectedDate.equals(today)) {
            tvDate.setText(selectedDate + " : " + "Today");
        } else {
            tvDate.setText(selectedDate + " : " + "Daily");
        }
        refreshPageData(start_date);

    }

    /**
     * The user card is filled first and outside the try because updateUserCard handles its own
     * errors; the team sections then depend on whether currentUserID leads a team.
     */
    private void refreshPageData(String start_date) {
        updateUserCard(currentUserID, start_date);
        try {
            SalesTeamDB sDB = new SalesTeamDB(mContext);
            int teamLead = 0;
            if (sDB.CheckisTeamLead(currentUserID)) {

                // The sales team row whose user_id is this user supplies team_id; the first match
                // is taken.
                List<OEDataRow> teamLeadRows = sDB.selectRaw("user_id = " + currentUserID);

                teamLead = teamLeadRows.get(0).getInt("id");
                team_id = teamLead;
                // The manager summary is computed for the same day before the member list is
                // rebuilt.
                loadDailyGoalManagerCard(start_date);

                SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                final List<OEDataRow> user_team_members = salesTeamDB.getSelectedUsersTeamMembers(currentUserID);

                // A new adapter is built on each refresh because it takes the selected day, so the
                // members are shown for the newly chosen date.
                DailyGoalTeamAdapter teamMemberAdapter = new DailyGoalTeamAdapter(user_team_members, R.layout.goals_team_child_items, getActivity(), start_date);

                // Nested scrolling is off so the list moves with its scrolling parent rather than
                // scrolling on its own.
                rvChildTeam.setHasFixedSize(false);
                rvChildTeam.setNestedScrollingEnabled(false);
                LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getActivity());
                rvChildTeam.setLayoutManager(linearLayoutManager1);
                rvChildTeam.setAdapter(teamMemberAdapter);
                teamMemberAdapter.notifyDataSetChanged();
                members_layout.setVisibility(View.VISIBLE);
                countLayout.setVisibility(View.VISIBLE);

            } else {
                // For a user who leads no team, team_id comes from the logged-in user's default
                // team, not from currentUserID, and both team sections are hidden.
                OEUser mLoggedInUserObj = OEUser.current(getActivity());
                team_id = mLoggedInUserObj.getDefaultTeam();
                members_layout.setVisibility(View.GONE);
                countLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the card for one user and day in three steps: goal line counts and the progress arc,
     * the user's name, then status, rating, beats and the tap target from that user's daily_goal
     * row. An exception stops the remaining steps and shows a toast.
     */
    private void updateUserCard(int finalUser_id, String start_date) {
        try {

            DailyGoalDB dailyGoalDB = new DailyGoalDB(mContext);
            // The dgl.target > 0 filter drops lines without a target from both counts; a goal with
            // no such lines matches nothing, which hides the count section below.
            String where = " where strftime('%Y-%m-%d',date) ='" + start_date + "' and user_id = " + finalUser_id + " and dgl.target > 0 ";
            List<OEDataRow> rows = new ArrayList<>();
            // For each goal, total counts its lines and completed adds one for each line whose
            // achievement is not below its target.
            Cursor cursor = dailyGoalDB.RawQuery(" select dg.*,   count(dgl.goal_id) as total, sum(CASE WHEN achievement < target then 0  else 1 END) as completed  from daily_goal dg  left join daily_goal_line dgl on dg.id = dgl.goal_id " + where + " group by dg.id order by date desc ");
            // The two computed columns are added to the model columns so createRowData copies them
            // from the cursor along with the stored fields.
            List<OEColumn> cols = dailyGoalDB.getModelColumns();
            cols.addAll(dailyGoalDB.getDefaultCols());
            cols.add(new OEColumn("completed", "completed", BaseFields.numeric()));
            cols.add(new OEColumn("total", "total", BaseFields.numeric()));

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : cols) {
                        row.put(col.getName(), dailyGoalDB.createRowData(col, cursor));
                    }
                    if (row.hasField("completed") && row.hasField("total")) {
                        if (row.getInt("total") > 0) {

                            // Integer division happens before the float conversion, so the
                            // percentage is truncated: 2 completed of 3 gives 200 / 3 = 66, stored
                            // as 66.0.
                            float netvalue = ((row.getInt("completed")) * 100 / (row.getInt("total")));
                            row.put("percentage", netvalue);
                        }
                    }

                    rows.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (rows.size() > 0) {
                // Only the first row, the latest by date, is shown.
                OEDataRow row = rows.get(0);
                if (row.hasField("total")) {
                    totalGoals.setText(""+row.getInt("total"));
                }
                if (row.hasField("completed")) {
                    completedGoals.setText(""+row.getInt("completed"));
                }
                if (row.hasField("total") && row.hasField("completed")) {
                    incompleteGoals.setText(""+(row.getInt("total")-row.getInt("completed")));
                }
                if (row.hasField("percentage")) {
                    piechart.setProgress(row.getInt("percentage"));
                    // Bands: above 80 green, above 50 yellow, else red; e.g. 66 is yellow, and
                    // exactly 80 is still yellow.
                    if (row.getFloat("percentage") > 80) {
                        piechart.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        piechart.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                    } else if (row.getFloat("percentage") > 50) {
                        piechart.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        piechart.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                    } else {
                        piechart.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        piechart.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                    }
                } else {
                    // No percentage means total was not above 0, so the arc shows 0 in red.
                    piechart.setProgress(0);
                    piechart.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    piechart.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                }
                piechart.setVisibility(View.VISIBLE);
                myGoalDetailsLayout.setVisibility(View.VISIBLE);
            } else {
                myGoalDetailsLayout.setVisibility(View.GONE);
            }
            ResUsersDB rUDB = new ResUsersDB(mContext);
            OEDataRow selectedUserRow = rUDB.select(finalUser_id);

            String loggedInUserName = selectedUserRow.getString("user_name");
            userName.setText(loggedInUserName);

            //status change code/plan change code
            DailyGoalDB dgDB = new DailyGoalDB(mContext);
            // This lookup compares the stored date text directly with start_date rather than
            // through strftime.
            List<OEDataRow> dailyGoalList = dgDB.selectRaw("user_id = " + finalUser_id + " and date = '" + start_date + "'");
            // Made visible on each refresh because the not_started branch hides it.
            statusIcon.setVisibility(View.VISIBLE);

            if (dailyGoalList.size() > 0) {
                OEDataRow goal = dailyGoalList.get(0);
                if (goal.getString("status").equalsIgnoreCase("pending")) {
                    statusIcon.setImageResource(R.drawable.ic_single_tick);
                    status.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    // Compares against the logged-in user, not currentUserID: that user sees
                    // "you", anyone else sees the last updater's name from ResUsersDB.
                    if (goal.getM2ORecord("last_updated_by").getID() == OEUser.current(mContext).getUserId()) {
                        status.setText("Last updated by you.");
                    } else {
                        status.setText("Last updated by " + new ResUsersDB(mContext).select(goal.getM2ORecord("last_updated_by").getID()).getString("user_name"));
                    }
                } else if (goal.getString("status").equalsIgnoreCase("approved")) {
                    statusIcon.setImageResource(R.drawable.ic_double_tick);
                    status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    status.setText("Approved");
                } else if (goal.getString("status").equalsIgnoreCase("not_started")) {
                    statusIcon.setImageResource(R.drawable.ic_double_tick);
                    statusIcon.setVisibility(View.GONE);
                    status.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    status.setText("Not Started");
                    // A goal not yet started hides the arc even if the count section above made it
                    // visible.
                    piechart.setVisibility(View.GONE);
                } else {
                    statusIcon.setImageResource(R.drawable.ic_double_tick);
                    status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    // Any other status is shown upper-cased in green with the double tick.
                    status.setText(goal.getString("status").toUpperCase());
                }

                //Rating code
                if (goal.hasField("rating") && goal.getInt("rating") > 0) {
                    managerReviewLayout.setVisibility(View.VISIBLE);
                    rating.setRating(goal.getFloat("rating"));
                } else {
                    // Clearing the stars keeps a previous day's rating from showing when this goal
                    // has none.
                    managerReviewLayout.setVisibility(View.GONE);
                    rating.setRating(0);
                }


                //Action plan code
                if (actionPlanFeature) {

                    // Only the presence of next_action is checked, not its value.
                    if (goal.hasField("next_action")) {
                        nextActionPlanSet.setVisibility(View.VISIBLE);
                        nextActionPlanSet.setText("Next Action plan set");
                        nextActionPlanSet.setBackground(mContext.getResources().getDrawable(R.drawable.blue_tag_fading));
                    } else {
                        nextActionPlanSet.setVisibility(View.GONE);
                    }
                } else {
                    nextActionPlanSet.setVisibility(View.GONE);
                }

                String beatNames = "";
                String beat_plan_ids = "";
                // Beat schedules for the same user and day, compared through strftime so any
                // stored time part is ignored; each one adds its beat plan name for the label and
                // its id for the details screen.
                List<OEDataRow> selectedUserBeatRows = new BeatScheduleDB(mContext).selectRaw("strftime('%Y-%m-%d',schedule_date) ='" + start_date + "' and salesman_id = " + finalUser_id);
                for (OEDataRow planrow : selectedUserBeatRows) {
                    beatNames = beatNames + planrow.getM2ORecord("beat_plan_id").browse().getString("name") + ",";
                    beat_plan_ids = beat_plan_ids + planrow.getM2ORecord("beat_plan_id").getValue() + ", ";
                }

                // An empty name string means no schedule matched, so the beat line is hidden.
                if (!beatNames.equalsIgnoreCase("")) {
                    beatsList.setVisibility(View.VISIBLE);
                    // drop the trailing comma
                    beatsList.setText("Beat : " + beatNames.substring(0, beatNames.length() - 1));
                } else {
                    beatsList.setVisibility(View.GONE);
                }

                // Copied into an effectively final local so the listener can capture it; the
                // listener also captures goal and start_date from this refresh.
                String finalBeatPlanIDS = beat_plan_ids;
                parentCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Arguments come from the goal shown when this listener was set; each
                        // later refresh replaces the listener or clears it.
                        Bundle bundle = new Bundle();
                        bundle.putInt("userID", finalUser_id);
                        // The template id is the many-to-one record's value text parsed to an int.
                        bundle.putInt("goal_tmpl_id", Integer.parseInt(goal.getM2ORecord("goal_tmpl_id").getValue()));
                        try {
                            if (!finalBeatPlanIDS.equalsIgnoreCase("")) {
                                bundle.putString("beat_plan_ids", finalBeatPlanIDS.substring(0, finalBeatPlanIDS.length() - 1));
                            }
                            bundle.putString("date", start_date);
                            bundle.putInt("goal_id", goal.getInt("id"));
                            bundle.putString("called_from_list", "true");
                            AppScope scope = new AppScope(mContext);
                            scope.main().startChildFragment(new DailyGoalDetails(), bundle, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                nextActionPlanSet.setVisibility(View.GONE);
                beatsList.setVisibility(View.GONE);
                managerReviewLayout.setVisibility(View.GONE);
                piechart.setVisibility(View.GONE);
                status.setText("NOT SET");
                status.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                statusIcon.setImageResource(R.drawable.ic_red_cancel_cross);
                // Clearing the listener keeps a tap from opening the goal of a previously shown
                // day.
                parentCard.setOnClickListener(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to load user goal details . . .", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Summarises the team for one day: counts goals by status for the members plus the lead, then
     * shows how many of that group have started, as a number and a percentage bar.
     */
    private void loadDailyGoalManagerCard(String start_date) {
        try {
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            final List<OEDataRow> user_team_members = salesTeamDB.getSelectedUsersTeamMembers(currentUserID);
            List<Integer> ids = new ArrayList<>();
            for (OEDataRow row : user_team_members) {
                if (row.hasField("id")) {
                    ids.add(row.getInt("id"));
                }
            }
            ids.add(currentUserID); //the current user is counted too, not only the team members
            // ids.toString() gives e.g. [4, 9, 12], and stripping the brackets leaves 4, 9, 12 for
            // the IN list; only active users with a non-null status on that day are counted, one
            // result row per status.
            String query = "select status, count(status) from res_users ru " +
                    "left join daily_goal dg on dg.user_id = ru.id " +
                    "where ru.active = 'true' " +
                    "and status is not null " +
                    "and strftime('%Y-%m-%d',dg.date) ='" + start_date + "'" +
                    " and dg.user_id in ( " +
                    ids.toString().replace("[", "").replace("]", "") + ") " +
                    "group by status";


            // Maps each status text to its count, e.g. pending to 2 and not_started to 1.
            OEDataRow row = new OEDataRow();
            DailyGoalDB dgDB = new DailyGoalDB(mContext);

            Cursor cursor = dgDB.RawQuery(query);

            // The null check guards the cursor both before it is moved and before it is closed.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(0);
                    String value = cursor.getString(1);
                    row.put(key, value);

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            // Pending, approved, completed and settled count as started; not_started and any other
            // status do not.
            int completed = 0;
            if (row.hasField("pending")) {
                completed = completed + row.getInt("pending");
            }
            if (row.hasField("approved")) {
                completed = completed + row.getInt("approved");
            }
            if (row.hasField("completed")) {
                completed = completed + row.getInt("completed");
            }
            if (row.hasField("settled")) {
                completed = completed + row.getInt("settled");
            }

            // The group size counts every id, members without a goal that day included, and is at
            // least 1 because the lead's id is always added, so the divisions below never divide
            // by zero.
            int totalMembers = ids.size();

            gateMeetingTotalMembers.setText(totalMembers + "");
            gateMeetingStarted.setText(completed + "");
            // Integer percentage: 3 started of 4 gives 300 / 4 = 75, passed as text through
            // MathHelper.roundConfig.
            gateMeetingProgressPercentage.setText(MathHelper.roundConfig((completed * 100 / totalMembers) + "") + "%");
            int value = completed * 100 / totalMembers;
            int progress = value;
            progressChart.setProgress(progress);
            // Same bands as the user card, above 80 green, above 50 yellow, else red, but drawn
            // with the greenProgress and yellowProgress colours.
            if (progress > 80) {
                progressChart.setIndicatorColor(mContext.getResources().getColor(R.color.greenProgress));
            } else if (progress > 50) {
                progressChart.setIndicatorColor(mContext.getResources().getColor(R.color.yellowProgress));
            } else {
                progressChart.setIndicatorColor(mContext.getResources().getColor(R.color.colorRed));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
