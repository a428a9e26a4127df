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
import in.renroza.base.orm.OEDataRow;

public class POComboProductSelector extends BaseTabLayoutFragment {


    /**
     * Inside CartViewHolder this name is shadowed by the holder's own productPrice field, so the
     * holder's code never touches this one.
     */
    TextView productPrice;


    /*
     * Holds the widgets of a cart row and hands the row to the shared item builder.
     */
    public class CartViewHolder extends AdapterItemHolder {

        /**
         * One holder serves the quick cart, normal cart and variant header rows. findViewById
         * returns null for any id the inflated row lacks, so only the fields belonging to that
         * row's layout are non-null.
         */
        LinearLayout productCard,variantHeaderParent,quick_cart_parent,normalCartParent, rewardLayout, stockLayout, returnLayout, saleLayout, sampleLayout, replaceLayout, variantChildRV, retailerStock;
        RelativeLayout product_add_btn_layout;
        TextView schemeName, search_count, creditDaysQuickCart, creditDaysNormalCart, mbqWarningText, productPrice, targetValue, targetText, achievedText, achievedValue,
                suggestedSale, retailerStockValue, beforeDiscountPrice, normalSuggValue, normalUOM,
                template_name, template_price, template_uom, template_code, supplierStock,supStockText,mrpPrice,normalMBQWarningText,normalSampleValue,normalReplaceValue,normalTargetText,normalSchemeName,normalTargetValue,normalAchievedText,normalAchievedValue,normalBeforeDiscountPrice,normalMrpPrice,normalSupStockText,
                quickProductCode,quickProductName,normalRecommendedProduct,normalProductName,recommendedProduct,normalSupplierStock,normalProductPrice,normalReturnValue,add_variant;
        ImageView quickPriority,addToFavoritesQuick,addToFavoritesNormal,normal_cart_image,variant_cart_image,normalPriority,increaseQty,decreaseQty;
        EditText stockValue, rewardValue, sampleValue, replaceValue, saleValue, returnValue,normalSaleValue;
        ProgressBar normalAcheivedProgress,acheivedProgress;
        LinearLayout suggestedLayout,supplierStockLayout,outOfStockLayout,normalSupplierStockLayout,normalOutOfStockLayout;
        /**
         * Nothing here assigns this field, so it stays null until it is set elsewhere.
         */
        String variant_image;
        Button stockUpdate;
        /**
         * Every lookup happens once per holder. Recycled holders keep these references, so binding
         * does not repeat findViewById.
         */
        public CartViewHolder(View view) {
            super(view);
            productCard=(LinearLayout)view.findViewById(R.id.productCard);
            variantHeaderParent=(LinearLayout)view.findViewById(R.id.variantHeaderParent);
            quick_cart_parent=(LinearLayout)view.findViewById(R.id.quick_cart_parent);
            normalCartParent=(LinearLayout)view.findViewById(R.id.normalCartParent);
            template_name=(TextView)view.findViewById(R.id.template_name);
            template_price=(TextView)view.findViewById(R.id.template_price);
            template_uom=(TextView)view.findViewById(R.id.template_uom);
            template_code=(TextView)view.findViewById(R.id.template_code);
            variantChildRV=(LinearLayout) view.findViewById(R.id.variantChildRV);

            quickProductCode = (TextView)view.findViewById(R.id.quickProductCode);
            quickProductName=(TextView)view.findViewById(R.id.quickProductName);
            quickPriority=(ImageView)view.findViewById(R.id.quickPriority);
            addToFavoritesQuick=(ImageView)view.findViewById(R.id.add_to_favorite_quick);
            addToFavoritesNormal=(ImageView)view.findViewById(R.id.add_to_favorite_normal);
            supplierStock = (TextView) view.findViewById(R.id.supplierStock);
            supStockText=(TextView)view.findViewById(R.id.supStockText);
            supplierStockLayout=(LinearLayout)view.findViewById(R.id.supplierStockLayout);
            outOfStockLayout=(LinearLayout)view.findViewById(R.id.outOfStockLayout);
            // The field name and the layout id differ here, so a search by field name will not
            // find the id.
            mrpPrice=(TextView)view.findViewById(R.id.quickcrt_mrp);
            beforeDiscountPrice=(TextView)view.findViewById(R.id.beforeDiscountPrice);
            productPrice=(TextView)view.findViewById(R.id.productPrice);
            retailerStock=(LinearLayout)view.findViewById(R.id.retailerStock);
            retailerStockValue=(TextView)view.findViewById(R.id.retailerStockValue);
            suggestedSale=(TextView)view.findViewById(R.id.suggestedSale);
            suggestedLayout=(LinearLayout)view.findViewById(R.id.suggestedLayout);
            mbqWarningText=(TextView)view.findViewById(R.id.mbqWarningText);
            achievedValue=(TextView)view.findViewById(R.id.achievedValue);
            achievedText=(TextView)view.findViewById(R.id.achievedText);
            targetValue=(TextView)view.findViewById(R.id.targetValue);
            targetText=(TextView)view.findViewById(R.id.targetText);
            acheivedProgress=( ProgressBar)view.findViewById(R.id.acheivedProgress);
            add_variant = (TextView) view.findViewById(R.id.add_variant);
            product_add_btn_layout = (RelativeLayout) view.findViewById(R.id.product_add_btn_layout);
            schemeName = (TextView) view.findViewById(R.id.schemeName);
            search_count =(TextView) view.findViewById(R.id.search_count);
            creditDaysQuickCart =(TextView) view.findViewById(R.id.creditDaysQuickCart);
            creditDaysNormalCart =(TextView) view.findViewById(R.id.creditDaysNormalCart);
            rewardLayout =(LinearLayout) view.findViewById(R.id.rewardLayout);
            stockLayout =(LinearLayout) view.findViewById(R.id.stockLayout);
            returnLayout =(LinearLayout) view.findViewById(R.id.returnLayout);
            saleLayout =(LinearLayout) view.findViewById(R.id.saleLayout);
            sampleLayout =(LinearLayout) view.findViewById(R.id.sampleLayout);
            replaceLayout =(LinearLayout) view.findViewById(R.id.replaceLayout);
            // This runs on every holder creation, so the replace row starts hidden each time. The
            // inflated row must contain R.id.replaceLayout, otherwise this call throws a
            // NullPointerException while the holder is being built.
            replaceLayout.setVisibility(View.GONE);
            normal_cart_image =(ImageView) view.findViewById(R.id.normal_cart_image);
            variant_cart_image =(ImageView) view.findViewById(R.id.variant_cart_image);
            stockValue=(EditText)view.findViewById(R.id.stockValue);
            rewardValue=(EditText)view.findViewById(R.id.rewardValue);
            saleValue=(EditText)view.findViewById(R.id.saleValue);
            sampleValue=(EditText)view.findViewById(R.id.sampleValue);
            returnValue=(EditText)view.findViewById(R.id.returnValue);
            replaceValue=(EditText)view.findViewById(R.id.replaceValue);

            //normal cart view
            normalRecommendedProduct =(TextView)view.findViewById(R.id.normalRecommendedProduct);
            normalProductName =(TextView)view.findViewById(R.id.normalProductName);
            recommendedProduct =(TextView)view.findViewById(R.id.recommendedProduct);
            normalPriority =(ImageView)view.findViewById(R.id.normalPriority);
            normalSupplierStock =(TextView)view.findViewById(R.id.normalSupplierStock);
            normalSupStockText =(TextView)view.findViewById(R.id.normalSupStockText);
            normalSupplierStockLayout =(LinearLayout)view.findViewById(R.id.normalSupplierStockLayout);
            normalOutOfStockLayout =(LinearLayout) view.findViewById(R.id.normalOutOfStockLayout);
            normalMrpPrice =(TextView)view.findViewById(R.id.normalcrt_mrp);
            normalBeforeDiscountPrice =(TextView)view.findViewById(R.id.normalBeforeDiscountPrice);
            normalProductPrice =(TextView)view.findViewById(R.id.normalProductPrice);
            normalSchemeName =(TextView)view.findViewById(R.id.normalSchemeName);
            normalSaleValue =(EditText) view.findViewById(R.id.normalSaleValue);
            // The normal cart's return, replace and sample values are cast to TextView, unlike the
            // quick cart's EditText fields. Each cast must match the widget type in the layout, or
            // construction fails with a ClassCastException.
            normalReturnValue =(TextView)view.findViewById(R.id.normalReturnValue);
            normalReplaceValue =(TextView)view.findViewById(R.id.normalReplaceValue);
            normalSampleValue =(TextView)view.findViewById(R.id.normalSampleValue);
            increaseQty =(ImageView)view.findViewById(R.id.increaseQty);
            decreaseQty =(ImageView)view.findViewById(R.id.decreaseQty);
            normalAchievedValue =(TextView)view.findViewById(R.id.normalAchievedValue);
            normalAchievedText =(TextView)view.findViewById(R.id.normalAchievedText);
            normalTargetValue =(TextView)view.findViewById(R.id.normalTargetValue);
            normalTargetText =(TextView)view.findViewById(R.id.normalTargetText);
            normalAcheivedProgress =(ProgressBar) view.findViewById(R.id.normalAcheivedProgress);
            normalMBQWarningText =(TextView)view.findViewById(R.id.normalMBQWarningText);
            normalSuggValue =(TextView)view.findViewById(R.id.normalSuggValue);
            normalUOM =(TextView)view.findViewById(R.id.normalUOM);
            // The field is stockUpdate but the id is updateStock. A rename in the layout must
            // change this lookup as well.
            stockUpdate =(Button) view.findViewById(R.id.updateStock);
        }

        /**
         * All row display logic lives in the fragment's builder, so this holder keeps no per-row
         * state of its own beyond the widget references.
         */
        @Override
        public void bindViewHolder(OEDataRow oeDataRow) {

            // The explicit POComboProductSelector.this reaches the enclosing fragment. Because
            // CartViewHolder is a non-static inner class, a holder can only be created through a
            // fragment instance. This call always passes false as the third argument.
            POComboProductSelector.this.CreateRecyclerListItemView(this,oeDataRow,false);

        }


    }
}
