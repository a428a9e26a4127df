package com.renroza.salesdiary.combo_cart;

import android.content.Context;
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
 * Fragment that lets the user pick variants of one combo product in a full-screen popup and enter
 * sale quantity, stock, unit price, discount and card rate for each variant.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

    private boolean feature_product_suggestion;
    private boolean displayMRP;

    private boolean feature_retailer_stock;
    private boolean feature_update_stock_while_ordering;

    private boolean feature_retailer_mbq = false;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_category_discount = false;
    /**
     * Category id to discount percentage typed in the popup. It lasts across popups for this
     * fragment and is copied onto cart items on confirm.
     */
    HashMap<Integer, Double> categDiscountMap = new HashMap<>();
    private boolean popupShown = false;
    Button dismiss;
    float discount;

    PopupWindow variantListPopup;
    OEDataRow currentSelectedVariant, previousSelectedVariant;
    VariantGridAdapter variantGridAdapter;

    /**
     * Called after confirm when the popup does not go on to the cart. It is reset to null whenever
     * a popup closes.
     */
    Callable<String> onDismissAction = null;

    ComboCartObject cart;
    String comment;

    boolean order_edit_mode = false;
    String StockDisplay = "SUP : ";
    private boolean feature_mrp_discount = false;
    private boolean feature_print_product_name = false;
    private boolean feature_print_product_code = false;
    List<SpinnerObject> variantObjs = new ArrayList<>();
    List<OEDataRow> filteredVariants = new ArrayList<>();

    /**
     * Static, so the value is shared by every instance. It also carries over from one popup or
     * variant to the next until it is overwritten.
     */
    static double mrp_discount;
    private Bundle bundle;


    /**
     * Static. The last card rate typed stays here and seeds the card-rate field of later variants
     * that have no rate of their own.
     */
    static double updatedCartRate;

    /**
     * Builds and shows the variant popup for one product. With proceed true, confirming opens the
     * cart. Otherwise confirming refreshes the page and runs onDismissAction.
     */
    private void showVariantsGridPopup(String title, final List<OEDataRow> variants, final boolean proceed, final boolean move_to_cart_tab) {
        // Only one popup may be open at a time. The flag is cleared on confirm and in the dismiss
        // listener; if neither runs, every later call stops here.
        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        } else {
            popupShown = true;
        }
        filteredVariants = variants;
        // Kept as one-element arrays so the anonymous spinner listeners below can change them.
        // Captured locals must be effectively final.
        final int[] selectedGroupAttrID = {0};
        final int[] selectedVariantAttrID = {0};


        // The first variant's category decides the starting discount for the whole popup. Because
        // mrp_discount is static, it is reset to 0 when no category entry applies; otherwise a
        // stale value from an earlier popup would remain.
        if (feature_category_discount && variants.get(0).hasField("categ_id")) {
            int categ_id = variants.get(0).getM2ORecord("categ_id").getID();
            if (categDiscountMap.containsKey(categ_id)) {
                mrp_discount = categDiscountMap.get(categ_id);
            } else {
                mrp_discount = 0.0;
            }
        } else {
            mrp_discount = 0.0;
        }
        // variantObjs is a field reused between popups, so it is emptied first. Otherwise labels
        // from the previous product would stay.
        variantObjs.clear();
        List<SpinnerObject> group_attr_obj = new ArrayList<>();
        List<SpinnerObject> variant_attr_obj = new ArrayList<>();
        List<Integer> group_attr_ids = new ArrayList<>();
        List<Integer> variant_attr_ids = new ArrayList<>();
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.variant_grid_popup, null);

        RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.prod_var_recyclerview);
        LinearLayout confirmBtn = (LinearLayout) popupView.findViewById(R.id.prod_var_confirm_btn);
        LinearLayout supStockLayout = (LinearLayout) popupView.findViewById(R.id.supStockLayout);
        LinearLayout prodSelectedCardLayout = (LinearLayout) popupView.findViewById(R.id.prodSelectedCard);
        LinearLayout mbqLayout = (LinearLayout) popupView.findViewById(R.id.mbqLayout);
        LinearLayout stockLayoutParent=(LinearLayout)popupView.findViewById(R.id.stockLayoutParent);
        LinearLayout unitPriceLayoutParent = (LinearLayout) popupView.findViewById(R.id.unitPriceLayoutParent);
        TextView templateName = (TextView) popupView.findViewById(R.id.templateName);
        TextView templatePrice = (TextView) popupView.findViewById(R.id.templatePrice);
        TextView uomValue = (TextView) popupView.findViewById(R.id.uomValue);
        TextView beforeDiscountPrice = (TextView) popupView.findViewById(R.id.beforeDiscountPrice);
        ModifiedSearchableSpinner variantName = (ModifiedSearchableSpinner) popupView.findViewById(R.id.variantName);
        TextView currentStockValue = (TextView) popupView.findViewById(R.id.currentStockValue);
        TextView productMrp = (TextView) popupView.findViewById(R.id.productMRP);
        TextView priceFactor = (TextView) popupView.findViewById(R.id.priceFactor);
        EditText discountValue = (EditText) popupView.findViewById(R.id.discountValue);
        EditText cardRateValue = (EditText) popupView.findViewById(R.id.cardRateValue);
        EditText unitPriceValue = (EditText) popupView.findViewById(R.id.unitPriceValue);

        LinearLayout discountLayout = (LinearLayout) popupView.findViewById(R.id.discountLayoutParent);
        LinearLayout cardRateLayout = (LinearLayout) popupView.findViewById(R.id.cardRateLayoutParent);
        TextView mbqValue = (TextView) popupView.findViewById(R.id.mbqValue);
        TextView schemeDesc = (TextView) popupView.findViewById(R.id.schemeDesc);
        TextView variant_popup_total = (TextView) popupView.findViewById(R.id.variant_popup_total);
        TextView stockText = (TextView) popupView.findViewById(R.id.stockText);

        TextView prevValue = (TextView) popupView.findViewById(R.id.prevValue);
        ModifiedSearchableSpinner group_select = (ModifiedSearchableSpinner) popupView.findViewById(R.id.groupSelection);
        ModifiedSearchableSpinner variant_select = (ModifiedSearchableSpinner) popupView.findViewById(R.id.variantSelection);
        LinearLayout variantSelectionLayout = (LinearLayout) popupView.findViewById(R.id.variantSelectionLayout);
        TextView recommendedProduct = (TextView) popupView.findViewById(R.id.recommendedProduct);

        stockText.setText(StockDisplay);
        if (ModulesConfig.IsInstalled("feature_show_supplier_stock", mContext))
            supStockLayout.setVisibility(View.VISIBLE);
        else
            supStockLayout.setVisibility(View.GONE);

        LinearLayout schemeLayout = (LinearLayout) popupView.findViewById(R.id.schemeLayout);
        LinearLayout prevStockLayoutParent = (LinearLayout) popupView.findViewById(R.id.prevStockLayout);
        LinearLayout saleLayoutParent = (LinearLayout) popupView.findViewById(R.id.saleLayout);
        final EditText normalSalesValue = (EditText) popupView.findViewById(R.id.normalSaleValue);
        final EditText normalStockValue = (EditText) popupView.findViewById(R.id.normalStockValue);
        ImageView increaseStockQty = (ImageView) popupView.findViewById(R.id.increaseStockQty);
        ImageView decreaseStockQty = (ImageView) popupView.findViewById(R.id.decreaseStockQty);
        ImageView increaseSaleQty = (ImageView) popupView.findViewById(R.id.increaseSaleQty);
        ImageView decreaseSaleQty = (ImageView) popupView.findViewById(R.id.decreaseSaleQty);
        // Both are MATCH_PARENT, so the popup fills the screen whatever the device size.
        int screenWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int screenHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        if (ModulesConfig.IsInstalled("feature_priceedit", mContext)) {
            unitPriceLayoutParent.setVisibility(View.VISIBLE);
        } else {
            unitPriceLayoutParent.setVisibility(View.GONE);
        }
        if (feature_retailer_mbq && feature_product_suggestion)
            mbqLayout.setVisibility(View.VISIBLE);
        else
            mbqLayout.setVisibility(View.GONE);
        if (feature_update_stock_while_ordering)
            stockLayoutParent.setVisibility(View.VISIBLE);
        else
            stockLayoutParent.setVisibility(View.GONE);
        // Focusable so the EditTexts inside the popup can receive keyboard input.
        variantListPopup = new PopupWindow(popupView, screenWidth, screenHeight, focusable);
        templateName.setText(title);
        if (variants.size() > 0) {
            variantSelectionLayout.setVisibility(View.VISIBLE);
            // Index 0 of both filter spinners is a placeholder with id 0. The listeners below
            // ignore position 0.
            variant_attr_obj.add(new SpinnerObject(0, "Select Product Variant"));
            group_attr_obj.add(new SpinnerObject(0, "Select Product Group"));
            boolean mrpDiscountInstalled = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
            int total_items = 0;
            double total_value = 0;
            for (final OEDataRow variant : variants) {
                // Rows with a non-empty variant_name are labelled by it; the rest are labelled by
                // name. When print-name is on and print-code is off, the "[ code ]" prefix is
                // replaced by the bare name. When print-name is off, the label is only the code
                // prefix or empty.
                if (variant.hasField("variant_name") & !variant.getString("variant_name").equalsIgnoreCase("")) {

                    String brand_name = "";
                    if (variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext))
                        brand_name = "[ " + variant.getString("default_code") + " ]";
                    // Display options
                    if (feature_print_product_name) {
                        if (feature_print_product_code)
                            brand_name = brand_name + " " + variant.getString("variant_name");
                        else
                            brand_name = variant.getString("variant_name");
                    }
                    // Exactly one entry is added per variant, in list order. The variant spinner
                    // position therefore indexes variants directly, which the listener further
                    // down relies on.
                    variantObjs.add(new SpinnerObject(variant.getInt("id"), brand_name));
                } else {
                    String brand_name = "";
                    if (variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext))
                        brand_name = "[ " + variant.getString("default_code") + " ]";
                    // Display options
                    if (feature_print_product_name) {
                        if (feature_print_product_code)
                            brand_name = brand_name + " " + variant.getString("name");
                        else
                            brand_name = variant.getString("name");
                    }
                    variantObjs.add(new SpinnerObject(variant.getInt("id"), brand_name));
                }

                // Only rows with a positive sale quantity count toward the popup total.
                if (variant.hasField("sale_val") && variant.getInt("sale_val") > 0) {
                    // category wise discount

                    if (feature_category_discount && mrp_discount > 0) {
                        variant.put("mrp_discount", mrp_discount);
                    } else {
                        if (variant.hasField("mrp_discount"))
                            mrp_discount = variant.getDouble("mrp_discount");
                        else
                            mrp_discount = 0;
                    }

                    // Line value is quantity times unit price less the discount percent. With the
                    // MRP-discount module the base is mrp, otherwise lst_price. Example: sale_val
                    // 3, mrp 100, mrp_discount 10 gives 3 * (100 - 10) = 270. With lst_price 80
                    // instead, it gives 3 * (80 - 8) = 216.
                    if (variant.hasField("lst_price")) {
                        double discounted_price = 0;
                        if (mrpDiscountInstalled && variant.hasField("mrp_discount")) {
                            Double deduction = 0.0;
                            mrp_discount = variant.getDouble("mrp_discount");
                            // If reading the discount fails, deduction stays 0 and the full price
                            // is counted.
                            try {
                                if (variant.getDouble("mrp_discount") > 0) {
                                    deduction = variant.getDouble("mrp") * variant.getDouble("mrp_discount") / 100;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            discounted_price = variant.getInt("sale_val") * (variant.getDouble("mrp") - deduction);
                        } else {
                            if (variant.hasField("mrp_discount")) {
                                Double deduction = 0.0;
                                mrp_discount = variant.getDouble("mrp_discount");
                                try {
                                    if (variant.getDouble("mrp_discount") > 0) {
                                        deduction = variant.getDouble("lst_price") * variant.getDouble("mrp_discount") / 100;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                discounted_price = variant.getInt("sale_val") * (variant.getDouble("lst_price") - deduction);
                            } else {
                                discounted_price = variant.getInt("sale_val") * (variant.getDouble("lst_price"));
                            }

                        }

                        total_value += discounted_price;
                    }
                    // Items are counted even when lst_price is missing, so the count can include
                    // rows that add nothing to the value.
                    total_items += variant.getInt("sale_val");
                }

                // group_attr_ids tracks ids already added, so each group appears once in the
                // spinner whatever the number of variants in it.
                if (variant.hasField("group_attr_id") && variant.hasField("group_name") && group_attr_ids.contains(variant.getM2ORecord("group_attr_id").getID()) == false) {
                    group_attr_obj.add(new SpinnerObject(variant.getM2ORecord("group_attr_id").getID(), variant.getString("group_name")));
                    group_attr_ids.add(variant.getM2ORecord("group_attr_id").getID());
                }
                if (variant.hasField("variant_attr_id") && variant.hasField("variant_name") && variant_attr_ids.contains(variant.getM2ORecord("variant_attr_id").getID()) == false) {
                    variant_attr_obj.add(new SpinnerObject(variant.getM2ORecord("variant_attr_id").getID(), variant.getString("variant_name")));
                    variant_attr_ids.add(variant.getM2ORecord("variant_attr_id").getID());
                }
            }

            variant_popup_total.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(total_value + "") + "(" + total_items + " items)");

            if (ModulesConfig.IsInstalled("feature_advanced_variants_filter", mContext)) {
                group_select.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, group_attr_obj));
                variant_select.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, variant_attr_obj));
                group_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing the placeholder leaves the current filter as it is; it does not
                        // clear it.
                        if (position > 0) {
                            filteredVariants = new ArrayList<>();
                            selectedGroupAttrID[0] = (Integer) group_attr_obj.get(position).getId();
                            for (OEDataRow variant : variants) {
                                if (selectedGroupAttrID[0] > 0 && variant.getM2ORecord("group_attr_id").getID() == selectedGroupAttrID[0]) {
                                    filteredVariants.add(variant);
                                }
                            }
                            // The group filter is narrowed further by the chosen variant
                            // attribute. If that leaves nothing, the group-only list is shown
                            // instead of an empty grid.
                            List<OEDataRow> refined = new ArrayList<>();
                            if (selectedVariantAttrID[0] > 0) {
                                for (OEDataRow variant : filteredVariants) {
                                    if (selectedVariantAttrID[0] > 0 && variant.hasField("variant_attr_id") && variant.getM2ORecord("variant_attr_id").getID() == selectedVariantAttrID[0]) {
                                        refined.add(variant);
                                    }
                                }
                            }
                            if (refined.size() > 0)
                                filteredVariants = refined;
                            // The field is replaced so later updateSelectedItem calls reach the
                            // adapter that is on screen.
                            variantGridAdapter = new VariantGridAdapter(getActivity(), filteredVariants, popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setHasFixedSize(false);
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(variantGridAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                variant_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position > 0) {
                            filteredVariants = new ArrayList<>();
                            // This mirrors the group listener with the roles swapped: variant
                            // attribute first, then narrowed by group.
                            selectedVariantAttrID[0] = (Integer) variant_attr_obj.get(position).getId();
                            for (OEDataRow variant : variants) {
                                if (selectedVariantAttrID[0] > 0 && variant.hasField("variant_attr_id") && variant.getM2ORecord("variant_attr_id").getID() == selectedVariantAttrID[0]) {
                                    filteredVariants.add(variant);
                                }
                            }
                            List<OEDataRow> refined = new ArrayList<OEDataRow>();
                            if (selectedGroupAttrID[0] > 0) {
                                for (OEDataRow variant : filteredVariants) {
                                    if (selectedGroupAttrID[0] > 0 && variant.hasField("group_attr_id") && variant.getM2ORecord("group_attr_id").getID() == selectedGroupAttrID[0]) {
                                        refined.add(variant);
                                    }
                                }
                            }
                            if (refined.size() > 0)
                                filteredVariants = refined;
                            variantGridAdapter = new VariantGridAdapter(getActivity(), filteredVariants, popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setHasFixedSize(false);
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(variantGridAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                variantSelectionLayout.setVisibility(View.GONE);
            }


            // The first variant starts selected. Previous and current both point to it until the
            // user picks another.
            currentSelectedVariant = variants.get(0);
            previousSelectedVariant = variants.get(0);
            // sale quantity is picked through the UOM picker

            if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                increaseSaleQty.setVisibility(View.GONE);
                decreaseSaleQty.setVisibility(View.GONE);
                disableEditText(normalSalesValue);
                final EditText normalSaleValue = normalSalesValue;
                normalSalesValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSaleValue);
                        } catch (Exception e) {
                            // Picker failures are rethrown unchecked, so they end the app instead
                            // of being swallowed.
                            throw new RuntimeException(e);
                        }
                    }
                });

                saleLayoutParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSaleValue);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

                prodSelectedCardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSaleValue);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

            }

            templatePrice.setText(MainActivity.currency_symbol + " " + currentSelectedVariant.getDouble("lst_price"));
            uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            // fixed_cost is added to every displayed price but is not part of lst_price.
            double fixCost = currentSelectedVariant.hasField("fixed_cost") ? currentSelectedVariant.getDouble("fixed_cost") : 0;
            if (currentSelectedVariant.hasField("recType")) {
                recommendedProduct.setVisibility(View.VISIBLE);
                recommendedProduct.setText(currentSelectedVariant.getString("recType"));
            } else
                recommendedProduct.setVisibility(View.GONE);



            // A positive extra_margin shows the normal price struck through next to the reduced
            // one. Example: lst_price 200, extra_margin 5, fixed_cost 10 shows 210 struck through
            // and 200 - 10 + 10 = 200 as the price.
            if (currentSelectedVariant.hasField("extra_margin") && currentSelectedVariant.getDouble("extra_margin") > 0) {
                beforeDiscountPrice.setVisibility(View.VISIBLE);
                beforeDiscountPrice.setPaintFlags(beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(currentSelectedVariant.getDouble("lst_price") + fixCost, 2));
                double afterMarginPrice = currentSelectedVariant.getDouble("lst_price") - (currentSelectedVariant.getDouble("lst_price") * currentSelectedVariant.getDouble("extra_margin") / 100);
                templatePrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(afterMarginPrice + fixCost, 2));

                uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            } else {
                beforeDiscountPrice.setVisibility(View.GONE);
                templatePrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(currentSelectedVariant.getDouble("lst_price") + fixCost, 2));
                uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            }
            variantName.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, variantObjs));

            if (feature_retailer_stock) {
                if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0)
                    prevValue.setText("Prev : " + "" + currentSelectedVariant.getInt("stock_qty").toString());
                else prevValue.setText("Prev : 0");
            } else {
                prevStockLayoutParent.setVisibility(View.GONE);
            }

            // Stock is held in base units and shown in the default UOM by dividing by factor_inv.
            // Example: avail_qty 25, factor_inv 12 gives about 2.08 before roundDown. The text is
            // built before the check, but it is shown only when avail_qty is positive.
            double sh = currentSelectedVariant.getDouble("avail_qty");
            String availableQty = MathHelper.roundDown(sh / currentSelectedVariant.getFloat("factor_inv")) + " " + currentSelectedVariant.getString("default_uom_name");
            if (currentSelectedVariant.hasField("avail_qty") && currentSelectedVariant.getInt("avail_qty") > 0)
                currentStockValue.setText(availableQty + "");
            else currentStockValue.setText("0");

            // product mrp
            double percent_discount = 0;
            // t_mrp is preferred over mrp. The implied discount is (mrp - price) * 100 / mrp.
            // Example: mrp 120, lst_price 90 gives 25. The > 0 checks keep the division away from
            // zero.
            if (displayMRP) {
                if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    productMrp.setVisibility(View.VISIBLE);
                    productMrp.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2) + "");
                    double mrp_val = currentSelectedVariant.getDouble("t_mrp");
                    double lst_price = currentSelectedVariant.getDouble("lst_price");
                    percent_discount = ((mrp_val - lst_price) * 100) / mrp_val;

                } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    productMrp.setVisibility(View.VISIBLE);
                    productMrp.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2) + "");
                    double mrp_val = currentSelectedVariant.getDouble("mrp");
                    double lst_price = currentSelectedVariant.getDouble("lst_price");
                    percent_discount = ((mrp_val - lst_price) * 100) / mrp_val;

                } else {
                    discountLayout.setVisibility(View.GONE);
                    productMrp.setVisibility(View.GONE);
                }
            } else {
                discountLayout.setVisibility(View.GONE);
                productMrp.setVisibility(View.GONE);
            }

            final EditText normalSaleValue = normalSalesValue;
            final EditText cardRate = cardRateValue;
            // Card-rate edits are stored on the current row as raw text. A lone "." is skipped
            // because it cannot be read as a number yet.
            cardRate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!cardRate.getText().toString().equalsIgnoreCase(".")) {
                        currentSelectedVariant.put("updatedCardRate", cardRate.getText().toString());

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (currentSelectedVariant.hasField("updatedCardRate") && currentSelectedVariant.hasField("cardRate") &&
                            currentSelectedVariant.getDouble("updatedCardRate") > 0 && currentSelectedVariant.getDouble("cardRate") > 0) {
                        // This reduces to updated * 100 / cardRate, clamped to 0..100 and stored
                        // as mrp_discount. Example: cardRate 50, typed 40 gives 100 - 20 = 80.
                        double discount = 100 - ((currentSelectedVariant.getDouble("cardRate") - currentSelectedVariant.getDouble("updatedCardRate")) * 100) / currentSelectedVariant.getDouble("cardRate");
                        Double deduction = 0.0;
                        try {
                            if (discount < 0)
                                deduction = 0.0;
                            else if (discount > 100)
                                deduction = 100.0;
                            else
                                deduction = discount;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        currentSelectedVariant.put("mrp_discount", deduction);
                        mrp_discount = deduction;
                        updatedCartRate = currentSelectedVariant.getDouble("updatedCardRate");

                    }
                    // Writing the sale field back with its own value fires its watcher. That
                    // re-runs makeSaleEntry and the total with the new rate.
                    if (currentSelectedVariant.hasField("sale_val")) {
                        normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                    }
                }
            });

            final EditText unitPrice = unitPriceValue;
            // A price typed here replaces lst_price on the row, stored as text. The sale field is
            // then rewritten so the entry and total are recalculated.
            unitPriceValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!unitPrice.getText().toString().equalsIgnoreCase(".")) {
                        currentSelectedVariant.put("lst_price", unitPrice.getText().toString());

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (currentSelectedVariant.hasField("sale_val")) {
                        normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                    }

                }
            });
            if (feature_mrp_discount) {
                final EditText discount = discountValue;
                // Out-of-range input is corrected by setText and an early return. The setText
                // fires this watcher again with 0 or 100, and that second pass stores the value.
                // Empty text stores a deduction of 0. Non-numeric text shows a toast and resets
                // the field to 0.
                discount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!discount.getText().toString().equalsIgnoreCase(".")) {
                            currentSelectedVariant.put("mrp_discount", discount.getText().toString());
                            Double deduction = 0.0;
                            if (!discount.getText().toString().equalsIgnoreCase("")) {
                                try {
                                    if (Double.parseDouble(discount.getText().toString()) < 0) {
                                        discount.setText("0");
                                        return;
                                    } else if (Double.parseDouble(discount.getText().toString()) > 100) {
                                        discount.setText("100");
                                        return;
                                    } else
                                        deduction = Double.parseDouble(discount.getText().toString());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                                    discount.setText("0");
                                    return;
                                }
                            }
                            mrp_discount = deduction;
                            // Stored per category so other variants of the same category, and cart
                            // items on confirm, get the same discount. The row must have categ_id.
                            categDiscountMap.put(currentSelectedVariant.getM2ORecord("categ_id").getID(), deduction);
                            if (currentSelectedVariant.hasField("sale_val")) {
                                normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                            }
                        }

                    }
                });
                // The watcher is already attached, so each setText below also stores the starting
                // value on the row and in categDiscountMap. In edit or reorder mode the row's own
                // discount wins. Otherwise a positive shared mrp_discount wins, then the row's
                // discount, then the MRP-derived percent. bundle must be set here.
                if (order_edit_mode || bundle.containsKey("reorder")) {
                    if (currentSelectedVariant.hasField("mrp_discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("mrp_discount")));
                    } else if (currentSelectedVariant.hasField("discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("discount")));
                    } else {
                        discount.setText("" + MathHelper.roundConfig("" + percent_discount));
                    }
                } else {
                    if (mrp_discount > 0) {
                        discount.setText("" + MathHelper.roundConfig("" + mrp_discount));
                    } else {
                        // if any discount included
                        if (currentSelectedVariant.hasField("mrp_discount")) {
                            discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("mrp_discount")));
                        } else if (currentSelectedVariant.hasField("discount")) {
                            discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("discount")));
                        } else {
                            discount.setText("" + MathHelper.roundConfig("" + percent_discount));
                        }
                    }
                }
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.GONE);
            }


            // This pre-fill happens before the sale watcher below is attached, so it does not call
            // makeSaleEntry.
            if (currentSelectedVariant.hasField("sale_val") && currentSelectedVariant.getInt("sale_val") > 0)
                normalSalesValue.setText(currentSelectedVariant.getString("sale_val"));

            if (currentSelectedVariant.hasField("stock_val") && currentSelectedVariant.getInt("stock_val") > 0)
                normalStockValue.setText(currentSelectedVariant.getString("stock_val"));

            // Suggested quantity is converted to the default UOM by dividing by factor_inv.
            // Example: sugg 24, factor_inv 12 shows 2.0. sugg wins over qty_recommended when both
            // are positive.
            if (feature_secondary_suggested_order) {
                if (currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0)
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("sugg") / currentSelectedVariant.getDouble("factor_inv"))));
                else if (currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0)
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                else
                    mbqValue.setText("0");
            } else if (feature_product_suggestion) {
                if (currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0)
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                else
                    mbqValue.setText("0");
            } else
                mbqValue.setText("0");

            if (currentSelectedVariant.hasField("schemesAvailable") && currentSelectedVariant.getInt("schemesAvailable") > 0) {
                schemeDesc.setVisibility(View.VISIBLE);
                schemeLayout.setVisibility(View.VISIBLE);
                schemeDesc.setText(currentSelectedVariant.getInt("schemesAvailable") + " schemes Available.");
                schemeDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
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
        // The grid starts with the full, unfiltered list.
        variantGridAdapter = new VariantGridAdapter(getActivity(), variants, popupView);
        recyclerView.setAdapter(variantGridAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);

        variantName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rows are compared by id, so reselecting the current variant does nothing. The
                // spinner's first automatic callback at position 0 matches the preselected row and
                // changes nothing either.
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

        final EditText normalSaleValue = normalSalesValue;
        final TextView variant_popup_total1 = variant_popup_total;
        // Empty text is ignored and non-numeric text is caught. A negative value resets the field
        // to 0, which fires this watcher again. The grid row and total are refreshed after every
        // change, valid or not.
        normalSalesValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!s.toString().equalsIgnoreCase("")) {
                        int val = Integer.parseInt(s.toString());
                        if (val >= 0) {
                            makeSaleEntry(currentSelectedVariant, val, null);
                        } else {
                            normalSaleValue.setText("0");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                variantGridAdapter.updateSelectedItem();
                updateVariantTotal(variants, variant_popup_total1);
            }
        });


        // A card rate already on the row is reused. Otherwise it is derived from lst_price divided
        // by "Unit Measure", or equals lst_price when that key is absent. Example: lst_price 120,
        // Unit Measure 4 gives 30. Setting cardRateValue fires its watcher, which stores the text
        // and recomputes the discount.
        if (ModulesConfig.IsInstalled("feature_card_rate", mContext) && currentSelectedVariant.hasField("attribute_json")) {
            try {
                JSONObject jsObj = new JSONObject(currentSelectedVariant.getString("attribute_json"));
                if (currentSelectedVariant.hasField("updatedCardRate")) {
                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig(currentSelectedVariant.getString("cardRate")));
                    double cardRate = currentSelectedVariant.getDouble("updatedCardRate");
                    priceFactor.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", (Double) cardRate);
                    cardRateValue.setText("" + MathHelper.roundConfig(cardRate + ""));
                } else if (jsObj.has("Unit Measure")) {
                    double unitMeasure = jsObj.getDouble("Unit Measure");
                    double cardRate = currentSelectedVariant.getDouble("lst_price") / unitMeasure;
                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig(cardRate + ""));
                    priceFactor.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                    currentSelectedVariant.put("cardRate", (Double) cardRate);
                    cardRateValue.setText("" + updatedCartRate);
                } else {
                    double lst_price = currentSelectedVariant.getDouble("lst_price");
                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig(lst_price + ""));
                    priceFactor.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                    currentSelectedVariant.put("cardRate", (Double) lst_price);
                    cardRateValue.setText("" + updatedCartRate);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            priceFactor.setVisibility(View.GONE);
            cardRateLayout.setVisibility(View.GONE);
        }

        if (ModulesConfig.IsInstalled("feature_priceedit", mContext)) {
            unitPriceLayoutParent.setVisibility(View.VISIBLE);
        } else {
            unitPriceLayoutParent.setVisibility(View.GONE);
        }

        // This setText fires the unit-price watcher, so lst_price is written back onto the row as
        // text from here on.
        if (currentSelectedVariant.hasField("lst_price")) {
            unitPriceValue.setText("" + currentSelectedVariant.getDouble("lst_price"));
        }

        // Unlike the sale field, the stock entry is recorded in onTextChanged. Empty text records
        // nothing.
        normalStockValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!s.toString().equalsIgnoreCase("")) {
                        int val = Integer.parseInt(s.toString());
                        makeStockEntry(currentSelectedVariant, val);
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

        final EditText normalSaleValue1 = normalSaleValue;
        increaseSaleQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = 0;
                    if (!normalSaleValue1.getText().toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(normalSaleValue1.getText().toString());
                    }

                    // Empty text counts as 0 and a negative value resets to 0. The setText fires
                    // the sale watcher, which records the entry.
                    normalSaleValue1.setText("" + (val >= 0 ? val + 1 : 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decreaseSaleQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = 0;
                    if (!normalSaleValue1.getText().toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(normalSaleValue1.getText().toString());
                    }

                    // Quantity never goes below 0.
                    normalSaleValue1.setText("" + (val > 0 ? val - 1 : 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final EditText normalStockValue1 = normalStockValue;
        increaseStockQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int val = 0;
                    if (!normalStockValue1.getText().toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(normalStockValue1.getText().toString());
                    }
                    // Stock only goes up from a non-negative value. The new value is recorded
                    // right after, even when it is unchanged.
                    if (val >= 0) {
                        normalStockValue1.setText("" + ++val);
                    }
                    makeStockEntry(currentSelectedVariant, val);
                    variantGridAdapter.updateSelectedItem();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decreaseStockQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = 0;
                    if (!normalStockValue1.getText().toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(normalStockValue1.getText().toString());
                    }

                    if (val > 0) {
                        normalStockValue1.setText("" + --val);
                    }
                    makeStockEntry(currentSelectedVariant, val);
                    variantGridAdapter.updateSelectedItem();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Outside touches dismiss the popup, which runs the dismiss listener the same way the
        // confirm button does.
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        confirmBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The flag is cleared before dismiss so a new popup can open. dismiss also runs
                // the dismiss listener below.
                popupShown = false;
                variantListPopup.dismiss();
                // Cart items take the discount last entered for their category. Items whose
                // category has no entry keep their own discount. cart must be set when this
                // feature is on.
                if (feature_category_discount) {
                    for (OEDataRow item : cart.cartItemList) {
                        if (item.hasField("categ_id") && categDiscountMap.containsKey(item.getInt("categ_id"))) {
                            item.put("discount", categDiscountMap.get(item.getInt("categ_id")));
                        }
                    }
                }
                if (proceed) {
                    try {
                        DisplayCart(mContext, comment);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                    }
                } else {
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
        // This runs on every close, including outside taps and confirm. It hides the keyboard and
        // reloads page data.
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

        MainActivity main = new AppScope(mContext).main();
        // Showing is posted so it runs once the drawer layout is attached. showAtLocation needs
        // the anchor view's window token.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }
}
