package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Combo-cart product selector for secondary orders. It loads business groups, sold stock,
 * pricelist, schemes, combo values and the product tabs, and it provides variant-aware search.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

    /**
     * Static, so these flags are shared by every instance of this fragment.
     */
    public static boolean orderInProgress = false;
    public static boolean orderConfirmed = false;
    ComboCartObject cart;
    CatalogImageAdapter adapter;
    private Bundle bundle;
    private int retailer_id;
    private int beatplanid;
    long starting_time;
    private int distributor_id;
    private boolean groupVariants;
    private boolean feature_strict_pricelist;


    private OEGroup smartcart = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    private OEGroup recommendedProds = null;
    private OEGroup comboProducts = null;
    private OEGroup addedToCart = null;

    String schemesIDsAvailable = "";
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    HashMap<Integer,List<OEDataRow>> schemeCriteriaRows = new HashMap<>();

     private int territory_id;


    boolean allowPurchaseOrder = false;
    private OEDataRow retailerObj;

    @Override
    public void LoadData() throws Exception {
        // Cleared on every load so an earlier invalid pricelist does not persist.
        invalidPricelist = false;
        invalid_price_message = "";

        if (groupVariants) {
            updateVariantsCount();
        }
        dist_bg_list = new ArrayList<>();
        // Supplier selection takes precedence and uses only the bg_id passed in the bundle.
        // Otherwise business groups come from the distributor–retailer relation, limited to the
        // current user's groups and each added once. With neither feature the list stays empty.
        if (ModulesConfig.IsInstalled("feature_secondary_select_invoice_supplier", mContext)) {

            if(bundle.containsKey("bg_id")) {
                dist_bg_list.add(bundle.getInt("bg_id"));
            }
        }
        else if(ModulesConfig.IsInstalled("feature_business_groups",getActivity())) {
            DistributorRetailerRelDB rel_db = new DistributorRetailerRelDB(mContext);
            List<OEDataRow> dist_rel_rows = rel_db.selectRaw("supplier_id="+distributor_id+" and customer_id="+retailer_id);
            List<Integer> user_bg_list = OEUser.current(mContext).getBusinessGroupList();
            for(OEDataRow row : dist_rel_rows){
                if(row.hasField("bg_id")
                        && user_bg_list.contains(row.getInt("bg_id"))
                        && row.hasField("supplier_id")
                        && !dist_bg_list.contains(row.getInt("bg_id"))) {

                    dist_bg_list.add(row.getInt("bg_id"));
                }
            }
        }
        try {
            // A failed stock update is only logged, and loading goes on.
            if(ModulesConfig.IsInstalled("feature_show_sold_stock", mContext)) {
                ProductsDB products = new ProductsDB(mContext);
                // Recompute ordered stock per territory product from non-cancelled sale orders after the local day
                String query = "UPDATE  territory_product  SET ordered_stock = " +
                        "(  select coalesce(cast(sum(sol.product_uom_qty*pu.factor_inv) as integer),0)" +
                        "  from sale_order so    left join sale_order_line sol on sol.order_id = so.id " +
                        "left join product_uom pu on pu.id = sol.product_uom  " +
                        "where so.state != 'cancel' and datetime(strftime('%s',so.date_order), 'unixepoch', 'localtime')>'" + OEDate.getLocalDay() + "'" +
                        " and territory_product.product_id = sol.product_id and territory_product.territory_id = so.territory_id " +
                        "and territory_product.distributor_id = so.distributor_id )";

                products.ExecuteQuery(query);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Reset first, so a findPricelist failure leaves no pricelist. In that case the strict
            // flag is not set, because the exception is only logged.
            pricelist_id = 0;
            pricelist_row = new OEDataRow();
            findPricelist();
            if(pricelist_id > 0) {
                loadPricelist();
            } else if (feature_strict_pricelist) {
                invalidPricelist = true;
                invalid_price_message = "Pricelist not mapped.";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ProductsDB.UpdateFocusProductStatus(getActivity());
        ProductsDB.UpdateRetailerProductStockStatus(getActivity(), retailer_id);
        updateProductSuggestion(getActivity(), retailer_id, beatplanid);

        try {
            SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
            String types = "'qps', 'bxgx'";

            schemesData = saleSchemeDB.FetchAdvancedSchemes(retailer_id,"S", types, territory_id);
            // When a key is missing, the previous scheme list and id are kept. Only the first
            // row's scheme_id is used.
            if (schemesData.containsKey("schemeData"))
            schemesAvailable = schemesData.get("schemeData");
            if (schemesData.containsKey("schemeIds") && schemesData.get("schemeIds").size() > 0)
                schemesIDsAvailable = schemesData.get("schemeIds").get(0).getString("scheme_id");
        }
        catch (Exception e) {
            // On failure the user sees a toast and loading continues with the previous scheme
            // values.
            Toast.makeText(mContext, "Adv scheme error..", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The cart must get its schemes before combos are priced below.
        cart.availableSchemes = schemesAvailable;
        if (ModulesConfig.IsInstalled("feature_purchase_order",mContext)) {
            // The retailer's own flag wins over its retailer type's flag. If neither field exists,
            // allowPurchaseOrder keeps its current value.
            if (retailerObj.hasField("has_purchase_order")) {
                allowPurchaseOrder = retailerObj.getBoolean("has_purchase_order");
            }
            else if (retailerObj.hasField("retailer_type")) {
                OEDataRow retailerType = retailerObj.getM2ORecord("retailer_type").browse();
                allowPurchaseOrder = retailerType.getBoolean("has_purchase_order");
            }
        }

        // Products and combo values load only when a distributor is set.
        if (distributor_id > 0) {

            finalRenderList = selectTerritoryProductInSequence();
            setDataList(finalRenderList);

            // Combo prices come from cart.territoryProductList, so this runs only after the list
            // is loaded. A user combo sums lst_price times qty over its products_json entries. For
            // example, 2 × 50.0 plus 1 × 30.0 gives a combo_value of 130.0. Products not in the
            // territory list add nothing, and a combo with neither user_combo plus products_json
            // nor combo_scheme gets no combo_value.
            if (comboProducts != null && comboProducts.get_childRows().size() > 0) {
                for (OEDataRow combo : comboProducts.get_childRows()) {
                    double combo_value = 0.0;
                    if (combo.hasField("user_combo")) {
                        if (combo.hasField("products_json")) {
                            try {
                                JSONArray prods = combo.getJSONArray("products_json");
                                for (int i=0; i< prods.length();i++) {
                                    JSONObject comboProd = prods.getJSONObject(i);
                                    for (OEDataRow terProdRow : cart.territoryProductList) {
                                        if (terProdRow.getInt("id").equals(comboProd.getInt("id"))) {
                                            combo_value += (terProdRow.getDouble("lst_price") * comboProd.getInt("qty"));
                                            break;
                                        }
                                    }

                                }
                                combo.put("combo_value", combo_value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                    } else {
                        if (combo.hasField("combo_scheme")) {
                            // Each combo_scheme row's scheme_id must have an entry in
                            // schemeCriteriaRows. Its price is lst_price times the criterion's
                            // value, summed over criteria that name a product.
                            for (OEDataRow scheme_crit : schemeCriteriaRows.get(combo.getInt("scheme_id"))) {
                                for (OEDataRow terProdRow : cart.territoryProductList) {
                                    if (scheme_crit.hasField("product_id")
                                            && terProdRow.getInt("id").equals(scheme_crit.getM2ORecord("product_id").getID())) {
                                        combo_value += (terProdRow.getDouble("lst_price") * scheme_crit.getInt("value"));
                                        break;
                                    }
                                }

                            }
                            combo.put("combo_value", combo_value);
                            continue;
                        }
                    }
                }
            }
        }

        // Tabs are always added in this order: recommended, added to cart, combos, smart cart,
        // favourites, custom. position ends as 0 when neither of the first two is present,
        // otherwise 1.
        List<OEGroup> tabFilters = new ArrayList<>();
        position = 0;
        if (recommendedProds != null) {
            tabFilters.add(recommendedProds);
            position = tabFilters.size();
        }
        if (ModulesConfig.IsInstalled("feature_added_to_cart", getActivity())) {
            // Rebuilt empty on each load.
            addedToCart = new OEGroup("added_to_cart", "Cart Empty");
            ArrayList<OEDataRow> rows = new ArrayList<>();
            addedToCart.set_childRows(rows);
            tabFilters.add(addedToCart);
            position = 1;
        }
        if(comboProducts != null)
            tabFilters.add(comboProducts);
        if(smartcart != null)
            tabFilters.add(smartcart);
        if(favouriteProds != null)
            tabFilters.add(favouriteProds);
        if(customProds != null)
            tabFilters.add(customProds);
        setCustomTabs(tabFilters);

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    private void RefreshPageData() {
        updateCartDisplay();
        mViewPagerAdapter.notifyDataSetChanged();
        if(variantsProductsAdapter != null)
            variantsProductsAdapter.notifyDataSetChanged();
        // Posted so the last-edited item is forgotten only after the refresh above has run.
        mView.post(new Runnable() {
            @Override
            public void run() {
                lastItem = null;
                lastSelectedRow = new OEDataRow();
                lastItemType = "";
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        // With product variants, search also matches template name and code.
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                if(ModulesConfig.IsInstalled("feature_product_variants", getActivity())) {
                    showVariantSearchLayout("Search by name or code", Arrays.asList("name", "default_code", "template_name", "template_default_code"));
                }
                else {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                }
            }
        });
    }

    /**
     * Searches run over the cart's territory products, matched case-insensitively. Fewer than 3
     * characters leaves an empty result. Prefix matches are listed before substring matches.
     * Variants of one template collapse into the first row found, which collects every matching id
     * in matched_ids.
     */
    public void variantFilterData(String search) throws Exception {
        clearVariantMatches();
        mFilteredDataList = new ArrayList<>();
        List<OEDataRow> starts_withList = new ArrayList<>();
        List<OEDataRow> contains_list = new ArrayList<>();

        if (search != null && search.length() >= 3) {
            List<OEColumn> relatedCols = new ArrayList<>();
            for (String str : search_filters) {
                if (db(getActivity()).getModelColumn(str) != null)
                    relatedCols.add(db(getActivity()).getModelColumn(str));
                else {
                    OEColumn col = new OEColumn(str, "Custom Filter", BaseFields.varchar(256));
                    col.setType("VARCHAR(256)");
                    relatedCols.add(col);
                }
            }

            allitemslist = cart.territoryProductList;
            for(OEDataRow dataRow : allitemslist) {
                // Scanning stops once either list holds more than 10 rows, so each list keeps at
                // most 11.
                if (starts_withList.size() > 10 || contains_list.size() > 10) {
                    break;
                }
                for(OEColumn relatedCol : relatedCols) {
                    // Only columns whose type is held as a String are searched, which includes the
                    // VARCHAR custom filters built above.
                    if(relatedCol.getType().getClass().equals(String.class)) {
                        if(dataRow.hasField(relatedCol.getName())) {
                            String relatedColValue = dataRow.getString(relatedCol.getName());
                            // Every row that has a searched field gets territory_variant_count 2,
                            // whether or not it matches.
                            dataRow.put("territory_variant_count", 2);
                            if (relatedColValue.toLowerCase().startsWith(search.toLowerCase())) {
                                OEDataRow rc = checkTemplateInList(starts_withList, dataRow);
                                if (rc ==  null) {
                                    List<Integer> matched_ids = new ArrayList<>();
                                    matched_ids.add(dataRow.getInt("id"));
                                    dataRow.put("matched_ids", matched_ids);
                                    starts_withList.add(dataRow);
                                }
                                else {
                                    // The matched_ids list is changed in place on the row first
                                    // kept for that template.
                                    List<Integer> m_ids = (List<Integer>) rc.get("matched_ids");
                                    m_ids.add(dataRow.getInt("id"));
                                    rc.put("matched_ids", m_ids);
                                }
                                // A prefix match wins over an earlier substring match, so the row
                                // is listed only once.
                                contains_list.remove(dataRow);
                            } else if (relatedColValue.toLowerCase().contains(search.toLowerCase())) {
                                OEDataRow rc = checkTemplateInList(contains_list, dataRow);
                                if (rc ==  null) {
                                    List<Integer> matched_ids = new ArrayList<>();
                                    matched_ids.add(dataRow.getInt("id"));
                                    dataRow.put("matched_ids", matched_ids);
                                    contains_list.add(dataRow);
                                }
                                else {
                                    List<Integer> m_ids = (List<Integer>) rc.get("matched_ids");
                                    m_ids.add(dataRow.getInt("id"));
                                    rc.put("matched_ids", m_ids);
                                }
                            }
                        }
                    }
                }
            }
            mFilteredDataList = new ArrayList<>(starts_withList);
            mFilteredDataList.addAll(contains_list);
        }
    }

    /**
     * matched_ids are written onto the shared product rows. They are cleared before each search
     * and on hide, so ids from an old search do not carry over. This is done only when variants
     * are grouped.
     */
    private void clearVariantMatches() {
        if (groupVariants) {
            for (OEDataRow row : mFilteredDataList) {
                row.put("matched_ids", null);
            }
        }
    }

    /**
     * Returns the first row with the same product_tmpl_id. Returns null when either row lacks a
     * template or nothing matches.
     */
    private OEDataRow checkTemplateInList(List<OEDataRow> rows, OEDataRow def_row) {
        for (OEDataRow row : rows) {
            if (def_row.hasField("product_tmpl_id") && row.hasField("product_tmpl_id")
                    && def_row.getM2ORecord("product_tmpl_id").getID() == row.getM2ORecord("product_tmpl_id").getID()) {
                return  row;
            }
        }
        return null;
    }

    @Override
    public void hideOffScreenSearchLayout() {
        clearVariantMatches();
        super.hideOffScreenSearchLayout();
    }

    public void showVariantSearchLayout(String hint, List<String> search_filters) {
        // Does nothing while the search layout is already showing.
        if (IsSearchVisible() != View.GONE) {
            return;
        }
        this.search_filters = search_filters;
        final LinearLayout linearLayoutOffscreen = mView.findViewById(R.id.searchLayoutOffscreen);
        AnimationSet animSet = new AnimationSet(true);
        TranslateAnimation translate = new TranslateAnimation(3000, 0, 0, 0);
        translate.setDuration(800);
        Animation.AnimationListener animListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                linearLayoutOffscreen.setVisibility(View.VISIBLE);
                linearLayoutOffscreen.bringToFront();
            }
        };
        translate.setAnimationListener(animListener);
        animSet.addAnimation(translate);
        animSet.addAnimation(translate);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1.0f);
        alpha.setDuration(550);
        animSet.addAnimation(alpha);

        ImageView searchback = mView.findViewById(R.id.search_goback);
        if (searchback != null) {
            searchback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    hideOffScreenSearchLayout();
                }
            });
        }
        final EditText edittext_search = mView.findViewById(R.id.edittext_search);
        edittext_search.setHint(hint);
        edittext_search.setImeActionLabel("Search",KeyEvent.KEYCODE_ENTER);
        edittext_search.setText("");
        edittext_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Text of 3 or more characters filters live, and empty text resets to an empty
                    // list. One or two characters leave the current results as they are.
                    if (s.toString().length() > 2) {
                        variantFilterData(s.toString());
                        SearchListAdapter searchAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(searchAdapter);
                    }
                    else if (s.toString().length() < 1) {
                        variantFilterData("");
                        SearchListAdapter searchAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(searchAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, int id, KeyEvent keyEvent) {
                // Enter runs the filter in the background behind a progress message. It returns
                // false so the editor's default action still runs.
                BaseFragment.PerformAsyncTask(getContext(), "Searching...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        variantFilterData(textView.getText().toString());
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return null;
                    }
                });
                return false;
            }
        });
        ImageView clearTextIV = mView.findViewById(R.id.clearTextIV);
        clearTextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged with an empty string, which sets a
                // fresh empty adapter.
                mSearcListView.setAdapter(null);
                edittext_search.setText("");
            }
        });
        linearLayoutOffscreen.setVisibility(View.VISIBLE);
        linearLayoutOffscreen.startAnimation(animSet);
        edittext_search.requestFocus();
        // Posted so the keyboard is requested after the focus change is handled.
        edittext_search.post(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edittext_search, InputMethodManager.SHOW_FORCED);
            }
        });

    }

    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_cart_product_list_item, parent, false);
        return new CartViewHolder(view);
    }

    HashMap<String, List<OEDataRow>> schemesData = new HashMap<>();
    List<Object> dist_bg_list = new ArrayList<>();
    Trace secondaryCombocartTrace;

    /**
     * Reports time on screen in milliseconds since starting_time, and whether an order was
     * confirmed. orderInProgress is reset here, but orderConfirmed is not.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        orderInProgress = false;
        if (secondaryCombocartTrace != null) {
            secondaryCombocartTrace.putAttribute("ordered", String.valueOf(orderConfirmed));
            secondaryCombocartTrace.stop();
        }
        // This local bundle hides the field of the same name.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Secondary Order Placement");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Ordering");
        bundle.putLong("screen_time", new Date().getTime() - starting_time);
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        Bundle view_cart = new Bundle();
        view_cart.putString("success", String.valueOf(orderConfirmed));
        FirebaseAnalytics.getInstance(mContext).logEvent("view_cart", view_cart);
    }

    OEDataRow lastSelectedRow = new OEDataRow();
    String lastItemType;
    EditText lastItem;
    int pricelist_id = 0;
    OEDataRow pricelist_row;
    private List<OEDataRow> finalRenderList;
    VariantsProductsAdapter variantsProductsAdapter = null;
    boolean invalidPricelist = false;
    String invalid_price_message = "";

    /**
     * The url argument is loaded as HTML text, not fetched as an address. While the popup is open
     * the main frame foreground is dimmed to alpha 220, and it is set back to 0 on dismiss.
     */
    public static void showWebViewPopup(final Context ctx, String url) throws Exception {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View policyLayout = inflater.inflate(R.layout.policy_popup_view, null);
        final PopupWindow popupWindow = new PopupWindow(policyLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        WebView PolicyWebview = policyLayout.findViewById(R.id.policyWebView);
        ImageView PolicyPopuoClose = policyLayout.findViewById(R.id.policypopuo_close);
        TextView scheme_heading = policyLayout.findViewById(R.id.heading);
        scheme_heading.setText("Scheme Details");
        PolicyWebview.getSettings().setJavaScriptEnabled(true);
        PolicyWebview.loadData(url, "text/html", "UTF-8");
        PolicyWebview.setWebChromeClient(new WebChromeClient());
        popupWindow.setFocusable(true);
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        PolicyPopuoClose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Shown through a post on the drawer layout, so it appears after the layout's pending
        // work.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }
}
