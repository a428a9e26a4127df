/*
 * A fragment that shows one retailer's product and product-template recommendations as tabbed
 * pages, lets the user set order quantities on product rows, and hands those quantities on to an
 * order screen. onCreateView reads the retailer, pricelist, territory, visit and permission values
 * from the arguments into fields. fetchData, reached through LoadData, uses those fields to run
 * two SQL queries and the scheme lookup, and stores the scheme rows in schemesAvailable for the
 * scheme popup. Each product row keeps its own "qty" field, which the quantity controls write and
 * showProductSelector reads. Ordering goes through ValidationCheck, then an optional distributor
 * or payment-mode popup, then StartProductSelector and showProductSelector, which stops the
 * performance trace and opens the child fragment.
 */
package com.renroza.salesdiary.RetailerStock;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tab-layout list screen backed by RetailerProductRecommendationDB. The base class's data lists
 * and view pager hold the rows built by fetchData, and CreateListItemView draws each one.
 */
public class RetailerProductRecommendationList extends BaseTabLayoutFragment {
    public static final String TAG = "RetailerProductRecommendationList";
    /**
     * A value of 0 means the argument was absent. A zero pricelist_id skips the per-product hide
     * check, and a zero territory_id skips the territory distributor lookup in ValidationCheck.
     */
    int retailer_id = 0, pricelist_id = 0, territory_id = 0;
    /**
     * Loaded from RetailerDB only when the arguments carry retailer_id or partner_id. Its name
     * feeds the trace, and its mid and payment_mode feed the order arguments.
     */
    OEDataRow retailerRow;
    TextView heading, count, description, errorMsg;
    Button goToOrders;
    /**
     * Set to true just before the order screen opens. When this fragment builds its view again
     * with the flag set, it pops the back stack first.
     */
    boolean navigated_away = false;

    /**
     * Both flags gate ordering. allowActivity decides between the order button and the error
     * message, and a false allowOrder hides both, along with every quantity control.
     */
    boolean allowActivity = false, allowOrder = false;

    int beatplanid = 0;
    int beatscheduleid = 0;
    /**
     * Defaults to true when the arguments omit it, and is passed unchanged to the order screen.
     */
    boolean unscheduled_visit = true;
    int visitID = 0;
    Bundle mainBundle;
    /**
     * Created and started in each onCreateView. It is stopped either by the back handler or by
     * showProductSelector, with time_spent and end_time attributes added first.
     */
    Trace recommendationTrack;
    /**
     * True when the "disable_order_in_recommendation" module is installed. It hides the order
     * button, the error text and the quantity controls.
     */
    boolean feature_no_sales = false;
    /**
     * Filled by fetchData from the scheme lookup and read only by showSchemeDetailsPopup. Before
     * the first load it is empty, so that popup would match nothing.
     */
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    /**
     * start_time is the text timestamp used for the seconds-spent attribute. end_time is filled
     * only when an order hand-off happens.
     */
    String start_time = "", end_time = "";
    /**
     * Milliseconds from Date at view creation, used only for the screen_time value of the
     * analytics event.
     */
    long starting_time;
    /**
     * Kept in a field so the listener from an earlier onCreateView can be removed before a new one
     * is added to the same view pager.
     */
    ViewPager.OnPageChangeListener pageChangeListener;


    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        // Supplies the base class with the layout that holds the pager, heading, count,
        // description and order button looked up below.
        return inflater.inflate(R.layout.recommendation_tablayout, container, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Every step of setup runs inside this try, so any failure, including a missing retailer
        // row, shows the generic alert. In that case the method returns whatever mView holds.
        try {
            // After the order screen has been opened, coming back here pops the back stack instead
            // of showing the recommendations again.
            if (navigated_away) {
                scope.main().getSupportFragmentManager().popBackStack();
            }

            mainBundle = getArguments();
            // Both clocks restart on every onCreateView, so the time measured starts from the
            // latest view creation.
            start_time = OEDate.getDate();
            starting_time = new Date().getTime();

            feature_no_sales = ModulesConfig.IsInstalled("disable_order_in_recommendation", mContext);

            if (mainBundle != null) {
                // retailer_id wins when both keys are present. partner_id is read only as a
                // fallback, and the chosen id is then used to load retailerRow.
                if (mainBundle.containsKey("retailer_id")) {
                    retailer_id = mainBundle.getInt("retailer_id");
                    retailerRow = new RetailerDB(mContext).select(retailer_id);
                } else if (mainBundle.containsKey("partner_id")) {
                    retailer_id = mainBundle.getInt("partner_id");
                    retailerRow = new RetailerDB(mContext).select(retailer_id);
                }

                if (mainBundle.containsKey("pricelist_id")) {
                    pricelist_id = mainBundle.getInt("pricelist_id");
                }

                if (mainBundle.containsKey("territory_id")) {
                    territory_id = mainBundle.getInt("territory_id");
                }
                if (mainBundle.containsKey("beat_plan_id")) {
                    beatplanid = mainBundle.getInt("beat_plan_id");
                }
                if (mainBundle.containsKey("beat_schedule_id")) {
                    beatscheduleid = mainBundle.getInt("beat_schedule_id");
                }
                if (mainBundle.containsKey("allowActivity")) {
                    allowActivity = mainBundle.getBoolean("allowActivity");
                }
                if (mainBundle.containsKey("allowOrder")) {
                    allowOrder = mainBundle.getBoolean("allowOrder");
                }
                if (mainBundle.containsKey("unscheduled_visit")) {
                    unscheduled_visit = mainBundle.getBoolean("unscheduled_visit");
                }
                if (mainBundle.containsKey("visit_id")) {
                    visitID = mainBundle.getInt("visit_id");
                }
            }

            recommendationTrack = FirebasePerformance.getInstance().newTrace("RecommendationTrack");
            recommendationTrack.start();

            recommendationTrack.putAttribute("start_time", OEDate.getDate());
            recommendationTrack.putAttribute("user_id", "" + OEUser.current(mContext).getUserId());
            recommendationTrack.putAttribute("user_name", OEUser.current(mContext).getUsername());
            // retailerRow must be loaded by this point. If neither id key was present it is null,
            // this call throws, and the outer catch shows the alert.
            recommendationTrack.putAttribute("retailer", retailerRow.getString("name"));
            recommendationTrack.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());


            // Starts as an empty object, so pages get no description unless config supplies one.
            // The value comes from the "prod_reco" object inside the first ApplicationDB row's
            // config_json.
            JSONObject prodRecoObject = new JSONObject();
            List<OEDataRow> configRows = new ApplicationDB(mContext).select();
            if (configRows.size() > 0) {
                OEDataRow configRow = configRows.get(0);
                if (configRow.hasField("config_json")) {
                    JSONObject config_json = new JSONObject(configRow.getString("config_json"));
                    if (config_json.has("prod_reco")) {
                        prodRecoObject = config_json.getJSONObject("prod_reco");
                    }
                }
            }

            // The view is built only once. On later calls the cached mView is reused and
            // RefreshPage reloads its data instead.
            if (mView == null) {
                mView = super.onCreateView(inflater, container, savedInstanceState);

                ShowAlldataInSeperateTab(false);
                EnableAsyncPageLoad(false);

                heading = (TextView) mView.findViewById(R.id.heading);
                count = (TextView) mView.findViewById(R.id.count);
                description = (TextView) mView.findViewById(R.id.description);
                goToOrders = mView.findViewById(R.id.goToOrders);
                errorMsg = mView.findViewById(R.id.errorMsg);
                setHasOptionsMenu(true);
                setFragmentTitle();

                if (mSearcListView == null) {
                    mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
                }

                // Maps a tapped position onto mFilteredDataList, the currently filtered rows.
                // onListViewItemClicked does nothing in this class.
                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });

                // Replaces the activity's back behaviour while this screen is shown. It stops the
                // trace, logs a screen_view event with class "No Order", then decides whether to
                // close the search or leave.
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (recommendationTrack != null) {
                            int time_spent = 0;

                            // An empty start_time leaves time_spent at 0. Any conversion or parse
                            // error is printed and also leaves it at 0.
                            if (!start_time.equalsIgnoreCase("")) {
                                try {
                                    String fromDateTime = OEDate.convertToLocalDateTime(start_time);
                                    String toDateTime = OEDate.convertToLocalDateTime(OEDate.getDate());
                                    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidFormat);
                                    // fDate holds the current time and tDate the start, so the
                                    // difference is positive. For example, a start of 10:00:00 and
                                    // a back press at 10:02:30 gives 150000 ms / 1000 = 150
                                    // seconds.
                                    Date fDate = sdf.parse(toDateTime);
                                    Date tDate = sdf.parse(fromDateTime);
                                    time_spent = (int) ((fDate.getTime() - tDate.getTime()) / 1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            recommendationTrack.putAttribute("time_spent", "" + time_spent);
                            recommendationTrack.putAttribute("end_time", OEDate.getDate());

                            recommendationTrack.stop();
                        }

                        Bundle firebaseBundle = new Bundle();
                        firebaseBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Brand Recommendation");
                        firebaseBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "No Order");
                        // Milliseconds since onCreateView. For example, 90 seconds on screen logs
                        // 90000.
                        firebaseBundle.putLong("screen_time", new Date().getTime() - starting_time);
                        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, firebaseBundle);

                        // While the off-screen search is visible, back only hides it. The handler
                        // stays registered, so the next back press leaves the screen.
                        if (IsSearchVisible() != View.GONE) {
                            hideOffScreenSearchLayout();
                        } else if (mainBundle == null) {
                            // Clears this handler before navigating so it is not registered any
                            // longer. With no arguments the user goes to the home fragment;
                            // otherwise the activity's own back press runs.
                            scope.main().setOnBackPressed(null, null);
                            scope.main().startHomeFragment();
                        } else {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                        }
                    }
                }, requireActivity());

                SetAditionalMenuButton();
            } else {
                RefreshPage();
            }

            // A final copy is needed so the anonymous page listener can read the config object.
            final JSONObject finalProdRecoObject = prodRecoObject;
            // Detaches the listener from any earlier call. Without this, every call to
            // onCreateView would add one more listener to the reused pager.
            if (pageChangeListener != null) {
                mViewPager.removeOnPageChangeListener(pageChangeListener);
            }
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Runs on every scroll callback. It reads the group at the pager position from
                    // mOriginalDataHashMap and sets the heading to its name and the count to its
                    // child row total.
                    String name = mOriginalDataHashMap.get(position).getName();
                    heading.setText(name);

                    int itemCount = mOriginalDataHashMap.get(position).get_childRows().size();
                    count.setText(itemCount + " Item(s)");

                    String reco_description = "";
                    // The page name is the lookup key. For example, prod_reco {"Default":"Top
                    // sellers"} shows "Top sellers" on the page named Default, which is the name
                    // the SQL gives to rows with a blank name.
                    if (finalProdRecoObject != null && finalProdRecoObject.has(name)) {
                        try {
                            reco_description = finalProdRecoObject.getString(name);
                        } catch (JSONException e) {
                            // A JSONException here becomes an unchecked exception raised inside
                            // the pager callback.
                            throw new RuntimeException(e);
                        }
                    }

                    // A missing or empty entry hides the description view, so it does not take up
                    // space.
                    if (reco_description.equalsIgnoreCase("")) {
                        description.setVisibility(View.GONE);
                    } else {
                        description.setVisibility(View.VISIBLE);
                        description.setText(reco_description);
                    }
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            mViewPager.addOnPageChangeListener(pageChangeListener);

            // Outcomes: with feature_no_sales, both the button and the message are hidden.
            // Otherwise allowActivity shows the button, and its absence shows the noActivityReason
            // argument or the default text. The allowOrder check below can still hide everything.
            if (!feature_no_sales) {
                if (allowActivity) {
                    goToOrders.setVisibility(View.VISIBLE);
                    goToOrders.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // ValidationCheck chooses the supplier or distributor before
                                // ordering. Checked exceptions from it are rethrown unchecked.
                                ValidationCheck();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } else {
                    errorMsg.setVisibility(View.VISIBLE);
                    goToOrders.setVisibility(View.GONE);
                    // The reason text comes from the arguments when the caller supplied one.
                    // Otherwise a fixed message is shown.
                    errorMsg.setText(mainBundle.containsKey("noActivityReason")
                            ? mainBundle.getString("noActivityReason") : "Can not place order!");
                }
            } else {
                goToOrders.setVisibility(View.GONE);
                errorMsg.setVisibility(View.GONE);
            }

            // Runs after the branches above, so a false allowOrder hides the button and the
            // message even when allowActivity showed one of them.
            if(!allowOrder) {
                goToOrders.setVisibility(View.GONE);
                errorMsg.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // The user sees only this alert. The exception itself is not logged here.
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater onflater) {
        super.onCreateOptionsMenu(menu, onflater);
    }

    /**
     * Adds a single "Sync" entry to the fragment menu. Tapping it runs an async task whose first
     * callable does no work and whose second calls RefreshPage, then closes the menu.
     */
    public void SetAditionalMenuButton() {
        this.initMenuFragment();
        this.AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing Alerts . . . ", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error from starting the task is printed and logged, and the menu still
                    // closes afterwards.
                    aLog.error(e);
                }

                closeMenuFragment();
            }
        });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Gives the base class the recommendation table model, the same class fetchData uses for
        // its custom queries.
        return new RetailerProductRecommendationDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returns an empty list, so this screen adds no drawer entries.
        List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();

        return drawerItems;
    }

    @Override
    public void LoadData() throws Exception {
        // Relies on retailer_id, territory_id and the other fields already being set from the
        // arguments in onCreateView. Otherwise the queries run with id 0.
        setDataList(fetchData(mainBundle));
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {

    }

    @Override
    public View CreateListItemView(View convertView, final OEDataRow row) {
        View myview = convertView;
        final ViewHolder viewHolder;

        try {
            if (convertView != null) {
                // A recycled view already carries its holder. Its child views are still looked up
                // again below on each bind.
                viewHolder = (ViewHolder) myview.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                myview = inflater.inflate(R.layout.product_recommendation_list_item, null);

                viewHolder = new ViewHolder();
                myview.setTag(viewHolder);
            }

            viewHolder.productView = (LinearLayout) myview.findViewById(R.id.productView);
            viewHolder.templateView = (LinearLayout) myview.findViewById(R.id.templateView);

            viewHolder.categName = (TextView) myview.findViewById(R.id.categName);
            viewHolder.familyName = (TextView) myview.findViewById(R.id.familyName);
            viewHolder.prodCode = (TextView) myview.findViewById(R.id.prodCode);
            viewHolder.brandName = (TextView) myview.findViewById(R.id.brandName);
            viewHolder.schemeName = (TextView) myview.findViewById(R.id.schemeName);
            viewHolder.prodName = (TextView) myview.findViewById(R.id.prodName);
            viewHolder.schemeLayout = (RelativeLayout) myview.findViewById(R.id.schemeLayout);
            viewHolder.decreaseQty = (ImageView) myview.findViewById(R.id.decreaseQty);
            viewHolder.increaseQty = (ImageView) myview.findViewById(R.id.increaseQty);
            viewHolder.normalSaleValue = (EditText) myview.findViewById(R.id.normalSaleValue);
            viewHolder.qtyLayout = (LinearLayout) myview.findViewById(R.id.qtyLayout);
            viewHolder.suggValue = (TextView) myview.findViewById(R.id.suggValue);
            viewHolder.prodOtherRecoGridView = myview.findViewById(R.id.prodOtherRecoGridView);
            viewHolder.otherProdRecoLayout = (LinearLayout) myview.findViewById(R.id.otherProdRecoLayout);
            viewHolder.templateOtherRecoGridView = myview.findViewById(R.id.templateOtherRecoGridView);
            viewHolder.otherTemplateRecoLayout = (LinearLayout) myview.findViewById(R.id.otherTemplateRecoLayout);


            viewHolder.templateName = (TextView) myview.findViewById(R.id.templateName);
            viewHolder.tempBrandName = (TextView) myview.findViewById(R.id.tempBrandName);
            viewHolder.variantCount = (TextView) myview.findViewById(R.id.variantCount);
            viewHolder.tempCategName = (TextView) myview.findViewById(R.id.tempCategName);
            viewHolder.templateSchemeName = (TextView) myview.findViewById(R.id.templateSchemeName);
            viewHolder.templateSchemeLayout = (RelativeLayout) myview.findViewById(R.id.templateSchemeLayout);
            viewHolder.templateSuggValue = (TextView) myview.findViewById(R.id.templateSuggValue);


            // Product rows get full details, quantity controls, a scheme link and extra
            // suggestions. Template rows, in the branch further down, have no quantity controls.
            if (row.getString("reco_type").equalsIgnoreCase("product")) {
                viewHolder.productView.setVisibility(View.VISIBLE);
                viewHolder.templateView.setVisibility(View.GONE);

                // The quantity controls start visible, and any of four checks can hide them:
                // feature_no_sales, no allowActivity, no allowOrder, or a pricelist item marked
                // hide.
                viewHolder.qtyLayout.setVisibility(View.VISIBLE);
                if (feature_no_sales) {
                    viewHolder.qtyLayout.setVisibility(View.GONE);
                }

                if (!allowActivity) {
                    viewHolder.qtyLayout.setVisibility(View.GONE);
                }

                if(!allowOrder) {
                    viewHolder.qtyLayout.setVisibility(View.GONE);
                }

                if (pricelist_id > 0) {
                    // Runs one database query on every bind when a pricelist is set. Only the
                    // first pricelist item found for this product and pricelist is checked for the
                    // hide flag.
                    List<OEDataRow> pricelistItemRows = new PricelistItemDB(mContext).selectRaw("pricelist_id = " + pricelist_id + " and product_id = " + row.getM2ORecord("prod_id").getID());
                    if (pricelistItemRows.size() > 0) {
                        OEDataRow pricelistItemRow = pricelistItemRows.get(0);
                        if (pricelistItemRow.hasField("hide") && pricelistItemRow.getBoolean("hide")) {
                            viewHolder.qtyLayout.setVisibility(View.GONE);
                        }
                    }
                }

                // Each text field shows "NA" when the query row lacks that column.
                if (row.hasField("categ_name")) {
                    viewHolder.categName.setText(row.getString("categ_name"));
                } else {
                    viewHolder.categName.setText("NA");
                }
                if (row.hasField("prod_family")) {
                    viewHolder.familyName.setText(row.getString("prod_family"));
                } else {
                    viewHolder.familyName.setText("NA");
                }
                if (row.hasField("mbq")) {
                    viewHolder.suggValue.setText(row.getString("mbq"));
                } else {
                    viewHolder.suggValue.setText("NA");
                }
                if (row.hasField("prod_code")) {
                    viewHolder.prodCode.setText(row.getString("prod_code"));
                } else {
                    viewHolder.prodCode.setText("NA");
                }
                if (row.hasField("prod_brand")) {
                    viewHolder.brandName.setText(row.getString("prod_brand"));
                } else {
                    viewHolder.brandName.setText("NA");
                }
                if (row.hasField("prod_name")) {
                    viewHolder.prodName.setText(row.getString("prod_name"));
                } else {
                    viewHolder.prodName.setText("NA");
                }

                // Adds the four scheme counts from the SQL joins. Each is coalesced to 0 there, so
                // unmatched kinds add nothing. For example, category 1 + product 2 + template 0 +
                // brand 0 shows "3 scheme(s) available.".
                int count_scheme = row.getInt("category_scheme") + row.getInt("product_scheme") + row.getInt("template_scheme") + row.getInt("brand_scheme");
                if (count_scheme > 0) {
                    viewHolder.schemeLayout.setVisibility(View.VISIBLE);
                    viewHolder.schemeName.setText(count_scheme + " scheme(s) available.");

                    // The listener captures this row, so the popup lists schemes for the row now
                    // bound, even after the view is recycled.
                    viewHolder.schemeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSchemeDetailsPopup(row);
                        }
                    });
                } else {
                    viewHolder.schemeLayout.setVisibility(View.GONE);
                }

                // The old watcher captured the previous row bound to this recycled view. Left
                // attached, the setText below would write this row's quantity into that earlier
                // row.
                if (viewHolder.qtyWatcher != null) {
                    viewHolder.normalSaleValue.removeTextChangedListener(viewHolder.qtyWatcher);
                }
                // Restores any quantity already typed for this row. A row that has none shows an
                // empty box.
                viewHolder.normalSaleValue.setText(row.hasField("qty") ? "" + row.getInt("qty") : "");
                viewHolder.qtyWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the box leaves the row's qty unchanged. Text that fails to
                        // parse stores 0, and valid text such as "12" stores 12.
                        if (!s.toString().equalsIgnoreCase("")) {
                            int qty = 0;
                            try {
                                qty = Integer.parseInt(s.toString());
                                row.put("qty", qty);
                            } catch (Exception e) {
                                row.put("qty", 0);
                            }
                            // Keeps the cursor after the last digit once the text has changed.
                            viewHolder.normalSaleValue.setSelection(viewHolder.normalSaleValue.getText().length());
                        }
                    }
                };
                viewHolder.normalSaleValue.addTextChangedListener(viewHolder.qtyWatcher);

                viewHolder.increaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int qty = 0;

                        // An empty box counts as 0, so the first tap on + shows 1. With "4" in the
                        // box, a tap shows 5.
                        if (!viewHolder.normalSaleValue.getText().toString().equalsIgnoreCase("")) {
                            qty = Integer.parseInt(viewHolder.normalSaleValue.getText().toString());
                        }
                        if (qty >= 0) {
                            qty = qty + 1;
                            viewHolder.normalSaleValue.setText("" + qty);
                        }
                        // The setText above already fires the watcher. This line stores the same
                        // value again directly on the row.
                        row.put("qty", qty);
                    }
                });

                viewHolder.decreaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int qty = 0;

                        if (!viewHolder.normalSaleValue.getText().toString().equalsIgnoreCase("")) {
                            qty = Integer.parseInt(viewHolder.normalSaleValue.getText().toString());
                        }
                        // The quantity never goes below zero. "3" becomes 2, while 0 or an empty
                        // box stays 0 and stores 0.
                        if (qty > 0) {
                            qty = qty - 1;
                            viewHolder.normalSaleValue.setText("" + qty);
                        }
                        row.put("qty", qty);
                    }
                });

                // Each key of the row's config.add_sugg object becomes a name/value cell. For
                // example, {"Pack":"12","Shelf":"Top"} produces two cells, in the order the JSON
                // keys are returned.
                List<OEDataRow> otherRecoList = new ArrayList<>();
                if (row.hasField("config")) {
                    JSONObject configJson = row.getJSON("config");

                    if (configJson != null) {
                        if (configJson.has("add_sugg")) {
                            JSONObject addSuggArray = configJson.getJSONObject("add_sugg");
                            Iterator<String> keys = addSuggArray.keys();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                OEDataRow dataRow = new OEDataRow();
                                dataRow.put("name", key);
                                dataRow.put("value", addSuggArray.getString(key));
                                otherRecoList.add(dataRow);
                            }
                        }
                    }
                }

                // The grid is shown only when there is at least one suggestion. Its height is then
                // fixed for three columns, which also keeps the first-cell measurement in the
                // sizing helper from running on an empty adapter.
                if (otherRecoList.size() > 0) {
                    viewHolder.prodOtherRecoGridView.setVisibility(View.VISIBLE);
                    viewHolder.otherProdRecoLayout.setVisibility(View.VISIBLE);
                    OtherRecommendationGridAdapter odapter = new OtherRecommendationGridAdapter(mContext, otherRecoList);
                    viewHolder.prodOtherRecoGridView.setAdapter(odapter);
                    setGridViewHeightBasedOnChildren(viewHolder.prodOtherRecoGridView, 3);
                } else {
                    viewHolder.prodOtherRecoGridView.setVisibility(View.GONE);
                    viewHolder.otherProdRecoLayout.setVisibility(View.GONE);
                }
            } else if (row.getString("reco_type").equalsIgnoreCase("template")) {
                viewHolder.templateView.setVisibility(View.VISIBLE);
                viewHolder.productView.setVisibility(View.GONE);

                // These template fields are set directly, with no "NA" fallback. Only mbq has one,
                // because the SQL may return it empty.
                viewHolder.templateName.setText(row.getString("template_name"));
                viewHolder.tempBrandName.setText(row.getString("prod_brand"));
                viewHolder.variantCount.setText(row.getString("variant_count"));
                viewHolder.tempCategName.setText(row.getString("categ_name"));
                if (row.hasField("mbq")) {
                    viewHolder.templateSuggValue.setText(row.getString("mbq"));
                } else {
                    viewHolder.templateSuggValue.setText("NA");
                }

                // Template rows count only template-level schemes, which is the single scheme
                // count the template query returns.
                int count_scheme = row.getInt("template_scheme");
                if (count_scheme > 0) {
                    viewHolder.templateSchemeLayout.setVisibility(View.VISIBLE);
                    viewHolder.templateSchemeName.setText(count_scheme + " scheme(s) available.");
                } else {
                    viewHolder.templateSchemeLayout.setVisibility(View.GONE);
                }

                // Parses add_sugg the same way as the product branch, but fills the template's own
                // grid.
                List<OEDataRow> otherRecoList = new ArrayList<>();
                if (row.hasField("config")) {
                    JSONObject configJson = row.getJSON("config");

                    if (configJson != null) {
                        if (configJson.has("add_sugg")) {
                            JSONObject addSuggArray = configJson.getJSONObject("add_sugg");
                            Iterator<String> keys = addSuggArray.keys();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                OEDataRow dataRow = new OEDataRow();
                                dataRow.put("name", key);
                                dataRow.put("value", addSuggArray.getString(key));
                                otherRecoList.add(dataRow);
                            }
                        }
                    }
                }

                if (otherRecoList.size() > 0) {
                    viewHolder.templateOtherRecoGridView.setVisibility(View.VISIBLE);
                    viewHolder.otherTemplateRecoLayout.setVisibility(View.VISIBLE);
                    OtherRecommendationGridAdapter odapter = new OtherRecommendationGridAdapter(mContext, otherRecoList);
                    viewHolder.templateOtherRecoGridView.setAdapter(odapter);
                    setGridViewHeightBasedOnChildren(viewHolder.templateOtherRecoGridView, 3);
                } else {
                    viewHolder.templateOtherRecoGridView.setVisibility(View.GONE);
                    viewHolder.otherTemplateRecoLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any binding error shows the alert, and the view is still returned, possibly only
            // partly filled.
            e.printStackTrace();
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }

        return myview;
    }

    @Override
    public String setFragmentTitle() {
        return "Recommendations";
    }

    /**
     * Cached in each row view's tag. qtyWatcher is kept here so the next bind can detach the
     * watcher added for the previous row.
     */
    public class ViewHolder {
        LinearLayout productView, templateView;
        TextView categName, familyName, prodCode, brandName, schemeName, prodName, suggValue;
        RelativeLayout schemeLayout;
        EditText normalSaleValue;
        TextWatcher qtyWatcher;
        ImageView increaseQty, decreaseQty;
        LinearLayout qtyLayout, otherProdRecoLayout, otherTemplateRecoLayout;
        GridView prodOtherRecoGridView, templateOtherRecoGridView;
        TextView templateName, tempBrandName, variantCount, tempCategName, templateSchemeName, templateSuggValue;
        RelativeLayout templateSchemeLayout;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh visit list !!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the list rows. It loads the schemes that apply, then product recommendations and then
     * template recommendations, returning the products first and the templates after them.
     */
    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {
        List<OEDataRow> gridData = new ArrayList<>();
        List<OEDataRow> productGridData = new ArrayList<>();
        List<OEDataRow> templateGridData = new ArrayList<>();

        RetailerProductRecommendationDB db = new RetailerProductRecommendationDB(mContext);
        HashMap<String, Object> filter = new HashMap<>();

        try {
            SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
            // Returns a map whose "schemeData" rows feed the scheme popup and whose "schemeIds"
            // row supplies the id text for the SQL.
            HashMap<String, List<OEDataRow>> schemeData = schemeDB.FetchAdvancedSchemes(retailer_id, "S", "'qps','bxgx'", territory_id);

            if (schemeData.containsKey("schemeData")) {
                // Replaces the previous scheme list only when the map has the key. Otherwise rows
                // from an earlier load stay in place.
                schemesAvailable = schemeData.get("schemeData");
            }

            String schemeIDs = "";
            if (schemeData.containsKey("schemeIds") && schemeData.get("schemeIds").size() > 0) {
                // The scheme_id text from the first schemeIds row is inserted as-is into every IN
                // (...) clause of both queries below.
                schemeIDs = schemeData.get("schemeIds").get(0).getString("scheme_id");
            }

            // Returns one row per recommended, active product. A blank recommendation name becomes
            // 'Default' and serves as the grouping name. The subqueries S, T, U and V count scheme
            // mappings per product, category, brand and template. rpr.product_id > 0 leaves
            // template-only recommendations to the second query.
            String query = "SELECT 'product' as reco_type, pp.id as prod_id, pp.default_code as prod_code,  " +
                    " (CASE WHEN rpr.name = '' THEN 'Default' ELSE rpr.name END)  AS name,  " +
                    " pp.name as prod_name,   pc.name as categ_name, pb.name as prod_brand, pt.name as prod_family,  " +
                    " coalesce (T.category_scheme, 0) as category_scheme ,coalesce( S.product_scheme, 0) as product_scheme, " +
                    " coalesce( U.brand_scheme, 0) as brand_scheme, coalesce(V.template_scheme,0) as template_scheme,  " +
                    " rpr.mbq, rpr.config, pp.categ_id as categ_id, pp.brand_id as brand_id, pp.product_tmpl_id as product_tmpl_id from retailer_product_recommendation rpr " +
                    "   left join product_product pp on pp.id = rpr.product_id  " +
                    " left join product_category pc on pc.id = pp.categ_id  " +
                    " left join product_brand pb on pb.id = pp.brand_id  " +
                    " left join product_template pt on pt.id = pp.product_tmpl_id  " +
                    " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemeIDs + ") group by product_id) S on S.product_id = pp.id  " +
                    " Left join (select category_id, count(id) as category_scheme from scheme_product_mapping where scheme_id in (" + schemeIDs + ") group by category_id) T on T.category_id = pp.categ_id  " +
                    " Left join (select brand_id, count(id) as brand_scheme from scheme_product_mapping where scheme_id in (" + schemeIDs + ")  group by brand_id) U on U.brand_id = pp.brand_id  " +
                    " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemeIDs + ")  group by template_id) V on V.template_id = pp.product_tmpl_id  " +
                    " where pp.active = 'true' and rpr.retailer_id = " + retailer_id + " and  rpr.product_id > 0";

            // Declares how parseCustomQuery should type each column. prod_id is a many-to-one on
            // ProductsDB, which is what lets getM2ORecord("prod_id").getID() work later.
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("reco_type", "recommendation type", BaseFields.varchar(50)));
            columns.add(new OEColumn("prod_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
            columns.add(new OEColumn("prod_code", "Product Code", BaseFields.varchar(50)));
            columns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
            columns.add(new OEColumn("prod_name", "Product Name", BaseFields.varchar(250)));
            columns.add(new OEColumn("categ_name", "Categ Name", BaseFields.varchar(250)));
            columns.add(new OEColumn("prod_brand", "Brand Name", BaseFields.varchar(250)));
            columns.add(new OEColumn("prod_family", "Family Name", BaseFields.varchar(250)));
            columns.add(new OEColumn("category_scheme", "Categ Count", BaseFields.integer()));
            columns.add(new OEColumn("product_scheme", "Prod Count", BaseFields.integer()));
            columns.add(new OEColumn("brand_scheme", "Brand Count", BaseFields.integer()));
            columns.add(new OEColumn("template_scheme", "Template Count", BaseFields.integer()));
            columns.add(new OEColumn("mbq", "mbq", BaseFields.integer()));
            columns.add(new OEColumn("config", "config", BaseFields.json()));
            columns.add(new OEColumn("categ_id", "Categ ID", BaseFields.integer()));
            columns.add(new OEColumn("brand_id", "Brand ID", BaseFields.integer()));
            columns.add(new OEColumn("product_tmpl_id", "Template ID", BaseFields.integer()));


            productGridData = db.parseCustomQuery(query, columns);

            // Returns one row per recommended template, grouped by pt.id. variant_count counts
            // distinct active variants. The join on pp.active = 'true' drops templates with no
            // active variant, and only the template scheme count is returned.
            String templateQuery = "select 'template' as reco_type, pt.default_code as temp_code,  " +
                    " (CASE WHEN rpr.name = '' THEN 'Default' ELSE rpr.name END)  AS name,  " +
                    " pt.name as template_name, pc.name as categ_name, pb.name as prod_brand,  " +
                    " count(distinct pp.id) as variant_count, coalesce(V.template_scheme,0) as template_scheme, rpr.mbq, rpr.config from retailer_product_recommendation rpr   " +
                    " left join product_template pt on pt.id = rpr.template_id  " +
                    " left join product_category pc on pc.id = pt.categ_id  " +
                    " left join product_product pp on pp.product_tmpl_id = pt.id  " +
                    " left join product_brand pb on pb.id = pt.brand_id  " +
                    " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemeIDs + ")  group by template_id) V on V.template_id = rpr.template_id  " +
                    " where pp.active = 'true' and rpr.retailer_id = " + retailer_id + " and  pt.id = rpr.template_id group by pt.id ";

            // The template rows have no prod_id column, so showProductSelector never adds them to
            // the order list.
            List<OEColumn> templateColumns = new ArrayList<>();
            templateColumns.add(new OEColumn("reco_type", "recommendation type", BaseFields.varchar(50)));
            templateColumns.add(new OEColumn("temp_code", "Template Code", BaseFields.varchar(50)));
            templateColumns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
            templateColumns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(250)));
            templateColumns.add(new OEColumn("categ_name", "Categ Name", BaseFields.varchar(250)));
            templateColumns.add(new OEColumn("prod_brand", "Brand Name", BaseFields.varchar(250)));
            templateColumns.add(new OEColumn("variant_count", "Brand Count", BaseFields.integer()));
            templateColumns.add(new OEColumn("template_scheme", "Template Count", BaseFields.integer()));
            templateColumns.add(new OEColumn("mbq", "MBQ", BaseFields.integer()));
            templateColumns.add(new OEColumn("config", "Config", BaseFields.json()));

            templateGridData = db.parseCustomQuery(templateQuery, templateColumns);
        } catch (Exception e) {
            Toast.makeText(mContext, "Adv scheme error..", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        gridData.addAll(productGridData);
        gridData.addAll(templateGridData);

        return gridData;
    }

    /**
     * Chooses the supplier or distributor for the order. The business-group path uses
     * retailer-to-supplier links, and the other path uses territory product rows. No match, one
     * match and several matches are each handled differently.
     */
    private void ValidationCheck() throws Exception {
        if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
            DistributorRetailerRelDB distributorRetailerRelDB = new DistributorRetailerRelDB(mContext);
            List<OEDataRow> rows = distributorRetailerRelDB.selectRaw("customer_id=" + retailer_id);
            List<Integer> supplierIds = new ArrayList<>();
            List<Integer> userBgs = OEUser.current(mContext).getBusinessGroupList();
            for (OEDataRow drr : rows) {
                // A supplier qualifies only if the link's bg_id is one of the user's business
                // groups. The contains check keeps each supplier once, so links 5, 5, 8 give [5,
                // 8] and open the popup.
                if (drr.hasField("bg_id") && userBgs.contains(drr.getInt("bg_id")) && drr.hasField("supplier_id") && !supplierIds.contains(drr.getInt("supplier_id"))) {
                    supplierIds.add(drr.getInt("supplier_id"));
                }
            }
            // With business groups on, finding no supplier stops with an alert. The territory path
            // below instead goes on with distributor 0.
            if (supplierIds.size() == 0) {
                BaseFragment.ShowAlertDialog(mContext, "No Supplier", "There are no suppliers mapped for your business groups");
            } else if (supplierIds.size() == 1) {
                StartProductSelector(supplierIds.get(0));
            } else {
                ShowDistributorSelectionPopupV2(supplierIds);
            }
        } else {
            if (territory_id != 0) {
                TerritoryProductDB territoryProductDB = new TerritoryProductDB(mContext);
                List<Integer> distributor_ids = new ArrayList<>();
                try {
                    // Lists the distinct distributors that have active product rows in this
                    // territory. A query error is printed and leaves the list empty.
                    Cursor cursor = territoryProductDB.RawQuery("SELECT distinct distributor_id FROM territory_product WHERE active='true' and territory_id = " + territory_id);
                    if (cursor.moveToFirst()) {
                        do {
                            distributor_ids.add(cursor.getInt(cursor.getColumnIndex("distributor_id")));

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // No distributor found continues with id 0 and no popup, the same as when
                // territory_id is 0.
                if (distributor_ids.size() == 0) {
                    StartProductSelector(0);
                } else if (distributor_ids.size() == 1) {
                    StartProductSelector(distributor_ids.get(0));
                } else {
                    ShowDistributorSelectionPopupV2(distributor_ids);
                }
            } else {
                StartProductSelector(0);
            }
        }
    }

    /**
     * Builds the order arguments for distributor dist_id, which may be 0. It can stop early for
     * van-sale checks, and then shows either the payment-mode popup or the order screen.
     */
    private void StartProductSelector(int dist_id) {
        // Falls back to an empty string when the retailer row has no payment_mode column.
        String payment_mode = retailerRow.hasField("payment_mode") ? retailerRow.getString("payment_mode") : "";

        Bundle args = new Bundle();
        args.putInt("partner_id", retailer_id);
        args.putString("retailer_mid", retailerRow.getString("mid"));
        args.putInt("beat_plan_id", beatplanid);
        args.putInt("beat_schedule_id", beatscheduleid);
        args.putInt("territory_id", territory_id);
        args.putInt("distributor_id", dist_id);
        // Set to an empty string here, and later replaced with "Retailer" by showProductSelector.
        args.putString("comment", "");
        args.putString("payment_mode", payment_mode);
        args.putInt("team_id", OEUser.current(mContext).getDefaultTeam());
        args.putBoolean("unscheduled_visit", unscheduled_visit);
        args.putInt("visit_id", visitID);

        // These three optional keys are copied only when the caller supplied them.
        if (mainBundle.containsKey("vc_type")) {
            args.putString("vc_type", mainBundle.getString("vc_type"));
        }

        if (mainBundle.containsKey("checked_id")) {
            args.putBoolean("checked_id", mainBundle.getBoolean("checked_id"));
        }

        if (mainBundle.containsKey("virtual_call")) {
            args.putBoolean("virtual_call", mainBundle.getBoolean("virtual_call"));
        }

        // For van-sales users, looks up today's active van sale for the current user. A "started"
        // one adds vansale_mid. A van sale in any other state, or no van sale at all, shows an
        // alert and returns without opening the order screen.
        if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
            try {
                VanSaleDB vanSaleDB = new VanSaleDB(mContext);
                List<OEDataRow> vanSaleRows = vanSaleDB.selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and active='true'" +
                        " and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                if (vanSaleRows.size() > 0) {
                    if (vanSaleRows.get(0).hasField("state") && vanSaleRows.get(0).getString("state").equalsIgnoreCase("started")) {
                        args.putString("vansale_mid", vanSaleRows.get(0).getString("mid"));
                    } else {
                        BaseFragment.ShowAlertDialog(mContext, "Oops!", "Cannot place order before starting / after ending your day.");
                        return;
                    }
                } else {
                    BaseFragment.ShowAlertDialog(mContext, "Sync Error", "Kindly perform master sync and try again or Contact Admin/support team.");
                    return;
                }
            } catch (Exception e) {
                // A lookup error is printed, and the order goes on without vansale_mid.
                e.printStackTrace();
            }
        }

        // Only a credit-type retailer, with the override module installed, gets to pick the
        // payment mode before ordering.
        if (ModulesConfig.IsInstalled("feature_override_credit_payment_mode", mContext) &&
                retailerRow.hasField("payment_mode") &&
                retailerRow.getString("payment_mode").contains("credit")) {
            showPaymentModePopup(args);
        } else {
            showProductSelector(args);
        }

    }

    /**
     * The final step before the order screen. It copies quantities into reco_order, stores the
     * seconds spent as reco_time, stops the trace, logs a screen_view event with class "Order",
     * and opens SecondaryComboProductSelector.
     */
    private void showProductSelector(Bundle args) {
        args.putString("comment", "Retailer");
        args.putBoolean("called_from_reco", true);

        JSONArray order_json = new JSONArray();
        // Reads mOriginalDataList, so quantities entered on every page are included. Only rows
        // with a prod_id and qty > 0 count; for example, qty 3 on product 17 gives
        // [{"product_id":17,"qty":3}].
        for (OEDataRow row : mOriginalDataList) {
            if(row.hasField("prod_id") && row.hasField("qty") && row.getInt("qty") > 0) {
                try {
                    JSONObject temp = new JSONObject();
                    temp.put("product_id", row.getM2ORecord("prod_id").getID());
                    temp.put("qty", row.getInt("qty"));
                    order_json.put(temp);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // The key is left out entirely when nothing was entered, rather than sent as an empty
        // array.
        if(order_json.length() > 0) {
            args.putString("reco_order", order_json.toString());
        }

        // The same seconds calculation as in the back handler, but end_time is stored in its
        // field. A parse failure here is rethrown unchecked.
        int time_spent = 0;
        end_time = OEDate.getDate();

        try {
            String fromDateTime = OEDate.convertToLocalDateTime(start_time);
            String toDateTime = OEDate.convertToLocalDateTime(end_time);
            SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidFormat);
            Date fDate = sdf.parse(toDateTime);
            Date tDate = sdf.parse(fromDateTime);
            time_spent = (int) ((fDate.getTime() - tDate.getTime())/1000);

            args.putInt("reco_time", time_spent);

            if(recommendationTrack != null) {
                recommendationTrack.putAttribute("time_spent", ""+time_spent);
                recommendationTrack.putAttribute("end_time", OEDate.getDate());
                recommendationTrack.stop();
            }

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Brand Recommendation");
        firebaseBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Order");
        firebaseBundle.putLong("screen_time", new Date().getTime() - starting_time);
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, firebaseBundle);

        // Set before navigating so that, when the user comes back, onCreateView pops this screen
        // off the back stack.
        navigated_away = true;
        new AppScope(mContext).main().startChildFragment(new SecondaryComboProductSelector(), args, false);
    }


    /**
     * Lets the user pick one of several distributor ids. It loads the active distributors among
     * them into a spinner and calls StartProductSelector with the selected id when TAKE ORDER is
     * pressed.
     */
    public void ShowDistributorSelectionPopupV2(List<Integer> distributor_ids) {

        List<SpinnerObject> vcModeList = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewItem = inflater.inflate(R.layout.distributor_selector_popup, null);

        final Spinner spn_distributor = viewItem.findViewById(R.id.spn_distributor);
        final PopupWindow distributorSelectorPopup = new PopupWindow(viewItem, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        try {
            // The list's text form without brackets becomes the SQL id list. For example, [3, 7]
            // becomes "3, 7".
            Cursor cursorUnique = new DistributorDB(mContext).RawQuery("select id,name from res_distributor where active='true' and id IN (" + distributor_ids.toString().replace("[", "").replace("]", "") + ")");
            if (cursorUnique.moveToFirst()) {
                do {
                    vcModeList.add(new SpinnerObject(cursorUnique.getInt(0), cursorUnique.getString(1)));
                } while (cursorUnique.moveToNext());
                cursorUnique.close();
            } else {
                cursorUnique.close();
                SweetAlertDialog alert = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!").setContentText("Failed to find distributors. Contact support team !!");
                alert.show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        spn_distributor.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, vcModeList));
        Button btn_ok = viewItem.findViewById(R.id.btn_add_distributor_to_report);
        btn_ok.setText("TAKE ORDER");
        ImageView iv = (ImageView) viewItem.findViewById(R.id.spn_distributor_image);
        iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_distributor));
        iv.setPadding(5, 5, 5, 5);

        btn_ok.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The spinner holds SpinnerObject entries, and the id stored on the chosen one
                    // is the distributor id.
                    StartProductSelector((Integer) ((SpinnerObject) spn_distributor.getSelectedItem()).getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                // The popup closes whether or not starting the order succeeded.
                distributorSelectorPopup.dismiss();
            }
        });

        Button btn_cancel = viewItem.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                distributorSelectorPopup.dismiss();
            }
        });

        // Outside touches and focus let the popup be closed by tapping outside, which also runs
        // the dismiss listener that clears the dimming.
        distributorSelectorPopup.setOutsideTouchable(true);
        distributorSelectorPopup.setFocusable(true);
        distributorSelectorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the dimmed foreground that was set when the popup opened.
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        final MainActivity main = new AppScope(mContext).main();
        // Dims the main frame first. The show call is posted to the drawer layout so it runs on a
        // later pass of the UI thread, not during this call.
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                distributorSelectorPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Lets a credit retailer choose Credit or Cash for this order. The choice replaces
     * payment_mode in args before showProductSelector runs.
     */
    private void showPaymentModePopup(Bundle args) {
        // A one-element array so the anonymous listeners can change the selected mode.
        final String[] selectedPaymentMode = {""};
        List<SpinnerObject> vcModeList = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewItem = inflater.inflate(R.layout.payment_mode_selection_popup, null);

        final Spinner spn_vc_mode = viewItem.findViewById(R.id.spn_vc_mode);
        final PopupWindow modeSelectionPopup = new PopupWindow(viewItem, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        try {
            vcModeList.add(new SpinnerObject(0, "Credit"));
            vcModeList.add(new SpinnerObject(1, "Cash"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        spn_vc_mode.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, vcModeList));
        Button btn_confirm = viewItem.findViewById(R.id.confirm);

        spn_vc_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Credit maps to "cash_and_credit" and Cash maps to "cash".
                if (vcModeList.get(position).getValue().toLowerCase().equalsIgnoreCase("credit")) {
                    selectedPaymentMode[0] = "cash_and_credit";
                } else {
                    selectedPaymentMode[0] = "cash";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_confirm.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                if (selectedPaymentMode[0] == null) {
                    selectedPaymentMode[0] = retailerRow.getString("payment_mode");
                }
                // Overwrites the payment_mode that StartProductSelector put from the retailer row.
                args.putString("payment_mode", selectedPaymentMode[0]);
                showProductSelector(args);

                modeSelectionPopup.dismiss();
            }
        });

        // Cancel only closes the popup. No order screen opens, and the trace keeps running.
        Button btn_cancel = viewItem.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                modeSelectionPopup.dismiss();
            }
        });

        modeSelectionPopup.setOutsideTouchable(true);
        modeSelectionPopup.setFocusable(true);
        modeSelectionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        final MainActivity main = new AppScope(mContext).main();
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                modeSelectionPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Lists the schemes that apply to one product row. For each non-zero count, it scans
     * schemesAvailable for rows with the same criteria type and a matching category, product,
     * brand or template id.
     */
    private void showSchemeDetailsPopup(final OEDataRow row) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.scheme_list_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout itemsview = (LinearLayout) popupView.findViewById(R.id.itemsView);


        ImageView close = (ImageView) popupView.findViewById(R.id.closePopUp);

        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        itemsview.removeAllViews();

        List<OEDataRow> scheme_rows = new ArrayList<>();

        // For example, with category_scheme 1 and categ_id 12, every scheme row with criteria_type
        // "category" and criteria_category_id 12 is added, tagged with type "category" and id 12.
        if (row.getInt("category_scheme") >= 1) {
            for (OEDataRow schemerow : schemesAvailable) {
                if (schemerow.hasField("criteria_type") && schemerow.getString("criteria_type").equalsIgnoreCase("category") && schemerow.hasField("criteria_category_id") && row.getInt("categ_id") == schemerow.getInt("criteria_category_id").intValue()) {
                    OEDataRow scheme_row = new OEDataRow();
                    scheme_row.put("schemeID", schemerow.getInt("scheme_id"));
                    scheme_row.put("criteriaType", "category");
                    scheme_row.put("criteriaID", row.getInt("categ_id"));
                    scheme_rows.add(scheme_row);
                }
            }
        }

        if (row.getInt("product_scheme") >= 1) {
            for (OEDataRow schemerow : schemesAvailable) {
                // Products match on the many-to-one product id, not on a plain integer column.
                if (schemerow.hasField("criteria_type") && schemerow.getString("criteria_type").equalsIgnoreCase("product") && schemerow.hasField("criteria_product_id") && row.getM2ORecord("prod_id").getID() == schemerow.getInt("criteria_product_id").intValue()) {
                    OEDataRow scheme_row = new OEDataRow();
                    scheme_row.put("schemeID", schemerow.getInt("scheme_id"));
                    scheme_row.put("criteriaType", "product");
                    scheme_row.put("criteriaID", row.getM2ORecord("prod_id").getID());
                    scheme_rows.add(scheme_row);
                }
            }
        }

        if (row.getInt("brand_scheme") >= 1) {
            for (OEDataRow schemerow : schemesAvailable) {
                if (schemerow.hasField("criteria_type") && schemerow.getString("criteria_type").equalsIgnoreCase("brand") && schemerow.hasField("criteria_brand_id") && row.getInt("brand_id") == schemerow.getInt("criteria_brand_id").intValue()) {
                    OEDataRow scheme_row = new OEDataRow();
                    scheme_row.put("schemeID", schemerow.getInt("scheme_id"));
                    scheme_row.put("criteriaType", "brand");
                    scheme_row.put("criteriaID", row.getInt("brand_id"));
                    scheme_rows.add(scheme_row);
                }
            }
        }

        if (row.getInt("template_scheme") >= 1) {
            for (OEDataRow schemerow : schemesAvailable) {
                if (schemerow.hasField("criteria_type") && schemerow.getString("criteria_type").equalsIgnoreCase("template") && schemerow.hasField("criteria_template_id") && row.getInt("product_tmpl_id") == schemerow.getInt("criteria_template_id").intValue()) {
                    OEDataRow scheme_row = new OEDataRow();
                    scheme_row.put("schemeID", schemerow.getInt("scheme_id"));
                    scheme_row.put("criteriaType", "template");
                    scheme_row.put("criteriaID", row.getInt("product_tmpl_id"));
                    scheme_rows.add(scheme_row);
                }
            }
        }

        // Each match becomes a tappable text view. Tapping it opens the scheme's description in a
        // web view popup.
        for (OEDataRow schemeRow : scheme_rows) {
            TextView tv = new TextView(mContext);
            TableRow.LayoutParams p = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            p.setMargins(20, 20, 20, 20);
            tv.setPadding(10, 16, 10, 32);
            tv.setLayoutParams(p);

            try {
                // Entries without a positive schemeID are skipped. A lookup or text error for one
                // scheme is printed and skips only that entry.
                if(schemeRow.hasField("schemeID") && schemeRow.getInt("schemeID") > 0) {
                    SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
                    OEDataRow saleScheme = saleSchemeDB.select(schemeRow.getInt("schemeID"));

                    String displayText = "";

                    // Shows the scheme's name only when the module is installed and the row has a
                    // name. Otherwise it shows details generated for the matched criteria type and
                    // id.
                    if (saleScheme.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext)) {
                        displayText = saleScheme.getString("name");
                    } else {
                        displayText = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, saleScheme, schemeRow.getString("criteriaType"), schemeRow.getInt("criteriaID"), "popup");
                    }

                    tv.setText(displayText);

                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                SecondaryComboProductSelector.showWebViewPopup(mContext, saleScheme.getString("description"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    itemsview.addView(tv);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        popupWindow.setFocusable(true);

        // Dims the background and then posts the show call, the same sequence as the other popups.
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // When the window closes we want to modify the background window
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Gives a grid a fixed height for all its rows, based on one measured cell times the number of
     * rows needed for the given column count.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int items = listAdapter.getCount();
        int rows = 0;

        // Only the first cell is measured, so every cell is assumed to be the same height. The
        // adapter must hold at least one item.
        View listItem = listAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        totalHeight = listItem.getMeasuredHeight();

        // With 7 items in 3 columns, 7 / 3 rounded up gives 3 rows, so
        // the height is 3 times one cell. With at most `columns` items the grid stays one cell
        // high.
        float x = 1;
        if (items > columns) {
            x = (float) items / columns;
            rows = (int) Math.ceil(x);
            totalHeight *= rows;
        }

        // Writing the computed height into the layout params is what sizes the grid to its rows.
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);

    }
}
