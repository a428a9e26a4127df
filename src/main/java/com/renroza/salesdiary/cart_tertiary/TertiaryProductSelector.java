/*
 * Lets a sales user build a tertiary order for one retailer by picking products and quantities
 * into a shared cart. onCreate reads the bundle (retailer, beat, territory, order to edit),
 * resolves the manufacturer and initializes the static TertiaryCartObject, and onCreateView picks
 * that same instance up again through getInstance. LoadData fills the list from all active
 * products or from territory products grouped by category, and puts rows with a recommended
 * quantity in an extra Smart Cart tab. Each list row's add, plus and minus buttons edit
 * cart.cartItemList in place. A row click opens a picker popup where quantity, unit of measure,
 * price, order type and sale scheme are chosen before AddItemtoCart, and both paths end in
 * updateCartDisplay, which recomputes the total and colours the cart bar.
 */
package com.renroza.salesdiary.cart_tertiary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.core.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.DrawerItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Product selection screen for tertiary orders.
 */
public class TertiaryProductSelector extends BaseTabLayoutFragment {


    /**
     * Cart bar at the foot of the screen; a tap on it opens the cart popup, but only while
     * cartItemList holds at least one line.
     */
    View cartlayout;

    /**
     * Set from the feature_tertiary_product_priceedit module each time the picker opens.
     * updateUnitPrice reads it to decide whether a price typed by the user is kept; it is null
     * until the picker has been opened once.
     */
    Boolean priceedit_enabled;
    /***********************Product Picker*************/

    TextView productTitleTextView, totalTextView;
    /**
     * Views of the picker popup. ShowItemPickerPopup inflates a new layout on every opening and
     * reassigns these fields, and the popup's listeners and updateUnitPrice read them through the
     * fields, so they always point at the latest popup.
     */
    EditText unitpriceTextView, quantity, qtypicker;

    /**
     * spn_scheme holds a "No Scheme selected" entry followed by the product's QPS schemes.
     * uom_spinner holds the other active, non-hidden UOMs of the product's UOM category, with the
     * product's own UOM appended last.
     */
    Spinner spn_scheme, uom_spinner;
    ImageButton increaseQuantity, decreaseQuantity;

    LinearLayout discountLayout;

    List<OEDataRow> recommended_uom;
    TextView uom_text;

    /**
     * Static so that it outlives the fragment instance; the constructor resets it to false. The
     * back handler installed in onCreateView skips the discard prompt when it is true.
     */
    public static boolean orderConfirmed = false;


    /**
     * When true, PerformStockCheck compares quantities with each product's avail_qty, and list
     * rows whose avail_qty is 0 or below lose their add buttons and show the no-stock label.
     */
    boolean feature_stock_restrict = false;
    /**
     * Product id of the paid item that a sample line belongs to. It is set by the sample parent
     * spinner, reset to 0 each time the picker opens, and passed to AddItemtoCart only on the
     * plain (no scheme) add path.
     */
    int foc_product_id = 0;
    /**
     * Order type chosen in the picker, "normal" or "sample" through the mode buttons. It decides
     * whether the stock check runs, whether a zero price is refused, and whether a scheme may be
     * applied.
     */
    String type = "normal";
    /**
     * Price per selected UOM in the picker. It starts at the product's mrp and is rewritten by the
     * price text watcher and by updateUnitPrice; the OK button passes it to AddItemtoCart.
     */
    Float unit_price = null;


    /**
     * When it has a name, the picker shows that name together with the product's old_mrp and
     * percent_price, each rounded to two places.
     */
    OEDataRow pricelist_row;
    /**
     * Id that the sample mode button looks for in the UOM spinner list; if no entry has this id,
     * the spinner selection is left as it was.
     */
    int reference_uom_id = 0;
    /**
     * Price for the product's own UOM. updateUnitPrice fills it first and then converts it into
     * unit_price for the UOM selected in the spinner.
     */
    float product_unit_price = 0;

    /**
     * UOM whose price was last written to the price box. updateUnitPrice keeps a user-typed price
     * only while this equals the product's own UOM, because a typed price is taken to be per
     * product UOM; otherwise it falls back to mrp.
     */
    int last_changed_uom_id = 0;
    /**
     * Active UOM row of the product's own UOM, loaded when the picker opens. Its category limits
     * the UOM spinner, and its factor_inv converts the price when a reference UOM is chosen.
     */
    OEDataRow product_uom_row = null;

    /*Variables for Edit Purchase*/
    int parent_order_id = 0;
    /**
     * Becomes true whenever the bundle carries order_id, whatever its value, and makes onCreate
     * use the Initialize overload that takes the parent order id.
     */
    boolean order_edit_mode = false;
    /**
     * Territory from the bundle. 0 removes the territory filter from the product query, and
     * AsyncPageLoadCompleteCallback then downloads products by retailer instead of by territory.
     */
    int territory_id = 0;
    /**
     * Supplier of the retailer when the retailer row has supplier_id, otherwise the distributor
     * linked to the first company's partner. It goes to cart initialization and to every
     * cart.AddProduct call.
     */
    int manufacturer_id;
    boolean isDistributor = false;
    int pricelist_id = 0;
    /**
     * Scheme chosen in the picker, 0 for none. It is reset when the picker opens and when normal
     * or sample mode is tapped; the OK button applies scheme rules only when it is non-zero and
     * the type is normal.
     */
    int scheme_id = 0;
    List<OEDataRow> pricelistitems = new ArrayList<>();

    /***************Cart Display******************************************************/
    TextView cartTotal, distributorSelect, cartItems;
    /**
     * Cart icon tinted white when the cart is empty, and yellow or green by setGreencallStatus
     * when greencall checking is on.
     */
    ImageView cartImage;
    /********************************************************************************/


    private OEDataRow distributorData;

    public final static BaseLogger aLog = BaseLogger.getLogger(TertiaryProductSelector.class);


    @Override
    public String setFragmentTitle() {
        return "Orders";
    }

    /**
     * Beat plan and beat schedule from the bundle; 0 when absent. Both are only handed to
     * TertiaryCartObject.Initialize.
     */
    private int beatplanid = 0, beatscheduleid = 0;
    /**
     * Shared cart. onCreate assigns it from Initialize and onCreateView from getInstance; the row
     * buttons and the picker add, change and remove lines in its cartItemList directly.
     */
    TertiaryCartObject cart;
    /**
     * Stops a second picker popup from being built while one is open. It is set early in
     * ShowItemPickerPopup and cleared in the popup's dismiss listener and when
     * onListViewItemClicked catches an exception.
     */
    private boolean pickershown = false;
    /**
     * Retailer from the bundle. It selects the retailer row, feeds the product_mapping join in the
     * territory query, the stock status update and the product download when no territory is
     * given.
     */
    private int partner_id = 0;
    private boolean feature_greencall = false;
    /**
     * Group "Smart Cart" created on the first row whose qty_recommended is above 0 while
     * feature_smart_cart is installed; LoadData adds it as an extra tab. It stays null when no row
     * qualifies, and then no tab is added.
     */
    private OEGroup smartcart = null;
    private String vansale_mid = "";
    /**
     * True while the product in the picker has at least one scheme besides the placeholder; the
     * normal mode button then shows the scheme spinner again and resets it to the placeholder.
     */
    private boolean has_schemes = false;
    /**
     * Makes the background product download in AsyncPageLoadCompleteCallback run at most once for
     * this fragment instance, even when later loads still find no rows.
     */
    private boolean territory_product_sync_called = false;

    /**
     * Comment from the bundle, copied into cart.comments each time DisplayCart opens the cart
     * popup.
     */
    String comment;

    /**
     * UOM selected in the picker. It starts as the product's own UOM and then follows the UOM
     * spinner; stock checks, price conversion and AddItemtoCart use it.
     */
    int current_selected_uom_id = 0;
    /**
     * Category groups keyed by the categ_id value, filled while reading territory products. Its
     * sorted key order is not used for display: setupDataHashMap adds the groups in category
     * sequence order.
     */
    TreeMap<String, OEGroup> groups = new TreeMap<>();


    /**
     * Retailer row loaded for partner_id in onCreate; null when no partner id is given or the
     * lookup fails. Its supplier_id decides manufacturer_id, and the row is passed to cart
     * initialization.
     */
    OEDataRow retailerObj = null;


    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        // Tab layout with the cart bar that the base tab fragment fills with one page per group.
        return inflater.inflate(R.layout.cart_tablayout, container, false);
    }

    /**
     * MathHelper.round as a BigDecimal that keeps decimalPlace places: round(2.675, 2) gives 2.68
     * and round(118, 2) gives 118.00.
     */
    public static BigDecimal round(double d,
                                   int decimalPlace) {
        return BigDecimal.valueOf(MathHelper.round(d, decimalPlace)).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Same as MathHelper.roundFloat. productInCart depends on it so that prices differing only
     * beyond the second decimal compare equal.
     */
    public static Float roundFloat(float d) {
        return MathHelper.roundFloat(d);
    }

    /**
     * Clears static state that another screen may have left: order not confirmed, cart popup not
     * shown, and the shared cart nulled, so onCreate starts from a new cart.
     */
    public TertiaryProductSelector() {
        orderConfirmed = false;
        TertiaryCartPopup.popupShown = false;
        TertiaryCartObject.NullifyCartObject();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        setHasOptionsMenu(true);
        try {
            Bundle b = this.getArguments();
            // Only the key's presence is checked, so an order_id of 0 also switches to edit mode.
            if (null != b && b.containsKey("order_id")) {
                parent_order_id = b.getInt("order_id");
                order_edit_mode = true;

            }
            // A missing or zero partner_id only toasts and logs. The fragment carries on with
            // partner_id 0 and a null retailerObj, and manufacturer_id then comes from the
            // company's distributor.
            if (null != b && (b.containsKey("partner_id") && b.getInt("partner_id") != 0)) {
                partner_id = b.getInt("partner_id");
                //get Distributor Record
                try {
                    retailerObj = new RetailerDB(getActivity()).select(partner_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
                aLog.error("Distributor ID not passed in bundle");
            }

            // Beat plan and schedule stay 0 when their keys are absent.
            if (null != b && b.containsKey("beat_plan_id")) {
                beatplanid = b.getInt("beat_plan_id");
            }


            if (null != b && b.containsKey("beat_schedule_id")) {
                beatscheduleid = b.getInt("beat_schedule_id");
            }

            // Reset explicitly so that a bundle without territory_id means "no territory" in the
            // product query.
            territory_id = 0;
            if (null != b && b.containsKey("territory_id")) {
                territory_id = b.getInt("territory_id");
            }
            if (null != b && b.containsKey("comment"))
                comment = b.getString("comment");
            if (null != b && b.containsKey("vansale_mid"))
                vansale_mid = b.getString("vansale_mid");


            // The fallback reads the first company row; an empty company table throws into the
            // catch below, leaving the cart uninitialized. When the distributor row is missing,
            // manufacturer_id stays 0.
            if (retailerObj != null && retailerObj.hasField("supplier_id")) {
                manufacturer_id = retailerObj.getM2ORecord("supplier_id").getID();
            } else {
                OEDataRow ores = new ResCompanyDB(getActivity()).select().get(0);
                OEDataRow myDistr = new DistributorDB(getActivity()).select(ores.getM2ORecord("partner_id").getID());
                if (myDistr != null && myDistr.hasField("id"))
                    manufacturer_id = myDistr.getInt("id");
            }

            // The two Initialize overloads take territory_id and manufacturer_id in different
            // positions, as the two calls show; the edit overload also takes the parent order id.
            if (order_edit_mode) {
                cart = TertiaryCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid,parent_order_id, manufacturer_id, territory_id, pricelist_id);
            } else {
                cart = TertiaryCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, territory_id,manufacturer_id, pricelist_id);
            }

        } catch (Exception e) {
            // Any failure in reading the bundle or building the cart ends in this toast and log
            // entry only.
            Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
            aLog.error("Error during cart creation and product filtering");
        }

        //Stock restriction
        feature_stock_restrict = ModulesConfig.IsInstalled("feature_tertiary_stock_restrict", getActivity());

        // First back handler: it drops the shared cart and pops the back stack. onCreateView
        // installs a different handler over it, so this one is only in force until the view is
        // created.
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() {
                try {
                    TertiaryCartObject.NullifyCartObject();
                    // The handler is removed before popping, and nothing is popped when the back
                    // stack is empty.
                    if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        scope.main().setOnBackPressed(null);
                        scope.main().getSupportFragmentManager().popBackStack();
                    }
                } catch (Exception e) {
                    aLog.error(e);
                }
                // Always reports the back press as handled, even when nothing was popped or an
                // error was logged.
                return true;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {


        // Rebinds the cart to the static instance created in onCreate, since the row buttons and
        // picker all read the cart through this field.
        cart = TertiaryCartObject.getInstance();
        ShowAlldataInSeperateTab(true);
        EnableAsyncPageLoad(true);

        View rootView = mView = super.onCreateView(inflater, parent, savedInstanceState);

        try {

            cartlayout = rootView.findViewById(R.id.product_selector_cart_layout);
            cartlayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    // The popup is opened only for a non-empty cart; an empty cart just toasts.
                    if (cart != null && cart.cartItemList.size() > 0) {

                        try {
                            DisplayCart(mContext, comment);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), "Cart is empty !!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cartTotal = (TextView) rootView.findViewById(R.id.product_selector_total);
            cartItems = (TextView) rootView.findViewById(R.id.product_selector_items);
            cartImage = (ImageView) rootView.findViewById(R.id.product_selector_cart_image);

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!", Toast.LENGTH_SHORT).show();
        }


        try {
            distributorSelect = (TextView) rootView.findViewById(R.id.product_selector_distributor);
            // The distributor label shows the retailer's name, read again from RetailerDB for
            // partner_id; without a partner it says "Distributor Not Set".
            if (partner_id != 0) {
                distributorData = new RetailerDB(mContext).select(partner_id);
                distributorSelect.setText(distributorData.getString("name"));
            } else {
                distributorSelect.setText("Distributor Not Set");
            }
            distributorSelect.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    ChangeDistributor();
                }
            });

        } catch (Exception ex1) {
            ex1.printStackTrace();
            Toast.makeText(getActivity(), "Failed to set distributor !!!", Toast.LENGTH_SHORT).show();
        }
        // Back handling in three steps: an open search layout is closed and the pages refreshed;
        // an already confirmed order leaves at once; otherwise the user is asked to confirm
        // discarding the order. Leaving clears this handler before calling the activity's
        // onBackPressed.
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() {
                if (IsSearchVisible() != View.GONE) {
                    try {
                        hideOffScreenSearchLayout();
                        RefreshPageData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (orderConfirmed) {

                    scope.main().setOnBackPressed(null);
                    scope.main().onBackPressed();

                } else {

                    BaseFragment.ShowAlertDialog(getActivity(), "Discard " + LabelConfigModel.SecondaryNewOrder,
                            "Are you sure you want to discard this " + LabelConfigModel.SecondaryNewOrder + "?", "YES",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();

                                    scope.main().setOnBackPressed(null);
                                    scope.main().onBackPressed();

                                }
                            }, "NO", null);
                }
                return true;
            }
        });

        // Search results map a click by position into mFilteredDataList, so a product picked from
        // search opens the same picker as one picked in a tab.
        mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListViewItemClicked(mFilteredDataList.get(position));
            }

        });

        // In edit mode the cart bar is filled straight away, so the cart's existing content shows
        // before the user changes anything.
        if (cart.editmode)
            updateCartDisplay();

        return rootView;
    }

    @Override
    public void LoadData() {
        // Product stock status for this retailer is updated before any rows are read, so the list
        // shows the refreshed values.
        ProductsDB.UpdateRetailerProductStockStatus(getActivity(), partner_id);
        // With neither territory nor retailer every active product is listed, highest focus_target
        // first, and no category groups are built. In every other case
        // selectTerritoryProductInSequence supplies the rows and fills groups.
        if (territory_id == 0 && partner_id == 0) {
            List<OEDataRow> products = db(getActivity()).selectRaw(" active = 'true' ", "order by focus_target DESC");
            for (OEDataRow row : products) {
                // The module check runs once per row; rows with a positive qty_recommended are
                // also collected into the Smart Cart group.
                if (ModulesConfig.IsInstalled("feature_smart_cart", getActivity()) && row.hasField("qty_recommended")) {
                    if (row.getInt("qty_recommended") > 0) {
                        AddToSmartCart(row);
                    }
                }
            }
            setDataList(products);
        } else {
            setDataList(selectTerritoryProductInSequence());
        }

        // The smart cart is shown as an extra tab
        if (smartcart != null) {
            // The Smart Cart group is passed as the only custom tab.
            List<OEGroup> tabs = new ArrayList<>();
            tabs.add(smartcart);
            setCustomTabs(tabs);
        }
    }

    /**
     * Recomputes the cart total, then writes it rounded to two places after the currency symbol,
     * and the number of cart lines (not units) as the item count. Example: three lines totalling
     * 1234.5 show "1234.50" and "3 items".
     */
    private void updateCartDisplay() {
        if (cart != null) {

            // Recalculate the cart total before displaying it
            cart.ComputeTotal();
            if (cart.cartItemList.size() > 0) {

                cartTotal.setText(MainActivity.currency_symbol + " " + round(cart.TotalAmount, 2));
                cartItems.setText(cart.cartItemList.size() + " items");

                cartItems.setVisibility(View.VISIBLE);

                // Greencall tints are applied only while the cart has lines; an empty cart resets
                // everything to white below.
                setGreencallStatus();
            } else {

                cartTotal.setText("Cart empty");
                cartItems.setText("");
                cartItems.setVisibility(View.GONE);

                // White tint on icon and both texts, which also clears any earlier green or yellow
                // from setGreencallStatus.
                cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorWhite));
                cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                cartItems.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            }

        }
    }

    /**
     * Compares the cart with the retailer's retailer_abv and retailer_als targets. Each difference
     * is rounded to two places and then truncated to an int, so a shortfall below 1 counts as met.
     * Example: retailer_abv 5000 and TotalAmount 4200 give 800, so the total text turns yellow;
     * retailer_als 4 and TotalItemCount 5 give -1, so the items text turns green, while the icon
     * stays yellow because one difference is still positive.
     */
    private void setGreencallStatus() {
        if (cart.check_greencall && cartImage != null && cartTotal != null && cartItems != null) {
            int diff_abv = round(cart.retailer_abv - cart.TotalAmount, 2).intValue();
            int diff_als = round(cart.retailer_als - cart.TotalItemCount, 2).intValue();


            if (diff_abv > 0 || diff_als > 0) {
                cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorYellow));
                if (diff_als <= 0)
                    cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                else
                    cartItems.setTextColor(mContext.getResources().getColor(R.color.colorYellow));

                if (diff_abv <= 0)
                    cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                else
                    cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorGreen));
                cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            }
        }
    }

    /**
     * Stores the comment on the cart, closes the search layout if it is open, and shows the cart
     * popup. The dismiss action refreshes the bar and pages so that changes made inside the popup
     * show in the list rows.
     */
    public void DisplayCart(Context context, String comments) throws Exception {

        cart.comments=comments;
        if (IsSearchVisible() != View.GONE) {
            try {
                hideOffScreenSearchLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        TertiaryCartPopup dialog = TertiaryCartPopup.getInstance(context);
        dialog.setCartDismissAction(new Callable<String>() {
            @Override
            public String call() throws Exception {
                RefreshPageData();
                return null;
            }
        });
        dialog.show();
    }


    /**
     * The pager adapter is notified so every tab page rebinds its rows and the quantities shown on
     * rows match the cart again.
     */
    private void RefreshPageData() {
        updateCartDisplay();
        mViewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Reads territory products joined with their product, default UOM and any product_mapping row
     * for this retailer. Exclusive products are kept only when mapped to the retailer (custom
     * 'true'). avail_qty is stock_qty times factor_inv; for example stock_qty 5 with factor_inv 12
     * gives 60, which CreateListItemView divides back into 5. Rows are sorted exclusive first,
     * then mapped, then numeric priority, focus_target and sequence. Each row also goes into its
     * category group and, when it qualifies, into the smart cart.
     */
    private List<OEDataRow> selectTerritoryProductInSequence() {
        List<OEDataRow> dataRows = new ArrayList<>();
        try {
            String condition = "select p.*,tp.priority,tp.sequence,uom.factor_inv,uom.name as default_uom_name, tp.distributor_id, CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom " +
                    ", coalesce(p.stock_qty,0) * uom.factor_inv as avail_qty" +
                    "" +
                    "  from territory_product tp " +
                    "    INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " +
                    (territory_id != 0 ? " and tp.territory_id = " + territory_id : "") +
                    "  LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
                    "    LEFT JOIN product_mapping pm on tp.product_id = pm.product_id and pm.outlet_id = " + partner_id + "   " +
                    "" +
                    "  WHERE  p.active = 'true' and ((p.exclusive is null or p.exclusive ='false') or custom='true')" +
                    "  order by " +
                    "" +
                    " p.exclusive DESC, custom DESC,CAST(tp.priority AS FLOAT) DESC, p.focus_target DESC" +
                    ", tp.sequence, p.focus_target DESC";
            Cursor c = db(getActivity()).RawQuery(condition);
            // Only the columns in this list are copied from the cursor into each row; the three
            // added entries carry the query's computed aliases.
            List<OEColumn> columns = db(getActivity()).getModelColumns();
            columns.addAll(db(getActivity()).getDefaultCols());
            columns.add(new OEColumn("avail_qty", "avail_qty", BaseFields.integer()));
            columns.add(new OEColumn("factor_inv", "factor_inv", BaseFields.numeric()));
            columns.add(new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(70)));
            if (c.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : columns) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, c));
                    }

                    try {
                        // The first row of a category creates its group and later rows are
                        // appended. A row whose category does not resolve gets no group but is
                        // still listed in the All data.
                        if (!groups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                            ProductsDB pdb = new ProductsDB(mContext);

                            // The group column is looked up once from GetGroupKey and then reused
                            // for all later categories.
                            if (GroupColumn == null)
                                GroupColumn = pdb.getModelColumn(GetGroupKey());

                            if (row.getM2ORecord("categ_id").browse() != null) {
                                String GroupTitle = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                                // Count and sum are taken over every product of that category in
                                // ProductsDB, not just this territory's rows. Example: GroupCount
                                // on and 12 products in the category give the title "Name - 12".
                                if (pdb.GroupCount() || !pdb.GroupSum().isEmpty()) {
                                    String[] args = new String[]{row.getM2ORecord("categ_id").getValue() + ""};
                                    List<OEDataRow> data = pdb.select(GroupColumn.getName() + " = ?", args);
                                    if (pdb.GroupCount())
                                        GroupTitle += " - " + data.size();
                                    if (!pdb.GroupSum().isEmpty()) {
                                        float sum = 0;
                                        for (OEDataRow alRow : data) {
                                            sum += alRow.getFloat(pdb.GroupSum());
                                        }
                                        GroupTitle += " - " + pdb.GroupSumPrefix() + sum;
                                    }
                                }
                                groups.put(row.getM2ORecord("categ_id").getValue(), new OEGroup(row.getString("categ_id"), GroupTitle));
                                groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                            }
                        } else {
                            groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (ModulesConfig.IsInstalled("feature_smart_cart", getActivity()) && row.hasField("qty_recommended")) {
                        if (row.getInt("qty_recommended") > 0) {
                            AddToSmartCart(row);
                        }
                    }
                    dataRows.add(row);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            // On a query failure the rows read before the error are still returned, after a toast.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }
        return dataRows;
    }

    /**
     * Creates the Smart Cart group with an empty row list on first use, then appends the row to
     * it.
     */
    private void AddToSmartCart(OEDataRow row) {
        if (smartcart == null) {
            smartcart = new OEGroup("ai_smart_cart", "Smart Cart");
            ArrayList<OEDataRow> rows = new ArrayList<>();
            smartcart.set_childRows(rows);
        }
        smartcart.get_childRows().add(row);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        // The search layout filters on name and default_code.
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new SingleClickListener() {

            @Override
            public void onClicked(View view) {
                showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
            }
        });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    /**
     * Looks up the row's normal, paid cart line in the product's own UOM at its mrp. Lines added
     * in another UOM, at another price or as samples are not found, so the row then shows its add
     * button.
     */
    public OEDataRow productInCart(OEDataRow row) {
        int uom = row.hasField("uom_id") ? row.getM2ORecord("uom_id").getID() : 0;
        int partner_id = row.hasField("partner_id") ? row.getInt("partner_id") : 0;
        return productInCart("normal", row.getInt("id"), uom, row.getFloat("mrp"), partner_id);
    }

    /**
     * Returns the first cart line of the given type (compared without case) with the same product
     * and UOM, not free of charge, and whose reference_price equals the price after roundFloat, so
     * 10.004 and 10.0 match. Lines without a type are skipped. Returns null when nothing matches.
     */
    public OEDataRow productInCart(String type, int product, int uom, float price, int partner_id) {

        for (OEDataRow row : cart.cartItemList) {
            if (!row.hasField("type") || !row.getString("type").equalsIgnoreCase(type))
                continue;

            if (row.getInt("product_id").equals(product) && row.getInt("product_uom").equals(uom))
                if (!row.getBoolean("foc")) {
                    if (roundFloat(row.getFloat("reference_price")).equals(roundFloat(price)))
                        return row;
                }
        }

        return null;
    }

    @Override
    public void onListViewItemClicked(final OEDataRow row) {
        try {
            // Inactive products never open the picker; the user gets an alert instead.
            if (row.getBoolean("active"))
                ShowItemPickerPopup(getActivity(), row);
            else
                BaseFragment.ShowAlertDialog(getActivity(), "Product Inactive", "Cannot Perform Operations on Inactive Products");
        } catch (Exception ex) {
            // Any exception while building the picker is reported as a UOM configuration problem,
            // and the guard is cleared so the picker can be opened again.
            pickershown = false;
            BaseFragment.ShowCustomAlertDialogInfo(getActivity(), "UOM Config Error", "Kindly perform Master Sync Or Contact Administrator.", "CLOSE");
            aLog.error(".OnChildItemClickedEvent()" + ex.getMessage());
        }
    }

    @Override
    protected void AsyncPageLoadCompleteCallback() {
        super.AsyncPageLoadCompleteCallback();
        try {
            if (mOriginalDataList.size() < 1 || territory_id == 0) {
                if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                    if (!territory_product_sync_called) {
                        territory_product_sync_called = true;
                        BaseFragment.PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                // By territory when one is set, otherwise by this retailer's id;
                                // the product download then runs in either case before the page is
                                // refreshed.
                                if (territory_id != 0) {
                                    List<Object> territories = new ArrayList<>();
                                    territories.add(territory_id);
                                    TerritoryProductDB.DownloadTerritoryProducts(getActivity(), territories);
                                } else {
                                    List<Object> partner_id = new ArrayList<>();
                                    partner_id.add(TertiaryProductSelector.this.partner_id);
                                    TerritoryProductDB.DownloadDistributorTerritoryProducts(mContext, partner_id);
                                }
                                ProductsDB.DownloadProductsInBatch(getActivity());
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                RefreshPage();
                                return null;
                            }
                        });
                    }
                } else {
                    BaseFragment.ShowAlertDialog(mContext, "Product Load Failed!!", "Try performing Master Sync or contact Support Team!!");
                }
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to fetch territory products. Contact administrator", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public LinearLayout CreateListItemView(View rowView, final OEDataRow row) {

        ViewHolder viewHolder;

        if (rowView == null) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.cart_product_listitem, null);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) rowView.findViewById(R.id.cart_image);
            viewHolder.priority = (ImageView) rowView.findViewById(R.id.product_priority);
            viewHolder.cart_buttonslayout = (LinearLayout) rowView.findViewById(R.id.cart_buttonslayout);
            viewHolder.increase_quantity = (ImageView) rowView.findViewById(R.id.cart_increasequantity);
            viewHolder.decrease_quantity = (ImageView) rowView.findViewById(R.id.cart_decreasequantity);
            viewHolder.default_add = (TextView) rowView.findViewById(R.id.cart_itemaddbtn);
            viewHolder.item_quantity = (TextView) rowView.findViewById(R.id.cart_itemquantity);

            viewHolder.retialer_stock = (TextView) rowView.findViewById(R.id.product_retailer_stock);
            viewHolder.ll_stock = (LinearLayout) rowView.findViewById(R.id.product_retailer_stock_layout);
            viewHolder.retailer_stock_layout = (LinearLayout) rowView.findViewById(R.id.product_retailer_stock_mainlayout);
            viewHolder.stock_expander = (ImageView) rowView.findViewById(R.id.product_stock_show);

            viewHolder.price = (TextView) rowView.findViewById(R.id.product_price);
            viewHolder.uom = (TextView) rowView.findViewById(R.id.product_uom);
            viewHolder.distributor_stock = (TextView) rowView.findViewById(R.id.product_distributor_stock);
            viewHolder.distributor_stock_layout = (LinearLayout) rowView.findViewById(R.id.product_distributor_stock_layout);
            viewHolder.product_stock_focus_layout = (LinearLayout) rowView.findViewById(R.id.product_stock_focus_layout);
            viewHolder.product_focus_layout = (LinearLayout) rowView.findViewById(R.id.product_focus_layout);
            viewHolder.product_focus_achieved = (TextView) rowView.findViewById(R.id.product_focus_achieved);
            viewHolder.product_focus_target = (TextView) rowView.findViewById(R.id.product_focus_target);
            viewHolder.product_focus_progress = (RoundCornerProgressBar) rowView.findViewById(R.id.product_focus_progress);
            viewHolder.product_focus_progress.setProgressColor(ContextCompat.getColor(getActivity(), R.color.darkGreenProgress));
            viewHolder.product_focus_progress.setProgressBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBottomProgressbar));
            viewHolder.product_focus_progress.setMax(100);
            viewHolder.product_focus_progress.setProgress(0);
            viewHolder.product_stock_layout = (LinearLayout) rowView.findViewById(R.id.product_stock_layout);
            viewHolder.product_suggested_layout = (LinearLayout) rowView.findViewById(R.id.product_suggested_layout);
            viewHolder.product_suggested_qty = (TextView) rowView.findViewById(R.id.product_suggested_qty);
            viewHolder.nostock = (TextView) rowView.findViewById(R.id.cart_item_nostock);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        try {
            ((TextView) rowView.findViewById(R.id.avail_stock)).setText("Current Stock");
            viewHolder.product_stock_layout.setVisibility(View.GONE);
            final LinearLayout cart_buttonslayout = viewHolder.cart_buttonslayout;
            final TextView item_quantity = viewHolder.item_quantity;
            final TextView default_add = viewHolder.default_add;

            ProductsDB.DisplayImage(getActivity(), viewHolder.image, row);

            RenderNameField(rowView, row.getString("default_code") + " - " + row.getString("name"));

            // The price shown is mrp rounded to two places and printed as a double, so 118 shows
            // as "118.0".
            viewHolder.price.setText(MainActivity.currency_symbol + " " + round(row.getDouble("mrp"), 2).doubleValue());
            viewHolder.uom.setText(row.getM2ORecordValue("uom_id", "name"));
            int factor_inv = 1;
            if (row.hasField("factor_inv"))
                factor_inv = row.getInt("factor_inv");

            // A negative avail_qty is shown as 0; a row without avail_qty gets 0 stored, so the
            // stock restriction below treats it as out of stock.
            int avail_qty = 0;
            if (row.hasField("avail_qty")) {
                avail_qty = row.getInt("avail_qty");
                if (avail_qty < 0)
                    avail_qty = 0;
            } else
                row.put("avail_qty", 0);

            // Distributor stock is shown in the default UOM: avail_qty divided by factor_inv and
            // passed through MathHelper.roundDown. Example: 60 and 12 show "5" followed by the UOM
            // name.
            viewHolder.distributor_stock.setText(MathHelper.roundDown(avail_qty / ((float) row.getFloat("factor_inv"))) + " " + row.getString("default_uom_name"));
            viewHolder.distributor_stock_layout.setVisibility(View.VISIBLE);

            // Shows priority picture
            viewHolder.priority.setVisibility(View.GONE);
            // Only a positive priority shows a badge: exactly 1 and 2 get one and two stars, any
            // other positive value such as 2.5 or 4 gets three.
            if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
                viewHolder.priority.setVisibility(View.VISIBLE);
                if (row.getFloat("priority") == 1) {
                    viewHolder.priority.setImageResource(R.drawable.ic_priority_star_1);
                } else if (row.getFloat("priority") == (float) 2) {
                    viewHolder.priority.setImageResource(R.drawable.ic_priority_star_2);
                } else {
                    viewHolder.priority.setImageResource(R.drawable.ic_priority_star_3);
                }
            }

            viewHolder.retailer_stock_layout.setVisibility(View.GONE);
            viewHolder.product_stock_focus_layout.setVisibility(View.VISIBLE);
            viewHolder.product_stock_layout.setVisibility(View.VISIBLE);
            viewHolder.stock_expander.setVisibility(View.VISIBLE);
            final ViewHolder finalViewHolder = viewHolder;
            // The expander reveals the stock layout and then hides itself, keeping its space in
            // the row.
            viewHolder.stock_expander.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    finalViewHolder.product_stock_layout.setVisibility(View.VISIBLE);
                    finalViewHolder.stock_expander.setVisibility(View.INVISIBLE);
                }
            });

            try {
                // With product suggestions on, a positive qty_recommended is shown and a tap on it
                // opens the picker, which then starts with that quantity; otherwise the suggestion
                // reads 0.
                if (ModulesConfig.IsInstalled("feature_product_suggestion", mContext)) {
                    viewHolder.product_suggested_layout.setVisibility(View.VISIBLE);
                    if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                        viewHolder.product_stock_layout.setVisibility(View.VISIBLE);
                        viewHolder.stock_expander.setVisibility(View.GONE);
                        viewHolder.product_suggested_qty.setText(row.getString("qty_recommended"));
                        viewHolder.product_stock_focus_layout.setVisibility(View.VISIBLE);
                        viewHolder.product_suggested_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    ShowItemPickerPopup(getActivity(), row);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        viewHolder.product_suggested_qty.setText("0");
                        viewHolder.product_stock_focus_layout.setVisibility(View.VISIBLE);
                        viewHolder.stock_expander.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.product_suggested_layout.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            viewHolder.product_focus_layout.setVisibility(View.INVISIBLE);

            /*********************ADD CART BUTTON CLICK*************************/
            /*Kindly leave the row click to default*/

            if (feature_stock_restrict && row.getInt("avail_qty") <= 0) {
                // Out of stock under restriction: all three button listeners are cleared so a
                // recycled view cannot act on the product it showed before.
                viewHolder.nostock.setVisibility(View.VISIBLE);
                cart_buttonslayout.setVisibility(View.GONE);
                default_add.setVisibility(View.GONE);
                default_add.setOnClickListener(null);
                viewHolder.increase_quantity.setOnClickListener(null);
                viewHolder.decrease_quantity.setOnClickListener(null);

            } else {
                viewHolder.nostock.setVisibility(View.GONE);
                // Add button: the new quantity is the line's current quantity plus one, or 1 when
                // there is no line, capped at 9999. After the stock check passes, the existing
                // line is updated in place, or a new normal line is added at mrp in the product's
                // own UOM with no discount or scheme.
                default_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        OEDataRow cartobj = productInCart(row);
                        int curr_qty = 0;
                        if (cartobj != null && cartobj.hasField("product_uom_qty"))
                            curr_qty = cartobj.getInt("product_uom_qty");
                        curr_qty++;
                        if (curr_qty <= 9999) {
                            String status = PerformStockCheck("normal", curr_qty, row, 0);
                            if (status.isEmpty()) {
                                if (cartobj != null) {
                                    cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("product_uom_qty", curr_qty);
                                } else {
                                    AddItemtoCart("normal", row, row.getFloat("mrp"), row.getM2ORecord("uom_id").getID(), curr_qty, 0.0f, 0, 0, 0);
                                }
                                item_quantity.setText(Integer.toString(curr_qty));
                                cart_buttonslayout.setVisibility(View.VISIBLE);
                                default_add.setVisibility(View.GONE);
                            } else {

                                // When the stock check fails, the label falls back to the previous
                                // quantity, and at 0 the add button is shown again instead of plus
                                // and minus.
                                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", status);

                                int old_qty = curr_qty - 1;
                                item_quantity.setText(Integer.toString(old_qty));
                                if (old_qty > 0) {
                                    cart_buttonslayout.setVisibility(View.VISIBLE);
                                    default_add.setVisibility(View.GONE);
                                } else {
                                    cart_buttonslayout.setVisibility(View.GONE);
                                    default_add.setVisibility(View.VISIBLE);
                                }
                            }
                            // The bar is refreshed whether or not the quantity changed.
                            updateCartDisplay();
                        }
                    }
                });



            /**********************INCREASE CART QUANTITY*******************************/

                viewHolder.increase_quantity.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Plus button; it is only visible while the row has a cart line, which
                        // productInCart finds here.
                        OEDataRow cartobj = productInCart(row);
                        int curr_qty = cartobj.getInt("product_uom_qty");

                        curr_qty++;
                        if (curr_qty <= 9999) {
                            // The stock check is for one more unit in the product's own UOM on top
                            // of what the cart already holds.
                            String status = PerformStockCheck("normal", 1, row, 0);
                            if (status.isEmpty()) {

                                item_quantity.setText(Integer.toString(curr_qty));
                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("product_uom_qty", curr_qty);
                                try {
                                    // A scheme line gets its rewards recomputed, with sets =
                                    // quantity / qps_uom_qty using integer division. Product
                                    // rewards set the linked free lines to sets × promo_uom_qty;
                                    // discount rewards store price_unit × quantity × margin / 100;
                                    // amount rewards store sets × reward_amount. Example: qps 10,
                                    // quantity 25 gives 2 sets, so promo 2 gives 4 free units,
                                    // margin 5 at price 20 gives 25, and reward_amount 30 gives
                                    // 60.
                                    if (cartobj.hasField("scheme_id") && cartobj.getInt("scheme_id") != 0) {
                                        SaleSchemeDB schemedb = new SaleSchemeDB(mContext);
                                        OEDataRow scheme = schemedb.select(cartobj.getInt("scheme_id"));
                                        int sets = 0;

                                        if (curr_qty > 0) {
                                            sets = curr_qty / scheme.getInt("qps_uom_qty");
                                        }

                                        if (scheme.getString("reward_type").equalsIgnoreCase("product")) {
                                            if (!cartobj.getBoolean("foc")) {

                                                //Update the free item rows of this product with the new quantity
                                                for (OEDataRow row : cart.cartItemList) {
                                                    // Free lines are found by foc_product_id, which the
                                                    // picker sets to this product's id when it adds the
                                                    // reward line.
                                                    if (row.getBoolean("foc") && Objects.equals(row.getInt("foc_product_id"), cartobj.getInt("product_id"))) {
                                                        int qty = sets * scheme.getInt("promo_uom_qty");
                                                        cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("product_uom_qty", qty);
                                                    }
                                                }
                                            }
                                        } else if (scheme.getString("reward_type").equalsIgnoreCase("discount")) {
                                            if (sets > 0) {
                                                float discounted = (cartobj.getFloat("price_unit") * curr_qty) * scheme.getFloat("margin") / 100;
                                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("discount", discounted);
                                            } else {
                                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("discount", 0);
                                            }
                                        } else if (scheme.getString("reward_type").equalsIgnoreCase("amount")) {
                                            if (sets > 0) {
                                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("discount", sets * scheme.getFloat("reward_amount"));
                                            } else {
                                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("discount", 0);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Runs even when the cap or the stock check stopped the change.
                        updateCartDisplay();
                    }
                });



            /**********************DECREASE CART QUANTITY*******************************/
                viewHolder.decrease_quantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Minus button; like plus, it relies on productInCart finding the row's
                        // line.
                        OEDataRow cartobj = productInCart(row);
                        int curr_qty = cartobj.getInt("product_uom_qty");
                        // Rows already saved (non-zero id) are kept with qty 0 instead of being removed
                        boolean remove = false;
                        curr_qty--;
                        // The id is compared as text, so a line without an id and a line with id
                        // "0" both count as unsaved.
                        if (cartobj.hasField("id") && !cartobj.getString("id").equalsIgnoreCase("0"))
                            remove = true;

                        // At zero the row returns to its add button. Free lines tied by
                        // foc_product_id and the scheme's reward lines are zeroed for a saved line
                        // or removed for an unsaved one, and the same happens to the line itself.
                        if (curr_qty == 0) {
                            default_add.setVisibility(View.VISIBLE);
                            cart_buttonslayout.setVisibility(View.GONE);

                            item_quantity.setText(Integer.toString(curr_qty));

                            if (!cartobj.getBoolean("foc")) {
                                //Remove the free items
                                List<OEDataRow> removelist = new ArrayList<>();
                                // Matches are collected and removed after the loop, because
                                // removing from cartItemList while iterating it would throw
                                // ConcurrentModificationException.
                                for (OEDataRow row : cart.cartItemList) {
                                    if (row.getBoolean("foc") && row.getInt("foc_product_id").equals(cartobj.getInt("product_id"))) {
                                        if (remove)
                                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("product_uom_qty", 0);
                                        else
                                            removelist.add(row);
                                    }
                                }
                                if (!remove)
                                    cart.cartItemList.removeAll(removelist);
                            }

                            if (remove)
                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("product_uom_qty", curr_qty);
                            else
                                cart.cartItemList.remove(cartobj);
                            try {
                                if (cartobj.hasField("scheme_id") && cartobj.getInt("scheme_id") != 0) {
                                    SaleSchemeDB schemedb = new SaleSchemeDB(mContext);
                                    OEDataRow scheme = schemedb.select(cartobj.getInt("scheme_id"));
                                    if (scheme.hasField("reward_type") && scheme.getString("reward_type").equals("product")) {
                                        // Iterates over a copy so that rows can be removed from
                                        // cartItemList inside the loop.
                                        for (OEDataRow row : new ArrayList<>(cart.cartItemList)) {
                                            if (row.getBoolean("foc") && row.hasField("scheme_id") && row.getInt("scheme_id").equals(cartobj.getInt("scheme_id"))
                                                    && row.getInt("product_id").equals(scheme.getM2ORecord("promo_product_id").getID())) {
                                                if (remove)
                                                    cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("product_uom_qty", 0);
                                                else
                                                    cart.cartItemList.remove(row);
                                            }

                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } else if (curr_qty > 0) {

                            // Still above zero: the label and line take the new quantity before
                            // the scheme is checked.
                            item_quantity.setText(Integer.toString(curr_qty));

                            cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("product_uom_qty", curr_qty);
                            try {
                                if (cartobj.hasField("scheme_id") && cartobj.getInt("scheme_id") != 0) {
                                    SaleSchemeDB schemedb = new SaleSchemeDB(mContext);
                                    OEDataRow scheme = schemedb.select(cartobj.getInt("scheme_id"));
                                    // Falling below the scheme's qps_uom_qty drops the scheme:
                                    // reward lines are removed or zeroed and the line's scheme_id
                                    // and discount become 0. Example: with qps 10, going from 10
                                    // to 9 drops it. Otherwise rewards are recomputed exactly as
                                    // the plus button does.
                                    if (curr_qty < scheme.getInt("qps_uom_qty")) {
                                        if (scheme.hasField("reward_type") && scheme.getString("reward_type").equals("product")) {
                                            for (OEDataRow row : new ArrayList<>(cart.cartItemList)) {
                                                if (row.getBoolean("foc") && row.hasField("scheme_id") && row.getInt("scheme_id").equals(cartobj.getInt("scheme_id"))
                                                        && row.getInt("product_id").equals(scheme.getM2ORecord("promo_product_id").getID())) {
                                                    if (remove)
                                                        cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("product_uom_qty", 0);
                                                    else
                                                        cart.cartItemList.remove(row);
                                                }

                                            }
                                        }
                                        // With scheme_id 0 the line is treated as a plain line by
                                        // later plus and minus presses.
                                        cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("scheme_id", 0);
                                        cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("discount", 0);

                                    } else {
                                        int sets = 0;
                                        if (curr_qty > 0) {
                                            sets = curr_qty / scheme.getInt("qps_uom_qty");
                                        }


                                        if (scheme.getString("reward_type").equalsIgnoreCase("product")) {
                                            if (!cartobj.getBoolean("foc")) {
                                                for (OEDataRow row : cart.cartItemList) {
                                                    if (row.getBoolean("foc") && Objects.equals(row.getInt("foc_product_id"), cartobj.getInt("product_id"))) {
                                                        int qty = sets * scheme.getInt("promo_uom_qty");
                                                        cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("product_uom_qty", qty);
                                                    }
                                                }
                                            }
                                        } else if (scheme.getString("reward_type").equalsIgnoreCase("discount")) {
                                            if (sets > 0) {
                                                float discounted = (cartobj.getFloat("price_unit") * curr_qty) * scheme.getFloat("margin") / 100;
                                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("discount", discounted);
                                            } else {
                                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("discount", 0);
                                            }
                                        } else if (scheme.getString("reward_type").equalsIgnoreCase("amount")) {
                                            if (sets > 0) {
                                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("discount", sets * scheme.getFloat("reward_amount"));
                                            } else {
                                                cart.cartItemList.get(cart.cartItemList.indexOf(cartobj)).put("discount", 0);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        updateCartDisplay();
                    }
                });
            }


            /**********************************Reflect the cart quantity**************************************/
            OEDataRow cart_row = productInCart(row);
            // The row shows the cart's current quantity. A line kept at 0 (a saved line) shows the
            // add button, as does a product without a line; the label then reads "1" but is
            // hidden.
            if (cart_row != null) {
                try {
                    item_quantity.setText(Integer.toString(cart_row.getInt("product_uom_qty")));
                    if (Integer.toString(cart_row.getInt("product_uom_qty")).equals("0")) {
                        cart_buttonslayout.setVisibility(View.GONE);
                        default_add.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.nostock.setVisibility(View.GONE);
                        cart_buttonslayout.setVisibility(View.VISIBLE);
                        default_add.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // If the quantity cannot be read, plus and minus are shown anyway.
                    aLog.error(e);
                    cart_buttonslayout.setVisibility(View.VISIBLE);
                    default_add.setVisibility(View.GONE);
                }
            } else {
                cart_buttonslayout.setVisibility(View.GONE);
                default_add.setVisibility(View.VISIBLE);
                item_quantity.setText("1");
            }
        } catch (Exception e) {
            aLog.error(e);
            Toast.makeText(mContext, "Something went wrong...contact support team.", Toast.LENGTH_SHORT).show();
        }
        return (LinearLayout) (rowView);
    }

    /**
     * Returns "" when the quantity may be added, or a message for the user. Nothing is checked
     * with the restriction off or for returns. Cart lines of this product are converted to stock
     * units through their UOM's factor_inv, lines with UOM 0 using the product's UOM; the
     * requested quantity is converted the same way. Example: avail_qty 60, a box with factor_inv
     * 12, 3 boxes in cart (36) plus 3 requested (36) gives 72 > 60, so the message says 5 boxes,
     * Math.round(60 / 12).
     */
    private String PerformStockCheck(String order_type, int curr_qty, OEDataRow this_product, int uom) {

        try {
            if (!feature_stock_restrict || order_type.equalsIgnoreCase("return"))
                return "";


            float stock_qty = 0;

            float u_i_qty = 0;
            float f_inv = 0;

            ProductUomDB pudb = new ProductUomDB(getActivity());

            for (OEDataRow row : cart.cartItemList) {


                if (!this_product.getInt("id").equals(row.getInt("product_id")))
                    continue;

                /*count whatever is in cart*/

                if (row.getInt("product_uom") == 0 ||
                        row.getInt("product_uom") == this_product.getM2ORecord("uom_id").getID()) {
                    OEDataRow uom_row = pudb.select(this_product.getM2ORecord("uom_id").getID());
                    u_i_qty = row.getInt("product_uom_qty");
                    f_inv = uom_row.getFloat("factor_inv");
                } else {
                    OEDataRow uom_row = pudb.select(row.getInt("product_uom"));
                    u_i_qty = row.getInt("product_uom_qty");
                    f_inv = uom_row.getFloat("factor_inv");
                }

                stock_qty += u_i_qty * f_inv;
            }

            // A requested UOM of 0 or equal to the product's own UOM uses the product UOM's
            // factor; any other UOM uses its own factor, and the message then states the stock in
            // that UOM.
            if (uom != 0 && uom != this_product.getM2ORecord("uom_id").getID()) {
                OEDataRow uom_row = pudb.select(uom);
                float list_qty = curr_qty * uom_row.getFloat("factor_inv");

                if (list_qty + stock_qty > this_product.getInt("avail_qty")) {
                    String return_string = "";
                    return_string = "Available stock of " + this_product.getString("name") + " is " +
                            Math.round(this_product.getInt("avail_qty") / uom_row.getFloat("factor_inv")) +
                            " " + uom_row.getString("name") + " only";
                    return return_string;
                }
            } else {
                OEDataRow uom_row = pudb.select(this_product.getM2ORecord("uom_id").getID());
                float list_qty = curr_qty * uom_row.getFloat("factor_inv");

                if (list_qty + stock_qty > this_product.getInt("avail_qty")) {
                    String return_string = "";
                    return_string = "Available stock of " + this_product.getString("name") + " is " +
                            Math.round(this_product.getInt("avail_qty") / uom_row.getFloat("factor_inv")) +
                            " " + uom_row.getString("name") + " only";
                    return return_string;
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            // Any error yields a non-empty message, which callers treat the same as a stock
            // refusal.
            return "Failed to add product to cart!!!";
        }
    }

    /**
     * Sets unit_price for current_selected_uom_id. The base price is mrp, unless price editing is
     * on, the order is not a return and the last priced UOM is the product's own, in which case
     * the typed price is used; a typed 0 falls back to mrp. Same UOM keeps it; a reference UOM
     * divides by the product UOM's factor_inv; a bigger UOM multiplies by its own factor_inv.
     * Example: mrp 120 and factor_inv 12 give 10 per reference unit. Any other uom_type leaves
     * unit_price unchanged.
     */
    private void updateUnitPrice(OEDataRow product, boolean isreturn) throws Exception {

        int product_uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());

        if (priceedit_enabled && !isreturn) {
            if (product_uom_id == last_changed_uom_id) {
                // The typed text must parse as a number; otherwise the exception reaches the
                // spinner listener, which only prints it.
                product_unit_price = Float.parseFloat(unitpriceTextView.getText().toString());
                if (product_unit_price == 0) {
                    product_unit_price = product.getFloat("mrp");
                }
            } else
                product_unit_price = product.getFloat("mrp");
        } else
            product_unit_price = product.getFloat("mrp");


        ProductUomDB pudb = new ProductUomDB(getActivity());
        OEDataRow c_uom_row = pudb.select(current_selected_uom_id);

        if (product_uom_id == current_selected_uom_id) {
            unit_price = roundFloat(product_unit_price);
        } else if (c_uom_row.getString("uom_type").equals("reference")) {
            unit_price = roundFloat(product_unit_price / product_uom_row.getFloat("factor_inv"));
        } else if (c_uom_row.getString("uom_type").equals("bigger")) {
            unit_price = roundFloat(product_unit_price * c_uom_row.getFloat("factor_inv"));
        }
        // Writing the price box also fires its text watcher, which sets unit_price again from the
        // same text.
        unitpriceTextView.setText(unit_price.toString());
        uom_spinner.setId(current_selected_uom_id);
        last_changed_uom_id = current_selected_uom_id;
        // The total uses the picker quantity; empty quantity text throws here and is caught by the
        // caller.
        totalTextView.setText(MainActivity.currency_symbol + " " + round(Integer.parseInt(qtypicker.getText().toString()) * unit_price, 2));

    }

    /**
     * Adds or merges one cart line. "sample" lines are free of charge; other known types keep
     * their name and unknown types become "normal". A matching line is searched only when no
     * scheme is given, so every scheme line is a new line. With cd > 0 a match takes qty as its
     * new quantity; otherwise qty is added, negated for returns, so a return of 3 lowers the
     * stored quantity by 3.
     */
    public void AddItemtoCart(String orderType, OEDataRow singleproduct, Float price, int uom, int qty, Float discount, int scheme_id, int cd, int foc_product_id) {

        int partnerid = singleproduct.hasField("partner_id") && singleproduct.getInt("partner_id") > 0 ?
                singleproduct.getInt("partner_id") : 0;
        boolean foc = false;

        if (orderType.equalsIgnoreCase("sample")) {
            foc = true;
        } else if (orderType.equalsIgnoreCase("sample") || orderType.equalsIgnoreCase("normal")
                || orderType.equalsIgnoreCase("return") || orderType.equalsIgnoreCase("damaged")) {
        } else
            orderType = "normal";

        OEDataRow existing_product = null;
        if (scheme_id == 0) {
            existing_product = productInCart(orderType, singleproduct.getInt("id"), uom, price, partnerid);
        }
        if (existing_product == null) {
            cart.AddProduct(singleproduct, price, uom, qty, foc, foc_product_id, manufacturer_id, orderType, discount, scheme_id);

        } else {

            if (cd > 0) {
                existing_product.put("product_uom_qty", qty);
            } else {
                if (orderType.equalsIgnoreCase("return"))
                    qty = qty * -1;

                existing_product.put("product_uom_qty", existing_product.getInt("product_uom_qty") + qty);
            }
        }

        updateCartDisplay();
    }

    public void ShowItemPickerPopup(Context context, OEDataRow product) throws Exception {

        // Reset before the guard, so even a refused second opening clears the selected UOM.
        current_selected_uom_id = 0;

        // Returns at once while another picker is open.
        if (pickershown) return;

        type = "normal";
        boolean show_sample_mode = false;


        pickershown = true;
        scheme_id = 0;

        foc_product_id = 0;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View productpick_layout = inflater.inflate(R.layout.product_pick, null);
        // Full-screen popup; it is shown later through a post on the drawer layout.
        final PopupWindow productpick = new PopupWindow(productpick_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        productTitleTextView = (TextView) productpick_layout.findViewById(R.id.product_name);
        productTitleTextView.setText(product.getString("name") + " (" + product.getString("default_code") + ")");


        totalTextView = (TextView) productpick_layout.findViewById(R.id.product_price);
        unitpriceTextView = (EditText) productpick_layout.findViewById(R.id.unit_price);
        qtypicker = (EditText) productpick_layout.findViewById(R.id.quantity_picker);
        discountLayout = (LinearLayout) productpick_layout.findViewById(R.id.discountLayout);
        discountLayout.setVisibility(View.GONE);

        increaseQuantity = (ImageButton) productpick_layout.findViewById(R.id.increase_quantiy_button);
        decreaseQuantity = (ImageButton) productpick_layout.findViewById(R.id.decrease_quantity_button);
        CircularImageView product_image = (CircularImageView) productpick_layout.findViewById(R.id.productimage);
        spn_scheme = (Spinner) productpick_layout.findViewById(R.id.spn_scheme);
        final LinearLayout layoutScheme = (LinearLayout) productpick_layout.findViewById(R.id.layoutScheme);

        TextView pricelist_txt = (TextView) productpick_layout.findViewById(R.id.product_pricelist);
        TextView mrp_text = (TextView) productpick_layout.findViewById(R.id.product_mrp);
        TextView margin_text = (TextView) productpick_layout.findViewById(R.id.product_margin);


        // Pricelist details appear only when a pricelist row with a name is present.
        if (pricelist_row != null && pricelist_row.hasField("name")) {
            pricelist_txt.setVisibility(View.VISIBLE);
            pricelist_txt.setText(pricelist_row.getString("name"));


            if (product.hasField("old_mrp")) {
                mrp_text.setVisibility(View.VISIBLE);
                mrp_text.setText("MRP : " + round(product.getDouble("old_mrp"), 2));
            }

            if (product.hasField("percent_price")) {
                margin_text.setVisibility(View.VISIBLE);
                margin_text.setText("Margin : " + round(product.getDouble("percent_price"), 2) + "%");
            }
        }

        // A product without an inline image is fetched from the server in the background;
        // afterwards the row is read again and the image is copied into the product row, so the
        // next opening finds it inline.
        if (product.hasField("image")) {
            Bitmap bitmapImage = Base64Helper.getBitmapImage(getContext(), product.getString("image"));
            if (bitmapImage != null)
                product_image.setImageBitmap(bitmapImage);
        } else {
            BaseFragment.PerformBackGroundTask(getContext(), "Downloading File...", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ODomain domain = new ODomain();
                    domain.add("id", "=", product.getInt("id"));
                    db(mContext).getOEInstance().LazyLoadFromServer(domain, null);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    OEDataRow productRow = new ProductsDB(getActivity()).select(product.getInt("id"));
                    Bitmap bitmapImage = Base64Helper.getBitmapImage(getContext(), productRow.getString("image"));
                    if (bitmapImage != null) {
                        product_image.setImageBitmap(bitmapImage);
                        product.put("image", productRow.getString("image"));
                    }
                    return null;
                }
            });
        }

        Spinner sample_parent_spinner = (Spinner) productpick_layout.findViewById(R.id.sample_parent_spinner);
        LinearLayout product_price_layout = (LinearLayout) productpick_layout.findViewById(R.id.product_price_layout);
        LinearLayout sample_parent_layout = (LinearLayout) productpick_layout.findViewById(R.id.sample_parent_layout);
        LinearLayout order_mode_selector = (LinearLayout) productpick_layout.findViewById(R.id.order_mode_selector);
        TextView order_mode_normal = (TextView) productpick_layout.findViewById(R.id.order_mode_normal);
        TextView order_mode_return = (TextView) productpick_layout.findViewById(R.id.order_mode_return);
        TextView order_mode_sample = (TextView) productpick_layout.findViewById(R.id.order_mode_sample);
        final TextView order_mode_damaged = (TextView) productpick_layout.findViewById(R.id.order_mode_damaged);
        // Return and damaged modes are hidden every time the picker opens.
        order_mode_return.setVisibility(View.GONE);
        order_mode_damaged.setVisibility(View.GONE);


        // Quantity 1 and mrp are the starting values; the suggestion check further down may change
        // the quantity.
        qtypicker.setText("1");
        unit_price = product.getFloat("mrp");


        ProductUomDB pudb = new ProductUomDB(getActivity());
        // The product's UOM id is parsed from the many2one value text and becomes both the
        // selected and the last priced UOM.
        current_selected_uom_id = last_changed_uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        String filter = "id = ? AND active = 'true' ";
        String args[] = new String[]{current_selected_uom_id + ""};

        // The product's UOM must exist and be active; otherwise the picker stops with an alert
        // before anything is shown.
        List<OEDataRow> uom_rows = pudb.select(filter, args);
        if (uom_rows.size() == 0) {
            aLog.error("Missing UOM Master for UOM : " + current_selected_uom_id);
            BaseFragment.ShowAlertDialog(context, "Oops...", "Missing UOM Data, kindly perform a master sync . . .");
            return;
        } else {
            product_uom_row = uom_rows.get(0);
        }

        // The spinner offers the other UOMs of the same category; the product's own UOM is
        // excluded by the query and then appended last.
        String disc_cond = " category_id = ? and active = 'true' and hide_in_sales <> 'true' and id not in (" + current_selected_uom_id + ")";
        String param[] = new String[]{product_uom_row.getM2ORecord("category_id").getID() + ""};
        uom_spinner = (Spinner) productpick_layout.findViewById(R.id.product_uom_spn);

        ProductUomDB myUOMDB = new ProductUomDB(context);
        List<SpinnerObject> uom_objects = myUOMDB.SelectSpinnerData("id", "name", disc_cond, param, null);

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, uom_objects);
        // Added after the adapter is built; ArrayAdapter keeps the list it was given, so the
        // appended entry still shows.
        uom_objects.add((new SpinnerObject(current_selected_uom_id, uom_rows.get(0).getString("name"))));
        uom_spinner.setAdapter(adapter);
        uom_spinner.setSelection(uom_objects.size() - 1);


        /***********************SAMPLE MODE*********************/

        List<OEDataRow> cart_items = cart.cartItemList;

        // Sample mode is offered only with the sample module installed and a non-empty cart. The
        // parent spinner lists non-sample lines with a non-zero quantity, and selecting one sets
        // foc_product_id; Android reports the first item as selected once the spinner is laid out.
        if (ModulesConfig.IsInstalled("feature_tertiary_product_sample", getActivity()) && cart_items.size() > 0) {
            show_sample_mode = true;
            order_mode_sample.setVisibility(View.VISIBLE);
            List<SpinnerObject> spinnerdata = new ArrayList<>();


            for (OEDataRow item : cart_items) {
                if (item.getString("type").equalsIgnoreCase("sample"))
                    continue;

                if (item.getInt("product_uom_qty") == 0)
                    continue;

                spinnerdata.add(new SpinnerObject(item.getInt("product_id"), item.getString("name") + "(" + item.getString("default_code") + ")"));
            }

            sample_parent_spinner.setAdapter((new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, spinnerdata)));

            sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SpinnerObject spn = (SpinnerObject) (parent.getSelectedItem());
                    foc_product_id = (Integer) spn.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } else {
            order_mode_sample.setVisibility(View.GONE);
            show_sample_mode = false;
        }


        // The price box is editable only with the price-edit module; updateUnitPrice then keeps a
        // typed price.
        if (ModulesConfig.IsInstalled("feature_tertiary_product_priceedit", getActivity())) {
            priceedit_enabled = true;
            unitpriceTextView.setEnabled(true);
        } else {
            unitpriceTextView.setEnabled(false);
            priceedit_enabled = false;
        }

        final LinearLayout sample_return_layout = order_mode_selector;
        final LinearLayout pricelayout = product_price_layout;
        final LinearLayout sampleparent = sample_parent_layout;

        final List<SpinnerObject> spinnerdata_final = uom_objects;


        final TextView normalModeView = order_mode_normal;
        final TextView sampleModeView = order_mode_sample;
        final TextView returnModeView = order_mode_return;
        final TextView damagedModeView = order_mode_damaged;

        // Normal mode: price area shown, sample parent hidden, scheme spinner reset to its
        // placeholder when schemes exist, and the spinner moved back to the selected UOM.
        normalModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = "normal";
                if (has_schemes) {
                    scheme_id = 0;
                    spn_scheme.setSelection(0);
                    layoutScheme.setVisibility(View.VISIBLE);
                } else {
                    layoutScheme.setVisibility(View.GONE);
                }
                totalTextView.setTextColor(Color.parseColor("#4BBC73"));
                normalModeView.setBackgroundResource(R.color.android_green);
                returnModeView.setBackgroundResource(R.color.white);
                sampleModeView.setBackgroundResource(R.color.white);

                normalModeView.setTextColor(Color.parseColor("#fafafa"));
                returnModeView.setTextColor(Color.parseColor("#4BBC73"));
                sampleModeView.setTextColor(Color.parseColor("#4BBC73"));

                normalModeView.setTypeface(null, Typeface.BOLD);
                returnModeView.setTypeface(null, Typeface.NORMAL);
                sampleModeView.setTypeface(null, Typeface.NORMAL);
                pricelayout.setVisibility(View.VISIBLE);
                sampleparent.setVisibility(View.GONE);

                damagedModeView.setBackgroundResource(R.color.white);
                damagedModeView.setTextColor(Color.parseColor("#4BBC73"));
                damagedModeView.setTypeface(null, Typeface.NORMAL);
            /*For Fetching the Normal Uom from the List*/
                for (SpinnerObject uoms : spinnerdata_final) {
                    if (uoms.getId().equals(current_selected_uom_id)) {
                        uom_spinner.setSelection(spinnerdata_final.indexOf(uoms));
                        break;
                    }
                }

            }
        });


        // Sample mode: no scheme, price area hidden, total in red, and the UOM spinner moved to
        // reference_uom_id when that id is listed.
        sampleModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                type = "sample";
                scheme_id = 0;
                layoutScheme.setVisibility(View.GONE);
                totalTextView.setTextColor(Color.parseColor("#EC5465"));
                sampleModeView.setBackgroundResource(R.color.android_green);
                normalModeView.setBackgroundResource(R.color.white);
                returnModeView.setBackgroundResource(R.color.white);
                normalModeView.setTextColor(Color.parseColor("#4BBC73"));
                returnModeView.setTextColor(Color.parseColor("#4BBC73"));
                sampleModeView.setTextColor(Color.parseColor("#fafafa"));

                normalModeView.setTypeface(null, Typeface.NORMAL);
                returnModeView.setTypeface(null, Typeface.NORMAL);
                sampleModeView.setTypeface(null, Typeface.BOLD);
                pricelayout.setVisibility(View.GONE);
                sampleparent.setVisibility(View.VISIBLE);

                damagedModeView.setBackgroundResource(R.color.white);
                damagedModeView.setTextColor(Color.parseColor("#4BBC73"));
                damagedModeView.setTypeface(null, Typeface.NORMAL);

                /*For Fetching the Adapter Uom from the List*/
                for (SpinnerObject uoms : spinnerdata_final) {
                    if (uoms.getId().equals(reference_uom_id)) {
                        uom_spinner.setSelection(spinnerdata_final.indexOf(uoms));
                        break;
                    }
                }
            }
        });


        // Selects the product's own UOM, which is the last spinner entry.
        for (SpinnerObject uoms : spinnerdata_final) {
            if (uoms.getId().equals(current_selected_uom_id)) {
                uom_spinner.setSelection(spinnerdata_final.indexOf(uoms));
                break;
            }
        }


        // Keeps unit_price in step with the price box. Empty or unparsable text counts as 0, which
        // makes the OK button refuse a normal order whose product has a non-zero mrp. The total is
        // quantity × price rounded to two places.
        unitpriceTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Float unit_price = 0f;
                try {
                    if (!unitpriceTextView.getText().toString().equalsIgnoreCase(""))
                        unit_price = Float.parseFloat(unitpriceTextView.getText().toString());
                } catch (Exception e) {
                }

                TertiaryProductSelector.this.unit_price = roundFloat(unit_price);

                if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                    try {
                        totalTextView.setText(MainActivity.currency_symbol + " " + round(Integer.parseInt(qtypicker.getText().toString()) * (unit_price), 2));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // INVISIBLE rather than GONE, so the mode row keeps its space in the layout.
        if (!show_sample_mode) {
            sample_return_layout.setVisibility(View.INVISIBLE);
        }


        // With product suggestions on, the picker starts at the recommended quantity when it is
        // positive.
        try {
            if (ModulesConfig.IsInstalled("feature_product_suggestion", mContext)) {
                if (product.hasField("qty_recommended") && product.getInt("qty_recommended") > 0) {
                    qtypicker.setText(product.getInt("qty_recommended").toString());
                } else {
                    qtypicker.setText("1");
                }
            } else {
                qtypicker.setText("1");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        //Initializing the Price OnLoad
        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
            totalTextView.setText(MainActivity.currency_symbol + " " + round(Integer.parseInt(qtypicker.getText().toString()) * product.getFloat("mrp"), 2));
        } else {
            Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
        }

        // Writing mrp fires the text watcher, which sets unit_price to roundFloat(mrp).
        unitpriceTextView.setText("" + product.getFloat("mrp"));

        layoutScheme.setVisibility(View.GONE);
        has_schemes = false;
        // Scheme choices: a placeholder with id 0 first, then the product's QPS schemes for this
        // territory. The spinner is shown only when at least one real scheme exists, and picking
        // the placeholder sets scheme_id back to 0.
        if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())) {
            /*All scheme cart Loading are handled here*/
            List<OEDataRow> rows = new ArrayList<>();

            {
                OEDataRow nullrow = new OEDataRow();
                nullrow.put("id", 0);
                nullrow.put("title", " No Scheme selected");
                nullrow.put("details", " Click to select");
                rows.add(nullrow);
            }

            /*************************IF SCHEMES ARE AVAILABLE****************************/
            try {


                SaleSchemeDB schemedb = new SaleSchemeDB(getActivity());
                List<OEDataRow> schemes = schemedb.FetchSchemes(product.getInt("id"), "P", "qps", territory_id, false);
                for (OEDataRow row : schemes) {
                    List<String> details = SaleSchemeDB.GenerateSchemeDetails(row);
                    OEDataRow singlescheme = new OEDataRow();
                    singlescheme.put("id", row.getInt("id"));
                    singlescheme.put("title", details.get(0));
                    singlescheme.put("details", details.get(1) + " " + details.get(2));
                    rows.add(singlescheme);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (rows.size() > 1) {
                has_schemes = true;
                /*Show the Scheme Layout Only if rows has data*/
                layoutScheme.setVisibility(View.VISIBLE);
                spn_scheme.setAdapter(new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, rows));
                spn_scheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (spn_scheme.getSelectedItem() != null) {
                            OEDataRow data = (OEDataRow) spn_scheme.getSelectedItem();
                            scheme_id = data.getInt("id");
                        } else
                            scheme_id = 0;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                has_schemes = false;
            }
        }


        //#####################################INCREASE QUANTITY CLICK###########################################


        increaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Picker plus: unparsable text counts as 0, the quantity stops at 9999, and the
                // new quantity is stock-checked in the selected UOM before it is written. The
                // total is price × quantity through roundFloat, written right after the currency
                // symbol.
                Integer string_quantity = 0;

                try {
                    string_quantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {
                }

                if (string_quantity < 9999) {
                    int new_quantity = string_quantity + 1;

                    String status = PerformStockCheck(type, new_quantity, product, current_selected_uom_id);
                    if (status.isEmpty()) {
                        String qty = String.valueOf(new_quantity);
                        qtypicker.setText(qty);
                        float price = 0f;
                        try {
                            price = Float.parseFloat("" + unitpriceTextView.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String value = String.valueOf(roundFloat(price * (string_quantity + 1)));

                        try {
                            totalTextView.setText(MainActivity.currency_symbol + value);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", status);
                    }
                }
            }
        });

        //#####################################DECREASE QUANTITY CLICK###########################################


        decreaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Picker minus: unparsable text counts as 1 and the quantity never goes below 1.
                // No stock check is needed because the quantity only falls.
                Integer string_quantity = 1;
                try {
                    string_quantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {
                }

                if (string_quantity > 1)
                    string_quantity--;


                String qty = String.valueOf(string_quantity);
                qtypicker.setText("" + qty);


                Float price = 1f;

                try {
                    price = Float.parseFloat("" + unitpriceTextView.getText().toString());
                } catch (Exception e) {
                }

                String value = String.valueOf(roundFloat(string_quantity * price));

                try {
                    totalTextView.setText(MainActivity.currency_symbol + value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });

        // Each UOM change re-prices through updateUnitPrice; a normal order with a price of 0 or
        // below is refused first. Android also fires this for the initial selection of the
        // product's own UOM, which leaves the price at mrp.
        uom_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Integer qtyDb = 0;
                try {
                    qtyDb = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {
                }

                SpinnerObject uom_spn = (SpinnerObject) (parent.getSelectedItem());
                // The selection is stored before the checks below, so a refused change still
                // counts as the selected UOM.
                current_selected_uom_id = (Integer) uom_spn.getId();

                if (type.equalsIgnoreCase("normal") && unit_price <= 0) {
                    Toast.makeText(getActivity(), "Invalid price selected !!!", Toast.LENGTH_SHORT).show();
                    return;
                }


                if (qtyDb > 0) {
                    try {
                        updateUnitPrice(product, type.equalsIgnoreCase("return"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button quantityPickerButton = (Button) productpick_layout.findViewById(R.id.okNumButton);


        // OK: the quantity must be positive and pass the stock check. A zero price is refused for
        // normal orders unless the product's mrp is itself 0. Without a scheme, or in sample mode,
        // the line is added as it stands and the popup closes.
        quantityPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Integer qtyDb = 0;
                try {
                    qtyDb = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {
                }


                if (product.getFloat("mrp") != 0 && type.equalsIgnoreCase("normal") && unit_price <= 0) {
                    Toast.makeText(getActivity(), "Invalid price selected !!!", Toast.LENGTH_SHORT).show();
                    return;
                }


                if (qtyDb > 0) {
                    try {
                        String status = PerformStockCheck(type, qtyDb, product, current_selected_uom_id);
                        if (status.isEmpty()) {
                            if (scheme_id != 0 && type.equalsIgnoreCase("normal")) {
                                try {
                                    // A scheme may be used only once per cart, its qps UOM must
                                    // match the selected UOM, and qps_uom_qty must be positive,
                                    // which also keeps the set division below from dividing by
                                    // zero.
                                    if (cart.CheckSchemeUsed(scheme_id)) {
                                        Toast.makeText(getActivity(), "This scheme is already in use", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    OEDataRow scheme_row = new SaleSchemeDB(context).select(scheme_id);
                                    if (scheme_row != null) {
                                        if (scheme_row.hasField("qps_uom_id")) {
                                            if (scheme_row.getM2ORecord("qps_uom_id").getID() != current_selected_uom_id) {
                                                Toast.makeText(getActivity(), "Unit of Measure mismatch", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }

                                        if (scheme_row.hasField("qps_uom_qty") && scheme_row.getInt("qps_uom_qty") <= 0) {
                                            Toast.makeText(getActivity(), "QPS scheme qty config error, Contact support team.", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // Below the qualifying quantity the scheme is refused and
                                        // nothing is added.
                                        if (qtyDb >= scheme_row.getInt("qps_uom_qty")) {
                                            if (scheme_row.hasField("reward_type") && scheme_row.getString("reward_type").equalsIgnoreCase("product") && scheme_row.hasField("promo_uom_id")
                                                    && scheme_row.hasField("promo_uom_qty") && scheme_row.hasField("promo_product_id")) {
                                                //Add the Scheme Product
                                                String import_err = "";
                                                try {
                                                    TerritoryProductDB tdb = new TerritoryProductDB(context);
                                                    // A product reward is allowed only when the reward
                                                    // product exists in territory_product for this
                                                    // territory and retailer.
                                                    List<OEDataRow> rows = tdb.selectRaw("product_id = " + scheme_row.getM2ORecord("promo_product_id").getID() + " and territory_id = " + territory_id +
                                                            " and partner_id = " + partner_id);
                                                    if (rows.size() < 1)
                                                        import_err = "Scheme reward product not available in seller territory!!";

                                                } catch (Exception e) {
                                                    import_err = "Invalid scheme reward product config for Scheme!!";
                                                }

                                                if(!import_err.equalsIgnoreCase("")) {
                                                    Toast.makeText(getActivity(), import_err, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                ProductsDB pddb = new ProductsDB(context);
                                                OEDataRow scheme_product = pddb.select(scheme_row.getM2ORecord("promo_product_id").getID());
                                                if (scheme_product != null) {
                                                    // Example: qps 10, quantity 25 and promo_uom_qty 2
                                                    // give 2 sets and a free line of 4. The paid line is
                                                    // added first, then the free line with
                                                    // foc_product_id set to this product, which the row
                                                    // buttons use to find it again.
                                                    int sets = qtyDb / scheme_row.getInt("qps_uom_qty");
                                                    int uom = scheme_row.getM2ORecord("promo_uom_id").getID();
                                                    int qty = sets * scheme_row.getInt("promo_uom_qty");

                                                    AddItemtoCart(type, product, unit_price, current_selected_uom_id, qtyDb, 0.0f, scheme_id, 0, 0);
                                                    AddItemtoCart("sample", scheme_product, 0.0f, uom, qty, 0.0f, scheme_id, 0, product.getInt("id"));
                                                    productpick.dismiss();

                                                } else {
                                                    Toast.makeText(context, "Invalid scheme reward product config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                                }
                                            } else if (scheme_row.hasField("reward_type") && scheme_row.getString("reward_type").equalsIgnoreCase("discount") && scheme_row.hasField("margin")) {
                                                // Example: unit price 20, quantity 25 and margin 5
                                                // give a discount of 25.
                                                float discount = (unit_price * qtyDb) * scheme_row.getFloat("margin") / 100;
                                                AddItemtoCart(type, product, unit_price, current_selected_uom_id, qtyDb, discount, scheme_id, 0, 0);
                                                productpick.dismiss();
                                            } else if (scheme_row.hasField("reward_type") && scheme_row.getString("reward_type").equalsIgnoreCase("amount") && scheme_row.hasField("reward_amount")) {
                                                // reward_amount is stored once here; the row's plus
                                                // and minus buttons later store sets ×
                                                // reward_amount.
                                                float disc_amt = scheme_row.getFloat("reward_amount");
                                                AddItemtoCart(type, product, unit_price, current_selected_uom_id, qtyDb, disc_amt, scheme_id, 0, 0);
                                                productpick.dismiss();
                                            } else {
                                                Toast.makeText(context, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), "Kindly check the scheme criteria !!!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(context, "Invalid scheme config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Scheme config error, Contact support team !!", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                AddItemtoCart(type, product, unit_price, current_selected_uom_id, qtyDb, 0.0f, 0, 0, foc_product_id);
                                productpick.dismiss();
                            }
                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", status);
                            return;
                        }

                        // An open search list is redrawn so its rows show the new cart quantity.
                        if (IsSearchVisible() != View.GONE &&
                                mSearcListView != null) {
                            mSearcListView.invalidateViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
                }

            }

        });

        Button okcancelButtonpicker = (Button) productpick_layout.findViewById(R.id.cancelNumButton);
        okcancelButtonpicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                productpick.dismiss();
            }

        });


        productpick.setFocusable(true); // lets taps outside the popup also dismiss it


        // Dismissal clears the dim, releases the open-picker guard and refreshes the pages,
        // whichever button closed the popup.
        productpick.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                pickershown = false;
                RefreshPageData();
            }
        });


        // Dims the main frame behind the popup; the dismiss listener sets the alpha back to 0.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);

        ///################################Show the actual dialog page############
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {

                // The keyboard is hidden first, then the popup is shown centred, 50 pixels below
                // the centre of the drawer layout.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

                productpick.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }


    @Override
    public void setupDataHashMap() throws Exception {
        // Data groups: the All group first, then only the categories that have rows, in category
        // sequence order. On the all-products path groups stays empty, so only All is shown.
        super.setupDataHashMap();


        mOriginalDataHashMap = new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);

        List<OEDataRow> categs = new ProductCatagoryDB(mContext).selectRaw("sequence>=0", "ORDER by sequence");

        for (OEDataRow row : categs) {
            if (groups.containsKey(row.getString("id")))
                mOriginalDataHashMap.add(groups.get(row.getString("id")));
        }
    }


    private void ChangeDistributor() {
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


    /**
     * Views of one list row, looked up once and kept on the row's tag so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        ImageView image, priority;
        LinearLayout cart_buttonslayout;
        ImageView increase_quantity, decrease_quantity;
        TextView price, uom, distributor_stock, default_add, item_quantity, nostock;
        String imagepath;
        TextView retialer_stock;
        LinearLayout ll_stock;
        LinearLayout distributor_stock_layout, retailer_stock_layout;
        ImageView stock_expander;
        LinearLayout product_stock_layout, product_stock_focus_layout;
        LinearLayout product_focus_layout, product_suggested_layout;
        TextView product_focus_achieved;
        TextView product_focus_target;
        TextView product_suggested_qty;
        RoundCornerProgressBar product_focus_progress;
    }


}
