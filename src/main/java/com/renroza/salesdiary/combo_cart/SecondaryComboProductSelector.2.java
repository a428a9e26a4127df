package com.renroza.salesdiary.combo_cart;

import android.os.Bundle;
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
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;

public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    /**
     * Static, so these flags are shared by every instance and outlive this screen; onCreateView
     * sets orderInProgress to true on every open.
     */
    public static boolean orderConfirmed = false;
    public static boolean orderInProgress = false;
    Trace ProductSelectorRenderTrace;
    boolean allowPurchaseOrder = false;
    ComboCartObject cart;
    TextView cartTotal;
    TextView cartItems;
    View cartlayout;
    ImageView cartImage;
    TextView distributorSelect;
    LinearLayout distributorLayout;
    ImageView distributorChangeImage;
    String comment, finalQtyValue;
    EditText lastItem;
    private boolean feature_focus = false;
    private boolean feature_new_target = false;
    private boolean feature_secondary_suggested_order = false;
    private boolean groupVariants;
    private int beatplanid;
    private int distributor_id;
    private OEDataRow distributorData;
    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
    ArrayList<OEDataRow> focusProducts = new ArrayList<>();
    PopupWindow popupWindow;
    boolean onReturn = false;
    boolean backPressed = false;
    ProductsFavoriteDB productsFavoriteDB;
    CardView createFavorite;
    OEDataRow lastSelectedRow = new OEDataRow();
    String lastItemType;
    boolean product_demo = false;
    Button dismiss, next;
    private CartViewHolder lastSelectedLayout;
    private OEDataRow retailerObj;
    private int beatscheduleid = 0;
    private int retailer_id;
    private boolean productDownloadCalled = false;
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        orderInProgress = true;

        try {
            // Attributes start at defaults and are overwritten further down as the render path is
            // decided.
            ProductSelectorRenderTrace = FirebasePerformance.getInstance().newTrace("SecondaryProductSelectorRender");
            ProductSelectorRenderTrace.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
            ProductSelectorRenderTrace.putAttribute("variant", "false");
            ProductSelectorRenderTrace.putAttribute("showCategories", "true");
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "false");
            ProductSelectorRenderTrace.start();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reset on every view creation so each render starts with no product download recorded.
        productDownloadCalled = false;

        try {
            productsFavoriteDB = new ProductsFavoriteDB(mContext);
        }catch (Exception e){
            e.printStackTrace();
        }
        cart = ComboCartObject.getInstance();
        ShowAlldataInSeperateTab(true);

        // Async page loading must be chosen before initView builds the pager.
        if (groupVariants){
            ProductSelectorRenderTrace.putAttribute("variant", "true");
            EnableAsyncPageLoad(true);
        }else {
            EnableAsyncPageLoad(false);
        }

        initView(inflater, container);

        // Set after initView and before the tabs are loaded, so only the All tab is built.
        if (ModulesConfig.IsInstalled("feature_hide_product_category_tabs", mContext)) {
            onlyAllTab = true;
            ProductSelectorRenderTrace.putAttribute("showCategories", "false");
        }

        try {
            // A group key that is empty or has no model column makes the product tabs impossible
            // to build, so the screen is left and no view is returned.
            if (GroupColumn == null) {
                if (GetGroupKey().equalsIgnoreCase("")) {
                    BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");
                    // The custom back callback is cleared first so the following onBackPressed
                    // reaches the normal back handling instead of this screen's handler.
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                    return null;
                } else if (db(getActivity()).getModelColumn(GetGroupKey()) == null) {
                    BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                    return null;
                }
            }
        }catch (Exception e1){
            e1.printStackTrace();
        }

        setHasOptionsMenu(true);

        new AppScope(mContext).main().searchView.setVisibility(View.GONE);
        cartTotal = mView.findViewById(R.id.product_selector_total);
        cartItems = mView.findViewById(R.id.product_selector_items);
        cartImage = mView.findViewById(R.id.product_selector_cart_image);
        try {
            cartlayout = mView.findViewById(R.id.product_selector_cart_layout);
            cartlayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }

                    boolean entryStatus = true;
                    // Before the cart opens, the quantity last typed is saved as an entry of its
                    // item type. An empty quantity skips this; otherwise it is parsed as a whole
                    // number.
                    if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("normal") && !finalQtyValue.equalsIgnoreCase("")) {
                        entryStatus = makeSaleEntry(lastSelectedRow, Integer.parseInt(finalQtyValue),lastSelectedLayout.mbqWarningText);
                    }else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("sample") && !finalQtyValue.equalsIgnoreCase("")) {
                        entryStatus = makeSampleEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    }else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("reward") && !finalQtyValue.equalsIgnoreCase("")) {
                        // Without the rewards feature the reward quantity is dropped and
                        // entryStatus stays true.
                        if (ModulesConfig.IsInstalled("feature_retailer_rewards",mContext)) {
                            entryStatus = makeRewardEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                        }
                    }else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("return") && !finalQtyValue.equalsIgnoreCase("")) {
                        entryStatus = makeReturnEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    }else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("stock") && !finalQtyValue.equalsIgnoreCase("")) {
                        entryStatus = makeStockEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    }else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("replace") && !finalQtyValue.equalsIgnoreCase("")) {
                        entryStatus = makeReplaceEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    }

                    // A rejected entry (entryStatus false) skips every check below and falls
                    // through to the stock-only or empty-cart branch.
                    if (cart != null && cart.cartItemList.size() > 0 && entryStatus) {

                        ArrayList<OEDataRow> mbqShown = new ArrayList<>();
                        boolean normalPresent = false;
                        for (OEDataRow item : cart.cartItemList) {
                            if (item.getString("type").equalsIgnoreCase("normal")) {
                                normalPresent = true;
                                break;
                            }
                        }

                        // Suggested-order check, run only when the variants grid is off, the
                        // suggested-order feature is on, MBQ rows exist and the cart holds at
                        // least one "normal" line.
                        if (!ModulesConfig.IsInstalled("feature_variants_grid",mContext) && feature_secondary_suggested_order && mbqProducts.size() > 0 && normalPresent) {


                            for (OEDataRow mbq : mbqProducts) {
                                if (mbq.hasField("mbqType") && mbq.hasField("mbqConfig") && mbq.hasField("sugg") && mbq.getInt("sugg") > 0) {
                                    boolean itemInCart = false;
                                    for (OEDataRow cartItem : cart.cartItemList) {
                                        // getInt returns Integer objects, so equals compares
                                        // values; == would compare references.
                                        if (cartItem.getInt("product_id").equals(mbq.getInt("id")) && cartItem.getString("type").equalsIgnoreCase("normal")) {
                                            itemInCart = true;
                                            if (mbq.hasField("sale_val") && mbq.hasField("stock_val") && mbq.getInt("sale_val") > 0) {
                                                if (mbq.hasField("lmin") && mbq.getInt("lmin") > 0 && mbq.hasField("umin") && mbq.getInt("umin") > 0) {
                                                    // For a product in the cart, total = sale_val +
                                                    // stock_val. A total outside [lmax, umax] is an
                                                    // "error"; one inside that but outside [lmin, umin]
                                                    // is a "warning". With lmax=10, umax=50, lmin=20,
                                                    // umin=40: 15 gives a warning, 60 an error, 30
                                                    // nothing.
                                                    if ((mbq.getInt("sale_val") + mbq.getInt("stock_val")) >= mbq.getInt("lmax") && (mbq.getInt("sale_val") + mbq.getInt("stock_val")) <= mbq.getInt("umax")) {
                                                        if ((mbq.getInt("sale_val") + mbq.getInt("stock_val")) >= mbq.getInt("lmin") && (mbq.getInt("sale_val") + mbq.getInt("stock_val")) <= mbq.getInt("umin")) {
                                                            //do nothing
                                                        } else {
                                                            mbq.put("mbqReason", "warning");
                                                            mbqShown.add(mbq);
                                                        }
                                                    } else {
                                                        mbq.put("mbqReason", "error");
                                                        mbqShown.add(mbq);
                                                    }
                                                }
                                            }
                                            // Only the first "normal" cart line for the product is
                                            // checked.
                                            break;
                                        }
                                    }

                                    // For a product not in the cart, the same ranges are applied
                                    // to stock_val alone, without the lmin/umin > 0 guard.
                                    // "missing" is set only when the stock is inside both ranges
                                    // and is exactly 0.
                                    if (!itemInCart) {
                                        if (mbq.getInt("stock_val") >= mbq.getInt("lmax") && mbq.getInt("stock_val") <= mbq.getInt("umax")) {
                                            if (mbq.getInt("stock_val") >= mbq.getInt("lmin") && mbq.getInt("stock_val") <= mbq.getInt("umin")) {
                                                if (mbq.getInt("stock_val") == 0) {
                                                    mbq.put("mbqReason", "missing");
                                                    mbqShown.add(mbq);
                                                }

                                            } else {
                                                mbq.put("mbqReason", "warning");
                                                mbqShown.add(mbq);
                                            }
                                        } else {
                                            mbq.put("mbqReason", "error");
                                            mbqShown.add(mbq);
                                        }
                                    }
                                }
                            }
                        }

                        ArrayList<OEDataRow> focusShown = new ArrayList<>();
                        // Focus warnings apply only when feature_focus is off and
                        // feature_new_target is on. A focus product counts as ordered only with a
                        // normal line whose quantity is above 0.
                        if (normalPresent && !feature_focus && feature_new_target) {

                            for (OEDataRow focus : focusProducts) {
                                boolean itemInCart = false;
                                for (OEDataRow cartItem : cart.cartItemList) {
                                    if (cartItem.hasField("product_uom_qty") && cartItem.getInt("product_uom_qty") > 0 && cartItem.getInt("product_id").equals(focus.getInt("id")) && cartItem.getString("type").equalsIgnoreCase("normal")) {
                                        itemInCart = true;
                                        break;
                                    }
                                }

                                if (!itemInCart) {
                                    focus.put("focusReason", "warning");
                                    // This writes onto the focusProducts rows themselves, so their
                                    // "type" stays "focus" after this click.
                                    focus.put("type", "focus");
                                    focusShown.add(focus);
                                }
                            }
                        }

                        // Both lists are built on every click, even when a focus warning will take
                        // precedence.
                        ArrayList<OEDataRow> mssDataList = CheckMSSShown();
                        ArrayList<OEDataRow> schemeDataList = SchemeCheck();
                        // Blocking order: focus warning, then forced MSS, then forced scheme, then
                        // template recommendation. Recommendations are only computed when nothing
                        // before them has already blocked.
                        boolean showDataList = !(ModulesConfig.IsInstalled("feature_show_secondary_focus_warning", mContext) && focusShown.size() > 0);

                        if (ModulesConfig.IsInstalled("feature_force_mss", mContext)) {
                            if (showDataList) {
                                if (mssDataList.size() > 0) {
                                    showDataList = false;
                                }
                            }
                        }

                        ArrayList<OEDataRow> recommData = new ArrayList<>();
                        if (showDataList) {
                            if (ModulesConfig.IsInstalled("feature_force_scheme", mContext)) {
                                if (schemeDataList.size() > 0) {
                                    showDataList = false;
                                }
                            }
                            if (showDataList) {
                                if (ModulesConfig.IsInstalled("feature_retailer_template_recommendation", mContext)) {
                                    recommData = RecommendedProductCheck();
                                    if (recommData.size() > 0) {
                                        showDataList = false;
                                    }
                                }
                            }
                        }


                        boolean showFocus = ModulesConfig.IsInstalled("feature_show_secondary_focus_warning", mContext) && focusShown.size() > 0;
                        // The cart opens only when nothing is left to show. Otherwise exactly one
                        // list is shown: focus, then MBQ, then MSS, scheme or recommendation.
                        if (!showFocus && mbqShown.size() == 0 && entryStatus && showDataList) {
                            try {
                                // Set before DisplayCart so it is already true when the cart
                                // opens.
                                onReturn = true;
                                DisplayCart(mContext, comment);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                            }
                        } else if (showFocus) {
                            showMSSasList(focusShown, "focus");
                        } else if (mbqShown.size() > 0) {
                            showMSSasList(mbqShown, "mss");
                        } else if (!showDataList) {
                            if (mssDataList.size() > 0) {
                                try {
                                    showVariantsPopup("", mssDataList, true, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (schemeDataList.size() > 0) {
                                showMSSasList(schemeDataList, "schemes");
                            } else if (recommData.size() > 0) {
                                showMSSasList(recommData, "recommendation");
                            }
                        }

                    } else if (cart != null && cart.stockItemList.size() > 0) {
                        showStockDetailsPopup();
                    } else {
                        Toast.makeText(getActivity(), "Cart is empty !!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }catch (Exception e1){
            e1.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!",Toast.LENGTH_SHORT).show();
        }

        try {
            distributorSelect = (TextView) mView.findViewById(R.id.product_selector_distributor);
            distributorLayout = mView.findViewById(R.id.product_selector_distributor_layout);
            distributorChangeImage = mView.findViewById(R.id.product_selector_distributor_image);

            if (distributor_id != 0) {
                DistributorDB mDistributor = new DistributorDB(mContext);
                distributorData = mDistributor.select(distributor_id);
                if (distributorData.getBoolean("active")) {
                    distributorSelect.setText(distributorData.getString("name"));
                } else {
                    distributorSelect.setText("Distributor Not Set");
                    // An inactive distributor is treated as unset from here on.
                    distributor_id = 0;
                }
            } else {
                distributorSelect.setText("Distributor Not Set");
            }

            // Without this feature the distributor row has no click listener at all.
            if (ModulesConfig.IsInstalled("feature_change_distributor", mContext)) {
                distributorChangeImage.setVisibility(View.VISIBLE);
                distributorLayout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        ShowChangeDistributorPopup();
                    }
                });
            } else {
                distributorChangeImage.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to set distributor !!!",Toast.LENGTH_SHORT).show();
        }



        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backPressed = true;
                // An open search layout is closed first and the page refreshed; the back press
                // goes no further.
                if (IsSearchVisible() != View.GONE) {
                    try {
                        hideOffScreenSearchLayout();
                        RefreshPageData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (product_demo) {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                } else if (!orderConfirmed) {
                    // Discarding is offered only when both retailer and beat plan are known. A
                    // missing schedule is passed as 0.
                    if (retailer_id > 0 && beatplanid > 0 && beatscheduleid > 0) {
                        DiscardOrderPopup(getActivity(), retailer_id, beatplanid, beatscheduleid);
                    } else if (retailer_id > 0 && beatplanid > 0) {
                        DiscardOrderPopup(getActivity(), retailer_id, beatplanid, 0);
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                } else {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }
        }, requireActivity());

        // Clicks index mFilteredDataList, so that list must match what the search list shows.
        mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    onListViewItemClicked(mFilteredDataList.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Without variant grouping, data is loaded immediately. With grouping, loading waits for
        // the posted runnable below.
        if (!groupVariants){
            updateCartDisplay();

            try {
                LoadDataAndSetupTabs();
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                CheckIfProductDownloaded();
            }catch (Exception e2){
                Toast.makeText(getActivity(), "Failed to fetch territory products. Contact administrator",Toast.LENGTH_SHORT).show();
            }
        }

        // Runs after layout. It clears the last-item state for both modes, and in variant mode
        // loads the tabs and restores the saved page.
        mView.post(new Runnable() {
            @Override
            public void run() {
                lastItem = null;
                lastSelectedRow = new OEDataRow();
                lastItemType = "";

                if (groupVariants){
                    try {
                        LoadDataAndSetupTabs();
                        // position must be a valid tab index once LoadDataAndSetupTabs has run.
                        mViewPager.setCurrentItem(position);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        // A has_purchase_order field on the retailer wins; otherwise the value is taken from its
        // retailer type.
        if (ModulesConfig.IsInstalled("feature_purchase_order",mContext)){
            if (retailerObj.hasField("has_purchase_order")) {
                allowPurchaseOrder = retailerObj.getBoolean("has_purchase_order");
            } else if (retailerObj.hasField("retailer_type")) {
                allowPurchaseOrder = retailerObj.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order");
            }
        }

        // When purchase orders are allowed, the favorite button is never looked up or wired.
        if (!allowPurchaseOrder) {

            createFavorite = mView.findViewById(R.id.createFavorite);
            if (ModulesConfig.IsInstalled("feature_user_product_combo", mContext)) {
                createFavorite.setVisibility(View.VISIBLE);
            } else {
                createFavorite.setVisibility(View.GONE);
            }

            createFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductsDB.showFavoriteCreatePopup(mContext, retailer_id, cart.territoryProductList, "S");
                }
            });
        }
        return mView;
    }

}
