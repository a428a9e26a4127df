package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.tax.AccountTaxDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import org.json.JSONObject;

public class POCartObject {

    public static final BaseLogger aLog;
    public Context context=null;
    public List<OEDataRow> cartItemList=new ArrayList<>();
    public ProductionOrdersDB poOrderDB=null;
    public boolean editmode=false;
    public OEDataRow retailerObject;
    public OEDataRow distributor_obj;
    public String type="";
    boolean TAX_MASTER_STRICT;
    public double TotalAmount=0.0,subtotal=0.0;
    public TextView label_totalprice;
    public TextView tcsText, tcsValue, totalWithTCS;
    public LinearLayout tcsLayout;
    public double returnTotalAmount=0.0,returnsubtotal=0.0;
    public TextView label_returntotalprice;
    public LinearLayout cart_return_tax_holder;
    public TextView returnTcsText;
    public TextView returnTcsValue;
    public TextView returnTotalWithTCS;
    public double UntaxedAmount;
    public double returnUntaxedAmount;
    public LinearLayout returnTcsLayout;
    public JSONObject orderTaxObj=new JSONObject();
    public LinearLayout cart_tax_holder;
    public int TotalItemCount=0;
    public int scheme_id=0;
    private double TaxAmount;
    private double returnTaxAmount;
    TreeMap<String,Double> taxes=new TreeMap<>();
    TreeMap<String,Double> return_taxes=new TreeMap<>();
    TreeMap<String,Double> qps_discounts=new TreeMap<>();
    TreeMap<String,Double> return_qps_discounts=new TreeMap<>();
    public String order_mid="";
    double vps_discount=0.0;

    /**
     * Recomputes price, tax and total fields on every cart row, rebuilds the discount and tax
     * summary views, and stores order and return totals in fields. Returns a message only when
     * strict tax mode blocks the order; otherwise it returns "".
     */
    public String CalculateAllTaxes(boolean calculateVps){
        boolean configTaxOnPrimary=false;
        boolean configTaxOnSecondary=false;
        if(type.equalsIgnoreCase("S")&& ModulesConfig.IsInstalled("feature_secondary_tax",context)){
            configTaxOnSecondary=true;
        }else if(type.equalsIgnoreCase("P")&&ModulesConfig.IsInstalled("feature_primary_tax",context)){
            configTaxOnPrimary=true;
        }

        // The tax maps are rebuilt on every call so repeated calls do not add up.
        taxes=new TreeMap<>();
        return_taxes=new TreeMap<>();
        try {
            TaxMasterDB taxDB=new TaxMasterDB(context);
            AccountTaxMappingDB accountTaxMappingDB=new AccountTaxMappingDB(context);
            AccountTaxDB accountTaxDB=new AccountTaxDB(context);

            double total=0.0;double untotal=0.0; double taxamt=0.0;
            double returntotal=0.0;double returnuntotal=0.0; double returntaxamt=0.0;
            TotalItemCount=0;
            SaleSchemeDB saleSchemeDB=null;
            qps_discounts=new TreeMap<>();
            // Each row has its own try, so a failing row is logged and keeps its earlier price
            // fields while the loop goes on.
            for(OEDataRow item:cartItemList){
                try {
                    // Only these four row types are priced. Any other type, or a missing type,
                    // gets zero prices and empty tax_details.
                    if(item.hasField("type") && (item.getString("type").equalsIgnoreCase("normal") || item.getString("type").equalsIgnoreCase("return")
                            || item.getString("type").equalsIgnoreCase("promo") || item.getString("type").equalsIgnoreCase("damaged"))) {
                        if(item.hasField("product_uom_qty")){
                            double nettotal=0.0;
                            // Example: price_unit 50 at quantity 4 gives 200 before discounts.
                            double base_nettotal=item.getDouble("price_unit")*item.getInt("product_uom_qty");
                            double fixedCost=0.0;
                            if(item.hasField("fixed_cost")){
                                // The fixed cost is per unit and is added after all discounts, so
                                // discounts never reduce it. A fixed_cost of 2 at quantity 4 adds
                                // 8.
                                fixedCost=item.getDouble("fixed_cost")*item.getInt("product_uom_qty");
                            }
                            // The scheme discount is an absolute amount for the whole row, not per
                            // unit.
                            if(item.hasField("scheme_id") && item.getInt("scheme_id")!=0 && item.hasField("scheme_discount") && item.getDouble("scheme_discount")>0){
                                if(saleSchemeDB==null)
                                    saleSchemeDB=new SaleSchemeDB(context);
                                OEDataRow saleSchemeObj=saleSchemeDB.select(item.getInt("scheme_id"));
                                double qps_discount=0.0;
                                // Product-reward schemes reduce the row but are not listed in the
                                // summary. Other schemes are summed per label, which is the scheme
                                // code plus " Discount" or else the scheme name.
                                if(saleSchemeObj.hasField("reward_type") && saleSchemeObj.getString("reward_type").equalsIgnoreCase("product")){
                                    if(item.hasField("scheme_discount")){
                                        qps_discount=item.getDouble("scheme_discount");
                                    }
                                }else{
                                    String schemename="";
                                    if(saleSchemeObj.hasField("code")){
                                        schemename=saleSchemeObj.getString("code")+" Discount";
                                    }else{
                                        schemename=saleSchemeObj.getString("name");
                                    }

                                    if(item.hasField("scheme_discount")){
                                        qps_discount=item.getDouble("scheme_discount");
                                        // running total per scheme, shown in the cart summary
                                        double schemeTotal=qps_discount;
                                        if(!item.getString("type").equalsIgnoreCase("return")){
                                            if(qps_discounts.containsKey(schemename)){
                                                schemeTotal+=qps_discounts.get(schemename);
                                            }
                                            qps_discounts.put(schemename,schemeTotal);
                                        }else{
                                            if(return_qps_discounts.containsKey(schemename)){
                                                schemeTotal+=return_qps_discounts.get(schemename);
                                            }
                                            return_qps_discounts.put(schemename,schemeTotal);
                                        }
                                    }

                                }
                                base_nettotal-=qps_discount;
                            }else if(item.hasField("scheme_discount")){
                                base_nettotal-=item.getDouble("scheme_discount");
                            }
                            if(item.hasField("discount")){
                                // The percentage discount applies to the unit price, before the
                                // fixed cost is added. Example: quantity 4, price 50 and discount
                                // 10 give 4*(50*10/100) = 20.
                                double discountvalue=item.getInt("product_uom_qty")*((item.getDouble("price_unit")*item.getDouble("discount"))/100);
                                base_nettotal-=discountvalue;
                            }
                            base_nettotal+=fixedCost;
                            JSONObject taxNotesTemp=new JSONObject();
                            String tax_details="";
                            double taxamount=0.0;
                            // Only normal rows with non-zero quantity count as items; promo,
                            // return and damaged rows do not.
                            if(item.hasField("type") && item.getString("type").equalsIgnoreCase("normal") && item.hasField("product_uom_qty") && item.getInt("product_uom_qty")!=0)
                                TotalItemCount++;

                            if(configTaxOnSecondary || configTaxOnPrimary) {
                                // Tax applies only to rows with a positive taxmaster_id and
                                // non-zero quantity. That also keeps the quantity divisions at 262
                                // and 266 from dividing by zero.
                                if (item.hasField("taxmaster_id") && item.getInt("taxmaster_id") > 0 && item.getInt("product_uom_qty")!=0) {
                                    try {

                                    int groupID= item.getInt("taxmaster_id");
                                    OEDataRow taxObj = taxDB.select(groupID);
                                    if(taxObj.hasField("amount")){
                                        item.put("tax_amount",taxObj.getDouble("amount"));
                                    }

                                    OEDataRow partnerObj;
                                    // For van-sales secondary orders, the state comparison uses
                                    // the distributor's supplier instead of the distributor.
                                    if(ModulesConfig.IsInstalled("role_vansales",context)&&type.equalsIgnoreCase("s")){
                                        partnerObj = new SupplierDB(context).select(distributor_obj.getM2ORecord("supplier_id").getID());
                                    } else
                                        partnerObj = distributor_obj;

                                        try {
                                        // When the partner and retailer are in different states
                                        // and the tax master has an interstate_tax_id, the row
                                        // switches to that tax master. The row's taxmaster_id and
                                        // tax_amount are overwritten, so later calls start from
                                        // the interstate id. With this feature installed, states
                                        // come from the state_id fields of both records; otherwise
                                        // they come from the state of each record's zone. Any
                                        // failure here is logged and the original tax master is
                                        // kept.
                                        if(ModulesConfig.IsInstalled("feature_order_igst_retailer_state",context)){

                                            if(taxObj==null){
                                                //if no tax id, no need to check below
                                            }else if(partnerObj.hasField("state_id")&&retailerObject.hasField("state_id")&&taxObj.hasField("interstate_tax_id")
                                                    && taxObj.getInt("interstate_tax_id") > 0
                                                    && retailerObject.hasField("state_id")&&partnerObj.hasField("state_id")
                                                    &&partnerObj.getM2ORecord("state_id").getID()
                                                    != retailerObject.getM2ORecord("state_id").getID()) {
                                                groupID = taxObj.getInt("interstate_tax_id");
                                                taxObj = taxDB.select(groupID);

                                                item.put("taxmaster_id", groupID);
                                                item.put("tax_amount",taxObj.getDouble("amount"));
                                            }
                                        }else if(taxObj==null){
                                            //if no tax id, no need to check below
                                        }else if(partnerObj.hasField("zone_id")&&retailerObject.hasField("zone_id") && taxObj.hasField("interstate_tax_id")
                                                && taxObj.getInt("interstate_tax_id") > 0
                                                && retailerObject.getM2ORecord("zone_id").browse().hasField("state_id")
                                                && partnerObj.getM2ORecord("zone_id").browse().hasField("state_id")
                                                && partnerObj.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getID()
                                                != retailerObject.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getID()) {
                                            groupID= taxObj.getInt("interstate_tax_id");
                                            taxObj=taxDB.select(groupID);

                                            item.put("taxmaster_id", groupID);
                                            item.put("tax_amount",taxObj.getDouble("amount"));
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }


                                    if(taxObj != null && taxObj.hasField("active") && taxObj.getBoolean("active")) {

                                        // Price-inclusive taxes take the tax out of base_nettotal
                                        // first. A percentage of 18 on 236 gives 236/1.18 = 200. A
                                        // fixed amount is subtracted once for the whole row, not
                                        // per unit.
                                        if(taxObj.getBoolean("price_include")){

                                            if(taxObj.hasField("amount_type")&&taxObj.getString("amount_type").equalsIgnoreCase("fixed")){
                                                base_nettotal = base_nettotal-taxObj.getDouble("amount");
                                            }else {
                                                base_nettotal = base_nettotal/(1+(taxObj.getDouble("amount")/100));
                                            }

                                        }
                                        // Every account tax mapped to the tax master is computed
                                        // on the same base_nettotal, so taxes never compound. A
                                        // fixed tax scales with quantity: an amount of 1.5 at
                                        // quantity 4 gives 6. A percentage tax of 9 on 200 gives
                                        // 18.
                                        List<OEDataRow> tax_map_record = accountTaxMappingDB.selectRaw("taxmaster_id = "+groupID);
                                        for(OEDataRow map_record:tax_map_record){
                                            if(map_record.hasField("tax_id")){
                                                OEDataRow tax_row = accountTaxDB.select(map_record.getM2ORecord("tax_id").getID());
                                                double accountTax=0.0;
                                                // An inactive tax adds zero, but its description is
                                                // still entered in the maps and notes. The zero
                                                // amount is dropped from the summary at display
                                                // time.
                                                if(tax_row.hasField("active") && tax_row.getBoolean("active")) {

                                                    if(tax_row.hasField("amount_type")){
                                                        if(tax_row.getString("amount_type").equalsIgnoreCase("fixed")){
                                                            accountTax=item.getInt("product_uom_qty")*tax_row.getDouble("amount");
                                                        }else {
                                                            accountTax = (tax_row.getDouble("amount") * base_nettotal) / 100;
                                                        }
                                                    }
                                                    taxamount+=accountTax;
                                                }
                                                // Taxes on return rows go to return_taxes, and
                                                // normal and promo rows go to taxes. Damaged rows
                                                // add to neither map. The maps are keyed by
                                                // description, so two taxes with the same
                                                // description are merged into one line.
                                                if(item.getString("type").equalsIgnoreCase("return")){
                                                    if(return_taxes.containsKey(tax_row.getString("description"))){

                                                        Double t_amount = return_taxes.get(tax_row.getString("description"));
                                                        t_amount=t_amount+accountTax;
                                                        return_taxes.put(tax_row.getString("description"), t_amount);
                                                        tax_details+=tax_row.getString("description")+" : "+MathHelper.round(accountTax,2)+" | ";
                                                        taxNotesTemp.put(tax_row.getString("description"), MathHelper.round(accountTax,2)+"("+tax_row.getString("amount")+"%)");
                                                    }else{

                                                        return_taxes.put(tax_row.getString("description"), accountTax);
                                                        tax_details+=tax_row.getString("description")+" : "+MathHelper.round(accountTax,2)+" | ";
                                                        taxNotesTemp.put(tax_row.getString("description"), MathHelper.round(accountTax,2)+"("+tax_row.getString("amount")+"%)");
                                                    }
                                                }else if(!item.getString("type").equalsIgnoreCase("damaged")){
                                                    if(taxes.containsKey(tax_row.getString("description"))){

                                                        Double t_amount = taxes.get(tax_row.getString("description"));
                                                        t_amount=t_amount+accountTax;

                                                        taxes.put(tax_row.getString("description"), t_amount);
                                                        tax_details+=tax_row.getString("description")+" : "+MathHelper.round(accountTax,2)+" | ";
                                                        taxNotesTemp.put(tax_row.getString("description"), MathHelper.round(accountTax,2)+"("+tax_row.getString("amount")+"%)");
                                                    }else{

                                                        taxes.put(tax_row.getString("description"), accountTax);
                                                        tax_details+=tax_row.getString("description")+" : "+MathHelper.round(accountTax,2)+" | ";
                                                        taxNotesTemp.put(tax_row.getString("description"), MathHelper.round(accountTax,2)+"("+tax_row.getString("amount")+"%)");

                                                    }
                                                }
                                            }
                                        }

                                        // Shows the unit price: the pre-tax unit price for
                                        // inclusive taxes, otherwise the taxed one. Example: base
                                        // 200 with tax 36 at quantity 4 gives a taxed price of 59.
                                        if(tax_map_record.size()>0) {
                                            if(taxObj.getBoolean("price_include")){

                                                tax_details="Pre Tax : "+MathHelper.round(base_nettotal/item.getInt("product_uom_qty"),2)+" | "+tax_details;
                                                item.put("pre_tax",MathHelper.round(base_nettotal/item.getInt("product_uom_qty"),2));
                                            }else{

                                                tax_details="Taxed : "+MathHelper.round((base_nettotal+taxamount)/item.getInt("product_uom_qty"),2)+" | "+tax_details;
                                            }
                                        }
                                    }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            // In strict secondary mode, a priced non-promo row whose taxmaster_id
                            // is zero or less aborts the whole calculation with this message.
                            // Totals, views and the rows after it keep their values from the
                            // previous call.
                            if(type.equalsIgnoreCase("S") && item.hasField("type") && (!item.getString("type").equalsIgnoreCase("promo") && item.getDouble("price_unit") > 0) && configTaxOnSecondary&&TAX_MASTER_STRICT&&item.hasField("taxmaster_id")&&item.getInt("taxmaster_id") <= 0){
                                    if(item.hasField("name"))
                                        return "Tax ID not available for : "+item.getString("name");
                                    else
                                        return "Tax ID not available for some products in cart.";
                            }
                            // Strict mode also aborts when the tax master carries an amount but
                            // the mapped account taxes produced no tax for the row.
                            if(type.equalsIgnoreCase("S") && item.hasField("type") && (!item.getString("type").equalsIgnoreCase("promo") && item.getDouble("price_unit") > 0) && configTaxOnSecondary&&TAX_MASTER_STRICT&&item.hasField("tax_amount")&&item.getDouble("tax_amount")>0&&taxamount==0.0){

                                return "Tax Amount not available for : "+item.getString("name");
                            }

                            // Damaged rows get zero prices and are left out of both order and
                            // return totals.
                            if(item.getString("type").equalsIgnoreCase("damaged")){
                                item.put("price_subtotal", 0);
                                item.put("price_tax", 0);
                                item.put("price_total", 0);
                            }else{
                                nettotal = base_nettotal+taxamount;
                                item.put("price_subtotal", base_nettotal);
                                item.put("price_tax", taxamount);
                                item.put("price_total", nettotal);
                            }
                            item.put("tax_details", tax_details);
                            item.put("tax_notes", taxNotesTemp);

                            // Return rows go to the return totals, and all other non-damaged rows
                            // go to the order totals.
                            if(item.getString("type").equalsIgnoreCase("return") || item.getString("type").equalsIgnoreCase("damaged")) {
                                if (item.getString("type").equalsIgnoreCase("return")) {
                                    returnuntotal += base_nettotal;
                                    returntotal += nettotal;
                                    returntaxamt += taxamount;
                                }

                            }else {

                                untotal += base_nettotal;
                                total += nettotal;
                                taxamt += taxamount;
                            }

                        }else{
                            item.put("price_subtotal", 0);
                            item.put("price_tax", 0);
                            item.put("price_total", 0);
                            item.put("tax_details","");
                        }

                    }else{
                        item.put("price_subtotal", 0);
                        item.put("price_tax", 0);
                        item.put("price_total", 0);
                        item.put("tax_details","");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // scheme_id picks the order-level scheme whose code names the discount line below.
            OEDataRow qpsM2O=new SaleSchemeDB(context).select(scheme_id);

            if(cart_tax_holder!=null) {
                cart_tax_holder.removeAllViews();

                if(qps_discounts.size()>0){
                    Iterator qps_discount_itr = qps_discounts.entrySet().iterator();
                    while (qps_discount_itr.hasNext()) {
                        Map.Entry pair = (Map.Entry) qps_discount_itr.next();
                        double t_amount = (double) pair.getValue();
                        t_amount=t_amount*-1;
                        AddPriceComponent(cart_tax_holder, pair.getKey() + " :", t_amount);
                    }

                }
                untotal=MathHelper.round(untotal,2);
                // If the rows give no positive untaxed total but subtotal is positive, the
                // subtotal field is shown instead.
                if(untotal<=0&&subtotal>0)
                    untotal=subtotal;
                AddPriceComponent(cart_tax_holder, "Subtotal :", untotal);
                if(vps_discount>0){
                    String vpsName="Discount :";
                    if(qpsM2O!=null&&qpsM2O.hasField("code"))
                        vpsName=qpsM2O.getString("code")+" Discount :";

                    AddPriceComponent(cart_tax_holder, vpsName, vps_discount*-1);
                }

                if (taxes.size() > 0) {
                    orderTaxObj=new JSONObject();
                    Iterator it = taxes.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        double t_amount = (double) pair.getValue();
                        t_amount=MathHelper.round(t_amount,2);
                        // Taxes that round to zero are left out of both the view and orderTaxObj.
                        if(t_amount!=0) {
                            AddPriceComponent(cart_tax_holder, pair.getKey() + " :", t_amount);
                            orderTaxObj.put(pair.getKey().toString(), t_amount);
                        }
                    }
                }
            }

            if(cart_return_tax_holder!=null) {
                cart_return_tax_holder.removeAllViews();

                if(return_qps_discounts.size()>0){
                    Iterator qps_discount_itr = return_qps_discounts.entrySet().iterator();
                    while (qps_discount_itr.hasNext()) {
                        Map.Entry pair = (Map.Entry) qps_discount_itr.next();
                        double t_amount = (double) pair.getValue();
                        t_amount=t_amount*-1;
                        AddPriceComponent(cart_return_tax_holder, pair.getKey() + " :", t_amount);
                    }
                }

                returnuntotal=MathHelper.round(returnuntotal,2);
                // Same fallback for returns, using returnsubtotal.
                if(returnuntotal<=0&&returnsubtotal>0)
                    returnuntotal=returnsubtotal;
                AddPriceComponent(cart_return_tax_holder, "Subtotal :", returnuntotal);

                if (return_taxes.size() > 0) {
                    // When the return holder exists and returns carry taxes, orderTaxObj is
                    // replaced with the return taxes.
                    orderTaxObj=new JSONObject();
                    Iterator it = return_taxes.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        double t_amount = (double) pair.getValue();
                        t_amount=MathHelper.round(t_amount,2);
                        if(t_amount!=0) {
                            AddPriceComponent(cart_return_tax_holder, pair.getKey() + " :", t_amount);
                            orderTaxObj.put(pair.getKey().toString(), t_amount);
                        }
                    }
                }
            }

            try {

                double totalVolume = 0.0;
                double totalWeight = 0.0;
                double totalMeasure = 0.0;

                // Volume, weight and measure are per-unit values from "others" multiplied by
                // quantity. Return and damaged rows are counted too.
                for (OEDataRow item : cartItemList) {
                    if (item.hasField("others")) {

                        JSONObject jsonObject = item.getJSON("others");

                        if (jsonObject.has("volume")) {
                            totalVolume += jsonObject.getDouble("volume") * item.getDouble("product_uom_qty");

                        }

                        if (jsonObject.has("weight")) {
                            totalWeight += jsonObject.getDouble("weight") * item.getDouble("product_uom_qty");

                        }

                        if (jsonObject.has("unitMeasure")) {
                            totalMeasure += jsonObject.getDouble("unitMeasure") * item.getDouble("product_uom_qty");

                        }
                    }
                }

                boolean flagMeasure = ModulesConfig.IsInstalled("feature_card_rate", context);

                // When not editing, totals stored in the saved order's config_json replace the
                // computed ones. The measure is replaced only when feature_card_rate is on.
                if(!editmode){

                    OEDataRow poItem = poOrderDB.select(order_mid);

                    if (poItem != null && poItem.hasField("config_json")) {
                        JSONObject jsonObject = poItem.getJSON("config_json");

                        if(jsonObject.has("totalVolume")) {
                            totalVolume = jsonObject.getDouble("totalVolume");
                        }

                        if(jsonObject.has("totalWeight")) {
                            totalWeight = jsonObject.getDouble("totalWeight");
                        }

                        if(flagMeasure) {

                            if(jsonObject.has("totalMeasure")) {
                                totalMeasure = jsonObject.getDouble("totalMeasure");
                            }

                        }
                    }
                }
                if(totalVolume > 0.0) {
                    AddPriceComponent(cart_tax_holder,"Total Volume :", totalVolume);
                }

                if(totalWeight > 0.0) {
                    AddPriceComponent(cart_tax_holder,"Total Weight :", totalWeight);
                }

                if(totalMeasure > 0.0 && flagMeasure) {
                    AddPriceComponent(cart_tax_holder,"Total Measure :", totalMeasure);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // vps_discount reduces only the order total, not the untaxed or tax amounts. Example:
            // 1180.456 - 50 rounds to 1130.46.
            total = MathHelper.round(total-vps_discount,2);


            untotal=MathHelper.round(untotal,2);
            taxamt=MathHelper.round(taxamt,2);
            TotalAmount=total;
            this.TaxAmount = taxamt;
            this.UntaxedAmount = untotal;
            returnTotalAmount = returntotal;
            returnTaxAmount = returntaxamt;
            returnUntaxedAmount = returnuntotal;

            // The return summary holder is hidden after it has been filled.
            if(cart_return_tax_holder!=null)
                cart_return_tax_holder.setVisibility(View.GONE);

            if(label_totalprice!=null){
                label_totalprice.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(""+total));

                // The TCS row is handled only when the total is non-zero and the retailer's
                // tax_source is non-zero. With no tax_source at all, the layout is left as it was.
                // Example: a total of 1000 with tax_source 0.1 gives 1, and a total with TCS of
                // 1001.
                if(total!=0 && (!retailerObject.hasField("tax_source")  || (retailerObject.hasField("tax_source") && retailerObject.getDouble("tax_source") != 0d))) {

                    if(retailerObject.hasField("tax_source")) {

                        if(tcsLayout != null)
                            tcsLayout.setVisibility(View.VISIBLE);

                        double tcsValueFinal = (TotalAmount * retailerObject.getDouble("tax_source") / 100);

                        if(tcsValueFinal > 0.0) {
                            // A positive value is labelled TCS and a negative one TDS. At exactly
                            // zero the label is left unchanged.
                            this.tcsText.setText("TCS : ");
                        } else if(tcsValueFinal < 0.0) {
                            this.tcsText.setText("TDS : ");
                        }

                        this.tcsValue.setText(""+ MathHelper.round(tcsValueFinal+""));
                        this.totalWithTCS.setText(""+ MathHelper.round((TotalAmount + tcsValueFinal)+""));
                    }

                } else {
                    if(tcsLayout!=null)
                        tcsLayout.setVisibility(View.GONE);
                }
            }
            if(label_returntotalprice!=null){
                // Return totals are shown as absolute values in the return colour.
                label_returntotalprice.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(""+(Math.abs(returntotal))));
                label_returntotalprice.setTextColor(context.getResources().getColor(R.color.pinkProgress));

                if(returntotal!=0 && (!retailerObject.hasField("tax_source")  || (retailerObject.hasField("tax_source") && retailerObject.getDouble("tax_source") != 0d))) {

                    // Return TCS is only shown with feature_calculate_tcs_return. Here a negative
                    // value is labelled TCS and a positive one TDS.
                    if(ModulesConfig.IsInstalled("feature_calculate_tcs_return",context) && retailerObject.hasField("tax_source")) {

                            returnTcsLayout.setVisibility(View.VISIBLE);

                            double tcsValueFinal = (returnTotalAmount * retailerObject.getDouble("tax_source") / 100);

                            if(tcsValueFinal < 0) {
                                returnTcsText.setText("TCS : ");
                            } else if(tcsValueFinal > 0) {
                                returnTcsText.setText("TDS : ");
                            }

                            returnTcsValue.setText(""+MathHelper.round(tcsValueFinal+""));
                            returnTotalWithTCS.setText(""+ MathHelper.round(Math.abs(returnTotalAmount + tcsValueFinal)+""));
                    } else {

                        returnTcsLayout.setVisibility(View.GONE);
                        returnTotalWithTCS.setText(""+ MathHelper.round(Math.abs(returnTotalAmount)+""));
                    }
                } else {
                    returnTcsLayout.setVisibility(View.GONE);
                }
            }

            // Runs only after every total field has been set.
            if(calculateVps){
                ComputeVPS(qpsM2O);
            }

            CalculateGreenCall();


            return "";
        } catch (Exception e) {
            e.printStackTrace();
            aLog.performLogging("Calculate All Taxes","Error : " + e.getMessage() + " : "
                    + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }

        return "";
    }

}
