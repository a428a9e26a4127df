package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.bixolon.PrintBixolonData;
import com.renroza.salesdiary.escposprinter.PrintThermalData;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.print.BillOfSupplyPrintWebView;
import com.renroza.salesdiary.print.CustomPrintWebview;
import com.renroza.salesdiary.print.PrintWebView;
import com.renroza.salesdiary.print.ThermalBluetooth;
import com.renroza.salesdiary.print.ThermalPrint;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Cart state for one order: lines, totals, pricelist and cash discount, applied scheme and green
 * call targets. It also routes printing of the saved order to the chosen output.
 */
public class POCartObject {

    public Context context=null ;
    /**
     * Guards ComputeVPS so the scheme lookup runs at most once after a scheme is found.
     */
    boolean vpsApplied = false;

    public String partner_name="";
    public List<OEDataRow> cartItemList=new ArrayList<>();

    public boolean editmode =false;
    public double TotalAmount=0;
    public int TotalItemCount=0;
    public int pricelist_id=0;
    public int scheme_id=0;
    OEDataRow pricelist_row;
    public boolean allowCashDiscount=false;
    public boolean CashDiscountApplied=false;

    /**
     * Target bill value and line count for this retailer, compared against TotalAmount and
     * TotalItemCount by CalculateGreenCall.
     */
    public double retailer_abv=0;
    public double retailer_als=0;

    public boolean check_greencall=false;
    public LinearLayout greencall_layout=null;
    public LinearLayout layoutAppliedSaleScheme;

    /**
     * Runs the auto-apply step first, so scheme_id is read only after that call. vpsApplied
     * becomes true whenever scheme_id is non-zero, even if no mapping row carries a value, so
     * later calls do nothing. If scheme_id is still 0, the next call tries again.
     */
    public void ComputeVPS(OEDataRow scheme_res ){
        if (!vpsApplied){
            try {
                autoApplyVPSScheme(vpsSchemes);

                if (scheme_id!=0){
                    SchemeProductMappingDB schemeProductMappingDB = new SchemeProductMappingDB(context);
                    // Only the first mapped row is used; extra rows for the same scheme are
                    // ignored.
                    List<OEDataRow> mappedScheme = schemeProductMappingDB.selectRaw("scheme_id = "+scheme_id);
                    if (mappedScheme.size() > 0 && mappedScheme.get(0).hasField("value")) {
                        // When the caller passes null, the row loaded here is bound to the local
                        // parameter only. The caller's variable does not see the measure_type and
                        // vps_amount written below.
                        if (scheme_res==null){
                            SaleSchemeDB saleSchemeDB = new SaleSchemeDB(context);
                            OEDataRow scheme_row=saleSchemeDB.select(scheme_id);
                            scheme_res = scheme_row;
                        }
                        if (mappedScheme.get(0).hasField("measure_type")) {
                            scheme_res.put("measure_type", mappedScheme.get(0).getString("measure_type"));
                        }
                        scheme_res.put("vps_amount", mappedScheme.get(0).getDouble("value"));
                    }
                    vpsApplied = true;
                }
                if(layoutAppliedSaleScheme!=null && vpsApplied) {
                    layoutAppliedSaleScheme.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                // Any failure is only logged; vpsApplied keeps whatever value it had when the
                // exception was thrown.
                e.printStackTrace();
            }
        }
    }


    /**
     * Adds one label/amount row to summary_part. Both columns have weight 1, so they split the
     * width equally. The amount is rounded to 2 places; a null Value throws on unboxing.
     */
    private void AddPriceComponent(LinearLayout summary_part,String label,Double Value){
        LinearLayout priceTag=new LinearLayout(context);
        priceTag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT ));
        priceTag.setGravity(Gravity.CENTER);

        TextView amtlbl=new TextView(context);
        amtlbl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        amtlbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        amtlbl.setTextColor(context.getResources().getColor(R.color.greysubheading));
        amtlbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        amtlbl.setText(label);

        TextView amtvalue=new TextView(context);
        amtvalue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        amtvalue.setGravity(Gravity.CENTER);
        amtvalue.setTextColor(context.getResources().getColor(R.color.greysubheading));
        amtvalue.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        amtvalue.setText(MainActivity.currency_symbol + " "+MathHelper.round(Value,2).doubleValue());
        // Only a strictly positive amount is green; zero and negatives show pink.
        if (Value > 0) {
            amtvalue.setTextColor(context.getResources().getColor(R.color.textColorGreen));
        }else{
            amtvalue.setTextColor(context.getResources().getColor(R.color.colorPink));
        }

        priceTag.addView(amtlbl);
        priceTag.addView(amtvalue);
        summary_part.addView(priceTag);
    }
    /**
     * Does nothing without greencall_layout. When check_greencall is false the layout is hidden
     * and no figures are filled in.
     */
    public void CalculateGreenCall(){
        if(greencall_layout!=null) {

            LinearLayout greencall_achieved = (LinearLayout) greencall_layout.findViewById(R.id.greencall_achieved);
            LinearLayout greencall_failed = (LinearLayout) greencall_layout.findViewById(R.id.greencall_failed);
            ImageView greencall_cart_img=(ImageView)greencall_layout.findViewById(R.id.greencall_cart_img);
            TextView greencall_total_price=(TextView)greencall_layout.findViewById(R.id.greencall_total_price);
            TextView greencall_total_items=(TextView)greencall_layout.findViewById(R.id.greencall_total_items);
            TextView greencall_description=(TextView)greencall_layout.findViewById(R.id.greencall_description);
            TextView greencall_avg_value=(TextView)greencall_layout.findViewById(R.id.greencall_avg_value);
            TextView greencall_avg_items=(TextView)greencall_layout.findViewById(R.id.greencall_avg_items);

            if(check_greencall) {
                greencall_layout.setVisibility(View.VISIBLE);
            }else{
                greencall_layout.setVisibility(View.GONE);
            }
            if(check_greencall){
                greencall_avg_items.setText(""+MathHelper.round(retailer_als,2).intValue());
                greencall_avg_value.setText(""+MathHelper.round(retailer_abv,2).intValue());
                greencall_total_items.setText(TotalItemCount+" items");
                greencall_total_price.setText(MainActivity.currency_symbol + " "+TotalAmount);
                // Remaining amount to reach the target bill value, kept as an int. Example:
                // retailer_abv 1500, TotalAmount 1200 gives 300.
                int green_amt=MathHelper.round((retailer_abv-TotalAmount),2).intValue();
                // Remaining line count. Example: retailer_als 7.4 and 5 items gives "2.4", which
                // roundUP turns into an int.
                int green_items=MathHelper.roundUP(String.valueOf((retailer_als-TotalItemCount)));
                // Achieved only when both shortfalls are zero or below. Reaching just one still
                // shows the failed panel, with that figure coloured green.
                if(green_amt<=0 && green_items<=0){
                    greencall_cart_img.setColorFilter(context.getResources().getColor(R.color.colorGreen));
                    greencall_total_price.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    greencall_total_items.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    greencall_achieved.setVisibility(View.VISIBLE);
                    greencall_failed.setVisibility(View.GONE);
                }else{
                    greencall_failed.setVisibility(View.VISIBLE);
                    greencall_achieved.setVisibility(View.GONE);
                    greencall_cart_img.setColorFilter(context.getResources().getColor(R.color.colorYellow));
                    // Built as HTML because the counts are wrapped in font tags. Html.fromHtml is
                    // needed for them to render as colour rather than literal text.
                    String description="";
                    /*-----------------Green call description calculation------------*/
                    if(green_items<=0){
                        greencall_total_items.setTextColor(context.getResources().getColor(R.color.colorGreen));
                        description="Add ";
                    }else{
                        greencall_total_items.setTextColor(context.getResources().getColor(R.color.colorYellow));
                        description="Add <font color=#41718c>"+MathHelper.roundUP(""+green_items)+"</font> more ";
                    }
                    if(green_amt<=0){
                        greencall_total_price.setTextColor(context.getResources().getColor(R.color.colorGreen));
                        description+="items ";
                    }else{
                        greencall_total_price.setTextColor(context.getResources().getColor(R.color.colorYellow));
                        description+="items worth <font color=#41718c>"+green_amt+"</font> ";
                    }
                    description+="for GREEN CALL";
                    greencall_description.setText(Html.fromHtml(description));
                }
            }
        }
    }
    /**
     * Percentage, not an amount: 5 means 5% off reference_price. It is set by setupPricelist.
     */
    double CashDiscountPercentage=0;
    /**
     * Recomputes price_unit for every "normal" line with a non-zero quantity. Each price always
     * starts again from reference_price, so repeated calls never stack the discount. Turning the
     * discount off restores reference_price. Example: reference 200 at 5% gives 190.
     */
    public void updateCashDiscountPrices(){
        for (OEDataRow item:cartItemList){
            try {
                if(item.hasField("type") && item.getString("type").equalsIgnoreCase("normal")){
                    if(item.hasField("product_uom_qty") && item.getInt("product_uom_qty")!=0){

                        Double PriceUnit=item.getDouble("reference_price");


                        if(CashDiscountApplied){
                            PriceUnit=item.getDouble("reference_price")-(CashDiscountPercentage*item.getDouble("reference_price")/100);
                            item.put("price_unit",PriceUnit);
                        }else{
                            item.put("price_unit",PriceUnit);
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * An id of 0 or less, a missing row or an inactive pricelist is ignored, and the previous
     * pricelist stays in place.
     */
    public void setupPricelist(int pricelist_id) throws Exception{
        if (pricelist_id>0){
            PricelistDB pricelistDB=new PricelistDB(context);
            OEDataRow pricelist_row=pricelistDB.select(pricelist_id);
            if (pricelist_row!=null){
                if(pricelist_row.hasField("active") && pricelist_row.getBoolean("active")){
                    this.pricelist_id=pricelist_id;
                    this.pricelist_row=pricelist_row ;

                    // Outside edit mode this only switches the discount on. A pricelist without a
                    // positive cash_discount_amt leaves allowCashDiscount and the percentage as
                    // they were.
                    if(!editmode) {

                        if (pricelist_row.hasField("cash_discount") && pricelist_row.getBoolean("cash_discount") && pricelist_row.hasField("cash_discount_amt") && pricelist_row.getDouble("cash_discount_amt")>0) {
                            allowCashDiscount = true;
                            this.CashDiscountPercentage=pricelist_row.getDouble("cash_discount_amt");
                        }
                    }else{
                        allowCashDiscount = false;
                        this.CashDiscountPercentage=0;
                    }
                }
            }
        }
    }

    public String order_mid="";

    public double UntaxedAmount;

    private static POCartObject singleCartInstance;
    public double returnUntaxedAmount;
    public HashMap<String, List<OEDataRow>> vpsSchemes;

    int selectedTemplateID;
    private double TaxAmount;

    /**
     * TreeMaps, so tax and discount lines iterate in key order.
     */
    TreeMap<String, Double> taxes=new TreeMap<String, Double>();
    TreeMap<String, Double> return_taxes=new TreeMap<String, Double>();
    TreeMap<String, Double> qps_discounts=new TreeMap<>();
    double vps_discount=0;

    public static PrintThermalData printThermalData;
    public static  ThermalPrint thermalPrint;
 public static PrintBixolonData bixolonPrinter;

    /**
     * Reads type and partner_id from the static singleCartInstance rather than this object, so
     * that instance must be set before printing. Every failure is caught and only logged.
     */
    public void PrintOrder(String print_part,String order_category,String res_model,int which,String code,String ledger_name,String Footer,String Orderref,Date mDate){
        try {
            String username = new AppScope(context).User().getUsername();
        // Cleared first so a printer object from an earlier print is never reused. bixolonPrinter
        // is not cleared here.
        printThermalData = null;
        thermalPrint=null;

        boolean returnOrder=false;
            OEDataRow orderRow=null;
            // The type letter selects which order table to read. Any other letter leaves orderRow
            // null, and the order is then treated as not a return.
            if(singleCartInstance.type.equalsIgnoreCase("S")){
                OrdersDB ordersDB=new OrdersDB(context);
               orderRow=ordersDB.select(order_mid);
            }else if(singleCartInstance.type.equalsIgnoreCase("P")){
                PrimaryOrdersDB primaryOrdersDB=new PrimaryOrdersDB(context);
                orderRow=primaryOrdersDB.select(order_mid);
            }else if(singleCartInstance.type.equalsIgnoreCase("T")){
                TertiaryOrdersDB tertiaryOrdersDB=new TertiaryOrdersDB(context);
                orderRow=tertiaryOrdersDB.select(order_mid);
            }else if(singleCartInstance.type.equalsIgnoreCase("M")){
                ProductionOrdersDB productionOrdersDB=new ProductionOrdersDB(context);
                orderRow=productionOrdersDB.select(order_mid);
            }
            // return orders are printed with their own untaxed amount and taxes
            if(orderRow!=null && orderRow.getString("order_type").equalsIgnoreCase("return")){
                  returnOrder=true;
            }

            //print default view
            if (print_part.equalsIgnoreCase("android")) {
            // Return orders use returnUntaxedAmount and return_taxes only in the android (S/T/M),
            // custom and bill_of_supply outputs. The P branch and every thermal, share, usb and
            // tcp output always use UntaxedAmount and taxes.
            if (singleCartInstance.type.equalsIgnoreCase("S") || singleCartInstance.type.equalsIgnoreCase("T")
                    || singleCartInstance.type.equalsIgnoreCase("M")) {

        PrintWebView sale_view = new PrintWebView(this.getProductList(), username, this.partner_name, mDate,
                this.order_mid, 0, this.context, singleCartInstance.type,Orderref,
                String.valueOf(returnOrder ? this.returnUntaxedAmount : this.UntaxedAmount), returnOrder ? this.return_taxes : this.taxes,
                order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount);
        new AppScope(context).main().startChildFragment(sale_view, null,true);
    }
    else if (singleCartInstance.type.equalsIgnoreCase("P")) {
        // For P orders the partner_id is passed in the slot where the other types pass which.
        PrintWebView primaryorder_webview = new PrintWebView(getProductList(), username, partner_name, mDate, order_mid,
                0, context, singleCartInstance.type,Orderref,
                String.valueOf(this.UntaxedAmount), this.taxes,
                order_category, res_model, singleCartInstance.partner_id,code,ledger_name,Footer,qps_discounts,vps_discount);
        new AppScope(context).main().startChildFragment(primaryorder_webview, null,true);

    }

} else if (print_part.equalsIgnoreCase("custom")){


            ShareTemplateDB sharetemplate=new ShareTemplateDB(context);
            List<OEDataRow> list=null;
            list=sharetemplate.selectRaw("type = 'Secondary Print PDF'");
            // Exactly one template is used directly. With several, the view is built with the
            // selectedTemplateID last stored on this object and the popup lets the user choose.
            // With none, only a toast is shown.
            if(list.size()==1){
                selectedTemplateID=list.get(0).getInt("id");
                CustomPrintWebview custom_view = new CustomPrintWebview(this.getProductList(), username, this.partner_name, mDate,
                        this.order_mid, 0, this.context, singleCartInstance.type, Orderref,
                        String.valueOf(returnOrder?returnUntaxedAmount:this.UntaxedAmount), returnOrder ? this.return_taxes : this.taxes,
                        order_category, res_model, which, code, ledger_name, Footer,qps_discounts,vps_discount,selectedTemplateID);
                new AppScope(context).main().startChildFragment(custom_view, null,true);

            }else if(list.size()>1){
                CustomPrintWebview custom_view = new CustomPrintWebview(this.getProductList(), username, this.partner_name, mDate,
                        this.order_mid, 0, this.context, singleCartInstance.type, Orderref,
                        String.valueOf(returnOrder?returnUntaxedAmount:this.UntaxedAmount), returnOrder?this.return_taxes : this.taxes,
                        order_category, res_model, which, code, ledger_name, Footer,qps_discounts,vps_discount,selectedTemplateID);
                shareCustomTemplatePopup(this.context, "custom",list,custom_view);
            }else{
                Toast.makeText(context,"No Templates found. Kindly configure a template.",Toast.LENGTH_SHORT).show();
            }


        }else if (print_part.equalsIgnoreCase("share")){
            if (singleCartInstance.type.equalsIgnoreCase("S")){
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal",Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"share");

             thermalPrint = new ThermalPrint(this.getProductList(), username, this.partner_name, mDate,this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S");

                ShareTemplateDB sharetemplate=new ShareTemplateDB(context);
                List<OEDataRow> list = sharetemplate.selectRaw("type = 'Secondary POS Print'");
                // A single template that has a printer field prints with that template id.
                if(list.size()==1 && list.get(0).hasField("printer")){
                    printThermalData.printCustom(list.get(0).getInt("id"));
                }else if (list.size()>1){
                    sharePopup(this.context, printThermalData,thermalPrint,print_part);
                }else{
                    printThermalData.printCustom(list.get(0).getInt("id"));
                }
            }else{
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(UntaxedAmount), this.taxes,
                        order_category, res_model, singleCartInstance.partner_id,code,ledger_name,Footer,qps_discounts,vps_discount,"P",String.valueOf(this.TaxAmount),"share");
                printThermalData.print();
            }
        }else if(print_part.equalsIgnoreCase("bill_of_supply")){
            BillOfSupplyPrintWebView bill_of_supply_view = new BillOfSupplyPrintWebView(this.getProductList(), username, this.partner_name, mDate,
                    this.order_mid, 0, this.context, singleCartInstance.type,Orderref,
                    String.valueOf(returnOrder?returnUntaxedAmount:this.UntaxedAmount), returnOrder ? this.return_taxes : this.taxes,
                    order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount);
            new AppScope(context).main().startChildFragment(bill_of_supply_view, null,true);
        } else if (print_part.equalsIgnoreCase("thermal")){

            if (singleCartInstance.type.equalsIgnoreCase("S")){

                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"thermal");

             thermalPrint = new ThermalPrint(this.getProductList(), username, this.partner_name, mDate,this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S");

                 bixolonPrinter = new PrintBixolonData(this.getProductList(), username, this.partner_name, mDate,this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"thermal");

                // The template's printer field picks Bixolon, ESCPOS or the default Bluetooth
                // path.
                ShareTemplateDB sharetemplate=new ShareTemplateDB(context);
                List<OEDataRow> list = sharetemplate.selectRaw("type = 'Secondary POS Print'");
                if(list.size()==1 && list.get(0).hasField("printer") && list.get(0).getString("printer").equalsIgnoreCase("Bixolon")){
                    bixolonPrinter.printCustom(list.get(0).getInt("id"));
                }else if(list.size()==1 && list.get(0).hasField("printer") && list.get(0).getString("printer").equalsIgnoreCase("ESCPOS")){
                    printThermalData.printCustom(list.get(0).getInt("id"));
                }else if(list.size()==1 && list.get(0).hasField("printer") && list.get(0).getString("printer").equalsIgnoreCase("Default")){
                    // The default printer prints straight away only when already connected;
                    // otherwise the selection popup is shown with the template id.
                    if(thermalPrint.isConnect) {
                        thermalPrint.printCustom(list.get(0).getInt("id"));
                    }
                    else{

                        ThermalBluetooth.showPrinterSelectionPopup(context,thermalPrint,list.get(0).getInt("id"));
                    }

                }else if (list.size()>1){
                    sharePopup(this.context, printThermalData,thermalPrint,print_part);
                }else{
                    // Reached with no template, several handled above, or a single template whose
                    // printer is none of the three names. It prints without a template, or opens
                    // the selection popup with id 0.
                    if(ThermalPrint.isConnect) {
                        thermalPrint.print();
                    }
                    else{
                        ThermalBluetooth.showPrinterSelectionPopup(context,thermalPrint,0);
                    }

                }
            }else{
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(UntaxedAmount), this.taxes,
                        order_category, res_model, singleCartInstance.partner_id,code,ledger_name,Footer,qps_discounts,vps_discount,"P",String.valueOf(this.TaxAmount),"thermal");
                printThermalData.print();
            }
        }else if (print_part.equalsIgnoreCase("usb")){

            // Only S orders use the "usb" mode here; other types build the object with "thermal".
            if (singleCartInstance.type.equalsIgnoreCase("S")){
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "usb", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"usb");
                ShareTemplateDB sharetemplate=new ShareTemplateDB(context);
                List<OEDataRow> list = sharetemplate.selectRaw("type = 'Secondary POS Print'");
                if(list.size()==1){
                    printThermalData.printCustom(list.get(0).getInt("id"));
                }else if (list.size()>1){
                    sharePopup(this.context, printThermalData,thermalPrint,print_part);
                }else{
                    printThermalData.print();
                }
            }else{
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(UntaxedAmount), this.taxes,
                        order_category, res_model, singleCartInstance.partner_id,code,ledger_name,Footer,qps_discounts,vps_discount,"P",String.valueOf(this.TaxAmount),"thermal");
                printThermalData.print();
            }
         }
            else if (print_part.equalsIgnoreCase("tcp")){
           if (singleCartInstance.type.equalsIgnoreCase("S")){
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"tcp");
            }else{
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(UntaxedAmount), this.taxes,
                        order_category, res_model, singleCartInstance.partner_id,code,ledger_name,Footer,qps_discounts,vps_discount,"P",String.valueOf(this.TaxAmount),"tcp");
            }
            // tcp always goes through the popup. thermalPrint is still null here because it was
            // cleared at the start and this branch never builds one.
            sharePopup(this.context, printThermalData,thermalPrint,print_part);
        }
        else{
        // Any print_part not matched above only shows this alert.
        BaseFragment.ShowAlertDialog(context,"Error","Printer not Found Please Check Your connectivity");
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
