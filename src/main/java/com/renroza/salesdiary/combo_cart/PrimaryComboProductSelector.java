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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.products.ProductsDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorSupplierRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import com.renroza.salesdiary.base.AdapterItemHolder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.UserProductFavoritesDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import java.io.File;
import java.util.Iterator;
import org.json.JSONException;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import in.renroza.base.orm.OEM2ORecord;
import java.util.Calendar;
import java.util.Map;
import android.graphics.Paint;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.retailer.PartnerSequenceDB;
import android.view.WindowManager;
import com.renroza.salesdiary.products.ProductUomDB;
import java.util.Objects;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import android.graphics.Color;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import android.graphics.Typeface;
import android.widget.TableRow;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import in.renroza.base.support.LogHandledExecption;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.sync.ODomain;
import android.webkit.WebChromeClient;
import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import java.util.LinkedHashMap;

/**
 * Fragment that sets up a combo cart for a primary order against one distributor. The order flags
 * and rate fields are static, so they are shared by every instance and have to be reset
 * explicitly.
 */
/**
 * Product selection screen for a primary combo cart. It builds tabs for recommended, combo, smart
 * cart, favourite and custom product groups, in that order, skipping any group that is null.
 */
/**
 * Tab fragment whose off-screen search panel slides in to filter products for a group.
 */
/**
 * Product list for the combo cart. Each row can be a combo card, a variant header or a product
 * card, and its quantity fields write sale, return, sample, replacement, stock and reward entries
 * into the cart.
 */
/**
 * Sorts products into display groups such as Smart Cart, Combo, Recommended, Exclusive and
 * Favourites, and keeps per-product scheme counters.
 */
/**
 * Fragment that renders the products of a combo cart; the feature flags below decide which stock,
 * suggestion, target and return/replace parts of each row are shown.
 */
/**
 * Product selection screen for a primary combo cart. It picks the supplier, resolves scheme and
 * pricelist prices from the customer and supplier, and checks requested quantities against stock.
 */
/**
 * Fragment that lets the user enter sale quantities for products in a combo cart. It also shows
 * scheme and variant details, and records retailer stock counts.
 */
/**
 * Tab fragment whose item picker adds primary products to a ComboCartObject as normal, return,
 * sample or damaged lines.
 */
/**
 * Fragment that chooses primary products for the shared ComboCartObject. It manages the catalog
 * popup, the discount popup and the supplier territory choice.
 */
/**
 * Fragment that opens a popup for choosing combo product variants and entering sale and stock
 * quantities, discount, card rate and unit price. Totals are kept up to date as values change.
 */
/**
 * Fragment whose adapters show product variants for the combo cart. The adapter constructors read
 * cart.cartItemList, so cart must be set before any adapter is built.
 */
/**
 * Tab for choosing variants of a primary combo product. Tapping a grid item copies that variant's
 * price, stock, discount, card rate and suggestion into the detail panel
 */
@SuppressWarnings("ConstantConditions")
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {
    /**
     * Static, so the value is shared by every instance of this fragment; each popup resets it on
     * opening.
     */
    /**
     * Static. While it is above zero it takes precedence over each variant's own discount in the
     * detail panel
     */
    static double mrp_discount = 0;
    public static boolean orderConfirmed = false;
    /**
     * Static and therefore shared by every instance of this fragment for the life of the process.
     */
    public static boolean orderInProgress = false;
    /**
     * Static, so every instance shares it. When card rate is enabled it seeds updatedCardRate on
     * any variant that has none yet
     */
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
    /**
	 * The field, row holder and entry type of the last edit. The entry methods use them to reset
	 * or update the edited value.
	 */
    EditText lastItem;
    /**
     * The last field typed into, its type and its text, kept so a pending value can be committed
     * after typing ends.
     */
    String lastItemType;
    private CartViewHolder lastSelectedLayout;
    LinearLayout layoutReplace;
    LinearLayout layoutScheme;
    //Toggle Items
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
    //Items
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
    /**
     * Keyed by scheme id; each value holds the criteria rows of that scheme, read when a scheme
     * combo quantity changes.
     */
    HashMap<Integer, List<OEDataRow>> schemeCriteriaRows = new HashMap<>();
    /**
     * Lower margin bound from the pricelist line; 0 means unset.
     */
    Double minValue;
    /**
     * Fields initialise in textual order, so this chained assignment leaves both minValue and
     * maxValue at 0.0 rather than null.
     */
    /**
     * Upper margin bound from the pricelist line; 0 means unset.
     */
    /**
     * minValue and maxValue both start at 0.0 through this chained assignment.
     */
    Double maxValue = minValue = 0.0;
    HashMap<Integer, Double> categDiscountMap = new HashMap<>();
    /**
     * Scheme ids joined with commas, inserted as is into the scheme IN clauses of the product
     * query.
     */
    String schemesIDsAvailable = "";
    private boolean feature_print_product_name = false;
    private boolean feature_print_product_code = false;
    /**
     * Scheme rows read by both removeExcludedScheme and fetchAttributeScheme. Their order decides
     * which attribute match is recorded last.
     */
    /**
     * Candidate schemes for the popup below. Each entry is matched by its criteria_type against
     * the product.
     */
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    private boolean feature_stock_restrict = false;
    private boolean feature_focus = false;
    private boolean feature_new_target = false;
    private boolean feature_sale_scheme = false;
    private boolean feature_retailer_mbq = false;
    /**
     * Stays false unless set elsewhere. While false, makeSaleEntry skips the MBQ range checks
     * entirely.
     */
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_disable_auto_sale = false;
    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
    ArrayList<OEDataRow> focusProducts = new ArrayList<>();
    /**
     * Prefix shown before stock figures. It is replaced with the van prefix when the vansales role
     * is installed.
     */
    String StockDisplay = "SUP : ";
    /**
     * Checked before opening a variant popup.
     */
    /**
     * Set while a variant popup is open so a second one is not stacked over it.
     */
    private boolean popupShown = false;
    Callable<String> onDismissAction = null;
    VariantsProductsAdapter variantsProductsAdapter = null;
    /**
     * Keyed by the template's display value from product_tmpl_id, not its id; the TreeMap keeps
     * the keys sorted.
     */
    /**
     * Keyed by the template id as a string. TreeMap orders keys as text, so "10" comes before "9".
     */
    TreeMap<String, OEGroup> variantGroups = new TreeMap<>();
    TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<>();
    HashMap<String, List<OEDataRow>> schemesData = new HashMap<>();
    List<SpinnerObject> variantObjs = new ArrayList<>();
    List<OEDataRow> filteredVariants = new ArrayList<>();
    int rowIndex = 0;
    /**
     * Category groups keyed by the category id as a string.
     */
    TreeMap<String, OEGroup> groups = new TreeMap<>();
    List<OEDataRow> pricelistitems = new ArrayList<>();
    /**
     * When set, the next focus change of the sale or replace field is skipped once and the flag is
     * cleared.
     */
    boolean onReturn = false;
    boolean backPressed = false;
    private String vansale_mid = "";
    /**
     * Starts as an empty row rather than null.
     */
    OEDataRow lastSelectedRow = new OEDataRow();
    HashMap<String, List<OEDataRow>> mappedSchemes = new HashMap<>();
    /**
     * Set by findPricelist; 0 means no pricelist is loaded.
     */
    int pricelist_id = 0;
    //Scheme
    int scheme_id = 0;
    //uom
    int last_changed_uom_id = 0;
    OEDataRow product_uom_row = null;
    /**
     * Passed to every line this screen adds to the cart.
     */
    /**
     * Passed unchanged as the free-of-charge product to every cart entry made here.
     */
    /**
     * Product linked to a sample or damaged line; 0 means none chosen.
     */
    int foc_product_id = 0;
    //toggle flags
    boolean order_edit_mode = false;
    private boolean unscheduled_visit = false;
    boolean product_demo = false;
    private int beatscheduleid = 0;
    boolean hasSale = false;
    boolean hasReplace = false;
    private boolean itempickerShown = false;
    //Damage Replacement Flag
    int replacement_reason_id = 0;
    float discount_percent = 0.0F;
    double unit_discount_value = 0.0;
    //price
    Float unit_price = null;
    /**
     * Unit price after extra_margin is taken off. It drives the displayed totals, while cart lines
     * receive unit_price.
     */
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

    /**
     * Asks whether to drop the current order. With "discard" unchecked, it instead records a
     * no-order beat activity for the retailer and syncs it. Both confirm paths close the popup and
     * navigate back.
     */
    private void DiscardOrderPopup(final Context ctx, final int retailer_id, final int beat_plan_id, final int beat_schedule_id) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.cancel_order_popup, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final Spinner spn_activity_type = (Spinner) popupView.findViewById(R.id.activity_type_spinner);
            final EditText comment = (EditText) popupView.findViewById(R.id.comment_txv);
            final CheckBox discard = (CheckBox) popupView.findViewById(R.id.discard_chk);
            final LinearLayout layout = (LinearLayout) popupView.findViewById(R.id.feedback_layout);
            final LinearLayout feedback_type_layout = (LinearLayout) popupView.findViewById(R.id.feedback_type_layout);
            TextView titleView = (TextView) popupView.findViewById(R.id.discard_popup_title);
            TextView discardView = (TextView) popupView.findViewById(R.id.discardOrder);
            discardView.setText("Discard " + LabelConfigModel.SecondaryNewOrder);
            if (order_edit_mode) {
                titleView.setText("Are you sure you don't want \nto edit this " + LabelConfigModel.SecondaryNewOrder);
            } else {
                titleView.setText("Are you sure you want to \ndiscard this " + LabelConfigModel.SecondaryNewOrder + "?");
            }
            // Counts today's beat activities for this retailer, leaving out CRUD types. The date
            // is matched as text, so OEDate.getDay() must return the same yyyy-MM-dd form that
            // strftime produces.
            String sql = "select count(bo.id)  from beat_orders bo  left join beat_activity_type bat on bat.id = bo.type_id  where bat.action_type not in ('CRUD') and bo.retailer_id = " + retailer_id + " and strftime('%Y-%m-%d',device_time) = '" + OEDate.getDay() + "'";
            Cursor c = db(ctx).RawQuery(sql);
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            List<OEDataRow> orders;
            orders = new OrdersDB(getActivity()).selectRaw("strftime('%Y-%m-%d',date_order) ='" + OEDate.getDay() + "' and partner_id = " + retailer_id);
            // Feedback is only offered when nothing was recorded today for a planned retailer visit
            if (count > 0 || orders.size() > 0 || beat_plan_id == 0 || beat_schedule_id == 0 || retailer_id == 0) {
                layout.setVisibility(View.GONE);
                // With the feedback section hidden, discard is pre-checked so that confirming only
                // closes the popup and goes back.
                discard.setChecked(true);
            } else {
                layout.setVisibility(View.VISIBLE);
            }
            discard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        feedback_type_layout.setVisibility(View.GONE);
                    else
                        feedback_type_layout.setVisibility(View.VISIBLE);
                }
            });
            final List spinnerActivityType = new BeatActivityTypeDB(ctx).SelectSpinnerData("id", "name", "action_type = ?", new String[]{"No Order"}, null);
            spn_activity_type.setAdapter(new ArrayAdapter(ctx, R.layout.spinner_item_newui, spinnerActivityType));
            // Selects the first "No Order" activity type. If there are none, nothing is selected
            // and the cast of the selected item in the OK handler fails, which ends in the outer
            // toast.
            for (SpinnerObject object : (List<SpinnerObject>) spinnerActivityType) {
                spn_activity_type.setSelection(spinnerActivityType.indexOf(object));
                break;
            }
            Button okNum = popupView.findViewById(R.id.okNumButton);
            okNum.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        backPressed = true;
                        if (!discard.isChecked()) {
                            int type_id = (Integer) ((SpinnerObject) spn_activity_type.getSelectedItem()).getId();
                            try {
                                final List<OEDataRow> activeRetailer = new RetailerDB(ctx).select("id = ?", new String[]{retailer_id + ""});
                                BeatOrdersDB beatOrdersDB = new BeatOrdersDB(ctx);
                                OEValues values = beatOrdersDB.GetLocation();
                                values.put("day", OEDate.getLocalDay());
                                values.put("beat_plan_id", beat_plan_id);
                                values.put("beat_schedule_id", beat_schedule_id);
                                // A missing retailer makes get(0) throw here. The inner catch then
                                // skips the activity, but the popup still closes and navigates
                                // back.
                                values.put("retailer_name", activeRetailer.get(0).getString("name"));
                                values.put("retailer_id", activeRetailer.get(0).getInt("id"));
                                values.put("salesman_id", OEUser.current(ctx).getUserId());
                                values.put("type_id", type_id);
                                values.put("comments", comment.getText().toString());
                                String sendLocation = "";
                                List<OEDataRow> activitytype = new BeatActivityTypeDB(getActivity()).select("id = ?", new String[]{type_id + ""});
                                // This return leaves the popup open with backPressed already true;
                                // no activity is saved and there is no navigation.
                                if (activitytype.size() == 0) {
                                    aLog.error("Beat Activity Create Not Found in Master");
                                    return;
                                }
                                if (activitytype.size() > 0)
                                    sendLocation = activitytype.get(0).hasField("save_location") && activitytype.get(0).getBoolean("save_location")
                                            ? "Location Unavailable."
                                            : "";
                                values.put("location_name", sendLocation);
                                // Without retailer coordinates both stay 0, so the distance is
                                // measured to (0, 0). Note that getDistanceTo takes longitude
                                // first.
                                float latitude = 0;
                                float longitude = 0;
                                if (activeRetailer.size() > 0 && activeRetailer.get(0).hasField("partner_latitude") && activeRetailer.get(0).hasField("partner_longitude")) {
                                    latitude = Float.parseFloat(activeRetailer.get(0).get("partner_latitude").toString());
                                    longitude = Float.parseFloat(activeRetailer.get(0).get("partner_longitude").toString());
                                }
                                // This has its own try so a failed flag update does not stop the
                                // beat order from being created.
                                try {
                                    BeatScheduleDB beatScheduleDb = new BeatScheduleDB(ctx);
                                    String Qry = "UPDATE  res_retailer SET noorder_taken = 1 WHERE res_retailer.id=" + retailer_id;
                                    beatScheduleDb.ExecuteQuery(Qry);
                                } catch (Exception e) {
                                    aLog.error(e);
                                }
                                values.put("distance", MainActivity.getLocationTracker().getDistanceTo(longitude, latitude));

                                // The activity is saved locally before the background sync, so it
                                // exists even if the sync fails. The broadcast is limited to this
                                // app's package.
                                beatOrdersDB.create(values);
                                BaseFragment.PerformBackGroundTask(ctx, "Syncing Activities", new Callable<String>() {
                                    @Override
                                    public String call() {
                                        BeatOrdersService.performSyncData(ctx);
                                        Intent closeIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        closeIntent.setPackage(ctx.getPackageName());
                                        closeIntent.putExtra("status", "Activity Sync Complete");
                                        ctx.sendBroadcast(closeIntent);
                                        return null;
                                    }
                                });
                                // Runs right after the sync is scheduled, without waiting for it
                                // to finish.
                                ComboCartObject.UpdateRetailerStatus(ctx,beat_schedule_id,retailer_id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // The dim is cleared and the popup dismissed before navigating. The
                        // back-press handler is reset to null before onBackPressed is called.
                        new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                        new AppScope(ctx).main().setOnBackPressed(null, null);
                        new AppScope(ctx).main().onBackPressed();

                    } catch (Exception ex) {
                        // Any failure in this handler, including the missing-selection cast, ends
                        // here.
                        Toast.makeText(ctx, "Enter valid Name", Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }


                }
            });
            Button cancelNum = popupView.findViewById(R.id.cancelNumButton);
            cancelNum.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Cancel only closes the popup and stays on the screen.
                    backPressed = false;
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            // Focusable so that outside taps and Back dismiss it. onDismiss clears the dim on
            // every dismissal path.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                }
            });
            // Posted to the drawer layout so showAtLocation runs once that view can anchor the
            // popup. Alpha 220 dims the screen behind it.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

                }
            });
        } catch (Exception e) {
            Toast.makeText(ctx, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void LoadData() throws Exception {
        ProductsDB.UpdateFocusProductStatus(getActivity());
        dist_bg_list = new ArrayList<>();
        if (ModulesConfig.IsInstalled("feature_business_groups", getActivity())) {
            List<OEDataRow> dist_bg = new DistributorSupplierRelDB(mContext).selectRaw("supplier_id=" + supplier_id + " and customer_id=" + customer_id);
            List<Integer> user_bg_list = OEUser.current(mContext).getBusinessGroupList();
            for (OEDataRow row : dist_bg) {
                if (row.hasField("bg_id") && user_bg_list.contains(row.getInt("bg_id")) && row.hasField("supplier_id")) {
                    if (!dist_bg_list.contains(row.getInt("bg_id")))
                        dist_bg_list.add(row.getInt("bg_id"));
                }
            }
        }
        try {
            findPricelist();
            // loadPricelist runs only when findPricelist found a positive id.
            if (pricelist_id > 0)
                loadPricelist();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            schemesData = new SaleSchemeDB(mContext).FetchAdvancedSchemes(customer_id, "P", "'qps'", customer_territory_id);
            if (schemesData.containsKey("schemeData")) {
                schemesAvailable = schemesData.get("schemeData");
            }
            if (schemesData.containsKey("schemeIds") && schemesData.get("schemeIds").size() > 0) {
                // Only the first schemeIds row's scheme_id is kept.
                schemesIDsAvailable = schemesData.get("schemeIds").get(0).getString("scheme_id");
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "Adv scheme error..", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Assigned even when the fetch failed, in which case the previous list is kept.
        cart.availableSchemes = schemesAvailable;
        // With no supplier, no product list is built and only groups already set become tabs.
        if (supplier_id > 0) {
            setDataList(selectTerritoryProductInSequence());
            if (comboProducts != null && comboProducts.get_childRows().size() > 0) {
                for (OEDataRow row : comboProducts.get_childRows()) {
                    // Example: products_json [{id: 5, qty: 2}] with lst_price 10 for product 5
                    // gives combo_value 20. Ids missing from territoryProductList add nothing. If
                    // parsing fails, combo_value stays unset.
                    double combo_val = 0.0;
                    if (row.hasField("user_combo")) {
                        if (row.hasField("products_json")) {
                            try {
                                JSONArray p_child = row.getJSONArray("products_json");
                                for (int i = 0; i < p_child.length(); i++) {
                                    JSONObject child = p_child.getJSONObject(i);
                                    for (OEDataRow p : cart.territoryProductList) {
                                        if (p.getInt("id").equals(child.getInt("id"))) {
                                            combo_val += p.getDouble("lst_price") * child.getInt("qty");
                                            break;
                                        }
                                    }
                                }
                                row.put("combo_value", combo_val);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (row.hasField("combo_scheme")) {
                        // Every combo scheme row's scheme_id must have an entry in
                        // schemeCriteriaRows; a missing key makes this loop throw out of LoadData.
                        for (OEDataRow p : schemeCriteriaRows.get(row.getInt("scheme_id"))) {
                            for (OEDataRow p_original : cart.territoryProductList) {
                                if (p_original.getInt("id").equals(p.getM2ORecord("product_id").getID())) {
                                    // The criterion's value is used as the quantity, priced at the
                                    // territory list price.
                                    combo_val += p_original.getDouble("lst_price") * p.getInt("value");
                                    break;
                                }
                            }
                        }
                        row.put("combo_value", combo_val);
                    }
                }
            }
        }
        List<OEGroup> tabs = new ArrayList<>();
        // position is 1 when a recommended tab exists, pointing at the tab right after it (the
        // combo tab when present); otherwise it is 0.
        position = 0;
        if (recommendedProds != null) {
            tabs.add(recommendedProds);
            position = tabs.size();
        }
        if (comboProducts != null)
            tabs.add(comboProducts);
        if (smartcart != null)
            tabs.add(smartcart);
        if (favouriteProds != null)
            tabs.add(favouriteProds);
        if (customProds != null)
            tabs.add(customProds);

        setCustomTabs(tabs);
    }

    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        return new ProductsDB(mContext);
    }

    /**
     * Refreshes the cart, pager and variant list after a cart change, then forgets the last edited
     * item.
     */
    private void RefreshPageData() {
        updateCartDisplay();
        mViewPagerAdapter.notifyDataSetChanged();
        if (variantsProductsAdapter != null)
            variantsProductsAdapter.notifyDataSetChanged();
        mView.post(new Runnable() {
            @Override
            public void run() {
                // Cleared in a posted runnable, so this happens after the current UI work instead
                // of inline.
                lastItem = null;
                lastSelectedRow = new OEDataRow();
                lastItemType = "";
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);

        View search_view = menu.findItem(R.id.menu_base_tab_fragment_search).getActionView();
        search_view.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                if (ModulesConfig.IsInstalled("feature_product_variants", getActivity())) {
                    // The variant search also matches template name and code.
                    showVariantSearchLayout("Search by name or code", Arrays.asList("name", "default_code", "template_name", "template_default_code"));
                } else {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                }
            }
        });
    }

    /**
     * matched_ids holds the ids grouped under a row by the variant search. It is cleared only when
     * variants are grouped.
     */
    private void clearVariantMatches() {
        if (groupVariants) {
            for (OEDataRow row : mFilteredDataList) {
                row.put("matched_ids", null);
            }
        }
    }

    @Override
    public void hideOffScreenSearchLayout() {
        clearVariantMatches();
        super.hideOffScreenSearchLayout();
    }

    public void variantFilterData(String CharText) throws Exception {
        clearVariantMatches();
        mFilteredDataList = new ArrayList<>();
        List<OEDataRow> start = new ArrayList<>();
        List<OEDataRow> contains = new ArrayList<>();
        List<OEColumn> filter_cols;

        // Fewer than 3 characters leaves mFilteredDataList empty, since it was reset above.
        if (CharText == null || (CharText != null && CharText.length() < 3)) return;

        filter_cols = new ArrayList<>();
        // Filter names that are not model columns get a VARCHAR(256) column so they can still be
        // matched by name.
        for (String str : search_filters) {
            if (db(getActivity()).getModelColumn(str) != null)
                filter_cols.add(db(getActivity()).getModelColumn(str));
            else {
                OEColumn col = new OEColumn(str, "Custom Filter", BaseFields.varchar(256));
                col.setType("VARCHAR(256)");
                filter_cols.add(col);
            }
        }
        // Prefix matches come before substring matches; variants of one template are grouped
        // on the first matching row through "matched_ids"
        allitemslist = cart.territoryProductList;
        for (OEDataRow row : allitemslist) {
            // Checked once per row, so either list can hold up to 11 entries before the scan
            // stops.
            if (start.size() > 10 || contains.size() > 10) break;
            for (OEColumn col : filter_cols) {
                // Only columns whose type is held as a String are compared, and only when the row
                // has that field.
                if (col.getType().getClass().equals(String.class) && row.hasField(col.getName())) {
                    String value = row.getString(col.getName());
                    row.put("territory_variant_count", 2);
                    if (value.toLowerCase().startsWith(CharText.toLowerCase())) {
                        // A variant whose template is already listed is added to that row's
                        // matched_ids instead of becoming its own entry.
                        OEDataRow template = checkTemplateInList(start, row);
                        if (template == null) {
                            List<Integer> prod_ids = new ArrayList<>();
                            prod_ids.add(row.getInt("id"));
                            row.put("matched_ids", prod_ids);
                            start.add(row);
                        } else {
                            List<Integer> prod_ids = (List<Integer>) template.get("matched_ids");
                            prod_ids.add(row.getInt("id"));
                            template.put("matched_ids", prod_ids);
                        }
                        // A prefix match takes priority, so the row is removed from contains if an
                        // earlier column put it there.
                        contains.remove(row);
                    } else if (value.toLowerCase().contains(CharText.toLowerCase())) {
                        OEDataRow template = checkTemplateInList(contains, row);
                        if (template == null) {
                            List<Integer> prod_ids = new ArrayList<>();
                            prod_ids.add(row.getInt("id"));
                            row.put("matched_ids", prod_ids);
                            contains.add(row);
                        } else {
                            List<Integer> prod_ids = (List<Integer>) template.get("matched_ids");
                            prod_ids.add(row.getInt("id"));
                            template.put("matched_ids", prod_ids);
                        }
                    }
                }
            }
        }
        // Prefix matches are listed before substring matches.
        mFilteredDataList = new ArrayList<>(start);
        mFilteredDataList.addAll(contains);

    }

    /**
     * Returns the first row with the same product_tmpl_id as product, or null when either side has
     * no template or none match.
     */
    private OEDataRow checkTemplateInList(List<OEDataRow> rows, OEDataRow product) {
        for (OEDataRow row : rows) {
            if (product.hasField("product_tmpl_id") && row.hasField("product_tmpl_id") && product.getM2ORecord("product_tmpl_id").getID() == row.getM2ORecord("product_tmpl_id").getID()) {
                return row;
            }
        }
        return null;
    }

    public void showVariantSearchLayout(String GroupName, List<String> filters) {

        // The panel opens only from the fully hidden state, so calls while it is shown do not
        // restart the animation or wire listeners again.
        if (IsSearchVisible() != View.GONE)
            return;

        search_filters = filters;

        final LinearLayout linearLayoutOffscreen = (LinearLayout) mView.findViewById(R.id.searchLayoutOffscreen);
        AnimationSet swipe = new AnimationSet(true);


        // Deltas are in pixels: X moves from 3000 to 0, so the panel enters from the right over
        // 800 ms.
        TranslateAnimation swipeUp = new TranslateAnimation(
                3000, 0,
                0, 0);
        swipeUp.setDuration(800);
        swipeUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                // Made visible when the slide starts so the panel is drawn while it moves and sits
                // above its siblings.
                linearLayoutOffscreen.setVisibility(View.VISIBLE);
                linearLayoutOffscreen.bringToFront();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        swipe.addAnimation(swipeUp);
        swipe.addAnimation(swipeUp);

        // The fade from 0 to 1 takes 550 ms, so it ends before the 800 ms slide.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(550);

        swipe.addAnimation(anim);

        ImageView search_goback = (ImageView) mView.findViewById(R.id.search_goback);
        if (search_goback != null) {
            search_goback.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    hideOffScreenSearchLayout();
                }
            });
        }

        final EditText edittext_search = (EditText) mView.findViewById(R.id.edittext_search);
        edittext_search.setHint(GroupName);
        edittext_search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        edittext_search.setText("");

        edittext_search.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                try {
                    // Three or more characters filter the list and an empty field resets it with
                    // an empty filter. One or two characters leave the current list unchanged.
                    // Each filter installs a fresh SearchListAdapter.
                    if (s.toString().length() > 2) {
                        variantFilterData(s.toString());
                        SearchListAdapter adapter = new SearchListAdapter();
                        mSearcListView.setAdapter(adapter);
                    } else if (s.toString().length() < 1) {
                        variantFilterData("");
                        SearchListAdapter adapter = new SearchListAdapter();
                        mSearcListView.setAdapter(adapter);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });


        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                BaseFragment.PerformAsyncTask(getContext(), "Searching...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        variantFilterData(textView.getText().toString());
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        return null;
                    }
                });
                // Returning false leaves the editor action unconsumed, so the default handling for
                // it still runs.
                return false;
            }
        });


        ImageView clearTextIV = (ImageView) mView.findViewById(R.id.clearTextIV);
        clearTextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher with length 0, which refills the list with
                // the unfiltered data right after it is emptied here.
                mSearcListView.setAdapter(null);
                edittext_search.setText("");
            }
        });


        linearLayoutOffscreen.setVisibility(View.VISIBLE);
        linearLayoutOffscreen.startAnimation(swipe);

        edittext_search.requestFocus();

        // Posting waits for the focus request to take effect before the keyboard is forced open.
        edittext_search.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.showSoftInput(edittext_search, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {

        // The RecyclerView attaches the row itself, so the inflated view is not attached here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_cart_product_list_item, parent, false);
        return new PrimaryComboProductSelector.CartViewHolder(view);

    }

    /**
     * Builds the list item view for a product row: combo rows get the combo card, variant parents the
     * variant header and plain products the quick or normal cart card with its quantity fields.
     */
    @Override
    public View CreateRecyclerListItemView(final AdapterItemHolder holder, final OEDataRow row, boolean selection) {
        // A null holder means nothing is being reused, so a new combo cart item view is inflated.
        AdapterItemHolder view = holder;
        if (view == null) {
            view = new CartViewHolder(LayoutInflater.from(mContext).inflate(R.layout.combo_cart_product_list_item, null, false));
        }
        //Putting the default outlet qty 0
        row.put("sale_val", 0);
        row.put("return_val", 0);
        row.put("sample_val", 0);
        row.put("replace_val", 0);

        if(order_edit_mode || cart.cartItemList.size()>0) {
            for (final OEDataRow cart_row : cart.cartItemList) {
                // Ids are compared as strings because the cart holds an Integer and the row a
                // string form.
                if (cart_row.getInt("product_id").toString().equalsIgnoreCase(row.getString("id"))) {
                    // A normal line counts as the sale quantity only when its unit matches the
                    // product's default unit. Normal lines in another unit leave sale_val at 0.
                    if (cart_row.getString("type").equalsIgnoreCase("normal") && row.getM2ORecord("uom_id").getID() == cart_row.getInt("product_uom")) {
                        row.put("sale_val", cart_row.getInt("product_uom_qty"));
                    } else if (cart_row.getString("type").equalsIgnoreCase("return")) {
                        // A cart return of -3 shows as 3 in the return field.
                        row.put("return_val", cart_row.getInt("product_uom_qty") * -1); // Treating return as negative value
                    } else if (cart_row.getString("type").equalsIgnoreCase("sample")) {
                        row.put("sample_val", cart_row.getInt("product_uom_qty"));
                    } else if (cart_row.getString("type").equalsIgnoreCase("damaged")) {
                        row.put("replace_val", cart_row.getInt("product_uom_qty"));
                    }
                    // The reward is taken from any matching line, whatever its type; when several
                    // match, the last one wins.
                    if (cart_row.hasField("reward")) {
                        row.put("reward_val", cart_row.getInt("reward"));
                    }
                }
            }
        }

        // A combo row uses only the combo card; the variant and product layouts are hidden.
        if((row.hasField("combo_scheme") && row.getBoolean("combo_scheme")) || (row.hasField("user_combo") && row.getBoolean("user_combo"))){
            CartViewHolder holder_replica =((CartViewHolder)view);
            holder_replica.schemeRowParent.setVisibility(View.VISIBLE);
            holder_replica.variantHeaderParent.setVisibility(View.GONE);
            holder_replica.quick_cart_parent.setVisibility(View.GONE);
            holder_replica.normalCartParent.setVisibility(View.GONE);
            // The value is rounded with MathHelper.roundConfig and prefixed with the currency
            // symbol, for example "₹ 120.00".
            if(row.hasField("combo_value")){
                holder_replica.comboValue.setText(MainActivity.currency_symbol
                        + " " + MathHelper.roundConfig(row.getString("combo_value")));
            }
            holder_replica.schemeProductCardName.setText(row.getString("name"));
            // The presence of user_combo, not its value, picks the user combo branch here, while
            // the check above reads its boolean value.
            if(row.hasField("user_combo")){
                holder_replica.actionsLayout.setVisibility(View.VISIBLE);
                String combo_details = "";
                if(row.hasField("products_json")){
                    try {
                        JSONArray jsonArray = row.getJSONArray("products_json");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Entries without both name and qty are left out. Each kept entry
                            // becomes one line, for example "Soap - 2". If parsing fails, the
                            // failure is logged and the details text is not set.
                            if(object!=null && object.has("name") && object.has("qty")){
                                combo_details += object.getString("name") + " - " + object.getInt("qty") + "\n";
                            }
                        }
                        ((CartViewHolder)view).schemeDetails.setText(combo_details);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                ((CartViewHolder)view).removeUserCombo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "Yes" marks the combo inactive locally, starts a sync of favourites,
                        // then reloads the tabs so the combo disappears.
                        BaseFragment.ShowAlertDialog(mContext, "Remove this Combo?", "Are you sure you want to remove this combo?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                try {
                                    OEValues values = new OEValues();
                                    values.put("active", false);
                                    new UserProductFavoritesDB(mContext).update(values, row.getInt("id"));
                                    BaseFragment.PerformBackGroundTask(mContext, "Syncing combo", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            UserProductFavoritesDB.performSync(mContext);
                                            return null;
                                        }
                                    });
                                    LoadDataAndSetupTabs();
                                    sDialog.dismiss();
                                }catch (Exception ex){
                                    // Any failure is rethrown unchecked from the dialog click
                                    // handler.
                                    throw new RuntimeException(ex);
                                }
                            }
                        }, "No", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
                    }
                });
                ((CartViewHolder)view).editUserCombo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductsDB.showFavoriteEditPopup(mContext, customer_id, row.getInt("id"), cart.territoryProductList, "P");
                    }
                });
            }else{
                holder_replica.schemeDetails.setText(row.getString("desc"));
                holder_replica.actionsLayout.setVisibility(View.GONE);
            }
            // A recycled holder drops the watcher of the combo it showed before and shows this
            // combo's count.
            holder_replica.schemeValue.removeTextChangedListener(holder_replica.schemeWatcher);
            holder_replica.schemeValue.setText(row.getString("qty"));
            holder_replica.schemeValue.addTextChangedListener(holder_replica.schemeWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text leaves the previous qty in place instead of setting 0.
                    if(!s.toString().equalsIgnoreCase("")){
                        row.put("qty", Integer.parseInt(s.toString()));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Resolves the combo's member products from the territory list. It writes
                    // sch_criteria_qty onto those shared territory rows, so the per-combo quantity
                    // of the combo edited last is what they carry. Members not found in the
                    // territory list are skipped without notice.
                    final List<OEDataRow> comboProds = new ArrayList<>();
                    if(row.hasField("user_combo")){
                        if(row.hasField("products_json")){
                            try {
                                JSONArray jsonArray = row.getJSONArray("products_json");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    for(OEDataRow prod_row : cart.territoryProductList){
                                        if(prod_row.getInt("id").equals(object.getInt("id"))){
                                            prod_row.put("sch_criteria_qty", object.getInt("qty"));
                                            comboProds.add(prod_row);
                                            break;
                                        }
                                    }
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }else if (row.hasField("combo_scheme")) {
                        // Scheme combos read their members from schemeCriteriaRows under the row's
                        // scheme_id. Each criteria value is the quantity of that product per
                        // combo.
                        for (OEDataRow criteria_row : schemeCriteriaRows.get(row.getInt("scheme_id"))) {
                            for (OEDataRow prod_row : cart.territoryProductList) {
                                if (prod_row.getInt("id").equals(criteria_row.getM2ORecord("product_id").getID())) {
                                    prod_row.put("sch_criteria_qty", criteria_row.getInt("value"));
                                    comboProds.add(prod_row);
                                    break;
                                }
                            }
                        }
                    }
                    //Let's remove the existing combo items from the cart
                    for(OEDataRow combo_item : comboProds){
                        Iterator<OEDataRow> itr = cart.cartItemList.iterator();
                        while (itr.hasNext()) {
                            OEDataRow cartitem = itr.next();
                            if(combo_item.getInt("id").equals(cartitem.getInt("product_id"))){
                                itr.remove();
                            }
                        }
                    }
                    boolean stockPass = true;
                    String stockPopupData = "";
                    for(OEDataRow combo_item : comboProds){
                        // The quantity checked is the combo count times the per-combo quantity: 3
                        // combos of a member needing 4 units checks 12 units. A non-empty result
                        // is the message to show; the first failing member stops the loop.
                        stockPopupData = PerformStockCheck(type,row.getInt("qty") * combo_item.getInt("sch_criteria_qty"), combo_item, Integer.parseInt(combo_item.getM2ORecord("uom_id").getValue()));
                        if(!stockPopupData.isEmpty()){
                            stockPass = false;
                            break;
                        }
                    }
                    // Members are added only when every one passed and there is at least one.
                    // Otherwise a non-zero combo count is forced back to 0 and the text set to
                    // "0"; that setText runs this watcher again with qty 0, which stops here.
                    if(stockPass && comboProds.size() > 0) {
                        for (OEDataRow combo_item : comboProds) {
                            makeSaleEntry(combo_item, row.getInt("qty") * combo_item.getInt("sch_criteria_qty"), null);
                        }
                    }else if(row.getInt("qty") > 0){
                        row.put("qty", 0);
                        holder_replica.schemeValue.setText("0");
                        //Dialog for stock
                        BaseFragment.ShowAlertDialog(getActivity(), "Product Stock",stockPopupData);
                    }

                }
            });
            holder_replica.incSchemeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer mQty = 0;
                    try{
                        mQty =  Integer.parseInt(""+holder_replica.schemeValue.getText().toString());
                    }catch (Exception ex){

                    }
                    // Capped at 9999. Text that does not parse counts as 0, so the first press
                    // gives 1. The setText drives the watcher above, which updates the cart.
                    if(mQty<9999){
                        mQty +=1;
                        holder_replica.schemeValue.setText(String.valueOf(mQty));
                    }
                }
            });
            holder_replica.decSchemeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer mQty = 0;
                    try{
                        mQty =  Integer.parseInt(""+holder_replica.schemeValue.getText().toString());
                    }catch (Exception ex){

                    }
                    // Floors at 0. The setText drives the watcher above, which updates the cart.
                    if(mQty>0){
                        mQty -=1;
                        holder_replica.schemeValue.setText(String.valueOf(mQty));
                    }
                }
            });
        }else{

            // The variant header is used only when grouping is on and the template has more than
            // one variant in the territory.
            if (groupVariants && row.hasField("territory_variant_count") && row.getInt("territory_variant_count") > 1) {
                ((CartViewHolder) view).variantHeaderParent.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).quick_cart_parent.setVisibility(View.GONE);
                ((CartViewHolder) view).normalCartParent.setVisibility(View.GONE);
                try {
                    ProductTemplateDB tempDB = new ProductTemplateDB(mContext);
                    templateRow = tempDB.select(row.getM2ORecord("product_tmpl_id").getID());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                /*
                 * Search count
                 * */

                if(row.hasField("matched_ids") && ((List)row.get("matched_ids")).size()>0) {
                    ((CartViewHolder) view).search_count.setVisibility(View.VISIBLE);
                    ((CartViewHolder) view).search_count.setText(((List) row.get("matched_ids")).size() + " Matches");
                }else{
                    ((CartViewHolder) view).search_count.setVisibility(View.GONE);
                }
                try {
                    // A recorded local file is shown when it exists. If the name is recorded but
                    // the file is gone, the placeholder is shown and no new download is started.
                    if (templateRow.hasField("image_small_path")) {
                        ((CartViewHolder) view).variant_image = templateRow.getString("image_small_path");
                        if (templateRow.hasField("image_small_local")) {
                            final File image_file = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + templateRow.getString("image_small_local"));
                            if (image_file.exists()) {
                                Bitmap bmp = BitmapFactory.decodeFile(image_file.getAbsolutePath());
                                ((CartViewHolder) view).variant_cart_image.setImageBitmap(bmp);
                            } else {
                                ((CartViewHolder) view).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                            }
                        } else {
                            ((CartViewHolder) view).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                            // No local copy is recorded: the placeholder is shown while the image
                            // downloads. The file name is then saved to the template table and the
                            // row, so later binds read the local file.
                            final AdapterItemHolder holder2 = view;
                            BaseFragment.PerformBackGroundTask(mContext, "Fetch Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // This callback reads the templateRow field when it runs,
                                    // which by then may hold a later bound template.
                                    String filename = FileHelper.downloadFile(mContext, new ProductTemplateDB(mContext), templateRow.getString("image_small_path"), "png");
                                    OEValues file = new OEValues();
                                    file.put("image_small_local", filename);
                                    new ProductTemplateDB(mContext).update(file, templateRow.getInt("id"));
                                    templateRow.put("image_small_local", filename);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    if (templateRow.hasField("image_small_local")) {
                                        final File image_file2 = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + templateRow.getString("image_small_local"));
                                        if (image_file2.exists()) {
                                            // The holder may have been rebound to another row
                                            // while the download ran. The bitmap is set only if it
                                            // still points at this image path.
                                            if (((CartViewHolder) holder2).variant_image.equalsIgnoreCase(templateRow.getString("image_small_path"))) {
                                                Bitmap bmp1 = BitmapFactory.decodeFile(image_file2.getAbsolutePath());
                                                ((CartViewHolder) holder2).variant_cart_image.setImageBitmap(bmp1);
                                            }
                                        } else {
                                            ((CartViewHolder) holder2).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                    } else {
                                        ((CartViewHolder) holder2).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                    return null;
                                }
                            });
                        }
                    } else if (row.hasField("image")) {
                        //Base Image
                        ((CartViewHolder) view).variant_cart_image.setImageBitmap(Base64Helper.getBitmapImage(mContext, templateRow.getString("image")));
                    } else {
                        ((CartViewHolder) view).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                    }
                } catch (Exception ex) {
                    ((CartViewHolder) view).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else {
                ((CartViewHolder) view).variantHeaderParent.setVisibility(View.GONE);
                if (feature_quickcart) {
                    ((CartViewHolder) view).quick_cart_parent.setVisibility(View.VISIBLE);
                    ((CartViewHolder) view).normalCartParent.setVisibility(View.GONE);
                } else {
                    ((CartViewHolder) view).normalCartParent.setVisibility(View.VISIBLE);
                    ((CartViewHolder) view).quick_cart_parent.setVisibility(View.GONE);
                }
                renderProductView(row, ((CartViewHolder) view));
            }
            ((CartViewHolder) view).normalCartParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowItemPickerPopup(getActivity(), row);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            ((CartViewHolder) view).quick_cart_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowItemPickerPopup(getActivity(), row);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            ((CartViewHolder) view).normalSaleValue.setText(row.getString("sale_val"));
            ((CartViewHolder) view).saleValue.setText(row.getString("sale_val"));
            ((CartViewHolder) view).returnValue.setText(row.getString("return_val"));
            ((CartViewHolder) view).replaceValue.setText(row.getString("replace_val"));
            ((CartViewHolder) view).sampleValue.setText(row.getString("sample_val"));
            // Zero and negative stock both show as 0.
            if (row.getInt("stock_val") > 0) {
                ((CartViewHolder) view).stockValue.setText(row.getString("stock_val"));
            } else {
                ((CartViewHolder) view).stockValue.setText("0");
            }

            if (row.getInt("stock_val") > 0) {
                ((CartViewHolder) view).stockValue.setText(row.getString("stock_val"));
            } else {
                ((CartViewHolder) view).stockValue.setText("0");
            }
            ((CartViewHolder) view).rewardValue.setText(row.getString("reward_val"));

            if (has_favourites) {
                ((CartViewHolder) view).addToFavoritesQuick.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).addToFavoritesNormal.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).addToFavoritesQuick.setVisibility(View.GONE);
                ((CartViewHolder) view).addToFavoritesNormal.setVisibility(View.GONE);
            }

            // Inactive products hide the quick cart heart and get no favourite click handlers. The
            // normal heart keeps the visibility set above.
            if (!row.getBoolean("active")) {
                ((CartViewHolder) view).addToFavoritesQuick.setVisibility(View.GONE);
            } else { //Favourite status
                if (row.hasField("is_primary_favorite")) {
                    if (row.getBoolean("is_primary_favorite")) {
                        ((CartViewHolder) view).addToFavoritesQuick.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                        ((CartViewHolder) view).addToFavoritesNormal.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                    } else {
                        ((CartViewHolder) view).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                        ((CartViewHolder) view).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                    }
                } else {
                    ((CartViewHolder) view).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                    ((CartViewHolder) view).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                }
                final AdapterItemHolder finalHolder = view;
                ((CartViewHolder) view).addToFavoritesQuick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToFavorite(row, ((CartViewHolder) finalHolder).addToFavoritesQuick);
                    }
                });

                ((CartViewHolder) view).addToFavoritesNormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToFavorite(row, ((CartViewHolder) finalHolder).addToFavoritesNormal);
                    }
                });
            }
            ((CartViewHolder) view).mbqWarningText.setVisibility(View.GONE);
            ((CartViewHolder) view).normalMBQWarningText.setVisibility(View.GONE);
            // templateRow is set only when a variant header binds, so these fields show whichever
            // template was loaded most recently.
            if (templateRow.hasField("name")) {
                ((CartViewHolder) view).template_name.setText(templateRow.getString("name"));
            }
            if (templateRow.hasField("list_price")) {
                ((CartViewHolder) view).template_price.setText(MainActivity.currency_symbol + " " + templateRow.getString("list_price"));
            }
            if (templateRow.hasField("default_code")) {
                ((CartViewHolder) view).template_code.setText(templateRow.getString("default_code"));
            }

            if (templateRow.hasField("uom_id")) {
                ((CartViewHolder) view).template_uom.setText(templateRow.getM2ORecordValue("uom_id", "name"));
            }

            // templateRow is a field that each variant header bind overwrites. This final copy
            // keeps the template of this bind for the click handler.
            final OEDataRow finalTemplateRow3 = templateRow;
            ((CartViewHolder) view).add_variant.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // Nothing opens while popupShown is set.
                    if (!popupShown) {
                        // Without the grid module, the plain popup always receives every variant
                        // of the template, ignoring any search match.
                        if (!ModulesConfig.IsInstalled("feature_variants_grid", mContext)) {
                            showVariantsPopup(finalTemplateRow3.getString("name"), variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows());
                        } else {
                            List<OEDataRow> mList = new ArrayList<>();
                            // Search results keep only the variants whose id is in matched_ids, in
                            // child-row order. An id listed twice in matched_ids is added twice.
                            if (row.hasField("matched_ids")) {
                                //Working on variants filtering.
                                filteredVariants = new ArrayList<>();

                                for (OEDataRow r : variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows()) {
                                    for (int i : (List<Integer>) row.get("matched_ids")) {
                                        if (r.getInt("id").equals(i)) {
                                            mList.add(r);
                                        }
                                    }
                                }

                            } else {
                                //Main product searches.
                                String attr = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).getAttribute("mode") != null ? variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).getAttribute("mode").toString() : "";
                                // On the Recommended tab, with a template group in product mode,
                                // only variants carrying a non-empty mbqName are offered.
                                if (attr.equalsIgnoreCase("product") && mViewPager.getAdapter().getPageTitle(mViewPager.getCurrentItem()).toString().contains("Recommended")) {
                                    //Keep only the variants that have an mbqName.
                                    for (OEDataRow r : variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows()) {
                                        if (r.hasField("mbqName")) {
                                            if (!r.getString("mbqName").equalsIgnoreCase("")) {
                                                mList.add(r);
                                            }
                                        }
                                    }
                                } else {
                                    // The group's own child list is passed, not a copy.
                                    mList = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows();
                                }
                            }

                            showVariantsGridPopup(finalTemplateRow3.getString("name"), mList, false, false);

                        }
                    }


                }
            });

            //Retailer Stock
            if (feature_retailer_stock && feature_update_stock_while_ordering) {
                ((CartViewHolder) view).stockUpdate.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).stockUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)) {
                                ShowRetailerStockPickerPopup(getActivity(), row);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                ((CartViewHolder) view).stockUpdate.setVisibility(View.GONE);
            }

            //Retailer Reward
            if (feature_retailer_rewards) {
                ((CartViewHolder) view).rewardLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).rewardLayout.setVisibility(View.GONE);
            }

            // This reads the key schemesAvailable, while the block below reads schemesAvalilable;
            // they are separate keys, and each block acts only on its own.
            if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
                try {
                    removeExcludedScheme(row);
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }

            //Scheme Handling
            if (schemesAvailable.size() > 0 && row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") == 1) {
                int mScheme = 0;
                int criteria_id = 0;
                String criteria_mode = "";
                //Find the scheme mode. category,product,brand,template
                if (row.getInt("category_scheme") == 1) {
                    criteria_mode = "category";
                    for (OEDataRow sc : schemesAvailable) {
                        if (sc.hasField("criteria_type") && sc.getString("criteria_type").equalsIgnoreCase("category") && sc.hasField("criteria_category_id")) {
                            if (row.getM2ORecord("categ_id").getID() == sc.getInt("criteria_category_id")) {
                                mScheme = sc.getInt("scheme_id");
                                criteria_id = row.getM2ORecord("categ_id").getID();
                                break;
                            }
                        }
                    }
                } else if (row.getInt("product_scheme") == 1) {
                    criteria_mode = "product";
                    for (OEDataRow sc : schemesAvailable) {
                        if (sc.hasField("criteria_type") && sc.getString("criteria_type").equalsIgnoreCase("product") && sc.hasField("criteria_product_id")) {
                            if (row.getInt("id").equals(sc.getInt("criteria_product_id"))) {
                                mScheme = sc.getInt("scheme_id");
                                criteria_id = row.getInt("id");
                                break;
                            }
                        }
                    }
                } else if (row.getInt("brand_scheme") == 1) {
                    criteria_mode = "brand";
                    for (OEDataRow sc : schemesAvailable) {
                        if (sc.hasField("criteria_type") && sc.getString("criteria_type").equalsIgnoreCase("brand") && sc.hasField("criteria_brand_id")) {
                            if (row.getM2ORecord("brand_id").getID() == sc.getInt("criteria_brand_id")) {
                                mScheme = sc.getInt("scheme_id");
                                criteria_id = row.getM2ORecord("brand_id").getID();
                                break;
                            }
                        }
                    }
                } else if (row.getInt("template_scheme") == 1) {
                    criteria_mode = "template";
                    for (OEDataRow sc : schemesAvailable) {
                        if (sc.hasField("criteria_type") && sc.getString("criteria_type").equalsIgnoreCase("template") && sc.hasField("criteria_template_id")) {
                            if (row.getM2ORecord("product_tmpl_id").getID() == sc.getInt("criteria_template_id")) {
                                mScheme = sc.getInt("scheme_id");
                                criteria_id = row.getM2ORecord("product_tmpl_id").getID();
                                break;
                            }
                        }

                    }
                }
                // A scheme id of 0 means no scheme in the list matched this row's criteria, so
                // both scheme labels are hidden.
                if (mScheme > 0) {
                    try {
                        SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                        final OEDataRow schemeRow = schemeDB.select(mScheme);
                        String text_to_be_shown = "";
                        // The scheme name is shown only when it exists and the name feature module
                        // is installed; otherwise the detail text is generated from the matched
                        // criteria.
                        if (schemeRow.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext)) {
                            text_to_be_shown = schemeRow.getString("name");
                        } else {
                            text_to_be_shown = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, criteria_mode, criteria_id, "selector");
                        }
                        ((CartViewHolder) view).schemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) view).schemeName.setText(text_to_be_shown);
                        ((CartViewHolder) view).normalSchemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) view).normalSchemeName.setText(text_to_be_shown);
                        // A description of exactly "<p><br></p>" is treated as empty and gets no
                        // description popup.
                        if (schemeRow.hasField("description") && !schemeRow.getString("description").equalsIgnoreCase("<p><br></p>")) {
                            ((CartViewHolder) view).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        showDescPopup(mContext, schemeRow.getString("description"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            ((CartViewHolder) view).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        showDescPopup(mContext, schemeRow.getString("description"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }

                        // Set after the description listener on purpose: setOnClickListener
                        // replaces the earlier one, so and_combo schemes open the details popup
                        // instead of the description.
                        if (schemeRow.hasField("criteria_mode") && schemeRow.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            ((CartViewHolder) view).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }
                        if (schemeRow.hasField("criteria_mode") && schemeRow.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            ((CartViewHolder) view).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }


                    } catch (Exception e) {
                        // On failure the error text is shown, and the label visibility keeps
                        // whatever the recycled holder had.
                        e.printStackTrace();
                        ((CartViewHolder) view).schemeName.setText("Scheme Configuration Error");
                        ((CartViewHolder) view).normalSchemeName.setText("Scheme Configuration Error");
                    }
                } else {
                    ((CartViewHolder) view).schemeName.setVisibility(View.GONE);
                    ((CartViewHolder) view).normalSchemeName.setVisibility(View.GONE);
                }

            } else if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 1) {
                //Means more than one scheme have been found.Need to show user the view to of scheme select.
                ((CartViewHolder) view).schemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).schemeName.setText(row.getInt("schemesAvalilable") + " schemes Available.");
                ((CartViewHolder) view).schemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSchemeDetailsPopup(row);
                    }
                });

                ((CartViewHolder) view).normalSchemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).normalSchemeName.setText(row.getInt("schemesAvalilable") + " schemes Available.");
                ((CartViewHolder) view).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSchemeDetailsPopup(row);
                    }
                });
            } else {
                ((CartViewHolder) view).schemeName.setVisibility(View.GONE);
                ((CartViewHolder) view).normalSchemeName.setVisibility(View.GONE);
            }

            // The stock entry layout depends only on the update stock flag, not on retailer stock.
            if (feature_update_stock_while_ordering) {
                ((CartViewHolder) view).stockLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).stockLayout.setVisibility(View.GONE);
            }

            //Sample Related
            if (featureSample && !feature_sample_parent_link && feature_show_sample_quickcart) {
                ((CartViewHolder) view).sampleLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).sampleLayout.setVisibility(View.GONE);
            }

            if (featureSample) {
                ((CartViewHolder) view).normalSampleValue.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).normalSampleValue.setVisibility(View.GONE);
            }

            //Variants of this template already in the cart
            List<OEDataRow> cartVariants = new ArrayList<>();
            // Cart lines are tied to this template through prod_template_id. Any match switches
            // the button to "Update" and lists those lines.
            for (OEDataRow cart_row : cart.cartItemList) {
                if (cart_row.hasField("prod_template_id") && cart_row.getInt("prod_template_id").equals(row.getM2ORecord("product_tmpl_id").getID())) {
                    cartVariants.add(cart_row);
                }
            }
            if (cartVariants.size() > 0) {
                ((CartViewHolder) view).add_variant.setText("Update");
                ((CartViewHolder) view).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_primary));
                ((CartViewHolder) view).variantChildRV.setVisibility(View.VISIBLE);
                displayVariantsDetailsOnly(mContext, ((CartViewHolder) view).variantChildRV, cartVariants, row.getM2ORecordValue("uom_id", "name"));
            } else {
                ((CartViewHolder) view).add_variant.setText("Add Variant");
                ((CartViewHolder) view).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green_medium));
                ((CartViewHolder) view).variantChildRV.setVisibility(View.GONE);
            }

            // mbqCount belongs to the quick cart layout and normalMbqCount to the normal layout.
            final CartViewHolder cartHolder = ((CartViewHolder) view);
            final TextView mbqCount = cartHolder.mbqWarningText;
            final TextView normalMbqCount = cartHolder.normalMBQWarningText;

            final EditText mainSaleText = cartHolder.normalSaleValue;
            // These buttons always edit normalSaleValue and report to the normal warning text,
            // even in quick cart mode. Text that does not parse is logged and nothing is
            // committed.
            cartHolder.increaseQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int qty = 0;
                        if (!mainSaleText.getText().toString().equalsIgnoreCase("")) {
                            qty = Integer.parseInt(mainSaleText.getText().toString());
                        }
                        // Text that parses to a negative number is left as it is. makeSaleEntry is
                        // still called with that value.
                        if (qty >= 0) {
                            qty += 1;
                            mainSaleText.setText("" + qty);
                        }
                        makeSaleEntry(row, qty, normalMbqCount);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            cartHolder.decreaseQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int qty = 0;
                        if (!mainSaleText.getText().toString().equalsIgnoreCase("")) {
                            qty = Integer.parseInt(mainSaleText.getText().toString());
                        }
                        // The quantity floors at 0; at 0 a sale entry of 0 is still made on every
                        // press.
                        if (qty > 0) {
                            qty = qty - 1;
                            mainSaleText.setText("" + qty);
                        }
                        makeSaleEntry(row, qty, normalMbqCount);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });


            // Only the sale field of the active layout gets the watcher and focus handling; the
            // other one is display only.
            if (!feature_quickcart) {
                final EditText saleEditText = ((CartViewHolder) view).normalSaleValue;
                saleEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Typing only records which field, row, type and text are pending. The
                        // cart itself changes here only when the field loses focus.
                        finalQtyValue = saleEditText.getText().toString();
                        lastItem = saleEditText;
                        lastItemType = "normal";
                        lastSelectedRow = row;
                        lastSelectedLayout = cartHolder;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                saleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // While onReturn is set, the next focus change is consumed without
                        // committing a quantity, and the flag is cleared so the following one
                        // commits.
                        if (onReturn) {
                            onReturn = false;

                        } else {
                            if (!hasFocus) {
                                int qty = 0;
                                // Empty text commits 0, which still goes through makeSaleEntry.
                                if (!saleEditText.getText().toString().equalsIgnoreCase("")) {
                                    qty = Integer.parseInt(saleEditText.getText().toString());
                                }

                                makeSaleEntry(row, qty, normalMbqCount);
                            }

                        }

                    }
                });

            } else {
                final EditText saleEditText = ((CartViewHolder) view).saleValue;
                saleEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        finalQtyValue = saleEditText.getText().toString();
                        lastItem = saleEditText;
                        lastItemType = "normal";
                        lastSelectedRow = row;
                        lastSelectedLayout = cartHolder;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                ((CartViewHolder) view).saleValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (onReturn) {
                            onReturn = false;

                        } else {
                            if (!hasFocus) {
                                int qty = 0;
                                if (!saleEditText.getText().toString().equalsIgnoreCase("")) {
                                    qty = Integer.parseInt(saleEditText.getText().toString());
                                }

                                // The quick cart field reports to the quick cart warning text,
                                // mbqCount, not normalMbqCount.
                                makeSaleEntry(row, qty, mbqCount);
                            }

                        }

                    }
                });
            }

            final EditText sampleEditText = ((CartViewHolder) view).sampleValue;
            sampleEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = sampleEditText.getText().toString();
                    lastItem = sampleEditText;
                    lastItemType = "sample";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            sampleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // "0" and empty text both commit a sample quantity of 0. Unlike the sale
                        // and replace fields, this field does not look at onReturn.
                        if (!sampleEditText.getText().toString().equals("0") && !sampleEditText.getText().toString().equals("")) {
                            lastItem = sampleEditText;
                            lastItemType = "sample";
                            lastSelectedRow = row;
                            int qty = Integer.parseInt(sampleEditText.getText().toString());
                            makeSampleEntry(row, qty);
                        } else {
                            makeSampleEntry(row, 0);
                        }
                    }
                }
            });

            //Return Edit Text
            final EditText returnText = ((CartViewHolder) view).returnValue;
            returnText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = returnText.getText().toString();
                    lastItem = returnText;
                    lastItemType = "return";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            returnText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // "0" and empty text both commit a return of 0. This field does not look
                        // at onReturn either.
                        if (!returnText.getText().toString().equals("0") && !returnText.getText().toString().equals("")) {
                            int qty = Integer.parseInt(returnText.getText().toString());
                            makeReturnEntry(row, qty);
                        } else {
                            makeReturnEntry(row, 0);
                        }
                    }
                }
            });


            final EditText replaceText = ((CartViewHolder) view).replaceValue;
            replaceText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = replaceText.getText().toString();
                    lastItem = replaceText;
                    lastItemType = "replace";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            replaceText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (onReturn) {
                        onReturn = false;
                        //Don't do anything
                    } else {
                        if (!hasFocus) {
                            // "0" and empty text both commit a replacement of 0.
                            if (!replaceText.getText().toString().equals("0") && !replaceText.getText().toString().equals("")) {
                                int qty = Integer.parseInt(replaceText.getText().toString());
                                makeReplaceEntry(row, qty);
                            } else {
                                makeReplaceEntry(row, 0);
                            }
                        }
                    }

                }
            });

            //Stock entry
            final EditText stockEntryView = ((CartViewHolder) view).stockValue;
            stockEntryView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = stockEntryView.getText().toString();
                    lastItem = stockEntryView;
                    lastItemType = "stock";
                    lastSelectedRow = row;
                    lastSelectedLayout = cartHolder;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            stockEntryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Empty text commits nothing. A 0 is sent only when a positive stock_qty was
                    // recorded before, so a row that never had stock does not get a zero entry.
                    // Any other value is committed and cached in stock_qty: 5 then 0 sends both, 0
                    // alone sends nothing.
                    if (!hasFocus) {
                        if (!stockEntryView.getText().toString().equals("")) {
                            int qty = Integer.parseInt(stockEntryView.getText().toString());
                            if (qty == 0) {
                                if (row.getInt("stock_qty") > 0) {
                                    makeStockEntry(row, qty);
                                    row.put("stock_qty", 0);
                                }
                            } else {
                                makeStockEntry(row, qty);
                                row.put("stock_qty", qty);
                            }
                        }
                    }
                }
            });


            //Reward
            final EditText rewardEntryView = ((CartViewHolder) view).rewardValue;
            rewardEntryView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = rewardEntryView.getText().toString();
                    lastItem = rewardEntryView;
                    lastItemType = "reward";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            rewardEntryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // A reward of 0 or empty text is never committed, so clearing the field
                        // does not change the recorded reward.
                        if (!rewardEntryView.getText().toString().equals("0") && !rewardEntryView.getText().toString().equals("")) {
                            int qty = Integer.parseInt(rewardEntryView.getText().toString());
                            makeRewardEntry(row, qty);
                        }
                    }
                }
            });


            // In edit mode the order type decides which single entry section is shown. Empty,
            // "none", the text "null" and "sale" all mean sale. This runs after the sample
            // visibility above and overrides it. An unknown type hides all four sections.
            if (order_edit_mode) {
                if (cart.order_type.equalsIgnoreCase("") || cart.order_type.equalsIgnoreCase("none") || cart.order_type.equalsIgnoreCase("null") || cart.order_type.equalsIgnoreCase("sale")) {
                    ((CartViewHolder) view).saleLayout.setVisibility(View.VISIBLE);
                    ((CartViewHolder) view).sampleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).returnLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).replaceLayout.setVisibility(View.GONE);
                } else {
                    //if there is some other type
                    ((CartViewHolder) view).saleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).sampleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).returnLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).replaceLayout.setVisibility(View.GONE);

                    if (cart.order_type.equalsIgnoreCase("replace")) {
                        ((CartViewHolder) view).replaceLayout.setVisibility(View.VISIBLE);
                    }

                    if (cart.order_type.equalsIgnoreCase("return")) {
                        ((CartViewHolder) view).returnLayout.setVisibility(View.VISIBLE);
                    }

                    if (cart.order_type.equalsIgnoreCase("sample")) {
                        ((CartViewHolder) view).sampleLayout.setVisibility(View.VISIBLE);
                    }
                }

            }

        }


        return view.itemView;
    }

    /**
     * Rebuilds the primary-order product list for the current supplier and customer. It applies
     * prices, schemes, MBQ limits, suggestions and reorder lines to each row, and fills the
     * category, variant and combo groups.
     */
    private List<OEDataRow> selectTerritoryProductInSequence() throws Exception {
        List<OEDataRow> list = new ArrayList<>();
        List<OEDataRow> template_list = new ArrayList<>();
        OEDataRow row;
        OEColumn col;
        boolean feature_primary_reorder = ModulesConfig.IsInstalled("feature_primary_reorder",getActivity());
        // Group maps and group references are reset so that repeated loads do not stack rows from
        // an earlier call.
        product_ids = "";
        variantGroups = new TreeMap<>();
        variantCategoryGroups = new TreeMap<>();
        groups = new TreeMap<>();
        AllGroup = null;
        customProds = null;
        smartcart = null;
        recommendedProds = null;
        favouriteProds = null;
        comboProducts = null;
        mbqProducts = new ArrayList<>();
        focusProducts = new ArrayList<>();
        prodRecommendationTemplates = new ArrayList<>();
        String group;
        String query;
        String order_join_query = "", order_column = "", column = "";
        ProductsDB product = new ProductsDB(mContext);
        String order_join_query_js = "", order_column_js = "", column_js = "";
        // The distributor and territory filters in order_join_query_js are only appended to the
        // territory query.
        if(supplier_id != 0){
            order_join_query_js = " and tp.distributor_id = " + supplier_id;
            if(ModulesConfig.IsInstalled("feature_primary_last_ordered_sku",getActivity())){
                // Joins one quantity per product from this supplier's non-cancelled primary
                // orders. Products never ordered get a null qty, which SQLite sorts after all
                // others under DESC.
                order_join_query=" left join (  select  sol.product_uom_qty as qty, sol.product_id  from primary_order_line sol   left join primary_order so on sol.order_id = so.id   where so.state != 'cancel' and so.partner_id = " + supplier_id + " group by sol.product_id  order by date_order desc  )A ON A.product_id = p.id ";
                order_column = " ,A.qty  desc ";
                column = ", (coalesce(A.qty, 0))  as order_count ";
            }
        }
        if(cart.supplier_territory_id != 0){
            order_join_query_js += " and tp.territory_id = " + cart.supplier_territory_id;
        }
        if(has_favourites){
            order_join_query += " left join product_favorites pf ON pf.product_id = p.id ";
            column += ", pf.is_primary_favorite ";
        }
        String gr_filter="";
        // The list's toString gives "[4, 7]", so stripping the brackets leaves "4, 7" for the IN
        // clause.
        if(dist_bg_list.size()>0){
            gr_filter= " and p.group_id in (" + dist_bg_list.toString().replace("[","").replace("]","") +") ";
        }
        try {

            if(!module_territory_products){
                // Non-territory variant: reads product_product directly and fills the
                // territory-only columns with constants (price 0, priority 0, distributor =
                // supplier_id), so the column list below can be shared by both queries.
                query = "select coalesce (T.category_scheme, 0) as category_scheme ,coalesce( S.product_scheme, 0) as product_scheme,coalesce( U.brand_scheme, 0) as brand_scheme ,coalesce(V.template_scheme,0) as template_scheme, 0 as territory_taxmaster_id, rpr.type as mbqType, rpr.config as mbqConfig, rpr.name as mbqName, rpr.mbq as mbqQty, rtr.type as tempMbqType, rtr.config as tempMbqConfig, rtr.name as recType, rtr.mbq as recQty,  p.*, p.custom as custom_product, 0 as t_mrp, 0 as priority, 0 as price, 0 as sequence,uom.factor_inv,uom.name as default_uom_name,0  as ordered_stock, " + supplier_id + " as distributor_id, CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom,  0 as avail_qty, 1 as territory_variant_count , pavg.name as group_name, pavv.name as variant_name " +column+ "  from product_product p                      LEFT JOIN product_uom as uom on uom.id = p.uom_id   LEFT JOIN product_mapping pm on p.id = pm.product_id and pm.outlet_id = " + customer_id + "  LEFT JOIN retailer_product_recommendation rpr on p.id = rpr.product_id and rpr.retailer_id = " + customer_id + "  LEFT JOIN retailer_product_recommendation rtr on p.product_tmpl_id = rtr.template_id and rtr.retailer_id = " + customer_id + " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by product_id) S on S.product_id = p.id  Left join (select category_id, count(id) as category_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by category_id) T on T.category_id = p.categ_id  Left join (select brand_id, count(id) as brand_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by brand_id) U on U.brand_id = p.brand_id  Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by template_id) V on V.template_id = p.product_tmpl_id " + order_join_query + "left join product_attribute_value pavg on p.group_attr_id = pavg.id left join product_attribute_value pavv on p.variant_attr_id = pavv.id  WHERE p.active = 'true' " +  gr_filter;
                query += " order by p.primary_focus_target DESC " + order_column;

            }else{
                // Territory variant: only products listed for both the supplier and the customer's
                // own distributor entry (the INTERSECT) are offered, further narrowed by the
                // distributor, territory and group filters built above.
                query = "select coalesce (T.category_scheme, 0) as category_scheme ,coalesce( S.product_scheme, 0) as product_scheme,coalesce( U.brand_scheme, 0) as brand_scheme ,coalesce(V.template_scheme,0) as template_scheme, tp.taxmaster_id as territory_taxmaster_id, rpr.type as mbqType, rpr.config as mbqConfig,rpr.name as mbqName, rpr.mbq as mbqQty, rtr.type as tempMbqType, rtr.config as tempMbqConfig, rtr.name as recType, rtr.mbq as recQty, p.*, p.custom as custom_product ,tp.mrp as t_mrp,tp.priority, tp.ptd as price, tp.sequence,uom.factor_inv,uom.name as default_uom_name,tp.ordered_stock, tp.distributor_id, CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom,  tp.total_quantity as avail_qty, 1 as territory_variant_count , pavg.name as group_name, pavv.name as variant_name " + column + "  from territory_product tp  INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true'                       LEFT OUTER JOIN res_distributor d on tp.distributor_id = d.id                      LEFT JOIN product_uom as uom on uom.id = p.uom_id   LEFT JOIN product_mapping pm on tp.product_id = pm.product_id and pm.outlet_id = " + customer_id + "  LEFT JOIN retailer_product_recommendation rpr on tp.product_id = rpr.product_id and rpr.retailer_id = " + customer_id + "  LEFT JOIN retailer_product_recommendation rtr on p.product_tmpl_id = rtr.template_id and rtr.retailer_id = " + customer_id + " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by product_id) S on S.product_id = p.id  Left join (select category_id, count(id) as category_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by category_id) T on T.category_id = p.categ_id  Left join (select brand_id, count(id) as brand_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by brand_id) U on U.brand_id = p.brand_id  Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by template_id) V on V.template_id = p.product_tmpl_id " + order_join_query + "left join product_attribute_value pavg on p.group_attr_id = pavg.id left join product_attribute_value pavv on p.variant_attr_id = pavv.id  WHERE tp.product_id in (  select product_id from territory_product where distributor_id =  " + supplier_id + " INTERSECT  select product_id from territory_product where distributor_id = " + customer_id + ")  " + order_join_query_js + gr_filter +" and p.active = 'true' ";
                // Sort keys in order: focus target, last ordered quantity when that join is
                // present, territory priority compared as a number rather than as text, then
                // territory sequence.
                query += " order by p.primary_focus_target DESC "+ order_column+ ", CAST(tp.priority AS FLOAT) DESC, tp.sequence";

            }
            Cursor cursor = db(getActivity()).RawQuery(query);
            // Every extra column added here must match an alias selected by both queries.
            // is_primary_favorite is added under the same has_favourites flag that adds it to the
            // SELECT.
            List<OEColumn> major = db(getActivity()).getModelColumns();
            major.addAll(db(getActivity()).getDefaultCols());
            major.add(new OEColumn("sequence", "Sequence", BaseFields.integer(0)));
            major.add(new OEColumn("priority", "Priority", BaseFields.integer(0)));
            major.add(new OEColumn("distributor_id", "distributor_id", BaseFields.integer(0)));
            major.add(new OEColumn("t_mrp", "t_mrp", BaseFields.numeric()));
            major.add(new OEColumn("price", "Territory Price", BaseFields.integer(0)));
            major.add(new OEColumn("avail_qty", "avail_qty", BaseFields.integer()));
            major.add(new OEColumn("category_scheme", "category_scheme", BaseFields.integer()));
            major.add(new OEColumn("product_scheme", "product_scheme", BaseFields.integer()));
            major.add(new OEColumn("template_scheme", "template_scheme", BaseFields.integer()));
            major.add(new OEColumn("brand_scheme", "brand_scheme", BaseFields.integer()));
            major.add(new OEColumn("factor_inv", "factor_inv", BaseFields.numeric()));
            major.add(new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(50)));
            major.add(new OEColumn("group_name", "group_name", BaseFields.varchar(100)));
            major.add(new OEColumn("variant_name", "variant_name", BaseFields.varchar(100)));
            major.add(new OEColumn("custom", "custom", BaseFields.bool(false)));
            major.add(new OEColumn("custom_product", "custom_product", BaseFields.bool(false)));
            major.add(new OEColumn("mbqConfig", "mbq config", BaseFields.text("")));
            major.add(new OEColumn("tempMbqType", "template mbq type", BaseFields.text("")));
            major.add(new OEColumn("tempMbqConfig", "template mbq config", BaseFields.text("")));
            major.add(new OEColumn("mbqType", "mbq type", BaseFields.varchar(20)));
            major.add(new OEColumn("mbqName", "mbq type", BaseFields.varchar(20)));
            major.add(new OEColumn("mbqQty", "mbq type", BaseFields.varchar(20)));
            major.add(new OEColumn("recQty", "recQty", BaseFields.integer()));
            major.add(new OEColumn("recType", "recType", BaseFields.varchar(20)));
            major.add(new OEColumn("ordered_stock", "avail_qty", BaseFields.integer()));
            major.add(new OEColumn("territory_variant_count", "territory_variant_count", BaseFields.integer(1)));
            if(has_favourites)
                major.add(new OEColumn("is_primary_favorite", "is_primary_favorite", BaseFields.bool(false)));
            major.add(new OEColumn("territory_taxmaster_id", "Taxmaster ID", BaseFields.integer()));
            boolean feature_primary_smart_cart = ModulesConfig.IsInstalled("feature_primary_smart_cart",getActivity());
            has_suggestions = ModulesConfig.IsInstalled("feature_primary_product_suggestion",getActivity());

            if (cursor.moveToFirst()) {
                do {
                    row = new OEDataRow();
                    for (OEColumn c : major) {
                        col = c;
                        row.put(col.getName(),
                                db(getActivity()).createRowData(col, cursor));
                    }
                    row.put("mss_timercheck",false);

                    if(row.hasField("custom") && row.getBoolean("custom"))
                        AddToExclusiveProds(row);
                    if(has_favourites && row.hasField("is_primary_favorite") && row.getBoolean("is_primary_favorite")) {
                        AddToFavourites(row);
                    }

                    // The territory price is the list price when territory products are on.
                    // Otherwise the product's own ptd is used if present.
                    if(module_territory_products && row.hasField("price")){
                        row.put("lst_price", row.getDouble("price"));
                    }else{
                        if(row.hasField("ptd"))
                            row.put("lst_price", row.getDouble("ptd"));
                    }



                    //For Pricelist Values
                    if(pricelistitems.size()>0){
                        MergePricelistValues(row);
                    }
                    //For Scheme Values
                    if(schemeProductRows.size()>0){
                        // Scheme prices override both the territory price and any pricelist value.
                        // Only the first scheme row for the product is used.
                        for(OEDataRow schemeProductRow:schemeProductRows){
                            if(schemeProductRow.hasField("product_id") && schemeProductRow.getInt("product_id").equals(row.getInt("id"))){
                                row.put("lst_price", schemeProductRow.getDouble("value"));
                                if(row.hasField("attribute_json")) {
                                    JSONObject obj = new JSONObject(row.getString("attribute_json"));
                                    if (obj.has("Unit Measure")) {
                                        // A scheme value is per unit measure, so it is scaled by
                                        // the pack size, e.g. Unit Measure 12 and value 5 give
                                        // lst_price 60.
                                        row.put("lst_price", obj.getDouble("Unit Measure") * schemeProductRow.getDouble("value"));
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Runs before the scheme count below, which reads attr_scheme.
                    fetchAttributeScheme(row);

                    if(feature_sale_scheme){
                        //used to check if there are any schemes available, for showing the scheme icon
                        row.put("schemesAvailable", row.getInt("attr_scheme")+row.getInt("category_scheme")+
                                row.getInt("product_scheme")+row.getInt("template_scheme")+row.getInt("brand_scheme"));
                    }

                    if(customerObj.hasField("tax_source")){
                        row.put("tax_source",customerObj.getDouble("tax_source"));
                    }

                    // A primary UOM with an id above zero replaces the product's default uom and
                    // its display name for this screen.
                    if(row.hasField("primary_uom_id")) {
                        if (row.getM2ORecord("primary_uom_id").getID() > 0) {
                            row.put("uom_id", row.getM2ORecord("primary_uom_id"));
                            row.put("default_uom_name", row.getM2ORecord("primary_uom_id").browse().getString("name"));
                        }
                    }


                    // the product's own mbq config takes precedence over the template one
                    if(row.hasField("mbqType") && row.hasField("mbqConfig")){
                        //for rec_mbq
                        JSONObject modObj = new JSONObject(row.getString("mbqConfig"));
                        if(row.getString("mbqType").equalsIgnoreCase("all")){
                            if(modObj.has("all")) {
                                row.put("lmax" , modObj.getJSONObject("all").getInt("lmax"));
                                row.put("lmin" , modObj.getJSONObject("all").getInt("lmin"));
                                row.put("sugg" , modObj.getJSONObject("all").getInt("sugg"));
                                row.put("umin" , modObj.getJSONObject("all").getInt("umin"));
                                row.put("umax" , modObj.getJSONObject("all").getInt("umax"));
                            }
                        }else if(row.getString("mbqType").equalsIgnoreCase("daywise")){
                            // Day keys are three letters and Thursday is "thr", so daywise configs
                            // must use that spelling. If the day's key is missing, no limits are
                            // set, but the row is still collected as an MBQ product.
                            String key = "";
                            Calendar calendar = Calendar.getInstance();
                            int dow = calendar.get(Calendar.DAY_OF_WEEK);
                            switch (dow) {
                                case Calendar.MONDAY:
                                    key = "mon";
                                    break;
                                case Calendar.TUESDAY:
                                    key = "tue";
                                    break;
                                case Calendar.WEDNESDAY:
                                    key = "wed";
                                    break;
                                case Calendar.THURSDAY:
                                    key = "thr";
                                    break;
                                case Calendar.FRIDAY:
                                    key = "fri";
                                    break;
                                case Calendar.SATURDAY:
                                    key = "sat";
                                    break;
                                case Calendar.SUNDAY:
                                    key = "sun";
                                    break;
                            }

                            if(modObj.has(key)) {
                                row.put("lmax" , modObj.getJSONObject(key).getInt("lmax"));
                                row.put("lmin" , modObj.getJSONObject(key).getInt("lmin"));
                                row.put("sugg" , modObj.getJSONObject(key).getInt("sugg"));
                                row.put("umin" , modObj.getJSONObject(key).getInt("umin"));
                                row.put("umax" , modObj.getJSONObject(key).getInt("umax"));
                            }
                        }
                        // Collected whenever both product MBQ fields exist, even if no limits were
                        // parsed.
                        mbqProducts.add(row);
                    }else if(row.hasField("tempMbqType")){
                        //for template_mbq
                        if(row.hasField("tempMbqConfig")){
                            JSONObject modObj = new JSONObject(row.getString("tempMbqConfig"));
                            if(row.getString("tempMbqType").equalsIgnoreCase("all")){
                                if(modObj.has("all")) {
                                    row.put("lmax" , modObj.getJSONObject("all").getInt("lmax"));
                                    row.put("lmin" , modObj.getJSONObject("all").getInt("lmin"));
                                    row.put("sugg" , modObj.getJSONObject("all").getInt("sugg"));
                                    row.put("umin" , modObj.getJSONObject("all").getInt("umin"));
                                    row.put("umax" , modObj.getJSONObject("all").getInt("umax"));
                                }
                            }else if(row.getString("tempMbqType").equalsIgnoreCase("daywise")){
                                String key = "";
                                Calendar calendar = Calendar.getInstance();
                                int dow = calendar.get(Calendar.DAY_OF_WEEK);
                                switch (dow) {
                                    case Calendar.MONDAY:
                                        key = "mon";
                                        break;
                                    case Calendar.TUESDAY:
                                        key = "tue";
                                        break;
                                    case Calendar.WEDNESDAY:
                                        key = "wed";
                                        break;
                                    case Calendar.THURSDAY:
                                        key = "thr";
                                        break;
                                    case Calendar.FRIDAY:
                                        key = "fri";
                                        break;
                                    case Calendar.SATURDAY:
                                        key = "sat";
                                        break;
                                    case Calendar.SUNDAY:
                                        key = "sun";
                                        break;
                                }

                                if(modObj.has(key)) {
                                    row.put("lmax" , modObj.getJSONObject(key).getInt("lmax"));
                                    row.put("lmin" , modObj.getJSONObject(key).getInt("lmin"));
                                    row.put("sugg" , modObj.getJSONObject(key).getInt("sugg"));
                                    row.put("umin" , modObj.getJSONObject(key).getInt("umin"));
                                    row.put("umax" , modObj.getJSONObject(key).getInt("umax"));
                                }
                            }
                            // Template MBQ rows are collected only when a template config is
                            // present.
                            mbqProducts.add(row);
                        }
                    }


                    if(feature_focus || feature_new_target) {
                        if (row.hasField("primary_focus_target") && row.getInt("primary_focus_target") > 0) {
                            focusProducts.add(row);
                        }
                    }

                    // sugg is filled by the MBQ parsing above, so that parsing must run first for
                    // MBQ suggestions to reach the smart cart.
                    if((row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) || (row.hasField("sugg") && row.getInt("sugg") > 0)) {
                        if(feature_primary_smart_cart){
                            AddToSmartCart(row);
                        }

                        if(has_suggestions && !ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)){
                            // Quantities are converted from base units to the product UOM, e.g.
                            // avail_qty 24 with factor_inv 12 gives 2.
                            float master_qty = MathHelper.roundFloat((float) (row.getDouble("avail_qty") / row.getDouble("factor_inv")));
                            float recommended_qty = 0,lst_price,field_qty;
                            int uom_id = 0;
                            if(row.hasField("qty_recommended")) {
                                recommended_qty = MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv")));
                            }
                            lst_price = row.getFloat("lst_price");

                            field_qty = 0;

                            uom_id = Integer.parseInt(row.getM2ORecord("uom_id").getValue());
                            if(!feature_disable_auto_sale) {
                                //update order line estimations
                                if((recommended_qty != master_qty) && (master_qty>recommended_qty) && recommended_qty > 0){
                                    field_qty = recommended_qty;
                                    // An empty string from the stock check means the line may be
                                    // added. sale_val is only written when the line was actually
                                    // added.
                                    if(PerformStockCheck("normal",(int)field_qty,row,current_selected_uom_id).isEmpty()) {
                                        AddItemtoCart("normal", row, lst_price, uom_id, (int) field_qty, 0f, 0, 0, foc_product_id, 0, row.getString("default_uom_name"), 0f);
                                        row.put("sale_val",recommended_qty);
                                    }
                                }
                                else if(master_qty > recommended_qty){
                                    row.put("sale_val",0);
                                }
                                else if(master_qty > 0){
                                    field_qty = master_qty;
                                    if(PerformStockCheck("normal",(int)field_qty,row,current_selected_uom_id).isEmpty()) {
                                        AddItemtoCart("normal", row, lst_price, uom_id, (int) field_qty, 0f, 0, 0, foc_product_id, 0, row.getString("default_uom_name"), 0f);
                                        row.put("sale_val",field_qty);
                                    }
                                }else{
                                    row.put("sale_val",0);
                                }
                            }else{
                                row.put("sale_val",0);
                            }
                        }
                    }else{
                        row.put("sale_val",0);
                    }
                    // Reorder runs after the suggestions, so a matching line from the previous
                    // order overwrites sale_val and lst_price. That line is added with its own uom
                    // and quantity.
                    if(feature_primary_reorder && bundle.containsKey("existing_order")){
                        JSONArray new_obj = new JSONArray(bundle.getString("existing_order"));
                        JSONObject obj = null;
                        if(new_obj.length()>0){
                            for(int i =0;i<new_obj.length();i++) {
                                obj = new_obj.getJSONObject(i);
                                // Only the first line of the previous order for this product is
                                // applied.
                                if (obj.getInt("product_id") == row.getInt("id")){
                                    if(obj.has("qty") && obj.getInt("qty") > 0 && PerformStockCheck("normal",obj.getInt("qty"),row,current_selected_uom_id).isEmpty()) {
                                        if (obj.has("discount") && obj.getDouble("discount") > 0) {
                                            row.put("discount", obj.getDouble("discount"));
                                        }

                                        row.put("sale_val", obj.getInt("qty"));
                                        row.put("lst_price", obj.getDouble("lst_price"));
                                        if(obj.has("others")) {
                                            JSONObject jsonObject = new JSONObject(obj.getString("others"));
                                            if (jsonObject.has("cardRate") && jsonObject.has("updatedCardRate")) {
                                                // updatedCardRate is kept as the reduction from the
                                                // card rate, e.g. cardRate 100 and updatedCardRate
                                                // 90 store 10.
                                                row.put("updatedCardRate", (jsonObject.getDouble("cardRate") - jsonObject.getDouble("updatedCardRate")));
                                                row.put("cardRate", jsonObject.getDouble("cardRate"));
                                            }
                                        }
                                        AddItemtoCart("normal", row, row.getFloat("lst_price"), obj.getInt("uom"), obj.getInt("qty"), 0f, 0, 0, foc_product_id, 0, row.getString("default_uom_name"), 0f);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // In edit mode the card rate reduction is copied from the first cart line of
                    // this product that has "others", using the same difference as above.
                    if(order_edit_mode){
                        for (OEDataRow r : cart.cartItemList) {
                            if (r.hasField("others")) {
                                JSONObject jsonObject = r.getJSON("others");
                                if(r.getInt("product_id").equals(row.getInt("id"))) {
                                    if (jsonObject.has("cardRate") && jsonObject.has("updatedCardRate")) {
                                        row.put("updatedCardRate", (jsonObject.getDouble("cardRate") - jsonObject.getDouble("updatedCardRate")));
                                        row.put("cardRate", jsonObject.getDouble("cardRate"));
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // The other quantity fields always start at zero for every row.
                    row.put("stock_val", 0);
                    row.put("return_val", 0);
                    row.put("sample_val", 0);
                    row.put("replace_val", 0);
                    row.put("reward_val", 0);
                    // Hidden rows are kept out of the category groups, the returned list, the
                    // variant groups and product_ids.
                    if((!row.getBoolean("hide"))) {
                        try {
                            if (!groups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                                // The group column is resolved once and reused for every later
                                // row, including the variant grouping below.
                                if (GroupColumn == null)
                                    GroupColumn = product.getModelColumn(GetGroupKey());
                                // Rows whose category cannot be browsed are left out of the
                                // category groups but still reach the list and variant groups.
                                if(row.getM2ORecord("categ_id").browse() != null) {
                                    group = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                                    groups.put(row.getM2ORecord("categ_id").getValue(), new OEGroup(row.getString("categ_id"), group));
                                    groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                                }
                            } else {
                                groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(!row.hasField("hide"))
                        list.add(row);
                    else if(!row.getBoolean("hide")){
                        list.add(row);
                    }


                    // Variant groups are keyed by template id. The first visible row of a template
                    // becomes the template group and is the only one added to its category group.
                    if(!row.getBoolean("hide")) {
                        if (variantGroups.containsKey(row.getM2ORecord("product_tmpl_id").getValue())) {
                            variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows().add(row);
                            if(row.hasField("recType") && has_suggestions){
                                variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).setAttribute("recType",true);
                            }else if(row.hasField("mbqName") && !row.getString("mbqName").equalsIgnoreCase("")){
                                variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).setAttribute("recType",true);
                                variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).setAttribute("mode","product");
                            }
                        } else {
                            List<OEDataRow> childRows = new ArrayList<>();
                            childRows.add(row);

                            group = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                            OEGroup new_group = new OEGroup(row.getM2ORecord("categ_id").getValue(), group);
                            new_group.set_childRows(childRows);
                            variantGroups.put(row.getM2ORecord("product_tmpl_id").getValue(), new_group);

                            if (variantCategoryGroups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                                if (row.hasField("recType") && has_suggestions) {
                                    new_group.setAttribute("recType", true);
                                }else if(row.hasField("mbqName") && !row.getString("mbqName").equalsIgnoreCase("")){
                                    new_group.setAttribute("recType",true);
                                    new_group.setAttribute("mode","product");
                                }else{
                                    new_group.setAttribute("recType", false);
                                }
                                variantCategoryGroups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                            } else {

                                List<OEDataRow> new_list = new ArrayList<>();
                                new_list.add(row);
                                OEGroup new_c_group = new OEGroup(row.getM2ORecord("categ_id").getValue(), group);
                                new_c_group.set_childRows(new_list);
                                // recType is set on the template group in both branches. The
                                // category group gets no attribute.
                                if (row.hasField("recType") && has_suggestions) {
                                    new_group.setAttribute("recType", true);
                                }else if(row.hasField("mbqName") && !row.getString("mbqName").equalsIgnoreCase("")){
                                    new_group.setAttribute("recType",true);
                                    new_group.setAttribute("mode","product");
                                }else {
                                    new_group.setAttribute("recType", false);
                                }

                                variantCategoryGroups.put(row.getM2ORecord("categ_id").getValue(), new_c_group);
                            }

                        }
                        // Comma-separated ids of visible products, e.g. "12,15,19".
                        if(!row.getBoolean("hide")){
                            if(product_ids.equalsIgnoreCase(""))
                                product_ids+= row.getInt("id");
                            else
                                product_ids+= "," + row.getInt("id");
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        List<OEDataRow> t_list = new ArrayList<>();

        // In grouped mode each template is represented by its first row, marked with
        // territory_variant_count 2. Recommended templates are listed before the rest.
        if(groupVariants){

            for(Map.Entry<String,OEGroup> entry:variantGroups.entrySet()){
                OEDataRow data = variantGroups.get(entry.getKey()).get_childRows().get(0);
                data.put("territory_variant_count",2);
                if(has_suggestions && (Boolean) variantGroups.get(entry.getKey()).getAttribute("recType")){
                    AddToRecommeded(data);
                    prodRecommendationTemplates.add(data);
                }else {
                    t_list.add(data);
                }
            }
        }
        List<OEDataRow> productList = new ArrayList<>();
        productList.addAll(prodRecommendationTemplates);
        productList.addAll(t_list);

        // The cart always receives the flat list of visible rows, even in grouped mode.
        allitemslist = list;
        cart.territoryProductList = list;

        List<Integer> primary_combo = new ArrayList<>();
        OEDataRow temp_row;
        // One combo entry per and_combo scheme with product criteria, even when several criteria
        // rows share a scheme id. Its criteria rows are cached by scheme id.
        for(OEDataRow a_row:schemesAvailable){
            if(a_row.hasField("criteria_mode")){
                if(a_row.getString("criteria_mode").equalsIgnoreCase("and_combo") && a_row.hasField("criteria_type") && a_row.getString("criteria_type").equalsIgnoreCase("product") && (!primary_combo.contains(a_row.getInt("scheme_id")))){
                    primary_combo.add(a_row.getInt("scheme_id"));
                    temp_row = new OEDataRow();
                    temp_row.put("scheme_id", a_row.getInt("scheme_id"));
                    SaleSchemeDB psdb = new SaleSchemeDB(mContext);
                    OEDataRow rw = psdb.select(a_row.getInt("scheme_id").intValue());
                    temp_row.put("desc",SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, rw, "product",0,""));
                    temp_row.put("qty",0);
                    temp_row.put("name",a_row.getString("name"));
                    temp_row.put("combo_scheme", true);
                    AddToComboSchemes(temp_row);

                    SchemeProductMappingDB db = new SchemeProductMappingDB(mContext);
                    List<OEDataRow> mili_criteria = db.selectRaw("scheme_id = " + a_row.getInt("scheme_id"));

                    schemeCriteriaRows.put(a_row.getInt("scheme_id"), mili_criteria);
                }
            }
        }

        List<OEDataRow> user_combo_list = new ArrayList<>();
        List<OEDataRow> user_combo_list_g = new ArrayList<>();
        List<OEDataRow> user_combo_list_o = new ArrayList<>();

        // User combos are global favourites followed by this outlet's favourites, each starting at
        // quantity 0.
        UserProductFavoritesDB db = new UserProductFavoritesDB(mContext);
        user_combo_list_g = db.selectRaw("type = 'p_global_fav' and active = 'true'");
        user_combo_list_o = db.selectRaw("type = 'p_outlet_fav' and active = 'true' and partner_id = " + customer_id);

        user_combo_list.addAll(user_combo_list_g);
        user_combo_list.addAll(user_combo_list_o);

        for(OEDataRow a_row:user_combo_list){
            a_row.put("qty",0);
            a_row.put("user_combo",true);
            AddToComboSchemes(a_row);
        }
        // Returns the flat list, or the template representatives in grouped mode, and registers
        // the same rows in the All group.
        if(!groupVariants){
            AddtoAllGroup(list);
            allitemslist = list;
            return list;
        }else {
            AddtoAllGroup(productList);
            allitemslist = productList;
            return productList;
        }
    }

    /**
     * Appends on every call with no de-duplication. Nothing is added unless ShowAllDataSection is
     * set.
     */
    private void AddtoAllGroup(List<OEDataRow> allProds) {
        if (ShowAllDataSection) {
            if (AllGroup == null) {
                AllGroup = new OEGroup("default_all_collection_group", "ALL");
            }
            AllGroup.get_childRows().addAll(allProds);
        }
    }

    /**
     * Each group below stays null until its first product arrives, so an empty category produces
     * no group. Products keep insertion order, and duplicates are not filtered.
     */
    private void AddToRecommeded(OEDataRow product) {
        if (recommendedProds == null) {
            recommendedProds = new OEGroup("ai_recommended", "Recommended");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            recommendedProds.set_childRows(list);
        }
        recommendedProds.get_childRows().add(product);
    }

    private void AddToComboSchemes(OEDataRow product) {
        if (comboProducts == null) {
            comboProducts = new OEGroup("combo_schemes", "Combo");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            comboProducts.set_childRows(list);
        }
        comboProducts.get_childRows().add(product);
    }

    private void AddToExclusiveProds(OEDataRow product) {
        if (customProds == null) {
            customProds = new OEGroup("custom_outlet_product", "Exclusive");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            customProds.set_childRows(list);
        }
        customProds.get_childRows().add(product);
    }

    private void AddToFavourites(OEDataRow product) {
        if (favouriteProds == null) {
            favouriteProds = new OEGroup("favourite_product", "Favourites");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            favouriteProds.set_childRows(list);
        }
        favouriteProds.get_childRows().add(product);
    }

    private void AddToSmartCart(OEDataRow product) {
        if (smartcart == null) {
            smartcart = new OEGroup("ai_smart_cart", "Smart Cart");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            smartcart.set_childRows(list);
        }
        smartcart.get_childRows().add(product);
    }

    // Lowers the product's scheme counters for every scheme that lists it as excluded.
    private void removeExcludedScheme(OEDataRow product) throws JSONException {
        for (OEDataRow scheme : schemesAvailable) {
            if (scheme.hasField("config_json")) {
                JSONObject config = scheme.getJSON("config_json");
                if (config != null && config.has("excl_prod")) {
                    JSONArray excl_prods = config.getJSONArray("excl_prod");
                    if (excl_prods != null) {
                        for (int i = 0; i < excl_prods.length(); i++) {
                            // A non-integer entry in excl_prod, or a product without an int id,
                            // throws JSONException to the caller.
                            if (excl_prods.getInt(i) == product.getInt("id")) {
                                if (product.hasField("schemesAvailable") && product.getInt("schemesAvailable") > 0) {
                                    product.put("schemesAvailable", product.getInt("schemesAvailable") - 1);
                                }
                                // Only the counter for the scheme's criteria_type is lowered,
                                // matched case-insensitively. Any other type lowers only
                                // schemesAvailable.
                                if (scheme.hasField("criteria_type")) {
                                    if (scheme.getString("criteria_type").equalsIgnoreCase("category")) {
                                        if (product.hasField("category_scheme") && product.getInt("category_scheme") > 0) {
                                            product.put("category_scheme", product.getInt("category_scheme") - 1);
                                        }
                                    } else if (scheme.getString("criteria_type").equalsIgnoreCase("product")) {
                                        if (product.hasField("product_scheme") && product.getInt("product_scheme") > 0) {
                                            product.put("product_scheme", product.getInt("product_scheme") - 1);
                                        }
                                    } else if (scheme.getString("criteria_type").equalsIgnoreCase("brand")) {
                                        if (product.hasField("brand_scheme") && product.getInt("brand_scheme") > 0) {
                                            product.put("brand_scheme", product.getInt("brand_scheme") - 1);
                                        }
                                    } else if (scheme.getString("criteria_type").equalsIgnoreCase("template")) {
                                        if (product.hasField("template_scheme") && product.getInt("template_scheme") > 0) {
                                            product.put("template_scheme", product.getInt("template_scheme") - 1);
                                        }
                                    } else if (scheme.getString("criteria_type").equalsIgnoreCase("attribute")) {
                                        if (product.hasField("attr_scheme") && product.getInt("attr_scheme") > 0) {
                                            product.put("attr_scheme", product.getInt("attr_scheme") - 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void fetchAttributeScheme(OEDataRow product) {
        // The attribute count restarts at zero on every call, but schemesAvailable is not reset,
        // so matches are added on top of counts from other criteria types.
        product.put("attr_scheme", 0);
        if (product.hasField("attribute_json")) {
            JSONObject productAttributes = product.getJSON("attribute_json");
            for (OEDataRow schemeData : schemesAvailable) {
                if (schemeData.getString("criteria_type").equalsIgnoreCase("attribute")) {
                    try {
                        JSONObject attribute_json = new JSONObject();
                        if (schemeData.hasField("criteria_config_json")) {
                            attribute_json = schemeData.getJSON("criteria_config_json").getJSONObject("attribute");
                        }

                        if (attribute_json != null) {
                            Iterator<String> attr_key_itrtr = attribute_json.keys();
                            String schemeKey = "";
                            String schemeValue = "";
                            // only the last key of the scheme's attribute config is used
                            while (attr_key_itrtr.hasNext()) {
                                schemeKey = attr_key_itrtr.next();
                            }
                            if (!schemeKey.equalsIgnoreCase("")) {
                                schemeValue = attribute_json.getString(schemeKey);
                            }

                            // Values compare case-insensitively, so a product value "Red" matches
                            // a scheme value "red".
                            if (productAttributes.has(schemeKey)) {
                                if (productAttributes.getString(schemeKey).equalsIgnoreCase(schemeValue)) {
                                    // Each matching scheme overwrites these three fields, so the
                                    // last match in schemesAvailable wins. For example, two
                                    // matching attribute schemes give attr_scheme 2, raise
                                    // schemesAvailable by 2, and leave attr_scheme_id set to the
                                    // second scheme.
                                    product.put("scheme_attr_key", schemeKey);
                                    product.put("scheme_attr_value", schemeValue);
                                    product.put("attr_scheme_id", schemeData.getInt("scheme_id"));
                                    if (product.hasField("attr_scheme")) {
                                        product.put("attr_scheme", product.getInt("attr_scheme") + 1);
                                    } else {
                                        product.put("attr_scheme", 1);
                                    }
                                    if (product.hasField("schemesAvailable")) {
                                        product.put("schemesAvailable", product.getInt("schemesAvailable") + 1);
                                    } else {
                                        product.put("schemesAvailable", 1);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed attribute config stops the whole pass instead of skipping
                        // that scheme.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Fills both the quick (quick*) and the normal (normal*) views of one holder from the same
     * row, so price, stock and MRP rules must stay alike in both halves.
     */
    private void renderProductView(OEDataRow row, CartViewHolder holder) {

        holder.quickProductCode.setText(row.getString("default_code"));
        holder.quickProductName.setText(row.getString("name"));

        holder.quickPriority.setVisibility(View.GONE);
        // Any positive priority shows a star: 1 and 2 pick their own icon, and anything else above
        // zero, such as 2.5 or 7, gets the three-star icon. The view is hidden first so a missing,
        // zero or negative priority never keeps a star set earlier on this holder.
        if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
            holder.quickPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1)
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_1);
            else if (row.getFloat("priority") == 2)
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_2);
            else
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_3);
        }

        //supplier stk
        if (row.hasField("avail_qty") && row.getInt("avail_qty")>0 ) {
            // Stock is shown in the row's unit by dividing by factor_inv, e.g. avail_qty 24 with
            // factor_inv 12 shows 2.
            holder.supplierStock.setText(""+MathHelper.roundFloat((float) (row.getDouble("avail_qty") / row.getDouble("factor_inv"))));
            holder.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            holder.supStockText.setVisibility(View.VISIBLE);
            holder.outOfStockLayout.setVisibility(View.GONE);
            holder.supplierStockLayout.setVisibility(View.VISIBLE);


        } else {
            // With stock restriction on, zero or negative stock shows the out-of-stock layout;
            // INVISIBLE keeps the stock layout's space so the row does not shift. Without
            // restriction the quantity is shown even when it is zero or below.
            if(feature_stock_restrict) {
                holder.supplierStockLayout.setVisibility(View.INVISIBLE);
                holder.outOfStockLayout.setVisibility(View.VISIBLE);
            } else {
                holder.supplierStock.setText(""+MathHelper.roundFloat((float) (row.getDouble("avail_qty") / row.getDouble("factor_inv"))));
                holder.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                holder.supStockText.setVisibility(View.VISIBLE);
                holder.outOfStockLayout.setVisibility(View.GONE);
                holder.supplierStockLayout.setVisibility(View.VISIBLE);
            }
        }

        //mrp
        if (displayMRP) {
            // t_mrp takes precedence over mrp, and only a positive value is shown.
            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                holder.mrpPrice.setVisibility(View.VISIBLE);
                holder.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"),2).toString());
            } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                holder.mrpPrice.setVisibility(View.VISIBLE);
                holder.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"),2).toString());
            } else holder.mrpPrice.setVisibility(View.GONE);
        } else holder.mrpPrice.setVisibility(View.GONE);

        // fixed_cost is added to both the struck-through list price and the discounted price.
        double fixedPrice = 0.0;
        //for fixed price
        if (row.hasField("fixed_cost")) {
            fixedPrice = row.getDouble("fixed_cost");
        }
        //price with discount

        if (row.hasField("extra_margin")){
            if (row.getDouble("extra_margin")>0 ) {
                holder.beforeDiscountPrice.setVisibility(View.VISIBLE);
                holder.beforeDiscountPrice.setPaintFlags(holder.beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                holder.beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));

                double priceDue;
                // extra_margin is a percentage off lst_price, e.g. lst_price 200, extra_margin 10,
                // fixed_cost 5 shows 205 struck through and 185 as the price.
                priceDue = row.getDouble("lst_price") - (row.getDouble("lst_price") * (row.getDouble("extra_margin")) / 100);
                holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(priceDue + fixedPrice, 2));

            } else {
                holder.beforeDiscountPrice.setVisibility(View.GONE);
                holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));
            }

        } else {
            holder.beforeDiscountPrice.setVisibility(View.GONE);
            holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));
        }

        //product image
        ProductsDB.DisplayImage(getActivity(), holder.normal_cart_image, row);

        holder.normal_cart_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Carries the same MRP precedence as the row text; when neither MRP field is
                // positive, "0.0" is sent as a string.
                Bundle bundle = new Bundle();
                bundle.putInt("product_id", row.getInt("id"));
                if(row.hasField("extra_margin")) {
                    bundle.putDouble("extra_margin",row.getDouble("extra_margin"));
                }
                if (row.hasField("t_mrp")  && row.getDouble("t_mrp")> 0) {
                    bundle.putString("mrp", "" + row.getDouble("t_mrp"));
                } else if (row.hasField("mrp")  && row.getDouble("mrp")> 0) {
                    bundle.putString("mrp", "" + row.getDouble("mrp"));
                } else
                    bundle.putString("mrp", "" + 0.0);


                // A failure while opening the catalog popup is only printed, so the tap does
                // nothing visible.
                try {
                    showCatalogPopup(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });



        //retailer Stk
        if (feature_retailer_stock) {
            holder.retailerStock.setVisibility(View.VISIBLE);
            // A missing or non-positive retailer stock is shown as 0.
            if (row.hasField("stock_qty")  && row.getInt("stock_qty")>0) {
                holder.retailerStockValue.setText(""+row.getInt("stock_qty").toString());
            } else {
                holder.retailerStockValue.setText("0");
            }
        } else {
            holder.retailerStock.setVisibility(View.INVISIBLE);
        }
        //sugg
        if(feature_secondary_suggested_order) {
            // The secondary suggested order takes precedence over product suggestions in the quick
            // view; both are divided by factor_inv like stock.
            if (row.hasField("sugg") && row.getInt("sugg")>0 ) {
                holder.suggestedLayout.setVisibility(View.VISIBLE);
                holder.suggestedSale.setText(""+MathHelper.roundFloat((float)(row.getDouble("sugg")/row.getDouble("factor_inv"))));

            } else {
                holder.suggestedLayout.setVisibility(View.INVISIBLE);
            }
        } else if(feature_product_suggestion){

            if (row.hasField("qty_recommended") && row.getInt("qty_recommended")>0 ) {
                holder.suggestedLayout.setVisibility(View.VISIBLE);
                holder.suggestedSale.setText(""+MathHelper.roundFloat((float)(row.getDouble("qty_recommended")/row.getDouble("factor_inv"))));

            } else {
                holder.suggestedLayout.setVisibility(View.INVISIBLE);
            }
        } else holder.suggestedLayout.setVisibility(View.INVISIBLE);
        //targets
        if (feature_focus || feature_new_target) {
            if (row.hasField("primary_focus_target") && row.getFloat("primary_focus_target")>0) {
                holder.achievedValue.setText("" + MathHelper.roundFloat(row.getFloat("primary_focus_achieved")));
                holder.targetValue.setText("" + MathHelper.roundFloat(row.getFloat("primary_focus_target")));

                int acheivedPer = row.getInt("primary_focus_achieved") / row.getInt("primary_focus_target");


            }
            else {
                holder.targetValue.setVisibility(View.GONE);
                holder.achievedValue.setVisibility(View.GONE);
                holder.achievedText.setVisibility(View.GONE);
                holder.targetText.setVisibility(View.GONE);
                holder.acheivedProgress.setVisibility(View.GONE);
            }

        } else {
            holder.targetValue.setVisibility(View.GONE);
            holder.achievedValue.setVisibility(View.GONE);
            holder.achievedText.setVisibility(View.GONE);
            holder.targetText.setVisibility(View.GONE);
            holder.acheivedProgress.setVisibility(View.GONE);
        }

        // Allowed actions come from the customer's partner sequence when exactly one row exists
        // for that customer, otherwise from the first application row. When neither gives
        // allowed_actions, return and replace are both hidden.
        if (feature_retailer_sale_options) {
            try {
                PartnerSequenceDB partnerSequenceDB = new PartnerSequenceDB(mContext);
                List<OEDataRow> partnerSequenceList = partnerSequenceDB.selectRaw("partner_id = " + customer_id);
                ApplicationDB applicationDB = new ApplicationDB(mContext);
                List<OEDataRow> apps = applicationDB.select();

                if(partnerSequenceList.size() == 1 && partnerSequenceList.get(0).hasField("allowed_actions")) {
                    String act = partnerSequenceList.get(0).getString("allowed_actions");
                    if(act != null || act.length() >0) {
                        // A plain substring match, so any action text containing "return" or
                        // "replace" turns that section on.
                        if(act.contains("return")) {
                            holder.returnLayout.setVisibility(View.VISIBLE);
                            holder.normalReturnValue.setVisibility(View.VISIBLE);
                        } else {
                            holder.returnLayout.setVisibility(View.GONE);
                            holder.normalReturnValue.setVisibility(View.GONE);
                        }

                        if(act.contains("replace")){
                            holder.replaceLayout.setVisibility(View.VISIBLE);
                            holder.normalReplaceValue.setVisibility(View.VISIBLE);
                        }else {
                            holder.replaceLayout.setVisibility(View.GONE);
                            holder.normalReplaceValue.setVisibility(View.GONE);
                        }
                    }

                }else if(apps == null || apps.size() <= 0 || !apps.get(0).hasField("allowed_actions")) {
                    holder.returnLayout.setVisibility(View.GONE);
                    holder.replaceLayout.setVisibility(View.GONE);
                    holder.normalReturnValue.setVisibility(View.GONE);
                    holder.normalReplaceValue.setVisibility(View.GONE);
                } else {
                    String act = apps.get(0).getString("allowed_actions");
                    if(act.contains("return")) {
                        holder.returnLayout.setVisibility(View.VISIBLE);
                        holder.normalReturnValue.setVisibility(View.VISIBLE);
                    } else {
                        holder.returnLayout.setVisibility(View.GONE);
                        holder.normalReturnValue.setVisibility(View.GONE);
                    }

                    if(act.contains("replace")){
                        holder.replaceLayout.setVisibility(View.VISIBLE);
                        holder.normalReplaceValue.setVisibility(View.VISIBLE);
                    }else {
                        holder.replaceLayout.setVisibility(View.GONE);
                        holder.normalReplaceValue.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (featureReturn) {
                holder.returnLayout.setVisibility(View.VISIBLE);
                holder.normalReturnValue.setVisibility(View.VISIBLE);
            } else {
                holder.returnLayout.setVisibility(View.GONE);
                holder.normalReturnValue.setVisibility(View.GONE);
            }

            // The replace value label follows featureReplace alone, but the quick replace layout
            // also needs feature_show_replace_quickcart.
            if (featureReplace) {
                holder.normalReplaceValue.setVisibility(View.VISIBLE);
                if(feature_show_replace_quickcart) {
                    holder.replaceLayout.setVisibility(View.VISIBLE);
                } else holder.replaceLayout.setVisibility(View.GONE);
            } else {
                holder.replaceLayout.setVisibility(View.GONE);
                holder.normalReplaceValue.setVisibility(View.GONE);
            }
        }

        // With feature_print_product_name installed, the name is "code-name" (no spaces) when
        // feature_print_product_code is also installed, or the name alone otherwise. Without it,
        // the name is "code - name". A row with no name shows "code - N/A".
        String pname = "N/A";
        String pcode = row.getString("default_code");

        if (row.hasField("name")) {
            if (ModulesConfig.IsInstalled("feature_print_product_name", mContext))
                if (ModulesConfig.IsInstalled("feature_print_product_code", mContext))
                    pname = pcode + "-" + row.getString("name");
                else
                    pname = row.getString("name");
            else
                pname = pcode + " - " + row.getString("name");
        } else {
            pname = pcode + " - " + pname;
        }
        holder.normalProductName.setText(pname);
        holder.normalPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
            holder.normalPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1)
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_1);
            else if (row.getFloat("priority") == 2)
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_2);
            else
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_3);
        }

        //supplier stk
        if (row.hasField("avail_qty") && row.getInt("avail_qty")>0 ) {
            // The normal view rounds stock through roundConfig on a string, unlike the quick view,
            // which uses roundFloat.
            holder.normalSupplierStock.setText(""+MathHelper.roundConfig("" + (row.getDouble("avail_qty") / row.getDouble("factor_inv"))));
            holder.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            holder.normalSupStockText.setVisibility(View.VISIBLE);
            holder.normalOutOfStockLayout.setVisibility(View.GONE);
            holder.normalSupplierStockLayout.setVisibility(View.VISIBLE);


        } else {
            if(feature_stock_restrict) {
                holder.normalSupplierStockLayout.setVisibility(View.INVISIBLE);
                holder.normalOutOfStockLayout.setVisibility(View.VISIBLE);
            } else {
                holder.normalSupplierStock.setText(""+MathHelper.roundConfig(""+ (row.getDouble("avail_qty") / row.getDouble("factor_inv"))));
                holder.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                holder.normalSupStockText.setVisibility(View.VISIBLE);
                holder.normalOutOfStockLayout.setVisibility(View.GONE);
                holder.normalSupplierStockLayout.setVisibility(View.VISIBLE);
            }
        }

        //mrp
        if (displayMRP) {
            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                holder.normalMrpPrice.setVisibility(View.VISIBLE);
                holder.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"),2).toString());
            } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                holder.normalMrpPrice.setVisibility(View.VISIBLE);
                holder.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"),2).toString());
            } else holder.normalMrpPrice.setVisibility(View.GONE);
        } else holder.normalMrpPrice.setVisibility(View.GONE);

        //for fixed price
        fixedPrice = 0.0;
        if (row.hasField("fixed_cost")) {
            fixedPrice = row.getDouble("fixed_cost");
        }
        //price with discount
        if (row.hasField("extra_margin")){
            if (row.getDouble("extra_margin")>0 ) {
                holder.normalBeforeDiscountPrice.setVisibility(View.VISIBLE);
                holder.normalBeforeDiscountPrice.setPaintFlags(holder.normalBeforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                holder.normalBeforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));

                double priceDue;
                priceDue = row.getDouble("lst_price") - (row.getDouble("lst_price") * (row.getDouble("extra_margin")) / 100);

                holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(priceDue + fixedPrice, 2));

            } else {
                holder.normalBeforeDiscountPrice.setVisibility(View.GONE);
                holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));
            }

        } else {
            holder.normalBeforeDiscountPrice.setVisibility(View.GONE);
            holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedPrice, 2));
        }


        if(feature_focus || feature_new_target) {
            if (row.hasField("primary_focus_target") && row.getFloat("primary_focus_target")>0) {
                holder.normalAchievedValue.setText("" + MathHelper.roundFloat(row.getFloat("primary_focus_achieved")));
                holder.normalTargetValue.setText("" + MathHelper.roundFloat(row.getFloat("primary_focus_target")));
                // Integer division happens before the multiply by 100, so e.g. achieved 7 of
                // target 10 gives 0, and 15 of 10 gives 100. The cap keeps the progress at 100 at
                // most.
                int acheivedPer = row.getInt("primary_focus_achieved") / row.getInt("primary_focus_target");
                acheivedPer = acheivedPer * 100;
                if(acheivedPer > 100) acheivedPer=100;
                holder.normalAcheivedProgress.setProgress(acheivedPer);
            } else {
                holder.normalTargetValue.setVisibility(View.GONE);
                holder.normalAchievedValue.setVisibility(View.GONE);
                holder.normalAchievedText.setVisibility(View.GONE);
                holder.normalTargetText.setVisibility(View.GONE);
                holder.normalAcheivedProgress.setVisibility(View.GONE);
            }
        } else {
            holder.normalTargetValue.setVisibility(View.GONE);
            holder.normalAchievedValue.setVisibility(View.GONE);
            holder.normalAchievedText.setVisibility(View.GONE);
            holder.normalTargetText.setVisibility(View.GONE);
            holder.normalAcheivedProgress.setVisibility(View.GONE);
        }

        //suggested sale
        if (has_suggestions) {
            if (row.hasField("sugg") && row.getInt("sugg")>0 ) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText(""+MathHelper.roundFloat((float)(row.getDouble("sugg")/row.getDouble("factor_inv"))));
            } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended")>0 ) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText(""+MathHelper.roundFloat((float)(row.getDouble("qty_recommended")/row.getDouble("factor_inv"))));
            } else {
                holder.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else if (feature_product_suggestion){
            if (row.hasField("qty_recommended") && row.getInt("qty_recommended")>0 ) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText(""+MathHelper.roundFloat((float)(row.getDouble("qty_recommended")/row.getDouble("factor_inv"))));
            } else {
                holder.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else
            holder.normalSuggValue.setVisibility(View.INVISIBLE);

        //UOM
        holder.normalUOM.setText(" /"+row.getString("default_uom_name"));

        //RETURN REPLACE VALUES
        holder.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));
        // Return, replace and sample counts are shown as plain integers with no unit conversion.
        holder.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));
        holder.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));
    }

    /**
     * Shows the variants of one product in a full-screen popup. Only one such popup may be open at
     * a time; popupShown is cleared only by the confirm button or by the dismiss listener.
     */
    private void showVariantsPopup(String title,
                                   List<OEDataRow> variants) {
        if(popupShown) {
            // A second call while the flag is set only shows this toast and returns, so a flag
            // left set blocks every later popup.
            Toast.makeText(mContext,"Oops!! Kindly exit and restart the application!!!",Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The popup's own view, kept in a local: the fragment's mView stays its root view.
        View mView = inflater.inflate(R.layout.variant_list_popup,null);

        RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.prod_var_recyclerview);

        LinearLayout confirmButton = (LinearLayout) mView.findViewById(R.id.prod_var_confirm_btn);

        // create the popup view
        variantListPopup = new PopupWindow(mView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // popup adapter
        VariantsProductsAdapter adapter = new PrimaryComboProductSelector.VariantsProductsAdapter(title,
                variants,
                R.layout.variant_cart_product_list_item, mContext, true);

        // The adapter is also kept in the field so other code of this fragment can reach the open
        // list.
        recyclerView.setAdapter(variantsProductsAdapter = adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));


        // Outside touch and focus let a tap outside or the back key close the popup, which goes
        // through the dismiss listener below.
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        confirmButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The flag is cleared before dismiss so that a new popup can be opened from the
                // refresh or dismiss action.
                popupShown = false;
                // PopupWindow.dismiss() also invokes the dismiss listener set below, which
                // refreshes and runs onDismissAction itself.
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                    // onDismissAction may be null; the resulting exception is caught and printed,
                    // so the refresh above has already run.
                    onDismissAction.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared so the action runs for this popup only and is not reused by the next
                // one.
                onDismissAction = null;
            }
        });

        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                    onDismissAction.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onDismissAction = null;
            }
        });

        final MainActivity main = new AppScope(mContext).main();
        // Posting to the drawer layout defers showing until its queued work has run, since
        // showAtLocation needs the anchor attached to a window.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(
                        main.mDrawerLayout, // Location to display popup window
                        Gravity.CENTER, // Exact position of layout to display popup
                        0, // X offset
                        0 // Y offset
                );
            }
        });
    }

	/**
	 * Lets the quantity be split across UOMs of the product's UOM category. The total is written
	 * back in base units.
	 */
	private void ShowUOMPicker(Context context, OEDataRow cur_row, EditText cur_text) throws Exception {

		LayoutInflater layoutInflater
				= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.uom_picker_popup, null);

		popupWindow = new PopupWindow(
				popupView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		LinearLayout uom_layout = popupView.findViewById(R.id.uom_layout);

		TextView productName = popupView.findViewById(R.id.templateName);
		productName.setText(cur_row.getString("name"));

		ProductUomDB UomDb = new ProductUomDB(context);

		// Only active, visible UOMs of the same category as the product's UOM, ordered by
		// sequence.
		uomData = UomDb.selectRaw("active = 'true'" +
						" and hide_in_stock = 'false' " +
						" and category_id = " + cur_row.getM2ORecord("uom_id").browse().getM2ORecord("category_id").getID()
				, " Order By sequence asc");

		if (uomData.size() > 0) {
			JSONObject uom_json = new JSONObject();
			if (cur_row.hasField("uom_json")) {
				uom_json = cur_row.getJSON("uom_json");
			}
			uom_layout.setVisibility(View.VISIBLE);
			uom_layout.removeAllViews();

			for (int i = 0; i < uomData.size(); i++) {

				OEDataRow curRow = uomData.get(i);

				LayoutInflater row_inflater
						= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				LinearLayout inflated_layout = (LinearLayout) row_inflater.inflate(R.layout.audit_product_grid_item, null);

				EditText value = (EditText) inflated_layout.findViewById(R.id.value);
				TextView UomName = (TextView) inflated_layout.findViewById(R.id.uomName);

				value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							// Lost focus from the edit box - store the entered quantity
							if(value.getText().toString().equalsIgnoreCase("")) {
								return;
							}
							curRow.put("qty", value.getText());
						}
					}
				});

				// Keeps "qty" in step with every edit, so OK sees the latest value even when focus
				// never left the box.
				value.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						curRow.put("qty", s.toString());
					}
				});

				UomName.setText(curRow.getString("name"));

				// Previously entered quantities are keyed by UOM id, so reopening the picker
				// refills each box.
				if(uom_json.has(curRow.getString("id"))) {
					value.setText(uom_json.getString(curRow.getString("id")));
				}

				uom_layout.addView(inflated_layout);
			}
		}

		Button dismiss = (Button)popupView.findViewById(R.id.cancelNumButton);
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		Button ok = (Button)popupView.findViewById(R.id.okNumButton);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject uom_json = new JSONObject();
				int total_qty = 0;
				for (OEDataRow curRow : uomData) {
					try {
						// Rows left empty count as 0 and still get an entry in uom_json. Rows
						// without factor_inv are left out of both the total and uom_json.
						if (!curRow.hasField("qty"))
							curRow.put("qty", 0);
						if (curRow.hasField("factor_inv") && curRow.hasField("qty")) {
							// Example: 2 of a UOM with factor_inv 12 plus 3 with factor_inv 1
							// gives 27.
							total_qty += (curRow.getInt("factor_inv") * curRow.getInt("qty"));
							uom_json.put(curRow.getString("id"), curRow.getInt("qty"));
						}
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}

				// uom_json is kept on the row for the next opening. sale_val and the text box get
				// the base-unit total.
				cur_row.put("uom_json", uom_json);
				cur_row.put("sale_val", total_qty);
				cur_text.setText("" + total_qty);
				popupWindow.dismiss();
			}
		});

		// Focusable so the boxes inside can take the keyboard. This also lets a touch outside
		// dismiss the popup.
		popupWindow.setFocusable(true);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clears the dim on every dismiss path, whether cancel, OK or an outside touch.
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});

		new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220); // dim
		// Posted so it runs after the current layout pass. The fragment's keyboard is hidden
		// first, then the popup is shown centred, 50 px down.
		scope.main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)
						getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

				popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER,
						0,50);

			}
		});


	}

	/**
	 * A quantity i above zero adds a line or overwrites the matching one. Zero or less removes it,
	 * or zeroes it in edit mode so the line stays in the list.
	 */
	public void AddItemtoCart(String type, OEDataRow product, Float price,
							  int uom_id, int i, Float discount, int scheme_id, int booking_uom_id, int user_entered_qty, int reason_id,
							  String user_dis, float user_scheme_discount) {
		// A distributor_id of zero or less means no distributor.
		int cardType = 0;
		if (product.hasField("distributor_id")) {
			cardType = (product.getInt("distributor_id") > 0) ? product.getInt("distributor_id") : 0;
		}
		// Mark the order as SAMPLE only - though the selling price is applied.
		boolean isSample = false;
		if (type.equalsIgnoreCase("sample")) {
			isSample = true;
		}
		// Any type outside the four known ones is treated as "normal". This happens before the
		// lookup, so the cart is searched with the normalized type.
		if(!(type.equalsIgnoreCase("sample") || type.equalsIgnoreCase("normal") || type.equalsIgnoreCase("return")
			|| type.equalsIgnoreCase("damaged"))){
			type = "normal";
		}
		OEDataRow pObj = productInCart(type, product.getInt("id"), uom_id, price, cardType, scheme_id);
		if (i > 0) {
			if (pObj == null) {
				// Add the Item Qty to cart
				cart.AddProduct(product, price, uom_id, i, isSample, user_entered_qty, supplier_id, type, discount, scheme_id, reason_id, user_dis, user_scheme_discount);
			}
			else {
				try {
					ProductsDB productsDB = new ProductsDB(mContext);
					OEDataRow dataRow = productsDB.select(product.getInt("id"));

					ProductUomDB productUomDB = new ProductUomDB(mContext);
					OEDataRow sUom = productUomDB.select(dataRow.getM2ORecord("uom_id").getID());

					// Return quantities are negated only when no booking UOM is given.
					if (booking_uom_id > 0) {
						pObj.put("product_uom_qty", i);
					} else {
						if (type.equalsIgnoreCase("return")) {
							i = i * -1;
						}
						pObj.put("product_uom_qty", i);
					}
					if (discount > 0) {
						pObj.put("discount", discount);
					}
					JSONObject custom_data = new JSONObject();
					if (product.hasField("uom_json")) {
						custom_data.put("uom_json", product.getJSON("uom_json"));
					}
					//update volume/weight here
					if(product.hasField("volume")){
						// Volume and weight are stored per selected UOM. When it differs from the
						// product's base UOM, they are divided by the base UOM factor_inv.
						// Example: volume 12, factor_inv 12 gives 1.
						double selectedUOmVolume = product.getDouble("volume");
						if(dataRow.hasField("uom_id") && sUom.getInt("id") != uom_id) {
							if(sUom.hasField("factor_inv")){
								selectedUOmVolume = selectedUOmVolume/sUom.getInt("factor_inv");
							}
						}

						custom_data.put("volume", selectedUOmVolume);
					}
					if(product.hasField("weight")){
						double selectedUOmWeight = product.getDouble("weight");
						if(dataRow.hasField("uom_id") && sUom.getInt("id") != uom_id) {
							if (sUom.hasField("factor_inv")) {
								selectedUOmWeight = selectedUOmWeight / sUom.getInt("factor_inv");
							}
						}
						custom_data.put("weight", selectedUOmWeight);
					}
					double unitMeasure = 1;
					if(product.hasField("attribute_json")){
						JSONObject attributeJson = new JSONObject(product.getString("attribute_json"));
						if(attributeJson.has("Unit Measure")){
							unitMeasure = attributeJson.getDouble("Unit Measure");
						}
					}

					// The card rate is per unit measure. Example: lst_price 100 with "Unit
					// Measure" 4 gives 25. Without the attribute the divisor is 1.
					custom_data.put("cardRate", product.getDouble("lst_price")/unitMeasure);
					custom_data.put("unitMeasure", unitMeasure);
					custom_data.put("custom_product",product.getBoolean("custom_product"));
					// base_price comes from the first field present: old_lst_price, then
					// orginal_prod_price, then unit_price.
					if (product.hasField("old_lst_price")) {
						custom_data.put("base_price", product.getDouble("old_lst_price"));
					} else if (product.hasField("orginal_prod_price")) {
						custom_data.put("base_price", product.getDouble("orginal_prod_price"));
					} else if (product.hasField("unit_price")) {
						custom_data.put("base_price", product.getDouble("unit_price"));
					}

					if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
						if (dataRow.hasField("uom_id") && sUom.hasField("factor_inv")) {
							custom_data.put("base_price", price / sUom.getInt("factor_inv"));
						}
					}
					if(product.hasField("updatedCardRate")){
						custom_data.put("updatedCardRate", product.getDouble("updatedCardRate"));
					}
					pObj.put("others",custom_data);
					pObj.put("price_unit", price);

					if (product.hasField("mrp_discount")) {
						if (product.getInt("mrp_discount") > 0) {
							if (ModulesConfig.IsInstalled("feature_mrp_discount", mContext)) {
								double af_dis_price = (product.hasField("t_mrp") && product.getDouble("t_mrp") > 0) ? product.getDouble("t_mrp") : product.getDouble("mrp");
								pObj.put("discount", product.getDouble("mrp_discount"));
								pObj.put("price_unit", af_dis_price);
							} else {
								pObj.put("discount", product.getDouble("mrp_discount"));
							}
							pObj.put("user_dis", product.getDouble("mrp_discount"));
						}
					}
					// This runs after the MRP block, so it divides whichever price_unit was set
					// there, t_mrp or mrp included.
					if(ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)){
						if(dataRow.hasField("uom_id") && sUom.hasField("factor_inv")){
							pObj.put("price_unit", ((float)pObj.getFloat("price_unit")/sUom.getInt("factor_inv")));
						}
					}
					pObj.put("scheme_discount", user_scheme_discount);
					pObj.put("scheme_id", scheme_id);
					pObj.put("reason_id", reason_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			if (pObj != null) {
				if (order_edit_mode) {
					cart.cartItemList.get(cart.cartItemList.indexOf(pObj)).put("product_uom_qty", 0);
				}
				else {
					// Remove the item from the ArrayList
					cart.cartItemList.remove(pObj);
				}
				// Check if it has any free good pack associated
				if (!pObj.getBoolean("foc")) {
					// Check for any free association here for this product
					for (OEDataRow foc_line : new ArrayList<>(cart.cartItemList)) {
						if (!foc_line.getBoolean("foc")) continue;
						if (Objects.equals(foc_line.getInt("foc_product_id"), pObj.getInt("product_id"))) {
							if (order_edit_mode) {
								cart.cartItemList.get(cart.cartItemList.indexOf(foc_line)).put("product_uom_qty", 0);
							}
							else {
								cart.cartItemList.remove(foc_line);
							}
						}
					}
				}
			}
		}
		// check for sale schemes
		if (scheme_id > 0 && type.equalsIgnoreCase("normal")) {
			try {
				SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
				// get the scheme details and check if the qty threshold is met
				OEDataRow scheme = schemeDB.select(scheme_id);
				if (i >= scheme.getInt("qps_uom_qty")) {
					int reward_qty = 0;
					int scheme_fold = 0;
					// Integer division counts complete thresholds. Example: qps_uom_qty 10 and i
					// 25 give 2 folds.
					scheme_fold = i / scheme.getInt("qps_uom_qty");
					reward_qty = scheme.getInt("promo_uom_qty");
					if (scheme.getString("reward_type").equalsIgnoreCase("product")) {
						// check if the free good pack product is in the cart
						if (!product.getBoolean("foc")) {
							for (OEDataRow foc_line : cart.cartItemList) {
								if (!foc_line.getBoolean("foc")) continue;
								if (Objects.equals(foc_line.getInt("foc_product_id"), product.getInt("id"))) {
									int foc_qty = 0;
									// Example: promo_uom_qty 1 with 2 folds sets the free line to
									// 2.
									foc_qty = scheme.getInt("promo_uom_qty")*scheme_fold;
									// Found the free good product in cart, adjust the qty here
									cart.cartItemList.get(cart.cartItemList.indexOf(foc_line)).put("product_uom_qty", foc_qty);
								}
							}
						}
					}
					// if Discount % is scheme type
					else if (scheme.getString("reward_type").equalsIgnoreCase("discount")) {
						if (scheme_fold > 0)
							cart.cartItemList.get(cart.cartItemList.indexOf(product)).put("discount",
									(((product.getFloat("price_unit") * i) * scheme.getFloat("margin")) / 100));
						else // Remove the discount added here.
							cart.cartItemList.get(cart.cartItemList.indexOf(product)).put("discount", 0);
					}
					else if (scheme.getString("reward_type").equalsIgnoreCase("amount")) {
						// Apply the discount for this
						if (scheme_fold > 0)
							cart.cartItemList.get(cart.cartItemList.indexOf(product)).put("discount", (scheme_fold * scheme.getFloat("reward_amount")));
						else // Remove the discount added here.
							cart.cartItemList.get(cart.cartItemList.indexOf(product)).put("discount", 0);
					}
				}
				else {
					// Delete the scheme from the Cart.
					if (scheme.hasField("reward_type") && scheme.getString("reward_type").equals("product")) {
						for (OEDataRow foc_line : new ArrayList<>(cart.cartItemList)) {
							if (!foc_line.getBoolean("foc")) continue;
							if (foc_line.hasField("scheme_id") && foc_line.getInt("scheme_id").equals(scheme_id) &&
									foc_line.getInt("product_id").equals(scheme.getM2ORecord("promo_product_id").getID())) {
								//Its a foc line check and delete the FOC product added.
								if (order_edit_mode) {
									cart.cartItemList.get(cart.cartItemList.indexOf(foc_line)).put("product_uom_qty", 0);
								}
								else {
									// Look for Normal seller in cart and remove the scheme from that product line.
									for (OEDataRow data : cart.cartItemList) {
										if (data.hasField("scheme_id") && data.getInt("scheme_id").equals(scheme_id) &&
												data.getInt("product_id").equals(foc_line.getInt("product_id"))) {
											cart.cartItemList.get(cart.cartItemList.indexOf(data)).put("scheme_id", 0);
											cart.cartItemList.get(cart.cartItemList.indexOf(data)).put("discount", 0);
										}
									}
									cart.cartItemList.remove(foc_line);
								}

							}
						}
					}
					else {
						for (OEDataRow d_line : cart.cartItemList) {
							// Removing the scheme associated to this scheme ID
							if (d_line.hasField("scheme_id") && d_line.getInt("scheme_id").equals(scheme_id) &&
									d_line.getInt("product_id").equals(scheme.getM2ORecord("qps_product_id").getID())) {
								cart.cartItemList.get(cart.cartItemList.indexOf(d_line)).put("scheme_id", 0);
								cart.cartItemList.get(cart.cartItemList.indexOf(d_line)).put("discount", 0);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reorder flows fill the cart without refreshing the display after each item. bundle must
		// be set before this is called.
		if(!bundle.containsKey("reorder")){
			updateCartDisplay();
		}
	}

	/**
	 * Looks up a normal line using the product's own UOM, distributor and lst_price.
	 */
	public OEDataRow productInCart(OEDataRow Product) {
		int uom_id = (Product.hasField("uom_id")) ? Product.getM2ORecord("uom_id").getID() : 0;
		int cardtype = (Product.hasField("distributor_id")) ? Product.getInt("distributor_id") : 0;
		int product_scheme_id = (Product.hasField("scheme_id")) ? Product.getInt("scheme_id") : 0;
		// the lookup uses the fragment's current scheme
		return productInCart("normal",Product.getInt("id"), uom_id, Product.getFloat("lst_price"), cardtype, scheme_id);
	}

	/**
	 * Returns the first line whose type, product and UOM match. Lines without a "type" field are
	 * never matched. A line with a distributor_id must also match cardtype.
	 */
	private OEDataRow productInCart(String line_type, int product_id, int uom_id, float price, int cardtype, int scheme_id) {
		for (OEDataRow dataRow : cart.cartItemList) {
			if (!dataRow.hasField("type")) {
				continue;
			}
			if (dataRow.getString("type").equalsIgnoreCase(line_type) &&
					dataRow.getInt("product_id").equals(product_id) &&
					dataRow.getInt("product_uom").equals(uom_id)) {
				// With price edit, MRP discount or card rate on, the price is ignored, so one line
				// holds a product whatever price it was entered at.
				if (ModulesConfig.IsInstalled("feature_primary_product_priceedit", mContext) ||
						feature_mrp_discount || ModulesConfig.IsInstalled("feature_card_rate", mContext)) {
					if (dataRow.hasField("distributor_id") && !dataRow.getInt("distributor_id").equals(cardtype)) continue;
					return dataRow;
				} else {
					// Otherwise reference_price must equal the given price after rounding. Damaged
					// lines skip the price check.
					if ((!line_type.equalsIgnoreCase("damaged") && !MathHelper.roundFloat(dataRow.getFloat("reference_price")).equals(MathHelper.roundFloat(price)))
							|| (dataRow.hasField("distributor_id") && !dataRow.getInt("distributor_id").equals(cardtype)))
						continue;
					return dataRow;
				}
			}
		}
		return null;
	}

	/**
	 * Three states: items show the total and count, stock only shows "Update Stocks", and an empty
	 * cart resets everything to white.
	 */
	private void updateCartDisplay() {
		if (cart != null) {
			cart.ComputeTotal();
			if (cart.cartItemList.size() > 0) {
				cartTotal.setText(MainActivity.currency_symbol + " " + MathHelper.round(cart.TotalAmount,2));
				cartItems.setText(cart.cartItemList.size() + " items");
				cartItems.setVisibility(View.VISIBLE);
				setGreencallStatus();
			}
			else if (cart.stockItemList.size() > 0) {
				cartTotal.setText("Update Stocks");
			}
			else {
				cartTotal.setText("Cart empty");
				cartItems.setText("");
				cartItems.setVisibility(View.GONE);
				cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorWhite));
				cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
				cartItems.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
			}
		}
	}

	/**
	 * Green when the total reaches retailer_abv and the item count reaches retailer_als. Otherwise
	 * the icon is yellow and each label is coloured by its own target.
	 */
	private void setGreencallStatus() {
		if(cart.check_greencall && cartImage != null && cartTotal != null && cartItems != null){
			// The difference is cut to an int. Example: abv 1000 and total 999.5 leave 0.5, which
			// becomes 0 and counts as met.
			int abvDiffValue = MathHelper.round(cart.retailer_abv - cart.TotalAmount, 2).intValue();
			int alsDiffValue = MathHelper.roundUP(cart.retailer_als - cart.TotalItemCount +"");

			if(abvDiffValue <= 0 && alsDiffValue <= 0){
				cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorGreen));
				cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
				cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
			}
			else{
				cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorYellow));
				if(alsDiffValue <= 0){
					cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
				}
				else {
					cartItems.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
				}
				if(abvDiffValue <= 0){
					cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
				}
				else {
					cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
				}
			}
		}
	}

    /**
     * Returns an empty string when the quantity may be added and a message to show otherwise. Any
     * exception also yields a message, so callers must treat any non-empty result as a refusal.
     * Return lines always pass, and so does everything while stock restriction is off.
     */
    private String PerformStockCheck(String type ,int number,OEDataRow p,int Ptype_id){
        try {

            if(feature_stock_restrict == true && !type.equalsIgnoreCase("return")) {

                ProductUomDB db = new ProductUomDB(getActivity());
                int Qty = number;
                // stock already taken by other cart lines of this product, in base units
                float Usage = 0;

                for (OEDataRow row : cart.cartItemList) {
                    if (p.getInt("id").equals(row.getInt("product_id"))) {
                        if(!row.getString("type").equalsIgnoreCase("return")) {
                            // Lines with this product's base unit and the same type are not
                            // counted. Every other non-return line of this product adds to Usage.
                            if (row.getInt("product_uom") != p.getM2ORecord("uom_id").getID() || !row.getString("type").equalsIgnoreCase(type)) {
                                if (row.getInt("product_uom") != 0 && row.getInt("product_uom") != p.getM2ORecord("uom_id").getID()) {
                                    OEDataRow pt = db.select(row.getInt("product_uom"));
                                    // Usage is kept in base units, so 3 lines of a unit with
                                    // factor_inv 12 add 36.
                                    Usage += row.getInt("product_uom_qty") * pt.getFloat("factor_inv");
                                } else {
                                    OEDataRow pt = db.select(p.getM2ORecord("uom_id").getID());
                                    Usage += row.getInt("product_uom_qty") * pt.getFloat("factor_inv");
                                }
                            }
                        }
                    }
                }

                if (Ptype_id != 0 && Ptype_id != p.getM2ORecord("uom_id").getID()) {
                    OEDataRow ptype = db.select(Ptype_id);
                    // For example, Qty 2 of a unit with factor_inv 12 is 24 base units. With Usage
                    // 36 that makes 60, which is refused when avail_qty is below 60. The message
                    // converts stock back to the chosen unit, so avail_qty 48 shows as 4.
                    if (Qty * ptype.getFloat("factor_inv") + Usage > p.getInt("avail_qty")) {
                        return "Available stock of " + p.getString("name") + " is " + Math.round((float) p.getInt("avail_qty") / ptype.getFloat("factor_inv")) + " " + ptype.getString("name") + " only";
                    }

                } else {
                    if (Qty * db.select(p.getM2ORecord("uom_id").getID()).getFloat("factor_inv") + Usage > p.getInt("avail_qty")) {
                        return "Available stock of " + p.getString("name") + " is only " + Math.round((float) p.getInt("avail_qty") / p.getFloat("factor_inv")) + " " + p.getString("default_uom_name");
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return "Failed to add product to cart!!!";
        }


        return "";

    }

    private void findPricelist() throws Exception {
        // Rebuilt from scratch on each call. In the query below, partner_priority 1 marks schemes
        // linked to the customer and 2 those linked to the supplier. Sorting puts customer schemes
        // first, then orders by scheme priority.
        schemeProductRows = new ArrayList<>();
        /*
        >>>SCHEME PRICE<<<
         */
        String sp_rt_sql = "SELECT A.*, spm.product_id, spm.value from (  " +
                "SELECT ss.id as scheme_id, 1 as partner_priority, ss.priority from retailer_sale_scheme rss  " +
                "inner join sale_scheme ss on rss.scheme_id = ss.id  " +
                "where scheme_type = 'spl_price' and ss.s_type = 'P' and rss.retailer_id =  " + customer_id + " " +
                "UNION   " +
                "SELECT ss.id as scheme_id, 2 as partner_priority, ss.priority from retailer_sale_scheme rss  " +
                "inner join sale_scheme ss on rss.scheme_id = ss.id  " +
                "where scheme_type = 'spl_price' and ss.s_type = 'P' and rss.retailer_id =  " + supplier_id + " " +
                ") as A   " +
                "left join scheme_product_mapping spm on spm.scheme_id = A.scheme_id " +
                "group by product_id order by partner_priority asc,A.priority asc";
        SaleSchemeDB db = new SaleSchemeDB(mContext);
        Cursor scheme_cursor = db.RawQuery(sp_rt_sql);
        // Names and types here mirror the columns the query selects.
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("scheme_id", "Scheme ID", BaseFields.integer()));
        columns.add(new OEColumn("partner_priority", "partner Priority", BaseFields.varchar(50)));
        columns.add(new OEColumn("priority", "priority", BaseFields.varchar(50)));
        columns.add(new OEColumn("product_id", "Product ID", BaseFields.integer()));
        columns.add(new OEColumn("value", "Value", BaseFields.numeric()));
        // With no rows, schemeProductRows stays empty.
        if (scheme_cursor.moveToFirst()) {
            /*
            ### SCHEME CODE =================
             */
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn col : columns) {
                    row.put(col.getName(), db(getActivity()).createRowData(col, scheme_cursor));
                }
                schemeProductRows.add(row);
            } while (scheme_cursor.moveToNext());
        }



/*
GET DISTRIBUTOR PRICELIST
 */
        if (customer_id != 0) {
            DistributorDB rdb = new DistributorDB(mContext);
            OEDataRow customer = rdb.select(customer_id);
            if (customer.hasField("pricelist_id") && customer.getM2ORecord("pricelist_id").getID() > 0) {
                PricelistDB pdb = new PricelistDB(mContext);
                OEDataRow pricelist = pdb.select(customer.getM2ORecord("pricelist_id").getID());
                if (pricelist.hasField("active") && pricelist.getBoolean("active")) {
                    pricelist_id = pricelist.getInt("id");
                    pricelist_row = pricelist;
                }
            }
        }
/*
GET SUPPLIER PRICELIST IF NOT CUSTOMER PRICELIST FOUND
 */
        if (pricelist_id == 0 && supplier_id != 0) {
            DistributorDB rdb = new DistributorDB(mContext);
            OEDataRow supplier = rdb.select(supplier_id);
            if (supplier.hasField("pricelist_id") && supplier.getM2ORecord("pricelist_id").getID() > 0) {
                PricelistDB pdb = new PricelistDB(mContext);
                OEDataRow pricelist = pdb.select(supplier.getM2ORecord("pricelist_id").getID());
                if (pricelist.hasField("p_type") && pricelist.getString("p_type").equalsIgnoreCase("P")) {
                    if (pricelist.hasField("active") && pricelist.getBoolean("active")) {
                        pricelist_id = pricelist.getInt("id");
                        pricelist_row = pricelist;
                    }
                }
            }
        }
    }

    /**
     * Fills the price fields of the product from the first pricelist item for it and returns the
     * same row. A null or failing pricelist_row leaves the product as it came in.
     */
    private OEDataRow MergePricelistValues(OEDataRow product){

        String pricemode = "from_pricelist";
        try {
            if (pricelist_row.hasField("p_mode")) {
                pricemode = pricelist_row.getString("p_mode");
            }
            boolean isAlreadySet = false; // set once a matching item has been handled, so hide_products no longer applies
            for (OEDataRow pricelistItem : pricelistitems) {
                try {
                    if (pricelistItem.hasField("product_id") && pricelistItem.getM2ORecord("product_id").getID() == product.getInt("id")) {
                        try {
                            ProductsDB pdb = new ProductsDB(mContext);
                            OEDataRow prow = pdb.select(product.getInt("id"));
                            // This is the default for old_lst_price. It is kept when the mode sets
                            // nothing else, such as an unknown p_mode or a missing final_price.
                            product.put("old_lst_price", product.getDouble("lst_price"));
                            if (pricemode.equalsIgnoreCase("from_pricelist")) {
                                if (pricelistItem.hasField("final_price")) {
                                    product.put("lst_price", pricelistItem.getDouble("final_price"));
                                    product.put("old_lst_price", pricelistItem.getDouble("lst_price"));
                                }
                            } else if (pricemode.equalsIgnoreCase("from_sale_price")) {
                                if (product.hasField("price") && product.getDouble("price") > 0) {
                                    // For example, price 100 with percent_price 10 gives lst_price
                                    // 90 and old_lst_price 100.
                                    product.put("lst_price", product.getDouble("price") * (1 - pricelistItem.getDouble("percent_price") / 100));

                                    product.put("old_lst_price", product.getDouble("price"));
                                } else {
                                    if (prow.hasField("lst_price")) {
                                        product.put("lst_price", prow.getDouble("lst_price") * (1 - pricelistItem.getDouble("percent_price") / 100));
                                        product.put("old_lst_price", product.getDouble("lst_price"));
                                    } else {
                                        product.put("lst_price", pricelistItem.getDouble("final_price"));
                                    }
                                }
                            } else if (pricemode.equalsIgnoreCase("from_mrp")) {
                                if (product.hasField("t_mrp") && product.getDouble("t_mrp") > 0) {
                                    product.put("lst_price", product.getDouble("t_mrp") * (1 - pricelistItem.getDouble("percent_price") / 100));
                                    product.put("old_lst_price", product.getDouble("t_mrp"));
                                } else {
                                    if (prow.hasField("mrp")) {
                                        product.put("lst_price", prow.getDouble("mrp") * (1 - pricelistItem.getDouble("percent_price") / 100));
                                        product.put("old_lst_price", product.getDouble("mrp"));
                                    } else {
                                        product.put("lst_price", pricelistItem.getDouble("final_price"));
                                    }
                                }
                            }
                            // Copied for every matched item, whatever the price mode.
                            product.put("percent_price", pricelistItem.getDouble("percent_price"));
                            product.put("final_price", pricelistItem.getDouble("final_price"));
                            product.put("margin_variable", pricelistItem.getBoolean("margin_variable"));
                            product.put("price_min_margin", pricelistItem.getDouble("price_min_margin"));
                            product.put("price_max_margin", pricelistItem.getDouble("price_max_margin"));
                            product.put("hide", pricelistItem.getBoolean("hide"));
                            if (pricelistItem.hasField("extra_margin")) {
                                isAlreadySet = true;
                                product.put("extra_margin", pricelistItem.getDouble("extra_margin"));
                            }
                            if (pricelistItem.hasField("fixed_cost")) {
                                product.put("fixed_cost", pricelistItem.getDouble("fixed_cost"));
                            } else {
                                product.put("fixed_cost", 0);
                            }
                            product.put("pricelist_name", pricelist_row.getString("name"));
                            return product;
                        } catch (Exception ex) {
                            isAlreadySet = true;
                            ex.printStackTrace();
                        }
                    } else if (product.hasField("price") && product.getDouble("price") > 0) {
                        // An item for another product resets lst_price to this product's own price
                        // when it has one.
                        product.put("lst_price", product.getDouble("price"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // This runs after every item that did not end in a return. A product with no
                // matching item is hidden when the pricelist sets hide_products. With no pricelist
                // items at all the loop never runs and nothing is hidden.
                if(!isAlreadySet && pricelist_row.hasField("hide_products") && pricelist_row.getBoolean("hide_products")){
                    product.put("hide",true);
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return product;
    }

    private void loadPricelist() throws Exception {
        PricelistItemDB db = new PricelistItemDB(mContext);
        pricelistitems = db.selectRaw("pricelist_id =" + pricelist_id);
        final List<Object> priceListIDs = new ArrayList<>();
        priceListIDs.add(pricelist_id);
        try {
            // When nothing is stored locally, the items are downloaded and read again. If the
            // second read is also empty an error is shown; otherwise the whole page is rebuilt
            // with the items.
            if(pricelistitems.size() == 0) {
                BaseFragment.PerformAsyncTask(mContext, "Syncing Pricelist", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        PricelistItemDB.DownloadPricelistItems(mContext, priceListIDs);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        PricelistItemDB db = new PricelistItemDB(mContext);
                        pricelistitems = db.selectRaw("pricelist_id =" + pricelist_id);
                        if(pricelistitems.size() == 0){
                            Toast.makeText(mContext,"Pricelist Configuration error. Kindly check with Support Team.",Toast.LENGTH_SHORT).show();
                        }else{
                            RefreshFullPage();
                        }
                        return null;
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs with the current pricelist_id whether or not items were found locally. A
        // pricelist_id of 0 is passed on unchanged.
        cart.setupPricelist(pricelist_id);
    }

    @Override
    public void LoadDataAndSetupTabs() throws Exception {
        // Tabs are built only once the cart knows the supplier territory. Until then only the
        // territory lookup runs.
        if(cart.supplier_territory_id == 0) {
             getSupplierTerritory(mContext,supplier_id,customer_id);
        }else{
            super.LoadDataAndSetupTabs();
        }
    }

    private void RefreshFullPage(){
        try {
           if(supplier_id != 0){
               SupplierDB dst = new SupplierDB(mContext);
               OEDataRow supplier = dst.select(supplier_id);
               supplier_row = supplier;
               if(supplier_row != null){
                   distributorSelect.setText(supplier_row.getString("name"));
               }else{
                   distributorSelect.setText("Distributor Not Set");
               }
           }else{
               distributorSelect.setText("Distributor Not Set");
           }
            // With the territory product module, each partner's territory comes from its first
            // territory_product row. Without the module, the territory fields of the partner
            // records are used. A partner with no match keeps its earlier territory.
            if(ModulesConfig.IsInstalled("module_territory_product",mContext) == true){
                TerritoryProductDB tterritory = new TerritoryProductDB(mContext);
                if(customer_id > 0){
                    List<OEDataRow> customer_territory = tterritory.selectRaw("distributor_id="+customer_id,"",1);
                    if(customer_territory != null && customer_territory.size() > 0){
                        cart.territory_id = customer_territory.get(0).getInt("territory_id");
                    }
                }
                if(supplier_id > 0){
                    List<OEDataRow> supplier_territory = tterritory.selectRaw("distributor_id="+supplier_id,"",1);
                    if(supplier_territory != null && supplier_territory.size() > 0){
                        cart.supplier_territory_id = supplier_territory.get(0).getInt("territory_id");
                    }
                }
            }else{
                if(customerObj != null && customerObj.hasField("territory_id")){
                    cart.territory_id = customerObj.getM2ORecord("territory_id").getID();
                }
                if(supplier_row != null && supplier_row.hasField("territory_id")){
                    cart.supplier_territory_id = supplier_row.getM2ORecord("territory_id").getID();
                }
            }
            // The cart is built anew with the current supplier, territory and pricelist. cash_dis
            // from the incoming bundle is carried over to it.
            cart = ComboCartObject.Initialize(getActivity(), customerObj, beatplanid, beatscheduleid, vansale_mid, customer_territory_id, supplier_id, pricelist_id, bundle, false, "P");
            if(bundle.containsKey("cash_dis")){
                cart.bundle.putInt("cash_dis",bundle.getInt("cash_dis"));
            }
            RefreshPage();
            updateCartDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ShowChangeDistributorPopup(){
        final PopupWindow popupWindow;
        final List<OEDataRow> DistributorIDs = new ArrayList<>();
        final MainActivity main;
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.distributor_selector_popup, null);

        final Spinner spn_distributor = (Spinner) popupView.findViewById(R.id.spn_distributor);
        popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        try {
            DistributorDB ddb = new DistributorDB(mContext);
            ResTerritoryDB rt = new ResTerritoryDB(mContext);

            List myterritoryids = rt.getMyTerritoryIDs();
            String query = "select t.name,d.name,tp.distributor_id,tp.territory_id  from territory_product tp " +
                    " left join res_territory t on tp.territory_id = t.id left join res_distributor d on tp.distributor_id = d.id" +
                    " where tp.territory_id IN ( "+myterritoryids.toString().replace("[","").replace("]","")+" )  group by tp.distributor_id,tp.territory_id";

            Cursor cursor = ddb.RawQuery(query);
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("territory_name", cursor.getString(0));
                    row.put("distributor_name", cursor.getString(1));
                    row.put("distributor_id", cursor.getInt(2));
                    row.put("territory_id", cursor.getInt(3));
                    row.put("title", "D - " + cursor.getString(1));
                    row.put("details", "T - " + cursor.getString(0));
                    DistributorIDs.add(row);
                } while (cursor.moveToNext());
            }else{
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                return;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        OEDataRowSpinnerAdapter adapter2 = new OEDataRowSpinnerAdapter(mContext,R.layout.custom_spinner_listitem , DistributorIDs);
        spn_distributor.setAdapter(adapter2);
        final Button add_btn = (Button)popupView.findViewById(R.id.btn_add_distributor_to_report);
        add_btn.setText("SELECT");
        add_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    OEDataRow selectedRow = (OEDataRow)spn_distributor.getSelectedItem();
                    // Choosing a row switches the supplier and territory and then rebuilds the
                    // page. The popup closes even if this fails.
                    supplier_id = selectedRow.getInt("distributor_id");
                    customer_territory_id = selectedRow.getInt("territory_id");
                    RefreshFullPage();
                }catch(Exception E){
                    Toast.makeText(getActivity(),"Some Error Occured",Toast.LENGTH_LONG).show();}
                popupWindow.dismiss();
            }
        });

        Button cancel_btn = (Button)popupView.findViewById(R.id.btn_add_distributor_to_report_cancel);
        cancel_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                AppScope app = new AppScope(getActivity());
                MainActivity main = app.main();
                main.mainframe.getForeground().setAlpha(0);
            }
        });
        AppScope app = new AppScope(getActivity());
        main = app.main();
        // Dims the main frame (alpha runs 0 to 255) while the popup is open. The dismiss listener
        // sets it back to 0.
        main.mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown only after the drawer layout is attached, because
        // showAtLocation needs the anchor's window token.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL,0,0);
            }
        });
    }

	public void ShowChangeDistributorPopupNew() {

		List<OEDataRow> arrayList = new ArrayList<>();

		LayoutInflater layoutInflaterf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = layoutInflaterf.inflate(R.layout.distributor_selector_popup, null);

		final Spinner spn_distributor = (Spinner) customView.findViewById(R.id.spn_distributor);

		final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


		try {
			new ResTerritoryDB(mContext).getMyTerritoryIDs();

			String query = "SELECT csr.customer_id , csr.supplier_id, rs.name, A.territory_id, B.name as territory_name " +
					"from customer_supplier_rel csr " +
					" left join res_distributor rd on csr.customer_id = rd.id " +
					" left join res_supplier rs on csr.supplier_id = rs.id "  +
					" left join (select * from territory_product GROUP by territory_id) A on A.distributor_id = csr.supplier_id" +
					" left join (select * from res_territory) B on B.id = A.territory_id"+
					" where csr.customer_id = "  + customer_id;


			// The first spinner entry is the customer's own distributor, built before the query
			// rows, so the spinner opens on it. Its territory_id is customer_territory_id, while
			// its label comes from the bundle's territory_id.
			OEDataRow tooobj = new OEDataRow();
			OEDataRow dist_obj = new DistributorDB(mContext).select(customer_id);
			OEDataRow supplier_obj  = new SupplierDB(mContext).select(dist_obj.getM2ORecord("supplier_id").getID());
			OEDataRow territory_obj = new ResTerritoryDB(mContext).select(bundle.getInt("territory_id"));
			tooobj.put("customer_id",customer_id);
			tooobj.put("supplier_id",dist_obj.getM2ORecord("supplier_id").getID());
			if(supplier_obj!=null) tooobj.put("title","D - " + supplier_obj.getString("name"));
			else tooobj.put("title","Distributor Not Set");
			tooobj.put("territory_id",customer_territory_id);
			if(territory_obj!=null) tooobj.put("details","T - " + territory_obj.getString("name"));
			else tooobj.put("details","Territory Not set");
			arrayList.add(tooobj);

			Cursor cursor = new DistributorDB(mContext).RawQuery(query);

			// With no query rows the popup is never shown, even though the default entry above was
			// built. An exception anywhere in this block is only printed, and the popup still
			// opens with whatever entries were added before it.
			if (cursor.moveToFirst()) {
				do {

					OEDataRow obj = new OEDataRow();
					obj.put("customer_id",cursor.getInt(0));
					obj.put("supplier_id",cursor.getInt(1));
					obj.put("title","D - " + cursor.getString(2));
					obj.put("territory_id",cursor.getInt(3));
					obj.put("details","T - " + cursor.getString(4));
					arrayList.add(obj);

				} while (cursor.moveToNext());

			}
			else {
				SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
				sweetAlertDialog.setTitleText("Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
				return;
			}

		}catch (Exception e) {e.printStackTrace(); }

		OEDataRowSpinnerAdapter dataAdapter = new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, arrayList);
		spn_distributor.setAdapter(dataAdapter);

		Button addToDistributorReport =  (Button) customView.findViewById(R.id.btn_add_distributor_to_report);
		addToDistributorReport.setText("SELECT");
		addToDistributorReport.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				try{
					OEDataRow selected_obj = (OEDataRow) spn_distributor.getSelectedItem();
					// The chosen supplier and territory replace the current ones and the page is
					// reloaded. The popup closes even if reading the selection fails.
					supplier_id = selected_obj.getInt("supplier_id");
					customer_territory_id =  selected_obj.getInt("territory_id");
                    RefreshFullPage();
				}catch (Exception e) {
					Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
				}
				popupWindow.dismiss();
			}
		});

		Button cancelPopUp =  (Button) customView.findViewById(R.id.btn_add_distributor_to_report_cancel);
		cancelPopUp.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});

		final MainActivity main = new AppScope(getActivity()).main();
		// Dims the main frame behind the popup. Every dismiss path resets the alpha to 0, so a new
		// exit path must do the same.
		main.mainframe.getForeground().setAlpha(220);
		// Showing is posted to the drawer layout so it runs on the UI thread after the current
		// pass. showAtLocation needs the anchor view attached to a window.
		main.mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
	}

	public void DisplayCart(Context context,String comments) throws Exception{
		// The comments are stored on the cart before it is shown, so the popup reads them from
		// there.
		cart.comments=comments;

		if(IsSearchVisible()!=View.GONE){
			try {
				hideOffScreenSearchLayout();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
        // Map Discount
        if(feature_category_discount) {
            for (OEDataRow obj : cart.cartItemList) {
                if(obj.hasField("categ_id")) {
                    if (categDiscountMap.containsKey(obj.getInt("categ_id")))
                        obj.put("discount", categDiscountMap.get(obj.getInt("categ_id")));
                }
            }
        }

        ComboCartPopup orderCartPopup =  ComboCartPopup.getInstance(context);
		// Closing the cart reloads this page so rows match the cart again.
		orderCartPopup.setCartDismissAction(new Callable<String>() {
			@Override
			public String call() throws Exception {
				RefreshPageData();
				return null;
			}
		});
		orderCartPopup.show();
	}

	// Shows the listed products with their warnings in a popup
	private void showMSSasList(List<OEDataRow> warningList,final String type){

		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = layoutInflater.inflate(R.layout.mbq_prods_popup,null);
		final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final LinearLayout layout = (LinearLayout) customView.findViewById(R.id.itemsView);
		ImageView closePopUp = (ImageView) customView.findViewById(R.id.closePopUp);
		Button proceedButton  = (Button) customView.findViewById(R.id.proceedButton);

		closePopUp.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception{
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});

		proceedButton.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
				// Proceeding opens the cart with the fragment's stored comment.
				DisplayCart(mContext,comment);
			}
		});

		layout.removeAllViews();
        boolean showProceed = true;
        int count = 0;

		for(OEDataRow item : warningList){
            count++;
			LinearLayout warningView = (LinearLayout)((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mbq_list_item_view, null);

            LinearLayout rowLayout = (LinearLayout) warningView.findViewById(R.id.rowLayout);
			final TextView productName = (TextView) warningView.findViewById(R.id.productName);
            final TextView mbqWarningText = (TextView) warningView.findViewById(R.id.mbqWarningText);
			productName.setText(item.getString("name"));

            // For "mss" lists, any "error" or "missing" row hides Proceed for the whole list,
            // since showProceed is never reset to true for this type.
            if(type.equalsIgnoreCase("mss")) {
				mbqWarningText.setText(item.getString("sugg"));
                if(item.hasField("mbqReason")){
                    if(item.getString("mbqReason").equalsIgnoreCase("error")) {
                        mbqWarningText.setText("Invalid quantity in Cart. Suggested quantity is "+item.getString("sugg"));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        showProceed = false;

                    }
                    else if (item.getString("mbqReason").equalsIgnoreCase("warning")){
                        mbqWarningText.setText("Quantity not sufficient. "+
                                                "Suggested quantity is "+item.getString("sugg")
                                                +", Quantity in cart is "+
                                                (item.hasField("sale_val") ? (item.getInt("sale_val")) : ((item.hasField("stock_val") ? item.getInt("stock_val") : 0) + 0)));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    }
                    else if(item.getString("mbqReason").equalsIgnoreCase("missing")) {
                        mbqWarningText.setText("Product not in Cart. Suggested quantity is "+(item.hasField("sugg") ? item.getString("sugg")  : ""));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        showProceed = false;
                    }
                }
            }
            else if(type.equalsIgnoreCase("schemes")){
				mbqWarningText.setText("Scheme not availed.");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showProceed = true;
            }
            else if(type.equalsIgnoreCase("recommendation")){
				mbqWarningText.setText("Product recommendation not met.");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showProceed = true;
            }
            else if (type.equalsIgnoreCase("focus")){
                mbqWarningText.setText("Focus Product Not Added to Cart");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showProceed = true;
            }

            // count starts at 1, so the first row is white and even rows are tinted.
            if(count%2==0) rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
            else rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));


			layout.addView(warningView);
		}


        if(showProceed)proceedButton.setVisibility(View.VISIBLE);
        else  proceedButton.setVisibility(View.GONE);

        popupWindow.setFocusable(true);
		scope.main().mainframe.getForeground().setAlpha(220);
		scope.main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});
	}

	private void showStockDetailsPopup(){
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = layoutInflater.inflate(R.layout.stock_details_popup,null);
		final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		Button updateStock = (Button) customView.findViewById(R.id.updateStock);
		Button cancel = (Button) customView.findViewById(R.id.cancel);
		TextView stocksToUpdate = (TextView) customView.findViewById(R.id.stocksToUpdate);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});

		String stocks = "";
		for (OEDataRow obj : cart.stockItemList)
			stocks += obj.getString("name") + "(" + obj.getString("stock_val") + ")"+"\n\n";
		stocksToUpdate.setText(stocks);

		updateStock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isSuccess = true;

				// Every item is attempted even after one fails. Rows already created stay saved,
				// and any failure keeps the popup open and shows the failure toast.
				for (OEDataRow obj : cart.stockItemList) {
					try {
						OEValues values = new OEValues();
						values.put("retailer_id", cart.retailerObject.getInt("id"));
						values.put("product_id", obj.getInt("id"));
						// Recorded stock is the counted stock plus the quantity being sold, e.g.
						// stock 4 and sale 6 store 10.
						values.put("quantity", obj.getInt("stock_val") + obj.getInt("sale_val"));
						values.put("stock_date", OEDate.getDate());
						values.put("uom_id", Integer.parseInt(obj.getM2ORecord("uom_id").getValue()));
                        OEDataRow beatplan_row = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext,cart.retailerObject.getInt("id"),cart.beatplanid,cart.beatscheduleid,false,unscheduled_visit));
						// The activity id is 0 when no beat order row matches this visit.
						values.put("activity_id", beatplan_row == null ? 0 : beatplan_row.hasField("id") ? beatplan_row.getInt("id") : 0);
						new RetailerProductStockDB(mContext).create(values);
					} catch (Exception e) { e.printStackTrace(); isSuccess = false; }
				}

				if (isSuccess) {
					popupWindow.dismiss();
					// On success the back handler is cleared before the fragment is popped.
					scope.main().setOnBackPressed(null, null);
					scope.main().getSupportFragmentManager().popBackStack();
					Toast.makeText(mContext,"Stocks updated successfully.",Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(mContext,"Stocks update Failed.",Toast.LENGTH_SHORT).show();
			}
		});

		ImageView closePopUp = (ImageView) customView.findViewById(R.id.closePopUp);
		closePopUp.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception{
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});

		popupWindow.setFocusable(true);
		scope.main().mainframe.getForeground().setAlpha(220);
		scope.main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});

	}

    /**
     * Reward is stored only if the product is already in the cart, but the display is refreshed
     * either way.
     */
    public void updateReward(OEDataRow currentProduct, int reward_value) {
        OEDataRow productFromCart=null;
        if((productFromCart=productInCart(currentProduct))!=null){
            productFromCart.put("reward",reward_value);
            productFromCart.put("reward_scheme_id",currentProduct.getString("reward_id"));
        }
        updateCartDisplay();
    }

	private boolean makeSampleEntry(OEDataRow thisProduct,int value) {
		int uom_id = Integer.parseInt(thisProduct.getM2ORecord("uom_id").getValue());
		float uom_price = thisProduct.getFloat("lst_price");
		Float discount = 0.0f;

		// The stock check runs only for positive quantities. Zero or negative input clears the
		// sample and sends 0 to the cart. The check uses current_selected_uom_id, while the cart
		// entry uses the product's own uom_id.
		if(value > 0) {
			String result =	PerformStockCheck("sample",value,thisProduct, current_selected_uom_id);
			if(!result.isEmpty())
			{
				BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", result);
				return false;
			}
			thisProduct.put("sample_val", value);
			AddItemtoCart("sample", thisProduct, uom_price, uom_id, value, discount, 0, 0, foc_product_id, 0,
					thisProduct.getString("default_uom_name"), 0.0f);
		}
		else {
			int oldvalue =  0;
			thisProduct.put("sample_val", 0);
			AddItemtoCart("sample", thisProduct, uom_price, uom_id, oldvalue, discount, 0, 0, foc_product_id, 0,
					thisProduct.getString("default_uom_name"), 0.0f);
		}
		return true;
	}

	private boolean makeRewardEntry(OEDataRow thisProduct,int value) {

		// A claim needs an order: when sale_val reads "0", the field is reset to "0" and the entry
		// is refused.
		if(thisProduct.getString("sale_val").equalsIgnoreCase("0")){
			Toast.makeText(mContext, "Cannot Place Claim with out Order", Toast.LENGTH_SHORT).show();
			lastItem.setText("0");
			lastItemType="";
			return false;
		}
		thisProduct.put("reward_val",value);
        updateReward(thisProduct,value);
		return true;

	}

	/**
	 * Returns skip the stock check and accept any value, including 0.
	 */
	private boolean makeReturnEntry(OEDataRow thisProduct,int value) {
		float uom_price = thisProduct.getFloat("lst_price");
		int uom_id = Integer.parseInt(thisProduct.getM2ORecord("uom_id").getValue());
		Float discount = 0.0f;
		AddItemtoCart("return",thisProduct,uom_price,uom_id,value, discount,0,0,foc_product_id,0,
				thisProduct.getString("default_uom_name"),0.0f);
		thisProduct.put("return_val",value);
		return true;
	}

	private boolean makeStockEntry(OEDataRow thisProduct, int value) {
		int stockVal = 0;
		stockVal = value;
		thisProduct.put("stock_val", stockVal);

		// A product is added to the stock list only if it is not already there. Later calls only
		// update its stock_val.
		if (!cart.stockItemList.contains(thisProduct)) {
			cart.stockItemList.add(thisProduct);
			updateCartDisplay();
		}

		// Auto sale fills the sale quantity up to the suggested quantity: with sugg 10 and stock 4
		// the sale becomes 6. It runs only when auto sale is not disabled, suggested orders are on
		// and the stock-while-ordering module is installed. It skips products whose stock already
		// meets or exceeds sugg, and products whose sale_val is not 0, so a sale the user typed is
		// never overwritten.
		if(!feature_disable_auto_sale && (feature_secondary_suggested_order && ModulesConfig.IsInstalled("feature_update_stock_while_ordering",mContext))){
			if (thisProduct.hasField("sugg") && thisProduct.getInt("sugg") > 0 && (stockVal <= thisProduct.getInt("sugg"))) {
				int reduced_value =  thisProduct.getInt("sugg") - stockVal;
				if(reduced_value > 0 && thisProduct.hasField("sale_val") && thisProduct.getInt("sale_val") == 0){
					// The row view is written only when it is this product's own row.
					boolean ownRow = lastSelectedLayout != null && lastSelectedRow == thisProduct;
					makeSaleEntry(thisProduct, reduced_value, ownRow ? lastSelectedLayout.mbqWarningText : null);
					if (ownRow)
						lastSelectedLayout.saleValue.setText(""+ reduced_value);
				}
			}
		}

		return true;
	}

	private boolean makeReplaceEntry(OEDataRow thisProduct,int value) {
		int uom_id = Integer.parseInt(thisProduct.getM2ORecord("uom_id").getValue());
		float uom_price = thisProduct.getFloat("lst_price");
		Float discount = 0.0f;

		// If the stock check fails, replace_val keeps its previous value and the edited field is
		// set back to it, so the screen and the row agree.
		if(value > 0) {
			String result =	PerformStockCheck("damaged",value,thisProduct, current_selected_uom_id);
			if(!result.isEmpty())
			{
				int oldvalue =  thisProduct.getInt("replace_val");
				thisProduct.put("replace_val", oldvalue);
				lastItem.setText(""+oldvalue);
				BaseFragment.ShowAlertDialog(getActivity(), "Product Stock",result);
				return false;
			}
			thisProduct.put("replace_val", value);
			AddItemtoCart("damaged", thisProduct, uom_price, uom_id, value, discount, 0, 0, foc_product_id, 0,
					thisProduct.getString("default_uom_name"), 0.0f);
		}
		else {
			int oldvalue =  0;
			thisProduct.put("replace_val", 0);
			AddItemtoCart("damaged", thisProduct, uom_price, uom_id, oldvalue, discount, 0, 0, foc_product_id, 0,
					thisProduct.getString("default_uom_name"), 0.0f);
		}
		lastItemType = "";
		return true;
	}

    /**
     * Applies a typed quantity to the cart. It returns false when the entry is rejected, either by
     * the MBQ range check or by the stock check. lastItem must already point at the EditText being
     * edited, because both reject paths write back into it; the MBQ path skips it when it is null,
     * as on a combo entry.
     */
    private boolean makeSaleEntry(OEDataRow product, int qty, TextView mbqWarning)
    {
        int default_uom_id = 0 ;
        // Cleared on every call so a scheme picked for an earlier product is not carried into this
        // entry.
        scheme_id = 0;
        Integer sale_qty = 0;
        default_uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        float rate = product.getFloat("lst_price");
        // Starts as the product's own uom_id. It is replaced below only if a "reference" unit is
        // found in uom_json.
        current_selected_uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());

        // Takes the first uom_json key whose unit is typed "reference". If the lookup throws part
        // way, the unit stays at whatever was assigned last.
        try {
            if(product.hasField("uom_json")) {
                Iterator<String> aa = product.getJSON("uom_json").keys();
                while (aa.hasNext()) {
                    String key = aa.next();

                    OEDataRow uomData = new ProductUomDB(mContext).select(Integer.parseInt(key));

                    if (uomData.hasField("uom_type") && uomData.getString("uom_type").equalsIgnoreCase("reference")) {
                        current_selected_uom_id = Integer.parseInt(key);
                        break;
                    }
                }
            }
        }
        catch (Exception e){e.printStackTrace();}


        if(qty > 0){
            if(feature_secondary_suggested_order && product.hasField("sugg")){
                // Rejects the entry when the projected stock (stock_val + qty) falls outside
                // [lmax, umax]. For example, stock_val 4 and qty 3 give 7, which is rejected if
                // lmax is 10.
                if( ( (product.getInt("stock_val") + qty) < product.getInt("lmax")) || ( (product.getInt("stock_val") + qty) > product.getInt("umax")) ){
                    // The rejected entry is zeroed both on screen and on the product row. This
                    // keeps the field, the row and the cart in agreement.
                    if (lastItem != null)
                        lastItem.setText("0");
                    sale_qty = 0;
                    product.put("sale_val",sale_qty);

                    // Drops the free item tied to the previously applied scheme. Otherwise a free
                    // item would stay in the cart with no paid quantity behind it.
                    if(product.hasField("old_scheme_id")) {
                        if (cart.CheckSchemeUsed(product.getInt("old_scheme_id"))) {
                            if (cart.CheckFreeItemAdded(product.getInt("old_scheme_id"))) {
                                cart.cartItemList.remove(cart.freeItemInCart);
                            }
                        }
                    }


                    // Re-adds the line with quantity 0 so the cart reflects the reset. The
                    // product's scheme_id is kept when it has one.
                    if(product.hasField("scheme_id")){
                        AddItemtoCart("normal", product, rate,current_selected_uom_id,0,0.0f,product.getInt("scheme_id"),0, foc_product_id ,0,product.getString("default_uom_name"),0.0f);
                    }else{
                        AddItemtoCart("normal", product, rate,current_selected_uom_id,0,0.0f,0,0, foc_product_id ,0,product.getString("default_uom_name"),0.0f);
                    }

                    BaseFragment.ShowAlertDialog(mContext,"MBQ Warning","Kindly place a valid "+ LabelConfigModel.SecondaryNewOrder +" quantity");

                    // Returns before the stock check, so a rejected MBQ entry never reaches
                    // PerformStockCheck.
                    return false;
                }

                // Even inside [lmax, umax], the warning stays visible unless stock_val + qty also
                // lies within [lmin, umin]. Combo and variant entries pass no warning view.
                if (mbqWarning != null && (product.getInt("stock_val") + qty) >= product.getInt("lmin") && (product.getInt("stock_val") + qty) <= product.getInt("umin") ){
                    mbqWarning.setVisibility(View.GONE);
                }else if (mbqWarning != null){
                    mbqWarning.setVisibility(View.VISIBLE);
                }
            }

            // An empty message means the stock check passed. Any other text is the reason shown to
            // the user.
            String message = PerformStockCheck("normal",qty , product, current_selected_uom_id);
            if (!message.isEmpty()) {
                // On failure the row keeps its previous sale_val, and the edit field is put back
                // to that value, so the typed quantity is discarded.
                product.put("sale_val", product.getDouble("sale_val"));
                lastItem.setText(product.getInt("sale_val") + "");
                BaseFragment.ShowAlertDialog(getActivity(),"Product Stock",message);

                return false;
            } else {
                // Only this path adds a positive quantity. The scheme and free-product arguments
                // are passed as 0 here.
                AddItemtoCart("normal", product, rate,current_selected_uom_id,qty,0.0f,0,0, 0 ,0,product.getString("default_uom_name"),0.0f);

                product.put("sale_val", qty);
            }

        }else{ sale_qty=0;
            // A zero or negative quantity clears the line instead of rejecting it. This branch
            // always returns true.
            product.put("sale_val", sale_qty);

            if(product.hasField("old_scheme_id")) {
                if (cart.CheckSchemeUsed(product.getInt("old_scheme_id"))) {
                    if (cart.CheckFreeItemAdded(product.getInt("old_scheme_id"))) {
                        cart.cartItemList.remove(cart.freeItemInCart);
                    }
                }
            }


            if(product.hasField("scheme_id")){
                AddItemtoCart("normal", product, rate,current_selected_uom_id,0,0.0f,product.getInt("scheme_id"),0, foc_product_id ,0,product.getString("default_uom_name"),0.0f);
            }else{
                AddItemtoCart("normal", product, rate,current_selected_uom_id,0,0.0f,0,0, foc_product_id ,0,product.getString("default_uom_name"),0.0f);
            }

        }

        return  true;
    }

    /**
     * Summary view with one row per line type, such as normal, damaged or return. Quantities and
     * values are summed across all lines of that type.
     */
    private void displayVariantsDetailsOnly(Context context, LinearLayout skuZoneList, List<OEDataRow> skuObjects, String defaultUom) {

        skuZoneList.removeAllViews();
        Typeface opensans_regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        // This is a HashMap keyed by type. The order of the rows on screen therefore follows the
        // map's iteration order, not the order of skuObjects.
        Map<String, OEDataRow> map = new HashMap<>();

        for (OEDataRow od : skuObjects) {

            if (map.containsKey(od.getString("type"))) {
                OEDataRow rets = map.get(od.getString("type"));

                int qty = rets.getInt("product_uom_qty") + od.getInt("product_uom_qty");

                // Each line's value is rounded before it is added. For example, lines of 2 × 10.5
                // and 3 × 4.0 combine into qty 5 and value 21 + 12 = 33.
                double value = rets.getDouble("value")+MathHelper.round(""+od.getInt("product_uom_qty")*od.getDouble("price_unit"));

                rets.put("product_uom_qty",qty);

                rets.put("value",value);

                map.put(od.getString("type"), rets);

            } else {
                OEDataRow rets = new OEDataRow();
                rets.put("type", od.getString("type"));
                rets.put("product_uom_qty", od.getInt("product_uom_qty"));
                rets.put("value",MathHelper.round(""+od.getInt("product_uom_qty")*od.getDouble("price_unit")));

                map.put(od.getString("type"), rets);
            }
        }

        for (Map.Entry<String, OEDataRow> ets : map.entrySet()) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout listItemView = (LinearLayout) inflater.inflate(R.layout.sku_lineitem, null);

            OEDataRow object = ets.getValue();

            TextView skuCode = (TextView) listItemView.findViewById(R.id.productsitem_code);

            TextView skuType = (TextView) listItemView.findViewById(R.id.productsitem_type);
            // The type label is hidden in this view. The code field carries the
            // SALE/REPLACE/RETURN text instead.
            skuType.setVisibility(View.GONE);
            skuType.setTypeface(opensans_regular);

            skuType.setText(object.getString("type").toUpperCase());

            if (object.getString("type").equalsIgnoreCase("normal")) {
                skuCode.setText("SALE");
                skuCode.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

            } else if (object.getString("type").equalsIgnoreCase("damaged")) {
                skuCode.setText("REPLACE");
                skuCode.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

            } else if (object.getString("type").equalsIgnoreCase("return")) {
                skuCode.setText("RETURN");
                skuCode.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));

            } else {
                // An unrecognised type keeps the layout's default code text but is coloured like a
                // sale.
                skuCode.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

            }

            TextView qty = (TextView) listItemView.findViewById(R.id.productsitem_qty);
            qty.setTypeface(opensans_regular);
            qty.setText(object.getInt("product_uom_qty") + " " + defaultUom);

            TextView value = (TextView) listItemView.findViewById(R.id.productsitem_up);
            value.setTypeface(opensans_regular);
            value.setText(MainActivity.currency_symbol + " " + MathHelper.round(object.getDouble("value") + ""));


            skuZoneList.addView(listItemView);
        }

    }

    /**
     * Detailed view with one row per line, in list order. Each row shows the line's name, type,
     * unit and value.
     */
    private void displayVariants(Context context, LinearLayout skuZoneList, List<OEDataRow> skuObjects, String defaultUom) {

        skuZoneList.removeAllViews();
        Typeface opensans_regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        for (OEDataRow object : skuObjects) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout listItemView = (LinearLayout) inflater.inflate(R.layout.sku_lineitem, null);

            TextView skuCode = (TextView) listItemView.findViewById(R.id.productsitem_code);
            skuCode.setTypeface(opensans_regular);
            skuCode.setText(object.getString("name"));

            TextView skuType = (TextView) listItemView.findViewById(R.id.productsitem_type);
            skuType.setTypeface(opensans_regular);

            skuType.setText(object.getString("type").toUpperCase());
            if (object.getString("type").equalsIgnoreCase("normal")) {
                skuType.setText("SALE");
                skuType.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

            } else if (object.getString("type").equalsIgnoreCase("damaged")) {
                skuType.setText("REPLACE");
                skuType.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

            } else if (object.getString("type").equalsIgnoreCase("return")) {
                skuType.setText("RETURN");
                skuType.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));

            } else {
                skuType.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

            }

            TextView qty = (TextView) listItemView.findViewById(R.id.productsitem_qty);
            qty.setTypeface(opensans_regular);
            // Uses the line's own unit name. If the unit lookup throws, the text falls back to
            // defaultUom.
            try {
                qty.setText(object.getInt("product_uom_qty") + " " + ((new ProductUomDB(context)).select(object.getInt("product_uom").intValue()).getString("name")));

            } catch (Exception e) {
                qty.setText(object.getInt("product_uom_qty") + " " + defaultUom);
                e.printStackTrace();
            }
            TextView value = (TextView) listItemView.findViewById(R.id.productsitem_up);
            value.setTypeface(opensans_regular);
            // The value is qty × price_unit rounded to 2 decimals. For example, 4 × 2.25 shows
            // 9.0.
            value.setText(MainActivity.currency_symbol+" "+MathHelper.round((object.getInt("product_uom_qty")*object.getDouble("price_unit")), 2).toString());

            skuZoneList.addView(listItemView);
        }
    }

    /**
     * Lists the schemes that apply to a product. They are grouped in the order category, product,
     * brand, template. Each group is searched only when the product's matching *_scheme count is
     * at least 1.
     */
    private void showSchemeDetailsPopup(OEDataRow product) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View popupView = inflater.inflate(R.layout.scheme_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,

                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layoutOfPopup = (LinearLayout) popupView.findViewById(R.id.itemsView);
        ImageView closePopUp = (ImageView) popupView.findViewById(R.id.closePopUp);
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
                popupWindow.dismiss();
            }
        });

        layoutOfPopup.removeAllViews();

        List<OEDataRow> listSchemes = new ArrayList<>();

        if (product.getInt("category_scheme") >= 1) {
            for (OEDataRow schemeRow : schemesAvailable) {
                if (schemeRow.hasField("criteria_type")) {

                    if (schemeRow.getString("criteria_type").equalsIgnoreCase("category") && schemeRow.hasField("criteria_category_id")) {
                        if (product.getM2ORecord("categ_id").getID() == schemeRow.getInt("criteria_category_id").intValue()) {
                            OEDataRow data = new OEDataRow();
                            data.put("schemeID", schemeRow.getInt("scheme_id"));
                            data.put("criteriaType", "category");
                            data.put("criteriaID", product.getM2ORecord("categ_id").getID());
                            listSchemes.add(data);
                        }
                    }
                }
            }
        }

        if (product.getInt("product_scheme") >= 1) {

            for (OEDataRow schemeRow : schemesAvailable) {
                if (schemeRow.hasField("criteria_type")) {

                    if (schemeRow.getString("criteria_type").equalsIgnoreCase("product") && schemeRow.hasField("criteria_product_id")) {

                        // Product ids are compared with equals() on the Integer values. The other
                        // passes compare unboxed ints.
                        if (product.getInt("id").equals(schemeRow.getInt("criteria_product_id"))) {
                            OEDataRow data = new OEDataRow();
                            data.put("schemeID", schemeRow.getInt("scheme_id"));
                            data.put("criteriaType", "product");
                            data.put("criteriaID", product.getInt("id"));
                            listSchemes.add(data);
                        }
                    }
                }
            }
        }

        if (product.getInt("brand_scheme") >= 1) {
            for (OEDataRow schemeRow : schemesAvailable) {
                if (schemeRow.hasField("criteria_type")) {

                    if (schemeRow.getString("criteria_type").equalsIgnoreCase("brand") && schemeRow.hasField("criteria_brand_id")) {
                        if (product.getM2ORecord("brand_id").getID() == schemeRow.getInt("criteria_brand_id").intValue()) {
                            OEDataRow data = new OEDataRow();
                            data.put("schemeID", schemeRow.getInt("scheme_id"));
                            data.put("criteriaType", "brand");
                            data.put("criteriaID", product.getM2ORecord("brand_id").getID());
                            listSchemes.add(data);
                        }
                    }
                }
            }
        }

        if (product.getInt("template_scheme") >= 1) {
            for (OEDataRow schemeRow : schemesAvailable) {
                if (schemeRow.hasField("criteria_type")) {

                    if (schemeRow.getString("criteria_type").equalsIgnoreCase("template") && schemeRow.hasField("criteria_template_id")) {
                        if (product.getM2ORecord("product_tmpl_id").getID() == schemeRow.getInt("criteria_template_id").intValue()) {
                            OEDataRow data = new OEDataRow();
                            data.put("schemeID", schemeRow.getInt("scheme_id"));
                            data.put("criteriaType", "template");
                            data.put("criteriaID", product.getM2ORecord("product_tmpl_id").getID());
                            listSchemes.add(data);
                        }
                    }
                }
            }
        }

        for (OEDataRow data : listSchemes) {

            TextView tvSchemeItem = new TextView(mContext);
            final TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(20, 20, 20, 20);
            tvSchemeItem.setPadding(10, 16, 10, 32);
            tvSchemeItem.setLayoutParams(params);

            try {

                // Entries without a positive schemeID are not shown. Any exception while building
                // one entry skips only that entry.
                if (data.hasField("schemeID") && data.getInt("schemeID") > 0) {
                    final OEDataRow schemeRow = new SaleSchemeDB(mContext).select(data.getInt("schemeID").intValue());
                    // The scheme name is used only when it is present and feature_show_scheme_name
                    // is installed. Otherwise a generated description based on the matched
                    // criteria is shown.
                    tvSchemeItem.setText(schemeRow.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name",mContext) ? schemeRow.getString("name") : SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, data.getString("criteriaType"), data.getInt("criteriaID").intValue(), "popup"));

                    tvSchemeItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                showDescPopup(mContext, schemeRow.getString("description"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    layoutOfPopup.addView(tvSchemeItem);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        popupWindow.setFocusable(true);
        // Dims the main frame behind the popup. Every dismiss path resets the alpha to 0.
        scope.main().mainframe.getForeground().setAlpha(220);

        // Showing is posted to the drawer layout, so the popup opens from its message queue and
        // not during this call.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
            }
        });
    }

    /**
     * Popup for recording a retailer's current stock of one product. The count is always stored in
     * the product's default unit.
     */
    public void ShowRetailerStockPickerPopup(final Context context, final OEDataRow row) throws Exception {

        // A null row means the product is gone from local data, so no popup is built.
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }

        final ProductUomDB uomdb = new ProductUomDB(getActivity());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.distributor_stock_picker, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView productName = (TextView) popupView.findViewById(R.id.productname);
        productName.setText(row.getString("name") + " (" + row.getString("default_code") + ")");
        final TextView quantity = (TextView) popupView.findViewById(R.id.quantity);
        TextView currentStock = (TextView) popupView.findViewById(R.id.current_stock);
        currentStock.setText(MathHelper.roundFloat(row.getFloat("stock_qty")).toString());

        final TextView productUomTextView = (TextView) popupView.findViewById(R.id.productUom_textview);

        final Spinner spnProductUom = (Spinner) popupView.findViewById(R.id.product_uom_spn);
        // The unit spinner is hidden, so only the fixed uom_id label is offered.
        spnProductUom.setVisibility(View.GONE);

        final OEDataRow uomdata = uomdb.select(row.getM2ORecord("uom_id").getID());
        productUomTextView.setText(uomdata.getString("name"));
        productUomTextView.setVisibility(View.VISIBLE);


        Button ok = (Button) popupView.findViewById(R.id.okNumButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double qty = 0;
                try {
                    // Non-numeric or empty input throws here and shows the "Enter valid quantity"
                    // toast. The popup stays open. Failures later in this try block show the same
                    // toast.
                    qty = Double.valueOf(quantity.getText().toString());

                    OEValues vals = new OEValues();

                    vals.put("retailer_id", customer_id);
                    vals.put("product_id", row.getInt("id"));
                    vals.put("quantity",qty);
                    vals.put("stock_date",OEDate.getDate());
                    vals.put("uom_id",row.getM2ORecord("uom_id").getID());

                  // Links the stock entry to the current visit's activity when one can be found.
                  // When no activity is found, the entry is saved without activity_id.
                  OEDataRow activity_row =  new BeatOrdersDB(mContext).select( RetailerProductStockDB.getStockActivityMID(mContext,customer_id, beatplanid,beatscheduleid,false,unscheduled_visit));

                    if(activity_row!=null && activity_row.hasField("id")) {
                        vals.put("activity_id", activity_row.getInt("id"));
                    }

                    new RetailerProductStockDB(getActivity()).create(vals);

                    // Updates the in-memory row so the new count is available before
                    // RefreshPageData runs.
                    row.put("stock_qty",qty);
                    row.put("stock_uom", uomdata.getString("name"));
                    row.put("stock_date", vals.getString("stock_date"));

                    ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
                    popupWindow.dismiss();

                    // The stock entry is already saved locally before this upload starts. Upload
                    // errors reach the user as the generic support message.
                    BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Retailer Product Stock", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {

                                RetailerProductStockService.uploadRetailerStockS(getActivity());

                                return null;

                            } catch (Exception e) {
                                throw  new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }

                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            // Reloads the page data once the upload task finishes.
                            RefreshPageData();
                            return null;
                        }
                    });


                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Enter valid quantity", Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button cancel = (Button) popupView.findViewById(R.id.cancelNumButton);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            popupWindow.setFocusable(true);
            ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(220);

            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
                }
            });
        }

    /**
     * Builds and shows the full-screen picker for one product row, covering unit, price, quantity,
     * mode and scheme, and adds the line to the cart on OK. The row itself is updated with sale,
     * return, sample or replace quantities and with a downloaded image.
     */
    public void ShowItemPickerPopup(final Context ctx, final OEDataRow row) throws Exception {

        // Blocks a second popup while one is open; the dismiss listener clears the flag.
        if (itempickerShown) return;
        type = "normal";
        itempickerShown = true;
        // The per-popup selections start empty on each open, and 0 means none chosen.
        scheme_id = 0;

        replacement_reason_id = 0;
        foc_product_id = 0;


        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.product_pick, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        productTitleTextView = (TextView) popupView.findViewById(R.id.product_name);
        unit_price_dicount = (ImageView) popupView.findViewById(R.id.edit_unit_price);
        productTitleTextView.setText(row.getString("name") + " (" + row.getString("default_code") + ")");

        totalTextView = (TextView) popupView.findViewById(R.id.product_price);
        unitpriceTextView = (EditText) popupView.findViewById(R.id.unit_price);
        qtypicker = (EditText) popupView.findViewById(R.id.quantity_picker);

        LinearLayout discountLayout = (LinearLayout) popupView.findViewById(R.id.discountLayout);
        increaseQuantity = (ImageButton) popupView.findViewById(R.id.increase_quantiy_button);
        decreaseQuantity = (ImageButton) popupView.findViewById(R.id.decrease_quantity_button);

        CircularImageView product_image = (CircularImageView) popupView.findViewById(R.id.productimage);

        spn_scheme = (Spinner) popupView.findViewById(R.id.spn_scheme);
        layoutScheme = (LinearLayout) popupView.findViewById(R.id.layoutScheme);

        product_discount = (TextView) popupView.findViewById(R.id.product_discount);

        LinearLayout modeSelector = (LinearLayout) popupView.findViewById(R.id.uom_lyt);
        TextView _product_pricelist = popupView.findViewById(R.id.product_pricelist);
        TextView product_mrp = popupView.findViewById(R.id.product_mrp);
        TextView product_margin = popupView.findViewById(R.id.product_margin);
        sampleParentText = popupView.findViewById(R.id.sampleParentText);
        discountLayout.setVisibility(View.GONE);
        if (pricelist_row != null && pricelist_row.hasField(("name"))) {
            _product_pricelist.setVisibility(View.VISIBLE);
            _product_pricelist.setText(pricelist_row.getString("name"));
            // The PTD and margin lines appear only when a named pricelist row is set.
            if (row.hasField("old_ptd")) {
                product_mrp.setVisibility(View.VISIBLE);
                product_mrp.setText("PTD : " + MathHelper.roundConfig(row.getString("old_ptd")));
            }
            if (row.hasField("percent_price")) {
                product_margin.setVisibility(View.VISIBLE);
                product_margin.setText("Margin : " + MathHelper.roundConfig("" + row.getDouble("percent_price")) + "%");
            }
        }

        if (row.hasField("image")) {
            // A cached image is decoded from the row. Otherwise the product is loaded from the
            // server in the background, and the image is read back and stored on the row so later
            // opens skip the download.
            Bitmap bm = Base64Helper.getBitmapImage(getContext(), row.getString("image"));
            if (bm != null) {
                product_image.setImageBitmap(bm);
            }

        } else {
            BaseFragment.PerformBackGroundTask(getContext(), "Downloading File...",
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            ODomain downloaddomain = new ODomain();
                            downloaddomain.add("id", "=", row.getInt("id"));
                            db(mContext).getOEInstance().LazyLoadFromServer(downloaddomain, null);
                            return null;
                        }
                    },
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            OEDataRow refresh_row = new ProductsDB(getActivity()).select(row.getInt("id"));
                            Bitmap bm = Base64Helper.getBitmapImage(getContext(), refresh_row.getString("image"));

                            if (bm != null) {
                                product_image.setImageBitmap(bm);
                                row.put("image", refresh_row.getString("image"));
                            }
                            return null;
                        }
                    }
            );

        }
        layout_price = (LinearLayout) popupView.findViewById(R.id.product_price_layout);
        totalPriceLayout = (LinearLayout) popupView.findViewById(R.id.totalPriceLayout);
        layout_sample_parent = (LinearLayout) popupView.findViewById(R.id.sample_parent_layout);
        LinearLayout mode_selector = (LinearLayout) popupView.findViewById(R.id.order_mode_selector);
        LinearLayout saleops = (LinearLayout) popupView.findViewById(R.id.saleOptions);
        mode_normal = (TextView) popupView.findViewById(R.id.order_mode_normal);
        mode_return = (TextView) popupView.findViewById(R.id.order_mode_return);
        mode_sample = (TextView) popupView.findViewById(R.id.order_mode_sample);
        mode_damaged = (TextView) popupView.findViewById(R.id.order_mode_damaged);
        layoutReplace = (LinearLayout) popupView.findViewById(R.id.layoutReplace);

        //init item picker
        qtypicker.setText("1");

        //Unit
        unit_price = row.getFloat("lst_price");
        ProductUomDB product_uom_rows = new ProductUomDB(getActivity());
        // Both ids start at the product's own unit. The unit listener converts prices only when
        // the two ids differ, so the initial spinner selection leaves the price unchanged.
        last_changed_uom_id = current_selected_uom_id = Integer.parseInt(row.getM2ORecord("uom_id").getValue());
        List<OEDataRow> product_uom = product_uom_rows.select("id = ? AND active = 'true' ", new String[]{"" + current_selected_uom_id});
        // Without an active unit record the popup is not shown, and the user is asked to run a
        // master sync.
        if (product_uom.size() == 0) {
            aLog.error("Missing UOM Master for UOM : " + current_selected_uom_id);
            BaseFragment.ShowAlertDialog(ctx, "Oops...", "Missing UOM Data, kindly perform a master sync . . .");
            return;
        } else {
            product_uom_row = product_uom.get(0);
        }
        //Populate spinner for uom
        String uom_condition = "category_id = ? and active = 'true' and hide_in_sales <> 'true' and id not in (" + current_selected_uom_id + ")";
        String uom_condition_values[] = new String[]{"" + product_uom_row.getM2ORecord("category_id").getID()};
        uom_spinner = (Spinner) popupView.findViewById(R.id.product_uom_spn);
        ProductUomDB productUomDB = new ProductUomDB(ctx);
        spinnerRows = productUomDB.SelectSpinnerData("id", "name", uom_condition, uom_condition_values, null);

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(ctx, R.layout.spinner_item_newui, spinnerRows);
        // The query above leaves out the product's own unit, and it is appended last here, so it
        // appears once and is the entry selected next. The adapter holds this same list, so a row
        // added after the adapter was created still shows.
        spinnerRows.add(new SpinnerObject(current_selected_uom_id, product_uom.get(0).getString("name")));
        uom_spinner.setAdapter(adapter);
        uom_spinner.setSelection(spinnerRows.size() - 1);

        //Disc
        if (row.hasField("extra_margin")) {
            discountLayout.setVisibility(View.VISIBLE);
            product_discount.setText(row.getDouble("extra_margin") + "%");
        } else {
            product_discount.setText("0%");
        }

        // The net price is the list price less extra_margin percent, e.g. 200 at 10% gives 180.
        // The unit price field still shows the list price; only the totals use the net value.
        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            finalUnitPrice = row.getFloat("lst_price") - (row.getFloat("lst_price") * row.getFloat("extra_margin") / 100f);
        } else {
            finalUnitPrice = row.getFloat("lst_price");
        }


        //Total Price
        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
            // qtypicker was just set to "1", so this shows one unit at the net price.
            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + ((Integer.parseInt(qtypicker.getText().toString())) * finalUnitPrice)));
        } else {
            Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();

        }

        // This text is set before the watchers are attached further down, so it does not trigger a
        // recalculation.
        unitpriceTextView.setText("" + row.getFloat("lst_price"));

        //Clear scheme
        layoutScheme.setVisibility(View.GONE);
        has_schemes = false;

        if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())) {
            //Schemes
            List<OEDataRow> scheme_data = new ArrayList<>();
            //build scheme rows
            OEDataRow no_scheme_row = new OEDataRow();
            // Row id 0 stands for "no scheme", and scheme_id 0 skips every scheme check on OK. The
            // product therefore counts as having schemes only when the list holds more than this
            // one row.
            no_scheme_row.put("id", 0);
            no_scheme_row.put("title", " No Scheme selected");
            no_scheme_row.put("details", " Click to select");
            scheme_data.add(no_scheme_row);

            //Schemes Added
            SaleSchemeDB salesSchemeRows = new SaleSchemeDB(getActivity());
            try {
                // Any failure while fetching or formatting schemes is logged and dropped, and the
                // rows added up to that point are kept. Each scheme is expected to give at least
                // three detail strings.
                List<OEDataRow> schemes = salesSchemeRows.FetchSchemes(row.getInt("id"), "P", "qps", customer_territory_id, false);
                for (OEDataRow scheme : schemes) {
                    List<String> scheme_details = SaleSchemeDB.GenerateSchemeDetails(scheme);
                    OEDataRow new_row = new OEDataRow();
                    new_row.put("id", scheme.getInt("id"));
                    new_row.put("title", scheme_details.get(0));
                    new_row.put("details", scheme_details.get(1) + " " + scheme_details.get(2));
                    scheme_data.add(new_row);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            if (scheme_data.size() > 1) {
                has_schemes = true;
                layoutScheme.setVisibility(View.VISIBLE);
                //set scheme adapter
                OEDataRowSpinnerAdapter scheme_adapter = new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, scheme_data);
                spn_scheme.setAdapter(scheme_adapter);

                spn_scheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (spn_scheme.getSelectedItem() != null) {
                            // The placeholder row yields 0, which means no scheme.
                            scheme_id = ((OEDataRow) spn_scheme.getSelectedItem()).getInt("id");
                        } else {
                            scheme_id = 0;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } else {
                has_schemes = false;
            }
        }

        try {

            unit_price_dicount.setVisibility(View.GONE);
            if (ModulesConfig.IsInstalled("feature_primary_product_priceedit", getActivity())) {
                priceedit_enabled = true;
                unitpriceTextView.setEnabled(true);
            } else {
                unitpriceTextView.setEnabled(false);
                priceedit_enabled = false;
            }
            PricelistItemDB pricelistDb = new PricelistItemDB(mContext);
            //Price limit checking
            List<OEDataRow> pricelist_item = pricelistDb.selectRaw("pricelist_id=" + pricelist_id + " AND product_id = " + row.getInt("id"));
            // Only the first pricelist line for this product is read. A margin bound is taken only
            // when it is positive, and the bounded discount popup needs both bounds. Otherwise the
            // discount button appears only with feature_allow_price_discount, and then it allows 0
            // to 100.
            int length = pricelist_item.size();

            if (length > 0) {
                minValue = Double.valueOf(0);
                maxValue = Double.valueOf(0);
                if (pricelist_item.get(0).getDouble("price_min_margin") > 0)
                    minValue = pricelist_item.get(0).getDouble("price_min_margin");
                if (pricelist_item.get(0).getDouble("price_max_margin") > 0)
                    maxValue = pricelist_item.get(0).getDouble("price_max_margin");

                if (minValue > 0 && maxValue > 0) {
                    unit_price_dicount.setVisibility(View.VISIBLE);

                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            ShowPriceDiscountPopup(minValue, maxValue, row);
                        }
                    });
                } else {
                    if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                        unit_price_dicount.setVisibility(View.VISIBLE);

                        unit_price_dicount.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                ShowPriceDiscountPopup(0.0, 100.0, row);
                            }
                        });
                    }
                }
            } else {
                if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                    unit_price_dicount.setVisibility(View.VISIBLE);

                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            ShowPriceDiscountPopup(0.0, 100.0, row);
                        }
                    });
                }
            }

            // mode_preselected: a sample or return mode has already been set up as the default
            boolean has_sample = false, has_return = false, hasReplacement = false, mode_preselected = false;

            // Quick cart hides the normal tab and the unit selector. type stays "normal" unless a
            // mode below preselects another one.
            if (ModulesConfig.IsInstalled("feature_primary_quick_cart", mContext)) {
                mode_normal.setVisibility(View.GONE);
                modeSelector.setVisibility(View.GONE);
            } else {
                mode_normal.setVisibility(View.VISIBLE);
                totalPriceLayout.setVisibility(View.VISIBLE);
                type = "normal";
                if (has_schemes) {
                    scheme_id = 0;
                    spn_scheme.setSelection(0);
                    layoutScheme.setVisibility(View.VISIBLE);
                } else {
                    layoutScheme.setVisibility(View.GONE);
                }
                totalTextView.setTextColor(Color.parseColor("#4BBC73"));

                mode_normal.setBackgroundResource(R.color.android_green);
                mode_return.setBackgroundResource(R.color.white);
                mode_sample.setBackgroundResource(R.color.white);

                mode_normal.setTextColor(Color.parseColor("#fafafa"));
                mode_return.setTextColor(Color.parseColor("#4BBC73"));
                mode_sample.setTextColor(Color.parseColor("#4BBC73"));

                mode_normal.setTypeface(null, Typeface.BOLD);
                mode_return.setTypeface(null, Typeface.NORMAL);
                mode_sample.setTypeface(null, Typeface.NORMAL);

                layout_price.setVisibility(View.VISIBLE);
                totalPriceLayout.setVisibility(View.VISIBLE);
                layout_sample_parent.setVisibility(View.GONE);

                //Reset damaged tab
                mode_damaged.setBackgroundResource(R.color.white);
                mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
                mode_damaged.setTypeface(null, Typeface.NORMAL);

                // Normal mode selects product_set_uom_id when it is among the listed units;
                // otherwise the product's own unit stays selected.
                for (SpinnerObject option : spinnerRows) {
                    if (option.getId().equals(product_set_uom_id)) {
                        uom_spinner.setSelection(spinnerRows.indexOf(option));
                        break;
                    }
                }
            }

            // Modes are tried in the order sample, return, damaged. mode_preselected lets only the
            // first one enabled pre-fill its stored quantity and, in quick cart, open itself.
            if (ModulesConfig.IsInstalled("feature_primary_product_sample", getActivity())) {
                has_sample = true;
                mode_sample.setVisibility(View.VISIBLE);
                if (row.getInt("sample_val") > 0) {
                    qtypicker.setText(row.getString("sample_val"));
                }
                if (feature_quickcart) {
                    performSampleClick(popupView);
                }

                if (ModulesConfig.IsInstalled("feature_primary_sample_parent_link", getActivity())) {
                    final ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.sample_parent_spinner);

                    List<OEDataRow> cartItems = cart.cartItemList;
                    int totalItems = cartItems.size();
                    // With parent linking on, a sample needs a parent line in the cart. An empty
                    // cart therefore hides the sample tab and leaves the return tab free to
                    // preselect.
                    if (totalItems <= 0) {
                        mode_sample.setVisibility(View.GONE);
                    } else {
                        List<SpinnerObject> options = new ArrayList<>();
                        for (OEDataRow item : cartItems) {
                            // Only lines that are not samples and have a nonzero quantity can be a
                            // sample's parent. The chosen product id goes to foc_product_id.
                            if (!item.getString("type").equalsIgnoreCase("sample") && item.getInt("product_uom_qty") != 0) {
                                options.add(new SpinnerObject(item.getInt("product_id"), item.getString("name") + "(" + item.getString("default_code") + ")"));
                            }
                        }
                        ArrayAdapter<SpinnerObject> sample_parent_adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, options);
                        sample_parent_spinner.setAdapter(sample_parent_adapter);
                        sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                SpinnerObject selection = (SpinnerObject) sample_parent_spinner.getSelectedItem();
                                foc_product_id = (int) selection.getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        mode_preselected = true;
                    }
                } else {
                    mode_preselected = true;
                }
            } else {
                mode_sample.setVisibility(View.GONE);
            }
            if (ModulesConfig.IsInstalled("feature_primary_product_return", getActivity())) {
                has_return = true;
                mode_return.setVisibility(View.VISIBLE);

                if (!mode_preselected) {
                    if (row.getInt("return_val") > 0) {
                        qtypicker.setText("" + row.getInt("return_val"));
                    }
                    if (feature_quickcart) {
                        performReturnClick();
                    }
                    mode_preselected = true;
                }

            } else {
                mode_return.setVisibility(View.GONE);
                mode_preselected = false;
            }
            if (ModulesConfig.IsInstalled("feature_primary_product_damaged", getActivity())) {
                hasReplacement = true;
                mode_damaged.setVisibility(View.VISIBLE);

                if (!mode_preselected && feature_quickcart) {
                    performDamageClick(popupView);
                }
                //Replacement product picker if custom replacement is enabled
                if (ModulesConfig.IsInstalled("feature_primary_allow_custom_replacement", getActivity())) {
                    final ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.sample_parent_spinner);
                    if (mOriginalDataList.size() > 0) {

                        List<SpinnerObject> options = new ArrayList<>();
                        // The leading entry with id 0 keeps "no replacement chosen" selectable. OK
                        // refuses a damaged line while foc_product_id is 0.
                        options.add(new SpinnerObject(0, ""));
                        for (OEDataRow item : mOriginalDataList) {
                            options.add(new SpinnerObject(item.getInt("id"), item.getString("name") + "(" + item.getString("default_code") + ")"));
                        }
                        ArrayAdapter<SpinnerObject> sample_parent_adapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, options);
                        sample_parent_spinner.setAdapter(sample_parent_adapter);
                        sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                SpinnerObject selection = (SpinnerObject) sample_parent_spinner.getSelectedItem();
                                foc_product_id = (int) selection.getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                }
            } else {
                mode_damaged.setVisibility(View.GONE);
            }
            //QuickCart Fix
            if (feature_quickcart && !(has_return) && !has_sample && !hasReplacement) {
                mode_selector.setVisibility(View.INVISIBLE);
                saleops.setVisibility(View.GONE);
            }
            if (this.order_edit_mode) {

                // When an existing order is being edited, its type fixes the mode. An empty,
                // "none", "null" or "sale" type allows only the normal tab. "replace", "return" or
                // "sample" shows only that tab, and a return order switches to return mode at
                // once.
                if (!cart.order_type.equalsIgnoreCase("") && !cart.order_type.equalsIgnoreCase("none") && !cart.order_type.equalsIgnoreCase("null") && !cart.order_type.equalsIgnoreCase("sale")) {

                    mode_normal.setVisibility(View.GONE);
                    mode_sample.setVisibility(View.GONE);
                    mode_return.setVisibility(View.GONE);
                    mode_damaged.setVisibility(View.GONE);

                    if (cart.order_type.equalsIgnoreCase("replace")) {
                        mode_damaged.setVisibility(View.VISIBLE);
                    }
                    if (cart.order_type.equalsIgnoreCase("return")) {
                        mode_return.setVisibility(View.VISIBLE);
                        performReturnClick();
                    }
                    if (cart.order_type.equalsIgnoreCase("sample")) {
                        mode_sample.setVisibility(View.VISIBLE);
                    }

                } else {
                    mode_normal.setVisibility(View.VISIBLE);
                    mode_sample.setVisibility(View.GONE);
                    mode_return.setVisibility(View.GONE);
                    mode_damaged.setVisibility(View.GONE);

                }
            }


            //Price and quantity Change listeners
            unitpriceTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Empty or unparsable input counts as 0. The rounded value becomes unit_price, and
                // OK rejects 0 in normal mode for a product that has a list price.
                @Override
                public void afterTextChanged(Editable s) {
                    Float temp_price = 0f;
                    try {
                        if (!unitpriceTextView.getText().toString().equalsIgnoreCase("")) {
                            temp_price = Float.parseFloat(unitpriceTextView.getText().toString());
                        }
                    } catch (Exception ef) {
                    }

                    unit_price = MathHelper.roundConfig("" + temp_price).floatValue();
                    if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                        finalUnitPrice = unit_price - ((unit_price * row.getFloat("extra_margin")) / 100f);
                    } else {
                        finalUnitPrice = unit_price;
                    }

                    if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                        try {
                            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + ((Integer.parseInt(qtypicker.getText().toString())) * finalUnitPrice)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            qtypicker.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {
                        if (!qtypicker.getText().toString().equalsIgnoreCase("") && !unitpriceTextView.getText().toString().equalsIgnoreCase("")) {
                            int quantity = Integer.parseInt(qtypicker.getText().toString());
                            Float price = Float.parseFloat(unitpriceTextView.getText().toString());
                            String TotalPrice = String.valueOf(quantity * price);
                            totalTextView.setText(MainActivity.currency_symbol + TotalPrice);
                        }
                    } catch (Exception ex) {}
                }
            });

            mode_normal.setOnClickListener(new View.OnClickListener() {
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

                    mode_normal.setBackgroundResource(R.color.android_green);
                    mode_return.setBackgroundResource(R.color.white);
                    mode_sample.setBackgroundResource(R.color.white);

                    mode_normal.setTextColor(Color.parseColor("#fafafa"));
                    mode_return.setTextColor(Color.parseColor("#4BBC73"));
                    mode_sample.setTextColor(Color.parseColor("#4BBC73"));

                    mode_normal.setTypeface(null, Typeface.BOLD);
                    mode_return.setTypeface(null, Typeface.NORMAL);
                    mode_sample.setTypeface(null, Typeface.NORMAL);

                    layout_price.setVisibility(View.VISIBLE);
                    totalPriceLayout.setVisibility(View.VISIBLE);
                    layout_sample_parent.setVisibility(View.GONE);

                    //Reset damaged tab
                    mode_damaged.setBackgroundResource(R.color.white);
                    mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
                    mode_damaged.setTypeface(null, Typeface.NORMAL);

                    for (SpinnerObject option : spinnerRows) {
                        if (option.getId().equals(product_set_uom_id)) {
                            uom_spinner.setSelection(spinnerRows.indexOf(option));
                            break;
                        }
                    }
                }
            });

            mode_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (row.getInt("return_val") > 0) {
                        qtypicker.setText("" + row.getInt("return_val"));
                    }

                    performReturnClick();
                }
            });
            mode_damaged.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        performDamageClick(popupView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });


            mode_sample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        if (row.getInt("sample_val") > 0) {
                            qtypicker.setText(row.getString("sample_val"));
                        }

                        performSampleClick(popupView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception ef) {
            aLog.error(ef.getMessage());
            Toast.makeText(ctx, "Something went wrong..", Toast.LENGTH_SHORT).show();
            mode_selector.setVisibility(View.INVISIBLE);
        }
        //Settings event listeners
        increaseQuantity.setOnClickListener(new View.OnClickListener() {
            // The plus button stops at 9999. An unreadable quantity counts as 0, so the first
            // press gives 1.
            @Override
            public void onClick(View v) {
                Integer currentQuantity = 0;
                try {
                    currentQuantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception ex) {
                }

                if (currentQuantity < 9999) {
                    String increaseQuantity = String.valueOf(currentQuantity + 1);
                    qtypicker.setText(increaseQuantity);
                    Float price = 0f;
                    try {
                        price = Float.parseFloat("" + unitpriceTextView.getText().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                        finalUnitPrice = price - (price * row.getFloat("extra_margin") / 100f);
                    } else {
                        finalUnitPrice = price;
                    }

                    String TotalPrice = String.valueOf(MathHelper.roundConfig("" + ((currentQuantity + 1) * finalUnitPrice)));
                    try {
                        totalTextView.setText(MainActivity.currency_symbol + TotalPrice);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        decreaseQuantity.setOnClickListener(new View.OnClickListener() {
            // The minus button never goes below 1, and an unreadable quantity becomes 1.
            @Override
            public void onClick(View v) {
                Integer currentQuantity = 1;
                try {
                    currentQuantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception ex) {
                }
                if (currentQuantity > 1) {
                    currentQuantity = currentQuantity - 1;
                }
                String decreaseQuantity = String.valueOf(currentQuantity);
                qtypicker.setText("" + decreaseQuantity);

                Float price = 1f;
                try {
                    price = Float.parseFloat("" + unitpriceTextView.getText().toString());
                } catch (Exception ex) {}

                if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                    finalUnitPrice = price - (price * row.getFloat("extra_margin") / 100f);
                } else {
                    finalUnitPrice = price;
                }

                String TotalPrice = String.valueOf(MathHelper.roundConfig("" + ((currentQuantity) * finalUnitPrice)));

                try {
                    totalTextView.setText(MainActivity.currency_symbol + TotalPrice);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        uom_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    SpinnerObject selectedUom = (SpinnerObject) uom_spinner.getSelectedItem();
                    current_selected_uom_id = (int) selectedUom.getId();
                    // A unit change converts the price through the base unit: divide by the old
                    // unit's factor_inv, then multiply by the new one's. With factor_inv 12 for
                    // the old unit and 1 for the new, 120.00 becomes 10.00. When unit_price is 0
                    // nothing is converted and last_changed_uom_id is left as it was, so the next
                    // change still converts from the earlier unit.
                    if (last_changed_uom_id != current_selected_uom_id) {
                        old_unit_price = unit_price;
                        if (unit_price != 0) {
                            ProductUomDB productUomDB = new ProductUomDB(getActivity());
                            OEDataRow current_uom = productUomDB.select(current_selected_uom_id);
                            OEDataRow last_uom = productUomDB.select(last_changed_uom_id);

                            float reduced_price = 0f;
                            float reduced_final_price = 0f;
                            if (unitPriceChanged) {
                                float old_price = Float.parseFloat("" + old_unit_price);
                                reduced_price = old_price / last_uom.getFloat("factor_inv");

                            } else {
                                reduced_price = unit_price / last_uom.getFloat("factor_inv");
                            }
                            reduced_final_price = (finalUnitPrice / last_uom.getFloat("factor_inv"));

                            unit_price = reduced_price * current_uom.getFloat("factor_inv");
                            // finalUnitPrice is scaled by the same ratio, so any margin already
                            // taken off carries over into the new unit.
                            finalUnitPrice = reduced_final_price * current_uom.getFloat("factor_inv");
                            unit_discount_value = 0;

                            unitpriceTextView.setTag("code");
                            // Setting this text runs the price watcher straight away. The watcher
                            // re-reads the two-decimal value, rounds it again and recomputes
                            // unit_price and finalUnitPrice from it, all before the total below is
                            // shown.
                            unitpriceTextView.setText("" + MathHelper.round(unit_price, 2));
                            unitpriceTextView.setTag(null);
                            uom_spinner.setId(current_selected_uom_id);
                            last_changed_uom_id = current_selected_uom_id;

                            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        Button okNumButton = (Button) popupView.findViewById(R.id.okNumButton);
        okNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer quantity = 0;
                try {
                    quantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception ef) {
                }
                // A product with a nonzero list price cannot be added as a normal line at a zero
                // or negative price. Zero-priced products and the other modes pass this check.
                if ((row.getFloat("lst_price") != 0) && type.equalsIgnoreCase("normal") && unit_price <= 0) {
                    Toast.makeText(getActivity(), "Invalid price selected !!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (quantity > 0) {
                    try {
                        //Damage condition
                        if ((type.equalsIgnoreCase("damaged")) && ModulesConfig.IsInstalled("feature_primary_allow_custom_replacement", getActivity())) {
                            // With custom replacement enabled, a damaged line needs both a
                            // replacement product and a reason before it is added, and it skips
                            // the scheme checks.
                            if (foc_product_id == 0) {
                                Toast.makeText(ctx, "Kindly Select the Replacement Product", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (replacement_reason_id == 0) {
                                Toast.makeText(ctx, "Kindly Select the Replacement Reason", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0f, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                            popupWindow.dismiss();
                        } else {
                            //Scheme Check
                            if (scheme_id != 0 && type.equalsIgnoreCase("normal")) {
                                try {
                                    // A scheme may back only one line per cart. The selected unit
                                    // must be the scheme's qps_uom_id, the threshold must be
                                    // positive and the quantity must reach it. Each failure stops
                                    // the add with a message and keeps the popup open.
                                    if (cart.CheckSchemeUsed(scheme_id)) {
                                        Toast.makeText(getActivity(), "This scheme is already in use", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    SaleSchemeDB salesSchemeRows = new SaleSchemeDB(ctx);
                                    OEDataRow scheme_row = salesSchemeRows.select(scheme_id);
                                    if (scheme_row != null) {
                                        if (scheme_row.hasField("qps_uom_id") && scheme_row.getM2ORecord("qps_uom_id").getID() != current_selected_uom_id) {
                                            Toast.makeText(getActivity(), "Unit of Measure mismatch", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Refusing a zero or negative threshold here also keeps
                                        // the quantity / qps_uom_qty division further down from
                                        // dividing by zero.
                                        if (scheme_row.hasField("qps_uom_qty") && scheme_row.getInt("qps_uom_qty") <= 0) {
                                            Toast.makeText(getActivity(), "QPS scheme qty config error, Contact support team.", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        if (quantity >= scheme_row.getInt("qps_uom_qty")) {

                                            //Reward Checks
                                            if (scheme_row.hasField("reward_type") && scheme_row.getString("reward_type").equalsIgnoreCase("product") && scheme_row.hasField("promo_uom_id") && scheme_row.hasField("promo_uom_qty") && scheme_row.hasField("promo_product_id")) {
                                                //free product
                                                String reward_error = "";
                                                try {
                                                    //check if the reward product is in the reward territory and allowed by seller
                                                    TerritoryProductDB temp_product = new TerritoryProductDB(ctx);
                                                    // The reward product must be listed for this
                                                    // customer's territory, with customer_id as the
                                                    // distributor. A failing query is reported as a
                                                    // config error rather than as the product being
                                                    // unavailable.
                                                    List<OEDataRow> allowed_products = temp_product.selectRaw("product_id = " + scheme_row.getM2ORecord("promo_product_id").getID() + " and territory_id = " + customer_territory_id + " and distributor_id = " + customer_id);
                                                    if (allowed_products.size() < 1) {
                                                        reward_error = "Scheme reward product not available in seller territory!!";
                                                    }
                                                } catch (Exception ex) {
                                                    reward_error = "Invalid scheme reward product config for Scheme!!";
                                                }

                                                if (!reward_error.equalsIgnoreCase("")) {
                                                    Toast.makeText(getActivity(), reward_error, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                //check if provided product is valid
                                                ProductsDB product_row = new ProductsDB(ctx);
                                                OEDataRow free_product_row = product_row.select(scheme_row.getM2ORecord("promo_product_id").getID());
                                                if (free_product_row != null) {
                                                    int scheme_multiple = quantity / scheme_row.getInt("qps_uom_qty");
                                                    AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0f, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                                                    popupWindow.dismiss();
                                                } else {
                                                    Toast.makeText(ctx, "Invalid scheme reward product config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                                }
                                            } else if (scheme_row.hasField("reward_type") && scheme_row.getString("reward_type").equalsIgnoreCase("discount") && scheme_row.hasField("margin")) {
                                                // A discount reward is an amount off the line,
                                                // worked out from the undiscounted unit_price: 10
                                                // units at 50.00 with margin 5 gives 25.00. It goes
                                                // in the same argument position that a normal line
                                                // uses for discount_percent.
                                                float discounted_value = quantity * unit_price * scheme_row.getFloat("margin") / 100f;
                                                AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, discounted_value, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                                                popupWindow.dismiss();
                                            } else if (scheme_row.hasField("reward_type") && scheme_row.getString("reward_type").equalsIgnoreCase("amount") && scheme_row.hasField("reward_amount")) {

                                                float discounted_value = 0;
                                                // An amount reward adds no line discount;
                                                // reward_amount is passed in the last argument
                                                // instead.
                                                float free_amount = scheme_row.getFloat("reward_amount");
                                                AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, discounted_value, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), free_amount);
                                                popupWindow.dismiss();
                                            } else {
                                                Toast.makeText(ctx, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            }

                                        } else {
                                            Toast.makeText(getActivity(), "Kindly check the scheme criteria !!!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(ctx, "Invalid scheme config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception ef) {
                                    ef.printStackTrace();
                                    Toast.makeText(ctx, "Scheme config error, Contact support team !!", Toast.LENGTH_SHORT).show();
                                }

                            } else {

                                //Add normal itmes
                                AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, discount_percent, scheme_id, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                                //set sale val
                                if (type.equalsIgnoreCase("normal") && current_selected_uom_id == Integer.parseInt(row.getM2ORecord("uom_id").getValue())) {
                                    // sale_val is stored only when the line uses the product's own
                                    // unit, so it always counts in that unit. return_val,
                                    // sample_val and replace_val are stored whatever the unit, and
                                    // the first two pre-fill the quantity the next time the popup
                                    // opens.
                                    row.put("sale_val", quantity);
                                }

                                //Return items
                                if (type.equalsIgnoreCase("return")) {
                                    row.put("return_val", quantity);
                                } else if (type.equalsIgnoreCase("sample")) {
                                    row.put("sample_val", quantity);
                                } else if (type.equalsIgnoreCase("damaged")) {
                                    row.put("replace_val", quantity);
                                }
                                popupWindow.dismiss();
                            }
                        }

                        // Redraws the search list so the values just put on the row show up.
                        if (IsSearchVisible() != View.GONE && mSearcListView != null) {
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

        Button cancelNumButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });


        // The scheme picker starts hidden even when schemes exist; the normal tab's click handler
        // shows it again.
        layoutScheme.setVisibility(View.GONE);
        //setup popup
        popupWindow.setFocusable(true);
        // Dismissing clears the dim, releases the open guard and reloads the page.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                itempickerShown = false;
                RefreshPageData();
            }
        });

        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // The main frame's foreground is dimmed to 220 of 255 while the popup is open. Showing the
        // popup is posted to the drawer layout's queue after the keyboard is hidden, so it opens
        // after the work already pending on the UI thread.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });

    }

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
            this.cart.supplier_territory_id = ((Integer) territories.get(0).getId()).intValue();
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
        // The popup's own view, kept in a local: the fragment's mView stays its root view.
        View mView = ((LayoutInflater) this.mContext.getSystemService("layout_inflater")).inflate(R.layout.catalog_popup, null);
        this.catalogPopUpWindow = new PopupWindow(mView, -1, -1, true);
        this.mPager = (ViewPager) mView.findViewById(R.id.pager);
        this.catalogPopUpWindow.setOutsideTouchable(true);
        this.catalogPopUpWindow.setFocusable(true);
        this.productDesc = (WebView) mView.findViewById(R.id.productDesc);
        this.productName = (TextView) mView.findViewById(R.id.productName);
        this.productCode = (TextView) mView.findViewById(R.id.productCode);
        this.productPrice = (TextView) mView.findViewById(R.id.productPrice);
        this.productUnit = (TextView) mView.findViewById(R.id.productUnit);
        this.next = (Button) mView.findViewById(R.id.next);
        this.dismiss = (Button) mView.findViewById(R.id.dismiss);
        this.addToCart = (Button) mView.findViewById(R.id.addTocart);
        this.emptyView = (ImageView) mView.findViewById(R.id.emptyView);
        dataCall(savedInstanceState, this.mContext);
        this.indicator = (CircleIndicator) mView.findViewById(R.id.indicator);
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

    public void dataCall(Bundle bundle, Context context) {
        try {
            // The product view is shown only when the bundle carries "product_id". In that case
            // the Next button is hidden and Dismiss is shown instead.
            if (bundle != null && bundle.containsKey("product_id")) {
                // mrp is displayed exactly as passed, with no formatting or rounding.
                renderView(bundle.getInt("product_id"), bundle.getString("mrp"));
                next.setVisibility(View.GONE);
                dismiss.setVisibility(View.VISIBLE);
            } else
                Toast.makeText(mContext, "Unable Fetch Catelog for template", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void renderView(int productID, String mrp) {
        // Records which product the catalog is showing and resets dismissCheck for this new view.
        catalogeShowingProductID = productID;
        dismissCheck = false;
        BaseFragment.PerformAsyncTask(mContext, "Syncing Catelog . . .",
                new Callable<String>() {
                    public String call() throws Exception {
                        // Pulls the product's active catalog rows from the server first, so the
                        // local read in the next step sees them.
                        ODomain domain = new ODomain();
                        domain.add("product_id", "=", productID);
                        domain.add("active", "=", true);
                        ProductCatelogDB catelogDB = new ProductCatelogDB(mContext);
                        catelogDB.getOEInstance().PullFromServer(domain);
                        return null;
                    }
                },
                new Callable<String>() {
                    public String call() throws Exception {
                        ProductCatelogDB catelogDB = new ProductCatelogDB(mContext);
                        // Reads every local catalog row for the product, with no "active" filter
                        // on this read.
                        catelogList = catelogDB.selectRaw("product_id = " + productID);

                        ProductsDB productsDB = new ProductsDB(mContext);
                        templateRow = productsDB.select(productID);
                        productName.setText(templateRow.getString("name"));
                        productPrice.setText(MainActivity.currency_symbol + " " + mrp);
                        productUnit.setText("/" + templateRow.getM2ORecord("uom_id").browse().getString("name"));
                        productCode.setText(templateRow.getString("default_code"));
                        // The description is treated as HTML and only loaded when the product row
                        // has that field.
                        if (templateRow.hasField("description"))
                            productDesc.loadData(templateRow.getString("description"), "text/html; charset=UTF-8", null);

                        // With no catalog rows, the placeholder image replaces the pager and
                        // indicator.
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
                            // NUM_PAGES equals the number of catalog images; currentPage follows
                            // the page the user selects.
                            NUM_PAGES = catelogList.size();
                            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int i, float v, int i1) {

                                }

                                @Override
                                public void onPageSelected(int i) {
                                    currentPage = i;
                                }

                                @Override
                                public void onPageScrollStateChanged(int i) {

                                }
                            });
                        }

                        return null;
                    }
                }
        );
    }

    private void performDamageClick(View parent) throws Exception {
        // Damaged mode clears any scheme and hides the price and total, so no amount is shown for
        // these lines.
        type = "damaged";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_primary_allow_custom_replacement", getActivity())) {
            ModifiedSearchableSpinner spinner = parent.findViewById(R.id.sample_parent_spinner);
            if (mOriginalDataList.size() > 0) {
                List<SpinnerObject> spinnerRows = new ArrayList<>();
                // The blank first entry has id 0, meaning no replacement product chosen.
                spinnerRows.add(new SpinnerObject(0, ""));
                for (OEDataRow row : mOriginalDataList)
                    spinnerRows.add(new SpinnerObject(row.getInt("id"), row.getString("name") + "(" + row.getString("default_code") + ")"));
                ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spinnerRows);
                spinner.setAdapter(spinnerAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        SpinnerObject cf_obj = (SpinnerObject) adapterView.getSelectedItem();
                        // foc_product_id takes the chosen product id, or 0 for the blank entry.
                        foc_product_id = (Integer) cf_obj.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }
        mode_damaged.setBackgroundResource(R.color.android_green);
        mode_damaged.setTextColor(Color.parseColor("#fafafa"));
        mode_damaged.setTypeface(null, Typeface.BOLD);
        sampleParentText.setText("Replacement Product");
        totalTextView.setTextColor(Color.parseColor("#EC5465"));
        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.NORMAL);
        mode_sample.setTypeface(null, Typeface.NORMAL);
        layout_price.setVisibility(View.GONE);
        totalPriceLayout.setVisibility(View.GONE);
        layout_sample_parent.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_primary_allow_custom_replacement", getActivity())) {
            Spinner rsn_spn = parent.findViewById(R.id.spn_reason);
            List<SpinnerObject> spinnerRows = new ArrayList<>();
            spinnerRows.add(new SpinnerObject(0, ""));
            try {
                // Reasons are the beat activity types whose action_type is "Primary Product
                // Replacement". If that lookup fails, only the blank entry remains.
                String[] action_type = new String[]{
                        "Primary Product Replacement"
                };
                BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(getActivity());
                spinnerRows.addAll(beatActivityTypeDB.SelectSpinnerData("id", "name", "action_type = ?", action_type, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayAdapter<SpinnerObject> rsnAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spinnerRows);
            rsn_spn.setAdapter(rsnAdapter);
            // Selects the first entry, which is the blank reason with id 0.
            for (SpinnerObject spinnerObject : spinnerRows) {
                rsn_spn.setSelection(spinnerRows.indexOf(spinnerObject));
                break;
            }

            layout_sample_parent.setVisibility(View.VISIBLE);
            layoutReplace.setVisibility(View.VISIBLE);
            ProductUomDB uomdb = new ProductUomDB(mContext);
            // Finds an active, sales-visible reference unit in the same category as
            // product_uom_row. product_uom_row must already be set, or this throws.
            List<OEDataRow> uoms = uomdb.selectRaw("hide_in_sales = 'false' and category_id = " + product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'and active = 'true'");
            int ids;
            // When no reference unit exists, the error is logged and the currently selected unit
            // is used instead.
            if (uoms.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
                ids = current_selected_uom_id;
            } else
                ids = uoms.get(0).getInt("id");

            // this.spinnerRows is the unit list; the local list above holds the reasons.
            for (SpinnerObject obj : this.spinnerRows) {
                if (obj.getId().equals(ids)) {
                    uom_spinner.setSelection(this.spinnerRows.indexOf(obj));
                    break;
                }
            }
            rsn_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    SpinnerObject cf_obj = (SpinnerObject) adapterView.getSelectedItem();
                    // replacement_reason_id stays 0 while the blank reason is selected.
                    replacement_reason_id = (Integer) cf_obj.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    private void performSampleClick(View parent) throws Exception {
        // Sample mode clears any scheme and hides the price and total, like damaged mode.
        type = "sample";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_primary_sample_parent_link", getActivity())) {
            ModifiedSearchableSpinner spinner = parent.findViewById(R.id.sample_parent_spinner);
            List<OEDataRow> cartItemList = cart.cartItemList;
            if (cartItemList.size() > 0) {
                List<SpinnerObject> spinnerRows = new ArrayList<>();
                for (OEDataRow row : cartItemList) {
                    // Possible parents are cart lines that are not samples themselves and have a
                    // non-zero quantity. Each option is keyed by the line's product_id.
                    if (!row.getString("type").equalsIgnoreCase("sample") && row.getInt("product_uom_qty") != 0) {
                        spinnerRows.add(new SpinnerObject(row.getInt("product_id"), row.getString("name") + "(" + row.getString("default_code") + ")"));
                    }
                }
                ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, spinnerRows);
                spinner.setAdapter(spinnerAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        SpinnerObject cf_obj = (SpinnerObject) adapterView.getSelectedItem();
                        foc_product_id = (Integer) cf_obj.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } else
                mode_sample.setVisibility(View.GONE);
        }
        totalTextView.setTextColor(Color.parseColor("#EC5465"));
        mode_sample.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#fafafa"));
        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.NORMAL);
        mode_sample.setTypeface(null, Typeface.BOLD);
        layout_price.setVisibility(View.GONE);
        totalPriceLayout.setVisibility(View.GONE);
        sampleParentText.setText("Sample Parent");
        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL);
        if (ModulesConfig.IsInstalled("feature_primary_sample_parent_link", getActivity())) {
            layout_sample_parent.setVisibility(View.VISIBLE);
            int ids;
            ProductUomDB uomdb = new ProductUomDB(mContext);
            // Same reference-unit lookup as damaged mode, with the same fallback to the current
            // unit.
            List<OEDataRow> uoms = uomdb.selectRaw("hide_in_sales = 'false' and category_id = " + product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'and active = 'true'");
            if (uoms.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
                ids = current_selected_uom_id;
            } else
                ids = uoms.get(0).getInt("id");

            for (SpinnerObject obj : spinnerRows) {
                if (obj.getId().equals(ids)) {
                    uom_spinner.setSelection(spinnerRows.indexOf(obj));
                    break;
                }
            }
        }
    }

    /**
     * Return mode hides the sample-parent row and shows the price and total.
     */
    private void performReturnClick() {
        type = "return";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        totalTextView.setTextColor(Color.parseColor("#EC5465"));
        // The active mode gets a green background with light bold text, and the other three modes
        // are reset to white with green text.
        mode_return.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#fafafa"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.BOLD);
        mode_sample.setTypeface(null, Typeface.NORMAL);
        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL);
        layout_price.setVisibility(View.VISIBLE);
        totalPriceLayout.setVisibility(View.VISIBLE);
        layout_sample_parent.setVisibility(View.GONE);
    }

    // Keeps a manually edited price while the unit stays the same, otherwise falls back to the list price
    private void updateUnitPrice(OEDataRow newUom, boolean on_variant_change) throws Exception {
        // The unit id comes from the new row's "uom_id" many-to-one. It is compared with
        // last_changed_uom_id to decide whether a typed price still applies.
        int current_uom_id = Integer.parseInt(newUom.getM2ORecord("uom_id").getValue());
        // A hand-typed price is kept only when price editing is on, this is not a variant switch,
        // and the unit has not changed since the last update. In every other case the new row's
        // lst_price is used.
        if (priceedit_enabled && !on_variant_change) {
            if (current_uom_id == last_changed_uom_id) {
                // The price field must hold a parsable number. Empty or non-numeric text makes
                // Float.parseFloat throw NumberFormatException.
                product_unit_price = Float.parseFloat(unitpriceTextView.getText().toString());
                // A typed price of 0 counts as "not set" and falls back to the list price.
                if (product_unit_price == 0)
                    product_unit_price = newUom.getFloat("lst_price");
            } else
                product_unit_price = newUom.getFloat("lst_price");
        } else
            product_unit_price = newUom.getFloat("lst_price");
        ProductUomDB uomdb = new ProductUomDB(getActivity());
        OEDataRow oldUom = uomdb.select(current_selected_uom_id);
        // The base price is scaled by factor_inv of the currently selected unit and rounded.
        // Example: lst_price 10 with factor_inv 12 gives 120.
        unit_price = MathHelper.roundConfig(product_unit_price * oldUom.getFloat("factor_inv") + "").floatValue();
        unitpriceTextView.setText(unit_price.toString());
        uom_spinner.setId(current_selected_uom_id);
        // Records the selected unit, so the next call keeps the typed price only if the unit is
        // unchanged.
        last_changed_uom_id = current_selected_uom_id;
        // The margin is a percentage taken off the scaled price. Example: 120 with extra_margin 5
        // gives 120 - 6 = 114. A missing or non-positive margin leaves the price as is.
        if (newUom.hasField("extra_margin") && newUom.getDouble("extra_margin") > 0) {
            finalUnitPrice = unit_price - (unit_price * newUom.getFloat("extra_margin") / 100);
        } else
            finalUnitPrice = unit_price;
        // Total = quantity × final unit price, rounded. Example: 3 × 114 = 342. The quantity field
        // must hold an integer, or parseInt throws.
        totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig((Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice) + ""));
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // Only syncs flagged with "prod_sync" rebuild the tabs. An intent with no extras throws
        // NullPointerException here.
        if (Objects.requireNonNull(intent.getExtras()).containsKey("prod_sync")) {
            try {
                // Clearing the combo group means setupDataHashMap leaves it out unless it is
                // filled again while reloading.
                comboProducts = null;
                setDataList(selectTerritoryProductInSequence());
                LoadDataAndSetupTabs();
                mViewPagerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // Wraps any reload failure as unchecked, because raiseSyncFinish cannot throw
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void setupDataHashMap() throws Exception {
        // Tab order is fixed: All first, then combo, recommended, smart cart, favourites and
        // custom (each only when non-null), then product categories.
        mOriginalDataHashMap = new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);
        if (comboProducts != null)
            mOriginalDataHashMap.add(comboProducts);
        if (recommendedProds != null)
            mOriginalDataHashMap.add(recommendedProds);
        if (smartcart != null)
            mOriginalDataHashMap.add(smartcart);
        if (favouriteProds != null) mOriginalDataHashMap.add(favouriteProds);
        if (customProds != null)
            mOriginalDataHashMap.add(customProds);
        List<OEDataRow> prodCat = new ArrayList<>();
        // Lists one row per category of the products in product_ids, ordered by category sequence.
        // Because of the left join, a product with no category still yields a row with null name
        // and id.
        String query = "  select pc.name,pc.id,pc.sequence from product_product pp         " +
                "left join product_category pc on pc.id = pp.categ_id         " +
                "where pp.id in ( " + product_ids + ")         group by pc.id ORDER by pc.sequence ";
        Cursor cursor = db(getActivity()).RawQuery(query);
        if (cursor.moveToFirst()) {
            do {
                OEDataRow catgrp = new OEDataRow();
                catgrp.put("name", cursor.getString(0));
                catgrp.put("id", cursor.getInt(1));
                catgrp.put("sequence", cursor.getInt(2));
                prodCat.add(catgrp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (OEDataRow category : prodCat) {
            // groupVariants picks which map supplies a category's group. Categories with no group
            // in that map get no tab.
            if (groupVariants) {
                if (variantCategoryGroups.containsKey(category.getString("id"))) {
                    mOriginalDataHashMap.add(variantCategoryGroups.get(category.getString("id")));
                }
            } else {
                if (groups.containsKey(category.getString("id"))) {
                    // Both maps are keyed by the category id as a string, so keys must be stored
                    // in that form.
                    mOriginalDataHashMap.add(groups.get(category.getString("id")));
                }
            }
        }
    }

    public void showDescPopup(Context context, String scheme_description) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.policy_popup_view, null);
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final WebView wv = (WebView) layout.findViewById(R.id.policyWebView);
        final ImageView pclose = (ImageView) layout.findViewById(R.id.policypopuo_close);
        final TextView heading = layout.findViewById(R.id.heading);

        heading.setText("Scheme Details");
        // JavaScript is on so scripted scheme descriptions can run inside the popup.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadData(scheme_description, "text/html", "UTF-8");
        wv.setWebChromeClient(new WebChromeClient());
        // Focusable so the popup receives key events, including Back.
        popupWindow.setFocusable(true);

        // Dims the main frame while the popup is open; the dismiss listener sets the alpha back to
        // 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        pclose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Showing is deferred onto the drawer layout's message queue, so showAtLocation runs once
        // that view can supply a window token.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Builds and shows the variant popup for the given variants. Discount, quantity and price
     * edits are written straight onto the variant rows. proceed chooses between opening the cart
     * and running onDismissAction on confirm.
     */
    private void showVariantsGridPopup(final String titleStr, final List<OEDataRow> variants, final boolean proceed, final boolean clear_cat_cart) {
        // One-element arrays let the anonymous spinner listeners share and change the chosen group
        // and variant attribute ids; 0 means no filter.
        final int[] group_attr_id = {0};
        final int[] variant_attr_id = {0};
        // A second call while a popup is open only shows a toast. The flag is cleared by confirm
        // and by the dismiss listener.
        if(popupShown){
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;
        filteredVariants = variants;
        // The first variant's category picks the starting discount from categDiscountMap; with no
        // entry, or the feature off, it starts at 0.
        if(feature_category_discount && variants.get(0).hasField("categ_id")){
            int cat_id = variants.get(0).getM2ORecord("categ_id").getID();
            if (categDiscountMap.containsKey(cat_id)) {
                mrp_discount = categDiscountMap.get(cat_id);
            }else{
                mrp_discount = 0;
            }
        } else {
            mrp_discount = 0;
        }
        // Reset so the card rate field starts from 0 unless the variant already carries
        // updatedCardRate.
        updatedCartRate = 0;
        variantObjs.clear();
        final List<SpinnerObject> group_attr_obj = new ArrayList<>();
        final List<SpinnerObject> variant_attr_obj = new ArrayList<>();
        final List<Integer> group_attr_id_list = new ArrayList<>();
        final List<Integer> variant_attr_id_list = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.variant_grid_popup, null);
        final RecyclerView recyclerView = popupView.findViewById(R.id.prod_var_recyclerview);
        final LinearLayout confirmBtn = popupView.findViewById(R.id.prod_var_confirm_btn);
        final LinearLayout supStockLayout = popupView.findViewById(R.id.supStockLayout);
        final LinearLayout selectBoxLayout = popupView.findViewById(R.id.prodSelectedCard);
        final LinearLayout mbqLayout = popupView.findViewById(R.id.mbqLayout);
        final LinearLayout stockLayoutParent = popupView.findViewById(R.id.stockLayoutParent);
        final TextView popupTitle = popupView.findViewById(R.id.templateName);
        final TextView cardTitle = popupView.findViewById(R.id.templatePrice);
        final TextView uomValue = popupView.findViewById(R.id.uomValue);
        final TextView uomName = popupView.findViewById(R.id.beforeDiscountPrice);
        final ModifiedSearchableSpinner variantSpinner = popupView.findViewById(R.id.variantName);
        final TextView stockAvalilable = popupView.findViewById(R.id.currentStockValue);
        final TextView productMRP = popupView.findViewById(R.id.productMRP);
        final TextView priceFactor = popupView.findViewById(R.id.priceFactor);
        final EditText discount = popupView.findViewById(R.id.discountValue);
        final EditText cardRateValue = popupView.findViewById(R.id.cardRateValue);
        final LinearLayout discountLayout = popupView.findViewById(R.id.discountLayoutParent);
        final LinearLayout cardRateLayout = popupView.findViewById(R.id.cardRateLayoutParent);
        final TextView mbqValue = popupView.findViewById(R.id.mbqValue);
        final TextView schemeDesc = popupView.findViewById(R.id.schemeDesc);
        final TextView popupTotal = popupView.findViewById(R.id.variant_popup_total);
        final TextView stockText = popupView.findViewById(R.id.stockText);
        final TextView prevStockValue = popupView.findViewById(R.id.prevValue);
        final ModifiedSearchableSpinner groupSelection = popupView.findViewById(R.id.groupSelection);
        final ModifiedSearchableSpinner variantSelection = popupView.findViewById(R.id.variantSelection);
        final LinearLayout variantSelectionLayout = popupView.findViewById(R.id.variantSelectionLayout);
        final LinearLayout unitPriceLayout = popupView.findViewById(R.id.unitPriceLayoutParent);
        final EditText unitPriceValue = popupView.findViewById(R.id.unitPriceValue);
        final TextView recomendedProduct = popupView.findViewById(R.id.recommendedProduct);
        stockText.setText(StockDisplay);
        if (ModulesConfig.IsInstalled("feature_show_supplier_stock", mContext)) {
            supStockLayout.setVisibility(View.VISIBLE);
        } else {
            supStockLayout.setVisibility(View.GONE);
        }

        if (feature_retailer_mbq && feature_product_suggestion) {
            mbqLayout.setVisibility(View.VISIBLE);
        } else {
            mbqLayout.setVisibility(View.GONE);
        }

        if (feature_update_stock_while_ordering) {
            stockLayoutParent.setVisibility(View.VISIBLE);
        } else {
            stockLayoutParent.setVisibility(View.GONE);
        }
        if (ModulesConfig.IsInstalled("feature_primary_product_priceedit", mContext)) {
            unitPriceLayout.setVisibility(View.VISIBLE);
        } else {
            unitPriceLayout.setVisibility(View.GONE);
        }
        final LinearLayout schemeLayout = popupView.findViewById(R.id.schemeLayout);
        final LinearLayout prevStockLayout = popupView.findViewById(R.id.prevStockLayout);
        final LinearLayout normalSaleLayout = popupView.findViewById(R.id.saleLayout);
        final EditText normalSale = popupView.findViewById(R.id.normalSaleValue);
        final EditText normalStock = popupView.findViewById(R.id.normalStockValue);
        final ImageView increaseStockButton = popupView.findViewById(R.id.increaseStockQty);
        final ImageView decreaseStockButton = popupView.findViewById(R.id.decreaseStockQty);
        final ImageView increaseSaleButton = popupView.findViewById(R.id.increaseSaleQty);
        final ImageView decreaseSaleButton = popupView.findViewById(R.id.decreaseSaleQty);

        // Focusable, so the text fields in the popup can receive keyboard input.
        variantListPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupTitle.setText(titleStr);
        if (variants.size() > 0) {
            variantSelectionLayout.setVisibility(View.VISIBLE);
            // Placeholders sit at position 0 with id 0, and the spinner listeners ignore that
            // position.
            group_attr_obj.add(new SpinnerObject(0, "Select Product Group"));
            variant_attr_obj.add(new SpinnerObject(0, "Select Product Variant"));
            boolean mrp_discount_installed = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
            double total_value = 0;
            int total_qty = 0;
            for (OEDataRow variant : variants) {
                // Variants with a non-empty variant_name are labelled by it, the rest by name. The
                // code prefix needs default_code and the installed module. The name is added only
                // when feature_print_product_name is set, so otherwise the label is the code alone
                // or empty.
                if(variant.hasField("variant_name") & !variant.getString("variant_name").equalsIgnoreCase("")){
                    String code = "";
                    if(variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)){
                        code = "[ "+variant.getString("default_code")+" ]";
                    }
                    if(feature_print_product_name){
                        // This checks the field, while the prefix above checks the installed
                        // module; when they differ, the name replaces the prefix.
                        if(feature_print_product_code){
                            code = code + " " + variant.getString("variant_name");
                        } else{
                            code = variant.getString("variant_name");
                        }
                    }
                    variantObjs.add(new SpinnerObject(variant.getInt("id"), code ));
                }else{
                    String code = "";
                    if(variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)){
                        code = "[ "+variant.getString("default_code")+" ]";
                    }
                    if(feature_print_product_name){
                        if(feature_print_product_code){
                            code = code + " " + variant.getString("name");
                        } else{
                            code = variant.getString("name");
                        }
                    }
                    variantObjs.add(new SpinnerObject(variant.getInt("id"), code));
                }
                // Only variants with a positive sale_val count toward the popup total. A category
                // discount is written onto the variant; otherwise mrp_discount takes the variant's
                // own value, so it carries over to later iterations and to the discount field.
                if (variant.hasField("sale_val") && variant.getInt("sale_val") > 0) {
                    if(feature_category_discount && mrp_discount > 0){
                        variant.put("mrp_discount", mrp_discount);
                    } else{
                        mrp_discount = variant.hasField("mrp_discount") ?variant.getDouble("mrp_discount") : 0;
                    }
                    if (variant.hasField("lst_price")) {
                        Double totalMargnAmt = 0.0;
                        // With the feature_mrp_discount module installed, the discount applies to
                        // mrp, otherwise to lst_price. For sale_val 3, mrp 100 and mrp_discount
                        // 10, the margin is 10 and 3 * 90 = 270 is added.
                        if(mrp_discount_installed && variant.hasField("mrp_discount"))
                        {
                            totalMargnAmt = 0.0;
                            mrp_discount = variant.getDouble("mrp_discount");
                            try {
                                if (variant.getDouble("mrp_discount") > 0) {
                                    totalMargnAmt = variant.getDouble("mrp") * variant.getDouble("mrp_discount") / 100.0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            total_value = total_value + (variant.getInt("sale_val") * (variant.getDouble("mrp") - totalMargnAmt));
                        }else if(variant.hasField("mrp_discount"))
                        {
                            totalMargnAmt = 0.0;
                            mrp_discount = variant.getDouble("mrp_discount");
                            try {
                                if (variant.getDouble("mrp_discount") > 0) {
                                    totalMargnAmt = variant.getDouble("lst_price") * variant.getDouble("mrp_discount") / 100.0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            total_value = total_value + (variant.getInt("sale_val") * (variant.getDouble("lst_price") - totalMargnAmt));
                        }
                        else{
                            total_value = total_value + (variant.getInt("sale_val") * variant.getDouble("lst_price"));
                        }
                    }
                    // Quantity is counted even when lst_price is missing, so the item count can
                    // include variants that add no value.
                    total_qty = total_qty + variant.getInt("sale_val");
                }
                // Group and variant attribute ids are listed once each, keeping the first name
                // seen.
                if(variant.hasField("group_attr_id") && variant.hasField("group_name")){
                    if(!group_attr_id_list.contains(variant.getM2ORecord("group_attr_id").getID())){
                        group_attr_id_list.add(variant.getM2ORecord("group_attr_id").getID());
                        group_attr_obj.add(new SpinnerObject(variant.getM2ORecord("group_attr_id").getID(), variant.getString("group_name")));
                    }
                }
                if(variant.hasField("variant_attr_id") && variant.hasField("variant_name")){
                    if(!variant_attr_id_list.contains(variant.getM2ORecord("variant_attr_id").getID())){
                        variant_attr_id_list.add(variant.getM2ORecord("variant_attr_id").getID());
                        variant_attr_obj.add(new SpinnerObject(variant.getM2ORecord("variant_attr_id").getID(), variant.getString("variant_name")));
                    }
                }
            }
            popupTotal.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + (total_value)) + "(" + total_qty + " items)");
            if (ModulesConfig.IsInstalled("feature_advanced_variants_filter", mContext)) {
                groupSelection.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, group_attr_obj));
                variantSelection.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, variant_attr_obj));
                groupSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                        // Position 0 is the placeholder, so choosing it again leaves the current
                        // filter and grid as they are.
                        if(position > 0){
                            filteredVariants = new ArrayList<>();
                            group_attr_id[0] = (Integer) group_attr_obj.get(position).getId();
                            for (OEDataRow variant : variants) {
                                if (group_attr_id[0] > 0 && (variant.getM2ORecord("group_attr_id").getID() == group_attr_id[0])) {
                                    filteredVariants.add(variant);
                                }
                            }
                            final List<OEDataRow> variants2 = new ArrayList<>();
                            // The other spinner's choice narrows the list only when some variant
                            // matches both. If group 5 has three variants and none has variant
                            // attribute 7, all three group matches are shown instead of an empty
                            // list.
                            if (variant_attr_id[0] > 0){
                                for (OEDataRow variant2 : filteredVariants) {
                                    if (variant_attr_id[0] > 0 && variant2.hasField("variant_attr_id") && (variant2.getM2ORecord("variant_attr_id").getID() == variant_attr_id[0])) {
                                        variants2.add(variant2);
                                    }
                                }
                            }
                            if(variants2.size() > 0){
                                filteredVariants = variants2;
                            }
                            variantGridAdapter = new VariantGridAdapter(getActivity(), filteredVariants, popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setHasFixedSize(false);
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(variantGridAdapter);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> container) {
                    }
                });
                variantSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                        if(position > 0){
                            filteredVariants = new ArrayList<>();
                            variant_attr_id[0] = (Integer) variant_attr_obj.get(position).getId();
                            for (OEDataRow variant : variants) {
                                if (variant_attr_id[0] > 0 && variant.hasField("variant_attr_id") && (variant.getM2ORecord("variant_attr_id").getID() == variant_attr_id[0])) {
                                    filteredVariants.add(variant);
                                }
                            }
                            final List<OEDataRow> variants2 = new ArrayList<>();
                            if (group_attr_id[0] > 0){
                                for (OEDataRow variant2 : filteredVariants) {
                                    if (group_attr_id[0] > 0 && variant2.hasField("group_attr_id") && (variant2.getM2ORecord("group_attr_id").getID() == group_attr_id[0])) {
                                        variants2.add(variant2);
                                    }
                                }
                            }
                            if(variants2.size() > 0){
                                filteredVariants = variants2;
                            }
                            variantGridAdapter = new VariantGridAdapter(getActivity(), filteredVariants, popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setHasFixedSize(false);
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(variantGridAdapter);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> container) {
                    }
                });
            }else{
                variantSelectionLayout.setVisibility(View.GONE);
            }
            // The first variant is the initial selection for both current and previous.
            currentSelectedVariant = variants.get(0);
            previousSelectedVariant = variants.get(0);

            unitPriceValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // A lone "." is skipped so a decimal still being typed is not stored. The
                    // text, including an empty one, is stored as a string.
                    if (!unitPriceValue.getText().toString().equalsIgnoreCase(".")) {
                        currentSelectedVariant.put("lst_price", unitPriceValue.getText().toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Re-setting the sale text fires the sale watcher, which re-enters the sale at
                    // the new price and refreshes the grid and total.
                    if (currentSelectedVariant.hasField("sale_val")) {
                        normalSale.setText(currentSelectedVariant.getString("sale_val"));
                    }
                }
            });


            // With the UOM popup, the plus and minus buttons are hidden and the sale field is not
            // edited directly. Tapping the field, its layout or the card opens the picker, and any
            // failure there is rethrown unchecked.
            if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                increaseSaleButton.setVisibility(View.GONE);
                decreaseSaleButton.setVisibility(View.GONE);
                disableEditText(normalSale);
                normalSale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSale);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                normalSaleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSale);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                selectBoxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSale);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
            //Show Absolute price  in case of margin
            cardTitle.setText(MainActivity.currency_symbol + " " + currentSelectedVariant.getDouble("lst_price"));
            uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            double discount_price = 0;
            if (currentSelectedVariant.hasField("fixed_cost"))
                discount_price = currentSelectedVariant.getDouble("fixed_cost");
            if (currentSelectedVariant.hasField("recType")) {
                recomendedProduct.setVisibility(View.VISIBLE);
                String sugg_val = currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0 ? " Sugg: " + currentSelectedVariant.getInt("sugg") : "";
                recomendedProduct.setText(currentSelectedVariant.getString("recType") + sugg_val);
            } else if (currentSelectedVariant.hasField("mbqName")) {
                recomendedProduct.setVisibility(View.VISIBLE);
                String sugg_val = currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0 ? " Sugg: " + currentSelectedVariant.getInt("sugg") : "";
                recomendedProduct.setText(currentSelectedVariant.getString("mbqName") + sugg_val);
            } else {
                recomendedProduct.setVisibility(View.GONE);
            }
            // The struck-through price is lst_price plus fixed_cost, and the main price is lowered
            // by extra_margin percent. lst_price 200, extra_margin 10 and fixed_cost 5 show 205
            // struck and 185.
            if (currentSelectedVariant.hasField("extra_margin") && currentSelectedVariant.getDouble("extra_margin") > 0) {
                uomName.setVisibility(View.VISIBLE);
                uomName.setPaintFlags(uomName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                uomName.setText(MainActivity.currency_symbol + " " + MathHelper.round((currentSelectedVariant.getDouble("lst_price") + discount_price), 2));
                double place_price = currentSelectedVariant.getDouble("lst_price") -
                        (currentSelectedVariant.getDouble("lst_price") * currentSelectedVariant.getDouble("extra_margin") / 100);
                cardTitle.setText(MainActivity.currency_symbol + " " + MathHelper.round((place_price + discount_price), 2));
                uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" +
                        currentSelectedVariant.getString("default_uom_name") : "");
            } else {
                uomName.setVisibility(View.GONE);
                cardTitle.setText(MainActivity.currency_symbol + " " + MathHelper.round((currentSelectedVariant.getDouble("lst_price") + discount_price), 2));
                uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            }

            variantSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, variantObjs));

            if (feature_retailer_stock) {
                if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                    prevStockValue.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                } else {
                    prevStockValue.setText("Prev : 0");
                }
            } else {
                prevStockLayout.setVisibility(View.GONE);
            }
            // Available stock is shown in the default unit, rounded down: avail_qty 25 with
            // factor_inv 12 shows 2. The string is built before the avail_qty check below.
            String stockQty = MathHelper.roundDown(currentSelectedVariant.getDouble("avail_qty") / currentSelectedVariant.getFloat("factor_inv")) + " " + currentSelectedVariant.getString("default_uom_name");
            if (currentSelectedVariant.hasField("avail_qty") && currentSelectedVariant.getInt("avail_qty") > 0) {
                stockAvalilable.setText("" + stockQty);
            } else {
                stockAvalilable.setText("0");
            }


            double mrpDiscount = 0;
            if (displayMRP) {
                if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    productMRP.setVisibility(View.VISIBLE);
                    productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2).toString());
                    // Discount below MRP as a percentage: t_mrp 120 and lst_price 90 give 25.
                    // t_mrp is preferred over mrp. This figure is the last fallback for the
                    // discount field.
                    mrpDiscount = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / (currentSelectedVariant.getDouble("t_mrp"));
                } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    productMRP.setVisibility(View.VISIBLE);
                    productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2).toString());
                    mrpDiscount = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / (currentSelectedVariant.getDouble("mrp"));
                } else {
                    discountLayout.setVisibility(View.GONE);
                    productMRP.setVisibility(View.GONE);
                }
            } else {
                discountLayout.setVisibility(View.GONE);
                productMRP.setVisibility(View.GONE);
            }


            cardRateValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    if (!cardRateValue.getText().toString().equalsIgnoreCase(".")) {
                        currentSelectedVariant.put("updatedCardRate", cardRateValue.getText().toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (currentSelectedVariant.hasField("updatedCardRate") && currentSelectedVariant.hasField("cardRate")) {
                        // The percentage is updatedCardRate as a share of cardRate: cardRate 50
                        // and updatedCardRate 40 give 100 - (10 * 100 / 50) = 80. It is clamped to
                        // 0..100, then stored on the variant and in the shared mrp_discount.
                        double newPercentage = 100 - ((currentSelectedVariant.getDouble("cardRate") - currentSelectedVariant.getDouble("updatedCardRate")) * 100) / currentSelectedVariant.getDouble("cardRate");
                        Double percentage = 0.0;
                        try {
                            if (newPercentage < 0) {
                                percentage = 0.0;
                            } else if (newPercentage > 100) {
                                percentage = 100.0;
                            } else {
                                percentage = newPercentage;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        currentSelectedVariant.put("mrp_discount", percentage);
                        updatedCartRate = currentSelectedVariant.getDouble("updatedCardRate");
                        mrp_discount = percentage;
                    }

                    if (currentSelectedVariant.hasField("sale_val")) {
                        normalSale.setText(currentSelectedVariant.getString("sale_val"));
                    }
                }
            });

            if (feature_mrp_discount) {
                discount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The raw text is stored first, then clamped. Writing "0" or "100" back
                        // re-enters this watcher with the clamped value. Empty text counts as 0.
                        // The chosen percentage is kept per category, and confirm copies it to
                        // cart items.
                        if (!discount.getText().toString().equalsIgnoreCase(".")) {
                            currentSelectedVariant.put("mrp_discount", discount.getText().toString());
                            Double percentage = 0.0;
                            if (!discount.getText().toString().equalsIgnoreCase("")) {
                                try {
                                    if (Double.parseDouble(discount.getText().toString()) < 0) {
                                        discount.setText("0");
                                        return;
                                    } else if (Double.parseDouble(discount.getText().toString()) > 100) {
                                        discount.setText("100");
                                        return;
                                    } else {
                                        percentage = Double.parseDouble(discount.getText().toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                                    discount.setText("0");
                                    return;
                                }
                            }
                            mrp_discount = percentage;
                            // Requires categ_id on the selected variant; the map entry is what the
                            // next popup for this category starts from.
                            categDiscountMap.put(currentSelectedVariant.getM2ORecord("categ_id").getID(), percentage);
                            if (currentSelectedVariant.hasField("sale_val")) {
                                normalSale.setText(currentSelectedVariant.getString("sale_val"));
                            }
                        }
                    }
                });

                // For a new order, a discount carried in mrp_discount wins, whether it came from
                // the category or an earlier variant. After that come the variant's own
                // mrp_discount, then discount, then the MRP gap. Edit and reorder skip the carried
                // value. bundle must be set before this popup opens.
                if (!order_edit_mode && !bundle.containsKey("reorder")) {
                    if (mrp_discount > 0) {
                        discount.setText("" + MathHelper.roundConfig("" + mrp_discount));
                    } else if (currentSelectedVariant.hasField("mrp_discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("mrp_discount")));
                    } else if (currentSelectedVariant.hasField("discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("discount")));
                    } else {
                        discount.setText("" + MathHelper.roundConfig("" + mrpDiscount));
                    }
                } else {
                    if (currentSelectedVariant.hasField("mrp_discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("mrp_discount")));
                    } else if (currentSelectedVariant.hasField("discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("discount")));
                    } else {
                        discount.setText("" + MathHelper.roundConfig("" + mrpDiscount));
                    }
                }
                // With discount editing on, the layout is shown even when the variant has no MRP.
                // When it is off, INVISIBLE keeps its space in the layout.
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.INVISIBLE);
            }

            if (currentSelectedVariant.hasField("sale_val") && currentSelectedVariant.getInt("sale_val") > 0) {
                normalSale.setText(currentSelectedVariant.getString("sale_val"));
            }
            if (currentSelectedVariant.hasField("stock_val") && currentSelectedVariant.getInt("stock_val") > 0) {
                normalStock.setText(currentSelectedVariant.getString("stock_val"));
            }

            if (feature_secondary_suggested_order) {
                if (currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0) {
                    // Suggestions are converted to the selling unit: sugg 24 with factor_inv 12
                    // shows 2. The secondary suggested order prefers sugg over qty_recommended.
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("sugg") / currentSelectedVariant.getDouble("factor_inv"))));
                } else if (currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0) {
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                } else {
                    mbqValue.setText("0");
                }
            } else if (feature_product_suggestion) {
                if (currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0) {
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                } else {
                    mbqValue.setText("0");
                }
            } else {
                mbqValue.setText("0");
            }

            if (currentSelectedVariant.hasField("schemesAvalilable") && currentSelectedVariant.getInt("schemesAvalilable") > 0) {
                schemeDesc.setVisibility(View.VISIBLE);
                schemeLayout.setVisibility(View.VISIBLE);
                schemeDesc.setText("" + currentSelectedVariant.getInt("schemesAvalilable") + " schemes Available.");
                schemeDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showSchemeDetailsPopup(currentSelectedVariant);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                schemeDesc.setVisibility(View.GONE);
                schemeLayout.setVisibility(View.GONE);
            }
        }

        // The grid starts with every variant; the filter spinners replace this adapter with a new
        // one on each change.
        variantGridAdapter = new VariantGridAdapter(getActivity(), variants, popupView);
        recyclerView.setAdapter(variantGridAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);

        variantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions line up with variants because each variant adds exactly one
                // entry to variantObjs, in the same order. Reselecting the variant that is already
                // current does nothing.
                if (!currentSelectedVariant.get("id").equals(variants.get(position).get("id"))) {
                    previousSelectedVariant = currentSelectedVariant;
                    currentSelectedVariant = variants.get(position);
                    variantGridAdapter.updateSelectedItem();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        normalSale.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text makes no sale entry but still refreshes the grid and total. A
                // negative value is reset to "0", and text that is not an integer is logged and
                // ignored.
                int requestedQty = 0;
                try {
                    if (!s.toString().equalsIgnoreCase("")) {
                        requestedQty = Integer.parseInt(s.toString());
                        if (requestedQty >= 0)
                            makeSaleEntry(currentSelectedVariant, requestedQty, null);
                        else
                            normalSale.setText("0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                variantGridAdapter.updateSelectedItem();
                updateVariantTotal(variants, popupTotal);
            }
        });
        //cardRate value 
        if (ModulesConfig.IsInstalled("feature_card_rate", mContext) && currentSelectedVariant.hasField("attribute_json")) {
            String jsonString = currentSelectedVariant.getString("attribute_json");
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (currentSelectedVariant.hasField("updatedCardRate")) {
                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig(currentSelectedVariant.getString("cardRate")));
                    double pValue = currentSelectedVariant.getDouble("updatedCardRate");
                    priceFactor.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", pValue);
                    cardRateValue.setText("" + MathHelper.roundConfig("" + pValue));
                } else if (jsonObject.has("Unit Measure")) {
                    double mulValue = jsonObject.getDouble("Unit Measure");
                    double pValue = currentSelectedVariant.getDouble("lst_price") / mulValue;
                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig("" + pValue));
                    priceFactor.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                    currentSelectedVariant.put("cardRate", MathHelper.roundConfig("" + pValue));
                    cardRateValue.setText("" + updatedCartRate);
                } else {
                    double pValue = currentSelectedVariant.getDouble("lst_price");
                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig("" + pValue));
                    priceFactor.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                    currentSelectedVariant.put("cardRate", pValue);
                    cardRateValue.setText("" + updatedCartRate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            priceFactor.setVisibility(View.GONE);
            cardRateLayout.setVisibility(View.GONE);
        }

        if(ModulesConfig.IsInstalled("feature_primary_product_priceedit", mContext)){
            unitPriceLayout.setVisibility(View.VISIBLE);
        }else{
            unitPriceLayout.setVisibility(View.GONE);
        }
        // The unit price and sale watchers are already registered, so this setText writes
        // lst_price back to the variant and re-runs the sale entry through normalSale.
        if(currentSelectedVariant.hasField("lst_price")){
            unitPriceValue.setText("" +  currentSelectedVariant.getDouble("lst_price"));
        }

        normalStock.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!s.toString().equalsIgnoreCase("")) {
                        // Stock entries are made while the text changes; the grid refresh follows
                        // in afterTextChanged. Empty text makes no entry.
                        int requestedQty = Integer.parseInt(s.toString());
                        makeStockEntry(currentSelectedVariant, requestedQty);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                variantGridAdapter.updateSelectedItem();
            }
        });

        increaseSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = normalSale.getText().toString().equalsIgnoreCase("") ? 0 : Integer.parseInt(normalSale.getText().toString());
                    // A negative value becomes 0. Setting the text fires the sale watcher, so no
                    // separate sale entry is needed here.
                    val = val >= 0 ? val + 1 : 0;
                    normalSale.setText("" + val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decreaseSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = normalSale.getText().toString().equalsIgnoreCase("") ? 0 : Integer.parseInt(normalSale.getText().toString());
                    val = val > 0 ? val - 1 : 0;
                    normalSale.setText("" + val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        increaseStockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int sVal = normalStock.getText().toString().equalsIgnoreCase("") ? 0 : Integer.parseInt(normalStock.getText().toString());
                    // Setting the text already fires the stock watcher. The entry is made again
                    // here with the same value, and when the text is left unchanged this is the
                    // only call.
                    if (sVal >= 0) {
                        sVal = sVal + 1;
                        normalStock.setText("" + sVal);
                    }
                    makeStockEntry(currentSelectedVariant, sVal);
                    variantGridAdapter.updateSelectedItem();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decreaseStockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int sVal = normalStock.getText().toString().equalsIgnoreCase("") ? 0 : Integer.parseInt(normalStock.getText().toString());
                    if (sVal > 0) {
                        sVal = sVal - 1;
                        normalStock.setText("" + sVal);
                    }
                    makeStockEntry(currentSelectedVariant, sVal);
                    variantGridAdapter.updateSelectedItem();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);
        // Category discounts chosen in the popup are copied onto cart items with the same
        // categ_id. proceed opens the cart; otherwise the page is refreshed and onDismissAction
        // runs.
        confirmBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupShown = false;
                variantListPopup.dismiss();
                if(feature_category_discount){
                    for(OEDataRow cItem : cart.cartItemList){
                        if(cItem.hasField("categ_id") && categDiscountMap.containsKey(cItem.getInt("categ_id"))){
                            cItem.put("discount", categDiscountMap.get(cItem.getInt("categ_id")));
                        }
                    }
                }
                if(proceed){
                    try {
                        DisplayCart(mContext, comment);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                    }
                } else{
                    try {
                        RefreshPageData();
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                onDismissAction = null;
            }
        });
        // Back or an outside touch also clears the popup flag and refreshes the page data.
        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
                hideKeyboardView(mContext);
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onDismissAction = null;
            }
        });
        final MainActivity main = new AppScope(mContext).main();
        // Posted to the drawer layout's queue so the popup is shown once that view is attached and
        // can supply a window token.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run () {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Sums only rows with a positive "sale_val": totalAmount gets each row's line price, and
     * totalQty gets its quantity. The result is written to variantTotal as "<currency> <rounded
     * amount>(<qty> items)". An empty list shows an amount of 0.0 and "(0 items)".
     */
    private void updateVariantTotal(List<OEDataRow> variantList, TextView variantTotal) {
        double totalAmount = 0.0;
        int totalQty = 0;
        // Both feature flags are read once per call, not once per row, so every row in one pass
        // uses the same pricing rules.
        boolean card_enabled = ModulesConfig.IsInstalled("feature_card_rate", mContext);
        boolean mrp_discount_enabled = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
        for (OEDataRow main_variantModel : variantList) {
            // Rows without "sale_val", or with zero or a negative value, add nothing to the amount
            // or the count.
            if (main_variantModel.hasField("sale_val") && main_variantModel.getInt("sale_val") > 0) {
                JSONObject attribute = new JSONObject();
                Double cardRate = 0.0;
                Double uom = 0.0;
                // The card rate takes "updatedCardRate" first and falls back to "cardRate". "Unit
                // Measure" comes from the attribute JSON. If the JSON fails to parse, both stay
                // 0.0 and the row is still priced below.
                if (card_enabled) {
                    if (main_variantModel.hasField("attribute_json")) {
                        try {
                            attribute = new JSONObject(main_variantModel.getString(
                                    "attribute_json"));
                            if (main_variantModel.hasField("updatedCardRate")) {
                                cardRate = main_variantModel.getDouble(
                                        "updatedCardRate");
                            } else if (main_variantModel.hasField("cardRate")) {
                                cardRate = main_variantModel.getDouble(
                                        "cardRate");
                            }
                            if (attribute.has("Unit Measure")) {
                                uom = attribute.getDouble("Unit Measure");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A row without "lst_price" adds nothing to totalAmount, but its quantity is still
                // added to totalQty. So the item count can include rows that are not in the
                // amount.
                if (main_variantModel.hasField("lst_price")) {
                    double price = 0.0;
                    Double mrp_discount = 0.0;
                    // With the MRP-discount feature on, the percentage is taken from "mrp" and the
                    // price is based on "mrp", not "lst_price". Example: mrp 200, mrp_discount 10,
                    // sale_val 3 gives 20 off, so 3 * 180 = 540.
                    if (mrp_discount_enabled && main_variantModel.hasField("mrp_discount")) {
                        try {
                            // A discount of zero or less leaves mrp_discount at 0, so the row is
                            // charged at full "mrp". It is not charged at "lst_price".
                            if (main_variantModel.getDouble("mrp_discount") > 0) {
                                mrp_discount = main_variantModel.getDouble(
                                        "mrp") * main_variantModel.getDouble(
                                        "mrp_discount") / 100;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        price = main_variantModel.getInt(
                                "sale_val") * (main_variantModel.getDouble(
                                "mrp") - mrp_discount);
                    } else if (main_variantModel.hasField("mrp_discount")) {
                        try {
                            if (main_variantModel.getDouble("mrp_discount") > 0) {
                                mrp_discount = main_variantModel.getDouble(
                                        "lst_price") * main_variantModel.getDouble(
                                        "mrp_discount") / 100;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        price = main_variantModel.getInt(
                                "sale_val") * (main_variantModel.getDouble(
                                "lst_price") - mrp_discount);
                    } else {
                        // With no discount field, the line price is simply quantity times
                        // "lst_price".
                        price = main_variantModel.getInt(
                                "sale_val") * main_variantModel.getDouble(
                                "lst_price");
                    }
                    totalAmount += price;
                }
                totalQty += main_variantModel.getInt("sale_val");
            }
        }
        // Rounding is applied once, to the summed amount, not to each row. The amount is passed to
        // roundConfig as a string.
        variantTotal.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(
                totalAmount + "") + "(" + totalQty + " items)");
    }

    /**
     * Turning off focus, touch focus and the cursor together keeps the field from being edited by
     * keyboard or touch. The view itself stays enabled and visible.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setCursorVisible(false);
        editText.setFocusableInTouchMode(false);

    }

    @Override
    public void onListViewItemClicked(OEDataRow selected_ptr) throws Exception {

    }

    /**
     * A single holder type serves every row layout: scheme row, variant header, quick cart and
     * normal cart. The constructor looks up ids from all of them, and fields whose id is not in
     * the inflated layout stay null.
     */
    public class CartViewHolder extends AdapterItemHolder {
        LinearLayout productCard;
        ImageView increaseQty, removeUserCombo, editUserCombo;
        ImageView decreaseQty;
        ImageView incSchemeQty, decSchemeQty;
        ImageView normal_cart_image;
        ImageView variant_cart_image;
        /**
         * This field shadows the fragment's own productPrice. Inside the holder, the name refers
         * to the row's view.
         */
        TextView productPrice;
        TextView schemeName, normalSchemeName;
        TextView comboValue;
        EditText saleValue, schemeValue;
        TextWatcher schemeWatcher;
        EditText returnValue;
        EditText sampleValue;
        EditText replaceValue;
        TextView mrpPrice;
        EditText rewardValue, stockValue;
        ImageView normalPriority;
        TextView supplierStock;
        TextView retailerStockValue;
        TextView targetValue;
        TextView achievedValue;
        TextView targetText;
        TextView achievedText;
        ProgressBar acheivedProgress;
        LinearLayout retailerStock, suggestedLayout;
        LinearLayout outOfStockLayout, saleLayout, returnLayout, sampleLayout,
                replaceLayout, rewardLayout, stockLayout, supplierStockLayout;
        TextView suggestedSale;

        TextView normalProductName;
        TextView normalSupplierStock;
        TextView normalSuggValue;
        EditText normalSaleValue;
        TextView normalSampleValue;
        TextView normalReplaceValue;
        TextView normalReturnValue;
        TextView normalUOM;

        TextView normalMrpPrice;
        TextView normalProductPrice;
        TextView supStockText;
        TextView normalSupStockText;
        ImageView addToFavoritesQuick, addToFavoritesNormal;

        TextView normalTargetValue;
        TextView normalAchievedValue;
        TextView normalTargetText;
        TextView normalAchievedText;
        ProgressBar normalAcheivedProgress;
        TextView add_variant;
        RelativeLayout product_add_btn_layout;
        TextView quickProductName;
        TextView quickProductCode;
        LinearLayout quick_cart_parent;
        LinearLayout normalCartParent;
        LinearLayout normalOutOfStockLayout;
        LinearLayout normalSupplierStockLayout;

        //        For Scheme Row Start
        LinearLayout schemeRowParent;
        TextView schemeProductCardName;
        TextView schemeDetails;

        //        For Scheme Row End

        //        For Variant Row Start
        LinearLayout variantHeaderParent;
        LinearLayout variantChildRV;
        TextView template_name;
        TextView template_price;
        TextView template_uom;
        TextView template_code;

        //        For Variant Row End
        TextView search_count;
        ImageView quickPriority;
        TextView mbqWarningText, normalMBQWarningText;

        TextView normalBeforeDiscountPrice;
        TextView beforeDiscountPrice;

        LinearLayout actionsLayout;
        Button stockUpdate;
        /**
         * This is a plain field, not a view lookup. The constructor never sets it, so it stays
         * null until something assigns it.
         */
        String variant_image;

        /**
         * The lookup order only matters for the two label calls below. The layout passed in must
         * contain supStockText and normalSupStockText, or setText fails on a null view.
         */
        public CartViewHolder(View itemView) {
            super(itemView);
            productCard = (LinearLayout) itemView.findViewById(R.id.productCard);
            schemeRowParent = (LinearLayout) itemView.findViewById(R.id
                    .schemeRowParent);
            schemeProductCardName = (TextView) itemView.findViewById(R
                    .id.schemeProductCardName);
            schemeDetails = (TextView) itemView.findViewById(R.id.schemeDetails);
            decSchemeQty = (ImageView) itemView.findViewById(R.id.decSchemeQty);
            incSchemeQty = (ImageView) itemView.findViewById(R.id.incSchemeQty);
            schemeValue = (EditText) itemView.findViewById(R.id.schemeValue);
            comboValue = (TextView) itemView.findViewById(R.id.comboValue);
            actionsLayout = (LinearLayout) itemView.findViewById(R.id.actionsLayout);
            editUserCombo = (ImageView) itemView.findViewById(R.id.editUserCombo);
            removeUserCombo = (ImageView) itemView.findViewById(R.id.removeUserCombo);

            //For Variant Header Row
            variantHeaderParent = (LinearLayout) itemView.findViewById(R
                    .id.variantHeaderParent);
            quick_cart_parent = (LinearLayout) itemView.findViewById(R.id.quick_cart_parent);
            normalCartParent = (LinearLayout) itemView.findViewById(R.id
                    .normalCartParent);

            template_name = (TextView) itemView.findViewById(R.id.template_name);
            template_price = (TextView) itemView.findViewById(R.id.template_price);
            template_uom = (TextView) itemView.findViewById(R.id.template_uom);
            template_code = (TextView) itemView.findViewById(R.id.template_code);
            variantChildRV = (LinearLayout) itemView.findViewById(R.id
                    .variantChildRV);


            //For Quick Cart View
            quickProductCode = (TextView) itemView.findViewById(R.id.quickProductCode);
            quickProductName = (TextView) itemView.findViewById(R.id.quickProductName);
            quickPriority = (ImageView) itemView.findViewById(R.id.quickPriority);
            addToFavoritesQuick = (ImageView) itemView.findViewById(R.id.add_to_favorite_quick);
            supplierStock = (TextView) itemView.findViewById(R.id.supplierStock);
            supStockText = (TextView) itemView.findViewById(R.id.supStockText);
            // The label is copied from StockDisplay when the holder is built. If StockDisplay
            // changes later, holders that already exist keep the old text.
            supStockText.setText(StockDisplay);
            supplierStockLayout = (LinearLayout) itemView.findViewById(R.id.supplierStockLayout);
            outOfStockLayout = (LinearLayout) itemView.findViewById(R.id.outOfStockLayout);
            mrpPrice = (TextView) itemView.findViewById(R.id.quickcrt_mrp);
            beforeDiscountPrice = (TextView) itemView.findViewById(R.id.beforeDiscountPrice);
            productPrice = (TextView) itemView.findViewById(R.id.productPrice);
            retailerStock = (LinearLayout) itemView.findViewById(R.id.retailerStock);
            retailerStockValue = (TextView) itemView.findViewById(R.id.retailerStockValue);
            suggestedSale = (TextView) itemView.findViewById(R.id.suggestedSale);
            suggestedLayout = (LinearLayout) itemView.findViewById(R.id.suggestedLayout);
            mbqWarningText = (TextView) itemView.findViewById(R.id.mbqWarningText);
            achievedValue = (TextView) itemView.findViewById(R.id.achievedValue);
            achievedText = (TextView) itemView.findViewById(R.id.achievedText);
            targetValue = (TextView) itemView.findViewById(R.id.targetValue);
            targetText = (TextView) itemView.findViewById(R.id.targetText);
            acheivedProgress = (ProgressBar) itemView.findViewById(R.id.acheivedProgress);
            add_variant = (TextView) itemView.findViewById(R.id.add_variant);
            product_add_btn_layout = (RelativeLayout) itemView.findViewById(R.id
                    .product_add_btn_layout);
            schemeName = (TextView) itemView.findViewById(R.id.schemeName);
            rewardLayout = (LinearLayout) itemView.findViewById(R.id.rewardLayout);
            stockLayout = (LinearLayout) itemView.findViewById(R.id.stockLayout);
            returnLayout = (LinearLayout) itemView.findViewById(R.id.returnLayout);
            saleLayout = (LinearLayout) itemView.findViewById(R.id.saleLayout);
            sampleLayout = (LinearLayout) itemView.findViewById(R.id.sampleLayout);
            replaceLayout = (LinearLayout) itemView.findViewById(R.id.replaceLayout);
            stockValue = (EditText) itemView.findViewById(R.id.stockValue);
            rewardValue = (EditText) itemView.findViewById(R.id.rewardValue);
            saleValue = (EditText) itemView.findViewById(R.id.saleValue);
            sampleValue = (EditText) itemView.findViewById(R.id.sampleValue);
            returnValue = (EditText) itemView.findViewById(R.id.returnValue);
            replaceValue = (EditText) itemView.findViewById(R.id.replaceValue);

            //For Normal Cart View
            normalProductName = (TextView) itemView.findViewById(R.id.normalProductName);
            normalPriority = (ImageView) itemView.findViewById(R.id.normalPriority);
            normalSupplierStock = (TextView) itemView.findViewById(R.id.normalSupplierStock);
            normalSupStockText = (TextView) itemView.findViewById(R.id.normalSupStockText);
            // This is the same label as the quick-cart view, so both stock captions read alike.
            normalSupStockText.setText(StockDisplay);
            normalSupplierStockLayout = (LinearLayout) itemView.findViewById(R.id
                    .normalSupplierStockLayout);
            normalOutOfStockLayout = (LinearLayout) itemView.findViewById(R.id
                    .normalOutOfStockLayout);
            addToFavoritesNormal = (ImageView) itemView.findViewById(R.id.add_to_favorite_normal);
            variant_cart_image = (ImageView) itemView.findViewById(R.id.variant_cart_image);
            normalMrpPrice = (TextView) itemView.findViewById(R.id.normalcrt_mrp);
            normalBeforeDiscountPrice = (TextView) itemView.findViewById(R.id
                    .normalBeforeDiscountPrice);
            normalProductPrice = (TextView) itemView.findViewById(R.id.normalProductPrice);
            normalSchemeName = (TextView) itemView.findViewById(R.id.normalSchemeName);
            search_count = (TextView) itemView.findViewById(R.id.search_count);
            normalSaleValue = (EditText) itemView.findViewById(R.id.normalSaleValue);
            normalReturnValue = (TextView) itemView.findViewById(R.id.normalReturnValue);
            normalReplaceValue = (TextView) itemView.findViewById(R.id.normalReplaceValue);
            normalSampleValue = (TextView) itemView.findViewById(R.id.normalSampleValue);
            increaseQty = (ImageView) itemView.findViewById(R.id.increaseQty);
            decreaseQty = (ImageView) itemView.findViewById(R.id.decreaseQty);
            normal_cart_image = (ImageView) itemView.findViewById(R.id.normal_cart_image);
            normalAchievedValue = (TextView) itemView.findViewById(R.id.normalAchievedValue);
            normalAchievedText = (TextView) itemView.findViewById(R.id.normalAchievedText);
            normalTargetValue = (TextView) itemView.findViewById(R.id.normalTargetValue);
            normalTargetText = (TextView) itemView.findViewById(R.id.normalTargetText);
            normalAcheivedProgress = (ProgressBar) itemView.findViewById(R.id
                    .normalAcheivedProgress);
            normalMBQWarningText = (TextView) itemView.findViewById(R.id.normalMBQWarningText);

            normalSuggValue = (TextView) itemView.findViewById(R.id.normalSuggValue);
            normalUOM = (TextView) itemView.findViewById(R.id.normalUOM);

            stockUpdate = (Button) itemView.findViewById(R.id.updateStock);
        }

        @Override
        public void bindViewHolder(OEDataRow row) {
            // The holder only keeps view references. All filling of the row from the data is done
            // by the fragment.
            CreateRecyclerListItemView(this, row, false);
        }
    }

	/**
	 * Outer list adapter with one row per variant group. Each row holds a three-column grid of
	 * that group's variants.
	 */
	public class VariantGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		List<OEDataRow> variants;
		LayoutInflater inflater = null;
		Context mContext;
		View mView;
		HashMap<String, ProductGroupItemAdapter> groupAdapters = null;
		LinkedHashMap<Integer,List<OEDataRow>> variantGroupings;

		public VariantGridAdapter(Context context, List<OEDataRow> objects, View view) {
			this.variants = objects;
			this.mContext = context;
			this.mView = view;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			groupAdapters = new HashMap<>();

			// Groups variants by the id of group_attr_id, and rows without that field go under key
			// 0. LinkedHashMap keeps first-seen order, which onBindViewHolder relies on to map a
			// position to a group.
			variantGroupings = new LinkedHashMap<>();
			for (OEDataRow variant : this.variants) {
				if (variant.hasField("group_attr_id")) {
					int currentVarId = variant.getM2ORecord("group_attr_id").getID();
					if (variantGroupings.containsKey(currentVarId)) {
						variantGroupings.get(currentVarId).add(variant);
					} else {
						List<OEDataRow> vl = new ArrayList<>();
						vl.add(variant);
						variantGroupings.put(currentVarId, vl);
					}
				} else {
					if (variantGroupings.containsKey(0)) {
						variantGroupings.get(0).add(variant);
					} else {
						List<OEDataRow> vl = new ArrayList<>();
						vl.add(variant);
						variantGroupings.put(0, vl);
					}
				}
			}

			// Copies quantities already in the cart onto the variant rows so the grid can show
			// them.
			if(order_edit_mode  || cart.cartItemList.size() > 0 ){

				for (OEDataRow var : objects) {
					// Resets sale_val first so a variant with no matching normal cart line shows
					// 0.
					var.put("sale_val", 0);
					for (OEDataRow item : cart.cartItemList){
						// Matches on product_id against id as strings, ignoring case.
						if (item.getInt("product_id").toString().equalsIgnoreCase(var.getString("id"))){
							// A normal line counts only when its product_uom equals the variant's
							// uom_id. A normal line with another unit sets nothing.
							if (item.getString("type").equalsIgnoreCase("normal") && var.getM2ORecord("uom_id").getID() == item
									.getInt("product_uom")) {
								var.put("sale_val", item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("return")){
								// Return quantities are stored negated, so a return of 3 is kept
								// as -3.
								var.put("return_val",- 1*item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("sample")){
								var.put("sample_val",item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("damaged")){
								var.put("replace_val",item.getInt("product_uom_qty"));
							}
							if(item.hasField("reward")){
								var.put("reward_val",item.getInt("reward"));

							}
							// Copies the discount only when it is above 0, so a zero discount
							// leaves any earlier value in place.
							if(feature_mrp_discount) {
								if (item.hasField("discount") && item.getDouble("discount") > 0) {
									var.put("discount", item.getDouble("discount"));
								}
							}
							// Stops at the first cart line for this product, so later lines for
							// the same product are not applied here.
							break;
						}
					}
				}
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.grid_variants_list_item, parent, false);
			return new VariantGridItem(view);

		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Position n is the nth group in insertion order. The values are copied to an array on
			// every bind.
			List<OEDataRow> groupVariants = (List<OEDataRow>) variantGroupings.values().toArray()[position];

			String groupName = "Default";
			if (groupVariants.size() > 0) {
				if (groupVariants.get(0).hasField("group_name")) {
					groupName = groupVariants.get(0).getString("group_name");
					((VariantGridItem)holder).groupName.setText(groupName);
				} else {
					((VariantGridItem)holder).groupName.setText("Default");
				}
			}

			// Group adapters are cached by group name, with "Default" used when the name is
			// missing. Groups that share a name reuse the adapter made for the first one bound.
			// The inner grid has nested scrolling turned off so it scrolls with the outer list.
			if (groupAdapters.get(groupName) == null) {
				ProductGroupItemAdapter groupAdapter = new ProductGroupItemAdapter(getActivity(),
						groupVariants, mView);
				groupAdapters.put(groupName, groupAdapter);
			}

			((VariantGridItem) holder).variantsGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
			((VariantGridItem) holder).variantsGrid.setHasFixedSize(false);
			((VariantGridItem) holder).variantsGrid.setNestedScrollingEnabled(false);
			((VariantGridItem) holder).variantsGrid.setAdapter(groupAdapters.get(groupName));

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Refreshes the current and previous selection in their group adapters. A group that has
		 * not been bound yet has no adapter and is skipped. previousSelectedVariant must not be
		 * null.
		 */
		public void updateSelectedItem() {
			String selectedGroup = "Default";
			if (currentSelectedVariant.hasField("group_name")) {
				selectedGroup = currentSelectedVariant.getString("group_name");
			}
			if (groupAdapters.containsKey(selectedGroup)) {
				groupAdapters.get(selectedGroup).updateSelectedItem(currentSelectedVariant);
			}

			// When both selections have the same id, the item was already refreshed above and is
			// not refreshed again.
			if(!previousSelectedVariant.get("id").equals(currentSelectedVariant.get("id"))){
				String previousSelectedGroup = "Default";
				if (previousSelectedVariant.hasField("group_name")) {
					previousSelectedGroup = previousSelectedVariant.getString("group_name");
				}
				if (groupAdapters.containsKey(previousSelectedGroup)) {
					groupAdapters.get(previousSelectedGroup).updateSelectedItem(previousSelectedVariant);
				}
			}

		}

		public class VariantGridItem extends RecyclerView.ViewHolder {
			TextView groupName;
			RecyclerView variantsGrid;

			VariantGridItem(View view) {
				super(view);

				groupName = view.findViewById(R.id.groupName);
				variantsGrid = view.findViewById(R.id.variantsGrid);
			}

		}

		@Override
		public int getItemCount() {
			return variantGroupings.size();
		}

		/**
		 * Rebuilds the groups from a new list. Unlike the constructor, rows without group_attr_id
		 * are left out, and cart quantities are not copied again.
		 */
		public void setData(List<OEDataRow> variantList) {
			this.variants = variantList;
			variantGroupings = new LinkedHashMap<>();
			for (OEDataRow variant : this.variants) {
				if (variant.hasField("group_attr_id")) {
					int currentVarId = variant.getM2ORecord("group_attr_id").getID();
					if (variantGroupings.containsKey(currentVarId)) {
						variantGroupings.get(currentVarId).add(variant);
					} else {
						List<OEDataRow> vl = new ArrayList<>();
						vl.add(variant);
						variantGroupings.put(currentVarId, vl);
					}
				}
			}

			notifyDataSetChanged();
		}

	}

	/**
	 * Flat list adapter that shows one row per variant, with a group header at the start of each
	 * group.
	 */
	public class VariantsProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		List<OEDataRow> variantProducts;
		private int rowLayout;
		private Context mContext;
		String templateName;
		SharedPreferences mPref;
		private boolean ivVisible;
		private boolean visible = true;
		private boolean body_visibility = true;

		public VariantsProductsAdapter(String originalTemplateName, List<OEDataRow> objects, int rowLayout, Context context, Boolean iVisible) {
			this.variantProducts = objects;
			this.rowLayout = rowLayout;
			this.mContext = context;
			this.ivVisible = iVisible;
			this.templateName = originalTemplateName;
			mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

			// sorting the list
			OEDataRow tempProduct = new OEDataRow();
			// Sorts the passed list in place by group_attr_id id, ascending, so the caller's list
			// is reordered too. Every row must have group_attr_id. The header logic in
			// onBindViewHolder needs each group's rows to sit next to each other.
			for (int i = 0; i < objects.size(); i++) {
				for (int j = i + 1; j < objects.size(); j++) {
					if (objects.get(i).getM2ORecord("group_attr_id").getID() > objects.get(j).getM2ORecord("group_attr_id").getID()) {
						tempProduct = objects.get(i);
						objects.set(i, objects.get(j));
						objects.set(j, tempProduct);
					}
				}
			}

			// Same cart copy as the grid adapter, but sale_val is not reset and no loop stops
			// early, so a later matching cart line overwrites an earlier one.
			if(order_edit_mode  || cart.cartItemList.size() > 0 ){

				for (OEDataRow var : objects) {
					for (OEDataRow item : cart.cartItemList){
						if (item.getInt("product_id").toString().equalsIgnoreCase(var.getString("id"))){
							if (item.getString("type").equalsIgnoreCase("normal") && var.getM2ORecord("uom_id").getID() == item
									.getInt("product_uom")) {
								var.put("sale_val", item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("return")){
								var.put("return_val",- 1*item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("sample")){
								var.put("sample_val",item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("damaged")){
								var.put("replace_val",item.getInt("product_uom_qty"));
							}
							if(item.hasField("reward")){
								var.put("reward_val",item.getInt("reward"));

							}
						}
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(rowLayout, parent, false);
			return new VHItem(v );
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			final OEDataRow row = variantProducts.get(position);

			// A header is shown on the first row and wherever the group id differs from the row
			// before.
			if(position == 0){
				((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
			} else if(row.getM2ORecord("group_attr_id").getID() == variantProducts.get(position-1).getM2ORecord("group_attr_id")
					.getID()){
				((VHItem) holder).groupNameHeader.setVisibility(View.GONE);
			}else{
				((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
			}

			((VHItem) holder).normalCartParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					try {
						ShowItemPickerPopup(mContext, row);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			((VHItem) holder).normalMBQWarningText.setVisibility(View.GONE);
			((VHItem) holder).normalCartParent.setVisibility(View.VISIBLE);
			((VHItem) holder).normalProductName.setText(row.getString("variant_name"));
			((VHItem) holder).groupName.setText(templateName + " - "+row.getString("group_name"));
			final EditText normalSaleEdit = ((VHItem) holder).normalSaleValue;
			((VHItem) holder).increaseQty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Empty text counts as 0. Text that is not a number throws in parseInt; the
					// exception is caught and no entry is made.
					try {
						int currentQty = 0;
						if (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) {
							currentQty = Integer.parseInt(normalSaleEdit.getText().toString());
						}

						// Negative text is not incremented, but makeSaleEntry is still called with
						// that value.
						if (currentQty >= 0) {
							currentQty++;
							normalSaleEdit.setText("" + currentQty);
						}

						makeSaleEntry(row, currentQty, ((VHItem) holder).normalMBQWarningText);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			EditText normalSaleEdit2 = normalSaleEdit;

			if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
				((VHItem)holder).beforeDiscountPrice.setVisibility(View.VISIBLE);
				((VHItem)holder).beforeDiscountPrice.setPaintFlags(((VHItem)holder).beforeDiscountPrice
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				((VHItem)holder).beforeDiscountPrice.setText( MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + 0,2).doubleValue());
				// extra_margin is a percentage off lst_price. For example, 200 with a margin of 10
				// gives 200 - 20 = 180, shown next to the struck-through 200.
				double priceAfterDiscount =
						row.getDouble("lst_price") - ((row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100);

				((VHItem)holder).prodPrice.setText(MainActivity.currency_symbol + " "+ MathHelper.round(priceAfterDiscount + 0,2).doubleValue());
			} else {
				((VHItem)holder).beforeDiscountPrice.setVisibility(View.GONE);
				((VHItem)holder).prodPrice.setText(MainActivity.currency_symbol + " "+MathHelper.round(row.getDouble("lst_price") + 0,2).doubleValue());
			}

			((VHItem) holder).decreaseQty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					try {
						int currentQty = 0;
						if (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) {
							currentQty = Integer.parseInt(normalSaleEdit.getText().toString());
						}

						// The decrease stops at 0. makeSaleEntry still runs when the value stays
						// at 0.
						if (currentQty > 0) {
							currentQty--;
							normalSaleEdit.setText("" + currentQty);
						}

						makeSaleEntry(row, currentQty, ((VHItem) holder).normalMBQWarningText);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
				normalSaleEdit2.setText(row.getString("sale_val"));
			}
			normalSaleEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean focus) {
					// One focus change is ignored while onReturn is set, and the flag is cleared.
					// Otherwise losing focus records the typed quantity, with empty text taken as
					// 0.
					if (onReturn) {
						onReturn = false;
					} else {
						if (!focus) {
							int qty;
							if (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) {
								qty = Integer.parseInt(normalSaleEdit.getText().toString());
							} else {
								qty = 0;
							}
							makeSaleEntry(row, qty, ((VHItem) holder).normalMBQWarningText);
						}
					}
				}
			});

			if(feature_secondary_suggested_order){
				// When both are present, sugg takes precedence over qty_recommended. The value is
				// shown divided by factor_inv, so sugg 24 with factor_inv 12 shows 2.0. INVISIBLE
				// keeps the space in the row.
				if (row.hasField("sugg") && row.getInt("sugg") > 0) {
					((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
					((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
				} else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
					((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
					((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
				} else {
					((VHItem) holder).normalSuggValue.setVisibility(View.INVISIBLE);
				}
			}else if (feature_product_suggestion) {
				if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0 ) {
					((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
					((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
				} else {
					((VHItem) holder).normalSuggValue.setVisibility(View.INVISIBLE);
				}
			} else {
				((VHItem) holder).normalSuggValue.setVisibility(View.INVISIBLE);
			}

			if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
				((VHItem) holder).availableSchemes.setVisibility(View.VISIBLE);
				((VHItem) holder).availableSchemes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showSchemeDetailsPopup(row);
					}
				});
			} else {
				((VHItem) holder).availableSchemes.setVisibility(View.GONE);
			}
		}


		@Override
		public int getItemCount() {
			return variantProducts != null ? variantProducts.size() : 0;
		}

		public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {

			LinearLayout normalCartParent;
			LinearLayout saleLayout;
			TextView normalProductName;
			RelativeLayout groupNameHeader;
			EditText normalSaleValue;
			ImageView increaseQty, decreaseQty;
			TextView groupName, prodPrice, beforeDiscountPrice;
			TextView normalSuggValue;
			TextView normalMBQWarningText;
			ImageView availableSchemes;

			public VHItem(View v) {
				super(v);
				normalCartParent = v.findViewById(R.id.normalCartParent);
				saleLayout = v.findViewById(R.id.saleLayout);
				normalProductName = v.findViewById(R.id.normalProductName);
				groupNameHeader = v.findViewById(R.id.groupNameHeader);
				normalSaleValue = v.findViewById(R.id.normalSaleValue);
				increaseQty = v.findViewById(R.id.increaseQty);
				decreaseQty = v.findViewById(R.id.decreaseQty);
				groupName = v.findViewById(R.id.groupName);
				prodPrice = v.findViewById(R.id.prodPrice);
				beforeDiscountPrice = v.findViewById(R.id.beforeDiscountPrice);
				normalSuggValue = v.findViewById(R.id.normalSuggValue);
				normalMBQWarningText = v.findViewById(R.id.normalMBQWarningText);
				availableSchemes = v.findViewById(R.id.availableSchemes);
			}

			@Override
			public void onClick(View view) {

			}
		}
	}

	/**
	 * Adapter for one group's three-column variant grid, made and cached by VariantGridAdapter.
	 */
	/**
     * Grid of variants. mView must hold the detail panel views that are looked up on each tap
     */
	public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		List<OEDataRow> variants;
		Context mContext;
		View mView;
		LayoutInflater inflater = null;

		public ProductGroupItemAdapter(Context context, List<OEDataRow> objects, View view) {
			this.variants = objects;
			this.mContext = context;
			this.mView = view;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if(order_edit_mode  || cart.cartItemList.size() > 0 ){

				for (OEDataRow var : objects) {
					// sale_val is reset to 0 before matching. Because no loop stops early, the
					// last matching cart line for a product wins.
					var.put("sale_val", 0);
					for (OEDataRow item : cart.cartItemList){
						if (item.getInt("product_id").toString().equalsIgnoreCase(var.getString("id"))){
							if (item.getString("type").equalsIgnoreCase("normal") && var.getM2ORecord("uom_id").getID() == item
									.getInt("product_uom")) {
								var.put("sale_val", item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("return")){
								var.put("return_val",- 1*item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("sample")){
								var.put("sample_val",item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("damaged")){
								var.put("replace_val",item.getInt("product_uom_qty"));
							}
							if(item.hasField("reward")){
								var.put("reward_val",item.getInt("reward"));

							}
						}
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.grid_item_variants, parent, false);
			return new VariantGridItem(view);
		}

		/**
		 * This holder is separate from VariantGridAdapter.VariantGridItem and binds the
		 * grid_item_variants layout.
		 */
		public class VariantGridItem extends RecyclerView.ViewHolder {
			RelativeLayout grid_item_layout;
			TextView variantName;
			TextView saleValue;
			TextView stockValue;
			ImageView priority;
			RelativeLayout stockLayoutParent;
			CardView parentCard;
			ImageView schemeIndicator;

			VariantGridItem(View view) {
				super(view);

				variantName = view.findViewById(R.id.variantName);
				saleValue = view.findViewById(R.id.saleValue);
				stockValue = view.findViewById(R.id.stockValue);
				schemeIndicator = view.findViewById(R.id.schemeIndicator);
				priority = view.findViewById(R.id.priority);
				grid_item_layout = view.findViewById(R.id.grid_item_layout);
				parentCard = view.findViewById(R.id.parentCard);
				stockLayoutParent = view.findViewById(R.id.stockLayoutParent);
			}
		}

        /**
         * The id is the position, so an item keeps its id only while it keeps its place in the
         * list
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView never hands a holder bound at
            // one position to another
            return position;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {


            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            // The row is captured at bind time for the click handler, while the handler looks up
            // the tapped position again when clicked
            final OEDataRow row = variants.get(holder.getAdapterPosition());
            updateCurrentUI(holder, row);

            ((VariantGridItem) holder).grid_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Keep the old selection before replacing it
                    previousSelectedVariant = currentSelectedVariant;
                    currentSelectedVariant = variants.get(holder.getAdapterPosition());
                    ModifiedSearchableSpinner variant = mView.findViewById(R.id.variantName);
                    TextView templatePrice = mView.findViewById(R.id.templatePrice);
                    TextView uomValue = mView.findViewById(R.id.uomValue);
                    TextView currentStockValue = mView.findViewById(R.id.currentStockValue);
                    TextView mbqValue = mView.findViewById(R.id.mbqValue);
                    TextView priceFactor = mView.findViewById(R.id.priceFactor);
                    TextView txt_schemeDesc = mView.findViewById(R.id.schemeDesc);
                    TextView prevValue = mView.findViewById(R.id.prevValue);
                    LinearLayout schemeLayout = mView.findViewById(R.id.schemeLayout);
                    LinearLayout prevStockLayout = mView.findViewById(R.id.prevStockLayout);
                    EditText normalSaleValue = mView.findViewById(R.id.normalSaleValue);
                    EditText normalStockValue = mView.findViewById(R.id.normalStockValue);
                    TextView productMRP = mView.findViewById(R.id.productMRP);
                    LinearLayout discountLayout = mView.findViewById(R.id.discountLayoutParent);
                    LinearLayout cardRateLayout = mView.findViewById(R.id.cardRateLayoutParent);
                    EditText discountPercentage = (EditText) mView.findViewById(R.id.discountValue);
                    EditText cardRateValue = (EditText) mView.findViewById(R.id.cardRateValue);
                    templatePrice.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + row.getDouble("lst_price")));
                    uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
                    // For a new order the prefill order is the shared mrp_discount, then the row's
                    // mrp_discount, then discount. Edit mode and reorder skip the shared value.
                    // bundle must be set before any tap
                    if (!order_edit_mode && !bundle.containsKey("reorder")) {
                        if (mrp_discount > 0) {
                            discountPercentage.setText("" + mrp_discount);
                        } else if (row.hasField("mrp_discount")) {
                            discountPercentage.setText(row.getString("mrp_discount"));
                        } else if (row.hasField("discount")) {
                            discountPercentage.setText(row.getString("discount"));
                        }
                    } else {
                        if (row.hasField("mrp_discount")) {
                            discountPercentage.setText(row.getString("mrp_discount"));
                        } else if (row.hasField("discount")) {
                            discountPercentage.setText(row.getString("discount"));
                        }
                    }
                    // Finds the spinner entry whose id matches the tapped variant. If none
                    // matches, i ends at variantObjs.size()
                    int i = 0;
                    for (SpinnerObject variantsObj : variantObjs) {
                        if (variantsObj.getId().equals(currentSelectedVariant.getInt("id"))) {
                            break;
                        }
                        i++;
                    }
                    variant.setSelection(i);
                    try {

                        if (ModulesConfig.IsInstalled("feature_card_rate", mContext) && currentSelectedVariant.hasField("attribute_json")) {
                            JSONObject attribute_json = new JSONObject(currentSelectedVariant.getString("attribute_json"));
                            // A variant that already carries updatedCardRate keeps it; otherwise
                            // it is seeded from the shared updatedCartRate. In this branch a
                            // missing "Unit Measure" key throws JSONException, which skips the
                            // remaining card rate steps
                            if (currentSelectedVariant.hasField("updatedCardRate")) {
                                // The label shows the computed card rate, the input keeps the stored updated rate
                                Double cardRate = Double.valueOf(currentSelectedVariant.getDouble("lst_price") / attribute_json.getDouble("Unit Measure"));
                                Double updatedCardRate = currentSelectedVariant.getDouble("updatedCardRate");
                                priceFactor.setText("Card Rate : " + MathHelper.roundConfig("" + cardRate));
                                priceFactor.setVisibility(View.VISIBLE);
                                cardRateLayout.setVisibility(View.VISIBLE);
                                currentSelectedVariant.put("updatedCardRate", updatedCardRate.doubleValue());
                                cardRateValue.setText("" + MathHelper.roundConfig("" + updatedCardRate.doubleValue()));
                            } else {
                                // Card rate is price per unit measure, e.g. lst_price 120 with
                                // Unit Measure 12 gives 10
                                if (attribute_json.has("Unit Measure")) {
                                    Double unitValue = 0.0;
                                    unitValue = Double.valueOf(currentSelectedVariant.getDouble("lst_price") / attribute_json.getDouble("Unit Measure"));
                                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig("" + unitValue));
                                    priceFactor.setVisibility(View.VISIBLE);
                                    cardRateLayout.setVisibility(View.VISIBLE);
                                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                                    currentSelectedVariant.put("cardRate", MathHelper.roundConfig("" + unitValue));
                                    cardRateValue.setText("" + updatedCartRate);
                                } else {
                                    // Without a unit measure the card rate is the list price
                                    // itself
                                    Double unitValue = 0.0;
                                    unitValue = Double.valueOf(currentSelectedVariant.getDouble("lst_price"));
                                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig("" + unitValue));
                                    priceFactor.setVisibility(View.VISIBLE);
                                    cardRateLayout.setVisibility(View.VISIBLE);
                                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                                    currentSelectedVariant.put("cardRate", unitValue.doubleValue());
                                    cardRateValue.setText("" + updatedCartRate);
                                }
                            }
                        } else {
                            priceFactor.setVisibility(View.GONE);
                            cardRateLayout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Built before the avail_qty check, so it is computed even when only "0" is
                    // shown. The quantity is divided by factor_inv to express it in the default
                    // unit, e.g. 24 / 12 = 2 before MathHelper.roundDown
                    String uomVal = MathHelper.roundDown(row.getDouble("avail_qty") / row.getFloat("factor_inv")) + " " + row.getString("default_uom_name");
                    if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
                        currentStockValue.setText("" + uomVal);
                    } else {
                        currentStockValue.setText("0");
                    }
                    double discountVal = 0.0;
                    if (displayMRP) {
                        if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                            discountLayout.setVisibility(View.VISIBLE);
                            productMRP.setVisibility(View.VISIBLE);
                            productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2).toString());
                            // Percentage off MRP, e.g. MRP 200 and lst_price 150 give 25. The > 0
                            // check above keeps this from dividing by zero, and t_mrp is preferred
                            // over mrp
                            discountVal = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100.0) / currentSelectedVariant.getDouble("t_mrp");
                        } else {
                            if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                                discountLayout.setVisibility(View.VISIBLE);
                                productMRP.setVisibility(View.VISIBLE);
                                productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2).toString());
                                discountVal = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100.0) / currentSelectedVariant.getDouble("mrp");
                            } else {
                                discountLayout.setVisibility(View.GONE);
                                productMRP.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        discountLayout.setVisibility(View.GONE);
                        productMRP.setVisibility(View.GONE);
                    }
                    // The discount field is written several times on each tap, and the last write
                    // wins. The block below overrides this one whenever mrp_discount is above zero
                    // or the variant has an mrp_discount or discount field. So the MRP-derived
                    // value survives only when neither field exists
                    if (mrp_discount > 0) {
                        discountPercentage.setText("" + MathHelper.roundConfig("" + mrp_discount));
                    } else {
                        discountPercentage.setText("" + MathHelper.roundConfig("" + discountVal));
                    }
                    // This overrides the visibility chosen from the MRP check above. INVISIBLE
                    // keeps the row's space in the layout
                    if (feature_mrp_discount) {
                        discountLayout.setVisibility(View.VISIBLE);
                    } else {
                        discountLayout.setVisibility(View.INVISIBLE);
                    }
                    if (mrp_discount > 0) {
                        discountPercentage.setText("" + mrp_discount);
                    } else {
                        if (currentSelectedVariant.hasField("mrp_discount")) {
                            discountPercentage.setText(currentSelectedVariant.getString("mrp_discount"));
                        } else if (currentSelectedVariant.hasField("discount")) {
                            discountPercentage.setText(currentSelectedVariant.getString("discount"));
                        }
                    }
                    if (feature_retailer_stock) {
                        if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                            prevValue.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                        } else {
                            prevValue.setText("Prev : 0");
                        }

                    } else {
                        prevStockLayout.setVisibility(View.GONE);
                    }

                    // sugg takes precedence over qty_recommended. Both are divided by factor_inv,
                    // e.g. sugg 48 with factor_inv 12 shows 4
                    if (feature_secondary_suggested_order) {
                        if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                            mbqValue.setText("" + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
                        } else {
                            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                                mbqValue.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                            } else {
                                mbqValue.setText("0");
                            }
                        }
                    } else {
                        if (feature_product_suggestion) {
                            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                                mbqValue.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                            } else {
                                mbqValue.setText("0");
                            }
                        } else {
                            mbqValue.setText("0");
                        }
                    }

                    // Zero or missing leaves the input empty instead of showing 0
                    if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                        normalSaleValue.setText("" + row.getInt("sale_val"));
                    } else {
                        normalSaleValue.setText("");
                    }
                    if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                        normalStockValue.setText("" + row.getInt("stock_val"));
                    } else {
                        normalStockValue.setText("");
                    }
                    if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                        txt_schemeDesc.setVisibility(View.VISIBLE);
                        schemeLayout.setVisibility(View.VISIBLE);
                        txt_schemeDesc.setText(row.getInt("schemesAvalilable") + " schemes Available.");
                        // The listener is replaced on every selection and uses the row captured
                        // for this grid item
                        txt_schemeDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    showSchemeDetailsPopup(row);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        txt_schemeDesc.setVisibility(View.GONE);
                        schemeLayout.setVisibility(View.GONE);
                    }
                    variantGridAdapter.updateSelectedItem();
                }
            });
        }

        @Override
        public int getItemCount() {
            return variants.size();
        }

        /**
         * currentSelectedVariant must be set before the first bind, since its id is read here for
         * every row. The selected variant gets the bordered background, and every other row has it
         * cleared
         */
        public void updateCurrentUI(RecyclerView.ViewHolder holder, OEDataRow row) {
            if (currentSelectedVariant.getInt("id").equals(row.getInt("id"))) {
                ((VariantGridItem) holder).parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));
            } else {
                ((VariantGridItem) holder).parentCard.setBackground(null);
            }
            // The code prefix appears only when the feature_print_product_code module is
            // installed. The name appears only when feature_print_product_name is on. With the
            // name on but feature_print_product_code off, the name replaces the prefix. With the
            // name off, the label is just the prefix or empty
            if (row.hasField("variant_name") && !row.getString("variant_name").equalsIgnoreCase("")) {
                String tempText = "";
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    tempText = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        tempText = tempText + " " + row.getString("variant_name");
                    } else {
                        tempText = row.getString("variant_name");
                    }
                }
                ((VariantGridItem) holder).variantName.setText(tempText);
            } else {
                // Same label rules, falling back to name when variant_name is missing or empty
                String tempText = "";
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    tempText = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        tempText = tempText + " " + row.getString("name");
                    } else {
                        tempText = row.getString("name");
                    }
                }
                ((VariantGridItem) holder).variantName.setText(tempText);
            }
            // Green marks rows that already have a sale quantity
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                ((VariantGridItem) holder).saleValue.setText(row.getString("sale_val"));
                ((VariantGridItem) holder).saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                ((VariantGridItem) holder).variantName.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem) holder).saleValue.setText("0");
                ((VariantGridItem) holder).saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                ((VariantGridItem) holder).variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));
            }

            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                ((VariantGridItem) holder).stockValue.setText(row.getString("stock_val"));
                ((VariantGridItem) holder).stockValue.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem) holder).stockValue.setText("0");
                ((VariantGridItem) holder).stockValue.setTextColor(getResources().getColor(R.color.colorHeading));
            }
            if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.GONE);
            }
            ((VariantGridItem) holder).priority.setVisibility(View.GONE);
            // The icon was hidden just above, so it shows only for a positive priority
            if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
                ((VariantGridItem) holder).priority.setVisibility(View.VISIBLE);
            }
            if (feature_update_stock_while_ordering) {
                ((VariantGridItem) holder).stockLayoutParent.setVisibility(View.VISIBLE);
            } else {
                ((VariantGridItem) holder).stockLayoutParent.setVisibility(View.GONE);
            }
        }

        /**
         * Refreshes the row whose id matches. Ids are compared with equals, so both must be the
         * same type. If none matches, index ends at variants.size()
         */
        public void updateSelectedItem(OEDataRow row) {

            int index = 0;

            for (OEDataRow x : variants) {
                if (x.get("id").equals(row.get("id"))) {
                    break;
                }
                index++;
            }
            notifyItemChanged(index);
        }
	}

    //Enabled if we are trying to edit an already created order.
}
