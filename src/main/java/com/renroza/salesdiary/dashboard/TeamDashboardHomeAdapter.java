/*
 * Builds one card per team for a list, each showing two gauges for the current day: revenue
 * achieved against target, and retailers visited against retailers scheduled. getView fills a
 * possibly recycled card and tags its gauges and status text with the team id. It then starts a
 * fetchTeamStatistics background task that sums the day's beat schedules of the team's members;
 * the task paints the card in onPostExecute only if the tag still matches. Tapping a card calls
 * openDetails, which records the team, builds a member adapter for the details layout and unfolds
 * it; the previous and next arrows move the shared TeamDashboardHome.selected_date and refresh
 * that adapter.
 */
package com.renroza.salesdiary.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.teammanagement.TeamManagement;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.widgets.UnfoldableViewWidget.UnfoldableView;
import com.renroza.salesdiary.widgets.velocimeter.VelocimeterView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TeamDashboardHomeAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Rows are read from this list by position in getView and again at click time in the edit and
     * dashboard listeners, so those listeners see the list's contents when tapped, not when bound.
     */
    List<OEDataRow> mTeams = null;
    /**
     * Animates from the tapped card to mDetailsLayout in openDetails; the details layout is
     * searched by id there for its list, arrows, progress holders and day label.
     */
    private UnfoldableView mUnfoldableView;
    private View mDetailsLayout;
    Context mContext;
    /**
     * Comma-separated ids of the selected team's members, rebuilt on each openDetails call and
     * spliced into the user query.
     */
    String team_members;
    /**
     * Stays null until the first openDetails call, which is why notifyDataSetChanged checks for
     * null before refreshing it.
     */
    TeamDashBoardMemberAdapter useradapter;

    /**
     * Used in getDate to compare dates as formatted text, and as the full label for dates other
     * than today, tomorrow or yesterday.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDisplayDayWithDayOfWeekFormat,
            Locale.ENGLISH);
    /**
     * Supplies the date part placed before ": Today", ": Tomorrow" or ": Yesterday" in getDate.
     */
    SimpleDateFormat dayformat = new SimpleDateFormat(OEDate.androidDisplayDayFormat,
            Locale.ENGLISH);

    public TeamDashboardHomeAdapter(Context context, List<OEDataRow> teams, UnfoldableView mUnfoldableView, View mDetailsLayout) {
        this.mTeams = teams;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.mUnfoldableView = mUnfoldableView;
        this.mDetailsLayout = mDetailsLayout;
    }
    /**
     * Set both by openDetails on a card tap and by SetSelectedTeam, so getSelectedTeam returns
     * whichever ran last.
     */
    private OEDataRow selectedTeam = null;

    public OEDataRow getSelectedTeam() {
        return selectedTeam;
    }

    public void SetSelectedTeam(OEDataRow team) {
        selectedTeam = team;

    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes the team cards first, then the member list of the open details view if one
        // exists; a failure in the nested refresh is printed and not passed on.
        super.notifyDataSetChanged();
        try {
            if (useradapter != null) {
                useradapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return mTeams.size();
    }

    @Override
    public Object getItem(int i) {
        return mTeams.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not stay attached to a team if the list is
        // reordered.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        try {
            // A recycled card still shows the previous team's values, so every widget below is
            // reset before the new data arrives.
            if (view == null) {
                view = mInflater.inflate(R.layout.dashboard_teamlistitem,
                        null);
            }
            final OEDataRow row = mTeams.get(position);
            // This single tint colours the title bar, both gauges and their labels, and is passed
            // on to the background task and the details view.
            final int color = Color.parseColor("#2FA1AE");
			VelocimeterView target = (VelocimeterView) view.findViewById(R.id.sales_target_meter);
			VelocimeterView coverage = (VelocimeterView) view.findViewById(R.id.sales_coverage_meter);
			TextView achivement_title = (TextView) view.findViewById(R.id.team_achievement_title);
			TextView coverage_title = (TextView) view.findViewById(R.id.team_coverage_title);
			TextView achivement_value = (TextView) view.findViewById(R.id.team_achievement_value);
			TextView coverage_value = (TextView) view.findViewById(R.id.team_coverage_value);
			LinearLayout team_title = (LinearLayout) view.findViewById(R.id.teamtitle_layout);
			TextView teamtitle = (TextView) view.findViewById(R.id.team_title_text);
			ImageView team_edit = (ImageView) view.findViewById(R.id.team_edit);
			ImageView team_dashboard = (ImageView) view.findViewById(R.id.team_dashboard);
			CircularImageView team_image = (CircularImageView) view.findViewById(R.id.team_circular_image);
			TextView team_status_string = (TextView) view.findViewById(R.id.team_status_string);
            // The font is loaded from the assets on every bind, not cached.
            team_status_string.setTypeface(Typeface.createFromAsset(
                    mContext.getAssets(), "fonts/digit.TTF"));

            // The small image is preferred over the full one; with no linked user or neither
            // field, a placeholder is shown.
            OEDataRow teamUser = row.getM2ORecord("user_id").browse();
            if (teamUser != null && teamUser.hasField("image_small")) {
                team_image.setImageBitmap(Base64Helper.getBitmapImage(
                        mContext, teamUser.getString("image_small")));
            } else if (teamUser != null && teamUser.hasField("image")) {
                team_image.setImageBitmap(Base64Helper.getBitmapImage(
                        mContext, teamUser.getString("image")));
            } else {
                team_image.setImageResource(R.drawable.noimage);
            }
			// Until the background task finishes, the card shows LOADING and both gauges at zero.
			team_status_string.setText("LOADING");
			teamtitle.setText(row.getString("name"));
			team_title.setBackgroundColor(color);
            team_status_string.setTextColor(color);

			target.setInternalProgressColor(color);
			target.setInternalVelocimeterColor(color);
			target.setTextColor(color);
			achivement_title.setTextColor(color);

			coverage.setInternalProgressColor(color);
			coverage.setInternalVelocimeterColor(color);
			coverage.setTextColor(color);
			coverage_title.setTextColor(color);
            coverage_value.setTextColor(color);
            achivement_value.setTextColor(color);
            target.setValue(0f);
            coverage.setValue(0f);

			// The team id tags let onPostExecute skip a stale result: if the card bound to team 5
			// is reused for team 9, its tag becomes 9, and the task for team 5 finds 9 not equal
			// to 5 and leaves the card alone.
			target.setTag(row.getInt("id"));
			coverage.setTag(row.getInt("id"));
			team_status_string.setTag(row.getInt("id"));

			// Each bind starts a new task, so scrolling a card back into view queries the
			// schedules again.
			new fetchTeamStatistics(mContext,target,coverage,team_status_string,coverage_value,achivement_value,row,color).execute();
            target.invalidate();
            coverage.invalidate();

			team_edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
                    Bundle arguments = new Bundle();
                    // Reads the id by position when tapped, from the list's current contents.
                    arguments.putInt("team_id",mTeams.get(position).getInt("id"));

					// The adapter's context must be the MainActivity, since both button listeners
					// cast it to open a child fragment with the team id.
					MainActivity mainActivity = (MainActivity) mContext;
					mainActivity.startChildFragment(new TeamManagement(),arguments,true);
				}
			});

            team_dashboard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        Bundle arguments = new Bundle();
                        arguments.putInt("team_id", mTeams.get(position).getInt("id"));
                        MainActivity mainActivity = (MainActivity) mContext;
                        mainActivity.startChildFragment(new SalespersonDashboard(), arguments, true);
                    }
                    catch (Exception ex)
                    {
                        // A failure to open the salesperson dashboard is only logged; nothing is
                        // shown to the user.
                        MainActivity.aLog.error("Dashboard not available",ex);
                    }
                }
            });
			View cardview = view.findViewById(R.id.team_mainCardView);
			// The row is kept on the card itself so the click listener reads it from the clicked
			// view rather than from the position.
			cardview.setTag(row);
			cardview.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    OEDataRow row = (OEDataRow) view.getTag();
                    openDetails(mContext, view, row, color);
                }
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return view;
	}

    /**
     * Collects the team's member ids, loads those users, resets the shared date to today, installs
     * a new member adapter and unfolds the details layout; the day arrows reuse the same user list
     * and only change the date.
     */
    private void openDetails(Context context, View view, OEDataRow team, int tint) throws Exception {

        new AppScope(context).main().setTitle(team.getString("name"));
        this.selectedTeam = team;
        ListView list = (ListView) mDetailsLayout.findViewById(R.id.child_list_view);
        ImageView nextday = (ImageView) mDetailsLayout.findViewById(R.id.team_nextday);
        ImageView prevday = (ImageView) mDetailsLayout.findViewById(R.id.team_prevday);
        LinearLayout coverageholder = (LinearLayout) mDetailsLayout.findViewById(R.id.daily_team_coverage_progressholder);
        LinearLayout targetholder = (LinearLayout) mDetailsLayout.findViewById(R.id.daily_team_target_progressholder);
        TextView day = (TextView) mDetailsLayout.findViewById(R.id.team_title_day);

        // Each member row is browsed in full; its active flag, when present, decides whether it is
        // included below.
        List<OEDataRow> teamusers = team.getO2MRecord("member_ids").browseEach();

        // Members with an active field are kept only when it is true, and members without one are
        // always kept; for example, members 3 (active), 4 (inactive) and 7 (no field) give "3,7".
        team_members = "";
        for (int i = 0; i < teamusers.size(); i++) {
            if (teamusers.get(i).hasField("active")) {
                if (teamusers.get(i).getBoolean("active")) {
                    if (team_members.length() > 0) {
                        team_members = team_members.concat(",");
                        team_members = team_members.concat(String.valueOf(teamusers.get(i).getInt("id")));
                    } else {
                        team_members = String.valueOf(teamusers.get(i).getInt("id"));
                    }
                }
            } else {
                if (team_members.length() > 0) {
                    team_members = team_members.concat(",");
                    team_members = team_members.concat(String.valueOf(teamusers.get(i).getInt("id")));
                } else {
                    team_members = String.valueOf(teamusers.get(i).getInt("id"));
                }
            }
        }

        ResUsersDB userDB = new ResUsersDB(context);

        // The comma list is placed inside an SQL IN clause to load the member users from the local
        // user table.
        final List<OEDataRow> userobjects = userDB.selectRaw("id IN (" + team_members + ")");
        // Opening a team always starts at today, whatever day was shown before.
        TeamDashboardHome.selected_date = OEDate.FormatDate(new Date(),OEDate.androidDayFormat);

        // FORMAT THE DATE TO GIVEN FORMAT
        day.setText(getDate(TeamDashboardHome.selected_date));
        //Assigning team members adapter
         useradapter = new TeamDashBoardMemberAdapter(context, userobjects, coverageholder,targetholder,tint);
        // A new member adapter replaces any earlier one, so later refreshes reach only the most
        // recently opened team.
        list.setAdapter(useradapter);

        nextday.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // NEXT DAY CALCULATION
                Calendar c = Calendar.getInstance();
                // The next date is derived from the stored string, so getDateString output must
                // parse back with convertToDate on the next tap.
                c.setTime(OEDate.convertToDate(TeamDashboardHome.selected_date));
                c.add(Calendar.DATE, 1);
                TeamDashboardHome.selected_date = OEDate.getDateString(c.getTime());
                // The label is updated before the member adapter reloads the same users for the
                // new shared date.
                day.setText(getDate(TeamDashboardHome.selected_date));
                //NOTIFY THE ADAPTER FOR NEW RECORDS
                useradapter.setData(userobjects);
            }
        });
        prevday.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // PREVIOUS DAY CALCULATION
                Calendar c = Calendar.getInstance();
                c.setTime(OEDate.convertToDate(TeamDashboardHome.selected_date));
                c.add(Calendar.DATE, -1);
                // Moves the shared date back by one day; the member adapter reads that shared date
                // when it reloads.
                TeamDashboardHome.selected_date = OEDate.getDateString(c.getTime());
                day.setText(getDate(TeamDashboardHome.selected_date));
                //NOTIFY THE ADAPTER FOR NEW RECORDS
                useradapter.setData(userobjects);
            }
        });

        // The tapped card is the view the details layout unfolds from.
        mUnfoldableView.unfold(view, mDetailsLayout);
    }

    /**
     * Turns a stored date string into a display label: the dayformat text with ": Today", ":
     * Tomorrow" or ": Yesterday" when it matches one of those days, otherwise the full sdf text,
     * or "Undefined" if parsing or formatting fails.
     */
    private String getDate(String dtBeatScheduleDate) {
        String strDay = "Undefined";
        try {
            // DISPLAY SELECTED DATE
            Date sDate = OEDate.convertToDate(dtBeatScheduleDate);

            // CALULATE OTHER DATES
            Calendar c = Calendar.getInstance();
            String today = sdf.format(c.getTime());
            // Adding one day and then subtracting two gives yesterday relative to now, reusing one
            // calendar for both.
            c.add(Calendar.DATE, 1);
            String tomorrow = sdf.format(c.getTime());
            c.add(Calendar.DATE, -2);
            String yesterday = sdf.format(c.getTime());

            // CONVERT THE STRING DATE TO FORMATTED DATE
            String strSelectedDate = sdf.format(sDate);

            String my_day = "";
            // COMPARE THE SELECTED DATE WITH TODAY, TOMORROW AND YESTERDAY
            // AND FORMAT DATE ACCORDINGLY
            if (strSelectedDate.equalsIgnoreCase(today)) {
                my_day = "Today";
                strDay = dayformat.format(sDate) + ": " + my_day;
            } else if (strSelectedDate.equalsIgnoreCase(tomorrow)) {
                my_day = "Tomorrow";
                strDay = dayformat.format(sDate) + ": " + my_day;
            } else if (strSelectedDate.equalsIgnoreCase(yesterday)) {
                my_day = "Yesterday";
                strDay = dayformat.format(sDate) + ": " + my_day;
            } else
                strDay = strSelectedDate;
        } catch (Exception e) {
            strDay = "Undefined";
        }
        return strDay;
    }

    /**
     * Sums one team's beat schedules for the day off the main thread, then paints the gauges and
     * labels on the main thread, but only if the card's tags still hold this team's id.
     */
    class fetchTeamStatistics extends AsyncTask<String, String, Boolean> {
        VelocimeterView target;
        VelocimeterView coverage;
        OEDataRow teamRow;
        TextView team_status_string;
        TextView coverage_value;
        TextView achievement_value;
        Context context;
        /**
         * Totals across all matching schedules; achieved and target feed the left gauge, and
         * visited and retailer counts feed the right one.
         */
        long target_value = 0; long achieved_value = 0; long retailcount_value = 0; long productivecount_value = 0; long visitedcount_value = 0;
        /**
         * Holds "No Members", "No Schedules" or "ERROR" when the task returns false; only "ERROR"
         * shows as ERROR, and any other value shows NO DATA.
         */
        String response = "";
        int teamcolor;


        public fetchTeamStatistics(Context context, VelocimeterView target,
                                   VelocimeterView coverage, TextView team_status_string, TextView coverage_value,
                                   TextView achievement_value, OEDataRow teamRow, int tint) {
            this.context = context;
            this.target = target;
            this.coverage = coverage;
            this.teamRow = teamRow;
            this.team_status_string = team_status_string;
            this.coverage_value = coverage_value;
            this.achievement_value = achievement_value;
            this.teamcolor = tint;

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                // Unlike openDetails, every member is counted here, whether or not it is marked
                // active.
                List<OEDataRow> teammembers = teamRow.getO2MRecord("member_ids").browseEach();
                List<Integer> userids = new ArrayList<Integer>();
                for(OEDataRow teammember : teammembers)
                {
                    userids.add(teammember.getInt("id"));
                }

                // A team with no members stops here without querying the schedules.
                if(userids.size()<1)
                {
                    response = "No Members";
                    return false;
                }

                //day wise search
                String searchCondition = "strftime('%Y-%m-%d',schedule_date) = '"
                        + OEDate.getDay()
                        + "' and schedule_active='true' "
                        + "and error_status=''"
                        + " and salesman_id in ("
                        + userids.toString().replace("[", "").replace("]", "")
                        + ")";

                // Matches schedules on OEDate.getDay() that are active, have an empty error_status
                // and belong to a member; the id list comes from List.toString with the brackets
                // removed, so [3, 7] becomes "3, 7".
                List<OEDataRow> scheduleresults = new BeatScheduleDB(context).selectRaw(searchCondition);

                if(scheduleresults.size()<1)
                {
                    response = "No Schedules";
                    return false;
                }

                // Each field is added in its own try block, so a missing or unreadable field skips
                // only that value for that schedule and leaves the other totals intact.
                for(OEDataRow schedule : scheduleresults)
                {
                    try
                    {target_value += schedule.getInt("schedule_target");}catch(Exception ex){}
                    try
                    {achieved_value += schedule.getInt("beat_revenue");}catch(Exception ex){}
                    try
                    {retailcount_value += schedule.getInt("retailer_count");}catch(Exception ex){}
                    try
                    {productivecount_value += schedule.getInt("productive_calls");}catch(Exception ex){}
                    try
                    {visitedcount_value += schedule.getInt("visited_count");}catch(Exception ex){}
                }

            } catch (Exception ex) {
                response = "ERROR";
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result)
            {
                // A false result returns early from doInBackground before all totals are summed,
                // so the gauges are painted only on success.
                if(target.getTag().equals(teamRow.getInt("id")))
                {
                    Double scheduleDataPercentage = 0.0;
                    Double targetPercentage = 0.0;
                    // With nothing achieved, the gauge is set to 0.1 and the percentage stays 0;
                    // otherwise, for example, 750 achieved of a 1000 target gives 75, and anything
                    // over 100 is drawn as 100.
                    if (achieved_value > 0) {
                        //Show target data
                        targetPercentage = (float) achieved_value * 100.0 / (float) target_value;
                        if(targetPercentage > 100)
                            target.setValue(100);
                        else
                            target.setValue(targetPercentage.floatValue());
                    } else {
                        //show blank data
                        target.setValue(0.1f);
                    }

                    // UPDATE THE PROGRESS FOR SECOND VELOCIMETER
                    if (retailcount_value > 0)
                        scheduleDataPercentage = (float) visitedcount_value * 100.0 / (float) retailcount_value;
                    // Coverage is visited over retailers, for example 12 of 20 gives 60; it stays
                    // 0 when there are no retailers and is drawn as at most 100.
                    if(scheduleDataPercentage > 100)
                        coverage.setValue(100);
                    else
                        coverage.setValue(scheduleDataPercentage.floatValue());
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat();
                        formatter.applyPattern("dd-MMM");
                        String display_date = formatter.format(new Date());
                        // On success the status text shows the display form of the current day
                        // from OEDate, replacing LOADING.
                        team_status_string.setText(OEDate.getDisplayDay(OEDate.getDate()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        team_status_string.setText("ERROR");
                    }
                    // Shows achieved/target, and then productive/visited/retailers for the
                    // coverage gauge.
                    achievement_value.setText(achieved_value + "/" + target_value);
                    coverage_value.setText(productivecount_value + "/" + visitedcount_value+"/"+retailcount_value);
                    target.setInternalProgressColor(teamcolor);
                    target.setInternalVelocimeterColor(teamcolor);
                    target.setTextColor(teamcolor);
                    // Only a value strictly above 50 percent turns green; exactly 50, or nothing
                    // achieved, shows red.
                    if(targetPercentage>50)
                    {
                        target.setProgressColor(Color.GREEN);
                        achievement_value.setTextColor(Color.GREEN);
                    }
                    else
                    {
                        target.setProgressColor(Color.RED);
                        achievement_value.setTextColor(Color.RED);
                    }
                    coverage.setInternalProgressColor(teamcolor);
                    coverage.setInternalVelocimeterColor(teamcolor);
                    coverage.setTextColor(teamcolor);
                    // Uses the same rule as the target gauge, applied to the coverage percentage.
                    if(scheduleDataPercentage>50)
                    {
                        coverage.setProgressColor(Color.GREEN);
                        coverage_value.setTextColor(Color.GREEN);
                    }
                    else
                    {
                        coverage.setProgressColor(Color.RED);
                        coverage_value.setTextColor(Color.RED);
                    }
                }
            }
            else{
                //Show no data available screen
                if(team_status_string.getTag().equals(teamRow.getInt("id"))) {
                    if(response.equalsIgnoreCase("ERROR"))
                        team_status_string.setText("ERROR");
                    else
                        team_status_string.setText("NO DATA");
                    // Without data, both gauges and their labels turn grey and the counts read
                    // 0/0, replacing the team tint set at bind time.
                    target.setInternalProgressColor(Color.GRAY);
                    target.setInternalVelocimeterColor(Color.GRAY);
                    target.setTextColor(Color.GRAY);
                    coverage.setInternalProgressColor(Color.GRAY);
                    coverage.setInternalVelocimeterColor(Color.GRAY);
                    coverage.setTextColor(Color.GRAY);
                    coverage_value.setTextColor(Color.GRAY);
                    coverage_value.setText("0/0");
                    achievement_value.setTextColor(Color.GRAY);
                    achievement_value.setText("0/0");
                }
            }
        }

    }
}
