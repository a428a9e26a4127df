package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Product picker popup for the combo cart. It handles quantity, unit of measure, price and
 * discount, order mode (normal, return, sample, damaged) and sale schemes, and adds the chosen
 * line to the cart.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    private int current_selected_uom_id;
    float discount;
    private int distributor_id;
    private boolean feature_quickcart;
    private boolean feature_sample_parent_link;
    LinearLayout layoutScheme;
    TextView mode_damaged;
    TextView mode_normal;
    TextView mode_return;
    TextView mode_sample;
    LinearLayout totalPriceLayout;
    private int territory_id;
    Spinner uom_spinner;
    private Bundle bundle;
    ComboCartObject cart;
    TextView productTitleTextView;
    TextView totalTextView;
    EditText unitpriceTextView;
    LinearLayout layout_price, layout_sample_parent;
    LinearLayout layoutReplace;
    ImageView unit_price_dicount;
    EditText qtypicker;
    TextView product_discount;
    Button dismiss;
    ImageButton increaseQuantity;
    ImageButton decreaseQuantity;
    Boolean priceedit_enabled;
    OEDataRow pricelist_row;
    int pricelist_id = 0;
    OEDataRow product_uom_row = null;
    PopupWindow popupWindow;
    List<SpinnerObject> spinnerRows;
    double old_unit_price=0;
    EditText lastItem;
    TextView sampleParentText;

    /* scheme pickup */
    Spinner spn_scheme;
    int scheme_id = 0;
    int foc_product_id = 0;
    int last_changed_uom_id = 0;
    boolean order_edit_mode = false;
    int replacement_reason_id = 0;
    float discount_percent = 0;
    /**
     * Stays null until a popup opens. The popup then holds the list price in the currently
     * selected unit.
     */
    Float unit_price = null;
    Double minValue = 0.0, maxValue = 0.0;
    float finalUnitPrice = 0;
    /**
     * Set by user edits to the price field. When it is set, unit conversion starts from the price
     * saved before the unit change.
     */
    boolean unitPriceChanged = false;

    List<OEDataRow> retailerConfig = new ArrayList<>();

    private String type = "";
    private boolean pickershown = false;

    boolean defaultSet = false;
    float unit_discount_value = 0f;

    /* scheme related data */
    private boolean has_scheme = false;


    /**
     * Builds and shows the picker for one product row. Most per-product state is reset on each
     * open, and the row itself receives the sale, return, sample or replace counts when a line is
     * added.
     */
    public void ShowItemPickerPopup(final Context context, final OEDataRow oeDataRow) throws Exception {

        // Only one picker may be open at a time. The flag is cleared in the dismiss listener.
        if (pickershown) {
            return;
        }
        //reset entries

        current_selected_uom_id = 0;
        type = "normal";
        defaultSet = false;
        pickershown = true;
        scheme_id = 0;
        foc_product_id = 0;
        replacement_reason_id = 0;
        discount = 0;
        discount_percent = 0;
        unit_discount_value = 0;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.product_pick, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        productTitleTextView = (TextView) popupView.findViewById(R.id.product_name);
        productTitleTextView.setText(oeDataRow.getString("name") + " (" + oeDataRow.getString("default_code") + ")");
        totalTextView = (TextView) popupView.findViewById(R.id.product_price);
        product_discount = (TextView) popupView.findViewById(R.id.product_discount);
        unitpriceTextView = (EditText) popupView.findViewById(R.id.unit_price);

        unit_price_dicount = (ImageView) popupView.findViewById(R.id.edit_unit_price);
        qtypicker = (EditText) popupView.findViewById(R.id.quantity_picker);
        increaseQuantity = (ImageButton) popupView.findViewById(R.id.increase_quantiy_button);
        totalPriceLayout = (LinearLayout) popupView.findViewById(R.id.totalPriceLayout);
        decreaseQuantity = (ImageButton) popupView.findViewById(R.id.decrease_quantity_button);
        final CircularImageView product_image = (CircularImageView) popupView.findViewById(R.id.productimage);
        spn_scheme = (Spinner) popupView.findViewById(R.id.spn_scheme);
        layoutScheme = (LinearLayout) popupView.findViewById(R.id.layoutScheme);
        TextView product_pricelist = popupView.findViewById(R.id.product_pricelist);
        TextView lmax_value = popupView.findViewById(R.id.lmaxValue);
        TextView lmin_value = popupView.findViewById(R.id.lminValue);
        TextView mbq_value = popupView.findViewById(R.id.mbqValue);
        TextView umin_value = popupView.findViewById(R.id.uminValue);
        TextView umax_value = popupView.findViewById(R.id.umaxValue);
        LinearLayout mbqGraphLayout = popupView.findViewById(R.id.mbqGraphLayout);
        TextView product_mrp = (TextView) popupView.findViewById(R.id.product_mrp);
        TextView product_margin = (TextView) popupView.findViewById(R.id.product_margin);
        sampleParentText = popupView.findViewById(R.id.sampleParentText);
        LinearLayout uom_lyt = popupView.findViewById(R.id.uom_lyt);

        // Pricelist name, PTR and margin are shown only when a named pricelist row is set and the
        // product row carries the field.
        if (pricelist_row != null && pricelist_row.hasField("name")) {
            if (oeDataRow.hasField("pricelist_name")) {
                product_pricelist.setVisibility(View.VISIBLE);
                product_pricelist.setText(oeDataRow.getString("pricelist_name"));
            }
            if (oeDataRow.hasField("old_lst_price")) {
                product_mrp.setVisibility(View.VISIBLE);
                product_mrp.setText("PTR : " + MathHelper.round(oeDataRow.getDouble("old_lst_price"), 2));
            }
            if (oeDataRow.hasField("percent_price")) {
                product_margin.setVisibility(View.VISIBLE);
                product_margin.setText("Margin : " + MathHelper.round(oeDataRow.getDouble("percent_price"), 2) + "%");
            }
        }

        // When the row has no image, the product is loaded from the server by id. It is then read
        // back from the local table, and the image is kept on the row so the next open skips the
        // download.
        if (oeDataRow.hasField("image")) {
            Bitmap product_bm = Base64Helper.getBitmapImage(getContext(), oeDataRow.getString("image"));
            if (product_bm != null) {
                product_image.setImageBitmap(product_bm);
            }
        } else {
            //download product image and update view
            BaseFragment.PerformBackGroundTask(getContext(), "Downloading image...", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ODomain domain = new ODomain();
                    domain.add("id", "=", oeDataRow.getInt("id"));
                    db(mContext).getOEInstance().LazyLoadFromServer(domain, null);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ProductsDB productsDB = new ProductsDB(getActivity());
                    OEDataRow response = productsDB.select(oeDataRow.getInt("id"));
                    Bitmap product_bm = Base64Helper.getBitmapImage(getContext(), response.getString("image"));
                    if (product_bm != null) {
                        product_image.setImageBitmap(product_bm);
                        //keep the downloaded image in the product row
                        oeDataRow.put("image", response.getString("image"));
                    }
                    return null;
                }
            });
        }

        layout_price = (LinearLayout) popupView.findViewById(R.id.product_price_layout);
        layout_sample_parent = (LinearLayout) popupView.findViewById(R.id.sample_parent_layout);
        layoutReplace = (LinearLayout) popupView.findViewById(R.id.layoutReplace);
        LinearLayout order_modes = (LinearLayout) popupView.findViewById(R.id.order_mode_selector);
        LinearLayout oderOptions = (LinearLayout) popupView.findViewById(R.id.saleOptions);
        mode_normal = (TextView) popupView.findViewById(R.id.order_mode_normal);
        mode_return = (TextView) popupView.findViewById(R.id.order_mode_return);
        mode_sample = (TextView) popupView.findViewById(R.id.order_mode_sample);
        mode_damaged = (TextView) popupView.findViewById(R.id.order_mode_damaged);

        qtypicker.setText("1");
        //Check for the Extra Margin Percentage
        if (oeDataRow.hasField("extra_margin") && oeDataRow.getDouble("extra_margin") > 0) {
            // The product's extra margin is a percent taken off the list price. For example, a
            // list price of 200 with extra_margin 10 gives a final unit price of 180.
            finalUnitPrice = (oeDataRow.getFloat("lst_price") -
                    (oeDataRow.getFloat("lst_price") * oeDataRow.getFloat("extra_margin") / 100));
        } else {
            finalUnitPrice = oeDataRow.getFloat("lst_price");
        }

        // The min, max and suggested quantity graph appears only for rows that have a "sugg"
        // field.
        if (oeDataRow.hasField("sugg")){
            mbqGraphLayout.setVisibility(View.VISIBLE);
            lmax_value.setText(oeDataRow.getString("lmax"));
            lmin_value.setText(oeDataRow.getString("lmin"));
            mbq_value.setText(oeDataRow.getString("sugg"));
            umax_value.setText(oeDataRow.getString("umax"));
            umin_value.setText(oeDataRow.getString("umin"));
        }else{
            mbqGraphLayout.setVisibility(View.GONE);
        }

        unit_price = oeDataRow.getFloat("lst_price");
        totalPriceLayout.setVisibility(View.VISIBLE);
        ProductUomDB productUomDB = new ProductUomDB(getActivity());
        // Prices are expressed in last_changed_uom_id. The unit listener converts from it and then
        // moves it to the new unit.
        current_selected_uom_id = Integer.parseInt(oeDataRow.getM2ORecord("uom_id").getValue());
        last_changed_uom_id = current_selected_uom_id;

        List<OEDataRow> uom_data = productUomDB.select("id = ? AND active = 'true' ",
                new String[]{"" + current_selected_uom_id});
        // Without the unit row, neither the category filter nor price conversion can work, so the
        // popup is not shown.
        if (uom_data.size() == 0) {
            aLog.error("Missing UOM Master for UOM : " + current_selected_uom_id);
            BaseFragment.ShowAlertDialog(context, "Oops...", "Missing UOM Data, kindly perform a master sync . . .");
            return;
        }
        product_uom_row = uom_data.get(0);

        // The product's own unit is excluded from the query and appended last below. This keeps it
        // from being listed twice and lets the last position select it.
        String filterItem = "category_id = ? and active = 'true' and hide_in_sales <> 'true' and id not in (" + (current_selected_uom_id) + ")";
        String[] filterValue = {product_uom_row.getM2ORecord("category_id").getID() + ""};

        // set spinner items
        uom_spinner = (Spinner) popupView.findViewById(R.id.product_uom_spn);
        ProductUomDB uomDB = new ProductUomDB(context);
        spinnerRows = uomDB.SelectSpinnerData("id", "name", filterItem, filterValue, null);
        ArrayAdapter<SpinnerObject> arrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, spinnerRows);
        spinnerRows.add(new SpinnerObject(current_selected_uom_id, uom_data.get(0).getString("name")));
        uom_spinner.setAdapter(arrayAdapter);
        // The last row is the product's default unit, so the popup opens on it.
        uom_spinner.setSelection(spinnerRows.size() - 1);


        if (oeDataRow.hasField("extra_margin")) {
            product_discount.setText(oeDataRow.getDouble("extra_margin")+"%");
        }
        else{product_discount.setText("0%");
        }
        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(MathHelper.roundUP(qtypicker.getText().toString()) * finalUnitPrice, 2));
        }
        else {
            Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
        }

        // The "code" tag is set around every setText made by code on the unit price field, and
        // cleared straight after. The price watcher treats only a null tag as a user edit.
        unitpriceTextView.setTag("code");
        unitpriceTextView.setText(""+MathHelper.round(unit_price,2));
        unitpriceTextView.setTag(null);

        // fill scheme spinner here
        layoutScheme.setVisibility(View.GONE);
        has_scheme = false;

        if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())) {
            // pull the schemes for the product
            List<OEDataRow> spin_rows = new ArrayList<>();
            // Row 0 is a placeholder with id 0, meaning no scheme. The scheme area is shown only
            // when at least one real scheme was added after it.
            OEDataRow item = new OEDataRow();
            item.put("id", 0);
            item.put("title", " No Scheme selected");
            item.put("details", " Click to select");
            spin_rows.add(item);
            try {
                SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
                List<OEDataRow> schemes = saleSchemeDB.FetchSchemes(oeDataRow.getInt("id"), "S", "qps", territory_id, false);
                for (OEDataRow row : schemes) {
                    List<?> details = SaleSchemeDB.GenerateSchemeDetails(row);
                    OEDataRow spinItem = new OEDataRow();
                    spinItem.put("id", row.getInt("id"));
                    spinItem.put("title", details.get(0));
                    spinItem.put("details", (String) details.get(1) + " " + (String) details.get(2));
                    spin_rows.add(spinItem);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (spin_rows.size() > 1) {
                has_scheme = true;
                layoutScheme.setVisibility(View.VISIBLE);
                OEDataRowSpinnerAdapter schemeAdapter = new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, spin_rows);
                spn_scheme.setAdapter(schemeAdapter);
                spn_scheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (spn_scheme.getSelectedItem() != null) {
                            scheme_id = ((OEDataRow) spn_scheme.getSelectedItem()).getInt("id");
                        }else scheme_id = 0;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }else{
                has_scheme = false;
            }
        }

        try {
            unit_price_dicount.setVisibility(View.GONE);
            if (ModulesConfig.IsInstalled("feature_priceedit", getActivity())) {
                priceedit_enabled = true;
                unitpriceTextView.setEnabled(true);
            }
            else {
                unitpriceTextView.setEnabled(false);
                priceedit_enabled = false;
            }
            PricelistItemDB pricelistItemDB = new PricelistItemDB(mContext);
            List<OEDataRow> pricelist_item = pricelistItemDB.selectRaw("pricelist_id=" + pricelist_id + " AND product_id = " + oeDataRow.getInt("id"));
            if (pricelist_item.size() > 0 ) {
                minValue = maxValue = 0.0;
                if (pricelist_item.get(0).getDouble("price_min_margin") > 0)
                    minValue = pricelist_item.get(0).getDouble("price_min_margin");

                if (pricelist_item.get(0).getDouble("price_max_margin") > 0)
                    maxValue = pricelist_item.get(0).getDouble("price_max_margin");

                // The discount button uses the pricelist's min and max margins only when both are
                // positive. Otherwise it falls back to a 0 to 100 range, but only if price
                // discounts are enabled.
                if (minValue > 0 && maxValue > 0) {
                    unit_price_dicount.setVisibility(View.VISIBLE);
                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            ShowPriceDiscountPopup(minValue, maxValue, oeDataRow);
                        }
                    });
                }
                else if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                    unit_price_dicount.setVisibility(View.VISIBLE);
                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            ShowPriceDiscountPopup(0.0, 100.0, oeDataRow);
                        }
                    });
                }
            } else if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                unit_price_dicount.setVisibility(View.VISIBLE);
                unit_price_dicount.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        ShowPriceDiscountPopup(0.0, 100.0, oeDataRow);
                    }
                });
            }
            // A quick cart hides the normal mode and the unit selector.
            if (feature_quickcart) {
                /*-------------Sale Option---------------*/
                mode_normal.setVisibility(View.GONE);
                uom_lyt.setVisibility(View.GONE);
            } else {
                mode_normal.setVisibility(View.VISIBLE);
                totalPriceLayout.setVisibility(View.VISIBLE);
                defaultSet = true;
            }

            // secondaryChanges records whether any mode besides normal was offered. A quick cart
            // with none of them hides the mode selector.
            boolean secondaryChanges = false;
            //Sample mode
            if (ModulesConfig.IsInstalled("feature_sample", getActivity())) {
                secondaryChanges = true;
                //SAMPLE IS AVAILABLE
                mode_sample.setVisibility(View.VISIBLE);
                // defaultSet is true once normal mode is shown. While it is false, the first
                // available mode among sample, return and damaged is preselected; in a quick cart
                // it is also clicked.
                if (!defaultSet) {
                    if (oeDataRow.getInt("sample_val") > 0) {
                        qtypicker.setText(oeDataRow.getString("sample_val"));
                    }
                    totalPriceLayout.setVisibility(View.GONE);
                    if (feature_quickcart) {
                        performSampleClick(popupView);
                    }
                }
                if (feature_sample_parent_link) {
                    ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.sample_parent_spinner);
                    List<OEDataRow> cartItems = cart.cartItemList;
                    if (cartItems.size() > 0) {
                        List<SpinnerObject> focSpinnerRows = new ArrayList<>();
                        for (OEDataRow row : cartItems) {
                            // Only non-sample cart lines with a nonzero quantity can be the parent
                            // of a sample.
                            if (!row.getString("type").equalsIgnoreCase("sample") &&
                                    row.getInt("product_uom_qty") != 0)
                                focSpinnerRows.add(new SpinnerObject(row.getInt("product_id"),
                                        row.getString("name") + "(" + row.getString("default_code") + ")"));
                        }
                        ArrayAdapter<SpinnerObject> focSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                                R.layout.spinner_item_newui,
                                focSpinnerRows);
                        sample_parent_spinner.setAdapter(focSpinnerAdapter);
                        sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                SpinnerObject selectedProductId = (SpinnerObject) parent.getSelectedItem();
                                foc_product_id =
                                        (int) selectedProductId.getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    } else {
                        // With an empty cart there is nothing to link a sample to, so sample mode
                        // is withdrawn.
                        mode_sample.setVisibility(View.GONE);
                        defaultSet = false;
                    }
                }

            } else {
                mode_sample.setVisibility(View.GONE);
                defaultSet = false;
            }
            boolean show_damage = false;
            boolean show_return = false;
            // When retailer sale options are installed, they replace the global return and damaged
            // feature flags. The modes are offered only if exactly one retailer config row exists.
            if (ModulesConfig.IsInstalled("feature_retailer_sale_options", mContext)) {
                if (retailerConfig.size() == 1) {
                    String allowed_options = retailerConfig.get(0).getString("allowed_actions");
                    if (allowed_options != null && allowed_options.length() > 0) {
                        if (allowed_options.contains("return")) {
                            secondaryChanges = true;
                            show_return = true;
                            mode_return.setVisibility(View.VISIBLE);
                            if (!defaultSet) {
                                if (oeDataRow.getInt("return_val") > 0) {
                                    qtypicker.setText("" + oeDataRow.getInt("return_val"));
                                }
                                if (feature_quickcart)
                                    performReturnClick();
                                defaultSet = true;
                            }
                        } else {
                            mode_return.setVisibility(View.GONE);
                        }
                        if (allowed_options.contains("replace")) {
                            secondaryChanges = true;
                            show_damage = true;
                            mode_damaged.setVisibility(View.VISIBLE);
                            if (!defaultSet) {
                                totalPriceLayout.setVisibility(View.GONE);
                                if (feature_quickcart)
                                    performDamageClick(popupView);
                                defaultSet = false;
                            }
                        } else {
                            mode_damaged.setVisibility(View.GONE);
                        }
                    } else {
                        mode_return.setVisibility(View.GONE);
                        mode_damaged.setVisibility(View.GONE);
                    }
                } else {
                    mode_return.setVisibility(View.GONE);
                    mode_damaged.setVisibility(View.GONE);
                }
            } else {
                //Product Return
                if (ModulesConfig.IsInstalled("feature_productreturn", getActivity())) {
                    secondaryChanges = true;
                    show_return = true;
                    mode_return.setVisibility(View.VISIBLE);
                    if (!defaultSet) {
                        if (oeDataRow.getInt("return_val") > 0) {
                            qtypicker.setText("" + oeDataRow.getInt("return_val"));
                        }
                        if (feature_quickcart)
                            performReturnClick();
                        defaultSet = true;
                    }
                } else {
                    mode_return.setVisibility(View.GONE);
                    defaultSet = false;
                }

                //Product Replacement
                if (ModulesConfig.IsInstalled("feature_product_damaged", getActivity())) {
                    secondaryChanges = true;
                    show_damage = true;
                    mode_damaged.setVisibility(View.VISIBLE);
                    if (!defaultSet) {
                        if (feature_quickcart)
                            performDamageClick(popupView);
                        defaultSet = false;
                    }
                } else {
                    mode_damaged.setVisibility(View.GONE);
                    defaultSet = false;
                }
            }

            // In a quick cart with no mode other than normal, the selector is hidden.
            if (feature_quickcart && show_return == false && secondaryChanges == false && show_damage == false) {

                order_modes.setVisibility(View.INVISIBLE);
                oderOptions.setVisibility(View.GONE);
            }

            //Edit mode selection
            if (order_edit_mode) {
                // An empty, "none", "null" or "sale" order type counts as a sale. Any other type
                // locks the popup to its own single mode.
                if (cart.order_type.equalsIgnoreCase("")
                        || cart.order_type.equalsIgnoreCase("none")
                        || cart.order_type.equalsIgnoreCase("null")
                        || cart.order_type.equalsIgnoreCase("sale")) {
                    mode_normal.setVisibility(View.VISIBLE);
                    mode_sample.setVisibility(View.GONE);
                    mode_return.setVisibility(View.GONE);
                    mode_damaged.setVisibility(View.GONE);
                } else {
                    mode_normal.setVisibility(View.GONE);
                    mode_sample.setVisibility(View.GONE);
                    mode_return.setVisibility(View.GONE);
                    mode_damaged.setVisibility(View.GONE);
                    if (cart.order_type.equalsIgnoreCase("replace")) {
                        mode_damaged.setVisibility(View.VISIBLE);
                    }
                    if (cart.order_type.equalsIgnoreCase("return")) {
                        mode_return.setVisibility(View.VISIBLE);
                        //trigger return mode
                        performReturnClick();
                    }
                    if (cart.order_type.equalsIgnoreCase("sample")) {
                        mode_sample.setVisibility(View.VISIBLE);
                    }
                }
            }

            unitpriceTextView.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    // a null tag means the price was changed by the user, not by code
                    if (unitpriceTextView.getTag() == null) {
                        unitPriceChanged = true;
                        // An empty or unparsable price becomes 0. For a product with a list price,
                        // the done button then refuses a normal line.
                        Float lst_price = 0.0f;
                        try {
                            if (!unitpriceTextView.getText().toString().equalsIgnoreCase(""))
                                lst_price = Float.parseFloat(unitpriceTextView.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        unit_price = lst_price;
                        //fall back to the product's extra margin when no discount is set
                        if (discount == 0 && oeDataRow.hasField("extra_margin")){
                            discount = oeDataRow.getFloat("extra_margin");
                        }
                        // The final price applies the discount percent to the typed price. For
                        // example, 150 with a 10 percent discount gives 135.
                        finalUnitPrice = unit_price * (1 - (discount / 100));
                    }
                    if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                        try {
                            int quantity = Integer.parseInt(qtypicker.getText().toString());
                            Float price = finalUnitPrice * quantity;
                            totalTextView.setText(MainActivity.currency_symbol + " " +
                                    MathHelper.round((price), 2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            qtypicker.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        if (!s.toString().equalsIgnoreCase("")) {
                            totalTextView.setText(MainActivity.currency_symbol + "" + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,int before, int count) {
                }
            });

            mode_normal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    type = "normal";
                    //in case if scheme is configured show the scheme
                    if (has_scheme){
                        scheme_id = 0;
                        spn_scheme.setSelection(0);
                        layoutScheme.setVisibility(View.VISIBLE);
                    }else layoutScheme.setVisibility(View.GONE);
                    totalTextView.setTextColor(Color.parseColor("#4BBC73"));
                    mode_normal.setBackgroundResource(R.color.android_green);
                    mode_return.setBackgroundResource(R.color.white);
                    mode_sample.setBackgroundResource(R.color.white);
                    mode_normal.setTextColor(Color.parseColor("#fafafa"));
                    mode_return.setTextColor(Color.parseColor("#4BBC73"));
                    mode_sample.setTextColor(Color.parseColor("#4BBC73"));
                    mode_normal.setTypeface(null, Typeface.BOLD);
                    mode_return.setTypeface(null, Typeface.NORMAL);
                    mode_sample.setTypeface(null, Typeface.NORMAL);
                    layout_price.setVisibility(View.VISIBLE);
                    layout_sample_parent.setVisibility(View.GONE);
                    layoutReplace.setVisibility(View.GONE);
                    totalPriceLayout.setVisibility(View.VISIBLE);
                    mode_damaged.setBackgroundResource(R.color.white);
                    mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
                    mode_damaged.setTypeface(null, Typeface.NORMAL);
                    //reset UOM value
                    for (SpinnerObject object : spinnerRows) {
                        if (object.getId().equals(current_selected_uom_id)) {
                            uom_spinner.setSelection(spinnerRows.indexOf(object));
                            break;
                        }
                    }
                }
            });
            mode_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A return count already stored on the row is prefilled as the quantity.
                    if (oeDataRow.getInt("return_val") > 0) {
                        qtypicker.setText("" + oeDataRow.getInt("return_val"));
                    }
                    performReturnClick();
                    totalPriceLayout.setVisibility(View.VISIBLE);
                }
            });



            mode_damaged.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        totalPriceLayout.setVisibility(View.GONE);
                        performDamageClick(popupView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            mode_sample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    totalPriceLayout.setVisibility(View.GONE);
                    try {
                        // A sample count already stored on the row is prefilled as the quantity.
                        if (oeDataRow.getInt("sample_val") > 0) {
                            qtypicker.setText("" + oeDataRow.getString("sample_val"));
                        }
                        performSampleClick(popupView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while setting up the modes hides the mode selector. The popup still
            // opens with the default normal type.
            aLog.error(e.getMessage());
            e.printStackTrace();
            order_modes.setVisibility(View.INVISIBLE);
        }

        increaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer input = 0;
                try {
                    input = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {

                }

                // The plus button stops at 9999. The stock check runs on the increased quantity
                // before it is shown.
                if (input < 9999) {
                    //check stock availability
                    input = input + 1;
                    String checkStock = PerformStockCheck(type, input, oeDataRow, current_selected_uom_id);
                    if (!checkStock.isEmpty()) {
                        BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", checkStock);
                        return;
                    } else {
                        qtypicker.setText("" + String.valueOf(input));
                    }
                    String amt = String.valueOf(MathHelper.roundFloat((input) * finalUnitPrice));
                    try {
                        totalTextView.setText(MainActivity.currency_symbol + "" + amt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        decreaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minus button never goes below 1. Unparsable text throws before setText, so
                // the field is left unchanged.
                Integer input = 1;
                try {
                    input = Integer.parseInt("" + qtypicker.getText().toString());
                    if (input > 1) {
                        input = input - 1;
                    }
                    qtypicker.setText("" + String.valueOf(input));
                    String amt = String.valueOf(MathHelper.roundFloat((input) * finalUnitPrice));
                    totalTextView.setText(MainActivity.currency_symbol + "" + amt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        uom_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    SpinnerObject selectedProducts = (SpinnerObject) parent.getSelectedItem();
                    current_selected_uom_id = (int)selectedProducts.getId();
                    // Conversion runs only when the unit really changes. The selection event fired
                    // when the adapter is first set carries the product's own unit, which equals
                    // last_changed_uom_id, so the starting prices are left untouched.
                    if (last_changed_uom_id != current_selected_uom_id) {
                        old_unit_price = unit_price;
                        // A zero unit price is not converted. In that case last_changed_uom_id
                        // also stays at the old unit.
                        if (unit_price != 0) {
                            ProductUomDB productUomDB = new ProductUomDB(getActivity());
                            OEDataRow temp = productUomDB.select(current_selected_uom_id);
                            OEDataRow oldd = productUomDB.select(last_changed_uom_id);
                            float p_new = 0.0f;
                            if (unitPriceChanged == true) {
                                // Prices are converted through factor_inv: the price is divided by
                                // the old unit's factor and multiplied by the new unit's factor.
                                // For example, a price of 10 at factor_inv 1 becomes 120 for a
                                // unit with factor_inv 12.
                                p_new = Float.parseFloat("" + old_unit_price) / oldd.getFloat("factor_inv");
                            } else {
                                p_new = unit_price / oldd.getFloat("factor_inv");
                            }
                            // The discounted final price is converted the same way as the list
                            // price, so the line total stays consistent with the newly selected
                            // unit.
                            Float calculated_discount_price = finalUnitPrice / oldd.getFloat("factor_inv");
                            unit_price = p_new * temp.getFloat("factor_inv");
                            finalUnitPrice = calculated_discount_price * temp.getFloat("factor_inv");
                            // The per-unit discount amount applies only to the unit it was set
                            // for, so it is dropped on a unit change.
                            unit_discount_value = 0;
                            // The "code" tag marks this setText as a change made by code. The
                            // price watcher therefore leaves unitPriceChanged and the discount
                            // alone, and does not recompute the final price from the converted
                            // text. The tag must be cleared right after, or later user edits would
                            // be ignored.
                            unitpriceTextView.setTag("code");
                            unitpriceTextView.setText(MathHelper.round(unit_price, 2).toString());
                            unitpriceTextView.setTag(null);
                            uom_spinner.setId(current_selected_uom_id);
                            last_changed_uom_id = current_selected_uom_id;
                            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        Button done = (Button) popupView.findViewById(R.id.okNumButton);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer input = 0;
                try {
                    input = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a product with a nonzero list price in normal mode needs a positive price.
                // Zero-priced products and the non-sale modes may be added at 0.
                if (oeDataRow.getFloat("lst_price") != 0 && type.equalsIgnoreCase("normal") && unit_price <= 0) {
                    Toast.makeText(getActivity(), "Invalid price selected !!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An unparsable quantity leaves input at 0 and ends here with the empty-quantity
                // message.
                if (input > 0) {
                    try {
                        //check stock availability
                        String checkStock = PerformStockCheck(type, input, oeDataRow, current_selected_uom_id);
                        if (!checkStock.isEmpty()) {
                            BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", checkStock);
                            return;
                        }
                        //custom replacement check here
                        else if (type.equalsIgnoreCase("damaged") &&
                                ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {
                            // A custom replacement needs both the replacement product and a reason
                            // before anything is added.
                            if (foc_product_id == 0) {
                                Toast.makeText(context, "Kindly Select the Replacement Product", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (replacement_reason_id == 0) {
                                Toast.makeText(context, "Kindly Select the Replacement Reason", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            AddItemtoCart(type, oeDataRow, unit_price,
                                    current_selected_uom_id, input, (float) 0,
                                    0, 0, foc_product_id, replacement_reason_id,
                                    oeDataRow.getString("default_uom_name"), 0);
                            popupWindow.dismiss();
                        } else if (scheme_id != 0 && type.equalsIgnoreCase("normal")) {
                            //perform scheme qualification here as per the type
                            //check for the min-qty and the scheme-type for the entry here
                            try {
                                // Each scheme may back only one line in the cart.
                                if (cart.CheckSchemeUsed(scheme_id)) {
                                    Toast.makeText(getActivity(), "This scheme is already in use", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                OEDataRow selected_scheme = new SaleSchemeDB(context).select(scheme_id);
                                if (selected_scheme != null) {
                                    // The quantity threshold is defined in the scheme's own unit,
                                    // so any other selected unit is refused rather than converted.
                                    if (selected_scheme.hasField("qps_uom_id") && selected_scheme.getM2ORecord("qps_uom_id").getID() != current_selected_uom_id) {
                                        Toast.makeText(getActivity(), "Unit of Measure mismatch", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // A scheme quantity of zero or less is rejected here. This
                                    // check must come before the reward-set division below, which
                                    // would otherwise divide by zero.
                                    if (selected_scheme.hasField("qps_uom_qty") && selected_scheme.getInt("qps_uom_qty") <= 0) {
                                        Toast.makeText(getActivity(), "QPS scheme qty config error, Contact support team.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (input < selected_scheme.getInt("qps_uom_qty")) {
                                        Toast.makeText(getActivity(), "Kindly check the scheme criteria !!!", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    //check scheme reward type
                                    if (selected_scheme.hasField("reward_type") && selected_scheme.getString("reward_type").equalsIgnoreCase("product")) {
                                        //scheme reward is product and should be present to perform this operation
                                        if (selected_scheme.hasField("promo_uom_id") && selected_scheme.hasField("promo_uom_qty") && selected_scheme.hasField("promo_product_id")) {
                                            String error="";
                                            try {
                                                TerritoryProductDB territoryProductDB = new TerritoryProductDB(context);
                                                List<OEDataRow> rows = territoryProductDB.selectRaw("product_id = "+selected_scheme.getM2ORecord("promo_product_id").getID() +
                                                        " and territory_id = "+territory_id +
                                                        " and distributor_id = "+distributor_id);
                                                // The reward product must be mapped to this
                                                // territory and distributor. If the lookup itself
                                                // fails, a config error is reported instead.
                                                if (rows.size()<1){
                                                    error = "Scheme reward product not available in seller territory!!";
                                                }
                                            } catch (Exception e) {
                                                error = "Invalid scheme reward product config for Scheme!!";
                                            }
                                            if (!error.equalsIgnoreCase("")){
                                                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            //complex case here for foc reward item
                                            OEDataRow selected_product = new ProductsDB(context).select(selected_scheme.getM2ORecord("promo_product_id").getID());
                                            if (selected_product!=null ) {
                                                // reward quantity from the completed qps sets
                                                int rewardSets = (input/selected_scheme.getInt("qps_uom_qty"));
                                                int promo_uom = selected_scheme.getM2ORecord("promo_uom_id").getID();
                                                int qty_to_add = rewardSets * selected_scheme.getInt("promo_uom_qty");
                                                // The reward is added as a "sample" line in the
                                                // promo unit. It carries the scheme id and this
                                                // product's id as its link.
                                                AddItemtoCart("sample", selected_product, unit_price, promo_uom,
                                                        qty_to_add, (float)0,
                                                        scheme_id, 0,
                                                        oeDataRow.getInt("id"), 0,
                                                        oeDataRow.getString("default_uom_name"),0);
                                                popupWindow.dismiss();
                                            } else {
                                                Toast.makeText(context, "Invalid scheme reward product config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        } else {
                                            Toast.makeText(context, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                    } else if (selected_scheme.hasField("reward_type") &&
                                            selected_scheme.getString("reward_type").equalsIgnoreCase("discount")) {
                                        //scheme reward is discount based
                                        if (selected_scheme.hasField("margin")) {
                                            // A percentage reward is taken on the whole line. For
                                            // example, a unit price of 50, quantity 10 and margin
                                            // 5 give 25 off.
                                            float discount_calc = (unit_price * input * selected_scheme.getFloat("margin") / 100);
                                            AddItemtoCart(type, oeDataRow, unit_price,
                                                    current_selected_uom_id, input, 0f,
                                                    scheme_id, 0,
                                                    0, 0,
                                                    oeDataRow.getString("default_uom_name"), discount_calc);
                                            popupWindow.dismiss();
                                        } else {
                                            Toast.makeText(context, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } else if (selected_scheme.hasField("reward_type") &&
                                            selected_scheme.getString("reward_type").equalsIgnoreCase("amount")) {
                                        //scheme reward is amount based
                                        if (selected_scheme.hasField("reward_amount")) {
                                            // An amount reward is a fixed value and does not scale
                                            // with the quantity ordered.
                                            float discount_calc = selected_scheme.getFloat("reward_amount");
                                            AddItemtoCart(type, oeDataRow, unit_price,
                                                    current_selected_uom_id, input, 0f,
                                                    scheme_id, 0,
                                                    0, 0,
                                                    oeDataRow.getString("default_uom_name"), discount_calc);
                                            popupWindow.dismiss();
                                        } else {
                                            Toast.makeText(context, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } else {
                                        Toast.makeText(context, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } else {
                                    Toast.makeText(context, "Invalid scheme config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "Scheme config error, Contact support team !!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            // The per-unit discount amount is added back onto the unit price
                            // passed to the cart, together with discount_percent.
                            AddItemtoCart(type, oeDataRow, (unit_price+unit_discount_value),
                                    current_selected_uom_id, input, discount_percent,
                                    0, 0,
                                    foc_product_id, 0,
                                    oeDataRow.getString("default_uom_name"), 0 );
                            // The sale count is stored on the product row only when the line uses
                            // the product's default unit, since a count in another unit would not
                            // match.
                            if (type.equalsIgnoreCase("normal") && current_selected_uom_id
                                    == Integer.parseInt(oeDataRow.getM2ORecord("uom_id").getValue())) {
                                oeDataRow.put("sale_val", input);
                            }
                            if (type.equalsIgnoreCase("return")) {
                                oeDataRow.put("return_val", input);
                            } else if (type.equalsIgnoreCase("sample")) {
                                oeDataRow.put("sample_val", input);
                            } else if (type.equalsIgnoreCase("damaged")) {
                                oeDataRow.put("replace_val", input);
                            }
                            popupWindow.dismiss();
                        }
                        // The list is redrawn so the counts just stored on the row become visible.
                        if (IsSearchVisible() != View.GONE && mSearcListView != null) {
                            mSearcListView.invalidateViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
        Button cancel = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // The scheme area is hidden on every open, even when schemes exist. It reappears only when
        // the normal mode is tapped.
        layoutScheme.setVisibility(View.GONE);
        // When only returns are allowed, this runs after all mode setup so that return mode
        // overrides any preselected mode.
        if (bundle.getBoolean("allowOnlyReturn")) {
            if (lastItem != null) {
                lastItem.setFocusable(false);
                lastItem.setSelected(false);
            }
            performReturnClick();
            mode_normal.setVisibility(View.GONE);
            mode_damaged.setVisibility(View.GONE);
            mode_sample.setVisibility(View.GONE);
        }

        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                // Clearing the flag on dismiss lets the next product open a popup.
                pickershown = false;
                RefreshPageData();
            }
        });

        // The main frame's foreground is dimmed while the popup is open. The dismiss listener
        // clears the dim again.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220); // dim

        // Hiding the keyboard and showing the popup are posted to the drawer layout's queue, so
        // they run after the current UI work finishes.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mView.getWindowToken(), 0);
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });

    }

}
