package com.renroza.salesdiary.combo_cart;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the products offered for a secondary combo. The lookups below leave out
 * anything already in cart.cartItemList, so the cart must be set before they run.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    ComboCartObject cart;
    TextView productPrice;
    Button dismiss;

    // Priority products that are not yet in the cart
    private ArrayList<OEDataRow> CheckMSSShown() {

        ArrayList<OEDataRow> products = new ArrayList<>();
        for(OEDataRow od : mOriginalDataList){
            if(od.hasField("priority") && od.getInt("priority") > 0){
                boolean isFound = false;
                for(OEDataRow quickCartItem : cart.cartItemList){
                    // Uses equals on the boxed ids, so equal ids match even when they are two
                    // different Integer objects outside the small-value cache.
                    if(quickCartItem.getInt("product_id").equals(od.getInt("id"))){
                        isFound = true;
                        break;
                    }
                }
                if(!isFound){
                    products.add(od);
                }
            }
        }
        return products;
    }
    /**
     * Keeps the text visible but stops focus and the soft keyboard in both key and touch mode, and
     * hides the cursor. The view stays enabled, so click listeners still fire.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setCursorVisible(false);
        editText.setFocusableInTouchMode(false);
    }
    /**
     * Scheme rows matched by showSchemeDetailsPopup. If this list is empty, the popup opens with
     * no entries.
     */
    List<OEDataRow> schemesAvailable = new ArrayList<>();

    // Territory products carrying any scheme that are not yet in the cart
    private ArrayList<OEDataRow> SchemeCheck() {

        ArrayList<OEDataRow> products = new ArrayList<>();
        for (OEDataRow od : cart.territoryProductList) {
            // A product qualifies if any one of these four scheme flags is above zero. A missing
            // field counts as no scheme.
            if ((od.hasField("product_scheme") && od.getInt("product_scheme") > 0) ||
                    (od.hasField("category_scheme") && od.getInt("category_scheme") > 0) ||
                    (od.hasField("template_scheme") && od.getInt("template_scheme") > 0) ||
                    (od.hasField("brand_scheme") && od.getInt("brand_scheme") > 0)) {
                boolean isFound = false;
                for (OEDataRow quickCartItem : cart.cartItemList) {
                    if (quickCartItem.getInt("product_id").equals(od.getInt("id"))) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    products.add(od);
                }
            }
        }
        return products;
    }

    /**
     * Template rows checked by RecommendedProductCheck. They are matched against the cart by
     * template, not by product.
     */
    List<OEDataRow> prodRecommendationTemplates = new ArrayList<>();

    // Recommended templates that are not yet in the cart
    private ArrayList<OEDataRow> RecommendedProductCheck() {

        ArrayList<OEDataRow> products = new ArrayList<>();
        for (OEDataRow od : prodRecommendationTemplates) {

            // Rows with no recType, or an empty one, are never offered.
            if ((od.hasField("recType") && !od.getString("recType").equalsIgnoreCase(""))) {
                boolean isFound = false;
                for (OEDataRow quickCartItem : cart.cartItemList) {
                    // Compares the cart item's template id with the row's product_tmpl_id. Any
                    // variant of that template already in the cart therefore hides the whole
                    // template.
                    if (quickCartItem.getInt("prod_template_id").equals(od.getM2ORecord("product_tmpl_id").getID())) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    products.add(od);
                }
            }
        }
        return products;
    }


    /**
     * The argument is a product row carrying the scheme flags and ids. For each flag set to 1 or
     * more, it collects (schemeID, criteriaType, criteriaID) entries from schemesAvailable, then
     * resolves each one through SaleSchemeDB into a clickable line.
     */
    private void showSchemeDetailsPopup(OEDataRow scheme) {

        LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.scheme_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout itemsContainer = popupView.findViewById(R.id.itemsView);

        ImageView btnDismiss = (ImageView) popupView.findViewById(R.id.closePopUp);
        btnDismiss.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Undoes the dimming applied before the popup is shown.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // The view was just inflated, so this only guarantees the list starts empty.
        itemsContainer.removeAllViews();
        List<OEDataRow> temp = new ArrayList<>();
        // The blocks run one after another, so one product can list schemes from several criteria.
        // The popup order is category, product, brand, template, attribute.
        if (scheme.getInt("category_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("category") &&
                        row.hasField("criteria_category_id") &&
                        scheme.getM2ORecord("categ_id").getID() == row.getInt("criteria_category_id")) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", row.getInt("scheme_id"));
                    mtp.put("criteriaType", "category");
                    mtp.put("criteriaID", scheme.getM2ORecord("categ_id").getID());
                    temp.add(mtp);
                }
            }
        }
        if (scheme.getInt("product_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("product") &&
                        row.hasField("criteria_product_id") &&
                        scheme.getInt("id").equals(row.getInt("criteria_product_id"))) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", row.getInt("scheme_id"));
                    mtp.put("criteriaType", "product");
                    mtp.put("criteriaID", scheme.getInt("id"));
                    temp.add(mtp);
                }
            }
        }
        if (scheme.getInt("brand_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("brand") &&
                        row.hasField("criteria_brand_id") &&
                        scheme.getM2ORecord("brand_id").getID() == row.getInt("criteria_brand_id")) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", row.getInt("scheme_id"));
                    mtp.put("criteriaType", "brand");
                    mtp.put("criteriaID", scheme.getM2ORecord("brand_id").getID());
                    temp.add(mtp);
                }
            }
        }
        if (scheme.getInt("template_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("template") &&
                        row.hasField("criteria_template_id") &&
                        scheme.getM2ORecord("product_tmpl_id").getID() == row.getInt("criteria_template_id")) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", row.getInt("scheme_id"));
                    mtp.put("criteriaType", "template");
                    mtp.put("criteriaID", scheme.getM2ORecord("product_tmpl_id").getID());
                    temp.add(mtp);
                }
            }
        }
        // Attribute rows are not matched on any id. Each attribute row in schemesAvailable adds an
        // entry with this product's attr_scheme_id and criteriaID 0.
        if (scheme.getInt("attr_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("attribute")) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", scheme.getInt("attr_scheme_id"));
                    mtp.put("criteriaType", "attribute");
                    mtp.put("criteriaID", 0);
                    temp.add(mtp);
                }
            }
        }
        for (final OEDataRow item : temp) {
            TextView schemeItem = new TextView(mContext);
            TableRow.LayoutParams itemParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            itemParam.setMargins(20, 20, 20, 20);
            schemeItem.setPadding(10, 16, 10, 32);
            schemeItem.setLayoutParams(itemParam);
            try {
                // Entries with a missing or zero schemeID are skipped. An exception while loading
                // or formatting one entry is logged and drops only that entry. The rest still
                // appear.
                if (item.hasField("schemeID") && item.getInt("schemeID") > 0) {
                    final OEDataRow schemeRow = new SaleSchemeDB(mContext).select(item.getInt("schemeID"));
                    // The stored name is shown only when the row has one and the
                    // feature_show_scheme_name module is installed. Otherwise the text is
                    // generated from the scheme row, the criteria type and id, and the "popup"
                    // mode.
                    schemeItem.setText((schemeRow.hasField("name")) && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext)
                            ? schemeRow.getString("name")
                            : SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, item.getString("criteriaType"),
                            item.getInt("criteriaID"), "popup"));
                    schemeItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Opens the scheme's description in a web view popup. Any failure
                                // there is logged and the popup stays open.
                                showWebViewPopup(mContext, schemeRow.getString("description"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    itemsContainer.addView(schemeItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A focusable PopupWindow receives key events, so the back key can dismiss it.
        popupWindow.setFocusable(true);
        // Dims the main frame to 220 of 255 behind the popup. Every dismiss path resets it to 0.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown only after the drawer layout can supply a window token.
        // showAtLocation fails on a view that is not yet attached.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Set after the post, but the posted show runs later on the main thread, so the listener
        // is in place before any dismiss. A close-button dismiss resets the alpha twice, which has
        // no further effect.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {

    }


    /**
     * Holds the views for every item layout: scheme card, quick cart, normal cart and variant
     * header. All binding is done by CreateRecyclerListItemView.
     */
    public class CartViewHolder extends AdapterItemHolder {
        String variant_image;
        LinearLayout productCard, schemeRowParent, actionsLayout, variantHeaderParent,
                quick_cart_parent, normalCartParent, suggestedLayout,
                supplierStockLayout, outOfStockLayout, retailerStock, rewardLayout, stockLayout, returnLayout, saleLayout, sampleLayout, replaceLayout, variantChildRV;
        TextView schemeProductCardName, schemeDetails, comboValue, template_name, template_price, template_uom, recommendedProduct,
                template_code, quickProductCode, quickProductName, search_count, supStockText, supplierStock, retailerStockValue, suggestedSale, suggestedLabel, schemeName, creditDaysQuickCart, creditDaysNormalCart, mbqWarningText, achievedValue, achievedText, targetValue, targetText;
        ImageView decSchemeQty, incSchemeQty, editUserCombo, addToFavoritesNormal, addToFavoritesQuick, quickPriority, removeUserCombo, normal_cart_image, variant_cart_image;
        EditText schemeValue, stockValue, rewardValue, saleValue, sampleValue, returnValue, replaceValue;
        Button stockUpdate;
        RelativeLayout product_add_btn_layout;
        ProgressBar acheivedProgress;

        // Normal item view
        TextView beforeDiscountPrice, productPrice, mrpPrice, normalMrpPrice, normalProductPrice, normalBeforeDiscountPrice, normalRecommendedProduct, normalProductName, normalSupplierStock, normalSupStockText, normalReturnValue, normalReplaceValue, normalSampleValue, normalUOM;
        EditText normalSaleValue;
        LinearLayout normalSupplierStockLayout, normalOutOfStockLayout;
        ImageView normalPriority, increaseQty, decreaseQty;

        TextView add_variant;
        TextView normalSuggValue, normalSchemeName;
        TextView normalAchievedValue, normalAchievedText, normalTargetValue, normalTargetText;
        ProgressBar normalAcheivedProgress;
        TextView normalMBQWarningText;

        public CartViewHolder(View v) {
            super(v);
            productCard = v.findViewById(R.id.productCard);
            schemeRowParent = v.findViewById(R.id.schemeRowParent);
            schemeProductCardName = v.findViewById(R.id.schemeProductCardName);
            schemeDetails = v.findViewById(R.id.schemeDetails);
            decSchemeQty = v.findViewById(R.id.decSchemeQty);
            incSchemeQty = v.findViewById(R.id.incSchemeQty);
            schemeValue = v.findViewById(R.id.schemeValue);
            comboValue = v.findViewById(R.id.comboValue);
            actionsLayout = v.findViewById(R.id.actionsLayout);
            editUserCombo = v.findViewById(R.id.editUserCombo);
            removeUserCombo = v.findViewById(R.id.removeUserCombo);
            variantHeaderParent = v.findViewById(R.id.variantHeaderParent);
            quick_cart_parent = v.findViewById(R.id.quick_cart_parent);
            normalCartParent = v.findViewById(R.id.normalCartParent);
            template_name = v.findViewById(R.id.template_name);
            template_price = v.findViewById(R.id.template_price);
            template_uom = v.findViewById(R.id.template_uom);
            template_code = v.findViewById(R.id.template_code);
            variantChildRV = v.findViewById(R.id.variantChildRV);
            quickProductCode = v.findViewById(R.id.quickProductCode);
            quickProductName = v.findViewById(R.id.quickProductName);
            quickPriority = v.findViewById(R.id.quickPriority);
            addToFavoritesQuick = v.findViewById(R.id.add_to_favorite_quick);
            addToFavoritesNormal = v.findViewById(R.id.add_to_favorite_normal);
            supplierStock = v.findViewById(R.id.supplierStock);
            supStockText = v.findViewById(R.id.supStockText);
            supplierStockLayout = v.findViewById(R.id.supplierStockLayout);
            outOfStockLayout = v.findViewById(R.id.outOfStockLayout);
            mrpPrice = v.findViewById(R.id.quickcrt_mrp);
            beforeDiscountPrice = v.findViewById(R.id.beforeDiscountPrice);
            productPrice = v.findViewById(R.id.productPrice);
            retailerStock = v.findViewById(R.id.retailerStock);
            retailerStockValue = v.findViewById(R.id.retailerStockValue);
            suggestedSale = v.findViewById(R.id.suggestedSale);
            suggestedLabel = v.findViewById(R.id.suggestedLabel);
            suggestedLayout = v.findViewById(R.id.suggestedLayout);
            mbqWarningText = v.findViewById(R.id.mbqWarningText);
            achievedValue = v.findViewById(R.id.achievedValue);
            achievedText = v.findViewById(R.id.achievedText);
            targetValue = v.findViewById(R.id.targetValue);
            targetText = v.findViewById(R.id.targetText);
            acheivedProgress = v.findViewById(R.id.acheivedProgress);
            add_variant = v.findViewById(R.id.add_variant);
            product_add_btn_layout = v.findViewById(R.id.product_add_btn_layout);
            schemeName = v.findViewById(R.id.schemeName);
            creditDaysQuickCart = v.findViewById(R.id.creditDaysQuickCart);
            creditDaysNormalCart = v.findViewById(R.id.creditDaysNormalCart);
            rewardLayout = v.findViewById(R.id.rewardLayout);
            stockLayout = v.findViewById(R.id.stockLayout);
            returnLayout = v.findViewById(R.id.returnLayout);
            saleLayout = v.findViewById(R.id.saleLayout);
            sampleLayout = v.findViewById(R.id.sampleLayout);
            replaceLayout = v.findViewById(R.id.replaceLayout);
            // The replace row starts hidden on every new holder, whatever the layout declares.
            replaceLayout.setVisibility(View.GONE);
            normal_cart_image = v.findViewById(R.id.normal_cart_image);
            variant_cart_image = v.findViewById(R.id.variant_cart_image);
            stockValue = v.findViewById(R.id.stockValue);
            rewardValue = v.findViewById(R.id.rewardValue);
            saleValue = v.findViewById(R.id.saleValue);
            sampleValue = v.findViewById(R.id.sampleValue);
            returnValue = v.findViewById(R.id.returnValue);
            replaceValue = v.findViewById(R.id.replaceValue);

            normalRecommendedProduct = v.findViewById(R.id.normalRecommendedProduct);
            normalProductName = v.findViewById(R.id.normalProductName);
            recommendedProduct = v.findViewById(R.id.recommendedProduct);
            normalPriority = v.findViewById(R.id.normalPriority);
            search_count = v.findViewById(R.id.search_count);
            normalSupplierStock = v.findViewById(R.id.normalSupplierStock);
            normalSupStockText = v.findViewById(R.id.normalSupStockText);
            normalSupplierStockLayout = v.findViewById(R.id.normalSupplierStockLayout);
            normalOutOfStockLayout = v.findViewById(R.id.normalOutOfStockLayout);
            normalMrpPrice = v.findViewById(R.id.normalcrt_mrp);
            normalBeforeDiscountPrice = v.findViewById(R.id.normalBeforeDiscountPrice);
            normalProductPrice = v.findViewById(R.id.normalProductPrice);
            normalSchemeName = v.findViewById(R.id.normalSchemeName);
            normalSaleValue = v.findViewById(R.id.normalSaleValue);
            normalReturnValue = v.findViewById(R.id.normalReturnValue);
            normalReplaceValue = v.findViewById(R.id.normalReplaceValue);
            normalSampleValue = v.findViewById(R.id.normalSampleValue);
            increaseQty = v.findViewById(R.id.increaseQty);
            decreaseQty = v.findViewById(R.id.decreaseQty);

            normalSuggValue = v.findViewById(R.id.normalSuggValue);
            normalUOM = v.findViewById(R.id.normalUOM);
            normalAchievedValue = v.findViewById(R.id.normalAchievedValue);
            normalAchievedText = v.findViewById(R.id.normalAchievedText);
            normalTargetValue = v.findViewById(R.id.normalTargetValue);
            normalTargetText = v.findViewById(R.id.normalTargetText);
            normalAcheivedProgress = v.findViewById(R.id.normalAcheivedProgress);
            normalMBQWarningText = v.findViewById(R.id.normalMBQWarningText);

            stockUpdate = v.findViewById(R.id.updateStock);
        }

        @Override
        public void bindViewHolder(OEDataRow oeDataRow) {
            CreateRecyclerListItemView(this, oeDataRow, false);
        }
    }

    private void updateVariantsCount() {
    }
}
