/*
 * Lists merchandising records for a partner, followed by a "view all" footer row, giving n+1 items
 * for n rows. When calling_from is "retailer", position 0 shows a "Start" card instead of the
 * record at index 0. That card is hidden when activity is not allowed or when MerchandiseMasterDB
 * already holds a record for this partner dated today. Tapping Start, or a record, writes the ids
 * into the shared bundle field and opens StartMerchandise, with either mode "new" or the record's
 * id. Each record shows its day, its score from config_json and a coloured sync-status dot, and
 * the footer opens BeatHistoryPage with the same bundle.
 */
package com.renroza.salesdiary.retailer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.merchandise.MerchandiseMasterDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.merchandise.StartMerchandise;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.utils.OEDate;

import java.util.List;

import org.json.JSONObject;

public class MerchandiseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OEDataRow> merchandizelist;
    private Context context;
    private int retailer_id, beatplanid, beatscheduleid, territory_id;
    /**
     * equals is called on this value during view creation and binding, so it must not be null;
     * only "retailer" enables the Start card.
     */
    String calling_from;
    private final Boolean allowActivity;
    PlanogramDB planogramdb;
    /**
     * Click handlers write straight into this bundle, so keys from earlier taps, such as
     * merc_master_id, stay in it for later taps and for the caller.
     */
    Bundle bundle;

    public MerchandiseAdapter(Context context, List<OEDataRow> merchandizelist, int retailer_id, int beatplanid, int beatscheduleid, int territory_id, String calling_from, Boolean allowActivity, Bundle bundle) throws Exception {
        this.context = context;
        this.merchandizelist = merchandizelist;
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;
        this.calling_from = calling_from;
        this.allowActivity = allowActivity;
        this.planogramdb = new PlanogramDB(context);
        this.bundle = bundle;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 0 gets the BTL layout only in retailer mode; otherwise position 0 is an ordinary
        // record card.
        if (viewType == 0 && calling_from.equals("retailer")) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_btlactivity, parent, false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_all, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_merchandise, parent, false);
        }
        return new VHItem(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        int res;
        // The footer check runs last and overrides type 0, so an empty list (count 1) makes
        // position 0 the footer.
        if (position == 0) {
            res = 0;
        } else {
            res = 1;
        }

        if (position == getItemCount() - 1) {
            res = 2;
        }
        return res;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The position-below-footer test keeps an empty list's only item bound as the footer,
        // matching getItemViewType.
        if (position == 0 && position < getItemCount() - 1 && calling_from.equals("retailer")) {
            // Recycled holders may have been collapsed to 0x0 in an earlier bind, so the layout
            // params saved in the holder are restored before the check.
            if (allowActivity) {
                ((VHItem) holder).start_view.setLayoutParams(((VHItem) holder).start_params);
                ((VHItem) holder).start_view.setVisibility(View.VISIBLE);
                try {
                    // This matches records for this partner whose date falls on today's local day;
                    // any such record collapses and hides the Start card.
                    List<OEDataRow> list_merchandise = new MerchandiseMasterDB(this.context).selectRaw("partner_id = " + retailer_id + " and strftime('%Y-%m-%d', date) ='" + OEDate.getLocalDay() + "'");
                    if (list_merchandise.size() > 0) {
                        ((VHItem) holder).start_view.setOnClickListener(null);
                        ((VHItem) holder).start_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                        ((VHItem) holder).start_view.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // A query failure is rethrown unchecked, so binding fails instead of showing
                    // the card in an unknown state.
                    throw new RuntimeException(e);
                }
            } else {
                ((VHItem) holder).start_view.setOnClickListener(null);
                ((VHItem) holder).start_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                ((VHItem) holder).start_view.setVisibility(View.GONE);
            }
            ((VHItem) holder).tvNew.setText("Start");
            ((VHItem) holder).start_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //when the retailer is synced then only enable the start button
                        if (MerchandiseAdapter.this.retailer_id > 0) {
                            bundle.putInt("partner_id", MerchandiseAdapter.this.retailer_id);
                            bundle.putInt("beat_plan_id", MerchandiseAdapter.this.beatplanid);
                            bundle.putInt("beat_schedule_id", MerchandiseAdapter.this.beatscheduleid);
                            bundle.putInt("territory_id", MerchandiseAdapter.this.territory_id);
                            bundle.putBoolean("allow_activity", allowActivity);
                            // The mode "new" tells StartMerchandise this is a fresh activity,
                            // whereas record taps pass merc_master_id instead.
                            bundle.putString("mode", "new");
                            new AppScope(context).main().startChildFragment(new StartMerchandise(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(context, "Not Synced", "Kindly sync the retailer before adding a BTL Activity . . . ");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        } else if (position < getItemCount() - 1) {

            try {
                // The row index equals the adapter position, so in retailer mode the row at index
                // 0 is never shown as a record.
                OEDataRow merchandize_data = merchandizelist.get(position);
                ((VHItem) holder).time.setText(OEDate.getDisplayDay(merchandize_data.getLocalDate("date") + " 00:00:00"));
                int score = 0;
                // Score defaults to 0 when config_json, the parsed JSON or its "score" key is
                // missing.
                if (merchandize_data.hasField("config_json")) {
                    JSONObject destJson = merchandize_data.getJSON("config_json");
                    if (destJson != null && destJson.has("score")) {
                        score = destJson.getInt("score");
                    }
                }
                ((VHItem) holder).name.setText("Score : " + score);
                ((VHItem) holder).merchandize_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bundle.putInt("partner_id", retailer_id);
                        bundle.putInt("beat_plan_id", beatplanid);
                        bundle.putInt("beat_schedule_id", beatscheduleid);
                        bundle.putInt("territory_id", territory_id);
                        bundle.putBoolean("allow_activity", allowActivity);
                        // The record's id is read when the card is tapped, from the row captured
                        // in this bind.
                        bundle.putInt("merc_master_id", merchandize_data.getInt("id"));
                        try {
                            new AppScope(context).main().startChildFragment(new StartMerchandise(), bundle, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Status order: any error_status containing "error" shows red. Unsynced rows with
                // a negative id show green, and other unsynced rows show yellow. Everything else
                // hides the dot.
                if (merchandize_data.getString("error_status").contains("error")) {
                    ((VHItem) holder).merchandise_sync_status.setVisibility(View.VISIBLE);
                    ((VHItem) holder).merchandise_sync_status.setImageResource(R.drawable.ic_round_red); //SyncStatus is Not Success
                } else if (merchandize_data.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                    if (merchandize_data.getInt("id") < 0) {
                        ((VHItem) holder).merchandise_sync_status.setVisibility(View.VISIBLE);
                        ((VHItem) holder).merchandise_sync_status.setImageResource(R.drawable.ic_round_green);
                    } else {
                        ((VHItem) holder).merchandise_sync_status.setVisibility(View.VISIBLE);
                        ((VHItem) holder).merchandise_sync_status.setImageResource(R.drawable.ic_round_yellow);
                    }
                } else {
                    ((VHItem) holder).merchandise_sync_status.setVisibility(View.GONE);  //SyncStatus is Success
                }

            } catch (Exception e) {
                // A failure partway through leaves views set earlier in this bind as they are, and
                // marks only the name text.
                e.printStackTrace();
                ((VHItem) holder).name.setText("ERROR!!");
            }
        } else if (position == getItemCount() - 1) {
            ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The footer refuses to navigate without a bundle and shows a sync warning
                    // instead.
                    if (bundle != null) {
                        new AppScope(context).main().startChildFragment(new BeatHistoryPage(), bundle, true);
                    } else {
                        BaseFragment.ShowAlertDialog(context, "Not Synced", "Kindly sync the retailer before Merchandise . . . ");
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer row.
        return merchandizelist.size() + 1;
    }

    public class VHItem extends RecyclerView.ViewHolder {
        private TextView name, time, tvNew;
        LinearLayout merchandize_card_view;
        private LinearLayout start_view;
        private ViewGroup.LayoutParams start_params;

        ImageView merchandise_sync_status;
        private TextView viewAll;

        public VHItem(View itemView, int viewType) {
            super(itemView);
            // The font is loaded for every holder but applied only to the Start card's label.
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            // The same condition as in onCreateViewHolder, so the ids looked up match the layout
            // that was inflated.
            if (viewType == 0 && calling_from.equals("retailer")) {
                tvNew = itemView.findViewById(R.id.tvNew);
                start_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
                // Saved so that binding can restore the card's size after it was collapsed to 0x0.
                start_params = start_view.getLayoutParams();
                tvNew.setTypeface(face);
            } else if (viewType != 2) {
                merchandize_card_view = (LinearLayout) itemView.findViewById(R.id.merchandise_card_view);
                name = (TextView) itemView.findViewById(R.id.tvCheckpoint_name);
                time = (TextView) itemView.findViewById(R.id.tvMerchandise_date);
                merchandise_sync_status = (ImageView) itemView.findViewById(R.id.merchandise_sync_status);
            } else if (viewType == 2) {
                viewAll = itemView.findViewById(R.id.viewAll);
            }
        }
    }

    /**
     * Besides the rows, this replaces the ids and calling_from used by later binds and taps, then
     * refreshes everything. An existing list is cleared and refilled in place rather than swapped
     * for the new one.
     */
    public void setData(Context context, List<OEDataRow> merchandizelist, int retailer_id, int beatplanid, int beatscheduleid, int territory_id, String calling_from) {
        this.context = context;
        if (this.merchandizelist != null) {
            this.merchandizelist.clear();
            this.merchandizelist.addAll(merchandizelist);
        } else {
            this.merchandizelist = merchandizelist;
        }
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;
        this.calling_from = calling_from;
        notifyDataSetChanged();
    }
}
