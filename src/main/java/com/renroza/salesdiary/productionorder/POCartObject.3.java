package com.renroza.salesdiary.productionorder;

import android.content.Context;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.combo_cart.ComboCartPopup;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public class POCartObject {
    public static final BaseLogger aLog;
    public Context context = null;
    public List<OEDataRow> cartItemList = new ArrayList<>();
    public double TotalAmount = 0d;
    public int TotalItemCount = 0;
    public String comments;
    boolean feature_stock_restrict = false;


    public static void updateOutstanding(Context context,double amount,int partner_id,int supplier_id)
    {
        try{
            double outstanding = 0.0d;

            // Only an existing balance row for this partner and supplier is changed. If there is
            // none, the amount is not recorded anywhere, and any failure is only printed.
            List<OEDataRow> balanceRecord = new CustomerSupplierBalanceDB(context).selectRaw(String.format("partner_id = %s and supplier_id = %s", partner_id,supplier_id));
            if(balanceRecord != null && balanceRecord.size() >0)
                if(balanceRecord.get(0).hasField("balance"))
                    outstanding = balanceRecord.get(0).getDouble("balance");

            // A row without a balance field counts as zero, so the amount becomes the new balance.
            outstanding = outstanding +amount;
            if(balanceRecord != null && balanceRecord.size() >0){
                OEValues values = new OEValues();
                values.put("balance", outstanding);

                new CustomerSupplierBalanceDB(context).update(values, balanceRecord.get(0).getInt("id"), null);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void DisplayCart(String comments, Callable<String> onDismiss)
    {
        try {
            this.comments = comments;
            ComboCartPopup cartPopup = ComboCartPopup.getInstance(context);
            cartPopup.setCartDismissAction(onDismiss);
            cartPopup.show();

        }catch (Exception ex){
            aLog.performLogging("Display Cart","Error : " + ex.getMessage() + " : " + ex.getStackTrace()[0].getMethodName() + " : " + ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            BaseFragment.ShowAlertDialog(context,"Error displaying cart","Kindly exit and restart the application or Contact support team.");
            ex.printStackTrace();
        }
    }

    public void ComputeTotal(){
        try {

            double tot = 0.0d;
            int item_count = 0;
            if(cartItemList.size() > 0){
                double schemeDiscount = 0.0d;
                double discountAmount = 0.0d;
                // Only rows of type normal with a nonzero quantity add to the total and the item
                // count. Other types are ignored here.
                for (OEDataRow row : cartItemList ) {
                    if (row.hasField("type"))
                    {
                        if (row.getString("type").equalsIgnoreCase("normal")) {
                            if (row.hasField("product_uom_qty") && row.getInt("product_uom_qty") != 0) {
                                discountAmount = 0.0d;
                                if (row.hasField("discount"))
                                    discountAmount = row.getInt("product_uom_qty") * ((row.getDouble("price_unit") * row.getDouble("discount")) / 100.0d);

                                schemeDiscount = 0.0d;
                                if (row.hasField("scheme_discount"))
                                    schemeDiscount = row.getDouble("scheme_discount");

                                // Percent discount applies to price_unit only, fixed_cost is not
                                // discounted, and scheme_discount is taken off the whole line
                                // once. Example: price 100, fixed 10, qty 2, discount 5 gives 220
                                // - 10 - scheme_discount.
                                tot +=( (row.getDouble("price_unit") + row.getDouble("fixed_cost"))* row.getInt("product_uom_qty")) - discountAmount - schemeDiscount;

                                if (row.getInt("product_uom_qty") != 0 && row.getString("type").equalsIgnoreCase("normal"))
                                    item_count++;
                            }
                        }
                    }
                }
            }
            // On an exception this is not reached, so both totals keep their previous values.
            TotalAmount = MathHelper.round(tot,2);
            TotalItemCount = item_count;
        }catch (Exception ex){
            ex.printStackTrace();
            aLog.performLogging("Compute Price","Error : " + ex.getMessage() + " : " + ex.getStackTrace()[0].getMethodName() + " : " + ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            comments = "Compute Price";
        }
    }

    /**
     * Returns an empty string when the quantity may be added. Any other text, including the
     * failure text, means reject.
     */
    private String PerformStockCheck(String type, int qty, OEDataRow product_data, int product_id) {
        try {
            String message = "";
            if (!feature_stock_restrict) {
            } else if (type.equalsIgnoreCase("return")){
            } else {
                ProductUomDB uomDB = new ProductUomDB(context);

                // The requested qty is added as given, while cart quantities are scaled by
                // factor_inv of the product's uom. Example: qty 2 plus 3 in the cart with
                // factor_inv 12 gives 38.
                float count = (float) qty;
                for (OEDataRow cartItemRow : cartItemList) {
                    if (product_data.getInt("id").equals(cartItemRow.getInt("product_id"))) {
                        if (!cartItemRow.getString("type").equalsIgnoreCase("return")){
                            OEDataRow uomDetail = uomDB.select(product_data.getM2ORecord("uom_id").getID());
                            count += (cartItemRow.getInt("product_uom_qty") * uomDetail.getFloat("factor_inv"));
                        }
                    }
                }

                if (count > product_data.getInt("avail_qty")){
                    message = "Available stock of " + product_data.getString("name") + " is only ";
                    // Available stock is shown in the default uom, rounded to a whole number.
                    message = message + Math.round(product_data.getInt("avail_qty") / product_data.getFloat("factor_inv"));
                    message = message + " " + product_data.getString("default_uom_name");
                }
            }
            return message;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Failed to add product to cart!!!";
        }
    }

    /**
     * This method will return scheme product in cart.
     * @param type Type of product
     * @param product_id Product id
     * @param product_uom Product uom id
     * @param scheme_id Scheme id
     * @param FOC_product_id FOC product id
     * @return the matching cart row, or null if none matches
     */
    private OEDataRow promoProductInCart(String type, int product_id, int product_uom, int scheme_id, int FOC_product_id) {
        // All five fields must match, type ignoring case. A row missing any of them never matches,
        // and the first match wins.
        for (OEDataRow cartItemRow : cartItemList) {
            if (cartItemRow.hasField("type") && cartItemRow.getString("type").equalsIgnoreCase(type) &&
                    cartItemRow.getInt("product_id").equals(product_id) &&
                    cartItemRow.hasField("scheme_id") && cartItemRow.getInt("scheme_id") == scheme_id &&
                    cartItemRow.hasField("product_uom") && cartItemRow.getInt("product_uom") == product_uom &&
                    cartItemRow.hasField("foc_product_id") && cartItemRow.getInt("foc_product_id") == FOC_product_id) {
                return cartItemRow;
            }
        }
        return null;
    }

    public void RecomputePricing(boolean isRegular)
    {
        // The cash discount and tax steps run after the total is recomputed.
        ComputeTotal();
        updateCashDiscountPrices();
        CalculateAllTaxes(isRegular);
    }

}
