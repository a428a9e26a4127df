package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

    /**
     * Input field whose text is restored or reset when an entry is rejected.
     */
    EditText lastItem;

    String lastItemType;
    /**
     * Flag to indicate if Suggested Secondary Order
     * Feature is enabled
     */
    private boolean feature_secondary_suggested_order = false;

    private boolean makeReplaceEntry(OEDataRow product, int replace_Val) {
        Float found_discount = 0.0f;
        int found_uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        float found_price = product.getFloat("lst_price");
        // Replacements go into the cart as "damaged" lines. Zero or negative input records 0 and
        // still adds a zero-quantity line.
        if (replace_Val > 0) {
            String stock_check = PerformStockCheck("damaged", replace_Val, product, current_selected_uom_id);
            // A non-empty message means the stock check failed; the field then shows the stored
            // replace_val again and the new value is not kept.
            if (!stock_check.isEmpty()) {
                // Input Invalid
                product.put("replace_val", product.getInt("replace_val"));
                lastItem.setText(product.getInt("replace_val") + "");
                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stock_check);
                return false;
            } else {
                product.put("replace_val", replace_Val);
            }
            // Input is Valid
            AddItemtoCart("damaged", product, found_price, found_uom_id, replace_Val, found_discount, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        } else {
            product.put("replace_val", 0);
            AddItemtoCart("damaged", product, found_price, found_uom_id, 0, found_discount, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        }
        lastItemType = "";
        return true;
    }

    int scheme_id = 0;

    int foc_product_id = 0;


    private boolean makeSaleEntry(OEDataRow re_product, int sale_val, TextView error_tv) {
        Float found_discount = 0.0f;
        // Reset on every call so a scheme from an earlier product does not carry over.
        scheme_id = 0;
        int found_uom_id = Integer.parseInt(re_product.getM2ORecord("uom_id").getValue());
        float found_price = re_product.getFloat("lst_price");
        current_selected_uom_id = Integer.parseInt(re_product.getM2ORecord("uom_id").getValue());

        // The product's own uom_id stays the unit unless a key in uom_json is found whose unit
        // type is "reference". Any parse or lookup failure leaves that default in place.
        try {
            // Prefer the reference unit of measure when the product lists several
            if (re_product.hasField("uom_json")) {
                Iterator<String> keys = re_product.getJSON("uom_json").keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    ProductUomDB puDB = new ProductUomDB(mContext);
                    OEDataRow puRow = puDB.select(Integer.parseInt(key));

                    if (puRow.hasField("uom_type") && puRow.getString("uom_type").equalsIgnoreCase("reference")) {
                        current_selected_uom_id = Integer.parseInt(key);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The unit chosen above is the one the stock check and the cart line below use, so the
        // order of these steps matters.
        if (sale_val > 0) {
            if (!ModulesConfig.IsInstalled("feature_variants_grid", mContext)) {
                if (feature_secondary_suggested_order) {
                    if (re_product.hasField("sugg")) {
                        // Suggested-order rule: stock on hand plus the new quantity must lie
                        // within lmax..umax, or the whole entry is rejected. For example,
                        // stock_val 4 with lmax 5 and umax 10 accepts sale_val 1 to 6 (totals 5 to
                        // 10), while sale_val 8 gives 12 and is refused.
                        if ((re_product.getInt("stock_val") + sale_val) < re_product.getInt("lmax") || (re_product.getInt("stock_val") + sale_val) > re_product.getInt("umax")) {
                            // A rejected quantity resets the field to 0, drops the free item of
                            // the old scheme and adds a zero-quantity line before the warning, so
                            // the cart never keeps the refused amount.
                            if (lastItem != null)
                                lastItem.setText("0");
                            re_product.put("sale_val", 0);
                            if (re_product.hasField("old_scheme_id")) {
                                if (cart.CheckSchemeUsed(re_product.getInt("old_scheme_id"))) {
                                    if (cart.CheckFreeItemAdded(re_product.getInt("old_scheme_id"))) {
                                        cart.cartItemList.remove(cart.freeItemInCart);
                                    }
                                }
                            }

                            if (re_product.hasField("scheme_id")) {
                                AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, 0, found_discount, re_product.getInt("scheme_id"), 0, foc_product_id, 0, re_product.getString("default_uom_name"), 0);
                            } else {
                                AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, 0, found_discount, 0, 0, foc_product_id, 0, re_product.getString("default_uom_name"), 0);
                            }
                            BaseFragment.ShowAlertDialog(mContext, "MBQ Warning", "Kindly place a valid " + LabelConfigModel.SecondaryNewOrder + " quantity");
                            return false;
                        } else if ((error_tv != null) && ((re_product.getInt("stock_val") + sale_val) < re_product.getInt("lmin") || ((re_product.getInt("stock_val") + sale_val) > re_product.getInt("umin")))) {
                            error_tv.setVisibility(View.VISIBLE);
                        } else if (error_tv != null) {
                            error_tv.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // On a failed stock check the previously stored sale_val is kept and written back to
            // the field, and false tells the caller the new quantity was not taken.
            String stock_check = PerformStockCheck("normal", sale_val, re_product, current_selected_uom_id);
            if (!stock_check.isEmpty()) {
                re_product.put("sale_val", re_product.getDouble("sale_val"));
                lastItem.setText(re_product.getInt("sale_val") + "");

                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stock_check);
                return false;
            }
            AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, sale_val, found_discount, 0, 0, 0, 0, re_product.getString("default_uom_name"), 0);

            // sale_val is recorded only after the cart accepts the line.
            re_product.put("sale_val", sale_val);
        } else {
            // Zero or negative quantities clear the product. Its old scheme's free item is removed
            // only if that scheme is in use and its free item is actually in the cart.
            re_product.put("sale_val", 0);
            if (re_product.hasField("old_scheme_id")) {
                if (cart.CheckSchemeUsed(re_product.getInt("old_scheme_id"))) {
                    if (cart.CheckFreeItemAdded(re_product.getInt("old_scheme_id"))) {
                        cart.cartItemList.remove(cart.freeItemInCart);
                    }
                }
            }

            if (re_product.hasField("scheme_id")) {
                AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, 0, found_discount, re_product.getInt("scheme_id"), 0, foc_product_id, 0, re_product.getString("default_uom_name"), 0);
            } else {
                AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, 0, found_discount, 0, 0, foc_product_id, 0, re_product.getString("default_uom_name"), 0);
            }
        }
        return true;
    }

    private int current_selected_uom_id;
    /**
     * Cart whose item list is edited directly when free scheme items are removed.
     */
    ComboCartObject cart;


    private void displayVariants(final Context parentActivity, final LinearLayout main_layout, List<OEDataRow> variants, String uom) {
        // Existing rows are cleared first so repeated calls do not stack duplicate rows.
        main_layout.removeAllViews();
        Typeface tf = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/OpenSans-Regular.ttf");
        for (Iterator<OEDataRow> it = variants.iterator(); it.hasNext(); ) {
            final OEDataRow variant_obj = it.next();

            LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.sku_lineitem, null);
            TextView row_code = (TextView) ll.findViewById(R.id.productsitem_code);
            row_code.setTypeface(tf);

            row_code.setText(variant_obj.getString("name"));


            TextView row_type = (TextView) ll.findViewById(R.id.productsitem_type);
            row_type.setTypeface(tf);
            row_type.setText(variant_obj.getString("type").toUpperCase());
            // Known types get fixed labels and colours; any other type keeps its upper-cased name
            // in green.
            if (variant_obj.getString("type").equalsIgnoreCase("normal")){
                row_type.setText("SALE");
                row_type.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }
            else if (variant_obj.getString("type").equalsIgnoreCase("damaged")){
                row_type.setText("REPLACE");
                row_type.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            }
            else if (variant_obj.getString("type").equalsIgnoreCase("return")){
                row_type.setText("RETURN");
                row_type.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            }
            else{
                row_type.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

            TextView row_qty = (TextView) ll.findViewById(R.id.productsitem_qty);
            row_qty.setTypeface(tf);
            // The unit name comes from the variant's product_uom; if that lookup fails, the
            // passed-in uom is shown instead.
            try {
                row_qty.setText(variant_obj.getInt("product_uom_qty") + " " + new ProductUomDB(parentActivity).select(variant_obj.getInt("product_uom")).getString("name"));
            }
            catch (Exception ex){
                row_qty.setText(variant_obj.getInt("product_uom_qty") + " " + uom);
                ex.printStackTrace();
            }


            TextView row_value = (TextView) ll.findViewById(R.id.productsitem_up);
            row_value.setTypeface(tf);
            // Line value is quantity times unit price, rounded to 2 places; for example 3 × 12.5
            // shows 37.5.
            row_value.setText(MainActivity.currency_symbol + " " + MathHelper.round(Double.valueOf(variant_obj.getInt("product_uom_qty") * variant_obj.getDouble("price_unit")), 2).toString());

            main_layout.addView(ll);
        }
        return;
    }

    private void displayVariantsDetailsOnly(final Context parentActivity, final LinearLayout main_layout, List<OEDataRow> variants, String uom) {
        main_layout.removeAllViews();
        Typeface tf = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/OpenSans-Regular.ttf");
        //Loop To Append Values
        Map<String, OEDataRow> map_variants = new HashMap<>();
        // Rows are merged by type, summing quantities and values, with each variant's value
        // rounded before it is added. For example, two "normal" rows, 2 at 10.0 and 3 at 5.0,
        // become one SALE row with quantity 5 and value 35.0.
        for (Iterator<OEDataRow> it = variants.iterator(); it.hasNext(); ) {
            final OEDataRow variant_obj = it.next();
            if (map_variants.containsKey(variant_obj.getString("type"))) {
                OEDataRow row = map_variants.get(variant_obj.getString("type"));
                Integer qty = variant_obj.getInt("product_uom_qty") + row.getInt("product_uom_qty");
                Double value = MathHelper.round("" + variant_obj.getInt("product_uom_qty") * variant_obj.getDouble("price_unit")) + row.getDouble("value");
                row.put("product_uom_qty", qty);
                row.put("value", value);
                map_variants.put(variant_obj.getString("type"), row);
            } else {
                OEDataRow row = new OEDataRow();
                row.put("type", variant_obj.getString("type"));
                row.put("product_uom_qty", variant_obj.getInt("product_uom_qty"));
                Double value = MathHelper.round("" + variant_obj.getInt("product_uom_qty") * variant_obj.getDouble("price_unit"));

                row.put("value", value);
                map_variants.put(variant_obj.getString("type"), row);
            }

        }
        // HashMap order is used, so the type rows need not appear in input order.
        for (Map.Entry<String, OEDataRow> entry : map_variants.entrySet()) {

            LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.sku_lineitem, null);
            OEDataRow variant_obj = entry.getValue();
            TextView row_code = (TextView) ll.findViewById(R.id.productsitem_code);
            TextView row_type = (TextView) ll.findViewById(R.id.productsitem_type);
            // The type text is hidden here and the SALE, REPLACE or RETURN label is shown in the
            // code field instead.
            row_type.setVisibility(View.GONE);
            row_type.setTypeface(tf);
            row_type.setText(variant_obj.getString("type").toUpperCase());
            if (variant_obj.getString("type").equalsIgnoreCase("normal")){
                row_code.setText("SALE");
                row_code.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }
            else if (variant_obj.getString("type").equalsIgnoreCase("damaged")){
                row_code.setText("REPLACE");
                row_code.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            }
            else if (variant_obj.getString("type").equalsIgnoreCase("return")){
                row_code.setText("RETURN");
                row_code.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            }
            else{
                row_code.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }


            TextView row_qty = (TextView) ll.findViewById(R.id.productsitem_qty);
            row_qty.setTypeface(tf);
            // The unit is always the passed-in uom, because merged rows may come from different
            // product units.
            row_qty.setText(variant_obj.getInt("product_uom_qty") + " " + uom);


            TextView row_value = (TextView) ll.findViewById(R.id.productsitem_up);
            row_value.setTypeface(tf);

            row_value.setText(MainActivity.currency_symbol + " " + MathHelper.round("" + variant_obj.getDouble("value")));

            main_layout.addView(ll);
        }
        return;
    }

}
