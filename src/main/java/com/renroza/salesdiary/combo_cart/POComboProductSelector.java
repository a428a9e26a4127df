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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.productionorder.POCartPopup;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.google.firebase.perf.metrics.Trace;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import androidx.activity.OnBackPressedCallback;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.google.firebase.perf.FirebasePerformance;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.ProductsDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.util.Arrays;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEM2ORecord;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import java.io.File;
import android.graphics.Paint;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.retailer.PartnerSequenceDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import org.json.JSONException;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.products.ProductUomDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import java.util.Objects;
import android.graphics.Color;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import android.graphics.Typeface;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import in.renroza.base.support.LogHandledExecption;
import android.app.Activity;
import android.view.ViewGroup.LayoutParams;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import in.renroza.base.sync.ODomain;
import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import android.widget.TableRow;
import java.util.Iterator;
import com.renroza.salesdiary.pricelist.PricelistDB;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import java.util.LinkedHashMap;

/**
 * Product selector for combo orders: rows picked here go into the shared POCartObject singleton,
 * and the cart button runs the MBQ, MSS, scheme and recommendation checks before the cart opens.
 */
/**
 * Fragment that loads the products a retailer can order, auto-fills the cart from suggested or
 * earlier quantities, and sorts the rows into category, template, exclusive, favourite, smart-cart
 * and recommended sections.
 */
/**
 * This fragment lists the products for the combo cart. Each row is bound either as a grouped
 * variant header or as a quick-cart or normal-cart product with quantity inputs.
 */
/**
 * Fragment that binds one product row into both the quick-sale and normal-sale parts of a cart
 * holder, and shows the variant list popup. Most visibility rules are driven by the feature_*
 * flags held here.
 */
/**
 * Fragment that shows a full-screen popup for choosing and ordering product variants. The popup
 * offers group and variant filters, sale and stock quantity entry, and discount and margin fields.
 * The popupShown flag keeps it to one popup at a time.
 */
/**
 * Fragment for choosing combo products into a production-order cart. It applies minimum-quantity,
 * stock and scheme rules and adds free, discount or amount rewards.
 */
/**
 * Fragment that shows a popup for entering a retailer's stock count for one product and then
 * uploads it.
 */
/**
 * Fragment for choosing products for a production order cart. It switches between the normal,
 * return, sample and damaged modes, and it lists products by group, including the smart cart,
 * recommended, favourite, custom and category groups.
 */
/**
 * Fragment for choosing combo products into a POCartObject cart, priced from a selling pricelist.
 */
/**
 * Fragment that lists the variants of a combo product, grouped by attribute, with quantity, stock
 * and suggestion controls per variant.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {

    private OEGroup smartcart = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    private OEGroup recommendedProds = null;
    /**
     * TreeMap keeps variant groups and category groups sorted by key.
     */
    /**
     * The map holds variant groups keyed by template display value. A TreeMap keeps them sorted by
     * that value.
     */
    TreeMap<String, OEGroup> variantGroups = new TreeMap<>(), variantCategoryGroups = new TreeMap<>();
    HashMap<String, List<OEDataRow>> schemesData = new HashMap<>();
    private boolean feature_sale_scheme = false;
    private boolean feature_disable_auto_sale = false;
    private boolean feature_retailer_sale_options;
    private boolean feature_product_suggestion;
    Trace ProductSelectorRenderTrace;
    private List<OEDataRow> finalRenderList;

    List<Object> dist_bg_list = new ArrayList<>();
    View cartlayout;
    private boolean displayMRP;
    private boolean groupVariants;
    private boolean sprMargin;
    /**
     * Static and public, so every instance and other classes see and write the same value. The
     * constructor resets orderConfirmed; orderInProgress is not reset here.
     */
    public static boolean orderConfirmed;
    public static boolean orderInProgress;
    private boolean has_favourites;
    List<SpinnerObject> spinnerRows;
    private boolean feature_productreturn;
    private boolean feature_product_damaged;
    private boolean feature_show_replace_quickcart;
    private boolean feature_sample;
    private boolean feature_sample_parent_link;
    private boolean feature_show_sample_quickcart;
    private boolean feature_quickcart;
    private boolean feature_strict_pricelist;
    private boolean role_vansales = false;
    private boolean feature_mrp_discount = false;
    private boolean feature_price_discount = false;
    private boolean feature_print_product_name = false;
    private boolean feature_print_product_code = false;

    /**
     * Static, so the value carries over between instances until onCreate sets it back to 0.
     */
    static double mrp_discount;
    /**
     * Static, so the value is shared by every instance of this fragment. A value above zero
     * overrides per-row discounts.
     */
    static double spr_margin;
    CatalogImageAdapter adapter;
    Button addToCart;
    private Bundle bundle;
    /**
     * Must be set before a VariantsProductsAdapter is built, because its constructor reads
     * cart.cartItemList.
     */
    POCartObject cart;
    ImageView cartImage;
    TextView cartItems;
    TextView cartTotal;
    private PopupWindow catalogPopUpWindow;
    // Catalog Popup
    List<OEDataRow> catelogList;
    String comment;
    OEDataRow currentSelectedVariant;
    private int current_selected_uom_id;
    ImageButton decreaseQuantity;
    float discount;
    Button dismiss;
    private boolean dismissCheck;
    ImageView distributorChangeImage;
    private OEDataRow distributorData;
    LinearLayout distributorLayout;
    TextView distributorSelect;
    ImageView emptyView;
    private boolean feature_retailer_rewards;
    private boolean feature_retailer_stock;
    private boolean feature_update_stock_while_ordering;
    /**
     * These fields hold the most recently edited quantity input, its type and row, as set by the
     * text watchers in CreateRecyclerListItemView.
     */
    String finalQtyValue;
    ImageButton increaseQuantity;
    CircleIndicator indicator;
    /**
     * Input box of the quantity last edited, reset when an entry is refused.
     */
    EditText lastItem;
    String lastItemType;
    LinearLayout layoutReplace;
    LinearLayout layoutScheme;
    LinearLayout layout_price;
    LinearLayout layout_sample_parent;
    TextView mode_damaged;
    TextView mode_normal;
    TextView mode_return;
    TextView mode_sample;
    PopupWindow mssListPopup;
    RecyclerView mssProductsList;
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
    /**
     * Inside CartViewHolder this name is shadowed by the holder's own productPrice field, so the
     * holder's code never touches this one.
     */
    TextView productPrice;
    TextView productTitleTextView;
    TextView productUnit;
    TextView product_discount;
    private String product_ids;
    ProductsFavoriteDB productsFavoriteDB;
    EditText qtypicker;
    private OEDataRow retailerObj;
    String retailer_mid;
    TextView sampleParentText;
    Spinner spn_scheme;
    LinearLayout totalPriceLayout;
    TextView totalTextView;
    ImageView unit_price_dicount;
    EditText unitpriceTextView;
    List<OEDataRow> uomData;
    Spinner uom_spinner;
    /**
     * True only while the discount shown in the popup is accepted. Update refuses to apply
     * anything otherwise.
     */
    private boolean updatePrice;
    PopupWindow variantListPopup;
    String schemesIDsAvailable = "";
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    private boolean feature_stock_restrict = false;
    private boolean feature_focus = false;
    private boolean feature_retailer_mbq = false;
    //System features
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_secondary_product_credit_days = false;
    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
    /**
     * Guards against opening a second catalog popup before the first is dismissed.
     */
    private boolean popupShown = false;
    boolean invalidPricelist = false;
    String invalid_price_message = "";
    Callable<String> onDismissAction = null;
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
    boolean product_demo = false;
    boolean hasSale = false;
    boolean hasReplace = false;
    private boolean itempickerShown = false;
    int replacement_reason_id = 0;
    float discount_percent = 0.0F;
    Float unit_price = null;
    // Price discount popup
    Double minValue;
    /**
     * The chained assignment sets minValue to 0.0 first, then maxValue, so neither starts as null.
     */
    Double maxValue = minValue = 0.0;
    String StockDisplay = "SUP : ";
    // Final Unit Price
    float finalUnitPrice = 0.0F;
    boolean unitPriceChanged = false;
    List<OEDataRow> retailerConfig = new ArrayList<>();
    private String type = "";
    private int catalogeShowingProductID = 0;
    int currentPage = 0;
    int NUM_PAGES = 0;
    private boolean pickershown = false;
    boolean defaultSet = false;
    float unit_discount_value = 0.0F;
    private boolean has_scheme = false;
    private boolean productDownloadCalled = false;
    String called_from = "retailer";
    int visit_id = 0;
    List<SpinnerObject> variantObjs = new ArrayList<>();
    List<OEDataRow> filteredVariants = new ArrayList<>();

    /**
     * Builds a fresh selector and clears state that outlives any one instance: the static order
     * flag, the cart popup flag and the shared cart object. Without this, a new order could start
     * with the previous order's confirmed state or cart items.
     */
    public POComboProductSelector() {
        orderConfirmed = false;
        POCartPopup.popupShown = false;
        POCartObject.NullifyCartObject();
    }

    /**
     * Only beatscheduleid has an explicit initializer. The other int fields still start at 0 as
     * Java fields.
     */
    private int retailer_id, beatplanid, distributor_id, territory_id, beatscheduleid = 0;
    /**
     * Row view of the product last edited; the auto sale in makeStockEntry writes into its fields.
     */
    private CartViewHolder lastSelectedLayout;
    VariantsProductsAdapter variantsProductsAdapter = null;
    VariantGridAdapter variantGridAdapter;

    TreeMap<String, OEGroup> groups = new TreeMap<>();
    ViewPager mPager;
    List<OEDataRow> prodRecommendationTemplates = new ArrayList<>();
    private boolean unscheduled_visit = false;


    @Override
    public void onCreate(Bundle savedInst) {
        super.onCreate(savedInst);
        scope = new AppScope(getActivity());
        AllowDrag = false;
        isRecyclerView = true;
        setHasOptionsMenu(true);
        bundle = getArguments();
        // Reset here because these static values would otherwise keep discounts or margins from an
        // earlier screen.
        mrp_discount = 0;
        spr_margin = 0;
        // An "order_mid" key means an existing order is being edited. This flag later selects the
        // edit-mode cart initializer.
        if (bundle != null && bundle.containsKey("order_mid")) {
            parent_order_mid = bundle.getString("order_mid");
            order_edit_mode = true;
        }
        if (bundle != null && bundle.containsKey("visit_id")) {
            visit_id = bundle.getInt("visit_id");
        }
        feature_stock_restrict = ModulesConfig.IsInstalled("feature_secondary_stock_restrict", getActivity());
        feature_focus = ModulesConfig.IsInstalled("feature_focus_product", getActivity());
        feature_sale_scheme = ModulesConfig.IsInstalled("module_sale_scheme", mContext);
        feature_retailer_mbq = ModulesConfig.IsInstalled("feature_retailer_mbq", mContext);
        feature_secondary_suggested_order = ModulesConfig.IsInstalled("feature_secondary_suggested_order", mContext);
        feature_secondary_product_credit_days = ModulesConfig.IsInstalled("feature_secondary_product_credit_days", mContext);
        feature_disable_auto_sale = ModulesConfig.IsInstalled("feature_disable_auto_sale", mContext);
        feature_retailer_stock = ModulesConfig.IsInstalled("feature_retailer_stock", mContext);
        feature_product_suggestion = ModulesConfig.IsInstalled("feature_product_suggestion", mContext);
        feature_retailer_rewards = ModulesConfig.IsInstalled("feature_retailer_rewards", mContext);
        feature_update_stock_while_ordering = ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext);
        feature_retailer_sale_options = ModulesConfig.IsInstalled("feature_retailer_sale_options", mContext);
        feature_productreturn = ModulesConfig.IsInstalled("feature_productreturn", mContext);
        feature_product_damaged = ModulesConfig.IsInstalled("feature_product_damaged", mContext);
        feature_show_replace_quickcart = ModulesConfig.IsInstalled("feature_show_replace_quickcart", mContext);
        feature_sample = ModulesConfig.IsInstalled("feature_sample", mContext);
        feature_sample_parent_link = ModulesConfig.IsInstalled("feature_sample_parent_link", mContext);
        feature_show_sample_quickcart = ModulesConfig.IsInstalled("feature_show_sample_quickcart", mContext);
        feature_quickcart = ModulesConfig.IsInstalled("feature_quick_cart", mContext);
        has_favourites = ModulesConfig.IsInstalled("feature_secondary_product_favourite", this.getActivity());
        groupVariants = ModulesConfig.IsInstalled("feature_product_variants", this.getActivity());
        displayMRP = ModulesConfig.IsInstalled("feature_display_mrp", mContext);
        sprMargin = ModulesConfig.IsInstalled("feature_spr_margin", mContext);
        feature_strict_pricelist = ModulesConfig.IsInstalled("feature_strict_pricelist", mContext);
        role_vansales = ModulesConfig.IsInstalled("role_vansales", this.getActivity());
        feature_mrp_discount = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
        feature_price_discount = ModulesConfig.IsInstalled("feature_price_value_discount", mContext);
        feature_print_product_name = ModulesConfig.IsInstalled("feature_print_product_name", mContext);
        feature_print_product_code = ModulesConfig.IsInstalled("feature_print_product_code", mContext);

        if (bundle != null && bundle.containsKey("partner_id") && bundle.getInt("partner_id") != 0) {
            retailer_id = bundle.getInt("partner_id");
        }
        // Checked after partner_id, so a non-zero retailer_id overrides a non-zero partner_id.
        if (bundle != null && bundle.containsKey("retailer_id") && bundle.getInt("retailer_id") != 0) {
            retailer_id = bundle.getInt("retailer_id");
        }

        if (bundle != null && bundle.containsKey("called_from")) {
            called_from = bundle.getString("called_from");
        }
        if (bundle != null && bundle.containsKey("demo")) {
            product_demo = bundle.getBoolean("demo");
        }

        try {
            // With a known id, the record comes from the retailer or project table, chosen by
            // called_from. Any other called_from value leaves retailerObj null.
            if (retailer_id > 0) {
                if (called_from.equalsIgnoreCase("retailer")) {
                    retailerObj = new RetailerDB(getActivity()).select(retailer_id);
                } else if (called_from.equalsIgnoreCase("project")) {
                    retailerObj = new ProjectsDB(getActivity()).select(retailer_id);
                }
            } else {
                // Used when no positive id was passed: the record is looked up by retailer_mid
                // instead.
                if (bundle != null && bundle.containsKey("retailer_mid") && bundle.getString("retailer_mid") != "" && bundle.getString("retailer_mid") != null) {
                    retailer_mid = bundle.getString("retailer_mid");
                    if (called_from.equalsIgnoreCase("retailer")) {
                        retailerObj = new RetailerDB(getActivity()).select(retailer_mid);
                    } else if (called_from.equalsIgnoreCase("project")) {
                        retailerObj = new ProjectsDB(getActivity()).select(retailer_mid);
                    }
                    if (retailerObj != null) {
                        // Fills in the numeric id from the record, so later steps can use
                        // retailer_id whichever key was supplied.
                        retailer_id = retailerObj.getInt("id");
                    } else {
                        Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
                        aLog.error("Retailer mID not passed in bundle");
                    }
                } else {
                    if (called_from.equalsIgnoreCase("retailer")) {
                        retailerObj = new RetailerDB(getActivity()).select(retailer_id);
                    } else if (called_from.equalsIgnoreCase("project")) {
                        retailerObj = new ProjectsDB(getActivity()).select(retailer_id);
                    }
                    retailer_mid = retailerObj.getString("retailer_mid");
                }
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
        // Set to 0 first, so territory_id stays 0 if none of the branches below can resolve it.
        territory_id = 0;
        if (role_vansales) {
            StockDisplay = "VAN : ";
        }

        try {

            // Distributor and van-sales users act as their own distributor
            if (ModulesConfig.IsInstalled("feature_distributor", this.getActivity()) || role_vansales) {
                distributor_id = OEUser.current(this.getActivity()).getPartnerId();
                List<OEDataRow> territory_check = new TerritoryProductDB(mContext).selectRaw("distributor_id = " + distributor_id, "limit 1");
                if (territory_check.size() > 0 && territory_check.get(0).hasField("territory_id")) {
                    territory_id = territory_check.get(0).getM2ORecord("territory_id").getID();
                } else {
                    // The alert does not stop setup. The cart is still created with territory_id
                    // 0.
                    ShowAlertDialog(mContext, "Config error!", "Van territory configuration error! Try Master Sync or Contact support team.");
                }
            } else if (ModulesConfig.IsInstalled("feature_delivery_executive", this.getActivity())) {
                // A delivery executive's distributor is the parent_id of the user's own partner
                // record. If that record or field is missing, distributor_id stays 0.
                OEDataRow partner = new ResPartnerDB(this.getActivity()).select(OEUser.current(this.getActivity()).getPartnerId().intValue());
                if (partner != null && partner.hasField("parent_id")) {
                    distributor_id = partner.getInt("parent_id");
                }
                List<OEDataRow> territory_check = new TerritoryProductDB(mContext).selectRaw("distributor_id = " + distributor_id, "limit 1");
                if (territory_check.size() > 0 && territory_check.get(0).hasField("territory_id")) {
                    territory_id = territory_check.get(0).getM2ORecord("territory_id").getID();
                }
            } else {
                // Otherwise both ids come from the bundle. If no territory was passed, the
                // territory is taken from the beat plan. The distributor is then taken from that
                // territory's first product mapping, which replaces any distributor_id from the
                // bundle.
                if (bundle != null && bundle.containsKey("distributor_id")) {
                    distributor_id = bundle.getInt("distributor_id");
                }
                if (bundle != null && bundle.containsKey("territory_id")) {
                    territory_id = bundle.getInt("territory_id");
                } else if (beatplanid > 0) {
                    List<OEDataRow> beatList = new BeatPlanDB(this.getActivity()).select("id = ? ", new String[]{beatplanid + ""});
                    if (beatList.size() > 0) {
                        territory_id = Integer.parseInt(beatList.get(0).getM2ORecord("territory_id").getValue());
                        List<OEDataRow> dist_check = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                        if (dist_check.size() > 0 && dist_check.get(0).hasField("distributor_id")) {
                            distributor_id = dist_check.get(0).getM2ORecord("distributor_id").getID();
                        }
                    }
                }
            }

            // An inactive distributor clears distributor_id to 0, but distributorData still holds
            // its row.
            distributorData = new DistributorDB(mContext).select(distributor_id);
            if (distributorData != null) {
                if (!distributorData.getBoolean("active")) {
                    distributor_id = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bundle != null && bundle.containsKey("comment")) {
            comment = bundle.getString("comment");
        }
        if (bundle != null && bundle.containsKey("vansale_mid")) {
            vansale_mid = bundle.getString("vansale_mid");
        }
        // With visit frequency or must-visit installed, the visit counts as unscheduled unless the
        // bundle says otherwise. Without them, it is scheduled only when a beat schedule id was
        // passed.
        if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext) || ModulesConfig.IsInstalled("feature_show_must_visit", mContext)) {
            if (bundle != null && bundle.containsKey("unscheduled_visit")) {
                unscheduled_visit = bundle.getBoolean("unscheduled_visit");
            } else {
                unscheduled_visit = true;
            }
        } else {
            if (beatscheduleid != 0) {
                unscheduled_visit = false;
            } else {
                unscheduled_visit = true;
            }
        }

        try {
            // Edit mode loads the cart from parent_order_mid. This call passes distributor_id
            // before territory_id; the new-order call below passes them the other way round.
            // pricelist_id is still 0 at both calls.
            if (order_edit_mode) {
                cart = POCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, parent_order_mid, distributor_id, territory_id, pricelist_id, "M");
                // A cart can hold both kinds, so hasSale and hasReplace may both end up true. Any
                // type other than "damaged" counts as a sale.
                for (OEDataRow prod : cart.cartItemList) {
                    if (!prod.getString("type").equalsIgnoreCase("damaged")) {
                        hasSale = true;
                    } else {
                        hasReplace = true;
                    }
                }
            } else {
                // A beat plan is inferred only when the retailer belongs to exactly one. With none
                // or several, beatplanid stays 0. A failed lookup, such as a null retailerObj, is
                // logged and does not stop the cart being created.
                if (beatplanid == 0) {
                    try {
                        List<OEDataRow> beatplans = new BeatPlanRetailerDB(this.getActivity()).select("retailer_id = ?", new String[]{retailerObj.getInt("id") + ""});
                        if (beatplans.size() == 1) {
                            beatplanid = beatplans.get(0).getM2ORecord("beat_plan_id").getID();
                        }
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                }
                cart = POCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, territory_id, distributor_id, pricelist_id, bundle, unscheduled_visit, "M");
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
            aLog.error("Error during cart creation and product filtering");
        }


    }

    @Override
    public String setFragmentTitle() {
        // Shows the retailer or project name once one was resolved. Otherwise the title falls back
        // to "Place " plus the configured quote label.
        if (retailerObj != null) {
            return retailerObj.getString("name");
        }
        return "Place " + LabelConfigModel.Quote;
    }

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

    /**
     * Fetches products only when the list is empty, no download was started yet and a territory is
     * known. With feature_too_many_products installed, an alert is shown instead of fetching.
     */
    private void CheckIfProductDownloaded() {

        if (mOriginalDataList.size() < 1 && !productDownloadCalled) {

            // The attribute is recorded before the territory check, so it is set even when
            // territory_id is 0 and nothing is fetched.
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "true");

            if (this.territory_id > 0) {
                if (!ModulesConfig.IsInstalled("feature_too_many_products", this.mContext)) {
                    // The flag is set before the task starts, so a second call during the download
                    // does not queue another one. The alert branch never sets it, so the alert can
                    // show on every call.
                    productDownloadCalled = true;
                    BaseFragment.PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                        public String call() throws Exception {

                            // Territory products are fetched for the current business group list,
                            // then the product batch, then the sale schemes.
                            TerritoryProductDB.DownloadDistributorBusinessGroupProducts(getActivity(), territory_id, distributor_id, dist_bg_list);
                            ProductsDB.DownloadProductsInBatch(getActivity());
                            SaleSchemeService.performFullSync(getActivity(), territory_id, retailer_id);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            // This runs after the download and only resolves a distributor that is
                            // still 0. The fallbacks are checked in order: the user's own partner,
                            // then the parent of that partner, then the first territory product of
                            // the beat plan's territory.
                            if (distributor_id == 0) {
                                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || role_vansales) {
                                    distributor_id = OEUser.current(getActivity()).getPartnerId();
                                } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                                    OEDataRow pdt = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                                    if (pdt != null && pdt.hasField("parent_id")) {
                                        distributor_id = pdt.getInt("parent_id");
                                    }
                                } else if (beatplanid > 0) {

                                    List<OEDataRow> dt = new BeatPlanDB(getActivity()).select("id = ? ", new String[]{"" + beatplanid});
                                    if (dt.size() > 0) {
                                        // The beat plan branch replaces territory_id with the
                                        // plan's territory before the distributor is looked up.
                                        territory_id = Integer.parseInt(dt.get(0).getM2ORecord("territory_id").getValue());

                                        List<OEDataRow> prodlist = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                                        if (prodlist.size() > 0) {
                                            if (prodlist.get(0).hasField("distributor_id")) {

                                                distributor_id = prodlist.get(0).getM2ORecord("distributor_id").getID();
                                            }
                                        }
                                    }
                                }
                            }


                            // This runs even when no distributor could be resolved.
                            RefreshFullPage(territory_id, distributor_id);

                            return null;
                        }
                    });
                } else {

                    BaseFragment.ShowAlertDialog(mContext, "Product Load Failed!!", "Try performing Master Sync or contact Support Team!!");
                }
            }

        }
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.cart_tablayout, parent, false);
    }

    private void DiscardOrderPopup(final Context ctx, final int retailer_id, final int beat_plan_id, final int beat_schedule_id) {
        try {

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.cancel_order_popup, null);

            final PopupWindow pw = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final Spinner spn_activity_type = layout.findViewById(R.id.activity_type_spinner);

            final EditText comment_txt = layout.findViewById(R.id.comment_txv);
            final CheckBox discard = layout.findViewById(R.id.discard_chk);
            final LinearLayout feedback_layout = layout.findViewById(R.id.feedback_layout);
            final LinearLayout feedback_type_layout = layout.findViewById
                    (R.id.feedback_type_layout);

            TextView discard_popup_title=layout.findViewById(R.id.discard_popup_title);
            TextView discardOrder =(TextView) layout.findViewById(R.id.discardOrder);
            discardOrder.setText("Discard "+ LabelConfigModel.SecondaryNewOrder);
            if(order_edit_mode)
            {
                discard_popup_title.setText("Are you sure you don't want \nto edit this "+ LabelConfigModel.SecondaryNewOrder);
            }
            else {
                discard_popup_title.setText("Are you sure you want to \ndiscard this "+LabelConfigModel.SecondaryNewOrder+"?");
            }
            // Rows whose type has no match in beat_activity_type are not counted, because NULL NOT
            // IN (...) is never true.
            String query = "select count(bo.id)  from beat_orders bo  left join beat_activity_type bat on bat.id = bo.type_id  where bat.action_type not in ('CRUD') and bo.retailer_id = " + retailer_id + " and strftime('%Y-%m-%d',device_time) = '" + OEDate.getDay() + "'";

            Cursor cr = db(ctx).RawQuery(query);
            int beatordercount = 0;
            if (cr.moveToFirst()) {
                beatordercount = cr.getInt(0);
            }
            List<OEDataRow> orders = new OrdersDB(getActivity()).selectRaw("strftime('%Y-%m-%d',date_order) ='" + OEDate.getDay() + "' and partner_id = " + retailer_id);

            // Feedback is only offered when nothing was recorded for this retailer today
            if (beatordercount > 0 || orders.size() > 0 || beat_plan_id == 0 || beat_schedule_id == 0 || retailer_id == 0) {
                feedback_layout.setVisibility(View.GONE);
                discard.setChecked(true);
            } else
                feedback_layout.setVisibility(View.VISIBLE);

            discard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        feedback_type_layout.setVisibility(View.GONE);
                    } else {
                        feedback_type_layout.setVisibility(View.VISIBLE);
                    }

                }
            });

            String actionType[] = {"No Order"};
            List<SpinnerObject> spinnerset = new BeatActivityTypeDB(ctx).SelectSpinnerData("id", "name", "action_type = ?", actionType, null);
            ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(ctx, R.layout.spinner_item_newui, spinnerset);
            spn_activity_type.setAdapter(dataAdapter);

            // Selects the first entry only; an empty list selects nothing.
            for (SpinnerObject curr : spinnerset) {
                spn_activity_type.setSelection(spinnerset.indexOf(curr));
                break;
            }
            Button okButton = (Button) layout.findViewById(R.id.okNumButton);
            okButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        // This stays true even if saving the activity fails below.
                        backPressed = true;
                        if (!discard.isChecked()) {
                            // With no activity types loaded, nothing is selected. The resulting
                            // exception reaches the outer catch, which shows the toast and leaves
                            // the popup open.
                            int Typeid = (int) ((SpinnerObject) spn_activity_type.getSelectedItem()).getId();

                            try {

                                // If the retailer row is missing, get(0) throws. The inner catch
                                // prints it and the popup still closes and navigates back.
                                List<OEDataRow> customer = new RetailerDB(ctx).select("id = ?", new String[]{"" + retailer_id});

                                BeatOrdersDB db = new BeatOrdersDB(ctx);
                                OEValues values = db.GetLocation();
                                values.put("day", OEDate.getLocalDay());
                                values.put("beat_plan_id", beat_plan_id);
                                values.put("beat_schedule_id", beat_schedule_id);
                                values.put("retailer_name", customer.get(0).getString("name"));
                                values.put("retailer_id", customer.get(0).getInt("id"));
                                values.put("salesman_id", OEUser.current(ctx).getUserId());
                                values.put("type_id", Typeid);
                                values.put("comments", comment_txt.getText().toString());

                                List<OEDataRow> type = new BeatActivityTypeDB(getActivity()).select("id = ?", new String[]{"" + Typeid});

                                // Returning here leaves the popup open and skips the back
                                // navigation; no activity row is created.
                                if (type.size() == 0) {
                                    BaseFragment.aLog.error("Beat Activity Create Not Found in Master");
                                    return;
                                }

                                type.size();

                                // The text is "Location Unavailable." only when the type has
                                // save_location set; otherwise it is empty.
                                values.put("location_name", ((type.get(0).hasField("save_location") && type.get(0).getBoolean("save_location")) ? true : false) ? "Location Unavailable." : "");
                                // Without retailer coordinates, the distance is measured to 0,0.
                                // Longitude is passed first.
                                float latitude = 0;
                                float longitude = 0;

                                if (customer.size() > 0 && customer.get(0).hasField("partner_latitude") && customer.get(0).hasField("partner_longitude")) {
                                    latitude = Float.parseFloat(customer.get(0).get("partner_latitude").toString());
                                    longitude = Float.parseFloat(customer.get(0).get("partner_longitude").toString());
                                }

                                try {
                                    // A failure to flag the retailer is only logged and does not
                                    // stop the activity row from being created.
                                    new BeatScheduleDB(ctx).ExecuteQuery("UPDATE  res_retailer SET noorder_taken = 1 WHERE res_retailer.id=" + retailer_id);
                                } catch (Exception e) {
                                    BaseFragment.aLog.error(e);
                                }

                                values.put("distance", MainActivity.getLocationTracker().getDistanceTo(longitude, latitude));
                                // The row is stored locally first; the sync runs in the background
                                // and broadcasts SYNC_FINISH when done.
                                db.create(values);

                                BaseFragment.PerformBackGroundTask(ctx, "Syncing Activities", new Callable<String>() {
                                    public String call() {
                                        BeatOrdersService.performSyncData(ctx);

                                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        intent.putExtra("status", "Activity Sync Complete");
                                        ctx.sendBroadcast(intent);
                                        return null;
                                    }
                                });


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                        pw.dismiss();

                        // The registered back handler is cleared first, so the call below is not
                        // routed to it.
                        new AppScope(ctx).main().setOnBackPressed(null, null);
                        new AppScope(ctx).main().onBackPressed();

                    } catch (Exception e) {
                        Toast.makeText(ctx, "Enter valid Name", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            });

            Button cancelButton = (Button) layout.findViewById(R.id.cancelNumButton);
            cancelButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    backPressed = false;
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    pw.dismiss();
                }
            });

            // Needed so the comment field can take keyboard input.
            pw.setFocusable(true);

            // Clears the dimming also when the popup is dismissed without either button.
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                }
            });

            // display the popup vertically centered
            scope.main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    // Dims the main frame while the popup is open. Every close path resets the
                    // alpha to 0.
                    scope.main().mainframe.getForeground().setAlpha(220);
                    pw.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });

        } catch (Exception e) {
            Toast.makeText(ctx, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void LoadData() throws Exception {

        invalidPricelist = false;
        invalid_price_message = "";

        if (groupVariants)
            updateVariantsCount();

        // Rebuilt on each load from the relations between this distributor and retailer, keeping
        // only groups the user belongs to and skipping duplicates.
        dist_bg_list = new ArrayList<Object>();
        if (ModulesConfig.IsInstalled("feature_business_groups", getActivity())) {
            DistributorRetailerRelDB relDB = new DistributorRetailerRelDB(mContext);
            List<OEDataRow> dist_retailer_bg_rel = relDB.selectRaw("supplier_id=" + distributor_id + " and customer_id=" + retailer_id);
            List<Integer> user_bg_ids = OEUser.current(mContext).getBusinessGroupList();

            for (OEDataRow rel : dist_retailer_bg_rel) {
                if (rel.hasField("bg_id") && user_bg_ids.contains(rel.getInt("bg_id")) && rel.hasField("supplier_id")) {

                    if (!dist_bg_list.contains(rel.getInt("bg_id"))) {
                        dist_bg_list.add(rel.getInt("bg_id"));
                    }
                }
            }
        }


        try {
            if (ModulesConfig.IsInstalled("feature_show_sold_stock", mContext)) {

                // Recompute the stock already ordered since today for each territory product
                String stock_query = "UPDATE  territory_product  SET ordered_stock = (  select coalesce(cast(sum(sol.product_uom_qty*pu.factor_inv) as integer),0)  from sale_order so    left join sale_order_line sol on sol.order_id = so.id left join product_uom pu on pu.id = sol.product_uom  where so.state != 'cancel' and datetime(strftime('%s',so.date_order), 'unixepoch', 'localtime')>'" + OEDate.getLocalDay() + "' and territory_product.product_id = sol.product_id and territory_product.territory_id = so.territory_id and territory_product.distributor_id = so.distributor_id )";

                new ProductsDB(mContext).ExecuteQuery(stock_query);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{

            // Reset first so a pricelist from an earlier load is never reused.
            pricelist_id = 0;
            pricelist_row = new OEDataRow();
            findPricelist();

            if (pricelist_id > 0) {
                loadPricelist();
            } else if (feature_strict_pricelist) {
                invalidPricelist = true;
                invalid_price_message = "Pricelist not mapped.";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        // With no distributor, the shown list is left as it was.
        if (distributor_id > 0) {
            finalRenderList = selectTerritoryProductInSequence();

            setDataList(finalRenderList);

        }
        List<OEGroup> tabslist = new ArrayList<>();

        // Tabs appear in this order; groups that are null are left out.
        if (smartcart!=null)
            tabslist.add(smartcart);
        if (recommendedProds != null) tabslist.add(recommendedProds);
        if (favouriteProds != null) tabslist.add(favouriteProds);
        if (customProds != null) tabslist.add(customProds);

        setCustomTabs(tabslist);
    }

    @Override
    public Object databaseHelper(Context ctx) throws Exception {
        return new ProductsDB(ctx);
    }

    private void RefreshPageData() {

        updateCartDisplay();
        mViewPagerAdapter.notifyDataSetChanged();

        if (variantsProductsAdapter != null)
            variantsProductsAdapter.notifyDataSetChanged();

        // Posted so the selection is cleared after the refresh work queued on the view.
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
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        View searchView = searchItem.getActionView();
        searchView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // With variants installed, the template name and code are searched as well.
                if (ModulesConfig.IsInstalled("feature_product_variants", getActivity())) {
                    showVariantSearchLayout("Search by name or code", Arrays.asList("name", "default_code", "template_name", "template_default_code"));

                } else {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                }
            }
        });
    }

    public void variantFilterData(String query) throws Exception {

        clearVariantMatches();

        mFilteredDataList = new ArrayList<>();
        // Prefix matches are listed before substring matches; variants of one template are grouped
        List<OEDataRow> firstMatch = new ArrayList<>();
        List<OEDataRow> secondMatch = new ArrayList<>();



        // Null or shorter queries leave the filtered list empty.
        if (query != null && query.length() >= 3) {

            List<OEColumn> search_columns = new ArrayList<>();
            for (String n : search_filters) {

                OEColumn field = db(getActivity()).getModelColumn(n);

                if (field != null)
                    search_columns.add(db(getActivity()).getModelColumn(n));
                else {
                    // Filters that are not model columns are searched as 256-character text
                    // columns.
                    field = new OEColumn(n, "Custom Filter", BaseFields.varchar(256));
                    field.setType("VARCHAR(256)");
                    search_columns.add(field);
                }
            }

            // The search runs over the cart's territory product list, not the page's data list.
            allitemslist = cart.territoryProductList;

            for (OEDataRow dr : allitemslist) {

                // The check runs before each row, so the loop stops once either list has reached
                // 11 entries; a single row can still add to both lists before that.
                if (firstMatch.size() > 10 || secondMatch.size() > 10)
                    break;

                for (OEColumn search_column : search_columns) {

                    if (search_column.getType().getClass().equals(String.class) && dr.hasField(search_column.getName())) {

                        String val = dr.getString(search_column.getName());
                        // This value is written onto the row in the cart's own list.
                        dr.put("territory_variant_count",2);

                        // The first row of a template becomes the entry, and later variants of the
                        // same template only append their ids to its matched_ids. A row that
                        // matches on two columns adds its id once per column.
                        if (val.toLowerCase().startsWith(query.toLowerCase())) {
                            if (checkTemplateInList(firstMatch, dr) == null) {
                                List<Integer> ids = new ArrayList<>();
                                ids.add(dr.getInt("id"));
                                dr.put("matched_ids", ids);
                                firstMatch.add(dr);
                            } else {
                                List<Integer> ids = (List<Integer>) checkTemplateInList(firstMatch, dr).get("matched_ids");
                                ids.add(dr.getInt("id"));
                                checkTemplateInList(firstMatch, dr).put("matched_ids", ids);
                            }

                            // Only this row object is removed from the substring list. The
                            // continue moves to the next column, not the next row.
                            secondMatch.remove(dr);
                            continue;
                        }

                        if (val.toLowerCase().contains(query.toLowerCase()) ) {
                            if (checkTemplateInList(secondMatch, dr) == null) {
                                List<Integer> ids = new ArrayList<>();
                                ids.add(dr.getInt("id"));
                                dr.put("matched_ids", ids);
                                secondMatch.add(dr);
                            } else {
                                List<Integer> ids = (List<Integer>) checkTemplateInList(secondMatch, dr).get("matched_ids");
                                ids.add(dr.getInt("id"));
                                checkTemplateInList(secondMatch, dr).put("matched_ids", ids);
                            }
                        }
                    }
                }

            }

            // Prefix matches come before substring matches.
            this.mFilteredDataList = new ArrayList<>(firstMatch);
            this.mFilteredDataList.addAll(secondMatch);

        }

    }

    /**
     * Returns the first row sharing the product's template id. Returns null if either row has no
     * template field or nothing matches.
     */
    private OEDataRow checkTemplateInList(List<OEDataRow> products, OEDataRow product) {

        for (OEDataRow dr : products) {
            if (product.hasField("product_tmpl_id") && dr.hasField("product_tmpl_id") && product.getM2ORecord("product_tmpl_id").getID() == dr.getM2ORecord("product_tmpl_id").getID()) {
                return dr;
            }
        }
        return null;
    }

    public void showVariantSearchLayout(String searchHint, List<String> searchFilter) {
        // Only a fully hidden search layout is set up and shown, so calls made while it is visible
        // or animating are ignored.
        if (IsSearchVisible() != View.GONE)
            return;
        search_filters = searchFilter;
        final LinearLayout linearLayoutOffscreen = (LinearLayout) mView.findViewById(R.id.searchLayoutOffscreen);
        AnimationSet set = new AnimationSet(true);
        // Starts 3000 px to the right and slides in over 800 ms. The 550 ms fade ends first, so
        // the layout is opaque for the last 250 ms of the slide.
        TranslateAnimation animation = new TranslateAnimation(3000, 0, 0, 0);
        animation.setDuration(800);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                linearLayoutOffscreen.setVisibility(View.VISIBLE);
                // Raising the layout on animation start keeps it drawn above its siblings while it
                // slides in.
                linearLayoutOffscreen.bringToFront();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        set.addAnimation(animation);
        set.addAnimation(animation);

        Animation animation2 = new AlphaAnimation(0f, 1.0f);
        animation2.setDuration(550);
        set.addAnimation(animation2);

        ImageView goBack = (ImageView) mView.findViewById(R.id.search_goback);
        if (goBack != null) {
            goBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before the layout goes away, so it does not stay open
                    // over the list.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    hideOffScreenSearchLayout();
                }
            });
        }
        final EditText edittext_search = (EditText) mView.findViewById(R.id.edittext_search);
        edittext_search.setHint(searchHint);
        edittext_search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        edittext_search.setText("");
        edittext_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Queries of one or two characters leave the current list alone; for example
                    // "ab" does not filter, while "abc" does. Clearing the text restores the
                    // unfiltered list.
                    if (s.toString().length() > 2) {
                        variantFilterData(s.toString());
                        SearchListAdapter filterProductSearchAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(filterProductSearchAdapter);
                    } else if (s.toString().length() < 1) {
                        variantFilterData("");
                        SearchListAdapter filterProductSearchAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(filterProductSearchAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, int i, KeyEvent keyEvent) {
                // The IME search action filters on a background task behind a "Searching..."
                // message. The completion step does nothing and no new adapter is set here.
                // Returning false lets the default editor action handling continue.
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
                return false;
            }

        });
        ImageView clearTextIV = (ImageView) mView.findViewById(R.id.clearTextIV);
        clearTextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is emptied first. The setText below then fires the watcher's empty-text
                // branch, which rebuilds the list unfiltered.
                mSearcListView.setAdapter(null);
                edittext_search.setText("");
            }
        });

        linearLayoutOffscreen.setVisibility(View.VISIBLE);
        linearLayoutOffscreen.startAnimation(set);
        edittext_search.requestFocus();
        // Posting delays the keyboard request until the focus change has been processed; an
        // immediate request can be ignored.
        edittext_search.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edittext_search, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_cart_product_list_item, parent, false);
        return new CartViewHolder(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This flag is static and outlives the fragment, so it is cleared whenever this view is
        // torn down.
        orderInProgress = false;
    }

    //Code for webview popup
    public static void showWebViewPopup(final Context ctx, String html) throws Exception {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View webPopupView = inflater.inflate(R.layout.policy_popup_view, null);
        final PopupWindow popupWindow = new PopupWindow(webPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebView webViewPolicy = (WebView) webPopupView.findViewById(R.id.policyWebView);
        ImageView closeButton = (ImageView) webPopupView.findViewById(R.id.policypopuo_close);
        TextView headerTV = (TextView) webPopupView.findViewById(R.id.heading);
        headerTV.setText("Scheme Details");
        webViewPolicy.getSettings().setJavaScriptEnabled(true);
        webViewPolicy.loadData(html, "text/html", "UTF-8");
        webViewPolicy.setWebChromeClient(new WebChromeClient());
        popupWindow.setFocusable(true);
        // Dims the screen behind the popup to alpha 220 of 255. The dismiss listener resets it to
        // 0.
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Showing is posted to the drawer layout so that it runs only once that view is attached
        // and has a window token.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Rebuilds every product section from the database and returns the rows for the main list.
     * Returns one row per product, or one representative row per template when groupVariants is
     * set. Rows read before a failure are still returned.
     */
    private List<OEDataRow> selectTerritoryProductInSequence()
            throws Exception {
        Date todaysDate = new Date();
        List<OEDataRow> outletPrdcts = new ArrayList<OEDataRow>();
        List<OEDataRow> outletPrdcts_out_of_stock = new ArrayList<OEDataRow>();
        // The sections and the id list are rebuilt from scratch, so a second call does not add to
        // the sections built by the first call.
        product_ids = "";

        variantGroups = new TreeMap<>();
        variantCategoryGroups = new TreeMap<>();
        groups = new TreeMap<String, OEGroup>();
        AllGroup = null;
        customProds = null;
        smartcart = null;
        recommendedProds = null;
        favouriteProds = null;
        mbqProducts = new ArrayList<>();
        prodRecommendationTemplates = new ArrayList<>();

        ProductsDB prodDB = new ProductsDB(mContext);
        String condition = null;
        Cursor cursor = null;
        List<OEColumn> columns = null;
        boolean isLiveStockInstalled = ModulesConfig.IsInstalled("feature_live_stock", getActivity());
        boolean isRetailerRecInstalled = ModulesConfig.IsInstalled("feature_reorder", getActivity());
        boolean isRetailerTemplateRecInstalled = ModulesConfig.IsInstalled("feature_retailer_template_recommendation", getActivity());


        String additional_order = "";
        String additional_tables = "";
        String selected_fields = "";
        if (ModulesConfig.IsInstalled("feature_secondary_last_ordered_sku", getActivity())) {

            // Joins each product's last ordered quantity for this retailer, so recently ordered
            // SKUs can sort first. Products never ordered get order_count 0 through coalesce.
            additional_tables += " left join (" +
                    "  select  sol.product_uom_qty as qty, sol.product_id  " +
                    "from sale_order_line sol  " +
                    " left join sale_order so on sol.order_id = so.id  " +
                    " where so.partner_id = " + retailer_id +
                    " group by sol.product_id " + " order by date_order desc " + " )A ON A.product_id = p.id ";

            // additional_order is spliced into the middle of ORDER BY, between "p.focus_target
            // DESC, " and "p.exclusive DESC", so every fragment must end with a comma and a space.
            additional_order += " A.qty  desc, ";
            selected_fields += ", (coalesce(A.qty, 0))  as order_count ";
        }

        if (has_favourites) {
            additional_tables += " left join product_favorites pf ON pf.product_id = p.id ";
            selected_fields += ", pf.is_secondary_favorite ";
        }

        if (ModulesConfig.IsInstalled("feature_stockwise_sort", getActivity())) {
            // Both queries define an avail_qty column. The query without territories returns 0 for
            // every row, so this sort only changes the order under territory products.
            additional_order += "avail_qty desc, ";
        }

        String value = "";
        // Builds an IN filter from the list's string form. For example, [3, 7] becomes "
        // p.group_id in (3, 7) and ". The trailing "and" joins it to the p.active condition. An
        // empty list adds no group filter.
        if (dist_bg_list.size() > 0) {
            String modifiedString = dist_bg_list.toString().replace("[", "");
            modifiedString = modifiedString.replace("]", "");
            value = " p.group_id in (" + modifiedString + ") and ";

        }

        try {

            if (ModulesConfig.IsInstalled("module_territory_product", mContext)) {
                // Takes only active territory rows. The territory filter and the distributor
                // filter apply only when their ids are non-zero. "group by p.id" leaves one row
                // per product even when several territory rows match.
                condition = "select tp.taxmaster_id as territory_taxmaster_id, " +
                        " p.*," +
                        "tp.mrp as t_mrp, tp.purchase_price as purchase_price," +
                        "tp.priority, tp.price as price, tp.sequence,uom.factor_inv,uom.name as default_uom_name," +
                        "tp.ordered_stock, tp.distributor_id, " +
                        " tp.total_quantity as avail_qty, 1 as territory_variant_count " +
                        ", pavg.name as group_name" +
                        ", pt.name as template_name " +
                        ",pt.default_code as template_default_code " +
                        ", pavv.name as variant_name " +
                        selected_fields +
                        "  " +
                        " from territory_product tp " +
                        "    " +
                        "INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " +
                        (territory_id != 0 ? " and tp.territory_id = " + territory_id : "") +
                        (distributor_id != 0 ? " and tp.distributor_id = " + distributor_id : "") +
                        "  LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
                        "   " +
                        additional_tables +
                        "left join product_attribute_value pavg on p.group_attr_id = pavg.id " +
                        " left join product_template pt on p.product_tmpl_id = pt.id " +
                        "left join product_attribute_value pavv on p.variant_attr_id = pavv.id " +

                        "  " +
                        "WHERE " + value +
                        " p.active = 'true' and ((p.exclusive is null or p.exclusive ='false')) " +
                        " group by p.id " +
                        " " +
                        " order by p.focus_target DESC, " + additional_order + " p.exclusive DESC, tp.priority DESC, " +
                        " tp.sequence";

            } else {
                // condition without territory
                condition = "select  0 as territory_taxmaster_id, rpr.type as mbqType, rpr.config as mbqConfig, rtr.name as recType, rtr.mbq as recQty,  " +
                        " p.* " +
                        ",0 as t_mrp, 0 as purchase_price" +
                        ", 0 as priority, 0 as price, 0 as sequence,uom.factor_inv,uom.name as default_uom_name," +
                        "0 as ordered_stock, " + distributor_id + " as distributor_id, " +
                        "CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom, " +
                        " 0 as avail_qty, 1 as territory_variant_count " +
                        ", pavg.name as group_name" +
                        ", pt.name as template_name " +
                        ",pt.default_code as template_default_code " +
                        ", pavv.name as variant_name " +
                        selected_fields +
                        "   from product_product p " +
                        "    " +
                        "LEFT JOIN product_uom as uom on uom.id = p.uom_id  " +
                        "    " +

                        "LEFT JOIN product_mapping pm on p.id = pm.product_id and pm.outlet_id = "
                        + retailer_id +
                        "  LEFT JOIN retailer_product_recommendation rpr on p.id = rpr.product_id and rpr.retailer_id = " + retailer_id +
                        "  LEFT JOIN retailer_product_recommendation rtr on p.product_tmpl_id = rtr.template_id and rtr.retailer_id = " + retailer_id +


                        additional_tables +
                        " left join product_attribute_value pavg on p.group_attr_id = pavg.id " +
                        " left join product_template pt on p.product_tmpl_id = pt.id " +
                        " left join product_attribute_value pavv on p.variant_attr_id = pavv.id " +
                        "  " +

                        "WHERE " + value +
                        " p.active = 'true' and ((p.exclusive is null or p.exclusive ='false')) " +
                        " group by p.id  " +
                        " order by  p.focus_target DESC, " + additional_order + " p.exclusive DESC, (custom is 'true') DESC ";


            }

            // Both queries return the same aliases. The query without territories fills the
            // territory-only columns with constants, so the single column list below can read
            // either result.
            cursor = db(getActivity()).RawQuery(condition);
            columns = db(getActivity()).getModelColumns();
            // Each extra column must match an alias in the select. Only the listed columns are
            // copied into the row.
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
            columns.add(new OEColumn("template_name", "template name", BaseFields.varchar(100)));
            columns.add(new OEColumn("template_default_code", "template_default_code", BaseFields.varchar(100)));
            columns.add(new OEColumn("territory_variant_count", "territory variant count", BaseFields.integer(1)));
            columns.add(new OEColumn("ordered_stock", "avail_qty", BaseFields.integer()));

            if (has_favourites)
                columns.add(new OEColumn("is_secondary_favorite", "is_secondary_favorite", BaseFields.bool(false)));
            columns.add(new OEColumn("territory_taxmaster_id", "Taxmaster ID", BaseFields.integer()));

            boolean isSmartCardInstalled = ModulesConfig.IsInstalled("feature_smart_cart", getActivity());

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : columns) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }
                    // Every row starts with mss_timercheck cleared.
                    row.put("mss_timercheck", false);

                    if (row.hasField("custom")) {
                        if(row.getBoolean("custom"))
                            AddToExclusiveProds(row);
                    }

                    if (has_favourites) {
                        if (row.hasField("is_secondary_favorite")) {
                            if (row.getBoolean("is_secondary_favorite"))
                                AddToFavourites(row);
                        }
                    }

                    // When pricelist items are present, they decide the price. Otherwise a
                    // positive territory price replaces lst_price. A price of 0, which the query
                    // without territories always returns, keeps the product's own lst_price.
                    if (pricelistitems.size() > 0) {
                        MergePricelistValues(row);
                    } else if (row.hasField("price")) {
                        if (row.getDouble("price") > 0)
                            row.put("lst_price", row.getDouble("price"));
                    }

                    if(retailerObj.hasField("tax_source")) {
                        row.put("tax_source", retailerObj.getDouble("tax_source"));
                    }

                    // mbqConfig is JSON keyed either by "all" or by a day key. The five integer
                    // limits for the matching key are copied onto the row. The row joins
                    // mbqProducts whenever a config is present, even if the key is absent.
                    if (row.hasField("mbqType")) {
                        if (row.hasField("mbqConfig")) {
                            String mbqConfig = row.getString("mbqConfig");
                            JSONObject configJson = new JSONObject(mbqConfig);

                            if (row.getString("mbqType").equalsIgnoreCase("all")) {
                                if (configJson.has("all")) {
                                    row.put("lmax", configJson.getJSONObject("all").getInt("lmax"));
                                    row.put("lmin", configJson.getJSONObject("all").getInt("lmin"));
                                    row.put("sugg", configJson.getJSONObject("all").getInt("sugg"));
                                    row.put("umin", configJson.getJSONObject("all").getInt("umin"));
                                    row.put("umax", configJson.getJSONObject("all").getInt("umax"));
                                }
                            } else if (row.getString("mbqType").equalsIgnoreCase("daywise")) {
                                Calendar calendar = Calendar.getInstance();

                                String dayKey = "";
                                // These day keys must match the key names in the config exactly,
                                // including "thr" for Thursday. If no key matches, no limits are
                                // set for the day.
                                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                                    case Calendar.MONDAY:
                                        dayKey = "mon";
                                        break;
                                    case Calendar.TUESDAY:
                                        dayKey = "tue";
                                        break;
                                    case Calendar.WEDNESDAY:
                                        dayKey = "wed";
                                        break;
                                    case Calendar.THURSDAY:
                                        dayKey = "thr";
                                        break;
                                    case Calendar.FRIDAY:
                                        dayKey = "fri";
                                        break;
                                    case Calendar.SATURDAY:
                                        dayKey = "sat";
                                        break;
                                    case Calendar.SUNDAY:
                                        dayKey = "sun";
                                        break;

                                }
                                if (configJson.has(dayKey)) {
                                    row.put("lmax", configJson.getJSONObject(dayKey).getInt("lmax"));
                                    row.put("lmin", configJson.getJSONObject(dayKey).getInt("lmin"));
                                    row.put("sugg", configJson.getJSONObject(dayKey).getInt("sugg"));
                                    row.put("umin", configJson.getJSONObject(dayKey).getInt("umin"));
                                    row.put("umax", configJson.getJSONObject(dayKey).getInt("umax"));

                                }
                            }
                            mbqProducts.add(row);
                        }
                    }


                    if (row.hasField("recType")) {
                        if (isRetailerTemplateRecInstalled) {
                            if (!groupVariants) {
                                AddToRecommeded(row);
                            }
                        }
                    }


                    // A row is a suggestion when it has a positive qty_recommended or a positive
                    // daily/overall sugg. Auto-ordering is skipped on the variants grid, when both
                    // suggestion features are off, and when stock updates while ordering.
                    if ((row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) || (row.hasField("sugg")?row.getInt("sugg") > 0:false)) {
                        if (isSmartCardInstalled) {
                            AddToSmartCart(row);
                        }

                        // check if feature ordering screen is grid, we do not autogenerate orders here
                        if (ModulesConfig.IsInstalled("feature_variants_grid", mContext)){

                        } else if (!feature_product_suggestion && !feature_secondary_suggested_order) {

                        } else if (ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)){

                        } else {
                            // Stored quantities are divided by factor_inv before comparing. For
                            // example, avail_qty 24 with factor_inv 12 gives 2.0 available.
                            float availableQty = MathHelper.roundFloat((float) (row.getDouble("avail_qty") / row.getDouble("factor_inv")));
                            float productOrderQty = 0;
                            // sugg takes precedence over qty_recommended only when
                            // feature_secondary_suggested_order is on.
                            if (feature_secondary_suggested_order && row.hasField("sugg")) {
                                productOrderQty = MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv")));
                            } else if (row.hasField("qty_recommended")) {
                                productOrderQty = MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv")));
                            }

                            float lst_price = row.getFloat("lst_price");
                            int uom_id = Integer.parseInt(row.getM2ORecord("uom_id").getValue());

                            if (feature_disable_auto_sale) {
                                row.put("sale_val", 0);
                            } else if (availableQty > productOrderQty) {
                                // add this to order
                                // get quantity and convert it to int
                                if (productOrderQty > 0) {
                                    // The cart quantity is truncated to a whole number, but
                                    // sale_val records the unrounded figure. For example, 2.5
                                    // orders 2 and shows 2.5.
                                    int prod_qty = (int) productOrderQty;

                                    String message = PerformStockCheck("normal", prod_qty, row, current_selected_uom_id);
                                    // An empty message means the stock check passed. When the
                                    // check fails, nothing is added and sale_val is not written
                                    // here.
                                    if (message.isEmpty()) {
                                        AddItemtoCart("normal", row, lst_price, uom_id, prod_qty, (float) 0.0, 0, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                                        row.put("sale_val", productOrderQty);
                                    }
                                } else {
                                    row.put("sale_val", 0);
                                }
                            } else if (availableQty > 0) {
                                // add this to order
                                // get quantity and convert it to int
                                int prod_qty = (int) availableQty;

                                String message = PerformStockCheck("normal", prod_qty, row, current_selected_uom_id);
                                if (message.isEmpty()) {
                                    AddItemtoCart("normal", row, lst_price, uom_id, prod_qty, (float) 0.0, 0, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                                    row.put("sale_val", availableQty);
                                }
                            } else {
                                row.put("sale_val", 0);
                            }
                        }
                    } else {
                        row.put("sale_val", 0);
                    }

                    // auto increment the order, if it was in existing_order bundle
                    if (isRetailerRecInstalled) {
                        // existing_order is a JSON array of objects with product_id, qty and uom,
                        // and optional discount and spr_margin. Only the first entry matching this
                        // product is used, because of the break below.
                        if (bundle.containsKey("existing_order")) {
                            JSONArray existing_order = new JSONArray(bundle.getString("existing_order"));
                            if (existing_order.length() > 0) {
                                for (int i = 0; i < existing_order.length(); i++) {
                                    JSONObject jsonObject = existing_order.getJSONObject(i);
                                    if(jsonObject.getInt("product_id") == row.getInt("id")) {
                                        // add this product to the order
                                        if(jsonObject.has("qty") && jsonObject.getInt("qty") > 0) {
                                            String message = PerformStockCheck("normal", jsonObject.getInt("qty"), row, current_selected_uom_id);
                                            if(message.isEmpty())
                                            {
                                                // Discount and margin are put on the row before the
                                                // cart call, and only when positive.
                                                if(jsonObject.has("discount") && jsonObject.getDouble("discount") > 0)
                                                    row.put("discount", jsonObject.getDouble("discount"));

                                                if(jsonObject.has("spr_margin") && jsonObject.getDouble("spr_margin") > 0)
                                                    row.put("spr_margin", jsonObject.getDouble("spr_margin"));

                                                AddItemtoCart("normal", row, row.getFloat("lst_price"), jsonObject.getInt("uom"), jsonObject.getInt("qty"), (float) 0.0, 0, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);
                                                // sale_val is overwritten with the earlier order's
                                                // quantity, replacing any auto-suggested value set
                                                // above.
                                                row.put("sale_val", jsonObject.getInt("qty"));
                                            }
                                        }
                                        break;
                                    }

                                }

                            }

                        }
                    }


                    // The other entry counters start at zero for every row.
                    row.put("stock_val", 0);
                    row.put("return_val", 0);
                    row.put("sample_val", 0);
                    row.put("replace_val", 0);
                    row.put("reward_val", 0);

                    // Hidden rows are kept out of every group, every list and product_ids, but may
                    // still be auto-added to the cart above.
                    if (!row.getBoolean("hide")) {
                        try {
                            if (!groups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                                // GroupColumn is loaded once, on the first new category. The
                                // variant grouping below also reads its name.
                                if (GroupColumn == null) {
                                    GroupColumn = prodDB.getModelColumn(GetGroupKey());
                                }
                                // A category group is created only when categ_id resolves to a
                                // record. Otherwise the row joins no category group.
                                if (row.getM2ORecord("categ_id").browse() != null) {
                                    String group_name = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                                    groups.put(row.getM2ORecord("categ_id").getValue(), new OEGroup(row.getString("categ_id"), group_name));
                                    groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                                }
                            } else {
                                groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // With live stock, in-stock rows keep query order and out-of-stock rows are
                    // held back to be appended at the end.
                    if (!row.getBoolean("hide")) {
                        if (isLiveStockInstalled) {
                            if (row.getDouble("avail_qty") > 0)
                                outletPrdcts.add(row);
                            else
                                outletPrdcts_out_of_stock.add(row);
                        } else {
                            outletPrdcts.add(row);
                        }

                    }

                    if (!row.getBoolean("hide")) {
                        if (isLiveStockInstalled) {
                            if (row.getDouble("avail_qty") > 0) {
                                // Groups are keyed by template id. The first row of each template
                                // starts the group, and only that first row also goes into its
                                // category's variant group. Later variants join only the template
                                // group.
                                if(!variantGroups.containsKey(row.getM2ORecord("product_tmpl_id").getValue()))
                                {
                                    List<OEDataRow> prods = new ArrayList<>();
                                    prods.add(row);
                                    String group_name = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                                    OEGroup group = new OEGroup(row.getM2ORecord("categ_id").getValue(), group_name);
                                    group.set_childRows(prods);
                                    variantGroups.put(row.getM2ORecord("product_tmpl_id").getValue(), group);
                                    if (!variantCategoryGroups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                                        List<OEDataRow> categProds = new ArrayList<>();
                                        categProds.add(row);
                                        OEGroup categGroup = new OEGroup(row.getM2ORecord("categ_id").getValue(), group_name);
                                        categGroup.set_childRows(categProds);
                                        variantCategoryGroups.put(row.getM2ORecord("categ_id").getValue(), categGroup);
                                    } else {
                                        variantCategoryGroups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                                    }
                                } else {
                                    variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows().add(row);
                                }
                            }

                        } else {
                            if(!variantGroups.containsKey(row.getM2ORecord("product_tmpl_id").getValue()))
                            {
                                List<OEDataRow> prods = new ArrayList<>();
                                prods.add(row);
                                String group_name = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                                OEGroup group = new OEGroup(row.getM2ORecord("categ_id").getValue(), group_name);
                                group.set_childRows(prods);
                                variantGroups.put(row.getM2ORecord("product_tmpl_id").getValue(), group);
                                if (!variantCategoryGroups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                                    List<OEDataRow> categProds = new ArrayList<>();
                                    categProds.add(row);
                                    OEGroup categGroup = new OEGroup(row.getM2ORecord("categ_id").getValue(), group_name);
                                    categGroup.set_childRows(categProds);
                                    variantCategoryGroups.put(row.getM2ORecord("categ_id").getValue(), categGroup);
                                } else {
                                    variantCategoryGroups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                                }
                            } else {
                                variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows().add(row);
                            }
                        }

                    }

                    if (!row.getBoolean("hide")) {
                        // product_ids ends up as comma-separated ids, such as "12,15,40".
                        if (product_ids.equalsIgnoreCase("")) {
                            product_ids = product_ids
                                    + row.getInt("id");

                        } else {
                            product_ids = product_ids
                                    + "," + row.getInt("id");
                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building or reading the query ends the loop. A toast is shown and
            // the rows gathered so far are kept.
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        // put out of stock products too
        for (OEDataRow row : outletPrdcts_out_of_stock) {
            outletPrdcts.add(row);
            if(!variantGroups.containsKey(row.getM2ORecord("product_tmpl_id").getValue()))
            {
                List<OEDataRow> prods = new ArrayList<>();
                prods.add(row);
                String group_name = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                OEGroup group = new OEGroup(row.getM2ORecord("categ_id").getValue(), group_name);
                group.set_childRows(prods);
                variantGroups.put(row.getM2ORecord("product_tmpl_id").getValue(), group);
                if (!variantCategoryGroups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                    List<OEDataRow> categProds = new ArrayList<>();
                    categProds.add(row);
                    OEGroup categGroup = new OEGroup(row.getM2ORecord("categ_id").getValue(), group_name);
                    categGroup.set_childRows(categProds);
                    variantCategoryGroups.put(row.getM2ORecord("categ_id").getValue(), categGroup);
                } else {
                    variantCategoryGroups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                }
            } else {
                variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows().add(row);
            }
        }

        List<OEDataRow> TopTemplateList = new ArrayList<>();
        // In grouped mode, each template is represented by its first child, and
        // territory_variant_count 2 marks that row as standing for several variants. Iteration
        // follows TreeMap string order, so "10" comes before "9".
        if (groupVariants) {
            for (Map.Entry<String, OEGroup> item : variantGroups.entrySet()) {
                OEDataRow prodRow = variantGroups.get(item.getKey()).get_childRows().get(0);
                prodRow.put("territory_variant_count", 2);
                TopTemplateList.add(prodRow);

                // Template recommendations are added here, not per row, because the per-row call
                // is skipped in grouped mode.
                if (isRetailerTemplateRecInstalled && prodRow.hasField("recType")) {
                    AddToRecommeded(prodRow);
                    prodRecommendationTemplates.add(prodRow);
                }
            }
        }

        // update the products to cart
        cart.territoryProductList = outletPrdcts;
        // The cart always gets the full per-product list, while the list shown and the "ALL" group
        // get the representative rows in grouped mode.
        if (!groupVariants) {
            AddtoAllGroup(outletPrdcts);
            allitemslist = outletPrdcts;
            return outletPrdcts;
        } else {
            AddtoAllGroup(TopTemplateList);
            allitemslist = TopTemplateList;
            return TopTemplateList;
        }
    }

    /**
     * AllGroup is created lazily and only when the "ALL" section is shown. It is reset to null at
     * the start of each load, so it does not keep rows from an earlier load.
     */
    private void AddtoAllGroup(List<OEDataRow> prods) {
        if (ShowAllDataSection) {
            if (AllGroup == null) {
                AllGroup = new OEGroup("default_all_collection_group", "ALL");
            }
            AllGroup.get_childRows().addAll(prods);
        }
    }

    /**
     * Exclusive rows are products mapped to this outlet. The group stays null until the first such
     * row, so no empty section exists.
     */
    private void AddToExclusiveProds(OEDataRow row) {
        if (customProds == null) {
            customProds = new OEGroup("custom_outlet_product", "Exclusive");
            List<OEDataRow> prods = new ArrayList<>();
            customProds.set_childRows(prods);
        }
        customProds.get_childRows().add(row);
    }

    /**
     * Lazily created like the exclusive group, for rows flagged as secondary favourites.
     */
    private void AddToFavourites(OEDataRow row) {
        if (favouriteProds == null) {
            favouriteProds = new OEGroup("favourite_product", "Favourites");
            List<OEDataRow> prods = new ArrayList<>();
            favouriteProds.set_childRows(prods);
        }
        favouriteProds.get_childRows().add(row);
    }

    /**
     * Lazily created group of rows that carry a positive suggested quantity.
     */
    private void AddToSmartCart(OEDataRow row) {
        if (smartcart == null) {
            smartcart = new OEGroup("ai_smart_cart", "Smart Cart");
            List<OEDataRow> prods = new ArrayList<>();
            smartcart.set_childRows(prods);
        }
        smartcart.get_childRows().add(row);
    }

    /**
     * Lazily created group. Filled per row in ungrouped mode and per template representative in
     * grouped mode.
     */
    private void AddToRecommeded(OEDataRow row) {
        if (recommendedProds == null) {
            recommendedProds = new OEGroup("ai_recommended", "Recommended");
            List<OEDataRow> prods = new ArrayList<>();
            recommendedProds.set_childRows(prods);
        }
        recommendedProds.get_childRows().add(row);
    }

    /**
     * Search matches are stored per row only in grouped mode, so there is nothing to clear
     * otherwise.
     */
    private void clearVariantMatches() {
        if (groupVariants) {
            for (OEDataRow productRow : mFilteredDataList) {
                productRow.put("matched_ids", null);
            }
        }
    }

    @Override
    public void hideOffScreenSearchLayout() {
        // clear the match string from variants
        clearVariantMatches();
        super.hideOffScreenSearchLayout();
    }

    @Override
    public View CreateRecyclerListItemView(final AdapterItemHolder holder, final OEDataRow row, boolean b) {
        // A null holder means there is no view to reuse, so a new row view is inflated. Otherwise
        // the given holder is rebound.
        AdapterItemHolder viewHolder = holder;
        if (viewHolder == null) {
            View convertView = LayoutInflater.from(mContext).inflate(R.layout.combo_cart_product_list_item, null, false);
            viewHolder = new CartViewHolder(convertView);
        }
        final AdapterItemHolder finalViewHolder1 = viewHolder;
        final CartViewHolder finalViewHolder = (CartViewHolder) viewHolder;
        // The template stays an empty row unless the grouped-variant branch loads it. The template
        // name, price, code and unit fields further down are therefore filled only for grouped
        // rows.
        OEDataRow template = new OEDataRow();

        boolean has_purchase_order = false;
        if(ModulesConfig.IsInstalled("feature_purchase_order", mContext)) {
            // The retailer's own has_purchase_order flag takes precedence. The retailer type's
            // flag is read only when the retailer has no such field.
            if(retailerObj.hasField("has_purchase_order")) {
                has_purchase_order = retailerObj.getBoolean("has_purchase_order");
            } else if(retailerObj.hasField("retailer_type")) {
                has_purchase_order = retailerObj.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order");
            }
        }
        // Retailers with purchase orders get no sale input. The parent_id check below can show it
        // again, so these two steps must keep this order.
        if(has_purchase_order) {
            ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.GONE);
        } else {
            ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.VISIBLE);
        }

        // The sale input comes back only when parent_id is present, is not the text "null" and is
        // not empty, and the purchase-order-sale feature is installed.
        if(bundle.containsKey("parent_id") && ModulesConfig.IsInstalled("feature_enable_purchase_order_sale", mContext) && !bundle.getString("parent_id").equalsIgnoreCase("null") && !bundle.getString("parent_id").equalsIgnoreCase("")) {
            ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.VISIBLE);
        }

        // The match count is shown only when a search left a non-empty matched_ids list on the
        // row.
        if(row.hasField("matched_ids") && ((List) row.get("matched_ids")).size() > 0) {
            ((CartViewHolder) viewHolder).search_count.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).search_count.setText(((List) row.get("matched_ids")).size() + " Matches");
        } else {
            ((CartViewHolder) viewHolder).search_count.setVisibility(View.GONE);
        }

        // A variant header replaces both cart layouts only when grouping is on and the territory
        // has more than one variant of this template. Every other row gets the quick or normal
        // layout.
        if (groupVariants && row.hasField("territory_variant_count") && row.getInt("territory_variant_count")>1) {
            ((CartViewHolder) viewHolder).variantHeaderParent.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).quick_cart_parent.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).normalCartParent.setVisibility(View.GONE);
            // If the template lookup fails, template remains empty and every later hasField check
            // on it is false.
            try {
                template = new ProductTemplateDB(mContext).select(row.getM2ORecord("product_tmpl_id").getID());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // The image path is kept on the holder so that the download callback below can
                // tell whether this holder has since been bound to another template.
                if (template.hasField("image_small_path")) {
                    ((CartViewHolder) viewHolder).variant_image = template.getString("image_small_path");
                    if(template.hasField("image_small_local")) {
                        // Local image paths are stored relative to the app's external "salesdiary"
                        // files directory.
                        File imgFile = new File(getActivity().getExternalFilesDir("salesdiary") + "/"+template.getString("image_small_local"));

                        if (imgFile.exists()) {
                            Bitmap imgBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            ((CartViewHolder) viewHolder).variant_cart_image.setImageBitmap(imgBitmap);
                        } else {
                            ((CartViewHolder) viewHolder).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                        }
                    } else {
                        ((CartViewHolder) viewHolder).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);

                        final OEDataRow finalTemplate = template;
                        // This downloads the image in the background and saves the local path both
                        // in the template table and in the cached template row. Later binds then
                        // load it from disk and skip the download.
                        BaseFragment.PerformBackGroundTask(mContext, "Fetch Image", new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                String filepath = FileHelper.downloadFile(mContext, new ProductTemplateDB(mContext), finalTemplate.getString("image_small_path"), "png");
                                OEValues values = new OEValues();
                                values.put("image_small_local", filepath);
                                new ProductTemplateDB(mContext).update(values, (finalTemplate.getInt("id")));
                                finalTemplate.put("image_small_local", filepath);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // only apply the image if the holder still shows the same template
                                if(finalTemplate.hasField("image_small_local")) {
                                    File imgFile = new File(getActivity().getExternalFilesDir("salesdiary") + "/"+finalTemplate.getString("image_small_local"));
                                    if (imgFile.exists()) {
                                        if(((CartViewHolder) finalViewHolder1).variant_image.equalsIgnoreCase(finalTemplate.getString("image_small_path"))) {
                                            Bitmap image_bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                            ((CartViewHolder) finalViewHolder1).variant_cart_image.setImageBitmap(image_bitmap);
                                        }
                                    } else {
                                        ((CartViewHolder) finalViewHolder1).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                } else {
                                    ((CartViewHolder) finalViewHolder1).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                }
                                return null;
                            }
                        });
                    }
                } else if(row.hasField("image")) {
                    ((CartViewHolder) viewHolder).variant_cart_image.setImageBitmap(Base64Helper.getBitmapImage(mContext, template.getString("image")));
                } else {
                    ((CartViewHolder) viewHolder).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } catch (Exception e){
                ((CartViewHolder) viewHolder).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
            }
        } else {
            ((CartViewHolder) viewHolder).variantHeaderParent.setVisibility(View.GONE);
            if (feature_quickcart) {
                ((CartViewHolder) viewHolder).quick_cart_parent.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).normalCartParent.setVisibility(View.GONE);
            } else {
                ((CartViewHolder) viewHolder).normalCartParent.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).quick_cart_parent.setVisibility(View.GONE);
            }
            // Rows without a variant header get their product fields filled by renderProductView.
            renderProductView(row, ((CartViewHolder) viewHolder));
        }

        ((CartViewHolder) viewHolder).normalCartParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShowItemPickerPopup(mContext, row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ((CartViewHolder) viewHolder).quick_cart_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShowItemPickerPopup(mContext, row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Row objects can be bound more than once, so all four counters are reset before the cart
        // is read. Without this, a quantity removed from the cart would still show from an earlier
        // bind.
        row.put("sale_val", 0);
        row.put("return_val", 0);

        row.put("sample_val", 0);
        row.put("replace_val", 0);



        // The cart is read only in edit mode or when it already has lines. Otherwise every counter
        // stays at 0.
        if(order_edit_mode || cart.cartItemList.size()>0){
            for (OEDataRow cartRow : cart.cartItemList) {
                if (cartRow.getInt("product_id").toString().equalsIgnoreCase(row.getString("id"))) {
                    // A normal line counts only when its product_uom equals the row's uom_id. A
                    // sale in another unit leaves sale_val at 0 but still ends the loop.
                    if (cartRow.getString("type").equalsIgnoreCase("normal") && row.getM2ORecord("uom_id").getID() == cartRow.getInt("product_uom")) {
                        row.put("sale_val", cartRow.getInt("product_uom_qty"));
                    } else if (cartRow.getString("type").equalsIgnoreCase("return")) {
                        // Return lines are kept negative in the cart and negated here for display,
                        // so a product_uom_qty of -3 shows as 3.
                        row.put("return_val", cartRow.getInt("product_uom_qty") * -1);
                    } else if (cartRow.getString("type").equalsIgnoreCase("sample")) {
                        row.put("sample_val", cartRow.getInt("product_uom_qty"));
                    } else if (cartRow.getString("type").equalsIgnoreCase("damaged")) {
                        row.put("replace_val", cartRow.getInt("product_uom_qty"));
                    }
                    // A reward is copied from whichever cart line matched, whatever that line's
                    // type is.
                    if (cartRow.hasField("reward")) {
                        row.put("reward_val", cartRow.getInt("reward"));
                    }

                    if(feature_mrp_discount || feature_price_discount)
                    {
                        // A discount is copied only when one of the discount features is on and
                        // the cart line's discount is above 0.
                        if(cartRow.hasField("discount") && cartRow.getDouble("discount") > 0)
                            row.put("discount",cartRow.getDouble("discount"));
                    }
                    // The loop stops at the first cart line whose product id matches. Later lines
                    // for the same product are not read in this bind.
                    break;
                }
            }
        }

        final TextView mbqWarningText = ((CartViewHolder) viewHolder).mbqWarningText;
        ((CartViewHolder) viewHolder).mbqWarningText.setVisibility(View.GONE);
        // The MBQ warning is considered only when a sale exists and both lmin and umin are
        // positive. It shows when the sale is outside the inclusive range, so with lmin 6 and umin
        // 24 a sale of 5 or 25 warns and 6 to 24 does not.
        if(row.hasField("sale_val") && row.getInt("sale_val")>0 && (row.hasField("lmin") && row.getInt("lmin")>0 && row.hasField("umin") && row.getInt("umin")>0)){
            if(row.getInt("sale_val")>=row.getInt("lmin") && row.getInt("sale_val")<=row.getInt("umin")){
                ((CartViewHolder) viewHolder).mbqWarningText.setVisibility(View.GONE);
            } else {
                ((CartViewHolder) viewHolder).mbqWarningText.setVisibility(View.VISIBLE);
            }
        }

        if(!feature_quickcart) {
            ((CartViewHolder) viewHolder).normalSaleValue.setText(row.getString("sale_val"));
        } else {
            ((CartViewHolder) viewHolder).saleValue.setText(row.getString("sale_val"));
            ((CartViewHolder) viewHolder).returnValue.setText(row.getString("return_val"));
            ((CartViewHolder) viewHolder).replaceValue.setText(row.getString("replace_val"));
            ((CartViewHolder) viewHolder).sampleValue.setText(row.getString("sample_val"));
        }

        // Credit days appear only when the payment mode text contains "credit" in any case, the
        // secondary credit-days feature is on and the row has credit_days.
        if(bundle!=null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode")!=null && bundle.getString("payment_mode").toLowerCase().contains("credit")){
            if (feature_secondary_product_credit_days) {
                if (row.hasField("credit_days")) {
                    ((CartViewHolder) viewHolder).creditDaysQuickCart.setVisibility(View.VISIBLE);
                    ((CartViewHolder) viewHolder).creditDaysQuickCart.setText("Credit Days : " + row.getString("credit_days"));
                } else {
                    ((CartViewHolder) viewHolder).creditDaysQuickCart.setVisibility(View.GONE);
                }
            } else {
                ((CartViewHolder) viewHolder).creditDaysQuickCart.setVisibility(View.GONE);
            }
        } else {
            ((CartViewHolder) viewHolder).creditDaysQuickCart.setVisibility(View.GONE);
        }

        if(bundle!=null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode")!=null && bundle.getString("payment_mode").toLowerCase().contains("credit")){
            if (feature_secondary_product_credit_days) {
                if (row.hasField("credit_days")) {
                    ((CartViewHolder) viewHolder).creditDaysNormalCart.setVisibility(View.VISIBLE);
                    ((CartViewHolder) viewHolder).creditDaysNormalCart.setText("Credit Days : " + row.getString("credit_days"));
                } else {
                    ((CartViewHolder) viewHolder).creditDaysNormalCart.setVisibility(View.GONE);
                }
            } else {
                ((CartViewHolder) viewHolder).creditDaysNormalCart.setVisibility(View.GONE);
            }
        } else {
            ((CartViewHolder) viewHolder).creditDaysNormalCart.setVisibility(View.GONE);
        }

        // Stock of 0 or below, or no stock field, is shown as "0".
        if (row.hasField("stock_val") && row.getInt("stock_val")> 0) {
            ((CartViewHolder) viewHolder).stockValue.setText(row.getString("stock_val"));
        } else {
            ((CartViewHolder) viewHolder).stockValue.setText("0");
        }

        ((CartViewHolder) viewHolder).rewardValue.setText(row.getString("reward_val"));

        // Inactive products get no quick-cart favourite button and no favourite click handlers.
        if (!row.getBoolean("active")) {
            ((CartViewHolder) viewHolder).addToFavoritesQuick.setVisibility(View.GONE);
        } else {
            if(has_favourites){
                ((CartViewHolder) viewHolder).addToFavoritesQuick.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).addToFavoritesNormal.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) viewHolder).addToFavoritesQuick.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).addToFavoritesNormal.setVisibility(View.GONE);
            }
            // The heart is filled only when is_secondary_favorite is present and true. A missing
            // field counts as not a favourite.
            if(row.hasField("is_secondary_favorite")){
                if(row.getBoolean("is_secondary_favorite")){
                    ((CartViewHolder) viewHolder).addToFavoritesQuick.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                    ((CartViewHolder) viewHolder).addToFavoritesNormal.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                } else {
                    ((CartViewHolder) viewHolder).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                    ((CartViewHolder) viewHolder).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                }
            } else {
                ((CartViewHolder) viewHolder).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                ((CartViewHolder) viewHolder).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
            }

            ((CartViewHolder) viewHolder).addToFavoritesQuick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addToFavorite(row, ((CartViewHolder) finalViewHolder1).addToFavoritesQuick);
                }
            });

            ((CartViewHolder) viewHolder).addToFavoritesNormal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addToFavorite(row, ((CartViewHolder) finalViewHolder1).addToFavoritesNormal);
                }
            });
        }

        final TextView normalMBQWarningText = ((CartViewHolder) viewHolder).normalMBQWarningText;
        ((CartViewHolder) viewHolder).normalMBQWarningText.setVisibility(View.GONE);
        if (template.hasField("name"))
            ((CartViewHolder) viewHolder).template_name.setText(template.getString("name"));

        if (row.hasField("recType")){
            ((CartViewHolder) viewHolder).recommendedProduct.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).recommendedProduct.setText(row.getString("recType"));
        } else ((CartViewHolder) viewHolder).recommendedProduct.setVisibility(View.GONE);

        if (template.hasField("list_price"))
            ((CartViewHolder) viewHolder).template_price.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(template.getString("list_price")));

        if (template.hasField("default_code"))
            ((CartViewHolder) viewHolder).template_code.setText(template.getString("default_code"));

        if (template.hasField("uom_id"))
            ((CartViewHolder) viewHolder).template_uom.setText(template.getM2ORecordValue("uom_id", "name"));


        final OEDataRow finalTemplate2 = template;

        ((CartViewHolder) viewHolder).add_variant.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // popupShown blocks a second variant popup while one is already open.
                if (!popupShown) {
                    if (!ModulesConfig.IsInstalled("feature_variants_grid",mContext)) {
                        // variantGroups is keyed by the template's display value, not its id, so
                        // two templates with the same name share one entry.
                        showVariantsPopup(finalTemplate2.getString("name"), variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows(), false, false);
                    } else {
                        List<OEDataRow> finalList = new ArrayList<OEDataRow>();
                        // After a search, the grid lists only variants whose id is in matched_ids,
                        // in the order of the group's child rows. An id repeated in matched_ids
                        // adds that variant twice.
                        if(row.hasField("matched_ids")){
                            filteredVariants = new ArrayList<>();
                            List<OEDataRow> availableVariants = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows();

                            for (OEDataRow item : availableVariants) {
                                for (Integer id : (List<Integer>) row.get("matched_ids")) {
                                    if (item.getInt("id").equals(id)) {
                                        finalList.add(item);
                                    }
                                }
                            }
                        } else {
                            finalList = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows();
                        }
                        showVariantsGridPopup(finalTemplate2.getString("name"), finalList, false, false);
                    }
                }
            }
        });

        // The update-stock button needs both retailer stock and stock-while-ordering. The click
        // checks again whether the module is installed before it opens the picker.
        if(feature_retailer_stock && feature_update_stock_while_ordering) {
            ((CartViewHolder) viewHolder).stockUpdate.setVisibility(View.VISIBLE);
            // A positive stock_qty is shown rounded in the stock unit. Otherwise "0" is shown with
            // the default unit name.
            if (row.hasField("stock_qty") && row.getDouble("stock_qty")>0) {
                ((CartViewHolder) viewHolder).stockUpdate.setText(MathHelper.roundFloat(row.getFloat("stock_qty")).toString() + " " + row.getString("stock_uom") + "\nUPDATE STOCK");
            } else {
                ((CartViewHolder) viewHolder).stockUpdate.setText("0 " + row.getString("default_uom_name") + "\nUPDATE STOCK");
            }

            ((CartViewHolder) viewHolder).stockUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if(ModulesConfig.IsInstalled("feature_update_stock_while_ordering",mContext)) {
                            ShowRetailerStockPickerPopup(getActivity(), row);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ((CartViewHolder) viewHolder).stockUpdate.setVisibility(View.GONE);
        }


        if(feature_retailer_rewards) {
            ((CartViewHolder) viewHolder).rewardLayout.setVisibility(View.VISIBLE);
        } else {
            ((CartViewHolder) viewHolder).rewardLayout.setVisibility(View.GONE);
        }

        String criteriaType  = "";
        int criteriaId = 0;
        int schemeId = 0;

        // Scheme lookup follows a fixed order: category, then product, brand and template. Only
        // the first flag that equals 1 is searched, and only the first matching scheme in
        // schemesAvailable is used.
        if(schemesAvailable.size() > 0) {
            if(row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") == 1) {
                if(row.getInt("category_scheme") == 1){
                    for (OEDataRow  scheme : schemesAvailable) {
                        if(scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("category") && scheme.hasField("criteria_category_id")) {
                            if(row.getM2ORecord("categ_id").getID() == scheme.getInt("criteria_category_id")) {
                                schemeId = scheme.getInt("scheme_id");
                                criteriaType = "category";
                                criteriaId = row.getM2ORecord("categ_id").getID();
                                break;
                            }
                        }
                    }
                } else if(row.getInt("product_scheme") == 1) {
                    for (OEDataRow  scheme : schemesAvailable) {
                        if(scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("product") && scheme.hasField("criteria_product_id")) {
                            if(row.getInt("id").equals(scheme.getInt("criteria_product_id"))) {
                                schemeId = scheme.getInt("scheme_id");
                                criteriaType = "product";
                                criteriaId = row.getInt("id");
                                break;
                            }
                        }
                    }
                } else if(row.getInt("brand_scheme") == 1) {
                    for (OEDataRow scheme : schemesAvailable) {
                        if(scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("brand") && scheme.hasField("criteria_brand_id")) {
                            if(row.getM2ORecord("brand_id").getID() == scheme.getInt("criteria_brand_id")) {
                                schemeId = scheme.getInt("scheme_id");
                                criteriaType = "brand";
                                criteriaId = row.getM2ORecord("brand_id").getID();
                                break;
                            }
                        }
                    }
                } else if(row.getInt("template_scheme") == 1) {
                    for (OEDataRow scheme : schemesAvailable) {
                        if(scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("template") && scheme.hasField("criteria_template_id")) {
                            if(row.getM2ORecord("product_tmpl_id").getID() == scheme.getInt("criteria_template_id")) {
                                schemeId = scheme.getInt("scheme_id");
                                criteriaType = "template";
                                criteriaId = row.getM2ORecord("product_tmpl_id").getID();
                                break;
                            }
                        }
                    }
                }

                // A schemeId of 0 means no scheme matched the row's flags, so both labels are
                // hidden.
                if(schemeId > 0) {
                    String schemeNameString = "";
                    try {
                        final OEDataRow scheme = new SaleSchemeDB(mContext).select(schemeId);
                        // The plain scheme name is shown only when the scheme has one and
                        // feature_show_scheme_name is installed. Otherwise the detail text is
                        // generated from the matched criteria.
                        if(scheme.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext)) {
                            schemeNameString = scheme.getString("name");
                        } else {
                            schemeNameString = SaleSchemeDB.GenerateAdvanceSchemeDetails(this.mContext, scheme, criteriaType, criteriaId, "selector");
                        }

                        ((CartViewHolder) viewHolder).schemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) viewHolder).schemeName.setText(schemeNameString);
                        ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) viewHolder).normalSchemeName.setText(schemeNameString);

                        // A description of exactly "<p><br></p>" is treated as empty, so no popup
                        // is attached for it.
                        if (scheme.hasField("description") && !scheme.getString("description").equalsIgnoreCase("<p><br></p>")) {
                            ((CartViewHolder) viewHolder).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        showWebViewPopup(mContext, scheme.getString("description"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            ((CartViewHolder) viewHolder).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        showWebViewPopup(mContext, scheme.getString("description"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }


                        // For and_combo schemes this listener replaces the description popup set
                        // just above. The two steps must stay in this order for the details popup
                        // to win.
                        if(scheme.hasField("criteria_mode") && scheme.getString("criteria_mode").equalsIgnoreCase("and_combo")){
                            ((CartViewHolder) viewHolder).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }

                        if(scheme.hasField("criteria_mode") && scheme.getString("criteria_mode").equalsIgnoreCase("and_combo")){
                            ((CartViewHolder) viewHolder).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }

                    } catch (Exception e) {
                        // On any error while loading or formatting the scheme, both labels show an
                        // error text in place of the scheme.
                        e.printStackTrace();
                        ((CartViewHolder) viewHolder).schemeName.setText("Scheme Configuration Error");
                        ((CartViewHolder) viewHolder).normalSchemeName.setText("Scheme Configuration Error");
                    }
                } else {
                    ((CartViewHolder) viewHolder).schemeName.setVisibility(View.GONE);
                    ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.GONE);
                }

            } else if(row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 1) {
                ((CartViewHolder) viewHolder).schemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).schemeName.setText((row.getInt("schemesAvalilable") + " schemes Available."));
                ((CartViewHolder) viewHolder).schemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSchemeDetailsPopup(row);
                    }
                });

                ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).normalSchemeName.setText((row.getInt("schemesAvalilable") + " schemes Available."));
                ((CartViewHolder) viewHolder).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSchemeDetailsPopup(row);
                    }
                });
            } else {
                ((CartViewHolder) viewHolder).schemeName.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.GONE);
            }
        } else if(row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 1) {
            ((CartViewHolder) viewHolder).schemeName.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).schemeName.setText((row.getInt("schemesAvalilable") + " schemes Available."));
            ((CartViewHolder) viewHolder).schemeName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSchemeDetailsPopup(row);
                }
            });

            ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.VISIBLE);
            ((CartViewHolder) viewHolder).normalSchemeName.setText((row.getInt("schemesAvalilable") + " schemes Available."));
            ((CartViewHolder) viewHolder).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSchemeDetailsPopup(row);
                }
            });
        }  else {
            ((CartViewHolder) viewHolder).schemeName.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).normalSchemeName.setVisibility(View.GONE);
        }

        if (feature_update_stock_while_ordering) {
            ((CartViewHolder) viewHolder).stockLayout.setVisibility(View.VISIBLE);
        } else {
            ((CartViewHolder) viewHolder).stockLayout.setVisibility(View.GONE);
        }

        // The quick-cart sample input needs samples on, the parent link off and the quick-cart
        // sample flag on. The normal-cart sample field needs only feature_sample.
        if(feature_sample && !feature_sample_parent_link && feature_show_sample_quickcart) {
            ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.VISIBLE);
        } else {
            ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.GONE);
        }

        if(feature_sample) {
            ((CartViewHolder) viewHolder).normalSampleValue.setVisibility(View.VISIBLE);
        } else ((CartViewHolder) viewHolder).normalSampleValue.setVisibility(View.GONE);

        List<OEDataRow> variantCartItems = new ArrayList<>();
        for (OEDataRow cartItem : cart.cartItemList) {
            // Cart lines are grouped by prod_template_id. Any line for this template switches the
            // button to "Update" and shows the added variants below it.
            if(cartItem.hasField("prod_template_id") && cartItem.getInt("prod_template_id").equals(row.getM2ORecord("product_tmpl_id").getID())) {
                variantCartItems.add(cartItem);
            }
        }

        if(variantCartItems.size()>0) {
            ((CartViewHolder) viewHolder).add_variant.setText("Update");
            ((CartViewHolder) viewHolder).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_primary));
            ((CartViewHolder) viewHolder).variantChildRV.setVisibility(View.VISIBLE);
            displayVariantsDetailsOnly(mContext, ((CartViewHolder) viewHolder).variantChildRV, variantCartItems, row.getM2ORecordValue("uom_id", "name"));
        } else {
            ((CartViewHolder) viewHolder).add_variant.setText("Add Variant");
            ((CartViewHolder) viewHolder).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green_medium));
            ((CartViewHolder) viewHolder).variantChildRV.setVisibility(View.GONE);
        }



        if(! feature_quickcart) {
            final EditText normalSaleEdit = ((CartViewHolder) viewHolder).normalSaleValue;

            ((CartViewHolder) viewHolder).increaseQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Empty text counts as 0. Non-numeric text makes parseInt throw, and the
                        // catch below only logs it, so no entry is made.
                        int initialValue = (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;
                        // The count is raised only from 0 or more. A negative value is passed to
                        // makeSaleEntry unchanged.
                        if (initialValue >= 0) {
                            int newValue = initialValue + 1;
                            normalSaleEdit.setText("" + newValue);
                            initialValue = newValue;
                        }
                        makeSaleEntry(row, initialValue, normalMBQWarningText);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ((CartViewHolder) viewHolder).decreaseQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        int initialValue = (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;
                        // Decrease stops at 0. Pressing it at 0 still calls makeSaleEntry with 0.
                        if (initialValue > 0) {
                            int newValue = initialValue - 1;
                            normalSaleEdit.setText("" + newValue);
                            initialValue = newValue;
                        }

                        makeSaleEntry(row, initialValue, normalMBQWarningText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            normalSaleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Each keystroke records the edited field, its type, the row and the holder in
                    // the fragment's fields. Only the normal, quick sale and stock watchers set
                    // lastSelectedLayout.
                    finalQtyValue = normalSaleEdit.getText().toString();
                    lastItem = normalSaleEdit;
                    lastItemType = "normal";
                    lastSelectedRow = row;
                    lastSelectedLayout = finalViewHolder;
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });


            normalSaleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // When onReturn is set, one focus change is consumed: the flag is cleared and
                    // no entry is made. The sample, return, stock and reward inputs do not check
                    // this flag.
                    if (onReturn) {
                        onReturn = false;
                    } else {
                        if (!b) {
                            int value = (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;
                            makeSaleEntry(row, value, normalMBQWarningText);
                        }
                    }
                }
            });
        }

        // The quick-cart text watcher is added only with quickcart on. The focus commit below is
        // attached to saleValue in both modes.
        EditText saleEdit = ((CartViewHolder) viewHolder).saleValue;
        if(feature_quickcart) {
            saleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    finalQtyValue = saleEdit.getText().toString();
                    lastItem = saleEdit;
                    lastItemType = "normal";
                    lastSelectedRow = row;
                    lastSelectedLayout = finalViewHolder;
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        final EditText finalSaleEdit = saleEdit;
        ((CartViewHolder) viewHolder).saleValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(onReturn){
                    onReturn = false;
                } else {
                    if(!b){
                        int value = (!finalSaleEdit.getText().toString().equalsIgnoreCase("")) ? Integer.parseInt(finalSaleEdit.getText().toString()) : 0;
                        makeSaleEntry(row, value, mbqWarningText);
                    }
                }
            }
        });

        EditText sampleEdit = ((CartViewHolder) viewHolder).sampleValue;
        final EditText finalSampleEdit = sampleEdit;
        sampleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalSampleEdit.getText().toString();
                lastItem = finalSampleEdit;
                lastItemType = "sample";
                lastSelectedRow = row;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        sampleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    // "0" or empty commits 0 for the row, which clears the sample quantity through
                    // makeSampleEntry.
                    if (!finalSampleEdit.getText().toString().equals("0") && !finalSampleEdit.getText().toString().equals("")) {
                        lastItem = finalSampleEdit;
                        lastItemType = "sample";
                        lastSelectedRow = row;
                        int qty = Integer.parseInt(finalSampleEdit.getText().toString());
                        makeSampleEntry(row, qty);
                    } else {
                        makeSampleEntry(row, 0);
                    }
                }
            }
        });


        EditText returnEdit = ((CartViewHolder) viewHolder).returnValue;
        final EditText finalReturnEdit = returnEdit;
        returnEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalReturnEdit.getText().toString();
                lastItem = finalReturnEdit;
                lastItemType = "return";
                lastSelectedRow = row;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        returnEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    // As with samples, "0" or empty sends 0 so that the return quantity is
                    // cleared.
                    if(!finalReturnEdit.getText().toString().equals("0") && !finalReturnEdit.getText().toString().equals("")) {
                        int qty = Integer.parseInt(finalReturnEdit.getText().toString());
                        makeReturnEntry(row, qty);
                    } else {
                        makeReturnEntry(row, 0);
                    }
                }
            }
        });

        EditText replaceEdit = ((CartViewHolder) viewHolder).replaceValue;
        final EditText finalReplaceEdit = replaceEdit;
        replaceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalReplaceEdit.getText().toString();
                lastItem = finalReplaceEdit;
                lastItemType = "replace";
                lastSelectedRow = row;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        replaceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(onReturn){
                    onReturn = false;
                } else {
                    if(!b){
                        if(!finalReplaceEdit.getText().toString().equals("0") && !finalReplaceEdit.getText().toString().equals("")) {
                            int qty = Integer.parseInt(finalReplaceEdit.getText().toString());
                            makeReplaceEntry(row, qty);
                        } else {
                            makeReplaceEntry(row, 0);
                        }
                    }
                }
            }
        });

        EditText stockEdit = ((CartViewHolder) viewHolder).stockValue;
        final EditText finalStockEdit = stockEdit;
        stockEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalStockEdit.getText().toString();
                lastItem = finalStockEdit;
                lastItemType = "stock";
                lastSelectedRow = row;
                lastSelectedLayout = finalViewHolder;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        stockEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    // Empty stock text is ignored. A 0 is written only when the row held a
                    // positive stock, which avoids a zero entry for stock that was never set.
                    if(!finalStockEdit.getText().toString().equals("")) {
                        int qty = Integer.parseInt(finalStockEdit.getText().toString());
                        if(qty == 0) {
                            if (row.getInt("stock_qty") > 0) {
                                makeStockEntry(row, qty);
                                // The row's stock_qty is kept in step with the entry so that the
                                // next bind shows the new figure.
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

        EditText rewardEdit = ((CartViewHolder) viewHolder).rewardValue;
        final EditText finalRewardEdit = rewardEdit;
        rewardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                finalQtyValue = finalRewardEdit.getText().toString();
                lastItem = finalRewardEdit;
                lastItemType = "reward";
                lastSelectedRow = row;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        rewardEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    // A reward of 0 or empty makes no call, so clearing the field leaves any
                    // earlier reward entry as it was.
                    if(!finalRewardEdit.getText().toString().equals("0") && !finalRewardEdit.getText().toString().equals("")) {
                        int qty = Integer.parseInt(finalRewardEdit.getText().toString());
                        makeRewardEntry(row, qty);
                    }
                }
            }
        });



        // This runs after every earlier visibility rule and overrides them. In edit mode the order
        // type decides which single quantity layout is shown, and "", "none" and "null" all count
        // as a sale.
        if(order_edit_mode) {
            if(cart.order_type.equalsIgnoreCase("")|| cart.order_type.equalsIgnoreCase("none") || cart.order_type.equalsIgnoreCase("null") || cart.order_type.equalsIgnoreCase("sale")) {
                ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).returnLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).replaceLayout.setVisibility(View.GONE);
            } else {
                ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).returnLayout.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).replaceLayout.setVisibility(View.GONE);
                if(cart.order_type.equalsIgnoreCase("replace")) {
                    ((CartViewHolder) viewHolder).replaceLayout.setVisibility(View.VISIBLE);
                }

                if(cart.order_type.equalsIgnoreCase("return")) {
                    ((CartViewHolder) viewHolder).returnLayout.setVisibility(View.VISIBLE);
                }

                if(cart.order_type.equalsIgnoreCase("sample")) {
                    ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // This is applied last, so it wins over the purchase-order and edit-mode rules above.
        // Every input except return is hidden, and return appears only when feature_productreturn
        // is also on.
        if(bundle.getBoolean("allowOnlyReturn")) {
            if(feature_productreturn) {
                ((CartViewHolder) viewHolder).returnLayout.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).normalReturnValue.setVisibility(View.VISIBLE);
            }
            ((CartViewHolder) viewHolder).replaceLayout.setVisibility(View.GONE); ((CartViewHolder) viewHolder).normalReplaceValue.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).saleLayout.setVisibility(View.GONE); ((CartViewHolder) viewHolder).normalSaleValue.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).decreaseQty.setVisibility(View.GONE); ((CartViewHolder) viewHolder).increaseQty.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).sampleLayout.setVisibility(View.GONE); ((CartViewHolder) viewHolder).normalSampleValue.setVisibility(View.GONE);
            ((CartViewHolder) viewHolder).stockLayout.setVisibility(View.GONE);
        }

        return viewHolder.itemView;
    }

    /**
     * Every field is set on every branch, so nothing from a row bound earlier stays on screen. The
     * row is also changed here: missing return, replace and sample counts are written back into it
     * as 0.
     */
    private void renderProductView(OEDataRow playload, final CartViewHolder view ) {
        final OEDataRow row = playload;

        //Quick Sale View
        view.quickProductCode.setText(row.getString("default_code"));
        view.quickProductName.setText(row.getString("name"));

        ProductsDB.DisplayImage(getActivity(), view.normal_cart_image, row);

        view.normal_cart_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments for the catalog popup. t_mrp wins over mrp, and only a positive value
                // counts. If neither is positive, "0.0" is passed. For example, t_mrp 0 and mrp
                // 45.5 give "45.5".
                Bundle bundle = new Bundle();
                bundle.putInt("product_id", row.getInt("id"));
                if (row.hasField("extra_margin")) {
                    bundle.putDouble("extra_margin", row.getDouble("extra_margin"));
                }
                if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                    bundle.putString("mrp", "" + row.getDouble("t_mrp"));
                } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                    bundle.putString("mrp", "" + row.getDouble("mrp"));
                } else {
                    bundle.putString("mrp", "" + 0.0);
                }
                // A failing catalog popup is only logged, so the row stays usable.
                try {
                    showCatalogPopup(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Hidden unless priority is positive. 1 shows one star, 2 shows two, and any other
        // positive value, such as 5 or 1.5, shows the three-star icon.
        view.quickPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
            view.quickPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1) {
                view.quickPriority.setImageResource(R.drawable.ic_priority_star_1);
            } else if (row.getFloat("priority") == 2) {
                view.quickPriority.setImageResource(R.drawable.ic_priority_star_2);
            } else {
                view.quickPriority.setImageResource(R.drawable.ic_priority_star_3);
            }
        }
        // Stock is shown in selling units, avail_qty / factor_inv. For example, 48 with factor_inv
        // 12 shows 4.
        if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
            view.supplierStock.setText("" +
                    MathHelper.roundConfig("" + row.getDouble("avail_qty") / row.getDouble("factor_inv")));
            view.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            view.supStockText.setVisibility(View.VISIBLE);
            view.supStockText.setText(StockDisplay);
            view.outOfStockLayout.setVisibility(View.GONE);
            view.supplierStockLayout.setVisibility(View.VISIBLE);
        } else {
            // With stock restriction on, the stock layout goes INVISIBLE so it keeps its space,
            // and the out-of-stock layout replaces it. With it off, zero or negative stock is
            // shown as a plain number.
            if (feature_stock_restrict == true) {
                view.supplierStockLayout.setVisibility(View.INVISIBLE);
                view.outOfStockLayout.setVisibility(View.VISIBLE);
            } else {
                view.supplierStock.setText("" + MathHelper.roundConfig(
                        "" + row.getDouble("avail_qty") / row.getDouble("factor_inv")));
                view.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                view.supStockText.setVisibility(View.VISIBLE);
                view.supStockText.setText(StockDisplay);
                view.outOfStockLayout.setVisibility(View.GONE);
                view.supplierStockLayout.setVisibility(View.VISIBLE);
            }
        }
        // MRP needs displayMRP on and a positive t_mrp, which wins, or a positive mrp.
        if (displayMRP == true) {
            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                view.mrpPrice.setVisibility(View.VISIBLE);
                view.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"), 2).toString());
            } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                view.mrpPrice.setVisibility(View.VISIBLE);
                view.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"), 2).toString());
            } else {
                view.mrpPrice.setVisibility(View.GONE);
            }
        } else {
            view.mrpPrice.setVisibility(View.GONE);
        }
        // fixed_cost defaults to 0 and is added to both the struck-through price and the selling
        // price.
        Double fixedCost = 0D;
        if (row.hasField("fixed_cost") == true) {
            fixedCost = row.getDouble("fixed_cost");
        }
        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            view.beforeDiscountPrice.setVisibility(View.VISIBLE);
            view.beforeDiscountPrice.setPaintFlags(view.beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            view.beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedCost, 2).doubleValue());
            // extra_margin is a percent taken off lst_price before fixed_cost is added. With
            // lst_price 200, extra_margin 10 and fixed_cost 5, the struck-through price shows
            // 205.0 and the selling price 185.0.
            double discountDiff = row.getDouble("lst_price") - ((row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100);
            view.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(discountDiff + fixedCost, 2).doubleValue());
        } else {
            view.beforeDiscountPrice.setVisibility(View.GONE);
            view.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedCost, 2).doubleValue());
        }
        // INVISIBLE rather than GONE keeps the row layout the same width. A missing or
        // non-positive stock_qty shows 0.
        if (feature_retailer_stock == true) {
            view.retailerStock.setVisibility(View.VISIBLE);
            if (row.hasField("stock_qty") && row.getInt("stock_qty") > 0) {
                view.retailerStockValue.setText("" + row.getInt("stock_qty").toString());
            } else {
                view.retailerStockValue.setText("" + 0);
            }
        } else {
            view.retailerStock.setVisibility(View.INVISIBLE);
        }
        // With secondary suggested order, sugg is used first and qty_recommended is the fallback.
        // With product suggestion alone, only qty_recommended is used. Both are divided by
        // factor_inv, so sugg 36 with factor_inv 12 shows 3.
        if (feature_secondary_suggested_order == true) {
            if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                view.suggestedLayout.setVisibility(View.VISIBLE);
                view.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
            } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                view.suggestedLayout.setVisibility(View.VISIBLE);
                view.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                view.suggestedLayout.setVisibility(View.INVISIBLE);
            }
        } else if (feature_product_suggestion) {
            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                view.suggestedLayout.setVisibility(View.VISIBLE);
                view.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                view.suggestedLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            view.suggestedLayout.setVisibility(View.INVISIBLE);
        }

        // The texts are set before the visibility check, so they are filled even when hidden.
        view.achievedValue.setText(row.getString("focus_achieved"));
        view.targetValue.setText(row.getString("focus_target"));
        if (feature_focus && row.hasField("focus_target") && row.getInt("focus_target") > 0) {
            view.targetValue.setVisibility(View.VISIBLE);
            view.achievedValue.setVisibility(View.VISIBLE);
            view.achievedText.setVisibility(View.VISIBLE);
            view.targetText.setVisibility(View.VISIBLE);
            view.acheivedProgress.setVisibility(View.VISIBLE);
            // Integer percent, truncated. Achieved 7 of target 20 gives 35, and 30 of 20 gives
            // 150. The target > 0 check above keeps the divisor non-zero.
            int percentageAchived = row.getInt("focus_achieved") * 100 / row.getInt("focus_target");
            view.acheivedProgress.setProgress(percentageAchived);
        } else {
            view.targetValue.setVisibility(View.GONE);
            view.achievedValue.setVisibility(View.GONE);
            view.achievedText.setVisibility(View.GONE);
            view.targetText.setVisibility(View.GONE);
            view.acheivedProgress.setVisibility(View.GONE);

        }

        // Per-retailer rule first: exactly one partner sequence row with allowed_actions decides.
        // Otherwise the first application row decides. Otherwise return and replace are both
        // hidden.
        if (feature_retailer_sale_options) {
            try { // get the Partner Sequence Rule on its allowed_actions
                List<OEDataRow> ApplicationDBObj1 = null;
                PartnerSequenceDB PartnerSequenceDBObj = new PartnerSequenceDB(mContext);
                List<OEDataRow> PartnerSequenceList = PartnerSequenceDBObj.selectRaw("partner_id = " + retailer_id);
                ApplicationDB ApplicationDB1 = new ApplicationDB(mContext);
                ApplicationDBObj1 = ApplicationDB1.select();

                if (PartnerSequenceList.size() == 1 && PartnerSequenceList.get(0).hasField("allowed_actions") == true) {
                    String allow_actions = PartnerSequenceList.get(0).getString("allowed_actions");

                    // Matching is by substring. "disable_return" also contains "return", so it
                    // first shows the return view. It relies on the disable checks below running
                    // after the plain ones to hide it again; keep that order.
                    if (allow_actions != null || allow_actions.length() > 0) {
                        if (allow_actions.contains("return")) {
                            view.returnLayout.setVisibility(View.VISIBLE);
                            view.normalReturnValue.setVisibility(View.VISIBLE);
                        } else {
                            view.returnLayout.setVisibility(View.GONE);
                            view.normalReturnValue.setVisibility(View.GONE);
                        }
                        if (allow_actions.contains("replace")) {
                            view.replaceLayout.setVisibility(View.VISIBLE);
                            view.normalReplaceValue.setVisibility(View.VISIBLE);
                        } else {
                            view.replaceLayout.setVisibility(View.GONE);
                            view.normalReplaceValue.setVisibility(View.GONE);
                        }
                        if (allow_actions.contains("disable_return")) {
                            view.returnLayout.setVisibility(View.GONE);
                            view.normalReturnValue.setVisibility(View.GONE);
                        }
                        if (allow_actions.contains("disable_replace")) {
                            view.replaceLayout.setVisibility(View.GONE);
                            view.normalReplaceValue.setVisibility(View.GONE);
                        }
                    }
                } else if ((ApplicationDBObj1 != null) && ApplicationDBObj1.size() > 0 && ApplicationDBObj1.get(0).hasField("allowed_actions")) {
                    String allow_actions = ApplicationDBObj1.get(0).getString("allowed_actions");
                    if (allow_actions.contains("return")) {
                        view.returnLayout.setVisibility(View.VISIBLE);
                        view.normalReturnValue.setVisibility(View.VISIBLE);
                    } else {
                        view.returnLayout.setVisibility(View.GONE);
                        view.normalReturnValue.setVisibility(View.GONE);
                    }
                    if (allow_actions.contains("replace")) {
                        view.replaceLayout.setVisibility(View.VISIBLE);
                        view.normalReplaceValue.setVisibility(View.VISIBLE);
                    } else {
                        view.replaceLayout.setVisibility(View.GONE);
                        view.normalReplaceValue.setVisibility(View.GONE);
                    }
                } else {
                    view.returnLayout.setVisibility(View.GONE);
                    view.replaceLayout.setVisibility(View.GONE);
                    view.normalReturnValue.setVisibility(View.GONE);
                    view.normalReplaceValue.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without retailer sale options, the return view follows feature_productreturn. The
            // replace count follows feature_product_damaged. The replace layout also needs
            // feature_show_replace_quickcart.
            if (feature_productreturn == true) {
                view.returnLayout.setVisibility(View.VISIBLE);
                view.normalReturnValue.setVisibility(View.VISIBLE);
            } else {
                view.returnLayout.setVisibility(View.GONE);
                view.normalReturnValue.setVisibility(View.GONE);
            }
            if (feature_product_damaged == true) {
                view.normalReplaceValue.setVisibility(View.VISIBLE);
                //replace hide
                if (feature_show_replace_quickcart==false) {
                    view.replaceLayout.setVisibility(View.GONE);

                }else
                {
                    view.replaceLayout.setVisibility(View.VISIBLE);
                }
            } else {
                view.normalReplaceValue.setVisibility(View.GONE);
            }
        }

        //Normal Sale View
        String productName;
        // The default name is "code-name". The name alone is used only when print-name is
        // installed and print-code is not. A row without a name shows "code - N/A".
        String default_code = row.getString("default_code");
        if (row.hasField("name")) {
            if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    productName = default_code + "-" + row.getString("name");
                } else {
                    productName = row.getString("name");
                }
            } else {
                productName = default_code + "-" + row.getString("name");

            }
        } else {
            productName = default_code + " - N/A";
        }
        view.normalProductName.setText(productName);

        if (row.hasField("recType")) {
            view.normalRecommendedProduct.setVisibility(View.VISIBLE);
            view.normalRecommendedProduct.setText(row.getString("recType"));
        } else {
            view.normalRecommendedProduct.setVisibility(View.GONE);
        }

        view.normalPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
            view.normalPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1) {
                view.normalPriority.setImageResource(R.drawable.ic_priority_star_1);
            } else if (row.getFloat("priority") == 2) {
                view.normalPriority.setImageResource(R.drawable.ic_priority_star_2);
            } else {
                view.normalPriority.setImageResource(R.drawable.ic_priority_star_3);
            }
        }

        // The text is built before the stock check because both branches below show it. With sold
        // stock on and ordered_stock present, it reads "sold / available uom", each rounded down
        // in selling units. For example, 30 and 100 with factor_inv 12 give 2 and 8.
        String STOCK = "";
        if (ModulesConfig.IsInstalled("feature_show_sold_stock", mContext)) {
            if (row.hasField("ordered_stock")) {
                STOCK += MathHelper.roundDown(row.getInt("ordered_stock") / row.getFloat("factor_inv")) + " / ";
            }
        }
        STOCK = STOCK + MathHelper.roundDown(row.getDouble("avail_qty") / row.getFloat("factor_inv")) + " " + row.getString("default_uom_name");

        if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
            view.normalSupplierStock.setText("" + STOCK);
            view.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            view.normalSupStockText.setVisibility(View.VISIBLE);
            view.normalSupStockText.setText(StockDisplay);
            view.normalOutOfStockLayout.setVisibility(View.GONE);
            view.normalSupplierStockLayout.setVisibility(View.VISIBLE);
        } else {
            if (feature_stock_restrict == true) {
                view.normalSupplierStockLayout.setVisibility(View.INVISIBLE);
                view.normalOutOfStockLayout.setVisibility(View.VISIBLE);
            } else {
                view.normalSupplierStock.setText("" + STOCK);
                view.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                view.normalSupStockText.setVisibility(View.VISIBLE);
                view.normalSupStockText.setText(StockDisplay);
                view.normalOutOfStockLayout.setVisibility(View.GONE);
                view.normalSupplierStockLayout.setVisibility(View.VISIBLE);
            }
        }

        if (displayMRP == true) {
            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                view.normalMrpPrice.setVisibility(View.VISIBLE);
                view.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"), 2).toString());
            } else if (row.hasField("mrp") && row.getDouble("mrp") > 0) {
                view.normalMrpPrice.setVisibility(View.VISIBLE);
                view.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"), 2).toString());
            } else {
                view.normalMrpPrice.setVisibility(View.GONE);
            }
        } else {
            view.normalMrpPrice.setVisibility(View.GONE);
        }

        // The same fixed_cost rule as the quick view. fixedCost still holds the value from above.
        if (row.hasField("fixed_cost") == true) {
            fixedCost = row.getDouble("fixed_cost");
        }
        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            view.normalBeforeDiscountPrice.setVisibility(View.VISIBLE);
            view.normalBeforeDiscountPrice.setPaintFlags(view.normalBeforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            view.normalBeforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedCost, 2).doubleValue());
            double discountDiff = row.getDouble("lst_price") - ((row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100);
            view.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(discountDiff + fixedCost, 2).doubleValue());
        } else {
            view.normalBeforeDiscountPrice.setVisibility(View.GONE);
            view.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fixedCost, 2).doubleValue());
        }

        view.normalAchievedValue.setText(row.getString("focus_achieved"));
        view.normalTargetValue.setText(row.getString("focus_target"));
        if (feature_focus && row.hasField("focus_target") && row.getInt("focus_target") > 0) {
            view.normalTargetValue.setVisibility(View.VISIBLE);
            view.normalAchievedValue.setVisibility(View.VISIBLE);
            view.normalAchievedText.setVisibility(View.VISIBLE);
            view.normalTargetText.setVisibility(View.VISIBLE);
            view.normalAcheivedProgress.setVisibility(View.VISIBLE);
            int percentageAchived = row.getInt("focus_achieved") * 100 / row.getInt("focus_target");
            view.normalAcheivedProgress.setProgress(percentageAchived);
        } else {
            view.normalTargetValue.setVisibility(View.GONE);
            view.normalAchievedValue.setVisibility(View.GONE);
            view.normalAchievedText.setVisibility(View.GONE);
            view.normalTargetText.setVisibility(View.GONE);
            view.normalAcheivedProgress.setVisibility(View.GONE);
        }

        if (feature_secondary_suggested_order == true) {
            if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                view.normalSuggValue.setVisibility(View.VISIBLE);
                view.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
            } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                view.normalSuggValue.setVisibility(View.VISIBLE);
                view.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                // INVISIBLE keeps the space of the suggestion text so the row does not shift.
                view.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else if (feature_product_suggestion) {
            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                view.normalSuggValue.setVisibility(View.VISIBLE);
                view.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                view.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else {
            view.normalSuggValue.setVisibility(View.INVISIBLE);
        }

        view.normalUOM.setText(" /" + row.getString("default_uom_name"));

        // The written-back 0 means later reads of the row find these fields present.
        if (row.hasField("return_val")) {
            view.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));
        } else {
            row.put("return_val", 0);
            view.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));
        }
        if (row.hasField("replace_val")) {
            view.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));
        } else {
            row.put("replace_val", 0);
            view.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));
        }
        if (row.hasField("sample_val")) {
            view.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));
        } else {
            row.put("sample_val", 0);
            view.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));
        }

    }

    /**
     * Shows the variant list full screen, and only one popup is allowed at a time. A call while
     * one is open shows a toast and changes nothing. With proceed set, confirm opens the cart.
     * Otherwise confirm refreshes the page and runs onDismissAction. hideDisplayProductDetails is
     * passed on to the adapter.
     */
    private void showVariantsPopup(final String title, List<OEDataRow> dataRows, final boolean proceed, boolean hideDisplayProductDetails ) {
        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the popup is actually shown, since showing is posted. Taps made before the
        // post runs are already blocked.
        popupShown = true;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.variant_list_popup, null);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.prod_var_recyclerview);

        LinearLayout confirm_btn = (LinearLayout) layout.findViewById(R.id.prod_var_confirm_btn);
        // Focusable and touchable outside, so a back press or outside touch dismisses it through
        // the listener below.
        variantListPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        variantsProductsAdapter = new VariantsProductsAdapter(title, dataRows, R.layout.variant_cart_product_list_item, mContext, true, hideDisplayProductDetails);
        recyclerView.setAdapter(variantsProductsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        confirm_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Cleared first so a new popup can be opened from the cart or from the dismiss
                // action.
                popupShown = false;
                variantListPopup.dismiss();
                if (proceed) {
                    try {
                        DisplayCart(mContext, comment);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error opening cart - Contact support team !!" , Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        RefreshPageData();
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The action runs at most once per popup.
                onDismissAction = null;
            }
        });
        // Runs on every dismissal, including back and outside touch. It resets the guard,
        // refreshes the page and drops the pending action, so nothing from this popup fires later.
        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
                variantListPopup.dismiss();
               try {
                   RefreshPageData();
               } catch (Exception e) {
                   e.printStackTrace();
               }
                onDismissAction = null;
            }
        });
        // Shown through a post on the drawer layout, so showAtLocation runs once that view is
        // attached and has a window token.
        final MainActivity main = new AppScope(mContext).main();
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Builds and shows the variant popup for one product. When proceed is true, confirming opens
     * the cart; otherwise confirming refreshes the page. Most of the popup is filled only when
     * variants is non-empty, but the grid adapter is always built over the full list.
     */
    private void showVariantsGridPopup(final String title, final List<OEDataRow> variants, final boolean proceed, boolean showUOMPopup) {
        // Until a filter is picked, filteredVariants refers to the same list that was passed in,
        // not a copy.
        filteredVariants=variants;
        // One-element arrays let the anonymous spinner listeners write the chosen attribute ids
        // back. A value of 0 means nothing is selected.
        final int[] selectedGroupAttrID = {0};
        final int[] selectedVariantAttrID = {0};
        // These statics are shared across popups. They are reset on every open so values from the
        // previous product are not carried over.
        mrp_discount=0.0;
        spr_margin=0.0;
        variantObjs.clear();
        // Only one popup may be open at a time. The flag is cleared when the order is confirmed
        // and when the popup is dismissed.
        if(popupShown ){
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        List<SpinnerObject> groupAttrObjs = new ArrayList<>();
        List<SpinnerObject> variantAttrObjs = new ArrayList<>();
        List<Integer> groupAttrIds = new ArrayList<>();
        List<Integer> variantAttrIds = new ArrayList<>();
        // Set before anything is built, so a second call during construction is rejected by the
        // check above.
        popupShown=true;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.variant_grid_popup, null);
        RecyclerView variantList = popupView.findViewById(R.id.prod_var_recyclerview);
        LinearLayout confirmOrder = popupView.findViewById(R.id.prod_var_confirm_btn);
        LinearLayout supStockLayout = popupView.findViewById(R.id.supStockLayout);
        LinearLayout mbqLayout = popupView.findViewById(R.id.mbqLayout);
        LinearLayout prodSelectedCard = popupView.findViewById(R.id.prodSelectedCard);
        LinearLayout stockLayoutParent = popupView.findViewById(R.id.stockLayoutParent);
        TextView templateName = popupView.findViewById(R.id.templateName);
        TextView templatePrice = popupView.findViewById(R.id.templatePrice);
        TextView priceFactor = popupView.findViewById(R.id.priceFactor);
        TextView beforeDiscountPrice = popupView.findViewById(R.id.beforeDiscountPrice);
        ModifiedSearchableSpinner variantName = popupView.findViewById(R.id.variantName);
        TextView currentStockValue = popupView.findViewById(R.id.currentStockValue);
        TextView MRP = popupView.findViewById(R.id.productMRP);
        EditText discountVal = popupView.findViewById(R.id.discountValue);
        EditText marginVal = popupView.findViewById(R.id.marginValue);
        TextView discountTextTV = popupView.findViewById(R.id.discountTextTV);
        if(feature_mrp_discount){
            discountTextTV.setText("SPL Discount(%)");
        }else if(feature_price_discount){
            discountTextTV.setText("Discount");
        }
        LinearLayout discountLayout = popupView.findViewById(R.id.discountLayoutParent);
        LinearLayout marginLayout = popupView.findViewById(R.id.marginLayoutParent);
        TextView mbqValueText = popupView.findViewById(R.id.mbqValue);
        TextView showschemeTV = popupView.findViewById(R.id.schemeDesc);
        TextView variant_popup_total = (TextView) popupView.findViewById(R.id.variant_popup_total);
        TextView stockText= popupView.findViewById(R.id.stockText);
        TextView previousValue= popupView.findViewById(R.id.prevValue);
        ModifiedSearchableSpinner groupSelection = popupView.findViewById(R.id.groupSelection);
        ModifiedSearchableSpinner variantSelection = popupView.findViewById(R.id.variantSelection);
        LinearLayout variantSelectionLayout = popupView.findViewById(R.id.variantSelectionLayout);
        TextView recomTextLayout = popupView.findViewById(R.id.recommendedProduct);
        stockText.setText(StockDisplay);
        if(ModulesConfig.IsInstalled("feature_show_supplier_stock",mContext)){
            supStockLayout.setVisibility(View.VISIBLE);
        }else {
            supStockLayout.setVisibility(View.GONE);
        }
        if (feature_retailer_mbq && feature_product_suggestion) {
            mbqLayout.setVisibility(View.VISIBLE);
        } else {
            mbqLayout.setVisibility(View.GONE);
        }
        if(feature_update_stock_while_ordering) {
            stockLayoutParent.setVisibility(View.VISIBLE);
        } else {
            stockLayoutParent.setVisibility(View.GONE);
        }
        int checkDefaultProduct=0;
        LinearLayout schemeLayout = popupView.findViewById(R.id.schemeLayout);
        LinearLayout prevValueLayout = popupView.findViewById(R.id.prevStockLayout);
        final EditText purchaseSaleVal,purchaseStockVal;
        ImageView increment_product_sale_qty, decrement_product_sale_qty;
        ImageView increment_product_stock_qty, decrement_product_stock_qty;

        purchaseSaleVal = popupView.findViewById(R.id.normalSaleValue);
        purchaseStockVal = popupView.findViewById(R.id.normalStockValue);
        increment_product_stock_qty = popupView.findViewById(R.id.increaseStockQty);
        decrement_product_stock_qty = popupView.findViewById(R.id.decreaseStockQty);
        increment_product_sale_qty = popupView.findViewById(R.id.increaseSaleQty);
        decrement_product_sale_qty = popupView.findViewById(R.id.decreaseSaleQty);
        final EditText normalSaleValue =purchaseSaleVal;
        final EditText normalStockValue =purchaseStockVal;
        // Full screen, and focusable so the quantity, discount and margin fields can receive
        // keyboard input.
        variantListPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        templateName.setText(title);

        // Everything up to the end of this block needs at least one variant, because it reads
        // variants.get(0) further down.
        if (variants.size() > 0) {
            // Position 0 in both filter spinners is a placeholder with id 0. Every filter listener
            // ignores position 0.
            groupAttrObjs.add(new SpinnerObject(0, "Select Product Group"));
            variantAttrObjs.add(new SpinnerObject(0, "Select Product Variant"));

            int total_value = 0;
            double total_bill_value = 0;
            // A single pass over the variants does four things. It builds one name-spinner label
            // per variant, sums the running sale totals, and collects the distinct group and
            // variant attributes.
            for (OEDataRow variant : variants) {
                String prefix="";
                // Rows with a non-empty variant_name are labelled by it; the others are labelled
                // by name.
                if(variant.hasField("variant_name") &
                        !variant.getString("variant_name").equalsIgnoreCase("")) {
                    String prod_code="";
                    if(variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code",mContext)){
                        prod_code="["+variant.getString("default_code")+"]";
                    }
                    // The label starts as the bracketed default_code, or empty if the code feature
                    // is off. Example: code A1 and name Soap give "[A1] Soap" when both print
                    // flags are on, and "Soap" when only the name flag is on.
                    prefix=prod_code;
                    if(feature_print_product_name) {
                        if (feature_print_product_code) {
                            prefix=prod_code + " " +variant.getString("variant_name");
                        } else {
                            prefix=variant.getString("variant_name");
                        }
                    }
                    // Exactly one entry is added per variant and none is skipped. This keeps
                    // variantObjs positions aligned with variants, which the name spinner listener
                    // depends on.
                    variantObjs.add(new SpinnerObject(variant.getInt("id"),prefix ));
                }else{
                    String prod_code="";
                    if(variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code",mContext)){
                        prod_code="["+variant.getString("default_code")+"]";
                    }
                    prefix=prod_code;
                    if(feature_print_product_name){
                        if(feature_print_product_code) {
                            prefix=prod_code +" "+ variant.getString("name");
                        }else{
                            prefix=variant.getString("name");
                        }
                    }
                    variantObjs.add(new SpinnerObject(variant.getInt("id"),prefix ));
                }
                // Only rows with a positive sale_val count toward the totals, and the amount also
                // needs lst_price. Example: sale_val 3 at lst_price 12.5 adds 37.5 to the bill and
                // 3 to the item count.
                if (variant.hasField("sale_val") && variant.getInt("sale_val") > 0) {
                    if(variant.hasField("lst_price")) {
                        total_bill_value += variant.getInt("sale_val") * variant.getDouble("lst_price");
                    }
                    total_value += variant.getInt("sale_val");
                }
                // The id lists deduplicate attributes, so each group appears once, in order of
                // first occurrence.
                if (variant.hasField("group_attr_id") && variant.hasField("group_name") && !groupAttrIds.contains(variant.getM2ORecord("group_attr_id").getID())) {
                    groupAttrIds.add(variant.getM2ORecord("group_attr_id").getID());
                    groupAttrObjs.add(new SpinnerObject(variant.getM2ORecord("group_attr_id").getID(), variant.getString("group_name")));
                }
                if (variant.hasField("variant_attr_id") && variant.hasField("variant_name") && !variantAttrIds.contains(variant.getM2ORecord("variant_attr_id").getID())) {
                    variantAttrIds.add(variant.getM2ORecord("variant_attr_id").getID());
                    variantAttrObjs.add(new SpinnerObject(variant.getM2ORecord("variant_attr_id").getID(), variant.getString("variant_name")));
                }
            }
            variant_popup_total.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(total_bill_value + "") + "(" + total_value + " items)");

            ArrayAdapter<SpinnerObject> groupAttrObjsAdapter = new ArrayAdapter<>(mContext,
                    R.layout.spinner_item_newui, groupAttrObjs);
            groupSelection.setAdapter(groupAttrObjsAdapter);
            ArrayAdapter<SpinnerObject> variantAttrObjsAdapter = new ArrayAdapter<>(mContext,
                    R.layout.spinner_item_newui, variantAttrObjs);
            variantSelection.setAdapter(variantAttrObjsAdapter);
            // Basic filtering: each spinner filters the full list on its own attribute only. A new
            // pick replaces the effect of the other spinner.
            groupSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    //Storing the key of the spinner item
                    if (position > 0) {
                        filteredVariants=new ArrayList<>();
                        selectedGroupAttrID[0] = (Integer) groupAttrObjs.get(position).getId();
                        for(OEDataRow row:variants){
                            if(selectedGroupAttrID[0]>0 && row.getM2ORecord("group_attr_id").getID()==selectedGroupAttrID[0]){
                                filteredVariants.add(row);
                            }
                        }
                        variantGridAdapter = new VariantGridAdapter(getActivity(),filteredVariants,popupView);
                        variantList.setAdapter(variantGridAdapter);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                        variantList.setLayoutManager(layoutManager);
                        variantList.setHasFixedSize(false);
                        variantList.setNestedScrollingEnabled(false);
                        variantGridAdapter.notifyDataSetChanged();
                        // The list is passed to the adapter again after it is attached, so the
                        // grid holds the newly filtered rows.
                        variantGridAdapter.setData(filteredVariants);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            variantSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    //Storing the key of the spinner item
                    if (position > 0) {
                        filteredVariants=new ArrayList<>();
                        selectedVariantAttrID[0] = (Integer) variantAttrObjs.get(position).getId();
                        for(OEDataRow row:variants){
                            if(selectedVariantAttrID[0]>0 && row.getM2ORecord("variant_attr_id").getID()==selectedVariantAttrID[0]){
                                filteredVariants.add(row);
                            }
                        }
                        variantGridAdapter = new VariantGridAdapter(getActivity(),filteredVariants,popupView);
                        variantList.setAdapter(variantGridAdapter);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                        variantList.setLayoutManager(layoutManager);
                        variantList.setHasFixedSize(false);
                        variantList.setNestedScrollingEnabled(false);
                        variantGridAdapter.notifyDataSetChanged();
                        variantGridAdapter.setData(filteredVariants);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });


            // The advanced filter replaces the adapters and listeners set above, so the two
            // selections are combined instead of replacing each other.
            if(ModulesConfig.IsInstalled("feature_advanced_variants_filter",mContext)){
                //set adapters
                ArrayAdapter<SpinnerObject> groupAttrObjsAdapter1 = new ArrayAdapter<>(mContext,
                        R.layout.spinner_item_newui, groupAttrObjs);
                groupSelection.setAdapter(groupAttrObjsAdapter1);
                ArrayAdapter<SpinnerObject> variantAttrObjsAdapter2 = new ArrayAdapter<>(mContext,
                        R.layout.spinner_item_newui, variantAttrObjs);
                variantSelection.setAdapter(variantAttrObjsAdapter2);
                //select listner
                groupSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        //Storing the key of the spinner item
                        if (position > 0) {
                            filteredVariants=new ArrayList<>();
                            selectedGroupAttrID[0] = (Integer) groupAttrObjs.get(position).getId();
                            for(OEDataRow row:variants){
                                if(selectedGroupAttrID[0]>0 && row.getM2ORecord("group_attr_id").getID()==selectedGroupAttrID[0]){
                                    filteredVariants.add(row);
                                }
                            }
                            // The result is narrowed further by the variant attribute if one is
                            // already chosen.
                            List<OEDataRow> tempFilteredVariants=new ArrayList<>();
                            if(selectedVariantAttrID[0]>0){
                                for(OEDataRow row:filteredVariants){
                                    if(selectedVariantAttrID[0]>0  && row.hasField("variant_attr_id") && row.getM2ORecord("variant_attr_id").getID()==selectedVariantAttrID[0]){
                                        tempFilteredVariants.add(row);
                                    }
                                }
                            }
                            // If the combined filter matches nothing, the group-only result is
                            // kept so the grid is not emptied.
                            if(tempFilteredVariants.size()>0){
                                filteredVariants=tempFilteredVariants;
                            }
                            variantGridAdapter = new VariantGridAdapter(getActivity(),filteredVariants,popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            variantList.setLayoutManager(layoutManager);
                            variantList.setHasFixedSize(false);
                            variantList.setNestedScrollingEnabled(false);
                            variantList.setAdapter(variantGridAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                variantSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        //Storing the key of the spinner item
                        if (position > 0) {
                            filteredVariants=new ArrayList<>();
                            selectedVariantAttrID[0] = (Integer) variantAttrObjs.get(position).getId();
                            for(OEDataRow row:variants){
                                if(selectedVariantAttrID[0]>0  && row.hasField("variant_attr_id") && row.getM2ORecord("variant_attr_id").getID()==selectedVariantAttrID[0]){
                                    filteredVariants.add(row);
                                }
                            }
                            List<OEDataRow> tempFilteredVariants=new ArrayList<>();
                            if(selectedGroupAttrID[0]>0){
                                for(OEDataRow row:filteredVariants){
                                    if(selectedGroupAttrID[0]>0  && row.hasField("group_attr_id") && row.getM2ORecord("group_attr_id").getID()==selectedGroupAttrID[0]){
                                        tempFilteredVariants.add(row);
                                    }
                                }
                            }
                            // Same fallback as the group filter: if no row matches both
                            // attributes, the single-attribute result is shown.
                            if(tempFilteredVariants.size()>0){
                                filteredVariants=tempFilteredVariants;
                            }
                            variantGridAdapter = new VariantGridAdapter(getActivity(),filteredVariants,popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            variantList.setLayoutManager(layoutManager);
                            variantList.setHasFixedSize(false);
                            variantList.setNestedScrollingEnabled(false);
                            variantList.setAdapter(variantGridAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }else{
                // Without the advanced filter, only the group spinner is offered.
                variantSelectionLayout.setVisibility(View.GONE);
            }

            // checkDefaultProduct stays 0, so the first variant is the initial selection. Current
            // and previous both start on the same row.
            currentSelectedVariant = variants.get(checkDefaultProduct);
            previousSelectedVariant = variants.get(checkDefaultProduct);

            prodSelectedCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean show_pop_uom = ModulesConfig.IsInstalled("feature_show_uom_popup", mContext);
                        if(show_pop_uom) {
                            // Tapping the selected-product card opens the UOM picker only when
                            // that feature is installed.
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSaleValue);
                        }
                    } catch (Exception e) {
                        // Any failure here is rethrown unchecked and is not handled locally.
                        throw new RuntimeException(e);
                    }
                }
            });
            // This text is a placeholder; it is always replaced below by the margin and fixed_cost
            // aware price.
            templatePrice.setText(MainActivity.currency_symbol + " " + currentSelectedVariant.getDouble("lst_price"));
            if (ModulesConfig.IsInstalled("feature_card_rate", mContext)) {
                if (currentSelectedVariant.hasField("attribute_json")) {
                    try {
                        JSONObject jsonObject = new JSONObject(currentSelectedVariant.getString("attribute_json"));
                        // A card rate stored on the row earlier is shown as is, instead of being
                        // recomputed.
                        if (currentSelectedVariant.hasField("updatedCardRate")) {
                            String cardRateText = "Card Rate : " + MathHelper.roundConfig(currentSelectedVariant.getString("cardRate"));
                            double cardRateVal = currentSelectedVariant.getDouble("updatedCardRate");
                            priceFactor.setText(cardRateText);
                            priceFactor.setVisibility(View.VISIBLE);
                            currentSelectedVariant.put("updatedCardRate", cardRateVal);
                        } else if (jsonObject.has("Unit Measure")) {
                            // Card rate is the list price per unit measure. Example: lst_price 120
                            // with Unit Measure 12 gives 10. It is stored on the row as cardRate.
                            double cardRatePrice = currentSelectedVariant.getDouble("lst_price") / jsonObject.getDouble("Unit Measure");
                            String cardRateText = "Card Rate : " + MathHelper.roundConfig(cardRatePrice + "");
                            priceFactor.setText(cardRateText);
                            priceFactor.setVisibility(View.VISIBLE);
                            currentSelectedVariant.put("cardRate", cardRatePrice);
                        } else {
                            double cardRatePrice = currentSelectedVariant.getDouble("lst_price");
                            String cardRateText = "Card Rate : " + MathHelper.roundConfig(cardRatePrice + "");
                            priceFactor.setText(cardRateText);
                            priceFactor.setVisibility(View.VISIBLE);
                            currentSelectedVariant.put("cardRate", cardRatePrice);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    priceFactor.setVisibility(View.GONE);
                }
            }else {
                priceFactor.setVisibility(View.GONE);
            }
            // fixed_cost is added to the displayed price after any extra_margin reduction. It is 0
            // when the row lacks the field.
            double fixed_cost=0;
            if(currentSelectedVariant.hasField("fixed_cost")){
                fixed_cost=currentSelectedVariant.getDouble("fixed_cost");
            }
            if (currentSelectedVariant.hasField("recType")) {
                recomTextLayout.setVisibility(View.VISIBLE);
                recomTextLayout.setText(currentSelectedVariant.getString("recType"));
            }else{
                recomTextLayout.setVisibility(View.GONE);
            }
            // extra_margin is a percent taken off lst_price, and the original price is shown
            // struck through. Example: lst_price 200, extra_margin 10, fixed_cost 5 shows 205
            // struck and 185 as the price.
            if (currentSelectedVariant.hasField("extra_margin") && currentSelectedVariant.getDouble("extra_margin") > 0) {
                beforeDiscountPrice.setVisibility(View.VISIBLE);
                beforeDiscountPrice.setPaintFlags(beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(currentSelectedVariant.getDouble("lst_price") + fixed_cost, 2).doubleValue());
                double margin=currentSelectedVariant.getDouble("lst_price") - (currentSelectedVariant.getDouble("lst_price") * currentSelectedVariant.getDouble("extra_margin") / 100);
                templatePrice.setText(MainActivity.currency_symbol + " " +MathHelper.round(margin+fixed_cost,2).doubleValue());
            } else {
                beforeDiscountPrice.setVisibility(View.GONE);
                templatePrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(currentSelectedVariant.getDouble("lst_price")+fixed_cost,2).doubleValue());
            }

            variantName.setAdapter(new ArrayAdapter<>(mContext,
                    R.layout.spinner_item_newui, variantObjs));
           // Previous retailer stock is shown only for positive stock_qty; otherwise it shows 0.
           if (feature_retailer_stock) {
                if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                    previousValue.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                } else {
                    previousValue.setText("Prev : " + 0);
                }
            }else {
               prevValueLayout.setVisibility(View.GONE);
            }
            // Available quantity is converted into the default UOM and rounded down. Example:
            // avail_qty 25 with factor_inv 12 shows "2 <uom>".
            double avail_qty=currentSelectedVariant.getDouble("avail_qty");
            String uom_name=currentSelectedVariant.getString("default_uom_name");
            double factor_inv=currentSelectedVariant.getFloat("factor_inv");
            String display_str=MathHelper.roundDown(avail_qty/factor_inv)+" "+uom_name;
            // The converted text is shown only when avail_qty is positive; zero or a missing field
            // shows "0".
            if (currentSelectedVariant.hasField("avail_qty") && currentSelectedVariant.getInt("avail_qty") > 0) {
                currentStockValue.setText(""+display_str);
            } else {
                currentStockValue.setText("0");
            }
            // discount percentage of the list price against the MRP
            double default_discount;
            if (displayMRP) {
                if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    MRP.setVisibility(View.VISIBLE);
                    MRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2).toString());
                    // Default discount is the list price's percent below MRP, and t_mrp is
                    // preferred over mrp. Example: MRP 100 and lst_price 80 give 20.
                    default_discount = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("t_mrp");
                } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    MRP.setVisibility(View.VISIBLE);
                    MRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2).toString());
                    default_discount = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("mrp");
                } else {
                    discountLayout.setVisibility(View.GONE);
                    MRP.setVisibility(View.GONE);
                    default_discount=0;
                }
            } else {
                discountLayout.setVisibility(View.GONE);
                MRP.setVisibility(View.GONE);
                default_discount=0;
            }
            if(sprMargin) {
                marginLayout.setVisibility(View.VISIBLE);
            } else {
                marginLayout.setVisibility(View.GONE);
            }
            // These two blocks run last, so discountLayout shows when either discount feature is
            // on. INVISIBLE keeps the row's space in the layout.
            if(feature_mrp_discount) {
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.INVISIBLE);
            }
            if(feature_price_discount || feature_mrp_discount) {
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.INVISIBLE);
            }
            final EditText discount=discountVal;
            discountVal.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }
                        @Override
                        public void afterTextChanged(Editable editable) {
                            // A lone "." is skipped so a decimal can be typed without being stored
                            // or parsed.
                            if(!discount.getText().toString().equalsIgnoreCase(".")) {
                                // The raw text is stored on the row before any range check.
                                currentSelectedVariant.put("mrp_discount", discount.getText().toString());
                                Double input_discount=0.0;
                                if (!discount.getText().toString().equalsIgnoreCase("")) {
                                    try {
                                        if(feature_mrp_discount) {
                                            // Clamping calls setText, which runs this watcher
                                            // again with the clamped value. The return stops the
                                            // old value from being applied.
                                            if (Double.parseDouble(discount.getText().toString()) < 0) {
                                                discount.setText("0");
                                                return;
                                            }else if (Double.parseDouble(discount.getText().toString()) > 100) {
                                                discount.setText("100");
                                                return;
                                            }else {
                                                input_discount = Double.parseDouble(discount.getText().toString());
                                            }
                                        }else if(feature_price_discount) {
                                            if (Double.parseDouble(discount.getText().toString()) < 0) {
                                                discount.setText("0");
                                                return;
                                            }else if (Double.parseDouble(discount.getText().toString()) > currentSelectedVariant.getDouble("lst_price")) {
                                                discount.setText(""+currentSelectedVariant.getDouble("lst_price"));
                                                return;
                                            }else {
                                                input_discount = Double.parseDouble(discount.getText().toString());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                                        discount.setText("0");
                                        return;
                                    }
                                }
                                // If neither discount feature is on, input_discount stays 0 here.
                                mrp_discount=input_discount;
                                if (currentSelectedVariant.hasField("sale_val")) {
                                    // Rewriting the sale text fires saleTextWatcher, which records
                                    // the sale entry again with the new discount.
                                    normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                                }
                            }
                        }
                    }
            );
            final EditText margin=marginVal;
            marginVal.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }
                        @Override
                        public void afterTextChanged(Editable editable) {
                                // Margin is a percent limited to 0 to 100. Text that is not a
                                // number, including a lone ".", is reset to 0 with a toast.
                                currentSelectedVariant.put("spr_margin", marginVal.getText().toString());
                                Double input_margin=0.0;

                                if (!margin.getText().toString().equalsIgnoreCase("")) {
                                    try {
                                            if (Double.parseDouble(margin.getText().toString()) < 0) {
                                                margin.setText("0");
                                                return;
                                            }else if (Double.parseDouble(margin.getText().toString()) > 100) {
                                                margin.setText("100");
                                                return;
                                            }else {
                                                input_margin = Double.parseDouble(margin.getText().toString());
                                            }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Invalid Margin", Toast.LENGTH_SHORT).show();
                                        margin.setText("0");
                                        return;
                                    }
                                }
                                spr_margin=input_margin;
                                // As with the discount, rewriting the sale text re-records the
                                // entry with the new margin.
                                if (currentSelectedVariant.hasField("sale_val")) {
                                    normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                                }
                        }
                    }
            );
            // For a new order, the discount prefill order is the static value, then the row's
            // mrp_discount, then its discount, then the MRP-derived default. Editing or reordering
            // skips the static value. Each setText fires the watcher above, so the prefilled value
            // is also stored on the row.
            if(!order_edit_mode && !bundle.containsKey("reorder")) {
                if (mrp_discount > 0) {
                    discount.setText("" + MathHelper.roundConfig(mrp_discount + ""));
                } else if (currentSelectedVariant.hasField("mrp_discount")) {
                    discount.setText("" + MathHelper.roundConfig(currentSelectedVariant.getString("mrp_discount") + ""));
                }else if (currentSelectedVariant.hasField("discount")) {
                    discount.setText("" + MathHelper.roundConfig( currentSelectedVariant.getString("discount") + ""));
                }
                else {
                    discount.setText("" + MathHelper.roundConfig(default_discount + ""));
                }
                if (sprMargin) {
                    if (currentSelectedVariant.hasField("spr_margin")) {
                        margin.setText("" + MathHelper.roundConfig(currentSelectedVariant.getString("spr_margin") + ""));
                    } else if(spr_margin>0){
                    margin.setText("" + MathHelper.roundConfig(spr_margin + ""));
                   }
                }
            }else{
                if (currentSelectedVariant.hasField("mrp_discount")) {
                    discount.setText("" + MathHelper.roundConfig(currentSelectedVariant.getString("mrp_discount") + ""));
                }else if (currentSelectedVariant.hasField("discount")) {
                    discount.setText("" + MathHelper.roundConfig( currentSelectedVariant.getString("discount") + ""));
                }
                else {
                    discount.setText("" + MathHelper.roundConfig(default_discount + ""));
                }
                if (sprMargin) {
                    if (currentSelectedVariant.hasField("spr_margin")) {
                        margin.setText("" + MathHelper.roundConfig(currentSelectedVariant.getString("spr_margin") + ""));
                    } else if(spr_margin>0){
                        margin.setText("" + MathHelper.roundConfig(spr_margin + ""));
                    }
                }
            }

            // Prefilled quantities fire the sale and stock watchers, so existing entries are
            // recorded again with the discount already set above.
            if (currentSelectedVariant.hasField("sale_val") && currentSelectedVariant.getInt("sale_val") > 0) {
                normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
            }
            if (currentSelectedVariant.hasField("stock_val") && currentSelectedVariant.getInt("stock_val") > 0) {
                normalStockValue.setText(currentSelectedVariant.getString("stock_val"));
            }

            if(feature_secondary_suggested_order) {
                if (currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0) {
                    // Suggested quantities are held in base units and shown divided by factor_inv.
                    // Example: sugg 24 with factor_inv 12 shows 2. sugg takes priority over
                    // qty_recommended.
                    mbqValueText.setText("" + MathHelper.roundFloat((float)(currentSelectedVariant.getDouble("sugg") / currentSelectedVariant.getDouble("factor_inv"))));
                }else if(currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0) {
                    mbqValueText.setText("" + MathHelper.roundFloat((float)(currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                }else{
                    mbqValueText.setText("0");
                }
            }else if (feature_product_suggestion) {
                if(currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended")>0) {
                    mbqValueText.setText("" + MathHelper.roundFloat((float)(currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                }else {
                    mbqValueText.setText("0");
                }
            }else {
                mbqValueText.setText("0");
            }

            // The field name is spelled as the row stores it.
            if (currentSelectedVariant.hasField("schemesAvalilable") && currentSelectedVariant.getInt("schemesAvalilable") > 0) {
                showschemeTV.setVisibility(View.VISIBLE);
                schemeLayout.setVisibility(View.VISIBLE);
                showschemeTV.setText(currentSelectedVariant.getInt("schemesAvalilable")+ " schemes Available.");
                showschemeTV.setOnClickListener(new View.OnClickListener() {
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
                showschemeTV.setVisibility(View.GONE);
                schemeLayout.setVisibility(View.GONE);
            }
        }
        // Built over the full list even when it is empty; the filter listeners swap in their own
        // adapters later.
        variantGridAdapter = new VariantGridAdapter(getActivity(),variants,popupView);
        variantList.setAdapter(variantGridAdapter);
        RecyclerView.LayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(mContext);
        variantList.setLayoutManager(layoutManager);
        variantList.setHasFixedSize(false);
        variantList.setNestedScrollingEnabled(false);
        variantGridAdapter.notifyDataSetChanged();
        variantGridAdapter.setData(variants);
        variantName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 indexes variants directly, which relies on the one-label-per-variant order
                // built above. Comparing ids means reselecting the same item leaves
                // previousSelectedVariant unchanged.
                if (!currentSelectedVariant.get("id").equals(variants.get(arg2).get("id"))) {
                    previousSelectedVariant = currentSelectedVariant;
                    currentSelectedVariant = variants.get(arg2);
                    variantGridAdapter.updateSelectedItem();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        final TextView variant_popup_total_text = variant_popup_total;

        TextWatcher saleTextWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int val;
                    // Empty text leaves the entry untouched. Text that is not a number, such as
                    // "-", is caught and ignored.
                    if(!s.toString().equalsIgnoreCase("")){
                        val= Integer.parseInt(s.toString());
                        if (val >= 0) {
                            makeSaleEntry(currentSelectedVariant,val,null);
                        }else{
                            normalSaleValue.setText("0");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The grid row and the popup total are refreshed even when parsing failed.
                variantGridAdapter.updateSelectedItem();
                updateVariantTotal(variants, variant_popup_total_text);
            }

        };
        TextWatcher stockTextWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the sale watcher, stock is recorded in onTextChanged, and negative values
                // are passed through as typed.
                try {
                    int val;
                    if(!s.toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(s.toString());
                        makeStockEntry(currentSelectedVariant,val);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                variantGridAdapter.notifyDataSetChanged();
            }

        };
        normalSaleValue.addTextChangedListener(saleTextWatcher);
        normalStockValue.addTextChangedListener(stockTextWatcher);
        increment_product_sale_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty field counts as 0, so the first tap gives 1. A negative value is
                    // reset to 0.
                    int val = normalSaleValue.getText().toString().equalsIgnoreCase("") ? 0: Integer.parseInt(normalSaleValue.getText().toString());
                    if (val >= 0) {
                        val = val + 1;
                    } else {
                        val = 0;
                    }
                    normalSaleValue.setText("" + val);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decrement_product_sale_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int val = normalSaleValue.getText().toString().equalsIgnoreCase("") ? 0:Integer.parseInt(normalSaleValue.getText().toString());
                    // Sale quantity never goes below 0.
                    if (val > 0) {
                        val = val - 1;
                    } else {
                        val = 0;
                    }
                    normalSaleValue.setText("" + val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        increment_product_stock_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int val = normalStockValue.getText().toString().equalsIgnoreCase("") ? 0:Integer.parseInt(normalStockValue.getText().toString());
                    if (val >= 0) {
                        val = val + 1;
                        // Setting the text fires stockTextWatcher, which records the new value as
                        // well.
                        normalStockValue.setText("" + val);
                    }
                    makeStockEntry(currentSelectedVariant,val);
                    variantGridAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decrement_product_stock_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int val = normalStockValue.getText().toString().equalsIgnoreCase("") ? 0 :Integer.parseInt(normalStockValue.getText().toString());
                    if (val > 0) {
                        val = val - 1;
                        normalStockValue.setText("" + val);
                    }
                    // At 0 the field is not rewritten, so this call is what records the zero.
                    makeStockEntry(currentSelectedVariant,val);
                    variantGridAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Touching outside closes the popup, which runs the dismiss listener below.
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        confirmOrder.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Cleared before dismissing so the cart or refreshed page can open a new popup.
                popupShown=false;
                variantListPopup.dismiss();
                // proceed decides whether confirming opens the cart or refreshes the current page.
                if (proceed) {
                    try {
                        DisplayCart(mContext,comment);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    try {
                        RefreshPageData();
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                onDismissAction =null;
            }
        });
        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown=false;
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onDismissAction =null;
            }
        });
        AppScope scope=new AppScope(mContext);
        final MainActivity main=scope.main();
        // Posted so the popup is shown after the current UI work, anchored to the drawer layout's
        // window.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

	private void RefreshFullPage(int territory_id, int distributor_id) {
		try {

			if (distributor_id != 0) {
				DistributorDB ddb = new DistributorDB(mContext);
				OEDataRow distributor = ddb.select(distributor_id);
				// distributorData is assigned even when the lookup returns null.
				distributorData = distributor;

				if (distributor != null) {
					distributorSelect.setText(distributor.getString("name"));
				} else {
					distributorSelect.setText("Distributor Not Set");
				}
			} else {
				distributorSelect.setText("Distributor Not Set");
			}

			// The cart is rebuilt for the new territory and distributor, so a change of
			// distributor starts from a fresh cart object.
			cart = POCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, territory_id,
										   distributor_id, pricelist_id, bundle, unscheduled_visit, "M");

			RefreshPage();
			updateCartDisplay();
		} catch (Exception o_O) {
			o_O.printStackTrace();
		}
	}

	/**
	 * Adds, updates or removes a cart line. A qty of 0 or less removes the line, or zeroes it in
	 * edit mode, together with its FOC rows. Scheme rewards are then recomputed for normal items.
	 */
	public void AddItemtoCart(String type, OEDataRow product, Float price, int uoMid, int qty, Float discount,
							  int schemeid, int replace_quantity, int foc_status, int reasonId, String reasonDesc,
							  float scheme_discount) {
		int distributorId = 0;
		if (product.hasField("distributor_id")) {
			if (product.getInt("distributor_id") > 0) {
				distributorId = product.getInt("distributor_id");
			}
		}
		boolean isSample = type.equalsIgnoreCase("sample");
		if (!type.equalsIgnoreCase("sample") && !type
				.equalsIgnoreCase("normal") && !type.equalsIgnoreCase("return") && !type.equalsIgnoreCase("damaged")) {
			type = "normal";
		}

		// The lookup runs after unknown types are turned into "normal", so they match normal cart
		// rows.
		OEDataRow itemInCart = productInCart(type, product.getInt("id"), uoMid, price, distributorId, schemeid);
		if (type.equalsIgnoreCase("normal")) {
			if (bundle != null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode") != null && bundle
					.getString("payment_mode").toLowerCase().contains("credit") && feature_secondary_product_credit_days) {
				if (cart.productCreditDays == null) {
					if (product.hasField("credit_days")) {
						cart.productCreditDays = product.getInt("credit_days");
					} else {
						cart.productCreditDays = 0;
					}

				}
				int credit_days = (product.hasField("credit_days")) ? product.getInt("credit_days") : 0;
				// The first normal product added on a credit payment mode fixes
				// cart.productCreditDays. Later products with a different value are rejected and
				// their entered qty is reset to 0. For example, with 30-day items in the cart,
				// adding a 45-day item with qty 2 shows the alert and leaves the cart unchanged.
				if (qty > 0 && credit_days != cart.productCreditDays) {
					product.put("sale_val", 0);
					if (lastItem != null) {
						//reset last selected item qty
						lastItem.setText("0");
					}
					BaseFragment.ShowAlertDialog(mContext, "Can not add this product.", "The credit days do not match with other " +
							"products in cart. \n \n You can" + " add only products with credit days of : " + cart.productCreditDays);
					return;
				}
			}
		}
		if (qty > 0) {
			if (itemInCart == null) {
				cart.AddProduct(product, price, uoMid, qty, isSample, foc_status, distributor_id, type, discount, schemeid, reasonId, reasonDesc,
								scheme_discount);
			} else {
				// With replace_quantity set, qty is stored as given. Otherwise returns are stored
				// as negative quantities.
				if (replace_quantity > 0) {
					itemInCart.put("product_uom_qty", qty);
				} else {
					//returns are stored with negative qty
					if (type.equalsIgnoreCase("return")) {
						qty = 0 - qty;
					}
					itemInCart.put("product_uom_qty", qty);
				}

				if (discount > 0) {
					itemInCart.put("discount", discount);
				}
				// The MRP discount wins over the price discount. Either one overwrites the
				// discount set just above.
				if (feature_mrp_discount && mrp_discount > 0) {
					itemInCart.put("discount", mrp_discount);
					//set mrp
					itemInCart.put("price_unit", product.hasField("t_mrp") && product.getDouble("t_mrp") > 0 ? product
							.getDouble("t_mrp") : product.getDouble("mrp"));
				} else if (feature_price_discount && mrp_discount > 0) {
					double uomValue = 1;
					try {
						// If the variant has no usable "Unit Measure", uomValue stays 1.
						if (currentSelectedVariant.hasField("attribute_json")) {
							JSONObject attructs = currentSelectedVariant.getJSON("attribute_json");
							if (attructs != null && attructs.has("Unit Measure")) {
								uomValue = attructs.getDouble("Unit Measure");
							}
						}
					} catch (Exception o_O) {
						o_O.printStackTrace();
					}
					// Turns a flat per-unit amount into a percentage of lst_price, scaled by the
					// variant's "Unit Measure". For example, mrp_discount 2, Unit Measure 5 and
					// lst_price 50 give 2 * 5 * 100 / 50 = 20.
					itemInCart.put("discount", (mrp_discount * uomValue * 100) / product.getDouble("lst_price"));
					itemInCart.put("price_unit", product.getDouble("lst_price"));
				}
				if (sprMargin && spr_margin > 0) {
					itemInCart.put("spr_margin", spr_margin);
				}
				itemInCart.put("scheme_discount", scheme_discount);
				itemInCart.put("scheme_id", schemeid);
				itemInCart.put("reason_id", reasonId);
			}
		} else {
			//Qty <= 0 and product in cart => remove it
			if (itemInCart != null) {
				int index;
				// In edit mode rows are kept with qty 0 instead of being removed.
				if (order_edit_mode) {
					cart.editmode = true;
					//reset qty to 0
					index = cart.cartItemList.indexOf(itemInCart);
					cart.cartItemList.get(index).put("product_uom_qty", 0);
				} else {
					//simply remove from cart
					cart.cartItemList.remove(itemInCart);
					if (cart.cartItemList.size() == 0) {
						// Clearing the credit days once the cart is empty lets the next product
						// set them again. Edit mode never reaches this, because rows there are
						// kept at qty 0.
						cart.productCreditDays = null;
					}
				}
				//continue foc cleaning only if parent product removed
				//like if there was cart of (p FOC_p)(Qty 1) and (p)(Qty 0) - then remove FOC_p from cart
				if (!itemInCart.getBoolean("foc")) {
					for (OEDataRow pInCart : new ArrayList<>(cart.cartItemList)) {
						if (pInCart.getBoolean("foc") && Objects
								.equals(pInCart.getInt("foc_product_id"), itemInCart.getInt("product_id"))) {
							//remove this product from basket.
							if (order_edit_mode) {
								index = cart.cartItemList.indexOf(pInCart);
								cart.cartItemList.get(index).put("product_uom_qty", 0);
							} else {
								cart.cartItemList.remove(pInCart);
							}
						}
					}
				}
			}
		}
		if (schemeid > 0 && type.equalsIgnoreCase("normal")) {

			try {
				OEDataRow scheme = (new SaleSchemeDB(mContext)).select(schemeid);
				if (qty >= scheme.getInt("qps_uom_qty")) {
					// Integer division counts whole qualifying blocks. For example, qps_uom_qty 10
					// and qty 25 give 2, so a promo_uom_qty of 3 puts 6 on the FOC row.
					int eligibleTimes = qty / scheme.getInt("qps_uom_qty");
					int promo_qty = scheme.getInt("promo_uom_qty");
					if (scheme.getString("reward_type").equalsIgnoreCase("product")) {
						//update quantity of the promo product in cart
						if (!product.getBoolean("foc")) {
							for (OEDataRow prodInCart : cart.cartItemList) {
								if (prodInCart.getBoolean("foc") && Objects
										.equals(prodInCart.getInt("foc_product_id"), product.getInt("id"))) {
									int promo_total_qty = promo_qty * eligibleTimes;
									int indx = cart.cartItemList.indexOf(prodInCart);
									cart.cartItemList.get(indx).put("product_uom_qty", promo_total_qty);
								}
							}
						}
					} else if (scheme.getString("reward_type").equalsIgnoreCase("discount")) {
						if (eligibleTimes > 0) {
							// The discount reward is a margin percentage of the line value. For
							// example, price_unit 20, qty 5 and margin 10 give 100 * 0.10 = 10.
							float disc = ((product.getFloat("price_unit") * qty) * (scheme.getFloat("margin") / 100));
							int indx = cart.cartItemList.indexOf(product);
							cart.cartItemList.get(indx).put("discount", disc);
						} else {
							int indx = cart.cartItemList.indexOf(product);
							cart.cartItemList.get(indx).put("discount", 0);
						}
					} else if (scheme.getString("reward_type").equalsIgnoreCase("amount")) {//Amount
						if (eligibleTimes > 0) {
							int indx = cart.cartItemList.indexOf(product);
							// The amount reward is a fixed amount for each qualifying block. For
							// example, 2 blocks at reward_amount 15 give a discount of 30.
							cart.cartItemList.get(indx).put("discount", (eligibleTimes * scheme.getFloat("reward_amount")));
						} else {
							int indx = cart.cartItemList.indexOf(product);
							cart.cartItemList.get(indx).put("discount", 0);
						}
					}
				} else {
					if (scheme.hasField("reward_type") && scheme.getString("reward_type").equals("product")) {
						for (OEDataRow prodInCart : new ArrayList<>(cart.cartItemList)) {
							if (prodInCart.getBoolean("foc") && prodInCart.hasField("scheme_id") && prodInCart
									.getInt("scheme_id").equals(schemeid) && prodInCart.getInt("product_id")
									.equals(scheme.getM2ORecord("promo_product_id").getID())) {
								//remove this product from basket or update qty to 0 in edit mode
								if (order_edit_mode) {
									int indx = cart.cartItemList.indexOf(prodInCart);
									cart.cartItemList.get(indx).put("product_uom_qty", 0);
								} else {
									//remove scheme from parent product in cart
									for (OEDataRow parentInCart : cart.cartItemList) {
										if (parentInCart.hasField("scheme_id") && parentInCart.getInt("scheme_id")
												.equals(schemeid) && parentInCart.getInt("product_id")
												.equals(prodInCart.getInt("product_id"))) {
											int indx1 = cart.cartItemList.indexOf(parentInCart);
											cart.cartItemList.get(indx1).put("scheme_id", 0);
											cart.cartItemList.get(indx1).put("discount", 0);
										}
									}
									cart.cartItemList.remove(prodInCart);
								}
							}
						}
					} else {
						for (OEDataRow prodInCart : cart.cartItemList) {
							if (prodInCart.hasField("scheme_id") && prodInCart.getInt("scheme_id")
									.equals(schemeid) && prodInCart.getInt("product_id")
									.equals(scheme.getM2ORecord("qps_product_id").getID())) {
								//clear the scheme from the qualifying product
								int indx = cart.cartItemList.indexOf(prodInCart);
								cart.cartItemList.get(indx).put("scheme_id", 0);
								cart.cartItemList.get(indx).put("discount", 0);
							}
						}
					}
				}
			} catch (Exception o_O) {
				o_O.printStackTrace();
			}
		}
		// bundle must be non-null here. During a reorder the display refresh is skipped.
		if (!bundle.containsKey("reorder")) {
			updateCartDisplay();
		}
	}

	public OEDataRow productInCart(OEDataRow product) {
		int uoM = 0;
		int distributorId = 0;
		int schemeId = 0;

		if (product.hasField("uom_id")) {
			uoM = product.getM2ORecord("uom_id").getID();
		}

		if (product.hasField("distributor_id")) {
			distributorId = product.getInt("distributor_id");
		}

		if (product.hasField("scheme_id")) {
			schemeId = product.getInt("scheme_id");
		}

		return productInCart("normal", product.getInt("id"), uoM, product.getFloat("lst_price"), distributorId, scheme_id);
	}

	/**
	 * Returns the first cart row with the same type, product and UoM. Price is compared, after
	 * rounding, only when neither the MRP nor the price discount feature is on and the type is not
	 * damaged. Distributor must match only if the cart row carries a distributor_id. Returns null
	 * when nothing matches.
	 */
	private OEDataRow productInCart(String purchase_type, int productId, int uoM, float price, int distributorId,
									int schemeId) {
		// The loop variable shadows the cart field, so inside the loop cart is a single cart row,
		// not the POCartObject.
		for (OEDataRow cart : cart.cartItemList) {
			//price is only compared when no mrp/price discount is active; distributor always has to match
			if (cart.hasField("type") && cart.getString("type").equalsIgnoreCase(purchase_type) && cart
					.getInt("product_id").equals(productId) && cart.getInt("product_uom").equals(uoM) && (
						feature_mrp_discount || feature_price_discount || purchase_type.equalsIgnoreCase("damaged") || MathHelper
								.roundFloat(cart.getFloat("reference_price"))
								.equals(MathHelper.roundFloat(price))) && (!cart.hasField("distributor_id") || cart
								.getInt("distributor_id").equals(distributorId))) {
				return cart;
			}
		}
		return null;
	}

	/**
	 * ComputeTotal must run before TotalAmount or the item counts are read. The three states are
	 * items in the cart, stock entries only, or empty.
	 */
	private void updateCartDisplay() {
		if (cart != null) {
			cart.ComputeTotal();
			if (cart.cartItemList.size() > 0) {
				cartTotal.setText(MainActivity.currency_symbol + " " + MathHelper.round(cart.TotalAmount, 2));
				cartItems.setText(cart.cartItemList.size() + " items");
				cartItems.setVisibility(View.VISIBLE);

				setGreencallStatus();

			} else if (cart.stockItemList.size() > 0) {
				cartTotal.setText("Update Stocks");
			} else {
				cartTotal.setText("Cart empty");
				cartItems.setText("");
				cartItems.setVisibility(View.GONE);

				cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorWhite));
				cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
				cartItems.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
			}
		}
	}

	private void setGreencallStatus() {
		if (cart.check_greencall) {
			if (cartImage != null && cartTotal != null && cartItems != null) {


				// The cart turns green only when both the total reaches retailer_abv and the item
				// count reaches retailer_als. For example, abv 1000 with a total of 1200 gives
				// -200, which counts as met. Each text view turns green or yellow on its own.
				int greentotal = MathHelper.round(cart.retailer_abv - cart.TotalAmount, 2).intValue();
				int greenSKU = MathHelper.roundUP(cart.retailer_als - cart.TotalItemCount + "");

				if (greentotal <= 0 && greenSKU <= 0) {

					cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorGreen));
					cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
					cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));

				} else {

					cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorYellow));

					if (greenSKU <= 0) {
						cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
					} else {
						cartItems.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
					}

					if (greentotal <= 0) {
						cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
					} else {
						cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
					}

				}
			}
		}
	}

	/**
	 * Returns "" when stock is sufficient, when stock restriction is off, or for returns.
	 * Otherwise it returns a message for the user.
	 */
	public String PerformStockCheck(String purchaseType, int qty, OEDataRow product, int selectedUoM) {
		try {
			if (feature_stock_restrict && !purchaseType.equalsIgnoreCase("return")) {
				String message = "";
				//Calculate stock qty in cart
				float cartItemQty = 0;
				ProductUomDB uomDB = new ProductUomDB(getActivity());
				// Sums, in base UoM through factor_inv, the other non-return lines of this
				// product. The line with the same UoM and type is skipped because the new qty
				// replaces it. For example, 2 boxes with factor_inv 12 count as 24.
				for (OEDataRow cartItem : cart.cartItemList) {
					if (product.getInt("id").equals(cartItem.getInt("product_id")) && !cartItem.getString("type")
							.equalsIgnoreCase("return")) {
						if (cartItem.getInt("product_uom") != product.getM2ORecord("uom_id")
								.getID() || !cartItem.getString("type").equalsIgnoreCase(purchaseType)) {

							if (cartItem.getInt("product_uom") != 0 && (cartItem.getInt("product_uom") != product
									.getM2ORecord("uom_id").getID())) {
								OEDataRow uom = uomDB.select(cartItem.getInt("product_uom"));
								cartItemQty = cartItemQty + cartItem.getInt("product_uom_qty") * uom
										.getFloat("factor_inv");//get qty in base uom
							} else {
								OEDataRow uom = uomDB.select(product.getM2ORecord("uom_id").getID());
								cartItemQty = cartItemQty + cartItem.getInt("product_uom_qty") * uom
										.getFloat("factor_inv");//get qty in base uom
							}
						}
					}
				}
				if (selectedUoM != 0 && selectedUoM != product.getM2ORecord("uom_id").getID()) {
					OEDataRow uom = uomDB.select(selectedUoM);
					// The requested qty is converted to base UoM before comparing with avail_qty.
					// The message converts avail_qty back into the selected UoM.
					if (qty * uom.getFloat("factor_inv") + cartItemQty > product.getInt("avail_qty")) {
						message = "Available stock of " + product.getString("name") + " is " + (Math.round(product
								.getInt("avail_qty") / uom.getFloat("factor_inv"))) + " " + uom.getString(
								"name") + " only";
					}
				} else if (qty * product.getFloat("factor_inv") + cartItemQty > product.getInt("avail_qty")) {
					message = "Available stock of " + product.getString("name") + " is only " + (Math.round(
							product.getInt("avail_qty") / product.getFloat("factor_inv"))) + " " + product
							.getString("default_uom_name");
				}
				return message;
			}
		} catch (Exception o_O) {
			o_O.printStackTrace();
			return "Failed to add product to cart!!!";
		}
		return "";
	}

	public void DisplayCart(Context context, String comments) throws Exception {
		cart.comments = comments;
		// The search layout is hidden before the popup is shown.
		if (IsSearchVisible() != View.GONE) {
			try {
				hideOffScreenSearchLayout();
			} catch (Exception o_O) {
				o_O.printStackTrace();
			}
		}
		POCartPopup popup = POCartPopup.getInstance(context);
		// Closing the cart popup reloads the page data.
		popup.setCartDismissAction(new Callable<String>() {
			@Override
			public String call() throws Exception {
				RefreshPageData();
				return null;
			}
		});
		popup.show();
	}

	public void ShowChangeDistributorPopup() {
		List<OEDataRow> cmbList = new ArrayList<>();
		PopupWindow popWindow;
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.distributor_selector_popup, null);
		final Spinner spn_distributor = (Spinner) customView.findViewById(R.id.spn_distributor);
		popWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		try {
			String query;
			String joinquery = "";
			if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
				// With business groups on, only suppliers linked to this retailer through the
				// user's groups are offered. If there are none, a warning is shown and the popup
				// is not opened.
				List<OEDataRow> supplrel = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);
				List<Integer> supplierids = new ArrayList<>();
				List<Integer> assignedids = OEUser.current(mContext).getBusinessGroupList();
				//use assigned ids to get supplier
				for (OEDataRow distri : supplrel) {
					if (distri.hasField("bg_id") && (assignedids.contains(distri.getInt("bg_id")) && distri
							.hasField("supplier_id") && !supplierids.contains(distri.getInt("supplier_id")))) {
						supplierids.add(distri.getInt("supplier_id"));
					}
				}
				if (supplierids.size() > 0) {
					// The brackets are stripped from the list text. For example, [3, 7] becomes
					// "3, 7" for the IN clause.
					joinquery = " and tp.distributor_id in (" + supplierids.toString().replace("[", "").replace("]", "") + ") ";
				} else {
					new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText(
							"Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
					return;
				}
			}
			// One row per distributor and territory pair within the user's territories. The column
			// order is what the cursor reads below.
			query = "select t.name,d.name,tp.distributor_id,tp.territory_id  from territory_product tp  left join " +
					"res_territory t on tp.territory_id = t.id " + "left join res_distributor d on " +
					"tp.distributor_id = d.id where tp.territory_id IN ( " + (new ResTerritoryDB(
					mContext)).getMyTerritoryIDs().toString().replace("[", "").replace("]", "") + " ) " + joinquery + " group by tp" +
					".distributor_id,tp.territory_id";
			Cursor cursor = new DistributorDB(mContext).RawQuery(query);
			if (cursor.moveToFirst()) {
				do {
					OEDataRow row = new OEDataRow();
					row.put("territory_name", cursor.getString(0));
					row.put("distributor_name", cursor.getString(1));
					row.put("distributor_id", cursor.getInt(2));
					row.put("territory_id", cursor.getInt(3));
					//add for use in spinner
					row.put("title", "D - " + cursor.getString(1));
					row.put("details", "T - " + cursor.getString(0));
					cmbList.add(row);
				}
				while (cursor.moveToNext());
			} else {
				// No pairs found means a warning and no popup.
				new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText(
						"Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
				return;
			}
		} catch (Exception o_O) {
			o_O.printStackTrace();
		}
		spn_distributor.setAdapter(new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, cmbList));
		Button btn_select_distributor = (Button) customView.findViewById(R.id.btn_add_distributor_to_report);
		btn_select_distributor.setText("SELECT");
		btn_select_distributor.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View btnview) {
				try {
					OEDataRow selectedval = (OEDataRow) spn_distributor.getSelectedItem();
					// The selection replaces both ids before the page is rebuilt.
					distributor_id = selectedval.getInt("distributor_id");
					territory_id = selectedval.getInt("territory_id");
					RefreshFullPage(territory_id, distributor_id);
				} catch (Exception o_O) {
					Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
				}
				popWindow.dismiss();
			}
		});
		Button btn_select_distributorCancel = (Button) customView.findViewById(R.id.btn_add_distributor_to_report_cancel);
		btn_select_distributorCancel.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View btn_select_distributor) {
				popWindow.dismiss();
			}
		});
		popWindow.setOutsideTouchable(true);
		popWindow.setFocusable(true);
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
                /*clear the background dimming*/
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});
		final MainActivity main = new AppScope(getActivity()).main();
        /*dim background*/
		main.mainframe.getForeground().setAlpha(220);
		// Posting delays showAtLocation until the drawer layout can take a popup.
		main.mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
	}

    private void showMSSasList(List<OEDataRow> cartlist, String type) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.mbq_prods_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout container = (LinearLayout) popupView.findViewById(R.id.itemsView);
        ImageView cancel = (ImageView)popupView.findViewById(R.id.closePopUp);
        Button  cancelButton = (Button)popupView.findViewById(R.id.proceedButton);


        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
                // Proceeding past the warnings continues to the cart screen with the current
                // comment.
                POComboProductSelector.this.DisplayCart(mContext, comment);
            }
        });


        container.removeAllViews();
        int p=0;
        boolean showButton = true;

        for(OEDataRow record:cartlist)
        {
            p++;
            LinearLayout listItemView = (LinearLayout) layoutInflater.inflate(R.layout.mbq_list_item_view, null);
            LinearLayout parentRow = (LinearLayout)listItemView.findViewById(R.id.rowLayout);
            TextView productname = (TextView)listItemView.findViewById(R.id.productName);
            TextView warningtext = (TextView)listItemView.findViewById(R.id.mbqWarningText);
            productname.setText(record.getString("name"));
            String quantity;
            if(type.equalsIgnoreCase("mss")) {
                warningtext.setText(record.getString("sugg"));
                if(record.hasField("mbqReason")){
                    if(record.getString("mbqReason").equalsIgnoreCase("error")){
                        quantity = record.getString("sugg");
                        warningtext.setText("Invalid quantity in Cart. Suggested quantity is "+quantity);

                        warningtext.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        // An error or missing row hides the proceed button for the whole list, so
                        // the user can only close the popup and fix the cart.
                        showButton = false;
                    }else if(record.getString("mbqReason").equalsIgnoreCase("warning")){
                        quantity = record.getString("sugg");
                        warningtext.setText("Quantity not sufficient. Suggested quantity is "+quantity+", Quantity in cart is "+(record.getInt("sale_val")+record.getInt("stock_val")));

                        warningtext.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    }else if(record.getString("mbqReason").equalsIgnoreCase("missing")){
                        quantity = record.getString("sugg");
                        warningtext.setText("Product not in Cart. Suggested quantity is "+quantity);

                        warningtext.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        showButton = false;
                    }
                }
            }else if(type.equalsIgnoreCase("schemes")){
                warningtext.setText("Scheme not availed.");

                warningtext.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showButton = true;
            }else if(type.equalsIgnoreCase("recommendation")){

                warningtext.setText("Product recommendation not met.");

                warningtext.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showButton= true;
            }
            // The count starts at 1 before this test, so odd rows are white and even rows get the
            // tinted background.
            if(p%2==0){
                parentRow.setBackgroundColor(Color.parseColor("#FAFCFF"));
            }else{
                parentRow.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            container.addView(listItemView);
        }
        if(showButton) {
            cancelButton.setVisibility( View.VISIBLE);
        }else {
            cancelButton.setVisibility( View.GONE);
        }
        popupWindow.setFocusable(true);

        // The main frame is dimmed while a popup is up; every close path and the dismiss listener
        // set the alpha back to 0.
        scope.main().mainframe.getForeground().setAlpha(220);

        // show the popup window
        scope.main().mDrawerLayout.post(new Runnable() {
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

    private void showStockDetailsPopup() {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.stock_details_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        Button updateStock = (Button) popupView.findViewById(R.id.updateStock);
        Button cancelButton = (Button) popupView.findViewById(R.id.cancel);
        TextView stockTovalue = (TextView) popupView.findViewById(R.id.stocksToUpdate);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        String stocksToShow = "";
        // Each queued stock product is listed as name(count), separated by a blank line.
        for(OEDataRow product : cart.stockItemList){
            stocksToShow = stocksToShow+(product.getString("name")+"("+product.getString("stock_val")+")"+"\n\n");
        }
        stockTovalue.setText(stocksToShow);


        updateStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = true;
                for(OEDataRow product : cart.stockItemList) {
                    // Each product is written on its own; a failing row sets the failure flag but
                    // the loop still tries the rest, and rows already written stay written.
                    try {
                        OEValues vals = new OEValues();
                        vals.put("retailer_id", cart.retailerObject.getInt("id"));
                        vals.put("product_id", product.getInt("id"));
                        // Stored stock is the counted shelf stock plus the quantity being sold
                        // now, e.g. stock_val 4 and sale_val 6 record 10.
                        vals.put("quantity", product.getInt("stock_val")+product.getInt("sale_val"));
                        vals.put("stock_date", OEDate.getDate());
                        vals.put("uom_id", Integer.parseInt(product.getM2ORecord("uom_id").getValue()));
                        OEDataRow activity = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext, cart.retailerObject.getInt("id"), cart.beatplanid, cart.beatscheduleid, false, unscheduled_visit));
                        // With no matching beat activity row the stock entry is linked to activity
                        // 0.
                        vals.put("activity_id", activity != null && activity.hasField("id") ? activity.getInt("id") : 0);
                        new RetailerProductStockDB(mContext).create(vals);
                    } catch (Exception e) {
                        success = false;
                        e.printStackTrace();
                    }
                }
                // Only a fully successful run closes the popup, drops the custom back handler and
                // leaves this screen; any failure keeps the popup open for another try.
                if (success) {
                    popupWindow.dismiss();
                    scope.main().setOnBackPressed(null, null);
                    scope.main().getSupportFragmentManager().popBackStack();
                    Toast.makeText(mContext, "Stocks updated successfully.", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(mContext, "Stocks update Failed.", Toast.LENGTH_SHORT).show();

            }
        });

        ImageView cancel = (ImageView) popupView.findViewById(R.id.closePopUp);
        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        scope.main().mainframe.getForeground().setAlpha(220);

        // show the popup window
        scope.main().mDrawerLayout.post(new Runnable() {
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

    public void updateReward(OEDataRow product, int rewardvalue) {
        // The reward is set only when the product already has a sale entry; the cart display is
        // refreshed either way.
        OEDataRow saleEntry = productInCart(product);
        if (saleEntry != null) {
            saleEntry.put("reward", rewardvalue);
            saleEntry.put("reward_scheme_id", product.getString("reward_id"));
        }
        updateCartDisplay();
    }

    private boolean makeSampleEntry(OEDataRow product, int sampleQty) {
        int uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        float price = product.getFloat("lst_price");
        if (sampleQty > 0) {
            // The stock check uses the currently selected unit, while the cart entry below uses
            // the product's default unit.
            String stockCheck = PerformStockCheck("sample", sampleQty, product, current_selected_uom_id);
            if (!stockCheck.isEmpty()) {
                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockCheck);
                return false;
            }
            product.put("sample_val", sampleQty);
            AddItemtoCart("sample", product, price, uom_id, sampleQty, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        } else {
            product.put("sample_val", 0);
            AddItemtoCart("sample", product, price, uom_id, 0, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        }
        return true;
    }

    private boolean makeRewardEntry(OEDataRow product, int rewardQty) {
        // A claim needs a sale; sale_val is compared as text, so only an exact "0" blocks it. On
        // refusal the input is reset to 0 and the pending field type cleared.
        if (product.getString("sale_val").equalsIgnoreCase("0")) {
            Toast.makeText(mContext, "Cannot Place Claim with out Order", Toast.LENGTH_SHORT).show();
            lastItem.setText("0");
            lastItemType = "";
            return false;
        } else {
            product.put("reward_val", rewardQty);
            updateReward(product, rewardQty);
            return true;
        }
    }

    /**
     * Returns are added without any stock check and always report success.
     */
    private boolean makeReturnEntry(OEDataRow product, int qty) {

        float price = product.getFloat("lst_price");
        int uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        AddItemtoCart("return", product, price, uom_id, qty, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        product.put("return_val", qty);
        return true;
    }

    private boolean makeStockEntry(OEDataRow product, int qty) {
        product.put("stock_val", qty);
        // The list check keeps a product from being queued twice when its stock is edited again;
        // the value is still updated above.
        if (!cart.stockItemList.contains(product)) {
            cart.stockItemList.add(product);
            updateCartDisplay();
        }
        // Suggest a sale for the remainder up to the suggested quantity when no sale was entered yet
        if (!feature_disable_auto_sale && feature_secondary_suggested_order && ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext) && product.hasField("sugg") && product.getInt("sugg") > 0) {
            if (qty <= product.getInt("sugg")) {
                int diff = product.getInt("sugg") - qty;
                if (diff > 0 && product.hasField("sale_val") && product.getInt("sale_val") == 0) {
                    // The row view is written only when it is this product's own row.
                    boolean ownRow = lastSelectedLayout != null && lastSelectedRow == product;
                    makeSaleEntry(product, diff, ownRow ? lastSelectedLayout.mbqWarningText : null);
                    if (ownRow)
                        lastSelectedLayout.saleValue.setText("" + diff);
                }
            }
        }
        return true;
    }

    private boolean makeReplaceEntry(OEDataRow product, int replaceQty) {

        int uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        float price = product.getFloat("lst_price");
        if (replaceQty > 0) {
            String stockCheck = PerformStockCheck("damaged", replaceQty, product, current_selected_uom_id);
            if (!stockCheck.isEmpty()) {
                // On a failed check the stored value and the input box go back to the last
                // accepted quantity.
                product.put("replace_val", product.getInt("replace_val"));
                lastItem.setText("" + product.getInt("replace_val"));
                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockCheck);
                return false;
            }
            product.put("replace_val", replaceQty);
            AddItemtoCart("damaged", product, price, uom_id, replaceQty, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        } else {
            product.put("replace_val", 0);
            AddItemtoCart("damaged", product, price, uom_id, 0, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        }
        lastItemType = "";
        return true;
    }

    /**
     * Applies one quantity entry for a product row. It returns false only when the entry is
     * rejected and reset. dataRow's sale_val tracks the accepted quantity.
     */
    private boolean makeSaleEntry(OEDataRow dataRow, int qty, TextView tv) {
        // scheme_id is reset on every call, so a scheme chosen for the previous entry never
        // carries over.
        this.scheme_id = 0;
        int uom_id = Integer.parseInt(dataRow.getM2ORecord("uom_id").getValue());
        float value = dataRow.getFloat("lst_price");
        this.current_selected_uom_id = Integer.parseInt(dataRow.getM2ORecord("uom_id").getValue());

        Float discount = 0f;
        if (qty > 0) {
            //checking is mbq
            if (!ModulesConfig.IsInstalled("feature_variants_grid", mContext) && feature_secondary_suggested_order &&
                    dataRow.hasField("sugg")) {

                // Accept only when stock plus ordered qty falls within [lmax, umax]. For example,
                // stock 4 plus qty 3 gives 7, which is rejected when lmax is 10. A rejected entry
                // is reset to zero, its old scheme's free line is dropped, and false is returned.
                if (!(((qty + dataRow.getInt("stock_val") >= dataRow.getInt("lmax"))) && ((dataRow.getInt("stock_val") + qty) <= dataRow.getInt("umax")))) {
                    if (lastItem != null)
                        lastItem.setText("0");
                    dataRow.put("sale_val", 0);
                if (dataRow.hasField("old_scheme_id") && cart.CheckSchemeUsed(dataRow.getInt("old_scheme_id"))) {
                    if(cart.CheckFreeItemAdded(dataRow.getInt("old_scheme_id")))
                    {
                    cart.cartItemList.remove(cart.freeItemInCart);
                    }

                }
                    if (dataRow.hasField("scheme_id"))
                        AddItemtoCart("normal", dataRow, value, current_selected_uom_id, 0, discount, dataRow.getInt("scheme_id"), 0, foc_product_id, 0, dataRow.getString("default_uom_name"), 0f);
                    else
                        AddItemtoCart("normal", dataRow, value, current_selected_uom_id, 0, discount, 0, 0, foc_product_id, 0, dataRow.getString("default_uom_name"), 0f);


                    BaseFragment.ShowAlertDialog(mContext, "MBQ Warning", "Kindly place a valid " + LabelConfigModel.SecondaryNewOrder + " quantity");
                    return false;
                } else if (tv != null && ((dataRow.getInt("stock_val").intValue() + qty) < dataRow.getInt("lmin").intValue() || (dataRow.getInt("stock_val").intValue() + qty) > dataRow.getInt("umin").intValue()))
                    tv.setVisibility(View.VISIBLE);
                else if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            //stock check
            String stockCheckResult = PerformStockCheck("normal", qty, dataRow, current_selected_uom_id);
            // PerformStockCheck returns an empty string when stock is sufficient, and a message
            // otherwise. On failure the edit text is restored from the stored sale_val.
            if (!stockCheckResult.isEmpty()) {
                dataRow.put("sale_val", dataRow.getDouble("sale_val"));
                lastItem.setText("" + dataRow.getInt("sale_val"));

                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockCheckResult);
                return false;
            } else {
                // With more than one scheme, the first mapped scheme in list order whose
                // qps_uom_qty the qty reaches wins. If none matches, scheme_id stays 0 and no
                // scheme is applied.
                if(dataRow.hasField("schemesAvalilable") && dataRow.getInt("schemesAvalilable") > 1){
                    if(mappedSchemes.containsKey(dataRow.getString("id"))){
                            for(OEDataRow dr:mappedSchemes.get(dataRow.getString("id"))){
                                if(qty >= dr.getInt("qps_uom_qty")){
                                    this.scheme_id = dr.getInt("scheme_id");
                                    break;
                                }
                            }
                    }
                }
                else if (dataRow.hasField("retailer_scheme_id") )
                    this.scheme_id = dataRow.getInt("retailer_scheme_id");
                 else if (dataRow.hasField("schemeid") )
                    this.scheme_id = dataRow.getInt("schemeid");
                else if (dataRow.hasField("territory_scheme_id")  )
                    this.scheme_id = dataRow.getInt("territory_scheme_id");
            }


            //checking scheme
            if (this.scheme_id > 0) {
                try{
                    // Before applying the new scheme, the previous scheme's free line is cleared.
                    // freeItemInCart is read right after CheckFreeItemAdded for the same scheme,
                    // so keep those calls together and in this order.
                    if (dataRow.hasField("old_scheme_id") && cart.CheckSchemeUsed(dataRow.getInt("old_scheme_id")))
                    {
                        if(cart.CheckFreeItemAdded(dataRow.getInt("old_scheme_id"))){
                            // In order edit mode the free line is kept with quantity 0 instead of
                            // being removed. If it is not in the list, indexOf gives -1, get
                            // throws, and the outer catch handles it.
                            if(!order_edit_mode)
                                cart.cartItemList.remove(cart.freeItemInCart);
                            else
                            {
                                cart.cartItemList.get(cart.cartItemList.indexOf(cart.freeItemInCart)).put("product_uom_qty", 0);
                            }
                        }
                    }

                    OEDataRow dr = new SaleSchemeDB(this.mContext).select(this.scheme_id);
                    if (dr != null) {
                        if (dr.hasField("qps_uom_id")) {
                            // A scheme that defines qps_uom_id applies only when the entry uses
                            // that same unit.
                            if (!(dr.getM2ORecord("qps_uom_id").getID() == current_selected_uom_id)) {
                                Toast.makeText(getActivity(), "Unit of Measure mismatch", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }



                        if (dr.hasField("qps_uom_qty")) {
                            if (dr.getInt("qps_uom_qty") <= 0) {
                                Toast.makeText(getActivity(), "QPS scheme qty config error, Contact support team.", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }

                                if (qty >= dr.getInt("qps_uom_qty")) {

                                    if (dr.hasField("reward_type") && dr.getString("reward_type").equalsIgnoreCase("product") && dr.hasField("promo_uom_id") && dr.hasField("promo_uom_qty") && dr.hasField("promo_product_id")) {
                                        String err = "";
                                        //check reward product mapped to territory
                                        try{
                                           // A reward product is allowed only when it is mapped to
                                           // this seller's territory and distributor. A failing
                                           // lookup is reported as a config error.
                                           if(new TerritoryProductDB(mContext).selectRaw("product_id = "+dr.getM2ORecord("promo_product_id").getID()+" and territory_id = "+territory_id+" and distributor_id = "+distributor_id).size()<1)
                                           {
                                               err = "Scheme reward product not available in seller territory!!";
                                           }
                                        }
                                        catch (Exception ex){
                                            err = "Invalid scheme reward product config for Scheme!!";
                                        }
                                      if(!err.equalsIgnoreCase(""))
                                      {
                                          Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                                          return false;
                                      }
                                        else{
                                      OEDataRow op = new ProductsDB( mContext).select(dr.getM2ORecord("promo_product_id").getID());


                                      if(op != null)
                                      {
                                            // prefer the listed product row, fall back to the database row
                                            OEDataRow promo_product = op;
                                            // The row from mOriginalDataList is preferred so the
                                            // free line uses the same row object the list shows.
                                            // The database row is used only when no listed row has
                                            // the same id.
                                            for(OEDataRow pr: mOriginalDataList){
                                                if(pr.getInt("id").equals(op.getInt("id"))){
                                                    promo_product = pr;
                                                    break;
                                                }
                                            }

                                                    int offer_qty = (qty/dr.getInt("qps_uom_qty")) * dr.getInt("promo_uom_qty");
                                                    //add the ordered product to cart
                                                    AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, this.scheme_id, 0, 0, 0,  dataRow.getString("default_uom_name"), 0f);

                                                    //sample product add
                                                    dataRow.put("old_scheme_id",this.scheme_id);
                                                    String skuresult = PerformStockCheck("sample", offer_qty, promo_product, dr.getM2ORecord("promo_uom_id").getID());
                                                    String ErrVal = "";
                                                    if (skuresult.isEmpty()) {
                                                        AddItemtoCart("sample", promo_product, promo_product.getFloat("lst_price"), dr.getM2ORecord("promo_uom_id").getID(), offer_qty, discount, this.scheme_id, 0, dataRow.getInt("id"), 0, dataRow.getString("default_uom_name"), 0f);

                                                    } else {
                                                        ErrVal = "error";
                                                        //removing normal product from cart
                                                        OEDataRow selected = productInCart("normal", dataRow.getInt("id"), current_selected_uom_id, value, distributor_id, this.scheme_id);
                                                        cart.cartItemList.remove(selected);
                                                        BaseFragment.ShowAlertDialog(this.mContext, "Free item stock unavailable.", skuresult);


                                                    }

                                                    if (ErrVal.equalsIgnoreCase("error")) {
                                                        dataRow.put("sale_val",""+0);
                                                        lastItem.setText("0");
                                                        updateCartDisplay();
                                                        return true;
                                                    } else {
                                                        dataRow.put("sale_val", qty);
                                                        return true;
                                                    }
                                      }
                                      else
                                      {
                                          // This config error returns true, so the caller treats
                                          // the entry as accepted even though no line is added.
                                          Toast.makeText(mContext,"Invalid scheme reward product config, Contact support team !!",Toast.LENGTH_SHORT).show();
                                          return true;
                                      }


                                  }
                                    }
                                    // regular reward
                                    else {
                                        if (dr.hasField("reward_type") && dr.getString("reward_type").equalsIgnoreCase("discount") && dr.hasField("margin")) {

                                            // Discount reward scales with the line value. For
                                            // example, qty 10 at 50 with margin 5 gives 10 * 50 *
                                            // 5 / 100 = 25.
                                            float marginDiscount = qty * value * dr.getFloat("margin") / 100;

                                            AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, this.scheme_id, 0, 0, 0, dataRow.getString("default_uom_name"), marginDiscount);
                                            dataRow.put("sale_val", qty);

                                            return true;
                                        } else if (dr.hasField("reward_type") && dr.getString("reward_type").equalsIgnoreCase("amount") && dr.hasField("reward_amount")) {

                                            // Amount reward is a fixed reward_amount, whatever the
                                            // qty above the threshold.
                                            float rewardAmount = dr.getFloat("reward_amount");
                                            AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, this.scheme_id, 0, 0, 0, dataRow.getString("default_uom_name"), rewardAmount);
                                            dataRow.put("sale_val", qty);

                                            return true;
                                        } else {
                                            Toast.makeText(mContext, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            return true;
                                        }

                                    }
                                } else {

                                    // Below the threshold the line still carries the scheme id,
                                    // but it gets no reward.
                                    AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, this.scheme_id, 0, 0, 0, dataRow.getString("default_uom_name"), 0f);
                                    dataRow.put("sale_val", qty);

                                    return true;
                                }
                    }
                    else {
                        Toast.makeText(this.mContext , "Invalid scheme config, Contact support team !!", Toast.LENGTH_SHORT).show();
                        return true;

                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                   Toast.makeText(this.mContext , "Scheme config error, Contact support team !!", Toast.LENGTH_SHORT).show();
                }

            } else {

                // No scheme applies, so the free line of any earlier scheme is dropped before the
                // plain line is added.
                if (dataRow.hasField("old_scheme_id") && cart.CheckSchemeUsed(dataRow.getInt("old_scheme_id"))
                        && cart.CheckFreeItemAdded(dataRow.getInt("old_scheme_id"))) {
                    cart.cartItemList.remove(cart.freeItemInCart);
                }

                AddItemtoCart("normal", dataRow, value, current_selected_uom_id, qty, discount, 0, 0, 0, 0, dataRow.getString("default_uom_name"), 0f);
                dataRow.put("sale_val", qty);
            }
        } else {
            // Zero or negative qty keeps a zero-quantity cart entry instead of skipping the
            // product. It keeps the row's scheme_id if it has one and drops that scheme's free
            // line.
            dataRow.put("sale_val", 0);
            if (dataRow.hasField("old_scheme_id") && cart.CheckSchemeUsed(dataRow.getInt("old_scheme_id"))) {
                if (cart.CheckFreeItemAdded(dataRow.getInt("old_scheme_id"))) {
                    cart.cartItemList.remove(cart.freeItemInCart);
                }
            }
            if (dataRow.hasField("scheme_id"))
                AddItemtoCart("normal", dataRow, value, current_selected_uom_id, 0, discount, dataRow.getInt("scheme_id"), 0, foc_product_id, 0, dataRow.getString("default_uom_name"), 0f);
            else
                AddItemtoCart("normal", dataRow, value, current_selected_uom_id, 0, discount, 0, 0, foc_product_id, 0, dataRow.getString("default_uom_name"), 0f);
        }
        return true;
    }

   /**
    * Shows one line per cart entry with its name, a SALE, REPLACE or RETURN label (other types are
    * shown upper-cased) and qty * price_unit rounded to 2 places.
    */
   private void displayVariants(Context context, LinearLayout layout, List<OEDataRow> cList, String def_uom_name) {
        layout.removeAllViews();
        LinearLayout itemLayout;
        TextView code, type, qty, up;

        // Declaring text font style
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        for (OEDataRow oe : cList) {
            itemLayout = (LinearLayout) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.sku_lineitem, null);

            code = (TextView) itemLayout.findViewById(R.id.productsitem_code);
            code.setTypeface(tf);
            code.setText(oe.getString("name"));

            type = (TextView) itemLayout.findViewById(R.id.productsitem_type);
            type.setTypeface(tf);
            type.setText(oe.getString("type").toUpperCase());

            if (oe.getString("type").equalsIgnoreCase("normal")) {
                type.setText("SALE");
                type.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            } else if (oe.getString("type").equalsIgnoreCase("damaged")) {
                type.setText("REPLACE");
                type.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else if (oe.getString("type").equalsIgnoreCase("return")) {
                type.setText("RETURN");
                type.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            } else {
                type.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

            qty = (TextView) itemLayout.findViewById(R.id.productsitem_qty);
            qty.setTypeface(tf);
            // Any failure looking up the line's unit, including a missing product_uom, falls back
            // to def_uom_name.
            try {
                ProductUomDB pudb = new ProductUomDB(context);
                OEDataRow uomRow = pudb.select(oe.getInt("product_uom"));
                qty.setText(oe.getInt("product_uom_qty") + " " + uomRow.getString("name"));
            } catch (Exception ex) {
                //fallback when product_uom field not set
                qty.setText(oe.getInt("product_uom_qty") + " " + def_uom_name);
                ex.printStackTrace();
            }
            up = (TextView) itemLayout.findViewById(R.id.productsitem_up);
            up.setTypeface(tf);
            up.setText(MainActivity.currency_symbol + " " + MathHelper.round(oe.getInt("product_uom_qty") * oe.getDouble("price_unit"), 2).toString());

            layout.addView(itemLayout);
        }

    }

    /**
     * Collapses the entries into one summary line per type, summing quantity and value.
     */
    private void displayVariantsDetailsOnly(Context context, LinearLayout layout, List<OEDataRow> cList, String def_uom_name) {
        layout.removeAllViews();
        LinearLayout itemLayout;
        TextView code, type, qty, up;

        // Declaring text font style
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        // Each line's value is rounded before it is added to its type's total. For example, 3 *
        // 10.5 and 2 * 4 give 31.5 + 8 = 39.5. Quantities are summed as-is, whatever each line's
        // product_uom.
        HashMap<String, OEDataRow> prodMap = new HashMap<>();
        for (OEDataRow oe : cList) {
            if (prodMap.containsKey(oe.getString("type"))) {
                OEDataRow rec = prodMap.get(oe.getString("type"));
                int qt = oe.getInt("product_uom_qty") + rec.getInt("product_uom_qty");
                double value = MathHelper.round("" + oe.getInt("product_uom_qty") * oe.getDouble("price_unit")).doubleValue() + rec.getDouble("value");
                rec.put("product_uom_qty", qt);
                rec.put("value", value);
                prodMap.put(oe.getString("type"), rec);
            } else {
                OEDataRow typeTotal = new OEDataRow();
                typeTotal.put("type", oe.getString("type"));
                typeTotal.put("product_uom_qty", oe.getInt("product_uom_qty"));
                typeTotal.put("value", MathHelper.round("" + oe.getInt("product_uom_qty") * oe.getDouble("price_unit")));
                prodMap.put(oe.getString("type"), typeTotal);

            }
        }

        // HashMap order is unspecified, so the order of the type lines can vary between calls.
        for (Map.Entry<String, OEDataRow> entry : prodMap.entrySet()) {
            itemLayout = (LinearLayout) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.sku_lineitem, null);

            OEDataRow oe = entry.getValue();

            code = (TextView) itemLayout.findViewById(R.id.productsitem_code);

            type = (TextView) itemLayout.findViewById(R.id.productsitem_type);
            // The type label goes into the code view, and the type view stays hidden.
            type.setVisibility(View.GONE);
            type.setTypeface(tf);
            type.setText(oe.getString("type").toUpperCase());

            if (oe.getString("type").equalsIgnoreCase("normal")) {
                code.setText("SALE");
                code.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            } else if (oe.getString("type").equalsIgnoreCase("damaged")) {
                code.setText("REPLACE");
                code.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else if (oe.getString("type").equalsIgnoreCase("return")) {
                code.setText("RETURN");
                code.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            } else {
                code.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

            qty = (TextView) itemLayout.findViewById(R.id.productsitem_qty);
            qty.setTypeface(tf);
            // Every summed quantity is labelled with def_uom_name.
            qty.setText(oe.getInt("product_uom_qty") + " " + def_uom_name);

            up = (TextView) itemLayout.findViewById(R.id.productsitem_up);
            up.setTypeface(tf);
            up.setText(MainActivity.currency_symbol + " " + MathHelper.round("" + oe.getDouble("value")));

            layout.addView(itemLayout);
        }

    }

    public void ShowRetailerStockPickerPopup(Context context, final OEDataRow row) throws Exception {
        // A null row only shows an alert and no popup.
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again");
        } else {
            final ProductUomDB productUomDB = new ProductUomDB(getActivity());
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.distributor_stock_picker, null);

            final PopupWindow popupWindow = new PopupWindow(customView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            TextView productName_TextView = (TextView) customView.findViewById(R.id.productname);
            productName_TextView.setText(row.getString("name") + " (" + row.getString("default_code") + ")");
            final TextView uomName_TextView = (TextView) customView.findViewById(R.id.productUom_textview);
            final TextView quantity = (TextView) customView.findViewById(R.id.quantity);
            TextView stock = (TextView) customView.findViewById(R.id.current_stock);
            Spinner uoms_spn = (Spinner) customView.findViewById(R.id.product_uom_spn);

            stock.setText(MathHelper.roundFloat(row.getFloat("stock_qty").floatValue()).toString());
            // The unit cannot be chosen; the count is always stored in the product's own uom_id.
            uoms_spn.setVisibility(View.GONE);
            final OEDataRow uom_data = productUomDB.select(row.getM2ORecord("uom_id").getID());

            uomName_TextView.setText(uom_data.getString("name"));
            uomName_TextView.setVisibility(View.VISIBLE);

            Button ok = (Button) customView.findViewById(R.id.okNumButton);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    try {
                        // Empty or non-numeric text throws here. The catch below turns any
                        // exception in this block, not just a bad number, into the same "Enter
                        // valid quantity" toast.
                        double qty = Double.valueOf(String.valueOf(quantity.getText()));
                        OEValues stockValues = new OEValues();
                        stockValues.put("retailer_id", retailer_id);
                        stockValues.put("product_id", row.getInt("id"));
                        stockValues.put("quantity", qty);
                        stockValues.put("stock_date", OEDate.getDate());
                        stockValues.put("uom_id", row.getM2ORecord("uom_id").getID());
                        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                        OEDataRow dataRow = beatOrdersDB.select(RetailerProductStockDB.getStockActivityMID(mContext, retailer_id, beatplanid, beatscheduleid, false, unscheduled_visit));
                        // activity_id is set only when a matching activity row is found; otherwise
                        // the record is saved without it.
                        if (dataRow != null && dataRow.hasField("id"))
                            stockValues.put("activity_id", dataRow.getInt("id"));
                        RetailerProductStockDB retailerProductStockDB = new RetailerProductStockDB(getActivity());
                        // The stock record is stored locally before the upload starts, so it stays
                        // saved even if the upload below fails.
                        retailerProductStockDB.create(stockValues);
                        // Updates the caller's row object in place so it shows the new count, unit
                        // and date without reloading from the database.
                        row.put("stock_qty", qty);
                        row.put("stock_uom", uom_data.getString("name"));
                        row.put("stock_date", stockValues.getString("stock_date"));
                        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();

                        // The upload runs as a background task. Any upload error is rethrown with
                        // a support message, and the second callable refreshes the page data.
                        BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Retailer Product Stock", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    RetailerProductStockService.uploadRetailerStockS(getActivity());
                                } catch (Exception e) {
                                    throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() {
                                RefreshPageData();
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "Enter valid quantity", Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button cancel = (Button) customView.findViewById(R.id.cancelNumButton);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            // A focusable popup lets the quantity field take keyboard input.
            popupWindow.setFocusable(true);
            // Dims the main frame behind the popup. Every close path sets alpha back to 0.
            new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
            // Posting defers showAtLocation until the drawer layout's pending work has run, since
            // the popup needs an attached window to show on.
            scope.main().mDrawerLayout.post(new Runnable() {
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
    }

    /**
     * Product Selection PopUp Window
     */
    public void ShowItemPickerPopup(Context ctx, final OEDataRow row) throws Exception {

        // The guard stops a second popup from opening while one is showing. It is cleared only in
        // the dismiss listener and on the missing-unit early return below, so any new early return
        // must also reset it.
        if (pickershown) return;

        // These fields outlive a single popup, so every per-item value is reset here before the
        // new row is shown.
        current_selected_uom_id = 0;

        type = "normal";
        defaultSet = false;
        pickershown = true;
        scheme_id = 0;
        foc_product_id = 0;
        replacement_reason_id = 0;
        discount = 0;
        discount_percent = 0;
        unit_discount_value = 0;

        LayoutInflater popupinflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = popupinflater.inflate(R.layout.product_pick, null);

        // The popup fills the screen; the main frame behind it is dimmed separately below.
        popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        productTitleTextView = (TextView) view.findViewById(R.id.product_name);
        // The title shows as "name (default_code)".
        productTitleTextView.setText(row.getString("name") + " (" + row.getString("default_code") + ")");
        totalTextView = (TextView) view.findViewById(R.id.product_price);
        product_discount = (TextView) view.findViewById(R.id.product_discount);
        unitpriceTextView = (EditText) view.findViewById(R.id.unit_price);
        unit_price_dicount = (ImageView) view.findViewById(R.id.edit_unit_price);
        qtypicker = (EditText) view.findViewById(R.id.quantity_picker);
        increaseQuantity = (ImageButton) view.findViewById(R.id.increase_quantiy_button);
        totalPriceLayout = (LinearLayout) view.findViewById(R.id.totalPriceLayout);
        decreaseQuantity = (ImageButton) view.findViewById(R.id.decrease_quantity_button);
        final CircularImageView product_image = (CircularImageView) view.findViewById(R.id.productimage);
        spn_scheme = (Spinner) view.findViewById(R.id.spn_scheme);
        layoutScheme = (LinearLayout) view.findViewById(R.id.layoutScheme);

        TextView product_pricelist = (TextView) view.findViewById(R.id.product_pricelist);
        TextView lmax = (TextView) view.findViewById(R.id.lmaxValue);
        TextView lmin = (TextView) view.findViewById(R.id.lminValue);
        TextView mbq = (TextView) view.findViewById(R.id.mbqValue);
        TextView umin = (TextView) view.findViewById(R.id.uminValue);
        TextView umax = (TextView) view.findViewById(R.id.umaxValue);
        LinearLayout mbqlyt = (LinearLayout) view.findViewById(R.id.mbqGraphLayout);
        TextView product_mrp = (TextView) view.findViewById(R.id.product_mrp);
        TextView product_margin = (TextView) view.findViewById(R.id.product_margin);

        sampleParentText = (TextView) view.findViewById(R.id.sampleParentText);

        LinearLayout uom_lyt = (LinearLayout) view.findViewById(R.id.uom_lyt);

        //show pricelist name, old price and margin when a pricelist is selected
        if (pricelist_row != null && pricelist_row.hasField("name")) {
            if (row.hasField("pricelist_name")) {
                product_pricelist.setVisibility(View.VISIBLE);
                product_pricelist.setText(row.getString("pricelist_name"));
            }

            if (row.hasField("old_lst_price")) {
                product_mrp.setVisibility(View.VISIBLE);
                product_mrp.setText("PTR : " + MathHelper.round(row.getDouble("old_lst_price"), 2));
            }

            if (row.hasField("percent_price")) {
                product_margin.setVisibility(View.VISIBLE);
                product_margin.setText("Margin : " + MathHelper.round(row.getDouble("percent_price"), 2) + "%");
            }
        }

        if (row.hasField("image")) {

            Bitmap img = Base64Helper.getBitmapImage(getContext(), row.getString("image"));
            if (img != null) product_image.setImageBitmap(img);

        } else {

            // With no cached image, the product is fetched from the server in the background. The
            // second callable then reads it back from the local table and stores it on the row, so
            // a reopened popup skips the download.
            BaseFragment.PerformBackGroundTask(getContext(), "Downloading image...", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ODomain domain = new ODomain();
                    domain.add("id", "=", (row.getInt("id")));
                    db(mContext).getOEInstance().LazyLoadFromServer(domain, null);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    OEDataRow prow = new ProductsDB(getActivity()).select(row.getInt("id"));
                    Bitmap img = Base64Helper.getBitmapImage(getContext(), prow.getString("image"));
                    if (img != null) {
                        product_image.setImageBitmap(img);
                        row.put("image", prow.getString("image"));
                    }
                    return null;
                }
            });
        }

        layout_price = (LinearLayout) view.findViewById(R.id.product_price_layout);
        layout_sample_parent = (LinearLayout) view.findViewById(R.id.sample_parent_layout);
        layoutReplace = (LinearLayout) view.findViewById(R.id.layoutReplace);

        LinearLayout order_mode_selector = (LinearLayout) view.findViewById(R.id.order_mode_selector);

        LinearLayout saleOptions = (LinearLayout) view.findViewById(R.id.saleOptions);

        mode_normal = (TextView) view.findViewById(R.id.order_mode_normal);
        mode_return = (TextView) view.findViewById(R.id.order_mode_return);
        mode_sample = (TextView) view.findViewById(R.id.order_mode_sample);
        mode_damaged = (TextView) view.findViewById(R.id.order_mode_damaged);

        qtypicker.setText("1");

        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            // The price used for totals is the list price less the extra margin percent. For
            // example, lst_price 200 with extra_margin 10 gives 180. unit_price below keeps the
            // undiscounted 200.
            finalUnitPrice = row.getFloat("lst_price") - (row.getFloat("lst_price") * row.getFloat("extra_margin") / 100);
        } else
            finalUnitPrice = row.getFloat("lst_price");


        // The suggested-order graph appears only when the feature is on and the row carries
        // "sugg".
        if (feature_secondary_suggested_order && row.hasField("sugg")) {
            mbqlyt.setVisibility(View.VISIBLE);
            lmax.setText(row.getString("lmax"));
            lmin.setText(row.getString("lmin"));
            mbq.setText(row.getString("sugg"));
            umax.setText(row.getString("umax"));
            umin.setText(row.getString("umin"));
        } else {
            mbqlyt.setVisibility(View.GONE);
        }

        unit_price = row.getFloat("lst_price");
        totalPriceLayout.setVisibility(View.VISIBLE);

        String uomquery = "";
        String[] uomargs = null;
        ProductUomDB db = new ProductUomDB(getActivity());

        //we use the default uom for product
        current_selected_uom_id = last_changed_uom_id = Integer.parseInt(row.getM2ORecord("uom_id").getValue());

        // Without an active master row for the default unit, the popup cannot build its unit list.
        // It alerts, releases the guard and returns without showing.
        List<OEDataRow> current = db.select("id = ? AND active = 'true' ", new String[]{current_selected_uom_id + ""});
        if (current.size() == 0) {
            aLog.error("Missing UOM Master for UOM : " + current_selected_uom_id);
            BaseFragment.ShowAlertDialog(ctx, "Oops...", "Missing UOM Data, kindly perform a master sync . . .");
            pickershown = false;
            return;
        }

        product_uom_row = current.get(0);

        // The default unit is left out of the query and appended last below, so it is listed once
        // and sits at the final index.
        uomquery = "category_id = ? and active = 'true' and hide_in_sales <> 'true' and id not in (" + current_selected_uom_id + ")";
        uomargs = new String[]{product_uom_row.getM2ORecord("category_id").getID() + ""};
        uom_spinner = (Spinner) view.findViewById(R.id.product_uom_spn);
        spinnerRows = new ProductUomDB(ctx).SelectSpinnerData("id", "name", uomquery, uomargs, null);
        ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, spinnerRows);


        // This row is added after the adapter is built on the same list, so the spinner sees it,
        // and setSelection(size - 1) picks the default unit.
        spinnerRows.add(new SpinnerObject(current_selected_uom_id, current.get(0).getString("name")));
        uom_spinner.setAdapter(dataAdapter);
        uom_spinner.setSelection(spinnerRows.size() - 1);

        if (row.hasField("extra_margin"))
            product_discount.setText(row.getDouble("extra_margin") + "%");
        else
            product_discount.setText("0%");


        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
            // Initial total uses the rounded-up quantity text, "1" at this point, times the
            // margin-adjusted price.
            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(MathHelper.roundUP(qtypicker.getText().toString()) * finalUnitPrice, 2));
        } else {
            Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
        }

        // Setting tag "code" marks the change as programmatic. The price watcher checks for a null
        // tag and then skips turning the text back into unit_price. The tag is cleared right
        // after.
        unitpriceTextView.setTag("code");
        unitpriceTextView.setText(MathHelper.round(unit_price, 2) + "");
        unitpriceTextView.setTag(null);

        /* Load Schemes for Specific Scheme Module Only*/

        layoutScheme.setVisibility(View.GONE);
        has_scheme = false;
        if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())) {

            List<OEDataRow> schemes = new ArrayList<>();

            // Index 0 is a placeholder with id 0, and scheme_id 0 means no scheme. The OK handler
            // applies scheme rules only when scheme_id is non-zero.
            OEDataRow row_non_scheme = new OEDataRow();
            row_non_scheme.put("id", 0);
            row_non_scheme.put("title", " No Scheme selected");
            row_non_scheme.put("details", " Click to select");

            schemes.add(row_non_scheme);
            try {
                // If fetching fails, only the placeholder remains and the scheme picker stays
                // hidden.
                List<OEDataRow> rows = new SaleSchemeDB(mContext).FetchSchemes(
                        row.getInt("id"), "S", "qps", territory_id,
                        false
                );

                for (OEDataRow scheme_row : rows) {
                    List<String> scheme_details = SaleSchemeDB.GenerateSchemeDetails(scheme_row);
                    OEDataRow scheme = new OEDataRow();
                    scheme.put("id", scheme_row.getInt("id"));
                    // GenerateSchemeDetails must return at least three entries. A shorter list
                    // throws, is caught below, and ends the loop with the schemes added so far.
                    scheme.put("title", scheme_details.get(0));
                    scheme.put("details", scheme_details.get(1) + " " + scheme_details.get(2));
                    schemes.add(scheme);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // More than one entry means at least one real scheme besides the placeholder.
            if (schemes.size() > 1) {
                has_scheme = true;
                layoutScheme.setVisibility(View.VISIBLE);
                OEDataRowSpinnerAdapter scheme_adapter = new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, schemes);
                spn_scheme.setAdapter(scheme_adapter);
                spn_scheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (spn_scheme.getSelectedItem() != null) {
                            OEDataRow row = (OEDataRow) spn_scheme.getSelectedItem();
                            scheme_id = row.getInt("id");
                        } else {
                            scheme_id = 0;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            } else has_scheme = false;
        }

        try {

            /* Configure Price Discount Dialog Box */

            unit_price_dicount.setVisibility(View.GONE);
            //Price Edit Feature Activated
            if (ModulesConfig.IsInstalled("feature_priceedit", getActivity())) {
                priceedit_enabled = true;
                unitpriceTextView.setEnabled(true);
            } else {
                unitpriceTextView.setEnabled(false);
                priceedit_enabled = false;
            }
            //getting margin values
            List<OEDataRow> pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id=" + pricelist_id + " AND product_id = " + row.getInt("id"));
            if (pricelistitems.size() > 0) {
                minValue = 0.0;
                maxValue = 0.0;

                if (pricelistitems.get(0).getDouble("price_min_margin") > 0.0)
                    minValue = pricelistitems.get(0).getDouble("price_min_margin");

                if (pricelistitems.get(0).getDouble("price_max_margin") > 0.0)
                    maxValue = pricelistitems.get(0).getDouble("price_max_margin");

                // The click handler reads the fields minValue and maxValue when clicked, not the
                // values at this point.
                if (minValue > 0 && maxValue > 0) {
                    unit_price_dicount.setVisibility(View.VISIBLE);
                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            ShowPriceDiscountPopup(minValue, maxValue, row);
                        }
                    });
                } else if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                    unit_price_dicount.setVisibility(View.VISIBLE);
                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            ShowPriceDiscountPopup(0.0, 100.0, row);
                        }
                    });
                }
            } else if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                unit_price_dicount.setVisibility(View.VISIBLE);
                unit_price_dicount.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        ShowPriceDiscountPopup(0.0, 100.0, row);
                    }
                });
            }

            /* Configure Order Modes */
            if (feature_quickcart) {
                mode_normal.setVisibility(View.GONE);
                uom_lyt.setVisibility(View.GONE);
            } else {
                mode_normal.setVisibility(View.VISIBLE);
                totalPriceLayout.setVisibility(View.VISIBLE);
                // A normal mode is available here, so defaultSet = true stops the blocks below
                // from switching to another mode.
                defaultSet = true;
            }

            boolean sample_enabled = false;
            if (ModulesConfig.IsInstalled("feature_sample", getActivity())) {
                mode_sample.setVisibility(View.VISIBLE);
                if (!defaultSet) {
                    // A positive saved sample quantity pre-fills the picker instead of 1.
                    if (row.getInt("sample_val") > 0)
                        qtypicker.setText(row.getString("sample_val"));

                    totalPriceLayout.setVisibility(View.GONE);

                    if (feature_quickcart) {
                        performSampleClick(view);
                    }
                }

                if (feature_sample_parent_link) {
                    final ModifiedSearchableSpinner spn_sale_parent = (ModifiedSearchableSpinner) view.findViewById(R.id.sample_parent_spinner);
                    List<OEDataRow> orders_list = cart.cartItemList;
                    // Sample lines link to a parent, offered only from cart lines that are not
                    // samples and have a non-zero quantity. With an empty cart the sample mode is
                    // hidden.
                    if (orders_list.size() > 0) {
                        List<SpinnerObject> parent_orders = new ArrayList<>();
                        for (OEDataRow order : orders_list) {
                            if (!order.getString("type").equalsIgnoreCase("sample") && order.getInt("product_uom_qty") != 0)
                                parent_orders.add(new SpinnerObject(order.getInt("product_id"), order.getString("name") + "(" + order.getString("default_code") + ")"));
                        }

                        ArrayAdapter<SpinnerObject> sampleDataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_newui, parent_orders);
                        spn_sale_parent.setAdapter(sampleDataAdapter);
                        spn_sale_parent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                SpinnerObject spinnerObject = (SpinnerObject) adapterView.getSelectedItem();
                                // The chosen parent's product id is stored in foc_product_id and
                                // passed to the cart with the sample line.
                                foc_product_id = (int) spinnerObject.getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    } else {
                        mode_sample.setVisibility(View.GONE);
                        defaultSet = false;
                    }
                }
                sample_enabled = true;
            } else {
                mode_sample.setVisibility(View.GONE);
                defaultSet = false;
            }

            boolean damage_enabled = false;
            boolean return_enabled = false;

            if (ModulesConfig.IsInstalled("feature_retailer_sale_options", mContext)) {
                // Return and replace come from exactly one retailer config row. Zero or several
                // rows hide both modes.
                if (retailerConfig.size() == 1) {
                    String saleoptions = retailerConfig.get(0).getString("allowed_actions");
                    if (saleoptions != null && saleoptions.length() > 0) {
                        // allowed_actions is matched by substring, so "return" and "replace" need
                        // only appear somewhere in the text.
                        if (saleoptions.contains("return")) {
                            return_enabled = true;

                            mode_return.setVisibility(View.VISIBLE);
                            if (!defaultSet) {
                                if (row.getInt("return_val") > 0)
                                    qtypicker.setText("" + row.getInt("return_val"));

                                if (feature_quickcart) {
                                    performReturnClick();
                                }
                                defaultSet = true;
                            }

                        } else {
                            mode_return.setVisibility(View.GONE);
                            return_enabled = false;
                        }

                        if (saleoptions.contains("replace")) {

                            damage_enabled = true;

                            mode_damaged.setVisibility(View.VISIBLE);
                            if (!defaultSet) {

                                totalPriceLayout.setVisibility(View.GONE);
                                if (feature_quickcart) {
                                    performDamageClick(view);
                                }
                                defaultSet = false;
                            }
                        } else {
                            mode_damaged.setVisibility(View.GONE);
                            damage_enabled = false;
                        }
                    } else {
                        mode_return.setVisibility(View.GONE);
                        mode_damaged.setVisibility(View.GONE);

                        return_enabled = false;
                        damage_enabled = false;
                    }
                } else {
                    mode_return.setVisibility(View.GONE);

                    mode_damaged.setVisibility(View.GONE);

                    return_enabled = false;
                    damage_enabled = false;
                }
            } else {
                // Without per-retailer options, return and damaged modes depend only on their own
                // feature flags.
                if (ModulesConfig.IsInstalled("feature_productreturn", getActivity())) {
                    return_enabled = true;
                    mode_return.setVisibility(View.VISIBLE);
                    if (!defaultSet) {
                        if (row.getInt("return_val") > 0)
                            qtypicker.setText("" + row.getInt("return_val"));

                        if (feature_quickcart) {
                            performReturnClick();
                        }
                        defaultSet = true;
                    }
                } else {
                    return_enabled = false;
                    mode_return.setVisibility(View.GONE);
                    defaultSet = false;
                }

                if (ModulesConfig.IsInstalled("feature_product_damaged", getActivity())) {
                    damage_enabled = true;
                    mode_damaged.setVisibility(View.VISIBLE);
                    if (!defaultSet) {
                        if (feature_quickcart) {
                            performDamageClick(view);
                        }
                        defaultSet = false;
                    }
                } else {
                    damage_enabled = false;
                    mode_damaged.setVisibility(View.GONE);
                    defaultSet = false;
                }
            }

            if (feature_quickcart) {
                // In quick cart with no alternate mode enabled, the selector has nothing to offer.
                // INVISIBLE keeps its space while the options row is removed.
                if (!return_enabled && !sample_enabled && !damage_enabled) {
                    order_mode_selector.setVisibility(View.INVISIBLE);
                    saleOptions.setVisibility(View.GONE);
                }
            }

            // When editing an order, only the mode matching the cart's order type stays visible.
            // Empty, "none", "null" and "sale" all count as a normal sale.
            if (order_edit_mode) {

                if (cart.order_type.equalsIgnoreCase("") || cart.order_type.equalsIgnoreCase("none") || cart.order_type.equalsIgnoreCase("null") || cart.order_type.equalsIgnoreCase("sale")) {
                    mode_normal.setVisibility(View.VISIBLE);
                    mode_sample.setVisibility(View.GONE);
                    mode_return.setVisibility(View.GONE);
                    mode_damaged.setVisibility(View.GONE);
                } else {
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
                }
            }

            unitpriceTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // A null tag means the user typed the price. Programmatic updates set tag
                    // "code" and only refresh the total below.
                    if (unitpriceTextView.getTag() == null) {
                        unitPriceChanged = true;
                        // Empty or unparsable text makes the price 0, which the OK handler rejects
                        // in normal mode for priced products.
                        Float unitPriceVal = 0f;

                        try {
                            if (!unitpriceTextView.getText().toString().equalsIgnoreCase(""))
                                unitPriceVal = Float.parseFloat(unitpriceTextView.getText().toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        unit_price = unitPriceVal;
                        // The extra margin is used as the discount only while no other discount is
                        // set.
                        if (discount == 0 && row.hasField("extra_margin"))
                            discount = row.getFloat("extra_margin");
                        // Example: a typed price of 150 with a 10 percent discount gives 150 × 0.9
                        // = 135 per unit.
                        finalUnitPrice = unit_price * (1 - discount / 100);

                    }

                    if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                        try {
                            // A non-integer quantity throws here and is caught, so the total keeps
                            // its previous text.
                            float val = Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice;
                            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(val, 2));
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
            });


            qtypicker.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {
                        if (!s.toString().equalsIgnoreCase("")) {
                            totalTextView.setText(MainActivity.currency_symbol + "" + MathHelper.round((Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice), 2).floatValue());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            mode_normal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    type = "normal";

                    // Choosing normal mode resets to the "No Scheme" placeholder, so a scheme must
                    // be picked again each time.
                    if (has_scheme) {
                        scheme_id = 0;
                        spn_scheme.setSelection(0);
                        layoutScheme.setVisibility(View.VISIBLE);
                    } else
                        layoutScheme.setVisibility(View.GONE);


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
                    layout_sample_parent.setVisibility(View.GONE);
                    layoutReplace.setVisibility(View.GONE);

                    totalPriceLayout.setVisibility(View.VISIBLE);

                    mode_damaged.setBackgroundResource(R.color.white);
                    mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
                    mode_damaged.setTypeface(null, Typeface.NORMAL);

                    // Re-selects the current unit in the spinner after switching back from another
                    // mode.
                    for (SpinnerObject spinnerObject : spinnerRows) {
                        if (spinnerObject.getId().equals(current_selected_uom_id)) {
                            uom_spinner.setSelection(spinnerRows.indexOf(spinnerObject));
                            break;
                        }
                    }

                }
            });


            mode_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.getInt("return_val") > 0)
                        qtypicker.setText("" + row.getInt("return_val"));

                    performReturnClick();
                    totalPriceLayout.setVisibility(View.VISIBLE);
                }
            });

            mode_damaged.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        totalPriceLayout.setVisibility(View.GONE);

                        performDamageClick(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mode_sample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    totalPriceLayout.setVisibility(View.GONE);

                    try {
                        if (row.getInt("sample_val") > 0)
                            qtypicker.setText("" + row.getString("sample_val"));

                        performSampleClick(view);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception ex) {
            aLog.error(ex.getMessage());
            ex.printStackTrace();
            order_mode_selector.setVisibility(View.INVISIBLE);
        }

        increaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String value;
                Integer tempvalue = 0;
                try {
                    // Unparsable text counts as 0, so the first press sets the quantity to 1.
                    tempvalue = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception ex) {
                }

                //check stock quantity
                if (tempvalue < 9999) {
                    int new_val = tempvalue + 1;

                    String stock = PerformStockCheck(type, new_val, row, current_selected_uom_id);

                    if (!stock.isEmpty()) {
                        BaseFragment.ShowAlertDialog(getActivity(),
                                "Product Stock", stock);
                        return;
                    }

                    value = String.valueOf(new_val);
                    qtypicker.setText(value);

                    String total = String.valueOf(MathHelper.roundFloat((tempvalue + 1) * finalUnitPrice));
                    try {
                        totalTextView.setText(MainActivity.currency_symbol + total);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        decreaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer tempvalue = 1;
                String value;

                try {
                    // Unparsable text throws here and is caught, leaving quantity and total
                    // unchanged.
                    tempvalue = Integer.parseInt("" + qtypicker.getText().toString());

                    // Quantity never goes below 1 through this button.
                    if (tempvalue > 1) {
                        tempvalue = tempvalue - 1;
                    }

                    value = String.valueOf(tempvalue);
                    qtypicker.setText("" + value);

                    String total = String.valueOf(MathHelper.roundFloat(tempvalue * finalUnitPrice));

                    totalTextView.setText(MainActivity.currency_symbol + total);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        uom_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {

                    SpinnerObject spinnerObject = (SpinnerObject) uom_spinner.getSelectedItem();
                    current_selected_uom_id = (int) spinnerObject.getId();

                    // No change of unit means no conversion. This also covers the callback from
                    // the initial selection of the default unit.
                    if (last_changed_uom_id == current_selected_uom_id) return;

                    old_unit_price = unit_price;
                    // A zero price needs no conversion. In that case last_changed_uom_id is not
                    // updated.
                    if (unit_price != 0.0) {
                        OEDataRow selected_uom_row = new ProductUomDB(getActivity()).select(current_selected_uom_id);
                        OEDataRow last_uom_row = new ProductUomDB(getActivity()).select(last_changed_uom_id);

                        // The price is converted through the factor_inv ratio of the two units.
                        // Example: 10 per unit with factor_inv 1 becomes 10 / 1 × 12 = 120 for a
                        // unit with factor_inv 12.
                        float baseUnitPrice = unitPriceChanged ? (Float.parseFloat("" + old_unit_price) / last_uom_row.getFloat("factor_inv")) : (unit_price / last_uom_row.getFloat("factor_inv"));
                        float baseFinalPrice = (finalUnitPrice / last_uom_row.getFloat("factor_inv"));
                        unit_price = baseUnitPrice * selected_uom_row.getFloat("factor_inv");
                        // The margin-adjusted price is scaled the same way, so the discount ratio
                        // is kept across units.
                        finalUnitPrice = baseFinalPrice * selected_uom_row.getFloat("factor_inv");
                        // Any per-unit discount added through the discount popup is dropped,
                        // because it was for the old unit.
                        unit_discount_value = 0;

                        unitpriceTextView.setTag("code");
                        unitpriceTextView.setText(MathHelper.round(unit_price, 2) + "");
                        unitpriceTextView.setTag(null);

                        //Keep the uom view index
                        uom_spinner.setId(current_selected_uom_id);
                        last_changed_uom_id = current_selected_uom_id;
                        // An empty quantity throws here after the prices have already been
                        // converted. The exception is caught and the total is left unchanged.
                        totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button okBtn = (Button) view.findViewById(R.id.okNumButton);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer quantity = 0;

                try {
                    // Unparsable quantity stays 0 and ends at the "Quantity Cannot Be Empty"
                    // message.
                    quantity = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Normal sales of a priced product need a positive unit price. Products whose list
                // price is 0 may go in at 0.
                if (row.getFloat("lst_price") != 0 && type.equalsIgnoreCase("normal") && unit_price <= 0) {
                    Toast.makeText(getActivity(), "Invalid price selected !!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (quantity > 0) {
                    try {

                        //check stock quantity
                        String stock = PerformStockCheck(type, quantity, row, current_selected_uom_id);
                        if (!stock.isEmpty()) {
                            BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stock);
                            return;
                        }

                        // Custom replacement requires both a replacement product and a reason.
                        // Each still at 0 stops the add.
                        if (type.equalsIgnoreCase("damaged") && ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {

                            if (foc_product_id == 0) {
                                Toast.makeText(ctx, "Kindly Select the Replacement Product", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (replacement_reason_id == 0) {
                                Toast.makeText(ctx, "Kindly Select the Replacement Reason", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0F, 0, 0, foc_product_id, replacement_reason_id, row.getString("default_uom_name"), 0);
                            popupWindow.dismiss();
                        } else if (scheme_id != 0 && type.equalsIgnoreCase("normal")) {

                            //checking if scheme already exists in cart !!!
                            try {

                                // A scheme may appear only once per cart.
                                if (cart.CheckSchemeUsed(scheme_id)) {
                                    Toast.makeText(getActivity(), "This scheme is already in use", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                OEDataRow r = new SaleSchemeDB(ctx).select(scheme_id);
                                if (r != null) {

                                    // The scheme applies only in its own unit of measure.
                                    if (r.hasField("qps_uom_id") && r.getM2ORecord("qps_uom_id").getID() != current_selected_uom_id) {
                                        Toast.makeText(getActivity(), "Unit of Measure mismatch", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // A positive qualifying quantity is required because it is the
                                    // divisor for the reward multiplier below.
                                    if (r.hasField("qps_uom_qty") && r.getInt("qps_uom_qty") <= 0) {
                                        Toast.makeText(getActivity(), "QPS scheme qty config error, Contact support team.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // Orders below the qualifying quantity get no reward and
                                    // nothing is added.
                                    if (quantity >= r.getInt("qps_uom_qty")) {

                                        if (r.hasField("reward_type") && r.getString("reward_type").equalsIgnoreCase("product") && r.hasField("promo_uom_id") && r.hasField("promo_uom_qty") && r.hasField("promo_product_id")) {

                                            String _err = "";
                                            try {
                                                // The reward product must be mapped to this
                                                // territory and distributor. A failed lookup counts
                                                // as a configuration error.
                                                List<OEDataRow> _tps = new TerritoryProductDB(ctx).selectRaw("product_id = " + r.getM2ORecord("promo_product_id").getID() + " and territory_id = " + territory_id + " and distributor_id = " + distributor_id);
                                                if (_tps.size() < 1) {
                                                    _err = "Scheme reward product not available in seller territory!!";
                                                }
                                            } catch (Exception e) {
                                                _err = "Invalid scheme reward product config for Scheme!!";
                                            }

                                            if (!_err.equalsIgnoreCase("")) {
                                                Toast.makeText(getActivity(), _err, Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            OEDataRow prow = new ProductsDB(ctx).select(r.getM2ORecord("promo_product_id").getID());
                                            if (prow != null) {
                                                // Rewards scale per whole qualifying block, and the
                                                // remainder is dropped. Example: qps_uom_qty 10,
                                                // quantity 25, promo_uom_qty 3 gives multiplier 2
                                                // and focqty 6.
                                                int multiplier = quantity / r.getInt("qps_uom_qty");
                                                int focuom = r.getM2ORecord("promo_uom_id").getID();
                                                int focqty = multiplier * r.getInt("promo_uom_qty");
                                                // The free product is added as a sample line in the
                                                // promo unit, carrying the scheme id and the
                                                // purchased product's id as its parent.
                                                AddItemtoCart("sample", prow, unit_price, focuom, focqty, 0F, scheme_id, 0, row.getInt("id"), 0, row.getString("default_uom_name"), 0);
                                                popupWindow.dismiss();
                                            } else {
                                                Toast.makeText(ctx, "Invalid scheme reward product config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            }

                                        } else if (r.hasField("reward_type") && r.getString("reward_type").equalsIgnoreCase("discount") && r.hasField("margin")) {

                                            // Discount is a percent of the line value. Example:
                                            // price 50 × quantity 10 × margin 5 / 100 = 25.
                                            float disc = (unit_price * quantity * r.getFloat("margin")) / 100;
                                            AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0F, scheme_id, 0, 0, 0, row.getString("default_uom_name"), disc);
                                            popupWindow.dismiss();

                                        } else if (r.hasField("reward_type") && r.getString("reward_type").equalsIgnoreCase("amount") && r.hasField("reward_amount")) {

                                            // An amount reward is a flat discount, whatever the
                                            // quantity.
                                            float disc = r.getFloat("reward_amount");
                                            AddItemtoCart(type, row, unit_price, current_selected_uom_id, quantity, 0F, scheme_id, 0, 0, 0, row.getString("default_uom_name"), disc);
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
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(ctx, "Scheme config error, Contact support team !!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Without a scheme, the stored per-unit discount is added back to the
                            // price, and the percent discount is passed separately.
                            AddItemtoCart(type, row, unit_price + unit_discount_value, current_selected_uom_id, quantity, discount_percent, 0, 0, foc_product_id, 0, row.getString("default_uom_name"), 0);

                            // The sale counter is recorded only in the default unit, so the list
                            // shows it in one unit. Return, sample and replace counters are stored
                            // whatever the unit.
                            if (type.equalsIgnoreCase("normal") && current_selected_uom_id == Integer.parseInt(row.getM2ORecord("uom_id").getValue()))
                                row.put("sale_val", quantity);

                            if (type.equalsIgnoreCase("return"))
                                row.put("return_val", quantity);
                            else if (type.equalsIgnoreCase("sample"))
                                row.put("sample_val", quantity);
                            else if (type.equalsIgnoreCase("damaged"))
                                row.put("replace_val", quantity);

                            popupWindow.dismiss();
                        }

                        // Redraws the search results so the updated counters show.
                        if (IsSearchVisible() != View.GONE) {
                            if (mSearcListView != null) {
                                mSearcListView.invalidateViews();
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //set cancel button
        Button cancel = (Button) view.findViewById(R.id.cancelNumButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // The scheme picker stays hidden after setup and appears again only when normal mode is
        // tapped and schemes exist.
        layoutScheme.setVisibility(View.GONE);

        // The bundle must be set before the popup opens. With allowOnlyReturn it forces return
        // mode and hides the other modes.
        if (bundle.getBoolean("allowOnlyReturn")) {
            if (lastItem != null) {
                lastItem.setFocusable(false);
                lastItem.setSelected(false);
            }
            performReturnClick();
            mode_normal.setVisibility(View.GONE);
            mode_damaged.setVisibility(View.GONE);
            mode_sample.setVisibility(View.GONE);
        }


        // A focusable popup lets its fields take keyboard input.
        popupWindow.setFocusable(true);
        // Dismissing clears the dim, releases the guard and refreshes the page, so all exit paths
        // go through dismiss().
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                pickershown = false;
                RefreshPageData();
            }
        });

        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);

        // The show is posted to the drawer layout and runs after the current work on the main
        // thread. The keyboard is hidden before the popup appears.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }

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
                            OEValues newFavorite = new OEValues();
                            newFavorite.put("product_id", p.getInt("id"));
                            newFavorite.put("is_primary_favorite", false);
                            newFavorite.put("is_secondary_favorite", true);
                            newFavorite.put("is_tertiary_favorite", false);
                            productsFavoriteDB.create(newFavorite);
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
        // Inflate the custom layout/view; a local, so the fragment's mView stays its root view
        View mView = inflater.inflate(R.layout.catalog_popup, null);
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

    /**
     * Switches the mode tabs to the damaged type. When the custom-replacement feature
     * is installed, the replacement product spinner is filled with the listed products,
     * the replacement row is shown and its reason spinner is seeded with the activity
     * types of action "Product Replacement".
     * @param v view holding the spinners
     */
    private void performDamageClick(final View v) throws Exception {

        // type is set before the views so any later read of the mode already sees "damaged".
        // scheme_id is cleared because schemes are hidden in this mode.
        type = "damaged";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        // The quantity is reset to 1 each time damaged mode is entered.
        qtypicker.setText("1");

        //replacement reasons logic.
        if (ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {

            ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) v.findViewById(R.id.sample_parent_spinner);


            // With an empty product list the spinner is not refilled, so it keeps whatever adapter
            // and listener it had before.
            if (mOriginalDataList.size() > 0) {

                List<SpinnerObject> spinnerRows=new ArrayList<>();

                // The blank entry with id 0 sits at index 0 and is the spinner's first selection,
                // so foc_product_id is 0 until the user picks a replacement product.
                spinnerRows.add(new SpinnerObject(0,""));

                for (OEDataRow row : mOriginalDataList) {
                    spinnerRows.add(new SpinnerObject(row.getInt("id"),
                            row.getString("name")+"("+row.getString("default_code")+")"));
                }


                sample_parent_spinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, spinnerRows));

                sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        SpinnerObject sp = (SpinnerObject) parentView.getSelectedItem();

                        foc_product_id = (int) sp.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

            }
        }

        mode_damaged.setBackgroundResource(R.color.android_green);
        mode_damaged.setTextColor(Color.parseColor("#fafafa"));
        mode_damaged.setTypeface(null, Typeface.BOLD);
        totalTextView.setTextColor(Color.parseColor("#EC5465"));

        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);

        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));


        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.NORMAL);
        sampleParentText.setText("Replacement Product");
        mode_sample.setTypeface(null, Typeface.NORMAL);

        layout_price.setVisibility(View.GONE);
        layout_sample_parent.setVisibility(View.GONE);

        // Both replacement rows are hidden first and shown again below only when the
        // custom-replacement feature is installed.
        layoutReplace.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {

            Spinner s = (Spinner) v.findViewById(R.id.spn_reason);

            List<SpinnerObject> spinnerRows = new ArrayList<>();
            spinnerRows.add(new SpinnerObject(0, ""));

            // If the reason query throws, the spinner still gets the placeholder list, so
            // replacement_reason_id can only become 0.
            try {

                String[] args = {"Product Replacement"};
                spinnerRows.addAll(new BeatActivityTypeDB(getActivity())
                        .SelectSpinnerData("id", "name", "action_type = ?", args, null));

            } catch (Exception e) {
                e.printStackTrace();
            }


            s.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, spinnerRows));

            // The loop breaks on its first pass, so it always selects index 0, the blank reason.
            // The list is never empty because the placeholder was added first.
            for (SpinnerObject d : spinnerRows) {
                s.setSelection(spinnerRows.indexOf(d));
                break;
            }

            layout_sample_parent.setVisibility(View.VISIBLE);

            layoutReplace.setVisibility(View.VISIBLE);


            // select the reference unit of measure of the product's uom category
            List<OEDataRow> dbrows = new ProductUomDB(mContext).selectRaw("hide_in_sales = 'false' and category_id = " + product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'" + "and active = 'true'");

            // Falls back to the currently selected unit when the category has no active reference
            // unit, so the uom spinner selection stays as it is.
            int base_uom_id = current_selected_uom_id;
            if (dbrows.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
            } else {
                OEDataRow row = dbrows.get(0);
                base_uom_id = row.getInt("id");
            }


            // This is the field holding the unit of measure entries, not the local reason list
            // declared above.
            if (this.spinnerRows != null) {
                for (SpinnerObject d : this.spinnerRows) {
                    if (d.getId().equals(base_uom_id)) {
                        uom_spinner.setSelection(this.spinnerRows.indexOf(d));
                        break;
                    }
                }
            }

            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    SpinnerObject sp = (SpinnerObject) parentView.getSelectedItem();

                    replacement_reason_id = (int) sp.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }
    }

    /**
     * Switches the mode tabs to the sample type. When the sample-parent feature is
     * installed, the sample parent spinner is filled with the parent products that
     * are not samples and have a quantity, and the reference unit of measure is
     * selected. Without such parents the sample tab is hidden.
     * @param v view holding the spinners
     */
    private void performSampleClick(final View v) throws Exception {

      // sample parent spinner logic

        type = "sample";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        // This stays true unless the sample-parent feature is installed and no parent rows exist.
        defaultSet = true;

        if (ModulesConfig.IsInstalled("feature_sample_parent_link",getActivity())) {

            ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) v.findViewById(R.id.sample_parent_spinner);


            List<OEDataRow> combo_rows=GetParentProducts();

            List<SpinnerObject> spinnerRows=new ArrayList<>();
            // The tab is hidden only when GetParentProducts returns no rows. If every row is
            // filtered out below, the spinner is left empty and the sample tab stays visible.
            if (combo_rows.size() > 0) {

                for (OEDataRow row : combo_rows) {
                    // Skips parents that are themselves samples or have a zero quantity, so a
                    // sample can only be linked to an ordered, non-sample product.
                    if (!(row.getString("type").equalsIgnoreCase("sample")|| row.getInt("product_uom_qty")==0)) {

                        spinnerRows.add(new SpinnerObject(row.getInt("product_id"),
                                row.getString("name")+"("+row.getString("default_code")+")"));

                    }
                }


                sample_parent_spinner.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, spinnerRows));

                sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        SpinnerObject sp = (SpinnerObject) parentView.getSelectedItem();

                        foc_product_id = (int) sp.getId();


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {

                    }
                });
            }
            else{
                mode_sample.setVisibility(View.GONE);
                // This clears the flag set at the start of the method, because no sample parent
                // can be chosen.
                defaultSet = false;
            }
        }

        // sample parent spinner logic------------------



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
        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL);
        layoutReplace.setVisibility(View.GONE);
        sampleParentText.setText("Sample Parent");

        layout_price.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_sample_parent_link",getActivity())) {
            layout_sample_parent.setVisibility(View.VISIBLE);

            // select the reference unit of measure of the product's uom category
            List<OEDataRow> dbrows = new ProductUomDB(mContext).selectRaw("hide_in_sales = 'false' and category_id = " + product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'" + "and active = 'true'");

            int base_uom_id = current_selected_uom_id;
            if (dbrows.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
            } else {
                OEDataRow row = dbrows.get(0);
                base_uom_id = row.getInt("id");
            }


            for (SpinnerObject d : spinnerRows) {
                if (d.getId().equals(base_uom_id)) {
                    uom_spinner.setSelection(spinnerRows.indexOf(d));
                    break;
                }
            }





        }

    }

    /**
     * Switches the mode tabs to the return type: clears scheme_id, shows the price
     * row and hides the sample parent and replacement rows.
     */
    private void performReturnClick() {


        type = "return";
        // As in the sample and damaged modes, any scheme chosen in normal mode is dropped when
        // switching to return.
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        totalTextView.setTextColor(Color.parseColor("#EC5465"));

        mode_return.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#fafafa"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL);
        mode_return.setTypeface(null, Typeface.BOLD);
        mode_sample.setTypeface(null, Typeface.NORMAL);
        sampleParentText.setText("Return Item");
        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL);

        layout_price.setVisibility(View.VISIBLE);
        layout_sample_parent.setVisibility(View.GONE);
        layoutReplace.setVisibility(View.GONE);
    }

    /**
     * Builds mOriginalDataHashMap from AllGroup and the optional smart cart,
     * recommended, favourite and custom product groups. Then adds the groups of
     * the categories of product_ids in category sequence order, taken from the
     * variant category groups or the category groups depending on groupVariants.
     */
    @Override
    public void setupDataHashMap() throws Exception
    {
        // The order here is the order the groups are listed in: All first, then smart cart,
        // recommended, favourite and custom when they exist, then the categories.
        mOriginalDataHashMap=new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);
        if(smartcart!=null)
            mOriginalDataHashMap.add(smartcart);
        if (recommendedProds!=null)
            mOriginalDataHashMap.add(recommendedProds);
        if(favouriteProds!=null)
            mOriginalDataHashMap.add(favouriteProds);
        if(customProds!=null)
            mOriginalDataHashMap.add(customProds);
        // Category rows come back sorted by sequence. The group by collapses products that share a
        // category into one row, so each category group is added at most once.
        List<OEDataRow> OrderedCategories=new ArrayList<>();
        String query="  select pc.name,pc.id,pc.sequence from product_product pp " +
                "        left join product_category pc on pc.id = pp.categ_id " +
                "        where pp.id in ( "+product_ids+") " +
                "        group by pc.id ORDER by pc.sequence ";
        // product_ids is placed directly into the IN list and must hold comma-separated ids. A
        // product without a category joins to a null id, which Cursor.getInt reads as 0.
        Cursor c=db(getActivity()).RawQuery(query);
        if(c.moveToFirst())
        {
            do {
                OEDataRow row=new OEDataRow();
                row.put("name",c.getString(0));
                row.put("id",c.getInt(1));
                row.put("sequence",c.getInt(2));
                OrderedCategories.add(row);
            }while (c.moveToNext());
        }
        c.close();
        for(OEDataRow rw:OrderedCategories)
        {

            // groupVariants decides which map supplies the group. Categories with no group in that
            // map are skipped silently.
            if(groupVariants){
                if(variantCategoryGroups.containsKey(rw.getString("id")))
                {
                    mOriginalDataHashMap.add(variantCategoryGroups.get(rw.getString("id")));
                }
            }
            else
            {
                if(groups.containsKey(rw.getString("id")))
                mOriginalDataHashMap.add(groups.get(rw.getString("id")));
            }

        }
    }

    /**
     * Returns rows of mOriginalDataList with a priority above 0 whose id is not yet a product_id
     * in the cart. An empty result means every priority product has been added.
     */
    private ArrayList<OEDataRow> CheckMSSShown()
    {
        ArrayList<OEDataRow> rows=new ArrayList<>();
        for(OEDataRow row:mOriginalDataList) {

            if(row.hasField("priority") && row.getInt("priority")>0) {
                boolean match = false;

                for (OEDataRow rw : cart.cartItemList) {

                    // The ids are compared with equals because getInt returns a boxed value here.
                    // Comparing with == would only be reliable for small cached values such as
                    // -128..127.
                    if (rw.getInt("product_id").equals(row.getInt("id"))) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Returns territory products that carry any product, category, template or brand scheme and
     * are not yet in the cart.
     */
    private ArrayList<OEDataRow> SchemeCheck()
    {
        ArrayList<OEDataRow> rows=new ArrayList<>();
        for(OEDataRow row:cart.territoryProductList) {

            // The && binds tighter than ||, so each field check pairs with its own value test. One
            // scheme type above 0 is enough.
            if(row.hasField("product_scheme") && row.getInt("product_scheme")>0 ||
                    row.hasField("category_scheme") && row.getInt("category_scheme")>0 ||
                    row.hasField("template_scheme") && row.getInt("template_scheme")>0 ||
                    row.hasField("brand_scheme") && row.getInt("brand_scheme")>0) {
                boolean match = false;

                for (OEDataRow rw : cart.cartItemList) {

                    if (rw.getInt("product_id").equals(row.getInt("id"))) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Returns recommendation templates with a non-empty recType that have no cart item of the same
     * template. Any variant of that template already in the cart counts as a match.
     */
    private ArrayList<OEDataRow> RecommendedProductCheck()
    {
        ArrayList<OEDataRow> rows=new ArrayList<>();
        for(OEDataRow row:prodRecommendationTemplates) {

            if(row.hasField("recType") && !row.getString("recType").equalsIgnoreCase("")) {
                boolean match = false;

                for (OEDataRow rw : cart.cartItemList) {
                    if (rw.getInt("prod_template_id").equals(row.getM2ORecord("product_tmpl_id").getID())) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Shows a popup listing the available schemes that apply to the given product
     * by its category, product, brand or template. Tapping an entry opens the
     * scheme description in a web view popup.
     * @param row the product row; its id, categ_id, brand_id and product_tmpl_id
     *            are matched against the scheme criteria
     */
    private void showSchemeDetailsPopup(OEDataRow row)
    {
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.scheme_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        LinearLayout layoutItemsView = (LinearLayout) popupView.findViewById(R.id.itemsView);
        ImageView ic_close = (ImageView) popupView.findViewById(R.id.closePopUp);


        ic_close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });


        layoutItemsView.removeAllViews();
        List<OEDataRow> schemeRows = new ArrayList<>();
        // A product can match several criteria, and each matching scheme row adds an entry. The
        // same scheme_id can therefore appear more than once, once for each criteria type.
        if (row.getInt("category_scheme") >= 1) {
            for (OEDataRow scheme : schemesAvailable) {
                if (scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("category") && scheme.hasField("criteria_category_id")) {
                    // getID and intValue are compared as primitive ints, so == compares values
                    // here.
                    if (row.getM2ORecord("categ_id").getID() == scheme.getInt("criteria_category_id").intValue()) {
                        OEDataRow dataRow = new OEDataRow();
                        dataRow.put("schemeID", scheme.getInt("scheme_id"));
                        dataRow.put("criteriaType", "category");
                        dataRow.put("criteriaID", row.getM2ORecord("categ_id").getID());
                        schemeRows.add(dataRow);
                    }
                }
            }
        }
        if (row.getInt("product_scheme") >= 1) {
            for (OEDataRow scheme : schemesAvailable) {
                if (scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("product") && scheme.hasField("criteria_product_id")) {
                    if (row.getInt("id").equals(scheme.getInt("criteria_product_id") )) {
                        OEDataRow dataRow = new OEDataRow();
                        dataRow.put("schemeID", scheme.getInt("scheme_id"));
                        dataRow.put("criteriaType", "product");
                        dataRow.put("criteriaID", row.getInt("id"));
                        schemeRows.add(dataRow);
                    }
                }
            }
        }

        if (row.getInt("brand_scheme") >= 1) {
            for (OEDataRow scheme : schemesAvailable) {
                if (scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("brand") && scheme.hasField("criteria_brand_id")) {
                    if (row.getM2ORecord("brand_id").getID() == scheme.getInt("criteria_brand_id").intValue()) {
                        OEDataRow dataRow = new OEDataRow();
                        dataRow.put("schemeID", scheme.getInt("scheme_id"));
                        dataRow.put("criteriaType", "brand");
                        dataRow.put("criteriaID", row.getM2ORecord("brand_id").getID());
                        schemeRows.add(dataRow);
                    }
                }
            }
        }

        if (row.getInt("template_scheme") >= 1) {
            for (OEDataRow scheme : schemesAvailable) {
                if (scheme.hasField("criteria_type") && scheme.getString("criteria_type").equalsIgnoreCase("template") && scheme.hasField("criteria_template_id")) {
                    if (row.getM2ORecord("product_tmpl_id").getID() == scheme.getInt("criteria_template_id").intValue()) {
                        OEDataRow dataRow = new OEDataRow();
                        dataRow.put("schemeID", scheme.getInt("scheme_id"));
                        dataRow.put("criteriaType", "template");
                        dataRow.put("criteriaID", row.getM2ORecord("product_tmpl_id").getID());
                        schemeRows.add(dataRow);
                    }
                }
            }
        }



        for(OEDataRow rw:schemeRows) {

            TextView textView = new TextView(mContext);
            // TableRow.LayoutParams is a LinearLayout.LayoutParams subclass. The weight of 1.0
            // lets each entry fill the row width.
            LinearLayout.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(20, 20, 20, 20);
            textView.setPadding(10, 16, 10, 32);
            textView.setLayoutParams(params);


            // An exception for one scheme skips only that entry, and the rest of the list is still
            // built.
            try {
                // Entries without a positive schemeID are never shown.
                if (rw.hasField("schemeID") && rw.getInt("schemeID")>0) {

                    final OEDataRow schemeRow = new SaleSchemeDB(mContext).select(rw.getInt("schemeID").intValue());



                    // The scheme name is shown only when the row has one and
                    // feature_show_scheme_name is installed. Otherwise the text is generated for
                    // the criteria type and id that matched.
                    if (schemeRow.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name",mContext)) {
                        textView.setText(schemeRow.getString("name"));
                    } else {
                        String advanceSchemeDetails = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, rw.getString("criteriaType"), rw.getInt("criteriaID").intValue(), "popup");
                        textView.setText(advanceSchemeDetails);
                    }




                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                showWebViewPopup(mContext, schemeRow.getString("description"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    layoutItemsView.addView(textView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }



        // A focusable popup receives key events, so the back key reaches it rather than the screen
        // below.
        popupWindow.setFocusable(true);

        // This dims the main frame behind the popup. Both the close button and the dismiss
        // listener reset the alpha to 0, so the screen is not left dimmed.
        scope.main().mainframe.getForeground().setAlpha(220);


        // showAtLocation runs in a posted Runnable, after the current UI thread work, so the
        // anchor view is attached when the popup is shown.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // This covers dismissals that do not go through the close icon, such as the back key. The
        // alpha reset must happen on every path.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

    }

    /**
     * Sums quantity and value over rows with a positive sale_val and writes the result into the
     * footer text. Without discount fields the value is sale_val * lst_price. With mrp_discount
     * and no feature flag it is a percent off lst_price: 3 units at 100 with 10 percent give 270.
     */
    private void updateVariantTotal(List<OEDataRow> linesToCount, TextView text_sale_amount_footer_grid) {
        double total_count=0;
        double total_price=0;
        boolean feature_card_rate = ModulesConfig.IsInstalled("feature_card_rate",mContext);
        boolean feature_mrp_discount = ModulesConfig.IsInstalled("feature_mrp_discount",mContext);
        boolean feature_price_value_discount = ModulesConfig.IsInstalled("feature_price_value_discount",mContext);

        for(OEDataRow row: linesToCount){
            // Rows with no quantity or a non-positive one add to neither the count nor the total.
            if(!row.hasField("sale_val") || row.getInt("sale_val") <=0){ continue;}
            Double v_amount =0.0, updatedCardRate=0.0, unitMeasure=0.0;
            if(feature_card_rate){
                if(row.hasField("attribute_json")){
                    try {
                        JSONObject attributeJson = new JSONObject(row.getString("attribute_json"));
                        // updatedCardRate takes precedence over cardRate. A parse failure leaves
                        // both values at 0.0.
                        if(row.hasField("updatedCardRate")){
                            updatedCardRate = row.getDouble("updatedCardRate");
                        } else if(row.hasField("cardRate")){
                            updatedCardRate = row.getDouble("cardRate");
                        }
                        if(attributeJson.has("Unit Measure")) {
                            unitMeasure = attributeJson.getDouble("Unit Measure");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            if(row.hasField("lst_price")){
                // The MRP discount feature is checked first, so when both discount features are
                // on, the percentage off MRP wins.
                if(feature_mrp_discount && row.hasField("mrp_discount")) {
                    // APPLY DISCOUNT (IF ANY)
                    Double discount_amt = 0.0;
                    try{
                        if(row.getDouble("mrp_discount") >0){
                            // Example: mrp 200 with mrp_discount 5 gives a discount of 10 and a
                            // unit price of 190.
                            discount_amt = (row.getDouble("mrp") * row.getDouble("mrp_discount")/100);
                        }
                    }catch (Exception e){e.printStackTrace();
                        // A failed read falls back to no discount instead of aborting the whole
                        // total.
                        discount_amt = 0.0;
                    }
                    v_amount = row.getInt("sale_val") * (row.getDouble("mrp")-discount_amt);
                }else if(feature_price_value_discount && row.hasField("mrp_discount")) {
                    Double discount_amt = 0.0;
                    try {
                        // Without a Unit Measure attribute the discount applies once per unit.
                        double uom = 1.0;
                        JSONObject attr = null;
                        if(row.hasField("attribute_json")){
                            attr = row.getJSON("attribute_json");
                            if(attr != null) {
                                if(attr.has("Unit Measure")){
                                    uom = attr.getDouble("Unit Measure");
                                }
                            }
                        }

                        if(row.getDouble("mrp_discount") >0){
                            // Here mrp_discount is an amount per unit measure, not a percent:
                            // discount 2 with Unit Measure 4 takes 8 off lst_price, so 3 units at
                            // 100 give 3 * 92 = 276.
                            discount_amt = (row.getDouble("mrp_discount") * uom);
                        }
                    }catch (Exception e){e.printStackTrace();
                        discount_amt = 0.0;
                    }
                    v_amount = row.getInt("sale_val") * (row.getDouble("lst_price")-discount_amt);
                }else if(row.hasField("mrp_discount")){
                    // APPLY DISCOUNT (IF ANY)
                    Double discount_amt = 0.0;
                    try{
                        if(row.getDouble("mrp_discount") >0){
                            discount_amt = (row.getDouble("lst_price") * row.getDouble("mrp_discount")/100);
                        }
                    }catch (Exception e){e.printStackTrace();
                        discount_amt = 0.0;
                    }
                    v_amount = row.getInt("sale_val") * (row.getDouble("lst_price")-discount_amt);
                }else {
                    v_amount = row.getInt("sale_val") * row.getDouble("lst_price");
                }
                total_price += v_amount;
            }
            // Rows lacking lst_price still count as items but add nothing to the price.
            total_count += row.getInt("sale_val");
        }
        // The text is the currency symbol, the rounded total, then the item count in parentheses
        // with no space before it.
        text_sale_amount_footer_grid.setText(MainActivity.currency_symbol+" "+MathHelper.roundConfig(""+total_price)+"("+(int)total_count+" items)");
    }

    private void updateVariantsCount(){
    }

    /**
     * Looks first at the retailer's project pricelist, then at the territory's. A pricelist is
     * only taken when its p_type is "S" (any case) and it is active. If neither qualifies,
     * pricelist_id keeps its previous value.
     */
    private void findPricelist() throws Exception {
        if(retailer_id != 0) {
            ProjectsDB projectsDB = new ProjectsDB(mContext);
            OEDataRow project = projectsDB.select(retailer_id);
            if (project != null && project.hasField("pricelist_id") && project.getM2ORecord("pricelist_id").getID() > 0) {
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow pricelist = pricelistDB.select(project.getM2ORecord("pricelist_id").getID());
                if(pricelist.hasField("p_type") && pricelist.getString("p_type").equalsIgnoreCase("S") && pricelist.hasField("active") && pricelist.getBoolean("active")) {
                    pricelist_id = pricelist.getInt("id");
                    pricelist_row = pricelist;
                    return;
                }
            }
        }
        // The territory is consulted only when no retailer pricelist was taken, so a retailer
        // pricelist always takes precedence.
        if (this.pricelist_id == 0 && territory_id != 0) {
            ResTerritoryDB territoryDB = new ResTerritoryDB(mContext);
            OEDataRow territory = territoryDB.select(territory_id);
            if (territory != null) {
                if (territory.hasField("pricelist_id") && territory.getM2ORecord("pricelist_id").getID() > 0) {
                    PricelistDB pricelistDB = new PricelistDB(mContext);
                    OEDataRow pricelist = pricelistDB.select(territory.getM2ORecord("pricelist_id").getID());
                    if (pricelist.hasField("p_type") && pricelist.getString("p_type").equalsIgnoreCase("S") && pricelist.hasField("active") && pricelist.getBoolean("active")) {
                        pricelist_id = pricelist.getInt("id");
                        pricelist_row = pricelist;
                    }
                }
            }
        }
    }

    private void loadPricelist() throws Exception {
        // When no items are stored locally, they are downloaded in the background and re-read.
        // Success refreshes the whole page, and a second empty read shows a toast.
        pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id ="+pricelist_id);
        final List<Object> priceListIDs = new ArrayList<>();
        priceListIDs.add(pricelist_id);
        try {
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
                        pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id =" + pricelist_id);
                        if (pricelistitems.size() == 0) {
                            Toast.makeText(mContext, "Pricelist Configuration error. Kindly check with Support Team.", Toast.LENGTH_SHORT).show();
                        }else{
                            RefreshFullPage(territory_id, distributor_id);
                        }
                        return null;
                    }
                });

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // This runs right away, before the background download above finishes, and also when the
        // pricelist has no items.
        cart.setupPricelist(pricelist_id);
    }

    /**
     * Rewrites the row's lst_price from the first pricelist item for its product and copies that
     * item's margin fields. Mode "from_pricelist" is used when p_mode is absent. In strict mode
     * each problem is appended to invalid_price_message, and invalidPricelist is set. The same row
     * object is returned.
     */
    private OEDataRow MergePricelistValues(OEDataRow row){
        try {
            ProductsDB productsDB;
            OEDataRow product = null;
            boolean matched = false;
            String pricelist_mode = "from_pricelist";

            // If pricelist_row is null, the outer catch logs it and the row comes back unchanged.
            if(pricelist_row.hasField("p_mode")){
                pricelist_mode = pricelist_row.getString("p_mode");
            }

            for(OEDataRow pitem: pricelistitems){
                boolean sameProduct;
                try {
                    // Items whose product reference cannot be read are skipped.
                    sameProduct = pitem.hasField("product_id") && pitem.getM2ORecord("product_id").getID() == row.getInt("id");
                }catch (Exception e){
                    e.printStackTrace();
                    continue;
                }
                if(sameProduct){
                    // A failure while merging one item is logged and the remaining items are still checked
                    try {
                        productsDB = new ProductsDB(mContext);
                        product = productsDB.select(row.getInt("id"));
                        // The current lst_price is saved first, so old_lst_price holds the
                        // pre-merge price unless a mode below overwrites it.
                        row.put("old_lst_price", row.getDouble("lst_price"));

                        if(pricelist_mode.equalsIgnoreCase("from_pricelist")) {

                            // Calculation is done directly from Pricelist
                            if(pitem.hasField("final_price")){
                                row.put("lst_price", pitem.getDouble("final_price"));
                                row.put("old_lst_price", pitem.getDouble("lst_price"));
                            }else if (this.feature_strict_pricelist){
                                invalidPricelist = true;
                                // Messages accumulate one line per product across calls.
                                invalid_price_message += ("\n"+row.getString("name")+" Pricelist price is not defined.");
                                matched = true;
                                break;
                            }
                        }else if(pricelist_mode.equalsIgnoreCase("from_mrp")){
                            // Calculation is done from MRP
                            if(row.hasField("t_mrp") && row.getDouble("t_mrp") >0.0){
                                // Example: t_mrp 200 with percent_price 15 gives lst_price 170 and
                                // old_lst_price 200.
                                row.put("lst_price",  row.getDouble("t_mrp") * (1 - (pitem.getDouble("percent_price")/100)));
                                row.put("old_lst_price", row.getDouble("t_mrp"));
                            }else if(product.hasField("mrp")){
                                row.put("lst_price",  product.getDouble("mrp") * (1 - (pitem.getDouble("percent_price")/100)));
                                row.put("old_lst_price", row.getDouble("mrp"));
                                // The strict check comes after lst_price is rewritten, so a
                                // flagged row still carries the computed price.
                                if(this.feature_strict_pricelist && product.getDouble("mrp") < 1){
                                    invalidPricelist = true;
                                    invalid_price_message += ("\n"+row.getString("name")+" Product MRP price is not defined.");
                                    matched = true;
                                    break;
                                }
                            }else{
                                row.put("lst_price", pitem.getDouble("final_price"));
                                if (this.feature_strict_pricelist){
                                    invalidPricelist = true;
                                    invalid_price_message += ("\n"+row.getString("name")+" Product MRP price is not defined.");
                                    matched = true;
                                    break;
                                }
                            }
                        }else if(pricelist_mode.equalsIgnoreCase("from_sale_price")){
                            // Calculation is done from Sale Price
                            if(row.hasField("price") && row.getDouble("price") >0.0){
                                // Example: price 120 with percent_price 25 gives lst_price 90.
                                row.put("lst_price",  row.getDouble("price") * (1 - (pitem.getDouble("percent_price")/100)));
                                row.put("old_lst_price", row.getDouble("price"));
                            }else if(product.hasField("lst_price")){
                                row.put("lst_price",  product.getDouble("lst_price") * (1 - (pitem.getDouble("percent_price")/100)));
                                row.put("old_lst_price", row.getDouble("lst_price"));
                                if(this.feature_strict_pricelist && product.getDouble("lst_price") < 1){
                                    invalidPricelist = true;
                                    invalid_price_message += ("\n"+row.getString("name")+" Product Sale price is not defined.");
                                    matched = true;
                                    break;
                                }
                            }else{
                                row.put("lst_price", pitem.getDouble("final_price"));
                                if (this.feature_strict_pricelist){
                                    invalidPricelist = true;
                                    invalid_price_message += ("\n"+row.getString("name")+" Product Sale price is not defined.");
                                    matched = true;
                                    break;
                                }
                            }
                        }else{
                            if (this.feature_strict_pricelist){
                                invalidPricelist = true;
                                invalid_price_message += ("\n"+row.getString("name")+" Product pricelist mode is not defined.");
                                matched = true;
                                break;
                            }
                        }

                        // This catches a zero or negative result from any mode, e.g. percent_price
                        // 100 gives lst_price 0.
                        if (this.feature_strict_pricelist && row.getDouble("lst_price") <= 0){
                            invalidPricelist = true;
                            invalid_price_message += ("\n"+row.getString("name")+" Invalid Price : " + MathHelper.roundConfig(row.getString("lst_price")));
                            matched = true;
                            break;
                        }
                        // Margin fields are only copied once the price has passed the strict
                        // checks.
                        row.put("percent_price", pitem.getDouble("percent_price"));
                        row.put("final_price", pitem.getDouble("final_price"));
                        row.put("margin_variable", pitem.getBoolean("margin_variable"));
                        row.put("price_min_margin", pitem.getDouble("price_min_margin"));
                        row.put("price_max_margin", pitem.getDouble("price_max_margin"));
                        row.put("hide", pitem.getBoolean("hide"));
                        if(pitem.hasField("extra_margin")){
                            row.put("extra_margin", pitem.getDouble("extra_margin"));
                        }
                        if(pitem.hasField("fixed_cost")){
                            row.put("fixed_cost", pitem.getDouble("fixed_cost"));
                        }else {
                            row.put("fixed_cost", 0);
                        }

                        row.put("pricelist_name", pricelist_row.getString("name"));
                        matched = true;
                        // Only the first item for a product is applied; later items for the same
                        // product are ignored.
                        break;
                    }catch (Exception e){
                        // Marking matched keeps the row out of the no-item fallback below, even
                        // though the failing item left its fields partly written.
                        matched = true;
                        e.printStackTrace();
                    }
                }
            }
            // When no item matches, the row is hidden if the pricelist hides products, and it
            // falls back to a positive price.
            if(!matched){
                if(pricelist_row.hasField("hide_products") && pricelist_row.getBoolean("hide_products")){
                    row.put("hide", true);
                }
                if(row.hasField("price") && row.getDouble("price") >0.0){
                    row.put("lst_price", row.getDouble("price"));
                }
                if (this.feature_strict_pricelist){
                    invalidPricelist = true;
                    invalid_price_message += ("\n"+row.getString("name")+" Product pricelist item is not defined.");
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {
    }

    /**
     * Opens a full-screen popup listing the active, non-hidden units in the same category as the
     * row's unit, in sequence order. OK turns the entered quantities into a base count. For
     * example, 2 of a unit with factor_inv 12 plus 3 with factor_inv 1 give sale_val 27.
     */
    private void ShowUOMPicker(Context mContext, final OEDataRow row,final EditText etSaleValue) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.uom_picker_popup
                ,null);
        final int width = ViewGroup.LayoutParams.MATCH_PARENT;
        final int height = ViewGroup.LayoutParams.MATCH_PARENT;
        popupWindow = new PopupWindow(customView, width, height);
        // Initialize more widgets from uom_picker_popup.xml
        final LinearLayout uom_layout = (LinearLayout) customView.findViewById(R.id.uom_layout);
        TextView variantName = (TextView) customView.findViewById(R.id.templateName);
        variantName.setText(row.getString("name"));

        ProductUomDB productUomDB  = new ProductUomDB(mContext);
        uomData = productUomDB.selectRaw("active = 'true' and hide_in_stock = 'false'  and category_id = "+row.getM2ORecord("uom_id").browse().getM2ORecord("category_id").getID()," Order By sequence asc");

        if(uomData.size() >0){
            final JSONObject updatejson;
            JSONObject json = new JSONObject();
            if(row.hasField("uom_json")){
                json= row.getJSON("uom_json");
            }
            // With no uom_json on the row this stays an empty object, so no field is prefilled.
            updatejson = json;
            uom_layout.setVisibility(View.VISIBLE);
            uom_layout.removeAllViews();
            for(int i=0; i < uomData.size(); i++){
                final OEDataRow uomrow =  uomData.get(i);
                LinearLayout addview = (LinearLayout) ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.audit_product_grid_item, null);
                final EditText value = (EditText) addview.findViewById(R.id.value);
                TextView product_tag_name = (TextView) addview.findViewById(R.id.uomName);
                value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus){
                            if(!value.getText().toString().equalsIgnoreCase("")) {
                                uomrow.put("qty",value.getText());
                            }
                        }
                    }
                });
                value.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        // qty is kept on the uomData row itself, and uomData is reloaded on every
                        // opening.
                        uomrow.put("qty",s.toString());
                    }
                });
                product_tag_name.setText(uomrow.getString("name"));

                if(updatejson.has(uomrow.getString("id"))){
                    // Setting the text fires the watcher below, so each prefilled quantity from
                    // uom_json is also written into that unit's qty before OK is pressed.
                    value.setText(updatejson.getString(uomrow.getString("id")));
                }
                uom_layout.addView(addview);
            }
        }

        Button okButton = (Button) customView.findViewById(R.id.okNumButton);
        Button cancelButton = (Button) customView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject newjson = new JSONObject();
                // Only units holding both factor_inv and qty count toward the total or appear in
                // the new uom_json.
                int finalVal=0;for(OEDataRow uom:uomData){

                    try {
                        if(uom.hasField("factor_inv") && uom.hasField("qty")) {
                            finalVal += (uom.getInt("factor_inv") * uom.getInt("qty"));
                            newjson.put(uom.getString("id"), uom.getInt("qty"));
                        }

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                // The previous uom_json is replaced as a whole.
                row.put("uom_json",newjson);
                row.put("sale_val", finalVal);
                etSaleValue.setText(""+finalVal);
                popupWindow.dismiss();
            }
        });
        // Focusable lets the EditTexts inside the popup receive keyboard input.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the dimming set before showing, whichever way the popup is closed.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });


        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // Show the popup window
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }

    /*
     * Holds the widgets of a cart row and hands the row to the shared item builder.
     */
    public class CartViewHolder extends AdapterItemHolder {

        /**
         * One holder serves the quick cart, normal cart and variant header rows. findViewById
         * returns null for any id the inflated row lacks, so only the fields belonging to that
         * row's layout are non-null.
         */
        LinearLayout productCard,variantHeaderParent,quick_cart_parent,normalCartParent, rewardLayout, stockLayout, returnLayout, saleLayout, sampleLayout, replaceLayout, variantChildRV, retailerStock;
        RelativeLayout product_add_btn_layout;
        TextView schemeName, search_count, creditDaysQuickCart, creditDaysNormalCart, mbqWarningText, productPrice, targetValue, targetText, achievedText, achievedValue,
                suggestedSale, retailerStockValue, beforeDiscountPrice, normalSuggValue, normalUOM,
                template_name, template_price, template_uom, template_code, supplierStock,supStockText,mrpPrice,normalMBQWarningText,normalSampleValue,normalReplaceValue,normalTargetText,normalSchemeName,normalTargetValue,normalAchievedText,normalAchievedValue,normalBeforeDiscountPrice,normalMrpPrice,normalSupStockText,
                quickProductCode,quickProductName,normalRecommendedProduct,normalProductName,recommendedProduct,normalSupplierStock,normalProductPrice,normalReturnValue,add_variant;
        ImageView quickPriority,addToFavoritesQuick,addToFavoritesNormal,normal_cart_image,variant_cart_image,normalPriority,increaseQty,decreaseQty;
        EditText stockValue, rewardValue, sampleValue, replaceValue, saleValue, returnValue,normalSaleValue;
        ProgressBar normalAcheivedProgress,acheivedProgress;
        LinearLayout suggestedLayout,supplierStockLayout,outOfStockLayout,normalSupplierStockLayout,normalOutOfStockLayout;
        /**
         * Nothing here assigns this field, so it stays null until it is set elsewhere.
         */
        String variant_image;
        Button stockUpdate;
        /**
         * Every lookup happens once per holder. Recycled holders keep these references, so binding
         * does not repeat findViewById.
         */
        public CartViewHolder(View view) {
            super(view);
            productCard=(LinearLayout)view.findViewById(R.id.productCard);
            variantHeaderParent=(LinearLayout)view.findViewById(R.id.variantHeaderParent);
            quick_cart_parent=(LinearLayout)view.findViewById(R.id.quick_cart_parent);
            normalCartParent=(LinearLayout)view.findViewById(R.id.normalCartParent);
            template_name=(TextView)view.findViewById(R.id.template_name);
            template_price=(TextView)view.findViewById(R.id.template_price);
            template_uom=(TextView)view.findViewById(R.id.template_uom);
            template_code=(TextView)view.findViewById(R.id.template_code);
            variantChildRV=(LinearLayout) view.findViewById(R.id.variantChildRV);

            quickProductCode = (TextView)view.findViewById(R.id.quickProductCode);
            quickProductName=(TextView)view.findViewById(R.id.quickProductName);
            quickPriority=(ImageView)view.findViewById(R.id.quickPriority);
            addToFavoritesQuick=(ImageView)view.findViewById(R.id.add_to_favorite_quick);
            addToFavoritesNormal=(ImageView)view.findViewById(R.id.add_to_favorite_normal);
            supplierStock = (TextView) view.findViewById(R.id.supplierStock);
            supStockText=(TextView)view.findViewById(R.id.supStockText);
            supplierStockLayout=(LinearLayout)view.findViewById(R.id.supplierStockLayout);
            outOfStockLayout=(LinearLayout)view.findViewById(R.id.outOfStockLayout);
            // The field name and the layout id differ here, so a search by field name will not
            // find the id.
            mrpPrice=(TextView)view.findViewById(R.id.quickcrt_mrp);
            beforeDiscountPrice=(TextView)view.findViewById(R.id.beforeDiscountPrice);
            productPrice=(TextView)view.findViewById(R.id.productPrice);
            retailerStock=(LinearLayout)view.findViewById(R.id.retailerStock);
            retailerStockValue=(TextView)view.findViewById(R.id.retailerStockValue);
            suggestedSale=(TextView)view.findViewById(R.id.suggestedSale);
            suggestedLayout=(LinearLayout)view.findViewById(R.id.suggestedLayout);
            mbqWarningText=(TextView)view.findViewById(R.id.mbqWarningText);
            achievedValue=(TextView)view.findViewById(R.id.achievedValue);
            achievedText=(TextView)view.findViewById(R.id.achievedText);
            targetValue=(TextView)view.findViewById(R.id.targetValue);
            targetText=(TextView)view.findViewById(R.id.targetText);
            acheivedProgress=( ProgressBar)view.findViewById(R.id.acheivedProgress);
            add_variant = (TextView) view.findViewById(R.id.add_variant);
            product_add_btn_layout = (RelativeLayout) view.findViewById(R.id.product_add_btn_layout);
            schemeName = (TextView) view.findViewById(R.id.schemeName);
            search_count =(TextView) view.findViewById(R.id.search_count);
            creditDaysQuickCart =(TextView) view.findViewById(R.id.creditDaysQuickCart);
            creditDaysNormalCart =(TextView) view.findViewById(R.id.creditDaysNormalCart);
            rewardLayout =(LinearLayout) view.findViewById(R.id.rewardLayout);
            stockLayout =(LinearLayout) view.findViewById(R.id.stockLayout);
            returnLayout =(LinearLayout) view.findViewById(R.id.returnLayout);
            saleLayout =(LinearLayout) view.findViewById(R.id.saleLayout);
            sampleLayout =(LinearLayout) view.findViewById(R.id.sampleLayout);
            replaceLayout =(LinearLayout) view.findViewById(R.id.replaceLayout);
            // This runs on every holder creation, so the replace row starts hidden each time. The
            // inflated row must contain R.id.replaceLayout, otherwise this call throws a
            // NullPointerException while the holder is being built.
            replaceLayout.setVisibility(View.GONE);
            normal_cart_image =(ImageView) view.findViewById(R.id.normal_cart_image);
            variant_cart_image =(ImageView) view.findViewById(R.id.variant_cart_image);
            stockValue=(EditText)view.findViewById(R.id.stockValue);
            rewardValue=(EditText)view.findViewById(R.id.rewardValue);
            saleValue=(EditText)view.findViewById(R.id.saleValue);
            sampleValue=(EditText)view.findViewById(R.id.sampleValue);
            returnValue=(EditText)view.findViewById(R.id.returnValue);
            replaceValue=(EditText)view.findViewById(R.id.replaceValue);

            //normal cart view
            normalRecommendedProduct =(TextView)view.findViewById(R.id.normalRecommendedProduct);
            normalProductName =(TextView)view.findViewById(R.id.normalProductName);
            recommendedProduct =(TextView)view.findViewById(R.id.recommendedProduct);
            normalPriority =(ImageView)view.findViewById(R.id.normalPriority);
            normalSupplierStock =(TextView)view.findViewById(R.id.normalSupplierStock);
            normalSupStockText =(TextView)view.findViewById(R.id.normalSupStockText);
            normalSupplierStockLayout =(LinearLayout)view.findViewById(R.id.normalSupplierStockLayout);
            normalOutOfStockLayout =(LinearLayout) view.findViewById(R.id.normalOutOfStockLayout);
            normalMrpPrice =(TextView)view.findViewById(R.id.normalcrt_mrp);
            normalBeforeDiscountPrice =(TextView)view.findViewById(R.id.normalBeforeDiscountPrice);
            normalProductPrice =(TextView)view.findViewById(R.id.normalProductPrice);
            normalSchemeName =(TextView)view.findViewById(R.id.normalSchemeName);
            normalSaleValue =(EditText) view.findViewById(R.id.normalSaleValue);
            // The normal cart's return, replace and sample values are cast to TextView, unlike the
            // quick cart's EditText fields. Each cast must match the widget type in the layout, or
            // construction fails with a ClassCastException.
            normalReturnValue =(TextView)view.findViewById(R.id.normalReturnValue);
            normalReplaceValue =(TextView)view.findViewById(R.id.normalReplaceValue);
            normalSampleValue =(TextView)view.findViewById(R.id.normalSampleValue);
            increaseQty =(ImageView)view.findViewById(R.id.increaseQty);
            decreaseQty =(ImageView)view.findViewById(R.id.decreaseQty);
            normalAchievedValue =(TextView)view.findViewById(R.id.normalAchievedValue);
            normalAchievedText =(TextView)view.findViewById(R.id.normalAchievedText);
            normalTargetValue =(TextView)view.findViewById(R.id.normalTargetValue);
            normalTargetText =(TextView)view.findViewById(R.id.normalTargetText);
            normalAcheivedProgress =(ProgressBar) view.findViewById(R.id.normalAcheivedProgress);
            normalMBQWarningText =(TextView)view.findViewById(R.id.normalMBQWarningText);
            normalSuggValue =(TextView)view.findViewById(R.id.normalSuggValue);
            normalUOM =(TextView)view.findViewById(R.id.normalUOM);
            // The field is stockUpdate but the id is updateStock. A rename in the layout must
            // change this lookup as well.
            stockUpdate =(Button) view.findViewById(R.id.updateStock);
        }

        /**
         * All row display logic lives in the fragment's builder, so this holder keeps no per-row
         * state of its own beyond the widget references.
         */
        @Override
        public void bindViewHolder(OEDataRow oeDataRow) {

            // The explicit POComboProductSelector.this reaches the enclosing fragment. Because
            // CartViewHolder is a non-static inner class, a holder can only be created through a
            // fragment instance. This call always passes false as the third argument.
            POComboProductSelector.this.CreateRecyclerListItemView(this,oeDataRow,false);

        }


    }

    public class VariantsProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<OEDataRow> variantProducts;
        private int rowLayout;
        String templateName;
        private boolean ivVisible;
        private boolean visible = true;
        private boolean body_visibility = true;
        private Context mContext;
        SharedPreferences mPref;
        boolean isMSSPopUp = false;

        /**
         * Reorders the caller's list in place and writes the quantities already in the cart into
         * its rows, so the caller sees both changes.
         */
        public VariantsProductsAdapter(String templateName, List<OEDataRow> variantprdList, int rowLayout, Context context, Boolean isvisible, Boolean isMSSPopUp) {
            this.variantProducts = variantprdList;
            this.rowLayout = rowLayout;
            this.mContext = context;
            this.ivVisible = isvisible;
            this.templateName = templateName;
            this.isMSSPopUp = isMSSPopUp;
            mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

            //sorting by group attribute
            OEDataRow temp = new OEDataRow();
            // Exchange sort, ascending by group_attr_id, so rows of one group sit next to each
            // other. The group header logic in onBindViewHolder depends on this order.
            for (int i = 0; i < variantprdList.size(); i++) {
                for (int j = i + 1; j < variantprdList.size(); j++) {
                    if (variantprdList.get(i).hasField("group_attr_id") && variantprdList.get(i).getM2ORecord("group_attr_id").getID() > variantprdList.get(j).getM2ORecord("group_attr_id").getID()) {
                        temp = variantprdList.get(i);
                        variantprdList.set(i, variantprdList.get(j));
                        variantprdList.set(j, temp);
                    }
                }
            }
            // Runs in edit mode or whenever the cart already has items, so reopening the list
            // shows what was ordered before.
            if (order_edit_mode || cart.cartItemList.size() > 0) {  //Restore quantities already in the cart
                for (OEDataRow rowz : variantprdList) {
                    for (OEDataRow row_1 : cart.cartItemList) {
                        // Product ids are compared as strings, the cart's integer product_id
                        // against the row's id.
                        if (row_1.getInt("product_id").toString().equalsIgnoreCase(rowz.getString("id"))) {
                            // A normal line fills sale_val only when its unit matches the row's
                            // uom_id. Lines in another unit are skipped.
                            if (row_1.getString("type").equalsIgnoreCase("normal") && rowz.getM2ORecord("uom_id").getID() == row_1.getInt("product_uom")) {
                                rowz.put("sale_val", row_1.getInt("product_uom_qty"));
                            } else if (row_1.getString("type").equalsIgnoreCase("return")) {
                                // Return quantities are kept negative in the cart and shown
                                // positive here; for example, -3 becomes 3.
                                rowz.put("return_val", row_1.getInt("product_uom_qty") * -1);
                            } else if (row_1.getString("type").equalsIgnoreCase("sample")) {
                                rowz.put("sample_val", row_1.getInt("product_uom_qty"));
                            } else if (row_1.getString("type").equalsIgnoreCase("damaged")) {
                                rowz.put("replace_val", row_1.getInt("product_uom_qty"));
                            }
                            // Reward is copied for any line type that carries it, not only normal
                            // lines.
                            if(row_1.hasField("reward")){
                                rowz.put("reward_val", row_1.getInt("reward"));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout and holder type follow isMSSPopUp. onBindViewHolder casts on the same
            // flag, so the two branches must stay in step.
            if (isMSSPopUp) {
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_cart_product_list_item, parent, false);
                return new CartViewHolder(v1);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
                return new VHItem(v);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (isMSSPopUp) {
                CreateRecyclerListItemView((AdapterItemHolder) holder, variantProducts.get(position), false);
            } else {
                OEDataRow row = variantProducts.get(position);
                // The first row always shows its group header and has no divider above it.
                if (position == 0) {
                    ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                    ((VHItem) holder).divider.setVisibility(View.GONE);
                } else {
                    // Every later row shows a header only when its group differs from the previous
                    // row, which relies on the constructor's sort.
                    if (row.hasField("group_attr_id") && row.getM2ORecord("group_attr_id").getID() == variantProducts.get(position-1).getM2ORecord("group_attr_id").getID()) {
                        ((VHItem) holder).groupNameHeader.setVisibility(View.GONE);
                    } else {
                        ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                    }
                }

                ((VHItem) holder).normalCartParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The listener is set again on every bind, so a recycled holder opens
                            // the picker for its current row.
                            ShowItemPickerPopup(mContext, row);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                ((VHItem) holder).normalMBQWarningText.setVisibility(View.GONE);
                ((VHItem) holder).normalCartParent.setVisibility(View.VISIBLE);
                // An empty variant_name counts as missing, and the base name is shown instead.
                if (row.hasField("variant_name") && !row.getString("variant_name").equalsIgnoreCase("")) {
                    ((VHItem) holder).normalProductName.setText(row.getString("variant_name"));
                } else {
                    ((VHItem) holder).normalProductName.setText(row.getString("name"));
                }

                if (row.hasField("recType")) {
                    ((VHItem) holder).normalRecommendedProduct.setVisibility(View.VISIBLE);
                    ((VHItem) holder).normalRecommendedProduct.setText(row.getString("recType"));
                } else {
                    ((VHItem) holder).normalRecommendedProduct.setVisibility(View.GONE);
                }


                ((VHItem) holder).groupName.setText(templateName + " - " + row.getString("group_name"));

                final EditText saleEdit = ((VHItem) holder).normalSaleValue;
                final EditText quickStockValue = ((VHItem) holder).quickStockValue;

                ((VHItem) holder).increaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int sale_val = 0;
                            // An empty field counts as 0. Non-numeric text makes parseInt throw,
                            // and the catch below swallows it.
                            if (!(saleEdit.getText().toString()).equalsIgnoreCase(""))
                                sale_val = Integer.parseInt(saleEdit.getText().toString());
                            if (sale_val >= 0) {
                                // The pre-increment changes sale_val too, so makeSaleEntry gets
                                // the new quantity.
                                saleEdit.setText("" + (++sale_val));
                            }
                            makeSaleEntry(row, sale_val, ((VHItem) holder).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                    ((VHItem) holder).beforeDiscountPrice.setVisibility(View.VISIBLE);
                    ((VHItem) holder).beforeDiscountPrice.setPaintFlags(((VHItem) holder).beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    ((VHItem) holder).beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(0 + row.getDouble("lst_price"), 2).doubleValue());
                    // Price after the extra margin percentage; for example, lst_price 200 with
                    // extra_margin 10 gives 200 - 20 = 180. The original price is shown struck
                    // through.
                    double product_List_Price = row.getDouble("lst_price") - (row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100;
                    ((VHItem) holder).prodPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(0 + product_List_Price, 2).doubleValue());
                } else {
                    ((VHItem) holder).beforeDiscountPrice.setVisibility(View.GONE);
                    ((VHItem) holder).prodPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(0 + row.getDouble("lst_price"), 2).doubleValue());
                }

                ((VHItem) holder).decreaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int sale_val = 0;
                            if (!(saleEdit.getText().toString()).equalsIgnoreCase(""))
                                sale_val = Integer.parseInt(saleEdit.getText().toString());
                            // Decrement stops at 0. A 0 is still passed to makeSaleEntry.
                            if (sale_val > 0) {
                                saleEdit.setText("" + (--sale_val));
                            }
                            makeSaleEntry(row, sale_val, ((VHItem) holder).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // With retailer stock updated while ordering, the +/- buttons are hidden and stock
                // is entered instead. Quick cart uses the inline field, and otherwise the update
                // button opens the stock picker.
                if(feature_retailer_stock && feature_update_stock_while_ordering) {
                    ((VHItem) holder).decreaseQty.setVisibility(View.GONE);
                    ((VHItem) holder).increaseQty.setVisibility(View.GONE);
                    ((VHItem) holder).stockParentLayout.setVisibility(View.VISIBLE);
                    ((VHItem) holder).updateStock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                ShowRetailerStockPickerPopup(getActivity(), row);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // A missing, zero or negative stock_qty is shown as "Prev : 0".
                    if (row.hasField("stock_qty")) {
                        if (row.getInt("stock_qty") > 0) {
                            ((VHItem) holder).retailerStock.setText("Prev : " + row.getInt("stock_qty").toString());
                        } else {
                            ((VHItem) holder).retailerStock.setText("Prev : 0");
                        }
                    } else {
                        ((VHItem) holder).retailerStock.setText("Prev : 0");
                    }
                    ((VHItem) holder).retailerStock.setVisibility(View.VISIBLE);
                    if (feature_quickcart) {
                        ((VHItem) holder).quickStockValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).supplierStock.setVisibility(View.VISIBLE);
                        ((VHItem) holder).supplierStock.setText("Stock");
                        ((VHItem) holder).updateStock.setVisibility(View.GONE);
                    } else {
                        ((VHItem) holder).quickStockValue.setVisibility(View.GONE);
                        ((VHItem) holder).updateStock.setVisibility(View.VISIBLE);
                        ((VHItem) holder).supplierStock.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((VHItem) holder).stockParentLayout.setVisibility(View.GONE);
                    ((VHItem) holder).decreaseQty.setVisibility(View.VISIBLE);
                    ((VHItem) holder).increaseQty.setVisibility(View.VISIBLE);

                }

                // Only positive saved quantities are written into the field.
                if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                    saleEdit.setText(row.getString("sale_val"));
                }

                if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                    quickStockValue.setText(row.getString("stock_val"));
                }

                saleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        // onReturn swallows exactly one focus change and then clears itself, so
                        // that event records no sale entry.
                        if (onReturn) {
                            onReturn = false;
                            return;
                        } else if (!hasFocus) {
                            int sale_val = 0;
                            if (!(saleEdit.getText().toString()).equalsIgnoreCase(""))
                                sale_val = Integer.parseInt(saleEdit.getText().toString());
                            // Losing focus commits the typed quantity, so a value typed without
                            // using the buttons is recorded.
                            makeSaleEntry(row, sale_val, ((VHItem) holder).normalMBQWarningText);

                        }
                    }
                });

                quickStockValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // An empty stock field records nothing.
                            if (!quickStockValue.getText().toString().equals("")) {
                                int stock_val = Integer.parseInt(quickStockValue.getText().toString());
                                // A zero is recorded only when the previous stock was positive, so
                                // 0 over 0 makes no entry.
                                if (stock_val == 0) {
                                    if (row.getInt("stock_qty") > 0) {
                                        makeStockEntry(row, stock_val);
                                        // stock_qty is updated after the entry, so the "Prev"
                                        // label and the next zero check use the new value.
                                        row.put("stock_qty", 0);
                                    }
                                } else {
                                    makeStockEntry(row, stock_val);
                                    row.put("stock_qty", stock_val);
                                }
                            }
                        }
                    }
                });


                // Secondary suggested order prefers sugg over qty_recommended. Both are divided by
                // factor_inv; for example, 24 / 12 shows 2.0.
                if (feature_secondary_suggested_order) {
                    if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
                    } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                    } else {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.INVISIBLE);
                    }
                } else if (feature_product_suggestion) {
                    if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                    } else {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((VHItem) holder).normalSuggValue.setVisibility(View.INVISIBLE);
                }


                // The scheme icon appears only when schemesAvalilable is positive, and tapping it
                // shows that row's schemes.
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
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return variantProducts != null ? variantProducts.size() : 0;
        }

        /**
         * Holder for the normal row layout. It is never used for MSS popup rows.
         */
        public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
            RelativeLayout groupNameHeader;
            LinearLayout normalCartParent;
            LinearLayout saleLayout;
            LinearLayout stockParentLayout;
            ImageView availableSchemes;
            TextView normalProductName;
            TextView groupName;
            TextView normalMBQWarningText;
            TextView normalRecommendedProduct;
            TextView prodPrice;
            TextView beforeDiscountPrice;
            EditText normalSaleValue;
            EditText quickStockValue;
            ImageView increaseQty;
            ImageView decreaseQty;
            TextView normalSuggValue;
            TextView supplierStock;
            TextView retailerStock;
            Button updateStock;
            View divider;

            public VHItem(View v) {
                super(v);
                normalCartParent = (LinearLayout) v.findViewById(R.id.normalCartParent);
                saleLayout = (LinearLayout) v.findViewById(R.id.saleLayout);
                normalProductName = (TextView) v.findViewById(R.id.normalProductName);
                normalRecommendedProduct = (TextView) v.findViewById(R.id.normalRecommendedProduct);
                groupNameHeader = (RelativeLayout) v.findViewById(R.id.groupNameHeader);
                normalSaleValue = (EditText) v.findViewById(R.id.normalSaleValue);
                quickStockValue = (EditText) v.findViewById(R.id.quickStockValue);
                increaseQty = (ImageView) v.findViewById(R.id.increaseQty);
                decreaseQty = (ImageView) v.findViewById(R.id.decreaseQty);
                groupName = (TextView) v.findViewById(R.id.groupName);
                prodPrice = (TextView) v.findViewById(R.id.prodPrice);
                beforeDiscountPrice = (TextView) v.findViewById(R.id.beforeDiscountPrice);
                normalSuggValue = (TextView) v.findViewById(R.id.normalSuggValue);
                normalMBQWarningText = (TextView) v.findViewById(R.id.normalMBQWarningText);
                supplierStock = (TextView) v.findViewById(R.id.supplierStock);
                retailerStock = (TextView) v.findViewById(R.id.retailerStock);
                updateStock = (Button) v.findViewById(R.id.updateStock);
                availableSchemes = (ImageView) v.findViewById(R.id.availableSchemes);
                stockParentLayout = (LinearLayout) v.findViewById(R.id.stockParentLayout);
                divider = v.findViewById(R.id.divider);
            }

            @Override
            public void onClick(View v) {
            }
        }
    }

    /**
     * Outer list with one row per attribute group. Each row holds a nested grid of that group's
     * variants.
     */
    public class VariantGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context mContext;
        LayoutInflater inflater = null;
        LinkedHashMap<Integer, List<OEDataRow>> variantGroupings;
        HashMap<String, ProductGroupItemAdapter> groupAdapters = null;
        List<OEDataRow> variants;
        View mView;

        public VariantGridAdapter(Context context,
                                  List<OEDataRow> variants,
                                  View view) {
            this.variants = variants;
            this.mContext = context;
            this.mView = view;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupAdapters = new HashMap<>();

            variantGroupings = new LinkedHashMap<>();

            // Rows without a group attribute are collected under group 0
            for (OEDataRow d : this.variants) {
                if (d.hasField("group_attr_id")) {
                    int group_id = d.getM2ORecord("group_attr_id").getID();
                    if (variantGroupings.containsKey(group_id)) {
                        variantGroupings.get(group_id).add(d);
                    } else {

                        List<OEDataRow> groupItem = new ArrayList<>();
                        groupItem.add(d);
                        variantGroupings.put(group_id, groupItem);
                    }
                }else{
                    if (variantGroupings.containsKey(0)) {
                        variantGroupings.get(0).add(d);
                    } else {
                        List<OEDataRow> groupItem = new ArrayList<>();
                        groupItem.add(d);
                        variantGroupings.put(0, groupItem);
                    }
                }
            }

            // Cart quantities are copied onto the variant rows before anything is shown. This
            // needs cart to be set before the adapter is built. Only sale_val is reset per
            // variant; the return, sample, replace, reward and discount values are only ever
            // overwritten, never cleared.
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                for (OEDataRow d : variants) {
                    d.put("sale_val", 0);
                    for (OEDataRow p : cart.cartItemList) {
                        // Product ids are matched as strings, so a cart product_id of 12 matches a
                        // variant id "12".
                        if (p.getInt("product_id").toString().equalsIgnoreCase(d.getString("id"))) {
                            if (p.getString("type").equalsIgnoreCase("normal")) {
                                // A sale line counts only when its unit matches the variant's
                                // uom_id. Otherwise sale_val stays 0.
                                if(d.getM2ORecord("uom_id").getID()==p.getInt("product_uom")) {
                                    d.put("sale_val", p.getInt("product_uom_qty"));
                                }
                            } else if (p.getString("type").equalsIgnoreCase("return")) {
                                // The stored quantity is negated, so product_uom_qty 3 gives
                                // return_val -3.
                                d.put("return_val", p.getInt("product_uom_qty") * -1);
                            } else if (p.getString("type").equalsIgnoreCase("sample")) {
                                d.put("sample_val", p.getInt("product_uom_qty"));
                            } else if (p.getString("type").equalsIgnoreCase("damaged")) {
                                d.put("replace_val", p.getInt("product_uom_qty"));
                            }
                            if (p.hasField("reward")) {
                                d.put("reward_val", p.getInt("reward"));
                            }

                            // A discount is carried over only when a discount feature is on and
                            // the cart discount is above 0.
                            if ((feature_mrp_discount || feature_price_discount)){
                                if (p.hasField("discount") && (p.getDouble("discount") > 0)){
                                    d.put("discount", p.getDouble("discount"));
                                }
                            }

                            // Only the first cart line matching a product is applied, so later
                            // lines for the same product are ignored.
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is never recycled into another
            // group's row.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_variants_list_item, parent, false);
            return new VariantGridItem(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            Typeface headingFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface fontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface fontBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

                String groupName="Default";
                // Position indexes the groupings in insertion order, which is the order each group
                // first appears in the variant list.
                List<OEDataRow> attributeProds = (List<OEDataRow>)  variantGroupings.values().toArray()[position];
                if(attributeProds.size()>0) {
                    if(attributeProds.get(0).hasField("group_name")){
                        groupName = attributeProds.get(0).getString("group_name");
                        ((VariantGridItem) holder).groupName.setText(groupName);
                    }else{
                        ((VariantGridItem) holder).groupName.setText("Default");

                    }
                }
                // Inner adapters are cached by group name, not group id, so groups that share a
                // name reuse the adapter built for the first one bound. Later binds only reattach
                // the cached adapter.
                if(groupAdapters.get(groupName)==null) {
                    ProductGroupItemAdapter adapter=new ProductGroupItemAdapter(getActivity(), attributeProds, mView);
                    groupAdapters.put(groupName, adapter);
                }
            ((VariantGridItem) holder).variantsGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
            ((VariantGridItem) holder).variantsGrid.setHasFixedSize(false);
            ((VariantGridItem) holder).variantsGrid.setNestedScrollingEnabled(false);
            ((VariantGridItem) holder).variantsGrid.setAdapter(groupAdapters.get(groupName));
        }

        @Override
        public int getItemCount() {
            return variantGroupings.size();
        }

        public void setData(List<OEDataRow> variants) {
            this.variants = variants;

            // The groupings are rebuilt from scratch with the same rule as the constructor; cart
            // quantities are not re-applied here.
            variantGroupings = new LinkedHashMap<>();

            for (OEDataRow d : this.variants) {
                if (d.hasField("group_attr_id")) {
                    int group_id = d.getM2ORecord("group_attr_id").getID();
                    if (variantGroupings.containsKey(group_id)) {
                        variantGroupings.get(group_id).add(d);
                    } else {
                        List<OEDataRow> groupItem = new ArrayList<>();
                        groupItem.add(d);
                        variantGroupings.put(group_id, groupItem);
                    }
                }else{
                    if (variantGroupings.containsKey(0)) {
                        variantGroupings.get(0).add(d);
                    } else {
                        List<OEDataRow> groupItem = new ArrayList<>();
                        groupItem.add(d);
                        variantGroupings.put(0, groupItem);
                    }
                }
            }

                this.notifyDataSetChanged();
        }


        /**
         * Both currentSelectedVariant and previousSelectedVariant must be non-null. A variant
         * without group_name is looked up under "Default", the same key onBindViewHolder uses.
         */
        public void updateSelectedItem() {
            String groupName="Default";
            if(currentSelectedVariant.hasField("group_name")){
               groupName = currentSelectedVariant.getString("group_name");
              }
            if(groupAdapters.containsKey(groupName)) {
                groupAdapters.get(groupName).updateSelectedItem(currentSelectedVariant);
            }
            // The previous group is refreshed only when the selection moved to another id, so
            // re-selecting the same variant refreshes one adapter.
            if (!previousSelectedVariant.get("id").equals(currentSelectedVariant.get("id"))) {
                String prevGroupName="Default";
                if(previousSelectedVariant.hasField("group_name")){
                    prevGroupName = previousSelectedVariant.getString("group_name");
                }
                if(groupAdapters.containsKey(prevGroupName)) {
                    groupAdapters.get(prevGroupName).updateSelectedItem(previousSelectedVariant);
                }

            }
        }

        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView groupName;
            RecyclerView variantsGrid;

            VariantGridItem(View itemView) {
                super(itemView);
                groupName = (TextView) itemView.findViewById(R.id.groupName);
                variantsGrid = (RecyclerView) itemView.findViewById(R.id.variantsGrid);
            }
        }
    }

    /**
     * Grid of the variants in one group. It holds the same row objects as the outer grouping, so
     * values put on them here are seen there too.
     */
    /**
     * Grid adapter for the variants of one combo. Tapping a card makes it the current selection
     * and fills the detail fields from that row.
     */
    public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context mContext;
        LayoutInflater inflater = null;
        List<OEDataRow> variants;
        View mView;

        public ProductGroupItemAdapter(Context context,
                                  List<OEDataRow> variants,
                                  View view) {
            this.variants = variants;
            this.mContext = context;
            this.mView = view;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Unlike the outer adapter, this loop has no break, so every matching cart line is
            // applied. A later line of the same type overwrites an earlier one.
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                for (OEDataRow d : variants) {
                    d.put("sale_val", 0);
                    for (OEDataRow p : cart.cartItemList) {
                        if (p.getInt("product_id").toString().equalsIgnoreCase(d.getString("id"))) {
                            if (p.getString("type").equalsIgnoreCase("normal")) {
                                if(d.getM2ORecord("uom_id").getID()==p.getInt("product_uom")) {
                                    d.put("sale_val", p.getInt("product_uom_qty"));
                                }
                            } else if (p.getString("type").equalsIgnoreCase("return")) {
                                d.put("return_val", p.getInt("product_uom_qty") * -1);
                            } else if (p.getString("type").equalsIgnoreCase("sample")) {
                                d.put("sample_val", p.getInt("product_uom_qty"));
                            } else if (p.getString("type").equalsIgnoreCase("damaged")) {
                                d.put("replace_val", p.getInt("product_uom_qty"));
                            }
                            if (p.hasField("reward")) {
                                d.put("reward_val", p.getInt("reward"));
                            }
                        }
                    }
                }
            }
        }

        @Override

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_variants, parent, false);
            return new VariantGridItem(view);
        }

        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView variantName;
            TextView saleValue;
            TextView stockValue;
            ImageView schemeIndicator, priority;
            RelativeLayout grid_item_layout;
            CardView parentCard;
            RelativeLayout stockLayoutParent;

            VariantGridItem(View itemView) {
                super(itemView);
                variantName = (TextView) itemView.findViewById(R.id.variantName);
                saleValue = (TextView) itemView.findViewById(R.id.saleValue);
                stockValue = (TextView) itemView.findViewById(R.id.stockValue);
                schemeIndicator=itemView.findViewById(R.id.schemeIndicator);
                priority = (ImageView) itemView.findViewById(R.id.priority);
                grid_item_layout=(RelativeLayout) itemView.findViewById(R.id.grid_item_layout);
                parentCard = itemView.findViewById(R.id.parentCard);
                stockLayoutParent=(RelativeLayout) itemView.findViewById(R.id.stockLayoutParent);
            }
        }

        /**
         * Every view state is set on both branches so that a recycled holder does not keep the
         * previous item's highlight, colours or visibility.
         */
        public void updateCurrentUI(RecyclerView.ViewHolder holder, OEDataRow d) {
            // Only the currently selected variant gets the bordered background.
            if (currentSelectedVariant.getInt("id").equals(d.getInt("id"))) {
                ((VariantGridItem) holder).parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));
            } else {
                ((VariantGridItem) holder).parentCard.setBackground(null);
            }
            String product_name = "";
            if (d.hasField("variant_name") && !d.getString("variant_name").equalsIgnoreCase("")) {
                // The bracketed code depends on the installed module check, not on the
                // feature_print_product_code field. The field only decides whether the name is
                // appended or replaces the code.
                if (d.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code",mContext)) {
                    product_name = "[" + d.getString("default_code") + "]";
                }
                // With code "A1" and variant_name "Red", both flags on gives "[A1] Red". With the
                // code flag off, only "Red" is shown. With the name flag off, only "[A1]" or an
                // empty string is shown.
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        product_name += (" " + d.getString("variant_name"));
                    } else {
                        product_name = d.getString("variant_name");
                    }

                }
                ((VariantGridItem) holder).variantName.setText(product_name);
            } else {
                // Falls back to name when variant_name is missing or empty; the rules are
                // otherwise the same as above.
                if (d.hasField("default_code")&& ModulesConfig.IsInstalled("feature_print_product_code",mContext)) {
                    product_name = "[" + d.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        product_name += (" " + d.getString("name"));
                    } else {
                        product_name = d.getString("name");
                    }

                }
                ((VariantGridItem) holder).variantName.setText(product_name);
            }

            // Zero or negative quantities are shown as "0" in the neutral colours; only a positive
            // sale turns the name and value green.
            if (d.hasField("sale_val") && d.getInt("sale_val") > 0) {
                ((VariantGridItem) holder).saleValue.setText(d.getString("sale_val"));
                ((VariantGridItem) holder).saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                ((VariantGridItem) holder).variantName.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem) holder).saleValue.setText("0");
                ((VariantGridItem) holder).saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                ((VariantGridItem) holder).variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));
            }

            // Stock follows the same rule: only a positive stock_val is shown and coloured.
            if (d.hasField("stock_val") && d.getInt("stock_val") > 0) {
                ((VariantGridItem) holder).stockValue.setText(d.getString("stock_val"));
                ((VariantGridItem) holder).stockValue.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem) holder).stockValue.setText("0");
                ((VariantGridItem) holder).stockValue.setTextColor(getResources().getColor(R.color.colorHeading));
            }

            if (d.hasField("schemesAvalilable") && d.getInt("schemesAvalilable") > 0) {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.GONE);
            }

            ((VariantGridItem) holder).priority.setVisibility(View.GONE);
            // The indicator is hidden first and shown only for a positive priority, so a negative
            // priority also leaves it hidden.
            if (d.hasField("priority") && d.getFloat("priority") != 0) {
                if(d.getFloat("priority") > 0) {
                    ((VariantGridItem) holder).priority.setVisibility(View.VISIBLE);
                }
            }

            // The stock area is shown only when stock is updated while ordering.
            if(feature_update_stock_while_ordering) {
                ((VariantGridItem) holder).stockLayoutParent.setVisibility(View.VISIBLE);
            }else{
                ((VariantGridItem) holder).stockLayoutParent.setVisibility(View.GONE);

            }

        }

        public ProductGroupItemAdapter(Context context) {
            mContext = context;
        }

        public void setData(List<OEDataRow> variants) {
            this.variants = variants;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Typeface typeFaceSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface typeFaceRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface typeFaceBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

            // Uses the holder's adapter position rather than the position argument.
            final OEDataRow row = variants.get(holder.getAdapterPosition());
            updateCurrentUI(holder, row);
            VariantGridItem item = (VariantGridItem) holder;

            item.grid_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The old selection must be saved before currentSelectedVariant is replaced.
                    previousSelectedVariant = currentSelectedVariant;
                    // Reads the position at click time, not the position at bind time, so the row
                    // matches the holder's current place.
                    currentSelectedVariant = variants.get(holder.getAdapterPosition());
                    ModifiedSearchableSpinner variantName = (ModifiedSearchableSpinner) mView.findViewById(R.id.variantName);
                    TextView templatePrice = (TextView) mView.findViewById(R.id.templatePrice);
                    TextView currentStockValue = (TextView) mView.findViewById(R.id.currentStockValue);
                    TextView mbqValue = (TextView) mView.findViewById(R.id.mbqValue);
                    TextView schemeDesc = (TextView) mView.findViewById(R.id.schemeDesc);
                    TextView prevValue = (TextView) mView.findViewById(R.id.prevValue);
                    LinearLayout schemeLayout = (LinearLayout) mView.findViewById(R.id.schemeLayout);
                    LinearLayout prevStockLayout = (LinearLayout) mView.findViewById(R.id.prevStockLayout);
                    TextView priceFactor = (TextView) mView.findViewById(R.id.priceFactor);
                    EditText normalSaleValue = (EditText) mView.findViewById(R.id.normalSaleValue);
                    EditText normalStockValue = (EditText) mView.findViewById(R.id.normalStockValue);
                    TextView productMRP = (TextView) mView.findViewById(R.id.productMRP);
                    LinearLayout discountLayout = (LinearLayout) mView.findViewById(R.id.discountLayoutParent);
                    EditText discountValue = (EditText) mView.findViewById(R.id.discountValue);
                    EditText marginValue = (EditText) mView.findViewById(R.id.marginValue);

                    templatePrice.setText(MainActivity.currency_symbol + " " + row.getDouble("lst_price"));

                    if (ModulesConfig.IsInstalled("feature_card_rate", mContext) && currentSelectedVariant.hasField("attribute_json")) {
                        try {
                            String attrJson = currentSelectedVariant.getString("attribute_json");
                            JSONObject attr = new JSONObject(attrJson);
                            // A variant that already has updatedCardRate shows its stored cardRate
                            // instead of recomputing one from lst_price.
                            if (currentSelectedVariant.hasField("updatedCardRate")) {
                                try {
                                    if (attr.has("Unit Measure")) {
                                        attr.getDouble("Unit Measure");
                                    }
                                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig(currentSelectedVariant.getString("cardRate")));
                                    double cardRate = currentSelectedVariant.getDouble("updatedCardRate");
                                    priceFactor.setVisibility(View.VISIBLE);
                                    currentSelectedVariant.put("updatedCardRate", cardRate);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    double cardRate = 0.0;
                                    if (attr.has("Unit Measure")) {
                                        // Card rate is the list price per unit measure. For
                                        // example, lst_price 120 with Unit Measure 12 gives 10.
                                        // Without that attribute, the list price itself is the
                                        // card rate.
                                        cardRate = currentSelectedVariant.getDouble("lst_price") / attr.getDouble("Unit Measure");

                                        priceFactor.setText("Card Rate : " + MathHelper.roundConfig(cardRate + ""));
                                        priceFactor.setVisibility(View.VISIBLE);
                                        currentSelectedVariant.put("cardRate", cardRate);

                                    } else {
                                        cardRate = currentSelectedVariant.getDouble("lst_price");
                                        priceFactor.setText("Card Rate : " + MathHelper.roundConfig(cardRate + ""));
                                        priceFactor.setVisibility(View.VISIBLE);
                                        currentSelectedVariant.put("cardRate", cardRate);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        priceFactor.setVisibility(View.GONE);
                    }

                    // In edit or reorder mode, the row's stored mrp_discount is preferred over
                    // discount.
                    if (order_edit_mode || bundle.containsKey("reorder")) {
                        if (row.hasField("mrp_discount")) {
                            discountValue.setText(row.getString("mrp_discount"));
                        } else if (row.hasField("discount")) {
                            discountValue.setText(row.getString("discount"));
                        }

                    } else {
                        if (mrp_discount > 0) {
                            discountValue.setText("" + mrp_discount);
                        } else if (row.hasField("mrp_discount")) {
                            discountValue.setText(row.getString("mrp_discount"));
                        } else if (row.hasField("discount")) {
                            discountValue.setText(row.getString("discount"));
                        }
                    }

                    // A stored spr_margin on the variant takes priority over the shared
                    // spr_margin, which is used only when above zero.
                    if (sprMargin) {
                        if (order_edit_mode || bundle.containsKey("reorder")) {
                            if (currentSelectedVariant.hasField("spr_margin")) {
                                marginValue.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("spr_margin")));
                            } else if (spr_margin > 0) {
                                marginValue.setText("" + MathHelper.roundConfig("" + spr_margin));
                            }

                        } else {
                            if (currentSelectedVariant.hasField("spr_margin")) {
                                marginValue.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("spr_margin")));
                            } else if (spr_margin > 0) {
                                marginValue.setText("" + MathHelper.roundConfig("" + spr_margin));
                            }
                        }
                    }
                    Iterator<SpinnerObject> iterator = variantObjs.iterator();
                    int i = 0;
                    // Finds the spinner index of the tapped variant by id. The loop stops on the
                    // first match, so i is that match's index. With no match, i ends equal to
                    // variantObjs.size().
                    while (iterator.hasNext() && !iterator.next().getId().equals(currentSelectedVariant.getInt("id"))) {
                        i++;
                    }
                    variantName.setSelection(i);
                    // Converts avail_qty into units of factor_inv and labels it with the default
                    // unit name. For example, 24 / 12 gives "2" followed by the unit name.
                    String avail_stock = MathHelper.roundDown(row.getDouble("avail_qty") / (float) row.getFloat("factor_inv")) + " " + row.getString("default_uom_name");
                    // Missing or non-positive stock is shown as a plain "0", with no unit.
                    if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
                        currentStockValue.setText("" + avail_stock);
                    } else {
                        currentStockValue.setText("0");
                    }

                    // Display MRP and Discount
                    double discountPer = 0.0;
                    if (displayMRP) {
                        if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                            discountLayout.setVisibility(View.VISIBLE);
                            productMRP.setVisibility(View.VISIBLE);
                            productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2).toString());
                            // Discount is the percentage below MRP. For example, t_mrp 200 and
                            // lst_price 150 give (200 - 150) * 100 / 200 = 25. The > 0 check rules
                            // out division by zero, and t_mrp is preferred over mrp.
                            discountPer = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("t_mrp");
                        } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                            discountLayout.setVisibility(View.VISIBLE);
                            productMRP.setVisibility(View.VISIBLE);
                            productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2).toString());
                            discountPer = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("mrp");
                        } else {
                            discountLayout.setVisibility(View.GONE);
                            productMRP.setVisibility(View.GONE);
                        }
                    } else {
                        discountLayout.setVisibility(View.GONE);
                        productMRP.setVisibility(View.GONE);
                    }

                    // This always overwrites discountValue, so the edit/reorder pre-fill above
                    // never stays on screen. A global mrp_discount above zero takes priority over
                    // the computed MRP discount.
                    if (mrp_discount > 0) {
                        discountValue.setText("" + MathHelper.roundConfig("" + mrp_discount));
                    } else {
                        discountValue.setText("" + MathHelper.roundConfig(discountPer + ""));
                    }

                    // This visibility overrides the one set in the MRP block. INVISIBLE keeps the
                    // row's space in the layout, while GONE above removes it.
                    if (feature_mrp_discount || feature_price_discount) {
                        discountLayout.setVisibility(View.VISIBLE);
                    } else {
                        discountLayout.setVisibility(View.INVISIBLE);
                    }

                    // This is the last write to discountValue, so it decides what is shown. When
                    // none of its branches applies, the value from the MRP-based discount above
                    // stays.
                    if (mrp_discount > 0) {
                        discountValue.setText("" + mrp_discount);
                    } else if (currentSelectedVariant.hasField("mrp_discount")) {
                        discountValue.setText(currentSelectedVariant.getString("mrp_discount"));
                    } else if (currentSelectedVariant.hasField("discount")) {
                        discountValue.setText(currentSelectedVariant.getString("discount"));
                    }

                    // Without retailer stock, the whole previous-stock row is removed rather than
                    // showing 0.
                    if (feature_retailer_stock) {
                        if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                            prevValue.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                        } else {
                            prevValue.setText("Prev : " + 0);
                        }
                    } else {
                        prevStockLayout.setVisibility(View.GONE);
                    }
                    if (feature_secondary_suggested_order) {
                        if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                            // A sugg value takes priority over qty_recommended. Either one is
                            // divided by factor_inv, so sugg 36 with factor_inv 12 shows 3.
                            mbqValue.setText(MathHelper.roundFloat((float) (row.getDouble("sugg").doubleValue() / row.getDouble("factor_inv").doubleValue())) + "");
                        } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                            mbqValue.setText(MathHelper.roundFloat((float) (row.getDouble("qty_recommended").doubleValue() / row.getDouble("factor_inv").doubleValue())) + "");
                        } else {
                            mbqValue.setText(0 + "");
                        }

                    } else {
                        // Without secondary suggestions, a recommendation is shown only when
                        // product suggestion is enabled. Otherwise the field shows 0.
                        if (feature_product_suggestion) {
                            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                                mbqValue.setText(MathHelper.roundFloat((float) (row.getDouble("qty_recommended").doubleValue() / row.getDouble("factor_inv").doubleValue())) + "");
                            } else {
                                mbqValue.setText(0 + "");
                            }
                        } else {
                            mbqValue.setText(0 + "");

                        }
                    }
                    // A non-positive or missing quantity leaves the field empty instead of showing
                    // 0.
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
                    // The scheme count is shown only when positive. Exceptions from the popup are
                    // caught, so a failure there does not crash the click.
                    if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                        schemeDesc.setVisibility(View.VISIBLE);
                        schemeLayout.setVisibility(View.VISIBLE);
                        schemeDesc.setText(row.getInt("schemesAvalilable") + " schemes Available.");
                        schemeDesc.setOnClickListener(new View.OnClickListener() {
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
                        schemeDesc.setVisibility(View.GONE);
                        schemeLayout.setVisibility(View.GONE);
                    }
                    variantGridAdapter.updateSelectedItem();
                }
            });
            // currentSelectedVariant must be set before the first bind, because every bind
            // compares against its id. The matching card gets the blue border, and all others are
            // cleared.
            if (currentSelectedVariant.getInt("id").equals(row.getInt("id"))) {
                item.parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));

            } else {
                item.parentCard.setBackground(null);
            }

            String pName = "";
            // Falls back to the template name when variant_name is missing or empty. The bracketed
            // default_code is kept only when both name and code printing are on, giving for
            // example "[ABC] Soap". With name printing off, only the code, or an empty string, is
            // shown.
            if (!(row.hasField("variant_name") && !row.getString("variant_name").equalsIgnoreCase(""))) {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    pName = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code)
                        pName = pName + " " + row.getString("name");
                    else
                        pName = row.getString("name");
                }
                item.variantName.setText(pName);
            } else {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    pName = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code)
                        pName = pName + " " + row.getString("variant_name");
                    else
                        pName = row.getString("variant_name");
                }
                item.variantName.setText(pName);
            }

            // A positive sale_val turns both the quantity and the name green. Other rows keep the
            // default heading colours.
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                item.saleValue.setText(row.getString("sale_val"));
                item.saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                item.variantName.setTextColor(getResources().getColor(R.color.greenProgress));

            } else {
                item.saleValue.setText("0");
                item.saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                item.variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));

            }
            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                item.stockValue.setText(row.getString("stock_val"));
                item.stockValue.setTextColor(getResources().getColor(R.color.greenProgress));

            } else {
                item.stockValue.setText("0");
                item.stockValue.setTextColor(getResources().getColor(R.color.colorHeading));

            }

            if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                item.schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                item.schemeIndicator.setVisibility(View.GONE);
            }

            item.priority.setVisibility(View.GONE);
            // The priority marker is hidden by default and shown only for a positive priority
            // value.
            if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
                item.priority.setVisibility(View.VISIBLE);
            }

            // The stock entry area follows the update-stock-while-ordering feature.
            if (feature_update_stock_while_ordering) {
                item.stockLayoutParent.setVisibility(View.VISIBLE);
            } else {
                item.stockLayoutParent.setVisibility(View.GONE);
            }

        }

        /**
         * Finds the row with the same id and refreshes only that item. If no id matches, index
         * ends equal to variants.size().
         */
        public void updateSelectedItem(final OEDataRow row) {
            int index = 0;
            for (OEDataRow varient : variants) {
                if (!varient.get("id").equals(row.get("id"))) {
                    index++;
                } else {
                    break;
                }
            }
            notifyItemChanged(index);
        }

        @Override
        public int getItemCount() {
            return variants.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView never reuses a holder bound for
            // one position at another.
            return position;

        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, not row ids, so they do not follow a variant if the list is
            // reordered.
            return position;
        }
    }


}
