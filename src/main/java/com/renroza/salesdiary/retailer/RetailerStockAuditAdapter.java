/*
 * Shows a retailer's audits as a RecyclerView list: a header card at the first position, audit
 * cards in the middle and a "view all" link at the last position, and it opens audit fragments
 * when those rows are tapped. Before each fragment starts, the click handlers write retailer,
 * territory, audit and pricelist ids and flags into the one Bundle given to the constructor. When
 * more than one audit master is available, a popup with a spinner lets the user pick which audit
 * to start. Three other popup builders read a session's audit lines from the local database with
 * raw SQL and render them as a category-grouped list or as a variant table; one of them also pages
 * back through previous months with a server call. Every popup dims the main frame by setting its
 * foreground alpha to 220 and sets it back to 0 in its dismiss path.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.renroza.salesdiary.RetailerAudit.StartRetailerAvailabilityAudit;
import com.renroza.salesdiary.RetailerAudit.StartStockAudit;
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
 * The view type of each row comes only from its position, so the list passed in must reserve its
 * first and last entries for the header and footer slots.
 */
public class RetailerStockAuditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Its size is the item count. Only the entries between the first and last index are read as
     * audit rows, and each one is read at the same index as its adapter position.
     */
    private List<OEDataRow> retailer_stock_audit_list;
    /**
     * The caller's Bundle is written in place by the click handlers and then passed to the started
     * fragment. No handler removes keys, so a key written by an earlier click stays in it for
     * later launches.
     */
    Bundle bundle;
    /**
     * Audit masters the retailer can start. The header click reads how many there are: with one it
     * starts that audit directly, with more it opens the picker. Each entry is read for id, type
     * and name.
     */
    List<OEDataRow> availableAuditMasters;
    /**
     * Both ids are copied into every fragment Bundle, and retailer_id is also sent in the
     * month-change server request.
     */
    private int retailer_id, territory_id;
    /**
     * Used as the heading of the month-volume popup and of the summary table popup.
     */
    String retailerName;
    /**
     * The background step of a month change writes this array and the step after it reads it. The
     * previous and next month handlers share it.
     */
    JSONArray historyResult;

    /**
     * One holder class serves all three row types. The constructor looks up only the views that
     * belong to the given viewType, so the fields for the other types stay null.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        LinearLayout auditCard, layoutTakeOrder;
        LinearLayout btl_card_view;
        TextView auditName, status, auditDaysAgo, stockAuditType, auditScore, viewAll;
        ImageView mandatory;
        ColorStateList statusColors;

        public VHItem(View view, int viewType) {
            super(view);
            // Type 0 is the header card (card_btlactivity), which has the take-order layout and
            // the clickable card.
            if (viewType == 0) {
                layoutTakeOrder = (LinearLayout) view.findViewById(R.id.layoutTakeOrder);
                btl_card_view = (LinearLayout) view.findViewById(R.id.btl_card_view);
            } else if (viewType == 1) {
                // Type 1 is an audit card. Every view used in the audit branch of onBindViewHolder
                // is looked up here.
                stockAuditType = (TextView) view.findViewById(R.id.stockAuditType);
                auditName = (TextView) view.findViewById(R.id.auditName);
                mandatory = (ImageView) view.findViewById(R.id.mandatory);
                auditScore = (TextView) view.findViewById(R.id.auditScore);
                auditDaysAgo = (TextView) view.findViewById(R.id.auditDaysAgo);
                status = (TextView) view.findViewById(R.id.status);
                // The layout's own status colour is saved before any bind changes it, so a
                // recycled holder can get that colour back.
                statusColors = status.getTextColors();
                auditCard = (LinearLayout) view.findViewById(R.id.auditCard);
            } else if (viewType == 2) {
                viewAll = (TextView) view.findViewById(R.id.viewAll);
            }
        }
    }

    /**
     * Stores everything the handlers later copy into the Bundle. The two Boolean arguments are
     * unboxed into primitive fields, so passing null for either of them throws here.
     */
    public RetailerStockAuditAdapter(Context context, List<OEDataRow> retailer_stock_audit_list, int retailer_id, int territory_id, Boolean allowActivity, Boolean enableAdd, Bundle bundle, List<OEDataRow> availableAuditMasters, String retailerName, int previousSessionID, int pricelist_id) {
        this.context = context;
        this.retailer_id = retailer_id;
        this.territory_id = territory_id;
        this.allowActivity = allowActivity;
        this.enableAdd = enableAdd;
        this.retailer_stock_audit_list = retailer_stock_audit_list;
        this.bundle = bundle;
        this.availableAuditMasters = availableAuditMasters;
        this.retailerName = retailerName;
        this.pricelist_id = pricelist_id;
        this.previousSessionID = previousSessionID;

        // The Bundle may be null at this point. In that case type stays the empty string it was
        // initialised with.
        if (bundle != null) {
            if (bundle.containsKey("type"))
                type = bundle.getString("type");
        }
    }

    /**
     * Picks the layout from the view type: 0 gives card_btlactivity, 2 gives view_all, and any
     * other value gives card_stock_audit. VHItem then looks up ids for that same type, so the two
     * mappings must stay in step.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The views are inflated with attachToRoot false, because RecyclerView attaches them
        // itself.
        View view;
        if (viewType == 0)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_btlactivity, parent, false);
        else if (viewType == 2)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_stock_audit, parent, false);
        return new VHItem(view, viewType);
    }

    /**
     * allowActivity is forwarded as allow_activity to every audit fragment. enableAdd is stored by
     * the constructor.
     */
    boolean allowActivity, enableAdd;
    /**
     * Forwarded as previous_session_id in both the new-audit and reopen paths.
     */
    int previousSessionID;
    /**
     * currentPeriodID is the month the volume popup is anchored to. It is taken from the session's
     * period_id, or from the current month period when the session has none.
     */
    int currentPeriodID = 0;
    /**
     * Number of months stepped back from currentPeriodID: 0 on open, raised to at most 3 by the
     * previous button and lowered by the next button.
     */
    int monthCount = 0;
    /**
     * Forwarded as pricelist_id to every audit fragment.
     */
    int pricelist_id = 0;
    /**
     * Holds the Bundle's "type" value when the constructor received one, otherwise the empty
     * string.
     */
    String type = "";

    /**
     * Branches on position in the same way getItemViewType does: first slot, middle audit rows,
     * last slot. The whole body sits in one try that prints any exception, so a row that throws
     * part way keeps whatever views were already set.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            if (position == 0) {
                // Visibility is first chosen from allowActivity and the number of available
                // masters. A hidden card is also given 0×0 layout params so it takes up no space
                // in the row.
                if (allowActivity) {
                    if (availableAuditMasters.size() > 0)
                        ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                    else {
                        ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                        ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                    }
                } else {
                    ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                }

                ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));

                ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                    // The handler reads availableAuditMasters when the click happens, not when the
                    // row was bound, so later changes to that list affect which branch runs.
                    @Override
                    public void onClick(View view) {
                        // With exactly one master the availability audit starts at once. With more
                        // than one, the picker opens. With none, the click does nothing.
                        if (availableAuditMasters.size() == 1) {
                            bundle.putInt("territory_id", territory_id);
                            bundle.putInt("retailer_id", retailer_id);
                            // A new audit is identified by the master's id, and its type is passed
                            // along as audit_type.
                            bundle.putInt("audit_id", availableAuditMasters.get(0).getInt("id"));
                            bundle.putInt("previous_session_id", previousSessionID);
                            bundle.putBoolean("new_audit", true);
                            bundle.putBoolean("allow_activity", allowActivity);
                            bundle.putString("audit_type", availableAuditMasters.get(0).getString("type"));
                            bundle.putInt("pricelist_id", pricelist_id);
                            // The fragment receives the shared Bundle object itself, with every
                            // key it already held.
                            new AppScope(context).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);
                        } else if (availableAuditMasters.size() > 1)
                            try {
                                // Building the popup can throw; the exception is only printed, and
                                // no popup appears.
                                showAuditsPopup();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                });
            } else if (position < (getItemCount() - 1)) {
                // Final, so the click handler below sees the row that was bound.
                final OEDataRow auditRow = retailer_stock_audit_list.get(position);
                // A row with status "new" is an audit master, so its name is read directly. Any
                // other row is a session, and its name comes from the master record it points to
                // through audit_id, or is blank when that field is absent.
                if (auditRow.getString("status").equalsIgnoreCase("new"))
                    ((VHItem) holder).auditName.setText(auditRow.getString("name"));
                else
                    ((VHItem) holder).auditName.setText(auditRow.hasField("audit_id") ? auditRow.getM2ORecord("audit_id").browse().getString("name") : "");
                // Every type except custom is shown with underscores turned into line breaks and
                // in upper case; for example "stock_audit" becomes "STOCK" over "AUDIT".
                if (!auditRow.getString("type").equalsIgnoreCase("custom")) {
                    ((VHItem) holder).stockAuditType.setText(auditRow.getString("type").replace("_", "\n").toUpperCase());
                    ((VHItem) holder).stockAuditType.setVisibility(View.VISIBLE);
                } else
                    ((VHItem) holder).stockAuditType.setVisibility(View.GONE);

                ((VHItem) holder).auditScore.setVisibility(View.VISIBLE);
                // The score text is MathHelper.roundConfig applied to the stored string, then
                // concatenated into text.
                if (auditRow.hasField("score"))
                    ((VHItem) holder).auditScore.setText("" + MathHelper.roundConfig(auditRow.getString("score")));
                else
                    ((VHItem) holder).auditScore.setVisibility(View.GONE);

                ((VHItem) holder).auditDaysAgo.setVisibility(View.VISIBLE);
                // The date becomes a relative label: the interval text from OEDate.getInterval
                // followed by " ago". Visibility is reset first for the same recycling reason as
                // the score.
                if (auditRow.hasField("date"))
                    ((VHItem) holder).auditDaysAgo.setText(OEDate.getInterval(auditRow.getLocalDateTime("date")) + " ago");
                else
                    ((VHItem) holder).auditDaysAgo.setVisibility(View.GONE);
                // Statuses other than draft and completed get the layout's colour back.
                // Rows with no status field are shown as DRAFT.
                if (auditRow.hasField("status")) {
                    ((VHItem) holder).status.setText(auditRow.getString("status").toUpperCase());
                    // Status matching ignores case, so "Draft" and "DRAFT" both get the yellow
                    // colour.
                    if (auditRow.getString("status").equalsIgnoreCase("draft")) {
                        ((VHItem) holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                    } else if (auditRow.getString("status").equalsIgnoreCase("completed")) {
                        ((VHItem) holder).status.setTextColor(context.getResources().getColor(R.color.greenProgress));
                    } else {
                        ((VHItem) holder).status.setTextColor(((VHItem) holder).statusColors);
                    }
                } else {
                    ((VHItem) holder).status.setText("DRAFT");
                    ((VHItem) holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                }

                ((VHItem) holder).auditCard.setOnClickListener(new View.OnClickListener() {
                    // The handler is captured per bind, so the row it acts on is the one bound at
                    // that time.
                    @Override
                    public void onClick(View view) {
                        // A row with no status field does nothing when tapped, even though the
                        // card shows DRAFT for it.
                        if (auditRow.hasField("status")) {
                            // Draft, closing and completed sessions reopen an existing session,
                            // with new_audit set to false.
                            if (auditRow.getString("status").equalsIgnoreCase("draft") || auditRow.getString("status").equalsIgnoreCase("closing") || auditRow.getString("status").equalsIgnoreCase("completed")) {
                                bundle.putInt("retailer_id", retailer_id);
                                bundle.putInt("territory_id", territory_id);
                                // The session's mid tells the fragment which existing session to
                                // load.
                                bundle.putString("audit_session_mid", auditRow.getString("mid"));
                                // audit_id is written only when the session has one; otherwise the
                                // Bundle keeps any audit_id from an earlier click.
                                if (auditRow.hasField("audit_id"))
                                    bundle.putInt("audit_id", auditRow.getM2ORecord("audit_id").getID());
                                bundle.putString("audit_type", auditRow.getString("type"));
                                bundle.putBoolean("new_audit", false);
                                bundle.putBoolean("allow_activity", allowActivity);
                                bundle.putInt("previous_session_id", previousSessionID);
                                bundle.putInt("pricelist_id", pricelist_id);
                            } else if (auditRow.getString("status").equalsIgnoreCase("new")) {
                                bundle.putInt("territory_id", territory_id);
                                bundle.putInt("retailer_id", retailer_id);
                                bundle.putInt("audit_id", auditRow.getInt("id"));
                                bundle.putInt("previous_session_id", previousSessionID);
                                bundle.putBoolean("new_audit", true);
                                bundle.putBoolean("allow_activity", allowActivity);
                                bundle.putString("audit_type", auditRow.getString("type"));
                                bundle.putInt("pricelist_id", pricelist_id);
                            }
                            // The stock audit fragment is started for every row that has a status
                            // field, with the shared Bundle as it stands after the writes above.
                            new AppScope(context).main().startChildFragment(new StartStockAudit(), bundle, false);
                        }
                    }
                });

                // The mandatory icon can appear only on rows whose status is neither completed nor
                // processing. For all other rows, including rows without a status field, it is
                // hidden.
                if (auditRow.hasField("status") && !auditRow.getString("status").equalsIgnoreCase("completed") && !auditRow.getString("status").equalsIgnoreCase("processing")) {
                    // The master row is looked up in the local AuditMasterDB: a "new" row passes
                    // its own id, and a session passes the id from its audit_id.
                    OEDataRow audit = null;
                    if (auditRow.getString("status").equalsIgnoreCase("new")) {
                        audit = new AuditMasterDB(context).select(auditRow.getInt("id"));
                    } else if (auditRow.hasField("audit_id")) {
                        audit = new AuditMasterDB(context).select(auditRow.getM2ORecord("audit_id").getID());
                    }
                    // The icon shows only when the master was found, has is_mandatory and that
                    // value is true. Visibility is set in both branches so recycled holders do not
                    // keep the last state.
                    if (audit != null && audit.hasField("is_mandatory") && audit.getBoolean("is_mandatory"))
                        ((VHItem) holder).mandatory.setVisibility(View.VISIBLE);
                    else
                        ((VHItem) holder).mandatory.setVisibility(View.GONE);
                } else
                    ((VHItem) holder).mandatory.setVisibility(View.GONE);
            } else if (position == (getItemCount() - 1)) {
                ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                    // The footer click opens the audit list for this retailer.
                    @Override
                    public void onClick(View view) {
                        // A fresh Bundle is used here, not the shared one, so AuditsHome gets only
                        // allowActivity false and retailer_id. Note that this key is spelled
                        // allowActivity, while the audit fragments use allow_activity.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("allowActivity", false);
                        bundle.putInt("retailer_id", retailer_id);
                        // The third argument is true here, while the audit-fragment launches pass
                        // false.
                        new AppScope(context).main().startChildFragment(new AuditsHome(), bundle, true);
                    }
                });
            }
        } catch (Exception e) {
            // Errors while binding are printed and the row is left as far as it got.
            e.printStackTrace();
        }
    }

    /**
     * Opens a full-screen popup listing a session's audit lines with their volume, market share
     * and growth, grouped under category headings. The previous and next buttons replace the list
     * with server data for earlier months. Throws if a lookup or view step fails before the popup
     * is shown.
     */
    private void showSmileVolumePopup(Context mContext, int session_id) throws Exception {
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.smile_volume_summary_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        ImageView btnDismiss = popupView.findViewById(R.id.policypopup_close);
        ImageView previous_month = popupView.findViewById(R.id.previous_month);
        ImageView next_month = popupView.findViewById(R.id.next_month);
        TextView monthName = popupView.findViewById(R.id.monthName);
        TextView heading = popupView.findViewById(R.id.heading);
        LinearLayout dataLayout = popupView.findViewById(R.id.dataLayout);
        // Both fields outlive the popup, so they are reset here; otherwise a second popup would
        // start from the months the last one had stepped back.
        currentPeriodID = 0;
        monthCount = 0;

        heading.setText(retailerName);

        RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
        // The session's period anchors the month arrows. When the session has no period_id,
        // JcPeriodDB.getMonthPeriodId supplies the current month period.
        OEDataRow sessionline = new RetailAuditSessionDB(mContext).select(session_id);
        if (sessionline.hasField("period_id"))
            currentPeriodID = sessionline.getM2ORecord("period_id").getID();
        else
            currentPeriodID = JcPeriodDB.getMonthPeriodId(mContext);

        // The month label shows the name of the anchor period.
        monthName.setText(new JcPeriodDB(context).select(currentPeriodID).getString("name"));

        // monthCount was just set to 0, so this branch hides the next button: the user cannot step
        // past the anchor month.
        if (monthCount == 0) {
            next_month.setVisibility(View.GONE);
        } else {
            next_month.setVisibility(View.VISIBLE);
        }

        previous_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap goes one month further back. The previous button hides when monthCount
                // reaches 3; for example, three taps from the open state give 1, 2, 3, and the
                // button disappears on the third.
                monthCount += 1;
                if (monthCount > 0)
                    next_month.setVisibility(View.VISIBLE);
                if (monthCount == 3)
                    previous_month.setVisibility(View.GONE);
                else
                    previous_month.setVisibility(View.VISIBLE);
                // PerformAsyncTask is given the message text and two Callables: the first fetches
                // the month from the server into historyResult, and the second rebuilds the list
                // from it.
                BaseFragment.PerformAsyncTask(mContext, "Getting previous month data.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject kwargs = new JSONObject();
                        // The target period comes from JcPeriodDB.getMonthCountPreviousId with the
                        // step count and the anchor. It is read again in the second Callable, so
                        // both steps use the monthCount in effect when they run.
                        int period_id = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);

                        kwargs.put("retailer_id", retailer_id);
                        kwargs.put("period_id", period_id);

                        OdooSyncResponse sink = new OdooSyncResponse();
                        // Calls getretailerSmileVolume on retail_audit_session with retailer_id
                        // and period_id as keyword arguments; the rows come from results.success
                        // in the reply.
                        OdooSyncResponse res = new AppScope(mContext).getServerInstance().callCustomMethod("retail_audit_session", "getretailerSmileVolume",
                                kwargs, null, null, null, sink);
                        historyResult = res.get().result.getJSONObject("results").getJSONArray("success");
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The month label is updated only when the rebuild step runs, using the
                        // period computed above.
                        int period_id = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        OEDataRow periodRow = new JcPeriodDB(context).select(period_id);
                        monthName.setText(periodRow.getString("name"));
                        // Old rows are removed before the new month's rows are added, so months do
                        // not pile up in the list.
                        dataLayout.removeAllViews();

                        if (historyResult != null) {
                            // A category heading is shown on the first row and again whenever the
                            // category changes from the previous row, compared without case. For
                            // example, categories A, A, B show headings on rows 1 and 3 only.
                            String oldCategory = "";
                            for (int i = 0; i < historyResult.length(); i++) {
                                JSONObject singleLine = historyResult.getJSONObject(i);

                                LayoutInflater layoutInflater
                                        = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout dataItem = (LinearLayout) layoutInflater
                                        .inflate(R.layout.smile_volume_summary_list_item, null);
                                TextView productName = dataItem.findViewById(R.id.productName);
                                TextView volumeValue = dataItem.findViewById(R.id.volumeValue);
                                TextView marketShareValue = dataItem.findViewById(R.id.marketShareValue);
                                TextView growthValue = dataItem.findViewById(R.id.growthValue);
                                TextView category = dataItem.findViewById(R.id.categoryName);
                                // The product label prefers template_name, then product, then a
                                // fixed error text.
                                if (singleLine.has("template_name"))
                                    productName.setText(singleLine.getString("template_name"));
                                else if (singleLine.has("product"))
                                    productName.setText(singleLine.getString("product"));
                                else
                                    productName.setText("Error Product Name");
                                // The volume string is shown as sent, or "0" when the key is
                                // missing.
                                if (singleLine.has("volume"))
                                    volumeValue.setText(singleLine.getString("volume"));
                                else
                                    volumeValue.setText("0");
                                // The market share is read as an integer and suffixed with "%"; a
                                // missing key shows "0%".
                                if (singleLine.has("ms"))
                                    marketShareValue.setText(singleLine.getInt("ms") + "%");
                                else
                                    marketShareValue.setText("0%");
                                // Negative growth is pink and positive growth is green. Zero keeps
                                // the layout's colour, and because each item is freshly inflated
                                // no earlier colour carries over.
                                if (singleLine.has("growth")) {
                                    if (singleLine.getInt("growth") < 0) {
                                        growthValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                                    } else if (singleLine.getInt("growth") > 0) {
                                        growthValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                    }
                                    growthValue.setText(singleLine.getInt("growth") + "%");
                                } else
                                    growthValue.setText("0%");
                                // The first row always sets the heading and remembers its category
                                // for the rows that follow.
                                if (i == 0) {
                                    category.setText(singleLine.getString("category"));
                                    oldCategory = singleLine.getString("category");
                                } else if (oldCategory.equalsIgnoreCase(singleLine.getString("category"))) {
                                    category.setVisibility(View.GONE);
                                } else {
                                    category.setText(singleLine.getString("category"));
                                    oldCategory = singleLine.getString("category");
                                    category.setVisibility(View.VISIBLE);
                                }
                                dataLayout.addView(dataItem);
                            }
                        } else {
                            // A null array leaves the list empty and shows a short toast instead.
                            Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });
            }
        });
        next_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves one month toward the anchor. Reaching 0 hides the next button. At
                // 1, the button keeps the visibility it already had, which is visible, because the
                // user arrived there from 2.
                monthCount -= 1;
                if (monthCount > 1)
                    next_month.setVisibility(View.VISIBLE);
                else if (monthCount == 0)
                    next_month.setVisibility(View.GONE);
                // After a decrement monthCount is below 3, so the previous button comes back if it
                // had been hidden.
                if (monthCount != 3)
                    previous_month.setVisibility(View.VISIBLE);
                // Same two-step flow as the previous-month handler: fetch into historyResult, then
                // rebuild the list.
                BaseFragment.PerformAsyncTask(mContext, "Getting Next month data.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject kwargs = new JSONObject();
                        // Uses the decremented monthCount; at 0 this resolves relative to the
                        // anchor period itself.
                        int period_id = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);

                        kwargs.put("retailer_id", retailer_id);
                        kwargs.put("period_id", period_id);

                        OdooSyncResponse sink = new OdooSyncResponse();
                        // The request is identical to the previous-month one; only the period
                        // differs.
                        OdooSyncResponse res = new AppScope(mContext).getServerInstance().callCustomMethod("retail_audit_session", "getretailerSmileVolume",
                                kwargs, null, null, null, sink);
                        historyResult = res.get().result.getJSONObject("results").getJSONArray("success");
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        int period_id = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        OEDataRow periodRow = new JcPeriodDB(context).select(period_id);
                        monthName.setText(periodRow.getString("name"));

                        // The list is cleared before the refill, the same as in the previous-month
                        // path.
                        dataLayout.removeAllViews();
                        if (historyResult != null) {
                            // Category headings follow the same first-row and changed-category
                            // rule as in the previous-month path.
                            String oldCategory = "";
                            for (int i = 0; i < historyResult.length(); i++) {
                                JSONObject singleLine = historyResult.getJSONObject(i);

                                LayoutInflater layoutInflater
                                        = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout dataItem = (LinearLayout) layoutInflater
                                        .inflate(R.layout.smile_volume_summary_list_item, null);
                                TextView productName = dataItem.findViewById(R.id.productName);
                                TextView volumeValue = dataItem.findViewById(R.id.volumeValue);
                                TextView marketShareValue = dataItem.findViewById(R.id.marketShareValue);
                                TextView growthValue = dataItem.findViewById(R.id.growthValue);
                                TextView category = dataItem.findViewById(R.id.categoryName);
                                if (singleLine.has("template_name"))
                                    productName.setText(singleLine.getString("template_name"));
                                else if (singleLine.has("product"))
                                    productName.setText(singleLine.getString("product"));
                                else
                                    productName.setText("Error Product Name");
                                if (singleLine.has("volume"))
                                    volumeValue.setText(singleLine.getString("volume"));
                                else
                                    volumeValue.setText("0");
                                if (singleLine.has("ms"))
                                    marketShareValue.setText(singleLine.getInt("ms") + "%");
                                else
                                    marketShareValue.setText("0%");
                                if (singleLine.has("growth")) {
                                    if (singleLine.getInt("growth") < 0) {
                                        growthValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                                    } else if (singleLine.getInt("growth") > 0) {
                                        growthValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                    }
                                    growthValue.setText(singleLine.getInt("growth") + "%");
                                } else
                                    growthValue.setText("0%");
                                if (i == 0) {
                                    category.setText(singleLine.getString("category"));
                                    oldCategory = singleLine.getString("category");
                                } else if (oldCategory.equalsIgnoreCase(singleLine.getString("category"))) {
                                    category.setVisibility(View.GONE);
                                } else {
                                    category.setText(singleLine.getString("category"));
                                    oldCategory = singleLine.getString("category");
                                    category.setVisibility(View.VISIBLE);
                                }
                                dataLayout.addView(dataItem);
                            }
                        } else {
                            // A null array gives an empty list with a toast.
                            Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });
            }
        });

        // Reads the session's local audit lines joined to variant, product, template and category
        // tables, ordered by category sequence. The left joins keep lines that have no match,
        // whose joined columns are then null. session_id is an int, so it is concatenated straight
        // into the SQL.
        Cursor cursor = auditLineDB.RawQuery("select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, pt.default_code as template_name, pp.categ_id, pc.name as category_name from retail_audit_line ral left join product_attribute_value pav on pav.name = ral.variant_name left join product_product pp on pp.id = ral.product_id left join product_template pt on pt.id = ral.template_id left join product_category pc on pc.id = pt.categ_id  where ral.session_id = "
                + session_id + " order by pc.sequence ");
        List<OEDataRow> data = new ArrayList<>();
        // The column list is the model columns plus the default columns plus each alias selected
        // above, so createRowData can fill every key the loop below reads.
        List<OEColumn> columns = auditLineDB.getModelColumns();
        columns.addAll(auditLineDB.getDefaultCols());
        columns.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
        // moveToFirst returns false on an empty result, so no rows are built and the list stays
        // empty.
        if (cursor.moveToFirst()) {
            do {
                OEDataRow singleRow = new OEDataRow();
                for (OEColumn column : columns) {
                    singleRow.put(column.getName(), auditLineDB.createRowData(column, cursor));
                }
                data.add(singleRow);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before any views are built, after every row has been copied into
        // OEDataRow objects.
        cursor.close();
        dataLayout.removeAllViews();
        // The same category-heading logic as the server path, but it uses category_name and counts
        // rows from 1.
        String oldCategory = "";
        int currentRow = 0;
        for (final OEDataRow singleLine : data) {
            currentRow++;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout dataItem = (LinearLayout) layoutInflater
                    .inflate(R.layout.smile_volume_summary_list_item, null);
            TextView productName = dataItem.findViewById(R.id.productName);
            TextView volumeValue = dataItem.findViewById(R.id.volumeValue);
            TextView marketShareValue = dataItem.findViewById(R.id.marketShareValue);
            TextView growthValue = dataItem.findViewById(R.id.growthValue);
            TextView category = dataItem.findViewById(R.id.categoryName);
            // The label prefers the template's default_code. Without it, the line's own name is
            // shown in pink, and the error text appears only when neither field exists.
            if (singleLine.hasField("template_name"))
                productName.setText(singleLine.getString("template_name"));
            else if (singleLine.hasField("name")) {
                productName.setText(singleLine.getString("name"));
                productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else
                productName.setText("Error Product Name");
            if (singleLine.hasField("volume"))
                volumeValue.setText(singleLine.getString("volume"));
            else
                volumeValue.setText("0");
            // ms is read as an integer and shown with "%"; a missing field shows "0%".
            if (singleLine.hasField("ms"))
                marketShareValue.setText(singleLine.getInt("ms") + "%");
            else
                marketShareValue.setText("0%");
            // Growth is coloured by sign in the same way as for the server rows.
            if (singleLine.hasField("growth")) {
                if (singleLine.getInt("growth") < 0) {
                    growthValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                } else if (singleLine.getInt("growth") > 0) {
                    growthValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                }
                growthValue.setText(singleLine.getInt("growth") + "%");
            } else
                growthValue.setText("0%");
            // currentRow is 1 on the first pass, so the first line always sets the heading.
            if (currentRow == 1) {
                category.setText(singleLine.getString("category_name"));
                oldCategory = singleLine.getString("category_name");
            } else if (oldCategory.equalsIgnoreCase(singleLine.getString("category_name"))) {
                category.setVisibility(View.GONE);
            } else {
                category.setText(singleLine.getString("category_name"));
                oldCategory = singleLine.getString("category_name");
                category.setVisibility(View.VISIBLE);
            }
            dataLayout.addView(dataItem);
        }

        // Making the popup focusable lets it take key events, such as back, while it is open.
        popupWindow.setFocusable(true);
        // Dims the main frame behind the popup; the dismiss listener sets the alpha back to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        btnDismiss.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Showing is posted to the drawer layout's queue, so it runs after the current work on
        // that view's thread and uses the drawer layout as the anchor.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                        Gravity.CENTER, 0, 0);
            }
        });
        // Clears the dim whichever way the popup closes, whether by the close button or by an
        // outside touch or back.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Opens a full-screen popup that lists a session's audit lines by category, each with a
     * competitor or line name and its share value. When the session has no lines, it shows an
     * alert instead and returns before anything is dimmed or shown.
     */
    private void showTraxVisibilityPopup(Context mContext, int session_id) throws Exception {
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup uses its own layout, but the close, heading and list view ids are the same as
        // in the other popups.
        View popupView = layoutInflater.inflate(R.layout.trax_visibility_summary_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        ImageView btnDismiss = popupView.findViewById(R.id.policypopup_close);
        TextView heading = popupView.findViewById(R.id.heading);
        LinearLayout dataLayout = popupView.findViewById(R.id.dataLayout);
        // The heading is fixed text here; it is not the retailer's name.
        heading.setText("Audit Details");

        RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
        // The select list gives category_name, sos, competitor_name and audit_line_name in that
        // order. The loop below reads the cursor by position, so the column list must keep exactly
        // this order.
        Cursor cursor = auditLineDB.RawQuery("select pc.name as category_name, ral.sos, rc.name as competitor_name, ral.name as audit_line_name from retail_audit_line ral  left join product_category pc on pc.id = ral.categ_id  left join res_competitor rc on rc.id = ral.competitor_id  where session_id = "
                + session_id + " order by pc.sequence ");
        List<OEDataRow> data = new ArrayList<>();
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("category_name", "category_name", BaseFields.varchar(128)));
        columns.add(new OEColumn("sos", "Sos", BaseFields.varchar(128)));
        columns.add(new OEColumn("competitor_name", "competitor name", BaseFields.varchar(128)));
        columns.add(new OEColumn("audit_line_name", "audit line name", BaseFields.varchar(128)));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow singleRow = new OEDataRow();
                int i = 0;
                // Values are read with cursor.getString by index i, not through createRowData, so
                // every field is stored as a string.
                for (OEColumn column : columns) {
                    singleRow.put(column.getName(), cursor.getString(i));
                    i += 1;
                }
                data.add(singleRow);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before views are built, once the rows have been copied.
        cursor.close();

        dataLayout.removeAllViews();
        if (data.size() > 0) {
            String oldCategory = "";
            int currentRow = 0;
            for (final OEDataRow singleLine : data) {
                currentRow++;
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout dataItem = (LinearLayout) layoutInflater
                        .inflate(R.layout.trax_visibility_summary_list_item, null);
                TextView productName = dataItem.findViewById(R.id.productName);
                TextView sosValue = dataItem.findViewById(R.id.sosValue);
                TextView category = dataItem.findViewById(R.id.categoryName);

                // The label prefers the competitor name. Otherwise it shows the line name in pink,
                // or "Not Available" in pink when neither field exists.
                if (singleLine.hasField("competitor_name"))
                    productName.setText(singleLine.getString("competitor_name"));
                else if (singleLine.hasField("audit_line_name")) {
                    productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    productName.setText(singleLine.getString("audit_line_name"));
                } else {
                    productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    productName.setText("Not Available");
                }

                // sos is read as a double, passed through MathHelper.roundConfig, then cut to an
                // integer with intValue and given a "%" suffix. A missing sos shows a bare "0"
                // with no percent sign.
                if (singleLine.hasField("sos"))
                    sosValue.setText(MathHelper.roundConfig("" + singleLine.getDouble("sos")).intValue() + "%");
                else
                    sosValue.setText("0");
                // The first row always shows a heading: the category name, or "Not Set" in pink
                // when the line has no category.
                if (currentRow == 1) {
                    if (singleLine.hasField("category_name")) {
                        category.setText(singleLine.getString("category_name"));
                    } else {
                        category.setText("Not Set");
                        category.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }

                    // The first category is remembered even when it was shown as "Not Set", so
                    // later rows with the same value are grouped under it.
                    oldCategory = singleLine.getString("category_name");
                } else if (oldCategory.equalsIgnoreCase(singleLine.getString("category_name"))) {
                    category.setVisibility(View.GONE);
                } else {
                    // An empty category name on a changed category is shown as "Not Set" in pink,
                    // and the empty value is remembered for grouping.
                    if (singleLine.getString("category_name").equalsIgnoreCase("")) {
                        category.setText("Not Set");
                        category.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        oldCategory = singleLine.getString("category_name");
                    } else {
                        category.setText(singleLine.getString("category_name"));
                        oldCategory = singleLine.getString("category_name");
                    }
                    category.setVisibility(View.VISIBLE);
                }
                dataLayout.addView(dataItem);
            }
        } else {
            // The popup was never shown, so dismiss here only releases it. The method returns
            // before the dim is set.
            popupWindow.dismiss();
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
            return;
        }

        // Focusable so the open popup receives key events.
        popupWindow.setFocusable(true);
        // Dims the main frame; the dismiss listener below sets it back to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        btnDismiss.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Showing is posted to the drawer layout, the same as in the other popups.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                        Gravity.CENTER, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Opens a full-screen summary for one session: the overall score, up to five part scores, the
     * session date, and a table whose rows are categories and templates and whose columns are
     * variants. Each cell holds that pair's availability and priority. When the session has no
     * lines that can be grouped, an alert replaces the table.
     */
    private void showSummaryPopUp(Context mContext, int session_id) throws Exception {
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.audit_summary_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        ImageView btnDismiss = popupView.findViewById(R.id.policypopup_close);
        TableView tableView = (TableView) popupView.findViewById(R.id.tableview);
        TextView scoreVal = popupView.findViewById(R.id.scoreVal);
        TextView heading = popupView.findViewById(R.id.heading);

        RelativeLayout p1Layout = popupView.findViewById(R.id.p1Layout);
        RelativeLayout p2Layout = popupView.findViewById(R.id.p2Layout);
        RelativeLayout p3Layout = popupView.findViewById(R.id.p3Layout);
        RelativeLayout p4Layout = popupView.findViewById(R.id.p4Layout);
        RelativeLayout p5Layout = popupView.findViewById(R.id.p5Layout);

        TextView p1Score = popupView.findViewById(R.id.p1Score);
        TextView p2Score = popupView.findViewById(R.id.p2Score);
        TextView p3Score = popupView.findViewById(R.id.p3Score);
        TextView p4Score = popupView.findViewById(R.id.p4Score);
        TextView p5Score = popupView.findViewById(R.id.p5Score);

        TextView p1Label = popupView.findViewById(R.id.p1Label);
        TextView p2Label = popupView.findViewById(R.id.p2Label);
        TextView p3Label = popupView.findViewById(R.id.p3Label);
        TextView p4Label = popupView.findViewById(R.id.p4Label);
        TextView p5Label = popupView.findViewById(R.id.p5Label);

        // The five part labels come from static fields on LabelConfigModel, so they show whatever
        // those fields hold when the popup opens.
        p1Label.setText(LabelConfigModel.p1);
        p2Label.setText(LabelConfigModel.p2);
        p3Label.setText(LabelConfigModel.p3);
        p4Label.setText(LabelConfigModel.p4);
        p5Label.setText(LabelConfigModel.p5);

        TextView date = popupView.findViewById(R.id.date);
        heading.setText(retailerName);

        RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);

        // Unlike the month-volume query, the template and category are taken through the product
        // row, and coalesce makes category_sequence 0 when the category is missing. Rows are
        // ordered by variant sequence first, which fixes the column order found below.
        Cursor cursor = auditLineDB.RawQuery("select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, pt.default_code as template_name, pp.categ_id, pc.name as category_name, coalesce(pc.sequence,0) as category_sequence from retail_audit_line ral left join product_attribute_value pav on pav.name = ral.variant_name left join product_product pp on pp.id = ral.product_id left join product_template pt on pt.id = pp.product_tmpl_id left join product_category pc on pc.id = pp.categ_id  where ral.session_id = "
                + session_id + " order by pav.sequence, pc.sequence, pp.sequence, pp.categ_id");
        OEDataRow sessionline = new RetailAuditSessionDB(mContext).select(session_id);
        // The overall score is rounded by MathHelper.roundConfig and shown as a percentage; a
        // missing score shows "0%".
        if (sessionline.hasField("score"))
            scoreVal.setText(MathHelper.roundConfig(sessionline.getString("score")) + "%");
        else
            scoreVal.setText("0%");
        // score_json is parsed as a JSON object. Each key from P1 to P5 that is present fills its
        // score, and each missing one hides its layout. For example, {"P1":…,"P2":…} hides the P3,
        // P4 and P5 rows. Without score_json, all five rows keep their layout defaults.
        if (sessionline.hasField("score_json")) {
            JSONObject scoreJson = new JSONObject(sessionline.getString("score_json"));
            if (scoreJson.has("P5")) {
                p5Score.setText(MathHelper.roundConfig(scoreJson.getString("P5")) + "%");
            } else {
                p5Layout.setVisibility(View.GONE);
            }
            if (scoreJson.has("P4")) {
                p4Score.setText(MathHelper.roundConfig(scoreJson.getString("P4")) + "%");
            } else {
                p4Layout.setVisibility(View.GONE);
            }
            if (scoreJson.has("P3")) {
                p3Score.setText(MathHelper.roundConfig(scoreJson.getString("P3")) + "%");
            } else {
                p3Layout.setVisibility(View.GONE);
            }
            if (scoreJson.has("P2")) {
                p2Score.setText(MathHelper.roundConfig(scoreJson.getString("P2")) + "%");
            } else {
                p2Layout.setVisibility(View.GONE);
            }
            if (scoreJson.has("P1")) {
                p1Score.setText(MathHelper.roundConfig(scoreJson.getString("P1")) + "%");
            } else {
                p1Layout.setVisibility(View.GONE);
            }
        }
        // The session date is formatted with OEDate.getDisplayDay.
        date.setText(OEDate.getDisplayDay(sessionline.getString("date")));
        List<OEDataRow> data = new ArrayList<>();
        // The columns match the aliases selected above, including category_sequence, so
        // createRowData fills every key used for grouping.
        List<OEColumn> columns = auditLineDB.getModelColumns();
        columns.addAll(auditLineDB.getDefaultCols());
        columns.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("category_sequence", "Category Sequence", BaseFields.varchar(128)));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow singleRow = new OEDataRow();
                for (OEColumn column : columns) {
                    singleRow.put(column.getName(), auditLineDB.createRowData(column, cursor));
                }
                data.add(singleRow);
            } while (cursor.moveToNext());
        }
        // The cursor is closed once all rows are copied.
        cursor.close();

        List<String> col = new ArrayList<>();
        List<String> row = new ArrayList<>();
        List<Integer> rowType = new ArrayList<>();
        List<String> template = new ArrayList<>();

        List<Integer> category = new ArrayList<>();
        Map<Integer, List<OEDataRow>> categ = new HashMap<>();

        // Variants become the columns; lines are grouped by category sequence for row order
        if (data.size() > 0) {
            // col keeps the first-seen order of variant names, which follows the variant sequence
            // order of the query.
            for (OEDataRow single : data) {
                if (!col.contains(single.getString("variant_name"))) {
                    col.add(single.getString("variant_name"));
                }
                // Only lines that have category_sequence are grouped. Others stay in data and can
                // still fill cells, but they never create a row.
                if (single.hasField("category_sequence")) {
                    if (categ.containsKey(single.getInt("category_sequence"))) {
                        categ.get(single.getInt("category_sequence")).add(single);
                    } else {
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(single);
                        categ.put(single.getInt("category_sequence"), rows);
                    }
                }

            }
        }
        // The TreeMap sorts the sequence keys in ascending order, which the HashMap did not. For
        // example, groups keyed 5, 0, 2 come out as 0, 2, 5.
        Map<Integer, List<OEDataRow>> treeMap = new TreeMap<Integer, List<OEDataRow>>(categ);

        List<OEDataRow> dataSorted = new ArrayList<>();
        for (Map.Entry<Integer, List<OEDataRow>> entry : treeMap.entrySet()) {
            dataSorted.addAll(entry.getValue());
        }
        if (dataSorted.size() > 0) {
            // Each new category adds a header row (type 0, template "0") before its template rows (type 1)
            for (OEDataRow single : dataSorted) {
                // Each template appears once. The first time a categ_id is seen, a heading is
                // added before its template. For example, lines (cat 7, tmpl 10, v1), (cat 7, tmpl
                // 10, v2), (cat 7, tmpl 11) give rows [cat 7 name, tmpl 10, tmpl 11] with
                // templates ["0", "10", "11"] and types [0, 1, 1].
                if (single.hasField("categ_id")) {
                    if (!template.contains(single.getString("template_id"))) {
                        if (!category.contains(single.getInt("categ_id"))) {
                            category.add(single.getInt("categ_id"));
                            template.add("0");
                            row.add(single.getString("category_name"));
                            rowType.add(0);
                        }
                        template.add(single.getString("template_id"));
                        row.add(single.getString("template_name"));
                        rowType.add(1);
                    }
                }
            }
            // Builds one list of cells per entry in template, in the same order as row, so row
            // labels and cell rows line up by index.
            List<List<Cell>> cell = new ArrayList<>();
            for (int j = 0; j < template.size(); j++) {
                List<Cell> row1 = new ArrayList<>();
                // For each variant column, the first line in data whose template_id and
                // variant_name both match (ignoring case) supplies the cell. With no match the
                // cell holds an empty availability and priority 0. Heading rows use template "0",
                // so they match only a line whose template_id is "0".
                for (int i = 0; i < col.size(); i++) {
                    String availability = "";
                    int priority = 0;
                    for (OEDataRow single : data) {
                        if (single.getString("template_id").equalsIgnoreCase(template.get(j)) &&
                                single.getString("variant_name").equalsIgnoreCase(col.get(i))) {
                            availability = single.getString("availability");
                            if (single.hasField("priority"))
                                priority = single.getInt("priority");
                            break;
                        }
                    }
                    // The cell's first argument is the column index as text.
                    Cell c = new Cell("" + i, availability, priority, true, null);
                    row1.add(c);
                }
                cell.add(row1);
            }

            // The model receives row labels, row types, variant columns, template ids and the cell
            // grid. All of these were built with matching sizes above.
            TableViewModel model = new TableViewModel(mContext, row, rowType, col, template, cell, false);
            final TableViewAdapter adapter = new TableViewAdapter(mContext, model, "Products", "");
            tableView.setAdapter(adapter);

            // The adapter is filled from the model's headers and the same cell grid.
            adapter.setAllItems(model.getColumnHeaderList(), model.getRowHeaderList(), cell);
            // The popup is shown only in this branch.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                            Gravity.CENTER, 0, 0);
                }
            });
        } else {
            // With nothing to show, the popup is dismissed without having been shown, the dim is
            // cleared, and an alert is raised.
            popupWindow.dismiss();
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
        }
        // The focus and dismiss settings below run in both branches, including after the alert
        // path.
        popupWindow.setFocusable(true);

        btnDismiss.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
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
    }


    /**
     * Opens a small centred popup whose spinner lists the available audit masters by name. Submit
     * starts an availability audit for the chosen master, and cancel closes the popup and clears
     * the dim.
     */
    private void showAuditsPopup() throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.retailer_audit_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ModifiedSearchableSpinner spnReason = popupView.findViewById(R.id.requestTypeSpinner);
        Button submit = popupView.findViewById(R.id.btnSubmit);
        Button cancel = popupView.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel dismisses and also clears the dim itself, though the dismiss listener
                // clears it as well.
                popupWindow.dismiss();
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only audit_id, audit_type, pricelist_id and the flags written here are refreshed.
                // Any other keys keep whatever the shared Bundle already held.
                int selectedPos = spnReason.getSelectedItemPosition();

                bundle.putInt("territory_id", territory_id);
                bundle.putInt("retailer_id", retailer_id);
                bundle.putInt("audit_id", availableAuditMasters.get(selectedPos).getInt("id"));
                bundle.putBoolean("new_audit", true);
                bundle.putString("audit_type", availableAuditMasters.get(selectedPos).getString("type"));
                bundle.putInt("previous_session_id", previousSessionID);
                bundle.putBoolean("allow_activity", allowActivity);
                bundle.putInt("pricelist_id", pricelist_id);
                // The fragment is started before the popup closes. Both steps run in this same
                // click.
                new AppScope(context).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);
                popupWindow.dismiss();
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Each SpinnerObject pairs a master's id with its name, and the list keeps the masters'
        // order.
        List auditTypeList = new ArrayList();
        for (OEDataRow auditMaster : availableAuditMasters) {
            auditTypeList.add(new SpinnerObject(auditMaster.getInt("id"), auditMaster.getString("name")));
        }
        // The adapter is set only when at least one master exists; with an empty list the spinner
        // keeps whatever it had.
        if (auditTypeList.size() > 0) {
            final ArrayAdapter adapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, auditTypeList);
            spnReason.setAdapter(adapter);
        }
        // Focusable so the spinner and buttons can take input while the popup is open.
        popupWindow.setFocusable(true);
        // Clears the dim however the popup closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // The dim is applied before the show is posted, so it is already in place when the popup
        // appears.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                // The popup is centred vertically only, unlike the full-screen popups, which use
                // CENTER.
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }


    /**
     * Position 0 gives 0, the last position gives 2, and all others give 1. For example, 5 items
     * give 0, 1, 1, 1, 2. With one item that item gets 2, because the last-position check runs
     * second.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 1;
        if (position == 0)
            type = 0;
        if (position == (getItemCount() - 1))
            type = 2;
        return type;
    }

    /**
     * The count is the list size with nothing added, so the header and footer occupy the list's
     * own first and last slots.
     */
    @Override
    public int getItemCount() {
        return retailer_stock_audit_list.size();
    }
}
