/*
 * Writes beat activity records, such as check-ins, orders and manager actions, into the
 * beat_orders table and keeps the data that depends on them in step. The create methods look up
 * the target party row and the activity type, fill in a missing beat plan or schedule where they
 * can, settle the unscheduled-visit flag and compute a distance. Each then inserts the row through
 * a fresh instance of this helper. After the insert, depending on the method and the installed
 * modules, it appends the activity to a visit's config_json, rolls the plan retailer's
 * six-character indicator, recomputes the schedule's visit counters and broadcasts a
 * MARK_ATTENDANCE intent. The only instance state is the Context, which every step uses to open
 * related helpers and read module flags.
 */
package com.renroza.salesdiary.beatorders;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.visits.VisitsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeatOrdersDB extends TrackEventDB {
    /**
     * Context kept from construction; the methods use it to build the related table helpers, read
     * ModulesConfig flags and send broadcasts, and getModelColumns hands it to the helpers it
     * creates.
     */
    Context mContext;
    public BeatOrdersDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }


    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Starts from the parent's column list and appends this table's own columns. The first
        // string of each column is the key the create methods below pass to values.put, so a
        // rename here must be matched there.
        List<OEColumn> res = super.getModelColumns();

        // Each many-to-one column gets a new helper for the linked table, built with the same
        // Context, on every call to this method.
        res.add(new OEColumn("beat_plan_id","Beat Plan",BaseFields.manyToOne(new BeatPlanDB(mContext)),1026));
        res.add(new OEColumn("retailer_id","Retailer",BaseFields.manyToOne(new RetailerDB(mContext)),1026));
        res.add(new OEColumn("retailer_name","Retailer Name", BaseFields.varchar(50),1026));
        res.add(new OEColumn("beat_schedule_id","Beat Schedule",BaseFields.manyToOne(new BeatScheduleDB(mContext)),1026));
        res.add(new OEColumn("salesman_id","Sales Man",BaseFields.manyToOne(new ResUsersDB(mContext)),514));
        // type_id is the link that the raw SQL in this class joins against beat_activity_type to
        // read action_type and name.
        res.add(new OEColumn("type_id","Beat Activity Type",BaseFields.manyToOne(new BeatActivityTypeDB(mContext))));

        res.add(new OEColumn("end_time","End Time", BaseFields.datetime(), 2));

        res.add(new OEColumn("comment_type","Comment Type", BaseFields.varchar(150), 2));
        res.add(new OEColumn("comments","Add Comments", BaseFields.text()));

        res.add(new OEColumn("location_name","Location Name",BaseFields.varchar(150)));


        // distance holds the value computed in the create methods: -1 when the party row or one of
        // its coordinate fields is missing, 0 when both stored coordinates are 0, and otherwise
        // the location tracker's distance.
        res.add(new OEColumn("distance","Distance",BaseFields.integer(),2));

        res.add(new OEColumn("product_id","Product",BaseFields.manyToOne(new ProductsDB(mContext)),1026));
        // The schedule counter SQL matches this column against the text 'true', so only rows
        // stored with that text count as unscheduled there.
        res.add(new OEColumn("uv", "Unscheduled Visit", BaseFields.bool()));
        // temp_config receives the configuration string passed to the check-in methods, as given.
        res.add(new OEColumn("temp_config", "config", BaseFields.json(), 1));
        res.add(new OEColumn("status","Status",BaseFields.varchar(10)));
        // day is set from OEDate.getLocalDay() on every insert made by this class.
        res.add(new OEColumn("day","Attendance Day",BaseFields.date()));

        return res;
    }

    /**
     * Recomputes three counters on one beat_schedule row in a single UPDATE, from the current
     * contents of sale_order and beat_orders. productive_calls counts distinct partners with
     * non-cancelled sale orders on the schedule. visited_count counts distinct retailers with
     * qualifying activities, minus those flagged unscheduled, and uv counts those unscheduled
     * retailers. For example, 5 distinct retailers with qualifying activities, 2 of them flagged
     * uv, give visited_count 3 and uv 2. The values depend only on stored rows, so the update can
     * run again after every insert.
     */
    public static void updateBeatSchedule(Context context , int schedule_id) throws Exception {
        // Activities whose type is Share, CRUD, Manager, Mark EOD or Retailer Suspend are left out
        // of both visit counts. Because the LEFT JOIN is followed by a NOT IN test on
        // t.action_type, an activity whose type_id matches no beat_activity_type row has a NULL
        // action_type and is also left out.
        new BeatOrdersDB(context).ExecuteQuery("update beat_schedule set productive_calls = (SELECT COUNT(DISTINCT so.partner_id) as pc " +
                " FROM sale_order so " +
                " WHERE so.state != 'cancel' and so.order_type='sale' and  so.schedule_id = "+schedule_id+ ") , visited_count = (SELECT  count(distinct retailer_id) AS visited_count FROM  beat_orders ba " +
                "                                                                    left JOIN beat_activity_type t on  ba.type_id = t.id " +
                "                                                                    WHERE t.action_type NOT IN ('Share','CRUD','Manager','Mark EOD','Retailer Suspend') and ba.beat_schedule_id = "+schedule_id+ ") - " +
                "(SELECT count(distinct ba.retailer_id) AS unscheduled_visit " +
                "                                                  FROM  beat_orders ba " +
                "                                                    left JOIN beat_activity_type t on  ba.type_id = t.id " +
                "                                                    WHERE ba.uv = 'true' and t.action_type NOT IN ('Share','CRUD','Manager','Mark EOD','Retailer Suspend') and ba.beat_schedule_id = "+schedule_id+ ")," +
                " uv = (SELECT count(distinct ba.retailer_id) AS unscheduled_visit " +
                "                                                   FROM  beat_orders ba " +
                "                                                    left JOIN beat_activity_type t on  ba.type_id = t.id " +
                "                                                    WHERE ba.uv = 'true' and t.action_type NOT IN ('Share','CRUD','Manager','Mark EOD','Retailer Suspend') and ba.beat_schedule_id = "+schedule_id+ ") " +
                " where id = "+schedule_id);
    }

    /**
     * Inserts one activity row for a manager-style action given by type_ID and returns its new id,
     * or 0 when anything throws before the insert. Unlike the name-based methods, the activity
     * type is fetched by id. Its action type, name and id go into a JSON summary that is appended
     * to the visit when the visits module is installed. Afterwards the schedule counters are
     * refreshed when a schedule is known, and a package-scoped MARK_ATTENDANCE broadcast is sent
     * unless the action type is BTL, Attendance or Mark EOD.
     */
    public int CreateManagerBeatActivity(String comments, int retailer_id, int beat_plan_id, int beat_schedule_id, int type_ID, boolean uv, int visit_id) {
        List<OEDataRow> rows = null;
        int id = 0;
        String location = "";
        JSONObject config = new JSONObject();
        try {

            BeatOrdersDB orders = new BeatOrdersDB(mContext);
            // The values map starts from what GetLocation returns on a fresh helper, and every
            // field set below is added on top of it.
            OEValues values = orders.GetLocation();
            values.put("day", OEDate.getLocalDay());
            values.put("comments",comments);
            values.put("salesman_id",OEUser.current(mContext).getUserId());
            values.put("type_id",type_ID);


            // rows stays null when retailer_id is 0, unless the distributor fallback below fills
            // it. A null rows skips the name copy and stores -1 as the distance.
            if (retailer_id != 0) {
                rows = new RetailerDB(mContext).select("id = ?", new String[]{retailer_id+""});
            }

            if (rows == null || rows.size() == 0) {
                // Only when no retailer row was found and the comment is "Distributor Check In"
                // (case ignored) is the same id looked up in the distributor table. That row then
                // feeds the name, id and distance steps as if it were a retailer.
                if(comments.equalsIgnoreCase("Distributor Check In")) {
                    rows = new DistributorDB(mContext).select("id = ?", new String[]{retailer_id + ""});
                }
            }

            // With no beat plan given, the first plan retailer row for this retailer supplies one.
            // A failure in this lookup is logged and the method carries on with beat_plan_id 0.
            if (beat_plan_id == 0) {
                try {
                    List<OEDataRow> row = new BeatPlanRetailerDB(mContext).select("retailer_id = ?", new String[]{retailer_id + ""});
                    if (row.size() > 0) {
                        beat_plan_id = row.get(0).getM2ORecord("beat_plan_id").getID();
                    }
                } catch (Exception e) {
                    aLog.error(e);
                }
            }

            // A schedule is searched for only when a plan is known: the first active schedule of
            // that plan for the current user whose schedule_date contains the string from
            // OEDate.getDayBefore(0). The other create methods match on OEDate.getLocalDay() at
            // this step.
            if (beat_schedule_id == 0 && beat_plan_id != 0) {
                List<OEDataRow> schedules = new BeatScheduleDB(mContext).selectRaw("schedule_active='true' and beat_plan_id = "+ beat_plan_id +" and salesman_id = "+OEUser.current(mContext).getUserId()+" and schedule_date LIKE '%"+OEDate.getDayBefore(0)+"%'");
                if (schedules.size() > 0) {
                    beat_schedule_id = schedules.get(0).getInt("id");
                }
            }



            OEDataRow row = null;

            row = new BeatActivityTypeDB(mContext).select(type_ID);

            // location_name is "Location Unavailable." when the activity type has save_location
            // set, and an empty string otherwise; each create method applies the same rule.
            if (row != null && row.hasField("save_location") && row.getBoolean("save_location")) {
                location = "Location Unavailable.";
            }

            values.put("location_name", location);

            // config is the summary later appended to the visit; distance is added to it only
            // after the insert.
            config.put("action", row.getString("action_type"));
            config.put("name", row.getString("name"));
            config.put("type_id", row.getInt("id"));
            config.put("comments", comments);

            if(beat_plan_id != 0) {
                values.put("beat_plan_id", beat_plan_id);
            }

            if(beat_schedule_id != 0) {
                values.put("beat_schedule_id", beat_schedule_id);
            }

            // When neither feature_retailer_visit_frequency nor feature_show_must_visit is
            // installed, the caller's uv is replaced by whether a schedule was found: no schedule
            // means unscheduled. With either feature installed, the caller's value is kept. The
            // other create methods repeat this rule.
            boolean frequencyModule = ModulesConfig.IsInstalled("feature_retailer_visit_frequency",mContext);
            if(!frequencyModule) {
                if(!ModulesConfig.IsInstalled("feature_show_must_visit",mContext)) {
                    if (beat_schedule_id == 0) {
                        uv = true;
                    } else {
                        uv = false;
                    }
                }
            }
            values.put("uv",uv);

            // A found row supplies both name and id. An empty result with a positive retailer_id
            // still stores the id without a name, and a null result stores neither.
            if (rows != null && rows.size() > 0) {
                values.put("retailer_name", rows.get(0).getString("name"));
                values.put("retailer_id", rows.get(0).getInt("id"));
            } else if (rows != null && retailer_id > 0) {
                values.put("retailer_id", retailer_id);
            }

            // distance is -1 when there is no row or it lacks either coordinate field, 0 when both
            // stored coordinates are 0, and otherwise the tracker's distance to the stored point.
            int distance = 0;
            if (rows != null && rows.size() > 0 && rows.get(0).hasField("partner_latitude") &&
                    rows.get(0).hasField("partner_longitude")) {
                float pLat = Float.parseFloat(rows.get(0).get("partner_latitude").toString());
                float pLong = Float.parseFloat(rows.get(0).get("partner_longitude").toString());
                if (pLat == 0 && pLong == 0) {
                    distance = 0;
                    values.put("distance", distance);
                } else {
                    // getDistanceTo is called with longitude first and latitude second.
                    distance = MainActivity.getLocationTracker().getDistanceTo(pLong, pLat);
                    values.put("distance", distance);
                }
            } else {
                distance = -1;
                values.put("distance", -1);
            }
            // The insert goes through a new helper, not this instance. Its returned id is what the
            // method returns, even if a later step throws.
            id = (int) orders.create(values);
            config.put("distance", distance);

            // updateVisitActivity rethrows its failures. Such a failure leaves the row created but
            // skips the schedule refresh and broadcast below.
            if(ModulesConfig.IsInstalled("module_visits", mContext)){

                updateVisitActivity(mContext,config,visit_id);
            }

            // Counters are refreshed only for a known schedule, and only after the insert, so the
            // new row is counted.
            if(beat_schedule_id != 0) {
                updateBeatSchedule(mContext, beat_schedule_id);
            }

            // The type row is read again by id to get action_type for the broadcast test.
            BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(mContext);
            OEDataRow activity_data = beatActivityTypeDB.select(type_ID);
            String action_type = activity_data.getString("action_type");

            // The broadcast is skipped for the BTL, Attendance and Mark EOD action types (case
            // ignored), and setPackage limits it to this app's package.
            if(!action_type.equalsIgnoreCase("BTL") && !action_type.equalsIgnoreCase("Attendance") && !action_type.equalsIgnoreCase("Mark EOD")){
                Intent markAttendanceIntent = new Intent();
                markAttendanceIntent.setAction("com.renroza.salesdiary.MARK_ATTENDANCE");
                markAttendanceIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(markAttendanceIntent);
            }

        } catch (Exception e) {
            // Any exception from the steps above is printed and swallowed. The caller then gets
            // the id reached so far, which is 0 if the insert did not happen.
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Delegates to the full CreateBeatActivity with no product, no start or end time and null
     * comments, so the activity's name becomes its comments.
     */
    public int CreateBeatActivity(String name,int retailer_id, int beat_plan_id,int beat_schedule_id,String comment_type, boolean uv,int visit_id) {
        return CreateBeatActivity(name,retailer_id,beat_plan_id,beat_schedule_id,comment_type,0,null,null,null,uv,visit_id);
    }

    /**
     * Forms without the visit arguments: a scheduled visit (uv false) outside a planned visit.
     */
    public int CreateBeatActivity(String name,int retailer_id, int beat_plan_id,int beat_schedule_id,String comment_type) {
        return CreateBeatActivity(name,retailer_id,beat_plan_id,beat_schedule_id,comment_type,false,0);
    }

    /**
     * Delegates with the caller's product, times and comments, uv false and visit id 0. The
     * schedule rule in the full method may still replace uv.
     */
    public int CreateBeatActivity(String name,int retailer_id, int beat_plan_id,int beat_schedule_id,String comment_type
    ,int product_id,String beat_start_id,String beat_end_id,String comments) {
        return CreateBeatActivity(name,retailer_id,beat_plan_id,beat_schedule_id,comment_type,product_id,beat_start_id,beat_end_id,comments,false,0);
    }

    /**
     * Inserts a check-in against a lead and returns the new id. It returns 0 when no activity type
     * matches comment_type or when anything throws before the insert. It finds a schedule for a
     * given plan but does not look up a missing plan. Unlike the other create methods, it does not
     * touch visits, the plan retailer indicator or the schedule counters.
     */
    public int CreateLeadCheckIn(String name,int retailer_id, int beat_plan_id,int beat_schedule_id,String comment_type,int status,String comment_type_value, String comments,String configuration,boolean uv) {
        OEDataRow rows = null;
        int id = 0;
        try {

            if (retailer_id != 0) {
                // select by id returns a single row, and rows stays null when retailer_id is 0. A
                // null rows skips the name copy and stores -1 as the distance.
                rows = new LeadsDB(mContext).select(retailer_id);
            }

            BeatOrdersDB orders = new BeatOrdersDB(mContext);

            OEValues values = orders.GetLocation();
            values.put("day", OEDate.getLocalDay());

            String location = "";
            // Activity types are matched by action_type with LIKE, using comment_type as the whole
            // pattern, so several types can share one action type. A pattern without % or _ has to
            // match the entire text.
            List<OEDataRow> row = new BeatActivityTypeDB(mContext).select("action_type like ?", new String[]{comment_type+""});
            // No matching type ends the method with a severe log entry and a return of 0, before
            // anything is written.
            if((row.size() == 0)){
                aLog.performLogging("CreateCheckIn", "Beat Activity Not Found in Master : " + comment_type, Level.SEVERE);
                return 0;
            }else{
                // With several matches, the one whose name equals name exactly (case kept) is
                // used. If more than one equals it, the last one wins. If none does, type_id,
                // comment_type and location_name are not set at all.
                if(row.size() > 1){
                    for(int i = 0; i< row.size(); i++)
                    {
                        if(row.get(i).getString("name").equals(name)) {
                            values.put("type_id",row.get(i).getInt("id"));
                            values.put("comment_type",comment_type_value);
                            location = "";
                            if (row.size() > 0 && row.get(i).hasField("save_location") && row.get(i).getBoolean("save_location")) {
                                location = "Location Unavailable.";
                            }
                            values.put("location_name",location);
                        }
                    }
                }else{
                    // With exactly one match, that type is used whatever its name, and only this
                    // branch stores the caller's status.
                    location = "";
                    if (row.size() > 0 && row.get(0).hasField("save_location") && row.get(0).getBoolean("save_location")) {
                        location = "Location Unavailable.";
                    }
                    values.put("location_name", location);
                    values.put("status", status);
                    values.put("type_id", row.get(0).getInt("id"));
                    values.put("comment_type",comment_type_value);
                }
            }


            // For a known plan, the schedule is the first active one of the current user whose
            // schedule_date contains today's local day string.
            if(beat_schedule_id == 0 && beat_plan_id != 0) {
                List<OEDataRow> schedules = new BeatScheduleDB(mContext).selectRaw("schedule_active='true' and beat_plan_id = "+ beat_plan_id +" and salesman_id = "+ OEUser.current(mContext).getUserId()+" and schedule_date LIKE '%"+OEDate.getLocalDay()+"%'");
                if(schedules.size()>0){
                    beat_schedule_id = schedules.get(0).getInt("id");
                }
            }
            if(beat_plan_id != 0) {
                values.put("beat_plan_id", beat_plan_id);
            }

            if(beat_schedule_id != 0) {
                values.put("beat_schedule_id", beat_schedule_id);
            }

            boolean frequencyModule = ModulesConfig.IsInstalled("feature_retailer_visit_frequency",mContext);
            if(!frequencyModule) {
                if(!ModulesConfig.IsInstalled("feature_show_must_visit",mContext)) {
                    if (beat_schedule_id == 0) {
                        uv = true;
                    } else {
                        uv = false;
                    }
                }
            }

            values.put("uv",uv);
            values.put("comments",comments);
            // temp_config takes the raw configuration string, stored as passed.
            values.put("temp_config",configuration);

            // The lead row supplies name and id; without it, a positive retailer_id is stored
            // alone.
            if (rows != null) {
                values.put("retailer_name", rows.getString("name"));
                values.put("retailer_id", rows.getInt("id"));
            } else if (retailer_id > 0) {
                values.put("retailer_id", retailer_id);
            }

            values.put("salesman_id",OEUser.current(mContext).getUserId());

            // Distance follows the same rule as the other methods, but it is only stored on the
            // row because no visit summary is built here.
            if (rows != null && rows.hasField("partner_latitude") &&
                    rows.hasField("partner_longitude")) {
                float pLat = Float.parseFloat(rows.get("partner_latitude").toString());
                float pLong = Float.parseFloat(rows.get("partner_longitude").toString());
                int distance = 0;
                if (pLat == 0 && pLong == 0) {
                    distance = 0;
                    values.put("distance", distance);
                } else {
                    distance = MainActivity.getLocationTracker().getDistanceTo(pLong, pLat);
                    values.put("distance", distance);
                }
            } else {
                values.put("distance", -1);
            }
            id = (int) orders.create(values);


            // This test uses comment_type rather than a resolved action type, and only BTL and
            // Mark EOD (case ignored) skip the broadcast.
            if(!comment_type.equalsIgnoreCase("BTL") && !comment_type.equalsIgnoreCase("Mark EOD")){
                Intent markAttendanceIntent = new Intent();
                markAttendanceIntent.setAction("com.renroza.salesdiary.MARK_ATTENDANCE");
                mContext.sendBroadcast(markAttendanceIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }


    /**
     * Inserts a check-in against a project, influencer, lead or retailer and returns the new id.
     * It returns 0 when no activity type matches comment_type or when an exception is thrown
     * before the insert. After the insert, it appends a JSON summary to the visit when the visits
     * module is installed, then rolls the plan retailer indicator. It also refreshes the schedule
     * counters for a known schedule and broadcasts MARK_ATTENDANCE except for BTL and Mark EOD.
     */
    public int CreateCheckIn(String name,int retailer_id, int beat_plan_id,int beat_schedule_id,String comment_type,int status,String comment_type_value,String comments,String configuration,boolean uv, int visit_id) {
        OEDataRow rows = null;
        int id = 0;
        JSONObject config = new JSONObject();
        try {

            if (retailer_id != 0) {

                // comment_type picks the table that retailer_id refers to. Project Check In,
                // Influencer Check In and Lead Check In (case ignored) use their own tables, and
                // any other value is looked up as a retailer.
                if(comment_type.equalsIgnoreCase("Project Check In")){
                    rows = new ProjectsDB(mContext).select(retailer_id);

                }else if (comment_type.equalsIgnoreCase("Influencer Check In")){
                    rows = new InfluencersDB(mContext).select(retailer_id);

                } else if (comment_type.equalsIgnoreCase("Lead Check In")){
                    rows = new LeadsDB(mContext).select(retailer_id);

                } else {

                    rows = new RetailerDB(mContext).select(retailer_id);
                }
            }

            BeatOrdersDB orders = new BeatOrdersDB(mContext);



            OEValues values = orders.GetLocation();
            values.put("day", OEDate.getLocalDay());

            // A missing plan is looked up in the plan retailer table by retailer_id, whichever
            // table the party came from.
            if (beat_plan_id == 0) {
                try {
                    List<OEDataRow> row = new BeatPlanRetailerDB(mContext).select("retailer_id = ?", new String[]{retailer_id + ""});
                    if (row.size() > 0) {
                        beat_plan_id = row.get(0).getM2ORecord("beat_plan_id").getID();
                    }
                } catch (Exception e) {
                    aLog.error(e);
                }
            }

            String location = "";
            // Same action_type LIKE lookup and name tie-break as CreateLeadCheckIn; here the
            // chosen type's action, name and id also go into config for the visit.
            List<OEDataRow> nameRow = new BeatActivityTypeDB(mContext).select("action_type like ?", new String[]{comment_type+""});
            if((nameRow.size() == 0)){
                aLog.performLogging("CreateCheckIn", "Beat Activity Not Found in Master : " + comment_type, Level.SEVERE);
                // Besides the log entry, a short toast shows the missing activity type before the
                // method returns 0.
                Toast.makeText(mContext, "Beat Activity Not Found in Master : "+comment_type, Toast.LENGTH_SHORT).show();
                return 0;
            }else{
                if(nameRow.size() > 1){
                    for(int i = 0; i< nameRow.size(); i++)
                    {
                        if(nameRow.get(i).getString("name").equals(name)) {
                            values.put("type_id",nameRow.get(i).getInt("id"));
                            values.put("comment_type",comment_type_value);
                            location = "";
                            if (nameRow.size() > 0 && nameRow.get(i).hasField("save_location") && nameRow.get(i).getBoolean("save_location")) {
                                location = "Location Unavailable.";
                            }
                            values.put("location_name",location);
                            config.put("action", nameRow.get(i).getString("action_type"));
                            config.put("name", nameRow.get(i).getString("name"));
                            config.put("type_id", nameRow.get(i).getInt("id"));
                        }
                    }
                }else{
                    location = "";
                    if (nameRow.size() > 0 && nameRow.get(0).hasField("save_location") && nameRow.get(0).getBoolean("save_location")) {
                        location = "Location Unavailable.";
                    }
                    values.put("location_name", location);
                    values.put("status", status);
                    values.put("type_id", nameRow.get(0).getInt("id"));
                    values.put("comment_type",comment_type_value);
                    config.put("action", nameRow.get(0).getString("action_type"));
                    config.put("name", nameRow.get(0).getString("name"));
                    config.put("type_id", nameRow.get(0).getInt("id"));
                }
            }

            if(beat_schedule_id == 0 && beat_plan_id != 0) {
                List<OEDataRow> schedules = new BeatScheduleDB(mContext).selectRaw("schedule_active='true' and beat_plan_id = "+ beat_plan_id +" and salesman_id = "+OEUser.current(mContext).getUserId()+" and schedule_date LIKE '%"+OEDate.getLocalDay()+"%'");
                if(schedules.size()>0){
                    beat_schedule_id = schedules.get(0).getInt("id");
                }
            }
            if(beat_plan_id != 0) {
                values.put("beat_plan_id", beat_plan_id);
            }

            if(beat_schedule_id != 0) {
                values.put("beat_schedule_id", beat_schedule_id);
            }

            boolean frequencyModule = ModulesConfig.IsInstalled("feature_retailer_visit_frequency",mContext);
            if(!frequencyModule) {
                if(!ModulesConfig.IsInstalled("feature_show_must_visit",mContext)) {
                    if (beat_schedule_id == 0) {
                        uv = true;
                    } else {
                        uv = false;
                    }
                }
            }

            values.put("uv",uv);
            values.put("comments",comments);
            // start_time is set here to the current date, so updateVisitActivity keeps it rather
            // than adding its own.
            config.put("start_time", OEDate.getDate());
            // temp_config takes the caller's configuration string; the config JSON built in this
            // method is separate and only goes to the visit.
            values.put("temp_config",configuration);

            if (rows != null) {
                values.put("retailer_name", rows.getString("name"));
                values.put("retailer_id", rows.getInt("id"));
            } else if (retailer_id > 0) {
                values.put("retailer_id", retailer_id);
            }

            values.put("salesman_id",OEUser.current(mContext).getUserId());
            int distance = 0;
            if (rows != null && rows.hasField("partner_latitude") &&
                    rows.hasField("partner_longitude")) {
                float pLat = Float.parseFloat(rows.get("partner_latitude").toString());
                float pLong = Float.parseFloat(rows.get("partner_longitude").toString());
                if (pLat == 0 && pLong == 0) {
                    distance = 0;
                    values.put("distance", distance);
                } else {
                    distance = MainActivity.getLocationTracker().getDistanceTo(pLong, pLat);
                    values.put("distance", distance);
                }
            } else {
                distance =-1;
                values.put("distance",-1);
            }
            // Unlike the manager method, distance is put into config before the insert.
            config.put("distance", distance);
            id = (int) orders.create(values);


            if(ModulesConfig.IsInstalled("module_visits",mContext)){
                updateVisitActivity(mContext,config,visit_id);
            }

            // Runs after every insert that got this far. It changes nothing unless an indicator
            // feature is installed and a plan retailer row matches beat_plan_id and retailer_id.
            updateBeatRetailerIndicator(mContext,beat_plan_id,retailer_id);

            if(beat_schedule_id != 0) {
                updateBeatSchedule(mContext, beat_schedule_id);
            }

            if(!comment_type.equalsIgnoreCase("BTL") && !comment_type.equalsIgnoreCase("Mark EOD")){
                Intent markAttendanceIntent = new Intent();
                markAttendanceIntent.setAction("com.renroza.salesdiary.MARK_ATTENDANCE");
                mContext.sendBroadcast(markAttendanceIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Inserts a general beat activity, such as an order, against a retailer and returns its new
     * id. It returns 0 when no activity type matches comment_type or when an exception is thrown
     * before the insert. It follows the same resolve, insert and follow-up sequence as
     * CreateCheckIn. It differs in three ways: it stores the matched type's action_type as
     * comment_type, fills comments from name when none are given, and can record a product and
     * start and end times.
     */
    public int CreateBeatActivity(String name,int retailer_id, int beat_plan_id,int beat_schedule_id,String comment_type
    ,int product_id,String beat_start_id,String beat_end_id,String comments, boolean uv,int visit_id) {
        OEDataRow rows = null;
        int id = 0;
        JSONObject order = new JSONObject();
        try {

            if (retailer_id != 0) {
                // Only the retailer table is consulted here. A null row, from retailer_id 0, skips
                // the name copy and leads to distance -1.
                rows = new RetailerDB(mContext).select(retailer_id);
            }

            BeatOrdersDB orders = new BeatOrdersDB(mContext);

            OEValues values = orders.GetLocation();
            values.put("day",OEDate.getLocalDay());

            if(beat_plan_id == 0) {
                try {
                    List<OEDataRow> row1 = new BeatPlanRetailerDB(mContext).select("retailer_id = ?", new String[]{retailer_id + ""});
                    if (row1.size() > 0) {
                        beat_plan_id = row1.get(0).getM2ORecord("beat_plan_id").getID();
                    }
                } catch (Exception e) {
                   aLog.error(e);
                }
            }

            String location = "";
            List<OEDataRow> row = new BeatActivityTypeDB(mContext).select("action_type like ?", new String[]{comment_type+""});
            if((row.size() == 0)){
                aLog.performLogging("CreateBeatActivity", "Beat Activity Not Found in Master : " + comment_type, Level.SEVERE);
                return 0;
            }else{
                if(row.size() > 1){
                    for(int i = 0; i< row.size(); i++)
                    {
                        if(row.get(i).getString("name").equals(name)) {
                            values.put("type_id",row.get(i).getInt("id"));
                            // comment_type comes from the matched type's action_type, not from a
                            // caller-supplied value as in the check-in methods.
                            values.put("comment_type",row.get(i).getString("action_type"));
                            location = "";
                            if (row.size() > 0 && row.get(i).hasField("save_location") && row.get(i).getBoolean("save_location")) {
                                location = "Location Unavailable.";
                            }
                            values.put("location_name",location);
                            order.put("action", row.get(i).getString("action_type"));
                            order.put("name", row.get(i).getString("name"));
                            order.put("type_id", row.get(i).getInt("id"));
                        }
                    }
                }else{
                    location = "";
                    if (row.size() > 0 && row.get(0).hasField("save_location") && row.get(0).getBoolean("save_location")) {
                        location = "Location Unavailable.";
                    }
                    values.put("location_name", location);
                    values.put("type_id", row.get(0).getInt("id"));
                    values.put("comment_type",row.get(0).getString("action_type"));
                    order.put("action", row.get(0).getString("action_type"));
                    order.put("name", row.get(0).getString("name"));
                    order.put("type_id", row.get(0).getInt("id"));
                }
            }

            if(beat_schedule_id == 0 && beat_plan_id != 0) {
                List<OEDataRow> schedules = new BeatScheduleDB(mContext).selectRaw("schedule_active='true' and beat_plan_id = "+ beat_plan_id +" and salesman_id = "+OEUser.current(mContext).getUserId()+" and schedule_date LIKE '%"+OEDate.getLocalDay()+"%'");
                if(schedules.size()>0){
                    beat_schedule_id = schedules.get(0).getInt("id");
                }
            }

            if(beat_plan_id != 0) {
                values.put("beat_plan_id", beat_plan_id);
            }

            if(beat_schedule_id != 0) {
                values.put("beat_schedule_id", beat_schedule_id);
            }
            if(comments != null) {
                values.put("comments", comments);
                order.put("comments", comments);

                // The order value is read by splitting the comments on " : " and taking the second
                // piece, trimmed. For example, "Order Value : 1500" splits into "Order Value" and
                // "1500", giving value "1500", while "Items : 3 Order Value : 1500" gives "3 Order
                // Value".
                if(comments.contains("Order Value : ")) {
                    String [] orderValue = comments.split(" : ");
                    if(orderValue.length > 1) {
                        order.put("value", orderValue[1].trim());
                    }
                }

            }else{
                // Null comments fall back to the activity name, both on the row and in the visit
                // summary.
                values.put("comments",name);
                order.put("comments",name);
            }

            if (rows != null) {
                values.put("retailer_name", rows.getString("name"));
                values.put("retailer_id", rows.getInt("id"));
            } else if (retailer_id > 0) {
                values.put("retailer_id", retailer_id);
            }


            values.put("salesman_id",OEUser.current(mContext).getUserId());

            boolean frequencyModule = ModulesConfig.IsInstalled("feature_retailer_visit_frequency",mContext);
            if(!frequencyModule) {
                if(!ModulesConfig.IsInstalled("feature_show_must_visit",mContext)) {
                    if (beat_schedule_id == 0) {
                        uv = true;
                    } else {
                        uv = false;
                    }
                }
            }
            values.put("uv",uv);
            int distance = 0;
            if (rows != null && rows.hasField("partner_latitude") &&
                    rows.hasField("partner_longitude")) {
                float pLat = Float.parseFloat(rows.get("partner_latitude").toString());
                float pLong = Float.parseFloat(rows.get("partner_longitude").toString());
                if (pLat == 0 && pLong == 0) {
                    distance = 0;
                    values.put("distance", distance);
                } else {
                    distance = MainActivity.getLocationTracker().getDistanceTo(pLong, pLat);
                    values.put("distance", distance);
                }
            } else {
                distance =-1;
                values.put("distance",-1);
            }

            // product_id is stored only when positive.
            if (product_id > 0) {
                values.put("product_id", product_id);
            }
            // A non-empty beat_start_id is stored as device_time, the column the indicator queries
            // filter on. It also goes into the summary as start_time, which stops
            // updateVisitActivity from adding the current date.
            if (beat_start_id != null && !beat_start_id.equalsIgnoreCase("")) {
                values.put("device_time", beat_start_id);
                order.put("start_time", beat_start_id);
            }
            // A non-empty beat_end_id becomes end_time, both on the row and in the summary.
            if (beat_end_id != null && !beat_end_id.equalsIgnoreCase("")) {
                values.put("end_time", beat_end_id);
                order.put("end_time", beat_end_id);
            }
            order.put("distance",distance);
            // The id from this insert is what the caller receives, even if the visit, indicator or
            // schedule steps after it throw.
            id = (int) orders.create(values);

            if(ModulesConfig.IsInstalled("module_visits",mContext)){

                updateVisitActivity(mContext,order,visit_id);
            }
            // The indicator is rolled after the insert, so today's activity query sees the new
            // row.
            updateBeatRetailerIndicator(mContext,beat_plan_id,retailer_id);

           if(beat_schedule_id != 0) {
                updateBeatSchedule(mContext, beat_schedule_id);
            }

            // Only BTL and Mark EOD comment types (case ignored) skip the MARK_ATTENDANCE
            // broadcast.
            if(!comment_type.equalsIgnoreCase("BTL") && !comment_type.equalsIgnoreCase("Mark EOD")){
                Intent markAttendanceIntent = new Intent();
                markAttendanceIntent.setAction("com.renroza.salesdiary.MARK_ATTENDANCE");
                mContext.sendBroadcast(markAttendanceIntent);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Appends one activity summary to the activities array in a visit's config_json and writes the
     * whole JSON back. A missing start_time is first filled with the current date, which also
     * changes the caller's object. Nothing happens when the visit row is not found. An existing
     * array is extended, and an existing JSON without the array gets a new one. A null JSON or a
     * missing field is replaced by a new object holding the array and, if present, the summary's
     * distance at top level.
     */
    private void updateVisitActivity(Context mContext, JSONObject order, int visit_id) {
        try {
            if (!order.has("start_time")) {
                order.put("start_time", OEDate.getDate());
            }
            OEDataRow visit = new VisitsDB(mContext).select(visit_id);
            if (visit != null) {
                if (visit.hasField("config_json")) {
                    JSONObject configuration = visit.getJSON("config_json");
                    if (configuration != null) {
                        // The earlier activities keep their order and the new summary goes last.
                        // In both branches with an existing JSON, other keys, including any
                        // top-level distance, are left as they were.
                        if (configuration.has("activities")) {
                            JSONArray activities = configuration.getJSONArray("activities");
                            activities.put(order);
                            configuration.put("activities", activities);
                            OEValues VisitsValues = new OEValues();
                            VisitsValues.put("config_json", configuration);
                            new VisitsDB(mContext).update(VisitsValues, visit_id);
                        } else {
                            JSONArray activities = new JSONArray();
                            activities.put(order);
                            configuration.put("activities", activities);
                            OEValues VisitsValues = new OEValues();
                            VisitsValues.put("config_json", configuration);
                            new VisitsDB(mContext).update(VisitsValues, visit_id);
                        }
                    } else {
                        // A null JSON is rebuilt from scratch with the summary's distance, when it
                        // has one, and a one-element activities array.
                        JSONObject config = new JSONObject();
                        if(order.has("distance")){
                            config.put("distance", order.getInt("distance"));
                        }

                        JSONArray arr = new JSONArray();
                        arr.put(order);
                        config.put("activities", arr);
                        OEValues VisitsValues = new OEValues();
                        VisitsValues.put("config_json", config);
                        new VisitsDB(mContext).update(VisitsValues, visit_id);
                    }

                } else {
                   // When the field is absent, the same kind of new object is built, with the
                   // distance copied when present.
                   JSONObject configuration = new JSONObject();
                   JSONArray activities = new JSONArray();
                           activities.put(order);
                   configuration.put("activities", activities);
                   OEValues VisitsValues = new OEValues();
                   if(order.has("distance")){
                       configuration.put("distance", order.getInt("distance"));
                   }
                   VisitsValues.put("config_json", configuration);
                   new VisitsDB(mContext).update(VisitsValues, visit_id);
                }
            }
        } catch (Exception e) {
            // Failures are rethrown unchecked. The create methods catch them in their outer
            // handler, after the row has already been inserted.
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps a six-character, day-by-day activity string on the plan retailer row for this retailer
     * and plan, where the last character describes today. It runs only when
     * feature_daily_indicator or feature_visit_indicator is installed and a matching plan retailer
     * row exists. Today's activities decide the last character: 2 for an Order, else 3 for a
     * Replace, else 4 for a Sample, else 0. The row is then written back with today's local day as
     * last_indicator_sync_date, even when no branch changed the string.
     */
    public static void updateBeatRetailerIndicator(Context context, int beat_plan_id,int retailer_id) throws Exception {
        if(ModulesConfig.IsInstalled("feature_daily_indicator",context) || ModulesConfig.IsInstalled("feature_visit_indicator",context)) {
            List<OEDataRow> plan_retailer = new BeatPlanRetailerDB(context).selectRaw("retailer_id = " + retailer_id + " and beat_plan_id = " + beat_plan_id);
            if (plan_retailer.size() > 0) {
                String indicator = plan_retailer.get(0).getString("weekly_indicator");
                String start_date = OEDate.getTodayServerStartDate(OEDate.getLocalDay());
                String end_date = OEDate.getTodayServerEndDate(OEDate.getLocalDay());
                // Today's activities are those whose device_time falls between the server-side
                // start and end of the local day, excluding the Share, CRUD, Attendance, Manager
                // Attendance, Mark EOD and Retailer Suspend types. Only their count matters here.
                List<OEDataRow> orders = new BeatOrdersDB(context).selectRaw("beat_plan_id = " + beat_plan_id + " and retailer_id = " + retailer_id + " " +
                        "and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + start_date + "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + end_date + "'  " +
                        "and type_id not in ( select id from beat_activity_type where action_type in ('Share','CRUD','Attendance','Manager Attendance','Mark EOD','Retailer Suspend') )", " ORDER BY device_time asc");

                // Short strings are padded with zeros on the left to six characters, for example
                // "12" becomes "000012". The slicing below only ever reads the first six characters.
                if (indicator.length() < 6) {
                    String zeroIndicator = "0";
                    while (indicator.length() < 6) {
                        indicator = zeroIndicator + indicator;
                    }
                }

                // After the padding above this test always passes. Strings longer than six
                // characters are cut back to six by the substring steps below.
                if (indicator.length() > 5) {
                    if (orders.size() > 0) {
                        // These three lookups use the same day window and pick activities by the
                        // type's name (Order, Replace or Sample), not by action_type.
                        List<OEDataRow> order = new BeatOrdersDB(context).selectRaw("beat_plan_id = " + beat_plan_id + " and retailer_id = " + retailer_id + " " +
                                "and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + start_date + "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + end_date + "'  " +
                                "and type_id in ( select id from beat_activity_type where name = 'Order' )", " ORDER BY device_time asc");

                        List<OEDataRow> replace = new BeatOrdersDB(context).selectRaw("beat_plan_id = " + beat_plan_id + " and retailer_id = " + retailer_id + " " +
                                "and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + start_date + "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + end_date + "'  " +
                                "and type_id in ( select id from beat_activity_type where name = 'Replace' )", " ORDER BY device_time asc");

                        List<OEDataRow> sample = new BeatOrdersDB(context).selectRaw("beat_plan_id = " + beat_plan_id + " and retailer_id = " + retailer_id + " " +
                                "and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + start_date + "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + end_date + "'  " +
                                "and type_id in ( select id from beat_activity_type where name = 'Sample' )", " ORDER BY device_time asc");
                        // shift the indicator by one day when it was last synced on another day
                        if (plan_retailer.get(0).hasField("last_indicator_sync_date")) {
                            // Example: a stored "120340" last synced on an earlier day becomes
                            // "20340" plus "0", giving "203400". If it was last synced earlier
                            // today, it becomes "12034" plus "0", giving "120340". An earlier day
                            // shifts the string by one position, however many days have passed.
                            String last_indicator_sync_date = plan_retailer.get(0).getLocalDate("last_indicator_sync_date");
                            if (last_indicator_sync_date.equalsIgnoreCase(OEDate.getLocalDay())) {
                                indicator = indicator.substring(0, 5) + "0";
                            } else {
                                indicator = indicator.substring(1, 6) + "0";
                            }
                        } else {
                            indicator = indicator.substring(0, 5) + "0";
                        }

                        // The type code replaces the last character: continuing the example, an
                        // Order today turns "203400" into "203402".
                        if (order.size() > 0) {
                            indicator = indicator.substring(0, 5) + "2";
                        } else if (replace.size() > 0) {
                            indicator = indicator.substring(0, 5) + "3";
                        } else if (sample.size() > 0) {
                            indicator = indicator.substring(0, 5) + "4";
                        }

                    } else if (ModulesConfig.IsInstalled("feature_daily_indicator", context)) {

                        // With no activities today, the string still shifts and ends in 0, but
                        // only when feature_daily_indicator is installed. With only
                        // feature_visit_indicator installed, it is written back unchanged.
                        if (plan_retailer.get(0).hasField("last_indicator_sync_date")) {
                            String last_indicator_sync_date = plan_retailer.get(0).getLocalDate("last_indicator_sync_date");
                            if (last_indicator_sync_date.equalsIgnoreCase(OEDate.getLocalDay())) {
                                indicator = indicator.substring(0, 5) + "0";
                            } else {
                                indicator = indicator.substring(1, 6) + "0";
                            }
                        } else {
                            indicator = indicator.substring(0, 5) + "0";
                        }
                    }
                }

                // The sync date written here is what the next call compares with today to decide
                // whether to shift.
                OEValues plan_retailer_vals = new OEValues();
                plan_retailer_vals.put("id",plan_retailer.get(0).getInt("id"));
                plan_retailer_vals.put("weekly_indicator",indicator);
                plan_retailer_vals.put("last_indicator_sync_date",OEDate.getLocalDay());

                new BeatPlanRetailerDB(context).update(plan_retailer_vals, plan_retailer_vals.getInt("id"),null);

            }
        }
    }

    /**
     * Creates an activity through the seven-argument CreateBeatActivity and returns the mid field
     * of the stored row. Errors from the row lookup propagate to the caller, since this method
     * declares Exception.
     */
    public String CreateBTL(String name,int retailer_id, int beat_plan_id,int beat_schedule_id,String comment_type, boolean uv,int visit_id) throws Exception {

        int orderId = CreateBeatActivity(name,retailer_id,beat_plan_id,beat_schedule_id,comment_type,uv,visit_id);
        OEDataRow row = new BeatOrdersDB(mContext).select(orderId);
        return row.getString("mid");
    }

    public static String getNoOrderIds(Context mContext){
        StringBuilder PJPRetailerIds = new StringBuilder();
        try {
            // Joins the ids of all activity types whose action_type is exactly No Order, separated
            // by ", ", for example "4, 9". An empty string is returned when there are none or when
            // the query throws.
            List<OEDataRow> beatActivity = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'No Order'");
            int i=0;
            for(OEDataRow line : beatActivity){
                if(i==0){
                    PJPRetailerIds.append(line.getInt("id"));

                }else{
                    PJPRetailerIds.append(", ").append(line.getInt("id"));
                }
                i++;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return PJPRetailerIds.toString();
    }

    /**
     * The group key is device_time, the same timestamp the indicator queries use for today's
     * window.
     */
    @Override
    public String DefaultGroupKey() {
        return "device_time";
    }

    /**
     * The raw SQL in updateBeatSchedule and updateBeatRetailerIndicator names beat_orders
     * directly, so it must match this table name.
     */
    @Override
    public String getTableName() {
        return "beat_orders";
    }

    /**
     * Model name returned to the base class alongside the table name.
     */
    @Override
    public String getModelName() {
        return "beat.orders";
    }

}
