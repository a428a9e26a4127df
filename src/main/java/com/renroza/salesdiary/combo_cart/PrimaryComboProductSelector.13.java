package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
 * Tab fragment whose item picker adds primary products to a ComboCartObject as normal, return,
 * sample or damaged lines.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

    //toggle flags
    boolean order_edit_mode = false;
    Boolean priceedit_enabled;
    private boolean feature_quickcart;

    ComboCartObject cart;
    OEDataRow pricelist_row;
    int pricelist_id = 0;
    private int customer_id;
    private int customer_territory_id;

    //Items
    EditText unitpriceTextView;
    EditText qtypicker;
    /**
     * Lower margin bound from the pricelist line; 0 means unset.
     */
    Double minValue = Double.valueOf(0);
    TextView productTitleTextView, sampleParentText;
    TextView totalTextView;
    ImageButton increaseQuantity;
    ImageButton decreaseQuantity;


    //Toggle Items
    LinearLayout layout_price;
    LinearLayout totalPriceLayout;
    LinearLayout layout_sample_parent;
    LinearLayout layoutScheme, layoutReplace;
    TextView product_discount;

    TextView mode_normal;
    TextView mode_return;
    TextView mode_sample;
    TextView mode_damaged;

    Spinner uom_spinner;
    Spinner spn_scheme;

    ImageView unit_price_dicount;
    /**
     * Upper margin bound from the pricelist line; 0 means unset.
     */
    Double maxValue = Double.valueOf(0);

    //price
    Float unit_price = null;
    /**
     * Unit price after extra_margin is taken off. It drives the displayed totals, while cart lines
     * receive unit_price.
     */
    float finalUnitPrice = 0;
    boolean unitPriceChanged = false;
    double old_unit_price;

    //uom
    int last_changed_uom_id = 0;
    private int current_selected_uom_id;
    OEDataRow product_uom_row = null;
    List<SpinnerObject> spinnerRows;

    /**
     * Product linked to a sample or damaged line; 0 means none chosen.
     */
    int foc_product_id = 0;

    //Scheme
    int scheme_id = 0;

    //Damage Replacement Flag
    int replacement_reason_id = 0;

    private boolean itempickerShown = false;
    float discount_percent = 0;
    double unit_discount_value = 0.00;
    private String type = "";
    private boolean has_schemes = false;

    private int product_set_uom_id = 0;

    /**
     * Builds and shows the full-screen picker for one product row, covering unit, price, quantity,
     * mode and scheme, and adds the line to the cart on OK. The row itself is updated with sale,
     * return, sample or replace quantities and with a downloaded image.
     */
    public void ShowItemPickerPopup(final Context ctx, final OEDataRow row) throws Exception {

        // Blocks a second popup while one is open; the dismiss listener clears the flag.
        if (itempickerShown) return;
        type = "normal";
        itempickerShown = true;
        // The per-popup selections start empty on each open, and 0 means none chosen.
        scheme_id = 0;

        replacement_reason_id = 0;
        foc_product_id = 0;


        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.product_pick, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        productTitleTextView = (TextView) popupView.findViewById(R.id.product_name);
        unit_price_dicount = (ImageView) popupView.findViewById(R.id.edit_unit_price);
        productTitleTextView.setText(row.getString("name") + " (" + row.getString("default_code") + ")");

        totalTextView = (TextView) popupView.findViewById(R.id.product_price);
        unitpriceTextView = (EditText) popupView.findViewById(R.id.unit_price);
        qtypicker = (EditText) popupView.findViewById(R.id.quantity_picker);

        LinearLayout discountLayout = (LinearLayout) popupView.findViewById(R.id.discountLayout);
        increaseQuantity = (ImageButton) popupView.findViewById(R.id.increase_quantiy_button);
        decreaseQuantity = (ImageButton) popupView.findViewById(R.id.decrease_quantity_button);

        CircularImageView product_image = (CircularImageView) popupView.findViewById(R.id.productimage);

        spn_scheme = (Spinner) popupView.findViewById(R.id.spn_scheme);
        layoutScheme = (LinearLayout) popupView.findViewById(R.id.layoutScheme);

        product_discount = (TextView) popupView.findViewById(R.id.product_discount);

        LinearLayout modeSelector = (LinearLayout) popupView.findViewById(R.id.uom_lyt);
        TextView _product_pricelist = popupView.findViewById(R.id.product_pricelist);
        TextView product_mrp = popupView.findViewById(R.id.product_mrp);
        TextView product_margin = popupView.findViewById(R.id.product_margin);
        sampleParentText = popupView.findViewById(R.id.sampleParentText);
        discountLayout.setVisibility(View.GONE);
        if (pricelist_row != null && pricelist_row.hasField(("name"))) {
            _product_pricelist.setVisibility(View.VISIBLE);
            _product_pricelist.setText(pricelist_row.getString("name"));
            // The PTD and margin lines appear only when a named pricelist row is set.
            if (row.hasField("old_ptd")) {
                product_mrp.setVisibility(View.VISIBLE);
                product_mrp.setText("PTD : " + MathHelper.roundConfig(row.getString("old_ptd")));
            }
            if (row.hasField("percent_price")) {
                product_margin.setVisibility(View.VISIBLE);
                product_margin.setText("Margin : " + MathHelper.roundConfig("" + row.getDouble("percent_price")) + "%");
            }
        }

        if (row.hasField("image")) {
            // A cached image is decoded from the row. Otherwise the product is loaded from the
            // server in the background, and the image is read back and stored on the row so later
            // opens skip the download.
            Bitmap bm = Base64Helper.getBitmapImage(getContext(), row.getString("image"));
            if (bm != null) {
                product_image.setImageBitmap(bm);
            }

        } else {
            BaseFragment.PerformBackGroundTask(getContext(), "Downloading File...",
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            ODomain downloaddomain = new ODomain();
                            downloaddomain.add("id", "=", row.getInt("id"));
                            db(mContext).getOEInstance().LazyLoadFromServer(downloaddomain, null);
                            return null;
                        }
                    },
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            OEDataRow refresh_row = new ProductsDB(getActivity()).select(row.getInt("id"));
                            Bitmap bm = Base64Helper.getBitmapImage(getContext(), refresh_row.getString("image"));

                            if (bm != null) {
                                product_image.setImageBitmap(bm);
                                row.put("image", refresh_row.getString("image"));
                            }
                            return null;
                        }
                    }
            );

        }
        layout_price = (LinearLayout) popupView.findViewById(R.id.product_price_layout);
        totalPriceLayout = (LinearLayout) popupView.findViewById(R.id.totalPriceLayout);
        layout_sample_parent = (LinearLayout) popupView.findViewById(R.id.sample_parent_layout);
        LinearLayout mode_selector = (LinearLayout) popupView.findViewById(R.id.order_mode_selector);
        LinearLayout saleops = (LinearLayout) popupView.findViewById(R.id.saleOptions);
        mode_normal = (TextView) popupView.findViewById(R.id.order_mode_normal);
        mode_return = (TextView) popupView.findViewById(R.id.order_mode_return);
        mode_sample = (TextView) popupView.findViewById(R.id.order_mode_sample);
        mode_damaged = (TextView) popupView.findViewById(R.id.order_mode_damaged);
        layoutReplace = (LinearLayout) popupView.findViewById(R.id.layoutReplace);

        //init item picker
        qtypicker.setText("1");

        //Unit
        unit_price = row.getFloat("lst_price");
        ProductUomDB product_uom_rows = new ProductUomDB(getActivity());
        // Both ids start at the product's own unit. The unit listener converts prices only when
        // the two ids differ, so the initial spinner selection leaves the price unchanged.
        last_changed_uom_id = current_selected_uom_id = Integer.parseInt(row.getM2ORecord("uom_id").getValue());
        List<OEDataRow> product_uom = product_uom_rows.select("id = ? AND active = 'true' ", new String[]{"" + current_selected_uom_id});
        // Without an active unit record the popup is not shown, and the user is asked to run a
        // master sync.
        if (product_uom.size() == 0) {
            aLog.error("Missing UOM Master for UOM : " + current_selected_uom_id);
            BaseFragment.ShowAlertDialog(ctx, "Oops...", "Missing UOM Data, kindly perform a master sync . . .");
            return;
        } else {
            product_uom_row = product_uom.get(0);
        }
        //Populate spinner for uom
        String uom_condition = "category_id = ? and active = 'true' and hide_in_sales <> 'true' and id not in (" + current_selected_uom_id + ")";
        String uom_condition_values[] = new String[]{"" + product_uom_row.getM2ORecord("category_id").getID()};
        uom_spinner = (Spinner) popupView.findViewById(R.id.product_uom_spn);
        ProductUomDB productUomDB = new ProductUomDB(ctx);
        spinnerRows = productUomDB.SelectSpinnerData("id", "name", uom_condition, uom_condition_values, null);

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(ctx, R.layout.spinner_item_newui, spinnerRows);
        // The query above leaves out the product's own unit, and it is appended last here, so it
        // appears once and is the entry selected next. The adapter holds this same list, so a row
        // added after the adapter was created still shows.
        spinnerRows.add(new SpinnerObject(current_selected_uom_id, product_uom.get(0).getString("name")));
        uom_spinner.setAdapter(adapter);
        uom_spinner.setSelection(spinnerRows.size() - 1);

        //Disc
        if (row.hasField("extra_margin")) {
            discountLayout.setVisibility(View.VISIBLE);
            product_discount.setText(row.getDouble("extra_margin") + "%");
        } else {
            product_discount.setText("0%");
        }

        // The net price is the list price less extra_margin percent, e.g. 200 at 10% gives 180.
        // The unit price field still shows the list price; only the totals use the net value.
        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            finalUnitPrice = row.getFloat("lst_price") - (row.getFloat("lst_price") * row.getFloat("extra_margin") / 100f);
        } else {
            finalUnitPrice = row.getFloat("lst_price");
        }


        //Total Price
        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
            // qtypicker was just set to "1", so this shows one unit at the net price.
            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + ((Integer.parseInt(qtypicker.getText().toString())) * finalUnitPrice)));
        } else {
            Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();

        }

        // This text is set before the watchers are attached further down, so it does not trigger a
        // recalculation.
        unitpriceTextView.setText("" + row.getFloat("lst_price"));

        //Clear scheme
        layoutScheme.setVisibility(View.GONE);
        has_schemes = false;

        if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())) {
            //Schemes
            List<OEDataRow> scheme_data = new ArrayList<>();
            //build scheme rows
            OEDataRow no_scheme_row = new OEDataRow();
            // Row id 0 stands for "no scheme", and scheme_id 0 skips every scheme check on OK. The
            // product therefore counts as having schemes only when the list holds more than this
            // one row.
            no_scheme_row.put("id", 0);
            no_scheme_row.put("title", " No Scheme selected");
            no_scheme_row.put("details", " Click to select");
            scheme_data.add(no_scheme_row);

            //Schemes Added
            SaleSchemeDB salesSchemeRows = new SaleSchemeDB(getActivity());
            try {
                // Any failure while fetching or formatting schemes is logged and dropped, and the
                // rows added up to that point are kept. Each scheme is expected to give at least
                // three detail strings.
                List<OEDataRow> schemes = salesSchemeRows.FetchSchemes(row.getInt("id"), "P", "qps", customer_territory_id, false);
                for (OEDataRow scheme : schemes) {
                    List<String> scheme_details = SaleSchemeDB.GenerateSchemeDetails(scheme);
                    OEDataRow new_row = new OEDataRow();
                    new_row.put("id", scheme.getInt("id"));
                    new_row.put("title", scheme_details.get(0));
                    new_row.put("details", scheme_details.get(1) + " " + scheme_details.get(2));
                    scheme_data.add(new_row);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            if (scheme_data.size() > 1) {
                has_schemes = true;
                layoutScheme.setVisibility(View.VISIBLE);
                //set scheme adapter
                OEDataRowSpinnerAdapter scheme_adapter = new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, scheme_data);
                spn_scheme.setAdapter(scheme_adapter);

                spn_scheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (spn_scheme.getSelectedItem() != null) {
                            // The placeholder row yields 0, which means no scheme.
                            scheme_id = ((OEDataRow) spn_scheme.getSelectedItem()).getInt("id");
                        } else {
                            scheme_id = 0;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } else {
                has_schemes = false;
            }
        }

        try {

            unit_price_dicount.setVisibility(View.GONE);
            if (ModulesConfig.IsInstalled("feature_primary_product_priceedit", getActivity())) {
                priceedit_enabled = true;
                unitpriceTextView.setEnabled(true);
            } else {
                unitpriceTextView.setEnabled(false);
                priceedit_enabled = false;
            }
            PricelistItemDB pricelistDb = new PricelistItemDB(mContext);
            //Price limit checking
            List<OEDataRow> pricelist_item = pricelistDb.selectRaw("pricelist_id=" + pricelist_id + " AND product_id = " + row.getInt("id"));
            // Only the first pricelist line for this product is read. A margin bound is taken only
            // when it is positive, and the bounded discount popup needs both bounds. Otherwise the
            // discount button appears only with feature_allow_price_discount, and then it allows 0
            // to 100.
            int length = pricelist_item.size();

            if (length > 0) {
                minValue = Double.valueOf(0);
                maxValue = Double.valueOf(0);
                if (pricelist_item.get(0).getDouble("price_min_margin") > 0)
                    minValue = pricelist_item.get(0).getDouble("price_min_margin");
                if (pricelist_item.get(0).getDouble("price_max_margin") > 0)
                    maxValue = pricelist_item.get(0).getDouble("price_max_margin");

                if (minValue > 0 && maxValue > 0) {
                    unit_price_dicount.setVisibility(View.VISIBLE);

                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            ShowPriceDiscountPopup(minValue, maxValue, row);
                        }
                    });
                } else {
                    if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                        unit_price_dicount.setVisibility(View.VISIBLE);

                        unit_price_dicount.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                ShowPriceDiscountPopup(0.0, 100.0, row);
                            }
                        });
                    }
                }
            } else {
                if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                    unit_price_dicount.setVisibility(View.VISIBLE);

                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            ShowPriceDiscountPopup(0.0, 100.0, row);
                        }
                    });
                }
            }

            // mode_preselected: a sample or return mode has already been set up as the default
            boolean has_sample = false, has_return = false, hasReplacement = false, mode_preselected = false;

            // Quick cart hides the normal tab and the unit selector. type stays "normal" unless a
            // mode below preselects another one.
            if (ModulesConfig.IsInstalled("feature_primary_quick_cart", mContext)) {
                mode_normal.setVisibility(View.GONE);
                modeSelector.setVisibility(View.GONE);
            } else {
                mode_normal.setVisibility(View.VISIBLE);
                totalPriceLayout.setVisibility(View.VISIBLE);
                type = "normal";
                if (has_schemes) {
                    scheme_id = 0;
                    spn_scheme.setSelection(0);
                    layoutScheme.setVisibility(View.VISIBLE);
                } else {
                    layoutScheme.setVisibility(View.GONE);
                }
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
                totalPriceLayout.setVisibility(View.VISIBLE);
                layout_sample_parent.setVisibility(View.GONE);

                //Reset damaged tab
                mode_damaged.setBackgroundResource(R.color.white);
                mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
                mode_damaged.setTypeface(null, Typeface.NORMAL);

                // Normal mode selects product_set_uom_id when it is among the listed units;
                // otherwise the product's own unit stays selected.
                for (SpinnerObject option : spinnerRows) {
                    if (option.getId().equals(product_set_uom_id)) {
                        uom_spinner.setSelection(spinnerRows.indexOf(option));
                        break;
                    }
                }
            }

            // Modes are tried in the order sample, return, damaged. mode_preselected lets only the
            // first one enabled pre-fill its stored quantity and, in quick cart, open itself.
            if (ModulesConfig.IsInstalled("feature_primary_product_sample", getActivity())) {
                has_sample = true;
                mode_sample.setVisibility(View.VISIBLE);
                if (row.getInt("sample_val") > 0) {
                    qtypicker.setText(row.getString("sample_val"));
                }
                if (feature_quickcart) {
                    performSampleClick(popupView);
                }

                if (ModulesConfig.IsInstalled("feature_primary_sample_parent_link", getActivity())) {
                    final ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.sample_parent_spinner);

                    List<OEDataRow> cartItems = cart.cartItemList;
                    int totalItems = cartItems.size();
                    // With parent linking on, a sample needs a parent line in the cart. An empty
                    // cart therefore hides the sample tab and leaves the return tab free to
                    // preselect.
                    if (totalItems <= 0) {
                        mode_sample.setVisibility(View.GONE);
                    } else {
                        List<SpinnerObject> options = new ArrayList<>();
                        for (OEDataRow item : cartItems) {
                            // Only lines that are not samples and have a nonzero quantity can be a
                            // sample's parent. The chosen product id goes to foc_product_id.
                            if (!item.getString("type").equalsIgnoreCase("sample") && item.getInt("product_uom_qty") != 0) {
                                options.add(new SpinnerObject(item.getInt("product_id"), item.getString("name") + "(" + item.getString("default_code") + ")"));
                            }
                        }
                        ArrayAdapter<SpinnerObject> sample_parent_adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, options);
                        sample_parent_spinner.setAdapter(sample_parent_adapter);
                        sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                SpinnerObject selection = (SpinnerObject) sample_parent_spinner.getSelectedItem();
                                foc_product_id = (int) selection.getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        mode_preselected = true;
                    }
                } else {
                    mode_preselected = true;
                }
            } else {
                mode_sample.setVisibility(View.GONE);
            }
            if (ModulesConfig.IsInstalled("feature_primary_product_return", getActivity())) {
                has_return = true;
                mode_return.setVisibility(View.VISIBLE);

                if (!mode_preselected) {
                    if (row.getInt("return_val") > 0) {
                        qtypicker.setText("" + row.getInt("return_val"));
                    }
                    if (feature_quickcart) {
                        performReturnClick();
                    }
                    mode_preselected = true;
                }

            } else {
                mode_return.setVisibility(View.GONE);
                mode_preselected = false;
            }
            if (ModulesConfig.IsInstalled("feature_primary_product_damaged", getActivity())) {
                hasReplacement = true;
                mode_damaged.setVisibility(View.VISIBLE);

                if (!mode_preselected && feature_quickcart) {
                    performDamageClick(popupView);
                }
                //Replacement product picker if custom replacement is enabled
                if (ModulesConfig.IsInstalled("feature_primary_allow_custom_replacement", getActivity())) {
                    final ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.sample_parent_spinner);
                    if (mOriginalDataList.size() > 0) {

                        List<SpinnerObject> options = new ArrayList<>();
                        // The leading entry with id 0 keeps "no replacement chosen" selectable. OK
                        // refuses a damaged line while foc_product_id is 0.
                        options.add(new SpinnerObject(0, ""));
                        for (OEDataRow item : mOriginalDataList) {
                            options.add(new SpinnerObject(item.getInt("id"), item.getString("name") + "(" + item.getString("default_code") + ")"));
                        }
                        ArrayAdapter<SpinnerObject> sample_parent_adapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, options);
                        sample_parent_spinner.setAdapter(sample_parent_adapter);
                        sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                SpinnerObject selection = (SpinnerObject) sample_parent_spinner.getSelectedItem();
                                foc_product_id = (int) selection.getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                }
            } else {
                mode_damaged.setVisibility(View.GONE);
            }
            //QuickCart Fix
            if (feature_quickcart && !(has_return) && !has_sample && !hasReplacement) {
                mode_selector.setVisibility(View.INVISIBLE);
                saleops.setVisibility(View.GONE);
            }
            if (this.order_edit_mode) {

                // When an existing order is being edited, its type fixes the mode. An empty,
                // "none", "null" or "sale" type allows only the normal tab. "replace", "return" or
                // "sample" shows only that tab, and a return order switches to return mode at
                // once.
                if (!cart.order_type.equalsIgnoreCase("") && !cart.order_type.equalsIgnoreCase("none") && !cart.order_type.equalsIgnoreCase("null") && !cart.order_type.equalsIgnoreCase("sale")) {

                    mode_normal.setVisibility(View.GONE);
                    mode_sample.setVisibility(View.GONE);
                    mode_return.setVisibility(View.GONE);
                    mode_damaged.setVisibility(View.GONE);

                    if (cart.order_type.equalsIgnoreCase("replace")) {
                        mode_damaged.setVisibility(View.VISIBLE);
                    }
                    if (cart.order_type.equalsIgnoreCase("return")) {
                        mode_return.setVisibility(View.VISIBLE);
                        performReturnClick();
                    }
                    if (cart.order_type.equalsIgnoreCase("sample")) {
                        mode_sample.setVisibility(View.VISIBLE);
                    }

                } else {
                    mode_normal.setVisibility(View.VISIBLE);
                    mode_sample.setVisibility(View.GONE);
                    mode_return.setVisibility(View.GONE);
                    mode_damaged.setVisibility(View.GONE);

                }
            }


            //Price and quantity Change listeners
            unitpriceTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Empty or unparsable input counts as 0. The rounded value becomes unit_price, and
                // OK rejects 0 in normal mode for a product that has a list price.
                @Override
                public void afterTextChanged(Editable s) {
                    Float temp_price = 0f;
                    try {
                        if (!unitpriceTextView.getText().toString().equalsIgnoreCase("")) {
                            temp_price = Float.parseFloat(unitpriceTextView.getText().toString());
                        }
                    } catch (Exception ef) {
                    }

                    unit_price = MathHelper.roundConfig("" + temp_price).floatValue();
                    if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                        finalUnitPrice = unit_price - ((unit_price * row.getFloat("extra_margin")) / 100f);
                    } else {
                        finalUnitPrice = unit_price;
                    }

                    if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                        try {
                            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + ((Integer.parseInt(qtypicker.getText().toString())) * finalUnitPrice)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            qtypicker.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {
                        if (!qtypicker.getText().toString().equalsIgnoreCase("") && !unitpriceTextView.getText().toString().equalsIgnoreCase("")) {
                            int quantity = Integer.parseInt(qtypicker.getText().toString());
                            Float price = Float.parseFloat(unitpriceTextView.getText().toString());
                            String TotalPrice = String.valueOf(quantity * price);
                            totalTextView.setText(MainActivity.currency_symbol + TotalPrice);
                        }
                    } catch (Exception ex) {}
                }
            });

            mode_normal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    type = "normal";
                    if (has_schemes) {
                        scheme_id = 0;
                        spn_scheme.setSelection(0);
                        layoutScheme.setVisibility(View.VISIBLE);
                    } else {
                        layoutScheme.setVisibility(View.GONE);
                    }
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
                    totalPriceLayout.setVisibility(View.VISIBLE);
                    layout_sample_parent.setVisibility(View.GONE);

                    //Reset damaged tab
                    mode_damaged.setBackgroundResource(R.color.white);
                    mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
                    mode_damaged.setTypeface(null, Typeface.NORMAL);

                    for (SpinnerObject option : spinnerRows) {
                        if (option.getId().equals(product_set_uom_id)) {
                            uom_spinner.setSelection(spinnerRows.indexOf(option));
                            break;
                        }
                    }
                }
            });

            mode_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (row.getInt("return_val") > 0) {
                        qtypicker.setText("" + row.getInt("return_val"));
                    }

                    performReturnClick();
                }
            });
            mode_damaged.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        performDamageClick(popupView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });


            mode_sample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        if (row.getInt("sample_val") > 0) {
                            qtypicker.setText(row.getString("sample_val"));
                        }

                        performSampleClick(popupView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception ef) {
            aLog.error(ef.getMessage());
            Toast.makeText(ctx, "Something went wrong..", Toast.LENGTH_SHORT).show();
            mode_selector.setVisibility(View.INVISIBLE);
        }
        //Settings event listeners
        increaseQuantity.setOnClickListener(new View.OnClickListener() {
            // The plus button stops at 9999. An unreadable quantity counts as 0, so the first
            // press gives 1.
            @Override
            public void onClick(View v) {
                Integer currentQuantity = 0;
                try {
                    currentQuantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception ex) {
                }

                if (currentQuantity < 9999) {
                    String increaseQuantity = String.valueOf(currentQuantity + 1);
                    qtypicker.setText(increaseQuantity);
                    Float price = 0f;
                    try {
                        price = Float.parseFloat("" + unitpriceTextView.getText().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                        finalUnitPrice = price - (price * row.getFloat("extra_margin") / 100f);
                    } else {
                        finalUnitPrice = price;
                    }

                    String TotalPrice = String.valueOf(MathHelper.roundConfig("" + ((currentQuantity + 1) * finalUnitPrice)));
                    try {
                        totalTextView.setText(MainActivity.currency_symbol + TotalPrice);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        decreaseQuantity.setOnClickListener(new View.OnClickListener() {
            // The minus button never goes below 1, and an unreadable quantity becomes 1.
            @Override
            public void onClick(View v) {
                Integer currentQuantity = 1;
                try {
                    currentQuantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception ex) {
                }
                if (currentQuantity > 1) {
                    currentQuantity = currentQuantity - 1;
                }
                String decreaseQuantity = String.valueOf(currentQuantity);
                qtypicker.setText("" + decreaseQuantity);

                Float price = 1f;
                try {
                    price = Float.parseFloat("" + unitpriceTextView.getText().toString());
                } catch (Exception ex) {}

                if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                    finalUnitPrice = price - (price * row.getFloat("extra_margin") / 100f);
                } else {
                    finalUnitPrice = price;
                }

                String TotalPrice = String.valueOf(MathHelper.roundConfig("" + ((currentQuantity) * finalUnitPrice)));

                try {
                    totalTextView.setText(MainActivity.currency_symbol + TotalPrice);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        uom_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    SpinnerObject selectedUom = (SpinnerObject) uom_spinner.getSelectedItem();
                    current_selected_uom_id = (int) selectedUom.getId();
                    // A unit change converts the price through the base unit: divide by the old
                    // unit's factor_inv, then multiply by the new one's. With factor_inv 12 for
                    // the old unit and 1 for the new, 120.00 becomes 10.00. When unit_price is 0
                    // nothing is converted and last_changed_uom_id is left as it was, so the next
                    // change still converts from the earlier unit.
                    if (last_changed_uom_id != current_selected_uom_id) {
                        old_unit_price = unit_price;
                        if (unit_price != 0) {
                            ProductUomDB productUomDB = new ProductUomDB(getActivity());
                            OEDataRow current_uom = productUomDB.select(current_selected_uom_id);
                            OEDataRow last_uom = productUomDB.select(last_changed_uom_id);

                            float reduced_price = 0f;
                            float reduced_final_price = 0f;
                            if (unitPriceChanged) {
                                float old_price = Float.parseFloat("" + old_unit_price);
                                reduced_price = old_price / last_uom.getFloat("factor_inv");

                            } else {
                                reduced_price = unit_price / last_uom.getFloat("factor_inv");
                            }
                            reduced_final_price = (finalUnitPrice / last_uom.getFloat("factor_inv"));

                            unit_price = reduced_price * current_uom.getFloat("factor_inv");
                            // finalUnitPrice is scaled by the same ratio, so any margin already
                            // taken off carries over into the new unit.
                            finalUnitPrice = reduced_final_price * current_uom.getFloat("factor_inv");
                            unit_discount_value = 0;

                            unitpriceTextView.setTag("code");
                            // Setting this text runs the price watcher straight away. The watcher
                            // re-reads the two-decimal value, rounds it again and recomputes
                            // unit_price and finalUnitPrice from it, all before the total below is
                            // shown.
                            unitpriceTextView.setText("" + MathHelper.round(unit_price, 2));
                            unitpriceTextView.setTag(null);
                            uom_spinner.setId(current_selected_uom_id);
                            last_changed_uom_id = current_selected_uom_id;

                            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        Button okNumButton = (Button) popupView.findViewById(R.id.okNumButton);
        okNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer quantity = 0;
                try {
                    quantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception ef) {
                }
                // A product with a nonzero list price cannot be added as a normal line at a zero
                // or negative price. Zero-priced products and the other modes pass this check.
                if ((row.getFloat("lst_price") != 0) && type.equalsIgnoreCase("normal") && unit_price <= 0) {
                    Toast.makeText(getActivity(), "Invalid price selected !!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (quantity > 0) {
                    try {
                        //Damage condition
                        if ((type.equalsIgnoreCase("damaged")) && ModulesConfig.IsInstalled("feature_primary_allow_custom_replacement", getActivity())) {
                            // With custom replacement enabled, a damaged line needs both a
                            // replacement product and a reason before it is added, and it skips
                            // the scheme checks.
                            if (foc_product_id == 0) {
                                Toast.makeText(ctx, "Kindly Select the Replacement Product", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (replacement_reason_id == 0) {
                                Toast.makeText(ctx, "Kindly Select the Replacement Reason", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0f, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                            popupWindow.dismiss();
                        } else {
                            //Scheme Check
                            if (scheme_id != 0 && type.equalsIgnoreCase("normal")) {
                                try {
                                    // A scheme may back only one line per cart. The selected unit
                                    // must be the scheme's qps_uom_id, the threshold must be
                                    // positive and the quantity must reach it. Each failure stops
                                    // the add with a message and keeps the popup open.
                                    if (cart.CheckSchemeUsed(scheme_id)) {
                                        Toast.makeText(getActivity(), "This scheme is already in use", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    SaleSchemeDB salesSchemeRows = new SaleSchemeDB(ctx);
                                    OEDataRow scheme_row = salesSchemeRows.select(scheme_id);
                                    if (scheme_row != null) {
                                        if (scheme_row.hasField("qps_uom_id") && scheme_row.getM2ORecord("qps_uom_id").getID() != current_selected_uom_id) {
                                            Toast.makeText(getActivity(), "Unit of Measure mismatch", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Refusing a zero or negative threshold here also keeps
                                        // the quantity / qps_uom_qty division further down from
                                        // dividing by zero.
                                        if (scheme_row.hasField("qps_uom_qty") && scheme_row.getInt("qps_uom_qty") <= 0) {
                                            Toast.makeText(getActivity(), "QPS scheme qty config error, Contact support team.", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        if (quantity >= scheme_row.getInt("qps_uom_qty")) {

                                            //Reward Checks
                                            if (scheme_row.hasField("reward_type") && scheme_row.getString("reward_type").equalsIgnoreCase("product") && scheme_row.hasField("promo_uom_id") && scheme_row.hasField("promo_uom_qty") && scheme_row.hasField("promo_product_id")) {
                                                //free product
                                                String reward_error = "";
                                                try {
                                                    //check if the reward product is in the reward territory and allowed by seller
                                                    TerritoryProductDB temp_product = new TerritoryProductDB(ctx);
                                                    // The reward product must be listed for this
                                                    // customer's territory, with customer_id as the
                                                    // distributor. A failing query is reported as a
                                                    // config error rather than as the product being
                                                    // unavailable.
                                                    List<OEDataRow> allowed_products = temp_product.selectRaw("product_id = " + scheme_row.getM2ORecord("promo_product_id").getID() + " and territory_id = " + customer_territory_id + " and distributor_id = " + customer_id);
                                                    if (allowed_products.size() < 1) {
                                                        reward_error = "Scheme reward product not available in seller territory!!";
                                                    }
                                                } catch (Exception ex) {
                                                    reward_error = "Invalid scheme reward product config for Scheme!!";
                                                }

                                                if (!reward_error.equalsIgnoreCase("")) {
                                                    Toast.makeText(getActivity(), reward_error, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                //check if provided product is valid
                                                ProductsDB product_row = new ProductsDB(ctx);
                                                OEDataRow free_product_row = product_row.select(scheme_row.getM2ORecord("promo_product_id").getID());
                                                if (free_product_row != null) {
                                                    int scheme_multiple = quantity / scheme_row.getInt("qps_uom_qty");
                                                    AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0f, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                                                    popupWindow.dismiss();
                                                } else {
                                                    Toast.makeText(ctx, "Invalid scheme reward product config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                                }
                                            } else if (scheme_row.hasField("reward_type") && scheme_row.getString("reward_type").equalsIgnoreCase("discount") && scheme_row.hasField("margin")) {
                                                // A discount reward is an amount off the line,
                                                // worked out from the undiscounted unit_price: 10
                                                // units at 50.00 with margin 5 gives 25.00. It goes
                                                // in the same argument position that a normal line
                                                // uses for discount_percent.
                                                float discounted_value = quantity * unit_price * scheme_row.getFloat("margin") / 100f;
                                                AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, discounted_value, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                                                popupWindow.dismiss();
                                            } else if (scheme_row.hasField("reward_type") && scheme_row.getString("reward_type").equalsIgnoreCase("amount") && scheme_row.hasField("reward_amount")) {

                                                float discounted_value = 0;
                                                // An amount reward adds no line discount;
                                                // reward_amount is passed in the last argument
                                                // instead.
                                                float free_amount = scheme_row.getFloat("reward_amount");
                                                AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, discounted_value, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), free_amount);
                                                popupWindow.dismiss();
                                            } else {
                                                Toast.makeText(ctx, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            }

                                        } else {
                                            Toast.makeText(getActivity(), "Kindly check the scheme criteria !!!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(ctx, "Invalid scheme config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception ef) {
                                    ef.printStackTrace();
                                    Toast.makeText(ctx, "Scheme config error, Contact support team !!", Toast.LENGTH_SHORT).show();
                                }

                            } else {

                                //Add normal itmes
                                AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, discount_percent, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                                //set sale val
                                if (type.equalsIgnoreCase("normal") && current_selected_uom_id == Integer.parseInt(row.getM2ORecord("uom_id").getValue())) {
                                    // sale_val is stored only when the line uses the product's own
                                    // unit, so it always counts in that unit. return_val,
                                    // sample_val and replace_val are stored whatever the unit, and
                                    // the first two pre-fill the quantity the next time the popup
                                    // opens.
                                    row.put("sale_val", quantity);
                                }

                                //Return items
                                if (type.equalsIgnoreCase("return")) {
                                    row.put("return_val", quantity);
                                } else if (type.equalsIgnoreCase("sample")) {
                                    row.put("sample_val", quantity);
                                } else if (type.equalsIgnoreCase("damaged")) {
                                    row.put("replace_val", quantity);
                                }
                                popupWindow.dismiss();
                            }
                        }

                        // Redraws the search list so the values just put on the row show up.
                        if (IsSearchVisible() != View.GONE && mSearcListView != null) {
                            mSearcListView.invalidateViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cancelNumButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });


        // The scheme picker starts hidden even when schemes exist; the normal tab's click handler
        // shows it again.
        layoutScheme.setVisibility(View.GONE);
        //setup popup
        popupWindow.setFocusable(true);
        // Dismissing clears the dim, releases the open guard and reloads the page.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ((AppScope) new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(0);
                itempickerShown = false;
                RefreshPageData();
            }
        });

        ((AppScope) new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(220);
        // The main frame's foreground is dimmed to 220 of 255 while the popup is open. Showing the
        // popup is posted to the drawer layout's queue after the keyboard is hidden, so it opens
        // after the work already pending on the UI thread.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });

    }


}
