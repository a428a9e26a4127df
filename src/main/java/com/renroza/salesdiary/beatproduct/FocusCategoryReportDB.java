/*
 * Caches server report results as JSON text, one row per start_date, end_date and type, with
 * t_type and salesman_id filled in for some rows. FetchFocusReportData calls
 * get_focus_analysis_data_new on mobile_reports and stores a User row and a Category row.
 * FetchBeatReportData calls the salesman or beat analysis method and stores a row whose type is
 * the field passed in. Each store first deletes the matching rows through ExecuteQuery on this
 * instance and then inserts through a second FocusCategoryReportDB, so a refresh replaces rather
 * than adds. Errors are logged or printed and never reach the caller.
 */
package com.renroza.salesdiary.beatproduct;

import android.content.Context;

import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusCategoryReportDB extends OEDatabase {

    public FocusCategoryReportDB(Context context) throws Exception {
        super(context);
    }
    @Override
    public String getTableName() {
        return "focus_category_report";
    }

    @Override
    public String getModelName() {
        return "member.reports";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("analysis_data", "Analysis Data", BaseFields.text()));
        cols.add(new OEColumn("end_date", "end_date", BaseFields.varchar(256)));
        cols.add(new OEColumn("start_date", "start_time", BaseFields.varchar(256)));
        cols.add(new OEColumn("type", "type", BaseFields.varchar(256)));
        cols.add(new OEColumn("t_type", "Focus Type", BaseFields.varchar(256)));
        cols.add(new OEColumn("salesman_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 1536));
        return cols;
    }

    // Escapes single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // For example it's becomes it''s; a null value stays null, and string concatenation then
        // writes the word null into the query.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * ids, both dates and field go to the server as member_ids, start_date, end_date and t_type;
     * field is also stored as t_type on every row written. A positive salesman_id limits the
     * deletes to that salesman and is saved on the new rows.
     */
    public void FetchFocusReportData(Context context, String startdate, String enddate, List<Integer> ids, String field, int salesman_id) {
        try {
            JSONObject objRequest = new JSONObject();
            objRequest.put("member_ids", ids);
            objRequest.put("start_date", startdate);
            objRequest.put("end_date", enddate);
            objRequest.put("t_type", field);
            FocusCategoryReportDB focusReports = new FocusCategoryReportDB(context);


            OdooSyncResponse response = new OdooSyncResponse();
            // The response passed in is replaced by what get() returns; a null there throws on the
            // next line and is swallowed by the outer catch.
            response = new AppScope(context).getServerInstance().callCustomMethod("mobile_reports", "get_focus_analysis_data_new", objRequest, null, null, null, response).get();

            OdooResult responseObj = response.result;

            // A null or empty result returns before any delete, so rows cached earlier for this
            // range stay in place.
            if (responseObj == null || responseObj.length() <= 0) {
                return;
            }

            // The feature flag only picks which key is read, userreportdata or userdata; both
            // paths write the same User row.
            if (ModulesConfig.IsInstalled("feature_display_report_uom", context)) {
                try {
                    if (responseObj.has("userreportdata")) {
                        JSONArray userdata = responseObj.getJSONArray("userreportdata");

                        String deleteQry = "";

                        // With salesman_id 7, the query ends in and salesman_id = 7. With zero or
                        // less, every User row for the range is deleted, whatever its salesman.
                        if (salesman_id > 0) {
                            deleteQry = "Delete from focus_category_report where start_date = '" + escapeSql(startdate) + "' and end_date = '" + escapeSql(enddate) + "' and type = 'User' " +
                                    "and salesman_id = " + salesman_id;
                        } else {
                            deleteQry = "Delete from focus_category_report where start_date = '" + escapeSql(startdate) + "' and end_date = '" + escapeSql(enddate) + "' and type = 'User'";
                        }

                        try {
                            // A failed delete is only logged; the insert below still runs.
                            ExecuteQuery(deleteQry);
                        } catch (Exception ex) {
                            aLog.error(ex);
                        }

                        OEValues values = new OEValues();
                        values.put("analysis_data", userdata.toString());
                        values.put("start_date", startdate);
                        values.put("end_date", enddate);
                        values.put("type", "User");
                        values.put("t_type", field);

                        // salesman_id is set only when positive, so rows for the whole team carry
                        // none.
                        if (salesman_id > 0) {
                            values.put("salesman_id", salesman_id);
                        }

                        // The insert uses the second instance built above, while the delete ran on
                        // this one.
                        focusReports.create(values);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    if (responseObj.has("userdata")) {
                        JSONArray userdata = responseObj.getJSONArray("userdata");

                        String deleteQry = "Delete from focus_category_report where start_date = '" + escapeSql(startdate) + "' and end_date = '" + escapeSql(enddate) + "' and type = 'User'" +
                                (salesman_id > 0 ? " and salesman_id = " + salesman_id : "");

                        try {
                            ExecuteQuery(deleteQry);
                        } catch (Exception ex) {
                            aLog.error(ex);
                        }

                        OEValues values = new OEValues();
                        values.put("analysis_data", userdata.toString());
                        values.put("start_date", startdate);
                        values.put("end_date", enddate);
                        values.put("type", "User");
                        values.put("t_type", field);

                        if (salesman_id > 0) {
                            values.put("salesman_id", salesman_id);
                        }

                        focusReports.create(values);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The flag is checked again on its own, so the user and category parts succeed or fail
            // independently inside their own try blocks.
            if (ModulesConfig.IsInstalled("feature_display_report_uom", context)) {
                try {
                    if (responseObj.has("categreportdata")) {

                        JSONArray categdata = responseObj.getJSONArray("categreportdata");

                        String deleteQry = "Delete from focus_category_report where start_date = '" + escapeSql(startdate) + "' and end_date = '" + escapeSql(enddate) + "' and type = 'Category'" +
                                (salesman_id > 0 ? " and salesman_id = " + salesman_id : "");

                        try {
                            ExecuteQuery(deleteQry);
                        } catch (Exception ex) {
                            aLog.error(ex);
                        }

                        OEValues values = new OEValues();
                        values.put("analysis_data", categdata.toString());
                        values.put("start_date", startdate);
                        values.put("end_date", enddate);
                        values.put("type", "Category");
                        values.put("t_type", field);

                        if (salesman_id > 0) {
                            values.put("salesman_id", salesman_id);
                        }

                        focusReports.create(values);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    if (responseObj.has("categorydata")) {

                        JSONArray categdata = responseObj.getJSONArray("categorydata");

                        String deleteQry = "Delete from focus_category_report where start_date = '" + escapeSql(startdate) + "' and end_date = '" + escapeSql(enddate) + "' and type = 'Category'" +
                                (salesman_id > 0 ? " and salesman_id = " + salesman_id : "");

                        try {
                            ExecuteQuery(deleteQry);
                        } catch (Exception ex) {
                            aLog.error(ex);
                        }

                        OEValues values = new OEValues();
                        values.put("analysis_data", categdata.toString());
                        values.put("start_date", startdate);
                        values.put("end_date", enddate);
                        values.put("type", "Category");
                        values.put("t_type", field);

                        if (salesman_id > 0) {
                            values.put("salesman_id", salesman_id);
                        }

                        focusReports.create(values);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the focus report, no t_type or salesman_id is sent or stored, and the delete removes
     * every row of this type for the range across all salesmen.
     */
    public void FetchBeatReportData(Context context, String startdate, String enddate, List<Integer> ids, String field) {
        try {

            JSONObject obreq = new JSONObject();
            obreq.put("member_ids", ids);
            obreq.put("start_date", startdate);
            obreq.put("end_date", enddate);
            FocusCategoryReportDB focusReports = new FocusCategoryReportDB(context);


            OdooSyncResponse response = new OdooSyncResponse();


            // Any field other than salesman, in any letter case, selects the beat analysis method.
            if (field.equalsIgnoreCase("salesman")) {
                response = new AppScope(context).getServerInstance().callCustomMethod("mobile_reports", "get_salesman_analysis_data", obreq, null, null, null, response).get();
            } else {
                response = new AppScope(context).getServerInstance().callCustomMethod("mobile_reports", "get_beat_analysis_data", obreq, null, null, null, response).get();
            }

            OdooResult result = response.result;

            if (result == null || result.length() <= 0) {
                return;
            }
            try {

                // Without userdata the method returns before deleting, so the earlier cached row
                // remains.
                if (!result.has("userdata")) {
                    return;
                }

                JSONArray userdata = result.getJSONArray("userdata");
                // type is matched and stored exactly as field was passed, so salesman and Salesman
                // give separate rows.
                String deleteQry = "Delete from focus_category_report where start_date = '" + escapeSql(startdate) + "' and end_date = '" + escapeSql(enddate) + "' and type = '" + escapeSql(field) + "'";

                try {
                    ExecuteQuery(deleteQry);
                } catch (Exception ex) {
                    aLog.error(ex);
                }

                OEValues values = new OEValues();
                values.put("analysis_data", userdata.toString());
                values.put("start_date", startdate);
                values.put("end_date", enddate);
                values.put("type", field);

                focusReports.create(values);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
