package com.renroza.salesdiary.combo_cart;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabFragment;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.List;

public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

    ComboCartObject cart;
    private CartViewHolder lastSelectedLayout;
    /**
     * Static and therefore shared by every instance of this fragment for the life of the process.
     */
    public static boolean orderInProgress = false;
    public static boolean orderConfirmed = false;
    EditText lastItem;
    String lastItemType,comment,finalQtyValue;
    ImageView cartImage, distributorChangeImage;
    TextView cartItems, cartTotal,  distributorSelect;
    Button dismiss, next;
    LinearLayout distributorLayout;
    View cartlayout;
    CardView createFavorite;
    PopupWindow popupWindow;
    ProductsFavoriteDB productsFavoriteDB;
    private int customer_id;
    private OEDataRow supplier_row;
    private boolean feature_focus = false;
    private boolean feature_new_target = false;
    private boolean feature_secondary_suggested_order = false;
    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
    ArrayList<OEDataRow> focusProducts = new ArrayList<>();
    boolean onReturn = false;
    boolean backPressed = false;
    OEDataRow lastSelectedRow = new OEDataRow();
    boolean order_edit_mode = false;
    boolean product_demo = false;
    private int supplier_id = 0;

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.cart_tablayout, parent, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A static flag, so it is visible to other classes and instances while this screen is
        // active.
        orderInProgress = true;

        // A failure is only logged and leaves productsFavoriteDB null.
        try {
            productsFavoriteDB  = new ProductsFavoriteDB(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cart is a shared instance, so entries made elsewhere show up here too.
        cart = ComboCartObject.getInstance();

        ShowAlldataInSeperateTab(true);
        EnableAsyncPageLoad(true);

        initView(inflater,container);

        // With category tabs hidden, only the combined "all" tab is shown.
        if (ModulesConfig.IsInstalled("feature_hide_product_category_tabs", mContext)) {
            onlyAllTab = true;
        }

        try {
            if(!(GetGroupKey().equalsIgnoreCase(""))){
                // With a group key set, the dataset is rejected only when neither GroupColumn nor
                // the model column exists. Without a key, GroupColumn alone must exist. On
                // rejection no view is returned.
                if(GroupColumn == null && db(getActivity()).getModelColumn(GetGroupKey())==null) {
                    BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");
                    scope.main().setOnBackPressed(null,null);
                    scope.main().onBackPressed();
                    return null;
                }
            }else {
                if(GroupColumn == null) {
                    BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                    return null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);

        scope.main().setOnBackPressed(
                new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() {
                        // Handle the back button event
                        scope.main().searchView.setOnSearchClickListener(null);
                        scope.main().setOnBackPressed(null,null);
                        scope.main().onBackPressed();
                    }
                },requireActivity());

        // The search view is hidden for this screen.
        new AppScope(mContext).main().searchView.setVisibility(View.GONE);

        cartTotal = mView.findViewById(R.id.product_selector_total);
        createFavorite = mView.findViewById(R.id.createFavorite);
        // The create-favorite card is shown only with feature_primary_user_product_combo
        // installed.
        if (ModulesConfig.IsInstalled("feature_primary_user_product_combo",mContext)){
            createFavorite.setVisibility(View.VISIBLE);
        }
        else {
            createFavorite.setVisibility(View.GONE);
        }
        cartItems = mView.findViewById(R.id.product_selector_items);
        cartImage = mView.findViewById(R.id.product_selector_cart_image);

        try {
            cartlayout = mView.findViewById(R.id.product_selector_cart_layout);
            cartlayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    if(popupWindow != null){
                        popupWindow.dismiss();
                    }

                    boolean allowMove = true;

                    // The quantity still pending for the last edited row is committed before the
                    // cart opens. Any failed entry sets allowMove to false and keeps the user on
                    // this screen. An empty finalQtyValue commits nothing.
                    if (lastSelectedRow!=null && lastItemType.equalsIgnoreCase("normal") && !finalQtyValue.equalsIgnoreCase("")) {
                        allowMove = makeSaleEntry(lastSelectedRow, Integer.parseInt(finalQtyValue), lastSelectedLayout.mbqWarningText);
                    }
                    else if(lastSelectedRow!=null && lastItemType.equalsIgnoreCase("sample") && !finalQtyValue.equalsIgnoreCase("")){
                        allowMove = makeSampleEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    }
                    else if(lastSelectedRow!=null && lastItemType.equalsIgnoreCase("reward") && !finalQtyValue.equalsIgnoreCase("")){
                        // Without feature_retailer_rewards a pending reward quantity is dropped
                        // and allowMove stays true.
                        if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext)) {
                            allowMove = makeRewardEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                        }
                    }
                    else if(lastSelectedRow!=null && lastItemType.equalsIgnoreCase("return") && !finalQtyValue.equalsIgnoreCase("")){
                        allowMove = makeReturnEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    }
                    else if(lastSelectedRow!=null && lastItemType.equalsIgnoreCase("stock") && !finalQtyValue.equalsIgnoreCase("")){
                        allowMove = makeStockEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    }
                    else if(lastSelectedRow!=null && lastItemType.equalsIgnoreCase("replace") && !finalQtyValue.equalsIgnoreCase("")){
                        allowMove = makeReplaceEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    }

                    // Cart lines take precedence. With only stock entries the stock popup opens
                    // instead, and with neither the empty-cart toast is shown.
                    if (cart != null && cart.cartItemList.size() > 0 && allowMove) {
                        ArrayList<OEDataRow> mbqOutOfBoundList = new ArrayList<>();

                        // Check whether the cart holds any sale item
                        boolean sale = false;
                        for (OEDataRow item : cart.cartItemList) {
                            if (item.getString("type").equalsIgnoreCase("normal")) {
                                sale = true;
                                break;
                            }
                        }

                        // Suggested-quantity checks run only with the feature on, suggestions
                        // loaded and at least one sale ("normal") line in the cart. Rows lacking
                        // mbqType, mbqConfig or sugg, or with sugg <= 0, are skipped.
                        if (feature_secondary_suggested_order && mbqProducts.size() > 0 && sale) {
                            for (OEDataRow item : mbqProducts) {
                                if (!item.hasField("mbqType") || !item.hasField("mbqConfig") || !item.hasField("sugg")){
                                    continue;
                                }

                                if (item.getInt("sugg") <= 0) {
                                    continue;
                                }

                                boolean found_in_cart = false;
                                for (OEDataRow cart_product : cart.cartItemList) {
                                    // Only a "normal" line for the same product counts. A sample,
                                    // return or other line with that product_id does not satisfy
                                    // the suggestion.
                                    if (cart_product.getInt("product_id").equals(item.getInt("id"))) {
                                        if (cart_product.getString("type").equalsIgnoreCase("normal")) {
                                            found_in_cart = true;

                                            if (item.hasField("sale_val") && item.hasField("stock_val") && item.getInt("sale_val") > 0
                                                    && item.hasField("lmin")
                                                    && item.getInt("lmin") > 0
                                                    && item.hasField("umin")
                                                    && item.getInt("umin") > 0
                                            ) {
                                                // Bands are checked outermost first. A sum outside
                                                // lmax..umax is an error, and otherwise a sum
                                                // outside lmin..umin is a warning. Example: sale_val
                                                // 4 + stock_val 3 = 7 with lmax 5, umax 20, lmin 10,
                                                // umin 15 passes the error band but falls below
                                                // lmin, so it is a warning.
                                                if (item.getInt("sale_val") + item.getInt("stock_val") < item.getInt("lmax") || item.getInt("sale_val") + item.getInt("stock_val") > item.getInt("umax")) {
                                                    // Error
                                                    item.put("mbqReason", "error");
                                                    mbqOutOfBoundList.add(item);
                                                } else if (item.getInt("sale_val") + item.getInt("stock_val") < item.getInt("lmin") || item.getInt("sale_val") + item.getInt("stock_val") > item.getInt("umin")) {
                                                    // Warning
                                                    item.put("mbqReason", "warning");
                                                    mbqOutOfBoundList.add(item);
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                // A suggested product with no sale line in the cart is judged on
                                // stock_val alone. It has no positive lmin/umin guard like the
                                // in-cart path.
                                if (!found_in_cart) {
                                    // Check stock
                                    if (item.getInt("stock_val") < item.getInt("lmax")
                                            || item.getInt("stock_val") > item.getInt("umax")) {
                                        // Error
                                        item.put("mbqReason", "error");
                                        mbqOutOfBoundList.add(item);
                                    } else if (item.getInt("stock_val") < item.getInt("lmin")
                                            || item.getInt("stock_val") > item.getInt("umin")) {
                                        // Warning
                                        item.put("mbqReason", "warning");
                                        mbqOutOfBoundList.add(item);
                                    } else if (item.getInt("stock_val") == 0) {
                                        item.put("mbqReason", "missing");
                                        mbqOutOfBoundList.add(item);
                                    }
                                }
                            }
                        }

                        // Focus products missing from the cart
                        List<OEDataRow> mFocusOutOfBoundList = new ArrayList<>();
                        // Missing focus products are collected only when feature_focus is off and
                        // feature_new_target is on. A cart line counts only with a positive
                        // product_uom_qty and type "normal".
                        if (sale && !feature_focus && feature_new_target) {
                            for (OEDataRow item : focusProducts) {
                                boolean found_in_cart = false;
                                for (OEDataRow cart_product : cart.cartItemList) {
                                    if (cart_product.hasField("product_uom_qty") && cart_product.getInt("product_uom_qty") > 0) {
                                        if (cart_product.getInt("product_id").equals(item.getInt("id"))) {
                                            if (cart_product.getString("type").equalsIgnoreCase("normal")) {
                                                found_in_cart = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (!found_in_cart) {
                                    item.put("focusReason", "warning");
                                    // The focusProducts row itself is retyped to "focus" and
                                    // tagged, so the change persists beyond this click.
                                    item.put("type", "focus");
                                    mFocusOutOfBoundList.add(item);
                                }
                            }
                        }

                        //Check Focus Product Warnings
                        boolean isFocusOutOfBound = false;
                        // Focus gaps block the cart only when feature_show_primary_focus_warning
                        // is installed. Otherwise the collected list is ignored.
                        if (ModulesConfig.IsInstalled("feature_show_primary_focus_warning",mContext)) {
                            if (mFocusOutOfBoundList.size() > 0) {
                                isFocusOutOfBound = true;
                            }
                        }

                        // Call to display cart items
                        if (!isFocusOutOfBound && mbqOutOfBoundList.size() == 0 && allowMove) {
                            try {
                                // onReturn is set before DisplayCart so it is already true if the
                                // cart screen hands control back.
                                onReturn = true;
                                DisplayCart(mContext, comment);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Show MBQ & Focus Warnings
                            if (isFocusOutOfBound) {
                                showMSSasList(mFocusOutOfBoundList, "focus");
                            } else {
                                showMSSasList(mbqOutOfBoundList, "mss");
                            }
                        }
                    } else if (cart != null && cart.stockItemList.size() > 0){
                        showStockDetailsPopup();
                    }
                    else {
                        Toast.makeText(getActivity(), "Cart is empty !!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!", Toast.LENGTH_SHORT).show();
        }

        //Distributor setup
        try {
            distributorSelect = mView.findViewById(R.id.product_selector_distributor);
            distributorLayout = mView.findViewById(R.id.product_selector_distributor_layout);
            distributorChangeImage = mView.findViewById(R.id.product_selector_distributor_image);

            // A supplier_id of 0 means no supplier is chosen.
            if (supplier_id != 0) {
                SupplierDB suppliersDB = new SupplierDB(mContext);
                supplier_row = suppliersDB.select(supplier_id);
                // A supplier that is missing, lacks the active field or is inactive resets
                // supplier_id to 0. Later territory loading therefore treats it as unset.
                if (supplier_row == null || !supplier_row.hasField("active") || !supplier_row.getBoolean("active")) {
                    distributorSelect.setText("Supplier Inactive");
                    supplier_id = 0;
                } else {
                    distributorSelect.setText(supplier_row.getString("name"));
                }
            } else {
                distributorSelect.setText("Supplier Not Set");
            }

            // The distributor cannot be changed while editing an existing order.
            if (ModulesConfig.IsInstalled("feature_primary_change_distributor", mContext) && !order_edit_mode) {
                distributorChangeImage.setVisibility(View.VISIBLE);
                distributorLayout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        ShowChangeDistributorPopupNew();
                    }
                });
            } else {
                distributorChangeImage.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to set distributor !!!", Toast.LENGTH_SHORT).show();
        }

        // This replaces the simpler back handler registered above with one that guards against
        // losing an unconfirmed order.
        scope.main().setOnBackPressed(
                new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() {

                        backPressed = true;

                        // With search open, back only closes the search and reloads the page; it
                        // does not leave the screen.
                        if(IsSearchVisible() != View.GONE){
                            try {
                                hideOffScreenSearchLayout();
                                RefreshPageData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Demo mode leaves without asking. An unconfirmed order needs a YES to
                            // discard, and a confirmed one leaves directly.
                            if (product_demo) {
                                scope.main().setOnBackPressed(null,null);
                                scope.main().onBackPressed();
                            } else if (!orderConfirmed) {
                                BaseFragment.ShowAlertDialog(getActivity(), "Discard " + LabelConfigModel.SecondaryNewOrder, "Are you sure you want to discard this " + LabelConfigModel.SecondaryNewOrder + "?", "YES", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        // The callback is cleared first so the following
                                        // onBackPressed is not handled by this same callback
                                        // again.
                                        scope.main().setOnBackPressed(null,null);
                                        scope.main().onBackPressed();
                                    }
                                }, "NO", null);
                            } else {
                                scope.main().setOnBackPressed(null,null);
                                scope.main().onBackPressed();
                            }
                        }

                    }
                },requireActivity());

        mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes the filtered search results, not the full product list.
                    onListViewItemClicked(mFilteredDataList.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Deferred until the view has been returned. The last-item state is reset first so a stale
        // selection is never committed by a cart click.
        mView.post(new Runnable() {
            @Override
            public void run() {
                lastItem = null;
                lastSelectedRow = new OEDataRow();
                lastItemType = "";

                try {
                    LoadDataAndSetupTabs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        createFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current territory product list is offered for the favorite, with the type
                // code "P" passed as is.
                ProductsDB.showFavoriteCreatePopup(mContext,customer_id,cart.territoryProductList,"P");


            }
        });

        return mView;
    }


    public void setupPageChangeListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("onPageSelected","Called");

                // The 200 ms delay lets the page switch settle. The selected tab's own adapter is
                // refreshed when present, otherwise the whole pager adapter is.
                mView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        BaseTabFragment tabFragment = ((ViewPagerAdapter) mViewPager.getAdapter()).mFragmentList.get(position);

                        if(tabFragment != null && tabFragment.mRecyclerAdapter != null){
                            tabFragment.mRecyclerAdapter.notifyDataSetChanged();
                        }
                        else{
                            mViewPagerAdapter.notifyDataSetChanged();
                        }

                    }
                },200);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void AsyncPageLoadCompleteCallback() {

        try {
            // Territory products are fetched only when nothing was loaded. A failure is reported
            // by toast and the cart display still updates.
            if (mOriginalDataList.size() < 1) {
                getSupplierTerritory(mContext, supplier_id,customer_id);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to fetch territory products. Contact administrator", Toast.LENGTH_SHORT).show();
        }

        // Runs on every load completion so the cart totals reflect any entries made before.
        updateCartDisplay();

        setupPageChangeListener();
    }

}
