package com.renroza.salesdiary.combo_cart;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that opens a popup for choosing combo product variants and entering sale and stock
 * quantities, discount, card rate and unit price. Totals are kept up to date as values change.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

    private boolean feature_category_discount = false;
    private boolean feature_print_product_code = false;
    private boolean feature_print_product_name = false;
    private boolean feature_retailer_mbq = false;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_mrp_discount = false;
    private boolean feature_retailer_stock;
    private boolean feature_product_suggestion;
    private boolean feature_update_stock_while_ordering;
    private boolean displayMRP;
    HashMap<Integer, Double> categDiscountMap = new HashMap<>();
    /**
     * Static, so the value is shared by every instance of this fragment; each popup resets it on
     * opening.
     */
    static double mrp_discount;
    static double updatedCartRate;
    String StockDisplay = "SUP : ";
    ComboCartObject cart;
    /**
     * Set while a variant popup is open so a second one is not stacked over it.
     */
    private boolean popupShown = false;
    Callable<String> onDismissAction = null;
    List<SpinnerObject> variantObjs = new ArrayList<>();
    Button dismiss;
    Button next;

    VariantGridAdapter variantGridAdapter;
    PopupWindow variantListPopup;
    List<OEDataRow> filteredVariants = new ArrayList<>();
    OEDataRow currentSelectedVariant, previousSelectedVariant;
    boolean order_edit_mode = false;
    String comment;
    private Bundle bundle;


    /**
     * Builds and shows the variant popup for the given variants. Discount, quantity and price
     * edits are written straight onto the variant rows. proceed chooses between opening the cart
     * and running onDismissAction on confirm.
     */
    private void showVariantsGridPopup(final String titleStr, final List<OEDataRow> variants, final boolean proceed, final boolean clear_cat_cart) {
        // One-element arrays let the anonymous spinner listeners share and change the chosen group
        // and variant attribute ids; 0 means no filter.
        final int[] group_attr_id = {0};
        final int[] variant_attr_id = {0};
        // A second call while a popup is open only shows a toast. The flag is cleared by confirm
        // and by the dismiss listener.
        if(popupShown){
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;
        filteredVariants = variants;
        // The first variant's category picks the starting discount from categDiscountMap; with no
        // entry, or the feature off, it starts at 0.
        if(feature_category_discount && variants.get(0).hasField("categ_id")){
            int cat_id = variants.get(0).getM2ORecord("categ_id").getID();
            if (categDiscountMap.containsKey(cat_id)) {
                mrp_discount = categDiscountMap.get(cat_id);
            }else{
                mrp_discount = 0;
            }
        } else {
            mrp_discount = 0;
        }
        // Reset so the card rate field starts from 0 unless the variant already carries
        // updatedCardRate.
        updatedCartRate = 0;
        variantObjs.clear();
        final List<SpinnerObject> group_attr_obj = new ArrayList<>();
        final List<SpinnerObject> variant_attr_obj = new ArrayList<>();
        final List<Integer> group_attr_id_list = new ArrayList<>();
        final List<Integer> variant_attr_id_list = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.variant_grid_popup, null);
        final RecyclerView recyclerView = popupView.findViewById(R.id.prod_var_recyclerview);
        final LinearLayout confirmBtn = popupView.findViewById(R.id.prod_var_confirm_btn);
        final LinearLayout supStockLayout = popupView.findViewById(R.id.supStockLayout);
        final LinearLayout selectBoxLayout = popupView.findViewById(R.id.prodSelectedCard);
        final LinearLayout mbqLayout = popupView.findViewById(R.id.mbqLayout);
        final LinearLayout stockLayoutParent = popupView.findViewById(R.id.stockLayoutParent);
        final TextView popupTitle = popupView.findViewById(R.id.templateName);
        final TextView cardTitle = popupView.findViewById(R.id.templatePrice);
        final TextView uomValue = popupView.findViewById(R.id.uomValue);
        final TextView uomName = popupView.findViewById(R.id.beforeDiscountPrice);
        final ModifiedSearchableSpinner variantSpinner = popupView.findViewById(R.id.variantName);
        final TextView stockAvalilable = popupView.findViewById(R.id.currentStockValue);
        final TextView ptr = popupView.findViewById(R.id.productMRP);
        final TextView ptr1 = popupView.findViewById(R.id.priceFactor);
        final EditText discount = popupView.findViewById(R.id.discountValue);
        final EditText cardRateValue = popupView.findViewById(R.id.cardRateValue);
        final LinearLayout discountLayout = popupView.findViewById(R.id.discountLayoutParent);
        final LinearLayout cardRateLayout = popupView.findViewById(R.id.cardRateLayoutParent);
        final TextView mbqValue = popupView.findViewById(R.id.mbqValue);
        final TextView schemeDesc = popupView.findViewById(R.id.schemeDesc);
        final TextView popupTotal = popupView.findViewById(R.id.variant_popup_total);
        final TextView stockText = popupView.findViewById(R.id.stockText);
        final TextView prevStockValue = popupView.findViewById(R.id.prevValue);
        final ModifiedSearchableSpinner groupSelection = popupView.findViewById(R.id.groupSelection);
        final ModifiedSearchableSpinner variantSelection = popupView.findViewById(R.id.variantSelection);
        final LinearLayout variantSelectionLayout = popupView.findViewById(R.id.variantSelectionLayout);
        final LinearLayout unitPriceLayout = popupView.findViewById(R.id.unitPriceLayoutParent);
        final EditText unitPriceValue = popupView.findViewById(R.id.unitPriceValue);
        final TextView recomendedProduct = popupView.findViewById(R.id.recommendedProduct);
        stockText.setText(StockDisplay);
        if (ModulesConfig.IsInstalled("feature_show_supplier_stock", mContext)) {
            supStockLayout.setVisibility(View.VISIBLE);
        } else {
            supStockLayout.setVisibility(View.GONE);
        }

        if (feature_retailer_mbq && feature_product_suggestion) {
            mbqLayout.setVisibility(View.VISIBLE);
        } else {
            mbqLayout.setVisibility(View.GONE);
        }

        if (feature_update_stock_while_ordering) {
            stockLayoutParent.setVisibility(View.VISIBLE);
        } else {
            stockLayoutParent.setVisibility(View.GONE);
        }
        if (ModulesConfig.IsInstalled("feature_primary_product_priceedit", mContext)) {
            unitPriceLayout.setVisibility(View.VISIBLE);
        } else {
            unitPriceLayout.setVisibility(View.GONE);
        }
        final LinearLayout schemeLayout = popupView.findViewById(R.id.schemeLayout);
        final LinearLayout prevStockLayout = popupView.findViewById(R.id.prevStockLayout);
        final LinearLayout normalSaleLayout = popupView.findViewById(R.id.saleLayout);
        final EditText normalSale = popupView.findViewById(R.id.normalSaleValue);
        final EditText normalStock = popupView.findViewById(R.id.normalStockValue);
        final ImageView increaseStockButton = popupView.findViewById(R.id.increaseStockQty);
        final ImageView decreaseStockButton = popupView.findViewById(R.id.decreaseStockQty);
        final ImageView increaseSaleButton = popupView.findViewById(R.id.increaseSaleQty);
        final ImageView decreaseSaleButton = popupView.findViewById(R.id.decreaseSaleQty);

        // Focusable, so the text fields in the popup can receive keyboard input.
        variantListPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupTitle.setText(titleStr);
        if (variants.size() > 0) {
            variantSelectionLayout.setVisibility(View.VISIBLE);
            // Placeholders sit at position 0 with id 0, and the spinner listeners ignore that
            // position.
            group_attr_obj.add(new SpinnerObject(0, "Select Product Group"));
            variant_attr_obj.add(new SpinnerObject(0, "Select Product Variant"));
            boolean mrp_discount_installed = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
            double total_value = 0;
            int total_qty = 0;
            for (OEDataRow variant : variants) {
                // Variants with a non-empty variant_name are labelled by it, the rest by name. The
                // code prefix needs default_code and the installed module. The name is added only
                // when feature_print_product_name is set, so otherwise the label is the code alone
                // or empty.
                if(variant.hasField("variant_name") & !variant.getString("variant_name").equalsIgnoreCase("")){
                    String code = "";
                    if(variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)){
                        code = "[ "+variant.getString("default_code")+" ]";
                    }
                    if(feature_print_product_name){
                        // This checks the field, while the prefix above checks the installed
                        // module; when they differ, the name replaces the prefix.
                        if(feature_print_product_code){
                            code = code + " " + variant.getString("variant_name");
                        } else{
                            code = variant.getString("variant_name");
                        }
                    }
                    variantObjs.add(new SpinnerObject(variant.getInt("id"), code ));
                }else{
                    String code = "";
                    if(variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)){
                        code = "[ "+variant.getString("default_code")+" ]";
                    }
                    if(feature_print_product_name){
                        if(feature_print_product_code){
                            code = code + " " + variant.getString("name");
                        } else{
                            code = variant.getString("name");
                        }
                    }
                    variantObjs.add(new SpinnerObject(variant.getInt("id"), code));
                }
                // Only variants with a positive sale_val count toward the popup total. A category
                // discount is written onto the variant; otherwise mrp_discount takes the variant's
                // own value, so it carries over to later iterations and to the discount field.
                if (variant.hasField("sale_val") && variant.getInt("sale_val") > 0) {
                    if(feature_category_discount && mrp_discount > 0){
                        variant.put("mrp_discount", mrp_discount);
                    } else{
                        mrp_discount = variant.hasField("mrp_discount") ?variant.getDouble("mrp_discount") : 0;
                    }
                    if (variant.hasField("lst_price")) {
                        Double totalMargnAmt = 0.0;
                        // With the feature_mrp_discount module installed, the discount applies to
                        // mrp, otherwise to lst_price. For sale_val 3, mrp 100 and mrp_discount
                        // 10, the margin is 10 and 3 * 90 = 270 is added.
                        if(mrp_discount_installed && variant.hasField("mrp_discount"))
                        {
                            totalMargnAmt = 0.0;
                            mrp_discount = variant.getDouble("mrp_discount");
                            try {
                                if (variant.getDouble("mrp_discount") > 0) {
                                    totalMargnAmt = variant.getDouble("mrp") * variant.getDouble("mrp_discount") / 100.0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            total_value = total_value + (variant.getInt("sale_val") * (variant.getDouble("mrp") - totalMargnAmt));
                        }else if(variant.hasField("mrp_discount"))
                        {
                            totalMargnAmt = 0.0;
                            mrp_discount = variant.getDouble("mrp_discount");
                            try {
                                if (variant.getDouble("mrp_discount") > 0) {
                                    totalMargnAmt = variant.getDouble("lst_price") * variant.getDouble("mrp_discount") / 100.0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            total_value = total_value + (variant.getInt("sale_val") * (variant.getDouble("lst_price") - totalMargnAmt));
                        }
                        else{
                            total_value = total_value + (variant.getInt("sale_val") * variant.getDouble("lst_price"));
                        }
                    }
                    // Quantity is counted even when lst_price is missing, so the item count can
                    // include variants that add no value.
                    total_qty = total_qty + variant.getInt("sale_val");
                }
                // Group and variant attribute ids are listed once each, keeping the first name
                // seen.
                if(variant.hasField("group_attr_id") && variant.hasField("group_name")){
                    if(!group_attr_id_list.contains(variant.getM2ORecord("group_attr_id").getID())){
                        group_attr_id_list.add(variant.getM2ORecord("group_attr_id").getID());
                        group_attr_obj.add(new SpinnerObject(variant.getM2ORecord("group_attr_id").getID(), variant.getString("group_name")));
                    }
                }
                if(variant.hasField("variant_attr_id") && variant.hasField("variant_name")){
                    if(!variant_attr_id_list.contains(variant.getM2ORecord("variant_attr_id").getID())){
                        variant_attr_id_list.add(variant.getM2ORecord("variant_attr_id").getID());
                        variant_attr_obj.add(new SpinnerObject(variant.getM2ORecord("variant_attr_id").getID(), variant.getString("variant_name")));
                    }
                }
            }
            popupTotal.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + (total_value)) + "(" + total_qty + " items)");
            if (ModulesConfig.IsInstalled("feature_advanced_variants_filter", mContext)) {
                groupSelection.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, group_attr_obj));
                variantSelection.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, variant_attr_obj));
                groupSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                        // Position 0 is the placeholder, so choosing it again leaves the current
                        // filter and grid as they are.
                        if(position > 0){
                            filteredVariants = new ArrayList<>();
                            group_attr_id[0] = (Integer) group_attr_obj.get(position).getId();
                            for (OEDataRow variant : variants) {
                                if (group_attr_id[0] > 0 && (variant.getM2ORecord("group_attr_id").getID() == group_attr_id[0])) {
                                    filteredVariants.add(variant);
                                }
                            }
                            final List<OEDataRow> variants2 = new ArrayList<>();
                            // The other spinner's choice narrows the list only when some variant
                            // matches both. If group 5 has three variants and none has variant
                            // attribute 7, all three group matches are shown instead of an empty
                            // list.
                            if (variant_attr_id[0] > 0){
                                for (OEDataRow variant2 : filteredVariants) {
                                    if (variant_attr_id[0] > 0 && variant2.hasField("variant_attr_id") && (variant2.getM2ORecord("variant_attr_id").getID() == variant_attr_id[0])) {
                                        variants2.add(variant2);
                                    }
                                }
                            }
                            if(variants2.size() > 0){
                                filteredVariants = variants2;
                            }
                            variantGridAdapter = new VariantGridAdapter(getActivity(), filteredVariants, popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setHasFixedSize(false);
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(variantGridAdapter);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> container) {
                    }
                });
                variantSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                        if(position > 0){
                            filteredVariants = new ArrayList<>();
                            variant_attr_id[0] = (Integer) variant_attr_obj.get(position).getId();
                            for (OEDataRow variant : variants) {
                                if (variant_attr_id[0] > 0 && variant.hasField("variant_attr_id") && (variant.getM2ORecord("variant_attr_id").getID() == variant_attr_id[0])) {
                                    filteredVariants.add(variant);
                                }
                            }
                            final List<OEDataRow> variants2 = new ArrayList<>();
                            if (group_attr_id[0] > 0){
                                for (OEDataRow variant2 : filteredVariants) {
                                    if (group_attr_id[0] > 0 && variant2.hasField("group_attr_id") && (variant2.getM2ORecord("group_attr_id").getID() == group_attr_id[0])) {
                                        variants2.add(variant2);
                                    }
                                }
                            }
                            if(variants2.size() > 0){
                                filteredVariants = variants2;
                            }
                            variantGridAdapter = new VariantGridAdapter(getActivity(), filteredVariants, popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setHasFixedSize(false);
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(variantGridAdapter);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> container) {
                    }
                });
            }else{
                variantSelectionLayout.setVisibility(View.GONE);
            }
            // The first variant is the initial selection for both current and previous.
            currentSelectedVariant = variants.get(0);
            previousSelectedVariant = variants.get(0);

            unitPriceValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // A lone "." is skipped so a decimal still being typed is not stored. The
                    // text, including an empty one, is stored as a string.
                    if (!unitPriceValue.getText().toString().equalsIgnoreCase(".")) {
                        currentSelectedVariant.put("lst_price", unitPriceValue.getText().toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Re-setting the sale text fires the sale watcher, which re-enters the sale at
                    // the new price and refreshes the grid and total.
                    if (currentSelectedVariant.hasField("sale_val")) {
                        normalSale.setText(currentSelectedVariant.getString("sale_val"));
                    }
                }
            });


            // With the UOM popup, the plus and minus buttons are hidden and the sale field is not
            // edited directly. Tapping the field, its layout or the card opens the picker, and any
            // failure there is rethrown unchecked.
            if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                increaseSaleButton.setVisibility(View.GONE);
                decreaseSaleButton.setVisibility(View.GONE);
                disableEditText(normalSale);
                normalSale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSale);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                normalSaleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSale);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                selectBoxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSale);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
            //Show Absolute price  in case of margin
            cardTitle.setText(MainActivity.currency_symbol + " " + currentSelectedVariant.getDouble("lst_price"));
            uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            double discount_price = 0;
            if (currentSelectedVariant.hasField("fixed_cost"))
                discount_price = currentSelectedVariant.getDouble("fixed_cost");
            if (currentSelectedVariant.hasField("recType")) {
                recomendedProduct.setVisibility(View.VISIBLE);
                String sugg_val = currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0 ? " Sugg: " + currentSelectedVariant.getInt("sugg") : "";
                recomendedProduct.setText(currentSelectedVariant.getString("recType") + sugg_val);
            } else if (currentSelectedVariant.hasField("mbqName")) {
                recomendedProduct.setVisibility(View.VISIBLE);
                String sugg_val = currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0 ? " Sugg: " + currentSelectedVariant.getInt("sugg") : "";
                recomendedProduct.setText(currentSelectedVariant.getString("mbqName") + sugg_val);
            } else {
                recomendedProduct.setVisibility(View.GONE);
            }
            // The struck-through price is lst_price plus fixed_cost, and the main price is lowered
            // by extra_margin percent. lst_price 200, extra_margin 10 and fixed_cost 5 show 205
            // struck and 185.
            if (currentSelectedVariant.hasField("extra_margin") && currentSelectedVariant.getDouble("extra_margin") > 0) {
                uomName.setVisibility(View.VISIBLE);
                uomName.setPaintFlags(uomName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                uomName.setText(MainActivity.currency_symbol + " " + MathHelper.round((currentSelectedVariant.getDouble("lst_price") + discount_price), 2));
                double place_price = currentSelectedVariant.getDouble("lst_price") -
                        (currentSelectedVariant.getDouble("lst_price") * currentSelectedVariant.getDouble("extra_margin") / 100);
                cardTitle.setText(MainActivity.currency_symbol + " " + MathHelper.round((place_price + discount_price), 2));
                uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" +
                        currentSelectedVariant.getString("default_uom_name") : "");
            } else {
                uomName.setVisibility(View.GONE);
                cardTitle.setText(MainActivity.currency_symbol + " " + MathHelper.round((currentSelectedVariant.getDouble("lst_price") + discount_price), 2));
                uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            }

            variantSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, variantObjs));

            if (feature_retailer_stock) {
                if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                    prevStockValue.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                } else {
                    prevStockValue.setText("Prev : 0");
                }
            } else {
                prevStockLayout.setVisibility(View.GONE);
            }
            // Available stock is shown in the default unit, rounded down: avail_qty 25 with
            // factor_inv 12 shows 2. The string is built before the avail_qty check below.
            String stockQty = MathHelper.roundDown(currentSelectedVariant.getDouble("avail_qty") / currentSelectedVariant.getFloat("factor_inv")) + " " + currentSelectedVariant.getString("default_uom_name");
            if (currentSelectedVariant.hasField("avail_qty") && currentSelectedVariant.getInt("avail_qty") > 0) {
                stockAvalilable.setText("" + stockQty);
            } else {
                stockAvalilable.setText("0");
            }


            double mrpDiscount = 0;
            if (displayMRP) {
                if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    ptr.setVisibility(View.VISIBLE);
                    ptr.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2).toString());
                    // Discount below MRP as a percentage: t_mrp 120 and lst_price 90 give 25.
                    // t_mrp is preferred over mrp. This figure is the last fallback for the
                    // discount field.
                    mrpDiscount = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / (currentSelectedVariant.getDouble("t_mrp"));
                } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    ptr.setVisibility(View.VISIBLE);
                    ptr.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2).toString());
                    mrpDiscount = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / (currentSelectedVariant.getDouble("mrp"));
                } else {
                    discountLayout.setVisibility(View.GONE);
                    ptr.setVisibility(View.GONE);
                }
            } else {
                discountLayout.setVisibility(View.GONE);
                ptr.setVisibility(View.GONE);
            }


            cardRateValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    if (!cardRateValue.getText().toString().equalsIgnoreCase(".")) {
                        currentSelectedVariant.put("updatedCardRate", cardRateValue.getText().toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (currentSelectedVariant.hasField("updatedCardRate") && currentSelectedVariant.hasField("cardRate")) {
                        // The percentage is updatedCardRate as a share of cardRate: cardRate 50
                        // and updatedCardRate 40 give 100 - (10 * 100 / 50) = 80. It is clamped to
                        // 0..100, then stored on the variant and in the shared mrp_discount.
                        double newPercentage = 100 - ((currentSelectedVariant.getDouble("cardRate") - currentSelectedVariant.getDouble("updatedCardRate")) * 100) / currentSelectedVariant.getDouble("cardRate");
                        Double percentage = 0.0;
                        try {
                            if (newPercentage < 0) {
                                percentage = 0.0;
                            } else if (newPercentage > 100) {
                                percentage = 100.0;
                            } else {
                                percentage = newPercentage;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        currentSelectedVariant.put("mrp_discount", percentage);
                        updatedCartRate = currentSelectedVariant.getDouble("updatedCardRate");
                        mrp_discount = percentage;
                    }

                    if (currentSelectedVariant.hasField("sale_val")) {
                        normalSale.setText(currentSelectedVariant.getString("sale_val"));
                    }
                }
            });

            if (feature_mrp_discount) {
                discount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The raw text is stored first, then clamped. Writing "0" or "100" back
                        // re-enters this watcher with the clamped value. Empty text counts as 0.
                        // The chosen percentage is kept per category, and confirm copies it to
                        // cart items.
                        if (!discount.getText().toString().equalsIgnoreCase(".")) {
                            currentSelectedVariant.put("mrp_discount", discount.getText().toString());
                            Double percentage = 0.0;
                            if (!discount.getText().toString().equalsIgnoreCase("")) {
                                try {
                                    if (Double.parseDouble(discount.getText().toString()) < 0) {
                                        discount.setText("0");
                                        return;
                                    } else if (Double.parseDouble(discount.getText().toString()) > 100) {
                                        discount.setText("100");
                                        return;
                                    } else {
                                        percentage = Double.parseDouble(discount.getText().toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                                    discount.setText("0");
                                    return;
                                }
                            }
                            mrp_discount = percentage;
                            // Requires categ_id on the selected variant; the map entry is what the
                            // next popup for this category starts from.
                            categDiscountMap.put(currentSelectedVariant.getM2ORecord("categ_id").getID(), percentage);
                            if (currentSelectedVariant.hasField("sale_val")) {
                                normalSale.setText(currentSelectedVariant.getString("sale_val"));
                            }
                        }
                    }
                });

                // For a new order, a discount carried in mrp_discount wins, whether it came from
                // the category or an earlier variant. After that come the variant's own
                // mrp_discount, then discount, then the MRP gap. Edit and reorder skip the carried
                // value. bundle must be set before this popup opens.
                if (!order_edit_mode && !bundle.containsKey("reorder")) {
                    if (mrp_discount > 0) {
                        discount.setText("" + MathHelper.roundConfig("" + mrp_discount));
                    } else if (currentSelectedVariant.hasField("mrp_discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("mrp_discount")));
                    } else if (currentSelectedVariant.hasField("discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("discount")));
                    } else {
                        discount.setText("" + MathHelper.roundConfig("" + mrpDiscount));
                    }
                } else {
                    if (currentSelectedVariant.hasField("mrp_discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("mrp_discount")));
                    } else if (currentSelectedVariant.hasField("discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("discount")));
                    } else {
                        discount.setText("" + MathHelper.roundConfig("" + mrpDiscount));
                    }
                }
                // With discount editing on, the layout is shown even when the variant has no MRP.
                // When it is off, INVISIBLE keeps its space in the layout.
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.INVISIBLE);
            }

            if (currentSelectedVariant.hasField("sale_val") && currentSelectedVariant.getInt("sale_val") > 0) {
                normalSale.setText(currentSelectedVariant.getString("sale_val"));
            }
            if (currentSelectedVariant.hasField("stock_val") && currentSelectedVariant.getInt("stock_val") > 0) {
                normalStock.setText(currentSelectedVariant.getString("stock_val"));
            }

            if (feature_secondary_suggested_order) {
                if (currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0) {
                    // Suggestions are converted to the selling unit: sugg 24 with factor_inv 12
                    // shows 2. The secondary suggested order prefers sugg over qty_recommended.
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("sugg") / currentSelectedVariant.getDouble("factor_inv"))));
                } else if (currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0) {
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                } else {
                    mbqValue.setText("0");
                }
            } else if (feature_product_suggestion) {
                if (currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0) {
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                } else {
                    mbqValue.setText("0");
                }
            } else {
                mbqValue.setText("0");
            }

            if (currentSelectedVariant.hasField("schemesAvalilable") && currentSelectedVariant.getInt("schemesAvalilable") > 0) {
                schemeDesc.setVisibility(View.VISIBLE);
                schemeLayout.setVisibility(View.VISIBLE);
                schemeDesc.setText("" + currentSelectedVariant.getInt("schemesAvalilable") + " schemes Available.");
                schemeDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showSchemeDetailsPopup(currentSelectedVariant);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                schemeDesc.setVisibility(View.GONE);
                schemeLayout.setVisibility(View.GONE);
            }
        }

        // The grid starts with every variant; the filter spinners replace this adapter with a new
        // one on each change.
        variantGridAdapter = new VariantGridAdapter(getActivity(), variants, popupView);
        recyclerView.setAdapter(variantGridAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);

        variantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions line up with variants because each variant adds exactly one
                // entry to variantObjs, in the same order. Reselecting the variant that is already
                // current does nothing.
                if (!currentSelectedVariant.get("id").equals(variants.get(position).get("id"))) {
                    previousSelectedVariant = currentSelectedVariant;
                    currentSelectedVariant = variants.get(position);
                    variantGridAdapter.updateSelectedItem();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        normalSale.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text makes no sale entry but still refreshes the grid and total. A
                // negative value is reset to "0", and text that is not an integer is logged and
                // ignored.
                int requestedQty = 0;
                try {
                    if (!s.toString().equalsIgnoreCase("")) {
                        requestedQty = Integer.parseInt(s.toString());
                        if (requestedQty >= 0)
                            makeSaleEntry(currentSelectedVariant, requestedQty, null);
                        else
                            normalSale.setText("0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                variantGridAdapter.updateSelectedItem();
                updateVariantTotal(variants, popupTotal);
            }
        });
        //cardRate value 
        if (ModulesConfig.IsInstalled("feature_card_rate", mContext) && currentSelectedVariant.hasField("attribute_json")) {
            String jsonString = currentSelectedVariant.getString("attribute_json");
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (currentSelectedVariant.hasField("updatedCardRate")) {
                    ptr1.setText("Card Rate : " + MathHelper.roundConfig(currentSelectedVariant.getString("cardRate")));
                    double pValue = currentSelectedVariant.getDouble("updatedCardRate");
                    ptr1.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", pValue);
                    cardRateValue.setText("" + MathHelper.roundConfig("" + pValue));
                } else if (jsonObject.has("Unit Measure")) {
                    double mulValue = jsonObject.getDouble("Unit Measure");
                    double pValue = currentSelectedVariant.getDouble("lst_price") / mulValue;
                    ptr1.setText("Card Rate : " + MathHelper.roundConfig("" + pValue));
                    ptr1.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                    currentSelectedVariant.put("cardRate", MathHelper.roundConfig("" + pValue));
                    cardRateValue.setText("" + updatedCartRate);
                } else {
                    double pValue = currentSelectedVariant.getDouble("lst_price");
                    ptr1.setText("Card Rate : " + MathHelper.roundConfig("" + pValue));
                    ptr1.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                    currentSelectedVariant.put("cardRate", pValue);
                    cardRateValue.setText("" + updatedCartRate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ptr1.setVisibility(View.GONE);
            cardRateLayout.setVisibility(View.GONE);
        }

        if(ModulesConfig.IsInstalled("feature_primary_product_priceedit", mContext)){
            unitPriceLayout.setVisibility(View.VISIBLE);
        }else{
            unitPriceLayout.setVisibility(View.GONE);
        }
        // The unit price and sale watchers are already registered, so this setText writes
        // lst_price back to the variant and re-runs the sale entry through normalSale.
        if(currentSelectedVariant.hasField("lst_price")){
            unitPriceValue.setText("" +  currentSelectedVariant.getDouble("lst_price"));
        }

        normalStock.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!s.toString().equalsIgnoreCase("")) {
                        // Stock entries are made while the text changes; the grid refresh follows
                        // in afterTextChanged. Empty text makes no entry.
                        int requestedQty = Integer.parseInt(s.toString());
                        makeStockEntry(currentSelectedVariant, requestedQty);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                variantGridAdapter.updateSelectedItem();
            }
        });

        increaseSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = normalSale.getText().toString().equalsIgnoreCase("") ? 0 : Integer.parseInt(normalSale.getText().toString());
                    // A negative value becomes 0. Setting the text fires the sale watcher, so no
                    // separate sale entry is needed here.
                    val = val >= 0 ? val + 1 : 0;
                    normalSale.setText("" + val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decreaseSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = normalSale.getText().toString().equalsIgnoreCase("") ? 0 : Integer.parseInt(normalSale.getText().toString());
                    val = val > 0 ? val - 1 : 0;
                    normalSale.setText("" + val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        increaseStockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int sVal = normalStock.getText().toString().equalsIgnoreCase("") ? 0 : Integer.parseInt(normalStock.getText().toString());
                    // Setting the text already fires the stock watcher. The entry is made again
                    // here with the same value, and when the text is left unchanged this is the
                    // only call.
                    if (sVal >= 0) {
                        sVal = sVal + 1;
                        normalStock.setText("" + sVal);
                    }
                    makeStockEntry(currentSelectedVariant, sVal);
                    variantGridAdapter.updateSelectedItem();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decreaseStockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int sVal = normalStock.getText().toString().equalsIgnoreCase("") ? 0 : Integer.parseInt(normalStock.getText().toString());
                    if (sVal > 0) {
                        sVal = sVal - 1;
                        normalStock.setText("" + sVal);
                    }
                    makeStockEntry(currentSelectedVariant, sVal);
                    variantGridAdapter.updateSelectedItem();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);
        // Category discounts chosen in the popup are copied onto cart items with the same
        // categ_id. proceed opens the cart; otherwise the page is refreshed and onDismissAction
        // runs.
        confirmBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupShown = false;
                variantListPopup.dismiss();
                if(feature_category_discount){
                    for(OEDataRow cItem : cart.cartItemList){
                        if(cItem.hasField("categ_id") && categDiscountMap.containsKey(cItem.getInt("categ_id"))){
                            cItem.put("discount", categDiscountMap.get(cItem.getInt("categ_id")));
                        }
                    }
                }
                if(proceed){
                    try {
                        DisplayCart(mContext, comment);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                    }
                } else{
                    try {
                        RefreshPageData();
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                onDismissAction = null;
            }
        });
        // Back or an outside touch also clears the popup flag and refreshes the page data.
        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
                hideKeyboardView(mContext);
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onDismissAction = null;
            }
        });
        final MainActivity main = new AppScope(mContext).main();
        // Posted to the drawer layout's queue so the popup is shown once that view is attached and
        // can supply a window token.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run () {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }
}
