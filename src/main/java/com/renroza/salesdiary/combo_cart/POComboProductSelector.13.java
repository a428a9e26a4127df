package com.renroza.salesdiary.combo_cart;

import android.app.Activity;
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
import android.view.ViewGroup.LayoutParams;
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
import com.renroza.salesdiary.productionorder.POCartObject;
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

public class POComboProductSelector extends BaseTabLayoutFragment {

    EditText qtypicker;

    POCartObject cart;

    PopupWindow popupWindow;
    List<SpinnerObject> spinnerRows;
    //System features
    private boolean feature_secondary_suggested_order = false;
    TextView productTitleTextView;
    TextView totalTextView;
    TextView product_discount;
    TextView sampleParentText;

    EditText unitpriceTextView;
    ImageView unit_price_dicount;
    Spinner uom_spinner, spn_scheme;
    ImageButton decreaseQuantity;
    ImageButton increaseQuantity;
    Button dismiss;
    EditText lastItem = null;

    TextView mode_normal, mode_return, mode_sample, mode_damaged;
    LinearLayout layout_price;
    LinearLayout layout_sample_parent;
    LinearLayout layoutReplace;
    LinearLayout layoutScheme;
    LinearLayout totalPriceLayout;

    int pricelist_id = 0;
    int scheme_id = 0;
    int last_changed_uom_id = 0;
    OEDataRow product_uom_row = null;
    OEDataRow pricelist_row;

    int foc_product_id = 0;
    boolean order_edit_mode = false;
    int replacement_reason_id = 0;
    float discount = 0, discount_percent = 0;
    Boolean priceedit_enabled;
    Float unit_price = null;
    double old_unit_price;
    Double minValue = 0.0, maxValue = minValue;
    float finalUnitPrice = 0.0f;
    boolean unitPriceChanged = false;
    private int current_selected_uom_id;
    List<OEDataRow> retailerConfig = new ArrayList<OEDataRow>();
    private String type = "";

    private boolean pickershown = false;
    boolean defaultSet = false;
    float unit_discount_value = 0;
    private boolean feature_quickcart;
    private boolean has_scheme = false;
    private boolean feature_sample_parent_link;

    private int territory_id;
    private int distributor_id;
    private Bundle bundle;

    /**
     * Product Selection PopUp Window
     */
    public void ShowItemPickerPopup(Context ctx, final OEDataRow row) throws Exception {

        // The guard stops a second popup from opening while one is showing. It is cleared only in
        // the dismiss listener and on the missing-unit early return below, so any new early return
        // must also reset it.
        if (pickershown) return;

        // These fields outlive a single popup, so every per-item value is reset here before the
        // new row is shown.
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

        LayoutInflater popupinflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = popupinflater.inflate(R.layout.product_pick, null);

        // The popup fills the screen; the main frame behind it is dimmed separately below.
        popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        productTitleTextView = (TextView) view.findViewById(R.id.product_name);
        // The title shows as "name (default_code)".
        productTitleTextView.setText(row.getString("name") + " (" + row.getString("default_code") + ")");
        totalTextView = (TextView) view.findViewById(R.id.product_price);
        product_discount = (TextView) view.findViewById(R.id.product_discount);
        unitpriceTextView = (EditText) view.findViewById(R.id.unit_price);
        unit_price_dicount = (ImageView) view.findViewById(R.id.edit_unit_price);
        qtypicker = (EditText) view.findViewById(R.id.quantity_picker);
        increaseQuantity = (ImageButton) view.findViewById(R.id.increase_quantiy_button);
        totalPriceLayout = (LinearLayout) view.findViewById(R.id.totalPriceLayout);
        decreaseQuantity = (ImageButton) view.findViewById(R.id.decrease_quantity_button);
        final CircularImageView product_image = (CircularImageView) view.findViewById(R.id.productimage);
        spn_scheme = (Spinner) view.findViewById(R.id.spn_scheme);
        layoutScheme = (LinearLayout) view.findViewById(R.id.layoutScheme);

        TextView product_pricelist = (TextView) view.findViewById(R.id.product_pricelist);
        TextView lmax = (TextView) view.findViewById(R.id.lmaxValue);
        TextView lmin = (TextView) view.findViewById(R.id.lminValue);
        TextView mbq = (TextView) view.findViewById(R.id.mbqValue);
        TextView umin = (TextView) view.findViewById(R.id.uminValue);
        TextView umax = (TextView) view.findViewById(R.id.umaxValue);
        LinearLayout mbqlyt = (LinearLayout) view.findViewById(R.id.mbqGraphLayout);
        TextView product_mrp = (TextView) view.findViewById(R.id.product_mrp);
        TextView product_margin = (TextView) view.findViewById(R.id.product_margin);

        sampleParentText = (TextView) view.findViewById(R.id.sampleParentText);

        LinearLayout uom_lyt = (LinearLayout) view.findViewById(R.id.uom_lyt);

        //show pricelist name, old price and margin when a pricelist is selected
        if (pricelist_row != null && pricelist_row.hasField("name")) {
            if (row.hasField("pricelist_name")) {
                product_pricelist.setVisibility(View.VISIBLE);
                product_pricelist.setText(row.getString("pricelist_name"));
            }

            if (row.hasField("old_lst_price")) {
                product_mrp.setVisibility(View.VISIBLE);
                product_mrp.setText("PTR : " + MathHelper.round(row.getDouble("old_lst_price"), 2));
            }

            if (row.hasField("percent_price")) {
                product_margin.setVisibility(View.VISIBLE);
                product_margin.setText("Margin : " + MathHelper.round(row.getDouble("percent_price"), 2) + "%");
            }
        }

        if (row.hasField("image")) {

            Bitmap img = Base64Helper.getBitmapImage(getContext(), row.getString("image"));
            if (img != null) product_image.setImageBitmap(img);

        } else {

            // With no cached image, the product is fetched from the server in the background. The
            // second callable then reads it back from the local table and stores it on the row, so
            // a reopened popup skips the download.
            BaseFragment.PerformBackGroundTask(getContext(), "Downloading image...", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ODomain domain = new ODomain();
                    domain.add("id", "=", (row.getInt("id")));
                    db(mContext).getOEInstance().LazyLoadFromServer(domain, null);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    OEDataRow prow = new ProductsDB(getActivity()).select(row.getInt("id"));
                    Bitmap img = Base64Helper.getBitmapImage(getContext(), prow.getString("image"));
                    if (img != null) {
                        product_image.setImageBitmap(img);
                        row.put("image", prow.getString("image"));
                    }
                    return null;
                }
            });
        }

        layout_price = (LinearLayout) view.findViewById(R.id.product_price_layout);
        layout_sample_parent = (LinearLayout) view.findViewById(R.id.sample_parent_layout);
        layoutReplace = (LinearLayout) view.findViewById(R.id.layoutReplace);

        LinearLayout order_mode_selector = (LinearLayout) view.findViewById(R.id.order_mode_selector);

        LinearLayout saleOptions = (LinearLayout) view.findViewById(R.id.saleOptions);

        mode_normal = (TextView) view.findViewById(R.id.order_mode_normal);
        mode_return = (TextView) view.findViewById(R.id.order_mode_return);
        mode_sample = (TextView) view.findViewById(R.id.order_mode_sample);
        mode_damaged = (TextView) view.findViewById(R.id.order_mode_damaged);

        qtypicker.setText("1");

        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            // The price used for totals is the list price less the extra margin percent. For
            // example, lst_price 200 with extra_margin 10 gives 180. unit_price below keeps the
            // undiscounted 200.
            finalUnitPrice = row.getFloat("lst_price") - (row.getFloat("lst_price") * row.getFloat("extra_margin") / 100);
        } else
            finalUnitPrice = row.getFloat("lst_price");


        // The suggested-order graph appears only when the feature is on and the row carries
        // "sugg".
        if (feature_secondary_suggested_order && row.hasField("sugg")) {
            mbqlyt.setVisibility(View.VISIBLE);
            lmax.setText(row.getString("lmax"));
            lmin.setText(row.getString("lmin"));
            mbq.setText(row.getString("sugg"));
            umax.setText(row.getString("umax"));
            umin.setText(row.getString("umin"));
        } else {
            mbqlyt.setVisibility(View.GONE);
        }

        unit_price = row.getFloat("lst_price");
        totalPriceLayout.setVisibility(View.VISIBLE);

        String uomquery = "";
        String[] uomargs = null;
        ProductUomDB db = new ProductUomDB(getActivity());

        //we use the default uom for product
        current_selected_uom_id = last_changed_uom_id = Integer.parseInt(row.getM2ORecord("uom_id").getValue());

        // Without an active master row for the default unit, the popup cannot build its unit list.
        // It alerts, releases the guard and returns without showing.
        List<OEDataRow> current = db.select("id = ? AND active = 'true' ", new String[]{current_selected_uom_id + ""});
        if (current.size() == 0) {
            aLog.error("Missing UOM Master for UOM : " + current_selected_uom_id);
            BaseFragment.ShowAlertDialog(ctx, "Oops...", "Missing UOM Data, kindly perform a master sync . . .");
            pickershown = false;
            return;
        }

        product_uom_row = current.get(0);

        // The default unit is left out of the query and appended last below, so it is listed once
        // and sits at the final index.
        uomquery = "category_id = ? and active = 'true' and hide_in_sales <> 'true' and id not in (" + current_selected_uom_id + ")";
        uomargs = new String[]{product_uom_row.getM2ORecord("category_id").getID() + ""};
        uom_spinner = (Spinner) view.findViewById(R.id.product_uom_spn);
        spinnerRows = new ProductUomDB(ctx).SelectSpinnerData("id", "name", uomquery, uomargs, null);
        ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, spinnerRows);


        // This row is added after the adapter is built on the same list, so the spinner sees it,
        // and setSelection(size - 1) picks the default unit.
        spinnerRows.add(new SpinnerObject(current_selected_uom_id, current.get(0).getString("name")));
        uom_spinner.setAdapter(dataAdapter);
        uom_spinner.setSelection(spinnerRows.size() - 1);

        if (row.hasField("extra_margin"))
            product_discount.setText(row.getDouble("extra_margin") + "%");
        else
            product_discount.setText("0%");


        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
            // Initial total uses the rounded-up quantity text, "1" at this point, times the
            // margin-adjusted price.
            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(MathHelper.roundUP(qtypicker.getText().toString()) * finalUnitPrice, 2));
        } else {
            Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
        }

        // Setting tag "code" marks the change as programmatic. The price watcher checks for a null
        // tag and then skips turning the text back into unit_price. The tag is cleared right
        // after.
        unitpriceTextView.setTag("code");
        unitpriceTextView.setText(MathHelper.round(unit_price, 2) + "");
        unitpriceTextView.setTag(null);

        /* Load Schemes for Specific Scheme Module Only*/

        layoutScheme.setVisibility(View.GONE);
        has_scheme = false;
        if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())) {

            List<OEDataRow> schemes = new ArrayList<>();

            // Index 0 is a placeholder with id 0, and scheme_id 0 means no scheme. The OK handler
            // applies scheme rules only when scheme_id is non-zero.
            OEDataRow row_non_scheme = new OEDataRow();
            row_non_scheme.put("id", 0);
            row_non_scheme.put("title", " No Scheme selected");
            row_non_scheme.put("details", " Click to select");

            schemes.add(row_non_scheme);
            try {
                // If fetching fails, only the placeholder remains and the scheme picker stays
                // hidden.
                List<OEDataRow> rows = new SaleSchemeDB(mContext).FetchSchemes(
                        row.getInt("id"), "S", "qps", territory_id,
                        false
                );

                for (OEDataRow scheme_row : rows) {
                    List<String> scheme_details = SaleSchemeDB.GenerateSchemeDetails(scheme_row);
                    OEDataRow scheme = new OEDataRow();
                    scheme.put("id", scheme_row.getInt("id"));
                    // GenerateSchemeDetails must return at least three entries. A shorter list
                    // throws, is caught below, and ends the loop with the schemes added so far.
                    scheme.put("title", scheme_details.get(0));
                    scheme.put("details", scheme_details.get(1) + " " + scheme_details.get(2));
                    schemes.add(scheme);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // More than one entry means at least one real scheme besides the placeholder.
            if (schemes.size() > 1) {
                has_scheme = true;
                layoutScheme.setVisibility(View.VISIBLE);
                OEDataRowSpinnerAdapter scheme_adapter = new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, schemes);
                spn_scheme.setAdapter(scheme_adapter);
                spn_scheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (spn_scheme.getSelectedItem() != null) {
                            OEDataRow row = (OEDataRow) spn_scheme.getSelectedItem();
                            scheme_id = row.getInt("id");
                        } else {
                            scheme_id = 0;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            } else has_scheme = false;
        }

        try {

            /* Configure Price Discount Dialog Box */

            unit_price_dicount.setVisibility(View.GONE);
            //Price Edit Feature Activated
            if (ModulesConfig.IsInstalled("feature_priceedit", getActivity())) {
                priceedit_enabled = true;
                unitpriceTextView.setEnabled(true);
            } else {
                unitpriceTextView.setEnabled(false);
                priceedit_enabled = false;
            }
            //getting margin values
            List<OEDataRow> pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id=" + pricelist_id + " AND product_id = " + row.getInt("id"));
            if (pricelistitems.size() > 0) {
                minValue = 0.0;
                maxValue = 0.0;

                if (pricelistitems.get(0).getDouble("price_min_margin") > 0.0)
                    minValue = pricelistitems.get(0).getDouble("price_min_margin");

                if (pricelistitems.get(0).getDouble("price_max_margin") > 0.0)
                    maxValue = pricelistitems.get(0).getDouble("price_max_margin");

                // The click handler reads the fields minValue and maxValue when clicked, not the
                // values at this point.
                if (minValue > 0 && maxValue > 0) {
                    unit_price_dicount.setVisibility(View.VISIBLE);
                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            ShowPriceDiscountPopup(minValue, maxValue, row);
                        }
                    });
                } else if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                    unit_price_dicount.setVisibility(View.VISIBLE);
                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            ShowPriceDiscountPopup(0.0, 100.0, row);
                        }
                    });
                }
            } else if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                unit_price_dicount.setVisibility(View.VISIBLE);
                unit_price_dicount.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        ShowPriceDiscountPopup(0.0, 100.0, row);
                    }
                });
            }

            /* Configure Order Modes */
            if (feature_quickcart) {
                mode_normal.setVisibility(View.GONE);
                uom_lyt.setVisibility(View.GONE);
            } else {
                mode_normal.setVisibility(View.VISIBLE);
                totalPriceLayout.setVisibility(View.VISIBLE);
                // A normal mode is available here, so defaultSet = true stops the blocks below
                // from switching to another mode.
                defaultSet = true;
            }

            boolean sample_enabled = false;
            if (ModulesConfig.IsInstalled("feature_sample", getActivity())) {
                mode_sample.setVisibility(View.VISIBLE);
                if (!defaultSet) {
                    // A positive saved sample quantity pre-fills the picker instead of 1.
                    if (row.getInt("sample_val") > 0)
                        qtypicker.setText(row.getString("sample_val"));

                    totalPriceLayout.setVisibility(View.GONE);

                    if (feature_quickcart) {
                        performSampleClick(view);
                    }
                }

                if (feature_sample_parent_link) {
                    final ModifiedSearchableSpinner spn_sale_parent = (ModifiedSearchableSpinner) view.findViewById(R.id.sample_parent_spinner);
                    List<OEDataRow> orders_list = cart.cartItemList;
                    // Sample lines link to a parent, offered only from cart lines that are not
                    // samples and have a non-zero quantity. With an empty cart the sample mode is
                    // hidden.
                    if (orders_list.size() > 0) {
                        List<SpinnerObject> parent_orders = new ArrayList<>();
                        for (OEDataRow order : orders_list) {
                            if (!order.getString("type").equalsIgnoreCase("sample") && order.getInt("product_uom_qty") != 0)
                                parent_orders.add(new SpinnerObject(order.getInt("product_id"), order.getString("name") + "(" + order.getString("default_code") + ")"));
                        }

                        ArrayAdapter<SpinnerObject> sampleDataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_newui, parent_orders);
                        spn_sale_parent.setAdapter(sampleDataAdapter);
                        spn_sale_parent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                SpinnerObject spinnerObject = (SpinnerObject) adapterView.getSelectedItem();
                                // The chosen parent's product id is stored in foc_product_id and
                                // passed to the cart with the sample line.
                                foc_product_id = (int) spinnerObject.getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    } else {
                        mode_sample.setVisibility(View.GONE);
                        defaultSet = false;
                    }
                }
                sample_enabled = true;
            } else {
                mode_sample.setVisibility(View.GONE);
                defaultSet = false;
            }

            boolean damage_enabled = false;
            boolean return_enabled = false;

            if (ModulesConfig.IsInstalled("feature_retailer_sale_options", mContext)) {
                // Return and replace come from exactly one retailer config row. Zero or several
                // rows hide both modes.
                if (retailerConfig.size() == 1) {
                    String saleoptions = retailerConfig.get(0).getString("allowed_actions");
                    if (saleoptions != null && saleoptions.length() > 0) {
                        // allowed_actions is matched by substring, so "return" and "replace" need
                        // only appear somewhere in the text.
                        if (saleoptions.contains("return")) {
                            return_enabled = true;

                            mode_return.setVisibility(View.VISIBLE);
                            if (!defaultSet) {
                                if (row.getInt("return_val") > 0)
                                    qtypicker.setText("" + row.getInt("return_val"));

                                if (feature_quickcart) {
                                    performReturnClick();
                                }
                                defaultSet = true;
                            }

                        } else {
                            mode_return.setVisibility(View.GONE);
                            return_enabled = false;
                        }

                        if (saleoptions.contains("replace")) {

                            damage_enabled = true;

                            mode_damaged.setVisibility(View.VISIBLE);
                            if (!defaultSet) {

                                totalPriceLayout.setVisibility(View.GONE);
                                if (feature_quickcart) {
                                    performDamageClick(view);
                                }
                                defaultSet = false;
                            }
                        } else {
                            mode_damaged.setVisibility(View.GONE);
                            damage_enabled = false;
                        }
                    } else {
                        mode_return.setVisibility(View.GONE);
                        mode_damaged.setVisibility(View.GONE);

                        return_enabled = false;
                        damage_enabled = false;
                    }
                } else {
                    mode_return.setVisibility(View.GONE);

                    mode_damaged.setVisibility(View.GONE);

                    return_enabled = false;
                    damage_enabled = false;
                }
            } else {
                // Without per-retailer options, return and damaged modes depend only on their own
                // feature flags.
                if (ModulesConfig.IsInstalled("feature_productreturn", getActivity())) {
                    return_enabled = true;
                    mode_return.setVisibility(View.VISIBLE);
                    if (!defaultSet) {
                        if (row.getInt("return_val") > 0)
                            qtypicker.setText("" + row.getInt("return_val"));

                        if (feature_quickcart) {
                            performReturnClick();
                        }
                        defaultSet = true;
                    }
                } else {
                    return_enabled = false;
                    mode_return.setVisibility(View.GONE);
                    defaultSet = false;
                }

                if (ModulesConfig.IsInstalled("feature_product_damaged", getActivity())) {
                    damage_enabled = true;
                    mode_damaged.setVisibility(View.VISIBLE);
                    if (!defaultSet) {
                        if (feature_quickcart) {
                            performDamageClick(view);
                        }
                        defaultSet = false;
                    }
                } else {
                    damage_enabled = false;
                    mode_damaged.setVisibility(View.GONE);
                    defaultSet = false;
                }
            }

            if (feature_quickcart) {
                // In quick cart with no alternate mode enabled, the selector has nothing to offer.
                // INVISIBLE keeps its space while the options row is removed.
                if (!return_enabled && !sample_enabled && !damage_enabled) {
                    order_mode_selector.setVisibility(View.INVISIBLE);
                    saleOptions.setVisibility(View.GONE);
                }
            }

            // When editing an order, only the mode matching the cart's order type stays visible.
            // Empty, "none", "null" and "sale" all count as a normal sale.
            if (order_edit_mode) {

                if (cart.order_type.equalsIgnoreCase("") || cart.order_type.equalsIgnoreCase("none") || cart.order_type.equalsIgnoreCase("null") || cart.order_type.equalsIgnoreCase("sale")) {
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
                        performReturnClick();
                    }

                    if (cart.order_type.equalsIgnoreCase("sample")) {
                        mode_sample.setVisibility(View.VISIBLE);
                    }
                }
            }

            unitpriceTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // A null tag means the user typed the price. Programmatic updates set tag
                    // "code" and only refresh the total below.
                    if (unitpriceTextView.getTag() == null) {
                        unitPriceChanged = true;
                        // Empty or unparsable text makes the price 0, which the OK handler rejects
                        // in normal mode for priced products.
                        Float unitPriceVal = 0f;

                        try {
                            if (!unitpriceTextView.getText().toString().equalsIgnoreCase(""))
                                unitPriceVal = Float.parseFloat(unitpriceTextView.getText().toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        unit_price = unitPriceVal;
                        // The extra margin is used as the discount only while no other discount is
                        // set.
                        if (discount == 0 && row.hasField("extra_margin"))
                            discount = row.getFloat("extra_margin");
                        // Example: a typed price of 150 with a 10 percent discount gives 150 × 0.9
                        // = 135 per unit.
                        finalUnitPrice = unit_price * (1 - discount / 100);

                    }

                    if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                        try {
                            // A non-integer quantity throws here and is caught, so the total keeps
                            // its previous text.
                            float val = Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice;
                            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(val, 2));
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
            });


            qtypicker.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {
                        if (!s.toString().equalsIgnoreCase("")) {
                            totalTextView.setText(MainActivity.currency_symbol + "" + MathHelper.round((Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice), 2).floatValue());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            mode_normal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    type = "normal";

                    // Choosing normal mode resets to the "No Scheme" placeholder, so a scheme must
                    // be picked again each time.
                    if (has_scheme) {
                        scheme_id = 0;
                        spn_scheme.setSelection(0);
                        layoutScheme.setVisibility(View.VISIBLE);
                    } else
                        layoutScheme.setVisibility(View.GONE);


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

                    // Re-selects the current unit in the spinner after switching back from another
                    // mode.
                    for (SpinnerObject spinnerObject : spinnerRows) {
                        if (spinnerObject.getId().equals(current_selected_uom_id)) {
                            uom_spinner.setSelection(spinnerRows.indexOf(spinnerObject));
                            break;
                        }
                    }

                }
            });


            mode_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.getInt("return_val") > 0)
                        qtypicker.setText("" + row.getInt("return_val"));

                    performReturnClick();
                    totalPriceLayout.setVisibility(View.VISIBLE);
                }
            });

            mode_damaged.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        totalPriceLayout.setVisibility(View.GONE);

                        performDamageClick(view);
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
                        if (row.getInt("sample_val") > 0)
                            qtypicker.setText("" + row.getString("sample_val"));

                        performSampleClick(view);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception ex) {
            aLog.error(ex.getMessage());
            ex.printStackTrace();
            order_mode_selector.setVisibility(View.INVISIBLE);
        }

        increaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String value;
                Integer tempvalue = 0;
                try {
                    // Unparsable text counts as 0, so the first press sets the quantity to 1.
                    tempvalue = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception ex) {
                }

                //check stock quantity
                if (tempvalue < 9999) {
                    int new_val = tempvalue + 1;

                    String stock = PerformStockCheck(type, new_val, row, current_selected_uom_id);

                    if (!stock.isEmpty()) {
                        BaseFragment.ShowAlertDialog(getActivity(),
                                "Product Stock", stock);
                        return;
                    }

                    value = String.valueOf(new_val);
                    qtypicker.setText(value);

                    String total = String.valueOf(MathHelper.roundFloat((tempvalue + 1) * finalUnitPrice));
                    try {
                        totalTextView.setText(MainActivity.currency_symbol + total);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        decreaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer tempvalue = 1;
                String value;

                try {
                    // Unparsable text throws here and is caught, leaving quantity and total
                    // unchanged.
                    tempvalue = Integer.parseInt("" + qtypicker.getText().toString());

                    // Quantity never goes below 1 through this button.
                    if (tempvalue > 1) {
                        tempvalue = tempvalue - 1;
                    }

                    value = String.valueOf(tempvalue);
                    qtypicker.setText("" + value);

                    String total = String.valueOf(MathHelper.roundFloat(tempvalue * finalUnitPrice));

                    totalTextView.setText(MainActivity.currency_symbol + total);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        uom_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {

                    SpinnerObject spinnerObject = (SpinnerObject) uom_spinner.getSelectedItem();
                    current_selected_uom_id = (int) spinnerObject.getId();

                    // No change of unit means no conversion. This also covers the callback from
                    // the initial selection of the default unit.
                    if (last_changed_uom_id == current_selected_uom_id) return;

                    old_unit_price = unit_price;
                    // A zero price needs no conversion. In that case last_changed_uom_id is not
                    // updated.
                    if (unit_price != 0.0) {
                        OEDataRow selected_uom_row = new ProductUomDB(getActivity()).select(current_selected_uom_id);
                        OEDataRow last_uom_row = new ProductUomDB(getActivity()).select(last_changed_uom_id);

                        // The price is converted through the factor_inv ratio of the two units.
                        // Example: 10 per unit with factor_inv 1 becomes 10 / 1 × 12 = 120 for a
                        // unit with factor_inv 12.
                        float str = unitPriceChanged ? (Float.parseFloat("" + old_unit_price) / last_uom_row.getFloat("factor_inv")) : (unit_price / last_uom_row.getFloat("factor_inv"));
                        float str1 = (finalUnitPrice / last_uom_row.getFloat("factor_inv"));
                        unit_price = str * selected_uom_row.getFloat("factor_inv");
                        // The margin-adjusted price is scaled the same way, so the discount ratio
                        // is kept across units.
                        finalUnitPrice = str1 * selected_uom_row.getFloat("factor_inv");
                        // Any per-unit discount added through the discount popup is dropped,
                        // because it was for the old unit.
                        unit_discount_value = 0;

                        unitpriceTextView.setTag("code");
                        unitpriceTextView.setText(MathHelper.round(unit_price, 2) + "");
                        unitpriceTextView.setTag(null);

                        //Keep the uom view index
                        uom_spinner.setId(current_selected_uom_id);
                        last_changed_uom_id = current_selected_uom_id;
                        // An empty quantity throws here after the prices have already been
                        // converted. The exception is caught and the total is left unchanged.
                        totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button okBtn = (Button) view.findViewById(R.id.okNumButton);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer quantity = 0;

                try {
                    // Unparsable quantity stays 0 and ends at the "Quantity Cannot Be Empty"
                    // message.
                    quantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Normal sales of a priced product need a positive unit price. Products whose list
                // price is 0 may go in at 0.
                if (row.getFloat("lst_price") != 0 && type.equalsIgnoreCase("normal") && unit_price <= 0) {
                    Toast.makeText(getActivity(), "Invalid price selected !!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (quantity > 0) {
                    try {

                        //check stock quantity
                        String stock = PerformStockCheck(type, quantity, row, current_selected_uom_id);
                        if (!stock.isEmpty()) {
                            BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stock);
                            return;
                        }

                        // Custom replacement requires both a replacement product and a reason.
                        // Each still at 0 stops the add.
                        if (type.equalsIgnoreCase("damaged") && ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {

                            if (foc_product_id == 0) {
                                Toast.makeText(ctx, "Kindly Select the Replacement Product", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (replacement_reason_id == 0) {
                                Toast.makeText(ctx, "Kindly Select the Replacement Reason", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0F, 0, 0, foc_product_id, replacement_reason_id, row.getString("default_uom_name"), 0);
                            popupWindow.dismiss();
                        } else if (scheme_id != 0 && type.equalsIgnoreCase("normal")) {

                            //checking if scheme already exists in cart !!!
                            try {

                                // A scheme may appear only once per cart.
                                if (cart.CheckSchemeUsed(scheme_id)) {
                                    Toast.makeText(getActivity(), "This scheme is already in use", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                OEDataRow r = new SaleSchemeDB(ctx).select(scheme_id);
                                if (r != null) {

                                    // The scheme applies only in its own unit of measure.
                                    if (r.hasField("qps_uom_id") && r.getM2ORecord("qps_uom_id").getID() != current_selected_uom_id) {
                                        Toast.makeText(getActivity(), "Unit of Measure mismatch", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // A positive qualifying quantity is required because it is the
                                    // divisor for the reward multiplier below.
                                    if (r.hasField("qps_uom_qty") && r.getInt("qps_uom_qty") <= 0) {
                                        Toast.makeText(getActivity(), "QPS scheme qty config error, Contact support team.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // Orders below the qualifying quantity get no reward and
                                    // nothing is added.
                                    if (quantity >= r.getInt("qps_uom_qty")) {

                                        if (r.hasField("reward_type") && r.getString("reward_type").equalsIgnoreCase("product") && r.hasField("promo_uom_id") && r.hasField("promo_uom_qty") && r.hasField("promo_product_id")) {

                                            String _err = "";
                                            try {
                                                // The reward product must be mapped to this
                                                // territory and distributor. A failed lookup counts
                                                // as a configuration error.
                                                List<OEDataRow> _tps = new TerritoryProductDB(ctx).selectRaw("product_id = " + r.getM2ORecord("promo_product_id").getID() + " and territory_id = " + territory_id + " and distributor_id = " + distributor_id);
                                                if (_tps.size() < 1) {
                                                    _err = "Scheme reward product not available in seller territory!!";
                                                }
                                            } catch (Exception e) {
                                                _err = "Invalid scheme reward product config for Scheme!!";
                                            }

                                            if (!_err.equalsIgnoreCase("")) {
                                                Toast.makeText(getActivity(), _err, Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            OEDataRow prow = new ProductsDB(ctx).select((int) r.getM2ORecord("promo_product_id").getID());
                                            if (prow != null) {
                                                // Rewards scale per whole qualifying block, and the
                                                // remainder is dropped. Example: qps_uom_qty 10,
                                                // quantity 25, promo_uom_qty 3 gives multiplier 2
                                                // and focqty 6.
                                                int multiplier = quantity / r.getInt("qps_uom_qty");
                                                int focuom = (int) r.getM2ORecord("promo_uom_id").getID();
                                                int focqty = multiplier * r.getInt("promo_uom_qty");
                                                // The free product is added as a sample line in the
                                                // promo unit, carrying the scheme id and the
                                                // purchased product's id as its parent.
                                                AddItemtoCart("sample", prow, unit_price, focuom, focqty, 0F, scheme_id, 0, row.getInt("id"), 0, row.getString("default_uom_name"), 0);
                                                popupWindow.dismiss();
                                            } else {
                                                Toast.makeText(ctx, "Invalid scheme reward product config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            }

                                        } else if (r.hasField("reward_type") && r.getString("reward_type").equalsIgnoreCase("discount") && r.hasField("margin")) {

                                            // Discount is a percent of the line value. Example:
                                            // price 50 × quantity 10 × margin 5 / 100 = 25.
                                            float disc = (unit_price * quantity * r.getFloat("margin")) / 100;
                                            AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0F, scheme_id, 0, 0, 0, row.getString("default_uom_name"), disc);
                                            popupWindow.dismiss();

                                        } else if (r.hasField("reward_type") && r.getString("reward_type").equalsIgnoreCase("amount") && r.hasField("reward_amount")) {

                                            // An amount reward is a flat discount, whatever the
                                            // quantity.
                                            float disc = r.getFloat("reward_amount");
                                            AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0F, scheme_id, 0, 0, 0, row.getString("default_uom_name"), disc);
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
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(ctx, "Scheme config error, Contact support team !!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Without a scheme, the stored per-unit discount is added back to the
                            // price, and the percent discount is passed separately.
                            AddItemtoCart(type, row, unit_price + unit_discount_value, current_selected_uom_id, quantity, discount_percent, 0, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);

                            // The sale counter is recorded only in the default unit, so the list
                            // shows it in one unit. Return, sample and replace counters are stored
                            // whatever the unit.
                            if (type.equalsIgnoreCase("normal") && current_selected_uom_id == Integer.parseInt(row.getM2ORecord("uom_id").getValue()))
                                row.put("sale_val", quantity);

                            if (type.equalsIgnoreCase("return"))
                                row.put("return_val", quantity);
                            else if (type.equalsIgnoreCase("sample"))
                                row.put("sample_val", quantity);
                            else if (type.equalsIgnoreCase("damaged"))
                                row.put("replace_val", quantity);

                            popupWindow.dismiss();
                        }

                        // Redraws the search results so the updated counters show.
                        if (IsSearchVisible() != View.GONE) {
                            if (mSearcListView != null) {
                                mSearcListView.invalidateViews();
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //set cancel button
        Button cancel = (Button) view.findViewById(R.id.cancelNumButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // The scheme picker stays hidden after setup and appears again only when normal mode is
        // tapped and schemes exist.
        layoutScheme.setVisibility(View.GONE);

        // The bundle must be set before the popup opens. With allowOnlyReturn it forces return
        // mode and hides the other modes.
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


        // A focusable popup lets its fields take keyboard input.
        popupWindow.setFocusable(true);
        // Dismissing clears the dim, releases the guard and refreshes the page, so all exit paths
        // go through dismiss().
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ((AppScope) new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(0);
                pickershown = false;
                RefreshPageData();
            }
        });

        ((AppScope) new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(220);

        // The show is posted to the drawer layout and runs after the current work on the main
        // thread. The keyboard is hidden before the popup appears.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }
}
