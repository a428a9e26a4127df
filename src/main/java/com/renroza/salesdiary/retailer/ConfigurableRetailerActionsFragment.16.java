package com.renroza.salesdiary.retailer;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;
import java.util.List;

/**
 * Fragment that shows one retailer's details. It reads retailerRow, retailer_id, beatplanid and
 * the partner coordinates from its fields.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    private TextView btnOutletType;
    View indicator1, indicator2, indicator3, indicator4, indicator5, indicator6;
    private ImageView ivRetailerBanner;
    private LinearLayout layoutSequence;
    private TextView outletCode;
    double partner_latitude, partner_longitude;
    private OEDataRow retailerRow;
    int retailer_id;
    private TextView tvAvgOrder, tvAvgSKU, tvGrowth, tvOutletType, tvPhone, tvProgramType, tvRetailerAddress, tvRetailerClass, tvSequenceNo, tvTarget;
    int beatplanid;
    private String phone_number;

    /*
     * Loads the retailer's details into the screen: title, sequence, class, code, phone, visit indicators,
     * outlet type, address, target, average order figures, growth and banner.
     */
    private void loadRetailer(){
        try {
            scope.main().setTitle(retailerRow.getString("name"));

            // The sequence number is shown only when the retailer belongs to the current beat
            // plan.
            List<OEDataRow> beat_row = new BeatPlanRetailerDB(mContext).selectRaw("beat_plan_id = "+beatplanid+" AND retailer_id = "+ retailer_id);
            // When a row exists but has no sequence field, the layout's visibility is left as it
            // was.
            if(beat_row.size() > 0) {
                if (beat_row.get(0).hasField("sequence")) {
                    layoutSequence.setVisibility(View.VISIBLE);
                    tvSequenceNo.setText(Integer.toString(beat_row.get(0).getInt("sequence")));
                }
            }
            else{
                layoutSequence.setVisibility(View.GONE);
            }

            // Class and code are shown upper-cased, and each label is hidden when its field is
            // absent.
            if (retailerRow.hasField("class_type")) {
                tvRetailerClass.setText(retailerRow.getString("class_type").toUpperCase());
            }else{
                tvRetailerClass.setVisibility(View.GONE);
            }

            if (retailerRow.hasField("code")) {
                outletCode.setText(retailerRow.getString("code").toUpperCase());
            }else{
                outletCode.setVisibility(View.GONE);
            }

            // Mobile takes priority over phone, and null or empty values count as absent. When
            // both are absent, the label reads "NA" and phone_number becomes an empty string,
            // never null.
            if(retailerRow.hasField("mobile") && (retailerRow.getString("mobile") != null && !retailerRow.getString("mobile").equals("")) ){
                tvPhone.setText(retailerRow.getString("mobile"));
                phone_number = retailerRow.getString("mobile");
            }else if(retailerRow.hasField("phone") && (retailerRow.getString("phone") != null && !retailerRow.getString("phone").equals(""))){
                tvPhone.setText(retailerRow.getString("phone"));
                phone_number = retailerRow.getString("phone");
            }else{
                tvPhone.setText("NA");
                phone_number = "";
            }

            String indicator = "";
            // The visit indicator comes from the first beat-plan row returned for this retailer
            // across all beat plans. This differs from the sequence lookup above, which is limited
            // to the current beat plan.
            List<OEDataRow> list_beat_retailer  = new BeatPlanRetailerDB(mContext).selectRaw("retailer_id = "+ retailer_id);
            if(list_beat_retailer.size() > 0){
                indicator = list_beat_retailer.get(0).getString("weekly_indicator");
            }
            // A retailer with no beat-plan row, or an empty indicator, shows all six positions
            // gray.
            if (indicator.equalsIgnoreCase("")) {
                indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
            } else {
                // bring the indicator to exactly six positions, one per indicator view
                if(indicator.length() > 6){
                    if(ModulesConfig.IsInstalled("feature_visit_indicator_v2", mContext)){
                        indicator = indicator.substring(indicator.length() - 6);
                    }else{
                        indicator = indicator.substring(0, 6);
                    }
                }else if(indicator.length() < 6){
                    // Shorter values are left-padded with zeros, so "101" becomes "000101" and the
                    // missing leading positions are treated as "0".
                    int numberCount = 6 - indicator.length();
                    for(int i = 0; i < numberCount; i++){
                        indicator = "0"+indicator;
                    }
                }
                //3 then yellow (with return indicator) or green, 2 then green, else red
                if(ModulesConfig.IsInstalled("feature_daily_indicator", mContext) || ModulesConfig.IsInstalled("feature_visit_indicator", mContext)){
                    // Under daily or visit: "3" is yellow when the return-indicator feature is
                    // installed and green otherwise, "2" is green, and every other character,
                    // including "0" and "1", is red.
                    if(indicator.substring(0, 1).equalsIgnoreCase("3")){
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        }else{
                            indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }
                    else if(indicator.substring(0, 1).equalsIgnoreCase("2")){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }

                    if(indicator.substring(1, 2).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(1, 2).equalsIgnoreCase("2")){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }
                    if(indicator.substring(2, 3).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(2, 3).equalsIgnoreCase("2")){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }

                    if(indicator.substring(3, 4).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(3, 4).equalsIgnoreCase("2")){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }

                    if(indicator.substring(4, 5).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(4, 5).equalsIgnoreCase("2")){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }
                    if(indicator.substring(5, 6).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(5, 6).equalsIgnoreCase("2")){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }

                }else if(ModulesConfig.IsInstalled("feature_visit_indicator_v2", mContext)){
                    //0 then grey, 1 then yellow, 2 then dark blue, 6 and above green, else gray
                    if(indicator.substring(0, 1).equalsIgnoreCase("0")){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }
                    else if(Integer.parseInt(indicator.substring(0, 1)) == 1){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }
                    else if(Integer.parseInt(indicator.substring(0, 1)) == 2){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(0, 1)) >= 6){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(1, 2).equalsIgnoreCase("0")) {
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(1, 2)) == 1){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(1, 2)) == 2){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(1, 2)) >= 6){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(2, 3).equalsIgnoreCase("0")) {
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(2, 3)) == 1){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(2, 3)) == 2){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(2, 3)) >= 6){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(3, 4).equalsIgnoreCase("0")) {
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(3, 4)) == 1){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(3, 4)) == 2){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(3, 4)) >= 6){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(4, 5).equalsIgnoreCase("0")) {
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(4, 5)) == 1){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(4, 5)) == 2){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(4, 5)) >= 6){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(5, 6).equalsIgnoreCase("0")) {
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(5, 6)) == 1){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(5, 6)) == 2){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(5, 6)) >= 6){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }
                } else{ //0 - Gray(Not visited), 1 - Blue(Visited), else - Green(Sale)
                    if(indicator.substring(0, 1).equalsIgnoreCase("0")){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }
                    else if(indicator.substring(0, 1).equalsIgnoreCase("1")){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed)); //Visited
                    }else{
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green)); //Sale
                    }

                    if(indicator.substring(1, 2).equalsIgnoreCase("0")) {
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(1, 2).equalsIgnoreCase("1")){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }

                    if(indicator.substring(2, 3).equalsIgnoreCase("0")) {
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(2, 3).equalsIgnoreCase("1")){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }

                    if(indicator.substring(3, 4).equalsIgnoreCase("0")) {
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(3, 4).equalsIgnoreCase("1")){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }

                    if(indicator.substring(4, 5).equalsIgnoreCase("0")) {
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(4, 5).equalsIgnoreCase("1")){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }

                    if(indicator.substring(5, 6).equalsIgnoreCase("0")) {
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(5, 6).equalsIgnoreCase("1")){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }
                }
            }

            // The outlet type name is read from the partner type table using the id of the linked
            // record.
            if (retailerRow.hasField("retailer_type")) {
                OEDataRow retailer_type = new PartnerTypeDB(mContext).select(retailerRow.getM2ORecord("retailer_type").getID());
                String retailer_name = retailer_type.getString("name");
                tvOutletType.setText(retailer_name);
                btnOutletType.setText(retailer_name);
                // The outlet type button only displays the type name here, so clicks on it are
                // turned off.
                btnOutletType.setClickable(false);
            } else {
                tvOutletType.setVisibility(View.GONE);
                btnOutletType.setVisibility(View.GONE);
            }

            updateDistanceDisplay(partner_latitude, partner_longitude, false);

            // Builds the address in a fixed order: street, street2, area, zone, city, zip and
            // state. Each part after the first is joined with " , ", so street "A" and city "B"
            // give "A , B".
            String address = "";

            if (retailerRow.hasField("street")) {
                address += retailerRow.getString("street");
            }
            if (retailerRow.hasField("street2")) {
                if (address.equals(""))
                    address += retailerRow.getString("street2");
                else
                    address += " , " + retailerRow.getString("street2");
            }
            // When the linked area has no name field, an empty name is still appended. A non-empty
            // address then gains a trailing " , ". The zone and state steps behave the same way.
            if (retailerRow.hasField("area_id")) {
                String area_name = "";
                if(retailerRow.getM2ORecord("area_id").browse().hasField("name"))
                    area_name = retailerRow.getM2ORecord("area_id").browse().getString("name");

                if (address.equals(""))
                    address += area_name;
                else
                    address += " , " + area_name;
            }
            if (retailerRow.hasField("zone_id")) {
                String zone_name = "";
                if(retailerRow.getM2ORecord("zone_id").browse().hasField("name"))
                    zone_name = retailerRow.getM2ORecord("zone_id").browse().getString("name");

                if (address.equals(""))
                    address += zone_name;
                else
                    address += " , " + zone_name;
            }
            if (retailerRow.hasField("city")) {
                if (address.equals(""))
                    address += retailerRow.getString("city");
                else
                    address += " , " + retailerRow.getString("city");
            }
            if (retailerRow.hasField("zip")) {
                if (address.equals(""))
                    address += retailerRow.getString("zip");
                else
                    address += " , " + retailerRow.getString("zip");
            }
            if (retailerRow.hasField("state_id")) {
                String state_name = "";
                if(retailerRow.getM2ORecord("state_id").browse().hasField("name"))
                    state_name = retailerRow.getM2ORecord("state_id").browse().getString("name");

                if (address.equals(""))
                    address += state_name;
                else
                    address += " , " + state_name;
            }

            tvRetailerAddress.setText(address);

            // The program type is shown only when the feature is installed and the linked record
            // has a value. In every other case the label is hidden.
            if(ModulesConfig.IsInstalled("feature_program_type", mContext)){
                if(retailerRow.getM2ORecord("program_type") != null && retailerRow.getM2ORecord("program_type").getValue() != null){
                    tvProgramType.setVisibility(View.VISIBLE);
                    if (retailerRow.hasField("program_type")) {
                        tvProgramType.setText(retailerRow.getM2ORecord("program_type").browse().getString("name"));
                    }else{
                        tvProgramType.setVisibility(View.GONE);
                    }
                }else{
                    tvProgramType.setVisibility(View.GONE);
                }
            }else{
                tvProgramType.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in this block returns at once, so the target, the averages, growth and
            // the banner are not filled in. The three blocks below each have their own catch, so a
            // failure in one does not stop the next.
            return;
        }



        //Load Auto Calculation
        try {

            // The target defaults to 0 when the row has no target field.
            int target = 0;
            if (retailerRow.hasField("target")) {
                target = retailerRow.getInt("target");
            }

            tvTarget.setText(Integer.toString(target));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Declared outside the try because the growth block reads it. If the averages query fails
        // it stays 0, so growth shows "0%" in yellow.
        double avg_order = 0;
        try {
            double avg_sku = 0;
            // COALESCE makes the sums 0 when no row matches, so the cursor always has one row.
            // With beatplanid 0 the sums run over every beat plan of the retailer instead of one.
            String query = "select coalesce(sum(abv), 0) as avg_order, coalesce(sum(als), 0) as als from beat_plan_retailer " +
                    "where beat_plan_id = "+ beatplanid +" and retailer_id = "+retailer_id ;
            if(beatplanid == 0)
                query = "select coalesce(sum(abv), 0) as avg_order, coalesce(sum(als), 0) as als from beat_plan_retailer " +
                        "where retailer_id = "+retailer_id ;

            Cursor c = new RetailerDB(mContext).RawQuery(query);

            if (c.moveToFirst()) {
                avg_order = c.getDouble(0);
                avg_sku = c.getDouble(1);
            }

            c.close();

            String total_avg_order = "0.00";
            // Zero and negative totals both show "0.00". Only a positive value goes through the
            // configured rounding.
            if(avg_order > 0)
                total_avg_order = "" + MathHelper.roundConfig(avg_order+"");
            tvAvgOrder.setText(total_avg_order);

            String total_avg_sku = "0.00";
            if(avg_sku > 0)
                total_avg_sku = "" + MathHelper.roundConfig(avg_sku+"");
            tvAvgSKU.setText(total_avg_sku);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // growth of this month's sales against the average order value
        try {

            double mtd_this_month = 0.0;
            // Sums the totals of this retailer's non-cancelled orders dated from the month start
            // up to, but not including, the month end date. An aggregate without GROUP BY yields a
            // single row, so the ORDER BY and LIMIT do not change the sum.
            String mtd_query = "select coalesce(sum(so.amount_total),0) as amount_total, count(so.id) from beat_orders bo " +
                    "left join sale_order as so on bo.id = so.activity_id " +
                    "left join beat_activity_type bat on bo.type_id = bat.code " +
                    "where so.state != 'cancel' and bo.retailer_id = " + retailer_id + " and so.date_order >= '" + OEDate.getMonthStartDate() + "' and so.date_order < '" + OEDate.getMonthEndDate() + "' order by so.id desc limit 1";

            Cursor c1 = new OrdersDB(mContext).RawQuery(mtd_query);
            if (c1.moveToFirst()) {
                mtd_this_month = c1.getDouble(0);
            }
            String growth = "0%";
            // With no average order value, growth stays "0%" in yellow and the division below is
            // skipped.
            if(avg_order == 0){
                tvGrowth.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            }else {
                // Growth is the percentage change against the average, rounded to a whole number.
                // For example, average 200 and this month 250 give round(50 * 100 / 200) = 25.
                // Math.round returns a long that is stored in a double, so the text reads "25.0%".
                double growth_calculation_double = Math.round(((mtd_this_month - avg_order) * 100) / avg_order);

                growth = growth_calculation_double + "%";
                // Only strictly positive growth is green. Zero growth and negative growth are both
                // red.
                if (growth_calculation_double > 0) {
                    tvGrowth.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else {
                    tvGrowth.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
            }
            tvGrowth.setText(growth);

            c1.close();
            // The banner is loaded inside the growth block, so a failure in the month-to-date
            // query also leaves the banner unset.
            RetailerDB.DisplayImage(getActivity(), ivRetailerBanner, retailerRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
