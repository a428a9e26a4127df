package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.database.Cursor;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.daily_goal.DailyGoalDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.visits.VisitsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment that builds the end-of-day van sale summary for one user and one schedule date.
 */
public class VanSaleEOD extends BaseFragment {
    Context context;
    // summary of all data selected
    StringBuilder productData;
    /**
     * Compared as text with strftime('%Y-%m-%d', ...), so it must be in yyyy-MM-dd form to match
     * any rows.
     */
    private String vansaleScheduleDate;
    private int userid;
    private StringBuilder beatNames;
    private StringBuilder beatPlanIds;


    /**
     * Builds the per-date end-of-day data: gathers meets, goals, visits,
     * schedules and leave records for the selected user and date, and
     * summarises the schedule counts and beat details into the product data text.
     */
    private LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> generateDaysData() {

        List beatRoutesDays = new ArrayList<>();
        // Read once up front. It decides whether leave records are added after the schedules are
        // processed.
        boolean feature_leave_quota = ModulesConfig.IsInstalled(
                "feature_leave_quota", mContext);

        LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> multiDaysData = new LinkedHashMap<>();
        try {
            LinkedHashMap<Integer, HashMap<String, Integer>> attendanceCounts = new LinkedHashMap<>();
            HashMap<Integer, HashMap<String, List<OEDataRow>>> oneDayData = new HashMap<>();
            List<OEDataRow> beatSchedule = new ArrayList<>();
            List<OEDataRow> visits = new ArrayList<>();
            List<OEDataRow> goals = new ArrayList<>();
            List<OEDataRow> meets = new ArrayList<>();

            // Every per-user query runs only for a non-zero userid. With userid 0, meets,
            // schedules, visits and goals stay empty lists.
            if (userid != 0) {
                meets = new MeetsDB(mContext)
                        .selectRaw("strftime('%Y-%m-%d',planned_date) = '"
                                + vansaleScheduleDate + "' and user_id="
                                + userid);
            }
            if (userid != 0) {
                beatSchedule = new BeatScheduleDB(context)
                        .selectRaw("strftime('%Y-%m-%d',schedule_date) = '"
                                + vansaleScheduleDate
                                + "' and salesman_id=" + userid);
            }
            if (userid != 0) {
                visits = new VisitsDB(mContext)
                        .selectRaw("strftime('%Y-%m-%d',planned_time) = '"
                                + vansaleScheduleDate + "' and user_id="
                                + userid);
            }
            if (userid != 0) {
                goals = new DailyGoalDB(mContext)
                        .selectRaw("strftime('%Y-%m-%d',date) = '"
                                + vansaleScheduleDate + "' and user_id="
                                + userid);
            }

            // Rows are grouped first by user id, then by category key ("meets", "goals", "visits",
            // "schedule", "weeklyoff"). A user's inner map is created on their first row of any
            // category and shared by all later categories. Each category list is created on its
            // first row.
            if (meets.size() > 0) {
                for (OEDataRow meet : meets) {
                    HashMap<String, List<OEDataRow>> eachMeets = oneDayData.get(meet
                            .getM2ORecord("user_id").getID());
                    if (eachMeets != null && eachMeets.get("meets") != null) {
                        oneDayData.get(meet.getM2ORecord("user_id").getID())
                                .get("meets").add(meet);
                    } else {
                        if (eachMeets == null) {
                            eachMeets = new HashMap<String, List<OEDataRow>>();
                        }
                        List<OEDataRow> meetRows = new ArrayList<OEDataRow>();
                        meetRows.add(meet);
                        eachMeets.put("meets", meetRows);
                        oneDayData.put(meet.getM2ORecord("user_id").getID(),
                                eachMeets);
                    }
                }
            }
            if (goals.size() > 0) {
                for (OEDataRow goal : goals) {
                    HashMap<String, List<OEDataRow>> eachGoals = oneDayData.get(goal
                            .getM2ORecord("user_id").getID());
                    if (eachGoals != null && eachGoals.get("goals") != null) {
                        oneDayData.get(goal.getM2ORecord("user_id").getID())
                                .get("goals").add(goal);
                    } else {
                        if (eachGoals == null) {
                            eachGoals = new HashMap<String, List<OEDataRow>>();
                        }
                        List<OEDataRow> goalRows = new ArrayList<OEDataRow>();
                        goalRows.add(goal);
                        eachGoals.put("goals", goalRows);
                        oneDayData.put(goal.getM2ORecord("user_id").getID(),
                                eachGoals);
                    }
                }
            }
            if (visits.size() > 0) {
                for (OEDataRow visit : visits) {
                    HashMap<String, List<OEDataRow>> eachVisits = oneDayData.get(visit
                            .getM2ORecord("user_id").getID());
                    if (eachVisits != null && eachVisits.get("visits") != null) {
                        oneDayData.get(visit.getM2ORecord("user_id").getID())
                                .get("visits").add(visit);
                    } else {
                        if (eachVisits == null) {
                            eachVisits = new HashMap<String, List<OEDataRow>>();
                        }
                        List<OEDataRow> visitRows = new ArrayList<OEDataRow>();
                        visitRows.add(visit);
                        eachVisits.put("visits", visitRows);
                        oneDayData.put(visit.getM2ORecord("user_id").getID(),
                                eachVisits);
                    }
                }
            }

            // Reset on every call so the beat names and ids reflect only the current date's
            // schedules.
            beatNames = new StringBuilder();
            beatPlanIds = new StringBuilder();
            if (beatSchedule.size() > 0) {
                int active = 0;
                int greencall = 0;
                int notVisitedCount = 0;
                int secondarySales = 0;
                int nvCount = 0;
                int retailerCount = 0;
                int retailerTotal = 0;
                int visitedCount = 0;
                int productiveCalls = 0;
                int totalTarget = 0;
                int achieved = 0;
                for (OEDataRow schedule : beatSchedule) {
                    if (schedule.hasField("retailer_count"))
                        retailerCount += schedule.getInt("retailer_count");
                    if (schedule.hasField("visited_count"))
                        visitedCount += schedule.getInt("visited_count");
                    if (schedule.hasField("productive_calls"))
                        productiveCalls += schedule.getInt("productive_calls");
                    if (schedule.hasField("schedule_target"))
                        totalTarget += schedule.getInt("schedule_target");
                    if (schedule.hasField("achieved"))
                        achieved += schedule.getInt("achieved");
                    // nvCount is reset for each schedule so one schedule's nv value never carries
                    // into the next. Only a positive nv is counted.
                    nvCount = 0;
                    if (schedule.hasField("nv")) {
                        if (schedule.getInt("nv") > 0)
                            nvCount = schedule.getInt("nv");
                    }

                    if (schedule.hasField("retailer_count"))
                        retailerTotal += schedule.getInt("retailer_count");
                    else
                        retailerTotal += 0;

                    // Adds this schedule's not-visited figure and clamps the running total at
                    // zero. For one schedule with retailer_count 10, visited_count 6 and nv 2, the
                    // total becomes 10 - 6 + 2 = 6. The result feeds secondarySales below.
                    notVisitedCount += retailerTotal - visitedCount + nvCount;
                    if (notVisitedCount < 0) {
                        notVisitedCount = 0;
                    }

                    secondarySales += notVisitedCount;
                    double avgSKU = 0, avgBV = 0;
                    int totalSKU = 0;
                    // avg_sku is order lines per distinct order, so 12 lines over 3 orders gives
                    // 4. avg_bill_value is the summed price_total per distinct order, so 900 over
                    // 3 orders gives 300. The CASE branches return 0 when there are no orders
                    // instead of dividing by zero. Cancelled orders are excluded.
                    String productDataQuery = "select count(sol.product_id) as total_lines," +
                            "  count(distinct sol.product_id) as unique_lines," +
                            "  case when count(distinct sol.order_id) > 0 then coalesce((count(sol.product_id) * 1.0)/count(distinct sol.order_id), 0) else 0 end avg_sku," +
                            "  case when count(so.id) > 0 then coalesce((sum(sol.price_total) * 1.0) / count(distinct so.id), 0) else 0 end avg_bill_value " +
                            " from sale_order_line as sol " +
                            " inner join sale_order as so on sol.order_id = so.id" +
                            " where so.state != 'cancel' and so.schedule_id = ?";

                    // With the simple retailer UI installed, only lines of type 'normal' count
                    // towards the SKU and bill value figures.
                    if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context))
                        productDataQuery = productDataQuery + " and sol.type = 'normal'";
                    try {
                        // The schedule id is bound as a parameter. Columns are read by index: 0 is
                        // total_lines, 2 is avg_sku and 3 is avg_bill_value. A failed query is
                        // only logged, and the three values stay 0.
                        Cursor c = db(getActivity()).RawQuery(productDataQuery,
                                new String[]{schedule.getInt("id") + ""});
                        if (c.moveToFirst()) {
                            totalSKU = c.getInt(0);
                            avgSKU = c.getInt(2);
                            avgBV = c.getInt(3);
                        }
                        c.close();
                    } catch (Exception e) {
                        aLog.error(e);
                    }

                    // green_call is compared with the text 'true'. The count of non-cancelled
                    // orders flagged this way is summed across all schedules.
                    if (ModulesConfig.IsInstalled("feature_greencall", mContext)) {
                        String greencallQuery = "select count(id) as green_call from sale_order " +
                                "where state != 'cancel' and green_call = 'true' and schedule_id = " + schedule.getInt("id");
                        Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery(greencallQuery);
                        if (cursor.moveToFirst()) {
                            greencall += cursor.getInt(cursor.getColumnIndex("green_call"));
                        }
                        cursor.close();
                    }

                    // The first beat name and id are appended without a separator and later ones
                    // after ", ". If the beat plan record cannot be browsed, fixed placeholder
                    // values are stored so the display fields are never missing.
                    if (schedule.hasField("beat_plan_id")) {
                        OEDataRow beatplan = schedule.getM2ORecord("beat_plan_id").browse();
                        if (beatplan != null) {
                            schedule.put("beat_name", beatplan.getString("name"));
                            if (beatNames.toString().equalsIgnoreCase("")) {
                                beatNames.append(beatplan.getString("name"));
                            } else {
                                beatNames.append(", ").append(beatplan.getString("name"));
                            }
                            if (beatPlanIds.toString().equalsIgnoreCase("")) {
                                beatPlanIds.append(beatplan.getInt("id"));
                            } else {
                                beatPlanIds.append(", ").append(beatplan.getInt("id"));
                            }
                            if (beatplan.hasField("travel_time"))
                                schedule.put("travel_time", beatplan.getInt("travel_time"));

                            if (beatplan.hasField("distance"))
                                schedule.put("distance", beatplan.getInt("distance"));

                        } else {
                            schedule.put("beat_name", "Beat unavaialble");
                            schedule.put("travel_time", 0);
                            schedule.put("distance", 0);
                        }
                    }
                    // The salesman's user_name is copied onto the schedule row for display.
                    schedule.put(
                            "salesman_name",
                            schedule.getM2ORecord("salesman_id").browse()
                                    .getString("user_name"));

                    // Only active schedules record their beat plan id and set the active flag. An
                    // active schedule without a first_activity_time is marked as skipped.
                    if (schedule.getBoolean("schedule_active")) {
                        if (attendanceCounts.size() > 0) {
                            try {
                                HashMap<String, Integer> eachdayCount =
                                        attendanceCounts.get(schedule.getM2ORecord("salesman_id").getID());
                                if (eachdayCount.get(vansaleScheduleDate) == null)
                                    eachdayCount.put(vansaleScheduleDate, 1);
                                else
                                    eachdayCount.put(vansaleScheduleDate, eachdayCount
                                            .get(vansaleScheduleDate) + 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Each beat plan id is recorded once, however many active schedules share
                        // it.
                        if (!beatRoutesDays.contains(schedule
                                .getM2ORecord("beat_plan_id").getID())) {
                            beatRoutesDays.add(schedule.getM2ORecord(
                                    "beat_plan_id").getID());
                        }
                        if (active == 0)
                            active = 1;

                        if (!schedule.hasField("first_activity_time"))
                            schedule.put("skipped", true);

                    }

                    // Schedules are grouped by salesman_id. Other categories use user_id, and both
                    // ids land in the same per-user map.
                    HashMap<String, List<OEDataRow>> eachBeatPlan = oneDayData
                            .get(schedule.getM2ORecord("salesman_id").getID());
                    if (eachBeatPlan != null && eachBeatPlan.get("schedule") != null) {
                        oneDayData
                                .get(schedule.getM2ORecord("salesman_id").getID())
                                .get("schedule").add(schedule);
                    } else {
                        if (eachBeatPlan == null) {
                            eachBeatPlan = new HashMap<String, List<OEDataRow>>();
                        }
                        List<OEDataRow> beatPlanRows = new ArrayList<OEDataRow>();
                        beatPlanRows.add(schedule);
                        eachBeatPlan.put("schedule", beatPlanRows);
                        oneDayData.put(schedule.getM2ORecord("salesman_id").getID(),
                                eachBeatPlan);
                    }

                    // The summary block is appended once per schedule inside the loop. Each block
                    // shows the running totals and the beat names gathered so far.
                    productData.append("Route : " + beatNames);
                    productData.append("\nTotal Count : " + retailerCount);
                    productData.append("\nVisited Count : " + visitedCount);
                    productData.append("\nProductive Calls : " + productiveCalls);
                    productData.append("\n" + LabelConfigModel.SecondaryNotVisited + ": " + secondarySales);
                    productData.append("\nTarget : " + totalTarget);
                    productData.append("\nAchieved : " + achieved);
                    if (ModulesConfig.IsInstalled("feature_greencall", mContext))
                        productData.append("\nGreen Call : " + greencall);
                }
            }

            // Leave rows of any type are filed under the "weeklyoff" key of the same per-user map,
            // next to meets, goals, visits and schedules.
            if (feature_leave_quota) {
                String whereClause = "";
                // Unlike the queries above, userid 0 drops the user filter here, so every user's
                // leave for the date is returned.
                if (userid != 0) {
                    whereClause = " and ru.user_id = " + userid;
                }

                String sql = "  select hh.name as reason "
                        + ",hs.name as type, ru.user_id  from hr_leave hh "
                        + " left join hr_holidays_state hs on hs.id = hh.holiday_status_id "
                        + " left join hr_employee ru on ru.id=hh.employee_id  where "
                        + "strftime('%Y-%m-%d',hh.date_from) = '"
                        + vansaleScheduleDate + "'  " + whereClause + " ";
                Cursor leaves = new HrLeaveDB(mContext).RawQuery(sql);

                // These columns decide which cursor values are copied into each leave row and
                // under which names.
                List<OEColumn> columns = new ArrayList<>();
                columns.add(new OEColumn("user_id", "user_id", BaseFields.integer()));
                columns.add(new OEColumn("type", "type", BaseFields.varchar(50)));
                columns.add(new OEColumn("reason", "reason", BaseFields.varchar(50)));

                if (leaves.moveToFirst()) {
                    do {
                        OEDataRow data = new OEDataRow();
                        for (OEColumn col : columns) {
                            data.put(col.getName(),
                                    db(getActivity()).createRowData(col, leaves));
                        }

                        HashMap<String, List<OEDataRow>> eachleaves = oneDayData.get(data.getInt("user_id"));
                        if (eachleaves != null && eachleaves.get("weeklyoff") != null) {
                            oneDayData.get(data.getInt("user_id")).get("weeklyoff").add(data);
                        } else {
                            if (eachleaves == null) {
                                eachleaves = new HashMap<>();
                            }
                            List<OEDataRow> eachleaveRows = new ArrayList<>();
                            eachleaveRows.add(data);
                            eachleaves.put("weeklyoff", eachleaveRows);
                            oneDayData.put(data.getInt("user_id"), eachleaves);
                        }

                    } while (leaves.moveToNext());
                }
            }
            // The result holds a single entry keyed by the selected date. Any exception is logged,
            // not thrown. If the failure happens before this put, the caller gets an empty map.
            multiDaysData.put(vansaleScheduleDate, oneDayData);
        } catch (Exception e) {
            aLog.error(e);
            e.printStackTrace();
        }
        return multiDaysData;
    }

}
