package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retailer screen section that shows pending alerts for the retailer and the analysis configured
 * under retailer_main_analysis and retailer_sub_analysis in the application config.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {
    int retailer_id;

    LinearLayout btnViewAnalysis;
    LinearLayout alertsCard;
    private View viewmain;
    LinearLayout analysisLyt;
    private JSONObject analysisJson;
    boolean analysisAvailable;
    List<OEDataRow> apis;
    HashMap<String, List<OEDataRow>> dataMap;

    /**
     * Builds one card per alert from two queries: user alerts for the current user on this
     * retailer, and retailer-side alerts whose lines point at this retailer.
     */
    private void LoadAlerts(Context mContext) throws Exception {
        AlertsDB db = new AlertsDB(mContext);
        List<OEDataRow> rows = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // The literal partner_type tags each row with its source query, and the click handler
        // relies on it.
        sql.append("select 'user' as partner_type, a.id as alert_id, al.id as alert_line_id, count(a.id) as alert_count, a.name, a.description from alert_line al  ");
        sql.append(" left join alert a on a.id = al.alert_id  ");
        // Dates are compared as zero-padded year-month-day strings, so text order is calendar
        // order and an alert counts on both its start and end day.
        sql.append(" where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and  ");
        sql.append(" strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' ");
        // alert_count is the number of pending lines per alert. alert_line_id is a bare column in
        // a grouped query, so SQLite takes it from one line of the group.
        sql.append(" and partner_type = 'user' and rel_id = " + OEUser.current(mContext).getUserId() + " and res_id = " + retailer_id + " and al.status = 'pending' group by a.id");
        List<OEColumn> alertCol = new ArrayList<>();
        alertCol.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        alertCol.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        alertCol.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        alertCol.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        alertCol.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        alertCol.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        rows = db.parseCustomQuery(sql.toString(), alertCol);

        sql = new StringBuilder();
        sql.append(" select 'retailer' as partner_type, count((a.id)) as alert_count, al.id as alert_line_id, alty.name as alert_type, a.id as alert_id, a.name, a.description from alert_line al  ");
        sql.append(" left join alert a on a.id = al.alert_id  ");
        sql.append(" left join alert_type alty on alty.id = a.type_id  ");
        sql.append(" where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and  ");
        sql.append(" strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' ");
        // Lines of any of these partner types count as retailer-side when rel_id is the retailer.
        // Grouping by alert type as well still yields one row per alert, since an alert has one
        // type.
        sql.append(" and al.rel_id = " + retailer_id + " and al.partner_type in ('retailer','project','influencer','supplier') and al.status = 'pending' group by a.id, alty.name");

        alertCol = new ArrayList<>();
        alertCol.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        alertCol.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        alertCol.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        alertCol.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        alertCol.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        alertCol.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        alertCol.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        rows.addAll(db.parseCustomQuery(sql.toString(), alertCol));

        // Cleared first so a reload does not stack cards from an earlier call.
        alertsCard.removeAllViews();

        for (OEDataRow row : rows) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout item = (RelativeLayout) inflater
                    .inflate(R.layout.user_alert_card, null);
            TextView txtuserAlertText = (TextView) item.findViewById(R.id.alertText);
            TextView txtuserAlertCount = (TextView) item.findViewById(R.id.alertCount);
            txtuserAlertText.setText(row.getString("name"));
            txtuserAlertCount.setText(row.getString("alert_count"));

            final OEDataRow userAlert = row;
            item.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    String res_id_condition = "";
                    // The condition must match the query the row came from. User alerts were
                    // matched on res_id equal to the retailer and retailer-side alerts on rel_id,
                    // so swapping these would open the popup on the wrong alert lines.
                    if (userAlert.getString("partner_type").equalsIgnoreCase("user")) {
                        res_id_condition = " and res_id = " + retailer_id;
                    } else {
                        res_id_condition = " and rel_id = " + retailer_id;
                    }
                    AlertsService.showAlertPopup(mContext, retailer_id, "retailer", userAlert.getInt("alert_id"), userAlert.getInt("alert_line_id"), userAlert.getString("alert_count"), res_id_condition);
                }
            });
            alertsCard.addView(item);
        }

        // The card stays hidden when neither query returns a row.
        if (rows.size() > 0) {
            alertsCard.setVisibility(View.VISIBLE);
        } else {
            alertsCard.setVisibility(View.GONE);
        }

    }



    private void RenderRetailerAnalysis() throws Exception {
        // Reset so state from an earlier render does not keep the layout visible; either config
        // below can set it again.
        analysisAvailable = false;
        ApplicationDB db = new ApplicationDB(mContext);
        List<OEDataRow> c1 = db.select();
        // Only the first application config row is read.
        if (c1.size() > 0 && c1.get(0).hasField("config_json") && c1.get(0).getJSON("config_json").has("retailer_main_analysis")) {
            analysisJson = c1.get(0).getJSON("config_json").getJSONObject("retailer_main_analysis");
            if (analysisJson.length() > 0) {
                analysisAvailable = true;
                // collect each distinct api of the analysis config, either direct or inside "data"
                apis = new ArrayList<OEDataRow>();
                Iterator<?> keys = analysisJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject c = analysisJson.getJSONObject(key);
                    // A key holding "api" is used directly and any "data" array under it is
                    // ignored; "data" items without "api" are skipped. Duplicates by api name keep
                    // the first entry and its custom flag. For example, an api "x" seen plain
                    // first and later with custom true stays non-custom.
                    if (c.has("api")) {
                        OEDataRow row = new OEDataRow();
                        row.put("api", c.getString("api"));
                        if (c.has("custom")) {
                            if (c.getBoolean("custom") == true) {
                                row.put("custom", true);
                            }
                        }
                        boolean found = false;
                        for (OEDataRow r : apis) {
                            if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            apis.add(row);
                        }
                    } else if (c.has("data")) {
                        JSONArray jcustomArray = c.getJSONArray("data");
                        for (int k = 0; k < jcustomArray.length(); k++) {
                            if (jcustomArray.getJSONObject(k).has("api")) {
                                OEDataRow row = new OEDataRow();
                                row.put("api", jcustomArray.getJSONObject(k).getString("api"));
                                if (jcustomArray.getJSONObject(k).has("custom")) {
                                    if (jcustomArray.getJSONObject(k).getBoolean("custom") == true) {
                                        row.put("custom", true);
                                    }
                                }
                                boolean found = false;
                                for (OEDataRow r : apis) {
                                    if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    apis.add(row);
                                }
                            }
                        }
                    }
                }
            }
            // When a sync is required, syncData downloads the data and then loads the analysis;
            // otherwise LoadAnalysis runs directly after 100 ms.
            if (checkSyncRequired()) {
                syncData(mContext, 0, 0);
            } else {
                viewmain.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoadAnalysis();
                        } catch (Exception e) {
                            // An exception from LoadAnalysis is rethrown unchecked inside the
                            // posted Runnable, so it propagates on the UI thread.
                            throw new RuntimeException(e);
                        }
                    }
                }, 100L);
            }
        }
        if (c1.size() > 0 && c1.get(0).hasField("config_json") && c1.get(0).getJSON("config_json").has("retailer_sub_analysis")) {
            // analysisJson is overwritten with the sub analysis config here. The block further
            // down reads the main analysis back into it when that config exists.
            analysisJson = c1.get(0).getJSON("config_json").getJSONObject("retailer_sub_analysis");
            if (analysisJson.length() > 0) {
                btnViewAnalysis.setVisibility(View.VISIBLE);
                analysisAvailable = true;

                OEDataRow row = new OEDataRow();
                row.put("link_json", "retailer_sub_analysis");

                // The button opens the custom analysis page for the retailer_sub_analysis config,
                // for the current month period and this retailer.
                CustomAnalysisPage.AddclickRedirection(btnViewAnalysis, "custom",
                        row, mContext, JcPeriodDB.getMonthPeriodId(mContext), 0, 0, null, retailer_id);
            } else {
                btnViewAnalysis.setVisibility(View.GONE);
            }
        } else {
            btnViewAnalysis.setVisibility(View.GONE);
        }

        if (analysisAvailable) {
            analysisLyt.setVisibility(View.VISIBLE);
        } else {
            analysisLyt.setVisibility(View.GONE);
        }
        if (c1.size() > 0 && c1.get(0).hasField("config_json") && c1.get(0).getJSON("config_json").has("retailer_main_analysis")) {
            analysisJson = c1.get(0).getJSON("config_json").getJSONObject("retailer_main_analysis");
            if (analysisJson.length() > 0) {
                apis = new ArrayList<OEDataRow>();
                Iterator<?> keys = analysisJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject c = analysisJson.getJSONObject(key);
                    if (c.has("api")) {
                        OEDataRow row = new OEDataRow();
                        row.put("api", c.getString("api"));
                        if (c.has("custom")) {
                            if (c.getBoolean("custom") == true) {
                                row.put("custom", true);
                            }
                        }
                        boolean found = false;
                        for (OEDataRow r : apis) {
                            if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            apis.add(row);
                        }
                    } else if (c.has("data")) {
                        JSONArray jcustomArray = c.getJSONArray("data");
                        for (int k = 0; k < jcustomArray.length(); k++) {
                            if (jcustomArray.getJSONObject(k).has("api")) {
                                OEDataRow row = new OEDataRow();
                                row.put("api", jcustomArray.getJSONObject(k).getString("api"));
                                if (jcustomArray.getJSONObject(k).has("custom")) {
                                    if (jcustomArray.getJSONObject(k).getBoolean("custom") == true) {
                                        row.put("custom", true);
                                    }
                                }
                                boolean found = false;
                                for (OEDataRow r : apis) {
                                    if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    apis.add(row);
                                }
                            }
                        }
                    }
                }

            }
            // When a main analysis is configured, this is the second sync or delayed load in the
            // same render; this one posts RenderPage instead of LoadAnalysis.
            if (checkSyncRequired()) {
                syncData(mContext, 0, 0);
            } else {
                viewmain.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RenderPage();
                    }
                }, 100L);
            }
        } else {
            // Without a main analysis config the layout is hidden, even when the sub analysis
            // block made it visible above.
            analysisLyt.setVisibility(View.GONE);
        }


    }


    /**
     * The first callable fills dataMap through downloadAnalysisData, and LoadAnalysis is passed as
     * the second so it reads the downloaded data. Team and user ids are handed on unchanged to the
     * fetch calls.
     */
    public void syncData(Context mcontext, int pteamid, int puserid) {
        BaseFragment.PerformAsyncTask(mcontext, "Syncing Analysis", new Callable<String>() {
            @Override
            public String call() throws Exception {
                downloadAnalysisData(pteamid, puserid);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                LoadAnalysis();
                return null;
            }
        });
    }

    private void downloadAnalysisData(int pteam_id, int puser_id) {
        dataMap = DownloadData(JcPeriodDB.getMonthPeriodId(mContext), mContext, pteam_id, puser_id, retailer_id);
    }

    /**
     * Static so it needs no fragment state. It rereads retailer_main_analysis from the application
     * config, collects distinct apis the same way the fragment does, and returns one list of rows
     * per api name.
     */
    public static HashMap<String, List<OEDataRow>> DownloadData(Integer monthPeriodId, Context mContext, int pteam_id, int puser_id, int pretailer_id) {
        // monthPeriodId is unboxed before the try block, so a null period throws
        // NullPointerException to the caller instead of yielding an empty map.
        int periodId = monthPeriodId;
        HashMap<String, List<OEDataRow>> dataMap = new HashMap<String, List<OEDataRow>>();
        try {
            List<OEDataRow> apis = new ArrayList<OEDataRow>();

            ApplicationDB db = new ApplicationDB(mContext);
            List<OEDataRow> c1 = db.select();
            if (c1.size() > 0 && c1.get(0).hasField("config_json")) {
                JSONObject j1 = c1.get(0).getJSON("config_json");
                // Unlike the fragment, this reads the key without checking has() first. A config
                // without retailer_main_analysis makes getJSONObject throw, and the catch below
                // returns an empty map.
                JSONObject analysisJson = j1.getJSONObject("retailer_main_analysis");
                if (analysisJson.length() > 0) {
                    Iterator<?> keys = analysisJson.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        JSONObject c = analysisJson.getJSONObject(key);
                        if (c.has("api")) {
                            OEDataRow row = new OEDataRow();
                            row.put("api", c.getString("api"));
                            if (c.has("custom")) {
                                if (c.getBoolean("custom") == true) {
                                    row.put("custom", true);
                                }
                            }
                            boolean found = false;
                            for (OEDataRow r : apis) {
                                if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                apis.add(row);
                            }
                        } else if (c.has("data")) {
                            JSONArray jcustomArray = c.getJSONArray("data");
                            for (int k = 0; k < jcustomArray.length(); k++) {
                                if (jcustomArray.getJSONObject(k).has("api")) {
                                    OEDataRow row = new OEDataRow();
                                    row.put("api", jcustomArray.getJSONObject(k).getString("api"));
                                    if (jcustomArray.getJSONObject(k).has("custom")) {
                                        if (jcustomArray.getJSONObject(k).getBoolean("custom") == true) {
                                            row.put("custom", true);
                                        }
                                    }
                                    boolean found = false;
                                    for (OEDataRow r : apis) {
                                        if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        apis.add(row);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            dataMap = new HashMap<String, List<OEDataRow>>();

            for (OEDataRow a : apis) {
                // Only entries with custom true use the custom fetch; a missing flag means the
                // standard fetch.
                if (a.hasField("custom") && a.getBoolean("custom")) {
                    List<OEDataRow> data = CustomAnalysisPage.FetchCustomAnalysisData(mContext, periodId, pteam_id, puser_id, a.getString("api"), pretailer_id);
                    dataMap.put(a.getString("api"), data);
                } else {
                    List<OEDataRow> data = CustomAnalysisPage.FetchAnalysisData(mContext, periodId, pteam_id, puser_id, a.getString("api"), pretailer_id);
                    dataMap.put(a.getString("api"), data);
                }

            }
        } catch (Exception ex) {
            // Any failure ends the download and returns what was gathered so far, so a failing api
            // fetch leaves a partial map.
            ex.printStackTrace();
        }
        return dataMap;
    }

}
