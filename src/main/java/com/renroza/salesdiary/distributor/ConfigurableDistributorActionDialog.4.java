package com.renroza.salesdiary.distributor;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.renroza.salesdiary.base.widgets.LocationPicker;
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
 * Fragment that builds a distributor's analysis screen from analysisJson. Each top-level key
 * becomes one section card in containerLyt, and its view_mode picks how the card is drawn. Values
 * come from dataMap, which is keyed by api name.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {

    /**
     * Used both as the res_id filter for the last-updated report query and as the last argument of
     * every click redirection. It stays 0 unless set elsewhere.
     */
    private int distributorID = 0;

    TextView tvLastupdated;
    /**
     * Each value is a section config: view_mode, optional label/redirection/link_json, and usually
     * an "api" plus a "data" array of entries that name a "key" inside a row's analysis_data.
     */
    private JSONObject analysisJson;
    List<OEDataRow> apis;
    /**
     * Most modes read only the first row of a list. Multigrid and multi_donut_graph walk every
     * row, and multi_donut_graph lets the user pick a row through its spinner.
     */
    HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();
    LinearLayout containerLyt;
    LayoutInflater layoutInflater;
    ViewGroup viewGroup;

    /**
     * Sets the "Updated ..." label from the newest report of the first api, then rebuilds every
     * section in the order analysisJson.keys() yields them. JSONException from a required key and
     * ParseException from the timestamp propagate out. Any section not yet added when one is
     * thrown is never shown.
     */
    private void LoadAnalysis() throws Exception {
        int monthPeriodId = JcPeriodDB.getMonthPeriodId(mContext);

        // With no apis the label is cleared and no report query runs.
        if (apis.size() > 0) {
            // Newest first, so get(0) is the latest report for this distributor and the first api.
            List<OEDataRow> reports = new ReportsDB(mContext).selectRaw("res_id = " + distributorID + " and type = '" + apis.get(0).getString("api") + "' ", " Order by create_time desc");
            if (reports.size() > 0 && reports.get(0).hasField("last_updated")) {
                Calendar cal = Calendar.getInstance();
                String updatetime = reports.get(0).getString("last_updated");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                // A timestamp that does not match the pattern throws ParseException out of the
                // whole load.
                Date startDate = sdf.parse(updatetime);
                cal.setTime(startDate);
                if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                    Date d1 = startDate;
                    Date d2 = new Date();
                    long diff = d2.getTime() - d1.getTime();
                    // Integer division truncates: 150,000 ms gives 2, shown as "2 minutes ago".
                    // Anything up to 59 minutes stays in minutes.
                    long diffMinutes = diff / (60 * 1000);
                    String time = "";
                    if (diffMinutes <= 59) {
                        time = (int) diffMinutes + " minutes ago";
                    } else {
                        // 7,500,000 ms is 125 minutes, which truncates to 2 and shows "2 hours
                        // ago".
                        long diffHours = diff / (60 * 60 * 1000);
                        diffHours = diffHours % 24;
                        // The singular form is used only for exactly 1.
                        time = diffHours == 1 ? (int) diffHours + " hour ago" : (int) diffHours + " hours ago";
                    }
                    tvLastupdated.setText("Updated " + time);
                } else {
                    // Reports not from today's day of month show an absolute day-month-year time
                    // with a 12-hour clock and AM/PM marker.
                    SimpleDateFormat sdfs = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                    String sdfDate = sdfs.format(startDate);
                    tvLastupdated.setText("Updated " + sdfDate);
                }
            } else {
                tvLastupdated.setText("");
            }
        } else {
            tvLastupdated.setText("");
        }

        // An empty config returns without clearing containerLyt, so sections from an earlier call
        // stay visible.
        if (analysisJson.length() > 0) {
            containerLyt.removeAllViews();
            Iterator<String> iterator = analysisJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject optionobj = analysisJson.getJSONObject(key);
                // A section without view_mode gets an empty mode, which matches no case, so it is
                // skipped without error.
                String apitype = "";
                if (optionobj.has("view_mode")) {
                    apitype = optionobj.getString("view_mode");
                }
                switch (apitype) {
                    case "grid":
                        View gridView = layoutInflater.inflate(R.layout.analysis_grid_layout, viewGroup, false);
                        TextView tvGridHeading = gridView.findViewById(R.id.tvGridHeading);
                        RecyclerView customAnalysisGrid = gridView.findViewById(R.id.customAnalysisGrid);
                        LinearLayout redirectionLyt = gridView.findViewById(R.id.redirectionLyt);
                        if (optionobj.has("label")) {
                            tvGridHeading.setText(optionobj.getString("label"));
                        }
                        // "data" is required for grid. A missing array throws and aborts the
                        // remaining sections.
                        JSONArray jArr = optionobj.getJSONArray("data");

                        // The link_json, when present, is passed wrapped in a row. Without it the
                        // redirection gets null.
                        if (optionobj.has("redirection")) {
                            if (optionobj.has("link_json")) {
                                OEDataRow rptObject = new OEDataRow();
                                rptObject.put("link_json", optionobj.getString("link_json"));
                                CustomAnalysisPage.AddclickRedirection(gridView, optionobj.getString("redirection"), rptObject, mContext, monthPeriodId, 0, 0, null, distributorID);
                            } else {
                                CustomAnalysisPage.AddclickRedirection(gridView, optionobj.getString("redirection"), null, mContext, monthPeriodId, 0, 0, null, distributorID);
                            }
                            redirectionLyt.setVisibility(View.VISIBLE);
                        } else {
                            redirectionLyt.setVisibility(View.GONE);
                        }
                        // Two sources: a section-level "api" reads every cell from that api's
                        // first row, and without it each entry names its own api.
                        List<OEDataRow> dropDownData = new ArrayList<>();
                        if (optionobj.has("api")) {
                            List<OEDataRow> tempObj = dataMap.get(optionobj.getString("api"));
                            // In this path the card is added only when the api's first row has
                            // analysis_data, so a grid with no data is not shown at all.
                            if (tempObj != null && tempObj.size() > 0 && tempObj.get(0).hasField("analysis_data") && tempObj.get(0).getJSON("analysis_data") != null) {
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject childjson = jArr.getJSONObject(i);
                                    // Every configured key must exist in analysis_data. getString
                                    // throws JSONException otherwise.
                                    String gridValue = tempObj.get(0).getJSON("analysis_data").getString(childjson.getString("key"));
                                    // The substring keeps the dot, so length above 3 means three
                                    // or more decimals. "12.345" gives ".345" (length 4) and is
                                    // rounded, while "12.34" is kept as stored.
                                    if (gridValue.contains(".") && gridValue.substring(gridValue.indexOf(".")).length() > 3) {
                                        gridValue = "" + MathHelper.roundConfig(gridValue);
                                    }
                                    String gridLabel = childjson.has("label") ? childjson.getString("label") : "";
                                    String gridlabelColour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                    String gridvalueColour = childjson.has("value_colour") ? childjson.getString("value_colour") : "";
                                    String gridvalueType = childjson.has("value_type") ? childjson.getString("value_type") : "";
                                    OEDataRow rptObject = new OEDataRow();
                                    rptObject.put("label", gridLabel);
                                    rptObject.put("label_colour", gridlabelColour);
                                    rptObject.put("value_colour", gridvalueColour);
                                    rptObject.put("value", gridValue);
                                    rptObject.put("value_type", gridvalueType);
                                    dropDownData.add(rptObject);
                                }
                                containerLyt.addView(gridView);
                            }
                        } else {
                            // Entries without their own "api", or whose api has no rows, are
                            // dropped. Values here are not rounded.
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject childjson = jArr.getJSONObject(i);
                                if (childjson.has("api")) {
                                    List<OEDataRow> tempObj = dataMap.get(childjson.getString("api"));
                                    if (tempObj != null && tempObj.size() > 0 && tempObj.get(0).getJSON("analysis_data") != null) {
                                        String gridValue = tempObj.get(0).getJSON("analysis_data").getString(childjson.getString("key"));
                                        String gridLabel = childjson.has("label") ? childjson.getString("label") : "";
                                        String gridlabelColour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                        String gridvalueColour = childjson.has("value_colour") ? childjson.getString("value_colour") : "";
                                        String gridvalueType = childjson.has("value_type") ? childjson.getString("value_type") : "";
                                        OEDataRow rptObject = new OEDataRow();
                                        rptObject.put("label", gridLabel);
                                        rptObject.put("label_colour", gridlabelColour);
                                        rptObject.put("value_colour", gridvalueColour);
                                        rptObject.put("value", gridValue);
                                        rptObject.put("value_type", gridvalueType);
                                        dropDownData.add(rptObject);
                                    }
                                }
                            }
                            // Added even when no entry found data, so the heading and an empty
                            // grid still show.
                            containerLyt.addView(gridView);
                        }
                        CustomAnalysisGridAdapter customAnalysisGridAdapter = new CustomAnalysisGridAdapter(mContext, dropDownData, false);
                        customAnalysisGrid.setAdapter(customAnalysisGridAdapter);
                        // Cells are laid out four per row.
                        customAnalysisGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
                        customAnalysisGrid.setHasFixedSize(false);
                        customAnalysisGrid.setNestedScrollingEnabled(false);
                        customAnalysisGridAdapter.notifyDataSetChanged();
                        customAnalysisGridAdapter.setData(dropDownData);
                        break;
                    case "multigrid":
                        View multiLayout = layoutInflater.inflate(R.layout.analysis_multi_grid_layout, viewGroup, false);
                        TextView tvHeading = multiLayout.findViewById(R.id.tvHeading);
                        RecyclerView customAnalysisGrids = multiLayout.findViewById(R.id.customAnalysisGrid);
                        LinearLayout redirectionLayout = multiLayout.findViewById(R.id.redirectionLyt);
                        LinearLayout progressLyt = multiLayout.findViewById(R.id.progressLyt);
                        LinearLayout targetLyt = multiLayout.findViewById(R.id.targetLyt);
                        // Multigrid never shows the progress or target panels of its layout.
                        progressLyt.setVisibility(View.GONE);
                        targetLyt.setVisibility(View.GONE);
                        if (optionobj.has("label")) {
                            tvHeading.setText(optionobj.getString("label"));
                        }
                        if (optionobj.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(multiLayout, optionobj.getString("redirection"), null, mContext, monthPeriodId, 0, 0, null, distributorID);
                            redirectionLayout.setVisibility(View.VISIBLE);
                        } else {
                            redirectionLayout.setVisibility(View.GONE);
                        }
                        JSONArray multiJsonArr = optionobj.getJSONArray("data");
                        LinkedHashMap<String, List<OEDataRow>> multiRecyclerData = new LinkedHashMap<>();
                        // "api" is required here. getString throws if it is absent.
                        List<OEDataRow> multiGridDataRows = dataMap.get(optionobj.getString("api"));
                        if (multiGridDataRows != null && multiGridDataRows.size() > 0 && multiGridDataRows.get(0).hasField("analysis_data") && multiGridDataRows.get(0).getJSON("analysis_data") != null) {
                            // Each data row becomes one group. The row checks below apply per row,
                            // so a null row or one without analysis_data gives an empty group.
                            for (OEDataRow row : multiGridDataRows) {
                                List<OEDataRow> dropDownData_inner = new ArrayList<>();
                                String multigridHeading = "";
                                for (int i = 0; i < multiJsonArr.length(); i++) {
                                    JSONObject childjson = multiJsonArr.getJSONObject(i);
                                    if (row != null && row.hasField("analysis_data") && row.getJSON("analysis_data") != null) {
                                        String gridValue = row.getJSON("analysis_data").getString(childjson.getString("key"));
                                        String gridLabel = childjson.has("label") ? childjson.getString("label") : "";
                                        String gridlabelColour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                        String gridvalueColour = childjson.has("value_colour") ? childjson.getString("value_colour") : "";
                                        String gridvalueType = childjson.has("value_type") ? childjson.getString("value_type") : "";
                                        // An entry mapped to "heading" titles the group and is not
                                        // drawn as a cell.
                                        if (childjson.has("mapping_key") && Objects.equals(childjson.getString("mapping_key"), "heading")) {
                                            multigridHeading = gridValue;
                                        } else {
                                            String mapping_key = "";
                                            if (childjson.has("mapping_key")) {
                                                mapping_key = childjson.getString("mapping_key");
                                            }
                                            OEDataRow rptObject = new OEDataRow();
                                            rptObject.put("label", gridLabel);
                                            rptObject.put("label_colour", gridlabelColour);
                                            rptObject.put("value_colour", gridvalueColour);
                                            rptObject.put("mapping_key", mapping_key);
                                            rptObject.put("value", gridValue);
                                            rptObject.put("value_type", gridvalueType);
                                            dropDownData_inner.add(rptObject);
                                        }
                                    }
                                }
                                // LinkedHashMap keeps rows in order. Rows sharing a heading
                                // replace the earlier group's cells but keep its first position.
                                // Rows with no heading entry share the key "".
                                multiRecyclerData.put(multigridHeading, dropDownData_inner);
                            }
                            CustomAnalysisRecyclerViewAdapter customAnalysisRecyclerViewAdapter = new CustomAnalysisRecyclerViewAdapter(mContext, multiRecyclerData, null, "", monthPeriodId, 0, 0);
                            customAnalysisGrids.setAdapter(customAnalysisRecyclerViewAdapter);
                            customAnalysisGrids.setLayoutManager(new LinearLayoutManager(mContext));
                            customAnalysisGrids.setHasFixedSize(false);
                            customAnalysisGrids.setNestedScrollingEnabled(false);
                            customAnalysisRecyclerViewAdapter.notifyDataSetChanged();
                            customAnalysisRecyclerViewAdapter.setData(multiRecyclerData);
                            // The card is added only when the api has data.
                            containerLyt.addView(multiLayout);
                        }

                        break;
                    case "single":
                        View singleView = layoutInflater.inflate(R.layout.analysis_single_layout, viewGroup, false);
                        TextView tvlabel_single = singleView.findViewById(R.id.singleLabel);
                        TextView tvvalue_single = singleView.findViewById(R.id.singleValue);
                        // Unlike grid, a redirection here always receives a row, empty when there
                        // is no link_json.
                        if (optionobj.has("redirection")) {
                            OEDataRow rptObject = new OEDataRow();
                            if (optionobj.has("link_json")) {
                                rptObject.put("link_json", optionobj.getString("link_json"));
                            }
                            CustomAnalysisPage.AddclickRedirection(singleView, optionobj.getString("redirection"), rptObject, mContext, monthPeriodId, 0, 0, null, distributorID);
                        }
                        // "api" and, when data exists, "key" are required. A missing one throws.
                        List<OEDataRow> tempObj = dataMap.get(optionobj.getString("api"));
                        if (tempObj != null && tempObj.size() > 0 && tempObj.get(0).hasField("analysis_data") && tempObj.get(0).getJSON("analysis_data") != null) {
                            String single_value = tempObj.get(0).getJSON("analysis_data").getString(optionobj.getString("key"));
                            // Same rounding rule as the grid: three or more decimals trigger
                            // MathHelper.roundConfig.
                            if (single_value.contains(".") && single_value.substring(single_value.indexOf(".")).length() > 3) {
                                single_value = "" + MathHelper.roundConfig(single_value);
                            }
                            if (optionobj.has("value_type")) {
                                String value_typemode = optionobj.getString("value_type");
                                // Formatting by value_type is applied after rounding, to the
                                // rounded string.
                                String finalString = CustomAnalysisPage.getDisplayValue(mContext, single_value, value_typemode);
                                single_value = finalString;
                            }
                            String single_label = optionobj.has("label") ? optionobj.getString("label") : "";
                            if (optionobj.has("label_colour")) {
                                // Colours are applied only when configured. A value parseColor
                                // cannot read throws IllegalArgumentException.
                                tvlabel_single.setTextColor(Color.parseColor(optionobj.getString("label_colour")));
                            }
                            if (optionobj.has("value_colour")) {
                                tvvalue_single.setTextColor(Color.parseColor(optionobj.getString("value_colour")));
                            }
                            tvlabel_single.setText(single_label);
                            tvvalue_single.setText(single_value);
                        }
                        // Added even without data, in which case the layout's own label and value
                        // texts remain.
                        containerLyt.addView(singleView);
                        break;
                    case "donut_graph":
                        View viewDonut = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                        TextView tvDonutHeading = viewDonut.findViewById(R.id.tvDonutHeading);
                        TextView tvDate = viewDonut.findViewById(R.id.tvDate);

                        LinearLayout descriptionLyt = viewDonut.findViewById(R.id.descriptionLyt);
                        PieChart pieChart = viewDonut.findViewById(R.id.mpiechart);
                        JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
                        OEDataRow periodDisplay = jcPeriodDB.select(monthPeriodId);
                        // Shows the month period's start and end, one per line, keeping the first
                        // six characters of each formatted day. A shorter result would throw
                        // StringIndexOutOfBoundsException.
                        tvDate.setText(OEDate.getDisplayDay(periodDisplay.getLocalDate("start_date") + " 00:00:00").substring(0, 6) + "\n" + OEDate.getDisplayDay(periodDisplay.getLocalDate("end_date") + " 00:00:00").substring(0, 6));
                        descriptionLyt.removeAllViews();
                        if (optionobj.has("label")) {
                            tvDonutHeading.setText(optionobj.getString("label"));
                        }
                        if (optionobj.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(viewDonut, optionobj.getString("redirection"), null, mContext, monthPeriodId, 0, 0, null, distributorID);
                        }
                        // Denominator for every slice. It comes only from the entry mapped to
                        // "total".
                        int totalvalue = 0;
                        List<OEDataRow> donutdata = new ArrayList<OEDataRow>();
                        if (optionobj.has("api")) {
                            List<OEDataRow> donutDataRows = dataMap.get(optionobj.getString("api"));
                            JSONArray donutArr = optionobj.getJSONArray("data");
                            for (int i = 0; i < donutArr.length(); i++) {
                                JSONObject childJson = donutArr.getJSONObject(i);
                                if (donutDataRows != null && donutDataRows.size() > 0) {
                                    // If analysis_data holds a nested "data" object, values are
                                    // read from that object. Otherwise they are read from
                                    // analysis_data itself.
                                    final String dutValue = donutDataRows.get(0).getJSON("analysis_data").has("data") ? donutDataRows.get(0).getJSON("analysis_data").getJSONObject("data").getString(childJson.getString("key")) : donutDataRows.get(0).getJSON("analysis_data").getString(childJson.getString("key"));
                                    String dutLabel = childJson.has("label") ? childJson.getString("label") : "";
                                    String dutlabelColour = childJson.has("label_colour") ? childJson.getString("label_colour") : "";
                                    String dutvalueColour = childJson.has("value_colour") ? childJson.getString("value_colour") : "";
                                    String indicatorColor = childJson.has("indicator_colour") ? childJson.getString("indicator_colour") : "";
                                    // The total entry is not a slice, but it still gets a legend
                                    // row below like every other entry.
                                    if (childJson.has("mapping_key") && childJson.getString("mapping_key").equals("total")) {
                                        // The total must be an integer string. "12.5" or "" throws
                                        // NumberFormatException.
                                        totalvalue = Integer.parseInt(dutValue);
                                    } else {
                                        OEDataRow rptObject = new OEDataRow();
                                        rptObject.put("label", dutLabel);
                                        rptObject.put("label_colour", dutlabelColour);
                                        rptObject.put("value_colour", dutvalueColour);
                                        rptObject.put("value", dutValue);
                                        rptObject.put("indicator_colour", indicatorColor);
                                        donutdata.add(rptObject);
                                    }
                                    final View graphView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                    TextView textViewindicatorColor = graphView.findViewById(R.id.indicator_colour);
                                    TextView tvValueobjdonut = graphView.findViewById(R.id.tvValue);
                                    TextView tvLabelobjdonut = graphView.findViewById(R.id.tvLabel);
                                    tvLabelobjdonut.setText(dutLabel);
                                    tvValueobjdonut.setText(dutValue);
                                    // Missing colours become "", which parseColor cannot read.
                                    // Every legend entry therefore needs value_colour,
                                    // label_colour and indicator_colour.
                                    tvValueobjdonut.setTextColor(Color.parseColor(dutvalueColour));
                                    tvLabelobjdonut.setTextColor(Color.parseColor(dutlabelColour));
                                    Drawable mDrawable = textViewindicatorColor.getBackground();
                                    mDrawable.setTint(Color.parseColor(indicatorColor));
                                    descriptionLyt.addView(graphView);
                                }
                            }
                        } else {
                            // Per-entry apis: entries without "api" are skipped. The nested "data"
                            // lookup is not used in this path.
                            JSONArray donutArr = optionobj.getJSONArray("data");
                            for (int i = 0; i < donutArr.length(); i++) {
                                JSONObject childJson = donutArr.getJSONObject(i);
                                if (childJson.has("api")) {
                                    List<OEDataRow> donutDataRows = dataMap.get(childJson.getString("api"));
                                    if (donutDataRows != null && donutDataRows.size() > 0) {
                                        final String dutValue = donutDataRows.get(0).getJSON("analysis_data").getString(childJson.getString("key"));
                                        String dutLabel = childJson.has("label") ? childJson.getString("label") : "";
                                        String dutlabelColour = childJson.has("label_colour") ? childJson.getString("label_colour") : "";
                                        String dutvalueColour = childJson.has("value_colour") ? childJson.getString("value_colour") : "";
                                        String indicatorColor = childJson.has("indicator_colour") ? childJson.getString("indicator_colour") : "";
                                        if (childJson.has("mapping_key") && childJson.getString("mapping_key").equals("total")) {
                                            totalvalue = Integer.parseInt(dutValue);
                                        } else {
                                            OEDataRow rptObject = new OEDataRow();
                                            rptObject.put("label", dutLabel);
                                            rptObject.put("label_colour", dutlabelColour);
                                            rptObject.put("value_colour", dutvalueColour);
                                            rptObject.put("value", dutValue);
                                            rptObject.put("indicator_colour", indicatorColor);
                                            donutdata.add(rptObject);
                                        }
                                        final View graphView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                        TextView textViewindicatorColor = graphView.findViewById(R.id.indicator_colour);
                                        TextView tvValueobjdonut = graphView.findViewById(R.id.tvValue);
                                        TextView tvLabelobjdonut = graphView.findViewById(R.id.tvLabel);
                                        tvLabelobjdonut.setText(dutLabel);
                                        tvValueobjdonut.setText(dutValue);
                                        tvValueobjdonut.setTextColor(Color.parseColor(dutvalueColour));
                                        tvLabelobjdonut.setTextColor(Color.parseColor(dutlabelColour));
                                        Drawable mDrawable = textViewindicatorColor.getBackground();
                                        mDrawable.setTint(Color.parseColor(indicatorColor));
                                        descriptionLyt.addView(graphView);
                                    }
                                }
                            }
                        }

                        // A non-zero inner padding draws the pie as a ring.
                        pieChart.setInnerPadding(79);
                        pieChart.setInnerPaddingOutline(0);
                        for (Iterator<OEDataRow> iterator3 = donutdata.iterator(); iterator3.hasNext(); ) {
                            OEDataRow rptObject = iterator3.next();
                            // Each slice is its share of the total in percent: value 30 with total
                            // 120 gives 25.
                            pieChart.addPieSlice(new PieModel(rptObject.getString("label"), (rptObject.getInt("value") / (float) totalvalue) * 100, Color.parseColor(rptObject.getString("indicator_colour"))));
                        }
                        pieChart.startAnimation();
                        containerLyt.addView(viewDonut);
                        break;
                    case "progressbar":
                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent, so the root's layout_* attributes are not
                        // applied when it is added to containerLyt.
                        final LinearLayout progressBar = (LinearLayout) inflater.inflate(R.layout.analysis_progress_layout, null);
                        TextView tvProgressHeading = progressBar.findViewById(R.id.tvHeading);
                        TextView tvachievedval = progressBar.findViewById(R.id.tvAchieved);
                        TextView tvprogress = progressBar.findViewById(R.id.tvProgress);
                        TextView tvtargetval = progressBar.findViewById(R.id.tvTarget);
                        TextView tvachieveLbl = progressBar.findViewById(R.id.tvAchievedLabel);
                        TextView tvtargetLbl = progressBar.findViewById(R.id.tvTargetLabel);
                        ImageView indicator = progressBar.findViewById(R.id.indicator);
                        RoundCornerProgressBar progressEffect = (RoundCornerProgressBar) progressBar.findViewById(R.id.progress);
                        LinearLayout redirectionLyt_progress = progressBar.findViewById(R.id.redirectionLyt);

                        if (optionobj.has("label")) {
                            tvProgressHeading.setText(optionobj.getString("label"));
                        }
                        // "data" is required. Only entries with an "api" and a mapping_key of
                        // achieved or target affect the card, and all other entries are ignored.
                        JSONArray jArr_progressBar = optionobj.getJSONArray("data");

                        if (optionobj.has("redirection")) {
                            OEDataRow rptObject = new OEDataRow();
                            if (optionobj.has("link_json")) {
                                rptObject.put("link_json", optionobj.getString("link_json"));
                            }
                            CustomAnalysisPage.AddclickRedirection(progressBar, optionobj.getString("redirection"), rptObject, mContext, monthPeriodId, 0, 0, null, distributorID);
                            redirectionLyt_progress.setVisibility(View.VISIBLE);
                        } else {
                            redirectionLyt_progress.setVisibility(View.GONE);
                        }
                        float achieved = 0;
                        float target = 0;
                        for (int i = 0; i < jArr_progressBar.length(); i++) {
                            JSONObject childjson = jArr_progressBar.getJSONObject(i);
                            if (childjson.has("api")) {
                                List<OEDataRow> tempobj = dataMap.get(childjson.getString("api"));
                                if (tempobj != null && tempobj.size() > 0) {
                                    if (tempobj.get(0).hasField("analysis_data")) {
                                        String value = tempobj.get(0).getJSON("analysis_data").getString(childjson.getString("key"));
                                        String labelcolour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                        String labelStr = childjson.has("label") ? childjson.getString("label") : "";
                                        if (childjson.has("mapping_key")) {
                                            if (childjson.getString("mapping_key").equalsIgnoreCase("achieved")) {
                                                tvachievedval.setText(value);
                                                // The achieved and target values must parse as
                                                // floats. A non-numeric value throws
                                                // NumberFormatException.
                                                achieved = Float.parseFloat(value);
                                                if (!labelStr.equals("")) {
                                                    tvachieveLbl.setText(labelStr);
                                                }
                                                if (!labelcolour.equals("")) {
                                                    tvachieveLbl.setTextColor(Color.parseColor(labelcolour));
                                                }
                                                if (childjson.has("value_colour")) {
                                                    String valueColour = childjson.getString("value_colour");
                                                    tvachievedval.setTextColor(Color.parseColor(valueColour));
                                                }
                                            } else if (childjson.getString("mapping_key").equalsIgnoreCase("target")) {
                                                tvtargetval.setText(value);
                                                target = Float.parseFloat(value);
                                                if (!labelStr.equals("")) {
                                                    tvtargetLbl.setText(labelStr);
                                                }
                                                if (!labelcolour.equals("")) {
                                                    tvtargetLbl.setTextColor(Color.parseColor(labelcolour));
                                                }
                                                if (childjson.has("value_colour")) {
                                                    String valueColour = childjson.getString("value_colour");
                                                    tvtargetval.setTextColor(Color.parseColor(valueColour));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A percentage is shown only when both values are positive. Achieved 45
                        // against target 60 gives 75%, green with the like icon.
                        if (target > 0 && achieved > 0) {
                            // No upper cap: achieved 90 against target 60 gives 150.
                            Float actualpercentage = (float) achieved * 100 / target;
                            float progress = actualpercentage;
                            // Rounded to a whole percent for the label, so 66.6 shows "67%". The
                            // bar receives the unrounded value.
                            String progressCount = Math.round(progress) + "%";
                            tvprogress.setText(progressCount);
                            progressEffect.setProgress(progress);
                            progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                            // Thresholds: 75 and above is green with the like icon, 50 to below 75
                            // is yellow, and below 50 is red. The yellow set just above is the
                            // default these branches overwrite.
                            if (progress >= 75) {
                                tvprogress.setText(progressCount);
                                progressEffect.setProgress(progress);
                                indicator.setImageResource(R.drawable.ic_like);
                                tvprogress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                            } else if (progress >= 50) {
                                tvprogress.setText(progressCount);
                                progressEffect.setProgress(progress);
                                tvprogress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                            } else {
                                tvprogress.setText(progressCount);
                                progressEffect.setProgress(progress);
                                tvprogress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                            }
                        } else {
                            // A missing, zero or negative target or achieved value shows 0% in
                            // red.
                            tvprogress.setText("0%");
                            progressEffect.setProgress(0);
                            tvprogress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                            progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                        }

                        // The card is added when either value is positive. With only achieved set,
                        // the card appears but shows 0%.
                        if (target > 0 || achieved > 0) {
                            containerLyt.addView(progressBar);
                        }
                        break;
                    case "multi_donut_graph":
                        final View viewmulti_donut = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                        TextView tvHeading_mulidonut = viewmulti_donut.findViewById(R.id.tvDonutHeading);
                        TextView tvDate_multiDonut = viewmulti_donut.findViewById(R.id.tvDate);
                        final Spinner multidonutSpinner = viewmulti_donut.findViewById(R.id.spinner);
                        LinearLayout layoutWeek = viewmulti_donut.findViewById(R.id.layoutWeek);
                        layoutWeek.setVisibility(View.VISIBLE);
                        final LinearLayout multiDonutDescriptionLyt = viewmulti_donut.findViewById(R.id.descriptionLyt);
                        final PieChart multiDonutPieChart = viewmulti_donut.findViewById(R.id.mpiechart);
                        JcPeriodDB jcPeriodDB1 = new JcPeriodDB(mContext);
                        OEDataRow periodObjectDisplay = jcPeriodDB1.select(monthPeriodId);
                        tvDate_multiDonut.setText(OEDate.getDisplayDay(periodObjectDisplay.getLocalDate("start_date") + " 00:00:00").substring(0, 6)
                                + "\n" + OEDate.getDisplayDay(periodObjectDisplay.getLocalDate("end_date") + " 00:00:00").substring(0, 6));
                        multiDonutDescriptionLyt.removeAllViews();
                        if (optionobj.has("label")) {
                            tvHeading_mulidonut.setText(optionobj.getString("label"));
                        }
                        if (optionobj.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(viewmulti_donut, optionobj.getString("redirection"), null, mContext, monthPeriodId, 0, 0, null, distributorID);
                        }

                        final JSONArray multipleDonutArr = optionobj.getJSONArray("data");
                        // One-element holders so the spinner listener can replace the list and
                        // total after this method returns.
                        final List<OEDataRow>[] multidonutData = new List[]{new ArrayList()};
                        // Defaults to the first row when no row matches the selection value.
                        int selectedMultiDonutSpinner = 0;
                        final int[] totalvalueMulti = {0};
                        // "api" is required. getString throws if it is absent.
                        final List<OEDataRow> multiGridDataRows1 = dataMap.get(optionobj.getString("api"));
                        if (multiGridDataRows1 != null && multiGridDataRows1.size() > 0 && multiGridDataRows1.get(0).hasField("analysis_data") && multiGridDataRows1.get(0).getJSON("analysis_data") != null) {
                            List<SpinnerObject> spinnerObjectList = new ArrayList<>();
                            String spinnerValue = "", spinnerMappingKey = "";
                            for (int i = 0; i < multipleDonutArr.length(); i++) {
                                JSONObject childJson = multipleDonutArr.getJSONObject(i);
                                if (multiGridDataRows1.get(0) != null) {
                                    final String dutValue = multiGridDataRows1.get(0).getJSON("analysis_data").getString(childJson.getString("key"));
                                    String dutLabel = childJson.has("label") ? childJson.getString("label") : "";
                                    String dutlabelColour = childJson.has("label_colour") ? childJson.getString("label_colour") : "";
                                    String dutvalueColour = childJson.has("value_colour") ? childJson.getString("value_colour") : "";
                                    String indicatorColor = childJson.has("indicator_colour") ? childJson.getString("indicator_colour") : "";
                                    // The entry mapped to "selection" names the analysis_data key
                                    // that identifies each row. It supplies the spinner labels and
                                    // is never drawn.
                                    if (childJson.has("mapping_key") && childJson.getString("mapping_key").equals("selection")) {
                                        spinnerMappingKey = childJson.getString("key");
                                        spinnerValue = dutValue;
                                        continue;
                                    }
                                    // Unlike donut_graph, the total entry is also added as a slice
                                    // and a legend row here.
                                    if (childJson.has("mapping_key") && childJson.getString("mapping_key").equals("total")) {
                                        totalvalueMulti[0] = Integer.parseInt(dutValue);
                                    }
                                    OEDataRow rptObject = new OEDataRow();
                                    rptObject.put("label", dutLabel);
                                    rptObject.put("label_colour", dutlabelColour);
                                    rptObject.put("value_colour", dutvalueColour);
                                    rptObject.put("value", dutValue);
                                    rptObject.put("indicator_colour", indicatorColor);
                                    multidonutData[0].add(rptObject);

                                    final View graphView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                    TextView textViewindicatorColor = graphView.findViewById(R.id.indicator_colour);
                                    TextView tvValueobjdonut = graphView.findViewById(R.id.tvValue);
                                    TextView tvLabelobjdonut = graphView.findViewById(R.id.tvLabel);
                                    tvLabelobjdonut.setText(dutLabel);
                                    tvValueobjdonut.setText(dutValue);
                                    tvValueobjdonut.setTextColor(Color.parseColor(dutvalueColour));
                                    tvLabelobjdonut.setTextColor(Color.parseColor(dutlabelColour));
                                    Drawable mDrawable = textViewindicatorColor.getBackground();
                                    mDrawable.setTint(Color.parseColor(indicatorColor));
                                    multiDonutDescriptionLyt.addView(graphView);
                                }
                            }
                            // One spinner item per row, indexed by row position and labelled by
                            // that row's selection value. A row without analysis_data or the
                            // selection key throws.
                            for (int i = 0; i < multiGridDataRows1.size(); i++) {
                                spinnerObjectList.add(new SpinnerObject(i, multiGridDataRows1.get(i).getJSON("analysis_data").getString(spinnerMappingKey)));
                                if (spinnerValue.equals(multiGridDataRows1.get(i).getString(spinnerValue))) {
                                    selectedMultiDonutSpinner = i;
                                }
                            }
                            final List<SpinnerObject> spinnerObjects = spinnerObjectList;
                            final String finalSpinnerMappingKey = spinnerMappingKey;
                            multidonutSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spinnerObjects));
                            multidonutSpinner.setSelection(selectedMultiDonutSpinner);
                            // The first chart is drawn from the first row before any spinner
                            // callback.
                            multiDonutPieChart.setInnerPadding(79);
                            multiDonutPieChart.setInnerPaddingOutline(0);
                            for (Iterator<OEDataRow> iterator3 = multidonutData[0].iterator(); iterator3.hasNext(); ) {
                                OEDataRow rptObject = iterator3.next();
                                multiDonutPieChart.addPieSlice(new PieModel(rptObject.getString("label"), (rptObject.getInt("value") / (float) totalvalueMulti[0]) * 100, Color.parseColor(rptObject.getString("indicator_colour"))));
                            }
                            multiDonutPieChart.startAnimation();
                            multidonutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Legend, slices, data list and total are all reset so a new
                                    // selection never mixes with the previous row's entries.
                                    multiDonutDescriptionLyt.removeAllViews();
                                    multiDonutPieChart.clearChart();
                                    multidonutData[0] = new ArrayList();
                                    totalvalueMulti[0] = 0;
                                    for (OEDataRow multiRow : multiGridDataRows1) {
                                        try {
                                            // Every row whose selection value equals the chosen
                                            // item contributes. If several rows share that value,
                                            // their entries accumulate and the last row's total is
                                            // used.
                                            if (Objects.equals(spinnerObjects.get(i).getValue(), multiRow.getJSON("analysis_data").getString(finalSpinnerMappingKey))) {
                                                for (int k = 0; k < multipleDonutArr.length(); k++) {
                                                    JSONObject childjson = multipleDonutArr.getJSONObject(k);
                                                    final String dutValue = multiRow.getJSON("analysis_data").getString(childjson.getString("key"));
                                                    String dutLabel = childjson.has("label") ? childjson.getString("label") : "";
                                                    String dutlabelColour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                                    String dutvalueColour = childjson.has("value_colour") ? childjson.getString("value_colour") : "";
                                                    String indicatorColor = childjson.has("indicator_colour") ? childjson.getString("indicator_colour") : "";
                                                    if (childjson.has("mapping_key") && childjson.getString("mapping_key").equals("selection")) {
                                                        // Skipped before any view is built, matching the
                                                        // initial draw.
                                                        continue;
                                                    }
                                                    if (childjson.has("mapping_key") && childjson.getString("mapping_key").equals("total")) {
                                                        totalvalueMulti[0] = Integer.parseInt(dutValue);
                                                    }
                                                    OEDataRow rptObject = new OEDataRow();
                                                    rptObject.put("label", dutLabel);
                                                    rptObject.put("label_colour", dutlabelColour);
                                                    rptObject.put("value_colour", dutvalueColour);
                                                    rptObject.put("value", dutValue);
                                                    rptObject.put("indicator_colour", indicatorColor);
                                                    multidonutData[0].add(rptObject);

                                                    final View graphView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                                    TextView textViewindicatorColor = graphView.findViewById(R.id.indicator_colour);
                                                    TextView tvValueobjdonut = graphView.findViewById(R.id.tvValue);
                                                    TextView tvLabelobjdonut = graphView.findViewById(R.id.tvLabel);
                                                    tvLabelobjdonut.setText(dutLabel);
                                                    tvValueobjdonut.setText(dutValue);
                                                    tvValueobjdonut.setTextColor(Color.parseColor(dutvalueColour));
                                                    tvLabelobjdonut.setTextColor(Color.parseColor(dutlabelColour));
                                                    Drawable mDrawable = textViewindicatorColor.getBackground();
                                                    mDrawable.setTint(Color.parseColor(indicatorColor));
                                                    multiDonutDescriptionLyt.addView(graphView);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Padding is reapplied on every redraw, matching the initial
                                    // setup.
                                    multiDonutPieChart.setInnerPadding(79);
                                    multiDonutPieChart.setInnerPaddingOutline(0);
                                    for (OEDataRow rptObject : multidonutData[0]) {
                                        multiDonutPieChart.addPieSlice(new PieModel(rptObject.getString("label"), (rptObject.getInt("value") / (float) totalvalueMulti[0]) * 100, Color.parseColor(rptObject.getString("indicator_colour"))));
                                    }
                                    multiDonutPieChart.startAnimation();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                            // The card is added only when the api has data.
                            containerLyt.addView(viewmulti_donut);
                        }

                        break;
                    case "link":
                        final OEDataRow reportObject = new OEDataRow();
                        // label, type and value are required for links. A missing one throws and
                        // aborts the remaining sections.
                        reportObject.put("name", optionobj.getString("label"));
                        reportObject.put("type", optionobj.getString("type"));
                        reportObject.put("value", optionobj.getString("value"));
                        if (optionobj.has("desc")) {
                            reportObject.put("desc", optionobj.getString("desc"));
                        }
                        if (optionobj.has("params")) {
                            reportObject.put("params", optionobj.getString("params"));
                        }
                        if (optionobj.has("icon_url")) {
                            reportObject.put("icon_url", optionobj.getString("icon_url"));
                        }

                        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent, like the progress card, so root layout_*
                        // attributes are ignored.
                        final View vie = vi.inflate(R.layout.reports_list_item, null);
                        TextView nameView = vie.findViewById(R.id.reportName);
                        TextView typeView = vie.findViewById(R.id.reportType);
                        TextView reportdesc = vie.findViewById(R.id.report_description);

                        ImageView icon = vie.findViewById(R.id.reportImage);
                        nameView.setText(optionobj.getString("label"));
                        typeView.setText(optionobj.getString("type"));
                        if (optionobj.has("desc")) {
                            reportdesc.setVisibility(View.VISIBLE);
                            reportdesc.setText(optionobj.getString("desc"));
                        } else {
                            reportdesc.setVisibility(View.GONE);
                        }
                        if (optionobj.has("icon_url")) {
                            // The icon is fetched by AnalyticsFragment.DownloadImageTask into the
                            // given ImageView. Without icon_url the image view is hidden.
                            new AnalyticsFragment.DownloadImageTask(icon).execute(optionobj.getString("icon_url"));
                        } else {
                            icon.setVisibility(View.GONE);
                        }

                        // The redirection type is always "link", and reportObject carries the
                        // name, type, value and optional desc, params and icon_url.
                        CustomAnalysisPage.AddclickRedirection(vie, "link", reportObject, mContext, monthPeriodId, 0, 0, null, distributorID);
                        containerLyt.addView(vie);
                        break;
                }
            }

        }
    }

}
