package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.GridView.TwoWayGridView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatSchedulerPopUp;
import com.renroza.salesdiary.homedashboard.models.PriorityProductsModel;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.vansale.VanBeatAdapter;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.vansale.VanSaleEOD;
import com.renroza.salesdiary.vansale.VanStockDB;
import com.renroza.salesdiary.vansale.VansaleList;
import com.renroza.salesdiary.vansale.VansaleLoadIn;
import com.renroza.salesdiary.vansale.VansaleLoadoutAdapter;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class ScheduleFragment extends BaseFragment {
    private int userid;

    LinearLayout vansales_no_beat, vansales_no_loadout, vansales_beats_list_layout, vansales_loadout_grid_layout;
    RecyclerView vansale_beats_listview;
    TextView vansales_status_text, vansales_startbutton_text, vansales_no_beat_description;
    RelativeLayout vansales_startbutton_layout;
    TwoWayGridView vansale_loadout_gridview;
    private OEDataRow vansale_data;
    private List<PriorityProductsModel> primaryCards = new ArrayList<>();
    private boolean show_greencalls = false;

    private boolean showTomorrowVansales = false;
    private Context context;

    private void RenderBeats() throws Exception {
        List<OEDataRow> beat_data = new BeatScheduleDB(context).selectRaw("schedule_active='true' and salesman_id = " + OEUser.current(context).getUserId() + " and strftime('%Y-%m-%d',schedule_date) ='" + vansale_data.getString("schedule_date") + "'");

        if (beat_data.size() > 0) {

            for (OEDataRow row : beat_data) {
                try {
                    int rev = 0;
                    Cursor cur = null;
                    try {
                        // The WHERE filter on so.state drops schedules without a non-cancelled
                        // order, so the cursor is empty for them and rev stays 0. The sum is read
                        // as an int, so the fractional part of the untaxed total is dropped.
                        cur = db(getActivity()).RawQuery("Select bs.id, sum(so.amount_untaxed) amt_total  from beat_schedule bs LEFT JOIN sale_order so ON bs.id = so.schedule_id  WHERE so.state != 'cancel' and bs.id = ? GROUP BY bs.id ", new String[]{row.getInt("id") + ""});
                        if (cur.moveToFirst()) {
                            rev += cur.getInt(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        aLog.error(e);
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                    // A zero from the query, whether from no orders or orders summing to 0, falls
                    // back to the stored beat_revenue, rounded to the nearest whole number.
                    if (rev == 0) {
                        rev = row.hasField("beat_revenue") ? Math.round(row.getFloat("beat_revenue")) : 0;
                    }


                    int nrDay = 0;
                    // New-outlet calls ("nr") are counted only when the schedule has a positive
                    // total_outlets. Otherwise "nr" is forced to 0, so the row always carries the
                    // key before the next line reads it.
                    if (row.hasField("total_outlets") && row.getInt("total_outlets") > 0) {
                        //total outlet target call type nrDay
                        String nrDayQuery = "select count(distinct bo.id) from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id where bo.beat_schedule_id = " + row.getInt("id") + " and bat.name = 'Create'";
                        Cursor nrDayCursor = new BeatScheduleDB(mContext).RawQuery(nrDayQuery);
                        if (nrDayCursor != null && nrDayCursor.moveToFirst()) {
                            nrDay += nrDayCursor.getInt(0);
                            row.put("nr", nrDay);
                        } else {
                            row.put("nr", 0);
                        }
                    } else {
                        row.put("nr", 0);
                    }
                    int retailers = row.hasField("retailer_count") ? row.getInt("retailer_count") : 0;

                    int visited_callsInt = row.hasField("visited_count") ? row.getInt("visited_count") : 0;
                    int productiveInt = row.hasField("productive_calls") ? row.getInt("productive_calls") : 0;
                    // Outlets created during the beat count as retailers to visit. For example, 20
                    // retailers + 3 new = 23, and with 18 visited that leaves 5 not visited.
                    retailers += row.getInt("nr");
                    int notvisitedInt = retailers - visited_callsInt;
                    // Visits can exceed the retailer count, for example 25 visited against 23, so
                    // the result is clamped to 0 instead of going negative.
                    notvisitedInt = notvisitedInt < 0 ? 0 : notvisitedInt;

                    int greenInt = 0;
                    if (show_greencalls) {
                        cur = null;
                        try {
                            // Three green-call totals are summed, but only gc (index 2) is used
                            // below. Nothing is counted when show_greencalls is false.
                            cur = db(getActivity()).RawQuery("select sum(CASE WHEN (green_call_abv = 'true' ) THEN 1 ELSE 0 END) as gco,     sum(CASE WHEN (green_call_als = 'true') THEN 1 ELSE 0 END) as gcl,     sum(CASE WHEN (green_call = 'true') THEN 1 ELSE 0 END) as gc from sale_order   where state != 'cancel' and schedule_id =? ", new String[]{row.getInt("id") + ""});
                            if (cur.moveToFirst()) {
                                greenInt += cur.getInt(2);
                            }
                        } catch (Exception e) {
                            aLog.error(e);
                            e.printStackTrace();
                        } finally {
                            if (cur != null) {
                                cur.close();
                            }
                        }
                    }
                    // These keys are written back onto the same rows handed to VanBeatAdapter.
                    // Renaming a key here has to match the adapter.
                    row.put("beat_revenue", rev);
                    row.put("visited_count", visited_callsInt);
                    row.put("productive_calls", productiveInt);
                    row.put("green_calls", greenInt);
                    row.put("not_visited", notvisitedInt);

                    OEDataRow beat_row = row.getM2ORecord("beat_plan_id").browse();
                    row.put("beat_name", beat_row.getString("name"));
                    row.put("territory_id", beat_row.getM2ORecord("territory_id").getID());

                    //Previous Interval data

                    List<OEDataRow> last_interval = db(getActivity()).selectRaw("id>0 and beat_plan_id = " + beat_row.getInt("id") + " and salesman_id=" + userid + " and strftime('%Y-%m-%d',schedule_date) <'" + OEDate.getLocalDay() + "' and schedule_active = 'true' order by schedule_date desc");
                    if (last_interval.size() > 0) {
                        OEDataRow l_row = last_interval.get(0);

                        String
                                last_interval_string = l_row.hasField("schedule_date") ? OEDate.getInterval(l_row.getString("schedule_date")) + " Ago" : "";
                        int
                                last_retailer_count = l_row.hasField("retailer_count") ? l_row.getInt("retailer_count") : 0,
                                last_produtive_calls = l_row.hasField("productive_calls") ? l_row.getInt("productive_calls") : 0,
                                last_target = l_row.hasField("schedule_target") ? l_row.getInt("schedule_target") : 0,
                                l_beat_rev = l_row.hasField("beat_revenue") ? l_row.getInt("beat_revenue") : 0,
                                l_vcalls = l_row.hasField("visited_count") ? l_row.getInt("visited_count") : 0,
                                coverage = 0, prodcutivity = 0,
                                l_ach_percentage = 0
                                ;

                        // Integer percentages truncate. For example, revenue 4500 against target
                        // 6000 gives 75. A zero target leaves 0 instead of dividing by zero.
                        if (last_target > 0) l_ach_percentage = (l_beat_rev * 100) / last_target;

                        if(last_retailer_count > 0){
                            // For example, 7 visited of 9 retailers gives 77. Coverage and
                            // productivity stay 0 when the earlier schedule had no retailers.
                            coverage = (l_vcalls * 100) / last_retailer_count;
                            prodcutivity = (last_produtive_calls*100)/ last_retailer_count;
                        }

                        row.put("last_interval", last_interval_string);
                        row.put("last_coverage", coverage);
                        row.put("last_productivity", prodcutivity);
                        row.put("last_ach_percent", l_ach_percentage);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Failed to load beat", Toast.LENGTH_LONG).show();
                }

            }

            vansales_no_beat.setVisibility(View.GONE);
            vansales_beats_list_layout.setVisibility(View.VISIBLE);
            // Any state other than draft counts as started, including complete and settled.
            boolean isStarted = !vansale_data.getString("state").equalsIgnoreCase("draft");
            // The adapter calls this to re-sync the schedule after a started beat changes. Sync
            // errors are only printed.
            Callable DownloadStartedSchedule = new Callable<String>() {
                @Override
                public String call() {
                    try {
                        syncSchedule(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            VanBeatAdapter CustomerAdapter = new VanBeatAdapter(isStarted, beat_data, getActivity(), DownloadStartedSchedule, vansale_data.getInt("id"));
            vansale_beats_listview.setAdapter(CustomerAdapter);
            vansale_beats_listview.setHasFixedSize(true);
            vansale_beats_listview.setNestedScrollingEnabled(false);
            CustomerAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            vansale_beats_listview.setLayoutManager(layoutManager);
        } else {
            vansales_no_beat.setVisibility(View.VISIBLE);
            vansales_beats_list_layout.setVisibility(View.GONE);

            // An empty day offers beat creation only while the van sale is not completed and the
            // feature is installed.
            if (ModulesConfig.IsInstalled("feature_beatschedule_create", context) && !vansale_completed) {
                vansales_no_beat_description.setText("Click here to schedule a beat");
                vansales_no_beat.setOnClickListener(
                        new SingleClickListener() {
                            @Override
                            public void onClicked(View view) throws
                                    Exception {
                                BeatSchedulerPopUp.ShowScheduler(mContext, vansale_data.getString("schedule_date"));

                            }
                        }
                );
            } else
                vansales_no_beat_description.setText("Contact team lead");

        }
    }

    private void RenderLoadout() throws Exception {

        List<OEDataRow> loadout_items = new ArrayList<>();
        // Only started, complete and settled change the status label. Any other state leaves
        // whatever text it had.
        if (vansale_data != null && vansale_data.hasField("state")) {
            if (vansale_data.getString("state").equalsIgnoreCase("started")) {
                vansales_status_text.setText("ONGOING");
            } else if (vansale_data.getString("state").equalsIgnoreCase("complete")) {

                vansales_status_text.setText("PENDING");
            } else if (vansale_data.getString("state").equalsIgnoreCase("settled")) {
                vansales_status_text.setText("SETTLED");
            }
        }
        // A van sale for tomorrow gets no load-in tile. Its button only shows a toast.
        if (!showTomorrowVansales) {
            if (vansale_data.getString("state").equalsIgnoreCase("draft")) {
                String startbutton_text = "SET " + LabelConfigModel.VansaleCarryOver;
                vansales_startbutton_text.setText(startbutton_text);
                vansales_startbutton_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        String vansale_errors = VansaleLoadIn.ValidateOldVansale(mContext, vansale_data.getString("mid"));
                        // An empty string from the validation means the old van sale is fine. Any
                        // message blocks the start and sends the user back to the van sale list.
                        if (!vansale_errors.equalsIgnoreCase("")) {
                            ShowAlertDialog(mContext, "Oops!!", vansale_errors, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    AppScope appScope = new AppScope(mContext);
                                    appScope.main().startMainFragment(new VansaleList(), true);

                                }
                            });
                        } else {
                            // Precedence is van asset popup, then online start, then the local
                            // load-in screen. Only one path runs.
                            if (ModulesConfig.IsInstalled("feature_van_asset", context)) {
                                VanSaleDB.vanAssetPopup(context, null, "opening", new JSONObject(), vansale_data);
                            } else if (ModulesConfig.IsInstalled("feature_start_vansale_online", context)) {
                                VanSaleDB.startVansaleOnline(context, null, new JSONObject());
                            } else {

                                Bundle args = new Bundle();
                                args.putString("vansale_mid", vansale_data.getString("mid"));
                                args.putBoolean("edit", true);
                                AppScope appScope = new AppScope(mContext);
                                appScope.main().startDetailFragment(new VansaleLoadIn(), args);

                            }
                        }
                    }
                });
                // This placeholder tile lets the adapter show the not-yet-set load-in.
                OEDataRow new_loadin = new OEDataRow();
                new_loadin.put("loadin_status", "not_set");
                new_loadin.put("vansale_mid", vansale_data.getString("mid"));
                loadout_items.add(new_loadin);
            } else {
                OEDataRow loadin_status = new OEDataRow();
                loadin_status.put("loadin_status", "loadin_set");
                loadin_status.put("vansale_mid", vansale_data.getString("mid"));
                // Only stock lines with a positive loadin count. The literal 'null' comparison
                // excludes rows holding the text null.
                List<OEDataRow> loadin = new VanStockDB(context).selectRaw("vansale_id=" + vansale_data.getInt("id") + " and loadin>0 and loadin is not 'null'");
                if (loadin != null && loadin.size() > 0) {
                    OEDataRow item = loadin.get(0);
                    // The tile's sync state comes from the first matching stock line only. An
                    // error status wins over unsynced. A negative id means a record created
                    // locally that has not reached the server, shown as "new". A positive id that
                    // is still unsynced is shown as "updated".
                    if (item.getString("error_status").contains("error")) {
                        loadin_status.put("sync_state", "error");
                    } else if (item.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (item.getInt("id") < 0) {
                            loadin_status.put("sync_state", "new");
                        } else {
                            loadin_status.put("sync_state", "updated");
                        }
                    } else {
                        loadin_status.put("sync_state", "");

                    }
                } else {
                    loadin_status.put("sync_state", "");
                }

                loadin_status.put("items", loadin == null ? 0 : loadin.size());
                loadout_items.add(loadin_status);

                vansales_startbutton_text.setText("VIEW SUMMARY");

                vansales_startbutton_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        Bundle args = new Bundle();
                        args.putString("vansale_mid", vansale_data.getString("mid"));
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new VanSaleEOD(), args, true);
                    }
                });
            }
        } else {
            vansales_startbutton_text.setText("PENDING");
            vansales_startbutton_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    Toast.makeText(mContext, "Cannot perform action for tommorow !!", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Tile order is fixed by the order of additions: load-in status, add stock, purchase
        // orders, then the future-order tile last.
        if (ModulesConfig.IsInstalled("feature_take_po", context) && !vansale_completed) {
            OEDataRow take_po = new OEDataRow();
            take_po.put("add_stock", "add_stock");
            take_po.put("vansale_mid", vansale_data.getString("mid"));
            take_po.put("schedule_date", vansale_data.getString("schedule_date"));
            loadout_items.add(take_po);
        }

        loadout_items.addAll(getVanPO());

        if (ModulesConfig.IsInstalled("feature_vansale_preorder", context)) {
            OEDataRow take_po = new OEDataRow();
            take_po.put("add_future", "add_future");
            loadout_items.add(take_po);
        }

        // The list is empty only for tomorrow's van sale when neither the add-stock nor the
        // preorder feature adds a tile and there are no orders.
        if (loadout_items.size() > 0) {
            vansales_no_loadout.setVisibility(View.GONE);
            vansales_loadout_grid_layout.setVisibility(View.VISIBLE);
            VansaleLoadoutAdapter loadoutAdapter = new VansaleLoadoutAdapter(mContext, loadout_items);
            vansale_loadout_gridview.setAdapter(loadoutAdapter);
        } else {
            vansales_no_loadout.setVisibility(View.VISIBLE);
            vansales_loadout_grid_layout.setVisibility(View.GONE);
        }
    }

    private List<OEDataRow> getVanPO() {
        List<OEDataRow> orderList = new ArrayList<>();
        try {
            PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(context);
            String loadoutquery = "SELECT po.id,po.mid,count(pol.id),po.date_order,po.d_status, po.error_status,po.sync_status,po.state from primary_order po INNER JOIN primary_order_line pol on po.id=pol.order_id WHERE po.state != 'cancel' and po.vansale_id=" + vansale_data.getInt("id") + " group by po.id order by po.date_order DESC";
            // With preorders enabled, this lists all of the user's non-cancelled orders dated
            // today or later, oldest first, across van sales. Otherwise it lists only this van
            // sale's orders, newest first. The INNER JOIN leaves out orders with no lines, and
            // count(pol.id) is the line count.
            Cursor cur = primaryOrdersDB.RawQuery(
                    ModulesConfig.IsInstalled("feature_vansale_preorder", context) ?
                            "SELECT po.id,po.mid,count(pol.id),po.date_order,po.d_status, po.error_status,po.sync_status,po.state from primary_order po INNER JOIN primary_order_line pol on po.id=pol.order_id WHERE po.state != 'cancel' and po.user_id=" + OEUser.current(mContext).getUserId() + " and po.date_order>='" + OEDate.getLocalDay() + "' group by po.id order by po.date_order ASC" :
                            loadoutquery);
            if (cur.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    // The column indexes below depend on the SELECT column order. Both queries
                    // must keep the same column list.
                    row.put("id", cur.getInt(0));
                    row.put("mid", cur.getString(1));
                    row.put("count", cur.getInt(2));
                    row.put("date_order", cur.getString(3));
                    row.put("d_status", cur.getString(4));
                    row.put("error_status", cur.getString(5));
                    row.put("sync_status", cur.getString(6));
                    row.put("state", cur.getString(7));

                    // This uses the same sync-state precedence as the load-in tile: error, then
                    // unsynced new (negative id) or updated, else empty.
                    if (row.getString("error_status").contains("error")) {
                        row.put("sync_state", "error");
                    } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (row.getInt("id") < 0) {
                            row.put("sync_state", "new");
                        } else {
                            row.put("sync_state", "updated");
                        }
                    } else {
                        row.put("sync_state", "");
                    }
                    orderList.add(row);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderList;
    }

    private LinearLayout layoutEOD;

    private void todaysSummary() {
        // The EOD shortcut is shown only when daily EOD marking is installed.
        if (ModulesConfig.IsInstalled("feature_mark_eod_daily", context)) {

            try {
                layoutEOD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new EODSummary(), null, true);
                    }
                });

                layoutEOD.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            layoutEOD.setVisibility(View.GONE);
        }
    }

    private boolean vansale_completed = false;

    private void primaryCardInit() {
        // Each call inserts another card at the front of the list, so calling it twice leaves two
        // cards.
        primaryCards.add(0, new PriorityProductsModel(1800, 2000));
    }


    private void loadDeliveryPlan() {
        try {
            // The invoice-based delivery plan takes precedence. The module delivery plan loads
            // only when the invoice feature is absent.
            if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", mContext)) {
                new LoadInvoiceDeliveryPlan(context).execute();
            } else if (ModulesConfig.IsInstalled("module_delivery_plan", mContext))
                new LoadDeliveryPlan(mContext).execute();
        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }

    }
}
