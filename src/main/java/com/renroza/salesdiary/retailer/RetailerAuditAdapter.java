/*
 * Renders a retailer's audits as RecyclerView cards. Tapping a card opens either the audit screen
 * or a read-only summary popup. In normal mode, position 0 is a header card for starting a new
 * audit, the last position is a "view all" footer, and the positions between are audit cards; in
 * history mode, every position is an audit card. Card clicks write retailer, territory, audit and
 * session keys into the shared bundle field and hand it to StartRetailerAvailabilityAudit through
 * AppScope. The summary popups query one session's audit lines from the local database, group them
 * by category and show them over the main frame. The smile volume popup shares the monthCount,
 * currentPeriodID and historyResult fields between its arrow clicks and the server calls they
 * start.
 */
package com.renroza.salesdiary.retailer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.AuditsHome;
import com.renroza.salesdiary.RetailerAudit.RetailAuditLineDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.StartRetailerAvailabilityAudit;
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
 * Item positions map one to one onto retailer_stock_audit_list. In normal mode the entries at
 * index 0 and at the last index are never read; they only reserve the header and footer positions.
 * The caller's list must include them so that the middle entries line up with their positions.
 */
public class RetailerAuditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each row is either an audit master with status "new", whose id is the master id and whose
     * name is the audit name, or an audit session, whose audit_id many-to-one points at its
     * master. Binding and clicks branch on this status.
     */
    private List<OEDataRow> retailer_stock_audit_list;
    /**
     * Used for inflating, resources, database helpers and reaching the main activity, because
     * every navigation and popup goes through AppScope(context).main().
     */
    private Context context;
    private int retailer_id;
    private int territory_id;
    /**
     * Array returned by the server for the month the smile volume popup is showing. It is written
     * by the first callable of an arrow task and read by the second, and it keeps the last result
     * until a later fetch replaces it.
     */
    JSONArray historyResult;
    /**
     * Period of the smile volume session being shown, taken from the session's period_id or else
     * the current month. Arrow navigation counts back from it.
     */
    int currentPeriodID = 0;
    /**
     * Number of periods back from currentPeriodID that the smile volume popup is showing. It is 0
     * for the session's own period and reaches at most 3 through the previous arrow.
     */
    int monthCount = 0;
    /**
     * Shared bundle passed to every StartRetailerAvailabilityAudit launch. Each click overwrites
     * only the keys it sets, so keys from an earlier click, such as audit_session_mid or audit_id,
     * stay in it for the next launch.
     */
    Bundle bundle;
    /**
     * Audit masters that can be started for this retailer. With exactly one, the header card
     * starts it directly; with more than one, the picker popup opens, and the picker's selected
     * position is used as an index into this list.
     */
    List<OEDataRow> availableAuditMasters;
    /**
     * allowActivity is forwarded as allow_activity with each audit-screen launch.
     * calledFromHistory switches the layout choice, view types and click handling to history mode.
     */
    boolean allowActivity, pendingTraxAvailability, enableAdd, calledFromHistory;
    String retailerName;
    /**
     * Forwarded as previous_session_id with every launch of the audit screen from this adapter.
     */
    int previousSessionID;
    /**
     * Forwarded as pricelist_id. Normal-mode launches set it on each path; history-mode launches
     * set it only for tertiary audits.
     */
    int pricelist_id = 0;


    /**
     * Stores the arguments as given, with no copying or checks. The Boolean flags are unboxed into
     * primitive fields, so passing null for any of them throws a NullPointerException here.
     */
    public RetailerAuditAdapter(Context context, List<OEDataRow> retailer_stock_audit_list, int retailer_id, int territory_id, Boolean allowActivity, Boolean pendingTraxAvailability, Boolean enableAdd, Bundle bundle, List<OEDataRow> availableAuditMasters, String retailerName, boolean calledFromHistory, int previousSessionID, int pricelist_id) {
        this.context = context;
        this.retailer_id = retailer_id;
        this.territory_id = territory_id;
        this.allowActivity = allowActivity;
        this.pendingTraxAvailability = pendingTraxAvailability;
        this.enableAdd = enableAdd;
        this.retailer_stock_audit_list = retailer_stock_audit_list;
        this.bundle = bundle;
        this.availableAuditMasters = availableAuditMasters;
        this.retailerName = retailerName;
        this.pricelist_id = pricelist_id;
        this.calledFromHistory = calledFromHistory;
        this.previousSessionID = previousSessionID;
    }

    /**
     * Chooses the layout from the mode and the view type. The view type is handed to VHItem so
     * that it looks up only the views that the chosen layout contains.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // In history mode the view type is ignored for layout purposes and every row uses the
        // audit card layout.
        if (calledFromHistory) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_stock_audit, parent, false);
        } else {
            // Normal mode: type 0 is the header card, type 2 the view-all footer, and type 1 an
            // audit card.
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_btlactivity, parent, false);
            } else {
                if (viewType == 2) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_stock_audit, parent, false);
                }
            }
        }

        return new VHItem(view, viewType);
    }


    /**
     * Builds the summary popup for a trax_branding session: a table with one row per product
     * template under category header rows, a single availability column, the overall score and the
     * per-priority scores. It then posts the popup to be shown. Because the method is static, it
     * works only from its arguments. JSON and database failures propagate to the caller as
     * exceptions.
     */
    public static void showBrandingPopUp(final Context mContext, int session_id, String retailerName) throws Exception {
        // The inflater comes from the caller's context, since this static method cannot reach the
        // adapter's fields.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        @SuppressLint("InflateParams") View customView = inflater.inflate(R.layout.audit_summary_popup, null);

        // Full-screen popup window. It is filled before being shown and is shown only when the
        // session has lines.
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView policypopup_close = (ImageView) customView.findViewById(R.id.policypopup_close);
        TableView tableView = (TableView) customView.findViewById(R.id.tableview);
        TextView scoreVal = (TextView) customView.findViewById(R.id.scoreVal);
        TextView heading = (TextView) customView.findViewById(R.id.heading);
        RelativeLayout p1Layout = (RelativeLayout) customView.findViewById(R.id.p1Layout);
        RelativeLayout p2Layout = (RelativeLayout) customView.findViewById(R.id.p2Layout);
        RelativeLayout p3Layout = (RelativeLayout) customView.findViewById(R.id.p3Layout);
        RelativeLayout p4Layout = (RelativeLayout) customView.findViewById(R.id.p4Layout);
        RelativeLayout p5Layout  = (RelativeLayout)customView.findViewById(R.id.p5Layout);
        LinearLayout priority_score_lyt = (LinearLayout) customView.findViewById(R.id.priority_score_lyt);
        TextView p1Score = (TextView) customView.findViewById(R.id.p1Score);
        TextView p2Score = (TextView) customView.findViewById(R.id.p2Score);
        TextView p3Score = (TextView) customView.findViewById(R.id.p3Score);
        TextView p4Score = (TextView) customView.findViewById(R.id.p4Score);
        TextView p5Score = (TextView) customView.findViewById(R.id.p5Score);
        TextView p1Label   = (TextView) customView.findViewById(R.id.p1Label);
        TextView p2Label =(TextView) customView.findViewById(R.id.p2Label);
        TextView p3Label = (TextView) customView.findViewById(R.id.p3Label);
        TextView p4Label = (TextView) customView.findViewById(R.id.p4Label);
        TextView p5Label = (TextView) customView.findViewById(R.id.p5Label);
        // Priority row captions come from LabelConfigModel's static p1 to p5 values rather than
        // from the layout.
        p1Label.setText(LabelConfigModel.p1);p2Label.setText(LabelConfigModel.p2);
        p3Label.setText(LabelConfigModel.p3);p4Label.setText(LabelConfigModel.p4);
        p5Label.setText(LabelConfigModel.p5);
        TextView date = (TextView) customView.findViewById(R.id.date);
        heading.setText(retailerName);

        // Build the dataset for the table
        Cursor cursor = new RetailAuditLineDB(mContext).RawQuery("select ral.*, '5' as priority, 'Availability' as variant_name, pt.default_code as template_name, pt.categ_id, pc.name as category_name, coalesce(pc.sequence,0) as category_sequence from retail_audit_line ral " +
                "left join product_template pt on pt.id = ral.template_id left join product_category pc on pc.id = pt.categ_id " +
                " where ral.session_id = " + session_id + " order by pc.sequence, pt.categ_id");

        // A second helper instance, used only for its column list and for converting cursor values
        // into row data.
        RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);
        // The session row supplies the score, score_json and date for the top of the popup.
        OEDataRow retailerAuditSession = new RetailAuditSessionDB(mContext).select(session_id);

        // Overall score, rounded by MathHelper.roundConfig and followed by '%'. A session without
        // a score shows "0%".
        if (retailerAuditSession.hasField("score")) {
            scoreVal.setText(MathHelper.roundConfig(retailerAuditSession.getString("score")) + "%");
        } else {
            scoreVal.setText("0%");
        }
        // score_json holds per-priority scores under the keys P1 to P5, and each missing key hides
        // its row. For example, {"P5":"80","P1":"60"} leaves only the P5 and P1 rows visible, each
        // with its rounded value and '%'. Without score_json the whole priority block is hidden.
        if (retailerAuditSession.hasField("score_json")) {
            priority_score_lyt.setVisibility(View.VISIBLE);
            // A malformed score_json makes the JSONObject constructor throw, which ends this
            // method before the popup is posted for showing.
            JSONObject jsonObject = new JSONObject(retailerAuditSession.getString("score_json"));
            if (jsonObject.has("P5")){
                p5Score.setText(MathHelper.roundConfig(jsonObject.getString("P5")) + "%");
            }else p5Layout.setVisibility(View.GONE);
            if (jsonObject.has("P4")){
                p4Score.setText(MathHelper.roundConfig(jsonObject.getString("P4")) + "%");
            }else p4Layout.setVisibility(View.GONE);
            if (jsonObject.has("P3")){
                p3Score.setText(MathHelper.roundConfig(jsonObject.getString("P3")) + "%");
            }else p3Layout.setVisibility(View.GONE);
            if (jsonObject.has("P2")){
                p2Score.setText(MathHelper.roundConfig(jsonObject.getString("P2")) + "%");
            }else p2Layout.setVisibility(View.GONE);
            if (jsonObject.has("P1")){
            p1Score.setText(MathHelper.roundConfig(jsonObject.getString("P1")) + "%");
            }else p1Layout.setVisibility(View.GONE);
        } else {
            priority_score_lyt.setVisibility(View.GONE);
        }
        // Session date, formatted for display by OEDate.getDisplayDay.
        date.setText(OEDate.getDisplayDay(retailerAuditSession.getString("date")));


        // One OEDataRow per cursor row. These rows feed both the headers and the cell lookup
        // below.
        List<OEDataRow> products = new ArrayList<>();

        // Column list used to copy each cursor row into an OEDataRow: the model and default
        // columns of retail_audit_line plus one varchar column per alias the query adds, so
        // template, variant and category values can be read back by name.
        List<OEColumn> cols = retailAuditLineDB.getModelColumns();
        cols.addAll(retailAuditLineDB.getDefaultCols());
        cols.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("category_sequence", "Category Sequence", BaseFields.varchar(128)));
        // Each query row is copied into products. The query joins the session's lines to their
        // template and category, gives every line a constant priority of 5 and the variant name
        // 'Availability', and sorts by category sequence.
        if (cursor.moveToFirst()) {
            do {
                OEDataRow auditLine = new OEDataRow();
                for(OEColumn col : cols){
                    auditLine.put(col.getName(), retailAuditLineDB.createRowData(col, cursor));
                }

                products.add(auditLine);
            } while (cursor.moveToNext());
        }
        // Closed once all rows are copied; nothing below reads the cursor.
        cursor.close();


        // rowHeaders, rowTypes and mappedRowIds grow together, one entry per table row, so index i
        // refers to the same row in all three. mappedRowIds holds the template id for product rows
        // and "0" for category header rows.
        List<String> columnHeaders = new ArrayList<>();
        List<String> rowHeaders = new ArrayList<>();
        List<Integer> rowTypes = new ArrayList<>();
        List<String> mappedRowIds = new ArrayList<>();

        // Categories that already have a header row, so that each category gets one header placed
        // before its first product.
        List<Integer> mappedCategIds = new ArrayList<>();

        // Lines grouped by category_sequence. The query turns a missing sequence into 0. The
        // HashMap is re-sorted below because its iteration order is undefined.
        Map<Integer, List<OEDataRow>> rowsByCategorySequence = new HashMap<>();

        if (products.size() > 0) {
            for (OEDataRow r : products) {


                // Column headers are the distinct variant names in first-seen order. Because the
                // query gives every line the same variant name, this table ends up with a single
                // 'Availability' column.
                if (!columnHeaders.contains(r.getString("variant_name"))) {
                    columnHeaders.add(r.getString("variant_name"));

                }
                if (r.hasField("category_sequence")){
                    if(rowsByCategorySequence.containsKey(r.getInt("category_sequence"))){
                        rowsByCategorySequence.get(r.getInt("category_sequence")).add(r);
                    }else{
                        List<OEDataRow> rs = new ArrayList<>();
                        rs.add(r);
                        rowsByCategorySequence.put(r.getInt("category_sequence"), rs);
                    }
                }
            }
        }

        // Copying into a TreeMap orders the groups by ascending category sequence. For example,
        // sequences 7, 2 and 0 in the HashMap come out as 0, 2, 7.
        Map<Integer, List<OEDataRow>> newRowsByCateg = new TreeMap<>();
        newRowsByCateg.putAll(rowsByCategorySequence);


        List<OEDataRow> keyValuesByCateg = new ArrayList<>();


        // Flattens the sorted groups into one list. Within a group, lines keep their query order.
        for (Map.Entry<Integer, List<OEDataRow>> entry : newRowsByCateg.entrySet()) {
            keyValuesByCateg.addAll(entry.getValue());
        }



        // With no grouped lines, no table is built and the else branch reports that the session
        // has no lines.
        if (keyValuesByCateg.size() > 0) {

            for (OEDataRow r : keyValuesByCateg) {
                // Each template gets one product row, taken from its first line. A line without
                // categ_id produces no row, even though its variant may already be a column.
                if (r.hasField("categ_id") && !mappedRowIds.contains(r.getString("template_id"))) {

                    // Inserts a header row for a category not yet met. For example, templates 11
                    // and 12 in category 3 followed by template 21 in category 4 give the rows
                    // header, 11, 12, header, 21, with types 0, 1, 1, 0, 1 and ids "0", "11",
                    // "12", "0", "21".
                    if (!mappedCategIds.contains(r.getInt("categ_id"))) {
                        mappedCategIds.add(r.getInt("categ_id"));

                        mappedRowIds.add("0");
                        rowHeaders.add(r.getString("category_name"));
                        rowTypes.add(0);
                    }

                    // The product row carries the template id, the template code as its caption,
                    // and type 1.
                    mappedRowIds.add(r.getString("template_id"));
                    rowHeaders.add(r.getString("template_name"));
                    rowTypes.add(1);
                }
            }


            // Builds the cell matrix by scanning every line for each row and column pair, which
            // costs rows × columns × lines comparisons. A cell takes the availability and priority
            // of the first line whose template id and variant name match case-insensitively. Cells
            // with no match, which includes header rows with id "0" unless a line has that
            // template id, keep an empty status and priority 0.
            List<List<Cell>> mList = new ArrayList<>();
            for (int i = 0; i < mappedRowIds.size(); i++) {
                List<Cell> cList = new ArrayList<>();
                for (int j = 0; j < columnHeaders.size(); j++) {
                    String status = "";
                    int priority  = 0;
                    for (OEDataRow brandingLine : products) {
                        if (brandingLine.getString("template_id").equalsIgnoreCase(mappedRowIds.get(i)) && brandingLine.getString("variant_name").equalsIgnoreCase(columnHeaders.get(j))) {
                            status = brandingLine.getString("availability");
                            if (brandingLine.hasField("priority")){
                                priority = brandingLine.getInt("priority");
                            }
                            break;
                        }
                    }
                    // The cell id is the column index as text, so cells in different rows share
                    // ids.
                    cList.add(new Cell("" + j, status, priority,true, null));
                }
                mList.add(cList);
            }


            // The parallel lists and the matrix go to the table library together. Their sizes must
            // agree: one cell list per entry in mappedRowIds and one cell per column header.
            TableViewModel tableViewModel = new TableViewModel(mContext, rowHeaders, rowTypes, columnHeaders, mappedRowIds, mList, false);
            TableViewAdapter tableViewAdapter = new TableViewAdapter(mContext, tableViewModel, "Products", "");
            tableView.setAdapter(tableViewAdapter);
            // After the adapter is attached, the same header lists and matrix are handed to it
            // through setAllItems.
            tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), mList);

            final PopupWindow popupWndw = popupWindow;
            // Showing is posted to the drawer layout's queue and anchored to it at the centre. It
            // therefore runs after the current UI work, by which time the focusable flag set below
            // is already in place.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWndw.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });
        } else {
            // No lines: the popup is dismissed without ever having been shown, the main frame's
            // dim is cleared, and an alert explains that the session has no audit lines.
            popupWindow.dismiss();
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            // The alert is raised through BaseFragment as a dialog, independent of the popup.
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
        }

        // A focusable popup receives key events, including back, while it is open.
        popupWindow.setFocusable(true);

        // Final alias so the anonymous listeners below can dismiss the window.
        final PopupWindow popupWindowPoup = popupWindow;
        policypopup_close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindowPoup.dismiss();

            }
        });
        // Any dismissal, including through the close icon, clears the main frame's dim. The
        // dismiss call inside runs on a window that is already being dismissed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindowPoup.dismiss();
            }
        });
    }

    /**
     * Binds one position. In normal mode, position 0 gets the header card, the last position the
     * view-all link, and the others audit cards from retailer_stock_audit_list; in history mode,
     * every position is an audit card with its own click flow. Any exception during binding, for
     * example from parsing score_json, is caught and printed, leaving the row showing whatever the
     * recycled holder showed before.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        try {
            if (!calledFromHistory) {
                if (position == 0) {
                    if (allowActivity) {
                        if (availableAuditMasters.size() > 0) {
                            ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                        } else {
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
                        @Override
                        public void onClick(View view) {
                            // With exactly one startable master, the audit screen launches
                            // directly as a new audit; with several, the picker popup opens; with
                            // none, the click does nothing.
                            if (availableAuditMasters.size() == 1) {
                                // Keys read by StartRetailerAvailabilityAudit for a new audit.
                                // audit_id and audit_type come from the single master;
                                // previous_session_id and pricelist_id are passed on unchanged
                                // from the constructor.
                                bundle.putInt("territory_id", territory_id);
                                bundle.putInt("retailer_id", retailer_id);
                                bundle.putInt("audit_id", availableAuditMasters.get(0).getInt("id"));
                                bundle.putInt("previous_session_id", previousSessionID);
                                bundle.putBoolean("new_audit", true);
                                bundle.putBoolean("allow_activity", allowActivity);
                                bundle.putString("audit_type", availableAuditMasters.get(0).getString("type"));
                                bundle.putInt("pricelist_id", pricelist_id);
                                new AppScope(context).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);
                            } else if (availableAuditMasters.size() > 1) {
                                try {
                                    // showAuditsPopup declares Exception. A failure there is
                                    // printed, and the header click does nothing further.
                                    showAuditsPopup();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if (position < getItemCount() - 1) {
                    // Middle positions index the list directly, relying on the header and footer
                    // placeholder entries at both ends.
                    final OEDataRow retailerAuditLine = this.retailer_stock_audit_list.get(position);

                    // A "new" row is an audit master, so its own name is shown. Any other status
                    // is a session whose name comes from browsing its audit_id master, or an empty
                    // string when it has none.
                    if (retailerAuditLine.getString("status").equalsIgnoreCase("new")) {
                        ((VHItem) holder).auditName.setText(retailerAuditLine.getString("name"));
                    } else {
                        ((VHItem) holder).auditName.setText(retailerAuditLine.hasField("audit_id") ? retailerAuditLine.getM2ORecord("audit_id").browse().getString("name") : "");
                    }

                    // Non-custom types are shown with underscores turned into line breaks and
                    // upper-cased; for example, "trax_availability" becomes "TRAX" over
                    // "AVAILABILITY". Custom audits show no type label.
                    if (!retailerAuditLine.getString("type").equalsIgnoreCase("custom")) {
                        ((VHItem) holder).stockAuditType.setText(retailerAuditLine.getString("type").replace("_", "\n").toUpperCase());
                        ((VHItem) holder).stockAuditType.setVisibility(View.VISIBLE);
                    } else {
                        ((VHItem) holder).stockAuditType.setVisibility(View.GONE);
                    }
                    // Visibility is set in both branches because holders are recycled and may
                    // still carry the previous row's state.
                    if (retailerAuditLine.hasField("score")) {
                        ((VHItem) holder).auditScore.setText("" + MathHelper.roundConfig(retailerAuditLine.getString("score")));
                        ((VHItem) holder).auditScore.setVisibility(View.VISIBLE);
                    } else {
                        ((VHItem) holder).auditScore.setVisibility(View.GONE);
                    }
                    // Elapsed time since the audit date, from OEDate.getInterval, followed by "
                    // ago".
                    if (retailerAuditLine.hasField("date")) {
                        ((VHItem) holder).auditDaysAgo.setText(OEDate.getInterval(retailerAuditLine.getLocalDateTime("date")) + " ago");
                        ((VHItem) holder).auditDaysAgo.setVisibility(View.VISIBLE);
                    } else {
                        ((VHItem) holder).auditDaysAgo.setVisibility(View.GONE);
                    }
                    // Draft is shown in yellow and completed in green. Other statuses restore the
                    // original text colours saved in VHItem, so a recycled holder does not keep a
                    // previous row's colour. Rows without a status show DRAFT in yellow.
                    if (retailerAuditLine.hasField("status")) {
                        ((VHItem) holder).status.setText(retailerAuditLine.getString("status").toUpperCase());
                        if (retailerAuditLine.getString("status").equalsIgnoreCase("draft")) {
                            ((VHItem) holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                        } else if (retailerAuditLine.getString("status").equalsIgnoreCase("completed")) {
                            ((VHItem) holder).status.setTextColor(context.getResources().getColor(R.color.greenProgress));
                        } else {
                            ((VHItem) holder).status.setTextColor(((VHItem) holder).statusColors);
                        }
                    } else {
                        ((VHItem) holder).status.setText("DRAFT");
                        ((VHItem) holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                    }

                    ((VHItem) holder).auditCard.setOnClickListener(new View.OnClickListener() {
                        // Chooses between opening the audit screen and showing a summary, based on
                        // the row's type and status.
                        @Override
                        public void onClick(View view) {
                            // Because && binds tighter than ||, this branch is taken for a row
                            // that has a status and is custom, or for any tertiary row.
                            if (retailerAuditLine.hasField("status") && retailerAuditLine.getString("type").equalsIgnoreCase("custom") || (retailerAuditLine.getString("type").equalsIgnoreCase("tertiary"))) {
                                // Draft, closing and completed rows resume the existing session,
                                // identified by its mid, with new_audit false. A "new" row starts
                                // from the master whose id is the row's id. Other statuses add no
                                // keys, and the launch below uses the bundle as it stands.
                                if (retailerAuditLine.getString("status").equalsIgnoreCase("draft") || retailerAuditLine.getString("status").equalsIgnoreCase("closing") || retailerAuditLine.getString("status").equalsIgnoreCase("completed")) {
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putInt("territory_id", territory_id);
                                    // mid identifies the stored session that the audit screen
                                    // reopens.
                                    bundle.putString("audit_session_mid", retailerAuditLine.getString("mid"));
                                    if (retailerAuditLine.hasField("audit_id")) {
                                        // audit_id is set from the session's master link only when
                                        // one exists; otherwise any audit_id left in the shared
                                        // bundle by an earlier click remains.
                                        bundle.putInt("audit_id", retailerAuditLine.getM2ORecord("audit_id").getID());
                                    }
                                    bundle.putString("audit_type", retailerAuditLine.getString("type"));
                                    bundle.putBoolean("new_audit", false);
                                    bundle.putBoolean("allow_activity", allowActivity);
                                    bundle.putInt("previous_session_id", previousSessionID);
                                    bundle.putInt("pricelist_id", pricelist_id);
                                } else if (retailerAuditLine.getString("status").equalsIgnoreCase("new")) {
                                    bundle.putInt("territory_id", territory_id);
                                    bundle.putInt("retailer_id", retailer_id);
                                    // For a "new" row the row itself is the master, so its own id
                                    // becomes audit_id.
                                    bundle.putInt("audit_id", retailerAuditLine.getInt("id"));
                                    bundle.putInt("previous_session_id", previousSessionID);
                                    bundle.putBoolean("new_audit", true);
                                    bundle.putBoolean("allow_activity", allowActivity);
                                    bundle.putString("audit_type", retailerAuditLine.getString("type"));
                                    bundle.putInt("pricelist_id", pricelist_id);
                                }

                                // Both cases launch the same fragment; new_audit tells it whether
                                // to start a session or resume one.
                                new AppScope(context).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);

                            } else if ((retailerAuditLine.getString("type").equalsIgnoreCase("availability") || retailerAuditLine.getString("type").equalsIgnoreCase("trax_availability"))
                                    && (retailerAuditLine.getString("status").equalsIgnoreCase("new") || retailerAuditLine.getString("status").equalsIgnoreCase("draft") || retailerAuditLine.getString("status").equalsIgnoreCase("paused") || retailerAuditLine.getString("status").equalsIgnoreCase("started") || retailerAuditLine.getString("status").equalsIgnoreCase("processing"))) {
                                // Reached for availability and trax_availability rows that are
                                // new, draft, paused, started or processing. Rows of these types
                                // in any other status fall through to the summary popups below.
                                bundle.putInt("retailer_id", retailer_id);
                                bundle.putInt("territory_id", territory_id);
                                // In-progress rows take audit_id from the session's master link; a
                                // new row uses its own id as the master id.
                                if (retailerAuditLine.hasField("audit_id") && (retailerAuditLine.getString("status").equalsIgnoreCase("draft") || retailerAuditLine.getString("status").equalsIgnoreCase("started") || retailerAuditLine.getString("status").equalsIgnoreCase("paused") || retailerAuditLine.getString("status").equalsIgnoreCase("processing"))) {
                                    bundle.putInt("audit_id", retailerAuditLine.getM2ORecord("audit_id").getID());
                                } else if (retailerAuditLine.getString("status").equalsIgnoreCase("new")) {
                                    bundle.putInt("audit_id", retailerAuditLine.getInt("id"));
                                }
                                bundle.putInt("previous_session_id", previousSessionID);
                                bundle.putBoolean("allow_activity", allowActivity);
                                bundle.putString("audit_type", retailerAuditLine.getString("type"));
                                bundle.putInt("pricelist_id", pricelist_id);

                                // A new row starts a fresh session, while in-progress rows pass
                                // their mid so that the screen resumes that session.
                                if (retailerAuditLine.getString("status").equalsIgnoreCase("new")) {
                                    bundle.putBoolean("new_audit", true);
                                } else if (retailerAuditLine.getString("status").equalsIgnoreCase("draft") || retailerAuditLine.getString("status").equalsIgnoreCase("started") || retailerAuditLine.getString("status").equalsIgnoreCase("paused") || retailerAuditLine.getString("status").equalsIgnoreCase("processing")) {
                                    bundle.putString("audit_session_mid", retailerAuditLine.getString("mid"));
                                    bundle.putBoolean("new_audit", false);
                                }
                                new AppScope(context).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);
                            } else {
                                // Rows not opened for editing get a read-only summary chosen by
                                // type; unknown types get only a toast.
                                try {
                                    if (retailerAuditLine.getString("type").equalsIgnoreCase("availability")) {
                                        // Availability summaries use the table popup, with one
                                        // column per product variant.
                                        showSummaryPopUp(context, retailerAuditLine.getInt("id"));
                                    } else if (retailerAuditLine.getString("type").equalsIgnoreCase("trax_availability")) {
                                        // A trax_availability audit that is still processing has
                                        // no result to show yet, so only a toast appears.
                                        if (retailerAuditLine.hasField("status") && retailerAuditLine.getString("status").equalsIgnoreCase("processing")) {
                                            Toast.makeText(context, "TRAX audit is processing. Kindly check back later.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            showSummaryPopUp(context, retailerAuditLine.getInt("id"));
                                        }
                                    } else if (retailerAuditLine.getString("type").equalsIgnoreCase("smile_volume")) {
                                        // smile_volume, trax_visibility and trax_branding each
                                        // have their own popup. The static branding popup also
                                        // takes the retailer name for its heading.
                                        showSmileVolumePopup(context, retailerAuditLine.getInt("id"));
                                    } else if (retailerAuditLine.getString("type").equalsIgnoreCase("trax_visibility")) {
                                        showTraxVisibilityPopup(context, retailerAuditLine.getInt("id"));
                                    } else if (retailerAuditLine.getString("type").equalsIgnoreCase("trax_branding")) {
                                        showBrandingPopUp(context, retailerAuditLine.getInt("id"), retailerName);
                                    } else {
                                        Toast.makeText(context, "Invalid Audit Type. Please contact support team.", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception ex) {
                                    // Exceptions from building a popup are printed, and the click
                                    // then does nothing more.
                                    ex.printStackTrace();
                                }
                            }

                        }
                    });
                    // The mandatory badge appears only for rows that are neither completed nor
                    // processing and whose master has is_mandatory set. A "new" row's id is looked
                    // up as the master id; other rows reach the master through audit_id, and a
                    // session without one gets no badge. This does a database lookup on each bind.
                    if (retailerAuditLine.hasField("status") && !retailerAuditLine.getString("status").equalsIgnoreCase("completed") && !retailerAuditLine.getString("status").equalsIgnoreCase("processing")) {
                        OEDataRow auditMaster;
                        if (retailerAuditLine.getString("status").equalsIgnoreCase("new")) {
                            auditMaster = new AuditMasterDB(context).select(retailerAuditLine.getInt("id"));
                        } else {
                            auditMaster = retailerAuditLine.hasField("audit_id") ? new AuditMasterDB(context).select(retailerAuditLine.getM2ORecord("audit_id").getID()) : null;
                        }

                        if (auditMaster != null && auditMaster.hasField("is_mandatory") && auditMaster.getBoolean("is_mandatory")) {
                            ((VHItem) holder).mandatory.setVisibility(View.VISIBLE);
                        } else {
                            ((VHItem) holder).mandatory.setVisibility(View.GONE);
                        }
                    } else {
                        ((VHItem) holder).mandatory.setVisibility(View.GONE);
                    }
                } else if (position == getItemCount() - 1) {
                    ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                        // The view-all link opens AuditsHome for this retailer and territory.
                        @Override
                        public void onClick(View view) {
                            // A fresh Bundle, so none of the shared bundle's audit keys reach
                            // AuditsHome.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("allowActivity", false);
                            bundle.putInt("retailer_id", retailer_id);
                            bundle.putString("called_from", "retailer");
                            bundle.putBoolean("allowActivity", allowActivity);
                            bundle.putInt("territory_id", territory_id);
                            new AppScope(context).main().startChildFragment(new AuditsHome(), bundle, true);
                        }
                    });
                }
            } else {
                // History mode: every position, including 0 and the last, is an audit row taken
                // from the list.
                final OEDataRow retailerAuditLine = this.retailer_stock_audit_list.get(position);
                // Same naming rule as in normal mode: a "new" row shows its own name, and a
                // session shows its browsed master's name.
                if (retailerAuditLine.getString("status").equalsIgnoreCase("new")) {
                    ((VHItem) holder).auditName.setText(retailerAuditLine.getString("name"));
                } else {
                    ((VHItem) holder).auditName.setText(retailerAuditLine.hasField("audit_id") ? retailerAuditLine.getM2ORecord("audit_id").browse().getString("name") : "");
                }

                if (!retailerAuditLine.getString("type").equalsIgnoreCase("custom")) {
                    ((VHItem) holder).stockAuditType.setText(retailerAuditLine.getString("type").replace("_", "\n").toUpperCase());
                    ((VHItem) holder).stockAuditType.setVisibility(View.VISIBLE);
                } else {
                    ((VHItem) holder).stockAuditType.setVisibility(View.GONE);
                }
                ((VHItem) holder).auditScore.setVisibility(View.VISIBLE);
                // trax_availability rows show the P5 value from score_json as stored, without
                // rounding. They show "0" when P5 is absent and no score at all when score_json is
                // absent.
                if (retailerAuditLine.getString("type").equalsIgnoreCase("trax_availability")) {
                    if (retailerAuditLine.hasField("score_json")) {
                        JSONObject jsonObject = new JSONObject(retailerAuditLine.getString("score_json"));
                        if (jsonObject.has("P5")) {
                            ((VHItem) holder).auditScore.setText(jsonObject.getString("P5"));
                        }else {
                            ((VHItem) holder).auditScore.setText("0");
                        }
                    } else {
                        ((VHItem) holder).auditScore.setVisibility(View.GONE);
                    }
                } else if (retailerAuditLine.getString("type").equalsIgnoreCase("trax_visibility")) {
                    // trax_visibility scores are rounded and then cut to a whole number by
                    // intValue, so a rounded 72.6 shows as "72%".
                    if (retailerAuditLine.hasField("score")) {
                        ((VHItem) holder).auditScore.setText(MathHelper.roundConfig(retailerAuditLine.getDouble("score") + "").intValue() + "%");
                    } else {
                        ((VHItem) holder).auditScore.setVisibility(View.GONE);
                    }
                } else {
                    // Other types show the rounded score without a percent sign.
                    if (retailerAuditLine.hasField("score")) {
                        ((VHItem) holder).auditScore.setText("" + MathHelper.roundConfig(retailerAuditLine.getString("score")));
                    } else {
                        ((VHItem) holder).auditScore.setVisibility(View.GONE);
                    }
                }

                ((VHItem) holder).auditDaysAgo.setText(OEDate.getInterval(retailerAuditLine.getString("date")) + " ago");
                // Draft is coloured yellow and completed green. Rows without a status show DRAFT
                // in yellow.
                if (retailerAuditLine.hasField("status")) {
                    ((VHItem) holder).status.setText(retailerAuditLine.getString("status").toUpperCase());
                    if (retailerAuditLine.getString("status").equalsIgnoreCase("draft")) {
                        ((VHItem) holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                    } else if (retailerAuditLine.getString("status").equalsIgnoreCase("completed")) {
                        ((VHItem) holder).status.setTextColor(context.getResources().getColor(R.color.greenProgress));
                    }
                } else {
                    ((VHItem) holder).status.setText("DRAFT");
                    ((VHItem) holder).status.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                }
                ((VHItem) holder).auditCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In history mode, draft rows resume their session for editing; every
                        // other status goes to the type-based dispatch below.
                        if (retailerAuditLine.hasField("status") && retailerAuditLine.getString("status").equalsIgnoreCase("draft")) {
                            bundle.putInt("retailer_id", retailer_id);
                            bundle.putInt("territory_id", territory_id);
                            // Resumes the draft session by its mid with new_audit false. This path
                            // does not set pricelist_id.
                            bundle.putString("audit_session_mid", retailerAuditLine.getString("mid"));
                            if (retailerAuditLine.hasField("audit_id")) {
                                bundle.putInt("audit_id", retailerAuditLine.getM2ORecord("audit_id").getID());
                            }
                            bundle.putString("audit_type", retailerAuditLine.getString("type"));
                            bundle.putBoolean("new_audit", false);
                            bundle.putInt("previous_session_id", previousSessionID);
                            bundle.putBoolean("allow_activity", allowActivity);
                            new AppScope(context).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);
                        } else {
                            // Summary popups are chosen as in normal mode. Custom and tertiary
                            // rows instead reopen their existing session with new_audit false.
                            try {
                                if (retailerAuditLine.getString("type").equalsIgnoreCase("availability")) {
                                    showSummaryPopUp(context, retailerAuditLine.getInt("id"));
                                } else if (retailerAuditLine.getString("type").equalsIgnoreCase("trax_availability")) {
                                    if (retailerAuditLine.hasField("status") && retailerAuditLine.getString("status").equalsIgnoreCase("processing")) {
                                        Toast.makeText(context, "TRAX audit is processing. Kindly check back later.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        showSummaryPopUp(context, retailerAuditLine.getInt("id"));
                                    }
                                } else if (retailerAuditLine.getString("type").equalsIgnoreCase("smile_volume")) {
                                    showSmileVolumePopup(context, retailerAuditLine.getInt("id"));
                                } else if (retailerAuditLine.getString("type").equalsIgnoreCase("trax_visibility")) {
                                    showTraxVisibilityPopup(context, retailerAuditLine.getInt("id"));
                                } else if (retailerAuditLine.getString("type").equalsIgnoreCase("trax_branding")) {
                                    showBrandingPopUp(context, retailerAuditLine.getInt("id"), retailerName);
                                } else if (retailerAuditLine.getString("type").equalsIgnoreCase("custom")) {
                                    // Custom audits reopen their session whatever their status.
                                    // called_from_history is set only on this path.
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putInt("territory_id", territory_id);
                                    bundle.putString("audit_session_mid", retailerAuditLine.getString("mid"));
                                    if (retailerAuditLine.hasField("audit_id")) {
                                        bundle.putInt("audit_id", retailerAuditLine.getM2ORecord("audit_id").getID());
                                    }
                                    bundle.putString("audit_type", retailerAuditLine.getString("type"));
                                    bundle.putBoolean("new_audit", false);
                                    bundle.putInt("previous_session_id", previousSessionID);
                                    bundle.putBoolean("allow_activity", allowActivity);
                                    bundle.putBoolean("called_from_history", calledFromHistory);
                                    new AppScope(context).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);
                                } else if (retailerAuditLine.getString("type").equalsIgnoreCase("tertiary")) {
                                    // Tertiary reopenings also pass pricelist_id, which the draft
                                    // and custom paths above leave unset.
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putInt("territory_id", territory_id);
                                    bundle.putString("audit_session_mid", retailerAuditLine.getString("mid"));
                                    if (retailerAuditLine.hasField("audit_id")) {
                                        bundle.putInt("audit_id", retailerAuditLine.getM2ORecord("audit_id").getID());
                                    }
                                    bundle.putString("audit_type", retailerAuditLine.getString("type"));
                                    bundle.putBoolean("new_audit", false);
                                    bundle.putBoolean("allow_activity", allowActivity);
                                    bundle.putInt("previous_session_id", previousSessionID);
                                    bundle.putInt("pricelist_id", pricelist_id);
                                    new AppScope(context).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);
                                } else {
                                    // Any other type gets only a toast.
                                    Toast.makeText(context, "Invalid Audit Type. Please contact support team.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // Outer catch for the whole bind, so that a failing row does not stop the list from
            // binding.
            ex.printStackTrace();
        }
    }

    /**
     * Shows volume, market share and growth per product for one smile volume session, grouped
     * under category captions. Arrows replace the rows with server data for earlier periods. The
     * initial rows come from the local database; only arrow clicks contact the server.
     */
    private void showSmileVolumePopup(final Context mContext, int session_id) throws Exception {
        // The inflater uses the adapter's context while database reads use mContext. Both click
        // handlers pass the context field, so these are the same object.
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        @SuppressLint("InflateParams") View customView = inflater.inflate(R.layout.smile_volume_summary_popup, null);

        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView policypopup_close = (ImageView) customView.findViewById(R.id.policypopup_close);
        final ImageView previous_month = (ImageView) customView.findViewById(R.id.previous_month);
        final ImageView next_month = (ImageView) customView.findViewById(R.id.next_month);
        final TextView monthName = (TextView) customView.findViewById(R.id.monthName);
        TextView heading = (TextView) customView.findViewById(R.id.heading);
        final LinearLayout dataLayout = (LinearLayout) customView.findViewById(R.id.dataLayout);
        // Resets the shared month state, so each opening starts at the session's own period
        // regardless of where the previous popup was left.
        currentPeriodID = 0;
        monthCount = 0;
        // The heading shows the retailer name.
        heading.setText(retailerName);

        RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);
        OEDataRow retailerAuditSession = new RetailAuditSessionDB(mContext).select(session_id);

        // The session's period is the anchor. Without one, JcPeriodDB supplies the current month's
        // period.
        if (retailerAuditSession.hasField("period_id")) {
            currentPeriodID = retailerAuditSession.getM2ORecord("period_id").getID();
        } else {
            currentPeriodID = JcPeriodDB.getMonthPeriodId(mContext);
        }

        // The title shows the anchor period's name.
        OEDataRow currentPeriod = new JcPeriodDB(context).select(currentPeriodID);
        monthName.setText(currentPeriod.getString("name"));

        // monthCount was just reset to 0, so the next arrow starts hidden: there is no later
        // period than the session's own to move to.
        if (monthCount == 0) {
            next_month.setVisibility(View.GONE);
        } else {
            next_month.setVisibility(View.VISIBLE);
        }

        previous_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts one more period back before the task starts, so both callables read the
                // new value. The previous arrow disappears at 3; for example, three taps from the
                // session's period reach three periods back and hide it.
                monthCount = monthCount + 1;
                if (monthCount > 0) {
                    next_month.setVisibility(View.VISIBLE);
                }

                if (monthCount == 3) {
                    previous_month.setVisibility(View.GONE);
                } else{
                    previous_month.setVisibility(View.VISIBLE);
                }

                // The first callable fetches the period's data from the server into historyResult.
                // The second renders it and renames the title.
                BaseFragment.PerformAsyncTask(mContext, "Getting previous month data.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject params = new JSONObject();
                        // Resolves the period monthCount steps before currentPeriodID; for
                        // example, monthCount 2 asks for the period two before the session's.
                        int PreviousPeriodID = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        params.put("retailer_id", retailer_id);
                        params.put("period_id", PreviousPeriodID);

                        OdooSyncResponse smileVolumeSyncResponse = new OdooSyncResponse();
                        // Calls the server method getretailerSmileVolume on retail_audit_session
                        // with the retailer and the period.
                        OdooSyncResponse smileVolumeResponse = new AppScope(mContext).getServerInstance().callCustomMethod("retail_audit_session", "getretailerSmileVolume", params, null, null, null, smileVolumeSyncResponse);
                        // results.success must be present. If it is missing, getJSONObject or
                        // getJSONArray throws out of the callable, and historyResult keeps its
                        // previous value.
                        historyResult = smileVolumeResponse.get().result.getJSONObject("results").getJSONArray("success");
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Recomputes the period id used by the fetch, so that the title names the
                        // period whose data is rendered.
                        int PreviousPeriodID = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        OEDataRow previousPeriod = new JcPeriodDB(context).select(PreviousPeriodID);
                        monthName.setText(previousPeriod.getString("name"));

                        // Clears the rows before adding the fetched ones. A null historyResult
                        // leaves the list empty and only shows a toast.
                        dataLayout.removeAllViews();
                        if (historyResult != null) {
                            String previousCategory = "";
                            for (int i = 0; i < historyResult.length(); i++) {
                                final JSONObject mObj = historyResult.getJSONObject(i);
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // A new row is inflated for each entry without a parent and then
                                // added to dataLayout at the end of the iteration.
                                LinearLayout summaryRow = (LinearLayout) inflater.inflate(R.layout.smile_volume_summary_list_item, null);
                                TextView productName = (TextView) summaryRow.findViewById(R.id.productName);
                                TextView volumeVal = (TextView) summaryRow.findViewById(R.id.volumeValue);
                                TextView marketShareVal = (TextView) summaryRow.findViewById(R.id.marketShareValue);
                                TextView growthVal = (TextView) summaryRow.findViewById(R.id.growthValue);
                                final TextView categoryName = (TextView) summaryRow.findViewById(R.id.categoryName);

                                // Server rows may name the product under template_name or under
                                // product.
                                if (mObj.has("template_name")) {
                                    productName.setText(mObj.getString("template_name"));
                                } else if (mObj.has("product")) {
                                    productName.setText(mObj.getString("product"));
                                } else {
                                    productName.setText("Error Product Name");
                                }

                                if (mObj.has("volume")) {
                                    volumeVal.setText(mObj.getString("volume"));
                                } else {
                                    volumeVal.setText("0");
                                }

                                if (mObj.has("ms")) {
                                    // getInt truncates fractional JSON values, so an ms of 12.7
                                    // shows as "12%".
                                    marketShareVal.setText(mObj.getInt("ms") + "%");
                                } else {
                                    marketShareVal.setText("0%");
                                }

                                // Negative growth is shown in pink and positive growth in green;
                                // zero keeps the layout's colour.
                                if (mObj.has("growth")) {
                                    if (mObj.getInt("growth") < 0) {
                                        growthVal.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                                    } else if (mObj.getInt("growth") > 0) {
                                        growthVal.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

                                    }
                                    growthVal.setText(mObj.getInt("growth") + "%");

                                } else {
                                    growthVal.setText("0%");
                                }
                                // A category caption appears only where the category differs from
                                // the previous row's. For example, categories A, A, B put captions
                                // on rows one and three. This relies on the server returning rows
                                // grouped by category.
                                if (i == 0) {
                                    categoryName.setText(mObj.getString("category"));
                                    previousCategory = mObj.getString("category");
                                } else {
                                    if (previousCategory.equalsIgnoreCase(mObj.getString("category"))) {
                                        categoryName.setVisibility(View.GONE);
                                    } else {
                                        categoryName.setText(mObj.getString("category"));
                                        previousCategory = mObj.getString("category");
                                        categoryName.setVisibility(View.VISIBLE);
                                    }
                                }
                                dataLayout.addView(summaryRow);
                            }
                        } else {
                            Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });
            }
        });

        next_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one period forward. The next arrow hides on reaching 0, the session's own
                // period.
                monthCount = monthCount - 1;
                if (monthCount > 1) {
                    next_month.setVisibility(View.VISIBLE);
                } else if (monthCount == 0) {
                    next_month.setVisibility(View.GONE);
                }

                if (monthCount != 3) {
                    previous_month.setVisibility(View.VISIBLE);
                }

                // Fetches and renders the period that monthCount now points to, in the same way as
                // the previous arrow.
                BaseFragment.PerformAsyncTask(mContext, "Getting Next month data.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject params = new JSONObject();
                        int PreviousPeriodID = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        params.put("retailer_id", retailer_id);
                        params.put("period_id", PreviousPeriodID);

                        OdooSyncResponse smileVolumeSyncResponse = new OdooSyncResponse();
                        OdooSyncResponse smileVolumeResponse = new AppScope(mContext).getServerInstance().callCustomMethod("retail_audit_session", "getretailerSmileVolume", params, null, null, null, smileVolumeSyncResponse);
                        historyResult = smileVolumeResponse.get().result.getJSONObject("results").getJSONArray("success");
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The title follows the period whose data is about to be rendered.
                        int PreviousPeriodID = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount, currentPeriodID);
                        OEDataRow previousPeriod = new JcPeriodDB(context).select(PreviousPeriodID);
                        monthName.setText(previousPeriod.getString("name"));

                        dataLayout.removeAllViews();
                        if (historyResult != null) {
                            String previousCategory = "";
                            for (int i = 0; i < historyResult.length(); i++) {
                                final JSONObject mObj = historyResult.getJSONObject(i);
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout summaryRow = (LinearLayout) inflater.inflate(R.layout.smile_volume_summary_list_item, null);
                                TextView productName = (TextView) summaryRow.findViewById(R.id.productName);
                                TextView volumeVal = (TextView) summaryRow.findViewById(R.id.volumeValue);
                                TextView marketShareVal = (TextView) summaryRow.findViewById(R.id.marketShareValue);
                                TextView growthVal = (TextView) summaryRow.findViewById(R.id.growthValue);
                                final TextView categoryName = (TextView) summaryRow.findViewById(R.id.categoryName);

                                if (mObj.has("template_name")) {
                                    productName.setText(mObj.getString("template_name"));
                                } else if (mObj.has("product")) {
                                    productName.setText(mObj.getString("product"));
                                } else {
                                    productName.setText("Error Product Name");
                                }

                                if (mObj.has("volume")) {
                                    volumeVal.setText(mObj.getString("volume"));
                                } else {
                                    volumeVal.setText("0");
                                }

                                if (mObj.has("ms")) {
                                    marketShareVal.setText(mObj.getInt("ms") + "%");
                                } else {
                                    marketShareVal.setText("0%");
                                }

                                if (mObj.has("growth")) {
                                    if (mObj.getInt("growth") < 0) {
                                        growthVal.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                                    } else if (mObj.getInt("growth") > 0) {
                                        growthVal.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

                                    }
                                    growthVal.setText(mObj.getInt("growth") + "%");

                                } else {
                                    growthVal.setText("0%");
                                }
                                if (i == 0) {
                                    categoryName.setText(mObj.getString("category"));
                                    previousCategory = mObj.getString("category");
                                } else {
                                    if (previousCategory.equalsIgnoreCase(mObj.getString("category"))) {
                                        categoryName.setVisibility(View.GONE);
                                    } else {
                                        categoryName.setText(mObj.getString("category"));
                                        previousCategory = mObj.getString("category");
                                        categoryName.setVisibility(View.VISIBLE);
                                    }
                                }
                                dataLayout.addView(summaryRow);
                            }
                        } else {
                            Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });
            }
        });

        // Joins each line to its product, template, attribute value and category. When the line
        // has no product category, it falls back to the competitor product's category, and to 0
        // and '' when neither exists. The ordering starts with ral.id, so the category order on
        // screen comes from the grouping below.
        Cursor cursor = new RetailAuditLineDB(mContext).RawQuery("select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name,  pt.default_code as template_name, coalesce(pp.categ_id, cpc.id, 0) as categ_id, coalesce(pc.name, cpc.name, '') as category_name " +
                "from retail_audit_line ral left join product_attribute_value pav on pav.name = ral.variant_name " +
                "left join product_product pp on pp.id = ral.product_id " +
                "left join product_template pt on pt.id = ral.template_id " +
                "left join product_category pc on pc.id = pt.categ_id  " +
                "left join competitor_product cp on cp.id = ral.comp_product_id  " +
                "left join product_category cpc on cpc.id = cp.categ_id  " +
                "where ral.session_id = " + session_id + " order by ral.id, pc.sequence, cpc.sequence");
        List<OEDataRow> products = new ArrayList<>();

        // Adds the aliased join columns to the model and default columns, so each row carries
        // template, variant and category values by name.
        List<OEColumn> cols = retailAuditLineDB.getModelColumns();
        cols.addAll(retailAuditLineDB.getDefaultCols());
        cols.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow auditLine = new OEDataRow();
                for (OEColumn col : cols) {
                    auditLine.put(col.getName(), retailAuditLineDB.createRowData(col, cursor));
                }

                products.add(auditLine);
            } while (cursor.moveToNext());
        }
        cursor.close();


        // Cleared before the local rows are added.
        dataLayout.removeAllViews();

        // Groups lines by categ_id in a TreeMap, so categories appear in ascending id order, with
        // lines in query order inside each. A line without categ_id is not shown.
        Map<Integer, List<OEDataRow>> rowsCategorized = new TreeMap<>();
        for (OEDataRow r : products) {

            if (r.hasField("categ_id")) {
                if (rowsCategorized.containsKey(r.getInt("categ_id"))) {
                    List<OEDataRow> newList = rowsCategorized.get(r.getInt("categ_id"));
                    newList.add(r);
                    rowsCategorized.put(r.getInt("categ_id"), newList);
                } else {
                    List<OEDataRow> newList = new ArrayList<>();
                    newList.add(r);
                    rowsCategorized.put(r.getInt("categ_id"), newList);
                }
            }
        }

        // Flattened in ascending categ_id order for display.
        List<OEDataRow> keyValues = new ArrayList<>();
        for (Map.Entry<Integer, List<OEDataRow>> entry : rowsCategorized.entrySet()) {
            keyValues.addAll(entry.getValue());
        }

        // currentCategory and count drive the caption logic, which shows a category name only on
        // the first row of each category.
        String currentCategory = "";
        int count = 0;


        for (OEDataRow r : keyValues) {
            // count is 1 on the first row, which is what the caption logic tests.
            count++;
            LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout summaryRow = (LinearLayout) inflater1.inflate(R.layout.smile_volume_summary_list_item, null);
            TextView productName = (TextView) summaryRow.findViewById(R.id.productName);
            TextView volumeVal = (TextView) summaryRow.findViewById(R.id.volumeValue);
            TextView marketShareVal = (TextView) summaryRow.findViewById(R.id.marketShareValue);
            TextView growthVal = (TextView) summaryRow.findViewById(R.id.growthValue);
            final TextView categoryName = (TextView) summaryRow.findViewById(R.id.categoryName);

            // Product rows show the template code. Lines without one show their own name in pink,
            // and lines with neither show a placeholder text.
            if (r.hasField("template_name")) {
                productName.setText(r.getString("template_name"));
            } else if (r.hasField("name")) {
                productName.setText(r.getString("name"));
                productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else {
                productName.setText("Error Product Name");
            }

            // Volume, market share and growth come straight from the audit line's columns, with 0
            // shown when a field is absent.
            if (r.hasField("volume")) {
                volumeVal.setText(r.getString("volume"));
            } else {
                volumeVal.setText("0");
            }

            if (r.hasField("ms")) {
                marketShareVal.setText(r.getInt("ms") + "%");
            } else {
                marketShareVal.setText("0%");
            }

            if (r.hasField("growth")) {
                if (r.getInt("growth") < 0) {
                    growthVal.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                } else if (r.getInt("growth") > 0) {
                    growthVal.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

                }
                growthVal.setText(r.getInt("growth") + "%");

            } else {
                growthVal.setText("0%");
            }
            // The first row always shows its category. Later rows show it only when it differs,
            // ignoring case, from the last one shown.
            if (count == 1) {
                categoryName.setText(r.getString("category_name"));
                currentCategory = r.getString("category_name");
            } else {
                if (currentCategory.equalsIgnoreCase(r.getString("category_name"))) {
                    categoryName.setVisibility(View.GONE);
                } else {
                    categoryName.setText(r.getString("category_name"));
                    currentCategory = r.getString("category_name");
                    categoryName.setVisibility(View.VISIBLE);
                }
            }
            dataLayout.addView(summaryRow);
        }

        // Content is built before showing. The main frame is dimmed to alpha 220 while the popup
        // is open, and the dismiss listener below sets it back to 0.
        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        policypopup_close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Posted to the drawer layout, so the window shows after the current UI work, centred on
        // it.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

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
     * Shows a trax_visibility session as share-of-shelf percentages per competitor or line, under
     * category captions in category sequence order. A session without lines gets an alert instead
     * of the popup.
     */
    private void showTraxVisibilityPopup(final Context mContext, int session_id) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        @SuppressLint("InflateParams") View customView = inflater.inflate(R.layout.trax_visibility_summary_popup, null);

        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView policypopup_close = (ImageView) customView.findViewById(R.id.policypopup_close);
        TextView heading = (TextView) customView.findViewById(R.id.heading);
        final LinearLayout dataLayout = (LinearLayout) customView.findViewById(R.id.dataLayout);
        // A fixed heading, where the other popups show the retailer name.
        heading.setText("Audit Details");

        // Selects category_name, sos, competitor_name and audit_line_name in that order for the
        // session's lines, with categories and competitors joined by id and sorted by category
        // sequence.
        Cursor cursor = new RetailAuditLineDB(mContext).RawQuery("select pc.name as category_name, ral.sos, rc.name as competitor_name, ral.name as audit_line_name from retail_audit_line ral " +
                " left join product_category pc on pc.id = ral.categ_id " +
                " left join res_competitor rc on rc.id = ral.competitor_id " +
                " where session_id = " + session_id + " order by pc.sequence ");
        List<OEDataRow> products = new ArrayList<>();

        // The column list must keep the query's select order, because values are read by cursor
        // position, not by name.
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("category_name", "category_name", BaseFields.varchar(128)));
        cols.add(new OEColumn("sos", "Sos", BaseFields.varchar(128)));
        cols.add(new OEColumn("competitor_name", "competitor name", BaseFields.varchar(128)));
        cols.add(new OEColumn("audit_line_name", "audit line name", BaseFields.varchar(128)));

        if (cursor.moveToFirst()) {
            do {
                OEDataRow auditLine = new OEDataRow();
                int i = 0;
                for (OEColumn col : cols) {
                    // Reads the value at position i, pairing the i-th column name with the i-th
                    // selected expression; every value, including sos, is stored as a string.
                    auditLine.put(col.getName(), cursor.getString(i));
                    i++;
                }

                products.add(auditLine);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Cleared before the rows are added.
        dataLayout.removeAllViews();
        if (products.size() > 0) {

            String currentCategory = "";
            int count = 0;
            // One row per audit line, in the query's category sequence order.
            for (OEDataRow r : products) {
                count++;
                LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout summaryRow = (LinearLayout) inflater1.inflate(R.layout.trax_visibility_summary_list_item, null);
                TextView productName = (TextView) summaryRow.findViewById(R.id.productName);
                TextView volumeVal = (TextView) summaryRow.findViewById(R.id.sosValue);
                final TextView categoryName = (TextView) summaryRow.findViewById(R.id.categoryName);

                // Prefers the competitor name. Lines without a competitor show their own name in
                // pink, and lines with neither show "Not Available" in pink.
                if (r.hasField("competitor_name")) {
                    productName.setText(r.getString("competitor_name"));
                } else if (r.hasField("audit_line_name")) {
                    productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    productName.setText(r.getString("audit_line_name"));
                } else {
                    productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    productName.setText("Not Available");
                }

                if (r.hasField("sos")) {
                    // sos is rounded and cut to a whole number, so a rounded 33.8 shows as "33%".
                    // A missing sos shows "0" without a percent sign.
                    volumeVal.setText(MathHelper.roundConfig(r.getDouble("sos") + "").intValue() + "%");
                } else {
                    volumeVal.setText("0");
                }

                // The first row's caption is the category name, or "Not Set" in pink when there is
                // none. Later rows show a caption only when the category changes.
                if (count == 1) {
                    if (r.hasField("category_name")) {
                        categoryName.setText(r.getString("category_name"));
                    } else {
                        categoryName.setText("Not Set");
                        categoryName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }

                    currentCategory = r.getString("category_name");
                } else {
                    if (currentCategory.equalsIgnoreCase(r.getString("category_name"))) {
                        categoryName.setVisibility(View.GONE);
                    } else {
                        // An empty category name after a change shows "Not Set" in pink.
                        // currentCategory becomes "", so any directly following empty-category
                        // rows are hidden under that caption.
                        if (r.getString("category_name").equalsIgnoreCase("")) {
                            categoryName.setText("Not Set");
                            categoryName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                            currentCategory = r.getString("category_name");
                        } else {
                            categoryName.setText(r.getString("category_name"));
                            currentCategory = r.getString("category_name");
                        }

                        categoryName.setVisibility(View.VISIBLE);
                    }

                }

                dataLayout.addView(summaryRow);
            }

        } else {
            // No lines: the unshown popup is dismissed, an alert is raised, and the method returns
            // before dimming, so the main frame is never dimmed for an empty session.
            popupWindow.dismiss();
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
            return;
        }

        popupWindow.setFocusable(true);
        // Dimmed while the popup is open; the dismiss listener below resets the alpha to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        policypopup_close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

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
     * Shows an availability or trax_availability session as a table of product templates against
     * variant columns, with category header rows, the overall score and per-priority scores. Rows
     * and cells are built the same way as in showBrandingPopUp. The difference is that variant
     * names and categories come from the product join, so a table can have several columns.
     */
    private void showSummaryPopUp(final Context mContext, int session_id) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        @SuppressLint("InflateParams") View customView = inflater.inflate(R.layout.audit_summary_popup, null);

        // Full-screen popup, shown only when the session has lines.
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView policypopup_close = (ImageView) customView.findViewById(R.id.policypopup_close);
        TableView tableView = (TableView) customView.findViewById(R.id.tableview);
        TextView scoreVal = (TextView) customView.findViewById(R.id.scoreVal);
        TextView heading = (TextView) customView.findViewById(R.id.heading);
        RelativeLayout p1Layout = (RelativeLayout) customView.findViewById(R.id.p1Layout);
        RelativeLayout p2Layout = (RelativeLayout) customView.findViewById(R.id.p2Layout);
        RelativeLayout p3Layout = (RelativeLayout) customView.findViewById(R.id.p3Layout);
        RelativeLayout p4Layout = (RelativeLayout) customView.findViewById(R.id.p4Layout);
        RelativeLayout p5Layout  = (RelativeLayout)customView.findViewById(R.id.p5Layout);
        TextView p1Score = (TextView) customView.findViewById(R.id.p1Score);
        TextView p2Score = (TextView) customView.findViewById(R.id.p2Score);
        TextView p3Score = (TextView) customView.findViewById(R.id.p3Score);
        TextView p4Score = (TextView) customView.findViewById(R.id.p4Score);
        TextView p5Score = (TextView) customView.findViewById(R.id.p5Score);
        TextView p1Label = (TextView)customView.findViewById(R.id.p1Label);
        TextView p2Label = (TextView)customView.findViewById(R.id.p2Label);
        TextView p3Label = (TextView)customView.findViewById(R.id.p3Label);
        TextView p4Label = (TextView)customView.findViewById(R.id.p4Label);
        TextView p5Label  = (TextView)customView.findViewById(R.id.p5Label);
        // Priority captions come from LabelConfigModel's static values.
        p1Label.setText(LabelConfigModel.p1);p2Label.setText(LabelConfigModel.p2);
        p3Label.setText(LabelConfigModel.p3);p4Label.setText(LabelConfigModel.p4);
        p5Label.setText(LabelConfigModel.p5);
        TextView date = (TextView) customView.findViewById(R.id.date);
        heading.setText(retailerName);

        // Build the dataset for the table
        Cursor cursor = new RetailAuditLineDB(mContext).RawQuery("select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, pt.default_code as template_name, pp.categ_id, pc.name as category_name, coalesce(pc.sequence,0) as category_sequence from retail_audit_line ral " +
                "left join product_attribute_value pav on pav.name = ral.variant_name " +
                "left join product_product pp on pp.id = ral.product_id " +
                "left join product_template pt on pt.id = pp.product_tmpl_id " +
                "left join product_category pc on pc.id = pp.categ_id  " +
                " where ral.session_id = " + session_id + " order by pav.sequence, pc.sequence, pp.sequence, pp.categ_id");

        // The query above takes template and category from the line's product_product record and
        // the variant from product_attribute_value by name. It sorts by attribute value sequence
        // first, then by category and product sequence.
        RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);
        OEDataRow retailerAuditSession = new RetailAuditSessionDB(mContext).select(session_id);
        // Overall score, rounded with '%', or "0%" when the session has none.
        if (retailerAuditSession.hasField("score")) {
            scoreVal.setText(MathHelper.roundConfig(retailerAuditSession.getString("score")) + "%");
        } else {
            scoreVal.setText("0%");
        }
        // Per-priority rows work as in the branding popup, each hidden when its key is missing.
        // The priority block itself is left as the layout defines it.
        if (retailerAuditSession.hasField("score_json")) {
            JSONObject jsonObject = new JSONObject(retailerAuditSession.getString("score_json"));
            if (jsonObject.has("P5")){
                p5Score.setText(MathHelper.roundConfig(jsonObject.getString("P5")) + "%");
            }else p5Layout.setVisibility(View.GONE);
            if (jsonObject.has("P4")){
                p4Score.setText(MathHelper.roundConfig(jsonObject.getString("P4")) + "%");
            }else p4Layout.setVisibility(View.GONE);
            if (jsonObject.has("P3")){
                p3Score.setText(MathHelper.roundConfig(jsonObject.getString("P3")) + "%");
            }else p3Layout.setVisibility(View.GONE);
            if (jsonObject.has("P2")){
                p2Score.setText(MathHelper.roundConfig(jsonObject.getString("P2")) + "%");
            }else p2Layout.setVisibility(View.GONE);
            if (jsonObject.has("P1")){
                p1Score.setText(MathHelper.roundConfig(jsonObject.getString("P1")) + "%");
            }else p1Layout.setVisibility(View.GONE);
        }
        // Session date for the header.
        date.setText(OEDate.getDisplayDay(retailerAuditSession.getString("date")));


        List<OEDataRow> products = new ArrayList<>();

        // Adds the aliased join columns, including variant_id, so each audit line row carries
        // template, variant and category values.
        List<OEColumn> cols = retailAuditLineDB.getModelColumns();
        cols.addAll(retailAuditLineDB.getDefaultCols());
        cols.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("category_sequence", "Category Sequence", BaseFields.varchar(128)));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow auditLine = new OEDataRow();
                for (OEColumn col : cols) {
                    auditLine.put(col.getName(), retailAuditLineDB.createRowData(col, cursor));
                }

                products.add(auditLine);
            } while (cursor.moveToNext());
        }
        cursor.close();


        // One entry per table row in rowHeaders, rowTypes and mappedRowIds, kept at matching
        // indexes.
        List<String> columnHeaders = new ArrayList<>();
        List<String> rowHeaders = new ArrayList<>();
        List<Integer> rowTypes = new ArrayList<>();
        List<String> mappedRowIds = new ArrayList<>();

        List<Integer> mappedCategIds = new ArrayList<>();

        // Grouping by category sequence. Lines that share a sequence stay in one group even when
        // they belong to different categories.
        Map<Integer, List<OEDataRow>> rowsByCategorySequence = new HashMap<>();

        if (products.size() > 0) {
            for (OEDataRow r : products) {


                // Column headers follow the query's ordering by attribute value sequence. For
                // example, lines with variants "Small" (sequence 1) and "Large" (sequence 2) give
                // the columns Small, then Large.
                if (!columnHeaders.contains(r.getString("variant_name"))) {
                    columnHeaders.add(r.getString("variant_name"));

                }
                if (r.hasField("category_sequence")){
                    if(rowsByCategorySequence.containsKey(r.getInt("category_sequence"))){
                        rowsByCategorySequence.get(r.getInt("category_sequence")).add(r);
                    }else{
                        List<OEDataRow> rs = new ArrayList<>();
                        rs.add(r);
                        rowsByCategorySequence.put(r.getInt("category_sequence"), rs);
                    }
                }
            }
        }

        // The TreeMap puts the groups in ascending category sequence, which sets the row order
        // regardless of the query's variant-first ordering.
        Map<Integer, List<OEDataRow>> newRowsByCateg = new TreeMap<>();
        newRowsByCateg.putAll(rowsByCategorySequence);


        List<OEDataRow> keyValuesByCateg = new ArrayList<>();


        for (Map.Entry<Integer, List<OEDataRow>> entry : newRowsByCateg.entrySet()) {
            keyValuesByCateg.addAll(entry.getValue());
        }



        if (keyValuesByCateg.size() > 0) {

            for (OEDataRow r : keyValuesByCateg) {
                // One product row per template id. A category's header row is inserted the first
                // time that category is met.
                if (r.hasField("categ_id") && !mappedRowIds.contains(r.getString("template_id"))) {

                    if (!mappedCategIds.contains(r.getInt("categ_id"))) {
                        mappedCategIds.add(r.getInt("categ_id"));

                        // Header rows use id "0", type 0 and the category name as caption.
                        mappedRowIds.add("0");
                        rowHeaders.add(r.getString("category_name"));
                        rowTypes.add(0);
                    }

                    mappedRowIds.add(r.getString("template_id"));
                    rowHeaders.add(r.getString("template_name"));
                    rowTypes.add(1);
                }
            }


            List<List<Cell>> mList = new ArrayList<>();
            for (int i = 0; i < mappedRowIds.size(); i++) {
                List<Cell> cList = new ArrayList<>();
                // For each row and variant column, the first matching line supplies the
                // availability status and, when present, its own priority. No match leaves an
                // empty status and priority 0.
                for (int j = 0; j < columnHeaders.size(); j++) {
                    String status = "";
                    int priority  = 0;
                    for (OEDataRow brandingLine : products) {
                        if (brandingLine.getString("template_id").equalsIgnoreCase(mappedRowIds.get(i)) && brandingLine.getString("variant_name").equalsIgnoreCase(columnHeaders.get(j))) {
                            status = brandingLine.getString("availability");
                            if (brandingLine.hasField("priority")){
                                priority = brandingLine.getInt("priority");
                            }
                            break;
                        }
                    }
                    cList.add(new Cell("" + j, status, priority,true, null));
                }
                mList.add(cList);
            }


            // The parallel lists and the matrix must agree in size: one cell list per row and one
            // cell per column header.
            TableViewModel tableViewModel = new TableViewModel(mContext, rowHeaders, rowTypes, columnHeaders, mappedRowIds, mList, false);
            TableViewAdapter tableViewAdapter = new TableViewAdapter(mContext, tableViewModel, "Products", "");
            tableView.setAdapter(tableViewAdapter);
            tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), mList);

            // Showing is posted to the drawer layout, after the table has been filled.
            final PopupWindow popupWndw = popupWindow;
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWndw.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });
        } else {
            // Empty session: the popup is dismissed unshown, the dim is cleared and an alert is
            // raised.
            popupWindow.dismiss();
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
        }

        // Focusable so that the popup receives key events while open.
        popupWindow.setFocusable(true);

        final PopupWindow popupWindowPoup = popupWindow;
        policypopup_close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindowPoup.dismiss();

            }
        });
        // Any dismissal resets the main frame's alpha to 0.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindowPoup.dismiss();
            }
        });
    }

    /**
     * A picker popup listing availableAuditMasters by name. Submitting launches the audit screen
     * as a new audit for the selected master. The picker is opened only from the header card, when
     * more than one master is available.
     */
    private void showAuditsPopup() throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.retailer_audit_popup, null);
        // Wraps its content, unlike the full-screen summary popups.
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final ModifiedSearchableSpinner spnReason = (ModifiedSearchableSpinner) view.findViewById(R.id.requestTypeSpinner);
        Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        // Cancel closes the picker and clears the dim directly, as well as through the dismiss
        // listener.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner position indexes availableAuditMasters directly. This holds because
                // the spinner items are built from that list in the same order.
                int selectedPosition = spnReason.getSelectedItemPosition();

                bundle.putInt("territory_id", territory_id);
                bundle.putInt("retailer_id", retailer_id);
                bundle.putInt("audit_id", availableAuditMasters.get(selectedPosition).getInt("id"));
                bundle.putBoolean("new_audit", true);
                bundle.putString("audit_type", availableAuditMasters.get(selectedPosition).getString("type"));
                bundle.putInt("pricelist_id", pricelist_id);
                bundle.putInt("previous_session_id", previousSessionID);
                bundle.putBoolean("allow_activity", allowActivity);
                // Launches with the shared bundle, then closes the picker and clears the dim.
                new AppScope(context).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);
                popupWindow.dismiss();
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);

            }
        });
        List<SpinnerObject> spinner_List = new ArrayList<>();

        // Each SpinnerObject pairs a master's id with the name shown in the list.
        for (OEDataRow auditMaster : this.availableAuditMasters) {
            spinner_List.add(new SpinnerObject(auditMaster.getInt("id"), auditMaster.getString("name")));
        }
        // The adapter is set only when there are masters; the picker is opened only when there are
        // more than one.
        if (spinner_List.size() > 0) {
            ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, spinner_List);
            spnReason.setAdapter(adapter);
        }
        // Focusable so that the spinner and buttons receive input while the picker is open.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // The main frame is dimmed before the show is posted; the dismiss listener undoes it.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Centred vertically on the drawer layout.
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * History mode gives every position type 1. In normal mode, position 0 is type 0, the last
     * position type 2, and the rest type 1; for example, five items give 0, 1, 1, 1, 2. With a
     * single item, the last-position check runs second, so position 0 gets type 2.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        if (calledFromHistory) {
            return 1;
        } else {
            if (position != 0) {
                type = 1;
            }
            if (position == getItemCount() - 1) {
                type = 2;
            }
            return type;
        }
    }

    /**
     * Counts every list entry, including the header and footer placeholder entries in normal mode.
     */
    @Override
    public int getItemCount() {
        return retailer_stock_audit_list.size();
    }

    /**
     * Holds the views of one of the three layouts. Fields that belong to the other layouts stay
     * null, so binding code must touch only the fields for the holder's own type.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        LinearLayout layoutTakeOrder;
        LinearLayout btl_card_view;
        TextView auditName;
        TextView stockAuditType;
        ImageView mandatory;
        TextView auditScore;
        TextView auditDaysAgo;
        TextView status;
        ColorStateList statusColors;
        LinearLayout auditCard;
        TextView viewAll;


        /**
         * Looks up only the views of the layout chosen for this view type: type 0 is the header
         * card, type 1 an audit card, and type 2 the view-all footer.
         */
        public VHItem(View itemView, int type) {
            super(itemView);
            if (type == 0) {
                this.layoutTakeOrder = (LinearLayout) itemView.findViewById(R.id.layoutTakeOrder);
                this.btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
            } else if (type == 1) {
                // Audit card views, used by the card binding in both modes.
                this.auditName = itemView.findViewById(R.id.auditName);
                this.stockAuditType = itemView.findViewById(R.id.stockAuditType);
                this.mandatory = itemView.findViewById(R.id.mandatory);
                this.auditScore = itemView.findViewById(R.id.auditScore);
                this.auditDaysAgo = itemView.findViewById(R.id.auditDaysAgo);
                this.status = itemView.findViewById(R.id.status);
                // Keeps the layout's original status colours, so that binding can restore them on
                // recycled holders.
                this.statusColors = this.status.getTextColors();
                this.auditCard = itemView.findViewById(R.id.auditCard);
            } else if (type == 2) {
                // The footer has only the view-all link.
                this.viewAll = itemView.findViewById(R.id.viewAll);
            }

        }
    }
}
