package com.renroza.salesdiary.combo_cart;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.List;
import org.json.JSONObject;

public class PrimaryComboProductSelector extends BaseTabLayoutFragment {
    TextView productPrice;
    String StockDisplay = "SUP : ";

    /**
     * Sums only rows with a positive "sale_val": totalAmount gets each row's line price, and
     * totalQty gets its quantity. The result is written to variantTotal as "<currency> <rounded
     * amount>(<qty> items)". An empty list shows an amount of 0.0 and "(0 items)".
     */
    private void updateVariantTotal(List<OEDataRow> variantList, TextView variantTotal) {
        double totalAmount = 0.0;
        int totalQty = 0;
        // Both feature flags are read once per call, not once per row, so every row in one pass
        // uses the same pricing rules.
        boolean card_enabled = ModulesConfig.IsInstalled("feature_card_rate", mContext);
        boolean mrp_discount_enabled = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
        for (OEDataRow main_variantModel : variantList) {
            // Rows without "sale_val", or with zero or a negative value, add nothing to the amount
            // or the count.
            if (main_variantModel.hasField("sale_val") && main_variantModel.getInt("sale_val") > 0) {
                JSONObject attribute = new JSONObject();
                Double cardRate = 0.0;
                Double uom = 0.0;
                // The card rate takes "updatedCardRate" first and falls back to "cardRate". "Unit
                // Measure" comes from the attribute JSON. If the JSON fails to parse, both stay
                // 0.0 and the row is still priced below.
                if (card_enabled) {
                    if (main_variantModel.hasField("attribute_json")) {
                        try {
                            attribute = new JSONObject(main_variantModel.getString(
                                    "attribute_json"));
                            if (main_variantModel.hasField("updatedCardRate")) {
                                cardRate = main_variantModel.getDouble(
                                        "updatedCardRate");
                            } else if (main_variantModel.hasField("cardRate")) {
                                cardRate = main_variantModel.getDouble(
                                        "cardRate");
                            }
                            if (attribute.has("Unit Measure")) {
                                uom = attribute.getDouble("Unit Measure");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A row without "lst_price" adds nothing to totalAmount, but its quantity is still
                // added to totalQty. So the item count can include rows that are not in the
                // amount.
                if (main_variantModel.hasField("lst_price")) {
                    double price = 0.0;
                    Double mrp_discount = 0.0;
                    // With the MRP-discount feature on, the percentage is taken from "mrp" and the
                    // price is based on "mrp", not "lst_price". Example: mrp 200, mrp_discount 10,
                    // sale_val 3 gives 20 off, so 3 * 180 = 540.
                    if (mrp_discount_enabled && main_variantModel.hasField("mrp_discount")) {
                        try {
                            // A discount of zero or less leaves mrp_discount at 0, so the row is
                            // charged at full "mrp". It is not charged at "lst_price".
                            if (main_variantModel.getDouble("mrp_discount") > 0) {
                                mrp_discount = main_variantModel.getDouble(
                                        "mrp") * main_variantModel.getDouble(
                                        "mrp_discount") / 100;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        price = main_variantModel.getInt(
                                "sale_val") * (main_variantModel.getDouble(
                                "mrp") - mrp_discount);
                    } else if (main_variantModel.hasField("mrp_discount")) {
                        try {
                            if (main_variantModel.getDouble("mrp_discount") > 0) {
                                mrp_discount = main_variantModel.getDouble(
                                        "lst_price") * main_variantModel.getDouble(
                                        "mrp_discount") / 100;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        price = main_variantModel.getInt(
                                "sale_val") * (main_variantModel.getDouble(
                                "lst_price") - mrp_discount);
                    } else {
                        // With no discount field, the line price is simply quantity times
                        // "lst_price".
                        price = main_variantModel.getInt(
                                "sale_val") * main_variantModel.getDouble(
                                "lst_price");
                    }
                    totalAmount += price;
                }
                totalQty += main_variantModel.getInt("sale_val");
            }
        }
        // Rounding is applied once, to the summed amount, not to each row. The amount is passed to
        // roundConfig as a string.
        variantTotal.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(
                totalAmount + "") + "(" + totalQty + " items)");
    }

    /**
     * Turning off focus, touch focus and the cursor together keeps the field from being edited by
     * keyboard or touch. The view itself stays enabled and visible.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setCursorVisible(false);
        editText.setFocusableInTouchMode(false);

    }

    @Override
    public void onListViewItemClicked(OEDataRow selected_ptr) throws Exception {

    }

    /**
     * A single holder type serves every row layout: scheme row, variant header, quick cart and
     * normal cart. The constructor looks up ids from all of them, and fields whose id is not in
     * the inflated layout stay null.
     */
    public class CartViewHolder extends AdapterItemHolder {
        LinearLayout productCard;
        ImageView increaseQty, removeUserCombo, editUserCombo;
        ImageView decreaseQty;
        ImageView incSchemeQty, decSchemeQty;
        ImageView normal_cart_image;
        ImageView variant_cart_image;
        /**
         * This field shadows the fragment's own productPrice. Inside the holder, the name refers
         * to the row's view.
         */
        TextView productPrice;
        TextView schemeName, normalSchemeName;
        TextView comboValue;
        EditText saleValue, schemeValue;
        EditText returnValue;
        EditText sampleValue;
        EditText replaceValue;
        TextView mrpPrice;
        EditText rewardValue, stockValue;
        ImageView normalPriority;
        TextView supplierStock;
        TextView retailerStockValue;
        TextView targetValue;
        TextView achievedValue;
        TextView targetText;
        TextView achievedText;
        ProgressBar acheivedProgress;
        LinearLayout retailerStock, suggestedLayout;
        LinearLayout outOfStockLayout, saleLayout, returnLayout, sampleLayout,
                replaceLayout, rewardLayout, stockLayout, supplierStockLayout;
        TextView suggestedSale;

        TextView normalProductName;
        TextView normalSupplierStock;
        TextView normalSuggValue;
        EditText normalSaleValue;
        TextView normalSampleValue;
        TextView normalReplaceValue;
        TextView normalReturnValue;
        TextView normalUOM;

        TextView normalMrpPrice;
        TextView normalProductPrice;
        TextView supStockText;
        TextView normalSupStockText;
        ImageView addToFavoritesQuick, addToFavoritesNormal;

        TextView normalTargetValue;
        TextView normalAchievedValue;
        TextView normalTargetText;
        TextView normalAchievedText;
        ProgressBar normalAcheivedProgress;
        TextView add_variant;
        RelativeLayout product_add_btn_layout;
        TextView quickProductName;
        TextView quickProductCode;
        LinearLayout quick_cart_parent;
        LinearLayout normalCartParent;
        LinearLayout normalOutOfStockLayout;
        LinearLayout normalSupplierStockLayout;

        //        For Scheme Row Start
        LinearLayout schemeRowParent;
        TextView schemeProductCardName;
        TextView schemeDetails;

        //        For Scheme Row End

        //        For Variant Row Start
        LinearLayout variantHeaderParent;
        LinearLayout variantChildRV;
        TextView template_name;
        TextView template_price;
        TextView template_uom;
        TextView template_code;

        //        For Variant Row End
        TextView search_count;
        ImageView quickPriority;
        TextView mbqWarningText, normalMBQWarningText;

        TextView normalBeforeDiscountPrice;
        TextView beforeDiscountPrice;

        LinearLayout actionsLayout;
        Button stockUpdate;
        /**
         * This is a plain field, not a view lookup. The constructor never sets it, so it stays
         * null until something assigns it.
         */
        String variant_image;

        /**
         * The lookup order only matters for the two label calls below. The layout passed in must
         * contain supStockText and normalSupStockText, or setText fails on a null view.
         */
        public CartViewHolder(View itemView) {
            super(itemView);
            productCard = (LinearLayout) itemView.findViewById(R.id.productCard);
            schemeRowParent = (LinearLayout) itemView.findViewById(R.id
                    .schemeRowParent);
            schemeProductCardName = (TextView) itemView.findViewById(R
                    .id.schemeProductCardName);
            schemeDetails = (TextView) itemView.findViewById(R.id.schemeDetails);
            decSchemeQty = (ImageView) itemView.findViewById(R.id.decSchemeQty);
            incSchemeQty = (ImageView) itemView.findViewById(R.id.incSchemeQty);
            schemeValue = (EditText) itemView.findViewById(R.id.schemeValue);
            comboValue = (TextView) itemView.findViewById(R.id.comboValue);
            actionsLayout = (LinearLayout) itemView.findViewById(R.id.actionsLayout);
            editUserCombo = (ImageView) itemView.findViewById(R.id.editUserCombo);
            removeUserCombo = (ImageView) itemView.findViewById(R.id.removeUserCombo);

            //For Variant Header Row
            variantHeaderParent = (LinearLayout) itemView.findViewById(R
                    .id.variantHeaderParent);
            quick_cart_parent = (LinearLayout) itemView.findViewById(R.id.quick_cart_parent);
            normalCartParent = (LinearLayout) itemView.findViewById(R.id
                    .normalCartParent);

            template_name = (TextView) itemView.findViewById(R.id.template_name);
            template_price = (TextView) itemView.findViewById(R.id.template_price);
            template_uom = (TextView) itemView.findViewById(R.id.template_uom);
            template_code = (TextView) itemView.findViewById(R.id.template_code);
            variantChildRV = (LinearLayout) itemView.findViewById(R.id
                    .variantChildRV);


            //For Quick Cart View
            quickProductCode = (TextView) itemView.findViewById(R.id.quickProductCode);
            quickProductName = (TextView) itemView.findViewById(R.id.quickProductName);
            quickPriority = (ImageView) itemView.findViewById(R.id.quickPriority);
            addToFavoritesQuick = (ImageView) itemView.findViewById(R.id.add_to_favorite_quick);
            supplierStock = (TextView) itemView.findViewById(R.id.supplierStock);
            supStockText = (TextView) itemView.findViewById(R.id.supStockText);
            // The label is copied from StockDisplay when the holder is built. If StockDisplay
            // changes later, holders that already exist keep the old text.
            supStockText.setText(StockDisplay);
            supplierStockLayout = (LinearLayout) itemView.findViewById(R.id.supplierStockLayout);
            outOfStockLayout = (LinearLayout) itemView.findViewById(R.id.outOfStockLayout);
            mrpPrice = (TextView) itemView.findViewById(R.id.quickcrt_mrp);
            beforeDiscountPrice = (TextView) itemView.findViewById(R.id.beforeDiscountPrice);
            productPrice = (TextView) itemView.findViewById(R.id.productPrice);
            retailerStock = (LinearLayout) itemView.findViewById(R.id.retailerStock);
            retailerStockValue = (TextView) itemView.findViewById(R.id.retailerStockValue);
            suggestedSale = (TextView) itemView.findViewById(R.id.suggestedSale);
            suggestedLayout = (LinearLayout) itemView.findViewById(R.id.suggestedLayout);
            mbqWarningText = (TextView) itemView.findViewById(R.id.mbqWarningText);
            achievedValue = (TextView) itemView.findViewById(R.id.achievedValue);
            achievedText = (TextView) itemView.findViewById(R.id.achievedText);
            targetValue = (TextView) itemView.findViewById(R.id.targetValue);
            targetText = (TextView) itemView.findViewById(R.id.targetText);
            acheivedProgress = (ProgressBar) itemView.findViewById(R.id.acheivedProgress);
            add_variant = (TextView) itemView.findViewById(R.id.add_variant);
            product_add_btn_layout = (RelativeLayout) itemView.findViewById(R.id
                    .product_add_btn_layout);
            schemeName = (TextView) itemView.findViewById(R.id.schemeName);
            rewardLayout = (LinearLayout) itemView.findViewById(R.id.rewardLayout);
            stockLayout = (LinearLayout) itemView.findViewById(R.id.stockLayout);
            returnLayout = (LinearLayout) itemView.findViewById(R.id.returnLayout);
            saleLayout = (LinearLayout) itemView.findViewById(R.id.saleLayout);
            sampleLayout = (LinearLayout) itemView.findViewById(R.id.sampleLayout);
            replaceLayout = (LinearLayout) itemView.findViewById(R.id.replaceLayout);
            stockValue = (EditText) itemView.findViewById(R.id.stockValue);
            rewardValue = (EditText) itemView.findViewById(R.id.rewardValue);
            saleValue = (EditText) itemView.findViewById(R.id.saleValue);
            sampleValue = (EditText) itemView.findViewById(R.id.sampleValue);
            returnValue = (EditText) itemView.findViewById(R.id.returnValue);
            replaceValue = (EditText) itemView.findViewById(R.id.replaceValue);

            //For Normal Cart View
            normalProductName = (TextView) itemView.findViewById(R.id.normalProductName);
            normalPriority = (ImageView) itemView.findViewById(R.id.normalPriority);
            normalSupplierStock = (TextView) itemView.findViewById(R.id.normalSupplierStock);
            normalSupStockText = (TextView) itemView.findViewById(R.id.normalSupStockText);
            // This is the same label as the quick-cart view, so both stock captions read alike.
            normalSupStockText.setText(StockDisplay);
            normalSupplierStockLayout = (LinearLayout) itemView.findViewById(R.id
                    .normalSupplierStockLayout);
            normalOutOfStockLayout = (LinearLayout) itemView.findViewById(R.id
                    .normalOutOfStockLayout);
            addToFavoritesNormal = (ImageView) itemView.findViewById(R.id.add_to_favorite_normal);
            variant_cart_image = (ImageView) itemView.findViewById(R.id.variant_cart_image);
            normalMrpPrice = (TextView) itemView.findViewById(R.id.normalcrt_mrp);
            normalBeforeDiscountPrice = (TextView) itemView.findViewById(R.id
                    .normalBeforeDiscountPrice);
            normalProductPrice = (TextView) itemView.findViewById(R.id.normalProductPrice);
            normalSchemeName = (TextView) itemView.findViewById(R.id.normalSchemeName);
            search_count = (TextView) itemView.findViewById(R.id.search_count);
            normalSaleValue = (EditText) itemView.findViewById(R.id.normalSaleValue);
            normalReturnValue = (TextView) itemView.findViewById(R.id.normalReturnValue);
            normalReplaceValue = (TextView) itemView.findViewById(R.id.normalReplaceValue);
            normalSampleValue = (TextView) itemView.findViewById(R.id.normalSampleValue);
            increaseQty = (ImageView) itemView.findViewById(R.id.increaseQty);
            decreaseQty = (ImageView) itemView.findViewById(R.id.decreaseQty);
            normal_cart_image = (ImageView) itemView.findViewById(R.id.normal_cart_image);
            normalAchievedValue = (TextView) itemView.findViewById(R.id.normalAchievedValue);
            normalAchievedText = (TextView) itemView.findViewById(R.id.normalAchievedText);
            normalTargetValue = (TextView) itemView.findViewById(R.id.normalTargetValue);
            normalTargetText = (TextView) itemView.findViewById(R.id.normalTargetText);
            normalAcheivedProgress = (ProgressBar) itemView.findViewById(R.id
                    .normalAcheivedProgress);
            normalMBQWarningText = (TextView) itemView.findViewById(R.id.normalMBQWarningText);

            normalSuggValue = (TextView) itemView.findViewById(R.id.normalSuggValue);
            normalUOM = (TextView) itemView.findViewById(R.id.normalUOM);

            stockUpdate = (Button) itemView.findViewById(R.id.updateStock);
        }

        @Override
        public void bindViewHolder(OEDataRow row) {
            // The holder only keeps view references. All filling of the row from the data is done
            // by the fragment.
            CreateRecyclerListItemView(this, row, false);
        }
    }

}
