package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that shows a distributor's analysis sections and an optional button for the sub
 * analysis. Both are driven by config_json in the first ApplicationDB row.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {

    View viewmain;

    private int distributorID = 0;

    private JSONObject analysisJson;
    List<OEDataRow> apis;

    LinearLayout analysisLyt;

    LinearLayout btnViewAnalysis;

    boolean analysisAvailable = false;

    /**
     * Maps each api string to the rows fetched for it. It is replaced as a whole by each download.
     */
    HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();

    /**
     * Builds the deduplicated api list from distributor_main_analysis, shows or hides the sub
     * analysis button and the analysis layout, and starts a sync or a load. If ApplicationDB has
     * no rows or no config_json, both views are hidden and nothing is loaded.
     */
    private void RenderAnalysis() throws Exception {
        // Reset first so the visibility decision further down reflects only the current config.
        // Either a non-empty main or a non-empty sub analysis sets it true.
        analysisAvailable = false;
        List<OEDataRow> rows = new ApplicationDB(mContext).select();
        if (rows.size() > 0 && rows.get(0).hasField("config_json")) {
            if (rows.get(0).getJSON("config_json").has("distributor_main_analysis")) {
                analysisJson = rows.get(0).getJSON("config_json").getJSONObject("distributor_main_analysis");
                if (analysisJson.length() > 0) {
                    analysisAvailable = true;
                    apis = new ArrayList<>();
                    // Each entry either names one "api" or holds a "data" array of entries that
                    // each may name one. When both are present, "api" wins and "data" is ignored.
                    Iterator iterator = analysisJson.keys();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject obj = analysisJson.getJSONObject(key);
                        if (obj.has("api")) {
                            OEDataRow r = new OEDataRow();
                            r.put("api", obj.getString("api"));
                            // The custom flag is stored only when it is true. A row without it is
                            // fetched through FetchAnalysisData instead of
                            // FetchCustomAnalysisData.
                            if (obj.has("custom") && obj.getBoolean("custom")){
                                r.put("custom",true);
                            }
                            boolean apiExists = false;

                            // Check if the API already exists in the apis list
                            for (OEDataRow existingRow : apis) {
                                // Duplicates are matched on the api string alone, so the first
                                // occurrence wins. If "a" appears first without custom and later
                                // with custom:true, the stored row stays non-custom.
                                if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                    apiExists = true;
                                    break;
                                }
                            }

                            if (!apiExists) {
                                apis.add(r);
                            }

                        } else if (obj.has("data")) {
                            JSONArray data = obj.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                if (data.getJSONObject(i).has("api")) {
                                    OEDataRow r = new OEDataRow();
                                    r.put("api", data.getJSONObject(i).getString("api"));
                                    if (data.getJSONObject(i).has("custom") && data.getJSONObject(i).getBoolean("custom")){
                                        r.put("custom",true);
                                    }
                                    boolean apiExists = false;

                                    // Check if the API already exists in the apis list
                                    for (OEDataRow existingRow : apis) {
                                        if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                            apiExists = true;
                                            break;
                                        }
                                    }

                                    if (!apiExists) {
                                        apis.add(r);
                                    }
                                }
                            }

                        }
                    }
                }
                // Either download in the background and then load, or load directly from the
                // existing dataMap after a 100 ms delay on the view's queue.
                if (checkSyncRequired()) {
                    syncData(mContext, 0, 0);
                } else {
                    viewmain.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LoadAnalysis();
                            } catch (Exception e) {
                                // This runs on the UI thread, so any failure in LoadAnalysis is
                                // rethrown unchecked and is not handled here.
                                throw new RuntimeException(e);
                            }
                        }
                    }, 100);
                }

            }
        }

        if (rows.size() > 0 && rows.get(0).hasField("config_json")) {
            if (rows.get(0).getJSON("config_json").has("distributor_sub_analysis")) {
                // This overwrites the field that held the main analysis config. The field keeps
                // the sub config until it is assigned again below.
                analysisJson = rows.get(0).getJSON("config_json").getJSONObject("distributor_sub_analysis");

                if (analysisJson.length() > 0) {
                    btnViewAnalysis.setVisibility(View.VISIBLE);
                    analysisAvailable = true;
                    OEDataRow aRow = new OEDataRow();
                    aRow.put("link_json", "distributor_sub_analysis");
                    // The month period, zero team and user ids, and this distributor are bound to
                    // the button's click.
                    CustomAnalysisPage.AddclickRedirection(btnViewAnalysis,"custom", aRow, mContext, JcPeriodDB.getMonthPeriodId(mContext), 0,0,null, distributorID);
                } else {
                    btnViewAnalysis.setVisibility(View.GONE);
                }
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

        if (rows.size() > 0 && rows.get(0).hasField("config_json")) {
            if (rows.get(0).getJSON("config_json").has("distributor_main_analysis")) {
                analysisJson = rows.get(0).getJSON("config_json").getJSONObject("distributor_main_analysis");
                if (analysisJson.length() > 0) {
                    apis = new ArrayList<>();
                    Iterator iterator = analysisJson.keys();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject obj = analysisJson.getJSONObject(key);
                        if (obj.has("api")) {
                            OEDataRow r = new OEDataRow();
                            r.put("api", obj.getString("api"));
                            if (obj.has("custom") && obj.getBoolean("custom")){
                                r.put("custom",true);
                            }
                            boolean apiExists = false;

                            // Check if the API already exists in the apis list
                            for (OEDataRow existingRow : apis) {
                                if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                    apiExists = true;
                                    break;
                                }
                            }

                            if (!apiExists) {
                                apis.add(r);
                            }

                        } else if (obj.has("data")) {
                            JSONArray data = obj.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                if (data.getJSONObject(i).has("api")) {
                                    OEDataRow r = new OEDataRow();
                                    r.put("api", data.getJSONObject(i).getString("api"));
                                    if (data.getJSONObject(i).has("custom") && data.getJSONObject(i).getBoolean("custom")){
                                        r.put("custom",true);
                                    }
                                    boolean apiExists = false;

                                    // Check if the API already exists in the apis list
                                    for (OEDataRow existingRow : apis) {
                                        if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                            apiExists = true;
                                            break;
                                        }
                                    }

                                    if (!apiExists) {
                                        apis.add(r);
                                    }
                                }
                            }

                        }
                    }
                }

                if (checkSyncRequired()) {
                    syncData(mContext, 0, 0);
                } else {
                    viewmain.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LoadAnalysis();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }, 100);
                }

            }
        }

    }

    /**
     * The first callable downloads and the second loads the analysis. The teamid and userId values
     * are passed through to every fetch; RenderAnalysis passes 0 for both.
     */
    public void syncData(Context mContext, int teamid, int userId){
        PerformAsyncTask(mContext, "Syncing Analysis", new Callable<String>() {
            @Override
            public String call() throws Exception {
                downloadanalysisData(teamid, userId);
                return null;
            } }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                LoadAnalysis();
                return null;
            } });
    }

    private void downloadanalysisData(int teamid, int userId){
        // Replaces the whole dataMap. Because DownloadData catches its own exceptions, a failed
        // download leaves an empty or partly filled map rather than the previous one.
        dataMap = DownloadData(JcPeriodDB.getMonthPeriodId(mContext),mContext, teamid, userId, distributorID);
    }

    /**
     * Rebuilds the api list from the stored config on its own, so it can be called without a
     * fragment instance. It returns api to rows, and never returns null.
     */
    public static HashMap<String, List<OEDataRow>> DownloadData(Integer periodID, Context mContext, int teamid,int userId, int distributorID) {
        // Unboxing happens before the try block, so a null periodID throws NullPointerException to
        // the caller instead of returning an empty map.
        int period = periodID;
        HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();

        try {
            List<OEDataRow> apis = new ArrayList<>();
            JSONObject analysisJson = null;
            List<OEDataRow> rows = new ApplicationDB(mContext).select();
            if (rows.size() > 0 && rows.get(0).hasField("config_json")) {
                // There is no has() check here, so a config without distributor_main_analysis
                // throws JSONException. The catch turns that into an empty map.
                analysisJson = rows.get(0).getJSON("config_json").getJSONObject("distributor_main_analysis");

                if (analysisJson.length() > 0) {
                    Iterator iterator = analysisJson.keys();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject obj = analysisJson.getJSONObject(key);
                        if (obj.has("api")) {
                            OEDataRow r = new OEDataRow();
                            r.put("api", obj.getString("api"));
                            if (obj.has("custom") && obj.getBoolean("custom")){
                                r.put("custom",true);
                            }
                            boolean apiExists = false;

                            // Check if the API already exists in the apis list
                            for (OEDataRow existingRow : apis) {
                                if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                    apiExists = true;
                                    break;
                                }
                            }

                            if (!apiExists) {
                                apis.add(r);
                            }

                        } else if (obj.has("data")) {
                            JSONArray data = obj.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                if (data.getJSONObject(i).has("api")) {
                                    OEDataRow r = new OEDataRow();
                                    r.put("api", data.getJSONObject(i).getString("api"));
                                    if (data.getJSONObject(i).has("custom") && data.getJSONObject(i).getBoolean("custom")){
                                        r.put("custom",true);
                                    }
                                    boolean apiExists = false;

                                    // Check if the API already exists in the apis list
                                    for (OEDataRow existingRow : apis) {
                                        if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                            apiExists = true;
                                            break;
                                        }
                                    }

                                    if (!apiExists) {
                                        apis.add(r);
                                    }
                                }
                            }

                        }
                    }
                }
            }

            // An exception from a fetch inside the loop still returns the map, holding the apis
            // fetched before it.
            dataMap = new HashMap<>();

            for (OEDataRow row : apis) {
                // Call the API and get the response
                if(row.hasField("custom") && row.getBoolean("custom")){
                    // Rows marked custom go through the custom fetch; all others go through
                    // FetchAnalysisData. Both receive the same period, team, user and distributor.
                    List<OEDataRow> response = CustomAnalysisPage.FetchCustomAnalysisData(mContext, period, teamid, userId, row.getString("api"), distributorID);

                    // Because apis is deduplicated, each key is put once and no response is
                    // overwritten.
                    dataMap.put(row.getString("api"), response);
                } else {
                    List<OEDataRow> response = CustomAnalysisPage.FetchAnalysisData(mContext, period, teamid, userId, row.getString("api"), distributorID);
                    // Store the response in the HashMap with the API as the key
                    dataMap.put(row.getString("api"), response);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dataMap;
    }

}
