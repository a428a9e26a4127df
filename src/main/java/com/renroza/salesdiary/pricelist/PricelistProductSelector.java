/*
 * Lists the products available to one outlet, with values from its secondary pricelist merged in,
 * so that a user can adjust each product's fixed cost and extra discount, or hide the product, and
 * then submit the result as a draft pricelist change request. Setup works out the outlet,
 * distributor and territory from the fragment arguments, the current user and the installed
 * feature flags. The base tab layout then loads the page, which finds the pricelist and builds one
 * row per product along with category, favourite and exclusive groups. The item views write edits
 * straight into those shared rows, and ConfirmPricelistRequest reads them back into JSON.
 */
package com.renroza.salesdiary.pricelist;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabFragment;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.combo_cart.ComboCartPopup;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PricelistProductSelector extends BaseTabLayoutFragment {

    ImageView cartImage, distributorChangeImage;
    LinearLayout distributorLayout;
    TextView cartItems, cartTotal, distributorSelect;
    View cartlayout;
    ProductsFavoriteDB productsFavoriteDB;
    private OEGroup smartcart = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    CardView button_layout_cardview;
    /**
     * Static, so every instance shares this flag. It is set true when the view is built and false
     * when the view is destroyed.
     */
    public static boolean orderInProgress = false;
    /**
     * Static flag that the constructor resets to false for each new selector.
     */
    public static boolean orderConfirmed = false;
    Trace ProductSelectorRenderTrace;
    /**
     * Outlet id. A nonzero "retailer_id" argument overrides a nonzero "partner_id". When neither
     * is given, onCreate tries to look the id up from the "retailer_mid" argument.
     */
    private int retailer_id = 0;
    /**
     * True when the "mode" argument is "details". The rows are then drawn read-only and the submit
     * bar is hidden.
     */
    private boolean detailsMode = false;
    /**
     * Outlet row used for tax data and for the arguments passed on after submit. It becomes null
     * when a "retailer_mid" lookup finds no row.
     */
    private OEDataRow retailerObj = new OEDataRow();
    private boolean feature_sale_scheme = false;
    /**
     * Reset at the start of each LoadData and set by LoadData and MergePricelistValues.
     * validatePricelist acts on it only when the strict-pricelist feature is installed, and the
     * message collects one line per failing product.
     */
    boolean invalidPricelist = false;
    String invalid_price_message = "";
    /**
     * Rows grouped by product template, and the first row of each template grouped by category.
     * Both maps are rebuilt on every product load.
     */
    TreeMap<String, OEGroup> variantGroups = new TreeMap<String, OEGroup>();
    TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<String, OEGroup>();
    HashMap<String, List<OEDataRow>> schemesData = new HashMap<>();
    /**
     * Category groups keyed by the category many2one value. setupDataHashMap adds them as tabs in
     * category sequence order.
     */
    TreeMap<String, OEGroup> groups = new TreeMap<String, OEGroup>();
    /**
     * Items of the resolved pricelist. While this list is empty, MergePricelistValues is not
     * called and rows keep their own price or the territory price.
     */
    List<OEDataRow> pricelistitems = new ArrayList<>();
    boolean onReturn = false, backPressed = false;
    OEDataRow lastSelectedRow = new OEDataRow();
    /**
     * Resolved pricelist id and its row, reset by LoadData. An id of 0 means no pricelist applies
     * and no pricelist header goes into the request JSON.
     */
    int pricelist_id = 0;
    String parent_order_mid, retailer_mid;
    private int territory_id, beatplanid;
    OEDataRow pricelist_row;
    /**
     * Last-item tracking fields, cleared after the first layout and after each RefreshPageData.
     */
    EditText lastItem;
    String lastItemType, comment;
    private String product_ids;
    /**
     * Holder whose fixed-cost or discount field last gained or lost focus. The focus listeners
     * write the recomputed final price through it.
     */
    private CartViewHolder lastSelectedLayout;
    private Bundle bundle;
    private int distributor_id;
    RecyclerView mssProductsList;
    boolean order_edit_mode = false;
    private boolean has_favourites;
    private boolean role_vansales;
    private boolean unscheduled_visit = false;
    boolean product_demo = false;
    private int beatscheduleid = 0;
    private boolean feature_strict_pricelist;
    /**
     * Prefix for stock labels. onCreate switches it to "VAN : " for van-sales users.
     */
    String StockDisplay = "SUP : ";
    /**
     * Ensures the product download in CheckIfProductDownloaded starts at most once per view
     * creation. onCreateView resets it.
     */
    private boolean productDownloadCalled = false;

    /**
     * Clears the static order and combo cart state, so a new selector does not inherit a confirmed
     * order or an open combo popup from an earlier screen.
     */
    public PricelistProductSelector() {
        orderConfirmed = false;
        ComboCartPopup.popupShown = false;
        ComboCartObject.NullifyCartObject();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.scope = new AppScope(getActivity());

        this.AllowDrag = false;
        this.isRecyclerView = true;
        setHasOptionsMenu(true);

        // An "order_mid" argument puts the screen into edit mode for an existing order.
        bundle = getArguments();
        if (bundle != null && bundle.containsKey("order_mid")) {
            parent_order_mid = bundle.getString("order_mid");
            order_edit_mode = true;
        }

        this.feature_sale_scheme = ModulesConfig.IsInstalled("module_sale_scheme", mContext);
        this.has_favourites = ModulesConfig.IsInstalled("feature_secondary_product_favourite", getActivity());
        this.feature_strict_pricelist = ModulesConfig.IsInstalled("feature_strict_pricelist", mContext);

        role_vansales = ModulesConfig.IsInstalled("role_vansales", getActivity());
        // Both keys are checked in turn, so when both are nonzero the "retailer_id" value is the
        // one kept.
        if (bundle != null && bundle.containsKey("partner_id") && bundle.getInt("partner_id") != 0) {
            retailer_id = bundle.getInt("partner_id");
        }
        if (bundle != null && bundle.containsKey("retailer_id") && bundle.getInt("retailer_id") != 0) {
            retailer_id = bundle.getInt("retailer_id");
        }

        if (bundle != null && bundle.containsKey("mode") && bundle.getString("mode").equalsIgnoreCase("details")) {
            detailsMode = true;
        }
        if (bundle != null && bundle.containsKey("demo")) {
            product_demo = bundle.getBoolean("demo");
        }

        // The outlet row comes from its id when that is known, and otherwise from the
        // "retailer_mid" argument. A mid that matches no row leaves retailerObj null, shows a
        // toast and logs the case. Errors from the lookups are only logged, so creation carries
        // on.
        try {
            if (retailer_id > 0) {
                retailerObj = new RetailerDB(getActivity()).select(retailer_id);
            } else {
                if (this.bundle != null && this.bundle.containsKey("retailer_mid") && bundle.getString("retailer_mid") != "" && bundle.getString("retailer_mid") != null) {
                    this.retailer_mid = this.bundle.getString("retailer_mid");
                    this.retailerObj = new RetailerDB(getActivity()).select(this.retailer_mid);
                    if (this.retailerObj != null) {
                        this.retailer_id = this.retailerObj.getInt("id");
                    } else {
                        Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
                        aLog.error("Retailer mID not passed in bundle");
                    }
                } else if (this.retailer_id != 0) {
                    this.retailerObj = new RetailerDB(getActivity()).select(this.retailer_id);
                    this.retailer_mid = retailerObj.getString("retailer_mid");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        territory_id = 0;


        if (role_vansales) {
            StockDisplay = "VAN : ";
        }

        try {
            // A distributor or van-sales user is treated as the distributor, so the territory is
            // taken from the first territory product row of the user's partner. Without such a
            // row, an alert asks for a master sync.
            if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || role_vansales) {
                distributor_id = OEUser.current(getActivity()).getPartnerId();
                List<OEDataRow> territorydistributor = new TerritoryProductDB(mContext)
                        .selectRaw("distributor_id = " + distributor_id, "limit 1");
                if (territorydistributor.size() > 0 && territorydistributor.get(0).hasField("territory_id")) {
                    territory_id = territorydistributor.get(0).getM2ORecord("territory_id").getID();
                } else {
                    ShowAlertDialog(mContext, "Config error!", "Van territory configuration error! Try Master Sync or Contact support team.");
                }
            } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                //getting distributor_id based on DO
                OEDataRow partnerData = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                if (partnerData != null && partnerData.hasField("parent_id")) {
                    distributor_id = partnerData.getInt("parent_id");
                }
                //getting territory id based on distributor.
                List<OEDataRow> territorydistributor = new TerritoryProductDB(mContext)
                        .selectRaw("distributor_id = " + distributor_id, "limit 1");
                if (territorydistributor.size() > 0 && territorydistributor.get(0).hasField("territory_id")) {
                    territory_id = territorydistributor.get(0).getM2ORecord("territory_id").getID();
                }
            } else {
                if (bundle != null && bundle.containsKey("distributor_id")) {
                    distributor_id = bundle.getInt("distributor_id");
                }

                if (bundle != null && bundle.containsKey("territory_id")) {
                    territory_id = bundle.getInt("territory_id");
                } else if (beatplanid > 0) {
                    List<OEDataRow> beatplanlist = new BeatPlanDB(getActivity())
                            .select("id = ? ", new String[]{"" + beatplanid});
                    if (beatplanlist.size() > 0) {
                        territory_id =
                                Integer.parseInt(beatplanlist.get(0).getM2ORecord("territory_id").getValue());

                        List<OEDataRow> territorydistributor = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                        if (territorydistributor.size() > 0 && territorydistributor.get(0).hasField("distributor_id")) {
                            distributor_id = territorydistributor.get(0).getM2ORecord("distributor_id").getID();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bundle != null && bundle.containsKey("comment")) {
            comment = bundle.getString("comment");
        }

        // With the visit-frequency or must-visit features installed, the visit counts as
        // unscheduled unless the caller passes otherwise. Without them, the visit is scheduled
        // only when a beat schedule id is set.
        if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext) || ModulesConfig.IsInstalled("feature_show_must_visit", mContext))
        {
            if (bundle != null && bundle.containsKey("unscheduled_visit"))
            {
                unscheduled_visit = bundle.getBoolean("unscheduled_visit");
            }
            else
            {
                unscheduled_visit = true;
            }
        }
        else
        {
            if(beatscheduleid !=0) {
                unscheduled_visit = false;
            }
            else {
                unscheduled_visit = true;
            }
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks an order screen as open until onDestroyView clears the flag.
        orderInProgress=true;
        try {
            // A performance trace times the render. Whichever page-load callback runs stops it and
            // records the pricelist validity as an attribute. A failure to create the trace is
            // only logged.
            ProductSelectorRenderTrace = FirebasePerformance.getInstance().newTrace("SecondaryProductSelectorRender");
            ProductSelectorRenderTrace.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
            ProductSelectorRenderTrace.putAttribute("variant", "false");
            ProductSelectorRenderTrace.putAttribute("showCategories", "true");
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "false");
            ProductSelectorRenderTrace.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        productDownloadCalled = false;

        try {
            productsFavoriteDB = new ProductsFavoriteDB(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These base-class switches are set before initView builds the tab layout from them.
        ShowAlldataInSeperateTab(true);
        EnableAsyncPageLoad(false);
        initView(inflater, container);

        // hide category tabs
        if(ModulesConfig.IsInstalled("feature_hide_product_category_tabs", mContext)) {
            // With category tabs hidden, only the all-products tab is built.
            onlyAllTab = true;
            ProductSelectorRenderTrace.putAttribute("showCategories", "false");
        }


        try {
            // Without a usable group column the category tabs cannot be built. The screen shows an
            // error, removes its back handler, leaves, and returns no view.
            if (GroupColumn == null && ((GetGroupKey().equalsIgnoreCase("") || db(getActivity()).getModelColumn(GetGroupKey()) == null))) {
                ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //setup base views

        setHasOptionsMenu(true);
        // The activity's own search box is hidden. The search menu item set up in
        // onCreateOptionsMenu opens this fragment's offscreen search instead.
        new AppScope(mContext).main().searchView.setVisibility(View.GONE);

        cartTotal = (TextView) mView.findViewById(R.id.product_selector_total);
        // Here the total field serves only as the submit label.
        cartTotal.setText("Submit");
        cartItems = (TextView) mView.findViewById(R.id.product_selector_items);

        cartImage = (ImageView) mView.findViewById(R.id.product_selector_cart_image);

        try {
            cartlayout = mView.findViewById(R.id.product_selector_cart_layout);
            button_layout_cardview = mView.findViewById(R.id.button_layout_cardview);



            // Tapping the cart bar sends every loaded row to ConfirmPricelistRequest, not only the
            // edited ones. Errors are logged.
            cartlayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        ConfirmPricelistRequest(mOriginalDataList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!", Toast.LENGTH_SHORT).show();
        }

        try {
            distributorSelect = (TextView) mView.findViewById(R.id.product_selector_distributor);
            distributorLayout = (LinearLayout) mView.findViewById(R.id.product_selector_distributor_layout);
            distributorChangeImage = (ImageView) mView.findViewById(R.id.product_selector_distributor_image);

            // The distributor chooser row is hidden on this screen.
            distributorSelect.setVisibility(View.GONE);
            distributorLayout.setVisibility(View.GONE);
            distributorChangeImage.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to set distributor !!!", Toast.LENGTH_SHORT).show();
        }


        //activation and implementation sections
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                backPressed = true;

                if (IsSearchVisible() != View.GONE) {
                    try {
                        hideOffScreenSearchLayout();
                        RefreshPageData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }
        }, requireActivity());

        // A tap on a search result passes the row at that position of the filtered list to
        // onListViewItemClicked.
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

        //Second Level initialization
        try {
            // Builds the tabs from loaded data. This has to run before CheckIfProductDownloaded,
            // which looks at mOriginalDataList to decide whether products must be fetched.
            LoadDataAndSetupTabs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Any failure here only shows a toast; the screen still opens with whatever rows were
            // loaded.
            CheckIfProductDownloaded();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to fetch territory products. Contact administrator", Toast.LENGTH_SHORT).show();
        }

        // Posting delays the reset until after the current layout pass, so values set while the
        // first rows bind do not carry over.
        mView.post(new Runnable() {
            @Override
            public void run() {
                lastItem = null;
                lastSelectedRow = new OEDataRow();
                lastItemType = "";
            }
        });

        // In details mode there is nothing to submit, so the submit bar is hidden.
        if (detailsMode) {
            button_layout_cardview.setVisibility(View.GONE);

        }

        return mView;
    }

    /**
     * Each page that becomes selected is refreshed 200 ms later. The code notifies that tab
     * fragment's recycler adapter, or the pager adapter when the fragment or its adapter does not
     * exist yet. Each call adds one more listener to the pager.
     */
    public void setupPageChangeListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        BaseTabFragment fragment = ((ViewPagerAdapter) mViewPager.getAdapter()).mFragmentList.get(position);
                        if (fragment != null && fragment.mRecyclerAdapter != null)
                            fragment.mRecyclerAdapter.notifyDataSetChanged();
                        else
                            mViewPagerAdapter.notifyDataSetChanged();
                    }
                }, 200);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Completion hook for an asynchronous page load. It attaches the page listener, applies the
     * strict-pricelist check and stops the render trace.
     */
    @Override
    protected void AsyncPageLoadCompleteCallback() {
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
     * Completion hook for a synchronous page load, doing the same work as the asynchronous hook.
     */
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
     * Acts only with strict pricelists. A pricelist problem shows the collected messages, then
     * leaves the screen the same way the back handler does.
     */
    private void validatePricelist() {
        if (feature_strict_pricelist && invalidPricelist) {
            ShowAlertDialog(getActivity(), "Invalid Pricelist", invalid_price_message);
            scope.main().setOnBackPressed(null, null);
            scope.main().onBackPressed();
        }
    }

    /**
     * Downloads products only when loading produced no rows, no download has started for this
     * view, and a territory is known. With the too-many-products feature installed, it shows an
     * alert instead. The background step fetches territory products, products in batches, and sale
     * schemes for the territory and outlet.
     */
    private void CheckIfProductDownloaded() {
        if (mOriginalDataList.size() < 1 && !productDownloadCalled) {
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "true");

            if (territory_id > 0) {
                if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                    productDownloadCalled = true;
                    PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            List<Object> territory_ids = new ArrayList<Object>();
                            territory_ids.add(territory_id);
                            TerritoryProductDB.DownloadTerritoryProducts(getActivity(), territory_ids);
                            ProductsDB.DownloadProductsInBatch(getActivity());
                            SaleSchemeService.performFullSync(getActivity(), territory_id, retailer_id);

                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            // The completion step fills in a still-zero distributor by the same
                            // rules as onCreate, then rebuilds the page so the downloaded products
                            // appear.
                            if (distributor_id == 0) {
                                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || role_vansales) {
                                    distributor_id = OEUser.current(getActivity()).getPartnerId();
                                } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                                    //getting distributor_id based on DO
                                    OEDataRow partnerData = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                                    if (partnerData != null && partnerData.hasField("parent_id")) {
                                        distributor_id = partnerData.getInt("parent_id");
                                    }
                                } else {
                                    if (beatplanid > 0) {
                                        List<OEDataRow> beatplanlist = new BeatPlanDB(getActivity())
                                                .select("id = ? ", new String[]{"" + beatplanid});
                                        if (beatplanlist.size() > 0) {
                                            territory_id =
                                                    Integer.parseInt(beatplanlist.get(0).getM2ORecord("territory_id").getValue());
                                            List<OEDataRow> territorydistributor = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                                            if (territorydistributor.size() > 0 && territorydistributor.get(0).hasField("distributor_id")) {
                                                distributor_id = territorydistributor.get(0).getM2ORecord("distributor_id").getID();
                                            }
                                        }
                                    }
                                }
                            }
                            RefreshFullPage(territory_id, distributor_id);



                            return null;
                        }
                    });
                } else {
                    ShowAlertDialog(mContext, "Product Load Failed!!", "Try performing Master Sync or contact Support Team!!");
                }
            }
        }
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup savedInstanceState) {
        return inflater.inflate(R.layout.cart_tablayout, savedInstanceState, false);
    }


    @Override
    public void LoadData() throws Exception {

        // Each load starts with a clean validity state, so messages from an earlier load are not
        // repeated.
        invalidPricelist = false;
        invalid_price_message = "";

        //updating ordered stock in territory product
        try {
            // With sold stock shown, each territory product's ordered_stock becomes today's
            // ordered quantity in base units. This is the sum of line quantity times the unit's
            // factor_inv over non-cancelled orders for the same product, territory and
            // distributor, dated after the local day. Lines of 2 and 3 in a unit with factor_inv
            // 12 give 60; with no lines, coalesce gives 0.
            if (ModulesConfig.IsInstalled("feature_show_sold_stock", mContext)) {
                new ProductsDB(mContext).ExecuteQuery("UPDATE  territory_product  SET ordered_stock = " +
                        "(  select coalesce(cast(sum(sol.product_uom_qty*pu.factor_inv) as integer),0)  from sale_order so    " +
                        "left join sale_order_line sol on sol.order_id = so.id " +
                        "left join product_uom pu on pu.id = sol.product_uom  where so.state != 'cancel'" +
                        " and datetime(strftime('%s',so.date_order), 'unixepoch', 'localtime')>'" + OEDate.getLocalDay() + "'" +
                        " and territory_product.product_id = sol.product_id and territory_product.territory_id = so.territory_id " +
                        "and territory_product.distributor_id = so.distributor_id )");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            pricelist_id = 0;
            pricelist_row = new OEDataRow();

            // A pricelist chosen by the caller wins; otherwise findPricelist tries the outlet's
            // pricelist and then the territory's. When none is found, strict mode marks the page
            // invalid and the rows keep their own prices.
            if (bundle.containsKey("selected_pricelist_id") && bundle.getInt("selected_pricelist_id") > 0) {
                pricelist_id = bundle.getInt("selected_pricelist_id");
                pricelist_row = new PricelistDB(mContext).select(pricelist_id);
            } else {
                findPricelist();
            }
            if (pricelist_id > 0) {
                loadPricelist();
            } else {
                if (feature_strict_pricelist) {
                    invalidPricelist = true;
                    invalid_price_message = "Pricelist not mapped.";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These run before the product query below, so any values they write are read into the
        // rows.
        ProductsDB.UpdateFocusProductStatus(getActivity());
        ProductsDB.UpdateRetailerProductStockStatus(getActivity(), retailer_id);

        // The flat row list becomes the page data. selectTerritoryProductInSequence also fills the
        // group maps used for tabs as a side effect.
        setDataList(selectTerritoryProductInSequence());

        // Custom tabs are registered in this order: smart cart, favourites, exclusive. Each one is
        // added only when its group exists.
        List<OEGroup> customTabs = new ArrayList<OEGroup>();
        if (smartcart != null) {
            customTabs.add(smartcart);
        }
        if (favouriteProds != null) {
            customTabs.add(favouriteProds);
        }
        if (customProds != null) {
            customTabs.add(customProds);
        }
        setCustomTabs(customTabs);
    }

    /**
     * Supplies the product model as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    /**
     * Redraws the pages and then, after the current pass, forgets the last edited item.
     */
    private void RefreshPageData() {
        mViewPagerAdapter.notifyDataSetChanged();
        mView.post(new Runnable() {
            @Override
            public void run() {
                lastItem = null;
                lastSelectedRow = new OEDataRow();
                lastItemType = "";
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search layout matches rows on the name and default_code fields.
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_base_tab_fragment_search);

        searchItem.getActionView().setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                List<String> searchFields = Arrays.asList("name", "default_code");
                showOffscreenSearchLayout("Search by name or code", searchFields);
            }
        });
    }

    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pricelist_change_request_item, parent, false);
        return new CartViewHolder(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the open-order state set in onCreateView.
        orderInProgress = false;
    }


    /**
     * Binds one row and, as a side effect, normalises its pricing fields. It writes
     * pricelist_base_price, final_price, new_special_discount and new_fixed_cost back into the
     * row, so later binds and ConfirmPricelistRequest see them. A null holder gets a fresh one, so
     * the method can also build views outside the recycler.
     */
    @Override
    public View CreateRecyclerListItemView(AdapterItemHolder viewHolder, OEDataRow row, boolean horizontal) {

        if (viewHolder == null) {
            View itemLayout = LayoutInflater.from(mContext).inflate(R.layout.pricelist_change_request_item, null, false);
            viewHolder = new CartViewHolder(itemLayout);
        }

        final CartViewHolder finalViewHolder = (CartViewHolder) viewHolder;

        finalViewHolder.productName.setText(row.getString("name"));

        // Hidden rows show the disabled overlay and drop the remove button, so only the enable
        // action on the overlay can bring them back.
        if (row.hasField("hide") && row.getBoolean("hide")) {
            finalViewHolder.prodDisabledLayout.setVisibility(View.VISIBLE);
            finalViewHolder.removeProduct.setVisibility(View.GONE);
        } else {
            finalViewHolder.prodDisabledLayout.setVisibility(View.GONE);
            finalViewHolder.removeProduct.setVisibility(View.VISIBLE);
        }

        double basePrice = 0;
        // The base price prefers the pricelist base and falls back to lst_price. The fallback is
        // copied into pricelist_base_price, because the discount-percent listener and the request
        // JSON both read that field.
        if (row.hasField("pricelist_base_price")) {
            finalViewHolder.basePriceValue.setText("" + MathHelper.roundConfig(row.getString("pricelist_base_price")));
            basePrice = row.getDouble("pricelist_base_price");
        } else if (row.hasField("lst_price")) {
            finalViewHolder.basePriceValue.setText("" + MathHelper.roundConfig(row.getString("lst_price")));
            basePrice = row.getDouble("lst_price");
            row.put("pricelist_base_price", basePrice);
        }

        // MRP shows the territory value when it is positive, then the product value. With neither,
        // the field keeps whatever text it had.
        if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
            finalViewHolder.mrpValue.setText("" + MathHelper.roundConfig(row.getString("t_mrp")));
        } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
            finalViewHolder.mrpValue.setText("" + MathHelper.roundConfig(row.getString("mrp")));
        }

        // percent_price is the pricelist discount. For example, a base of 200 with 10 percent
        // gives 200 - 10*200/100 = 180. That result is stored as final_price, and the extra
        // discount and fixed cost steps start from it.
        if (row.hasField("percent_price")) {
            finalViewHolder.currMarginValue.setText(MathHelper.roundConfig(row.getString("percent_price")) + "%");
            basePrice = basePrice - row.getDouble("percent_price") * basePrice / 100;
        }

        row.put("final_price", basePrice);

        // An explicit new_special_discount, which is an amount, wins. Only when it is zero is it
        // recomputed as extra_margin percent of the discounted base. In the example, extra_margin
        // 5 gives 9, and the field shows the amount 9 rather than a percentage.
        double special_discount = 0;

        if (row.hasField("new_special_discount")) {
            special_discount = row.getDouble("new_special_discount");
        }

        if (row.hasField("extra_margin")) {
            finalViewHolder.currentExtraMargin.setText("Current : " + MathHelper.roundConfig(row.getString("extra_margin")) + "%");

            if (special_discount == 0) {
                special_discount = row.getDouble("extra_margin") / 100 * basePrice;
            }


        } else {
            finalViewHolder.currentExtraMargin.setText("Current : 0%");
        }
        finalViewHolder.extraMarginValue.setText("" + special_discount);
        // The amount is subtracted and stored back, so the next bind reuses that amount instead of
        // recomputing it from extra_margin.
        basePrice = basePrice - special_discount;
        row.put("new_special_discount", special_discount);

        // The fixed cost is added: an edited new_fixed_cost first, then the pricelist fixed_cost
        // (copied into new_fixed_cost), else 0. With a fixed cost of 4, the example ends at 180 -
        // 9 + 4 = 175.
        if (row.hasField("new_fixed_cost")) {
            finalViewHolder.fixedCostValue.setText("" + MathHelper.roundConfig(row.getString("new_fixed_cost")));
            basePrice = basePrice + row.getDouble("new_fixed_cost");

        } else if (row.hasField("fixed_cost")) {
            finalViewHolder.fixedCostValue.setText("" + MathHelper.roundConfig(row.getString("fixed_cost")));
            basePrice = basePrice + row.getDouble("fixed_cost");
            row.put("new_fixed_cost", row.getDouble("fixed_cost"));
        } else {
            finalViewHolder.fixedCostValue.setText("0");
            row.put("new_fixed_cost", 0);
        }


        finalViewHolder.finalPriceText.setText("" + MathHelper.roundConfig("" + basePrice));

        // Details mode is read-only and recomputes from pricelist values alone, ignoring edits,
        // with extra_margin applied as a percent of the discounted base. The same example runs
        // 200, 180, 180 less 5 percent = 171, plus 4 = 175. The fields show the percent and fixed
        // cost rather than amounts.
        if (detailsMode) {
            finalViewHolder.currentExtraMargin.setVisibility(View.INVISIBLE);
            finalViewHolder.removeProduct.setVisibility(View.GONE);
            finalViewHolder.enableProduct.setVisibility(View.GONE);
            finalViewHolder.extraMarginValue.setEnabled(false);
            finalViewHolder.fixedCostValue.setEnabled(false);


            if (row.hasField("extra_margin")) {
                finalViewHolder.extraMarginValue.setText(MathHelper.roundConfig(row.getString("extra_margin")) + "%");
            } else {
                finalViewHolder.extraMarginValue.setText("0%");
            }

            if (row.hasField("fixed_cost")) {
                finalViewHolder.fixedCostValue.setText("" + MathHelper.roundConfig(row.getString("fixed_cost")));
            } else {
                finalViewHolder.fixedCostValue.setText("0");
            }

            basePrice = 0;
            if (row.hasField("pricelist_base_price")) {
                basePrice = row.getDouble("pricelist_base_price");
            } else if (row.hasField("lst_price")) {
                basePrice = row.getDouble("lst_price");
            }

            if (row.hasField("percent_price")) {
                basePrice = basePrice - row.getDouble("percent_price") * basePrice / 100;
            }

            if (row.hasField("extra_margin")) {
                basePrice = basePrice - row.getDouble("extra_margin") * basePrice / 100;
            }

            if (row.hasField("fixed_cost")) {
                basePrice = basePrice + row.getDouble("fixed_cost");
            }

            finalViewHolder.finalPriceText.setText("" + MathHelper.roundConfig("" + basePrice));

        } else {
            // Remove and enable only toggle hide on the shared row. That flag is sent as the
            // product's hide value when the request is built.
            finalViewHolder.removeProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.put("hide", true);
                    finalViewHolder.prodDisabledLayout.setVisibility(View.VISIBLE);
                    finalViewHolder.removeProduct.setVisibility(View.GONE);
                }
            });

            finalViewHolder.enableProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.put("hide", false);
                    finalViewHolder.prodDisabledLayout.setVisibility(View.GONE);
                    finalViewHolder.removeProduct.setVisibility(View.VISIBLE);
                }
            });

            // Runs both when the field gains and when it loses focus. It marks the row edited,
            // stores the field's current text as new_fixed_cost, and shows final_price plus fixed
            // cost minus the discount amount, unrounded; for example 180 + 6 - 9 = 177.
            finalViewHolder.fixedCostValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    row.put("fixed_cost_edited", true);
                    lastSelectedLayout = finalViewHolder;
                    row.put("new_fixed_cost", lastSelectedLayout.fixedCostValue.getText());
                    lastSelectedLayout.finalPriceText.setText("" + (row.getDouble("final_price") + row.getDouble("new_fixed_cost") - row.getDouble("new_special_discount")));
                }
            });

            // Any text change also marks the fixed cost as edited. ConfirmPricelistRequest only
            // tests whether the flag is present, never its value.
            finalViewHolder.fixedCostValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    row.put("fixed_cost_edited", true);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Stores the typed amount and converts it to a percent of the pricelist-discounted
            // base for the request. base_price is pricelist_base_price less percent_price percent
            // of it, and the percent is amount * 100 / base_price, so 9 on a base of 180 gives 5.
            // A missing percent_price is first set to 0. A zero base gives an infinite or NaN
            // result, since double division does not throw.
            finalViewHolder.extraMarginValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    lastSelectedLayout = finalViewHolder;
                    row.put("new_special_discount", lastSelectedLayout.extraMarginValue.getText());
                    lastSelectedLayout.finalPriceText.setText("" + (row.getDouble("final_price") + row.getDouble("new_fixed_cost") - row.getDouble("new_special_discount")));
                    if (!row.hasField("percent_price")) {
                        row.put("percent_price", 0);
                    }
                    //Storing the new_special_discount percent
                    double base_price = (row.getDouble("pricelist_base_price") - row.getDouble("percent_price") * row.getDouble("pricelist_base_price") / 100);
                    double special_discount_percent = (row.getDouble("new_special_discount") * 100) / base_price;
                    row.put("new_special_discount_percent", special_discount_percent);

                }
            });

            // Any text change marks the discount as edited, which decides what an edit request
            // sends for extra_margin.
            finalViewHolder.extraMarginValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    row.put("special_discount_edited", true);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return viewHolder.itemView;
    }


    /**
     * Runs the product query and turns each cursor row into a data row. Along the way it fills the
     * category, variant, favourite and exclusive groups and the comma-separated product_ids. All
     * group state is reset first, so every call rebuilds it from scratch.
     */
    private List<OEDataRow> selectTerritoryProductInSequence() throws Exception {
        new Date();
        List data = new ArrayList();
        List newData = new ArrayList();
        product_ids = "";
        variantGroups = new TreeMap<String, OEGroup>();
        variantCategoryGroups = new TreeMap<String, OEGroup>();
        groups = new TreeMap<String, OEGroup>();
        AllGroup = null;
        customProds = null;
        smartcart = null;
        favouriteProds = null;

        Cursor playersCursor = null;
        ProductsDB prodDB = new ProductsDB(mContext);


        String query = "";
        boolean showQty = ModulesConfig.IsInstalled("feature_live_stock", getActivity());
        String sortby = "";
        if (ModulesConfig.IsInstalled("feature_stockwise_sort", getActivity())) {
            sortby = "avail_qty desc, ";
        }

        String filter = "";
        // The business group filter keeps only groups that appear on a relation between this
        // distributor and outlet and are also in the user's list, without duplicates. The list
        // text "[3, 7]" with its brackets removed gives "p.group_id in (3, 7) and ". With no
        // match, products are not filtered by group.
        if (ModulesConfig.IsInstalled("feature_business_groups", getActivity())) {
            //getting Business group ids valid for the ditributor and retailer

            List<OEDataRow> distributor_retailer_rel = new DistributorRetailerRelDB(mContext).selectRaw("supplier_id=" + distributor_id + " and customer_id=" + retailer_id);

            List<Integer> distributor_business_grps = new ArrayList<>();

            //Business group filter in app user
            List<Integer> userBgIds = OEUser.current(mContext).getBusinessGroupList();
            for (OEDataRow row : distributor_retailer_rel) {
                if (row.hasField("bg_id") && userBgIds.contains(row.getInt("bg_id")) && row.hasField("supplier_id")) {
                    if (!distributor_business_grps.contains(row.getInt("bg_id"))) {
                        distributor_business_grps.add(row.getInt("bg_id"));
                    }
                }
            }

            if (distributor_business_grps.size() > 0) {
                filter = " p.group_id in (" + distributor_business_grps.toString().replace("[", "").replace("]", "") + ") and ";
            }

        }

        try {
            // With territory products, each active product is joined to its active territory rows,
            // limited to the territory and distributor when those are nonzero. Grouping by p.id
            // keeps one row per product when several territory rows match. Ordering puts stock
            // first when stockwise sort is installed, then exclusive, priority, focus target and
            // territory sequence.
            if (ModulesConfig.IsInstalled("module_territory_product", mContext)) {
                query = "select p.*, tp.mrp as t_mrp, tp.purchase_price as purchase_price," +
                        "tp.priority, tp.price as price, tp.sequence," +
                        "uom.factor_inv,uom.name as default_uom_name" +
                        ",tp.ordered_stock, tp.distributor_id,  tp.total_quantity as avail_qty, 2 as territory_variant_count" +
                        " , pavg.name as group_name, pavv.name as variant_name "
                        + " from territory_product tp     INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " +
                        ((territory_id != 0) ? " and tp.territory_id = " + territory_id : "") +
                        ((distributor_id != 0) ? " and tp.distributor_id = " + distributor_id : "") + "  LEFT JOIN product_uom" +
                        " as uom on uom.id = p.uom_id" +
                        "    left join product_attribute_value pavg on p.group_attr_id = pavg.id" +
                        " left join product_attribute_value pavv on p.variant_attr_id = pavv.id " +
                        "  WHERE " + filter + " p.active = 'true' " +
                        " group by p.id " +
                        "  order by " + sortby + " p.exclusive DESC, tp.priority DESC, p.focus_target DESC, tp.sequence";
            } else {
                // Without territory products, the same aliased columns are filled with zeros, so
                // the column list below can read either query shape.
                query = "select p.*, 0 as t_mrp, 0 as purchase_price,0 as priority, 0 as price, 0 as sequence,uom.factor_inv,uom.name as default_uom_name,0 as ordered_stock, 0 as distributor_id,  0 as avail_qty, 2 as territory_variant_count , pavg.name as group_name, pavv.name as variant_name  from product_product p    LEFT JOIN product_uom as uom on uom.id = p.uom_id    left join product_attribute_value pavg " +
                        "on p.group_attr_id = pavg.id left join product_attribute_value pavv on p.variant_attr_id = pavv.id   WHERE " + filter + " p.active = 'true'  group by p.id   order by " + sortby + " p.exclusive DESC, p.focus_target DESC";
            }

            playersCursor = db(getActivity()).RawQuery(query);

            // Row keys come from the model and default columns plus every alias the query adds,
            // and each value is read from the cursor using its column's type.
            List<OEColumn> columns = db(getActivity()).getModelColumns();
            columns.addAll(db(getActivity()).getDefaultCols());
            columns.add(new OEColumn("sequence", "Sequence", BaseFields.integer(0)));
            columns.add(new OEColumn("priority", "Priority", BaseFields.integer(0)));
            columns.add(new OEColumn("distributor_id", "distributor_id", BaseFields.integer(0)));
            columns.add(new OEColumn("t_mrp", "t_mrp", BaseFields.numeric()));
            columns.add(new OEColumn("purchase_price", "purchase_price", BaseFields.numeric()));
            columns.add(new OEColumn("price", "Territory Price", BaseFields.integer(0)));
            columns.add(new OEColumn("avail_qty", "avail_qty", BaseFields.integer()));
            columns.add(new OEColumn("factor_inv", "factor_inv", BaseFields.numeric()));
            columns.add(new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("group_name", "group_name", BaseFields.varchar(100)));
            columns.add(new OEColumn("variant_name", "variant_name", BaseFields.varchar(100)));
            columns.add(new OEColumn("territory_variant_count","territory variant count", BaseFields.integer(1)));
            columns.add(new OEColumn("ordered_stock", "avail_qty", BaseFields.integer()));

            if (playersCursor.moveToFirst()) { //move cursor to first row
                do {
                    // Prepare data row
                    OEDataRow data_row = new OEDataRow();
                    for (OEColumn c : columns) {
                        data_row.put(c.getName(), db(getActivity()).createRowData(c, playersCursor));
                    }
                    data_row.put("mss_timercheck", false);

                    // A row can join the exclusive tab, the favourites tab and its category group
                    // at the same time. Favourites also need the favourites feature.
                    if (data_row.hasField("custom") && data_row.getBoolean("custom")) {
                        AddToExclusiveProds(data_row);
                    }
                    if (has_favourites && (data_row.hasField("is_secondary_favorite") && data_row.getBoolean("is_secondary_favorite"))) {
                        AddToFavourites(data_row);
                    }

                    //Merging Outlet Pricelist Values :
                    if (pricelistitems.size() > 0) {
                        MergePricelistValues(data_row);
                    } else {
                        if (data_row.hasField("price") && data_row.getDouble("price") > 0) {
                            data_row.put("lst_price", data_row.getDouble("price"));
                        }
                    }

                    // The outlet's tax_source is copied onto every row.
                    if(retailerObj!=null && retailerObj.hasField("tax_source")){
                        data_row.put("tax_source", retailerObj.getDouble("tax_source"));
                    }

                    // a failure while grouping by category is logged and the row is still listed
                    try {
                        // A category group is created together with its first row, and GroupColumn
                        // is looked up only once. A row whose category cannot be browsed gets no
                        // category group but is still added to the full list below.
                        if (!groups.containsKey(data_row.getM2ORecord("categ_id").getValue())) {
                            if (GroupColumn == null) {
                                GroupColumn = prodDB.getModelColumn(GetGroupKey());
                            }
                            if (data_row.getM2ORecord("categ_id").browse() != null) {
                                String categ_name_value = OEM2ORecord.CheckMany2OneFieldData(data_row, GroupColumn.getName());
                                groups.put(data_row.getM2ORecord("categ_id").getValue(), new OEGroup(data_row.getString("categ_id"), categ_name_value));
                                groups.get(data_row.getM2ORecord("categ_id").getValue()).get_childRows().add(data_row);
                            }
                        } else {
                            groups.get(data_row.getM2ORecord("categ_id").getValue()).get_childRows().add(data_row);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    data.add(data_row);


                    // For Variants
                    if (!showQty || (data_row.getDouble("avail_qty") > 0)) {
                        if (!variantGroups.containsKey(data_row.getM2ORecord("product_tmpl_id").getValue())) {
                            List<OEDataRow> childRows = new ArrayList<>();
                            childRows.add(data_row);
                            String vari_name_value = OEM2ORecord.CheckMany2OneFieldData(data_row, GroupColumn.getName());

                            OEGroup vgroup = new OEGroup(data_row.getM2ORecord("categ_id").getValue(), vari_name_value);
                            vgroup.set_childRows(childRows);
                            variantGroups.put(data_row.getM2ORecord("product_tmpl_id").getValue(), vgroup);


                            if (!variantCategoryGroups.containsKey(data_row.getM2ORecord("categ_id").getValue())) {
                                childRows = new ArrayList<OEDataRow>();
                                childRows.add(data_row);
                                OEGroup category_group = new OEGroup(data_row.getM2ORecord("categ_id").getValue(), vari_name_value);
                                category_group.set_childRows(childRows);
                                variantCategoryGroups.put(data_row.getM2ORecord("categ_id").getValue(), category_group);
                            } else {
                                variantCategoryGroups.get(data_row.getM2ORecord("categ_id").getValue()).get_childRows().add(data_row);
                            }
                        } else {
                            variantGroups.get(data_row.getM2ORecord("product_tmpl_id").getValue()).get_childRows().add(data_row);
                        }
                    }

                    // Builds a list such as "5,9,12", which setupDataHashMap uses in its IN
                    // clause.
                    if (product_ids.equalsIgnoreCase("")) {
                        product_ids += data_row.getInt("id");
                    } else {
                        product_ids += "," + data_row.getInt("id");
                    }


                } while (playersCursor.moveToNext());
            }
            playersCursor.close();
        } catch (Exception e) {
            // On failure, the rows read so far are kept and a toast is shown.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        for (Object o : newData) {
            OEDataRow data_row = (OEDataRow) o;
            data.add(data_row);
            if (!variantGroups.containsKey(data_row.getM2ORecord("product_tmpl_id").getValue())) {
                List<OEDataRow> childRows = new ArrayList<>();
                childRows.add(data_row);
                String vari_name_value = OEM2ORecord.CheckMany2OneFieldData(data_row, GroupColumn.getName());

                OEGroup vgroup = new OEGroup(data_row.getM2ORecord("categ_id").getValue(), vari_name_value);
                vgroup.set_childRows(childRows);
                variantGroups.put(data_row.getM2ORecord("product_tmpl_id").getValue(), vgroup);

                if (!variantCategoryGroups.containsKey(data_row.getM2ORecord("categ_id").getValue())) {
                    childRows = new ArrayList<OEDataRow>();
                    childRows.add(data_row);
                    OEGroup category_group = new OEGroup(data_row.getM2ORecord("categ_id").getValue(), vari_name_value);
                    category_group.set_childRows(childRows);
                    variantCategoryGroups.put(data_row.getM2ORecord("categ_id").getValue(), category_group);
                } else {
                    variantCategoryGroups.get(data_row.getM2ORecord("categ_id").getValue()).get_childRows().add(data_row);
                }
            } else {
                variantGroups.get(data_row.getM2ORecord("product_tmpl_id").getValue()).get_childRows().add(data_row);
            }
        }

        //Add to AllGroup
        AddtoAllGroup(data);

        return data;
    }

    /**
     * Adds every row to the ALL group only when the all-data section is on. The group is created
     * lazily and reset at the start of each product load, so rows are not appended twice.
     */
    private void AddtoAllGroup(List data) {
        if (ShowAllDataSection) {
            if (AllGroup == null) {
                AllGroup = new OEGroup("default_all_collection_group", "ALL");
            }
            AllGroup.get_childRows().addAll(data);
        }
    }

    /**
     * The exclusive group is created lazily, so it exists only when at least one custom product
     * was read. LoadData and setupDataHashMap add its tab only in that case.
     */
    private void AddToExclusiveProds(OEDataRow row) {
        if (customProds == null) {
            customProds = new OEGroup("custom_outlet_product", "Exclusive");
            List<OEDataRow> customProdRows = new ArrayList<OEDataRow>();
            customProds.set_childRows(customProdRows);
        }
        customProds.get_childRows().add(row);
    }

    /**
     * Favourites follow the same lazy rule: no group and no tab unless a favourite row was read.
     */
    private void AddToFavourites(OEDataRow row) {
        if (favouriteProds == null) {
            favouriteProds = new OEGroup("favourite_product", "Favourites");
            List<OEDataRow> customProdRows = new ArrayList<OEDataRow>();
            favouriteProds.set_childRows(customProdRows);
        }
        favouriteProds.get_childRows().add(row);
    }


    /**
     * The outlet's pricelist wins when it is an active secondary ("S") pricelist, and the method
     * returns at once. Otherwise the territory's pricelist is used under the same test. When
     * neither qualifies, pricelist_id stays at the 0 that LoadData set.
     */
    private void findPricelist() throws Exception {
        if (retailer_id != 0) {
            OEDataRow retailerData = new RetailerDB(mContext).select(retailer_id);
            if (retailerData.hasField("pricelist_id") && retailerData.getM2ORecord("pricelist_id").getID() > 0) {
                OEDataRow pricelistrow = new PricelistDB(mContext).select(retailerData.getM2ORecord("pricelist_id").getID());
                //checking if pricelist is for secondary orders and its valid
                if (pricelistrow.hasField("p_type") && pricelistrow.getString("p_type").equalsIgnoreCase("S") && pricelistrow.hasField("active") && pricelistrow.getBoolean("active")) {
                    pricelist_id = pricelistrow.getInt("id");
                    pricelist_row = pricelistrow;
                    return;
                }
            }
        }
        if (territory_id != 0) {
            OEDataRow territoryData = new ResTerritoryDB(mContext).select(territory_id);
            if (territoryData != null && territoryData.hasField("pricelist_id") && territoryData.getM2ORecord("pricelist_id").getID() > 0) {
                OEDataRow pricelistrow = new PricelistDB(mContext).select(territoryData.getM2ORecord("pricelist_id").getID());
                //checking if pricelist is for secondary orders and its valid
                if (pricelistrow.hasField("p_type") && pricelistrow.getString("p_type").equalsIgnoreCase("S") && pricelistrow.hasField("active") && pricelistrow.getBoolean("active")) {
                    pricelist_id = pricelistrow.getInt("id");
                    pricelist_row = pricelistrow;
                }
            }
        }
    }

    /**
     * Uses the first pricelist item for the row's product and sets lst_price according to the
     * pricelist's p_mode, which defaults to from_pricelist. old_lst_price first keeps the row's
     * previous price and is then overwritten with the reference price of the chosen mode. The
     * returned row is the argument itself.
     */
    private OEDataRow MergePricelistValues(OEDataRow data_row) {
        //we are merging outlet pricelist and source for price
        try {
            String source_for_price = "from_pricelist";
            if (pricelist_row.hasField("p_mode"))
                source_for_price = pricelist_row.getString("p_mode");
            boolean found = false;
            for (OEDataRow plitem : pricelistitems) {
                // a failing pricelist item is logged and the search goes on
                try {
                    if (plitem.hasField("product_id")
                            && plitem.getM2ORecord("product_id").getID() == data_row.getInt("id")) {
                        found = true;
                        OEDataRow productData = new ProductsDB(mContext).select(data_row.getInt("id"));

                        //finding correct price / margin
                        data_row.put("old_lst_price", data_row.getDouble("lst_price"));

                        // from_pricelist takes the item's final price, and the item's lst_price as
                        // the reference.
                        if (source_for_price.equalsIgnoreCase("from_pricelist")) {
                            if (plitem.hasField("final_price")) {
                                data_row.put("lst_price", plitem.getDouble("final_price"));
                                data_row.put("old_lst_price", plitem.getDouble("lst_price"));
                            } else {
                                if (feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message += "\n" + data_row.getString("name") + " Pricelist price is not defined.";
                                    // A strict-mode break leaves the item loop at once, skipping
                                    // the copy of item fields below. Because found is already
                                    // true, the not-found handling is skipped as well.
                                    break;
                                }
                            }
                        } else if (source_for_price.equalsIgnoreCase("from_mrp")) {
                            // from_mrp discounts the territory MRP when it is positive, else the
                            // product MRP, by percent_price; t_mrp 100 with 20 percent gives 100 *
                            // (1 - 20/100) = 80. Without any MRP field, the item's final price is
                            // used.
                            if (data_row.hasField("t_mrp") && data_row.getDouble("t_mrp") > 0) {
                                data_row.put("lst_price", data_row.getDouble("t_mrp") * (1 - plitem.getDouble("percent_price") / 100));
                                data_row.put("old_lst_price", data_row.getDouble("t_mrp"));
                            } else {
                                if (productData.hasField("mrp")) {
                                    data_row.put("lst_price", productData.getDouble("mrp") * (1 - plitem.getDouble("percent_price") / 100));
                                    data_row.put("old_lst_price", data_row.getDouble("mrp"));
                                    if (feature_strict_pricelist && productData.getDouble("mrp") < 1) {
                                        invalidPricelist = true;
                                        invalid_price_message += "\n" + data_row.getString("name") + " Product MRP price is not defined.";
                                        break;
                                    }
                                } else {
                                    data_row.put("lst_price", plitem.getDouble("final_price"));
                                    if (feature_strict_pricelist) {
                                        invalidPricelist = true;
                                        invalid_price_message += "\n" + data_row.getString("name") + " Product MRP price is not defined.";
                                        break;
                                    }
                                }
                            }
                        } else if (source_for_price.equalsIgnoreCase("from_sale_price")) {
                            // from_sale_price follows the same pattern with the territory price
                            // first, then the product's lst_price.
                            if (data_row.hasField("price") && data_row.getDouble("price") > 0) {
                                data_row.put("lst_price", data_row.getDouble("price") * (1 - plitem.getDouble("percent_price") / 100));
                                data_row.put("old_lst_price", data_row.getDouble("price"));
                            } else {
                                if (productData.hasField("lst_price")) {
                                    data_row.put("lst_price", productData.getDouble("lst_price") * (1 - plitem.getDouble("percent_price") / 100));
                                    data_row.put("old_lst_price", productData.getDouble("lst_price"));
                                    if (feature_strict_pricelist && productData.getDouble("lst_price") < 1) {
                                        invalidPricelist = true;
                                        invalid_price_message += "\n" + data_row.getString("name") + " Product Sale price is not defined.";
                                        break;
                                    }
                                } else {
                                    data_row.put("lst_price", plitem.getDouble("final_price"));
                                    if (feature_strict_pricelist) {
                                        invalidPricelist = true;
                                        invalid_price_message += "\n" + data_row.getString("name") + " Product Sale price is not defined.";
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (feature_strict_pricelist) {
                                invalidPricelist = true;
                                invalid_price_message += "\n" + data_row.getString("name") + " Product pricelist mode is not defined.";
                                break;
                            }
                        }
                        // Strict mode rejects a price of zero or below and copies nothing from the
                        // item. Otherwise the item's margins, hide flag, extra margin and fixed
                        // cost (0 when absent) go into the row. pricelist_base_price becomes the
                        // item's lst_price, the base that the item view discounts from.
                        if (feature_strict_pricelist && data_row.getDouble("lst_price") <= 0) {
                            invalidPricelist = true;
                            invalid_price_message += "\n" + data_row.getString("name") + " Invalid Price : " + MathHelper.roundConfig(data_row.getString("lst_price"));
                        } else {
                            data_row.put("percent_price", plitem.getDouble("percent_price"));
                            data_row.put("final_price", plitem.getDouble("final_price"));
                            data_row.put("margin_variable", plitem.getBoolean("margin_variable"));
                            data_row.put("price_min_margin", plitem.getDouble("price_min_margin"));
                            data_row.put("price_max_margin", plitem.getDouble("price_max_margin"));

                            data_row.put("pricelist_base_price", plitem.getDouble("lst_price"));
                            data_row.put("hide", plitem.getBoolean("hide"));
                            if (plitem.hasField("extra_margin")) {
                                data_row.put("extra_margin", plitem.getDouble("extra_margin"));
                            }
                            if (plitem.hasField("fixed_cost")) {
                                data_row.put("fixed_cost", plitem.getDouble("fixed_cost"));
                            } else {
                                data_row.put("fixed_cost", 0);
                            }
                            data_row.put("pricelist_name", pricelist_row.getString("name"));

                        }
                        // Only the first matching item is used.
                        break;
                    }
                } catch (Exception e) {
                    // A failing item is logged and the search goes on to the next item.
                    e.printStackTrace();
                }
            }
            // A product with no item is hidden when the pricelist hides unlisted products, and a
            // positive territory price is used. Strict mode records it as invalid.
            if (!found) {
                if (pricelist_row.hasField("hide_products") && pricelist_row.getBoolean("hide_products")) {
                    data_row.put("hide", true);
                }
                if (data_row.hasField("price") && data_row.getDouble("price") > 0) {
                    data_row.put("lst_price", data_row.getDouble("price"));
                }
                if (feature_strict_pricelist) {
                    invalidPricelist = true;
                    invalid_price_message += "\n" + data_row.getString("name") + " Product pricelist item is not defined.";
                    return data_row;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data_row;
    }

    /**
     * Reads the pricelist's items. When there are none locally, they are downloaded in the
     * background and read again. If there are still none, the rows are cleared and a dialog sends
     * the user back; otherwise the page is rebuilt. Meanwhile the current load goes on with an
     * empty list, so this pass's rows carry unmerged prices.
     */
    private void loadPricelist() throws Exception {
        pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id =" + pricelist_id);
        final List priceListIDs = new ArrayList<Integer>();
        priceListIDs.add(pricelist_id);
        try {
            if (pricelistitems.size() == 0) {
                PerformAsyncTask(mContext, "Syncing Pricelist", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                PricelistItemDB.DownloadPricelistItems(mContext, priceListIDs);
                                return null;
                            }
                        },
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id =" + pricelist_id);
                                if (pricelistitems.size() == 0) {
                                    mOriginalDataList = new ArrayList<>();
                                    ShowCustomAlertDialogSingleOption(mContext, "No Pricelist Items found.", "No Products found in the pricelist. Check Configuration.", "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            scope.main().setOnBackPressed(null, null);
                                            scope.main().onBackPressed();
                                        }
                                    });
                                } else {
                                    RefreshFullPage(territory_id, distributor_id);
                                }
                                return null;
                            }
                        });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds through the base RefreshPage and only logs errors.
     */
    private void RefreshFullPage(int territory_id, int distributor_id) {
        try {
            RefreshPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
    SHOWS A POPUP TO SELECT DISTRIBUTOR
     */
    public void ShowChangeDistributorPopup() {
        // Builds a popup listing each distributor and territory pair found in territory products
        // within the user's territories, shown as "D - " distributor and "T - " territory. With no
        // pairs, a warning is shown and no popup opens. SELECT stores the chosen pair and rebuilds
        // the page.
        final List<OEDataRow> mylist = new ArrayList<OEDataRow>();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_distributor = (Spinner) v.findViewById(R.id.spn_distributor);
        final PopupWindow popupWindow = new PopupWindow(v, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        try {
            String squery = "select t.name,d.name,tp.distributor_id,tp.territory_id  from " +
                    "territory_product tp  left join res_territory t on tp.territory_id = t.id " +
                    "left join res_distributor d on tp.distributor_id = d.id where tp.territory_id IN ( " +
                    new ResTerritoryDB(mContext).getMyTerritoryIDs().toString().replace("[", "").replace("]", "") + " )  " +
                    "group by tp.distributor_id,tp.territory_id";

            DistributorDB ddb = new DistributorDB(mContext);
            Cursor player = ddb.RawQuery(squery);

            if (player.moveToFirst()) {
                do {
                    OEDataRow dr = new OEDataRow();
                    dr.put("territory_name", player.getString(0));
                    dr.put("distributor_name", player.getString(1));
                    dr.put("distributor_id", player.getInt(2));
                    dr.put("territory_id", player.getInt(3));
                    dr.put("title", "D - " + player.getString(1));
                    dr.put("details", "T - " + player.getString(0));
                    mylist.add(dr);
                } while (player.moveToNext());
            } else {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!").setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        spn_distributor.setAdapter(new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, mylist));
        Button btnAdd = (Button) v.findViewById(R.id.btn_add_distributor_to_report);
        btnAdd.setText("SELECT");

        btnAdd.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                try {
                    OEDataRow row = (OEDataRow) spn_distributor.getSelectedItem();
                    distributor_id = row.getInt("distributor_id");
                    territory_id = row.getInt("territory_id");
                    RefreshFullPage(territory_id, distributor_id);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                popupWindow.dismiss();
            }
        });
        Button btnCancel = (Button) v.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btnCancel.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Setting the foreground alpha back to 0 undoes the dimming applied before the
                // popup is shown.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0); // restore clarity
            }
        });
        final MainActivity main = new AppScope(getActivity()).main();
        main.mainframe.getForeground().setAlpha(220); // dim
        // The popup is shown from a posted task on the drawer layout, so it appears after the
        // current pass with the dim already applied.
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Turns every given row into a JSON pricelist, stores it as a draft outlet change request,
     * syncs requests in the background, then opens the retailer actions screen for the outlet. Any
     * failure is only logged and leaves the user on this screen.
     */
    public void ConfirmPricelistRequest(List<OEDataRow> selectedProducts) throws Exception {

        try {
            JSONObject jo = new JSONObject();
            // The header copies the settings of the existing pricelist when one was resolved.
            // Otherwise only the name and currency are set.
            if (pricelist_id > 0) {
                jo.put("ref_pricelist_id", pricelist_id);
                jo.put("p_mode", pricelist_row.getString("p_mode"));
                jo.put("p_type", pricelist_row.getString("p_type"));
                jo.put("active", pricelist_row.getBoolean("active"));
                jo.put("hide_products", pricelist_row.getBoolean("hide_products"));
            }

            jo.put("name", bundle.getString("new_pricelist_name"));
            // The currency comes from the first application row, when it has one.
            List<OEDataRow> appObj = new ApplicationDB(mContext).select();
            if (appObj.size() > 0) {
                OEDataRow app_obj = appObj.get(0);
                if (app_obj.hasField("currency_id")) {
                    jo.put("currency_id", app_obj.getInt("currency_id"));
                }
            }

            JSONArray jaItemList = new JSONArray();
            // For each product, lst_price is the pricelist base and final_price applies
            // percent_price, so 200 with 10 percent gives 180. Missing values are sent as 0.
            for (OEDataRow row : selectedProducts) {
                JSONObject joProduct = new JSONObject();
                joProduct.put("name", row.getString("name"));
                joProduct.put("product_id", row.getInt("id"));
                if (row.hasField("percent_price")) {
                    joProduct.put("percent_price", row.getDouble("percent_price"));
                } else {
                    joProduct.put("percent_price", 0);
                }
                if (row.hasField("pricelist_base_price")) {
                    joProduct.put("lst_price", row.getDouble("pricelist_base_price"));
                } else {
                    joProduct.put("lst_price", 0);
                }

                if (row.hasField("pricelist_base_price") && row.hasField("percent_price")) {
                    joProduct.put("final_price", row.getDouble("pricelist_base_price") * (1 - row.getDouble("percent_price") / 100));
                } else if (row.hasField("pricelist_base_price")) {
                    joProduct.put("final_price", row.getDouble("pricelist_base_price"));
                } else {
                    joProduct.put("final_price", 0);
                }

                // new_pricelist sends new_fixed_cost, which every bound row has (the edited value,
                // the pricelist fixed cost, or 0); rows never bound send 0. edit_pricelist sends
                // the edited value only when the row is flagged, else the pricelist fixed cost.
                // With no request_type, the key is not written.
                if (bundle.containsKey("request_type")) {
                    if (bundle.getString("request_type").equalsIgnoreCase("new_pricelist")) {
                        if (row.hasField("new_fixed_cost")) {
                            joProduct.put("fixed_cost", row.getDouble("new_fixed_cost"));
                        } else joProduct.put("fixed_cost", 0);
                    } else if (bundle.getString("request_type").equalsIgnoreCase("edit_pricelist")) {
                        if (row.hasField("fixed_cost_edited")) {
                            if (row.hasField("new_fixed_cost")) {
                                joProduct.put("fixed_cost", row.getDouble("new_fixed_cost"));
                            } else if (row.hasField("fixed_cost")) {
                                joProduct.put("fixed_cost", row.getDouble("fixed_cost"));
                            } else joProduct.put("fixed_cost", 0);
                        } else if (row.hasField("fixed_cost")) {
                            joProduct.put("fixed_cost", row.getDouble("fixed_cost"));
                        } else joProduct.put("fixed_cost", 0);
                    }
                }
                // extra_margin is sent as a percentage. new_pricelist sends
                // new_special_discount_percent, which exists only after the discount field had a
                // focus change, else 0. edit_pricelist falls back to the pricelist's extra_margin
                // when the discount was not edited.
                if (bundle.containsKey("request_type")) {
                    if (bundle.getString("request_type").equalsIgnoreCase("new_pricelist")) {
                        if (row.hasField("new_special_discount_percent")) {
                            joProduct.put("extra_margin", row.getDouble("new_special_discount_percent"));
                        } else joProduct.put("extra_margin", 0);
                    } else if (bundle.getString("request_type").equalsIgnoreCase("edit_pricelist")) {
                        if (row.hasField("special_discount_edited")) {
                            if (row.hasField("new_special_discount_percent")) {
                                joProduct.put("extra_margin", row.getDouble("new_special_discount_percent"));
                            } else if (row.hasField("extra_margin")) {
                                joProduct.put("extra_margin", row.getDouble("extra_margin"));
                            } else joProduct.put("extra_margin", 0);
                        } else if (row.hasField("extra_margin")) {
                            joProduct.put("extra_margin", row.getDouble("extra_margin"));
                        } else joProduct.put("extra_margin", 0);
                    }
                }

                if (row.hasField("hide")) {
                    joProduct.put("hide", row.getBoolean("hide"));
                } else {
                    joProduct.put("hide", false);
                }

                jaItemList.put(joProduct);
            }
            jo.put("products", jaItemList);

            // The request is a draft dated today, with the comments argument, the type and label,
            // and the outlet id. The JSON goes into val2 and val1 is left empty.
            OEValues requestVal = new OEValues();
            requestVal.put("req_date", OEDate.getDate());
            requestVal.put("comments", bundle.getString("request_comments"));
            requestVal.put("status", "draft");
            if (bundle.containsKey("request_type")) {
                if (bundle.getString("request_type").equalsIgnoreCase("new_pricelist")) {
                    requestVal.put("request_type", "new_pricelist");
                    requestVal.put("request_label", "New Pricelist");
                } else if (bundle.getString("request_type").equalsIgnoreCase("edit_pricelist")) {
                    requestVal.put("request_type", "edit_pricelist");
                    requestVal.put("request_label", "Edit Pricelist");
                }
            }
            requestVal.put("outlet_id", retailer_id);
            requestVal.put("val1", "");
            requestVal.put("val2", jo.toString());

            // The request is created locally before the sync starts. Sync errors are caught and
            // logged, so the background step returns normally.
            new OutletChangeRequestDB(mContext).create(requestVal);
            Toast.makeText(mContext, "Request Confirmed!", Toast.LENGTH_SHORT).show();

            PerformAsyncTask(mContext, "Syncing Requests", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                                try {

                                    new OutletChangeRequestDB(mContext);
                                    OutletChangeRequestDB.performSyncData(mContext, false);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            return null;
                        }
                    },
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            // The outlet id and mid are added to this screen's own argument
                            // bundle, which is then passed to the retailer actions screen.
                            bundle.putInt("id", retailerObj.getInt("id"));
                            bundle.putString("mid", retailerObj.getString("mid"));
                            new AppScope(getActivity()).main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, true);

                            return null;
                        }
                    }
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onListViewItemClicked(OEDataRow data) throws Exception {


    }

    /**
     * Tab order is ALL first, then smart cart, favourites and exclusive when present, then
     * category groups in product_category sequence order for the categories of loaded products.
     * Matching relies on group keys being the category id as text. A category with no group is
     * skipped.
     */
    @Override
    public void setupDataHashMap() throws Exception {

        this.mOriginalDataHashMap = new ArrayList<>();

        this.mOriginalDataHashMap.add(AllGroup);
        if (smartcart != null) this.mOriginalDataHashMap.add(smartcart);
        if (favouriteProds != null) this.mOriginalDataHashMap.add(favouriteProds);
        if (customProds != null) this.mOriginalDataHashMap.add(customProds);

        List categs = new ArrayList();

        // product_ids holds the loaded ids, for example "5,9,12", so only categories that have
        // products on this page are listed.
        String query1 = "  select pc.name,pc.id,pc.sequence from product_product pp " +
                "        left join product_category pc on pc.id = pp.categ_id " +
                "        where pp.id in ( "+product_ids+") " +
                "        group by pc.id ORDER by pc.sequence ";

        Cursor cursor = db(getActivity()).RawQuery(query1);
        if (cursor.moveToFirst()) { //move cursor to first row
            do {
                // Prepare data row
                OEDataRow data = new OEDataRow();
                data.put("name", cursor.getString(0));
                data.put("id", cursor.getInt(1));
                data.put("sequence",cursor.getInt(2));
                categs.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (Object e : categs) {
            OEDataRow r = (OEDataRow) e;
            if (groups.containsKey(r.getString("id"))) {
                this.mOriginalDataHashMap.add(groups.get(r.getString("id")));
            }
        }

    }

    @Override
    public String setFragmentTitle() {
        return "Pricelist";
    }

    /**
     * Holds the views of one pricelist row. bindViewHolder routes to CreateRecyclerListItemView,
     * so recycler binds and directly built views share the same pricing steps and listeners.
     */
    public class CartViewHolder extends AdapterItemHolder {

        TextView productName;
        RelativeLayout prodDisabledLayout;

        LinearLayout removeProduct;

        TextView basePriceValue, mrpValue, currMarginValue, finalPriceText;
        EditText fixedCostValue;
        EditText extraMarginValue;

        TextView enableProduct;
        TextView currentExtraMargin;

        public CartViewHolder(View view) {
            super(view);
            productName = view.findViewById(R.id.productName);
            prodDisabledLayout = view.findViewById(R.id.prodDisabledLayout);
            removeProduct = view.findViewById(R.id.removeProduct);

            basePriceValue = view.findViewById(R.id.basePriceValue);
            mrpValue = view.findViewById(R.id.mrpValue);
            currMarginValue = view.findViewById(R.id.currMarginValue);

            finalPriceText = view.findViewById(R.id.finalPriceText);
            fixedCostValue = view.findViewById(R.id.fixedCostValue);
            extraMarginValue = view.findViewById(R.id.extraMarginValue);

            enableProduct = view.findViewById(R.id.enableProduct);
            currentExtraMargin = view.findViewById(R.id.currentExtraMargin);


        }

        @Override
        public void bindViewHolder(OEDataRow data) {
            CreateRecyclerListItemView(this, data, false);
        }
    }

}
