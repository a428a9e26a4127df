package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStockAudit.RetailerStockAuditSummaryProductAdapter;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompetitorDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for a retailer availability audit. It keeps the retailer row, its arguments bundle and
 * the current audit session. hasClosing decides whether closing and inward quantities are shown.
 */
public class StartRetailerAvailabilityAudit extends BaseFragment
{
    OEDataRow retailerRow;
    Bundle bundle;
    OEDataRow auditSession = null;
    boolean hasClosing = false;

    /**
     * Shows an audit summary for one session in a full-screen popup. When brand_or_product is
     * true, the rows are aggregated per product and then per competitor product. Otherwise they
     * are the raw session lines, filtered by checkpoint.
     */
    private void showStockReport(final Context context, final int auditSessionId, final int checkpointId, boolean brand_or_product) {
        final PopupWindow popup;
        final View popupView;
        // If the popup cannot be built, a toast is shown and the method returns. Every later step
        // needs popup and popupView.
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.audit_summary, null);
            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
                // Grouping by product_id gives one row per product, so count(DISTINCT(product_id))
                // is 1 in every group. That makes sos, ms, lod and avgLOD plain sums: two lines of
                // one product with sos 3 and 5 give sos 8. The session id is an int, so
                // concatenating it only ever adds digits.
                productQry = "select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, ral.product_id, variant_name, ral.name as name,  (sum(sos)/count(DISTINCT(product_id))) as sos, sum(ral.volume) as volume,sum(growth) as growth,(sum(ms)/count(DISTINCT(product_id))) as ms,  max(availability) as availability, priority,ral.competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count(DISTINCT(product_id))) as lod,  sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD from retail_audit_line ral left join product_product pp on ral.product_id = pp.id  left join product_category pc on ral.categ_id = pc.id  where product_id > 0 and session_id = " + auditSessionId + " group by product_id order by pc.sequence,pp.sequence";
                // Mirrors the product query, but groups by comp_product_id and orders by
                // competitor_product sequence. Its select list must carry the same aliases,
                // because both cursors are read with one column list.
                competitorQry = "select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, ral.product_id, ral.variant_name, ral.name as name,  (sum(ral.sos)/count(DISTINCT(ral.product_id))) as sos, sum(ral.volume) as volume, sum(growth) as growth,(sum(ms)/count(DISTINCT(product_id))) as ms,  max(availability) as availability, priority,ral.competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count(DISTINCT(product_id))) as lod,  sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD from retail_audit_line ral left join competitor_product cp on ral.comp_product_id = cp.id  left join product_category pc on ral.categ_id = pc.id  where comp_product_id > 0 and session_id = " + auditSessionId + " group by comp_product_id order by pc.sequence,cp.sequence";
                Cursor productCursor = new RetailAuditLineDB(mContext).RawQuery(productQry);
                Cursor competitorCursor = new RetailAuditLineDB(mContext).RawQuery(competitorQry);
                // Each name here is looked up by createRowData in whichever cursor is being read.
                // Adding a column means adding a matching alias to both queries above.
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

                // moveToFirst is false on an empty cursor, so a query with no matches adds
                // nothing. Product rows are added before competitor rows, and that order is the
                // order shown in the list.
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
                // Lines of an "outlet" retailer (any case) are shown for the whole session without
                // the checkpoint filter. retailerRow must be set before this runs.
                String check_point_query = " and checkpoint_id = " + checkpointId;
                if (retailerRow.hasField("type"))
                    if (retailerRow.getString("type").equalsIgnoreCase("outlet"))
                        check_point_query = "";
                dataRowsList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionId + check_point_query);
            }
            // An empty list only shows a toast. The popup below still opens, as it does when
            // building the list throws, since that exception is only printed.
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
                // bundle must carry "audit_session_mid". A session of type "tertiary" labels the
                // column "Quantity"; any other type, or no type field, gives "Opening Quantity".
                OEDataRow retailAuditRow = new RetailAuditSessionDB(mContext).select(bundle.getString("audit_session_mid"));
                if (retailAuditRow.hasField("type")) {
                    if (retailAuditRow.getString("type").equalsIgnoreCase("tertiary"))
                        tvAudit.setText("Quantity");
                    else
                        tvAudit.setText("Opening Quantity");
                } else
                    tvAudit.setText("Opening Quantity");
                // The visibility of qtyHelpLyt and primaryHelpLyt set here and below is
                // overwritten by the hasClosing block. Only that block decides their final state,
                // while reason and mandatory stay hidden.
                qtyHelpLyt.setVisibility(View.GONE);
                primaryHelpLyt.setVisibility(View.GONE);
                reasonHelpLyt.setVisibility(View.GONE);
                tvMandatory.setVisibility(View.GONE);

                qtyHelpLyt.setVisibility(View.VISIBLE);
                tvSystemQty.setText("Inward Quantity");

                primaryHelpLyt.setVisibility(View.GONE);
                tvPrimary.setText("Closing Quantity");

                // The inward and closing help rows appear only when hasClosing is set. The same
                // flag is passed to the adapter.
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
                Toast.makeText(mContext, "No Stock records to show.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        try {
            popup.setFocusable(true);
            // Dismissing clears the dim layer that is raised to 220 just before the popup is
            // shown.
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                }
            });
            // Showing is posted to the drawer layout, so it runs on the UI thread after the
            // current pass, with the drawer layout as the popup's parent.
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


}
