package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;

public class POComboProductSelector extends BaseTabLayoutFragment {
    TextView product_discount;

    EditText qtypicker;
    EditText unitpriceTextView;
    TextView totalTextView;

    /**
     * True only while the discount shown in the popup is accepted. Update refuses to apply
     * anything otherwise.
     */
    private boolean updatePrice;

    // Price discount popup
    Double minValue = 0.0, maxValue = 0.0;
    float discount_percent = 0;

    // Final Unit Price
    float finalUnitPrice = 0;
    boolean unitPriceChanged = false;
    Float unit_price = null;
    double old_unit_price;

    /**
     * Guards against opening a second catalog popup before the first is dismissed.
     */
    private boolean popupShown = false;
    POCartObject cart;
    Callable<String> onDismissAction = null;

    // Catalog Popup
    List<OEDataRow> catelogList;
    private PopupWindow catalogPopUpWindow;
    ViewPager mPager;
    CircleIndicator indicator;
    TextView productDesc, productName, productCode, productPrice, productUnit;
    Button next, dismiss, addToCart;
    CatalogImageAdapter adapter;
    ImageView emptyView;
    int currentPage = 0;
    int NUM_PAGES = 0;

    private boolean feature_product_suggestion, dismissCheck;
    private int current_selected_uom_id;

    float unit_discount_value = 0;

    ProductsFavoriteDB productsFavoriteDB;
    private void ShowPriceDiscountPopup(final double min_margin, final double max_margin, final OEDataRow product_temp) throws Exception {
        // b is the percent of the base price left at the largest discount, so the Max label shows
        // the lowest allowed price. With a base of 200 and max_margin 15, b is 85 and the label
        // reads 170.
        final Double b = 100.0 - max_margin;

        this.updatePrice = false;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.popup_price_discount, null);

        // Once a discount has been applied, the popup starts from unit_price rather than the list
        // price. Otherwise the list price is scaled into the UoM currently picked. With lst_price
        // 10 and a factor_inv of 12, the base is 120.
        if (unitPriceChanged) {
            old_unit_price = unit_price;
        } else {
            int prod_uom_id = product_temp.getM2ORecord("uom_id").getID();
            if (prod_uom_id != this.current_selected_uom_id) {
                double factor_inv = (double) new ProductUomDB(mContext).select(this.current_selected_uom_id).getDouble("factor_inv");
                old_unit_price = product_temp.getDouble("lst_price") * factor_inv;
            } else {
                old_unit_price = product_temp.getDouble("lst_price");
            }
        }
        final PopupWindow discount_popupWindow = new PopupWindow(
                customView,LinearLayout.LayoutParams.MATCH_PARENT,  // Width of popup window
                LinearLayout.LayoutParams.MATCH_PARENT);

        final EditText discount_text = (EditText) customView.findViewById(R.id.unit_price_discount);
        final EditText price_text = (EditText) customView.findViewById(R.id.unit_price);

        TextView minValueText = (TextView) customView.findViewById(R.id.minValue);
        TextView maxValueText = (TextView) customView.findViewById(R.id.maxValue);
        TextView minPercentText = (TextView) customView.findViewById(R.id.minPercent);
        TextView maxPercentText = (TextView) customView.findViewById(R.id.maxPercent);
        maxPercentText.setText("Max : " + max_margin + " %");
        minPercentText.setText("Min : " + min_margin + " %");
        maxValueText.setText("Max : " + MathHelper.roundFloat((float) (old_unit_price * (b / 100))));
        // On the first open, when a minimum margin exists, the field is prefilled with the
        // product's extra_margin if it is positive, else with min_margin. updatePrice is set so
        // Update works without any typing. In the extra_margin case the Min label is still worked
        // out from min_margin.
        if (discount_percent == 0 && min_margin > 0.0) {
            this.updatePrice = true; //setting default
            if (product_temp.hasField("extra_margin") && product_temp.getDouble("extra_margin") > 0.0) {
                double margin = product_temp.getDouble("extra_margin");
                discount_text.setText(String.valueOf(margin));
                price_text.setText("" + MathHelper.roundFloat((float) (((100 - margin) / 100) * old_unit_price)));
                minValueText.setText("Min : " + MathHelper.roundFloat((float) (((100 - min_margin) / 100) * old_unit_price)));
            }else {
                discount_text.setText(String.valueOf(min_margin));
                double price = (100.0 - min_margin) / 100.0;
                price_text.setText("" + MathHelper.roundFloat((float) (price * old_unit_price)));
                minValueText.setText("Min : " + MathHelper.roundFloat((float) (price * old_unit_price)));
            }
        } else {
            // A discount applied earlier is shown again. Here the Min label shows the price at
            // that discount, not at min_margin.
            if (discount_percent > 0) {
                this.updatePrice = true;
                discount_text.setText(String.valueOf(discount_percent));
                price_text.setText("" + MathHelper.roundFloat((float) (((100 - discount_percent) / 100) * old_unit_price)));
                minValueText.setText("Min : " + MathHelper.roundFloat((float) (((100 - discount_percent) / 100) * old_unit_price)));
            } else {
                // In both branches below, updatePrice stays false from the start of the method.
                // Update only shows the min/max toast until the discount field is edited.
                if (product_temp.hasField("extra_margin") && product_temp.getDouble("extra_margin") > 0.0) {
                    double margin = product_temp.getDouble("extra_margin");
                    discount_text.setText(String.valueOf(margin));
                    price_text.setText("" + MathHelper.roundFloat((float) (((100 - margin) / 100) * old_unit_price)));
                    minValueText.setText("Min : " + MathHelper.roundFloat((float) (((100 - min_margin) / 100) * old_unit_price)));
                }else {
                    discount_text.setText(discount_percent + "");
                    price_text.setText("" + MathHelper.roundFloat((float) old_unit_price));
                    minValueText.setText("Min : " + MathHelper.roundFloat((float) old_unit_price));
                }
            }
        }

        // The price can't be typed; it is always derived from the discount field.
        price_text.setEnabled(false);
        discount_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {

                    if (!editable.toString().equalsIgnoreCase("")) {
                        Float discount = Float.parseFloat(editable.toString());

                        // The range is inclusive at both ends. Inside it, a discount of 10 on a
                        // base of 200 gives 180. Outside it, or when the field is empty, the list
                        // price is shown and Update is blocked.
                        if (discount >= min_margin && discount <= max_margin) {
                            price_text.setText("" + MathHelper.roundFloat(((100 - discount) / 100) * (float) old_unit_price));
                            updatePrice = true;
                        } else {
                            updatePrice = false;
                            price_text.setText("" + MathHelper.roundFloat((float) old_unit_price));
                        }
                    } else {
                        updatePrice = false;
                        price_text.setText("" + MathHelper.roundFloat((float) old_unit_price));
                    }

                } catch (Exception ignored) {
                    updatePrice = false;
                    ignored.printStackTrace();
                    Toast.makeText(mContext, "Kindly enter valid discount", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnUpdate = (Button) customView.findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                try {
                    if (updatePrice) {
                        String priceString = price_text.getText().toString();
                        // Both values are read back from the fields, so the stored price is the
                        // rounded text shown, not the raw product.
                        finalUnitPrice = Float.parseFloat(priceString);
                        discount_percent = Float.parseFloat(discount_text.getText().toString());
                        product_discount.setText(MathHelper.roundConfig(discount_percent + "") + "%");
                        unit_discount_value = (float) (old_unit_price - unit_price);
                        // Quantity is parsed as an integer. A decimal or empty quantity leaves the
                        // total as it was.
                        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                            try {
                                unitpriceTextView.setTag("code");
                                unitpriceTextView.setTag(null);
                                totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round((Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice), 2));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }
                        // This makes the next popup take unit_price as its base.
                        unitPriceChanged = true;
                        discount_popupWindow.dismiss();
                    } else {
                        Toast.makeText(mContext, "Minimum Discount is " + min_margin + " Maximum Discount is " + max_margin, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    Toast.makeText(mContext, "Kindly enter valid price", Toast.LENGTH_SHORT).show();
                }

            }
        });
        Button btnCancel = (Button) customView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                discount_popupWindow.dismiss();
            }
        });
        // The popup must be focusable for its EditText to get the soft keyboard.
        discount_popupWindow.setFocusable(true);
        // Show the popup window at the center of the drawer layout
        discount_popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }
    /**
     * Returns only cart rows whose type is "normal", ignoring case. Rows without a type are
     * skipped. On an exception, the rows gathered so far are returned.
     */
    private List<OEDataRow> GetParentProducts() {
        List<OEDataRow> data = new ArrayList<>();
        try {
            for (OEDataRow obj : cart.cartItemList) {
                if (obj.hasField("type")) {
                    String type = obj.getString("type");
                    if (type.equalsIgnoreCase("normal")) {
                        data.add(obj);
                    }
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return data;
    }
    /**
     * Toggles the secondary-favorite flag in the favorites table and in the row p. The icon and p
     * change only after the database write succeeds. The dialog closes either way.
     */
    private void addToFavorite(OEDataRow p, ImageView iv) {
        if (p.getBoolean("is_secondary_favorite")) {
            BaseFragment.ShowAlertDialog(getActivity(), "Remove from Favorites!!", "Are you sure remove this product from favorites?", "Remove", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    try {
                        OEValues oe = new OEValues();
                        oe.put("is_secondary_favorite", false);
                        // Removal expects an existing favorites row. With none, the lookup throws,
                        // the error is printed, and nothing changes.
                        List<OEDataRow> obj = productsFavoriteDB.selectRaw("product_id=" + p.getInt("id"));
                        productsFavoriteDB.update(oe, obj.get(0).getInt("id"), null);
                        iv.setImageResource(R.drawable.ic_001_heart_outline);
                        p.put("is_secondary_favorite", false);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    sDialog.dismissWithAnimation();
                }
            }, "Cancel", null);
        } else {
            BaseFragment.ShowAlertDialog(getActivity(), "Add to Favorites!!", "Are you sure add this product to favorites?", "Add", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    try {
                        OEValues oe = new OEValues();
                        oe.put("is_secondary_favorite", true);
                        List<OEDataRow> obj = productsFavoriteDB.selectRaw("product_id=" + p.getInt("id"));
                        // A product with no favorites row gets a new one with only the secondary
                        // flag set.
                        if (obj.size() == 0) {
                            OEValues oe1 = new OEValues();
                            oe1.put("product_id", p.getInt("id"));
                            oe1.put("is_primary_favorite", false);
                            oe1.put("is_secondary_favorite", true);
                            oe1.put("is_tertiary_favorite", false);
                            productsFavoriteDB.create(oe1);
                        } else {
                            productsFavoriteDB.update(oe, obj.get(0).getInt("id"), null);
                        }
                        p.put("is_secondary_favorite", true);
                        iv.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    sDialog.dismissWithAnimation();
                }
            }, "Cancel", null);
        }
    }
    private int catalogeShowingProductID = 0;

    public void showCatalogPopup(final Bundle args) {
        // Only one catalog popup at a time. The flag is cleared only in the dismiss listener, so a
        // popup that is never dismissed blocks every later call.
        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;
        cart = POCartObject.getInstance();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        mView = inflater.inflate(R.layout.catalog_popup, null);
        // Initialize a new instance of popup window
        catalogPopUpWindow = new PopupWindow(
                mView,
                LinearLayout.LayoutParams.MATCH_PARENT,  // Default popup view width
                LinearLayout.LayoutParams.MATCH_PARENT,  // Default popup view height
                true
        );
        mPager = (ViewPager) mView.findViewById(R.id.pager);

        catalogPopUpWindow.setOutsideTouchable(true);
        catalogPopUpWindow.setFocusable(true);
        productDesc = (WebView) mView.findViewById(R.id.productDesc);
        productName = (TextView) mView.findViewById(R.id.productName);
        productCode = (TextView) mView.findViewById(R.id.productCode);
        productPrice = (TextView) mView.findViewById(R.id.productPrice);
        productUnit = (TextView) mView.findViewById(R.id.productUnit);
        next = (Button) mView.findViewById(R.id.next);
        dismiss = (Button) mView.findViewById(R.id.dismiss);
        addToCart = (Button) mView.findViewById(R.id.addTocart);
        emptyView = (ImageView) mView.findViewById(R.id.emptyView);

        dataCall(args, mContext);
        indicator = (CircleIndicator) mView.findViewById(R.id.indicator);
        catalogPopUpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
                catalogPopUpWindow.dismiss();
                // The dismiss action runs at most once. It is cleared even if it throws.
                if (onDismissAction != null) {
                    try {
                        onDismissAction.call();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    onDismissAction = null;
                }
            }
        });
        addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    OEDataRow currentProd = new OEDataRow();
                    // The last row with a matching id wins. If none matches, an empty row goes to
                    // the item picker.
                    for (OEDataRow p : mOriginalDataList) {
                        if (p.getInt("id") == catalogeShowingProductID) {
                            currentProd = p;
                        }
                    }
                    ShowItemPickerPopup(mContext, currentProd);
                }catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                catalogPopUpWindow.dismiss();
            }
        });

        final MainActivity main = new AppScope(mContext).main();
        // Posting to the drawer layout shows the popup after the current UI pass, not during this
        // call.
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                catalogPopUpWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    public void dataCall(Bundle args, Context ctx) {
        try {
            // The bundle must carry "product_id". "mrp" is shown as the price exactly as passed.
            if (args != null && args.containsKey("product_id")) {
                int productID = args.getInt("product_id");
                String mrp = args.getString("mrp");
                renderView(productID, mrp);
                // Single-product mode: Next is hidden and only Dismiss is offered.
                next.setVisibility(View.GONE);
                dismiss.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(mContext, "Unable Fetch Catelog for template", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void renderView(final int productID, final String mrp) {
        catalogeShowingProductID = productID;
        dismissCheck = false;
        // The first callable fetches active catalog rows for this product from the server. The
        // second reads the local table and fills the views. The local read does not filter on
        // active.
        BaseFragment.PerformAsyncTask(mContext, "Syncing Catelog . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                ODomain cat = new ODomain();
                cat.add("product_id", "=", productID);
                cat.add("active", "=", true);
                new ProductCatelogDB(mContext).getOEInstance().PullFromServer(cat);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                catelogList = new ProductCatelogDB(mContext).selectRaw("product_id = " + productID);
                ProductsDB db = new ProductsDB(mContext);
                OEDataRow row = db.select(productID);
                productName.setText(row.getString("name"));
                productPrice.setText(MainActivity.currency_symbol + " " + mrp);
                productUnit.setText("/" + row.getM2ORecord("uom_id").browse().getString("name"));
                productCode.setText(row.getString("default_code"));
                if (row.hasField("description")) {
                    productDesc.loadData(row.getString("description"), "text/html; charset=UTF-8", null);
                }
                // With no catalog images, the placeholder replaces the pager and indicator.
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
                    NUM_PAGES = catelogList.size();
                    indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            currentPage = position;
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                }
                return null;
            }
        });
    }
    private boolean feature_retailer_mbq = false;
    private void updateProductSuggestion(final Context ctx, final int customerID, final int beatPlanId) {
        // Nothing is recomputed unless product suggestion is on.
        if (feature_product_suggestion) {
            if (feature_retailer_mbq) {
                try {
                    ProductsDB db = new ProductsDB(ctx);
                    // This statement has no WHERE clause, so it rewrites qty_recommended on every
                    // product row from this retailer's mbq.
                    String stmt = "update product_product set qty_recommended = ( " +
                            "select coalesce(mbq,0) from retailer_product_recommendation rpr " +
                            "where retailer_id = " + customerID + " and rpr.product_id =  product_product.id) ";
                    db.ExecuteQuery(stmt);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            } else {
                try {
                    ProductsDB db = new ProductsDB(ctx);
                    // The recommended quantity is the average, over this customer's orders on this
                    // beat plan, of line quantity times the UoM factor_inv. Quantities are cast to
                    // integer before multiplying, so 2.5 counts as 2. Lines of 2 and 1 in a UoM
                    // with factor_inv 12 average to 18.
                    String stmt = "UPDATE  product_product  SET qty_recommended = " +
                            "(select avg(cast(sol.product_uom_qty as integer) * pu.factor_inv)  as quantity   from sale_order so " +
                            "  left join sale_order_line sol on sol.order_id = so.id " +
                            "left join product_uom pu on pu.id = sol.product_uom   " +
                            " where so.partner_id = " + customerID + "  " +
                            "and so.beat_plan_id = " + beatPlanId +
                            " and product_product.id = sol.product_id   ) " +
                            "  where exists (select (cast(avg(sol.product_uom_qty) as integer) * pu.factor_inv) as quantity " +
                            "  from sale_order so " +
                            "  left join sale_order_line sol on sol.order_id = so.id " +
                            "left join product_uom pu on pu.id = sol.product_uom " +
                            "where so.partner_id = " + customerID + "  " +
                            " and so.beat_plan_id = " + beatPlanId +
                            " and product_product.id = sol.product_id " +
                            " )";
                    db.ExecuteQuery(stmt);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }
}
