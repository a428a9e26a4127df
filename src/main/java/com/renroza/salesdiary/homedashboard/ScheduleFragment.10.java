package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerList;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryPlan;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.StringHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

public class ScheduleFragment extends BaseFragment {

    private RecyclerView rvBeat;
    private BeatAdapter mBeatAdapter;
    private LinearLayoutManager mBeatLayoutManager;
    private LinearLayout layoutBeat, layoutNoBeat, layoutTodayLoader;
    public List<OEDataRow> mBeatList = new ArrayList<>();

    private List<BeatModel> beatCards = new ArrayList<>();
    private int userid;
    private boolean show_greencalls = false;
    private boolean feature_nosales = false;
    private Context context;

    private void beatcardAction() {
        layoutTodayLoader.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("module_beatschedule",getActivity())) {
            try {
                // Only today's active schedules for this user that have a beat plan are loaded,
                // newest id first. Each becomes one card.
                mBeatList = db(getActivity()).selectRaw("id>0 and beat_plan_id >0 and salesman_id=" + userid + " and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "' and schedule_active = 'true' order by schedule_active asc,id desc");
                if (mBeatList.size() > 0) {

                    for (OEDataRow beat : mBeatList) {


                        int beatPlanId = beat.getM2ORecord("beat_plan_id").getID();
                        int schedule_id = beat.getInt("id");
                        String schedule_date = beat.getString("schedule_date");

                        // Each beat has its own try block. A beat that fails to load shows a
                        // toast, and the remaining beats still get cards.
                        try {
                            // This default name, which includes the plan id, is kept when the join
                            // finds no plan or the name is read as the text "null".
                            String beatname = "Nameless Beat - " + beatPlanId;
                            Boolean schedule_active = beat.getBoolean("schedule_active");
                            String classtype = "";
                            String distributorNames = "No Distributors Assigned";
                            String category = "";
                            int territoryid = 0;

                            try {
                                String sql = " Select bp.name,bp.class_type,bp.distributor_names,bp.territory_id,   z.name as zone, t.name as territory  from beat_schedule bs   LEFT JOIN beat_plan bp ON bp.id = bs.beat_plan_id  LEFT JOIN res_zone z ON bp.zone_id = z.id  LEFT JOIN res_territory t ON bp.territory_id = t.id  WHERE bs.id = " + schedule_id + " and bs.schedule_active = 'true'";
                                Cursor cursor = db(getActivity()).RawQuery(sql);
                                if (cursor.moveToFirst()) {
                                    // A column read as the text "null" counts as missing, so the
                                    // default is kept.
                                    if (!"null".equals(cursor.getString(0))) {
                                        beatname = cursor.getString(0);
                                    }
                                    if (!"null".equals(cursor.getString(1))) {
                                        classtype = cursor.getString(1);
                                    }

                                    // The distributor column is also checked for a real null
                                    // before the text check. The placeholder stays when either
                                    // applies.
                                    if (cursor.getString(2) != null) {
                                        if (!cursor.getString(2).equalsIgnoreCase("null")) {
                                            distributorNames = cursor.getString(2);
                                        }
                                    }

                                    territoryid = cursor.getInt(3);
                                    // Category joins zone and territory. For example, zone "North"
                                    // and territory "Pune" give "North / Pune", and territory
                                    // alone gives "Pune".
                                    if (!"null".equals(cursor.getString(4))) {
                                        category = cursor.getString(4);
                                    }
                                    if (!"null".equals(cursor.getString(5))) {
                                        if (category.length() > 0) {
                                            category += " / ";
                                        }
                                        category += cursor.getString(5);
                                    }
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                aLog.error(ex);
                            }

                            int target = 0;
                            int achieved = 0;
                            int total_retailers = 0;
                            int visited = 0;
                            int productive_count = 0;
                            int unload_visited = 0;
                            int unload_retailers = 0;

                            // A target stored as "false", "null" or empty counts as no target and
                            // stays 0.
                            if (!beat.getString("schedule_target").equalsIgnoreCase("false") && !(beat.getString("schedule_target").equalsIgnoreCase("null") || beat.getString("schedule_target").equalsIgnoreCase("")))
                                target = beat.getInt("schedule_target");


                            // Achieved is rounded to the nearest whole number, so 12.5 becomes 13
                            // and 12.4 becomes 12.
                            if (!beat.getString("achieved").equalsIgnoreCase("false") && !(beat.getString("achieved").equalsIgnoreCase("null") || beat.getString("achieved").equalsIgnoreCase("")))
                                achieved = Math.round(beat.getFloat("achieved"));

                            if (beat.hasField("retailer_count")) {
                                total_retailers = beat.getInt("retailer_count");
                            }

                            if (beat.hasField("visited_count")) {
                                visited = beat.getInt("visited_count");
                            }

                            if (beat.hasField("productive_calls")) {
                                productive_count = beat.getInt("productive_calls");
                            }
                            // Visited without an order is visited minus productive calls. For
                            // example, 10 visited with 6 productive gives 4. It is clamped so it
                            // never goes below 0.
                            unload_visited = visited - productive_count;

                            if (unload_visited < 0) unload_visited = 0;
                            // Not yet visited is total minus visited. For example, 25 retailers
                            // with 10 visited gives 15. It is also clamped at 0.
                            unload_retailers = total_retailers - visited;

                            if (unload_retailers < 0) unload_retailers = 0;

                            int gco = 0;
                            int gcl = 0;
                            int gc = 0;
                            float avgOrderVal = 0.0f;
                            float avgSkuPerBill = 0.0f;

                            // Green-call counts and the averages are queried only when green calls
                            // are shown. Otherwise the card gets zeros for all of them.
                            if (show_greencalls) {
                                try {
                                    // One pass over this schedule's non-cancelled orders counts
                                    // how many have each green-call flag set to 'true'.
                                    Cursor cursor = db(getActivity()).RawQuery("select sum(CASE WHEN (green_call_abv = 'true' ) THEN 1 ELSE 0 END) as gco,     sum(CASE WHEN (green_call_als = 'true') THEN 1 ELSE 0 END) as gcl,     sum(CASE WHEN (green_call = 'true') THEN 1 ELSE 0 END) as gc from sale_order   where state != 'cancel' and schedule_id =? ", new String[]{schedule_id + ""});

                                    if (cursor.moveToFirst()) {
                                        gco = gco + cursor.getInt(0);
                                        gcl = gcl + cursor.getInt(1);
                                        gc = gc + cursor.getInt(2);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    aLog.error(e);
                                    e.printStackTrace();
                                }
                                try {

                                    // avg order value
                                    Cursor cursor = db(getActivity()).RawQuery("select case when count(distinct id) > 0 then coalesce((sum(amount_untaxed) * 1.0) /count(distinct id), 0) else 0 end avg_bill_value from sale_order where state != 'cancel' and schedule_id = ?", new String[]{schedule_id + ""});
                                    // The average is the untaxed total divided by the number of
                                    // distinct orders. For example, 3 orders totalling 1500 give
                                    // 500.0. With no orders the query yields 0.
                                    if (cursor.moveToFirst()) {
                                        avgOrderVal = cursor.getFloat(0);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    aLog.error(e);
                                    e.printStackTrace();
                                }
                                try {

                                    // avg sku per bill
                                    Cursor cursor = db(getActivity()).RawQuery("select case when count(distinct sol.order_id) > 0 then coalesce((count(sol.product_id) * 1.0)/count(distinct sol.order_id), 0) else 0 end avg_sku from sale_order_line as sol inner join sale_order as so on sol.order_id = so.id where so.state != 'cancel' and so.schedule_id = ?", new String[]{schedule_id + ""});
                                    // This is order lines per distinct order. For example, 12
                                    // lines across 4 orders give 3.0. With no orders it is 0.
                                    if (cursor.moveToFirst()) {
                                        avgSkuPerBill = cursor.getFloat(0);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    aLog.error(e);
                                    e.printStackTrace();
                                }
                            }

                            // with the no-sales feature, the placeholder text is replaced by an empty distributor name
                            if (feature_nosales && distributorNames.equalsIgnoreCase("No Distributors Assigned")) {
                                distributorNames = "";
                            }
                            // The last plan is the most recent earlier active schedule of the same
                            // beat plan. Dates are strictly before today and sorted newest first,
                            // and only the first row is used. It is null when none exists.
                            String lastpln_sql = "id>0 and beat_plan_id = " + beatPlanId + " and salesman_id=" + userid + " and strftime('%Y-%m-%d',schedule_date) <'" + OEDate.getLocalDay() + "' and schedule_active = 'true' order by schedule_date desc";
                            List<OEDataRow> lastplanlist = db(getActivity()).selectRaw(lastpln_sql);
                            OEDataRow lastplan = null;
                            if (lastplanlist.size() > 0) {
                                lastplan = lastplanlist.get(0);
                            }
                            beatCards.add(new BeatModel(beatname, classtype, category, distributorNames, visited, unload_visited, productive_count, unload_retailers, target, achieved, total_retailers, gco, avgOrderVal, gcl, avgSkuPerBill, gc, beatPlanId, schedule_id, schedule_date, territoryid, schedule_active, lastplan));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Failed to load beat", Toast.LENGTH_LONG).show();
                        }
                    }
                    // The adapter is built only after the loop, so it holds every card gathered in
                    // this run.
                    mBeatAdapter = new BeatAdapter(beatCards, R.layout.card_beat, getActivity());
                    rvBeat.setAdapter(mBeatAdapter);
                    rvBeat.setHasFixedSize(true);
                    rvBeat.setNestedScrollingEnabled(false);
                    mBeatAdapter.notifyDataSetChanged();
                    mBeatLayoutManager = new LinearLayoutManager(getActivity());
                    rvBeat.setLayoutManager(mBeatLayoutManager);
                    layoutBeat.setVisibility(View.VISIBLE);
                    layoutNoBeat.setVisibility(View.GONE);
                    // The monthly plan link is hidden whether or not a beat is scheduled today.
                    viewMonthlyPlan.setVisibility(View.GONE);

                } else {
                    layoutNoBeat.setVisibility(View.VISIBLE);
                    layoutBeat.setVisibility(View.GONE);
                    viewMonthlyPlan.setVisibility(View.GONE);

                    // With no beat today, tapping the empty-state panel opens the monthly plan
                    // screen.
                    layoutNoBeat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AppScope(context).main().startChildFragment(new MonthlyPlan(), null, false);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                aLog.error(e);
            }
        }
    }

    LinearLayout promoterLayout, layout_promoter_retailer, layout_tertiary_retailer;
    RoundCornerProgressBar vansale_beatlist_progress;
    TextView viewMonthlyPlan, txt_tertiary_plan, txt_tertiary_retailers, txt_tertiary_activities,
            txt_tertiary_sales, txt_promoter_retailer_name, txt_tertialry_achieved, txt_tertialry_target;

    /**
     * This fills the promoter card with this month's tertiary target and achievement, and today's
     * activity and sales counts, across all members of the user's team list.
     */
    private void LoadPromoterCard() throws Exception {
        promoterLayout.setVisibility(View.VISIBLE);
        promoterLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                RetailerDB retailerDB = new RetailerDB(mContext);
                // Exactly one retailer opens its actions screen directly, keyed by "id". Several
                // open a list keyed by "ids". None shows a toast.
                List<OEDataRow> retailers = retailerDB.selectRaw("user_id IN (" + StringHelper.getStringIDs(new ResUsersDB(mContext).getMembersList()) + " )");
                if (retailers.size() > 0) {
                    if (retailers.size() == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", retailers.get(0).getInt("id"));

                        scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, false);

                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("ids", StringHelper.getStringIDsFromDataRow(retailers));

                        scope.main().startChildFragment(new RetailerList(), bundle, false);
                    }
                } else {
                    Toast.makeText(context, "No Retailers assigned !!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Removing the brackets from the list text leaves comma-separated ids, so [3, 7] becomes
        // "3, 7" for the IN clause. Months are compared on the first 10 characters (yyyy-MM-dd),
        // with the start date included and the end date excluded. Only targets of type 'T' count.
        String groupBySql = "select sum(target) from monthly_target where salesman_id in (" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and strftime('%Y-%m-%d',month) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' and strftime('%Y-%m-%d',month) < '" + OEDate.getMonthEndDate().substring(0, 10) + "' and type = 'T'";
        Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery(groupBySql);
        int target = 0;
        int achieved = 0;
        if (cursor.moveToFirst()) {
            target = cursor.getInt(0);
        }
        // Achievement is summed over the same members and date range, treating a missing untaxed
        // amount as 0.
        String groupBy1Sql = "select sum(coalesce(amount_untaxed,0)) from tertiary_order where user_id in (" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and strftime('%Y-%m-%d',date_order) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' and strftime('%Y-%m-%d',date_order) < '" + OEDate.getMonthEndDate().substring(0, 10) + "' ";
        Cursor achievedCursor = new BeatScheduleDB(getActivity()).RawQuery(groupBy1Sql);
        if (achievedCursor.moveToFirst()) {
            achieved = achievedCursor.getInt(0);
        }
        txt_tertialry_achieved.setText(achieved + "");
        txt_tertialry_target.setText(target + "");
        int percentage = 0;
        if (target > 0) {
            // achieved * 100 / target uses integer division before rounding. For example, 450
            // against 600 gives 75, and 450 against 601 gives 74. The result is capped at 100.
            percentage = MathHelper.round((achieved * 100 / target), 2).intValue();
            if (percentage > 100) {
                percentage = 100;
            }
        } else if (achieved > 0) {
            percentage = 100;
        }


        // Above 75 is green, 51 to 75 is yellow, and 50 or below is red. The achieved text uses
        // the same colour as the bar.
        if (percentage > 75) {
            vansale_beatlist_progress.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
            txt_tertialry_achieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        } else if (percentage > 50) {
            vansale_beatlist_progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
            txt_tertialry_achieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
        } else {
            vansale_beatlist_progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            txt_tertialry_achieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }
        vansale_beatlist_progress.setProgress(percentage);

        RetailerDB retailerDB = new RetailerDB(mContext);
        // Only active retailers of the team members are counted here.
        List<OEDataRow> retailers = retailerDB.selectRaw("user_id IN(" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and active = 'true'");
        TertiaryOrdersDB tertiaryOrderTBL = new TertiaryOrdersDB(mContext);
        // Today's tertiary orders are matched on the date part of date_order.
        List<OEDataRow> tertiaryOrders = tertiaryOrderTBL.selectRaw("user_id IN(" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and strftime('%Y-%m-%d',date_order) = '" + OEDate.getDay() + "'");

        BeatOrdersDB beatOrdersTBL = new BeatOrdersDB(mContext);
        // Activities exclude Share, CRUD, Manager, Mark EOD and Retailer Suspend action types, so
        // only field actions are counted.
        List<OEDataRow> beatOrders = beatOrdersTBL.selectRaw("salesman_id IN(" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and strftime('%Y-%m-%d',device_time) = '" + OEDate.getDay() + "' and type_id not in ( select id from beat_activity_type where action_type in ('Share','CRUD','Manager','Mark EOD','Retailer Suspend') )");


        txt_tertiary_plan.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {

                scope.main().startMainFragment(new TertiaryPlan(), false);
            }
        });

        txt_tertiary_activities.setText(beatOrders.size() + "");
        txt_tertiary_sales.setText(tertiaryOrders.size() + "");
        // With exactly one retailer, the card shows its name instead of a count.
        if (retailers.size() == 1) {
            layout_tertiary_retailer.setVisibility(View.GONE);
            layout_promoter_retailer.setVisibility(View.VISIBLE);
            txt_promoter_retailer_name.setText(retailers.get(0).getString("name") + "");
        } else {
            layout_promoter_retailer.setVisibility(View.GONE);
            layout_tertiary_retailer.setVisibility(View.VISIBLE);
            txt_tertiary_retailers.setText(retailers.size() + "");
        }
    }

}
