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
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment for a retailer availability audit. The popup below reads its bundle, retailerID,
 * retailerRow and hasClosing.
 */
public class StartRetailerAvailabilityAudit extends BaseFragment {
    Bundle bundle;
    int retailerID;
    OEDataRow retailerRow;
    boolean hasClosing=false;
    /**
     * Builds and shows a full-screen summary of a session's audit lines, grouped into one card per
     * category. When forAll is true, each item is totalled across checkpoints; otherwise only
     * planogramID's lines are shown. Any exception is printed, and no popup is shown.
     */
    private void showTertiaryMarketShareReport(final Context mContext,int session_id,int planogramID,boolean forAll){

        try {
            // This works on a copy so that a tertiary audit can hide the closing and inward
            // columns without changing hasClosing.
            boolean isForClosingQty=hasClosing;

            // Every column is shown by default; a custom config or a tertiary audit or plan can
            // turn columns off below.
            boolean isForFacing = true;
            boolean isForLOD = true;
            boolean isForSOS = true;
            int auditID = bundle.getInt("audit_id");
            AuditMasterDB auditDB = new AuditMasterDB(mContext);
            OEDataRow auditRow = auditDB.select(auditID);
            // auditType is read before the hasField checks, and the heading text below relies on
            // it.
            String auditType = auditRow.getString("type");


            if (auditRow.hasField("type") && auditType.equalsIgnoreCase("custom")) {
                if (auditRow.hasField("custom_config")) {
                    // Each of the keys stock, lod and sos is optional, and a missing key keeps its
                    // default of true. The stock key controls the opening (facing) column.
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

            boolean isEveryPlanHasSameType=true;

            // A positive planogramID checks only that planogram. Otherwise all of the retailer's
            // planograms are checked, and SOS and LOD are hidden only when every plan that has a
            // type is tertiary. Plans with no type field are ignored, and an empty list leaves the
            // flags unchanged.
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




            // Only custom and tertiary audits relabel this heading; any other type keeps the
            // layout's own text.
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

                // Grouping by res_id folds one item's lines from all checkpoints into one row,
                // using product_id for own items and comp_product_id for competitor items. Volume,
                // growth, front_facing, closing and inward quantities are summed, so a volume of 5
                // at one checkpoint and 3 at another shows 8. sos and lod divide their sums by the
                // number of rows in the group with a non-null product_id. ms divides by the
                // distinct res_id count, which is 1 within one group. Rows are ordered by category
                // sequence, then by merged_seq (category sequence, else product sequence, else 0).
                cursor = new RetailAuditLineDB(mContext).RawQuery(" select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, coalesce(product_id,ral.comp_product_id) as res_id, product_id ,pp.default_code as default_code, variant_name, ral.name as name,  (sum(sos)/count((product_id))) as sos, sum(ral.volume) as volume, sum(growth) as growth,(sum(ms)/count( DISTINCT (coalesce(product_id,ral.comp_product_id) ))) as ms,   max(availability) as availability, priority,competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count((product_id))) as lod,   sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD,  coalesce(pc.sequence,pp.sequence,0) as merged_seq  from retail_audit_line ral   left join product_category pc on ral.categ_id = pc.id   left join product_product pp on ral.product_id = pp.id   left join product_product cp on ral.comp_product_id = cp.id   where session_id = " + session_id + " group by res_id  order by pc.sequence asc, merged_seq asc");
                // Every column name here must match an alias in the SELECT above, because
                // createRowData reads each value from the cursor by this name.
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
                // The checkpoint filter is dropped for outlet retailers, so every line of the
                // session is listed.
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
            cursor.close();

            // Existing rows are cleared first so that only this session's rows are shown.
            dataLayout.removeAllViews();
            // LinkedHashMap keeps categories in the order they are first seen, which is the order
            // the query sorted them.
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

                // Category market share is 100 minus the ms of every competitor row in the
                // category. For example, competitor rows with ms 20 and 15 give 65%. It is
                // computed once per category and written on each of its rows.
                double totalMS = 100;
                for (OEDataRow tempRow : entry.getValue()) {
                    if (tempRow.hasField("competitor_id") && tempRow.hasField("ms")) {
                        totalMS -= tempRow.getDouble("ms");
                    }


                }


                for (OEDataRow row : entry.getValue()) {
                    // count runs across all categories, so only the very first row sets its
                    // category name without comparing it to a previous row.
                    count++;
                    LinearLayout itemLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tertiary_audit_summary_item, null);
                    TextView categoryName = (TextView) itemLayout.findViewById(R.id.categoryName);
                    TextView categoryMarketShare = (TextView) itemLayout.findViewById(R.id.categoryMarketShare);
                    TextView templateName = (TextView) itemLayout.findViewById(R.id.templateName);
                    // temp keeps the previous row's family name, so a run of rows from the same
                    // family shows the family header only once. The comparison ignores case and
                    // continues across category cards.
                    String temp = tempTemplate;
                    TextView msValue = (TextView) itemLayout.findViewById(R.id.msValue);
                    TextView productName = (TextView) itemLayout.findViewById(R.id.productName);
                    if (row.hasField("name")) {
                        String name = row.getString("name");
                        // Competitor rows add their variant name to the product name.
                        if (row.hasField("competitor_id")) {
                            name += " - " + row.getString("variant_name");
                        }
                        productName.setText(name);
                    } else {
                        productName.setText("NA");
                    }
                    if (row.hasField("competitor_id")) {
                        // Competitor rows use a different text colour from own products.
                        productName.setTextColor(mContext.getResources().getColor(R.color.login));
                    } else {
                        productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));

                    }
                    // A row without a volume shows 0.
                    if (row.hasField("volume")) {
                        String strVal = row.getString("volume");
                        msValue.setText(strVal);
                    } else {
                        msValue.setText("0");
                    }
                    // The category header and market share are shown only when categ_name differs
                    // from the previous row's, ignoring case.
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
                        if (temp.equalsIgnoreCase(tempTemplate)) {
                            templateName.setVisibility(View.GONE);
                        } else {
                            templateName
                                    .setVisibility(View.VISIBLE);
                        }

                    } else {
                        if(row.hasField("comp_product_id")) {
                            // The competitor product's family is used as the group header. When
                            // the family is absent or empty, the header falls back to
                            // "Competitor".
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
                            // A row with neither a template nor a competitor product is grouped
                            // under "Competitor".
                            templateName.setText("Competitor");
                            tempTemplate = "Competitor";
                        }

                        if (temp.equalsIgnoreCase(tempTemplate)) {
                            templateName.setVisibility(View.GONE);
                        } else {
                            templateName
                                    .setVisibility(View.VISIBLE);
                        }

                    }
                    categoryMarketShare.setText(MathHelper.roundConfig("" + totalMS) + "%");

                    // Above 75 is green, above 40 up to 75 is yellow, and 40 or below is pink. For
                    // example, exactly 75 shows yellow.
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


            // The show is posted to the drawer layout's message queue, so it runs after the rows
            // above are built and the drawer is attached.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Show the popup centered on the drawer layout
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

                }
            });
            // This runs before the posted show, so the popup is already focusable when it first
            // appears.
            popupWindow.setFocusable(true);
            closeButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The main frame's foreground is cleared here as well as on dismiss, so
                    // closing by the button or any other way removes the dimming.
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
            // A failure anywhere above ends here, so no partial popup is shown.
            e.printStackTrace();
        }


    }
}
