package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;

public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

    Button dismiss, next;
    TextView productName, productPrice, productUnit, productCode;
    WebView productDesc;
    EditText qtypicker, unitpriceTextView;
    Spinner uom_spinner;
    List<OEDataRow> catelogList;
    ImageView emptyView;
    TextView totalTextView;
    ComboCartObject cart;
    Boolean priceedit_enabled;
    private int current_selected_uom_id;
    private boolean dismissCheck;
    private String product_ids;

    LinearLayout layoutScheme, layoutReplace, layout_price, totalPriceLayout, layout_sample_parent;
    TextView sampleParentText, mode_normal, mode_return, mode_sample, mode_damaged;

    private OEGroup smartcart = null;
    private OEGroup comboProducts = null;
    private OEGroup recommendedProds = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<>();
    TreeMap<String, OEGroup> groups = new TreeMap<>();
    int scheme_id = 0;
    int last_changed_uom_id = 0;
    OEDataRow product_uom_row = null;
    int foc_product_id = 0;
    int replacement_reason_id = 0;
    private String type = "";
    float product_unit_price = 0.0F;

    public void dataCall(Bundle bundle, Context context) {
        try {
            // The product view is shown only when the bundle carries "product_id". In that case
            // the Next button is hidden and Dismiss is shown instead.
            if (bundle != null && bundle.containsKey("product_id")) {
                // mrp is displayed exactly as passed, with no formatting or rounding.
                renderView(bundle.getInt("product_id"), bundle.getString("mrp"));
                next.setVisibility(View.GONE);
                dismiss.setVisibility(View.VISIBLE);
            } else
                Toast.makeText(mContext, "Unable Fetch Catelog for template", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int currentPage = 0, NUM_PAGES = 0;
    CircleIndicator indicator;
    ViewPager mPager;
    CatalogImageAdapter adapter;
    OEDataRow templateRow = new OEDataRow();
    private int catalogeShowingProductID = 0;
    boolean groupVariants;

    public void renderView(int productID, String mrp) {
        // Records which product the catalog is showing and resets dismissCheck for this new view.
        catalogeShowingProductID = productID;
        dismissCheck = false;
        BaseFragment.PerformAsyncTask(mContext, "Syncing Catelog . . .",
                new Callable<String>() {
                    public String call() throws Exception {
                        // Pulls the product's active catalog rows from the server first, so the
                        // local read in the next step sees them.
                        ODomain domain = new ODomain();
                        domain.add("product_id", "=", productID);
                        domain.add("active", "=", true);
                        ProductCatelogDB catelogDB = new ProductCatelogDB(mContext);
                        catelogDB.getOEInstance().PullFromServer(domain);
                        return null;
                    }
                },
                new Callable<String>() {
                    public String call() throws Exception {
                        ProductCatelogDB catelogDB = new ProductCatelogDB(mContext);
                        // Reads every local catalog row for the product, with no "active" filter
                        // on this read.
                        catelogList = catelogDB.selectRaw("product_id = " + productID);

                        ProductsDB productsDB = new ProductsDB(mContext);
                        templateRow = productsDB.select(productID);
                        productName.setText(templateRow.getString("name"));
                        productPrice.setText(MainActivity.currency_symbol + " " + mrp);
                        productUnit.setText("/" + templateRow.getM2ORecord("uom_id").browse().getString("name"));
                        productCode.setText(templateRow.getString("default_code"));
                        // The description is treated as HTML and only loaded when the product row
                        // has that field.
                        if (templateRow.hasField("description"))
                            productDesc.loadData(templateRow.getString("description"), "text/html; charset=UTF-8", null);

                        // With no catalog rows, the placeholder image replaces the pager and
                        // indicator.
                        if (catelogList.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            mPager.setVisibility(View.GONE);
                            indicator.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            mPager.setVisibility(View.VISIBLE);
                            indicator.setVisibility(View.VISIBLE);
                            adapter = new CatalogImageAdapter(mContext, catelogList);
                            mPager.setAdapter(adapter);
                            indicator.setViewPager(mPager);
                            // NUM_PAGES equals the number of catalog images; currentPage follows
                            // the page the user selects.
                            NUM_PAGES = catelogList.size();
                            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int i, float v, int i1) {

                                }

                                @Override
                                public void onPageSelected(int i) {
                                    currentPage = i;
                                }

                                @Override
                                public void onPageScrollStateChanged(int i) {

                                }
                            });
                        }

                        return null;
                    }
                }
        );
    }

    List<SpinnerObject> spinnerRows;

    private void performDamageClick(View parent) throws Exception {
        // Damaged mode clears any scheme and hides the price and total, so no amount is shown for
        // these lines.
        type = "damaged";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_primary_allow_custom_replacement", getActivity())) {
            ModifiedSearchableSpinner spinner = parent.findViewById(R.id.sample_parent_spinner);
            if (mOriginalDataList.size() > 0) {
                List<SpinnerObject> spinnerRows = new ArrayList<>();
                // The blank first entry has id 0, meaning no replacement product chosen.
                spinnerRows.add(new SpinnerObject(0, ""));
                for (OEDataRow row : mOriginalDataList)
                    spinnerRows.add(new SpinnerObject(row.getInt("id"), row.getString("name") + "(" + row.getString("default_code") + ")"));
                ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spinnerRows);
                spinner.setAdapter(spinnerAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        SpinnerObject cf_obj = (SpinnerObject) adapterView.getSelectedItem();
                        // foc_product_id takes the chosen product id, or 0 for the blank entry.
                        foc_product_id = (Integer) cf_obj.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }
        mode_damaged.setBackgroundResource(R.color.android_green);
        mode_damaged.setTextColor(Color.parseColor("#fafafa"));
        mode_damaged.setTypeface(null, Typeface.BOLD);
        sampleParentText.setText("Replacement Product");
        totalTextView.setTextColor(Color.parseColor("#EC5465"));
        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.NORMAL);
        mode_sample.setTypeface(null, Typeface.NORMAL);
        layout_price.setVisibility(View.GONE);
        totalPriceLayout.setVisibility(View.GONE);
        layout_sample_parent.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_primary_allow_custom_replacement", getActivity())) {
            Spinner rsn_spn = parent.findViewById(R.id.spn_reason);
            List<SpinnerObject> spinnerRows = new ArrayList<>();
            spinnerRows.add(new SpinnerObject(0, ""));
            try {
                // Reasons are the beat activity types whose action_type is "Primary Product
                // Replacement". If that lookup fails, only the blank entry remains.
                String[] action_type = new String[]{
                        "Primary Product Replacement"
                };
                BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(getActivity());
                spinnerRows.addAll(beatActivityTypeDB.SelectSpinnerData("id", "name", "action_type = ?", action_type, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayAdapter<SpinnerObject> rsnAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spinnerRows);
            rsn_spn.setAdapter(rsnAdapter);
            // Selects the first entry, which is the blank reason with id 0.
            for (SpinnerObject spinnerObject : spinnerRows) {
                rsn_spn.setSelection(spinnerRows.indexOf(spinnerObject));
                break;
            }

            layout_sample_parent.setVisibility(View.VISIBLE);
            layoutReplace.setVisibility(View.VISIBLE);
            ProductUomDB uomdb = new ProductUomDB(mContext);
            // Finds an active, sales-visible reference unit in the same category as
            // product_uom_row. product_uom_row must already be set, or this throws.
            List<OEDataRow> uoms = uomdb.selectRaw("hide_in_sales = 'false' and category_id = " + product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'and active = 'true'");
            int ids;
            // When no reference unit exists, the error is logged and the currently selected unit
            // is used instead.
            if (uoms.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
                ids = current_selected_uom_id;
            } else
                ids = uoms.get(0).getInt("id");

            for (SpinnerObject obj : spinnerRows) {
                if (obj.getId().equals(ids)) {
                    uom_spinner.setSelection(spinnerRows.indexOf(obj));
                    break;
                }
            }
            rsn_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    SpinnerObject cf_obj = (SpinnerObject) adapterView.getSelectedItem();
                    // replacement_reason_id stays 0 while the blank reason is selected.
                    replacement_reason_id = (Integer) cf_obj.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    private void performSampleClick(View parent) throws Exception {
        // Sample mode clears any scheme and hides the price and total, like damaged mode.
        type = "sample";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_primary_sample_parent_link", getActivity())) {
            ModifiedSearchableSpinner spinner = parent.findViewById(R.id.sample_parent_spinner);
            List<OEDataRow> cartItemList = cart.cartItemList;
            if (cartItemList.size() > 0) {
                List<SpinnerObject> spinnerRows = new ArrayList<>();
                for (OEDataRow row : cartItemList) {
                    // Possible parents are cart lines that are not samples themselves and have a
                    // non-zero quantity. Each option is keyed by the line's product_id.
                    if (!row.getString("type").equalsIgnoreCase("sample") && row.getInt("product_uom_qty") != 0) {
                        spinnerRows.add(new SpinnerObject(row.getInt("product_id"), row.getString("name") + "(" + row.getString("default_code") + ")"));
                    }
                }
                ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, spinnerRows);
                spinner.setAdapter(spinnerAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        SpinnerObject cf_obj = (SpinnerObject) adapterView.getSelectedItem();
                        foc_product_id = (Integer) cf_obj.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } else
                mode_sample.setVisibility(View.GONE);
        }
        totalTextView.setTextColor(Color.parseColor("#EC5465"));
        mode_sample.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#fafafa"));
        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.NORMAL);
        mode_sample.setTypeface(null, Typeface.BOLD);
        layout_price.setVisibility(View.GONE);
        totalPriceLayout.setVisibility(View.GONE);
        sampleParentText.setText("Sample Parent");
        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL);
        if (ModulesConfig.IsInstalled("feature_primary_sample_parent_link", getActivity())) {
            layout_sample_parent.setVisibility(View.VISIBLE);
            int ids;
            ProductUomDB uomdb = new ProductUomDB(mContext);
            // Same reference-unit lookup as damaged mode, with the same fallback to the current
            // unit.
            List<OEDataRow> uoms = uomdb.selectRaw("hide_in_sales = 'false' and category_id = " + product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'and active = 'true'");
            if (uoms.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
                ids = current_selected_uom_id;
            } else
                ids = uoms.get(0).getInt("id");

            for (SpinnerObject obj : spinnerRows) {
                if (obj.getId().equals(ids)) {
                    uom_spinner.setSelection(spinnerRows.indexOf(obj));
                    break;
                }
            }
        }
    }

    /**
     * Return mode hides the sample-parent row and shows the price and total.
     */
    private void performReturnClick() {
        type = "return";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        totalTextView.setTextColor(Color.parseColor("#EC5465"));
        // The active mode gets a green background with light bold text, and the other three modes
        // are reset to white with green text.
        mode_return.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#fafafa"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.BOLD);
        mode_sample.setTypeface(null, Typeface.NORMAL);
        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL);
        layout_price.setVisibility(View.VISIBLE);
        totalPriceLayout.setVisibility(View.VISIBLE);
        layout_sample_parent.setVisibility(View.GONE);
    }

    Float unit_price = null;
    float finalUnitPrice = 0.0F;

    // Keeps a manually edited price while the unit stays the same, otherwise falls back to the list price
    private void updateUnitPrice(OEDataRow newUom, boolean on_variant_change) throws Exception {
        // The unit id comes from the new row's "uom_id" many-to-one. It is compared with
        // last_changed_uom_id to decide whether a typed price still applies.
        int current_uom_id = Integer.parseInt(newUom.getM2ORecord("uom_id").getValue());
        // A hand-typed price is kept only when price editing is on, this is not a variant switch,
        // and the unit has not changed since the last update. In every other case the new row's
        // lst_price is used.
        if (priceedit_enabled && !on_variant_change) {
            if (current_uom_id == last_changed_uom_id) {
                // The price field must hold a parsable number. Empty or non-numeric text makes
                // Float.parseFloat throw NumberFormatException.
                product_unit_price = Float.parseFloat(unitpriceTextView.getText().toString());
                // A typed price of 0 counts as "not set" and falls back to the list price.
                if (product_unit_price == 0)
                    product_unit_price = newUom.getFloat("lst_price");
            } else
                product_unit_price = newUom.getFloat("lst_price");
        } else
            product_unit_price = newUom.getFloat("lst_price");
        ProductUomDB uomdb = new ProductUomDB(getActivity());
        OEDataRow oldUom = uomdb.select(current_selected_uom_id);
        // The base price is scaled by factor_inv of the currently selected unit and rounded.
        // Example: lst_price 10 with factor_inv 12 gives 120.
        unit_price = MathHelper.roundConfig(product_unit_price * oldUom.getFloat("factor_inv") + "").floatValue();
        unitpriceTextView.setText(unit_price.toString());
        uom_spinner.setId(current_selected_uom_id);
        // Records the selected unit, so the next call keeps the typed price only if the unit is
        // unchanged.
        last_changed_uom_id = current_selected_uom_id;
        // The margin is a percentage taken off the scaled price. Example: 120 with extra_margin 5
        // gives 120 - 6 = 114. A missing or non-positive margin leaves the price as is.
        if (newUom.hasField("extra_margin") && newUom.getDouble("extra_margin") > 0) {
            finalUnitPrice = unit_price - (unit_price * newUom.getFloat("extra_margin") / 100);
        } else
            finalUnitPrice = unit_price;
        // Total = quantity × final unit price, rounded. Example: 3 × 114 = 342. The quantity field
        // must hold an integer, or parseInt throws.
        totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig((Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice) + ""));
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // Only syncs flagged with "prod_sync" rebuild the tabs. An intent with no extras throws
        // NullPointerException here.
        if (Objects.requireNonNull(intent.getExtras()).containsKey("prod_sync")) {
            try {
                // Clearing the combo group means setupDataHashMap leaves it out unless it is
                // filled again while reloading.
                comboProducts = null;
                setDataList(selectTerritoryProductInSequence());
                LoadDataAndSetupTabs();
                mViewPagerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // Wraps any reload failure as unchecked, because raiseSyncFinish cannot throw
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void setupDataHashMap() throws Exception {
        // Tab order is fixed: All first, then combo, recommended, smart cart, favourites and
        // custom (each only when non-null), then product categories.
        mOriginalDataHashMap = new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);
        if (comboProducts != null)
            mOriginalDataHashMap.add(comboProducts);
        if (recommendedProds != null)
            mOriginalDataHashMap.add(recommendedProds);
        if (smartcart != null)
            mOriginalDataHashMap.add(smartcart);
        if (favouriteProds != null) mOriginalDataHashMap.add(favouriteProds);
        if (customProds != null)
            mOriginalDataHashMap.add(customProds);
        List<OEDataRow> prodCat = new ArrayList<>();
        // Lists one row per category of the products in product_ids, ordered by category sequence.
        // Because of the left join, a product with no category still yields a row with null name
        // and id.
        String query = "  select pc.name,pc.id,pc.sequence from product_product pp         " +
                "left join product_category pc on pc.id = pp.categ_id         " +
                "where pp.id in ( " + product_ids + ")         group by pc.id ORDER by pc.sequence ";
        Cursor cursor = db(getActivity()).RawQuery(query);
        if (cursor.moveToFirst()) {
            do {
                OEDataRow catgrp = new OEDataRow();
                catgrp.put("name", cursor.getString(0));
                catgrp.put("id", cursor.getInt(1));
                catgrp.put("sequence", cursor.getInt(2));
                prodCat.add(catgrp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (OEDataRow category : prodCat) {
            // groupVariants picks which map supplies a category's group. Categories with no group
            // in that map get no tab.
            if (groupVariants) {
                if (variantCategoryGroups.containsKey(category.getString("id"))) {
                    mOriginalDataHashMap.add(variantCategoryGroups.get(category.getString("id")));
                }
            } else {
                if (groups.containsKey(category.getString("id"))) {
                    // Both maps are keyed by the category id as a string, so keys must be stored
                    // in that form.
                    mOriginalDataHashMap.add(groups.get(category.getString("id")));
                }
            }
        }
    }

    public void showDescPopup(Context context, String scheme_description) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.policy_popup_view, null);
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final WebView wv = (WebView) layout.findViewById(R.id.policyWebView);
        final ImageView pclose = (ImageView) layout.findViewById(R.id.policypopuo_close);
        final TextView heading = layout.findViewById(R.id.heading);

        heading.setText("Scheme Details");
        // JavaScript is on so scripted scheme descriptions can run inside the popup.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadData(scheme_description, "text/html", "UTF-8");
        wv.setWebChromeClient(new WebChromeClient());
        // Focusable so the popup receives key events, including Back.
        popupWindow.setFocusable(true);

        // Dims the main frame while the popup is open; the dismiss listener sets the alpha back to
        // 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        pclose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Showing is deferred onto the drawer layout's message queue, so showAtLocation runs once
        // that view can supply a window token.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }
}
