/*
 * Feeds the per-day list of a retailer's shelf photos, one item per day row built by
 * ShelfAnalysisViewFragment. Binding reformats the day and queries that day's photos joined to
 * their Shelf-type beat activities. It then places them in a horizontal ShelfAdapter inside the
 * card, together with the retailer and beat context passed to the constructor. The query runs on
 * the UI thread on every bind.
 */
package com.renroza.salesdiary.shelfanalysis;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.retailer.ShelfAdapter;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShelfDisplayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<OEDataRow> display_list;

    private final String calling_from;
    int retailer_id, activity_id;
    ShelfAdapter mShelfAdapter;
    LinearLayoutManager mDisplayLayoutManager;
    int beatplanid,territory_id;
    int beatscheduleid;
    /**
     * display_list is kept by reference; each element must carry create_date as yyyy-MM-dd text
     * and an activity_id.
     */
    public ShelfDisplayAdapter(Context context, List<OEDataRow> display_list, int retailer_id, int activity_id, int beatplanid, int beatscheduleid, int territory_id ,String calling_from) {
        this.context = context;
        this.display_list = display_list;
        this.retailer_id = retailer_id;
        this.activity_id = activity_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;
        this.calling_from = calling_from;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_shelf_display, parent, false);
        return new VHItem(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            Calendar calendar = Calendar.getInstance();
            String date = "";
            String month = "";
            Date mDate = null;
            String create_date = display_list.get(position).getString("create_date");
            int act_id = display_list.get(position).getInt("activity_id");

            // Parsing uses a fixed English locale for the numeric pattern. A parse failure leaves
            // mDate null, so the setTime call below throws and the outer catch leaves the card
            // unbound.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            try {
                mDate = sdf.parse(create_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.setTime(mDate);
            int year = calendar.get(Calendar.YEAR);
            int month_num = calendar.get(Calendar.MONTH) + 1;
            // Month and day are zero-padded so dateFinal matches strftime('%Y-%m-%d') in the
            // query; day 7 of month 3 gives month "03" and date "07".
            if (month_num < 10) {
                month = "0" + month_num;
            } else {
                month = month_num + "";
            }
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            if (day < 10) {
                date = "0" + day;
            } else {
                date = day + "";
            }

            String dateFinal = year + "-" + month + "-" + date;
            SimpleDateFormat df = new SimpleDateFormat("MMMM");
            calendar.setTime(mDate);
            // The label is the day, the full month name and the year, e.g. "7 March" followed by
            // the year; the month name follows the device's default locale.
            String strCompleteDate = calendar.get(Calendar.DAY_OF_MONTH) + " " + df.format(calendar.getTime()) + " " + calendar.get(Calendar.YEAR);

            List<OEColumn> shelf_columns = new ArrayList<OEColumn>();
            List<OEDataRow> shfl_list = new ArrayList<>();
            // The inner join drops photos with no local beat order, and the condition on
            // bat.action_type makes the left join act as a filter. So only that day's photos of
            // Shelf-type activities are listed, newest first.
            String query = "select bo.device_time, rpg.id, rpg.datas, rpg.name, rpg.create_date, rpg.store_fname, rpg.activity_id, rpg.visibility, rpg.after_datas, rpg.after_store_fname, rpg.after_visibility, bo.type_id, bo.mid as shelf_mid from res_partner_gallery as rpg " +
                    "inner join beat_orders as bo on bo.id = rpg.activity_id " +
                    "left join beat_activity_type as bat on bat.id = bo.type_id where rpg.partner_id = " + retailer_id + " AND strftime('%Y-%m-%d',rpg.create_date) = '" + dateFinal + "' and bat.action_type = 'Shelf' order by rpg.create_date desc";
            // Each column name matches a selected name or alias, such as shelf_mid for bo.mid, and
            // each column is passed with the cursor to createRowData to fill the row.
            shelf_columns.add(new OEColumn("device_time", "Activity Date", BaseFields.datetime()));
            shelf_columns.add(new OEColumn("id", "id", BaseFields.integer()));
            shelf_columns.add(new OEColumn("datas", "datas", BaseFields.blob()));
            shelf_columns.add(new OEColumn("name", "name", BaseFields.varchar(50)));
            shelf_columns.add(new OEColumn("create_date", "create_date", BaseFields.datetime()));
            shelf_columns.add(new OEColumn("store_fname", "store_fname", BaseFields.varchar(75)));
            shelf_columns.add(new OEColumn("activity_id", "activity_id", BaseFields.integer()));
            shelf_columns.add(new OEColumn("visibility", "visibility", BaseFields.varchar(50)));
            shelf_columns.add(new OEColumn("after_datas", "after_datas", BaseFields.blob()));
            shelf_columns.add(new OEColumn("after_store_fname", "after_store_fname", BaseFields.varchar(75)));
            shelf_columns.add(new OEColumn("after_visibility", "after_visibility", BaseFields.varchar(50)));
            shelf_columns.add(new OEColumn("type_id", "type_id", BaseFields.integer()));
            shelf_columns.add(new OEColumn("shelf_mid", "mid", BaseFields.varchar(50)));
            Cursor cursor = new ShelfAnalysisDB(context).RawQuery(query);
            try {
            cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : shelf_columns) {

                        row.put(column.getName(), new BeatOrdersDB(context).createRowData(column, cursor));
                    }
                    shfl_list.add(row);
                }
                while (cursor.moveToNext());
            }
            } finally {
                // Closing in finally releases the cursor even when row conversion throws.
                cursor.close();
            }
            // With no rows, the holder's date text and inner list are left as they were.
            if (shfl_list.size() > 0) {
                ((VHItem) holder).tvDate.setText(strCompleteDate);
                // The day's act_id is passed here rather than the constructor's activity_id; the
                // trailing arguments go to ShelfAdapter as given.
                mShelfAdapter = new ShelfAdapter(context, shfl_list, retailer_id, act_id,beatplanid,beatscheduleid,territory_id,calling_from,true,0,false);
                ((VHItem) holder).rvShelfData.setAdapter(mShelfAdapter);
                ((VHItem) holder).rvShelfData.setHasFixedSize(true);
                ((VHItem) holder).rvShelfData.setNestedScrollingEnabled(false);
                mDisplayLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                ((VHItem) holder).rvShelfData.setLayoutManager(mDisplayLayoutManager);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return display_list.size();
    }

    public class VHItem extends RecyclerView.ViewHolder {
        private TextView tvDate;
        private RecyclerView rvShelfData;

        public VHItem(View v) {
            super(v);
            // The typeface is loaded from assets once per created holder, not on each bind.
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
            tvDate = (TextView) v.findViewById(R.id.tvDate);
            tvDate.setTypeface(myTypeface);
            rvShelfData = (RecyclerView) v.findViewById(R.id.rvShelfData);
        }
    }
}
