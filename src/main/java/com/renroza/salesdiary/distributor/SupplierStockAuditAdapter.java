/*
 * Drives a RecyclerView of one retailer's stock audits and the popups that show a single audit's
 * results. In normal mode the list has a header slot at position 0 that can start a new audit,
 * audit cards in between, and a footer slot at the last position that opens the full audits
 * screen. In history mode every position is an audit card. Tapping a card either starts
 * StartSupplierStockAvailabilityAudit with parameters written into the shared bundle, or opens a
 * popup chosen by the row's type. The popups read audit lines from local tables with raw SQL, fill
 * plain layouts or a TableView, dim the main frame through its foreground alpha and clear that dim
 * on dismiss; the smile-volume popup also pages back through months by calling the server, keeping
 * its paging state in instance fields.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.AuditsHome;
import com.renroza.salesdiary.RetailerAudit.RetailAuditLineDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.StartSupplierStockAvailabilityAudit;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.library.table.TableView;
import com.library.table.tableview.TableViewAdapter;
import com.library.table.tableview.TableViewModel;
import com.library.table.tableview.model.Cell;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter listing the supplier stock audits of a retailer.
 */
public class SupplierStockAuditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for inflating, resources, the DB helpers and AppScope; each popup method is also passed
     * this same object as mContext, so both names reach one context in practice.
     */
    private Context context;
    /**
     * Copied into the bundles built by the card, header and spinner clicks; retailer_id also goes
     * to the server with each smile-volume month request and into the footer's own bundle.
     */
    private int retailer_id, territory_id;
    /**
     * Backing rows, whose size is getItemCount. In normal mode the entries at index 0 and at the
     * last index are never read, because those positions show the header and the footer, so real
     * audits must sit at indexes 1 to size minus 2. Each row is either an audit master (status
     * new) or a session.
     */
    private List<OEDataRow> retailer_stock_audit_list;
    /**
     * One Bundle shared by every card, header and spinner click: it is mutated in place and handed
     * to startChildFragment, so a key written by an earlier click, such as audit_session_mid or
     * pricelist_id, stays in it unless a later click overwrites it.
     */
    Bundle bundle;
    /**
     * Used as the heading of the smile-volume, summary and branding popups.
     */
    String retailerName;
    /**
     * Last success array returned by a month request in the smile-volume popup; the background
     * callable writes it and the render callable reads it. It starts as null and is only replaced
     * by a non-null array, since getJSONArray throws rather than return null.
     */
    JSONArray historyResult;
    /**
     * Audit masters the header card can start. With exactly one, the header starts it at once;
     * with more, showAuditsPopup lists them in a spinner whose positions index straight into this
     * list.
     */
    List<OEDataRow> availableAuditMasters;
    /**
     * History mode: no header or footer slot, every position is an audit card, sessions open with
     * allow_activity false, and scores are shown by a type-specific rule.
     */
    boolean calledFromHistory;

    /**
     * Keeps the given references as they are; the lists and the bundle are stored, not copied, so
     * changes the caller makes later show up at the next bind or click.
     */
    public SupplierStockAuditAdapter(Context context, List<OEDataRow> retailer_availability_audit_list, int retailer_id, int territory_id,
                                     Bundle bundle, List<OEDataRow> availableAuditMasters, String retailerName, boolean calledFromHistory) {
        this.context = context;
        this.retailer_id = retailer_id;
        this.territory_id = territory_id;
        this.retailer_stock_audit_list = retailer_availability_audit_list;
        this.bundle = bundle;
        this.availableAuditMasters = availableAuditMasters;
        this.retailerName = retailerName;
        this.calledFromHistory = calledFromHistory;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout follows the mode and view type: history always uses the audit card, normal
        // mode uses the header card for 0, the view-all footer for 2 and the audit card otherwise.
        // VHItem gets the same viewType so it looks up only the views that layout holds.
        View v;
        if(calledFromHistory){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_stock_audit, parent, false);
        } else {
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_btlactivity, parent, false);
            } else if (viewType == 2){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
            } else{
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_stock_audit, parent, false);
            }
        }
        return new VHItem(v, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception during binding, for example a score_json that is not valid JSON or a
        // missing row field, is caught and printed, which leaves that holder bound only up to the
        // failing step.
        try {
            if (!calledFromHistory) {
                // Header slot. Its click starts a new audit from the available masters rather than
                // opening an existing one.
                if (position == 0) {
                    if (availableAuditMasters.size() > 0) {
                        ((VHItem)holder).btl_card_view.setVisibility(View.VISIBLE);
                    } else {
                        ((VHItem)holder).btl_card_view.setVisibility(View.GONE);
                        ((VHItem)holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                    }
                    ((VHItem)holder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem)holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                    ((VHItem)holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // One master: start a new session of it straight away, with audit_id
                            // set to the master id, previous_session_id 0 and new_audit true.
                            // Several masters: let the user choose in showAuditsPopup. With no
                            // masters the click does nothing.
                            if (availableAuditMasters.size() == 1) {
                                bundle.putInt("territory_id", territory_id);
                                bundle.putInt("retailer_id", retailer_id);
                                bundle.putInt("audit_id", availableAuditMasters.get(0).getInt("id"));
                                bundle.putInt("previous_session_id", 0);
                                bundle.putBoolean("new_audit", true);
                                bundle.putBoolean("allow_activity", true);
                                bundle.putString("audit_type", availableAuditMasters.get(0).getString("type"));
                                new AppScope(context).main().startChildFragment(new StartSupplierStockAvailabilityAudit(), bundle, false);
                            } else if (availableAuditMasters.size() > 1){
                                try {
                                    showAuditsPopup();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if (position < getItemCount() - 1) {
                    // Design Item
                    final OEDataRow auditRow = retailer_stock_audit_list.get(position);

                    // Rows with status new are masters, so their own name is shown; other rows are
                    // sessions, whose name is read from the record behind the audit_id many-to-one
                    // field, or left empty when that field is absent.
                    if(auditRow.getString("status").equalsIgnoreCase("new")){
                        ((VHItem)holder).auditName.setText(auditRow.getString("name"));
                    } else {
                        ((VHItem)holder).auditName.setText(auditRow.hasField("audit_id") ? auditRow.getM2ORecord("audit_id").browse().getString("name") : "");
                    }

                    // Hide the type label if type is custom
                    if (!auditRow.getString("type").equalsIgnoreCase("custom")) {
                        ((VHItem)holder).stockAuditType.setText(auditRow.getString("type").replace("_", "\n").toUpperCase());
                        ((VHItem)holder).stockAuditType.setVisibility(View.VISIBLE);
                    } else {
                        ((VHItem)holder).stockAuditType.setVisibility(View.GONE);
                    }
                    // The type label above turns underscores into line breaks and upper-cases the
                    // rest, so trax_availability shows as TRAX over AVAILABILITY. The score is
                    // rounded by MathHelper.roundConfig and shown without a unit, and its view is
                    // hidden when the row has no score.
                    if (auditRow.hasField("score")) {
                        ((VHItem)holder).auditScore.setText("" + MathHelper.roundConfig(auditRow.getString("score")));
                        ((VHItem)holder).auditScore.setVisibility(View.VISIBLE);
                    } else {
                        ((VHItem)holder).auditScore.setVisibility(View.GONE);
                    }
                    // Relative age from OEDate.getInterval on the row's local date-time, followed
                    // by the word ago; hidden when the row carries no date.
                    if (auditRow.hasField("date")) {
                        ((VHItem)holder).auditDaysAgo.setText(OEDate.getInterval(auditRow.getLocalDateTime("date")) + " ago");
                        ((VHItem)holder).auditDaysAgo.setVisibility(View.VISIBLE);
                    } else {
                        ((VHItem)holder).auditDaysAgo.setVisibility(View.GONE);
                    }
                    // Status text is upper-cased; draft is yellow, completed green, and a row
                    // without a status is shown as DRAFT in yellow. Any other status, such as new
                    // or processing, keeps the text colour the view already has.
                    if (auditRow.hasField("status")) {
                        ((VHItem)holder).status.setText(auditRow.getString("status").toUpperCase());
                        if (auditRow.getString("status").equalsIgnoreCase("draft")) {
                            ((VHItem)holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                        } else if (auditRow.getString("status").equalsIgnoreCase("completed")) {
                            ((VHItem)holder).status.setTextColor(context.getResources().getColor(R.color.greenProgress));
                        }
                    } else {
                        ((VHItem)holder).status.setText("DRAFT");
                        ((VHItem)holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                    }

                    ((VHItem)holder).auditCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // First branch: supplier_custom rows that carry a status, and tertiary
                            // rows with any status, open StartSupplierStockAvailabilityAudit with
                            // allow_activity true. The inner checks only decide which keys go into
                            // the bundle before the fragment starts.
                            if ((auditRow.hasField("status") && auditRow.getString("type").equalsIgnoreCase("supplier_custom")) || (auditRow.getString("type").equalsIgnoreCase("tertiary"))) {
                                // An existing session (draft, closing or completed) is resumed:
                                // its mid identifies the session, audit_id is the master from the
                                // many-to-one field, and new_audit false tells the fragment not to
                                // create a new one.
                                if (auditRow.getString("status").equalsIgnoreCase("draft") || auditRow.getString("status").equalsIgnoreCase("closing") || auditRow.getString("status").equalsIgnoreCase("completed")) {
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putInt("territory_id", territory_id);
                                    bundle.putString("audit_session_mid", auditRow.getString("mid"));
                                    if (auditRow.hasField("audit_id")) {
                                        bundle.putInt("audit_id", auditRow.getM2ORecord("audit_id").getID());
                                    }
                                    bundle.putString("audit_type", auditRow.getString("type"));
                                    bundle.putBoolean("new_audit", false);
                                    bundle.putBoolean("allow_activity", true);
                                    bundle.putInt("previous_session_id", 0);
                                } else if (auditRow.getString("status").equalsIgnoreCase("new")) {
                                    // Status new means the row is itself a master, so its own id
                                    // becomes audit_id and new_audit true starts a fresh session
                                    // from it.
                                    bundle.putInt("territory_id", territory_id);
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putInt("audit_id", auditRow.getInt("id")); // Master ID
                                    bundle.putInt("previous_session_id", 0);
                                    bundle.putBoolean("new_audit", true);
                                    bundle.putBoolean("allow_activity", true);
                                    bundle.putString("audit_type", auditRow.getString("type"));
                                }
                                // Start Supplier Audit Fragment
                                new AppScope(context).main().startChildFragment(new StartSupplierStockAvailabilityAudit(), bundle, false);
                            } else if ((auditRow.getString("type").equalsIgnoreCase("availability") || auditRow.getString("type").equalsIgnoreCase("trax_availability")) &&
                                    (auditRow.getString("status").equalsIgnoreCase("new") || auditRow.getString("status").equalsIgnoreCase("draft") || auditRow.getString("status").equalsIgnoreCase("started"))) {
                                // Second branch: availability and trax_availability rows that are
                                // new, draft or started also open the audit fragment; pricelist_id
                                // is reset to 0 on every such click.
                                bundle.putInt("retailer_id", retailer_id);
                                bundle.putInt("territory_id", territory_id);
                                // audit_id comes from the session's master for draft or started
                                // rows and from the row's own id for new rows. A draft or started
                                // row without audit_id leaves whatever audit_id the bundle already
                                // held.
                                if (auditRow.hasField("audit_id") && (auditRow.getString("status").equalsIgnoreCase("draft") || auditRow.getString("status").equalsIgnoreCase("started"))) {
                                    bundle.putInt("audit_id", auditRow.getM2ORecord("audit_id").getID());
                                } else if(auditRow.getString("status").equalsIgnoreCase("new")){
                                    bundle.putInt("audit_id", auditRow.getInt("id")); // Master ID
                                }
                                bundle.putInt("previous_session_id", 0);
                                bundle.putBoolean("allow_activity", true);
                                bundle.putString("audit_type", auditRow.getString("type"));
                                bundle.putInt("pricelist_id", 0);
                                // new_audit true starts a session from the master; new_audit false
                                // together with the session mid resumes draft or started work. New
                                // rows get no audit_session_mid here.
                                if(auditRow.getString("status").equalsIgnoreCase("new")){
                                    bundle.putBoolean("new_audit", true);
                                } else if(auditRow.getString("status").equalsIgnoreCase("draft") || auditRow.getString("status").equalsIgnoreCase("started")){
                                    bundle.putString("audit_session_mid", auditRow.getString("mid"));
                                    bundle.putBoolean("new_audit", false);
                                }
                                new AppScope(context).main().startChildFragment(new StartSupplierStockAvailabilityAudit(), bundle, false);
                            } else {
                                // All remaining rows are shown read-only: a popup is picked by
                                // type and receives the row id as the session id for its queries.
                                try {
                                    if(auditRow.getString("type").equalsIgnoreCase("availability")){
                                        showSummaryPopUp(context, auditRow.getInt("id"));
                                    } else if(auditRow.getString("type").equalsIgnoreCase("trax_availability")){
                                        // A trax_availability session still in processing has no
                                        // results yet, so only a toast is shown; any other status
                                        // opens the availability summary.
                                        if(auditRow.hasField("status") && auditRow.getString("status").equalsIgnoreCase("processing")) {
                                            Toast.makeText(context, "TRAX audit is processing. Kindly check back later.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            showSummaryPopUp(context, auditRow.getInt("id"));
                                        }
                                    } else if(auditRow.getString("type").equalsIgnoreCase("smile_volume")){
                                        showSmileVolumePopup(context, auditRow.getInt("id"));
                                    } else if(auditRow.getString("type").equalsIgnoreCase("trax_visibility")){
                                        showTraxVisibilityPopup(context, auditRow.getInt("id"));
                                    } else if(auditRow.getString("type").equalsIgnoreCase("trax_branding")){
                                        showBrandingPopUp(context, auditRow.getInt("id"), retailerName);
                                    } else {
                                        // Types with no viewer end in a toast. The catch prints
                                        // any exception a popup throws, so a failing query or
                                        // parse does not escape the click handler.
                                        Toast.makeText(context, "Invalid Audit Type. Please contact support team.", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });

                    // Show the mandatory marker for open audits whose master is mandatory
                    if (auditRow.hasField("status") && !auditRow.getString("status").equalsIgnoreCase("completed")
                            && !auditRow.getString("status").equalsIgnoreCase("processing")) {
                        // Mandatory marker: only rows that are neither completed nor processing
                        // look up their master, from AuditMasterDB by the row's own id for new
                        // rows and by audit_id otherwise. A missing master, a missing is_mandatory
                        // field or a false value hides the marker.
                        OEDataRow auditMaster;
                        if (auditRow.getString("status").equalsIgnoreCase("new")) {
                            auditMaster = new AuditMasterDB(context).select(auditRow.getInt("id").intValue());
                        } else if (auditRow.hasField("audit_id")) {
                            auditMaster = new AuditMasterDB(context).select(auditRow.getM2ORecord("audit_id").getID());
                        } else {
                            auditMaster = null;
                        }
                        if (auditMaster != null && auditMaster.hasField("is_mandatory") && auditMaster.getBoolean("is_mandatory")) {
                            ((VHItem)holder).mandatory.setVisibility(View.VISIBLE);
                        } else {
                            ((VHItem)holder).mandatory.setVisibility(View.GONE);
                        }
                    } else {
                        ((VHItem)holder).mandatory.setVisibility(View.GONE);
                    }
                } else if (position == getItemCount() - 1) {
                    ((VHItem)holder).viewAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The footer opens AuditsHome for this retailer with a new Bundle, so
                            // none of the shared bundle's keys go along; allowActivity false is
                            // the only flag it sets.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("allowActivity", false);
                            bundle.putInt("retailer_id", retailer_id);
                            new AppScope(context).main().startChildFragment(new AuditsHome(), bundle, true);
                        }
                    });
                }
            } else {
                // History mode: every position, including 0 and the last, is an audit row. Name,
                // type label and status are bound as on the normal cards, but the score rule and
                // the click handling differ.
                final OEDataRow auditRow = retailer_stock_audit_list.get(position);

                if(auditRow.getString("status").equalsIgnoreCase("new")){
                    ((VHItem)holder).auditName.setText(auditRow.getString("name"));
                } else {
                    ((VHItem)holder).auditName.setText(auditRow.hasField("audit_id") ? auditRow.getM2ORecord("audit_id").browse().getString("name") : "");
                }

                // Hide the type label if type is custom
                if (!auditRow.getString("type").equalsIgnoreCase("custom")) {
                    ((VHItem)holder).stockAuditType.setText(auditRow.getString("type").replace("_", "\n").toUpperCase());
                    ((VHItem)holder).stockAuditType.setVisibility(View.VISIBLE);
                } else {
                    ((VHItem)holder).stockAuditType.setVisibility(View.GONE);
                }

                ((VHItem)holder).auditScore.setVisibility(View.VISIBLE);
                // Score by type: for trax_availability the P5 entry of score_json is shown as
                // stored, 0 when that key is absent, and the score view is hidden when the row has
                // no score_json.
                if ((auditRow.getString("type").equalsIgnoreCase("trax_availability"))) {
                    if (auditRow.hasField("score_json")) {
                        // new JSONObject throws on text that is not valid JSON; the outer catch
                        // then leaves the age, status and click listener of this card unbound.
                        JSONObject scoreObj = new JSONObject(auditRow.getString("score_json"));
                        if(scoreObj.has("P5"))
                            ((VHItem)holder).auditScore.setText(scoreObj.getString("P5"));
                        else
                            ((VHItem)holder).auditScore.setText("0");
                    } else {
                        ((VHItem)holder).auditScore.setVisibility(View.GONE);
                    }
                } else if (auditRow.getString("type").equalsIgnoreCase("trax_visibility")){
                    // trax_visibility scores are stored as fractions and shown as whole
                    // percentages: 0.5 times 100 gives the string 50.0, MathHelper.roundConfig
                    // parses it, and its intValue is shown as 50%.
                    if (auditRow.hasField("score")) {
                        ((VHItem)holder).auditScore.setText(
                                MathHelper.roundConfig(""+(auditRow.getDouble("score")*100)).intValue()+"%");
                    } else {
                        ((VHItem)holder).auditScore.setVisibility(View.GONE);
                    }
                } else if (auditRow.hasField("score")) {
                    ((VHItem)holder).auditScore.setText("" + MathHelper.roundConfig(auditRow.getString("score")));
                } else {
                    ((VHItem)holder).auditScore.setVisibility(View.GONE);
                }
                ((VHItem)holder).auditDaysAgo.setText(OEDate.getInterval(auditRow.getString("date")) + " ago");
                // Unlike the normal cards, the age above is built from the raw date string and its
                // view is never hidden. Status text and colours follow the same rule as the normal
                // cards.
                if (auditRow.hasField("status")) {
                    ((VHItem)holder).status.setText(auditRow.getString("status").toUpperCase());
                    if (auditRow.getString("status").equalsIgnoreCase("draft")) {
                        ((VHItem)holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                    } else if(auditRow.getString("status").equalsIgnoreCase("completed")){
                        ((VHItem)holder).status.setTextColor(context.getResources().getColor(R.color.greenProgress));
                    }
                } else {
                    ((VHItem)holder).status.setText("DRAFT");
                    ((VHItem)holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                }

                ((VHItem)holder).auditCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In history only draft sessions reopen the audit fragment, with
                        // allow_activity false so it is read-only; every other status goes to the
                        // type-based viewers below.
                        if (auditRow.hasField("status") && auditRow.getString("status").equalsIgnoreCase("draft")) {
                            bundle.putInt("retailer_id", retailer_id);
                            bundle.putInt("territory_id", territory_id);
                            bundle.putString("audit_session_mid", auditRow.getString("mid"));
                            if (auditRow.hasField("audit_id")) {
                                bundle.putInt("audit_id", auditRow.getM2ORecord("audit_id").getID());
                            }
                            bundle.putString("audit_type", auditRow.getString("type"));
                            bundle.putBoolean("new_audit", false);
                            bundle.putInt("previous_session_id", 0);
                            bundle.putBoolean("allow_activity", false);
                            new AppScope(context).main().startChildFragment(new StartSupplierStockAvailabilityAudit(), bundle, false);
                        } else {
                            try {
                                // Same popup choice as on the normal cards, with supplier_custom
                                // and tertiary sessions added: those reopen the fragment instead
                                // of a popup.
                                if(auditRow.getString("type").equalsIgnoreCase("availability")){
                                    showSummaryPopUp(context, auditRow.getInt("id"));
                                } else if(auditRow.getString("type").equalsIgnoreCase("trax_availability")){
                                    if (auditRow.hasField("status") && auditRow.getString("status").equalsIgnoreCase("processing")) {
                                        Toast.makeText(context, "TRAX audit is processing. Kindly check back later.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        showSummaryPopUp(context, auditRow.getInt("id"));
                                    }
                                } else if(auditRow.getString("type").equalsIgnoreCase("smile_volume")){
                                    showSmileVolumePopup(context, auditRow.getInt("id"));
                                } else if(auditRow.getString("type").equalsIgnoreCase("trax_visibility")){
                                    showTraxVisibilityPopup(context, auditRow.getInt("id"));
                                } else if (auditRow.getString("type").equalsIgnoreCase("trax_branding")){
                                    showBrandingPopUp(context, auditRow.getInt("id"), retailerName);
                                } else if (auditRow.getString("type").equalsIgnoreCase("supplier_custom")) {
                                    // Non-draft supplier_custom sessions open the fragment
                                    // read-only with their mid and master id; this is the only
                                    // launch that also passes called_from_history.
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putInt("territory_id", territory_id);
                                    bundle.putString("audit_session_mid", auditRow.getString("mid"));
                                    if (auditRow.hasField("audit_id")) {
                                        bundle.putInt("audit_id", auditRow.getM2ORecord("audit_id").getID());
                                    }
                                    bundle.putString("audit_type", auditRow.getString("type"));
                                    bundle.putBoolean("new_audit", false);
                                    bundle.putInt("previous_session_id", 0);
                                    bundle.putBoolean("allow_activity", false);
                                    bundle.putBoolean("called_from_history", calledFromHistory);
                                    new AppScope(context).main().startChildFragment(new StartSupplierStockAvailabilityAudit(), bundle, false);
                                } else if (auditRow.getString("type").equalsIgnoreCase("tertiary")) {
                                    // Non-draft tertiary sessions are opened the same way as
                                    // supplier_custom ones, without the called_from_history flag.
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putInt("territory_id", territory_id);
                                    bundle.putString("audit_session_mid", auditRow.getString("mid"));
                                    if (auditRow.hasField("audit_id")) {
                                        bundle.putInt("audit_id", auditRow.getM2ORecord("audit_id").getID());
                                    }
                                    bundle.putString("audit_type", auditRow.getString("type"));
                                    bundle.putBoolean("new_audit", false);
                                    bundle.putBoolean("allow_activity", false);
                                    bundle.putInt("previous_session_id", 0);
                                    new AppScope(context).main().startChildFragment(new StartSupplierStockAvailabilityAudit(), bundle, false);
                                } else {
                                    Toast.makeText(context, "Invalid Audit Type. Please contact support team.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions from either mode are only printed, so a bad row never stops the
            // RecyclerView from laying out the others.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Normal mode gives 0 for position 0, 2 for the last position and 1 between. The
        // last-position check runs second, so in a one-element list position 0 gets type 2.
        // History mode always returns 1.
        if(!calledFromHistory) {
            int viewType = 1;
            if (position == 0)
                viewType = 0;
            if (position == getItemCount() - 1)
                viewType = 2;

            return viewType;
        } else {
            return 1;
        }
    }

    /**
     * One holder class for all three layouts. Only the views of its viewType are looked up and the
     * others stay null, so bind code must only touch the fields that belong to the position's
     * type.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        TextView auditName, stockAuditType, viewAll, auditScore, auditDaysAgo, status;
        LinearLayout layoutTakeOrder, btl_card_view;
        LinearLayout auditCard;
        ImageView mandatory;

        public VHItem(View v, int viewType) {
            super(v);
            if (viewType == 0) {
                layoutTakeOrder = (LinearLayout) v.findViewById(R.id.layoutTakeOrder);
                btl_card_view = (LinearLayout) v.findViewById(R.id.btl_card_view);
            } else if (viewType == 1) {
                auditName = (TextView) v.findViewById(R.id.auditName);
                stockAuditType = (TextView) v.findViewById(R.id.stockAuditType);
                mandatory = (ImageView) v.findViewById(R.id.mandatory);
                auditScore = (TextView) v.findViewById(R.id.auditScore);
                auditDaysAgo = (TextView) v.findViewById(R.id.auditDaysAgo);
                status = (TextView) v.findViewById(R.id.status);
                auditCard = (LinearLayout) v.findViewById(R.id.auditCard);
            } else if (viewType == 2) {
                viewAll = (TextView) v.findViewById(R.id.viewAll);
            }
        }
    }

    @Override
    public int getItemCount() {
        // In normal mode this count includes the header and footer slots, since they occupy list
        // entries 0 and last; with 10 entries there are 8 audit cards.
        return retailer_stock_audit_list.size();
    }

    /**
     * Period id of the session whose smile-volume popup is open; month paging counts back from it.
     */
    int currentPeriodID = 0;
    /**
     * Months back from currentPeriodID, kept between 0 and 3 by the arrow visibility. Both fields
     * are reset each time the popup opens and are shared by its click handlers and callables.
     */
    int monthCount = 0;
    /**
     * Shows the smile-volume lines of one audit session from the local DB, then lets the user page
     * up to three months back through server calls.
     */
    private void showSmileVolumePopup(Context mContext, int r_session_id) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.smile_volume_summary_popup, null);

        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView close = (ImageView) layout.findViewById(R.id.policypopup_close);
        ImageView previous_month = (ImageView) layout.findViewById(R.id.previous_month);
        ImageView next_month = (ImageView) layout.findViewById(R.id.next_month);
        TextView monthName = layout.findViewById(R.id.monthName);
        TextView heading = (TextView) layout.findViewById(R.id.heading);
        LinearLayout dataLayout = (LinearLayout) layout.findViewById(R.id.dataLayout);

        // Reset so a popup opened after an earlier one starts at its own session's month instead
        // of where the last popup stopped.
        currentPeriodID = 0;
        monthCount = 0;

        heading.setText(retailerName);

        RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);
        RetailAuditSessionDB retailAuditSessionDB = new RetailAuditSessionDB(mContext);

        OEDataRow r_session = retailAuditSessionDB.select(r_session_id);
        // The starting period is the session's period_id, or the current month's period from
        // JcPeriodDB when the session has none.
        if (r_session.hasField("period_id")) {
            currentPeriodID = r_session.getM2ORecord("period_id").getID();
        } else {
            currentPeriodID = JcPeriodDB.getMonthPeriodId(mContext);
        }
        JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
        OEDataRow periodID = jcPeriodDB.select(currentPeriodID);
        monthName.setText(periodID.getString("name"));

        //disable next button while current month
        if(monthCount == 0){
            // monthCount was just reset to 0, so the next arrow always starts hidden: nothing
            // later than the session's own month can be shown.
            next_month.setVisibility(View.GONE);
        } else {
            next_month.setVisibility(View.VISIBLE);
        }

        previous_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back one month shows the next arrow and hides the previous arrow once
                // monthCount reaches 3. Example: three taps take monthCount 0, 1, 2, 3, and after
                // the third the previous arrow is gone.
                monthCount++;
                if (monthCount > 0) {
                    next_month.setVisibility(View.VISIBLE);
                }

                if (monthCount == 3) {
                    previous_month.setVisibility(View.GONE);
                } else {
                    previous_month.setVisibility(View.VISIBLE);
                }

                // Two callables: the first asks the server for the selected month, the second
                // renders historyResult, which the first stored in the field, so PerformAsyncTask
                // must run them in that order.
                BaseFragment.PerformAsyncTask(mContext, "Getting previous month data.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject jsonObject = new JSONObject();
                        // Period that lies monthCount months before currentPeriodID, as
                        // JcPeriodDB.getMonthCountPreviousId works it out.
                        int previousPeriodID = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        jsonObject.put("retailer_id", retailer_id);
                        jsonObject.put("period_id", previousPeriodID);

                        OdooSyncResponse pjpSyncResponse = new OdooSyncResponse();
                        // Calls getretailerSmileVolume on retail_audit_session with retailer_id
                        // and period_id. Rows come from results.success; getJSONObject and
                        // getJSONArray throw when either key is missing, so a reply without them
                        // never replaces historyResult.
                        pjpSyncResponse = new AppScope(mContext).getServerInstance().callCustomMethod("retail_audit_session", "getretailerSmileVolume", jsonObject, null, null, null, pjpSyncResponse);
                        historyResult = pjpSyncResponse.get().result.getJSONObject("results").getJSONArray("success");
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The month label is looked up from the same period id that the request
                        // used, so label and rows describe one month.
                        int previousPeriodID = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                        OEDataRow periodID = jcPeriodDB.select(previousPeriodID);
                        monthName.setText(periodID.getString("name"));

                        // The previous month's rows are cleared before this month's rows are
                        // added.
                        dataLayout.removeAllViews();

                        String historyCategoryName = "";
                        if(historyResult!=null){
                            for (int j = 0; j < historyResult.length(); j++) {
                                JSONObject jsonObject = historyResult.getJSONObject(j);

                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout lmInflater = (LinearLayout) inflater.inflate(R.layout.smile_volume_summary_list_item, null);
                                TextView productName = (TextView) lmInflater.findViewById(R.id.productName);
                                TextView volumeVal = (TextView) lmInflater.findViewById(R.id.volumeValue);
                                TextView marketShareVal = (TextView) lmInflater.findViewById(R.id.marketShareValue);
                                TextView growthVal = (TextView) lmInflater.findViewById(R.id.growthValue);
                                TextView categoryNameVal = (TextView) lmInflater.findViewById(R.id.categoryName);

                                // The product label falls back from template_name to product, and
                                // then to a fixed error text.
                                if (jsonObject.has("template_name")) {
                                    productName.setText(jsonObject.getString("template_name"));
                                } else if (jsonObject.has("product")) {
                                    productName.setText(jsonObject.getString("product"));
                                } else {
                                    productName.setText("Error Product Name");
                                }
                                if (jsonObject.has("volume")) {
                                    volumeVal.setText(jsonObject.getString("volume"));
                                } else {
                                    volumeVal.setText("0");
                                }
                                if (jsonObject.has("ms")) {
                                    // ms and growth are read as integers and shown with a percent
                                    // sign; a missing key shows 0%.
                                    marketShareVal.setText(jsonObject.getInt("ms") + "%");
                                } else {
                                    marketShareVal.setText("0%");
                                }
                                if (jsonObject.has("growth")) {
                                    // Negative growth is pink and positive green; zero keeps the
                                    // layout's default colour.
                                    if (jsonObject.getInt("growth") < 0) {
                                        growthVal.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                                    } else if (jsonObject.getInt("growth") > 0) {
                                        growthVal.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                    }
                                    growthVal.setText(jsonObject.getInt("growth") + "%");
                                } else {
                                    growthVal.setText("0%");
                                }
                                // Category headers appear on the first row and wherever the
                                // category differs, ignoring case, from the last one shown, so
                                // rows are expected to arrive grouped by category. Example:
                                // categories A, A, B show headers on rows 1 and 3 only.
                                if (j == 0) {
                                    categoryNameVal.setText(jsonObject.getString("category"));
                                    historyCategoryName = jsonObject.getString("category");
                                } else {
                                    if (historyCategoryName.equalsIgnoreCase(jsonObject.getString("category"))) {
                                        categoryNameVal.setVisibility(View.GONE);
                                    } else {
                                        categoryNameVal.setText(jsonObject.getString("category"));
                                        historyCategoryName = jsonObject.getString("category");
                                        categoryNameVal.setVisibility(View.VISIBLE);
                                    }
                                }

                                dataLayout.addView(lmInflater);
                            }
                        } else {
                            // An empty success array just leaves the list empty; this toast
                            // appears only while no request has stored a result yet.
                            Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
                        }
                            return null;
                    }
                });
            }
        });

        View.OnClickListener clickListener = null;

        // Going forward one month, toward the session's own period: at monthCount 0 the next arrow
        // hides again, and the previous arrow is shown whenever monthCount is not 3.
        next_month.setOnClickListener(clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                monthCount--;
                if(monthCount > 1){
                    next_month.setVisibility(View.VISIBLE);
                } else if(monthCount == 0){
                    next_month.setVisibility(View.GONE);
                }

                if(monthCount != 3){
                    previous_month.setVisibility(View.VISIBLE);
                }

                // Same request and rendering as the previous-month handler, using the new
                // monthCount. Even when paging back to 0 the rows come from the server, not from
                // the local lines loaded below.
                BaseFragment.PerformAsyncTask(mContext, "Getting Next month data.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject jsonObject = new JSONObject();
                        int previousPeriodID = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        jsonObject.put("retailer_id", retailer_id);
                        jsonObject.put("period_id", previousPeriodID);

                        OdooSyncResponse pjpSyncResponse = new OdooSyncResponse();
                        pjpSyncResponse = new AppScope(mContext).getServerInstance().callCustomMethod("retail_audit_session", "getretailerSmileVolume", jsonObject, null, null, null, pjpSyncResponse);
                        historyResult = pjpSyncResponse.get().result.getJSONObject("results").getJSONArray("success");
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        int previousPeriodID = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                        OEDataRow periodID = jcPeriodDB.select(previousPeriodID);
                        monthName.setText(periodID.getString("name"));

                        dataLayout.removeAllViews();

                        String historyCategoryName = "";
                        if(historyResult!=null){
                            for (int j = 0; j < historyResult.length(); j++) {
                                JSONObject jsonObject = historyResult.getJSONObject(j);

                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout lmInflater = (LinearLayout) inflater.inflate(R.layout.smile_volume_summary_list_item, null);
                                TextView productName = (TextView) lmInflater.findViewById(R.id.productName);
                                TextView volumeVal = (TextView) lmInflater.findViewById(R.id.volumeValue);
                                TextView marketShareVal = (TextView) lmInflater.findViewById(R.id.marketShareValue);
                                TextView growthVal = (TextView) lmInflater.findViewById(R.id.growthValue);
                                TextView categoryNameVal = (TextView) lmInflater.findViewById(R.id.categoryName);

                                if (jsonObject.has("template_name")) {
                                    productName.setText(jsonObject.getString("template_name"));
                                } else if (jsonObject.has("product")) {
                                    productName.setText(jsonObject.getString("product"));
                                } else {
                                    productName.setText("Error Product Name");
                                }
                                if (jsonObject.has("volume")) {
                                    volumeVal.setText(jsonObject.getString("volume"));
                                } else {
                                    volumeVal.setText("0");
                                }
                                if (jsonObject.has("ms")) {
                                    marketShareVal.setText(jsonObject.getInt("ms") + "%");
                                } else {
                                    marketShareVal.setText("0%");
                                }
                                if (jsonObject.has("growth")) {
                                    if (jsonObject.getInt("growth") < 0) {
                                        growthVal.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                                    } else if (jsonObject.getInt("growth") > 0) {
                                        growthVal.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                    }
                                    growthVal.setText(jsonObject.getInt("growth") + "%");
                                } else {
                                    growthVal.setText("0%");
                                }
                                if (j == 0) {
                                    categoryNameVal.setText(jsonObject.getString("category"));
                                    historyCategoryName = jsonObject.getString("category");
                                } else {
                                    if (historyCategoryName.equalsIgnoreCase(jsonObject.getString("category"))) {
                                        categoryNameVal.setVisibility(View.GONE);
                                    } else {
                                        categoryNameVal.setText(jsonObject.getString("category"));
                                        historyCategoryName = jsonObject.getString("category");
                                        categoryNameVal.setVisibility(View.VISIBLE);
                                    }
                                }

                                dataLayout.addView(lmInflater);
                            }
                        } else {
                            Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });
            }
        });

        // Initial content comes from the local DB: this session's audit lines joined to product,
        // template, variant and category, ordered by category sequence so the header logic below
        // groups correctly.
        Cursor cursor = retailAuditLineDB.RawQuery(
                "select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, " +
                        "pt.default_code as template_name, pp.categ_id, pc.name as category_name " +
                        "from retail_audit_line ral " +
                        "left join product_attribute_value pav on pav.name = ral.variant_name " +
                        "left join product_product pp on pp.id = ral.product_id " +
                        "left join product_template pt on pt.id = ral.template_id " +
                        "left join product_category pc on pc.id = pt.categ_id " +
                        " where ral.session_id = " + r_session_id + " order by pc.sequence "
        );

        List<OEDataRow> auditLines = new ArrayList<>();
        // Column list for createRowData: the model and default columns plus the six aliases the
        // query adds. An alias added to the SQL needs a matching OEColumn here, or its value never
        // reaches the rows.
        List<OEColumn> modelColumns = retailAuditLineDB.getModelColumns();
        modelColumns.addAll(retailAuditLineDB.getDefaultCols());
        modelColumns.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));

        if (cursor.moveToFirst()) {
            do {
                OEDataRow datarow = new OEDataRow();
                for (OEColumn s : modelColumns) {
                    datarow.put(s.getName(), retailAuditLineDB.createRowData(s, cursor));
                }
                auditLines.add(datarow);
            } while (cursor.moveToNext());
        }

        // Closed only after every row has been copied into auditLines, so the rows stay usable
        // without it.
        cursor.close();

        dataLayout.removeAllViews();

        // i counts rows from 1, so the first row always receives its category header.
        int i = 0;
        String categoryName = "";
        for (OEDataRow line: auditLines) {
            i++;

            LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout lmInflater = (LinearLayout) inflater1.inflate(R.layout.smile_volume_summary_list_item, null);

            TextView productName = (TextView) lmInflater.findViewById(R.id.productName);
            TextView volumeVal = (TextView) lmInflater.findViewById(R.id.volumeValue);
            TextView marketShareVal = (TextView) lmInflater.findViewById(R.id.marketShareValue);
            TextView growthVal = (TextView) lmInflater.findViewById(R.id.growthValue);
            TextView categoryNameVal = (TextView) lmInflater.findViewById(R.id.categoryName);

            // A line without a template code falls back to its own name, shown in pink to set it
            // apart; with neither, a fixed error label is shown.
            if (line.hasField("template_name")) {
                productName.setText(line.getString("template_name"));
            } else if (line.hasField("name")) {
                productName.setText(line.getString("name"));
                productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else {
                productName.setText("Error Product Name");
            }

            if (line.hasField("volume")) {
                volumeVal.setText(line.getString("volume"));
            } else {
                volumeVal.setText("0");
            }

            if (line.hasField("ms")) {
                marketShareVal.setText(line.getInt("ms") + "%");
            } else {
                marketShareVal.setText("0%");
            }

            if (line.hasField("growth")) {
                if (line.getInt("growth") < 0) {
                    growthVal.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                } else if(line.getInt("growth") > 0){
                    growthVal.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                }
                growthVal.setText(line.getInt("growth") + "%");
            } else {
                growthVal.setText("0%");
            }

            if (i==1) {
                categoryNameVal.setText(line.getString("category_name"));
                categoryName = line.getString("category_name");
            } else {
                if(categoryName.equalsIgnoreCase(line.getString("category_name"))) {
                    categoryNameVal.setVisibility(View.GONE);
                } else {
                    categoryNameVal.setText(line.getString("category_name"));
                    categoryName = line.getString("category_name");
                    categoryNameVal.setVisibility(View.VISIBLE);
                }
            }

            dataLayout.addView(lmInflater);
        }

        // Made focusable so the popup can take focus; alpha 220 on the main frame's foreground
        // dims the screen behind it until the dismiss listener sets it back to 0.
        popup.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);

        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popup.dismiss();
            }
        });

        // Showing is posted to the drawer layout's message queue, so it runs on the main thread
        // after the current click handling returns, anchored at the centre of the drawer layout.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

        // Any dismissal, from the close icon or elsewhere, clears the dim.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popup.dismiss();
            }
        });
    }

    /**
     * Shows share-of-shelf values per competitor for one visibility session, grouped under
     * category headers, or an alert when the session has no lines.
     */
    private void showTraxVisibilityPopup(Context mContext, int r_session_id) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.trax_visibility_summary_popup, null);

        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView close = (ImageView) layout.findViewById(R.id.policypopup_close);
        TextView heading = (TextView) layout.findViewById(R.id.heading);
        LinearLayout dataLayout = (LinearLayout) layout.findViewById(R.id.dataLayout);

        heading.setText("Audit Details");

        RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);

        // Four columns in this exact order; the loop below reads them by position, not by name.
        Cursor cursor = retailAuditLineDB.RawQuery(
                "select pc.name as category_name, ral.sos, rc.name as competitor_name, ral.name as audit_line_name " +
                        "from retail_audit_line ral " +
                        " left join product_category pc on pc.id = ral.categ_id " +
                        " left join res_competitor rc on rc.id = ral.competitor_id " +
                        " where session_id = " + r_session_id + " order by pc.sequence "
        );

        List<OEDataRow> auditLines = new ArrayList<>();

        // Positional mapping: col entry j takes cursor column j, so this list must follow the
        // SELECT order category_name, sos, competitor_name, audit_line_name; reordering either
        // side mislabels the values.
        List<OEColumn> col = new ArrayList<>();
        col.add(new OEColumn("category_name", "category_name", BaseFields.varchar(128)));
        col.add(new OEColumn("sos", "Sos", BaseFields.varchar(128)));
        col.add(new OEColumn("competitor_name", "competitor name", BaseFields.varchar(128)));
        col.add(new OEColumn("audit_line_name", "audit line name", BaseFields.varchar(128)));

        if (cursor.moveToFirst()) {
            do {
                OEDataRow datarow = new OEDataRow();
                int j = 0;
                for (OEColumn cursorColumn : col) {
                    datarow.put(cursorColumn.getName(), cursor.getString(j));
                    j++;
                }
                auditLines.add(datarow);
            } while (cursor.moveToNext());
        }

        cursor.close();

        dataLayout.removeAllViews();

        // Rows are built only when the session has lines; otherwise an alert replaces the popup.
        if(auditLines.size() > 0) {

            int i = 0;
            String categoryName = "";
            for (OEDataRow line : auditLines) {
                i++;

                LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout lmInflater = (LinearLayout) inflater1.inflate(R.layout.trax_visibility_summary_list_item, null);

                TextView productName = (TextView) lmInflater.findViewById(R.id.productName);
                TextView sosVal = (TextView) lmInflater.findViewById(R.id.sosValue);
                TextView categoryNameVal = (TextView) lmInflater.findViewById(R.id.categoryName);

                // The label falls back from the competitor name to the line's own name, then to
                // Not Available, both fallbacks in pink.
                if (line.hasField("competitor_name")) {
                    productName.setText(line.getString("competitor_name"));
                } else if (line.hasField("audit_line_name")) {
                    productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    productName.setText(line.getString("audit_line_name"));
                } else {
                    productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    productName.setText("Not Available");
                }

                if (line.hasField("sos")) {
                    // sos is shown as a whole percentage via roundConfig and intValue, so a stored
                    // 40.0 appears as 40%; a line without sos shows 0 with no percent sign.
                    sosVal.setText(MathHelper.roundConfig(""+line.getDouble("sos")).intValue() + "%");
                } else {
                    sosVal.setText("0");
                }

                // The first row always gets a header, Not Set in pink when it has no category.
                // Later rows show a header only when the category changes, and an empty category
                // name there also becomes Not Set in pink.
                if (i == 1) {
                    if (line.hasField("category_name")) {
                        categoryNameVal.setText(line.getString("category_name"));
                    } else {
                        categoryNameVal.setText("Not Set");
                        categoryNameVal.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                    categoryName = line.getString("category_name");
                } else {
                    if (categoryName.equalsIgnoreCase(line.getString("category_name"))) {
                        categoryNameVal.setVisibility(View.GONE);
                    } else {
                        if (line.getString("category_name").equalsIgnoreCase("")) {
                            categoryNameVal.setText("Not Set");
                            categoryNameVal.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                            categoryName = line.getString("category_name");
                        } else {
                            categoryNameVal.setText(line.getString("category_name"));
                            categoryName = line.getString("category_name");
                        }
                        categoryNameVal.setVisibility(View.VISIBLE);
                    }
                }

                dataLayout.addView(lmInflater);
            }
        } else {
            // The popup was never shown, so dismissing it and returning before the dim step leaves
            // the screen undimmed and needs no clean-up.
            popup.dismiss();
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
            return;
        }

        popup.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);

        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popup.dismiss();
            }
        });

        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popup.dismiss();
            }
        });
    }

    /**
     * Shows an availability matrix for one session, products grouped under category rows against
     * variant columns, with the overall score and the P1 to P5 priority scores above it.
     */
    private void showSummaryPopUp(Context mContext, int r_session_id) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.audit_summary_popup, null);

        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView close = (ImageView) layout.findViewById(R.id.policypopup_close);
        TableView tableView = (TableView) layout.findViewById(R.id.tableview);
        TextView scoreVal = (TextView) layout.findViewById(R.id.scoreVal);
        TextView heading = (TextView) layout.findViewById(R.id.heading);
        RelativeLayout p1Layout = (RelativeLayout) layout.findViewById(R.id.p1Layout);
        RelativeLayout p2Layout = (RelativeLayout) layout.findViewById(R.id.p2Layout);
        RelativeLayout p3Layout = (RelativeLayout) layout.findViewById(R.id.p3Layout);
        RelativeLayout p4Layout = (RelativeLayout) layout.findViewById(R.id.p4Layout);
        RelativeLayout p5Layout = (RelativeLayout) layout.findViewById(R.id.p5Layout);
        TextView p1Score = (TextView) layout.findViewById(R.id.p1Score);
        TextView p2Score = (TextView) layout.findViewById(R.id.p2Score);
        TextView p3Score = (TextView) layout.findViewById(R.id.p3Score);
        TextView p4Score = (TextView) layout.findViewById(R.id.p4Score);
        TextView p5Score = (TextView) layout.findViewById(R.id.p5Score);
        TextView p1Label = (TextView) layout.findViewById(R.id.p1Label);
        TextView p2Label = (TextView) layout.findViewById(R.id.p2Label);
        TextView p3Label = (TextView) layout.findViewById(R.id.p3Label);
        TextView p4Label = (TextView) layout.findViewById(R.id.p4Label);
        TextView p5Label = (TextView) layout.findViewById(R.id.p5Label);

        // Priority labels are taken from LabelConfigModel, so their wording is set elsewhere and
        // not by this adapter.
        p1Label.setText(LabelConfigModel.p1);
        p2Label.setText(LabelConfigModel.p2);
        p3Label.setText(LabelConfigModel.p3);
        p4Label.setText(LabelConfigModel.p4);
        p5Label.setText(LabelConfigModel.p5);

        TextView date = (TextView) layout.findViewById(R.id.date);
        heading.setText(retailerName);

        RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);
        RetailAuditSessionDB retailAuditSessionDB = new RetailAuditSessionDB(mContext);
        // Template, category and sequence come through the line's product. category_sequence falls
        // back to 0 when the product has no category, and the SQL order, variant sequence first,
        // sets the order of the variant columns.
        Cursor cursor = retailAuditLineDB.RawQuery(
                "select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, " +
                        "pt.default_code as template_name, pp.categ_id, pc.name as category_name, " +
                        "coalesce(pc.sequence,0) as category_sequence " +
                        "from retail_audit_line ral " +
                        "left join product_attribute_value pav on pav.name = ral.variant_name " +
                        "left join product_product pp on pp.id = ral.product_id " +
                        "left join product_template pt on pt.id = pp.product_tmpl_id " +
                        "left join product_category pc on pc.id = pp.categ_id " +
                        " where ral.session_id = " + r_session_id + " order by pav.sequence, pc.sequence, pp.sequence, pp.categ_id"
        );

        OEDataRow r_session = retailAuditSessionDB.select(r_session_id);
        // Overall session score, rounded, with a percent sign; 0% when the session has no score.
        if (r_session.hasField("score")) {
            scoreVal.setText(MathHelper.roundConfig(r_session.getString("score")) + "%");
        } else {
            scoreVal.setText("0%");
        }
        // Each P key present in score_json fills its box and a missing key hides that box. Without
        // score_json all five boxes keep their layout state.
        if (r_session.hasField("score_json")) {
            JSONObject scoreObj = new JSONObject(r_session.getString("score_json"));
            if(scoreObj.has("P5"))
                p5Score.setText(MathHelper.roundConfig(scoreObj.getString("P5")) + "%");
            else p5Layout.setVisibility(View.GONE);

            if(scoreObj.has("P4"))
                p4Score.setText(MathHelper.roundConfig(scoreObj.getString("P4")) + "%");
            else p4Layout.setVisibility(View.GONE);

            if(scoreObj.has("P3"))
                p3Score.setText(MathHelper.roundConfig(scoreObj.getString("P3")) + "%");
            else p3Layout.setVisibility(View.GONE);

            if(scoreObj.has("P2"))
                p2Score.setText(MathHelper.roundConfig(scoreObj.getString("P2")) + "%");
            else p2Layout.setVisibility(View.GONE);

            if(scoreObj.has("P1"))
                p1Score.setText(MathHelper.roundConfig(scoreObj.getString("P1")) + "%");
            else p1Layout.setVisibility(View.GONE);
        }

        // The session date is shown through OEDate.getDisplayDay.
        date.setText(OEDate.getDisplayDay(r_session.getString("date")));


        List<OEDataRow> auditLines = new ArrayList<>();
        List<OEColumn> modelColumns = retailAuditLineDB.getModelColumns();
        modelColumns.addAll(retailAuditLineDB.getDefaultCols());
        modelColumns.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("category_sequence", "Category Sequence", BaseFields.varchar(128)));

        if (cursor.moveToFirst()) {
            do {
                OEDataRow datarow = new OEDataRow();
                for (OEColumn s : modelColumns) {
                    datarow.put(s.getName(), retailAuditLineDB.createRowData(s, cursor));
                }
                auditLines.add(datarow);
            } while (cursor.moveToNext());
        }

        cursor.close();


        // Table structure: menuLeft holds one id per table row, 0 for a category row or a template
        // id for a product row; menuTop and menuTopType hold that row's label and kind (0
        // category, 1 product) at the same index; colTop holds the variant columns.
        List<String> menuLeft = new ArrayList<>();
        List<String> menuTop = new ArrayList<>();
        List<Integer> menuTopType = new ArrayList<>();
        List<String> colTop = new ArrayList<>();
        List<Integer> templateIds = new ArrayList<>();
        Map<Integer, List<OEDataRow>> categorySequence = new HashMap<>();
        if (auditLines.size() > 0) {
            for (OEDataRow line : auditLines) {
                // Variants become columns in first-seen order, which follows the SQL order by
                // variant sequence.
                if (!colTop.contains(line.getString("variant_name")))
                    colTop.add(line.getString("variant_name"));
                // Lines are bucketed by category sequence; a line for which hasField reports no
                // category_sequence lands in no bucket and so adds no row.
                if (line.hasField("category_sequence")) {
                    if (categorySequence.containsKey(line.getInt("category_sequence"))) {
                        categorySequence.get(line.getInt("category_sequence")).add(line);
                    } else {
                        List<OEDataRow> datarow = new ArrayList<>();
                        datarow.add(line);

                        categorySequence.put(line.getInt("category_sequence"), datarow);
                    }
                }
            }
        }
        // The TreeMap orders buckets by ascending sequence while each bucket keeps its SQL order.
        // Example: sequences 3, 1, 3 put the sequence-1 line first, then both sequence-3 lines in
        // their original order.
        TreeMap<Integer, List<OEDataRow>> sorted = new TreeMap<>();
        sorted.putAll(categorySequence);
        List<OEDataRow> auditLinesNew = new ArrayList<>();

        for(Map.Entry<Integer,List<OEDataRow>> entry : sorted.entrySet()){
            auditLinesNew.addAll(entry.getValue());
        }

        if (auditLinesNew.size() > 0) {
            for(OEDataRow line : auditLinesNew) {
                // Each template gets one row, and the first template of a category not seen yet is
                // preceded by a category row with id 0; lines without categ_id add nothing.
                if (line.hasField("categ_id")) {
                    if (!menuLeft.contains(line.getString("template_id"))) {
                        if (!templateIds.contains(line.getInt("categ_id"))) {
                            templateIds.add(line.getInt("categ_id"));
                            menuLeft.add("0");
                            menuTop.add(line.getString("category_name"));
                            menuTopType.add(0);
                        }
                        menuLeft.add(line.getString("template_id"));
                        menuTop.add(line.getString("template_name"));
                        menuTopType.add(1);
                    }
                }
            }

            List<List<Cell>> cellList = new ArrayList<>();

            // Each cell takes availability and priority from the first line whose template id and
            // variant match its row and column, otherwise an empty string and 0. Example: lines
            // for template 10 with variants S and M and template 20 with S give rows 0, 10, 0, 20
            // and columns S, M, with the template 20 cell under M empty.
            for (int i = 0; i < menuLeft.size(); i++) {
                List<Cell> columns = new ArrayList<>();
                for (int j = 0; j < colTop.size(); j++) {
                    String availability = "";
                    int priority = 0;

                    for (OEDataRow line : auditLines) {
                        if (line.getString("template_id").equalsIgnoreCase(menuLeft.get(i)) &&
                                line.getString("variant_name").equalsIgnoreCase(colTop.get(j))) {
                            availability = line.getString("availability");
                            if (line.hasField("priority")) {
                                priority = line.getInt("priority");
                            }
                            break;
                        }
                    }
                    // The cell id is the column index as text.
                    columns.add(new Cell("" + j, availability, priority, true, null));
                }
                cellList.add(columns);
            }

            // Row labels and kinds go in as menuTop and menuTopType, column labels as colTop, and
            // row ids as menuLeft, each index-aligned with cellList.
            TableViewModel tableViewModel = new TableViewModel(mContext,
                    menuTop,
                    menuTopType,
                    colTop,
                    menuLeft,
                    cellList, false);
            TableViewAdapter tableViewAdapter = new TableViewAdapter(mContext, tableViewModel, "Products", "");
            tableView.setAdapter(tableViewAdapter);
            tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), cellList);

            // The popup is shown only when the matrix has at least one sorted line.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });

        } else {
            // No sorted lines: the popup was never shown, the dim is cleared and an alert explains
            // why.
            popup.dismiss();
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
        }


        // Focus and the listeners are attached in both outcomes.
        popup.setFocusable(true);

        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popup.dismiss();
            }
        });

        // Any dismissal clears the dim on the main frame.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popup.dismiss();
            }
        });
    }

    /**
     * Static, needing only the context, session id and heading passed in. Fills the same summary
     * layout as showSummaryPopUp with branding lines, all placed in a single Availability column.
     */
    public static void showBrandingPopUp(Context mContext, int r_session_id, String retailerName) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.audit_summary_popup, null);
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView close = (ImageView) layout.findViewById(R.id.policypopup_close);
        TableView tableView = (TableView) layout.findViewById(R.id.tableview);
        TextView scoreVal = (TextView) layout.findViewById(R.id.scoreVal);
        TextView heading = (TextView) layout.findViewById(R.id.heading);
        RelativeLayout p1Layout = (RelativeLayout) layout.findViewById(R.id.p1Layout);
        RelativeLayout p2Layout = (RelativeLayout) layout.findViewById(R.id.p2Layout);
        RelativeLayout p3Layout = (RelativeLayout) layout.findViewById(R.id.p3Layout);
        RelativeLayout p4Layout = (RelativeLayout) layout.findViewById(R.id.p4Layout);
        RelativeLayout p5Layout = (RelativeLayout) layout.findViewById(R.id.p5Layout);
        LinearLayout priorityScoreLayout = (LinearLayout) layout.findViewById(R.id.priority_score_lyt);
        TextView p1Score = (TextView) layout.findViewById(R.id.p1Score);
        TextView p2Score = (TextView) layout.findViewById(R.id.p2Score);
        TextView p3Score = (TextView) layout.findViewById(R.id.p3Score);
        TextView p4Score = (TextView) layout.findViewById(R.id.p4Score);
        TextView p5Score = (TextView) layout.findViewById(R.id.p5Score);
        TextView p1Label = (TextView) layout.findViewById(R.id.p1Label);
        TextView p2Label = (TextView) layout.findViewById(R.id.p2Label);
        TextView p3Label = (TextView) layout.findViewById(R.id.p3Label);
        TextView p4Label = (TextView) layout.findViewById(R.id.p4Label);
        TextView p5Label = (TextView) layout.findViewById(R.id.p5Label);

        p1Label.setText(LabelConfigModel.p1);
        p2Label.setText(LabelConfigModel.p2);
        p3Label.setText(LabelConfigModel.p3);
        p4Label.setText(LabelConfigModel.p4);
        p5Label.setText(LabelConfigModel.p5);

        TextView date = (TextView) layout.findViewById(R.id.date);
        heading.setText(retailerName);

        RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);
        RetailAuditSessionDB retailAuditSessionDB = new RetailAuditSessionDB(mContext);
        // The query fixes variant_name to Availability and priority to 5 for every line, so the
        // table has one column and each matched cell carries priority 5 when the row has that
        // field. Template and category come straight from the line's template_id.
        Cursor cursor = retailAuditLineDB.RawQuery(
                "select ral.*, '5' as priority, 'Availability' as variant_name, " +
                        "pt.default_code as template_name, pt.categ_id, pc.name as category_name, " +
                        "coalesce(pc.sequence,0) as category_sequence " +
                        "from retail_audit_line ral " +
                        "left join product_template pt on pt.id = ral.template_id " +
                        "left join product_category pc on pc.id = pt.categ_id " +
                        " where ral.session_id = " + r_session_id + " order by pc.sequence, pt.categ_id"
        );

        OEDataRow r_session = retailAuditSessionDB.select(r_session_id);
        if (r_session.hasField("score")) {
            scoreVal.setText(MathHelper.roundConfig(r_session.getString("score")) + "%");
        } else {
            scoreVal.setText("0%");
        }
        if (r_session.hasField("score_json")) {
            // The priority score strip is shown only when score_json exists, and each missing P
            // key hides its own box.
            priorityScoreLayout.setVisibility(View.VISIBLE);
            JSONObject scoreObj = new JSONObject(r_session.getString("score_json"));
            if(scoreObj.has("P5"))
                p5Score.setText(MathHelper.roundConfig(scoreObj.getString("P5")) + "%");
            else p5Layout.setVisibility(View.GONE);

            if(scoreObj.has("P4"))
                p4Score.setText(MathHelper.roundConfig(scoreObj.getString("P4")) + "%");
            else p4Layout.setVisibility(View.GONE);

            if(scoreObj.has("P3"))
                p3Score.setText(MathHelper.roundConfig(scoreObj.getString("P3")) + "%");
            else p3Layout.setVisibility(View.GONE);

            if(scoreObj.has("P2"))
                p2Score.setText(MathHelper.roundConfig(scoreObj.getString("P2")) + "%");
            else p2Layout.setVisibility(View.GONE);

            if(scoreObj.has("P1"))
                p1Score.setText(MathHelper.roundConfig(scoreObj.getString("P1")) + "%");
            else p1Layout.setVisibility(View.GONE);
        } else {
            priorityScoreLayout.setVisibility(View.GONE);
        }

        // The session date is shown through OEDate.getDisplayDay.
        date.setText(OEDate.getDisplayDay(r_session.getString("date")));

        // Column list matching this query's aliases; there is no variant_id here, since this query
        // does not select one.
        List<OEDataRow> auditLines = new ArrayList<>();
        List<OEColumn> modelColumns = retailAuditLineDB.getModelColumns();
        modelColumns.addAll(retailAuditLineDB.getDefaultCols());
        modelColumns.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
        modelColumns.add(new OEColumn("category_sequence", "Category Sequence", BaseFields.varchar(128)));

        if (cursor.moveToFirst()) {
            do {
                OEDataRow datarow = new OEDataRow();
                for (OEColumn s : modelColumns) {
                    datarow.put(s.getName(), retailAuditLineDB.createRowData(s, cursor));
                }
                auditLines.add(datarow);
            } while (cursor.moveToNext());
        }

        cursor.close();


        // Same table structure as in showSummaryPopUp: row ids, row labels and kinds, and variant
        // columns.
        List<String> menuLeft = new ArrayList<>();
        List<String> menuTop = new ArrayList<>();
        List<Integer> menuTopType = new ArrayList<>();
        List<String> colTop = new ArrayList<>();
        List<Integer> templateIds = new ArrayList<>();
        Map<Integer, List<OEDataRow>> categorySequence = new HashMap<>();
        if (auditLines.size() > 0) {
            // Bucketing by category sequence as in showSummaryPopUp; because every line has the
            // same variant_name, colTop ends up with one entry.
            for (OEDataRow line : auditLines) {
                if (!colTop.contains(line.getString("variant_name")))
                    colTop.add(line.getString("variant_name"));
                if (line.hasField("category_sequence")) {
                    if (categorySequence.containsKey(line.getInt("category_sequence"))) {
                        categorySequence.get(line.getInt("category_sequence")).add(line);
                    } else {
                        List<OEDataRow> datarow = new ArrayList<>();
                        datarow.add(line);

                        categorySequence.put(line.getInt("category_sequence"), datarow);
                    }
                }
            }
        }
        TreeMap<Integer, List<OEDataRow>> sorted = new TreeMap<>();
        sorted.putAll(categorySequence);
        List<OEDataRow> auditLinesNew = new ArrayList<>();

        for(Map.Entry<Integer,List<OEDataRow>> entry : sorted.entrySet()){
            auditLinesNew.addAll(entry.getValue());
        }

        if (auditLinesNew.size() > 0) {
            // One row per template, preceded by a category row with id 0 for each new category.
            for(OEDataRow line : auditLinesNew) {
                if (line.hasField("categ_id")) {
                    if (!menuLeft.contains(line.getString("template_id"))) {
                        if (!templateIds.contains(line.getInt("categ_id"))) {
                            templateIds.add(line.getInt("categ_id"));
                            menuLeft.add("0");
                            menuTop.add(line.getString("category_name"));
                            menuTopType.add(0);
                        }
                        menuLeft.add(line.getString("template_id"));
                        menuTop.add(line.getString("template_name"));
                        menuTopType.add(1);
                    }
                }
            }

            List<List<Cell>> cellList = new ArrayList<>();

            // Each cell takes availability and priority from the first line matching its template
            // and the single Availability column, otherwise an empty string and 0.
            for (int i = 0; i < menuLeft.size(); i++) {
                List<Cell> columns = new ArrayList<>();
                for (int j = 0; j < colTop.size(); j++) {
                    String availability = "";
                    int priority = 0;

                    for (OEDataRow line : auditLines) {
                        if (line.getString("template_id").equalsIgnoreCase(menuLeft.get(i)) &&
                                line.getString("variant_name").equalsIgnoreCase(colTop.get(j))) {
                            availability = line.getString("availability");
                            if (line.hasField("priority")) {
                                priority = line.getInt("priority");
                            }
                            break;
                        }
                    }
                    columns.add(new Cell("" + j, availability, priority, true, null));
                }
                cellList.add(columns);
            }

            TableViewModel tableViewModel = new TableViewModel(mContext,
                    menuTop,
                    menuTopType,
                    colTop,
                    menuLeft,
                    cellList, false);
            TableViewAdapter tableViewAdapter = new TableViewAdapter(mContext, tableViewModel, "Products", "");
            tableView.setAdapter(tableViewAdapter);
            tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), cellList);

            // The popup is shown only when at least one sorted line exists.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });

        } else {
            // No lines: the popup was never shown, the dim is cleared and an alert explains why.
            popup.dismiss();
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
        }


        popup.setFocusable(true);

        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popup.dismiss();
            }
        });

        // Any dismissal clears the dim on the main frame.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popup.dismiss();
            }
        });
    }

    /**
     * Lets the user pick which available audit master to start when more than one is on offer.
     */
    private void showAuditsPopup() throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.retailer_audit_popup, null);

        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ModifiedSearchableSpinner auditSpinner = (ModifiedSearchableSpinner) layout.findViewById(R.id.requestTypeSpinner);
        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
        Button btnSubmit = (Button) layout.findViewById(R.id.btnSubmit);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the popup without starting anything and clears the dim.
                popup.dismiss();
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner positions line up with availableAuditMasters because the spinner list
                // below is built from it in the same order.
                int selectedAuditPosition = auditSpinner.getSelectedItemPosition();
                bundle.putInt("territory_id", territory_id);
                bundle.putInt("retailer_id", retailer_id);
                bundle.putInt("audit_id", availableAuditMasters.get(selectedAuditPosition).getInt("id"));
                bundle.putBoolean("new_audit", true);
                bundle.putString("audit_type", availableAuditMasters.get(selectedAuditPosition).getString("type"));
                bundle.putInt("previous_session_id", 0);
                bundle.putBoolean("allow_activity", true);
                // Starts a new session of the chosen master with the shared bundle, then closes
                // the popup and clears the dim.
                new AppScope(context).main().startChildFragment(new StartSupplierStockAvailabilityAudit(), bundle, false);
                popup.dismiss();
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        List<SpinnerObject> list = new ArrayList<>();
        for (OEDataRow item: availableAuditMasters) {
            list.add(new SpinnerObject(item.getInt("id"), item.getString("name")));
        }
        // With no masters no adapter is set; the header opens this popup only when there is more
        // than one.
        if(list.size()>0)
            auditSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, list));

        popup.setFocusable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the screen behind the picker until the dismiss listener clears it.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);

        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Shown with CENTER_VERTICAL and its wrapped size, unlike the full-screen result
                // popups, after the current click handling returns.
                popup.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }
}
