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
import androidx.viewpager.widget.ViewPager;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabFragment;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;

/**
 * Product selector for combo orders: rows picked here go into the shared POCartObject singleton,
 * and the cart button runs the MBQ, MSS, scheme and recommendation checks before the cart opens.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {

    POCartObject cart;

    TextView cartItems, cartTotal, distributorSelect;
    ImageView cartImage, distributorChangeImage;
    LinearLayout distributorLayout;
    View cartlayout;
    String finalQtyValue;
    PopupWindow popupWindow;
    private int retailer_id,beatplanid, distributor_id;
    private OEDataRow distributorData;
    Button dismiss, next;
    EditText lastItem;
    String comment ,lastItemType;
    ProductsFavoriteDB productsFavoriteDB;
    private boolean groupVariants, feature_strict_pricelist;
    public static boolean orderInProgress = false;
    public static boolean orderConfirmed = false;
    private boolean feature_secondary_suggested_order= false;
    boolean invalidPricelist= false;
    String invalid_price_message = "";
    boolean onReturn = false, backPressed = false;
    private CartViewHolder lastSelectedLayout;
    OEDataRow lastSelectedRow = new OEDataRow();
    boolean product_demo = false;
    private int beatscheduleid = 0;
    private boolean productDownloadCalled = false;
    Trace ProductSelectorRenderTrace;
    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is a static flag, so it is visible outside this fragment. It is set as soon as the
        // view is created.
        orderInProgress=true;
        try {
            // These attributes are defaults. "variant" and "showCategories" are overwritten below,
            // and the trace is stopped in the page-load callbacks.
            ProductSelectorRenderTrace = FirebasePerformance.getInstance().newTrace("SecondaryProductSelectorRender");
            ProductSelectorRenderTrace.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
            ProductSelectorRenderTrace.putAttribute("variant", "false");
            ProductSelectorRenderTrace.putAttribute("showCategories", "true");
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "false");
            ProductSelectorRenderTrace.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        productDownloadCalled=false;
        try {
            productsFavoriteDB = new ProductsFavoriteDB(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cart = POCartObject.getInstance();

        // Both page-load modes are chosen before initView. Grouped variants load asynchronously
        // and finish in AsyncPageLoadCompleteCallback.
        ShowAlldataInSeperateTab(true);
        if (groupVariants) {
            ProductSelectorRenderTrace.putAttribute("variant", "true");
            EnableAsyncPageLoad(true);
        }
        else
            EnableAsyncPageLoad(false);
        initView(inflater,container);
        if (ModulesConfig.IsInstalled("feature_hide_product_category_tabs", mContext)) {
            onlyAllTab = true;
            ProductSelectorRenderTrace.putAttribute("showCategories", "false");
        }
        // Without a group column, the group key must name a real model column. If it does not, the
        // user is alerted, the fragment pops itself and no view is returned. Exceptions here are
        // only logged, so setup carries on.
        try{if (GroupColumn == null ) {
            if(GetGroupKey().equalsIgnoreCase("")||db(getActivity()).getModelColumn(GetGroupKey()) == null) {
                BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");
                // The back handler is cleared first, so the following onBackPressed is not routed
                // into a custom callback.
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
                return null;
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setHasOptionsMenu(true);
        new AppScope(mContext).main().searchView.setVisibility(View.GONE);

        cartTotal = mView.findViewById(R.id.product_selector_total);
        cartItems = mView.findViewById(R.id.product_selector_items);
        cartImage = mView.findViewById(R.id.product_selector_cart_image);

        // Click listener for cart layout
        try {
            cartlayout = mView.findViewById(R.id.product_selector_cart_layout);
            cartlayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    if(popupWindow!=null)
                        popupWindow.dismiss();

                    // A quantity typed for the last selected row is committed to the cart before
                    // any check runs. The row's type picks the entry method. An empty quantity
                    // commits nothing, and non-numeric text makes parseInt throw.
                    boolean isLastingItemValid = true;
                    if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("normal") && !finalQtyValue.equalsIgnoreCase("")) {
                        isLastingItemValid = makeSaleEntry(lastSelectedRow, Integer.parseInt(finalQtyValue), lastSelectedLayout.mbqWarningText);
                    } else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("sample") && !finalQtyValue.equalsIgnoreCase("")) {
                        isLastingItemValid = makeSampleEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    } else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("reward") && !finalQtyValue.equalsIgnoreCase("")) {
                        // When the rewards feature is off, a reward quantity is dropped and the
                        // item still counts as valid.
                        if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext))
                            isLastingItemValid = makeRewardEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    } else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("return") && !finalQtyValue.equalsIgnoreCase("")) {
                            isLastingItemValid = makeReturnEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    } else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("stock") && !finalQtyValue.equalsIgnoreCase("")) {
                        isLastingItemValid = makeStockEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    } else if (lastSelectedRow != null && lastItemType.equalsIgnoreCase("replace") && !finalQtyValue.equalsIgnoreCase("")) {
                        isLastingItemValid = makeReplaceEntry(lastSelectedRow, Integer.parseInt(finalQtyValue));
                    }

                    // If the cart is empty or the last entry was rejected, a non-empty stock list
                    // opens the stock popup instead of the cart. Otherwise only a toast is shown.
                    if (cart == null || cart.cartItemList.size() <= 0 || !isLastingItemValid) {
                        // checking if stock item exists for insert

                        if (cart != null && cart.stockItemList.size() > 0)
                        {
                            showStockDetailsPopup();
                        } else {
                            Toast.makeText(getActivity(), "Cart is empty !!", Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        // check suggested (mbq) products against their configured ranges

                        ArrayList<OEDataRow> mbqList = new ArrayList<>();

                        // Suggested-quantity (MBQ) checks apply only when the cart holds at least
                        // one "normal" item.
                        boolean normalProductExists=false;
                        for(OEDataRow cartData: cart.cartItemList){
                            if(cartData.getString("type").equalsIgnoreCase("normal")){
                                normalProductExists= true;
                                break;
                            }
                        }

                        if(!ModulesConfig.IsInstalled("feature_variants_grid",mContext) && feature_secondary_suggested_order && mbqProducts.size()>0 && normalProductExists){
                            for(OEDataRow mbqRow:mbqProducts){
                                if(mbqRow.hasField("mbqType") && mbqRow.hasField("mbqConfig") && mbqRow.hasField("sugg") && mbqRow.getInt("sugg")>0){
                                    boolean mssChanged = false;
                                    // check if product exist in non mss or not
                                    for(OEDataRow cartData: cart.cartItemList){
                                        // The product is in the cart as "normal", so sale_val +
                                        // stock_val is tested. Outside [lmax, umax] it is an
                                        // error; inside that range but outside [lmin, umin] it is
                                        // a warning. Example: lmax=3, umax=20, lmin=5, umin=10. A
                                        // total of 25 is an error, 12 is a warning and 8 passes.
                                        if(cartData.getInt("product_id").equals(mbqRow.getInt("id")) && cartData.getString("type").equalsIgnoreCase("normal")) {
                                            // already exists - check for change in mss - check for change above top mss
                                            if(mbqRow.hasField("sale_val") && mbqRow.hasField("stock_val") && mbqRow.getInt("sale_val")>0 && mbqRow.hasField("lmin") && mbqRow.getInt("lmin")>0 && mbqRow.hasField("umin") && mbqRow.getInt("umin")>0){
                                                // required keys are present - check value is within range or higher
                                                if( !((mbqRow.getInt("sale_val")+mbqRow.getInt("stock_val")) >= mbqRow.getInt("lmax") && (mbqRow.getInt("sale_val")+mbqRow.getInt("stock_val")) <= mbqRow.getInt("umax"))  ) {
                                                    //Not in range - push to list
                                                    mbqRow.put("mbqReason","error");
                                                    mbqList.add(mbqRow);
                                                }
                                                else{
                                                //check if value is in mss range below threshold
                                                if(!( (mbqRow.getInt("sale_val")+mbqRow.getInt("stock_val")) >= mbqRow.getInt("lmin") && (mbqRow.getInt("sale_val")+mbqRow.getInt("stock_val")) <= mbqRow.getInt("umin")))
                                                {
                                                    mbqRow.put("mbqReason","warning");
                                                    mbqList.add(mbqRow);
                                                }}
                                            }
                                            // This marks the product as found even when the range
                                            // fields are missing or zero, so such a row is never
                                            // flagged.
                                            mssChanged = true;
                                            break;
                                        }
                                    }
                                    // The product is not in the cart, so stock_val alone is tested
                                    // against the same ranges. Zero stock inside both ranges is
                                    // flagged "missing". Example: lmax=0, umax=20, lmin=0, umin=10
                                    // with stock 0 gives "missing"; with lmin=5 the same stock
                                    // gives "warning".
                                    if(!mssChanged) {
                                        // product does not exist - check it is above or 0

                                        if ((mbqRow.getInt("stock_val") >= mbqRow.getInt("lmax") && mbqRow.getInt("stock_val") <= mbqRow.getInt("umax"))) {
                                            if ((mbqRow.getInt("stock_val") >= mbqRow.getInt("lmin") && mbqRow.getInt("stock_val") <= mbqRow.getInt("umin"))) {
                                                if (mbqRow.getInt("stock_val") == 0) {
                                                    mbqRow.put("mbqReason","missing");
                                                    mbqList.add(mbqRow);
                                                }
                                            } else {
                                                mbqRow.put("mbqReason","warning");
                                                mbqList.add(mbqRow);
                                            }
                                        } else {
                                            mbqRow.put("mbqReason","error");
                                            mbqList.add(mbqRow);
                                        }
                                    }
                                }
                            }
                        }

                        // normal products check for mss
                        ArrayList<OEDataRow> checkforVariants = CheckMSSShown();

                        // check for schemes

                        ArrayList<OEDataRow> checkforSchemes = SchemeCheck();

                        boolean schemesOk = false;
                        boolean variantsOk = false;
                        boolean reccomendationOk = false;
                        // The gates chain in order. MSS blocks only with feature_force_mss.
                        // Schemes are checked only after MSS passes and feature_force_scheme is
                        // on; otherwise they just mirror the MSS result. Recommendations are
                        // checked only once schemes pass.
                        if ( !ModulesConfig.IsInstalled("feature_force_mss", mContext) || checkforVariants.size() <= 0) {
                            variantsOk = true;
                        }

                        if (variantsOk && ModulesConfig.IsInstalled("feature_force_scheme", mContext)) {
                            if (checkforSchemes.size() <= 0)
                                schemesOk = true;
                        } else {
                            schemesOk = variantsOk;
                        }

                        ArrayList<OEDataRow> checkforRecommendation = new ArrayList<>();
                        if(schemesOk && ModulesConfig.IsInstalled("feature_retailer_template_recommendation", mContext)){
                            checkforRecommendation = RecommendedProductCheck();
                            if(checkforRecommendation.size()<=0)
                                reccomendationOk = true;
                        }
                        else {
                            reccomendationOk = true;
                        }
                        // The cart opens only when every gate passes. onReturn is set before
                        // DisplayCart.
                        if (mbqList.size() == 0 && isLastingItemValid && schemesOk && reccomendationOk) {
                            try {
                                onReturn = true;
                                DisplayCart(mContext, comment);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Only one list is shown per click, in this priority: MBQ, then MSS
                            // variants, then schemes, then recommendations.
                            if(mbqList.size()>0){
                                showMSSasList(mbqList,"mss");
                            }
                            else if(!schemesOk || !reccomendationOk){
                                if (checkforVariants.size() > 0) {
                                    try {
                                        showVariantsPopup("", checkforVariants, true, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else if( checkforSchemes.size() > 0){

                                    // show schemes as list
                                    showMSSasList(checkforSchemes,"schemes");
                                }
                                else if( checkforRecommendation.size() > 0){
                                    // show recommendations as list
                                    showMSSasList(checkforRecommendation,"recommendation");
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!", Toast.LENGTH_SHORT).show();
        }

        // show the selected distributor if it is still active
        try {
            distributorSelect = mView.findViewById(R.id.product_selector_distributor);
            distributorLayout = mView.findViewById(R.id.product_selector_distributor_layout);
            distributorChangeImage = mView.findViewById(R.id.product_selector_distributor_image);

            // A stored distributor that is no longer active is cleared to 0 rather than shown.
            if (distributor_id != 0) {
                distributorData = new DistributorDB(mContext).select(distributor_id);
                if (distributorData.getBoolean("active"))
                    distributorSelect.setText(distributorData.getString("name"));
                else {
                    distributorSelect.setText("Distributor Not Set");
                    distributor_id = 0;
                }
            } else {
                distributorSelect.setText("Distributor Not Set");
            }
            // The change icon is always hidden on this screen.
            distributorChangeImage.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to set distributor !!!", Toast.LENGTH_SHORT).show();
        }

        // Back first closes an open search and stays on the page. After that, a demo or confirmed
        // order leaves directly. An unconfirmed order with a retailer and beat plan asks whether
        // to discard it.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true){

            @Override
            public void handleOnBackPressed() {
                backPressed = true;
                if (IsSearchVisible() != View.GONE) {
                    try {
                        hideOffScreenSearchLayout();
                        RefreshPageData();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    if(product_demo) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                    else if (!orderConfirmed) {
                        if(retailer_id>0 && beatplanid>0) { // product selector flow
                            // A schedule id that is not positive is passed as 0.
                            if (beatscheduleid > 0) {
                                DiscardOrderPopup(getActivity(), retailer_id, beatplanid, beatscheduleid);
                            } else {
                                DiscardOrderPopup(getActivity(), retailer_id, beatplanid, 0);
                            }
                        }
                        else {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                        }
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }
            }
        },requireActivity());

        // setup list item click listener
        mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Position indexes the filtered list, not the full data set.
                    onListViewItemClicked(mFilteredDataList.get(position));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Load View

        if(!groupVariants) {
            updateCartDisplay();
            try {
                LoadDataAndSetupTabs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                CheckIfProductDownloaded();
            } catch (Exception e) {
                // A failed product download check is surfaced to the user, not only logged.
                Toast.makeText(getActivity(), "Failed to fetch territory products. Contact administrator", Toast.LENGTH_SHORT).show();
            }
        }
        // reset the last selection once the view is laid out
        mView.post(new Runnable() {
            @Override
            public void run() {
                lastItem = null;
                lastSelectedRow = new OEDataRow();
                lastItemType = "";
                if(groupVariants) {
                    // load data if groupvariants
                    try {
                        LoadDataAndSetupTabs();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return mView;
    }

    /**
     * Called from both load-complete callbacks, and each call adds another listener to the pager.
     */
    public void setupPageChangeListener(){
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // After 200 ms the selected tab's adapter is refreshed. The pager adapter is
                // refreshed instead when that tab or its adapter is not ready yet. The cast
                // requires the pager to use BaseTabLayoutFragment.ViewPagerAdapter.
                mView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseTabFragment baseTabFragment = ((BaseTabLayoutFragment.ViewPagerAdapter) mViewPager.getAdapter()).mFragmentList.get(position);
                        if (baseTabFragment != null && baseTabFragment.mRecyclerAdapter != null) {
                            baseTabFragment.mRecyclerAdapter.notifyDataSetChanged(); // Notify a change in the Adapter
                        } else {
                            mViewPagerAdapter.notifyDataSetChanged();
                        }
                    }
                },200);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    protected void AsyncPageLoadCompleteCallback() {
        // The grouped path skipped the download check and the cart display in onCreateView, so
        // both run here once the data exists.
        if(groupVariants) {
            CheckIfProductDownloaded();
            updateCartDisplay();
        }
        setupPageChangeListener();
        // This may alert and pop the fragment. The render trace is still stopped afterwards.
        validatePricelist();
        try {
            ProductSelectorRenderTrace.putAttribute("Pricelist", String.valueOf(invalidPricelist));
            ProductSelectorRenderTrace.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void PageLoadCompleteCallback() {
        setupPageChangeListener();
        validatePricelist();
        try {
            ProductSelectorRenderTrace.putAttribute("Pricelist", String.valueOf(invalidPricelist));
            ProductSelectorRenderTrace.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pricelist blocks the screen only when the strict pricelist feature is on and the
     * pricelist was marked invalid.
     */
    private void validatePricelist(){
        // if pricelist is invalid popup and move back
        if (feature_strict_pricelist && invalidPricelist) {
            BaseFragment.ShowAlertDialog(getActivity(), "Invalid Pricelist", invalid_price_message);
            scope.main().setOnBackPressed(null, null);
            scope.main().onBackPressed();
        }
    }
}
