/*
 * Lists the user's leads in a tabbed list fragment. When it loads, it first recomputes each lead's
 * next_action_date from the calendar events. It then picks either the active leads due today or
 * all active leads, depending on the action argument read in onCreate. CreateListItemView fills
 * each row with the name, the assignee, a priority badge, the planned revenue and a coloured time
 * for the next action. Tapping a row opens LeadDetails, and the add card opens AddLead. The search
 * icon opens a search over name and partner_name.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.referrer.ReferrerList;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class LeadsMain extends BaseTabLayoutFragment {
    View mView;
    LinearLayout add_lead;
    /**
     * Holds the fragment arguments, stored in onCreate and read by SelectLeads.
     */
    Bundle bundle;

    Context context;

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.leads_main,container,false);
    }

    @Override
    public String setFragmentTitle() {
        return "My Leads";
    }

    /**
     * Any exception is only printed, so a failed update or query gives an empty list.
     */
    private List<OEDataRow> SelectLeads(){
        List<OEDataRow> result = new ArrayList<OEDataRow>();
        try {
            // Sets each lead's next_action_date to the latest start_date among its calendar events
            // whose state is neither cancelled nor completed, matched on opportunity_id. A lead
            // with no such event gets NULL, because MAX over no rows is NULL. This runs before
            // either query so that both filter and sort on fresh values.
            new LeadsDB(mContext).ExecuteQuery("update crm_lead set next_action_date = ( select MAX(start_date) as max_date from calendar_event ce where state NOT IN ('cancelled','completed') and  crm_lead.id = ce.opportunity_id  )");
            // When the arguments have action "today" (any case), only active leads whose
            // next_action_date lies between the two date('now', ...) bounds are listed, earliest
            // first. Otherwise all active leads are listed.
            if(bundle != null && bundle.getString("action").equalsIgnoreCase("today"))
                result = new LeadsDB(mContext).selectRaw("next_action_date >= date('now', '00:00:00') and next_action_date <= date('now', '23:59:59') and active='true' ORDER BY next_action_date ASC ");
            else
                result = new LeadsDB(mContext).selectRaw("active='true'","ORDER by case when next_action_date is null then 1 else 0 end, next_action_date");
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void LoadData() throws Exception {
       setDataList(SelectLeads());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are kept here so that SelectLeads can apply the "today" filter.
        bundle = getArguments();
        ShowAlldataInSeperateTab(true);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        scope.main().setTitle(setFragmentTitle());
        add_lead = (LinearLayout) mView.findViewById(R.id.leads_main_addlead_cardview);
        add_lead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // This local bundle hides the bundle field, so the fragment's own arguments stay
               // unchanged.
               Bundle bundle = new Bundle();
               bundle.putString("called_from_leads_list","true");
               new AppScope(mContext).main().startChildFragment(new AddLead(),bundle,true);
            }
        });

        return mView;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new LeadsDB(context);
    }


    @Override
    public View CreateListItemView(View convertView, final OEDataRow row) {

        // A new view is inflated only when none is offered for reuse. With a reused view, only the
        // fields set below change.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.listitem_lead, null);
        }

        TextView name = (TextView) convertView.findViewById(R.id.lead_list_name);
        TextView assignee = (TextView) convertView.findViewById(R.id.lead_list_assignee);
        TextView lead_type = (TextView) convertView.findViewById(R.id.lead_list_type);
        TextView time = (TextView) convertView.findViewById(R.id.lead_list_time);
        TextView potential = (TextView) convertView.findViewById(R.id.lead_list_potential);


        name.setText(row.getString("name"));

        // Follows the user_id many-to-one link to read user_name. The text colour is derived from
        // that name by Base64Helper.getStringColor.
        String assignedTo = row.getM2ORecord("user_id").browse().getString("user_name");
        assignee.setText(assignedTo);
        assignee.setTextColor(Base64Helper.getStringColor(mContext,assignedTo));

        // Priority "2" shows Hot on red, "0" shows Warm on orange and "1" shows Cold on blue. Any
        // other value leaves the badge untouched.
        if(row.getString("priority").equalsIgnoreCase("2")) {
            lead_type.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded_bg));
            lead_type.setText("Hot");
        }
        else if(row.getString("priority").equalsIgnoreCase("0")) {
            lead_type.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded_bg));
            lead_type.setText("Warm");
        }
        else if(row.getString("priority").equalsIgnoreCase("1")){
            lead_type.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded_bg));
            lead_type.setText("Cold");
        }

        // "NA" is shown when the column is missing or null.
        if(row.hasField("planned_revenue") && row.get("planned_revenue") != null)
            potential.setText(row.getString("planned_revenue"));
        else
            potential.setText("NA");

        if(row.hasField("next_action_date") && row.get("next_action_date") != null) {

            // For example, a value of 5 March at 14:30 formats as "05 Mar" and "02:30 PM".
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");
            SimpleDateFormat dateFormatForTime = new SimpleDateFormat("hh:mm a");

            String date = dateFormat.format(OEDate.convertToDate(row.getString("next_action_date")));
            String time_string = dateFormatForTime.format(OEDate.convertToDate(row.getString("next_action_date")));


            // fromDate is the next action and toDate is now, so dayDiff is positive for past days
            // and negative for future days. For example, an action yesterday at 15:00 gives 1 and
            // is shown as "Yesterday 03:00 PM".
            Calendar fromDate = Calendar.getInstance();
            fromDate.setTime(OEDate.convertToDate(row.getString("next_action_date")));

            Calendar toDate = Calendar.getInstance();
            int dayDiff = daysBetween(fromDate, toDate);

            // Only the calendar day is compared. Past days and earlier today are red, later today
            // is green, tomorrow is blue and any later day is grey. A time equal to now to the
            // millisecond falls through to grey.
            if (dayDiff == 1) {
                time.setTextColor(Color.parseColor("#FF0000"));
                time.setText("Yesterday " + time_string);
            } else if (dayDiff > 1) {
                time.setTextColor(Color.parseColor("#FF0000"));
                time.setText(date + " " + time_string);
            } else if ((dayDiff == 0) && (fromDate.getTimeInMillis() < toDate.getTimeInMillis())) {
                time.setTextColor(Color.parseColor("#FF0000"));
                time.setText("Today " + time_string);
            } else if ((dayDiff == 0) && (fromDate.getTimeInMillis() > toDate.getTimeInMillis())) {
                time.setTextColor(Color.parseColor("#379961"));
                time.setText("Today " + time_string);
            } else if (dayDiff == -1) {
                time.setTextColor(Color.parseColor("#41718C"));
                time.setText("Tomorrow " + time_string);
            } else {
                time.setTextColor(Color.parseColor("#595959"));
                time.setText(date + " " + time_string);
            }

        }
        else
            time.setText("");



        // The row click opens LeadDetails for this row's id, with called_from_leads_list set to
        // "id".
        convertView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                Bundle bundle = new Bundle();
                bundle.putInt("lead_id" , row.getInt("id"));
                bundle.putString("called_from_leads_list", "id");
                new AppScope(mContext).main().startChildFragment(new LeadDetails(),bundle,true);
            }
        });
        return convertView;
    }



    /**
     * Works on clones, so the callers' calendars keep their times. Both clones are cut to midnight
     * so that only calendar days count. Rounding absorbs the one hour that a daylight-saving
     * change adds to or removes from a midnight-to-midnight span. For example, from 10 Mar 23:50
     * to 11 Mar 00:10 gives 1.
     */
    private static int daysBetween(Calendar from, Calendar to) {
        Calendar a = (Calendar) from.clone();
        Calendar b = (Calendar) to.clone();
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000d);
    }

    /**
     * Row taps are handled by the click listener set in CreateListItemView.
     */
    @Override
    public void onListViewItemClicked(OEDataRow selectedItem) throws Exception {

    }


    /**
     * Adds a "Referrers" button to the menu fragment. It opens ReferrerList and then closes the
     * menu.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Referrers", R.drawable.filter_white, new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("called_from_leads_list", "true");
                                new AppScope(mContext).main().startChildFragment(new ReferrerList(),bundle,false);
                                    closeMenuFragment();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

        );
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem mSearchItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        View searchActionView = mSearchItem.getActionView();
        // The click is taken on the action view itself, and it opens the search panel over the
        // name and partner_name columns.
        searchActionView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                showOffscreenSearchLayout("Search by name, type or customer", Arrays.asList("name", "partner_name"));
            }
        });
    }


    private void showFilterPopup(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.lead_filter, null);
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // An alpha of 220 out of 255 makes the foreground drawable of the main frame nearly
        // opaque.
        scope.main().mainframe.getForeground().setAlpha(220);//it will darken everything behind the popup

        // showAtLocation needs the parent to be attached with a window token, so the call is
        // posted to run after the current layout pass.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL , 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }
}
