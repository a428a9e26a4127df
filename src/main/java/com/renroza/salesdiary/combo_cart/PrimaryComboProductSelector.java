package com.renroza.salesdiary.combo_cart;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;

/**
 * Fragment that sets up a combo cart for a primary order against one distributor. The order flags
 * and rate fields are static, so they are shared by every instance and have to be reset
 * explicitly.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {
    static double mrp_discount = 0;
    public static boolean orderConfirmed = false;
    public static boolean orderInProgress = false;
    static double updatedCartRate = 0;
    CatalogImageAdapter adapter;
    Button addToCart;
    private int beatplanid;
    // bundle arguments
    private Bundle bundle;
    ComboCartObject cart = null;
    ImageView cartImage;
    TextView cartItems;
    TextView cartTotal;
    View cartlayout;
    private PopupWindow catalogPopUpWindow;
    List<OEDataRow> catelogList;
    String comment;
    CardView createFavorite;
    OEDataRow currentSelectedVariant;
    private int current_selected_uom_id;
    private OEDataRow customerObj;
    private int customer_id;
    String customer_mid;
    private int customer_territory_id;
    ImageButton decreaseQuantity;
    Button dismiss;
    private boolean dismissCheck;
    private boolean displayMRP;
    ImageView distributorChangeImage;
    LinearLayout distributorLayout;
    TextView distributorSelect;
    ImageView emptyView;
    boolean featureReplace;
    boolean featureReturn;
    boolean featureSample;
    private boolean feature_product_suggestion;
    private boolean feature_quickcart;
    private boolean feature_retailer_rewards;
    private boolean feature_retailer_sale_options;
    private boolean feature_retailer_stock;
    private boolean feature_sample_parent_link;
    private boolean feature_show_replace_quickcart;
    private boolean feature_show_sample_quickcart;
    private boolean feature_update_stock_while_ordering;
    String finalQtyValue;
    boolean groupVariants;
    private boolean has_favourites;
    private boolean has_suggestions;
    ImageButton increaseQuantity;
    CircleIndicator indicator;
    EditText lastItem;
    String lastItemType;
    private CartViewHolder lastSelectedLayout;
    LinearLayout layoutReplace;
    LinearLayout layoutScheme;
    LinearLayout layout_price;
    LinearLayout layout_sample_parent;
    ViewPager mPager;
    TextView mode_damaged;
    TextView mode_normal;
    TextView mode_return;
    TextView mode_sample;
    boolean module_territory_products;
    Button next;
    double old_unit_price;
    String parent_order_mid;
    PopupWindow popupWindow;
    OEDataRow previousSelectedVariant;
    Boolean priceedit_enabled;
    OEDataRow pricelist_row;
    TextView productCode;
    WebView productDesc;
    TextView productName;
    TextView productPrice;
    TextView productTitleTextView;
    TextView productUnit;
    TextView product_discount;
    private String product_ids;
    ProductsFavoriteDB productsFavoriteDB;
    EditText qtypicker;
    TextView sampleParentText;
    List<SpinnerObject> spinnerRows;
    Spinner spn_scheme;
    private OEDataRow supplier_row;
    private int supplier_territory_id;
    LinearLayout totalPriceLayout;
    TextView totalTextView;
    ImageView unit_price_dicount;
    EditText unitpriceTextView;
    List<OEDataRow> uomData;
    Spinner uom_spinner;
    private boolean updatePrice;
    VariantGridAdapter variantGridAdapter;
    PopupWindow variantListPopup;
    List<OEDataRow> prodRecommendationTemplates = new ArrayList<>();
    private OEGroup smartcart = null;
    private OEGroup comboProducts = null;
    private OEGroup recommendedProds = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    private boolean feature_mrp_discount = false;
    private boolean feature_category_discount = false;
    List<Object> dist_bg_list = new ArrayList<>();
    List<OEDataRow> schemeProductRows = new ArrayList<>();
    HashMap<Integer, List<OEDataRow>> schemeCriteriaRows = new HashMap<>();
    Double minValue;
    /**
     * Fields initialise in textual order, so this chained assignment leaves both minValue and
     * maxValue at 0.0 rather than null.
     */
    Double maxValue = minValue = 0.0;
    HashMap<Integer, Double> categDiscountMap = new HashMap<>();
    String schemesIDsAvailable = "";
    private boolean feature_print_product_name = false;
    private boolean feature_print_product_code = false;
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    private boolean feature_stock_restrict = false;
    private boolean feature_focus = false;
    private boolean feature_new_target = false;
    private boolean feature_sale_scheme = false;
    private boolean feature_retailer_mbq = false;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_disable_auto_sale = false;
    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
    ArrayList<OEDataRow> focusProducts = new ArrayList<>();
    /**
     * Prefix shown before stock figures. It is replaced with the van prefix when the vansales role
     * is installed.
     */
    String StockDisplay = "SUP : ";
    private boolean popupShown = false;
    Callable<String> onDismissAction = null;
    VariantsProductsAdapter variantsProductsAdapter = null;
    TreeMap<String, OEGroup> variantGroups = new TreeMap<>();
    TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<>();
    HashMap<String, List<OEDataRow>> schemesData = new HashMap<>();
    List<SpinnerObject> variantObjs = new ArrayList<>();
    List<OEDataRow> filteredVariants = new ArrayList<>();
    int rowIndex = 0;
    TreeMap<String, OEGroup> groups = new TreeMap<>();
    List<OEDataRow> pricelistitems = new ArrayList<>();
    boolean onReturn = false;
    boolean backPressed = false;
    private String vansale_mid = "";
    OEDataRow lastSelectedRow = new OEDataRow();
    HashMap<String, List<OEDataRow>> mappedSchemes = new HashMap<>();
    int pricelist_id = 0;
    int scheme_id = 0;
    int last_changed_uom_id = 0;
    OEDataRow product_uom_row = null;
    int foc_product_id = 0;
    boolean order_edit_mode = false;
    private boolean unscheduled_visit = false;
    boolean product_demo = false;
    private int beatscheduleid = 0;
    boolean hasSale = false;
    boolean hasReplace = false;
    private boolean itempickerShown = false;
    int replacement_reason_id = 0;
    float discount_percent = 0.0F;
    double unit_discount_value = 0.0;
    Float unit_price = null;
    float finalUnitPrice = 0.0F;
    boolean unitPriceChanged = false;
    List<OEDataRow> retailerConfig = new ArrayList<>();
    private String type = "";
    private int parent_order_id = 0;
    private int supplier_id = 0;
    private int catalogeShowingProductID = 0;
    OEDataRow templateRow = new OEDataRow();
    int currentPage = 0;
    int NUM_PAGES = 0;
    float product_unit_price = 0.0F;
    private boolean has_schemes = false;
    private int product_set_uom_id = 0;

    /**
     * Runs before onCreate on every new instance. It clears the shared confirmed and popup flags
     * and drops the previous cart, so a fresh selector never reuses cart state left by an earlier
     * screen.
     */
    public PrimaryComboProductSelector() {
        PrimaryComboProductSelector.orderConfirmed = false;
        ComboCartPopup.popupShown = false;
        ComboCartObject.NullifyCartObject();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared in-progress flag when the view goes away, so a later selector does not
        // see a stale order as still running.
        orderInProgress = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        AllowDrag = false;
        isRecyclerView = true;
        // These statics outlive the instance, so they are zeroed here, along with the category
        // discount map, before any new discounts are applied.
        mrp_discount = 0;
        updatedCartRate = 0;
        categDiscountMap = new HashMap<>();
        setHasOptionsMenu(true);

        bundle = getArguments();
        if (bundle != null) {
            // An order_mid argument switches the cart to edit mode, which selects the Initialize
            // overload that loads the existing order.
            if (bundle.containsKey("order_mid")) {
                parent_order_mid = bundle.getString("order_mid");
                order_edit_mode = true;
            }
        }
        //get modules
        feature_stock_restrict = ModulesConfig.IsInstalled("feature_primary_stock_restrict", getActivity());
        feature_focus = ModulesConfig.IsInstalled("feature_primary_focus_product", getActivity());
        feature_new_target = ModulesConfig.IsInstalled("feature_new_target", getActivity());
        feature_sale_scheme = ModulesConfig.IsInstalled("module_sale_scheme", mContext);
        feature_retailer_mbq = ModulesConfig.IsInstalled("feature_distributor_mbq", mContext);
        feature_secondary_suggested_order = ModulesConfig.IsInstalled("feature_primary_suggested_order", mContext);
        feature_disable_auto_sale = ModulesConfig.IsInstalled("feature_disable_auto_sale", mContext);
        feature_retailer_stock = ModulesConfig.IsInstalled("feature_retailer_stock", mContext);
        feature_product_suggestion = ModulesConfig.IsInstalled("feature_primary_product_suggestion", mContext);
        feature_retailer_rewards = ModulesConfig.IsInstalled("feature_retailer_rewards", mContext);
        feature_update_stock_while_ordering = ModulesConfig.IsInstalled("feature_primary_update_stock_while_ordering", mContext);
        feature_retailer_sale_options = ModulesConfig.IsInstalled("feature_distributor_sale_options", mContext);
        feature_show_replace_quickcart = ModulesConfig.IsInstalled("feature_show_replace_primary_quickcart", mContext);
        feature_sample_parent_link = ModulesConfig.IsInstalled("feature_primary_sample_parent_link", mContext);
        feature_show_sample_quickcart = ModulesConfig.IsInstalled("feature_show_sample_quickcart", mContext);
        feature_quickcart = ModulesConfig.IsInstalled("feature_primary_quick_cart", mContext);

        has_favourites = ModulesConfig.IsInstalled("feature_primary_product_favourite", getActivity());
        displayMRP = ModulesConfig.IsInstalled("feature_display_mrp", mContext);
        feature_mrp_discount = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
        feature_category_discount = ModulesConfig.IsInstalled("feature_primary_category_discount", mContext);
        groupVariants = ModulesConfig.IsInstalled("feature_product_variants", getActivity());
        module_territory_products = ModulesConfig.IsInstalled("module_territory_product", mContext);
        //Order menu module
        featureReturn = ModulesConfig.IsInstalled("feature_primary_product_return", getActivity());
        // With quick cart installed, replace is offered only when both the damaged module and the
        // quick-cart replace module are installed.
        if (feature_quickcart) {
            featureReplace = ModulesConfig.IsInstalled("feature_primary_product_damaged", getActivity()) && ModulesConfig.IsInstalled("feature_primary_show_replace_quickcart", getActivity());
        } else {
            featureReplace = ModulesConfig.IsInstalled("feature_primary_product_damaged", getActivity());
        }
        featureSample = ModulesConfig.IsInstalled("feature_primary_product_sample", getActivity());

        if (ModulesConfig.IsInstalled("role_vansales", getActivity())) {
            StockDisplay = "VAN : ";
        }
        feature_print_product_name = ModulesConfig.IsInstalled("feature_print_product_name", mContext);
        feature_print_product_code = ModulesConfig.IsInstalled("feature_print_product_code", mContext);

        //Get distributor
        try {

            // Customer lookup order is a non-zero customer_id first, then a non-empty
            // customer_mid. If neither is usable, a toast is shown, customer_id stays 0 and
            // customerObj stays null.
            if (bundle != null && bundle.containsKey("customer_id") && bundle.getInt("customer_id") != 0) {
                customer_id = bundle.getInt("customer_id");
                try {
                    customerObj = new DistributorDB(getActivity()).select(customer_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (bundle != null && bundle.containsKey("customer_mid") && !bundle.getString("customer_mid").equalsIgnoreCase("")) {
                customer_mid = bundle.getString("customer_mid");
                try {
                    customerObj = new DistributorDB(getActivity()).select(customer_mid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A customer_mid that matches no record leaves customer_id at 0 and customerObj
                // null. Later steps that depend on the customer record are then skipped.
                if (customerObj != null) {
                    customer_id = customerObj.getInt("id");
                } else {
                    Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
                    aLog.error("Customer mID not passed in bundle");
                }
            } else {
                Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
                aLog.error("Customer mID not passed in bundle");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bundle != null && bundle.containsKey("beat_plan_id")) {
            beatplanid = bundle.getInt("beat_plan_id");
        }
        if (bundle != null && bundle.containsKey("beat_schedule_id")) {
            beatscheduleid = bundle.getInt("beat_schedule_id");
        }
        customer_territory_id = 0;

        // A territory_id argument takes precedence over the customer's own territory. Without
        // either, the territory stays 0.
        if (bundle != null && bundle.containsKey("territory_id")) {
            customer_territory_id = bundle.getInt("territory_id");
        } else {
            if (customerObj != null && customerObj.hasField("territory_id")) {
                customer_territory_id = customerObj.getM2ORecord("territory_id").getID();
            }
        }
        if (bundle != null && bundle.containsKey("comment")) {
            comment = bundle.getString("comment");
        }
        if (bundle != null && bundle.containsKey("vansale_mid")) {
            vansale_mid = bundle.getString("vansale_mid");

        }
        if (bundle != null && bundle.containsKey("distributor_id")) {
            supplier_id = bundle.getInt("distributor_id");
        }
        // The customer's supplier is used only when the arguments gave no distributor_id or gave
        // 0.
        if (supplier_id == 0) {
            if (customerObj != null) {
                if (customerObj.hasField("supplier_id"))
                    supplier_id = customerObj.getM2ORecord("supplier_id").getID();

            }
        }

        try {
            if (order_edit_mode) {
                // pricelist_id is still 0 at this point because nothing above assigns it.
                cart = ComboCartObject.Initialize(getActivity(), customerObj, beatplanid, beatscheduleid, vansale_mid, parent_order_mid, supplier_id, customer_territory_id, pricelist_id, "P");
                // Falls back to the fragment arguments when the loaded cart has no bundle, so the
                // cash discount below has a bundle to write into.
                if (cart.bundle == null) {
                    cart.bundle = bundle;
                }
                // In edit mode, the cash discount is stored both in the cart bundle and as the
                // cart's additional discount.
                if (bundle.containsKey("cash_dis")) {
                    cart.bundle.putInt("cash_dis", bundle.getInt("cash_dis"));
                    cart.additionalDiscount = bundle.getInt("cash_dis");
                }
                cart.editmode = true;
                // Any item whose type is not "damaged" marks the order as having a sale, and each
                // "damaged" item marks it as having a replacement. Both flags can end up true.
                for (OEDataRow row : cart.cartItemList) {
                    if (!row.getString("type").equalsIgnoreCase("damaged")) {
                        hasSale = true;
                    } else {
                        hasReplace = true;
                    }
                }
            } else {
                cart = ComboCartObject.Initialize(getActivity(), customerObj, beatplanid, beatscheduleid, vansale_mid, customer_territory_id, supplier_id, pricelist_id, bundle, false, "P");
                if (bundle.containsKey("cash_dis")) {
                    cart.bundle.putInt("cash_dis", bundle.getInt("cash_dis"));
                }
            }

            // Looks up the supplier's territory and stores it on the cart. When the supplier
            // record or its territory is absent, the cart's supplier territory is left as it is.
            try {
                OEDataRow supplierRow = new SupplierDB(mContext).select(supplier_id);
                if (cart != null) {
                    if (supplierRow != null) {
                        if (supplierRow.hasField("territory_id")) {
                            cart.supplier_territory_id = supplierRow.getM2ORecord("territory_id").getID();
                        }
                    }
                }
            } catch (Exception e) {
                // Rethrown so the outer handler shows the error toast and logs the failure,
                // instead of carrying on with a half-built cart.
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
            aLog.error("Error during cart creation and product filtering");
            e.printStackTrace();
        }
        // This callback is enabled, so it consumes back presses while this screen is active. Each
        // press drops the shared cart and the last edited item.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    ComboCartObject.NullifyCartObject();
                    lastItem = null;
                    // With an empty back stack the press only clears the cart and stays on this
                    // screen. Otherwise the handler is unregistered before popping, so it does not
                    // intercept presses on the screen underneath.
                    if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().getSupportFragmentManager().popBackStack();
                    }

                } catch (Exception e) {
                    aLog.error(e);
                }
            }
        }, requireActivity());

    }

    @Override
    public String setFragmentTitle() {
        // Shows the distributor's name once it has been resolved, otherwise the configured
        // place-order label.
        if (customerObj != null) {
            return customerObj.getString("name");
        }
        return "Place " + LabelConfigModel.PrimaryPlaceOrder;
    }

}
