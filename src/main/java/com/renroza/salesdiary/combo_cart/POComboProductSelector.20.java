package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class POComboProductSelector extends BaseTabLayoutFragment {


    /**
     * Static, so the value is shared by every instance of this fragment. A value above zero
     * overrides per-row discounts.
     */
    static double spr_margin;
    static double mrp_discount;
    VariantGridAdapter variantGridAdapter;
    Button next;
    private Bundle bundle;

    private boolean displayMRP;
    private boolean sprMargin;
    private boolean feature_product_suggestion;
    boolean order_edit_mode = false;
    private boolean feature_retailer_stock;
    private boolean feature_mrp_discount = false;

    private boolean feature_update_stock_while_ordering;
    private boolean feature_price_discount = false;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_print_product_name = false;
    private boolean feature_print_product_code = false;

    List<SpinnerObject> variantObjs = new ArrayList<>();

    OEDataRow currentSelectedVariant;
    OEDataRow previousSelectedVariant;

    /**
     * Grid adapter for the variants of one combo. Tapping a card makes it the current selection
     * and fills the detail fields from that row.
     */
    public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context mContext;
        List<OEDataRow> variants;
        View mView;

        public ProductGroupItemAdapter(Context context) {
            mContext = context;
        }

        public void setData(List<OEDataRow> variants) {
            this.variants = variants;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            mView = LayoutInflater.from(mContext).inflate(R.layout.variant_grid_item, parent, false);
            return new VariantGridItem(mView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Typeface typeFaceSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface typeFaceRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface typeFaceBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

            // Uses the holder's adapter position rather than the position argument.
            final OEDataRow row = variants.get(holder.getAdapterPosition());
            updateCurrentUI(holder, row);
            VariantGridItem item = (VariantGridItem) holder;

            item.grid_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The old selection must be saved before currentSelectedVariant is replaced.
                    previousSelectedVariant = currentSelectedVariant;
                    // Reads the position at click time, not the position at bind time, so the row
                    // matches the holder's current place.
                    currentSelectedVariant = variants.get(holder.getAdapterPosition());
                    ModifiedSearchableSpinner variantName = (ModifiedSearchableSpinner) mView.findViewById(R.id.variantName);
                    TextView templatePrice = (TextView) mView.findViewById(R.id.templatePrice);
                    TextView currentStockValue = (TextView) mView.findViewById(R.id.currentStockValue);
                    TextView mbqValue = (TextView) mView.findViewById(R.id.mbqValue);
                    TextView schemeDesc = (TextView) mView.findViewById(R.id.schemeDesc);
                    TextView prevValue = (TextView) mView.findViewById(R.id.prevValue);
                    LinearLayout schemeLayout = (LinearLayout) mView.findViewById(R.id.schemeLayout);
                    LinearLayout prevStockLayout = (LinearLayout) mView.findViewById(R.id.prevStockLayout);
                    TextView priceFactor = (TextView) mView.findViewById(R.id.priceFactor);
                    EditText normalSaleValue = (EditText) mView.findViewById(R.id.normalSaleValue);
                    EditText normalStockValue = (EditText) mView.findViewById(R.id.normalStockValue);
                    TextView productMRP = (TextView) mView.findViewById(R.id.productMRP);
                    LinearLayout discountLayout = (LinearLayout) mView.findViewById(R.id.discountLayoutParent);
                    EditText discountValue = (EditText) mView.findViewById(R.id.discountValue);
                    EditText marginValue = (EditText) mView.findViewById(R.id.marginValue);

                    templatePrice.setText(MainActivity.currency_symbol + " " + row.getDouble("lst_price"));

                    if (ModulesConfig.IsInstalled("feature_card_rate", mContext) && currentSelectedVariant.hasField("attribute_json")) {
                        try {
                            String attrJson = currentSelectedVariant.getString("attribute_json");
                            JSONObject attr = new JSONObject(attrJson);
                            // A variant that already has updatedCardRate shows its stored cardRate
                            // instead of recomputing one from lst_price.
                            if (currentSelectedVariant.hasField("updatedCardRate")) {
                                try {
                                    if (attr.has("Unit Measure")) {
                                        attr.getDouble("Unit Measure");
                                    }
                                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig(currentSelectedVariant.getString("cardRate")));
                                    double cardRate = currentSelectedVariant.getDouble("updatedCardRate");
                                    priceFactor.setVisibility(View.VISIBLE);
                                    currentSelectedVariant.put("updatedCardRate", cardRate);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    double cardRate = 0.0;
                                    if (attr.has("Unit Measure")) {
                                        // Card rate is the list price per unit measure. For
                                        // example, lst_price 120 with Unit Measure 12 gives 10.
                                        // Without that attribute, the list price itself is the
                                        // card rate.
                                        cardRate = currentSelectedVariant.getDouble("lst_price") / attr.getDouble("Unit Measure");

                                        priceFactor.setText("Card Rate : " + MathHelper.roundConfig(cardRate + ""));
                                        priceFactor.setVisibility(View.VISIBLE);
                                        currentSelectedVariant.put("cardRate", cardRate);

                                    } else {
                                        cardRate = currentSelectedVariant.getDouble("lst_price");
                                        priceFactor.setText("Card Rate : " + MathHelper.roundConfig(cardRate + ""));
                                        priceFactor.setVisibility(View.VISIBLE);
                                        currentSelectedVariant.put("cardRate", cardRate);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        priceFactor.setVisibility(View.GONE);
                    }

                    // In edit or reorder mode, the row's stored mrp_discount is preferred over
                    // discount.
                    if (order_edit_mode || bundle.containsKey("reorder")) {
                        if (row.hasField("mrp_discount")) {
                            discountValue.setText(row.getString("mrp_discount"));
                        } else if (row.hasField("discount")) {
                            discountValue.setText(row.getString("discount"));
                        }

                    } else {
                        if (mrp_discount > 0) {
                            discountValue.setText("" + mrp_discount);
                        } else if (row.hasField("mrp_discount")) {
                            discountValue.setText(row.getString("mrp_discount"));
                        } else if (row.hasField("discount")) {
                            discountValue.setText(row.getString("discount"));
                        }
                    }

                    // A stored spr_margin on the variant takes priority over the shared
                    // spr_margin, which is used only when above zero.
                    if (sprMargin) {
                        if (order_edit_mode || bundle.containsKey("reorder")) {
                            if (currentSelectedVariant.hasField("spr_margin")) {
                                marginValue.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("spr_margin")));
                            } else if (spr_margin > 0) {
                                marginValue.setText("" + MathHelper.roundConfig("" + spr_margin));
                            }

                        } else {
                            if (currentSelectedVariant.hasField("spr_margin")) {
                                marginValue.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("spr_margin")));
                            } else if (spr_margin > 0) {
                                marginValue.setText("" + MathHelper.roundConfig("" + spr_margin));
                            }
                        }
                    }
                    Iterator<SpinnerObject> iterator = variantObjs.iterator();
                    int i = 0;
                    // Finds the spinner index of the tapped variant by id. The loop stops on the
                    // first match, so i is that match's index. With no match, i ends equal to
                    // variantObjs.size().
                    while (iterator.hasNext() && !iterator.next().getId().equals(currentSelectedVariant.getInt("id"))) {
                        i++;
                    }
                    variantName.setSelection(i);
                    // Converts avail_qty into units of factor_inv and labels it with the default
                    // unit name. For example, 24 / 12 gives "2" followed by the unit name.
                    String avail_stock = MathHelper.roundDown((double) (row.getDouble("avail_qty") / (float) row.getFloat("factor_inv"))) + " " + row.getString("default_uom_name");
                    // Missing or non-positive stock is shown as a plain "0", with no unit.
                    if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
                        currentStockValue.setText("" + avail_stock);
                    } else {
                        currentStockValue.setText("0");
                    }

                    // Display MRP and Discount
                    double discountPer = 0.0;
                    if (displayMRP) {
                        if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                            discountLayout.setVisibility(View.VISIBLE);
                            productMRP.setVisibility(View.VISIBLE);
                            productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2).toString());
                            // Discount is the percentage below MRP. For example, t_mrp 200 and
                            // lst_price 150 give (200 - 150) * 100 / 200 = 25. The > 0 check rules
                            // out division by zero, and t_mrp is preferred over mrp.
                            discountPer = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("t_mrp");
                        } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                            discountLayout.setVisibility(View.VISIBLE);
                            productMRP.setVisibility(View.VISIBLE);
                            productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2).toString());
                            discountPer = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("mrp");
                        } else {
                            discountLayout.setVisibility(View.GONE);
                            productMRP.setVisibility(View.GONE);
                        }
                    } else {
                        discountLayout.setVisibility(View.GONE);
                        productMRP.setVisibility(View.GONE);
                    }

                    // This always overwrites discountValue, so the edit/reorder pre-fill above
                    // never stays on screen. A global mrp_discount above zero takes priority over
                    // the computed MRP discount.
                    if (mrp_discount > 0) {
                        discountValue.setText("" + MathHelper.roundConfig("" + mrp_discount));
                    } else {
                        discountValue.setText("" + MathHelper.roundConfig(discountPer + ""));
                    }

                    // This visibility overrides the one set in the MRP block. INVISIBLE keeps the
                    // row's space in the layout, while GONE above removes it.
                    if (feature_mrp_discount || feature_price_discount) {
                        discountLayout.setVisibility(View.VISIBLE);
                    } else {
                        discountLayout.setVisibility(View.INVISIBLE);
                    }

                    // This is the last write to discountValue, so it decides what is shown. When
                    // none of its branches applies, the value from the MRP-based discount above
                    // stays.
                    if (mrp_discount > 0) {
                        discountValue.setText("" + mrp_discount);
                    } else if (currentSelectedVariant.hasField("mrp_discount")) {
                        discountValue.setText(currentSelectedVariant.getString("mrp_discount"));
                    } else if (currentSelectedVariant.hasField("discount")) {
                        discountValue.setText(currentSelectedVariant.getString("discount"));
                    }

                    // Without retailer stock, the whole previous-stock row is removed rather than
                    // showing 0.
                    if (feature_retailer_stock) {
                        if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                            prevValue.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                        } else {
                            prevValue.setText("Prev : " + 0);
                        }
                    } else {
                        prevStockLayout.setVisibility(View.GONE);
                    }
                    if (feature_secondary_suggested_order) {
                        if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                            // A sugg value takes priority over qty_recommended. Either one is
                            // divided by factor_inv, so sugg 36 with factor_inv 12 shows 3.
                            mbqValue.setText(MathHelper.roundFloat((float) (row.getDouble("sugg").doubleValue() / row.getDouble("factor_inv").doubleValue())) + "");
                        } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                            mbqValue.setText(MathHelper.roundFloat((float) (row.getDouble("qty_recommended").doubleValue() / row.getDouble("factor_inv").doubleValue())) + "");
                        } else {
                            mbqValue.setText(0 + "");
                        }

                    } else {
                        // Without secondary suggestions, a recommendation is shown only when
                        // product suggestion is enabled. Otherwise the field shows 0.
                        if (feature_product_suggestion) {
                            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                                mbqValue.setText(MathHelper.roundFloat((float) (row.getDouble("qty_recommended").doubleValue() / row.getDouble("factor_inv").doubleValue())) + "");
                            } else {
                                mbqValue.setText(0 + "");
                            }
                        } else {
                            mbqValue.setText(0 + "");

                        }
                    }
                    // A non-positive or missing quantity leaves the field empty instead of showing
                    // 0.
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
                    // The scheme count is shown only when positive. Exceptions from the popup are
                    // caught, so a failure there does not crash the click.
                    if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                        schemeDesc.setVisibility(View.VISIBLE);
                        schemeLayout.setVisibility(View.VISIBLE);
                        schemeDesc.setText(row.getInt("schemesAvalilable") + " schemes Available.");
                        schemeDesc.setOnClickListener(new View.OnClickListener() {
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
                        schemeDesc.setVisibility(View.GONE);
                        schemeLayout.setVisibility(View.GONE);
                    }
                    variantGridAdapter.updateSelectedItem();
                }
            });
            // currentSelectedVariant must be set before the first bind, because every bind
            // compares against its id. The matching card gets the blue border, and all others are
            // cleared.
            if (currentSelectedVariant.getInt("id").equals(row.getInt("id"))) {
                item.parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));

            } else {
                item.parentCard.setBackground(null);
            }

            String pName = "";
            // Falls back to the template name when variant_name is missing or empty. The bracketed
            // default_code is kept only when both name and code printing are on, giving for
            // example "[ABC] Soap". With name printing off, only the code, or an empty string, is
            // shown.
            if (!(row.hasField("variant_name") && !row.getString("variant_name").equalsIgnoreCase(""))) {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    pName = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code)
                        pName = pName + " " + row.getString("name");
                    else
                        pName = row.getString("name");
                }
                item.variantName.setText(pName);
            } else {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    pName = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code)
                        pName = pName + " " + row.getString("variant_name");
                    else
                        pName = row.getString("variant_name");
                }
                item.variantName.setText(pName);
            }

            // A positive sale_val turns both the quantity and the name green. Other rows keep the
            // default heading colours.
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                item.saleValue.setText(row.getString("sale_val"));
                item.saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                item.variantName.setTextColor(getResources().getColor(R.color.greenProgress));

            } else {
                item.saleValue.setText("0");
                item.saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                item.variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));

            }
            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                item.stockValue.setText(row.getString("stock_val"));
                item.stockValue.setTextColor(getResources().getColor(R.color.greenProgress));

            } else {
                item.stockValue.setText("0");
                item.stockValue.setTextColor(getResources().getColor(R.color.colorHeading));

            }

            if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                item.schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                item.schemeIndicator.setVisibility(View.GONE);
            }

            item.priority.setVisibility(View.GONE);
            // The priority marker is hidden by default and shown only for a positive priority
            // value.
            if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
                item.priority.setVisibility(View.VISIBLE);
            }

            // The stock entry area follows the update-stock-while-ordering feature.
            if (feature_update_stock_while_ordering) {
                item.stockLayoutParent.setVisibility(View.VISIBLE);
            } else {
                item.stockLayoutParent.setVisibility(View.GONE);
            }

        }


        /**
         * Finds the row with the same id and refreshes only that item. If no id matches, index
         * ends equal to variants.size().
         */
        public void updateSelectedItem(final OEDataRow row) {
            int index = 0;
            for (OEDataRow varient : variants) {
                if (!varient.get("id").equals(row.get("id"))) {
                    index++;
                } else {
                    break;
                }
            }
            notifyItemChanged(index);
        }

        @Override
        public int getItemCount() {
            return variants.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView never reuses a holder bound for
            // one position at another.
            return position;

        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, not row ids, so they do not follow a variant if the list is
            // reordered.
            return position;
        }

        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView variantName;
            TextView saleValue;
            TextView stockValue;
            ImageView schemeIndicator;
            ImageView priority;
            RelativeLayout grid_item_layout;
            CardView parentCard;
            RelativeLayout stockLayoutParent;


            VariantGridItem(View view) {
                super(view);
                variantName = view.findViewById(R.id.variantName);
                saleValue = view.findViewById(R.id.saleValue);
                stockValue = view.findViewById(R.id.stockValue);
                schemeIndicator = view.findViewById(R.id.schemeIndicator);
                priority = view.findViewById(R.id.priority);
                grid_item_layout = view.findViewById(R.id.grid_item_layout);
                parentCard = view.findViewById(R.id.parentCard);
                stockLayoutParent = view.findViewById(R.id.stockLayoutParent);
            }
        }
    }

}
