package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceCalendar;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrattendance.TeamAttendance;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.util.MathHelper;
import com.github.lzyzsd.circleprogress.ArcProgress;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home dashboard fragment. It fills the "my plan" summary card with visit counts, target progress,
 * today's schedule target and attendance.
 */
public class ScheduleFragment extends BaseFragment {
    private Context context;
    private int userid;
    OEUser userdata = null;
    TextView txvTcLabel, txvVcLabel, txvPcLabel, txvZoLabel, txvNvLabel, tvLastupdated,txvMTDLabel;
    TextView txvTc, txvVc, txvPc, txvZs, txvNv, txvMTD, mtdTarget, mtdAchievement;
    TextView attendancePresentDays, attendanceTotalDays, txvAttendance;
    TextView txvTodaysTarget, txvTodaysAchievement;
    LinearLayout summaryCard, attendanceLyt, attendanceCard;
    LinearLayout productivityCard, retailerVisitCard, todaysTargetLyt;
    RoundCornerProgressBar  progressTodaysTarget;
    ArcProgress mtd_progress,attendace_progress;
    LinearLayout firstLyt, secondLyt, thirdLyt, fourthLyt, fifthLyt;
    ImageView listItemIndicator;
    /**
     * When set, the summary shows retailer coverage from no-sale analytics instead of outlet and
     * revenue figures, and hides today's target row.
     */
    private boolean feature_nosales = false;
    /**
     * When set, today's schedule target row stays hidden even when there is data for it.
     */
    boolean hideScheduleTarget;

    // This section loads or refreshes the data shown on the home dashboard.
    private void loadMySummaryCard() throws Exception {
        // The card is hidden first and made visible only at the end. Any exception (JSON key
        // missing, bad colour, unparsable date or number) leaves the method, so the card stays
        // hidden unless every step succeeds.
        summaryCard.setVisibility(View.GONE);
        if(!ModulesConfig.IsInstalled("feature_hide_myplan_summary", mContext)) {
            ResUsersDB userdb = new ResUsersDB(context);
            userdb.select(userdata.getUserId().intValue());
            ApplicationDB applicationDB = new ApplicationDB(mContext);
            List<OEDataRow> applicationList = applicationDB.select();
            boolean analysisView = false;
            // First pass: does any analysis module ask for the "myplan_summary_details" view? If
            // one does, the whole summary is driven by config_json; otherwise the built-in layout
            // further down is used.
            if(applicationList.size() > 0) {
                if(applicationList.get(0).hasField("config_json")) {
                    if(applicationList.get(0).getJSON("config_json").has("analysis")) {
                        JSONObject analysisJSON = applicationList.get(0).getJSON("config_json").getJSONObject("analysis");
                        if (analysisJSON.length() > 0) {
                            List<String> list = new ArrayList<>();
                            Iterator iterator = analysisJSON.keys();
                            while (iterator.hasNext()) {
                                JSONObject moduleData = analysisJSON.getJSONObject(iterator.next().toString());
                                if (moduleData.has("view_mode"))
                                    if (moduleData.getString("view_mode").equalsIgnoreCase("myplan_summary_details"))
                                        analysisView = true;
                            }
                        }
                    }
                }
            }
            // The list's toString "[3, 7, 12]" becomes "3, 7, 12", which is spliced into the SQL
            // IN (...) clauses below.
            String memberIds = userdb.getMembersList().toString().replace("[", "").replace("]", "");
            // Second pass: each configured module is rendered by its view_mode,
            // "myplan_summary_details" for the counts card and "myplan_summary_coverage" for the
            // progress card.
            if(analysisView) {
                JSONObject jsonObject1 = applicationList.get(0).getJSON("config_json").getJSONObject("analysis");
                if (jsonObject1.length() > 0) {
                    // In the config-driven layout all five rows start hidden. A row becomes
                    // visible only when a data entry maps to it with mapping_key "first" through
                    // "fifth". Entries with other keys are ignored.
                    firstLyt.setVisibility(View.GONE);
                    secondLyt.setVisibility(View.GONE);
                    thirdLyt.setVisibility(View.GONE);
                    fourthLyt.setVisibility(View.GONE);
                    fifthLyt.setVisibility(View.GONE);
                    Iterator iterator = jsonObject1.keys();
                    while (iterator.hasNext()) {
                        JSONObject moduleData = jsonObject1.getJSONObject(iterator.next().toString());
                        if (moduleData.has("view_mode")) {
                            if (moduleData.getString("view_mode").equalsIgnoreCase("myplan_summary_details")) {
                                if (moduleData.has("label"))
                                    txvTcLabel.setText(moduleData.getString("label"));
                                JSONArray valuesArray = moduleData.getJSONArray("data");
                                // The redirection opens the configured report for the current
                                // month period and the user's default team.
                                if (moduleData.has("redirection"))
                                    CustomAnalysisPage.AddclickRedirection(retailerVisitCard, moduleData.getString("redirection"), null, mContext,
                                            JcPeriodDB.getMonthPeriodId(context),
                                            userid, OEUser.current(context).getDefaultTeam(), null);
                                if (moduleData.has("api")) {
                                    ReportsDB reportsDB = new ReportsDB(context);
                                    List<OEDataRow> analysisJData = reportsDB.selectRaw("type = '" + moduleData.getString("api") + "'", " Order by create_time desc");
                                    if (analysisJData != null && analysisJData.size() > 0
                                            && analysisJData.get(0).hasField("analysis_data")
                                            && analysisJData.get(0).getJSON("analysis_data") != null) {
                                        for (int i = 0; i < valuesArray.length(); i++) {
                                            JSONObject inobj = valuesArray.getJSONObject(i);
                                            // Each data entry's "key" must exist in analysis_data,
                                            // or getString throws. Only the newest report row,
                                            // ordered by create_time desc, is read.
                                            String fValue = analysisJData.get(0).getJSON("analysis_data").getString(inobj.getString("key"));
                                            // Values with more than two decimals are rounded.
                                            // "12.345" gives ".345", which has length 4, so it is
                                            // rounded. "12.34" gives length 3 and is kept as is.
                                            if (fValue.contains(".") && fValue.substring(fValue.indexOf(".")).length() > 3)
                                                fValue = "" + MathHelper.roundConfig(fValue);
                                            String valuelabel = "", labelColor = "", valueColor = "";
                                            if (inobj.has("label"))
                                                valuelabel = inobj.getString("label");
                                            if (inobj.has("label_colour"))
                                                labelColor = inobj.getString("label_colour");
                                            if (inobj.has("value_colour"))
                                                valueColor = inobj.getString("value_colour");
                                            if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("first")) {
                                                txvTcLabel.setText(valuelabel);
                                                txvTc.setText(fValue);
                                                // value_colour and label_colour default to an empty
                                                // string when absent. Color.parseColor throws on
                                                // that, which ends the whole method. Every mapped
                                                // entry therefore needs both colours.
                                                txvTc.setTextColor(Color.parseColor(valueColor));
                                                txvTcLabel.setTextColor(Color.parseColor(labelColor));
                                                firstLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("second")) {
                                                txvVcLabel.setText(valuelabel);
                                                txvVc.setText(fValue);
                                                txvVc.setTextColor(Color.parseColor(valueColor));
                                                txvVcLabel.setTextColor(Color.parseColor(labelColor));
                                                secondLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("third")) {
                                                txvPcLabel.setText(valuelabel);
                                                txvPc.setText(fValue);
                                                txvPc.setTextColor(Color.parseColor(valueColor));
                                                txvPcLabel.setTextColor(Color.parseColor(labelColor));
                                                thirdLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("fourth")) {
                                                txvZoLabel.setText(valuelabel);
                                                txvZs.setText(fValue);
                                                txvZs.setTextColor(Color.parseColor(valueColor));
                                                txvZoLabel.setTextColor(Color.parseColor(labelColor));
                                                fourthLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("fifth")) {
                                                txvNvLabel.setText(valuelabel);
                                                txvNv.setText(fValue);
                                                txvNv.setTextColor(Color.parseColor(valueColor));
                                                txvNvLabel.setTextColor(Color.parseColor(labelColor));
                                                fifthLyt.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } else {
                                        // With no usable report, the configured labels and colours
                                        // still show, each with a value of "0".
                                        for (int i = 0; i < valuesArray.length(); i++) {
                                            JSONObject inobj = valuesArray.getJSONObject(i);
                                            String valuelabel = "", labelColor = "", valueColor = "";
                                            if (inobj.has("label"))
                                                valuelabel = inobj.getString("label");
                                            if (inobj.has("label_colour"))
                                                labelColor = inobj.getString("label_colour");
                                            if (inobj.has("value_colour"))
                                                valueColor = inobj.getString("value_colour");
                                            if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("first")) {
                                                txvTcLabel.setText(valuelabel);
                                                txvTc.setText("0");
                                                txvTc.setTextColor(Color.parseColor(valueColor));
                                                txvTcLabel.setTextColor(Color.parseColor(labelColor));
                                                firstLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("second")) {
                                                txvVcLabel.setText(valuelabel);
                                                txvVc.setText("0");
                                                txvVc.setTextColor(Color.parseColor(valueColor));
                                                txvVcLabel.setTextColor(Color.parseColor(labelColor));
                                                secondLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("third")) {
                                                txvPcLabel.setText(valuelabel);
                                                txvPc.setText("0");
                                                txvPc.setTextColor(Color.parseColor(valueColor));
                                                txvPcLabel.setTextColor(Color.parseColor(labelColor));
                                                thirdLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("fourth")) {
                                                txvZoLabel.setText(valuelabel);
                                                txvZs.setText("0");
                                                txvZs.setTextColor(Color.parseColor(valueColor));
                                                txvZoLabel.setTextColor(Color.parseColor(labelColor));
                                                fourthLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("fifth")) {
                                                txvNvLabel.setText(valuelabel);
                                                txvNv.setText("0");
                                                txvNv.setTextColor(Color.parseColor(valueColor));
                                                txvNvLabel.setTextColor(Color.parseColor(labelColor));
                                                fifthLyt.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            } else if (moduleData.has("view_mode") && moduleData.getString("view_mode").equalsIgnoreCase("myplan_summary_coverage")) {
                                if (moduleData.has("label"))
                                    txvMTDLabel.setText(moduleData.getString("label"));
                                JSONArray valuesArray = moduleData.getJSONArray("data");
                                if (moduleData.has("redirection"))
                                    CustomAnalysisPage.AddclickRedirection(productivityCard, moduleData.getString("redirection"), null, mContext,
                                            JcPeriodDB.getMonthPeriodId(context),
                                            userid, OEUser.current(context).getDefaultTeam(), null);
                                // Target and achievement stay 0 if there is no "api" or no report
                                // data. The coverage card then shows 0% in red.
                                float target = 0, achievement = 0;
                                if (moduleData.has("api")) {
                                    ReportsDB reportsDB = new ReportsDB(context);
                                    List<OEDataRow> analysisJData = reportsDB.selectRaw("type = '" + moduleData.getString("api") + "'", " Order by create_time desc");
                                    if (analysisJData != null && analysisJData.size() > 0) {
                                        String lastUpdated = analysisJData.get(0).getString("last_updated");
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                                        Date date = formatter.parse(lastUpdated);
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(date);
                                        Calendar cals = Calendar.getInstance();
                                        // A report dated today shows a relative age; any other day
                                        // shows the full timestamp. Example: 45 minutes gives "45
                                        // minutes ago". 150 minutes gives 150/60 = 2 (mod 24), so
                                        // "2 hours ago".
                                        if (cal.get(Calendar.DAY_OF_MONTH) == cals.get(Calendar.DAY_OF_MONTH)) {
                                            long diff = new Date().getTime() - date.getTime();
                                            long diffMinutes = diff / (60 * 1000L);
                                            String lastupdated = "";
                                            if (diffMinutes <= 59)
                                                lastupdated = diffMinutes + " minutes ago";
                                            else {
                                                long diffHours = diff / (60 * 60 * 1000L) % 24;
                                                if (diffHours == 1)
                                                    lastupdated = diffHours + " hour ago";
                                                else
                                                    lastupdated = diffHours + " hours ago";
                                            }
                                            tvLastupdated.setText("Updated " + lastupdated);
                                        } else {
                                            SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                                            String updatedTime = formatter1.format(date);
                                            tvLastupdated.setText("Updated " + updatedTime);
                                        }
                                    }
                                    if (analysisJData != null && analysisJData.size() > 0
                                            && analysisJData.get(0).hasField("analysis_data")
                                            && analysisJData.get(0).getJSON("analysis_data") != null) {
                                        for (int i = 0; i < valuesArray.length(); i++) {
                                            JSONObject inobj = valuesArray.getJSONObject(i);
                                            String fValue = analysisJData.get(0).getJSON("analysis_data").getString(inobj.getString("key"));
                                            if (fValue.contains(".") && fValue.substring(fValue.indexOf(".")).length() > 3)
                                                fValue = "" + MathHelper.roundConfig(fValue);
                                            String valuelabel = "", labelColor = "", valueColor = "", valueType = "";
                                            if (inobj.has("label"))
                                                valuelabel = inobj.getString("label");
                                            if (inobj.has("label_colour"))
                                                labelColor = inobj.getString("label_colour");
                                            if (inobj.has("value_colour"))
                                                valueColor = inobj.getString("value_colour");
                                            if (inobj.has("value_type"))
                                                valueType = inobj.getString("value_type");
                                            if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("target")) {
                                                mtdTarget.setText(CustomAnalysisPage.getDisplayValue(context, fValue, valueType));
                                                mtdTarget.setTextColor(Color.parseColor(valueColor));
                                                // fValue must parse as a float, or the method
                                                // aborts. The mapping keys "target" and "achieved"
                                                // feed the percentage below.
                                                target = Float.parseFloat(fValue);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("achieved")) {
                                                mtdAchievement.setText(CustomAnalysisPage.getDisplayValue(context, fValue, valueType));
                                                mtdAchievement.setTextColor(Color.parseColor(valueColor));
                                                achievement = Float.parseFloat(fValue);
                                            }
                                        }
                                    }
                                }
                                float percent = 0;
                                if (target > 0)
                                    percent = (achievement * 100) / target;
                                if (percent > 100)
                                    mtd_progress.setProgress(100);
                                else
                                    mtd_progress.setProgress((int) percent);
                                // The text shows the uncapped percentage, while the arc above is
                                // capped at 100.
                                txvMTD.setText((int) percent + "%");
                                if (percent > 80) {
                                    txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                    mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                                    mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                } else if (percent > 50) {
                                    txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                    mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                                    mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                } else {
                                    txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                    mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                                    mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                }
                            }
                        }
                    }
                }
            }
            else{
                // Built-in layout, used when no module requests the details view.
                double percent = 0;
                txvTcLabel.setText(LabelConfigModel.Retailer + "s : ");
                if (feature_nosales) {
                    //coverage
                    ReportsDB reportsDB = new ReportsDB(context);
                    // OEDate.getLocalDay() must use the same yyyy-MM-dd form that strftime
                    // produces, or no rows match.
                    List<OEDataRow> no_sales = reportsDB.selectRaw("type in ('noSaleAnalyticsRecord', 'master') and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                    Calendar cal = Calendar.getInstance();
                    Calendar cals = Calendar.getInstance();
                    if (no_sales.size() > 0) {
                        // Every matching row rewrites the label, so the last row's timestamp is
                        // the one shown.
                        for (OEDataRow row : no_sales) {
                            String lastUpdated = row.getString("last_updated");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                            Date date = formatter.parse(lastUpdated);
                            cal.setTime(date);
                            if (cal.get(Calendar.DAY_OF_MONTH) == cals.get(Calendar.DAY_OF_MONTH)) {
                                long diff = new Date().getTime() - date.getTime();
                                long diffMinutes = diff / (60 * 1000);
                                String lastupdated = "";
                                if (diffMinutes <= 59)
                                    lastupdated = diffMinutes + " minutes ago";
                                else {
                                    long diffHours = diff / (60 * 60 * 1000) % 24;
                                    if (diffHours == 1)
                                        lastupdated = diffHours + " hour ago";
                                    else
                                        lastupdated = diffHours + " hours ago";
                                }
                                tvLastupdated.setText("Updated " + lastupdated);
                            } else {
                                SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                                String updatedTime = formatter1.format(date);
                                tvLastupdated.setText("Updated " + updatedTime);
                            }
                        }
                    } else tvLastupdated.setText("");
                    if (no_sales.size() > 0) {
                        int total_calls = 0, retail_cov = 0;
                        // Figures come from the first matching row only. Its analysis_data must
                        // contain results.master and results.market_visit objects, or
                        // getJSONObject throws.
                        String analysis_data = no_sales.get(0).getString("analysis_data");
                        JSONObject jsonObject = new JSONObject(analysis_data);
                        JSONObject results = jsonObject.getJSONObject("results");
                        JSONObject masters = results.getJSONObject("master");
                        JSONObject market_visit = results.getJSONObject("market_visit");
                        // The server may send total_calls as the string "null"; that case keeps 0.
                        if (market_visit.has("total_calls") && !market_visit.getString("total_calls").equalsIgnoreCase("null"))
                            total_calls = market_visit.getInt("total_calls");
                        if (masters.has("retail_cov"))
                            retail_cov = masters.getInt("retail_cov");
                        int percent_ = 0;
                        if (retail_cov > 0)
                            percent_ = (total_calls * 100) / retail_cov;
                        if (percent_ > 80) {
                            txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                            mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                            mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        } else if (percent_ > 50) {
                            txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                            mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                            mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        } else {
                            txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                            mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                            mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        }
                        // The arc stops at 100, and the text is capped at 1000% on the next lines.
                        if (percent_ > 100)
                            mtd_progress.setProgress(100);
                        else
                            mtd_progress.setProgress(percent_);
                        if (percent_ > 1000)
                            percent_ = 1000;
                        txvMTD.setText(percent_ + "%");
                        mtdTarget.setText("" + retail_cov);
                        mtdAchievement.setText("" + total_calls);
                        txvTc.setText("" + retail_cov);
                        txvVcLabel.setText("Physical : ");
                        txvPcLabel.setText("Virtual : ");
                        txvMTDLabel.setText("Coverage");
                        txvZoLabel.setText("Incomplete : ");
                        int phy_calls = 0, Vc = 0, Ic = 0, phy_inc_call = 0, PC = 0;
                        if (market_visit.has("phy_call"))
                            phy_calls = market_visit.getInt("phy_call");
                        txvVc.setText("" + phy_calls);
                        if (market_visit.has("verified_vc"))
                            Vc = market_visit.getInt("verified_vc");
                        if (market_visit.has("unverified_vc"))
                            PC = market_visit.getInt("unverified_vc");
                        if (market_visit.has("inc_vc"))
                            Ic = market_visit.getInt("inc_vc");
                        if (market_visit.has("phy_inc_call"))
                            phy_inc_call = market_visit.getInt("phy_inc_call");
                        txvPc.setText("" + Vc);
                        txvZs.setText("" + phy_inc_call);
                        // Not visited is covered retailers minus every kind of call, floored at 0.
                        // Example: 60 - (30 + 10 + 5 + 3) = 12.
                        int nv = retail_cov - (phy_calls + Vc + PC + Ic);
                        if (nv > 0)
                            txvNv.setText("" + nv);
                        else
                            txvNv.setText("0");
                        retailerVisitCard.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) throws Exception {
                                new AppScope(mContext).main().startChildFragment(new VisitedRetailerList(), null, true);
                            }
                        });
                    }
                    // This hide can be undone below, because the module_manage_team block runs
                    // afterwards and may show todaysTargetLyt again.
                    todaysTargetLyt.setVisibility(View.GONE);
                } else {
                    Calendar cal = Calendar.getInstance();
                    Calendar cals = Calendar.getInstance();
                    ReportsDB reportsDB = new ReportsDB(mContext);
                    // Only the newest beat or outlet summary row is used for the last-updated
                    // label.
                    List<OEDataRow> beat_summary = reportsDB.selectRaw("type in ('beat_summary','outlet_summary') order by id DESC limit 1");
                    if (beat_summary.size() > 0) {
                        for (OEDataRow row : beat_summary) {
                            String lastUpdated = row.getString("last_updated");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                            Date date = formatter.parse(lastUpdated);
                            cal.setTime(date);
                            if (cal.get(Calendar.DAY_OF_MONTH) == cals.get(Calendar.DAY_OF_MONTH)) {
                                long diff = new Date().getTime() - date.getTime();
                                long diffMinutes = diff / (60 * 1000);
                                String lastupdated = "";
                                if (diffMinutes <= 59)
                                    lastupdated = diffMinutes + " minutes ago";
                                else {
                                    long diffHours = diff / (60 * 60 * 1000) % 24;
                                    if (diffHours == 1)
                                        lastupdated = diffHours + " hour ago";
                                    else
                                        lastupdated = diffHours + " hours ago";
                                }
                                tvLastupdated.setText("Updated " + lastupdated);
                            } else {
                                SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                                String updatedTime = formatter1.format(date);
                                tvLastupdated.setText("Updated " + updatedTime);
                            }
                        }
                    } else tvLastupdated.setText("");
                    List<OEDataRow> outlet_summary = new ReportsDB(getActivity()).selectRaw("type = 'outlet_summary'");
                    int tc = 0, vc = 0, pc = 0, Nv = 0,  zo = 0;
                    if (outlet_summary.size() > 0) {
                        // If several outlet_summary rows exist, the last row's counts win.
                        for (OEDataRow row : outlet_summary) {
                            String analysis_data = row.getString("analysis_data");
                            JSONObject jsonObject = new JSONObject(analysis_data);
                            tc = jsonObject.getInt("tc");
                            pc = jsonObject.getInt("pc");
                            vc = jsonObject.getInt("vc");
                            Nv = jsonObject.getInt("nv");
                            zo = jsonObject.getInt("zo");
                        }
                    }
                    retailerVisitCard.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            new AppScope(mContext).main().startChildFragment(new VisitedRetailerList(), null, true);
                        }
                    });
                    List<OEDataRow> monthly_secondary = new ReportsDB(context).selectRaw("type = 'monthly_secondary' order by id DESC limit 1");
                    int monthly_target = 0, monthly_revenue = 0;
                    if (monthly_secondary.size() > 0) {
                        for (OEDataRow row : monthly_secondary) {
                            String analysis_data = row.getString("analysis_data");
                            JSONArray outlet_array = new JSONArray(analysis_data);
                            // analysis_data here is a JSON array, and only its first element is
                            // read.
                            JSONObject summary_obj = outlet_array.getJSONObject(0);
                            monthly_revenue = summary_obj.getInt("monthly_revenue");
                            monthly_target = summary_obj.getInt("monthly_target");
                        }
                    }
                    txvTc.setText("" + tc);
                    txvVc.setText("" + vc);
                    txvPc.setText("" + pc);
                    txvZoLabel.setText(LabelConfigModel.SecondaryZeroOrder + " : ");
                    // Negative counts from the report are shown as 0.
                    if(Nv > 0)
                        txvNv.setText("" + Nv);
                    else txvNv.setText("0");
                    if(zo > 0)
                        txvZs.setText(""+zo);
                    else txvZs.setText("0");
                    fourthLyt.setVisibility(View.VISIBLE);
                    int month_pid = JcPeriodDB.getMonthPeriodId(context);
                    // Secondary targets for all team members in the current month period. Columns
                    // 1 and 2 are the sums; column 0 is the count.
                    String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + month_pid + " and target_type = 'secondary' and salesman_id in (" + memberIds + ")";
                    TargetMasterDB target_master = new TargetMasterDB(getActivity());
                    Cursor cursor = target_master.RawQuery(query);
                    double target = 0;
                    double achievement = 0;
                    if (cursor.moveToFirst()) {
                        // getInt reads the SUM columns as integers before storing them in doubles.
                        target = cursor.getInt(1);
                        achievement = cursor.getInt(2);
                    }
                    cursor.close();
                    // The first fallback runs only when member-level secondary targets sum to
                    // zero. It then uses retailer-level targets for the synced retailer ids.
                    if (target == 0) {
                        //customer_target_calculation
                        RetailerDB sp_retailer = new RetailerDB(context);
                        String customer = sp_retailer.getSyncedIds().toString().replace("[", "").replace("]", "");
                        query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + month_pid + " and target_type = 'retailer' and partner_id in (" + customer + ")";
                        TargetMasterDB customer_target_master = new TargetMasterDB(getActivity());
                        Cursor customer_cursor = customer_target_master.RawQuery(query);
                        if (customer_cursor.moveToFirst()) {
                            target = customer_cursor.getInt(1);
                            achievement = customer_cursor.getInt(2);
                        }
                        customer_cursor.close();
                    }
                    // The last fallback uses the monthly_secondary summary, but only when both
                    // target_master queries summed to zero.
                    if (target == 0) {
                        target = monthly_target;
                        achievement = monthly_revenue;
                    }
                    // Zero achievement stays at 0%. Achievement with no target counts as 100%.
                    // Example: 45000 against 60000 gives 75%, coloured yellow.
                    if (target > 0 && achievement > 0)
                        percent = (achievement * 100) / target;
                    else if (target == 0 && achievement > 0)
                        percent = 100;
                    mtdAchievement.setText(CurrencyHelper.getNoDecimalCompactDisplay((long) achievement));
                    mtdTarget.setText(CurrencyHelper.getNoDecimalCompactDisplay((long) target));
                    // The bands are the same on every card: above 80 is green, above 50 is yellow,
                    // anything else is red. Exactly 80 is yellow and exactly 50 is red.
                    if (percent > 80) {
                        txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                    } else if (percent > 50) {
                        txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                    } else {
                        txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                    }
                    // The arc is capped at 100. The text below is capped separately at 1000%, so
                    // an overshoot still shows its size.
                    if (percent > 100)
                        mtd_progress.setProgress(100);
                    else
                        mtd_progress.setProgress((int) percent);
                    if (percent > 1000)
                        percent = 1000;
                    txvMTD.setText((int) percent + "%");
                    productivityCard.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            Intent intent = new Intent(getActivity(), MobileDSRActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }
            if (ModulesConfig.IsInstalled("module_manage_team", getActivity())) {
                double target = 0, achievement = 0;
                // coalesce turns missing values into 0 inside the sums. Only active schedules for
                // today across all team members are counted.
                String query = "select sum(coalesce(schedule_target,0)), sum(coalesce(achieved,0)), sum(coalesce(beat_revenue,0)) from beat_schedule where salesman_id  in (" + memberIds + ") and strftime('%Y-%m-%d',schedule_date) = '" + OEDate.getLocalDay() + "' and schedule_active = 'true'";
                BeatScheduleDB target_master = new BeatScheduleDB(getActivity());
                Cursor cursor = target_master.RawQuery(query);
                if (cursor.moveToFirst()) {
                    target = cursor.getDouble(0);
                    achievement = cursor.getDouble(1);
                    double beat_revenue = cursor.getDouble(2);
                    // Today's achievement is the larger of the achieved sum and the beat revenue
                    // sum.
                    if (achievement < beat_revenue)
                        achievement = beat_revenue;
                }
                cursor.close();
                // The row is hidden when hideScheduleTarget is set or when both today's target and
                // achievement are zero.
                if (hideScheduleTarget)
                    todaysTargetLyt.setVisibility(View.GONE);
                else if (target == 0 && achievement == 0)
                    todaysTargetLyt.setVisibility(View.GONE);
                else {
                    todaysTargetLyt.setVisibility(View.VISIBLE);
                    double percent = 0;
                    if (target > 0 && achievement > 0)
                        percent = (achievement * 100) / target;
                    else if (target == 0 && achievement > 0)
                        percent = 100;
                    if (percent > 80) {
                        txvTodaysAchievement.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        progressTodaysTarget.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                        listItemIndicator.setImageResource(R.drawable.ic_like);
                    } else if (percent > 50) {
                        txvTodaysAchievement.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        progressTodaysTarget.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                        listItemIndicator.setImageResource(R.drawable.ic_dislike);
                    } else {
                        txvTodaysAchievement.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        progressTodaysTarget.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                        listItemIndicator.setImageResource(R.drawable.ic_dislike);
                    }
                    // The progress bar takes the raw percentage, with no cap applied here.
                    progressTodaysTarget.setProgress((float) percent);
                    txvTodaysTarget.setText("" + MathHelper.roundConfig(String.valueOf(target)));
                    txvTodaysAchievement.setText("" + MathHelper.roundConfig(String.valueOf(achievement)));
                }
            }else todaysTargetLyt.setVisibility(View.GONE);
            //attendance
            Calendar calendar = Calendar.getInstance();
            int countTotalDays = OEDate.countDayOccurence(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, calendar.get(Calendar.DAY_OF_MONTH));
            // Working days so far is today's day of the month minus the count from
            // OEDate.countDayOccurence over day 1 to today. Example: on the 20th with a count of
            // 3, totalDays is 17.
            int totalDays = calendar.get(Calendar.DAY_OF_MONTH) - countTotalDays;
            HrAttendanceDB hrAttendanceDB = new HrAttendanceDB(getActivity());
            // Counts attendance rows that are not overwritten, with check_in between the month's
            // start and end dates.
            List monthlyAttendanceReport = hrAttendanceDB.selectRaw("overwrite_activity_id is null AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'");
            // The member count is the divisor for both the attendance percentage and the average
            // present days.
            double memberList = userdb.getMembersList().size();
            // The numerator is an int but the divisor is a double, so this is floating division.
            // Example: 40 records, 17 days, 3 members gives 40*100/51 = 78.4, shown as 78% in
            // yellow. With a zero divisor and some records the result is Infinity and shows
            // "100%". With no records it is NaN, which casts to 0.
            double attendance_ = monthlyAttendanceReport.size() * 100 / (totalDays * memberList);
            if (attendance_ >= 100)
                txvAttendance.setText("100%");
            else txvAttendance.setText((int) attendance_ + "%");
            // Average present days per member. Example: 40 records / 3 members = 13.33 before
            // MathHelper.round.
            attendancePresentDays.setText("" + MathHelper.round("" + (monthlyAttendanceReport.size() / memberList)));
            attendanceTotalDays.setText(totalDays + " days");
            if (attendance_ > 80) {
                txvAttendance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                attendancePresentDays.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                attendace_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (attendance_ > 50) {
                txvAttendance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                attendancePresentDays.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                attendace_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                txvAttendance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                attendancePresentDays.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                attendace_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
            }
            // The arc is capped at 100, matching the text above, which never shows more than 100%.
            if (attendance_ > 100)
                attendace_progress.setProgress(100);
            else
                attendace_progress.setProgress((int) attendance_);
            // For team managers the layout is INVISIBLE rather than GONE, so it still takes up its
            // space.
            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()))
                attendanceLyt.setVisibility(View.INVISIBLE);
            else attendanceLyt.setVisibility(View.VISIBLE);
            attendanceCard.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // The module is checked again at click time, which picks the team view or the
                    // personal calendar.
                    if (!ModulesConfig.IsInstalled("module_manage_team", mContext))
                        new AppScope(mContext).main().startChildFragment(new HrAttendanceCalendar(), null, true);
                    else
                        new AppScope(mContext).main().startChildFragment(new TeamAttendance(), null, true);
                }
            });
            summaryCard.setVisibility(View.VISIBLE);
        } else summaryCard.setVisibility(View.GONE);
    }

}
