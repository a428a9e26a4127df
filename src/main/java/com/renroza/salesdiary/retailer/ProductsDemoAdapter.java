/*
 * Lists demo activity rows for a retailer between a leading "Add" card and a trailing view_all
 * item. Tapping "Add" builds a Bundle with the retailer, beat plan and schedule, territory,
 * default team, and a distributor taken from the territory's active products. It then opens
 * SecondaryComboProductSelector as a detail fragment. Middle rows show a product code, an action
 * type and how many whole days ago the row's device_time was. getItemViewType, onCreateViewHolder,
 * onBindViewHolder and VHItem all use type 0 for the first position, 2 for the last and 1 in
 * between.
 */
package com.renroza.salesdiary.retailer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProductsDemoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<OEDataRow> demoslist;
    /**
     * When false, the "Add" card is hidden and collapsed to zero size.
     */
    private Boolean allowActivity;
    int retailer_id;
    int beatplanid;
    int beatscheduleid;
    private int territory_id;
    private String retailer_mid;
    private String comment;

    public ProductsDemoAdapter(final Context context, final List<OEDataRow> demoslist,
                               Boolean allowActivity,int retailerID,String retailerMid,int beatplanid,int beatscheduleid,int territory_id,String comment) {
        this.context = context;
        this.demoslist = demoslist;
        this.allowActivity = allowActivity;
        this.retailer_id = retailerID;
        this.retailer_mid = retailerMid;
        this.beatplanid =  beatplanid;
        this.beatscheduleid =  beatscheduleid;
        this.territory_id = territory_id;
        this.comment = comment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Type 0 inflates card_btlactivity, type 1 inflates card_stocks, and any other type
        // inflates view_all.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_btlactivity, parent, false);
        } else {
            if (viewType == 1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_stocks, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
            }
        }

        return new ProductsDemoAdapter.VHItem(v, viewType);
    }


    @Override
    public int getItemViewType(int position) {
        // The last position is checked first. With 3 rows there are 4 items: position 0 is type 0,
        // positions 1 and 2 are type 1, and position 3 is type 2. With an empty list the single
        // item is both first and last, so it gets type 2.
        if (position == getItemCount() - 1) {
            return 2;
        } else if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        if (position == 0) {
            if (allowActivity) {
                ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvNew.setText("Add");
                ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Bundle bundle = new Bundle();

                            // distributor_id is only added when a territory is set. With territory
                            // 0 the key is absent from the bundle.
                            if (territory_id != 0) {
                                TerritoryProductDB territoryProductDB = new TerritoryProductDB(context);
                                List<Integer> distributor_ids = new ArrayList<>();
                                try {
                                    // Finds the distinct distributors of active products in the
                                    // territory. Only the first one the cursor returns is used,
                                    // and 0 when there are none.
                                    Cursor c = territoryProductDB.RawQuery("SELECT distinct distributor_id FROM territory_product WHERE active='true' and territory_id = " + territory_id);
                                    if (c.moveToFirst()) {
                                        do {
                                            distributor_ids.add(c.getInt(c.getColumnIndex("distributor_id")));
                                        } while (c.moveToNext());
                                    }
                                    c.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (distributor_ids.size() > 0) {
                                    bundle.putInt("distributor_id", distributor_ids.get(0));
                                } else {
                                    bundle.putInt("distributor_id", 0);
                                }
                            }
                            bundle.putInt("partner_id", retailer_id);
                            bundle.putString("retailer_mid", retailer_mid);
                            bundle.putInt("beat_plan_id", beatplanid);
                            bundle.putInt("beat_schedule_id", beatscheduleid);
                            bundle.putInt("territory_id", territory_id);
                            bundle.putString("comment", "Retailer");
                            bundle.putBoolean("demo", true);
                            bundle.putInt("team_id", OEUser.current(context).getDefaultTeam());

                            // Opens the selector as a detail fragment of the main activity with
                            // the assembled bundle.
                            new AppScope(context).main().startDetailFragment(new SecondaryComboProductSelector(), bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });
            } else {
                ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }
        } else if (position < getItemCount() - 1) {
            ((VHItem) holder).tvUom.setVisibility(View.GONE);
            ((VHItem) holder).tvProductCode.setText(demoslist.get(position).getString("default_code"));
            ((VHItem) holder).tvStocksQty.setText(demoslist.get(position).getString("action_type"));

            Calendar cal = Calendar.getInstance();

            String device_time = demoslist.get(position).getString("device_time");
            // Parses device_time in the device's default time zone, using English locale digits
            // and the pattern yyyy-MM-dd HH:mm:ss.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date = null;
            try {
                date = format.parse(device_time);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            cal.setTime(date);

            Date currentDate = new Date();

            long difference = currentDate.getTime() - date.getTime();
            // Integer division gives whole days, so 36 hours gives 1. A time 12 hours in the
            // future gives 0.
            long days = difference / (24 * 60 * 60 * 1000);
            String numberOfDays = String.valueOf(days);

            ((VHItem) holder).tvDate.setText(numberOfDays + " days ago");
        }
    }

    @Override
    public int getItemCount() {
        // Adds one item beyond the list for the leading and trailing slots. Rows are read at the
        // same index as the position, so positions 1 to size−1 show rows 1 to size−1.
        return demoslist.size() + 1;
    }

    /**
     * An existing list is cleared and refilled in place, so the list object passed to the
     * constructor changes too. Only a null list is replaced by reference.
     */
    public void setData(Context context, List<OEDataRow> refreshed_list) {
        this.context = context;
        if (this.demoslist != null) {
            this.demoslist.clear();
            this.demoslist.addAll(refreshed_list);
        } else {
            this.demoslist = refreshed_list;
        }
        notifyDataSetChanged();
    }

    public class VHItem extends RecyclerView.ViewHolder {
        private TextView tvUom;
        private TextView tvNew;
        private TextView tvProductCode;
        private TextView tvStocksQty;
        private TextView tvDate;
        /**
         * Clickable container of the "Add" card, which is hidden when activity is not allowed.
         */
        private LinearLayout btl_card_view;

        public VHItem(View itemView, int viewType) {
            super(itemView);
            // Only types 0 and 1 look up views. Type 2 leaves all fields null.
            if (viewType == 0) {
                tvNew = (TextView) itemView.findViewById(R.id.tvNew);
                btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);

            } else if (viewType == 1) {
                tvStocksQty = (TextView) itemView.findViewById(R.id.tvStocksQty);
                tvProductCode = (TextView) itemView.findViewById(R.id.tvProductCode);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                tvUom = (TextView) itemView.findViewById(R.id.tvUom);
            }
        }

    }
}
