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
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.UserProductFavoritesDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment tab listing products for a secondary order. Each row is bound as a combo, a variant
 * group or a single product, and edits are written to the shared ComboCartObject.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    Button next, dismiss;
    private int retailer_id;
    ComboCartObject cart;
    private OEDataRow retailerObj;
    private Bundle bundle;
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    HashMap<Integer, List<OEDataRow>> schemeCriteriaRows = new HashMap<>();

    private boolean feature_secondary_product_credit_days = false;
    private boolean popupShown = false;

    EditText lastItem;
    String lastItemType, finalQtyValue;
    TreeMap<String, OEGroup> variantGroups = new TreeMap<String, OEGroup>();


    boolean onReturn = false;
    OEDataRow lastSelectedRow = new OEDataRow();
    boolean order_edit_mode = false;
    private String type = "";
    private boolean feature_mrp_discount = false;
    private boolean has_favourites;
    private boolean groupVariants;
    private boolean feature_quickcart;
    private boolean feature_update_stock_while_ordering;
    private boolean feature_retailer_stock;
    private boolean feature_sample;
    private boolean feature_productreturn;
    private boolean feature_sample_parent_link;
    private boolean feature_show_sample_quickcart;
    private CartViewHolder lastSelectedLayout;
    private boolean feature_retailer_rewards;
    List<OEDataRow> filteredVariants = new ArrayList<>();

    @Override
    public View CreateRecyclerListItemView(AdapterItemHolder holder, OEDataRow row, boolean isGrouped) {
        AdapterItemHolder hold = holder;

        // A null holder inflates a new item view. Otherwise the given holder is reused and must be
        // a CartViewHolder.
        if (holder == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.combo_cart_product_list_item, null, false);
            hold = new CartViewHolder(view);
        }
        OEDataRow pTemplate = new OEDataRow();
        boolean has_po = false;
        // has_po comes from the retailer's own field when present, otherwise from its retailer
        // type.
        if (ModulesConfig.IsInstalled("feature_purchase_order", mContext)) {

            if (retailerObj.hasField("has_purchase_order")) has_po = retailerObj.getBoolean("has_purchase_order");
            else if (retailerObj.hasField("retailer_type"))
                has_po = retailerObj.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order");
        }
        // Combo scheme and user combo rows use only the scheme layout, and every product-only part
        // below is skipped.
        if ((row.hasField("combo_scheme") && row.getBoolean("combo_scheme")) || (row.hasField("user_combo") && row.getBoolean("user_combo"))) {
            ((CartViewHolder) hold).schemeRowParent.setVisibility(View.VISIBLE);
            ((CartViewHolder) hold).variantHeaderParent.setVisibility(View.GONE);
            ((CartViewHolder) hold).quick_cart_parent.setVisibility(View.GONE);
            ((CartViewHolder) hold).normalCartParent.setVisibility(View.GONE);
            if (row.hasField("combo_value"))
                ((CartViewHolder) hold).comboValue.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(row.getString("combo_value")));
            ((CartViewHolder) hold).schemeProductCardName.setText(row.getString("name"));
            if (row.hasField("user_combo")) {
                ((CartViewHolder) hold).actionsLayout.setVisibility(View.VISIBLE);
                String comboDetails = "";
                if (row.hasField("products_json")) {
                    try {
                        JSONArray comboarray = row.getJSONArray("products_json");
                        for (int i = 0; i < comboarray.length(); i++) {
                            JSONObject jsonObject = comboarray.getJSONObject(i);
                            if (jsonObject != null && jsonObject.has("name") && jsonObject.has("qty")) {
                                // Each entry adds a line such as "Soap - 2". Entries lacking name
                                // or qty are skipped.
                                comboDetails += jsonObject.getString("name") + " - " + jsonObject.getInt("qty") + "\n";
                            }
                        }

                        ((CartViewHolder) hold).schemeDetails.setText(comboDetails);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                ((CartViewHolder) hold).removeUserCombo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseFragment.ShowAlertDialog(mContext, "Remove this Combo?", "Are you sure you want to remove this combo?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                try{
                                    // The favorite combo is marked inactive locally, a sync is
                                    // started, and then the tabs are reloaded.
                                    OEValues values = new OEValues();
                                    values.put("active", false);
                                    new UserProductFavoritesDB(mContext).update(values, (int) row.getInt("id"));

                                    BaseFragment.PerformBackGroundTask(mContext, "Syncing combo", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            UserProductFavoritesDB.performSync(mContext);
                                            return null;
                                        }
                                    });

                                    LoadDataAndSetupTabs();
                                    sweetAlertDialog.dismiss();
                                } catch (Exception e){
                                    // A failure is rethrown unchecked from the dialog callback.
                                    throw new RuntimeException(e);
                                }
                            }
                        }, "No", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
                    }
                });

                ((CartViewHolder) hold).editUserCombo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductsDB.showFavoriteEditPopup(mContext, retailer_id, row.getInt("id"), cart.territoryProductList, "S");
                    }
                });
            } else {
                ((CartViewHolder) hold).schemeDetails.setText(row.getString("desc"));
                ((CartViewHolder) hold).actionsLayout.setVisibility(View.GONE);
            }

            EditText finalEditText1 = ((CartViewHolder) hold).schemeValue;

            ((CartViewHolder) hold).schemeValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // A cleared field leaves the last parsed quantity in the row. Text that is not
                    // an integer throws NumberFormatException from parseInt.
                    if (!s.toString().equalsIgnoreCase("")) {
                        row.put("qty", Integer.parseInt(s.toString()));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    List<OEDataRow> criteriaProducts = new ArrayList<>();
                    if (row.hasField("user_combo")) {
                        if (row.hasField("products_json")) {
                            try {
                                JSONArray comboarray = row.getJSONArray("products_json");
                                for (int i = 0; i < comboarray.length(); i++) {
                                    JSONObject jsonObject = comboarray.getJSONObject(i);
                                    for (OEDataRow product : cart.territoryProductList) {
                                        if (product.getInt("id").equals(jsonObject.getInt("id"))) {
                                            // This writes sch_criteria_qty onto the shared
                                            // territory product row, so the stock check and the
                                            // sale entry below read the per-combo quantity from
                                            // it.
                                            product.put("sch_criteria_qty", jsonObject.getInt("qty"));
                                            criteriaProducts.add(product);
                                            break;
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (row.hasField("combo_scheme")) {
                        // schemeCriteriaRows must hold an entry for every combo scheme_id that
                        // reaches this point.
                        for (OEDataRow comboRow : schemeCriteriaRows.get(row.getInt("scheme_id"))) {
                            for (OEDataRow cartProduct : cart.territoryProductList) {
                                // Only the first territory product with the criteria's product id
                                // is used. Criteria products missing from the territory list are
                                // left out of the combo.
                                if (cartProduct.getInt("id").equals(comboRow.getM2ORecord("product_id").getID())) {
                                    cartProduct.put("sch_criteria_qty", comboRow.getInt("value"));
                                    criteriaProducts.add(cartProduct);
                                    break;
                                }
                            }
                        }
                    }

                    for (OEDataRow criteria : criteriaProducts) {
                        // This removes every cart line for each criteria product, whatever its
                        // type, before the combo quantities are re-added. A return or sample line
                        // for the same product is dropped too.
                        Iterator iterator = cart.cartItemList.iterator();
                        while (iterator.hasNext()) {
                            OEDataRow obj = (OEDataRow) iterator.next();
                            if (criteria.getInt("id").equals(obj.getInt("product_id"))) {
                                iterator.remove();  // safe
                            }
                        }
                    }

                    boolean stockAvailable = true;
                    String stockMsg = "";

                    // Stop at the first product that fails the stock check
                    for (OEDataRow criteria : criteriaProducts) {
                        // The required stock is the combo count times the product's per-combo
                        // quantity. For example, 3 combos of a product counted 4 per combo check
                        // 12 units.
                        stockMsg = PerformStockCheck(type,
                                row.getInt("qty") * criteria.getInt("sch_criteria_qty"),
                                criteria,
                                Integer.parseInt(criteria.getM2ORecord("uom_id").getValue()));
                        if (!stockMsg.isEmpty()) {
                            stockAvailable = false;
                            break;
                        }
                    }


                    // An empty criteria list also takes the else branch. It resets the combo
                    // quantity to 0 and shows the dialog with an empty stockMsg.
                    if (stockAvailable && criteriaProducts.size() > 0) {
                        for (OEDataRow criteria : criteriaProducts) {
                            makeSaleEntry(criteria, row.getInt("qty") * criteria.getInt("sch_criteria_qty"), null);
                        }
                    } else {
                        row.put("qty", 0);
                        // Setting "0" fires this watcher again, so the row quantity becomes 0 and
                        // afterTextChanged runs once more with it.
                        finalEditText1.setText("0");
                        BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockMsg);
                    }
                }
            });

            ((CartViewHolder) hold).incSchemeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer qty = 0;
                    try {
                        qty = Integer.parseInt("" + finalEditText1.getText().toString());
                    } catch (Exception e) {
                    }
                    // Quantity is capped at 9999. Text that does not parse counts as 0.
                    if (qty < 9999) {
                        qty = qty + 1;
                        finalEditText1.setText(String.valueOf(qty));
                    }
                }
            });

            ((CartViewHolder) hold).decSchemeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer qty = 0;
                    try {
                        qty = Integer.parseInt("" + finalEditText1.getText().toString());
                    } catch (Exception e) {
                    }
                    // Quantity never goes below 0 from this button.
                    if (qty > 0) {
                        qty = qty - 1;
                        finalEditText1.setText(String.valueOf(qty));
                    }
                }
            });
        } else {
            if (has_po) ((CartViewHolder) hold).saleLayout.setVisibility(View.GONE);
            else ((CartViewHolder) hold).saleLayout.setVisibility(View.VISIBLE);

            // A real parent_id (not empty and not the text "null") shows the sale layout again
            // with the purchase-order-sale feature, even for a retailer with purchase orders.
            if (bundle.containsKey("parent_id")) {
                if (ModulesConfig.IsInstalled("feature_enable_purchase_order_sale", mContext)) {
                    if (!bundle.getString("parent_id").equalsIgnoreCase("null") && !bundle.getString("parent_id").equalsIgnoreCase("")) {
                        ((CartViewHolder) hold).saleLayout.setVisibility(View.VISIBLE);
                    }
                }
            }



            if (groupVariants && row.hasField("territory_variant_count") && row.getInt("territory_variant_count") > 1) {
                ((CartViewHolder) hold).variantHeaderParent.setVisibility(View.VISIBLE);
                ((CartViewHolder) hold).quick_cart_parent.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalCartParent.setVisibility(View.GONE);
                ((CartViewHolder) hold).schemeRowParent.setVisibility(View.GONE);
                try {
                    ProductTemplateDB pTmpl = new ProductTemplateDB(mContext);
                    pTemplate = pTmpl.select(row.getM2ORecord("product_tmpl_id").getID());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The count of matching variant ids is shown, for example 3 gives "3 Matches".
                if (row.hasField("matched_ids") && ((List<Integer>) row.get("matched_ids")).size() > 0) {
                    ((CartViewHolder) hold).search_count.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).search_count.setText(((List<Integer>) row.get("matched_ids")).size() + " Matches");
                } else {
                    ((CartViewHolder) hold).search_count.setVisibility(View.GONE);
                }

                try {
                    if (pTemplate.hasField("image_small_path")) {
                        ((CartViewHolder) hold).variant_image = pTemplate.getString("image_small_path");
                        if (pTemplate.hasField("image_small_local")) {
                            File imgFile = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + pTemplate.getString("image_small_local"));
                            if (imgFile.exists()) {
                                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                ((CartViewHolder) hold).variant_cart_image.setImageBitmap(myBitmap);
                            } else {
                                ((CartViewHolder) hold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                            }
                        } else {
                            ((CartViewHolder) hold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                            OEDataRow finalPTemplate = pTemplate;
                            AdapterItemHolder finalHold = hold;
                            BaseFragment.PerformBackGroundTask(mContext, "Fetch Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    String local_file_name_png = FileHelper.downloadFile(mContext, new ProductTemplateDB(mContext), finalPTemplate.getString("image_small_path"), "png");
                                    OEValues values = new OEValues();
                                    values.put("image_small_local", local_file_name_png);
                                    new ProductTemplateDB(mContext).update(values, finalPTemplate.getInt("id"));
                                    // The in-memory template also gets the local name, so the
                                    // completion callable below finds image_small_local without
                                    // reloading.
                                    finalPTemplate.put("image_small_local", local_file_name_png);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // This reads the image_small_local value that the download
                                    // callable put on the same template row.
                                    if (finalPTemplate.hasField("image_small_local")) {
                                        File imgFile = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + finalPTemplate.getString("image_small_local"));
                                        if (imgFile.exists()) {
                                            // The holder may have been recycled for another template meanwhile
                                            if (((CartViewHolder) finalHold).variant_image.equalsIgnoreCase(finalPTemplate.getString("image_small_path"))) {
                                                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                                ((CartViewHolder) finalHold).variant_cart_image.setImageBitmap(myBitmap);
                                            }
                                        } else {
                                            ((CartViewHolder) finalHold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                    } else {
                                        ((CartViewHolder) finalHold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                    return null;
                                }
                            });
                        }
                    } else {
                        if (row.hasField("image")) {
                            ((CartViewHolder) hold).variant_cart_image.setImageBitmap(Base64Helper.getBitmapImage(mContext, pTemplate.getString("image")));
                        } else {
                            ((CartViewHolder) hold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                        }
                    }
                } catch (Exception e) {
                    ((CartViewHolder) hold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else {
                ((CartViewHolder) hold).variantHeaderParent.setVisibility(View.GONE);
                if (feature_quickcart) {
                    ((CartViewHolder) hold).quick_cart_parent.setVisibility(View.VISIBLE);

                    ((CartViewHolder) hold).normalCartParent.setVisibility(View.GONE);
                    ((CartViewHolder) hold).schemeRowParent.setVisibility(View.GONE);
                } else {
                    ((CartViewHolder) hold).normalCartParent.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).quick_cart_parent.setVisibility(View.GONE);
                    ((CartViewHolder) hold).schemeRowParent.setVisibility(View.GONE);
                }
                renderProductView(row, ((CartViewHolder) hold));


            }

            ((CartViewHolder) hold).normalCartParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowItemPickerPopup(mContext, row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ((CartViewHolder) hold).quick_cart_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        ShowItemPickerPopup(mContext, row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The four counters are reset before the cart scan, so a row bound again does not keep
            // values from an earlier bind.
            row.put("sale_val", 0);
            row.put("return_val", 0);
            row.put("sample_val", 0);
            row.put("replace_val", 0);

            if (order_edit_mode || cart.cartItemList.size() > 0) {
                // Only the first cart line of this product is applied
                for (OEDataRow cartObj : cart.cartItemList) {

                    // Ids are compared as strings, so product id 42 matches a row id of "42".
                    if (cartObj.getInt("product_id").toString().equalsIgnoreCase(row.getString("id"))) {

                        // A normal line counts as sale only when its uom matches the product's
                        // uom_id, unless the uom popup feature is installed. With that feature,
                        // any normal line counts.
                        if (cartObj.getString("type").equalsIgnoreCase("normal") && row.getM2ORecord("uom_id").getID() == cartObj.getInt("product_uom")) {
                            row.put("sale_val", cartObj.getInt("product_uom_qty"));
                        } else if (cartObj.getString("type").equalsIgnoreCase("normal") && ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                            row.put("sale_val", cartObj.getInt("product_uom_qty"));
                        } else if (cartObj.getString("type").equalsIgnoreCase("return")) {
                            // Return lines hold negative quantities, and the sign is flipped for
                            // display: -5 becomes 5.
                            row.put("return_val", cartObj.getInt("product_uom_qty") * -1);
                        } else if (cartObj.getString("type").equalsIgnoreCase("sample")) {
                            row.put("sample_val", cartObj.getInt("product_uom_qty"));
                        } else if (cartObj.getString("type").equalsIgnoreCase("damaged")) {
                            row.put("replace_val", cartObj.getInt("product_uom_qty"));
                        }
                        if (cartObj.hasField("reward")) {
                            row.put("reward_val", cartObj.getInt("reward"));
                        }
                        if (feature_mrp_discount) {
                            if (cartObj.hasField("discount") && cartObj.getDouble("discount") > 0) {
                                row.put("discount", cartObj.getDouble("discount"));
                            }
                        }
                        break;
                    }
                }
            }
            ((CartViewHolder) hold).mbqWarningText.setVisibility(View.GONE);
            // The MBQ warning needs sale, lmin and umin all positive. The range is inclusive: with
            // lmin 10 and umin 50, 8 or 60 warns, while 10 and 50 do not.
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0
                    && row.hasField("lmin") && row.getInt("lmin") > 0
                    && row.hasField("umin") && row.getInt("umin") > 0) {
                if (row.getInt("sale_val") < row.getInt("lmin") || row.getInt("sale_val") > row.getInt("umin")) {
                    ((CartViewHolder) hold).mbqWarningText.setVisibility(View.VISIBLE);
                } else {
                    ((CartViewHolder) hold).mbqWarningText.setVisibility(View.GONE);
                }
            }
            if (!feature_quickcart) {
                ((CartViewHolder) hold).normalSaleValue.setText(row.getString("sale_val"));
            } else {
                ((CartViewHolder) hold).saleValue.setText(row.getString("sale_val"));
                ((CartViewHolder) hold).returnValue.setText(row.getString("return_val"));
                ((CartViewHolder) hold).replaceValue.setText(row.getString("replace_val"));
                ((CartViewHolder) hold).sampleValue.setText(row.getString("sample_val"));
            }

            // The payment mode is matched in lower case, so "CREDIT" also shows credit days.
            if (bundle != null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode") != null && bundle.getString("payment_mode").toLowerCase().contains("credit")) {
                if (feature_secondary_product_credit_days && row.hasField("credit_days")) {
                    ((CartViewHolder) hold).creditDaysQuickCart.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).creditDaysQuickCart.setText("Credit Days : " + row.getString("credit_days"));
                } else {
                    ((CartViewHolder) hold).creditDaysQuickCart.setVisibility(View.GONE);
                }
            } else {
                ((CartViewHolder) hold).creditDaysQuickCart.setVisibility(View.GONE);
            }

            if (bundle != null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode") != null && bundle.getString("payment_mode").toLowerCase().contains("credit")) {
                if (feature_secondary_product_credit_days && row.hasField("credit_days")) {
                    ((CartViewHolder) hold).creditDaysNormalCart.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).creditDaysNormalCart.setText("Credit Days : " + row.getString("credit_days"));
                } else {
                    ((CartViewHolder) hold).creditDaysNormalCart.setVisibility(View.GONE);
                }
            } else {
                ((CartViewHolder) hold).creditDaysNormalCart.setVisibility(View.GONE);
            }

            // A missing, zero or negative stock_val shows "0".
            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                ((CartViewHolder) hold).stockValue.setText(row.getString("stock_val"));
            } else {
                ((CartViewHolder) hold).stockValue.setText("0");
            }
            ((CartViewHolder) hold).rewardValue.setText(row.getString("reward_val"));

            // Favorites


            if (!row.getBoolean("active")) {
                ((CartViewHolder) hold).addToFavoritesQuick.setVisibility(View.GONE);
            } else {
                if (!has_favourites) {
                    ((CartViewHolder) hold).addToFavoritesQuick.setVisibility(View.GONE);
                    ((CartViewHolder) hold).addToFavoritesNormal.setVisibility(View.GONE);
                } else {
                    ((CartViewHolder) hold).addToFavoritesQuick.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).addToFavoritesNormal.setVisibility(View.VISIBLE);
                }


                if (row.hasField("is_secondary_favorite")) {
                    if (row.getBoolean("is_secondary_favorite")) {
                        ((CartViewHolder) hold).addToFavoritesQuick.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                        ((CartViewHolder) hold).addToFavoritesNormal.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                    } else {
                        ((CartViewHolder) hold).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                        ((CartViewHolder) hold).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                    }
                } else {
                    ((CartViewHolder) hold).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                    ((CartViewHolder) hold).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                }

                AdapterItemHolder finalHold1 = hold;
                ((CartViewHolder) hold).addToFavoritesQuick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToFavorite(row, ((CartViewHolder) finalHold1).addToFavoritesQuick);
                    }
                });
                ((CartViewHolder) hold).addToFavoritesNormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToFavorite(row, ((CartViewHolder) finalHold1).addToFavoritesNormal);
                    }
                });
            }


            ((CartViewHolder) hold).normalMBQWarningText.setVisibility(View.GONE);
            if (pTemplate.hasField("name")) {
                ((CartViewHolder) hold).template_name.setText(pTemplate.getString("name"));
            }
            if (row.hasField("recType")) {
                ((CartViewHolder) hold).recommendedProduct.setVisibility(View.VISIBLE);
                ((CartViewHolder) hold).recommendedProduct.setText(row.getString("recType"));
            } else {
                ((CartViewHolder) hold).recommendedProduct.setVisibility(View.GONE);
            }
            if (pTemplate.hasField("list_price")) {
                ((CartViewHolder) hold).template_price.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(pTemplate.getString("list_price")));
            }
            if (pTemplate.hasField("default_code")) {
                ((CartViewHolder) hold).template_code.setText(pTemplate.getString("default_code"));
            }
            if (pTemplate.hasField("uom_id")) {
                ((CartViewHolder) hold).template_uom.setText(pTemplate.getM2ORecordValue("uom_id", "name"));
            }

            OEDataRow finalPTemplate2 = pTemplate;
            ((CartViewHolder) hold).add_variant.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // While a popup is open, further taps do nothing.
                    if (!popupShown) {
                        if (!ModulesConfig.IsInstalled("feature_variants_grid", mContext)) {
                            // variantGroups is keyed by the template's getValue(), and a group
                            // must exist for this row's template.
                            showVariantsPopup(finalPTemplate2.getString("name"), variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows(), false, false);
                        } else {
                            List<OEDataRow> variants = new ArrayList<>();
                            // Variants keep the group's order. An id repeated in matched_ids adds
                            // that variant twice.
                            if (row.hasField("matched_ids")) {
                                filteredVariants = new ArrayList<>();
                                for (OEDataRow var : variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows()) {
                                    for (Integer id : (List<Integer>) row.get("matched_ids")) {
                                        if (var.getInt("id").equals(id)) {
                                            variants.add(var);
                                        }
                                    }
                                }
                            } else {
                                String mode = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).getAttribute("mode") != null ? variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).getAttribute("mode").toString() : "";
                                // On a tab whose title contains "Recommended", product-mode groups
                                // show only variants with a non-empty mbqName.
                                if (mode.equalsIgnoreCase("product")
                                        && mViewPager.getAdapter().getPageTitle(mViewPager.getCurrentItem()).toString().contains("Recommended")) {
                                    for (OEDataRow var : variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows()) {
                                        if (!var.hasField("mbqName") || var.getString("mbqName").equalsIgnoreCase("")) {
                                            continue;
                                        } else {
                                            variants.add(var);
                                        }
                                    }
                                } else {
                                    variants = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows();
                                }
                            }
                            showVariantsGridPopup(finalPTemplate2.getString("name"), variants, false, false);
                        }
                    }
                }
            });

            if (feature_retailer_stock && feature_update_stock_while_ordering) {
                ((CartViewHolder) hold).stockUpdate.setVisibility(View.VISIBLE);
                // With no positive stock_qty, the label shows 0 in the default uom name.
                if (row.hasField("stock_qty") && row.getDouble("stock_qty") > 0) {
                    ((CartViewHolder) hold).stockUpdate.setText(MathHelper.roundFloat(row.getFloat("stock_qty")).toString() + " " + row.getString("stock_uom") + "\n" + "UPDATE STOCK");
                } else {
                    ((CartViewHolder) hold).stockUpdate.setText("0 " + row.getString("default_uom_name") + "\n" + "UPDATE STOCK");
                }

                ((CartViewHolder) hold).stockUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)) {
                                ShowRetailerStockPickerPopup(getActivity(), row);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                ((CartViewHolder) hold).stockUpdate.setVisibility(View.GONE);
            }

            if (feature_retailer_rewards) {
                ((CartViewHolder) hold).rewardLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) hold).rewardLayout.setVisibility(View.GONE);
            }


            // This runs before schemesAvailable is read below, so whatever it does to the row is
            // seen by the checks that follow. A JSONException aborts the bind as an unchecked
            // exception.
            if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
                try {
                    removeExcludedScheme(row);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            String criteria = "";
            int scheme_id = 0, criteria_id = 0;
            // Only rows with exactly one scheme get a resolved name. The flags are tried in a
            // fixed order: category, product, brand, template, then attribute. The first flag set
            // decides the criteria, and the first matching scheme wins.
            if (schemesAvailable.size() > 0 && row.hasField("schemesAvailable") && row.getInt("schemesAvailable") == 1) {
                if (row.getInt("category_scheme") == 1) {

                    for (OEDataRow queryScheme : schemesAvailable) {
                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("category")
                                && queryScheme.hasField("criteria_category_id")
                                && (row.getM2ORecord("categ_id").getID() == queryScheme.getInt("criteria_category_id"))) {
                            scheme_id = queryScheme.getInt("scheme_id");
                            criteria = "category";
                            criteria_id = row.getM2ORecord("categ_id").getID();
                            break;
                        }
                    }
                } else if (row.getInt("product_scheme") == 1) {
                    for (OEDataRow queryScheme : schemesAvailable) {
                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("product")
                                && queryScheme.hasField("criteria_product_id")
                                && row.getInt("id").equals(queryScheme.getInt("criteria_product_id"))) {
                            scheme_id = queryScheme.getInt("scheme_id");
                            criteria = "product";
                            criteria_id = row.getInt("id");
                            break;
                        }
                    }
                } else if (row.getInt("brand_scheme") == 1) {
                    for (OEDataRow queryScheme : schemesAvailable) {
                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("brand")
                                && queryScheme.hasField("criteria_brand_id")
                                && row.getM2ORecord("brand_id").getID() == queryScheme.getInt("criteria_brand_id")) {
                            scheme_id = queryScheme.getInt("scheme_id");
                            criteria = "brand";
                            criteria_id = row.getM2ORecord("brand_id").getID();
                            break;
                        }
                    }
                } else if (row.getInt("template_scheme") == 1) {
                    for (OEDataRow queryScheme : schemesAvailable) {

                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("template")
                                && queryScheme.hasField("criteria_template_id")
                                && row.getM2ORecord("product_tmpl_id").getID() == queryScheme.getInt("criteria_template_id")) {
                            scheme_id = queryScheme.getInt("scheme_id");
                            criteria = "template";
                            criteria_id = row.getM2ORecord("product_tmpl_id").getID();
                            break;
                        }
                    }
                } else if (row.getInt("attr_scheme") == 1) {
                    for (OEDataRow queryScheme : schemesAvailable) {
                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("attribute")) {
                            // For attribute schemes the id comes from the row itself, and
                            // criteria_id stays 0.
                            scheme_id = row.getInt("attr_scheme_id");
                            criteria = "attribute";
                            break;
                        }
                    }
                }
                // scheme_id stays 0 when no scheme matched, and then both scheme labels are
                // hidden.
                if (scheme_id > 0) {
                    String schemeName = "";
                    try {
                        SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                        OEDataRow schemeRow = schemeDB.select(scheme_id);

                        if (schemeRow.hasField("name")
                                && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext)) {
                            schemeName = schemeRow.getString("name");
                        } else {
                            schemeName = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, criteria, criteria_id, "selector");
                        }

                        ((CartViewHolder) hold).schemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) hold).schemeName.setText(schemeName);
                        ((CartViewHolder) hold).normalSchemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) hold).normalSchemeName.setText(schemeName);
                        OEDataRow finalSchemeRow = schemeRow;
                        // A description of exactly "<p><br></p>" counts as empty, and no
                        // description popup is attached.
                        if (schemeRow.hasField("description") && !schemeRow.getString("description").equalsIgnoreCase("<p><br></p>")) {
                            ((CartViewHolder) hold).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        showWebViewPopup(mContext, finalSchemeRow.getString("description"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            ((CartViewHolder) hold).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        showWebViewPopup(mContext, finalSchemeRow.getString("description"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // A second setOnClickListener replaces the first, so and_combo schemes
                        // open the details popup instead of the description, even when a
                        // description exists.
                        if (schemeRow.hasField("criteria_mode") && schemeRow.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            ((CartViewHolder) hold).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }

                        if (schemeRow.hasField("criteria_mode") && schemeRow.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            ((CartViewHolder) hold).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((CartViewHolder) hold).schemeName.setText("Scheme Configuration Error");
                        ((CartViewHolder) hold).normalSchemeName.setText("Scheme Configuration Error");
                    }
                } else {
                    ((CartViewHolder) hold).schemeName.setVisibility(View.GONE);
                    ((CartViewHolder) hold).normalSchemeName.setVisibility(View.GONE);
                }

            } else if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 1) {
                ((CartViewHolder) hold).schemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) hold).schemeName.setText(row.getInt("schemesAvailable") + " schemes Available.");
                ((CartViewHolder) hold).schemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSchemeDetailsPopup(row);
                    }
                });

                ((CartViewHolder) hold).normalSchemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) hold).normalSchemeName.setText(row.getInt("schemesAvailable") + " schemes Available.");
                ((CartViewHolder) hold).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSchemeDetailsPopup(row);
                    }
                });
            } else {
                ((CartViewHolder) hold).schemeName.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalSchemeName.setVisibility(View.GONE);
            }

            if (feature_update_stock_while_ordering) {
                ((CartViewHolder) hold).stockLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) hold).stockLayout.setVisibility(View.GONE);
            }

            if (feature_sample && !feature_sample_parent_link && feature_show_sample_quickcart) {
                ((CartViewHolder) hold).sampleLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) hold).sampleLayout.setVisibility(View.GONE);
            }

            if (feature_sample) {
                ((CartViewHolder) hold).normalSampleValue.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) hold).normalSampleValue.setVisibility(View.GONE);
            }

            // Cart lines whose prod_template_id equals this row's template count as selected
            // variants and switch the button to "Update".
            List<OEDataRow> selectedVariants = new ArrayList<>();
            for (OEDataRow p : cart.cartItemList) {
                if (p.hasField("prod_template_id") && p.getInt("prod_template_id").equals(row.getM2ORecord("product_tmpl_id").getID())) {
                    selectedVariants.add(p);
                }
            }

            if (selectedVariants.size() > 0) {
                ((CartViewHolder) hold).add_variant.setText("Update");
                ((CartViewHolder) hold).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_primary));
                ((CartViewHolder) hold).variantChildRV.setVisibility(View.VISIBLE);
                displayVariantsDetailsOnly(mContext, ((CartViewHolder) hold).variantChildRV, selectedVariants, row.getM2ORecordValue("uom_id", "name"));
            } else {
                ((CartViewHolder) hold).add_variant.setText("Add Variant");
                ((CartViewHolder) hold).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green_medium));
                ((CartViewHolder) hold).variantChildRV.setVisibility(View.GONE);
            }

            if (!feature_quickcart) {
                EditText finalEditText = ((CartViewHolder) hold).normalSaleValue;
                AdapterItemHolder finalHold3 = hold;
                ((CartViewHolder) hold).increaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int qty = 0;
                            if (!finalEditText.getText().toString().equalsIgnoreCase(""))
                                qty = Integer.parseInt(finalEditText.getText().toString());

                            // Text that does not parse is caught, and then the increment and the
                            // entry are both skipped.
                            if (qty >= 0) {
                                qty = qty + 1;
                                finalEditText.setText("" + qty);
                            }

                            // makeSaleEntry runs on every tap, even when the decrease button
                            // leaves the quantity at 0.
                            makeSaleEntry(row, qty, ((CartViewHolder) finalHold3).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                ((CartViewHolder) hold).decreaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int qty = 0;
                            if (!finalEditText.getText().toString().equalsIgnoreCase(""))
                                qty = Integer.parseInt(finalEditText.getText().toString());

                            if (qty > 0) {
                                qty = qty - 1;
                                finalEditText.setText("" + qty);
                            }

                            makeSaleEntry(row, qty, ((CartViewHolder) finalHold3).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                finalEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The last edited field, its text, type, row and holder are kept in
                        // fields, so the pending value is reachable outside this listener.
                        finalQtyValue = finalEditText.getText().toString();
                        lastItem = finalEditText;
                        lastItemType = "normal";
                        lastSelectedRow = row;
                        lastSelectedLayout = (CartViewHolder) finalHold3;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                });


                finalEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // onReturn is one flag shared by every field. The first focus change after
                        // it is set only clears it and saves nothing. Any later focus change saves
                        // normally.
                        if (onReturn) {
                            onReturn = false;
                        } else {
                            if (!hasFocus) {
                                int qty = 0;
                                if (!finalEditText.getText().toString().equalsIgnoreCase(""))
                                    qty = Integer.parseInt(finalEditText.getText().toString());
                                makeSaleEntry(row, qty, ((CartViewHolder) finalHold3).normalMBQWarningText);
                            }
                        }
                    }
                });
            }

            EditText finalEditText1 = ((CartViewHolder) hold).saleValue;
            AdapterItemHolder finalHold3 = hold;

            if (feature_quickcart) {
                ((CartViewHolder) hold).saleValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        finalQtyValue = finalEditText1.getText().toString();

                        lastItem = finalEditText1;
                        lastItemType = "normal";
                        lastSelectedRow = row;
                        lastSelectedLayout = (CartViewHolder) finalHold3;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            ((CartViewHolder) hold).saleValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (onReturn) {
                        onReturn = false;
                    } else {
                        if (!hasFocus) {
                            int qty = 0;
                            if (!finalEditText1.getText().toString().equalsIgnoreCase(""))
                                qty = Integer.parseInt(finalEditText1.getText().toString());
                            makeSaleEntry(row, qty, ((CartViewHolder) finalHold3).mbqWarningText);
                        }
                    }
                }
            });

            EditText finalEditText2 = ((CartViewHolder) hold).sampleValue;
            ((CartViewHolder) hold).sampleValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = finalEditText2.getText().toString();

                    lastItem = finalEditText2;
                    lastItemType = "sample";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).sampleValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // "0" and empty text both send 0. Any other text must parse as an integer.
                        if (!finalEditText2.getText().toString().equals("0") && !finalEditText2.getText().toString().equals("")) {
                            lastItem = finalEditText2;
                            lastItemType = "sample";
                            lastSelectedRow = row;
                            int qty = Integer.parseInt(finalEditText2.getText().toString());
                            makeSampleEntry(row, qty);
                        } else {
                            makeSampleEntry(row, 0);
                        }
                    }
                }
            });

            EditText finalEditText3 = ((CartViewHolder) hold).returnValue;
            ((CartViewHolder) hold).returnValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = finalEditText3.getText().toString();
                    lastItem = finalEditText3;
                    lastItemType = "return";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).returnValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (!finalEditText3.getText().toString().equals("0") && !finalEditText3.getText().toString().equals("")) {
                            int qty = Integer.parseInt(finalEditText3.getText().toString());
                            makeReturnEntry(row, qty);
                        } else {
                            makeReturnEntry(row, 0);
                        }
                    }
                }
            });

            EditText finalEditText4 = ((CartViewHolder) hold).replaceValue;
            ((CartViewHolder) hold).replaceValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = finalEditText4.getText().toString();
                    lastItem = finalEditText4;
                    lastItemType = "replace";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).replaceValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (onReturn) {
                        onReturn = false;
                    } else {
                        if (!hasFocus) {
                            if (!finalEditText4.getText().toString().equals("0") && !finalEditText4.getText().toString().equals("")) {
                                int qty = Integer.parseInt(finalEditText4.getText().toString());
                                makeReplaceEntry(row, qty);
                            } else {
                                makeReplaceEntry(row, 0);
                            }
                        }
                    }
                }
            });

            EditText finalEditText5 = ((CartViewHolder) hold).stockValue;
            ((CartViewHolder) hold).stockValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = finalEditText5.getText().toString();

                    lastItem = finalEditText5;
                    lastItemType = "stock";
                    lastSelectedRow = row;
                    lastSelectedLayout = (CartViewHolder) finalHold3;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).stockValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (!finalEditText5.getText().toString().equals("")) {
                            int qty = Integer.parseInt(finalEditText5.getText().toString());
                            // A typed 0 records a stock entry only when the row currently holds
                            // positive stock. For example, stock_qty 5 then 0 records an entry,
                            // while 0 then 0 records nothing. Empty text records nothing.
                            if (qty == 0) {
                                if (row.getInt("stock_qty") > 0) {
                                    makeStockEntry(row, qty);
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

            EditText finalEditText6 = ((CartViewHolder) hold).rewardValue;
            ((CartViewHolder) hold).rewardValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = finalEditText6.getText().toString();

                    lastItem = finalEditText6;
                    lastItemType = "reward";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).rewardValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // "0" and empty text make no reward entry, so a reward cannot be set back
                        // to zero from this field.
                        if (!finalEditText6.getText().toString().equals("0") && !finalEditText6.getText().toString().equals("")) {
                            int qty = Integer.parseInt(finalEditText6.getText().toString());
                            makeRewardEntry(row, qty);
                        }
                    }
                }
            });


            // In edit mode an order_type other than blank, "none", "null" or "sale" shows only
            // that type's layout. For example, "return" shows only the return layout.
            if (order_edit_mode) {
                if (!cart.order_type.equalsIgnoreCase("") && !cart.order_type.equalsIgnoreCase("none") && !cart.order_type.equalsIgnoreCase("null") && !cart.order_type.equalsIgnoreCase("sale")) {
                    ((CartViewHolder) hold).saleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).sampleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).returnLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).replaceLayout.setVisibility(View.GONE);
                    if (cart.order_type.equalsIgnoreCase("replace")) {
                        ((CartViewHolder) hold).replaceLayout.setVisibility(View.VISIBLE);
                    }
                    if (cart.order_type.equalsIgnoreCase("return")) {
                        ((CartViewHolder) hold).returnLayout.setVisibility(View.VISIBLE);
                    }
                    if (cart.order_type.equalsIgnoreCase("sample")) {
                        ((CartViewHolder) hold).sampleLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    ((CartViewHolder) hold).saleLayout.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).sampleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).returnLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).replaceLayout.setVisibility(View.GONE);
                }
            }

            // This block comes after every other visibility choice, so return-only mode overrides
            // them. The return fields appear only when product return is enabled.
            if (bundle.getBoolean("allowOnlyReturn")) {
                if (feature_productreturn) {
                    ((CartViewHolder) hold).returnLayout.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).normalReturnValue.setVisibility(View.VISIBLE);
                }

                ((CartViewHolder) hold).replaceLayout.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalReplaceValue.setVisibility(View.GONE);

                ((CartViewHolder) hold).saleLayout.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalSaleValue.setVisibility(View.GONE);
                ((CartViewHolder) hold).decreaseQty.setVisibility(View.GONE);
                ((CartViewHolder) hold).increaseQty.setVisibility(View.GONE);

                ((CartViewHolder) hold).sampleLayout.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalSampleValue.setVisibility(View.GONE);

                ((CartViewHolder) hold).stockLayout.setVisibility(View.GONE);
            }

        }
        return hold.itemView;
    }

}
