/*
 * Shows one outlet's stock audit screen. refreshUI reads the argument bundle, loads the outlet or
 * distributor, the territory, the audit master and the audit session, fills in the previous
 * session's scores and the per-priority line counts, and sets up a start button and a submit
 * button whose labels and actions follow the session status. A session goes from draft to closing
 * (only when the master allows a closing count) and then to completed. Starting creates or reuses
 * the day's session and opens RetailerStockAuditList with the same bundle, which refreshUI and the
 * click handlers keep writing ids and flags into. Completing scores the session lines, records a
 * check-in, updates the session row and starts an upload, and refreshUI then rebuilds the screen.
 * The report methods query one session's retail_audit_line rows with raw SQL and draw popups over
 * the main frame; the p1Count to p5Count fields are shared between the screen counts and the score
 * builders, which reset them.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.RetailerStockAudit.RetailerStockAuditSummaryProductAdapter;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompetitorDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.library.table.TableView;
import com.library.table.tableview.TableViewAdapter;
import com.library.table.tableview.TableViewModel;
import com.library.table.tableview.model.Cell;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * mContext, scope, aLog, db(), PerformAsyncTask, ShowAlertDialog and the menu helpers are used
 * here but not declared here, so they come from BaseFragment. Every method below assumes refreshUI
 * has already loaded the bundle, retailerRow, auditSession and hasClosing.
 */
public class StartStockAudit extends BaseFragment {
    /**
     * Adds a Sync entry that uploads only the session on screen. The click never checks
     * auditSession, so refreshUI or the start button must have loaded one first. The session id is
     * read when the background step runs, not when the button is built.
     */
    public void SetAditionalMenuButton() {
        setHasOptionsMenu(true);
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    PerformAsyncTask(getActivity(), "Syncing Audit . . . ", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The upload service takes a list of session ids. A one-element list
                            // limits the upload to this session, so session 42 becomes [42].
                            List<Integer> sessionIds = new ArrayList<>();
                            sessionIds.add(auditSession.getInt("id"));
                            RetailerAuditService.performSingleSessionAuditUpate(mContext, sessionIds);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // This second callable is the follow-up step. Refreshing here lets a
                            // status or score changed by the upload appear on screen.
                            refreshUI();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // A failure while starting the task is printed and also sent to aLog. The menu
                    // still closes on the next step.
                    e.printStackTrace();
                    aLog.error(e);
                }
                // Runs whether or not the task could be started, so the menu never stays open
                // after a tap.
                closeMenuFragment();
            }

        });
    }

    /**
     * Only delegates to the base class. The Sync entry comes from SetAditionalMenuButton, not from
     * this callback.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * View fields are bound once in onCreateView and rewritten on every refreshUI pass, so
     * refreshUI needs all of them bound before it first runs.
     */
    TextView distributor_name, territory_name, start_audit_btn, submit_opening, stock_audit_date, stock_audit_name, score, prevAuditDate;
    LinearLayout primaryLayout, stockValueLayout, impInforLayout, descLayout;
    LinearLayout auditDetailsLayout,previousAuditLayout, reportsLayout, secondaryLayout, currentAuditSplit, previousStockParent, previousLODParent, previousSODParent, previousOutOfStockParent;
    LinearLayout btn_start_audit,currentAuditLayout, currentStockParent, currentTotalWeight, currentTotalClosingWeight, currentTotalVolume, currentTotalClosingVolume, currentLODParent, currentSODParent, currentOutOfStockParent;
    TextView descTv, currentTotalWeightValue, currentTotalClosingWeightValue, currentTotalVolumeValue, currentTotalClosingVolumeValue, currentStockScore, currentLODValue, currentSODValue, currentOutOfStockValue;
    TextView previousStockScore, previousLODValue, previousSODValue, previousOutOfStockValue;
    RelativeLayout currentSplitP1, currentSplitP2, currentSplitP3, currentSplitP4, currentSplitP5;
    TextView p1CountTV, p2CountTV, p3CountTV, p4CountTV, p5CountTV, p1Label, p2Label, p3Label, p4Label, p5Label, p1Label1, p2Label1, p3Label1, p4Label1, p5Label1, p1Score, p2Score, p3Score, p4Score, p5Score;
    LinearLayout p1Layout, p2Layout, p3Layout, p4Layout, p5Layout;

    /**
     * Per-priority line counts. refreshUI fills them from the master or pricelist lines for the
     * split display. fetchScoreJSONObj and fetchPlanogramScoreJSONObj zero them and recount from
     * the recorded session lines, so after a submit they hold the session's counts until the next
     * refresh recounts.
     */
    int p1Count, p2Count, p3Count, p4Count, p5Count;

    Button summary,report;
    /**
     * Read from the bundle on each refresh. retailerID is spliced into raw SQL by the report and
     * lookup methods, so they use whatever value the last refresh left.
     */
    int retailerID, territoryID;
    /**
     * retailerRow comes from DistributorDB when type is P and from RetailerDB otherwise. The
     * report methods read its type field to decide whether to filter lines by checkpoint, and the
     * availability report takes its title from the row's name.
     */
    OEDataRow retailerRow, territoryRow;
    /**
     * The fragment's arguments. refreshUI and the click handlers add audit_session_id,
     * audit_session_mid, retailer_id, checkpoint_id and closing, and remove new_audit. The same
     * object goes to RetailerStockAuditList, so both later refreshes and the child screen see
     * these changes.
     */
    Bundle bundle;

    /**
     * 0 means no earlier session is known. Once refreshUI sets it from the bundle or from the
     * newest other session, later refreshes skip the lookup because the field keeps the value.
     */
    private int previousSessionID = 0;
    /**
     * Starts false. The bundle can set it, and a session in closing status sets it true. After
     * that it stays true across refreshes unless the bundle carries the key again.
     */
    boolean allow_activity = false;
    /**
     * Passed to the check-in record created when the audit completes.
     */
    boolean unscheduled_visit;

    View mView;
    String local_file_path = "";

    /**
     * selectedPlanoID is reset to 0 before every launch of the audit list and sent as
     * checkpoint_id. visit_id keeps its last nonzero bundle value and is passed to the check-in.
     */
    int selectedPlanoID = 0, visit_id = 0;
    /**
     * The session row being worked on. It is null until loaded from audit_session_mid or created
     * by the start button. The statuses this screen reads are draft, closing and completed.
     */
    OEDataRow auditSession = null;
    /**
     * Whether the audit takes a closing count after the opening one. refreshUI sets it true for
     * stock audits and lets custom_config turn it off. The submit flow, the report columns and the
     * stock report all branch on it.
     */
    boolean hasClosing = false;
    JSONObject configJson = null;
    /**
     * Set from the bundle. P, in any case, makes refreshUI load the outlet from the distributor
     * table instead of the retailer table.
     */
    String type = "";

    /**
     * Inflates the layout, binds every view field, hides the sections whose visibility refreshUI
     * decides later, and writes the configured priority names. Only then does it call refreshUI,
     * so every field that pass touches is already bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.start_partner_stock_audit, container, false);

        distributor_name = (TextView) mView.findViewById(R.id.distributor_name);
        territory_name = (TextView) mView.findViewById(R.id.territory_name);
        start_audit_btn = (TextView) mView.findViewById(R.id.button_txv);
        submit_opening = (TextView) mView.findViewById(R.id.submit_opening);
        stock_audit_date = (TextView) mView.findViewById(R.id.stock_audit_date);
        stock_audit_name = (TextView) mView.findViewById(R.id.stock_audit_name);
        secondaryLayout = (LinearLayout) mView.findViewById(R.id.secondaryLayout);
        secondaryLayout.setVisibility(View.GONE);
        primaryLayout = (LinearLayout) mView.findViewById(R.id.primaryLayout);
        primaryLayout.setVisibility(View.GONE);
        stockValueLayout = (LinearLayout) mView.findViewById(R.id.stockValueLayout);
        stockValueLayout.setVisibility(View.GONE);
        impInforLayout = (LinearLayout) mView.findViewById(R.id.impInforLayout);
        impInforLayout.setVisibility(View.GONE);

        // The description panel starts hidden. refreshUI shows it only when the audit master has a
        // planogram description that is not the empty-paragraph markup.
        descLayout = (LinearLayout) mView.findViewById(R.id.descLayout);
        descTv = (TextView) mView.findViewById(R.id.descTv);
        descLayout.setVisibility(View.GONE);

        currentAuditSplit = (LinearLayout) mView.findViewById(R.id.currentAuditSplit);
        // The split starts visible. refreshUI hides the whole block when no master lines are
        // found, and hides single priority rows whose count is 0.
        currentAuditSplit.setVisibility(View.VISIBLE);

        score = (TextView) mView.findViewById(R.id.score);
        prevAuditDate = (TextView) mView.findViewById(R.id.prevAuditDate);
        p1CountTV = (TextView) mView.findViewById(R.id.p1Count);
        p2CountTV = (TextView) mView.findViewById(R.id.p2Count);
        p3CountTV = (TextView) mView.findViewById(R.id.p3Count);
        p4CountTV = (TextView) mView.findViewById(R.id.p4Count);
        p5CountTV = (TextView) mView.findViewById(R.id.p5Count);
        p1Layout = (LinearLayout) mView.findViewById(R.id.p1Layout);
        p2Layout = (LinearLayout) mView.findViewById(R.id.p2Layout);
        p3Layout = (LinearLayout) mView.findViewById(R.id.p3Layout);
        p4Layout = (LinearLayout) mView.findViewById(R.id.p4Layout);
        p5Layout = (LinearLayout) mView.findViewById(R.id.p5Layout);
        currentSplitP1 = (RelativeLayout) mView.findViewById(R.id.currentSplitP1);
        currentSplitP2 = (RelativeLayout) mView.findViewById(R.id.currentSplitP2);
        currentSplitP3 = (RelativeLayout) mView.findViewById(R.id.currentSplitP3);
        currentSplitP4 = (RelativeLayout) mView.findViewById(R.id.currentSplitP4);
        currentSplitP5 = (RelativeLayout) mView.findViewById(R.id.currentSplitP5);
        p1Score = (TextView) mView.findViewById(R.id.p1Score);
        p2Score = (TextView) mView.findViewById(R.id.p2Score);
        p3Score = (TextView) mView.findViewById(R.id.p3Score);
        p4Score = (TextView) mView.findViewById(R.id.p4Score);
        p5Score = (TextView) mView.findViewById(R.id.p5Score);
        p1Label = (TextView) mView.findViewById(R.id.p1Label);
        p2Label = (TextView) mView.findViewById(R.id.p2Label);
        p3Label = (TextView) mView.findViewById(R.id.p3Label);
        p4Label = (TextView) mView.findViewById(R.id.p4Label);
        p5Label = (TextView) mView.findViewById(R.id.p5Label);
        p1Label1 = (TextView) mView.findViewById(R.id.p1Label1);
        p2Label1 = (TextView) mView.findViewById(R.id.p2Label1);
        p3Label1 = (TextView) mView.findViewById(R.id.p3Label1);
        p4Label1 = (TextView) mView.findViewById(R.id.p4Label1);
        p5Label1 = (TextView) mView.findViewById(R.id.p5Label1);
        // Each priority has two labels: one with Score for the score row and a bare one for the
        // count row. Both come from LabelConfigModel, so the names follow configuration.
        p1Label.setText(LabelConfigModel.p1 + " Score");
        p2Label.setText(LabelConfigModel.p2 + " Score");
        p3Label.setText(LabelConfigModel.p3 + " Score");
        p4Label.setText(LabelConfigModel.p4 + " Score");
        p5Label.setText(LabelConfigModel.p5 + " Score");
        p1Label1.setText(LabelConfigModel.p1);
        p2Label1.setText(LabelConfigModel.p2);
        p3Label1.setText(LabelConfigModel.p3);
        p4Label1.setText(LabelConfigModel.p4);
        p5Label1.setText(LabelConfigModel.p5);

        btn_start_audit = (LinearLayout) mView.findViewById(R.id.btn_start_audit);
        reportsLayout = (LinearLayout) mView.findViewById(R.id.reportsLayout);
        summary = (Button) mView.findViewById(R.id.summary);
        report = (Button) mView.findViewById(R.id.report);

        auditDetailsLayout = (LinearLayout) mView.findViewById(R.id.auditDetailsLayout);
        previousAuditLayout = (LinearLayout) mView.findViewById(R.id.previousAuditLayout);
        currentAuditLayout = (LinearLayout) mView.findViewById(R.id.currentAuditLayout);
        currentTotalWeight = (LinearLayout) mView.findViewById(R.id.currentTotalWeight);
        currentTotalWeightValue = (TextView) mView.findViewById(R.id.currentTotalWeightValue);
        currentTotalClosingWeight = (LinearLayout) mView.findViewById(R.id.currentTotalClosingWeight);
        currentTotalClosingWeightValue = (TextView) mView.findViewById(R.id.currentTotalClosingWeightValue);
        currentTotalVolume = (LinearLayout) mView.findViewById(R.id.currentTotalVolume);
        currentTotalVolumeValue = (TextView) mView.findViewById(R.id.currentTotalVolumeValue);
        currentTotalClosingVolume = (LinearLayout) mView.findViewById(R.id.currentTotalClosingVolume);
        currentTotalClosingVolumeValue = (TextView) mView.findViewById(R.id.currentTotalClosingVolumeValue);
        currentStockScore = (TextView) mView.findViewById(R.id.currentStockScore);
        currentStockParent = (LinearLayout) mView.findViewById(R.id.currentStockParent);
        currentLODValue = (TextView) mView.findViewById(R.id.currentLODValue);
        currentLODParent = (LinearLayout) mView.findViewById(R.id.currentLODParent);
        currentSODValue = (TextView) mView.findViewById(R.id.currentSODValue);
        currentSODParent = (LinearLayout) mView.findViewById(R.id.currentSODParent);
        currentOutOfStockValue = (TextView) mView.findViewById(R.id.currentOutOfStockValue);
        currentOutOfStockParent = (LinearLayout) mView.findViewById(R.id.currentOutOfStockParent);

        previousStockScore = (TextView) mView.findViewById(R.id.previousStockScore);
        previousStockParent = (LinearLayout) mView.findViewById(R.id.previousStockParent);
        previousLODValue = (TextView) mView.findViewById(R.id.previousLODValue);
        previousLODParent = (LinearLayout) mView.findViewById(R.id.previousLODParent);
        previousSODValue = (TextView) mView.findViewById(R.id.previousSODValue);
        previousSODParent = (LinearLayout) mView.findViewById(R.id.previousSODParent);
        previousOutOfStockValue = (TextView) mView.findViewById(R.id.previousOutOfStockValue);
        previousOutOfStockParent = (LinearLayout) mView.findViewById(R.id.previousOutOfStockParent);

        // Runs last because it writes to every bound view. It is run again after each status
        // change, sync and upload.
        refreshUI();

        return mView;
    }

    /**
     * Rebuilds the whole screen from the bundle and the database. Everything sits in one try, so
     * the first exception stops the rest of the pass and leaves the remaining views as the
     * previous pass left them.
     */
    private void refreshUI() {
        try {
            // Read on every pass because the handlers keep adding keys to this same object. With
            // no arguments, the first containsKey call throws and the outer catch ends the pass.
            bundle = getArguments();

            // type keeps its previous value when the key is missing.
            if(bundle.containsKey("type")){
                type = bundle.getString("type");
            }

            if (bundle.containsKey("allow_activity")) {
                allow_activity = bundle.getBoolean("allow_activity");
            }

            // Only a session in closing status, further down, makes btn_start_audit visible
            // again; otherwise a pass with allow_activity false leaves it hidden.
            if (!allow_activity) {
                btn_start_audit.setVisibility(View.GONE);
            }

            // Reset on every pass, so a bundle without the flag means a scheduled visit. The value
            // is passed to CreateCheckIn when the audit completes.
            if(bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit")){
                unscheduled_visit = true;
            }else{
                unscheduled_visit = false;
            }

            // A visit_id of 0 leaves the field unchanged, so the last nonzero id is the one
            // recorded with the check-in.
            if(bundle.containsKey("visit_id") && bundle.getInt("visit_id") != 0){
                visit_id = bundle.getInt("visit_id");
            }

            // Shows the audit master's description as rendered HTML. The markup for one empty
            // paragraph holding a line break, compared ignoring case, counts as no description and
            // keeps the panel hidden. Any other text is rendered through Html.fromHtml.
            if (bundle.containsKey("audit_id")) {
                AuditMasterDB masterDB = new AuditMasterDB(mContext);
                OEDataRow planogramRow = masterDB.select(bundle.getInt("audit_id"));
                if(planogramRow.hasField("planogram_desc")){
                    if(planogramRow.getString("planogram_desc").equalsIgnoreCase("<p><br></p>")){
                        descLayout.setVisibility(View.GONE);
                    }else{
                        descLayout.setVisibility(View.VISIBLE);
                        descTv.setText(Html.fromHtml(planogramRow.getString("planogram_desc")));
                    }
                }else{
                    descLayout.setVisibility(View.GONE);
                }
            }

            // Bundle.getInt returns 0 for a missing key, so an absent id gives 0. The names below
            // fall back to NA when the select returns null.
            this.retailerID = bundle.getInt("retailer_id");
            this.territoryID = bundle.getInt("territory_id");

            if(bundle.containsKey("previous_session_id")){
                previousSessionID = bundle.getInt("previous_session_id");
            }

            // Both source tables give a name field, so only the table changes with type and the
            // display code below is shared.
            if(type.equalsIgnoreCase("P")){
                DistributorDB distributorDB = new DistributorDB(mContext);
                this.retailerRow = distributorDB.select(this.retailerID);
            } else {
                RetailerDB retailerDB = new RetailerDB(mContext);
                this.retailerRow = retailerDB.select(this.retailerID);
            }
            ResTerritoryDB territoryDB = new ResTerritoryDB(mContext);
            this.territoryRow = territoryDB.select(this.territoryID);

            if (this.retailerRow != null) {
                distributor_name.setText(this.retailerRow.getString("name"));
            } else {
                distributor_name.setText("NA");
            }

            if (this.territoryRow != null) {
                territory_name.setText(this.territoryRow.getString("name"));
            } else {
                territory_name.setText("NA");
            }

            // Looks the session up by its mid string and copies its numeric id into the bundle as
            // audit_session_id for the child list. The mid must exist, because a null row makes
            // getInt throw and ends the pass.
            if (bundle.containsKey("audit_session_mid")) {
                RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
                this.auditSession = auditSessionDB.select(bundle.getString("audit_session_mid"));
                bundle.putInt("audit_session_id", this.auditSession.getInt("id"));
            }

            // A session already in closing status makes the start area visible even when the
            // bundle said no activity, so the closing count can be resumed. It also sets
            // allow_activity for later passes.
            if (this.auditSession != null
                    && this.auditSession.hasField("status")
                    && auditSession.getString("status").equalsIgnoreCase("closing")) {
                allow_activity = true;
                btn_start_audit.setVisibility(View.VISIBLE);
            }

            // Finds the outlet's previous session of the same type when none was passed in. It
            // takes every session for this outlet and type except the current one, newest date
            // first. With sessions 4, 9 and 12 and 12 current, whichever of 4 and 9 has the later
            // date becomes previousSessionID.
            if (previousSessionID == 0) {
                if (this.auditSession != null && this.auditSession != null) {
                    RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
                    // The outlet id, session type and current id are spliced into the SQL.
                    // Matching on the current session's own type keeps stock and tertiary
                    // histories apart.
                    String query = "outlet_id = " + this.retailerID + " and type = '" + this.auditSession.getString("type") + "' and id != " + this.auditSession.getInt("id");
                    List<OEDataRow> previousSessions = auditSessionDB.selectRaw(query, "order by date desc");
                    if (previousSessions.size() > 0) {
                        previousSessionID = previousSessions.get(0).getInt("id");
                    }
                }
            }

            // Fills the previous-session block: the stored score with a percent sign, the display
            // date, and four analytics from score_json.
            if (previousSessionID > 0) {
                OEDataRow previousSession = new RetailAuditSessionDB(mContext).select(previousSessionID);
                if(previousSession.hasField("score")){
                    score.setText(previousSession.getString("score")+"%");
                }else{
                    score.setText("0%");
                }

                if (previousSession.hasField("date")) {
                    prevAuditDate.setText(OEDate.getDisplayDay(previousSession.getString("date")));
                } else {
                    prevAuditDate.setVisibility(View.GONE);
                }

                // score_json is in the shape fetchScoreJSONObj writes. stock, sod and lod each
                // hold a score shown as a percent. outofstock holds a product count (total
                // products minus available ones), so it gets no percent sign. A score of 0 or a
                // missing key hides that row, and a parse error stops the filling at that point.
                if(previousSession.hasField("score_json")){
                    previousAuditLayout.setVisibility(View.VISIBLE);
                    try {
                        JSONObject scoreJSONObj = new JSONObject(previousSession.getString("score_json"));

                        if (scoreJSONObj.has("stock")) {
                            JSONObject analyticsJSON = new JSONObject(scoreJSONObj.getString("stock"));
                            if (analyticsJSON.has("score") && analyticsJSON.getInt("score") > 0) {
                                previousStockScore.setText(analyticsJSON.getString("score") + "%");
                            } else {
                                previousStockParent.setVisibility(View.GONE);
                            }
                        } else {
                            previousStockParent.setVisibility(View.GONE);
                        }

                        if (scoreJSONObj.has("sod")) {
                            JSONObject analyticsJSON = new JSONObject(scoreJSONObj.getString("sod"));
                            if (analyticsJSON.has("score") && analyticsJSON.getInt("score") > 0) {
                                previousSODValue.setText(analyticsJSON.getString("score") + "%");
                            } else {
                                previousSODParent.setVisibility(View.GONE);
                            }
                        } else {
                            previousSODParent.setVisibility(View.GONE);
                        }

                        if (scoreJSONObj.has("lod")) {
                            JSONObject analyticsJSON = new JSONObject(scoreJSONObj.getString("lod"));
                            if (analyticsJSON.has("score") && analyticsJSON.getInt("score") > 0) {
                                previousLODValue.setText(analyticsJSON.getString("score") + "%");
                            } else {
                                previousLODParent.setVisibility(View.GONE);
                            }
                        } else {
                            previousLODParent.setVisibility(View.GONE);
                        }

                        if (scoreJSONObj.has("outofstock")) {
                            JSONObject analyticsJSON = new JSONObject(scoreJSONObj.getString("outofstock"));
                            if (analyticsJSON.has("score") && analyticsJSON.getInt("score") > 0) {
                                previousOutOfStockValue.setText(analyticsJSON.getString("score"));
                            } else {
                                previousOutOfStockParent.setVisibility(View.GONE);
                            }
                        } else {
                            previousOutOfStockParent.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    previousAuditLayout.setVisibility(View.GONE);
                }

                // When the screen is opened from history, the previous block is hidden even though
                // it was filled above.
                if(bundle.containsKey("called_from_history") && bundle.getBoolean("called_from_history")){
                    previousAuditLayout.setVisibility(View.GONE);
                }
            } else {
                previousAuditLayout.setVisibility(View.GONE);
            }

            // Opens the per-product summary for the whole session (master mode, planogram 0). The
            // id is resolved from the mid at click time. A session created later by the start
            // button is therefore found, because that click puts its mid into the bundle.
            summary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(bundle.containsKey("audit_session_mid")){
                        try {
                            RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
                            int sessionID = auditSessionDB.select(bundle.getString("audit_session_mid")).getInt("id");

                            showMarketShareReport(mContext, sessionID, 0, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, "Audit session missing..", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Opens the report chooser for the session. The listener is attached before the button
            // is hidden a few lines below.
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(bundle.containsKey("audit_session_mid")){
                        try {
                            RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
                            int sessionID = auditSessionDB.select(bundle.getString("audit_session_mid")).getInt("id");

                            showSummarySelector(sessionID, 0, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, "Audit session missing..", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            report.setVisibility(View.GONE);

            /*  ------Retailer Stock Audit ---*/
            if (bundle != null && bundle.containsKey("audit_id")) {
                // The stock audit block runs only when audit_type is stock_audit. audit_type must
                // be present whenever audit_id is: Bundle.getString returns null for a missing
                // key, the comparison then throws, and the pass ends.
                if (bundle.getString("audit_type").equalsIgnoreCase("stock_audit")) {
                    AuditMasterDB auditMasterDB = new AuditMasterDB(mContext);
                    OEDataRow mAuditMaster = auditMasterDB.select(bundle.getInt("audit_id"));
                    // Shows today's date first. The session's own date replaces it below when the
                    // session has one.
                    stock_audit_date.setText(OEDate.getDisplayDay(OEDate.getDate()));
                    /*  ------------- Load Products ----------*/
                    List<OEDataRow> mAuditLines = new ArrayList<>();
                    // mAuditLines holds every candidate line, and mMasterLines holds the lines
                    // kept after the pricelist filter. The size of mMasterLines is the number of
                    // questions the start button checks.
                    List<OEDataRow> mMasterLines = new ArrayList<>();

                    // configuration from custom config field..
                    hasClosing = true;
                    // A closing count is on by default for stock audits, and only custom_config's
                    // closing_stock key can turn it off. A value that is present but not a boolean
                    // also turns it off through the inner catch. A custom_config that is not valid
                    // JSON throws in the constructor, outside that inner try, and ends the pass.
                    if(mAuditMaster.hasField("custom_config")){
                        JSONObject configuration = new JSONObject(mAuditMaster.getString("custom_config"));
                        try{
                            if(configuration.has("closing_stock")){
                                hasClosing = configuration.getBoolean("closing_stock");
                            }
                        }catch (Exception e){
                            hasClosing = false;
                        }
                    }

                    if(mAuditMaster.hasField("config_json")){
                        configJson = mAuditMaster.getJSON("config_json");
                    }

                    /*  -- From Product Pricelist  ---*/
                    if (mAuditMaster.hasField("prod_selection_type") && mAuditMaster.getString("prod_selection_type").equalsIgnoreCase("territory_pricelist")) {

                        // Territory pricelist selection builds the lines from the territory's
                        // product assignments instead of the audit master lines. With no territory
                        // id no lines are built, and the start button later reports that there are
                        // no audit lines.
                        if (territoryID > 0) {
                            String distributor = "";
                            // Narrows the territory products to one distributor when the bundle
                            // names one. An id of 0 or less means no distributor filter.
                            if(bundle.containsKey("distributor_id") && bundle.getInt("distributor_id") > 0 && bundle.getInt("distributor_id") != 0){
                                distributor = " and tp.distributor_id = " + bundle.getInt("distributor_id");
                            }

                            // Gives one row per active product with an active assignment to this
                            // territory, grouped by product id so a product assigned twice appears
                            // once. Order: exclusive products first, then higher assignment
                            // priority, then focus target, then assignment sequence. The
                            // assignment priority becomes the line's priority for the P1 to P5
                            // counts.
                            String query = "select  p.brand_id, p.categ_id, p.product_tmpl_id as template_id , p.id as product_id, tp.priority from territory_product tp " +
                                    "    INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " + (territoryID != 0 ? (" and tp.territory_id = " + territoryID) : "") +
                                    distributor +
                                    " " +
                                    " LEFT JOIN product_uom as uom on uom.id = p.uom_id     " +
                                    " WHERE  p.active = 'true' group by p.id   order by p.exclusive DESC, tp.priority DESC, p.focus_target DESC, tp.sequence";
                            Cursor productCursor;
                            OEDataRow tempRow;
                            try {
                                ProductsDB productsDB = new ProductsDB(mContext);
                                productCursor = productsDB.RawQuery(query);
                                // Declares how each selected column is read from the cursor, with
                                // 0 as the default for all five integer fields. The names match
                                // the aliases in the query.
                                List<OEColumn> columns = new ArrayList<OEColumn>();
                                columns.add(new OEColumn("brand_id", "Brand ID", BaseFields.integer(0)));
                                columns.add(new OEColumn("categ_id", "Categ ID", BaseFields.integer(0)));
                                columns.add(new OEColumn("template_id", "Product Template ID", BaseFields.integer(0)));
                                columns.add(new OEColumn("product_id", "Product ID", BaseFields.integer(0)));
                                columns.add(new OEColumn("priority", "Priority", BaseFields.integer(0)));

                                if (productCursor.moveToFirst()) {
                                    do {
                                        tempRow = new OEDataRow();
                                        for (OEColumn col : columns) {
                                            // Each cursor row becomes an OEDataRow keyed by the
                                            // column names declared above.
                                            tempRow.put(col.getName(), db(getActivity()).createRowData(col, productCursor));
                                        }
                                        mAuditLines.add(tempRow);

                                    } while (productCursor.moveToNext());
                                }
                                // Closed after the loop. An exception inside the loop skips this
                                // close and goes straight to the catch below.
                                productCursor.close();

                                /*  --------- Merge Pricelist with products  ------------  */
                                if (bundle.containsKey("pricelist_id") && bundle.getInt("pricelist_id") > 0) {
                                    // With a pricelist, every line goes through
                                    // MergePricelistValues. A line is dropped when the result is
                                    // marked hide, either by its pricelist item or because the
                                    // pricelist hides products it does not list.
                                    PricelistDB pricelistDB = new PricelistDB(mContext);
                                    OEDataRow pricelistRow = pricelistDB.select(bundle.getInt("pricelist_id"));
                                    for (OEDataRow linerRow : mAuditLines) {
                                        OEDataRow mergedRow = MergePricelistValues(linerRow, pricelistRow);
                                        if (!mergedRow.getBoolean("hide")) {
                                            mMasterLines.add(mergedRow);
                                        }
                                    }
                                } else {
                                    // Without a pricelist both names point to the same list, so
                                    // every territory product becomes a question.
                                    mMasterLines = mAuditLines;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else { // from audit master lines
                        // Otherwise the lines are the audit master's own lines for this audit id,
                        // taken without any filter.
                        AuditMasterLineDB auditMasterLineDB = new AuditMasterLineDB(mContext);
                        mAuditLines = auditMasterLineDB.selectRaw("audit_id = " + bundle.getInt("audit_id"));
                        mMasterLines = mAuditLines;
                    }

                    // Captured as final for the start button's listener. It holds this pass's line
                    // count, and 0 makes that button show the no-lines alert.
                    final int maxQuestions = mMasterLines.size();

                    // Reset before counting, so repeated passes do not add to an earlier pass's
                    // counts.
                    p1Count = 0;
                    p2Count = 0;
                    p3Count = 0;
                    p4Count = 0;
                    p5Count = 0;
                    auditDetailsLayout.setVisibility(View.GONE);

                    if (mMasterLines.size() > 0) {

                        // Counts lines per priority. A missing priority or a value outside 1 to 5
                        // is not counted. Example: priorities 1, 1, 3 and 7 give P1 = 2 and P3 =
                        // 1, and the P2, P4 and P5 rows are hidden below.
                        for (OEDataRow lines : mMasterLines) {
                            if (lines.hasField("priority")) {
                                if (lines.getInt("priority") == 1) {
                                    p1Count++;
                                } else if (lines.getInt("priority") == 2) {
                                    p2Count++;
                                } else if (lines.getInt("priority") == 3) {
                                    p3Count++;
                                } else if (lines.getInt("priority") == 4) {
                                    p4Count++;
                                } else if (lines.getInt("priority") == 5) {
                                    p5Count++;
                                }
                            }
                        }

                        p1CountTV.setText("" + p1Count);
                        p2CountTV.setText("" + p2Count);
                        p3CountTV.setText("" + p3Count);
                        p4CountTV.setText("" + p4Count);
                        p5CountTV.setText("" + p5Count);

                        if(p1Count == 0){
                            currentSplitP1.setVisibility(View.GONE);
                        }
                        if(p2Count == 0){
                            currentSplitP2.setVisibility(View.GONE);
                        }
                        if(p3Count == 0){
                            currentSplitP3.setVisibility(View.GONE);
                        }
                        if(p4Count == 0){
                            currentSplitP4.setVisibility(View.GONE);
                        }
                        if(p5Count == 0){
                            currentSplitP5.setVisibility(View.GONE);
                        }

                        // The audit name is filled only when lines exist. With no lines the split
                        // block is hidden instead.
                        stock_audit_name.setText(mAuditMaster.getString("name"));
                    } else {
                        currentAuditSplit.setVisibility(View.GONE);
                    }

                    // A loaded session's own date replaces the date of today set above.
                    if (auditSession != null && auditSession.hasField("date")) {
                        stock_audit_date.setText(OEDate.getDisplayDay(auditSession.getString("date")));
                    }

                    // A new audit has nothing to submit yet, so the submit button is hidden. The
                    // start label shows whether an opening count is expected (START OPENING) or a
                    // single count (START AUDIT).
                    if (bundle.containsKey("new_audit") && bundle.getBoolean("new_audit")) {
                        submit_opening.setVisibility(View.GONE);
                        if(hasClosing){
                            start_audit_btn.setText("START OPENING");
                        }else{
                            start_audit_btn.setText("START AUDIT");
                        }

                        // The listener is set once per pass, and a later pass replaces it with the
                        // one for the new status.
                        start_audit_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // new_audit is checked again at click time. The first click
                                // removes it from the bundle, so a second click on the same screen
                                // takes the resume branch and reopens the existing session instead
                                // of creating another.
                                if (maxQuestions > 0) {
                                    if (bundle.containsKey("new_audit") && bundle.getBoolean("new_audit")) {
                                        if (bundle.containsKey("audit_id") && bundle.getInt("audit_id") > 0) {
                                            // Reuses today's session for this audit and outlet, or
                                            // creates a draft one. The long id is turned into an
                                            // int by way of its decimal string before it goes into
                                            // the bundle.
                                            long session_id = createRetailerStockSession(bundle.getInt("territory_id"));
                                            bundle.putInt("audit_session_id", Integer.parseInt(session_id + ""));
                                            try {
                                                RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
                                                // Reloads the session so the field and the bundle's
                                                // audit_session_mid match the row that was created
                                                // or reused. If this fails, no mid is stored and the
                                                // summary buttons later report a missing session.
                                                auditSession = auditSessionDB.select(Integer.parseInt(session_id + ""));
                                                bundle.putString("audit_session_mid", auditSession.getString("mid"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // These keys go to the child list along with the rest
                                            // of the bundle. checkpoint_id is 0 every time this
                                            // screen sends it.
                                            bundle.putInt("retailer_id", retailerID);
                                            selectedPlanoID = 0;
                                            bundle.putInt("checkpoint_id", selectedPlanoID);
                                            // Removing the flag marks the session as started, both
                                            // for the child screen and for later clicks here.
                                            bundle.remove("new_audit");
                                            scope.main().startChildFragment(new RetailerStockAuditList(),bundle, false);
                                        } else {
                                            // Reached only when new_audit is set but the bundle
                                            // has no positive audit_id.
                                            ShowAlertDialog(mContext, "No Audit Master.", "No Audit Master available. Check Configuration or contact support team.");
                                        }
                                    } else {
                                        bundle.putInt("retailer_id", retailerID);
                                        selectedPlanoID = 0;
                                        bundle.putInt("checkpoint_id", selectedPlanoID);
                                        scope.main().startChildFragment(new RetailerStockAuditList(),bundle, false);
                                    }
                                } else {
                                    // Reached when this pass found no lines: no master lines, or
                                    // no territory products left after the pricelist filter.
                                    ShowAlertDialog(mContext, "No Audit Lines.", "No Audit lines available. Check Configuration or contact support team.");
                                }
                            }
                        });
                    } else if (auditSession != null && auditSession.hasField("status")) {
                        // A draft with closing stock is the opening count: RESUME reopens it and
                        // submit moves it to closing. A draft without closing stock is the only
                        // count, so submit completes it, and this branch only sets labels.
                        if (auditSession.getString("status").equalsIgnoreCase("draft")) {
                            if(hasClosing){
                                start_audit_btn.setText("RESUME");
                                submit_opening.setText("SUBMIT OPENING");
                                start_audit_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        bundle.putInt("retailer_id", retailerID);
                                        selectedPlanoID = 0;
                                        bundle.putInt("checkpoint_id", selectedPlanoID);
                                        scope.main().startChildFragment(new RetailerStockAuditList(),bundle, false);
                                    }
                                });
                            }else{
                                start_audit_btn.setText("RESUME");
                                submit_opening.setText("SUBMIT AUDIT");
                            }

                        }else if (auditSession.getString("status").equalsIgnoreCase("closing")) {
                            // In closing status, RESUME reopens the list and passes closing = true
                            // in the bundle. The flag stays in the bundle for later launches from
                            // this fragment.
                            start_audit_btn.setText("RESUME");
                            submit_opening.setText("FINISH AUDIT");

                            start_audit_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    bundle.putInt("retailer_id", retailerID);
                                    selectedPlanoID = 0;
                                    bundle.putInt("checkpoint_id", selectedPlanoID);
                                    bundle.putBoolean("closing", true);
                                    scope.main().startChildFragment(new RetailerStockAuditList(),bundle, false);
                                }
                            });

                        } else if (auditSession.getString("status").equalsIgnoreCase("completed")) {
                            // A completed session gets no resume: the start area is hidden and the
                            // report buttons are shown.
                            btn_start_audit.setVisibility(View.GONE);

                            reportsLayout.setVisibility(View.VISIBLE);
                        }

                        // Attached for every status that reaches this branch. A draft with closing
                        // stock is confirmed and moved to closing. Any other state goes through
                        // the mandatory-item check and then on to completed.
                        submit_opening.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    if (auditSession == null) {
                                        ShowAlertDialog(mContext, "Cannot submit audit session.", "No audit performed, cannot submit audit.");
                                        return;
                                    }
                                    // finish decides whether this click goes on to the completion
                                    // dialog. maintainStatus becomes true when mandatory tertiary
                                    // items are missing, which turns that dialog into a pause
                                    // instead of a completion.
                                    boolean finish = true;
                                    boolean maintainStatus = false;

                                    // opening audit is submitted and moved to closing
                                    if(hasClosing && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("draft")){
                                        // Submitting the opening: after confirmation the session
                                        // moves to closing with the current date and the opening
                                        // count's score figures. refreshUI then relabels the
                                        // buttons to RESUME and FINISH AUDIT. finish is set false
                                        // below so the completion dialog does not also appear on
                                        // this click.
                                        SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
                                        alertDialog.setTitleText("Completed!");
                                        alertDialog.setContentText("Are you sure you want to finish opening audit and proceed to closing audit? \nOnce submitted cannot be edited!");
                                        alertDialog.setConfirmText("Submit");
                                        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog dialog) {
                                                try {
                                                    OEValues values = new OEValues();
                                                    values.put("status", "closing");
                                                    values.put("date", OEDate.getDate());
                                                    // Both helpers read every line of the session.
                                                    // fetchScoreJSONObj also resets and recounts the
                                                    // p1Count to p5Count fields.
                                                    values.put("score", fetchSessionScore(auditSession.getInt("id")));
                                                    values.put("score_json", fetchScoreJSONObj(auditSession.getInt("id")));
                                                    new RetailAuditSessionDB(mContext).update(values, auditSession.getInt("id"));
                                                    dialog.dismiss();
                                                    refreshUI();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        alertDialog.setCancelText("Cancel");
                                        alertDialog.show();
                                        finish = false;
                                    } else if(hasClosing && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("closing")){
                                        // In closing status the click goes on to completion. A
                                        // draft without closing stock also keeps finish true and
                                        // completes in one step.
                                        finish = true;
                                    }

                                    if(finish){
                                        // Mandatory priorities come from the first app config row
                                        // and are overridden by the audit master's config_json
                                        // when it also has audit_mandatory. The value is spliced
                                        // into an IN clause, so it must be a comma-separated list
                                        // of numbers: 1,2 becomes priority in (1,2).
                                        List<OEDataRow> config = new ApplicationDB(mContext).select();
                                        String mandatoryPriorities = "";
                                        if (config.size() > 0) {
                                            OEDataRow data = config.get(0);
                                            if (data.hasField("config_json")) {
                                                JSONObject configJSON = new JSONObject(data.getString("config_json"));
                                                if (configJSON.has("audit_mandatory")) {
                                                    mandatoryPriorities = configJSON.getString("audit_mandatory");
                                                }
                                            }
                                        }

                                        if (bundle.containsKey("audit_id") && bundle.getInt("audit_id") > 0) {
                                            OEDataRow row = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));
                                            if (row.hasField("config_json")) {
                                                JSONObject configJSON = new JSONObject(row.getString("config_json"));
                                                if (configJSON.has("audit_mandatory")) {
                                                    mandatoryPriorities = configJSON.getString("audit_mandatory");
                                                }
                                            }
                                        }

                                        // Only tertiary audits check mandatory items. Any line of
                                        // a mandatory priority with availability 0 keeps the
                                        // session open. Example: with mandatory 1,2 and one
                                        // priority 2 line marked unavailable, maintainStatus is
                                        // set.
                                        if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                            if(!mandatoryPriorities.equalsIgnoreCase("")){
                                                RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
                                                List<OEDataRow> mandatoryAuditLineRows = auditLineDB.selectRaw("session_id = " + auditSession.getInt("id") + " and availability = 0 and priority in ("+mandatoryPriorities+")");
                                                if (mandatoryAuditLineRows.size() > 0) {
                                                    maintainStatus = true;
                                                }
                                            }
                                        }

                                        try {
                                            // The default text covers the pause case. The success
                                            // text replaces it when nothing mandatory is missing.
                                            String description = "All the mandatory items are not completed. Do you want to pause auditing and resume later?";
                                            SweetAlertDialog alertDialog;
                                            if (!maintainStatus) {
                                                description = "Do you want to confirm and end the audit?";
                                                alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
                                                alertDialog.setTitleText("Completed!");
                                            } else {
                                                // The warning dialog still has a Submit button, but
                                                // with maintainStatus set, confirming only closes
                                                // the dialog.
                                                alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                                                alertDialog.setTitleText("Warning!");
                                            }
                                            alertDialog.setContentText(description);
                                            alertDialog.setConfirmText("Submit");
                                            // Copied to a final local so the dialog listener can
                                            // read it.
                                            final boolean finalMaintainStatus = maintainStatus;
                                            alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog dialog) {
                                                    try {
                                                        // Completion order matters. The score and score_json
                                                        // are computed from all lines before unavailable
                                                        // tertiary lines are removed, so those lines still
                                                        // count against availability and as out of stock in
                                                        // the stored figures. The check-in is created next
                                                        // with the score JSON, its id goes into activity_id,
                                                        // and the upload starts only after the session row
                                                        // is updated.
                                                        if (!finalMaintainStatus) {
                                                            OEValues values = new OEValues();
                                                            values.put("status", "completed");
                                                            values.put("date", OEDate.getDate());
                                                            values.put("score", fetchSessionScore(auditSession.getInt("id")));
                                                            JSONObject scoreJSON = fetchScoreJSONObj(auditSession.getInt("id"));
                                                            values.put("score_json", scoreJSON);

                                                            // A local copy taken from the bundle that hides the
                                                            // field of the same name; it is 0 when the key is
                                                            // missing.
                                                            int retailerID = 0;
                                                            if (bundle.containsKey("retailer_id")) {
                                                                retailerID = bundle.getInt("retailer_id");
                                                            }
                                                            String auditName = "";
                                                            // mAuditMaster is the master row loaded earlier in
                                                            // this pass. Its name labels the check-in, and is
                                                            // empty when the row has none.
                                                            if(mAuditMaster.hasField("name")){
                                                                auditName = mAuditMaster.getString("name");
                                                            }

                                                            if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                                                RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
                                                                auditLineDB.RemoveDataRaw("session_id = " + auditSession.getInt("id") + " and availability = 0", OEDatabase.SYNC_STATUS.UN_SYNCED);
                                                            }
                                                            BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                                                            // The id returned by CreateCheckIn is stored on the
                                                            // session as activity_id, linking the audit to the
                                                            // recorded visit. The score JSON is passed as text.
                                                            values.put("activity_id", beatOrdersDB.CreateCheckIn("Retail Audit", retailerID, 0, 0, "Retail Audit", 1, auditName, scoreJSON.toString(), "", unscheduled_visit, visit_id));

                                                            RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
                                                            // The session row is updated only after the check-in
                                                            // exists, so activity_id is written in the same
                                                            // update as the completed status.
                                                            auditSessionDB.update(values, auditSession.getInt("id"));

                                                            // sync after finish audit..
                                                            PerformAsyncTask(mContext, "Completing Audit.", new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    // Unlike the Sync menu, which passes one session id,
                                                                    // this upload call takes only the context.
                                                                    RetailerAuditService.performUpload(mContext);
                                                                    return null;
                                                                }
                                                            }, new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    // The handler set through setOnBackPressed is
                                                                    // cleared before the back press is triggered. The
                                                                    // dialog is then dismissed and refreshUI runs again
                                                                    // once the upload step is over.
                                                                    scope.main().setOnBackPressed(null, null);
                                                                    scope.main().onBackPressed();
                                                                    dialog.dismiss();
                                                                    refreshUI();
                                                                    return null;
                                                                }
                                                            });
                                                            // Runs right away, before the follow-up step, so the
                                                            // screen already shows the completed state. The
                                                            // follow-up refreshes it once more.
                                                            refreshUI();
                                                        } else {
                                                            // Pause: the dialog closes and the session keeps its
                                                            // status, so RESUME stays available.
                                                            dialog.dismiss();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            alertDialog.setCancelText("Cancel");
                                            alertDialog.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(mContext, "Something went wrong. Please contact support team.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }catch (Exception e){
                                    // Any failure in the submit handler, such as a config_json
                                    // that is not valid JSON, ends in this toast.
                                    Toast.makeText(mContext, "Something went wrong. Please contact support team.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }

        } catch (Exception e) {
            // Errors anywhere in the pass are only printed, and the views keep whatever state they
            // had reached.
            e.printStackTrace();
        }
    }

    /**
     * Shows a chooser of report popups for one session. Tertiary sessions get the two tertiary
     * share entries, and master mode hides the plain market share entry. The main frame's
     * foreground is dimmed to alpha 220 while the chooser is open and reset to 0 when it is
     * dismissed. The method reads auditSession's type, so a session must already be loaded.
     */
    private void showSummarySelector(int sessionID, int planogramID, boolean master) {
        View popupView;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupView = inflater.inflate(R.layout.audit_report_selection_popup, null);

        final PopupWindow reportSelectionPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout availabilityReport = (LinearLayout) popupView.findViewById(R.id.availabilityReport);
        LinearLayout marketShareReport = (LinearLayout) popupView.findViewById(R.id.marketShareReport);
        LinearLayout stockReport = (LinearLayout) popupView.findViewById(R.id.stockReport);
        LinearLayout tertiaryMSReport = (LinearLayout) popupView.findViewById(R.id.tertiaryMSReport);
        LinearLayout tertiaryProductMSReport = (LinearLayout) popupView.findViewById(R.id.tertiaryProductMSReport);
        Button summaryCancel = (Button) popupView.findViewById(R.id.summaryCancel);

        if(auditSession.hasField("type") &&auditSession.getString("type").equalsIgnoreCase("tertiary")){
            tertiaryMSReport.setVisibility(View.VISIBLE);
            tertiaryProductMSReport.setVisibility(View.VISIBLE);

            // Template-wise share for a tertiary session, always in master mode whatever master
            // argument the chooser got.
            tertiaryMSReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTemplateWiseMarketShare(mContext, sessionID, planogramID, true);
                    reportSelectionPopup.dismiss();
                }
            });

            tertiaryProductMSReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showTertiaryMarketShareReport(mContext, sessionID, planogramID, true);
                    } catch (Exception e) {
                        // Failures here are rethrown as unchecked exceptions instead of being
                        // printed.
                        throw new RuntimeException(e);
                    }
                    reportSelectionPopup.dismiss();
                }
            });
        }else{
            tertiaryMSReport.setVisibility(View.GONE);
            tertiaryProductMSReport.setVisibility(View.GONE);
        }

        summaryCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportSelectionPopup.dismiss();
            }
        });

        availabilityReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvailabilityReport(mContext, sessionID, planogramID, master);
                reportSelectionPopup.dismiss();
            }
        });

        // In master mode the plain market share entry is hidden. Otherwise it reloads the session
        // by mid and picks the tertiary or the per-product report from the session's type.
        if (master) {
            marketShareReport.setVisibility(View.GONE);
        } else {
            marketShareReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
                        // A fresh row loaded from the bundle's mid that hides the field. sessionID
                        // here also hides the argument, so the report uses the bundle's session,
                        // not the one passed in.
                        OEDataRow auditSession = auditSessionDB.select(bundle.getString("audit_session_mid"));
                        int sessionID = auditSession.getInt("id");
                        if(auditSession.getString("type").equalsIgnoreCase("tertiary")){
                            showTertiaryMarketShareReport(mContext, sessionID, planogramID, true);
                        }else{
                            showMarketShareReport(mContext, sessionID, planogramID, false);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    reportSelectionPopup.dismiss();
                }
            });
        }

        // The stock list follows the same master flag as the chooser, so master mode aggregates
        // lines per product.
        stockReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStockReport(mContext, sessionID, planogramID, master);
                reportSelectionPopup.dismiss();
            }

        });

        // Every dismiss path, whether back, an outside touch or one of the entries, clears the dim
        // set below.
        reportSelectionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(mContext);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Focusable so the popup receives key events such as back while it is open.
        reportSelectionPopup.setFocusable(true);
        AppScope scope = new AppScope(mContext);
        scope.main().mainframe.getForeground().setAlpha(220);
        reportSelectionPopup.showAtLocation(scope.main().mDrawerLayout, 17, 0, 0);

    }

    /**
     * Per-product summary popup for one session. Lines with a positive closing quantity are
     * grouped by category in query order, and every other line goes last under Out of Stock.
     * Columns are Opn (volume with market share), Out (outward_qty from the line's config_json),
     * line of display, and closing and inward when hasClosing is set. Master mode aggregates lines
     * per product; otherwise raw lines are shown, filtered to the planogram unless the partner's
     * type is outlet.
     */
    private void showMarketShareReport(final Context mContext, final int session_id, int planogramID, boolean master) {
        List<OEDataRow> rows = new ArrayList<OEDataRow>();
        try {
            // The closing and inward columns follow hasClosing from the last refresh, which is
            // only set in the stock audit branch of refreshUI.
            final boolean intClosing = hasClosing;
            AuditMasterDB auditMasterDB = new AuditMasterDB(mContext);
            OEDataRow masterRow = auditMasterDB.select(bundle.getInt("audit_id"));

            boolean closing = intClosing;
            boolean SOD = true;
            boolean LOD = true;
            boolean Stock = true;


            // Only the lod key changes what this popup shows. The column is shown when
            // custom_config or the key is missing.
            if (masterRow.hasField("custom_config")) {
                JSONObject parser = new JSONObject(masterRow.getString("custom_config"));
                if(parser.has("sos")){
                    SOD = parser.getBoolean("sos");
                }
                if(parser.has("lod")){
                    LOD = parser.getBoolean("lod");
                }
                if(parser.has("stock")){
                    Stock = parser.getBoolean("stock");
                }
            }

            // The line-of-display column is dropped for tertiary planograms. With a planogram id,
            // only that planogram is checked. With 0, every planogram of this outlet is checked,
            // and the column is dropped when none has a type other than tertiary. Example: two
            // tertiary planograms drop it; a tertiary one plus any other type keeps it; an outlet
            // with no planograms keeps it.
            if(planogramID > 0){
                OEDataRow planoRow = new PlanogramDB(mContext).select(planogramID);
                if(planoRow != null && planoRow.hasField("type") && planoRow.getString("type").equalsIgnoreCase("tertiary")){
                    LOD = false;
                }
            }else{
                List<OEDataRow> planogramRows = new PlanogramDB(mContext).selectRaw("partner_id = " + retailerID);
                if(planogramRows.size() > 0){
                    boolean checkTertiary = true;
                    for (OEDataRow row : planogramRows) {
                        if(row.hasField("type") && !row.getString("type").equalsIgnoreCase("tertiary")){
                            checkTertiary = false;
                            break;
                        }
                    }
                    if(checkTertiary){
                        LOD = false;
                    }
                }
            }

            View reportView = null;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            reportView = inflater.inflate(R.layout.custom_audit_summary_popup, null,true);
            Button closeView = (Button) reportView.findViewById(R.id.closeButton);
            TextView volumeHeading = (TextView) reportView.findViewById(R.id.volumeHeading);
            TextView sosHeading = (TextView) reportView.findViewById(R.id.sosHeading);
            TextView lodHeading = (TextView) reportView.findViewById(R.id.lodHeading);
            TextView closingHeading = (TextView) reportView.findViewById(R.id.closingHeading);
            TextView inwardHeading = (TextView) reportView.findViewById(R.id.inwardHeading);
            LinearLayout dataLayout = (LinearLayout) reportView.findViewById(R.id.dataLayout);

            // The shared layout's volume and sos columns are relabelled as opening and outward
            // quantities for this report.
            volumeHeading.setText("Opn");
            sosHeading.setText("Out");
            lodHeading.setText(LabelConfigModel.LineOfDisplay);

            volumeHeading.setVisibility(View.VISIBLE);
            if(LOD){
                lodHeading.setVisibility(View.VISIBLE);
            }else{
                lodHeading.setVisibility(View.GONE);
            }
            sosHeading.setVisibility(View.VISIBLE);
            if(closing){
                closingHeading.setVisibility(View.VISIBLE);
                inwardHeading.setVisibility(View.VISIBLE);
            }else{
                closingHeading.setVisibility(View.GONE);
                inwardHeading.setVisibility(View.GONE);
            }

            // Full-screen popup. It is shown later through a posted runnable once all rows have
            // been added.
            final PopupWindow reportPopup = new PopupWindow(reportView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RetailAuditLineDB linedb = new RetailAuditLineDB(mContext);
            String query = "";
            Cursor cursor = null;
            List<OEColumn> columns = new ArrayList<OEColumn>();
            OEDataRow tempRow = null;
            if (master) {
                // Master mode folds all lines of a product into one row. Volume, growth, closing
                // and inward are summed. sos, ms and lod are sums divided by the line count.
                // availability is the maximum, so a product available on any line counts as
                // available. SQLite divides integers as integers, so ms values of 40 and 61 stored
                // as integers give 101 / 2 = 50.
                query = "select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, product_id,pp.default_code as default_code, variant_name, ral.name as name,  (sum(sos)/count((product_id))) as sos, sum(ral.volume) as volume, sum(growth) as growth,(sum(ms)/count((product_id))) as ms,  max(availability) as availability, priority,competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count((product_id))) as lod,  sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD, ral.config_json as config_json from retail_audit_line ral  left join product_category pc on ral.categ_id = pc.id   left join product_product pp on ral.product_id = pp.id   where session_id = " + session_id + " group by product_id ";
                cursor = linedb.RawQuery(query);
                // The column list mirrors the query aliases. The manyToOne columns let categ_id
                // and the other ids be read as records through getM2ORecord below.
                columns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
                columns.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
                columns.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1024));
                columns.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                columns.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                columns.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
                columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
                columns.add(new OEColumn("default_code", "Default Code", BaseFields.varchar(256)));
                columns.add(new OEColumn("sos", "sos", BaseFields.integer()));
                columns.add(new OEColumn("volume", "Quantity", BaseFields.integer()));
                columns.add(new OEColumn("growth", "Growth", BaseFields.integer()));
                columns.add(new OEColumn("ms", "Market Share", BaseFields.integer()));
                columns.add(new OEColumn("priority", "Priority", BaseFields.integer()));
                columns.add(new OEColumn("availability", "Availability", BaseFields.integer()));
                columns.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                columns.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)), 1024));
                columns.add(new OEColumn("front_facing", "Front Facing", BaseFields.integer()));
                columns.add(new OEColumn("lod", "LOD", BaseFields.varchar(50)));
                columns.add(new OEColumn("lod_value", "LOD Value", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_id", "checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
                columns.add(new OEColumn("checkpoint_name", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_type", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("closing_qty", "Closing Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("inward_qty", "Inward Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("avgLOD", "Average LOD", BaseFields.numeric()));
                columns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
            } else {
                String checkpoint = " and checkpoint_id = " + planogramID;

                // Outlet-type partners get every line of the session. Other partners get only the
                // lines of the given planogram checkpoint.
                if(retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")){
                    checkpoint = "";
                }
                query = "select pc.name as categ_name, ral.* from retail_audit_line ral  left join product_category pc on ral.categ_id = pc.id  where session_id = " + session_id + checkpoint + " order by categ_id";
                cursor = linedb.RawQuery(query);
                // Reads the model and default columns of retail_audit_line, plus categ_name from
                // the join.
                columns.addAll(linedb.getModelColumns());
                columns.addAll(linedb.getDefaultCols());
                columns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
            }

            RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
            OEDataRow sessionRow = auditSessionDB.select(session_id);

            if (cursor.moveToFirst()) {
                do {
                    tempRow = new OEDataRow();
                    for (OEColumn col : columns) {
                        tempRow.put(col.getName(), linedb.createRowData(col, cursor));
                    }
                    rows.add(tempRow);

                } while (cursor.moveToNext());
            }
            cursor.close();

            // display product records..
            dataLayout.removeAllViews();

            // LinkedHashMap keeps categories in the order the query returned them. In an audit
            // where no closing count was taken, every line has closing_qty 0 or none and so falls
            // into the Out of Stock group.
            LinkedHashMap<Integer, List<OEDataRow>> categLineMap = new LinkedHashMap<Integer, List<OEDataRow>>();
            List<OEDataRow> otherRow = new ArrayList<>();

            for (OEDataRow row : rows) {
                if(row.hasField("closing_qty") && row.getDouble("closing_qty") > 0){
                    if(categLineMap.containsKey(row.getM2ORecord("categ_id").getID())){
                        categLineMap.get(row.getM2ORecord("categ_id").getID()).add(row);
                    }else{
                        List<OEDataRow> vData = new ArrayList<>();
                        vData.add(row);
                        categLineMap.put(row.getM2ORecord("categ_id").getID(), vData);
                    }
                }else{
                    // alternate_heading carries the group title, and only rows in group 0 read it.
                    row.put("alternate_heading", "Out of Stock");
                    otherRow.add(row);
                }
            }
            // The out-of-stock rows go under key 0 after every category, so they are listed last.
            if(otherRow.size() > 0){
                categLineMap.put(0, otherRow);
            }

            Set set = categLineMap.entrySet();
            Iterator iterator = set.iterator();
            String previousCateg = "";
            // count runs across all groups, so count == 1 is true only for the very first row in
            // the popup.
            int count = 0;
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                LayoutInflater inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // One card per group, holding that group's product rows in order.
                LinearLayout categView = (LinearLayout) inflater2.inflate(R.layout.smile_volume_categ_card, null);

                for (OEDataRow recordRow : (List<OEDataRow>) mentry.getValue()) {
                    count++;
                    inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout v = (LinearLayout) inflater2.inflate(R.layout.custom_audit_summary_list_item, null);

                    TextView columnName = (TextView) v.findViewById(R.id.productName);
                    TextView volume = (TextView) v.findViewById(R.id.volumeValue);
                    TextView sos = (TextView) v.findViewById(R.id.sosValue);
                    TextView lod = (TextView) v.findViewById(R.id.lodValue);
                    TextView closingTV = (TextView) v.findViewById(R.id.closingValue);
                    TextView inwardTV = (TextView) v.findViewById(R.id.inwardValue);
                    TextView categName = (TextView) v.findViewById(R.id.categoryName);

                    volume.setVisibility(View.VISIBLE);
                    if(LOD){
                        lod.setVisibility(View.VISIBLE);
                    }else{
                        lod.setVisibility(View.GONE);
                    }
                    sos.setVisibility(View.VISIBLE);
                    if(closing){
                        closingTV.setVisibility(View.VISIBLE);
                        inwardTV.setVisibility(View.VISIBLE);
                    }else{
                        closingTV.setVisibility(View.GONE);
                        inwardTV.setVisibility(View.GONE);
                    }

                    // Name rule from the two module flags, for code A1 and name Soap: both flags
                    // give A1-Soap; name only gives Soap; neither gives A1 - Soap; code only gives
                    // A1. A variant name, when present, is added after " - ".
                    String name = "";

                    if(recordRow.hasField("default_code")){
                        name = recordRow.getString("default_code");
                    }
                    if(ModulesConfig.IsInstalled("feature_print_product_name",mContext)){
                        if(ModulesConfig.IsInstalled("feature_print_product_code",mContext)){
                            name += "-" + recordRow.getString("name");
                        }else{
                            name = recordRow.getString("name");
                        }
                    }else{
                        if(!ModulesConfig.IsInstalled("feature_print_product_code",mContext)){
                            name += " - " + recordRow.getString("name");
                        }
                    }
                    if(recordRow.hasField("variant_name")){
                        name += " - " + recordRow.getString("variant_name");
                    }

                    // In the out-of-stock group the category name goes directly in front of the
                    // product name with no separator, because those rows have no category header
                    // of their own.
                    if(((int) mentry.getKey()) == 0){
                        columnName.setText((recordRow.hasField("categ_name") ? recordRow.getString("categ_name") : "") + name);
                    }else{
                        columnName.setText(name);
                    }
                    // Competitor rows use the login colour and own products use the heading
                    // colour.
                    if(recordRow.hasField("competitor_id")){
                        columnName.setTextColor(mContext.getResources().getColor(R.color.login));
                    }else{
                        columnName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }

                    // The opening cell shows volume with market share beneath it, such as 8 on one
                    // line and (50%) on the next.
                    if(recordRow.hasField("volume")){
                        String volumeVal = recordRow.getString("volume");
                        if(recordRow.hasField("ms")){
                            volumeVal += "\n("+recordRow.getString("ms")+"%)";
                        }
                        volume.setText(volumeVal);
                    }else{
                        volume.setText("0");
                    }

                    if(recordRow.hasField("closing_qty")){
                        closingTV.setText(recordRow.getInt("closing_qty") + "");
                    }else{
                        closingTV.setText("0");
                    }
                    if(recordRow.hasField("inward_qty")){
                        inwardTV.setText(recordRow.getInt("inward_qty") + "");
                    }else{
                        inwardTV.setText("0");
                    }

                    // Outward quantity has no column of its own. It is read from the line's
                    // config_json and shows 0 when the key or the JSON is missing.
                    if (recordRow.hasField("config_json")) {
                        JSONObject configJSONObj = recordRow.getJSON("config_json");
                        if (configJSONObj != null && configJSONObj.has("outward_qty")) {
                            sos.setText(configJSONObj.getInt("outward_qty") + "");
                        } else {
                            sos.setText("0");
                        }
                    } else {
                        sos.setText("0");
                    }

                    // Any line-of-display value other than Eye Level is shown in the warning
                    // colour. In master mode lod holds the averaged lod_value, a number that does
                    // not equal Eye Level, so there it is always in that colour.
                    if(recordRow.hasField("lod")){
                        lod.setText(recordRow.getString("lod"));
                        if(!recordRow.getString("lod").equalsIgnoreCase("Eye Level")){
                            lod.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        }else{
                            lod.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                        }
                    }else{
                        lod.setText("NA");
                    }

                    // Header rules: in the out-of-stock group the title shows on the first row and
                    // is hidden on the rest. Elsewhere the first row overall always shows its
                    // category, and later rows show it only when it differs, ignoring case, from
                    // the last one shown.
                    if(((int) mentry.getKey()) == 0){
                        if(previousCateg.equalsIgnoreCase(recordRow.getString("alternate_heading"))){
                            categName.setVisibility(View.GONE);
                        }else{
                            categName.setText(recordRow.getString("alternate_heading"));
                            previousCateg = recordRow.getString("alternate_heading");
                            categName.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(count == 1){
                            categName.setText(recordRow.getString("categ_name"));
                            previousCateg = recordRow.getString("categ_name");
                        }else{
                            if(previousCateg.equalsIgnoreCase(recordRow.getString("categ_name"))){
                                categName.setVisibility(View.GONE);
                            }else{
                                categName.setText(recordRow.getString("categ_name"));
                                previousCateg = recordRow.getString("categ_name");
                                categName.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // setMargins takes pixels, so these margins do not scale with screen density.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(8, 12, 8, 8);
                    v.setLayoutParams(params);
                    categView.addView(v);
                }
                LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                catParams.setMargins(8, 12, 8, 8);
                categView.setLayoutParams(catParams);
                dataLayout.addView(categView);

            }

            // show pop up
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    reportPopup.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                            Gravity.CENTER, 0, 0);
                }
            });

            // The popup is shown through post, so showAtLocation runs after this method returns.
            // Focus is therefore set before the popup appears.
            reportPopup.setFocusable(true);

            // Close clears the dim and dismisses. The dismiss listener clears it as well, so
            // closing by back or by an outside touch also restores the frame.
            closeView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AppScope scope = new AppScope(mContext);
                    scope.main().mainframe.getForeground().setAlpha(0);
                    reportPopup.dismiss();
                }

            });
            reportPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppScope scope = new AppScope(mContext);
                    scope.main().mainframe.getForeground().setAlpha(0);
                    reportPopup.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-product share report, used for tertiary sessions. Column flags come from the audit
     * master's type: custom reads custom_config, and tertiary turns off line of display, front
     * facing and the closing columns. A tertiary planogram, or an outlet whose planograms are all
     * tertiary, also turns off the first two. Rows are grouped by category, each group shows the
     * own share left after competitor shares, and a template or competitor-family heading appears
     * whenever it changes.
     */
    private void showTertiaryMarketShareReport(final Context mContext, final int session_id, int planogramID, boolean master) {
        List<OEDataRow> rows = new ArrayList<OEDataRow>();
        try {
            final boolean intClosing = hasClosing;

            AuditMasterDB auditMasterDB = new AuditMasterDB(mContext);
            OEDataRow masterRow = auditMasterDB.select(bundle.getInt("audit_id"));
            String auditType = masterRow.getString("type");

            boolean closing = intClosing;
            boolean SOD = true;
            boolean LOD = true;
            boolean Stock = true;

            // Types other than custom and tertiary keep every flag on, with closing taken from
            // hasClosing.
            if (masterRow.hasField("type")) {
                if(auditType.equalsIgnoreCase("custom")){
                    if (masterRow.hasField("custom_config")) {
                        JSONObject parser = new JSONObject(masterRow.getString("custom_config"));
                        if(parser.has("sos")){
                            SOD = parser.getBoolean("sos");
                        }
                        if(parser.has("lod")){
                            LOD = parser.getBoolean("lod");
                        }
                        if(parser.has("stock")){
                            Stock = parser.getBoolean("stock");
                        }
                    }
                }else if(auditType.equalsIgnoreCase("tertiary")){
                    // Tertiary audits hide line of display, front facing and the closing columns
                    // whatever hasClosing says.
                    LOD = false;
                    SOD = false;
                    closing = false;
                }
            }

            // Same planogram rule as the per-product report, except that front facing is also
            // dropped here.
            if(planogramID > 0){
                OEDataRow planoRow = new PlanogramDB(mContext).select(planogramID);
                if(planoRow != null && planoRow.hasField("type") && planoRow.getString("type").equalsIgnoreCase("tertiary")){
                    LOD = false;
                    SOD = false;
                }
            }else{
                List<OEDataRow> planogramRows = new PlanogramDB(mContext).selectRaw("partner_id = " + retailerID);
                if(planogramRows.size() > 0){
                    boolean checkTertiary = true;
                    for (OEDataRow row : planogramRows) {
                        if(row.hasField("type") && !row.getString("type").equalsIgnoreCase("tertiary")){
                            checkTertiary = false;
                            break;
                        }
                    }
                    if(checkTertiary){
                        LOD = false;
                        SOD = false;
                    }
                }
            }

            View reportView = null;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            reportView = inflater.inflate(R.layout.custom_audit_summary_popup, null,true);
            Button closeView = (Button) reportView.findViewById(R.id.closeButton);
            TextView volumeHeading = (TextView) reportView.findViewById(R.id.volumeHeading);
            TextView sosHeading = (TextView) reportView.findViewById(R.id.sosHeading);
            TextView lodHeading = (TextView) reportView.findViewById(R.id.lodHeading);
            TextView closingHeading = (TextView) reportView.findViewById(R.id.closingHeading);
            TextView inwardHeading = (TextView) reportView.findViewById(R.id.inwardHeading);
            LinearLayout dataLayout = (LinearLayout) reportView.findViewById(R.id.dataLayout);

            // The volume column is titled Opn for custom audits and Stock for tertiary ones. For
            // other types it keeps the layout's own title.
            if (auditType.equalsIgnoreCase("custom")) {
                volumeHeading.setText("Opn");
            }else if (auditType.equalsIgnoreCase("tertiary")) {
                volumeHeading.setText("Stock");
            }
            sosHeading.setText(LabelConfigModel.FrontFacing);
            lodHeading.setText(LabelConfigModel.LineOfDisplay);

            if(Stock){
                volumeHeading.setVisibility(View.VISIBLE);
            }else{
                volumeHeading.setVisibility(View.GONE);
            }
            if(LOD){
                lodHeading.setVisibility(View.VISIBLE);
            }else{
                lodHeading.setVisibility(View.GONE);
            }
            if(SOD){
                sosHeading.setVisibility(View.VISIBLE);
            }else{
                sosHeading.setVisibility(View.GONE);
            }
            if(closing){
                closingHeading.setVisibility(View.VISIBLE);
                inwardHeading.setVisibility(View.VISIBLE);
            }else{
                closingHeading.setVisibility(View.GONE);
                inwardHeading.setVisibility(View.GONE);
            }

            final PopupWindow reportPopup = new PopupWindow(reportView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RetailAuditLineDB linedb = new RetailAuditLineDB(mContext);
            String query = "";
            Cursor cursor = null;
            List<OEColumn> columns = new ArrayList<OEColumn>();
            OEDataRow tempRow = null;
            if (master) {
                // Master mode groups by res_id: the product id, or for competitor lines without
                // one, the competitor product id. Own and competitor products therefore each get
                // one row. ms is divided by the count of distinct res_ids in the group, which is
                // 1, so it equals the summed ms: two lines of one product with ms 20 and 10 give
                // 30. Rows are ordered by category sequence, then by the category or product
                // sequence.
                query = " select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, coalesce(product_id,ral.comp_product_id) as res_id, product_id ,pp.default_code as default_code, variant_name, ral.name as name,  (sum(sos)/count((product_id))) as sos, sum(ral.volume) as volume, sum(growth) as growth,(sum(ms)/count( DISTINCT (coalesce(product_id,ral.comp_product_id) ))) as ms,   max(availability) as availability, priority,competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count((product_id))) as lod,   sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD,  coalesce(pc.sequence,pp.sequence,0) as merged_seq  from retail_audit_line ral   left join product_category pc on ral.categ_id = pc.id   left join product_product pp on ral.product_id = pp.id   left join product_product cp on ral.comp_product_id = cp.id   where session_id = " + session_id + " group by res_id  order by pc.sequence asc, merged_seq asc";
                cursor = linedb.RawQuery(query);
                // res_id is read first so each row keeps its grouping key.
                columns.add(new OEColumn("res_id" , "res id", BaseFields.varchar(128)));
                columns.add(new OEColumn("categ_name" , "categ name", BaseFields.varchar(128)));
                columns.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
                columns.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1024));
                columns.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                columns.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                columns.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
                columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
                columns.add(new OEColumn("default_code", "Default Code", BaseFields.varchar(256)));
                columns.add(new OEColumn("sos", "sos", BaseFields.integer()));
                columns.add(new OEColumn("volume", "Quantity", BaseFields.integer()));
                columns.add(new OEColumn("growth", "Growth", BaseFields.integer()));
                columns.add(new OEColumn("ms", "Market Share", BaseFields.integer()));
                columns.add(new OEColumn("priority", "Priority", BaseFields.integer()));
                columns.add(new OEColumn("availability", "Availability", BaseFields.integer()));
                columns.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                columns.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)), 1024));
                columns.add(new OEColumn("front_facing", "Front Facing", BaseFields.integer()));
                columns.add(new OEColumn("lod", "LOD", BaseFields.varchar(50)));
                columns.add(new OEColumn("lod_value", "LOD Value", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_id", "checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
                columns.add(new OEColumn("checkpoint_name", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_type", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("closing_qty", "Closing Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("inward_qty", "Inward Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("avgLOD", "Average LOD", BaseFields.numeric()));
            } else {
                // Same checkpoint rule as the other reports: outlet-type partners are not filtered
                // by planogram.
                String checkpoint = " and checkpoint_id = " + planogramID;
                if(retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")){
                    checkpoint = "";
                }
                query = "select pc.name as categ_name, ral.* from retail_audit_line ral  left join product_category pc on ral.categ_id = pc.id  where session_id = " + session_id + checkpoint + " order by categ_id";
                cursor = linedb.RawQuery(query);
                columns.addAll(linedb.getModelColumns());
                columns.addAll(linedb.getDefaultCols());
                columns.add(new OEColumn("categ_name" , "categ name", BaseFields.varchar(128)));
            }

            RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
            OEDataRow sessionRow = auditSessionDB.select(session_id);

            if (cursor.moveToFirst()) {
                do {
                    tempRow = new OEDataRow();
                    for (OEColumn col : columns) {
                        tempRow.put(col.getName(), linedb.createRowData(col, cursor));
                    }
                    rows.add(tempRow);

                } while (cursor.moveToNext());
            }
            cursor.close();

            // display product records..
            dataLayout.removeAllViews();

            LinkedHashMap<Integer, List<OEDataRow>> categLineMap = new LinkedHashMap<Integer, List<OEDataRow>>();

            // Groups keep the order in which categories first appear in the query result.
            for (OEDataRow row : rows) {
                if(categLineMap.containsKey(row.getM2ORecord("categ_id").getID())){
                    categLineMap.get(row.getM2ORecord("categ_id").getID()).add(row);
                }else{
                    List<OEDataRow> vData = new ArrayList<>();
                    vData.add(row);
                    categLineMap.put(row.getM2ORecord("categ_id").getID(), vData);
                }
            }

            Set set = categLineMap.entrySet();
            Iterator iterator = set.iterator();
            String previousCateg = "";
            String previousTemplate = "";
            int count = 0;
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                LayoutInflater inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout categView = (LinearLayout) inflater2.inflate(R.layout.smile_volume_categ_card, null);

                // own share of the category is what competitors leave
                double categShare = 100.0;
                // Worked example: competitor rows with ms 20 and 15 leave 65 for own products, and
                // rows without competitor_id are not subtracted. The value can go below 0 when
                // competitor shares add up to more than 100, so 60 and 50 give -10.
                for (OEDataRow recordRow : (List<OEDataRow>) mentry.getValue()) {
                    if(recordRow.hasField("competitor_id")){
                        if(recordRow.hasField("ms")){
                            categShare -= recordRow.getDouble("ms");
                        }
                    }
                }

                // count carries over between groups, so the category label logic below compares
                // across group borders as well.
                for (OEDataRow recordRow : (List<OEDataRow>) mentry.getValue()) {
                    count++;
                    inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout v = (LinearLayout) inflater2.inflate(R.layout.tertiary_audit_summary_item, null);

                    TextView category = (TextView) v.findViewById(R.id.categoryName);
                    TextView categoryShare = (TextView) v.findViewById(R.id.categoryMarketShare);
                    TextView templateName = (TextView) v.findViewById(R.id.templateName);
                    // The previous row's template heading, saved before this row updates
                    // previousTemplate, so the comparison below sees the earlier value.
                    String lastTemplate = previousTemplate;
                    TextView msValue = (TextView) v.findViewById(R.id.msValue);
                    TextView productName = (TextView) v.findViewById(R.id.productName);

                    // Competitor rows add their variant name, which tells apart competitor
                    // products that share a name.
                    if(recordRow.hasField("name")){
                        String name = recordRow.getString("name");
                        if(recordRow.hasField("competitor_id")){
                            name += " - " + recordRow.getString("variant_name");
                        }
                        productName.setText(name);
                    }else{
                        productName.setText("NA");
                    }

                    if(recordRow.hasField("competitor_id")){
                        productName.setTextColor(mContext.getResources().getColor(R.color.login));
                    }else{
                        productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }

                    // The value cell shows the row's volume, under the heading set earlier.
                    if(recordRow.hasField("volume")){
                        String volumeVal = recordRow.getString("volume");
                        msValue.setText(volumeVal);
                    }else{
                        msValue.setText("0");
                    }

                    // The category label and category share show on the first row overall and
                    // whenever the category changes. Other rows hide both, even though the share
                    // text is set on every row.
                    if(count == 1){
                        category.setText(recordRow.getString("categ_name"));
                        previousCateg = recordRow.getString("categ_name");
                    }else{
                        if(previousCateg.equalsIgnoreCase(recordRow.getString("categ_name"))){
                            categoryShare.setVisibility(View.GONE);
                            category.setVisibility(View.GONE);
                        }else{
                            category.setText(recordRow.getString("categ_name"));
                            previousCateg = recordRow.getString("categ_name");
                            category.setVisibility(View.VISIBLE);
                            categoryShare.setVisibility(View.VISIBLE);
                        }
                    }

                    // Template details..
                    if(recordRow.hasField("template_id")){
                        // Own-product rows take their heading from the template name, looked up
                        // once per row. A template that cannot be found gives NA.
                        OEDataRow templateRow = new ProductTemplateDB(mContext).select(recordRow.getM2ORecord("template_id").getID());
                        if(templateRow != null){
                            String temp = templateRow.getString("name");
                            previousTemplate = temp;
                            templateName.setText(previousTemplate);
                        }else{
                            previousTemplate = "NA";
                            templateName.setText("NA");
                        }
                        // Headings collapse for consecutive rows of the same template: templates
                        // T, T and then Competitor show, hide, show.
                        if(lastTemplate.equalsIgnoreCase(previousTemplate)){
                            templateName.setVisibility(View.GONE);
                        }else{
                            templateName.setVisibility(View.VISIBLE);
                        }
                    }else{
                        // Rows without a template are competitor rows. Their heading is the
                        // competitor product's family, or Competitor when the family is missing or
                        // empty.
                        String temp = "Competitor";
                        if(recordRow.hasField("comp_product_id")){
                            // browse loads the referenced competitor product row so its family can
                            // be read.
                            OEDataRow compRow = recordRow.getM2ORecord("comp_product_id").browse();
                            if(compRow.hasField("family") && !compRow.getString("family").equalsIgnoreCase("")){
                                temp = compRow.getString("family");
                            }
                        }
                        previousTemplate = temp;
                        templateName.setText(previousTemplate);
                        if(lastTemplate.equalsIgnoreCase(previousTemplate)){
                            templateName.setVisibility(View.GONE);
                        }else{
                            templateName.setVisibility(View.VISIBLE);
                        }
                    }

                    // The share is rounded by MathHelper.roundConfig and coloured: above 75 green,
                    // above 40 yellow, otherwise pink. So 65 is yellow and exactly 40 is pink.
                    categoryShare.setText(MathHelper.roundConfig(categShare+"") + "%");
                    if(categShare > 75){
                        categoryShare.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if(categShare > 40){
                        categoryShare.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else{
                        categoryShare.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(8, 12, 8, 8);
                    v.setLayoutParams(params);
                    categView.addView(v);
                }
                LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                catParams.setMargins(8, 12, 8, 8);
                categView.setLayoutParams(catParams);
                dataLayout.addView(categView);

            }

            // show pop up
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    reportPopup.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                            Gravity.CENTER, 0, 0);
                }
            });

            reportPopup.setFocusable(true);

            closeView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AppScope scope = new AppScope(mContext);
                    scope.main().mainframe.getForeground().setAlpha(0);
                    reportPopup.dismiss();
                }

            });
            reportPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppScope scope = new AppScope(mContext);
                    scope.main().mainframe.getForeground().setAlpha(0);
                    reportPopup.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Category and template share popup. It sums market share per category and template, names own
     * rows by template, and names competitor rows, which have no template, by competitor. Flags
     * and columns follow the same audit-type and planogram rules as the tertiary per-product
     * report.
     */
    private void showTemplateWiseMarketShare(final Context mContext, final int session_id, int planogramID, boolean master) {
        List<OEDataRow> rows = new ArrayList<OEDataRow>();
        try {
            final boolean intClosing = hasClosing;

            AuditMasterDB auditMasterDB = new AuditMasterDB(mContext);
            OEDataRow masterRow = auditMasterDB.select(bundle.getInt("audit_id"));
            String auditType = masterRow.getString("type");

            boolean closing = intClosing;
            boolean SOD = true;
            boolean LOD = true;
            boolean Stock = true;

            if (masterRow.hasField("type")) {
                if(auditType.equalsIgnoreCase("custom")){
                    if (masterRow.hasField("custom_config")) {
                        JSONObject parser = new JSONObject(masterRow.getString("custom_config"));
                        if(parser.has("sos")){
                            SOD = parser.getBoolean("sos");
                        }
                        if(parser.has("lod")){
                            LOD = parser.getBoolean("lod");
                        }
                        if(parser.has("stock")){
                            Stock = parser.getBoolean("stock");
                        }
                    }
                }else if(auditType.equalsIgnoreCase("tertiary")){
                    LOD = false;
                    SOD = false;
                    closing = false;
                }
            }

            if(planogramID > 0){
                OEDataRow planoRow = new PlanogramDB(mContext).select(planogramID);
                if(planoRow != null && planoRow.hasField("type") && planoRow.getString("type").equalsIgnoreCase("tertiary")){
                    LOD = false;
                    SOD = false;
                }
            }else{
                List<OEDataRow> planogramRows = new PlanogramDB(mContext).selectRaw("partner_id = " + retailerID);
                if(planogramRows.size() > 0){
                    boolean checkTertiary = true;
                    for (OEDataRow row : planogramRows) {
                        if(row.hasField("type") && !row.getString("type").equalsIgnoreCase("tertiary")){
                            checkTertiary = false;
                            break;
                        }
                    }
                    if(checkTertiary){
                        LOD = false;
                        SOD = false;
                    }
                }
            }

            View reportView = null;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            reportView = inflater.inflate(R.layout.custom_audit_summary_popup, null,true);
            Button closeView = (Button) reportView.findViewById(R.id.closeButton);
            TextView volumeHeading = (TextView) reportView.findViewById(R.id.volumeHeading);
            TextView sosHeading = (TextView) reportView.findViewById(R.id.sosHeading);
            TextView lodHeading = (TextView) reportView.findViewById(R.id.lodHeading);
            TextView closingHeading = (TextView) reportView.findViewById(R.id.closingHeading);
            TextView inwardHeading = (TextView) reportView.findViewById(R.id.inwardHeading);
            LinearLayout dataLayout = (LinearLayout) reportView.findViewById(R.id.dataLayout);

            // The volume column shows the share percentage in this report.
            volumeHeading.setText("Share");
            sosHeading.setText(LabelConfigModel.FrontFacing);
            lodHeading.setText(LabelConfigModel.LineOfDisplay);

            if(Stock){
                volumeHeading.setVisibility(View.VISIBLE);
            }else{
                volumeHeading.setVisibility(View.GONE);
            }
            if(LOD){
                lodHeading.setVisibility(View.VISIBLE);
            }else{
                lodHeading.setVisibility(View.GONE);
            }
            if(SOD){
                sosHeading.setVisibility(View.VISIBLE);
            }else{
                sosHeading.setVisibility(View.GONE);
            }
            if(closing){
                closingHeading.setVisibility(View.VISIBLE);
                inwardHeading.setVisibility(View.VISIBLE);
            }else{
                closingHeading.setVisibility(View.GONE);
                inwardHeading.setVisibility(View.GONE);
            }

            final PopupWindow reportPopup = new PopupWindow(reportView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RetailAuditLineDB linedb = new RetailAuditLineDB(mContext);
            String query = "";
            Cursor cursor = null;
            List<OEColumn> columns = new ArrayList<OEColumn>();
            OEDataRow tempRow = null;
            if (master) {
                // Lines are grouped by category and template with ms summed, so two own lines in
                // one category and template with ms 30 and 25 give a share of 55. Competitor lines
                // without a template in the same category share one group, so their ms is summed
                // into one row, and SQLite takes that row's competitor name from one of its lines.
                query = "select ral.categ_id,pc.name as categ_name,template_id,pt.name as template_name, sum(ms) as share, ral.competitor_id, rc.name as competitor_name from retail_audit_line ral  left join product_category pc on pc.id = ral.categ_id  left join product_template pt on pt.id = ral.template_id  left join res_competitor rc on rc.id = ral.competitor_id  where session_id = " + session_id + " GROUP by ral.categ_id,template_id ";
                cursor = linedb.RawQuery(query);
                columns.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                columns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
                columns.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                columns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
                // share is read as text so it can be printed with a percent sign as it is.
                columns.add(new OEColumn("share", "Share", BaseFields.varchar(128)));
                columns.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                columns.add(new OEColumn("competitor_name", "Competitor Name", BaseFields.varchar(128)));
            } else {
                // Same checkpoint rule; apart from the filter, the query matches the master one.
                String checkpoint = " and checkpoint_id = " + planogramID;
                if(retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")){
                    checkpoint = "";
                }
                query = "select ral.categ_id,pc.name as categ_name,template_id,pt.name as template_name, sum(ms) as share, ral.competitor_id, rc.name as competitor_name from retail_audit_line ral  left join product_category pc on pc.id = ral.categ_id  left join product_template pt on pt.id = ral.template_id  left join res_competitor rc on rc.id = ral.competitor_id  where session_id = " + session_id + checkpoint + " GROUP by ral.categ_id,template_id ";
                cursor = linedb.RawQuery(query);
                columns.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                columns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
                columns.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                columns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("share", "Share", BaseFields.varchar(128)));
                columns.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                columns.add(new OEColumn("competitor_name", "Competitor Name", BaseFields.varchar(128)));
            }

            RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
            OEDataRow sessionRow = auditSessionDB.select(session_id);

            if (cursor.moveToFirst()) {
                do {
                    tempRow = new OEDataRow();
                    for (OEColumn col : columns) {
                        tempRow.put(col.getName(), linedb.createRowData(col, cursor));
                    }
                    rows.add(tempRow);

                } while (cursor.moveToNext());
            }
            cursor.close();

            // display product records..
            dataLayout.removeAllViews();

            // A HashMap, unlike the other reports, so the order of categories on screen does not
            // follow the query order.
            Map<Integer, List<OEDataRow>> categLineMap = new HashMap<Integer, List<OEDataRow>>();

            for (OEDataRow row : rows) {
                if(categLineMap.containsKey(row.getM2ORecord("categ_id").getID())){
                    categLineMap.get(row.getM2ORecord("categ_id").getID()).add(row);
                }else{
                    List<OEDataRow> vData = new ArrayList<>();
                    vData.add(row);
                    categLineMap.put(row.getM2ORecord("categ_id").getID(), vData);
                }
            }

            Set set = categLineMap.entrySet();
            Iterator iterator = set.iterator();
            String previousCateg = "";
            // count spans all categories, so only the first row overall takes the count == 1 path
            // that always shows its category label.
            int count = 0;
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                LayoutInflater inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout categView = (LinearLayout) inflater2.inflate(R.layout.smile_volume_categ_card, null);

                for (OEDataRow recordRow : (List<OEDataRow>) mentry.getValue()) {
                    count++;
                    inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout v = (LinearLayout) inflater2.inflate(R.layout.custom_audit_summary_list_item, null);

                    TextView columnName = (TextView) v.findViewById(R.id.productName);
                    TextView volume = (TextView) v.findViewById(R.id.volumeValue);
                    TextView sos = (TextView) v.findViewById(R.id.sosValue);
                    TextView lod = (TextView) v.findViewById(R.id.lodValue);
                    TextView closingTV = (TextView) v.findViewById(R.id.closingValue);
                    TextView inwardTV = (TextView) v.findViewById(R.id.inwardValue);
                    TextView categName = (TextView) v.findViewById(R.id.categoryName);

                    if(Stock){
                        volume.setVisibility(View.VISIBLE);
                    }else{
                        volume.setVisibility(View.GONE);
                    }
                    if(LOD){
                        lod.setVisibility(View.VISIBLE);
                    }else{
                        lod.setVisibility(View.GONE);
                    }
                    if(SOD){
                        sos.setVisibility(View.VISIBLE);
                    }else{
                        sos.setVisibility(View.GONE);
                    }
                    if(closing){
                        closingTV.setVisibility(View.VISIBLE);
                        inwardTV.setVisibility(View.VISIBLE);
                    }else{
                        closingTV.setVisibility(View.GONE);
                        inwardTV.setVisibility(View.GONE);
                    }

                    String name = "";
                    // The template name wins when present, otherwise the competitor name. A row
                    // with neither shows an empty name.
                    if(recordRow.hasField("template_name")){
                        name = recordRow.getString("template_name");
                    }else if(recordRow.hasField("competitor_name")){
                        name = recordRow.getString("competitor_name");

                    }
                    columnName.setText(name);
                    if(recordRow.hasField("competitor_id")){
                        columnName.setTextColor(mContext.getResources().getColor(R.color.login));
                    }else{
                        columnName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }

                    // A missing share shows as 0%.
                    if(recordRow.hasField("share")){
                        String volumeVal = recordRow.getString("share") + "%";
                        volume.setText(volumeVal);
                    }else{
                        volume.setText("0%");
                    }

                    if(count == 1){
                        categName.setText(recordRow.getString("categ_name"));
                        previousCateg = recordRow.getString("categ_name");
                    }else{
                        if(previousCateg.equalsIgnoreCase(recordRow.getString("categ_name"))){
                            categName.setVisibility(View.GONE);
                        }else{
                            categName.setText(recordRow.getString("categ_name"));
                            previousCateg = recordRow.getString("categ_name");
                            categName.setVisibility(View.VISIBLE);
                        }
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(8, 12, 8, 8);
                    v.setLayoutParams(params);
                    categView.addView(v);
                }
                LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                catParams.setMargins(8, 12, 8, 8);
                categView.setLayoutParams(catParams);
                dataLayout.addView(categView);

            }

            // show pop up
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    reportPopup.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                            Gravity.CENTER, 0, 0);
                }
            });

            reportPopup.setFocusable(true);

            closeView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AppScope scope = new AppScope(mContext);
                    scope.main().mainframe.getForeground().setAlpha(0);
                    reportPopup.dismiss();
                }

            });
            reportPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppScope scope = new AppScope(mContext);
                    scope.main().mainframe.getForeground().setAlpha(0);
                    reportPopup.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stock list popup backed by RetailerStockAuditSummaryProductAdapter, built in three steps:
     * create the popup, load the rows, then show it. A failure in the first step shows a toast and
     * returns. The last step runs even when no rows were found, so the popup opens empty next to
     * the no-records toast.
     */
    private void showStockReport(final Context mContext, int session_id, int planogramID, boolean master) {
        PopupWindow popUp;
        View view;

        try
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.audit_summary, null);
            popUp = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Outside touches can close the popup, and focus lets it receive back presses.
            popUp.setOutsideTouchable(true);
            popUp.setFocusable(true);
        }
        catch (Exception e)
        {
            Toast.makeText(mContext, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
            return ;
        }

        try{
            List<OEDataRow> rows = new ArrayList<OEDataRow>();
            // Master mode reads own and competitor products with two queries, own products first.
            // Each is grouped by its product id and ordered by category sequence, then product
            // sequence. Per product, volume, closing and inward are summed and availability is the
            // maximum across lines.
            if(master){
                List<OEColumn> columns = new ArrayList<OEColumn>();
                RetailAuditLineDB linedb = new RetailAuditLineDB(mContext);

                // own products first, then competitor products
                Cursor cursor = new RetailAuditLineDB(mContext).RawQuery("select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, ral.product_id, variant_name, ral.name as name,  (sum(sos)/count(DISTINCT(product_id))) as sos, sum(ral.volume) as volume,sum(growth) as growth,(sum(ms)/count(DISTINCT(product_id))) as ms,  max(availability) as availability, priority,ral.competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count(DISTINCT(product_id))) as lod,  sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD from retail_audit_line ral left join product_product pp on ral.product_id = pp.id  left join product_category pc on ral.categ_id = pc.id  where product_id > 0 and session_id = "+session_id+" group by product_id order by pc.sequence,pp.sequence");
                // Competitor lines are grouped by competitor product id and added after every
                // own-product row, using the same column list.
                Cursor compCursor = new RetailAuditLineDB(mContext).RawQuery("select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, ral.product_id, ral.variant_name, ral.name as name,  (sum(ral.sos)/count(DISTINCT(ral.product_id))) as sos, sum(ral.volume) as volume, sum(growth) as growth,(sum(ms)/count(DISTINCT(product_id))) as ms,  max(availability) as availability, priority,ral.competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count(DISTINCT(product_id))) as lod,  sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD from retail_audit_line ral left join competitor_product cp on ral.comp_product_id = cp.id  left join product_category pc on ral.categ_id = pc.id  where comp_product_id > 0 and session_id = "+session_id+" group by comp_product_id order by pc.sequence,cp.sequence");
                // One column list serves both cursors because both queries select the same
                // aliases.
                columns.add(new OEColumn("categ_name","categ name",BaseFields.varchar(128)));
                columns.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
                columns.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1024));
                columns.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                columns.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                columns.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
                columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
                columns.add(new OEColumn("sos", "sos", BaseFields.integer()));
                columns.add(new OEColumn("volume", "Quantity", BaseFields.integer()));
                columns.add(new OEColumn("growth", "Growth", BaseFields.integer()));
                columns.add(new OEColumn("ms", "Market Share", BaseFields.integer()));
                columns.add(new OEColumn("priority", "Priority", BaseFields.integer()));
                columns.add(new OEColumn("availability", "Availability", BaseFields.integer()));
                columns.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                columns.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)), 1024));
                columns.add(new OEColumn("front_facing", "Front Facing", BaseFields.integer()));
                columns.add(new OEColumn("lod", "LOD", BaseFields.varchar(50)));
                columns.add(new OEColumn("lod_value", "LOD Value", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_id", "checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
                columns.add(new OEColumn("checkpoint_name", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_type", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("closing_qty", "Closing Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("inward_qty", "Inward Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("avgLOD", "Average LOD", BaseFields.numeric()));
                OEDataRow tempRow = null;
                if(cursor.moveToFirst()){
                    do{
                        tempRow = new OEDataRow();
                        for (OEColumn col : columns) {
                            tempRow.put(col.getName(), linedb.createRowData(col, cursor));
                        }
                        rows.add(tempRow);
                    }while (cursor.moveToNext());
                }
                cursor.close();

                if(compCursor.moveToFirst()){
                    do{
                        tempRow = new OEDataRow();
                        for (OEColumn col : columns) {
                            tempRow.put(col.getName(), linedb.createRowData(col, compCursor));
                        }
                        rows.add(tempRow);
                    }while (compCursor.moveToNext());
                }
                compCursor.close();
            } else {
                // Outside master mode the raw lines are read, filtered to the planogram unless the
                // partner is of outlet type.
                String checkpoint = " and checkpoint_id = " + planogramID;
                if(retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")){
                    checkpoint = "";
                }
                rows = new RetailAuditLineDB(mContext).selectRaw("session_id = "+session_id + checkpoint);
            }
            if(rows.size() > 0){
                /*--------accessing views of popUp window----------*/
                RecyclerView rvProduct = (RecyclerView) view.findViewById(R.id.rvProductList);
                LinearLayout detailsLyt = (LinearLayout) view.findViewById(R.id.details_lyt);
                LinearLayout productsLyt = (LinearLayout) view.findViewById(R.id.products_lyt);
                CardView btnSubmit = (CardView) view.findViewById(R.id.button_submit_summary_cardview);
                // The shared layout's submit card is hidden, because this popup only shows
                // figures.
                btnSubmit.setVisibility(View.GONE);
                LinearLayout system_qty_lyt = (LinearLayout) view.findViewById(R.id.system_qty_lyt);
                LinearLayout primary_qty_lyt = (LinearLayout) view.findViewById(R.id.primary_qty_lyt);
                LinearLayout reason_lyt = (LinearLayout) view.findViewById(R.id.reason_lyt);
                TextView mandatoryTxt = (TextView) view.findViewById(R.id.mandatoryTxv);
                TextView tvSystemQty = (TextView) view.findViewById(R.id.tvSystemQty);
                TextView tvPrimaryQty = (TextView) view.findViewById(R.id.tvPrimary);
                TextView tvAuditQue = (TextView) view.findViewById(R.id.tvAuditQty);

                RetailAuditSessionDB retailAuditSessionDB = new RetailAuditSessionDB(mContext);
                // The session is reloaded by mid to title the quantity column: Quantity for
                // tertiary sessions, Opening Quantity otherwise. This needs audit_session_mid in
                // the bundle.
                OEDataRow currentSession = retailAuditSessionDB.select(bundle.getString("audit_session_mid"));

                if (currentSession.hasField("type") && currentSession.getString("type").equalsIgnoreCase("tertiary")) {
                    tvAuditQue.setText("Quantity");
                } else {
                    tvAuditQue.setText("Opening Quantity");
                }

                // The final visibility is decided by hasClosing below. The inward (system) and
                // closing (primary) columns are both shown with a closing count and both hidden
                // without one; the reason and mandatory columns stay hidden.
                system_qty_lyt.setVisibility(View.GONE);
                primary_qty_lyt.setVisibility(View.GONE);
                reason_lyt.setVisibility(View.GONE);
                mandatoryTxt.setVisibility(View.GONE);

                system_qty_lyt.setVisibility(View.VISIBLE);
                tvSystemQty.setText("Inward Quantity");
                primary_qty_lyt.setVisibility(View.GONE);
                tvPrimaryQty.setText("Closing Quantity");

                if(hasClosing){
                    system_qty_lyt.setVisibility(View.VISIBLE);
                    primary_qty_lyt.setVisibility(View.VISIBLE);
                }else{
                    system_qty_lyt.setVisibility(View.GONE);
                    primary_qty_lyt.setVisibility(View.GONE);
                }

                // The adapter gets the auditSession field and hasClosing, so it reflects the
                // session loaded by the last refresh.
                RetailerStockAuditSummaryProductAdapter adapter = new RetailerStockAuditSummaryProductAdapter(mContext, rows,true,false,auditSession,hasClosing);
                rvProduct.setAdapter(adapter);
                rvProduct.setNestedScrollingEnabled(false);
                adapter.notifyDataSetChanged();
                rvProduct.setLayoutManager(new LinearLayoutManager(mContext));
            }else{
                Toast.makeText(mContext, "No Stock records to show.", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try
        {
            popUp.setFocusable(true);

            popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });

            // Dimming and showing are posted together, so the frame darkens only when the popup
            // appears. The dismiss listener clears it.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    popUp.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(mContext, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Availability table popup. Rows are category headers followed by their product templates,
     * ordered by category sequence. Columns are variant names, with Default for lines that have
     * none. Each cell holds the availability and priority of the first matching line. The total
     * and the P1 to P5 scores come from the session row, and competitor lines are left out by the
     * query.
     */
    private void showAvailabilityReport(final Context mContext, final int session_id, int planogramID, boolean master) {

        try {
            View reportView = null;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            reportView = inflater.inflate(R.layout.audit_summary_popup, null);

            final PopupWindow reportPopup = new PopupWindow(reportView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView close = (ImageView) reportView.findViewById(R.id.policypopup_close);
            TableView tableView = (TableView) reportView.findViewById(R.id.tableview);
            TextView total = (TextView) reportView.findViewById(R.id.scoreVal);
            TextView heading = (TextView) reportView.findViewById(R.id.heading);
            RelativeLayout p1Layout = (RelativeLayout) reportView.findViewById(R.id.p1Layout);
            RelativeLayout p2Layout = (RelativeLayout) reportView.findViewById(R.id.p2Layout);
            RelativeLayout p3Layout = (RelativeLayout) reportView.findViewById(R.id.p3Layout);
            RelativeLayout p4Layout = (RelativeLayout) reportView.findViewById(R.id.p4Layout);
            RelativeLayout p5Layout = (RelativeLayout) reportView.findViewById(R.id.p5Layout);
            TextView p1Score = (TextView) reportView.findViewById(R.id.p1Score);
            TextView p2Score = (TextView) reportView.findViewById(R.id.p2Score);
            TextView p3Score = (TextView) reportView.findViewById(R.id.p3Score);
            TextView p4Score = (TextView) reportView.findViewById(R.id.p4Score);
            TextView p5Score = (TextView) reportView.findViewById(R.id.p5Score);
            TextView p1Label = (TextView) reportView.findViewById(R.id.p1Label);
            TextView p2Label = (TextView) reportView.findViewById(R.id.p2Label);
            TextView p3Label = (TextView) reportView.findViewById(R.id.p3Label);
            TextView p4Label = (TextView) reportView.findViewById(R.id.p4Label);
            TextView p5Label = (TextView) reportView.findViewById(R.id.p5Label);
            p1Label.setText(LabelConfigModel.p1);
            p2Label.setText(LabelConfigModel.p2);
            p3Label.setText(LabelConfigModel.p3);
            p4Label.setText(LabelConfigModel.p4);
            p5Label.setText(LabelConfigModel.p5);
            TextView date = (TextView) reportView.findViewById(R.id.date);

            // The title uses retailerRow's name, so refreshUI must already have loaded the row.
            heading.setText(retailerRow.getString("name"));

            // The checkpoint filter applies only outside master mode and never to outlet-type
            // partners. The master query appends it too, but there it is empty.
            String checkpoint = "";
            if(!master){
                checkpoint = " and checkpoint_id = " + planogramID;
                if(retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")){
                    checkpoint = "";
                }
            }
            List<OEDataRow> rows = new ArrayList<OEDataRow>();
            String query = "";
            Cursor cursor = null;
            RetailAuditLineDB linedb = new RetailAuditLineDB(mContext);
            List<OEColumn> columns = new ArrayList<OEColumn>();
            if(master){
                // Master mode gives one row per product, with the same aggregation as the other
                // master reports. Template, variant and category come from the product's own
                // records. category_sequence defaults to 0 when the category has no sequence, so
                // every row has a sort key.
                query = "select pc.name as categ_name,session_id,ral.brand_id as brand_id,ral.categ_id as categ_id,ral.template_id as template_id, product_id, variant_name, ral.name as name," +
                        "                  (sum(sos)/count(DISTINCT(product_id))) as sos, sum(ral.volume) as volume,sum(growth) as growth,(sum(ms)/count(DISTINCT(product_id))) as ms," +
                        "                          max(availability) as availability, priority,competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count(DISTINCT(product_id))) as lod," +
                        "                          sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty," +
                        "                          (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name," +
                        " pt.default_code as template_name, pp.categ_id, pc.name as category_name, coalesce(pc.sequence,0) as category_sequence from retail_audit_line ral left join product_attribute_value pav on pav.name = ral.variant_name left join product_product pp on pp.id = ral.product_id left join product_template pt on pt.id = pp.product_tmpl_id left join product_category pc on pc.id = pp.categ_id " +
                        " where (ral.competitor_id is null or ral.competitor_id = 0) and ral.session_id = " + session_id + checkpoint + " group by ral.product_id order by pav.sequence, pc.sequence, pp.sequence, pp.categ_id";
                cursor = linedb.RawQuery(query);
                columns.add(new OEColumn("categ_name","categ name",BaseFields.varchar(128)));
                columns.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
                columns.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1024));
                columns.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                columns.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                columns.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
                columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
                columns.add(new OEColumn("sos", "sos", BaseFields.integer()));
                columns.add(new OEColumn("volume", "Quantity", BaseFields.integer()));
                columns.add(new OEColumn("growth", "Growth", BaseFields.integer()));
                columns.add(new OEColumn("ms", "Market Share", BaseFields.integer()));
                columns.add(new OEColumn("priority", "Priority", BaseFields.integer()));
                columns.add(new OEColumn("availability", "Availability", BaseFields.integer()));
                columns.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                columns.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)), 1024));
                columns.add(new OEColumn("front_facing", "Front Facing", BaseFields.integer()));
                columns.add(new OEColumn("lod", "LOD", BaseFields.varchar(50)));
                columns.add(new OEColumn("lod_value", "LOD Value", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_id", "checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
                columns.add(new OEColumn("checkpoint_name", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_type", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("closing_qty", "Closing Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("inward_qty", "Inward Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("avgLOD", "Average LOD", BaseFields.numeric()));
            }else{
                // Outside master mode the rows are the raw lines, with the same product, variant
                // and category fields joined in.
                query = "select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, " +
                        "pt.default_code as template_name, pp.categ_id, pc.name as category_name, coalesce(pc.sequence,0) as category_sequence from retail_audit_line ral left join product_attribute_value pav on pav.name = ral.variant_name left join product_product pp on pp.id = ral.product_id left join product_template pt on pt.id = pp.product_tmpl_id left join product_category pc on pc.id = pp.categ_id " +
                        " where (ral.competitor_id is null or ral.competitor_id = 0) and ral.session_id = " + session_id + checkpoint + " order by pav.sequence, pc.sequence, pp.sequence, pp.categ_id";
                cursor = linedb.RawQuery(query);
                columns.addAll(linedb.getModelColumns());
                columns.addAll(linedb.getDefaultCols());
            }
            // These extra fields are read as text, so template_id and categ_id compare as strings
            // with the keys kept in rowsList below.
            columns.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
            columns.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
            columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
            columns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
            columns.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
            columns.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
            columns.add(new OEColumn("category_sequence", "Category Sequence", BaseFields.varchar(128)));
            OEDataRow tempRow = null;
            if(cursor.moveToFirst()){
                do{
                    tempRow = new OEDataRow();
                    for (OEColumn col : columns) {
                        tempRow.put(col.getName(), linedb.createRowData(col, cursor));
                    }
                    rows.add(tempRow);
                }while (cursor.moveToNext());
            }
            cursor.close();

            RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
            OEDataRow sessionRow = auditSessionDB.select(session_id);

            // The session score is rounded with MathHelper.roundConfig, and shows 0% when the
            // session has none.
            if(sessionRow.hasField("score")){
                total.setText(MathHelper.roundConfig(sessionRow.getString("score")) + "%");
            }else{
                total.setText("0%");
            }

            // Each priority row is hidden when the stock object in score_json has no key for it,
            // P1 to P5.
            if(sessionRow.hasField("score_json")){
                // When score_json has a stock object its P keys are read. Otherwise the P keys are
                // looked up at the top level of score_json.
                JSONObject scoreJSONObj = new JSONObject(sessionRow.getString("score_json"));
                if(scoreJSONObj.has("stock")){
                    scoreJSONObj = new JSONObject(scoreJSONObj.getString("stock"));
                }

                if(scoreJSONObj.has("P5")){
                    p5Score.setText(MathHelper.roundConfig(scoreJSONObj.getString("P5")) + "%");
                }else{
                    p5Layout.setVisibility(View.GONE);
                }

                if(scoreJSONObj.has("P4")){
                    p4Score.setText(MathHelper.roundConfig(scoreJSONObj.getString("P4")) + "%");
                }else{
                    p4Layout.setVisibility(View.GONE);
                }

                if(scoreJSONObj.has("P3")){
                    p3Score.setText(MathHelper.roundConfig(scoreJSONObj.getString("P3")) + "%");
                }else{
                    p3Layout.setVisibility(View.GONE);
                }

                if(scoreJSONObj.has("P2")){
                    p2Score.setText(MathHelper.roundConfig(scoreJSONObj.getString("P2")) + "%");
                }else{
                    p2Layout.setVisibility(View.GONE);
                }

                if(scoreJSONObj.has("P1")){
                    p1Score.setText(MathHelper.roundConfig(scoreJSONObj.getString("P1")) + "%");
                }else{
                    p1Layout.setVisibility(View.GONE);
                }
            }

            date.setText(OEDate.getDisplayDay(sessionRow.getString("date")));

            // Table inputs: categHeaders are the column titles. rowsList holds the row keys,
            // template ids or 0 for a category header row. productHeaders and headerTypes hold the
            // row titles and kinds (0 category, 1 template) in the same order as rowsList.
            // orderedRows lists the categories that already have a header.
            List<String> categHeaders = new ArrayList<>();
            List<String> productHeaders = new ArrayList<>();
            List<Integer> headerTypes = new ArrayList<>();
            List<String> rowsList = new ArrayList<>();
            List<Integer> orderedRows = new ArrayList<>();
            Map<Integer, List<OEDataRow>> categSequenceWiseRows = new HashMap<>();
            if(rows.size() > 0){
                // Column titles are the distinct variant names in first-seen order, and lines
                // without a variant give Default. The cell loop uses lowercase default, which
                // still matches because that comparison ignores case.
                for (final OEDataRow row : rows) {
                    String category = "Default";
                    if(row.hasField("variant_name")){
                        category = row.getString("variant_name");
                    }
                    if(!categHeaders.contains(category)){
                        categHeaders.add(category);
                    }
                    // group rows by category sequence
                    if(row.hasField("category_sequence")){
                        // Rows are bucketed by category sequence so a TreeMap can sort whole
                        // buckets. Order inside a bucket stays the query order.
                        if(categSequenceWiseRows.containsKey(row.getInt("category_sequence"))){
                            categSequenceWiseRows.get(row.getInt("category_sequence")).add(row);
                        }else {
                            List<OEDataRow> sequenceRows = new ArrayList<>();
                            sequenceRows.add(row);
                            categSequenceWiseRows.put(row.getInt("category_sequence"),sequenceRows);
                        }
                    }
                }
            }

            // sort rows..
            TreeMap<Integer, List<OEDataRow>> treeMap = new TreeMap<>();
            // TreeMap iterates keys in ascending order, so sequences 3, 1, 3 give the sequence-1
            // rows first and then both sequence-3 rows.
            treeMap.putAll(categSequenceWiseRows);
            List<OEDataRow> sortedRows = new ArrayList<>();
            for (Map.Entry<Integer, List<OEDataRow>> integerListEntry : treeMap.entrySet()) {
                sortedRows.addAll(integerListEntry.getValue());
            }

            if(sortedRows.size() > 0){
                for (final OEDataRow row : sortedRows) {
                    // Each template gets one row, and the first template of a new category adds a
                    // header row before it. Example: category 5 with templates 10 and 11, then
                    // category 6 with template 12, gives rowsList 0, 10, 11, 0, 12 and headerTypes
                    // 0, 1, 1, 0, 1.
                    if(row.hasField("categ_id") && !rowsList.contains(row.getString("template_id"))){

                        // category header row before the first template of each category
                        if(!orderedRows.contains(row.getInt("categ_id"))){
                            orderedRows.add(row.getInt("categ_id"));
                            rowsList.add("0");
                            productHeaders.add(row.getString("category_name"));
                            headerTypes.add(0);
                        }
                        rowsList.add(row.getString("template_id"));
                        if(row.hasField("template_name")){
                            productHeaders.add(row.getString("template_name"));
                        }else{
                            // Without a template code, the line's product name is used as the row
                            // title.
                            productHeaders.add(row.getString("name"));
                        }
                        headerTypes.add(1);
                    }
                }

                List<List<Cell>> rowsData = new ArrayList<>();

                // Each cell scans all lines for the first one whose template and variant match its
                // row and column. With no match the cell is empty with priority 0. Header rows use
                // key 0, so their cells stay empty unless some line's template_id is also 0. A
                // template with several products in one variant shows only the first product's
                // availability.
                for (int i = 0; i < rowsList.size(); i++) {
                    List<Cell> cellList = new ArrayList<>();
                    for (int j = 0; j < categHeaders.size(); j++) {
                        String value = "";
                        int pValue = 0;
                        for (OEDataRow dataRow : rows) {
                            String category = "default";
                            if(dataRow.hasField("variant_name")){
                                category = dataRow.getString("variant_name");
                            }
                            if(dataRow.getString("template_id").equalsIgnoreCase(rowsList.get(i)) && category.equalsIgnoreCase(categHeaders.get(j))){
                                value = dataRow.getString("availability");
                                pValue = 0;
                                if(dataRow.hasField("priority")){
                                    pValue = dataRow.getInt("priority");
                                }
                                break;
                            }
                        }
                        // The cell id is the column index as text, and the priority goes with the
                        // value.
                        cellList.add(new Cell(j+"", value, pValue, true ,null));
                    }
                    rowsData.add(cellList);
                }

                TableViewModel tableViewModel = new TableViewModel(mContext, productHeaders, headerTypes, categHeaders, rowsList, rowsData, false);
                // The adapter gets the model plus Products as the row header title.
                TableViewAdapter tableViewAdapter = new TableViewAdapter(mContext, tableViewModel,"Products","");
                tableView.setAdapter(tableViewAdapter);
                tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), rowsData);

                // show pop up
                new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                    public void run() {
                        reportPopup.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                                Gravity.CENTER, 0, 0);
                    }
                });
            }else{
                // With no rows the popup is never shown. It is dismissed, the dim is reset, and an
                // alert says the session has no lines.
                reportPopup.dismiss();
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
            }

            reportPopup.setFocusable(true);

            // Close only dismisses, and the dismiss listener resets the dim.
            close.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    reportPopup.dismiss();
                }
            });
            reportPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppScope scope = new AppScope(mContext);
                    scope.main().mainframe.getForeground().setAlpha(0);
                    reportPopup.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sums how much of a product this retailer ordered today, in the product's own unit. A line in
     * the product's unit adds its quantity as it is. A line in another unit adds quantity times
     * that unit's factor_inv, and a line whose unit has no factor_inv is skipped. Example: 3 of a
     * unit with factor_inv 12 adds 36. Any error returns 0.
     */
    private int updateInwardValue(OEDataRow product) {
        int qty = 0;
        try{
            // Orders are matched on the day part of date_order against today's local day, so
            // orders from earlier days do not count.
            List<OEDataRow> ordersData = new OrdersDB(mContext).selectRaw("partner_id = " + retailerID+" and strftime('%Y-%m-%d',date_order) = '"+OEDate.getLocalDay()+"'");
            for (OEDataRow order : ordersData) {
                List<OEDataRow> orderLines = new OrderItemDB(mContext).selectRaw("order_id = "+order.getInt("id")+" and product_id = "+product.getInt("id"));
                if(orderLines != null){
                    for (OEDataRow orderLine : orderLines) {
                        int val = 0;
                        // The direct case needs the product to carry uom_id. Without it, every
                        // line goes through the conversion branch.
                        if(product.hasField("uom_id") && product.getM2ORecord("uom_id").getID() == orderLine.getM2ORecord("product_uom").getID()){
                            val = orderLine.getInt("product_uom_qty");
                        }else{
                            OEDataRow uom = orderLine.getM2ORecord("product_uom").browse();
                            if(uom.hasField("factor_inv")){
                                val = orderLine.getInt("product_uom_qty") * uom.getInt("factor_inv");
                            }else{
                                continue;
                            }
                        }
                        qty += val;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        return qty;
    }

    /**
     * Returns the id of today's session for the bundle's audit and outlet, creating a draft one
     * when none exists, so repeated starts on one day reuse the same session. Returns 0 when the
     * lookup or the insert throws.
     */
    private long createRetailerStockSession(int territory_id) {
        long session_id = 0;
        try {
            RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
            // Keyed on audit, outlet and the local start day. The first match is reused when there
            // are several.
            String query = "audit_id = " + bundle.getInt("audit_id") + " and outlet_id = " + bundle.getInt("retailer_id") + " and start_date = '" + OEDate.getLocalDay() + "'";
            List<OEDataRow> list = auditSessionDB.selectRaw(query);
            if (list.size() > 0) {
                session_id = list.get(0).getInt("id");
            } else {
                OEValues values = new OEValues();
                values.put("audit_id", bundle.getInt("audit_id"));
                values.put("outlet_id", bundle.getInt("retailer_id"));
                // New sessions start as draft with score 0 and no reason, owned by the current
                // user and tied to the current month's period.
                values.put("user_id", OEUser.current(mContext).getUserId());
                values.put("start_date", OEDate.getLocalDay());
                values.put("type", bundle.getString("audit_type"));
                values.put("score", 0);
                values.put("comments", "");
                values.put("is_adherent", false);
                values.put("reason_id", 0);
                values.put("status", "draft");
                values.put("territory_id", territory_id);
                values.put("period_id", JcPeriodDB.getMonthPeriodId(mContext));

                if (bundle.containsKey("audit_id")) {
                    OEDataRow auditMasterRow = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));
                    // Custom audits copy custom_config into the session and record which measures
                    // it turns on. A missing key means false here, while the report popups treat a
                    // missing key as shown.
                    if (bundle.containsKey("audit_type") && bundle.getString("audit_type").equalsIgnoreCase("custom") && auditMasterRow.hasField("custom_config")) {
                        values.put("custom_config", auditMasterRow.getString("custom_config"));
                        JSONObject configuration = new JSONObject(auditMasterRow.getString("custom_config"));

                        boolean mSOD = false;
                        boolean mLOD = false;
                        boolean mStock = false;
                        if(configuration.has("sos")){
                            mSOD = configuration.getBoolean("sos");
                        }
                        if(configuration.has("lod")){
                            mLOD = configuration.getBoolean("lod");
                        }
                        if(configuration.has("stock")){
                            mStock = configuration.getBoolean("stock");
                        }
                        values.put("has_stock", mStock);
                        values.put("has_sod", mSOD);
                        values.put("has_lod", mLOD);
                    }
                }

                // create returns the new row's id, which the start button then uses to reload the
                // session.
                session_id = auditSessionDB.create(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return session_id;
    }

    @Override
    protected String setFragmentTitle() {
        return "Retailer Stock Audit";
    }

    /**
     * Returns an AuditMasterDB for the given context to the base fragment.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new AuditMasterDB(context);
    }

    /**
     * Returns the share of distinct products that have at least one available line, as a whole
     * percent. Example: lines for product 1 (available), product 1 (not), product 2 (not) and
     * product 3 (available) give 2 of 3 products, and 200 / 3 = 66 by integer division, returned
     * as 66.0 after rounding. Lines without product_id are ignored. With no product lines the
     * division by 0 throws, the catch prints it, and 0.0 is returned.
     */
    private double fetchSessionScore(int id) {
        double score = 0.0;
        try {
            HashMap<Integer, Boolean> skuAvailableMap = new HashMap<>();
            HashMap<Integer, Boolean> skuMap = new HashMap<>();
            List<OEDataRow> userLines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + id);
            int availableSKU = 0;
            int totalSKU = 0;
            for (OEDataRow line : userLines) {
                // The two maps make each product count once in each total, however many lines it
                // has.
                if (line.hasField("product_id")) {
                    if (skuAvailableMap.containsKey(line.getM2ORecord("product_id").getID())) {
                        // already available
                    } else {
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            availableSKU++;
                            skuAvailableMap.put(line.getM2ORecord("product_id").getID(), true);
                        }
                    }

                    if (skuMap.containsKey(line.getM2ORecord("product_id").getID())) {
                        // already product available
                    } else {
                        totalSKU++;
                        skuMap.put(line.getM2ORecord("product_id").getID(), true);
                    }
                }
            }
            score = (availableSKU * 100) / totalSKU;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The score is rounded through its string form, so the configured rounding is applied to
        // the stored value.
        return MathHelper.roundConfig(score + "").doubleValue();
    }

    /**
     * Builds the score_json stored on the session. stock.score is the available share of distinct
     * products, as in fetchSessionScore. lod.score and sod.score are the summed positive lod_value
     * and sos divided by the number of all lines, competitor lines included. outofstock.score is
     * total products minus available ones. For each priority, P1 to P5 hold the available share,
     * mean lod and mean sos over that priority's lines, counted per line rather than per product.
     * It also totals weight and volume.
     */
    private JSONObject fetchScoreJSONObj(int id) {
        JSONObject scoreJSONObj = new JSONObject();
        JSONObject stockJSON = new JSONObject();
        JSONObject LODJSON = new JSONObject();
        JSONObject SODJSON = new JSONObject();
        JSONObject outOfStockJSON = new JSONObject();

        // These are the shared fields, reused as counters, so after a submit they hold this
        // session's per-line counts.
        p5Count = 0;
        p4Count = 0;
        p3Count = 0;
        p2Count = 0;
        p1Count = 0;

        try {
            HashMap<Integer, Boolean> skuAvailableMap = new HashMap<>();
            HashMap<Integer, Boolean> skuMap = new HashMap<>();
            // A session with no lines, or with no product lines, makes the first division below
            // throw. The catch then returns the object with nothing put in it, and the
            // previous-session block hides all four rows for such a session.
            List<OEDataRow> userLines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + id);
            int availableSKU = 0;
            int lodValue = 0;
            int sodValue = 0;
            int totalSKU = 0;
            int lodP5 = 0;
            int lodP4 = 0;
            int lodP3 = 0;
            int lodP2 = 0;
            int lodP1 = 0;

            int pValue5 = 0;
            int pValue4 = 0;
            int pValue3 = 0;
            int pValue2 = 0;
            int pValue1 = 0;

            double totalWeight = 0;
            double totalVolume = 0;

            double totalClosingWeight = 0;
            double totalClosingVolume = 0;

            int sodP5 = 0;
            int sodP4 = 0;
            int sodP3 = 0;
            int sodP2 = 0;
            int sodP1 = 0;


            for (OEDataRow line : userLines) {
                if (line.hasField("product_id")) {
                    int prodID = line.getM2ORecord("product_id").getID();
                    if (skuAvailableMap.containsKey(prodID)) {
                        // already available
                    } else {
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            availableSKU++;
                            skuAvailableMap.put(prodID, true);
                        }
                    }

                    if (skuMap.containsKey(prodID)) {
                        // already product available
                    } else {
                        totalSKU++;
                        skuMap.put(prodID, true);
                    }

                    // Product weight and volume are looked up once per line, so a product with
                    // several lines is read once for each.
                    OEDataRow productRow = new ProductsDB(mContext).select(prodID);
                    if(productRow != null){
                        // Weight totals: a product of weight 0.5 on a line with volume 10 and
                        // closing_qty 4 adds 5.0 to total_weight and 2.0 to total_closing_weight.
                        // Volume totals work the same way, and a weight or volume of 0 adds
                        // nothing.
                        if(productRow.hasField("weight") && productRow.getDouble("weight") > 0){
                            //for total manufacturing weight
                            totalWeight += productRow.getDouble("weight") * line.getInt("volume");
                            //For closing manufacturing weight
                            if(line.hasField("closing_qty")){
                                totalClosingWeight += productRow.getDouble("weight") * line.getInt("closing_qty");
                            }
                        }
                        if(productRow.hasField("volume") && productRow.getDouble("volume") > 0){
                            //for total manufacturing volume
                            totalVolume += productRow.getDouble("volume") * line.getInt("volume");
                            //For closing manufacturing volume
                            if(line.hasField("closing_qty")){
                                totalClosingVolume += productRow.getDouble("volume") * line.getInt("closing_qty");
                            }
                        }
                    }
                }
                // sos and lod_value add to the session-wide sums for every line, with or without a
                // product.
                if(line.hasField("sos") && line.getInt("sos") > 0){
                    sodValue += line.getInt("sos");
                }

                if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                    lodValue += line.getInt("lod_value");
                }

                // Per-priority tallies count lines, not products, so one product on two priority-1
                // lines counts twice in p1Count.
                if (line.hasField("priority")) {
                    if (line.getInt("priority") == 5) {
                        p5Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue5++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP5 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP5 += line.getInt("sos");
                        }
                    } else if (line.getInt("priority") == 4) {
                        p4Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue4++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP4 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP4 += line.getInt("sos");
                        }
                    } else if (line.getInt("priority") == 3) {
                        p3Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue3++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP3 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP3 += line.getInt("sos");
                        }
                    } else if (line.getInt("priority") == 2) {
                        p2Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue2++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP2 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP2 += line.getInt("sos");
                        }
                    } else if (line.getInt("priority") == 1) {
                        p1Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue1++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP1 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP1 += line.getInt("sos");
                        }
                    }
                }
            }

            // Worked example: 4 products with 3 available give stock 75 and outofstock 1. Five
            // lines with lod_value 2, 0, 3, 0 and 1 give lod 6 / 5 = 1 by integer division.
            stockJSON.put("score", (availableSKU * 100) / totalSKU);
            LODJSON.put("score", lodValue / userLines.size());
            SODJSON.put("score", sodValue / userLines.size());
            outOfStockJSON.put("score", totalSKU - availableSKU);
            // A priority with no lines gets no P key, which hides its row in the availability
            // report.
            if (p5Count > 0) {
                stockJSON.put("P5", (pValue5 * 100) / p5Count);
                LODJSON.put("P5", (lodP5 / p5Count));
                SODJSON.put("P5", (sodP5 / p5Count));
            }
            if (p4Count > 0) {
                stockJSON.put("P4", (pValue4 * 100) / p4Count);
                LODJSON.put("P4", (lodP4 / p4Count));
                SODJSON.put("P4", (sodP4 / p4Count));
            }
            if (p3Count > 0) {
                stockJSON.put("P3", (pValue3 * 100) / p3Count);
                LODJSON.put("P3", (lodP3 / p3Count));
                SODJSON.put("P3", (sodP3 / p3Count));
            }
            if (p2Count > 0) {
                stockJSON.put("P2", (pValue2 * 100) / p2Count);
                LODJSON.put("P2", (lodP2 / p2Count));
                SODJSON.put("P2", (sodP2 / p2Count));
            }
            if (p1Count > 0) {
                stockJSON.put("P1", (pValue1 * 100) / p1Count);
                LODJSON.put("P1", (lodP1 / p1Count));
                SODJSON.put("P1", (sodP1 / p1Count));
            }

            scoreJSONObj.put("stock", stockJSON);
            scoreJSONObj.put("sod", SODJSON);
            scoreJSONObj.put("lod", LODJSON);
            scoreJSONObj.put("outofstock", outOfStockJSON);
            // The totals are stored as doubles next to the analytics objects.
            scoreJSONObj.put("total_weight", totalWeight);
            scoreJSONObj.put("total_volume", totalVolume);

            scoreJSONObj.put("total_closing_weight", totalClosingWeight);
            scoreJSONObj.put("total_closing_volume", totalClosingVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scoreJSONObj;
    }

    /**
     * Same analytics as fetchScoreJSONObj, but for the lines of one planogram checkpoint and
     * without out-of-stock and weight figures. Here every line counts, not every distinct product:
     * stock.score is available lines times 100 over all lines, so 8 lines with 6 available give
     * 75. No lines makes the first division throw and an empty object is returned. It also zeroes
     * and recounts the shared p1Count to p5Count fields.
     */
    private JSONObject fetchPlanogramScoreJSONObj(int id, int planoramID) {
        JSONObject scoreJSONObj = new JSONObject();
        JSONObject stockJSON = new JSONObject();
        JSONObject LODJSON = new JSONObject();
        JSONObject SODJSON = new JSONObject();

        p5Count = 0;
        p4Count = 0;
        p3Count = 0;
        p2Count = 0;
        p1Count = 0;

        try {
            // The planogram id is spliced into the SQL as the checkpoint filter.
            String checkpoint = " and checkpoint_id = " + planoramID;
            List<OEDataRow> userLines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + id + checkpoint);
            int availableSKU = 0;
            int lodValue = 0;
            int sodValue = 0;
            int lodP5 = 0;
            int lodP4 = 0;
            int lodP3 = 0;
            int lodP2 = 0;
            int lodP1 = 0;

            int pValue5 = 0;
            int pValue4 = 0;
            int pValue3 = 0;
            int pValue2 = 0;
            int pValue1 = 0;

            int sodP5 = 0;
            int sodP4 = 0;
            int sodP3 = 0;
            int sodP2 = 0;
            int sodP1 = 0;

            for (OEDataRow line : userLines) {
                if (line.hasField("availability") && line.getInt("availability") == 1) {
                    availableSKU++;
                }

                if(line.hasField("sos") && line.getInt("sos") > 0){
                    sodValue += line.getInt("sos");
                }

                if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                    lodValue += line.getInt("lod_value");
                }
                if (line.hasField("priority")) {
                    if (line.getInt("priority") == 5) {
                        p5Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue5++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP5 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP5 += line.getInt("sos");
                        }
                    } else if (line.getInt("priority") == 4) {
                        p4Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue4++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP4 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP4 += line.getInt("sos");
                        }
                    } else if (line.getInt("priority") == 3) {
                        p3Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue3++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP3 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP3 += line.getInt("sos");
                        }
                    } else if (line.getInt("priority") == 2) {
                        p2Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue2++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP2 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP2 += line.getInt("sos");
                        }
                    } else if (line.getInt("priority") == 1) {
                        p1Count++;
                        if (line.hasField("availability") && line.getInt("availability") == 1) {
                            pValue1++;
                        }
                        if (line.hasField("lod_value") && line.getInt("lod_value") > 0) {
                            lodP1 += line.getInt("lod_value");
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            sodP1 += line.getInt("sos");
                        }
                    }
                }
            }
            stockJSON.put("score", (availableSKU * 100) / userLines.size());
            LODJSON.put("score", lodValue / userLines.size());
            SODJSON.put("score", sodValue / userLines.size());
            if (p5Count > 0) {
                stockJSON.put("P5", (pValue5 * 100) / p5Count);
                LODJSON.put("P5", (lodP5 / p5Count));
                SODJSON.put("P5", (sodP5 / p5Count));
            }
            if (p4Count > 0) {
                stockJSON.put("P4", (pValue4 * 100) / p4Count);
                LODJSON.put("P4", (lodP4 / p4Count));
                SODJSON.put("P4", (sodP4 / p4Count));
            }
            if (p3Count > 0) {
                stockJSON.put("P3", (pValue3 * 100) / p3Count);
                LODJSON.put("P3", (lodP3 / p3Count));
                SODJSON.put("P3", (sodP3 / p3Count));
            }
            if (p2Count > 0) {
                stockJSON.put("P2", (pValue2 * 100) / p2Count);
                LODJSON.put("P2", (lodP2 / p2Count));
                SODJSON.put("P2", (sodP2 / p2Count));
            }
            if (p1Count > 0) {
                stockJSON.put("P1", (pValue1 * 100) / p1Count);
                LODJSON.put("P1", (lodP1 / p1Count));
                SODJSON.put("P1", (sodP1 / p1Count));
            }
            scoreJSONObj.put("stock", stockJSON);
            scoreJSONObj.put("sod", SODJSON);
            scoreJSONObj.put("lod", LODJSON);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scoreJSONObj;
    }

    /**
     * This screen adds no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Applies a pricelist to one candidate line and returns the same row object, changed in place.
     * The first pricelist item for the line's product copies its price fields and hide flag into
     * the row and ends the search. The row's earlier lst_price, or 0, is kept as old_lst_price.
     * When no item matches, the row is hidden if the pricelist hides products it does not list,
     * and a positive price becomes lst_price.
     */
    private OEDataRow MergePricelistValues(OEDataRow searchRow, OEDataRow pricelistRow) {
        boolean found = false;
        try {
            if (pricelistRow.hasField("p_mode")) {
                pricelistRow.getString("p_mode");
            }

            PricelistItemDB itemDB = new PricelistItemDB(mContext);
            List<OEDataRow> items = itemDB.selectRaw("pricelist_id = " + pricelistRow.getInt("id"));

            // An item that throws while being read is printed, and the loop moves on to the next
            // item.
            for (OEDataRow item : items) {
                // a failing item is logged and the search goes on
                try {
                    if (item.hasField("product_id")) {
                        // Items match on the product record's id against the line's integer
                        // product_id.
                        if (item.getM2ORecord("product_id").getID() == searchRow.getInt("product_id")) {
                            found = true;
                            ProductsDB productsDB = new ProductsDB(mContext);
                            OEDataRow productRow = productsDB.select(searchRow.getInt("product_id"));
                            double old_price = 0.0;
                            if (searchRow.hasField("lst_price")) {
                                old_price = searchRow.getDouble("lst_price");
                            }
                            searchRow.put("old_lst_price", old_price);

                            searchRow.put("percent_price", item.getDouble("percent_price"));
                            searchRow.put("final_price", item.getDouble("final_price"));
                            searchRow.put("margin_variable", item.getBoolean("margin_variable"));
                            searchRow.put("price_min_margin", item.getDouble("price_min_margin"));
                            searchRow.put("price_max_margin", item.getDouble("price_max_margin"));
                            searchRow.put("hide", item.getBoolean("hide"));

                            if (item.hasField("extra_margin")) {
                                searchRow.put("extra_margin", item.getDouble("extra_margin"));
                            }

                            // fixed_cost falls back to 0 so the key is present after every match.
                            // extra_margin is set only when the item has it.
                            if (item.hasField("fixed_cost")) {
                                searchRow.put("fixed_cost", item.getDouble("fixed_cost"));
                            } else {
                                searchRow.put("fixed_cost", 0);
                            }

                            searchRow.put("pricelist_name", pricelistRow.getString("name"));
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // found stays false when no item matched, or when the item comparison threw before a
            // match was set.
            if (!found) {
                // for hide products..
                if (pricelistRow.hasField("hide_products") && pricelistRow.getBoolean("hide_products")) {
                    searchRow.put("hide", true);
                }

                if (searchRow.hasField("price") && searchRow.getDouble("price") > 0) {
                    searchRow.put("lst_price", searchRow.getDouble("price"));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // The row is returned even after an error, holding whatever fields were set before it.
        return searchRow;
    }
}
