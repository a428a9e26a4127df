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
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows a full-screen popup for choosing and ordering product variants. The popup
 * offers group and variant filters, sale and stock quantity entry, and discount and margin fields.
 * The popupShown flag keeps it to one popup at a time.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {
    private boolean feature_retailer_mbq=false;
    private boolean feature_secondary_suggested_order=false;
    private boolean popupShown = false;
    Callable<String> onDismissAction =null;
    private boolean feature_print_product_name= false;
    private boolean feature_print_product_code= false;
    OEDataRow currentSelectedVariant;
    OEDataRow previousSelectedVariant;
    VariantGridAdapter variantGridAdapter;
    String comment;
    boolean order_edit_mode=false;
    private boolean displayMRP=false;
    String StockDisplay="SUP : ";
    PopupWindow variantListPopup;
    private boolean feature_retailer_stock;
    private boolean feature_mrp_discount=false;
    private boolean feature_price_discount=false;
    private boolean feature_product_suggestion;
    private boolean sprMargin;
    private boolean feature_update_stock_while_ordering;
    private Bundle bundle;
    static double mrp_discount=0.0;
    static double spr_margin=0.0;
    float discount;
    Button dismiss;
    List<SpinnerObject> variantObjs = new ArrayList<>();
    List<OEDataRow> filteredVariants = new ArrayList<>();
    /**
     * Builds and shows the variant popup for one product. When proceed is true, confirming opens
     * the cart; otherwise confirming refreshes the page. Most of the popup is filled only when
     * variants is non-empty, but the grid adapter is always built over the full list.
     */
    private void showVariantsGridPopup(final String title, final List<OEDataRow> variants, final boolean proceed, boolean showUOMPopup) {
        // Until a filter is picked, filteredVariants refers to the same list that was passed in,
        // not a copy.
        filteredVariants=variants;
        // One-element arrays let the anonymous spinner listeners write the chosen attribute ids
        // back. A value of 0 means nothing is selected.
        final int[] selectedGroupAttrID = {0};
        final int[] selectedVariantAttrID = {0};
        // These statics are shared across popups. They are reset on every open so values from the
        // previous product are not carried over.
        mrp_discount=0.0;
        spr_margin=0.0;
        variantObjs.clear();
        // Only one popup may be open at a time. The flag is cleared when the order is confirmed
        // and when the popup is dismissed.
        if(popupShown ){
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        List<SpinnerObject> groupAttrObjs = new ArrayList<>();
        List<SpinnerObject> variantAttrObjs = new ArrayList<>();
        List<Integer> groupAttrIds = new ArrayList<>();
        List<Integer> variantAttrIds = new ArrayList<>();
        // Set before anything is built, so a second call during construction is rejected by the
        // check above.
        popupShown=true;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.variant_grid_popup, null);
        RecyclerView variantList = popupView.findViewById(R.id.prod_var_recyclerview);
        LinearLayout confirmOrder = popupView.findViewById(R.id.prod_var_confirm_btn);
        LinearLayout supStockLayout = popupView.findViewById(R.id.supStockLayout);
        LinearLayout mbqLayout = popupView.findViewById(R.id.mbqLayout);
        LinearLayout prodSelectedCard = popupView.findViewById(R.id.prodSelectedCard);
        LinearLayout stockLayoutParent = popupView.findViewById(R.id.stockLayoutParent);
        TextView templateName = popupView.findViewById(R.id.templateName);
        TextView templatePrice = popupView.findViewById(R.id.templatePrice);
        TextView priceFactor = popupView.findViewById(R.id.priceFactor);
        TextView beforeDiscountPrice = popupView.findViewById(R.id.beforeDiscountPrice);
        ModifiedSearchableSpinner variantName = popupView.findViewById(R.id.variantName);
        TextView currentStockValue = popupView.findViewById(R.id.currentStockValue);
        TextView MRP = popupView.findViewById(R.id.productMRP);
        EditText discountVal = popupView.findViewById(R.id.discountValue);
        EditText marginVal = popupView.findViewById(R.id.marginValue);
        TextView discountTextTV = popupView.findViewById(R.id.discountTextTV);
        if(feature_mrp_discount){
            discountTextTV.setText("SPL Discount(%)");
        }else if(feature_price_discount){
            discountTextTV.setText("Discount");
        }
        LinearLayout discountLayout = popupView.findViewById(R.id.discountLayoutParent);
        LinearLayout marginLayout = popupView.findViewById(R.id.marginLayoutParent);
        TextView mbqValueText = popupView.findViewById(R.id.mbqValue);
        TextView showschemeTV = popupView.findViewById(R.id.schemeDesc);
        TextView variant_popup_total = (TextView) popupView.findViewById(R.id.variant_popup_total);
        TextView stockText= popupView.findViewById(R.id.stockText);
        TextView previousValue= popupView.findViewById(R.id.prevValue);
        ModifiedSearchableSpinner groupSelection = popupView.findViewById(R.id.groupSelection);
        ModifiedSearchableSpinner variantSelection = popupView.findViewById(R.id.variantSelection);
        LinearLayout variantSelectionLayout = popupView.findViewById(R.id.variantSelectionLayout);
        TextView recomTextLayout = popupView.findViewById(R.id.recommendedProduct);
        stockText.setText(StockDisplay);
        if(ModulesConfig.IsInstalled("feature_show_supplier_stock",mContext)){
            supStockLayout.setVisibility(View.VISIBLE);
        }else {
            supStockLayout.setVisibility(View.GONE);
        }
        if (feature_retailer_mbq && feature_product_suggestion) {
            mbqLayout.setVisibility(View.VISIBLE);
        } else {
            mbqLayout.setVisibility(View.GONE);
        }
        if(feature_update_stock_while_ordering) {
            stockLayoutParent.setVisibility(View.VISIBLE);
        } else {
            stockLayoutParent.setVisibility(View.GONE);
        }
        int checkDefaultProduct=0;
        LinearLayout schemeLayout = popupView.findViewById(R.id.schemeLayout);
        LinearLayout prevValueLayout = popupView.findViewById(R.id.prevStockLayout);
        final EditText purchaseSaleVal,purchaseStockVal;
        ImageView increment_product_sale_qty, decrement_product_sale_qty;
        ImageView increment_product_stock_qty, decrement_product_stock_qty;

        purchaseSaleVal = popupView.findViewById(R.id.normalSaleValue);
        purchaseStockVal = popupView.findViewById(R.id.normalStockValue);
        increment_product_stock_qty = popupView.findViewById(R.id.increaseStockQty);
        decrement_product_stock_qty = popupView.findViewById(R.id.decreaseStockQty);
        increment_product_sale_qty = popupView.findViewById(R.id.increaseSaleQty);
        decrement_product_sale_qty = popupView.findViewById(R.id.decreaseSaleQty);
        final EditText normalSaleValue =purchaseSaleVal;
        final EditText normalStockValue =purchaseStockVal;
        // Full screen, and focusable so the quantity, discount and margin fields can receive
        // keyboard input.
        variantListPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        templateName.setText(title);

        // Everything up to the end of this block needs at least one variant, because it reads
        // variants.get(0) further down.
        if (variants.size() > 0) {
            // Position 0 in both filter spinners is a placeholder with id 0. Every filter listener
            // ignores position 0.
            groupAttrObjs.add(new SpinnerObject(0, "Select Product Group"));
            variantAttrObjs.add(new SpinnerObject(0, "Select Product Variant"));

            int total_value = 0;
            double total_bill_value = 0;
            // A single pass over the variants does four things. It builds one name-spinner label
            // per variant, sums the running sale totals, and collects the distinct group and
            // variant attributes.
            for (OEDataRow variant : variants) {
                String prefix="";
                // Rows with a non-empty variant_name are labelled by it; the others are labelled
                // by name.
                if(variant.hasField("variant_name") &
                        !variant.getString("variant_name").equalsIgnoreCase("")) {
                    String prod_code="";
                    if(variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code",mContext)){
                        prod_code="["+variant.getString("default_code")+"]";
                    }
                    // The label starts as the bracketed default_code, or empty if the code feature
                    // is off. Example: code A1 and name Soap give "[A1] Soap" when both print
                    // flags are on, and "Soap" when only the name flag is on.
                    prefix=prod_code;
                    if(feature_print_product_name) {
                        if (feature_print_product_code) {
                            prefix=prod_code + " " +variant.getString("variant_name");
                        } else {
                            prefix=variant.getString("variant_name");
                        }
                    }
                    // Exactly one entry is added per variant and none is skipped. This keeps
                    // variantObjs positions aligned with variants, which the name spinner listener
                    // depends on.
                    variantObjs.add(new SpinnerObject(variant.getInt("id"),prefix ));
                }else{
                    String prod_code="";
                    if(variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code",mContext)){
                        prod_code="["+variant.getString("default_code")+"]";
                    }
                    prefix=prod_code;
                    if(feature_print_product_name){
                        if(feature_print_product_code) {
                            prefix=prod_code +" "+ variant.getString("name");
                        }else{
                            prefix=variant.getString("name");
                        }
                    }
                    variantObjs.add(new SpinnerObject(variant.getInt("id"),prefix ));
                }
                // Only rows with a positive sale_val count toward the totals, and the amount also
                // needs lst_price. Example: sale_val 3 at lst_price 12.5 adds 37.5 to the bill and
                // 3 to the item count.
                if (variant.hasField("sale_val") && variant.getInt("sale_val") > 0) {
                    if(variant.hasField("lst_price")) {
                        total_bill_value += variant.getInt("sale_val") * variant.getDouble("lst_price");
                    }
                    total_value += variant.getInt("sale_val");
                }
                // The id lists deduplicate attributes, so each group appears once, in order of
                // first occurrence.
                if (variant.hasField("group_attr_id") && variant.hasField("group_name") && !groupAttrIds.contains(variant.getM2ORecord("group_attr_id").getID())) {
                    groupAttrIds.add(variant.getM2ORecord("group_attr_id").getID());
                    groupAttrObjs.add(new SpinnerObject(variant.getM2ORecord("group_attr_id").getID(), variant.getString("group_name")));
                }
                if (variant.hasField("variant_attr_id") && variant.hasField("variant_name") && !variantAttrIds.contains(variant.getM2ORecord("variant_attr_id").getID())) {
                    variantAttrIds.add(variant.getM2ORecord("variant_attr_id").getID());
                    variantAttrObjs.add(new SpinnerObject(variant.getM2ORecord("variant_attr_id").getID(), variant.getString("variant_name")));
                }
            }
            variant_popup_total.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(total_bill_value + "") + "(" + total_value + " items)");

            ArrayAdapter<SpinnerObject> groupAttrObjsAdapter = new ArrayAdapter<>(mContext,
                    R.layout.spinner_item_newui, groupAttrObjs);
            groupSelection.setAdapter(groupAttrObjsAdapter);
            ArrayAdapter<SpinnerObject> variantAttrObjsAdapter = new ArrayAdapter<>(mContext,
                    R.layout.spinner_item_newui, variantAttrObjs);
            variantSelection.setAdapter(variantAttrObjsAdapter);
            // Basic filtering: each spinner filters the full list on its own attribute only. A new
            // pick replaces the effect of the other spinner.
            groupSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    //Storing the key of the spinner item
                    if (position > 0) {
                        filteredVariants=new ArrayList<>();
                        selectedGroupAttrID[0] = (Integer) groupAttrObjs.get(position).getId();
                        for(OEDataRow row:variants){
                            if(selectedGroupAttrID[0]>0 && row.getM2ORecord("group_attr_id").getID()==selectedGroupAttrID[0]){
                                filteredVariants.add(row);
                            }
                        }
                        variantGridAdapter = new VariantGridAdapter(getActivity(),filteredVariants,popupView);
                        variantList.setAdapter(variantGridAdapter);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                        variantList.setLayoutManager(layoutManager);
                        variantList.setHasFixedSize(false);
                        variantList.setNestedScrollingEnabled(false);
                        variantGridAdapter.notifyDataSetChanged();
                        // The list is passed to the adapter again after it is attached, so the
                        // grid holds the newly filtered rows.
                        variantGridAdapter.setData(filteredVariants);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            variantSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    //Storing the key of the spinner item
                    if (position > 0) {
                        filteredVariants=new ArrayList<>();
                        selectedVariantAttrID[0] = (Integer) variantAttrObjs.get(position).getId();
                        for(OEDataRow row:variants){
                            if(selectedVariantAttrID[0]>0 && row.getM2ORecord("variant_attr_id").getID()==selectedVariantAttrID[0]){
                                filteredVariants.add(row);
                            }
                        }
                        variantGridAdapter = new VariantGridAdapter(getActivity(),filteredVariants,popupView);
                        variantList.setAdapter(variantGridAdapter);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                        variantList.setLayoutManager(layoutManager);
                        variantList.setHasFixedSize(false);
                        variantList.setNestedScrollingEnabled(false);
                        variantGridAdapter.notifyDataSetChanged();
                        variantGridAdapter.setData(filteredVariants);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });


            // The advanced filter replaces the adapters and listeners set above, so the two
            // selections are combined instead of replacing each other.
            if(ModulesConfig.IsInstalled("feature_advanced_variants_filter",mContext)){
                //set adapters
                ArrayAdapter<SpinnerObject> groupAttrObjsAdapter1 = new ArrayAdapter<>(mContext,
                        R.layout.spinner_item_newui, groupAttrObjs);
                groupSelection.setAdapter(groupAttrObjsAdapter1);
                ArrayAdapter<SpinnerObject> variantAttrObjsAdapter2 = new ArrayAdapter<>(mContext,
                        R.layout.spinner_item_newui, variantAttrObjs);
                variantSelection.setAdapter(variantAttrObjsAdapter2);
                //select listner
                groupSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        //Storing the key of the spinner item
                        if (position > 0) {
                            filteredVariants=new ArrayList<>();
                            selectedGroupAttrID[0] = (Integer) groupAttrObjs.get(position).getId();
                            for(OEDataRow row:variants){
                                if(selectedGroupAttrID[0]>0 && row.getM2ORecord("group_attr_id").getID()==selectedGroupAttrID[0]){
                                    filteredVariants.add(row);
                                }
                            }
                            // The result is narrowed further by the variant attribute if one is
                            // already chosen.
                            List<OEDataRow> tempFilteredVariants=new ArrayList<>();
                            if(selectedVariantAttrID[0]>0){
                                for(OEDataRow row:filteredVariants){
                                    if(selectedVariantAttrID[0]>0  && row.hasField("variant_attr_id") && row.getM2ORecord("variant_attr_id").getID()==selectedVariantAttrID[0]){
                                        tempFilteredVariants.add(row);
                                    }
                                }
                            }
                            // If the combined filter matches nothing, the group-only result is
                            // kept so the grid is not emptied.
                            if(tempFilteredVariants.size()>0){
                                filteredVariants=tempFilteredVariants;
                            }
                            variantGridAdapter = new VariantGridAdapter(getActivity(),filteredVariants,popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            variantList.setLayoutManager(layoutManager);
                            variantList.setHasFixedSize(false);
                            variantList.setNestedScrollingEnabled(false);
                            variantList.setAdapter(variantGridAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                variantSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        //Storing the key of the spinner item
                        if (position > 0) {
                            filteredVariants=new ArrayList<>();
                            selectedVariantAttrID[0] = (Integer) variantAttrObjs.get(position).getId();
                            for(OEDataRow row:variants){
                                if(selectedVariantAttrID[0]>0  && row.hasField("variant_attr_id") && row.getM2ORecord("variant_attr_id").getID()==selectedVariantAttrID[0]){
                                    filteredVariants.add(row);
                                }
                            }
                            List<OEDataRow> tempFilteredVariants=new ArrayList<>();
                            if(selectedGroupAttrID[0]>0){
                                for(OEDataRow row:filteredVariants){
                                    if(selectedGroupAttrID[0]>0  && row.hasField("group_attr_id") && row.getM2ORecord("group_attr_id").getID()==selectedGroupAttrID[0]){
                                        tempFilteredVariants.add(row);
                                    }
                                }
                            }
                            // Same fallback as the group filter: if no row matches both
                            // attributes, the single-attribute result is shown.
                            if(tempFilteredVariants.size()>0){
                                filteredVariants=tempFilteredVariants;
                            }
                            variantGridAdapter = new VariantGridAdapter(getActivity(),filteredVariants,popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            variantList.setLayoutManager(layoutManager);
                            variantList.setHasFixedSize(false);
                            variantList.setNestedScrollingEnabled(false);
                            variantList.setAdapter(variantGridAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }else{
                // Without the advanced filter, only the group spinner is offered.
                variantSelectionLayout.setVisibility(View.GONE);
            }

            // checkDefaultProduct stays 0, so the first variant is the initial selection. Current
            // and previous both start on the same row.
            currentSelectedVariant = variants.get(checkDefaultProduct);
            previousSelectedVariant = variants.get(checkDefaultProduct);

            prodSelectedCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean show_pop_uom = ModulesConfig.IsInstalled("feature_show_uom_popup", mContext);
                        if(show_pop_uom) {
                            // Tapping the selected-product card opens the UOM picker only when
                            // that feature is installed.
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSaleValue);
                        }
                    } catch (Exception e) {
                        // Any failure here is rethrown unchecked and is not handled locally.
                        throw new RuntimeException(e);
                    }
                }
            });
            // This text is a placeholder; it is always replaced below by the margin and fixed_cost
            // aware price.
            templatePrice.setText(MainActivity.currency_symbol + " " + currentSelectedVariant.getDouble("lst_price"));
            if (ModulesConfig.IsInstalled("feature_card_rate", mContext)) {
                if (currentSelectedVariant.hasField("attribute_json")) {
                    try {
                        JSONObject jsonObject = new JSONObject(currentSelectedVariant.getString("attribute_json"));
                        // A card rate stored on the row earlier is shown as is, instead of being
                        // recomputed.
                        if (currentSelectedVariant.hasField("updatedCardRate")) {
                            String cardRateText = "Card Rate : " + MathHelper.roundConfig(currentSelectedVariant.getString("cardRate"));
                            double cardRateVal = currentSelectedVariant.getDouble("updatedCardRate");
                            priceFactor.setText(cardRateText);
                            priceFactor.setVisibility(View.VISIBLE);
                            currentSelectedVariant.put("updatedCardRate", cardRateVal);
                        } else if (jsonObject.has("Unit Measure")) {
                            // Card rate is the list price per unit measure. Example: lst_price 120
                            // with Unit Measure 12 gives 10. It is stored on the row as cardRate.
                            double cardRatePrice = currentSelectedVariant.getDouble("lst_price") / jsonObject.getDouble("Unit Measure");
                            String cardRateText = "Card Rate : " + MathHelper.roundConfig(cardRatePrice + "");
                            priceFactor.setText(cardRateText);
                            priceFactor.setVisibility(View.VISIBLE);
                            currentSelectedVariant.put("cardRate", cardRatePrice);
                        } else {
                            double cardRatePrice = currentSelectedVariant.getDouble("lst_price");
                            String cardRateText = "Card Rate : " + MathHelper.roundConfig(cardRatePrice + "");
                            priceFactor.setText(cardRateText);
                            priceFactor.setVisibility(View.VISIBLE);
                            currentSelectedVariant.put("cardRate", cardRatePrice);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    priceFactor.setVisibility(View.GONE);
                }
            }else {
                priceFactor.setVisibility(View.GONE);
            }
            // fixed_cost is added to the displayed price after any extra_margin reduction. It is 0
            // when the row lacks the field.
            double fixed_cost=0;
            if(currentSelectedVariant.hasField("fixed_cost")){
                fixed_cost=currentSelectedVariant.getDouble("fixed_cost");
            }
            if (currentSelectedVariant.hasField("recType")) {
                recomTextLayout.setVisibility(View.VISIBLE);
                recomTextLayout.setText(currentSelectedVariant.getString("recType"));
            }else{
                recomTextLayout.setVisibility(View.GONE);
            }
            // extra_margin is a percent taken off lst_price, and the original price is shown
            // struck through. Example: lst_price 200, extra_margin 10, fixed_cost 5 shows 205
            // struck and 185 as the price.
            if (currentSelectedVariant.hasField("extra_margin") && currentSelectedVariant.getDouble("extra_margin") > 0) {
                beforeDiscountPrice.setVisibility(View.VISIBLE);
                beforeDiscountPrice.setPaintFlags(beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(currentSelectedVariant.getDouble("lst_price") + fixed_cost, 2).doubleValue());
                double margin=currentSelectedVariant.getDouble("lst_price") - (currentSelectedVariant.getDouble("lst_price") * currentSelectedVariant.getDouble("extra_margin") / 100);
                templatePrice.setText(MainActivity.currency_symbol + " " +MathHelper.round(margin+fixed_cost,2).doubleValue());
            } else {
                beforeDiscountPrice.setVisibility(View.GONE);
                templatePrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(currentSelectedVariant.getDouble("lst_price")+fixed_cost,2).doubleValue());
            }

            variantName.setAdapter(new ArrayAdapter<>(mContext,
                    R.layout.spinner_item_newui, variantObjs));
           // Previous retailer stock is shown only for positive stock_qty; otherwise it shows 0.
           if (feature_retailer_stock) {
                if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                    previousValue.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                } else {
                    previousValue.setText("Prev : " + 0);
                }
            }else {
               prevValueLayout.setVisibility(View.GONE);
            }
            // Available quantity is converted into the default UOM and rounded down. Example:
            // avail_qty 25 with factor_inv 12 shows "2 <uom>".
            double avail_qty=currentSelectedVariant.getDouble("avail_qty");
            String uom_name=currentSelectedVariant.getString("default_uom_name");
            double factor_inv=currentSelectedVariant.getFloat("factor_inv");
            String display_str=MathHelper.roundDown(avail_qty/factor_inv)+" "+uom_name;
            // The converted text is shown only when avail_qty is positive; zero or a missing field
            // shows "0".
            if (currentSelectedVariant.hasField("avail_qty") && currentSelectedVariant.getInt("avail_qty") > 0) {
                currentStockValue.setText(""+display_str);
            } else {
                currentStockValue.setText("0");
            }
            // discount percentage of the list price against the MRP
            double default_discount;
            if (displayMRP) {
                if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    MRP.setVisibility(View.VISIBLE);
                    MRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2).toString());
                    // Default discount is the list price's percent below MRP, and t_mrp is
                    // preferred over mrp. Example: MRP 100 and lst_price 80 give 20.
                    default_discount = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("t_mrp");
                } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    MRP.setVisibility(View.VISIBLE);
                    MRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2).toString());
                    default_discount = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("mrp");
                } else {
                    discountLayout.setVisibility(View.GONE);
                    MRP.setVisibility(View.GONE);
                    default_discount=0;
                }
            } else {
                discountLayout.setVisibility(View.GONE);
                MRP.setVisibility(View.GONE);
                default_discount=0;
            }
            if(sprMargin) {
                marginLayout.setVisibility(View.VISIBLE);
            } else {
                marginLayout.setVisibility(View.GONE);
            }
            // These two blocks run last, so discountLayout's final visibility follows
            // feature_price_discount alone. INVISIBLE keeps the row's space in the layout.
            if(feature_mrp_discount) {
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.INVISIBLE);
            }
            if(feature_price_discount) {
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.INVISIBLE);
            }
            final EditText discount=discountVal;
            discountVal.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }
                        @Override
                        public void afterTextChanged(Editable editable) {
                            // A lone "." is skipped so a decimal can be typed without being stored
                            // or parsed.
                            if(!discount.getText().toString().equalsIgnoreCase(".")) {
                                // The raw text is stored on the row before any range check.
                                currentSelectedVariant.put("mrp_discount", discount.getText().toString());
                                Double input_discount=0.0;
                                if (!discount.getText().toString().equalsIgnoreCase("")) {
                                    try {
                                        if(feature_mrp_discount) {
                                            // Clamping calls setText, which runs this watcher
                                            // again with the clamped value. The return stops the
                                            // old value from being applied.
                                            if (Double.parseDouble(discount.getText().toString()) < 0) {
                                                discount.setText("0");
                                                return;
                                            }else if (Double.parseDouble(discount.getText().toString()) > 100) {
                                                discount.setText("100");
                                                return;
                                            }else {
                                                input_discount = Double.parseDouble(discount.getText().toString());
                                            }
                                        }else if(feature_price_discount) {
                                            if (Double.parseDouble(discount.getText().toString()) < 0) {
                                                discount.setText("0");
                                                return;
                                            }else if (Double.parseDouble(discount.getText().toString()) > currentSelectedVariant.getDouble("lst_price")) {
                                                discount.setText(""+currentSelectedVariant.getDouble("lst_price"));
                                                return;
                                            }else {
                                                input_discount = Double.parseDouble(discount.getText().toString());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                                        discount.setText("0");
                                        return;
                                    }
                                }
                                // If neither discount feature is on, input_discount stays 0 here.
                                mrp_discount=input_discount;
                                if (currentSelectedVariant.hasField("sale_val")) {
                                    // Rewriting the sale text fires saleTextWatcher, which records
                                    // the sale entry again with the new discount.
                                    normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                                }
                            }
                        }
                    }
            );
            final EditText margin=marginVal;
            marginVal.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }
                        @Override
                        public void afterTextChanged(Editable editable) {
                                // Margin is a percent limited to 0 to 100. Text that is not a
                                // number, including a lone ".", is reset to 0 with a toast.
                                currentSelectedVariant.put("spr_margin", marginVal.getText().toString());
                                Double input_margin=0.0;

                                if (!margin.getText().toString().equalsIgnoreCase("")) {
                                    try {
                                            if (Double.parseDouble(margin.getText().toString()) < 0) {
                                                margin.setText("0");
                                                return;
                                            }else if (Double.parseDouble(margin.getText().toString()) > 100) {
                                                margin.setText("100");
                                                return;
                                            }else {
                                                input_margin = Double.parseDouble(margin.getText().toString());
                                            }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Invalid Margin", Toast.LENGTH_SHORT).show();
                                        margin.setText("0");
                                        return;
                                    }
                                }
                                spr_margin=input_margin;
                                // As with the discount, rewriting the sale text re-records the
                                // entry with the new margin.
                                if (currentSelectedVariant.hasField("sale_val")) {
                                    normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                                }
                        }
                    }
            );
            // For a new order, the discount prefill order is the static value, then the row's
            // mrp_discount, then its discount, then the MRP-derived default. Editing or reordering
            // skips the static value. Each setText fires the watcher above, so the prefilled value
            // is also stored on the row.
            if(!order_edit_mode && !bundle.containsKey("reorder")) {
                if (mrp_discount > 0) {
                    discount.setText("" + MathHelper.roundConfig(mrp_discount + ""));
                } else if (currentSelectedVariant.hasField("mrp_discount")) {
                    discount.setText("" + MathHelper.roundConfig(currentSelectedVariant.getString("mrp_discount") + ""));
                }else if (currentSelectedVariant.hasField("discount")) {
                    discount.setText("" + MathHelper.roundConfig( currentSelectedVariant.getString("discount") + ""));
                }
                else {
                    discount.setText("" + MathHelper.roundConfig(default_discount + ""));
                }
                if (sprMargin) {
                    if (currentSelectedVariant.hasField("spr_margin")) {
                        margin.setText("" + MathHelper.roundConfig(currentSelectedVariant.getString("spr_margin") + ""));
                    } else if(spr_margin>0){
                    margin.setText("" + MathHelper.roundConfig(spr_margin + ""));
                   }
                }
            }else{
                if (currentSelectedVariant.hasField("mrp_discount")) {
                    discount.setText("" + MathHelper.roundConfig(currentSelectedVariant.getString("mrp_discount") + ""));
                }else if (currentSelectedVariant.hasField("discount")) {
                    discount.setText("" + MathHelper.roundConfig( currentSelectedVariant.getString("discount") + ""));
                }
                else {
                    discount.setText("" + MathHelper.roundConfig(default_discount + ""));
                }
                if (sprMargin) {
                    if (currentSelectedVariant.hasField("spr_margin")) {
                        margin.setText("" + MathHelper.roundConfig(currentSelectedVariant.getString("spr_margin") + ""));
                    } else if(spr_margin>0){
                        margin.setText("" + MathHelper.roundConfig(spr_margin + ""));
                    }
                }
            }

            // Prefilled quantities fire the sale and stock watchers, so existing entries are
            // recorded again with the discount already set above.
            if (currentSelectedVariant.hasField("sale_val") && currentSelectedVariant.getInt("sale_val") > 0) {
                normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
            }
            if (currentSelectedVariant.hasField("stock_val") && currentSelectedVariant.getInt("stock_val") > 0) {
                normalStockValue.setText(currentSelectedVariant.getString("stock_val"));
            }

            if(feature_secondary_suggested_order) {
                if (currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0) {
                    // Suggested quantities are held in base units and shown divided by factor_inv.
                    // Example: sugg 24 with factor_inv 12 shows 2. sugg takes priority over
                    // qty_recommended.
                    mbqValueText.setText("" + MathHelper.roundFloat((float)(currentSelectedVariant.getDouble("sugg") / currentSelectedVariant.getDouble("factor_inv"))));
                }else if(currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0) {
                    mbqValueText.setText("" + MathHelper.roundFloat((float)(currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                }else{
                    mbqValueText.setText("0");
                }
            }else if (feature_product_suggestion) {
                if(currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended")>0) {
                    mbqValueText.setText("" + MathHelper.roundFloat((float)(currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                }else {
                    mbqValueText.setText("0");
                }
            }else {
                mbqValueText.setText("0");
            }

            // The field name is spelled as the row stores it.
            if (currentSelectedVariant.hasField("schemesAvalilable") && currentSelectedVariant.getInt("schemesAvalilable") > 0) {
                showschemeTV.setVisibility(View.VISIBLE);
                schemeLayout.setVisibility(View.VISIBLE);
                showschemeTV.setText(currentSelectedVariant.getInt("schemesAvalilable")+ " schemes Available.");
                showschemeTV.setOnClickListener(new View.OnClickListener() {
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
                showschemeTV.setVisibility(View.GONE);
                schemeLayout.setVisibility(View.GONE);
            }
        }
        // Built over the full list even when it is empty; the filter listeners swap in their own
        // adapters later.
        variantGridAdapter = new VariantGridAdapter(getActivity(),variants,popupView);
        variantList.setAdapter(variantGridAdapter);
        RecyclerView.LayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(mContext);
        variantList.setLayoutManager(layoutManager);
        variantList.setHasFixedSize(false);
        variantList.setNestedScrollingEnabled(false);
        variantGridAdapter.notifyDataSetChanged();
        variantGridAdapter.setData(variants);
        variantName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 indexes variants directly, which relies on the one-label-per-variant order
                // built above. Comparing ids means reselecting the same item leaves
                // previousSelectedVariant unchanged.
                if (!currentSelectedVariant.get("id").equals(variants.get(arg2).get("id"))) {
                    previousSelectedVariant = currentSelectedVariant;
                    currentSelectedVariant = variants.get(arg2);
                    variantGridAdapter.updateSelectedItem();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        final TextView variant_popup_total_text = variant_popup_total;

        TextWatcher saleTextWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int val;
                    // Empty text leaves the entry untouched. Text that is not a number, such as
                    // "-", is caught and ignored.
                    if(!s.toString().equalsIgnoreCase("")){
                        val= Integer.parseInt(s.toString());
                        if (val >= 0) {
                            makeSaleEntry(currentSelectedVariant,val,null);
                        }else{
                            normalSaleValue.setText("0");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The grid row and the popup total are refreshed even when parsing failed.
                variantGridAdapter.updateSelectedItem();
                updateVariantTotal(variants, variant_popup_total_text);
            }

        };
        TextWatcher stockTextWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the sale watcher, stock is recorded in onTextChanged, and negative values
                // are passed through as typed.
                try {
                    int val;
                    if(!s.toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(s.toString());
                        makeStockEntry(currentSelectedVariant,val);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                variantGridAdapter.notifyDataSetChanged();
            }

        };
        normalSaleValue.addTextChangedListener(saleTextWatcher);
        normalStockValue.addTextChangedListener(stockTextWatcher);
        increment_product_sale_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty field counts as 0, so the first tap gives 1. A negative value is
                    // reset to 0.
                    int val = normalSaleValue.getText().toString().equalsIgnoreCase("") ? 0: Integer.parseInt(normalSaleValue.getText().toString());
                    if (val >= 0) {
                        val = val + 1;
                    } else {
                        val = 0;
                    }
                    normalSaleValue.setText("" + val);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decrement_product_sale_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int val = normalSaleValue.getText().toString().equalsIgnoreCase("") ? 0:Integer.parseInt(normalSaleValue.getText().toString());
                    // Sale quantity never goes below 0.
                    if (val > 0) {
                        val = val - 1;
                    } else {
                        val = 0;
                    }
                    normalSaleValue.setText("" + val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        increment_product_stock_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int val = normalStockValue.getText().toString().equalsIgnoreCase("") ? 0:Integer.parseInt(normalStockValue.getText().toString());
                    if (val >= 0) {
                        val = val + 1;
                        // Setting the text fires stockTextWatcher, which records the new value as
                        // well.
                        normalStockValue.setText("" + val);
                    }
                    makeStockEntry(currentSelectedVariant,val);
                    variantGridAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decrement_product_stock_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int val = normalStockValue.getText().toString().equalsIgnoreCase("") ? 0 :Integer.parseInt(normalStockValue.getText().toString());
                    if (val > 0) {
                        val = val - 1;
                        normalStockValue.setText("" + val);
                    }
                    // At 0 the field is not rewritten, so this call is what records the zero.
                    makeStockEntry(currentSelectedVariant,val);
                    variantGridAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Touching outside closes the popup, which runs the dismiss listener below.
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        confirmOrder.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Cleared before dismissing so the cart or refreshed page can open a new popup.
                popupShown=false;
                variantListPopup.dismiss();
                // proceed decides whether confirming opens the cart or refreshes the current page.
                if (proceed) {
                    try {
                        DisplayCart(mContext,comment);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    try {
                        RefreshPageData();
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                onDismissAction =null;
            }
        });
        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown=false;
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onDismissAction =null;
            }
        });
        AppScope scope=new AppScope(mContext);
        final MainActivity main=scope.main();
        // Posted so the popup is shown after the current UI work, anchored to the drawer layout's
        // window.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }
}
