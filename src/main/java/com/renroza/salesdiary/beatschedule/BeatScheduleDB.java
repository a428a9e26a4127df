/*
 * Keeps beat schedule rows in a local table and syncs them with the server model they map to. Each
 * static sync entry point builds its own BeatScheduleDB and uses its OEHelper. They push the rows
 * chosen by SelectForUpload and pull rows through an ODomain filter that pairs a schedule_date
 * window with salesman ids and the ids already held locally. The monthly variant then runs the
 * syncs of other installed modules in a fixed order. SyncWeeklyIndicator fetches per-retailer
 * history strings from a BeatPlanDB server method and writes them into BeatPlanRetailerDB rows.
 * The instance helpers read the schedules of one day, mostly for the current user's salesman id.
 */
package com.renroza.salesdiary.beatschedule;

import android.content.Context;

import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatTravelTypeDB;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.daily_goal.DailyGoalDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.visits.VisitsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeatScheduleDB extends OEDatabase {

    /**
     * Kept so getModelColumns and the query helpers can build the related databases and look up
     * OEUser.current with the same context.
     */
    public Context mContext;
    static String error;

    public BeatScheduleDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    // Upload schedules to server
    public static String UploadSchedulePerformSync(Context context) throws Exception {
        // A fresh instance is built on every call, so nothing is shared with the caller's own
        // BeatScheduleDB objects.
        BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
        OEHelper db = beatScheduleDB.getOEInstance();
        try {
            // Only rows picked by SelectForUpload are pushed. A failure is logged, and the
            // caller receives the failure text.
            db.PushToServer(beatScheduleDB.SelectForUpload());
        } catch (Exception e) {
            // Instead of being rethrown, the exception is turned into a fixed message. Callers
            // therefore tell success from failure only by the returned text.
            aLog.error("SalesTeamSchedulePerformSync()" + e.getMessage());
            return "Failed to upload schedules";
        }
        return "Schedule Upload Complete";
    }
    /**
     * Delegates with the current moment, so the pull window is centred on today.
     */
    public static String SalesTeamSchedulePerformSync(Context context) throws Exception {

        Date current_date = new Date();
        return (SalesTeamSchedulePerformSync(context, current_date));
    }

    /**
     * Pulls schedules for a 15-day window around the given date, without pushing any local changes
     * first. Any exception, including date parsing, is printed and reported as the failure string
     * rather than thrown.
     */
    public static String SalesTeamSchedulePerformSync(Context context, Date date) throws Exception {
        try {
            BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
            // Range from 7 days before to 7 days after the given date
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            SimpleDateFormat df = new SimpleDateFormat(OEDate.androidDayFormat);
            // The same Calendar is moved twice, so the second step must be +14 and not +7. For a
            // date of the 10th, the first step gives the 3rd and the second gives the 17th,
            // spanning seven days on each side.
            calendar.add(Calendar.DATE, -7);
            String storeFromDate = df.format(calendar.getTime());
            calendar.add(Calendar.DATE, 14);
            String storeToDate = df.format(calendar.getTime());

            // Convert to server date format
            SimpleDateFormat androidDateFormat = new SimpleDateFormat(OEDate.androidDayFormat);
            SimpleDateFormat serverDateFormat = new SimpleDateFormat(OEDate.serverFilterDayFormat);
            // The dates are first written in the Android day format and then reparsed into the
            // server filter format. Both formats must describe the same fields, or the parse fails
            // and the method returns the failure text.
            storeFromDate = serverDateFormat.format(androidDateFormat.parse(storeFromDate));
            storeToDate = serverDateFormat.format(androidDateFormat.parse(storeToDate));
            // Set Filter for Download schedule
            ODomain where = new ODomain();
            ODomain dateFilter = new ODomain();
            dateFilter.add("schedule_date", ">=", storeFromDate);
            dateFilter.add("schedule_date", "<=", storeToDate);
            where.add("", "and", dateFilter);

            ResUsersDB resUsersDB = new ResUsersDB(context);

            ODomain memberFilter = new ODomain();
            memberFilter.add("salesman_id", "in", resUsersDB.getMembersList());
            // Along with the team's salesmen, the ids already stored locally are requested again,
            // so rows held on the device are refreshed by the pull.
            memberFilter.add("id", "in", beatScheduleDB.getSyncedIds());
            where.add("", "or", memberFilter);

            beatScheduleDB.getOEInstance().PullFromServer(where);
            return "Team Sync Complete";
        } catch (Exception e) {
            e.printStackTrace();
            return "Failed to sync Member schedules";
        }
    }

    /**
     * Syncs a team's schedules between caller-supplied dates (Android day format), in this order:
     * push local rows, pull matching rows, run the installed module syncs, then call
     * RemoveOldData. A push failure returns at once, so nothing is pulled while local changes are
     * still unsent.
     */
    public static String ScheduleMonthlyPerformSync(Context context, List<Integer> salesIds,
                                                    String startDate,String endDate, boolean syncProduct) throws Exception {
        BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
        OEHelper db = beatScheduleDB.getOEInstance();
        try {
            // Push Created Data to Server
            db.PushToServer(beatScheduleDB.SelectForUpload());
        } catch (Exception e) {
            aLog.error("SalesTeamSchedulePerformSync()->Failed to upload Member schedules-" + e.getMessage());
            return "Failed to upload Member schedules";
        }

        try {

            // Convert to server date format
            SimpleDateFormat androidDateFormat = new SimpleDateFormat(OEDate.androidDayFormat);
            SimpleDateFormat serverDateFormat = new SimpleDateFormat(OEDate.serverFilterDayFormat);
            // startDate and endDate must parse with androidDayFormat. Otherwise the generic catch
            // below returns the failure text and RemoveOldData is skipped.
            String serverStartDate = serverDateFormat.format(androidDateFormat.parse(startDate));
            String serverEndDate = serverDateFormat.format(androidDateFormat.parse(endDate));

            // Set Filter for Download schedule
            ODomain where = new ODomain();
            ODomain dateFilter = new ODomain();
            dateFilter.add("schedule_date", ">=", serverStartDate);
            dateFilter.add("schedule_date", "<=", serverEndDate);
            where.add("", "and", dateFilter);

            ODomain memberFilter = new ODomain();
            // Unlike the daily sync, the salesman list comes from the caller rather than from
            // ResUsersDB.getMembersList.
            memberFilter.add("salesman_id", "in", salesIds);
            memberFilter.add("id", "in", beatScheduleDB.getSyncedIds());
            where.add("", "or", memberFilter);

            db.PullFromServer(where);

            // Each module sync runs only when its module key is installed. They run in sequence,
            // so an exception in one stops the ones after it.
            if(ModulesConfig.IsInstalled("module_visits",context))
                VisitsDB.PerformSyncData(context, false);

            if(ModulesConfig.IsInstalled("module_meets",context))
                MeetsDB.PerformSyncData(context);

            if(ModulesConfig.IsInstalled("module_attendance",context))
                HrAttendanceService.performSync(context, false);

            // Focus product targets need both the feature and syncProduct set. They reuse the
            // unconverted Android-format dates passed in.
            if(ModulesConfig.IsInstalled("feature_focus_product", context) && syncProduct)
                BeatProductTargetDB.PerformSyncData(context,startDate,endDate);

        }catch (LogHandledExecption e) {
            return e.getMessage();
        }
        catch (Exception e) {
            aLog.error(e);
            return "Failed to sync Member schedules";
        }
        // Runs only when every step above succeeded, since each catch returns before it. It passes
        // 90 together with the schedule_date column.
        beatScheduleDB.RemoveOldData(90, "schedule_date");
        return "Team Sync Complete";
    }


    /**
     * Refreshes the weekly_indicator text on beat plan retailer rows. The first installed feature
     * among daily, visit and visit v2 picks the server method, and the plain history call is the
     * fallback. A null or empty list returns the success text without any server call.
     */
    public static String SyncWeeklyIndicator(Context context, List<Object> beatPlanIds) throws Exception {
        try {
            if (beatPlanIds == null || beatPlanIds.size() <= 0) {
                return "Weekly indicator sync complete";
            }
            OdooSyncResponse res = new OdooSyncResponse();
            JSONObject jsonObject = new JSONObject();

            if(ModulesConfig.IsInstalled("feature_daily_indicator", context)) {
                // Only the first beat plan id is sent, quoted as a string inside a data wrapper.
                // Any further ids in the list are ignored by this branch.
                String data = "{\"data\":{\"beat_plan_id\":\"" + beatPlanIds.get(0) + "\"}}";
                JSONObject jsonData = new JSONObject(data);

                JSONArray jsonResult = (new BeatPlanDB(context)).callMethod("get_beat_history_by_day", jsonData, res).get().result.getSyncRecordsJSONArray();

                if (jsonResult.length() > 0) {
                    Map<Integer, String> weeklyIndicator = new HashMap<>();
                    for (int i = 0; i < jsonResult.length(); i++) {
                        JSONObject json = (JSONObject) jsonResult.get(i);

                        // Rows that share an id are merged by putting the newer val in front of
                        // the stored one. For id 5 with vals "A" then "B", the result is "BA".
                        if(weeklyIndicator.containsKey(json.getInt("id"))) {
                            String oldVal = weeklyIndicator.get(json.getInt("id"));
                            weeklyIndicator.put(json.getInt("id"), json.getString("val")+oldVal);
                        }
                        else {
                            weeklyIndicator.put(json.getInt("id"), json.getString("val"));
                        }
                    }

                    BeatPlanRetailerDB retailerDB = new BeatPlanRetailerDB(context);

                    // The map keys are used directly as BeatPlanRetailerDB row ids. Each row gets
                    // the merged string and today's local day as its last indicator sync date.
                    for (Map.Entry<Integer, String> entry: weeklyIndicator.entrySet()) {
                        OEValues values = new OEValues();
                        values.put("id", entry.getKey());
                        values.put("weekly_indicator", entry.getValue());
                        values.put("last_indicator_sync_date", OEDate.getLocalDay());
                        retailerDB.update(values, values.getInt("id"), null);
                    }
                }
            }else  if(ModulesConfig.IsInstalled("feature_visit_indicator", context)) {
                String data = "{\"data\":{\"beat_plan_id\":\"" + beatPlanIds.get(0) + "\"}}";
                JSONObject jsonData = new JSONObject(data);

                JSONArray jsonResult = (new BeatPlanDB(context)).callMethod("get_beat_history_by_visit", jsonData, res).get().result.getSyncRecordsJSONArray();

                if (jsonResult.length() > 0) {
                    Map<Integer, String> weeklyIndicator = new HashMap<>();
                    for (int i = 0; i < jsonResult.length(); i++) {
                        JSONObject json = (JSONObject) jsonResult.get(i);

                        // Rows without retailer_id are skipped, as are rows whose retailer_id
                        // reads "null" in any letter case. The other day-based and fallback
                        // branches apply no such check.
                        if (json.has("retailer_id") && !json.getString("retailer_id").equalsIgnoreCase("null")) {
                            if (weeklyIndicator.containsKey(json.getInt("id"))) {
                                String oldVal = weeklyIndicator.get(json.getInt("id"));
                                weeklyIndicator.put(json.getInt("id"), json.getString("val") + oldVal);
                            } else {
                                weeklyIndicator.put(json.getInt("id"), json.getString("val"));
                            }
                        }
                    }

                    BeatPlanRetailerDB retailerDB = new BeatPlanRetailerDB(context);

                    for (Map.Entry<Integer, String> entry: weeklyIndicator.entrySet()) {
                        OEValues values = new OEValues();
                        values.put("id", entry.getKey());
                        values.put("weekly_indicator", entry.getValue());
                        values.put("last_indicator_sync_date", OEDate.getLocalDay());
                        retailerDB.update(values, values.getInt("id"), null);
                    }
                }

            }else if (ModulesConfig.IsInstalled("feature_visit_indicator_v2", context)) {

                // This branch ignores beatPlanIds. It uses every local beat plan when the
                // distributor or delivery executive feature is installed, and the team's beat
                // plans otherwise.
                BeatPlanDB beatPlanDB = new BeatPlanDB(context);
                List<OEDataRow> records = new ArrayList<>();
                if (ModulesConfig.IsInstalled("feature_distributor", context) || ModulesConfig.IsInstalled("feature_delivery_executive",context)){
                    records = new BeatPlanDB(context).select();
                }else {
                    records = beatPlanDB.getMyTeamBeatPlans();
                }
                // With no beat plans found, no server call is made and the method still reports
                // success.
                if(!records.isEmpty()) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("beat_plan_ids", new JSONArray(OEDatabase.getSyncedIds(records)));
                    // The first ten characters of the month start and end values are sent as the
                    // date range.
                    jsonObj.put("start_date", OEDate.getMonthStartDate().substring(0,10));
                    jsonObj.put("end_date", OEDate.getMonthEndDate().substring(0,10));
                    JSONArray jsonResult = (new BeatPlanDB(context)).callMethod("get_beat_history_by_visit_v2", jsonObj, res).get().result.getSyncRecordsJSONArray();

                    if (jsonResult.length() > 0) {
                        Map<Integer, String> weeklyIndicator = new HashMap<>();
                        for (int i = 0; i < jsonResult.length(); i++) {
                            JSONObject json = (JSONObject) jsonResult.get(i);

                            if (json.has("retailer_id") && !json.getString("retailer_id").equalsIgnoreCase("null")) {
                                if (weeklyIndicator.containsKey(json.getInt("id"))) {
                                    String oldVal = weeklyIndicator.get(json.getInt("id"));
                                    weeklyIndicator.put(json.getInt("id"), json.getString("val") + oldVal);
                                } else {
                                    weeklyIndicator.put(json.getInt("id"), json.getString("val"));
                                }
                            }
                        }

                        BeatPlanRetailerDB retailerDB = new BeatPlanRetailerDB(context);

                        for (Map.Entry<Integer, String> entry : weeklyIndicator.entrySet()) {
                            OEValues values = new OEValues();
                            values.put("id", entry.getKey());
                            values.put("weekly_indicator", entry.getValue());
                            values.put("last_indicator_sync_date", OEDate.getLocalDay());
                            retailerDB.update(values, values.getInt("id"), null);
                        }
                    }
                }
            } else {

                // The fallback is the only branch that sends every beat plan id. It asks for 50
                // days of history.
                jsonObject.put("beat_plan_ids", new JSONArray(beatPlanIds));
                jsonObject.put("days", 50);

                JSONArray jsonResult = (new BeatPlanDB(context)).callMethod("get_beat_history", jsonObject, res).get().result.getSyncRecordsJSONArray();

                if (jsonResult.length() > 0) {
                    Map<Integer, String> weeklyIndicator = new HashMap<>();
                    for (int i = 0; i < jsonResult.length(); i++) {
                        JSONObject json = (JSONObject) jsonResult.get(i);

                        if(weeklyIndicator.containsKey(json.getInt("id"))) {
                            String oldVal = weeklyIndicator.get(json.getInt("id"));
                            weeklyIndicator.put(json.getInt("id"), json.getString("val")+oldVal);
                        }
                        else {
                            weeklyIndicator.put(json.getInt("id"), json.getString("val"));
                        }
                    }

                    BeatPlanRetailerDB retailerDB = new BeatPlanRetailerDB(context);

                    for (Map.Entry<Integer, String> entry: weeklyIndicator.entrySet()) {
                        OEValues values = new OEValues();
                        values.put("id", entry.getKey());
                        values.put("weekly_indicator", entry.getValue());
                        values.put("last_indicator_sync_date", OEDate.getLocalDay());
                        retailerDB.update(values, values.getInt("id"), null);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "Weekly Indicator Download Failed";
        }

        return "Weekly indicator sync complete";
    }


    /**
     * The local table name. The server side uses a different model name, so the two are not
     * interchangeable.
     */
    @Override
    public String getTableName() {
        return "beat_schedule";
    }

    @Override
    public String getModelName() {
        return "beat.schedules";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("beat_plan_id", "Beat Plan", BaseFields.manyToOne(new BeatPlanDB(mContext)), 12));
        cols.add(new OEColumn("salesman_id", "Sales Man", BaseFields.manyToOne(new ResUsersDB(mContext)), 512));
        cols.add(new OEColumn("track_id", "Sales Man", BaseFields.manyToOne(new SalesOfficerTrackDB(mContext)), 1));
        cols.add(new OEColumn("goal_id","Goal ID", BaseFields.manyToOne(new DailyGoalDB(mContext)), 1024));
        cols.add(new OEColumn("schedule_date", "Date", BaseFields.date()));
        cols.add(new OEColumn("schedule_target", "Target", BaseFields.integer(0, 15000), 8));
        cols.add(new OEColumn("achieved", "Achieved", BaseFields.integer(0, 0), 3));
        cols.add(new OEColumn("schedule_active", "Active", BaseFields.bool(true), 2));
        List<SpinnerObject> spinnerObjects = new ArrayList<>();
        spinnerObjects.add(new SpinnerObject("Sick Leave","Sick Leave"));
        spinnerObjects.add(new SpinnerObject("Official","Official"));
        spinnerObjects.add(new SpinnerObject("meeting","Internal Meeting"));
        spinnerObjects.add(new SpinnerObject("Personal","Personal"));
        spinnerObjects.add(new SpinnerObject("Rescheduled","Rescheduled By SO"));
        spinnerObjects.add(new SpinnerObject("sale_promotion","Sale promotion"));
        spinnerObjects.add(new SpinnerObject("weekly_off","Weekly Off"));
        cols.add(new OEColumn("comments", "Comment", BaseFields.text(), 2));
        // Each spinner entry pairs two strings, and in several pairs they differ, such as
        // "meeting" and "Internal Meeting". Matching stored values must use the same form the
        // Selection field saves.
        cols.add(new OEColumn("reason", "Reason", BaseFields.Selection(spinnerObjects), 2));
        cols.add(new OEColumn("retailer_count", "Planned Visit", BaseFields.integer(), 2));
        cols.add(new OEColumn("total_outlets", "Total Outlets in Beat", BaseFields.integer(), 2));
        cols.add(new OEColumn("visited_count", "Visited", BaseFields.integer(), 66));
        cols.add(new OEColumn("productive_calls", "Orders", BaseFields.integer(), 66));
        cols.add(new OEColumn("beat_revenue", "Achieved", BaseFields.integer(), 66));
        cols.add(new OEColumn("first_activity_time", "Start Time", BaseFields.datetime(), 66));
        cols.add(new OEColumn("last_activity_time", "End Time", BaseFields.datetime(), 66));
        cols.add(new OEColumn("latitude", "last Latitude", BaseFields.location(), 66));
        cols.add(new OEColumn("longitude", "last Longitude", BaseFields.location(), 66));
        cols.add(new OEColumn("team_id", "Sales Team", BaseFields.manyToOne(new SalesTeamDB(mContext)), 514));
        cols.add(new OEColumn("ftr_count", "First time Retailer", BaseFields.integer(),3));
        cols.add(new OEColumn("fto_amount", "First Time Order Amount", BaseFields.integer(),3));
        cols.add(new OEColumn("removed", "Removed Retailers", BaseFields.integer(), 3));
        // Both one-to-many columns link back through a field on the other table: beat_schedule_id
        // on beat orders and schedule_id on orders.
        cols.add(new OEColumn("activity_ids", "Activities", BaseFields.oneToMany(new BeatOrdersDB(mContext), "beat_schedule_id"), 3));
        cols.add(new OEColumn("order_ids", "Orders", BaseFields.oneToMany(new OrdersDB(mContext), "schedule_id"), 3));
        cols.add(new OEColumn("eod", "EOD", BaseFields.bool(false)));
        cols.add(new OEColumn("abv","Avg Bill Value",BaseFields.numeric()));
        cols.add(new OEColumn("als","Avg Lines Sold",BaseFields.numeric()));
        cols.add(new OEColumn("vansale_id","Van Sale",BaseFields.manyToOne(new VanSaleDB(mContext)), 1536));
        cols.add(new OEColumn("travel_type_id","Beat Travel Type", BaseFields.manyToOne(new BeatTravelTypeDB(mContext)),1536));
        cols.add(new OEColumn("manager_id","Manager",BaseFields.manyToOne(new ResUsersDB(mContext)), 1536));
        cols.add(new OEColumn("sa","sa",BaseFields.numeric()));
        cols.add(new OEColumn("ta","ta",BaseFields.numeric()));
        cols.add(new OEColumn("da","da",BaseFields.numeric()));
        cols.add(new OEColumn("total_allowance","total_allowance",BaseFields.numeric()));
        cols.add(new OEColumn("uv", "unscheduled visit", BaseFields.integer(), 64));
        cols.add(new OEColumn("tts", "Total Time spent in outlet", BaseFields.integer(), 64));
        cols.add(new OEColumn("nv", "new visit", BaseFields.integer(), 64));
        cols.add(new OEColumn("period_id", "Period", BaseFields.manyToOne(new JcPeriodDB(mContext)), 1536));
        cols.add(new OEColumn("config_json","config json",BaseFields.json()));
        cols.add(new OEColumn("write_date", "Last Update Time", BaseFields.datetime()));
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        return "schedule_date";
    }

    /**
     * Builds a label from the beat plan name and then the salesman name. Each part gets a leading
     * space, and a name equal to the text "false" is left out. Plan N1 with salesman S1 gives " N1
     * S1", and with neither record the result is empty.
     */
    public String getLabel(OEDataRow row) {
        String labelText = "";
        OEM2ORecord beatPlanM2ORecord = row.getM2ORecord("beat_plan_id");
        // Beat Plan
        if (beatPlanM2ORecord != null) {
            OEDataRow ObeatPlan = beatPlanM2ORecord.browse();

            if (ObeatPlan != null && !ObeatPlan.getString("name").equals("false")) {
                labelText += " " + ObeatPlan.getString("name");
            }
        }
        OEM2ORecord salesMan = row.getM2ORecord("salesman_id");
        if (salesMan != null) {
            OEDataRow salesManRow = salesMan.browse();
            if (salesManRow != null && !salesManRow.getString("name").equals("false")) {
                labelText += " " + salesManRow.getString("name");
            }
        }

        return labelText;
    }

    /**
     * Returns the beat plan ids of the current user's active schedules on localDay. localDay is
     * compared against schedule_date reduced to year-month-day, so it must use that form.
     */
    public List<Object> getMyScheduledBeatPlanIds(String localDay) {
        List<Object> objects = new ArrayList<>();
        List<OEDataRow> beatSchedules = selectRaw("strftime('%Y-%m-%d',schedule_date) =" + "'" + localDay + "' and schedule_active='true' and salesman_id" + "=" + OEUser.current(mContext).getUserId());
        for (OEDataRow schedule : beatSchedules) {
            try {
                // A beat plan id that does not parse as an integer is logged and skipped, and the
                // remaining schedules are still read.
                objects.add(Integer.parseInt(schedule.getM2ORecord("beat_plan_id").getValue()));
            } catch (NumberFormatException e) {
                aLog.error(e.getMessage());
            }
        }
        return objects;
    }
    /**
     * Uses the same filter as the method above, but returns the schedule rows' synced ids rather
     * than their beat plan ids.
     */
    public List<Object> getSchedulesForDate(String localDay) {
        return getSyncedIds(selectRaw("strftime('%Y-%m-%d',schedule_date) =" + "'" + localDay + "' and schedule_active='true' and salesman_id" + "=" + OEUser.current(mContext).getUserId()));
    }

    /**
     * Same as the day-based overload, with OEDate.getLocalDay supplying the day.
     */
    public List<Object> getMyScheduledBeatPlanIds() {
        List<Object> objects = new ArrayList<>();
        List<OEDataRow> beatSchedules = selectRaw("schedule_active='true' and strftime('%Y-%m-%d',schedule_date) =" + "'" + OEDate.getLocalDay() + "' and salesman_id" + "=" + OEUser.current(mContext).getUserId());
        for (OEDataRow schedule : beatSchedules) {
            try {
                objects.add(Integer.parseInt(schedule.getM2ORecord("beat_plan_id").getValue()));
            } catch (NumberFormatException e) {
                aLog.error(e.getMessage());
            }
        }
        return objects;
    }

    /**
     * Collects the retailer ids of every beat plan scheduled on localDay. The schedule_date match
     * is exact, without strftime. It has no salesman or active filter. A retailer on two scheduled
     * plans appears twice.
     */
    public List<Object> getTodaysBeatPlanRetailers(String localDay) throws  Exception {
        List<Object> objects = new ArrayList<>();
        List<OEDataRow> todaysSchedule = select("schedule_date = ?",new String[]{localDay});
        for (OEDataRow schedule : todaysSchedule) {
            try {
                String beatPlanId = schedule.getM2ORecord("beat_plan_id").getValue();
                List<OEDataRow> beatPlanRetailers = new BeatPlanRetailerDB(mContext).select("beat_plan_id = ?", new String[]{beatPlanId});
                for (OEDataRow retailers : beatPlanRetailers) {
                    // A retailer id that fails to parse ends the inner loop for that schedule,
                    // because the try surrounds the whole loop. The retailers after it in the same
                    // plan are dropped, and the next schedule is still read.
                    objects.add(Integer.parseInt(retailers.getM2ORecord("retailer_id").getValue()));
                }
            } catch (NumberFormatException e) {
                aLog.error(e.getMessage());
            }
        }
        return objects;
    }

    @Override
    public String getLatitudeKey() {
        return "latitude";
    }

    @Override
    public String getLongitudeKey() {
        return "longitude";
    }

}
