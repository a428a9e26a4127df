package com.renroza.salesdiary.combo_cart;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.PartnerSequenceDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.List;

/**
 * Fragment whose product cards are bound by renderProductView. The feature flags below decide
 * which parts of each card are shown.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

    //FEATURES
    private boolean feature_stock_restrict = false;
    private boolean feature_show_replace_quickcart;
    private boolean feature_retailer_sale_options;
    private boolean feature_retailer_stock;
    private boolean feature_product_suggestion;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_product_damaged;                 // replace enabled
    private boolean feature_productreturn;
    private boolean feature_focus = false;
    private boolean feature_new_target = false;
    private boolean feature_print_product_name = false;
    private boolean feature_print_product_code = false;

    private boolean displayMRP;
    TextView productPrice;
    /**
     * Prefix placed before the supplier stock number in both layouts.
     */
    String StockDisplay = "SUP : ";

    private int retailer_id;

    private Bundle bundle;

    /**
     * Binds a product row to both the quick and the normal parts of its cart view holder.
     */
    private void renderProductView(final OEDataRow row, CartViewHolder holder) {
        // Shared by the quick and normal price blocks. It is 0 unless the row has fixed_cost.
        double fix_cost;
        //Quick Layout

        holder.quickProductCode.setText(row.getString("default_code"));
        holder.quickProductName.setText(row.getString("name"));

        ProductsDB.DisplayImage(getActivity(), holder.normal_cart_image, row);
        // Tapping the image opens the catalog popup with the product id, the extra margin when
        // present, and the MRP.
        holder.normal_cart_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the catalog popup for this product
                Bundle b = new Bundle();
                b.putInt("product_id", row.getInt("id"));
                if (row.hasField("extra_margin")) {
                    b.putDouble("extra_margin", row.getDouble("extra_margin"));
                }
                // MRP follows the same precedence as the card, t_mrp then mrp. It is passed as a
                // string, "0.0" when neither is positive.
                double mrp = 0;
                if ((row.hasField("t_mrp")) && (row.getDouble("t_mrp") > 0)) {
                    mrp = row.getDouble("t_mrp");
                } else if ((row.hasField("mrp")) && (row.getDouble("mrp") > 0)) {
                    mrp = row.getDouble("mrp");
                }
                b.putString("mrp", "" + mrp);

                // Failures opening the popup are only printed, so a tap never crashes the list.
                try {
                    showCatalogPopup(b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Hide first so a reused holder does not keep a star from an earlier row. It is shown
        // again only for a positive priority.
        holder.quickPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0.0 && row.getFloat("priority") > 0) {
            holder.quickPriority.setVisibility(View.VISIBLE);
            // Priority 1 and 2 get their own icons. Any other positive value, e.g. 1.5 or 5, gets
            // the three-star icon.
            if (row.getFloat("priority") == 1) {
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_1);
            } else if (row.getFloat("priority") == 2) {
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_2);
            } else {
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_3);
            }
        }

        if (row.hasField("avail_qty")) {
            // This compares the integer value, so avail_qty between 0 and 1 is treated as out of
            // stock.
            if (row.getInt("avail_qty") > 0) {
                // Stock is shown in display units, avail_qty / factor_inv, e.g. 24 / 12 = 2.
                holder.supplierStock.setText("" + MathHelper.roundConfig("" + row.getDouble("avail_qty") / row.getDouble("factor_inv")));
                holder.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                holder.supStockText.setVisibility(View.VISIBLE);
                holder.supStockText.setText(StockDisplay);
                holder.outOfStockLayout.setVisibility(View.GONE);
                holder.supplierStockLayout.setVisibility(View.VISIBLE);
            } else {
                // With stock restriction, an out-of-stock badge replaces the number. Without it,
                // the zero or negative stock is still shown like normal stock.
                if (feature_stock_restrict) {
                    holder.supplierStockLayout.setVisibility(View.INVISIBLE);
                    holder.outOfStockLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.supplierStock.setText("" + MathHelper.roundConfig("" + row.getDouble("avail_qty") / row.getDouble("factor_inv")));
                    holder.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                    holder.supStockText.setVisibility(View.VISIBLE);
                    holder.supStockText.setText(StockDisplay);
                    holder.outOfStockLayout.setVisibility(View.GONE);
                    holder.supplierStockLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        //get MRP
        if (displayMRP) {
            // The t_mrp value takes precedence over mrp. Only a positive value is shown, otherwise
            // the MRP line is hidden.
            if ((row.hasField("t_mrp")) && (row.getDouble("t_mrp") > 0)) {
                holder.mrpPrice.setVisibility(View.VISIBLE);
                holder.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"), 2).toString());
            } else if ((row.hasField("mrp")) && (row.getDouble("mrp") > 0)) {
                holder.mrpPrice.setVisibility(View.VISIBLE);
                holder.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"), 2).toString());
            } else {
                holder.mrpPrice.setVisibility(View.GONE);

            }

        } else {
            holder.mrpPrice.setVisibility(View.GONE);

        }

        fix_cost = 0;
        if (row.hasField("fixed_cost")) {
            fix_cost = row.getDouble("fixed_cost");
        }
        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            holder.beforeDiscountPrice.setVisibility(View.VISIBLE);
            holder.beforeDiscountPrice.setPaintFlags(holder.beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fix_cost, 2));
            // Worked example: lst_price 200, extra_margin 10, fixed_cost 5 gives 200 - 20 = 180,
            // then 185. The struck-through price shows 205. The fixed cost is added after the
            // margin cut, so it is never discounted.
            double sellingPrice = row.getDouble("lst_price") - (row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100;
            sellingPrice += fix_cost;
            holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(sellingPrice, 2));
        } else {
            holder.beforeDiscountPrice.setVisibility(View.GONE);
            holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fix_cost, 2));
        }

        if (feature_retailer_stock) {
            holder.retailerStock.setVisibility(View.VISIBLE);
            // A missing or non-positive retailer stock is displayed as 0.
            if (row.hasField("stock_qty") && row.getInt("stock_qty") > 0) {
                holder.retailerStockValue.setText("" + row.getInt("stock_qty").toString());
            } else {
                holder.retailerStockValue.setText("" + "0");
            }
        } else {
            holder.retailerStock.setVisibility(View.INVISIBLE);
        }

        // The label prefers mbqName over recType. The quantity below is chosen separately, so the
        // label need not name the field the number came from.
        if (row.hasField("mbqName")) {
            holder.suggestedLabel.setText(row.getDisplay("mbqName") + " : ");
        } else if (row.hasField("recType")) {
            holder.suggestedLabel.setText(row.getDisplay("recType") + " : ");
        }
        // The first positive of sugg, mbqQty, recQty, qty_recommended is shown, converted to
        // display units by factor_inv.
        if (row.hasField("sugg") && row.getInt("sugg") > 0) {
            holder.suggestedLayout.setVisibility(View.VISIBLE);
            holder.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
        } else if (row.hasField("mbqQty") && row.getInt("mbqQty") > 0) {
            holder.suggestedLayout.setVisibility(View.VISIBLE);
            holder.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("mbqQty") / row.getDouble("factor_inv"))));
        } else if (row.hasField("recQty") && row.getInt("recQty") > 0) {
            holder.suggestedLayout.setVisibility(View.VISIBLE);
            holder.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("recQty") / row.getDouble("factor_inv"))));
        } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
            holder.suggestedLayout.setVisibility(View.VISIBLE);
            holder.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
        } else {
            holder.suggestedLayout.setVisibility(View.INVISIBLE);
        }
//            START SHOP TARGET
        holder.achievedValue.setText(row.getString("focus_achieved"));
        holder.targetValue.setText(row.getString("focus_target"));
        if ((feature_focus || feature_new_target) && (row.hasField("focus_target")) && (row.getInt("focus_target") > 0)) {
            holder.targetValue.setVisibility(View.VISIBLE);
            holder.achievedValue.setVisibility(View.VISIBLE);
            holder.achievedText.setVisibility(View.VISIBLE);
            holder.targetText.setVisibility(View.VISIBLE);
            holder.acheivedProgress.setVisibility(View.VISIBLE);
            // Integer division truncates, e.g. achieved 3 of target 8 gives 300 / 8 = 37. The
            // target is checked > 0 above, so the divisor is never zero. Values over target give
            // more than 100, and the ProgressBar clamps them to its maximum.
            int achieved_Percentage = (row.getInt("focus_achieved") * 100) / row.getInt("focus_target");
            holder.acheivedProgress.setProgress(achieved_Percentage);
        } else {

            holder.targetValue.setVisibility(View.GONE);
            holder.achievedValue.setVisibility(View.GONE);
            holder.achievedText.setVisibility(View.GONE);
            holder.targetText.setVisibility(View.GONE);
            holder.acheivedProgress.setVisibility(View.GONE);

        }
        if (feature_retailer_sale_options) {
            try {

                // This runs two database queries every time a row is bound. Any exception is only
                // printed, and return/replace visibility is left unchanged.
                List<OEDataRow> retailerSequence = new PartnerSequenceDB(mContext).selectRaw("partner_id = " + retailer_id);
                List<OEDataRow> appSequence = new ApplicationDB(mContext).select();

                // A retailer-specific rule applies only when exactly one sequence row exists for
                // the retailer. Otherwise the first app-wide row is used. If the retailer row's
                // list is null or empty, no branch runs and return/replace visibility stays as it
                // already was on the holder.
                if ((retailerSequence.size() == 1) && (retailerSequence.get(0).hasField("allowed_actions"))) {
                    String sequence = retailerSequence.get(0).getString("allowed_actions");
                    if (sequence != null && sequence.length() > 0) {
                        if (sequence.contains("return")) {
                            holder.returnLayout.setVisibility(View.VISIBLE);
                            holder.normalReturnValue.setVisibility(View.VISIBLE);
                        } else {
                            holder.returnLayout.setVisibility(View.GONE);
                            holder.normalReturnValue.setVisibility(View.GONE);
                        }
                        if (sequence.contains("replace")) {
                            holder.replaceLayout.setVisibility(View.VISIBLE);
                            holder.normalReplaceValue.setVisibility(View.VISIBLE);
                        } else {
                            holder.replaceLayout.setVisibility(View.GONE);
                            holder.normalReplaceValue.setVisibility(View.GONE);

                        }
                        // These checks must stay after the plain "return"/"replace" checks.
                        // "disable_return" also contains "return", so the earlier check has
                        // already shown the views, and only this later check hides them again.
                        if (sequence.contains("disable_return")) {
                            holder.returnLayout.setVisibility(View.GONE);
                            holder.normalReturnValue.setVisibility(View.GONE);
                        }
                        if (sequence.contains("disable_replace")) {
                            holder.replaceLayout.setVisibility(View.GONE);
                            holder.normalReplaceValue.setVisibility(View.GONE);
                        }
                    }

                } else if ((appSequence != null) && (appSequence.size() > 0) && (appSequence.get(0).hasField("allowed_actions"))) {
                    // Only the plain substring checks apply here. No "disable_" entries are
                    // checked on the app-wide path.
                    String sequence = appSequence.get(0).getString("allowed_actions");
                    if (sequence.contains("return")) {
                        holder.returnLayout.setVisibility(View.VISIBLE);
                        holder.normalReturnValue.setVisibility(View.VISIBLE);
                    } else {
                        holder.returnLayout.setVisibility(View.GONE);
                        holder.normalReturnValue.setVisibility(View.GONE);
                    }
                    if (sequence.contains("replace")) {
                        holder.replaceLayout.setVisibility(View.VISIBLE);
                        holder.normalReplaceValue.setVisibility(View.VISIBLE);
                    } else {
                        holder.replaceLayout.setVisibility(View.GONE);
                        holder.normalReplaceValue.setVisibility(View.GONE);
                    }
                } else {
                    holder.returnLayout.setVisibility(View.GONE);
                    holder.replaceLayout.setVisibility(View.GONE);
                    holder.normalReturnValue.setVisibility(View.GONE);
                    holder.normalReplaceValue.setVisibility(View.GONE);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without retailer sale options, the global flags decide. The quick-cart replace
            // layout needs both feature_product_damaged and feature_show_replace_quickcart. When
            // damage is off, replaceLayout itself is not touched.
            if (feature_productreturn) {
                holder.returnLayout.setVisibility(View.VISIBLE);
                holder.normalReturnValue.setVisibility(View.VISIBLE);
            } else {
                holder.returnLayout.setVisibility(View.GONE);
                holder.normalReturnValue.setVisibility(View.GONE);
            }
            if (feature_product_damaged) {
                holder.normalReplaceValue.setVisibility(View.VISIBLE);
                if (feature_show_replace_quickcart) {
                    holder.replaceLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.replaceLayout.setVisibility(View.GONE);
                }
            } else {
                holder.normalReplaceValue.setVisibility(View.GONE);
            }

        }

        //Common Layout
        String pCode = row.getString("default_code");
        String productName = "";

        // Name format: print_name off or print_code on gives "code-name", print_name on without
        // print_code gives the name alone, and a missing name gives "code - N/A".
        if (row.hasField("name")) {
            if (feature_print_product_name){
                if (feature_print_product_code){
                    productName = pCode + "-" + row.getString("name");
                }else {
                    productName = row.getString("name");
                }
            }else {
                productName = pCode + "-" + row.getString("name");
            }
        } else {
            productName = pCode + " - N/A";
        }
        holder.normalProductName.setText(productName);
        if (row.hasField("recType")){
            holder.normalRecommendedProduct.setVisibility(View.VISIBLE);
            holder.normalRecommendedProduct.setText(row.getString("recType"));
        }else {
            holder.normalRecommendedProduct.setVisibility(View.GONE);
        }

        holder.normalPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0.0 && row.getFloat("priority") > 0) {
            holder.normalPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1) {
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_1);
            } else if (row.getFloat("priority") == 2) {
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_2);
            } else {

                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_3);
            }
        }

        String stock_display = "";
        // With sold stock enabled, the text reads "ordered / available UOM". For example, ordered
        // 36, available 60, factor_inv 12 gives "3 / 5 Box", each value rounded down.
        if (ModulesConfig.IsInstalled("feature_show_sold_stock", mContext) && row.hasField("ordered_stock")) {
            stock_display += "" + MathHelper.roundDown(row.getInt("ordered_stock") / row.getFloat("factor_inv")) + " / ";
        }
        stock_display += MathHelper.roundDown(row.getDouble("avail_qty") / row.getFloat("factor_inv")) + " " + row.getString("default_uom_name");


        // Same out-of-stock rule as the quick layout, including the integer comparison of
        // avail_qty.
        if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
            holder.normalSupplierStock.setText("" + stock_display);
            holder.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            holder.normalSupStockText.setVisibility(View.VISIBLE);
            holder.normalSupStockText.setText(StockDisplay);
            holder.normalOutOfStockLayout.setVisibility(View.GONE);
            holder.normalSupplierStockLayout.setVisibility(View.VISIBLE);

        } else {
            if (feature_stock_restrict) {
                holder.normalSupplierStockLayout.setVisibility(View.INVISIBLE);
                holder.normalOutOfStockLayout.setVisibility(View.VISIBLE);

            } else {
                holder.normalSupplierStock.setText("" + stock_display);
                holder.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                holder.normalSupStockText.setVisibility(View.VISIBLE);
                holder.normalSupStockText.setText(StockDisplay);
                holder.normalOutOfStockLayout.setVisibility(View.GONE);
                holder.normalSupplierStockLayout.setVisibility(View.VISIBLE);

            }
        }

        if (displayMRP) {
            if ((row.hasField("t_mrp")) && (row.getDouble("t_mrp") > 0)) {
                holder.normalMrpPrice.setVisibility(View.VISIBLE);
                holder.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"), 2).toString());
            } else if ((row.hasField("mrp")) && (row.getDouble("mrp") > 0)) {
                holder.normalMrpPrice.setVisibility(View.VISIBLE);
                holder.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"), 2).toString());
            } else {
                holder.normalMrpPrice.setVisibility(View.GONE);

            }

        } else {
            holder.normalMrpPrice.setVisibility(View.GONE);

        }

        if (row.hasField("fixed_cost")) {
            fix_cost = row.getDouble("fixed_cost");
        }


        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            holder.normalBeforeDiscountPrice.setVisibility(View.VISIBLE);
            holder.normalBeforeDiscountPrice.setPaintFlags(holder.normalBeforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.normalBeforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fix_cost, 2));
            double sellingPrice = row.getDouble("lst_price") - (row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100;
            sellingPrice += fix_cost;
            holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(sellingPrice, 2));
        } else {
            holder.normalBeforeDiscountPrice.setVisibility(View.GONE);
            holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fix_cost, 2));
        }

//            START SHOP TARGET
        holder.normalAchievedValue.setText(row.getString("focus_achieved"));
        holder.normalTargetValue.setText(row.getString("focus_target"));
        if ((feature_focus || feature_new_target) && (row.hasField("focus_target")) && (row.getInt("focus_target") > 0)) {
            holder.normalTargetValue.setVisibility(View.VISIBLE);
            holder.normalAchievedValue.setVisibility(View.VISIBLE);
            holder.normalAchievedText.setVisibility(View.VISIBLE);
            holder.normalTargetText.setVisibility(View.VISIBLE);
            holder.normalAcheivedProgress.setVisibility(View.VISIBLE);
            int achieved_Percentage = (row.getInt("focus_achieved") * 100) / row.getInt("focus_target");

            holder.normalAcheivedProgress.setProgress(achieved_Percentage);
        } else {
            holder.normalTargetValue.setVisibility(View.GONE);
            holder.normalAchievedValue.setVisibility(View.GONE);
            holder.normalAchievedText.setVisibility(View.GONE);
            holder.normalTargetText.setVisibility(View.GONE);
            holder.normalAcheivedProgress.setVisibility(View.GONE);

        }
        // The secondary suggested order takes precedence over product suggestion. It accepts sugg
        // first, then qty_recommended, while product suggestion uses only qty_recommended.
        if (feature_secondary_suggested_order) {
            if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
            } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                // INVISIBLE, not GONE, so the view keeps its space and the row layout does not
                // shift.
                holder.normalSuggValue.setVisibility(View.INVISIBLE);
            }

        } else if (feature_product_suggestion) {

            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                holder.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.normalSuggValue.setVisibility(View.INVISIBLE);
        }

        // Price is shown per default unit of measure, e.g. " /Box".
        holder.normalUOM.setText(" /" + row.getString("default_uom_name"));
        // Missing return/replace/sample counts are written back to the row as 0. After binding,
        // the row always carries these three keys.
        if (row.hasField("return_val")) {
            holder.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));

        } else {
            row.put("return_val", 0);
            holder.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));
        }
        if (row.hasField("replace_val")) {
            holder.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));

        } else {
            row.put("replace_val", 0);
            holder.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));
        }
        if (row.hasField("sample_val")) {
            holder.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));

        } else {
            row.put("sample_val", 0);
            holder.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));
        }
    }
}
