package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompetitorDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.products.ProductTemplateDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StartRetailerAvailabilityAudit extends BaseFragment {

    Bundle bundle;

    OEDataRow retailerRow;

    int retailerID;

    boolean hasClosing = false;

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

            // This local copy shadows the field, so the tertiary branch below turns closing off
            // for this popup only and never changes the fragment's state.
            boolean hasClosing = this.hasClosing;

            OEDataRow auditRow = new AuditMasterDB(mContext).select(bundle.getInt("audit_id"));

            String type = auditRow.getString("type");

            // Determine toggle visibility from audit type
            if (auditRow.hasField("type") && type.equalsIgnoreCase("custom")) {

                if (auditRow.hasField("custom_config")) {

                    JSONObject configObj = new JSONObject(auditRow.getString("custom_config"));

                    // Each key missing from custom_config keeps its default of true. A value that
                    // is not a boolean throws, and the outer catch then skips the popup.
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

                // A tertiary audit shows only the share column. It has no closing or inward
                // columns, even when the fragment has closing data.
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
                // With no planograms for the retailer, the flags stay as the audit type set them.
                List<OEDataRow> planogramList = new PlanogramDB(mContext).selectRaw("partner_id = " + retailerID);
                if (planogramList.size() > 0) {
                    boolean allTertiary = true;
                    for (OEDataRow planogramRow : planogramList) {
                        // A planogram without a type field does not count as non-tertiary, so a
                        // list of untyped planograms also hides SOS and LOD.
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

            // The popup covers the whole screen.
            final PopupWindow popupWindow = new PopupWindow(myLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(mContext);
            List<OEColumn> lineCols = new ArrayList<>();
            List<OEDataRow> lineRows = new ArrayList<>();
            Cursor lineCursor = null;

            // Without a checkpoint filter, ms is summed over every checkpoint of the session for
            // each category and template pair.
            if (allCheckpoints) {
                lineCursor = new RetailAuditLineDB(mContext).RawQuery("select ral.categ_id,pc.name as categ_name,template_id,pt.name as template_name, sum(ms) as share, ral.competitor_id, rc.name as competitor_name from retail_audit_line ral " +
                        " left join product_category pc on pc.id = ral.categ_id " +
                        " left join product_template pt on pt.id = ral.template_id " +
                        " left join res_competitor rc on rc.id = ral.competitor_id " +
                        " where session_id = " + sessionId + " GROUP by ral.categ_id,template_id ");

                // These column names match the aliases in the select above, since each row is
                // filled by column name.
                lineCols.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                lineCols.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));

                lineCols.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                lineCols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));

                lineCols.add(new OEColumn("share", "Share", BaseFields.varchar(128)));

                lineCols.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                lineCols.add(new OEColumn("competitor_name", "Competitor Name", BaseFields.varchar(128)));
            } else {
                // This assumes retailerRow is set before the popup is requested. If it is not, the
                // outer catch swallows the failure.
                String checkpointFilter = " and checkpoint_id = " + checkpointId;

                // Outlet retailers are never filtered by checkpoint, so they get the same totals
                // as the all-checkpoints query.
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

            // An empty result leaves lineRows empty, and the popup then shows only the headings.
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
            // This counter runs across all cards and is never reset per card. It is only used to
            // label the very first line.
            int row = 0;

            while (iterator.hasNext()) {

                Map.Entry<Object, List<OEDataRow>> entry = iterator.next();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout categCardView = (LinearLayout) inflater.inflate(R.layout.smile_volume_categ_card, null);

                for (OEDataRow lineRow : entry.getValue()) {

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


                    // The template name takes precedence. The competitor name is used only when
                    // there is no template, and an empty text when neither exists.
                    productName.setText(lineRow.hasField("template_name") ? lineRow.getString("template_name") : (lineRow.hasField("competitor_name") ? lineRow.getString("competitor_name") : ""));

                    // Highlight competitor product names in a distinct color
                    if (lineRow.hasField("competitor_id")) {
                        productName.setTextColor(mContext.getResources().getColor(R.color.login));
                    } else {
                        productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }

                    if (lineRow.hasField("share")) {
                        // share is the SQL sum of ms with a percent sign appended. For example,
                        // two lines with ms 10 and 15 for one template show "25%".
                        volumeValue.setText(lineRow.getString("share") + "%");
                    } else {
                        volumeValue.setText("0%");
                    }

                    // The category label appears once per card. Example: category A with two
                    // lines, then B with one. Row 1 shows A, row 2 hides it, row 3 differs from A
                    // and shows B. Names are compared ignoring case, so two adjacent cards whose
                    // category names match hide the second label.
                    if (row == 1) {
                        categoryName.setText(lineRow.getString("categ_name"));
                        prevCateg = lineRow.getString("categ_name");
                    } else if (prevCateg.equalsIgnoreCase(lineRow.getString("categ_name"))) {
                        categoryName.setVisibility(View.GONE);
                    } else {
                        categoryName.setText(lineRow.getString("categ_name"));
                        prevCateg = lineRow.getString("categ_name");

                        // Visibility is restored explicitly because an earlier branch may have
                        // hidden a label.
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

            // Showing the popup is posted to the drawer layout's queue instead of called directly,
            // so it runs on the UI thread after the current pass, with the drawer as anchor.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });

            // This runs before the posted show when the method is called on the main thread, so
            // the popup is focusable when it appears.
            popupWindow.setFocusable(true);

            cancelPopupButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {

                    // The foreground alpha is reset both here and in the dismiss listener, so the
                    // screen is restored whether the popup closes by this button or by another
                    // dismiss.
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

            // Any failure while building the popup, such as bad custom_config JSON or a missing
            // row, is only logged and no popup is shown.
            e.printStackTrace();
        }
    }

}
