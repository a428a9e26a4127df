/*
 * Renders the month plan as a list with one row per day, fed by a map from date key to user id to
 * named row lists ("schedule", "visits", "goals", "meets", "weeklyoff"). getView resolves the day
 * by position, rebuilds the row's container, and adds one card per user. Each card holds beat
 * cards with coverage and revenue gauges, visit and meet counts with budgets, a daily goal
 * progress read from the database, and a weekly off tag. When no section renders, a plain
 * placeholder item is shown instead. Click handlers open the schedule screens unless the adapter
 * was built in end-of-day mode, and setData swaps the whole map and refreshes the list.
 */
package com.renroza.salesdiary.monthlyplan;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.daily_goal.DailyGoalDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.visits.VisitPlan;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter whose row positions follow the iteration order of daysdata. All module flags are
 * read once in the constructor, so a change in installed modules only shows after a new adapter is
 * built.
 */
public class MonthlyplanAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Day key (parsed with dateFormat) to user id to section name to rows. Being a LinkedHashMap,
     * position N is the N-th key in the order the caller inserted them.
     */
    LinkedHashMap<String,HashMap<Integer,HashMap<String,List<OEDataRow>>>> daysdata = null;
    /**
     * sdf and dateFormat serve different roles: dateFormat parses the stored day keys, while sdf
     * renders dates only so getDate can compare two days as equal strings. dayformat builds the
     * visible prefix for the relative labels.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDisplayDayWithDayOfWeekFormat, Locale.ENGLISH);
    SimpleDateFormat dayformat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
    SimpleDateFormat dateFormat = new SimpleDateFormat(OEDate.androidDayFormat);
    /**
     * Passed to every MonthlyClickListener, together with addnewSchedule, so the click target can
     * decide what the user may do.
     */
    private boolean editSchedule = false;
    private boolean addnewSchedule = false;
    private int member_id;
    private boolean hideScheduleTarget;

    Context mContext;
    /**
     * When either this or hideScheduleTarget is set, beat cards switch from productivity counts to
     * planned/visited counts and hide the revenue gauge.
     */
    private boolean noSales = false;
    /**
     * When true, no click listener is attached to any card, beat or placeholder, so the list is
     * display-only.
     */
    boolean eod;

    public MonthlyplanAdapter(Context context, LinkedHashMap<String,HashMap<Integer,HashMap<String,List<OEDataRow>>>> daysdata, int member_id, boolean eod) {
        mContext = context;
        this.daysdata = daysdata;
        this.member_id = member_id;
        mInflater = LayoutInflater.from(context);
        this.editSchedule = ModulesConfig.IsInstalled("feature_beatschedule_edit", context);
        this.addnewSchedule = ModulesConfig.IsInstalled("feature_beatschedule_create", context);
        // Creating a schedule is allowed if any one of the beat-schedule-create feature, the
        // visits module or the meets module is installed; the ORs keep an earlier true value.
        this.addnewSchedule = this.addnewSchedule || ModulesConfig.IsInstalled("module_visits", context);
        this.addnewSchedule = this.addnewSchedule || ModulesConfig.IsInstalled("module_meets", context);
        this.noSales = ModulesConfig.IsInstalled("feature_no_sales", context);
        this.hideScheduleTarget = ModulesConfig.IsInstalled("feature_hide_schedule_target",context);
        this.eod = eod;
    }

    @Override
    public int getCount() {
        // One list row per day key; users and their sections are expanded inside the row, not as
        // separate rows.
        return daysdata.size();
    }

    @Override
    public Map.Entry<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> getItem(int position) {
        return getElementAt(daysdata,position);
    }
    /**
     * Walks the entry set until the counter equals index, so each lookup costs up to index steps.
     * With keys A, B, C, index 2 returns the C entry, and any index at or past the size returns
     * null.
     */
    public  Map.Entry<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> getElementAt(LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> map, int index) {
        int count = 0;
        for (Map.Entry<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> entry : map.entrySet()) {
            if (index == count++) {
                return  entry;
            }
        }
        return null;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Replaces the map reference rather than merging into it; notifyDataSetChanged makes the list
     * call getView again for the visible rows.
     */
    public void setData(LinkedHashMap<String,HashMap<Integer,HashMap<String,List<OEDataRow>>>> data){
        this.daysdata = data;
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // Inflated without a parent, so the item root's layout params from XML are not applied
            // against the ListView.
            convertView = mInflater.inflate(R.layout.monthlyplan_dayitem, null);

        }

        final TextView day_title = (TextView)convertView.findViewById(R.id.monthly_plan_day_title);
        Map.Entry<String,HashMap<Integer,HashMap<String,List<OEDataRow>>>> day = getElementAt(daysdata,position);
        // The label from getDate carries ": Today" for the current day, and this check and the one
        // on each user card rely on that suffix to pick the highlight.
        day_title.setText(getDate( day.getKey()));
        // Both branches set a colour because a recycled row may still carry the highlight from the
        // day it showed before.
        if(day_title.getText().toString().toLowerCase().contains("today"))
            day_title.setTextColor(Color.parseColor("#33B5E5"));
        else
            day_title.setTextColor(Color.parseColor("#808080"));
        // Becomes true once any section (beat, visits, meets, goals or weekly off) renders for any
        // user; if it stays false, the placeholder item is added at the end.
        boolean bResult = false;
        LinearLayout container = (LinearLayout)convertView.findViewById(R.id.monthlyplan_day_container);
        // A recycled row still holds the cards of its earlier day, so they are cleared before this
        // day's users are added.
        container.removeAllViews();
        HashMap<Integer,HashMap<String,List<OEDataRow>>> users = day.getValue();
        if (users.size() > 0) {
            // One try covers the loop over all users, so an exception, including a ParseException
            // rethrown below, stops the remaining users of this day and is only printed. Cards
            // added before the failure stay on screen.
            try {
                LinearLayout beatListContainer;
                ResUsersDB dbUser = new ResUsersDB(mContext);
                for(Map.Entry<Integer,HashMap<String,List<OEDataRow>>> user: users.entrySet()) {
                    // The user row gives the name shown on the card and is handed to every click
                    // listener created for this user.
                    OEDataRow userdata = dbUser.select(user.getKey());
                    HashMap<String,List<OEDataRow>> userData = user.getValue();
                    List<OEDataRow> schedule =  userData.get("schedule");
                    List<OEDataRow> visits =  user.getValue().get("visits");
                    List<OEDataRow> goals =  user.getValue().get("goals");
                    List<OEDataRow> meets =  user.getValue().get("meets");
                    List<OEDataRow> weeklyoff = user.getValue().get("weeklyoff");

                    LinearLayout layout = (LinearLayout)mInflater.inflate(R.layout.monthlyplan_user_card,null);
                    container.addView(layout);
                    beatListContainer = layout.findViewById(R.id.beatlist_container);

                    if(day_title.getText().toString().toLowerCase().contains("today")){
                        layout.setBackground(mContext.getResources().getDrawable(R.drawable.shadow_outline_green));
                    }

                    TextView salesPersonName = layout.findViewById(R.id.monthly_salesperson_name);
                    salesPersonName.setText(userdata.getString("user_name"));

                    // The card-level click carries the first scheduled beat, or null when the user
                    // has no schedule that day.
                    OEDataRow firstBeat = null;
                    if( schedule != null && schedule.size() >0 )
                        firstBeat = schedule.get(0);
                    if (!this.eod)
                    layout.setOnClickListener(new MonthlyClickListener(mContext, editSchedule, addnewSchedule, firstBeat, day.getKey(), userdata));

                    if( schedule!=null && schedule.size() > 0) {
                        // Scratch row that collects, across all beats of this user, the latest
                        // last activity, the earliest first activity and whether any beat is
                        // flagged eod; the day status strip below is filled from it.
                        OEDataRow dayTracker = new OEDataRow();
                        for(OEDataRow beat:schedule) {
                            // Keep the latest activity time of the day's beats
                            if( beat.hasField("last_activity_time")) {
                                // A negative difference means the stored time is earlier than this
                                // beat's, so the later time replaces it. Stored 10:00 and beat
                                // 12:30 give a negative value, and 12:30 is kept.
                                if(!dayTracker.hasField("last_activity"))
                                dayTracker.put("last_activity", beat.getLocalDateTime("last_activity_time"));
                                else if(
                                OEDate.getDateTimeInMilis(dayTracker.getLocalDateTime("last_activity"))
                                -OEDate.getDateTimeInMilis(beat.getLocalDateTime("last_activity_time"))<0 )

                                            dayTracker.put("last_activity", beat.getLocalDateTime("last_activity_time"));

                            }

                            // Keep the earliest activity time of the day's beats
                            if( beat.hasField("first_activity_time")) {
                                // A positive difference means the stored time is later than this
                                // beat's, so the earlier one wins. Stored 11:00 and beat 09:15
                                // leave 09:15.
                                if(!dayTracker.hasField("first_activity"))
                                    dayTracker.put("first_activity", beat.getLocalDateTime("first_activity_time"));
                                else if(OEDate.getDateTimeInMilis(dayTracker.getLocalDateTime("first_activity"))-OEDate.getDateTimeInMilis(beat.getLocalDateTime("first_activity_time"))>0){
                                    dayTracker.put("first_activity", beat.getLocalDateTime("first_activity_time"));

                                }

                            }
                            // Only a true value is written, so once any beat is eod the flag stays
                            // set for the user's day.
                            if( beat.getBoolean("eod"))
                                dayTracker.put("eod",beat.getBoolean("eod"));

                            // Each beat gets a freshly inflated view, so labels and visibility
                            // changed below never carry over from another beat.
                            View view = mInflater.inflate(R.layout.monthlyplan_planitem_new, null);
                            LinearLayout beatCard = view.findViewById(R.id.monthly_beat_card);

                            // Colour precedence: an error status gives pink; otherwise an unsynced
                            // row with a negative id is light green and any other unsynced row
                            // yellow (the inner else pairs with the id test); synced rows are
                            // white.
                            if (beat.getString("error_status").contains("error"))
                                beatCard.setBackgroundColor(mContext.getResources().getColor(R.color.colorPink));
                            else if(beat.getInt("sync_status")== OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())
                                if(beat.getInt("id") < 0)
                                    beatCard.setBackgroundColor(mContext.getResources().getColor(R.color.android_green_light));
                            else
                                    beatCard.setBackgroundColor(mContext.getResources().getColor(R.color.colorYellow));
                            else
                                beatCard.setBackgroundColor(mContext.getResources().getColor(R.color.white));

                            ((TextView) view.findViewById(R.id.beatName)).setText(beat.getString("beat_name"));

                            // Counts default to 0 and are read only when the stored text is not
                            // empty, "null" or "false", so a missing count shows as 0 instead of
                            // failing the int read.
                            int beat_revenue=0,retailer_count=0,visited_count=0,productive_calls=0;
                            if(beat.hasField("beat_revenue"))
                                beat_revenue = beat.getInt("beat_revenue");
                            if(!beat.getString("retailer_count").equalsIgnoreCase("") &&
                                    !beat.getString("retailer_count").equalsIgnoreCase("null") && !beat.getString("retailer_count").equalsIgnoreCase("false"))
                                retailer_count = beat.getInt("retailer_count");
                            if(!beat.getString("visited_count").equalsIgnoreCase("") &&
                                    !beat.getString("visited_count").equalsIgnoreCase("null") && !beat.getString("visited_count").equalsIgnoreCase("false"))
                                visited_count = beat.getInt("visited_count");
                            if(!beat.getString("productive_calls").equalsIgnoreCase("") &&
                                    !beat.getString("productive_calls").equalsIgnoreCase("null") && !beat.getString("productive_calls").equalsIgnoreCase("false"))
                                productive_calls = beat.getInt("productive_calls");

                            // A reason stored as a JSON null (no text) is shown as "Not Defined".
                            if(!beat.getBoolean("schedule_active"))
                                RenderGreyTag(view, "CANCELLED : " + (beat.getString("reason").isEmpty() ? "Not Defined" : beat.getString("reason")));
                            else
                                RemoveGreyTag(view);

                            // The skipped badge is set in both directions so its state comes only
                            // from this beat's flag.
                            TextView tag = view.findViewById(R.id.schedule_skipped_tag);
                            if(beat.getBoolean("skipped"))
                                tag.setVisibility(View.VISIBLE);
                            else
                                tag.setVisibility(View.GONE);


                            LinearLayout productivitylayout = view.findViewById(R.id.productivityVisitslayout);
                            LinearLayout productivityLayout = view.findViewById(R.id.productivity);

                            TextView green_value = (TextView) view.findViewById(R.id.listitem_tag_green_value);
                            TextView blue_value = (TextView) view.findViewById(R.id.listitem_tag_blue_value);
                            TextView red_value = (TextView) view.findViewById(R.id.listitem_tag_red_value);

                            TextView green_title = (TextView) view.findViewById(R.id.listitem_tag_green_title);
                            TextView blue_title = (TextView) view.findViewById(R.id.listitem_tag_blue_title);
                            TextView red_title = (TextView) view.findViewById(R.id.listitem_tag_red_title);

                            LinearLayout timeDistanceLayout = view.findViewById(R.id.timeDistanceLayout);
                            // The row is hidden only when both fields are absent; when shown, the
                            // time and the distance parts each appear only for values above zero.
                            if (!beat.hasField("distance") && !beat.hasField("travel_time")) {
                                timeDistanceLayout.setVisibility(View.GONE);

                            } else {
                                timeDistanceLayout.setVisibility(View.VISIBLE);
                                LinearLayout timeLayout = view.findViewById(R.id.layout_beat_travel_time);
                                if (beat.hasField("travel_time") && beat.getInt("travel_time") > 0) {
                                    timeLayout.setVisibility(View.VISIBLE);
                                    TextView time = view.findViewById(R.id.beat_travel_time);

                                    // The stored value is multiplied by 60 before being passed to
                                    // the seconds-based display converter.
                                    time.setText(""+ OEDate.convertSecsToDisplayTime(beat.getInt("travel_time")*60));
                                } else {
                                    timeLayout.setVisibility(View.GONE);
                                }

                                LinearLayout distanceLayout = view.findViewById(R.id.layout_beat_travel_distance);
                                if (beat.hasField("distance") && beat.getInt("distance") > 0) {
                                    distanceLayout.setVisibility(View.VISIBLE);
                                    TextView distance = view.findViewById(R.id.beat_travel_distance);
                                    // Integer division runs before rounding, so 2750 becomes 2 and
                                    // shows as "2 Kms"; values under 1000 show as 0.
                                    distance.setText(MathHelper.roundConfig("" + beat.getInt("distance") / 1000) +" Kms");
                                } else {
                                    distanceLayout.setVisibility(View.GONE);
                                }
                            }

                            TextView coverageValue = view.findViewById(R.id.coverageProgressValue);
                            coverageValue.setText(visited_count + " / " + retailer_count);
                            // Integer percentage with no rounding up; 9 visited of 12 retailers
                            // gives 75, which is above 50 but not above 80, so yellow. It stays 0
                            // when either count is zero.
                            int coverageProgress = 0;
                            if (visited_count > 0 && retailer_count > 0)
                                coverageProgress = (visited_count * 100) / retailer_count;
                            ArcProgress ArcCoverage = view.findViewById(R.id.coverageProgress);
                            if (coverageProgress > 80) {
                                coverageValue.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                ArcCoverage.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                            } else if (coverageProgress > 50) {
                                coverageValue.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                ArcCoverage.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                            } else {
                                coverageValue.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                ArcCoverage.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                            }
                            // Visits can exceed retailers and push the percentage past 100; the
                            // arc is capped at 100 while the text keeps the raw counts.
                            if (coverageProgress > 100)
                                ArcCoverage.setProgress(100);
                            else
                                ArcCoverage.setProgress(coverageProgress);

                            // Sales mode shows productive, unproductive and not-visited counts.
                            // With 20 retailers, 15 visited and 10 productive it shows 10, 5 and
                            // 5, and each difference is floored at zero.
                            if (!noSales && !hideScheduleTarget) {
                                productivitylayout.setVisibility(View.VISIBLE);
                                productivityLayout.setVisibility(View.VISIBLE);
                                green_value.setText("" + productive_calls);
                                int unproductive = visited_count - productive_calls;
                                if (unproductive < 0)
                                    unproductive = 0;
                                blue_value.setText("" + unproductive);
                                int not_visited = retailer_count - visited_count;
                                if (not_visited < 0)
                                    not_visited = 0;
                                red_value.setText("" + not_visited);
                            } else {
                                // Without sales, the same three tags are relabelled to planned,
                                // visited and not visited, and the coverage text and revenue gauge
                                // are hidden; the arc itself keeps the coverage value.
                                productivitylayout.setVisibility(View.VISIBLE);
                                green_title.setText("Planned Visits : ");
                                blue_title.setText("Visited : ");
                                red_title.setText("Not Visited : ");
                                green_value.setText("" + retailer_count);
                                blue_value.setText("" + visited_count);
                                int not_visited = retailer_count - visited_count;
                                if (not_visited < 0)
                                    not_visited = 0;
                                red_value.setText("" + not_visited);
                                coverageValue.setVisibility(View.GONE);
                                productivityLayout.setVisibility(View.GONE);
                            }

                            TextView ProductivityValue = view.findViewById(R.id.productivityProgressValue);
                            // Revenue against the schedule target in compact currency form, filled
                            // in both display modes.
                            ProductivityValue.setText(CurrencyHelper.getNoDecimalCompactDisplay(beat_revenue) +" / "+ CurrencyHelper.getNoDecimalCompactDisplay(beat.getInt("schedule_target")));

                            int productivityProgress = 0;
                            // Same banding as coverage: revenue 45000 against a target of 60000
                            // gives 75, so yellow. A missing or zero target leaves 0, which falls
                            // in the red band.
                            if (beat_revenue > 0 && beat.hasField("schedule_target") && beat.getInt("schedule_target") > 0)
                                productivityProgress = (beat_revenue * 100) / beat.getInt("schedule_target");

                            ArcProgress ArcProductivity = view.findViewById(R.id.productivityProgress);
                            if (productivityProgress > 80) {
                                ProductivityValue.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                ArcProductivity.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                            } else if (productivityProgress > 50) {
                                ProductivityValue.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                ArcProductivity.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                            } else {
                                ProductivityValue.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                ArcProductivity.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                            }
                            if (productivityProgress > 100)
                                ArcProductivity.setProgress(100);
                            else
                                ArcProductivity.setProgress(productivityProgress);

                            // The per-beat listener carries this beat, while the card listener set
                            // earlier carries only the first beat.
                            beatListContainer.addView(view);
                            if (!this.eod)
                            view.setOnClickListener(new MonthlyClickListener(mContext,editSchedule,addnewSchedule,beat,day.getKey(),(userdata)));
                            bResult = true;
                        }

                        LinearLayout dayStatusLayout = layout.findViewById(R.id.dayStatusLayout);
                        // The status strip appears if any of first activity, last activity or eod
                        // was collected; each of its three parts is then shown or hidden on its
                        // own.
                        if (dayTracker.hasField("last_activity") || dayTracker.hasField("first_activity")|| dayTracker.getBoolean("eod")) {
                            TextView firstActivity = dayStatusLayout.findViewById(R.id.monthlyplan_first_activity);
                            TextView lastActivity = dayStatusLayout.findViewById(R.id.monthlyplan_last_activity);
                            TextView eod = dayStatusLayout.findViewById(R.id.monthlyplan_eod);

                            if(dayTracker.getBoolean("eod"))
                                eod.setVisibility(View.VISIBLE);
                            else
                                eod.setVisibility(View.GONE);

                            if (dayTracker.hasField("first_activity")) {
                                firstActivity.setVisibility(View.VISIBLE);
                                // The stored local time is read back as a string and formatted for
                                // display.
                                firstActivity.setText(" " + OEDate.getDisplayTime(dayTracker.getString("first_activity")));
                            }
                            else {
                                firstActivity.setVisibility(View.GONE);
                            }

                            if (dayTracker.hasField("last_activity")){
                                lastActivity.setVisibility(View.VISIBLE);
                                lastActivity.setText(" " + OEDate.getDisplayTime(dayTracker.getString("last_activity")));
                            }
                            else {
                                lastActivity.setVisibility(View.GONE);
                            }
                            dayStatusLayout.setVisibility(View.VISIBLE);
                        } else {
                            dayStatusLayout.setVisibility(View.GONE);
                        }
                    }

                    // Visits rows without a state are counted in neither total; any state other
                    // than "completed" counts as planned.
                    if (visits!=null) {
                        if (visits.size() > 0) {
                            int plannedCount =0,completedCount = 0;
                            for (OEDataRow visit: visits) {
                                if (visit.hasField("state")) {
                                    if (visit.getString("state").equalsIgnoreCase("completed"))
                                        completedCount++;
                                    else plannedCount++;
                                }
                            }
                            LinearLayout visitsLayout = layout.findViewById(R.id.visitsLayout);
                            TextView planned = visitsLayout.findViewById(R.id.plannedVisits);
                            TextView completed = visitsLayout.findViewById(R.id.completedVisits);
                            planned.setText("Planned : "+plannedCount);
                            completed.setText("Completed : "+completedCount);

                            if (visits != null) {
                            if (visits.size() > 0)
                                try {
                                    // The visits card links to the visit plan only when the first
                                    // visit's planned_time passes the interval check against
                                    // today; a date that fails to parse is rethrown and ends the
                                    // user loop through the outer catch.
                                    if (OEDate.getIntervalFromDays(visits.get(0).getString("planned_time")) >= 0)
                                        visitsLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The first visit's planned_time is passed as the
                                                // selected date to the VisitPlan screen opened as a
                                                // child fragment.
                                                Bundle data = new Bundle();
                                                data.putString("selected_date", visits.get(0).getString("planned_time"));
                                                new AppScope(mContext).main().startChildFragment(new VisitPlan(), data, true);
                                            }
                                        });
                                }catch(ParseException e){
                                    throw new RuntimeException(e);
                                }
                            }
                            bResult = true;
                        } else {
                            layout.findViewById(R.id.visitsLayout).setVisibility(View.GONE);

                        }
                    } else{
                        layout.findViewById(R.id.visitsLayout).setVisibility(View.GONE);
                    }

                    if (meets != null) {
                        if (meets.size() > 0) {
                            int plannedCount =0,completedCount = 0;
                            // totalbudget sums the budget of every meet whose config_json has a
                            // "budget" array. approvedbudget adds a meet's budget only when that
                            // meet has a status of approved or completed.
                            double totalbudget=0,approvedbudget = 0;
                            double budget;
                            for (OEDataRow meet : meets) {
                                // Reset for each meet so a meet without a budget adds nothing to
                                // approvedbudget. Amounts of 500 and 300 give 800; with status
                                // "approved" that 800 also goes to approved and the meet counts as
                                // planned.
                                budget = 0;

                                if (meet.hasField("config_json")) {
                                    JSONObject configJson = meet.getJSON("config_json");
                                    JSONArray budgetarray = new JSONArray();
                                    if (configJson.has("budget")) {
                                        budgetarray = configJson.getJSONArray("budget");
                                        for (int i =0; i< budgetarray.length();i++)
                                        budget += budgetarray.getJSONObject(i).getDouble("amount");
                                        totalbudget += budget;
                                    }
                                }

                                if (meet.hasField("status")) {
                                    if (meet.getString("status").equalsIgnoreCase("completed"))
                                        completedCount++;
                                    else plannedCount++;
                            if (meet.getString("status").equalsIgnoreCase("approved") ||
                                    meet.getString("status").equalsIgnoreCase("completed"))
                                approvedbudget += budget;
                                }
                            }
                            LinearLayout meetsLayout = layout.findViewById(R.id.meetsLayout);
                            LinearLayout budgetLayout = layout.findViewById(R.id.budgetLayout);
                            TextView planned = meetsLayout.findViewById(R.id.plannedMeets);
                            TextView completed = meetsLayout.findViewById(R.id.completedMeets);
                            TextView totalBudget = meetsLayout.findViewById(R.id.totalBudget);
                            TextView approvedBudget = meetsLayout.findViewById(R.id.approvedBudget);

                            // Budget lines appear only when some meet carried a positive budget
                            // total; the amounts are printed as raw doubles, without currency
                            // formatting.
                            if(totalbudget>0) {
                                budgetLayout.setVisibility(View.VISIBLE);
                                totalBudget.setText("Total Budget      : " + totalbudget);
                                approvedBudget.setText("Approved           : " + approvedbudget);
                            } else {
                                budgetLayout.setVisibility(View.GONE);

                            }
                            planned.setText("Planned : "+plannedCount);
                            completed.setText("Completed : "+completedCount);

                            // The meets card gets the same navigation as the visits card and is
                            // driven by the first visit's planned_time, so it stays unclickable
                            // when the day has no visits.
                            if (visits != null) {
                                if (visits.size() > 0)
                                    try {
                                        if (OEDate.getIntervalFromDays(visits.get(0).getString("planned_time")) >= 0)
                                            meetsLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Bundle data = new Bundle();
                                                    data.putString("selected_date", visits.get(0).getString("planned_time"));
                                                    new AppScope(mContext).main().startChildFragment(new VisitPlan(), data, true);
                                                }
                                            });
                                    }catch(ParseException e){
                                        throw new RuntimeException(e);
                                    }
                            }
                            bResult = true;
                        } else {
                            layout.findViewById(R.id.meetsLayout).setVisibility(View.GONE);
                        }
                    } else{
                        layout.findViewById(R.id.meetsLayout).setVisibility(View.GONE);
                    }

                    if( goals!=null && goals.size() > 0 ) {
                        // Only the first goal row supplies the status, manager comment, next
                        // action and rating; any other rows in the list are not read.
                        OEDataRow dayGoal = (goals.get(0));
                        TextView status = layout.findViewById(R.id.dailygoal_status);
                        LinearLayout planReviewLayout = layout.findViewById(R.id.dailygoals_plan_review_layout);
                        LinearLayout ratingLayout = layout.findViewById(R.id.dailygoal_rating_layout);
                        RelativeLayout progresslayout = layout.findViewById(R.id.dailygoal_progress_layout);
                        CircularProgressIndicator progress = layout.findViewById(R.id.dailygoal_progress);
                        TextView progressbar_text = layout.findViewById(R.id.dailygoal_progress_percent);

                        TextView nextaction = layout.findViewById(R.id.actionPlanStatus);
                        TextView rating = layout.findViewById(R.id.dailygoal_rating);
                        status.setText("Status : "+dayGoal.getDisplay("status"));

                        planReviewLayout.setVisibility(View.VISIBLE);
                        progresslayout.setVisibility(View.VISIBLE);

                        DailyGoalDB db = new DailyGoalDB(mContext);
                        // The WHERE clause filters on dgl.target > 0, so a goal with no line above
                        // zero target yields no row even though the join is a left join. In that
                        // case davGoals stays empty and the progress and review parts below are
                        // left as inflated.
                        String whereClause = " where strftime('%Y-%m-%d',date) ='"+dayGoal.getString("date") + "' and user_id = "+ userdata.getInt("id") + " and dgl.target > 0 ";
                        List<OEDataRow> davGoals = new ArrayList<>();

                        // Per goal, total counts the qualifying lines and completed counts those
                        // whose achievement has reached the target. Rows come newest date first
                        // and are grouped by goal id.
                        Cursor result = db.RawQuery(" select dg.*,  count(dgl.goal_id) as total, sum(CASE WHEN achievement < target then 0  else 1 END) as completed  from daily_goal dg  left join daily_goal_line dgl on dg.id = dgl.goal_id " +whereClause + " group by dg.id " + " order by date desc " );
                        List<OEColumn> cols = db.getModelColumns();
                        // The column list drives row building: model and default columns plus the
                        // two computed aggregates. Each column is read from the cursor by name
                        // through createRowData.
                        cols.addAll(db.getDefaultCols());

                        OEColumn colscore = new OEColumn("completed","completed", BaseFields.numeric());
                        cols.add(colscore);
                        colscore = new OEColumn("total","total", BaseFields.numeric());
                        cols.add(colscore);
                        if (result.moveToFirst()) {
                            do{
                                OEDataRow row = new OEDataRow();
                                for (OEColumn column:cols) {
                                    row.put(column.getName(),db.createRowData(column,result));
                                }
                                if(row.hasField("completed") && row.hasField("total") && row.getInt("total")>0)
                                    row.put("percentage", (float) (row.getInt("completed")*100/row.getInt("total")));
                                davGoals.add(row);
                            }while (result.moveToNext());
                        }
                        // The cursor is closed once all rows have been copied into davGoals;
                        // nothing reads it after this point.
                        result.close();

                        if( davGoals.size() > 0 ) {
                            OEDataRow davGoalData = davGoals.get(0);
                            // Without a percentage the indicator is reset to 0, but the percent
                            // text keeps whatever the layout holds.
                            if (!davGoalData.hasField("percentage"))
                                progress.setProgress(0);
                            else {
                                progress.setProgress((int) (davGoalData.getInt("percentage")));
                                progressbar_text.setText((davGoalData.getInt("percentage") + "%"));
                                // Above 80 is green, above 50 yellow, and anything else, including
                                // exactly 50, pink.
                                if (davGoalData.getFloat("percentage") > 80)
                                    progress.setIndicatorColor(mContext.getResources().getColor(R.color.colorGreen));
                                else if (davGoalData.getFloat("percentage") > 50)
                                    progress.setIndicatorColor(mContext.getResources().getColor(R.color.yellowProgress));
                                else
                                    progress.setIndicatorColor(mContext.getResources().getColor(R.color.pinkProgress));
                            }

                            TextView managerreview = layout.findViewById(R.id.managerReview);
                            LinearLayout managerreviewlayout = layout.findViewById(R.id.managerReviewLayout);
                            if (dayGoal.hasField("mngr_comment")){
                                managerreviewlayout.setVisibility(View.VISIBLE);
                                managerreview.setText(dayGoal.getString("mngr_comment"));
                            }else {
                                managerreviewlayout.setVisibility(View.GONE);
                            }

                            // Only the presence of next_action decides visibility; its value is
                            // not written into the view here.
                            if (dayGoal.hasField("next_action")) {
                                nextaction.setVisibility(View.VISIBLE);
                            }else {
                                nextaction.setVisibility(View.GONE);
                            }

                            if(dayGoal.hasField("rating")) {
                                ratingLayout.setVisibility(View.VISIBLE);
                                rating.setText("Rating : "+dayGoal.getInt("rating"));
                            } else{
                                ratingLayout.setVisibility(View.GONE);
                            }
                        }
                        // Set even when the query returned nothing, so a day with a goal row never
                        // falls back to the placeholder.
                        bResult = true;


                    } else{
                        layout.findViewById(R.id.dailyGoalsLayout).setVisibility(View.GONE);

                    }
                    if( weeklyoff!=null && weeklyoff.size() > 0 ){
                    LinearLayout weeklyofflayout = layout.findViewById(R.id.weeklyOfflayout) ;
                        // Any type other than "Weekly off" (ignoring case) switches the tag to the
                        // pink background; the tag always shows "type : reason" from the first row
                        // only.
                        if (!weeklyoff.get(0).getString("type").equalsIgnoreCase("Weekly off"))
                            weeklyofflayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_light_pink));
                            TextView value = weeklyofflayout.findViewById(R.id.listitem_tag_grey_value);
                        value.setText(weeklyoff.get(0).getString("type")+" : "+weeklyoff.get(0).getString("reason"));
                            weeklyofflayout.setVisibility(View.VISIBLE);
                            bResult = true;

                     }else{
                        layout.findViewById(R.id.weeklyOfflayout).setVisibility(View.GONE);
                    }


                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // Placeholder shown when no user produced any section, or when the day has no users. It
        // shows only the day of month, clears every coloured tag and, outside eod mode, opens the
        // schedule flow with no beat and no user.
        if( !bResult){
            View view = mInflater.inflate(R.layout.monthlyplan_planitem, null);
            ((TextView)view.findViewById(R.id.monthly_day_title)).setText(""+getDay( day.getKey()));
            ((TextView)view.findViewById(R.id.monthly_salesperson_name)).setText("");
            RemoveGreyTag(view);
            BaseFragment.RemoveRedTag(view);
            BaseFragment.RemoveBlueTag(view);
            BaseFragment.RemoveGreenTag(view);
            container.addView(view);
            if (!eod)
            view.setOnClickListener(new MonthlyClickListener(mContext, editSchedule,addnewSchedule, null, day.getKey(), null ));

        }
        return convertView;
    }


    /**
     * Returns the day of month of a stored key, for example 14 for the fourteenth, or 0 when the
     * key does not parse.
     */
    private int getDay(String dt) {
        int day = 0;
        try {

            Date date = dateFormat.parse(dt);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            day = cal.get(Calendar.DAY_OF_MONTH);
            return day;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return  day;
    }

    /**
     * Today, tomorrow and yesterday are found by formatting the current calendar before and after
     * shifting it by +1 and then -2 days, and comparing strings in the same sdf pattern. A match
     * replaces the label with the dayformat text plus a suffix, such as ": Tomorrow" for the next
     * day. A key that does not parse returns "Undefined".
     */
    private String getDate(String dt) {
        String day = "Undefined";
        try {
            Date c = dateFormat.parse(dt);
            Calendar today = Calendar.getInstance();
                String toDayDate = sdf.format(today.getTime());
                today.add(Calendar.DATE, 1);
                String tomorrowDate = sdf.format(today.getTime());
                today.add(Calendar.DATE, -2);
                String yesterDate = sdf.format(today.getTime());

                day = sdf.format(c);
                if (day.equalsIgnoreCase(toDayDate))
                    day = dayformat.format(c) + ": Today";
                else if (day.equalsIgnoreCase(tomorrowDate))
                    day = dayformat.format(c) + ": Tomorrow";
                else if (day.equalsIgnoreCase(yesterDate))
                    day = dayformat.format(c) + ": Yesterday";

        } catch (Exception ex){
            return day;
        }
        return  day;
    }

    /**
     * Shows the grey tag of a beat view with the given text. getView uses it for cancelled
     * schedules, with the reason or "Not Defined".
     */
    public  void RenderGreyTag(View view, String value)
    {
        LinearLayout productlayout = view.findViewById(R.id.listitem_tag_grey);
        productlayout.setVisibility(View.VISIBLE);

        TextView productvalue = (TextView) productlayout.findViewById(R.id.listitem_tag_grey_value);
        productvalue.setText(value);
        return;
    }

    /**
     * Hides the grey tag. Called for active beats and for the placeholder so the tag never appears
     * without a cancellation.
     */
    public  void RemoveGreyTag(View view)
    {
        LinearLayout productlayout = view.findViewById(R.id.listitem_tag_grey);
        productlayout.setVisibility(View.GONE);
        return;
    }

}
