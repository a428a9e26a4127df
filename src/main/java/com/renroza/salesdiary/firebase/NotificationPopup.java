/*
 * Builds, dispatches and displays app notifications stored through NotificationDB.
 * generateNotificationFromConfiguration reads the current user's role configuration, runs each
 * configured local query when its frequency and time allow, and stores and shows a row for each
 * query that returns show as true. It then may ask the server for attendance or sales analysis
 * inside fixed daily time windows. notificationSyncMethod walks the stored rows and starts a
 * category-specific sync for each, writing config_json.action_performed true to a row once its
 * handler finishes, and then uploads the notifications. Banner rows are paged in a ViewPager,
 * either inside a PopupWindow from ShowNotificationPopup or in this fragment, and are then flagged
 * banner_shown; MainActivity.autoNotification is shared state that stops the server analysis calls
 * from being started again while one is pending.
 */
package com.renroza.salesdiary.firebase;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.expensetracker.ExpenseUserMappingDB;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.MobileQueryDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.payment.SalePaymentDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterLineDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetRequestDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.renroza.salesdiary.stocks.StockTransferDB;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.tasks.TasksDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.visits.VisitsDB;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that pages banner notifications full screen, plus static helpers that run without any
 * instance. The static fields carry state between the callers that set them and the fragment
 * instance that reads them.
 */
public class NotificationPopup extends BaseFragment {
    /**
     * context is assigned in onCreateView and read by some sync handlers.
     */
    static Context context;
    /**
     * Assigned in onCreateView. ShowNotificationPopup declares a local pager of the same name, so
     * this field only ever holds the fragment's pager.
     */
    public static ViewPager mViewPager;
    /**
     * Rows the fragment pages through. onCreateView reads its size directly, so it must be
     * non-null before the fragment view is created.
     */
    static List<OEDataRow> notificationsList;
    /**
     * Bitmap the pager adapter checks when a row has an image_url but no stored image; when it is
     * set, it is written to that row.
     */
    static Bitmap image;

    /**
     * Runs on the caller's thread, except the server calls, which go through
     * PerformBackGroundTask. Any exception, such as a JSON or parse error in one configured entry,
     * ends the whole call in the outer catch, so later entries and the time-window checks are
     * skipped for that call.
     */
    public static void generateNotificationFromConfiguration(Context mContext) {
        try {
            // One NotificationDB instance serves both the duplicate-history lookup and the inserts
            // for every configured entry.
            NotificationDB notificationDB=new NotificationDB(mContext);
            // Comma-separated territory ids, filled below and substituted for $$territory_ids in
            // the queries.
            StringBuilder territoryIds= new StringBuilder();
            // The user's own res.users row decides the role. When it is null or has no role_id,
            // the role-based section is skipped and only the time-window checks further down run.
            OEDataRow oeDataRow = new ResUsersDB(mContext).select(OEUser.current(mContext).getUserId());
            if (oeDataRow != null && oeDataRow.hasField("role_id")) {
                ResRoleDB resRoleDB=new ResRoleDB(mContext);
                OEDataRow roledata = resRoleDB.select(oeDataRow.getM2ORecord("role_id").getID());
                // Only roles whose config_json contains a notification_json array produce
                // configured notifications; a role row without config_json skips the section.
                if(roledata.hasField("config_json") && roledata.getJSON("config_json").has("notification_json")){
                    OEUser oeUser = OEUser.current(mContext);
                        SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                    StringBuilder memberids= new StringBuilder();
                    String userid=oeUser.getUserId() +"";
                    // Computed once and reused for the placeholder substitution of every
                    // configured entry, so all entries in one call see the same month bounds and
                    // day.
                    String monthStartDate=OEDate.getMonthStartDate();
                    String monthEndDate=OEDate.getMonthEndDate();
                    String localDay=OEDate.getLocalDay();
                    // A team lead with module_manage_team installed gets all child team member
                    // ids; any other user gets only their own id. Example: child members 4 and 7
                    // give memberids "4,7", while a non-lead with id 12 gives "12".
                    if(salesTeamDB.CheckisTeamLead(oeUser.getUserId())  && ModulesConfig.IsInstalled("module_manage_team",mContext)) {
                         List<OEDataRow> teammembers = salesTeamDB.getChildTeamMembers(oeUser.getDefaultTeam());
                         for (OEDataRow teammember:teammembers){
                             // The empty check avoids a leading comma: the first id replaces the
                             // builder, and each later id is appended after a comma.
                             if(memberids.toString().equalsIgnoreCase(""))
                                 memberids =new StringBuilder(teammember.getString("id"));
                             else {
                                 memberids.append(",").append(teammember.getString("id"));
                             }
                         }
                    }else{
                         memberids =new StringBuilder(oeUser.getUserId()+"");
                    }
                    List<Object> territoryids;
                    // Team leads use the team's territory ids and other users their own. Unlike
                    // the member list above, this check does not require module_manage_team.
                    if (new SalesTeamDB(mContext).CheckisTeamLead(Integer.valueOf(userid))) {
                        territoryids = new ResUsersDB(mContext).GetTeamTerritoryIds(oeUser.getDefaultTeam());
                    } else {
                        territoryids = new ResUsersDB(mContext).GetUserTerritoryIds(Integer.parseInt(userid));
                    }
                    // Joined like memberids, so territories 3 and 9 become "3,9". An empty list
                    // leaves the string empty, and that empty text is what replaces
                    // $$territory_ids.
                    for (Object tid : territoryids) {
                        if (territoryIds.toString().equalsIgnoreCase(""))
                            territoryIds = new StringBuilder(tid + "");
                        else
                            territoryIds.append(",").append(tid);
                    }
                   // Each entry is evaluated on its own, against the current clock and the history
                   // of earlier notifications with the same name for this user.
                   JSONArray notification=roledata.getJSON("config_json").getJSONArray("notification_json");
                   for(int i=0; i<notification.length();i++) {
                       JSONObject not = notification.getJSONObject(i);
                       // Optional keys fall back to an empty string, 0 or false. name, time and
                       // frequency also ignore an empty value, while the other string keys take
                       // whatever text is present.
                       String category="";
                       String time="";
                       String frequency="";
                       int mobileQueryId=0;
                       String type="",Link="",action="",Category="",image_url="",Days="";
                       boolean isBanner=false;
                       if (not.has("name") && !not.getString("name").equalsIgnoreCase("")) {
                           category = not.getString("name");
                       }
                       if (not.has("time") && !not.getString("time").equalsIgnoreCase("")) {
                           time = not.getString("time");
                       }
                       if (not.has("frequency") && !not.getString("frequency").equalsIgnoreCase("")) {
                           frequency = not.getString("frequency");
                       }
                       // Entries without a positive mobile_query_id never produce a notification,
                       // because everything below requires a query row.
                       if (not.has("mobile_query_id") && not.getInt("mobile_query_id") > 0) {
                           mobileQueryId = not.getInt("mobile_query_id");
                       }
                       if(not.has("type")){
                           type = not.getString("type");

                       }
                       if(not.has("link")){
                           Link = not.getString("link");

                       }
                       if(not.has("banner")){
                           isBanner = not.getBoolean("banner");

                       }
                       if(not.has("action")){
                           action = not.getString("action");

                       }
                       if(not.has("category")){
                           Category = not.getString("category");

                       }
                       if(not.has("image_url")){
                           image_url = not.getString("image_url");

                       }
                       if(not.has("days")){
                           Days = not.getString("days");

                       }
                       if (mobileQueryId > 0) {
                           // The SQL text comes from the local MobileQueryDB row with that id; if
                           // the row is missing, the entry is skipped.
                           OEDataRow row = new MobileQueryDB(mContext).select(mobileQueryId);
                           if (row != null) {
                               //check frequency
                               Date now = new Date();
                               // Date.getDate gives the day of the month (1 to 31) and getDay the
                               // weekday, 0 for Sunday through 6 for Saturday, both in the device
                               // time zone.
                               int Today=now.getDate();
                               int DayOfWeek=now.getDay();
                               boolean isdayCondition=false;
                               // Formatting and then parsing with HH:mm keeps only hours and
                               // minutes, so the comparisons below are on clock time alone, not on
                               // the date.
                               SimpleDateFormat localDate = new SimpleDateFormat("HH:mm");
                               String currTime = localDate.format(now);
                               // The configured time is read as UTC using the OEDate.androidFormat
                               // pattern. An empty or unparsable time throws ParseException, which
                               // ends the whole method in the outer catch.
                               SimpleDateFormat utcFormat = new SimpleDateFormat(OEDate.androidFormat);
                               utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                               Date configuredDate = utcFormat.parse(time);
                               String currentDate = utcFormat.format(configuredDate);

                               // interval stays -1 when no earlier notification of this category
                               // exists for this user, and that leaves shown true.
                               int interval=-1;
                               boolean shown=true;
                               // Single quotes in the category are doubled so the name stays
                               // inside the SQL string literal. The rows are ordered newest first,
                               // so index 0 is the latest notification.
                               List<OEDataRow> notifications= notificationDB.selectRaw("date is not null and category = '"+category.replace("'", "''")+"' and user_id = "+userid , " Order By date desc");
                               if(notifications.size()>0){
                                    // Threshold example: for frequency daily the threshold is 1,
                                    // so an interval of 1 blocks the entry and 2 lets it pass. For
                                    // every other frequency the threshold is 0, so any positive
                                    // interval passes.
                                    interval = OEDate.getIntervalFromDateTime(notifications.get(0).getString("date"));
                                    int exppinterval=0;
                                    if(frequency.equalsIgnoreCase("daily"))
                                        exppinterval=1;
                                    if(interval<=exppinterval)
                                        shown=false;
                               }
                               // An interval of exactly 0 always blocks the entry, whatever the
                               // frequency.
                               if(interval==0)
                                   shown=false;
                               if(shown) {
                                   // Days holds day numbers separated by commas. For the day-based
                                   // frequencies each part must parse as an integer; an empty or
                                   // non-numeric part throws NumberFormatException, which ends the
                                   // call in the outer catch.
                                   String[] DaysArr=Days.split(",");
                                   // day_of_week compares with getDay. Example: days "1,3" match
                                   // Monday and Wednesday, and a Sunday needs 0 in the list.
                                   if(frequency.equalsIgnoreCase("day_of_week")) {
                                       for(String day:DaysArr){
                                             if(Integer.parseInt(day)==DayOfWeek)
                                                 isdayCondition=true;
                                       }
                                   }else if(frequency.equalsIgnoreCase("day_of_month")){
                                       // day_of_month needs an exact match with the day of the
                                       // month. Example: "1,15" matches the 1st and the 15th only.
                                       for(String day:DaysArr){
                                           if(Integer.parseInt(day)==Today)
                                               isdayCondition=true;
                                       }
                                   }else if(frequency.equalsIgnoreCase("after_day_of_month")){
                                       // after_day_of_month passes when today is strictly later
                                       // than any listed day. Example: "10" matches from the 11th
                                       // to the end of the month but not on the 10th itself.
                                       for(String day:DaysArr){
                                           if(Today>Integer.parseInt(day))
                                               isdayCondition=true;
                                       }
                                   }
                                   // For the three day-based frequencies, the day match replaces
                                   // shown. Other frequencies, such as daily, keep the result of
                                   // the interval check alone.
                                   if (frequency.equalsIgnoreCase("day_of_week") || frequency.equalsIgnoreCase("day_of_month") || frequency.equalsIgnoreCase("after_day_of_month")) {
                                       shown=isdayCondition;
                                   }
                               }
                               // OEDate.getIntervalFromDays(time) must also be non-negative before
                               // the clock comparison runs.
                               if(shown && OEDate.getIntervalFromDays(time)>=0){
                                   // Compares clock times only. The configured UTC time is
                                   // formatted into local HH:mm, so on a device at UTC+05:30 a
                                   // configured 04:00 UTC becomes 09:30, and the query runs only
                                   // after 09:30 local time. An equal minute does not pass, since
                                   // after is strict.
                                   if(Objects.requireNonNull(localDate.parse(currTime)).after(localDate.parse(localDate.format(configuredDate)))){
                                       //get message
                                       if (row.hasField("query") && !row.getString("query").equalsIgnoreCase("")) {
                                           String query = row.getString("query");
                                           // Each $$ placeholder is replaced as plain text before
                                           // the query runs, so the substituted values become part
                                           // of the SQL text. The contains checks only skip
                                           // replace calls that would change nothing.
                                           if (query.contains("$$member_ids"))
                                               query = query.replace("$$member_ids", memberids);
                                           // $$working_days is the day of the month minus the
                                           // count returned by OEDate.countDayOccurence over days
                                           // 1 to today. Example: on the 20th, with a count of 3,
                                           // it becomes 17. Calendar.MONTH is zero-based, and that
                                           // value is what is passed.
                                           if (query.contains("$$working_days")) {
                                              int WorkingDays=0;
                                               Calendar calendar =  Calendar.getInstance();
                                               int todays=calendar.get(Calendar.DAY_OF_MONTH);
                                               int totalDays=OEDate.countDayOccurence(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),1,todays);
                                               WorkingDays=todays-totalDays;
                                               query = query.replace("$$working_days", String.valueOf(WorkingDays));
                                           }
                                           if (query.contains("$$territory_ids"))
                                               query = query.replace("$$territory_ids", territoryIds);
                                           if (query.contains("$$my_user_id"))
                                               query = query.replace("$$my_user_id", userid);
                                           if (query.contains("$$month_start_date"))
                                               query = query.replace("$$month_start_date", monthStartDate);
                                           if (query.contains("$$month_end_date"))
                                               query = query.replace("$$month_end_date", monthEndDate);
                                           if (query.contains("$$today"))
                                               query = query.replace("$$today", localDay);
                                           // TargetMasterDB is used only to reach RawQuery. The
                                           // query must return columns named message, sub_message
                                           // and show; getColumnIndex returns -1 for a missing
                                           // column, and reading that index fails.
                                           Cursor cursor = new TargetMasterDB(mContext).RawQuery(query);
                                           String message="";
                                           String sub_message="";
                                           boolean isshow=false;
                                           try {
                                           // Only the first result row is read. show is parsed
                                           // with Boolean.parseBoolean, so only the text true, in
                                           // any letter case, counts; null or any other text means
                                           // false.
                                           if(cursor.moveToFirst()){
                                               message=cursor.getString(cursor.getColumnIndex("message"));
                                               sub_message=cursor.getString(cursor.getColumnIndex("sub_message"));
                                               isshow=Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("show")));
                                           }
                                           } finally {
                                               cursor.close();
                                           }
                                           // No result row, or a show value that is not true,
                                           // stores nothing for this entry.
                                           if(isshow){
                                               OEValues values =new OEValues();
                                               values.put("message",message);
                                               values.put("user_id",userid);
                                               values.put("date",OEDate.getDate());
                                               values.put("category",category);
                                               // trigger_type Role marks rows created from the role
                                               // configuration.
                                               values.put("trigger_type","Role");
                                               // The flags start false, so
                                               // displayNotShownNotification, the banner code and
                                               // notificationSyncMethod all treat the new row as
                                               // not shown and not handled; auto is true for rows
                                               // generated here.
                                               JSONObject config_json = new JSONObject();
                                               config_json.put("sub_message",sub_message);
                                               config_json.put("type",type);
                                               config_json.put("action",action);
                                               config_json.put("link",Link);
                                               config_json.put("banner",isBanner);
                                               config_json.put("banner_shown",false);
                                               config_json.put("image_url",image_url);
                                               config_json.put("auto",true);
                                               config_json.put("shown",false);
                                               config_json.put("action_performed",false);
                                               config_json.put("opened",false);
                                               config_json.put("rel_table","");
                                               values.put("config_json",config_json);
                                               // Stored as UN_SYNCED so
                                               // NotificationDB.performUpload can send it. The long
                                               // id returned by create is narrowed to int for
                                               // showNotification.
                                               int notid= (int) (notificationDB.create(values, OEDatabase.SYNC_STATUS.UN_SYNCED));
                                               SalesdiaryFirebaseMessagingService.showNotification(mContext,notid);
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }
                }
            }

            // This part runs whether or not the role-based part ran, and it uses
            // MainActivity.mContext rather than the mContext argument.
            Date now = new Date();
            SimpleDateFormat localDate = new SimpleDateFormat("HH:mm");
            String currTime = localDate.format(now);

            // Sales Analysis rows from the last two hours. SQLite's datetime('now') is UTC, so the
            // stored date is compared as UTC text.
            List<OEDataRow> AutoMessages = new NotificationDB(MainActivity.mContext).selectRaw("category = 'Sales Analysis' and datetime(date) >= datetime('now', '-2 Hour')");
            // Rows already created today for the two attendance checks, so each is asked for at
            // most once that day.
            List<OEDataRow> AutoAttendace = new NotificationDB(MainActivity.mContext).selectRaw("category = 'Attendance Not Marked' and strftime('%Y-%m-%d',date) = '" + OEDate.getDayBefore(0) + "'");
            List<OEDataRow> AutoTeamAttendace = new NotificationDB(MainActivity.mContext).selectRaw("category = 'Attendance Analysis' and strftime('%Y-%m-%d',date) = '" + OEDate.getDayBefore(0) + "'");
            SalesTeamDB salesTeamDB = new SalesTeamDB(MainActivity.mContext);
            // Attendance and leave records are looked up only when the user maps to an employee;
            // otherwise both lists stay empty, as if nothing were marked.
            List<OEDataRow> employees = new HrEmployeeDB(MainActivity.mContext).select("user_id = ? ", new String[]{"" + OEUser.current(MainActivity.mContext).getUserId()});
            List<OEDataRow> attendances = new ArrayList<>();
            List<OEDataRow> leaves = new ArrayList<>();
            if (employees.size() > 0) {
                attendances =
                        new HrAttendanceDB(MainActivity.mContext).select(" employee_id = ? AND  strftime('%Y-%m-%d',check_in)   = ? ", new String[]{"" + employees.get(0).getInt("id"), "" + OEDate.getDay()});
                leaves =
                        new HrLeaveDB(MainActivity.mContext).select(" employee_id = ? AND  strftime('%Y-%m-%d',date_from)   = ? ", new String[]{"" + employees.get(0).getInt("id"), "" + OEDate.getDay()});
            }
            // First window, strictly between 11:00 and 14:00: with feature_mark_attendance
            // installed, no check-in or leave today and no Attendance Not Marked row today, the
            // server is asked once. Example: at 12:15 with nothing marked it fires; at exactly
            // 11:00 it does not.
            if (ModulesConfig.IsInstalled("feature_mark_attendance", MainActivity.mContext) && !MainActivity.autoNotification && localDate.parse(currTime).after(localDate.parse("11:00")) && localDate.parse(currTime).before(localDate.parse("14:00")) && attendances.size() == 0 && leaves.size() == 0 && AutoAttendace.size() == 0) {
                // Set before the task starts, so calls made while the request is pending skip all
                // three branches. It is reset only after a non-null result arrives.
                MainActivity.autoNotification = true;

                PerformBackGroundTask(MainActivity.mContext, "Attendance Notification", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            JSONObject callmethod = new JSONObject();
                            callmethod.put("user_id", OEUser.current(MainActivity.mContext).getUserId());

                            // mark_attendance is called with the user id. Every failure returns a
                            // text status instead of throwing out of the task.
                            OdooSyncResponse response = new ResUsersDB(MainActivity.mContext).callMethod("mark_attendance", callmethod, new OdooSyncResponse());
                            if (response == null || response.get() == null || response.get().result == null)
                                return "failed";

                            OdooResult result = response.get().result;
                            // Reached only with a result, so a missing response or an exception
                            // leaves autoNotification true until ShowNotificationPopup clears it.
                            MainActivity.autoNotification = false;
                            if (result != null) {
                                if (result.has("success"))
                                    return "success";
                                else if (result.has("error"))
                                    return result.getString("error");
                                else
                                    return "failed";
                            } else {
                                return "failed";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e.getMessage();
                        }
                    }
                }, new Callable<String>() {
                    // The second callable has no follow-up work and only returns null.
                    @Override
                    public String call() throws Exception {
                        return null;
                    }
                });
            } else if (!MainActivity.autoNotification && localDate.parse(currTime).after(localDate.parse("14:00")) && localDate.parse(currTime).before(localDate.parse("18:30")) && AutoMessages.size() == 0) {
                // Second window, strictly between 14:00 and 18:30, reached only when the first
                // branch did not match. It fires when no Sales Analysis row exists from the last
                // two hours.
                MainActivity.autoNotification = true;
                PerformBackGroundTask(MainActivity.mContext, "Sales Notification", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            JSONObject callmethod = new JSONObject();
                            ResUsersDB resUsersDB = new ResUsersDB(MainActivity.mContext);
                            // user_ids is the list returned by ResUsersDB.getMembersList; the
                            // reset and status handling mirror the attendance call above.
                            callmethod.put("user_ids", resUsersDB.getMembersList());
                            OdooSyncResponse response = resUsersDB.callMethod("sales_analysis", callmethod, new OdooSyncResponse());
                            if (response == null || response.get() == null || response.get().result == null)
                                return "failed";
                            OdooResult result = response.get().result;
                            MainActivity.autoNotification = false;
                            if (result != null) {
                                if (result.has("success"))
                                    return "success";
                                else if (result.has("error"))
                                    return result.getString("error");
                                else
                                    return "failed";
                            } else {
                                return "failed";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e.getMessage();
                        }
                    }
                });
            } else if (ModulesConfig.IsInstalled("module_attendance", MainActivity.mContext) && !MainActivity.autoNotification && (localDate.parse(currTime).after(localDate.parse("11:30")) || localDate.parse(currTime).after(localDate.parse("20:00"))) && AutoTeamAttendace.size() == 0
                    && ModulesConfig.IsInstalled("module_manage_team", MainActivity.mContext) && salesTeamDB.CheckisTeamLead(oeDataRow.getInt("id"))) {
                // Third branch: module_attendance and module_manage_team installed, the user is a
                // team lead by the id on their res.users row, no Attendance Analysis row exists
                // today, and the time is after 11:30.
                MainActivity.autoNotification = true;
                PerformBackGroundTask(MainActivity.mContext, "Attendance Analysis", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            JSONObject callmethod = new JSONObject();
                            List<Object> userIds = new ArrayList<>();
                            ResUsersDB resUsersDB = new ResUsersDB(MainActivity.mContext);
                            // Only the active members of the lead's team are sent as user_ids.
                            List<OEDataRow> myTeamMembers = new SalesTeamDB(MainActivity.mContext).getMyTeamActiveMembers();
                            for (OEDataRow userData : myTeamMembers) {
                                userIds.add(userData.getInt("id"));
                            }
                            callmethod.put("user_ids", userIds);

                            OdooSyncResponse response = resUsersDB.callMethod("attendance_analysis", callmethod, new OdooSyncResponse());
                            if (response == null || response.get() == null || response.get().result == null)
                                return "failed";
                            OdooResult result = response.get().result;
                            MainActivity.autoNotification = false;
                            if (result != null) {
                                if (result.has("success"))
                                    return "success";
                                else if (result.has("error"))
                                    return result.getString("error");
                                else
                                    return "failed";
                            } else {
                                return "failed";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e.getMessage();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-displays stored rows by id. Each row is tested separately, and the showNotification calls
     * happen only after all rows have been checked.
     */
    public static void displayNotShownNotification(Context mContext) {
        try{
            List<OEDataRow> oeDataRowList = new NotificationDB(mContext).select();
            List<OEDataRow> notShown = new ArrayList<>();
            for(OEDataRow oeDataRow :oeDataRowList){
                boolean shown = false;
                // A row without config_json, or whose config_json lacks the shown key, counts as
                // not shown.
                if(oeDataRow.hasField("config_json") && oeDataRow.getJSON("config_json").has("shown")){
                    shown = oeDataRow.getJSON("config_json").getBoolean("shown");
                }
                if(!shown){
                    notShown.add(oeDataRow);
                }
            }
            // Each collected row is shown by its id through
            // SalesdiaryFirebaseMessagingService.showNotification.
            for(OEDataRow oeDataRow:notShown){
                SalesdiaryFirebaseMessagingService.showNotification(mContext,oeDataRow.getInt("id"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rows whose config_json already has action_performed true are skipped, so each notification
     * is handled until that flag is written. Most handlers write it only after their sync
     * succeeds, so a failed one is tried again on a later call.
     */
    public static void notificationSyncMethod(Context mContext) {
        try {
            List<OEDataRow> notificationData = new NotificationDB(mContext).select();
            for (OEDataRow row : notificationData) {
                OEValues notificationVals=new OEValues();
                // A missing config_json is replaced by an empty object so the flag can still be
                // written.
                JSONObject config_json = row.getJSON("config_json");
                if (config_json == null)
                    config_json = new JSONObject();
                if (config_json.has("action_performed") && config_json.getBoolean("action_performed"))
                    continue;

                // rel_id is the related record id from config_json. Absent, null or non-positive
                // values leave it 0.
                int rel_id = 0;
                if (config_json != null && config_json.has("rel_id") && !config_json.isNull("rel_id") && config_json.getInt("rel_id") > 0) {
                    rel_id = config_json.getInt("rel_id");
                }
                // The flag is set only in memory here. notificationVals is written to the row
                // later, by whichever handler completes, so the stored row still reads as not
                // performed until then.
                config_json.put("action_performed", true);
                notificationVals.put("config_json",config_json);
                // Categories are compared without regard to case. Export DB is marked handled
                // before the upload task starts, so it is not repeated even if the upload fails.
                if (row.getString("category").equalsIgnoreCase("Export DB")) {
                    new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                    new ServerStatusCheck.UploadtoFtpServer(mContext, false).execute();
                } else if (row.getString("category").equalsIgnoreCase("Logout Device")) {
                    // A one-element array lets the first callable pass its status to the second,
                    // since anonymous classes can capture only effectively final locals.
                    final String[] track_status = {""};
                    PerformBackGroundTask(mContext, "Logout Triggered from Admin", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The row is marked handled before the track sync runs, so a logout
                            // request is not repeated later.
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            track_status[0] = SalesOfficerTrackService.performSync(mContext);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Only when the track sync reports exactly Track Sync Complete does
                            // the app broadcast ADMIN_LOGOUT and delete all local data; any other
                            // status leaves the data in place.
                            if(Objects.equals(track_status[0], "Track Sync Complete")) {
                                Intent intent = new Intent();
                                intent.setPackage(mContext.getPackageName());
                                intent.setAction("com.renroza.salesdiary.ADMIN_LOGOUT");
                                mContext.sendBroadcast(intent);
                                ServerStatusCheck.DeleteAllData(mContext,false);
                            }
                            return null;
                        }
                    });
                } else if (row.getString("category").equalsIgnoreCase("Order Cancelled")) {
                    // A final copy of rel_id for the anonymous class. The order is looked up on
                    // the calling thread before the task starts; null means it is not stored
                    // locally.
                    int finalRel_id = rel_id;
                    OEDataRow orderRow = new OrdersDB(mContext).select(finalRel_id);

                    PerformBackGroundTask(mContext, "Order Cancelled Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The Firebase trace records whether the setup is van sales and
                            // whether the handling succeeded; success changes to true only at the
                            // marking step below.
                            Trace cancelPush = FirebasePerformance.getInstance().newTrace("Order Cancel Push");
                            cancelPush.putAttribute("vansale","false");
                            cancelPush.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
                            cancelPush.putAttribute("success","false");
                            cancelPush.start();
                            // An order not stored locally has nothing to cancel here, so its
                            // notification counts as handled.
                            boolean isOrderDownloaded = orderRow == null || OrdersService.DownloadIndividualOrder(mContext, orderRow);
                            // With live stock installed, users who are not team leads refresh
                            // territory product stock, unless feature_too_many_products is
                            // installed.
                            if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                                if (!new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                                    if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext))
                                        TerritoryProductDB.DownloadTerritoryProducts(mContext, new ResTerritoryDB(mContext).getMyTerritoryIDs());
                                }
                            }
                            if (orderRow != null && orderRow.hasField("partner_id")) {
                                OEDataRow partner_row = orderRow.getM2ORecord("partner_id").browse();
                                // These calls take mContext, not the static context assigned in
                                // onCreateView.
                                if (ModulesConfig.IsInstalled("feature_credit_limit", mContext) || ModulesConfig.IsInstalled("feature_outstanding", mContext)) {
                                    List<Object> partnerids = new ArrayList<>();
                                    partnerids.add(partner_row.getInt("id"));
                                    CustomerSupplierBalanceDB.GetOutstandingBalance(mContext, partnerids);
                                }
                            }
                            // For van sales, the schedule to sync is the order's own van sale when
                            // the order is dated today, else the user's first active schedule for
                            // today, else the order's van sale. Example: an order dated yesterday
                            // while a schedule exists today syncs today's schedule.
                            if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                                cancelPush.putAttribute("vansale","true");
                                if (orderRow != null && orderRow.hasField("vansale_id") && orderRow.getM2ORecord("vansale_id").getValue() != null && orderRow.getM2ORecord("vansale_id").getID() > 0) {
                                    List<Object> vanschedules = new ArrayList<>();
                                    // The first ten characters of date_order are its date part,
                                    // compared with the local day.
                                    if (orderRow.hasField("date_order") && orderRow.getString("date_order").substring(0, 10).equalsIgnoreCase(OEDate.getLocalDay())) {
                                        vanschedules.add(orderRow.getM2ORecord("vansale_id").getID());
                                    } else {
                                        List<OEDataRow> schedules = new VanSaleDB(mContext).selectRaw("user_id =" + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                                        if (schedules.size() > 0)
                                            vanschedules.add(schedules.get(0).getInt("id"));
                                        else
                                            vanschedules.add(orderRow.getM2ORecord("vansale_id").getID());
                                    }
                                    VanSaleDB.performVansalesSync(mContext, vanschedules);
                                }
                            }
                            // Marking the row and broadcasting SYNC_FINISH with status
                            // order_cancelled happen only after a successful download or when the
                            // order is not stored locally.
                            if (isOrderDownloaded) {
                                new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                syncFinishIntent.setPackage(mContext.getPackageName());
                                syncFinishIntent.putExtra("status", "order_cancelled");
                                mContext.sendBroadcast(syncFinishIntent);
                                cancelPush.putAttribute("success","true");
                            }
                            cancelPush.stop();
                            return null;
                        }
                    });
                }else if(row.getString("category").equalsIgnoreCase("Payment Updated")){
                    int finalRel_id = rel_id;
                    // The domain selects the single payment whose id is rel_id.
                    ODomain domain=new ODomain();
                    domain.add("id","=",rel_id);
                    PerformBackGroundTask(mContext, "Payment Updated Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                                // The callback passed to PullFromServer only returns true and sets
                                // no state.
                                new SalePaymentDB(mContext).getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                                    @Override
                                    public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                                        return true;
                                    }
                                });
                                // Read back after the pull. A missing payment, or one without
                                // partner_id, leaves the notification unhandled for a later retry.
                                OEDataRow payment_row=new SalePaymentDB(mContext).select(finalRel_id);
                                if(payment_row!=null && payment_row.hasField("partner_id")){
                                    List<Object> partnerids = new ArrayList<>();
                                    // partner_id is read as an int here and used both for the
                                    // partner payment download and for the retailer or distributor
                                    // lookup below.
                                    partnerids.add(payment_row.getInt("partner_id"));
                                    SalePaymentDB.DownloadPartnerPayment(mContext, partnerids);
                                    // invoices is a JSON array of order ids; for example [12, 15]
                                    // becomes order_ids [12, 15].
                                    if(payment_row.hasField("config_json") && payment_row.getJSON("config_json").has("invoices")){
                                        List<Integer> order_ids=new ArrayList<>();
                                        JSONArray jsonArray = payment_row.getJSON("config_json").getJSONArray("invoices");
                                        for(int i=0; i<jsonArray.length();i++){
                                            order_ids.add(jsonArray.getInt(i));
                                        }
                                        // The row is marked handled only when at least one invoice
                                        // id exists. The partner decides which service downloads
                                        // the orders, with retailers checked first; a partner in
                                        // neither table downloads nothing but is still marked.
                                        if(jsonArray.length()>0) {
                                            OEDataRow retailer = new RetailerDB(mContext).select(payment_row.getInt("partner_id"));
                                            OEDataRow Distributor = new DistributorDB(mContext).select(payment_row.getInt("partner_id"));
                                            if (retailer != null && retailer.hasField("id")) {
                                                OrdersService.DownloadOrderWithIds(mContext, order_ids);
                                            } else if (Distributor != null && Distributor.hasField("id")) {
                                                PrimaryOrdersService.DownloadOrderWithIds(mContext, order_ids);
                                            }
                                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                            syncFinishIntent.setPackage(mContext.getPackageName());
                                            syncFinishIntent.putExtra("status", "payment_updated");
                                            mContext.sendBroadcast(syncFinishIntent);
                                        }
                                    }
                                }
                            return null;
                        }
                    });
                }else if(row.getString("category").equalsIgnoreCase("Distributor Audit")){
                    int finalRel_id = rel_id;

                    // Runs through PerformAsyncTask rather than PerformBackGroundTask. After the
                    // audit download, the row is marked handled and SYNC_FINISH is sent with
                    // status order_cancelled.
                    PerformAsyncTask(mContext, "Distributor Audit Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // rel_id is passed as the territory argument of the audit download.
                            AuditDB.performDownloadForTerritory(mContext,finalRel_id);
                            if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                                if (!new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                                    if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext))
                                        TerritoryProductDB.DownloadTerritoryProducts(mContext, new ResTerritoryDB(mContext).getMyTerritoryIDs());
                                }
                            }
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            syncFinishIntent.setPackage(mContext.getPackageName());
                            syncFinishIntent.putExtra("status", "order_cancelled");
                            mContext.sendBroadcast(syncFinishIntent);
                            return null;
                        }
                    });
                }else if(row.getString("category").equalsIgnoreCase("Invoice Updated")){
                    int finalRel_id = rel_id;

                    PerformAsyncTask(mContext, "Invoice Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            List<Object> orderids = new ArrayList<>();
                            orderids.add(finalRel_id);
                            // rel_id is wrapped in a one-element list for the invoice sync; the
                            // row is then marked without checking a result.
                            AccountInvoicesDB.performInvoiceSync(mContext,orderids);
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            syncFinishIntent.setPackage(mContext.getPackageName());
                            syncFinishIntent.putExtra("status", "order_cancelled");
                            mContext.sendBroadcast(syncFinishIntent);
                            return null;
                        }
                    });
                }else if (row.getString("category").equalsIgnoreCase("Order Updated")) {
                    // The action Primary order routes to the primary orders tables; any other
                    // action uses the regular orders tables.
                    if(row.hasField("action") && row.getString("action").equalsIgnoreCase("Primary order")){
                        int finalRel_id = rel_id;
                        // Looked up on the calling thread before the task starts.
                        OEDataRow orderRow = new PrimaryOrdersDB(mContext).select(finalRel_id);

                        PerformBackGroundTask(mContext, "Order Updated Notification Sync", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                Trace orderUpdatePush = FirebasePerformance.getInstance().newTrace("Order Updated Push");
                                orderUpdatePush.putAttribute("vansale","false");
                                orderUpdatePush.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
                                orderUpdatePush.putAttribute("success","false");
                                orderUpdatePush.start();
                                // The trace and the marking step follow the Order Cancelled
                                // handler, with the download done by PrimaryOrdersService.
                                boolean isOrderDownloaded = PrimaryOrdersService.DownloadIndividualOrder(mContext, orderRow);
                                if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                                    if (!new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                                        if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext))
                                        TerritoryProductDB.DownloadTerritoryProducts(mContext, new ResTerritoryDB(mContext).getMyTerritoryIDs());
                                    }
                                }
                                if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                                    orderUpdatePush.putAttribute("vansale","true");
                                    List<Object> vanschedules = new ArrayList<>();
                                    if (orderRow.hasField("date_order") && orderRow.getString("date_order").substring(0, 10).equalsIgnoreCase(OEDate.getLocalDay())) {
                                        vanschedules.add(orderRow.getM2ORecord("vansale_id").getID());
                                    } else {
                                        List<OEDataRow> schedules = new VanSaleDB(mContext).selectRaw("user_id =" + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                                        if (schedules.size() > 0)
                                            vanschedules.add(schedules.get(0).getInt("id"));
                                        else
                                            vanschedules.add(orderRow.getM2ORecord("vansale_id").getID());
                                    }
                                    VanSaleDB.performVansalesSync(mContext, vanschedules);
                                }
                                if (orderRow != null && orderRow.hasField("partner_id")) {
                                    OEDataRow partner_row = orderRow.getM2ORecord("partner_id").browse();
                                    // For primary orders, the distributor is re-synced when
                                    // primary credit limit or primary payment collection is
                                    // installed.
                                    if (ModulesConfig.IsInstalled("feature_primary_credit_limit", mContext) || ModulesConfig.IsInstalled("feature_collect_primary_payment", mContext)) {
                                        DistributorDB.performSingleDistributorSync(mContext,partner_row.getInt("id"));
                                    }
                                }
                                // Marked handled and SYNC_FINISH sent with status order_updated
                                // only when the download succeeded.
                                if (isOrderDownloaded) {
                                    new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                    Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    syncFinishIntent.setPackage(mContext.getPackageName());
                                    syncFinishIntent.putExtra("status", "order_updated");
                                    mContext.sendBroadcast(syncFinishIntent);
                                    orderUpdatePush.putAttribute("success","true");
                                }
                                orderUpdatePush.stop();
                                return null;
                            }
                        });

                    }else {
                        int finalRel_id = rel_id;
                        OEDataRow orderRow = new OrdersDB(mContext).select(finalRel_id);

                        PerformBackGroundTask(mContext, "Order Updated Notification Sync", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                Trace orderUpdatePush = FirebasePerformance.getInstance().newTrace("Order Updated Push");
                                orderUpdatePush.putAttribute("vansale","false");
                                orderUpdatePush.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
                                orderUpdatePush.putAttribute("success","false");
                                orderUpdatePush.start();
                                // Same steps as the primary order path, but through OrdersService,
                                // with the outstanding balance refresh used by the Order Cancelled
                                // handler.
                                boolean isOrderDownloaded = OrdersService.DownloadIndividualOrder(mContext, orderRow);
                                if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                                    if (!new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                                        if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext))
                                            TerritoryProductDB.DownloadTerritoryProducts(mContext, new ResTerritoryDB(mContext).getMyTerritoryIDs());
                                    }
                                }
                                if (orderRow != null && orderRow.hasField("partner_id")) {
                                    OEDataRow partner_row = orderRow.getM2ORecord("partner_id").browse();
                                    if (ModulesConfig.IsInstalled("feature_credit_limit", mContext) || ModulesConfig.IsInstalled("feature_outstanding", mContext)) {
                                        List<Object> partnerids = new ArrayList<>();
                                        partnerids.add(partner_row.getInt("id"));
                                        CustomerSupplierBalanceDB.GetOutstandingBalance(mContext, partnerids);
                                    }
                                }
                                if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                                    orderUpdatePush.putAttribute("vansale","true");
                                    List<Object> vanschedules = new ArrayList<>();
                                    if (orderRow.hasField("date_order") && orderRow.getString("date_order").substring(0, 10).equalsIgnoreCase(OEDate.getLocalDay())) {
                                        vanschedules.add(orderRow.getM2ORecord("vansale_id").getID());
                                    } else {
                                        List<OEDataRow> schedules = new VanSaleDB(mContext).selectRaw("user_id =" + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                                        if (schedules.size() > 0)
                                            vanschedules.add(schedules.get(0).getInt("id"));
                                        else
                                            vanschedules.add(orderRow.getM2ORecord("vansale_id").getID());
                                    }
                                    VanSaleDB.performVansalesSync(mContext, vanschedules);
                                }
                                if (isOrderDownloaded) {
                                    new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                    Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    syncFinishIntent.setPackage(mContext.getPackageName());
                                    syncFinishIntent.putExtra("status", "order_updated");
                                    mContext.sendBroadcast(syncFinishIntent);
                                    orderUpdatePush.putAttribute("success","true");
                                }
                                orderUpdatePush.stop();
                                return null;
                            }
                        });
                    }
                } else if (row.getString("category").equalsIgnoreCase("New Order")) {
                    // Boxed for capture by the anonymous class; the order does not need to exist
                    // locally before the download.
                    Integer orderId = rel_id;
                    PerformBackGroundTask(mContext, "New Order Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // A row holding only the id is the input to DownloadIndividualOrder
                            // here; the stored order is read back afterwards for the van-sales
                            // schedule choice.
                            OEDataRow orderRow = new OEDataRow();
                            orderRow.put("id", orderId);
                            boolean isOrderDownloaded = OrdersService.DownloadIndividualOrder(mContext, orderRow);
                            OEDataRow orderOeDataRow = new OrdersDB(mContext).select(orderId);
                            if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                                if (!new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                                    if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext))
                                        TerritoryProductDB.DownloadTerritoryProducts(mContext, new ResTerritoryDB(mContext).getMyTerritoryIDs());
                                }
                            }
                            if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                                List<Object> vanschedules = new ArrayList<>();
                                if (orderOeDataRow.hasField("date_order") && orderOeDataRow.getString("date_order").substring(0, 10).equalsIgnoreCase(OEDate.getLocalDay())) {
                                    vanschedules.add(orderOeDataRow.getM2ORecord("vansale_id").getID());
                                } else {
                                    List<OEDataRow> schedules = new VanSaleDB(mContext).selectRaw("user_id =" + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                                    if (schedules.size() > 0)
                                        vanschedules.add(schedules.get(0).getInt("id"));
                                    else
                                        vanschedules.add(orderOeDataRow.getM2ORecord("vansale_id").getID());
                                }
                                VanSaleDB.performVansalesSync(mContext, vanschedules);
                            }
                            if (isOrderDownloaded) {
                                new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                syncFinishIntent.setPackage(mContext.getPackageName());
                                syncFinishIntent.putExtra("status", "order_updated");
                                mContext.sendBroadcast(syncFinishIntent);
                            }
                            return null;
                        }
                    });
                } else if (row.getString("category").equalsIgnoreCase("EoD Updated")) {
                    // Selected on the calling thread before the task starts; only its id is read
                    // inside the task.
                    OEDataRow vansalerow = new VanSaleDB(mContext).select(rel_id);
                    PerformBackGroundTask(mContext, "EoD Updated Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            List<Object> vanschedules = new ArrayList<>();
                            vanschedules.add(vansalerow.getInt("id"));
                            // The result of the van-sales sync decides whether the row is marked
                            // and SYNC_FINISH is sent with status vansale_updated.
                            boolean isVanDownloaded = VanSaleDB.performVansalesSync(mContext, vanschedules);
                            if (isVanDownloaded) {
                                new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                syncFinishIntent.setPackage(mContext.getPackageName());
                                syncFinishIntent.putExtra("status", "vansale_updated");
                                mContext.sendBroadcast(syncFinishIntent);
                            }
                            return null;
                        }
                    });
                } else if (row.getString("category").equalsIgnoreCase("Beat")) {
                    int finalRel_id = rel_id;
                    PerformBackGroundTask(mContext, "Beat Updated Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Syncs the beat named by rel_id, then all beat schedules, and marks
                            // the row without checking either result.
                            BeatPlanService.performCurrentBeatSync(mContext, finalRel_id, 0);

                            BeatScheduleService.performSyncData(mContext, false);

                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            syncFinishIntent.setPackage(mContext.getPackageName());
                            syncFinishIntent.putExtra("status", "vansale_updated");
                            mContext.sendBroadcast(syncFinishIntent);
                            return null;
                        }
                    });
                } else if (row.getString("category").equalsIgnoreCase("Schedule Updated")) {
                    int finalRel_id = rel_id;
                    PerformBackGroundTask(mContext, "Schedule Updated Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Syncs the single schedule named by rel_id and marks the row without
                            // checking the result.
                            BeatScheduleService.SyncIndividualSchedule(mContext, finalRel_id);
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            syncFinishIntent.setPackage(mContext.getPackageName());
                            syncFinishIntent.putExtra("status", "vansale_updated");
                            mContext.sendBroadcast(syncFinishIntent);
                            return null;
                        }
                    });
                } else if (row.getString("category").equalsIgnoreCase("Beat Retailer Deleted")) {
                    Integer beatRetailerId = rel_id;
                    PerformAsyncTask(mContext, "Beat Retailers Deleted Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Pending local data for retailers, orders, profiling, tasks, audits,
                            // change requests, assets and visits is uploaded before any local
                            // deletion happens.
                            RetailerService.PerformUpload(mContext);
                            OrdersService.UploadOrders(mContext);
                            ProfilingService.PerformUpload(mContext);
                            TasksDB.uploadTaskActivityLines(mContext);
                            RetailerAuditService.performUpload(mContext);
                            OutletChangeRequestDB.performUpload(mContext);
                            AssetService.uploadPartnerAsset(mContext);
                            AssetService.uploadAssetActivity(mContext);
                            AssetService.uploadAssetGallery(mContext);
                            VisitsDB.PerformUpload(mContext);

                            BeatPlanRetailerDB planRetailerDB = new BeatPlanRetailerDB(mContext);
                            // The beat retailer row is deleted with raw SQL only when it is stored
                            // locally; then retailers left without any beat are removed.
                            OEDataRow oeDataRow = planRetailerDB.select(beatRetailerId);
                            if (oeDataRow != null) {
                                planRetailerDB.ExecuteQuery("delete from beat_plan_retailer where id = " + beatRetailerId);
                                RetailerDB.DeleteRetailersWithoutBeat(mContext);
                            }
                            // A full beat plan sync runs whether or not a local row was deleted.
                            BeatPlanService.performSyncData(mContext);

                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            syncFinishIntent.setPackage(mContext.getPackageName());
                            syncFinishIntent.putExtra("status", "vansale_updated");
                            mContext.sendBroadcast(syncFinishIntent);
                            return null;
                        }
                    });
                } else if (row.getString("category").equalsIgnoreCase("Asset")) {
                    PerformBackGroundTask(mContext, "syncing Asset Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Asset, profiling and outlet change request data are synced in that
                            // order before the row is marked.
                            AssetService.performAssetSync(mContext, false);
                            ProfilingService.PerformSyncData(mContext, false);
                            OutletChangeRequestDB.performSyncData(mContext, false);
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            syncFinishIntent.setPackage(mContext.getPackageName());
                            syncFinishIntent.putExtra("status", "vansale_updated");
                            mContext.sendBroadcast(syncFinishIntent);
                            return null;
                        }
                    });
                } else if (row.getString("category").equalsIgnoreCase("Lead")) {
                    PerformBackGroundTask(mContext, "Syncing Leads", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Lead sync marks the row but sends no SYNC_FINISH broadcast.
                            LeadsDB.PerformSyncData(mContext);
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            return null;
                        }
                    });
                }else if (row.getString("category").equalsIgnoreCase("Service Ticket")) {
                    PerformBackGroundTask(mContext, "syncing Service Request", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Asset, service request and profiling data are synced before the row
                            // is marked and SYNC_FINISH is sent.
                            AssetService.performAssetSync(mContext, false);
                            ServiceRequestsDB.performServiceSync(mContext);
                            ProfilingService.PerformSyncData(mContext, false);
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            syncFinishIntent.setPackage(mContext.getPackageName());
                            syncFinishIntent.putExtra("status", "vansale_updated");
                            mContext.sendBroadcast(syncFinishIntent);
                            return null;
                        }
                    });
                }
                else if (row.getString("category").equalsIgnoreCase("Salesman Asset Updated")) {
                    PerformBackGroundTask(mContext, "Syncing Salesman Asset Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // For both salesman asset tables, local uploads run before downloads.
                            SalesmanAssetRequestDB.uploadSalesmanAsset(mContext);
                            SalesmanAssetRequestDB.downloadSalesmanAsset(mContext);
                            SalesmanAssetMasterLineDB.uploadSalesmanAssetMasterLine(mContext);
                            SalesmanAssetMasterLineDB.downloadAssetMasterLines(mContext);
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            syncFinishIntent.setPackage(mContext.getPackageName());
                            syncFinishIntent.putExtra("status", "vansale_updated");
                            mContext.sendBroadcast(syncFinishIntent);
                            return null;
                        }
                    });
                } else if (row.getString("category").equalsIgnoreCase("Outlet")) {
                    int finalRel_id = rel_id;
                    PerformBackGroundTask(mContext, "Outlet Updated Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // A non-zero return from PerformSingleRetailerSync counts as success;
                            // zero leaves the row unhandled for a later call.
                            if (RetailerService.PerformSingleRetailerSync(mContext, finalRel_id, true) != 0) {
                                new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                syncFinishIntent.setPackage(mContext.getPackageName());
                                syncFinishIntent.putExtra("status", "retailer_downloaded");
                                mContext.sendBroadcast(syncFinishIntent);
                            }
                            return null;
                        }
                    });
                } else if (row.getString("action").equalsIgnoreCase("Outlet Change Request Submitted")) {
                    int finalRel_id = rel_id;
                    PerformBackGroundTask(mContext, "Outlet Change Request Submitted Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Change requests are synced before the single retailer, and success
                            // again depends on a non-zero retailer sync result.
                            OutletChangeRequestDB.performSyncData(mContext, false);
                            if (RetailerService.PerformSingleRetailerSync(mContext, finalRel_id, true) != 0) {
                                new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                syncFinishIntent.setPackage(mContext.getPackageName());
                                syncFinishIntent.putExtra("status", "retailer_downloaded");
                                mContext.sendBroadcast(syncFinishIntent);
                            }
                            return null;
                        }
                    });
                } else if (row.getString("action").contains("Change Request")) {
                    int finalRel_id = rel_id;
                    PerformBackGroundTask(mContext, "Change Request Notification Sync", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            String track_status = OutletChangeRequestDB.performSyncData(mContext, false);
                            if (row.hasField("rel_id") && finalRel_id > 0 && row.hasField("category") && row.getString("category").equalsIgnoreCase("Change Request")) {
                                RetailerService.PerformSingleRetailerSync(mContext, finalRel_id, true);
                            } else if (row.hasField("rel_id") && finalRel_id > 0 && row.hasField("category") && row.getString("category").equalsIgnoreCase("Lead Change Request")) {
                                LeadsDB.singleLeadDownload(mContext, finalRel_id);
                            } else if (row.hasField("rel_id") && finalRel_id > 0 && row.hasField("category") && row.getString("category").equalsIgnoreCase("Remove Lead Change Request")) {
                                LeadsDB.removeSingleLead(mContext, finalRel_id);
                            }
                            // Only the status Change Request Sync Complete, compared without case,
                            // marks the row and sends SYNC_FINISH.
                            if (track_status.equalsIgnoreCase("Change Request Sync Complete")) {
                                new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                syncFinishIntent.setPackage(mContext.getPackageName());
                                syncFinishIntent.putExtra("status", "retailer_downloaded");
                                mContext.sendBroadcast(syncFinishIntent);
                            }
                            return null;
                        }
                    });
                } else if (row.getString("category").equalsIgnoreCase("Pricelist")) {
                    try {
                        // One-element arrays carry results out of the PullFromServer callbacks
                        // into the second callable.
                        boolean[] pricelistSyncSuccess = {false};
                        boolean[] pricelistItemSyncSuccess = {false};
                        int finalRel_id = rel_id;
                        PerformBackGroundTask(mContext, "Pricelist Update Notification Sync", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        ODomain domain = new ODomain();
                                        domain.add("id", "=", finalRel_id);
                                        // The pricelist is pulled by id and its items by
                                        // pricelist_id. Each callback deletes the local rows for
                                        // that pricelist and records that it ran.
                                        new PricelistDB(mContext).getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                                            @Override
                                            public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                                                new PricelistDB(mContext).RemoveDataRaw("id = " + finalRel_id);
                                                pricelistSyncSuccess[0] = true;
                                                return true;
                                            }
                                        });
                                        ODomain domain2 = new ODomain();
                                        domain2.add("pricelist_id", "=", finalRel_id);
                                        new PricelistItemDB(mContext).getOEInstance().PullFromServer(domain2, true, new BaseSyncHandleCallBack() {
                                            @Override
                                            public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                                                new PricelistItemDB(mContext).RemoveDataRaw("pricelist_id = " + finalRel_id);
                                                pricelistItemSyncSuccess[0] = true;
                                                return true;
                                            }
                                        });
                                        return "";
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // The row is marked handled only when both callbacks ran;
                                        // otherwise it is retried on a later call.
                                        if (pricelistItemSyncSuccess[0] && pricelistSyncSuccess[0])
                                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                        return null;
                                    }
                                }
                        );
                    } catch (Exception e) {
                        // Catches only exceptions thrown while starting the task; exceptions
                        // inside the task do not reach it.
                        e.printStackTrace();
                        Toast.makeText(mContext, "Price List update Failed", Toast.LENGTH_SHORT).show();
                    }
                } else if (row.getString("category").equalsIgnoreCase("Expense Policy")) {
                    try {
                        PerformBackGroundTask(mContext, "Expense Policy Update Notification Sync", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // User expense mappings are synced and the row is marked without
                                // checking a result.
                                ExpenseUserMappingDB.SyncUserExpenseMappings(mContext);
                                new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                return "";
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Price List update Failed", Toast.LENGTH_SHORT).show();
                    }
                } else if (row.getString("category").equalsIgnoreCase("Distributor Deactivated")) {
                    try {
                        int finalRel_id = rel_id;
                        PerformBackGroundTask(mContext, "Distributor Deactivated Notification Sync", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The distributor is deactivated locally and marked UN_SYNCED so
                                // performSync sends the change; its territory product rows are
                                // removed afterwards.
                                OEValues vals=new OEValues();
                                vals.put("active",false);
                                vals.put("sync_status", OEDatabase.SYNC_STATUS.UN_SYNCED);
                                new DistributorDB(mContext).update(vals,finalRel_id);
                                DistributorDB.performSync(mContext,false);
                                new TerritoryProductDB(mContext).RemoveDataRaw("distributor_id = " + finalRel_id);
                                new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                syncFinishIntent.setPackage(mContext.getPackageName());
                                syncFinishIntent.putExtra("status", "distributor_deactivated");
                                mContext.sendBroadcast(syncFinishIntent);
                                return "";
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Price List update Failed", Toast.LENGTH_SHORT).show();
                    }
                }else if (row.getString("category").equalsIgnoreCase("Order Delivered")) {
                    // Order Delivered syncs only primary orders already stored locally; a missing
                    // order leaves the row unhandled.
                    OEDataRow  orderRow = new PrimaryOrdersDB(mContext).select(rel_id);
                    if(orderRow!=null) {
                        PerformBackGroundTask(mContext, "Order Delivered Notification Sync", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                boolean isOrderDownloaded = PrimaryOrdersService.DownloadIndividualOrder(mContext, orderRow);
                                // Unlike the order handlers above, this stock refresh does not
                                // depend on feature_live_stock.
                                if (!new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                                    if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext))
                                        TerritoryProductDB.DownloadTerritoryProducts(mContext, new ResTerritoryDB(mContext).getMyTerritoryIDs());
                                }
                                if (isOrderDownloaded) {
                                    new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                                    Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    syncFinishIntent.setPackage(mContext.getPackageName());
                                    syncFinishIntent.putExtra("status", "order_dispatched");
                                    mContext.sendBroadcast(syncFinishIntent);
                                }
                                return null;
                            }
                        });
                    }
                }else if (row.getString("category").equalsIgnoreCase("Distributor Sync")) {
                    // Marked handled at once; the DISTRIBUTOR_SYNC broadcast starts the actual
                    // sync.
                    new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                    Intent syncIntent = new Intent();
                    syncIntent.setPackage(mContext.getPackageName());
                    syncIntent.setAction("com.renroza.salesdiary.DISTRIBUTOR_SYNC");
                    mContext.sendBroadcast(syncIntent);
                }else if (row.getString("category").equalsIgnoreCase("Master Sync")) {
                    // Broadcasts MASTER_SYNC with the extra sync set to true. This branch does not
                    // write notificationVals to the row.
                    Intent syncIntent = new Intent();
                    syncIntent.setPackage(mContext.getPackageName());
                    syncIntent.setAction("com.renroza.salesdiary.MASTER_SYNC");
                    syncIntent.putExtra("sync",true);
                    mContext.sendBroadcast(syncIntent);
                }else if (row.getString("category").equalsIgnoreCase("Stock Change Request")) {

                    // Stock refresh for users who are not team leads, van stock when van sales is
                    // installed, and a full stock change request download when disputes are
                    // enabled; the row is then marked.
                    PerformBackGroundTask(mContext, "Syncing Stocks..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            if (!new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                                if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext))
                                    TerritoryProductDB.DownloadTerritoryProducts(mContext, new ResTerritoryDB(mContext).getMyTerritoryIDs());
                            }
                            if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                                VanSaleDB.performDownload(mContext, null);
                            }
                            if (ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext)) {
                                StockChangeRequestDB.PerformFullDownload(mContext);
                            }
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            return null;
                        }
                    });
                }else if (row.getString("category").equalsIgnoreCase("Stock Transfer")){
                    PerformBackGroundTask(mContext, "Syncing Stocks..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Same stock and van refresh as above, with stock transfers synced
                            // instead when module_stock_transfer is installed.
                            if (!new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                                if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext))
                                    TerritoryProductDB.DownloadTerritoryProducts(mContext, new ResTerritoryDB(mContext).getMyTerritoryIDs());
                            }
                            if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                                VanSaleDB.performDownload(mContext, null);
                            }
                            if (ModulesConfig.IsInstalled("module_stock_transfer", mContext)) {
                                StockTransferDB.syncStockTransfer(mContext);
                            }
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            return null;
                        }
                    });
                }else if (row.getString("category").equalsIgnoreCase("Stock Change Request")){
                    PerformBackGroundTask(mContext, "Syncing Stocks..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            if (ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext)) {
                                StockChangeRequestDB.PerformFullDownload(mContext);
                            }
                            new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                            return null;
                        }
                    });
                }
            else {
                    // Categories and actions matched by no branch are marked handled at once, with
                    // no sync.
                    new NotificationDB(mContext).update(notificationVals, row.getInt("id"));
                }
            }
            // Queued after the loop has started every handler; it uploads the notification rows.
            PerformBackGroundTask(mContext, "Uploading Notification", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    NotificationDB.performUpload(mContext);
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears autoNotification on every call, even when no popup follows. isbeat is unboxed, so a
     * null value throws and is swallowed by the catch.
     */
    public static void ShowNotificationPopup(Boolean isbeat) {
        try {
            MainActivity.autoNotification = false;
            List<OEDataRow> notificationdata = new NotificationDB(MainActivity.mContext).select();
            List<OEDataRow> banner = new ArrayList<>();
            for (OEDataRow notification : notificationdata) {
                JSONObject config = notification.getJSON("config_json");
                // A row counts as a banner when banner is true and banner_shown is absent or
                // false.
                if (config != null && config.has("banner") && config.getBoolean("banner")) {
                    if ((!config.has("banner_shown")) || (config.has("banner_shown") && !config.getBoolean("banner_shown")))
                        banner.add(notification);
                }
            }
            if (banner.size() > 0 && !isbeat) {
                // The popup fills the screen and uses the same layout as the fragment view.
                final LayoutInflater popupLayout = (LayoutInflater) MainActivity.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupview = popupLayout.inflate(R.layout.notification_popup, null);
                final PopupWindow popupWindow = new PopupWindow(popupview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ViewPager mViewPager = (ViewPager) popupview.findViewById(R.id.notification_view_pager);
                Button btn_no = (Button) popupview.findViewById(R.id.btn_no);

                NotificationViewPagerAdapter notificationViewPagerAdapter = new NotificationViewPagerAdapter(banner);
                mViewPager.setAdapter(notificationViewPagerAdapter);
                // Keeps every page alive, so swiping back does not rebuild pages or start image
                // fetches again.
                mViewPager.setOffscreenPageLimit(banner.size());

                CircleIndicator circleIndicator = popupview.findViewById(R.id.circle_indicator);
                circleIndicator.setViewPager(mViewPager);

                // Banners are flagged as shown when the popup is built, before it is displayed, so
                // later calls skip them even if the user closes the popup at once.
                markBannersShown(MainActivity.mContext, banner);
                btn_no.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        popupWindow.dismiss();

                    }
                });
                // Back dismisses the popup; the handler is registered with a null second argument.
                new AppScope(MainActivity.mContext).main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        popupWindow.dismiss();
                    }
                }, null);
                popupWindow.setFocusable(true);
                // Dismissal clears the dim that was set on the main frame's foreground.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        new AppScope(MainActivity.mContext).main().mainframe.getForeground().setAlpha(0);
                    }
                });
                // Dims the main frame with foreground alpha 220 out of 255 while the popup is up.
                new AppScope(MainActivity.mContext).main().mainframe.getForeground().setAlpha(220);


                // showAtLocation runs from a Runnable posted to the drawer layout, so it waits for
                // that view's queued work before anchoring the popup.
                new AppScope(MainActivity.mContext).main().mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.showAtLocation(new AppScope(MainActivity.mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the fragment's pager from the static notificationsList. If that list is null or any
     * step throws, the error is printed and null is returned as the view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.notification_popup, container, false);

            mViewPager = (ViewPager) view.findViewById(R.id.notification_view_pager);
            Button btn_no = (Button) view.findViewById(R.id.btn_no);

            NotificationViewPagerAdapter notificationViewPagerAdapter = new NotificationViewPagerAdapter(notificationsList);
            mViewPager.setAdapter(notificationViewPagerAdapter);
            mViewPager.setOffscreenPageLimit(notificationsList.size());
            // context is assigned only after the adapter is built; the handlers below and
            // onDestroy read it.
            context = getActivity();
            // Full screen while the pager shows; showActionBar restores the bars.
            hideActionBar();

            CircleIndicator circleIndicator = view.findViewById(R.id.circle_indicator);
            circleIndicator.setViewPager(mViewPager);

            // Close marks the banners and opens home. onDestroy marks them again, which rewrites
            // the same flag.
            btn_no.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    showActionBar();
                    markBannersShown(context, notificationsList);
                    scope.main().startHomeFragment(true);
                }
            });
            // Back marks the banners, clears the back handler and opens home. An exception while
            // marking is rethrown as a RuntimeException.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        markBannersShown(context, notificationsList);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    scope.main().setOnBackPressed(null,null);
                    scope.main().startHomeFragment(true);
                }
            },requireActivity());

            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each destroy marks the banners, restores the bars and starts the home fragment, whatever led
     * to the destroy.
     */
    @Override
    public void onDestroy() {
        try {
            markBannersShown(context, notificationsList);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        showActionBar();
        scope.main().startHomeFragment(true);
        super.onDestroy();
    }

    /** Marks each banner shown inside its config_json, so it is not shown again. */
    private static void markBannersShown(Context context, List<OEDataRow> banners) throws Exception {
        NotificationDB db = new NotificationDB(context);
        for (OEDataRow row : banners) {
            // A row without config_json makes this throw. Rows are updated one at a time, so the
            // rows before a failure stay marked, and the in-memory config of each row is changed
            // as well.
            JSONObject config = row.getJSON("config_json");
            config.put("banner_shown", true);
            OEValues vals = new OEValues();
            vals.put("config_json", config);
            db.update(vals, row.getInt("id"));
        }
    }

    /**
     * Shows the action bar and drops the FULLSCREEN flag, leaving layout flags that let content
     * extend behind the system bars while the bars stay visible.
     */
    private void showActionBar() {
        try {
            scope.main().getSupportActionBar().show();
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideActionBar() {
        try {
            // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar and replaces any flags set earlier.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            scope.main().getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The fragment's database helper is NotificationDB.
        return new NotificationDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer entries.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        // Title shown for the fragment.
        return "Notification";
    }


    /**
     * Pager adapter over the list it is given; instantiateItem can replace entries in that same
     * list.
     */
    private static class NotificationViewPagerAdapter extends PagerAdapter {
        List<OEDataRow> notificationsList;

        public NotificationViewPagerAdapter(List<OEDataRow> notifications) {
            this.notificationsList = notifications;
        }

        @Override
        public int getCount() {
            return notificationsList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates through MainActivity.mContext instead of the container's context.
            final LayoutInflater popupLayout = (LayoutInflater) MainActivity.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View pageview = popupLayout.inflate(R.layout.notification_view_pager, null);
            TouchImageView imageview = pageview.findViewById(R.id.notification_image);
            TextView notification_message = pageview.findViewById(R.id.notification_message);
            TextView sub_message = pageview.findViewById(R.id.sub_message);
            LinearLayout fetchLyt = pageview.findViewById(R.id.dot_progress);
            LinearLayout defaultImg = pageview.findViewById(R.id.default_lyt);
            LinearLayout lyt = pageview.findViewById(R.id.notification_lyt);
            TextView categ = pageview.findViewById(R.id.categ);


            // Three cases: a stored image column is decoded and shown; otherwise an image_url in
            // config_json starts a FetchImage with the progress view visible; otherwise the
            // default layout shows the category name.
            if (notificationsList.get(position).hasField("image")) {
                imageview.setVisibility(View.VISIBLE);
                fetchLyt.setVisibility(View.GONE);
                Bitmap decodedByte = Base64Helper.getBitmapImage(MainActivity.mContext, notificationsList.get(position).getString("image"));

                imageview.setImageBitmap(decodedByte);

            }else if(!notificationsList.get(position).hasField("image") && notificationsList.get(position).hasField("config_json") && notificationsList.get(position).getJSON("config_json").has("image_url")) {
                fetchLyt.setVisibility(View.VISIBLE);
                imageview.setVisibility(View.GONE);
                new FetchImage(notificationsList.get(position),imageview,fetchLyt).execute();
                // When the static image field holds a bitmap, it is stored on the row, and the row
                // is read back into this list position; when it is null, a toast reports the
                // failure.
                if(image!=null) {
                    try {
                        OEValues values = new OEValues();
                        values.put("image", image);

                        new NotificationDB(MainActivity.mContext).update(values, notificationsList.get(position).getInt("id"));
                        OEDataRow row = new NotificationDB(MainActivity.mContext).select(notificationsList.get(position).getInt("id"));
                        notificationsList.set(position, row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(MainActivity.mContext, "Failed to Fetch Image", Toast.LENGTH_SHORT).show();
                }
            }else{
                fetchLyt.setVisibility(View.GONE);
                defaultImg.setVisibility(View.VISIBLE);
                lyt.setVisibility(View.GONE);
                categ.setText(notificationsList.get(position).getString("category"));
            }

            // The message always shows; sub_message shows only when config_json holds it, and
            // reading it needs config_json to be present.
            notification_message.setText(notificationsList.get(position).getString("message"));
            if (notificationsList.get(position).getJSON("config_json").has("sub_message")) {
                try {
                    sub_message.setText(notificationsList.get(position).getJSON("config_json").getString("sub_message"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            container.addView(pageview);
            return pageview;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned.
            container.removeView((View) object);
            super.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its view, so the match is by identity.
            return view == object;
        }
    }

    /**
     * Downloads image_url in the background, stores it on the row as Base64 JPEG, and shows it in
     * the given view. It writes through MainActivity.mContext.
     */
    public static class FetchImage extends AsyncTask<Void, String, Bitmap> {
        TouchImageView imgview;
        OEDataRow oeDataRow;
        LinearLayout progress;
        public FetchImage(OEDataRow oewDataRow,TouchImageView imgview,LinearLayout fetchlyt) {
            this.imgview = imgview;
            this.oeDataRow = oewDataRow;
            this.progress = fetchlyt;
        }
        @Override
        protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                try {
                    bitmap = SalesdiaryFirebaseMessagingService.getBitmapfromUrl(oeDataRow.getJSON("config_json").getString("image_url"));
                    OEValues values = new OEValues();
                    if(bitmap!=null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // JPEG at quality 80 out of 100. Base64.DEFAULT also inserts line breaks
                        // into the stored text.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                        values.put("image", Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
                        new NotificationDB(MainActivity.mContext).update(values, oeDataRow.getInt("id"));
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result starts a new FetchImage with the same row and views, so retries
            // continue until one returns a bitmap. On success the image is shown and the progress
            // view hidden.
            if(result==null){
                new FetchImage(oeDataRow,imgview,progress).execute();
            }else{
                try {
                    imgview.setImageBitmap(result);
                    imgview.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
