package com.renroza.salesdiary.retailer;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisGridAdapter;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisRecyclerViewAdapter;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a retailer's analysis screen from analysisJson, one card per entry, filling values from
 * dataMap rows keyed by api name.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    private TextView tvTarget;
    private TextView tvLastupdated;
    private JSONObject analysisJson;
    LinearLayout containerLyt;
    LayoutInflater layoutInflater;
    ViewGroup viewGroup;
    /**
     * Only the first entry's "api" is used, and only to look up the last-updated time.
     */
    List<OEDataRow> apis;
    /**
     * Maps an api name to its report rows. Most modes read only the first row; multigrid and
     * multi_donut_graph read all of them.
     */
    HashMap<String, List<OEDataRow>> dataMap;
    /**
     * Used in the report query and passed to every click redirection.
     */
    int retailer_id;

    // Shows when the report data was last updated and renders one card per entry of
    // analysisJson, chosen by its "view_mode".
    private void LoadAnalysis() throws Exception {
        // The month period id is passed to every redirection and chooses the period whose dates
        // the donut cards show.
        int jcPeriodId = JcPeriodDB.getMonthPeriodId(mContext);
        String timeStamp = "";
        // Only the first api entry decides the "Updated" text; with no apis the text is cleared.
        if (apis.size()>0){
            ReportsDB reportsDB = new ReportsDB(mContext);
            List<OEDataRow> reportDataRow = null;
            // Rows are for this retailer and the first configured api type, newest first. Only row
            // 0 is read.
            reportDataRow = reportsDB.selectRaw("res_id = "+retailer_id+" and type = '" +
                    apis.get(0).getString("api")+"' ", " Order by create_time desc");
            if (reportDataRow.size()>0){
                if (reportDataRow.get(0).hasField("last_updated") ){
                    Calendar calendar = Calendar.getInstance();
                    String date = reportDataRow.get(0).getString("last_updated");
                    // Parsing failures throw ParseException, which leaves LoadAnalysis through its
                    // throws clause before any card is built.
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                    Date last_updated;
                    last_updated = sdf.parse(date);
                    calendar.setTime(last_updated);
                    Calendar now = Calendar.getInstance();
                    // Only the day-of-month field of the two dates is compared; month and year are
                    // not.
                    if (calendar.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){
                        Date now_date = new Date();
                        long difference = now_date.getTime() - last_updated.getTime();
                        // These are the minutes within the current hour. Here they are shown only
                        // when the whole difference is under an hour, so 45 minutes gives "45
                        // minutes ago".
                        long minutes = (difference/(1000*60))%60;
                        if (difference/(1000*60)<=59){
                            timeStamp = minutes+" minutes ago";
                        }else {
                            // Remaining minutes are dropped: 150 minutes gives 2 and "2 hours
                            // ago". The modulo wraps at 24 hours.
                            long hours = (difference / (1000*60*60))%24;
                            if (hours == 1){
                                timeStamp = hours+" hour ago";
                            }else {
                                timeStamp = hours+" hours ago";
                            }

                        }
                    }else {
                        // The "aa" marker adds AM/PM, because "hh" is the 12-hour field.
                        SimpleDateFormat sdfs=new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                        String dt = sdfs.format(last_updated);
                        timeStamp = dt;
                    }
                    tvLastupdated.setText("Updated "+timeStamp);

                }else{
                    tvLastupdated.setText("");
                }
            }else{
                tvLastupdated.setText("");
            }
        }else {
            tvLastupdated.setText("");
        }
        // An empty analysisJson leaves earlier cards in place, because removeAllViews below is
        // skipped.
        if (analysisJson.length()>0) {
            // Clearing first keeps repeated calls from stacking duplicate cards.
            containerLyt.removeAllViews();
            // Cards are appended in the order the keys iterator yields them.
            for (Iterator<String> it = analysisJson.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject analysisObject = analysisJson.getJSONObject(key);
                String view_mode = "";
                if (analysisObject.has("view_mode")) view_mode = analysisObject.getString("view_mode");
                // A missing or unrecognised view_mode matches no case, and no card is added.
                switch (view_mode) {
                    case "grid":
                        // Inflating against viewGroup without attaching resolves the root's layout
                        // params; the card is attached later through containerLyt.addView.
                        View view = layoutInflater.inflate(R.layout.analysis_grid_layout, viewGroup, false);
                        TextView gridHeading = ((TextView) view.findViewById(R.id.tvGridHeading));
                        RecyclerView gridRv = ((RecyclerView) view.findViewById(R.id.customAnalysisGrid));
                        LinearLayout redirectionLyt = view.findViewById(R.id.redirectionLyt);

                        if (analysisObject.has("label")) gridHeading.setText(analysisObject.getString("label"));

                        // A card without "data" throws here and ends the method, so the cards
                        // after it are not added.
                        JSONArray data = analysisObject.getJSONArray("data");
                        //dataRows is a list of data in the mapping form for the target data
                        if (analysisObject.has("redirection")) {
                            if (analysisObject.has("link_json")) {
                                OEDataRow dataRow = new OEDataRow();
                                dataRow.put("link_json",analysisObject.getString("link_json"));
                                CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), dataRow, mContext, jcPeriodId, 0, 0, null, retailer_id);
                            } else {
                                CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), null, mContext, jcPeriodId, 0, 0, null, retailer_id);
                            }
                            redirectionLyt.setVisibility(View.VISIBLE);
                        }else{
                            redirectionLyt.setVisibility(View.GONE);
                        }
                        List<OEDataRow> dataRows = new ArrayList<>();
                        // With a card-level "api", every item reads from that api's first row;
                        // otherwise each item names its own api.
                        if (analysisObject.has("api")){
                            List<OEDataRow> row = dataMap.get(analysisObject.getString("api"));
                            // Only the first row of the api is read.
                            if (row != null && row.size() > 0 && row.get(0).hasField("analysis_data")) {
                                if (row.get(0).getJSON("analysis_data") != null) {
                                    for (int ix = 0; ix < data.length(); ix++) {
                                        JSONObject dataObject = data.getJSONObject(ix);
                                        // getString throws JSONException when the key is absent.
                                        // That aborts the whole method, not just this card.
                                        String value = row.get(0).getJSON("analysis_data").getString(dataObject.getString("key"));
                                        // Rounding applies only with three or more digits after
                                        // the point, because the substring includes the dot.
                                        // "12.345" gives ".345" (length 4) and is rounded; "12.34"
                                        // gives length 3 and is kept as is.
                                        if (value.contains(".") && value.substring(value.indexOf(".")).length() > 3) {
                                            value = String.valueOf(MathHelper.roundConfig(value));
                                        }

                                        String label = dataObject.has("label") ? dataObject.getString("label") : "";
                                        String label_colour = dataObject.has("label_colour") ? dataObject.getString("label_colour") : "";
                                        String value_colour = dataObject.has("value_colour") ? dataObject.getString("value_colour") : "";
                                        String value_type = dataObject.has("value_type") ? dataObject.getString("value_type") : "";
                                        OEDataRow temp = new OEDataRow();
                                        temp.put("label", label);
                                        temp.put("label_colour", label_colour);
                                        temp.put("value_colour", value_colour);
                                        temp.put("value", value);
                                        temp.put("value_type", value_type);
                                        dataRows.add(temp);
                                    }
                                    // With a card-level api, the card is added only when
                                    // analysis_data exists. Otherwise the adapter below is still
                                    // attached to a view that is never shown.
                                    containerLyt.addView(view);

                                }
                            }
                        }else {
                            for (int ix = 0; ix < data.length(); ix++) {

                                JSONObject dataObject = data.getJSONObject(ix);
                                if (dataObject.has("api")){
                                    List<OEDataRow> row = dataMap.get(dataObject.getString("api"));
                                    if (row != null && row.size() > 0 && row.get(0).getJSON("analysis_data") != null) {
                                        String value = row.get(0).getJSON("analysis_data").getString(dataObject.getString("key"));

                                        String label = dataObject.has("label") ? dataObject.getString("label") : "";
                                        String label_colour = dataObject.has("label_colour") ? dataObject.getString("label_colour") : "";
                                        String value_colour = dataObject.has("value_colour") ? dataObject.getString("value_colour") : "";
                                        String value_type = dataObject.has("value_type") ? dataObject.getString("value_type") : "";
                                        OEDataRow temp = new OEDataRow();
                                        temp.put("label", label);
                                        temp.put("label_colour", label_colour);
                                        temp.put("value_colour", value_colour);
                                        temp.put("value", value);
                                        temp.put("value_type", value_type);
                                        dataRows.add(temp);

                                    }


                                }

                            }
                            // With per-item apis, the card is always added, even if no item found
                            // data, and it then shows an empty grid.
                            containerLyt.addView(view);
                        }
                        CustomAnalysisGridAdapter gridAdapter;
                        gridAdapter = new CustomAnalysisGridAdapter(mContext, dataRows, false);
                        gridRv.setAdapter(gridAdapter);
                        // The grid uses four columns.
                        gridRv.setLayoutManager(new GridLayoutManager(mContext, 4));
                        gridRv.setHasFixedSize(false);
                        gridRv.setNestedScrollingEnabled(false);
                        gridAdapter.notifyDataSetChanged();
                        gridAdapter.setData(dataRows);

                        break;

                    case "single":


                        view = layoutInflater.inflate(R.layout.analysis_single_layout, viewGroup, false);
                        TextView singleLabel = ((TextView) view.findViewById(R.id.singleLabel));
                        TextView singleValue = ((TextView) view.findViewById(R.id.singleValue));

                        // Unlike grid, a non-null row is passed even when there is no link_json.
                        if (analysisObject.has("redirection")) {
                            OEDataRow dataRow = new OEDataRow();
                            if (analysisObject.has("link_json")) dataRow.put("link_json",analysisObject.getString("link_json"));
                            CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), dataRow, mContext, jcPeriodId, 0,0,null, retailer_id);

                        }
                        // Single cards require "api" and "key"; a missing one throws
                        // JSONException.
                        List<OEDataRow> singleData = dataMap.get(analysisObject.getString("api"));
                        if (singleData != null && singleData.size() > 0 && singleData.get(0).hasField("analysis_data")) {
                            if (singleData.get(0).getJSON("analysis_data") != null) {
                                String value = singleData.get(0).getJSON("analysis_data").getString(analysisObject.getString("key"));
                                if (value.contains(".") && value.substring(value.indexOf(".")).length()>3){
                                    value = String.valueOf(MathHelper.roundConfig(value));
                                }

                                if (analysisObject.has("value_type")){
                                    // value_type formatting runs after rounding, so it receives
                                    // the shortened value.
                                    value = CustomAnalysisPage.getDisplayValue(mContext, value, analysisObject.getString("value_type"));
                                }
                                String label = analysisObject.has("label") ? analysisObject.getString("label") : "";
                                if (analysisObject.has("label_colour"))
                                    singleLabel.setTextColor(Color.parseColor(analysisObject.getString("label_colour")));
                                if (analysisObject.has("value_colour"))
                                    singleValue.setTextColor(Color.parseColor(analysisObject.getString("value_colour")));
                                singleLabel.setText(label);
                                singleValue.setText(value);
                            }
                        }

                        // The single card is added even when no data was found; it then keeps the
                        // layout's default texts.
                        containerLyt.addView(view);
                        break;




                    case "multigrid":
                        view = layoutInflater.inflate(R.layout.analysis_multi_grid_layout, viewGroup, false);
                        TextView w_heading = ((TextView) view.findViewById(R.id.tvHeading));
                        RecyclerView w_gridRv = (RecyclerView) view.findViewById(R.id.customAnalysisGrid);
                        LinearLayout w_redirectionLyt = view.findViewById(R.id.redirectionLyt);
                        LinearLayout w_progressLyt = view.findViewById(R.id.progressLyt);
                        LinearLayout w_targetLyt = view.findViewById(R.id.targetLyt);
                        // The progress and target sections of this layout are never used for
                        // multigrid.
                        w_progressLyt.setVisibility(View.GONE);
                        w_targetLyt.setVisibility(View.GONE);
                        if (analysisObject.has("label")) w_heading.setText(analysisObject.getString("label"));


                        if (analysisObject.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), null, mContext, jcPeriodId, 0,0,null, retailer_id);
                            w_redirectionLyt.setVisibility(View.VISIBLE);
                        }else{
                            w_redirectionLyt.setVisibility(View.GONE);
                        }
                        data = analysisObject.getJSONArray("data");
                        //dataRows is a list of data in the mapping form for the target data
                        LinkedHashMap<String, List<OEDataRow>> dataRowsMulti = new LinkedHashMap<>();
                        List<OEDataRow> apiData = dataMap.get(analysisObject.getString("api"));
                        if (apiData != null && apiData.size() > 0 && apiData.get(0).hasField("analysis_data")) {
                            if (apiData.get(0).getJSON("analysis_data") != null) {
                                for (OEDataRow dr: apiData){
                                    List<OEDataRow> tempRow = new ArrayList<>();
                                    String teamName = "";
                                    for (int ix = 0; ix < data.length(); ix++) {
                                        JSONObject dataObject = data.getJSONObject(ix);
                                        if (dr != null && dr.hasField("analysis_data") && dr.getJSON("analysis_data") != null) {
                                            String value = dr.getJSON("analysis_data").getString(dataObject.getString("key"));

                                            String label = dataObject.has("label") ? dataObject.getString("label") : "";
                                            String label_colour = dataObject.has("label_colour") ? dataObject.getString("label_colour") : "";
                                            String value_colour = dataObject.has("value_colour") ? dataObject.getString("value_colour") : "";
                                            String value_type = dataObject.has("value_type") ? dataObject.getString("value_type") : "";

                                            // The "heading" item names the group and is not added
                                            // as a cell.
                                            if (dataObject.has("mapping_key") && Objects.equals(dataObject.getString("mapping_key"), "heading")) {
                                                teamName = value;
                                            } else {
                                                String mapping_key = dataObject.has("mapping_key") ? dataObject.getString("mapping_key") : "";
                                                OEDataRow temp = new OEDataRow();
                                                temp.put("label", label);
                                                temp.put("label_colour", label_colour);
                                                temp.put("value_colour", value_colour);
                                                temp.put("mapping_key", mapping_key);
                                                temp.put("value", value);
                                                temp.put("value_type", value_type);
                                                tempRow.add(temp);

                                            }
                                        }

                                    }
                                    // Each row of the api becomes one group, keyed by its
                                    // "heading" item's value. The LinkedHashMap keeps row order. A
                                    // repeated heading replaces the earlier group's items but
                                    // keeps its position, and rows without a heading item all
                                    // share the empty-string key.
                                    dataRowsMulti.put(teamName,tempRow);

                                }


                                CustomAnalysisRecyclerViewAdapter multiGridAdapter;
                                multiGridAdapter = new CustomAnalysisRecyclerViewAdapter(mContext, dataRowsMulti, null, "", jcPeriodId,0,0);
                                w_gridRv.setAdapter(multiGridAdapter);
                                w_gridRv.setLayoutManager(new LinearLayoutManager(mContext));
                                w_gridRv.setHasFixedSize(false);
                                w_gridRv.setNestedScrollingEnabled(false);
                                multiGridAdapter.notifyDataSetChanged();
                                multiGridAdapter.setData(dataRowsMulti);
                                // The multigrid card appears only when its api has rows with
                                // analysis_data.
                                containerLyt.addView(view);
                            }
                        }

                        break;

                    case "progressbar":
                        LayoutInflater progressInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflating with a null parent means the root's layout_* attributes are
                        // not applied; grid, single and donut cards use viewGroup for that.
                        LinearLayout progressLyt = (LinearLayout) progressInflater.inflate(R.layout.analysis_progress_layout, null);
                        TextView tvHeading = progressLyt.findViewById(R.id.tvHeading);
                        TextView tvAchieved = progressLyt.findViewById(R.id.tvAchieved);
                        TextView tvProgress = progressLyt.findViewById(R.id.tvProgress);
                        TextView tvTarget = progressLyt.findViewById(R.id.tvTarget);
                        TextView tvAchievedLabel = progressLyt.findViewById(R.id.tvAchievedLabel);
                        TextView tvTargetLabel = progressLyt.findViewById(R.id.tvTargetLabel);
                        ImageView indicator = progressLyt.findViewById(R.id.indicator);
                        RoundCornerProgressBar progressBar = progressLyt.findViewById(R.id.progress);
                        LinearLayout progressDescriptionLyt = progressLyt.findViewById(R.id.redirectionLyt);

                        if (analysisObject.has("label")) {
                            tvHeading.setText(analysisObject.getString("label"));
                        }


                        data = analysisObject.getJSONArray("data");
                        if (analysisObject.has("redirection")) {
                            OEDataRow dataRow = new OEDataRow();
                            if (analysisObject.has("link_json")) dataRow.put("link_json",analysisObject.getString("link_json"));
                            CustomAnalysisPage.AddclickRedirection(progressLyt, analysisObject.getString("redirection"), dataRow, mContext, jcPeriodId, 0,0,null, retailer_id);
                            progressDescriptionLyt.setVisibility(View.VISIBLE);
                        }else{
                            progressDescriptionLyt.setVisibility(View.GONE);
                        }
                        float targetDouble = 0,achievedDouble = 0;

                        for (int filter =0;filter<data.length();filter++){
                            JSONObject filterObject = data.getJSONObject(filter);
                            if (filterObject.has("api")){
                                List<OEDataRow> _r = dataMap.get(filterObject.getString("api"));
                                if (_r!=null && _r.size()>0 && _r.get(0).hasField("analysis_data")){
                                    String value = _r.get(0).getJSON("analysis_data").getString(filterObject.getString("key"));
                                    String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                    String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";

                                    if (filterObject.has("mapping_key")) {
                                        // Only here is mapping_key compared ignoring case. The
                                        // other modes need the exact "heading", "total" or
                                        // "selection".
                                        if (filterObject.getString("mapping_key").equalsIgnoreCase("achieved")){
                                            tvAchieved.setText(value);
                                            // Float.parseFloat throws NumberFormatException on a
                                            // non-numeric value. Being unchecked, it escapes
                                            // LoadAnalysis and no further cards are built.
                                            achievedDouble = Float.parseFloat(value);
                                            if (!label.equals("")) tvAchievedLabel.setText(label);
                                            if (!label_colour.equals("")) tvAchievedLabel.setTextColor(Color.parseColor(label_colour));

                                            if (filterObject.has("value_colour")) tvAchieved.setTextColor(Color.parseColor(filterObject.getString("value_colour")));
                                        }else if (filterObject.getString("mapping_key").equalsIgnoreCase("target")){
                                            tvTarget.setText(value);
                                            targetDouble = Float.parseFloat(value);
                                            if (!label.equals("")) tvTargetLabel.setText(label);
                                            if (!label_colour.equals("")) tvTargetLabel.setTextColor(Color.parseColor(label_colour));
                                            if (filterObject.has("value_colour")) tvTarget.setTextColor(Color.parseColor(filterObject.getString("value_colour")));
                                        }
                                    }
                                }

                            }
                        }
                        // A percentage is shown only when both target and achieved are above zero;
                        // otherwise the card shows 0% in red. For example, achieved 30 and target
                        // 40 gives 75, and the result is not capped at 100.
                        if (targetDouble>0 && achievedDouble>0){
                            float progress = (achievedDouble * 100)/targetDouble;
                            tvProgress.setText(Math.round(progress)+"%");
                            progressBar.setProgress(progress);
                            progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                            // The thresholds are 75 and above for green with the like icon, 50 and
                            // above for yellow, and below that red. Achieved 20 against target 40
                            // gives 50, which is yellow.
                            if (progress >= 75){
                                tvProgress.setText(Math.round(progress)+"%");
                                progressBar.setProgress(progress);
                                indicator.setImageResource(R.drawable.ic_like);
                                tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                            }else if (progress>=50){
                                tvProgress.setText(Math.round(progress)+"%");
                                progressBar.setProgress(progress);
                                tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                            }else {
                                tvProgress.setText(Math.round(progress)+"%");
                                progressBar.setProgress(progress);
                                tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                            }
                        }else {
                            tvProgress.setText("0%");
                            progressBar.setProgress(0);
                            tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                            progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                        }

                        // The card is added when either figure is positive, so a zero-target card
                        // with some achievement still appears, showing 0%.
                        if (targetDouble>0 || achievedDouble>0) {
                            containerLyt.addView(progressLyt);
                        }

                        break;
                    case "link":
                        OEDataRow task = new OEDataRow();
                        // Link cards require "label", "type" and "value"; getString throws without
                        // any of them.
                        task.put("name", analysisObject.getString("label"));
                        task.put("type", analysisObject.getString("type"));
                        task.put("value", analysisObject.getString("value"));
                        if (analysisObject.has("desc")) task.put("desc", analysisObject.getString("desc"));
                        if (analysisObject.has("params")) task.put("params", analysisObject.getString("params"));
                        if (analysisObject.has("icon_url")) task.put("icon_url", analysisObject.getString("icon_url"));

                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.reports_list_item, null);
                        TextView reportName = (TextView) view.findViewById(R.id.reportName);
                        TextView reportType = (TextView) view.findViewById(R.id.reportType);
                        TextView report_description = (TextView) view.findViewById(R.id.report_description);
                        ImageView reportImage = (ImageView) view.findViewById(R.id.reportImage);
                        reportName.setText(analysisObject.getString("label"));
                        reportType.setText(analysisObject.getString("type"));
                        if (analysisObject.has("desc")) {
                            report_description.setVisibility(View.VISIBLE);
                            report_description.setText(analysisObject.getString("desc"));
                        } else {
                            report_description.setVisibility(View.GONE);
                        }
                        if (analysisObject.has("icon_url")) {
                            String url = analysisObject.getString("icon_url");
                            AnalyticsFragment.DownloadImageTask downloadImageTask = new
                                    AnalyticsFragment.DownloadImageTask(reportImage);
                            // The icon loads asynchronously into reportImage after the card is
                            // already added.
                            downloadImageTask.execute(url);
                        } else {
                            reportImage.setVisibility(View.GONE);
                        }


                        // The task row carries name, type, value and the optional desc, params and
                        // icon_url to the "link" redirection.
                        CustomAnalysisPage.AddclickRedirection(view, "link", task, mContext, jcPeriodId, 0,0,null, retailer_id);
                        containerLyt.addView(view);
                        break;

                    case "donut_graph":
                        view = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                        TextView tvDonutHeading = ((TextView) view.findViewById(R.id.tvDonutHeading));
                        TextView tvDate = ((TextView) view.findViewById(R.id.tvDate));
                        LinearLayout descriptionLyt = ((LinearLayout) view.findViewById(R.id.descriptionLyt));
                        PieChart donutGraph = (PieChart) view.findViewById(R.id.mpiechart);

                        JcPeriodDB jcPeriodDb = new JcPeriodDB(mContext);
                        OEDataRow jcPeriodRow = jcPeriodDb.select(jcPeriodId);
                        // Only the first six characters of each display day are kept, with start
                        // above end. A shorter string throws StringIndexOutOfBoundsException.
                        tvDate.setText(OEDate.getDisplayDay(jcPeriodRow.getLocalDate("start_date") + " 00:00:00").substring(0,6) + "\n" + OEDate.getDisplayDay(jcPeriodRow.getLocalDate("end_date") + " 00:00:00").substring(0,6));

                        descriptionLyt.removeAllViews();
                        if (analysisObject.has("label")) tvDonutHeading.setText(analysisObject.getString("label"));

                        if (analysisObject.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), null, mContext, jcPeriodId,0,0,null, retailer_id);
                        }


                        List<OEDataRow> pieChartItems = new ArrayList<>();
                        int total = 0;
                        if (analysisObject.has("api")){
                            List<OEDataRow> row = dataMap.get(analysisObject.getString("api"));
                            JSONArray multiGridData = analysisObject.getJSONArray("data");
                            for (int filter=0;filter<multiGridData.length();filter++){
                                JSONObject filterObject = multiGridData.getJSONObject(filter);
                                if (row != null && row.size() > 0) {
                                    String value = "";
                                    // When the card names one api, values may sit under a nested
                                    // "data" object in analysis_data; otherwise they are read from
                                    // analysis_data directly.
                                    if (row.get(0).getJSON("analysis_data").has("data")){
                                        value = row.get(0).getJSON("analysis_data").getJSONObject("data").getString(filterObject.getString("key"));
                                    }else {
                                        value = row.get(0).getJSON("analysis_data").getString(filterObject.getString("key"));
                                    }


                                    String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                    String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";
                                    String value_colour = filterObject.has("value_colour") ? filterObject.getString("value_colour") : "";
                                    String indicator_colour = filterObject.has("indicator_colour") ? filterObject.getString("indicator_colour") : "";

                                    // The "total" item gives the denominator for the slices and is
                                    // not a slice itself. Its legend row is still added below.
                                    if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("total")) {
                                        total = Integer.parseInt(value);
                                    }else{
                                        OEDataRow temp = new OEDataRow();
                                        temp.put("label", label);
                                        temp.put("label_colour", label_colour);
                                        temp.put("value_colour", value_colour);
                                        temp.put("value", value);
                                        temp.put("indicator_colour", indicator_colour);
                                        pieChartItems.add(temp);
                                    }

                                    // Every item, the total included, gets a legend row.
                                    View graph_item = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                    TextView indicator_color = (TextView)graph_item.findViewById(R.id.indicator_colour);
                                    TextView tvValue = (TextView)graph_item.findViewById(R.id.tvValue);;
                                    TextView tvLabel = (TextView)graph_item.findViewById(R.id.tvLabel);;
                                    tvLabel.setText(label);
                                    tvValue.setText(value);
                                    // Color.parseColor throws IllegalArgumentException on an empty
                                    // or malformed string. Every donut item therefore needs
                                    // label_colour, value_colour and indicator_colour, or the
                                    // remaining cards are not built.
                                    tvValue.setTextColor(Color.parseColor(value_colour));
                                    tvLabel.setTextColor(Color.parseColor(label_colour));
                                    indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                    descriptionLyt.addView(graph_item);
                                }

                            }
                        }else {
                            JSONArray multiGridData = analysisObject.getJSONArray("data");
                            for (int filter=0;filter<multiGridData.length();filter++){
                                JSONObject filterObject = multiGridData.getJSONObject(filter);
                                if (filterObject.has("api")){
                                    List<OEDataRow> row = dataMap.get(filterObject.getString("api"));
                                    if (row != null && row.size() > 0) {
                                        String value = row.get(0).getJSON("analysis_data").getString(filterObject.getString("key"));


                                        String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                        String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";
                                        String value_colour = filterObject.has("value_colour") ? filterObject.getString("value_colour") : "";
                                        String indicator_colour = filterObject.has("indicator_colour") ? filterObject.getString("indicator_colour") : "";

                                        if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("total")) {
                                            total = Integer.parseInt(value);
                                        }else{
                                            OEDataRow temp = new OEDataRow();
                                            temp.put("label", label);
                                            temp.put("label_colour", label_colour);
                                            temp.put("value_colour", value_colour);
                                            temp.put("value", value);
                                            temp.put("indicator_colour", indicator_colour);
                                            pieChartItems.add(temp);
                                        }

                                        View graph_item = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                        TextView indicator_color = (TextView)graph_item.findViewById(R.id.indicator_colour);
                                        TextView tvValue = (TextView)graph_item.findViewById(R.id.tvValue);;
                                        TextView tvLabel = (TextView)graph_item.findViewById(R.id.tvLabel);;
                                        tvLabel.setText(label);
                                        tvValue.setText(value);
                                        tvValue.setTextColor(Color.parseColor(value_colour));
                                        tvLabel.setTextColor(Color.parseColor(label_colour));
                                        indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                        descriptionLyt.addView(graph_item);
                                    }



                                }

                            }

                        }



                        donutGraph.setInnerPadding(79f);
                        donutGraph.setInnerPaddingOutline(0);
                        for (OEDataRow row : pieChartItems) {
                            // Each slice is its value as a percentage of the "total" item, for
                            // example 25 of 200 gives 12.5. If no total item was found, total
                            // stays 0 and the float division gives Infinity or NaN instead of
                            // throwing.
                            float percentage = (row.getInt("value")/(float)total)*100;
                            donutGraph.addPieSlice(new PieModel(row.getString("label"), percentage, Color.parseColor(row.getString("indicator_colour"))));
                        }
                        donutGraph.startAnimation();

                        containerLyt.addView(view);
                        break;
                    case "multi_donut_graph":
                        view = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                        TextView tvMultiDonutHeading = ((TextView) view.findViewById(R.id.tvDonutHeading));
                        TextView tvMultiDate = ((TextView) view.findViewById(R.id.tvDate));
                        Spinner spinner = ((Spinner) view.findViewById(R.id.spinner));
                        LinearLayout layoutWeek = ((LinearLayout) view.findViewById(R.id.layoutWeek));
                        layoutWeek.setVisibility(View.VISIBLE);

                        final LinearLayout descriptionLyt2 = ((LinearLayout) view.findViewById(R.id.descriptionLyt));
                        final PieChart donutGraph2 = (PieChart) view.findViewById(R.id.mpiechart);

                        JcPeriodDB jcPeriodDb2 = new JcPeriodDB(mContext);
                        OEDataRow jcPeriodRow2 = jcPeriodDb2.select(jcPeriodId);
                        tvMultiDate.setText(OEDate.getDisplayDay(jcPeriodRow2.getLocalDate("start_date") + " 00:00:00").substring(0,6) + "\n" + OEDate.getDisplayDay(jcPeriodRow2.getLocalDate("end_date") + " 00:00:00").substring(0,6));

                        descriptionLyt2.removeAllViews();
                        if (analysisObject.has("label")) tvMultiDonutHeading.setText(analysisObject.getString("label"));

                        if (analysisObject.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), null, mContext, jcPeriodId,0,0,null, retailer_id);
                        }

                        final JSONArray singleArray = analysisObject.getJSONArray("data");
                        // A one-element array lets the anonymous listener below replace the list,
                        // because captured locals must be effectively final.
                        final List<OEDataRow>[] multidonutData = new List[]{new ArrayList<>()};
                        String spinnerMappingKey = "";
                        String spinnerSelectedValue = "";
                        int total2 = 0;
                        final List<OEDataRow> multiGridDataRows = dataMap.get(analysisObject.getString("api"));
                        if (multiGridDataRows!=null && multiGridDataRows.size()>0 && multiGridDataRows.get(0).hasField("analysis_data")){
                            if (multiGridDataRows.get(0).getJSON("analysis_data") != null) {


                                List<SpinnerObject> listSpinnerItems = new ArrayList<>();

                                for (int filter = 0; filter < singleArray.length(); filter++) {
                                    JSONObject filterObject = singleArray.getJSONObject(filter);
                                    if (multiGridDataRows.get(0) != null) {
                                        String value = multiGridDataRows.get(0).getJSON("analysis_data").getString(filterObject.getString("key"));


                                        String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                        String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";
                                        String value_colour = filterObject.has("value_colour") ? filterObject.getString("value_colour") : "";
                                        String indicator_colour = filterObject.has("indicator_colour") ? filterObject.getString("indicator_colour") : "";

                                        // The "selection" item is not drawn. Its key names the
                                        // field that labels each spinner entry, and its value is
                                        // the one the first row holds.
                                        if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("selection")) {
                                            spinnerMappingKey = filterObject.getString("key");
                                            spinnerSelectedValue = value;
                                        } else {
                                            // Unlike donut_graph, the "total" item here is also
                                            // added as a slice and a legend row. With a total of
                                            // 200 it draws a slice of 100 percent next to the
                                            // others.
                                            if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("total")) {
                                                total2 = Integer.parseInt(value);
                                            }
                                            OEDataRow temp = new OEDataRow();
                                            temp.put("label", label);
                                            temp.put("label_colour", label_colour);
                                            temp.put("value_colour", value_colour);
                                            temp.put("value", value);
                                            temp.put("indicator_colour", indicator_colour);
                                            multidonutData[0].add(temp);

                                            View graph_item = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                            TextView indicator_color = (TextView) graph_item.findViewById(R.id.indicator_colour);
                                            TextView tvValue = (TextView) graph_item.findViewById(R.id.tvValue);
                                            TextView tvLabel = (TextView) graph_item.findViewById(R.id.tvLabel);
                                            tvLabel.setText(label);
                                            tvValue.setText(value);
                                            tvValue.setTextColor(Color.parseColor(value_colour));
                                            tvLabel.setTextColor(Color.parseColor(label_colour));
                                            indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                            descriptionLyt2.addView(graph_item);
                                        }

                                    }
                                }


                                final int[] selectionIndex = {0};
                                for (int ix = 0; ix < multiGridDataRows.size(); ix++) {
                                    // Each spinner entry is labelled by that row's value for the
                                    // selection key, with the row index as its id.
                                    listSpinnerItems.add(new SpinnerObject(ix, multiGridDataRows.get(ix).getJSON("analysis_data").getString(spinnerMappingKey)));
                                    if (spinnerSelectedValue.equals(multiGridDataRows.get(ix).getString(spinnerSelectedValue))) {
                                        selectionIndex[0] = ix;
                                    }
                                }
                                final List<SpinnerObject> finalListSpinner = listSpinnerItems;
                                final String finalSpinnerMappingKey = spinnerMappingKey;

                                ArrayAdapter<SpinnerObject> lstAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, finalListSpinner);
                                spinner.setAdapter(lstAdapter);
                                // The spinner starts on the first row unless the match above finds
                                // another index.
                                spinner.setSelection(selectionIndex[0]);


                                donutGraph2.setInnerPadding(79f);
                                donutGraph2.setInnerPaddingOutline(0);
                                // The first chart is drawn from row 0's values, whichever entry
                                // the spinner shows. The listener redraws for later picks.
                                for (OEDataRow row : multidonutData[0]) {
                                    float percentage = (row.getInt("value") / (float) total2) * 100;
                                    donutGraph2.addPieSlice(new PieModel(row.getString("label"), percentage, Color.parseColor(row.getString("indicator_colour"))));
                                }
                                donutGraph2.startAnimation();
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // Rebuild the legend and the chart from the rows matching the picked selection value
                                        descriptionLyt2.removeAllViews();
                                        donutGraph2.clearChart();
                                        multidonutData[0] = new ArrayList<>();
                                        // This local total2 hides the outer one and starts from 0
                                        // on every pick, so each redraw uses only the matched
                                        // rows' total.
                                        int total2 = 0;

                                        // Every row whose selection field equals the picked label
                                        // adds its items. If several rows match, all their items
                                        // are added and total2 comes from the last one.
                                        for (OEDataRow singleRow : multiGridDataRows) {

                                            // A JSONException stops only the current row. Items it
                                            // added before the failure stay, and later rows are
                                            // still processed.
                                            try {
                                                if (Objects.equals(finalListSpinner.get(position).getValue(), singleRow.getJSON("analysis_data").getString(finalSpinnerMappingKey))) {

                                                    for (int filter = 0; filter < singleArray.length(); filter++) {
                                                        JSONObject filterObject = singleArray.getJSONObject(filter);
                                                        String value = singleRow.getJSON("analysis_data").getString(filterObject.getString("key"));
                                                        String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                                        String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";
                                                        String value_colour = filterObject.has("value_colour") ? filterObject.getString("value_colour") : "";
                                                        String indicator_colour = filterObject.has("indicator_colour") ? filterObject.getString("indicator_colour") : "";

                                                        if (!(filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("selection"))) {

                                                            if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("total")) {
                                                                total2 = Integer.parseInt(value);
                                                            }
                                                            OEDataRow temp = new OEDataRow();
                                                            temp.put("label", label);
                                                            temp.put("label_colour", label_colour);
                                                            temp.put("value_colour", value_colour);
                                                            temp.put("value", value);
                                                            temp.put("indicator_colour", indicator_colour);
                                                            multidonutData[0].add(temp);

                                                            View graph_item = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                                            TextView indicator_color = (TextView) graph_item.findViewById(R.id.indicator_colour);
                                                            TextView tvValue = (TextView) graph_item.findViewById(R.id.tvValue);
                                                            TextView tvLabel = (TextView) graph_item.findViewById(R.id.tvLabel);
                                                            tvLabel.setText(label);
                                                            tvValue.setText(value);
                                                            tvValue.setTextColor(Color.parseColor(value_colour));
                                                            tvLabel.setTextColor(Color.parseColor(label_colour));
                                                            indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                                            descriptionLyt2.addView(graph_item);
                                                        }


                                                    }

                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        donutGraph2.setInnerPadding(79f);
                                        donutGraph2.setInnerPaddingOutline(0);
                                        for (OEDataRow row : multidonutData[0]) {
                                            float percentage = (row.getInt("value") / (float) total2) * 100;
                                            donutGraph2.addPieSlice(new PieModel(row.getString("label"), percentage, Color.parseColor(row.getString("indicator_colour"))));
                                        }
                                        donutGraph2.startAnimation();


                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });

                                // The multi donut card is added only when its api has rows with
                                // analysis_data.
                                containerLyt.addView(view);
                            }
                        }
                        break;

                }
            }
        }

    }
}
