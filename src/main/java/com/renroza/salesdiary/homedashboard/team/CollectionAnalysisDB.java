/*
 * Local table mapping for per-user sales and collection figures tied to a date range, plus a fetch
 * that refreshes it from the server. FetchCollectionReportData posts member ids and dates to a
 * custom server method. When the reply carries a userdata array, it deletes stored rows for
 * exactly that start and end date pair, then inserts one row per entry, so fetching the same range
 * again replaces those rows instead of duplicating them. Failures at each stage are logged or
 * printed and swallowed, so the caller gets no error signal.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.content.Context;

import com.renroza.salesdiary.base.support.AppScope;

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

public class CollectionAnalysisDB extends OEDatabase{

    public CollectionAnalysisDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "collection_analysis";
    }

    @Override
    public String getModelName() {
        return "member.reports";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumn = new ArrayList<>();
        // sales and collection are stored as varchar text; CollectionAnalysisListAdapter reads
        // them back with getDouble.
        mColumn.add(new OEColumn("user_name", "User Name", BaseFields.varchar(50)));
        mColumn.add(new OEColumn("sales", "sales", BaseFields.varchar(50)));
        mColumn.add(new OEColumn("collection", "collection", BaseFields.varchar(50)));
        mColumn.add(new OEColumn("end_date", "end_date", BaseFields.varchar(256)));
        // The column name is start_date even though its label reads start_time; the delete query
        // and the inserts both use the column name.
        mColumn.add(new OEColumn("start_date","start_time",BaseFields.varchar(256)));
        return mColumn;
    }

    // Escapes single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Doubling each quote keeps the literal closed correctly, e.g. O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * sdate and edate are sent unchanged, then used both to scope the delete and as each new row's
     * stored dates. They must therefore have the same textual form on every call for a refresh to
     * remove the earlier rows.
     */
    public void FetchCollectionReportData(Context context, String sdate, String edate, List<Integer> selectedMembers){
        try {

            JSONObject postData = new JSONObject();
            postData.put("member_ids", selectedMembers);
            postData.put("start_date",sdate);
            postData.put("end_date",edate);
            // A second instance performs the inserts while the delete runs on this instance; both
            // use the collection_analysis table.
            CollectionAnalysisDB db = new CollectionAnalysisDB(context);
            OdooSyncResponse syncResponse = new OdooSyncResponse();
            AppScope scope = new AppScope(context);
            // get() blocks until the server replies; the payload carries member_ids, start_date
            // and end_date.
            OdooResult result = scope.getServerInstance().callCustomMethod("mobile_reports",
                    "get_collection_analysis_data", postData, null, null, null, syncResponse).get().result;
            if (result != null && result.length() > 0) {
                // A non-empty result without userdata returns early and leaves the stored rows
                // untouched.
                if (!result.has("userdata")) {
                    return;
                }
                try {
                    JSONArray dataarray = result.getJSONArray("userdata");
                    // The delete runs before the inserts so rows from an earlier fetch of the same
                    // range are cleared. If it fails, the error is logged and the inserts still go
                    // ahead.
                    String deletequery = "Delete from collection_analysis where start_date = '"+escapeSql(sdate)+"' and end_date = '"+escapeSql(edate)+"'";
                    try {
                        this.ExecuteQuery(deletequery);
                    } catch (Exception e) {
                        this.aLog.error(e);
                    }
                    for (int i = 0; i < dataarray.length(); i++) {
                        JSONObject objectData = dataarray.getJSONObject(i);
                        // Each entry is handled on its own: a missing key or a failed create skips
                        // only that row, and the loop continues.
                        try {
                            OEValues values = new OEValues();
                            values.put("user_name", objectData.getString("user_name"));
                            values.put("sales", objectData.getString("sales"));
                            values.put("collection", objectData.getString("collection"));
                            values.put("start_date",sdate);
                            values.put("end_date", edate);
                            try {
                                db.create(values);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
