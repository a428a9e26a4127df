/*
 * Builds the home dashboard's beat cards: a RecyclerView adapter that binds each BeatModel in the
 * list to one inflated card view. Binding fills the header and last-visit figures, then takes one
 * of two paths chosen by the feature_no_sales flag read at construction. The sales path shows
 * visit counts, an order pie chart and a revenue progress bar. The no-sale path runs five chained
 * queries on beat_orders to sort the schedule's retailers into visit outcomes, storing the tallies
 * in adapter fields that each bind resets and fills before initPieChart reads them, so that call
 * must follow the counting loop. Tapping a card opens NewBeatScheduleRetailersList with the beat's
 * ids and totals in a Bundle.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.PreferenceManager;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;

/**
 * Declared over the generic ViewHolder type but only ever creates VHItem, which is why every bind
 * and helper casts holder to VHItem.
 */
public class BeatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callback type for item taps; setListItemClickListener keeps one instance of it.
     */
    public interface ListItemClickListener {
        void onItemClick(View view, int position);
    }

    private ListItemClickListener listItemClickListener;
    /**
     * Backing list; its size is the item count, and bind code and click listeners index into it
     * directly by adapter position.
     */
    private List<BeatModel> beatCards;
    /**
     * Layout resource inflated for every card; it must contain every view id VHItem looks up, both
     * the sale and no-sale sections, because the holder constructor calls methods on many of them.
     */
    private int rowLayout;
    private Context mContext;
    boolean feature_show_must_visit;
    /**
     * VHItem reads feature_no_sales while each holder is built, so this flag has to be set before
     * any holder exists, which the constructor guarantees.
     */
    boolean feature_no_sales;
    boolean hideScheduleTarget;
    PreferenceManager mPref;
    /**
     * Scratch tallies for the no-sale breakdown of the card being bound. They live on the adapter,
     * are zeroed at the start of every bind, filled by the counting loop and read by initPieChart,
     * so they only describe the most recent bind.
     */
    int completedVisits = 0;
    int incompleteVisits = 0;
    int vvc = 0;
    int uvvc = 0;
    int incompleteVC = 0;
    int totalCount = 0;
    int notVisitedCount = 0;
    int allIncompleteVisits = 0;
    int totalVirtualCallCount = 0;

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to it appear
     * once the adapter is notified.
     */
    public BeatAdapter(List<BeatModel> beatCards, int rowLayout, Context context) {
        this.beatCards = beatCards;
        this.rowLayout = rowLayout;
        mContext = context;
        // The three flags are cached for the adapter's lifetime; several checks in
        // onBindViewHolder call IsInstalled again at bind time instead of using these fields.
        feature_show_must_visit = ModulesConfig.IsInstalled("feature_show_must_visit", mContext);
        feature_no_sales = ModulesConfig.IsInstalled("feature_no_sales", mContext);
        hideScheduleTarget = ModulesConfig.IsInstalled("feature_hide_schedule_target", mContext);
    }

    /**
     * Holds references to every view on a card so binding never searches the view tree again; taps
     * are wired per bind in onBindViewHolder.
     */
    public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView card_view;
        private TextView tvBeatHeading, tvBeatClass, tvBeatAddress, tvBeatDistributor, tvBeatCoverage, tvTotalCoverage, tvTotalCoverageText;
        private TextView tvVisitedCount, tvZeroOrders, tvZeroOrdersText, tvProductiveCall, tvProductiveCallText, tvGreenCall, tvGreenCallText;
        private TextView tvNotVisited, tvNotVisitedText, tvProductivityText, tvPerformance, tvTarget, tvProductivityPercentage;
        private LinearLayout tvViewMore;
        private LinearLayout llMoreDetail;
        private RoundCornerProgressBar progressBeat;
        private PieChart piechart;

        private LinearLayout layoutBeatSchedule, layoutGreenCall;
        private TextView tvBeatStatus;
        private LinearLayout productivityParentLayout;
        private TextView schedule_tgc, schedule_gco, schedule_gcl, schedule_abv, schedule_als,schedule_orders, schedule_lines, schedule_total;
        TextView lvprod,lvcov,lvach;
        LinearLayout lastVisitLyt;
        TextView lvdays;

        LinearLayout saleLayout;
        LinearLayout noSaleLayout;
        private TextView completedVisits;
        private TextView incompleteVisits;
        private TextView verifiedVC;
        private TextView unverifiedVC;
        private TextView incompleteVC;
        private TextView notVisited;
        private TextView noSaleTotal;
        private PieChart noSalePieChart;

        /**
         * Looks up every view once, shows the sale or the no-sale section according to the cached
         * flag, applies fonts and starts with the detail panel collapsed.
         */
        public VHItem(View itemView) {
            super(itemView);
            card_view = itemView.findViewById(R.id.card_view);
            tvBeatHeading = itemView.findViewById(R.id.tvBeatHeading);
            tvBeatClass = itemView.findViewById(R.id.tvBeatClass);
            tvBeatAddress = itemView.findViewById(R.id.tvBeatAddress);
            tvBeatDistributor = itemView.findViewById(R.id.tvBeatDistributor);
            tvBeatCoverage = itemView.findViewById(R.id.tvBeatCoverage);
            tvTotalCoverage = itemView.findViewById(R.id.tvTotalCoverage);
            tvTotalCoverageText = itemView.findViewById(R.id.tvTotalCoverageText);
            tvVisitedCount = itemView.findViewById(R.id.tvVisitedCount);
            tvZeroOrders = itemView.findViewById(R.id.tvZeroOrders);
            tvZeroOrdersText = itemView.findViewById(R.id.tvZeroOrdersText);
            tvProductiveCall = itemView.findViewById(R.id.tvProductiveCall);
            tvProductiveCallText = itemView.findViewById(R.id.tvProductiveCallText);
            tvGreenCall = itemView.findViewById(R.id.tvGreenCall);
            tvGreenCallText = itemView.findViewById(R.id.tvGreenCallText);
            tvNotVisited = itemView.findViewById(R.id.tvNotVisited);
            tvNotVisitedText = itemView.findViewById(R.id.tvNotVisitedText);
            tvProductivityText = itemView.findViewById(R.id.tvProductivityText);
            tvPerformance = itemView.findViewById(R.id.tvPerformance);
            tvTarget = itemView.findViewById(R.id.tvTarget);
            tvProductivityPercentage = itemView.findViewById(R.id.tvProductivityPercentage);
            tvViewMore = itemView.findViewById(R.id.tvViewMore);
            llMoreDetail = itemView.findViewById(R.id.llMoreDetail);
            progressBeat = itemView.findViewById(R.id.progressBeat);
            piechart = itemView.findViewById(R.id.piechart);
            layoutBeatSchedule = itemView.findViewById(R.id.layoutBeatSchedule);
            layoutGreenCall = itemView.findViewById(R.id.layoutGreenCall);
            tvBeatStatus = itemView.findViewById(R.id.tvBeatStatus);
            productivityParentLayout = itemView.findViewById(R.id.productivityParentLayout);
            schedule_tgc = itemView.findViewById(R.id.schedule_tgc);
            schedule_gco = itemView.findViewById(R.id.schedule_gco);
            schedule_gcl = itemView.findViewById(R.id.schedule_gcl);
            schedule_abv = itemView.findViewById(R.id.schedule_abv);
            schedule_als = itemView.findViewById(R.id.schedule_als);
            schedule_orders = itemView.findViewById(R.id.schedule_orders);
            schedule_lines = itemView.findViewById(R.id.schedule_lines);
            schedule_total = itemView.findViewById(R.id.schedule_total);

            lvprod = itemView.findViewById(R.id.lvprod);
            lvcov = itemView.findViewById(R.id.lvcov);
            lvach = itemView.findViewById(R.id.lvach);
            lastVisitLyt = itemView.findViewById(R.id.lastVisitLyt);
            lvdays = itemView.findViewById(R.id.lvdays);

            // No sale
            saleLayout = itemView.findViewById(R.id.saleLayout);
            noSaleLayout = itemView.findViewById(R.id.noSaleLayout);
            // The section choice is made per holder, not per bind, since feature_no_sales cannot
            // change after the adapter is built; exactly one of the two sections is visible.
            if(feature_no_sales) {
                noSaleLayout.setVisibility(View.VISIBLE);
                saleLayout.setVisibility(View.GONE);
            } else {
                noSaleLayout.setVisibility(View.GONE);
                saleLayout.setVisibility(View.VISIBLE);
            }
            completedVisits = itemView.findViewById(R.id.completedVisits);
            incompleteVisits = itemView.findViewById(R.id.incompleteVisits);
            verifiedVC = itemView.findViewById(R.id.verifiedVC);
            unverifiedVC = itemView.findViewById(R.id.unverifiedVC);
            incompleteVC = itemView.findViewById(R.id.incompleteVC);
            notVisited = itemView.findViewById(R.id.notVisited);
            noSaleTotal = itemView.findViewById(R.id.noSaleTotal);
            noSalePieChart = itemView.findViewById(R.id.noSalePieChart);

            applyTypeFace();

            // The detail panel starts hidden; in this adapter only the view-more tap in sales mode
            // shows it.
            llMoreDetail.setVisibility(View.GONE);
        }


        /**
         * Loads four typefaces from the app's assets each time a holder is created and assigns
         * them to the text views; createFromAsset throws a RuntimeException when a font file is
         * missing, which would fail holder creation.
         */
        private void applyTypeFace() {
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            Typeface heading = Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaNeuBold.ttf");

            tvBeatHeading.setTypeface(tf);
            tvBeatClass.setTypeface(heading);
            tvBeatAddress.setTypeface(regular, Typeface.NORMAL);
            tvBeatDistributor.setTypeface(regular);
            tvBeatCoverage.setTypeface(tf);
            tvTotalCoverage.setTypeface(regular);
            tvTotalCoverageText.setTypeface(regular);
            tvVisitedCount.setTypeface(regular);
            tvVisitedCount.setTypeface(regular);
            tvZeroOrders.setTypeface(regular);
            tvZeroOrdersText.setTypeface(regular);
            tvProductiveCall.setTypeface(regular);
            tvProductiveCallText.setTypeface(regular);
            tvGreenCall.setTypeface(regular);
            tvGreenCallText.setTypeface(regular);
            tvNotVisited.setTypeface(bold);
            tvNotVisitedText.setTypeface(tf);
            tvProductivityText.setTypeface(tf);
            tvPerformance.setTypeface(bold);
            tvTarget.setTypeface(bold);
            tvBeatStatus.setTypeface(tf);

            schedule_tgc.setTypeface(regular);
            schedule_gco.setTypeface(regular);
            schedule_gcl.setTypeface(regular);
            schedule_abv.setTypeface(regular);
            schedule_als.setTypeface(regular);
            schedule_orders.setTypeface(tf);
            schedule_lines.setTypeface(tf);
            schedule_total.setTypeface(tf);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Inflates rowLayout with attachToRoot false because RecyclerView attaches the view itself;
     * viewType is ignored since the adapter has a single card type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new VHItem(view);
    }

    /**
     * Binds one card: header text first, then last-visit figures, then either the sales branch or
     * the no-sale branch. Listeners created here capture position, so a tap reads whatever
     * beatCards holds at that index at tap time.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        mPref = new PreferenceManager(mContext);
        // A beat name that is null or the literal text "null" in any case counts as missing and
        // shows the placeholder; the same rule hides the class label below.
        if (beatCards.get(position).getBeatName() != null && !beatCards.get(position).getBeatName().equalsIgnoreCase("null")) {
            ((VHItem) holder).tvBeatHeading.setText(beatCards.get(position).getBeatName());
        } else {
            ((VHItem) holder).tvBeatHeading.setText("Beat not Available");
        }
        if (beatCards.get(position).getBeatClass() != null && !beatCards.get(position).getBeatClass().equalsIgnoreCase("null")) {
            ((VHItem) holder).tvBeatClass.setText(beatCards.get(position).getBeatClass().toUpperCase());
            ((VHItem) holder).tvBeatClass.setVisibility(View.VISIBLE);
        } else {
            ((VHItem) holder).tvBeatClass.setVisibility(View.GONE);
        }
        ((VHItem) holder).tvBeatAddress.setText(beatCards.get(position).getBeatAddress());
        // Distributor text longer than 100 characters is cut to its first 100 plus "...", so a
        // 130-character value shows as 103 characters.
        if(beatCards.get(position).getBeatDistributor().length() > 100) {
            ((VHItem) holder).tvBeatDistributor.setText(beatCards.get(position).getBeatDistributor().substring(0, 100) + "...");
        } else {
            ((VHItem) holder).tvBeatDistributor.setText(beatCards.get(position).getBeatDistributor());
        }

        // Reset on every bind because these are adapter fields shared by all cards; without it the
        // previous card's tallies would be added to this one.
        completedVisits = 0;
        incompleteVisits = 0;
        vvc = 0;
        uvvc = 0;
        incompleteVC = 0;
        totalCount = 0;
        notVisitedCount = 0;
        allIncompleteVisits = 0;
        totalVirtualCallCount = 0;

        //Last Visit Updates
        try {
            // The last-visit row is shown only when a last schedule row exists and has an id; each
            // numeric field below defaults to 0 when absent.
            OEDataRow lastScheduleData = beatCards.get(position).getLastSchedule();
            if(lastScheduleData != null && lastScheduleData.hasField("id") ) {
                // The interval comes from OEDate.getInterval on schedule_date; without that field
                // the label keeps only its prefix.
                if(lastScheduleData.hasField("schedule_date")) ((VHItem) holder).lvdays.setText("Last Visit: "+OEDate.getInterval(lastScheduleData.getString("schedule_date")) + " Ago");
                else ((VHItem) holder).lvdays.setText("Last Visit: ");

                int retailerCount=0, productive_calls=0, target=0, beatRevenue=0,visitedCount=0;
                if(lastScheduleData.hasField("retailer_count")) retailerCount = lastScheduleData.getInt("retailer_count");
                if(lastScheduleData.hasField("productive_calls")) productive_calls = lastScheduleData.getInt("productive_calls");
                if(lastScheduleData.hasField("schedule_target")) target = lastScheduleData.getInt("schedule_target");
                if(lastScheduleData.hasField("beat_revenue")) beatRevenue = lastScheduleData.getInt("beat_revenue");
                if(lastScheduleData.hasField("visited_count")) visitedCount = lastScheduleData.getInt("visited_count");

                // Percentages use integer arithmetic before the text reaches
                // MathHelper.roundConfig: revenue 450 against target 1000 gives 45000 / 1000 = 45,
                // and 455 also gives 45. A zero target or zero retailer count skips the division
                // and shows 0%.
                if(target > 0) ((VHItem) holder).lvach.setText("Achieved:"+ MathHelper.roundConfig(""+beatRevenue*100/target)+"%"); else ((VHItem) holder).lvach.setText("Achieved:0%");
                // Coverage is visited over retailer count and productivity is productive calls
                // over retailer count: 7 visited of 20 retailers gives 700 / 20 = 35.
                if(retailerCount > 0) ((VHItem) holder).lvcov.setText("Coverage:"+ MathHelper.roundConfig(""+visitedCount*100/retailerCount)+"%"); else ((VHItem) holder).lvcov.setText("Coverage:0%");
                if(retailerCount > 0) ((VHItem) holder).lvprod.setText("Productivity:"+ MathHelper.roundConfig(""+ productive_calls*100/retailerCount)+"%"); else ((VHItem) holder).lvprod.setText("Productivity:0%");

                ((VHItem) holder).lastVisitLyt.setVisibility(View.VISIBLE);
            } else {
                ((VHItem) holder).lastVisitLyt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure here is only printed, so the rest of the card still binds.
            e.printStackTrace();
        }



        // Sales mode reads every figure straight from the BeatModel, with no database access.
        if(!feature_no_sales){
            ((VHItem) holder).tvVisitedCount.setText(String.valueOf(beatCards.get(position).getVisited()));
            ((VHItem) holder).tvZeroOrders.setText(String.valueOf(beatCards.get(position).getZeroOrders()));
            ((VHItem) holder).tvProductiveCall.setText(String.valueOf(beatCards.get(position).getProductiveCall()));

            // Green-call figures and the detail panel values are filled only when the greencall
            // module is installed; average bill value and average lines per bill pass through
            // MathHelper.round with 2 and are shown as doubles.
            if(ModulesConfig.IsInstalled("feature_greencall", mContext)) {
                ((VHItem) holder).layoutGreenCall.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvGreenCall.setText(String.valueOf(beatCards.get(position).getTotalGreenCall()));

                ((VHItem) holder).schedule_tgc.setText(String.valueOf(beatCards.get(position).getTotalGreenCall()));
                ((VHItem) holder).schedule_gco.setText(String.valueOf(beatCards.get(position).getGreenOrderCount()));
                ((VHItem) holder).schedule_gcl.setText(String.valueOf(beatCards.get(position).getGreenLinecall()));
                ((VHItem) holder).schedule_abv.setText(String.valueOf(MathHelper.round(beatCards.get(position).getAvgBillValue(), 2).doubleValue()));
                ((VHItem) holder).schedule_als.setText(String.valueOf(MathHelper.round(beatCards.get(position).getAvgLinePerBill(), 2).doubleValue()));

            } else {
                ((VHItem) holder).layoutGreenCall.setVisibility(View.GONE);
            }

            ((VHItem) holder).tvNotVisited.setText(String.valueOf(beatCards.get(position).getNotVisited()));
            ((VHItem) holder).tvTotalCoverage.setText(String.valueOf(beatCards.get(position).getTotal()));
            // In sales mode the pie chart uses only BeatModel values, so unlike the no-sale path
            // it does not depend on the tally fields.
            initPieChart(holder, position);

            // The productivity block is visible only when none of feature_hide_manager_sales,
            // feature_no_sales and the cached hide-target flag is set.
            if (!ModulesConfig.IsInstalled("feature_hide_manager_sales", mContext) && !ModulesConfig.IsInstalled("feature_no_sales", mContext) && !hideScheduleTarget) {
                ((VHItem) holder).productivityParentLayout.setVisibility(View.VISIBLE);
            } else {
                ((VHItem) holder).productivityParentLayout.setVisibility(View.GONE);
            }

            ((VHItem) holder).tvPerformance.setText(String.valueOf(beatCards.get(position).getPerformance()));
            ((VHItem) holder).tvTarget.setText(String.valueOf(beatCards.get(position).getTarget()));

            // Colours the revenue progress by comparing average revenue per visited retailer with
            // the target per retailer.
            initProgress(holder, position);

            ((VHItem) holder).llMoreDetail.setVisibility(View.GONE);
            // The view-more button is re-shown on every bind with greencall installed, right after
            // the panel is collapsed, so a recycled card that was expanded returns to its
            // collapsed state.
            if (ModulesConfig.IsInstalled("feature_greencall", mContext)) {
                ((VHItem) holder).tvViewMore.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvViewMore.setOnClickListener(new View.OnClickListener() {
                    // Expanding hides the button with INVISIBLE rather than GONE, so it keeps its
                    // space in the layout.
                    @Override
                    public void onClick(View v) {
                        ((VHItem) holder).llMoreDetail.setVisibility(View.VISIBLE);
                        ((VHItem) holder).tvViewMore.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                ((VHItem) holder).tvViewMore.setVisibility(View.GONE);
            }

            // if not clickable
            if (!beatCards.get(position).isBeatStatus()) {
                ((VHItem) holder).tvBeatStatus.setVisibility(View.VISIBLE);
                ((VHItem) holder).layoutBeatSchedule.setOnClickListener(null);
                ((VHItem) holder).piechart.setOnClickListener(null);
            } else {
                ((VHItem) holder).tvBeatStatus.setVisibility(View.GONE);
                ((VHItem) holder).layoutBeatSchedule.setOnClickListener(new SingleClickListener() {
                    // Tapping the schedule area tints the card with the action colour and opens
                    // the retailer list for this schedule.
                    @Override
                    public void onClicked(View v) {
                        ((VHItem) holder).card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));

                        // The Bundle carries plan, schedule, date, territory, target, performance,
                        // retailer count and visited count; target and performance are widened
                        // from the int values BeatModel returns to longs.
                        Bundle bundle = new Bundle();
                        bundle.putInt("beat_plan_id", beatCards.get(position).getBeatPlanID());
                        bundle.putInt("beat_schedule_id", beatCards.get(position).getBeatScheduleID());
                        bundle.putString("beat_date", beatCards.get(position).getBeatDate());
                        bundle.putInt("territory_id", beatCards.get(position).getTerritoryID());
                        bundle.putLong("target", beatCards.get(position).getTarget());
                        bundle.putLong("performance", beatCards.get(position).getPerformance());
                        bundle.putInt("retailer_count", beatCards.get(position).getTotal());
                        bundle.putInt("visited_count", beatCards.get(position).getVisited());
                        new AppScope(mContext).main().startChildFragment(new NewBeatScheduleRetailersList(), bundle, true);
                    }
                });
                ((VHItem) holder).piechart.setOnClickListener(new SingleClickListener() {
                    // The pie chart opens the same retailer list with the same Bundle, so both
                    // areas of an active card navigate.
                    @Override
                    public void onClicked(View v) {
                        ((VHItem) holder).card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));

                        Bundle bundle = new Bundle();
                        bundle.putInt("beat_plan_id", beatCards.get(position).getBeatPlanID());
                        bundle.putInt("beat_schedule_id", beatCards.get(position).getBeatScheduleID());
                        bundle.putString("beat_date", beatCards.get(position).getBeatDate());
                        bundle.putInt("territory_id", beatCards.get(position).getTerritoryID());
                        bundle.putLong("target", beatCards.get(position).getTarget());
                        bundle.putLong("performance", beatCards.get(position).getPerformance());
                        bundle.putInt("retailer_count", beatCards.get(position).getTotal());
                        bundle.putInt("visited_count", beatCards.get(position).getVisited());
                        new AppScope(mContext).main().startChildFragment(new NewBeatScheduleRetailersList(), bundle, true);
                    }
                });
            }
        } else {
            ((VHItem) holder).lvprod.setVisibility(View.GONE);
            ((VHItem) holder).lvach.setVisibility(View.GONE);

            // Shown only when none of the three hide flags is set, as in the sales branch.
            if (!ModulesConfig.IsInstalled("feature_hide_manager_sales", mContext) && !ModulesConfig.IsInstalled("feature_no_sales", mContext) && !hideScheduleTarget) {
                ((VHItem) holder).productivityParentLayout.setVisibility(View.VISIBLE);
            } else {
                ((VHItem) holder).productivityParentLayout.setVisibility(View.GONE);
            }
            // Each query skips retailers already counted by an earlier one:
            // completed check-ins, verified virtual calls, unverified virtual calls,
            // incomplete check-ins, incomplete virtual calls

            List<OEDataRow> beatList = new ArrayList<>();
            // Retailer ids found so far; each later query excludes them, so a retailer matched by
            // an earlier query is not returned by a later one.
            List<Integer> retailer_ids = new ArrayList<>();
            // All five queries share one select list and one row-copy loop; only the activity name
            // and status filter differ.
            try {

                // completed checkin calls
                String sql = " select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                             " where bat.action_type = 'Check In' and bat.name = 'Check In' and bo.beat_schedule_id = " + beatCards.get(position).getBeatScheduleID() +" and status = 1 " +
                             " ORDER by retailer_id desc, status desc";

                // The schedule id is written into the SQL text. The left join is filtered on bat
                // columns in the where clause, so rows with no matching activity type are dropped.
                Cursor cur = new BeatOrdersDB(mContext).RawQuery(sql);

                // Column order must match the select list, because values are copied by index with
                // cur.getString(i); every value is stored as a string and read back with getInt
                // where needed.
                List<OEColumn> beatColumns = new ArrayList<OEColumn>();
                beatColumns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("status", "status", BaseFields.varchar(128)));
                // moveToFirst returns false on an empty result, so a query with no rows adds
                // nothing and leaves retailer_ids unchanged.
                if (cur.moveToFirst()) {
                    do {
                        OEDataRow beatDataRow = new OEDataRow();
                        int i=0;
                        for (OEColumn oeColumn : beatColumns) {
                            beatDataRow.put(oeColumn.getName(), cur.getString(i));
                            i++;
                        }
                        beatList.add(beatDataRow);
                        // Collected ids feed the exclusion list of every later query.
                        if(beatDataRow.hasField("retailer_id")) retailer_ids.add(beatDataRow.getInt("retailer_id"));
                    } while (cur.moveToNext());
                }
                // Each cursor is closed before cur is reassigned to the next query's result.
                cur.close();

// SEcond Query
                sql = " select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                             " where bat.action_type = 'Check In' and bat.name = 'Verified Virtual Call' and bo.beat_schedule_id = " + beatCards.get(position).getBeatScheduleID() +" and status = 1 " +
                             " and bo.retailer_id not in ('"+String.valueOf(retailer_ids.toString().replace("[","").replace("]","").replace(",","','"))+"') " +
                             " ORDER by retailer_id desc, status desc";

                // The exclusion list is built from the printed form of retailer_ids: for [12] the
                // brackets are stripped and the value is wrapped in quotes, giving not in ('12');
                // with more ids each comma becomes a quote-comma-quote separator.
                cur = new BeatOrdersDB(mContext).RawQuery(sql);

                beatColumns = new ArrayList<OEColumn>();
                beatColumns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("status", "status", BaseFields.varchar(128)));
                if (cur.moveToFirst()) {
                    do {
                        OEDataRow beatDataRow = new OEDataRow();
                        int i=0;
                        for (OEColumn oeColumn : beatColumns) {
                            beatDataRow.put(oeColumn.getName(), cur.getString(i));
                            i++;
                        }
                        beatList.add(beatDataRow);
                        if(beatDataRow.hasField("retailer_id")) retailer_ids.add(beatDataRow.getInt("retailer_id"));
                    } while (cur.moveToNext());
                }
                cur.close();

                //Third Query
                sql = " select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                             " where bat.action_type = 'Check In' and bat.name = 'Unverified Virtual Call' and bo.beat_schedule_id = " + beatCards.get(position).getBeatScheduleID() +" and status = 1 " +
                             " and bo.retailer_id not in ('"+String.valueOf(retailer_ids.toString().replace("[","").replace("]","").replace(",","','"))+"') " +
                             " ORDER by retailer_id desc, status desc";

                // Unverified virtual calls are queried after verified ones, so a retailer with
                // both is tallied as verified.
                cur = new BeatOrdersDB(mContext).RawQuery(sql);

                beatColumns = new ArrayList<OEColumn>();
                beatColumns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("status", "status", BaseFields.varchar(128)));
                if (cur.moveToFirst()) {
                    do {
                        OEDataRow beatDataRow = new OEDataRow();
                        int i=0;
                        for (OEColumn oeColumn : beatColumns) {
                            beatDataRow.put(oeColumn.getName(), cur.getString(i));
                            i++;
                        }
                        beatList.add(beatDataRow);
                        if(beatDataRow.hasField("retailer_id")) retailer_ids.add(beatDataRow.getInt("retailer_id"));
                    } while (cur.moveToNext());
                }
                cur.close();

                //4th query
                // incomplete check-ins: status 0
                sql = " select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                             " where bat.action_type = 'Check In' and bat.name = 'Check In' and bo.beat_schedule_id = " + beatCards.get(position).getBeatScheduleID() +" and status = 0 " +
                             " and bo.retailer_id not in ('"+String.valueOf(retailer_ids.toString().replace("[","").replace("]","").replace(",","','"))+"') " +
                             " ORDER by retailer_id desc, status desc";

                // Incomplete check-ins come after all completed activities, so a retailer with
                // both a completed activity and an incomplete check-in counts only as completed.
                cur = new BeatOrdersDB(mContext).RawQuery(sql);

                beatColumns = new ArrayList<OEColumn>();
                beatColumns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("status", "status", BaseFields.varchar(128)));
                if (cur.moveToFirst()) {
                    do {
                        OEDataRow beatDataRow = new OEDataRow();
                        int i=0;
                        for (OEColumn oeColumn : beatColumns) {
                            beatDataRow.put(oeColumn.getName(), cur.getString(i));
                            i++;
                        }
                        beatList.add(beatDataRow);
                        if(beatDataRow.hasField("retailer_id")) retailer_ids.add(beatDataRow.getInt("retailer_id"));
                    } while (cur.moveToNext());
                }
                cur.close();

                //5th query
                // incomplete virtual calls: status 0
                sql = " select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                             " where bat.action_type = 'Check In' and (bat.name = 'Unverified Virtual Call' or bat.name = 'Verified Virtual Call') and bo.beat_schedule_id = " + beatCards.get(position).getBeatScheduleID() +" and status = 0 " +
                             " and bo.retailer_id not in ('"+String.valueOf(retailer_ids.toString().replace("[","").replace("]","").replace(",","','"))+"') " +
                             " ORDER by retailer_id desc, status desc";

                // The last group takes incomplete virtual calls of either kind, only for retailers
                // no earlier query matched.
                cur = new BeatOrdersDB(mContext).RawQuery(sql);

                beatColumns = new ArrayList<OEColumn>();
                beatColumns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                beatColumns.add(new OEColumn("status", "status", BaseFields.varchar(128)));
                if (cur.moveToFirst()) {
                    do {
                        OEDataRow beatDataRow = new OEDataRow();
                        int i=0;
                        for (OEColumn oeColumn : beatColumns) {
                            beatDataRow.put(oeColumn.getName(), cur.getString(i));
                            i++;
                        }
                        beatList.add(beatDataRow);
                        if(beatDataRow.hasField("retailer_id")) retailer_ids.add(beatDataRow.getInt("retailer_id"));
                    } while (cur.moveToNext());
                }
                cur.close();

            } catch (Exception e) {
                // A failure in any query shows a short toast, and the counting below still runs
                // over the rows gathered before the failure, so the tallies can be partial.
                Toast.makeText(mContext, "Error Loading Beat card. Please check with Support team.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            // calculate completed visit , incomplete, verified etc

            for (OEDataRow oeDataRow: beatList) {
                // Rows are classified by activity name, ignoring case, and by status. Every row
                // adds one to totalCount; incomplete rows of any kind also go to
                // allIncompleteVisits; completed virtual calls of either kind go to
                // totalVirtualCallCount.
                if(oeDataRow.getString("name").equalsIgnoreCase("check in")) {
                    if(oeDataRow.getInt("status") == 1) {
                        completedVisits++;
                        totalCount++;
                    } else {
                        incompleteVisits++;
                        totalCount++;
                        allIncompleteVisits++;
                    }
                } else if(oeDataRow.getString("name").equalsIgnoreCase("Verified Virtual call")) {
                    if(oeDataRow.getInt("status") == 1) {
                        vvc++;
                        totalCount++;
                        totalVirtualCallCount++;
                    } else {
                        incompleteVC++;
                        totalCount++;
                        allIncompleteVisits++;
                    }
                } else if(oeDataRow.getString("name").equalsIgnoreCase("Unverified Virtual call")) {
                    if(oeDataRow.getInt("status") == 1) {
                        uvvc++;
                        totalCount++;
                        totalVirtualCallCount++;
                    } else {
                        incompleteVC++;
                        totalCount++;
                        allIncompleteVisits++;
                    }
                }
            }

            // Not-visited is the beat's retailer total minus every retailer tallied: a total of 20
            // with 6 completed visits, 2 verified and 1 unverified call, 1 incomplete check-in and
            // 1 incomplete call gives totalCount 11 and 9 not visited.
            notVisitedCount = beatCards.get(position).getTotal() - totalCount;

            // Must run after notVisitedCount is set, since the no-sale chart reads the tally
            // fields; the example above draws 6 completed, 3 virtual, 2 incomplete and 9 not
            // visited.
            initPieChart(holder, position);

            ((VHItem) holder).completedVisits.setText(""+completedVisits);
            ((VHItem) holder).incompleteVisits.setText(""+incompleteVisits);
            ((VHItem) holder).verifiedVC.setText(""+vvc);
            ((VHItem) holder).unverifiedVC.setText(""+uvvc);
            ((VHItem) holder).incompleteVC.setText(""+incompleteVC);
            ((VHItem) holder).notVisited.setText(""+notVisitedCount);
            ((VHItem) holder).noSaleTotal.setText(""+beatCards.get(position).getTotal());

            ((VHItem) holder).layoutBeatSchedule.setOnClickListener(new SingleClickListener() {
                // In no-sale mode the schedule area always opens the retailer list, whatever the
                // beat's status.
                @Override
                public void onClicked(View v) {
                    ((VHItem) holder).card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));

                    Bundle bundle = new Bundle();
                    bundle.putInt("beat_plan_id", beatCards.get(position).getBeatPlanID());
                    bundle.putInt("beat_schedule_id", beatCards.get(position).getBeatScheduleID());
                    bundle.putString("beat_date", beatCards.get(position).getBeatDate());
                    bundle.putInt("territory_id", beatCards.get(position).getTerritoryID());
                    bundle.putLong("target", beatCards.get(position).getTarget());
                    bundle.putLong("performance", beatCards.get(position).getPerformance());
                    bundle.putInt("retailer_count", beatCards.get(position).getTotal());
                    bundle.putInt("visited_count", beatCards.get(position).getVisited());
                    new AppScope(mContext).main().startChildFragment(new NewBeatScheduleRetailersList(), bundle, true);
                }
            });
        }

    }


    /**
     * Sets the revenue percentage label, the progress bar and a colour for the card from target,
     * performance, visited and total counts in the BeatModel.
     */
    private void initProgress(RecyclerView.ViewHolder holder, int position){
        int target = 0;
        int performance = 0;
        float percentage = 0;
        float target_per_visit = 0;
        int visited_count = 0;
        float perVisitPerformance = 0;
        float beatVisit = 0;
        String beatPercentage = "0";

        target = beatCards.get(position).getTarget();
        performance = beatCards.get(position).getPerformance();

        // The percentage is computed only with positive performance and target, in integer
        // arithmetic before widening to float: 750 against 1000 gives 75 and the label "75%".
        if(performance > 0 && target > 0) {
            percentage = performance * 100 / target;
            beatPercentage = Math.round(percentage) + "%";
        }
        visited_count = beatCards.get(position).getVisited();
        int total_count = beatCards.get(position).getTotal();
        // With no visits the card shows 0%, an empty bar in the neutral progress colour and red
        // performance text. Otherwise the target per retailer and the average revenue per visited
        // retailer are compared below.
        if(visited_count > 0){
            if(total_count != 0) {
                // target / total_count is integer division, so 1000 over 8 retailers gives 125 and
                // 1000 over 3 gives 333; a zero total leaves it at 0.
                target_per_visit = (float) (Math.round((target/ total_count)));
            }
            visited_count = beatCards.get(position).getVisited();
            beatVisit = (float) (Math.round(target_per_visit * total_count));
            // Also integer division: 750 over 5 visits gives 150.
            perVisitPerformance = (float) Math.round(performance/visited_count);
            ((VHItem) holder).tvProductivityPercentage.setText(beatPercentage);
            ((VHItem) holder).progressBeat.setProgress(percentage);

            // Green when the average per visit reaches the target per retailer, yellow from half
            // of it up, red below half: with a target of 125 per retailer, 150 is green, 100 is
            // yellow (at least 62.5) and 50 is red. A target per retailer of 0 makes any
            // non-negative average green.
            if (perVisitPerformance >= target_per_visit) {
                ((VHItem) holder).tvProductivityPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                ((VHItem) holder).progressBeat.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                ((VHItem) holder).tvPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (perVisitPerformance < target_per_visit && perVisitPerformance >= (target_per_visit / 2)) {
                ((VHItem) holder).tvProductivityPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                ((VHItem) holder).progressBeat.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                ((VHItem) holder).tvPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else if (perVisitPerformance < (target_per_visit / 2)) {
                ((VHItem) holder).tvProductivityPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                ((VHItem) holder).progressBeat.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                ((VHItem) holder).tvPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
        }else{
            ((VHItem) holder).tvProductivityPercentage.setText("0%");
            ((VHItem) holder).tvProductivityPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
            ((VHItem) holder).progressBeat.setProgress(0);
            ((VHItem) holder).progressBeat.setProgressColor(mContext.getResources().getColor(R.color.colorProgressBar));
            ((VHItem) holder).tvPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }
    }


    /**
     * Redraws one of the two charts; each is cleared first so slices from an earlier bind of a
     * recycled holder do not pile up.
     */
    private void initPieChart(RecyclerView.ViewHolder holder, int position){

        // The sales chart uses BeatModel counts, while the no-sale chart reads the tally fields
        // and so shows the figures of the latest counting pass.
        if(!feature_no_sales) {
            ((VHItem) holder).piechart.clearChart();
            ((VHItem) holder).piechart.setInnerPadding(81);
            ((VHItem) holder).piechart.setInnerPaddingOutline(0);

            // When zero orders, not-visited and productive calls are all 0, only a not-visited
            // slice of value 0 is added; otherwise three slices are added, two of them labelled
            // from LabelConfigModel.
            if (beatCards.get(position).getZeroOrders() == 0 && beatCards.get(position).getNotVisited() == 0 && beatCards.get(position).getProductiveCall() == 0) {
                ((VHItem) holder).piechart.addPieSlice(new PieModel(LabelConfigModel.SecondaryNotVisited, beatCards.get(position).getNotVisited(), Color.parseColor("#ee534f")));
            } else {

                ((VHItem) holder).piechart.addPieSlice(new PieModel(LabelConfigModel.SecondaryZeroOrder, beatCards.get(position).getZeroOrders(), Color.parseColor("#f6a72c")));
                ((VHItem) holder).piechart.addPieSlice(new PieModel(LabelConfigModel.SecondaryNotVisited, beatCards.get(position).getNotVisited(), Color.parseColor("#ee534f")));
                ((VHItem) holder).piechart.addPieSlice(new PieModel("Productive calls", beatCards.get(position).getProductiveCall(), Color.parseColor("#10a501")));
            }
            ((VHItem) holder).piechart.startAnimation();
        } else {

            ((VHItem) holder).noSalePieChart.clearChart();
            ((VHItem) holder).noSalePieChart.setInnerPadding(81);
            ((VHItem) holder).noSalePieChart.setInnerPaddingOutline(0);

            ((VHItem) holder).noSalePieChart.addPieSlice(new PieModel("Completed Visits", completedVisits, Color.parseColor("#74c424")));
            ((VHItem) holder).noSalePieChart.addPieSlice(new PieModel("Compeleted Virtual Calls", totalVirtualCallCount, Color.parseColor("#75b5de")));
            ((VHItem) holder).noSalePieChart.addPieSlice(new PieModel("Incomplete Visits", allIncompleteVisits, Color.parseColor("#f3933f")));
            ((VHItem) holder).noSalePieChart.addPieSlice(new PieModel("Not Visited", notVisitedCount, Color.parseColor("#ca4a4a")));
            ((VHItem) holder).noSalePieChart.startAnimation();
        }
    }


    @Override
    public int getItemCount() {
        // A null list reports zero items.
        return beatCards != null ? beatCards.size() : 0;
    }


    /**
     * Stores the tap callback, replacing any earlier one.
     */
    public void setListItemClickListener(ListItemClickListener clickListener) {
        this.listItemClickListener = clickListener;
    }


}
