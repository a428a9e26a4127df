package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    Button next;
    private boolean feature_secondary_suggested_order = false;
    private boolean displayMRP;
    private boolean feature_product_suggestion;
    private boolean feature_retailer_stock;
    private boolean feature_update_stock_while_ordering;
    OEDataRow currentSelectedVariant;
    OEDataRow previousSelectedVariant;
    boolean order_edit_mode=false;

    private Bundle bundle;
    private boolean feature_mrp_discount=false;
    private boolean feature_print_product_name=false;
    private boolean feature_print_product_code=false;
    /**
     * This is static, so it is shared by every instance. When above 0, it overrides per-variant
     * discounts outside edit/reorder mode.
     */
    static double mrp_discount;
    VariantGridAdapter variantGridAdapter;
    List<SpinnerObject> variantObjs=new ArrayList<>();

    /**
     * This is static and is copied into variants that have no stored updatedCardRate yet.
     */
    static double updatedCartRate;

    /**
     * This adapter binds variant tiles. A tap fills the detail views found in mView with the
     * tapped variant.
     */
    public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        List<OEDataRow> variants;
        View mView;
        Context mContext;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-SemiBold.ttf");
            Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-Regular.ttf");
            Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-Bold.ttf");
            final OEDataRow row=variants.get(holder.getAdapterPosition());

            updateCurrentUI(holder,row);
            ((VariantGridItem)holder).grid_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The outgoing selection is kept before currentSelectedVariant is replaced.
                previousSelectedVariant=currentSelectedVariant;
                // The position is read at click time, so the tap selects whatever row sits there
                // now.
                currentSelectedVariant=variants.get(holder.getAdapterPosition());
                ModifiedSearchableSpinner productCustomSpinner;
                TextView templatePrice,currentStockValue,mbqValue,uomValue,schemeDesc,prevValueLabel,priceFactor;
                EditText unitPriceValue,normalSaleValue,normalStockValue,discountValue,cardRateValue;
                LinearLayout schemeLayout,prevStockLayout,discountLayout,cardRateLayoutParent;
                TextView productMRP;
                productCustomSpinner=mView.findViewById(R.id.variantName);
                templatePrice=mView.findViewById(R.id.templatePrice);
                unitPriceValue=mView.findViewById(R.id.unitPriceValue);
                uomValue=mView.findViewById(R.id.uomValue);
                currentStockValue=mView.findViewById(R.id.currentStockValue);
                mbqValue=mView.findViewById(R.id.mbqValue);
                priceFactor=mView.findViewById(R.id.priceFactor);
                schemeDesc=mView.findViewById(R.id.schemeDesc);
                prevValueLabel=mView.findViewById(R.id.prevValue);
                schemeLayout=mView.findViewById(R.id.schemeLayout);
                prevStockLayout=mView.findViewById(R.id.prevStockLayout);
                normalSaleValue=mView.findViewById(R.id.normalSaleValue);
                normalStockValue=mView.findViewById(R.id.normalStockValue);
                productMRP=mView.findViewById(R.id.productMRP);
                discountLayout=mView.findViewById(R.id.discountLayoutParent);

                cardRateLayoutParent=mView.findViewById(R.id.cardRateLayoutParent);
                discountValue=mView.findViewById(R.id.discountValue);
                cardRateValue=mView.findViewById(R.id.cardRateValue);
                templatePrice.setText(MainActivity.currency_symbol+" "+MathHelper.roundConfig(""+row.getDouble("lst_price")));
                // The unit is shown as a suffix such as "/Box". It is empty when the variant has
                // no default_uom_name.
                String uomName=currentSelectedVariant.hasField("default_uom_name")?"/"+currentSelectedVariant.getString("default_uom_name"):"";
                uomValue.setText(uomName);

                // When editing or reordering, the row's own mrp_discount or discount is shown and
                // the static mrp_discount is ignored. In a new order, a positive static
                // mrp_discount takes precedence.
                if(order_edit_mode||bundle.containsKey("reorder"))
                {
                    if(row.hasField("mrp_discount"))
                    {
                        discountValue.setText(row.getString("mrp_discount"));
                    }
                    else if(row.hasField("discount"))
                    {
                        discountValue.setText(row.getString("discount"));
                    }
                }
                else
                {
                    if(mrp_discount>0)
                    {
                        discountValue.setText(""+mrp_discount);
                    }
                    else if(row.hasField("mrp_discount"))
                    {
                        discountValue.setText(row.getString("mrp_discount"));
                    }
                    else if(row.hasField("discount"))
                    {
                        discountValue.setText(row.getString("discount"));
                    }
                }

                // If no spinner entry matches the variant id, the index ends at
                // variantObjs.size().
                int variantIndex=0;
                for(SpinnerObject spinnerObject:variantObjs)
                {
                    if(spinnerObject.getId().equals(currentSelectedVariant.getInt("id")))
                    {
                        break;
                    }
                    variantIndex++;
                }
                productCustomSpinner.setSelection(variantIndex);
                if(ModulesConfig.IsInstalled("feature_card_rate",mContext)&&currentSelectedVariant.hasField("attribute_json"))
                {
                    try
                    {

                        JSONObject attributesJSON=new JSONObject(currentSelectedVariant.getString("attribute_json"));

                        if(currentSelectedVariant.hasField("updatedCardRate"))
                        {
                            double conversionFactor;
                            if(attributesJSON.has("Unit Measure"))
                            {
                                conversionFactor=attributesJSON.getDouble("Unit Measure");
                            }
                            else
                            {
                                conversionFactor=1;
                            }
                            // Card rate is the list price per unit measure. For example, lst_price
                            // 120 with "Unit Measure" 12 gives 10. A missing "Unit Measure" leaves
                            // the divisor at 1.
                            double unitRate=currentSelectedVariant.getDouble("lst_price")/conversionFactor;
                            // This local shadows the static updatedCartRate field. In this branch
                            // the variant's own stored card rate is shown. The two branches below
                            // write and show the static field instead.
                            double updatedCartRate=currentSelectedVariant.getDouble("updatedCardRate");

                            priceFactor.setText("Card Rate : "+ MathHelper.roundConfig("" + unitRate));
                            priceFactor.setVisibility(View.VISIBLE);
                            cardRateLayoutParent.setVisibility(View.VISIBLE);

                            currentSelectedVariant.put("updatedCardRate",updatedCartRate);
                            cardRateValue.setText(""+MathHelper.roundConfig(""+updatedCartRate));
                        }
                        else if(attributesJSON.has("Unit Measure"))
                        {
                            double conversionFactor=attributesJSON.getDouble("Unit Measure");
                            double unitRate=currentSelectedVariant.getDouble("lst_price")/conversionFactor;
                            priceFactor.setText("Card Rate : "+ MathHelper.roundConfig("" + unitRate));
                            priceFactor.setVisibility(View.VISIBLE);

                            cardRateLayoutParent.setVisibility(View.VISIBLE);
                            // Only these two branches store "cardRate" on the variant. The
                            // updatedCardRate branch leaves any existing "cardRate" untouched.
                            currentSelectedVariant.put("updatedCardRate",updatedCartRate);
                            currentSelectedVariant.put("cardRate", MathHelper.roundConfig("" + unitRate));
                            cardRateValue.setText(""+updatedCartRate);
                        }
                        else
                        {
                            // Without "Unit Measure", the card rate equals the list price.
                            double unitRate=currentSelectedVariant.getDouble("lst_price");
                            priceFactor.setText("Card Rate : "+MathHelper.roundConfig(""+unitRate));
                            priceFactor.setVisibility(View.VISIBLE);

                            cardRateLayoutParent.setVisibility(View.VISIBLE);
                            currentSelectedVariant.put("updatedCardRate",updatedCartRate);
                            currentSelectedVariant.put("cardRate", MathHelper.roundConfig(""+unitRate));
                            cardRateValue.setText(""+updatedCartRate);
                        }

                    } catch (JSONException e)
                    {
                        // If attribute_json does not parse, the card-rate views keep whatever
                        // visibility and text the previously selected variant left.
                        e.printStackTrace();
                    }
                }
                else
                {
                    priceFactor.setVisibility(View.GONE);
                    cardRateLayoutParent.setVisibility(View.GONE);
                }


                // Stock is shown in the default unit. For example, avail_qty 25 with factor_inv 12
                // gives MathHelper.roundDown(2.083…) followed by the unit name. Zero or missing
                // avail_qty shows "0".
                String qtyAvailable=MathHelper.roundDown((row.getDouble("avail_qty") / row.getFloat("factor_inv"))) + " " + row.getString("default_uom_name");
                if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
                    currentStockValue.setText("" + qtyAvailable);
                } else {
                    currentStockValue.setText("" + 0);
                }
                if(row.hasField("lst_price"))
                {
                    unitPriceValue.setText(""+row.getDouble("lst_price"));
                }
                // Percentage discount of the list price against the MRP
                double discount;
                if (displayMRP) {
                    if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                        discountLayout.setVisibility(View.VISIBLE);
                        productMRP.setVisibility(View.VISIBLE);
                        productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"),2).toString());
                        // Percentage below MRP. For example, t_mrp 100 and lst_price 80 give 20.
                        // t_mrp is preferred over mrp, and both must be above 0, which keeps the
                        // division off zero.
                        discount = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("t_mrp");

                    } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                        discountLayout.setVisibility(View.VISIBLE);
                        productMRP.setVisibility(View.VISIBLE);
                        productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"),2).toString());
                        discount = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("mrp");

                    } else {
                        discountLayout.setVisibility(View.GONE);
                        productMRP.setVisibility(View.GONE);
                        discount = 0;
                    }
                } else {
                    discountLayout.setVisibility(View.GONE);
                    productMRP.setVisibility(View.GONE);
                    discount = 0;
                }

                if(mrp_discount>0) {
                    discountValue.setText(""+ MathHelper.roundConfig(""+mrp_discount));
                }
                else{
                    discountValue.setText(""+MathHelper.roundConfig(""+discount));
                }
                // This switch has the final say on discountLayout visibility, overriding the MRP
                // branch above.
                if (feature_mrp_discount) {
                    discountLayout.setVisibility(View.VISIBLE);

                } else {
                    discountLayout.setVisibility(View.GONE);
                }
                // This is the last write to discountValue on a click, so it sets the final
                // precedence. A positive static mrp_discount wins, then the variant's
                // mrp_discount, then its discount. The MRP percentage from above survives only
                // when none of these apply. It also overwrites whatever the edit/reorder block set
                // earlier.
                if(mrp_discount>0) {
                    discountValue.setText(""+ mrp_discount);
                }
                else if (currentSelectedVariant.hasField("mrp_discount")) {
                    discountValue.setText(currentSelectedVariant.getString("mrp_discount"));
                } else {
                    if (currentSelectedVariant.hasField("discount")) {
                        discountValue.setText(currentSelectedVariant.getString("discount"));
                    }
                }

                // The previous retailer stock shows "0" when stock_qty is missing or not positive.
                if (feature_retailer_stock) {

                    if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                        prevValueLabel.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                    } else {
                        prevValueLabel.setText("Prev : 0");
                    }
                } else {

                    prevStockLayout.setVisibility(View.GONE);
                }
                // Under suggested ordering, "sugg" takes priority over "qty_recommended". Either
                // value is divided by factor_inv, so sugg 24 with factor_inv 12 shows 2.
                if (feature_secondary_suggested_order) {
                    if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                        double suggVal = row.getDouble("sugg");
                        double factorInv = row.getDouble("factor_inv");
                        mbqValue.setText("" + MathHelper.roundFloat((float) (suggVal / factorInv)));

                    } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                        double qtyRecommended = row.getDouble("qty_recommended");
                        double factorInv = row.getDouble("factor_inv");
                        mbqValue.setText("" + MathHelper.roundFloat((float) (qtyRecommended / factorInv)));

                    } else {
                        mbqValue.setText("" + 0);
                    }
                } else if (feature_product_suggestion) {
                    if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                        double qtyRecommended = row.getDouble("qty_recommended");
                        double factorInv = row.getDouble("factor_inv");
                        mbqValue.setText("" + MathHelper.roundFloat((float) (qtyRecommended / factorInv)));

                    } else {
                        mbqValue.setText("" + 0);
                    }
                } else {
                    mbqValue.setText("" + 0);
                }
                // Zero or missing values leave the entry fields empty rather than "0", unlike the
                // grid tiles.
                if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                    normalSaleValue.setText("" + row.getInt("sale_val"));
                } else {
                    normalSaleValue.setText("");
                }

                if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                    normalStockValue.setText("" + row.getInt("stock_val"));
                } else {
                    normalStockValue.setText("");
                }
                // The listener captures this row, and any failure while showing the scheme popup
                // is printed rather than thrown.
                if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
                    schemeDesc.setVisibility(View.VISIBLE);
                    schemeLayout.setVisibility(View.VISIBLE);
                    schemeDesc.setText(row.getInt("schemesAvailable") + " schemes Available.");
                    schemeDesc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                showSchemeDetailsPopup(row);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    schemeDesc.setVisibility(View.GONE);
                    schemeLayout.setVisibility(View.GONE);
                }
                variantGridAdapter.updateSelectedItem();
                }
            });

        }

        @Override
        public int getItemCount() {
            return variants.size();
        }
        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView variantName;
            TextView saleValue,stockValue;
            ImageView schemeIndicator, priority;
            RelativeLayout grid_item_layout,stockLayoutParent;
            CardView parentCard;


            VariantGridItem(View view) {
                super(view);
                variantName=view.findViewById(R.id.variantName);
                saleValue=view.findViewById(R.id.saleValue);
                stockValue=view.findViewById(R.id.stockValue);
                schemeIndicator=view.findViewById(R.id.schemeIndicator);
                priority=view.findViewById(R.id.priority);
                grid_item_layout=view.findViewById(R.id.grid_item_layout);
                parentCard=view.findViewById(R.id.parentCard);
                stockLayoutParent=view.findViewById(R.id.stockLayoutParent);


            }
        }
        public void updateCurrentUI(RecyclerView.ViewHolder holder, OEDataRow row)
        {
            // This compares the variant id with the selection to highlight the selected tile.
            // currentSelectedVariant must be set before any bind.
            if(currentSelectedVariant.getInt("id").equals(row.getInt("id")))
            {
                ((VariantGridItem)holder).parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));
            }
            else
            {
                ((VariantGridItem)holder).parentCard.setBackground(null);
            }
            String productCode="";
            // The label uses variant_name when it is present and non-blank, and "name" otherwise.
            // The bracketed default_code is added only when feature_print_product_code is
            // installed. The name replaces or follows the code only when
            // feature_print_product_name is set. With the name flag off, the label is just the
            // code or empty.
            if(row.hasField("variant_name")&&!row.getString("variant_name").equalsIgnoreCase("")) {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    productCode = "[" + row.getString("default_code") + "]";
                }

                if (feature_print_product_name) {
                    // The code is kept in front of the name only when the
                    // feature_print_product_code field is also set.
                    if (feature_print_product_code) {
                        productCode = productCode + " " + row.getString("variant_name");
                    } else {
                        productCode = row.getString("variant_name");

                    }
                }
                ((VariantGridItem)holder).variantName.setText(productCode);
            }
            else
            {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    productCode = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        productCode = productCode + " " + row.getString("name");
                    } else {
                        productCode = row.getString("name");

                    }
                }
                ((VariantGridItem)holder).variantName.setText(productCode);
            }
            // A positive sale_val turns both the count and the variant name green. Every branch
            // sets text and colour because holders are rebound.
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                ((VariantGridItem)holder).saleValue.setText(row.getString("sale_val"));
                ((VariantGridItem)holder).saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                ((VariantGridItem)holder).variantName.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem)holder).saleValue.setText("0");
                ((VariantGridItem)holder).saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                ((VariantGridItem)holder).variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));
            }
            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                ((VariantGridItem)holder).stockValue.setText(row.getString("stock_val"));
                ((VariantGridItem)holder).stockValue.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem)holder).stockValue.setText("0");
                ((VariantGridItem)holder).stockValue.setTextColor(getResources().getColor(R.color.colorHeading));

            }
            if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
                ((VariantGridItem)holder).schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                ((VariantGridItem)holder).schemeIndicator.setVisibility(View.GONE);
            }
            ((VariantGridItem)holder).priority.setVisibility(View.GONE);
            // The indicator was hidden just above, so it shows only for a strictly positive
            // priority.
            if (row.hasField("priority") && row.getFloat("priority") != 0 && (row.getFloat("priority") >0)) {
                ((VariantGridItem)holder).priority.setVisibility(View.VISIBLE);
            }
            // Stock figures on the tiles appear only when stock can be updated while ordering.
            if(feature_update_stock_while_ordering)
            {
               ((VariantGridItem)holder).stockLayoutParent.setVisibility(View.VISIBLE);
            }
            else
            {
                ((VariantGridItem)holder).stockLayoutParent.setVisibility(View.GONE);
            }
        }
        /**
         * Finds the row's position by id and refreshes it. If no id matches, the index ends at
         * variants.size().
         */
        public void updateSelectedItem(OEDataRow row)
        {
            int itemUpdateIndex = 0;
            for (OEDataRow product : variants) {
                if (product.get("id").equals(row.get("id"))) {
                    break;
                }
                itemUpdateIndex++;
            }
            notifyItemChanged(itemUpdateIndex);
        }
        /**
         * Item ids are positions, not row ids, so an id follows the slot rather than the variant.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position gets its own view type, so RecyclerView never hands one position's holder
         * to another position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

}
