package com.renroza.salesdiary.combo_cart;

import android.os.Bundle;
import android.widget.EditText;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import in.renroza.base.orm.OEDataRow;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryComboProductSelector extends BaseTabLayoutFragment{
    private OEGroup addedToCart = null;
    private int distributor_id;
    EditText lastItem;
    int scheme_id = 0;

    ComboCartObject cart;
    private boolean feature_secondary_product_credit_days = false;
    boolean order_edit_mode = false;

    private Bundle bundle;

    /**
     * Adds, updates or removes one cart line for a product. A quantity of zero or less takes the
     * removal branch. Only the "sample" type marks the line as a redemption.
     */
    public void AddItemtoCart(String type, final OEDataRow row, Float price, int productUomId, int quantity, Float discount, int schemeId, int foc_ordered_qty, int primary_sale_order_line, int reason_id, String note, float scheme_discount) {
        int secondary_distributor_id = 0;
        if(row.hasField("distributor_id"))
            if(row.getInt("distributor_id")>0)
                secondary_distributor_id = row.getInt("distributor_id");

        boolean redemption_task = false;
        if(type.equalsIgnoreCase("sample"))
            redemption_task = true;

        // unknown line types are treated as normal sales
        if (!(type.equalsIgnoreCase("sample") || type.equalsIgnoreCase("normal") || type.equalsIgnoreCase("return") || type.equalsIgnoreCase("damaged"))) {
            type = "normal";
        }
        // The lookup uses the type after normalising. The same product with another type, UOM,
        // price, distributor or scheme is a separate line.
        OEDataRow productInstance = productInCart(type, row.getInt("id"), productUomId, price, secondary_distributor_id, schemeId);

        if(type.equalsIgnoreCase("normal")){
            if (bundle != null && bundle.containsKey("payment_mode")) {
                if (bundle.getString("payment_mode") != null) {
                    if (((bundle.getString("payment_mode").toLowerCase().contains("credit")) && (feature_secondary_product_credit_days))) {
                        // The first product checked under credit payment fixes the cart's credit
                        // days. A product without credit_days fixes them at 0.
                        if (cart.productCreditDays == null) {
                            if (row.hasField("credit_days")) {
                                cart.productCreditDays = row.getInt("credit_days");
                            } else {
                                cart.productCreditDays = 0;
                            }
                        }
                        int product_credit_days = 0;
                        if (row.hasField("credit_days")) {
                            product_credit_days = row.getInt("credit_days");
                        }

                        // A mismatch rejects the add before the cart is touched. sale_val and the
                        // last edited field are reset to 0, so the entry does not look accepted.
                        // Removals (quantity 0) are never blocked.
                        if (quantity > 0 && product_credit_days != cart.productCreditDays) {
                            row.put("sale_val", 0);
                            if (lastItem != null) {
                                lastItem.setText("0");
                            }
                            BaseFragment.ShowAlertDialog(mContext, "Can not add this product.", "The credit days do not match with other products in cart. \n \n You can add only products with credit days of : " + cart.productCreditDays);
                            return;
                        }
                    }
                }
            }
        }

        if (quantity > 0) {
            if (productInstance == null) {
                cart.AddProduct(row, price, productUomId, quantity, redemption_task, primary_sale_order_line, distributor_id, type, discount, schemeId, reason_id, note, scheme_discount);

            } else {
                // The free-of-charge quantity is stored as given. Only other lines of type return
                // are negated, e.g. a return of 3 is stored as -3.
                if (foc_ordered_qty > 0) {
                    productInstance.put("product_uom_qty", quantity);
                } else {
                    // returned quantities are stored as negative values
                    if (type.equalsIgnoreCase("return"))
                        quantity = quantity*-1;
                    productInstance.put("product_uom_qty", quantity);
                }

                if (discount > 0) {
                    productInstance.put("discount" , discount);
                }
                JSONObject others = new JSONObject();
                try {
                    double unitMeasure = 1.0;
                    if (row.hasField("attribute_json")) {
                        JSONObject attributes = new JSONObject(row.getString("attribute_json"));
                        if (attributes.has("Unit Measure")) {
                            unitMeasure = attributes.getDouble("Unit Measure");
                        }
                    }

                    // cardRate is a per-unit price: lst_price 120 with Unit Measure 12 gives 10.
                    // Any exception here is only logged, so others may be partly filled.
                    others.put("cardRate", row.getDouble("lst_price") / unitMeasure);
                    others.put("unitMeasure", unitMeasure);
                    others.put("custom_product", row.getBoolean("custom_product"));

                    if (row.hasField("updatedCardRate")) {
                        others.put("updatedCardRate", row.getDouble("updatedCardRate"));
                    }
                    if(row.hasField("uom_json")){
                        others.put("uom_json",row.getJSON("uom_json"));
                    }
                    if(row.hasField("added_from_reco")){
                        others.put("added_from_reco",row.getBoolean("added_from_reco"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    ProductsDB productsDB = new ProductsDB(mContext);
                    OEDataRow productRow = productsDB.select(row.getInt("id"));

                    ProductUomDB productUomDB = new ProductUomDB(mContext);
                    // From here, a failure other than JSONException is rethrown and aborts the
                    // whole add.
                    OEDataRow uomRow = productUomDB.select(productRow.getM2ORecord("uom_id").getID());
                    if (row.hasField("volume")) {
                        double product_volume = row.getDouble("volume");
                        if (productRow.hasField("uom_id")) {
                            // Volume is scaled only when the chosen UOM differs from the product's
                            // own UOM. Volume 6 with factor_inv 12 gives 0.5 per unit.
                            if (uomRow.getInt("id") != productUomId) {
                                if (uomRow.hasField("factor_inv")) {
                                    product_volume = product_volume/ uomRow.getInt("factor_inv");
                                }
                            }
                        }

                        others.put("volume", product_volume);
                    }
                    if (row.hasField("weight")) {
                        double product_weight = row.getDouble("weight");
                        if (productRow.hasField("uom_id") && (uomRow.getInt("id") != productUomId)) {
                            if (uomRow.hasField("factor_inv"))
                                product_weight = product_weight / uomRow.getInt("factor_inv");
                        }
                        others.put("weight", product_weight);
                    }

                    // base_price takes the first present field in this order: old_lst_price,
                    // orginal_prod_price, unit_price.
                    if (row.hasField("old_lst_price")) {
                        others.put("base_price", row.getDouble("old_lst_price"));
                    } else if (row.hasField("orginal_prod_price")) {
                        others.put("base_price", row.getDouble("orginal_prod_price"));
                    } else if(row.hasField("unit_price")){
                        others.put("base_price", row.getDouble("unit_price"));
                    }

                    // With the UOM popup installed, base_price is replaced by the price per base
                    // unit. A price of 240 with factor_inv 12 gives 20.
                    if(ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)){
                        if (productRow.hasField("uom_id") && (uomRow.hasField("factor_inv"))) {
                            others.put("base_price", price/uomRow.getInt("factor_inv"));
                        }
                    }

                    if (row.hasField("orginal_prod_price")) {
                        others.put("original_price", row.getDouble("orginal_prod_price"));
                    }

                    if(row.hasField("t_mrp") && (row.getDouble("t_mrp") > 0)){
                        others.put("mrp", row.getDouble("t_mrp"));
                    } else if(row.hasField("pl_mrp") && (row.getDouble("pl_mrp") > 0)){
                        others.put("mrp", row.getDouble("pl_mrp"));
                    } else if (row.hasField("mrp") && (row.getDouble("mrp") > 0)) {
                        others.put("mrp", row.getDouble("mrp"));
                    }

                    if(row.hasField("extra_margin")){
                        others.put("extra_margin", row.getDouble("extra_margin"));
                    }
                    productInstance.put("others", others);
                    productInstance.put("price_unit", price);

                    // Without feature_mrp_discount only the discount is set. With it, price_unit
                    // also switches to the MRP, preferring a positive t_mrp. user_dis records the
                    // discount in both cases.
                    if (row.hasField("mrp_discount") && (row.getInt("mrp_discount") > 0)) {
                        if (!ModulesConfig.IsInstalled("feature_mrp_discount", mContext)) {
                            productInstance.put("discount", row.getDouble("mrp_discount"));
                        } else {
                            double mrp_price = (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) ? row.getDouble("t_mrp") : row.getDouble("mrp");
                            productInstance.put("discount", row.getDouble("mrp_discount"));
                            productInstance.put("price_unit", mrp_price);
                        }
                        productInstance.put("user_dis", row.getDouble("mrp_discount"));
                    }

                    // This runs after the MRP block, so an MRP price set there is also divided by
                    // factor_inv.
                    if(ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)){
                        if (productRow.hasField("uom_id") && (uomRow.hasField("factor_inv"))) {
                            float price_unit = productInstance.getFloat("price_unit");
                            productInstance.put("price_unit", price_unit/uomRow.getInt("factor_inv"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // These are written outside the try, so they are set even when a JSONException was
                // only logged.
                productInstance.put("scheme_discount", scheme_discount);
                productInstance.put("scheme_id", schemeId);
                productInstance.put("reason_id", reason_id);
            }
        } else {
            if (productInstance != null) {
                // In edit mode a line is kept with quantity 0 instead of being removed.
                if(order_edit_mode){
                    cart.cartItemList.get(cart.cartItemList.indexOf(productInstance)).put("product_uom_qty", 0);
                } else {
                    cart.cartItemList.remove(productInstance);
                    // Emptying the cart releases the credit-days lock, so the next product sets it
                    // again. This happens only outside edit mode.
                    if(cart.cartItemList.size()==0){
                        cart.productCreditDays = null;
                    }
                }

                // Removing a paid line also zeroes or drops the free lines whose foc_product_id
                // points at its product.
                if(!productInstance.getBoolean("foc")){
                    for (OEDataRow dr: cart.cartItemList){
                        if (dr.getBoolean("foc") && Objects.equals(dr.getInt("foc_product_id"), productInstance.getInt("product_id"))){
                            if(order_edit_mode){
                                cart.cartItemList.get(cart.cartItemList.indexOf(dr)).put("product_uom_qty", 0);
                            } else
                                cart.cartItemList.remove(dr);
                        }
                    }
                }
            }
        }

        // Scheme rewards are recomputed only for normal lines. On removal the quantity is 0 and
        // takes the below-threshold path, unless qps_uom_qty is 0 or less.
        if((schemeId > 0) && type.equalsIgnoreCase("normal")){
            SaleSchemeDB saleSchemeDB = null;
            OEDataRow schemeDetails = null;
            try {
                saleSchemeDB = new SaleSchemeDB(mContext);
                schemeDetails = saleSchemeDB.select(schemeId);

                // The reward repeats per full threshold. A quantity of 25 with qps_uom_qty 10
                // gives qpsRepeat 2, and promo_uom_qty 3 then sets the free line to 6.
                if(quantity >= schemeDetails.getInt("qps_uom_qty")){
                    int qpsRepeat = quantity/schemeDetails.getInt("qps_uom_qty");
                    int promoQty = schemeDetails.getInt("promo_uom_qty");

                    if(schemeDetails.getString("reward_type").equalsIgnoreCase("product")){
                        if(!row.getBoolean("foc")) {
                            for (OEDataRow foc : cart.cartItemList) {
                                if (foc.getBoolean("foc") && Objects.equals(foc.getInt("foc_product_id"), row.getInt("id"))) {
                                    cart.cartItemList.get(cart.cartItemList.indexOf(foc)).put("product_uom_qty", promoQty * qpsRepeat);
                                }
                            }
                        }
                    } else if(schemeDetails.getString("reward_type").equalsIgnoreCase("discount")){
                        if(qpsRepeat > 0){
                            // The margin is a percentage of the line value. price_unit 50,
                            // quantity 4 and margin 5 give a discount of 10.
                            float rewardDiscount = row.getFloat("price_unit") * quantity * schemeDetails.getFloat("margin") / 100;
                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("discount", rewardDiscount);
                        }
                        else {
                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("discount", 0);
                        }
                    }
                    else if(schemeDetails.getString("reward_type").equalsIgnoreCase("amount")){
                        if(qpsRepeat > 0){
                            // A fixed amount per repeat: 2 repeats at a reward_amount of 15 give
                            // 30.
                            float rewardDiscount = qpsRepeat * schemeDetails.getFloat("reward_amount");
                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("discount", rewardDiscount);
                        }
                        else {
                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("discount", 0);
                        }
                    }
                } else {
                    // Below the threshold a product reward is withdrawn. In edit mode the free
                    // line is zeroed. Otherwise the scheme and discount are cleared on matching
                    // lines, and the free line is removed.
                    if(schemeDetails.hasField("reward_type") && schemeDetails.getString("reward_type").equals("product")){
                        for (OEDataRow foc : cart.cartItemList) {
                            if (foc.getBoolean("foc") && foc.hasField("scheme_id") && foc.getInt("scheme_id").equals(schemeId) &&
                                    foc.getInt("product_id").equals(schemeDetails.getM2ORecord("promo_product_id").getID())) {
                                if(order_edit_mode){
                                    cart.cartItemList.get(cart.cartItemList.indexOf(foc)).put("product_uom_qty",0);
                                } else {
                                    for (OEDataRow item : cart.cartItemList) {
                                        if (item.hasField("scheme_id") && item.getInt("scheme_id").equals(schemeId) && item.getInt("product_id").equals(foc.getInt("product_id"))) {
                                            cart.cartItemList.get(cart.cartItemList.indexOf(item)).put("scheme_id", 0);
                                            cart.cartItemList.get(cart.cartItemList.indexOf(item)).put("discount", 0);
                                        }
                                    }
                                    cart.cartItemList.remove(foc);}
                            }
                        }
                    } else {
                        // For other reward types, the scheme and its discount are cleared from the
                        // qualifying product's lines.
                        for(OEDataRow item : cart.cartItemList){
                            if(item.hasField("scheme_id") && item.getInt("scheme_id").equals(schemeId) && item.getInt("product_id").equals(schemeDetails.getM2ORecord("qps_product_id").getID())){
                                cart.cartItemList.get(cart.cartItemList.indexOf(item)).put("scheme_id", 0);
                                cart.cartItemList.get(cart.cartItemList.indexOf(item)).put("discount", 0);
                            }
                        }
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // The bundle must be set by this point. The display refresh is skipped when adding for a
        // reorder or from recommendations.
        if(!bundle.containsKey("reorder") && !bundle.containsKey("called_from_reco")){
            updateCartDisplay();
        }

        if(ModulesConfig.IsInstalled("feature_added_to_cart", getActivity()))
            updateAddedToCartGroup(row);
    }

    /**
     * Adds the row to the Added To Cart group only once. The group name and tab titles are
     * refreshed only on that first add. The group must already exist.
     */
    private void updateAddedToCartGroup(OEDataRow row) {
        if(!addedToCart.get_childRows().contains(row)){
            addedToCart.setName("Added To Cart");
            addedToCart.get_childRows().add(row);
            mViewPagerAdapter.notifyDataSetChanged();
            mViewPagerAdapter.updateTabTitles();
        }
    }

    /**
     * Looks up a product row as a normal line priced at its lst_price. UOM and distributor default
     * to 0 when the fields are absent.
     */
    public OEDataRow productInCart(OEDataRow product){
        int UOMID = 0;
        int distributor_id = 0;
        int schemeId = 0;
        if (product.hasField("uom_id"))
            UOMID = product.getM2ORecord("uom_id").getID();
        if(product.hasField("distributor_id"))
            distributor_id = product.getInt("distributor_id");

        if(product.hasField("scheme_id")){
            schemeId = product.getInt("scheme_id");
        }
        return productInCart("normal", product.getInt("id"), UOMID, (float) product.getFloat("lst_price"),distributor_id, scheme_id);
    }
}
