package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tab fragment backing the secondary combo cart. It offers a retailer stock entry popup, a
 * discount popup that derives the unit price from a discount percentage, and a secondary-favorite
 * toggle. The pricing fields below carry state from one discount popup to the next.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    ComboCartObject cart;
    TextView product_discount;
    Button dismiss;
    EditText unitpriceTextView;
    EditText qtypicker;
    TextView totalTextView;
    double old_unit_price;
    private int beatplanid;
    private int current_selected_uom_id;
    private boolean unscheduled_visit = false;
    private int beatscheduleid = 0;
    private int retailer_id;
    private boolean feature_product_suggestion, updatePrice;
    float discount_percent = 0;
    Float unit_price = null;
    Double minValue = 0.0;
    Double maxValue = 0.0;
    float finalUnitPrice = 0;
    boolean unitPriceChanged = false;
    float unit_discount_value = 0.0f;
    ProductsFavoriteDB productsFavoriteDB;


    /**
     * Shows a full-screen popup for entering the retailer's current stock of one product. A null
     * row shows an alert and returns before anything is inflated.
     */
    public void ShowRetailerStockPickerPopup(final Context context, final OEDataRow row) throws Exception {
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }

        final ProductUomDB productUomDB = new ProductUomDB(getActivity());
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.distributor_stock_picker, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView productname = (TextView) popupView.findViewById(R.id.productname);
        final TextView quantity = (TextView) popupView.findViewById(R.id.quantity);
        final TextView Texts = (TextView) popupView.findViewById(R.id.productUom_textview);
        TextView currentstock = (TextView) popupView.findViewById(R.id.current_stock);

        productname.setText(row.getString("name") + " (" + row.getString("default_code") + ")");
        currentstock.setText(MathHelper.roundFloat(row.getFloat("stock_qty")).toString());

        Spinner UomSpinner = (Spinner) popupView.findViewById(R.id.product_uom_spn);

        final OEDataRow uom_data;

        // Stock is always entered in the product's default UOM
        UomSpinner.setVisibility(View.GONE);
        // Stock is always recorded in the product's own uom_id, so the saved uom_id and the
        // displayed UOM name come from the same record.
        uom_data = productUomDB.select(row.getM2ORecord("uom_id").getID());
        Texts.setText(uom_data.getString("name"));
        Texts.setVisibility(View.VISIBLE);


        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty or non-numeric quantity throws here. Any failure in this block, not
                    // only parsing, ends in the "Enter valid quantity" toast, and the popup stays
                    // open.
                    double qty = Double.valueOf(quantity.getText().toString());
                    OEValues values = new OEValues();
                    values.put("retailer_id", retailer_id);
                    values.put("product_id", row.getInt("id"));
                    values.put("quantity", qty);
                    values.put("stock_date", OEDate.getDate());
                    values.put("uom_id", row.getM2ORecord("uom_id").getID());

                    // The stock record is linked to a beat order activity only when a matching row
                    // with an id exists. Otherwise it is saved without activity_id.
                    OEDataRow main_activity = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext, retailer_id, beatplanid, beatscheduleid, false, unscheduled_visit));
                    if (main_activity != null && main_activity.hasField("id")) {
                        values.put("activity_id", main_activity.getInt("id"));
                    }

                    // The record is saved locally before any upload, so the entered stock is kept
                    // even if the sync below fails.
                    new RetailerProductStockDB(getActivity()).create(values);

                    // The in-memory row is updated directly so the list can show the new stock,
                    // UOM and date without re-reading the database.
                    row.put("stock_qty", qty);
                    row.put("stock_uom", uom_data.getString("name"));
                    row.put("stock_date", values.getString("stock_date"));
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                    // The upload runs in the background after the popup is gone. Any server error
                    // is rethrown as LogHandledExecption with a user-facing message. The second
                    // callable refreshes the page data.
                    BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Retailer Product Stock", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                RetailerProductStockService.uploadRetailerStockS(getActivity());
                            } catch (Exception excep) {
                                throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            RefreshPageData();
                            return null;
                        }
                    });
                } catch (Exception exc) {
                    Toast.makeText(getActivity(), "Enter valid quantity", Toast.LENGTH_LONG).show();
                }
            }
        });
        Button cancelButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        // The main frame is dimmed to alpha 220 while the popup is up. Every dismissal path must
        // set it back to 0.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // Showing the popup is deferred through the drawer layout's message queue instead of being
        // done inline.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Because the popup is focusable, it can also be dismissed without either button; this
        // listener clears the dimming in that case too.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }

    /**
     * Runs only when the suggestion feature flag is on. It sets qty_recommended to this partner's
     * average ordered quantity in this beat plan, converted with the UOM factor_inv. For example,
     * lines of 2 and 4 with factor_inv 12 give (24 + 48) / 2 = 36. Errors are only printed.
     */
    private void updateProductSuggestion(Context mContext, int partnerid, int beatid) {
        try {
            if (feature_product_suggestion) {
                new ProductsDB(mContext).ExecuteQuery("UPDATE  product_product  SET qty_recommended = " +
                        "(select avg(cast(sol.product_uom_qty as integer) * pu.factor_inv)  as quantity   from sale_order so   left join sale_order_line sol on sol.order_id = so.id left join product_uom pu on pu.id = sol.product_uom    where so.partner_id = " + partnerid + "  and so.beat_plan_id = " + beatid + " and product_product.id = sol.product_id   )  " +
                        " where exists (select (cast(avg(sol.product_uom_qty) as integer) * pu.factor_inv) " +
                        "as quantity   from sale_order so   left join sale_order_line sol on sol.order_id = so.id " +
                        "left join product_uom pu on pu.id = sol.product_uom where so.partner_id = " + partnerid + "   " +
                        "and so.beat_plan_id = " + beatid + " and product_product.id = sol.product_id  )");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * min and max are discount percentages, not prices. old_unit_price is the base that every
     * discount here is applied to.
     */
    private void ShowPriceDiscountPopup(double min, double max, OEDataRow row) throws Exception {
        final double min_value = min, max_value = max;
        updatePrice = false;
        View discountUnitPriceBox = null;
        final PopupWindow box;
        LayoutInflater inflaters = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        discountUnitPriceBox = inflaters.inflate(R.layout.popup_price_discount, null);
        // After an earlier update the base becomes the stored unit_price. Otherwise it is
        // lst_price, scaled to the selected UOM when that differs from the product's own. For
        // example, lst_price 10 with factor_inv 12 gives 120.
        if (unitPriceChanged) {
            old_unit_price = unit_price;
        } else {
            if (row.getM2ORecord("uom_id").getID() != current_selected_uom_id) {
                old_unit_price = new ProductUomDB(mContext).select(current_selected_uom_id).getDouble("factor_inv") * row.getDouble("lst_price");//Giving Price according to latest selected UOM if there are any,else giving normal price
            } else {
                old_unit_price = row.getDouble("lst_price");
            }
        }

        box = new PopupWindow(discountUnitPriceBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final EditText discount_text = (EditText) discountUnitPriceBox.findViewById(R.id.unit_price_discount);
        final EditText price_text = (EditText) discountUnitPriceBox.findViewById(R.id.unit_price);
        TextView minValueText = (TextView) discountUnitPriceBox.findViewById(R.id.minValue);
        TextView maxValueText = (TextView) discountUnitPriceBox.findViewById(R.id.maxValue);
        final TextView minPercentText = (TextView) discountUnitPriceBox.findViewById(R.id.minPercent);
        final TextView maxPercentText = (TextView) discountUnitPriceBox.findViewById(R.id.maxPercent);
        final PopupWindow discount_popupWindow = box;

        maxPercentText.setText("Max : " + max_value + " %");
        minPercentText.setText("Min : " + min_value + " %");
        // The "Max" price is the price at the largest discount. For example, base 120 with max 20
        // % shows 96.
        maxValueText.setText("Max : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - max_value) / 100))));
        // On first open with a positive minimum, the field is prefilled with extra_margin if
        // positive, or else with the minimum. updatePrice is set true so Update works without
        // typing.
        if ((discount_percent == 0) && (min_value > 0)) {

            updatePrice = true;
            if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                double extraMargin = row.getDouble("extra_margin");
                discount_text.setText(String.valueOf(extraMargin));
                price_text.setText("" + MathHelper.roundFloat((float) (old_unit_price * ((100 - extraMargin) / 100))));
                minValueText.setText("Min : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - min_value) / 100))));
            } else {
                discount_text.setText(String.valueOf(min_value));
                price_text.setText("" + MathHelper.roundFloat((float) (old_unit_price * ((100 - min_value) / 100))));
                minValueText.setText("Min : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - min_value) / 100))));
            }
        } else if (discount_percent > 0) {
            updatePrice = true;
            discount_text.setText(String.valueOf(discount_percent));
            price_text.setText("" + MathHelper.roundFloat((float) (old_unit_price * ((100 - discount_percent) / 100))));
            minValueText.setText("Min : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - discount_percent) / 100))));
        } else if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            double extraMargin = row.getDouble("extra_margin");
            discount_text.setText(String.valueOf(extraMargin));
            price_text.setText("" + MathHelper.roundFloat((float) (old_unit_price * ((100 - extraMargin) / 100))));
            minValueText.setText("Min : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - min_value) / 100))));
        } else {
            discount_text.setText(discount_percent + "");
            price_text.setText("" + MathHelper.roundFloat((float) old_unit_price));
            minValueText.setText("Min : " + MathHelper.roundFloat((float) old_unit_price));
        }
        // The price cannot be typed; it only follows from the discount field.
        price_text.setEnabled(false);
        discount_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // An empty, out-of-range or unparseable discount resets the shown price to the
                    // base and blocks Update. Both bounds are inclusive. For example, base 120
                    // with 10 entered shows 108.
                    if (!editable.toString().equalsIgnoreCase("")) {
                        Float entered_text = Float.parseFloat(editable.toString());
                        if (entered_text >= min_value && entered_text <= max_value) {
                            price_text.setText("" + MathHelper.roundFloat((float) ((100 - entered_text) / 100) * (float) old_unit_price));
                            updatePrice = true;
                        } else {
                            updatePrice = false;
                            price_text.setText("" + MathHelper.roundFloat((float) old_unit_price));
                        }
                    } else {
                        updatePrice = false;
                        price_text.setText("" + MathHelper.roundFloat((float) old_unit_price));
                    }
                } catch (Exception e) {
                    updatePrice = false;
                    e.printStackTrace();
                    Toast.makeText(mContext, "Kindly enter valid discount", Toast.LENGTH_SHORT).show();
                }
            }
        });

        /**
         * Update unit price functionality
         */
        Button btn_update = (Button) discountUnitPriceBox.findViewById(R.id.btn_update);
        btn_update.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                try {
                    if (updatePrice) {
                        // Both fields are read back as shown, so the saved price is the rounded
                        // figure the user saw.
                        finalUnitPrice = Float.parseFloat(price_text.getText().toString());
                        discount_percent = Float.parseFloat(discount_text.getText().toString());
                        product_discount.setText(MathHelper.roundConfig(discount_percent + "") + "%");
                        unit_discount_value = (float) (old_unit_price - unit_price);
                        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                            try {
                                unitpriceTextView.setTag("code");
                                unitpriceTextView.setTag(null);
                                // The quantity is parsed as an integer. A decimal or invalid
                                // quantity throws here, is printed, and leaves the total unchanged
                                // while the price update still goes through. For example, 3 × 108
                                // gives 324.00.
                                totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                        // From now on the next popup uses unit_price as its base instead of
                        // lst_price.
                        unitPriceChanged = true;
                        discount_popupWindow.dismiss();
                    } else {
                        // updatePrice is false after any invalid or empty discount, so only the
                        // range hint is shown.
                        Toast.makeText(mContext, "Minimum Discount is " + min_value + " Maximum Discount is " + max_value, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Kindly enter valid price", Toast.LENGTH_SHORT).show();
                }
            }
        });

        /**
         * Cancel update unit price functionality
         */

        Button btn_cancel = (Button) discountUnitPriceBox.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                discount_popupWindow.dismiss();
            }
        });

        discount_popupWindow.setFocusable(true);
        discount_popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * Returns only the cart rows whose type is "normal", in any letter case. Rows without a type
     * are skipped. On an exception, the rows collected so far are returned.
     */
    private List<OEDataRow> GetParentProducts() {
        List<OEDataRow> productList = new ArrayList<>();
        try {
            for (OEDataRow row : cart.cartItemList) {
                if (row.hasField("type") && row.getString("type").equalsIgnoreCase("normal"))
                    productList.add(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return productList;
    }

    /**
     * Toggles is_secondary_favorite after a confirmation dialog. The row and the icon change only
     * after the database write succeeds.
     */
    private void addToFavorite(OEDataRow row, ImageView fav_icon) {

        if (row.getBoolean("is_secondary_favorite")) {
            BaseFragment.ShowAlertDialog(getActivity(), "Remove from Favorites!!", "Are you sure remove this product from favorites?", "Remove",
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                OEValues values = new OEValues();
                                values.put("is_secondary_favorite", false);
                                // Removal updates the first favorite record for this product. If
                                // none exists, get(0) throws, the error is printed and nothing
                                // changes.
                                List<OEDataRow> cust_records = productsFavoriteDB.selectRaw("product_id=" + row.getInt("id"));
                                productsFavoriteDB.update(values, cust_records.get(0).getInt("id").intValue(), null);
                                fav_icon.setImageResource(R.drawable.ic_001_heart_outline);
                                row.put("is_secondary_favorite", false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The dialog closes whether or not the write succeeded.
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }, "Cancel", null);
        } else {
            BaseFragment.ShowAlertDialog(getActivity(), "Add to Favorites!!", "Are you sure add this product to favorites?", "Add",
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                OEValues values = new OEValues();
                                values.put("is_secondary_favorite", true);

                                List<OEDataRow> cust_records = productsFavoriteDB.selectRaw("product_id=" + row.getInt("id"));

                                // With no record yet, one is created with only the secondary flag
                                // set. An existing record gets only its secondary flag changed, so
                                // the primary and tertiary flags are kept.
                                if (cust_records.size() == 0) {
                                    OEValues values_save = new OEValues();
                                    values_save.put("product_id", row.getInt("id"));
                                    values_save.put("is_primary_favorite", false);
                                    values_save.put("is_secondary_favorite", true);
                                    values_save.put("is_tertiary_favorite", false);
                                    productsFavoriteDB.create(values_save);
                                } else {
                                    productsFavoriteDB.update(values, cust_records.get(0).getInt("id").intValue(), null);
                                }
                                row.put("is_secondary_favorite", true);
                                fav_icon.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }, "Cancel", null);
        }
    }

}
