/*
 * Binds a list of TeamMembersModel records to RecyclerView cards that show each member's outlet,
 * visit, attendance, focus and sales figures, with many sections shown or hidden by ModulesConfig
 * feature flags. onBindViewHolder fills one VHItem, hands the percentages to the initProgress
 * helpers, initPlan and initProgressCoverage, and wires buttons that open other pages through
 * MainActivity.startChildFragment. Setting a member's attendance location follows a fixed chain.
 * The row button calls setDistributorLocation, which opens a LocationPicker with this adapter as
 * its target, and onLocationSelected then shows a proximity popup whose proceed button starts
 * UpdateAttendanceLocation. That chain shares adapter state: current_selected_user_id, the last
 * tapped row's button and map icon, and the popupShown flag.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.NoSaleAnalyticsFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.mapping.TrackList;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockList;
import com.renroza.salesdiary.util.Base64Helper;
import com.google.android.gms.maps.model.LatLng;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter is also the LocationPicker listener, so the picker dialog reports the chosen point
 * back through onLocationSelected. The Activity passed in must be a MainActivity, because
 * showLocationPickerDialog casts it to reach the fragment manager.
 */
public class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LocationPicker.LocationPickerListener {

        /**
         * Backing list, read by position on every bind and for every click handler; getItemCount
         * treats a null list as empty, while onBindViewHolder indexes it directly.
         */
        private List<TeamMembersModel> memberCards;
        /**
         * Layout resource id inflated for every row; it must contain every view id VHItem looks
         * up, since onBindViewHolder dereferences those views without null checks.
         */
        private int rowLayout;
        /**
         * Host activity, used for resources, toasts, database helpers, starting intents and
         * reaching MainActivity through AppScope.
         */
        private Activity mContext;
        SharedPreferences mPref;
        /**
         * Receives row clicks from VHItem.onClick; while it is null those clicks are ignored.
         */
        private ListItemClickListener listItemClickListener;
        /**
         * Feature flags read once in the constructor, so every row of one adapter instance gets
         * the same decision; no_sales also chooses which analytics page opens.
         */
        boolean no_sales,hideScheduleTarget;
        public interface ListItemClickListener {
                public void onItemClick(View v, int position);
        }

        /**
         * Proximity popup created by showAttendanceLocationPopup; its dismiss listener and buttons
         * refer back to this field.
         */
        PopupWindow attendancePopUpWindow;
        View mView;
        /**
         * Set from the tapped row just before the location picker opens, so
         * UpdateAttendanceLocation can restyle that row's button after the server accepts the new
         * location; it refers to the row tapped last.
         */
        private Button location_update_clicked_member_button;
        private ImageView navigate_clicked_member_button;
        /**
         * Member id stored in setDistributorLocation before the picker opens and read when the
         * popup's proceed button starts the update; 0 until a location is first requested.
         */
        public int current_selected_user_id = 0;
        /**
         * Holder for the server reply of the member analysis config lookup; replaced inside the
         * background callable.
         */
        OdooSyncResponse response;
        /**
         * Optional action run once when the popup is dismissed and then reset to null.
         */
        Callable<String> onDismissAction = null;
        /**
         * True while the proximity popup is open; a second request in that state is refused with a
         * toast, and the dismiss listener clears it.
         */
        boolean popupShown = false;

        /**
         * Holds every view of one member card so binding does not repeat findViewById for each
         * bind.
         */
        public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {

                /**
                 * Numbers and captions for the card; most numeric ones are filled in
                 * onBindViewHolder with either a formatted value or the literal 0.
                 */
                private TextView tvTeamName, tvMobile, tvCoverage, tvCoverageText, tvSalesHeading, tvPlan, tvSecondarySalesTarget, tvSecondarySalesPerformance, tvSecondaySalesPercentage, tvPrimarySalesPercentage,tvTertiarySalesPercentage, tvPrimarySalesPerformance, tvPrimarySalesTarget, tvTeamHirarchy, tvTotalMembers, tvTotalMembersText, tvDistributors, tvDistributorsText, tvBeats, tvBeatsText, tvChildTeam, tvChildTeamText, tvViewMore, tvRole, tvRegional,tvTertiarySalesPerformance,tvTertiarySalesTarget,tvGreenCall,tvGreenCallText,tvMonthlyTarget,tvMonthlyTargetText,tvPresent,tvPresentText,tvLeave,tvLeaveText,tvAbsent,tvAbsentText,tvWeeklyOff,tvWeeklyOffText,tvTotalCountText,tvTotalCount,tvVisitedCount,tvVisitedCountText,tvProductiveCall,tvProductiveCallText,tvNotVisited,tvNotVisitedText,tvSheduleQty,tvSheduleQtyText,tvUnschOrder,tvUnschOrderText,tvUnschOrderQty,tvUnschOrderQtyText,tvFocusTarget,tvFocusTargetText,tvFocusAchieved,tvFocusAchievedText,tvRuq,tvRuqText;
                private ImageView ivMemberProfile, ivPhone,showLocation;
                private LinearLayout layoutHeader, layoutBody, layoutTeamStats, layout_targets, layoutPlan, callLyt, ordersDetails,recommended_uom;
                private ProgressBar progressSecondaySales, progressPrimarySales,progressTertiarySales;
                private Button btnActivities, btnTrack, btnAttendanceLocation,btnmemberAnlaysis;
                private ImageView ivViewMenu;
                private RelativeLayout relPrimary, relTertiary,orderQtyLayout,month_performance_lyt;
                private CardView member_card_view;

                /**
                 * Looks up all views once per inflated row; an id absent from rowLayout yields
                 * null here and fails later when that view is bound.
                 */
                public VHItem(View v) {
                        super(v);

                        tvTeamName=v.findViewById( R.id.tvTeamName );
                        tvMobile=v.findViewById( R.id.tvMobile );
                        tvCoverage=v.findViewById( R.id.tvCoverage );
                        tvCoverageText=v.findViewById( R.id.tvCoverageText );
                        tvSalesHeading=v.findViewById( R.id.tvSalesHeading );
                        tvPlan=v.findViewById( R.id.tvPlan );
                        //to show location
                        showLocation=v.findViewById(R.id.showLocation);

                        tvSecondarySalesTarget=v.findViewById( R.id.tvSecondarySalesTarget );
                        tvSecondarySalesPerformance=v.findViewById( R.id.tvSecondarySalesPerformance );
                        tvSecondaySalesPercentage=v.findViewById( R.id.tvSecondaySalesPercentage );
                        tvPrimarySalesPercentage=v.findViewById( R.id.tvPrimarySalesPercentage );
                        tvTertiarySalesPercentage=v.findViewById( R.id.tvTertiarySalesPercentage );
                        tvPrimarySalesPerformance=v.findViewById( R.id.tvPrimarySalesPerformance );
                        tvPrimarySalesTarget=v.findViewById( R.id.tvPrimarySalesTarget );
                        tvTeamHirarchy=v.findViewById( R.id.tvTeamHirarchy );

                        tvTotalMembers=v.findViewById( R.id.tvTotalMembers );
                        tvTotalMembersText=v.findViewById( R.id.tvTotalMembersText );
                        tvDistributors=v.findViewById( R.id.tvDistributors );
                        tvDistributorsText=v.findViewById( R.id.tvDistributorsText );
                        tvBeats=v.findViewById( R.id.tvBeats );
                        tvBeatsText=v.findViewById( R.id.tvBeatsText );
                        tvChildTeam=v.findViewById( R.id.tvChildTeam );
                        tvChildTeamText=v.findViewById( R.id.tvChildTeamText );
                        tvViewMore=v.findViewById( R.id.tvViewMore );
                        tvRole=v.findViewById( R.id.tvRole );
                        tvRegional=v.findViewById( R.id.tvRegional );


                        layoutTeamStats=v.findViewById( R.id.layoutTeamStats );
                        ordersDetails=v.findViewById( R.id.ordersDetails );

                        progressSecondaySales=v.findViewById( R.id.progressSecondaySales );
                        progressPrimarySales=v.findViewById( R.id.progressPrimarySales );
                        progressTertiarySales=v.findViewById( R.id.progressTertiarySales );

                        ivMemberProfile=v.findViewById( R.id.ivMemberProfile );
                        ivPhone=v.findViewById( R.id.ivPhone );

                        layoutHeader=v.findViewById( R.id.layoutHeader );
                        layoutBody=v.findViewById( R.id.layoutBody );

                        btnActivities=v.findViewById( R.id.btnActivities );
                        btnAttendanceLocation=v.findViewById(R.id.btnAttendanceLocation);
                        layoutPlan=v.findViewById( R.id.layoutPlan );
                        ivViewMenu=v.findViewById( R.id.ivViewMenu );

                        relPrimary=v.findViewById( R.id.relPrimary );
                        layout_targets=v.findViewById( R.id.layout_targets );
                        relTertiary=v.findViewById( R.id.relTertiary );
                        tvTertiarySalesPerformance=v.findViewById( R.id.tvTertiarySalesPerformance );
                        tvTertiarySalesTarget=v.findViewById( R.id.tvTertiarySalesTarget );
                        member_card_view = v.findViewById(R.id.member_card_view);

                        tvGreenCall=v.findViewById( R.id.tvGreenCall );
                        tvGreenCallText=v.findViewById( R.id.tvGreenCallText );
                        tvMonthlyTarget=v.findViewById( R.id.tvMonthlyTarget );
                        tvMonthlyTargetText=v.findViewById( R.id.tvMonthlyTargetText );
                        tvPresent=v.findViewById( R.id.tvPresent );
                        tvPresentText=v.findViewById( R.id.tvPresentText );
                        tvLeave=v.findViewById( R.id.tvLeave );
                        tvLeaveText=v.findViewById( R.id.tvLeaveText );
                        tvAbsent=v.findViewById( R.id.tvAbsent );
                        tvAbsentText=v.findViewById( R.id.tvAbsentText );
                        tvWeeklyOff=v.findViewById( R.id.tvWeeklyOff );
                        tvWeeklyOffText=v.findViewById( R.id.tvWeeklyOffText );
                        tvTotalCountText=v.findViewById( R.id.tvTotalCountText );
                        tvTotalCount=v.findViewById( R.id.tvTotalCount );
                        tvVisitedCount=v.findViewById( R.id.tvVisitedCount );
                        tvVisitedCountText=v.findViewById( R.id.tvVisitedCountText );
                        tvProductiveCall=v.findViewById( R.id.tvProductiveCall );
                        tvProductiveCallText=v.findViewById( R.id.tvProductiveCallText );
                        tvNotVisited=v.findViewById( R.id.tvNotVisited );
                        tvNotVisitedText=v.findViewById( R.id.tvNotVisitedText );
                        tvSheduleQty=v.findViewById( R.id.tvSheduleQty );
                        tvSheduleQtyText=v.findViewById( R.id.tvSheduleQtyText );
                        tvUnschOrder=v.findViewById( R.id.tvUnschOrder );
                        tvUnschOrderText=v.findViewById( R.id.tvUnschOrderText );
                        tvUnschOrderQty=v.findViewById( R.id.tvUnschOrderQty );
                        tvUnschOrderQtyText=v.findViewById( R.id.tvUnschOrderQtyText );
                        tvFocusTarget=v.findViewById( R.id.tvFocusTarget );
                        tvFocusTargetText=v.findViewById( R.id.tvFocusTargetText );
                        tvFocusAchieved=v.findViewById( R.id.tvFocusAchieved );
                        tvFocusAchievedText=v.findViewById( R.id.tvFocusAchievedText );
                        tvRuq=v.findViewById( R.id.tvRuq );
                        tvRuqText=v.findViewById( R.id.tvRuqText );
                        recommended_uom=v.findViewById( R.id.recommendedUom );
                        month_performance_lyt=v.findViewById(R.id.month_performance_lyt);
                        callLyt = v.findViewById( R.id.call_lyt);
                        btnTrack = v.findViewById( R.id.btnTrack);
                        orderQtyLayout = v.findViewById( R.id.orderQtyLayout);
                        btnmemberAnlaysis=v.findViewById( R.id.btnmemberAnlaysis );
                }

                @Override
                public void onClick(View view) {
                        // Passes the tapped view and this holder's position to the adapter's
                        // listener, only when one is set.
                        if (listItemClickListener != null) {
                                listItemClickListener.onItemClick(view, getPosition());
                        }
                }

        }

        /**
         * Stores the list and layout reference as given, so changes to the caller's list appear
         * after the adapter is notified.
         */
        public MemberAdapter(List<TeamMembersModel> memberCards, int rowLayout, Activity context,Boolean listener) {
                this.memberCards = memberCards;
                this.rowLayout = rowLayout;
                this.mContext = context;
                // Default shared preferences of the app, loaded for this adapter.
                mPref = PreferenceManager.getDefaultSharedPreferences(context);
                // These two flags are looked up once here; the other feature checks in
                // onBindViewHolder call ModulesConfig on every bind.
                this.no_sales= ModulesConfig.IsInstalled("feature_no_sales",mContext);
                this.hideScheduleTarget = ModulesConfig.IsInstalled("feature_hide_schedule_target",mContext);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView adds the row itself; the parent is
                // still passed so the row's layout params are resolved against it.
                View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
                return new VHItem(v);
        }

        /**
         * Fills one card from memberCards.get(position) in a fixed order: counts,
         * feature-dependent figures, name and phone, sales texts, then the percentage helpers,
         * then click handlers, team-lead styling and finally the no-sales hiding. Text and
         * visibility are set on every bind because RecyclerView reuses holders for other members.
         * The click handlers created here capture this position and read the member from the list
         * when tapped.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
                // Every holder comes from onCreateViewHolder, so the cast to VHItem holds.
                final VHItem item = (VHItem) viewHolder;
                item.tvTotalMembersText.setText( "Outlets" );
                // Outlet counts are written as plain integers, unlike most figures below that go
                // through CurrencyHelper's compact format.
                item.tvTotalMembers.setText( Integer.toString( memberCards.get( position ).getTotalOutlets() ) );
                item.tvChildTeamText.setText( "New" );
                item.tvChildTeam.setText( Integer.toString( memberCards.get( position).getNewOutlets() ) );
                item.tvBeats.setText( "Beats" );
                item.tvDistributors.setText( "Distributors" );

                //Set Distributors
                if (memberCards.get( position ).getDistributors()>0){
                        // Zero or negative counts print the literal 0 instead of a formatted
                        // number; the same rule is repeated for each figure below.
                        item.tvDistributors.setText( Integer.toString( memberCards.get( position ).getDistributors()) );
                }else {
                        item.tvDistributors.setText( "0"  );
                }
                //Set Beats
                if (memberCards.get( position ).getBeats()>0){
                        item.tvBeats.setText( Integer.toString( memberCards.get( position ).getBeats()) );
                }else {
                        item.tvBeats.setText( "0"  );
                }
                //Set green call
                if(ModulesConfig.IsInstalled("feature_greencall", mContext)) {
                        // Green call figure appears only when feature_greencall is installed;
                        // otherwise both its value and caption are hidden.
                        if (memberCards.get( position ).getGcc()>0){
                                item.tvGreenCall.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getGcc()) );
                        }else {
                                item.tvGreenCall.setText( "0"  );
                        }
                }else{
                        item.tvGreenCall.setVisibility(View.GONE);
                        item.tvGreenCallText.setVisibility(View.GONE);
                }

                //schedule quantity
                if (memberCards.get( position ).getScheduledQty()>0){
                        // Scheduled quantity uses the compact two-decimal format; it is hidden
                        // further down when report units are enabled.
                        item.tvSheduleQty.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getScheduledQty()) );
                }else {
                        item.tvSheduleQty.setText( "0"  );
                }
                //Unshced Order
                if (memberCards.get( position ).getUnSchOrder()>0){
                        // Unscheduled order value; the same figure is shown again in brackets next
                        // to secondary sales performance.
                        item.tvUnschOrder.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getUnSchOrder()) );
                }else {
                        item.tvUnschOrder.setText( "0"  );
                }

                // With report units enabled the unscheduled quantity comes from getUsruq,
                // otherwise from getUnschQty; either is passed through longValue() before
                // formatting, so a fractional amount such as 12.7 would be shown as 12.
                if(ModulesConfig.IsInstalled("feature_display_report_uom",mContext)){
                        if (memberCards.get( position ).getUsruq()>0){
                                item.tvUnschOrderQty.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getUsruq().longValue()) );
                        }else {
                                item.tvUnschOrderQty.setText( "0"  );
                        }
                }else {
                        //Unsched Order qty
                        if (memberCards.get( position ).getUnschQty()>0){
                                item.tvUnschOrderQty.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getUnschQty().longValue()) );
                        }else {
                                item.tvUnschOrderQty.setText( "0"  );
                        }

                }

                //Show Focus Details
                if (ModulesConfig.IsInstalled("feature_focus_product",mContext)){
                        // The focus target source depends on two flags: quantity mode with report
                        // units reads getFtruq, while quantity mode alone or value mode reads
                        // getFocusTarget.
                        if (ModulesConfig.IsInstalled("feature_focus_product_qty",mContext)) {
                                if(ModulesConfig.IsInstalled("feature_display_report_uom",mContext)){
                                        if (memberCards.get( position ).getFtruq()>0){
                                                        item.tvFocusTarget.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getFtruq().longValue()) );
                                        }else {
                                                item.tvFocusTarget.setText( "0"  );
                                        }
                                }else {
                                        if (memberCards.get(position).getFocusTarget() > 0) {
                                                item.tvFocusTarget.setText(CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get(position).getFocusTarget()));
                                        } else {
                                                item.tvFocusTarget.setText("0");
                                        }
                                }
                        }else {
                                if (memberCards.get( position ).getFocusTarget()>0){
                                        item.tvFocusTarget.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getFocusTarget()) );
                                }else {
                                        item.tvFocusTarget.setText( "0"  );
                                }
                        }
                        //Focus Achieved
                        if (ModulesConfig.IsInstalled("feature_focus_product_qty",mContext)) {
                                // Focus achieved follows the same choice as the target: report
                                // units read getFaruq, plain quantity mode reads
                                // getFocusAchievedQty, and value mode, when
                                // feature_focus_product_qty is absent, reads
                                // getFocusAchievedValue.
                                if(ModulesConfig.IsInstalled("feature_display_report_uom",mContext)){
                                        if (memberCards.get( position ).getFaruq()>0){
                                                        item.tvFocusAchieved.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getFaruq().longValue()) );
                                        }else {
                                                item.tvFocusAchieved.setText( "0"  );
                                        }
                                }else {
                                        if (memberCards.get(position).getFocusAchievedQty() > 0) {
                                                item.tvFocusAchieved.setText(CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get(position).getFocusAchievedQty()));
                                        } else {
                                                item.tvFocusAchieved.setText("0");
                                        }
                                }
                        }else{
                                if (memberCards.get( position ).getFocusAchievedValue()>0){
                                        item.tvFocusAchieved.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getFocusAchievedValue()) );
                                }else {
                                        item.tvFocusAchieved.setText( "0"  );
                                }
                        }
                }else{
                        // Without feature_focus_product both focus figures and their captions are
                        // removed from the card.
                        item.tvFocusTarget.setVisibility(View.GONE);
                        item.tvFocusTargetText.setVisibility(View.GONE);
                        item.tvFocusAchieved.setVisibility(View.GONE);
                        item.tvFocusAchievedText.setVisibility(View.GONE);
                }


                //Set Present
                if (memberCards.get( position ).getPresent()>0){
                        // Attendance days and visit counts use the same compact number format as
                        // sales amounts.
                        item.tvPresent.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getPresent()) );
                }else {
                        item.tvPresent.setText( "0"  );
                }
                //Set coveredOutlets
                if (memberCards.get( position ).getCoveredOutlets()>0){
                        item.tvVisitedCount.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getCoveredOutlets()) );
                }else {
                        item.tvVisitedCount.setText( "0"  );
                }
                //Set NV
                if (memberCards.get( position ).getNv()>0){
                        // Not-visited, SRC and productive call figures follow the same zero rule;
                        // getSrc is also the denominator of the coverage percentage computed in
                        // initProgressCoverage.
                        item.tvNotVisited.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getNv()) );
                }else {
                        item.tvNotVisited.setText( "0"  );
                }
                //Set SRC
                if (memberCards.get( position ).getSrc()>0){
                        item.tvTotalCount.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getSrc()) );
                }else {
                        item.tvTotalCount.setText( "0"  );
                }
                //Set PC
                if (memberCards.get( position ).getPc()>0){
                        item.tvProductiveCall.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getPc()) );
                }else {
                        item.tvProductiveCall.setText( "0"  );
                }
                //Set leave
                if (memberCards.get( position ).getLeave()>0){
                        // Leave, absent and weekly-off days complete the attendance block next to
                        // present days.
                        item.tvLeave.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getLeave()) );
                }else {
                        item.tvLeave.setText( "0"  );
                }
                //Set Absent
                if (memberCards.get( position ).getAbsent()>0){
                        item.tvAbsent.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getAbsent()) );
                }else {
                        item.tvAbsent.setText( "0"  );
                }
                //Set weeklyOff
                if (memberCards.get( position ).getWeeklyOff()>0){
                        item.tvWeeklyOff.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getWeeklyOff()) );
                }else {
                        item.tvWeeklyOff.setText( "0"  );
                }
                //Show Target from Monthly Performance
                if (ModulesConfig.IsInstalled("feature_monthly_performance",mContext)){
                        // The monthly target is shown only when the member has working days
                        // recorded; with none it prints 0 whatever the target is. INVISIBLE keeps
                        // the block's space in the layout when the feature is off, unlike the GONE
                        // used elsewhere.
                        item.month_performance_lyt.setVisibility(View.VISIBLE);
                        if (memberCards.get( position ).getTotal_working_days()>0){
                                item.tvMonthlyTarget.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getMonthlyTarget()) );
                        }else {
                                item.tvMonthlyTarget.setText( "0"  );
                        }
                }else{
                        item.month_performance_lyt.setVisibility(View.INVISIBLE);
                }
                //Set Level in Team Activities page
                if(memberCards.get(position).getLevel()!=null&&!memberCards.get(position).getLevel().equals("")&&!memberCards.get(position).getLevel().equals("null")){
                        // The level label is hidden when the value is null, empty or the literal
                        // string null.
                        item.tvRegional.setText(memberCards.get(position).getLevel());
                        item.tvRegional.setVisibility(View.VISIBLE);
                }else{
                        item.tvRegional.setVisibility(View.GONE);
                }

                //Set Recommended UOM
                if (ModulesConfig.IsInstalled("feature_display_report_uom",mContext)){
                        // Report-unit mode replaces the scheduled quantity with the recommended
                        // unit block, whose value from getRUQ is also passed through longValue();
                        // without the feature only the RUQ value and caption are hidden.
                        item.tvSheduleQty.setVisibility(View.GONE);
                        item.tvSheduleQtyText.setVisibility(View.GONE);
                        item.recommended_uom.setVisibility(View.VISIBLE);
                        if (memberCards.get( position ).getRUQ()>0){
                                item.tvRuq.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getRUQ().longValue()) );
                        }else {
                                item.tvRuq.setText( "0"  );
                        }
                }else{
                        item.tvRuq.setVisibility(View.GONE);
                        item.tvRuqText.setVisibility(View.GONE);
                }

                item.tvTeamName.setText( memberCards.get( position ).getMemberName() );
                // Cleared first so a recycled row never keeps the dial action of a member it
                // showed before; it is set again only when this member has a number and is not the
                // signed-in user.
                item.callLyt.setOnClickListener( null );
                // A phone number counts as present unless it is empty or the literal string null;
                // otherwise the number and the phone icon are hidden.
                if (!memberCards.get( position ).getPhoneNo().equals( "" )  && !memberCards.get( position ).getPhoneNo().equals(null) && !memberCards.get( position ).getPhoneNo().equals("null") ) {
                        item.tvMobile.setText( memberCards.get( position ).getPhoneNo() );
                        item.tvMobile.setVisibility( View.VISIBLE );
                        item.ivPhone.setVisibility( View.VISIBLE );

                        //Make a call to the member
                        if (memberCards.get( position ).getMemberId()== OEUser.current(mContext).getUserId()){}else {
                                // No dial action is attached on the signed-in user's own card. The
                                // tap goes through SingleClickListener and opens a confirmation
                                // dialog that must be accepted first.
                                item.callLyt.setOnClickListener( new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) throws Exception {

                                                // Title and message name the member; only the
                                                // positive button's handler goes on to dial.
                                                BaseFragment.ShowCancellableAlertDialog( mContext, "Contact " + memberCards.get( position ).getMemberName(), "Are you sure you want to contact " + memberCards.get( position ).getMemberName() + "?", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        /* User chose YES */
                                                                String phone_number = memberCards.get( position ).getPhoneNo();

                                                                // ACTION_DIAL opens the dialer with the number
                                                                // filled in; the user still places the call. A
                                                                // failure to start it is reported in a toast that
                                                                // includes the number.
                                                                try {
                                                                        Intent call = new Intent( Intent.ACTION_DIAL, Uri.parse( "tel:" + phone_number ) );
                                                                        mContext.startActivity( call );

                                                                } catch (Exception e) {
                                                                        Toast.makeText( mContext, "Failed to make the call to : " + phone_number, Toast.LENGTH_SHORT ).show();
                                                                }
                                                        }
                                                } );
                                        }
                                } );
                        }

                } else {
                        item.tvMobile.setVisibility( View.GONE );
                        item.ivPhone.setVisibility( View.GONE );
                }

                // Performance shows the amount followed by the unscheduled order amount in
                // brackets when that is positive; each part is formatted separately by
                // CurrencyHelper.
                if(memberCards.get( position ).getSecondarySalesPerformance()>0){
                        if (memberCards.get( position ).getUnSchOrder()>0){
                                item.tvSecondarySalesPerformance.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getSecondarySalesPerformance()) + "" +"("+ CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getUnSchOrder())+")" );
                        }else{
                                item.tvSecondarySalesPerformance.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getSecondarySalesPerformance()) + ""  );
                        }

                }else {
                        item.tvSecondarySalesPerformance.setText( "0" );
                }


                // Two target fields are combined: with a sales target of 500 and a secondary
                // target of 300 the text is 500/300, with only the secondary target 300 it is 300,
                // and with neither above zero it is 0. These numbers are printed raw, not through
                // CurrencyHelper.
                if ((memberCards.get( position ).getSecondarySalesTarget() <= 0) && memberCards.get( position ).getSecondaryTarget() <= 0) {
                        item.tvSecondarySalesTarget.setText( "0" );
                } else {
                        String targetNumbers = "";
                        if (memberCards.get( position ).getSecondarySalesTarget() > 0) {
                                targetNumbers = memberCards.get( position ).getSecondarySalesTarget() + "";
                                if (memberCards.get( position ).getSecondaryTarget() > 0) {
                                        targetNumbers = targetNumbers + "/" + memberCards.get( position ).getSecondaryTarget();
                                }
                        } else {
                                targetNumbers = memberCards.get( position ).getSecondaryTarget() + "";
                        }

                        item.tvSecondarySalesTarget.setText( targetNumbers );
                }
                // The percentage and colours come from initProgressSecondary, which uses
                // getSecondarySalesTarget alone as the target.
                initProgressSecondary( viewHolder, position );

                // Primary and tertiary rows are visible only when their order modules are
                // installed; their amounts are formatted here and the progress helpers colour
                // them.
                if ( ModulesConfig.IsInstalled( "module_primary_order",mContext ) ) {
                        item.relPrimary.setVisibility( View.VISIBLE );
                        item.tvPrimarySalesPerformance.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getPrimarySalesPerformance()) + "" );
                        item.tvPrimarySalesTarget.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getPrimarysalesTarget()) + "" );
                        initProgressPrimary( viewHolder, position );
                }else {
                        item.relPrimary.setVisibility(View.GONE);
                }
                // For Tertiary Order
                if ( ModulesConfig.IsInstalled( "module_tertiary_order",mContext ) ) {
                        // Tertiary amounts come from getTerAch and getTerTarget, the same fields
                        // initProgressTertiary reads.
                        item.relTertiary.setVisibility( View.VISIBLE );
                        item.tvTertiarySalesPerformance.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getTerAch()) + "" );
                        item.tvTertiarySalesTarget.setText( CurrencyHelper.getTwoDecimalCompactDisplay(memberCards.get( position ).getTerTarget()) + "" );
                        initProgressTertiary( viewHolder, position );
                }else {
                        item.relTertiary.setVisibility(View.GONE);
                }
                // Coverage and plan percentages run for every member regardless of feature flags.
                initProgressCoverage( viewHolder, position );
                initPlan( viewHolder, position );

                //Used for Hiding and Showing the performance details of member
                item.layoutBody.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Tapping the body toggles the stats block: collapsing resets the
                                // arrow to 0 degrees and the text to Show Details, expanding turns
                                // the arrow 180 degrees and shows Hide Details.
                                if (((VHItem) viewHolder).layoutTeamStats.getVisibility() == View.VISIBLE) {
                                        ((VHItem) viewHolder).layoutTeamStats.setVisibility( View.GONE );
                                        ((VHItem) viewHolder).ivViewMenu.setRotation( 0 );
                                        ((VHItem) viewHolder).tvViewMore.setText( "Show Details" );
                                } else {
                                        ((VHItem) viewHolder).ivViewMenu.setRotation( 180 );
                                        ((VHItem) viewHolder).tvViewMore.setText( "Hide Details" );
                                        ((VHItem) viewHolder).layoutTeamStats.setVisibility( View.VISIBLE );
                                }
                        }
                } );
                // Every bind starts collapsed, so a recycled holder that was expanded for another
                // member does not open this member's stats.
                item.layoutTeamStats.setVisibility( View.GONE );

                //To show the beat history of the member
                item.btnActivities.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                ((VHItem) viewHolder).member_card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));
                                // The card is tinted with colorOnAction before the beat history
                                // page opens for this member, with called_from set to team_page.
                                Bundle args = new Bundle();
                                args.putInt( "member_id", memberCards.get( position ).getMemberId() );
                                args.putString( "called_from", "team_page" );
                                AppScope as = new AppScope( mContext );
                                MainActivity ma = as.main();
                                ma.startChildFragment( new BeatHistoryPage(), args, true );
                        }
                } );

                //To track the member track list page
                item.btnTrack.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                ((VHItem) viewHolder).member_card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));
                                // The track list page receives the member as salesman_id; a
                                // failure to open it is only printed.
                                try{
                                        Bundle b = new Bundle();
                                        b.putInt( "salesman_id",memberCards.get( position ).getMemberId() );

                                        AppScope as = new AppScope( mContext );
                                        MainActivity ma = as.main();
                                        ma.startChildFragment(new TrackList(), b, true);
                                }catch (Exception e){
                                        e.printStackTrace();
                                }

                        }
                } );
                //Set member attendance Location
                if (ModulesConfig.IsInstalled( "feature_set_attendance_location",mContext )) {
                        //Dont Allow to set Attendance Location of login user
                        if (memberCards.get( position ).getMemberId() == OEUser.current(mContext).getUserId()) {
                                // The signed-in user cannot set their own attendance location, so
                                // the button is hidden on that card.
                                item.btnAttendanceLocation.setVisibility( View.GONE );
                        } else {
                                item.btnAttendanceLocation.setVisibility( View.VISIBLE );
                                // The handler is attached only on cards of other members.
                                item.btnAttendanceLocation.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                                // The row's button and map icon are stored in
                                                // adapter fields before the picker opens, because
                                                // the result arrives later and
                                                // UpdateAttendanceLocation restyles them then.
                                                location_update_clicked_member_button = ((VHItem) viewHolder).btnAttendanceLocation; //for adapter
                                                navigate_clicked_member_button = ((VHItem) viewHolder).showLocation ;
                                                setDistributorLocation(memberCards.get(position).getMemberId());
                                        }
                                } );
                        }

                        // Show location navigation option
                        if(memberCards.get( position ).att_lat != 0.0 && memberCards.get( position ).att_long != 0.0){
                                // Both coordinates must be non-zero for a location to count as
                                // set; then the button reads Edit Location in green and the map
                                // icon opens that point. Otherwise it reads Set Location in red
                                // and the icon is hidden.
                                item.btnAttendanceLocation.setText("Edit Location");
                                item.btnAttendanceLocation.setTextColor(mContext.getResources().getColor(R.color.white));
                                item.btnAttendanceLocation.setBackgroundResource(R.drawable.green_rounded);

                                item.showLocation.setVisibility( View.VISIBLE );
                                item.showLocation.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                try{
                                                        // Builds a maps query of the form loc:lat,long with
                                                        // the member name in brackets as the pin label, and
                                                        // pins the intent to the maps app's MapsActivity; if
                                                        // that activity cannot be started the exception is
                                                        // only printed.
                                                        String longitude   =  "http://maps.google.com/maps?q=loc:"+ memberCards.get(position).att_lat+ ","+ memberCards.get(position).att_long + " ("+ memberCards.get(position).getMemberName() +")";
                                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(longitude));
                                                        intent.setClassName("com.google.android.apps.maps",
                                                                "com.google.android.maps.MapsActivity");
                                                        mContext.startActivity(intent);
                                                }catch (Exception e){
                                                        e.printStackTrace();
                                                }
                                        }
                                } );
                        }else{
                                item.btnAttendanceLocation.setText("Set Location");
                                item.showLocation.setVisibility( View.GONE );
                                item.btnAttendanceLocation.setTextColor(mContext.getResources().getColor(R.color.white));
                                item.btnAttendanceLocation.setBackgroundResource(R.drawable.red_rounded);
                        }
                }else{
                        // With feature_set_attendance_location absent the button is hidden for
                        // every member.
                        item.btnAttendanceLocation.setVisibility( View.GONE );
                }

                item.layoutPlan.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                ((VHItem) viewHolder).member_card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));
                                // The plan area opens this member's monthly plan page after
                                // tinting the card.
                                Bundle args = new Bundle();
                                args.putInt( "member_id", memberCards.get( position ).getMemberId() );
                                AppScope as = new AppScope( mContext );
                                MainActivity ma = as.main();
                                ma.startChildFragment( new MonthlyPlan(), args, true );
                        }
                } );

               //To show member analysis
                item.btnmemberAnlaysis.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                ((VHItem) viewHolder).member_card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));
                                // Member analysis always receives member_id, team_id 0 and
                                // call_from_team true; which page opens depends on the application
                                // config checked next.
                                Bundle b = new Bundle();
                                b.putInt( "member_id",memberCards.get( position ).getMemberId() );
                                b.putInt( "team_id",0 );
                                b.putBoolean( "call_from_team",true );
                                ApplicationDB appDB;
                                List<OEDataRow> applicationRec = null;
                                // A failure reading the local application table leaves
                                // applicationRec null, which falls through to the standard or
                                // no-sales analytics page.
                                try {
                                        appDB = new ApplicationDB(mContext);
                                        applicationRec = appDB.select();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }

                                // The custom analysis path is taken only when the first local
                                // application row has config_json with an analysis key. The
                                // member's own config is then fetched from the server by the
                                // member's role.
                                if(applicationRec != null && applicationRec.size() > 0 && applicationRec.get(0).hasField("config_json") && applicationRec.get(0).getJSON("config_json").has("analysis")){
                                        response = new OdooSyncResponse();
                                        // One-element array so the background callable can hand
                                        // its result to the follow-up callable; it stays empty
                                        // unless the server returns a usable config.
                                        String[] member_config_json = new String[]{""};
                                        // The helper is given a label, the work to run and a
                                        // follow-up callable that opens the page.
                                        BaseFragment.PerformBackGroundTask(mContext, "Fetching User Config", new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                        JSONObject data = new JSONObject();
                                                        // role_id is read from the member's row in the local
                                                        // users table and sent to get_app_for_user of
                                                        // device_applications.
                                                        data.put("role_id", new ResUsersDB(mContext).select(memberCards.get(position).getMemberId()).getM2ORecord("role_id").getID());
                                                        response = new AppScope(mContext).getServerInstance()
                                                                .callCustomMethod("device_applications", "get_app_for_user", data, null, null, null, response);
                                                        // All of these must hold before the config is kept:
                                                        // a response with a result, a non-empty records
                                                        // array, and a config_json field on the first
                                                        // record; the text must then contain analysis
                                                        // somewhere in it.
                                                        if (response != null && response.get().result != null && ((JSONArray) response.get().result.get("records")).length() > 0 && ((JSONArray) response.get().result.get("records")).getJSONObject(0).has("config_json"))
                                                                if(((JSONArray) response.get().result.get("records")).getJSONObject(0).getString("config_json").contains("analysis"))
                                                                        member_config_json[0] = ((JSONArray) response.get().result.get("records")).getJSONObject(0).getString("config_json");
                                                        return null;
                                                }
                                        }, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                        // The custom analysis page opens only if a config
                                                        // was kept; otherwise the tap ends with no page
                                                        // opened.
                                                        if(!member_config_json[0].equalsIgnoreCase("")) {
                                                                b.putString( "config_json", member_config_json[0]);
                                                                new AppScope( mContext ).main().startChildFragment( new CustomAnalysisPage(), b, true );
                                                        }
                                                        return null;
                                                }
                                        });
                                }else if(no_sales) {
                                        // Without the custom path, no_sales picks the no-sale
                                        // analytics page, otherwise the standard analytics page.
                                        new AppScope( mContext ).main().startChildFragment( new NoSaleAnalyticsFragment(), b, true );
                                } else {
                                        new AppScope( mContext ).main().startChildFragment( new AnalyticsFragment(), b, true );
                                }
                        }
                } );

                // Highlight team leads and show the profile picture
                try {
                        // Team leads get the role label and a light blue header, other members a
                        // child-card header; member ids of zero or below skip the lookup. A
                        // database or image error is printed and the bind continues.
                        SalesTeamDB salesTeamDB = new SalesTeamDB( mContext );
                        if (memberCards.get( position ).getMemberId() > 0 && salesTeamDB.CheckisTeamLead( memberCards.get( position ).getMemberId() )) {
                                ((VHItem) viewHolder).tvRole.setVisibility( View.VISIBLE );
                                ((VHItem) viewHolder).layoutHeader.setBackgroundColor( mContext.getResources().getColor( R.color.asset_light_blue ) );
                        } else {
                                ((VHItem) viewHolder).tvRole.setVisibility( View.GONE );
                                ((VHItem) viewHolder).layoutHeader.setBackgroundColor( mContext.getResources().getColor( R.color.colorChildCard ) );
                        }
                        // A stored Base64 picture is decoded into the avatar; a null picture falls
                        // back to the default profile icon.
                        if (memberCards.get( position ).getProfilePic() != null)
                                ((VHItem) viewHolder).ivMemberProfile.setImageBitmap(Base64Helper.getBitmapImage(mContext,memberCards.get( position ).getProfilePic()) );
                        else
                                ((VHItem) viewHolder).ivMemberProfile.setImageDrawable( mContext.getResources().getDrawable( R.drawable.ic_profile_pic ) );

                } catch ( Exception e ) {
                        e.printStackTrace();
                }

                // Either flag removes order quantity, order details and targets from every card,
                // after their values have been filled above.
                if (no_sales || hideScheduleTarget){
                        item.orderQtyLayout.setVisibility( View.GONE );
                        item.ordersDetails.setVisibility( View.GONE );
                        item.layout_targets.setVisibility( View.GONE );

                }

        }

        /**
         * Fills the secondary sales percentage, bar and colours. Integer division truncates: 199
         * of 300 gives 19900 / 300 = 66%. With a target of 200, an achievement of 160 is 80% and
         * green, 110 is 55% and yellow, and 100 is exactly half and so red.
         */
        private void initProgressSecondary(RecyclerView.ViewHolder viewHolder, int position) {
                int totalTarget = memberCards.get( position ).getSecondarySalesTarget();
                int totalConverted = memberCards.get( position ).getSecondarySalesPerformance();

                // A zero achievement or target lands in the grey 0% branch, which also keeps the
                // division away from a zero target.
                if (totalTarget > 0 && totalConverted > 0) {
                        int percentage = (totalConverted * 100) / totalTarget;

                        String strPer = Math.round( percentage ) + "%";

                        double currentDay = Calendar.getInstance().get( Calendar.DAY_OF_MONTH );

                        double remainingDays = 31;
                        double expectedPercentage = Math.round( (currentDay * 100) / remainingDays );

                        ((VHItem) viewHolder).tvSecondaySalesPercentage.setText( strPer );
                        ((VHItem) viewHolder).progressSecondaySales.setProgress( percentage );

                        // Colours compare raw amounts against fractions of the target rather than
                        // the truncated percentage: 149 of 200 shows 74% in yellow, while 150 of
                        // 200 shows 75% in green.
                        if (totalConverted >= 0.75 * totalTarget) {
                                ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorGreen ) );
                                ((VHItem) viewHolder).progressSecondaySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorGreen ) ) );
                                ((VHItem) viewHolder).tvSecondarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorGreen ) );
                        } else if (totalConverted > 0.5 * totalTarget) {
                                ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorYellow ) );
                                ((VHItem) viewHolder).progressSecondaySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorYellow ) ) );
                                ((VHItem) viewHolder).tvSecondarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorYellow ) );
                        } else {
                                ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorRed ) );
                                ((VHItem) viewHolder).progressSecondaySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorRed ) ) );
                                ((VHItem) viewHolder).tvSecondarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorRed ) );
                        }
                } else {
                        ((VHItem) viewHolder).tvSecondaySalesPercentage.setText( "0%" );
                        ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorProgressBar ) );
                        ((VHItem) viewHolder).progressSecondaySales.setProgress( 0 );
                        ((VHItem) viewHolder).progressSecondaySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorProgressBar ) ) );
                        ((VHItem) viewHolder).tvSecondarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorRed ) );
                }
        }

        /**
         * Converts scheduled days into a plan percentage by frequency: Weekly divides by 6 days,
         * Monthly by 25, and any other frequency treats one day as 100%. Weekly with 3 days gives
         * 300 / 6 = 50%, Monthly with 20 gives 80%, and Weekly with 7 gives 116, which is shown as
         * 100%.
         */
        private void initPlan(RecyclerView.ViewHolder viewHolder, int position) {
                try {

                        String frequency = memberCards.get( position ).getFrequency();
                        int days = memberCards.get( position ).getScheduleDays();
                        // scheduleDay starts as the raw day count and is replaced by a percentage
                        // in each branch.
                        int scheduleDay = days;

                        int totalDays;

                        // A null frequency throws here; the catch below prints it and tvPlan keeps
                        // whatever text it had.
                        if (frequency.equals( "Weekly" )) {

                                totalDays = 6;

                                scheduleDay = (days * 100) / totalDays;
                        } else if (frequency.equals( "Monthly" )) {

                                totalDays = 25;

                                scheduleDay = (days * 100) / totalDays;
                        }else{
                                totalDays = 1;
                                scheduleDay = days * 100;
                        }

                        scheduleDay = Math.round( scheduleDay );
                        String plan;

                        // Capped at 100% and floored at 0% for zero or negative day counts.
                        if (scheduleDay >= 100) {
                                plan = "100%";
                        } else if (scheduleDay > 0) {
                                plan = scheduleDay + "%";
                        } else {
                                plan = "0%";
                        }

                        ((VHItem) viewHolder).tvPlan.setText( plan );

                } catch (Exception e) {

                        try {
                                e.printStackTrace();
                        } catch (Exception e1) {
                                e1.printStackTrace();
                        }
                }
        }

        /**
         * Same rules as the secondary helper, applied to the primary target and achievement:
         * truncated integer percentage, green from 75% of target, yellow above 50%, red otherwise,
         * and grey 0% when either figure is zero or below.
         */
        private void initProgressPrimary(RecyclerView.ViewHolder viewHolder, int position) {
                int totalTarget = memberCards.get( position ).getPrimarysalesTarget();
                int totalConverted = memberCards.get( position ).getPrimarySalesPerformance();

                if (totalTarget > 0 && (totalConverted > 0)) {
                        int percentage = (totalConverted * 100) / totalTarget;

                        String strPer = Math.round( percentage ) + "%";

                        ((VHItem) viewHolder).tvPrimarySalesPercentage.setText( strPer );
                        ((VHItem) viewHolder).progressPrimarySales.setProgress( percentage );

                        if (totalConverted >= 0.75 * totalTarget) {
                                ((VHItem) viewHolder).tvPrimarySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorGreen ) );
                                ((VHItem) viewHolder).progressPrimarySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorGreen ) ) );
                                ((VHItem) viewHolder).tvPrimarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorGreen ) );
                        } else if (totalConverted > 0.5 * totalTarget) {
                                ((VHItem) viewHolder).tvPrimarySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorYellow ) );
                                ((VHItem) viewHolder).progressPrimarySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorYellow ) ) );
                                ((VHItem) viewHolder).tvPrimarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorYellow ) );
                        } else {
                                ((VHItem) viewHolder).tvPrimarySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorRed ) );
                                ((VHItem) viewHolder).progressPrimarySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorRed ) ) );
                                ((VHItem) viewHolder).tvPrimarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorRed ) );
                        }
                } else {

                        ((VHItem) viewHolder).tvPrimarySalesPercentage.setText( "0%" );
                        ((VHItem) viewHolder).tvPrimarySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorProgressBar ) );
                        ((VHItem) viewHolder).progressPrimarySales.setProgress( 0 );
                        ((VHItem) viewHolder).progressPrimarySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorProgressBar ) ) );
                        ((VHItem) viewHolder).tvPrimarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorRed ) );
                }
        }

        /**
         * Tertiary version of the same calculation using getTerTarget and getTerAch; 45 of 60
         * gives 4500 / 60 = 75% and, being exactly 75% of target, green.
         */
        private void initProgressTertiary(RecyclerView.ViewHolder viewHolder, int position) {
                int totalTarget = memberCards.get( position ).getTerTarget();
                int totalConverted = memberCards.get( position ).getTerAch();

                if (totalTarget > 0 && (totalConverted > 0)) {

                        int percentage = (totalConverted * 100) / totalTarget;

                        String strPer = Math.round( percentage ) + "%";

                        ((VHItem) viewHolder).tvTertiarySalesPercentage.setText( strPer );
                        ((VHItem) viewHolder).progressTertiarySales.setProgress( percentage );

                        if (totalConverted >= 0.75 * totalTarget) {
                                ((VHItem) viewHolder).tvTertiarySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorGreen ) );
                                ((VHItem) viewHolder).progressTertiarySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorGreen ) ) );
                                ((VHItem) viewHolder).tvTertiarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorGreen ) );
                        } else if (totalConverted > 0.5 * totalTarget) {
                                ((VHItem) viewHolder).tvTertiarySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorYellow ) );
                                ((VHItem) viewHolder).progressTertiarySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorYellow ) ) );
                                ((VHItem) viewHolder).tvTertiarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorYellow ) );
                        } else {
                                ((VHItem) viewHolder).tvTertiarySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorRed ) );
                                ((VHItem) viewHolder).progressTertiarySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorRed ) ) );
                                ((VHItem) viewHolder).tvTertiarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorRed ) );
                        }
                } else {

                        ((VHItem) viewHolder).tvTertiarySalesPercentage.setText( "0%" );
                        ((VHItem) viewHolder).tvTertiarySalesPercentage.setTextColor( mContext.getResources().getColor( R.color.colorProgressBar ) );
                        ((VHItem) viewHolder).progressTertiarySales.setProgress( 0 );
                        ((VHItem) viewHolder).progressTertiarySales.setProgressTintList( ColorStateList.valueOf( mContext.getResources().getColor( R.color.colorProgressBar ) ) );
                        ((VHItem) viewHolder).tvTertiarySalesPerformance.setTextColor( mContext.getResources().getColor( R.color.colorRed ) );
                }
        }

        /**
         * Coverage is covered outlets over getSrc as a percentage, kept between 0% and 100%.
         * Covered 30 of 40 gives 75%; a getSrc of 0 with some covered outlets shows 100% without
         * dividing; nothing covered shows 0%.
         */
        private void initProgressCoverage(RecyclerView.ViewHolder viewHolder, int position) {
                if(memberCards.get( position ).getSrc()==0 && memberCards.get( position ).getCoveredOutlets()>0){
                        ((VHItem) viewHolder).tvCoverage.setText( "100%" );
                } else if (memberCards.get( position ).getSrc() > 0 && (memberCards.get( position ).getCoveredOutlets() > 0)) {
                        long percentage = Math.round((memberCards.get(position).getCoveredOutlets() * 100) / memberCards.get( position ).getSrc());
                        String strPer;
                        // Results of 100 or more, such as 45 covered out of 40, are shown as 100%.
                        if (percentage < 100) {
                                if (percentage > 0) {
                                        strPer = percentage + "%";
                                } else {
                                        strPer = "0%";
                                }
                        } else {
                                strPer = "100%";
                        }
                        ((VHItem) viewHolder).tvCoverage.setText( strPer );
                } else {
                        ((VHItem) viewHolder).tvCoverage.setText( "0%" );
                }
        }

        /**
         * A null list reports zero rows.
         */
        @Override
        public int getItemCount() {
                return memberCards != null ? memberCards.size() : 0;
        }

    // For Attendance Location Set Location in Popup
        private void setDistributorLocation(int user_id){
                // Uses the tracker's best known fix; if the lookup throws, location stays null and
                // is handled below as no fix.
                Location location = null;
                try {
                        location = LocationTracker.getInstance().getBestLocation();
                } catch (Exception e) {
                        e.printStackTrace();
                }

                double lat  = 0;
                double lon  = 0;

                if(location != null){
                        lat = location.getLatitude();
                        lon = location.getLongitude();
                }

                // The picker opens when at least one coordinate is non-zero. No fix leaves both at
                // 0 and ends in the toast.
                if (lat!=0 || lon!=0){
                        // The member id must be stored before the picker opens, since the popup's
                        // proceed button reads it later from this field.
                        current_selected_user_id = user_id;
                        showLocationPickerDialog(lat, lon);
                }else{
                        // The failure is also logged under the tag Member Adapter.
                        Toast.makeText(mContext,"Unable to Get Location Details,  Please try again after some time . . .",Toast.LENGTH_LONG).show();
                        Log.e("Member Adapter","Unable to Get Location Details");
                }
        }

        /**
         * Opens a LocationPicker centred on the given coordinates and registers this adapter as
         * its target, so the choice comes back through onLocationSelected. mContext must be a
         * MainActivity or the cast throws.
         */
        public void showLocationPickerDialog(double latitude, double longitude) {
                LocationPicker dlg = new LocationPicker(latitude, longitude,false);
                FragmentManager manager = ((MainActivity) mContext).getSupportFragmentManager();
                dlg.setTargetAdapter(this);
                dlg.show(manager, "LocationPicker");
        }

        /**
         * Opens the proximity popup 100 ms later rather than inside the picker's callback; a
         * Handler built without a looper argument posts to the looper of the calling thread.
         */
        @Override
        public void onLocationSelected(final LatLng loc) throws Exception {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                showAttendanceLocationPopup(loc);
                        }
                }, 100);
        }

        /**
         * Shows a full-screen popup asking for a proximity distance for the chosen point. Only one
         * may be open: while popupShown is true a toast is shown and nothing else happens, and the
         * dismiss listener resets the flag.
         */
        public void showAttendanceLocationPopup(LatLng loc){
                if(popupShown) {
                        Toast.makeText(mContext,"Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
                        return;
                }else {
                        popupShown = true;
                }
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because the PopupWindow hosts the view.
                mView =  layoutInflater.inflate(R.layout.attendance_location_popup, null);

                Button dismiss_location_button = mView.findViewById(R.id.dismiss);
                Button proceedButton = mView.findViewById(R.id.proceed);
                EditText proximityDistance = mView.findViewById(R.id.proximityDistance);

                // MATCH_PARENT in both directions with focusable true so the proximity field can
                // take keyboard input; outside touches dismiss it.
                attendancePopUpWindow = new PopupWindow(mView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
                attendancePopUpWindow.setOutsideTouchable(true);
                attendancePopUpWindow.setFocusable(true);
                attendancePopUpWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                // Dims the main frame by raising its foreground alpha to 220; the dismiss listener
                // sets it back to 0.
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);

                attendancePopUpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                                popupShown = false;
                                attendancePopUpWindow.dismiss();
                                // The optional action runs once and is cleared, so a later dismiss
                                // does not repeat it; its exceptions are printed.
                                if (onDismissAction != null) {
                                        try {
                                                onDismissAction.call();
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                        onDismissAction = null;
                                }
                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                        }
                });

                // Dismiss closes the popup through the same dismiss listener, which resets the
                // flag and the dimming.
                dismiss_location_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                attendancePopUpWindow.dismiss();
                        }
                });

                proceedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                try {
                                        // An empty proximity keeps the popup open with a toast;
                                        // any non-empty text is passed on as the proximity string.
                                        if (proximityDistance.getText().toString().equalsIgnoreCase("")) {
                                                Toast.makeText(mContext, "Kindly enter the proximity distance to the location in meters!!", Toast.LENGTH_SHORT).show();
                                        } else {
                                                TerritoryProductStockList.hideKeyboard(mContext, proximityDistance);

                                                String proximity = proximityDistance.getText().toString();
                                                // The upload runs on an AsyncTask with the member id
                                                // stored earlier and the picked point; the popup is
                                                // dismissed at once without waiting for the result.
                                                UpdateAttendanceLocation updateAttendanceLocation = new UpdateAttendanceLocation(mContext, current_selected_user_id, loc, proximity);
                                                updateAttendanceLocation.execute();
                                                attendancePopUpWindow.dismiss();
                                        }
                                } catch (Exception ex) {
                                        // Any exception here is printed and reported in a toast.
                                        ex.printStackTrace();
                                        Toast.makeText(mContext, "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                                }

                        }
                });
                // A further show call, centred, is queued on the drawer layout's message queue
                // after the popup was shown above.
                final MainActivity main = new AppScope(mContext).main();

                main.mDrawerLayout.post(new Runnable() {
                        @Override
                        public void run() {
                                attendancePopUpWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
                        }
                });
        }

        // Update Location for the user in User DB and server
        public class UpdateAttendanceLocation extends AsyncTask<Void, Void, Boolean> {

                /**
                 * Carries the member id, picked point and proximity text from the popup to the
                 * server and then to the local users table. The server request runs off the main
                 * thread; onPostExecute updates local data and the tapped row's views.
                 */
                Context mContext;
                int currentUserID;
                LatLng loc;
                String proximity;

                /**
                 * Captures everything the task needs, so a later change to
                 * current_selected_user_id does not affect an upload already started.
                 */
                public UpdateAttendanceLocation(Context context, int current_user_id, LatLng loc, String proximity) {
                        this.mContext = context;
                        this.currentUserID = current_user_id;
                        this.loc = loc;
                        this.proximity = proximity;
                }

                /**
                 * Sends userId, latitude, longitude and proximity to
                 * update_user_attendance_location. Returns true only when the result contains a
                 * success key, whose value is not read; no signed-in user, a missing result or any
                 * exception gives false.
                 */
                @Override
                protected Boolean doInBackground(Void... voids) {
                        try {
                                OEUser user = OEUser.current(mContext);
                                // Without a signed-in user no request is made and the task returns
                                // false.
                                if (user != null) {
                                        JSONObject args = new JSONObject();
                                        args.put("userId", currentUserID );
                                        args.put("latitude", loc.latitude);
                                        args.put("longitude", loc.longitude);
                                        args.put("proximity", proximity);
                                        // Fresh response holder that callMethod fills in.
                                        OdooSyncResponse response = new OdooSyncResponse();
                                        new ResUsersDB(mContext).callMethod("update_user_attendance_location",args , response);
                                        if (response.get() != null && response.get().result != null) {
                                                OdooResult result = response.get().result;
                                                if (result != null && result.has("success")) {
                                                        return true;
                                                } else {
                                                        return false;
                                                }
                                        }
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                        return false;
                }

                /**
                 * On success, stores the new coordinates and proximity in the member's local row
                 * so later binds see the location as set, shows a confirmation, then restyles the
                 * last tapped row's button and map icon. On false nothing is shown.
                 */
                @Override
                protected void onPostExecute(final Boolean set) {
                        super.onPostExecute(set);
                        // doInBackground returns only true or false, never null, so unboxing set
                        // here does not fail.
                        if (set) {
                                OEValues val = new OEValues();
                                val.put("attendace_lat", loc.latitude);
                                val.put("attendace_long", loc.longitude);
                                val.put("attendace_proximity",proximity);
                                try {
                                        // If the local update throws, the error is printed and no
                                        // success toast appears, but the row's views are still
                                        // restyled below.
                                        new ResUsersDB(mContext).update(val, currentUserID);
                                        Toast.makeText(mContext,"Attendance Location set successfully!",Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }

                                // Change the Text of the Button
                                if(location_update_clicked_member_button != null) {
                                        // Checked for null because these fields hold no view until
                                        // a row's location button has been tapped.
                                        location_update_clicked_member_button.setText("Edit Location");
                                        location_update_clicked_member_button.setTextColor(mContext.getResources().getColor(R.color.white));
                                        location_update_clicked_member_button.setBackgroundResource(R.drawable.green_rounded);
                                }

                                //Show the navigation icon
                                if(navigate_clicked_member_button != null){
                                        // Replaces the icon's listener so it opens the point just
                                        // saved.
                                        navigate_clicked_member_button.setVisibility( View.VISIBLE );
                                        navigate_clicked_member_button.setOnClickListener( new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                        try{
                                                                // Uses the coordinates just sent, labelled Member,
                                                                // since the model's att_lat and att_long are not
                                                                // changed by this task.
                                                                String longitude   =  "http://maps.google.com/maps?q=loc:"+ loc.latitude+ ","+ loc.longitude + " (Member)";
                                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(longitude));
                                                                intent.setClassName("com.google.android.apps.maps",
                                                                        "com.google.android.maps.MapsActivity");
                                                                mContext.startActivity(intent);
                                                        }catch (Exception e){
                                                                e.printStackTrace();
                                                        }
                                                }
                                        } );

                                }
                        }
                }
        }
}
