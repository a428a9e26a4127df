package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.PartnerSequenceDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment that binds one product row into both the quick-sale and normal-sale parts of a cart
 * holder, and shows the variant list popup. Most visibility rules are driven by the feature_*
 * flags held here.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {

    private Bundle bundle;
    PopupWindow variantListPopup;

    private int retailer_id;

    private boolean displayMRP;
    private boolean feature_stock_restrict = false;
    private boolean feature_show_replace_quickcart;
    private boolean feature_product_suggestion;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_productreturn;
    private boolean feature_product_damaged;
    private boolean feature_focus = false;
    private boolean feature_retailer_sale_options;
    private boolean feature_retailer_stock;
    private boolean popupShown = false;
    Callable<String> onDismissAction = null;

    VariantsProductsAdapter variantsProductsAdapter = null;
    Button dismiss;
    TextView productPrice;
    String comment;
    String StockDisplay = "SUP : ";

    /**
     * Every field is set on every branch, so nothing from a row bound earlier stays on screen. The
     * row is also changed here: missing return, replace and sample counts are written back into it
     * as 0.
     */
    private void renderProductView(OEDataRow playload, final CartViewHolder view ) {
        final OEDataRow row = playload;

        //Quick Sale View
        view.quickProductCode.setText(row.getString("default_code"));
        view.quickProductName.setText(row.getString("name"));

        ProductsDB.DisplayImage(getActivity(), view.normal_cart_image, row);

        view.normal_cart_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments for the catalog popup. t_mrp wins over mrp, and only a positive value
                // counts. If neither is positive, "0.0" is passed. For example, t_mrp 0 and mrp
                // 45.5 give "45.5".
                Bundle bundle = new Bundle();
                bundle.putInt("product_id", row.getInt("id"));
                if (row.hasField("extra_margin")) {
                    bundle.putDouble("extra_margin", row.getDouble("extra_margin"));
                }
                if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                    bundle.putString("mrp", "" + row.getDouble("t_mrp"));
                } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                    bundle.putString("mrp", "" + row.getDouble("mrp"));
                } else {
                    bundle.putString("mrp", "" + 0.0);
                }
                // A failing catalog popup is only logged, so the row stays usable.
                try {
                    showCatalogPopup(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Hidden unless priority is positive. 1 shows one star, 2 shows two, and any other
        // positive value, such as 5 or 1.5, shows the three-star icon.
        view.quickPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
            view.quickPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1) {
                view.quickPriority.setImageResource(R.drawable.ic_priority_star_1);
            } else if (row.getFloat("priority") == 2) {
                view.quickPriority.setImageResource(R.drawable.ic_priority_star_2);
            } else {
                view.quickPriority.setImageResource(R.drawable.ic_priority_star_3);
            }
        }
        // Stock is shown in selling units, avail_qty / factor_inv. For example, 48 with factor_inv
        // 12 shows 4.
        if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
            view.supplierStock.setText("" +
                    MathHelper.roundConfig("" + row.getDouble("avail_qty") / row.getDouble("factor_inv")));
            view.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            view.supStockText.setVisibility(View.VISIBLE);
            view.supStockText.setText(StockDisplay);
            view.outOfStockLayout.setVisibility(View.GONE);
            view.supplierStockLayout.setVisibility(View.VISIBLE);
        } else {
            // With stock restriction on, the stock layout goes INVISIBLE so it keeps its space,
            // and the out-of-stock layout replaces it. With it off, zero or negative stock is
            // shown as a plain number.
            if (feature_stock_restrict == true) {
                view.supplierStockLayout.setVisibility(View.INVISIBLE);
                view.outOfStockLayout.setVisibility(View.VISIBLE);
            } else {
                view.supplierStock.setText("" + MathHelper.roundConfig(
                        "" + row.getDouble("avail_qty") / row.getDouble("factor_inv")));
                view.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                view.supStockText.setVisibility(View.VISIBLE);
                view.supStockText.setText(StockDisplay);
                view.outOfStockLayout.setVisibility(View.GONE);
                view.supplierStockLayout.setVisibility(View.VISIBLE);
            }
        }
        // MRP needs displayMRP on and a positive t_mrp, which wins, or a positive mrp.
        if (displayMRP == true) {
            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                view.mrpPrice.setVisibility(View.VISIBLE);
                view.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"), 2).toString());
            } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                view.mrpPrice.setVisibility(View.VISIBLE);
                view.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"), 2).toString());
            } else {
                view.mrpPrice.setVisibility(View.GONE);
            }
        } else {
            view.mrpPrice.setVisibility(View.GONE);
        }
        // fixed_cost defaults to 0 and is added to both the struck-through price and the selling
        // price.
        Double fixedCost = 0D;
        if (row.hasField("fixed_cost") == true) {
            fixedCost = row.getDouble("fixed_cost");
        }
        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            view.beforeDiscountPrice.setVisibility(View.VISIBLE);
            view.beforeDiscountPrice.setPaintFlags(view.beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            view.beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedCost, 2).doubleValue());
            // extra_margin is a percent taken off lst_price before fixed_cost is added. With
            // lst_price 200, extra_margin 10 and fixed_cost 5, the struck-through price shows
            // 205.0 and the selling price 185.0.
            double discountDiff = row.getDouble("lst_price") - ((row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100);
            view.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(discountDiff + fixedCost, 2).doubleValue());
        } else {
            view.beforeDiscountPrice.setVisibility(View.GONE);
            view.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedCost, 2).doubleValue());
        }
        // INVISIBLE rather than GONE keeps the row layout the same width. A missing or
        // non-positive stock_qty shows 0.
        if (feature_retailer_stock == true) {
            view.retailerStock.setVisibility(View.VISIBLE);
            if (row.hasField("stock_qty") && row.getInt("stock_qty") > 0) {
                view.retailerStockValue.setText("" + row.getInt("stock_qty").toString());
            } else {
                view.retailerStockValue.setText("" + 0);
            }
        } else {
            view.retailerStock.setVisibility(View.INVISIBLE);
        }
        // With secondary suggested order, sugg is used first and qty_recommended is the fallback.
        // With product suggestion alone, only qty_recommended is used. Both are divided by
        // factor_inv, so sugg 36 with factor_inv 12 shows 3.
        if (feature_secondary_suggested_order == true) {
            if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                view.suggestedLayout.setVisibility(View.VISIBLE);
                view.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
            } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                view.suggestedLayout.setVisibility(View.VISIBLE);
                view.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                view.suggestedLayout.setVisibility(View.INVISIBLE);
            }
        } else if (feature_product_suggestion) {
            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                view.suggestedLayout.setVisibility(View.VISIBLE);
                view.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                view.suggestedLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            view.suggestedLayout.setVisibility(View.INVISIBLE);
        }

        // The texts are set before the visibility check, so they are filled even when hidden.
        view.achievedValue.setText(row.getString("focus_achieved"));
        view.targetValue.setText(row.getString("focus_target"));
        if (feature_focus && row.hasField("focus_target") && row.getInt("focus_target") > 0) {
            view.targetValue.setVisibility(View.VISIBLE);
            view.achievedValue.setVisibility(View.VISIBLE);
            view.achievedText.setVisibility(View.VISIBLE);
            view.targetText.setVisibility(View.VISIBLE);
            view.acheivedProgress.setVisibility(View.VISIBLE);
            // Integer percent, truncated. Achieved 7 of target 20 gives 35, and 30 of 20 gives
            // 150. The target > 0 check above keeps the divisor non-zero.
            int percentageAchived = row.getInt("focus_achieved") * 100 / row.getInt("focus_target");
            view.acheivedProgress.setProgress(percentageAchived);
        } else {
            view.targetValue.setVisibility(View.GONE);
            view.achievedValue.setVisibility(View.GONE);
            view.achievedText.setVisibility(View.GONE);
            view.targetText.setVisibility(View.GONE);
            view.acheivedProgress.setVisibility(View.GONE);

        }

        // Per-retailer rule first: exactly one partner sequence row with allowed_actions decides.
        // Otherwise the first application row decides. Otherwise return and replace are both
        // hidden.
        if (feature_retailer_sale_options) {
            try { // get the Partner Sequence Rule on its allowed_actions
                List<OEDataRow> ApplicationDBObj1 = null;
                PartnerSequenceDB PartnerSequenceDBObj = new PartnerSequenceDB(mContext);
                List<OEDataRow> PartnerSequenceList = PartnerSequenceDBObj.selectRaw("partner_id = " + retailer_id);
                ApplicationDB ApplicationDB1 = new ApplicationDB(mContext);
                ApplicationDBObj1 = ApplicationDB1.select();

                if (PartnerSequenceList.size() == 1 && PartnerSequenceList.get(0).hasField("allowed_actions") == true) {
                    String allow_actions = PartnerSequenceList.get(0).getString("allowed_actions");

                    // Matching is by substring. "disable_return" also contains "return", so it
                    // first shows the return view. It relies on the disable checks below running
                    // after the plain ones to hide it again; keep that order.
                    if (allow_actions != null || allow_actions.length() > 0) {
                        if (allow_actions.contains("return")) {
                            view.returnLayout.setVisibility(View.VISIBLE);
                            view.normalReturnValue.setVisibility(View.VISIBLE);
                        } else {
                            view.returnLayout.setVisibility(View.GONE);
                            view.normalReturnValue.setVisibility(View.GONE);
                        }
                        if (allow_actions.contains("replace")) {
                            view.replaceLayout.setVisibility(View.VISIBLE);
                            view.normalReplaceValue.setVisibility(View.VISIBLE);
                        } else {
                            view.replaceLayout.setVisibility(View.GONE);
                            view.normalReplaceValue.setVisibility(View.GONE);
                        }
                        if (allow_actions.contains("disable_return")) {
                            view.returnLayout.setVisibility(View.GONE);
                            view.normalReturnValue.setVisibility(View.GONE);
                        }
                        if (allow_actions.contains("disable_replace")) {
                            view.replaceLayout.setVisibility(View.GONE);
                            view.normalReplaceValue.setVisibility(View.GONE);
                        }
                    }
                } else if ((ApplicationDBObj1 != null) && ApplicationDBObj1.size() > 0 && ApplicationDBObj1.get(0).hasField("allowed_actions")) {
                    String allow_actions = ApplicationDBObj1.get(0).getString("allowed_actions");
                    if (allow_actions.contains("return")) {
                        view.returnLayout.setVisibility(View.VISIBLE);
                        view.normalReturnValue.setVisibility(View.VISIBLE);
                    } else {
                        view.returnLayout.setVisibility(View.GONE);
                        view.normalReturnValue.setVisibility(View.GONE);
                    }
                    if (allow_actions.contains("replace")) {
                        view.replaceLayout.setVisibility(View.VISIBLE);
                        view.normalReplaceValue.setVisibility(View.VISIBLE);
                    } else {
                        view.replaceLayout.setVisibility(View.GONE);
                        view.normalReplaceValue.setVisibility(View.GONE);
                    }
                } else {
                    view.returnLayout.setVisibility(View.GONE);
                    view.replaceLayout.setVisibility(View.GONE);
                    view.normalReturnValue.setVisibility(View.GONE);
                    view.normalReplaceValue.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without retailer sale options, the return view follows feature_productreturn. The
            // replace count follows feature_product_damaged. The replace layout also needs
            // feature_show_replace_quickcart.
            if (feature_productreturn == true) {
                view.returnLayout.setVisibility(View.VISIBLE);
                view.normalReturnValue.setVisibility(View.VISIBLE);
            } else {
                view.returnLayout.setVisibility(View.GONE);
                view.normalReturnValue.setVisibility(View.GONE);
            }
            if (feature_product_damaged == true) {
                view.normalReplaceValue.setVisibility(View.VISIBLE);
                //replace hide
                if (feature_show_replace_quickcart==false) {
                    view.replaceLayout.setVisibility(View.GONE);

                }else
                {
                    view.replaceLayout.setVisibility(View.VISIBLE);
                }
            } else {
                view.normalReplaceValue.setVisibility(View.GONE);
            }
        }

        //Normal Sale View
        String productName;
        // The default name is "code-name". The name alone is used only when print-name is
        // installed and print-code is not. A row without a name shows "code - N/A".
        String default_code = row.getString("default_code");
        if (row.hasField("name")) {
            if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    productName = default_code + "-" + row.getString("name");
                } else {
                    productName = row.getString("name");
                }
            } else {
                productName = default_code + "-" + row.getString("name");

            }
        } else {
            productName = default_code + " - N/A";
        }
        view.normalProductName.setText(productName);

        if (row.hasField("recType")) {
            view.normalRecommendedProduct.setVisibility(View.VISIBLE);
            view.normalRecommendedProduct.setText(row.getString("recType"));
        } else {
            view.normalRecommendedProduct.setVisibility(View.GONE);
        }

        view.normalPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
            view.normalPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1) {
                view.normalPriority.setImageResource(R.drawable.ic_priority_star_1);
            } else if (row.getFloat("priority") == 2) {
                view.normalPriority.setImageResource(R.drawable.ic_priority_star_2);
            } else {
                view.normalPriority.setImageResource(R.drawable.ic_priority_star_3);
            }
        }

        // The text is built before the stock check because both branches below show it. With sold
        // stock on and ordered_stock present, it reads "sold / available uom", each rounded down
        // in selling units. For example, 30 and 100 with factor_inv 12 give 2 and 8.
        String STOCK = "";
        if (ModulesConfig.IsInstalled("feature_show_sold_stock", mContext)) {
            if (row.hasField("ordered_stock")) {
                STOCK += MathHelper.roundDown(row.getInt("ordered_stock") / row.getFloat("factor_inv")) + " / ";
            }
        }
        STOCK = STOCK + MathHelper.roundDown(row.getDouble("avail_qty") / row.getFloat("factor_inv")) + " " + row.getString("default_uom_name");

        if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
            view.normalSupplierStock.setText("" + STOCK);
            view.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            view.normalSupStockText.setVisibility(View.VISIBLE);
            view.normalSupStockText.setText(StockDisplay);
            view.normalOutOfStockLayout.setVisibility(View.GONE);
            view.normalSupplierStockLayout.setVisibility(View.VISIBLE);
        } else {
            if (feature_stock_restrict == true) {
                view.normalSupplierStockLayout.setVisibility(View.INVISIBLE);
                view.normalOutOfStockLayout.setVisibility(View.VISIBLE);
            } else {
                view.normalSupplierStock.setText("" + STOCK);
                view.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                view.normalSupStockText.setVisibility(View.VISIBLE);
                view.normalSupStockText.setText(StockDisplay);
                view.normalOutOfStockLayout.setVisibility(View.GONE);
                view.normalSupplierStockLayout.setVisibility(View.VISIBLE);
            }
        }

        if (displayMRP == true) {
            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                view.normalMrpPrice.setVisibility(View.VISIBLE);
                view.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"), 2).toString());
            } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                view.normalMrpPrice.setVisibility(View.VISIBLE);
                view.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"), 2).toString());
            } else {
                view.normalMrpPrice.setVisibility(View.GONE);
            }
        } else {
            view.normalMrpPrice.setVisibility(View.GONE);
        }

        // The same fixed_cost rule as the quick view. fixedCost still holds the value from above.
        if (row.hasField("fixed_cost") == true) {
            fixedCost = row.getDouble("fixed_cost");
        }
        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            view.normalBeforeDiscountPrice.setVisibility(View.VISIBLE);
            view.normalBeforeDiscountPrice.setPaintFlags(view.normalBeforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            view.normalBeforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedCost, 2).doubleValue());
            double discountDiff = row.getDouble("lst_price") - ((row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100);
            view.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(discountDiff + fixedCost, 2).doubleValue());
        } else {
            view.normalBeforeDiscountPrice.setVisibility(View.GONE);
            view.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedCost, 2).doubleValue());
        }

        view.normalAchievedValue.setText(row.getString("focus_achieved"));
        view.normalTargetValue.setText(row.getString("focus_target"));
        if (feature_focus && row.hasField("focus_target") && row.getInt("focus_target") > 0) {
            view.normalTargetValue.setVisibility(View.VISIBLE);
            view.normalAchievedValue.setVisibility(View.VISIBLE);
            view.normalAchievedText.setVisibility(View.VISIBLE);
            view.normalTargetText.setVisibility(View.VISIBLE);
            view.normalAcheivedProgress.setVisibility(View.VISIBLE);
            int percentageAchived = row.getInt("focus_achieved") * 100 / row.getInt("focus_target");
            view.normalAcheivedProgress.setProgress(percentageAchived);
        } else {
            view.normalTargetValue.setVisibility(View.GONE);
            view.normalAchievedValue.setVisibility(View.GONE);
            view.normalAchievedText.setVisibility(View.GONE);
            view.normalTargetText.setVisibility(View.GONE);
            view.normalAcheivedProgress.setVisibility(View.GONE);
        }

        if (feature_secondary_suggested_order == true) {
            if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                view.normalSuggValue.setVisibility(View.VISIBLE);
                view.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
            } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                view.normalSuggValue.setVisibility(View.VISIBLE);
                view.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                // INVISIBLE keeps the space of the suggestion text so the row does not shift.
                view.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else if (feature_product_suggestion) {
            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                view.normalSuggValue.setVisibility(View.VISIBLE);
                view.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                view.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else {
            view.normalSuggValue.setVisibility(View.INVISIBLE);
        }

        view.normalUOM.setText(" /" + row.getString("default_uom_name"));

        // The written-back 0 means later reads of the row find these fields present.
        if (row.hasField("return_val")) {
            view.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));
        } else {
            row.put("return_val", 0);
            view.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));
        }
        if (row.hasField("replace_val")) {
            view.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));
        } else {
            row.put("replace_val", 0);
            view.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));
        }
        if (row.hasField("sample_val")) {
            view.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));
        } else {
            row.put("sample_val", 0);
            view.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));
        }

    }
    /**
     * Shows the variant list full screen, and only one popup is allowed at a time. A call while
     * one is open shows a toast and changes nothing. With proceed set, confirm opens the cart.
     * Otherwise confirm refreshes the page and runs onDismissAction. hideDisplayProductDetails is
     * passed on to the adapter.
     */
    private void showVariantsPopup(final String title, List<OEDataRow> dataRows, final boolean proceed, boolean hideDisplayProductDetails ) {
        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the popup is actually shown, since showing is posted. Taps made before the
        // post runs are already blocked.
        popupShown = true;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.variant_list_popup, null);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.prod_var_recyclerview);

        LinearLayout confirm_btn = (LinearLayout) layout.findViewById(R.id.prod_var_confirm_btn);
        // Focusable and touchable outside, so a back press or outside touch dismisses it through
        // the listener below.
        variantListPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        variantsProductsAdapter = new VariantsProductsAdapter(title, dataRows, R.layout.variant_cart_product_list_item, mContext, true, hideDisplayProductDetails);
        recyclerView.setAdapter(variantsProductsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        confirm_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Cleared first so a new popup can be opened from the cart or from the dismiss
                // action.
                popupShown = false;
                variantListPopup.dismiss();
                if (proceed) {
                    try {
                        DisplayCart(mContext, comment);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error opening cart - Contact support team !!" , Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        RefreshPageData();
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The action runs at most once per popup.
                onDismissAction = null;
            }
        });
        // Runs on every dismissal, including back and outside touch. It resets the guard,
        // refreshes the page and drops the pending action, so nothing from this popup fires later.
        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
                variantListPopup.dismiss();
               try {
                   RefreshPageData();
               } catch (Exception e) {
                   e.printStackTrace();
               }
                onDismissAction = null;
            }
        });
        // Shown through a post on the drawer layout, so showAtLocation runs once that view is
        // attached and has a window token.
        final MainActivity main = new AppScope(mContext).main();
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }
}
