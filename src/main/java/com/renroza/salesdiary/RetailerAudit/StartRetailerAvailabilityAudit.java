/*
 * Binds a retailer audit screen: refreshUI reads the fragment arguments, loads local rows and
 * fills the header, previous and current scores, one row per checkpoint and a submit button whose
 * label and action follow session status and closing_stock. Start clicks create or reuse today's
 * session, write its ids into the shared arguments Bundle and open a child fragment with it.
 * Submitting stores the status and the scores of fetchScoreJSONObj and fetchSessionScore, creates
 * a check-in and uploads. Report popups query retail_audit_line and build grouped cards or a
 * table; the "trax_availability" type hands its session to an external app.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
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
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.io.File;
import java.util.logging.Level;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import java.util.HashMap;
import java.util.Map;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompetitorDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import java.util.Iterator;
import java.util.LinkedHashMap;
import androidx.cardview.widget.CardView;
import com.renroza.salesdiary.RetailerStockAudit.RetailerStockAuditSummaryProductAdapter;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.library.table.TableView;
import com.library.table.tableview.TableViewAdapter;
import com.library.table.tableview.TableViewModel;
import com.library.table.tableview.model.Cell;
import java.util.TreeMap;
import android.content.Intent;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import in.renroza.base.utils.DrawerItem;

/**
 * Retailer availability audit screen: binds widgets, labels the score sections and offers
 * the sync menu action while the audit is still open.
 */
public class StartRetailerAvailabilityAudit extends BaseFragment {

    /**
     * Header labels: distributor_name receives the retailer's name (or "NA"), stock_audit_name the
     * audit master's name, stock_audit_date today's display day until a session date replaces it,
     * and button_txv is the caption inside btn_start_audit whose text refreshUI switches with the
     * session status and the closing option.
     */
    TextView distributor_name, stock_audit_name, stock_audit_date, territory_name, button_txv;

    LinearLayout p1Layout, p2Layout, p3Layout, p4Layout, p5Layout;
    /**
     * Sections that onCreateView hides at start; of these, only descLayout is shown again, when
     * the audit master carries a planogram_desc other than an empty HTML paragraph.
     */
    LinearLayout secondaryLayout, primaryLayout, descLayout, impInforLayout, stockValueLayout;
    /**
     * btn_start_audit and btn_cancel_audit are LinearLayouts used as buttons.
     * planogramListParentLayout holds the checkpoint rows and is cleared before each rebuild.
     * reportsLayout is made visible when the session is completed. currentAuditSplit holds the
     * per-priority counts and is hidden when the audit has no lines.
     */
    LinearLayout currentAuditSplit, btn_start_audit, btn_cancel_audit, reportsLayout, planogramListParentLayout;
    /**
     * Containers for the previous and current score blocks; each current total row is shown only
     * when its score_json value is above zero.
     */
    LinearLayout auditDetailsLayout, previousAuditLayout, currentAuditLayout, currentTotalWeight,
            currentTotalClosingWeight, currentTotalVolume, currentTotalClosingVolume, currentStockParent;
    /**
     * Parents of the current and previous score values; refreshUI hides a parent when its
     * score_json section is missing or its score is not above zero, so only meaningful scores stay
     * on screen.
     */
    LinearLayout currentLODParent, currentSODParent, currentOutOfStockParent, previousStockParent, previousLODParent,
            previousSODParent, previousOutOfStockParent;

    /**
     * score and prevAuditDate show the previous session's overall score and date; the *Value views
     * hold the rounded weight and volume totals of a completed custom session.
     */
    TextView descTv, score, prevAuditDate, currentTotalWeightValue, currentTotalClosingWeightValue,
            currentTotalVolumeValue, currentTotalClosingVolumeValue;
    /**
     * Each view shows the "score" of one score_json section (stock, lod, sod, outofstock) for the
     * current or the previous session; out-of-stock is shown without a percent sign because it is
     * a count of products.
     */
    TextView currentStockScore, previousStockScore, currentLODValue, previousLODValue, currentSODValue,
            previousSODValue, currentOutOfStockValue, previousOutOfStockValue;

    /**
     * summary and report open report popups for the session named by audit_session_mid in the
     * arguments; without that key they only show a toast.
     */
    Button summary, report;

    /**
     * The arguments Bundle from getArguments. Handlers write audit_session_id, audit_session_mid,
     * retailer_id, checkpoint_id, closing and shelf_config into it and pass it on to child
     * fragments, so those keys are still present on the next refreshUI and in any later child
     * fragment.
     */
    Bundle bundle;
    /**
     * Per-priority split rows. refreshUI only ever hides them, when a priority has no lines, and
     * never shows them again, so a split hidden once stays hidden for the life of this view.
     */
    RelativeLayout currentSplitP1, currentSplitP2, currentSplitP3, currentSplitP4, currentSplitP5;
    /**
     * Captions come from LabelConfigModel: the *Label views get the configured name plus " Score",
     * the *Label1 views the bare name, and the *CountTV views show the priority counts computed in
     * refreshUI.
     */
    TextView p1Score, p1Label, p1Label1, p2Score, p2Label, p2Label1, p3Score, p3Label, p3Label1,
            p4Score, p4Label, p4Label1, p5Score, p5Label, p5Label1, p1CountTV, p2CountTV, p3CountTV, p4CountTV, p5CountTV;
    /**
     * Line counts per priority 1 to 5. refreshUI sets them from the audit lines, but
     * fetchScoreJSONObj and fetchPlanogramScoreJSONObj also reset and recount them for the session
     * or checkpoint they score, so their value depends on which of these ran last.
     */
    int p1Count, p2Count, p3Count, p4Count, p5Count;
    View mView;
    /**
     * Taken from the arguments with Bundle.getInt, so a missing key gives 0.
     */
    int retailerID, territoryID;
    /**
     * Rows loaded in refreshUI; either may be null and the header then shows "NA". When no
     * checkpoints exist, retailerRow gets type "Outlet" and is used as the only checkpoint, after
     * which every query that sees that type drops its checkpoint_id filter.
     */
    OEDataRow retailerRow, territoryRow;
    /**
     * Recomputed from the arguments on every refresh and passed to CreateCheckIn when the audit is
     * submitted or an external session starts.
     */
    boolean unscheduled_visit;
    /**
     * Session whose scores fill the previous-audit block; 0 means none. When the arguments give
     * none, refreshUI picks the newest other session of the same type for the outlet, and the id
     * found is kept for later refreshes.
     */
    private int previousSessionID = 0;
    /**
     * Whether the user may start or edit the audit. Read from the arguments and forced true while
     * the session status is "closing"; it gates the start control, the image upload control and
     * the submit button.
     */
    boolean allow_activity = false;
    /**
     * File name of the downloaded planogram image, relative to the app's external files directory
     * "salesdiary"; an empty string means there is no image to show.
     */
    String local_file_path = "";
    /**
     * Checkpoint id passed to child fragments; 0 when the retailer itself is the outlet-level
     * checkpoint.
     */
    int selectedPlanoID = 0;
    /**
     * The current audit session row: null until refreshUI finds it by audit_session_mid or a start
     * click creates one, and replaced whenever a new session is created, so handlers read its
     * latest value at click time.
     */
    OEDataRow auditSession = null;
    /**
     * Set from the closing_stock flag in the audit master's custom_config. When true the audit
     * runs as an opening step followed by a closing step, and the reports add closing and inward
     * columns.
     */
    boolean hasClosing = false;
    JSONObject configJson = null;
    /**
     * Visit id passed to CreateCheckIn; refreshUI overwrites it only when the arguments hold a
     * non-zero value.
     */
    int visit_id = 0;

    /**
     * Binds every view first because refreshUI touches them all, then calls refreshUI, which also
     * loads auditSession; the menu checks after it therefore see the loaded session.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.start_audit, container, false);

        distributor_name = (TextView) mView.findViewById(R.id.distributor_name);
        territory_name = (TextView) mView.findViewById(R.id.territory_name);
        button_txv = (TextView) mView.findViewById(R.id.button_txv);
        stock_audit_date = (TextView) mView.findViewById(R.id.stock_audit_date);
        stock_audit_name = (TextView) mView.findViewById(R.id.stock_audit_name);
        secondaryLayout = (LinearLayout) mView.findViewById(R.id.secondaryLayout);
        // These four sections stay hidden on this screen; nothing in this class shows them again.
        secondaryLayout.setVisibility(View.GONE);

        primaryLayout = (LinearLayout) mView.findViewById(R.id.primaryLayout);
        primaryLayout.setVisibility(View.GONE);

        stockValueLayout = (LinearLayout) mView.findViewById(R.id.stockValueLayout);
        stockValueLayout.setVisibility(View.GONE);

        impInforLayout = (LinearLayout) mView.findViewById(R.id.impInforLayout);
        impInforLayout.setVisibility(View.GONE);

        descLayout = (LinearLayout) mView.findViewById(R.id.descLayout);
        descTv = (TextView) mView.findViewById(R.id.descTv);
        // Hidden until refreshUI finds a non-empty description on the audit master.
        descLayout.setVisibility(View.GONE);

        currentAuditSplit = (LinearLayout) mView.findViewById(R.id.currentAuditSplit);
        // Visible by default; refreshUI hides it when the audit has no lines.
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

        // Each caption reads the configured priority name: a configured p1 of X gives "X Score"
        // here and plain X on the matching *Label1 view below.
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
        btn_cancel_audit = (LinearLayout) mView.findViewById(R.id.btn_cancel_audit);
        reportsLayout = (LinearLayout) mView.findViewById(R.id.reportsLayout);
        summary = (Button) mView.findViewById(R.id.summary);
        report = (Button) mView.findViewById(R.id.report);
        planogramListParentLayout = (LinearLayout) mView.findViewById(R.id.planogramListParentLayout);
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

        // Must run after every view is bound: it reads the arguments, loads auditSession and fills
        // the views.
        refreshUI();

        // The sync menu is added only for a "trax_availability" session whose status is neither
        // "completed" nor "processing".
        if (auditSession != null && auditSession.hasField("type") && auditSession.getString("type").equalsIgnoreCase("trax_availability") && auditSession.hasField("status") && !auditSession.getString("status").equalsIgnoreCase("completed") && !auditSession.getString("status").equalsIgnoreCase("processing")) {
            SetAditionalMenuButton();
        }

        if (auditSession != null && auditSession.hasField("type") && auditSession.getString("type").equalsIgnoreCase("trax_availability") && auditSession.hasField("status") && !auditSession.getString("status").equalsIgnoreCase("completed") && !auditSession.getString("status").equalsIgnoreCase("processing")) {
            SetAditionalMenuButton();
        }

        return mView;
    }

    /**
     * Turns on the options menu and adds a "Sync" item. A click runs
     * RetailerAuditService.performSingleSessionAuditUpate in the background for the current
     * session, then refreshUI in the foreground callback; the session id is read when the task
     * runs, from the auditSession field.
     */
    public void SetAditionalMenuButton() {
        setHasOptionsMenu(true);
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    PerformAsyncTask(getActivity(), "Syncing Audit . . . ", new Callable<String>() {
                                @Override
                                public String call() throws Exception {

                                    // The service takes a list; here it always holds just the
                                    // current session's id.
                                    List<Integer> sessions = new ArrayList<>();
                                    sessions.add(auditSession.getInt("id"));
                                    RetailerAuditService.performSingleSessionAuditUpate(mContext, sessions);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Rebinds the screen so a status changed by the sync is shown.
                                    refreshUI();
                                    return null;
                                }
                            }
                    );

                } catch (Exception e) {
                    e.printStackTrace();
                    aLog.error(e);
                }

                // Runs as soon as PerformAsyncTask returns or throws, closing the menu without
                // waiting for the foreground callback.
                closeMenuFragment();

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads the audit data from the arguments and binds the header, previous and current scores,
     * checkpoint list and action buttons.
     */
    private void refreshUI() {
        // Every step runs inside one try: any exception, such as a null row or a missing argument,
        // stops the binding at that point and is only printed, leaving the remaining views as they
        // were.
        try {
            bundle = getArguments();
            // When the key is absent the field keeps its previous value, which is false on first
            // use.
            if (bundle.containsKey("allow_activity"))
                allow_activity = bundle.getBoolean("allow_activity");

            // Hidden early; the custom, tertiary and availability branches later set it again from
            // allow_activity.
            if (!allow_activity) {
                btn_start_audit.setVisibility(View.GONE);
            }
            if (bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit"))
                unscheduled_visit = true;
            else
                unscheduled_visit = false;

            // A zero visit_id in the arguments leaves the field as it was.
            if (bundle.containsKey("visit_id") && bundle.getInt("visit_id") != 0)
                visit_id = bundle.getInt("visit_id");

            // The master's planogram_desc is shown as HTML; the value "<p><br></p>", an empty HTML
            // paragraph, counts as no description, as does a missing field.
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
            // Both ids default to 0 through Bundle.getInt when absent, which makes the selects
            // below look up id 0.
            retailerID = bundle.getInt("retailer_id");
            territoryID = bundle.getInt("territory_id");
            if (bundle.containsKey("previous_session_id"))
                previousSessionID = bundle.getInt("previous_session_id");
            // select can return null here; the header then shows "NA" for that row.
            retailerRow = new RetailerDB(mContext).select(retailerID);
            territoryRow = new ResTerritoryDB(mContext).select(territoryID);
            if (retailerRow != null)
                distributor_name.setText(retailerRow.getString("name"));
            else
                distributor_name.setText("NA");

            if (territoryRow != null)
                territory_name.setText(territoryRow.getString("name"));
            else
                territory_name.setText("NA");

            // The session is looked up by its mid string and its numeric id is written back as
            // audit_session_id for child fragments. A null result throws and ends the refresh
            // through the outer catch.
            if (bundle.containsKey("audit_session_mid")) {
                auditSession = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                bundle.putInt("audit_session_id", auditSession.getInt("id"));
            }
            // A session in the "closing" step always allows activity, whatever the arguments said,
            // so the closing step stays editable.
            if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("closing")) {
                allow_activity = true;
            }
            // Only when no previous session was given: the query takes the outlet's sessions of
            // the same type other than the current one, newest date first, and keeps the first.
            // With sessions 7 (newest) and 5 besides the current 9, previousSessionID becomes 7.
            if (previousSessionID == 0) {
                if (auditSession != null && auditSession != null) {
                    List<OEDataRow> rows = new RetailAuditSessionDB(mContext).selectRaw("outlet_id = " + retailerID + " and type = '" + auditSession.getString("type") + "' and id != " + auditSession.getInt("id"), "order by date desc");
                    if (rows.size() > 0) {
                        previousSessionID = rows.get(0).getInt("id");
                    }
                }
            }
            // With a previous session, its overall score gets a percent sign ("0%" when absent)
            // and its date is shown as a display day, or hidden when absent.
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
                // Each score_json section fills its view only when its "score" is above zero, else
                // its parent is hidden. For {"stock":{"score":80},"sod":{"score":0}} the stock
                // view shows "80%", while the sod parent and the parents of the missing lod and
                // outofstock sections are hidden.
                if (sessionData.hasField("score_json")) {
                    previousAuditLayout.setVisibility(View.VISIBLE);
                    // A malformed score_json is printed and skipped here, so the rest of refreshUI
                    // still runs; sections bound before the failure keep their values.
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
                        // outofstock holds a count of products (distinct products minus available
                        // ones in fetchScoreJSONObj), so it is shown without a percent sign.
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
                // Opened from the history list, the previous block is hidden even when a previous
                // session exists.
                if (bundle.containsKey("called_from_history") && bundle.getBoolean("called_from_history")) {
                    previousAuditLayout.setVisibility(View.GONE);
                }
            } else {
                previousAuditLayout.setVisibility(View.GONE);
            }
            // Reads the session again at click time. Tertiary sessions open the stock report over
            // the whole session, own products and competitor products; other types open the market
            // share report in its per-product aggregated form.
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
            // Opens the report selector for the whole session; fullMaster true hides the market
            // share option and makes the availability and stock reports cover all checkpoints.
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

            // The main binding runs only with an audit_id and for the four known audit types. A
            // missing audit_type makes getString return null, and the comparison then throws into
            // the outer catch.
            if (bundle.containsKey("audit_id")) {
                if (bundle.getString("audit_type").equalsIgnoreCase("availability") || bundle.getString("audit_type").equalsIgnoreCase("trax_availability") || bundle.getString("audit_type").equalsIgnoreCase("custom") || bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                    // The master is selected again here; its config decides the product source,
                    // the closing flow and the checkpoint columns.
                    final OEDataRow auditMasterRow = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));
                    // Today's date until the session's own date, if any, replaces it near the end
                    // of this method.
                    stock_audit_date.setText(OEDate.getDisplayDay(OEDate.getDate()));
                    List<OEDataRow> productList = new ArrayList<OEDataRow>();
                    List<OEDataRow> auditLine = new ArrayList<OEDataRow>();

                    // closing_stock decides the opening/closing flow; a value that is not a
                    // boolean leaves hasClosing false. The custom_config string is parsed outside
                    // that inner try, so malformed JSON jumps to the outer catch instead.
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
                    // With "territory_pricelist" selection the audit lines are the territory's
                    // active products rather than stored master lines; a zero territory leaves the
                    // list empty, which later makes the start handlers show the no-lines dialog.
                    if (auditMasterRow.hasField("prod_selection_type") && auditMasterRow.getString("prod_selection_type").equalsIgnoreCase("territory_pricelist")) {
                        if (territoryID > 0) {
                            String condition = "";
                            // The distributor filter is added to the join only for a positive
                            // distributor_id.
                            if (bundle.containsKey("distributor_id") && bundle.getInt("distributor_id") > 0 && bundle.getInt("distributor_id") != 0) {
                                condition += " and tp.distributor_id = " + bundle.getInt("distributor_id");
                            }
                            // One row per active product (group by p.id) with an active
                            // territory_product entry for this territory, ordered with exclusive
                            // products first, then by territory priority and focus target
                            // descending, then by territory sequence.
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
                                // Each cursor row becomes an OEDataRow holding just these five
                                // integer columns, each filled by createRowData from the cursor
                                // for the matching column definition.
                                Cursor curProd = new ProductsDB(mContext).RawQuery(query);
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
                                // With a pricelist, every product is merged with its pricelist
                                // values and dropped when the merged row is marked hide; without
                                // one the product list is used as it stands.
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
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Other selection types use the lines stored against the audit master.
                        auditLine = new AuditMasterLineDB(mContext).selectRaw("audit_id = " + bundle.getInt("audit_id"));
                    }
                    // Captured by the start handlers below: with zero lines they show a "No Audit
                    // Lines" dialog instead of opening a child fragment.
                    final int maxQuestions = auditLine.size();
                    p1Count = 0;
                    p2Count = 0;
                    p3Count = 0;
                    p4Count = 0;
                    p5Count = 0;
                    // Current scores appear only for completed custom sessions, read from the
                    // session's stored score_json, with the same above-zero rule as the previous
                    // block.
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
                                // Each total row is shown only when its value is above zero; the
                                // text is the value after MathHelper.roundConfig, otherwise the
                                // row is hidden.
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
                            // The detail block is visible for completed custom sessions and hidden
                            // in every other case.
                            auditDetailsLayout.setVisibility(View.VISIBLE);
                        } else {
                            auditDetailsLayout.setVisibility(View.GONE);
                        }

                    } else {
                        auditDetailsLayout.setVisibility(View.GONE);
                    }
                    // Checkpoints come from the completed session's lines, one per checkpoint_id,
                    // or for open custom audits from the retailer's planograms. With the
                    // disable_audit_planogram module installed, or for other open audits, the list
                    // stays empty.
                    List<OEDataRow> checkpoints = new ArrayList<OEDataRow>();
                    if (!ModulesConfig.IsInstalled("disable_audit_planogram", mContext)) {
                        if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                            // group by checkpoint_id keeps one line per checkpoint; the
                            // checkpoint's id, name and type are copied from that line into a new
                            // row.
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
                        // The retailer row itself becomes the checkpoint, so its own id is used
                        // wherever a checkpoint id is read below, and its type "Outlet" makes
                        // later checks drop the checkpoint filter and hide the name and type
                        // labels.
                        retailerRow.put("type", "Outlet");
                        checkpoints.add(retailerRow);
                    }
                    // Checkpoint rows with start, image and summary controls are built only for
                    // custom and tertiary audits; availability and "trax_availability" audits use
                    // the single start button instead.
                    if (bundle.getString("audit_type").equalsIgnoreCase("custom") || bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                        if (checkpoints.size() > 0) {
                            boolean Sos = false;
                            boolean Lod = false;
                            // Cleared first because refreshUI runs again after syncs and submits,
                            // and rows would otherwise be appended twice.
                            planogramListParentLayout.removeAllViews();
                            final OEDataRow auditMaster = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));
                            if (auditMaster.hasField("custom_config")) {
                                JSONObject configObj = new JSONObject(auditMaster.getString("custom_config"));
                                // The string "null" counts as not set; otherwise sos and lod
                                // toggle the facing and line-of-display sections of every
                                // checkpoint row.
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
                            // Each checkpoint gets its own inflated row, and the row's handlers
                            // capture the loop variable planogram.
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
                                // Section captions come from LabelConfigModel, as in the report
                                // popups.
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
                                // A tertiary checkpoint hides both sections whatever the audit
                                // config says.
                                if (planogram.hasField("type") && planogram.getString("type").equalsIgnoreCase("tertiary")) {
                                    sodLayout.setVisibility(View.GONE);
                                    lodLayout.setVisibility(View.GONE);
                                }
                                // The type label is shown only when the checkpoint row has a type.
                                if (planogram.hasField("type")) {
                                    type.setVisibility(View.VISIBLE);
                                } else {
                                    type.setVisibility(View.GONE);
                                }
                                // Score values stay hidden until the lines check below finds
                                // audited lines.
                                valuesLayout.setVisibility(View.GONE);
                                final LinearLayout imgLayout = (LinearLayout) orderListLayout.findViewById(R.id.planogram_image_layout);
                                final LinearLayout imgUploadLayout = (LinearLayout) orderListLayout.findViewById(R.id.uploadImageLayout);
                                final RecyclerView rvShelfData = (RecyclerView) orderListLayout.findViewById(R.id.rvShelfData);
                                // Only sets the first label; the session checks below may replace
                                // it with "Update Audit", "Update Closing" or "View summary".
                                if (hasClosing) {
                                    if (bundle.containsKey("new_audit")) {
                                        startAudit.setText("Start Opening");
                                    }
                                }
                                // Filters shelf images and lines by this checkpoint, unless the
                                // retailer is the outlet-level checkpoint, where the whole session
                                // is used.
                                String table_id = " and checkpoint_id = " + planogram.getInt("id");
                                if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")) {
                                    name.setVisibility(View.GONE);
                                    type.setVisibility(View.GONE);
                                    table_id = "";
                                }
                                // With a session, its shelf images for this checkpoint fill a
                                // horizontal list; for a completed session the caption tells
                                // whether any images exist. Failures here are printed and only
                                // affect the image list.
                                if (bundle.containsKey("audit_session_mid")) {
                                    try {
                                        OEDataRow rec = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                                        int session_id = rec.getInt("id");
                                        List<OEDataRow> recs = new ShelfAnalysisDB(mContext).selectRaw("session_id =  " + session_id + table_id);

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
                                            // The adapter receives the arguments Bundle itself, so
                                            // shelf_config and audit_session_id are written into
                                            // it first.
                                            if (auditMaster.hasField("shelf_config")) {
                                                bundle.putString("shelf_config", auditMaster.getString("shelf_config"));
                                            }
                                            if (auditSession != null)
                                                bundle.putInt("audit_session_id", auditSession.getInt("id"));
                                            // The adapter also gets the retailer, beat plan, beat
                                            // schedule and territory ids from the arguments and
                                            // the session id from the auditSession field.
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
                                // Recomputed with the same rule as above before the audit lines
                                // are queried.
                                table_id = " and checkpoint_id = " + planogram.getInt("id");
                                if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")) {
                                    table_id = "";
                                }
                                // Existing lines mean this checkpoint was audited: the start label
                                // becomes an update label, and for real checkpoints (type other
                                // than "Outlet") the row shows that checkpoint's stock, facing and
                                // line-of-display scores.
                                if (bundle.containsKey("audit_session_mid")) {
                                    OEDataRow rec = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                                    int session_id = rec.getInt("id");

                                    List<OEDataRow> recs = new RetailAuditLineDB(mContext).selectRaw("session_id = " + session_id + table_id);
                                    if (recs.size() > 0) {
                                        // In the "closing" step the label reads "Update Closing"
                                        // instead.
                                        startAudit.setText("Update Audit");
                                        if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("closing")) {
                                            startAudit.setText("Update Closing");
                                        }
                                        if (planogram.hasField("type") && !planogram.getString("type").equalsIgnoreCase("Outlet")) {
                                            valuesLayout.setVisibility(View.VISIBLE);
                                            if (planogram.hasField("id")) {
                                                // fetchPlanogramScoreJSONObj also recounts the
                                                // p*Count fields; when the audit has lines the
                                                // counts shown on screen are recomputed from
                                                // auditLine after this loop. Unlike the header, a
                                                // score of 0 is shown here as "0%".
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
                                // Image upload is offered only for custom audits while activity is
                                // allowed; without permission both upload and start are hidden,
                                // though a completed session shows its summary control anyway.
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
                                // The start control's role follows the status: completed shows a
                                // summary, "closing" starts the closing step, and anything else,
                                // including no session yet, starts or updates the opening or
                                // single audit.
                                if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                                    startAudit.setVisibility(View.VISIBLE);
                                    startAudit.setText("View summary");
                                    startAudit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Tertiary opens the stock report; with
                                            // brand_or_product true that report covers the whole
                                            // session and its queries do not use the checkpoint
                                            // id. Other types open the selector for this
                                            // checkpoint with fullMaster false, which keeps the
                                            // market share option.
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
                                            // maxQuestions is the number of audit lines found
                                            // during this refresh.
                                            if (maxQuestions > 0) {
                                                // For a new audit, a session for today is created or
                                                // reused, its id and mid go into the arguments and
                                                // auditSession is replaced.
                                                // createRetailerStockSession returns a long, turned
                                                // into an int through its decimal string; a failure
                                                // returns 0.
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
                                                        // Outlet-level audits pass checkpoint 0; otherwise
                                                        // the checkpoint row's own id.
                                                        if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet"))
                                                            selectedPlanoID = 0;
                                                        else
                                                            selectedPlanoID = planogram.getInt("id");
                                                        bundle.putInt("checkpoint_id", selectedPlanoID);
                                                        // closing=true is written into the shared Bundle, so
                                                        // it stays there for any later child fragment opened
                                                        // with the same arguments.
                                                        bundle.putBoolean("closing", true);
                                                        // Custom audits open the market share list, tertiary
                                                        // ones the tertiary stock list; this loop only runs
                                                        // for those two types.
                                                        if (bundle.getString("audit_type").equalsIgnoreCase("custom")) {
                                                            scope.main().startChildFragment(new RetailerStockMarketShareList(), bundle, false);
                                                        } else if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                                            scope.main().startChildFragment(new RetailerTertiaryStockAuditList(), bundle, false);
                                                        }
                                                    } else {
                                                        BaseFragment.ShowAlertDialog(mContext, "No Audit Master.", "No Audit Master available. Check Configuration or contact support team.");
                                                    }
                                                } else {

                                                    // Without new_audit the existing session keys
                                                    // already in the arguments are passed on unchanged.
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
                                                // Shown when the audit has no lines to count.
                                                BaseFragment.ShowAlertDialog(mContext, "No Audit Lines.", "No Audit lines available. Check Configuration or contact support team.");
                                            }
                                        }
                                    });
                                } else {
                                    // Same flow as the closing handler, without setting the
                                    // closing flag.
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
                                // Opens the image capture fragment for this checkpoint, creating
                                // today's session first when no session mid is known. It gets a
                                // new Bundle whose keys (partner_id, beatplanid, beatscheduleid)
                                // differ from those in the screen's arguments.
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
                                            // With a known session mid, the id comes from the
                                            // auditSession field loaded during refresh.
                                            retailerAuditSessionID = auditSession.getInt("id");
                                        }
                                        if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet"))
                                            selectedPlanoID = 0;
                                        else
                                            selectedPlanoID = planogram.getInt("id");
                                        // Only these ids and the optional shelf_config reach the
                                        // image fragment.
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
                                // Completed sessions drop the upload listener so no images can be
                                // added after submission.
                                if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                                    imgUploadLayout.setOnClickListener(null);
                                }

                                // The image button appears only when the checkpoint has a
                                // non-empty file_path.
                                if (planogram.hasField("file_path") && !planogram.getString("file_path").equalsIgnoreCase("")) {
                                    imgLayout.setVisibility(View.VISIBLE);
                                } else {
                                    imgLayout.setVisibility(View.GONE);
                                }

                                // Downloads the planogram image in the background, stores its
                                // local name on the planogram row, then shows it full screen in
                                // the foreground callback.
                                imgLayout.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Cleared first so that a path from an earlier click
                                            // is not shown again.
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
                                                        planogramDB.update(mplanogram, planogram.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                                        return null;
                                                    }
                                                }, new Callable<String>() {
                                                    @Override
                                                    public String call() throws Exception {
                                                        // Shows the downloaded image in a full-screen popup.
                                                        OEDataRow mRow = planogramDB.select(planogram.getInt("id"));
                                                        // The popup is shown only when file_local is set and
                                                        // that file exists under the "salesdiary" external
                                                        // files directory; otherwise local_file_path stays
                                                        // empty and nothing appears.
                                                        if (mRow.hasField("file_local")) {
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
                                                            // Full-screen popup; made focusable below so it
                                                            // receives input.
                                                            final PopupWindow imageDetailPopUp = new PopupWindow(imageDetailPopUpLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                                                            TouchImageView notificationImg = (TouchImageView) imageDetailPopUpLayout.findViewById(R.id.notification_img);
                                                            // The image is loaded through a Uri parsed from the
                                                            // plain file path.
                                                            notificationImg.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + local_file_path).toString()));


                                                            imageDetailPopUp.setFocusable(true);
                                                            imageDetailPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss() {
                                                                    // Clears the dim applied before showing.
                                                                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                                                }
                                                            });
                                                            // Dims the main frame (alpha 220 of 255) while the
                                                            // popup is open; the dismiss listener sets it back
                                                            // to 0.
                                                            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
                                                            // Posted to the drawer layout so the popup is shown
                                                            // anchored to that view on its next UI pass.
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
                                        // This second display path runs right after
                                        // PerformBackGroundTask returns, so it shows the image
                                        // only if local_file_path is already non-empty at that
                                        // moment; it was cleared at the start of the click.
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

                                // Texts are set last and the row is appended in checkpoint order.
                                name.setText(planogram.getString("name"));
                                type.setText(planogram.getString("type"));
                                planogramListParentLayout.addView(orderListLayout);
                            }
                            // The submit button follows allow_activity, and is hidden again below
                            // for completed sessions.
                            if (allow_activity) {
                                btn_start_audit.setVisibility(View.VISIBLE);
                            } else {
                                btn_start_audit.setVisibility(View.GONE);
                            }
                            // Button caption: with closing stock, a draft or sessionless audit
                            // reads "Submit Opening" and a closing one "Submit Closing"; without
                            // closing stock it reads "Submit Audit".
                            if (hasClosing && auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("draft")) {
                                button_txv.setText("Submit Opening");
                            } else if (hasClosing && auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("closing")) {
                                button_txv.setText("Submit Closing");
                            } else if (hasClosing) {
                                button_txv.setText("Submit Opening");
                            } else {
                                button_txv.setText("Submit Audit");
                            }
                            // A completed session swaps the submit button for the reports buttons.
                            if (auditSession != null && auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("completed")) {
                                btn_start_audit.setVisibility(View.GONE);
                                reportsLayout.setVisibility(View.VISIBLE);
                            }
                            btn_start_audit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Without a session nothing has been audited yet, so
                                        // submission stops with a dialog.
                                        if (auditSession == null) {
                                            BaseFragment.ShowAlertDialog(mContext, "Cannot submit audit session.", "No audit performed, cannot submit audit.");

                                            return;
                                        }
                                        // A draft session with closing stock is first moved to the closing step instead of being completed.
                                        boolean finish = true;

                                        // Confirming the opening step stores status "closing",
                                        // today's date and the scores computed from the opening
                                        // lines, then refreshes so the labels switch to the
                                        // closing step; the completion path below is skipped.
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
                                                        // refreshUI reloads the session by mid when the
                                                        // arguments hold it, so the new status is picked up.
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
                                            // audit_mandatory comes from the first application
                                            // config row and is then overridden by the audit
                                            // master's config_json when that has the key; an empty
                                            // value skips the check.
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

                                            // Only tertiary audits check mandatory priorities.
                                            // With mandatory "1,2" the condition becomes "...
                                            // availability = 0 and priority in (1,2)", and any
                                            // such line turns the dialog into a warning.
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
                                                // Confirm gives a success dialog that ends the
                                                // audit; otherwise a warning whose Submit only
                                                // closes the dialog and leaves the session as it is,
                                                // so the audit can resume later.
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
                                                                // Scores are computed before the tertiary clean-up
                                                                // below, so they still include lines with
                                                                // availability 0.
                                                                values.put("score", fetchSessionScore(auditSession.getInt("id")));
                                                                JSONObject scorejson = fetchScoreJSONObj(auditSession.getInt("id"));
                                                                values.put("score_json", scorejson);

                                                                // retailer_id falls back to 0 when the arguments
                                                                // lack it; the description is the audit master's
                                                                // name.
                                                                int retailer_id = 0;
                                                                if (bundle.containsKey("retailer_id"))
                                                                    retailer_id = bundle.getInt("retailer_id");
                                                                String description = "";
                                                                if (auditMasterRow.hasField("name"))
                                                                    description = auditMasterRow.getString("name");
                                                                if (bundle.getString("audit_type").equalsIgnoreCase("tertiary")) {
                                                                    // For tertiary audits, lines marked unavailable are
                                                                    // removed before the session is marked completed.
                                                                    new RetailAuditLineDB(mContext).RemoveDataRaw("session_id = " + auditSession.getInt("id") + " and availability = 0", OEDatabase.SYNC_STATUS.UN_SYNCED);
                                                                }
                                                                // The check-in is created with the audit master's
                                                                // name as description and the score JSON as text;
                                                                // the id it returns is stored on the session as
                                                                // activity_id.
                                                                values.put("activity_id", new BeatOrdersDB(mContext).CreateCheckIn("Retail Audit", retailer_id, 0, 0, "Retail Audit", 1, description, scorejson.toString(), "", unscheduled_visit, visit_id));
                                                                // Status, date, scores and activity_id are written
                                                                // in one update.
                                                                new RetailAuditSessionDB(mContext).update(values, auditSession.getInt("id"));
                                                                // Uploads in the background; the foreground callback
                                                                // then resets the back-press handler with nulls,
                                                                // triggers a back press, closes the dialog and
                                                                // refreshes.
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

                                                                // Runs right after the upload is handed off;
                                                                // refreshUI reloads the session by mid, so the
                                                                // screen already shows the completed state during
                                                                // the upload.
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
                                                // Dialog failures are printed and reported with a
                                                // generic toast.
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
                                    // Shown when the audit has no lines to count.
                                    BaseFragment.ShowAlertDialog(mContext, "No Audit Lines.", "No Audit lines available. Check Configuration or contact support team.");
                                }
                            }
                        });
                    } else if (bundle.getString("audit_type").equalsIgnoreCase("trax_availability")) {
                        // Completed, processing and cancelled sessions hide the start button; the
                        // draft, started and paused cases below show it again.
                        if (auditSession.hasField("status") && (auditSession.getString("status").equalsIgnoreCase("completed") || auditSession.getString("status").equalsIgnoreCase("processing") || auditSession.getString("status").equalsIgnoreCase("cancelled"))) {
                            btn_start_audit.setVisibility(View.GONE);
                        }
                        // This local row, reloaded by mid, hides the field of the same name for
                        // the rest of this branch.
                        final OEDataRow auditSession = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                        stock_audit_date.setText(OEDate.getDisplayDay(OEDate.getDate()));
                        if (auditMasterRow != null) {
                            stock_audit_name.setText(auditMasterRow.getString("name"));
                        }
                        // A draft session starts the external audit; the row passed is the audit
                        // master, which triggerTraxLauch forwards to launchTraxAudit for its name.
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
                            // Started or paused sessions warn about duplicate sessions before
                            // launching again; paused only changes the caption and the dialog
                            // texts.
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
                                    // Confirming relaunches and logs the duplicate at SEVERE with
                                    // the session id, outlet id and outlet name; the Cancel
                                    // callable does nothing.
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


                    // Counts lines per priority; values outside 1 to 5 or a missing priority are
                    // ignored. For priorities 1, 1, 3 and 7, p1Count is 2, p3Count 1 and the rest
                    // 0, so the P2, P4 and P5 splits are hidden.
                    if (auditLine.size() > 0) {
                        p1Count = 0;
                        p2Count = 0;
                        p3Count = 0;
                        p4Count = 0;
                        p5Count = 0;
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
                        // The audit name is set from the master row when lines exist.
                        stock_audit_name.setText(auditMasterRow.getString("name"));

                    } else {
                        // No lines: the whole split block is hidden.
                        currentAuditSplit.setVisibility(View.GONE);
                    }
                }
            }
            // A session date, when present, replaces today's date in the header.
            if (auditSession != null && auditSession.hasField("date")) {
                stock_audit_date.setText(OEDate.getDisplayDay(auditSession.getString("date")));

            }

            // With feature_allow_trax_error installed and activity allowed, a processing
            // "trax_availability" session shows a cancel button that opens the error popup; every
            // other case hides the cancel button.
            if (ModulesConfig.IsInstalled("feature_allow_trax_error", mContext) && allow_activity) {
                if (auditSession != null && auditSession.hasField("type") && auditSession.getString("type").equalsIgnoreCase("trax_availability")) {
                    if (auditSession.hasField("status") && auditSession.getString("status").equalsIgnoreCase("processing")) {
                        btn_cancel_audit.setVisibility(View.VISIBLE);
                        // The start button stays visible only as a "Processing" caption, with its
                        // click listener removed.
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

            e.printStackTrace();
        }


    }

    /**
     * Popup for marking a processing external session as errored: the user picks one of three
     * fixed reasons and adds comments; after confirmation the data is uploaded, the server method
     * markTraxError is called, and on success the local session takes the status and custom_config
     * from the reply.
     */
    private void showAuditCancelPopup(OEDataRow auditSession) {
        // One-element array so the anonymous selection listener can store the chosen reason for
        // the later click handler.
        final String[] selectedReasonName = new String[1];
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.audit_cancel_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final ModifiedSearchableSpinner rejectionTypeSpinner = (ModifiedSearchableSpinner) layout.findViewById(R.id.rejection_type_spinner);
        ImageView closePopUpICon = (ImageView) layout.findViewById(R.id.closePopUp);

        Button closeTask = (Button) layout.findViewById(R.id.closeTask);

        final EditText rejectComments = (EditText) layout.findViewById(R.id.rejectComments);
        final List<SpinnerObject> reasonNameList = new ArrayList<>();

        // Three fixed reasons with ids 0 to 2.
        reasonNameList.add(new SpinnerObject(0, "Trax Did not launch"));
        reasonNameList.add(new SpinnerObject(1, "Only Partially completed & Trax Crashed"));
        reasonNameList.add(new SpinnerObject(2, "Others"));
        if (reasonNameList.size() > 0) {
            rejectionTypeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonNameList));
        } else {
            rejectionTypeSpinner.setVisibility(View.GONE);
        }
        rejectionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the value of the chosen SpinnerObject, which is sent as "error".
                selectedReasonName[0] = reasonNameList.get(i).getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        closeTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShowAlertDialog(mContext, "Mark TRAX error?", "Are you sure you want to mark this TRAX audit as Errored?", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Written by the background step and read by the foreground step;
                            // empty means no error was reported, which includes a null or empty
                            // reply.
                            final String[] errorMsg = {""};
                            PerformAsyncTask(mContext, "Cancelling Audit", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Pending local audit data is uploaded before the server call.
                                    RetailerAuditService.performUpload(mContext);
                                    JSONObject values = new JSONObject();
                                    values.put("session_id", auditSession.getInt("id"));
                                    values.put("session_date", auditSession.getString("date"));
                                    values.put("error", selectedReasonName[0]);
                                    values.put("comments", rejectComments.getText().toString());

                                    OdooSyncResponse result = new OdooSyncResponse();
                                    // Waits with get() for the reply; this runs inside the
                                    // background step.
                                    OdooResult resultDraft = new AppScope(mContext).getServerInstance().callCustomMethod("retail_audit_session",
                                            "markTraxError", values, null, null, null, result).get().result;
                                    if (resultDraft != null && resultDraft.length() > 0) {
                                        // A success reply looks like
                                        // {"results":{"success":[{"status":...,"custom_config":{...}}]}};
                                        // only its first entry is used, with status defaulting to
                                        // "draft" and custom_config to an empty object. An error
                                        // reply supplies error.message instead.
                                        if (resultDraft.has("results") && resultDraft.getJSONObject("results").has("success") && resultDraft.getJSONObject("results").getJSONArray("success").length() > 0) {
                                            JSONObject jsonObjectResponse = resultDraft.getJSONObject("results").getJSONArray("success").getJSONObject(0);
                                            String status = "draft";
                                            JSONObject newCustomConfig = new JSONObject();
                                            if (jsonObjectResponse != null) {
                                                if (jsonObjectResponse.has("status")) {
                                                    status = jsonObjectResponse.getString("status");
                                                }
                                                if (jsonObjectResponse.has("custom_config")) {
                                                    newCustomConfig = jsonObjectResponse.getJSONObject("custom_config");
                                                }
                                            }
                                            OEValues values1 = new OEValues();
                                            values1.put("status", status);
                                            values1.put("custom_config", newCustomConfig);
                                            new RetailAuditSessionDB(mContext).update(values1, auditSession.getInt("id"));
                                        } else if (resultDraft.has("error") && resultDraft.getJSONObject("error").has("message")) {
                                            errorMsg[0] = resultDraft.getJSONObject("error").getString("message");
                                        } else {
                                            // Any other non-empty reply gets a generic connection
                                            // message.
                                            errorMsg[0] = "Error connecting to server. Kindly check with better internet connection or contact support number.";
                                        }
                                    }

                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Closes both dialogs; a failure shows its message, success
                                    // refreshes the screen with the new status.
                                    sweetAlertDialog.dismiss();
                                    popupWindow.dismiss();
                                    if (!errorMsg[0].equalsIgnoreCase("")) {
                                        ShowAlertDialog(mContext, "Failed to mark TRAX Audit error", errorMsg[0]);
                                    } else {
                                        refreshUI();
                                    }
                                    return null;
                                }
                            });
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Clears the dim before closing.
        closePopUpICon.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                (new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        // Dims the main frame and shows the popup on the next pass of the drawer layout.
        this.scope.main().mainframe.getForeground().setAlpha(220);

        this.scope.main().mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {

                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // Any dismissal also clears the dim.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Before launching, other "trax_availability" sessions of this outlet in draft, started or
     * paused whose local start date is not after this session's are set to "failed" with the
     * current user and territory, then uploaded, and the launch follows in the foreground
     * callback; with none found it launches at once. The parameter receives the audit master row.
     */
    private void triggerTraxLauch(OEDataRow auditSession) {
        try {
            // Despite the variable name, this is the current session, loaded by mid.
            OEDataRow auditMaster = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));

            // strftime with date(start_date,'localtime') turns the stored start date into a local
            // YYYY-MM-DD string, so the text comparison with getLocalDate orders dates correctly;
            // the current session's id is excluded.
            List<OEDataRow> tempSessions = new RetailAuditSessionDB(mContext).selectRaw("type = 'trax_availability' and " +
                    "(status = 'draft' or status = 'started' or status = 'paused') and " +
                    "outlet_id = " + bundle.getInt("retailer_id") + " " +
                    "and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '" + auditMaster.getLocalDate("start_date") + "'" +
                    " and id not in (" + auditMaster.getInt("id") + ")");

            if (tempSessions != null && tempSessions.size() > 0) {

                for (OEDataRow tempSession : tempSessions) {
                    OEValues newValues = new OEValues();
                    newValues.put("status", "failed");
                    newValues.put("user_id", OEUser.current(mContext).getUserId());
                    newValues.put("territory_id", territoryID);

                    (new RetailAuditSessionDB(mContext)).update(newValues, tempSession.getInt("id"));
                }
                // The launch waits until the failed statuses are uploaded.
                PerformAsyncTask(mContext, "Closing Old Audits . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        RetailerAuditService.performUpload(mContext);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        launchTraxAudit(auditSession);
                        return null;
                    }
                });
            } else {
                launchTraxAudit(auditSession);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here is printed and reported with a toast, and no launch happens.
            Toast.makeText(mContext, "Failed to start TRAX.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a full-screen popup listing a session's lines grouped by template, or by competitor
     * for lines without a template, each row showing name, optional variant and volume with its
     * market share. A templateID equal to the retailer's id is the outlet-level checkpoint and
     * means all lines; any other positive value filters by checkpoint_id.
     */
    public void showTertiaryAuditPopUp(Context mContext, int sessionID, int templateID) throws Exception {


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.terrtiary_audit_summary_popup, null);
        final Button close = (Button) popupView.findViewById(R.id.closeButton);
        TextView volumeHeading = (TextView) popupView.findViewById(R.id.volumeHeading);
        LinearLayout summaryListContainer = (LinearLayout) popupView.findViewById(R.id.dataLayout);
        volumeHeading.setText("Quantity");

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        String categName = "";
        String produCategFilter = "";

        if (templateID > 0 && templateID != retailerRow.getInt("id")) { // restrict lines to the selected checkpoint
            produCategFilter = " and checkpoint_id = " + templateID;
        }

        // categ_name here is the product template's name, joined on template_id, and lines are
        // ordered by template_id.
        String query = "select pt.name as categ_name, ral.* from retail_audit_line ral " +
                " left join product_template pt on ral.template_id = pt.id " +
                " where session_id = " + sessionID + produCategFilter + " order by template_id";
        Cursor availabilitySkusCursor = (new RetailAuditLineDB(mContext)).RawQuery(query);
        RetailAuditLineDB linesDB = new RetailAuditLineDB(mContext);
        (new RetailAuditSessionDB(mContext)).select(sessionID);
        List<OEDataRow> lines = new ArrayList<>();
        // Columns read per row: the model's own columns, the default ones and the joined
        // categ_name.
        List<OEColumn> defaultCols = linesDB.getModelColumns();
        defaultCols.addAll(linesDB.getDefaultCols());
        defaultCols.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));

        if (availabilitySkusCursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn col : defaultCols) {
                    row.put(col.getName(), linesDB.createRowData(col, availabilitySkusCursor));
                }

                lines.add(row);
            } while (availabilitySkusCursor.moveToNext());
        }
        // The cursor is closed once every row is copied.
        availabilitySkusCursor.close();

        summaryListContainer.removeAllViews();
        // Lines are keyed by template id, or by competitor id when no template is set; both kinds
        // of id share one key space in this map.
        HashMap<Object, List<OEDataRow>> mapANDlist = new HashMap<>();
        for (OEDataRow row : lines) {
            if (row.hasField("template_id")) {
                if (mapANDlist.containsKey(row.getM2ORecord("template_id").getID())) {
                    List<OEDataRow> categList = mapANDlist.get(row.getM2ORecord("template_id").getID());
                    categList.add(row);
                } else {
                    List<OEDataRow> categList = new ArrayList<>();
                    categList.add(row);
                    mapANDlist.put(row.getM2ORecord("template_id").getID(), categList);
                }
            } else {
                if (mapANDlist.containsKey(row.getM2ORecord("competitor_id").getID())) {
                    List<OEDataRow> categList = mapANDlist.get(row.getM2ORecord("competitor_id").getID());
                    categList.add(row);
                } else {
                    List<OEDataRow> categList = new ArrayList<>();
                    categList.add(row);
                    mapANDlist.put(row.getM2ORecord("competitor_id").getID(), categList);
                }
            }

        }
        int ind = 0;

        // HashMap iteration order is unspecified, so cards need not follow the SQL's template
        // order.
        for (Map.Entry<Object, List<OEDataRow>> mapEntry : mapANDlist.entrySet()) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout cardLayout = (LinearLayout) layoutInflater.inflate(R.layout.smile_volume_categ_card, null);
            for (OEDataRow row : mapEntry.getValue()) {
                ind++;
                LayoutInflater productLayoutInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout prodLayout = (LinearLayout) productLayoutInflator.inflate(R.layout.tertiary_audit_summary_list_item, null);
                TextView productNameView = (TextView) prodLayout.findViewById(R.id.productName);
                TextView volumeValueView = (TextView) prodLayout.findViewById(R.id.volumeValue);
                TextView categoryNameView = (TextView) prodLayout.findViewById(R.id.categoryName);
                // The name gets " - variant" when a variant is set; "Error Product Name" marks a
                // line without a name.
                if (row.hasField("name")) {
                    String prodName = row.getString("name");
                    if (row.hasField("variant_name")) {
                        prodName += " - " + row.getString("variant_name");
                    }
                    productNameView.setText(prodName);
                } else {
                    productNameView.setText("Error Product Name");
                }
                // Competitor lines use a separate text colour.
                if (row.hasField("competitor_id")) {
                    productNameView.setTextColor(mContext.getResources().getColor(R.color.login));
                } else {
                    productNameView.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                }
                // Volume with the market share in brackets on the next line, or "0" without a
                // volume.
                if (row.hasField("volume")) {
                    String volumeText = row.getString("volume");
                    if (row.hasField("ms")) {
                        volumeText += "\n(" + row.getString("ms") + "%)";
                    }
                    volumeValueView.setText(volumeText);
                } else {
                    volumeValueView.setText("0");
                }
                // The group name is printed on the very first row and later only when it differs,
                // ignoring case, from the last one printed; this tracking carries across cards,
                // and competitor names are looked up in CompetitorDB.
                if (ind == 1) {
                    if (row.hasField("categ_name")) {
                        categoryNameView.setText(row.getString("categ_name"));
                        categName = row.getString("categ_name");
                    } else if (row.hasField("competitor_id")) {
                        OEDataRow compRow = new CompetitorDB(mContext).select(row.getM2ORecord("competitor_id").getID());
                        categoryNameView.setText(compRow.getString("name"));
                        categName = compRow.getString("name");
                    }
                } else {
                    if (row.hasField("categ_name")) {
                        if (!categName.equalsIgnoreCase(row.getString("categ_name"))) {
                            categoryNameView.setText(row.getString("categ_name"));
                            categName = row.getString("categ_name");
                            categoryNameView.setVisibility(View.VISIBLE);
                        } else {
                            categoryNameView.setVisibility(View.GONE);
                        }
                    } else if (row.hasField("competitor_id")) {
                        OEDataRow compRow = new CompetitorDB(mContext).select(row.getM2ORecord("competitor_id").getID());
                        String compName = compRow.getString("name");
                        if (!categName.equalsIgnoreCase(compName)) {
                            categoryNameView.setText(compName);
                            categoryNameView.setVisibility(View.VISIBLE);
                            categName = compName;
                        } else {
                            categoryNameView.setVisibility(View.GONE);
                        }
                    }
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Margins in pixels: left 8, top 12, right 8, bottom 8.
                params.setMargins(8, 12, 8, 8);
                prodLayout.setLayoutParams(params);
                cardLayout.addView(prodLayout);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(8, 12, 8, 8);
            cardLayout.setLayoutParams(params);
            summaryListContainer.addView(cardLayout);
        }
        // Shown on the next drawer layout pass; the close button and dismissal clear the dim.
        PopupWindow finalPopupWindow = popupWindow;
        (new AppScope(mContext)).main().mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {

                finalPopupWindow.showAtLocation((new AppScope(mContext)).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

        popupWindow.setFocusable(true);


        // dismiss the popup window when the close button is clicked
        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Popup of report choices for one session. retailerId carries a checkpoint id (0 for all), and
     * fullMaster picks the whole-session form: it becomes isTotal for the availability report and
     * brand_or_product for the stock report, and hides the market share option.
     */
    private void showSummarySelector(int sessionID, int retailerId, boolean fullMaster) {


        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.audit_report_selection_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout availReport = (LinearLayout) popupView.findViewById(R.id.availabilityReport);
        LinearLayout marketShareReportLay = (LinearLayout) popupView.findViewById(R.id.marketShareReport);
        LinearLayout stockReportLay = (LinearLayout) popupView.findViewById(R.id.stockReport);
        LinearLayout tertiaryMSLay = (LinearLayout) popupView.findViewById(R.id.tertiaryMSReport);
        LinearLayout tertiaryProdMSLay = (LinearLayout) popupView.findViewById(R.id.tertiaryProductMSReport);
        Button summaryCancel = (Button) popupView.findViewById(R.id.summaryCancel);
        // Reads the type from the auditSession field, so a session must already be loaded;
        // tertiary sessions get the two extra market share options.
        if (auditSession.hasField("type") && auditSession.getString("type").equalsIgnoreCase("tertiary")) {
            tertiaryMSLay.setVisibility(View.VISIBLE);
            tertiaryProdMSLay.setVisibility(View.VISIBLE);
            tertiaryMSLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opened with allCheckpoints true, so the checkpoint id only decides whether
                    // SOS and LOD columns are shown.
                    showTemplateWiseMarketShare(mContext, sessionID, retailerId, true);
                    popupWindow.dismiss();
                }
            });

            tertiaryProdMSLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        showTertiaryMarketShareReport(mContext, sessionID, retailerId, true);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    popupWindow.dismiss();
                }
            });

        } else {
            tertiaryMSLay.setVisibility(View.GONE);
            tertiaryProdMSLay.setVisibility(View.GONE);
        }
        summaryCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        availReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvailabilityReport(mContext, sessionID, retailerId, fullMaster);
                popupWindow.dismiss();
            }
        });

        // The market share option is hidden for the whole-session form; otherwise it is wired to
        // the per-checkpoint report.
        if (fullMaster) {
            marketShareReportLay.setVisibility(View.GONE);
        } else {
            marketShareReportLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Loads the session again by mid and uses its id in place of the sessionID
                        // parameter; tertiary sessions get the tertiary per-item report for the
                        // whole session, others the per-checkpoint market share report.
                        OEDataRow auditMaster = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                        int sessionID = auditMaster.getInt("id");
                        if (auditMaster.getString("type").equalsIgnoreCase("tertiary")) {
                            showTertiaryMarketShareReport(mContext, sessionID, retailerId, true);
                        } else {
                            showMarketShareReport(mContext, sessionID, retailerId, false);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    popupWindow.dismiss();
                }
            });
        }
        // With fullMaster true the stock report aggregates the whole session; false reads the raw
        // lines of this checkpoint.
        stockReportLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStockReport(mContext, sessionID, retailerId, fullMaster);
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setFocusable(true);
        (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(220);
        // Shown at once rather than posted, with the main frame dimmed until dismissal.
        popupWindow.showAtLocation((new AppScope(mContext)).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Full-screen market share popup. Column flags come from custom_config, where a missing key
     * counts as true, and SOS and LOD are turned off for tertiary checkpoints. Lines are read
     * aggregated per product for the whole session (showOnlyTertiary) or raw for one checkpoint,
     * split into per-category cards plus an "Out of Stock" card, and each row shows name, quantity
     * with share, facing, line of display and, with closing stock, closing and inward quantities.
     */
    private void showMarketShareReport(final Context mContext, int sessionID,  int checkpointID, boolean showOnlyTertiary) {

        try {
            // Local copy of the field; nothing in this method changes it.
            boolean hasClosing = this.hasClosing;
            AuditMasterDB auditMasterDB = new AuditMasterDB(mContext);
            OEDataRow auditMaster = auditMasterDB.select(bundle.getInt("audit_id"));

            // Unlike refreshUI, a missing flag here means the column is shown.
            boolean lod = true, sos = true, stock = true;
            if (auditMaster.hasField("custom_config")){
                JSONObject custom_config = new JSONObject(auditMaster.getString("custom_config"));
                if (custom_config.has("sos"))
                    sos = custom_config.getBoolean("sos");
                if (custom_config.has("lod"))
                    lod = custom_config.getBoolean("lod");
                if (custom_config.has("stock"))
                    stock = custom_config.getBoolean("stock");
            }

            // SOS and LOD are hidden for tertiary checkpoints
            checkAudit:{
                // For all checkpoints the loop stops at the first typed planogram that is not
                // tertiary, with isTertiary false; tertiary or untyped ones set it true. Types
                // [tertiary, untyped] hide SOS and LOD; [tertiary, custom] keep them; no
                // planograms keep them.
                if (checkpointID <= 0) {
                    PlanogramDB planogramDB = new PlanogramDB(mContext);
                    List<OEDataRow> planograms = planogramDB.selectRaw("partner_id = " + retailerID);

                    boolean isTertiary = false;
                    if (planograms.size() > 0) {
                        for (OEDataRow planogram : planograms) {
                            if (planogram.hasField("type") && !planogram.getString("type").equalsIgnoreCase("tertiary")) {
                                isTertiary = false;
                                break;
                            }
                            isTertiary = true;
                        }
                        if (isTertiary) {
                            lod = false;
                            sos = false;
                        }

                    }
                }
                else {
                    PlanogramDB planogramDB = new PlanogramDB(mContext);
                    OEDataRow planogram  = planogramDB.select(checkpointID);
                    // A single tertiary checkpoint hides SOS and LOD.
                    if (planogram != null && planogram.hasField("type") && planogram.getString("type").equalsIgnoreCase("tertiary")) {
                        lod = false;
                        sos = false;
                    }
                }
            }

            LayoutInflater layoutInflater
                    = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.custom_audit_summary_popup, null);
            Button close = (Button) popupView.findViewById(R.id.closeButton);
            TextView volumeHeading = (TextView)popupView.findViewById(R.id.volumeHeading);
            TextView sosHeading = (TextView)popupView.findViewById(R.id.sosHeading);
            TextView lodHeading = (TextView)popupView.findViewById(R.id.lodHeading);
            TextView closingHeading = (TextView)popupView.findViewById(R.id.closingHeading);
            TextView inwardHeading = (TextView)popupView.findViewById(R.id.inwardHeading);

            LinearLayout dataLayout = (LinearLayout) popupView.findViewById(R.id.dataLayout);

            // The quantity column is headed "Opn"; facing and line-of-display headings come from
            // LabelConfigModel.
            volumeHeading.setText("Opn");
            sosHeading.setText(LabelConfigModel.FrontFacing);
            lodHeading.setText(LabelConfigModel.LineOfDisplay);

            if (stock)
                volumeHeading.setVisibility(View.VISIBLE);
            else
                volumeHeading.setVisibility(View.GONE);

            if (lod)
                lodHeading.setVisibility(View.VISIBLE);
            else
                lodHeading.setVisibility(View.GONE);

            if (sos)
                sosHeading.setVisibility(View.VISIBLE);
            else
                sosHeading.setVisibility(View.GONE);

            // Closing and inward columns follow hasClosing.
            if (hasClosing) {
                closingHeading.setVisibility(View.VISIBLE);
                inwardHeading.setVisibility(View.VISIBLE);
            }
            else {
                closingHeading.setVisibility(View.GONE);
                inwardHeading.setVisibility(View.GONE);
            }

            // create the popup window
            final PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            RetailAuditLineDB lineDB = new RetailAuditLineDB(mContext);
            Cursor Data;
            List<OEColumn> cols = new ArrayList();
            List<OEDataRow> rows = new ArrayList();
            String query;
            if (showOnlyTertiary) {
                // Aggregates each product over the session: volume, growth, facings, closing and
                // inward are summed, availability is the maximum, and sos, ms and lod are sums
                // divided by the line count. SQLite divides integers as integers, so sos values 33
                // and 34 on two lines give 67/2 = 33.
                query = "select pc.name as categ_name," +
                        "session_id,ral.brand_id,ral.categ_id,ral.template_id, product_id,pp.default_code as default_code, variant_name, ral.name as name, " +
                        " (sum(sos)/count((product_id))) as sos, sum(ral.volume) as volume, sum(growth) as growth," +
                        "(sum(ms)/count((product_id))) as ms, " +
                        " max(availability) as availability, priority," +
                        "competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count((product_id))) as lod, " +
                         " sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty, " +
                        " (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD from retail_audit_line ral " +
                        " left join product_category pc on ral.categ_id = pc.id  " +
                        " left join product_product pp on ral.product_id = pp.id  "+
                        " where session_id = " + sessionID +
                        " group by product_id ";
                Data = new RetailAuditLineDB(mContext).RawQuery(query);


                // One column definition per alias selected above.
                cols.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
                cols.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
                cols.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1024));
                cols.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                cols.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                cols.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
                cols.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
                cols.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
                cols.add(new OEColumn("default_code", "Default Code", BaseFields.varchar(256)));
                cols.add(new OEColumn("sos", "sos", BaseFields.integer()));
                cols.add(new OEColumn("volume", "Quantity", BaseFields.integer()));
                cols.add(new OEColumn("growth", "Growth", BaseFields.integer()));
                cols.add(new OEColumn("ms", "Market Share", BaseFields.integer()));
                cols.add(new OEColumn("priority", "Priority", BaseFields.integer()));
                cols.add(new OEColumn("availability", "Availability", BaseFields.integer()));
                cols.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                cols.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)), 1024));
                cols.add(new OEColumn("front_facing", "Front Facing", BaseFields.integer()));
                cols.add(new OEColumn("lod", "LOD", BaseFields.varchar(50)));
                cols.add(new OEColumn("lod_value", "LOD Value", BaseFields.varchar(50)));
                cols.add(new OEColumn("checkpoint_id", "checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
                cols.add(new OEColumn("checkpoint_name", "checkpoint ID", BaseFields.varchar(50)));
                cols.add(new OEColumn("checkpoint_type", "checkpoint ID", BaseFields.varchar(50)));
                cols.add(new OEColumn("closing_qty", "Closing Quantity", BaseFields.numeric()));
                cols.add(new OEColumn("inward_qty", "Inward Quantity", BaseFields.numeric()));
                cols.add(new OEColumn("avgLOD", "Average LOD", BaseFields.numeric()));
            }

            else {
                // Raw lines of one checkpoint, or of the whole session for an outlet-level audit,
                // ordered by category.
                String checkpoint_cond = " and checkpoint_id = " + checkpointID;

                if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet"))
                    checkpoint_cond = "";

                query = "select pc.name as categ_name, ral.* from retail_audit_line ral "+
                        " left join product_category pc on ral.categ_id = pc.id "+
                        " where session_id = "+sessionID +checkpoint_cond+" order by categ_id";
                Data = new RetailAuditLineDB(mContext).RawQuery(query);

                cols.addAll(lineDB.getModelColumns());
                cols.addAll(lineDB.getDefaultCols());
                cols.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
            }

            RetailAuditSessionDB sessionDB = new RetailAuditSessionDB(mContext);
            sessionDB.select(sessionID);

            // Every cursor row becomes one OEDataRow over the chosen columns.
            if (Data.moveToFirst()){
                do{
                    OEDataRow row = new OEDataRow();
                    for(OEColumn c1 : cols){
                        row.put(c1.getName(), lineDB.createRowData(c1, Data));
                    }

                    rows.add(row);
                }while (Data.moveToNext());
            }

            Data.close();

            dataLayout.removeAllViews();
            // LinkedHashMap keeps categories in the order their first row arrives from the query.
            LinkedHashMap<Integer, List<OEDataRow>> dataSet = new LinkedHashMap<>();

            // With closing stock, rows whose closing_qty is missing or not above zero go to the
            // "Out of Stock" group, others to their category. Lines A (closing 5, category 3), B
            // (closing 0) and C (no closing) give {3:[A], 0:[B, C]}.
            if (hasClosing) {
                List<OEDataRow> outOfStockRows = new ArrayList<>();
                for (OEDataRow l : rows) {
                    if (!l.hasField("closing_qty") || (l.hasField("closing_qty") && l.getDouble("closing_qty") <= 0)) {
                        l.put("alternate_heading", "Out of Stock");
                        outOfStockRows.add(l);
                    } else {

                        if (dataSet.containsKey(l.getM2ORecord("categ_id").getID())) {
                            dataSet.get(l.getM2ORecord("categ_id").getID()).add(l);
                        } else {
                            List<OEDataRow> lines = new ArrayList();
                            lines.add(l);
                            dataSet.put(l.getM2ORecord("categ_id").getID(), lines);
                        }
                    }
                }

                // Key 0 is added after the loop, so the out-of-stock card comes last.
                if (outOfStockRows.size() > 0)
                    dataSet.put(0, outOfStockRows);
            }
            else {
                // Without closing stock the same split uses volume instead of closing_qty.
                List<OEDataRow> outOfStockRows = new ArrayList<>();
                for (OEDataRow l : rows) {
                    if (!l.hasField("volume") || (l.hasField("volume") && l.getDouble("volume") <= 0)) {
                        l.put("alternate_heading", "Out of Stock");
                        outOfStockRows.add(l);
                    } else {
                        if (dataSet.containsKey(l.getM2ORecord("categ_id").getID())) {
                            dataSet.get(l.getM2ORecord("categ_id").getID()).add(l);
                        } else {
                            List<OEDataRow> lines = new ArrayList();
                            lines.add(l);
                            dataSet.put(l.getM2ORecord("categ_id").getID(), lines);
                        }
                    }
                }

                if (outOfStockRows.size() > 0) {
                    dataSet.put(0, outOfStockRows);
                }
            }

            // One card per group; count runs across all cards to detect the popup's first row.
            Iterator it = dataSet.entrySet().iterator();
            int count = 0;
            String lastCategName = "";
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();

                LayoutInflater inflater
                        = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

                LinearLayout categCard = (LinearLayout) inflater.inflate(R.layout.smile_volume_categ_card,null);


                for (OEDataRow volumeLine : (List<OEDataRow>)pair.getValue()){

                    count++;

                    inflater = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
                    LinearLayout listItem = (LinearLayout) inflater.inflate(R.layout.custom_audit_summary_list_item, null);


                    TextView productName = (TextView) listItem.findViewById(R.id.productName);
                    TextView volumeValue = (TextView) listItem.findViewById(R.id.volumeValue);
                    TextView sosValue = (TextView) listItem.findViewById(R.id.sosValue);
                    TextView lodValue = (TextView) listItem.findViewById(R.id.lodValue);
                    TextView closingValue = (TextView) listItem.findViewById(R.id.closingValue);
                    TextView inwardValue = (TextView) listItem.findViewById(R.id.inwardValue);
                    TextView categName = (TextView) listItem.findViewById(R.id.categoryName);

                    // Each value cell follows the same flag as its heading.
                    if (stock)
                        volumeValue.setVisibility(View.VISIBLE);
                    else
                        volumeValue.setVisibility(View.GONE);

                    if (lod)
                        lodValue.setVisibility(View.VISIBLE);
                    else
                        lodValue.setVisibility(View.GONE);

                    if (sos)
                        sosValue.setVisibility(View.VISIBLE);
                    else
                        sosValue.setVisibility(View.GONE);

                    if (hasClosing) {
                        closingValue.setVisibility(View.VISIBLE);
                        inwardValue.setVisibility(View.VISIBLE);
                    }
                    else {
                        closingValue.setVisibility(View.GONE);
                        inwardValue.setVisibility(View.GONE);
                    }


                    String defaultCode = "";
                    if (volumeLine.hasField("default_code"))
                        defaultCode = volumeLine.getString("default_code");

                    // Display name from two modules: with feature_print_product_name, "code-name"
                    // when feature_print_product_code is also on, else just the name; without it,
                    // "code - name" when the code module is off, else only the code. A variant
                    // adds " - variant".
                    String name = defaultCode;
                    if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)){
                        if (ModulesConfig.IsInstalled("feature_print_product_code", mContext))
                            name = defaultCode+"-"+volumeLine.getString("name");
                        else
                            name  = volumeLine.getString("name");
                    }
                    else if (!ModulesConfig.IsInstalled("feature_print_product_code", mContext)){
                         name  = defaultCode + " - " +volumeLine.getString("name");
                    }

                    if (volumeLine.hasField("variant_name")){
                        name = name+ " - "+volumeLine.getString("variant_name");
                    }
                    // Out-of-stock rows are prefixed directly with their category name, with no
                    // separator: category "Soap" and code "S1" give "SoapS1".
                    if ((Integer)pair.getKey() == 0) {
                        String categ_name = "";
                        if (volumeLine.hasField("categ_name"))
                            categ_name = volumeLine.getString("categ_name");

                        name = categ_name + name;
                        productName.setText(name);
                    }
                    else{
                        productName.setText(name);
                    }


                    // Competitor lines use a separate text colour.
                    if (volumeLine.hasField("competitor_id")){
                        productName.setTextColor(mContext.getResources().getColor(R.color.login));
                    }
                    else{
                        productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }

                    // Quantity with the market share in brackets on the next line, for example 12
                    // above (40%); "0" when absent.
                    if (volumeLine.hasField("volume"))
                    {
                        String volume = volumeLine.getString("volume");
                       if (volumeLine.hasField("ms"))
                           volume = volume + "\n("+volumeLine.getString("ms")+"%)";

                       volumeValue.setText(volume);
                    }
                    else {
                        volumeValue.setText("0");
                    }
                    if (volumeLine.hasField("closing_qty"))
                    {
                        // Closing and inward quantities are shown as whole numbers, "0" when
                        // absent.
                        closingValue.setText(""+volumeLine.getInt("closing_qty"));
                    }
                    else {
                        closingValue.setText("0");
                    }
                    if (volumeLine.hasField("inward_qty"))
                    {
                        inwardValue.setText(""+volumeLine.getInt("inward_qty"));
                    }
                    else {
                        inwardValue.setText("0");
                    }

                    // Front facings with the SOS percentage in brackets on the next line, "0" when
                    // absent.
                    if (volumeLine.hasField("front_facing"))
                    {
                        String sosText = volumeLine.getString("front_facing");

                        if (volumeLine.hasField("sos"))
                            sosText = sosText + "\n(" + volumeLine.getString("sos") + "%)";

                        sosValue.setText(sosText);
                    }
                    else
                        sosValue.setText("0");

                    // Line of display is shown in pink unless it reads "Eye Level", ignoring case;
                    // "NA" when absent.
                    if (volumeLine.hasField("lod")) {
                        lodValue.setText(volumeLine.getString("lod"));

                        if (!volumeLine.getString("lod").equalsIgnoreCase("Eye Level"))
                            lodValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        else
                            lodValue.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }
                    else
                        lodValue.setText("NA");


                    // Out-of-stock rows print the "Out of Stock" heading once; other rows print
                    // the category name on the popup's first row and then only when it changes
                    // from the last one printed, ignoring case.
                    if ((Integer)pair.getKey() == 0){
                        if (lastCategName.equalsIgnoreCase(volumeLine.getString("alternate_heading"))){
                            categName.setVisibility(View.GONE);
                        }
                        else{
                            categName.setText(volumeLine.getString("alternate_heading"));
                            lastCategName = volumeLine.getString("alternate_heading");
                            categName.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if (count == 1){
                            categName.setText(volumeLine.getString("categ_name"));
                            lastCategName = volumeLine.getString("categ_name");
                        }
                        else {
                            if (lastCategName.equalsIgnoreCase(volumeLine.getString("categ_name"))) {
                                categName.setVisibility(View.GONE);
                            }
                            else{
                                categName.setText(volumeLine.getString("categ_name"));
                                lastCategName = volumeLine.getString("categ_name");
                                categName.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(8,12,8,8);

                    listItem.setLayoutParams(params);

                    categCard.addView(listItem);
                }

                LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 12, 8,8);
                categCard.setLayoutParams(params);
                dataLayout.addView(categCard);
            }

            // Shown on the next pass of the drawer layout; closing or dismissing clears the main
            // frame's dim.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });

            popupWindow.setFocusable(true);

            close.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {

                    new AppScope(mContext).main().mainframe.getForeground().setAlpha( 0 );
                    popupWindow.dismiss();
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha( 0 );
                    popupWindow.dismiss();
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Per-item market share popup. Custom audits read stock, lod and sos from custom_config;
     * tertiary audits turn off SOS, LOD and closing columns, as do tertiary checkpoints for SOS
     * and LOD. Lines are aggregated per product or competitor product for the whole session
     * (forAll) or read raw for one checkpoint, grouped per category, and each card shows the own
     * share left after subtracting competitor shares from 100.
     */
    private void showTertiaryMarketShareReport(final Context mContext,int session_id,int planogramID,boolean forAll){

        try {
            // Starts from hasClosing; only a tertiary audit master turns it off.
            boolean isForClosingQty=hasClosing;

            boolean isForFacing = true;
            boolean isForLOD = true;
            boolean isForSOS = true;
            int auditID = bundle.getInt("audit_id");
            AuditMasterDB auditDB = new AuditMasterDB(mContext);
            OEDataRow auditRow = auditDB.select(auditID);
            String auditType = auditRow.getString("type");


            // In custom_config the "stock" key drives the quantity column through isForFacing.
            if (auditRow.hasField("type") && auditType.equalsIgnoreCase("custom")) {
                if (auditRow.hasField("custom_config")) {
                    JSONObject custom_config = new JSONObject(auditRow.getString("custom_config"));
                    if (custom_config.has("stock")) {
                        isForFacing = custom_config.getBoolean("stock");
                    }
                    if (custom_config.has("lod")) {
                        isForLOD = custom_config.getBoolean("lod");
                    }
                    if (custom_config.has("sos")) {
                        isForSOS = custom_config.getBoolean("sos");
                    }

                }


            } else if (auditRow.hasField("type") && auditType.equalsIgnoreCase("tertiary")) {
                isForSOS = false;
                isForLOD = false;
                isForClosingQty=false;

            }

            // For all checkpoints, any typed planogram that is not tertiary keeps SOS and LOD;
            // untyped planograms are skipped, so a retailer whose planograms are all tertiary or
            // untyped loses both columns.
            boolean isEveryPlanHasSameType=true;

            if (planogramID > 0) {
                OEDataRow planogramRow = new PlanogramDB(mContext).select(planogramID);
                if (planogramRow != null) {
                    if (planogramRow.hasField("type")) {
                        if (planogramRow.getString("type").equalsIgnoreCase("tertiary")) {
                            isForSOS = false;
                            isForLOD = false;
                        }

                    }
                }

            } else {
                List<OEDataRow> allPlans = new PlanogramDB(mContext).selectRaw("partner_id = " + (retailerID));
                if (allPlans.size() > 0) {

                    for (OEDataRow tempPlan : allPlans) {
                        if (tempPlan.hasField("type")) {
                            if (!tempPlan.getString("type").equalsIgnoreCase("tertiary")) {
                                isEveryPlanHasSameType=false;
                               break;
                            }

                        }
                    }
                    if (isEveryPlanHasSameType) {
                        isForSOS = false;
                        isForLOD = false;
                    }

                }

            }
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

// Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.custom_audit_summary_popup, null);
            Button closeButton = (Button) customView.findViewById(R.id.closeButton);
            TextView openingHeading = (TextView) customView.findViewById(R.id.volumeHeading);
            TextView sosHeading = (TextView) customView.findViewById(R.id.sosHeading);
            TextView lodHeading = (TextView) customView.findViewById(R.id.lodHeading);
            TextView closingHeading = (TextView) customView.findViewById(R.id.closingHeading);
            TextView inwardHeading = (TextView) customView.findViewById(R.id.inwardHeading);
            LinearLayout dataLayout = (LinearLayout) customView.findViewById(R.id.dataLayout);




            // The quantity column is headed "Opn" for custom audits and "Stock" for tertiary ones;
            // other types keep the layout's text.
            if (auditType.equalsIgnoreCase("custom")) {
                openingHeading.setText("Opn");
            } else if (auditType.equalsIgnoreCase("tertiary") ) {
                openingHeading.setText("Stock");
            }
            sosHeading.setText(LabelConfigModel.FrontFacing);
            lodHeading.setText(LabelConfigModel.LineOfDisplay);
            if(isForFacing) {
                openingHeading.setVisibility(View.VISIBLE);
            }else{
                openingHeading.setVisibility(View.GONE);
            }

            if(isForLOD) {

                lodHeading.setVisibility(View.VISIBLE);
            } else{
                lodHeading.setVisibility(View.GONE);
            }
            if(isForSOS) {
                sosHeading.setVisibility(View.VISIBLE);
            }else{
                sosHeading.setVisibility(View.GONE);
            }

            if(isForClosingQty){
                closingHeading.setVisibility(View.VISIBLE);
                inwardHeading.setVisibility(View.VISIBLE);
            }else{
                closingHeading.setVisibility(View.GONE);
                inwardHeading.setVisibility(View.GONE);
            }


// Create PopupWindow instance supplying the inflated view
            final PopupWindow popupWindow = new PopupWindow(customView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            RetailAuditLineDB rAuditLineDB = new RetailAuditLineDB(mContext);
            List<OEColumn> modelColumns = new ArrayList<>();
            List<OEDataRow> allLines = new ArrayList<>();
            Cursor cursor = null;
            if (forAll) {

                // res_id merges own and competitor products into one key. Grouped by res_id,
                // count(DISTINCT res_id) is 1 in each group with an item, so ms is the item's
                // plain sum across lines: 10 and 12 give 22. Rows are ordered by category
                // sequence, then by category or product sequence.
                cursor = new RetailAuditLineDB(mContext).RawQuery(" select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, coalesce(product_id,ral.comp_product_id) as res_id, product_id ,pp.default_code as default_code, variant_name, ral.name as name,  (sum(sos)/count((product_id))) as sos, sum(ral.volume) as volume, sum(growth) as growth,(sum(ms)/count( DISTINCT (coalesce(product_id,ral.comp_product_id) ))) as ms,   max(availability) as availability, priority,competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count((product_id))) as lod,   sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD,  coalesce(pc.sequence,pp.sequence,0) as merged_seq  from retail_audit_line ral   left join product_category pc on ral.categ_id = pc.id   left join product_product pp on ral.product_id = pp.id   left join product_product cp on ral.comp_product_id = cp.id   where session_id = " + session_id + " group by res_id  order by pc.sequence asc, merged_seq asc");
                modelColumns.add(new OEColumn("res_id", "res id", BaseFields.varchar(128)));
                modelColumns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
                modelColumns.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
                modelColumns.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1024));
                modelColumns.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                modelColumns.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                modelColumns.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
                modelColumns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
                modelColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
                modelColumns.add(new OEColumn("default_code", "Default Code", BaseFields.varchar(256)));
                modelColumns.add(new OEColumn("sos", "sos", BaseFields.integer()));
                modelColumns.add(new OEColumn("volume", "Quantity", BaseFields.integer()));
                modelColumns.add(new OEColumn("growth", "Growth", BaseFields.integer()));
                modelColumns.add(new OEColumn("ms", "Market Share", BaseFields.integer()));
                modelColumns.add(new OEColumn("priority", "Priority", BaseFields.integer()));
                modelColumns.add(new OEColumn("availability", "Availability", BaseFields.integer()));
                modelColumns.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                modelColumns.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)), 1024));
                modelColumns.add(new OEColumn("front_facing", "Front Facing", BaseFields.integer()));
                modelColumns.add(new OEColumn("lod", "LOD", BaseFields.varchar(50)));
                modelColumns.add(new OEColumn("lod_value", "LOD Value", BaseFields.varchar(50)));
                modelColumns.add(new OEColumn("checkpoint_id", "checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
                modelColumns.add(new OEColumn("checkpoint_name", "checkpoint ID", BaseFields.varchar(50)));
                modelColumns.add(new OEColumn("checkpoint_type", "checkpoint ID", BaseFields.varchar(50)));
                modelColumns.add(new OEColumn("closing_qty", "Closing Quantity", BaseFields.numeric()));
                modelColumns.add(new OEColumn("inward_qty", "Inward Quantity", BaseFields.numeric()));
                modelColumns.add(new OEColumn("avgLOD", "Average LOD", BaseFields.numeric()));

            } else {
                // Raw lines for one checkpoint; an outlet-level retailer uses all lines of the
                // session.
                String where = " and checkpoint_id = " + planogramID;



                if (retailerRow.hasField("type")) {
                    if (retailerRow.getString("type").equalsIgnoreCase("outlet")) {
                        where = "";
                    }
                }
                cursor = new RetailAuditLineDB(mContext).RawQuery("select pc.name as categ_name, ral.* from retail_audit_line ral " +
                        " left join product_category pc on ral.categ_id = pc.id " +
                        " where session_id = " + session_id + where + " order by categ_id");


                modelColumns.addAll(rAuditLineDB.getModelColumns());
                modelColumns.addAll(rAuditLineDB.getDefaultCols());
                modelColumns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
            }
            RetailAuditSessionDB rAuditSessionDB = new RetailAuditSessionDB(mContext);
            rAuditSessionDB.select(session_id);
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : modelColumns) {
                        row.put(col.getName(), rAuditLineDB.createRowData(col, cursor));
                    }


                    allLines.add(row);
                } while (cursor.moveToNext());
            }
            // The cursor is closed once every row is copied.
            cursor.close();

            dataLayout.removeAllViews();
            // Grouped by category id in query order, which LinkedHashMap keeps.
            Map<Integer, List<OEDataRow>> map = new LinkedHashMap<>();

            for (OEDataRow oeDataRow : allLines) {

                if (map.containsKey(oeDataRow.getM2ORecord("categ_id").getID())) {
                    List<OEDataRow> prodRow = map.get(oeDataRow.getM2ORecord("categ_id").getID());
                    prodRow.add(oeDataRow);
                } else {
                    List<OEDataRow> prodRow = new ArrayList<>();
                    prodRow.add(oeDataRow);
                    map.put(oeDataRow.getM2ORecord("categ_id").getID(), prodRow);
                }
            }
            int count = 0;
            String tempCateg = "";
            String tempTemplate = "";
            for (Map.Entry<Integer, List<OEDataRow>> entry : map.entrySet()) {

                LinearLayout categLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.smile_volume_categ_card, null);

                // Own share of the category: 100 minus the ms of every competitor line in it.
                // Competitor lines with 20 and 15 leave 65.
                double totalMS = 100;
                for (OEDataRow tempRow : entry.getValue()) {
                    if (tempRow.hasField("competitor_id") && tempRow.hasField("ms")) {
                        totalMS -= tempRow.getDouble("ms");
                    }


                }


                for (OEDataRow row : entry.getValue()) {
                    count++;
                    LinearLayout itemLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tertiary_audit_summary_item, null);
                    TextView categoryName = (TextView) itemLayout.findViewById(R.id.categoryName);
                    TextView categoryMarketShare = (TextView) itemLayout.findViewById(R.id.categoryMarketShare);
                    TextView templateName = (TextView) itemLayout.findViewById(R.id.templateName);
                    // previousFamily keeps the previous row's family name, so a run of rows from the same
                    // family shows the family header only once. The comparison ignores case and
                    // continues across category cards.
                    String previousFamily = tempTemplate;
                    TextView msValue = (TextView) itemLayout.findViewById(R.id.msValue);
                    TextView productName = (TextView) itemLayout.findViewById(R.id.productName);
                    if (row.hasField("name")) {
                        String name = row.getString("name");
                        // Competitor rows append their variant name; own products show the name
                        // only.
                        if (row.hasField("competitor_id")) {
                            name += " - " + row.getString("variant_name");
                        }
                        productName.setText(name);
                    } else {
                        productName.setText("NA");
                    }
                    if (row.hasField("competitor_id")) {
                        productName.setTextColor(mContext.getResources().getColor(R.color.login));
                    } else {
                        productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));

                    }
                    // This column shows the item's summed volume, "0" when absent.
                    if (row.hasField("volume")) {
                        String strVal = row.getString("volume");
                        msValue.setText(strVal);
                    } else {
                        msValue.setText("0");
                    }
                    // The category heading and its share appear on the popup's first row and again
                    // only when the category name changes, ignoring case.
                    if (count == 1) {
                        categoryName.setText(row.getString("categ_name"));
                        tempCateg = row.getString("categ_name");
                    } else {
                        if (tempCateg.equalsIgnoreCase(row.getString("categ_name"))) {
                            categoryName.setVisibility(View.GONE);
                            categoryMarketShare.setVisibility(View.GONE);

                        } else {
                            categoryName.setText(row.getString("categ_name"));
                            tempCateg = row.getString("categ_name");
                            categoryName
                                    .setVisibility(View.VISIBLE);
                            categoryMarketShare.setVisibility(View.VISIBLE);
                        }
                    }


                    // Family heading: the product template's name, "NA" when the template is
                    // missing.
                    if (row.hasField("template_id")) {
                        OEDataRow templateRow = new ProductTemplateDB(mContext).select(row.getM2ORecord("template_id").getID());
                        if (templateRow != null) {
                            String familyName = templateRow.getString("name");
                            templateName.setText(familyName);
                            tempTemplate = familyName;
                        } else {
                            templateName.setText("NA");
                            tempTemplate = "NA";
                        }
                        if (previousFamily.equalsIgnoreCase(tempTemplate)) {
                            templateName.setVisibility(View.GONE);
                        } else {
                            templateName
                                    .setVisibility(View.VISIBLE);
                        }

                    } else {
                        // Competitor rows use the competitor product's family, defaulting to
                        // "Competitor" when it is empty or absent.
                        if(row.hasField("comp_product_id")) {
                            OEDataRow compProdRow = row.getM2ORecord("comp_product_id").browse();
                            String familyName = "Competitor";
                            if (compProdRow.hasField("family")) {
                                if (!compProdRow.getString("family").equalsIgnoreCase("")) {
                                    familyName = compProdRow.getString("family");
                                }

                            }
                            templateName.setText(familyName);
                            tempTemplate = familyName;
                        } else {
                            templateName.setText("Competitor");
                            tempTemplate = "Competitor";
                        }

                        if (previousFamily.equalsIgnoreCase(tempTemplate)) {
                            templateName.setVisibility(View.GONE);
                        } else {
                            templateName
                                    .setVisibility(View.VISIBLE);
                        }

                    }
                    // Every row of a card carries the same category share; it is visible only
                    // where the heading is.
                    categoryMarketShare.setText(MathHelper.roundConfig("" + totalMS) + "%");

                    // Colour bands: above 75 green, above 40 up to 75 yellow, 40 or less pink; 65
                    // is yellow.
                    if (totalMS > 75) {
                        categoryMarketShare.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (totalMS > 40) {
                        categoryMarketShare.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else {
                        categoryMarketShare.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.setMargins(8, 12, 8, 8);  // left, top, right, bottom
                    itemLayout.setLayoutParams(params);
                    categLayout.addView(itemLayout);
                }


                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(8, 12, 8, 8);  // left, top, right, bottom
                categLayout.setLayoutParams(params);
                dataLayout.addView(categLayout);


            }


            // Shown on the next pass of the drawer layout.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Show the popup centered on the drawer layout
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

                }
            });
            popupWindow.setFocusable(true);
            closeButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });


        }catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Shows a popup with the template wise market share of a retail audit session,
     * grouped by product category.
     *
     * @param mContext       Context
     * @param sessionId      Retail audit session id
     * @param checkpointId   Checkpoint (planogram) id
     * @param allCheckpoints when true, the lines of all checkpoints of the session are summed
     */
    private void showTemplateWiseMarketShare(final Context mContext, int sessionId, int checkpointId, boolean allCheckpoints) {
        try {
            boolean showSos = true;
            boolean showLod = true;
            boolean showStock = true;

            // Local copy, turned off below for tertiary audits.
            boolean hasClosing = this.hasClosing;

            OEDataRow auditRow = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));

            String type = auditRow.getString("type");

            // Determine toggle visibility from audit type
            if (auditRow.hasField("type") && type.equalsIgnoreCase("custom")) {

                if (auditRow.hasField("custom_config")) {

                    JSONObject configObj = new JSONObject(auditRow.getString("custom_config"));

                    if (configObj.has("sos")) {
                        showSos = configObj.getBoolean("sos");
                    }

                    if (configObj.has("lod")) {
                        showLod = configObj.getBoolean("lod");
                    }

                    if (configObj.has("stock")) {
                        showStock = configObj.getBoolean("stock");
                    }
                }
            } else if (auditRow.hasField("type") && type.equalsIgnoreCase("tertiary")) {

                // Tertiary audits show only the share column.
                hasClosing = false;
                showStock = true;
                showLod = false;
                showSos = false;
            }

            // Hide SOS and LOD when the checkpoint is tertiary, or when no planogram of the
            // retailer has a type other than tertiary
            if (checkpointId > 0) {
                OEDataRow checkpointRow = new PlanogramDB(mContext).select(checkpointId);
                if (checkpointRow != null && checkpointRow.hasField("type") &&
                        checkpointRow.getString("type").equalsIgnoreCase("tertiary")) {
                    showSos = false;
                    showLod = false;
                }
            } else {
                // Untyped planograms count as tertiary here, since only a typed non-tertiary one
                // breaks the check.
                List<OEDataRow> planogramList = new PlanogramDB(mContext).selectRaw("partner_id = " + retailerID);
                if (planogramList.size() > 0) {
                    boolean allTertiary = true;
                    for (OEDataRow planogramRow : planogramList) {
                        if (planogramRow.hasField("type") && !planogramRow.getString("type").equalsIgnoreCase("tertiary")) {
                            allTertiary = false;
                            break;
                        }
                    }
                    if (allTertiary) {
                        showSos = false;
                        showLod = false;
                    }
                }
            }

            LayoutInflater layoutInflaterResult = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myLayout = layoutInflaterResult.inflate(R.layout.custom_audit_summary_popup, null);

            Button cancelPopupButton = (Button) myLayout.findViewById(R.id.closeButton);

            final TextView volumeHeading = (TextView) myLayout.findViewById(R.id.volumeHeading);
            final TextView sosHeading = (TextView) myLayout.findViewById(R.id.sosHeading);
            final TextView lodHeading = (TextView) myLayout.findViewById(R.id.lodHeading);

            final TextView closingHeading = (TextView) myLayout.findViewById(R.id.closingHeading);
            final TextView inwardHeading = (TextView) myLayout.findViewById(R.id.inwardHeading);

            LinearLayout dataLayout = (LinearLayout) myLayout.findViewById(R.id.dataLayout);

            // The value column is headed "Share" here.
            volumeHeading.setText("Share");
            sosHeading.setText(LabelConfigModel.FrontFacing);
            lodHeading.setText(LabelConfigModel.LineOfDisplay);

            if (showStock) {
                volumeHeading.setVisibility(View.VISIBLE);
            } else {
                volumeHeading.setVisibility(View.GONE);
            }

            if (showLod) {
                lodHeading.setVisibility(View.VISIBLE);
            } else {
                lodHeading.setVisibility(View.GONE);
            }

            if (showSos) {
                sosHeading.setVisibility(View.VISIBLE);
            } else {
                sosHeading.setVisibility(View.GONE);
            }

            if (hasClosing) {
                closingHeading.setVisibility(View.VISIBLE);
                inwardHeading.setVisibility(View.VISIBLE);
            } else {
                closingHeading.setVisibility(View.GONE);
                inwardHeading.setVisibility(View.GONE);
            }

            // Full-screen popup filled with one card per category.
            final PopupWindow popupWindow = new PopupWindow(myLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);
            List<OEColumn> lineCols = new ArrayList<>();
            List<OEDataRow> lineRows = new ArrayList<>();
            Cursor lineCursor = null;

            if (allCheckpoints) {
                // Sums ms per category and template. Competitor lines without a template fall into
                // one group per category under a null template_id, and that group's competitor_id
                // and name come from one of its lines.
                lineCursor = new RetailAuditLineDB(mContext).RawQuery("select ral.categ_id,pc.name as categ_name,template_id,pt.name as template_name, sum(ms) as share, ral.competitor_id, rc.name as competitor_name from retail_audit_line ral " +
                        " left join product_category pc on pc.id = ral.categ_id " +
                        " left join product_template pt on pt.id = ral.template_id " +
                        " left join res_competitor rc on rc.id = ral.competitor_id " +
                        " where session_id = " + sessionId + " GROUP by ral.categ_id,template_id ");

                lineCols.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                lineCols.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));

                lineCols.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                lineCols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));

                lineCols.add(new OEColumn("share", "Share", BaseFields.varchar(128)));

                lineCols.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                lineCols.add(new OEColumn("competitor_name", "Competitor Name", BaseFields.varchar(128)));
            } else {
                String checkpointFilter = " and checkpoint_id = " + checkpointId;

                if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")) {
                    checkpointFilter = "";
                }

                lineCursor = new RetailAuditLineDB(mContext).RawQuery("select ral.categ_id,pc.name as categ_name,template_id,pt.name as template_name, sum(ms) as share, ral.competitor_id, rc.name as competitor_name from retail_audit_line ral " +
                        " left join product_category pc on pc.id = ral.categ_id " +
                        " left join product_template pt on pt.id = ral.template_id " +
                        " left join res_competitor rc on rc.id = ral.competitor_id " +
                        " where session_id = " + sessionId + checkpointFilter + " GROUP by ral.categ_id,template_id ");

                lineCols.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                lineCols.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));

                lineCols.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                lineCols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));

                lineCols.add(new OEColumn("share", "Share", BaseFields.varchar(128)));

                lineCols.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                lineCols.add(new OEColumn("competitor_name", "Competitor Name", BaseFields.varchar(128)));
            }

            new RetailAuditSessionDB(mContext).select(sessionId);

            // Every cursor row becomes one OEDataRow over the columns above.
            if (lineCursor.moveToFirst()) {

                do {

                    OEDataRow row = new OEDataRow();

                    for (OEColumn col : lineCols) {

                        row.put(col.getName(), retailAuditLineDB.createRowData(col, lineCursor));
                    }

                    lineRows.add(row);
                }
                while (lineCursor.moveToNext());
            }

            lineCursor.close();

            dataLayout.removeAllViews();

            // Group rows by category
            HashMap<Object, List<OEDataRow>> categWiseData = new HashMap<>();

            for (OEDataRow row : lineRows) {

                if (categWiseData.containsKey(row.getM2ORecord("categ_id").getID())) {
                    List<OEDataRow> catRows = categWiseData.get(row.getM2ORecord("categ_id").getID());
                    catRows.add(row);
                } else {
                    List<OEDataRow> catRows = new ArrayList<>();
                    catRows.add(row);
                    categWiseData.put(row.getM2ORecord("categ_id").getID(), catRows);
                }
            }

            Iterator<Map.Entry<Object, List<OEDataRow>>> iterator = categWiseData.entrySet().iterator();

            String prevCateg = "";
            int row = 0;

            while (iterator.hasNext()) {

                Map.Entry<Object, List<OEDataRow>> entry = iterator.next();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout categCardView = (LinearLayout) inflater.inflate(R.layout.smile_volume_categ_card, null);

                for (OEDataRow lineRow : entry.getValue()) {

                    // row counts across all cards so the popup's very first row always prints its
                    // category.
                    row++;

                    LayoutInflater inflaterResult = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout myLayoutResult = (LinearLayout) inflaterResult.inflate(R.layout.custom_audit_summary_list_item, null);

                    final TextView productName = (TextView) myLayoutResult.findViewById(R.id.productName);
                    final TextView volumeValue = (TextView) myLayoutResult.findViewById(R.id.volumeValue);
                    final TextView sosValue = (TextView) myLayoutResult.findViewById(R.id.sosValue);
                    final TextView lodValue = (TextView) myLayoutResult.findViewById(R.id.lodValue);

                    final TextView closingValue = (TextView) myLayoutResult.findViewById(R.id.closingValue);
                    final TextView inwardValue = (TextView) myLayoutResult.findViewById(R.id.inwardValue);

                    final TextView categoryName = (TextView) myLayoutResult.findViewById(R.id.categoryName);

                    if (showStock) {
                        volumeValue.setVisibility(View.VISIBLE);
                    } else {
                        volumeValue.setVisibility(View.GONE);
                    }

                    if (showLod) {
                        lodValue.setVisibility(View.VISIBLE);
                    } else {
                        lodValue.setVisibility(View.GONE);
                    }

                    if (showSos) {
                        sosValue.setVisibility(View.VISIBLE);
                    } else {
                        sosValue.setVisibility(View.GONE);
                    }

                    if (hasClosing) {
                        closingValue.setVisibility(View.VISIBLE);
                        inwardValue.setVisibility(View.VISIBLE);
                    } else {
                        closingValue.setVisibility(View.GONE);
                        inwardValue.setVisibility(View.GONE);
                    }


                    // Label is the template name, else the competitor's name, else empty.
                    productName.setText(lineRow.hasField("template_name") ? lineRow.getString("template_name") : (lineRow.hasField("competitor_name") ? lineRow.getString("competitor_name") : ""));

                    // Highlight competitor product names in a distinct color
                    if (lineRow.hasField("competitor_id")) {
                        productName.setTextColor(mContext.getResources().getColor(R.color.login));
                    } else {
                        productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }

                    // Summed share with a percent sign: lines with 12 and 8 on one template show
                    // "20%"; "0%" when absent.
                    if (lineRow.hasField("share")) {
                        volumeValue.setText(lineRow.getString("share") + "%");
                    } else {
                        volumeValue.setText("0%");
                    }

                    // Category heading on the popup's first row, then only when the category name
                    // changes, ignoring case.
                    if (row == 1) {
                        categoryName.setText(lineRow.getString("categ_name"));
                        prevCateg = lineRow.getString("categ_name");
                    } else if (prevCateg.equalsIgnoreCase(lineRow.getString("categ_name"))) {
                        categoryName.setVisibility(View.GONE);
                    } else {
                        categoryName.setText(lineRow.getString("categ_name"));
                        prevCateg = lineRow.getString("categ_name");

                        categoryName.setVisibility(View.VISIBLE);
                    }

                    LinearLayout.LayoutParams layoutParamsResult = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsResult.setMargins(8, 12, 8, 8);
                    myLayoutResult.setLayoutParams(layoutParamsResult);


                    categCardView.addView(myLayoutResult);

                }

                LinearLayout.LayoutParams layoutParamsResult = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsResult.setMargins(8, 12, 8, 8);
                categCardView.setLayoutParams(layoutParamsResult);

                dataLayout.addView(categCardView);

            }

            // Shown on the next pass of the drawer layout; closing or dismissing clears the dim.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });

            popupWindow.setFocusable(true);

            cancelPopupButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {

                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Full-screen stock popup for a session. With brand_or_product, own products (product_id > 0)
     * are aggregated per product and competitor products per comp_product_id over the whole
     * session, competitor rows after all own ones; otherwise the raw lines of one checkpoint, or
     * all lines for an outlet-level audit, are used. Rows go to
     * RetailerStockAuditSummaryProductAdapter with hasClosing.
     */
    private void showStockReport(final Context context, final int auditSessionId, final int checkpointId, boolean brand_or_product) {
        final PopupWindow popup;
        final View popupView;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.audit_summary, null);
            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Set up in its own try so a failure to build the popup returns early with a toast.
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
        } catch (Exception excp) {
            Toast.makeText(context, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            List<OEDataRow> dataRowsList = new ArrayList<>();
            if (brand_or_product) {
                List<OEColumn> auditSessionLineColumn = new ArrayList<>();
                String productQry = "", competitorQry = "";
                RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
                // Own products sorted by category sequence then product sequence, with sums,
                // maximum availability and per-product averages over distinct products.
                productQry = "select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, ral.product_id, variant_name, ral.name as name,  (sum(sos)/count(DISTINCT(product_id))) as sos, sum(ral.volume) as volume,sum(growth) as growth,(sum(ms)/count(DISTINCT(product_id))) as ms,  max(availability) as availability, priority,ral.competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count(DISTINCT(product_id))) as lod,  sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD from retail_audit_line ral left join product_product pp on ral.product_id = pp.id  left join product_category pc on ral.categ_id = pc.id  where product_id > 0 and session_id = " + auditSessionId + " group by product_id order by pc.sequence,pp.sequence";
                // Competitor products grouped per competitor product and sorted by category
                // sequence then competitor product sequence.
                competitorQry = "select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, ral.product_id, ral.variant_name, ral.name as name,  (sum(ral.sos)/count(DISTINCT(ral.product_id))) as sos, sum(ral.volume) as volume, sum(growth) as growth,(sum(ms)/count(DISTINCT(product_id))) as ms,  max(availability) as availability, priority,ral.competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count(DISTINCT(product_id))) as lod,  sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD from retail_audit_line ral left join competitor_product cp on ral.comp_product_id = cp.id  left join product_category pc on ral.categ_id = pc.id  where comp_product_id > 0 and session_id = " + auditSessionId + " group by comp_product_id order by pc.sequence,cp.sequence";
                Cursor productCursor = new RetailAuditLineDB(mContext).RawQuery(productQry);
                Cursor competitorCursor = new RetailAuditLineDB(mContext).RawQuery(competitorQry);
                auditSessionLineColumn.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
                auditSessionLineColumn.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
                auditSessionLineColumn.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1024));
                auditSessionLineColumn.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                auditSessionLineColumn.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                auditSessionLineColumn.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
                auditSessionLineColumn.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
                auditSessionLineColumn.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
                auditSessionLineColumn.add(new OEColumn("sos", "sos", BaseFields.integer()));
                auditSessionLineColumn.add(new OEColumn("volume", "Quantity", BaseFields.integer()));
                auditSessionLineColumn.add(new OEColumn("growth", "Growth", BaseFields.integer()));
                auditSessionLineColumn.add(new OEColumn("ms", "Market Share", BaseFields.integer()));
                auditSessionLineColumn.add(new OEColumn("priority", "Priority", BaseFields.integer()));
                auditSessionLineColumn.add(new OEColumn("availability", "Availability", BaseFields.integer()));
                auditSessionLineColumn.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                auditSessionLineColumn.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)), 1024));
                auditSessionLineColumn.add(new OEColumn("front_facing", "Front Facing", BaseFields.integer()));
                auditSessionLineColumn.add(new OEColumn("lod", "LOD", BaseFields.varchar(50)));
                auditSessionLineColumn.add(new OEColumn("lod_value", "LOD Value", BaseFields.varchar(50)));
                auditSessionLineColumn.add(new OEColumn("checkpoint_id", "checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
                auditSessionLineColumn.add(new OEColumn("checkpoint_name", "checkpoint ID", BaseFields.varchar(50)));
                auditSessionLineColumn.add(new OEColumn("checkpoint_type", "checkpoint ID", BaseFields.varchar(50)));
                auditSessionLineColumn.add(new OEColumn("closing_qty", "Closing Quantity", BaseFields.numeric()));
                auditSessionLineColumn.add(new OEColumn("inward_qty", "Inward Quantity", BaseFields.numeric()));
                auditSessionLineColumn.add(new OEColumn("avgLOD", "Average LOD", BaseFields.numeric()));

                // Both cursors fill the same list with the same columns, own products first.
                if (productCursor.moveToFirst()) {
                    do {
                        OEDataRow oeRow = new OEDataRow();
                        for (OEColumn dataColName : auditSessionLineColumn) {
                            oeRow.put(dataColName.getName(), auditLineDB.createRowData(dataColName, productCursor));
                        }
                        dataRowsList.add(oeRow);
                    } while (productCursor.moveToNext());
                }
                productCursor.close();
                if (competitorCursor.moveToFirst()) {
                    do {
                        OEDataRow oeRow = new OEDataRow();
                        for (OEColumn dataColName : auditSessionLineColumn) {
                            oeRow.put(dataColName.getName(), auditLineDB.createRowData(dataColName, competitorCursor));
                        }
                        dataRowsList.add(oeRow);
                    } while (competitorCursor.moveToNext());
                }
                competitorCursor.close();
            } else {
                // Raw lines for one checkpoint, or the whole session for an outlet-level audit.
                String check_point_query = " and checkpoint_id = " + checkpointId;
                if (retailerRow.hasField("type"))
                    if (retailerRow.getString("type").equalsIgnoreCase("outlet"))
                        check_point_query = "";
                dataRowsList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionId + check_point_query);
            }
            if (dataRowsList.size() > 0) {
                RecyclerView rvProductListView = (RecyclerView) popupView.findViewById(R.id.rvProductList);
                LinearLayout popUpLyt = (LinearLayout) popupView.findViewById(R.id.details_lyt);
                LinearLayout popUpProLyt = (LinearLayout) popupView.findViewById(R.id.products_lyt);

                CardView acardButtonSubmit = (CardView) popupView.findViewById(R.id.button_submit_summary_cardview);
                acardButtonSubmit.setVisibility(View.GONE);
                LinearLayout qtyHelpLyt = (LinearLayout) popupView.findViewById(R.id.system_qty_lyt);
                LinearLayout primaryHelpLyt = (LinearLayout) popupView.findViewById(R.id.primary_qty_lyt);
                LinearLayout reasonHelpLyt = (LinearLayout) popupView.findViewById(R.id.reason_lyt);
                TextView tvMandatory = (TextView) popupView.findViewById(R.id.mandatoryTxv);
                TextView tvSystemQty = (TextView) popupView.findViewById(R.id.tvSystemQty);
                TextView tvPrimary = (TextView) popupView.findViewById(R.id.tvPrimary);
                TextView tvAudit = (TextView) popupView.findViewById(R.id.tvAuditQty);
                // The quantity heading is "Quantity" for tertiary sessions and "Opening Quantity"
                // otherwise.
                OEDataRow retailAuditRow = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                if (retailAuditRow.hasField("type")) {
                    if (retailAuditRow.getString("type").equalsIgnoreCase("tertiary"))
                        tvAudit.setText("Quantity");
                    else
                        tvAudit.setText("Opening Quantity");
                } else
                    tvAudit.setText("Opening Quantity");
                // Net effect of the steps below: the reason and mandatory hints stay hidden, and
                // the inward and closing quantity hints are visible only with closing stock.
                qtyHelpLyt.setVisibility(View.GONE);
                primaryHelpLyt.setVisibility(View.GONE);
                reasonHelpLyt.setVisibility(View.GONE);
                tvMandatory.setVisibility(View.GONE);

                qtyHelpLyt.setVisibility(View.VISIBLE);
                tvSystemQty.setText("Inward Quantity");

                primaryHelpLyt.setVisibility(View.GONE);
                tvPrimary.setText("Closing Quantity");

                if (hasClosing) {
                    qtyHelpLyt.setVisibility(View.VISIBLE);
                    primaryHelpLyt.setVisibility(View.VISIBLE);
                } else {
                    qtyHelpLyt.setVisibility(View.GONE);
                    primaryHelpLyt.setVisibility(View.GONE);
                }
                RetailerStockAuditSummaryProductAdapter adapter = new RetailerStockAuditSummaryProductAdapter(mContext, dataRowsList, true, false, auditSession, hasClosing);
                rvProductListView.setAdapter(adapter);
                rvProductListView.setNestedScrollingEnabled(false);
                adapter.notifyDataSetChanged();
                rvProductListView.setLayoutManager(new LinearLayoutManager(mContext));
            } else {
                // With no rows a toast is shown, and the popup below is still displayed.
                Toast.makeText(mContext, "No Stock records to show.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        try {
            popup.setFocusable(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                }
            });
            // Dims the main frame and shows the popup on the next drawer layout pass.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    popup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (Exception exp) {
            Toast.makeText(context, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    // Shows the availability summary popup: rows are products grouped by category, columns are variants
    private void showAvailabilityReport(Context context, final int sessionID, final int periodID, boolean isTotal) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupCustomView = layoutInflater.inflate(R.layout.audit_summary_popup, null);
            // periodID carries a checkpoint id. isTotal aggregates all of the session's
            // own-product lines per product; otherwise the raw lines of that checkpoint, or all
            // lines for an outlet-level audit, are read. Competitor lines are excluded either way.
            final PopupWindow popupWindow = new PopupWindow(popupCustomView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            ImageView close = (ImageView) popupCustomView.findViewById(R.id.policypopup_close);

            TableView tableView = popupCustomView.findViewById(R.id.tableview);

            final TextView totalScore = popupCustomView.findViewById(R.id.scoreVal);
            final TextView heading = popupCustomView.findViewById(R.id.heading);

            RelativeLayout p1Layout = popupCustomView.findViewById(R.id.p1Layout);
            RelativeLayout p2Layout = popupCustomView.findViewById(R.id.p2Layout);
            RelativeLayout p3Layout = popupCustomView.findViewById(R.id.p3Layout);
            RelativeLayout p4Layout = popupCustomView.findViewById(R.id.p4Layout);
            RelativeLayout p5Layout = popupCustomView.findViewById(R.id.p5Layout);

            TextView p1Score = popupCustomView.findViewById(R.id.p1Score);
            TextView p2Score = popupCustomView.findViewById(R.id.p2Score);
            TextView p3Score = popupCustomView.findViewById(R.id.p3Score);
            TextView p4Score = popupCustomView.findViewById(R.id.p4Score);
            TextView p5Score = popupCustomView.findViewById(R.id.p5Score);

            TextView p1Label = popupCustomView.findViewById(R.id.p1Label);
            TextView p2Label = popupCustomView.findViewById(R.id.p2Label);
            TextView p3Label = popupCustomView.findViewById(R.id.p3Label);
            TextView p4Label = popupCustomView.findViewById(R.id.p4Label);
            TextView p5Label = popupCustomView.findViewById(R.id.p5Label);

            p1Label.setText(LabelConfigModel.p1);
            p2Label.setText(LabelConfigModel.p2);
            p3Label.setText(LabelConfigModel.p3);
            p4Label.setText(LabelConfigModel.p4);
            p5Label.setText(LabelConfigModel.p5);

            final TextView date = popupCustomView.findViewById(R.id.date);

            // The heading is the retailer's name.
            heading.setText(retailerRow.getString("name"));


            String query = "";

            if (!isTotal) {
                query = " and checkpoint_id = " + periodID;

                if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet")) {
                    query = "";
                }
            }

            List<OEDataRow> lines = new ArrayList<>();
            RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);
            List<OEColumn> lineCols = new ArrayList<>();
            Cursor linesCursor;

            if (isTotal) {
                // Aggregated per product like the stock report, plus the product's template, the
                // variant matched by name in product_attribute_value, the template's default_code
                // as template_name and the product's category with its sequence, 0 when the
                // category has none.
                linesCursor = new RetailAuditLineDB(mContext).RawQuery("select pc.name as categ_name,session_id,ral.brand_id as brand_id,ral.categ_id as categ_id,ral.template_id as template_id, product_id, variant_name, ral.name as name, " +
                        "                 (sum(sos)/count(DISTINCT(product_id))) as sos, sum(ral.volume) as volume,sum(growth) as growth,(sum(ms)/count(DISTINCT(product_id))) as ms, " +
                        "                         max(availability) as availability, priority,competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count(DISTINCT(product_id))) as lod, " +
                        "                         sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty, " +
                        "                         (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, pt.default_code as template_name, pp.categ_id, pc.name as category_name, coalesce(pc.sequence,0) as category_sequence from retail_audit_line ral " +
                        "left join product_attribute_value pav on pav.name = ral.variant_name " +
                        "left join product_product pp on pp.id = ral.product_id " +
                        "left join product_template pt on pt.id = pp.product_tmpl_id " +
                        "left join product_category pc on pc.id = pp.categ_id " +
                        " where" +
                        " (ral.competitor_id is null or ral.competitor_id = 0) " +
                        "and ral.session_id = " + sessionID + query + " group by ral.product_id order by pav.sequence, pc.sequence, pp.sequence, pp.categ_id");

                lineCols.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
                lineCols.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
                lineCols.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1024));
                lineCols.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                lineCols.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                lineCols.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
                lineCols.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
                lineCols.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
                lineCols.add(new OEColumn("sos", "sos", BaseFields.integer()));
                lineCols.add(new OEColumn("volume", "Quantity", BaseFields.integer()));
                lineCols.add(new OEColumn("growth", "Growth", BaseFields.integer()));
                lineCols.add(new OEColumn("ms", "Market Share", BaseFields.integer()));
                lineCols.add(new OEColumn("priority", "Priority", BaseFields.integer()));
                lineCols.add(new OEColumn("availability", "Availability", BaseFields.integer()));
                lineCols.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                lineCols.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)), 1024));
                lineCols.add(new OEColumn("front_facing", "Front Facing", BaseFields.integer()));
                lineCols.add(new OEColumn("lod", "LOD", BaseFields.varchar(50)));
                lineCols.add(new OEColumn("lod_value", "LOD Value", BaseFields.varchar(50)));
                lineCols.add(new OEColumn("checkpoint_id", "checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
                lineCols.add(new OEColumn("checkpoint_name", "checkpoint ID", BaseFields.varchar(50)));
                lineCols.add(new OEColumn("checkpoint_type", "checkpoint ID", BaseFields.varchar(50)));
                lineCols.add(new OEColumn("closing_qty", "Closing Quantity", BaseFields.numeric()));
                lineCols.add(new OEColumn("inward_qty", "Inward Quantity", BaseFields.numeric()));
                lineCols.add(new OEColumn("avgLOD", "Average LOD", BaseFields.numeric()));

            } else {
                linesCursor = new RetailAuditLineDB(mContext).RawQuery("select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, pt.default_code as template_name, pp.categ_id, pc.name as category_name, coalesce(pc.sequence,0) as category_sequence from retail_audit_line ral " +
                        "left join product_attribute_value pav on pav.name = ral.variant_name " +
                        "left join product_product pp on pp.id = ral.product_id " +
                        "left join product_template pt on pt.id = pp.product_tmpl_id " +
                        "left join product_category pc on pc.id = pp.categ_id " +
                        " where" +
                        " (ral.competitor_id is null or ral.competitor_id = 0) " +
                        "and ral.session_id = " + sessionID + query + " order by pav.sequence, pc.sequence, pp.sequence, pp.categ_id");

                lineCols.addAll(retailAuditLineDB.getModelColumns());
                lineCols.addAll(retailAuditLineDB.getDefaultCols());
            }

            // Appended after the query's columns, so these names are read a second time with text
            // types.
            lineCols.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("category_sequence", "Category Sequence", BaseFields.varchar(128)));

            if (linesCursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : lineCols) {
                        Object rowData = retailAuditLineDB.createRowData(col, linesCursor);
                        row.put(col.getName(), rowData);
                    }
                    lines.add(row);
                } while (linesCursor.moveToNext());
            }

            linesCursor.close();

            OEDataRow sessionRow = new RetailAuditSessionDB(mContext).select(sessionID);

            // Overall score rounded with a percent sign; the P1 to P5 boxes read the stock section
            // of score_json when it exists, and a missing priority hides its box.
            if (sessionRow.hasField("score")) {
                totalScore.setText(MathHelper.roundConfig(sessionRow.getString("score")) + "%");
            } else totalScore.setText("0" + "%");

            if (sessionRow.hasField("score_json")) {
                JSONObject jsonObject = new JSONObject(sessionRow.getString("score_json"));
                if (jsonObject.has("stock")) {
                    jsonObject = new JSONObject(jsonObject.getString("stock"));
                }

                if (jsonObject.has("P5")) {
                    p5Score.setText(MathHelper.roundConfig(jsonObject.getString("P5")) + "%");
                } else p5Layout.setVisibility(View.GONE);

                if (jsonObject.has("P4")) {
                    p4Score.setText(MathHelper.roundConfig(jsonObject.getString("P4")) + "%");
                } else p4Layout.setVisibility(View.GONE);

                if (jsonObject.has("P3")) {
                    p3Score.setText(MathHelper.roundConfig(jsonObject.getString("P3")) + "%");
                } else p3Layout.setVisibility(View.GONE);

                if (jsonObject.has("P2")) {
                    p2Score.setText(MathHelper.roundConfig(jsonObject.getString("P2")) + "%");
                } else p2Layout.setVisibility(View.GONE);

                if (jsonObject.has("P1")) {
                    p1Score.setText(MathHelper.roundConfig(jsonObject.getString("P1")) + "%");
                } else p1Layout.setVisibility(View.GONE);
            }

            // The session date as a display day.
            date.setText(OEDate.getDisplayDay(sessionRow.getString("date")));

            List<String> variantList = new ArrayList<>();
            List<String> backgroundColor = new ArrayList<>();
            List<Integer> typeList = new ArrayList<>();
            List<String> products = new ArrayList<>();
            List<Integer> categories = new ArrayList<>();

            Map<Integer, List<OEDataRow>> categSequenceLineMap = new HashMap<>();

            // Collects variant names in first-seen order ("Default" when missing) and groups lines
            // by category_sequence.
            if (lines.size() > 0) {
                for (OEDataRow rr : lines) {
                    String variantName = "Default";
                    if (rr.hasField("variant_name")) {
                        variantName = rr.getString("variant_name");
                    }

                    if (!variantList.contains(variantName)) variantList.add(variantName);

                    if (rr.hasField("category_sequence")) {
                        if (categSequenceLineMap.containsKey(rr.getInt("category_sequence"))) {
                            List<OEDataRow> rowList = categSequenceLineMap.get(rr.getInt("category_sequence"));
                            rowList.add(rr);
                        } else {
                            List<OEDataRow> rowList = new ArrayList<>();
                            rowList.add(rr);
                            categSequenceLineMap.put(rr.getInt("category_sequence"), rowList);
                        }
                    }
                }
            }


            // TreeMap sorts the groups by ascending category_sequence before the rows are built.
            TreeMap<Integer, List<OEDataRow>> sortedMap = new TreeMap<>();
            sortedMap.putAll(categSequenceLineMap);

            List<OEDataRow> sortedList = new ArrayList<>();

            for (Map.Entry entry : sortedMap.entrySet()) {
                sortedList.addAll((List<OEDataRow>) entry.getValue());
            }

            // Row list: a header row with id "0", type 0 and the category name before the first
            // product of each new category, then one row per template with type 1, labelled by
            // template_name or else name. Repeated templates are skipped.
            if (sortedList.size() > 0) {
                for (OEDataRow brand : sortedList) {
                    if (brand.hasField("categ_id")) {
                        if (!products.contains(brand.getString("template_id"))) {
                            // a category header row (id "0", type 0) precedes the first product of each category
                            if (!categories.contains(brand.getInt("categ_id"))) {
                                categories.add(brand.getInt("categ_id"));
                                products.add("0");
                                backgroundColor.add(brand.getString("category_name"));
                                typeList.add(0);
                            }
                            products.add(brand.getString("template_id"));
                            if (brand.hasField("template_name"))
                                backgroundColor.add(brand.getString("template_name"));
                            else backgroundColor.add(brand.getString("name"));

                            typeList.add(1);
                        }
                    }
                }

                // Cell [row][variant] takes availability and priority from the first line whose
                // template id and variant name match, ignoring case, so "Default" matches lines
                // without a variant. Lines (T1, Red, available, priority 2) and (T1, no variant,
                // unavailable) give columns [Red, Default] and cells 1/2 and 0/0 for T1.
                List<List<Cell>> cellList = new ArrayList<>();
                for (int i = 0; i < products.size(); i++) {
                    List<Cell> row = new ArrayList<>();
                    for (int j = 0; j < variantList.size(); j++) {
                        String v = "";
                        int priority = 0;
                        for (OEDataRow line : lines) {

                            String vName = "default";

                            if (line.hasField("variant_name"))
                                vName = line.getString("variant_name");

                            if (line.getString("template_id").equalsIgnoreCase(products.get(i)) && vName.equalsIgnoreCase(variantList.get(j))) {
                                v = line.getString("availability");
                                if (line.hasField("priority"))
                                    priority = line.getInt("priority");
                                break;
                            }
                        }
                        // Unmatched cells, including header rows unless a line's template_id reads
                        // "0", stay blank with priority 0.
                        row.add(new Cell("" + j, v, priority, true, null));
                    }
                    cellList.add(row);
                }

                // The row labels, row types, variant columns, row ids and cells are handed to the
                // table model.
                TableViewModel tableViewModel = new TableViewModel(mContext, backgroundColor, typeList, variantList, products, cellList, false);
                final TableViewAdapter tableViewAdapter = new TableViewAdapter(mContext, tableViewModel, "Products", "");
                tableView.setAdapter(tableViewAdapter);
                tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), cellList);

                final PopupWindow finalPopupWindow = popupWindow;
                new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        finalPopupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                    }
                });
            } else {
                // No rows: the popup is dismissed unshown, the dim cleared and an alert shown.
                popupWindow.dismiss();
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
            }

            popupWindow.setFocusable(true);
            final PopupWindow finalPopupWindow = popupWindow;
            close.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    finalPopupWindow.dismiss();
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    finalPopupWindow.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each own-product line of a session into RetailerProductStockDB under master ID:
     * product, checkpoint (or null), quantity from volume, inward quantity from today's orders,
     * list price, unit and priority, dated today. uom_json stores the opening quantity under the
     * unit name: unit "Box" and volume 4 give {"opening":{"Box":4}}. Any failure stops the loop
     * and is printed.
     */
    private void createStockLines(long ID, int sessionId) {
        try {
            List<OEDataRow> lines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + sessionId);

            for (OEDataRow row : lines) {
                if (!row.hasField("competitor_id")) {

                    OEValues values = new OEValues();

                    values.put("retailer_id", bundle.getInt("retailer_id"));
                    values.put("master_id", ID);
                    values.put("product_id", row.getM2ORecord("product_id").getValue());

                    if (row.hasField("checkpoint_id"))
                        values.put("checkpoint_id", row.getM2ORecord("checkpoint_id").getValue());
                    else values.put("checkpoint_id", null);

                    if (row.hasField("volume"))
                        values.put("quantity", row.getInt("volume"));

                    OEDataRow proRow = new ProductsDB(mContext).select(row.getM2ORecord("product_id").getID());

                    // Computed before the null check on proRow; a null product makes
                    // updateInwardValue return 0.
                    values.put("inward_qty", updateInwardValue(proRow));

                    if (proRow != null) {

                        if (proRow.hasField("lst_price"))
                            values.put("unit_price", proRow.getDouble("lst_price"));

                        if (proRow.hasField("uom_id")) {
                            values.put("uom_id", proRow.getM2ORecord("uom_id").getID());
                            OEDataRow uomRow = new ProductUomDB(mContext).select(proRow.getM2ORecord("uom_id").getID());

                            JSONObject json = new JSONObject();

                            JSONObject overAllObject = new JSONObject();
                            overAllObject.put(uomRow.getString("name"), row.getInt("volume"));
                            json.put("opening", overAllObject);

                            values.put("uom_json", json.toString());
                        }

                    }

                    if (row.hasField("priority"))
                        values.put("priority", row.getInt("priority"));

                    values.put("stock_date", OEDate.getLocalDay());

                    new RetailerProductStockDB(mContext).create(values);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums this product's quantity over the retailer's orders dated today. A line in the product's
     * own unit counts as ordered; another unit is multiplied by that unit's factor_inv, so 2 in a
     * unit with factor_inv 12 adds 24. Values are read as ints; units without factor_inv add 0,
     * and any exception returns 0.
     */
    private int updateInwardValue(OEDataRow row) {
        try {
            int value = 0;
            // strftime reduces date_order to YYYY-MM-DD so it compares with the local day string.
            for (OEDataRow orderRow : new OrdersDB(mContext).selectRaw("partner_id = " + retailerID + " and strftime('%Y-%m-%d',date_order) = '" + OEDate.getLocalDay() + "'")) {
                List<OEDataRow> lines = new OrderItemDB(mContext).selectRaw("order_id = " + orderRow.getInt("id") + " and product_id = " + row.getInt("id"));

                for (OEDataRow line : lines) {
                    int quantity = 0;
                    if (row.hasField("uom_id") && row.getM2ORecord("uom_id").getID() == line.getM2ORecord("product_uom").getID()) {
                        quantity = line.getInt("product_uom_qty");
                    } else {
                        // convert the ordered quantity into the product's unit of measure
                        OEDataRow uomRow = line.getM2ORecord("product_uom").browse();
                        if (uomRow.hasField("factor_inv")) {
                            quantity = line.getInt("product_uom_qty") * uomRow.getInt("factor_inv");
                        }
                    }
                    value = value + quantity;
                }
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the session for this audit, outlet and today's local day, reusing the first match so
     * repeated starts on one day share a session; otherwise creates a draft with user, territory,
     * month period and zero score. Custom audits also copy custom_config and its stock, sos and
     * lod flags (false when absent) into has_stock, has_sod and has_lod. Returns 0 on any error.
     */
    private long createRetailerStockSession(int territoryID) {
        long sessionID = 0;
        try {
            List<OEDataRow> rows = new RetailAuditSessionDB(mContext).selectRaw("audit_id = " + bundle.getInt("audit_id") + " and outlet_id = " + bundle.getInt("retailer_id") + " and start_date = '" + OEDate.getLocalDay() + "'");

            if (rows.size() > 0) {
                sessionID = rows.get(0).getInt("id");
            } else {
                OEValues values = new OEValues();

                values.put("audit_id", bundle.getInt("audit_id"));
                values.put("outlet_id", bundle.getInt("retailer_id"));
                values.put("user_id", OEUser.current(mContext).getUserId());
                values.put("start_date", OEDate.getLocalDay());
                values.put("type", bundle.getString("audit_type"));
                values.put("score", 0);
                values.put("comments", "");
                values.put("is_adherent", false);
                values.put("reason_id", 0);
                values.put("status", "draft");
                values.put("territory_id", territoryID);
                values.put("period_id", JcPeriodDB.getMonthPeriodId(mContext));

                if (bundle.containsKey("audit_id")) {
                    OEDataRow auditRow = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));

                    if (bundle.containsKey("audit_type")) {

                        boolean hasStock = false, hasSos = false, hasLod = false;

                        if (bundle.getString("audit_type").equalsIgnoreCase("custom") && auditRow.hasField("custom_config")) {
                            values.put("custom_config", auditRow.getString("custom_config"));
                            JSONObject configJson = new JSONObject(auditRow.getString("custom_config"));

                            if (configJson.has("sos")) hasSos = configJson.getBoolean("sos");
                            if (configJson.has("lod")) hasLod = configJson.getBoolean("lod");
                            if (configJson.has("stock")) hasStock = configJson.getBoolean("stock");
                            values.put("has_stock", hasStock);
                            values.put("has_sod", hasSos);
                            values.put("has_lod", hasLod);
                        }

                    }
                }

                // create returns the new row's id.
                sessionID = new RetailAuditSessionDB(mContext).create(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sessionID = 0;
        }
        return sessionID;
    }

    /**
     * Model the base fragment receives for this screen.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new AuditMasterDB(context);
    }

    /**
     * Percentage of distinct products with at least one available line: each product counts once
     * in the total and is available when any of its lines has availability 1. Integer division
     * truncates, so 2 of 3 gives 200/3 = 66. Lines without a product are ignored; with no products
     * the division throws, is printed, and the score stays 0 before MathHelper.roundConfig.
     */
    private double fetchSessionScore(int session_id){
        double score = 0;

        try{
            HashMap<Integer,Boolean> hasProduct = new HashMap<>();
            HashMap<Integer,Boolean> isProductChecked = new HashMap<>();
            int available_count = 0;
            int total_products = 0;
            RetailAuditLineDB lineDB = new RetailAuditLineDB(mContext);
            List<OEDataRow> lineDBs = lineDB.selectRaw("session_id = "+session_id);
            for(OEDataRow line : lineDBs){
                if(line.hasField("product_id")){
                    int product_id = line.getM2ORecord("product_id").getID();
                    if(hasProduct.containsKey(product_id) == false){
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            hasProduct.put(product_id,true);
                            available_count++;
                        }
                    }

                    if(isProductChecked.containsKey(product_id) == false){
                        isProductChecked.put(product_id,true);
                        total_products++;
                    }
                }
            }

            score = (available_count * 100) / total_products;
        }catch (Exception e){
            e.printStackTrace();
        }

        String _formated = score+"";
        return MathHelper.roundConfig(_formated).doubleValue();
    }

    /**
     * Builds the session score JSON stored on submit: stock (distinct-product and per-priority
     * availability), sod and lod (averages of sos and lod_value), outofstock (products not
     * available) and weight and volume totals from product weight or volume times line volume and
     * closing_qty. It also resets and recounts the p*Count fields.
     */
    private JSONObject fetchScoreJSONObj(int session_id){
        JSONObject scoreObj = new JSONObject();
        JSONObject stockScoreObj = new JSONObject();
        JSONObject outOfStockObj = new JSONObject();
        JSONObject lodScoreObj = new JSONObject();
        JSONObject sodScoreObj = new JSONObject();

        p5Count = 0;
        p4Count = 0;
        p3Count = 0;
        p2Count = 0;
        p1Count = 0;

        try{
            double total_weight = 0.0,total_volume = 0.0,closing_weight = 0.0,closing_volume = 0.0;
            int sos_value = 0, lod_value = 0;

            HashMap<Integer,Boolean> hasProduct = new HashMap<>();
            HashMap<Integer,Boolean> isProductChecked = new HashMap<>();
            int total_score = 0, available_score = 0;
            int p5_available = 0;
            int p5_sos = 0, p5_stock = 0;
            int p4_available = 0;
            int p4_sos = 0, p4_stock = 0;
            int p3_available = 0;
            int p3_sos = 0, p3_stock = 0;
            int p2_available = 0;
            int p2_sos = 0, p2_stock = 0;
            int p1_available = 0;
            int p1_sos = 0, p1_stock = 0;

            RetailAuditLineDB lineDB = new RetailAuditLineDB(mContext);
            List<OEDataRow> lineDBs = lineDB.selectRaw("session_id = "+session_id);
            for(OEDataRow line : lineDBs){

                if(line.hasField("product_id")){
                    int product_id = line.getM2ORecord("product_id").getID();
                    if(hasProduct.containsKey(product_id) == false){
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            hasProduct.put(product_id,true);
                            available_score++;
                        }
                    }

                    if(isProductChecked.containsKey(product_id) == false){
                        isProductChecked.put(product_id,true);
                        total_score++;
                    }

                    // Each product line looks up its product to weight the opening and closing
                    // quantities; products without a positive weight or volume add nothing.
                    ProductsDB productDB = new ProductsDB(mContext);
                    OEDataRow productRow = productDB.select(product_id);

                    if(productRow != null){
                        if(productRow.hasField("weight")){
                            if(productRow.getDouble("weight") > 0){
                                total_weight += (productRow.getDouble("weight")*line.getInt("volume"));
                                if(line.hasField("closing_qty"))
                                    closing_weight += (productRow.getDouble("weight")*line.getInt("closing_qty"));
                            }
                        }
                        if(productRow.hasField("volume")){
                            if(productRow.getDouble("volume") > 0){
                                total_volume += (productRow.getDouble("volume")*line.getInt("volume"));
                                if(line.hasField("closing_qty"))
                                    closing_volume += (productRow.getDouble("volume")*line.getInt("closing_qty"));
                            }
                        }
                    }
                }

                // sos and lod_value are summed over every line, competitor lines included, and
                // later divided by the total line count.
                if(line.hasField("sos") && line.getInt("sos") > 0){
                    sos_value += line.getInt("sos");
                }
                if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                    lod_value += line.getInt("lod_value");
                }

                // Priority counts are per line, not per product, so one product on two lines
                // counts twice in its priority.
                if(line.hasField("priority")){
                    if(line.getInt("priority") == 5){
                        p5Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p5_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p5_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p5_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 4){
                        p4Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p4_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p4_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p4_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 3){
                        p3Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p3_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p3_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p3_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 2){
                        p2Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p2_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p2_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p2_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 1){
                        p1Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p1_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p1_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p1_stock += line.getInt("lod_value");
                        }
                    }
                }
            }

            // Lines A available priority 1 sos 40, A unavailable priority 1 sos 20, B unavailable
            // priority 2, and a competitor line with sos 30 and lod_value 2 give stock 100/2 = 50,
            // sod 90/4 = 22, lod 2/4 = 0, outofstock 1, P1 50 and P2 0. With no lines this
            // division throws and an empty object is returned.
            stockScoreObj.put("score",((available_score * 100) / total_score));
            lodScoreObj.put("score",lod_value / lineDBs.size());
            sodScoreObj.put("score",sos_value / lineDBs.size());
            outOfStockObj.put("score",total_score - available_score);

            // Per-priority entries exist only for priorities that have lines: stock as a truncated
            // percentage, lod and sod as truncated averages.
            if(p5Count > 0){
                stockScoreObj.put("P5",((p5_available * 100) / p5Count));
                lodScoreObj.put("P5",(p5_stock / p5Count));
                sodScoreObj.put("P5",(p5_sos / p5Count));
            }
            if(p4Count > 0){
                stockScoreObj.put("P4",((p4_available * 100) / p4Count));
                lodScoreObj.put("P4",(p4_stock / p4Count));
                sodScoreObj.put("P4",(p4_sos / p4Count));
            }
            if(p3Count > 0){
                stockScoreObj.put("P3",((p3_available * 100) / p3Count));
                lodScoreObj.put("P3",(p3_stock / p3Count));
                sodScoreObj.put("P3",(p3_sos / p3Count));
            }
            if(p2Count > 0){
                stockScoreObj.put("P2",((p2_available * 100) / p2Count));
                lodScoreObj.put("P2",(p2_stock / p2Count));
                sodScoreObj.put("P2",(p2_sos / p2Count));
            }
            if(p1Count > 0){
                stockScoreObj.put("P1",((p1_available * 100) / p1Count));
                lodScoreObj.put("P1",(p1_stock / p1Count));
                sodScoreObj.put("P1",(p1_sos / p1Count));
            }

            // The totals are stored even when zero; refreshUI shows each only when above zero.
            scoreObj.put("stock",stockScoreObj);
            scoreObj.put("sod",sodScoreObj);
            scoreObj.put("lod",lodScoreObj);
            scoreObj.put("outofstock",outOfStockObj);
            scoreObj.put("total_weight",total_weight);
            scoreObj.put("total_volume",total_volume);
            scoreObj.put("total_closing_weight",closing_weight);
            scoreObj.put("total_closing_volume",closing_volume);
        }catch (Exception e){
            e.printStackTrace();
        }

        return scoreObj;
    }

    /**
     * Like fetchScoreJSONObj for one checkpoint's lines, without out-of-stock or totals, and
     * availability is counted per line rather than per distinct product: 3 available of 4 lines
     * give 75. It also resets and recounts the p*Count fields; with no lines it returns an empty
     * object.
     */
    private JSONObject fetchPlanogramScoreJSONObj(int session_id,int checkpoint_id){
        JSONObject scoreObj = new JSONObject();
        JSONObject stockScoreObj = new JSONObject();
        JSONObject lodScoreObj = new JSONObject();
        JSONObject sodScoreObj = new JSONObject();

        p5Count = 0;
        p4Count = 0;
        p3Count = 0;
        p2Count = 0;
        p1Count = 0;

        try{
            int sos_value = 0, lod_value = 0;

            int available_score = 0;
            int p5_available = 0;
            int p5_sos = 0, p5_stock = 0;
            int p4_available = 0;
            int p4_sos = 0, p4_stock = 0;
            int p3_available = 0;
            int p3_sos = 0, p3_stock = 0;
            int p2_available = 0;
            int p2_sos = 0, p2_stock = 0;
            int p1_available = 0;
            int p1_sos = 0, p1_stock = 0;

            RetailAuditLineDB lineDB = new RetailAuditLineDB(mContext);
            List<OEDataRow> lineDBs = lineDB.selectRaw("session_id = "+session_id +" and checkpoint_id = "+checkpoint_id);
            for(OEDataRow line : lineDBs){

                if(line.hasField("availability") && line.getInt("availability") == 1){
                    available_score++;
                }

                if(line.hasField("sos") && line.getInt("sos") > 0){
                    sos_value += line.getInt("sos");
                }
                if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                    lod_value += line.getInt("lod_value");
                }

                if(line.hasField("priority")){
                    if(line.getInt("priority") == 5){
                        p5Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p5_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p5_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p5_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 4){
                        p4Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p4_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p4_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p4_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 3){
                        p3Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p3_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p3_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p3_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 2){
                        p2Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p2_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p2_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p2_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 1){
                        p1Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p1_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p1_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p1_stock += line.getInt("lod_value");
                        }
                    }
                }
            }

            stockScoreObj.put("score",((available_score * 100) / lineDBs.size()));
            lodScoreObj.put("score",lod_value / lineDBs.size());
            sodScoreObj.put("score",sos_value / lineDBs.size());

            if(p5Count > 0){
                stockScoreObj.put("P5",((p5_available * 100) / p5Count));
                lodScoreObj.put("P5",(p5_stock / p5Count));
                sodScoreObj.put("P5",(p5_sos / p5Count));
            }
            if(p4Count > 0){
                stockScoreObj.put("P4",((p4_available * 100) / p4Count));
                lodScoreObj.put("P4",(p4_stock / p4Count));
                sodScoreObj.put("P4",(p4_sos / p4Count));
            }
            if(p3Count > 0){
                stockScoreObj.put("P3",((p3_available * 100) / p3Count));
                lodScoreObj.put("P3",(p3_stock / p3Count));
                sodScoreObj.put("P3",(p3_sos / p3Count));
            }
            if(p2Count > 0){
                stockScoreObj.put("P2",((p2_available * 100) / p2Count));
                lodScoreObj.put("P2",(p2_stock / p2Count));
                sodScoreObj.put("P2",(p2_sos / p2Count));
            }
            if(p1Count > 0){
                stockScoreObj.put("P1",((p1_available * 100) / p1Count));
                lodScoreObj.put("P1",(p1_stock / p1Count));
                sodScoreObj.put("P1",(p1_sos / p1Count));
            }

            scoreObj.put("stock",stockScoreObj);
            scoreObj.put("sod",sodScoreObj);
            scoreObj.put("lod",lodScoreObj);
        }catch (Exception e){
            e.printStackTrace();
        }

        return scoreObj;
    }

    /**
     * Copies the first pricelist item for the row's product_id into the row and returns the same
     * row. A match sets old_lst_price (the row's lst_price or 0), percent and final price, margin
     * values, hide, extra_margin, fixed_cost (0 when absent) and pricelist_name.
     */
    private OEDataRow MergePricelistValues(OEDataRow productRow,OEDataRow priceListRow){
        try{
            if(priceListRow.hasField("p_mode")){
                priceListRow.getString("p_mode");
            }

            PricelistItemDB pricelistItemDB = new PricelistItemDB(mContext);
            // Items are read once per call, so a list of N products runs N queries over the same
            // pricelist.
            List<OEDataRow> priceListItemRows = pricelistItemDB.selectRaw("pricelist_id = "+priceListRow.getInt("id"));

            boolean found_price = false;

            for(OEDataRow priceListItemRow : priceListItemRows){
                try{
                    if(priceListItemRow.hasField("product_id")){
                        if(priceListItemRow.getM2ORecord("product_id").getID() == productRow.getInt("product_id")){
                            // A matching item counts as found even if copying its values fails
                            found_price = true;

                            ProductsDB productsDB = new ProductsDB(mContext);
                            productsDB.select(productRow.getInt("product_id").intValue());

                            double old_list_price = 0;
                            // Rows built from the territory query carry only id and priority
                            // columns, so for them old_lst_price is 0.
                            if(productRow.hasField("lst_price"))
                                old_list_price = productRow.getDouble("lst_price");
                            productRow.put("old_lst_price",old_list_price);

                            productRow.put("percent_price", priceListItemRow.getDouble("percent_price"));
                            productRow.put("final_price", priceListItemRow.getDouble("final_price"));

                            productRow.put("margin_variable", priceListItemRow.getBoolean("margin_variable"));
                            productRow.put("price_min_margin", priceListItemRow.getDouble("price_min_margin"));
                            productRow.put("price_max_margin", priceListItemRow.getDouble("price_max_margin"));

                            productRow.put("hide", priceListItemRow.getBoolean("hide"));

                            if(priceListItemRow.hasField("extra_margin"))
                                productRow.put("extra_margin", priceListItemRow.getDouble("extra_margin"));
                            if(priceListItemRow.hasField("fixed_cost"))
                                productRow.put("fixed_cost", priceListItemRow.getDouble("fixed_cost"));
                            else
                                productRow.put("fixed_cost", 0);

                            productRow.put("pricelist_name", priceListRow.getString("name"));
                            break;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            /**
             * When no pricelist item matched, apply the pricelist's
             * hide flag and fall back to the row's own price.
             */
            if(found_price == false){
                if(priceListRow.hasField("hide_products"))
                    if(priceListRow.getBoolean("hide_products"))
                        productRow.put("hide", true);

                if(productRow.hasField("price") && productRow.getDouble("price") > 0){
                    productRow.put("lst_price", productRow.getDouble("price"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return productRow;
    }

    /**
     * This screen adds no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Starts the external audit only when the arguments hold a positive retailer_id, a non-empty
     * session mid and a positive audit_id and the session is draft, started or paused. It opens a
     * view intent, optionally records a check-in, marks the session started with user, date and
     * any missing territory or period, uploads, then finishes the main activity and exits the
     * process.
     */
    public void launchTraxAudit(OEDataRow auditRow) throws Exception {
        try{
            if(bundle.containsKey("retailer_id") && bundle.containsKey("audit_session_mid")){
                if(bundle.getInt("retailer_id") > 0 && !bundle.getString("audit_session_mid").equalsIgnoreCase("")){

                    RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
                    OEDataRow sessionRow = auditSessionDB.select(bundle.getString("audit_session_mid"));

                    if(bundle.containsKey("audit_id") && bundle.getInt("audit_id") > 0){
                        if(sessionRow.hasField("status") && (sessionRow.getString("status").equalsIgnoreCase("draft") ||
                                sessionRow.getString("status").equalsIgnoreCase("started") || sessionRow.getString("status").equalsIgnoreCase("paused"))){

                            try{
                                String packageName=  "com.traxretail.traxretail";
                                String schemeURL= "://";
                                String method = "startSession";
                                String storeNumberKey = "storeNumber";
                                String callbackKey= "callbackUrl";
                                String clientSessionIDKey = "clientSessionID";
                                // For session id 12 and retailer code R1 the URI is
                                // <package>://startSession?clientSessionID=12&storeNumber=R1&callbackUrl=com.renroza.salesdiary.
                                String fetchURL  = packageName + schemeURL + method;
                                fetchURL += "?" + clientSessionIDKey + "="+sessionRow.getInt("id")+"&";
                                fetchURL += storeNumberKey + "="+retailerRow.getString("code")+"&";
                                fetchURL += callbackKey + "=com.renroza.salesdiary";

                                // ACTION_VIEW hands the URI to an app registered for its scheme;
                                // if none exists startActivity throws and the inner catch shows a
                                // toast.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(fetchURL));
                                startActivity(intent);

                                // With feature_create_activity_trax_start installed, a check-in is
                                // recorded using the audit master's name.
                                if(ModulesConfig.IsInstalled("feature_create_activity_trax_start",mContext)){
                                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                                    beatOrdersDB.CreateCheckIn("Trax Audit",bundle.getInt("retailer_id"),0,0,"Trax Audit",1,auditRow.getString("name"),"Trax Audit Started.","",unscheduled_visit,visit_id);
                                }

                                OEValues values = new OEValues();
                                values.put("status","started");
                                // territory_id comes from the retailer only when the session lacks
                                // one; period_id is set to the month period only when missing.
                                if(!sessionRow.hasField("territory_id") && retailerRow != null && retailerRow.hasField("territory_id"))
                                    values.put("territory_id",retailerRow.getM2ORecord("territory_id").getID());
                                if(!sessionRow.hasField("period_id"))
                                    values.put("period_id",JcPeriodDB.getMonthPeriodId(mContext));
                                values.put("user_id", OEUser.current(mContext).getUserId());
                                values.put("date",OEDate.getDate());

                                auditSessionDB.update(values,sessionRow.getInt("id").intValue());

                                /** Update Server */
                                PerformAsyncTask(mContext, "Updating this audit...", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        RetailerAuditService.performUpload(mContext);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // After the upload the main activity is finished and
                                        // System.exit(0) ends the process.
                                        new AppScope(mContext).main().finish();
                                        System.exit(0);
                                        return null;
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                                Toast.makeText(mContext, "Failed to Launch TRAX App", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            // Other statuses only change the caption and make a tap on it show a
                            // toast.
                            button_txv.setText("TRAX SESSION STARTED");
                            button_txv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Toast.makeText(mContext,"Trax session has been started already..",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }else{
                        ShowAlertDialog(mContext,"No Audit Master.","No Audit Master available. Check Configuration or contact support team.");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to Start TRAX Audit", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fixed title for this screen.
     */
    @Override
    protected String setFragmentTitle() {
        return "Retailer Stock Audit";
    }

}
