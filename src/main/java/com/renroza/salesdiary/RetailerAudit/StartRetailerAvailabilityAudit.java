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

/**
 * Retailer availability audit screen: binds widgets, labels the score sections and offers
 * the sync menu action while the audit is still open.
 */
public class StartRetailerAvailabilityAudit extends BaseFragment {

    TextView distributor_name, stock_audit_name, stock_audit_date, territory_name, button_txv;

    LinearLayout p1Layout, p2Layout, p3Layout, p4Layout, p5Layout;
    LinearLayout secondaryLayout, primaryLayout, descLayout, impInforLayout, stockValueLayout;
    LinearLayout currentAuditSplit, btn_start_audit, btn_cancel_audit, reportsLayout, planogramListParentLayout;
    LinearLayout auditDetailsLayout, previousAuditLayout, currentAuditLayout, currentTotalWeight,
            currentTotalClosingWeight, currentTotalVolume, currentTotalClosingVolume, currentStockParent;
    LinearLayout currentLODParent, currentSODParent, currentOutOfStockParent, previousStockParent, previousLODParent,
            previousSODParent, previousOutOfStockParent;

    TextView descTv, score, prevAuditDate, currentTotalWeightValue, currentTotalClosingWeightValue,
            currentTotalVolumeValue, currentTotalClosingVolumeValue;
    TextView currentStockScore, previousStockScore, currentLODValue, previousLODValue, currentSODValue,
            previousSODValue, currentOutOfStockValue, previousOutOfStockValue;

    Button summary, report;

    Bundle bundle;
    RelativeLayout currentSplitP1, currentSplitP2, currentSplitP3, currentSplitP4, currentSplitP5;
    TextView p1Score, p1Label, p1Label1, p2Score, p2Label, p2Label1, p3Score, p3Label, p3Label1,
            p4Score, p4Label, p4Label1, p5Score, p5Label, p5Label1, p1CountTV, p2CountTV, p3CountTV, p4CountTV, p5CountTV;
    int p1Count, p2Count, p3Count, p4Count, p5Count;
    View mView;
    int retailerID, territoryID;
    OEDataRow retailerRow, territoryRow;
    boolean unscheduled_visit;
    private int previousSessionID = 0;
    boolean allow_activity = false;
    String local_file_path = "";
    int selectedPlanoID = 0;
    OEDataRow auditSession = null;
    boolean hasClosing = false;
    JSONObject configJson = null;
    int visit_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view. The
        // container only supplies layout parameters.
        mView = inflater.inflate(R.layout.start_audit, container, false);

        distributor_name = (TextView) mView.findViewById(R.id.distributor_name);
        territory_name = (TextView) mView.findViewById(R.id.territory_name);
        button_txv = (TextView) mView.findViewById(R.id.button_txv);
        stock_audit_date = (TextView) mView.findViewById(R.id.stock_audit_date);
        stock_audit_name = (TextView) mView.findViewById(R.id.stock_audit_name);
        secondaryLayout = (LinearLayout) mView.findViewById(R.id.secondaryLayout);
        // Secondary, primary, stock value, important info and description sections start hidden.
        // Only the current audit split is shown up front.
        secondaryLayout.setVisibility(View.GONE);

        primaryLayout = (LinearLayout) mView.findViewById(R.id.primaryLayout);
        primaryLayout.setVisibility(View.GONE);

        stockValueLayout = (LinearLayout) mView.findViewById(R.id.stockValueLayout);
        stockValueLayout.setVisibility(View.GONE);

        impInforLayout = (LinearLayout) mView.findViewById(R.id.impInforLayout);
        impInforLayout.setVisibility(View.GONE);

        descLayout = (LinearLayout) mView.findViewById(R.id.descLayout);
        descTv = (TextView) mView.findViewById(R.id.descTv);
        descLayout.setVisibility(View.GONE);

        currentAuditSplit = (LinearLayout) mView.findViewById(R.id.currentAuditSplit);
        // The per-section split stays visible, while the other blocks above are hidden.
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

        // Section names come from LabelConfigModel, with " Score" appended for the score caption.
        // A null name would show as "null Score" through string concatenation.
        p1Label.setText(LabelConfigModel.p1 + " Score");
        p2Label.setText(LabelConfigModel.p2 + " Score");
        p3Label.setText(LabelConfigModel.p3 + " Score");
        p4Label.setText(LabelConfigModel.p4 + " Score");
        p5Label.setText(LabelConfigModel.p5 + " Score");

        // The second label of each section shows the bare configured name.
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

        // Called only after every widget field above has been looked up.
        refreshUI();

        // Runs after refreshUI so that it sees the session state the refresh leaves. The Sync
        // action is added only for a non-null session whose type is "trax_availability", ignoring
        // case, and whose status is present and is neither "completed" nor "processing". A session
        // with no status field gets no Sync action.
        if (auditSession != null && auditSession.hasField("type") && auditSession.getString("type").equalsIgnoreCase("trax_availability") && auditSession.hasField("status") && !auditSession.getString("status").equalsIgnoreCase("completed") && !auditSession.getString("status").equalsIgnoreCase("processing")) {
            SetAditionalMenuButton();
        }

        if (auditSession != null && auditSession.hasField("type") && auditSession.getString("type").equalsIgnoreCase("trax_availability") && auditSession.hasField("status") && !auditSession.getString("status").equalsIgnoreCase("completed") && !auditSession.getString("status").equalsIgnoreCase("processing")) {
            SetAditionalMenuButton();
        }

        return mView;
    }

    /**
     * Adds a Sync entry to the fragment's menu that re-sends this one audit session and then
     * redraws the screen. setHasOptionsMenu(true) lets the fragment take part in the host's
     * options menu.
     */
    public void SetAditionalMenuButton() {
        setHasOptionsMenu(true);
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    // The first callable does the sync work and the second calls refreshUI.
                    // Together they make the screen show the session as it stands after the
                    // update.
                    PerformAsyncTask(getActivity(), "Syncing Audit . . . ", new Callable<String>() {
                                @Override
                                public String call() throws Exception {

                                    // The service takes a list of session ids, so the current
                                    // session is wrapped in a one-element list.
                                    List<Integer> sessions = new ArrayList<>();
                                    // The id is read when the work runs, not when the button is
                                    // added. It uses whatever row auditSession holds at that
                                    // moment.
                                    sessions.add(auditSession.getInt("id"));
                                    RetailerAuditService.performSingleSessionAuditUpate(mContext, sessions);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    refreshUI();
                                    return null;
                                }
                            }
                    );

                } catch (Exception e) {
                    // Errors are logged and not rethrown, so the click handler always goes on to
                    // close the menu.
                    e.printStackTrace();
                    aLog.error(e);
                }

                // Closes the menu whether or not starting the task threw.
                closeMenuFragment();

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

}
