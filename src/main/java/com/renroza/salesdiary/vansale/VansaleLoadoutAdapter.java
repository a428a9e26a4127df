/*
 * Renders van-sale loadout tiles from a list of data rows and sends each tile's tap to the
 * matching screen. getView picks a tile kind from the fields a row carries. An "add stock" tile
 * opens a primary order for today. A "place loadout" tile lets the user pick a day, which then
 * passes through futureVansaleLogic. A record tile is either a carry-over load-in or a primary
 * order with a delivery or approval status. For the chosen day, futureVansaleLogic opens an
 * existing vansale-linked primary order if there is one; otherwise it finds or starts that day's
 * vansale and opens a new primary order, falling back to a two-step sync that shares the
 * vansaleSynced flag.
 */
package com.renroza.salesdiary.vansale;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.PrimaryOrderAdapter;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.util.ConnectivityHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * List adapter over the rows passed to the constructor; the list is kept by reference, so changes
 * made to it later by the caller show up in getCount and getView once the view is refreshed.
 */
public class VansaleLoadoutAdapter extends BaseAdapter {
    Context mContext;
    private final LayoutInflater mInflater;
    List<OEDataRow> loadout_list;
    /**
     * Written by the first callable handed to PerformAsyncTask and read by the second, so its
     * value carries the sync result from one step to the next; it is reset to false at the start
     * of each run.
     */
    private boolean vansaleSynced = false;

    /**
     * loadout_list must not be null, since getCount and getView call it directly.
     */
    public VansaleLoadoutAdapter(Context context,List<OEDataRow> loadout_list) {
        mContext = context;
        this.loadout_list = loadout_list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return loadout_list.size();
    }

    @Override
    public Object getItem(int position) {
        return loadout_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids follow list order and change whenever rows are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LoadoutViewHolder holder;
        if (convertView == null) {
            holder = new LoadoutViewHolder();
            convertView = mInflater.inflate(R.layout.loadout_grid_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.loadout_status_icon);
            holder.items = (TextView) convertView.findViewById(R.id.loadout_order_items);
            holder.status = (TextView) convertView.findViewById(R.id.loadout_status_text);
            holder.time = (TextView) convertView.findViewById(R.id.loadout_order_time);
            holder.grid_layout = (LinearLayout) convertView.findViewById(R.id.vanloadout_grid_layout);
            // Keeps the layout's original text colours once per inflated view, so a recycled view
            // that an earlier row tinted white can be restored below.
            holder.timeColors = holder.time.getTextColors();
            holder.itemsColors = holder.items.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (LoadoutViewHolder) convertView.getTag();
        }
        // Recycled views may carry the white tint and colour filter set by the sync_state branch;
        // clearing them first stops that tint leaking onto a row that has no sync_state. The
        // status colour is not reset here because every branch sets it again.
        holder.icon.clearColorFilter();
        holder.time.setTextColor(holder.timeColors);
        holder.items.setTextColor(holder.itemsColors);

        final OEDataRow loadout_item = loadout_list.get(position);
        // Placeholder tiles are recognised only by whether the field is present, not by its value;
        // add_stock is checked before add_future, and both are checked before real records.
        if (loadout_item.hasField("add_stock")) {
            holder.status.setText("ADD STOCK");
            holder.status.setTextColor(mContext.getResources().getColor(R.color.textColorGreen));
            holder.icon.setImageResource(R.drawable.icon_add);
            holder.items.setVisibility(View.INVISIBLE);
            holder.time.setVisibility(View.INVISIBLE);
            holder.grid_layout.setBackgroundResource(R.drawable.shadow_outline_green);
            convertView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    DistributorDB distributorDB = new DistributorDB(mContext);
                    // The distributor is the record whose id is the current user's partner id; its
                    // mid and today's local day open a new primary order.
                    OEDataRow distributor = distributorDB.select(OEUser.current(mContext).getPartnerId().intValue());
                    PrimaryOrderAdapter.takePrimaryOrder(mContext, distributor.getString("mid"), OEDate.getLocalDay(), 0, 0);
                }
            });
        } else if (loadout_item.hasField("add_future")) {
            holder.status.setText("Place Loadout");
            holder.status.setTextColor(mContext.getResources().getColor(R.color.textColorGreen));
            holder.icon.setImageResource(R.drawable.ic_stock_01);
            holder.items.setVisibility(View.INVISIBLE);
            holder.time.setVisibility(View.INVISIBLE);
            holder.grid_layout.setBackgroundResource(R.drawable.shadow_outline_green);
            convertView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The day picker opens only when the vansale pre-order module is installed;
                    // otherwise the tap just shows a toast.
                    if (ModulesConfig.IsInstalled("feature_vansale_preorder", mContext)) {
                        showDayPicker(mContext);
                    } else {
                        Toast.makeText(mContext, "Something went wrong!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            // Rows with loadin_status are carry-over entries; the value "loadin_set" means the
            // carry-over is already recorded, so the tile opens the load-in screen read-only (edit
            // false); any other value opens it for setting.
            if (loadout_item.hasField("loadin_status")) {

                holder.icon.setImageResource(R.drawable.ic_loadout);
                holder.time.setVisibility(View.INVISIBLE);
                holder.status.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                if (loadout_item.getString("loadin_status").equalsIgnoreCase("loadin_set")) {
                    holder.status.setText(LabelConfigModel.VansaleCarryOver.toUpperCase());
                    holder.items.setVisibility(View.VISIBLE);
                    // A missing items field counts as zero, so the tile reads "0 Items".
                    holder.items.setText((loadout_item.hasField("items")
                            ? loadout_item.getInt("items")
                            : 0) + " Items");

                    convertView.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {
                            Bundle args = new Bundle();
                            args.putString("vansale_mid", loadout_item.getString("vansale_mid"));
                            args.putBoolean("edit", false);
                            new AppScope(mContext).main().startDetailFragment(new VansaleLoadIn(), args);
                        }
                    });
                } else {
                    String btn_text = "SET " + LabelConfigModel.VansaleCarryOver.toUpperCase();
                    holder.status.setText(btn_text);
                    holder.items.setVisibility(View.INVISIBLE);

                    convertView.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {

                            // An empty string from ValidateOldVansale means no problem was found
                            // and the load-in opens in edit mode. Any other text is shown as an
                            // alert, and dismissing it goes back to the main VansaleList screen.
                            String error = VansaleLoadIn.ValidateOldVansale(mContext, loadout_item.getString("vansale_mid"));
                            if (!error.equalsIgnoreCase("")) {
                                BaseFragment.ShowAlertDialog(mContext, "Oops!!", error, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        new AppScope(mContext).main().startMainFragment(new VansaleList(), true);
                                    }
                                });
                            } else {
                                Bundle args = new Bundle();
                                args.putString("vansale_mid", loadout_item.getString("vansale_mid"));
                                args.putBoolean("edit", true);
                                new AppScope(mContext).main().startDetailFragment(new VansaleLoadIn(), args);
                            }
                        }
                    });
                }
            } else {
                // Status precedence is delivered, then dispatched, then state "sale", then
                // pending; for example, a row with d_status "dispatched" and state "sale" shows
                // DISPATCHED with a green tick.
                if (loadout_item.hasField("d_status") && loadout_item.getString("d_status").equalsIgnoreCase("delivered")) {
                    holder.icon.setImageResource(R.drawable.blue_double_tick);
                    holder.status.setText("RECEIVED");
                    holder.status.setTextColor(mContext.getResources().getColor(R.color.tabHeader));
                } else if (loadout_item.hasField("d_status") && loadout_item.getString("d_status").equalsIgnoreCase("dispatched")) {
                    holder.icon.setImageResource(R.drawable.green_tick);
                    holder.status.setText("DISPATCHED");
                    holder.status.setTextColor(mContext.getResources().getColor(R.color.textColorGreen));
                } else if (loadout_item.hasField("state") && loadout_item.getString("state").equalsIgnoreCase("sale")) {
                    holder.icon.setImageResource(R.drawable.green_tick);
                    holder.status.setText("APPROVED");
                    holder.status.setTextColor(mContext.getResources().getColor(R.color.textColorGreen));
                } else {
                    holder.icon.setImageResource(R.drawable.yellow_pending);
                    holder.status.setText("PENDING");
                    holder.status.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                }

                holder.time.setVisibility(View.VISIBLE);
                holder.items.setVisibility(View.VISIBLE);
                String timeOfOrder = "";
                // If the order date cannot be read or formatted, timeOfOrder stays empty and the
                // tile shows no date; otherwise the "d MMM" pattern gives a value like "5 Mar".
                try {
                    timeOfOrder = OEDate.FormatDateString(loadout_item.getLocalDate("date_order"), OEDate.androidDayFormat, "d MMM");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holder.time.setText(timeOfOrder);
                holder.items.setText(loadout_item.getInt("count") + " Items");
                convertView.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        Bundle args = new Bundle();
                        // The order's mid and type "P" are the arguments the order details screen
                        // is opened with.
                        args.putString("order_mid", loadout_item.getString("mid"));
                        args.putString("type", "P");
                        new AppScope(mContext).main().startDetailFragment(new ComboCartOrderDetails(), args);
                    }
                });

            }
            // Any non-empty sync_state, for load-in and order rows alike, gives a coloured
            // background and turns text and icon white; an unknown value falls back to the same
            // green as "new". An absent or empty state gives the white background, with the
            // colours restored above.
            if (loadout_item.hasField("sync_state") && !loadout_item.getString("sync_state").equalsIgnoreCase("")) {
                String updateFlag = loadout_item.getString("sync_state");
                switch (updateFlag) {
                    case "new":
                        holder.grid_layout.setBackgroundResource(R.drawable.shadow_green);
                        break;
                    case "update":
                        holder.grid_layout.setBackgroundResource(R.drawable.shadow_yellow);
                        break;
                    case "error":
                        holder.grid_layout.setBackgroundResource(R.drawable.shadow_pink);
                        break;
                    default:
                        holder.grid_layout.setBackgroundResource(R.drawable.shadow_green);
                        break;
                }
                holder.time.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                holder.items.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                holder.icon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                holder.status.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            } else {
                holder.grid_layout.setBackgroundResource(R.drawable.shadow_white);
            }
        }

        return convertView;
    }

    /**
     * One holder is stored as the tag of each inflated view, so findViewById and the colour
     * capture run only once per view.
     */
    class LoadoutViewHolder {
        ImageView icon;
        LinearLayout grid_layout;
        TextView time;
        TextView items;
        TextView status;
        ColorStateList timeColors;
        ColorStateList itemsColors;
    }

    /**
     * Opens a date picker set to today; the minimum date is the current moment, so days before
     * today cannot be chosen.
     */
    private void showDayPicker(final Context context) {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                try {
                    // The day is read back from the picker view rather than from the callback
                    // arguments; both hold the same selection.
                    Date date = getDayFromDatePicker(view);
                    String date_str = OEDate.getDay(date);
                    futureVansaleLogic(date_str);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                onDateSetListener, mYear, mMonth,
                mDay);
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Builds a Date from the picker's year, month and day in UTC. Calendar.set changes only those
     * three fields, so the time of day stays the current UTC time; picking 10 March gives 10 March
     * at the current UTC hour and minute.
     */
    public static Date getDayFromDatePicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Runs in stages, and any stage can end the flow: first reuse an existing order for the day,
     * then find or start the day's vansale and open a new order, and finally fall back to the sync
     * steps.
     */
    private void futureVansaleLogic(final String primaryOrderDate) {

        try {

            /*
             * If a primary order linked to a vansale already exists for this day,
             * open its details instead of starting a new order.
             */

            PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(mContext);
            VanSaleDB vanSaleDB = new VanSaleDB(mContext);
            // Matches orders whose date_order day equals primaryOrderDate and that point to a
            // vansale with a positive id; the comparison matches only if primaryOrderDate has the
            // same yyyy-MM-dd form that strftime produces.
            String selectQuery = "select po.* from primary_order po left join vansale vs on po.vansale_id = vs.id where strftime('%Y-%m-%d',date_order) = '" + primaryOrderDate + "' and po.vansale_id is not null and po.vansale_id > 0  ";
            Cursor cursor = vanSaleDB.RawQuery(selectQuery);
            OEDataRow po = new OEDataRow();
            // The row is filled from the model columns plus the default columns, using only the
            // first matching record; with no match po stays empty, so the hasField("id") check
            // fails and the flow continues.
            List<OEColumn> columns = primaryOrdersDB.getModelColumns();
            columns.addAll(primaryOrdersDB.getDefaultCols());
            if (cursor.moveToFirst()) {
                for (OEColumn col : columns) {
                    po.put(col.getName(), primaryOrdersDB.createRowData(col, cursor));
                }
            }
            cursor.close();
            if (po.hasField("id")) {
                Bundle args = new Bundle();
                args.putString("order_mid", po.getString("mid"));
                args.putString("type", "P");
                new AppScope(mContext).main().startDetailFragment(new ComboCartOrderDetails(), args);
                return;
            }


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something went wrong.", Toast.LENGTH_SHORT).show();
            return;
        }


        try {
            Long primaryOrderVansale = 0l;
            VanSaleDB vanSaleDB = new VanSaleDB(mContext);
            // Looks for an active vansale of the current user scheduled on the chosen day.
            List<OEDataRow> vansaleRows = vanSaleDB.selectRaw("user_id =" + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + primaryOrderDate + "'");

            // With no vansale for that day, one is started, and that day's active beat schedule
            // rows for the user are linked to its id so later lookups find it.
            if (vansaleRows.size() == 0) {
                Long vansale_id = vanSaleDB.StartVansale(primaryOrderDate);
                vanSaleDB.ExecuteQuery("UPDATE beat_schedule SET vansale_id=" + vansale_id + " WHERE  salesman_id =" + OEUser.current(mContext).getUserId() + " and schedule_active='true' and strftime('%Y-%m-%d',schedule_date) ='" + primaryOrderDate + "'");
                primaryOrderVansale = vansale_id;
            } else {
                primaryOrderVansale = vansaleRows.get(0).getInt("id").longValue();
            }

            // A positive id, either existing or newly started, opens the primary order for the
            // chosen day directly; only an id of zero or less reaches the sync steps below.
            if (primaryOrderVansale > 0) {
                DistributorDB distributorDB = new DistributorDB(mContext);
                OEDataRow distributor = distributorDB.select(OEUser.current(mContext).getPartnerId().intValue());
                PrimaryOrderAdapter.takePrimaryOrder(mContext, distributor.getString("mid"), primaryOrderDate, 0, 0);
                return;
            }

            // The first callable decides vansaleSynced and the second acts on it, so this relies
            // on PerformAsyncTask running the second only after the first has finished.
            BaseFragment.PerformAsyncTask(mContext, "Syncing  vansales . . .", new Callable<String>() {
                @Override
                public String call() {

                    try {
                        vansaleSynced = false;
                        VanSaleDB vanSaleDB = new VanSaleDB(mContext);
                        List<OEDataRow> vansaleRows = vanSaleDB.selectRaw("user_id ="
                                + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + primaryOrderDate + "'");

                        // With still no vansale row for the day, the sync counts as failed.
                        if ((vansaleRows.size() <= 0)) {
                            vansaleSynced = false;
                            Toast.makeText(mContext, "Vansale not found.", Toast.LENGTH_SHORT).show();
                            return null;
                        } else {
                            // A row with a positive id counts as synced at once; otherwise a full
                            // vansale sync is tried, but only while a connection is available.
                            if ((vansaleRows.get(0).hasField("id"))
                                    && (vansaleRows.get(0).getInt("id") > 0)) {
                                vansaleSynced = true;

                            } else {
                                if (ConnectivityHelper.isConnected(mContext, true)) {
                                    if (VanSaleDB.performVansalesSync(mContext, null)) {
                                        vansaleSynced = true;

                                    } else {
                                        vansaleSynced = false;
                                    }
                                } else {
                                    vansaleSynced = false;
                                }
                            }

                        }
                    } catch (Exception e) {
                        vansaleSynced = false;
                    }
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() {

                    try {
                        // On success the new order is opened for the chosen day, not for today; on
                        // failure the user sees a connectivity message.
                        if (vansaleSynced) {
                            DistributorDB distributorDB = new DistributorDB(mContext);
                            OEDataRow distributor = distributorDB.select(OEUser.current(mContext).getPartnerId().intValue());
                            PrimaryOrderAdapter.takePrimaryOrder(mContext, distributor.getString("mid"), primaryOrderDate, 0, 0);
                        } else {
                            Toast.makeText(mContext, "Poor/No internet connection, Vansale Sync failed.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(mContext, "Failed to initiate Cart. Please contact support team.", Toast.LENGTH_SHORT).show();
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            // Failures while starting or looking up the vansale end the flow here with a support
            // message instead of opening a cart.
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to initiate Cart. Please contact support team.", Toast.LENGTH_SHORT).show();
        }

    }
}
