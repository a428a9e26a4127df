package com.renroza.salesdiary.combo_cart;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * This fragment lists the products for the combo cart. Each row is bound either as a grouped
 * variant header or as a quick-cart or normal-cart product with quantity inputs.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {
    private Bundle bundle;
    private boolean feature_retailer_stock;
    private boolean feature_retailer_rewards;
    POCartObject cart;
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    private boolean feature_secondary_product_credit_days = false;
    private OEDataRow retailerObj;
    private boolean groupVariants;
    private boolean feature_update_stock_while_ordering;
    private boolean has_favourites;
    private boolean feature_quickcart;
    private boolean popupShown = false;
    private boolean feature_productreturn;
    private boolean feature_sample;
    private boolean feature_sample_parent_link;
    private boolean feature_show_sample_quickcart;

    /**
     * The map holds variant groups keyed by template display value. A TreeMap keeps them sorted by
     * that value.
     */
    TreeMap<String,OEGroup> variantGroups = new TreeMap<String,OEGroup>();
    EditText lastItem;
    String lastItemType;
    /**
     * These fields hold the most recently edited quantity input, its type and row, as set by the
     * text watchers in CreateRecyclerListItemView.
     */
    String finalQtyValue;
    boolean onReturn = false;
    OEDataRow lastSelectedRow = new OEDataRow();
    private CartViewHolder lastSelectedLayout;
    boolean order_edit_mode = false;
    private boolean feature_mrp_discount = false;
    private boolean feature_price_discount = false;
    Button next;
    List<OEDataRow> filteredVariants = new ArrayList<>();

    @Override
    public View CreateRecyclerListItemView(final AdapterItemHolder holder, final OEDataRow row, boolean b) {
        // A null holder means there is no view to reuse, so a new row view is inflated. Otherwise
        // the given holder is rebound.
        AdapterItemHolder viewHolder = holder;
        if (viewHolder == null) {
            View convertView = LayoutInflater.from(mContext).inflate(R.layout.combo_cart_product_list_item, null, false);
            viewHolder = new CartViewHolder(convertView);
        }
        final AdapterItemHolder finalViewHolder1 = viewHolder;
        final CartViewHolder finalViewHolder = (CartViewHolder) viewHolder;
        // The template stays an empty row unless the grouped-variant branch loads it. The template
        // name, price, code and unit fields further down are therefore filled only for grouped
        // rows.
        OEDataRow template = new OEDataRow();

        boolean has_purchase_order = false;
        if(ModulesConfig.IsInstalled("feature_purchase_order", mContext)) {
            // The retailer's own has_purchase_order flag takes precedence. The retailer type's
            // flag is read only when the retailer has no such field.
            if(retailerObj.hasField("has_purchase_order")) {
                has_purchase_order = retailerObj.getBoolean("has_purchase_order");
            } else if(retailerObj.hasField("retailer_type")) {
                has_purchase_order = retailerObj.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order");
            }
        }
        // Retailers with purchase orders get no sale input. The parent_id check below can show it
        // again, so these two steps must keep this order.
        if(has_purchase_order) {
            ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.GONE);
        } else {
            ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.VISIBLE);
        }

        // The sale input comes back only when parent_id is present, is not the text "null" and is
        // not empty, and the purchase-order-sale feature is installed.
        if(bundle.containsKey("parent_id") && ModulesConfig.IsInstalled("feature_enable_purchase_order_sale", mContext) && !bundle.getString("parent_id").equalsIgnoreCase("null") && !bundle.getString("parent_id").equalsIgnoreCase("")) {
            ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.VISIBLE);
        }

        // The match count is shown only when a search left a non-empty matched_ids list on the
        // row.
        if(row.hasField("matched_ids") && ((List) row.get("matched_ids")).size() > 0) {
            ((CartViewHolder) viewHolder).search_count.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).search_count.setText(((List) row.get("matched_ids")).size() + " Matches");
        } else {
            ((CartViewHolder) viewHolder).search_count.setVisibility(View.GONE);
        }

        // A variant header replaces both cart layouts only when grouping is on and the territory
        // has more than one variant of this template. Every other row gets the quick or normal
        // layout.
        if (groupVariants && row.hasField("territory_variant_count") && row.getInt("territory_variant_count")>1) {
            ((CartViewHolder) viewHolder).variantHeaderParent.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).quick_cart_parent.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).normalCartParent.setVisibility(View.GONE);
            // If the template lookup fails, template remains empty and every later hasField check
            // on it is false.
            try {
                template = new ProductTemplateDB(mContext).select(row.getM2ORecord("product_tmpl_id").getID());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // The image path is kept on the holder so that the download callback below can
                // tell whether this holder has since been bound to another template.
                if (template.hasField("image_small_path")) {
                    ((CartViewHolder) viewHolder).variant_image = template.getString("image_small_path");
                    if(template.hasField("image_small_local")) {
                        // Local image paths are stored relative to the app's external "salesdiary"
                        // files directory.
                        File imgFile = new File(getActivity().getExternalFilesDir("salesdiary") + "/"+template.getString("image_small_local"));

                        if (imgFile.exists()) {
                            Bitmap imgBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            ((CartViewHolder) viewHolder).variant_cart_image.setImageBitmap(imgBitmap);
                        } else {
                            ((CartViewHolder) viewHolder).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                        }
                    } else {
                        ((CartViewHolder) viewHolder).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);

                        final OEDataRow finalTemplate = template;
                        // This downloads the image in the background and saves the local path both
                        // in the template table and in the cached template row. Later binds then
                        // load it from disk and skip the download.
                        BaseFragment.PerformBackGroundTask(mContext, "Fetch Image", new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                String filepath = FileHelper.downloadFile(mContext, new ProductTemplateDB(mContext), finalTemplate.getString("image_small_path"), "png");
                                OEValues values = new OEValues();
                                values.put("image_small_local", filepath);
                                new ProductTemplateDB(mContext).update(values, (finalTemplate.getInt("id")));
                                finalTemplate.put("image_small_local", filepath);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // only apply the image if the holder still shows the same template
                                if(finalTemplate.hasField("image_small_local")) {
                                    File imgFile = new File(getActivity().getExternalFilesDir("salesdiary") + "/"+finalTemplate.getString("image_small_local"));
                                    if (imgFile.exists()) {
                                        if(((CartViewHolder) finalViewHolder1).variant_image.equalsIgnoreCase(finalTemplate.getString("image_small_path"))) {
                                            Bitmap image_bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                            ((CartViewHolder) finalViewHolder1).variant_cart_image.setImageBitmap(image_bitmap);
                                        }
                                    } else {
                                        ((CartViewHolder) finalViewHolder1).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                } else {
                                    ((CartViewHolder) finalViewHolder1).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                }
                                return null;
                            }
                        });
                    }
                } else if(row.hasField("image")) {
                    ((CartViewHolder) viewHolder).variant_cart_image.setImageBitmap(Base64Helper.getBitmapImage(mContext, template.getString("image")));
                } else {
                    ((CartViewHolder) viewHolder).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } catch (Exception e){
                ((CartViewHolder) viewHolder).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
            }
        } else {
            ((CartViewHolder) viewHolder).variantHeaderParent.setVisibility(View.GONE);
            if (feature_quickcart) {
                ((CartViewHolder) viewHolder).quick_cart_parent.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).normalCartParent.setVisibility(View.GONE);
            } else {
                ((CartViewHolder) viewHolder).normalCartParent.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).quick_cart_parent.setVisibility(View.GONE);
            }
            // Rows without a variant header get their product fields filled by renderProductView.
            renderProductView(row, ((CartViewHolder) viewHolder));
        }

        ((CartViewHolder) viewHolder).normalCartParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShowItemPickerPopup(mContext, row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ((CartViewHolder) viewHolder).quick_cart_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShowItemPickerPopup(mContext, row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Row objects can be bound more than once, so all four counters are reset before the cart
        // is read. Without this, a quantity removed from the cart would still show from an earlier
        // bind.
        row.put("sale_val", 0);
        row.put("return_val", 0);

        row.put("sample_val", 0);
        row.put("replace_val", 0);



        // The cart is read only in edit mode or when it already has lines. Otherwise every counter
        // stays at 0.
        if(order_edit_mode || cart.cartItemList.size()>0){
            for (OEDataRow cartRow : cart.cartItemList) {
                if (cartRow.getInt("product_id").toString().equalsIgnoreCase(row.getString("id"))) {
                    // A normal line counts only when its product_uom equals the row's uom_id. A
                    // sale in another unit leaves sale_val at 0 but still ends the loop.
                    if (cartRow.getString("type").equalsIgnoreCase("normal") && row.getM2ORecord("uom_id").getID() == cartRow.getInt("product_uom")) {
                        row.put("sale_val", cartRow.getInt("product_uom_qty"));
                    } else if (cartRow.getString("type").equalsIgnoreCase("return")) {
                        // Return lines are kept negative in the cart and negated here for display,
                        // so a product_uom_qty of -3 shows as 3.
                        row.put("return_val", cartRow.getInt("product_uom_qty") * -1);
                    } else if (cartRow.getString("type").equalsIgnoreCase("sample")) {
                        row.put("sample_val", cartRow.getInt("product_uom_qty"));
                    } else if (cartRow.getString("type").equalsIgnoreCase("damaged")) {
                        row.put("replace_val", cartRow.getInt("product_uom_qty"));
                    }
                    // A reward is copied from whichever cart line matched, whatever that line's
                    // type is.
                    if (cartRow.hasField("reward")) {
                        row.put("reward_val", cartRow.getInt("reward"));
                    }

                    if(feature_mrp_discount || feature_price_discount)
                    {
                        // A discount is copied only when one of the discount features is on and
                        // the cart line's discount is above 0.
                        if(cartRow.hasField("discount") && cartRow.getDouble("discount") > 0)
                            row.put("discount",cartRow.getDouble("discount"));
                    }
                    // The loop stops at the first cart line whose product id matches. Later lines
                    // for the same product are not read in this bind.
                    break;
                }
            }
        }

        final TextView mbqWarningText = ((CartViewHolder) viewHolder).mbqWarningText;
        ((CartViewHolder) viewHolder).mbqWarningText.setVisibility(View.GONE);
        // The MBQ warning is considered only when a sale exists and both lmin and umin are
        // positive. It shows when the sale is outside the inclusive range, so with lmin 6 and umin
        // 24 a sale of 5 or 25 warns and 6 to 24 does not.
        if(row.hasField("sale_val") && row.getInt("sale_val")>0 && (row.hasField("lmin") && row.getInt("lmin")>0 && row.hasField("umin") && row.getInt("umin")>0)){
            if(row.getInt("sale_val")>=row.getInt("lmin") && row.getInt("sale_val")<=row.getInt("umin")){
                ((CartViewHolder) viewHolder).mbqWarningText.setVisibility(View.GONE);
            } else {
                ((CartViewHolder) viewHolder).mbqWarningText.setVisibility(View.VISIBLE);
            }
        }

        if(!feature_quickcart) {
            ((CartViewHolder) viewHolder).normalSaleValue.setText(row.getString("sale_val"));
        } else {
            ((CartViewHolder) viewHolder).saleValue.setText(row.getString("sale_val"));
            ((CartViewHolder) viewHolder).returnValue.setText(row.getString("return_val"));
            ((CartViewHolder) viewHolder).replaceValue.setText(row.getString("replace_val"));
            ((CartViewHolder) viewHolder).sampleValue.setText(row.getString("sample_val"));
        }

        // Credit days appear only when the payment mode text contains "credit" in any case, the
        // secondary credit-days feature is on and the row has credit_days.
        if(bundle!=null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode")!=null && bundle.getString("payment_mode").toLowerCase().contains("credit")){
            if (feature_secondary_product_credit_days) {
                if (row.hasField("credit_days")) {
                    ((CartViewHolder) viewHolder).creditDaysQuickCart.setVisibility(View.VISIBLE);
                    ((CartViewHolder) viewHolder).creditDaysQuickCart.setText("Credit Days : " + row.getString("credit_days"));
                } else {
                    ((CartViewHolder) viewHolder).creditDaysQuickCart.setVisibility(View.GONE);
                }
            } else {
                ((CartViewHolder) viewHolder).creditDaysQuickCart.setVisibility(View.GONE);
            }
        } else {
            ((CartViewHolder) viewHolder).creditDaysQuickCart.setVisibility(View.GONE);
        }

        if(bundle!=null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode")!=null && bundle.getString("payment_mode").toLowerCase().contains("credit")){
            if (feature_secondary_product_credit_days) {
                if (row.hasField("credit_days")) {
                    ((CartViewHolder) viewHolder).creditDaysNormalCart.setVisibility(View.VISIBLE);
                    ((CartViewHolder) viewHolder).creditDaysNormalCart.setText("Credit Days : " + row.getString("credit_days"));
                } else {
                    ((CartViewHolder) viewHolder).creditDaysNormalCart.setVisibility(View.GONE);
                }
            } else {
                ((CartViewHolder) viewHolder).creditDaysNormalCart.setVisibility(View.GONE);
            }
        } else {
            ((CartViewHolder) viewHolder).creditDaysNormalCart.setVisibility(View.GONE);
        }

        // Stock of 0 or below, or no stock field, is shown as "0".
        if (row.hasField("stock_val") && row.getInt("stock_val")> 0) {
            ((CartViewHolder) viewHolder).stockValue.setText(row.getString("stock_val"));
        } else {
            ((CartViewHolder) viewHolder).stockValue.setText("0");
        }

        ((CartViewHolder) viewHolder).rewardValue.setText(row.getString("reward_val"));

        // Inactive products get no quick-cart favourite button and no favourite click handlers.
        if (!row.getBoolean("active")) {
            ((CartViewHolder) viewHolder).addToFavoritesQuick.setVisibility(View.GONE);
        } else {
            if(has_favourites){
                ((CartViewHolder) viewHolder).addToFavoritesQuick.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).addToFavoritesNormal.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) viewHolder).addToFavoritesQuick.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).addToFavoritesNormal.setVisibility(View.GONE);
            }
            // The heart is filled only when is_secondary_favorite is present and true. A missing
            // field counts as not a favourite.
            if(row.hasField("is_secondary_favorite")){
                if(row.getBoolean("is_secondary_favorite")){
                    ((CartViewHolder) viewHolder).addToFavoritesQuick.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                    ((CartViewHolder) viewHolder).addToFavoritesNormal.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                } else {
                    ((CartViewHolder) viewHolder).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                    ((CartViewHolder) viewHolder).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                }
            } else {
                ((CartViewHolder) viewHolder).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                ((CartViewHolder) viewHolder).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
            }

            ((CartViewHolder) viewHolder).addToFavoritesQuick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addToFavorite(row, ((CartViewHolder) finalViewHolder1).addToFavoritesQuick);
                }
            });

            ((CartViewHolder) viewHolder).addToFavoritesNormal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addToFavorite(row, ((CartViewHolder) finalViewHolder1).addToFavoritesNormal);
                }
            });
        }

        final TextView normalMBQWarningText = ((CartViewHolder) viewHolder).normalMBQWarningText;
        ((CartViewHolder) viewHolder).normalMBQWarningText.setVisibility(View.GONE);
        if (template.hasField("name"))
            ((CartViewHolder) viewHolder).template_name.setText(template.getString("name"));

        if (row.hasField("recType")){
            ((CartViewHolder) viewHolder).recommendedProduct.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).recommendedProduct.setText(row.getString("recType"));
        } else ((CartViewHolder) viewHolder).recommendedProduct.setVisibility(View.GONE);

        if (template.hasField("list_price"))
            ((CartViewHolder) viewHolder).template_price.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(template.getString("list_price")));

        if (template.hasField("default_code"))
            ((CartViewHolder) viewHolder).template_code.setText(template.getString("default_code"));

        if (template.hasField("uom_id"))
            ((CartViewHolder) viewHolder).template_uom.setText(template.getM2ORecordValue("uom_id", "name"));


        final OEDataRow finalTemplate2 = template;

        ((CartViewHolder) viewHolder).add_variant.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // popupShown blocks a second variant popup while one is already open.
                if (!popupShown) {
                    if (!ModulesConfig.IsInstalled("feature_variants_grid",mContext)) {
                        // variantGroups is keyed by the template's display value, not its id, so
                        // two templates with the same name share one entry.
                        showVariantsPopup(finalTemplate2.getString("name"), variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows(), false, false);
                    } else {
                        List<OEDataRow> finalList = new ArrayList<OEDataRow>();
                        // After a search, the grid lists only variants whose id is in matched_ids,
                        // in the order of the group's child rows. An id repeated in matched_ids
                        // adds that variant twice.
                        if(row.hasField("matched_ids")){
                            filteredVariants = new ArrayList<>();
                            List<OEDataRow> availableVariants = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows();

                            for (OEDataRow item : availableVariants) {
                                for (Integer id : (List<Integer>) row.get("matched_ids")) {
                                    if (item.getInt("id").equals(id)) {
                                        finalList.add(item);
                                    }
                                }
                            }
                        } else {
                            finalList = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows();
                        }
                        showVariantsGridPopup(finalTemplate2.getString("name"), finalList, false, false);
                    }
                }
            }
        });

        // The update-stock button needs both retailer stock and stock-while-ordering. The click
        // checks again whether the module is installed before it opens the picker.
        if(feature_retailer_stock && feature_update_stock_while_ordering) {
            ((CartViewHolder) viewHolder).stockUpdate.setVisibility(View.VISIBLE);
            // A positive stock_qty is shown rounded in the stock unit. Otherwise "0" is shown with
            // the default unit name.
            if (row.hasField("stock_qty") && row.getDouble("stock_qty")>0) {
                ((CartViewHolder) viewHolder).stockUpdate.setText(MathHelper.roundFloat(row.getFloat("stock_qty")).toString() + " " + row.getString("stock_uom") + "\nUPDATE STOCK");
            } else {
                ((CartViewHolder) viewHolder).stockUpdate.setText("0 " + row.getString("default_uom_name") + "\nUPDATE STOCK");
            }

            ((CartViewHolder) viewHolder).stockUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if(ModulesConfig.IsInstalled("feature_update_stock_while_ordering",mContext)) {
                            ShowRetailerStockPickerPopup(getActivity(), row);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ((CartViewHolder) viewHolder).stockUpdate.setVisibility(View.GONE);
        }


        if(feature_retailer_rewards) {
            ((CartViewHolder) viewHolder).rewardLayout.setVisibility(View.VISIBLE);
        } else {
            ((CartViewHolder) viewHolder).rewardLayout.setVisibility(View.GONE);
        }

        String criteriaType  = "";
        int criteriaId = 0;
        int schemeId = 0;

        // Scheme lookup follows a fixed order: category, then product, brand and template. Only
        // the first flag that equals 1 is searched, and only the first matching scheme in
        // schemesAvailable is used.
        if(schemesAvailable.size() > 0) {
            if(row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") == 1) {
                if(row.getInt("category_scheme") == 1){
                    for (OEDataRow  scheme : schemesAvailable) {
                        if(scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("category") && scheme.hasField("criteria_category_id")) {
                            if(row.getM2ORecord("categ_id").getID() == scheme.getInt("criteria_category_id")) {
                                schemeId = scheme.getInt("scheme_id");
                                criteriaType = "category";
                                criteriaId = row.getM2ORecord("categ_id").getID();
                                break;
                            }
                        }
                    }
                } else if(row.getInt("product_scheme") == 1) {
                    for (OEDataRow  scheme : schemesAvailable) {
                        if(scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("product") && scheme.hasField("criteria_product_id")) {
                            if(row.getInt("id").equals(scheme.getInt("criteria_product_id"))) {
                                schemeId = scheme.getInt("scheme_id");
                                criteriaType = "product";
                                criteriaId = row.getInt("id");
                                break;
                            }
                        }
                    }
                } else if(row.getInt("brand_scheme") == 1) {
                    for (OEDataRow scheme : schemesAvailable) {
                        if(scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("brand") && scheme.hasField("criteria_brand_id")) {
                            if(row.getM2ORecord("brand_id").getID() == scheme.getInt("criteria_brand_id")) {
                                schemeId = scheme.getInt("scheme_id");
                                criteriaType = "brand";
                                criteriaId = row.getM2ORecord("brand_id").getID();
                                break;
                            }
                        }
                    }
                } else if(row.getInt("template_scheme") == 1) {
                    for (OEDataRow scheme : schemesAvailable) {
                        if(scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("template") && scheme.hasField("criteria_template_id")) {
                            if(row.getM2ORecord("product_tmpl_id").getID() == scheme.getInt("criteria_template_id")) {
                                schemeId = scheme.getInt("scheme_id");
                                criteriaType = "template";
                                criteriaId = row.getM2ORecord("product_tmpl_id").getID();
                                break;
                            }
                        }
                    }
                }

                // A schemeId of 0 means no scheme matched the row's flags, so both labels are
                // hidden.
                if(schemeId > 0) {
                    String schemeNameString = "";
                    try {
                        final OEDataRow scheme = new SaleSchemeDB(mContext).select(schemeId);
                        // The plain scheme name is shown only when the scheme has one and
                        // feature_show_scheme_name is installed. Otherwise the detail text is
                        // generated from the matched criteria.
                        if(scheme.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext)) {
                            schemeNameString = scheme.getString("name");
                        } else {
                            schemeNameString = SaleSchemeDB.GenerateAdvanceSchemeDetails(this.mContext, scheme, criteriaType, criteriaId, "selector");
                        }

                        ((CartViewHolder) viewHolder).schemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) viewHolder).schemeName.setText(schemeNameString);
                        ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) viewHolder).normalSchemeName.setText(schemeNameString);

                        // A description of exactly "<p><br></p>" is treated as empty, so no popup
                        // is attached for it.
                        if (scheme.hasField("description") && !scheme.getString("description").equalsIgnoreCase("<p><br></p>")) {
                            ((CartViewHolder) viewHolder).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        showWebViewPopup(mContext, scheme.getString("description"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            ((CartViewHolder) viewHolder).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        showWebViewPopup(mContext, scheme.getString("description"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }


                        // For and_combo schemes this listener replaces the description popup set
                        // just above. The two steps must stay in this order for the details popup
                        // to win.
                        if(scheme.hasField("criteria_mode") && scheme.getString("criteria_mode").equalsIgnoreCase("and_combo")){
                            ((CartViewHolder) viewHolder).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }

                        if(scheme.hasField("criteria_mode") && scheme.getString("criteria_mode").equalsIgnoreCase("and_combo")){
                            ((CartViewHolder) viewHolder).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }

                    } catch (Exception e) {
                        // On any error while loading or formatting the scheme, both labels show an
                        // error text in place of the scheme.
                        e.printStackTrace();
                        ((CartViewHolder) viewHolder).schemeName.setText("Scheme Configuration Error");
                        ((CartViewHolder) viewHolder).normalSchemeName.setText("Scheme Configuration Error");
                    }
                } else {
                    ((CartViewHolder) viewHolder).schemeName.setVisibility(View.GONE);
                    ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.GONE);
                }

            } else if(row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 1) {
                ((CartViewHolder) viewHolder).schemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).schemeName.setText((row.getInt("schemesAvalilable") + " schemes Available."));
                ((CartViewHolder) viewHolder).schemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSchemeDetailsPopup(row);
                    }
                });

                ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).normalSchemeName.setText((row.getInt("schemesAvalilable") + " schemes Available."));
                ((CartViewHolder) viewHolder).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSchemeDetailsPopup(row);
                    }
                });
            } else {
                ((CartViewHolder) viewHolder).schemeName.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.GONE);
            }
        } else if(row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 1) {
            ((CartViewHolder) viewHolder).schemeName.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).schemeName.setText((row.getInt("schemesAvalilable") + " schemes Available."));
            ((CartViewHolder) viewHolder).schemeName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSchemeDetailsPopup(row);
                }
            });

            ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).normalSchemeName.setText((row.getInt("schemesAvalilable") + " schemes Available."));
            ((CartViewHolder) viewHolder).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSchemeDetailsPopup(row);
                }
            });
        }  else {
            ((CartViewHolder) viewHolder).schemeName.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.GONE);
        }

        if (feature_update_stock_while_ordering) {
            ((CartViewHolder) viewHolder).stockLayout.setVisibility(View.VISIBLE);
        } else {
            ((CartViewHolder) viewHolder).stockLayout.setVisibility(View.GONE);
        }

        // The quick-cart sample input needs samples on, the parent link off and the quick-cart
        // sample flag on. The normal-cart sample field needs only feature_sample.
        if(feature_sample && !feature_sample_parent_link && feature_show_sample_quickcart) {
            ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.VISIBLE);
        } else {
            ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.GONE);
        }

        if(feature_sample) {
            ((CartViewHolder) viewHolder).normalSampleValue.setVisibility(View.VISIBLE);
        } else ((CartViewHolder) viewHolder).normalSampleValue.setVisibility(View.GONE);

        List<OEDataRow> variantCartItems = new ArrayList<>();
        for (OEDataRow cartItem : cart.cartItemList) {
            // Cart lines are grouped by prod_template_id. Any line for this template switches the
            // button to "Update" and shows the added variants below it.
            if(cartItem.hasField("prod_template_id") && cartItem.getInt("prod_template_id").equals(row.getM2ORecord("product_tmpl_id").getID())) {
                variantCartItems.add(cartItem);
            }
        }

        if(variantCartItems.size()>0) {
            ((CartViewHolder) viewHolder).add_variant.setText("Update");
            ((CartViewHolder) viewHolder).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_primary));
            ((CartViewHolder) viewHolder).variantChildRV.setVisibility(View.VISIBLE);
            displayVariantsDetailsOnly(mContext, ((CartViewHolder) viewHolder).variantChildRV, variantCartItems, row.getM2ORecordValue("uom_id", "name"));
        } else {
            ((CartViewHolder) viewHolder).add_variant.setText("Add Variant");
            ((CartViewHolder) viewHolder).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green_medium));
            ((CartViewHolder) viewHolder).variantChildRV.setVisibility(View.GONE);
        }



        if(! feature_quickcart) {
            final EditText normalSaleEdit = ((CartViewHolder) viewHolder).normalSaleValue;

            ((CartViewHolder) viewHolder).increaseQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Empty text counts as 0. Non-numeric text makes parseInt throw, and the
                        // catch below only logs it, so no entry is made.
                        int initialValue = (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;
                        // The count is raised only from 0 or more. A negative value is passed to
                        // makeSaleEntry unchanged.
                        if (initialValue >= 0) {
                            int newValue = initialValue + 1;
                            normalSaleEdit.setText("" + newValue);
                            initialValue = newValue;
                        }
                        makeSaleEntry(row, initialValue, normalMBQWarningText);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ((CartViewHolder) viewHolder).decreaseQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        int initialValue = (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;
                        // Decrease stops at 0. Pressing it at 0 still calls makeSaleEntry with 0.
                        if (initialValue > 0) {
                            int newValue = initialValue - 1;
                            normalSaleEdit.setText("" + newValue);
                            initialValue = newValue;
                        }

                        makeSaleEntry(row, initialValue, normalMBQWarningText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            normalSaleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Each keystroke records the edited field, its type, the row and the holder in
                    // the fragment's fields. Only the normal, quick sale and stock watchers set
                    // lastSelectedLayout.
                    finalQtyValue = normalSaleEdit.getText().toString();
                    lastItem = normalSaleEdit;
                    lastItemType = "normal";
                    lastSelectedRow = row;
                    lastSelectedLayout = finalViewHolder;
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });


            normalSaleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // When onReturn is set, one focus change is consumed: the flag is cleared and
                    // no entry is made. The sample, return, stock and reward inputs do not check
                    // this flag.
                    if (onReturn) {
                        onReturn = false;
                    } else {
                        if (!b) {
                            int value = (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;
                            makeSaleEntry(row, value, normalMBQWarningText);
                        }
                    }
                }
            });
        }

        // The quick-cart text watcher is added only with quickcart on. The focus commit below is
        // attached to saleValue in both modes.
        EditText saleEdit = ((CartViewHolder) viewHolder).saleValue;
        if(feature_quickcart) {
            saleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    finalQtyValue = saleEdit.getText().toString();
                    lastItem = saleEdit;
                    lastItemType = "normal";
                    lastSelectedRow = row;
                    lastSelectedLayout = finalViewHolder;
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        final EditText finalSaleEdit = saleEdit;
        ((CartViewHolder) viewHolder).saleValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(onReturn){
                    onReturn = false;
                } else {
                    if(!b){
                        int value = (!finalSaleEdit.getText().toString().equalsIgnoreCase("")) ? Integer.parseInt(finalSaleEdit.getText().toString()) : 0;
                        makeSaleEntry(row, value, mbqWarningText);
                    }
                }
            }
        });

        EditText sampleEdit = ((CartViewHolder) viewHolder).sampleValue;
        final EditText finalSampleEdit = sampleEdit;
        sampleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalSampleEdit.getText().toString();
                lastItem = finalSampleEdit;
                lastItemType = "sample";
                lastSelectedRow = row;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        sampleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    // "0" or empty commits 0 for the row, which clears the sample quantity through
                    // makeSampleEntry.
                    if (!finalSampleEdit.getText().toString().equals("0") && !finalSampleEdit.getText().toString().equals("")) {
                        lastItem = finalSampleEdit;
                        lastItemType = "sample";
                        lastSelectedRow = row;
                        int qty = Integer.parseInt(finalSampleEdit.getText().toString());
                        makeSampleEntry(row, qty);
                    } else {
                        makeSampleEntry(row, 0);
                    }
                }
            }
        });


        EditText returnEdit = ((CartViewHolder) viewHolder).returnValue;
        final EditText finalReturnEdit = returnEdit;
        returnEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalReturnEdit.getText().toString();
                lastItem = finalReturnEdit;
                lastItemType = "return";
                lastSelectedRow = row;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        returnEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    // As with samples, "0" or empty sends 0 so that the return quantity is
                    // cleared.
                    if(!finalReturnEdit.getText().toString().equals("0") && !finalReturnEdit.getText().toString().equals("")) {
                        int qty = Integer.parseInt(finalReturnEdit.getText().toString());
                        makeReturnEntry(row, qty);
                    } else {
                        makeReturnEntry(row, 0);
                    }
                }
            }
        });

        EditText replaceEdit = ((CartViewHolder) viewHolder).replaceValue;
        final EditText finalReplaceEdit = replaceEdit;
        replaceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalReplaceEdit.getText().toString();
                lastItem = finalReplaceEdit;
                lastItemType = "replace";
                lastSelectedRow = row;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        replaceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(onReturn){
                    onReturn = false;
                } else {
                    if(!b){
                        if(!finalReplaceEdit.getText().toString().equals("0") && !finalReplaceEdit.getText().toString().equals("")) {
                            int qty = Integer.parseInt(finalReplaceEdit.getText().toString());
                            makeReplaceEntry(row, qty);
                        } else {
                            makeReplaceEntry(row, 0);
                        }
                    }
                }
            }
        });

        EditText stockEdit = ((CartViewHolder) viewHolder).stockValue;
        final EditText finalStockEdit = stockEdit;
        stockEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalStockEdit.getText().toString();
                lastItem = finalStockEdit;
                lastItemType = "stock";
                lastSelectedRow = row;
                lastSelectedLayout = finalViewHolder;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        stockEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    // Empty stock text is ignored. A 0 is written only when the row held a
                    // positive stock, which avoids a zero entry for stock that was never set.
                    if(!finalStockEdit.getText().toString().equals("")) {
                        int qty = Integer.parseInt(finalStockEdit.getText().toString());
                        if(qty == 0) {
                            if (row.getInt("stock_qty") > 0) {
                                makeStockEntry(row, qty);
                                // The row's stock_qty is kept in step with the entry so that the
                                // next bind shows the new figure.
                                row.put("stock_qty", 0);
                            }
                        } else {
                            makeStockEntry(row, qty);
                            row.put("stock_qty", qty);
                        }
                    }
                }
            }
        });

        EditText rewardEdit = ((CartViewHolder) viewHolder).rewardValue;
        final EditText finalRewardEdit = rewardEdit;
        rewardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalRewardEdit.getText().toString();
                lastItem = finalRewardEdit;
                lastItemType = "reward";
                lastSelectedRow = row;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        rewardEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    // A reward of 0 or empty makes no call, so clearing the field leaves any
                    // earlier reward entry as it was.
                    if(!finalRewardEdit.getText().toString().equals("0") && !finalRewardEdit.getText().toString().equals("")) {
                        int qty = Integer.parseInt(finalRewardEdit.getText().toString());
                        makeRewardEntry(row, qty);
                    }
                }
            }
        });



        // This runs after every earlier visibility rule and overrides them. In edit mode the order
        // type decides which single quantity layout is shown, and "", "none" and "null" all count
        // as a sale.
        if(order_edit_mode) {
            if(cart.order_type.equalsIgnoreCase("")|| cart.order_type.equalsIgnoreCase("none") || cart.order_type.equalsIgnoreCase("null") || cart.order_type.equalsIgnoreCase("sale")) {
                ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).returnLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).replaceLayout.setVisibility(View.GONE);
            } else {
                ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).returnLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).replaceLayout.setVisibility(View.GONE);
                if(cart.order_type.equalsIgnoreCase("replace")) {
                    ((CartViewHolder) viewHolder).replaceLayout.setVisibility(View.VISIBLE);
                }

                if(cart.order_type.equalsIgnoreCase("return")) {
                    ((CartViewHolder) viewHolder).returnLayout.setVisibility(View.VISIBLE);
                }

                if(cart.order_type.equalsIgnoreCase("sample")) {
                    ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // This is applied last, so it wins over the purchase-order and edit-mode rules above.
        // Every input except return is hidden, and return appears only when feature_productreturn
        // is also on.
        if(bundle.getBoolean("allowOnlyReturn")) {
            if(feature_productreturn) {
                ((CartViewHolder) viewHolder).returnLayout.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).normalReturnValue.setVisibility(View.VISIBLE);
            }
            ((CartViewHolder) viewHolder).replaceLayout.setVisibility(View.GONE); ((CartViewHolder) viewHolder).normalReplaceValue.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.GONE); ((CartViewHolder) viewHolder).normalSaleValue.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).decreaseQty.setVisibility(View.GONE); ((CartViewHolder) viewHolder).increaseQty.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.GONE); ((CartViewHolder) viewHolder).normalSampleValue.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).stockLayout.setVisibility(View.GONE);
        }

        return viewHolder.itemView;
    }
}
