/*
 * Binds a mixed list of scheduled visits and meetings into RecyclerView cards. Every card comes
 * from one layout that holds both a meeting card and a visit card. The constructor reads a set of
 * module feature flags and a zero-sale-day setting once. onBindViewHolder then either shows the
 * meeting card for rows flagged meet, or loads the visited partner's record into the shared
 * partnerRow field from the database that matches the row's partner_type and fills the visit card
 * from it. Tapping a card opens a detail fragment through AppScope, and setData swaps the list and
 * beat ids, then redraws every row.
 */
package com.renroza.salesdiary.visits;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.beatschedule.ItemTouchHelperAdapter;
import com.renroza.salesdiary.beatschedule.ItemTouchHelperViewHolder;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencerDetails;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.lead.LeadDetails;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.meets.MeetsDetails;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.OEDate;

import java.util.List;

import org.json.JSONObject;

public class VisitsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, ItemTouchHelperAdapter {

    /**
     * Replaced by setData, so click handlers and resource lookups use whichever context was passed
     * last.
     */
    Context context;
    LayoutInflater inflter;
    OEDataRow partnerRow = new OEDataRow();
    /**
     * Feature flags set from ModulesConfig in the constructor. A module installed or removed later
     * is only picked up by a new adapter instance.
     */
    boolean removal_approve = false , green_call = false , retailer_proximity = false;
    /**
     * Stay 0 until setData runs. The retailer click handler reads them at click time, so a later
     * setData changes what already-bound rows pass on.
     */
    int beatPlanID = 0 , beatScheduleID = 0;
    /**
     * Read once in the constructor, like the other feature flags.
     */
    boolean retailerTargetEnabled , otp_enabled , retailerStatusEnabled , simplifyUI;

    private final boolean feature_credit_limit;
    private boolean no_sales;
    private boolean strictVerifyRetailer;


    /**
     * Holds both meeting rows, marked by a true meet field, and visit rows keyed by partner_type.
     * It is replaced wholesale by setData.
     */
    public List<OEDataRow> meetings_list;
    boolean feature_retailer_visit_frequency;
    private final boolean  feature_return_indicator;
    private final boolean feature_program_type;
    private final boolean feature_daily_indicator;
    private final boolean feature_visit_indicator;
    private final boolean feature_retailer_sale_prediction;
    private final boolean feature_retailer_status;
    private final boolean feature_activate_suspended_retailer;
    private final boolean feature_sample_indicator;

    /**
     * Holds the application's zero_sale_days when that value is positive, and 90 otherwise. It
     * stays 0 if reading the application table throws.
     */
    int zero_sale_days;



    /**
     * Captures the context and list, then queries ModulesConfig once per feature. The results are
     * fixed for the life of this adapter.
     */
    public VisitsListAdapter(Context context , List<OEDataRow>  meetings_list){
        this.context = context;
        this.inflter = LayoutInflater.from(context);
        this.meetings_list = meetings_list;
        removal_approve = ModulesConfig.IsInstalled("feature_beat_retailer_remove_approve",context);
        green_call = ModulesConfig.IsInstalled("feature_greencall",context);
        retailer_proximity = ModulesConfig.IsInstalled("feature_delivery_distance",context);
        retailerTargetEnabled = ModulesConfig.IsInstalled("feature_retailer_target",context);
        otp_enabled = ModulesConfig.IsInstalled("feature_verify_retailer_with_otp",context);
        retailerStatusEnabled = ModulesConfig.IsInstalled("feature_retailer_status",context);
        simplifyUI = ModulesConfig.IsInstalled("feature_retailer_simple_ui",context);
        feature_credit_limit = ModulesConfig.IsInstalled("feature_credit_limit", context);
        no_sales = ModulesConfig.IsInstalled("feature_no_sales", context);
        strictVerifyRetailer = ModulesConfig.IsInstalled("feature_verify_retailer_strict", context);
        feature_retailer_visit_frequency = ModulesConfig.IsInstalled("feature_retailer_visit_frequency", context);
        feature_return_indicator = ModulesConfig.IsInstalled("feature_return_indicator", context);
        feature_program_type = ModulesConfig.IsInstalled("feature_program_type", context);
        feature_daily_indicator = ModulesConfig.IsInstalled("feature_daily_indicator", context);
        feature_visit_indicator = ModulesConfig.IsInstalled("feature_visit_indicator", context);
        feature_retailer_sale_prediction = ModulesConfig.IsInstalled("feature_retailer_sale_prediction", context);
        feature_retailer_status = ModulesConfig.IsInstalled("feature_retailer_status", context);
        feature_activate_suspended_retailer = ModulesConfig.IsInstalled("feature_activate_suspended_retailer", context);
        feature_sample_indicator = ModulesConfig.IsInstalled("feature_sample_indicator", context);

        // The fallback of 90 covers both an empty application table and a stored value of zero or
        // below. For example, a stored 30 gives 30, while a stored 0 or a missing field gives 90.
        try {
            // Only the first application row is consulted, even if several exist.
            List<OEDataRow> application = new ApplicationDB(context).select();
            if(application.size()>0){
                if(application.get(0).hasField("zero_sale_days") && application.get(0).getInt("zero_sale_days")>0){
                    zero_sale_days = application.get(0).getInt("zero_sale_days");
                }else
                    zero_sale_days = 90;
            }
            else
                zero_sale_days = 90;

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * One layout serves every row. The meeting card and the visit card are both inflated, and
     * binding decides which one is visible.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_retailer_visits_meets, parent, false);
        // viewType is passed through but not overridden anywhere shown, so RecyclerView's default
        // makes it 0 for every row.
        return new VHItem(view, context, viewType);
    }


    /**
     * Any exception while binding is printed and stops the rest of this row's binding. Views not
     * yet set keep what a recycled holder showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        try {
            final OEDataRow meetingItem = meetings_list.get(position);

            // A row counts as a meeting only when it has a meet field that reads true. Every other
            // row goes to the visit branch.
            if(meetingItem.hasField("meet") && meetingItem.getBoolean("meet")) {
                ((VHItem) holder).meetsCard.setVisibility(View.VISIBLE);
                ((VHItem) holder).visitsCard.setVisibility(View.GONE);
                ((VHItem) holder).meetName.setText(meetingItem.getString("name"));
                // user_name wins over config_json. If neither gives a name, the recycled view
                // keeps its earlier text.
                if(meetingItem.hasField("user_name")) {
                    ((VHItem) holder).userName.setText(meetingItem.getString("user_name"));
                } else if(meetingItem.hasField("config_json")) {
                    // created_by is read only when the JSON parses to a non-null object and
                    // contains that key.
                    JSONObject json = meetingItem.getJSON("config_json");
                    if(json != null && json.has("created_by"))
                        ((VHItem) holder).userName.setText(json.getString("created_by"));
                }

                // The time is converted to local time for display. It is blanked when absent so a
                // recycled card does not show a stale time.
                if(meetingItem.hasField("planned_time"))
                    ((VHItem) holder).dateTime.setText(OEDate.getDisplayDateTime(meetingItem.getLocalDateTime("planned_time")));
                else
                    ((VHItem) holder).dateTime.setText("");

                // status is upper-cased for display. It is not cleared when the field is missing.
                if(meetingItem.hasField("status"))
                    ((VHItem) holder).status.setText(meetingItem.getString("status").toUpperCase());

                ((VHItem) holder).meetsCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // MeetsDetails receives the meeting's own id under the key "id".
                        Bundle bundle = new Bundle();
                        bundle.putInt("id" , meetingItem.getInt("id"));
                        new AppScope(context).main().startChildFragment(new MeetsDetails(), bundle, true);
                    }
                });

            }
            else {

                ((VHItem)holder).meetsCard.setVisibility(View.GONE);
                ((VHItem)holder).visitsCard.setVisibility(View.VISIBLE);

                // partnerRow is an adapter field, not a local. It is cleared for each row and then
                // loaded for the partner types matched below. If a row has no partner_type or an
                // unmatched one, it stays empty. Lead-like types look up by
                // lead_id, not partner_id.
                partnerRow = new OEDataRow();
                if(meetingItem.hasField("partner_type") ){
                    if(meetingItem.getString("partner_type").equalsIgnoreCase("retailer")) {
                        partnerRow = new RetailerDB(context).select(meetingItem.getInt("partner_id"));
                    }else if(meetingItem.getString("partner_type").equalsIgnoreCase("supplier")){
                        partnerRow = new DistributorDB(context).select(meetingItem.getInt("partner_id"));
                    }else if(meetingItem.getString("partner_type").equalsIgnoreCase("influencer")){
                        partnerRow = new InfluencersDB(context).select(meetingItem.getInt("partner_id"));
                    }else if(meetingItem.getString("partner_type").equalsIgnoreCase("project")){
                        partnerRow = new ProjectsDB(context).select(meetingItem.getInt("partner_id"));
                    } else if ((meetingItem.getString("partner_type").equalsIgnoreCase("leads"))||(meetingItem.getString("partner_type").equalsIgnoreCase("lead"))||(meetingItem.getString("partner_type").equalsIgnoreCase("sale"))){
                        partnerRow = new LeadsDB(context).select(meetingItem.getInt("lead_id"));
                    }

                }


                // Landmark partners only lose the "Last order" label further down. The rest of the
                // card is bound the same way.
                boolean is_landmark = false;
                if(partnerRow.hasField("is_landmark") && partnerRow.getBoolean("is_landmark"))
                    is_landmark = true;

                // Any positive pending_delivery count shows the pending-delivery strip. Zero or a
                // missing field hides it.
                if(partnerRow.hasField("pending_delivery") && partnerRow.getInt("pending_delivery") > 0)
                    ((VHItem)holder).layoutPendingDelivery.setVisibility(View.VISIBLE);
                else
                    ((VHItem)holder).layoutPendingDelivery.setVisibility(View.GONE);

                ((VHItem) holder).tvSequenceNo.setText(partnerRow.getString("sequence"));

                ((VHItem) holder).retailerName.setText(partnerRow.getString("name"));

                // Landmarks hide the label. The other branch sets the text and shows the
                // label.
                if(!is_landmark) {
                    ((VHItem)holder).lastOrderText.setText("Last " + LabelConfigModel.SecondaryNewOrder + " : ");
                    ((VHItem)holder).lastOrderText.setVisibility(View.VISIBLE);
                } else
                    ((VHItem)holder).lastOrderText.setVisibility(View.GONE);

                // When proximity is off, the sequence number and name colors are not set here, so
                // they keep whatever the layout or a recycled bind left.
                if(retailer_proximity) {
                    // Coordinates go through toString before parsing, so both numeric and text
                    // values are accepted. A missing field counts as 0.0.
                    double partner_latitude = 0.0;
                    if(partnerRow.hasField("partner_latitude"))
                        partner_latitude = Double.parseDouble(partnerRow.get("partner_latitude").toString());

                    double partner_longitude = 0.0;
                    if(partnerRow.hasField("partner_longitude"))
                        partner_longitude = Double.parseDouble(partnerRow.get("partner_longitude").toString());

                    // Stays 0 when both coordinates are 0.0, so a partner with no location falls
                    // into the primary-color case below.
                    int distanceInMeters = 0;
                    if(partner_latitude != 0.0 || partner_longitude != 0.0) {

                        // The tracker is called with longitude first and latitude second.
                        distanceInMeters = MainActivity.getLocationTracker()
                                .getDistanceTo(partner_longitude,partner_latitude);
                    }



                    // Integer division turns meters into whole kilometres. For example, 499999 m
                    // gives 499 and keeps the primary color, while 500000 m gives 500 and uses the
                    // alert color. Any negative result from the tracker also uses the alert color.
                    if(distanceInMeters/1000 >= 500 || distanceInMeters < 0){
                        ((VHItem)holder).tvSequenceNo.setTextColor(context.getResources().getColor(R.color.colorAlertMessage));
                        ((VHItem) holder).retailerName.setTextColor(context.getResources().getColor(R.color.colorAlertMessage));
                    }else{
                        ((VHItem)holder).tvSequenceNo.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        ((VHItem) holder).retailerName.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    }

                }

                // Only this branch hides the class view. The branch with a class_type sets the
                // text and shows the view.
                if(partnerRow.hasField("class_type")) {
                    ((VHItem) holder).tvRetailerClass.setText(partnerRow.getString("class_type").toUpperCase());
                    ((VHItem) holder).tvRetailerClass.setVisibility(View.VISIBLE);
                }else
                    ((VHItem) holder).tvRetailerClass.setVisibility(View.GONE);

                ((VHItem) holder).tvAchieved.setVisibility(View.GONE);
                // Failures in the target block are caught here, so the address, status and click
                // handling below still get bound.
                try {
                    // The target bar shows only when the feature is on and the monthly target is
                    // above 0. This also keeps the division below from dividing by zero.
                    if (retailerTargetEnabled && partnerRow.hasField("retailer_monthly_target") && partnerRow.getInt("retailer_monthly_target") > 0) {
                        // This writes a 0 into partnerRow itself, so the achievement reads as 0
                        // instead of being absent.
                        if (!partnerRow.hasField("retailer_monthly_achievement"))
                            partnerRow.put("retailer_monthly_achievement", 0);

                        ((VHItem) holder).layoutPC.setVisibility(View.VISIBLE);
                        // Achievement as a percentage of target. For example, 45000 against 50000
                        // gives 90.0. The text views show the integer values while the bar uses
                        // this double.
                        double productivity = (double) partnerRow.getDouble("retailer_monthly_achievement") / (double) partnerRow.getDouble("retailer_monthly_target") * 100;
                        ((VHItem) holder).tvAchievementText.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(partnerRow.getInt("retailer_monthly_achievement")));
                        ((VHItem) holder).tvMonthlyTargetText.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(partnerRow.getInt("retailer_monthly_target")));

                        ((VHItem) holder).progressPC.setProgress((float) productivity);

                        // Bands are strict. 90 is green and 60 is yellow, while exactly 50 falls
                        // to red, because only values above 50 are yellow and only values above 80
                        // are green.
                        if (productivity > 80) {
                            ((VHItem) holder).progressPC.setProgressColor(context.getResources().getColor(R.color.colorGreen));
                            ((VHItem) holder).tvAchievementText.setTextColor(context.getResources().getColor(R.color.colorGreen));
                        } else if (productivity > 50) {
                            ((VHItem) holder).progressPC.setProgressColor(context.getResources().getColor(R.color.colorYellow));
                            ((VHItem) holder).tvAchievementText.setTextColor(context.getResources().getColor(R.color.colorYellow));
                        } else {
                            ((VHItem) holder).progressPC.setProgressColor(context.getResources().getColor(R.color.colorRed));
                            ((VHItem) holder).tvAchievementText.setTextColor(context.getResources().getColor(R.color.colorRed));
                        }
                    }

                    else
                        ((VHItem) holder).layoutPC.setVisibility(View.GONE);

                }catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Shown when none of the branches below finds a type field.
                String billable_type_name = "Type not set";

                // Suppliers always show the configured supplier label. Among lead types, only
                // "leads" reads the partner's own type field. Rows typed "lead" or "sale" go on to
                // the retailer_type and partner_type checks.
                if(!meetingItem.getString("partner_type").equalsIgnoreCase("supplier")) {
                    // The label is upper-cased here and then re-capitalized word by word when set
                    // on the view.
                    if (meetingItem.getString("partner_type").equalsIgnoreCase("leads") && partnerRow.hasField("type"))
                        billable_type_name = partnerRow.getString("type").toUpperCase();
                    else if (partnerRow.hasField("retailer_type"))
                        billable_type_name = new PartnerTypeDB(context).select(partnerRow.getM2ORecord("retailer_type").getID()).getString("type").toUpperCase();
                    else if (partnerRow.hasField("partner_type"))
                        billable_type_name = partnerRow.getString("partner_type");

                }else
                    billable_type_name = LabelConfigModel.SupplierLabel;

                ((VHItem) holder).tvOutletType.setText(OEDataRow.capitalizeEveryWord(billable_type_name));

                ((VHItem) holder).layoutProgramType.setVisibility(View.GONE);
                ((VHItem) holder).tvProgramType.setVisibility(View.GONE);
                ((VHItem) holder).outletTypeIndicator.setVisibility(View.GONE);
                ((VHItem) holder).layoutStatus.setVisibility(View.GONE);

                // tvTarget is only written when purpose exists. Otherwise it keeps the text from
                // any earlier bind.
                if(meetingItem.hasField("purpose"))
                    ((VHItem) holder).tvTarget.setText(meetingItem.getString("purpose"));

                // Builds street, street2 and area name joined by " , ", and skips a separator when
                // nothing comes before. For example, street "12 Main" with area "North" and no
                // street2 gives "12 Main , North".
                String address = "";

                if (partnerRow.hasField("street"))
                    address = address + partnerRow.getString("street");
                if (partnerRow.hasField("street2")) {
                    if (address.equals(""))
                        address = address + partnerRow.getString("street2");
                    else
                        address = address + " , " + partnerRow.getString("street2");
                }

                // The record is fetched before the field check. The area is appended only when the
                // field exists, the record and its value are non-null, and browse returns a row.
                OEM2ORecord area = partnerRow.getM2ORecord("area_id");
                if (partnerRow.hasField("area_id") && area != null  && partnerRow.getM2ORecord("area_id").getValue() != null &&  partnerRow.getM2ORecord("area_id").browse() != null) {
                    OEDataRow AreaDataRow = area.browse();
                    if (AreaDataRow.hasField("name")) {
                        if (address.equals(""))
                            address = address + AreaDataRow.getString("name");
                        else
                            address = address + " , " + AreaDataRow.getString("name");
                    }
                }

                ((VHItem) holder).tvRetailerAddress.setText(address);

                // Key outlets show a badge whose text is the configured KeyOutlet label in upper
                // case.
                if(partnerRow.getBoolean("key_outlet")){
                    ((VHItem) holder).key_outlet.setVisibility(View.VISIBLE);
                    ((VHItem) holder).keyOutletText.setText(LabelConfigModel.KeyOutlet.toUpperCase());
                }else {
                    ((VHItem) holder).key_outlet.setVisibility(View.GONE);
                }

                // visit_status is matched exactly and case-sensitively. "Ordered" shows the order
                // amount, "Zero Sales" shows the activity name in tvAuthorize, and any other value
                // hides both and grays tvDistance.
                if(partnerRow.getString("visit_status").equals("Ordered")){
                    ((VHItem) holder).layoutAmount.setVisibility(View.VISIBLE);
                    ((VHItem) holder).tvAmount.setText(partnerRow.getString("order_taken"));
                    ((VHItem) holder).tvAuthorize.setVisibility(View.GONE);
                    ((VHItem) holder).tvDistance.setTextColor(context.getResources().getColor(R.color.colorPink));
                    // The green-call badge needs both the module flag and a true green_call on the
                    // partner. Otherwise it is hidden.
                    if(green_call ){
                        if(partnerRow.getBoolean("green_call"))
                            ((VHItem) holder).tvGreenCall.setVisibility(View.VISIBLE);
                        else
                            ((VHItem) holder).tvGreenCall.setVisibility(View.GONE);
                    }else
                        ((VHItem) holder).tvGreenCall.setVisibility(View.GONE);
                }else if(partnerRow.getString("visit_status").equals("Zero Sales")){
                    ((VHItem) holder).tvAuthorize.setText(partnerRow.getString("activity_name"));
                    ((VHItem) holder).tvDistance.setTextColor(context.getResources().getColor(R.color.colorPink));
                    ((VHItem) holder).layoutAmount.setVisibility(View.GONE);
                    ((VHItem) holder).tvAuthorize.setVisibility(View.VISIBLE);
                    ((VHItem) holder).tvGreenCall.setVisibility(View.GONE);
                }else{
                    ((VHItem) holder).tvDistance.setTextColor(context.getResources().getColor(R.color.colorGray));
                    ((VHItem) holder).layoutAmount.setVisibility(View.GONE);
                    ((VHItem) holder).tvAuthorize.setVisibility(View.GONE);
                    ((VHItem) holder).tvGreenCall.setVisibility(View.GONE);
                }


                ((VHItem)holder).smartBeatValuesLayout.setVisibility(View.GONE);
                ((VHItem)holder).divider.setVisibility(View.GONE);

                ((VHItem) holder).orderFreqValue.setVisibility(View.GONE);
                ((VHItem) holder).orderFreqText.setVisibility(View.GONE);
                ((VHItem) holder).orderFreqIcon.setVisibility(View.GONE);

                // A fixed label, not taken from LabelConfigModel. The frequency views it belongs
                // to are hidden just above.
                String text_txn = "Order Frequency";

                ((VHItem) holder).orderFreqText.setText(text_txn + " : ");

                ((VHItem) holder).retailer_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows typed "leads", "lead" or "sale" open lead details, matching the
                        // lead data they bind. Beat plan and schedule ids come from the
                        // last setData call and are 0 if it was never called.
                        if(meetingItem.hasField("partner_type") ){
                            if(meetingItem.getString("partner_type").equalsIgnoreCase("retailer")){
                                // Retailer actions get the retailer id plus the beat plan and
                                // schedule ids. The other partner types only get an "id" key.
                                Bundle bundle  = new Bundle();
                                bundle.putInt("retailer_id",meetingItem.getInt("partner_id"));
                                bundle.putInt("beat_schedule_id",beatScheduleID);
                                bundle.putInt("beat_plan_id",beatPlanID);

                                new AppScope(context).main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle , true);
                            }else if(meetingItem.getString("partner_type").equalsIgnoreCase("supplier")){
                                // Suppliers open the configurable distributor action screen, keyed
                                // by partner_id.
                                Bundle bundle  = new Bundle();
                                bundle.putInt("id",meetingItem.getInt("partner_id"));
                                new AppScope(context).main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle , true);
                            }else if(meetingItem.getString("partner_type").equalsIgnoreCase("influencer")){
                                Bundle bundle  = new Bundle();
                                bundle.putInt("id",meetingItem.getInt("partner_id"));
                                new AppScope(context).main().startChildFragment(new InfluencerDetails(), bundle , true);
                            }else if(meetingItem.getString("partner_type").equalsIgnoreCase("project")){
                                Bundle bundle  = new Bundle();
                                bundle.putInt("id",meetingItem.getInt("partner_id"));
                                new AppScope(context).main().startChildFragment(new ProjectDetails(), bundle , true);
                            }else if(meetingItem.getString("partner_type").equalsIgnoreCase("leads") || meetingItem.getString("partner_type").equalsIgnoreCase("lead") || meetingItem.getString("partner_type").equalsIgnoreCase("sale")){
                                // Lead details are keyed by lead_id, matching how the lead record
                                // was loaded for binding.
                                Bundle bundle  = new Bundle();
                                bundle.putInt("id",meetingItem.getInt("lead_id"));
                                new AppScope(context).main().startChildFragment(new LeadDetails(), bundle , true);
                            }
                        }
                    }
                });

                // This only hides the sale history. Nothing in this adapter sets it visible again,
                // so the layout's default decides when the flag is off.
                if(no_sales){

                    ((VHItem)holder).saleHistoryLayout.setVisibility(View.GONE);

                }

                // The sign of this interval picks the state label below, and the label only
                // changes for draft rows.
                int overdueDays = OEDate.getIntervalFromDays(meetingItem.getString("planned_time"));

                // A draft with a positive interval is marked OVERDUE and a draft with a negative
                // one is marked UPCOMING. An interval of exactly 0 falls to the plain state label.
                if(overdueDays > 0 && meetingItem.getString("state").equalsIgnoreCase("draft")){
                    ((VHItem) holder).tvRetailerId.setTextColor(context.getResources().getColor(R.color.pinkProgress));
                    ((VHItem) holder).tvRetailerId.setText("OVERDUE");
                }else if(overdueDays < 0 && meetingItem.getString("state").equalsIgnoreCase("draft")){
                    ((VHItem) holder).tvRetailerId.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                    ((VHItem) holder).tvRetailerId.setText("UPCOMING");
                }else{
                    // Only draft and completed get a color here. Other states show their name in
                    // whatever color the view already had.
                    if(meetingItem.getString("state").equalsIgnoreCase("draft"))
                        ((VHItem) holder).tvRetailerId.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    else if(meetingItem.getString("state").equalsIgnoreCase("completed"))
                        ((VHItem) holder).tvRetailerId.setTextColor(context.getResources().getColor(R.color.greenProgress));
                    ((VHItem) holder).tvRetailerId.setText(meetingItem.getString("state").toUpperCase());
                }


                ((VHItem)holder).layoutProductivity.setVisibility(View.GONE);
            }

        }catch (Exception e){
            e.printStackTrace();;
        }
    }



    /**
     * Returns the list size. The branch for 0 gives the same value as size().
     */
    @Override
    public int getItemCount() {

        if (meetings_list.size() > 0)
            return meetings_list.size();
        else
            return 0;

    }

    /**
     * Swaps the context, list and beat ids, rebuilds the inflater, then asks RecyclerView to
     * rebind every row so the cards reflect the new list.
     */
    public void setData(Context context , List<OEDataRow> meetings_list , int beatPlanID , int beatScheduleID){
        this.context = context;
        this.meetings_list = meetings_list;
        this.beatPlanID = beatPlanID;
        this.beatScheduleID = beatScheduleID;
        inflter = LayoutInflater.from(context);
        notifyDataSetChanged();
    }



    /**
     * Returns 0 for every position.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rows cannot be swiped away through the item touch helper.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Does nothing. Cards use their own listeners set in onBindViewHolder.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Reports every move as handled without reordering meetings_list or notifying the
     * RecyclerView.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return true;
    }

    /**
     * Dismissal does nothing to the list, which fits with swipe being disabled above.
     */
    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Caches every view of both the meeting and the visit card, so binding never has to search the
     * layout again.
     */
    public static class VHItem extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        CardView drag_card_view;
        TextView tvSequenceNo, tvRetailerId;
        TextView tvOutletCount;
        TextView retailerName,userName;
        TextView expRevenue;
        TextView tvOutlets,meetName,dateTime,status;
        TextView tvDescription;
        TextView tvTarget;
        Button btnReverse;
        TextView tvTotal;
        TextView tvRetailerClass;
        TextView tvDistance;

        /**
         * Looked up in the constructor and not written by the adapter's binding code.
         */
        View indicator1;
        View indicator2;
        View indicator3;
        View indicator4;
        View indicator5;
        View indicator6;

        /**
         * Used in the constructor to load the fonts for this holder.
         */
        Context static_context;
        TextView tvAuthorize;
        private TextView lastOrderValue;
        private TextView lastOrderText;
        TextView productivityPercent;
        private TextView orderFreqText;
        private TextView orderFreqValue;

        TextView tvRetailerAddress;

        LinearLayout layoutAmount;
        TextView tvAmount , tvGreenCall;

        TextView tvStatus;
        LinearLayout layoutStatus , layoutProgramType , layoutPendingDelivery;
        TextView tvProgramType;

        TextView tvOutletType;
        ImageView outletTypeIndicator;
        TextView note_txv;

        RelativeLayout key_outlet;
        TextView keyOutletText;

        LinearLayout smartBeatValuesLayout;
        LinearLayout saleHistoryLayout;
        View divider;
        TextView tvAchieved;
        LinearLayout layoutPC;
        TextView tvMonthlyTargetText, tvAchievementText;
        CardView retailer_card_view;
        LinearLayout visitsCard,meetsCard;
        ImageView orderFreqIcon;

        private RoundCornerProgressBar progressPC;
        LinearLayout layoutProductivity;


        /**
         * Resolves every view from the inflated card once, then applies fonts. updateTypeface
         * relies on the views it styles having been found first.
         */
        public VHItem(View itemView, Context static_context, int viewType) {
            super(itemView);
            this.static_context = static_context;
            visitsCard = (LinearLayout) itemView.findViewById(R.id.visitsCard);
            meetsCard = (LinearLayout) itemView.findViewById(R.id.meetsCard);
            meetName = (TextView) itemView.findViewById(R.id.meetName);
            userName = (TextView) itemView.findViewById(R.id.userName);
            dateTime = (TextView) itemView.findViewById(R.id.dateTime);
            status = (TextView) itemView.findViewById(R.id.status);
            orderFreqIcon = (ImageView)itemView.findViewById(R.id.orderFreqIcon);
            orderFreqText = itemView.findViewById(R.id.orderFreqText);

            divider =  itemView.findViewById(R.id.divider);

            retailer_card_view = (CardView) itemView.findViewById(R.id.retailer_card_view);

            tvSequenceNo = (TextView)itemView.findViewById(R.id.tvSequenceNo);
            retailerName = (TextView)itemView.findViewById(R.id.tvRetailerName);
            tvRetailerId = (TextView)itemView.findViewById(R.id.tvRetailerId);
            expRevenue = (TextView)itemView.findViewById(R.id.expRevenue);
            tvRetailerClass = (TextView)itemView.findViewById(R.id.tvRetailerClass);
            tvOutletType = (TextView)itemView.findViewById(R.id.tvOutletType);
            tvProgramType = (TextView)itemView.findViewById(R.id.tvProgramType);
            tvTarget = (TextView)itemView.findViewById(R.id.tvTarget);
            lastOrderValue = (TextView)itemView.findViewById(R.id.lastOrderValue);
            lastOrderText = (TextView)itemView.findViewById(R.id.lastOrderText);
            productivityPercent = (TextView)itemView.findViewById(R.id.productivityPercent);
            orderFreqValue = (TextView)itemView.findViewById(R.id.orderFreqValue);
            tvDescription = (TextView)itemView.findViewById(R.id.tvDescription);
            tvDistance = (TextView)itemView.findViewById(R.id.tvDistance);

            tvRetailerAddress = (TextView)itemView.findViewById(R.id.tvRetailerAddress);

            tvAuthorize = (TextView)itemView.findViewById(R.id.tvAuthorize);

            indicator1 = itemView.findViewById(R.id.indicator1);
            indicator2 = itemView.findViewById(R.id.indicator2);
            indicator3 = itemView.findViewById(R.id.indicator3);
            indicator4 = itemView.findViewById(R.id.indicator4);
            indicator5 = itemView.findViewById(R.id.indicator5);
            indicator6 = itemView.findViewById(R.id.indicator6);

            layoutAmount = (LinearLayout)itemView.findViewById(R.id.layoutAmount);
            tvAmount = (TextView)itemView.findViewById(R.id.tvAmount);
            tvGreenCall = (TextView)itemView.findViewById(R.id.tvGreenCall);
            layoutProgramType = (LinearLayout)itemView.findViewById(R.id.layoutProgramType);

            tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            layoutStatus = itemView.findViewById(R.id.layoutStatus);
            layoutPendingDelivery = (LinearLayout)itemView.findViewById(R.id.layoutPendingDelivery);

            outletTypeIndicator = (ImageView)itemView.findViewById(R.id.outletTypeIndicator);
            note_txv = (TextView) itemView.findViewById(R.id.note_txv);

            key_outlet = (RelativeLayout)itemView.findViewById(R.id.key_outlet);
            keyOutletText = (TextView)itemView.findViewById(R.id.keyOutletText);

            smartBeatValuesLayout = (LinearLayout)itemView.findViewById(R.id.smartBeatValuesLayout);
            saleHistoryLayout = (LinearLayout)itemView.findViewById(R.id.saleHistoryLayout);
            tvAchieved = itemView.findViewById(R.id.tvAchieved);
            layoutPC = itemView.findViewById(R.id.layoutPC);
            tvMonthlyTargetText = itemView.findViewById(R.id.tvMonthlyTargetText);
            tvAchievementText = itemView.findViewById(R.id.tvAchievementText);
            progressPC = (RoundCornerProgressBar) itemView.findViewById(R.id.progressPC);

            layoutProductivity = itemView.findViewById(R.id.layoutProductivity);

            updateTypeface(static_context);
        }
        /**
         * Loads three fonts from assets each time a holder is built. Each variable holds the file
         * passed to it: the one named Bold holds SemiBold, the one named Light holds Regular, and
         * the one named Regular holds Bold.
         */
        private void updateTypeface(Context context){
            Typeface quickSandTypefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface quickSandTypefaceLight = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface quickSandTypefaceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

            tvSequenceNo.setTypeface(quickSandTypefaceRegular);
            retailerName.setTypeface(quickSandTypefaceRegular);
            tvRetailerId.setTypeface(quickSandTypefaceBold);
            tvRetailerClass.setTypeface(quickSandTypefaceRegular);
            tvOutletType.setTypeface(quickSandTypefaceRegular);
            tvProgramType.setTypeface(quickSandTypefaceLight);
            tvTarget.setTypeface(quickSandTypefaceRegular);
            tvDescription.setTypeface(quickSandTypefaceLight);

            tvDistance.setTypeface(quickSandTypefaceBold);

            tvRetailerAddress.setTypeface(quickSandTypefaceLight);
            tvAuthorize.setTypeface(quickSandTypefaceBold);
            tvAmount.setTypeface(quickSandTypefaceRegular);
            tvGreenCall.setTypeface(quickSandTypefaceBold);

        }

        /**
         * Gives the dragged card a light gray background while the item touch helper has it
         * selected.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        /**
         * Restores a transparent background when the drag ends, undoing onItemSelected.
         */
        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }


}
