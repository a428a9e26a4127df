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
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab for choosing variants of a primary combo product. Tapping a grid item copies that variant's
 * price, stock, discount, card rate and suggestion into the detail panel
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

    Button next;
    private boolean feature_retailer_stock = false;
    private boolean feature_update_stock_while_ordering = false;
    private boolean displayMRP = false;
    OEDataRow currentSelectedVariant;
    OEDataRow previousSelectedVariant;
    /**
     * Static, so every instance shares it. When card rate is enabled it seeds updatedCardRate on
     * any variant that has none yet
     */
    static double updatedCartRate = 0;
    private boolean feature_mrp_discount = false;
    /**
     * Static. While it is above zero it takes precedence over each variant's own discount in the
     * detail panel
     */
    static double mrp_discount = 0;
    private boolean feature_print_product_name = false;
    private boolean feature_print_product_code = false;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_product_suggestion = false;
    VariantGridAdapter variantGridAdapter;
    List<SpinnerObject> variantObjs = new ArrayList<>();
    private Bundle bundle;
    boolean order_edit_mode = false;

    /**
     * Grid of variants. mView must hold the detail panel views that are looked up on each tap
     */
    public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context mContext;
        View mView;
        List<OEDataRow> variants;

        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView stockValue;
            TextView saleValue;
            TextView variantName;
            ImageView priority;
            ImageView schemeIndicator;
            RelativeLayout grid_item_layout;
            RelativeLayout stockLayoutParent;
            CardView parentCard;

            VariantGridItem(View v) {
                super(v);
                variantName = (TextView) v.findViewById(R.id.variantName);
                saleValue = (TextView) v.findViewById(R.id.saleValue);
                stockValue = (TextView) v.findViewById(R.id.stockValue);
                schemeIndicator = (ImageView) v.findViewById(R.id.schemeIndicator);
                priority = (ImageView) v.findViewById(R.id.priority);
                grid_item_layout = (RelativeLayout) v.findViewById(R.id.grid_item_layout);
                parentCard = (CardView) v.findViewById(R.id.parentCard);
                stockLayoutParent = (RelativeLayout) v.findViewById(R.id.stockLayoutParent);

            }

        }

        /**
         * The id is the position, so an item keeps its id only while it keeps its place in the
         * list
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView never hands a holder bound at
            // one position to another
            return position;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {


            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            // The row is captured at bind time for the click handler, while the handler looks up
            // the tapped position again when clicked
            final OEDataRow row = variants.get(holder.getAdapterPosition());
            updateCurrentUI(holder, row);

            ((VariantGridItem) holder).grid_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Keep the old selection before replacing it
                    previousSelectedVariant = currentSelectedVariant;
                    currentSelectedVariant = variants.get(holder.getAdapterPosition());
                    ModifiedSearchableSpinner variant = mView.findViewById(R.id.variantName);
                    TextView templatePrice = mView.findViewById(R.id.templatePrice);
                    TextView uomValue = mView.findViewById(R.id.uomValue);
                    TextView currentStockValue = mView.findViewById(R.id.currentStockValue);
                    TextView mbqValue = mView.findViewById(R.id.mbqValue);
                    TextView priceFactor = mView.findViewById(R.id.priceFactor);
                    TextView txt_schemeDesc = mView.findViewById(R.id.schemeDesc);
                    TextView prevValue = mView.findViewById(R.id.prevValue);
                    LinearLayout schemeLayout = mView.findViewById(R.id.schemeLayout);
                    LinearLayout prevStockLayout = mView.findViewById(R.id.prevStockLayout);
                    EditText normalSaleValue = mView.findViewById(R.id.normalSaleValue);
                    EditText normalStockValue = mView.findViewById(R.id.normalStockValue);
                    TextView productMRP = mView.findViewById(R.id.productMRP);
                    LinearLayout discountLayout = mView.findViewById(R.id.discountLayoutParent);
                    LinearLayout cardRateLayout = mView.findViewById(R.id.cardRateLayoutParent);
                    EditText discountPercentage = (EditText) mView.findViewById(R.id.discountValue);
                    EditText cardRateValue = (EditText) mView.findViewById(R.id.cardRateValue);
                    templatePrice.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + row.getDouble("lst_price")));
                    uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
                    // For a new order the prefill order is the shared mrp_discount, then the row's
                    // mrp_discount, then discount. Edit mode and reorder skip the shared value.
                    // bundle must be set before any tap
                    if (!order_edit_mode && !bundle.containsKey("reorder")) {
                        if (mrp_discount > 0) {
                            discountPercentage.setText("" + mrp_discount);
                        } else if (row.hasField("mrp_discount")) {
                            discountPercentage.setText(row.getString("mrp_discount"));
                        } else if (row.hasField("discount")) {
                            discountPercentage.setText(row.getString("discount"));
                        }
                    } else {
                        if (row.hasField("mrp_discount")) {
                            discountPercentage.setText(row.getString("mrp_discount"));
                        } else if (row.hasField("discount")) {
                            discountPercentage.setText(row.getString("discount"));
                        }
                    }
                    // Finds the spinner entry whose id matches the tapped variant. If none
                    // matches, i ends at variantObjs.size()
                    int i = 0;
                    for (SpinnerObject variantsObj : variantObjs) {
                        if (variantsObj.getId().equals(currentSelectedVariant.getInt("id"))) {
                            break;
                        }
                        i++;
                    }
                    variant.setSelection(i);
                    try {

                        if (ModulesConfig.IsInstalled("feature_card_rate", mContext) && currentSelectedVariant.hasField("attribute_json")) {
                            JSONObject attribute_json = new JSONObject(currentSelectedVariant.getString("attribute_json"));
                            // A variant that already carries updatedCardRate keeps it; otherwise
                            // it is seeded from the shared updatedCartRate. In this branch a
                            // missing "Unit Measure" key throws JSONException, which skips the
                            // remaining card rate steps
                            if (currentSelectedVariant.hasField("updatedCardRate")) {
                                // The label shows the computed card rate, the input keeps the stored updated rate
                                Double cardRate = Double.valueOf(currentSelectedVariant.getDouble("lst_price") / attribute_json.getDouble("Unit Measure"));
                                Double updatedCardRate = currentSelectedVariant.getDouble("updatedCardRate");
                                priceFactor.setText("Card Rate : " + MathHelper.roundConfig("" + cardRate));
                                priceFactor.setVisibility(View.VISIBLE);
                                cardRateLayout.setVisibility(View.VISIBLE);
                                currentSelectedVariant.put("updatedCardRate", updatedCardRate.doubleValue());
                                cardRateValue.setText("" + MathHelper.roundConfig("" + updatedCardRate.doubleValue()));
                            } else {
                                // Card rate is price per unit measure, e.g. lst_price 120 with
                                // Unit Measure 12 gives 10
                                if (attribute_json.has("Unit Measure")) {
                                    Double unitValue = 0.0;
                                    unitValue = Double.valueOf(currentSelectedVariant.getDouble("lst_price") / attribute_json.getDouble("Unit Measure"));
                                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig("" + unitValue));
                                    priceFactor.setVisibility(View.VISIBLE);
                                    cardRateLayout.setVisibility(View.VISIBLE);
                                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                                    currentSelectedVariant.put("cardRate", MathHelper.roundConfig("" + unitValue));
                                    cardRateValue.setText("" + updatedCartRate);
                                } else {
                                    // Without a unit measure the card rate is the list price
                                    // itself
                                    Double unitValue = 0.0;
                                    unitValue = Double.valueOf(currentSelectedVariant.getDouble("lst_price"));
                                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig("" + unitValue));
                                    priceFactor.setVisibility(View.VISIBLE);
                                    cardRateLayout.setVisibility(View.VISIBLE);
                                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                                    currentSelectedVariant.put("cardRate", unitValue.doubleValue());
                                    cardRateValue.setText("" + updatedCartRate);
                                }
                            }
                        } else {
                            priceFactor.setVisibility(View.GONE);
                            cardRateLayout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Built before the avail_qty check, so it is computed even when only "0" is
                    // shown. The quantity is divided by factor_inv to express it in the default
                    // unit, e.g. 24 / 12 = 2 before MathHelper.roundDown
                    String uomVal = MathHelper.roundDown(row.getDouble("avail_qty") / row.getFloat("factor_inv")) + " " + row.getString("default_uom_name");
                    if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
                        currentStockValue.setText("" + uomVal);
                    } else {
                        currentStockValue.setText("0");
                    }
                    double discountVal = 0.0;
                    if (displayMRP) {
                        if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                            discountLayout.setVisibility(View.VISIBLE);
                            productMRP.setVisibility(View.VISIBLE);
                            productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2).toString());
                            // Percentage off MRP, e.g. MRP 200 and lst_price 150 give 25. The > 0
                            // check above keeps this from dividing by zero, and t_mrp is preferred
                            // over mrp
                            discountVal = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100.0) / currentSelectedVariant.getDouble("t_mrp");
                        } else {
                            if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                                discountLayout.setVisibility(View.VISIBLE);
                                productMRP.setVisibility(View.VISIBLE);
                                productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2).toString());
                                discountVal = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100.0) / currentSelectedVariant.getDouble("mrp");
                            } else {
                                discountLayout.setVisibility(View.GONE);
                                productMRP.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        discountLayout.setVisibility(View.GONE);
                        productMRP.setVisibility(View.GONE);
                    }
                    // The discount field is written several times on each tap, and the last write
                    // wins. The block below overrides this one whenever mrp_discount is above zero
                    // or the variant has an mrp_discount or discount field. So the MRP-derived
                    // value survives only when neither field exists
                    if (mrp_discount > 0) {
                        discountPercentage.setText("" + MathHelper.roundConfig("" + mrp_discount));
                    } else {
                        discountPercentage.setText("" + MathHelper.roundConfig("" + discountVal));
                    }
                    // This overrides the visibility chosen from the MRP check above. INVISIBLE
                    // keeps the row's space in the layout
                    if (feature_mrp_discount) {
                        discountLayout.setVisibility(View.VISIBLE);
                    } else {
                        discountLayout.setVisibility(View.INVISIBLE);
                    }
                    if (mrp_discount > 0) {
                        discountPercentage.setText("" + mrp_discount);
                    } else {
                        if (currentSelectedVariant.hasField("mrp_discount")) {
                            discountPercentage.setText(currentSelectedVariant.getString("mrp_discount"));
                        } else if (currentSelectedVariant.hasField("discount")) {
                            discountPercentage.setText(currentSelectedVariant.getString("discount"));
                        }
                    }
                    if (feature_retailer_stock) {
                        if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                            prevValue.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                        } else {
                            prevValue.setText("Prev : 0");
                        }

                    } else {
                        prevStockLayout.setVisibility(View.GONE);
                    }

                    // sugg takes precedence over qty_recommended. Both are divided by factor_inv,
                    // e.g. sugg 48 with factor_inv 12 shows 4
                    if (feature_secondary_suggested_order) {
                        if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                            mbqValue.setText("" + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
                        } else {
                            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                                mbqValue.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                            } else {
                                mbqValue.setText("0");
                            }
                        }
                    } else {
                        if (feature_product_suggestion) {
                            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                                mbqValue.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                            } else {
                                mbqValue.setText("0");
                            }
                        } else {
                            mbqValue.setText("0");
                        }
                    }

                    // Zero or missing leaves the input empty instead of showing 0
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
                    if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                        txt_schemeDesc.setVisibility(View.VISIBLE);
                        schemeLayout.setVisibility(View.VISIBLE);
                        txt_schemeDesc.setText(row.getInt("schemesAvalilable") + " schemes Available.");
                        // The listener is replaced on every selection and uses the row captured
                        // for this grid item
                        txt_schemeDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    showSchemeDetailsPopup(row);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        txt_schemeDesc.setVisibility(View.GONE);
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

        /**
         * currentSelectedVariant must be set before the first bind, since its id is read here for
         * every row. The selected variant gets the bordered background, and every other row has it
         * cleared
         */
        public void updateCurrentUI(RecyclerView.ViewHolder holder, OEDataRow row) {
            if (currentSelectedVariant.getInt("id").equals(row.getInt("id"))) {
                ((VariantGridItem) holder).parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));
            } else {
                ((VariantGridItem) holder).parentCard.setBackground(null);
            }
            // The code prefix appears only when the feature_print_product_code module is
            // installed. The name appears only when feature_print_product_name is on. With the
            // name on but feature_print_product_code off, the name replaces the prefix. With the
            // name off, the label is just the prefix or empty
            if (row.hasField("variant_name") && !row.getString("variant_name").equalsIgnoreCase("")) {
                String tempText = "";
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    tempText = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        tempText = tempText + " " + row.getString("variant_name");
                    } else {
                        tempText = row.getString("variant_name");
                    }
                }
                ((VariantGridItem) holder).variantName.setText(tempText);
            } else {
                // Same label rules, falling back to name when variant_name is missing or empty
                String tempText = "";
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    tempText = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        tempText = tempText + " " + row.getString("name");
                    } else {
                        tempText = row.getString("name");
                    }
                }
                ((VariantGridItem) holder).variantName.setText(tempText);
            }
            // Green marks rows that already have a sale quantity
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                ((VariantGridItem) holder).saleValue.setText(row.getString("sale_val"));
                ((VariantGridItem) holder).saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                ((VariantGridItem) holder).variantName.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem) holder).saleValue.setText("0");
                ((VariantGridItem) holder).saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                ((VariantGridItem) holder).variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));
            }

            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                ((VariantGridItem) holder).stockValue.setText(row.getString("stock_val"));
                ((VariantGridItem) holder).stockValue.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem) holder).stockValue.setText("0");
                ((VariantGridItem) holder).stockValue.setTextColor(getResources().getColor(R.color.colorHeading));
            }
            if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.GONE);
            }
            ((VariantGridItem) holder).priority.setVisibility(View.GONE);
            // The icon was hidden just above, so it shows only for a positive priority
            if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
                ((VariantGridItem) holder).priority.setVisibility(View.VISIBLE);
            }
            if (feature_update_stock_while_ordering) {
                ((VariantGridItem) holder).stockLayoutParent.setVisibility(View.VISIBLE);
            } else {
                ((VariantGridItem) holder).stockLayoutParent.setVisibility(View.GONE);
            }
        }

        /**
         * Refreshes the row whose id matches. Ids are compared with equals, so both must be the
         * same type. If none matches, index ends at variants.size()
         */
        public void updateSelectedItem(OEDataRow row) {

            int index = 0;

            for (OEDataRow x : variants) {
                if (x.get("id").equals(row.get("id"))) {
                    break;
                }
                index++;
            }
            notifyItemChanged(index);
        }
    }
}
