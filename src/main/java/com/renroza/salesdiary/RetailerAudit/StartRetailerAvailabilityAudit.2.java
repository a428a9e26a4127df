package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Start screen for one retailer audit. It shows the outlet and territory header and the previous
 * session's scores. For completed custom audits it also shows the current session's scores. Custom
 * and tertiary audits get one row per checkpoint with start, update or summary actions. The submit
 * button moves a session from draft to closing (when closing stock is configured) and then to
 * completed.
 */
public class StartRetailerAvailabilityAudit extends BaseFragment {

    TextView stock_audit_date, score, prevAuditDate, currentStockScore, previousStockScore, currentLODValue,
            previousLODValue, currentSODValue, previousSODValue, currentOutOfStockValue, previousOutOfStockValue,currentTotalWeightValue,currentTotalVolumeValue,currentTotalClosingWeightValue,currentTotalClosingVolumeValue;
    TextView button_txv, p1CountTV, p2CountTV, p3CountTV, p4CountTV, p5CountTV, descTv;
    TextView distributor_name, territory_name;
    Button summary, report;
    OEDataRow retailerRow;
    OEDataRow territoryRow;
    LinearLayout planogramListParentLayout, auditDetailsLayout, reportsLayout, btn_start_audit, btn_cancel_audit, previousAuditLayout, previousStockParent, previousLODParent, previousSODParent, currentStockParent, currentSODParent, currentLODParent, currentOutOfStockParent, previousOutOfStockParent, currentAuditSplit, currentTotalWeight,currentTotalVolume,currentTotalClosingWeight,currentTotalClosingVolume,descLayout;

    RelativeLayout currentSplitP1, currentSplitP2, currentSplitP3, currentSplitP4, currentSplitP5;
    Bundle bundle;
    /**
     * Number of audit lines with priority 1 to 5. Lines with no priority or any other value are
     * not counted in any of them.
     */
    int p1Count, p2Count, p3Count, p4Count, p5Count;
    int retailerID;
    int territoryID;
    boolean unscheduled_visit;
    /**
     * 0 means no previous session is known. It can come from the arguments or be looked up from
     * the newest other session of the same outlet and type.
     */
    private int previousSessionID = 0;
    TextView stock_audit_name;
    /**
     * Controls whether the start, update and upload actions are shown. It is forced to true while
     * the session status is "closing". It keeps its last value when the arguments do not carry the
     * key.
     */
    boolean allow_activity = false;
    /**
     * File name relative to the app's external "salesdiary" directory. An empty string means there
     * is no image to show.
     */
    String local_file_path = "";
    /**
     * 0 whenever the retailer row's type is "outlet", so child screens treat the whole outlet as
     * the checkpoint.
     */
    int selectedPlanoID = 0;
    /**
     * Stays null until the arguments carry an audit_session_mid or a click creates a new session.
     */
    OEDataRow auditSession = null;
    /**
     * Taken from closing_stock in the audit master's custom_config. When true, a session goes
     * through an opening step and a closing step before it is completed.
     */
    boolean hasClosing = false;
    JSONObject configJson = null;
    /**
     * Only overwritten by a non-zero visit_id. It is passed on to the check-in created when the
     * audit completes.
     */
    int visit_id = 0;

    /**
     * Loads the audit data from the arguments and binds the header, previous and current scores,
     * checkpoint list and action buttons.
     */
    private void refreshUI() {
        try {
            // The arguments Bundle itself is kept and changed in place. Keys written later
            // (audit_session_id, audit_session_mid, retailer_id, checkpoint_id, closing) go to the
            // child fragments and are read again on the next refresh. Null arguments send the
            // whole method to the outer catch.
            bundle = getArguments();
            if (bundle.containsKey("allow_activity"))
                allow_activity = bundle.getBoolean("allow_activity");

            // Only hides the submit button. Later branches may show it again depending on audit
            // type and session status.
            if (!allow_activity) {
                btn_start_audit.setVisibility(View.GONE);
            }
            if (bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit"))
                unscheduled_visit = true;
            else
                unscheduled_visit = false;

            if (bundle.containsKey("visit_id") && bundle.getInt("visit_id") != 0)
                visit_id = bundle.getInt("visit_id");

            // A description stored exactly as "<p><br></p>" (any case) hides the description
            // block. Any other stored text, including an empty one, is rendered as HTML.
            if (bundle.containsKey("audit_id")) {
                OEDataRow auditMaster = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));
                if (auditMaster.hasField("planogram_desc")) {
                    if (auditMaster.getString("planogram_desc").equalsIgnoreCase("<p><br></p>")) {
                        descLayout.setVisibility(View.GONE);
                    } else {
                        descLayout.setVisibility(View.VISIBLE);
                        descTv.setText(Html.fromHtml(auditMaster.getString("planogram_desc")));
                    }
                } else {
                    descLayout.setVisibility(View.GONE);
                }
            }
            // Bundle.getInt returns 0 for a missing key, so the lookups below then run with id 0.
            retailerID = bundle.getInt("retailer_id");
            territoryID = bundle.getInt("territory_id");
            if (bundle.containsKey("previous_session_id"))
                previousSessionID = bundle.getInt("previous_session_id");
            retailerRow = new RetailerDB(mContext).select(retailerID);
            territoryRow = new ResTerritoryDB(mContext).select(territoryID);
            // A missing retailer or territory shows "NA" instead of a name.
            if (retailerRow != null)
                distributor_name.setText(retailerRow.getString("name"));
            else
                distributor_name.setText("NA");

            if (territoryRow != null)
                territory_name.setText(territoryRow.getString("name"));
            else
                territory_name.setText("NA");

            // The numeric id of the session is written back as audit_session_id so screens opened
            // from here get both the mid and the id.
            if (bundle.containsKey("audit_session_mid")) {
                auditSession = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                bundle.putInt("audit_session_id", auditSession.getInt("id"));
            }
            // A session in the closing step must be editable, so the closing status enables the
            // actions whatever the arguments said.
            if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("closing")) {
                allow_activity = true;
            }
            // When no previous session was passed, the newest other session of the same outlet and
            // type is used. Example: outlet 12, type "tertiary", current id 40 picks the
            // latest-dated tertiary session of outlet 12 whose id is not 40. The lookup needs
            // auditSession, which is why the session is loaded first.
            if (previousSessionID == 0) {
                if (auditSession != null && auditSession != null) {
                    List<OEDataRow> rows = new RetailAuditSessionDB(mContext).selectRaw("outlet_id = " + retailerID + " and type = '" + auditSession.getString("type") + "' and id != " + auditSession.getInt("id"), "order by date desc");
                    if (rows.size() > 0) {
                        previousSessionID = rows.get(0).getInt("id");
                    }
                }
            }
            // A previous session without a score shows "0%". A session without a date hides the
            // date label instead of showing a blank one.
            if (previousSessionID > 0) {
                OEDataRow sessionData = new RetailAuditSessionDB(mContext).select(previousSessionID);
                if (sessionData.hasField("score"))
                    score.setText(sessionData.getString("score") + "%");
                else
                    score.setText("0%");
                if (sessionData.hasField("date"))
                    prevAuditDate.setText(OEDate.getDisplayDay(sessionData.getString("date")));
                else
                    prevAuditDate.setVisibility(View.GONE);
                // Each sub-score sits under its own key in score_json and is read with getString
                // and parsed again. This works whether the value was stored as a nested object or
                // as a JSON string. A missing key or a score of 0 hides that row. The out-of-stock
                // value is shown without a percent sign. A parse error stops the remaining rows
                // from being filled but leaves the block visible.
                if (sessionData.hasField("score_json")) {
                    previousAuditLayout.setVisibility(View.VISIBLE);
                    try {
                        JSONObject scoreJsonObj = new JSONObject(sessionData.getString("score_json"));
                        if (scoreJsonObj.has("stock")) {
                            JSONObject stockObj = new JSONObject(scoreJsonObj.getString("stock"));
                            if (stockObj.has("score") && stockObj.getInt("score") > 0)
                                previousStockScore.setText(stockObj.getString("score") + "%");
                            else
                                previousStockParent.setVisibility(View.GONE);
                        } else {
                            previousStockParent.setVisibility(View.GONE);
                        }
                        if (scoreJsonObj.has("sod")) {
                            JSONObject stockObj = new JSONObject(scoreJsonObj.getString("sod"));
                            if (stockObj.has("score") && stockObj.getInt("score") > 0)
                                previousSODValue.setText(stockObj.getString("score") + "%");
                            else
                                previousSODParent.setVisibility(View.GONE);
                        } else {
                            previousSODParent.setVisibility(View.GONE);
                        }
                        if (scoreJsonObj.has("lod")) {
                            JSONObject stockObj = new JSONObject(scoreJsonObj.getString("lod"));
                            if (stockObj.has("score") && stockObj.getInt("score") > 0)
                                previousLODValue.setText(stockObj.getString("score") + "%");
                            else
                                previousLODParent.setVisibility(View.GONE);
                        } else {
                            previousLODParent.setVisibility(View.GONE);
                        }
                        if (scoreJsonObj.has("outofstock")) {
                            JSONObject stockObj = new JSONObject(scoreJsonObj.getString("outofstock"));
                            if (stockObj.has("score") && stockObj.getInt("score") > 0)
                                previousOutOfStockValue.setText(stockObj.getString("score"));
                            else
                                previousOutOfStockParent.setVisibility(View.GONE);
                        } else {
                            previousOutOfStockParent.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    previousAuditLayout.setVisibility(View.GONE);
                }
                // When opened from history the previous-audit block is always hidden, even when a
                // previous session exists.
                if (bundle.containsKey("called_from_history") && bundle.getBoolean("called_from_history")) {
                    previousAuditLayout.setVisibility(View.GONE);
                }
            } else {
                previousAuditLayout.setVisibility(View.GONE);
            }
            // The session is read again from the mid at click time, so a session created by a
            // checkpoint click after this refresh is still found. Tertiary sessions open the stock
            // report and all others the market share report. Checkpoint 0 means the whole session.
            summary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bundle.containsKey("audit_session_mid")) {
                        try {
                            OEDataRow sessionRow = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                            int session_id = sessionRow.getInt("id");
                            if (sessionRow.getString("type").equalsIgnoreCase("tertiary")) {
                                showStockReport(mContext, session_id, 0, true);
                            } else {
                                showMarketShareReport(mContext, session_id, 0, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, "Audit session missing..", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Opens the summary selector for the whole session (checkpoint 0). Without a session
            // mid only a toast is shown.
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bundle.containsKey("audit_session_mid")) {
                        try {
                            OEDataRow sessionRow = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                            int session_id = sessionRow.getInt("id");
                            showSummarySelector(session_id, 0, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, "Audit session missing..", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            if (bundle.containsKey("audit_id")) {
                // The audit section below is built only for these four audit types. Any other type
                // leaves just the header and previous scores.
                if (bundle.getString("audit_type").equalsIgnoreCase("availability") || bundle.getString("audit_type").equalsIgnoreCase("trax_availability") || bundle.getString("audit_type").equalsIgnoreCase("custom") || bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                    final OEDataRow auditMasterRow = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));
                    stock_audit_date.setText(OEDate.getDisplayDay(OEDate.getDate()));
                    List<OEDataRow> productList = new ArrayList<OEDataRow>();
                    List<OEDataRow> auditLine = new ArrayList<OEDataRow>();

                    // A closing_stock value that cannot be read as a boolean falls back to no
                    // closing step. The custom_config text is parsed outside that inner try, so
                    // malformed JSON there ends the whole refresh in the outer catch.
                    if (auditMasterRow.hasField("custom_config")) {
                        JSONObject configObj = new JSONObject(auditMasterRow.getString("custom_config"));
                        try {
                            if (configObj.has("closing_stock")) {
                                hasClosing = configObj.getBoolean("closing_stock");
                            }
                        } catch (Exception E) {
                            hasClosing = false;
                        }
                    }

                    if (auditMasterRow.hasField("config_json")) {
                        configJson = auditMasterRow.getJSON("config_json");
                    }
                    // With territory_pricelist, the audit lines are the territory's active
                    // products. With no territory (id 0) the list stays empty, maxQuestions is 0,
                    // and the start actions show the "No Audit Lines" alert.
                    if (auditMasterRow.hasField("prod_selection_type") && auditMasterRow.getString("prod_selection_type").equalsIgnoreCase("territory_pricelist")) {
                        if (territoryID > 0) {
                            String condition = "";
                            // The distributor filter is added to the join only for a positive
                            // distributor_id. Without it, products of every distributor in the
                            // territory are included.
                            if (bundle.containsKey("distributor_id") && bundle.getInt("distributor_id") > 0 && bundle.getInt("distributor_id") != 0) {
                                condition += " and tp.distributor_id = " + bundle.getInt("distributor_id");
                            }
                            // "group by p.id" keeps one row per product when several
                            // territory_product rows match. The ordering puts exclusive products
                            // first, then higher priority, then focus targets, then the territory
                            // sequence.
                            String query = "select " +
                                    " p.brand_id, p.categ_id, p.product_tmpl_id as template_id , " +
                                    "p.id as product_id, tp.priority from territory_product tp " +
                                    "   INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " + (territoryID != 0 ? " and tp.territory_id = " + territoryID : "") +
                                    condition +
                                    " " +
                                    " LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
                                    "     WHERE  p.active = 'true' " +
                                    "group by p.id " +
                                    "  order by p.exclusive DESC, tp.priority DESC, p.focus_target DESC, tp.sequence";

                            try {
                                Cursor curProd = new ProductsDB(mContext).RawQuery(query);
                                // Only these five columns are copied from the cursor, each read as
                                // an integer with default 0. Rows without a priority therefore
                                // count as priority 0 and fall outside the p1 to p5 counts.
                                List<OEColumn> mcols = new ArrayList<OEColumn>();
                                mcols.add(new OEColumn("brand_id", "Brand ID", BaseFields.integer(0)));
                                mcols.add(new OEColumn("categ_id", "Categ ID", BaseFields.integer(0)));
                                mcols.add(new OEColumn("template_id", "Product Template ID", BaseFields.integer(0)));
                                mcols.add(new OEColumn("product_id", "Product ID", BaseFields.integer(0)));
                                mcols.add(new OEColumn("priority", "Priority", BaseFields.integer(0)));
                                if (curProd.moveToFirst()) {
                                    do {

                                        OEDataRow record = new OEDataRow();
                                        for (OEColumn mCol : mcols) {
                                            record.put(mCol.getName(), db(getActivity()).createRowData(mCol, curProd));
                                        }
                                        productList.add(record);

                                    } while (curProd.moveToNext());
                                }
                                // With a pricelist, each product is merged with the pricelist
                                // values and rows flagged "hide" are dropped. Without one,
                                // auditLine is the same list object as productList.
                                if (bundle.containsKey("pricelist_id") && bundle.getInt("pricelist_id") > 0) {
                                    OEDataRow pricelistRow = new PricelistDB(mContext).select(bundle.getInt("pricelist_id"));
                                    for (OEDataRow data : productList) {
                                        OEDataRow mergeData = MergePricelistValues(data, pricelistRow);
                                        if (!mergeData.getBoolean("hide"))
                                            auditLine.add(mergeData);
                                    }
                                } else
                                    auditLine = productList;
                            } catch (Exception e) {
                                // A query or merge failure leaves auditLine with whatever was
                                // collected before the error, possibly nothing.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any other product selection type uses the lines configured on the audit
                        // master.
                        auditLine = new AuditMasterLineDB(mContext).selectRaw("audit_id = " + bundle.getInt("audit_id"));
                    }
                    // Captured once per refresh for the click listeners. Lines added or removed
                    // afterwards are not reflected until refreshUI runs again.
                    final int maxQuestions = auditLine.size();
                    // refreshUI runs again after each submission, so the counters are reset here
                    // instead of accumulating across refreshes.
                    p1Count = 0;
                    p2Count = 0;
                    p3Count = 0;
                    p4Count = 0;
                    p5Count = 0;
                    // Current-session scores are shown only for a completed custom audit. Every
                    // other case hides the details block.
                    if (bundle.containsKey("audit_type") && bundle.getString("audit_type").equalsIgnoreCase("custom")) {
                        if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                            if (auditSession.hasField("score_json")) {
                                JSONObject scoreJsonObj = new JSONObject(auditSession.getString("score_json"));
                                if (scoreJsonObj.has("stock")) {
                                    JSONObject stockObj = new JSONObject(scoreJsonObj.getString("stock"));
                                    if (stockObj.has("score") && stockObj.getInt("score") > 0)
                                        currentStockScore.setText(stockObj.getString("score") + "%");
                                    else
                                        currentStockParent.setVisibility(View.GONE);
                                } else {
                                    currentStockParent.setVisibility(View.GONE);
                                }
                                if (scoreJsonObj.has("sod")) {
                                    JSONObject stockObj = new JSONObject(scoreJsonObj.getString("sod"));
                                    if (stockObj.has("score") && stockObj.getInt("score") > 0)
                                        currentSODValue.setText(stockObj.getString("score") + "%");
                                    else
                                        currentSODParent.setVisibility(View.GONE);
                                } else {
                                    currentSODParent.setVisibility(View.GONE);
                                }
                                if (scoreJsonObj.has("lod")) {
                                    JSONObject stockObj = new JSONObject(scoreJsonObj.getString("lod"));
                                    if (stockObj.has("score") && stockObj.getInt("score") > 0)
                                        currentLODValue.setText(stockObj.getString("score") + "%");
                                    else
                                        currentLODParent.setVisibility(View.GONE);
                                } else {
                                    currentLODParent.setVisibility(View.GONE);
                                }
                                if (scoreJsonObj.has("outofstock")) {
                                    JSONObject stockObj = new JSONObject(scoreJsonObj.getString("outofstock"));
                                    if (stockObj.has("score") && stockObj.getInt("score") > 0)
                                        currentOutOfStockValue.setText(stockObj.getString("score"));
                                    else
                                        currentOutOfStockParent.setVisibility(View.GONE);
                                } else {
                                    currentOutOfStockParent.setVisibility(View.GONE);
                                }
                                // Weight and volume totals are shown only when greater than 0,
                                // rounded by MathHelper.roundConfig. A missing key or 0 hides the
                                // row.
                                if (scoreJsonObj.has("total_weight") && scoreJsonObj.getDouble("total_weight")>0) {
                                    String total_weight = MathHelper.roundConfig(scoreJsonObj.getString("total_weight")) + "";
                                    currentTotalWeightValue.setText(total_weight);
                                    currentTotalWeight.setVisibility(View.VISIBLE);
                                }else{
                                    currentTotalWeight.setVisibility(View.GONE);
                                }
                                if (scoreJsonObj.has("total_volume") && scoreJsonObj.getDouble("total_volume")>0) {
                                    String total_weight = MathHelper.roundConfig(scoreJsonObj.getString("total_volume")) + "";
                                    currentTotalVolumeValue.setText(total_weight);
                                    currentTotalVolume.setVisibility(View.VISIBLE);
                                }else{
                                    currentTotalVolume.setVisibility(View.GONE);
                                }


                                if (scoreJsonObj.has("total_closing_weight") && scoreJsonObj.getDouble("total_closing_weight")>0) {
                                    String total_weight = MathHelper.roundConfig(scoreJsonObj.getString("total_closing_weight")) + "";
                                    currentTotalClosingWeightValue.setText(total_weight);
                                    currentTotalClosingWeight.setVisibility(View.VISIBLE);
                                }else{
                                    currentTotalClosingWeight.setVisibility(View.GONE);
                                }
                                if (scoreJsonObj.has("total_closing_volume") && scoreJsonObj.getDouble("total_closing_volume")>0) {
                                    String total_weight = MathHelper.roundConfig(scoreJsonObj.getString("total_closing_volume")) + "";
                                    currentTotalClosingVolumeValue.setText(total_weight);
                                    currentTotalClosingVolume.setVisibility(View.VISIBLE);
                                }else{
                                    currentTotalClosingVolume.setVisibility(View.GONE);
                                }



                            }
                            auditDetailsLayout.setVisibility(View.VISIBLE);
                        } else {
                            auditDetailsLayout.setVisibility(View.GONE);
                        }

                    } else {
                        auditDetailsLayout.setVisibility(View.GONE);
                    }
                    // Checkpoints come from one of three places. A completed session lists the
                    // distinct checkpoints recorded on its audit lines, using the names stored on
                    // those lines. An open custom audit lists the retailer's planograms. With
                    // disable_audit_planogram installed the list stays empty.
                    List<OEDataRow> checkpoints = new ArrayList<OEDataRow>();
                    if (!ModulesConfig.IsInstalled("disable_audit_planogram", mContext)) {
                        if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                            List<OEDataRow> recs = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSession.getInt("id"), " group by checkpoint_id");
                            for (OEDataRow rec : recs) {
                                if (rec.hasField("checkpoint_id")) {
                                    OEDataRow data = new OEDataRow();
                                    data.put("id", rec.getM2ORecord("checkpoint_id").getID());
                                    data.put("name", rec.getString("checkpoint_name"));
                                    data.put("type", rec.getString("checkpoint_type"));
                                    checkpoints.add(data);
                                }
                            }
                        } else if (bundle.getString("audit_type").equalsIgnoreCase("custom")) {
                            checkpoints = new PlanogramDB(mContext).selectRaw("partner_id = " + retailerID);
                        }
                    }
                    // Without checkpoints the outlet itself is audited as the only checkpoint.
                    if (checkpoints.size() == 0) {
                        // This tag on retailerRow is what later checks read as "outlet". From then
                        // on the checkpoint_id filter is dropped from the line and image queries,
                        // and checkpoint 0 is passed on.
                        retailerRow.put("type", "Outlet");
                        checkpoints.add(retailerRow);
                    }
                    if (bundle.getString("audit_type").equalsIgnoreCase("custom") || bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                        // After the outlet fallback the list always has at least one entry, so
                        // this block runs for every custom and tertiary audit.
                        if (checkpoints.size() > 0) {
                            boolean Sos = false;
                            boolean Lod = false;
                            planogramListParentLayout.removeAllViews();
                            final OEDataRow auditMaster = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));
                            if (auditMaster.hasField("custom_config")) {
                                JSONObject configObj = new JSONObject(auditMaster.getString("custom_config"));
                                // Flags stored as the text "null" are skipped and stay false.
                                // org.json's getBoolean also accepts the strings "true" and
                                // "false".
                                if (configObj.has("sos") && !configObj.getString("sos").equalsIgnoreCase("null")) {
                                    Sos = configObj.getBoolean("sos");
                                }
                                if (configObj.has("lod") && !configObj.getString("lod").equalsIgnoreCase("null")) {
                                    Lod = configObj.getBoolean("lod");
                                }
                                if (configObj.has("stock") && !configObj.getString("stock").equalsIgnoreCase("null")) {
                                    configObj.getBoolean("stock");
                                }
                            }
                            final boolean finalSos = Sos;
                            final boolean finalLod = Lod;
                            // One row is inflated per checkpoint. The old rows were removed above,
                            // so a refresh does not duplicate them.
                            for (OEDataRow planogram : checkpoints) {
                                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout orderListLayout = (LinearLayout) layoutInflater.inflate(R.layout.checkpoint_list_item, null);
                                TextView name = (TextView) orderListLayout.findViewById(R.id.tvCheckpoint_name);
                                TextView type = (TextView) orderListLayout.findViewById(R.id.tvCheckpoint_type);
                                final TextView startAudit = (TextView) orderListLayout.findViewById(R.id.startAudit);
                                TextView auditImage = (TextView) orderListLayout.findViewById(R.id.auditImageText);
                                TextView stockValue = (TextView) orderListLayout.findViewById(R.id.stockValue);
                                TextView sodValue = (TextView) orderListLayout.findViewById(R.id.sodValue);
                                TextView lodValue = (TextView) orderListLayout.findViewById(R.id.lodValue);
                                TextView sosText = (TextView) orderListLayout.findViewById(R.id.sosText);
                                TextView lodText = (TextView) orderListLayout.findViewById(R.id.lodText);
                                sosText.setText(LabelConfigModel.FrontFacing);
                                lodText.setText(LabelConfigModel.LineOfDisplay);
                                final LinearLayout valuesLayout = (LinearLayout) orderListLayout.findViewById(R.id.valuesLayout);
                                final LinearLayout sodLayout = (LinearLayout) orderListLayout.findViewById(R.id.sodLayout);
                                final LinearLayout lodLayout = (LinearLayout) orderListLayout.findViewById(R.id.lodLayout);

                                if (finalSos) {
                                    sodLayout.setVisibility(View.VISIBLE);
                                } else {
                                    sodLayout.setVisibility(View.GONE);
                                }
                                if (finalLod) {
                                    lodLayout.setVisibility(View.VISIBLE);
                                } else {
                                    lodLayout.setVisibility(View.GONE);
                                }
                                // Tertiary checkpoints never show the SOD and LOD rows, whatever
                                // the audit master's config says.
                                if (planogram.hasField("type") && planogram.getString("type").equalsIgnoreCase("tertiary")) {
                                    sodLayout.setVisibility(View.GONE);
                                    lodLayout.setVisibility(View.GONE);
                                }
                                if (planogram.hasField("type")) {
                                    type.setVisibility(View.VISIBLE);
                                } else {
                                    type.setVisibility(View.GONE);
                                }
                                valuesLayout.setVisibility(View.GONE);
                                final LinearLayout imgLayout = (LinearLayout) orderListLayout.findViewById(R.id.planogram_image_layout);
                                final LinearLayout imgUploadLayout = (LinearLayout) orderListLayout.findViewById(R.id.uploadImageLayout);
                                final RecyclerView rvShelfData = (RecyclerView) orderListLayout.findViewById(R.id.rvShelfData);
                                // "Start Opening" is only the first label. An existing line, the
                                // closing status or a completed session replaces it below, so the
                                // order of these assignments matters.
                                if (hasClosing) {
                                    if (bundle.containsKey("new_audit")) {
                                        startAudit.setText("Start Opening");
                                    }
                                }
                                // Limits queries to this checkpoint. For an outlet-level audit the
                                // suffix is empty, so every line and image of the session counts.
                                String table_id = " and checkpoint_id = " + planogram.getInt("id");
                                if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")) {
                                    name.setVisibility(View.GONE);
                                    type.setVisibility(View.GONE);
                                    table_id = "";
                                }
                                // Existing shelf images of the session are listed in a horizontal
                                // strip. The adapter gets the shared bundle with shelf_config and
                                // audit_session_id set. A failure here hides nothing and only
                                // skips the strip.
                                if (bundle.containsKey("audit_session_mid")) {
                                    try {
                                        OEDataRow rec = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                                        int session_id = rec.getInt("id");
                                        List<OEDataRow> recs = new ShelfAnalysisDB(mContext).selectRaw("session_id =  " + session_id + table_id);

                                        // On a completed session the label tells whether any
                                        // images were taken for this checkpoint.
                                        if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                                            if (recs.size() > 0) {
                                                auditImage.setText("Audit Images");
                                            } else {
                                                auditImage.setText("No Audit Images");
                                            }
                                        }
                                        if (recs.size() > 0) {

                                            rvShelfData.setVisibility(View.VISIBLE);

                                            int beat_plan_id = bundle.getInt("beat_plan_id");
                                            int beat_schedule_id = bundle.getInt("beat_schedule_id");
                                            int territory_id = bundle.getInt("territory_id");
                                            if (auditMaster.hasField("shelf_config")) {
                                                bundle.putString("shelf_config", auditMaster.getString("shelf_config"));
                                            }
                                            if (auditSession != null)
                                                bundle.putInt("audit_session_id", auditSession.getInt("id"));
                                            rvShelfData.setAdapter(new RetailAuditImagesAdapter(mContext, recs, retailerID, 0, beat_plan_id, beat_schedule_id, territory_id, "retailer", true, auditSession.getInt("id"), bundle));
                                            rvShelfData.setHasFixedSize(true);
                                            rvShelfData.setNestedScrollingEnabled(false);
                                            rvShelfData.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                                        }
                                    } catch (Exception Ex) {
                                        Ex.printStackTrace();
                                    }
                                } else {
                                    rvShelfData.setVisibility(View.GONE);
                                }
                                // Built again the same way as above for the audit line query.
                                table_id = " and checkpoint_id = " + planogram.getInt("id");
                                if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")) {
                                    table_id = "";
                                }
                                if (bundle.containsKey("audit_session_mid")) {
                                    OEDataRow rec = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                                    int session_id = rec.getInt("id");

                                    // Existing lines for this checkpoint change the label to
                                    // "Update Audit", or to "Update Closing" in the closing step.
                                    // Per-checkpoint scores are shown only for non-outlet
                                    // checkpoints that have an id.
                                    List<OEDataRow> recs = new RetailAuditLineDB(mContext).selectRaw("session_id = " + session_id + table_id);
                                    if (recs.size() > 0) {
                                        startAudit.setText("Update Audit");
                                        if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("closing")) {
                                            startAudit.setText("Update Closing");
                                        }
                                        if (planogram.hasField("type") && !planogram.getString("type").equalsIgnoreCase("Outlet")) {
                                            valuesLayout.setVisibility(View.VISIBLE);
                                            if (planogram.hasField("id")) {
                                                // Scores with no "score" key leave the default label
                                                // text. Unlike the header, a score of 0 is still
                                                // shown here as "0%".
                                                JSONObject scoreObj = fetchPlanogramScoreJSONObj(session_id, planogram.getInt("id"));
                                                if (scoreObj != null) {
                                                    try {
                                                        if (scoreObj.has("stock")) {
                                                            JSONObject stockObj = new JSONObject(scoreObj.getString("stock"));
                                                            if (stockObj.has("score")) {
                                                                stockValue.setText(stockObj.getString("score") + "%");
                                                            }
                                                        }
                                                        if (scoreObj.has("sod")) {
                                                            JSONObject sodObj = new JSONObject(scoreObj.getString("sod"));
                                                            if (sodObj.has("score")) {
                                                                sodValue.setText(sodObj.getString("score") + "%");
                                                            }
                                                        }
                                                        if (scoreObj.has("lod")) {
                                                            JSONObject lodObj = new JSONObject(scoreObj.getString("lod"));
                                                            if (lodObj.has("score")) {
                                                                lodValue.setText(lodObj.getString("score") + "%");
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } else {
                                            valuesLayout.setVisibility(View.GONE);
                                        }


                                    } else {
                                        valuesLayout.setVisibility(View.GONE);
                                    }
                                }
                                // Image upload is offered only for custom audits with activity
                                // allowed. Without activity the start action is hidden too, unless
                                // the session status shows it again below.
                                if (allow_activity) {
                                    if (bundle.getString("audit_type").equalsIgnoreCase("custom")) {
                                        imgUploadLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        imgUploadLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    imgUploadLayout.setVisibility(View.GONE);
                                    startAudit.setVisibility(View.GONE);
                                }
                                // A completed session always shows "View summary", even when
                                // activity is not allowed. Tertiary audits open the stock report
                                // for this checkpoint and all others the summary selector. A
                                // report error is rethrown unchecked.
                                if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                                    startAudit.setVisibility(View.VISIBLE);
                                    startAudit.setText("View summary");
                                    startAudit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                                try {
                                                    showStockReport(mContext, auditSession.getInt("id"), planogram.getInt("id"), true);
                                                } catch (Exception e) {
                                                    throw new RuntimeException(e);
                                                }
                                            } else {
                                                showSummarySelector(auditSession.getInt("id"), planogram.getInt("id"), false);
                                            }
                                        }
                                    });
                                } else if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("closing")) {
                                    if (allow_activity) {
                                        startAudit.setVisibility(View.VISIBLE);
                                    }
                                    startAudit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // With no audit lines the child screen is never opened
                                            // and the configuration alert is shown instead.
                                            if (maxQuestions > 0) {
                                                // With new_audit a session is created on click. Its
                                                // id and mid go into the shared bundle, so later
                                                // clicks and the submit button see it.
                                                if (bundle.containsKey("new_audit") && bundle.getBoolean("new_audit")) {
                                                    if (bundle.containsKey("audit_id") && bundle.getInt("audit_id") > 0) {
                                                        long session_id = createRetailerStockSession(bundle.getInt("territory_id"));
                                                        // The long row id is turned into an int via its
                                                        // decimal text. An id outside the int range would
                                                        // throw NumberFormatException.
                                                        bundle.putInt("audit_session_id", Integer.parseInt("" + session_id));
                                                        try {
                                                            auditSession = new RetailAuditSessionDB(mContext).select(Integer.parseInt("" + session_id));
                                                            bundle.putString("audit_session_mid", auditSession.getString("mid"));
                                                        } catch (Exception E) {
                                                            E.printStackTrace();
                                                        }
                                                        bundle.putInt("retailer_id", retailerID);
                                                        if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet"))
                                                            selectedPlanoID = 0;
                                                        else
                                                            selectedPlanoID = planogram.getInt("id");
                                                        // Checkpoint 0 stands for the outlet as a whole, set
                                                        // when the retailer row is tagged "outlet".
                                                        bundle.putInt("checkpoint_id", selectedPlanoID);
                                                        bundle.putBoolean("closing", true);
                                                        // Only custom and tertiary audits navigate from a
                                                        // checkpoint row. Any other type does nothing on
                                                        // click.
                                                        if (bundle.getString("audit_type").equalsIgnoreCase("custom")) {
                                                            scope.main().startChildFragment(new RetailerStockMarketShareList(), bundle, false);
                                                        } else if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                                            scope.main().startChildFragment(new RetailerTertiaryStockAuditList(), bundle, false);
                                                        }
                                                    } else {
                                                        BaseFragment.ShowAlertDialog(mContext, "No Audit Master.", "No Audit Master available. Check Configuration or contact support team.");
                                                    }
                                                } else {

                                                    bundle.putInt("retailer_id", retailerID);
                                                    if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet"))
                                                        selectedPlanoID = 0;
                                                    else
                                                        selectedPlanoID = planogram.getInt("id");
                                                    bundle.putInt("checkpoint_id", selectedPlanoID);
                                                    bundle.putBoolean("closing", true);
                                                    if (bundle.getString("audit_type").equalsIgnoreCase("custom")) {
                                                        scope.main().startChildFragment(new RetailerStockMarketShareList(), bundle, false);
                                                    } else if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                                        scope.main().startChildFragment(new RetailerTertiaryStockAuditList(), bundle, false);
                                                    }
                                                }
                                            } else {
                                                BaseFragment.ShowAlertDialog(mContext, "No Audit Lines.", "No Audit lines available. Check Configuration or contact support team.");
                                            }
                                        }
                                    });
                                } else {
                                    if (allow_activity) {
                                        startAudit.setVisibility(View.VISIBLE);
                                    }
                                    startAudit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (maxQuestions > 0) {
                                                if (bundle.containsKey("new_audit") && bundle.getBoolean("new_audit")) {
                                                    if (bundle.containsKey("audit_id") && bundle.getInt("audit_id") > 0) {
                                                        long session_id = createRetailerStockSession(bundle.getInt("territory_id"));
                                                        bundle.putInt("audit_session_id", Integer.parseInt("" + session_id));
                                                        try {
                                                            auditSession = new RetailAuditSessionDB(mContext).select(Integer.parseInt("" + session_id));
                                                            bundle.putString("audit_session_mid", auditSession.getString("mid"));
                                                        } catch (Exception E) {
                                                            E.printStackTrace();
                                                        }
                                                        bundle.putInt("retailer_id", retailerID);
                                                        if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet"))
                                                            selectedPlanoID = 0;
                                                        else
                                                            selectedPlanoID = planogram.getInt("id");
                                                        bundle.putInt("checkpoint_id", selectedPlanoID);
                                                        if (bundle.getString("audit_type").equalsIgnoreCase("custom")) {
                                                            scope.main().startChildFragment(new RetailerStockMarketShareList(), bundle, false);
                                                        } else if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                                            scope.main().startChildFragment(new RetailerTertiaryStockAuditList(), bundle, false);
                                                        }
                                                    } else {
                                                        BaseFragment.ShowAlertDialog(mContext, "No Audit Master.", "No Audit Master available. Check Configuration or contact support team.");
                                                    }
                                                } else {

                                                    bundle.putInt("retailer_id", retailerID);
                                                    if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet"))
                                                        selectedPlanoID = 0;
                                                    else
                                                        selectedPlanoID = planogram.getInt("id");
                                                    bundle.putInt("checkpoint_id", selectedPlanoID);
                                                    if (bundle.getString("audit_type").equalsIgnoreCase("custom")) {
                                                        scope.main().startChildFragment(new RetailerStockMarketShareList(), bundle, false);
                                                    } else if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                                        scope.main().startChildFragment(new RetailerTertiaryStockAuditList(), bundle, false);
                                                    }
                                                }
                                            } else {
                                                BaseFragment.ShowAlertDialog(mContext, "No Audit Lines.", "No Audit lines available. Check Configuration or contact support team.");
                                            }
                                        }
                                    });
                                }
                                // Creates a session first when none exists yet, so images always
                                // belong to a session. The image screen gets its own bundle with
                                // different key names (beatplanid, beatscheduleid) from the shared
                                // one.
                                imgUploadLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        int retailerAuditSessionID;
                                        if (!bundle.containsKey("audit_session_mid")) {
                                            long session_id = createRetailerStockSession(bundle.getInt("territory_id"));
                                            retailerAuditSessionID = (int) session_id;
                                            bundle.putInt("audit_session_id", retailerAuditSessionID);
                                            try {
                                                auditSession = new RetailAuditSessionDB(mContext).select(Integer.parseInt("" + session_id));
                                                bundle.putString("audit_session_mid", auditSession.getString("mid"));
                                            } catch (Exception E) {
                                                E.printStackTrace();
                                            }
                                        } else {
                                            // Relies on auditSession having been loaded whenever
                                            // the bundle already holds a session mid.
                                            retailerAuditSessionID = auditSession.getInt("id");
                                        }
                                        if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet"))
                                            selectedPlanoID = 0;
                                        else
                                            selectedPlanoID = planogram.getInt("id");
                                        Bundle mBundle = new Bundle();
                                        int beat_plan_id = bundle.getInt("beat_plan_id");
                                        int beat_schedule_id = bundle.getInt("beat_schedule_id");
                                        int territory_id = bundle.getInt("territory_id");

                                        mBundle.putInt("partner_id", retailerID);
                                        mBundle.putInt("beatplanid", beat_plan_id);
                                        mBundle.putInt("beatscheduleid", beat_schedule_id);
                                        mBundle.putInt("territory_id", territory_id);
                                        mBundle.putInt("checkpoint_id", selectedPlanoID);
                                        mBundle.putInt("audit_session_id", retailerAuditSessionID);
                                        if (auditMaster.hasField("shelf_config")) {
                                            mBundle.putString("shelf_config", auditMaster.getString("shelf_config"));
                                        }
                                        new AppScope(mContext).main().startChildFragment(new RetailAuditAddImageFragment(), mBundle, true);
                                    }
                                });
                                // On a completed session the upload row has its click handler
                                // removed, so images can no longer be added.
                                if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                                    imgUploadLayout.setOnClickListener(null);
                                }

                                // The image row appears only when the checkpoint has a non-empty
                                // file_path.
                                if (planogram.hasField("file_path") && !planogram.getString("file_path").equalsIgnoreCase("")) {
                                    imgLayout.setVisibility(View.VISIBLE);
                                } else {
                                    imgLayout.setVisibility(View.GONE);
                                }

                                imgLayout.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // local_file_path is cleared first, so a stale path from
                                        // an earlier click is never shown.
                                        try {
                                            local_file_path = "";
                                            final PlanogramDB planogramDB = new PlanogramDB(mContext);
                                            planogram.getString("file_path");
                                            if (planogram.hasField("file_path")) {
                                                BaseFragment.PerformBackGroundTask(mContext, "Fetching Image", new Callable<String>() {
                                                    @Override
                                                    public String call() throws Exception {
                                                        // Downloads the planogram image and stores its local name.
                                                        String localPlanogram = FileHelper.downloadFile(mContext, planogramDB, planogram.getString("file_path"), "png");
                                                        OEValues mplanogram = new OEValues();
                                                        mplanogram.put("file_local", localPlanogram);
                                                        // Stores the downloaded file's local name on the
                                                        // planogram, written with SYNCED status.
                                                        planogramDB.update(mplanogram, planogram.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                                        return null;
                                                    }
                                                }, new Callable<String>() {
                                                    @Override
                                                    public String call() throws Exception {
                                                        // Shows the downloaded image in a full-screen popup.
                                                        OEDataRow mRow = planogramDB.select(planogram.getInt("id"));
                                                        if (mRow.hasField("file_local")) {
                                                            // Shows the image only if the file named in
                                                            // file_local exists under the external "salesdiary"
                                                            // directory. A missing file or field shows nothing.
                                                            File fp = new File(mContext.getExternalFilesDir("salesdiary") + "/" + mRow.getString("file_local"));
                                                            if (fp.exists())
                                                                local_file_path = mRow.getString("file_local");
                                                            else
                                                                local_file_path = "";
                                                        } else {
                                                            local_file_path = "";
                                                        }
                                                        if (!local_file_path.equalsIgnoreCase("")) {
                                                            View imageDetailPopUpLayout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_detail, null);
                                                            final PopupWindow imageDetailPopUp = new PopupWindow(imageDetailPopUpLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                                                            TouchImageView notificationImg = (TouchImageView) imageDetailPopUpLayout.findViewById(R.id.notification_img);
                                                            notificationImg.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + local_file_path).toString()));


                                                            imageDetailPopUp.setFocusable(true);
                                                            imageDetailPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss() {
                                                                    // Removes the dimming of the main frame when the
                                                                    // popup closes.
                                                                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                                                }
                                                            });
                                                            // Dims the main frame behind the popup (alpha 220 of
                                                            // 255) until the popup is dismissed.
                                                            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
                                                            // Posted to the drawer layout so the popup is shown
                                                            // from that view's message queue on the UI thread.
                                                            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                                                                public void run() {
                                                                    imageDetailPopUp.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                                                                }
                                                            });
                                                        }
                                                        return null;
                                                    }
                                                });
                                            } else {
                                                local_file_path = "";
                                            }
                                        } catch (Exception e) {
                                            local_file_path = "";
                                        }
                                        // Shows the popup immediately only if a local path is
                                        // already set when this point is reached.
                                        if (!local_file_path.equalsIgnoreCase("")) {
                                            View imageDetailPopUpLayout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_detail, null);
                                            final PopupWindow imageDetailPopUp = new PopupWindow(imageDetailPopUpLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                                            TouchImageView notificationImg = (TouchImageView) imageDetailPopUpLayout.findViewById(R.id.notification_img);
                                            notificationImg.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + local_file_path).toString()));


                                            imageDetailPopUp.setFocusable(true);
                                            imageDetailPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                                @Override
                                                public void onDismiss() {
                                                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                                }
                                            });
                                            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
                                            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                                                public void run() {
                                                    imageDetailPopUp.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                                                }
                                            });
                                        }

                                    }
                                });

                                // Name and type are set last, and the row is then added to the
                                // list.
                                name.setText(planogram.getString("name"));
                                type.setText(planogram.getString("type"));
                                planogramListParentLayout.addView(orderListLayout);
                            }
                            // The submit button follows allow_activity, and the status checks
                            // below can hide it again.
                            if (allow_activity) {
                                btn_start_audit.setVisibility(View.VISIBLE);
                            } else {
                                btn_start_audit.setVisibility(View.GONE);
                            }
                            // Label by step: a draft, or no session yet, with closing stock
                            // submits the opening. The closing status submits the closing. Without
                            // closing stock it is a single "Submit Audit".
                            if (hasClosing && auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("draft")) {
                                button_txv.setText("Submit Opening");
                            } else if (hasClosing && auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("closing")) {
                                button_txv.setText("Submit Closing");
                            } else if (hasClosing) {
                                button_txv.setText("Submit Opening");
                            } else {
                                button_txv.setText("Submit Audit");
                            }
                            // A completed session cannot be submitted again. The report buttons
                            // replace the submit button.
                            if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                                btn_start_audit.setVisibility(View.GONE);
                                reportsLayout.setVisibility(View.VISIBLE);
                            }
                            btn_start_audit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Nothing can be submitted until a session exists, either
                                        // passed in or created by a checkpoint action.
                                        if (auditSession == null) {
                                            BaseFragment.ShowAlertDialog(mContext, "Cannot submit audit session.", "No audit performed, cannot submit audit.");

                                            return;
                                        }
                                        // A draft session with closing stock is first moved to the closing step instead of being completed.
                                        boolean finish = true;

                                        // Submitting the opening moves the session to "closing"
                                        // and stamps the date and scores without completing it.
                                        // The refresh then re-enables activity and switches the
                                        // labels to the closing step.
                                        if (hasClosing && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("draft")) {
                                            finish = false;
                                            SweetAlertDialog sad = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
                                            sad.setTitleText("Completed!");
                                            sad.setContentText("Are you sure you want to finish opening audit and proceed to closing audit? \nOnce submitted cannot be edited!");
                                            sad.setConfirmText("Submit");
                                            sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    try {
                                                        OEValues values = new OEValues();
                                                        values.put("status", "closing");
                                                        values.put("date", OEDate.getDate());
                                                        values.put("score", fetchSessionScore(auditSession.getInt("id")));
                                                        values.put("score_json", fetchScoreJSONObj(auditSession.getInt("id")));

                                                        new RetailAuditSessionDB(mContext).update(values, auditSession.getInt("id"));
                                                        sweetAlertDialog.dismiss();
                                                        refreshUI();

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            sad.setCancelText("Cancel");

                                            sad.show();
                                        }
                                        if (finish) {
                                            // audit_mandatory is read from the app configuration
                                            // and then replaced by the audit master's own setting
                                            // when it has one.
                                            List<OEDataRow> config = new ApplicationDB(mContext).select();
                                            String mandatory = "";
                                            if (config.size() > 0 && config.get(0).hasField("config_json")) {
                                                JSONObject configObj = new JSONObject(config.get(0).getString("config_json"));
                                                if (configObj.has("audit_mandatory")) {
                                                    mandatory = configObj.getString("audit_mandatory");
                                                }
                                            }
                                            if (bundle.containsKey("audit_id") && bundle.getInt("audit_id") > 0) {
                                                OEDataRow auditMaster = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));
                                                if (auditMaster.hasField("config_json")) {
                                                    JSONObject configObj = new JSONObject(auditMaster.getString("config_json"));
                                                    if (configObj.has("audit_mandatory")) {
                                                        mandatory = configObj.getString("audit_mandatory");
                                                    }
                                                }
                                            }

                                            boolean confirm = true;

                                            // The mandatory value is placed inside "priority in
                                            // (...)", so it is a comma-separated list. For example
                                            // "1,2" becomes priority in (1,2). Only tertiary
                                            // audits check it. Any unavailable line of those
                                            // priorities turns the dialog into a warning.
                                            if (bundle.getString("audit_type").equalsIgnoreCase("tertiary") && !mandatory.equalsIgnoreCase("")) {
                                                String condition = "session_id = " + auditSession.getInt("id") + " and availability = 0 and priority in (" + mandatory + ")";
                                                List<OEDataRow> auditLines = new RetailAuditLineDB(mContext).selectRaw(condition);
                                                if (auditLines.size() > 0) {
                                                    confirm = false;
                                                }
                                            }
                                            try {
                                                String subtitle = "All the mandatory items are not completed. Do you want to pause auditing and resume later?";
                                                SweetAlertDialog sad;
                                                // In the warning case "Submit" only closes the
                                                // dialog, and the session stays open so the audit
                                                // can be resumed later.
                                                if (confirm) {
                                                    subtitle = "Do you want to confirm and end the audit?";
                                                    sad = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
                                                    sad.setTitleText("Completed!");
                                                } else {
                                                    sad = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                                                    sad.setTitleText("Warning!");
                                                }
                                                sad.setContentText(subtitle);
                                                sad.setConfirmText("Submit");
                                                final boolean finalConfirm = confirm;
                                                sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        try {
                                                            if (finalConfirm) {
                                                                OEValues values = new OEValues();
                                                                values.put("status", "completed");
                                                                values.put("date", OEDate.getDate());
                                                                // Scores are computed before unavailable tertiary
                                                                // lines are removed below, so the saved score still
                                                                // reflects them.
                                                                values.put("score", fetchSessionScore(auditSession.getInt("id")));
                                                                JSONObject scorejson = fetchScoreJSONObj(auditSession.getInt("id"));
                                                                values.put("score_json", scorejson);

                                                                int retailer_id = 0;
                                                                if (bundle.containsKey("retailer_id"))
                                                                    retailer_id = bundle.getInt("retailer_id");
                                                                String description = "";
                                                                if (auditMasterRow.hasField("name"))
                                                                    description = auditMasterRow.getString("name");
                                                                if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                                                    // Tertiary sessions keep only lines with
                                                                    // availability, and the removal is recorded as
                                                                    // UN_SYNCED.
                                                                    new RetailAuditLineDB(mContext).RemoveDataRaw("session_id = " + auditSession.getInt("id") + " and availability = 0", OEDatabase.SYNC_STATUS.UN_SYNCED);
                                                                }
                                                                // The check-in's id is stored on the session as
                                                                // activity_id, with the score JSON as its payload.
                                                                // The session update follows, so both are written
                                                                // before the upload starts.
                                                                values.put("activity_id", new BeatOrdersDB(mContext).CreateCheckIn("Retail Audit", retailer_id, 0, 0, "Retail Audit", 1, description, scorejson.toString(), "", unscheduled_visit, visit_id));
                                                                new RetailAuditSessionDB(mContext).update(values, auditSession.getInt("id"));
                                                                // The upload runs in the background. After it
                                                                // finishes, the back-handler is reset with nulls and
                                                                // back navigation leaves this screen.
                                                                PerformAsyncTask(mContext, "Completing Audit." , new Callable<String>() {
                                                                    @Override
                                                                    public String call() throws Exception {
                                                                        RetailerAuditService.performUpload(mContext);
                                                                        return null;
                                                                    }
                                                                }, new Callable<String>() {

                                                                    @Override
                                                                    public String call() throws Exception {
                                                                        scope.main().setOnBackPressed(null, null);
                                                                        scope.main().onBackPressed();
                                                                        sweetAlertDialog.dismiss();
                                                                        refreshUI();
                                                                        return null;
                                                                    }
                                                                });

                                                                // Refreshes right away, so the screen shows the
                                                                // completed state while the upload is still running.
                                                                refreshUI();
                                                            } else {
                                                                sweetAlertDialog.dismiss();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                                sad.setCancelText("Cancel");

                                                sad.show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(mContext, "Something went wrong. Please contact support team.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(mContext, "Something went wrong. Please contact support team.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else if (bundle.getString("audit_type").equalsIgnoreCase("availability")) {
                        if (allow_activity) {
                            btn_start_audit.setVisibility(View.VISIBLE);
                        } else {
                            btn_start_audit.setVisibility(View.GONE);
                        }
                        btn_start_audit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (maxQuestions > 0) {
                                    if (bundle.containsKey("new_audit") && bundle.getBoolean("new_audit")) {
                                        if (bundle.containsKey("audit_id") && bundle.getInt("audit_id") > 0) {
                                            long session_id = createRetailerStockSession(bundle.getInt("territory_id"));
                                            try {
                                                auditSession = new RetailAuditSessionDB(mContext).select(Integer.parseInt("" + session_id));
                                                bundle.putString("audit_session_mid", auditSession.getString("mid"));
                                            } catch (Exception E) {
                                                E.printStackTrace();
                                            }
                                            bundle.putInt("retailer_id", retailerID);
                                            RetailerStockAvailabilityList callFragment = new RetailerStockAvailabilityList();
                                            scope.main().startChildFragment(callFragment, bundle, false);
                                        } else {
                                            BaseFragment.ShowAlertDialog(mContext, "No Audit Master.", "No Audit Master available. Check Configuration or contact support team.");
                                        }
                                    } else {
                                        bundle.putInt("retailer_id", retailerID);
                                        RetailerStockAvailabilityList callFragment = new RetailerStockAvailabilityList();
                                        scope.main().startChildFragment(callFragment, bundle, false);
                                    }
                                } else {
                                    BaseFragment.ShowAlertDialog(mContext, "No Audit Lines.", "No Audit lines available. Check Configuration or contact support team.");
                                }
                            }
                        });
                    } else if (bundle.getString("audit_type").equalsIgnoreCase("trax_availability")) {
                        if (auditSession.hasField("status") && (auditSession.getString("status").equalsIgnoreCase("completed") || auditSession.getString("status").equalsIgnoreCase("processing") || auditSession.getString("status").equalsIgnoreCase("cancelled"))) {
                            btn_start_audit.setVisibility(View.GONE);
                        }
                        final OEDataRow auditSession = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                        stock_audit_date.setText(OEDate.getDisplayDay(OEDate.getDate()));
                        if (auditMasterRow != null) {
                            stock_audit_name.setText(auditMasterRow.getString("name"));
                        }
                        // A draft session launches a new audit in the external app.
                        if (auditSession.getString("status").equalsIgnoreCase("draft")) {
                            button_txv.setText("START TRAX AUDIT");
                            btn_start_audit.setVisibility(View.VISIBLE);
                            btn_start_audit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    triggerTraxLauch(auditMasterRow);
                                }
                            });
                        } else if (auditSession.getString("status").equalsIgnoreCase("started") || auditSession.getString("status").equalsIgnoreCase("paused")) {
                            btn_start_audit.setVisibility(View.VISIBLE);
                            String buttonText = "TRAX AUDIT IN PROGRESS";
                            String dialogTitle = "Resume TRAX audit!";
                            String dialogMsg = "You already have an active TRAX session for this outlet, Kindly check in TRAX app to avoid duplicates.";
                            if (auditSession.getString("status").equalsIgnoreCase("paused")) {
                                buttonText = "TRAX AUDIT IS PAUSED";
                                dialogTitle = "Restart TRAX audit!";
                                dialogMsg = "You might have started a TRAX session for this outlet, Kindly check in TRAX app to avoid duplicates.";
                            }
                            button_txv.setText(buttonText);
                            final String finalDialogTitle = dialogTitle;
                            final String finalDialogMsg = dialogMsg;
                            btn_start_audit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ShowTimerDialogBox(mContext, finalDialogTitle, finalDialogMsg, "Resume TRAX", new Callable() {
                                        @Override
                                        public Object call() throws Exception {
                                            triggerTraxLauch(auditMasterRow);
                                            aLog.performLogging("Duplicate Trax", "Session ID : " + auditSession.getInt("id") + "\nOutlet ID : " + retailerID + "\nOutlet name : " + retailerRow.getString("name"), Level.SEVERE);
                                            return null;
                                        }
                                    }, "Cancel", new Callable() {
                                        @Override
                                        public Object call() throws Exception {

                                            return null;
                                        }
                                    }, 5);
                                }
                            });
                        }
                    }


                    // Lines with a priority outside 1 to 5 are not counted. Priority groups with
                    // no lines are hidden, and an empty line list hides the whole split.
                    if (auditLine.size() > 0) {
                        for (OEDataRow record : auditLine) {
                            if (record.hasField("priority")) {
                                if (record.getInt("priority") == 1) {
                                    p1Count++;
                                } else if (record.getInt("priority") == 2) {
                                    p2Count++;
                                } else if (record.getInt("priority") == 3) {
                                    p3Count++;
                                } else if (record.getInt("priority") == 4) {
                                    p4Count++;
                                } else if (record.getInt("priority") == 5) {
                                    p5Count++;
                                }
                            }


                        }
                        p1CountTV.setText("" + p1Count);
                        p2CountTV.setText("" + p2Count);
                        p3CountTV.setText("" + p3Count);
                        p4CountTV.setText("" + p4Count);
                        p5CountTV.setText("" + p5Count);
                        if (p1Count == 0) {
                            currentSplitP1.setVisibility(View.GONE);
                        }
                        if (p2Count == 0) {
                            currentSplitP2.setVisibility(View.GONE);
                        }
                        if (p3Count == 0) {
                            currentSplitP3.setVisibility(View.GONE);
                        }
                        if (p4Count == 0) {
                            currentSplitP4.setVisibility(View.GONE);
                        }
                        if (p5Count == 0) {
                            currentSplitP5.setVisibility(View.GONE);
                        }
                        stock_audit_name.setText(auditMasterRow.getString("name"));

                    } else {
                        currentAuditSplit.setVisibility(View.GONE);
                    }
                }
            }
            // An existing session's own date replaces today's date in the header.
            if (auditSession != null && auditSession.hasField("date")) {
                stock_audit_date.setText(OEDate.getDisplayDay(auditSession.getString("date")));

            }

            // A cancel button appears only with the feature flag, activity allowed, a
            // trax_availability session and the processing status. The submit button then becomes
            // an inert "Processing" label with no click handler.
            if (ModulesConfig.IsInstalled("feature_allow_trax_error", mContext) && allow_activity) {
                if (auditSession != null && auditSession.hasField("type") && auditSession.getString("type").equalsIgnoreCase("trax_availability")) {
                    if (auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("processing")) {
                        btn_cancel_audit.setVisibility(View.VISIBLE);
                        btn_start_audit.setVisibility(View.VISIBLE);
                        button_txv.setVisibility(View.VISIBLE);
                        button_txv.setText("Processing");
                        btn_start_audit.setOnClickListener(null);
                        btn_cancel_audit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAuditCancelPopup(auditSession);
                            }
                        });
                    } else {
                        btn_cancel_audit.setVisibility(View.GONE);
                    }
                } else {
                    btn_cancel_audit.setVisibility(View.GONE);
                }
            } else {
                btn_cancel_audit.setVisibility(View.GONE);
            }

        } catch (Exception e) {

            // Any exception ends the refresh where it happened, leaving the views bound up to that
            // point.
            e.printStackTrace();
        }


    }

}
