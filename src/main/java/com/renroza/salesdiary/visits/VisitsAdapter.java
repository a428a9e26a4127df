/*
 * Shows a partner's field visits in a RecyclerView and opens popups to schedule visits, start them
 * and view their details, all stored through VisitsDB. Fixed cards frame the list: position 0
 * opens the scheduling popup, position 1 opens the start popup, middle positions show stored visit
 * rows and the last position opens the full VisitsList screen. ShowMeetingStartPopup hands
 * retailer and supplier check-ins to the shared actions fragment or distributor dialog, and for
 * other cases writes visit rows itself; scheduleVisits creates draft visits in bulk. Database
 * writes end with an upload request and a SYNC_FINISH broadcast that carries a status string. Each
 * popup dims the main frame's foreground while it is open and clears the dimming on dismiss.
 */
package com.renroza.salesdiary.visits;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each adapter serves one partner, given by influencerID and partnerType, whatever kind of partner
 * that is. The position, not the row content, decides which card is shown. visitList therefore
 * holds entries at the first two positions and the last position that are never read as visits;
 * only the rows between them are shown as visit cards.
 */
public class VisitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used as the partner_id, or as the lead_id for leads and sale, of visits for every partner
     * type handled here, and passed on to VisitsList under the key partner_id.
     */
    int influencerID;
    /**
     * When true, the create-visit card at position 1 is hidden and the details popup starts with
     * its start button hidden.
     */
    Boolean todayMeetingExists;
    /**
     * Held by reference from the caller. setData refills this same list object in place once it
     * exists.
     */
    List<OEDataRow> visitList;
    /**
     * Used for database access, toasts and inflation, and passed to AppScope to reach the main
     * screen's mainframe and drawer layout where the popups are drawn and dimmed.
     */
    Context mContext;
    /**
     * Compared case-insensitively with leads or sale, influencer, supplier, project and retailer
     * to pick the partner table and the check-in route. It also keys the visit_type purposes in
     * the app config. It must not be null, because equalsIgnoreCase is called on it directly.
     */
    String partnerType;
    Bundle bundle;
    /**
     * Static, so each new adapter replaces the reference for every instance and for the static
     * ShowMeetingStartPopup. Retailer check-ins, physical or virtual, are delegated to it.
     */
    static ConfigurableRetailerActionsFragment actionsFragment;
    /**
     * Static like actionsFragment and replaced in the same way; supplier check-ins are delegated
     * to its VerifyBeforeCheckIn with a bundle.
     */
    static ConfigurableDistributorActionDialog distributorActionDialog;
    /**
     * When true, the details popup hides both the virtual-call button and the check-in button.
     */
    boolean isCheckedIn = false;
    /**
     * Any non-empty text blocks a start and is shown as a toast instead; the empty string lets the
     * start go ahead. It must not be null, because equalsIgnoreCase is called on it.
     */
    String distanceError;


    /**
     * Stores the arguments as given, keeping a reference to the caller's list. The two dialog
     * references are written into the static fields and replace those of any earlier adapter.
     */
    public VisitsAdapter(Context context, int influencerID, List<OEDataRow> data, boolean todayMeetingExists, String partnerType, ConfigurableRetailerActionsFragment actionsFragment, ConfigurableDistributorActionDialog distributorActionDialog, boolean isCheckedIn, String distanceError) {
        mContext = context;
        visitList = data;
        this.todayMeetingExists = todayMeetingExists;
        this.influencerID = influencerID;
        this.partnerType = partnerType;
        VisitsAdapter.actionsFragment = actionsFragment;
        VisitsAdapter.distributorActionDialog = distributorActionDialog;
        this.isCheckedIn = isCheckedIn;
        this.distanceError = distanceError;
    }

    /**
     * Maps the value from getItemViewType to a layout: 3 is the scheduling card, 0 the
     * create-visit card, 2 the view-all footer and any other value a visit card. VHItem gets the
     * same type so it looks up only the views that layout contains.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = null;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_create_visit, parent, false);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_schedule_visit, parent, false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_all, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_visit, parent, false);
        }

        return new VHItem(view, viewType);

    }

    /**
     * Dispatches on position in the same order of cases as getItemViewType, so each branch uses
     * the holder fields its layout filled. Any exception thrown while binding is only printed.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {

            // Position 1 is the create-visit card, which starts a visit now instead of scheduling
            // one.
            if (position == 1) {
                // Hidden when a meeting already exists today or the partner is a retailer. The
                // zero-size layout params keep the hidden card from taking space in the row.
                if (todayMeetingExists || partnerType.equalsIgnoreCase("retailer")) {
                    ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                } else {
                    ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                    ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String partner_name = "";
                                String partner_type_name = "";

                                // A non-empty distance error stops the start here, before any
                                // database read or popup.
                                if(!distanceError.equalsIgnoreCase("")){
                                    Toast.makeText(mContext,distanceError,Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Looks for visits of the current user that are still in state
                                // started for the same partner type. The type is escaped with
                                // sqlEscapeString before it goes into the SQL text.
                                List<OEDataRow> list = new VisitsDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and state = 'started' and " + "partner_type = " + DatabaseUtils.sqlEscapeString(partnerType));

                                // Any such visit blocks a new start. Only the first row is used to
                                // name the partner in the alert: leads and sale are looked up by
                                // lead_id, the other types by partner_id.
                                if (list.size() > 0) {

                                    if (list.get(0).hasField("partner_type")) {

                                        if (list.get(0).getString("partner_type").equalsIgnoreCase("leads") || list.get(0).getString("partner_type").equalsIgnoreCase("sale")) {
                                            partner_type_name = "Lead";
                                            OEDataRow leadsRow = new LeadsDB(mContext).select(list.get(0).getInt("lead_id").intValue());

                                            if (leadsRow != null) {
                                                partner_name = leadsRow.getString("name");
                                            }

                                        } else if (list.get(0).getString("partner_type").equalsIgnoreCase("influencer")) {
                                            partner_type_name = "Influencer";
                                            OEDataRow inRow = new InfluencersDB(mContext).select(list.get(0).getInt("partner_id").intValue());
                                            if (inRow != null) {
                                                partner_name = inRow.getString("name");
                                            }
                                        } else if (list.get(0).getString("partner_type").equalsIgnoreCase("supplier")) {
                                            partner_type_name = "Supplier";
                                            OEDataRow dRow = new DistributorDB(mContext).select(list.get(0).getInt("partner_id").intValue());
                                            if (dRow != null) {
                                                partner_name = dRow.getString("name");
                                            }
                                        } else if (list.get(0).getString("partner_type").equalsIgnoreCase("project")) {
                                            partner_type_name = "Project";
                                            OEDataRow pRow = new ProjectsDB(mContext).select(list.get(0).getInt("partner_id").intValue());
                                            if (pRow != null) {
                                                partner_name = pRow.getString("name");
                                            }
                                        } else if (list.get(0).getString("partner_type").equalsIgnoreCase("retailer")) {
                                            // Retailers are named with the configurable label
                                            // rather than a fixed word.
                                            partner_type_name = LabelConfigModel.Retailer;
                                            OEDataRow rRow = new RetailerDB(mContext).select(list.get(0).getInt("partner_id").intValue());
                                            if (rRow != null) {
                                                partner_name = rRow.getString("name");
                                            }
                                        }
                                    }

                                    // If partner_type is missing or not one of the listed types,
                                    // both names stay empty and the alert still shows.
                                    BaseFragment.ShowAlertDialog(mContext, "Meeting in Progress.", "Kindly finish going visits in " + partner_name + "(" + partner_type_name + ") , and start a new visit.");

                                } else {
                                    // No started visit of this type exists, so the popup opens in
                                    // started mode for this adapter's partner.
                                    ShowMeetingStartPopup(mContext, "started", partnerType, influencerID);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }

            } else if (position == 0) {
                ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // Position 0 is the scheduling card. It opens the same popup in
                            // schedule mode and skips the distance check.
                            ShowMeetingStartPopup(mContext, "schedule", partnerType, influencerID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (position < getItemCount() - 1) {
                // Middle positions are stored visits. The listener below captures this row object,
                // so the popup shows this visit even if setData refills the list later.
                OEDataRow row = visitList.get(position);

                // start_time is preferred over planned_time for the shown day, so visits that have
                // begun show the day they began.
                if (row.hasField("start_time"))
                    ((VHItem) holder).visitDate.setText(OEDate.getDisplayDay(row.getLocalDateTime("start_time")));
                else if (row.hasField("planned_time"))
                    ((VHItem) holder).visitDate.setText(OEDate.getDisplayDay(row.getString("planned_time")));

                ((VHItem) holder).visitType.setText(row.getString("purpose"));
                ((VHItem) holder).status.setText(row.getString("state").toUpperCase());

                // Negative ids are local records not yet synced
                if (row.hasField("id") && row.getInt("id") < 0) {
                    ((VHItem) holder).visit_card.setBackground(mContext.getResources().getDrawable(R.drawable.green_rounded));
                } else {
                    ((VHItem) holder).visit_card.setBackground(mContext.getResources().getDrawable(R.drawable.shadow_white));
                }


                ((VHItem) holder).visit_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVisitDetailsPopup(row, todayMeetingExists, isCheckedIn);
                    }
                });

            } else if (position == getItemCount() - 1) {
                ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();
                        bundle.putString("partner_type", partnerType);
                        bundle.putInt("partner_id", influencerID);
                        // Opens the full visit list for the same partner, passing the type and the
                        // id under partner_type and partner_id.
                        new AppScope(mContext).main().startChildFragment(new VisitsList(),bundle,false);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the popup that schedules a visit (state schedule) or starts one now (state
     * started) for partnerID of partnerType. On submit it checks the date and time, counts that
     * day's visits for the partner, and then delegates the check-in, updates the single existing
     * visit or creates a new row, and queues an upload. It depends on the static actionsFragment
     * and distributorActionDialog from the most recent adapter.
     */
    public static void ShowMeetingStartPopup(Context mContext, String state, String partnerType, int partnerID) {

        // A one-element array, so the anonymous listeners below can read the state.
        final String[] action = {state};


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.schedule_meeting_popup, null);
        final PopupWindow popup = new PopupWindow(
                layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final EditText plannedDateET, plannedTimeET, meetingStartDetailsET;
        TextView meetingHeading = layout.findViewById(R.id.meetingTypeHeading);
        ImageView closeButton = layout.findViewById(R.id.closeButton);


        meetingHeading.setText("Purpose of " + LabelConfigModel.Visits);
        plannedDateET = (EditText) layout.findViewById(R.id.plannedDate);
        plannedTimeET = (EditText) layout.findViewById(R.id.plannedTime);
        meetingStartDetailsET = (EditText) layout.findViewById(R.id.meetingStartDetails);
        ModifiedSearchableSpinner spinner = (ModifiedSearchableSpinner) layout.findViewById(R.id.meetingTypeSpinner);

        // Starting now fixes date and time to the present and disables both fields. The time is
        // the part after the first space of the local date-time string.
        if (state.equalsIgnoreCase("started")) {

            plannedDateET.setText(OEDate.convertToDisplayDate(OEDate.getLocalDay(), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            plannedDateET.setClickable(false);
            plannedDateET.setEnabled(false);

            plannedTimeET.setText(OEDate.getLocalDateTime().split(" ")[1]);
            plannedTimeET.setClickable(false);
            plannedTimeET.setEnabled(false);
        }

        List<SpinnerObject> sp_name_items = new ArrayList<SpinnerObject>();
        try{
            // Purposes come from the visit_type object in the config_json of the first
            // ApplicationDB row, keyed by partner type. Each string becomes a spinner item whose
            // id is its index. Any error, such as no row or bad JSON, is printed and leaves the
            // list empty.
            String config_json = new ApplicationDB(mContext).select().get(0).getString("config_json");
            JSONObject jsonObject = new JSONObject(config_json);

        if(jsonObject.has("visit_type") && jsonObject.getJSONObject("visit_type").has(partnerType) && jsonObject.getJSONObject("visit_type").getJSONArray(partnerType).length()>0)
        {
            String strName = "";
            JSONArray oeCap = jsonObject.getJSONObject("visit_type").getJSONArray(partnerType);

            for(int o = 0; o < oeCap.length(); o++){
                strName = oeCap.getString(o);
                sp_name_items.add(new SpinnerObject(o, strName));
            }

        }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // An empty list falls back to the single purpose Meeting, so the spinner always has an
        // item for getSelectedItem on submit.
        if(sp_name_items.size() == 0){
            sp_name_items.add(new SpinnerObject(0, "Meeting"));
        }

        spinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, sp_name_items));

        TextView submit = (TextView) layout.findViewById(R.id.submit);
        LinearLayout submitLayout = (LinearLayout) layout.findViewById(R.id.submitLayout);
        LinearLayout startCall = (LinearLayout) layout.findViewById(R.id.startCall);

        // In started mode the submit text becomes the configured check-in label.
        if (state.equalsIgnoreCase("started")) {
            submit.setText(LabelConfigModel.CheckIN);
        }

        // The call entry is for retailers being started now. It passes purpose and notes to the
        // actions fragment as a virtual check-in and closes the popup without writing a row
        // itself.
        if (partnerType.equalsIgnoreCase("retailer") && state.equalsIgnoreCase("started")) {

            startCall.setVisibility(View.VISIBLE);
            startCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (partnerType.equalsIgnoreCase("retailer")) {

                        Bundle bundle = new Bundle();
                        bundle.putString("purpose", spinner.getSelectedItem().toString());
                        bundle.putString("start_details", meetingStartDetailsET.getText().toString());
                        actionsFragment.VerifyBeforeCheckIn("virtual", bundle);
                        popup.dismiss();
                    }
                }
            });
        } else {
            startCall.setVisibility(View.GONE);
        }

        // This decides the final visibility: the call entry also needs the feature_virtual_call
        // module, so this overrides the visibility set just above.
        if(partnerType.equalsIgnoreCase("retailer") && state.equalsIgnoreCase("started") && ModulesConfig.IsInstalled("feature_virtual_call",mContext)){
            startCall.setVisibility(View.VISIBLE);
        }else{
            startCall.setVisibility(View.GONE);
        }


        // Early returns keep the popup open, and reaching the end dismisses it. Any exception is
        // printed, shown as the toast below, and leaves the popup open.
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String strDate = plannedDateET.getText().toString();
                    String strTime = plannedTimeET.getText().toString();

                    // Both fields must be filled. In schedule mode they start empty until the
                    // pickers write into them.
                    if (strDate.equalsIgnoreCase("")) {
                        Toast.makeText(mContext, "Select a valid Planned Date for the visit.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (strTime.equalsIgnoreCase("")) {
                        Toast.makeText(mContext, "Select a valid Planned Time for the visit.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The shown day is parsed with English month names and reformatted in the
                    // app's day format. Its first ten characters name the day whose server-side
                    // start and end bound the planned_time search below.
                    Date date = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).parse(strDate);
                    String strServerDate = new SimpleDateFormat(OEDate.androidDayFormat).format(date);
                    List<OEDataRow> list = new ArrayList<>();

                    String strServerStartDate = OEDate.getTodayServerStartDate(strServerDate.substring(0, 10));
                    String strServerEndDate = OEDate.getTodayServerEndDate(strServerDate.substring(0, 10));

                    // Leads and sale are matched on lead_id; every other type is matched on
                    // partner_id.
                    if (partnerType.equalsIgnoreCase("leads") || partnerType.equalsIgnoreCase("sale"))
                        list = new VisitsDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and lead_id = " + partnerID + " and strftime('%Y-%m-%d %H:%M:%S',planned_time)  >= '" + strServerStartDate + "' and strftime('%Y-%m-%d %H:%M:%S',planned_time)  <= '" + strServerEndDate + "'", "order by planned_time");
                    else
                        list = new VisitsDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and partner_id = " + partnerID + " and strftime('%Y-%m-%d %H:%M:%S',planned_time)  >= '" + strServerStartDate + "' and strftime('%Y-%m-%d %H:%M:%S',planned_time)  <= '" + strServerEndDate + "'", "order by planned_time");

                    // Two or more visits for this partner on that day stop the submit. Exactly one
                    // is reused below, and none leads to a new row.
                    if (list.size() > 1) {
                        BaseFragment.ShowAlertDialog(mContext, LabelConfigModel.Visits + " Exists", "There is already multiple visits scheduled for this outlet in this day.\n Kindly start a visit or schedule for another day.");
                        return;
                    }

                    // Retailer starts go to the actions fragment as a physical check-in, with the
                    // matching visit id when one exists; no row is written here.
                    if (action[0].equalsIgnoreCase("started") && partnerType.equalsIgnoreCase("retailer")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("purpose", spinner.getSelectedItem().toString());
                        bundle.putString("start_details", meetingStartDetailsET.getText().toString());
                        if (list.size() == 1 && list.get(0).hasField("id")) {
                            bundle.putInt("visit_id", list.get(0).getInt("id"));
                        }
                        actionsFragment.VerifyBeforeCheckIn("physical", bundle);
                    } else if (action[0].equalsIgnoreCase("started") && partnerType.equalsIgnoreCase("supplier")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("purpose", spinner.getSelectedItem().toString());
                        bundle.putString("start_details", meetingStartDetailsET.getText().toString());
                        if (list.size() == 1 && list.get(0).hasField("id")) {
                            bundle.putInt("visit_id", list.get(0).getInt("id"));
                        }
                        distributorActionDialog.VerifyBeforeCheckIn(bundle);
                    } else {
                        // Reached for "schedule" as well as for a started visit of any type other
                        // than retailer or supplier. The row is written only inside the session
                        // blocks below. An existing visit whose config_json lacks a non-empty
                        // sessions array is left as it was when scheduling, and is given a first
                        // session when starting.
                        if (list.size() == 1 && list.get(0).hasField("id")) {
                            // values already carries state started, so either update below also
                            // moves this row to started.
                            OEValues values = new OEValues();
                            values.put("state", "started");
                            OEDataRow row = list.get(0);
                            boolean sessionAdded = false;

                            // A non-empty sessions array gets a new entry stamped with
                            // OEDate.getDate(), and the whole config is written back. The flag
                            // stops the first-session block below from running as well.
                            if (row.hasField("config_json")) {
                                org.json.JSONObject config_json = row.getJSON("config_json");
                                if (config_json != null && config_json.has("sessions")) {

                                    JSONArray array = config_json.getJSONArray("sessions");
                                    if (array != null && array.length() > 0) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("session_start", OEDate.getDate());
                                        array.put(jsonObject);
                                        config_json.put("sessions", array);
                                        values.put("config_json", config_json);
                                        new VisitsDB(mContext).update(values, row.getInt("id"));
                                        sessionAdded = true;
                                    }
                                }
                            }

                            // Gives the visit its first session: a new sessions array replaces
                            // whatever was stored, and the last known location, start time and
                            // start day are saved. lat and lng are left out when no location is
                            // known.
                            if (!sessionAdded && action[0].equalsIgnoreCase("started")) {
                                org.json.JSONObject config_json = row.hasField("config_json") ? row.getJSON("config_json") : null;
                                if (config_json == null)
                                    config_json = new org.json.JSONObject();
                                JSONArray array = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("session_start", OEDate.getDate());
                                array.put(jsonObject);
                                config_json.put("sessions", array);
                                values.put("config_json", config_json);
                                Location location = LocationTracker.getLastKnownLocation();
                                if (location != null) {
                                    values.put("lat", location.getLatitude());
                                    values.put("lng", location.getLongitude());
                                }
                                values.put("start_time", OEDate.getDate());
                                values.put("start_day", OEDate.getLocalDay());
                                new VisitsDB(mContext).update(values, row.getInt("id"));
                            }

                            // Project visits also record a check-in through BeatOrdersDB, with the
                            // same call that follows creation of a new project visit below.
                            if (partnerType.equalsIgnoreCase("project")) {
                                new BeatOrdersDB(mContext).CreateCheckIn("Project Check In", partnerID, 0, 0, "Project Check In", 1, "Check In", "", "", false, 0);
                            }
                        } else {
                            // No visit exists that day, so a new row is built. The day and a time
                            // such as 10:30:00 are joined with a space, converted to milliseconds
                            // and back into planned_time.
                            OEValues values = new OEValues();

                            if (!strServerDate.equalsIgnoreCase("")) {
                                values.put("planned_time", OEDate.getDateFromMilis(OEDate.getDateTimeInMilis(strServerDate + " " + strTime)));
                            }

                            org.json.JSONObject config_json = new org.json.JSONObject();

                            values.put("purpose", spinner.getSelectedItem().toString());
                            OEDataRow partnerRow = null;


                            // Leads and sale store the partner in lead_id, and other types in
                            // partner_id. The matching partner row is loaded so its territory can
                            // be copied.
                            if (partnerType.equalsIgnoreCase("leads") || partnerType.equalsIgnoreCase("sale")) {
                                values.put("lead_id", partnerID);
                                partnerRow = new LeadsDB(mContext).select(partnerID);

                            } else {
                                values.put("partner_id", partnerID);
                                if (partnerType.equalsIgnoreCase("influencer")) {

                                    partnerRow = new InfluencersDB(mContext).select(partnerID);

                                } else if (partnerType.equalsIgnoreCase("project")) {

                                    partnerRow = new ProjectsDB(mContext).select(partnerID);

                                } else if (partnerType.equalsIgnoreCase("supplier")) {

                                    partnerRow = new DistributorDB(mContext).select(partnerID);

                                } else if (partnerType.equalsIgnoreCase("retailer")) {
                                    partnerRow = new RetailerDB(mContext).select(partnerID);
                                }
                            }

                            values.put("partner_type", partnerType);
                            values.put("user_id", OEUser.current(mContext).getUserId());

                            // A started visit gets location, start time, start day and its first
                            // session. A scheduled one is only flagged planned in config_json.
                            if (action[0].equalsIgnoreCase("started")) {
                                Location location = LocationTracker.getLastKnownLocation();
                                if (location != null) {
                                    values.put("lat", location.getLatitude());
                                    values.put("lng", location.getLongitude());
                                }

                                values.put("start_time", OEDate.getDate());
                                values.put("start_day", OEDate.getLocalDay());


                                JSONArray array = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("session_start", OEDate.getDate());
                                array.put(jsonObject);
                                config_json.put("sessions", array);
                            } else {
                                config_json.put("planned", true);
                            }

                            values.put("state", action[0]);
                            values.put("uv", false);

                            // partnerRow must be non-null here. For a partner type not listed
                            // above it stays null, so this call throws. The catch below logs it,
                            // shows "Unable to save the visit." and no visit is saved, and the popup
                            // stays open because dismiss is skipped.
                            if (partnerRow.hasField("territory_id")) {
                                // territory_id comes from the partner's own field when it exists,
                                // otherwise from param_json.entity_vals.territory_id; if neither
                                // is present the visit has no territory.
                                values.put("territory_id", partnerRow.getM2ORecord("territory_id").getID());
                            } else if (partnerRow.hasField("param_json")) {
                                org.json.JSONObject param_json = partnerRow.getJSON("param_json");
                                if (param_json != null && param_json.has("entity_vals")) {
                                    org.json.JSONObject entity_vals = param_json.getJSONObject("entity_vals");
                                    if (entity_vals != null && entity_vals.has("territory_id")) {
                                        values.put("territory_id", entity_vals.getInt("territory_id"));
                                    }
                                }
                            }
                            // start_details is stored only when the notes field has text.
                            if (!meetingStartDetailsET.getText().toString().equalsIgnoreCase(""))
                                config_json.put("start_details", meetingStartDetailsET.getText().toString());
                            values.put("config_json", config_json);
                            // period_id is looked up for today's local day, even when the visit is
                            // planned for another day. device_time records the local time at
                            // creation.
                            values.put("period_id", JcPeriodDB.getPeriodIdForDate(mContext, OEDate.getLocalDay()));
                            values.put("device_time", OEDate.getLocalDateTime());

                            new VisitsDB(mContext).create(values);

                            // After the new row, a check-in record is written for project,
                            // influencer and lead types. Retailer and supplier get none on this
                            // path.
                            if (partnerType.equalsIgnoreCase("project")) {
                                new BeatOrdersDB(mContext).CreateCheckIn("Project Check In", partnerID, 0, 0, "Project Check In", 1, "Check In", "", "", false, 0);
                            } else if (partnerType.equalsIgnoreCase("influencer")) {
                                new BeatOrdersDB(mContext).CreateCheckIn("Influencer Check In", partnerID, 0, 0, "Influencer Check In", 1, "Check In", "", "", false, 0);
                            } else if (partnerType.equalsIgnoreCase("leads") || partnerType.equalsIgnoreCase("sale")) {
                                new BeatOrdersDB(mContext).CreateLeadCheckIn("Lead Check In", partnerID, 0, 0, "Lead Check In", 1, "Check In", "", "", false);
                            }
                        }

                        // Runs after both the update path and the create path. One callable
                        // uploads visits, and the other broadcasts SYNC_FINISH with status
                        // meet_created, limited to this package, so screens listening for it can
                        // refresh.
                        BaseFragment.PerformAsyncTask(mContext, "Syncing Visits", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                VisitsDB.PerformUpload(mContext);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                intent.setPackage(mContext.getPackageName());
                                intent.putExtra("status", "meet_created");
                                mContext.sendBroadcast(intent);
                                return null;
                            }
                        });
                    }
                    popup.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Unable to save the visit.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Not focusable, so a tap opens the picker rather than the keyboard. In started mode the
        // field stays disabled, so taps are not delivered.
        plannedDateET.setFocusable(false);
        plannedDateET.setClickable(true);
        plannedDateET.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 showDayPicker(mContext, plannedDateET, action[0]);

                                             }
                                         }
        );

        // Handled like the date field: not focusable, and taps open the time picker unless started
        // mode disabled it.
        plannedTimeET.setFocusable(false);
        plannedTimeET.setClickable(true);
        plannedTimeET.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {

                                                 ShowTimePicker(mContext, plannedTimeET);

                                             }
                                         }
        );

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        // Focusable, so the popup gets touch and key input while it is shown.
        popup.setFocusable(true);

        // Clearing the foreground alpha on dismiss undoes the dimming set just below, however the
        // popup is closed.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Alpha 220 out of 255 dims the main frame behind the popup. Showing is posted to the
        // drawer layout so it runs from that view's message queue.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Creates one draft visit per row for plannedDate. Partners that already have a draft that
     * day, or any started visit, are skipped. A userId above zero schedules for that user,
     * otherwise for the current user. Each created row is followed by a broadcast, and after the
     * loop a toast, an upload and a final broadcast run even if nothing was created. Exceptions
     * reach the caller, possibly after some rows were already created.
     */
    public static void scheduleVisits(Context context, List<OEDataRow> list, String plannedDate, int userId, Bundle bundle) throws Exception {

        for (OEDataRow row : list) {

            // The user filter defaults to the current user and is replaced when an explicit userId
            // is given.
            String strUserQuery = " and user_id = " + OEUser.current(context).getUserId();

            if (userId > 0)
                strUserQuery = " and user_id = " + userId;

            // plannedDate is compared with strftime('%Y-%m-%d', ...) below, so it must be in that
            // form to match duplicates. A row's planned_time is a time of day appended after a
            // space, so 10:30:00 gives plannedDate followed by " 10:30:00"; without it
            // planned_time is the bare day.
            String planned_time = plannedDate;

            if (row.hasField("planned_time"))
                planned_time = plannedDate + " " + row.getString("planned_time");

            // The duplicate check prefers the row's id field for partner_id; a row found with
            // Search More carries the server's partner_id and partner_type, read below as id and type.
            int partner_id = 0;

            if (row.hasField("id"))
                partner_id = row.getInt("id");
            else if (row.hasField("partner_id")) {
                partner_id = row.getInt("partner_id");
                row.put("id", partner_id);
                row.put("type", row.getString("partner_type"));
            }

            List<OEDataRow> draftVisits = new ArrayList<>();

            List<OEDataRow> startedVisits = new ArrayList<>();

            boolean isExists = false;
            // lead, leads and sale all count as leads and are checked on lead_id; every other type
            // is checked on partner_id.
            if (row.getString("type").equalsIgnoreCase("leads") || row.getString("type").equalsIgnoreCase("lead") || row.getString("type").equalsIgnoreCase("sale")) {
                draftVisits = new VisitsDB(context).selectRaw("lead_id = " + partner_id + strUserQuery + " and state = 'draft' and strftime('%Y-%m-%d',planned_time) = " + DatabaseUtils.sqlEscapeString(plannedDate), "order by planned_time");
                startedVisits = new VisitsDB(context).selectRaw(" lead_id = " + partner_id + strUserQuery + " and state = 'started'");
                if (draftVisits.size() > 0 || startedVisits.size() > 0)
                    isExists = true;
            } else {
                draftVisits = new VisitsDB(context).selectRaw("partner_id = " + partner_id + strUserQuery + " and state = 'draft' and strftime('%Y-%m-%d',planned_time) = " + DatabaseUtils.sqlEscapeString(plannedDate), "order by planned_time");
                startedVisits = new VisitsDB(context).selectRaw(" partner_id = " + partner_id + strUserQuery + " and state = 'started'");
                if (draftVisits.size() > 0 || startedVisits.size() > 0)
                    isExists = true;
            }

            // A row is created only when there is no draft that day and no started visit for the
            // partner.
            if (!isExists) {

                OEValues values = new OEValues();

                values.put("planned_time", planned_time);

                // A row without type gets no partner, purpose or territory; only time, user, state
                // and config are written.
                if (row.hasField("type")) {
                    OEDataRow partnerRow = null;

                    // lead is stored as partner_type leads, so all three lead spellings end up the
                    // same.
                    if (row.getString("type").equalsIgnoreCase("leads") || row.getString("type").equalsIgnoreCase("lead") || row.getString("type").equalsIgnoreCase("sale")) {
                        values.put("lead_id", row.getInt("id"));
                        values.put("partner_type", "leads");
                        partnerRow = new LeadsDB(context).select(row.getInt("id").intValue());
                    } else {
                        values.put("partner_id", row.getInt("id"));
                        values.put("partner_type", row.getString("type"));

                        if (row.getString("type").equalsIgnoreCase("influencer")) {

                            partnerRow = new InfluencersDB(context).select(row.getInt("id").intValue());

                        } else if (row.getString("type").equalsIgnoreCase("project")) {

                            partnerRow = new ProjectsDB(context).select(row.getInt("id").intValue());

                        } else if (row.getString("type").equalsIgnoreCase("retailer")) {

                            partnerRow = new RetailerDB(context).select(row.getInt("id").intValue());
                        } else if (row.getString("type").equalsIgnoreCase("supplier")) {

                            partnerRow = new DistributorDB(context).select(row.getInt("id").intValue());
                        }
                    }

                    // Purpose falls back to Visit when the row carries none.
                    if (row.hasField("purpose")) {
                        values.put("purpose", row.getString("purpose"));
                    } else {
                        values.put("purpose", "Visit");
                    }

                    // A missing partner row leaves territory_id unset instead of failing.
                    if (partnerRow != null) {
                        if (partnerRow.hasField("territory_id")) {
                            values.put("territory_id", partnerRow.getM2ORecord("territory_id").getID());
                        } else if (partnerRow.hasField("param_json")) {
                            org.json.JSONObject param_json = partnerRow.getJSON("param_json");
                            if (param_json != null && param_json.has("entity_vals")) {
                                org.json.JSONObject entity_vals = param_json.getJSONObject("entity_vals");
                                if (entity_vals != null && entity_vals.has("territory_id")) {
                                    values.put("territory_id", entity_vals.getInt("territory_id"));
                                }
                            }
                        }
                    }
                }

                if (userId > 0)
                    values.put("user_id", userId);
                else
                    values.put("user_id", OEUser.current(context).getUserId());

                // Scheduled visits are always drafts. config_json records today's local day as
                // create_date, empty notes, the planned flag and the composed planned time.
                values.put("state", "draft");

                org.json.JSONObject config_json = new org.json.JSONObject();
                config_json.put("create_date", OEDate.getLocalDay());
                config_json.put("start_details", "");
                config_json.put("planned", true);
                config_json.put("planned_time", planned_time);
                values.put("config_json", config_json);

                new VisitsDB(context).create(values);
                // A broadcast with status schedule_created follows each created visit.
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.setPackage(context.getPackageName());
                intent.putExtra("status", "schedule_created");
                context.sendBroadcast(intent);
            }
        }

        // The toast, upload and Schedule Changed broadcast run once after the loop, however many
        // rows were created.
        Toast.makeText(context, "Planned Visits successfully.", Toast.LENGTH_SHORT).show();
        BaseFragment.PerformAsyncTask(context, "Syncing Visits", new Callable<String>() {
            @Override
            public String call() throws Exception {
                VisitsDB.PerformUpload(context);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.setPackage(context.getPackageName());
                intent.putExtra("status", "Schedule Changed");
                context.sendBroadcast(intent);
                return null;
            }
        });
    }

    /**
     * Opens a time picker in 12-hour view at the current hour and minute, then writes
     * hour:minute:00 into the field. hourOfDay runs from 0 to 23 and neither part is zero-padded,
     * so 9 hours and 5 minutes gives 9:5:00.
     */
    private static void ShowTimePicker(Context mContext, EditText plannedTime) {
        final EditText time = plannedTime;
        Calendar currentTime = Calendar.getInstance();
        int hours = currentTime.get(Calendar.HOUR_OF_DAY);
        int minutes = currentTime.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                time.setText(hourOfDay + ":" + minute + ":00");
            }
        };

        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, t, hours, minutes, false);
        timePickerDialog.show();
    }


    /**
     * Opens a date picker on today and writes the chosen day as day, three-letter English month
     * and year, the text the submit handler later parses.
     */
    private static void showDayPicker(Context mContext, EditText plannedDateET, String action) {
        final EditText date = plannedDateET;

        Calendar currentDate = Calendar.getInstance();
        int year = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH);
        int day = currentDate.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dp = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                // month is zero-based, matching the index into getMonths(). Month 2 with day 5
                // gives "5 ", then the first three letters of that month's English name, then the
                // year.
                String monthDisp = new DateFormatSymbols(Locale.ENGLISH).getMonths()[month];

                date.setText(dayOfMonth + " " + monthDisp.substring(0, 3) + " " + year);

            }
        }, year, month, day);

        // The feature module decides whether today can be picked. One second before now keeps
        // today selectable, while 86,400,000 milliseconds is 24 hours ahead.
        if(ModulesConfig.IsInstalled("feature_schedule_visit_today", mContext))
        {
            dp.getDatePicker().setMinDate(System.currentTimeMillis() -1000);


        }else
        {
            // Without the feature, scheduling starts from tomorrow
            dp.getDatePicker().setMinDate(System.currentTimeMillis() + 86400000L);


        }

        dp.show();
    }

    /**
     * The last position is checked first, so it is the footer even when it is 0 or 1. After that,
     * 1 is the create card, 0 the scheduling card and all other positions visit cards. With five
     * entries, positions 2 and 3 are visits and 4 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1)
            return 2;
        else if (position == 1)
            return 0;
        else if (position == 0)
            return 3;

        return 1;
    }

    /**
     * The count includes the non-visit entries, so with three or more entries, three of them are
     * never shown as visits.
     */
    @Override
    public int getItemCount() {
        return visitList.size();
    }


    /**
     * Refills the existing list in place, or adopts the given list when none is held, then rebinds
     * every item. The new context replaces the one used for database and popup work.
     */
    public void setData(Context context, int partnerID, List<OEDataRow> list) {
        mContext = context;

        if (visitList != null) {
            visitList.clear();
            visitList.addAll(list);
        } else {
            visitList = list;
        }

        notifyDataSetChanged();
    }

    /**
     * Shows one visit: planned time, purpose, notes, duration, multi check-in cards and sessions,
     * plus call, check-in and start buttons. Which buttons show depends on state, owner, day
     * interval and the two flags. Retailer and supplier actions are delegated to the static
     * fragment or dialog, and other types are started by updating the row directly.
     */
    private void showVisitDetailsPopup(OEDataRow visitRow, boolean todayMeetingExists, boolean isCheckedIn) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.schedule_meeting_details_popup, null);
        final PopupWindow popup = new PopupWindow(
                layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView plannedDateTV, meetingStartDetailsTV, meetingTypeTV, meetingEndDetailsTV, meetingStartTimeTV, meetingEndTimeTV, duration_value;
        LinearLayout endDetailsLayout, meetingDurationLayout, startVisitLayout, sessionsLayout, visitSessionLayout, multiVisitLayout;
        Button startMeetingBtn, startCheckinBtn, startCallBtn;


        plannedDateTV = (TextView) layout.findViewById(R.id.plannedDate);
        meetingStartDetailsTV = (TextView) layout.findViewById(R.id.meetingStartDetails);
        meetingTypeTV = (TextView) layout.findViewById(R.id.meetingTypeTV);
        duration_value = (TextView) layout.findViewById(R.id.durationValue);
        endDetailsLayout = (LinearLayout) layout.findViewById(R.id.endDetailsLayout);
        meetingDurationLayout = (LinearLayout) layout.findViewById(R.id.meetingDurationLayout);

        startVisitLayout = (LinearLayout) layout.findViewById(R.id.startVisitLayout);
        sessionsLayout = (LinearLayout) layout.findViewById(R.id.sessionsLayout);
        visitSessionLayout = (LinearLayout) layout.findViewById(R.id.visitSessionLayout);

        meetingEndDetailsTV = (TextView) layout.findViewById(R.id.meetingEndDetails);
        meetingStartTimeTV = (TextView) layout.findViewById(R.id.meetingStartTime);
        meetingEndTimeTV = (TextView) layout.findViewById(R.id.meetingEndTime);
        startMeetingBtn = (Button) layout.findViewById(R.id.startMeeting);
        startCallBtn = (Button) layout.findViewById(R.id.startCall);
        startCheckinBtn = (Button) layout.findViewById(R.id.startCheckin);
        multiVisitLayout = (LinearLayout) layout.findViewById(R.id.multiVisitLayout);
        LinearLayout multiVisitListItemLayout = (LinearLayout) layout.findViewById(R.id.multiVisitListItemLayout);
        // An existing meeting today hides start first, but the state rules below can show it
        // again.
        if (todayMeetingExists) {
            startMeetingBtn.setVisibility(View.GONE);
        }
        // Stays 0 if the planned date cannot be parsed, and the rules below then treat it the same
        // as a zero interval.
        int date_diff = 0;

        try {
            date_diff = OEDate.getIntervalFromDays(visitRow.getLocalDate("planned_time"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The call button needs all four: not checked in, a negative day interval, a visit owned
        // by the current user, and the feature_virtual_call module.
        if (!isCheckedIn && date_diff < 0 && visitRow.hasField("user_id") && visitRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId() && ModulesConfig.IsInstalled("feature_virtual_call", mContext)) {
            startCallBtn.setVisibility(View.VISIBLE);
        } else {
            startCallBtn.setVisibility(View.GONE);
        }

        if (visitRow.hasField("config_json")) {
            JSONObject config_json = visitRow.getJSON("config_json");
            try {
                String duration = "";

                // A positive visit_duration in seconds takes priority; otherwise closed sessions
                // are summed. Sessions of 600 and 300 seconds give 900, and a session without
                // session_end adds nothing.
                if (config_json.has("visit_duration") && config_json.getInt("visit_duration") > 0) {
                    duration = OEDate.convertSecsIntoDisplayTime(config_json.getInt("visit_duration"));
                } else if (config_json != null && config_json.has("sessions")) {
                    JSONArray array = config_json.getJSONArray("sessions");
                    int secs = 0;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        if (obj.has("session_start") && obj.has("session_end")) {
                            secs += OEDate.getIntervalinSecs(OEDate.getDateTimeInMilis(obj.getString("session_start")), OEDate.getDateTimeInMilis(obj.getString("session_end")));
                        }
                    }
                    duration = OEDate.convertSecsIntoDisplayTime(secs);
                }
                if (config_json.has("start_details"))
                    meetingStartDetailsTV.setText(config_json.getString("start_details"));

                if (config_json.has("end_details"))
                    meetingEndDetailsTV.setText(config_json.getString("end_details"));


                // NA is shown when no duration was derived.
                if (!duration.equalsIgnoreCase(""))
                    duration_value.setText("Duration : " + duration);
                else
                    duration_value.setText("NA");

                // Each multi_check_in entry becomes a card. The container is cleared first so
                // cards are not doubled.
                if (config_json.has("multi_check_in")) {
                    JSONArray multiVisitList = config_json.getJSONArray("multi_check_in");

                    if (multiVisitList.length() > 0) {

                        multiVisitListItemLayout.removeAllViews();
                        if (multiVisitList.length() > 0){

                            multiVisitLayout.setVisibility(View.VISIBLE);
                            for (int i = 0; i < multiVisitList.length(); i++) {
                                LayoutInflater inflater1 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                RelativeLayout visitItemLayout = (RelativeLayout) inflater1.inflate(R.layout.multi_visit_item_card, null);

                                ImageView imageView = (ImageView) visitItemLayout.findViewById(R.id.selfie_image);

                                TextView statusTV = (TextView) visitItemLayout.findViewById(R.id.status);
                                TextView intervalTV = (TextView) visitItemLayout.findViewById(R.id.interval);
                                TextView attendanceTimeTV = (TextView) visitItemLayout.findViewById(R.id.attendanceTime);

                                JSONObject currentObj = multiVisitList.getJSONObject(i);
                                JSONObject nextObj = null;
                                // The last entry has no next entry, so its interval shows only its
                                // own time.
                                if (i != multiVisitList.length() - 1)
                                    nextObj = multiVisitList.getJSONObject(i + 1);

                                if (currentObj.has("attendance")) {

                                    // marked is shown green, not_marked yellow, and lapsed or any
                                    // other value pink. The label replaces underscores with spaces
                                    // and capitalises each word.
                                    if (currentObj.getString("attendance").equalsIgnoreCase("marked")) {
                                        statusTV.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                    } else if (currentObj.getString("attendance").equalsIgnoreCase("not_marked")) {
                                        statusTV.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                                    } else if (currentObj.getString("attendance").equalsIgnoreCase("lapsed")) {
                                        statusTV.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                                    } else {
                                        statusTV.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

                                    }

                                    String attendance = OEDataRow.capitalizeEveryWord(currentObj.getString("attendance").replace("_", " "));
                                    statusTV.setText(attendance);
                                }

                                if (currentObj.has("att_marked_time")) {
                                    attendanceTimeTV.setText(OEDate.getDisplayTime(currentObj.getString("att_marked_time")));
                                }


                                if (currentObj.has("time")) {
                                    intervalTV.setText(currentObj.getString("time"));
                                    if (nextObj != null && nextObj.has("time")) {
                                        intervalTV.setText(currentObj.getString("time") + " - " + nextObj.getString("time"));
                                    }
                                }

                                // The thumbnail is looked up by this visit's id and the entry's
                                // interval value.
                                VisitsGalleryDB.DisplayImage(mContext, imageView, visitRow.getInt("id"), currentObj.getString("interval"));

                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Finds this visit's gallery row named interval_
                                            // followed by the interval and, when it has a
                                            // local_path, opens it full screen. Failures are
                                            // rethrown as unchecked exceptions.
                                            List<OEDataRow> imageList = new VisitsGalleryDB(mContext).selectRaw("visit_id = " + visitRow.getInt("id") + " and name = " + DatabaseUtils.sqlEscapeString("interval_" + currentObj.getString("interval")));
                                            if (imageList.size() > 0) {
                                                OEDataRow row = imageList.get(0);

                                                if (row != null && row.hasField("local_path")) {
                                                    showFullImagePopup(mContext, row.getString("local_path"));
                                                }

                                            }

                                        } catch (Exception e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                });

                                multiVisitListItemLayout.addView(visitItemLayout);

                            }
                        }else {

                            multiVisitLayout.setVisibility(View.GONE);
                        }
                    }

                } else {
                    multiVisitLayout.setVisibility(View.GONE);
                }


                // Each session becomes a row numbered from 1, with start, end and its own
                // duration, or NA when either end is missing.
                if (config_json.has("sessions")) {
                    visitSessionLayout.setVisibility(View.VISIBLE);
                    sessionsLayout.removeAllViews();
                    JSONArray array = config_json.getJSONArray("sessions");

                    for (int i = 0; i < array.length(); i++) {

                        LayoutInflater inflater1 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout sessionItemLayout = (LinearLayout) inflater1.inflate(R.layout.visit_session_item, null);

                        TextView start_time = (TextView) sessionItemLayout.findViewById(R.id.start_time);
                        TextView end_time = (TextView) sessionItemLayout.findViewById(R.id.end_time);
                        TextView count = (TextView) sessionItemLayout.findViewById(R.id.count);
                        TextView durationTV = (TextView) sessionItemLayout.findViewById(R.id.duration);

                        count.setText((i + 1) + "");
                        if (array.getJSONObject(i).has("session_start")) {
                            String startStr = array.getJSONObject(i).getString("session_start");
                            start_time.setText(OEDate.getDisplayDateTime(OEDataRow.getLocalDateTimeFromTime(startStr)));
                        }

                        if (array.getJSONObject(i).has("session_end")) {
                            String endStr = array.getJSONObject(i).getString("session_end");
                            end_time.setText(OEDate.getDisplayDateTime(OEDataRow.getLocalDateTimeFromTime(endStr)));
                        }

                        if (array.getJSONObject(i).has("session_start") && array.getJSONObject(i).has("session_end")) {
                            int secs = OEDate.getIntervalinSecs(OEDate.getDateTimeInMilis(array.getJSONObject(i).getString("session_start")), OEDate.getDateTimeInMilis(array.getJSONObject(i).getString("session_end")));
                            durationTV.setText(OEDate.convertSecsIntoDisplayTime(secs));

                        } else {
                            durationTV.setText("NA");

                        }


                        sessionsLayout.addView(sessionItemLayout);

                    }
                } else {
                    sessionsLayout.setVisibility(View.GONE);
                    visitSessionLayout.setVisibility(View.GONE);
                }


            } catch (JSONException e) {
                // JSON and parse failures leave this method as unchecked exceptions, so the popup
                // is not shown.
                throw new RuntimeException(e);
            }catch (ParseException e) {
                throw new RuntimeException(e);
            }

        }

        plannedDateTV.setText(OEDate.getDisplayDateTime(visitRow.getString("planned_time")));
        meetingTypeTV.setText(visitRow.getString("purpose"));

        // Started or completed visits hide start and show the duration area. For other states
        // start shows only on a zero day interval when the visit belongs to the current user.
        if (visitRow.hasField("state") && (visitRow.getString("state").equalsIgnoreCase("started") || visitRow.getString("state").equalsIgnoreCase("completed"))) {
            startMeetingBtn.setVisibility(View.GONE);
            meetingDurationLayout.setVisibility(View.VISIBLE);


        } else {
            if (date_diff == 0 && visitRow.hasField("user_id") && visitRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId()) {
                startMeetingBtn.setVisibility(View.VISIBLE);
            } else {
                startMeetingBtn.setVisibility(View.GONE);
            }
            meetingDurationLayout.setVisibility(View.GONE);
        }

        // Check-in is hidden for a negative interval. Otherwise it shows only for the user's own
        // visit that is not started or completed, and only while not checked in.
        if (date_diff < 0) {
            startCheckinBtn.setVisibility(View.GONE);
        } else if (!isCheckedIn && visitRow.hasField("user_id") && visitRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId() && visitRow.hasField("state") && !visitRow.getString("state").equalsIgnoreCase("started") && !visitRow.getString("state").equalsIgnoreCase("completed")) {
            startCheckinBtn.setVisibility(View.VISIBLE);
        } else {
            startCheckinBtn.setVisibility(View.GONE);
        }

        // Only retailers act on the call button, which passes this visit's id as a virtual
        // check-in; for other types the tap does nothing.
        startCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (partnerType.equalsIgnoreCase("retailer")) {

                    Bundle bundle = new Bundle();
                    bundle.putInt("visit_id", visitRow.getInt("id"));
                    actionsFragment.VerifyBeforeCheckIn("virtual", bundle);
                    popup.dismiss();
                }
            }
        });

        // Check-in passes the stored visit id to the retailer fragment as physical, or to the
        // distributor dialog for suppliers; for other types the tap does nothing.
        startCheckinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (partnerType.equalsIgnoreCase("retailer")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("visit_id", visitRow.getInt("id"));
                    actionsFragment.VerifyBeforeCheckIn("physical", bundle);
                    popup.dismiss();
                } else if (partnerType.equalsIgnoreCase("supplier")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("visit_id", visitRow.getInt("id"));
                    distributorActionDialog.VerifyBeforeCheckIn(bundle);
                    popup.dismiss();
                }
            }
        });

        // Completed visits show start and end times, started ones show only the start time, and
        // others hide the end details block.
        if (visitRow.hasField("state") && visitRow.getString("state").equalsIgnoreCase("completed")) {
            meetingEndDetailsTV.setVisibility(View.VISIBLE);
            meetingStartTimeTV.setText(OEDate.getDisplayDateTime(visitRow.getLocalDateTime("start_time")));
            meetingEndTimeTV.setText(OEDate.getDisplayDateTime(visitRow.getLocalDateTime("end_time")));

        } else if (visitRow.hasField("state") && visitRow.getString("state").equalsIgnoreCase("started")) {
            meetingEndDetailsTV.setVisibility(View.GONE);
            meetingStartTimeTV.setText(OEDate.getDisplayDateTime(visitRow.getLocalDateTime("start_time")));
        } else {
            meetingEndDetailsTV.setVisibility(View.GONE);
            endDetailsLayout.setVisibility(View.GONE);
        }


        // The start-visit block is only for retailers and suppliers, and only when the visit is
        // not completed and planned_time equals today's local day string exactly. When it shows,
        // the separate start button is hidden.
        if (!partnerType.equalsIgnoreCase("retailer") && !partnerType.equalsIgnoreCase("supplier")) {
            startVisitLayout.setVisibility(View.GONE);
        } else if (visitRow.getString("state").equalsIgnoreCase("completed") || !visitRow.hasField("planned_time") || !visitRow.getString("planned_time").equalsIgnoreCase(OEDate.getLocalDay())) {
            startVisitLayout.setVisibility(View.GONE);
        } else {
            startVisitLayout.setVisibility(View.VISIBLE);
            startMeetingBtn.setVisibility(View.GONE);
        }

        startMeetingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Same distance rule as the create card: a non-empty error is shown and nothing
                // starts.
                if(!distanceError.equalsIgnoreCase("")){
                    Toast.makeText(mContext,distanceError,Toast.LENGTH_SHORT).show();
                    return;
                }
                // After confirmation, retailer and supplier starts are delegated. Other types are
                // marked started with last known location, start time and day, and meet_started is
                // broadcast.
                BaseFragment.ShowAlertDialog(mContext, "Start Visit?", "Are you sure to start this Visit?", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        try {
                            OEValues values = new OEValues();

                            if (partnerType.equalsIgnoreCase("retailer")) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("visit_id", visitRow.getInt("id"));
                                actionsFragment.VerifyBeforeCheckIn("physical", bundle);
                                popup.dismiss();
                                sDialog.dismiss();

                            } else if (partnerType.equalsIgnoreCase("supplier")) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("visit_id", visitRow.getInt("id"));
                                distributorActionDialog.VerifyBeforeCheckIn(bundle);
                                popup.dismiss();
                                sDialog.dismiss();

                            } else {

                                Location location = LocationTracker.getLastKnownLocation();
                                if (location != null) {
                                    values.put("lat", location.getLatitude());
                                    values.put("lng", location.getLongitude());
                                }
                                values.put("start_time", OEDate.getDate());
                                values.put("start_day", OEDate.getLocalDay());
                                values.put("state", "started");
                                new VisitsDB(mContext).update(values, visitRow.getInt("id"));
                                popup.dismiss();
                                sDialog.dismiss();
                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                intent.setPackage(mContext.getPackageName());
                                intent.putExtra("status", "meet_started");
                                mContext.sendBroadcast(intent);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Shown and dimmed the same way as the start popup, with the dimming cleared on dismiss.
        popup.setFocusable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Holds only the views of its layout: types 0 and 3 the card container, type 1 the visit
     * fields and type 2 the view-all text. The other fields stay null.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private LinearLayout btl_card_view, visit_card;
        private TextView visitType, visitDate, status, viewAll;

        public VHItem(View itemView, int viewType) {
            super(itemView);
            if (viewType == 3) {
                btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
            } else if (viewType == 0) {
                btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
            } else if (viewType == 1) {
                visitType = (TextView) itemView.findViewById(R.id.visitType);
                visitDate = (TextView) itemView.findViewById(R.id.visitDate);
                status = (TextView) itemView.findViewById(R.id.status);
                visit_card = (LinearLayout) itemView.findViewById(R.id.visit_card);
            } else if (viewType == 2) {
                viewAll = (TextView) itemView.findViewById(R.id.viewAll);
            }
        }
    }

    /**
     * Opens a full-screen, zoomable image. path is relative to the app's external files directory
     * named salesdiary, and the joined path is parsed as a URI for the TouchImageView. Dimming and
     * showing work as in the other popups.
     */
    public static void showFullImagePopup(Context context, String path) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.notification_detail, null);
        final PopupWindow popup = new PopupWindow(
                layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);


        TouchImageView fullimage = (TouchImageView) layout.findViewById(R.id.notification_img);


        File filePath = new File(context.getExternalFilesDir("salesdiary") + "/" + path);

        fullimage.setImageURI(Uri.parse(filePath.toString()));


        popup.setFocusable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popup.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


    }
}
