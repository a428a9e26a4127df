package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for choosing combo products into a production-order cart. It applies minimum-quantity,
 * stock and scheme rules and adds free, discount or amount rewards.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {
    POCartObject cart;

    private int territory_id, distributor_id, current_selected_uom_id;
    private boolean feature_secondary_suggested_order = false;
    HashMap<String, List<OEDataRow>> mappedSchemes = new HashMap<>();
    int scheme_id = 0;
    EditText lastItem;

    int foc_product_id = 0;

    boolean order_edit_mode = false;

    /**
     * Applies one quantity entry for a product row. It returns false only when the entry is
     * rejected and reset. dataRow's sale_val tracks the accepted quantity.
     */
    private boolean makeSaleEntry(OEDataRow dataRow, int qty, TextView tv) {
        // scheme_id is reset on every call, so a scheme chosen for the previous entry never
        // carries over.
        this.scheme_id = 0;
        int uom_id = Integer.parseInt(dataRow.getM2ORecord("uom_id").getValue());
        float value = dataRow.getFloat("lst_price");
        this.current_selected_uom_id = Integer.parseInt(dataRow.getM2ORecord("uom_id").getValue());

        Float discount = 0f;
        if (qty > 0) {
            //checking is mbq
            if (!ModulesConfig.IsInstalled("feature_variants_grid", mContext) && feature_secondary_suggested_order &&
                    dataRow.hasField("sugg")) {

                // Accept only when stock plus ordered qty falls within [lmax, umax]. For example,
                // stock 4 plus qty 3 gives 7, which is rejected when lmax is 10. A rejected entry
                // is reset to zero, its old scheme's free line is dropped, and false is returned.
                if (!(((qty + dataRow.getInt("stock_val") >= dataRow.getInt("lmax"))) && ((dataRow.getInt("stock_val") + qty) <= dataRow.getInt("umax")))) {
                    if (lastItem != null)
                        lastItem.setText("0");
                    dataRow.put("sale_val", 0);
                if (dataRow.hasField("old_scheme_id") && cart.CheckSchemeUsed(dataRow.getInt("old_scheme_id"))) {
                    if(cart.CheckFreeItemAdded(dataRow.getInt("old_scheme_id")))
                    {
                    cart.cartItemList.remove(cart.freeItemInCart);
                    }

                }
                    if (dataRow.hasField("scheme_id"))
                        AddItemtoCart("normal", dataRow, value, current_selected_uom_id, 0, discount, dataRow.getInt("scheme_id"), 0, foc_product_id, 0, dataRow.getString("default_uom_name"), 0f);
                    else
                        AddItemtoCart("normal", dataRow, value, current_selected_uom_id, 0, discount, 0, 0, foc_product_id, 0, dataRow.getString("default_uom_name"), 0f);


                    BaseFragment.ShowAlertDialog(mContext, "MBQ Warning", "Kindly place a valid " + LabelConfigModel.SecondaryNewOrder + " quantity");
                    return false;
                } else if (tv != null && ((dataRow.getInt("stock_val").intValue() + qty) < dataRow.getInt("lmin").intValue() || (dataRow.getInt("stock_val").intValue() + qty) > dataRow.getInt("umin").intValue()))
                    tv.setVisibility(View.VISIBLE);
                else if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            //stock check
            String stockCheckResult = PerformStockCheck("normal", qty, dataRow, current_selected_uom_id);
            // PerformStockCheck returns an empty string when stock is sufficient, and a message
            // otherwise. On failure the edit text is restored from the stored sale_val.
            if (!stockCheckResult.isEmpty()) {
                dataRow.put("sale_val", dataRow.getDouble("sale_val"));
                lastItem.setText("" + dataRow.getInt("sale_val"));

                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockCheckResult);
                return false;
            } else {
                // With more than one scheme, the first mapped scheme in list order whose
                // qps_uom_qty the qty reaches wins. If none matches, scheme_id stays 0 and no
                // scheme is applied.
                if(dataRow.hasField("schemesAvalilable") && dataRow.getInt("schemesAvalilable") > 1){
                    if(mappedSchemes.containsKey(dataRow.getString("id"))){
                            for(OEDataRow dr:mappedSchemes.get(dataRow.getString("id"))){
                                if(qty >= dr.getInt("qps_uom_qty")){
                                    this.scheme_id = dr.getInt("scheme_id");
                                    break;
                                }
                            }
                    }
                }
                else if (dataRow.hasField("retailer_scheme_id") )
                    this.scheme_id = dataRow.getInt("retailer_scheme_id");
                 else if (dataRow.hasField("schemeid") )
                    this.scheme_id = dataRow.getInt("schemeid");
                else if (dataRow.hasField("territory_scheme_id")  )
                    this.scheme_id = dataRow.getInt("territory_scheme_id");
            }


            //checking scheme
            if (this.scheme_id > 0) {
                try{
                    // Before applying the new scheme, the previous scheme's free line is cleared.
                    // freeItemInCart is read right after CheckFreeItemAdded for the same scheme,
                    // so keep those calls together and in this order.
                    if (dataRow.hasField("old_scheme_id") && cart.CheckSchemeUsed(dataRow.getInt("old_scheme_id")))
                    {
                        if(cart.CheckFreeItemAdded(dataRow.getInt("old_scheme_id"))){
                            // In order edit mode the free line is kept with quantity 0 instead of
                            // being removed. If it is not in the list, indexOf gives -1, get
                            // throws, and the outer catch handles it.
                            if(!order_edit_mode)
                                cart.cartItemList.remove(cart.freeItemInCart);
                            else
                            {
                                cart.cartItemList.get(cart.cartItemList.indexOf(cart.freeItemInCart)).put("product_uom_qty", 0);
                            }
                        }
                    }

                    OEDataRow dr = new SaleSchemeDB(this.mContext).select(this.scheme_id);
                    if (dr != null) {
                        if (dr.hasField("qps_uom_id")) {
                            // A scheme that defines qps_uom_id applies only when the entry uses
                            // that same unit.
                            if (!(dr.getM2ORecord("qps_uom_id").getID() == current_selected_uom_id)) {
                                Toast.makeText(getActivity(), "Unit of Measure mismatch", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }



                        if (dr.hasField("qps_uom_qty")) {
                            if (dr.getInt("qps_uom_qty") <= 0) {
                                Toast.makeText(getActivity(), "QPS scheme qty config error, Contact support team.", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }

                                if (qty >= dr.getInt("qps_uom_qty")) {

                                    if (dr.hasField("reward_type") && dr.getString("reward_type").equalsIgnoreCase("product") && dr.hasField("promo_uom_id") && dr.hasField("promo_uom_qty") && dr.hasField("promo_product_id")) {
                                        String err = "";
                                        //check reward product mapped to territory
                                        try{
                                           // A reward product is allowed only when it is mapped to
                                           // this seller's territory and distributor. A failing
                                           // lookup is reported as a config error.
                                           if(new TerritoryProductDB(mContext).selectRaw("product_id = "+dr.getM2ORecord("promo_product_id").getID()+" and territory_id = "+territory_id+" and distributor_id = "+distributor_id).size()<1)
                                           {
                                               err = "Scheme reward product not available in seller territory!!";
                                           }
                                        }
                                        catch (Exception ex){
                                            err = "Invalid scheme reward product config for Scheme!!";
                                        }
                                      if(!err.equalsIgnoreCase(""))
                                      {
                                          Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                                          return false;
                                      }
                                        else{
                                      OEDataRow op = new ProductsDB( mContext).select(dr.getM2ORecord("promo_product_id").getID());


                                      if(op != null)
                                      {
                                            // prefer the listed product row, fall back to the database row
                                            OEDataRow promo_product = op;
                                            // The row from mOriginalDataList is preferred so the
                                            // free line uses the same row object the list shows.
                                            // The database row is used only when no listed row has
                                            // the same id.
                                            for(OEDataRow pr: mOriginalDataList){
                                                if(pr.getInt("id").equals(op.getInt("id"))){
                                                    promo_product = pr;
                                                    break;
                                                }
                                            }

                                                    int offer_qty = ((int)(qty/dr.getInt("qps_uom_qty"))) * dr.getInt("promo_uom_qty");
                                                    //add the ordered product to cart
                                                    AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, this.scheme_id, 0, 0, 0,  dataRow.getString("default_uom_name"), 0f);

                                                    //sample product add
                                                    dataRow.put("old_scheme_id",this.scheme_id);
                                                    String skuresult = PerformStockCheck("sample", offer_qty, dataRow, this.current_selected_uom_id);
                                                    String ErrVal = "";
                                                    if (skuresult.isEmpty()) {
                                                        AddItemtoCart("sample", promo_product, promo_product.getFloat("lst_price"), dr.getM2ORecord("promo_uom_id").getID(), offer_qty, discount, this.scheme_id, 0, dataRow.getInt("id"), 0, dataRow.getString("default_uom_name"), 0f);

                                                    } else {
                                                        ErrVal = "error";
                                                        //removing normal product from cart
                                                        OEDataRow selected = productInCart("normal", dataRow.getInt("id"), dr.getM2ORecord("promo_uom_id").getID(), value, distributor_id, this.scheme_id);
                                                        cart.cartItemList.remove(selected);
                                                        BaseFragment.ShowAlertDialog(this.mContext, "Free item stock unavailable.", skuresult);


                                                    }

                                                    if (ErrVal.equalsIgnoreCase("error")) {
                                                        dataRow.put("sale_val",""+0);
                                                        lastItem.setText("0");
                                                        updateCartDisplay();
                                                        return true;
                                                    } else {
                                                        dataRow.put("sale_val", qty);
                                                        return true;
                                                    }
                                      }
                                      else
                                      {
                                          // This config error returns true, so the caller treats
                                          // the entry as accepted even though no line is added.
                                          Toast.makeText(mContext,"Invalid scheme reward product config, Contact support team !!",Toast.LENGTH_SHORT).show();
                                          return true;
                                      }


                                  }
                                    }
                                    // regular reward
                                    else {
                                        if (dr.hasField("reward_type") && dr.getString("reward_type").equalsIgnoreCase("discount") && dr.hasField("margin")) {

                                            // Discount reward scales with the line value. For
                                            // example, qty 10 at 50 with margin 5 gives 10 * 50 *
                                            // 5 / 100 = 25.
                                            float marginDiscount = qty * value * dr.getFloat("margin") / 100;

                                            AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, this.scheme_id, 0, 0, 0, dataRow.getString("default_uom_name"), marginDiscount);
                                            dataRow.put("sale_val", qty);

                                            return true;
                                        } else if (dr.hasField("reward_type") && dr.getString("reward_type").equalsIgnoreCase("amount") && dr.hasField("reward_amount")) {

                                            // Amount reward is a fixed reward_amount, whatever the
                                            // qty above the threshold.
                                            float rewardAmount = dr.getFloat("reward_amount");
                                            AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, this.scheme_id, 0, 0, 0, dataRow.getString("default_uom_name"), rewardAmount);
                                            dataRow.put("sale_val", qty);

                                            return true;
                                        } else {
                                            Toast.makeText(mContext, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            return true;
                                        }

                                    }
                                } else {

                                    // Below the threshold the line still carries the scheme id,
                                    // but it gets no reward.
                                    AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, this.scheme_id, 0, 0, 0, dataRow.getString("default_uom_name"), 0f);
                                    dataRow.put("sale_val", qty);

                                    return true;
                                }
                    }
                    else {
                        Toast.makeText(this.mContext , "Invalid scheme config, Contact support team !!", Toast.LENGTH_SHORT).show();
                        return true;

                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                   Toast.makeText(this.mContext , "Scheme config error, Contact support team !!", Toast.LENGTH_SHORT).show();
                }

            } else {

                // No scheme applies, so the free line of any earlier scheme is dropped before the
                // plain line is added.
                if (dataRow.hasField("old_scheme_id") && cart.CheckSchemeUsed(dataRow.getInt("old_scheme_id"))
                        && cart.CheckFreeItemAdded(dataRow.getInt("old_scheme_id"))) {
                    cart.cartItemList.remove(cart.freeItemInCart);
                }

                AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, 0, 0, 0, 0, dataRow.getString("default_uom_name"), 0f);
                dataRow.put("sale_val", qty);
            }
        } else {
            // Zero or negative qty keeps a zero-quantity cart entry instead of skipping the
            // product. It keeps the row's scheme_id if it has one and drops that scheme's free
            // line.
            dataRow.put("sale_val", 0);
            if (dataRow.hasField("old_scheme_id") && cart.CheckSchemeUsed(dataRow.getInt("old_scheme_id"))) {
                if (cart.CheckFreeItemAdded(dataRow.getInt("old_scheme_id"))) {
                    cart.cartItemList.remove(cart.freeItemInCart);
                }
            }
            if (dataRow.hasField("scheme_id"))
                AddItemtoCart("normal", dataRow, value, current_selected_uom_id, 0, discount, dataRow.getInt("scheme_id"), 0, foc_product_id, 0, dataRow.getString("default_uom_name"), 0f);
            else
                AddItemtoCart("normal", dataRow, value, current_selected_uom_id, 0, discount, 0, 0, foc_product_id, 0, dataRow.getString("default_uom_name"), 0f);
        }
        return true;
    }

   /**
    * Shows one line per cart entry with its name, a SALE, REPLACE or RETURN label (other types are
    * shown upper-cased) and qty * price_unit rounded to 2 places.
    */
   private void displayVariants(Context context, LinearLayout layout, List<OEDataRow> cList, String def_uom_name) {
        layout.removeAllViews();
        LinearLayout itemLayout;
        TextView code, type, qty, up;

        // Declaring text font style
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        for (OEDataRow oe : cList) {
            itemLayout = (LinearLayout) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.sku_lineitem, null);

            code = (TextView) itemLayout.findViewById(R.id.productsitem_code);
            code.setTypeface(tf);
            code.setText(oe.getString("name"));

            type = (TextView) itemLayout.findViewById(R.id.productsitem_type);
            type.setTypeface(tf);
            type.setText(oe.getString("type").toUpperCase());

            if (oe.getString("type").equalsIgnoreCase("normal")) {
                type.setText("SALE");
                type.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            } else if (oe.getString("type").equalsIgnoreCase("damaged")) {
                type.setText("REPLACE");
                type.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else if (oe.getString("type").equalsIgnoreCase("return")) {
                type.setText("RETURN");
                type.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            } else {
                type.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

            qty = (TextView) itemLayout.findViewById(R.id.productsitem_qty);
            qty.setTypeface(tf);
            // Any failure looking up the line's unit, including a missing product_uom, falls back
            // to def_uom_name.
            try {
                ProductUomDB pudb = new ProductUomDB(context);
                OEDataRow uomRow = pudb.select(oe.getInt("product_uom"));
                qty.setText(oe.getInt("product_uom_qty") + " " + uomRow.getString("name"));
            } catch (Exception ex) {
                //fallback when product_uom field not set
                qty.setText(oe.getInt("product_uom_qty") + " " + def_uom_name);
                ex.printStackTrace();
            }
            up = (TextView) itemLayout.findViewById(R.id.productsitem_up);
            up.setTypeface(tf);
            up.setText(MainActivity.currency_symbol + " " + MathHelper.round(oe.getInt("product_uom_qty") * oe.getDouble("price_unit"), 2).toString());

            layout.addView(itemLayout);
        }

    }

    /**
     * Collapses the entries into one summary line per type, summing quantity and value.
     */
    private void displayVariantsDetailsOnly(Context context, LinearLayout layout, List<OEDataRow> cList, String def_uom_name) {
        layout.removeAllViews();
        LinearLayout itemLayout;
        TextView code, type, qty, up;

        // Declaring text font style
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        // Each line's value is rounded before it is added to its type's total. For example, 3 *
        // 10.5 and 2 * 4 give 31.5 + 8 = 39.5. Quantities are summed as-is, whatever each line's
        // product_uom.
        HashMap<String, OEDataRow> prodMap = new HashMap<>();
        for (OEDataRow oe : cList) {
            if (prodMap.containsKey(oe.getString("type"))) {
                OEDataRow rec = prodMap.get(oe.getString("type"));
                int qt = oe.getInt("product_uom_qty") + rec.getInt("product_uom_qty");
                double value = MathHelper.round("" + oe.getInt("product_uom_qty") * oe.getDouble("price_unit")).doubleValue() + rec.getDouble("value");
                rec.put("product_uom_qty", qt);
                rec.put("value", value);
                prodMap.put(oe.getString("type"), rec);
            } else {
                OEDataRow oe1 = new OEDataRow();
                oe1.put("type", oe.getString("type"));
                oe1.put("product_uom_qty", oe.getInt("product_uom_qty"));
                oe1.put("value", MathHelper.round("" + oe.getInt("product_uom_qty") * oe.getDouble("price_unit")));
                prodMap.put(oe.getString("type"), oe1);

            }
        }

        // HashMap order is unspecified, so the order of the type lines can vary between calls.
        for (Map.Entry<String, OEDataRow> entry : prodMap.entrySet()) {
            itemLayout = (LinearLayout) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.sku_lineitem, null);

            OEDataRow oe = entry.getValue();

            code = (TextView) itemLayout.findViewById(R.id.productsitem_code);

            type = (TextView) itemLayout.findViewById(R.id.productsitem_type);
            // The type label goes into the code view, and the type view stays hidden.
            type.setVisibility(View.GONE);
            type.setTypeface(tf);
            type.setText(oe.getString("type").toUpperCase());

            if (oe.getString("type").equalsIgnoreCase("normal")) {
                code.setText("SALE");
                code.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            } else if (oe.getString("type").equalsIgnoreCase("damaged")) {
                code.setText("REPLACE");
                code.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else if (oe.getString("type").equalsIgnoreCase("return")) {
                code.setText("RETURN");
                code.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            } else {
                code.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

            qty = (TextView) itemLayout.findViewById(R.id.productsitem_qty);
            qty.setTypeface(tf);
            // Every summed quantity is labelled with def_uom_name.
            qty.setText(oe.getInt("product_uom_qty") + " " + def_uom_name);

            up = (TextView) itemLayout.findViewById(R.id.productsitem_up);
            up.setTypeface(tf);
            up.setText(MainActivity.currency_symbol + " " + MathHelper.round("" + oe.getDouble("value")));

            layout.addView(itemLayout);
        }

    }
}
