/*
 * Binds each schedule row in a list to a card in a RecyclerView and wires the card's footer
 * actions. The adapter keeps the caller's row list, a flag that allows starting, and an optional
 * sync callback, and onBindViewHolder fills one card per position. When the no-sales module is
 * absent, the card shows sales counters and revenue against the schedule target on a colored
 * progress bar. Otherwise it queries beat orders to count check-ins and virtual calls per
 * retailer. The footer then shows either a sync button that runs the callback or, when starting is
 * allowed, start controls that open the schedule's retailer list.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class EODBeatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    PreferenceManager mPref;
    /**
     * Set at construction and read only when the sync button is hidden, to decide whether the
     * start button and card tap open the schedule.
     */
    boolean allow_start;
    /**
     * Read once in the constructor from the module config, so a change to that feature takes
     * effect only in a newly built adapter.
     */
    boolean hideScheduleTarget;

    /**
     * One row per card, keyed by fields such as beat_name, id and the counter fields read in
     * onBindViewHolder. The constructor stores the caller's list itself, and it may be null, which
     * getItemCount treats as empty.
     */
    private List<OEDataRow> van_beats = new ArrayList<>();
    /**
     * Run when the sync button is tapped. When it is null, the sync button is never shown and the
     * start controls take its place.
     */
    private final Callable<String> syncTask;

    /**
     * Also reads the target-hiding feature flag here, so every card bound by this adapter uses the
     * same setting.
     */
    public EODBeatAdapter(boolean allow_start, List<OEDataRow> van_beats, Context context, Callable<String> syncTask){
        this.allow_start = allow_start;
        this.van_beats = van_beats;
        this.mContext = context;
        this.syncTask = syncTask;
        this.hideScheduleTarget = ModulesConfig.IsInstalled("feature_hide_schedule_target", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every position uses the same layout and holder type, so viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.eod_beat_lisitem, parent, false);
        return new EODBeatItem(view);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero items, so the RecyclerView shows nothing rather than failing.
        if (van_beats != null)
            return van_beats.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Declared final because the start click listeners below capture this row and pass it to
        // StartSchedule.
        final OEDataRow item_row = van_beats.get(i);
        EODBeatItem beatItem = (EODBeatItem) holder;

        beatItem.tvBeatHeading.setText(item_row.getString("beat_name"));
        // Both branches set visibility because a recycled holder keeps whatever state it had for
        // the row it showed before.
        if (hideScheduleTarget) beatItem.targetAchievement.setVisibility(View.GONE);
        else beatItem.targetAchievement.setVisibility(View.VISIBLE);

        boolean sync_disabled = false;

        // The module check picks one of two card bodies: sales figures when the no-sales feature
        // is absent, check-in counts when it is present.
        if (!ModulesConfig.IsInstalled("feature_no_sales", mContext)) {
            Typeface OpenSansSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface OpenSansRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface OpenSansBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

            mPref = new PreferenceManager(mContext);

            // Each counter falls back to "0" when the row lacks its field, so rows with only some
            // fields still render a full card.
            if (item_row.hasField("retailer_count"))
                beatItem.vanbeat_tc.setText(item_row.getString("retailer_count"));
            else
                beatItem.vanbeat_tc.setText("0");

            if (item_row.hasField("visited_count")) {

                // A positive uv value turns the visited cell into uv/visited_count: uv 3 and
                // visited_count 12 show as 3/12. A missing or zero uv shows visited_count alone.
                if (item_row.hasField("uv") && item_row.getInt("uv") > 0)
                    beatItem.vanbeat_vc.setText(item_row.getString("uv") + "/" + item_row.getString("visited_count"));
                else
                    beatItem.vanbeat_vc.setText(item_row.getString("visited_count"));
            } else
                beatItem.vanbeat_vc.setText("0");

            if (item_row.hasField("productive_calls"))
                beatItem.vanbeat_pc.setText(item_row.getString("productive_calls"));
            else
                beatItem.vanbeat_pc.setText("0");

            // not_visited is shown only when it is positive. Zero or a negative value shows as
            // "0".
            if (item_row.hasField("not_visited") && item_row.getInt("not_visited") > 0)
                beatItem.vanbeat_nv.setText(item_row.getString("not_visited"));
            else
                beatItem.vanbeat_nv.setText("0");

            if (item_row.hasField("green_calls"))
                beatItem.vanbeat_gc.setText(item_row.getString("green_calls"));
            else
                beatItem.vanbeat_gc.setText("0");

            if (item_row.hasField("tls"))
                beatItem.vanbeat_tls.setText(item_row.getString("tls"));
            else
                beatItem.vanbeat_tls.setText("0");

            if (item_row.hasField("abv"))
                beatItem.vanbeat_abv.setText(item_row.getString("abv"));
            else
                beatItem.vanbeat_abv.setText("0");

            if (item_row.hasField("als"))
                beatItem.vanbeat_als.setText(item_row.getString("als"));
            else
                beatItem.vanbeat_als.setText("0");

            if (item_row.hasField("nr"))
                beatItem.vanbeat_nr.setText(item_row.getString("nr"));
            else
                beatItem.vanbeat_nr.setText("0");

            // The schedule target and the beat revenue both default to 0 when absent, which feeds
            // the zero-target case below.
            double ST_Net_Amt = 0;
            if (item_row.hasField("schedule_target"))
                ST_Net_Amt = item_row.getDouble("schedule_target");

            double visitNetAmt = 0;
            if (item_row.hasField("beat_revenue"))
                visitNetAmt = item_row.getDouble("beat_revenue");

            // Achievement is revenue over target as a percent, rounded to two places, truncated to
            // an int and capped at 100. For example, revenue 4500 against target 6000 gives 75,
            // and revenue 7000 gives 100. With no positive target, any positive revenue counts as
            // 100 and no revenue as 0.
            int percentage = 0;
            if (ST_Net_Amt > 0) {
                percentage = MathHelper.round((visitNetAmt / ST_Net_Amt) * 100, 2).intValue();
                if (percentage > 100) percentage = 100;
            } else {
                if (visitNetAmt > 0) percentage = 100;
            }

            // Above 80 is green, above 50 up to 80 yellow, and the rest red. So exactly 80 is
            // yellow and exactly 50 is red. The bar and the revenue text share the color.
            if (percentage > 80) {
                beatItem.progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                beatItem.tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (percentage > 50) {
                beatItem.progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                beatItem.tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                beatItem.progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                beatItem.tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }

            // String.valueOf on a double keeps the decimal form, so a revenue of 4500 shows as
            // 4500.0.
            beatItem.tvSecondaySalesPerformance.setText(String.valueOf(visitNetAmt));
            beatItem.tvSecondaySalesTarget.setText(String.valueOf(ST_Net_Amt));
            beatItem.progressSecondaySales.setProgress(percentage);

            beatItem.tvBeatHeading.setTypeface(OpenSansBold);
            beatItem.tvSecondaySalesTarget.setTypeface(OpenSansBold);
            beatItem.tvSecondaySalesPerformance.setTypeface(OpenSansBold);
            beatItem.txvSecondaySalesPerformance.setTypeface(OpenSansSemiBold);
            beatItem.txvSecondaySalesTarget.setTypeface(OpenSansSemiBold);

            // Only the no-sales section is hidden here; the sales section's visibility is left as
            // the layout or an earlier bind set it.
            beatItem.no_sale_layout.setVisibility(View.GONE);
        }
        else{
            // This path hides the sales section and counts the schedule's per-retailer check-in
            // activity instead.
            beatItem.sale_layout.setVisibility(View.GONE);
            beatItem.no_sale_layout.setVisibility(View.VISIBLE);

            int check_in_pending = 0, check_in_done = 0, not_visit = 0 ,
                    uvv_pending = 0, uvv_done = 0, vv_pending = 0, visit_count = 0;

            // check_in gathers rows from all five queries. r_ids grows with every retailer
            // returned so far, and each later query excludes them.
            final List<OEDataRow> check_in = new ArrayList<>();
            List<Integer> r_ids = new ArrayList<>();

            // Five queries run in this order: status 1 check-ins, status 1 verified calls, status
            // 1 unverified calls, status 0 check-ins, then status 0 virtual calls of either kind.
            // Because each later query excludes retailers already returned, a retailer is counted
            // once, under the first query that finds it.
            try{
                // Joined to beat_activity_type to filter by activity name. The schedule is matched
                // through this row's id.
                String qry = "select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                        "                            where bat.action_type = 'Check In' and bat.name = 'Check In' and bo.beat_schedule_id = " + item_row.getInt("id") + " and status = 1" +
                        "                         ORDER by retailer_id desc, status desc";
                Cursor cursor = new BeatOrdersDB(mContext).RawQuery(qry);

                // Columns are read by position, so this list must follow the select order:
                // retailer_id, retailer_name, beat_schedule_id, name, status. Every value is
                // stored as a string and parsed later by getInt.
                List<OEColumn> columns = new ArrayList<>();
                columns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                columns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                columns.add(new OEColumn("status", "status", BaseFields.varchar(128)));

                // moveToFirst returns false on an empty result, so no rows are added and the
                // cursor is simply closed.
                if (cursor.moveToFirst())
                    do {
                        OEDataRow row = new OEDataRow();
                        int position = 0;
                        for (OEColumn column : columns) {
                            row.put(column.getName(), cursor.getString(position));
                            position++;
                        }

                        check_in.add(row);

                        // The id is kept so that the following queries skip this retailer.
                        if(row.hasField("retailer_id"))
                            r_ids.add(row.getInt("retailer_id"));

                    } while (cursor.moveToNext());
                cursor.close();

                // The not in list is built from the text form of r_ids by stripping the brackets
                // and quoting around each comma.
                qry = "select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                        "                            where bat.action_type = 'Check In' and bat.name = 'Verified Virtual Call' and bo.beat_schedule_id = " + item_row.getInt("id") + " and status = 1 and bo.retailer_id not in ('"+ r_ids.toString().replace("[","").replace("]","").replace(",","','")+"')" +
                        "                         ORDER by retailer_id desc, status desc";
                cursor = new BeatOrdersDB(mContext).RawQuery(qry);

                // Rebuilt for each query with the same names in the same order, matching the
                // identical select list.
                columns = new ArrayList<>();
                columns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                columns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                columns.add(new OEColumn("status", "status", BaseFields.varchar(128)));

                if (cursor.moveToFirst())
                    do {
                        OEDataRow row = new OEDataRow();
                        int position = 0;
                        for (OEColumn column : columns) {
                            row.put(column.getName(), cursor.getString(position));
                            position++;
                        }

                        check_in.add(row);

                        if(row.hasField("retailer_id"))
                            r_ids.add(row.getInt("retailer_id"));

                    } while (cursor.moveToNext());
                cursor.close();

                // Third pass takes status 1 unverified virtual calls for retailers not yet
                // counted.
                qry = "select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                        "                            where bat.action_type = 'Check In' and bat.name = 'Unverified Virtual Call' and bo.beat_schedule_id = " + item_row.getInt("id") + " and status = 1 and bo.retailer_id not in ('"+ r_ids.toString().replace("[","").replace("]","").replace(",","','")+"')" +
                        "                         ORDER by retailer_id desc, status desc";
                cursor = new BeatOrdersDB(mContext).RawQuery(qry);

                columns = new ArrayList<>();
                columns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                columns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                columns.add(new OEColumn("status", "status", BaseFields.varchar(128)));

                if (cursor.moveToFirst())
                    do {
                        OEDataRow row = new OEDataRow();
                        int position = 0;
                        for (OEColumn column : columns) {
                            row.put(column.getName(), cursor.getString(position));
                            position++;
                        }

                        check_in.add(row);

                        if(row.hasField("retailer_id"))
                            r_ids.add(row.getInt("retailer_id"));

                    } while (cursor.moveToNext());
                cursor.close();

                // Fourth pass drops to status 0 check-ins, still excluding every retailer found
                // above.
                qry = "select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                        "                            where bat.action_type = 'Check In' and bat.name = 'Check In' and bo.beat_schedule_id = " + item_row.getInt("id") + " and status = 0 and bo.retailer_id not in ('"+ r_ids.toString().replace("[","").replace("]","").replace(",","','")+"')" +
                        "                         ORDER by retailer_id desc, status desc";
                cursor = new BeatOrdersDB(mContext).RawQuery(qry);

                columns = new ArrayList<>();
                columns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                columns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                columns.add(new OEColumn("status", "status", BaseFields.varchar(128)));

                if (cursor.moveToFirst())
                    do {
                        OEDataRow row = new OEDataRow();
                        int position = 0;
                        for (OEColumn column : columns) {
                            row.put(column.getName(), cursor.getString(position));
                            position++;
                        }

                        check_in.add(row);

                        if(row.hasField("retailer_id"))
                            r_ids.add(row.getInt("retailer_id"));

                    } while (cursor.moveToNext());
                cursor.close();

                // The last pass takes status 0 calls of both virtual kinds in one query.
                qry = "select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                        "                            where bat.action_type = 'Check In' and (bat.name = 'Unverified Virtual Call' or bat.name = 'Verified Virtual Call') and bo.beat_schedule_id = " + item_row.getInt("id") + " and status = 0 and bo.retailer_id not in ('"+ r_ids.toString().replace("[","").replace("]","").replace(",","','")+"')" +
                        "                         ORDER by retailer_id desc, status desc";
                cursor = new BeatOrdersDB(mContext).RawQuery(qry);

                columns = new ArrayList<>();
                columns.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                columns.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                columns.add(new OEColumn("status", "status", BaseFields.varchar(128)));

                if (cursor.moveToFirst())
                    do {
                        OEDataRow row = new OEDataRow();
                        int position = 0;
                        for (OEColumn column : columns) {
                            row.put(column.getName(), cursor.getString(position));
                            position++;
                        }

                        check_in.add(row);

                        if(row.hasField("retailer_id"))
                            r_ids.add(row.getInt("retailer_id"));

                    } while (cursor.moveToNext());
                cursor.close();
            }
            catch (Exception ex){
                // Any failure shows a short toast and keeps the rows gathered before it, so the
                // card still renders with partial counts.
                Toast.makeText(mContext, "Error Loading Beat card. Please check with Support team.", Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }

            // A row adds one to visit_count only when its name matches one of the three activity
            // names, ignoring case. Name and status then decide which pending or done counter it
            // adds to.
            for (OEDataRow row : check_in) {

                if(row.getString("name").equalsIgnoreCase("check in")){
                    if(row.getInt("status") == 1) {
                        check_in_done += 1;
                    }
                    else check_in_pending += 1;
                    visit_count += 1;
                }else if(row.getString("name").equalsIgnoreCase("Verified Virtual call")){
                    if(row.getInt("status") == 1) {
                        uvv_done += 1;
                    }
                    else uvv_pending += 1;
                    visit_count += 1;
                }else if(row.getString("name").equalsIgnoreCase("Unverified Virtual call")){
                    if(row.getInt("status") == 1) {
                        vv_pending += 1;
                    }
                    else uvv_pending += 1;
                    visit_count += 1;
                }
            }

            // Not visited is total_outlets minus the retailers with a matched activity. For
            // example, 20 outlets with 8 counted gives 12.
            not_visit = item_row.getInt("total_outlets")-visit_count;

            // The empty-string prefix turns each int into text, since setText with an int argument
            // would be read as a string resource id.
            beatItem.nosale_tc.setText(""+item_row.getInt("total_outlets")); //total count
            beatItem.nosale_cv.setText(""+check_in_done); //check in
            beatItem.nosale_iv.setText(""+check_in_pending); //inprogress
            beatItem.nosale_uvvc.setText(""+vv_pending); //unverified visit
            beatItem.nosale_vvc.setText(""+uvv_done); //verified visit
            beatItem.nosale_icvc.setText(""+uvv_pending);  //inprogress call
            beatItem.nosale_nv.setText(""+not_visit); //not visit
        }

        // A sync_status of "0" disables the sync button for this row. A missing field leaves sync
        // enabled.
        if(item_row.hasField("sync_status") && item_row.getString("sync_status").equalsIgnoreCase("0"))
            sync_disabled = true;

        // Sync takes precedence over start: while the sync button shows, the start button is
        // hidden and the card body has no click action.
        if(!sync_disabled && syncTask != null){
            beatItem.vanbeat_sync.setVisibility(View.VISIBLE);
            beatItem.vanbeat_sync.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The string returned by the callback is not used here.
                    syncTask.call();
                }
            });

            beatItem.btn_start.setVisibility(View.GONE);
            // The listener is cleared because a recycled holder may still carry one from an
            // earlier row that allowed starting.
            beatItem.vanbeat_layout.setOnClickListener(null);
        }
        else{
            beatItem.vanbeat_sync.setVisibility(View.GONE);
            beatItem.vanbeat_sync.setOnClickListener(null);

            // Both the start button and a tap anywhere on the card open the same schedule.
            if(allow_start) {
                beatItem.btn_start.setVisibility(View.VISIBLE);
                beatItem.btn_start.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        StartSchedule(item_row);
                    }
                });

                beatItem.vanbeat_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        StartSchedule(item_row);
                    }
                });
            }
            else {
                // Without sync or permission to start, the card only displays figures.
                beatItem.btn_start.setVisibility(View.GONE);
                beatItem.vanbeat_layout.setOnClickListener(null);
            }
        }
    }

    /**
     * Opens the retailer list for this schedule as a child fragment. It passes the id of the
     * record returned by getM2ORecord for beat_plan_id, the row's own id as beat_schedule_id, its
     * schedule_date and its territory_id. The row must hold a beat_plan_id record, since getID is
     * called on the result directly.
     */
    private void StartSchedule(OEDataRow item_row) {
        Bundle args = new Bundle();
        args.putInt("beat_plan_id", item_row.getM2ORecord("beat_plan_id").getID());
        args.putInt("beat_schedule_id", item_row.getInt("id"));
        args.putString("beat_date", item_row.getString("schedule_date"));
        args.putInt("territory_id", item_row.getInt("territory_id"));
        new AppScope(mContext).main().startChildFragment(new NewBeatScheduleRetailersList(), args, true);
    }

    // Class to handle views
    public class EODBeatItem extends RecyclerView.ViewHolder {

        /**
         * Every view is looked up once per holder, so binding only sets text, colors, visibility
         * and listeners.
         */
        TextView tvBeatHeading, vanbeat_tc, vanbeat_vc, vanbeat_pc, vanbeat_gc, vanbeat_nv,
                tvSecondaySalesPerformance, tvSecondaySalesTarget, txvSecondaySalesPerformance, txvSecondaySalesTarget,
                vanbeat_nr, vanbeat_tls, vanbeat_als, vanbeat_abv,
                nosale_tc, nosale_cv, nosale_iv, nosale_uvvc, nosale_vvc, nosale_icvc, nosale_nv;

        /**
         * Sections toggled per row: the sync and start footers, the clickable card body, the sales
         * and no-sales blocks, and the target block.
         */
        LinearLayout btn_start, vanbeat_sync, vanbeat_layout, no_sale_layout, sale_layout,targetAchievement;

        RoundCornerProgressBar progressSecondaySales;
        /**
         * Finds each view by id in the inflated card. An id absent from that layout leaves its
         * field null, and binding would then fail when it touches that field.
         */
        public EODBeatItem(View itemView) {
            super(itemView);

            vanbeat_sync = (LinearLayout)itemView.findViewById(R.id.vansale_sync_status);
            vanbeat_layout = (LinearLayout) itemView.findViewById(R.id.vanbeat_layout);
            tvBeatHeading = (TextView)itemView.findViewById(R.id.vanbeat_heading);
            btn_start = (LinearLayout)itemView.findViewById(R.id.vansale_start_beat);
            vanbeat_tc = (TextView)itemView.findViewById(R.id.vanbeat_tc); //total count
            vanbeat_vc = (TextView)itemView.findViewById(R.id.vanbeat_vc); //visited count
            vanbeat_pc = (TextView)itemView.findViewById(R.id.vanbeat_pc); //productive count
            vanbeat_gc = (TextView)itemView.findViewById(R.id.vanbeat_gc); //green calls -- greencall
            vanbeat_nv = (TextView)itemView.findViewById(R.id.vanbeat_nv); //not visited
            vanbeat_nr = (TextView)itemView.findViewById(R.id.vanbeat_nr); //Not Reachable

            vanbeat_tls = (TextView) itemView.findViewById(R.id.vanbeat_tls); //total line sold
            vanbeat_als = (TextView) itemView.findViewById(R.id.vanbeat_als);//Average Line Sold
            vanbeat_abv = (TextView) itemView.findViewById(R.id.vanbeat_abv);//Average Bill Value
            tvSecondaySalesPerformance = (TextView) itemView.findViewById(R.id.tvSecondaySalesPerformance);
            tvSecondaySalesTarget = (TextView) itemView.findViewById(R.id.tvSecondaySalesTarget);
            progressSecondaySales = (RoundCornerProgressBar) itemView.findViewById(R.id.progressSecondaySales);
            txvSecondaySalesPerformance = (TextView) itemView.findViewById(R.id.txvSecondaySalesPerformance);
            txvSecondaySalesTarget = (TextView) itemView.findViewById(R.id.txvSecondaySalesTarget);

            sale_layout = (LinearLayout) itemView.findViewById(R.id.sale_layout);
            no_sale_layout = (LinearLayout) itemView.findViewById(R.id.no_sale_layout);
            targetAchievement = (LinearLayout) itemView.findViewById(R.id.targetAchievement);

            nosale_tc = (TextView)itemView.findViewById(R.id.nosale_tc); //total count
            nosale_cv = (TextView)itemView.findViewById(R.id.nosale_cv); //check in
            nosale_iv = (TextView)itemView.findViewById(R.id.nosale_iv); //inprogress
            nosale_nv = (TextView)itemView.findViewById(R.id.nosale_nv); //not visited
            nosale_vvc = (TextView)itemView.findViewById(R.id.nosale_vvc); //verified visit
            nosale_uvvc = (TextView)itemView.findViewById(R.id.nosale_uvvc); //unverified visit
            nosale_icvc = (TextView)itemView.findViewById(R.id.nosale_icvc); //inprogress call
        }
    }

}
