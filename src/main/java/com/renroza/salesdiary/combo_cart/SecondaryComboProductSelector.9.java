package com.renroza.salesdiary.combo_cart;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

/**
 * Fragment that shows combo variants in a popup list and totals the variant quantities that have
 * been entered.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    String comment;
    Callable<String> onDismissAction = null;
    Button dismiss;
    PopupWindow variantListPopup;
    private boolean popupShown = false;
    VariantsProductsAdapter variantsProductsAdapter = null;

    /**
     * Opens a full-screen popup listing orderLinesValuesList. On confirm, displayCart chooses
     * between opening the cart and refreshing this page.
     */
    private void showVariantsPopup(String ProdName, List<OEDataRow> orderLinesValuesList, boolean displayCart,  boolean uom) {
        // popupShown stays true until the confirm handler or the dismiss listener clears it, so a
        // second call while a popup is open only shows a toast.
        if(popupShown){
            Toast.makeText(mContext,"Oops!! Kindly exit and restart the application!!!",Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.variant_list_popup, null);


        RecyclerView viewAllDealsRecyclerView = popupView.findViewById(R.id.prod_var_recyclerview);
        LinearLayout confirmBtn = popupView.findViewById(R.id.prod_var_confirm_btn);

        // The last argument makes the popup focusable, so it takes key input and the back press.
        variantListPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true); // Initialize the popup instance

        variantsProductsAdapter = new VariantsProductsAdapter(ProdName, orderLinesValuesList, R.layout.variant_cart_product_list_item, mContext, true , uom);

        viewAllDealsRecyclerView.setAdapter(variantsProductsAdapter);

        viewAllDealsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Let the popup take focus and close on outside touches
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        // Set a click listener on the LinearLayout inside the popup to close it and continue
        confirmBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // The flag is cleared before dismiss() so that a later call can open the popup
                // again.
                popupShown = false;
                variantListPopup.dismiss();
                // Cart errors become a toast, so they do not escape the click handler. In the
                // other branch, failures are only printed.
                if(displayCart) {
                try {
                    DisplayCart(mContext , comment);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),"Error opening cart - Contact support team !!",Toast.LENGTH_SHORT).show();
                }
                }
                else{
                    try {
                        RefreshPageData();
                        onDismissAction.call();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                onDismissAction = null;
            }
        });

        // This runs on every way the popup closes: outside touch, back press and the confirm
        // handler's dismiss(). The flag is therefore always cleared and the page refreshed. The
        // keyboard is hidden because the focusable popup may have raised it.
        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
                hideKeyboardView(mContext);
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                }catch (Exception e){
                    e.printStackTrace();
                }
                onDismissAction = null;
            }
        });
        MainActivity main = new AppScope(mContext).main();
        // showAtLocation needs a view attached to a window, so showing is posted to run on the
        // drawer layout's next message-loop pass.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }
            /**
             * Sums sale_val × unit rate for rows with a positive sale_val and a lst_price, then
             * shows "<symbol> <total>(<qty> items)". For example, 2 × 50 + 3 × 40 gives 220 with 5
             * items.
             */
            private void updateVariantTotal(List<OEDataRow> orderLineValuesList, TextView variantPrice) {
            boolean isCardRateInstalled = ModulesConfig.IsInstalled("feature_card_rate", mContext);
            boolean isMrpDiscountInstalled = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
            double totalprice = 0;
            Double discprice = 0.0;
            int totalQty = 0;
            for (OEDataRow row : orderLineValuesList) {
                // Rows with a missing, zero or negative sale_val add nothing to the price or the
                // quantity.
                if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                    JSONObject attributeJSON = new JSONObject();


                    if (isCardRateInstalled) {
                        if (row.hasField("attribute_json")) {
                            // A bad attribute_json is caught here and does not stop the loop.
                            try {
                                attributeJSON = new JSONObject(row.getString("attribute_json"));
                                double cardrate;
                                if (row.hasField("updatedCardRate")) {
                                    cardrate = row.getDouble("updatedCardRate");
                                } else if (row.hasField("cardRate")) {
                                    cardrate = row.getDouble("cardRate");
                                }
                                if (attributeJSON.has("Unit Measure")) {
                                    double unitMeasure = attributeJSON.getDouble("Unit Measure");

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (row.hasField("lst_price")) {
                        double rate = row.getDouble("lst_price");
                        // With MRP discounts enabled, a row that carries mrp_discount is priced
                        // from mrp instead of lst_price.
                        if (isMrpDiscountInstalled) {
                            if (row.hasField("mrp_discount")) {
                                rate = row.getDouble("mrp");
                            }
                        }
                        // The rate is divided by the UOM's factor_inv. For example, 120 with
                        // factor_inv 12 gives 10 per unit. If the lookup throws, the rate stays
                        // undivided.
                        if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                            ProductUomDB uomORM;
                            ProductsDB productsdb;
                            OEDataRow uom;
                            try {
                                    productsdb = new ProductsDB(mContext);
                                OEDataRow uom_id = productsdb.select(row.getInt("id"));
                                if (uom_id.hasField("uom_id")) {
                                    uomORM = new ProductUomDB(mContext);

                                    uom = uomORM.select(uom_id.getM2ORecord("uom_id").getID());
                                    if (uom.hasField("factor_inv")) {
                                        rate = rate / (double) uom.getInt("factor_inv");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // mrp_discount is a percentage of the rate. Rate 10 at 5% gives a discount
                        // of 0.5, so 2 units add 19.0. A non-positive or unreadable discount
                        // counts as 0.
                        if (row.hasField("lst_price")) {
                            Double disc = 0.0;
                            if (isMrpDiscountInstalled) {
                                if (row.hasField("mrp_discount")) {
                                    try {
                                        if (row.getDouble("mrp_discount") > 0)
                                            disc = (row.getDouble("mrp_discount") * rate) / 100;
                                        else disc = 0.0;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        disc = 0.0;
                                    }
                                    totalprice += row.getInt("sale_val") * (rate - disc);
                                } else {
                                    totalprice += row.getInt("sale_val") * (rate);
                                }
                            } else {
                                if (row.hasField("mrp_discount")) {
                                    try {
                                        if (row.getDouble("mrp_discount") > 0)
                                            disc = (row.getDouble("mrp_discount") * rate) / 100;
                                        else disc = 0.0;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        disc = 0.0;
                                    }
                                    totalprice += row.getInt("sale_val") * (rate - disc);
                                } else {
                                    totalprice += row.getInt("sale_val") * (rate);

                                }

                            }
                        }
                        // Quantity is counted only for rows that have a lst_price, matching the
                        // rows that were priced.
                        totalQty += row.getInt("sale_val");
                    }
                }
                discprice = totalprice;
                // Only the total is rounded, through roundConfig on its string form. The item
                // count is shown as is.
                variantPrice.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + discprice) + "(" + totalQty +" items" + ")");
            }

        }
}
