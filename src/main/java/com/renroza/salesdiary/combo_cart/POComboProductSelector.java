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

public class POComboProductSelector extends BaseTabLayoutFragment {

    private OEGroup smartcart = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    private OEGroup recommendedProds = null;
    /**
     * TreeMap keeps variant groups and category groups sorted by key.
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
    static double spr_margin;
    CatalogImageAdapter adapter;
    Button addToCart;
    private Bundle bundle;
    POCartObject cart;
    ImageView cartImage;
    TextView cartItems;
    TextView cartTotal;
    private PopupWindow catalogPopUpWindow;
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
    String finalQtyValue;
    ImageButton increaseQuantity;
    CircleIndicator indicator;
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
    private boolean updatePrice;
    PopupWindow variantListPopup;
    String schemesIDsAvailable = "";
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    private boolean feature_stock_restrict = false;
    private boolean feature_focus = false;
    private boolean feature_retailer_mbq = false;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_secondary_product_credit_days = false;
    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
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
    Double minValue;
    /**
     * The chained assignment sets minValue to 0.0 first, then maxValue, so neither starts as null.
     */
    Double maxValue = minValue = 0.0;
    String StockDisplay = "SUP : ";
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


}
