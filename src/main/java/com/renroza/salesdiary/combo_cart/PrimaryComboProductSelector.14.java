package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;

/**
 * Fragment that chooses primary products for the shared ComboCartObject. It manages the catalog
 * popup, the discount popup and the supplier territory choice.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {
    Button addToCart;
    ComboCartObject cart;
    private PopupWindow catalogPopUpWindow;
    private int current_selected_uom_id;
    private int customer_territory_id;
    Button dismiss;
    ImageView emptyView;
    CircleIndicator indicator;
    ViewPager mPager;
    Button next;
    double old_unit_price;
    TextView productCode;
    WebView productDesc;
    TextView productName;
    TextView productPrice;
    TextView productUnit;
    TextView product_discount;
    ProductsFavoriteDB productsFavoriteDB;
    EditText qtypicker;
    private int supplier_territory_id;
    TextView totalTextView;
    EditText unitpriceTextView;
    private boolean updatePrice;
    Double minValue;
    /**
     * minValue and maxValue both start at 0.0 through this chained assignment.
     */
    Double maxValue = minValue = 0.0;
    private boolean popupShown = false;
    Callable<String> onDismissAction = null;
    float discount_percent = 0.0f;
    double unit_discount_value = 0.0d;
    Float unit_price = null;
    float finalUnitPrice = 0.0f;
    boolean unitPriceChanged = false;
    private int supplier_id = 0;
    private int catalogeShowingProductID = 0;

    /**
     * Lets the user set a discount percent between minValue and maxValue. The unit price is
     * derived from that percent. Update stores finalUnitPrice and discount_percent and refreshes
     * the total.
     */
    private void ShowPriceDiscountPopup(double minValue, double maxValue, OEDataRow row) throws Exception {
        // Cleared first so that Update refuses to apply until one of the branches below, or the
        // discount watcher, finds an acceptable discount.
        this.updatePrice = false;
        final double min = minValue;
        final double max = maxValue;
        View dropdown = ((LayoutInflater) this.mContext.getSystemService("layout_inflater")).inflate(R.layout.popup_price_discount, null);
        final double oldUnitPrice;
        // The base price has three sources. After an accepted update it is unit_price. If the
        // selected unit differs from the product's own unit_id, lst_price is scaled by that unit's
        // factor_inv; for example, lst_price 10 with factor_inv 12 gives 120. Otherwise lst_price
        // is used as it stands.
        if (this.unitPriceChanged) {
            oldUnitPrice = (double) this.unit_price.floatValue();
        } else if (row.getM2ORecord("uom_id").getID() != this.current_selected_uom_id) {
            oldUnitPrice = new ProductUomDB(this.mContext).select(this.current_selected_uom_id).getDouble("factor_inv") * row.getDouble("lst_price");
        } else {
            oldUnitPrice = row.getDouble("lst_price");
        }
        this.old_unit_price = oldUnitPrice;
        // -1 makes the popup match its parent in both width and height.
        PopupWindow discount_popupWindow = new PopupWindow(dropdown, -1, -1);
        final EditText discount_text = (EditText) dropdown.findViewById(R.id.unit_price_discount);
        final EditText price_text = (EditText) dropdown.findViewById(R.id.unit_price);
        TextView minValueEditText = (TextView) dropdown.findViewById(R.id.minValue);
        TextView maxValueEditText = (TextView) dropdown.findViewById(R.id.maxValue);
        TextView minPercent = (TextView) dropdown.findViewById(R.id.minPercent);
        TextView maxPercent = (TextView) dropdown.findViewById(R.id.maxPercent);
        maxPercent.setText(new StringBuilder().append("Max : ").append(maxValue).append(" %").toString());
        minPercent.setText(new StringBuilder().append("Min : ").append(minValue).append(" %").toString());
        // Shows the lowest reachable price. For example, a 20% maximum on a base of 50 gives 40.
        maxValueEditText.setText(new StringBuilder().append("Max : ").append(MathHelper.roundFloat((float) (((100.0d - maxValue) / 100.0d) * oldUnitPrice))).toString());
        float temp_discount_percent = this.discount_percent;
        // A discount of zero with a positive minimum means no discount has been chosen yet. The
        // field is prefilled with extra_margin when the row has one above zero, otherwise with the
        // minimum. updatePrice is set so Update works without any edit.
        if (temp_discount_percent == 0.0f && minValue > 0.0d) {
            this.updatePrice = true;
            if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0.0d) {
                double extra_margin = row.getDouble("extra_margin");
                discount_text.setText(String.valueOf(extra_margin));
                // Price after the extra margin. For example, extra_margin 5 on a base of 200 gives
                // 190.
                price_text.setText(String.valueOf(MathHelper.roundFloat((float) (((100.0d - extra_margin) / 100.0d) * oldUnitPrice))));
                minValueEditText.setText(new StringBuilder().append("Min : ").append(MathHelper.roundFloat((float) (((100.0d - minValue) / 100.0d) * oldUnitPrice))).toString());
            } else {
                discount_text.setText(String.valueOf(minValue));
                double minFactor = (100.0d - minValue) / 100.0d;
                price_text.setText(String.valueOf(MathHelper.roundFloat((float) (oldUnitPrice * minFactor))));
                minValueEditText.setText(new StringBuilder().append("Min : ").append(MathHelper.roundFloat((float) (minFactor * oldUnitPrice))).toString());
            }
        } else if (temp_discount_percent > 0.0f) {
            this.updatePrice = true;
            discount_text.setText(String.valueOf(temp_discount_percent));
            price_text.setText(String.valueOf(MathHelper.roundFloat((float) (((double) ((100.0f - this.discount_percent) / 100.0f)) * oldUnitPrice))));
            minValueEditText.setText(new StringBuilder().append("Min : ").append(MathHelper.roundFloat((float) (((double) ((100.0f - this.discount_percent) / 100.0f)) * oldUnitPrice))).toString());
        } else {
            if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0.0d) {
                double extra_margin2 = row.getDouble("extra_margin");
                discount_text.setText(String.valueOf(extra_margin2));
                price_text.setText(String.valueOf(MathHelper.roundFloat((float) (((100.0d - extra_margin2) / 100.0d) * oldUnitPrice))));
                minValueEditText.setText(new StringBuilder().append("Min : ").append(MathHelper.roundFloat((float) (((100.0d - minValue) / 100.0d) * oldUnitPrice))).toString());
            } else {
                discount_text.setText(String.valueOf(this.discount_percent));
                price_text.setText(String.valueOf(MathHelper.roundFloat((float) oldUnitPrice)));
                minValueEditText.setText(new StringBuilder().append("Min : ").append(MathHelper.roundFloat((float) oldUnitPrice)).toString());
            }
        }
        // The price field is read-only because it is always derived from the discount field.
        price_text.setEnabled(false);
        final PopupWindow popupWindow = discount_popupWindow;
        discount_text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                try {
                    String text = s.toString();
                    // An emptied field resets the shown price to the base price and blocks Update.
                    if (text.equalsIgnoreCase("")) {
                        PrimaryComboProductSelector.this.updatePrice = false;
                        price_text.setText(String.valueOf(MathHelper.roundFloat((float) PrimaryComboProductSelector.this.old_unit_price)));
                        return;
                    }
                    Float dicounted_percent = Float.valueOf(Float.parseFloat(text));
                    // The range is inclusive at both ends. A value outside it shows the
                    // undiscounted price and blocks Update. Text that does not parse goes to the
                    // catch and blocks Update as well.
                    if (dicounted_percent.floatValue() >= min && dicounted_percent.floatValue() <= max) {
                        price_text.setText(String.valueOf(MathHelper.roundFloat(((100.0f - dicounted_percent.floatValue()) / 100.0f) * ((float) PrimaryComboProductSelector.this.old_unit_price))));
                        PrimaryComboProductSelector.this.updatePrice = true;
                    } else {
                        PrimaryComboProductSelector.this.updatePrice = false;
                        price_text.setText(String.valueOf(MathHelper.roundFloat((float) PrimaryComboProductSelector.this.old_unit_price)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PrimaryComboProductSelector.this.updatePrice = false;
                    Toast.makeText(PrimaryComboProductSelector.this.mContext, "Kindly enter valid discount", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((Button) dropdown.findViewById(R.id.btn_update)).setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) throws Exception {
                try {
                    if (PrimaryComboProductSelector.this.updatePrice) {
                        // Stores the price as displayed, which is the rounded value, not the exact
                        // product of discount and base.
                        PrimaryComboProductSelector.this.finalUnitPrice = Float.parseFloat(price_text.getText().toString());
                        PrimaryComboProductSelector.this.discount_percent = Float.parseFloat(discount_text.getText().toString());
                        PrimaryComboProductSelector.this.product_discount.setText(new StringBuilder().append(MathHelper.roundConfig(new StringBuilder().append("").append(PrimaryComboProductSelector.this.discount_percent).toString())).append("%").toString());
                        PrimaryComboProductSelector.this.unit_discount_value = (float) (PrimaryComboProductSelector.this.old_unit_price - ((double) PrimaryComboProductSelector.this.unit_price.floatValue()));
                        if (!PrimaryComboProductSelector.this.qtypicker.getText().toString().equalsIgnoreCase("")) {
                            try {
                                PrimaryComboProductSelector.this.unitpriceTextView.setTag("code");
                                PrimaryComboProductSelector.this.unitpriceTextView.setTag(null);
                                // Total is quantity times final price, rounded to 2 places. For
                                // example, 3 x 12.5 gives 37.5. The quantity must parse as an
                                // integer. If it does not, only the total is left unchanged and
                                // the popup still closes.
                                PrimaryComboProductSelector.this.totalTextView.setText(new StringBuilder().append(MainActivity.currency_symbol).append(" ").append(MathHelper.round(((float) Integer.parseInt(PrimaryComboProductSelector.this.qtypicker.getText().toString())) * PrimaryComboProductSelector.this.finalUnitPrice, 2)).toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // From now on, reopening this popup takes its base price from unit_price
                        // instead of recomputing it from lst_price.
                        PrimaryComboProductSelector.this.unitPriceChanged = true;
                        popupWindow.dismiss();
                    } else {
                        Toast.makeText(PrimaryComboProductSelector.this.mContext, new StringBuilder().append("Minimum Discount is ").append(min).append(" Maximum Discount is ").append(max).toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Toast.makeText(PrimaryComboProductSelector.this.mContext, "Kindly enter valid price", Toast.LENGTH_SHORT).show();
                }
            }
        });
        final PopupWindow popupWindow2 = discount_popupWindow;
        ((Button) dropdown.findViewById(R.id.btn_cancel)).setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) throws Exception {
                popupWindow2.dismiss();
            }
        });
        // The popup must be focusable so its EditText can take keyboard input.
        discount_popupWindow.setFocusable(true);
        // Gravity 17 centres the popup on the drawer layout.
        discount_popupWindow.showAtLocation(new AppScope(this.mContext).main().mDrawerLayout, 17, 0, 0);
    }

    /**
     * Collects the cart rows whose type is "normal", compared without regard to case. Rows lacking
     * the field are skipped. An error stops the scan and returns whatever was gathered so far.
     */
    private List<OEDataRow> GetParentProducts() {
        List<OEDataRow> parents = new ArrayList();
        try {
            for (OEDataRow row : this.cart.cartItemList) {
                if (row.hasField("type") && row.getString("type").equalsIgnoreCase("normal")) {
                    parents.add(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parents;
    }

    // Returns true only when the supplier has no active territory.
    public boolean setSupplierTerriory() throws Exception {
        final List<SpinnerObject> territories = new ArrayList();
        // The rt.active filter drops rows with no matching territory, so the left join acts as an
        // inner join. Only territories stored with active = 'true' count, and each territory is
        // listed once for the supplier.
        Cursor cursor = new TerritoryProductDB(getActivity()).RawQuery("select distinct territory_id, rt.name from territory_product tp left join res_territory rt on rt.id = tp.territory_id where rt.active = 'true' and tp.distributor_id = " + this.supplier_id);
        if (cursor.moveToFirst()) {
            do {
                territories.add(new SpinnerObject(Integer.valueOf(cursor.getInt(0)), cursor.getString(1)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // With several territories, the user chooses in a popup and loading waits for that choice;
        // the method returns false. With exactly one, it is applied and loading starts at once.
        // With none, it returns true, which callers treat as a need to sync.
        if (territories.size() > 1) {
            supplierTerritoryPickerPopup(this.mContext, territories);
        } else {
            if (territories.size() != 1) {
                return true;
            }
            this.cart.supplier_territory_id = ((Integer) ((SpinnerObject) territories.get(0)).getId()).intValue();
            LoadDataAndSetupTabs();
        }
        return false;
    }

    private void getSupplierTerritory(final Context mContext, final int supplier_id, final int customer_id) throws Exception {
        if (ModulesConfig.IsInstalled("module_territory_product", mContext)) {
            // This call may already start loading, or open the territory picker, before the sync
            // checks below run.
            boolean sync_supplier_territory = setSupplierTerriory();
            TerritoryProductDB territoryProductDB = new TerritoryProductDB(mContext);
            List customerRows;
            // A customer needs a sync only when its id is positive and no territory_product rows
            // are stored for it. A null result from selectRaw counts as no sync.
            final boolean sync_customer = customer_id > 0 && (customerRows = territoryProductDB.selectRaw("distributor_id=" + customer_id)) != null && customerRows.size() == 0;
            List supplierRows;
            boolean sync_supplier = supplier_id > 0 && (supplierRows = territoryProductDB.selectRaw(new StringBuilder().append("distributor_id=").append(supplier_id).toString())) != null && supplierRows.size() == 0;
            if (sync_supplier || sync_customer || sync_supplier_territory) {
                // With this feature installed, nothing is downloaded. The user is told to sync by
                // other means.
                if (ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                    BaseFragment.ShowAlertDialog(mContext, "Product Load Failed!!", "Try performing Master Sync or contact Support Team!!");
                } else {
                    final boolean finalSync_supplier_territory = sync_supplier_territory;
                    final boolean finalSync_supplier = sync_supplier;
                    BaseFragment.PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                        public String call() throws Exception {
                            // This list is empty when only the supplier territory needs a sync.
                            // Products are still downloaded in batch either way.
                            List<Object> downloading_distributors = new ArrayList();
                            if (finalSync_supplier) {
                                downloading_distributors.add(Integer.valueOf(supplier_id));
                            }
                            if (sync_customer) {
                                downloading_distributors.add(Integer.valueOf(customer_id));
                            }
                            TerritoryProductDB.DownloadDistributorTerritoryProducts(PrimaryComboProductSelector.this.getActivity(), downloading_distributors);
                            ProductsDB.DownloadProductsInBatch(PrimaryComboProductSelector.this.getActivity());
                            return null;
                        }
                    }, new Callable<String>() {
                        public String call() throws Exception {
                            // After the download, the customer's first distributor territory
                            // becomes the cart territory, if the customer has any.
                            if (sync_customer) {
                                List distributor_territories = ResTerritoryDB.getDistributorTerritories(mContext, customer_id);
                                if (distributor_territories.size() > 0) {
                                    PrimaryComboProductSelector.this.cart.territory_id = ((Integer) ((SpinnerObject) distributor_territories.get(0)).getId()).intValue();
                                    PrimaryComboProductSelector.this.customer_territory_id = ((Integer) ((SpinnerObject) distributor_territories.get(0)).getId()).intValue();
                                }
                            }
                            // The lookup is retried now that rows may exist. It can open the
                            // picker again or start loading.
                            if (finalSync_supplier_territory) {
                                PrimaryComboProductSelector.this.setSupplierTerriory();
                            }
                            PrimaryComboProductSelector.this.RefreshFullPage();
                            return null;
                        }
                    });
                }
            }
        } else {
            // Without the territory module, tabs load with no territory filter.
            super.LoadDataAndSetupTabs();
        }
    }

    private void supplierTerritoryPickerPopup(Context mContext, List<SpinnerObject> territories) throws Exception {
        View productDetailPopup = ((LayoutInflater) mContext.getSystemService("layout_inflater")).inflate(R.layout.territory_selector_popup, null);
        // -2 wraps the popup to its content size.
        final PopupWindow popupWindow = new PopupWindow(productDetailPopup, -2, -2);
        final Spinner territory_spn = (Spinner) productDetailPopup.findViewById(R.id.spn_territory);
        territory_spn.setVisibility(View.VISIBLE);
        List<SpinnerObject> tempSpinnerList = new ArrayList(territories);
        territory_spn.setAdapter(new ArrayAdapter(this.mContext, R.layout.spinner_item_bold, tempSpinnerList));
        ((Button) productDetailPopup.findViewById(R.id.okNumButton)).setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                try {
                    // Cancel below applies the same choice as OK, so closing the picker by either
                    // button always leaves a territory set and tabs loading.
                    PrimaryComboProductSelector.this.cart.supplier_territory_id = ((Integer) ((SpinnerObject) territory_spn.getSelectedItem()).getId()).intValue();
                    PrimaryComboProductSelector.this.LoadDataAndSetupTabs();
                    // Removes the dim overlay that was applied before the picker was shown.
                    new AppScope(PrimaryComboProductSelector.this.getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Also clears the overlay when the popup closes by any other path.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                new AppScope(PrimaryComboProductSelector.this.mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        ((Button) productDetailPopup.findViewById(R.id.cancelNumButton)).setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                try {
                    PrimaryComboProductSelector.this.cart.supplier_territory_id = ((Integer) ((SpinnerObject) territory_spn.getSelectedItem()).getId()).intValue();
                    PrimaryComboProductSelector.this.LoadDataAndSetupTabs();
                    new AppScope(PrimaryComboProductSelector.this.getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        // Dims the main frame at alpha 220 of 255 while the picker is open.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's queue, so it runs after the current call
        // returns.
        this.scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                // Gravity 16 centres the popup vertically only.
                popupWindow.showAtLocation(PrimaryComboProductSelector.this.scope.main().mDrawerLayout, 16, 0, 0);
            }
        });
    }

    /**
     * Toggles is_primary_favorite for the product, asking the user first. The in-memory row is
     * updated as well, so the next tap takes the opposite branch.
     */
    private void addToFavorite(final OEDataRow row, final ImageView favIcon) {
        if (row.getBoolean("is_primary_favorite")) {
            BaseFragment.ShowAlertDialog(getActivity(), "Remove from Favorites!!", "Are you sure remove this product from favorites?", "Remove", new SweetAlertDialog.OnSweetClickListener() {
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    try {
                        OEValues favouriteValues = new OEValues();
                        favouriteValues.put("is_primary_favorite", false);
                        List<OEDataRow> favouriteRows = PrimaryComboProductSelector.this.productsFavoriteDB.selectRaw("product_id=" + row.getInt("id"));
                        // Removal assumes a favorite row already exists. If none does, the
                        // exception is logged and the dialog still closes.
                        PrimaryComboProductSelector.this.productsFavoriteDB.update(favouriteValues, favouriteRows.get(0).getInt("id").intValue(), null);
                        favIcon.setImageResource(R.drawable.ic_001_heart_outline);
                        row.put("is_primary_favorite", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sweetAlertDialog.dismissWithAnimation();
                }
            }, "Cancel", null);
        } else {
            BaseFragment.ShowAlertDialog(getActivity(), "Add to Favorites!!", "Are you sure add this product to favorites?", "Add", new SweetAlertDialog.OnSweetClickListener() {
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    try {
                        OEValues favoriteValues = new OEValues();
                        favoriteValues.put("is_primary_favorite", true);
                        List<OEDataRow> favoriteRows = PrimaryComboProductSelector.this.productsFavoriteDB.selectRaw("product_id=" + row.getInt("id"));
                        // A new favorite row is created with only the primary flag set. An
                        // existing row gets only its primary flag updated, and its other flags are
                        // kept.
                        if (favoriteRows.size() == 0) {
                            OEValues values = new OEValues();
                            values.put("product_id", row.getInt("id"));
                            values.put("is_primary_favorite", true);
                            values.put("is_secondary_favorite", false);
                            values.put("is_tertiary_favorite", false);
                            PrimaryComboProductSelector.this.productsFavoriteDB.create(values);
                        } else {
                            PrimaryComboProductSelector.this.productsFavoriteDB.update(favoriteValues, favoriteRows.get(0).getInt("id").intValue(), null);
                        }
                        row.put("is_primary_favorite", true);
                        favIcon.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sweetAlertDialog.dismissWithAnimation();
                }
            }, "Cancel", null);
        }
    }

    public void showCatalogPopup(Bundle savedInstanceState) {
        // Only one catalog popup may be open at a time. The flag is cleared in the dismiss
        // listener below.
        if (this.popupShown) {
            Toast.makeText(this.mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.popupShown = true;
        this.cart = ComboCartObject.getInstance();
        this.mView = ((LayoutInflater) this.mContext.getSystemService("layout_inflater")).inflate(R.layout.catalog_popup, null);
        this.catalogPopUpWindow = new PopupWindow(this.mView, -1, -1, true);
        this.mPager = (ViewPager) this.mView.findViewById(R.id.pager);
        this.catalogPopUpWindow.setOutsideTouchable(true);
        this.catalogPopUpWindow.setFocusable(true);
        this.productDesc = (WebView) this.mView.findViewById(R.id.productDesc);
        this.productName = (TextView) this.mView.findViewById(R.id.productName);
        this.productCode = (TextView) this.mView.findViewById(R.id.productCode);
        this.productPrice = (TextView) this.mView.findViewById(R.id.productPrice);
        this.productUnit = (TextView) this.mView.findViewById(R.id.productUnit);
        this.next = (Button) this.mView.findViewById(R.id.next);
        this.dismiss = (Button) this.mView.findViewById(R.id.dismiss);
        this.addToCart = (Button) this.mView.findViewById(R.id.addTocart);
        this.emptyView = (ImageView) this.mView.findViewById(R.id.emptyView);
        dataCall(savedInstanceState, this.mContext);
        this.indicator = (CircleIndicator) this.mView.findViewById(R.id.indicator);
        this.catalogPopUpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                PrimaryComboProductSelector.this.popupShown = false;
                PrimaryComboProductSelector.this.catalogPopUpWindow.dismiss();
                if (PrimaryComboProductSelector.this.onDismissAction != null) {
                    try {
                        // The dismiss action runs at most once. It is cleared afterwards even if
                        // it throws.
                        PrimaryComboProductSelector.this.onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PrimaryComboProductSelector.this.onDismissAction = null;
                }
            }
        });
        this.addToCart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    OEDataRow selectedRecord = new OEDataRow();
                    // A linear scan in which the last matching id wins. If no id matches, an empty
                    // row is passed to the picker.
                    for (OEDataRow record : PrimaryComboProductSelector.this.mOriginalDataList) {
                        if (record.getInt("id").intValue() == PrimaryComboProductSelector.this.catalogeShowingProductID) {
                            selectedRecord = record;
                        }
                    }
                    PrimaryComboProductSelector.this.ShowItemPickerPopup(PrimaryComboProductSelector.this.getActivity(), selectedRecord);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.dismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PrimaryComboProductSelector.this.catalogPopUpWindow.dismiss();
            }
        });
        final MainActivity main = new AppScope(this.mContext).main();
        // Posted for the same reason as the territory picker: the popup is shown after this call
        // returns.
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                PrimaryComboProductSelector.this.catalogPopUpWindow.showAtLocation(main.mDrawerLayout, 17, 0, 0);
            }
        });
    }
}
