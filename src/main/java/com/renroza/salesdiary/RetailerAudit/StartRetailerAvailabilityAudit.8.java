package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompetitorDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;
import com.library.table.TableView;
import com.library.table.tableview.TableViewAdapter;
import com.library.table.tableview.TableViewModel;
import com.library.table.tableview.model.Cell;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Fragment behind a retailer audit: it finds or creates the day's audit session, copies audit
 * lines into retailer stock records and shows the availability summary popup.
 */
public class StartRetailerAvailabilityAudit extends BaseFragment {
    int retailerID;
    OEDataRow retailerRow;
    Bundle bundle;

    TextView p1Score, p2Score, p3Score, p4Score, p5Score;
    LinearLayout p1Layout, p2Layout, p3Layout, p4Layout, p5Layout;
    TextView p1Label, p2Label, p3Label, p4Label, p5Label;

    // Shows the availability summary popup: rows are products grouped by category, columns are variants
    private void showAvailabilityReport(Context context, final int sessionID, final int periodID, boolean isTotal) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupCustomView = layoutInflater.inflate(R.layout.audit_summary_popup, null);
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

            heading.setText(retailerRow.getString("name"));


            // Extra SQL filter appended to both queries; it stays empty for the total report.
            String query = "";

            // A per-checkpoint report keeps only that checkpoint's lines, except for retailers of
            // type "outlet", whose report always covers every line in the session.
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

            // Total mode returns one row per product across all checkpoints. Competitor lines are
            // excluded, and availability is the maximum, so a product counts as available if any
            // of its lines has it.
            if (isTotal) {
                // Since the rows are grouped by product_id, count(DISTINCT(product_id)) is 1 in
                // each group, so sos, ms, lod and avgLOD come out equal to the sums over that
                // product's lines.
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

                // These column names mirror the aliases selected by the total query, one column
                // per alias.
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

                // Per-checkpoint mode selects ral.*, so the model's own columns describe those
                // fields.
                lineCols.addAll(retailAuditLineDB.getModelColumns());
                lineCols.addAll(retailAuditLineDB.getDefaultCols());
            }

            // Columns from the joins are added in both modes. category_sequence is later read as
            // an int to group the rows.
            lineCols.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
            lineCols.add(new OEColumn("category_sequence", "Category Sequence", BaseFields.varchar(128)));

            // Each cursor row becomes an OEDataRow keyed by column name.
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

            // A session without a score shows 0%.
            if (sessionRow.hasField("score")) {
                totalScore.setText(MathHelper.roundConfig(sessionRow.getString("score")) + "%");
            } else totalScore.setText("0" + "%");

            // Only the P keys present in score_json keep their tile; each missing key hides its
            // layout. Without score_json all five tiles stay visible.
            if (sessionRow.hasField("score_json")) {
                JSONObject jsonObject = new JSONObject(sessionRow.getString("score_json"));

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

            date.setText(OEDate.getDisplayDay(sessionRow.getString("date")));

            List<String> variantList = new ArrayList<>();
            List<String> backgroundColor = new ArrayList<>();
            List<Integer> typeList = new ArrayList<>();
            List<String> products = new ArrayList<>();
            List<Integer> categories = new ArrayList<>();

            Map<Integer, List<OEDataRow>> categSequenceLineMap = new HashMap<>();

            // Variant columns appear in order of first appearance. Lines with no variant_name fall
            // under "Default".
            if (lines.size() > 0) {
                for (OEDataRow rr : lines) {
                    String variantName = "Default";
                    if (rr.hasField("variant_name")) {
                        variantName = rr.getString("variant_name");
                    }

                    if (!variantList.contains(variantName)) variantList.add(variantName);

                    // coalesce gives category_sequence 0 for lines without a category, so those
                    // lines sort first.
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


            // The TreeMap orders the groups by ascending category sequence while each group keeps
            // the SQL order. For example, groups 5 and 1 give group 1's lines first, then group
            // 5's.
            TreeMap<Integer, List<OEDataRow>> sortedMap = new TreeMap<>();
            sortedMap.putAll(categSequenceLineMap);

            List<OEDataRow> sortedList = new ArrayList<>();

            for (Map.Entry entry : sortedMap.entrySet()) {
                sortedList.addAll((List<OEDataRow>) entry.getValue());
            }

            // An empty list, for example when no line has a category_sequence, shows the alert
            // below instead of the table.
            if (sortedList.size() > 0) {
                // Builds three index-aligned lists: products holds template ids, backgroundColor
                // holds the row labels, and typeList uses 0 for a header row and 1 for a product
                // row. They must stay the same length.
                for (OEDataRow brand : sortedList) {
                    if (brand.hasField("categ_id")) {
                        // Each template gets only one row, even when several products or lines
                        // share it.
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

                // Grid with one row per entry in products, header rows included, and one column
                // per variant.
                List<List<Cell>> cellList = new ArrayList<>();
                for (int i = 0; i < products.size(); i++) {
                    List<Cell> row = new ArrayList<>();
                    for (int j = 0; j < variantList.size(); j++) {
                        String v = "";
                        int priority = 0;
                        // The first line matching the template and variant fills the cell, so when
                        // several lines match, the later ones are ignored.
                        for (OEDataRow line : lines) {

                            // The lowercase default still matches the "Default" column because the
                            // comparison ignores case.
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
                        // The cell id is the column index as text; an unmatched cell gets an empty
                        // value and priority 0.
                        row.add(new Cell("" + j, v, priority, true, null));
                    }
                    cellList.add(row);
                }

                TableViewModel tableViewModel = new TableViewModel(mContext, backgroundColor, typeList, variantList, products, cellList, false);
                final TableViewAdapter tableViewAdapter = new TableViewAdapter(mContext, tableViewModel, "Products", "");
                tableView.setAdapter(tableViewAdapter);
                tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), cellList);

                final PopupWindow finalPopupWindow = popupWindow;
                // The show is posted to the drawer layout's queue, so it runs after this method
                // returns.
                new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        finalPopupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                    }
                });
            } else {
                // Clears the main frame's foreground dim before the alert.
                popupWindow.dismiss();
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
            }

            // This runs before the posted show, so the popup is already focusable when it appears.
            popupWindow.setFocusable(true);
            final PopupWindow finalPopupWindow = popupWindow;
            close.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    finalPopupWindow.dismiss();
                }
            });

            // Any dismissal, whether from the close icon or otherwise, clears the main frame's
            // foreground dim.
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
     * Creates one retailer stock record under master ID for each line of the session that has no
     * competitor_id. Lines with a competitor are skipped.
     */
    private void createStockLines(long ID, int sessionId) {
        try {
            List<OEDataRow> lines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + sessionId);

            for (OEDataRow row : lines) {
                if (!row.hasField("competitor_id")) {

                    OEValues values = new OEValues();

                    values.put("retailer_id", bundle.getInt("retailer_id"));
                    values.put("master_id", ID);
                    // The product reference is taken from the audit line, not from the product
                    // record looked up below.
                    values.put("product_id", row.getM2ORecord("product_id").getValue());

                    // A line without a checkpoint stores an explicit null checkpoint.
                    if (row.hasField("checkpoint_id"))
                        values.put("checkpoint_id", row.getM2ORecord("checkpoint_id").getValue());
                    else values.put("checkpoint_id", null);

                    // The audited volume becomes the opening quantity. It is left unset when the
                    // line has no volume.
                    if (row.hasField("volume"))
                        values.put("quantity", row.getInt("volume"));

                    OEDataRow proRow = new ProductsDB(mContext).select(row.getM2ORecord("product_id").getID());

                    // Inward quantity is today's ordered amount for this product by this retailer.
                    values.put("inward_qty", updateInwardValue(proRow));

                    if (proRow != null) {

                        if (proRow.hasField("lst_price"))
                            values.put("unit_price", proRow.getDouble("lst_price"));

                        // uom_json records the opening volume under the unit name. For example, a
                        // volume of 12 in a unit named "Units" gives {"opening":{"Units":12}}.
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

                    // Stock is dated with the local day, the same day used for the inward lookup.
                    values.put("stock_date", OEDate.getLocalDay());

                    new RetailerProductStockDB(mContext).create(values);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the quantities of today's orders from retailerID for this product, in the product's own
     * unit. Returns 0 when there are no orders or on any error.
     */
    private int updateInwardValue(OEDataRow row) {
        try {
            int value = 0;
            // Orders are matched on the date part of date_order against the local day.
            for (OEDataRow orderRow : new OrdersDB(mContext).selectRaw("partner_id = " + retailerID + " and strftime('%Y-%m-%d',date_order) = '" + OEDate.getLocalDay() + "'")) {
                List<OEDataRow> lines = new OrderItemDB(mContext).selectRaw("order_id = " + orderRow.getInt("id") + " and product_id = " + row.getInt("id"));

                for (OEDataRow line : lines) {
                    int quantity = 0;
                    // A line already in the product's unit counts as is.
                    if (row.hasField("uom_id") && row.getM2ORecord("uom_id").getID() == line.getM2ORecord("product_uom").getID()) {
                        quantity = line.getInt("product_uom_qty");
                    } else {
                        // convert the ordered quantity into the product's unit of measure
                        OEDataRow uomRow = line.getM2ORecord("product_uom").browse();
                        // Other units are scaled by factor_inv. For example, 3 units with
                        // factor_inv 12 add 36. A unit without factor_inv adds nothing.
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
     * Returns the id of today's session for this audit and outlet, creating a draft one when none
     * exists. Returns 0 on failure.
     */
    private long createRetailerStockSession(int territoryID) {
        long sessionID = 0;
        try {
            // Only a session that started today is reused; if several match, the first one wins.
            List<OEDataRow> rows = new RetailAuditSessionDB(mContext).selectRaw("audit_id = " + bundle.getInt("audit_id") + " and outlet_id = " + bundle.getInt("retailer_id") + " and start_date = '" + OEDate.getLocalDay() + "'");

            if (rows.size() > 0) {
                sessionID = rows.get(0).getInt("id");
            } else {
                // A new session starts as a draft with score 0, no reason and no adherence.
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
                // The session is tied to the current monthly period.
                values.put("period_id", JcPeriodDB.getMonthPeriodId(mContext));

                if (bundle.containsKey("audit_id")) {
                    OEDataRow auditRow = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));

                    if (bundle.containsKey("audit_type")) {

                        // The stock, sos and lod flags stay false unless a custom audit supplies
                        // custom_config.
                        boolean hasStock = false, hasSos = false, hasLod = false;

                        if (bundle.getString("audit_type").equalsIgnoreCase("custom") && auditRow.hasField("custom_config")) {
                            values.put("custom_config", auditRow.getString("custom_config"));
                            JSONObject configJson = new JSONObject(auditRow.getString("custom_config"));

                            // A key missing from the config keeps its flag false.
                            if (configJson.has("sos")) hasSos = configJson.getBoolean("sos");
                            if (configJson.has("lod")) hasLod = configJson.getBoolean("lod");
                            if (configJson.has("stock")) hasStock = configJson.getBoolean("stock");
                            values.put("has_stock", hasStock);
                            // The sos flag is stored under has_sod.
                            values.put("has_sod", hasSos);
                            values.put("has_lod", hasLod);
                        }

                    }
                }

                sessionID = new RetailAuditSessionDB(mContext).create(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sessionID = 0;
        }
        return sessionID;
    }

}
