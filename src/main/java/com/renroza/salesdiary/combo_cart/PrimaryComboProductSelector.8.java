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
 * Fragment that renders the products of a combo cart; the feature flags below decide which stock,
 * suggestion, target and return/replace parts of each row are shown.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {
    private Bundle bundle;
    PopupWindow variantListPopup;
    TextView productPrice;
    Button dismiss;

    private boolean displayMRP;
    private boolean has_suggestions;
    boolean featureReturn, featureReplace;
    private int customer_id;
    private boolean feature_stock_restrict =false;
    private boolean feature_new_target = false;
    private boolean feature_focus = false;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_product_suggestion = false;
    private boolean feature_show_replace_quickcart = false;
    private boolean feature_retailer_sale_options = false;
    private boolean popupShown = false;
    private boolean feature_retailer_stock =false;

    Callable<String> onDismissAction = null;

    VariantsProductsAdapter variantsProductsAdapter = null;

    /**
     * Fills both the quick (quick*) and the normal (normal*) views of one holder from the same
     * row, so price, stock and MRP rules must stay alike in both halves.
     */
    private void renderProductView(OEDataRow row, CartViewHolder holder) {

        holder.quickProductCode.setText(row.getString("default_code"));
        holder.quickProductName.setText(row.getString("name"));

        holder.quickPriority.setVisibility(View.GONE);
        // Any positive priority shows a star: 1 and 2 pick their own icon, and anything else above
        // zero, such as 2.5 or 7, gets the three-star icon. The view is hidden first so a missing,
        // zero or negative priority never keeps a star set earlier on this holder.
        if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
            holder.quickPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1)
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_1);
            else if (row.getFloat("priority") == 2)
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_2);
            else
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_3);
        }

        //supplier stk
        if (row.hasField("avail_qty") && row.getInt("avail_qty")>0 ) {
            // Stock is shown in the row's unit by dividing by factor_inv, e.g. avail_qty 24 with
            // factor_inv 12 shows 2.
            holder.supplierStock.setText(""+MathHelper.roundFloat((float) (row.getDouble("avail_qty") / row.getDouble("factor_inv"))));
            holder.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            holder.supStockText.setVisibility(View.VISIBLE);
            holder.outOfStockLayout.setVisibility(View.GONE);
            holder.supplierStockLayout.setVisibility(View.VISIBLE);


        } else {
            // With stock restriction on, zero or negative stock shows the out-of-stock layout;
            // INVISIBLE keeps the stock layout's space so the row does not shift. Without
            // restriction the quantity is shown even when it is zero or below.
            if(feature_stock_restrict) {
                holder.supplierStockLayout.setVisibility(View.INVISIBLE);
                holder.outOfStockLayout.setVisibility(View.VISIBLE);
            } else {
                holder.supplierStock.setText(""+MathHelper.roundFloat((float) (row.getDouble("avail_qty") / row.getDouble("factor_inv"))));
                holder.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                holder.supStockText.setVisibility(View.VISIBLE);
                holder.outOfStockLayout.setVisibility(View.GONE);
                holder.supplierStockLayout.setVisibility(View.VISIBLE);
            }
        }

        //mrp
        if (displayMRP) {
            // t_mrp takes precedence over mrp, and only a positive value is shown.
            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                holder.mrpPrice.setVisibility(View.VISIBLE);
                holder.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"),2).toString());
            } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                holder.mrpPrice.setVisibility(View.VISIBLE);
                holder.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"),2).toString());
            } else holder.mrpPrice.setVisibility(View.GONE);
        } else holder.mrpPrice.setVisibility(View.GONE);

        // fixed_cost is added to both the struck-through list price and the discounted price.
        double fixedPrice = 0.0;
        //for fixed price
        if (row.hasField("fixed_cost")) {
            fixedPrice = row.getDouble("fixed_cost");
        }
        //price with discount

        if (row.hasField("extra_margin")){
            if (row.getDouble("extra_margin")>0 ) {
                holder.beforeDiscountPrice.setVisibility(View.VISIBLE);
                holder.beforeDiscountPrice.setPaintFlags(holder.beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                holder.beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));

                double priceDue;
                // extra_margin is a percentage off lst_price, e.g. lst_price 200, extra_margin 10,
                // fixed_cost 5 shows 205 struck through and 185 as the price.
                priceDue = row.getDouble("lst_price") - (row.getDouble("lst_price") * (row.getDouble("extra_margin")) / 100);
                holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(priceDue + fixedPrice, 2));

            } else {
                holder.beforeDiscountPrice.setVisibility(View.GONE);
                holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));
            }

        } else {
            holder.beforeDiscountPrice.setVisibility(View.GONE);
            holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));
        }

        //product image
        ProductsDB.DisplayImage(getActivity(), holder.normal_cart_image, row);

        holder.normal_cart_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Carries the same MRP precedence as the row text; when neither MRP field is
                // positive, "0.0" is sent as a string.
                Bundle bundle = new Bundle();
                bundle.putInt("product_id", row.getInt("id"));
                if(row.hasField("extra_margin")) {
                    bundle.putDouble("extra_margin",row.getDouble("extra_margin"));
                }
                if (row.hasField("t_mrp")  && row.getDouble("t_mrp")> 0) {
                    bundle.putString("mrp", "" + row.getDouble("t_mrp"));
                } else if (row.hasField("mrp")  && row.getDouble("mrp")> 0) {
                    bundle.putString("mrp", "" + row.getDouble("mrp"));
                } else
                    bundle.putString("mrp", "" + 0.0);


                // A failure while opening the catalog popup is only printed, so the tap does
                // nothing visible.
                try {
                    showCatalogPopup(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });



        //retailer Stk
        if (feature_retailer_stock) {
            holder.retailerStock.setVisibility(View.VISIBLE);
            // A missing or non-positive retailer stock is shown as 0.
            if (row.hasField("stock_qty")  && row.getInt("stock_qty")>0) {
                holder.retailerStockValue.setText(""+row.getInt("stock_qty").toString());
            } else {
                holder.retailerStockValue.setText("0");
            }
        } else {
            holder.retailerStock.setVisibility(View.INVISIBLE);
        }
        //sugg
        if(feature_secondary_suggested_order) {
            // The secondary suggested order takes precedence over product suggestions in the quick
            // view; both are divided by factor_inv like stock.
            if (row.hasField("sugg") && row.getInt("sugg")>0 ) {
                holder.suggestedLayout.setVisibility(View.VISIBLE);
                holder.suggestedSale.setText(""+MathHelper.roundFloat((float)(row.getDouble("sugg")/row.getDouble("factor_inv"))));

            } else {
                holder.suggestedLayout.setVisibility(View.INVISIBLE);
            }
        } else if(feature_product_suggestion){

            if (row.hasField("qty_recommended") && row.getInt("qty_recommended")>0 ) {
                holder.suggestedLayout.setVisibility(View.VISIBLE);
                holder.suggestedSale.setText(""+MathHelper.roundFloat((float)(row.getDouble("qty_recommended")/row.getDouble("factor_inv"))));

            } else {
                holder.suggestedLayout.setVisibility(View.INVISIBLE);
            }
        } else holder.suggestedLayout.setVisibility(View.INVISIBLE);
        //targets
        if (feature_focus || feature_new_target) {
            if (row.hasField("primary_focus_target") && row.getFloat("primary_focus_target")>0) {
                holder.achievedValue.setText("" + MathHelper.roundFloat(row.getFloat("primary_focus_achieved")));
                holder.targetValue.setText("" + MathHelper.roundFloat(row.getFloat("primary_focus_target")));

                int acheivedPer = row.getInt("primary_focus_achieved") / row.getInt("primary_focus_target");


            }
            else {
                holder.targetValue.setVisibility(View.GONE);
                holder.achievedValue.setVisibility(View.GONE);
                holder.achievedText.setVisibility(View.GONE);
                holder.targetText.setVisibility(View.GONE);
                holder.acheivedProgress.setVisibility(View.GONE);
            }

        } else {
            holder.targetValue.setVisibility(View.GONE);
            holder.achievedValue.setVisibility(View.GONE);
            holder.achievedText.setVisibility(View.GONE);
            holder.targetText.setVisibility(View.GONE);
            holder.acheivedProgress.setVisibility(View.GONE);
        }

        // Allowed actions come from the customer's partner sequence when exactly one row exists
        // for that customer, otherwise from the first application row. When neither gives
        // allowed_actions, return and replace are both hidden.
        if (feature_retailer_sale_options) {
            try {
                PartnerSequenceDB partnerSequenceDB = new PartnerSequenceDB(mContext);
                List<OEDataRow> partnerSequenceList = partnerSequenceDB.selectRaw("partner_id = " + customer_id);
                ApplicationDB applicationDB = new ApplicationDB(mContext);
                List<OEDataRow> apps = applicationDB.select();

                if(partnerSequenceList.size() == 1 && partnerSequenceList.get(0).hasField("allowed_actions")) {
                    String act = partnerSequenceList.get(0).getString("allowed_actions");
                    if(act != null || act.length() >0) {
                        // A plain substring match, so any action text containing "return" or
                        // "replace" turns that section on.
                        if(act.contains("return")) {
                            holder.returnLayout.setVisibility(View.VISIBLE);
                            holder.normalReturnValue.setVisibility(View.VISIBLE);
                        } else {
                            holder.returnLayout.setVisibility(View.GONE);
                            holder.normalReturnValue.setVisibility(View.GONE);
                        }

                        if(act.contains("replace")){
                            holder.replaceLayout.setVisibility(View.VISIBLE);
                            holder.normalReplaceValue.setVisibility(View.VISIBLE);
                        }else {
                            holder.replaceLayout.setVisibility(View.GONE);
                            holder.normalReplaceValue.setVisibility(View.GONE);
                        }
                    }

                }else if(apps == null || apps.size() <= 0 || !apps.get(0).hasField("allowed_actions")) {
                    holder.returnLayout.setVisibility(View.GONE);
                    holder.replaceLayout.setVisibility(View.GONE);
                    holder.normalReturnValue.setVisibility(View.GONE);
                    holder.normalReplaceValue.setVisibility(View.GONE);
                } else {
                    String act = apps.get(0).getString("allowed_actions");
                    if(act.contains("return")) {
                        holder.returnLayout.setVisibility(View.VISIBLE);
                        holder.normalReturnValue.setVisibility(View.VISIBLE);
                    } else {
                        holder.returnLayout.setVisibility(View.GONE);
                        holder.normalReturnValue.setVisibility(View.GONE);
                    }

                    if(act.contains("replace")){
                        holder.replaceLayout.setVisibility(View.VISIBLE);
                        holder.normalReplaceValue.setVisibility(View.VISIBLE);
                    }else {
                        holder.replaceLayout.setVisibility(View.GONE);
                        holder.normalReplaceValue.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (featureReturn) {
                holder.returnLayout.setVisibility(View.VISIBLE);
                holder.normalReturnValue.setVisibility(View.VISIBLE);
            } else {
                holder.returnLayout.setVisibility(View.GONE);
                holder.normalReturnValue.setVisibility(View.GONE);
            }

            // The replace value label follows featureReplace alone, but the quick replace layout
            // also needs feature_show_replace_quickcart.
            if (featureReplace) {
                holder.normalReplaceValue.setVisibility(View.VISIBLE);
                if(feature_show_replace_quickcart) {
                    holder.replaceLayout.setVisibility(View.VISIBLE);
                } else holder.replaceLayout.setVisibility(View.GONE);
            } else {
                holder.replaceLayout.setVisibility(View.GONE);
                holder.normalReplaceValue.setVisibility(View.GONE);
            }
        }

        // With feature_print_product_name installed, the name is "code-name" (no spaces) when
        // feature_print_product_code is also installed, or the name alone otherwise. Without it,
        // the name is "code - name". A row with no name shows "code - N/A".
        String pname = "N/A";
        String pcode = row.getString("default_code");

        if (row.hasField("name")) {
            if (ModulesConfig.IsInstalled("feature_print_product_name", mContext))
                if (ModulesConfig.IsInstalled("feature_print_product_code", mContext))
                    pname = pcode + "-" + row.getString("name");
                else
                    pname = row.getString("name");
            else
                pname = pcode + " - " + row.getString("name");
        } else {
            pname = pcode + " - " + pname;
        }
        holder.normalProductName.setText(pname);
        holder.normalPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
            holder.normalPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1)
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_1);
            else if (row.getFloat("priority") == 2)
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_2);
            else
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_3);
        }

        //supplier stk
        if (row.hasField("avail_qty") && row.getInt("avail_qty")>0 ) {
            // The normal view rounds stock through roundConfig on a string, unlike the quick view,
            // which uses roundFloat.
            holder.normalSupplierStock.setText(""+MathHelper.roundConfig("" + (row.getDouble("avail_qty") / row.getDouble("factor_inv"))));
            holder.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            holder.normalSupStockText.setVisibility(View.VISIBLE);
            holder.normalOutOfStockLayout.setVisibility(View.GONE);
            holder.normalSupplierStockLayout.setVisibility(View.VISIBLE);


        } else {
            if(feature_stock_restrict) {
                holder.normalSupplierStockLayout.setVisibility(View.INVISIBLE);
                holder.normalOutOfStockLayout.setVisibility(View.VISIBLE);
            } else {
                holder.normalSupplierStock.setText(""+MathHelper.roundConfig(""+ (row.getDouble("avail_qty") / row.getDouble("factor_inv"))));
                holder.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                holder.normalSupStockText.setVisibility(View.VISIBLE);
                holder.normalOutOfStockLayout.setVisibility(View.GONE);
                holder.normalSupplierStockLayout.setVisibility(View.VISIBLE);
            }
        }

        //mrp
        if (displayMRP) {
            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                holder.normalMrpPrice.setVisibility(View.VISIBLE);
                holder.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"),2).toString());
            } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                holder.normalMrpPrice.setVisibility(View.VISIBLE);
                holder.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"),2).toString());
            } else holder.normalMrpPrice.setVisibility(View.GONE);
        } else holder.normalMrpPrice.setVisibility(View.GONE);

        //for fixed price
        fixedPrice = 0.0;
        if (row.hasField("fixed_cost")) {
            fixedPrice = row.getDouble("fixed_cost");
        }
        //price with discount
        if (row.hasField("extra_margin")){
            if (row.getDouble("extra_margin")>0 ) {
                holder.normalBeforeDiscountPrice.setVisibility(View.VISIBLE);
                holder.normalBeforeDiscountPrice.setPaintFlags(holder.normalBeforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                holder.normalBeforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));

                double priceDue;
                priceDue = row.getDouble("lst_price") - (row.getDouble("lst_price") * (row.getDouble("extra_margin")) / 100);

                holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(priceDue + fixedPrice, 2));

            } else {
                holder.normalBeforeDiscountPrice.setVisibility(View.GONE);
                holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));
            }

        } else {
            holder.normalBeforeDiscountPrice.setVisibility(View.GONE);
            holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));
        }


        if(feature_focus || feature_new_target) {
            if (row.hasField("primary_focus_target") && row.getFloat("primary_focus_target")>0) {
                holder.normalAchievedValue.setText("" + MathHelper.roundFloat(row.getFloat("primary_focus_achieved")));
                holder.normalTargetValue.setText("" + MathHelper.roundFloat(row.getFloat("primary_focus_target")));
                // Integer division happens before the multiply by 100, so e.g. achieved 7 of
                // target 10 gives 0, and 15 of 10 gives 100. The cap keeps the progress at 100 at
                // most.
                int acheivedPer = row.getInt("primary_focus_achieved") / row.getInt("primary_focus_target");
                acheivedPer = acheivedPer * 100;
                if(acheivedPer > 100) acheivedPer=100;
                holder.normalAcheivedProgress.setProgress(acheivedPer);
            } else {
                holder.normalTargetValue.setVisibility(View.GONE);
                holder.normalAchievedValue.setVisibility(View.GONE);
                holder.normalAchievedText.setVisibility(View.GONE);
                holder.normalTargetText.setVisibility(View.GONE);
                holder.normalAcheivedProgress.setVisibility(View.GONE);
            }
        } else {
            holder.normalTargetValue.setVisibility(View.GONE);
            holder.normalAchievedValue.setVisibility(View.GONE);
            holder.normalAchievedText.setVisibility(View.GONE);
            holder.normalTargetText.setVisibility(View.GONE);
            holder.normalAcheivedProgress.setVisibility(View.GONE);
        }

        //suggested sale
        if (has_suggestions) {
            if (row.hasField("sugg") && row.getInt("sugg")>0 ) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText(""+MathHelper.roundFloat((float)(row.getDouble("sugg")/row.getDouble("factor_inv"))));
            } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended")>0 ) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText(""+MathHelper.roundFloat((float)(row.getDouble("qty_recommended")/row.getDouble("factor_inv"))));
            } else {
                holder.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else if (feature_product_suggestion){
            if (row.hasField("qty_recommended") && row.getInt("qty_recommended")>0 ) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText(""+MathHelper.roundFloat((float)(row.getDouble("qty_recommended")/row.getDouble("factor_inv"))));
            } else {
                holder.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else
            holder.normalSuggValue.setVisibility(View.INVISIBLE);

        //UOM
        holder.normalUOM.setText(" /"+row.getString("default_uom_name"));

        //RETURN REPLACE VALUES
        holder.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));
        // Return, replace and sample counts are shown as plain integers with no unit conversion.
        holder.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));
        holder.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));
    }

    /**
     * Shows the variants of one product in a full-screen popup. Only one such popup may be open at
     * a time; popupShown is cleared only by the confirm button or by the dismiss listener.
     */
    private void showVariantsPopup(String title,
                                   List<OEDataRow> variants) {
        if(popupShown) {
            // A second call while the flag is set only shows this toast and returns, so a flag
            // left set blocks every later popup.
            Toast.makeText(mContext,"Oops!! Kindly exit and restart the application!!!",Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mView = inflater.inflate(R.layout.variant_list_popup,null);

        RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.prod_var_recyclerview);

        LinearLayout confirmButton = (LinearLayout) mView.findViewById(R.id.prod_var_confirm_btn);

        // create the popup view
        variantListPopup = new PopupWindow(mView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // popup adapter
        VariantsProductsAdapter adapter = new PrimaryComboProductSelector.VariantsProductsAdapter(title,
                variants,
                R.layout.variant_cart_product_list_item, mContext, true);

        // The adapter is also kept in the field so other code of this fragment can reach the open
        // list.
        recyclerView.setAdapter(variantsProductsAdapter = adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));


        // Outside touch and focus let a tap outside or the back key close the popup, which goes
        // through the dismiss listener below.
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        confirmButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The flag is cleared before dismiss so that a new popup can be opened from the
                // refresh or dismiss action.
                popupShown = false;
                // PopupWindow.dismiss() also invokes the dismiss listener set below, which
                // refreshes and runs onDismissAction itself.
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                    // onDismissAction may be null; the resulting exception is caught and printed,
                    // so the refresh above has already run.
                    onDismissAction.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared so the action runs for this popup only and is not reused by the next
                // one.
                onDismissAction = null;
            }
        });

        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                    onDismissAction.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onDismissAction = null;
            }
        });

        final MainActivity main = new AppScope(mContext).main();
        // Posting to the drawer layout defers showing until its queued work has run, since
        // showAtLocation needs the anchor attached to a window.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(
                        main.mDrawerLayout, // Location to display popup window
                        Gravity.CENTER, // Exact position of layout to display popup
                        0, // X offset
                        0 // Y offset
                );
            }
        });
    }
}
