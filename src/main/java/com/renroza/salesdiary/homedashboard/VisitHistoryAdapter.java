/*
 * Shows a history of visits and other field events as a scrolling list of day cards, built from a
 * three-level sorted map of date, then user id, then item key, then data row. Each day card holds
 * one collapsible card per user, and each user card holds one item card per row, styled by the
 * row's render_style (attendance, activity, visit or eod). Visit rows also get a partner name
 * looked up from the partner's table, a click that opens that partner's detail screen, status
 * badges, a visit duration, check-in indicators and an activity list read from the row's
 * config_json. All views under a day card are rebuilt on every bind, so nothing from a recycled
 * holder carries over.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencerDetails;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.lead.LeadDetails;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Outer key is the day string, middle key is a user id kept as a string, inner key orders that
     * user's items. Being TreeMaps, each level iterates in ascending string order, and list
     * positions follow that order of the outer keys.
     */
    TreeMap<String, TreeMap<String, TreeMap<String, OEDataRow>>> renderMap;
    /**
     * Used for inflating, colors, the database lookups and the AppScope navigation in click
     * handlers.
     */
    Context mContext;
    private LayoutInflater inflater = null;
    boolean feature_multi_checkin=false;


    /**
     * The map is stored by reference, so later changes to it are only drawn once the adapter is
     * told to rebind.
     */
    public VisitHistoryAdapter(Context c, TreeMap<String, TreeMap<String, TreeMap<String, OEDataRow>>> map) {
        renderMap = map;
        mContext = c;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        feature_multi_checkin = ModulesConfig.IsInstalled("feature_multi_checkin", mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every position uses the same day-card layout; viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.visit_day_card, parent, false);
        return new VisitItem(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Turns the position into the day key by taking the key set in sorted order; positions run
        // from 0 to size minus 1, as reported by getItemCount, so the index is always in range.
        final String dateStr = renderMap.keySet().toArray()[position].toString();
        // The value for a key taken from the same map's key set, so it is the user map for that
        // day.
        final TreeMap<String, TreeMap<String, OEDataRow>> userMap = renderMap.get(dateStr);
        // A midnight time is appended so the day string can be read as a full date-time before
        // getDisplayDay formats it; if that fails the trace is printed and the date text is left
        // as it was.
        try {
            ((VisitItem) holder).visitDate.setText(OEDate.getDisplayDay(dateStr + " 00:00:00"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((VisitItem) holder).userLayout.removeAllViews();
        try {
            // One user card per user id of this day, in ascending order of the id strings.
            for (final Map.Entry pair : userMap.entrySet()) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so it is attached only later, once the user is
                // confirmed to exist.
                LinearLayout userCard = (LinearLayout) vi.inflate(R.layout.visit_user_card, null);
                TextView userName = (TextView) userCard.findViewById(R.id.userName);
                ImageView expandUserData = (ImageView) userCard.findViewById(R.id.expandUserData);
                final LinearLayout itemsLayout = (LinearLayout) userCard.findViewById(R.id.itemsLayout);
                // Every user's item list starts collapsed on each bind.
                itemsLayout.setVisibility(View.GONE);
                // Tapping the card flips the item list between shown and hidden.
                userCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemsLayout.getVisibility() == View.VISIBLE) {
                            itemsLayout.setVisibility(View.GONE);
                        } else {
                            itemsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The expand icon does the same flip as tapping the whole card.
                expandUserData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemsLayout.getVisibility() == View.VISIBLE) {
                            itemsLayout.setVisibility(View.GONE);
                        } else {
                            itemsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The map key is parsed as the user id; a non-numeric key throws, and that
                // exception is rethrown as a RuntimeException by the catch at the end of the
                // method.
                OEDataRow userRow = new ResUsersDB(mContext).select(Integer.parseInt(pair.getKey().toString()));
                // A user id with no matching user row gets no card at all, so its items are not
                // shown.
                if (userRow != null) {
                    userName.setText(userRow.getString("user_name"));
                    TreeMap<String, OEDataRow> itemMap = userMap.get(pair.getKey());
                    // The card was just inflated, so this clear only guards against views defined
                    // in the layout itself.
                    itemsLayout.removeAllViews();
                    // Builds one item card per row, in ascending order of the item keys.
                    for (String mapkey : itemMap.keySet()) {
                        OEDataRow itemRow = itemMap.get(mapkey);
                        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout itemCard = (LinearLayout) li.inflate(R.layout.visit_item_card, null);
                        TextView order_history_listitem_time = (TextView) itemCard.findViewById(R.id.order_history_listitem_time);
                        final TextView activity_title = (TextView) itemCard.findViewById(R.id.activity_title);
                        final TextView visit_detail = (TextView) itemCard.findViewById(R.id.visit_detail);
                        TextView visit_description=(TextView)itemCard.findViewById(R.id.visit_description);
                        ImageView unscheduledVisit = (ImageView) itemCard.findViewById(R.id.unscheduledVisit);
                        ImageView isVirtual =(ImageView)itemCard.findViewById(R.id.isVirtual);
                        ImageView completed =(ImageView)itemCard.findViewById(R.id.completed);
                        final LinearLayout activities=(LinearLayout)itemCard.findViewById(R.id.activities);
                        CardView parentCard=(CardView)itemCard.findViewById(R.id.parentCard);
                        final ImageView expandDetails=(ImageView)itemCard.findViewById(R.id.expandDetails);
                        LinearLayout indicatorLayout=(LinearLayout)itemCard.findViewById(R.id.indicatorLayout);
                        RelativeLayout multiVisitLayout=(RelativeLayout)itemCard.findViewById(R.id.multiVisitLayout);
                        // The check-in indicator strip stays hidden unless config_json later
                        // supplies a non-empty multi_check_in list.
                        multiVisitLayout.setVisibility(View.GONE);
                        // Both start empty, so a row without render_style, or with a style none of
                        // the branches match, is treated as a non-visit item and keeps the
                        // layout's default texts.
                        String render_style = "", partner_type = "";
                        if (itemRow.hasField("render_style")) {
                            render_style = itemRow.getString("render_style");
                            if (render_style.equalsIgnoreCase("attendance")) {
                                activity_title.setText("Attendance");
                                activity_title.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                // 12-hour clock with an AM/PM marker in the default locale, so a
                                // check_in of 14:05 shows as 02:05 PM.
                                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                                order_history_listitem_time.setText(sdf.format(OEDate.convertToDate(itemRow.getLocalDateTime("check_in"))));
                                visit_description.setVisibility(View.GONE);
                                visit_detail.setVisibility(View.GONE);
                                activities.setVisibility(View.GONE);
                            } else if (render_style.equalsIgnoreCase("activity")) {
                                // Activity rows show their own activity name as the title and
                                // their comments, or an empty text, as the description.
                                activity_title.setText(itemRow.getString("activity_name"));
                                activity_title.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                                order_history_listitem_time.setText(sdf.format(OEDate.convertToDate(itemRow.getLocalDateTime("device_time"))));
                                visit_description.setVisibility(View.VISIBLE);
                                visit_description.setText(itemRow.hasField("comments") ? itemRow.getString("comments") : "");
                                visit_detail.setVisibility(View.GONE);
                                activities.setVisibility(View.GONE);
                            } else if (itemRow.getString("render_style").equalsIgnoreCase("visit")) {
                                visit_description.setVisibility(View.VISIBLE);
                                visit_detail.setVisibility(View.VISIBLE);
                                partner_type = itemRow.getString("partner_type");
                                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                                order_history_listitem_time.setText(sdf.format(OEDate.convertToDate(itemRow.getLocalDateTime("start_time"))));
                                // The partner type becomes the heading, and any visit duration is
                                // appended to this same text further down.
                                String visit_heading=OEDataRow.capitalizeEveryWord(partner_type);
                                visit_detail.setText(visit_heading);
                            } else if (itemRow.getString("render_style").equalsIgnoreCase("eod")) {
                                // End-of-day rows are timed by check_out, while attendance rows
                                // use check_in.
                                activity_title.setText("EoD");
                                activity_title.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                                visit_description.setVisibility(View.GONE);
                                visit_detail.setVisibility(View.GONE);
                                activities.setVisibility(View.GONE);
                                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                                order_history_listitem_time.setText(sdf.format(OEDate.convertToDate(itemRow.getLocalDateTime("check_out"))));
                            }
                        }
                        // Only visits get partner details, actions and session info
                        if (!render_style.equalsIgnoreCase("visit")) {
                            // Rows that are not visits are added in their styled state and skip
                            // the partner, badge and config steps below.
                            itemsLayout.addView(itemCard);
                            continue;
                        }
                        // partner_type is assigned more than once, so it is not effectively final;
                        // this final copy lets the click listener capture it.
                        final String partnerType = partner_type;
                        try {
                            OEDataRow mPartnerRow = null;
                            // Chooses the table by partner type: retailer, project, influencer and
                            // supplier rows are keyed by partner_id, while sale and leads rows are
                            // keyed by lead_id.
                            if (partner_type.equalsIgnoreCase("retailer")) {
                                mPartnerRow = new RetailerDB(mContext).select(itemRow.getInt("partner_id").intValue());
                            } else if (partner_type.equalsIgnoreCase("project")) {
                                mPartnerRow = new ProjectsDB(mContext).select(itemRow.getInt("partner_id").intValue());
                            } else if (partner_type.equalsIgnoreCase("influencer")) {
                                mPartnerRow = new InfluencersDB(mContext).select(itemRow.getInt("partner_id").intValue());
                            } else if (partner_type.equalsIgnoreCase("supplier")) {
                                mPartnerRow = new DistributorDB(mContext).select(itemRow.getInt("partner_id").intValue());
                            } else if (partner_type.equalsIgnoreCase("sale") || partner_type.equalsIgnoreCase("leads")) {
                                mPartnerRow = new LeadsDB(mContext).select(itemRow.getInt("lead_id").intValue());
                            } else {
                                // An unrecognized partner type leaves mPartnerRow null, so the
                                // title is set to Not Available again just below.
                                activity_title.setText("Not Available");
                            }
                            // A missing record also shows Not Available; a found one shows its
                            // name with each word capitalized.
                            if (mPartnerRow != null) {
                                activity_title.setText(OEDataRow.capitalizeEveryWord(mPartnerRow.getString("name")));
                            } else {
                                activity_title.setText("Not Available");
                            }
                        } catch (Exception ex) {
                            activity_title.setText("Not Available");
                            ex.printStackTrace();
                        }
                        // Final copy of the row for use inside the click listener.
                        final OEDataRow currentRow=itemRow;
                        parentCard.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Opens the detail screen matching the partner type, using the
                                    // same type-to-id mapping as the lookup above; retailers pass
                                    // their id under retailer_id, every other type under id. An
                                    // unrecognized type makes the click do nothing, and any error
                                    // is only printed.
                                    if (partnerType.equalsIgnoreCase("retailer")) {
                                        Bundle mBundle = new Bundle();
                                        mBundle.putInt("retailer_id", currentRow.getInt("partner_id").intValue());
                                        new AppScope(mContext).main().startChildFragment(new ConfigurableRetailerActionsFragment(), mBundle, true);
                                    } else if (partnerType.equalsIgnoreCase("supplier")) {
                                        Bundle mBundle = new Bundle();
                                        mBundle.putInt("id", currentRow.getInt("partner_id").intValue());
                                        new AppScope(mContext).main().startChildFragment(new ConfigurableDistributorActionDialog(), mBundle, true);
                                    } else if (partnerType.equalsIgnoreCase("influencer")) {
                                        Bundle mBundle = new Bundle();
                                        mBundle.putInt("id", currentRow.getInt("partner_id").intValue());
                                        new AppScope(mContext).main().startChildFragment(new InfluencerDetails(), mBundle, true);
                                    } else if (partnerType.equalsIgnoreCase("project")) {
                                        Bundle mBundle = new Bundle();
                                        mBundle.putInt("id", currentRow.getInt("partner_id").intValue());
                                        new AppScope(mContext).main().startChildFragment(new ProjectDetails(), mBundle, true);
                                    } else if(partnerType.equalsIgnoreCase("leads") || partnerType.equalsIgnoreCase("sale")) {
                                        Bundle mBundle = new Bundle();
                                        mBundle.putInt("id", currentRow.getInt("lead_id").intValue());
                                        new AppScope(mContext).main().startChildFragment(new LeadDetails(), mBundle, true);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        // Both branches hide the description, so for a visit only the unscheduled
                        // badge depends on the uv flag; it shows only when uv is true.
                        if(itemRow.hasField("uv"))
                        {
                            visit_description.setVisibility(View.GONE);
                            if(itemRow.getBoolean("uv"))
                            {
                                unscheduledVisit.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                unscheduledVisit.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            visit_description.setVisibility(View.GONE);
                        }
                        // The virtual-visit badge shows only when is_virtual exists and is true; a
                        // missing field hides it.
                        if(itemRow.hasField("is_virtual"))
                        {
                            if(itemRow.getBoolean("is_virtual"))
                            {
                                isVirtual.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                isVirtual.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            isVirtual.setVisibility(View.GONE);
                        }
                        // When is_complete exists the badge is always shown, as present for true
                        // and absent for false; it is hidden only when the field is missing.
                        if(itemRow.hasField("is_complete"))
                        {
                            completed.setVisibility(View.VISIBLE);
                            if(itemRow.getBoolean("is_complete"))
                            {
                                completed.setImageResource(R.drawable.ic_attendance_present);
                            }
                            else
                            {
                                completed.setImageResource(R.drawable.ic_attendance_absent);
                            }
                        }
                        else
                        {
                            completed.setVisibility(View.GONE);
                        }
                        // All remaining visit details come from this JSON; without it, duration,
                        // check-in indicators and activities keep the layout's defaults.
                        if(itemRow.hasField("config_json"))
                        {
                            JSONObject configJson=itemRow.getJSON("config_json");
                            try
                            {
                                String duration="";
                                // A stored visit_duration above zero wins; otherwise the duration
                                // is summed from sessions. For example, sessions of 10:00 to 10:30
                                // and 11:00 to 11:15 give 1800 + 900 = 2700 seconds before
                                // conversion to display text.
                                if(configJson.has("visit_duration") && configJson.getInt("visit_duration")>0)
                                {
                                    duration=OEDate.convertSecsIntoDisplayTime(configJson.getInt("visit_duration"));
                                }
                                else
                                {
                                    if(configJson!=null && configJson.has("sessions"))
                                    {
                                        JSONArray sesionArray=configJson.getJSONArray("sessions");
                                        int session_duration=0;
                                        for (int i=0;i<sesionArray.length();i++)
                                        {
                                            JSONObject sessionObj=sesionArray.getJSONObject(i);
                                            // A session missing either its start or its end adds
                                            // nothing to the total.
                                            if(sessionObj.has("session_start") && sessionObj.has("session_end"))
                                            {
                                                long session_start=OEDate.getDateTimeInMilis(sessionObj.getString("session_start"));
                                                long session_end=OEDate.getDateTimeInMilis(sessionObj.getString("session_end"));
                                                int durationInSecs= OEDate.getIntervalinSecs(session_start,session_end);
                                                session_duration=session_duration+durationInSecs;
                                            }
                                        }
                                        duration=OEDate.convertSecsIntoDisplayTime(session_duration);
                                    }
                                }
                                // An empty duration adds nothing; otherwise the heading grows,
                                // e.g. Retailer becomes Retailer - (Duration : followed by the
                                // converted time and a closing bracket.
                                if(!duration.equalsIgnoreCase(""))
                                {
                                    visit_detail.setText(visit_detail.getText() + " - (Duration : " + duration + ")");
                                }
                                // Each multi_check_in entry adds one indicator dot; an empty list
                                // or a missing key keeps the strip hidden.
                                if(configJson.has("multi_check_in")) {
                                    JSONArray jsonarray = configJson.getJSONArray("multi_check_in");
                                    // The container is cleared first so only this row's dots
                                    // appear.
                                    indicatorLayout.removeAllViews();
                                    if(jsonarray.length()>0) {
                                        multiVisitLayout.setVisibility(View.VISIBLE);
                                        for (int i = 0; i < jsonarray.length(); i++) {
                                            LayoutInflater indicatorVi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            LinearLayout item = (LinearLayout) indicatorVi.inflate(R.layout.multi_visit_indicator_item, null);
                                            ImageView indicator_item = (ImageView) item.findViewById(R.id.indicator_item);
                                            JSONObject indicator = jsonarray.getJSONObject(i);
                                            // marked gives green, not_marked gives yellow, and
                                            // lapsed or any other value gives pink; an entry with
                                            // no attendance key keeps the layout's default image.
                                            if(indicator.has("attendance")) {
                                                if (indicator.getString("attendance").equalsIgnoreCase("marked")) {
                                                    indicator_item.setImageResource(R.drawable.shadow_green);
                                                } else if (indicator.getString("attendance").equalsIgnoreCase("not_marked")) {
                                                    indicator_item.setImageResource(R.drawable.shadow_yellow);
                                                } else if (indicator.getString("attendance").equalsIgnoreCase("lapsed")) {
                                                    indicator_item.setImageResource(R.drawable.shadow_pink);
                                                } else {
                                                    indicator_item.setImageResource(R.drawable.shadow_pink);
                                                }
                                            }
                                            indicatorLayout.addView(item);
                                        }
                                    }
                                    else
                                    {
                                        multiVisitLayout.setVisibility(View.GONE);
                                    }
                                }
                                else
                                {
                                    multiVisitLayout.setVisibility(View.GONE);
                                }
                                // A non-empty activities list enables the expand icon and fills
                                // the activity rows; the list itself starts in whatever visibility
                                // the layout gives it, and the icon flips it.
                                if(configJson.has("activities"))
                                {
                                    JSONArray actJson=configJson.getJSONArray("activities");
                                    // An activities key holding an empty array changes nothing, so
                                    // the icon and list keep the layout's defaults rather than
                                    // being hidden as in the missing-key branch.
                                    if(actJson!=null && actJson.length()>0)
                                    {
                                        activities.removeAllViews();
                                        expandDetails.setVisibility(View.VISIBLE);
                                        expandDetails.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (activities.getVisibility() == View.VISIBLE) {
                                                    activities.setVisibility(View.GONE);
                                                } else {
                                                    activities.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                        // Builds one row per activity in array order, showing its
                                        // start time and its action text.
                                        for (int i=0;i<actJson.length();i++)
                                        {
                                            LayoutInflater activityVi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            LinearLayout activityLayout = (LinearLayout) activityVi.inflate(R.layout.visit_activity_item, null);
                                            TextView activityName=(TextView)activityLayout.findViewById(R.id.activityName);
                                            TextView activityTime=(TextView)activityLayout.findViewById(R.id.startTime);
                                            JSONObject actObject=actJson.getJSONObject(i);
                                            if(actObject!=null)
                                            {
                                                if(actObject.has("start_time"))
                                                {
                                                    // The stored start time is converted to local time
                                                    // before being shown, and NA is shown when it is
                                                    // missing.
                                                    activityTime.setText(OEDate.getDisplayTime(OEDate.convertToLocalDateTime(actObject.getString("start_time"))));
                                                } else
                                                {
                                                    activityTime.setText("NA");
                                                }
                                                // The text is the action followed by the comments on
                                                // a second line, with NA for either part that is
                                                // missing; an action of Order taken with no comments
                                                // reads Order taken, then NA.
                                                String action="NA";
                                                if(actObject.has("action"))
                                                {
                                                    action=actObject.getString("action");
                                                } else
                                                {
                                                    action="NA";
                                                }
                                                if(actObject.has("comments"))
                                                {
                                                    action=action+"\n"+actObject.getString("comments");
                                                } else
                                                {
                                                    action=action+"\nNA";
                                                }
                                                activityName.setText(action);
                                            }
                                            activities.addView(activityLayout);
                                        }
                                    }
                                }
                                else
                                {
                                    // Without an activities key both the list and its expand icon
                                    // are hidden.
                                    activities.setVisibility(View.GONE);
                                    expandDetails.setVisibility(View.GONE);
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        // Every visit card is added, whether or not its config parsed fully.
                        itemsLayout.addView(itemCard);
                    }
                    ((VisitItem) holder).userLayout.addView(userCard);
                }

            }
        }
        catch (Exception ex)
        {
            // Anything thrown while building the user and item cards, such as a bad user id, is
            // rethrown unchecked and is not handled in this method.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int getItemCount() {
        // One day card per date key, which keeps each position valid for the key lookup at the
        // start of onBindViewHolder.
        return renderMap.size();
    }

    /**
     * Holds the day card's date label and the container that receives the user cards on each bind.
     */
    public class VisitItem extends RecyclerView.ViewHolder {
        TextView visitDate;
        LinearLayout userLayout;

        VisitItem(View itemView) {
            super(itemView);
            visitDate = (TextView) itemView.findViewById(R.id.visitDate);
            userLayout = (LinearLayout) itemView.findViewById(R.id.userLayout);
        }
    }

    /**
     * The id is just the position, so it identifies a slot in the list, not a particular day.
     */
    @Override
    public long getItemId(int i) {
        return (long) i;
    }
}
