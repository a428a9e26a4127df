package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;

public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    TextView totalTextView;
    private OEGroup smartcart = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    private OEGroup recommendedProds = null;
    private OEGroup comboProducts = null;
    private OEGroup addedToCart = null;


    private PopupWindow catalogPopUpWindow;
    CatalogImageAdapter adapter;
    private boolean popupShown = false;
    Callable<java.lang.String> onDismissAction = null;

    EditText qtypicker;
    TextView productName, productCode, productPrice, productUnit, mode_normal, mode_sample, mode_return, mode_damaged, sampleParentText;
    WebView productDesc;
    Button next, dismiss, addToCart;

    CircleIndicator indicator;
    ViewPager mPager;


    Spinner uom_spinner;

    private int current_selected_uom_id;
    ImageView emptyView;
    LinearLayout layoutScheme, layout_price, layout_sample_parent, layoutReplace;
    TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<String, OEGroup>();
    TreeMap<String, OEGroup> groups = new TreeMap<String, OEGroup>();
    private boolean groupVariants;
    private String product_ids;
    ComboCartObject cart;

    List<SpinnerObject> spinnerRows;
    List<OEDataRow> catelogList;
    int scheme_id = 0;
    OEDataRow product_uom_row = null;
    int foc_product_id = 0;
    int replacement_reason_id = 0;
    private String type = "";
    private int catalogeShowingProductID = 0;
    int currentPage = 0;
    int NUM_PAGES = 0;
    boolean defaultSet = false;
    private boolean dismissCheck;

    /**
     * Only one catalog popup may be open at a time. popupShown is cleared again only in the
     * dismiss listener.
     */
    public void showCatalogPopup(Bundle arguments) {
        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;

        cart = ComboCartObject.getInstance();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        mView = inflater.inflate(R.layout.catalog_popup, null);
        // create the popup window

        catalogPopUpWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        mPager = mView.findViewById(R.id.pager);
        catalogPopUpWindow.setOutsideTouchable(true);
        catalogPopUpWindow.setFocusable(true);

        productDesc = mView.findViewById(R.id.productDesc);
        productName = mView.findViewById(R.id.productName);
        productCode = mView.findViewById(R.id.productCode);
        productPrice = mView.findViewById(R.id.productPrice);
        productUnit = mView.findViewById(R.id.productUnit);

        next = mView.findViewById(R.id.next);
        dismiss = mView.findViewById(R.id.dismiss);
        addToCart = mView.findViewById(R.id.addTocart);
        emptyView = mView.findViewById(R.id.emptyView);

        // dataCall changes the visibility of next and dismiss, so both must be looked up before
        // this call.
        dataCall(arguments, mContext);

        indicator = (CircleIndicator) mView.findViewById(R.id.indicator);

        catalogPopUpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                // This is cleared first so a new popup can be opened even if the action below
                // throws.
                popupShown = false;
                catalogPopUpWindow.dismiss();
                // The action runs at most once per assignment. It is reset to null whether or not
                // it throws.
                if (onDismissAction != null) {
                    try {
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onDismissAction = null;
                }
            }
        });

        addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {

                    OEDataRow product_row = new OEDataRow();

                    // This scans every row, so the last match wins. If no id matches, an empty
                    // OEDataRow is passed to the picker.
                    for (OEDataRow row : mOriginalDataList) {

                        if (row.getInt("id") == catalogeShowingProductID) {


                            product_row = row;

                        }


                    }


                    ShowItemPickerPopup(mContext, product_row);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                catalogPopUpWindow.dismiss();
            }
        });

        final AppScope app = new AppScope(mContext);
        final MainActivity main = app.main();

        // Posting waits until the drawer layout's message queue runs, so the popup is shown
        // against a view that is attached to a window.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                catalogPopUpWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });


    }

    /**
     * This needs "product_id" in the arguments. Without it, only a toast appears and the popup
     * still opens with no content.
     */
    public void dataCall(Bundle arguments, Context context) {


        try {


            if (arguments != null && arguments.containsKey("product_id")) {

                renderView(arguments.getInt("product_id"), arguments.getString("mrp"));

                next.setVisibility(View.GONE);

                dismiss.setVisibility(View.VISIBLE);

            } else {

                Toast.makeText(mContext, "Unable Fetch Catelog for template", Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The first callable pulls the active catalog entries for the product from the server. The
     * second reads the local tables and fills the views. The price shown is the mrp argument as
     * passed, not a value from the product row.
     */
    public void renderView(int productid, final String mrp) {

        catalogeShowingProductID = productid;

        dismissCheck = false;

        // This is a final copy so the anonymous Callables can capture it.
        final int productID = productid;


        BaseFragment.PerformAsyncTask(mContext, "Syncing Catelog . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {

                ODomain domain = new ODomain();
                domain.add("product_id", "=", productID);
                domain.add("active", "=", true);

                new ProductCatelogDB(mContext).getOEInstance().PullFromServer(domain);

                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                catelogList = new ProductCatelogDB(mContext).selectRaw("product_id = " + productID);

                OEDataRow row = new ProductsDB(mContext).select(productID);


                productName.setText(row.getString("name"));
                productPrice.setText(MainActivity.currency_symbol + " " + mrp);
                productUnit.setText("/" + row.getM2ORecord("uom_id").browse().getString("name"));
                productCode.setText(row.getString("default_code"));
                if (row.hasField("description")) {
                    productDesc.loadData(row.getString("description"), "text/html; charset=UTF-8", null);
                }


                // With no catalog rows, the placeholder image replaces the pager and indicator.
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
                    // The adapter is set first so the indicator can build one dot per page, for
                    // example 3 dots for 3 catalog rows.
                    indicator.setViewPager(mPager);

                    NUM_PAGES = catelogList.size();

                    indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            currentPage = position;
                        }
                    });
                }

                return null;
            }
        });


    }


    /**
     * This switches to damaged mode. The scheme is dropped and the quantity resets to 1. The
     * replacement layouts are hidden and shown again only when custom replacement is enabled.
     */
    private void performDamageClick(View view) throws Exception {
        type = "damaged";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        qtypicker.setText("1");

        if (ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {
            final ModifiedSearchableSpinner spinner = (ModifiedSearchableSpinner) view.findViewById(R.id.sample_parent_spinner);
            if (mOriginalDataList.size() > 0) {


                // Entry id 0 with a blank label stands for "no replacement product". The list
                // offers every product in mOriginalDataList.
                List<SpinnerObject> spinnerRows = new ArrayList<>();
                spinnerRows.add(new SpinnerObject(0, ""));
                for (OEDataRow e : mOriginalDataList) {

                    spinnerRows.add(new SpinnerObject(e.getInt("id").intValue(), e.getString("name") + "(" + e.getString("default_code") + ")"));
                }

                ArrayAdapter<SpinnerObject> dataAdapter;
                dataAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spinnerRows);
                spinner.setAdapter(dataAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerObject object = (SpinnerObject) parent.getSelectedItem();
                        foc_product_id = (Integer) object.getId();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            }
        }

        // Every mode handler gives the chosen mode a green background, #fafafa text and bold type.
        // The other modes get white, #4BBC73 and normal type. When a mode is added, keep all three
        // handlers in step.
        mode_damaged.setBackgroundResource(R.color.android_green);
        mode_damaged.setTextColor(Color.parseColor("#fafafa"));
        mode_damaged.setTypeface(null, Typeface.BOLD); // e.g. bold

        totalTextView.setTextColor(Color.parseColor("#EC5465"));

        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL); // e.g. normal
        mode_return.setTypeface(null, Typeface.NORMAL); // e.g. normal

        sampleParentText.setText("Replacement Product");
        mode_sample.setTypeface(null, Typeface.NORMAL); // e.g. normal
        layout_price.setVisibility(View.GONE);
        layout_sample_parent.setVisibility(View.GONE);
        layoutReplace.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {
            final Spinner spinner = (Spinner) view.findViewById(R.id.spn_reason);


            List spinnerRows = new ArrayList<>();
            spinnerRows.add(new SpinnerObject(0, ""));

            // If the lookup throws, the reason spinner keeps only the blank id 0 entry.
            try {


                String[] names = new String[]{"Product Replacement"};


                spinnerRows.addAll(new BeatActivityTypeDB(getActivity()).SelectSpinnerData("id", "name", "action_type = ?", names, null));

            } catch (Exception e) {
                e.printStackTrace();

            }


            ArrayAdapter<SpinnerObject> dataAdapter;
            dataAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spinnerRows);
            spinner.setAdapter(dataAdapter);

            // preselect the first reason
            spinner.setSelection(0);


            layout_sample_parent.setVisibility(View.VISIBLE);
            layoutReplace.setVisibility(View.VISIBLE);
            // This looks for the reference unit in the same category as product_uom_row, so
            // product_uom_row must be set before this mode is picked. If no such unit exists, it
            // falls back to the current unit.
            List<OEDataRow> search_uom_records = new ProductUomDB(mContext).selectRaw("hide_in_sales = 'false' and category_id = " + this.product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'" + "and active = 'true'");
            int selected_uom;
            if (search_uom_records.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
                selected_uom = current_selected_uom_id;


            } else {
                selected_uom = search_uom_records.get(0).getInt("id");
            }

            // this.spinnerRows is the field holding the unit-of-measure rows, not the local reason
            // list declared above. The local list only fills the reason spinner.
            if (this.spinnerRows != null) {
                for (SpinnerObject selected_repo : this.spinnerRows) {
                    // selected_uom autoboxes to Integer, so this only matches when getId() holds
                    // an Integer of the same value.
                    if (selected_repo.getId().equals(selected_uom)) {
                        uom_spinner.setSelection(this.spinnerRows.indexOf(selected_repo));
                        break;
                    }
                }
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SpinnerObject object = (SpinnerObject) parent.getSelectedItem();

                    replacement_reason_id = (Integer) object.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        }
    }

    /**
     * This switches to sample mode. defaultSet stays true only if parent products exist, or if the
     * parent link feature is off.
     */
    private void performSampleClick(View view) throws Exception {
        type = "sample";


        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        defaultSet = true;


        if (ModulesConfig.IsInstalled("feature_sample_parent_link", getActivity())) {

            final ModifiedSearchableSpinner spinner = (ModifiedSearchableSpinner) view.findViewById(R.id.sample_parent_spinner);
            List<OEDataRow> addedProducts = GetParentProducts();
            if (addedProducts.size() > 0) {
                List<SpinnerObject> spinnerRows = new ArrayList<>();
                for (OEDataRow e : addedProducts) {

                    // Only non-sample lines with a non-zero quantity can be parents. The spinner
                    // stores the line's product_id, not the line id.
                    if (!e.getString("type").equalsIgnoreCase("sample") && e.getInt("product_uom_qty").intValue() != 0) {
                        spinnerRows.add(new SpinnerObject(e.getInt("product_id").intValue(), e.getString("name") + "(" + e.getString("default_code") + ")"));


                    }
                }

                // If every line is filtered out, the adapter is empty and nothing selected here
                // sets foc_product_id.
                ArrayAdapter<SpinnerObject> dataAdapter;
                dataAdapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, spinnerRows);
                spinner.setAdapter(dataAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerObject object = (SpinnerObject) parent.getSelectedItem();
                        foc_product_id = (Integer) object.getId();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {

                // With no products to act as parent, the sample mode button is hidden. The rest of
                // this method still applies sample styling.
                mode_sample.setVisibility(View.GONE);

                defaultSet = false;
            }


        }
        totalTextView.setTextColor(Color.parseColor("#EC5465"));


        mode_sample.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#fafafa"));
        mode_normal.setTypeface(null, Typeface.NORMAL); // e.g. normal
        mode_return.setTypeface(null, Typeface.NORMAL); // e.g. normal
        mode_sample.setTypeface(null, Typeface.BOLD); // e.g. bold

        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL); // e.g. normal
        layoutReplace.setVisibility(View.GONE);

        sampleParentText.setText("Sample Parent");
        layout_price.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_sample_parent_link", getActivity())) {
            layout_sample_parent.setVisibility(View.VISIBLE);

            List<OEDataRow> search_uom_records = new ProductUomDB(mContext).selectRaw("hide_in_sales = 'false' and category_id = " + this.product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'" + "and active = 'true'");
            int selected_uom;
            if (search_uom_records.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
                selected_uom = current_selected_uom_id;

            } else {
                selected_uom = search_uom_records.get(0).getInt("id");
            }

            // spinnerRows here is the unit-of-measure field, because the local parent list is out
            // of scope after its block. There is no null check on this path, so the field must
            // already be set.
            for (SpinnerObject selected_repo : spinnerRows) {
                if (selected_repo.getId().equals(selected_uom)) {
                    uom_spinner.setSelection(spinnerRows.indexOf(selected_repo));
                    break;
                }
            }
        }


    }

    /**
     * Return mode shows the price layout and no spinners. foc_product_id and replacement_reason_id
     * keep whatever an earlier mode set.
     */
    private void performReturnClick() {
        type = "return";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        totalTextView.setTextColor(Color.parseColor("#EC5465"));


        mode_return.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#fafafa"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL); // e.g. normal
        mode_return.setTypeface(null, Typeface.BOLD); // e.g. bold
        mode_sample.setTypeface(null, Typeface.NORMAL); // e.g. normal

        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL); // e.g. normal
        sampleParentText.setText("Return Item");

        layout_price.setVisibility(View.VISIBLE);
        layout_sample_parent.setVisibility(View.GONE);
        layoutReplace.setVisibility(View.GONE);
    }

    /**
     * This builds the group list in display order: the cart group, then All, then each optional
     * group that is not null, then one group per product category.
     */
    @Override
    public void setupDataHashMap() throws Exception {

        mOriginalDataHashMap = new ArrayList<OEGroup>();

        if (addedToCart != null)
            mOriginalDataHashMap.add(addedToCart);

        mOriginalDataHashMap.add(AllGroup);

        if (smartcart != null)
            mOriginalDataHashMap.add(smartcart);


        if (comboProducts != null)
            mOriginalDataHashMap.add(comboProducts);

        if (recommendedProds != null)
            mOriginalDataHashMap.add(recommendedProds);

        if (favouriteProds != null)
            mOriginalDataHashMap.add(favouriteProds);

        if (customProds != null)
            mOriginalDataHashMap.add(customProds);

        List<OEDataRow> categories;
        categories = new ArrayList<OEDataRow>();

        // product_ids is placed into the IN list as given, so it must be a comma-separated list of
        // ids. GROUP BY yields one row per category, ordered by the category sequence. Because of
        // the left join, products with no category give a row with a null category.
        String query = "  select pc.name,pc.id,pc.sequence from product_product pp " +
                "        left join product_category pc on pc.id = pp.categ_id " +
                "        where pp.id in ( " + product_ids + ")" +
                "         group by pc.id ORDER by pc.sequence ";
        Cursor cursor = db(getActivity()).RawQuery(query);
        if (cursor.moveToFirst()) {
            do {
                OEDataRow cat = new OEDataRow();
                cat.put("name", cursor.getString(0));
                cat.put("id", cursor.getInt(1));
                cat.put("sequence", cursor.getInt(2));
                categories.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // groupVariants chooses which map supplies the category groups. Categories with no entry
        // in that map are skipped.
        for (OEDataRow prod_group : categories) {
            if (groupVariants) {
                if (variantCategoryGroups.containsKey(prod_group.getString("id")))
                    mOriginalDataHashMap.add(variantCategoryGroups.get(prod_group.getString("id")));
            } else {
                if (groups.containsKey(prod_group.getString("id")))
                    mOriginalDataHashMap.add(groups.get(prod_group.getString("id")));
            }
        }
    }


}
