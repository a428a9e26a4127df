/*
 * Builds the start screen for one distributor-outlet audit and moves its session forward.
 * onCreateView finds the views, hides the sections this screen never uses, then calls refreshUI.
 * refreshUI reads the arguments Bundle, loads the outlet, the territory, any existing session, the
 * previous session and the audit master, and wires the buttons by audit_type. The Bundle and the
 * auditSession field are the shared state: openLines writes the session id and mid into the Bundle
 * before handing the same Bundle to a list screen. submitAudit scores and updates the session,
 * then calls refreshUI again so the labels follow the new status.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Start screen for one supplier (distributor) audit, opened from SupplierStockAuditAdapter. It is
 * the supplier side of StartRetailerAvailabilityAudit: the outlet is read from DistributorDB, and
 * supplier_custom takes the place of custom. Supplier_custom and tertiary audits get one row for
 * the whole outlet that opens the line list, and a submit button that moves the session from draft
 * (through closing when the master's custom_config asks for closing stock) to completed.
 * Availability audits open the availability list from the start button.
 */
public class StartSupplierStockAvailabilityAudit extends BaseFragment {

    TextView distributor_name, territory_name, button_txv, stock_audit_date, stock_audit_name, descTv, score, prevAuditDate;
    LinearLayout descLayout, btn_start_audit, btn_cancel_audit, reportsLayout, planogramListParentLayout,
            auditDetailsLayout, previousAuditLayout;

    View mView;
    Bundle bundle;
    /**
     * retailerID holds a distributor id here, since the outlet row is read from DistributorDB.
     */
    int retailerID, territoryID;
    OEDataRow retailerRow, territoryRow;
    /**
     * Stays null until refreshUI finds audit_session_mid in the Bundle or openLines creates a
     * session; all "Start" labels and the no-session checks depend on this.
     */
    OEDataRow auditSession = null;
    /**
     * 0 means no previous session is known yet; refreshUI then looks one up, and once found it is
     * kept for later refreshes.
     */
    private int previousSessionID = 0;
    boolean allow_activity = false;
    boolean unscheduled_visit;
    /**
     * Set only when the master has a custom_config; with an empty custom_config it keeps its
     * earlier value, false at first.
     */
    boolean hasClosing = false;
    /**
     * 0 when the arguments carry no visit; passed to CreateCheckIn on completion.
     */
    int visit_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.start_audit, container, false);

        distributor_name = (TextView) mView.findViewById(R.id.distributor_name);
        territory_name = (TextView) mView.findViewById(R.id.territory_name);
        button_txv = (TextView) mView.findViewById(R.id.button_txv);
        stock_audit_date = (TextView) mView.findViewById(R.id.stock_audit_date);
        stock_audit_name = (TextView) mView.findViewById(R.id.stock_audit_name);
        descLayout = (LinearLayout) mView.findViewById(R.id.descLayout);
        descTv = (TextView) mView.findViewById(R.id.descTv);
        descLayout.setVisibility(View.GONE);
        score = (TextView) mView.findViewById(R.id.score);
        prevAuditDate = (TextView) mView.findViewById(R.id.prevAuditDate);
        btn_start_audit = (LinearLayout) mView.findViewById(R.id.btn_start_audit);
        btn_cancel_audit = (LinearLayout) mView.findViewById(R.id.btn_cancel_audit);
        btn_cancel_audit.setVisibility(View.GONE);
        reportsLayout = (LinearLayout) mView.findViewById(R.id.reportsLayout);
        reportsLayout.setVisibility(View.GONE);
        planogramListParentLayout = (LinearLayout) mView.findViewById(R.id.planogramListParentLayout);
        auditDetailsLayout = (LinearLayout) mView.findViewById(R.id.auditDetailsLayout);
        auditDetailsLayout.setVisibility(View.GONE);
        previousAuditLayout = (LinearLayout) mView.findViewById(R.id.previousAuditLayout);
        // These sections of the shared start_audit layout have no use on the supplier screen, so
        // they are hidden once here rather than on each refresh.
        for (int id : new int[]{R.id.secondaryLayout, R.id.primaryLayout, R.id.stockValueLayout, R.id.impInforLayout, R.id.currentAuditSplit}) {
            mView.findViewById(id).setVisibility(View.GONE);
        }

        refreshUI();
        return mView;
    }

    /**
     * Rebuilds the screen from the arguments Bundle, which is kept and written into, so the session
     * keys put here reach the list screens and are read again on the next refresh.
     */
    private void refreshUI() {
        try {
            // A missing arguments Bundle makes the next line throw, and the catch at the end of
            // this method leaves the screen unfilled.
            bundle = getArguments();
            // Only overwritten when the key is present, so a true set for a closing session on an
            // earlier refresh stays true.
            if (bundle.containsKey("allow_activity"))
                allow_activity = bundle.getBoolean("allow_activity");
            unscheduled_visit = bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit");
            // A visit_id of 0 is ignored, so an earlier nonzero value is kept.
            if (bundle.containsKey("visit_id") && bundle.getInt("visit_id") != 0)
                visit_id = bundle.getInt("visit_id");
            if (bundle.containsKey("previous_session_id"))
                previousSessionID = bundle.getInt("previous_session_id");

            retailerID = bundle.getInt("retailer_id");
            territoryID = bundle.getInt("territory_id");
            retailerRow = new DistributorDB(mContext).select(retailerID);
            territoryRow = new ResTerritoryDB(mContext).select(territoryID);
            distributor_name.setText(retailerRow != null ? retailerRow.getString("name") : "NA");
            territory_name.setText(territoryRow != null ? territoryRow.getString("name") : "NA");

            if (bundle.containsKey("audit_session_mid")) {
                // The session is found by its mid, and its numeric id is put back into the Bundle
                // because the list screens read audit_session_id.
                auditSession = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                bundle.putInt("audit_session_id", auditSession.getInt("id"));
            }
            // A session in the closing step must stay editable.
            if (auditSession != null && auditSession.getString("status").equalsIgnoreCase("closing"))
                allow_activity = true;

            // Previous session: the newest other session of the same outlet and type.
            if (previousSessionID == 0 && auditSession != null) {
                // Same outlet and type, the current session excluded, newest date first, so the
                // first row is the previous audit; for example sessions 12 (today, current) and 9
                // and 5 give 9.
                List<OEDataRow> rows = new RetailAuditSessionDB(mContext).select("outlet_id = ? and type = ? and id != ?",
                        new String[]{"" + retailerID, auditSession.getString("type"), "" + auditSession.getInt("id")}, null, null, "date desc");
                if (rows.size() > 0)
                    previousSessionID = rows.get(0).getInt("id");
            }
            // Opened from the history screen, the previous-audit panel stays hidden even when a
            // previous session exists.
            if (previousSessionID > 0 && !(bundle.containsKey("called_from_history") && bundle.getBoolean("called_from_history"))) {
                OEDataRow previous = new RetailAuditSessionDB(mContext).select(previousSessionID);
                // An empty score shows as "0%".
                score.setText((!previous.IsFieldEmpty("score") ? previous.getString("score") : "0") + "%");
                if (!previous.IsFieldEmpty("date"))
                    prevAuditDate.setText(OEDate.getDisplayDay(previous.getString("date")));
                else
                    prevAuditDate.setVisibility(View.GONE);
                previousAuditLayout.setVisibility(View.VISIBLE);
            } else {
                previousAuditLayout.setVisibility(View.GONE);
            }

            // The action button is shown only when activity is allowed; the audit-type branches
            // below can hide it again.
            btn_start_audit.setVisibility(allow_activity ? View.VISIBLE : View.GONE);
            // Cleared first so repeated refreshes do not stack a second outlet row.
            planogramListParentLayout.removeAllViews();
            // Without an audit_id or a stored master, only the header fields are filled and no
            // button gets a listener.
            if (!bundle.containsKey("audit_id"))
                return;
            final OEDataRow auditMaster = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));
            if (auditMaster == null)
                return;
            stock_audit_name.setText(auditMaster.getString("name"));
            // Shows the session's own date when it has one, otherwise today's date.
            stock_audit_date.setText(OEDate.getDisplayDay(auditSession != null && !auditSession.IsFieldEmpty("date") ? auditSession.getString("date") : OEDate.getDate()));
            // A description of only "<p><br></p>" is treated as empty and the description panel
            // stays hidden.
            if (!auditMaster.IsFieldEmpty("planogram_desc") && !auditMaster.getString("planogram_desc").equalsIgnoreCase("<p><br></p>")) {
                descLayout.setVisibility(View.VISIBLE);
                descTv.setText(Html.fromHtml(auditMaster.getString("planogram_desc")));
            }
            // A malformed custom_config or a missing closing_stock key gives an audit with no
            // closing step.
            if (!auditMaster.IsFieldEmpty("custom_config")) {
                try {
                    JSONObject configObj = new JSONObject(auditMaster.getString("custom_config"));
                    hasClosing = configObj.has("closing_stock") && configObj.getBoolean("closing_stock");
                } catch (Exception e) {
                    hasClosing = false;
                }
            }
            // Audit lines are the territory's active products for territory_pricelist masters, else
            // the master's own lines.
            final int maxQuestions;
            // The line count is only checked for zero by openLines; a territory_pricelist master
            // with no territory gives 0 and so the "No Audit Lines" alert.
            if (!auditMaster.IsFieldEmpty("prod_selection_type") && auditMaster.getString("prod_selection_type").equalsIgnoreCase("territory_pricelist"))
                maxQuestions = territoryID > 0 ? new TerritoryProductDB(mContext).count("territory_id = ? and active = 'true'", new String[]{"" + territoryID}) : 0;
            else
                maxQuestions = new AuditMasterLineDB(mContext).count("audit_id = ?", new String[]{"" + bundle.getInt("audit_id")});
            final String auditType = bundle.getString("audit_type", "");
            // With no session the status is empty, so none of the status comparisons below match
            // and the "Start" labels are used.
            final String status = auditSession != null ? auditSession.getString("status") : "";

            if (auditType.equalsIgnoreCase("availability")) {
                btn_start_audit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Availability audits use the main button only to open the availability
                        // list; no submit step is wired for them here.
                        openLines(maxQuestions, new RetailerStockAvailabilityList());
                    }
                });
            } else if (auditType.equalsIgnoreCase("supplier_custom") || auditType.equalsIgnoreCase("tertiary")) {
                // The whole outlet is the only checkpoint (checkpoint 0).
                LinearLayout row = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.checkpoint_list_item, null);
                ((TextView) row.findViewById(R.id.tvCheckpoint_name)).setText(retailerRow != null ? retailerRow.getString("name") : "NA");
                // The outlet row stands for the whole outlet, so the checkpoint type, values,
                // image upload and planogram parts of the item layout do not apply.
                row.findViewById(R.id.tvCheckpoint_type).setVisibility(View.GONE);
                row.findViewById(R.id.valuesLayout).setVisibility(View.GONE);
                row.findViewById(R.id.uploadImageLayout).setVisibility(View.GONE);
                row.findViewById(R.id.planogram_image_layout).setVisibility(View.GONE);
                TextView startAudit = (TextView) row.findViewById(R.id.startAudit);
                // A completed session offers no link back into the lines.
                if (status.equalsIgnoreCase("completed")) {
                    startAudit.setVisibility(View.GONE);
                } else {
                    startAudit.setVisibility(allow_activity ? View.VISIBLE : View.GONE);
                    // Label choice: a closing session gives "Update Closing", any other existing
                    // session gives "Update Audit", and with no session "Start Opening" when
                    // closing stock is configured, else "Start Audit".
                    if (status.equalsIgnoreCase("closing"))
                        startAudit.setText("Update Closing");
                    else if (auditSession != null)
                        startAudit.setText("Update Audit");
                    else
                        startAudit.setText(hasClosing ? "Start Opening" : "Start Audit");
                    startAudit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // These keys go into the shared Bundle before the list opens, so the
                            // list sees checkpoint 0 and, for a closing session, the closing flag.
                            bundle.putInt("checkpoint_id", 0);
                            if (status.equalsIgnoreCase("closing"))
                                bundle.putBoolean("closing", true);
                            // Tertiary audits open the tertiary stock list; supplier_custom audits
                            // open the market share list.
                            openLines(maxQuestions, auditType.equalsIgnoreCase("tertiary") ? new RetailerTertiaryStockAuditList() : new RetailerStockMarketShareList());
                        }
                    });
                }
                planogramListParentLayout.addView(row);

                // With closing configured, a draft or new session shows "Submit Opening" and a
                // closing session "Submit Closing"; without it the label is "Submit Audit".
                if (hasClosing && !status.equalsIgnoreCase("closing"))
                    button_txv.setText("Submit Opening");
                else if (hasClosing)
                    button_txv.setText("Submit Closing");
                else
                    button_txv.setText("Submit Audit");
                if (status.equalsIgnoreCase("completed"))
                    btn_start_audit.setVisibility(View.GONE);
                // For these types the main button is the submit button, not a start button.
                btn_start_audit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitAudit(auditMaster);
                    }
                });
            } else {
                // Other audit types get no action button at all.
                btn_start_audit.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a line list. A new audit gets its session first, and the session id and mid go into
     * the shared bundle.
     */
    private void openLines(int maxQuestions, BaseFragment listFragment) {
        // Zero lines stops here, before any session is created.
        if (maxQuestions == 0) {
            BaseFragment.ShowAlertDialog(mContext, "No Audit Lines.", "No Audit lines available. Check Configuration or contact support team.");
            return;
        }
        // A session is created only on the first open; later opens reuse auditSession and the ids
        // already in the Bundle.
        if (auditSession == null) {
            // The master id must be positive, because createSupplierStockSession copies it into
            // the new session.
            if (!(bundle.containsKey("audit_id") && bundle.getInt("audit_id") > 0)) {
                BaseFragment.ShowAlertDialog(mContext, "No Audit Master.", "No Audit Master available. Check Configuration or contact support team.");
                return;
            }
            // createSupplierStockSession returns 0 when the insert throws; the row id is narrowed
            // to int for the Bundle keys.
            int session_id = (int) createSupplierStockSession(territoryID);
            try {
                auditSession = new RetailAuditSessionDB(mContext).select(session_id);
                // Writing both id and mid lets the list screen use the id and lets refreshUI
                // reload the same session by mid.
                bundle.putInt("audit_session_id", session_id);
                bundle.putString("audit_session_mid", auditSession.getString("mid"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bundle.putInt("retailer_id", retailerID);
        // The same Bundle object is passed on, so every key written above is what the list screen
        // reads.
        scope.main().startChildFragment(listFragment, bundle, false);
    }

    /**
     * Draft with closing stock goes to closing; otherwise the session is completed with its score,
     * a check-in is recorded and the session is uploaded.
     */
    private void submitAudit(final OEDataRow auditMaster) {
        // Without a session nothing has been recorded, so there is nothing to submit.
        if (auditSession == null) {
            BaseFragment.ShowAlertDialog(mContext, "Cannot submit audit session.", "No audit performed, cannot submit audit.");
            return;
        }
        // Only a draft with closing configured goes to closing; a closing session, or any session
        // without closing, is completed. For example, with closing_stock true the first submit
        // gives closing and the second gives completed.
        final boolean toClosing = hasClosing && auditSession.getString("status").equalsIgnoreCase("draft");
        SweetAlertDialog sad = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
        sad.setTitleText("Completed!");
        sad.setContentText(toClosing ? "Are you sure you want to finish opening audit and proceed to closing audit? \nOnce submitted cannot be edited!"
                : "Do you want to confirm and end the audit?");
        sad.setConfirmText("Submit");
        sad.setCancelText("Cancel");
        sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetAlertDialog sweetAlertDialog) {
                try {
                    int session_id = auditSession.getInt("id");
                    OEValues values = new OEValues();
                    values.put("status", toClosing ? "closing" : "completed");
                    values.put("date", OEDate.getDate());
                    // The score is recomputed on every submit, including the opening-to-closing
                    // step.
                    values.put("score", fetchSessionScore(session_id));
                    if (!toClosing) {
                        // For tertiary audits, lines with availability 0 are removed on
                        // completion; the score above was already computed from all lines,
                        // including these.
                        if (bundle.getString("audit_type").equalsIgnoreCase("tertiary"))
                            new RetailAuditLineDB(mContext).RemoveDataRaw("session_id = " + session_id + " and availability = 0", in.renroza.base.orm.OEDatabase.SYNC_STATUS.UN_SYNCED);
                        // Completion records a "Retail Audit" check-in for this outlet with the
                        // master's name and visit details, and links its returned id to the
                        // session.
                        values.put("activity_id", new BeatOrdersDB(mContext).CreateCheckIn("Retail Audit", retailerID, 0, 0, "Retail Audit", 1,
                                auditMaster.getString("name"), "", "", unscheduled_visit, visit_id));
                    }
                    // Status, date, score and activity are written in one update of the session
                    // row.
                    new RetailAuditSessionDB(mContext).update(values, session_id);
                    sweetAlertDialog.dismiss();
                    if (!toClosing) {
                        // Upload runs only on completion; moving to closing stays local.
                        PerformAsyncTask(mContext, "Completing Audit.", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                RetailerAuditService.performUpload(mContext);
                                return null;
                            }
                        });
                    }
                    // refreshUI reloads the session through the mid in the Bundle, so the row
                    // label, submit label and button visibility follow the new status.
                    refreshUI();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sad.show();
    }

    /**
     * Creates the draft session for this outlet, master and audit type with zero score, the
     * current user, today's local day and the month period id; returns the new row id, or 0 when
     * anything throws.
     */
    private long createSupplierStockSession(int territoryID) {
        try {
            OEValues values = new OEValues();
            values.put("audit_id", bundle.getInt("audit_id"));
            values.put("outlet_id", retailerID);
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
            return new RetailAuditSessionDB(mContext).create(values);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Whole-number percentage of the session's distinct products found available.
     */
    private double fetchSessionScore(int session_id) throws Exception {
        HashMap<Integer, Boolean> available = new HashMap<>();
        for (OEDataRow line : new RetailAuditLineDB(mContext).select("session_id = ?", new String[]{"" + session_id})) {
            if (line.hasField("product_id")) {
                int product_id = line.getM2ORecord("product_id").getID();
                available.put(product_id, Boolean.TRUE.equals(available.get(product_id)) || (line.hasField("availability") && line.getInt("availability") == 1));
            }
        }
        // A session with no product lines scores 0, which also avoids dividing by zero below.
        if (available.size() == 0)
            return 0;
        int count = 0;
        for (Boolean found : available.values())
            if (found) count++;
        // The integer division drops the fraction before rounding, so 2 found of 3 gives 200 / 3 =
        // 66, and 1 of 2 gives 50.
        return MathHelper.roundConfig("" + (count * 100) / available.size()).doubleValue();
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The audit master table is this screen's database helper, although sessions and lines are
        // read through their own tables.
        return new AuditMasterDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Supplier Stock Audit";
    }
}
