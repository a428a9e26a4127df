package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment that shows a retailer audit session's lines as a full-screen summary popup, grouped by
 * product category. Out-of-stock lines are gathered into their own group at the end.
 */
public class StartRetailerAvailabilityAudit extends BaseFragment  {

    int retailerID;

    Bundle bundle;
    OEDataRow retailerRow;
    boolean hasClosing = false;

    /**
     * Builds and shows the popup for one session. Which columns appear depends on the audit's
     * custom_config, the planogram type and hasClosing. showOnlyTertiary gives one aggregated row
     * per product across the session; otherwise raw lines are shown, restricted to checkpointID
     * unless the retailer is an outlet.
     */
    private void showMarketShareReport(final Context mContext, int sessionID,  int checkpointID, boolean showOnlyTertiary) {

        try {
            // Reads the field once, so the headings and every row use the same value for the whole
            // build.
            boolean hasClosing = this.hasClosing;
            AuditMasterDB auditMasterDB = new AuditMasterDB(mContext);
            OEDataRow auditMaster = auditMasterDB.select(bundle.getInt("audit_id"));

            // Every column is shown by default; custom_config only overrides the keys it actually
            // contains.
            boolean lod = true, sos = true, stock = true;
            if (auditMaster.hasField("custom_config")){
                // A custom_config that is not valid JSON, or a non-boolean flag, throws here and
                // the popup is not shown.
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
                // With no specific checkpoint, SOS and LOD are hidden only when no planogram of
                // the retailer has a type other than tertiary. Planograms without a type count as
                // tertiary. An empty list leaves both flags as configured.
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
                    // A missing planogram, or one without a type, leaves the flags unchanged.
                    OEDataRow planogram  = planogramDB.select(checkpointID);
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
            // Aggregated mode returns one row per product_id across all checkpoints of the
            // session. sos, ms and lod are averages computed as sum divided by row count; for
            // example, two lines with sos 40 and 60 give 50. volume, growth, front_facing,
            // closing_qty and inward_qty are totals. Columns outside an aggregate, such as name,
            // come from one row of the group.
            if (showOnlyTertiary) {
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


                // Each alias in the query above needs a matching column here. createRowData fills
                // a row only from the columns in this list, so a selected value with no entry
                // never reaches the row.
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
                // By default only lines of the given checkpoint are included. For an outlet
                // retailer the condition is dropped and every checkpoint in the session is listed.
                String checkpoint_cond = " and checkpoint_id = " + checkpointID;

                // retailerRow must be set before this runs. If it is null, the resulting exception
                // is caught below and no popup appears.
                if (retailerRow.hasField("type") && retailerRow.getString("type").equalsIgnoreCase("outlet"))
                    checkpoint_cond = "";

                // Sorting by categ_id keeps lines of one category next to each other. That order
                // carries into the grouping and the category headings below.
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

            // Copies every cursor row into an OEDataRow before the cursor is closed, reading each
            // listed column by name.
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
            // Insertion order sets the card order: categories appear in the order they are first
            // met. Key 0 holds the out-of-stock group and is put last, so that group renders last.
            LinkedHashMap<Integer, List<OEDataRow>> dataSet = new LinkedHashMap<>();

            // With closing stock enabled, a line counts as out of stock when closing_qty is
            // missing or not above zero. Otherwise the same test uses volume.
            if (hasClosing) {
                List<OEDataRow> outOfStockRows = new ArrayList<>();
                for (OEDataRow l : rows) {
                    if (!l.hasField("closing_qty") || (l.hasField("closing_qty") && l.getDouble("closing_qty") <= 0)) {
                        l.put("alternate_heading", "Out of Stock");
                        outOfStockRows.add(l);
                    } else {

                        // In-stock lines are grouped by the ID of their category.
                        if (dataSet.containsKey(l.getM2ORecord("categ_id").getID())) {
                            dataSet.get(l.getM2ORecord("categ_id").getID()).add(l);
                        } else {
                            List<OEDataRow> lines = new ArrayList();
                            lines.add(l);
                            dataSet.put(l.getM2ORecord("categ_id").getID(), lines);
                        }
                    }
                }

                if (outOfStockRows.size() > 0)
                    dataSet.put(0, outOfStockRows);
            }
            else {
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

            Iterator it = dataSet.entrySet().iterator();
            // Counts rows across all cards, not per card. Only the very first row shown takes the
            // unconditional heading path below.
            int count = 0;
            // Holds the last heading printed, across cards. A row whose heading matches it hides
            // its own heading, so each heading appears once per run of equal names.
            String lastCategName = "";
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();

                LayoutInflater inflater
                        = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

                // One card per group.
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

                    // Label rules, using code A12 and name Soap: with both the name and code
                    // features, "A12-Soap". With the name feature only, "Soap". With neither, "A12
                    // - Soap". With the code feature only, just "A12". A variant is then appended,
                    // giving for example "A12 - Soap - Large".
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
                    // Out-of-stock rows sit under a single "Out of Stock" heading. The category
                    // name is therefore prefixed to the label with no separator, for example
                    // "Bath" and "A12" give "BathA12".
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


                    // Competitor lines get a different text colour from own products.
                    if (volumeLine.hasField("competitor_id")){
                        productName.setTextColor(mContext.getResources().getColor(R.color.login));
                    }
                    else{
                        productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }

                    // Shows market share on a second line under the quantity, for example "12" and
                    // "(30%)".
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
                        // getInt drops any fractional part of the numeric quantity.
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

                    if (volumeLine.hasField("front_facing"))
                    {
                        String sosText = volumeLine.getString("front_facing");

                        if (volumeLine.hasField("sos"))
                            sosText = sosText + "\n(" + volumeLine.getString("sos") + "%)";

                        sosValue.setText(sosText);
                    }
                    else
                        sosValue.setText("0");

                    if (volumeLine.hasField("lod")) {
                        lodValue.setText(volumeLine.getString("lod"));

                        // Any line of display other than "Eye Level", compared case-insensitively,
                        // is highlighted. The "NA" case keeps the layout's colour.
                        if (!volumeLine.getString("lod").equalsIgnoreCase("Eye Level"))
                            lodValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        else
                            lodValue.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }
                    else
                        lodValue.setText("NA");


                    // The out-of-stock group shows its heading on its first row, unless the
                    // previous heading was also "Out of Stock". Later rows hide it.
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
                        // The first row overall sets its heading text and leaves visibility as the
                        // layout defines it.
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
                    // setMargins takes pixels, so these gaps change size with screen density.
                    params.setMargins(8,12,8,8);

                    listItem.setLayoutParams(params);

                    categCard.addView(listItem);
                }

                LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 12, 8,8);
                categCard.setLayoutParams(params);
                dataLayout.addView(categCard);
            }

            // Showing is posted to the drawer layout's queue rather than done directly, so the
            // popup is attached to that layout once its pending work has run.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });

            // When this method runs on the main thread, this takes effect before the posted show
            // runs. That lets the popup receive focus and back presses.
            popupWindow.setFocusable(true);

            close.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {

                    // Clears the dim applied to the main frame's foreground. The dismiss listener
                    // repeats this so a back press or outside touch also clears it.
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
            // Any failure, such as bad JSON, a missing row or a query error, is only logged, and
            // no popup is shown.
            e.printStackTrace();
        }
    }

}
