/*
 * Keeps a local table of per-user attendance summaries for a date range, filled from the server.
 * FetchAttendanceReportData sends the member ids, start and end dates and a "new_date" taken from
 * the first ApplicationDB row to the server's get_attendance_data method on mobile_reports. When
 * the reply holds "userdata", it deletes local rows with the same start_date and end_date and then
 * inserts one row per entry. getModelColumns defines the fields those rows carry, and user_id
 * links each row to ResUsersDB.
 */
package com.renroza.salesdiary.hrattendance;

import android.content.Context;

import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceReportDB extends OEDatabase {

    public AttendanceReportDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName(){
        return "attendance_report";
    }

    @Override
    public String getModelName(){
        return "member.reports";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        // user_id is a many-to-one link, so a ResUsersDB is built here from mContext each time the
        // columns are requested.
        cols.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        cols.add(new OEColumn("user_name", "User Name", BaseFields.varchar(50)));
        cols.add(new OEColumn("emp_code", "emp_code", BaseFields.varchar(50)));
        cols.add(new OEColumn("new", "new", BaseFields.bool()));
        cols.add(new OEColumn("end_time","end_time",BaseFields.varchar(256)));
        cols.add(new OEColumn("start_time","start_time",BaseFields.varchar(256)));
        cols.add(new OEColumn("m","m",BaseFields.varchar(256)));
        cols.add(new OEColumn("total_time_spent","total_time_spent",BaseFields.varchar(256)));
        // present, absent, half_day, holiday and leave hold whole-number counts, while times and
        // target are kept as text.
        cols.add(new OEColumn("present","present",BaseFields.integer(256)));
        cols.add(new OEColumn("absent","absent",BaseFields.integer(256)));
        cols.add(new OEColumn("half_day","half_day",BaseFields.integer(256)));
        cols.add(new OEColumn("start_date", "start_date", BaseFields.datetime()));
        cols.add(new OEColumn("end_date", "end_date", BaseFields.datetime()));
        cols.add(new OEColumn("target", "target", BaseFields.varchar(256)));
        cols.add(new OEColumn("holiday", "holiday", BaseFields.integer(256)));
        cols.add(new OEColumn("leave", "leave", BaseFields.integer(256)));
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        return "team_id";
    }

    /**
     * start_date and end_date go to the server and also act as the key for replacing stored rows.
     * They are stored exactly as passed, so later calls must use the same text format for the
     * delete to match. Errors are printed rather than thrown, and the caller gets no result.
     */
    public void FetchAttendanceReportData(Context context, String start_date, String end_date, List<Integer> member_ids) {
        JSONArray data;
        OdooResult result;
        try {
            JSONObject params = new JSONObject();
            params.put("member_ids", member_ids);
            params.put("start_date", start_date);
            ApplicationDB app_db = new ApplicationDB(context);
            List<OEDataRow> app_row = app_db.select();
            // If the first app settings row has "new_days", new_date is that many days before
            // today; for example, new_days 3 gives getDayBefore(3). Otherwise, and also when the
            // table is empty, OEDate.getDay() is sent.
            if (app_row.size() > 0 && app_row.get(0).hasField("new_days")) {
                String yester_date = OEDate.getDayBefore(app_row.get(0).getInt("new_days"));
                params.put("new_date",yester_date);
            } else {
                String yesterday_date  = OEDate.getDay();
                params.put("new_date",yesterday_date);
            }
            params.put("end_date", end_date);
            // A second instance is used for the inserts below.
            AttendanceReportDB db = new AttendanceReportDB(context);
            OdooSyncResponse response = new OdooSyncResponse();
            AppScope scope = new AppScope(context);
            // get() waits for the server reply, and only its result object is kept. A null or
            // empty result leaves the local table untouched.
            result = scope.getServerInstance().callCustomMethod("mobile_reports", "get_attendance_data", params, null, null, null, response).get().result;
            OEValues values;
            if (result != null && result.length() > 0) {
                if (result.has("userdata")) {
                    data = result.getJSONArray("userdata");
                    // Clearing rows for exactly this period before inserting means fetching the
                    // same period again replaces its rows instead of doubling them. If the delete
                    // fails, the error is logged and the inserts still run.
                    String delete_attendance_report = "Delete from attendance_report where start_date = '" + start_date + "' and end_date = '" + end_date + "'";
                    try {
                        ExecuteQuery(delete_attendance_report);
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject userdata = data.getJSONObject(i);
                        // a faulty record is skipped, the rest are still stored
                        try {
                            values = new OEValues();
                            values.put("user_id", userdata.getInt("user_id"));
                            values.put("user_name", userdata.getString("user_name"));
                            values.put("emp_code", userdata.getString("emp_code"));

                            // org.json reads a JSON null through getString as the text "null", so
                            // these optional fields are simply left unset on the row.
                            if (!userdata.getString("end_time").equals("null")) {
                                values.put("end_time", userdata.getString("end_time"));
                            }
                            if (!userdata.getString("start_time").equals("null")) {
                                values.put("start_time", userdata.getString("start_time"));
                            }
                            if (!userdata.getString("m").equals("null")) {
                                values.put("m", userdata.getString("m"));
                            }
                            if (!userdata.getString("total_time_spent").equals("null")) {
                                values.put("total_time_spent", userdata.getString("total_time_spent"));
                            }
                            if (!userdata.getString("present").equals("null")) {
                                // The null check is done on the text form, and the value is then
                                // read as an int.
                                values.put("present", userdata.getInt("present"));
                            }
                            if (!userdata.getString("absent").equals("null")) {
                                values.put("absent", userdata.getInt("absent"));
                            }
                            if (!userdata.getString("half_day").equals("null")) {
                                values.put("half_day", userdata.getInt("half_day"));
                            }
                            values.put("start_date", start_date);
                            values.put("end_date", end_date);
                            // target has no null check, so a missing key throws and only this
                            // record is skipped.
                            values.put("target",userdata.getString("target"));
                            // Any non-zero number counts as true; for example, 2 stores true and 0
                            // stores false.
                            if(userdata.getInt("new")!=0) {
                                values.put("new",true);
                            } else {
                                values.put("new",false);
                            }
                            // Unlike the fields above, holiday and leave fall back to 0 when null,
                            // so these columns are always filled.
                            if(!userdata.getString("holiday").equals("null")) {
                                values.put("holiday", userdata.getString("holiday"));
                            } else {
                                values.put("holiday", 0);
                            }
                            if(!userdata.getString("leave").equals("null")) {
                                values.put("leave", userdata.getString("leave"));
                            } else {
                                values.put("leave", 0);
                            }
                            db.create(values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

}
