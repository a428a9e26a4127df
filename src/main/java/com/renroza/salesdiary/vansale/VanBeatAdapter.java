/*
 * Lists the beat schedules of one van sale with their visit counts and a revenue progress bar. A
 * row whose id is not positive counts as unsynced; when a sync task was supplied, such a row shows
 * only a sync button that runs that task. Other rows show a start button and accept row taps when
 * allow_start is set. Both call StartSchedule, which links the schedule to the van sale, stamps
 * the van sale's start date if missing, and opens the retailer list for that beat.
 */
package com.renroza.salesdiary.vansale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.PreferenceManager;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class VanBeatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced by the constructor's list, which may be null; getItemCount treats null as empty.
     */
    private List<OEDataRow> van_beats=new ArrayList<>();
    private Context mContext;
    /**
     * Run on a sync tap; its returned string is not used. When it is null, unsynced rows take the
     * start-button branch instead.
     */
    private final Callable<String> syncTask;
    private PreferenceManager mPref;
    /**
     * Van sale record that StartSchedule writes onto a schedule and stamps with a start date.
     */
    int vansale_id;
    /**
     * When false, no row shows a start button or opens a schedule on tap.
     */
    boolean allow_start;

    public VanBeatAdapter(boolean allow_start,List<OEDataRow> list, Context context, Callable<String> syncTask, int vansales_id) {
        this.allow_start = allow_start;
        this.van_beats = list;
        this.mContext = context;
        this.syncTask = syncTask;
        this.vansale_id = vansales_id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vansales_beat_listitem, parent, false);
        return new VanBeatItem(view);
    }

    @Override
    public int getItemCount() {
        if (this.van_beats != null) {
            return this.van_beats.size();
        }
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final OEDataRow item_row = this.van_beats.get(position);
        boolean is_synched=false;
        int id=item_row.getInt("id");
        // Example: id 12 is treated as synced; id 0 or a negative local id is not.
        if(id>0){
            is_synched=true;
        }
        mPref = new PreferenceManager(mContext);
        ((VanBeatItem)holder).vanbeat_layout.setOnClickListener(null);
        // The row tap listener was cleared just above so a recycled holder cannot start a previous
        // row's schedule; it is set again only in the start branch below.
        if(!is_synched && this.syncTask!=null) {
            ((VanBeatItem)holder).vanbeat_sync.setVisibility(View.VISIBLE);
            ((VanBeatItem)holder).vanbeat_sync.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    syncTask.call();
                }
            });
            ((VanBeatItem)holder).btn_start.setVisibility(View.GONE);
        }
        else{
            ((VanBeatItem)holder).vanbeat_sync.setVisibility(View.GONE);
            ((VanBeatItem)holder).vanbeat_sync.setOnClickListener(null);
            // Both the button and a tap anywhere on the row start the same schedule.
            if(allow_start) {
                ((VanBeatItem) holder).btn_start.setVisibility(View.VISIBLE);
                ((VanBeatItem) holder).btn_start.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        StartSchedule(item_row);
                    }
                });
                ((VanBeatItem) holder).vanbeat_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        StartSchedule(item_row);
                    }
                });
            }
            else {
                ((VanBeatItem) holder).btn_start.setVisibility(View.GONE);
            }
        }

        ((VanBeatItem)holder).tvBeatHeading.setText(item_row.getString("beat_name"));

        // The last-visit block appears only when last_interval is present; for example,
        // last_coverage 80 shows as Coverage:80%.
        if(item_row.hasField("last_interval")){
            ((VanBeatItem)holder).lastVisitLyt.setVisibility(View.VISIBLE);
            ((VanBeatItem)holder).lvdays.setText("Last Visit: "+item_row.getString("last_interval"));
            ((VanBeatItem)holder).lvcov.setText("Coverage:"+item_row.getString("last_coverage")+"%");
            ((VanBeatItem)holder).lvach.setText("Achieved:"+item_row.getString("last_ach_percent")+"%");
            ((VanBeatItem)holder).lvprod.setText("Productivity:"+item_row.getString("last_productivity")+"%");
        }else{
            ((VanBeatItem)holder).lastVisitLyt.setVisibility(View.GONE);
        }

        // Missing count fields show 0 here and in the blocks below.
        if(item_row.hasField("retailer_count"))
            ((VanBeatItem)holder).vanbeat_tc.setText(item_row.getString("retailer_count"));
        else
            ((VanBeatItem)holder).vanbeat_tc.setText("0");

        if(item_row.hasField("visited_count")){
            // With uv above zero the text is uv over visited; for example, uv 3 and visited_count
            // 10 give 3/10. Otherwise only visited_count is shown.
            if(item_row.hasField("uv") && item_row.getInt("uv")>0)
                ((VanBeatItem)holder).vanbeat_vc.setText(item_row.getString("uv")+"/"+item_row.getString("visited_count"));
            else
                ((VanBeatItem)holder).vanbeat_vc.setText(item_row.getString("visited_count"));
        }
        else
            ((VanBeatItem)holder).vanbeat_vc.setText("0");


        if(item_row.hasField("productive_calls"))
            ((VanBeatItem)holder).vanbeat_pc.setText(item_row.getString("productive_calls"));
        else
            ((VanBeatItem)holder).vanbeat_pc.setText("0");

        // A not_visited value of zero or below shows as 0.
        if(item_row.hasField("not_visited") && item_row.getInt("not_visited")>0)
            ((VanBeatItem)holder).vanbeat_nv.setText(item_row.getString("not_visited"));
        else
            ((VanBeatItem)holder).vanbeat_nv.setText("0");

        if(item_row.hasField("green_calls"))
            ((VanBeatItem)holder).vanbeat_gc.setText(item_row.getString("green_calls"));
        else
            ((VanBeatItem)holder).vanbeat_gc.setText("0");

        // Target and revenue default to 0 when absent, which selects among the branches below.
        double target=0;
        if(item_row.hasField("schedule_target"))
            target=item_row.getDouble("schedule_target");

        double achieved=0;
        if(item_row.hasField("beat_revenue"))
            achieved=item_row.getDouble("beat_revenue");

        // Progress is revenue as a percent of target, rounded to two places, then intValue drops
        // the fraction, and the result is capped at 100. Example: 1250 of 5000 gives 25, and 6000
        // of 5000 gives 120, shown as 100. With no target, any revenue shows 100 and none shows 0.
        int progress=0;
        if(target>0) {
            progress = MathHelper.round(achieved / target * 100, 2).intValue();
            if(progress>100)
                progress=100;
        }
        else if(achieved>0 )
            progress=100;

        ((VanBeatItem)holder).vanbeatlist_progress.setProgress(progress);


    }

    /**
     * Writes to the database first and then navigates even when a write fails: any failure is
     * printed and skipped, and the retailer list still opens.
     */
    private void StartSchedule(OEDataRow itemRow) {
        try {
            // Loads the schedule by this row's id; vansale_id is set only when the schedule lacks
            // one, so an existing link is kept.
            OEDataRow beat_sch = new BeatScheduleDB(mContext).select(itemRow.getInt("id"));
            if(!beat_sch.hasField("vansale_id")){
                OEValues values = new OEValues();
                values.put("vansale_id", vansale_id);
                new BeatScheduleDB(mContext).update(values, beat_sch.getInt("id"));
            }
            // beat_sch is reused for the van sale row. start_date is stamped only when the van
            // sale has none, so later starts keep the first date.
            beat_sch = new VanSaleDB(mContext).select(vansale_id);
            if(!beat_sch.hasField("start_date")){
                OEValues values = new OEValues();
                values.put("start_date", OEDate.getDate());
                new VanSaleDB(mContext).update(values, vansale_id);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // beat_plan_id is read as a related record and its id is passed; the other values come
        // straight from the row.
        Bundle args = new Bundle();
        args.putInt("beat_plan_id", itemRow.getM2ORecord("beat_plan_id").getID());
        args.putInt("beat_schedule_id", itemRow.getInt("id"));
        args.putString("beat_date", itemRow.getString("schedule_date"));
        args.putInt("territory_id", itemRow.getInt("territory_id"));

        new AppScope(mContext).main().startChildFragment(new NewBeatScheduleRetailersList(),args,true);
    }

    public class VanBeatItem extends RecyclerView.ViewHolder {
        LinearLayout vanbeat_layout;
        LinearLayout vanbeat_sync;
        LinearLayout btn_start;
        TextView tvBeatHeading;
        TextView vanbeat_tc;
        TextView vanbeat_vc;
        TextView vanbeat_pc;
        TextView vanbeat_gc;
        TextView vanbeat_nv;
        ProgressBar vanbeatlist_progress;

        LinearLayout lastVisitLyt;
        TextView lvdays;
        TextView lvcov;
        TextView lvach;
        TextView lvprod;

        public VanBeatItem(View itemView) {
            super(itemView);
            vanbeat_sync = itemView.findViewById(R.id.vansale_sync_status);
            vanbeat_layout = itemView.findViewById(R.id.vanbeat_layout);
            tvBeatHeading = itemView.findViewById(R.id.vanbeat_heading);
            btn_start = itemView.findViewById(R.id.vansale_start_beat);
            vanbeat_tc = itemView.findViewById(R.id.vanbeat_tc);
            vanbeat_vc = itemView.findViewById(R.id.vanbeat_vc);
            vanbeat_pc = itemView.findViewById(R.id.vanbeat_pc);
            vanbeat_gc = itemView.findViewById(R.id.vanbeat_gc);
            vanbeat_nv = itemView.findViewById(R.id.vanbeat_nv);
            vanbeatlist_progress = itemView.findViewById(R.id.vansale_beatlist_progress);

            lastVisitLyt = itemView.findViewById(R.id.lastVisitLyt);
            lvdays = itemView.findViewById(R.id.lvdays);
            lvcov = itemView.findViewById(R.id.lvcov);
            lvach = itemView.findViewById(R.id.lvach);
            lvprod = itemView.findViewById(R.id.lvprod);
        }
    }
}
