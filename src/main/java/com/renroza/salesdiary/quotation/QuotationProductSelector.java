/*
 * Lets a user price a quotation for one customer. Territory products are loaded and reduced to one
 * row per value of a configured attribute, and each row takes a typed amount, discount and
 * commission. onCreate resolves the customer, distributor, territory and visit context from the
 * arguments and the user's setup, then creates the shared QuotationCartObject; onCreateView builds
 * the screen and starts loading. LoadData picks a pricelist, merges its prices into every product
 * row and builds the category and custom tabs. Typed values are written straight into the rows,
 * and the cart bar turns every row with a positive quote_amount into a single-unit "normal" line
 * while totals are recomputed from the same rows. After each load the strict-pricelist check may
 * close the screen, and popups plus nested variant grids handle discarding the visit, changing
 * distributor, unit entry and scheme details.
 */
package com.renroza.salesdiary.quotation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabFragment;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.productionorder.POCartPopup;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product-selection screen on the tab-layout base: the overrides below supply the product rows
 * (LoadData), the tab order (setupDataHashMap) and the row views (createRecyclerViewHolder,
 * CreateRecyclerListItemView), while the fields hold the resolved visit context, feature switches
 * and popup state that the handlers share.
 */
public class QuotationProductSelector extends BaseTabLayoutFragment {
    /**
     * The shared cart; assigned in onCreate, re-read from QuotationCartObject.getInstance() in
     * onCreateView and replaced again by RefreshFullPage, so handlers must read this field at the
     * moment they run rather than keep their own reference.
     */
    QuotationCartObject cart;
    /**
     * Assigned only by ShowUOMPicker; the cart-bar click dismisses it when present so the unit
     * picker does not stay open behind the cart.
     */
    PopupWindow popupWindow;
    VariantGridAdapter variantGridAdapter;
    TextView cartTotal, cartItems, productTitleTextView, distributorSelect;
    /**
     * Feature switches read once from ModulesConfig in onCreate; later checks in this class use
     * these fields, except where a method re-reads a switch into a local of the same name.
     */
    private boolean feature_stock_restrict, feature_focus, feature_sale_scheme, feature_retailer_mbq, feature_secondary_suggested_order, feature_secondary_product_credit_days, feature_disable_auto_sale,
            feature_retailer_stock, feature_productreturn, feature_product_damaged, feature_sample, feature_sample_parent_link, feature_quickcart, feature_update_stock_while_ordering, has_favourites,
            feature_show_replace_quickcart, feature_show_sample_quickcart, feature_product_suggestion, feature_retailer_rewards, feature_strict_pricelist, feature_mrp_discount, feature_price_discount,role_vansales,
            feature_retailer_sale_options, displayMRP;
    ImageView cartImage, distributorChangeImage;
    LinearLayout distributorLayout;
    /**
     * Static, so it is shared by every instance; the constructor resets it to false, and the back
     * handler treats false as an unconfirmed order that may need the discard popup.
     */
    @SuppressLint("StaticFieldLeak")
    static public boolean orderConfirmed = false;
    /**
     * True from onCreateView until onDestroyView.
     */
    public static boolean orderInProgress = false;
    /**
     * Static defaults for the discount and margin boxes of the variant detail panel; onCreate
     * resets both to 0 so values left by an earlier screen do not carry into a new one.
     */
    static double mrp_discount = 0, spr_margin = 0;
    String schemesIDsAvailable = "";
    /**
     * Result of the latest territory product load, handed to setDataList.
     */
    private List<OEDataRow> finalRenderList;
    PopupWindow variantListPopup;
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    /**
     * Optional tab groups; selectTerritoryProductInSequence sets all four back to null on every
     * load, and the AddTo helpers create each one lazily on its first row.
     */
    private OEGroup smartcart = null, customProds = null, favouriteProds = null,recommendedProds=null;
    List<OEDataRow> catelogList;
    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
    private boolean dismissCheck, popupShown = false, sprMargin;
    /**
     * Reset at the start of each LoadData; the pricelist steps set the flag and append reasons to
     * invalid_price_message, which validatePricelist shows when strict pricing is on.
     */
    boolean invalidPricelist = false;
    String invalid_price_message = "";
    Callable<String> onDismissAction = null;
    private boolean feature_print_product_name = false, feature_print_product_code = false;

    /**
     * Firebase Performance trace started in onCreateView and stopped in the page-load callbacks,
     * tagged with whether categories were shown, whether a product sync ran and whether the
     * pricelist was invalid.
     */
    Trace ProductSelectorRenderTrace;
    private int beatplanid;
    private int beatscheduleid = 0;
    private Bundle bundle;
    View cartlayout;
    private PopupWindow catalogPopUpWindow;
    String comment;
    /**
     * Selection state for the variant grids: the click handler moves current into previous before
     * choosing a new one, and VariantGridAdapter.updateSelectedItem redraws both cells; current
     * must be non-null before any variant cell is bound.
     */
    OEDataRow currentSelectedVariant, previousSelectedVariant;
    private int current_selected_uom_id;
    ImageButton decreaseQuantity, increaseQuantity;
    float discount;
    private OEDataRow distributorData;
    private int distributor_id;
    String finalQtyValue;
    EditText lastItem;
    String lastItemType;
    private CartViewHolder lastSelectedLayout;
    LinearLayout layoutReplace, layoutScheme, layout_price, layout_sample_parent, totalPriceLayout;
    ViewPager mPager;
    TextView mode_damaged, mode_normal, mode_return, mode_sample;
    double old_unit_price;
    String parent_order_mid;
    Boolean priceedit_enabled;
    TextView product_discount, sampleParentText, totalTextView;
    private String product_ids;
    ProductsFavoriteDB productsFavoriteDB;
    EditText qtypicker, unitpriceTextView;
    private OEDataRow retailerObj;
    private int retailer_id;
    String retailer_mid;
    List<SpinnerObject> spinnerRows;
    Spinner spn_scheme, uom_spinner;
    private int territory_id;
    ImageView unit_price_dicount;
    List<OEDataRow> uomData;
    private boolean updatePrice;
    /**
     * Grouping maps cleared at the start of every product load; groups maps a category key to the
     * OEGroup that becomes that category's tab.
     */
    TreeMap<String, OEGroup> variantGroups = new TreeMap<>();
    TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<>();
    HashMap<String, List<OEDataRow>> schemesData = new HashMap<>();
    TreeMap<String, OEGroup> groups = new TreeMap<>();
    /**
     * Business-group ids shared by the distributor-customer relations and the current user,
     * rebuilt in LoadData and turned into a group_id filter on the product query.
     */
    List<Object> dist_bg_list = new ArrayList<>();
    /**
     * Set when the cart popup is opened from the cart bar.
     */
    boolean onReturn = false;
    /**
     * Set when the user backs out or confirms the discard popup, and cleared again when that popup
     * is cancelled.
     */
    boolean backPressed = false;
    private String vansale_mid = "";
    OEDataRow lastSelectedRow = new OEDataRow();
    HashMap<String, List<OEDataRow>> mappedSchemes = new HashMap<>();
    /**
     * Pricelist chosen by findPricelist; 0 means none. It is also the value given to the cart
     * created in onCreate, because LoadData runs later.
     */
    int pricelist_id = 0;
    int scheme_id = 0;
    int last_changed_uom_id = 0;
    OEDataRow product_uom_row = null;
    int foc_product_id = 0;
    boolean order_edit_mode = false;
    private boolean unscheduled_visit = false;
    boolean product_demo = false;
    boolean hasSale = false, hasReplace = false;
    private boolean itempickerShown = false;
    int replacement_reason_id = 0;
    float discount_percent = 0;
    Float unit_price = null;
    Double minValue = 0.0, maxValue = 0.0;
    /**
     * Prefix for stock labels; onCreate switches it to the van form for the van-sales role.
     */
    String StockDisplay = "SUP : ";
    float finalUnitPrice = 0;
    boolean unitPriceChanged = false;
    List<OEDataRow> retailerConfig = new ArrayList<>();
    private String type = "";
    private int catalogeShowingProductID = 0;
    int currentPage = 0;
    int NUM_PAGES = 0;
    private boolean pickershown = false;
    boolean defaultSet = false;
    float unit_discount_value = 0;
    private boolean has_scheme = false;
    private boolean productDownloadCalled = false;
    /**
     * Chooses the table the customer row is read from: retailer, project or sale_lead; any other
     * value leaves retailerObj unset.
     */
    String called_from = "retailer";
    List<SpinnerObject> variantObjs = new ArrayList<>();
    List<OEDataRow> filteredVariants = new ArrayList<>();
    List<OEDataRow> prodRecommendationTemplates = new ArrayList<>();
    /**
     * Kept so the next showVariantSearchLayout call can detach it before attaching a fresh watcher
     * to the same search box.
     */
    private TextWatcher variantSearchWatcher;

    /**
     * Clears the static confirmation flag, the production-order popup flag and the
     * production-order cart object, so each new selector starts with nothing confirmed.
     */
    public QuotationProductSelector() {
        orderConfirmed = false;
        POCartPopup.popupShown = false;
        POCartObject.NullifyCartObject();
    }

    /**
     * Resolves everything the screen needs before any view exists: grouping attribute, feature
     * switches, customer row, distributor and territory, visit kind and finally the cart. The
     * order matters because the customer row feeds the beat-plan lookup and every resolved id is
     * passed to QuotationCartObject.Initialize.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        // Base-class switches: rows cannot be dragged and lists use RecyclerView.
        AllowDrag = false;
        isRecyclerView = true;
        setHasOptionsMenu(true);
        bundle = getArguments();
        mrp_discount = 0;
        spr_margin = 0;
        // An order_mid argument means an existing order is being edited; the cart is then loaded
        // from that order instead of starting empty.
        if (bundle != null && bundle.containsKey("order_mid")) {
            parent_order_mid = bundle.getString("order_mid");
            order_edit_mode = true;
        }

        // Attribute key used to group products on the quotation
        try {
            // Only the first ApplicationDB row is read; when its config_json carries
            // quotation_label, that key chooses which attribute_json entry groups the products.
            // Any failure here, an empty table included, is rethrown and stops the fragment from
            // being created.
            OEDataRow appConfig = new ApplicationDB(mContext).select().get(0);
            if (appConfig.hasField("config_json")) {
                JSONObject config = appConfig.getJSON("config_json");
                if (config.has("quotation_label"))
                    attribute_group = config.getString("quotation_label");
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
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
        has_favourites = ModulesConfig.IsInstalled("feature_secondary_product_favourite", getActivity());
        displayMRP = ModulesConfig.IsInstalled("feature_display_mrp", mContext);
        sprMargin = ModulesConfig.IsInstalled("feature_spr_margin", mContext);
        feature_strict_pricelist = ModulesConfig.IsInstalled("feature_strict_pricelist", mContext);
        role_vansales = ModulesConfig.IsInstalled("role_vansales", getActivity());
        feature_mrp_discount = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
        feature_price_discount = ModulesConfig.IsInstalled("feature_price_value_discount", mContext);
        feature_print_product_name = ModulesConfig.IsInstalled("feature_print_product_name", mContext);
        feature_print_product_code = ModulesConfig.IsInstalled("feature_print_product_code", mContext);
        // Get retailer ID
        if (bundle != null && bundle.containsKey("partner_id") && bundle.getInt("partner_id") != 0) {
            retailer_id = bundle.getInt("partner_id");
        } else if (bundle != null && bundle.containsKey("retailer_id") && bundle.getInt("retailer_id") != 0) {
            retailer_id = bundle.getInt("retailer_id");
        }else if (bundle != null && bundle.containsKey("customer_id") && bundle.getInt("customer_id") != 0) {
            retailer_id = bundle.getInt("customer_id");
        }else if (bundle != null && bundle.containsKey("lead_id") && bundle.getInt("lead_id") != 0) {
            retailer_id = bundle.getInt("lead_id");
        }
        if (bundle.containsKey("called_from")) {
            called_from = bundle.getString("called_from");
        }

        if (bundle != null && bundle.containsKey("demo")) {
            product_demo = bundle.getBoolean("demo");
        }

        try {
            // Three ways to find the customer row: by numeric id, by the retailer_mid string when
            // no id was given, or a fallback that re-reads customer_id; each picks its table from
            // called_from.
            if (retailer_id > 0) {
                if (called_from.equalsIgnoreCase("retailer")) {
                    retailerObj = new RetailerDB(getActivity()).select(retailer_id);}
                else if (called_from.equalsIgnoreCase("project")) {
                    retailerObj = new ProjectsDB(getActivity()).select(retailer_id);}
                else if (called_from.equalsIgnoreCase("sale_lead")) {
                    retailerObj = new LeadsDB(getActivity()).select(retailer_id);}
            }
            else if (bundle != null && bundle.containsKey("retailer_mid") && !"".equals(bundle.getString("retailer_mid")) && !(bundle.getString("retailer_mid") == null)) {
                retailer_mid = bundle.getString("retailer_mid");
                if (called_from.equalsIgnoreCase("retailer")) {
                    retailerObj = new RetailerDB(getActivity()).select(retailer_mid);
                }else if (called_from.equalsIgnoreCase("project")) {
                    retailerObj = new ProjectsDB(getActivity()).select(retailer_mid);
                }else if (called_from.equalsIgnoreCase("sale_lead")) {
                    retailerObj = new LeadsDB(getActivity()).select(retailer_mid);
                }
                // A mid that finds no row leaves retailerObj null and retailer_id 0; the user gets
                // a toast and loading continues.
                if (retailerObj != null) {
                    retailer_id = retailerObj.getInt("id");
                } else {
                    Toast.makeText(getActivity(),
                            "Invalid condition occured... contact administrator",
                            Toast.LENGTH_SHORT).show();
                    aLog.error("Retailer mID not passed in bundle");
                }
            } else {
                // Fallback path: customer_id is taken even when it is 0, and sale_lead without
                // customer_id selects with the current retailer_id. Reading retailer_mid from a
                // null row throws, which the catch below only prints.
                if (bundle.containsKey("customer_id")){
                    retailer_id = bundle.getInt("customer_id");
                    if (called_from.equalsIgnoreCase("retailer")) {
                        retailerObj = new RetailerDB(getActivity()).select(retailer_id);
                    }else if (called_from.equalsIgnoreCase("project")) {
                        retailerObj = new ProjectsDB(getActivity()).select(retailer_id);
                    }
                }else if (called_from.equalsIgnoreCase("sale_lead")) {
                    retailerObj = new LeadsDB(getActivity()).select(retailer_id);
                }
                retailer_mid = retailerObj.getString("retailer_mid");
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
        // Territory starts at 0 and is filled by one of the branches below; 0 later means the
        // product query adds no territory filter.
        territory_id = 0;
        if(role_vansales)
            StockDisplay = "VAN : ";

        try {
            // With the distributor feature or van-sales role, the user's own partner is the
            // distributor and the territory comes from its first territory_product row, with an
            // alert when there is none. A delivery executive uses the parent of the user's partner
            // instead.
            if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || role_vansales) {
                distributor_id = OEUser.current(getActivity()).getPartnerId();
                List<OEDataRow> partnerTerritory = new TerritoryProductDB(mContext).selectRaw("distributor_id = " + distributor_id, "limit 1");
                if (partnerTerritory.size() > 0 && partnerTerritory.get(0).hasField("territory_id")) {
                    territory_id = partnerTerritory.get(0).getM2ORecord("territory_id").getID();
                } else {
                    ShowAlertDialog(mContext, "Config error!", "Van territory configuration error! Try Master Sync or Contact support team.");
                }
            } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                OEDataRow user = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                if (user != null && user.hasField("parent_id")) {
                    distributor_id = user.getInt("parent_id");
                }
                List<OEDataRow> partnerTerritory = new TerritoryProductDB(mContext).selectRaw("distributor_id = " + distributor_id, "limit 1");
                if (partnerTerritory.size() > 0 && partnerTerritory.get(0).hasField("territory_id")) {
                    territory_id = partnerTerritory.get(0).getM2ORecord("territory_id").getID();
                }
            } else {
                // Otherwise the ids come from the arguments; without territory_id the beat plan
                // gives the territory, and that territory's first territory_product row can then
                // replace the distributor taken from the arguments.
                if (bundle != null && bundle.containsKey("distributor_id")) {
                    distributor_id = bundle.getInt("distributor_id");
                } else if (bundle != null && bundle.containsKey("supplier_id")) {
                    distributor_id = bundle.getInt("supplier_id");
                }
                if (bundle != null && bundle.containsKey("territory_id")) {
                    territory_id = bundle.getInt("territory_id");
                } else {
                    if (beatplanid > 0) {
                        List<OEDataRow> beatPlan = new BeatPlanDB(getActivity()).select("id = ? ", new String[]{beatplanid + ""});
                        if (beatPlan.size() > 0) {
                            territory_id = Integer.parseInt(beatPlan.get(0).getM2ORecord("territory_id").getValue());
                            List<OEDataRow> partnerTerritory = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                            if (partnerTerritory.size() > 0 && partnerTerritory.get(0).hasField("distributor_id")) {
                                distributor_id = partnerTerritory.get(0).getM2ORecord("distributor_id").getID();
                            }
                        }
                    }
                }
            }

            // An inactive distributor is dropped by zeroing its id; when no row is found the id
            // stays as resolved.
            distributorData = new DistributorDB(mContext).select(distributor_id);
            if (distributorData!=null && !distributorData.getBoolean("active")){
                distributor_id=0;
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
        // Visit kind: with the visit-frequency or must-visit feature the argument decides and its
        // absence counts as unscheduled; otherwise a visit is scheduled exactly when a beat
        // schedule id is present.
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
            // Edit mode loads the existing order into the cart and records whether it holds
            // damaged (replacement) lines and any other (sale) lines.
            if (order_edit_mode) {
                cart = QuotationCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, parent_order_mid, distributor_id, territory_id);

                for (OEDataRow cartitem : cart.cartItemList) {
                    if (!cartitem.getString("type").equalsIgnoreCase("damaged")) {
                        hasSale = true;
                    } else {
                        hasReplace = true;
                    }
                }
            } else {
                // Without a beat plan, the customer's plan is used only when exactly one plan
                // includes them; none or several leave it 0.
                if (beatplanid == 0) {
                    try {
                        List<OEDataRow> result = new BeatPlanRetailerDB(getActivity()).select("retailer_id = ?", new String[]{retailerObj.getInt("id") + ""});
                        if (result.size() == 1) {
                            beatplanid = result.get(0).getM2ORecord("beat_plan_id").getID();
                        }
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                }

                // pricelist_id is still 0 here, since findPricelist first runs in LoadData.
                cart = QuotationCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, territory_id, distributor_id, pricelist_id, bundle, unscheduled_visit, "M");
            }
        } catch (Exception e) {
            // A failure here leaves cart as it was and only shows a toast and a log line.
            Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
            aLog.error("Error during cart creation and product filtering");
        }
    }

    /**
     * Title is the customer name, or the configured quote label when no customer row was found.
     */
    @Override
    public String setFragmentTitle() {
        if (retailerObj != null) {
            return retailerObj.getString("name");
        } else {
            return "Place " + LabelConfigModel.Quote;
        }
    }

    /**
     * Builds the screen: starts the render trace, re-reads the shared cart, inflates the layout,
     * wires the cart bar, distributor label, back handling and search results, then starts the
     * data load. Returns null and pops back when no valid grouping column exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        orderInProgress = true;

        try {
            // Tracing failures are printed and ignored; the attributes set here are overwritten
            // later as loading decides them.
            ProductSelectorRenderTrace = FirebasePerformance.getInstance().newTrace("SecondaryProductSelectorRender");
            ProductSelectorRenderTrace.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
            ProductSelectorRenderTrace.putAttribute("variant", "false");
            ProductSelectorRenderTrace.putAttribute("showCategories", "true");
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "false");
            ProductSelectorRenderTrace.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Allows CheckIfProductDownloaded one sync attempt per view creation.
        productDownloadCalled = false;
        try {
            productsFavoriteDB = new ProductsFavoriteDB(mContext);
        }catch (Exception e){e.printStackTrace();}

        // Picks up the cart created in onCreate or replaced since, so this view works on the
        // current shared instance.
        cart = QuotationCartObject.getInstance();

        // Base options: the all-products section gets its own tab and pages load asynchronously.
        ShowAlldataInSeperateTab(true);
        EnableAsyncPageLoad(true);
        initView(inflater, container);
        if (ModulesConfig.IsInstalled("feature_hide_product_category_tabs", mContext)) {
            // use only all tab.
            onlyAllTab = true;
            ProductSelectorRenderTrace.putAttribute("showCategories", "false");
        }
        try {
            // Without a known grouping column the tabs cannot be built, so an error is shown and
            // the screen leaves. Clearing the back override before onBackPressed makes the call
            // pop the fragment instead of re-entering this screen's own back handler.
            if (GroupColumn == null && (GetGroupKey().equalsIgnoreCase("") || db(getActivity()).getModelColumn(GetGroupKey()) == null)) {
                BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");
                scope.main().setOnBackPressed(null, null);//back stack override no more pop back
                scope.main().onBackPressed();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);
        // The activity's search view is hidden; searching here goes through this fragment's own
        // menu item.
        new AppScope(mContext).main().searchView.setVisibility(View.GONE);

        cartTotal = (TextView) mView.findViewById(R.id.product_selector_total);
        cartItems = (TextView) mView.findViewById(R.id.product_selector_items);
        cartImage = (ImageView) mView.findViewById(R.id.product_selector_cart_image);
        try {
            cartlayout = mView.findViewById(R.id.product_selector_cart_layout);
            // Cart bar tap: the cart is rebuilt from nothing out of every loaded row with a
            // positive quote_amount, each as one normal unit priced at that amount. Example: rows
            // A at 1200 and B at 0 give one line, A, with price_unit 1200 and product_uom_qty 1.
            // Clearing first means repeated taps never duplicate lines.
            cartlayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    if (popupWindow!=null)
                        popupWindow.dismiss();
                    cart.cartItemList.clear();
                    // The rows themselves are added to the cart, so the fields stamped here also
                    // stay on the displayed rows.
                    for (OEDataRow product : mOriginalDataList) {
                        if (product.hasField("quote_amount") && product.getDouble("quote_amount")>0){
                            product.put("price_unit",product.getDouble("quote_amount"));
                            product.put("type","normal");
                            product.put("product_uom_qty",1);
                            cart.cartItemList.add(product);
                        }
                    }

                    // An empty result shows a toast instead of the cart popup.
                    if (cart != null && cart.cartItemList.size() > 0) {
                        try {
                            onReturn = true;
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
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!", Toast.LENGTH_SHORT).show();
        }

        try {
            distributorSelect = (TextView) mView.findViewById(R.id.product_selector_distributor);
            distributorLayout = (LinearLayout) mView.findViewById(R.id.product_selector_distributor_layout);
            distributorChangeImage = (ImageView) mView.findViewById(R.id.product_selector_distributor_image);
            // The label re-checks the distributor: an inactive one shows as not set and its id is
            // zeroed for the rest of the screen. The change icon is always hidden here.
            if (distributor_id != 0) {
                distributorData = new DistributorDB(mContext).select(distributor_id);
                if (distributorData.getBoolean("active"))
                    distributorSelect.setText(distributorData.getString("name"));
                else{
                    distributorSelect.setText("Distributor Not Set");
                    distributor_id=0;
                }
            } else {
                distributorSelect.setText("Distributor Not Set");
            }
            distributorChangeImage.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to set distributor !!!", Toast.LENGTH_SHORT).show();
        }

        // Back handling, first match wins: an open search closes and the page refreshes; demo mode
        // leaves at once; an unconfirmed order opens the discard popup when customer and beat plan
        // are known (schedule passed as 0 when absent) and otherwise leaves; a confirmed order
        // leaves.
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
                } else if (product_demo) {
                    scope.main().setOnBackPressed(null, null);//back stack override no more pop back
                    scope.main().onBackPressed();
                } else if (!orderConfirmed) {
                    if(retailer_id > 0 && beatplanid > 0 && beatscheduleid > 0){
                        DiscardOrderPopup(getActivity(), retailer_id, beatplanid,beatscheduleid);
                    }else if(retailer_id > 0 && beatplanid > 0){
                        DiscardOrderPopup(getActivity(), retailer_id, beatplanid, 0);
                    }else {
                        scope.main().setOnBackPressed(null, null);//back stack override no more pop back
                        scope.main().onBackPressed();
                    }
                } else {
                    scope.main().setOnBackPressed(null, null);//back stack override no more pop back
                    scope.main().onBackPressed();
                }
            }
        }, requireActivity());

        // Positions come from mFilteredDataList, so they must match the list the last search
        // built.
        mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    onListViewItemClicked(mFilteredDataList.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Shows totals for whatever rows are loaded so far; it runs again after each amount edit.
        updateCartDisplay();
        try {
            LoadDataAndSetupTabs();
        } catch (Exception e) {e.printStackTrace();}

        // Posted so the last-edited trackers are cleared only after the work already queued on the
        // view has run.
        mView.post(new Runnable() {
            @Override
            public void run() {
                lastItem=null;
                lastSelectedRow = new OEDataRow();
                lastItemType="";
            }
        });
        return mView;
    }

    /**
     * On each page change, waits 200 ms and then redraws that tab's list, or the whole pager when
     * the tab's fragment or adapter is not ready. Called from both load callbacks, and each call
     * registers one more listener.
     */
    public void setupPageChangeListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                mView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // position is the page index from onPageSelected, and mFragmentList is
                        // indexed the same way.
                        BaseTabFragment fragment = ((ViewPagerAdapter) mViewPager.getAdapter()).mFragmentList.get(position);
                        if (fragment != null && fragment.mRecyclerAdapter != null) {
                            fragment.mRecyclerAdapter.notifyDataSetChanged();
                        } else {
                            mViewPagerAdapter.notifyDataSetChanged();
                        }
                    }
                }, 200);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Finishing steps for the asynchronous load: page listener, strict-pricelist check, then the
     * trace is closed with the pricelist result.
     */
    @Override
    protected void AsyncPageLoadCompleteCallback() {
        setupPageChangeListener();
        validatePricelist();
        try {
            ProductSelectorRenderTrace.putAttribute("Pricelist",String.valueOf(invalidPricelist));
            ProductSelectorRenderTrace.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same finishing steps as the asynchronous callback, for the synchronous load path.
     */
    @Override
    protected void PageLoadCompleteCallback() {
        setupPageChangeListener();
        validatePricelist();
        try {
            ProductSelectorRenderTrace.putAttribute("Pricelist",String.valueOf(invalidPricelist));
            ProductSelectorRenderTrace.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when strict pricing is on and loading flagged a problem; the collected message is
     * shown and the screen pops, with the back override cleared first so the pop really leaves.
     */
    private void validatePricelist() {
        if (feature_strict_pricelist && invalidPricelist) {
            BaseFragment.ShowAlertDialog(getActivity(), "Invalid Pricelist", invalid_price_message);
            scope.main().setOnBackPressed(null, null);//back stack override no more pop back
            scope.main().onBackPressed();
        }
    }

    /**
     * One-time product sync when no rows were loaded: territory products for the distributor's
     * business groups, products in batches and sale schemes, after which a missing distributor is
     * resolved and the page reloads through RefreshFullPage. Nothing happens without a territory,
     * and the too-many-products feature shows an alert instead of syncing.
     */
    private void CheckIfProductDownloaded() {
        if (mOriginalDataList.size() < 1 && !productDownloadCalled) {
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "true");
            if (territory_id > 0) {
                if (ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                    ShowAlertDialog(mContext, "Product Load Failed!!", "Try performing Master Sync or contact Support Team!!");
                } else {
                    productDownloadCalled = true;
                    BaseFragment.PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            TerritoryProductDB.DownloadDistributorBusinessGroupProducts(getActivity(), territory_id, distributor_id, dist_bg_list);
                            ProductsDB.DownloadProductsInBatch(getActivity());
                            SaleSchemeService.performFullSync(getActivity(), territory_id, retailer_id);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            // Repeats onCreate's distributor rules, except that the distributor
                            // and delivery-executive branches here look up no territory; the
                            // beat-plan branch can still change territory_id.
                            if (distributor_id == 0) {
                                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || role_vansales) {
                                    distributor_id = OEUser.current(getActivity()).getPartnerId();
                                } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                                    OEDataRow user = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                                    if (user != null && user.hasField("parent_id")) {
                                        distributor_id = user.getInt("parent_id");
                                    }
                                } else {
                                    if (beatplanid > 0) {
                                        List<OEDataRow> beatPlan = new BeatPlanDB(getActivity()).select("id = ? ", new String[]{beatplanid + ""});
                                        if (beatPlan.size() > 0) {
                                            territory_id = Integer.parseInt(beatPlan.get(0).getM2ORecord("territory_id").getValue());
                                            List<OEDataRow> partnerTerritory = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                                            if (partnerTerritory.size() > 0 && partnerTerritory.get(0).hasField("distributor_id")) {
                                                distributor_id = partnerTerritory.get(0).getM2ORecord("distributor_id").getID();
                                            }
                                        }
                                    }
                                }
                            }

                            RefreshFullPage(territory_id, distributor_id);
                            return null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Supplies the cart tab layout that holds the pager and the cart bar.
     */
    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.cart_tablayout, container, false);
    }

    /**
     * Popup asking to leave without an order. It counts today's non-CRUD beat activities and
     * today's orders for the customer; the feedback section appears only when both counts are 0
     * and plan, schedule and customer are all set, otherwise the discard box is pre-checked so OK
     * just leaves.
     */
    private void DiscardOrderPopup(Context ctx, int retailer_id, int beat_plan_id, int beat_schedule_id) {
        try {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.cancel_order_popup, null);
            int width = LinearLayout.LayoutParams.WRAP_CONTENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            Spinner spn_activity_type = (Spinner) popupView.findViewById(R.id.activity_type_spinner);
            final EditText comment = (EditText) popupView.findViewById(R.id.comment_txv);
            final CheckBox discard_chk = (CheckBox) popupView.findViewById(R.id.discard_chk);
            LinearLayout feedback_layout = (LinearLayout) popupView.findViewById(R.id.feedback_layout);
            LinearLayout feedback_type_layout = (LinearLayout) popupView.findViewById(R.id.feedback_type_layout);
            TextView discard_title = (TextView) popupView.findViewById(R.id.discard_popup_title);


            TextView discard_order = (TextView) popupView.findViewById(R.id.discardOrder);
            discard_order.setText("Discard " + LabelConfigModel.SecondaryNewOrder);
            if (order_edit_mode){
                discard_title.setText("Are you sure you don't want \nto edit this "+LabelConfigModel.SecondaryNewOrder);
            }else{
                discard_title.setText("Are you sure you want to \ndiscard this "+LabelConfigModel.SecondaryNewOrder+"?");
            }
            PopupWindow popupWindow = new PopupWindow(popupView, width, height);

            // Counts activities whose device_time day equals OEDate.getDay(); a cursor with no row
            // counts as 0.
            String query="select count(bo.id)  from beat_orders bo  left join beat_activity_type bat on bat.id = bo.type_id  where bat.action_type not in ('CRUD') and bo.retailer_id = " + retailer_id + " and strftime('%Y-%m-%d',device_time) = '"+ OEDate.getDay()+"'";
            Cursor cur = db(ctx).RawQuery(query);
            int activities = cur.moveToFirst() ? cur.getInt(0) : 0;
            cur.close();

            // Orders are matched on the day part of date_order and on partner_id, the same day
            // used for the activity count.
            List<OEDataRow> rows = new OrdersDB(getActivity()).selectRaw("strftime('%Y-%m-%d',date_order) ='"+OEDate.getDay()+"' and partner_id = "+retailer_id);
            int orders=rows.size();

            if (activities ==0 && orders ==0 && beat_plan_id != 0 && beat_schedule_id != 0 && retailer_id != 0) {
                feedback_layout.setVisibility(View.VISIBLE);
            } else {
                feedback_layout.setVisibility(View.GONE);
                discard_chk.setChecked(true);
            }

            // Unchecking discard reveals the activity-type spinner, since only a non-discard exit
            // records an activity.
            discard_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        feedback_type_layout.setVisibility(View.GONE);
                    } else {
                        feedback_type_layout.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Only activity types whose action_type is No Order are offered.
            String[] activityIDs = new String[]{"No Order"};
            List<SpinnerObject> RetailerActivities = new BeatActivityTypeDB(ctx).SelectSpinnerData("id", "name", "action_type = ?", activityIDs, null);

            spn_activity_type.setAdapter(new ArrayAdapter<SpinnerObject>(ctx, R.layout.spinner_item_newui, RetailerActivities));
            // Selects the first entry, if any; the body ends after one pass.
            for (SpinnerObject retaileractivity : RetailerActivities) {
                spn_activity_type.setSelection(RetailerActivities.indexOf(retaileractivity));
                break;
            }
            Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
            // OK: unless discard is checked, records a no-order beat activity for the chosen type
            // with location, day, plan, schedule, salesman, comment and distance, marks the
            // retailer as having no order and syncs in the background. Then it removes the dim,
            // closes the popup and pops the screen.
            okButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        backPressed = true;
                        if (!discard_chk.isChecked()) {
                            // The selected spinner item must be a SpinnerObject with an Integer
                            // id; a failure here, outside the inner try, shows the toast below and
                            // leaves the popup open.
                            int type_id = (Integer) ((SpinnerObject) spn_activity_type.getSelectedItem()).getId();
                            try {
                                List<OEDataRow> retailers = new RetailerDB(ctx).select("id = ?", new String[]{retailer_id + ""});
                                BeatOrdersDB beatOrdersDB = new BeatOrdersDB(ctx);
                                OEValues oeValues = beatOrdersDB.GetLocation();
                                oeValues.put("day", OEDate.getLocalDay());
                                oeValues.put("beat_plan_id", beat_plan_id);
                                oeValues.put("beat_schedule_id", beat_schedule_id);
                                oeValues.put("retailer_name", retailers.get(0).getString("name"));
                                oeValues.put("retailer_id", retailers.get(0).getInt("id"));
                                oeValues.put("salesman_id", OEUser.current(ctx).getUserId());
                                oeValues.put("type_id", type_id);
                                oeValues.put("comments", comment.getText().toString());

                                List<OEDataRow> beatActivityTypeDB = new BeatActivityTypeDB(getActivity()).select("id = ?", new String[]{type_id + ""});
                                // An unknown activity type ends the handler before the popup
                                // closes, so the user stays on it.
                                if (beatActivityTypeDB.size() == 0) {
                                    aLog.error("Beat Activity Create Not Found in Master");
                                    return;
                                }
                                // A type with save_location true stores a placeholder location
                                // name; otherwise the name is empty.
                                int visitStatus = (beatActivityTypeDB.get(0).hasField("save_location") && beatActivityTypeDB.get(0).getBoolean("save_location")) ? 1 : 0;

                                oeValues.put("location_name", visitStatus != 0 ? "Location Unavailable." : "");

                                // Coordinates default to 0 when the customer row lacks them, and
                                // the distance is measured to those values.
                                float partner_longitude = 0, partner_latitude = 0;
                                if (retailers.size() > 0 && retailers.get(0).hasField("partner_latitude") && retailers.get(0).hasField("partner_longitude")) {
                                    partner_latitude = Float.parseFloat(retailers.get(0).get("partner_latitude").toString());
                                    partner_longitude = Float.parseFloat(retailers.get(0).get("partner_longitude").toString());
                                }

                                // The no-order flag is written straight to res_retailer; a failure
                                // is logged and the activity is still created.
                                try {
                                    new BeatScheduleDB(ctx).ExecuteQuery("UPDATE  res_retailer SET noorder_taken = 1 WHERE res_retailer.id=" + retailer_id);
                                } catch (Exception e) {
                                    aLog.error(e);
                                }

                                oeValues.put("distance", MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude));

                                beatOrdersDB.create(oeValues);
                                // Sync and its completion broadcast run in the background, so the
                                // screen can close without waiting.
                                PerformBackGroundTask(ctx, "Syncing Activities", new Callable<String>() {
                                    @Override
                                    public String call() {
                                        BeatOrdersService.performSyncData(ctx);
                                        Intent broadcastIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        broadcastIntent.putExtra("status", "Activity Sync Complete");
                                        ctx.sendBroadcast(broadcastIntent);
                                        return null;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Alpha 0 removes the dim that the show step set to 220.
                        new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                        new AppScope(ctx).main().setOnBackPressed(null, null);//back stack override no more pop back
                        new AppScope(ctx).main().onBackPressed();
                    } catch (Exception e) {
                        Toast.makeText(ctx, "Enter valid Name", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });

            Button cancelNumButton = (Button) popupView.findViewById(R.id.cancelNumButton);
            cancelNumButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Cancel keeps the user on this screen and undoes the back flag.
                    backPressed = false;
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                }
            });
            // Posted on the drawer layout so the dim and the popup appear together once queued UI
            // work has run.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (Exception e) {
            // Any setup failure only shows a toast; no popup appears then.
            Toast.makeText(ctx, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loading pass: rebuilds the business-group filter, optionally refreshes ordered stock, picks
     * and loads the pricelist, then loads products (only with a distributor) and the custom tabs.
     * The pricelist flags are reset first so every load judges the pricelist afresh.
     */
    @Override
    public void LoadData() throws Exception {
        invalidPricelist = false;
        invalid_price_message = "";
        dist_bg_list = new ArrayList<>();
        // A business group is kept when a relation between this distributor and customer carries
        // it and the user belongs to it; duplicates are skipped. Example: relations with groups 3,
        // 5, 3 and user groups 3 and 7 give [3].
        if (ModulesConfig.IsInstalled("feature_business_groups", getActivity())) {
            List<OEDataRow> supplier_customer_bg = new DistributorRetailerRelDB(mContext).selectRaw("supplier_id=" + distributor_id + " and customer_id=" + retailer_id);
            List<Integer> UserBgList = OEUser.current(mContext).getBusinessGroupList();
            for (OEDataRow relation : supplier_customer_bg) {
                if (relation.hasField("bg_id") && UserBgList.contains(relation.getInt("bg_id")) && relation.hasField("supplier_id") && !dist_bg_list.contains(relation.getInt("bg_id"))) {
                    dist_bg_list.add(relation.getInt("bg_id"));
                }
            }
        }
        try {
            // Recomputes ordered_stock for each territory product as the sum of product_uom_qty
            // times factor_inv over non-cancelled order lines of the same territory and
            // distributor whose local order time sorts after OEDate.getLocalDay(). Example: lines
            // of 3 and 1 in a unit with factor_inv 12 give 48; the cast drops any fraction.
            if (ModulesConfig.IsInstalled("feature_show_sold_stock", mContext)) {
                String query = "UPDATE  territory_product  SET ordered_stock = (\n" +
                        "  select coalesce(cast(sum(sol.product_uom_qty*pu.factor_inv) as integer),0)\n" +
                        "  from sale_order so\n" +
                        "    left join sale_order_line sol on sol.order_id = so.id\n" +
                        "left join product_uom pu on pu.id = sol.product_uom\n" +
                        "  where so.state != 'cancel' and datetime(strftime('%s',so.date_order), 'unixepoch', 'localtime')>'" + OEDate.getLocalDay() + "'\n" +
                        "and territory_product.product_id = sol.product_id and territory_product.territory_id = so.territory_id and territory_product.distributor_id = so.distributor_id )";
                new ProductsDB(mContext).ExecuteQuery(query);
            }
        }catch (Exception e){e.printStackTrace();}

        try {
            //find pricelist and its values
            pricelist_id = 0;
            // Starts empty so a load that finds no pricelist does not keep the previous one's row.
            pricelist_row = new OEDataRow();
            findPricelist();
            // With no pricelist and strict pricing the page is flagged, and validatePricelist
            // closes it after loading.
            if (pricelist_id > 0) {
                loadPricelist();
            } else {
                if (feature_strict_pricelist) {
                    invalidPricelist = true;
                    invalid_price_message = "Pricelist not mapped.";
                }
            }
        } catch (Exception e) { e.printStackTrace();}

        // Products load only with a distributor; without one the data list keeps what it held.
        if (distributor_id > 0) {
            finalRenderList = selectTerritoryProductInSequence();
            setDataList(finalRenderList);
        }
        // Custom tabs in a fixed order: smart cart, recommended, favourites, exclusive, each only
        // when it has been created.
        List<OEGroup> customGroups = new ArrayList<>();
        if(smartcart!=null){
            customGroups.add(smartcart);
        }
        if(recommendedProds!=null){
            customGroups.add(recommendedProds);
        }
        if(favouriteProds!=null){
            customGroups.add(favouriteProds);
        }

        if(customProds!=null){
            customGroups.add(customProds);
        }
        setCustomTabs(customGroups);
    }

    /**
     * The products table is the model db() uses for column lookups and raw queries in this class.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    /**
     * Light refresh after the cart popup or a search closes: recompute totals, redraw every page
     * and clear the last-edited trackers after queued work.
     */
    private void RefreshPageData() {
        updateCartDisplay();
        mViewPagerAdapter.notifyDataSetChanged();
        mView.post(new Runnable() {
            @Override
            public void run() {
                lastItem=null;
                lastSelectedRow = new OEDataRow();
                lastItemType="";
            }
        });
    }

    /**
     * With product variants enabled, search also matches template names and codes through the
     * variant search; otherwise the base search covers name and code only.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem search = menu.findItem(R.id.menu_base_tab_fragment_search);
        search.getActionView().setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                if (ModulesConfig.IsInstalled("feature_product_variants", getActivity())) {
                    showVariantSearchLayout("Search by name or code", Arrays.asList("name", "default_code", "template_name", "template_default_code"));
                } else {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                }
            }
        });
    }

    /**
     * Builds mFilteredDataList from cart.territoryProductList for the typed text, one entry per
     * product template, case-insensitive: prefix matches first, then substring matches. Example:
     * text soa puts Soap Bar among prefix matches and Liquid Soap among substring matches. Text
     * shorter than 3 characters leaves the list empty.
     */
    public void variantFilterData(String text) throws Exception {
        mFilteredDataList = new ArrayList<>();

        List<OEDataRow> matchedProducts = new ArrayList<>();
        List<OEDataRow> additionalProducts = new ArrayList<>();
        if (text == null || text.length() < 3) {
            return;
        }
        OEColumn column;
        List<OEColumn> columns = new ArrayList<>();
        // Filters that are not model columns become ad-hoc varchar columns, so fields added by the
        // product query, such as template_name, can still be searched.
        for (String str : search_filters) {
            if (db(getActivity()).getModelColumn(str) != null) {
                column = db(getActivity()).getModelColumn(str);
                columns.add(column);
            } else {
                column = new OEColumn(str, "Custom Filter", BaseFields.varchar(256));
                column.setType("VARCHAR(256)");
                columns.add(column);
            }
        }

        allitemslist = cart.territoryProductList;
        for (OEDataRow row : allitemslist) {
            // Checked before each row, so scanning stops once either list holds 11 templates; the
            // row in progress can still add to both.
            if (matchedProducts.size() > 10 || additionalProducts.size() > 10) {
                break;
            }
            for (OEColumn useColumn : columns) {
                // Only columns whose type value is a String, and only fields present on the row,
                // are compared.
                if (useColumn.getType().getClass().equals(String.class) && row.hasField(useColumn.getName())) {
                    String filtervalue = row.getString(useColumn.getName());
                    // Every compared row is marked with a variant count of 2; this changes the
                    // shared product rows themselves.
                    row.put("territory_variant_count",2);
                    if (filtervalue.toLowerCase().startsWith(text.toLowerCase())) {
                        // A template is represented by the first row that matched; later variants
                        // of the same template only add their ids to its matched_ids.
                        OEDataRow existingProdRow = checkTemplateInList(matchedProducts, row);
                        if (existingProdRow == null) {
                            List<Integer> variantIDs = new ArrayList<>();
                            variantIDs.add(row.getInt("id"));
                            row.put("matched_ids", variantIDs);
                            matchedProducts.add(row);
                        } else {
                            List<Integer> variantIDs = (List<Integer>) existingProdRow.get("matched_ids");
                            variantIDs.add(row.getInt("id"));
                            existingProdRow.put("matched_ids", variantIDs);
                        }
                        // A prefix match outranks a substring one: if an earlier column put this
                        // exact row among substring matches, it is taken out.
                        additionalProducts.remove(row);
                    } else if (filtervalue.toLowerCase().contains(text.toLowerCase())) {
                        OEDataRow existingProdRow = checkTemplateInList(additionalProducts, row);
                        if (existingProdRow == null) {
                            List<Integer> variantIDs = new ArrayList<>();
                            variantIDs.add(row.getInt("id"));
                            row.put("matched_ids", variantIDs);
                            additionalProducts.add(row);
                        } else {
                            List<Integer> variantIDs = (List<Integer>) existingProdRow.get("matched_ids");
                            variantIDs.add(row.getInt("id"));
                            existingProdRow.put("matched_ids", variantIDs);
                        }
                    }
                }
            }

        }
        // Prefix matches first, then substring matches.
        mFilteredDataList = new ArrayList<>(matchedProducts);
        mFilteredDataList.addAll(additionalProducts);
    }

    /**
     * Returns the first row in the list with the same template id, or null; rows without
     * product_tmpl_id never match, so each such row gets its own entry.
     */
    private OEDataRow checkTemplateInList(List<OEDataRow> productList, OEDataRow productRow) {
        for (OEDataRow row : productList) {
            if (productRow.hasField("product_tmpl_id") && row.hasField("product_tmpl_id")) {
                if (productRow.getM2ORecord("product_tmpl_id").getID() == row.getM2ORecord("product_tmpl_id").getID()) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Opens the off-screen panel for variant search and does nothing when a search is already
     * visible; typing filters through variantFilterData and rebinds the result list.
     */
    public void showVariantSearchLayout(String hint, List<String> filters) {
        if (IsSearchVisible() != View.GONE)
            return;

        search_filters = filters;
        final LinearLayout linearLayoutOffscreen = (LinearLayout) mView.findViewById(R.id.searchLayoutOffscreen);

        // Slides in from 3000 px to the right over 800 ms while a 550 ms fade runs alongside.
        TranslateAnimation translateAnimation = new TranslateAnimation(3000, 0, 0, 0);
        translateAnimation.setDuration(800);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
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

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(translateAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(550);
        animationSet.addAnimation(alphaAnimation);

        ImageView img_back = (ImageView) mView.findViewById(R.id.search_goback);
        if (img_back != null) {
            img_back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    hideOffScreenSearchLayout();
                }
            });
        }
        final EditText edittext_search = (EditText) mView.findViewById(R.id.edittext_search);
        edittext_search.setHint(hint);
        edittext_search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        edittext_search.setText("");
        // The search box persists between openings, so the old watcher is detached first;
        // otherwise each opening would add one more filter run per keystroke.
        if (variantSearchWatcher != null)
            edittext_search.removeTextChangedListener(variantSearchWatcher);
        variantSearchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Three or more characters filter and rebind the list; an empty box rebinds an
                    // empty result; one or two characters leave the previous results shown.
                    if (s.toString().length() > 2) {
                        variantFilterData(s.toString());
                        SearchListAdapter searchListAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(searchListAdapter);
                    } else if (s.toString().length() < 1) {
                        variantFilterData("");
                        SearchListAdapter searchListAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(searchListAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        edittext_search.addTextChangedListener(variantSearchWatcher);
        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {

                // The editor action filters in a background task whose finishing step does not
                // rebind the list, so the text watcher is what refreshes the results. Returning
                // false lets default action handling continue.
                BaseFragment.PerformAsyncTask(getContext(), "Searching...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        variantFilterData(v.getText().toString());
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return null;
                    }
                });
                return false;
            }
        });

        ImageView clearTextIV = mView.findViewById(R.id.clearTextIV);
        // Clearing drops the adapter, and setting empty text then fires the watcher, which binds a
        // fresh adapter over an empty result.
        clearTextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearcListView.setAdapter(null);
                edittext_search.setText("");
            }
        });

        linearLayoutOffscreen.setVisibility(View.VISIBLE);

        linearLayoutOffscreen.startAnimation(animationSet);
        // Focus first, then the keyboard is forced open once queued view work has run.
        edittext_search.requestFocus();

        edittext_search.post(new Runnable() {

            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edittext_search, InputMethodManager.SHOW_FORCED);
            }
        });
    }


    /**
     * Every product row uses the quotation row layout wrapped in CartViewHolder.
     */
    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
        AdapterItemHolder holder = null;
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.quotation_product_item, parent, false);
        holder = new CartViewHolder(itemView);
        return holder;

    }

    /**
     * Holds the group name label and the amount, discount (extraMarginValue) and commission inputs
     * of one row; binding is delegated to CreateRecyclerListItemView.
     */
    public class CartViewHolder extends AdapterItemHolder {

        TextView productName;
        EditText commisionValue,extraMarginValue,amountValue;

        public CartViewHolder(View itemView) {
            super(itemView);
            productName = (TextView) itemView.findViewById(R.id.productName);
            extraMarginValue = (EditText) itemView.findViewById(R.id.extraMarginValue);
            commisionValue = (EditText) itemView.findViewById(R.id.commisionValue);
            amountValue = (EditText) itemView.findViewById(R.id.amountValue);

        }

        @Override
        public void bindViewHolder(OEDataRow row) {
            CreateRecyclerListItemView(this, row, false);
        }
    }

    /**
     * Marks the order as no longer in progress once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        orderInProgress = false;
    }

    /**
     * Full-screen popup rendering the given scheme HTML with JavaScript enabled; the main frame is
     * dimmed while it shows and undimmed on dismiss. Static, so a context is all it needs.
     */
    public static void showWebViewPopup(final Context ctx, String htmlData) throws Exception {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.policy_popup_view, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        WebView webView = (WebView) popupView.findViewById(R.id.policyWebView);
        ImageView policypopup_close = (ImageView) popupView.findViewById(R.id.policypopuo_close);
        TextView popup_heading = (TextView) popupView.findViewById(R.id.heading);
        popup_heading.setText("Scheme Details");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData(htmlData, "text/html", "UTF-8");
        webView.setWebChromeClient(new WebChromeClient());
        popupWindow.setFocusable(true);
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        policypopup_close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Shown from a post on the drawer layout so it appears after the current UI work.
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

    @Override
    public void onListViewItemClicked(OEDataRow item) throws Exception {


    }

    /**
     * Runs the territory product query, turns each cursor row into a product row with price and
     * discount, groups visible rows by category, then keeps one row per value of the grouping
     * attribute. The result is stored on the cart and in the ALL group and returned. Query order:
     * optional stock first, then exclusive, priority, focus target and sequence.
     */
    private List<OEDataRow> selectTerritoryProductInSequence() throws Exception {
        Date nowDate = new Date();
        List<OEDataRow> product_list = new ArrayList<>();
        List<OEDataRow> priority_list = new ArrayList<>();
        product_ids = "";
        // All grouping state is rebuilt from nothing on each load, so tabs never keep rows from a
        // previous distributor or pricelist.
        variantGroups = new TreeMap<>();
        variantCategoryGroups = new TreeMap<>();
        this.groups = new TreeMap<>();
        AllGroup = null;
        customProds = null;
        smartcart = null;
        recommendedProds = null;
        favouriteProds = null;
        ProductsDB productsDB = new ProductsDB(mContext);
        boolean feature_live_stock = ModulesConfig.IsInstalled("feature_live_stock", getActivity());
        boolean isReorderInstalled = ModulesConfig.IsInstalled("feature_quotation_reorder", getActivity());
        boolean template_recommendation = ModulesConfig.IsInstalled("feature_retailer_template_recommendation", getActivity());
        String sorter = "";

        // With stockwise sorting, the largest available stock comes first.
        if(ModulesConfig.IsInstalled("feature_stockwise_sort",getActivity())){
            sorter = "avail_qty desc, ";
        }


        String biz_query="";
        // Business groups become a group_id filter; for example [3, 5] gives p.group_id in (3, 5)
        // and, placed right after WHERE.
        if (dist_bg_list.size() > 0) {
            String join_var = " p.group_id in (";
            join_var += dist_bg_list.toString().replace("[", "").replace("]", "");
            join_var += ") and ";
            biz_query=join_var;
        }
        String query="";
        try {
            // The query is built only with the territory product module; tp.active and p.active
            // must both be true, exclusive products are left out, and the territory and
            // distributor filters apply only when non-zero.
            if (ModulesConfig.IsInstalled("module_territory_product", mContext)) {
                query = "select tp.taxmaster_id as territory_taxmaster_id,  p.*,tp.mrp as t_mrp, tp.purchase_price as purchase_price,tp.priority, tp.price as price," +
                        " tp.sequence,uom.factor_inv,uom.name as default_uom_name,tp.ordered_stock, tp.distributor_id,  tp.total_quantity as avail_qty, 1 as territory_variant_count , pavg.name as group_name," +
                        " pt.name as template_name ,pt.default_code as template_default_code , pavv.name as variant_name" +
                        "    from territory_product tp     INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " +
                        (territory_id != 0 ? " and tp.territory_id = " + territory_id : "") +
                        (distributor_id != 0 ? " and tp.distributor_id = " + distributor_id : "") +
                        "  LEFT JOIN product_uom as uom on uom.id = p.uom_id    left join product_attribute_value pavg on p.group_attr_id = pavg.id  left join product_template pt on p.product_tmpl_id = pt.id" +
                        " left join product_attribute_value pavv on p.variant_attr_id = pavv.id" +
                        "   WHERE " + biz_query + " p.active = 'true' and ((p.exclusive is null or p.exclusive ='false'))  group by p.id   " +
                        "order by "+sorter+" p.exclusive DESC, tp.priority DESC, p.focus_target DESC, tp.sequence";
            }
            Cursor c = db(getActivity()).RawQuery(query);
            // Each row gets exactly one value per column in this list, so a field added to the
            // query reaches the rows only if it is also added here.
            List<OEColumn> columnList = db(getActivity()).getModelColumns();
            columnList.addAll(db(getActivity()).getDefaultCols());
            /*Adding extra columns selected by the query*/
            columnList.add(new OEColumn("sequence", "Sequence", BaseFields.integer(0)));
            columnList.add(new OEColumn("priority", "Priority", BaseFields.integer(0)));
            columnList.add(new OEColumn("distributor_id", "distributor_id", BaseFields.integer(0)));
            columnList.add(new OEColumn("t_mrp", "t_mrp", BaseFields.numeric()));
            columnList.add(new OEColumn("purchase_price", "purchase_price", BaseFields.numeric()));
            columnList.add(new OEColumn("price", "Territory Price", BaseFields.integer(0)));
            columnList.add(new OEColumn("avail_qty", "avail_qty", BaseFields.integer()));
            columnList.add(new OEColumn("factor_inv", "factor_inv", BaseFields.numeric()));
            columnList.add(new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(50)));
            columnList.add(new OEColumn("group_name", "group_name", BaseFields.varchar(100)));
            columnList.add(new OEColumn("variant_name", "variant_name", BaseFields.varchar(100)));
            columnList.add(new OEColumn("template_name", "template name", BaseFields.varchar(100)));
            columnList.add(new OEColumn("template_default_code", "template_default_code", BaseFields.varchar(100)));
            columnList.add(new OEColumn("territory_variant_count", "territory variant count", BaseFields.integer(1)));
            columnList.add(new OEColumn("ordered_stock", "avail_qty", BaseFields.integer()));
            if (has_favourites) {
                columnList.add(new OEColumn("is_secondary_favorite", "is_secondary_favorite", BaseFields.bool(false)));
            }
            columnList.add(new OEColumn("territory_taxmaster_id", "Taxmaster ID", BaseFields.integer()));

            boolean smartcartInstalled = ModulesConfig.IsInstalled("feature_smart_cart",getActivity());

            if (c.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : columnList) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, c));
                    }
                    row.put("mss_timercheck", false);

                    // With pricelist lines the pricelist decides lst_price; without them a
                    // positive territory price replaces it.
                    if(pricelistitems.size()>0){
                        row = MergePricelistValues(row);
                    }else if(row.hasField("price") && row.getDouble("price")>0){
                        row.put("lst_price",row.getDouble("price"));
                    }

                    // Discount off MRP, territory MRP first: ((mrp - price) * 100) / mrp, only
                    // with the MRP-discount feature and a positive MRP. Example: MRP 200 and price
                    // 150 give 25; any read failure keeps 0.
                    double mrp=0.0,discount=0.0;
                    try {
                        if (row.hasField("t_mrp")) {
                            mrp = row.getDouble("t_mrp");
                        } else if (row.hasField("mrp")) {
                            mrp = row.getDouble("mrp");
                        }
                        double price = row.getDouble("lst_price");

                        if (feature_mrp_discount && mrp > 0) {
                            discount = ((mrp - price) * 100) / mrp;
                        }
                    }catch (Exception e){e.printStackTrace();}
                    // Both start equal; the row editor writes only to discount, so
                    // original_discount keeps the load-time value unless a reorder sets it.
                    row.put("discount", discount);
                    row.put("original_discount", discount);

                    // Per-type quantities start at 0 on every load.
                    row.put("stock_val",0);
                    row.put("return_val",0);
                    row.put("sample_val",0);
                    row.put("replace_val",0);
                    row.put("reward_val",0);

                    // Rows hidden by the pricelist are neither grouped nor listed.
                    if (!row.getBoolean("hide")) {
                        try {
                            if (!groups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                                // The grouping column is looked up once and reused for every later
                                // category.
                                if (GroupColumn == null) {
                                    GroupColumn = productsDB.getModelColumn(GetGroupKey());
                                }
                                // A category that cannot be browsed gets no group, but its rows
                                // still reach the product list.
                                if (row.getM2ORecord("categ_id").browse() != null) {
                                    String groupName = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                                    this.groups.put(row.getM2ORecord("categ_id").getValue(), new OEGroup(row.getString("categ_id"), groupName));
                                    this.groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                                }
                            } else {
                                this.groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                            }
                        }catch (Exception e){e.printStackTrace();}

                    }
                    if(!row.getBoolean("hide")) {
                        product_list.add(row);
                    }
                } while (c.moveToNext());
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        List<OEDataRow> allProductsList = new ArrayList<>();
        Map<String, OEDataRow> productMap = new HashMap<String, OEDataRow>();

        // Keeps only the first row, in query order, for each value of the grouping attribute and
        // tags it with product_group; rows whose attribute_json lacks that key are dropped.
        // Example: three sizes sharing the value Ceramic yield one row shown as Ceramic.
        for(OEDataRow product:product_list){
            if(product.hasField("attribute_json")){
                JSONObject attr = product.getJSON("attribute_json");
                if(attr!=null && attr.has(attribute_group)){
                    if(!productMap.containsKey(attr.getString(attribute_group))){
                        product.put("product_group",attr.getString(attribute_group));
                        productMap.put(attr.getString(attribute_group),product);
                    }
                }
            }
        }
        // HashMap iteration, so the resulting row order does not follow the query order.
        for (Map.Entry<String, OEDataRow> entry : productMap.entrySet()) {
            // Reorder: with the reorder feature and arguments present, the first existing_order
            // entry whose product_group matches fills in quote amount, both discounts and
            // commission.
            if(isReorderInstalled && bundle.containsKey("reorder") && bundle.getBoolean("reorder") && bundle.containsKey("existing_order")){
                JSONArray existing_orders = new JSONArray(bundle.getString("existing_order"));
                if (existing_orders.length()>0){
                    for (int i = 0; i < existing_orders.length(); i++) {
                        JSONObject jsonobject = existing_orders.getJSONObject(i);
                        if(jsonobject.getString("product_group").equalsIgnoreCase(entry.getKey().toString())){
                            OEDataRow product=entry.getValue();
                            product.put("quote_amount",jsonobject.getDouble("quote_amount"));
                            product.put("original_discount",jsonobject.getDouble("original_discount"));
                            product.put("discount",jsonobject.getDouble("discount"));
                            product.put("commission",jsonobject.getDouble("commission"));
                            break;
                        }
                    }
                }
            }
            allProductsList.add(entry.getValue());
        }

        // The cart and the variant search both read this list.
        cart.territoryProductList=allProductsList;
        AddtoAllGroup(allProductsList);
        allitemslist = allProductsList;
        return allProductsList;
    }

    /**
     * Appends the rows to the ALL group, creating it on first use, only when the base class shows
     * an all-data section.
     */
    private void AddtoAllGroup(List<OEDataRow> allProductsList) {
        if (ShowAllDataSection) {
            if (AllGroup == null) {
                AllGroup = new OEGroup("default_all_collection_group", "ALL");
            }
            AllGroup.get_childRows().addAll(allProductsList);
        }
    }

    /**
     * The four AddTo helpers share one pattern: create the group with a fixed key and title on
     * first use, then append the row.
     */
    private void AddToExclusiveProds(OEDataRow row) {
        if (customProds == null) {
            customProds = new OEGroup("custom_outlet_product", "Exclusive");
            List<OEDataRow> exclusiveProds = new ArrayList<OEDataRow>();
            customProds.set_childRows(exclusiveProds);
        }
        customProds.get_childRows().add(row);

    }
    private void AddToFavourites(OEDataRow row) {
        if (favouriteProds == null) {
            favouriteProds = new OEGroup("favourite_product", "Favourites");
            List<OEDataRow> exclusiveProds = new ArrayList<OEDataRow>();
            favouriteProds.set_childRows(exclusiveProds);
        }
        favouriteProds.get_childRows().add(row);

    }
    private void AddToSmartCart(OEDataRow row) {
        if (smartcart == null) {
            smartcart = new OEGroup("ai_smart_cart", "Smart Cart");
            List<OEDataRow> smartscartProds = new ArrayList<OEDataRow>();
            smartcart.set_childRows(smartscartProds);
        }
        smartcart.get_childRows().add(row);
    }

    private void AddToRecommeded(OEDataRow row) {
        if (recommendedProds == null) {
            recommendedProds = new OEGroup("ai_recommended", "Recommended");
            List<OEDataRow> recommededProds = new ArrayList<OEDataRow>();
            recommendedProds.set_childRows(recommededProds);
        }
        recommendedProds.get_childRows().add(row);
    }

    @Override
    public void hideOffScreenSearchLayout() {
        super.hideOffScreenSearchLayout();
    }

    PopupWindow mssListPopup;
    CatalogImageAdapter adapter;

    /**
     * Binds one grouped product row: the name comes from product_group, and three inputs write
     * straight into the row through watchers. The row object is the only store for what the user
     * types; totals and the cart are read from it later.
     */
    @Override
    public View CreateRecyclerListItemView(AdapterItemHolder holder,final OEDataRow row, boolean util ){

        // Called without a holder, a standalone row view is inflated.
        if(holder == null){
            View convertView = LayoutInflater.from(mContext).inflate(R.layout.quotation_product_item, null, false);

            holder = new CartViewHolder(convertView);

        }
        // Holders are not recycled because the watchers added below capture this row and are never
        // removed; reuse would make one field write into several rows.
        holder.setIsRecyclable(false);

        final CartViewHolder viewHolder = (CartViewHolder) holder;

        viewHolder.productName.setText(row.getString("product_group"));
        viewHolder.amountValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // A non-empty amount is stored as a BigDecimal quote_amount and totals refresh; an
            // unparsable amount is only printed. Emptying the field keeps the last stored amount.
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if(!editable.toString().equalsIgnoreCase("")) {
                        row.put("quote_amount", new BigDecimal(editable.toString()));
                        updateCartDisplay();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        // Set after the watcher is attached, so it also fires the watcher: the stored amount is
        // written back and totals refresh during binding.
        if(row.hasField("quote_amount")){
            viewHolder.amountValue.setText(row.getString("quote_amount"));
        }
        // Set before the discount watcher exists, so showing the value does not rewrite it.
        if(row.hasField("discount")){
            viewHolder.extraMarginValue.setText(""+row.getDouble("discount"));
        }
        EditText discountValue,commissionValue;
        discountValue = viewHolder.extraMarginValue;
        discountValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Discount is clamped to 0..100: -3 stores 0, 150 stores the text 100, 12.5 stores the
            // typed text. Unparsable text shows a toast and stores 0. The field keeps the typed
            // text until focus changes.
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (!editable.toString().equalsIgnoreCase("")) {
                        if (Double.parseDouble(editable.toString()) < 0)
                            row.put("discount", 0);
                        else if (Double.parseDouble(editable.toString()) > 100) {
                            row.put("discount", "100");
                        } else
                            row.put("discount", editable.toString());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                    row.put("discount", 0);
                }
            }
        });
        // Any focus change, gained or lost, reloads the field from the row so a clamped value
        // becomes visible; with no discount stored it shows 5 without storing it.
        discountValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(row.hasField("discount")){
                    discountValue.setText(row.getString("discount"));
                }else
                    discountValue.setText("5");
            }
        });

        commissionValue = viewHolder.commisionValue;
        commissionValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Commission uses the same clamping: below 0 stores 0, above 100 stores 100, otherwise
            // the text; failures store 0.
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (!editable.toString().equalsIgnoreCase("")) {
                        if (Double.parseDouble(editable.toString()) < 0)
                            row.put("commission", 0);
                        else if (Double.parseDouble(editable.toString()) > 100) {
                            row.put("commission", "100");
                        } else
                            row.put("commission", editable.toString());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                    row.put("commission", 0);
                }
            }
        });

        // Focus changes reload commission from the row, showing 5 when none is stored.
        commissionValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(row.hasField("commission")){
                    commissionValue.setText(row.getString("commission"));
                }else
                    commissionValue.setText("5");
            }
        });

        // Runs after the watcher is attached, so a row with no commission gets 5 stored through
        // the watcher while it is bound.
        if(row.hasField("commission")){
            viewHolder.commisionValue.setText(row.getString("commission"));
        }else
            viewHolder.commisionValue.setText("5");

        return holder.itemView;
    }

    /**
     * Recomputes the cart bar from the loaded rows: each row with a positive quote_amount is
     * stamped as one normal unit and its amount is added exactly with BigDecimal. Example: 1200
     * and 850.50 sum to 2050.50 with 2 items. With no amount it shows Update Stocks when stock
     * lines exist, else Cart empty in white. cartItemList itself is left alone.
     */
    private void updateCartDisplay() {
        int items = 0;
        if (cart != null) {
            cart.TotalAmount=new BigDecimal(0);
            for(OEDataRow row:mOriginalDataList){
                if(row.hasField("quote_amount") && row.getDouble("quote_amount")>0){
                    row.put("price_unit",row.getDouble("quote_amount"));
                    row.put("type","normal");
                    row.put("product_uom_qty",1);
                    // Built from the stored value's text rather than a double, so the sum keeps
                    // the typed decimals.
                    cart.TotalAmount=cart.TotalAmount.add(new BigDecimal(row.getString("quote_amount")));
                    items++;
                }
            }
            if (cart.TotalAmount.doubleValue() > 0) {
                cartTotal.setText(MainActivity.currency_symbol+" "+MathHelper.roundConfig("" + cart.TotalAmount));
                cartItems.setText(items + " items");
                cartItems.setVisibility(View.VISIBLE);
            }else if (cart.stockItemList.size() > 0) {
                cartTotal.setText("Update Stocks");
            }else {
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
     * Heavy refresh after the distributor, territory or pricelist changes: updates the distributor
     * label, creates a new cart for the new ids and the current pricelist, reloads the page and
     * recomputes totals. Failures are only printed.
     */
    private void RefreshFullPage(final int territory_id, int distributor_id) {

        try {
            if (distributor_id != 0) {
                distributorData = new DistributorDB(mContext).select(distributor_id);
                if (distributorData!=null) {
                    distributorSelect.setText(distributorData.getString("name"));
                }else
                    distributorSelect.setText("Distributor Not Set");
            } else
                distributorSelect.setText("Distributor Not Set");

            cart = QuotationCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, territory_id, distributor_id, pricelist_id, bundle, unscheduled_visit, "M");
            RefreshPage();
            updateCartDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick a distributor-territory pair from territory_product within the user's
     * territories; picking one reloads the whole page for it. With business groups only
     * distributors tied to this customer through one of the user's groups qualify, and none found
     * shows a warning and no popup.
     */
    public void ShowChangeDistributorPopup() {
        final List<OEDataRow> distributor_territory_data = new ArrayList<>();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.distributor_selector_popup, null);

        final Spinner spn_distributor = (Spinner) popupView.findViewById(R.id.spn_distributor);
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;

        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        try {
            String bizgroup = "";
            if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {

                List<OEDataRow> supplier_customer_bg = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);
                List<Integer> distributorIDs = new ArrayList<>();
                List<Integer> UserBgList = OEUser.current(mContext).getBusinessGroupList();
                for (OEDataRow relation : supplier_customer_bg) {
                    if (relation.hasField("bg_id") && UserBgList.contains(relation.getInt("bg_id")) && relation.hasField("supplier_id") && !distributorIDs.contains(relation.getInt("supplier_id"))) {
                        distributorIDs.add(relation.getInt("supplier_id"));
                    }
                }
                if (distributorIDs.size() <= 0) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops!!")
                            .setContentText("Failed to find distributors. Contact support team !!")
                            .show();
                    return;
                }
                bizgroup = " and tp.distributor_id in (" + distributorIDs.toString().replace("[", "").replace("]", "") + ") ";
            }
            // One row per distinct distributor and territory, labelled D - distributor with T -
            // territory as detail.
            String query = "select t.name,d.name,tp.distributor_id,tp.territory_id  from territory_product tp  left join res_territory t on tp.territory_id = t.id left join res_distributor d on tp.distributor_id = d.id where tp.territory_id IN ( " +
                    new ResTerritoryDB(mContext).getMyTerritoryIDs().toString().replace("[", "").replace("]", "") +
                    " ) "+bizgroup+" group by tp.distributor_id,tp.territory_id";

            Cursor cur = new DistributorDB(mContext).RawQuery(query);
            if (cur.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("territory_name", cur.getString(0));
                    row.put("distributor_name", cur.getString(1));
                    row.put("distributor_id", cur.getInt(2));
                    row.put("territory_id", cur.getInt(3));
                    row.put("title", "D - " + cur.getString(1));
                    row.put("details", "T - " + cur.getString(0));
                    distributor_territory_data.add(row);
                } while (cur.moveToNext());
                cur.close();
            } else {
                // No pairs at all: warning and no popup.
                cur.close();
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                return;
            }
        } catch (Exception e) {
            // Query failures are only printed; the popup still opens with whatever rows were
            // collected.
            e.printStackTrace();
        }

        OEDataRowSpinnerAdapter adapter = new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, distributor_territory_data);
        spn_distributor.setAdapter(adapter);

        Button Select = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report);
        Select.setText("SELECT");
        Select.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // The selected row supplies both ids; a failure shows a toast, and the popup
                // closes either way.
                try {
                    OEDataRow distributor = (OEDataRow) spn_distributor.getSelectedItem();
                    distributor_id = distributor.getInt("distributor_id");
                    territory_id = distributor.getInt("territory_id");
                    RefreshFullPage(territory_id, distributor_id);

                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                popupWindow.dismiss();
            }
        });
        Button cancel_button = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report_cancel);
        cancel_button.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });

        // If touched outside of the popup window, dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);

            }
        });
        // Dims the main frame before showing; the dismiss listener undoes it.
        MainActivity main = new AppScope(getActivity()).main();
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Stores the comment on the cart, closes any open search and shows the shared cart popup;
     * closing that popup runs RefreshPageData so totals match any edits made there.
     */
    public void DisplayCart(Context ctx, String comments) throws Exception {
        cart.comments=comments;
        if (IsSearchVisible() != View.GONE) {
            try {
                hideOffScreenSearchLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        QuotationCartPopup cartpopup = QuotationCartPopup.getInstance(ctx);
        cartpopup.setCartDismissAction(new Callable<String>() {
            @Override
            public String call() throws Exception {
                RefreshPageData();
                return null;
            }
        });
        cartpopup.show();
    }

    /**
     * Sets the tab order: ALL first, then the custom groups in the same order as LoadData, then
     * category groups by category sequence. Categories come from a query over product_ids, spliced
     * into the SQL as text, and are added only where groups has a key equal to the category id.
     */
    @Override
    public void setupDataHashMap() throws Exception {
        mOriginalDataHashMap = new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);
        if (smartcart!=null)
            mOriginalDataHashMap.add(smartcart);
        if(recommendedProds!=null)
            mOriginalDataHashMap.add(recommendedProds);
        if (favouriteProds!=null)
            mOriginalDataHashMap.add(favouriteProds);
        if (customProds!=null)
            mOriginalDataHashMap.add(customProds);

        List<OEDataRow> productCategories = new ArrayList<>();
        String sql = "  select pc.name,pc.id,pc.sequence from product_product pp         left join product_category pc on pc.id = pp.categ_id         where pp.id in ( " + product_ids + ")         group by pc.id ORDER by pc.sequence ";
        Cursor cursor = db(getActivity()).RawQuery(sql);
        if (cursor.moveToFirst()) {
            do {
                OEDataRow oerow = new OEDataRow();
                oerow.put("name", cursor.getString(0));
                oerow.put("id", cursor.getInt(1));
                oerow.put("sequence", cursor.getInt(2));
                productCategories.add(oerow);
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (OEDataRow category : productCategories) {
            if (groups.containsKey(category.getString("id")))
                mOriginalDataHashMap.add(groups.get(category.getString("id")));
        }

    }

    /**
     * Lists schemes from schemesAvailable that apply to the product through its category, product,
     * brand or template, each kind checked only when the row's counter for it is at least 1. A
     * scheme matching through two kinds appears twice. Entries show the scheme name when
     * feature_show_scheme_name is on, else generated details, and a tap opens the description.
     */
    private void showSchemeDetailsPopup(final OEDataRow productRow) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.scheme_list_popup, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        LinearLayout parentView = (LinearLayout) popupView.findViewById(R.id.itemsView);
        ImageView closePopup = (ImageView) popupView.findViewById(R.id.closePopUp);
        closePopup.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        parentView.removeAllViews();
        List<OEDataRow> eligible_schemes = new ArrayList<OEDataRow>();
        if (productRow.getInt("category_scheme") >= 1) {
            for (OEDataRow schm : schemesAvailable) {
                if (schm.hasField("criteria_type") && schm.getString("criteria_type").equalsIgnoreCase("category")) {
                    if (schm.hasField("criteria_category_id") && productRow.getM2ORecord("categ_id").getID() == schm.getInt("criteria_category_id")) {
                        OEDataRow eligibleScheme = new OEDataRow();
                        eligibleScheme.put("schemeID", schm.getInt("scheme_id"));
                        eligibleScheme.put("criteriaType", "category");
                        eligibleScheme.put("criteriaID", productRow.getM2ORecord("categ_id").getID());
                        eligible_schemes.add(eligibleScheme);
                    }
                }
            }
        }
        if (productRow.getInt("product_scheme") >= 1) {
            for (OEDataRow schm : schemesAvailable) {
                if (schm.hasField("criteria_type") && schm.getString("criteria_type").equalsIgnoreCase("product")) {
                    if (schm.hasField("criteria_product_id") && productRow.getInt("id").equals(schm.getInt("criteria_product_id"))) {
                        OEDataRow eligibleScheme = new OEDataRow();
                        eligibleScheme.put("schemeID", schm.getInt("scheme_id"));
                        eligibleScheme.put("criteriaType", "product");
                        eligibleScheme.put("criteriaID", productRow.getInt("id"));
                        eligible_schemes.add(eligibleScheme);
                    }
                }
            }
        }
        if (productRow.getInt("brand_scheme") >= 1) {
            for (OEDataRow schm : schemesAvailable) {
                if (schm.hasField("criteria_type") && schm.getString("criteria_type").equalsIgnoreCase("brand")) {
                    if (schm.hasField("criteria_brand_id") && productRow.getM2ORecord("brand_id").getID() == schm.getInt("criteria_brand_id")) {
                        OEDataRow eligibleScheme = new OEDataRow();
                        eligibleScheme.put("schemeID", schm.getInt("scheme_id"));
                        eligibleScheme.put("criteriaType", "brand");
                        eligibleScheme.put("criteriaID", productRow.getM2ORecord("brand_id").getID());
                        eligible_schemes.add(eligibleScheme);
                    }
                }
            }
        }
        if (productRow.getInt("template_scheme") >= 1) {
            for (OEDataRow schm : schemesAvailable) {
                if (schm.hasField("criteria_type") && schm.getString("criteria_type").equalsIgnoreCase("template")) {
                    if (schm.hasField("criteria_template_id") && productRow.getM2ORecord("product_tmpl_id").getID() == schm.getInt("criteria_template_id")) {
                        OEDataRow eligibleScheme = new OEDataRow();
                        eligibleScheme.put("schemeID", schm.getInt("scheme_id"));
                        eligibleScheme.put("criteriaType", "template");
                        eligibleScheme.put("criteriaID", productRow.getM2ORecord("product_tmpl_id").getID());
                        eligible_schemes.add(eligibleScheme);
                    }
                }
            }
        }

        // Each entry is re-read from SaleSchemeDB by id; ids of 0 or below are skipped, and a
        // failing entry is printed and left out.
        for (OEDataRow criteriaType : eligible_schemes) {
            TextView tv = new TextView(mContext);
            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(20, 20, 20, 20);
            tv.setPadding(10, 16, 10, 32);

            tv.setLayoutParams(params);
            try {
                if (criteriaType.hasField("schemeID") && criteriaType.getInt("schemeID") > 0) {
                    OEDataRow schemeRow = new SaleSchemeDB(mContext).select(criteriaType.getInt("schemeID"));
                    if (schemeRow.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext))
                        tv.setText(schemeRow.getString("name"));
                    else
                        tv.setText(SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, criteriaType.getString("criteriaType"), criteriaType.getInt("criteriaID"), "popup"));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                showWebViewPopup(mContext, schemeRow.getString("description"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    parentView.addView(tv);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The close button and the dismiss listener both clear the dim set here.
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
     * Shows the value and count of variants with a positive sale_val. Unit price: with the
     * MRP-discount feature, mrp less mrp_discount percent; with the price-value feature, lst_price
     * less mrp_discount times the Unit Measure attribute (default 1); otherwise lst_price less
     * mrp_discount percent when present, else lst_price. Rows without lst_price count but add no
     * value.
     */
    private void updateVariantTotal(List<OEDataRow> variants, TextView variantTotal) {

        // The switches are re-read here into locals that shadow the fields of the same names.
        boolean card_rate = ModulesConfig.IsInstalled("feature_card_rate",mContext);
        boolean feature_mrp_discount= ModulesConfig.IsInstalled("feature_mrp_discount",mContext);
        boolean feature_price_discount= ModulesConfig.IsInstalled("feature_price_value_discount",mContext);
        double totalValue = 0.0;
        int totalQty = 0;

        for (OEDataRow row: variants){
            if(row.hasField("sale_val") && row.getInt("sale_val") > 0){

                JSONObject json = new JSONObject();
                if(card_rate && row.hasField("attribute_json")){
                    try {
                        json = new JSONObject(row.getString("attribute_json"));
                        double updatedPrice = 0;
                        double card = 0.0;
                        if(row.hasField("updatedCardRate")){
                            updatedPrice = row.getDouble("updatedCardRate");
                        }else if(row.hasField("cardRate")){
                            updatedPrice = row.getDouble("cardRate");
                        }
                        if(json.has("Unit Measure")){
                            card = json.getDouble("Unit Measure");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (row.hasField("lst_price")) {
                    // This local shadows the static field of the same name and holds the per-unit
                    // amount taken off, not a percentage.
                    Double mrp_discount = 0.0;
                    Double total;
                    if (feature_mrp_discount && row.hasField("mrp_discount")) {
                        try {
                            double mrp = 0.0;
                            mrp = row.getDouble("mrp");
                            Double mrpPercent = row.getDouble("mrp_discount");
                            if (mrpPercent > 0) {
                                mrp_discount = (mrp * (mrpPercent / 100));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Example: mrp 200 with 10 percent gives 180 per unit, so a sale_val of 3
                        // adds 540.
                        total = (row.getInt("sale_val") * (row.getDouble("mrp") - mrp_discount));
                    }else if (feature_price_discount && row.hasField("mrp_discount")) {
                        try {
                            double unitMeasureValue = 1;
                            if(row.hasField("attribute_json")) {
                                JSONObject attributeJson = row.getJSON("attribute_json");
                                if(attributeJson != null && attributeJson.has("Unit Measure")){
                                    unitMeasureValue = attributeJson.getDouble("Unit Measure");
                                }
                            }
                            if (row.getDouble("mrp_discount") > 0) {
                                mrp_discount = row.getDouble("mrp_discount") * unitMeasureValue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Example: lst_price 100, mrp_discount 2 and Unit Measure 5 give 90 per
                        // unit.
                        total = (row.getInt("sale_val") * (row.getDouble("lst_price") - mrp_discount));
                    } else if (row.hasField("mrp_discount")){
                        try {
                            double mrp = 0.0;
                            mrp = row.getDouble("lst_price");
                            Double mrpPercent = row.getDouble("mrp_discount");
                            if (mrpPercent > 0) {
                                mrp_discount = (mrp * (mrpPercent / 100));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        total = (row.getInt("sale_val") * (row.getDouble("lst_price") - mrp_discount));

                    } else {
                        total = (row.getInt("sale_val") * row.getDouble("lst_price"));
                    }
                    totalValue += total;


                }
                totalQty += row.getInt("sale_val");
            }

        }

        // The rounded value is followed by the count, e.g. 540(3 items) after the currency symbol.
        variantTotal.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + totalValue) + "(" + totalQty + " items)");

    }

    /**
     * Key looked up in each product's attribute_json to group products; set from quotation_label
     * in onCreate.
     */
    String attribute_group="";

    /**
     * Chooses the pricelist: the customer's project pricelist first (not for sale leads), then the
     * territory's. A candidate counts only when its p_type is S and it is active. Sets
     * pricelist_id and pricelist_row; when nothing qualifies both keep the values LoadData reset
     * them to.
     */
    private void findPricelist() throws Exception {
        if (retailer_id != 0 && !called_from.equalsIgnoreCase("sale_lead")) {
            // The customer id is looked up in ProjectsDB whatever called_from says.
            OEDataRow projectRow = new ProjectsDB(mContext).select(retailer_id);
            if (projectRow != null && projectRow.hasField("pricelist_id") && projectRow.getM2ORecord("pricelist_id").getID() > 0) {
                // This local shadows the field; the field is set explicitly on success.
                OEDataRow pricelist_row = new PricelistDB(mContext).select(projectRow.getM2ORecord("pricelist_id").getID());
                if (pricelist_row.hasField("p_type") && pricelist_row.getString("p_type").equalsIgnoreCase("S") && pricelist_row.hasField("active") && pricelist_row.getBoolean("active")) {
                    pricelist_id = pricelist_row.getInt("id");
                    this.pricelist_row = pricelist_row;
                    return;
                }
            }
        }
        // The territory fallback runs only while no project pricelist was accepted.
        if (pricelist_id == 0 && territory_id != 0) {
            OEDataRow territoryRow = new ResTerritoryDB(mContext).select(territory_id);
            if (territoryRow != null && territoryRow.hasField("pricelist_id") && territoryRow.getM2ORecord("pricelist_id").getID() > 0) {
                OEDataRow pricelist_row = new PricelistDB(mContext).select(territoryRow.getM2ORecord("pricelist_id").getID());
                if (pricelist_row.hasField("p_type") && pricelist_row.getString("p_type").equalsIgnoreCase("S") && pricelist_row.hasField("active") && pricelist_row.getBoolean("active")) {
                    pricelist_id = pricelist_row.getInt("id");
                    this.pricelist_row = pricelist_row;
                }
            }
        }
    }

    /**
     * Lines of the chosen pricelist; a non-empty list sends every product row through
     * MergePricelistValues.
     */
    List<OEDataRow> pricelistitems = new ArrayList<>();
    OEDataRow pricelist_row;

    /**
     * Loads the chosen pricelist's lines. When none are stored, they are downloaded in a
     * background task whose follow-up re-reads them and either toasts a configuration error or
     * reloads the whole page. Until then the current load prices rows from the territory price,
     * because the list is still empty.
     */
    private void loadPricelist() throws Exception {
        pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id =" + pricelist_id);
        // The download takes a list of ids, here holding only this pricelist.
        final List<Object> priceListIDs = new ArrayList<>();
        priceListIDs.add(pricelist_id);
        try {
            if (pricelistitems.size() == 0) {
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
     * Applies the pricelist line for one product and returns the same row. The pricelist's p_mode
     * sets how lst_price is derived, old_lst_price records the base it came from, and a usable
     * price also copies the line's margin, hide and cost fields. Under strict pricing each problem
     * adds a line to invalid_price_message.
     */
    private OEDataRow MergePricelistValues(OEDataRow product) {
        boolean hasLine = false;
        String p_mode;
        try {
            // A pricelist without p_mode is treated as from_pricelist.
            if (pricelist_row.hasField("p_mode")) {
                p_mode = pricelist_row.getString("p_mode");
            } else {
                p_mode = "from_pricelist";
            }

            for (OEDataRow pi : pricelistitems) {
                try {
                    // Lines are matched on product id; a failure inside one line is printed and
                    // the next line is tried.
                    if (pi.hasField("product_id") && pi.getM2ORecord("product_id").getID() == product.getInt("id")) {
                        hasLine = true;
                        // The product table row supplies fallback MRP and sale price when the
                        // territory row lacks them.
                        OEDataRow tr_prod = new ProductsDB(mContext).select(product.getInt("id"));
                        // The default base is the price before this merge; the mode branches below
                        // usually replace it.
                        product.put("old_lst_price",product.getDouble("lst_price"));
                        // Stays true while the line yields a usable price
                        boolean priceDefined = true;
                        // from_pricelist takes final_price as is and keeps the line's own
                        // lst_price as the old price.
                        if (p_mode.equalsIgnoreCase("from_pricelist")) {
                            if (pi.hasField("final_price")) {
                                product.put("lst_price", pi.getDouble("final_price"));
                                product.put("old_lst_price", pi.getDouble("lst_price"));
                            } else {
                                if(feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message +=  "\n"+product.getString("name") + " Pricelist price is not defined.";
                                    priceDefined = false;
                                }
                            }
                        } else if (p_mode.equalsIgnoreCase("from_mrp")) {
                            // from_mrp discounts the territory MRP, else the product MRP, else
                            // takes final_price. Example: t_mrp 250 and percent_price 20 give 250
                            // * (1 - 0.2) = 200.
                            if (product.hasField("t_mrp") && product.getDouble("t_mrp") > 0) {
                                product.put("lst_price",product.getDouble("t_mrp")  *
                                        (1 - ((pi.getDouble("percent_price") / 100))));
                                product.put("old_lst_price", product.getDouble("t_mrp") );

                            } else if (tr_prod.hasField("mrp")) {
                                product.put("lst_price", tr_prod.getDouble("mrp") *
                                        (1 - ((pi.getDouble("percent_price") / 100))));
                                product.put("old_lst_price", product.getDouble("mrp"));

                                if(feature_strict_pricelist && tr_prod.getDouble("mrp")<1) {
                                    invalidPricelist = true;
                                    invalid_price_message +=  "\n"+product.getString("name") + " Product MRP price is not defined.";
                                    priceDefined = false;
                                }
                            } else {
                                product.put("lst_price", pi.getDouble("final_price"));

                                if(feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message +=  "\n"+product.getString("name") + " Product MRP price is not defined.";
                                    priceDefined = false;
                                }
                            }
                        } else if (p_mode.equalsIgnoreCase("from_sale_price")) {
                            // from_sale_price discounts the territory price, else the product's
                            // lst_price, else takes final_price. Example: price 80 and
                            // percent_price 10 give 72.
                            if (product.hasField("price") && product.getDouble("price") > 0) {
                                product.put("lst_price",product.getDouble("price") *
                                        (1 - ((pi.getDouble("percent_price") / 100))));
                                product.put("old_lst_price", product.getDouble("price"));
                            } else if (tr_prod.hasField("lst_price")) {
                                product.put("lst_price",tr_prod.getDouble("lst_price") *
                                        (1 - ((pi.getDouble("percent_price") / 100))));
                                product.put("old_lst_price", tr_prod.getDouble("lst_price"));
                                if(feature_strict_pricelist && tr_prod.getDouble("lst_price")<1) {
                                    invalidPricelist = true;
                                    invalid_price_message +=  "\n"+product.getString("name") + " Product Sale price is not defined.";
                                    priceDefined = false;
                                }
                            } else {
                                product.put("lst_price", pi.getDouble("final_price"));
                                if(feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message +=  "\n"+product.getString("name") + " Product Sale price is not defined.";
                                    priceDefined = false;
                                }
                            }

                        } else {
                            if(feature_strict_pricelist) {
                                invalidPricelist = true;
                                invalid_price_message +=  "\n"+product.getString("name") + " Product pricelist mode is not defined.";
                                priceDefined = false;
                            }
                        }

                        // With strict pricing a zero or negative result is reported and the line's
                        // other fields are not copied; otherwise they are.
                        if (priceDefined) {
                            if(feature_strict_pricelist && product.getDouble("lst_price")<=0){
                                invalidPricelist = true;
                                invalid_price_message +=  "\n"+product.getString("name")+" Invalid Price : "+ MathHelper.roundConfig(product.getString("lst_price"));
                            } else {
                                product.put("percent_price", pi.getDouble("percent_price"));
                                product.put("final_price", pi.getDouble("final_price"));
                                product.put("margin_variable", pi.getBoolean("margin_variable"));
                                product.put("price_min_margin", pi.getDouble("price_min_margin"));
                                product.put("price_max_margin", pi.getDouble("price_max_margin"));
                                product.put("hide", pi.getBoolean("hide"));
                                if(pi.hasField("extra_margin"))
                                    product.put("extra_margin", pi.getDouble("extra_margin"));
                                if(pi.hasField("fixed_cost"))
                                    product.put("fixed_cost", pi.getDouble("fixed_cost"));
                                else
                                    product.put("fixed_cost", 0);
                                product.put("pricelist_name",pricelist_row.getString("name"));
                            }
                        }
                        // The first matching pricelist line decides the price
                        break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            // No line for this product: hide it when the pricelist hides unlisted products, keep a
            // positive territory price, and report it under strict pricing.
            if (!hasLine){
                if(pricelist_row.hasField("hide_products") && pricelist_row.getBoolean("hide_products")){
                    product.put("hide",true);
                }
                if(product.hasField("price")  && product.getDouble("price")>0){
                    product.put("lst_price",product.getDouble("price"));
                }
                if(feature_strict_pricelist) {
                    invalidPricelist = true;
                    invalid_price_message +=  "\n"+product.getString("name") + " Product pricelist item is not defined.";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return product;
    }

    /**
     * Popup for entering one quantity across several units of a unit category. Each active unit
     * not hidden in stock gets an input prefilled from the product's uom_json by unit id; OK
     * converts them into one base quantity written to the product and the given field.
     */
    private void ShowUOMPicker(Context mContext, final OEDataRow product, final EditText this_sale_value) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.uom_picker_popup, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        popupWindow = new PopupWindow(popupView, width, height);
        final LinearLayout uomlayout = (LinearLayout) popupView.findViewById(R.id.uom_layout);
        TextView templateTextview = (TextView) popupView.findViewById(R.id.templateName);
        templateTextview.setText(product.getString("name"));
        // Units come from the category of the product's own unit, in sequence order; the product's
        // uom_id must browse to a row.
        uomData = new ProductUomDB(mContext).selectRaw(" active = 'true' and hide_in_stock = 'false' " +
                " and category_id = " + product.getM2ORecord("uom_id").browse().getM2ORecord("category_id").getID(), " Order By sequence asc");
        if (uomData.size() > 0) {
            JSONObject jsonObject = new JSONObject();
            if (product.hasField("uom_json")) {
                jsonObject = product.getJSON("uom_json");
            }

            uomlayout.setVisibility(View.VISIBLE);
            uomlayout.removeAllViews();
            for (int i = 0; i < uomData.size(); i++) {
                final OEDataRow currentRow = uomData.get(i);
                LayoutInflater factor_inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout convertView = (LinearLayout) factor_inflater.inflate(R.layout.audit_product_grid_item, null);
                final EditText value = (EditText) convertView.findViewById(R.id.value);
                TextView uomname = (TextView) convertView.findViewById(R.id.uomName);

                // Losing focus with text stores the value on the unit row, as the watcher below
                // does on every change.
                value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus && !value.getText().toString().equalsIgnoreCase("")) {
                            currentRow.put("qty", value.getText());
                        }
                    }
                });

                value.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        currentRow.put("qty", s.toString());
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });
                uomname.setText(currentRow.getString("name"));
                if (jsonObject.has(currentRow.getString("id"))) {
                    value.setText(jsonObject.getString(currentRow.getString("id")));
                }
                uomlayout.addView(convertView);
            }

        }

        Button cancelNumButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Total is the sum of factor_inv times qty over units that have a quantity.
                // Example: 2 boxes with factor_inv 12 and 5 pieces with factor_inv 1 give 29,
                // stored as sale_val with uom_json holding both counts by unit id.
                JSONObject json = new JSONObject();
                int total = 0;
                for (OEDataRow oeDataRow : uomData) {
                    try {
                        if (oeDataRow.hasField("factor_inv") && oeDataRow.hasField("qty")) {
                            total += (oeDataRow.getInt("factor_inv") * oeDataRow.getInt("qty"));
                            json.put(oeDataRow.getString("id"), oeDataRow.getInt("qty"));
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }
                product.put("uom_json", json);
                product.put("sale_val", total);
                this_sale_value.setText("" + total);
                popupWindow.dismiss();
            }
        });


        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // The keyboard is hidden before the popup shows so it does not cover the inputs.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mView.getWindowToken(), 0);
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });

    }

    /**
     * Grid of the variants in one group. Each cell shows name, sale and stock counts and markers;
     * tapping a cell makes it the selected variant and fills the shared detail panel found in
     * mView.
     */
    public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        LayoutInflater inflater = null;
        List<OEDataRow> variants;
        Context mContext;
        View mView;

        public ProductGroupItemAdapter(Context mContext, List<OEDataRow> variants, View mView) {
            this.variants = variants;
            this.mContext = mContext;
            this.mView = mView;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Copy quantities already in the cart onto the variants
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                // Runs only in edit mode or with a non-empty cart. sale_val is reset first and
                // only normal lines in the variant's own unit set it; return lines store the
                // negated quantity, so -4 gives 4. With no break, the last matching line of each
                // type wins.
                for (OEDataRow variant : variants) {
                    variant.put("sale_val", 0);
                    for (OEDataRow cartItem : cart.cartItemList) {
                        if (cartItem.getInt("product_id").toString().equalsIgnoreCase(variant.getString("id"))) {
                            if (cartItem.getString("type").equalsIgnoreCase("normal") && variant.getM2ORecord("uom_id").getID() == cartItem.getInt("product_uom")) {
                                variant.put("sale_val", cartItem.getInt("product_uom_qty"));
                            } else if (cartItem.getString("type").equalsIgnoreCase("return")) {
                                variant.put("return_val", cartItem.getInt("product_uom_qty") * -1);
                            } else if (cartItem.getString("type").equalsIgnoreCase("sample")) {
                                variant.put("sample_val", cartItem.getInt("product_uom_qty"));
                            } else if (cartItem.getString("type").equalsIgnoreCase("damaged")) {
                                variant.put("replace_val", cartItem.getInt("product_uom_qty"));
                            }
                            if (cartItem.hasField("reward")) {
                                variant.put("reward_val", cartItem.getInt("reward"));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_variants, parent, false);
            return new VariantGridItem(itemView);
        }

        /**
         * Applies a cell's look: highlight for the selected variant, display name, coloured
         * counts, scheme and priority markers and the stock block. currentSelectedVariant must be
         * set first.
         */
        public void updateCurrentUI(RecyclerView.ViewHolder holder, OEDataRow row) {
            if (currentSelectedVariant.getInt("id").equals(row.getInt("id"))) {
                ((VariantGridItem) holder).parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));
            } else {
                ((VariantGridItem) holder).parentCard.setBackground(null);
            }
            String displayName = "";
            // Name rules, e.g. code A12 and name Red: both switches give [A12] Red, the name
            // switch alone Red, the code switch alone [A12], neither an empty name. The variant
            // name is used when present, the product name otherwise.
            if (row.hasField("variant_name") && !row.getString("variant_name").equalsIgnoreCase("")) {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    displayName = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        displayName = displayName + " " + row.getString("variant_name");
                    } else {
                        displayName = row.getString("variant_name");
                    }
                }
                ((VariantGridItem) holder).variantName.setText(displayName);
            } else {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    displayName = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        displayName = displayName + " " + row.getString("name");
                    } else {
                        displayName = row.getString("name");
                    }
                }
                ((VariantGridItem) holder).variantName.setText(displayName);
            }
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                VariantGridItem gridItem = (VariantGridItem) holder;
                gridItem.saleValue.setText(row.getString("sale_val"));
                gridItem.saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                gridItem.variantName.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                VariantGridItem gridItem = (VariantGridItem) holder;
                gridItem.saleValue.setText("0");
                gridItem.saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                gridItem.variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));
            }
            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                VariantGridItem gridItem = (VariantGridItem) holder;
                gridItem.stockValue.setText(row.getString("stock_val"));
                gridItem.stockValue.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                VariantGridItem gridItem = (VariantGridItem) holder;
                gridItem.stockValue.setText("0");
                gridItem.stockValue.setTextColor(getResources().getColor(R.color.colorHeading));
            }
            if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.GONE);
            }
            VariantGridItem gridItem = (VariantGridItem) holder;
            gridItem.priority.setVisibility(View.GONE);
            // The priority marker shows only for a positive priority.
            if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
                gridItem.priority.setVisibility(View.VISIBLE);
            }
            if (feature_update_stock_while_ordering) {
                gridItem.stockLayoutParent.setVisibility(View.VISIBLE);
            } else {
                gridItem.stockLayoutParent.setVisibility(View.GONE);
            }
        }

        /**
         * Binds the cell and its click handler; the code after the handler repeats
         * updateCurrentUI's work for this row.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            OEDataRow row = variants.get(holder.getAdapterPosition());
            updateCurrentUI(holder, row);
            VariantGridItem gridItem = (VariantGridItem) holder;
            gridItem.grid_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection moves before the panel is filled, so updateSelectedItem at the end
                    // can redraw both the old and the new cell.
                    previousSelectedVariant = currentSelectedVariant;
                    currentSelectedVariant = variants.get(holder.getAdapterPosition());
                    ModifiedSearchableSpinner variantSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.variantName);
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
                    LinearLayout discountLayoutParent = (LinearLayout) mView.findViewById(R.id.discountLayoutParent);
                    EditText discountValue = (EditText) mView.findViewById(R.id.discountValue);
                    EditText marginValue = (EditText) mView.findViewById(R.id.marginValue);
                    templatePrice.setText(MainActivity.currency_symbol + " " + row.getDouble("lst_price"));
                    // Card rate is lst_price per Unit Measure when no updated rate exists, e.g.
                    // 120 over 12 gives 10; a stored updatedCardRate keeps the earlier cardRate
                    // shown.
                    if (ModulesConfig.IsInstalled("feature_card_rate", mContext) && currentSelectedVariant.hasField("attribute_json")) {
                        try {
                            JSONObject attributeJson = new JSONObject(currentSelectedVariant.getString("attribute_json"));
                            if (currentSelectedVariant.hasField("updatedCardRate")) {
                                if (attributeJson.has("Unit Measure")) {
                                    attributeJson.getDouble("Unit Measure");
                                }
                                priceFactor.setText("Card Rate : " + MathHelper.roundConfig(currentSelectedVariant.getString("cardRate")));
                                double updatedCardRate = currentSelectedVariant.getDouble("updatedCardRate");
                                priceFactor.setVisibility(View.VISIBLE);
                                currentSelectedVariant.put("updatedCardRate", updatedCardRate);
                            } else {
                                double cardRate;
                                if (attributeJson.has("Unit Measure")) {
                                    cardRate = currentSelectedVariant.getDouble("lst_price") / attributeJson.getDouble("Unit Measure");
                                } else {
                                    cardRate = currentSelectedVariant.getDouble("lst_price");
                                }
                                priceFactor.setText("Card Rate : " + MathHelper.roundConfig("" + cardRate));
                                priceFactor.setVisibility(View.VISIBLE);
                                currentSelectedVariant.put("cardRate", cardRate);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        priceFactor.setVisibility(View.GONE);
                    }
                    // The discount text is written several times below and the last block wins:
                    // the static mrp_discount when positive, else the variant's mrp_discount, else
                    // its discount, else the MRP-based value computed further down.
                    if (!order_edit_mode && !bundle.containsKey("reorder")) {
                        if (mrp_discount > 0) {
                            discountValue.setText("" + mrp_discount);
                        } else if (row.hasField("mrp_discount")) {
                            discountValue.setText(row.getString("mrp_discount"));
                        } else if (row.hasField("discount")) {
                            discountValue.setText(row.getString("discount"));
                        }
                    } else if (row.hasField("mrp_discount")) {
                        discountValue.setText(row.getString("mrp_discount"));
                    } else if (row.hasField("discount")) {
                        discountValue.setText(row.getString("discount"));
                    }
                    // Margin comes from the variant's spr_margin, else a positive static
                    // spr_margin, in edit or reorder mode as well as otherwise.
                    if (sprMargin) {
                        if (!order_edit_mode && !bundle.containsKey("reorder")) {
                            if (currentSelectedVariant.hasField("spr_margin")) {
                                marginValue.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("spr_margin")));
                            } else if (spr_margin > 0) {
                                marginValue.setText("" + MathHelper.roundConfig("" + spr_margin));
                            }
                        } else if (currentSelectedVariant.hasField("spr_margin")) {
                            marginValue.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("spr_margin")));
                        } else if (spr_margin > 0) {
                            marginValue.setText("" + MathHelper.roundConfig("" + spr_margin));
                        }
                    }
                    // Finds the spinner position of the selected variant by counting the entries
                    // before the first matching id.
                    Iterator<SpinnerObject> iterator = variantObjs.iterator();
                    int selectedPosition = 0;
                    while (iterator.hasNext() && !iterator.next().getId().equals(currentSelectedVariant.getInt("id"))) {
                        selectedPosition++;
                    }
                    variantSpinner.setSelection(selectedPosition);
                    // Stock is shown in the default unit via MathHelper.roundDown: 50 base units
                    // with factor_inv 12 give 4.17 before that rounding.
                    String stock = MathHelper.roundDown(row.getDouble("avail_qty") / row.getFloat("factor_inv")) + " " + row.getString("default_uom_name");
                    if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
                        currentStockValue.setText("" + stock);
                    } else {
                        currentStockValue.setText("0");
                    }
                    double mrpDiscount;
                    // MRP-based discount, territory MRP first: t_mrp 200 and lst_price 150 give 25
                    // percent.
                    if (displayMRP) {
                        if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                            discountLayoutParent.setVisibility(View.VISIBLE);
                            productMRP.setVisibility(View.VISIBLE);
                            productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2).toString());
                            mrpDiscount = (currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100
                                    / currentSelectedVariant.getDouble("t_mrp");
                        } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                            discountLayoutParent.setVisibility(View.VISIBLE);
                            productMRP.setVisibility(View.VISIBLE);
                            productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2).toString());
                            mrpDiscount = (currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100
                                    / currentSelectedVariant.getDouble("mrp");
                        } else {
                            discountLayoutParent.setVisibility(View.GONE);
                            productMRP.setVisibility(View.GONE);
                            mrpDiscount = 0.0;
                        }
                    } else {
                        discountLayoutParent.setVisibility(View.GONE);
                        productMRP.setVisibility(View.GONE);
                        mrpDiscount = 0.0;
                    }
                    if (mrp_discount > 0) {
                        discountValue.setText("" + MathHelper.roundConfig("" + mrp_discount));
                    } else {
                        discountValue.setText("" + MathHelper.roundConfig("" + mrpDiscount));
                    }
                    // Without either discount feature the block keeps its space but is invisible.
                    if (!feature_mrp_discount && !feature_price_discount) {
                        discountLayoutParent.setVisibility(View.INVISIBLE);
                    } else {
                        discountLayoutParent.setVisibility(View.VISIBLE);
                    }
                    if (mrp_discount > 0) {
                        discountValue.setText("" + mrp_discount);
                    } else if (currentSelectedVariant.hasField("mrp_discount")) {
                        discountValue.setText(currentSelectedVariant.getString("mrp_discount"));
                    } else if (currentSelectedVariant.hasField("discount")) {
                        discountValue.setText(currentSelectedVariant.getString("discount"));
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
                    // Suggested quantity, from sugg then qty_recommended, shown in the default
                    // unit; e.g. 36 with factor_inv 12 gives 3.
                    if (feature_secondary_suggested_order) {
                        if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                            mbqValue.setText("" + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
                        } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                            mbqValue.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                        } else {
                            mbqValue.setText("0");
                        }
                    } else if (feature_product_suggestion) {
                        if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                            mbqValue.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                        } else {
                            mbqValue.setText("0");
                        }
                    } else {
                        mbqValue.setText("0");
                    }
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
                    // The scheme text shows the count and opens the scheme list for this row.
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
            if (currentSelectedVariant.getInt("id").equals(row.getInt("id"))) {
                gridItem.parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));
            } else {
                gridItem.parentCard.setBackground(null);
            }
            String displayName = "";
            if (row.hasField("variant_name") && !row.getString("variant_name").equalsIgnoreCase("")) {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    displayName = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        displayName = displayName + " " + row.getString("variant_name");
                    } else {
                        displayName = row.getString("variant_name");
                    }
                }
                gridItem.variantName.setText(displayName);
            } else {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    displayName = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        displayName = displayName + " " + row.getString("name");
                    } else {
                        displayName = row.getString("name");
                    }
                }
                gridItem.variantName.setText(displayName);
            }
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                gridItem.saleValue.setText(row.getString("sale_val"));
                gridItem.saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                gridItem.variantName.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                gridItem.saleValue.setText("0");
                gridItem.saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                gridItem.variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));
            }
            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                gridItem.stockValue.setText(row.getString("stock_val"));
                gridItem.stockValue.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                gridItem.stockValue.setText("0");
                gridItem.stockValue.setTextColor(getResources().getColor(R.color.colorHeading));
            }
            if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
                gridItem.schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                gridItem.schemeIndicator.setVisibility(View.GONE);
            }
            gridItem.priority.setVisibility(View.GONE);
            if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0) {
                gridItem.priority.setVisibility(View.VISIBLE);
            }
            if (feature_update_stock_while_ordering) {
                gridItem.stockLayoutParent.setVisibility(View.VISIBLE);
            } else {
                gridItem.stockLayoutParent.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return variants.size();
        }

        /**
         * Replaces the rows and redraws every cell.
         */
        public void setData(List<OEDataRow> variants) {
            this.variants = variants;
            notifyDataSetChanged();
        }

        /**
         * Redraws the cell whose id matches the given row.
         */
        public void updateSelectedItem(OEDataRow row) {
            Iterator<OEDataRow> iterator = variants.iterator();
            int position = 0;
            while (iterator.hasNext() && !iterator.next().get("id").equals(row.get("id"))) {
                position++;
            }
            notifyItemChanged(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position is its own view type, so holders are never reused across positions.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView variantName;
            TextView saleValue;
            TextView stockValue;
            ImageView schemeIndicator;
            ImageView priority;
            RelativeLayout grid_item_layout;
            CardView parentCard;
            RelativeLayout stockLayoutParent;

            VariantGridItem(View itemView) {
                super(itemView);
                variantName = (TextView) itemView.findViewById(R.id.variantName);
                saleValue = (TextView) itemView.findViewById(R.id.saleValue);
                stockValue = (TextView) itemView.findViewById(R.id.stockValue);
                schemeIndicator = (ImageView) itemView.findViewById(R.id.schemeIndicator);
                priority = (ImageView) itemView.findViewById(R.id.priority);
                grid_item_layout = (RelativeLayout) itemView.findViewById(R.id.grid_item_layout);
                parentCard = (CardView) itemView.findViewById(R.id.parentCard);
                stockLayoutParent = (RelativeLayout) itemView.findViewById(R.id.stockLayoutParent);
            }
        }
    }

    /**
     * Outer list of variant groups: each item shows a group heading and a three-column grid backed
     * by a ProductGroupItemAdapter, created once per group name and reused on rebinding.
     */
    public class VariantGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        LayoutInflater inflater = null;
        HashMap<String, ProductGroupItemAdapter> groupAdapters = null;
        List<OEDataRow> variants;
        Context mContext;
        View mView;
        LinkedHashMap<Integer, List<OEDataRow>> variantGroupings;

        public VariantGridAdapter(Context mContext, List<OEDataRow> variants, View mView) {
            this.variants = variants;
            this.mContext = mContext;
            this.mView = mView;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupAdapters = new HashMap<>();
            groupVariants();
            // Copies cart values as ProductGroupItemAdapter does, but stops at the first cart line
            // for the variant and also carries a positive line discount when a discount feature is
            // on.
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                for (OEDataRow variant : variants) {
                    variant.put("sale_val", 0);
                    for (OEDataRow cartItem : cart.cartItemList) {
                        if (cartItem.getInt("product_id").toString().equalsIgnoreCase(variant.getString("id"))) {
                            if (cartItem.getString("type").equalsIgnoreCase("normal") && variant.getM2ORecord("uom_id").getID() == cartItem.getInt("product_uom")) {
                                variant.put("sale_val", cartItem.getInt("product_uom_qty"));
                            } else if (cartItem.getString("type").equalsIgnoreCase("return")) {
                                variant.put("return_val", cartItem.getInt("product_uom_qty") * -1);
                            } else if (cartItem.getString("type").equalsIgnoreCase("sample")) {
                                variant.put("sample_val", cartItem.getInt("product_uom_qty"));
                            } else if (cartItem.getString("type").equalsIgnoreCase("damaged")) {
                                variant.put("replace_val", cartItem.getInt("product_uom_qty"));
                            }
                            if (cartItem.hasField("reward")) {
                                variant.put("reward_val", cartItem.getInt("reward"));
                            }
                            if ((feature_mrp_discount || feature_price_discount) && cartItem.hasField("discount") && cartItem.getDouble("discount") > 0) {
                                variant.put("discount", cartItem.getDouble("discount"));
                            }
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_variants_list_item, parent, false);
            return new VariantGridItem(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            // Groups are indexed in LinkedHashMap insertion order, which is the order in which
            // each group's first variant appeared.
            List<OEDataRow> groupRows = (List<OEDataRow>) variantGroupings.values().toArray()[position];
            String groupName = "Default";
            if (groupRows.size() > 0) {
                if (groupRows.get(0).hasField("group_name")) {
                    groupName = groupRows.get(0).getString("group_name");
                    ((VariantGridItem) holder).groupName.setText(groupName);
                } else {
                    ((VariantGridItem) holder).groupName.setText("Default");
                }
            }
            // Adapters are cached by group name, so groups sharing a name, including all unnamed
            // ones as Default, share the first adapter and its rows.
            if (groupAdapters.get(groupName) == null) {
                ProductGroupItemAdapter groupAdapter = new ProductGroupItemAdapter(getActivity(), groupRows, mView);
                groupAdapters.put(groupName, groupAdapter);
            }
            VariantGridItem gridItem = (VariantGridItem) holder;
            // Three columns; nested scrolling is off so the outer list scrolls the grids.
            gridItem.variantsGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
            gridItem.variantsGrid.setHasFixedSize(false);
            gridItem.variantsGrid.setNestedScrollingEnabled(false);
            gridItem.variantsGrid.setAdapter(groupAdapters.get(groupName));
        }

        @Override
        public int getItemCount() {
            return variantGroupings.size();
        }

        /**
         * Regroups before redrawing so the group count matches the new rows.
         */
        public void setData(List<OEDataRow> variants) {
            this.variants = variants;
            groupVariants();
            notifyDataSetChanged();
        }

        /**
         * Variants keep their relative order inside each group, and those lacking group_attr_id
         * collect under key 0.
         */
        private void groupVariants() {
            variantGroupings = new LinkedHashMap<>();
            // Group variants by their group attribute, 0 for ungrouped
            for (OEDataRow variant : variants) {
                if (variant.hasField("group_attr_id")) {
                    int groupId = variant.getM2ORecord("group_attr_id").getID();
                    if (variantGroupings.containsKey(groupId)) {
                        variantGroupings.get(groupId).add(variant);
                        continue;
                    }
                    List<OEDataRow> groupRows = new ArrayList<>();
                    groupRows.add(variant);
                    variantGroupings.put(groupId, groupRows);
                    continue;
                }
                if (variantGroupings.containsKey(0)) {
                    variantGroupings.get(0).add(variant);
                    continue;
                }
                List<OEDataRow> groupRows = new ArrayList<>();
                groupRows.add(variant);
                variantGroupings.put(0, groupRows);
            }
        }

        /**
         * Redraws the new selection's cell in its group's adapter, and the previous selection's
         * cell when the id changed; previousSelectedVariant must be non-null.
         */
        public void updateSelectedItem() {
            String previousGroup = "Default";
            String currentGroup;
            if (currentSelectedVariant.hasField("group_name")) {
                currentGroup = currentSelectedVariant.getString("group_name");
            } else {
                currentGroup = "Default";
            }
            if (groupAdapters.containsKey(currentGroup)) {
                groupAdapters.get(currentGroup).updateSelectedItem(currentSelectedVariant);
            }
            if (!previousSelectedVariant.get("id").equals(currentSelectedVariant.get("id"))) {
                if (previousSelectedVariant.hasField("group_name")) {
                    previousGroup = previousSelectedVariant.getString("group_name");
                }
                if (groupAdapters.containsKey(previousGroup)) {
                    groupAdapters.get(previousGroup).updateSelectedItem(previousSelectedVariant);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * As in the inner adapter, one view type per position keeps each group holder tied to its
         * own position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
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

}
