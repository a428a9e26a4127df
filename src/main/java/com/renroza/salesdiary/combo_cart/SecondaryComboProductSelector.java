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
import androidx.cardview.widget.CardView;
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
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.Date;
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
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.products.ProductsDB;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.base.BaseTabFragment;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.OrdersDB;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;
import java.util.Objects;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.google.firebase.analytics.FirebaseAnalytics;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.support.BaseFields;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.products.UserProductFavoritesDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEM2ORecord;
import java.util.Calendar;
import java.util.Map;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import java.io.File;
import java.util.Iterator;
import org.json.JSONException;
import android.graphics.Paint;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.retailer.PartnerSequenceDB;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import android.graphics.Color;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import android.graphics.Typeface;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import in.renroza.base.sync.ODomain;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import in.renroza.base.support.LogHandledExecption;
import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import java.util.LinkedHashMap;

// State of the secondary order screen and its onCreate setup, which reads feature flags and
// arguments, resolves retailer and distributor data, and builds the cart.
// Members used here but declared elsewhere in the class:
//   public class CartViewHolder extends AdapterItemHolder
//   public class VariantsProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
//   public class VariantGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
/**
 * Tabbed product selector for the combo cart. Once the page has loaded it enforces the
 * strict-pricelist rule and, if no products are present, downloads them once for the territory.
 */
/**
 * Combo-cart product selector for secondary orders. It loads business groups, sold stock,
 * pricelist, schemes, combo values and the product tabs, and it provides variant-aware search.
 */
/**
 * Product picker for the secondary combo cart. It loads the products on offer for the current
 * retailer, territory and distributor, and files each row into the tab groups. It adds suggested,
 * reorder or recommended quantities to the cart, and builds the combo scheme and favourite combo
 * entries.
 */
/**
 * Fragment tab listing products for a secondary order. Each row is bound as a combo, a variant
 * group or a single product, and edits are written to the shared ComboCartObject.
 */
/**
 * Fragment that keeps the schemes in schemesAvailable and works out, per product, how many of them
 * apply, as counters stored on the product row.
 */
/**
 * Fragment whose product cards are bound by renderProductView. The feature flags below decide
 * which parts of each card are shown.
 */
/**
 * Fragment that shows combo variants in a popup list and totals the variant quantities that have
 * been entered.
 */
/**
 * Fragment that lets the user pick variants of one combo product in a full-screen popup and enter
 * sale quantity, stock, unit price, discount and card rate for each variant.
 */
/**
 * Fragment for entering a secondary order through the combo cart. All entries go into the
 * ComboCartObject held in cart, which is rebuilt whenever the territory or distributor changes.
 */
/**
 * Product picker popup for the combo cart. It handles quantity, unit of measure, price and
 * discount, order mode (normal, return, sample, damaged) and sale schemes, and adds the chosen
 * line to the cart.
 */
/**
 * Tab fragment backing the secondary combo cart. It offers a retailer stock entry popup, a
 * discount popup that derives the unit price from a discount percentage, and a secondary-favorite
 * toggle. The pricing fields below carry state from one discount popup to the next.
 */
/**
 * Fragment that lists the products offered for a secondary combo. The lookups below leave out
 * anything already in cart.cartItemList, so the cart must be set before they run.
 */
/**
 * Fragment that lists product variants for the combo cart and records sale and stock quantities
 * per row.
 */
/**
 * Combo cart product picker: a grid of variant groups, each holding its own list of
 * products, with cart quantities copied onto the variant rows.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

	TextView totalTextView;
	TextView cartItems;
	TextView cartTotal;
	LinearLayout totalPriceLayout;

	LinearLayout distributorLayout;
	TextView distributorSelect;
	ImageView distributorChangeImage;
	Button next;
	String comment;

	private Bundle bundle;

	private int retailer_id;
	String retailer_mid;
	private OEDataRow retailerObj = null;
	private int beatplanid;
	private int beatscheduleid = 0;
	private int distributor_id;
	private OEDataRow distributorData;
	private int territory_id;
	private List<OEDataRow> finalRenderList;

	/**
     * Category id to discount percentage typed in the popup. It lasts across popups for this
     * fragment and is copied onto cart items on confirm.
     */
	/**
     * Maps categ_id to a discount. DisplayCart copies it onto cart items only while
     * feature_category_discount is on.
     */
	HashMap<Integer, Double> categDiscountMap = new HashMap<>();
	boolean allowPurchaseOrder = false;
	
	private boolean productDownloadCalled = false;
	//FEATURES
	private boolean feature_stock_restrict = false;
	private boolean feature_focus = false;
	private boolean feature_new_target = false;
	private boolean feature_sale_scheme = false;
	private boolean feature_retailer_mbq = false;
	/**
     * Flag to indicate if Suggested Secondary Order
     * Feature is enabled
     */
	/**
     * Stays off unless set elsewhere. When on, it takes precedence over feature_product_suggestion
     * in the adapter.
     */
	private boolean feature_secondary_suggested_order = false;
	private boolean feature_secondary_product_credit_days = false;
	private boolean feature_disable_auto_sale = false;
	private boolean role_vansales = false;
	private boolean feature_retailer_stock = false;
	private boolean feature_product_suggestion = false;
	private boolean feature_retailer_rewards = false;
	private boolean feature_update_stock_while_ordering = false;
	private boolean feature_retailer_sale_options = false;
	private boolean feature_productreturn = false;
	private boolean feature_product_damaged = false;
	private boolean feature_sample = false;
	private boolean feature_sample_parent_link = false;
	private boolean feature_show_replace_quickcart = false;
	private boolean feature_show_sample_quickcart = false;
	private boolean feature_quickcart = false;
	private boolean groupVariants=false;
	private boolean displayMRP;
	private boolean feature_strict_pricelist = false;

	ViewPager mPager;

	private boolean feature_mrp_discount = false;
	private boolean feature_category_discount = false;
	private boolean feature_print_product_name = false;
	private boolean feature_print_product_code = false;
	
	View cartlayout;
	ImageView cartImage;
	CircleIndicator indicator;
	/**
	 * Static so the state is shared across instances; the constructor clears orderConfirmed for
	 * each new selector.
	 */
	/**
     * Static, so these flags are shared by every instance of this fragment.
     */
	public static boolean orderInProgress=false;
	/**
     * Static, so these flags are shared by every instance and outlive this screen; onCreateView
     * sets orderInProgress to true on every open.
     */
	public static boolean orderConfirmed=false;
	
	/* scheme pickup */
	Spinner spn_scheme;
	Spinner uom_spinner;
	LinearLayout layout_sample_parent;
	LinearLayout layoutReplace;
	LinearLayout layoutScheme;
	LinearLayout layout_price;
	
	OEDataRow previousSelectedVariant;
	OEDataRow currentSelectedVariant;
	
	String schemesIDsAvailable = "";
	/**
     * Scheme rows matched by showSchemeDetailsPopup. If this list is empty, the popup opens with
     * no entries.
     */
	List<OEDataRow> schemesAvailable = new ArrayList<OEDataRow>();
	HashMap<Integer, List<OEDataRow>> schemeCriteriaRows = new HashMap<>();
	TextView sampleParentText;
	
	CardView createFavorite;
	ImageButton increaseQuantity, decreaseQuantity;
	EditText qtypicker;
	EditText unitpriceTextView;
	ImageView unit_price_dicount;
	/**
     * Input field whose text is restored or reset when an entry is rejected.
     */
	EditText lastItem;
	String lastItemType;

	TextView mode_normal;
	TextView mode_return;
	TextView mode_damaged;
	TextView mode_sample;

	TextView productName;
	TextView productCode;
	TextView productPrice;
	TextView productTitleTextView;
	TextView productUnit;
	TextView product_discount;
	WebView productDesc;
	
	ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
	ArrayList<OEDataRow> focusProducts = new ArrayList<>();

	private boolean popupShown=false;
	private String product_ids;

	PopupWindow variantListPopup;
	PopupWindow mssListPopup;
	RecyclerView mssProductsList;

	boolean invalidPricelist = false;
	String invalid_price_message = "";
	
	/**
     * Called after confirm when the popup does not go on to the cart. It is reset to null whenever
     * a popup closes.
     */
	Callable<String> onDismissAction=null;
	private PopupWindow catalogPopUpWindow;
	List<OEDataRow> catelogList;
	
	/**
     * Cart whose item list is edited directly when free scheme items are removed.
     */
	/**
     * Read by VariantsProductsAdapter's constructor to pre-fill quantities, so it must be set
     * before an adapter is created.
     */
	ComboCartObject cart;
	long starting_time;
	private CartViewHolder lastSelectedLayout;
	String finalQtyValue;
    /**
     * Static and reset in onCreate, so only one selector's MRP discount is in effect at a time.
     */
    /**
     * Static, so the value is shared by every instance. It also carries over from one popup or
     * variant to the next until it is overwritten.
     */
    /**
     * This is static, so it is shared by every instance. When above 0, it overrides per-variant
     * discounts outside edit/reorder mode.
     */
    static double mrp_discount = 0.0;
	Trace secondaryCombocartTrace,ProductSelectorRenderTrace;

	CatalogImageAdapter adapter;
	VariantsProductsAdapter variantsProductsAdapter=null;
	VariantGridAdapter variantGridAdapter;
	TreeMap<String, OEGroup> variantGroups = new TreeMap<>();
	TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<>();
	HashMap<String,List<OEDataRow>> schemesData=new HashMap<String, List<OEDataRow>>();
	TreeMap<String, OEGroup> groups = new TreeMap<String, OEGroup>();
	private OEGroup smartcart=null,customProds=null,favouriteProds=null,recommendedProds=null,comboProducts=null,addedToCart=null;
	List<Object> dist_bg_list = new ArrayList<Object>();

	PopupWindow popupWindow;

	/**
     * Static. The last card rate typed stays here and seeds the card-rate field of later variants
     * that have no rate of their own.
     */
	/**
     * This is static and is copied into variants that have no stored updatedCardRate yet.
     */
	static double updatedCartRate=0;
	List<OEDataRow> pricelistitems = new ArrayList<OEDataRow>();

	ProductsFavoriteDB productsFavoriteDB;
	/**
     * One-shot flag that makes normalSaleEdit ignore its next focus change.
     */
	boolean onReturn=false;
	private boolean has_favourites=false;
	boolean backPressed=false;
	private boolean dismissCheck;
	private String vansale_mid = "";
	/* scheme related data */
	private boolean has_scheme = false;
	List<OEDataRow> schemeProductRows = new ArrayList<>();
	
	Button addToCart, dismiss;

	OEDataRow lastSelectedRow = new OEDataRow();
	HashMap<String, List<OEDataRow>> mappedSchemes = new HashMap<>();
	OEDataRow pricelist_row;
	Boolean priceedit_enabled;
	int pricelist_id = 0;
	int scheme_id = 0;
	int last_changed_uom_id =0;
	private int current_selected_uom_id;
	OEDataRow product_uom_row=null;
	List<OEDataRow> uomData;
	List<SpinnerObject> spinnerRows;
	float discount;
	int foc_product_id = 0;
	boolean order_edit_mode = false;
	private boolean unscheduled_visit=false;
	boolean product_demo = false;
	boolean hasSale=false;
	boolean hasReplace=false;
	private boolean itempickerShown=false;
	int replacement_reason_id=0;
	ImageView emptyView;
	private boolean updatePrice;
	String parent_order_mid;
	float discount_percent = 0.0f;
	/**
     * Stays null until a popup opens. The popup then holds the list price in the currently
     * selected unit.
     */
	Float unit_price = null;
	double old_unit_price;
	Double minValue=0.0,maxValue=0.0;
	/**
     * Prefix placed before the supplier stock number in both layouts.
     */
	String StockDisplay = "SUP : ";
	float finalUnitPrice = 0;
	/**
     * Set by user edits to the price field. When it is set, unit conversion starts from the price
     * saved before the unit change.
     */
	boolean unitPriceChanged = false;
	private String type = "";
	List<OEDataRow> retailerConfig = new ArrayList<>();
	private int catalogeShowingProductID=0;
	int currentPage=0;
	int NUM_PAGES =0;

	private boolean pickershown=false;
	boolean defaultSet=false;
	float unit_discount_value=0;

	List<SpinnerObject> variantObjs = new ArrayList<>();
	List<OEDataRow> filteredVariants=new ArrayList<>();
	/**
     * Template rows checked by RecommendedProductCheck. They are matched against the cart by
     * template, not by product.
     */
	List<OEDataRow> prodRecommendationTemplates=new ArrayList<>();


	/**
	 * Resets static state shared by every instance, so a new selector never sees the popup flag,
	 * confirmation flag or cart object left over from an earlier order.
	 */
	public SecondaryComboProductSelector() {
		orderConfirmed = false;
		ComboCartPopup.popupShown=false;
		ComboCartObject.NullifyCartObject();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The trace is started here and tagged with the company key; ordered stays false until an
		// order is placed.
		secondaryCombocartTrace = FirebasePerformance.getInstance().newTrace("Secondary Order Event");

		// Creation time in milliseconds, kept as the starting point for measuring how long the
		// order took.
		starting_time = new Date().getTime();
		secondaryCombocartTrace.start();
		secondaryCombocartTrace.putAttribute("ckey", OEUser.current(getActivity()).getCompanyKey());
		secondaryCombocartTrace.putAttribute("ordered", "false");

		scope = new AppScope(getActivity());

//		For Main Fragment
		AllowDrag =false;
		isRecyclerView = true;
		setHasOptionsMenu(true);

		bundle = getArguments();
		// These statics outlive the fragment, so they are zeroed here before anything can read a
		// value from a previous order.
		mrp_discount = 0.0;
		categDiscountMap = new HashMap<>();
		updatedCartRate = 0;
		// An order_mid argument switches the screen to editing that existing order instead of
		// creating a new one.
		if(bundle != null && bundle.containsKey("order_mid")){
			parent_order_mid = bundle.getString("order_mid");
			order_edit_mode = true;
		}
		feature_stock_restrict = ModulesConfig.IsInstalled("feature_secondary_stock_restrict", getActivity());
		feature_focus = ModulesConfig.IsInstalled("feature_focus_product", getActivity());
		feature_new_target = ModulesConfig.IsInstalled("feature_new_target", getActivity());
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
		feature_sample_parent_link = ModulesConfig.IsInstalled("feature_sample_parent_link",mContext);
		feature_show_sample_quickcart = ModulesConfig.IsInstalled("feature_show_sample_quickcart", mContext);
		feature_quickcart = ModulesConfig.IsInstalled("feature_quick_cart", mContext);
		has_favourites = ModulesConfig.IsInstalled("feature_secondary_product_favourite", getActivity());
		groupVariants = ModulesConfig.IsInstalled("feature_product_variants", getActivity());
		displayMRP =  ModulesConfig.IsInstalled("feature_display_mrp", mContext);
		feature_strict_pricelist = ModulesConfig.IsInstalled("feature_strict_pricelist", mContext);
		role_vansales = ModulesConfig.IsInstalled("role_vansales", getActivity());
		feature_mrp_discount = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
		feature_category_discount = ModulesConfig.IsInstalled("feature_category_discount", mContext);
		feature_print_product_name = ModulesConfig.IsInstalled("feature_print_product_name", mContext);
		feature_print_product_code = ModulesConfig.IsInstalled("feature_print_product_code", mContext);
        //	fetch bundle data
		if (bundle != null && bundle.containsKey("partner_id")
				&& bundle.getInt("partner_id") != 0) {
			retailer_id = bundle.getInt("partner_id");
		}
		// When both keys are present and nonzero, retailer_id wins because it is read after
		// partner_id.
		if (bundle != null && bundle.containsKey("retailer_id")
				&& bundle.getInt("retailer_id") != 0) {
			retailer_id = bundle.getInt("retailer_id");
		}

		if(bundle != null && bundle.containsKey("demo")){
			product_demo = bundle.getBoolean("demo");
		}

		// Any lookup failure here is only printed, so retailerObj can stay null and the title
		// falls back to the generic label.
		try {

			// Lookup order is numeric id first, then retailer_mid from the arguments; the mid path
			// also back-fills retailer_id from the found row.
			if(retailer_id > 0){
				retailerObj = new RetailerDB(
						getActivity()).select(retailer_id);
			}else if(bundle != null && bundle.containsKey("retailer_mid") && bundle.getString("retailer_mid") != "" && bundle.getString("retailer_mid") != null){
				retailer_mid = bundle.getString("retailer_mid");
				retailerObj = new RetailerDB(
						getActivity()).select(retailer_mid);

				if(retailerObj != null)
					retailer_id = retailerObj.getInt("id");
				else {
					Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
					aLog.error("Retailer mID not passed in bundle");
				}
			}
			else
				retailer_mid = (retailerObj = new RetailerDB(
						getActivity()).select(retailer_id)).getString("retailer_mid");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (bundle != null && bundle.containsKey("beat_plan_id")) {
			beatplanid = bundle.getInt("beat_plan_id");
		}else{
			Toast.makeText(getActivity(), "No Beat Plan. Direct order", Toast.LENGTH_SHORT).show();
		}

		if (bundle != null && bundle.containsKey("beat_schedule_id")) {
			beatscheduleid = bundle.getInt("beat_schedule_id");
		}else{
			Toast.makeText(getActivity(), "No Beat schedule. Direct order",Toast.LENGTH_SHORT).show();
		}

		// Territory starts at 0 and is only set by the distributor branches below; 0 means none
		// was found.
		territory_id = 0;

		// Van sales users see stock labelled as van stock instead of the default SUP prefix.
		if(role_vansales)
			StockDisplay = "VAN : ";

		// Three ways to find the distributor: the user's parent partner for delivery executives,
		// the arguments or beat plan otherwise, or the user's own partner when the distributor
		// feature or van sales is on.
		try {
			if (!(ModulesConfig
					.IsInstalled("feature_distributor", getActivity()))
					&& !role_vansales) {
				if (ModulesConfig.IsInstalled(
						"feature_delivery_executive", getActivity())) {
					OEDataRow partnerData = new ResPartnerDB(
							getActivity())
							.select(OEUser
									.current(getActivity())
									.getPartnerId().intValue());
					if (partnerData != null
							&& partnerData.hasField("parent_id")) {
						distributor_id = partnerData.getInt("parent_id");
					}

					// Only the first territory-product row is used, so a distributor mapped to
					// several territories gets whichever row comes back first.
					List<OEDataRow> territoryProduct = new TerritoryProductDB(
							mContext).selectRaw(
							"distributor_id = " + distributor_id, "limit 1");
					if (territoryProduct.size() > 0
							&& territoryProduct.get(0).hasField(
									"territory_id")) {
						territory_id = territoryProduct.get(0)
								.getM2ORecord("territory_id").getID();
					}
				} else {
					if (bundle != null
							&& bundle.containsKey("distributor_id"))
						distributor_id = bundle.getInt("distributor_id");
					if (bundle != null
							&& bundle.containsKey("territory_id"))
						territory_id = bundle.getInt("territory_id");
					else if(beatplanid > 0){
						List<OEDataRow> beat_plans = new BeatPlanDB(
								getActivity()).select("id = ? ",
										new String[] { beatplanid + "" });
						if (beat_plans.size() > 0) {
							territory_id = Integer.parseInt(beat_plans
									.get(0)
									.getM2ORecord("territory_id")
									.getValue());
							List<OEDataRow> territoryProduct = new TerritoryProductDB(
									mContext).selectRaw(
									"territory_id = " + territory_id,
									"limit 1");
							if (territoryProduct.size() > 0
									&& territoryProduct.get(0).hasField(
									"distributor_id")) {
								distributor_id = territoryProduct.get(0)
										.getM2ORecord("distributor_id")
										.getID();
							}
						}
					}
				}
			}else{
				// With the distributor feature or van sales, the logged-in user's partner is
				// itself the distributor.
				distributor_id = OEUser.current(getActivity())
						.getPartnerId();
				List<OEDataRow> territoryProduct = new TerritoryProductDB(
						mContext).selectRaw("distributor_id = "
						+ distributor_id, "limit 1");
				if (territoryProduct.size() > 0
						&& territoryProduct.get(0).hasField("territory_id")) {
					territory_id = territoryProduct.get(0)
							.getM2ORecord("territory_id").getID();
				} else {
					// Without a territory mapping the order cannot be tied to a territory, so the
					// user is told to resync instead of carrying on silently.
					ShowAlertDialog(
							mContext,
							"Config error!",
							"Van territory configuration error! Try Master Sync or Contact support team.");
				}
			}

			distributorData = new DistributorDB(mContext)
					.select(distributor_id);
			// An inactive distributor is kept as distributorData but its id is cleared to 0, so
			// the cart is built without a distributor.
			if (!distributorData.getBoolean("active")) // InActive
				distributor_id = 0;

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (bundle != null && bundle.containsKey("comment")) {
			comment = bundle.getString("comment");
		}

		if (bundle != null && bundle.containsKey("vansale_mid")) {
			vansale_mid = bundle.getString("vansale_mid");
		}

		// With visit-frequency or must-visit features the caller decides; a missing flag counts as
		// unscheduled. Otherwise a visit is scheduled exactly when a beat schedule id was passed.
		if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext) || ModulesConfig.IsInstalled("feature_show_must_visit", mContext)) {
			if(bundle != null && bundle.containsKey("unscheduled_visit"))
				unscheduled_visit = bundle.getBoolean("unscheduled_visit");
			else
				unscheduled_visit = true;
		}else{
			if (beatscheduleid != 0)
				unscheduled_visit = false;
			else
				unscheduled_visit = true;
		}

		try {
			if (order_edit_mode) {
				// This edit-mode overload takes distributor_id before territory_id, the reverse of
				// the new-order overload below, and loads the existing order by parent_order_mid.
				cart = ComboCartObject.Initialize(getActivity(), retailerObj, beatplanid,
						beatscheduleid, vansale_mid, parent_order_mid, distributor_id, territory_id, pricelist_id, "S");
				// The cart may come back without arguments attached; the fragment's own bundle is
				// used so cash_dis below has somewhere to go.
				if(cart.bundle == null)
					cart.bundle = bundle;
				// The cash discount argument is mirrored into both the cart bundle and
				// additionalDiscount; with no argument the discount is reset to 0.
				if (bundle.containsKey("cash_dis")) {
					cart.bundle.putInt("cash_dis", bundle.getInt("cash_dis"));
					cart.additionalDiscount = bundle.getInt("cash_dis");
				} else
					cart.additionalDiscount = 0;

				cart.editmode = true;
				// Any item not typed damaged marks the order as having a sale; any damaged item
				// marks it as having a replacement. Both can be true.
				for(OEDataRow oeDataRow : cart.cartItemList){
					if(!oeDataRow.getString("type").equalsIgnoreCase("damaged"))
						hasSale = true;
					else
						hasReplace = true;
				}
			}
			else {
				// For a direct order with no beat plan, one is inferred only when the retailer
				// belongs to exactly one plan; zero or several leave it at 0.
				if(beatplanid == 0){
					try{
						List<OEDataRow> beatPlanRetailer = new BeatPlanRetailerDB(getActivity()).select("retailer_id = ?", new String[]{retailerObj.getInt("id") + ""});
						if(beatPlanRetailer.size() == 1)
							beatplanid = beatPlanRetailer.get(0).getM2ORecord("beat_plan_id").getID();
					}catch(Exception e){
						aLog.error(e);
					}
				}
				// The new-order overload takes territory_id before distributor_id and also
				// receives the bundle and the unscheduled-visit flag.
				cart = ComboCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid,
						vansale_mid, territory_id, distributor_id, pricelist_id, bundle, unscheduled_visit, "S");
				if (bundle.containsKey("cash_dis"))
					cart.bundle.putInt("cash_dis", bundle.getInt("cash_dis"));
			}

		}catch(Exception e){
			Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
			aLog.error("Error during cart creation and product filtering");
		}
	}

	/**
	 * Uses the retailer's name once it is resolved, otherwise a generic new-order title built from
	 * the configured label.
	 */
	@Override
	public String setFragmentTitle() {
		if(retailerObj != null) {
			return retailerObj.getString("name");
		}else{
			return "Place "+LabelConfigModel.SecondaryNewOrder;
		}
	}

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

    @Override
    protected void PageLoadCompleteCallback() {
        setupPageChangeListener();
        validatePricelist();
        try {
            // The attribute is set before stop() so it is reported with the trace. Any exception
            // from the trace is only printed, so it never interrupts page setup.
            ProductSelectorRenderTrace.putAttribute("Pricelist", String.valueOf(invalidPricelist));
            ProductSelectorRenderTrace.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupPageChangeListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // The 200 ms delay gives the newly selected page time to exist before it is
                // refreshed. If that page's fragment or its adapter is still null, the whole pager
                // adapter is notified instead.
                mView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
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
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void AsyncPageLoadCompleteCallback() {
        // Only in grouped-variant mode does the async path check for downloaded products and
        // refresh the cart.
        if (groupVariants) {
            CheckIfProductDownloaded();
            updateCartDisplay();
        }
        setupPageChangeListener();
        validatePricelist();
        try {
            ProductSelectorRenderTrace.putAttribute("Pricelist", String.valueOf(invalidPricelist));
            ProductSelectorRenderTrace.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void validatePricelist() {
        // Leaves the page only when the strict pricelist feature is on and the pricelist was found
        // invalid. The alert explains why.
        if (feature_strict_pricelist && invalidPricelist) {
            BaseFragment.ShowAlertDialog(getActivity(), "Invalid Pricelist", invalid_price_message);
            // The back-press handler is reset first, so the following onBackPressed closes the
            // page.
            scope.main().setOnBackPressed(null, null);
            scope.main().onBackPressed();
        }
    }

    private void CheckIfProductDownloaded() {
        // The download runs at most once per fragment instance, only when the list is empty and a
        // territory is known. With feature_too_many_products installed the flag stays false, so
        // the alert can appear again on a later callback.
        if (mOriginalDataList.size() < 1 && !productDownloadCalled) {
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "true");
            if (territory_id > 0) {
                if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                    productDownloadCalled = true;
                    // The first callable downloads territory products, then all products in
                    // batches, then schemes. The second callable runs afterwards and resolves the
                    // distributor before redrawing the page.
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
                            // Runs only when no distributor was passed in. The fallbacks are tried
                            // in order. With the distributor feature or the van-sales role, the
                            // user's own partner is used. For a delivery executive, the parent of
                            // the user's partner is used. Otherwise, with a beat plan,
                            // territory_id is replaced by the plan's territory and the distributor
                            // is taken from the first territory-product row.
                            if (distributor_id == 0) {
                                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || role_vansales) {
                                    distributor_id = OEUser.current(getActivity()).getPartnerId();
                                } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                                    OEDataRow partners = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                                    if (partners != null && partners.hasField("parent_id")) {
                                        distributor_id = partners.getInt("parent_id");
                                    }
                                } else if (beatplanid > 0) {
                                    List<OEDataRow> beatPlans = new BeatPlanDB(getActivity()).select("id = ? ", new String[]{"" + beatplanid});
                                    if (beatPlans.size() > 0) {
                                        territory_id = Integer.parseInt(beatPlans.get(0).getM2ORecord("territory_id").getValue());
                                        List<OEDataRow> tpDbs = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                                        if (tpDbs.size() > 0 && tpDbs.get(0).hasField("distributor_id")) {
                                            distributor_id = tpDbs.get(0).getM2ORecord("distributor_id").getID();
                                        }
                                    }
                                }
                            }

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
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.cart_tablayout, container, false);
    }

    /**
     * Confirmation popup for leaving the cart. It either just discards, or records a "No Order"
     * activity with a comment before navigating back. Any failure while building it shows a toast
     * and no popup.
     */
    private void DiscardOrderPopup(final Context ctx, final int retailer_id, final int beat_plan_id, final int beat_schedule_id) {

        try {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.cancel_order_popup, null);
            final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final Spinner activityTypeSpinner = (Spinner) customView.findViewById(R.id.activity_type_spinner);
            final EditText comment = (EditText) customView.findViewById(R.id.comment_txv);

            final CheckBox discard = (CheckBox) customView.findViewById(R.id.discard_chk);
            final LinearLayout feedback_layout = (LinearLayout) customView.findViewById(R.id.feedback_layout);
            final LinearLayout feedback_type_layout = (LinearLayout) customView.findViewById(R.id.feedback_type_layout);
            final TextView discard_popup_title = (TextView) customView.findViewById(R.id.discard_popup_title);
            TextView tv = (TextView) customView.findViewById(R.id.discardOrder);
            tv.setText("Discard " + LabelConfigModel.SecondaryNewOrder);
            if (order_edit_mode) {
                discard_popup_title.setText("Are you sure you don't want \nto edit this " + LabelConfigModel.SecondaryNewOrder);
            } else {
                discard_popup_title.setText("Are you sure you want to \ndiscard this " + LabelConfigModel.SecondaryNewOrder + "?");
            }


            int activityCount = 0;
            // Counts today's beat activities for this retailer whose type is not CRUD. device_time
            // is cut to YYYY-MM-DD so it can be compared with OEDate.getDay().
            String cntBeatOrderActivities = "select count(bo.id)  from beat_orders bo  left join beat_activity_type bat on bat.id = bo.type_id  where bat.action_type not in ('CRUD') and bo.retailer_id = " + retailer_id + " and strftime('%Y-%m-%d',device_time) = '" + OEDate.getDay() + "'";
            Cursor c = db(ctx).RawQuery(cntBeatOrderActivities);
            if (c.moveToFirst())
                activityCount = c.getInt(0);

            List<OEDataRow> orders = new OrdersDB(getActivity()).selectRaw("strftime('%Y-%m-%d',date_order) ='" + OEDate.getDay() + "' and partner_id = " + retailer_id);
            // Feedback is only offered when nothing was recorded today for a planned visit
            if ((activityCount > 0 || orders.size() > 0) || beat_plan_id == 0 || beat_schedule_id == 0 || retailer_id == 0) {
                // With feedback hidden, discard is pre-checked, so confirming only leaves the page
                // and records nothing.
                feedback_layout.setVisibility(View.GONE);
                discard.setChecked(true);
            } else {
                feedback_layout.setVisibility(View.VISIBLE);
            }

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

            List<SpinnerObject> dataList;
            String[] action_types = {"No Order"};
            dataList = new BeatActivityTypeDB(ctx).SelectSpinnerData("id", "name", "action_type = ?", action_types, null);
            activityTypeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(ctx, R.layout.spinner_item_newui, dataList));
            // Selects the first activity type, if any. An empty list leaves nothing selected.
            for (SpinnerObject sp : dataList) {
                activityTypeSpinner.setSelection(dataList.indexOf(sp));
                break;
            }

            Button next = (Button) customView.findViewById(R.id.okNumButton);

            next.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        backPressed = true;

                        // When discard is unchecked, a No Order beat activity is created and the
                        // retailer is flagged noorder_taken = 1. The activity is then synced in
                        // the background.
                        if (!discard.isChecked()) {
                            int selectd_beat_activity_type = (int) ((SpinnerObject) activityTypeSpinner.getSelectedItem()).getId();
                            try {
                                List<OEDataRow> partner = new RetailerDB(ctx).select("id = ?", new String[]{retailer_id + ""});
                                BeatOrdersDB beatOrdersDB = new BeatOrdersDB(ctx);
                                OEValues beat_value = beatOrdersDB.GetLocation();
                                beat_value.put("day", OEDate.getLocalDay());
                                beat_value.put("beat_plan_id", beat_plan_id);
                                beat_value.put("beat_schedule_id", beat_schedule_id);
                                beat_value.put("retailer_name", partner.get(0).getString("name"));
                                beat_value.put("retailer_id", partner.get(0).getInt("id"));
                                beat_value.put("salesman_id", OEUser.current(ctx).getUserId());
                                beat_value.put("type_id", selectd_beat_activity_type);
                                beat_value.put("comments", comment.getText().toString());
                                List<OEDataRow> beat_activity_type = new BeatActivityTypeDB(getActivity()).select("id = ?", new String[]{selectd_beat_activity_type + ""});
                                // Returning here skips the dismiss and back navigation below, so
                                // the popup stays open.
                                if (beat_activity_type.size() == 0) {
                                    BaseFragment.aLog.error("Beat Activity Create Not Found in Master");
                                    return;
                                }

                                int beat_activity_type_size = beat_activity_type.size();
                                // "Location Unavailable." is stored only when the activity type
                                // has save_location set to true. Otherwise the value is empty.
                                beat_value.put("location_name", ((beat_activity_type_size > 0) && (beat_activity_type.get(0).hasField("save_location") && beat_activity_type.get(0).getBoolean("save_location"))) ? "Location Unavailable." : "");

                                // The retailer's coordinates default to 0,0 when either field is
                                // missing. The distance is then measured to 0,0.
                                float mLatitude = 0.0f, mLongitude = 0.0f;
                                if (partner.size() > 0 && partner.get(0).hasField("partner_latitude") && partner.get(0).hasField("partner_longitude")) {
                                    mLatitude = Float.parseFloat(partner.get(0).get("partner_latitude").toString());
                                    mLongitude = Float.parseFloat(partner.get(0).get("partner_longitude").toString());
                                }
                                try {
                                    // A failure in this update is logged and does not stop the
                                    // activity from being created.
                                    new BeatScheduleDB(ctx).ExecuteQuery("UPDATE  res_retailer SET noorder_taken = 1 WHERE res_retailer.id=" + retailer_id);
                                } catch (Exception e) {
                                    BaseFragment.aLog.error(e);
                                }

                                beat_value.put("distance", MainActivity.getLocationTracker().getDistanceTo(mLongitude, mLatitude));

                                beatOrdersDB.create(beat_value);
                                BaseFragment.PerformBackGroundTask(ctx, "Syncing Activities", new Callable<String>() {
                                    @Override
                                    public String call() {

                                        BeatOrdersService.performSyncData(ctx);

                                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        intent.putExtra("status", "Activity Sync Complete");
                                        // Restricting the broadcast to this package keeps
                                        // SYNC_FINISH inside the app.
                                        intent.setPackage(mContext.getPackageName());
                                        ctx.sendBroadcast(intent);

                                        return null;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Clears the dimming applied when the popup was shown (alpha 220 of 255)
                        // before dismissing and leaving the page.
                        new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();

                        new AppScope(ctx).main().setOnBackPressed(null, null);
                        new AppScope(ctx).main().onBackPressed();
                    } catch (Exception e) {
                        Toast.makeText(ctx, "Enter valid Name", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            });


            Button dismiss = (Button) customView.findViewById(R.id.cancelNumButton);
            dismiss.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Cancelling keeps the user on the cart. backPressed is reset so no exit is
                    // assumed.
                    backPressed = false;
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            // Focusable lets the popup take touches and the back key. The dismiss listener clears
            // the dim however the popup closes.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                }
            });
            // Posted to the drawer layout's queue so dimming and showing happen together, once
            // that view can anchor the popup.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (
                Exception e) {
            Toast.makeText(ctx, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void raiseSyncFinish(Context ctx, Intent intent) {
        // Throws if the intent carries no extras. Any intent with a prod_sync key counts as a
        // product sync. Other syncs are ignored here.
        String mode = Objects.requireNonNull(intent.getExtras()).containsKey("prod_sync")?"prod_sync":"home_sync";
        if(mode.equals("prod_sync")) {
            try {
                // Clearing the cached combo group forces it to be rebuilt from the freshly synced
                // territory products before the tabs reload. Failures are rethrown unchecked.
                comboProducts = null;
                finalRenderList = this.selectTerritoryProductInSequence();
                this.setDataList(this.finalRenderList);
                LoadDataAndSetupTabs();
                this.mViewPagerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void LoadData() throws Exception {
        // Cleared on every load so an earlier invalid pricelist does not persist.
        invalidPricelist = false;
        invalid_price_message = "";

        if (groupVariants) {
            updateVariantsCount();
        }
        dist_bg_list = new ArrayList<>();
        // Supplier selection takes precedence and uses only the bg_id passed in the bundle.
        // Otherwise business groups come from the distributor–retailer relation, limited to the
        // current user's groups and each added once. With neither feature the list stays empty.
        if (ModulesConfig.IsInstalled("feature_secondary_select_invoice_supplier", mContext)) {

            if(bundle.containsKey("bg_id")) {
                dist_bg_list.add(bundle.getInt("bg_id"));
            }
        }
        else if(ModulesConfig.IsInstalled("feature_business_groups",getActivity())) {
            DistributorRetailerRelDB rel_db = new DistributorRetailerRelDB(mContext);
            List<OEDataRow> dist_rel_rows = rel_db.selectRaw("supplier_id="+distributor_id+" and customer_id="+retailer_id);
            List<Integer> user_bg_list = OEUser.current(mContext).getBusinessGroupList();
            for(OEDataRow row : dist_rel_rows){
                if(row.hasField("bg_id")
                        && user_bg_list.contains(row.getInt("bg_id"))
                        && row.hasField("supplier_id")
                        && !dist_bg_list.contains(row.getInt("bg_id"))) {

                    dist_bg_list.add(row.getInt("bg_id"));
                }
            }
        }
        try {
            // A failed stock update is only logged, and loading goes on.
            if(ModulesConfig.IsInstalled("feature_show_sold_stock", mContext)) {
                ProductsDB products = new ProductsDB(mContext);
                // Recompute ordered stock per territory product from non-cancelled sale orders after the local day
                String query = "UPDATE  territory_product  SET ordered_stock = " +
                        "(  select coalesce(cast(sum(sol.product_uom_qty*pu.factor_inv) as integer),0)" +
                        "  from sale_order so    left join sale_order_line sol on sol.order_id = so.id " +
                        "left join product_uom pu on pu.id = sol.product_uom  " +
                        "where so.state != 'cancel' and datetime(strftime('%s',so.date_order), 'unixepoch', 'localtime')>'" + OEDate.getLocalDay() + "'" +
                        " and territory_product.product_id = sol.product_id and territory_product.territory_id = so.territory_id " +
                        "and territory_product.distributor_id = so.distributor_id )";

                products.ExecuteQuery(query);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Reset first, so a findPricelist failure leaves no pricelist. In that case the strict
            // flag is not set, because the exception is only logged.
            pricelist_id = 0;
            pricelist_row = new OEDataRow();
            findPricelist();
            if(pricelist_id > 0) {
                loadPricelist();
            } else if (feature_strict_pricelist) {
                invalidPricelist = true;
                invalid_price_message = "Pricelist not mapped.";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ProductsDB.UpdateFocusProductStatus(getActivity());
        ProductsDB.UpdateRetailerProductStockStatus(getActivity(), retailer_id);
        updateProductSuggestion(getActivity(), retailer_id, beatplanid);

        try {
            SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
            String types = "'qps', 'bxgx'";

            schemesData = saleSchemeDB.FetchAdvancedSchemes(retailer_id,"S", types, territory_id);
            // When a key is missing, the previous scheme list and id are kept. Only the first
            // row's scheme_id is used.
            if (schemesData.containsKey("schemeData"))
            schemesAvailable = schemesData.get("schemeData");
            if (schemesData.containsKey("schemeIds") && schemesData.get("schemeIds").size() > 0)
                schemesIDsAvailable = schemesData.get("schemeIds").get(0).getString("scheme_id");
        }
        catch (Exception e) {
            // On failure the user sees a toast and loading continues with the previous scheme
            // values.
            Toast.makeText(mContext, "Adv scheme error..", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The cart must get its schemes before combos are priced below.
        cart.availableSchemes = schemesAvailable;
        if (ModulesConfig.IsInstalled("feature_purchase_order",mContext)) {
            // The retailer's own flag wins over its retailer type's flag. If neither field exists,
            // allowPurchaseOrder keeps its current value.
            if (retailerObj.hasField("has_purchase_order")) {
                allowPurchaseOrder = retailerObj.getBoolean("has_purchase_order");
            }
            else if (retailerObj.hasField("retailer_type")) {
                OEDataRow retailerType = retailerObj.getM2ORecord("retailer_type").browse();
                allowPurchaseOrder = retailerType.getBoolean("has_purchase_order");
            }
        }

        // Products and combo values load only when a distributor is set.
        if (distributor_id > 0) {

            finalRenderList = selectTerritoryProductInSequence();
            setDataList(finalRenderList);

            // Combo prices come from cart.territoryProductList, so this runs only after the list
            // is loaded. A user combo sums lst_price times qty over its products_json entries. For
            // example, 2 × 50.0 plus 1 × 30.0 gives a combo_value of 130.0. Products not in the
            // territory list add nothing, and a combo with neither user_combo plus products_json
            // nor combo_scheme gets no combo_value.
            if (comboProducts != null && comboProducts.get_childRows().size() > 0) {
                for (OEDataRow combo : comboProducts.get_childRows()) {
                    double combo_value = 0.0;
                    if (combo.hasField("user_combo")) {
                        if (combo.hasField("products_json")) {
                            try {
                                JSONArray prods = combo.getJSONArray("products_json");
                                for (int i=0; i< prods.length();i++) {
                                    JSONObject comboProd = prods.getJSONObject(i);
                                    for (OEDataRow terProdRow : cart.territoryProductList) {
                                        if (terProdRow.getInt("id").equals(comboProd.getInt("id"))) {
                                            combo_value += (terProdRow.getDouble("lst_price") * comboProd.getInt("qty"));
                                            break;
                                        }
                                    }

                                }
                                combo.put("combo_value", combo_value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                    } else {
                        if (combo.hasField("combo_scheme")) {
                            // Each combo_scheme row's scheme_id must have an entry in
                            // schemeCriteriaRows. Its price is lst_price times the criterion's
                            // value, summed over criteria that name a product.
                            for (OEDataRow scheme_crit : schemeCriteriaRows.get(combo.getInt("scheme_id"))) {
                                for (OEDataRow terProdRow : cart.territoryProductList) {
                                    if (scheme_crit.hasField("product_id")
                                            && terProdRow.getInt("id").equals(scheme_crit.getM2ORecord("product_id").getID())) {
                                        combo_value += (terProdRow.getDouble("lst_price") * scheme_crit.getInt("value"));
                                        break;
                                    }
                                }

                            }
                            combo.put("combo_value", combo_value);
                            continue;
                        }
                    }
                }
            }
        }

        // Tabs are always added in this order: recommended, added to cart, combos, smart cart,
        // favourites, custom. position ends as 0 when neither of the first two is present,
        // otherwise 1.
        List<OEGroup> tabFilters = new ArrayList<>();
        position = 0;
        if (recommendedProds != null) {
            tabFilters.add(recommendedProds);
            position = tabFilters.size();
        }
        if (ModulesConfig.IsInstalled("feature_added_to_cart", getActivity())) {
            // Rebuilt empty on each load.
            addedToCart = new OEGroup("added_to_cart", "Cart Empty");
            ArrayList<OEDataRow> rows = new ArrayList<>();
            addedToCart.set_childRows(rows);
            tabFilters.add(addedToCart);
            position = 1;
        }
        if(comboProducts != null)
            tabFilters.add(comboProducts);
        if(smartcart != null)
            tabFilters.add(smartcart);
        if(favouriteProds != null)
            tabFilters.add(favouriteProds);
        if(customProds != null)
            tabFilters.add(customProds);
        setCustomTabs(tabFilters);

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    private void RefreshPageData() {
        updateCartDisplay();
        mViewPagerAdapter.notifyDataSetChanged();
        if(variantsProductsAdapter != null)
            variantsProductsAdapter.notifyDataSetChanged();
        // Posted so the last-edited item is forgotten only after the refresh above has run.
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
        // With product variants, search also matches template name and code.
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                if(ModulesConfig.IsInstalled("feature_product_variants", getActivity())) {
                    showVariantSearchLayout("Search by name or code", Arrays.asList("name", "default_code", "template_name", "template_default_code"));
                }
                else {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                }
            }
        });
    }

    /**
     * Searches run over the cart's territory products, matched case-insensitively. Fewer than 3
     * characters leaves an empty result. Prefix matches are listed before substring matches.
     * Variants of one template collapse into the first row found, which collects every matching id
     * in matched_ids.
     */
    public void variantFilterData(String search) throws Exception {
        clearVariantMatches();
        mFilteredDataList = new ArrayList<>();
        List<OEDataRow> starts_withList = new ArrayList<>();
        List<OEDataRow> contains_list = new ArrayList<>();

        if (search != null && search.length() >= 3) {
            List<OEColumn> relatedCols = new ArrayList<>();
            for (String str : search_filters) {
                if (db(getActivity()).getModelColumn(str) != null)
                    relatedCols.add(db(getActivity()).getModelColumn(str));
                else {
                    OEColumn col = new OEColumn(str, "Custom Filter", BaseFields.varchar(256));
                    col.setType("VARCHAR(256)");
                    relatedCols.add(col);
                }
            }

            allitemslist = cart.territoryProductList;
            for(OEDataRow dataRow : allitemslist) {
                // Scanning stops once either list holds more than 10 rows, so each list keeps at
                // most 11.
                if (starts_withList.size() > 10 || contains_list.size() > 10) {
                    break;
                }
                for(OEColumn relatedCol : relatedCols) {
                    // Only columns whose type is held as a String are searched, which includes the
                    // VARCHAR custom filters built above.
                    if(relatedCol.getType().getClass().equals(String.class)) {
                        if(dataRow.hasField(relatedCol.getName())) {
                            String relatedColValue = dataRow.getString(relatedCol.getName());
                            // Every row that has a searched field gets territory_variant_count 2,
                            // whether or not it matches.
                            dataRow.put("territory_variant_count", 2);
                            if (relatedColValue.toLowerCase().startsWith(search.toLowerCase())) {
                                OEDataRow rc = checkTemplateInList(starts_withList, dataRow);
                                if (rc ==  null) {
                                    List<Integer> matched_ids = new ArrayList<>();
                                    matched_ids.add(dataRow.getInt("id"));
                                    dataRow.put("matched_ids", matched_ids);
                                    starts_withList.add(dataRow);
                                }
                                else {
                                    // The matched_ids list is changed in place on the row first
                                    // kept for that template.
                                    List<Integer> m_ids = (List<Integer>) rc.get("matched_ids");
                                    m_ids.add(dataRow.getInt("id"));
                                    rc.put("matched_ids", m_ids);
                                }
                                // A prefix match wins over an earlier substring match, so the row
                                // is listed only once.
                                contains_list.remove(dataRow);
                            } else if (relatedColValue.toLowerCase().contains(search.toLowerCase())) {
                                OEDataRow rc = checkTemplateInList(contains_list, dataRow);
                                if (rc ==  null) {
                                    List<Integer> matched_ids = new ArrayList<>();
                                    matched_ids.add(dataRow.getInt("id"));
                                    dataRow.put("matched_ids", matched_ids);
                                    contains_list.add(dataRow);
                                }
                                else {
                                    List<Integer> m_ids = (List<Integer>) rc.get("matched_ids");
                                    m_ids.add(dataRow.getInt("id"));
                                    rc.put("matched_ids", m_ids);
                                }
                            }
                        }
                    }
                }
            }
            mFilteredDataList = new ArrayList<>(starts_withList);
            mFilteredDataList.addAll(contains_list);
        }
    }

    /**
     * matched_ids are written onto the shared product rows. They are cleared before each search
     * and on hide, so ids from an old search do not carry over. This is done only when variants
     * are grouped.
     */
    private void clearVariantMatches() {
        if (groupVariants) {
            for (OEDataRow row : mFilteredDataList) {
                row.put("matched_ids", null);
            }
        }
    }

    /**
     * Returns the first row with the same product_tmpl_id. Returns null when either row lacks a
     * template or nothing matches.
     */
    private OEDataRow checkTemplateInList(List<OEDataRow> rows, OEDataRow def_row) {
        for (OEDataRow row : rows) {
            if (def_row.hasField("product_tmpl_id") && row.hasField("product_tmpl_id")
                    && def_row.getM2ORecord("product_tmpl_id").getID() == row.getM2ORecord("product_tmpl_id").getID()) {
                return  row;
            }
        }
        return null;
    }

    @Override
    public void hideOffScreenSearchLayout() {
        clearVariantMatches();
        super.hideOffScreenSearchLayout();
    }

    public void showVariantSearchLayout(String hint, List<String> search_filters) {
        // Does nothing while the search layout is already showing.
        if (IsSearchVisible() != View.GONE) {
            return;
        }
        this.search_filters = search_filters;
        final LinearLayout linearLayoutOffscreen = mView.findViewById(R.id.searchLayoutOffscreen);
        AnimationSet animSet = new AnimationSet(true);
        TranslateAnimation translate = new TranslateAnimation(3000, 0, 0, 0);
        translate.setDuration(800);
        Animation.AnimationListener animListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                linearLayoutOffscreen.setVisibility(View.VISIBLE);
                linearLayoutOffscreen.bringToFront();
            }
        };
        translate.setAnimationListener(animListener);
        animSet.addAnimation(translate);
        animSet.addAnimation(translate);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1.0f);
        alpha.setDuration(550);
        animSet.addAnimation(alpha);

        ImageView searchback = mView.findViewById(R.id.search_goback);
        if (searchback != null) {
            searchback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    hideOffScreenSearchLayout();
                }
            });
        }
        final EditText edittext_search = mView.findViewById(R.id.edittext_search);
        edittext_search.setHint(hint);
        edittext_search.setImeActionLabel("Search",KeyEvent.KEYCODE_ENTER);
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
                    // Text of 3 or more characters filters live, and empty text resets to an empty
                    // list. One or two characters leave the current results as they are.
                    if (s.toString().length() > 2) {
                        variantFilterData(s.toString());
                        SearchListAdapter searchAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(searchAdapter);
                    }
                    else if (s.toString().length() < 1) {
                        variantFilterData("");
                        SearchListAdapter searchAdapter = new SearchListAdapter();
                        mSearcListView.setAdapter(searchAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, int id, KeyEvent keyEvent) {
                // Enter runs the filter in the background behind a progress message. It returns
                // false so the editor's default action still runs.
                BaseFragment.PerformAsyncTask(getContext(), "Searching...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        variantFilterData(textView.getText().toString());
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
        clearTextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged with an empty string, which sets a
                // fresh empty adapter.
                mSearcListView.setAdapter(null);
                edittext_search.setText("");
            }
        });
        linearLayoutOffscreen.setVisibility(View.VISIBLE);
        linearLayoutOffscreen.startAnimation(animSet);
        edittext_search.requestFocus();
        // Posted so the keyboard is requested after the focus change is handled.
        edittext_search.post(new Runnable() {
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

    /**
     * Reports time on screen in milliseconds since starting_time, and whether an order was
     * confirmed. orderInProgress is reset here, but orderConfirmed is not.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        orderInProgress = false;
        if (secondaryCombocartTrace != null) {
            secondaryCombocartTrace.putAttribute("ordered", String.valueOf(orderConfirmed));
            secondaryCombocartTrace.stop();
        }
        // This local bundle hides the field of the same name.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Secondary Order Placement");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Ordering");
        bundle.putLong("screen_time", new Date().getTime() - starting_time);
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        Bundle view_cart = new Bundle();
        view_cart.putString("success", String.valueOf(orderConfirmed));
        FirebaseAnalytics.getInstance(mContext).logEvent("view_cart", view_cart);
    }

    /**
     * The url argument is loaded as HTML text, not fetched as an address. While the popup is open
     * the main frame foreground is dimmed to alpha 220, and it is set back to 0 on dismiss.
     */
    public static void showWebViewPopup(final Context ctx, String url) throws Exception {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View policyLayout = inflater.inflate(R.layout.policy_popup_view, null);
        final PopupWindow popupWindow = new PopupWindow(policyLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        WebView PolicyWebview = policyLayout.findViewById(R.id.policyWebView);
        ImageView PolicyPopuoClose = policyLayout.findViewById(R.id.policypopuo_close);
        TextView scheme_heading = policyLayout.findViewById(R.id.heading);
        scheme_heading.setText("Scheme Details");
        PolicyWebview.getSettings().setJavaScriptEnabled(true);
        PolicyWebview.loadData(url, "text/html", "UTF-8");
        PolicyWebview.setWebChromeClient(new WebChromeClient());
        popupWindow.setFocusable(true);
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        PolicyPopuoClose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Shown through a post on the drawer layout, so it appears after the layout's pending
        // work.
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
     * Rebuilds every product list from scratch and returns the rows to show. When groupVariants is
     * off, this is every non-hidden product, with out-of-stock ones last under live stock. When it
     * is on, each product template yields one representative row, and recommended templates come
     * first. cart.territoryProductList always receives the full flat list.
     */
    private List<OEDataRow> selectTerritoryProductInSequence() throws Exception {
        Date start_time = new Date();
        List<OEDataRow> products = new ArrayList<>();
        List<OEDataRow> noStockProducts = new ArrayList<>();
        // These collections and groups are cleared so that a repeated load does not append to the
        // rows of an earlier one.
        product_ids = "";
        variantGroups = new TreeMap<>();
        variantCategoryGroups = new TreeMap<>();
        groups = new TreeMap<>();
        AllGroup = null;
        customProds = null;
        smartcart = null;
        recommendedProds = null;
        comboProducts = null;
        favouriteProds = null;
        focusProducts = new ArrayList<>();
        mbqProducts = new ArrayList<>();
        prodRecommendationTemplates = new ArrayList<>();

        ProductsDB mdb = new ProductsDB(mContext);
        boolean feature_live_stock = ModulesConfig.IsInstalled("feature_live_stock", getActivity());
        boolean feature_reorder = ModulesConfig.IsInstalled("feature_reorder", getActivity());
        boolean feature_recommendation_templates = ModulesConfig.IsInstalled("feature_retailer_template_recommendation", getActivity());

        //Feature Secondary Last Ordered SKU
        String stock_join = "";
        String stock_sorting = "";
        String select_string = "";
        // The last-ordered join puts its sort key and its order_count column ahead of any other
        // sort additions. The retailer's most recently ordered products therefore rank before the
        // stockwise sort.
        if (ModulesConfig.IsInstalled("feature_secondary_last_ordered_sku", getActivity())) {
            stock_join = " left join (  select  sol.product_uom_qty as qty, sol.product_id  from sale_order_line sol " +
                    "  left join sale_order so on sol.order_id = so.id " +
                    "  where so.partner_id = " + retailer_id + " group by sol.product_id  order by date_order desc  )A ON A.product_id = p.id ";
            stock_sorting = " A.qty  desc, ";
            select_string = ", (coalesce(A.qty, 0))  as order_count ";
        }

        // The query selects is_secondary_favorite only under this flag. That is why the matching
        // column below is added only when has_favourites is true.
        if (has_favourites) {
            stock_join += " left join product_favorites pf ON pf.product_id = p.id ";
            select_string += ", pf.is_secondary_favorite ";
        }


        // This key is appended after the last-ordered key, so it only breaks ties between products
        // with equal last-ordered quantities.
        if (ModulesConfig.IsInstalled("feature_stockwise_sort", getActivity()))
            stock_sorting += "avail_qty desc, ";

        String brand_bg_where = "";

        // The list's toString() is stripped of its brackets to form an IN list, e.g. [3, 7]
        // becomes "p.group_id in (3, 7) and ". The fragment ends in "and", so it must sit directly
        // before the p.active condition. An empty list adds no brand filter.
        if (dist_bg_list.size() > 0)
            brand_bg_where = " p.group_id in (" + dist_bg_list.toString().replace("[", "").replace("]", "") + ") and ";

        try {

            String sequence_query;
            // The territory variant reads prices, stock, priority and tax master from
            // territory_product. A territory_id or distributor_id of 0 drops that filter rather
            // than matching id 0. The other variant selects literal zeros under the same aliases
            // so that one column list can read either result. schemesIDsAvailable is spliced into
            // four IN lists and must hold comma-separated scheme ids.
            if (ModulesConfig.IsInstalled("module_territory_product", mContext)) {
                sequence_query = "select coalesce (T.category_scheme, 0) as category_scheme " +
                        ",coalesce( S.product_scheme, 0) as product_scheme," +
                        "coalesce( U.brand_scheme, 0) as brand_scheme, " +
                        " coalesce(V.template_scheme,0) as template_scheme, tp.taxmaster_id as territory_taxmaster_id,"
                        + " rpr.type as mbqType, rpr.config as mbqConfig, rpr.name as mbqName, rpr.mbq as mbqQty, "
                        + " rtr.type as tempMbqType, rtr.config as tempMbqConfig,  rtr.name as recType, rtr.mbq as recQty,  "
                        + " p.*, p.custom as custom_product," +
                        "tp.mrp as t_mrp, tp.purchase_price as purchase_price,tp.priority, tp.price as price, tp.sequence,uom.factor_inv,uom.name as default_uom_name,tp.ordered_stock, tp.distributor_id" +
                        ", CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom, " +
                        " coalesce(tp.total_quantity,0) as avail_qty, 1 as territory_variant_count , pavg.name as group_name, pt.name as template_name ,pt.default_code as template_default_code , pavv.name as variant_name "
                        + select_string
                        + "   from territory_product tp "
                        + "    INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' "
                        + (territory_id != 0 ? " and tp.territory_id = " + territory_id : "")
                        + (distributor_id != 0 ? " and tp.distributor_id = " + distributor_id : "")
                        + "  LEFT JOIN product_uom as uom on uom.id = p.uom_id "
                        + "     LEFT JOIN product_mapping pm on tp.product_id = pm.product_id and pm.outlet_id = " + retailer_id
                        + "  LEFT JOIN retailer_product_recommendation rpr on tp.product_id = rpr.product_id and rpr.retailer_id = " + retailer_id
                        + "  LEFT JOIN retailer_product_recommendation rtr on p.product_tmpl_id = rtr.template_id and rtr.retailer_id = " + retailer_id
                        + " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by product_id) S on S.product_id = p.id "
                        + " Left join (select category_id, count(id) as category_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by category_id) T on T.category_id = p.categ_id "
                        + " Left join (select brand_id, count(id) as brand_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by brand_id) U on U.brand_id = p.brand_id "
                        + " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by template_id) V on V.template_id = p.product_tmpl_id "
                        + stock_join
                        + "left join product_attribute_value pavg on p.group_attr_id = pavg.id "
                        + " left join product_template pt on p.product_tmpl_id = pt.id"
                        + " left join product_attribute_value pavv on p.variant_attr_id = pavv.id "
                        + "  WHERE " + brand_bg_where + " p.active = 'true' and ((p.exclusive is null or p.exclusive ='false')) "
                        + " group by p.id "
                        + "  order by p.focus_target DESC, rpr.mbq DESC,rtr.mbq DESC," + stock_sorting + " p.exclusive DESC, (custom is 'true') DESC,tp.priority DESC,  tp.sequence";
            } else {
                // The product_product variant has no territory stock, so avail_qty is always 0
                // here. Under feature_live_stock, every row then lands in the out-of-stock tail.
                // "group by p.id" keeps one row per product even when the mapping or
                // recommendation joins match several rows.
                sequence_query = "select coalesce (T.category_scheme, 0) as category_scheme " +
                        ",coalesce( S.product_scheme, 0) as product_scheme," +
                        "coalesce( U.brand_scheme, 0) as brand_scheme, " +
                        " coalesce(V.template_scheme,0) as template_scheme, 0 as territory_taxmaster_id,"
                        + " rpr.type as mbqType, rpr.config as mbqConfig, rpr.name as mbqName, rpr.mbq as mbqQty, "
                        + " rtr.type as tempMbqType, rtr.config as tempMbqConfig,  rtr.name as recType, rtr.mbq as recQty,  "
                        + " p.*,p.custom as custom_product, 0 as t_mrp, 0 as purchase_price, 0 as priority, 0 as price, 0 as sequence,uom.factor_inv,uom.name as default_uom_name,0 as ordered_stock, " + distributor_id + " as distributor_id" +
                        ", CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom, " +
                        " 0 as avail_qty, 1 as territory_variant_count , pavg.name as group_name, pt.name as template_name ,pt.default_code as template_default_code , pavv.name as variant_name "
                        + select_string
                        + "   from product_product p "
                        + "    LEFT JOIN product_uom as uom on uom.id = p.uom_id "
                        + "     LEFT JOIN product_mapping pm on p.id = pm.product_id and pm.outlet_id = " + retailer_id
                        + "  LEFT JOIN retailer_product_recommendation rpr on p.id = rpr.product_id and rpr.retailer_id = " + retailer_id
                        + "  LEFT JOIN retailer_product_recommendation rtr on p.product_tmpl_id = rtr.template_id and rtr.retailer_id = " + retailer_id
                        + " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by product_id) S on S.product_id = p.id "
                        + " Left join (select category_id, count(id) as category_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by category_id) T on T.category_id = p.categ_id "
                        + " Left join (select brand_id, count(id) as brand_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by brand_id) U on U.brand_id = p.brand_id "
                        + " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by template_id) V on V.template_id = p.product_tmpl_id "
                        + stock_join
                        + "left join product_attribute_value pavg on p.group_attr_id = pavg.id "
                        + " left join product_template pt on p.product_tmpl_id = pt.id"
                        + " left join product_attribute_value pavv on p.variant_attr_id = pavv.id "
                        + "  WHERE " + brand_bg_where + " p.active = 'true' and ((p.exclusive is null or p.exclusive ='false')) "
                        + " group by p.id "
                        + "  order by rpr.mbq DESC,rtr.mbq DESC," + stock_sorting + " p.exclusive DESC, (custom is 'true') DESC, p.focus_target DESC, p.sequence ";
            }

            // Column values are read below by the names in modelColumnData, so each alias in the
            // query needs a matching column name there. An alias without one, such as order_count,
            // is never copied into the row.
            Cursor cursor = db(getActivity()).RawQuery(sequence_query);

            //get columns
            List<OEColumn> modelColumnData = db(getActivity()).getModelColumns();
            modelColumnData.addAll(db(getActivity()).getDefaultCols());
            modelColumnData.add(new OEColumn("sequence", "Sequence", BaseFields.integer(0)));
            modelColumnData.add(new OEColumn("priority", "Priority", BaseFields.integer(0)));
            modelColumnData.add(new OEColumn("distributor_id", "distributor_id", BaseFields.integer(0)));
            modelColumnData.add(new OEColumn("t_mrp", "t_mrp", BaseFields.numeric()));
            modelColumnData.add(new OEColumn("purchase_price", "purchase_price", BaseFields.numeric()));
            modelColumnData.add(new OEColumn("price", "Territory Price", BaseFields.integer(0)));
            modelColumnData.add(new OEColumn("avail_qty", "avail_qty", BaseFields.integer()));
            modelColumnData.add(new OEColumn("category_scheme", "category_scheme", BaseFields.integer()));
            modelColumnData.add(new OEColumn("product_scheme", "product_scheme", BaseFields.integer()));
            modelColumnData.add(new OEColumn("template_scheme", "template_scheme", BaseFields.integer()));
            modelColumnData.add(new OEColumn("brand_scheme", "brand_scheme", BaseFields.integer()));
            modelColumnData.add(new OEColumn("factor_inv", "factor_inv", BaseFields.numeric()));
            modelColumnData.add(new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(50)));
            modelColumnData.add(new OEColumn("group_name", "group_name", BaseFields.varchar(100)));
            modelColumnData.add(new OEColumn("variant_name", "variant_name", BaseFields.varchar(100)));
            modelColumnData.add(new OEColumn("template_name", "template name", BaseFields.varchar(100)));
            modelColumnData.add(new OEColumn("template_default_code", "template_default_code", BaseFields.varchar(100)));
            modelColumnData.add(new OEColumn("custom", "custom", BaseFields.bool(false)));
            modelColumnData.add(new OEColumn("custom_product", "custom_product", BaseFields.bool(false)));
            modelColumnData.add(new OEColumn("tempMbqType", "template mbq type", BaseFields.text("")));
            modelColumnData.add(new OEColumn("tempMbqConfig", "template mbq config", BaseFields.text("")));
            modelColumnData.add(new OEColumn("mbqConfig", "mbq config", BaseFields.text("")));
            modelColumnData.add(new OEColumn("mbqType", "mbq type", BaseFields.varchar(20)));
            modelColumnData.add(new OEColumn("mbqName", "mbq type", BaseFields.varchar(20)));
            modelColumnData.add(new OEColumn("mbqQty", "mbq type", BaseFields.varchar(20)));
            modelColumnData.add(new OEColumn("territory_variant_count", "territory variant count", BaseFields.integer(1)));
            modelColumnData.add(new OEColumn("ordered_stock", "avail_qty", BaseFields.integer()));
            modelColumnData.add(new OEColumn("recQty", "recQty", BaseFields.integer()));
            modelColumnData.add(new OEColumn("recType", "recType", BaseFields.varchar(20)));
            if (has_favourites)
                modelColumnData.add(new OEColumn("is_secondary_favorite", "is_secondary_favorite", BaseFields.bool(false)));
            modelColumnData.add(new OEColumn("territory_taxmaster_id", "Taxmaster ID", BaseFields.integer()));

            boolean feature_smart_cart = ModulesConfig.IsInstalled("feature_smart_cart", getActivity());
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : modelColumnData) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }
                    // Every row starts with mss_timercheck false.
                    row.put("mss_timercheck", false);

                    if (row.hasField("custom") && row.getBoolean("custom")) {
                        AddToExclusiveProds(row);
                    }
                    if (has_favourites && row.hasField("is_secondary_favorite") && row.getBoolean("is_secondary_favorite")) {
                        AddToFavourites(row);
                    }

                    // Pricelist values take precedence. The territory price replaces lst_price
                    // only when it is above zero, so the zeros from the non-territory query keep
                    // the product's own price.
                    if (pricelistitems.size() > 0) {
                        MergePricelistValues(row);
                    } else if (row.hasField("price") && row.getDouble("price") > 0.0) {
                        row.put("lst_price", row.getDouble("price"));
                    }
                    // This price snapshot is taken before any scheme, reorder or edit-mode
                    // override further down changes lst_price.
                    if (row.hasField("lst_price")) {
                        row.put("orginal_prod_price", row.getDouble("lst_price"));
                    }

                    // Only the first scheme row for this product applies. If the product carries a
                    // "Unit Measure" attribute, the scheme value is multiplied by it, e.g. 12 ×
                    // 5.0 gives a lst_price of 60.0.
                    if (schemeProductRows.size() > 0) {
                        for (OEDataRow schemeRow : schemeProductRows) {
                            if (schemeRow.hasField("product_id") && schemeRow.getInt("product_id").equals(row.getInt("id"))) {
                                row.put("lst_price", schemeRow.getDouble("value"));
                                if (row.hasField("attribute_json")) {
                                    JSONObject attributes = new JSONObject(row.getString("attribute_json"));
                                    if (attributes.has("Unit Measure")) {
                                        row.put("lst_price", attributes.getDouble("Unit Measure") * schemeRow.getDouble("value"));
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // This runs before the scheme count, which reads attr_scheme from the row.
                    fetchAttributeScheme(row);
                    if (feature_sale_scheme) {
                        // This is the total number of scheme mappings that reach the product
                        // through any of the five routes, e.g. 1 category mapping + 2 product
                        // mappings = 3.
                        row.put("schemesAvailable", row.getInt("attr_scheme").intValue()
                                + row.getInt("category_scheme").intValue()
                                + row.getInt("product_scheme").intValue()
                                + row.getInt("template_scheme").intValue()
                                + row.getInt("brand_scheme").intValue());
                    }
                    // retailerObj must be set before loading; this line reads it for every row.
                    if (retailerObj.hasField("tax_source")) {
                        row.put("tax_source", retailerObj.getDouble("tax_source"));
                    }
                    if (row.hasField("mbqQty")) {
                        AddToRecommeded(row);
                    }
                    if (!row.hasField("avail_qty")) {
                        row.put("avail_qty", 0);
                    }

                    // MBQ limits come from the product recommendation, otherwise from the template recommendation
                    if (row.hasField("mbqType") && row.hasField("mbqConfig")) {
                        // Each selected block must contain lmax, lmin, sugg, umin and umax. getInt
                        // throws when a key is missing, and the outer catch then stops loading the
                        // remaining rows. The row joins mbqProducts even when no block matches its
                        // type or the current day.
                        JSONObject mbqConfig = new JSONObject(row.getString("mbqConfig"));
                        if (row.getString("mbqType").equalsIgnoreCase("all")) {
                            if (mbqConfig.has("all")) {
                                row.put("lmax", mbqConfig.getJSONObject("all").getInt("lmax"));
                                row.put("lmin", mbqConfig.getJSONObject("all").getInt("lmin"));
                                row.put("sugg", mbqConfig.getJSONObject("all").getInt("sugg"));
                                row.put("umin", mbqConfig.getJSONObject("all").getInt("umin"));
                                row.put("umax", mbqConfig.getJSONObject("all").getInt("umax"));
                            }
                        } else if (row.getString("mbqType").equalsIgnoreCase("daywise")) {
                            // The config keys are three-letter day names, and Thursday is "thr",
                            // not "thu". The default branch cannot match any standard DAY_OF_WEEK
                            // value.
                            String day;
                            switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                                case Calendar.SUNDAY:
                                    day = "sun";
                                    break;
                                case Calendar.MONDAY:
                                    day = "mon";
                                    break;
                                case Calendar.TUESDAY:
                                    day = "tue";
                                    break;
                                case Calendar.WEDNESDAY:
                                    day = "wed";
                                    break;
                                case Calendar.THURSDAY:
                                    day = "thr";
                                    break;
                                case Calendar.FRIDAY:
                                    day = "fri";
                                    break;
                                case Calendar.SATURDAY:
                                    day = "sat";
                                    break;
                                default:
                                    day = "";
                                    break;
                            }
                            if (mbqConfig.has(day)) {
                                row.put("lmax", mbqConfig.getJSONObject(day).getInt("lmax"));
                                row.put("lmin", mbqConfig.getJSONObject(day).getInt("lmin"));
                                row.put("sugg", mbqConfig.getJSONObject(day).getInt("sugg"));
                                row.put("umin", mbqConfig.getJSONObject(day).getInt("umin"));
                                row.put("umax", mbqConfig.getJSONObject(day).getInt("umax"));
                            }
                        }
                        mbqProducts.add(row);
                    } else if (row.hasField("tempMbqType") && row.hasField("tempMbqConfig")) {
                        // The template recommendation is used only when the product has no
                        // recommendation of its own.
                        JSONObject mbqConfig = new JSONObject(row.getString("tempMbqConfig"));
                        if (row.getString("tempMbqType").equalsIgnoreCase("all")) {
                            if (mbqConfig.has("all")) {
                                row.put("lmax", mbqConfig.getJSONObject("all").getInt("lmax"));
                                row.put("lmin", mbqConfig.getJSONObject("all").getInt("lmin"));
                                row.put("sugg", mbqConfig.getJSONObject("all").getInt("sugg"));
                                row.put("umin", mbqConfig.getJSONObject("all").getInt("umin"));
                                row.put("umax", mbqConfig.getJSONObject("all").getInt("umax"));
                            }
                        } else if (row.getString("tempMbqType").equalsIgnoreCase("daywise")) {
                            String day;
                            switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                                case Calendar.SUNDAY:
                                    day = "sun";
                                    break;
                                case Calendar.MONDAY:
                                    day = "mon";
                                    break;
                                case Calendar.TUESDAY:
                                    day = "tue";
                                    break;
                                case Calendar.WEDNESDAY:
                                    day = "wed";
                                    break;
                                case Calendar.THURSDAY:
                                    day = "thr";
                                    break;
                                case Calendar.FRIDAY:
                                    day = "fri";
                                    break;
                                case Calendar.SATURDAY:
                                    day = "sat";
                                    break;
                                default:
                                    day = "";
                                    break;
                            }
                            if (mbqConfig.has(day)) {
                                row.put("lmax", mbqConfig.getJSONObject(day).getInt("lmax"));
                                row.put("lmin", mbqConfig.getJSONObject(day).getInt("lmin"));
                                row.put("sugg", mbqConfig.getJSONObject(day).getInt("sugg"));
                                row.put("umin", mbqConfig.getJSONObject(day).getInt("umin"));
                                row.put("umax", mbqConfig.getJSONObject(day).getInt("umax"));
                            }
                        }
                        mbqProducts.add(row);
                    }

                    // When variants are grouped, template recommendations are added after the
                    // loop, once per template, instead of once per row.
                    if (row.hasField("recType") && feature_recommendation_templates && !groupVariants) {
                        AddToRecommeded(row);
                    }

                    if ((feature_focus || feature_new_target) && row.hasField("focus_target") && row.getInt("focus_target").intValue() > 0) {
                        focusProducts.add(row);
                    }

                    // A row counts as suggested when it has a recommended or suggested quantity
                    // above zero. Any other row gets sale_val 0.
                    if ((row.hasField("qty_recommended") && row.getInt("qty_recommended").intValue() > 0)
                            || (row.hasField("sugg") && row.getInt("sugg").intValue() > 0)) {
                        if (feature_smart_cart) {
                            AddToSmartCart(row);
                        }
                        // Quantities are auto-added only when stock is not updated while ordering.
                        if ((feature_product_suggestion || feature_secondary_suggested_order)
                                && !ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)) {
                            // Stock and suggestion are divided by factor_inv to convert them to
                            // the ordering unit, e.g. avail_qty 24 with factor_inv 12 gives 2.0.
                            float avail_qty = MathHelper.roundFloat((float) (row.getDouble("avail_qty") / row.getDouble("factor_inv")));
                            float suggested_qty;
                            // With feature_secondary_suggested_order, sugg from the MBQ config
                            // takes priority over qty_recommended.
                            if (feature_secondary_suggested_order && row.hasField("sugg")) {
                                suggested_qty = MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv")));
                            } else {
                                suggested_qty = row.hasField("qty_recommended")
                                        ? MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv")))
                                        : 0.0F;
                            }
                            float price = row.getFloat("lst_price");
                            int uom_id = Integer.parseInt(row.getM2ORecord("uom_id").getValue());
                            if (!feature_disable_auto_sale) {
                                // The cart receives the smaller of the suggestion and the stock,
                                // truncated to an int. For example, avail 5.0 and sugg 3.6 add 3
                                // to the cart, while sale_val stores 3.6. If the stock check
                                // fails, nothing is added and sale_val stays unset.
                                if (avail_qty > suggested_qty) {
                                    if (suggested_qty > 0.0F) {
                                        int qty = (int) suggested_qty;
                                        if (PerformStockCheck("normal", qty, row, current_selected_uom_id).isEmpty()) {
                                            AddItemtoCart("normal", row, price, uom_id, qty, 0.0F, 0, 0,
                                                    foc_product_id, 0, row.getString("default_uom_name"), 0.0F);
                                            row.put("sale_val", suggested_qty);
                                        }
                                    } else {
                                        row.put("sale_val", 0);
                                    }
                                } else {
                                    // A stock of zero or less adds nothing.
                                    if (!(avail_qty > 0.0F)) {
                                        row.put("sale_val", 0);
                                    } else {
                                        int qty = (int) avail_qty;
                                        if (PerformStockCheck("normal", qty, row, current_selected_uom_id).isEmpty()) {
                                            AddItemtoCart("normal", row, price, uom_id, qty, 0.0F, 0, 0,
                                                    foc_product_id, 0, row.getString("default_uom_name"), 0.0F);
                                            row.put("sale_val", avail_qty);
                                        }
                                    }
                                }
                            } else {
                                row.put("sale_val", 0);
                            }
                        }
                    } else {
                        row.put("sale_val", 0);
                    }

                    // bundle must be non-null whenever feature_reorder is installed, because this
                    // check does not guard it. Only the first line of the existing order for this
                    // product is applied. That line is used only when its quantity is positive and
                    // passes the stock check.
                    if (feature_reorder && this.bundle.containsKey("existing_order")) {
                        JSONArray existingOrder = new JSONArray(this.bundle.getString("existing_order"));
                        for (int i = 0; i < existingOrder.length(); i++) {
                            JSONObject existingLine = existingOrder.getJSONObject(i);
                            if (existingLine.getInt("product_id") == row.getInt("id").intValue()) {
                                if (existingLine.has("qty") && existingLine.getInt("qty") > 0
                                        && PerformStockCheck("normal", existingLine.getInt("qty"), row, current_selected_uom_id).isEmpty()) {
                                    if (existingLine.has("discount") && existingLine.getDouble("discount") > 0.0) {
                                        row.put("discount", existingLine.getDouble("discount"));
                                    }
                                    row.put("sale_val", existingLine.getInt("qty"));
                                    // With the UOM popup, the price comes from the territory MRP,
                                    // falling back to the product MRP, or stays as lst_price.
                                    // Without it, the earlier order line's price is reused.
                                    if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                                        if (ModulesConfig.IsInstalled("feature_mrp_discount", mContext)) {
                                            double mrp;
                                            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0.0) {
                                                mrp = row.getDouble("t_mrp");
                                            } else {
                                                mrp = row.getDouble("mrp");
                                            }
                                            row.put("lst_price", mrp);
                                        } else {
                                            row.put("lst_price", row.getDouble("lst_price"));
                                        }
                                    } else {
                                        row.put("lst_price", existingLine.getDouble("lst_price"));
                                    }
                                    if (existingLine.has("others")) {
                                        JSONObject others = new JSONObject(existingLine.getString("others"));
                                        if (others.has("cardRate") && others.has("updatedCardRate")) {
                                            // updatedCardRate holds the reduction from the card
                                            // rate, not the new rate, e.g. cardRate 100 and
                                            // updatedCardRate 90 store 10.
                                            row.put("updatedCardRate", others.getDouble("cardRate") - others.getDouble("updatedCardRate"));
                                            row.put("cardRate", others.getDouble("cardRate"));
                                        }
                                        if (others.has("uom_json") && others.getJSONObject("uom_json") != null) {
                                            row.put("uom_json", others.getJSONObject("uom_json"));
                                        }
                                    }
                                    // The line is re-added with the UOM of the earlier order, not
                                    // the product's default UOM.
                                    AddItemtoCart("normal", row, row.getFloat("lst_price"), existingLine.getInt("uom"),
                                            existingLine.getInt("qty"), 0.0F, 0, 0, foc_product_id, 0,
                                            row.getString("default_uom_name"), 0.0F);
                                }
                                break;
                            }
                        }
                    }

                    // In edit mode, the price of an existing cart line for this product is carried
                    // over only when its price_unit is above zero. Card rate and uom_json come
                    // from the first matching line that has "others".
                    if (order_edit_mode) {
                        for (OEDataRow cartLine : cart.cartItemList) {
                            if (cartLine.getInt("product_id").equals(row.getInt("id"))
                                    && (cartLine.hasField("price_unit") && cartLine.getDouble("price_unit") > 0.0)) {
                                if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                                    if (ModulesConfig.IsInstalled("feature_mrp_discount", mContext)) {
                                        double mrp;
                                        if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0.0) {
                                            mrp = row.getDouble("t_mrp");
                                        } else {
                                            mrp = row.getDouble("mrp");
                                        }
                                        row.put("lst_price", mrp);
                                    } else {
                                        row.put("lst_price", row.getDouble("lst_price"));
                                    }
                                } else {
                                    row.put("lst_price", cartLine.getDouble("price_unit"));
                                }
                            }
                            if (cartLine.hasField("others")) {
                                JSONObject others = cartLine.getJSON("others");
                                if (cartLine.getInt("product_id").equals(row.getInt("id"))) {
                                    if (others.has("cardRate") && others.has("updatedCardRate")) {
                                        row.put("updatedCardRate", others.getDouble("cardRate") - others.getDouble("updatedCardRate"));
                                        row.put("cardRate", others.getDouble("cardRate"));
                                    }
                                    if (others.has("uom_json") && others.getJSONObject("uom_json") != null) {
                                        row.put("uom_json", others.getJSONObject("uom_json"));
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // Only the first reco line for this product is used. A failed stock check
                    // shows one alert and leaves the product out of the cart.
                    if (bundle != null && bundle.containsKey("called_from_reco")
                            && (bundle.getBoolean("called_from_reco") && bundle.containsKey("reco_order"))) {
                        JSONArray recoOrder = new JSONArray(bundle.getString("reco_order"));
                        for (int i = 0; i < recoOrder.length(); i++) {
                            JSONObject recoLine = recoOrder.getJSONObject(i);
                            if (recoLine.getInt("product_id") == row.getInt("id").intValue()) {
                                if (recoLine.has("qty") && recoLine.getInt("qty") > 0) {
                                    String stock_message = PerformStockCheck("normal", recoLine.getInt("qty"), row, current_selected_uom_id);
                                    if (stock_message.isEmpty()) {
                                        row.put("sale_val", recoLine.getInt("qty"));
                                        row.put("added_from_reco", true);
                                        AddItemtoCart("normal", row, row.getFloat("lst_price"),
                                                row.getM2ORecord("uom_id").getID(), recoLine.getInt("qty"), 0.0F, 0, 0,
                                                foc_product_id, 0, row.getString("default_uom_name"), 0.0F);
                                        break;
                                    }
                                    BaseFragment.ShowAlertDialog(mContext, "Product Stock", stock_message);
                                }
                                break;
                            }
                        }
                    }

                    // The per-row counters for the other order types start at zero.
                    row.put("stock_val", 0);
                    row.put("return_val", 0);
                    row.put("sample_val", 0);
                    row.put("replace_val", 0);
                    row.put("reward_val", 0);

                    // Hidden rows are left out of the category, product and variant lists and out
                    // of product_ids. They can still have been added above to the cart,
                    // favourites, recommended or exclusive groups.
                    if (!row.getBoolean("hide")) {
                        try {
                            if (!groups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                                // GroupColumn is loaded on the first visible row. The variant
                                // grouping below and the out-of-stock loop after the query rely on
                                // it having been set here.
                                if (GroupColumn == null) {
                                    GroupColumn = mdb.getModelColumn(GetGroupKey());
                                }
                                // If the category cannot be browsed, no group is created. A later
                                // row with the same category tries again. A failure in this block
                                // affects only this row's category grouping.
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

                    // with live stock, products without stock are listed at the end
                    if (!row.getBoolean("hide")) {
                        // Out-of-stock rows are also kept out of the variant grouping below. The
                        // loop after the query adds them.
                        if (feature_live_stock && !(row.getDouble("avail_qty") > 0.0)) {
                            noStockProducts.add(row);
                        } else {
                            products.add(row);
                        }
                    }

                    if (!row.getBoolean("hide") && (!feature_live_stock || row.getDouble("avail_qty") > 0.0)) {
                        // Variant groups are keyed by template id. The first row added becomes the
                        // template's representative when variants are grouped. Iteration follows
                        // the TreeMap's string order, e.g. "10" before "9", not the query order.
                        if (variantGroups.containsKey(row.getM2ORecord("product_tmpl_id").getValue())) {
                            variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows().add(row);
                            if (row.hasField("recType") && feature_recommendation_templates) {
                                variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).setAttribute("recType", true);
                            } else if (row.hasField("mbqName") && !row.getString("mbqName").equalsIgnoreCase("")) {
                                variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).setAttribute("recType", true);
                                variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).setAttribute("mode", "product");
                            }
                        } else {
                            List<OEDataRow> family_products = new ArrayList<>();
                            family_products.add(row);
                            String group_name = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                            // The group is labelled by category but stored under the template key.
                            // Every new group gets a recType attribute, which the cast after the
                            // loop relies on.
                            OEGroup group = new OEGroup(row.getM2ORecord("categ_id").getValue(), group_name);
                            group.set_childRows(family_products);
                            if (row.hasField("recType") && feature_recommendation_templates) {
                                group.setAttribute("recType", true);
                            } else if (row.hasField("mbqName") && !row.getString("mbqName").equalsIgnoreCase("")) {
                                group.setAttribute("recType", true);
                                group.setAttribute("mode", "product");
                            } else {
                                group.setAttribute("recType", false);
                            }
                            variantGroups.put(row.getM2ORecord("product_tmpl_id").getValue(), group);

                            // Only the first row of each template reaches the category groups.
                            // Later variants of the same template are added to their template
                            // group only.
                            if (!variantCategoryGroups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                                List<OEDataRow> category_products = new ArrayList<>();
                                category_products.add(row);
                                OEGroup variantGroup = new OEGroup(row.getM2ORecord("categ_id").getValue(), group_name);
                                variantGroup.set_childRows(category_products);
                                variantCategoryGroups.put(row.getM2ORecord("categ_id").getValue(), variantGroup);
                            } else {
                                if (row.hasField("recType") && feature_recommendation_templates) {
                                    group.setAttribute("recType", true);
                                } else if (row.hasField("mbqName") && !row.getString("mbqName").equalsIgnoreCase("")) {
                                    group.setAttribute("recType", true);
                                    group.setAttribute("mode", "product");
                                } else {
                                    group.setAttribute("recType", false);
                                }
                                variantCategoryGroups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                            }
                        }
                    }

                    // Visible ids are joined into a comma list, e.g. "4,9,15". Out-of-stock
                    // products are included.
                    if (!row.getBoolean("hide")) {
                        if (product_ids.equalsIgnoreCase("")) {
                            product_ids = product_ids + row.getInt("id");
                        } else {
                            product_ids = product_ids + "," + row.getInt("id");
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        // Out-of-stock rows are appended after all stocked rows. Within an existing template group
        // they follow the stocked variants, and a template with no stocked variant gets its group
        // here. The mbqName "product" mode is not set on groups created here.
        for (OEDataRow p : noStockProducts) {
            products.add(p);
            if (!variantGroups.containsKey(p.getM2ORecord("product_tmpl_id").getValue())) {
                List<OEDataRow> family_products = new ArrayList<>();
                family_products.add(p);
                String group_name = OEM2ORecord.CheckMany2OneFieldData(p, GroupColumn.getName());
                OEGroup group = new OEGroup(p.getM2ORecord("categ_id").getValue(), group_name);
                group.set_childRows(family_products);
                if (p.hasField("recType") && feature_recommendation_templates) {
                    group.setAttribute("recType", true);
                } else {
                    group.setAttribute("recType", false);
                }
                variantGroups.put(p.getM2ORecord("product_tmpl_id").getValue(), group);

                if (!variantCategoryGroups.containsKey(p.getM2ORecord("categ_id").getValue())) {
                    List<OEDataRow> category_products = new ArrayList<>();
                    category_products.add(p);
                    OEGroup variantGroup = new OEGroup(p.getM2ORecord("categ_id").getValue(), group_name);
                    variantGroup.set_childRows(category_products);
                    variantCategoryGroups.put(p.getM2ORecord("categ_id").getValue(), variantGroup);
                } else {
                    variantCategoryGroups.get(p.getM2ORecord("categ_id").getValue()).get_childRows().add(p);
                }
            } else {
                variantGroups.get(p.getM2ORecord("product_tmpl_id").getValue()).get_childRows().add(p);
                if (p.hasField("recType") && feature_recommendation_templates) {
                    variantGroups.get(p.getM2ORecord("product_tmpl_id").getValue()).setAttribute("recType", true);
                }
            }
        }

        List<OEDataRow> grouped_products = new ArrayList<>();
        // One row per template is shown, namely the first child. Its territory_variant_count is
        // raised from 1 to 2.
        if (groupVariants) {
            for (Map.Entry<String, OEGroup> entry : variantGroups.entrySet()) {
                OEDataRow product = variantGroups.get(entry.getKey()).get_childRows().get(0);
                product.put("territory_variant_count", 2);
                boolean recommendedTemp = false;
                if (feature_recommendation_templates) {
                    recommendedTemp = (boolean) variantGroups.get(entry.getKey()).getAttribute("recType");
                    if (recommendedTemp) {
                        AddToRecommeded(product);
                        prodRecommendationTemplates.add(product);
                    } else {
                        grouped_products.add(product);
                    }
                } else {
                    grouped_products.add(product);
                }
            }
        }
        List<OEDataRow> final_products = new ArrayList<>();

        // Recommended templates are placed ahead of the other templates.
        final_products.addAll(prodRecommendationTemplates);
        final_products.addAll(grouped_products);

        cart.territoryProductList = products;

        // Combo entries are not built for purchase orders. Each "and_combo" product scheme is
        // added once, however many availability rows share its scheme_id, and its criteria rows
        // are cached by scheme id.
        if (!allowPurchaseOrder) {
            List<Integer> addedSchemeIds = new ArrayList<>();
            for (OEDataRow r : schemesAvailable) {
                if (r.hasField("criteria_mode") && r.getString("criteria_mode").equalsIgnoreCase("and_combo") && r.hasField("criteria_type") && r.getString("criteria_type").equalsIgnoreCase("product") && !addedSchemeIds.contains(r.getInt("scheme_id"))) {
                    addedSchemeIds.add(r.getInt("scheme_id"));
                    OEDataRow comboVals = new OEDataRow();
                    comboVals.put("scheme_id", r.getInt("scheme_id"));
                    OEDataRow schemeDetail = new SaleSchemeDB(mContext).select(r.getInt("scheme_id").intValue());
                    comboVals.put("desc", SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeDetail, "product", 0, ""));
                    comboVals.put("qty", 0);
                    comboVals.put("name", r.getString("name"));
                    comboVals.put("combo_scheme", true);
                    AddToComboSchemes(comboVals);
                    List<OEDataRow> criteriaRows = new SchemeProductMappingDB(mContext).selectRaw("scheme_id = " + r.getInt("scheme_id"));
                    schemeCriteriaRows.put(r.getInt("scheme_id"), criteriaRows);
                }
            }

            //Populating User Favorites
            List<OEDataRow> favouriteCombos = new ArrayList<>();
            // Global favourite combos come first, then those for this outlet. Each starts at
            // quantity 0 and is marked as a user combo.
            List<OEDataRow> globalFavCombos = new UserProductFavoritesDB(mContext).selectRaw("type = 's_global_fav' and active = 'true'");
            List<OEDataRow> outletFavCombos = new UserProductFavoritesDB(mContext).selectRaw("type = 's_outlet_fav' and active = 'true' and partner_id = " + retailer_id);

            favouriteCombos.addAll(globalFavCombos);
            favouriteCombos.addAll(outletFavCombos);

            for (OEDataRow r : favouriteCombos) {
                r.put("qty", 0);
                r.put("user_combo", true);
                AddToComboSchemes(r);
            }
        }

        if (!groupVariants) {
            AddtoAllGroup(products);
            allitemslist = products;
            return products;
        }
        AddtoAllGroup(final_products);
        allitemslist = final_products;
        return final_products;
    }

    /**
     * This collects rows only when the ALL section is enabled. The group is created on first use
     * after the reset at the start of each load.
     */
    private void AddtoAllGroup(List<OEDataRow> products) {
        if (ShowAllDataSection) {
            if (AllGroup == null) {
                AllGroup = new OEGroup("default_all_collection_group", "ALL");
            }
            AllGroup.get_childRows().addAll(products);
        }
    }

    /**
     * This and the following group helpers create their group on first use, then append. Because
     * the fields are reset to null before each load, a group with no rows stays null.
     */
    private void AddToExclusiveProds(OEDataRow product) {
        if (customProds == null) {
            customProds = new OEGroup("custom_outlet_product", "Exclusive");
            List<OEDataRow> custom_products = new ArrayList<>();
            customProds.set_childRows(custom_products);
        }
        customProds.get_childRows().add(product);
    }

    private void AddToFavourites(OEDataRow product) {
        if (favouriteProds == null) {
            favouriteProds = new OEGroup("favourite_product", "Favourites");
            List<OEDataRow> favourite_products = new ArrayList<>();
            favouriteProds.set_childRows(favourite_products);
        }
        favouriteProds.get_childRows().add(product);
    }

    private void AddToSmartCart(OEDataRow product) {
        if (smartcart == null) {
            smartcart = new OEGroup("ai_smart_cart", "Smart Cart");
            List<OEDataRow> products = new ArrayList<>();
            smartcart.set_childRows(products);
        }
        smartcart.get_childRows().add(product);
    }

    private void AddToRecommeded(OEDataRow product) {
        if (recommendedProds == null) {
            recommendedProds = new OEGroup("ai_recommended", "Recommended");
            List<OEDataRow> products = new ArrayList<>();
            recommendedProds.set_childRows(products);
        }
        recommendedProds.get_childRows().add(product);
    }

    private void AddToComboSchemes(OEDataRow product) {
        if (comboProducts == null) {
            comboProducts = new OEGroup("combo_schemes", "Combo");
            List<OEDataRow> products = new ArrayList<>();
            comboProducts.set_childRows(products);
        }
        comboProducts.get_childRows().add(product);
    }

    @Override
    public View CreateRecyclerListItemView(AdapterItemHolder holder, OEDataRow row, boolean isGrouped) {
        AdapterItemHolder hold = holder;

        // A null holder inflates a new item view. Otherwise the given holder is reused and must be
        // a CartViewHolder.
        if (holder == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.combo_cart_product_list_item, null, false);
            hold = new CartViewHolder(view);
        }
        OEDataRow pTemplate = new OEDataRow();
        boolean has_po = false;
        // has_po comes from the retailer's own field when present, otherwise from its retailer
        // type.
        if (ModulesConfig.IsInstalled("feature_purchase_order", mContext)) {

            if (retailerObj.hasField("has_purchase_order")) has_po = retailerObj.getBoolean("has_purchase_order");
            else if (retailerObj.hasField("retailer_type"))
                has_po = retailerObj.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order");
        }
        // Combo scheme and user combo rows use only the scheme layout, and every product-only part
        // below is skipped.
        if ((row.hasField("combo_scheme") && row.getBoolean("combo_scheme")) || (row.hasField("user_combo") && row.getBoolean("user_combo"))) {
            ((CartViewHolder) hold).schemeRowParent.setVisibility(View.VISIBLE);
            ((CartViewHolder) hold).variantHeaderParent.setVisibility(View.GONE);
            ((CartViewHolder) hold).quick_cart_parent.setVisibility(View.GONE);
            ((CartViewHolder) hold).normalCartParent.setVisibility(View.GONE);
            if (row.hasField("combo_value"))
                ((CartViewHolder) hold).comboValue.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(row.getString("combo_value")));
            ((CartViewHolder) hold).schemeProductCardName.setText(row.getString("name"));
            if (row.hasField("user_combo")) {
                ((CartViewHolder) hold).actionsLayout.setVisibility(View.VISIBLE);
                String comboDetails = "";
                if (row.hasField("products_json")) {
                    try {
                        JSONArray comboarray = row.getJSONArray("products_json");
                        for (int i = 0; i < comboarray.length(); i++) {
                            JSONObject jsonObject = comboarray.getJSONObject(i);
                            if (jsonObject != null && jsonObject.has("name") && jsonObject.has("qty")) {
                                // Each entry adds a line such as "Soap - 2". Entries lacking name
                                // or qty are skipped.
                                comboDetails += jsonObject.getString("name") + " - " + jsonObject.getInt("qty") + "\n";
                            }
                        }

                        ((CartViewHolder) hold).schemeDetails.setText(comboDetails);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                ((CartViewHolder) hold).removeUserCombo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseFragment.ShowAlertDialog(mContext, "Remove this Combo?", "Are you sure you want to remove this combo?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                try{
                                    // The favorite combo is marked inactive locally, a sync is
                                    // started, and then the tabs are reloaded.
                                    OEValues values = new OEValues();
                                    values.put("active", false);
                                    new UserProductFavoritesDB(mContext).update(values, (int) row.getInt("id"));

                                    BaseFragment.PerformBackGroundTask(mContext, "Syncing combo", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            UserProductFavoritesDB.performSync(mContext);
                                            return null;
                                        }
                                    });

                                    LoadDataAndSetupTabs();
                                    sweetAlertDialog.dismiss();
                                } catch (Exception e){
                                    // A failure is rethrown unchecked from the dialog callback.
                                    throw new RuntimeException(e);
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

                ((CartViewHolder) hold).editUserCombo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductsDB.showFavoriteEditPopup(mContext, retailer_id, row.getInt("id"), cart.territoryProductList, "S");
                    }
                });
            } else {
                ((CartViewHolder) hold).schemeDetails.setText(row.getString("desc"));
                ((CartViewHolder) hold).actionsLayout.setVisibility(View.GONE);
            }

            EditText schemeEdit = ((CartViewHolder) hold).schemeValue;
            // A recycled holder drops the watcher of the combo it showed before and shows this
            // combo's count.
            schemeEdit.removeTextChangedListener(((CartViewHolder) hold).schemeWatcher);
            schemeEdit.setText(row.getString("qty"));

            ((CartViewHolder) hold).schemeValue.addTextChangedListener(((CartViewHolder) hold).schemeWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // A cleared field leaves the last parsed quantity in the row. Text that is not
                    // an integer throws NumberFormatException from parseInt.
                    if (!s.toString().equalsIgnoreCase("")) {
                        row.put("qty", Integer.parseInt(s.toString()));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    List<OEDataRow> criteriaProducts = new ArrayList<>();
                    if (row.hasField("user_combo")) {
                        if (row.hasField("products_json")) {
                            try {
                                JSONArray comboarray = row.getJSONArray("products_json");
                                for (int i = 0; i < comboarray.length(); i++) {
                                    JSONObject jsonObject = comboarray.getJSONObject(i);
                                    for (OEDataRow product : cart.territoryProductList) {
                                        if (product.getInt("id").equals(jsonObject.getInt("id"))) {
                                            // This writes sch_criteria_qty onto the shared
                                            // territory product row, so the stock check and the
                                            // sale entry below read the per-combo quantity from
                                            // it.
                                            product.put("sch_criteria_qty", jsonObject.getInt("qty"));
                                            criteriaProducts.add(product);
                                            break;
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (row.hasField("combo_scheme")) {
                        // schemeCriteriaRows must hold an entry for every combo scheme_id that
                        // reaches this point.
                        for (OEDataRow comboRow : schemeCriteriaRows.get(row.getInt("scheme_id"))) {
                            for (OEDataRow cartProduct : cart.territoryProductList) {
                                // Only the first territory product with the criteria's product id
                                // is used. Criteria products missing from the territory list are
                                // left out of the combo.
                                if (cartProduct.getInt("id").equals(comboRow.getM2ORecord("product_id").getID())) {
                                    cartProduct.put("sch_criteria_qty", comboRow.getInt("value"));
                                    criteriaProducts.add(cartProduct);
                                    break;
                                }
                            }
                        }
                    }

                    for (OEDataRow criteria : criteriaProducts) {
                        // This removes every cart line for each criteria product, whatever its
                        // type, before the combo quantities are re-added. A return or sample line
                        // for the same product is dropped too.
                        Iterator iterator = cart.cartItemList.iterator();
                        while (iterator.hasNext()) {
                            OEDataRow obj = (OEDataRow) iterator.next();
                            if (criteria.getInt("id").equals(obj.getInt("product_id"))) {
                                iterator.remove();  // safe
                            }
                        }
                    }

                    boolean stockAvailable = true;
                    String stockMsg = "";

                    // Stop at the first product that fails the stock check
                    for (OEDataRow criteria : criteriaProducts) {
                        // The required stock is the combo count times the product's per-combo
                        // quantity. For example, 3 combos of a product counted 4 per combo check
                        // 12 units.
                        stockMsg = PerformStockCheck(type,
                                row.getInt("qty") * criteria.getInt("sch_criteria_qty"),
                                criteria,
                                Integer.parseInt(criteria.getM2ORecord("uom_id").getValue()));
                        if (!stockMsg.isEmpty()) {
                            stockAvailable = false;
                            break;
                        }
                    }


                    // An empty criteria list also takes the else branch. With a non-zero combo
                    // quantity it resets it to 0 and shows the dialog with an empty stockMsg.
                    if (stockAvailable && criteriaProducts.size() > 0) {
                        for (OEDataRow criteria : criteriaProducts) {
                            makeSaleEntry(criteria, row.getInt("qty") * criteria.getInt("sch_criteria_qty"), null);
                        }
                    } else if (row.getInt("qty") > 0) {
                        row.put("qty", 0);
                        // Setting "0" fires this watcher again, so the row quantity becomes 0 and
                        // afterTextChanged runs once more with it, stopping before this branch.
                        schemeEdit.setText("0");
                        BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockMsg);
                    }
                }
            });

            ((CartViewHolder) hold).incSchemeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer qty = 0;
                    try {
                        qty = Integer.parseInt("" + schemeEdit.getText().toString());
                    } catch (Exception e) {
                    }
                    // Quantity is capped at 9999. Text that does not parse counts as 0.
                    if (qty < 9999) {
                        qty = qty + 1;
                        schemeEdit.setText(String.valueOf(qty));
                    }
                }
            });

            ((CartViewHolder) hold).decSchemeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer qty = 0;
                    try {
                        qty = Integer.parseInt("" + schemeEdit.getText().toString());
                    } catch (Exception e) {
                    }
                    // Quantity never goes below 0 from this button.
                    if (qty > 0) {
                        qty = qty - 1;
                        schemeEdit.setText(String.valueOf(qty));
                    }
                }
            });
        } else {
            if (has_po) ((CartViewHolder) hold).saleLayout.setVisibility(View.GONE);
            else ((CartViewHolder) hold).saleLayout.setVisibility(View.VISIBLE);

            // A real parent_id (not empty and not the text "null") shows the sale layout again
            // with the purchase-order-sale feature, even for a retailer with purchase orders.
            if (bundle.containsKey("parent_id")) {
                if (ModulesConfig.IsInstalled("feature_enable_purchase_order_sale", mContext)) {
                    if (!bundle.getString("parent_id").equalsIgnoreCase("null") && !bundle.getString("parent_id").equalsIgnoreCase("")) {
                        ((CartViewHolder) hold).saleLayout.setVisibility(View.VISIBLE);
                    }
                }
            }



            if (groupVariants && row.hasField("territory_variant_count") && row.getInt("territory_variant_count") > 1) {
                ((CartViewHolder) hold).variantHeaderParent.setVisibility(View.VISIBLE);
                ((CartViewHolder) hold).quick_cart_parent.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalCartParent.setVisibility(View.GONE);
                ((CartViewHolder) hold).schemeRowParent.setVisibility(View.GONE);
                try {
                    ProductTemplateDB pTmpl = new ProductTemplateDB(mContext);
                    pTemplate = pTmpl.select(row.getM2ORecord("product_tmpl_id").getID());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The count of matching variant ids is shown, for example 3 gives "3 Matches".
                if (row.hasField("matched_ids") && ((List<Integer>) row.get("matched_ids")).size() > 0) {
                    ((CartViewHolder) hold).search_count.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).search_count.setText(((List<Integer>) row.get("matched_ids")).size() + " Matches");
                } else {
                    ((CartViewHolder) hold).search_count.setVisibility(View.GONE);
                }

                try {
                    if (pTemplate.hasField("image_small_path")) {
                        ((CartViewHolder) hold).variant_image = pTemplate.getString("image_small_path");
                        if (pTemplate.hasField("image_small_local")) {
                            File imgFile = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + pTemplate.getString("image_small_local"));
                            if (imgFile.exists()) {
                                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                ((CartViewHolder) hold).variant_cart_image.setImageBitmap(myBitmap);
                            } else {
                                ((CartViewHolder) hold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                            }
                        } else {
                            ((CartViewHolder) hold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                            OEDataRow finalPTemplate = pTemplate;
                            AdapterItemHolder finalHold = hold;
                            BaseFragment.PerformBackGroundTask(mContext, "Fetch Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    String local_file_name_png = FileHelper.downloadFile(mContext, new ProductTemplateDB(mContext), finalPTemplate.getString("image_small_path"), "png");
                                    OEValues values = new OEValues();
                                    values.put("image_small_local", local_file_name_png);
                                    new ProductTemplateDB(mContext).update(values, finalPTemplate.getInt("id"));
                                    // The in-memory template also gets the local name, so the
                                    // completion callable below finds image_small_local without
                                    // reloading.
                                    finalPTemplate.put("image_small_local", local_file_name_png);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // This reads the image_small_local value that the download
                                    // callable put on the same template row.
                                    if (finalPTemplate.hasField("image_small_local")) {
                                        File imgFile = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + finalPTemplate.getString("image_small_local"));
                                        if (imgFile.exists()) {
                                            // The holder may have been recycled for another template meanwhile
                                            if (((CartViewHolder) finalHold).variant_image.equalsIgnoreCase(finalPTemplate.getString("image_small_path"))) {
                                                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                                ((CartViewHolder) finalHold).variant_cart_image.setImageBitmap(myBitmap);
                                            }
                                        } else {
                                            ((CartViewHolder) finalHold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                    } else {
                                        ((CartViewHolder) finalHold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                    return null;
                                }
                            });
                        }
                    } else {
                        if (row.hasField("image")) {
                            ((CartViewHolder) hold).variant_cart_image.setImageBitmap(Base64Helper.getBitmapImage(mContext, pTemplate.getString("image")));
                        } else {
                            ((CartViewHolder) hold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                        }
                    }
                } catch (Exception e) {
                    ((CartViewHolder) hold).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else {
                ((CartViewHolder) hold).variantHeaderParent.setVisibility(View.GONE);
                if (feature_quickcart) {
                    ((CartViewHolder) hold).quick_cart_parent.setVisibility(View.VISIBLE);

                    ((CartViewHolder) hold).normalCartParent.setVisibility(View.GONE);
                    ((CartViewHolder) hold).schemeRowParent.setVisibility(View.GONE);
                } else {
                    ((CartViewHolder) hold).normalCartParent.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).quick_cart_parent.setVisibility(View.GONE);
                    ((CartViewHolder) hold).schemeRowParent.setVisibility(View.GONE);
                }
                renderProductView(row, ((CartViewHolder) hold));


            }

            ((CartViewHolder) hold).normalCartParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowItemPickerPopup(mContext, row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ((CartViewHolder) hold).quick_cart_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        ShowItemPickerPopup(mContext, row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The four counters are reset before the cart scan, so a row bound again does not keep
            // values from an earlier bind.
            row.put("sale_val", 0);
            row.put("return_val", 0);
            row.put("sample_val", 0);
            row.put("replace_val", 0);

            if (order_edit_mode || cart.cartItemList.size() > 0) {
                // Only the first cart line of this product is applied
                for (OEDataRow cartObj : cart.cartItemList) {

                    // Ids are compared as strings, so product id 42 matches a row id of "42".
                    if (cartObj.getInt("product_id").toString().equalsIgnoreCase(row.getString("id"))) {

                        // A normal line counts as sale only when its uom matches the product's
                        // uom_id, unless the uom popup feature is installed. With that feature,
                        // any normal line counts.
                        if (cartObj.getString("type").equalsIgnoreCase("normal") && row.getM2ORecord("uom_id").getID() == cartObj.getInt("product_uom")) {
                            row.put("sale_val", cartObj.getInt("product_uom_qty"));
                        } else if (cartObj.getString("type").equalsIgnoreCase("normal") && ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                            row.put("sale_val", cartObj.getInt("product_uom_qty"));
                        } else if (cartObj.getString("type").equalsIgnoreCase("return")) {
                            // Return lines hold negative quantities, and the sign is flipped for
                            // display: -5 becomes 5.
                            row.put("return_val", cartObj.getInt("product_uom_qty") * -1);
                        } else if (cartObj.getString("type").equalsIgnoreCase("sample")) {
                            row.put("sample_val", cartObj.getInt("product_uom_qty"));
                        } else if (cartObj.getString("type").equalsIgnoreCase("damaged")) {
                            row.put("replace_val", cartObj.getInt("product_uom_qty"));
                        }
                        if (cartObj.hasField("reward")) {
                            row.put("reward_val", cartObj.getInt("reward"));
                        }
                        if (feature_mrp_discount) {
                            if (cartObj.hasField("discount") && cartObj.getDouble("discount") > 0) {
                                row.put("discount", cartObj.getDouble("discount"));
                            }
                        }
                        break;
                    }
                }
            }
            ((CartViewHolder) hold).mbqWarningText.setVisibility(View.GONE);
            // The MBQ warning needs sale, lmin and umin all positive. The range is inclusive: with
            // lmin 10 and umin 50, 8 or 60 warns, while 10 and 50 do not.
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0
                    && row.hasField("lmin") && row.getInt("lmin") > 0
                    && row.hasField("umin") && row.getInt("umin") > 0) {
                if (row.getInt("sale_val") < row.getInt("lmin") || row.getInt("sale_val") > row.getInt("umin")) {
                    ((CartViewHolder) hold).mbqWarningText.setVisibility(View.VISIBLE);
                } else {
                    ((CartViewHolder) hold).mbqWarningText.setVisibility(View.GONE);
                }
            }
            if (!feature_quickcart) {
                ((CartViewHolder) hold).normalSaleValue.setText(row.getString("sale_val"));
            } else {
                ((CartViewHolder) hold).saleValue.setText(row.getString("sale_val"));
                ((CartViewHolder) hold).returnValue.setText(row.getString("return_val"));
                ((CartViewHolder) hold).replaceValue.setText(row.getString("replace_val"));
                ((CartViewHolder) hold).sampleValue.setText(row.getString("sample_val"));
            }

            // The payment mode is matched in lower case, so "CREDIT" also shows credit days.
            if (bundle != null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode") != null && bundle.getString("payment_mode").toLowerCase().contains("credit")) {
                if (feature_secondary_product_credit_days && row.hasField("credit_days")) {
                    ((CartViewHolder) hold).creditDaysQuickCart.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).creditDaysQuickCart.setText("Credit Days : " + row.getString("credit_days"));
                } else {
                    ((CartViewHolder) hold).creditDaysQuickCart.setVisibility(View.GONE);
                }
            } else {
                ((CartViewHolder) hold).creditDaysQuickCart.setVisibility(View.GONE);
            }

            if (bundle != null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode") != null && bundle.getString("payment_mode").toLowerCase().contains("credit")) {
                if (feature_secondary_product_credit_days && row.hasField("credit_days")) {
                    ((CartViewHolder) hold).creditDaysNormalCart.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).creditDaysNormalCart.setText("Credit Days : " + row.getString("credit_days"));
                } else {
                    ((CartViewHolder) hold).creditDaysNormalCart.setVisibility(View.GONE);
                }
            } else {
                ((CartViewHolder) hold).creditDaysNormalCart.setVisibility(View.GONE);
            }

            // A missing, zero or negative stock_val shows "0".
            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                ((CartViewHolder) hold).stockValue.setText(row.getString("stock_val"));
            } else {
                ((CartViewHolder) hold).stockValue.setText("0");
            }
            ((CartViewHolder) hold).rewardValue.setText(row.getString("reward_val"));

            // Favorites


            if (!row.getBoolean("active")) {
                ((CartViewHolder) hold).addToFavoritesQuick.setVisibility(View.GONE);
            } else {
                if (!has_favourites) {
                    ((CartViewHolder) hold).addToFavoritesQuick.setVisibility(View.GONE);
                    ((CartViewHolder) hold).addToFavoritesNormal.setVisibility(View.GONE);
                } else {
                    ((CartViewHolder) hold).addToFavoritesQuick.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).addToFavoritesNormal.setVisibility(View.VISIBLE);
                }


                if (row.hasField("is_secondary_favorite")) {
                    if (row.getBoolean("is_secondary_favorite")) {
                        ((CartViewHolder) hold).addToFavoritesQuick.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                        ((CartViewHolder) hold).addToFavoritesNormal.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                    } else {
                        ((CartViewHolder) hold).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                        ((CartViewHolder) hold).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                    }
                } else {
                    ((CartViewHolder) hold).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                    ((CartViewHolder) hold).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                }

                AdapterItemHolder finalHold1 = hold;
                ((CartViewHolder) hold).addToFavoritesQuick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToFavorite(row, ((CartViewHolder) finalHold1).addToFavoritesQuick);
                    }
                });
                ((CartViewHolder) hold).addToFavoritesNormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToFavorite(row, ((CartViewHolder) finalHold1).addToFavoritesNormal);
                    }
                });
            }


            ((CartViewHolder) hold).normalMBQWarningText.setVisibility(View.GONE);
            if (pTemplate.hasField("name")) {
                ((CartViewHolder) hold).template_name.setText(pTemplate.getString("name"));
            }
            if (row.hasField("recType")) {
                ((CartViewHolder) hold).recommendedProduct.setVisibility(View.VISIBLE);
                ((CartViewHolder) hold).recommendedProduct.setText(row.getString("recType"));
            } else {
                ((CartViewHolder) hold).recommendedProduct.setVisibility(View.GONE);
            }
            if (pTemplate.hasField("list_price")) {
                ((CartViewHolder) hold).template_price.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(pTemplate.getString("list_price")));
            }
            if (pTemplate.hasField("default_code")) {
                ((CartViewHolder) hold).template_code.setText(pTemplate.getString("default_code"));
            }
            if (pTemplate.hasField("uom_id")) {
                ((CartViewHolder) hold).template_uom.setText(pTemplate.getM2ORecordValue("uom_id", "name"));
            }

            OEDataRow finalPTemplate2 = pTemplate;
            ((CartViewHolder) hold).add_variant.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // While a popup is open, further taps do nothing.
                    if (!popupShown) {
                        if (!ModulesConfig.IsInstalled("feature_variants_grid", mContext)) {
                            // variantGroups is keyed by the template's getValue(), and a group
                            // must exist for this row's template.
                            showVariantsPopup(finalPTemplate2.getString("name"), variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows(), false, false);
                        } else {
                            List<OEDataRow> variants = new ArrayList<>();
                            // Variants keep the group's order. An id repeated in matched_ids adds
                            // that variant twice.
                            if (row.hasField("matched_ids")) {
                                filteredVariants = new ArrayList<>();
                                for (OEDataRow var : variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows()) {
                                    for (Integer id : (List<Integer>) row.get("matched_ids")) {
                                        if (var.getInt("id").equals(id)) {
                                            variants.add(var);
                                        }
                                    }
                                }
                            } else {
                                String mode = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).getAttribute("mode") != null ? variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).getAttribute("mode").toString() : "";
                                // On a tab whose title contains "Recommended", product-mode groups
                                // show only variants with a non-empty mbqName.
                                if (mode.equalsIgnoreCase("product")
                                        && mViewPager.getAdapter().getPageTitle(mViewPager.getCurrentItem()).toString().contains("Recommended")) {
                                    for (OEDataRow var : variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows()) {
                                        if (!var.hasField("mbqName") || var.getString("mbqName").equalsIgnoreCase("")) {
                                            continue;
                                        } else {
                                            variants.add(var);
                                        }
                                    }
                                } else {
                                    variants = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows();
                                }
                            }
                            showVariantsGridPopup(finalPTemplate2.getString("name"), variants, false, false);
                        }
                    }
                }
            });

            if (feature_retailer_stock && feature_update_stock_while_ordering) {
                ((CartViewHolder) hold).stockUpdate.setVisibility(View.VISIBLE);
                // With no positive stock_qty, the label shows 0 in the default uom name.
                if (row.hasField("stock_qty") && row.getDouble("stock_qty") > 0) {
                    ((CartViewHolder) hold).stockUpdate.setText(MathHelper.roundFloat(row.getFloat("stock_qty")).toString() + " " + row.getString("stock_uom") + "\n" + "UPDATE STOCK");
                } else {
                    ((CartViewHolder) hold).stockUpdate.setText("0 " + row.getString("default_uom_name") + "\n" + "UPDATE STOCK");
                }

                ((CartViewHolder) hold).stockUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)) {
                                ShowRetailerStockPickerPopup(getActivity(), row);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                ((CartViewHolder) hold).stockUpdate.setVisibility(View.GONE);
            }

            if (feature_retailer_rewards) {
                ((CartViewHolder) hold).rewardLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) hold).rewardLayout.setVisibility(View.GONE);
            }


            // This runs before schemesAvailable is read below, so whatever it does to the row is
            // seen by the checks that follow. A JSONException aborts the bind as an unchecked
            // exception.
            if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
                try {
                    removeExcludedScheme(row);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            String criteria = "";
            int scheme_id = 0, criteria_id = 0;
            // Only rows with exactly one scheme get a resolved name. The flags are tried in a
            // fixed order: category, product, brand, template, then attribute. The first flag set
            // decides the criteria, and the first matching scheme wins.
            if (schemesAvailable.size() > 0 && row.hasField("schemesAvailable") && row.getInt("schemesAvailable") == 1) {
                if (row.getInt("category_scheme") == 1) {

                    for (OEDataRow queryScheme : schemesAvailable) {
                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("category")
                                && queryScheme.hasField("criteria_category_id")
                                && (row.getM2ORecord("categ_id").getID() == queryScheme.getInt("criteria_category_id"))) {
                            scheme_id = queryScheme.getInt("scheme_id");
                            criteria = "category";
                            criteria_id = row.getM2ORecord("categ_id").getID();
                            break;
                        }
                    }
                } else if (row.getInt("product_scheme") == 1) {
                    for (OEDataRow queryScheme : schemesAvailable) {
                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("product")
                                && queryScheme.hasField("criteria_product_id")
                                && row.getInt("id").equals(queryScheme.getInt("criteria_product_id"))) {
                            scheme_id = queryScheme.getInt("scheme_id");
                            criteria = "product";
                            criteria_id = row.getInt("id");
                            break;
                        }
                    }
                } else if (row.getInt("brand_scheme") == 1) {
                    for (OEDataRow queryScheme : schemesAvailable) {
                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("brand")
                                && queryScheme.hasField("criteria_brand_id")
                                && row.getM2ORecord("brand_id").getID() == queryScheme.getInt("criteria_brand_id")) {
                            scheme_id = queryScheme.getInt("scheme_id");
                            criteria = "brand";
                            criteria_id = row.getM2ORecord("brand_id").getID();
                            break;
                        }
                    }
                } else if (row.getInt("template_scheme") == 1) {
                    for (OEDataRow queryScheme : schemesAvailable) {

                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("template")
                                && queryScheme.hasField("criteria_template_id")
                                && row.getM2ORecord("product_tmpl_id").getID() == queryScheme.getInt("criteria_template_id")) {
                            scheme_id = queryScheme.getInt("scheme_id");
                            criteria = "template";
                            criteria_id = row.getM2ORecord("product_tmpl_id").getID();
                            break;
                        }
                    }
                } else if (row.getInt("attr_scheme") == 1) {
                    for (OEDataRow queryScheme : schemesAvailable) {
                        if (queryScheme.hasField("criteria_type")
                                && queryScheme.getString("criteria_type").equalsIgnoreCase("attribute")) {
                            // For attribute schemes the id comes from the row itself, and
                            // criteria_id stays 0.
                            scheme_id = row.getInt("attr_scheme_id");
                            criteria = "attribute";
                            break;
                        }
                    }
                }
                // scheme_id stays 0 when no scheme matched, and then both scheme labels are
                // hidden.
                if (scheme_id > 0) {
                    String schemeName = "";
                    try {
                        SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                        OEDataRow schemeRow = schemeDB.select(scheme_id);

                        if (schemeRow.hasField("name")
                                && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext)) {
                            schemeName = schemeRow.getString("name");
                        } else {
                            schemeName = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, criteria, criteria_id, "selector");
                        }

                        ((CartViewHolder) hold).schemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) hold).schemeName.setText(schemeName);
                        ((CartViewHolder) hold).normalSchemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) hold).normalSchemeName.setText(schemeName);
                        OEDataRow finalSchemeRow = schemeRow;
                        // A description of exactly "<p><br></p>" counts as empty, and no
                        // description popup is attached.
                        if (schemeRow.hasField("description") && !schemeRow.getString("description").equalsIgnoreCase("<p><br></p>")) {
                            ((CartViewHolder) hold).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        showWebViewPopup(mContext, finalSchemeRow.getString("description"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            ((CartViewHolder) hold).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        showWebViewPopup(mContext, finalSchemeRow.getString("description"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // A second setOnClickListener replaces the first, so and_combo schemes
                        // open the details popup instead of the description, even when a
                        // description exists.
                        if (schemeRow.hasField("criteria_mode") && schemeRow.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            ((CartViewHolder) hold).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }

                        if (schemeRow.hasField("criteria_mode") && schemeRow.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            ((CartViewHolder) hold).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((CartViewHolder) hold).schemeName.setText("Scheme Configuration Error");
                        ((CartViewHolder) hold).normalSchemeName.setText("Scheme Configuration Error");
                    }
                } else {
                    ((CartViewHolder) hold).schemeName.setVisibility(View.GONE);
                    ((CartViewHolder) hold).normalSchemeName.setVisibility(View.GONE);
                }

            } else if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 1) {
                ((CartViewHolder) hold).schemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) hold).schemeName.setText(row.getInt("schemesAvailable") + " schemes Available.");
                ((CartViewHolder) hold).schemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSchemeDetailsPopup(row);
                    }
                });

                ((CartViewHolder) hold).normalSchemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) hold).normalSchemeName.setText(row.getInt("schemesAvailable") + " schemes Available.");
                ((CartViewHolder) hold).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSchemeDetailsPopup(row);
                    }
                });
            } else {
                ((CartViewHolder) hold).schemeName.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalSchemeName.setVisibility(View.GONE);
            }

            if (feature_update_stock_while_ordering) {
                ((CartViewHolder) hold).stockLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) hold).stockLayout.setVisibility(View.GONE);
            }

            if (feature_sample && !feature_sample_parent_link && feature_show_sample_quickcart) {
                ((CartViewHolder) hold).sampleLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) hold).sampleLayout.setVisibility(View.GONE);
            }

            if (feature_sample) {
                ((CartViewHolder) hold).normalSampleValue.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) hold).normalSampleValue.setVisibility(View.GONE);
            }

            // Cart lines whose prod_template_id equals this row's template count as selected
            // variants and switch the button to "Update".
            List<OEDataRow> selectedVariants = new ArrayList<>();
            for (OEDataRow p : cart.cartItemList) {
                if (p.hasField("prod_template_id") && p.getInt("prod_template_id").equals(row.getM2ORecord("product_tmpl_id").getID())) {
                    selectedVariants.add(p);
                }
            }

            if (selectedVariants.size() > 0) {
                ((CartViewHolder) hold).add_variant.setText("Update");
                ((CartViewHolder) hold).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_primary));
                ((CartViewHolder) hold).variantChildRV.setVisibility(View.VISIBLE);
                displayVariantsDetailsOnly(mContext, ((CartViewHolder) hold).variantChildRV, selectedVariants, row.getM2ORecordValue("uom_id", "name"));
            } else {
                ((CartViewHolder) hold).add_variant.setText("Add Variant");
                ((CartViewHolder) hold).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green_medium));
                ((CartViewHolder) hold).variantChildRV.setVisibility(View.GONE);
            }

            if (!feature_quickcart) {
                EditText normalSaleEdit = ((CartViewHolder) hold).normalSaleValue;
                AdapterItemHolder finalHold3 = hold;
                ((CartViewHolder) hold).increaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int qty = 0;
                            if (!normalSaleEdit.getText().toString().equalsIgnoreCase(""))
                                qty = Integer.parseInt(normalSaleEdit.getText().toString());

                            // Text that does not parse is caught, and then the increment and the
                            // entry are both skipped.
                            if (qty >= 0) {
                                qty = qty + 1;
                                normalSaleEdit.setText("" + qty);
                            }

                            // makeSaleEntry runs on every tap, even when the decrease button
                            // leaves the quantity at 0.
                            makeSaleEntry(row, qty, ((CartViewHolder) finalHold3).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                ((CartViewHolder) hold).decreaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int qty = 0;
                            if (!normalSaleEdit.getText().toString().equalsIgnoreCase(""))
                                qty = Integer.parseInt(normalSaleEdit.getText().toString());

                            if (qty > 0) {
                                qty = qty - 1;
                                normalSaleEdit.setText("" + qty);
                            }

                            makeSaleEntry(row, qty, ((CartViewHolder) finalHold3).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                normalSaleEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The last edited field, its text, type, row and holder are kept in
                        // fields, so the pending value is reachable outside this listener.
                        finalQtyValue = normalSaleEdit.getText().toString();
                        lastItem = normalSaleEdit;
                        lastItemType = "normal";
                        lastSelectedRow = row;
                        lastSelectedLayout = (CartViewHolder) finalHold3;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                });


                normalSaleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // onReturn is one flag shared by every field. The first focus change after
                        // it is set only clears it and saves nothing. Any later focus change saves
                        // normally.
                        if (onReturn) {
                            onReturn = false;
                        } else {
                            if (!hasFocus) {
                                int qty = 0;
                                if (!normalSaleEdit.getText().toString().equalsIgnoreCase(""))
                                    qty = Integer.parseInt(normalSaleEdit.getText().toString());
                                makeSaleEntry(row, qty, ((CartViewHolder) finalHold3).normalMBQWarningText);
                            }
                        }
                    }
                });
            }

            EditText saleEdit = ((CartViewHolder) hold).saleValue;
            AdapterItemHolder finalHold3 = hold;

            if (feature_quickcart) {
                ((CartViewHolder) hold).saleValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        finalQtyValue = saleEdit.getText().toString();

                        lastItem = saleEdit;
                        lastItemType = "normal";
                        lastSelectedRow = row;
                        lastSelectedLayout = (CartViewHolder) finalHold3;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            ((CartViewHolder) hold).saleValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (onReturn) {
                        onReturn = false;
                    } else {
                        if (!hasFocus) {
                            int qty = 0;
                            if (!saleEdit.getText().toString().equalsIgnoreCase(""))
                                qty = Integer.parseInt(saleEdit.getText().toString());
                            makeSaleEntry(row, qty, ((CartViewHolder) finalHold3).mbqWarningText);
                        }
                    }
                }
            });

            EditText sampleEdit = ((CartViewHolder) hold).sampleValue;
            ((CartViewHolder) hold).sampleValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = sampleEdit.getText().toString();

                    lastItem = sampleEdit;
                    lastItemType = "sample";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).sampleValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // "0" and empty text both send 0. Any other text must parse as an integer.
                        if (!sampleEdit.getText().toString().equals("0") && !sampleEdit.getText().toString().equals("")) {
                            lastItem = sampleEdit;
                            lastItemType = "sample";
                            lastSelectedRow = row;
                            int qty = Integer.parseInt(sampleEdit.getText().toString());
                            makeSampleEntry(row, qty);
                        } else {
                            makeSampleEntry(row, 0);
                        }
                    }
                }
            });

            EditText returnEdit = ((CartViewHolder) hold).returnValue;
            ((CartViewHolder) hold).returnValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = returnEdit.getText().toString();
                    lastItem = returnEdit;
                    lastItemType = "return";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).returnValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (!returnEdit.getText().toString().equals("0") && !returnEdit.getText().toString().equals("")) {
                            int qty = Integer.parseInt(returnEdit.getText().toString());
                            makeReturnEntry(row, qty);
                        } else {
                            makeReturnEntry(row, 0);
                        }
                    }
                }
            });

            EditText replaceEdit = ((CartViewHolder) hold).replaceValue;
            ((CartViewHolder) hold).replaceValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = replaceEdit.getText().toString();
                    lastItem = replaceEdit;
                    lastItemType = "replace";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).replaceValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (onReturn) {
                        onReturn = false;
                    } else {
                        if (!hasFocus) {
                            if (!replaceEdit.getText().toString().equals("0") && !replaceEdit.getText().toString().equals("")) {
                                int qty = Integer.parseInt(replaceEdit.getText().toString());
                                makeReplaceEntry(row, qty);
                            } else {
                                makeReplaceEntry(row, 0);
                            }
                        }
                    }
                }
            });

            EditText stockEdit = ((CartViewHolder) hold).stockValue;
            ((CartViewHolder) hold).stockValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = stockEdit.getText().toString();

                    lastItem = stockEdit;
                    lastItemType = "stock";
                    lastSelectedRow = row;
                    lastSelectedLayout = (CartViewHolder) finalHold3;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).stockValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (!stockEdit.getText().toString().equals("")) {
                            int qty = Integer.parseInt(stockEdit.getText().toString());
                            // A typed 0 records a stock entry only when the row currently holds
                            // positive stock. For example, stock_qty 5 then 0 records an entry,
                            // while 0 then 0 records nothing. Empty text records nothing.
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

            EditText rewardEdit = ((CartViewHolder) hold).rewardValue;
            ((CartViewHolder) hold).rewardValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = rewardEdit.getText().toString();

                    lastItem = rewardEdit;
                    lastItemType = "reward";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ((CartViewHolder) hold).rewardValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // "0" and empty text make no reward entry, so a reward cannot be set back
                        // to zero from this field.
                        if (!rewardEdit.getText().toString().equals("0") && !rewardEdit.getText().toString().equals("")) {
                            int qty = Integer.parseInt(rewardEdit.getText().toString());
                            makeRewardEntry(row, qty);
                        }
                    }
                }
            });


            // In edit mode an order_type other than blank, "none", "null" or "sale" shows only
            // that type's layout. For example, "return" shows only the return layout.
            if (order_edit_mode) {
                if (!cart.order_type.equalsIgnoreCase("") && !cart.order_type.equalsIgnoreCase("none") && !cart.order_type.equalsIgnoreCase("null") && !cart.order_type.equalsIgnoreCase("sale")) {
                    ((CartViewHolder) hold).saleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).sampleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).returnLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).replaceLayout.setVisibility(View.GONE);
                    if (cart.order_type.equalsIgnoreCase("replace")) {
                        ((CartViewHolder) hold).replaceLayout.setVisibility(View.VISIBLE);
                    }
                    if (cart.order_type.equalsIgnoreCase("return")) {
                        ((CartViewHolder) hold).returnLayout.setVisibility(View.VISIBLE);
                    }
                    if (cart.order_type.equalsIgnoreCase("sample")) {
                        ((CartViewHolder) hold).sampleLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    ((CartViewHolder) hold).saleLayout.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).sampleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).returnLayout.setVisibility(View.GONE);
                    ((CartViewHolder) hold).replaceLayout.setVisibility(View.GONE);
                }
            }

            // This block comes after every other visibility choice, so return-only mode overrides
            // them. The return fields appear only when product return is enabled.
            if (bundle.getBoolean("allowOnlyReturn")) {
                if (feature_productreturn) {
                    ((CartViewHolder) hold).returnLayout.setVisibility(View.VISIBLE);
                    ((CartViewHolder) hold).normalReturnValue.setVisibility(View.VISIBLE);
                }

                ((CartViewHolder) hold).replaceLayout.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalReplaceValue.setVisibility(View.GONE);

                ((CartViewHolder) hold).saleLayout.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalSaleValue.setVisibility(View.GONE);
                ((CartViewHolder) hold).decreaseQty.setVisibility(View.GONE);
                ((CartViewHolder) hold).increaseQty.setVisibility(View.GONE);

                ((CartViewHolder) hold).sampleLayout.setVisibility(View.GONE);
                ((CartViewHolder) hold).normalSampleValue.setVisibility(View.GONE);

                ((CartViewHolder) hold).stockLayout.setVisibility(View.GONE);
            }

        }
        return hold.itemView;
    }

    // Lowers the scheme counters of a product for every scheme that lists it in "excl_prod".
    private void removeExcludedScheme(OEDataRow product) throws JSONException {
        for (OEDataRow scheme: schemesAvailable) {
            if (scheme.hasField("config_json")) {
                JSONObject config = scheme.getJSON("config_json");
                if (config != null) {
                    if (config.has("excl_prod")) {
                        JSONArray excl_products = config.getJSONArray("excl_prod");
                        if (excl_products != null) {
                            for (int i = 0; i < excl_products.length(); i++) {
                                // An id listed more than once in excl_prod lowers the counter once
                                // per listing.
                                if (excl_products.getInt(i) == product.getInt("id")) {
                                    if (scheme.hasField("criteria_type")) {
                                        // criteria_type is matched case-insensitively. An unknown
                                        // type changes no counter, but the total below is still
                                        // recomputed.
                                        if (scheme.getString("criteria_type").equalsIgnoreCase("category")) {
                                            if (product.hasField("category_scheme") && product.getInt("category_scheme") > 0) {
                                                // The "> 0" guard keeps each counter from going
                                                // below zero, so extra exclusions are ignored.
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
                                    // The total is rebuilt as the sum of the five counters rather
                                    // than decremented, so it always agrees with them after an
                                    // exclusion.
                                    product.put("schemesAvailable", product.getInt("attr_scheme") + product.getInt("category_scheme") + product.getInt("product_scheme") + product.getInt("template_scheme") + product.getInt("brand_scheme"));
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    // Counts the attribute schemes whose criteria match the product's attribute values.
    private void fetchAttributeScheme(OEDataRow product) {
        // Reset first so repeated calls do not add to an earlier attribute count.
        product.put("attr_scheme", 0);
        if (product.hasField("attribute_json")) {
            JSONObject product_attribute_json_map = product.getJSON("attribute_json");
            for (OEDataRow scheme: schemesAvailable) {
                if (scheme.getString("criteria_type").equalsIgnoreCase("attribute")) {
                    try {
                        // Without criteria_config_json the criteria stay empty, leaving attr_key
                        // empty.
                        JSONObject attr_criteria = new JSONObject();
                        if (scheme.hasField("criteria_config_json")) {
                            // A config without an "attribute" object throws JSONException, which
                            // ends up rethrown unchecked below.
                            attr_criteria = scheme.getJSON("criteria_config_json").getJSONObject("attribute");
                        }
                        if (attr_criteria != null) {
                            String key = "";
                            String attr_key = "";
                            String attr_value = "";
                            // only the last key of the criteria is used
                            Iterator<String> keys = attr_criteria.keys();
                            while (keys.hasNext()) {
                                key = keys.next();
                                attr_key = key;
                            }
                            // Skips the lookup when the criteria had no keys.
                            if (!attr_key.equalsIgnoreCase(""))
                                attr_value = attr_criteria.getString(key);
                            if (product_attribute_json_map.has(attr_key)) {
                                // Values compare case-insensitively, so "Red" matches "red".
                                if (product_attribute_json_map.getString(attr_key).equalsIgnoreCase(attr_value)) {
                                    product.put("scheme_attr_key", attr_key);
                                    product.put("scheme_attr_value", attr_value);
                                    // Each matching scheme overwrites the key, value and id, so
                                    // the last match in schemesAvailable wins while the count
                                    // keeps rising.
                                    product.put("attr_scheme_id", scheme.getInt("scheme_id"));
                                    if (product.hasField("attr_scheme"))
                                        product.put("attr_scheme", product.getInt("attr_scheme") + 1);
                                    else
                                        product.put("attr_scheme", 1);
                                    if (product.hasField("schemesAvailable")) {
                                        product.put("schemesAvailable", product.getInt("schemesAvailable") + 1);
                                    }else {
                                        product.put("schemesAvailable", 1);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }
            }
        }
    }

    /**
     * Binds a product row to both the quick and the normal parts of its cart view holder.
     */
    private void renderProductView(final OEDataRow row, CartViewHolder holder) {
        // Shared by the quick and normal price blocks. It is 0 unless the row has fixed_cost.
        double fix_cost;
        //Quick Layout

        holder.quickProductCode.setText(row.getString("default_code"));
        holder.quickProductName.setText(row.getString("name"));

        ProductsDB.DisplayImage(getActivity(), holder.normal_cart_image, row);
        // Tapping the image opens the catalog popup with the product id, the extra margin when
        // present, and the MRP.
        holder.normal_cart_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the catalog popup for this product
                Bundle b = new Bundle();
                b.putInt("product_id", row.getInt("id"));
                if (row.hasField("extra_margin")) {
                    b.putDouble("extra_margin", row.getDouble("extra_margin"));
                }
                // MRP follows the same precedence as the card, t_mrp then mrp. It is passed as a
                // string, "0.0" when neither is positive.
                double mrp = 0;
                if ((row.hasField("t_mrp")) && (row.getDouble("t_mrp") > 0)) {
                    mrp = row.getDouble("t_mrp");
                } else if ((row.hasField("mrp")) && (row.getDouble("mrp") > 0)) {
                    mrp = row.getDouble("mrp");
                }
                b.putString("mrp", "" + mrp);

                // Failures opening the popup are only printed, so a tap never crashes the list.
                try {
                    showCatalogPopup(b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Hide first so a reused holder does not keep a star from an earlier row. It is shown
        // again only for a positive priority.
        holder.quickPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0.0 && row.getFloat("priority") > 0) {
            holder.quickPriority.setVisibility(View.VISIBLE);
            // Priority 1 and 2 get their own icons. Any other positive value, e.g. 1.5 or 5, gets
            // the three-star icon.
            if (row.getFloat("priority") == 1) {
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_1);
            } else if (row.getFloat("priority") == 2) {
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_2);
            } else {
                holder.quickPriority.setImageResource(R.drawable.ic_priority_star_3);
            }
        }

        if (row.hasField("avail_qty")) {
            // This compares the integer value, so avail_qty between 0 and 1 is treated as out of
            // stock.
            if (row.getInt("avail_qty") > 0) {
                // Stock is shown in display units, avail_qty / factor_inv, e.g. 24 / 12 = 2.
                holder.supplierStock.setText("" + MathHelper.roundConfig("" + row.getDouble("avail_qty") / row.getDouble("factor_inv")));
                holder.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                holder.supStockText.setVisibility(View.VISIBLE);
                holder.supStockText.setText(StockDisplay);
                holder.outOfStockLayout.setVisibility(View.GONE);
                holder.supplierStockLayout.setVisibility(View.VISIBLE);
            } else {
                // With stock restriction, an out-of-stock badge replaces the number. Without it,
                // the zero or negative stock is still shown like normal stock.
                if (feature_stock_restrict) {
                    holder.supplierStockLayout.setVisibility(View.INVISIBLE);
                    holder.outOfStockLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.supplierStock.setText("" + MathHelper.roundConfig("" + row.getDouble("avail_qty") / row.getDouble("factor_inv")));
                    holder.supplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                    holder.supStockText.setVisibility(View.VISIBLE);
                    holder.supStockText.setText(StockDisplay);
                    holder.outOfStockLayout.setVisibility(View.GONE);
                    holder.supplierStockLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        //get MRP
        if (displayMRP) {
            // The t_mrp value takes precedence over mrp. Only a positive value is shown, otherwise
            // the MRP line is hidden.
            if ((row.hasField("t_mrp")) && (row.getDouble("t_mrp") > 0)) {
                holder.mrpPrice.setVisibility(View.VISIBLE);
                holder.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"), 2).toString());
            } else if ((row.hasField("mrp")) && (row.getDouble("mrp") > 0)) {
                holder.mrpPrice.setVisibility(View.VISIBLE);
                holder.mrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"), 2).toString());
            } else {
                holder.mrpPrice.setVisibility(View.GONE);

            }

        } else {
            holder.mrpPrice.setVisibility(View.GONE);

        }

        fix_cost = 0;
        if (row.hasField("fixed_cost")) {
            fix_cost = row.getDouble("fixed_cost");
        }
        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            holder.beforeDiscountPrice.setVisibility(View.VISIBLE);
            holder.beforeDiscountPrice.setPaintFlags(holder.beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fix_cost, 2));
            // Worked example: lst_price 200, extra_margin 10, fixed_cost 5 gives 200 - 20 = 180,
            // then 185. The struck-through price shows 205. The fixed cost is added after the
            // margin cut, so it is never discounted.
            double sellingPrice = row.getDouble("lst_price") - (row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100;
            sellingPrice += fix_cost;
            holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(sellingPrice, 2));
        } else {
            holder.beforeDiscountPrice.setVisibility(View.GONE);
            holder.productPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fix_cost, 2));
        }

        if (feature_retailer_stock) {
            holder.retailerStock.setVisibility(View.VISIBLE);
            // A missing or non-positive retailer stock is displayed as 0.
            if (row.hasField("stock_qty") && row.getInt("stock_qty") > 0) {
                holder.retailerStockValue.setText("" + row.getInt("stock_qty").toString());
            } else {
                holder.retailerStockValue.setText("" + "0");
            }
        } else {
            holder.retailerStock.setVisibility(View.INVISIBLE);
        }

        // The label prefers mbqName over recType. The quantity below is chosen separately, so the
        // label need not name the field the number came from.
        if (row.hasField("mbqName")) {
            holder.suggestedLabel.setText(row.getDisplay("mbqName") + " : ");
        } else if (row.hasField("recType")) {
            holder.suggestedLabel.setText(row.getDisplay("recType") + " : ");
        }
        // The first positive of sugg, mbqQty, recQty, qty_recommended is shown, converted to
        // display units by factor_inv.
        if (row.hasField("sugg") && row.getInt("sugg") > 0) {
            holder.suggestedLayout.setVisibility(View.VISIBLE);
            holder.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
        } else if (row.hasField("mbqQty") && row.getInt("mbqQty") > 0) {
            holder.suggestedLayout.setVisibility(View.VISIBLE);
            holder.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("mbqQty") / row.getDouble("factor_inv"))));
        } else if (row.hasField("recQty") && row.getInt("recQty") > 0) {
            holder.suggestedLayout.setVisibility(View.VISIBLE);
            holder.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("recQty") / row.getDouble("factor_inv"))));
        } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
            holder.suggestedLayout.setVisibility(View.VISIBLE);
            holder.suggestedSale.setText("" + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
        } else {
            holder.suggestedLayout.setVisibility(View.INVISIBLE);
        }
//            START SHOP TARGET
        holder.achievedValue.setText(row.getString("focus_achieved"));
        holder.targetValue.setText(row.getString("focus_target"));
        if ((feature_focus || feature_new_target) && (row.hasField("focus_target")) && (row.getInt("focus_target") > 0)) {
            holder.targetValue.setVisibility(View.VISIBLE);
            holder.achievedValue.setVisibility(View.VISIBLE);
            holder.achievedText.setVisibility(View.VISIBLE);
            holder.targetText.setVisibility(View.VISIBLE);
            holder.acheivedProgress.setVisibility(View.VISIBLE);
            // Integer division truncates, e.g. achieved 3 of target 8 gives 300 / 8 = 37. The
            // target is checked > 0 above, so the divisor is never zero. Values over target give
            // more than 100, and the ProgressBar clamps them to its maximum.
            int achieved_Percentage = (row.getInt("focus_achieved") * 100) / row.getInt("focus_target");
            holder.acheivedProgress.setProgress(achieved_Percentage);
        } else {

            holder.targetValue.setVisibility(View.GONE);
            holder.achievedValue.setVisibility(View.GONE);
            holder.achievedText.setVisibility(View.GONE);
            holder.targetText.setVisibility(View.GONE);
            holder.acheivedProgress.setVisibility(View.GONE);

        }
        if (feature_retailer_sale_options) {
            try {

                // This runs two database queries every time a row is bound. Any exception is only
                // printed, and return/replace visibility is left unchanged.
                List<OEDataRow> retailerSequence = new PartnerSequenceDB(mContext).selectRaw("partner_id = " + retailer_id);
                List<OEDataRow> appSequence = new ApplicationDB(mContext).select();

                // A retailer-specific rule applies only when exactly one sequence row exists for
                // the retailer. Otherwise the first app-wide row is used. If the retailer row's
                // list is null or empty, no branch runs and return/replace visibility stays as it
                // already was on the holder.
                if ((retailerSequence.size() == 1) && (retailerSequence.get(0).hasField("allowed_actions"))) {
                    String sequence = retailerSequence.get(0).getString("allowed_actions");
                    if (sequence != null && sequence.length() > 0) {
                        if (sequence.contains("return")) {
                            holder.returnLayout.setVisibility(View.VISIBLE);
                            holder.normalReturnValue.setVisibility(View.VISIBLE);
                        } else {
                            holder.returnLayout.setVisibility(View.GONE);
                            holder.normalReturnValue.setVisibility(View.GONE);
                        }
                        if (sequence.contains("replace")) {
                            holder.replaceLayout.setVisibility(View.VISIBLE);
                            holder.normalReplaceValue.setVisibility(View.VISIBLE);
                        } else {
                            holder.replaceLayout.setVisibility(View.GONE);
                            holder.normalReplaceValue.setVisibility(View.GONE);

                        }
                        // These checks must stay after the plain "return"/"replace" checks.
                        // "disable_return" also contains "return", so the earlier check has
                        // already shown the views, and only this later check hides them again.
                        if (sequence.contains("disable_return")) {
                            holder.returnLayout.setVisibility(View.GONE);
                            holder.normalReturnValue.setVisibility(View.GONE);
                        }
                        if (sequence.contains("disable_replace")) {
                            holder.replaceLayout.setVisibility(View.GONE);
                            holder.normalReplaceValue.setVisibility(View.GONE);
                        }
                    }

                } else if ((appSequence != null) && (appSequence.size() > 0) && (appSequence.get(0).hasField("allowed_actions"))) {
                    // Only the plain substring checks apply here. No "disable_" entries are
                    // checked on the app-wide path.
                    String sequence = appSequence.get(0).getString("allowed_actions");
                    if (sequence.contains("return")) {
                        holder.returnLayout.setVisibility(View.VISIBLE);
                        holder.normalReturnValue.setVisibility(View.VISIBLE);
                    } else {
                        holder.returnLayout.setVisibility(View.GONE);
                        holder.normalReturnValue.setVisibility(View.GONE);
                    }
                    if (sequence.contains("replace")) {
                        holder.replaceLayout.setVisibility(View.VISIBLE);
                        holder.normalReplaceValue.setVisibility(View.VISIBLE);
                    } else {
                        holder.replaceLayout.setVisibility(View.GONE);
                        holder.normalReplaceValue.setVisibility(View.GONE);
                    }
                } else {
                    holder.returnLayout.setVisibility(View.GONE);
                    holder.replaceLayout.setVisibility(View.GONE);
                    holder.normalReturnValue.setVisibility(View.GONE);
                    holder.normalReplaceValue.setVisibility(View.GONE);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without retailer sale options, the global flags decide. The quick-cart replace
            // layout needs both feature_product_damaged and feature_show_replace_quickcart. When
            // damage is off, replaceLayout itself is not touched.
            if (feature_productreturn) {
                holder.returnLayout.setVisibility(View.VISIBLE);
                holder.normalReturnValue.setVisibility(View.VISIBLE);
            } else {
                holder.returnLayout.setVisibility(View.GONE);
                holder.normalReturnValue.setVisibility(View.GONE);
            }
            if (feature_product_damaged) {
                holder.normalReplaceValue.setVisibility(View.VISIBLE);
                if (feature_show_replace_quickcart) {
                    holder.replaceLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.replaceLayout.setVisibility(View.GONE);
                }
            } else {
                holder.normalReplaceValue.setVisibility(View.GONE);
            }

        }

        //Common Layout
        String pCode = row.getString("default_code");
        String productName = "";

        // Name format: print_name off or print_code on gives "code-name", print_name on without
        // print_code gives the name alone, and a missing name gives "code - N/A".
        if (row.hasField("name")) {
            if (feature_print_product_name){
                if (feature_print_product_code){
                    productName = pCode + "-" + row.getString("name");
                }else {
                    productName = row.getString("name");
                }
            }else {
                productName = pCode + "-" + row.getString("name");
            }
        } else {
            productName = pCode + " - N/A";
        }
        holder.normalProductName.setText(productName);
        if (row.hasField("recType")){
            holder.normalRecommendedProduct.setVisibility(View.VISIBLE);
            holder.normalRecommendedProduct.setText(row.getString("recType"));
        }else {
            holder.normalRecommendedProduct.setVisibility(View.GONE);
        }

        holder.normalPriority.setVisibility(View.GONE);
        if (row.hasField("priority") && row.getFloat("priority") != 0.0 && row.getFloat("priority") > 0) {
            holder.normalPriority.setVisibility(View.VISIBLE);
            if (row.getFloat("priority") == 1) {
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_1);
            } else if (row.getFloat("priority") == 2) {
                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_2);
            } else {

                holder.normalPriority.setImageResource(R.drawable.ic_priority_star_3);
            }
        }

        String stock_display = "";
        // With sold stock enabled, the text reads "ordered / available UOM". For example, ordered
        // 36, available 60, factor_inv 12 gives "3 / 5 Box", each value rounded down.
        if (ModulesConfig.IsInstalled("feature_show_sold_stock", mContext) && row.hasField("ordered_stock")) {
            stock_display += "" + MathHelper.roundDown(row.getInt("ordered_stock") / row.getFloat("factor_inv")) + " / ";
        }
        stock_display += MathHelper.roundDown(row.getDouble("avail_qty") / row.getFloat("factor_inv")) + " " + row.getString("default_uom_name");


        // Same out-of-stock rule as the quick layout, including the integer comparison of
        // avail_qty.
        if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
            holder.normalSupplierStock.setText("" + stock_display);
            holder.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
            holder.normalSupStockText.setVisibility(View.VISIBLE);
            holder.normalSupStockText.setText(StockDisplay);
            holder.normalOutOfStockLayout.setVisibility(View.GONE);
            holder.normalSupplierStockLayout.setVisibility(View.VISIBLE);

        } else {
            if (feature_stock_restrict) {
                holder.normalSupplierStockLayout.setVisibility(View.INVISIBLE);
                holder.normalOutOfStockLayout.setVisibility(View.VISIBLE);

            } else {
                holder.normalSupplierStock.setText("" + stock_display);
                holder.normalSupplierStock.setTextColor(getResources().getColor(R.color.verydarkGrey));
                holder.normalSupStockText.setVisibility(View.VISIBLE);
                holder.normalSupStockText.setText(StockDisplay);
                holder.normalOutOfStockLayout.setVisibility(View.GONE);
                holder.normalSupplierStockLayout.setVisibility(View.VISIBLE);

            }
        }

        if (displayMRP) {
            if ((row.hasField("t_mrp")) && (row.getDouble("t_mrp") > 0)) {
                holder.normalMrpPrice.setVisibility(View.VISIBLE);
                holder.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("t_mrp"), 2).toString());
            } else if ((row.hasField("mrp")) && (row.getDouble("mrp") > 0)) {
                holder.normalMrpPrice.setVisibility(View.VISIBLE);
                holder.normalMrpPrice.setText("MRP : " + MathHelper.round(row.getDouble("mrp"), 2).toString());
            } else {
                holder.normalMrpPrice.setVisibility(View.GONE);

            }

        } else {
            holder.normalMrpPrice.setVisibility(View.GONE);

        }

        if (row.hasField("fixed_cost")) {
            fix_cost = row.getDouble("fixed_cost");
        }


        if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            holder.normalBeforeDiscountPrice.setVisibility(View.VISIBLE);
            holder.normalBeforeDiscountPrice.setPaintFlags(holder.normalBeforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.normalBeforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fix_cost, 2));
            double sellingPrice = row.getDouble("lst_price") - (row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100;
            sellingPrice += fix_cost;
            holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(sellingPrice, 2));
        } else {
            holder.normalBeforeDiscountPrice.setVisibility(View.GONE);
            holder.normalProductPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + fix_cost, 2));
        }

//            START SHOP TARGET
        holder.normalAchievedValue.setText(row.getString("focus_achieved"));
        holder.normalTargetValue.setText(row.getString("focus_target"));
        if ((feature_focus || feature_new_target) && (row.hasField("focus_target")) && (row.getInt("focus_target") > 0)) {
            holder.normalTargetValue.setVisibility(View.VISIBLE);
            holder.normalAchievedValue.setVisibility(View.VISIBLE);
            holder.normalAchievedText.setVisibility(View.VISIBLE);
            holder.normalTargetText.setVisibility(View.VISIBLE);
            holder.normalAcheivedProgress.setVisibility(View.VISIBLE);
            int achieved_Percentage = (row.getInt("focus_achieved") * 100) / row.getInt("focus_target");

            holder.normalAcheivedProgress.setProgress(achieved_Percentage);
        } else {
            holder.normalTargetValue.setVisibility(View.GONE);
            holder.normalAchievedValue.setVisibility(View.GONE);
            holder.normalAchievedText.setVisibility(View.GONE);
            holder.normalTargetText.setVisibility(View.GONE);
            holder.normalAcheivedProgress.setVisibility(View.GONE);

        }
        // The secondary suggested order takes precedence over product suggestion. It accepts sugg
        // first, then qty_recommended, while product suggestion uses only qty_recommended.
        if (feature_secondary_suggested_order) {
            if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
            } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                // INVISIBLE, not GONE, so the view keeps its space and the row layout does not
                // shift.
                holder.normalSuggValue.setVisibility(View.INVISIBLE);
            }

        } else if (feature_product_suggestion) {

            if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                holder.normalSuggValue.setVisibility(View.VISIBLE);
                holder.normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
            } else {
                holder.normalSuggValue.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.normalSuggValue.setVisibility(View.INVISIBLE);
        }

        // Price is shown per default unit of measure, e.g. " /Box".
        holder.normalUOM.setText(" /" + row.getString("default_uom_name"));
        // Missing return/replace/sample counts are written back to the row as 0. After binding,
        // the row always carries these three keys.
        if (row.hasField("return_val")) {
            holder.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));

        } else {
            row.put("return_val", 0);
            holder.normalReturnValue.setText("RETURN : " + row.getInt("return_val"));
        }
        if (row.hasField("replace_val")) {
            holder.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));

        } else {
            row.put("replace_val", 0);
            holder.normalReplaceValue.setText("REPLACE : " + row.getInt("replace_val"));
        }
        if (row.hasField("sample_val")) {
            holder.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));

        } else {
            row.put("sample_val", 0);
            holder.normalSampleValue.setText("SAMPLE : " + row.getInt("sample_val"));
        }
    }

    /**
     * Opens a full-screen popup listing orderLinesValuesList. On confirm, displayCart chooses
     * between opening the cart and refreshing this page.
     */
    private void showVariantsPopup(String ProdName, List<OEDataRow> orderLinesValuesList, boolean displayCart,  boolean uom) {
        // popupShown stays true until the confirm handler or the dismiss listener clears it, so a
        // second call while a popup is open only shows a toast.
        if(popupShown){
            Toast.makeText(mContext,"Oops!! Kindly exit and restart the application!!!",Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.variant_list_popup, null);


        RecyclerView viewAllDealsRecyclerView = popupView.findViewById(R.id.prod_var_recyclerview);
        LinearLayout confirmBtn = popupView.findViewById(R.id.prod_var_confirm_btn);

        // The last argument makes the popup focusable, so it takes key input and the back press.
        variantListPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true); // Initialize the popup instance

        variantsProductsAdapter = new VariantsProductsAdapter(ProdName, orderLinesValuesList, R.layout.variant_cart_product_list_item, mContext, true , uom);

        viewAllDealsRecyclerView.setAdapter(variantsProductsAdapter);

        viewAllDealsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Let the popup take focus and close on outside touches
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        // Set a click listener on the LinearLayout inside the popup to close it and continue
        confirmBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // The flag is cleared before dismiss() so that a later call can open the popup
                // again.
                popupShown = false;
                variantListPopup.dismiss();
                // Cart errors become a toast, so they do not escape the click handler. In the
                // other branch, failures are only printed.
                if(displayCart) {
                try {
                    DisplayCart(mContext , comment);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),"Error opening cart - Contact support team !!",Toast.LENGTH_SHORT).show();
                }
                }
                else{
                    try {
                        RefreshPageData();
                        onDismissAction.call();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                onDismissAction = null;
            }
        });

        // This runs on every way the popup closes: outside touch, back press and the confirm
        // handler's dismiss(). The flag is therefore always cleared and the page refreshed. The
        // keyboard is hidden because the focusable popup may have raised it.
        variantListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShown = false;
                hideKeyboardView(mContext);
                variantListPopup.dismiss();
                try {
                    RefreshPageData();
                }catch (Exception e){
                    e.printStackTrace();
                }
                onDismissAction = null;
            }
        });
        MainActivity main = new AppScope(mContext).main();
        // showAtLocation needs a view attached to a window, so showing is posted to run on the
        // drawer layout's next message-loop pass.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

            /**
             * Sums sale_val × unit rate for rows with a positive sale_val and a lst_price, then
             * shows "<symbol> <total>(<qty> items)". For example, 2 × 50 + 3 × 40 gives 220 with 5
             * items.
             */
            private void updateVariantTotal(List<OEDataRow> orderLineValuesList, TextView variantPrice) {
            boolean isCardRateInstalled = ModulesConfig.IsInstalled("feature_card_rate", mContext);
            boolean isMrpDiscountInstalled = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
            double totalprice = 0;
            Double discprice = 0.0;
            int totalQty = 0;
            for (OEDataRow row : orderLineValuesList) {
                // Rows with a missing, zero or negative sale_val add nothing to the price or the
                // quantity.
                if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                    JSONObject attributeJSON = new JSONObject();


                    if (isCardRateInstalled) {
                        if (row.hasField("attribute_json")) {
                            // A bad attribute_json is caught here and does not stop the loop.
                            try {
                                attributeJSON = new JSONObject(row.getString("attribute_json"));
                                double cardrate;
                                if (row.hasField("updatedCardRate")) {
                                    cardrate = row.getDouble("updatedCardRate");
                                } else if (row.hasField("cardRate")) {
                                    cardrate = row.getDouble("cardRate");
                                }
                                if (attributeJSON.has("Unit Measure")) {
                                    double unitMeasure = attributeJSON.getDouble("Unit Measure");

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (row.hasField("lst_price")) {
                        double rate = row.getDouble("lst_price");
                        // With MRP discounts enabled, a row that carries mrp_discount is priced
                        // from mrp instead of lst_price.
                        if (isMrpDiscountInstalled) {
                            if (row.hasField("mrp_discount")) {
                                rate = row.getDouble("mrp");
                            }
                        }
                        // The rate is divided by the UOM's factor_inv. For example, 120 with
                        // factor_inv 12 gives 10 per unit. If the lookup throws, the rate stays
                        // undivided.
                        if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                            ProductUomDB uomORM;
                            ProductsDB productsdb;
                            OEDataRow uom;
                            try {
                                    productsdb = new ProductsDB(mContext);
                                OEDataRow uom_id = productsdb.select(row.getInt("id"));
                                if (uom_id.hasField("uom_id")) {
                                    uomORM = new ProductUomDB(mContext);

                                    uom = uomORM.select(uom_id.getM2ORecord("uom_id").getID());
                                    if (uom.hasField("factor_inv")) {
                                        rate = rate / (double) uom.getInt("factor_inv");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // mrp_discount is a percentage of the rate. Rate 10 at 5% gives a discount
                        // of 0.5, so 2 units add 19.0. A non-positive or unreadable discount
                        // counts as 0.
                        if (row.hasField("lst_price")) {
                            Double disc = 0.0;
                            if (isMrpDiscountInstalled) {
                                if (row.hasField("mrp_discount")) {
                                    try {
                                        if (row.getDouble("mrp_discount") > 0)
                                            disc = (row.getDouble("mrp_discount") * rate) / 100;
                                        else disc = 0.0;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        disc = 0.0;
                                    }
                                    totalprice += row.getInt("sale_val") * (rate - disc);
                                } else {
                                    totalprice += row.getInt("sale_val") * (rate);
                                }
                            } else {
                                if (row.hasField("mrp_discount")) {
                                    try {
                                        if (row.getDouble("mrp_discount") > 0)
                                            disc = (row.getDouble("mrp_discount") * rate) / 100;
                                        else disc = 0.0;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        disc = 0.0;
                                    }
                                    totalprice += row.getInt("sale_val") * (rate - disc);
                                } else {
                                    totalprice += row.getInt("sale_val") * (rate);

                                }

                            }
                        }
                        // Quantity is counted only for rows that have a lst_price, matching the
                        // rows that were priced.
                        totalQty += row.getInt("sale_val");
                    }
                }
                discprice = totalprice;
                // Only the total is rounded, through roundConfig on its string form. The item
                // count is shown as is.
                variantPrice.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + discprice) + "(" + totalQty +" items" + ")");
            }

        }

    /**
     * Builds and shows the variant popup for one product. With proceed true, confirming opens the
     * cart. Otherwise confirming refreshes the page and runs onDismissAction.
     */
    private void showVariantsGridPopup(String title, final List<OEDataRow> variants, final boolean proceed, final boolean move_to_cart_tab) {
        // Only one popup may be open at a time. The flag is cleared on confirm and in the dismiss
        // listener; if neither runs, every later call stops here.
        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        } else {
            popupShown = true;
        }
        filteredVariants = variants;
        // Kept as one-element arrays so the anonymous spinner listeners below can change them.
        // Captured locals must be effectively final.
        final int[] selectedGroupAttrID = {0};
        final int[] selectedVariantAttrID = {0};


        // The first variant's category decides the starting discount for the whole popup. Because
        // mrp_discount is static, it is reset to 0 when no category entry applies; otherwise a
        // stale value from an earlier popup would remain.
        if (feature_category_discount && variants.get(0).hasField("categ_id")) {
            int categ_id = variants.get(0).getM2ORecord("categ_id").getID();
            if (categDiscountMap.containsKey(categ_id)) {
                mrp_discount = categDiscountMap.get(categ_id);
            } else {
                mrp_discount = 0.0;
            }
        } else {
            mrp_discount = 0.0;
        }
        // variantObjs is a field reused between popups, so it is emptied first. Otherwise labels
        // from the previous product would stay.
        variantObjs.clear();
        List<SpinnerObject> group_attr_obj = new ArrayList<>();
        List<SpinnerObject> variant_attr_obj = new ArrayList<>();
        List<Integer> group_attr_ids = new ArrayList<>();
        List<Integer> variant_attr_ids = new ArrayList<>();
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.variant_grid_popup, null);

        RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.prod_var_recyclerview);
        LinearLayout confirmBtn = (LinearLayout) popupView.findViewById(R.id.prod_var_confirm_btn);
        LinearLayout supStockLayout = (LinearLayout) popupView.findViewById(R.id.supStockLayout);
        LinearLayout prodSelectedCardLayout = (LinearLayout) popupView.findViewById(R.id.prodSelectedCard);
        LinearLayout mbqLayout = (LinearLayout) popupView.findViewById(R.id.mbqLayout);
        LinearLayout stockLayoutParent=(LinearLayout)popupView.findViewById(R.id.stockLayoutParent);
        LinearLayout unitPriceLayoutParent = (LinearLayout) popupView.findViewById(R.id.unitPriceLayoutParent);
        TextView templateName = (TextView) popupView.findViewById(R.id.templateName);
        TextView templatePrice = (TextView) popupView.findViewById(R.id.templatePrice);
        TextView uomValue = (TextView) popupView.findViewById(R.id.uomValue);
        TextView beforeDiscountPrice = (TextView) popupView.findViewById(R.id.beforeDiscountPrice);
        ModifiedSearchableSpinner variantName = (ModifiedSearchableSpinner) popupView.findViewById(R.id.variantName);
        TextView currentStockValue = (TextView) popupView.findViewById(R.id.currentStockValue);
        TextView productMrp = (TextView) popupView.findViewById(R.id.productMRP);
        TextView priceFactor = (TextView) popupView.findViewById(R.id.priceFactor);
        EditText discountValue = (EditText) popupView.findViewById(R.id.discountValue);
        EditText cardRateValue = (EditText) popupView.findViewById(R.id.cardRateValue);
        EditText unitPriceValue = (EditText) popupView.findViewById(R.id.unitPriceValue);

        LinearLayout discountLayout = (LinearLayout) popupView.findViewById(R.id.discountLayoutParent);
        LinearLayout cardRateLayout = (LinearLayout) popupView.findViewById(R.id.cardRateLayoutParent);
        TextView mbqValue = (TextView) popupView.findViewById(R.id.mbqValue);
        TextView schemeDesc = (TextView) popupView.findViewById(R.id.schemeDesc);
        TextView variant_popup_total = (TextView) popupView.findViewById(R.id.variant_popup_total);
        TextView stockText = (TextView) popupView.findViewById(R.id.stockText);

        TextView prevValue = (TextView) popupView.findViewById(R.id.prevValue);
        ModifiedSearchableSpinner group_select = (ModifiedSearchableSpinner) popupView.findViewById(R.id.groupSelection);
        ModifiedSearchableSpinner variant_select = (ModifiedSearchableSpinner) popupView.findViewById(R.id.variantSelection);
        LinearLayout variantSelectionLayout = (LinearLayout) popupView.findViewById(R.id.variantSelectionLayout);
        TextView recommendedProduct = (TextView) popupView.findViewById(R.id.recommendedProduct);

        stockText.setText(StockDisplay);
        if (ModulesConfig.IsInstalled("feature_show_supplier_stock", mContext))
            supStockLayout.setVisibility(View.VISIBLE);
        else
            supStockLayout.setVisibility(View.GONE);

        LinearLayout schemeLayout = (LinearLayout) popupView.findViewById(R.id.schemeLayout);
        LinearLayout prevStockLayoutParent = (LinearLayout) popupView.findViewById(R.id.prevStockLayout);
        LinearLayout saleLayoutParent = (LinearLayout) popupView.findViewById(R.id.saleLayout);
        final EditText normalSalesValue = (EditText) popupView.findViewById(R.id.normalSaleValue);
        final EditText normalStockValue = (EditText) popupView.findViewById(R.id.normalStockValue);
        ImageView increaseStockQty = (ImageView) popupView.findViewById(R.id.increaseStockQty);
        ImageView decreaseStockQty = (ImageView) popupView.findViewById(R.id.decreaseStockQty);
        ImageView increaseSaleQty = (ImageView) popupView.findViewById(R.id.increaseSaleQty);
        ImageView decreaseSaleQty = (ImageView) popupView.findViewById(R.id.decreaseSaleQty);
        // Both are MATCH_PARENT, so the popup fills the screen whatever the device size.
        int screenWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int screenHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        if (ModulesConfig.IsInstalled("feature_priceedit", mContext)) {
            unitPriceLayoutParent.setVisibility(View.VISIBLE);
        } else {
            unitPriceLayoutParent.setVisibility(View.GONE);
        }
        if (feature_retailer_mbq && feature_product_suggestion)
            mbqLayout.setVisibility(View.VISIBLE);
        else
            mbqLayout.setVisibility(View.GONE);
        if (feature_update_stock_while_ordering)
            stockLayoutParent.setVisibility(View.VISIBLE);
        else
            stockLayoutParent.setVisibility(View.GONE);
        // Focusable so the EditTexts inside the popup can receive keyboard input.
        variantListPopup = new PopupWindow(popupView, screenWidth, screenHeight, focusable);
        templateName.setText(title);
        if (variants.size() > 0) {
            variantSelectionLayout.setVisibility(View.VISIBLE);
            // Index 0 of both filter spinners is a placeholder with id 0. The listeners below
            // ignore position 0.
            variant_attr_obj.add(new SpinnerObject(0, "Select Product Variant"));
            group_attr_obj.add(new SpinnerObject(0, "Select Product Group"));
            boolean mrpDiscountInstalled = ModulesConfig.IsInstalled("feature_mrp_discount", mContext);
            int total_items = 0;
            double total_value = 0;
            for (final OEDataRow variant : variants) {
                // Rows with a non-empty variant_name are labelled by it; the rest are labelled by
                // name. When print-name is on and print-code is off, the "[ code ]" prefix is
                // replaced by the bare name. When print-name is off, the label is only the code
                // prefix or empty.
                if (variant.hasField("variant_name") & !variant.getString("variant_name").equalsIgnoreCase("")) {

                    String brand_name = "";
                    if (variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext))
                        brand_name = "[ " + variant.getString("default_code") + " ]";
                    // Display options
                    if (feature_print_product_name) {
                        if (feature_print_product_code)
                            brand_name = brand_name + " " + variant.getString("variant_name");
                        else
                            brand_name = variant.getString("variant_name");
                    }
                    // Exactly one entry is added per variant, in list order. The variant spinner
                    // position therefore indexes variants directly, which the listener further
                    // down relies on.
                    variantObjs.add(new SpinnerObject(variant.getInt("id"), brand_name));
                } else {
                    String brand_name = "";
                    if (variant.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext))
                        brand_name = "[ " + variant.getString("default_code") + " ]";
                    // Display options
                    if (feature_print_product_name) {
                        if (feature_print_product_code)
                            brand_name = brand_name + " " + variant.getString("name");
                        else
                            brand_name = variant.getString("name");
                    }
                    variantObjs.add(new SpinnerObject(variant.getInt("id"), brand_name));
                }

                // Only rows with a positive sale quantity count toward the popup total.
                if (variant.hasField("sale_val") && variant.getInt("sale_val") > 0) {
                    // category wise discount

                    if (feature_category_discount && mrp_discount > 0) {
                        variant.put("mrp_discount", mrp_discount);
                    } else {
                        if (variant.hasField("mrp_discount"))
                            mrp_discount = variant.getDouble("mrp_discount");
                        else
                            mrp_discount = 0;
                    }

                    // Line value is quantity times unit price less the discount percent. With the
                    // MRP-discount module the base is mrp, otherwise lst_price. Example: sale_val
                    // 3, mrp 100, mrp_discount 10 gives 3 * (100 - 10) = 270. With lst_price 80
                    // instead, it gives 3 * (80 - 8) = 216.
                    if (variant.hasField("lst_price")) {
                        double discounted_price = 0;
                        if (mrpDiscountInstalled && variant.hasField("mrp_discount")) {
                            Double deduction = 0.0;
                            mrp_discount = variant.getDouble("mrp_discount");
                            // If reading the discount fails, deduction stays 0 and the full price
                            // is counted.
                            try {
                                if (variant.getDouble("mrp_discount") > 0) {
                                    deduction = variant.getDouble("mrp") * variant.getDouble("mrp_discount") / 100;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            discounted_price = variant.getInt("sale_val") * (variant.getDouble("mrp") - deduction);
                        } else {
                            if (variant.hasField("mrp_discount")) {
                                Double deduction = 0.0;
                                mrp_discount = variant.getDouble("mrp_discount");
                                try {
                                    if (variant.getDouble("mrp_discount") > 0) {
                                        deduction = variant.getDouble("lst_price") * variant.getDouble("mrp_discount") / 100;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                discounted_price = variant.getInt("sale_val") * (variant.getDouble("lst_price") - deduction);
                            } else {
                                discounted_price = variant.getInt("sale_val") * (variant.getDouble("lst_price"));
                            }

                        }

                        total_value += discounted_price;
                    }
                    // Items are counted even when lst_price is missing, so the count can include
                    // rows that add nothing to the value.
                    total_items += variant.getInt("sale_val");
                }

                // group_attr_ids tracks ids already added, so each group appears once in the
                // spinner whatever the number of variants in it.
                if (variant.hasField("group_attr_id") && variant.hasField("group_name") && group_attr_ids.contains(variant.getM2ORecord("group_attr_id").getID()) == false) {
                    group_attr_obj.add(new SpinnerObject(variant.getM2ORecord("group_attr_id").getID(), variant.getString("group_name")));
                    group_attr_ids.add(variant.getM2ORecord("group_attr_id").getID());
                }
                if (variant.hasField("variant_attr_id") && variant.hasField("variant_name") && variant_attr_ids.contains(variant.getM2ORecord("variant_attr_id").getID()) == false) {
                    variant_attr_obj.add(new SpinnerObject(variant.getM2ORecord("variant_attr_id").getID(), variant.getString("variant_name")));
                    variant_attr_ids.add(variant.getM2ORecord("variant_attr_id").getID());
                }
            }

            variant_popup_total.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(total_value + "") + "(" + total_items + " items)");

            if (ModulesConfig.IsInstalled("feature_advanced_variants_filter", mContext)) {
                group_select.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, group_attr_obj));
                variant_select.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, variant_attr_obj));
                group_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing the placeholder leaves the current filter as it is; it does not
                        // clear it.
                        if (position > 0) {
                            filteredVariants = new ArrayList<>();
                            selectedGroupAttrID[0] = (Integer) group_attr_obj.get(position).getId();
                            for (OEDataRow variant : variants) {
                                if (selectedGroupAttrID[0] > 0 && variant.getM2ORecord("group_attr_id").getID() == selectedGroupAttrID[0]) {
                                    filteredVariants.add(variant);
                                }
                            }
                            // The group filter is narrowed further by the chosen variant
                            // attribute. If that leaves nothing, the group-only list is shown
                            // instead of an empty grid.
                            List<OEDataRow> refined = new ArrayList<>();
                            if (selectedVariantAttrID[0] > 0) {
                                for (OEDataRow variant : filteredVariants) {
                                    if (selectedVariantAttrID[0] > 0 && variant.hasField("variant_attr_id") && variant.getM2ORecord("variant_attr_id").getID() == selectedVariantAttrID[0]) {
                                        refined.add(variant);
                                    }
                                }
                            }
                            if (refined.size() > 0)
                                filteredVariants = refined;
                            // The field is replaced so later updateSelectedItem calls reach the
                            // adapter that is on screen.
                            variantGridAdapter = new VariantGridAdapter(getActivity(), filteredVariants, popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setHasFixedSize(false);
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(variantGridAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                variant_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position > 0) {
                            filteredVariants = new ArrayList<>();
                            // This mirrors the group listener with the roles swapped: variant
                            // attribute first, then narrowed by group.
                            selectedVariantAttrID[0] = (Integer) variant_attr_obj.get(position).getId();
                            for (OEDataRow variant : variants) {
                                if (selectedVariantAttrID[0] > 0 && variant.hasField("variant_attr_id") && variant.getM2ORecord("variant_attr_id").getID() == selectedVariantAttrID[0]) {
                                    filteredVariants.add(variant);
                                }
                            }
                            List<OEDataRow> refined = new ArrayList<OEDataRow>();
                            if (selectedGroupAttrID[0] > 0) {
                                for (OEDataRow variant : filteredVariants) {
                                    if (selectedGroupAttrID[0] > 0 && variant.hasField("group_attr_id") && variant.getM2ORecord("group_attr_id").getID() == selectedGroupAttrID[0]) {
                                        refined.add(variant);
                                    }
                                }
                            }
                            if (refined.size() > 0)
                                filteredVariants = refined;
                            variantGridAdapter = new VariantGridAdapter(getActivity(), filteredVariants, popupView);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setHasFixedSize(false);
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(variantGridAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                variantSelectionLayout.setVisibility(View.GONE);
            }


            // The first variant starts selected. Previous and current both point to it until the
            // user picks another.
            currentSelectedVariant = variants.get(0);
            previousSelectedVariant = variants.get(0);
            // sale quantity is picked through the UOM picker

            if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                increaseSaleQty.setVisibility(View.GONE);
                decreaseSaleQty.setVisibility(View.GONE);
                disableEditText(normalSalesValue);
                final EditText normalSaleValue = normalSalesValue;
                normalSalesValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSaleValue);
                        } catch (Exception e) {
                            // Picker failures are rethrown unchecked, so they end the app instead
                            // of being swallowed.
                            throw new RuntimeException(e);
                        }
                    }
                });

                saleLayoutParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSaleValue);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

                prodSelectedCardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowUOMPicker(mContext, currentSelectedVariant, normalSaleValue);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

            }

            templatePrice.setText(MainActivity.currency_symbol + " " + currentSelectedVariant.getDouble("lst_price"));
            uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            // fixed_cost is added to every displayed price but is not part of lst_price.
            double fixCost = currentSelectedVariant.hasField("fixed_cost") ? currentSelectedVariant.getDouble("fixed_cost") : 0;
            if (currentSelectedVariant.hasField("recType")) {
                recommendedProduct.setVisibility(View.VISIBLE);
                recommendedProduct.setText(currentSelectedVariant.getString("recType"));
            } else
                recommendedProduct.setVisibility(View.GONE);



            // A positive extra_margin shows the normal price struck through next to the reduced
            // one. Example: lst_price 200, extra_margin 5, fixed_cost 10 shows 210 struck through
            // and 200 - 10 + 10 = 200 as the price.
            if (currentSelectedVariant.hasField("extra_margin") && currentSelectedVariant.getDouble("extra_margin") > 0) {
                beforeDiscountPrice.setVisibility(View.VISIBLE);
                beforeDiscountPrice.setPaintFlags(beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(currentSelectedVariant.getDouble("lst_price") + fixCost, 2));
                double afterMarginPrice = currentSelectedVariant.getDouble("lst_price") - (currentSelectedVariant.getDouble("lst_price") * currentSelectedVariant.getDouble("extra_margin") / 100);
                templatePrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(afterMarginPrice + fixCost, 2));

                uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            } else {
                beforeDiscountPrice.setVisibility(View.GONE);
                templatePrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(currentSelectedVariant.getDouble("lst_price") + fixCost, 2));
                uomValue.setText(currentSelectedVariant.hasField("default_uom_name") ? "/" + currentSelectedVariant.getString("default_uom_name") : "");
            }
            variantName.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, variantObjs));

            if (feature_retailer_stock) {
                if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0)
                    prevValue.setText("Prev : " + "" + currentSelectedVariant.getInt("stock_qty").toString());
                else prevValue.setText("Prev : 0");
            } else {
                prevStockLayoutParent.setVisibility(View.GONE);
            }

            // Stock is held in base units and shown in the default UOM by dividing by factor_inv.
            // Example: avail_qty 25, factor_inv 12 gives about 2.08 before roundDown. The text is
            // built before the check, but it is shown only when avail_qty is positive.
            double sh = currentSelectedVariant.getDouble("avail_qty");
            String availableQty = MathHelper.roundDown(sh / currentSelectedVariant.getFloat("factor_inv")) + " " + currentSelectedVariant.getString("default_uom_name");
            if (currentSelectedVariant.hasField("avail_qty") && currentSelectedVariant.getInt("avail_qty") > 0)
                currentStockValue.setText(availableQty + "");
            else currentStockValue.setText("0");

            // product mrp
            double percent_discount = 0;
            // t_mrp is preferred over mrp. The implied discount is (mrp - price) * 100 / mrp.
            // Example: mrp 120, lst_price 90 gives 25. The > 0 checks keep the division away from
            // zero.
            if (displayMRP) {
                if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    productMrp.setVisibility(View.VISIBLE);
                    productMrp.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"), 2) + "");
                    double mrp_val = currentSelectedVariant.getDouble("t_mrp");
                    double lst_price = currentSelectedVariant.getDouble("lst_price");
                    percent_discount = ((mrp_val - lst_price) * 100) / mrp_val;

                } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                    discountLayout.setVisibility(View.VISIBLE);
                    productMrp.setVisibility(View.VISIBLE);
                    productMrp.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"), 2) + "");
                    double mrp_val = currentSelectedVariant.getDouble("mrp");
                    double lst_price = currentSelectedVariant.getDouble("lst_price");
                    percent_discount = ((mrp_val - lst_price) * 100) / mrp_val;

                } else {
                    discountLayout.setVisibility(View.GONE);
                    productMrp.setVisibility(View.GONE);
                }
            } else {
                discountLayout.setVisibility(View.GONE);
                productMrp.setVisibility(View.GONE);
            }

            final EditText normalSaleValue = normalSalesValue;
            final EditText cardRate = cardRateValue;
            // Card-rate edits are stored on the current row as raw text. A lone "." is skipped
            // because it cannot be read as a number yet.
            cardRate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!cardRate.getText().toString().equalsIgnoreCase(".")) {
                        currentSelectedVariant.put("updatedCardRate", cardRate.getText().toString());

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (currentSelectedVariant.hasField("updatedCardRate") && currentSelectedVariant.hasField("cardRate") &&
                            currentSelectedVariant.getDouble("updatedCardRate") > 0 && currentSelectedVariant.getDouble("cardRate") > 0) {
                        // This reduces to updated * 100 / cardRate, clamped to 0..100 and stored
                        // as mrp_discount. Example: cardRate 50, typed 40 gives 100 - 20 = 80.
                        double discount = 100 - ((currentSelectedVariant.getDouble("cardRate") - currentSelectedVariant.getDouble("updatedCardRate")) * 100) / currentSelectedVariant.getDouble("cardRate");
                        Double deduction = 0.0;
                        try {
                            if (discount < 0)
                                deduction = 0.0;
                            else if (discount > 100)
                                deduction = 100.0;
                            else
                                deduction = discount;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        currentSelectedVariant.put("mrp_discount", deduction);
                        mrp_discount = deduction;
                        updatedCartRate = currentSelectedVariant.getDouble("updatedCardRate");

                    }
                    // Writing the sale field back with its own value fires its watcher. That
                    // re-runs makeSaleEntry and the total with the new rate.
                    if (currentSelectedVariant.hasField("sale_val")) {
                        normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                    }
                }
            });

            final EditText unitPrice = unitPriceValue;
            // A price typed here replaces lst_price on the row, stored as text. The sale field is
            // then rewritten so the entry and total are recalculated.
            unitPriceValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!unitPrice.getText().toString().equalsIgnoreCase(".")) {
                        currentSelectedVariant.put("lst_price", unitPrice.getText().toString());

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (currentSelectedVariant.hasField("sale_val")) {
                        normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                    }

                }
            });
            if (feature_mrp_discount) {
                final EditText discount = discountValue;
                // Out-of-range input is corrected by setText and an early return. The setText
                // fires this watcher again with 0 or 100, and that second pass stores the value.
                // Empty text stores a deduction of 0. Non-numeric text shows a toast and resets
                // the field to 0.
                discount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!discount.getText().toString().equalsIgnoreCase(".")) {
                            currentSelectedVariant.put("mrp_discount", discount.getText().toString());
                            Double deduction = 0.0;
                            if (!discount.getText().toString().equalsIgnoreCase("")) {
                                try {
                                    if (Double.parseDouble(discount.getText().toString()) < 0) {
                                        discount.setText("0");
                                        return;
                                    } else if (Double.parseDouble(discount.getText().toString()) > 100) {
                                        discount.setText("100");
                                        return;
                                    } else
                                        deduction = Double.parseDouble(discount.getText().toString());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, "Invalid Discount", Toast.LENGTH_SHORT).show();
                                    discount.setText("0");
                                    return;
                                }
                            }
                            mrp_discount = deduction;
                            // Stored per category so other variants of the same category, and cart
                            // items on confirm, get the same discount. The row must have categ_id.
                            categDiscountMap.put(currentSelectedVariant.getM2ORecord("categ_id").getID(), deduction);
                            if (currentSelectedVariant.hasField("sale_val")) {
                                normalSaleValue.setText(currentSelectedVariant.getString("sale_val"));
                            }
                        }

                    }
                });
                // The watcher is already attached, so each setText below also stores the starting
                // value on the row and in categDiscountMap. In edit or reorder mode the row's own
                // discount wins. Otherwise a positive shared mrp_discount wins, then the row's
                // discount, then the MRP-derived percent. bundle must be set here.
                if (order_edit_mode || bundle.containsKey("reorder")) {
                    if (currentSelectedVariant.hasField("mrp_discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("mrp_discount")));
                    } else if (currentSelectedVariant.hasField("discount")) {
                        discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("discount")));
                    } else {
                        discount.setText("" + MathHelper.roundConfig("" + percent_discount));
                    }
                } else {
                    if (mrp_discount > 0) {
                        discount.setText("" + MathHelper.roundConfig("" + mrp_discount));
                    } else {
                        // if any discount included
                        if (currentSelectedVariant.hasField("mrp_discount")) {
                            discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("mrp_discount")));
                        } else if (currentSelectedVariant.hasField("discount")) {
                            discount.setText("" + MathHelper.roundConfig("" + currentSelectedVariant.getString("discount")));
                        } else {
                            discount.setText("" + MathHelper.roundConfig("" + percent_discount));
                        }
                    }
                }
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.GONE);
            }


            // This pre-fill happens before the sale watcher below is attached, so it does not call
            // makeSaleEntry.
            if (currentSelectedVariant.hasField("sale_val") && currentSelectedVariant.getInt("sale_val") > 0)
                normalSalesValue.setText(currentSelectedVariant.getString("sale_val"));

            if (currentSelectedVariant.hasField("stock_val") && currentSelectedVariant.getInt("stock_val") > 0)
                normalStockValue.setText(currentSelectedVariant.getString("stock_val"));

            // Suggested quantity is converted to the default UOM by dividing by factor_inv.
            // Example: sugg 24, factor_inv 12 shows 2.0. sugg wins over qty_recommended when both
            // are positive.
            if (feature_secondary_suggested_order) {
                if (currentSelectedVariant.hasField("sugg") && currentSelectedVariant.getInt("sugg") > 0)
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("sugg") / currentSelectedVariant.getDouble("factor_inv"))));
                else if (currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0)
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                else
                    mbqValue.setText("0");
            } else if (feature_product_suggestion) {
                if (currentSelectedVariant.hasField("qty_recommended") && currentSelectedVariant.getInt("qty_recommended") > 0)
                    mbqValue.setText("" + MathHelper.roundFloat((float) (currentSelectedVariant.getDouble("qty_recommended") / currentSelectedVariant.getDouble("factor_inv"))));
                else
                    mbqValue.setText("0");
            } else
                mbqValue.setText("0");

            if (currentSelectedVariant.hasField("schemesAvailable") && currentSelectedVariant.getInt("schemesAvailable") > 0) {
                schemeDesc.setVisibility(View.VISIBLE);
                schemeLayout.setVisibility(View.VISIBLE);
                schemeDesc.setText(currentSelectedVariant.getInt("schemesAvailable") + " schemes Available.");
                schemeDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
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
        // The grid starts with the full, unfiltered list.
        variantGridAdapter = new VariantGridAdapter(getActivity(), variants, popupView);
        recyclerView.setAdapter(variantGridAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);

        variantName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rows are compared by id, so reselecting the current variant does nothing. The
                // spinner's first automatic callback at position 0 matches the preselected row and
                // changes nothing either.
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

        final EditText normalSaleValue = normalSalesValue;
        final TextView variant_popup_total1 = variant_popup_total;
        // Empty text is ignored and non-numeric text is caught. A negative value resets the field
        // to 0, which fires this watcher again. The grid row and total are refreshed after every
        // change, valid or not.
        normalSalesValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!s.toString().equalsIgnoreCase("")) {
                        int val = Integer.parseInt(s.toString());
                        if (val >= 0) {
                            makeSaleEntry(currentSelectedVariant, val, null);
                        } else {
                            normalSaleValue.setText("0");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                variantGridAdapter.updateSelectedItem();
                updateVariantTotal(variants, variant_popup_total1);
            }
        });


        // A card rate already on the row is reused. Otherwise it is derived from lst_price divided
        // by "Unit Measure", or equals lst_price when that key is absent. Example: lst_price 120,
        // Unit Measure 4 gives 30. Setting cardRateValue fires its watcher, which stores the text
        // and recomputes the discount.
        if (ModulesConfig.IsInstalled("feature_card_rate", mContext) && currentSelectedVariant.hasField("attribute_json")) {
            try {
                JSONObject jsObj = new JSONObject(currentSelectedVariant.getString("attribute_json"));
                if (currentSelectedVariant.hasField("updatedCardRate")) {
                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig(currentSelectedVariant.getString("cardRate")));
                    double cardRate = currentSelectedVariant.getDouble("updatedCardRate");
                    priceFactor.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", (Double) cardRate);
                    cardRateValue.setText("" + MathHelper.roundConfig(cardRate + ""));
                } else if (jsObj.has("Unit Measure")) {
                    double unitMeasure = jsObj.getDouble("Unit Measure");
                    double cardRate = currentSelectedVariant.getDouble("lst_price") / unitMeasure;
                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig(cardRate + ""));
                    priceFactor.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                    currentSelectedVariant.put("cardRate", (Double) cardRate);
                    cardRateValue.setText("" + updatedCartRate);
                } else {
                    double lst_price = currentSelectedVariant.getDouble("lst_price");
                    priceFactor.setText("Card Rate : " + MathHelper.roundConfig(lst_price + ""));
                    priceFactor.setVisibility(View.VISIBLE);
                    cardRateLayout.setVisibility(View.VISIBLE);
                    currentSelectedVariant.put("updatedCardRate", updatedCartRate);
                    currentSelectedVariant.put("cardRate", (Double) lst_price);
                    cardRateValue.setText("" + updatedCartRate);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            priceFactor.setVisibility(View.GONE);
            cardRateLayout.setVisibility(View.GONE);
        }

        if (ModulesConfig.IsInstalled("feature_priceedit", mContext)) {
            unitPriceLayoutParent.setVisibility(View.VISIBLE);
        } else {
            unitPriceLayoutParent.setVisibility(View.GONE);
        }

        // This setText fires the unit-price watcher, so lst_price is written back onto the row as
        // text from here on.
        if (currentSelectedVariant.hasField("lst_price")) {
            unitPriceValue.setText("" + currentSelectedVariant.getDouble("lst_price"));
        }

        // Unlike the sale field, the stock entry is recorded in onTextChanged. Empty text records
        // nothing.
        normalStockValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!s.toString().equalsIgnoreCase("")) {
                        int val = Integer.parseInt(s.toString());
                        makeStockEntry(currentSelectedVariant, val);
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

        final EditText normalSaleValue1 = normalSaleValue;
        increaseSaleQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = 0;
                    if (!normalSaleValue1.getText().toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(normalSaleValue1.getText().toString());
                    }

                    // Empty text counts as 0 and a negative value resets to 0. The setText fires
                    // the sale watcher, which records the entry.
                    normalSaleValue1.setText("" + (val >= 0 ? val + 1 : 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decreaseSaleQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = 0;
                    if (!normalSaleValue1.getText().toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(normalSaleValue1.getText().toString());
                    }

                    // Quantity never goes below 0.
                    normalSaleValue1.setText("" + (val > 0 ? val - 1 : 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final EditText normalStockValue1 = normalStockValue;
        increaseStockQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int val = 0;
                    if (!normalStockValue1.getText().toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(normalStockValue1.getText().toString());
                    }
                    // Stock only goes up from a non-negative value. The new value is recorded
                    // right after, even when it is unchanged.
                    if (val >= 0) {
                        normalStockValue1.setText("" + ++val);
                    }
                    makeStockEntry(currentSelectedVariant, val);
                    variantGridAdapter.updateSelectedItem();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        decreaseStockQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = 0;
                    if (!normalStockValue1.getText().toString().equalsIgnoreCase("")) {
                        val = Integer.parseInt(normalStockValue1.getText().toString());
                    }

                    if (val > 0) {
                        normalStockValue1.setText("" + --val);
                    }
                    makeStockEntry(currentSelectedVariant, val);
                    variantGridAdapter.updateSelectedItem();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Outside touches dismiss the popup, which runs the dismiss listener the same way the
        // confirm button does.
        variantListPopup.setOutsideTouchable(true);
        variantListPopup.setFocusable(true);

        confirmBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The flag is cleared before dismiss so a new popup can open. dismiss also runs
                // the dismiss listener below.
                popupShown = false;
                variantListPopup.dismiss();
                // Cart items take the discount last entered for their category. Items whose
                // category has no entry keep their own discount. cart must be set when this
                // feature is on.
                if (feature_category_discount) {
                    for (OEDataRow item : cart.cartItemList) {
                        if (item.hasField("categ_id") && categDiscountMap.containsKey(item.getInt("categ_id"))) {
                            item.put("discount", categDiscountMap.get(item.getInt("categ_id")));
                        }
                    }
                }
                if (proceed) {
                    try {
                        DisplayCart(mContext, comment);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error opening cart - Contact support team !!", Toast.LENGTH_SHORT).show();
                    }
                } else {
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
        // This runs on every close, including outside taps and confirm. It hides the keyboard and
        // reloads page data.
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

        MainActivity main = new AppScope(mContext).main();
        // Showing is posted so it runs once the drawer layout is attached. showAtLocation needs
        // the anchor view's window token.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                variantListPopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Shows a popup with one quantity field per unit in the variant's unit category. On OK it
     * writes uom_json and sale_val to the variant and shows sale_val in normalSaleValue.
     */
    private void ShowUOMPicker(final Context c, final OEDataRow currentSelectedVariant, final EditText normalSaleValue) throws Exception {
        LayoutInflater layoutInflater
                = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.uom_picker_popup, null);
        popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        final LinearLayout uomLayout = popupView.findViewById(R.id.uom_layout);

        TextView templateName = popupView.findViewById(R.id.templateName);
        templateName.setText(currentSelectedVariant.getString("name"));

        // Only active, non-hidden units in the same category as the variant's own unit are listed,
        // ordered by sequence.
        uomData = new ProductUomDB(c).selectRaw("active = 'true' and hide_in_stock = 'false'  and category_id = "
                + currentSelectedVariant
                .getM2ORecord("uom_id").browse()
                .getM2ORecord("category_id")
                .getID(), " Order By sequence asc");

        // With no matching units no fields are shown, and OK stores sale_val 0 with an empty
        // uom_json.
        if(uomData.size() > 0){
            JSONObject uomTags = new JSONObject();

            if(currentSelectedVariant.hasField("uom_json")){
                uomTags = currentSelectedVariant.getJSON("uom_json");
            }

            uomLayout.setVisibility(View.VISIBLE);
            uomLayout.removeAllViews();
            for(int i = 0 ; i < uomData.size() ; i++){

                final OEDataRow currentRow = uomData.get(i);
                LinearLayout uomGridItem = (LinearLayout) ((LayoutInflater) c
                        .getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.audit_product_grid_item, null);

                final EditText value = uomGridItem.findViewById(R.id.value);
                TextView uomName = uomGridItem.findViewById(R.id.uomName);
                value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            if(!value.getText().toString().equalsIgnoreCase(""))
                                currentRow.put("qty", value.getText());
                        }
                    }
                });
                value.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        currentRow.put("qty", s.toString());
                    }
                });

                uomName.setText(currentRow.getString("name"));
                // The TextWatcher is attached before this setText, so the prefill also fires
                // afterTextChanged and copies the saved quantity into the row's "qty". If that
                // order were reversed, an untouched row would be saved as 0 on OK.
                if(uomTags.has((currentRow.getString("id")))){
                    value.setText(uomTags.getString(currentRow.getString("id")));
                }

                uomLayout.addView(uomGridItem);
            }
        }

        Button cancelButton = popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        Button okButton = popupView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK replaces uom_json and sale_val completely. Cancel leaves the variant
                // unchanged.
                JSONObject uomTags = new JSONObject();
                int sale_val = 0;
                for(OEDataRow uom : uomData){
                    try {
                        // Units the user never typed into are stored as 0, so every unit with
                        // factor_inv gets a uom_json entry.
                        if(!uom.hasField("qty")){
                            uom.put("qty", 0);
                        }
                        if(uom.hasField("factor_inv") && uom.hasField("qty")){
                            // Sums base units over all listed units, e.g. factor_inv 12 with qty 2
                            // plus factor_inv 1 with qty 3 gives 27. Rows without factor_inv add
                            // nothing and are left out of uom_json.
                            sale_val += uom.getInt("factor_inv") * uom.getInt("qty");
                            uomTags.put(uom.getString("id"),uom.getInt("qty"));
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                currentSelectedVariant.put("uom_json", uomTags);
                currentSelectedVariant.put("sale_val", sale_val);

                normalSaleValue.setText(sale_val + "");

                popupWindow.dismiss();
            }
        });

        // Allow PopupWindow to focus, so EditText can be touched within PopupWindow
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground()
                        .setAlpha(0);
            }
        });
        // The foreground dim is cleared in the dismiss listener, which runs for both Cancel and
        // OK.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // The keyboard is hidden before the popup is shown, and both steps run later on the UI
        // thread through post.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {

                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);

                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }

    /**
     * Adds, updates or removes one cart line for a product. A quantity of zero or less takes the
     * removal branch. Only the "sample" type marks the line as a redemption.
     */
    public void AddItemtoCart(String type, final OEDataRow row, Float price, int productUomId, int quantity, Float discount, int schemeId, int foc_ordered_qty, int primary_sale_order_line, int reason_id, String note, float scheme_discount) {
        int secondary_distributor_id = 0;
        if(row.hasField("distributor_id"))
            if(row.getInt("distributor_id")>0)
                secondary_distributor_id = row.getInt("distributor_id");

        boolean redemption_task = false;
        if(type.equalsIgnoreCase("sample"))
            redemption_task = true;

        // unknown line types are treated as normal sales
        if (!(type.equalsIgnoreCase("sample") || type.equalsIgnoreCase("normal") || type.equalsIgnoreCase("return") || type.equalsIgnoreCase("damaged"))) {
            type = "normal";
        }
        // The lookup uses the type after normalising. The same product with another type, UOM,
        // price, distributor or scheme is a separate line.
        OEDataRow productInstance = productInCart(type, row.getInt("id"), productUomId, price, secondary_distributor_id, schemeId);

        if(type.equalsIgnoreCase("normal")){
            if (bundle != null && bundle.containsKey("payment_mode")) {
                if (bundle.getString("payment_mode") != null) {
                    if (((bundle.getString("payment_mode").toLowerCase().contains("credit")) && (feature_secondary_product_credit_days))) {
                        // The first product checked under credit payment fixes the cart's credit
                        // days. A product without credit_days fixes them at 0.
                        if (cart.productCreditDays == null) {
                            if (row.hasField("credit_days")) {
                                cart.productCreditDays = row.getInt("credit_days");
                            } else {
                                cart.productCreditDays = 0;
                            }
                        }
                        int product_credit_days = 0;
                        if (row.hasField("credit_days")) {
                            product_credit_days = row.getInt("credit_days");
                        }

                        // A mismatch rejects the add before the cart is touched. sale_val and the
                        // last edited field are reset to 0, so the entry does not look accepted.
                        // Removals (quantity 0) are never blocked.
                        if (quantity > 0 && product_credit_days != cart.productCreditDays) {
                            row.put("sale_val", 0);
                            if (lastItem != null) {
                                lastItem.setText("0");
                            }
                            BaseFragment.ShowAlertDialog(mContext, "Can not add this product.", "The credit days do not match with other products in cart. \n \n You can add only products with credit days of : " + cart.productCreditDays);
                            return;
                        }
                    }
                }
            }
        }

        if (quantity > 0) {
            if (productInstance == null) {
                cart.AddProduct(row, price, productUomId, quantity, redemption_task, primary_sale_order_line, distributor_id, type, discount, schemeId, reason_id, note, scheme_discount);

            } else {
                // The free-of-charge quantity is stored as given. Only other lines of type return
                // are negated, e.g. a return of 3 is stored as -3.
                if (foc_ordered_qty > 0) {
                    productInstance.put("product_uom_qty", quantity);
                } else {
                    // returned quantities are stored as negative values
                    if (type.equalsIgnoreCase("return"))
                        quantity = quantity*-1;
                    productInstance.put("product_uom_qty", quantity);
                }

                if (discount > 0) {
                    productInstance.put("discount" , discount);
                }
                JSONObject others = new JSONObject();
                try {
                    double unitMeasure = 1.0;
                    if (row.hasField("attribute_json")) {
                        JSONObject attributes = new JSONObject(row.getString("attribute_json"));
                        if (attributes.has("Unit Measure")) {
                            unitMeasure = attributes.getDouble("Unit Measure");
                        }
                    }

                    // cardRate is a per-unit price: lst_price 120 with Unit Measure 12 gives 10.
                    // Any exception here is only logged, so others may be partly filled.
                    others.put("cardRate", row.getDouble("lst_price") / unitMeasure);
                    others.put("unitMeasure", unitMeasure);
                    others.put("custom_product", row.getBoolean("custom_product"));

                    if (row.hasField("updatedCardRate")) {
                        others.put("updatedCardRate", row.getDouble("updatedCardRate"));
                    }
                    if(row.hasField("uom_json")){
                        others.put("uom_json",row.getJSON("uom_json"));
                    }
                    if(row.hasField("added_from_reco")){
                        others.put("added_from_reco",row.getBoolean("added_from_reco"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    ProductsDB productsDB = new ProductsDB(mContext);
                    OEDataRow productRow = productsDB.select(row.getInt("id"));

                    ProductUomDB productUomDB = new ProductUomDB(mContext);
                    // From here, a failure other than JSONException is rethrown and aborts the
                    // whole add.
                    OEDataRow uomRow = productUomDB.select(productRow.getM2ORecord("uom_id").getID());
                    if (row.hasField("volume")) {
                        double product_volume = row.getDouble("volume");
                        if (productRow.hasField("uom_id")) {
                            // Volume is scaled only when the chosen UOM differs from the product's
                            // own UOM. Volume 6 with factor_inv 12 gives 0.5 per unit.
                            if (uomRow.getInt("id") != productUomId) {
                                if (uomRow.hasField("factor_inv")) {
                                    product_volume = product_volume/ uomRow.getInt("factor_inv");
                                }
                            }
                        }

                        others.put("volume", product_volume);
                    }
                    if (row.hasField("weight")) {
                        double product_weight = row.getDouble("weight");
                        if (productRow.hasField("uom_id") && (uomRow.getInt("id") != productUomId)) {
                            if (uomRow.hasField("factor_inv"))
                                product_weight = product_weight / uomRow.getInt("factor_inv");
                        }
                        others.put("weight", product_weight);
                    }

                    // base_price takes the first present field in this order: old_lst_price,
                    // orginal_prod_price, unit_price.
                    if (row.hasField("old_lst_price")) {
                        others.put("base_price", row.getDouble("old_lst_price"));
                    } else if (row.hasField("orginal_prod_price")) {
                        others.put("base_price", row.getDouble("orginal_prod_price"));
                    } else if(row.hasField("unit_price")){
                        others.put("base_price", row.getDouble("unit_price"));
                    }

                    // With the UOM popup installed, base_price is replaced by the price per base
                    // unit. A price of 240 with factor_inv 12 gives 20.
                    if(ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)){
                        if (productRow.hasField("uom_id") && (uomRow.hasField("factor_inv"))) {
                            others.put("base_price", price/uomRow.getInt("factor_inv"));
                        }
                    }

                    if (row.hasField("orginal_prod_price")) {
                        others.put("original_price", row.getDouble("orginal_prod_price"));
                    }

                    if(row.hasField("t_mrp") && (row.getDouble("t_mrp") > 0)){
                        others.put("mrp", row.getDouble("t_mrp"));
                    } else if(row.hasField("pl_mrp") && (row.getDouble("pl_mrp") > 0)){
                        others.put("mrp", row.getDouble("pl_mrp"));
                    } else if (row.hasField("mrp") && (row.getDouble("mrp") > 0)) {
                        others.put("mrp", row.getDouble("mrp"));
                    }

                    if(row.hasField("extra_margin")){
                        others.put("extra_margin", row.getDouble("extra_margin"));
                    }
                    productInstance.put("others", others);
                    productInstance.put("price_unit", price);

                    // Without feature_mrp_discount only the discount is set. With it, price_unit
                    // also switches to the MRP, preferring a positive t_mrp. user_dis records the
                    // discount in both cases.
                    if (row.hasField("mrp_discount") && (row.getInt("mrp_discount") > 0)) {
                        if (!ModulesConfig.IsInstalled("feature_mrp_discount", mContext)) {
                            productInstance.put("discount", row.getDouble("mrp_discount"));
                        } else {
                            double mrp_price = (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) ? row.getDouble("t_mrp") : row.getDouble("mrp");
                            productInstance.put("discount", row.getDouble("mrp_discount"));
                            productInstance.put("price_unit", mrp_price);
                        }
                        productInstance.put("user_dis", row.getDouble("mrp_discount"));
                    }

                    // This runs after the MRP block, so an MRP price set there is also divided by
                    // factor_inv.
                    if(ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)){
                        if (productRow.hasField("uom_id") && (uomRow.hasField("factor_inv"))) {
                            float price_unit = productInstance.getFloat("price_unit");
                            productInstance.put("price_unit", price_unit/uomRow.getInt("factor_inv"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // These are written outside the try, so they are set even when a JSONException was
                // only logged.
                productInstance.put("scheme_discount", scheme_discount);
                productInstance.put("scheme_id", schemeId);
                productInstance.put("reason_id", reason_id);
            }
        } else {
            if (productInstance != null) {
                // In edit mode a line is kept with quantity 0 instead of being removed.
                if(order_edit_mode){
                    cart.cartItemList.get(cart.cartItemList.indexOf(productInstance)).put("product_uom_qty", 0);
                } else {
                    cart.cartItemList.remove(productInstance);
                    // Emptying the cart releases the credit-days lock, so the next product sets it
                    // again. This happens only outside edit mode.
                    if(cart.cartItemList.size()==0){
                        cart.productCreditDays = null;
                    }
                }

                // Removing a paid line also zeroes or drops the free lines whose foc_product_id
                // points at its product.
                if(!productInstance.getBoolean("foc")){
                    for (OEDataRow dr: new ArrayList<>(cart.cartItemList)){
                        if (dr.getBoolean("foc") && Objects.equals(dr.getInt("foc_product_id"), productInstance.getInt("product_id"))){
                            if(order_edit_mode){
                                cart.cartItemList.get(cart.cartItemList.indexOf(dr)).put("product_uom_qty", 0);
                            } else
                                cart.cartItemList.remove(dr);
                        }
                    }
                }
            }
        }

        // Scheme rewards are recomputed only for normal lines. On removal the quantity is 0 and
        // takes the below-threshold path, unless qps_uom_qty is 0 or less.
        if((schemeId > 0) && type.equalsIgnoreCase("normal")){
            SaleSchemeDB saleSchemeDB = null;
            OEDataRow schemeDetails = null;
            try {
                saleSchemeDB = new SaleSchemeDB(mContext);
                schemeDetails = saleSchemeDB.select(schemeId);

                // The reward repeats per full threshold. A quantity of 25 with qps_uom_qty 10
                // gives qpsRepeat 2, and promo_uom_qty 3 then sets the free line to 6.
                if(quantity >= schemeDetails.getInt("qps_uom_qty")){
                    int qpsRepeat = quantity/schemeDetails.getInt("qps_uom_qty");
                    int promoQty = schemeDetails.getInt("promo_uom_qty");

                    if(schemeDetails.getString("reward_type").equalsIgnoreCase("product")){
                        if(!row.getBoolean("foc")) {
                            for (OEDataRow foc : cart.cartItemList) {
                                if (foc.getBoolean("foc") && Objects.equals(foc.getInt("foc_product_id"), row.getInt("id"))) {
                                    cart.cartItemList.get(cart.cartItemList.indexOf(foc)).put("product_uom_qty", promoQty * qpsRepeat);
                                }
                            }
                        }
                    } else if(schemeDetails.getString("reward_type").equalsIgnoreCase("discount")){
                        if(qpsRepeat > 0){
                            // The margin is a percentage of the line value. price_unit 50,
                            // quantity 4 and margin 5 give a discount of 10.
                            float rewardDiscount = row.getFloat("price_unit") * quantity * schemeDetails.getFloat("margin") / 100;
                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("discount", rewardDiscount);
                        }
                        else {
                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("discount", 0);
                        }
                    }
                    else if(schemeDetails.getString("reward_type").equalsIgnoreCase("amount")){
                        if(qpsRepeat > 0){
                            // A fixed amount per repeat: 2 repeats at a reward_amount of 15 give
                            // 30.
                            float rewardDiscount = qpsRepeat * schemeDetails.getFloat("reward_amount");
                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("discount", rewardDiscount);
                        }
                        else {
                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("discount", 0);
                        }
                    }
                } else {
                    // Below the threshold a product reward is withdrawn. In edit mode the free
                    // line is zeroed. Otherwise the scheme and discount are cleared on matching
                    // lines, and the free line is removed.
                    if(schemeDetails.hasField("reward_type") && schemeDetails.getString("reward_type").equals("product")){
                        for (OEDataRow foc : new ArrayList<>(cart.cartItemList)) {
                            if (foc.getBoolean("foc") && foc.hasField("scheme_id") && foc.getInt("scheme_id").equals(schemeId) &&
                                    foc.getInt("product_id").equals(schemeDetails.getM2ORecord("promo_product_id").getID())) {
                                if(order_edit_mode){
                                    cart.cartItemList.get(cart.cartItemList.indexOf(foc)).put("product_uom_qty",0);
                                } else {
                                    for (OEDataRow item : cart.cartItemList) {
                                        if (item.hasField("scheme_id") && item.getInt("scheme_id").equals(schemeId) && item.getInt("product_id").equals(foc.getInt("product_id"))) {
                                            cart.cartItemList.get(cart.cartItemList.indexOf(item)).put("scheme_id", 0);
                                            cart.cartItemList.get(cart.cartItemList.indexOf(item)).put("discount", 0);
                                        }
                                    }
                                    cart.cartItemList.remove(foc);}
                            }
                        }
                    } else {
                        // For other reward types, the scheme and its discount are cleared from the
                        // qualifying product's lines.
                        for(OEDataRow item : cart.cartItemList){
                            if(item.hasField("scheme_id") && item.getInt("scheme_id").equals(schemeId) && item.getInt("product_id").equals(schemeDetails.getM2ORecord("qps_product_id").getID())){
                                cart.cartItemList.get(cart.cartItemList.indexOf(item)).put("scheme_id", 0);
                                cart.cartItemList.get(cart.cartItemList.indexOf(item)).put("discount", 0);
                            }
                        }
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // The bundle must be set by this point. The display refresh is skipped when adding for a
        // reorder or from recommendations.
        if(!bundle.containsKey("reorder") && !bundle.containsKey("called_from_reco")){
            updateCartDisplay();
        }

        if(ModulesConfig.IsInstalled("feature_added_to_cart", getActivity()))
            updateAddedToCartGroup(row);
    }

    /**
     * Adds the row to the Added To Cart group only once. The group name and tab titles are
     * refreshed only on that first add. The group must already exist.
     */
    private void updateAddedToCartGroup(OEDataRow row) {
        if(!addedToCart.get_childRows().contains(row)){
            addedToCart.setName("Added To Cart");
            addedToCart.get_childRows().add(row);
            mViewPagerAdapter.notifyDataSetChanged();
            mViewPagerAdapter.updateTabTitles();
        }
    }

    /**
     * Looks up a product row as a normal line priced at its lst_price. UOM and distributor default
     * to 0 when the fields are absent.
     */
    public OEDataRow productInCart(OEDataRow product){
        int UOMID = 0;
        int distributor_id = 0;
        int schemeId = 0;
        if (product.hasField("uom_id"))
            UOMID = product.getM2ORecord("uom_id").getID();
        if(product.hasField("distributor_id"))
            distributor_id = product.getInt("distributor_id");

        if(product.hasField("scheme_id")){
            schemeId = product.getInt("scheme_id");
        }
        return productInCart("normal", product.getInt("id"), UOMID, (float) product.getFloat("lst_price"),distributor_id, scheme_id);
    }

    /**
     * Returns the first cart line with the same type (case-insensitive), product and UOM, or null.
     * The remaining checks decide whether price and distributor must also match.
     */
    private OEDataRow productInCart(String type, int product_id, int uom_id, float lst_price, int dist_id, int refer_dist_id){
        for(OEDataRow row:cart.cartItemList){
            if(row.hasField("type") && row.getString("type").equalsIgnoreCase(type)){
                if(row.getInt("product_id").equals(product_id) && row.getInt("product_uom").equals(uom_id)){
                    // With MRP discount or card rate, price is ignored. A line with no
                    // distributor_id matches any distributor.
                    if(feature_mrp_discount || ModulesConfig.IsInstalled("feature_card_rate",mContext)) {
                        if (row.hasField("distributor_id")) {
                            if (row.getInt("distributor_id").equals(dist_id)) {
                                return row;
                            }
                        } else {
                            return row;
                        }

                    }else{
                        // With the UOM popup, only "damaged" and "normal" lines can match,
                        // whatever their price.
                        if(ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
                            if (type.equalsIgnoreCase("damaged") || type.equalsIgnoreCase("normal")) {
                                if (!row.hasField("distributor_id") || row.getInt("distributor_id").equals(dist_id)) {
                                    return row;
                                }
                            }
                        }else{
                            // Prices are compared after rounding, so small float differences still
                            // merge into one line. Damaged lines match at any price.
                            if (type.equalsIgnoreCase("damaged") || MathHelper.roundFloat(row.getFloat("reference_price")).equals(MathHelper.roundFloat(lst_price))) {
                                if (!row.hasField("distributor_id") || row.getInt("distributor_id").equals(dist_id)) {
                                    return row;
                                }
                            }

                        }
                    }
                }
            }
        }
        return null;
    }

    private void updateCartDisplay() {
        // ComputeTotal must run before TotalAmount and the colours are read, or the display shows
        // the previous total.
        if(cart != null) {
            cart.ComputeTotal();
            if(cart.cartItemList.size() > 0){
                cartTotal.setText(MainActivity.currency_symbol + " " + MathHelper.round(cart.TotalAmount, 2));
                cartItems.setText(cart.cartItemList.size() + " items");
                cartItems.setVisibility(View.VISIBLE);
                setGreencallStatus();
            }else if (cart.stockItemList.size() > 0) {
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

    /**
     * Colours apply only when cart.check_greencall is set and all three views exist. The icon
     * turns green only when both targets are met. Each text view turns green on its own target.
     */
    private void setGreencallStatus() {
        if(cart.check_greencall){
            if(cartImage != null && cartTotal != null && cartItems != null) {
                // intValue truncates toward zero, so a shortfall under one unit counts as met. For
                // example, abv 500 and total 499.60 give 0.40, which becomes 0 and shows green.
                int gap_amount = MathHelper.round(cart.retailer_abv - cart.TotalAmount, 2).intValue();
                // For example, als 10 and 7 items counted give a gap of 3, so the item count stays
                // yellow.
                int gap_item = MathHelper.roundUP(cart.retailer_als - cart.TotalItemCount + "");

                if (gap_amount <= 0 && gap_item <= 0) {
                    cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorGreen));
                    cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else {
                    cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorYellow));
                    if (gap_item <= 0) {
                        cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    } else {
                        cartItems.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    }
                    if (gap_amount <= 0) {
                        cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    } else {
                        cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    }
                }
            }
        }
    }

    /**
     * Returns "" when the quantity may be added, or a message to show otherwise. The check only
     * runs with stock restriction on, and return lines are never checked.
     */
    public String PerformStockCheck(String type, int qty, OEDataRow product, int selecteduom) {
        try {
            if ((feature_stock_restrict && !type.equalsIgnoreCase("return"))) {
                ProductUomDB puomdb = new ProductUomDB(getActivity());
                float available_stock = 0;
                float factor1 = 0, factor2 = 0;
                for (OEDataRow cartItem : cart.cartItemList) {
                    if ((product.getInt("id").equals(cartItem.getInt("product_id")))) {
                        // Cart quantity already committed to this product is summed in base units
                        // (qty × factor_inv). Return lines are excluded. So is the line in the
                        // default UOM with the same type, because that line is the one being
                        // changed.
                        if (!cartItem.getString("type").equalsIgnoreCase("return")) {
                            if (!(cartItem.getInt("product_uom").intValue() == product.getM2ORecord("uom_id").getID() && (cartItem.getString("type").equalsIgnoreCase(type)))) {
                                // A line stored with UOM 0 is treated as the product's default
                                // UOM.
                                if (cartItem.getInt("product_uom").intValue() == 0 || cartItem.getInt("product_uom").intValue() == product.getM2ORecord("uom_id").getID()) {
                                    OEDataRow uomrecord = puomdb.select(product.getM2ORecord("uom_id").getID());
                                    factor1 = cartItem.getInt("product_uom_qty");
                                    factor2 = uomrecord.getFloat("factor_inv");
                                } else {
                                    OEDataRow uomrecord = puomdb.select(cartItem.getInt("product_uom"));
                                    factor1 = cartItem.getInt("product_uom_qty");
                                    factor2 = uomrecord.getFloat("factor_inv");
                                }
                                available_stock = available_stock + (factor1 * factor2);
                            }


                        }
                    }
                }
                // A quantity in the default UOM is scaled by the product's factor_inv, any other
                // UOM by its own factor_inv. For example, 5 of a UOM with factor_inv 6 plus 24
                // already in cart gives 54, which fails against avail_qty 50.
                if (selecteduom == 0 || (selecteduom == product.getM2ORecord("uom_id").getID())) {
                    if (qty * product.getFloat("factor_inv") + available_stock > product.getInt("avail_qty")) {
                        // The limit is reported in the default UOM by dividing avail_qty by its
                        // factor_inv.
                        return "Available stock of " + product.getString("name") + " is only " + Math.round(product.getInt("avail_qty") / product.getFloat("factor_inv")) + " " + product.getString("default_uom_name");
                    }
                } else {
                    OEDataRow uomrecord = puomdb.select(selecteduom);
                    if ((qty * (uomrecord.getFloat("factor_inv")) + available_stock) > product.getInt("avail_qty")) {
                        return "Available stock of " + product.getString("name") + " is " + Math.round(product.getInt("avail_qty") / uomrecord.getFloat("factor_inv")) + " " + uomrecord.getString("name") + " only";
                    }
                }
            }
        } catch (Exception e) {
            // Any lookup failure blocks the add rather than letting it through unchecked.
            e.printStackTrace();
            return "Failed to add product to cart!!!";
        }
        return "";
    }

    private void findPricelist() throws Exception {

        // Scheme rows are rebuilt on each call, so stale special prices from a previous retailer
        // do not carry over.
        schemeProductRows = new ArrayList<>();

        // Retailer schemes rank 1 and distributor schemes rank 2, then scheme priority applies.
        // GROUP BY keeps one row per product_id. The LEFT JOIN gives a scheme with no mapped
        // products a row with a null product_id.
        String sql = "SELECT A.*, spm.product_id, spm.value from ( " +
                " SELECT ss.id as scheme_id, 1 as partner_priority, ss.priority from retailer_sale_scheme rss " +
                " inner join sale_scheme ss on rss.scheme_id = ss.id " +
                " where scheme_type = 'spl_price' and ss.s_type = 'S' and rss.retailer_id = " + retailer_id +
                " UNION " +
                "  SELECT ss.id as scheme_id, 2 as partner_priority, ss.priority from retailer_sale_scheme rss " +
                " inner join sale_scheme ss on rss.scheme_id = ss.id " +
                " where scheme_type = 'spl_price' and ss.s_type = 'S' and rss.retailer_id = " + distributor_id +
                " ) as A " +
                " left join scheme_product_mapping spm on spm.scheme_id = A.scheme_id group by product_id order by partner_priority asc,A.priority asc";


        Cursor cursor = new SaleSchemeDB(mContext).RawQuery(sql);
        List<OEColumn> columns = new ArrayList<>();

        // Each column is copied into the row under its name. The names mirror the aliases in the
        // SELECT above.
        columns.add(new OEColumn("scheme_id", "Scheme ID", BaseFields.integer()));
        columns.add(new OEColumn("partner_priority", "partner Priority", BaseFields.varchar(50)));
        columns.add(new OEColumn("priority", "priority", BaseFields.varchar(50)));
        columns.add(new OEColumn("product_id", "Product ID", BaseFields.integer()));
        columns.add(new OEColumn("value", "Value", BaseFields.numeric()));
        if (cursor.moveToFirst()) {
            do {

                OEDataRow row = new OEDataRow();
                for (OEColumn column : columns) {
                    row.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                }
                schemeProductRows.add(row);
            } while (cursor.moveToNext());
        }

// FIND PRICELIST ID
        // 1) Check Retailer Pricelist
        OEDataRow rretailer;
        OEDataRow rpricelist;


        // The first pricelist found wins, in this order: retailer, then the distributor's
        // secondary pricelist, then territory. It must be type "S" and active. An inactive or
        // non-"S" pricelist falls through to the next source.
        if (retailer_id != 0) {
            rretailer = new RetailerDB(mContext).select(retailer_id);
            if (rretailer.hasField("pricelist_id") && rretailer.getM2ORecord("pricelist_id").getID() > 0) {
                rpricelist = new PricelistDB(mContext).select(rretailer.getM2ORecord("pricelist_id").getID());
                if (rpricelist.hasField("p_type") && rpricelist.getString("p_type").equalsIgnoreCase("S") && rpricelist.hasField("active") && rpricelist.getBoolean("active")) {
                    pricelist_id = rpricelist.getInt("id");
                    pricelist_row = rpricelist;
                    return;
                }
            }
        }

        // 2) Check Distributor Pricelist
        OEDataRow ddistributor;
        // pricelist_id is not reset in this method. A value left by an earlier call skips steps 2
        // and 3, and it stays in place if step 1 finds nothing.
        if (pricelist_id == 0 && distributor_id != 0) {
            ddistributor = new DistributorDB(mContext).select(distributor_id);
            if (ddistributor.hasField("sec_pricelist_id") && ddistributor.getM2ORecord("sec_pricelist_id").getID() > 0) {
                rpricelist = new PricelistDB(mContext).select(ddistributor.getM2ORecord("sec_pricelist_id").getID());
                if (rpricelist.hasField("p_type") && rpricelist.getString("p_type").equalsIgnoreCase("S") && rpricelist.hasField("active") && rpricelist.getBoolean("active")) {
                    pricelist_id = rpricelist.getInt("id");
                    pricelist_row = rpricelist;
                    return;
                }
            }
        }

        // 3) Check Territory Pricelist
        OEDataRow rterritory;
        if (pricelist_id == 0 && territory_id != 0) {
            rterritory = new ResTerritoryDB(mContext).select(territory_id);
            // Only the territory lookup is null-checked here.
            if (rterritory != null) {
                if (rterritory.hasField("pricelist_id") && rterritory.getM2ORecord("pricelist_id").getID() > 0) {
                    rpricelist = new PricelistDB(mContext).select(rterritory.getM2ORecord("pricelist_id").getID());
                    if (rpricelist.hasField("p_type") && rpricelist.getString("p_type").equalsIgnoreCase("S") && rpricelist.hasField("active") && rpricelist.getBoolean("active")) {
                        pricelist_id = rpricelist.getInt("id");
                        pricelist_row = rpricelist;
                        return;
                    }
                }
            }
        }


    }

    /**
     * Applies the first pricelist item matching the product to prow and returns it. In strict
     * mode, problems set invalidPricelist and append one line each to invalid_price_message.
     */
    private OEDataRow MergePricelistValues(OEDataRow prow) {
        boolean done = false;
        try {
            String pricemode;
            if (pricelist_row.hasField("p_mode")) {
                pricemode = pricelist_row.getString("p_mode");
            } else {
                // A pricelist without p_mode behaves as "from_pricelist".
                pricemode = "from_pricelist";
            }

            //MATCH AND FIX PRICE
            for (OEDataRow tprow : pricelistitems) {
                try {
                    // IF Pricelist Item Found.
                    if (tprow.hasField("product_id") && tprow.getM2ORecord("product_id").getID() == prow.getInt("id")) {
                        done = true;
                        OEDataRow template = new ProductsDB(mContext).select(prow.getInt("id"));

                        // Set first so every branch has an old price, even those that do not
                        // overwrite it.
                        prow.put("old_lst_price", prow.getDouble("lst_price"));

                        // 1) FROM PRICELIST
                        if (pricemode.equalsIgnoreCase("from_pricelist")) {
                            // IF FINAL PRICE IS PRESENT
                            if (tprow.hasField("final_price")) {
                                prow.put("lst_price", tprow.getDouble("final_price"));
                                prow.put("old_lst_price", tprow.getDouble("lst_price"));
                            }
                            // IF FINAL PRICE IS MISSING
                            else {
                                if (feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + prow.getString("name") + " Pricelist price is not defined.";
                                    // In strict mode a break here leaves the loop before the
                                    // margin fields below are copied.
                                    break;
                                }
                            }
                        }

                        // 2) FROM MRP
                        else if (pricemode.equalsIgnoreCase("from_mrp")) {
                            // IF TRANSACTION MRP IS SET
                            if (prow.hasField("t_mrp") && prow.getDouble("t_mrp") > 0) {
                                // A percentage discount off the base. For example, MRP 200 at
                                // percent_price 10 gives 180.
                                prow.put("lst_price", prow.getDouble("t_mrp") * (1 - (tprow.getDouble("percent_price") / 100)));
                                prow.put("old_lst_price", prow.getDouble("t_mrp"));
                            }
                            // IF Product has MRP but Transaction does not
                            else if (template.hasField("mrp")) {
                                prow.put("lst_price", template.getDouble("mrp") * (1 - (tprow.getDouble("percent_price") / 100)));
                                prow.put("old_lst_price", prow.getDouble("mrp"));
                                if (feature_strict_pricelist && template.getDouble("mrp") < 1) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + prow.getString("name") + " Product MRP price is not defined.";
                                    break;
                                }
                            }
                            // IF NO MRP IS AVAILABLE
                            else {
                                prow.put("lst_price", tprow.getDouble("final_price"));
                                if (feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + prow.getString("name") + " Product MRP price is not defined.";
                                    break;
                                }
                            }
                        }

                        // 3) FROM SALE PRICE
                        else if (pricemode.equalsIgnoreCase("from_sale_price")) {
                            // IF SALE PRICE IS NOT 0
                            if ((prow.hasField("price")) && prow.getDouble("price") > 0) {
                                prow.put("lst_price", prow.getDouble("price") * (1 - (tprow.getDouble("percent_price") / 100)));
                                prow.put("old_lst_price", prow.getDouble("price"));
                            }
                            // IF SALE PRICE IS PRESENT IN PRODUCT BUT NOT IN TRANSACTION
                            else if (template.hasField("lst_price")) {
                                prow.put("lst_price", template.getDouble("lst_price") * (1 - (tprow.getDouble("percent_price") / 100)));
                                prow.put("old_lst_price", prow.getDouble("lst_price"));
                                if (feature_strict_pricelist && template.getDouble("lst_price") < 1) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + prow.getString("name") + " Product Sale price is not defined.";
                                    break;
                                }
                            }
                            // IF NO SALE PRICE IS AVAILABLE
                            else {
                                prow.put("lst_price", tprow.getDouble("final_price"));
                                if (feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + prow.getString("name") + " Product Sale price is not defined.";
                                    break;
                                }
                            }
                        } else {
                            if (feature_strict_pricelist) {
                                invalidPricelist = true;
                                invalid_price_message = invalid_price_message + "\n" + prow.getString("name") + " Product pricelist mode is not defined.";
                                break;
                            }
                        }
                        // In strict mode a non-positive final price is flagged, and the pricelist
                        // fields are not copied onto the row.
                        if (feature_strict_pricelist && prow.getDouble("lst_price") <= 0) {
                            invalidPricelist = true;
                            invalid_price_message = invalid_price_message + "\n" + prow.getString("name") + " Invalid Price : " + MathHelper.roundConfig(prow.getString("lst_price"));
                        } else {
                            prow.put("percent_price", tprow.getDouble("percent_price"));
                            prow.put("final_price", tprow.getDouble("final_price"));
                            prow.put("margin_variable", tprow.getBoolean("margin_variable"));
                            prow.put("price_min_margin", tprow.getDouble("price_min_margin"));
                            prow.put("price_max_margin", tprow.getDouble("price_max_margin"));
                            prow.put("hide", tprow.getBoolean("hide"));
                            prow.put("pl_mrp", tprow.getDouble("lst_price"));

                            if (tprow.hasField("extra_margin")) {
                                prow.put("extra_margin", tprow.getDouble("extra_margin"));
                            }
                            if (tprow.hasField("fixed_cost")) {
                                prow.put("fixed_cost", tprow.getDouble("fixed_cost"));
                            } else {
                                // fixed_cost defaults to 0 so readers always find the field.
                                prow.put("fixed_cost", 0);
                            }
                            prow.put("pricelist_name", pricelist_row.getString("name"));

                        }
                        // Only the first matching pricelist item is applied
                        break;
                    }
                } catch (Exception err) {
                    // A failing item is skipped and the loop moves on to the next one. done stays
                    // true if it was already set.
                    err.printStackTrace();
                }
            }

            // With no matching item, the product can be hidden by the pricelist. It keeps a
            // positive "price" as its list price.
            if (!done) {  //Pricelist Item is missing for this product
                if (pricelist_row.hasField("hide_products")) {
                    if (pricelist_row.getBoolean("hide_products")) {
                        prow.put("hide", true);
                    }
                }
                if (prow.hasField("price")) {
                    if (prow.getDouble("price") > 0) {
                        prow.put("lst_price", prow.getDouble("price"));
                    }
                }

                if (feature_strict_pricelist) {
                    invalidPricelist = true;
                    invalid_price_message = invalid_price_message + "\n" + prow.getString("name") + " Product pricelist item is not defined.";
                    return prow;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prow;
    }

    private void loadPricelist() throws Exception {
        // pricelist_id is an int, so concatenating it into the filter is well-formed.
        pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id =" + pricelist_id);
        // Check pricelist Items
        final List<Object> priceListIDs = new ArrayList<>();
        priceListIDs.add(pricelist_id);

        try{
        // SYNC PRICELIST ITEMS IF NOT AVAILABLE


        if (pricelistitems.size() == 0) {
            // Items are downloaded in the background only when none exist locally. On success the
            // page is rebuilt with the same territory and distributor. On failure a toast asks the
            // user to contact support.
            BaseFragment.PerformAsyncTask(mContext, "Syncing Pricelist", new Callable<String>() {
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
                                Toast.makeText(mContext, "Pricelist Configuration error. Kindly check with Support Team.", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                RefreshFullPage(territory_id,distributor_id);

                            }
                            return null;
                        }
                    });
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs straight away and does not wait for the background sync above.
        cart.setupPricelist(pricelist_id);
    }

    /**
     * Rebuilds the cart for the given territory and distributor, then redraws the page. Any
     * exception is only printed, so a failure part-way can leave the label updated while the old
     * cart stays in place.
     */
    private void RefreshFullPage(int territory, int distid) {
        // Refresh Distributor Data
        try {
            if (distid != 0) {
                DistributorDB distdb = new DistributorDB(mContext);
                distributorData = distdb.select(distid);
                if (distributorData != null) {
                    distributorSelect.setText(distributorData.getString("name"));
                } else {
                    distributorSelect.setText("Distributor Not Set");
                }
            } else {
                distributorSelect.setText("Distributor Not Set");
            }
            // The cart is created again rather than edited, so the new territory, distributor and
            // price list take effect.
            cart = ComboCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, territory, distid, pricelist_id, bundle, unscheduled_visit, "S");
            // cash_dis is carried onto the new cart's bundle only when the fragment's bundle has
            // it.
            if (bundle.containsKey("cash_dis")) {
                cart.bundle.putInt("cash_dis", bundle.getInt("cash_dis"));
            }
            RefreshPage();
            updateCartDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every distributor and territory pair from territory_product within the user's
     * territories. When business groups are installed, the list is cut down to this retailer's
     * suppliers in the user's groups. If nothing is found, a warning is shown and the popup never
     * opens.
     */
    public void ShowChangeDistributorPopup() {
        List<OEDataRow> data = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.distributor_selector_popup,
                null);
        final Spinner spn_distributor = (Spinner) layout.findViewById(R.id.spn_distributor);

        final PopupWindow popupWindow = new PopupWindow(layout,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        try {

            String qry_filter_bg = "";
            if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
                List<OEDataRow> distRetRel = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);
                List<Integer> dist_list_bg = new ArrayList<>();
                OEUser currentUser = OEUser.current(mContext);
                List<Integer> currentUserBGs = currentUser.getBusinessGroupList();
                for (OEDataRow row : distRetRel) {
                    // Duplicates are skipped so each supplier appears once in the IN list.
                    if (row.hasField("bg_id") && currentUserBGs.contains(row.getInt("bg_id")) && row.hasField("supplier_id") && !dist_list_bg.contains(row.getInt("supplier_id"))) {
                        dist_list_bg.add(row.getInt("supplier_id"));
                    }
                }
                if (dist_list_bg.size() > 0) {
                    // The list [3, 7] becomes "3, 7", which gives " and tp.distributor_id in (3,
                    // 7) ".
                    qry_filter_bg = " and tp.distributor_id in (" + dist_list_bg.toString().replace("[", "").replace("]", "") + ") ";
                } else {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops!!")
                            .setContentText("Failed to find distributors. Contact support team !!")
                            .show();
                    return;
                }
            }

            ResTerritoryDB resproddb = new ResTerritoryDB(mContext);
            List<Object> territorylist = resproddb.getMyTerritoryIDs();
            String query = "select t.name,d.name,tp.distributor_id,tp.territory_id  from territory_product tp" +
                    "  left join res_territory t on tp.territory_id = t.id" +
                    " left join res_distributor d on tp.distributor_id = d.id" +
                    " where tp.territory_id IN ( " + territorylist.toString().replace("[", "").replace("]", "") + " ) " + qry_filter_bg +
                    " group by tp.distributor_id,tp.territory_id";
            DistributorDB distdb = new DistributorDB(mContext);
            Cursor cursor = distdb.RawQuery(query);
            if (cursor.moveToFirst()) {

                do {
                    OEDataRow dataRow = new OEDataRow();
                    dataRow.put("territory_name", cursor.getString(0));
                    dataRow.put("distributor_name", cursor.getString(1));
                    dataRow.put("distributor_id", cursor.getInt(2));
                    dataRow.put("territory_id", cursor.getInt(3));
                    // The D and T prefixes tell the distributor line apart from the territory line
                    // in the spinner.
                    dataRow.put("title", "D - " + cursor.getString(1));
                    dataRow.put("details", "T - " + cursor.getString(0));
                    data.add(dataRow);

                } while (cursor.moveToNext());
            } else {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                return;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        spn_distributor.setAdapter(new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, data));

        Button btn_Ok = (Button) layout
                .findViewById(R.id.btn_add_distributor_to_report);
        btn_Ok.setText("SELECT");
        btn_Ok.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The selected item is one of the OEDataRows built above. Any failure shows a
                    // toast, and the popup is dismissed either way.
                    OEDataRow OEDataRow = (OEDataRow) spn_distributor.getSelectedItem();
                    distributor_id = OEDataRow.getInt("distributor_id");
                    territory_id = OEDataRow.getInt("territory_id");
                    RefreshFullPage(territory_id, distributor_id);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                popupWindow.dismiss();
            }
        });

        Button btn_Cancel = (Button) layout
                .findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_Cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // Clears the dim overlay however the popup closes, whether by button, outside touch or
        // back.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MainActivity m = new AppScope(getActivity())
                        .main();
                m.mainframe.getForeground().setAlpha(0);
            }
        });
        final MainActivity m = new AppScope(getActivity())
                .main();
        // 220 dims the main frame behind the popup. Every dismiss path resets it to 0.
        m.mainframe.getForeground().setAlpha(220);
        // Showing is posted so it runs after the drawer layout is attached and has a window to
        // anchor to.
        m.mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                popupWindow.showAtLocation(m.mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Stores the comments on the cart, hides the search panel, applies category discounts and
     * opens the cart popup. When the popup is dismissed, the page data is refreshed.
     */
    public void DisplayCart(final Context context, String comments) throws Exception {
        cart.comments = comments;
        if (IsSearchVisible() != View.GONE) {
            try {
                hideOffScreenSearchLayout();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (feature_category_discount) {
            for (OEDataRow item : cart.cartItemList) {
                if (item.hasField("categ_id") && categDiscountMap.containsKey(item.getInt("categ_id"))) {
                    // The category discount replaces any discount the item already had.
                    item.put("discount", categDiscountMap.get(item.getInt("categ_id")));
                }
            }
        }

        final ComboCartPopup ccp = ComboCartPopup.getInstance(context);
        ccp.setCartDismissAction(new Callable<String>() {
            @Override
            public String call() throws Exception {
                RefreshPageData();
                return null;
            }
        });
        ccp.show();

    }

    /**
     * Lists products for one check type: mss, schemes, recommendation or focus. Only an mss row
     * marked error or missing blocks proceeding. Every other case leaves Proceed visible.
     */
    private void showMSSasList(final List<OEDataRow> data, final String type) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.mbq_prods_popup,
                null);

        final PopupWindow popupWindow = new PopupWindow(layout,
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout itemsLayout = (LinearLayout) layout.findViewById(R.id.itemsView);
        ImageView closeImg = (ImageView) layout.findViewById(R.id.closePopUp);
        Button proceedBtn = (Button) layout.findViewById(R.id.proceedButton);

        closeImg.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                MainActivity m = new AppScope(getActivity()).main();
                m.mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        proceedBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                MainActivity m = new AppScope(getActivity()).main();
                m.mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
                DisplayCart(mContext, comment);
            }
        });

        boolean continueCart = true;
        itemsLayout.removeAllViews();
        int i = 0;
        for (OEDataRow Item : data) {
            i++;
            LayoutInflater inflater2 = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout rowItem = (LinearLayout) inflater2.inflate(R.layout.mbq_list_item_view, null);
            LinearLayout rowLayout = (LinearLayout) rowItem.findViewById(R.id.rowLayout);
            TextView productName = (TextView) rowItem.findViewById(R.id.productName);
            TextView mbqWarningText = (TextView) rowItem.findViewById(R.id.mbqWarningText);
            productName.setText(Item.getString("name"));

            if (type.equalsIgnoreCase("mss")) {
                mbqWarningText.setText(Item.getString("sugg"));
                if (Item.hasField("mbqReason")) {
                    if (Item.getString("mbqReason").equalsIgnoreCase("error")) {
                        // Once false, continueCart stays false for the rest of the mss list.
                        continueCart = false;
                        mbqWarningText.setText("Invalid quantity in Cart. Suggested quantity is " + Item.getString("sugg"));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    } else if (Item.getString("mbqReason").equalsIgnoreCase("warning")) {
                        mbqWarningText.setText("Quantity not sufficient. " + "Suggested quantity is " + Item.getString("sugg") +
                                ", Quantity in cart is " + ((Item.hasField("sale_val") ? Item.getInt("sale_val") : (Item.hasField("stock_val") ? Item.getInt("stock_val") : 0) + 0)));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else if (Item.getString("mbqReason").equalsIgnoreCase("missing")) {
                        continueCart = false;
                        mbqWarningText.setText("Product not in Cart. Suggested quantity is " + (Item.hasField("sugg") ? Item.getString("sugg") : ""));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                }
            } else if (type.equalsIgnoreCase("schemes")) {
                mbqWarningText.setText("Scheme not availed.");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                // Unmet schemes, recommendations and focus products only warn and never block the
                // cart.
                continueCart = true;
            } else if (type.equalsIgnoreCase("recommendation")) {
                mbqWarningText.setText("Product recommendation not met.");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                continueCart = true;
            } else if (type.equalsIgnoreCase("focus")) {
                mbqWarningText.setText("Focus Product Not Added to Cart");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                continueCart = true;
            }

            // i starts at 1, so rows alternate white, tint, white, beginning with white.
            if (i % 2 == 0) {
                rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
            } else {
                rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            itemsLayout.addView(rowItem);
        }
        // Without Proceed, the user has to close the popup and correct the cart first.
        if (continueCart) {
            proceedBtn.setVisibility(View.VISIBLE);
        } else {
            proceedBtn.setVisibility(View.GONE);
        }
        popupWindow.setFocusable(true);
        MainActivity m = scope.main();
        m.mainframe.getForeground().setAlpha(220);
        m.mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                popupWindow.showAtLocation(
                        scope.main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MainActivity m = new AppScope(getActivity())
                        .main();
                m.mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Lists the entered stock rows. Update writes one retailer stock record per row, and the
     * fragment closes only if every write succeeds.
     */
    private void showStockDetailsPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.stock_details_popup,
                null);

        final PopupWindow popupWindow = new PopupWindow(layout,
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button updateStock = (Button) layout.findViewById(R.id.updateStock);
        Button cancel = (Button) layout.findViewById(R.id.cancel);
        TextView stocksToUpdate = (TextView) layout.findViewById(R.id.stocksToUpdate);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity m = new AppScope(getActivity()).main();
                m.mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        String text = "";
        for (OEDataRow row : cart.stockItemList) {
            // Each line reads name(stock_val), followed by a blank line.
            text += row.getString("name") + "(" + (row.getString("stock_val") + ")\n\n");
        }
        stocksToUpdate.setText(text);

        updateStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean noError = true;
                for (OEDataRow row : cart.stockItemList) {
                    try{
                        OEValues values = new OEValues();
                        values.put("retailer_id", cart.retailerObject.getInt("id"));
                        values.put("product_id", row.getInt("id"));
                        int stkValue = row.getInt("stock_val");
                        int saleValue = row.getInt("sale_val");
                        // Recorded stock counts what is on hand plus what is being ordered: stock
                        // 5 and sale 3 store 8.
                        int stockQty = stkValue + saleValue;
                        values.put("quantity", stockQty);
                        values.put("stock_date", OEDate.getDate());
                        values.put("uom_id", Integer.parseInt(row.getM2ORecord("uom_id").getValue()));
                        int visitId = 0;
                        BeatOrdersDB bodb = new BeatOrdersDB(mContext);
                        // Links the record to the visit's stock activity if one exists. Otherwise
                        // activity_id stays 0.
                        OEDataRow visitRow = bodb.select(RetailerProductStockDB.getStockActivityMID(mContext , cart.retailerObject.getInt("id"), cart.beatplanid,cart.beatscheduleid,false, unscheduled_visit));
                        if(visitRow != null && visitRow.hasField("id")){
                            visitId =  visitRow.getInt("id");
                        }
                        values.put("activity_id", visitId );
                        RetailerProductStockDB rpsdb = new RetailerProductStockDB(mContext);
                        rpsdb.create(values);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        noError = false;
                    }
                }

                if(noError){
                    popupWindow.dismiss();
                    // The back-press handler is cleared before popping, so the pop leaves this
                    // screen directly.
                    scope.main().setOnBackPressed(null, null);
                    scope.main().getSupportFragmentManager().popBackStack();
                    Toast.makeText(mContext, "Stocks updated successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "Stocks update Failed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView closePopUp = (ImageView) layout.findViewById(R.id.closePopUp);
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                MainActivity m = new AppScope(getActivity()).main();
                m.mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        MainActivity m = scope.main();
        m.mainframe.getForeground().setAlpha(220);
        m.mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                popupWindow.showAtLocation(
                        scope.main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MainActivity m = new AppScope(getActivity())
                        .main();
                m.mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Sets the reward only when the product is already in the cart. The display is refreshed
     * either way.
     */
    public void updateReward(OEDataRow row, int reward) {
        OEDataRow cartRow = productInCart(row);
        if (cartRow != null) {
            cartRow.put("reward", reward);
            cartRow.put("reward_scheme_id", row.getString("reward_id"));
        }
        updateCartDisplay();
    }

    /**
     * A positive quantity must pass the stock check first. On failure, the row and cart stay
     * unchanged and false is returned. A zero or negative quantity records a zero sample entry in
     * the cart instead of skipping it.
     */
    private boolean makeSampleEntry(OEDataRow row, int quantity) {
        int uomId = Integer.parseInt(row.getM2ORecord("uom_id").getValue());
        float price = row.getFloat("lst_price");
        Float zeroValue = 0.0F;
        if (quantity > 0) {
            // current_selected_uom_id is the unit the stock check is done in.
            String stockMessage = PerformStockCheck("sample", quantity, row, current_selected_uom_id);
            if (!stockMessage.isEmpty()) {
                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockMessage);
                return false;
            }
            row.put("sample_val", quantity);
            AddItemtoCart("sample", row, price, uomId, quantity, zeroValue, 0, 0, foc_product_id, 0,
                    row.getString("default_uom_name"), 0.0F);
        } else {
            row.put("sample_val", 0);
            AddItemtoCart("sample", row, price, uomId, 0, zeroValue, 0, 0, foc_product_id, 0,
                    row.getString("default_uom_name"), 0.0F);
        }
        return true;
    }

    private boolean makeRewardEntry(OEDataRow row, int quantity) {
        // A claim needs an order for the same product
        if (row.getString("sale_val").equalsIgnoreCase("0")) {
            Toast.makeText(mContext, "Cannot Place Claim with out Order", Toast.LENGTH_SHORT).show();
            lastItem.setText("0");
            lastItemType = "";
            return false;
        }
        row.put("reward_val", quantity);
        updateReward(row, quantity);
        return true;
    }

    /**
     * Returns have no stock check and always succeed.
     */
    private boolean makeReturnEntry(OEDataRow row, int quantity) {
        float price = row.getFloat("lst_price");
        int uomId = Integer.parseInt(row.getM2ORecord("uom_id").getValue());
        AddItemtoCart("return", row, price, uomId, quantity, 0.0F, 0, 0, foc_product_id, 0,
                row.getString("default_uom_name"), 0.0F);
        row.put("return_val", quantity);
        return true;
    }

    /**
     * Stores the entered stock and adds the row to the stock list once. It may also fill in the
     * sale from the suggested quantity.
     */
    private boolean makeStockEntry(OEDataRow row, int quantity) {
        row.put("stock_val", quantity);
        // The display is refreshed only when the row is newly added.
        if (!cart.stockItemList.contains(row)) {
            cart.stockItemList.add(row);
            updateCartDisplay();
        }
        // Fill the sale quantity up to the suggested quantity when no sale has been entered yet
        if (!feature_disable_auto_sale && feature_secondary_suggested_order
                && ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext) && row.hasField("sugg")
                && row.getInt("sugg") > 0 && quantity <= row.getInt("sugg")) {
            // With a suggestion of 10 and stock of 4, the sale is 6. Stock equal to the suggestion
            // gives 0, and nothing is added.
            int saleQty = row.getInt("sugg") - quantity;
            // Only a sale of 0 is filled in, so a quantity already typed is never overwritten.
            if (saleQty > 0 && row.hasField("sale_val") && row.getInt("sale_val") == 0) {
                // The row view is written only when it is this product's own row.
                boolean ownRow = lastSelectedLayout != null && lastSelectedRow == row;
                makeSaleEntry(row, saleQty, ownRow ? lastSelectedLayout.mbqWarningText : null);
                if (ownRow)
                    lastSelectedLayout.saleValue.setText("" + saleQty);
            }
        }
        return true;
    }

    private boolean makeReplaceEntry(OEDataRow product, int replace_Val) {
        Float found_discount = 0.0f;
        int found_uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        float found_price = product.getFloat("lst_price");
        // Replacements go into the cart as "damaged" lines. Zero or negative input records 0 and
        // still adds a zero-quantity line.
        if (replace_Val > 0) {
            String stock_check = PerformStockCheck("damaged", replace_Val, product, current_selected_uom_id);
            // A non-empty message means the stock check failed; the field then shows the stored
            // replace_val again and the new value is not kept.
            if (!stock_check.isEmpty()) {
                // Input Invalid
                product.put("replace_val", product.getInt("replace_val"));
                lastItem.setText(product.getInt("replace_val") + "");
                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stock_check);
                return false;
            } else {
                product.put("replace_val", replace_Val);
            }
            // Input is Valid
            AddItemtoCart("damaged", product, found_price, found_uom_id, replace_Val, found_discount, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        } else {
            product.put("replace_val", 0);
            AddItemtoCart("damaged", product, found_price, found_uom_id, 0, found_discount, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        }
        lastItemType = "";
        return true;
    }

    private boolean makeSaleEntry(OEDataRow re_product, int sale_val, TextView error_tv) {
        Float found_discount = 0.0f;
        // Reset on every call so a scheme from an earlier product does not carry over.
        scheme_id = 0;
        int found_uom_id = Integer.parseInt(re_product.getM2ORecord("uom_id").getValue());
        float found_price = re_product.getFloat("lst_price");
        current_selected_uom_id = Integer.parseInt(re_product.getM2ORecord("uom_id").getValue());

        // The product's own uom_id stays the unit unless a key in uom_json is found whose unit
        // type is "reference". Any parse or lookup failure leaves that default in place.
        try {
            // Prefer the reference unit of measure when the product lists several
            if (re_product.hasField("uom_json")) {
                Iterator<String> keys = re_product.getJSON("uom_json").keys();

                while (keys.hasNext()) {
                    String key = keys.next();

                    ProductUomDB puDB = new ProductUomDB(mContext);
                    OEDataRow puRow = puDB.select(Integer.parseInt(key));

                    if (puRow.hasField("uom_type") && puRow.getString("uom_type").equalsIgnoreCase("reference")) {
                        current_selected_uom_id = Integer.parseInt(key);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The unit chosen above is the one the stock check and the cart line below use, so the
        // order of these steps matters.
        if (sale_val > 0) {
            if (!ModulesConfig.IsInstalled("feature_variants_grid", mContext)) {
                if (feature_secondary_suggested_order) {
                    if (re_product.hasField("sugg")) {
                        // Suggested-order rule: stock on hand plus the new quantity must lie
                        // within lmax..umax, or the whole entry is rejected. For example,
                        // stock_val 4 with lmax 5 and umax 10 accepts sale_val 1 to 6 (totals 5 to
                        // 10), while sale_val 8 gives 12 and is refused.
                        if ((re_product.getInt("stock_val") + sale_val) < re_product.getInt("lmax") || (re_product.getInt("stock_val") + sale_val) > re_product.getInt("umax")) {
                            // A rejected quantity resets the field to 0, drops the free item of
                            // the old scheme and adds a zero-quantity line before the warning, so
                            // the cart never keeps the refused amount.
                            if (lastItem != null)
                                lastItem.setText("0");
                            re_product.put("sale_val", 0);
                            if (re_product.hasField("old_scheme_id")) {
                                if (cart.CheckSchemeUsed(re_product.getInt("old_scheme_id"))) {
                                    if (cart.CheckFreeItemAdded(re_product.getInt("old_scheme_id"))) {
                                        cart.cartItemList.remove(cart.freeItemInCart);
                                    }
                                }
                            }

                            if (re_product.hasField("scheme_id")) {
                                AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, 0, found_discount, re_product.getInt("scheme_id"), 0, foc_product_id, 0, re_product.getString("default_uom_name"), 0);
                            } else {
                                AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, 0, found_discount, 0, 0, foc_product_id, 0, re_product.getString("default_uom_name"), 0);
                            }
                            BaseFragment.ShowAlertDialog(mContext, "MBQ Warning", "Kindly place a valid " + LabelConfigModel.SecondaryNewOrder + " quantity");
                            return false;
                        } else if ((error_tv != null) && ((re_product.getInt("stock_val") + sale_val) < re_product.getInt("lmin") || ((re_product.getInt("stock_val") + sale_val) > re_product.getInt("umin")))) {
                            error_tv.setVisibility(View.VISIBLE);
                        } else if (error_tv != null) {
                            error_tv.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // On a failed stock check the previously stored sale_val is kept and written back to
            // the field, and false tells the caller the new quantity was not taken.
            String stock_check = PerformStockCheck("normal", sale_val, re_product, current_selected_uom_id);
            if (!stock_check.isEmpty()) {
                re_product.put("sale_val", re_product.getDouble("sale_val"));
                lastItem.setText(re_product.getInt("sale_val") + "");

                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stock_check);
                return false;
            }
            AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, sale_val, found_discount, 0, 0, 0, 0, re_product.getString("default_uom_name"), 0);

            // sale_val is recorded only after the cart accepts the line.
            re_product.put("sale_val", sale_val);
        } else {
            // Zero or negative quantities clear the product. Its old scheme's free item is removed
            // only if that scheme is in use and its free item is actually in the cart.
            re_product.put("sale_val", 0);
            if (re_product.hasField("old_scheme_id")) {
                if (cart.CheckSchemeUsed(re_product.getInt("old_scheme_id"))) {
                    if (cart.CheckFreeItemAdded(re_product.getInt("old_scheme_id"))) {
                        cart.cartItemList.remove(cart.freeItemInCart);
                    }
                }
            }

            if (re_product.hasField("scheme_id")) {
                AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, 0, found_discount, re_product.getInt("scheme_id"), 0, foc_product_id, 0, re_product.getString("default_uom_name"), 0);
            } else {
                AddItemtoCart("normal", re_product, found_price, current_selected_uom_id, 0, found_discount, 0, 0, foc_product_id, 0, re_product.getString("default_uom_name"), 0);
            }
        }
        return true;
    }

    private void displayVariants(final Context parentActivity, final LinearLayout main_layout, List<OEDataRow> variants, String uom) {
        // Existing rows are cleared first so repeated calls do not stack duplicate rows.
        main_layout.removeAllViews();
        Typeface tf = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/OpenSans-Regular.ttf");
        for (Iterator<OEDataRow> it = variants.iterator(); it.hasNext(); ) {
            final OEDataRow variant_obj = it.next();

            LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.sku_lineitem, null);
            TextView row_code = (TextView) ll.findViewById(R.id.productsitem_code);
            row_code.setTypeface(tf);

            row_code.setText(variant_obj.getString("name"));


            TextView row_type = (TextView) ll.findViewById(R.id.productsitem_type);
            row_type.setTypeface(tf);
            row_type.setText(variant_obj.getString("type").toUpperCase());
            // Known types get fixed labels and colours; any other type keeps its upper-cased name
            // in green.
            if (variant_obj.getString("type").equalsIgnoreCase("normal")){
                row_type.setText("SALE");
                row_type.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }
            else if (variant_obj.getString("type").equalsIgnoreCase("damaged")){
                row_type.setText("REPLACE");
                row_type.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            }
            else if (variant_obj.getString("type").equalsIgnoreCase("return")){
                row_type.setText("RETURN");
                row_type.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            }
            else{
                row_type.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

            TextView row_qty = (TextView) ll.findViewById(R.id.productsitem_qty);
            row_qty.setTypeface(tf);
            // The unit name comes from the variant's product_uom; if that lookup fails, the
            // passed-in uom is shown instead.
            try {
                row_qty.setText(variant_obj.getInt("product_uom_qty") + " " + new ProductUomDB(parentActivity).select(variant_obj.getInt("product_uom")).getString("name"));
            }
            catch (Exception ex){
                row_qty.setText(variant_obj.getInt("product_uom_qty") + " " + uom);
                ex.printStackTrace();
            }


            TextView row_value = (TextView) ll.findViewById(R.id.productsitem_up);
            row_value.setTypeface(tf);
            // Line value is quantity times unit price, rounded to 2 places; for example 3 × 12.5
            // shows 37.5.
            row_value.setText(MainActivity.currency_symbol + " " + MathHelper.round(Double.valueOf(variant_obj.getInt("product_uom_qty") * variant_obj.getDouble("price_unit")), 2).toString());

            main_layout.addView(ll);
        }
        return;
    }

    private void displayVariantsDetailsOnly(final Context parentActivity, final LinearLayout main_layout, List<OEDataRow> variants, String uom) {
        main_layout.removeAllViews();
        Typeface tf = Typeface.createFromAsset(parentActivity.getAssets(), "fonts/OpenSans-Regular.ttf");
        //Loop To Append Values
        Map<String, OEDataRow> map_variants = new HashMap<>();
        // Rows are merged by type, summing quantities and values, with each variant's value
        // rounded before it is added. For example, two "normal" rows, 2 at 10.0 and 3 at 5.0,
        // become one SALE row with quantity 5 and value 35.0.
        for (Iterator<OEDataRow> it = variants.iterator(); it.hasNext(); ) {
            final OEDataRow variant_obj = it.next();
            if (map_variants.containsKey(variant_obj.getString("type"))) {
                OEDataRow row = map_variants.get(variant_obj.getString("type"));
                Integer qty = variant_obj.getInt("product_uom_qty") + row.getInt("product_uom_qty");
                Double value = MathHelper.round("" + variant_obj.getInt("product_uom_qty") * variant_obj.getDouble("price_unit")) + row.getDouble("value");
                row.put("product_uom_qty", qty);
                row.put("value", value);
                map_variants.put(variant_obj.getString("type"), row);
            } else {
                OEDataRow row = new OEDataRow();
                row.put("type", variant_obj.getString("type"));
                row.put("product_uom_qty", variant_obj.getInt("product_uom_qty"));
                Double value = MathHelper.round("" + variant_obj.getInt("product_uom_qty") * variant_obj.getDouble("price_unit"));

                row.put("value", value);
                map_variants.put(variant_obj.getString("type"), row);
            }

        }
        // HashMap order is used, so the type rows need not appear in input order.
        for (Map.Entry<String, OEDataRow> entry : map_variants.entrySet()) {

            LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.sku_lineitem, null);
            OEDataRow variant_obj = entry.getValue();
            TextView row_code = (TextView) ll.findViewById(R.id.productsitem_code);
            TextView row_type = (TextView) ll.findViewById(R.id.productsitem_type);
            // The type text is hidden here and the SALE, REPLACE or RETURN label is shown in the
            // code field instead.
            row_type.setVisibility(View.GONE);
            row_type.setTypeface(tf);
            row_type.setText(variant_obj.getString("type").toUpperCase());
            if (variant_obj.getString("type").equalsIgnoreCase("normal")){
                row_code.setText("SALE");
                row_code.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }
            else if (variant_obj.getString("type").equalsIgnoreCase("damaged")){
                row_code.setText("REPLACE");
                row_code.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            }
            else if (variant_obj.getString("type").equalsIgnoreCase("return")){
                row_code.setText("RETURN");
                row_code.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            }
            else{
                row_code.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }


            TextView row_qty = (TextView) ll.findViewById(R.id.productsitem_qty);
            row_qty.setTypeface(tf);
            // The unit is always the passed-in uom, because merged rows may come from different
            // product units.
            row_qty.setText(variant_obj.getInt("product_uom_qty") + " " + uom);


            TextView row_value = (TextView) ll.findViewById(R.id.productsitem_up);
            row_value.setTypeface(tf);

            row_value.setText(MainActivity.currency_symbol + " " + MathHelper.round("" + variant_obj.getDouble("value")));

            main_layout.addView(ll);
        }
        return;
    }

    /**
     * Builds and shows the picker for one product row. Most per-product state is reset on each
     * open, and the row itself receives the sale, return, sample or replace counts when a line is
     * added.
     */
    public void ShowItemPickerPopup(final Context context, final OEDataRow oeDataRow) throws Exception {

        // Only one picker may be open at a time. The flag is cleared in the dismiss listener.
        if (pickershown) {
            return;
        }
        //reset entries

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
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.product_pick, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        productTitleTextView = (TextView) popupView.findViewById(R.id.product_name);
        productTitleTextView.setText(oeDataRow.getString("name") + " (" + oeDataRow.getString("default_code") + ")");
        totalTextView = (TextView) popupView.findViewById(R.id.product_price);
        product_discount = (TextView) popupView.findViewById(R.id.product_discount);
        unitpriceTextView = (EditText) popupView.findViewById(R.id.unit_price);

        unit_price_dicount = (ImageView) popupView.findViewById(R.id.edit_unit_price);
        qtypicker = (EditText) popupView.findViewById(R.id.quantity_picker);
        increaseQuantity = (ImageButton) popupView.findViewById(R.id.increase_quantiy_button);
        totalPriceLayout = (LinearLayout) popupView.findViewById(R.id.totalPriceLayout);
        decreaseQuantity = (ImageButton) popupView.findViewById(R.id.decrease_quantity_button);
        final CircularImageView product_image = (CircularImageView) popupView.findViewById(R.id.productimage);
        spn_scheme = (Spinner) popupView.findViewById(R.id.spn_scheme);
        layoutScheme = (LinearLayout) popupView.findViewById(R.id.layoutScheme);
        TextView product_pricelist = popupView.findViewById(R.id.product_pricelist);
        TextView lmax_value = popupView.findViewById(R.id.lmaxValue);
        TextView lmin_value = popupView.findViewById(R.id.lminValue);
        TextView mbq_value = popupView.findViewById(R.id.mbqValue);
        TextView umin_value = popupView.findViewById(R.id.uminValue);
        TextView umax_value = popupView.findViewById(R.id.umaxValue);
        LinearLayout mbqGraphLayout = popupView.findViewById(R.id.mbqGraphLayout);
        TextView product_mrp = (TextView) popupView.findViewById(R.id.product_mrp);
        TextView product_margin = (TextView) popupView.findViewById(R.id.product_margin);
        sampleParentText = popupView.findViewById(R.id.sampleParentText);
        LinearLayout uom_lyt = popupView.findViewById(R.id.uom_lyt);

        // Pricelist name, PTR and margin are shown only when a named pricelist row is set and the
        // product row carries the field.
        if (pricelist_row != null && pricelist_row.hasField("name")) {
            if (oeDataRow.hasField("pricelist_name")) {
                product_pricelist.setVisibility(View.VISIBLE);
                product_pricelist.setText(oeDataRow.getString("pricelist_name"));
            }
            if (oeDataRow.hasField("old_lst_price")) {
                product_mrp.setVisibility(View.VISIBLE);
                product_mrp.setText("PTR : " + MathHelper.round(oeDataRow.getDouble("old_lst_price"), 2));
            }
            if (oeDataRow.hasField("percent_price")) {
                product_margin.setVisibility(View.VISIBLE);
                product_margin.setText("Margin : " + MathHelper.round(oeDataRow.getDouble("percent_price"), 2) + "%");
            }
        }

        // When the row has no image, the product is loaded from the server by id. It is then read
        // back from the local table, and the image is kept on the row so the next open skips the
        // download.
        if (oeDataRow.hasField("image")) {
            Bitmap product_bm = Base64Helper.getBitmapImage(getContext(), oeDataRow.getString("image"));
            if (product_bm != null) {
                product_image.setImageBitmap(product_bm);
            }
        } else {
            //download product image and update view
            BaseFragment.PerformBackGroundTask(getContext(), "Downloading image...", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ODomain domain = new ODomain();
                    domain.add("id", "=", oeDataRow.getInt("id"));
                    db(mContext).getOEInstance().LazyLoadFromServer(domain, null);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ProductsDB productsDB = new ProductsDB(getActivity());
                    OEDataRow response = productsDB.select(oeDataRow.getInt("id"));
                    Bitmap product_bm = Base64Helper.getBitmapImage(getContext(), response.getString("image"));
                    if (product_bm != null) {
                        product_image.setImageBitmap(product_bm);
                        //keep the downloaded image in the product row
                        oeDataRow.put("image", response.getString("image"));
                    }
                    return null;
                }
            });
        }

        layout_price = (LinearLayout) popupView.findViewById(R.id.product_price_layout);
        layout_sample_parent = (LinearLayout) popupView.findViewById(R.id.sample_parent_layout);
        layoutReplace = (LinearLayout) popupView.findViewById(R.id.layoutReplace);
        LinearLayout order_modes = (LinearLayout) popupView.findViewById(R.id.order_mode_selector);
        LinearLayout oderOptions = (LinearLayout) popupView.findViewById(R.id.saleOptions);
        mode_normal = (TextView) popupView.findViewById(R.id.order_mode_normal);
        mode_return = (TextView) popupView.findViewById(R.id.order_mode_return);
        mode_sample = (TextView) popupView.findViewById(R.id.order_mode_sample);
        mode_damaged = (TextView) popupView.findViewById(R.id.order_mode_damaged);

        qtypicker.setText("1");
        //Check for the Extra Margin Percentage
        if (oeDataRow.hasField("extra_margin") && oeDataRow.getDouble("extra_margin") > 0) {
            // The product's extra margin is a percent taken off the list price. For example, a
            // list price of 200 with extra_margin 10 gives a final unit price of 180.
            finalUnitPrice = (oeDataRow.getFloat("lst_price") -
                    (oeDataRow.getFloat("lst_price") * oeDataRow.getFloat("extra_margin") / 100));
        } else {
            finalUnitPrice = oeDataRow.getFloat("lst_price");
        }

        // The min, max and suggested quantity graph appears only for rows that have a "sugg"
        // field.
        if (oeDataRow.hasField("sugg")){
            mbqGraphLayout.setVisibility(View.VISIBLE);
            lmax_value.setText(oeDataRow.getString("lmax"));
            lmin_value.setText(oeDataRow.getString("lmin"));
            mbq_value.setText(oeDataRow.getString("sugg"));
            umax_value.setText(oeDataRow.getString("umax"));
            umin_value.setText(oeDataRow.getString("umin"));
        }else{
            mbqGraphLayout.setVisibility(View.GONE);
        }

        unit_price = oeDataRow.getFloat("lst_price");
        totalPriceLayout.setVisibility(View.VISIBLE);
        ProductUomDB productUomDB = new ProductUomDB(getActivity());
        // Prices are expressed in last_changed_uom_id. The unit listener converts from it and then
        // moves it to the new unit.
        current_selected_uom_id = Integer.parseInt(oeDataRow.getM2ORecord("uom_id").getValue());
        last_changed_uom_id = current_selected_uom_id;

        List<OEDataRow> uom_data = productUomDB.select("id = ? AND active = 'true' ",
                new String[]{"" + current_selected_uom_id});
        // Without the unit row, neither the category filter nor price conversion can work, so the
        // popup is not shown.
        if (uom_data.size() == 0) {
            aLog.error("Missing UOM Master for UOM : " + current_selected_uom_id);
            BaseFragment.ShowAlertDialog(context, "Oops...", "Missing UOM Data, kindly perform a master sync . . .");
            return;
        }
        product_uom_row = uom_data.get(0);

        // The product's own unit is excluded from the query and appended last below. This keeps it
        // from being listed twice and lets the last position select it.
        String filterItem = "category_id = ? and active = 'true' and hide_in_sales <> 'true' and id not in (" + (current_selected_uom_id) + ")";
        String[] filterValue = {product_uom_row.getM2ORecord("category_id").getID() + ""};

        // set spinner items
        uom_spinner = (Spinner) popupView.findViewById(R.id.product_uom_spn);
        ProductUomDB uomDB = new ProductUomDB(context);
        spinnerRows = uomDB.SelectSpinnerData("id", "name", filterItem, filterValue, null);
        ArrayAdapter<SpinnerObject> arrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, spinnerRows);
        spinnerRows.add(new SpinnerObject(current_selected_uom_id, uom_data.get(0).getString("name")));
        uom_spinner.setAdapter(arrayAdapter);
        // The last row is the product's default unit, so the popup opens on it.
        uom_spinner.setSelection(spinnerRows.size() - 1);


        if (oeDataRow.hasField("extra_margin")) {
            product_discount.setText(oeDataRow.getDouble("extra_margin")+"%");
        }
        else{product_discount.setText("0%");
        }
        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(MathHelper.roundUP(qtypicker.getText().toString()) * finalUnitPrice, 2));
        }
        else {
            Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
        }

        // The "code" tag is set around every setText made by code on the unit price field, and
        // cleared straight after. The price watcher treats only a null tag as a user edit.
        unitpriceTextView.setTag("code");
        unitpriceTextView.setText(""+MathHelper.round(unit_price,2));
        unitpriceTextView.setTag(null);

        // fill scheme spinner here
        layoutScheme.setVisibility(View.GONE);
        has_scheme = false;

        if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())) {
            // pull the schemes for the product
            List<OEDataRow> spin_rows = new ArrayList<>();
            // Row 0 is a placeholder with id 0, meaning no scheme. The scheme area is shown only
            // when at least one real scheme was added after it.
            OEDataRow item = new OEDataRow();
            item.put("id", 0);
            item.put("title", " No Scheme selected");
            item.put("details", " Click to select");
            spin_rows.add(item);
            try {
                SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
                List<OEDataRow> schemes = saleSchemeDB.FetchSchemes(oeDataRow.getInt("id"), "S", "qps", territory_id, false);
                for (OEDataRow row : schemes) {
                    List<?> details = SaleSchemeDB.GenerateSchemeDetails(row);
                    OEDataRow spinItem = new OEDataRow();
                    spinItem.put("id", row.getInt("id"));
                    spinItem.put("title", details.get(0));
                    spinItem.put("details", (String) details.get(1) + " " + (String) details.get(2));
                    spin_rows.add(spinItem);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (spin_rows.size() > 1) {
                has_scheme = true;
                layoutScheme.setVisibility(View.VISIBLE);
                OEDataRowSpinnerAdapter schemeAdapter = new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, spin_rows);
                spn_scheme.setAdapter(schemeAdapter);
                spn_scheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (spn_scheme.getSelectedItem() != null) {
                            scheme_id = ((OEDataRow) spn_scheme.getSelectedItem()).getInt("id");
                        }else scheme_id = 0;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }else{
                has_scheme = false;
            }
        }

        try {
            unit_price_dicount.setVisibility(View.GONE);
            if (ModulesConfig.IsInstalled("feature_priceedit", getActivity())) {
                priceedit_enabled = true;
                unitpriceTextView.setEnabled(true);
            }
            else {
                unitpriceTextView.setEnabled(false);
                priceedit_enabled = false;
            }
            PricelistItemDB pricelistItemDB = new PricelistItemDB(mContext);
            List<OEDataRow> pricelist_item = pricelistItemDB.selectRaw("pricelist_id=" + pricelist_id + " AND product_id = " + oeDataRow.getInt("id"));
            if (pricelist_item.size() > 0 ) {
                minValue = maxValue = 0.0;
                if (pricelist_item.get(0).getDouble("price_min_margin") > 0)
                    minValue = pricelist_item.get(0).getDouble("price_min_margin");

                if (pricelist_item.get(0).getDouble("price_max_margin") > 0)
                    maxValue = pricelist_item.get(0).getDouble("price_max_margin");

                // The discount button uses the pricelist's min and max margins only when both are
                // positive. Otherwise it falls back to a 0 to 100 range, but only if price
                // discounts are enabled.
                if (minValue > 0 && maxValue > 0) {
                    unit_price_dicount.setVisibility(View.VISIBLE);
                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            ShowPriceDiscountPopup(minValue, maxValue, oeDataRow);
                        }
                    });
                }
                else if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                    unit_price_dicount.setVisibility(View.VISIBLE);
                    unit_price_dicount.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            ShowPriceDiscountPopup(0.0, 100.0, oeDataRow);
                        }
                    });
                }
            } else if (ModulesConfig.IsInstalled("feature_allow_price_discount", getActivity())) {
                unit_price_dicount.setVisibility(View.VISIBLE);
                unit_price_dicount.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        ShowPriceDiscountPopup(0.0, 100.0, oeDataRow);
                    }
                });
            }
            // A quick cart hides the normal mode and the unit selector.
            if (feature_quickcart) {
                /*-------------Sale Option---------------*/
                mode_normal.setVisibility(View.GONE);
                uom_lyt.setVisibility(View.GONE);
            } else {
                mode_normal.setVisibility(View.VISIBLE);
                totalPriceLayout.setVisibility(View.VISIBLE);
                defaultSet = true;
            }

            // secondaryChanges records whether any mode besides normal was offered. A quick cart
            // with none of them hides the mode selector.
            boolean secondaryChanges = false;
            //Sample mode
            if (ModulesConfig.IsInstalled("feature_sample", getActivity())) {
                secondaryChanges = true;
                //SAMPLE IS AVAILABLE
                mode_sample.setVisibility(View.VISIBLE);
                // defaultSet is true once normal mode is shown. While it is false, the first
                // available mode among sample, return and damaged is preselected; in a quick cart
                // it is also clicked.
                if (!defaultSet) {
                    if (oeDataRow.getInt("sample_val") > 0) {
                        qtypicker.setText(oeDataRow.getString("sample_val"));
                    }
                    totalPriceLayout.setVisibility(View.GONE);
                    if (feature_quickcart) {
                        performSampleClick(popupView);
                    }
                }
                if (feature_sample_parent_link) {
                    ModifiedSearchableSpinner sample_parent_spinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.sample_parent_spinner);
                    List<OEDataRow> cartItems = cart.cartItemList;
                    if (cartItems.size() > 0) {
                        List<SpinnerObject> focSpinnerRows = new ArrayList<>();
                        for (OEDataRow row : cartItems) {
                            // Only non-sample cart lines with a nonzero quantity can be the parent
                            // of a sample.
                            if (!row.getString("type").equalsIgnoreCase("sample") &&
                                    row.getInt("product_uom_qty") != 0)
                                focSpinnerRows.add(new SpinnerObject(row.getInt("product_id"),
                                        row.getString("name") + "(" + row.getString("default_code") + ")"));
                        }
                        ArrayAdapter<SpinnerObject> focSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                                R.layout.spinner_item_newui,
                                focSpinnerRows);
                        sample_parent_spinner.setAdapter(focSpinnerAdapter);
                        sample_parent_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                SpinnerObject selectedProductId = (SpinnerObject) parent.getSelectedItem();
                                foc_product_id =
                                        (int) selectedProductId.getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    } else {
                        // With an empty cart there is nothing to link a sample to, so sample mode
                        // is withdrawn.
                        mode_sample.setVisibility(View.GONE);
                        defaultSet = false;
                    }
                }

            } else {
                mode_sample.setVisibility(View.GONE);
                defaultSet = false;
            }
            boolean show_damage = false;
            boolean show_return = false;
            // When retailer sale options are installed, they replace the global return and damaged
            // feature flags. The modes are offered only if exactly one retailer config row exists.
            if (ModulesConfig.IsInstalled("feature_retailer_sale_options", mContext)) {
                if (retailerConfig.size() == 1) {
                    String allowed_options = retailerConfig.get(0).getString("allowed_actions");
                    if (allowed_options != null && allowed_options.length() > 0) {
                        if (allowed_options.contains("return")) {
                            secondaryChanges = true;
                            show_return = true;
                            mode_return.setVisibility(View.VISIBLE);
                            if (!defaultSet) {
                                if (oeDataRow.getInt("return_val") > 0) {
                                    qtypicker.setText("" + oeDataRow.getInt("return_val"));
                                }
                                if (feature_quickcart)
                                    performReturnClick();
                                defaultSet = true;
                            }
                        } else {
                            mode_return.setVisibility(View.GONE);
                        }
                        if (allowed_options.contains("replace")) {
                            secondaryChanges = true;
                            show_damage = true;
                            mode_damaged.setVisibility(View.VISIBLE);
                            if (!defaultSet) {
                                totalPriceLayout.setVisibility(View.GONE);
                                if (feature_quickcart)
                                    performDamageClick(popupView);
                                defaultSet = false;
                            }
                        } else {
                            mode_damaged.setVisibility(View.GONE);
                        }
                    } else {
                        mode_return.setVisibility(View.GONE);
                        mode_damaged.setVisibility(View.GONE);
                    }
                } else {
                    mode_return.setVisibility(View.GONE);
                    mode_damaged.setVisibility(View.GONE);
                }
            } else {
                //Product Return
                if (ModulesConfig.IsInstalled("feature_productreturn", getActivity())) {
                    secondaryChanges = true;
                    show_return = true;
                    mode_return.setVisibility(View.VISIBLE);
                    if (!defaultSet) {
                        if (oeDataRow.getInt("return_val") > 0) {
                            qtypicker.setText("" + oeDataRow.getInt("return_val"));
                        }
                        if (feature_quickcart)
                            performReturnClick();
                        defaultSet = true;
                    }
                } else {
                    mode_return.setVisibility(View.GONE);
                    defaultSet = false;
                }

                //Product Replacement
                if (ModulesConfig.IsInstalled("feature_product_damaged", getActivity())) {
                    secondaryChanges = true;
                    show_damage = true;
                    mode_damaged.setVisibility(View.VISIBLE);
                    if (!defaultSet) {
                        if (feature_quickcart)
                            performDamageClick(popupView);
                        defaultSet = false;
                    }
                } else {
                    mode_damaged.setVisibility(View.GONE);
                    defaultSet = false;
                }
            }

            // In a quick cart with no mode other than normal, the selector is hidden.
            if (feature_quickcart && show_return == false && secondaryChanges == false && show_damage == false) {

                order_modes.setVisibility(View.INVISIBLE);
                oderOptions.setVisibility(View.GONE);
            }

            //Edit mode selection
            if (order_edit_mode) {
                // An empty, "none", "null" or "sale" order type counts as a sale. Any other type
                // locks the popup to its own single mode.
                if (cart.order_type.equalsIgnoreCase("")
                        || cart.order_type.equalsIgnoreCase("none")
                        || cart.order_type.equalsIgnoreCase("null")
                        || cart.order_type.equalsIgnoreCase("sale")) {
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
                        //trigger return mode
                        performReturnClick();
                    }
                    if (cart.order_type.equalsIgnoreCase("sample")) {
                        mode_sample.setVisibility(View.VISIBLE);
                    }
                }
            }

            unitpriceTextView.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    // a null tag means the price was changed by the user, not by code
                    if (unitpriceTextView.getTag() == null) {
                        unitPriceChanged = true;
                        // An empty or unparsable price becomes 0. For a product with a list price,
                        // the done button then refuses a normal line.
                        Float lst_price = 0.0f;
                        try {
                            if (!unitpriceTextView.getText().toString().equalsIgnoreCase(""))
                                lst_price = Float.parseFloat(unitpriceTextView.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        unit_price = lst_price;
                        //fall back to the product's extra margin when no discount is set
                        if (discount == 0 && oeDataRow.hasField("extra_margin")){
                            discount = oeDataRow.getFloat("extra_margin");
                        }
                        // The final price applies the discount percent to the typed price. For
                        // example, 150 with a 10 percent discount gives 135.
                        finalUnitPrice = unit_price * (1 - (discount / 100));
                    }
                    if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                        try {
                            int quantity = Integer.parseInt(qtypicker.getText().toString());
                            Float price = finalUnitPrice * quantity;
                            totalTextView.setText(MainActivity.currency_symbol + " " +
                                    MathHelper.round((price), 2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            qtypicker.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        if (!s.toString().equalsIgnoreCase("")) {
                            totalTextView.setText(MainActivity.currency_symbol + "" + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,int before, int count) {
                }
            });

            mode_normal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    type = "normal";
                    //in case if scheme is configured show the scheme
                    if (has_scheme){
                        scheme_id = 0;
                        spn_scheme.setSelection(0);
                        layoutScheme.setVisibility(View.VISIBLE);
                    }else layoutScheme.setVisibility(View.GONE);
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
                    //reset UOM value
                    for (SpinnerObject object : spinnerRows) {
                        if (object.getId().equals(current_selected_uom_id)) {
                            uom_spinner.setSelection(spinnerRows.indexOf(object));
                            break;
                        }
                    }
                }
            });
            mode_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A return count already stored on the row is prefilled as the quantity.
                    if (oeDataRow.getInt("return_val") > 0) {
                        qtypicker.setText("" + oeDataRow.getInt("return_val"));
                    }
                    performReturnClick();
                    totalPriceLayout.setVisibility(View.VISIBLE);
                }
            });



            mode_damaged.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        totalPriceLayout.setVisibility(View.GONE);
                        performDamageClick(popupView);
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
                        // A sample count already stored on the row is prefilled as the quantity.
                        if (oeDataRow.getInt("sample_val") > 0) {
                            qtypicker.setText("" + oeDataRow.getString("sample_val"));
                        }
                        performSampleClick(popupView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while setting up the modes hides the mode selector. The popup still
            // opens with the default normal type.
            aLog.error(e.getMessage());
            e.printStackTrace();
            order_modes.setVisibility(View.INVISIBLE);
        }

        increaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer input = 0;
                try {
                    input = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {

                }

                // The plus button stops at 9999. The stock check runs on the increased quantity
                // before it is shown.
                if (input < 9999) {
                    //check stock availability
                    input = input + 1;
                    String checkStock = PerformStockCheck(type, input, oeDataRow, current_selected_uom_id);
                    if (!checkStock.isEmpty()) {
                        BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", checkStock);
                        return;
                    } else {
                        qtypicker.setText("" + String.valueOf(input));
                    }
                    String amt = String.valueOf(MathHelper.roundFloat((input) * finalUnitPrice));
                    try {
                        totalTextView.setText(MainActivity.currency_symbol + "" + amt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        decreaseQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minus button never goes below 1. Unparsable text throws before setText, so
                // the field is left unchanged.
                Integer input = 1;
                try {
                    input = Integer.parseInt("" + qtypicker.getText().toString());
                    if (input > 1) {
                        input = input - 1;
                    }
                    qtypicker.setText("" + String.valueOf(input));
                    String amt = String.valueOf(MathHelper.roundFloat((input) * finalUnitPrice));
                    totalTextView.setText(MainActivity.currency_symbol + "" + amt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        uom_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    SpinnerObject selectedProducts = (SpinnerObject) parent.getSelectedItem();
                    current_selected_uom_id = (int)selectedProducts.getId();
                    // Conversion runs only when the unit really changes. The selection event fired
                    // when the adapter is first set carries the product's own unit, which equals
                    // last_changed_uom_id, so the starting prices are left untouched.
                    if (last_changed_uom_id != current_selected_uom_id) {
                        old_unit_price = unit_price;
                        // A zero unit price is not converted. In that case last_changed_uom_id
                        // also stays at the old unit.
                        if (unit_price != 0) {
                            ProductUomDB productUomDB = new ProductUomDB(getActivity());
                            OEDataRow temp = productUomDB.select(current_selected_uom_id);
                            OEDataRow oldd = productUomDB.select(last_changed_uom_id);
                            float p_new = 0.0f;
                            if (unitPriceChanged == true) {
                                // Prices are converted through factor_inv: the price is divided by
                                // the old unit's factor and multiplied by the new unit's factor.
                                // For example, a price of 10 at factor_inv 1 becomes 120 for a
                                // unit with factor_inv 12.
                                p_new = Float.parseFloat("" + old_unit_price) / oldd.getFloat("factor_inv");
                            } else {
                                p_new = unit_price / oldd.getFloat("factor_inv");
                            }
                            // The discounted final price is converted the same way as the list
                            // price, so the line total stays consistent with the newly selected
                            // unit.
                            Float calculated_discount_price = finalUnitPrice / oldd.getFloat("factor_inv");
                            unit_price = p_new * temp.getFloat("factor_inv");
                            finalUnitPrice = calculated_discount_price * temp.getFloat("factor_inv");
                            // The per-unit discount amount applies only to the unit it was set
                            // for, so it is dropped on a unit change.
                            unit_discount_value = 0;
                            // The "code" tag marks this setText as a change made by code. The
                            // price watcher therefore leaves unitPriceChanged and the discount
                            // alone, and does not recompute the final price from the converted
                            // text. The tag must be cleared right after, or later user edits would
                            // be ignored.
                            unitpriceTextView.setTag("code");
                            unitpriceTextView.setText(MathHelper.round(unit_price, 2).toString());
                            unitpriceTextView.setTag(null);
                            uom_spinner.setId(current_selected_uom_id);
                            last_changed_uom_id = current_selected_uom_id;
                            totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        Button done = (Button) popupView.findViewById(R.id.okNumButton);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer input = 0;
                try {
                    input = Integer.parseInt("" + qtypicker.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a product with a nonzero list price in normal mode needs a positive price.
                // Zero-priced products and the non-sale modes may be added at 0.
                if (oeDataRow.getFloat("lst_price") != 0 && type.equalsIgnoreCase("normal") && unit_price <= 0) {
                    Toast.makeText(getActivity(), "Invalid price selected !!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An unparsable quantity leaves input at 0 and ends here with the empty-quantity
                // message.
                if (input > 0) {
                    try {
                        //check stock availability
                        String checkStock = PerformStockCheck(type, input, oeDataRow, current_selected_uom_id);
                        if (!checkStock.isEmpty()) {
                            BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", checkStock);
                            return;
                        }
                        //custom replacement check here
                        else if (type.equalsIgnoreCase("damaged") &&
                                ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {
                            // A custom replacement needs both the replacement product and a reason
                            // before anything is added.
                            if (foc_product_id == 0) {
                                Toast.makeText(context, "Kindly Select the Replacement Product", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (replacement_reason_id == 0) {
                                Toast.makeText(context, "Kindly Select the Replacement Reason", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            AddItemtoCart(type, oeDataRow, unit_price,
                                    current_selected_uom_id, input, (float) 0,
                                    0, 0, foc_product_id, replacement_reason_id,
                                    oeDataRow.getString("default_uom_name"), 0);
                            popupWindow.dismiss();
                        } else if (scheme_id != 0 && type.equalsIgnoreCase("normal")) {
                            //perform scheme qualification here as per the type
                            //check for the min-qty and the scheme-type for the entry here
                            try {
                                // Each scheme may back only one line in the cart.
                                if (cart.CheckSchemeUsed(scheme_id)) {
                                    Toast.makeText(getActivity(), "This scheme is already in use", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                OEDataRow selected_scheme = new SaleSchemeDB(context).select(scheme_id);
                                if (selected_scheme != null) {
                                    // The quantity threshold is defined in the scheme's own unit,
                                    // so any other selected unit is refused rather than converted.
                                    if (selected_scheme.hasField("qps_uom_id") && selected_scheme.getM2ORecord("qps_uom_id").getID() != current_selected_uom_id) {
                                        Toast.makeText(getActivity(), "Unit of Measure mismatch", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // A scheme quantity of zero or less is rejected here. This
                                    // check must come before the reward-set division below, which
                                    // would otherwise divide by zero.
                                    if (selected_scheme.hasField("qps_uom_qty") && selected_scheme.getInt("qps_uom_qty") <= 0) {
                                        Toast.makeText(getActivity(), "QPS scheme qty config error, Contact support team.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (input < selected_scheme.getInt("qps_uom_qty")) {
                                        Toast.makeText(getActivity(), "Kindly check the scheme criteria !!!", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    //check scheme reward type
                                    if (selected_scheme.hasField("reward_type") && selected_scheme.getString("reward_type").equalsIgnoreCase("product")) {
                                        //scheme reward is product and should be present to perform this operation
                                        if (selected_scheme.hasField("promo_uom_id") && selected_scheme.hasField("promo_uom_qty") && selected_scheme.hasField("promo_product_id")) {
                                            String error="";
                                            try {
                                                TerritoryProductDB territoryProductDB = new TerritoryProductDB(context);
                                                List<OEDataRow> rows = territoryProductDB.selectRaw("product_id = "+selected_scheme.getM2ORecord("promo_product_id").getID() +
                                                        " and territory_id = "+territory_id +
                                                        " and distributor_id = "+distributor_id);
                                                // The reward product must be mapped to this
                                                // territory and distributor. If the lookup itself
                                                // fails, a config error is reported instead.
                                                if (rows.size()<1){
                                                    error = "Scheme reward product not available in seller territory!!";
                                                }
                                            } catch (Exception e) {
                                                error = "Invalid scheme reward product config for Scheme!!";
                                            }
                                            if (!error.equalsIgnoreCase("")){
                                                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            //complex case here for foc reward item
                                            OEDataRow selected_product = new ProductsDB(context).select(selected_scheme.getM2ORecord("promo_product_id").getID());
                                            if (selected_product!=null ) {
                                                // reward quantity from the completed qps sets
                                                int rewardSets = (input/selected_scheme.getInt("qps_uom_qty"));
                                                int promo_uom = selected_scheme.getM2ORecord("promo_uom_id").getID();
                                                int qty_to_add = rewardSets * selected_scheme.getInt("promo_uom_qty");
                                                // The reward is added as a "sample" line in the
                                                // promo unit. It carries the scheme id and this
                                                // product's id as its link.
                                                AddItemtoCart("sample", selected_product, unit_price, promo_uom,
                                                        qty_to_add, (float)0,
                                                        scheme_id, 0,
                                                        oeDataRow.getInt("id"), 0,
                                                        oeDataRow.getString("default_uom_name"),0);
                                                popupWindow.dismiss();
                                            } else {
                                                Toast.makeText(context, "Invalid scheme reward product config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        } else {
                                            Toast.makeText(context, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                    } else if (selected_scheme.hasField("reward_type") &&
                                            selected_scheme.getString("reward_type").equalsIgnoreCase("discount")) {
                                        //scheme reward is discount based
                                        if (selected_scheme.hasField("margin")) {
                                            // A percentage reward is taken on the whole line. For
                                            // example, a unit price of 50, quantity 10 and margin
                                            // 5 give 25 off.
                                            float discount_calc = (unit_price * input * selected_scheme.getFloat("margin") / 100);
                                            AddItemtoCart(type, oeDataRow, unit_price,
                                                    current_selected_uom_id, input, 0f,
                                                    scheme_id, 0,
                                                    0, 0,
                                                    oeDataRow.getString("default_uom_name"), discount_calc);
                                            popupWindow.dismiss();
                                        } else {
                                            Toast.makeText(context, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } else if (selected_scheme.hasField("reward_type") &&
                                            selected_scheme.getString("reward_type").equalsIgnoreCase("amount")) {
                                        //scheme reward is amount based
                                        if (selected_scheme.hasField("reward_amount")) {
                                            // An amount reward is a fixed value and does not scale
                                            // with the quantity ordered.
                                            float discount_calc = selected_scheme.getFloat("reward_amount");
                                            AddItemtoCart(type, oeDataRow, unit_price,
                                                    current_selected_uom_id, input, 0f,
                                                    scheme_id, 0,
                                                    0, 0,
                                                    oeDataRow.getString("default_uom_name"), discount_calc);
                                            popupWindow.dismiss();
                                        } else {
                                            Toast.makeText(context, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } else {
                                        Toast.makeText(context, "Invalid scheme reward config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } else {
                                    Toast.makeText(context, "Invalid scheme config, Contact support team !!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "Scheme config error, Contact support team !!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            // The per-unit discount amount is added back onto the unit price
                            // passed to the cart, together with discount_percent.
                            AddItemtoCart(type, oeDataRow, (unit_price+unit_discount_value),
                                    current_selected_uom_id, input, discount_percent,
                                    0, 0,
                                    foc_product_id, 0,
                                    oeDataRow.getString("default_uom_name"), 0 );
                            // The sale count is stored on the product row only when the line uses
                            // the product's default unit, since a count in another unit would not
                            // match.
                            if (type.equalsIgnoreCase("normal") && current_selected_uom_id
                                    == Integer.parseInt(oeDataRow.getM2ORecord("uom_id").getValue())) {
                                oeDataRow.put("sale_val", input);
                            }
                            if (type.equalsIgnoreCase("return")) {
                                oeDataRow.put("return_val", input);
                            } else if (type.equalsIgnoreCase("sample")) {
                                oeDataRow.put("sample_val", input);
                            } else if (type.equalsIgnoreCase("damaged")) {
                                oeDataRow.put("replace_val", input);
                            }
                            popupWindow.dismiss();
                        }
                        // The list is redrawn so the counts just stored on the row become visible.
                        if (IsSearchVisible() != View.GONE && mSearcListView != null) {
                            mSearcListView.invalidateViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Quantity Cannot Be Empty", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
        Button cancel = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // The scheme area is hidden on every open, even when schemes exist. It reappears only when
        // the normal mode is tapped.
        layoutScheme.setVisibility(View.GONE);
        // When only returns are allowed, this runs after all mode setup so that return mode
        // overrides any preselected mode.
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

        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                // Clearing the flag on dismiss lets the next product open a popup.
                pickershown = false;
                RefreshPageData();
            }
        });

        // The main frame's foreground is dimmed while the popup is open. The dismiss listener
        // clears the dim again.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220); // dim

        // Hiding the keyboard and showing the popup are posted to the drawer layout's queue, so
        // they run after the current UI work finishes.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mView.getWindowToken(), 0);
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });

    }

    /**
     * Shows a full-screen popup for entering the retailer's current stock of one product. A null
     * row shows an alert and returns before anything is inflated.
     */
    public void ShowRetailerStockPickerPopup(final Context context, final OEDataRow row) throws Exception {
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }

        final ProductUomDB productUomDB = new ProductUomDB(getActivity());
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.distributor_stock_picker, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView productname = (TextView) popupView.findViewById(R.id.productname);
        final TextView quantity = (TextView) popupView.findViewById(R.id.quantity);
        final TextView Texts = (TextView) popupView.findViewById(R.id.productUom_textview);
        TextView currentstock = (TextView) popupView.findViewById(R.id.current_stock);

        productname.setText(row.getString("name") + " (" + row.getString("default_code") + ")");
        currentstock.setText(MathHelper.roundFloat(row.getFloat("stock_qty")).toString());

        Spinner UomSpinner = (Spinner) popupView.findViewById(R.id.product_uom_spn);

        final OEDataRow uom_data;

        // Stock is always entered in the product's default UOM
        UomSpinner.setVisibility(View.GONE);
        // Stock is always recorded in the product's own uom_id, so the saved uom_id and the
        // displayed UOM name come from the same record.
        uom_data = productUomDB.select(row.getM2ORecord("uom_id").getID());
        Texts.setText(uom_data.getString("name"));
        Texts.setVisibility(View.VISIBLE);


        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty or non-numeric quantity throws here. Any failure in this block, not
                    // only parsing, ends in the "Enter valid quantity" toast, and the popup stays
                    // open.
                    double qty = Double.valueOf(quantity.getText().toString());
                    OEValues values = new OEValues();
                    values.put("retailer_id", retailer_id);
                    values.put("product_id", row.getInt("id"));
                    values.put("quantity", qty);
                    values.put("stock_date", OEDate.getDate());
                    values.put("uom_id", row.getM2ORecord("uom_id").getID());

                    // The stock record is linked to a beat order activity only when a matching row
                    // with an id exists. Otherwise it is saved without activity_id.
                    OEDataRow main_activity = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext, retailer_id, beatplanid, beatscheduleid, false, unscheduled_visit));
                    if (main_activity != null && main_activity.hasField("id")) {
                        values.put("activity_id", main_activity.getInt("id"));
                    }

                    // The record is saved locally before any upload, so the entered stock is kept
                    // even if the sync below fails.
                    new RetailerProductStockDB(getActivity()).create(values);

                    // The in-memory row is updated directly so the list can show the new stock,
                    // UOM and date without re-reading the database.
                    row.put("stock_qty", qty);
                    row.put("stock_uom", uom_data.getString("name"));
                    row.put("stock_date", values.getString("stock_date"));
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                    // The upload runs in the background after the popup is gone. Any server error
                    // is rethrown as LogHandledExecption with a user-facing message. The second
                    // callable refreshes the page data.
                    BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Retailer Product Stock", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                RetailerProductStockService.uploadRetailerStockS(getActivity());
                            } catch (Exception excep) {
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
                } catch (Exception exc) {
                    Toast.makeText(getActivity(), "Enter valid quantity", Toast.LENGTH_LONG).show();
                }
            }
        });
        Button cancelButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        // The main frame is dimmed to alpha 220 while the popup is up. Every dismissal path must
        // set it back to 0.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // Showing the popup is deferred through the drawer layout's message queue instead of being
        // done inline.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Because the popup is focusable, it can also be dismissed without either button; this
        // listener clears the dimming in that case too.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }

    /**
     * Runs only when the suggestion feature flag is on. It sets qty_recommended to this partner's
     * average ordered quantity in this beat plan, converted with the UOM factor_inv. For example,
     * lines of 2 and 4 with factor_inv 12 give (24 + 48) / 2 = 36. Errors are only printed.
     */
    private void updateProductSuggestion(Context mContext, int partnerid, int beatid) {
        try {
            if (feature_product_suggestion) {
                new ProductsDB(mContext).ExecuteQuery("UPDATE  product_product  SET qty_recommended = " +
                        "(select avg(cast(sol.product_uom_qty as integer) * pu.factor_inv)  as quantity   from sale_order so   left join sale_order_line sol on sol.order_id = so.id left join product_uom pu on pu.id = sol.product_uom    where so.partner_id = " + partnerid + "  and so.beat_plan_id = " + beatid + " and product_product.id = sol.product_id   )  " +
                        " where exists (select (cast(avg(sol.product_uom_qty) as integer) * pu.factor_inv) " +
                        "as quantity   from sale_order so   left join sale_order_line sol on sol.order_id = so.id " +
                        "left join product_uom pu on pu.id = sol.product_uom where so.partner_id = " + partnerid + "   " +
                        "and so.beat_plan_id = " + beatid + " and product_product.id = sol.product_id  )");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * min and max are discount percentages, not prices. old_unit_price is the base that every
     * discount here is applied to.
     */
    private void ShowPriceDiscountPopup(double min, double max, OEDataRow row) throws Exception {
        final double min_value = min, max_value = max;
        updatePrice = false;
        View discountUnitPriceBox = null;
        final PopupWindow box;
        LayoutInflater inflaters = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        discountUnitPriceBox = inflaters.inflate(R.layout.popup_price_discount, null);
        // After an earlier update the base becomes the stored unit_price. Otherwise it is
        // lst_price, scaled to the selected UOM when that differs from the product's own. For
        // example, lst_price 10 with factor_inv 12 gives 120.
        if (unitPriceChanged) {
            old_unit_price = unit_price;
        } else {
            if (row.getM2ORecord("uom_id").getID() != current_selected_uom_id) {
                old_unit_price = new ProductUomDB(mContext).select(current_selected_uom_id).getDouble("factor_inv") * row.getDouble("lst_price");//Giving Price according to latest selected UOM if there are any,else giving normal price
            } else {
                old_unit_price = row.getDouble("lst_price");
            }
        }

        box = new PopupWindow(discountUnitPriceBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final EditText discount_text = (EditText) discountUnitPriceBox.findViewById(R.id.unit_price_discount);
        final EditText price_text = (EditText) discountUnitPriceBox.findViewById(R.id.unit_price);
        TextView minValueText = (TextView) discountUnitPriceBox.findViewById(R.id.minValue);
        TextView maxValueText = (TextView) discountUnitPriceBox.findViewById(R.id.maxValue);
        final TextView minPercentText = (TextView) discountUnitPriceBox.findViewById(R.id.minPercent);
        final TextView maxPercentText = (TextView) discountUnitPriceBox.findViewById(R.id.maxPercent);
        final PopupWindow discount_popupWindow = box;

        maxPercentText.setText("Max : " + max_value + " %");
        minPercentText.setText("Min : " + min_value + " %");
        // The "Max" price is the price at the largest discount. For example, base 120 with max 20
        // % shows 96.
        maxValueText.setText("Max : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - max_value) / 100))));
        // On first open with a positive minimum, the field is prefilled with extra_margin if
        // positive, or else with the minimum. updatePrice is set true so Update works without
        // typing.
        if ((discount_percent == 0) && (min_value > 0)) {

            updatePrice = true;
            if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                double extraMargin = row.getDouble("extra_margin");
                discount_text.setText(String.valueOf(extraMargin));
                price_text.setText("" + MathHelper.roundFloat((float) (old_unit_price * ((100 - extraMargin) / 100))));
                minValueText.setText("Min : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - min_value) / 100))));
            } else {
                discount_text.setText(String.valueOf(min_value));
                price_text.setText("" + MathHelper.roundFloat((float) (old_unit_price * ((100 - min_value) / 100))));
                minValueText.setText("Min : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - min_value) / 100))));
            }
        } else if (discount_percent > 0) {
            updatePrice = true;
            discount_text.setText(String.valueOf(discount_percent));
            price_text.setText("" + MathHelper.roundFloat((float) (old_unit_price * ((100 - discount_percent) / 100))));
            minValueText.setText("Min : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - discount_percent) / 100))));
        } else if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
            double extraMargin = row.getDouble("extra_margin");
            discount_text.setText(String.valueOf(extraMargin));
            price_text.setText("" + MathHelper.roundFloat((float) (old_unit_price * ((100 - extraMargin) / 100))));
            minValueText.setText("Min : " + MathHelper.roundFloat((float) (old_unit_price * ((100 - min_value) / 100))));
        } else {
            discount_text.setText(discount_percent + "");
            price_text.setText("" + MathHelper.roundFloat((float) old_unit_price));
            minValueText.setText("Min : " + MathHelper.roundFloat((float) old_unit_price));
        }
        // The price cannot be typed; it only follows from the discount field.
        price_text.setEnabled(false);
        discount_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // An empty, out-of-range or unparseable discount resets the shown price to the
                    // base and blocks Update. Both bounds are inclusive. For example, base 120
                    // with 10 entered shows 108.
                    if (!editable.toString().equalsIgnoreCase("")) {
                        Float entered_text = Float.parseFloat(editable.toString());
                        if (entered_text >= min_value && entered_text <= max_value) {
                            price_text.setText("" + MathHelper.roundFloat(((100 - entered_text) / 100) * (float) old_unit_price));
                            updatePrice = true;
                        } else {
                            updatePrice = false;
                            price_text.setText("" + MathHelper.roundFloat((float) old_unit_price));
                        }
                    } else {
                        updatePrice = false;
                        price_text.setText("" + MathHelper.roundFloat((float) old_unit_price));
                    }
                } catch (Exception e) {
                    updatePrice = false;
                    e.printStackTrace();
                    Toast.makeText(mContext, "Kindly enter valid discount", Toast.LENGTH_SHORT).show();
                }
            }
        });

        /**
         * Update unit price functionality
         */
        Button btn_update = (Button) discountUnitPriceBox.findViewById(R.id.btn_update);
        btn_update.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                try {
                    if (updatePrice) {
                        // Both fields are read back as shown, so the saved price is the rounded
                        // figure the user saw.
                        finalUnitPrice = Float.parseFloat(price_text.getText().toString());
                        discount_percent = Float.parseFloat(discount_text.getText().toString());
                        product_discount.setText(MathHelper.roundConfig(discount_percent + "") + "%");
                        unit_discount_value = (float) (old_unit_price - unit_price);
                        if (!qtypicker.getText().toString().equalsIgnoreCase("")) {
                            try {
                                unitpriceTextView.setTag("code");
                                unitpriceTextView.setTag(null);
                                // The quantity is parsed as an integer. A decimal or invalid
                                // quantity throws here, is printed, and leaves the total unchanged
                                // while the price update still goes through. For example, 3 × 108
                                // gives 324.00.
                                totalTextView.setText(MainActivity.currency_symbol + " " + MathHelper.round(Integer.parseInt(qtypicker.getText().toString()) * finalUnitPrice, 2));
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                        // From now on the next popup uses unit_price as its base instead of
                        // lst_price.
                        unitPriceChanged = true;
                        discount_popupWindow.dismiss();
                    } else {
                        // updatePrice is false after any invalid or empty discount, so only the
                        // range hint is shown.
                        Toast.makeText(mContext, "Minimum Discount is " + min_value + " Maximum Discount is " + max_value, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Kindly enter valid price", Toast.LENGTH_SHORT).show();
                }
            }
        });

        /**
         * Cancel update unit price functionality
         */

        Button btn_cancel = (Button) discountUnitPriceBox.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                discount_popupWindow.dismiss();
            }
        });

        discount_popupWindow.setFocusable(true);
        discount_popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * Returns only the cart rows whose type is "normal", in any letter case. Rows without a type
     * are skipped. On an exception, the rows collected so far are returned.
     */
    private List<OEDataRow> GetParentProducts() {
        List<OEDataRow> productList = new ArrayList<>();
        try {
            for (OEDataRow row : cart.cartItemList) {
                if (row.hasField("type") && row.getString("type").equalsIgnoreCase("normal"))
                    productList.add(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return productList;
    }

    /**
     * Toggles is_secondary_favorite after a confirmation dialog. The row and the icon change only
     * after the database write succeeds.
     */
    private void addToFavorite(OEDataRow row, ImageView fav_icon) {

        if (row.getBoolean("is_secondary_favorite")) {
            BaseFragment.ShowAlertDialog(getActivity(), "Remove from Favorites!!", "Are you sure remove this product from favorites?", "Remove",
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                OEValues values = new OEValues();
                                values.put("is_secondary_favorite", false);
                                // Removal updates the first favorite record for this product. If
                                // none exists, get(0) throws, the error is printed and nothing
                                // changes.
                                List<OEDataRow> cust_records = productsFavoriteDB.selectRaw("product_id=" + row.getInt("id"));
                                productsFavoriteDB.update(values, cust_records.get(0).getInt("id").intValue(), null);
                                fav_icon.setImageResource(R.drawable.ic_001_heart_outline);
                                row.put("is_secondary_favorite", false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The dialog closes whether or not the write succeeded.
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }, "Cancel", null);
        } else {
            BaseFragment.ShowAlertDialog(getActivity(), "Add to Favorites!!", "Are you sure add this product to favorites?", "Add",
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                OEValues values = new OEValues();
                                values.put("is_secondary_favorite", true);

                                List<OEDataRow> cust_records = productsFavoriteDB.selectRaw("product_id=" + row.getInt("id"));

                                // With no record yet, one is created with only the secondary flag
                                // set. An existing record gets only its secondary flag changed, so
                                // the primary and tertiary flags are kept.
                                if (cust_records.size() == 0) {
                                    OEValues values_save = new OEValues();
                                    values_save.put("product_id", row.getInt("id"));
                                    values_save.put("is_primary_favorite", false);
                                    values_save.put("is_secondary_favorite", true);
                                    values_save.put("is_tertiary_favorite", false);
                                    productsFavoriteDB.create(values_save);
                                } else {
                                    productsFavoriteDB.update(values, cust_records.get(0).getInt("id").intValue(), null);
                                }
                                row.put("is_secondary_favorite", true);
                                fav_icon.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }, "Cancel", null);
        }
    }

    /**
     * Only one catalog popup may be open at a time. popupShown is cleared again only in the
     * dismiss listener.
     */
    public void showCatalogPopup(Bundle arguments) {
        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;

        cart = ComboCartObject.getInstance();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        // The popup's own view, kept in a local: the fragment's mView stays its root view.
        View mView = inflater.inflate(R.layout.catalog_popup, null);
        // create the popup window

        catalogPopUpWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        mPager = mView.findViewById(R.id.pager);
        catalogPopUpWindow.setOutsideTouchable(true);
        catalogPopUpWindow.setFocusable(true);

        productDesc = mView.findViewById(R.id.productDesc);
        productName = mView.findViewById(R.id.productName);
        productCode = mView.findViewById(R.id.productCode);
        productPrice = mView.findViewById(R.id.productPrice);
        productUnit = mView.findViewById(R.id.productUnit);

        next = mView.findViewById(R.id.next);
        dismiss = mView.findViewById(R.id.dismiss);
        addToCart = mView.findViewById(R.id.addTocart);
        emptyView = mView.findViewById(R.id.emptyView);

        // dataCall changes the visibility of next and dismiss, so both must be looked up before
        // this call.
        dataCall(arguments, mContext);

        indicator = (CircleIndicator) mView.findViewById(R.id.indicator);

        catalogPopUpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                // This is cleared first so a new popup can be opened even if the action below
                // throws.
                popupShown = false;
                catalogPopUpWindow.dismiss();
                // The action runs at most once per assignment. It is reset to null whether or not
                // it throws.
                if (onDismissAction != null) {
                    try {
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onDismissAction = null;
                }
            }
        });

        addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {

                    OEDataRow product_row = new OEDataRow();

                    // This scans every row, so the last match wins. If no id matches, an empty
                    // OEDataRow is passed to the picker.
                    for (OEDataRow row : mOriginalDataList) {

                        if (row.getInt("id") == catalogeShowingProductID) {


                            product_row = row;

                        }


                    }


                    ShowItemPickerPopup(mContext, product_row);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                catalogPopUpWindow.dismiss();
            }
        });

        final AppScope app = new AppScope(mContext);
        final MainActivity main = app.main();

        // Posting waits until the drawer layout's message queue runs, so the popup is shown
        // against a view that is attached to a window.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                catalogPopUpWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });


    }

    /**
     * This needs "product_id" in the arguments. Without it, only a toast appears and the popup
     * still opens with no content.
     */
    public void dataCall(Bundle arguments, Context context) {


        try {


            if (arguments != null && arguments.containsKey("product_id")) {

                renderView(arguments.getInt("product_id"), arguments.getString("mrp"));

                next.setVisibility(View.GONE);

                dismiss.setVisibility(View.VISIBLE);

            } else {

                Toast.makeText(mContext, "Unable Fetch Catelog for template", Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The first callable pulls the active catalog entries for the product from the server. The
     * second reads the local tables and fills the views. The price shown is the mrp argument as
     * passed, not a value from the product row.
     */
    public void renderView(int productid, final String mrp) {

        catalogeShowingProductID = productid;

        dismissCheck = false;

        // This is a final copy so the anonymous Callables can capture it.
        final int productID = productid;


        BaseFragment.PerformAsyncTask(mContext, "Syncing Catelog . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {

                ODomain domain = new ODomain();
                domain.add("product_id", "=", productID);
                domain.add("active", "=", true);

                new ProductCatelogDB(mContext).getOEInstance().PullFromServer(domain);

                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                catelogList = new ProductCatelogDB(mContext).selectRaw("product_id = " + productID);

                OEDataRow row = new ProductsDB(mContext).select(productID);


                productName.setText(row.getString("name"));
                productPrice.setText(MainActivity.currency_symbol + " " + mrp);
                productUnit.setText("/" + row.getM2ORecord("uom_id").browse().getString("name"));
                productCode.setText(row.getString("default_code"));
                if (row.hasField("description")) {
                    productDesc.loadData(row.getString("description"), "text/html; charset=UTF-8", null);
                }


                // With no catalog rows, the placeholder image replaces the pager and indicator.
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
                    // The adapter is set first so the indicator can build one dot per page, for
                    // example 3 dots for 3 catalog rows.
                    indicator.setViewPager(mPager);

                    NUM_PAGES = catelogList.size();

                    indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            currentPage = position;
                        }
                    });
                }

                return null;
            }
        });


    }

    /**
     * This switches to damaged mode. The scheme is dropped and the quantity resets to 1. The
     * replacement layouts are hidden and shown again only when custom replacement is enabled.
     */
    private void performDamageClick(View view) throws Exception {
        type = "damaged";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        qtypicker.setText("1");

        if (ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {
            final ModifiedSearchableSpinner spinner = (ModifiedSearchableSpinner) view.findViewById(R.id.sample_parent_spinner);
            if (mOriginalDataList.size() > 0) {


                // Entry id 0 with a blank label stands for "no replacement product". The list
                // offers every product in mOriginalDataList.
                List<SpinnerObject> spinnerRows = new ArrayList<>();
                spinnerRows.add(new SpinnerObject(0, ""));
                for (OEDataRow e : mOriginalDataList) {

                    spinnerRows.add(new SpinnerObject(e.getInt("id").intValue(), e.getString("name") + "(" + e.getString("default_code") + ")"));
                }

                ArrayAdapter<SpinnerObject> dataAdapter;
                dataAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spinnerRows);
                spinner.setAdapter(dataAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerObject object = (SpinnerObject) parent.getSelectedItem();
                        foc_product_id = (Integer) object.getId();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            }
        }

        // Every mode handler gives the chosen mode a green background, #fafafa text and bold type.
        // The other modes get white, #4BBC73 and normal type. When a mode is added, keep all three
        // handlers in step.
        mode_damaged.setBackgroundResource(R.color.android_green);
        mode_damaged.setTextColor(Color.parseColor("#fafafa"));
        mode_damaged.setTypeface(null, Typeface.BOLD); // e.g. bold

        totalTextView.setTextColor(Color.parseColor("#EC5465"));

        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL); // e.g. normal
        mode_return.setTypeface(null, Typeface.NORMAL); // e.g. normal

        sampleParentText.setText("Replacement Product");
        mode_sample.setTypeface(null, Typeface.NORMAL); // e.g. normal
        layout_price.setVisibility(View.GONE);
        layout_sample_parent.setVisibility(View.GONE);
        layoutReplace.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_allow_custom_replacement", getActivity())) {
            final Spinner spinner = (Spinner) view.findViewById(R.id.spn_reason);


            List spinnerRows = new ArrayList<>();
            spinnerRows.add(new SpinnerObject(0, ""));

            // If the lookup throws, the reason spinner keeps only the blank id 0 entry.
            try {


                String[] names = new String[]{"Product Replacement"};


                spinnerRows.addAll(new BeatActivityTypeDB(getActivity()).SelectSpinnerData("id", "name", "action_type = ?", names, null));

            } catch (Exception e) {
                e.printStackTrace();

            }


            ArrayAdapter<SpinnerObject> dataAdapter;
            dataAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spinnerRows);
            spinner.setAdapter(dataAdapter);

            // preselect the first reason
            spinner.setSelection(0);


            layout_sample_parent.setVisibility(View.VISIBLE);
            layoutReplace.setVisibility(View.VISIBLE);
            // This looks for the reference unit in the same category as product_uom_row, so
            // product_uom_row must be set before this mode is picked. If no such unit exists, it
            // falls back to the current unit.
            List<OEDataRow> search_uom_records = new ProductUomDB(mContext).selectRaw("hide_in_sales = 'false' and category_id = " + this.product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'" + "and active = 'true'");
            int selected_uom;
            if (search_uom_records.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
                selected_uom = current_selected_uom_id;


            } else {
                selected_uom = search_uom_records.get(0).getInt("id");
            }

            // this.spinnerRows is the field holding the unit-of-measure rows, not the local reason
            // list declared above. The local list only fills the reason spinner.
            if (this.spinnerRows != null) {
                for (SpinnerObject selected_repo : this.spinnerRows) {
                    // selected_uom autoboxes to Integer, so this only matches when getId() holds
                    // an Integer of the same value.
                    if (selected_repo.getId().equals(selected_uom)) {
                        uom_spinner.setSelection(this.spinnerRows.indexOf(selected_repo));
                        break;
                    }
                }
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SpinnerObject object = (SpinnerObject) parent.getSelectedItem();

                    replacement_reason_id = (Integer) object.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        }
    }

    /**
     * This switches to sample mode. defaultSet stays true only if parent products exist, or if the
     * parent link feature is off.
     */
    private void performSampleClick(View view) throws Exception {
        type = "sample";


        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        defaultSet = true;


        if (ModulesConfig.IsInstalled("feature_sample_parent_link", getActivity())) {

            final ModifiedSearchableSpinner spinner = (ModifiedSearchableSpinner) view.findViewById(R.id.sample_parent_spinner);
            List<OEDataRow> addedProducts = GetParentProducts();
            if (addedProducts.size() > 0) {
                List<SpinnerObject> spinnerRows = new ArrayList<>();
                for (OEDataRow e : addedProducts) {

                    // Only non-sample lines with a non-zero quantity can be parents. The spinner
                    // stores the line's product_id, not the line id.
                    if (!e.getString("type").equalsIgnoreCase("sample") && e.getInt("product_uom_qty").intValue() != 0) {
                        spinnerRows.add(new SpinnerObject(e.getInt("product_id").intValue(), e.getString("name") + "(" + e.getString("default_code") + ")"));


                    }
                }

                // If every line is filtered out, the adapter is empty and nothing selected here
                // sets foc_product_id.
                ArrayAdapter<SpinnerObject> dataAdapter;
                dataAdapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, spinnerRows);
                spinner.setAdapter(dataAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerObject object = (SpinnerObject) parent.getSelectedItem();
                        foc_product_id = (Integer) object.getId();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {

                // With no products to act as parent, the sample mode button is hidden. The rest of
                // this method still applies sample styling.
                mode_sample.setVisibility(View.GONE);

                defaultSet = false;
            }


        }
        totalTextView.setTextColor(Color.parseColor("#EC5465"));


        mode_sample.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_return.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#4BBC73"));
        mode_sample.setTextColor(Color.parseColor("#fafafa"));
        mode_normal.setTypeface(null, Typeface.NORMAL); // e.g. normal
        mode_return.setTypeface(null, Typeface.NORMAL); // e.g. normal
        mode_sample.setTypeface(null, Typeface.BOLD); // e.g. bold

        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL); // e.g. normal
        layoutReplace.setVisibility(View.GONE);

        sampleParentText.setText("Sample Parent");
        layout_price.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_sample_parent_link", getActivity())) {
            layout_sample_parent.setVisibility(View.VISIBLE);

            List<OEDataRow> search_uom_records = new ProductUomDB(mContext).selectRaw("hide_in_sales = 'false' and category_id = " + this.product_uom_row.getM2ORecord("category_id").getID() + " and uom_type='reference'" + "and active = 'true'");
            int selected_uom;
            if (search_uom_records.size() < 1) {
                aLog.error("No reference unit of measure specified for uom_id : " + current_selected_uom_id);
                selected_uom = current_selected_uom_id;

            } else {
                selected_uom = search_uom_records.get(0).getInt("id");
            }

            // spinnerRows here is the unit-of-measure field, because the local parent list is out
            // of scope after its block. There is no null check on this path, so the field must
            // already be set.
            for (SpinnerObject selected_repo : spinnerRows) {
                if (selected_repo.getId().equals(selected_uom)) {
                    uom_spinner.setSelection(spinnerRows.indexOf(selected_repo));
                    break;
                }
            }
        }


    }

    /**
     * Return mode shows the price layout and no spinners. foc_product_id and replacement_reason_id
     * keep whatever an earlier mode set.
     */
    private void performReturnClick() {
        type = "return";
        scheme_id = 0;
        layoutScheme.setVisibility(View.GONE);
        totalTextView.setTextColor(Color.parseColor("#EC5465"));


        mode_return.setBackgroundResource(R.color.android_green);
        mode_normal.setBackgroundResource(R.color.white);
        mode_sample.setBackgroundResource(R.color.white);
        mode_normal.setTextColor(Color.parseColor("#4BBC73"));
        mode_return.setTextColor(Color.parseColor("#fafafa"));
        mode_sample.setTextColor(Color.parseColor("#4BBC73"));
        mode_normal.setTypeface(null, Typeface.NORMAL); // e.g. normal
        mode_return.setTypeface(null, Typeface.BOLD); // e.g. bold
        mode_sample.setTypeface(null, Typeface.NORMAL); // e.g. normal

        mode_damaged.setBackgroundResource(R.color.white);
        mode_damaged.setTextColor(Color.parseColor("#4BBC73"));
        mode_damaged.setTypeface(null, Typeface.NORMAL); // e.g. normal
        sampleParentText.setText("Return Item");

        layout_price.setVisibility(View.VISIBLE);
        layout_sample_parent.setVisibility(View.GONE);
        layoutReplace.setVisibility(View.GONE);
    }

    /**
     * This builds the group list in display order: the cart group, then All, then each optional
     * group that is not null, then one group per product category.
     */
    @Override
    public void setupDataHashMap() throws Exception {

        mOriginalDataHashMap = new ArrayList<OEGroup>();

        if (addedToCart != null)
            mOriginalDataHashMap.add(addedToCart);

        mOriginalDataHashMap.add(AllGroup);

        if (smartcart != null)
            mOriginalDataHashMap.add(smartcart);


        if (comboProducts != null)
            mOriginalDataHashMap.add(comboProducts);

        if (recommendedProds != null)
            mOriginalDataHashMap.add(recommendedProds);

        if (favouriteProds != null)
            mOriginalDataHashMap.add(favouriteProds);

        if (customProds != null)
            mOriginalDataHashMap.add(customProds);

        List<OEDataRow> categories;
        categories = new ArrayList<OEDataRow>();

        // product_ids is placed into the IN list as given, so it must be a comma-separated list of
        // ids. GROUP BY yields one row per category, ordered by the category sequence. Because of
        // the left join, products with no category give a row with a null category.
        String query = "  select pc.name,pc.id,pc.sequence from product_product pp " +
                "        left join product_category pc on pc.id = pp.categ_id " +
                "        where pp.id in ( " + product_ids + ")" +
                "         group by pc.id ORDER by pc.sequence ";
        Cursor cursor = db(getActivity()).RawQuery(query);
        if (cursor.moveToFirst()) {
            do {
                OEDataRow cat = new OEDataRow();
                cat.put("name", cursor.getString(0));
                cat.put("id", cursor.getInt(1));
                cat.put("sequence", cursor.getInt(2));
                categories.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // groupVariants chooses which map supplies the category groups. Categories with no entry
        // in that map are skipped.
        for (OEDataRow prod_group : categories) {
            if (groupVariants) {
                if (variantCategoryGroups.containsKey(prod_group.getString("id")))
                    mOriginalDataHashMap.add(variantCategoryGroups.get(prod_group.getString("id")));
            } else {
                if (groups.containsKey(prod_group.getString("id")))
                    mOriginalDataHashMap.add(groups.get(prod_group.getString("id")));
            }
        }
    }

    // Priority products that are not yet in the cart
    private ArrayList<OEDataRow> CheckMSSShown() {

        ArrayList<OEDataRow> products = new ArrayList<>();
        for(OEDataRow od : mOriginalDataList){
            if(od.hasField("priority") && od.getInt("priority") > 0){
                boolean isFound = false;
                for(OEDataRow quickCartItem : cart.cartItemList){
                    // Uses equals on the boxed ids, so equal ids match even when they are two
                    // different Integer objects outside the small-value cache.
                    if(quickCartItem.getInt("product_id").equals(od.getInt("id"))){
                        isFound = true;
                        break;
                    }
                }
                if(!isFound){
                    products.add(od);
                }
            }
        }
        return products;
    }

    /**
     * Keeps the text visible but stops focus and the soft keyboard in both key and touch mode, and
     * hides the cursor. The view stays enabled, so click listeners still fire.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setCursorVisible(false);
        editText.setFocusableInTouchMode(false);
    }

    // Territory products carrying any scheme that are not yet in the cart
    private ArrayList<OEDataRow> SchemeCheck() {

        ArrayList<OEDataRow> products = new ArrayList<>();
        for (OEDataRow od : cart.territoryProductList) {
            // A product qualifies if any one of these four scheme flags is above zero. A missing
            // field counts as no scheme.
            if ((od.hasField("product_scheme") && od.getInt("product_scheme") > 0) ||
                    (od.hasField("category_scheme") && od.getInt("category_scheme") > 0) ||
                    (od.hasField("template_scheme") && od.getInt("template_scheme") > 0) ||
                    (od.hasField("brand_scheme") && od.getInt("brand_scheme") > 0)) {
                boolean isFound = false;
                for (OEDataRow quickCartItem : cart.cartItemList) {
                    if (quickCartItem.getInt("product_id").equals(od.getInt("id"))) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    products.add(od);
                }
            }
        }
        return products;
    }

    // Recommended templates that are not yet in the cart
    private ArrayList<OEDataRow> RecommendedProductCheck() {

        ArrayList<OEDataRow> products = new ArrayList<>();
        for (OEDataRow od : prodRecommendationTemplates) {

            // Rows with no recType, or an empty one, are never offered.
            if ((od.hasField("recType") && !od.getString("recType").equalsIgnoreCase(""))) {
                boolean isFound = false;
                for (OEDataRow quickCartItem : cart.cartItemList) {
                    // Compares the cart item's template id with the row's product_tmpl_id. Any
                    // variant of that template already in the cart therefore hides the whole
                    // template.
                    if (quickCartItem.getInt("prod_template_id").equals(od.getM2ORecord("product_tmpl_id").getID())) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    products.add(od);
                }
            }
        }
        return products;
    }

    /**
     * The argument is a product row carrying the scheme flags and ids. For each flag set to 1 or
     * more, it collects (schemeID, criteriaType, criteriaID) entries from schemesAvailable, then
     * resolves each one through SaleSchemeDB into a clickable line.
     */
    private void showSchemeDetailsPopup(OEDataRow scheme) {

        LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.scheme_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout itemsContainer = popupView.findViewById(R.id.itemsView);

        ImageView btnDismiss = (ImageView) popupView.findViewById(R.id.closePopUp);
        btnDismiss.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Undoes the dimming applied before the popup is shown.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // The view was just inflated, so this only guarantees the list starts empty.
        itemsContainer.removeAllViews();
        List<OEDataRow> temp = new ArrayList<>();
        // The blocks run one after another, so one product can list schemes from several criteria.
        // The popup order is category, product, brand, template, attribute.
        if (scheme.getInt("category_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("category") &&
                        row.hasField("criteria_category_id") &&
                        scheme.getM2ORecord("categ_id").getID() == row.getInt("criteria_category_id")) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", row.getInt("scheme_id"));
                    mtp.put("criteriaType", "category");
                    mtp.put("criteriaID", scheme.getM2ORecord("categ_id").getID());
                    temp.add(mtp);
                }
            }
        }
        if (scheme.getInt("product_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("product") &&
                        row.hasField("criteria_product_id") &&
                        scheme.getInt("id").equals(row.getInt("criteria_product_id"))) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", row.getInt("scheme_id"));
                    mtp.put("criteriaType", "product");
                    mtp.put("criteriaID", scheme.getInt("id"));
                    temp.add(mtp);
                }
            }
        }
        if (scheme.getInt("brand_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("brand") &&
                        row.hasField("criteria_brand_id") &&
                        scheme.getM2ORecord("brand_id").getID() == row.getInt("criteria_brand_id")) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", row.getInt("scheme_id"));
                    mtp.put("criteriaType", "brand");
                    mtp.put("criteriaID", scheme.getM2ORecord("brand_id").getID());
                    temp.add(mtp);
                }
            }
        }
        if (scheme.getInt("template_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("template") &&
                        row.hasField("criteria_template_id") &&
                        scheme.getM2ORecord("product_tmpl_id").getID() == row.getInt("criteria_template_id")) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", row.getInt("scheme_id"));
                    mtp.put("criteriaType", "template");
                    mtp.put("criteriaID", scheme.getM2ORecord("product_tmpl_id").getID());
                    temp.add(mtp);
                }
            }
        }
        // Attribute rows are not matched on any id. Each attribute row in schemesAvailable adds an
        // entry with this product's attr_scheme_id and criteriaID 0.
        if (scheme.getInt("attr_scheme") >= 1) {
            for (OEDataRow row : schemesAvailable) {
                if (row.hasField("criteria_type") &&
                        row.getString("criteria_type").equalsIgnoreCase("attribute")) {
                    OEDataRow mtp = new OEDataRow();
                    mtp.put("schemeID", scheme.getInt("attr_scheme_id"));
                    mtp.put("criteriaType", "attribute");
                    mtp.put("criteriaID", 0);
                    temp.add(mtp);
                }
            }
        }
        for (final OEDataRow item : temp) {
            TextView schemeItem = new TextView(mContext);
            TableRow.LayoutParams itemParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            itemParam.setMargins(20, 20, 20, 20);
            schemeItem.setPadding(10, 16, 10, 32);
            schemeItem.setLayoutParams(itemParam);
            try {
                // Entries with a missing or zero schemeID are skipped. An exception while loading
                // or formatting one entry is logged and drops only that entry. The rest still
                // appear.
                if (item.hasField("schemeID") && item.getInt("schemeID") > 0) {
                    final OEDataRow schemeRow = new SaleSchemeDB(mContext).select(item.getInt("schemeID"));
                    // The stored name is shown only when the row has one and the
                    // feature_show_scheme_name module is installed. Otherwise the text is
                    // generated from the scheme row, the criteria type and id, and the "popup"
                    // mode.
                    schemeItem.setText((schemeRow.hasField("name")) && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext)
                            ? schemeRow.getString("name")
                            : SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, item.getString("criteriaType"),
                            item.getInt("criteriaID"), "popup"));
                    schemeItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Opens the scheme's description in a web view popup. Any failure
                                // there is logged and the popup stays open.
                                showWebViewPopup(mContext, schemeRow.getString("description"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    itemsContainer.addView(schemeItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A focusable PopupWindow receives key events, so the back key can dismiss it.
        popupWindow.setFocusable(true);
        // Dims the main frame to 220 of 255 behind the popup. Every dismiss path resets it to 0.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown only after the drawer layout can supply a window token.
        // showAtLocation fails on a view that is not yet attached.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Set after the post, but the posted show runs later on the main thread, so the listener
        // is in place before any dismiss. A close-button dismiss resets the alpha twice, which has
        // no further effect.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {

    }

    /**
     * Holds the views for every item layout: scheme card, quick cart, normal cart and variant
     * header. All binding is done by CreateRecyclerListItemView.
     */
    public class CartViewHolder extends AdapterItemHolder {
        String variant_image;
        LinearLayout productCard, schemeRowParent, actionsLayout, variantHeaderParent,
                quick_cart_parent, normalCartParent, suggestedLayout,
                supplierStockLayout, outOfStockLayout, retailerStock, rewardLayout, stockLayout, returnLayout, saleLayout, sampleLayout, replaceLayout, variantChildRV;
        TextView schemeProductCardName, schemeDetails, comboValue, template_name, template_price, template_uom, recommendedProduct,
                template_code, quickProductCode, quickProductName, search_count, supStockText, supplierStock, retailerStockValue, suggestedSale, suggestedLabel, schemeName, creditDaysQuickCart, creditDaysNormalCart, mbqWarningText, achievedValue, achievedText, targetValue, targetText;
        ImageView decSchemeQty, incSchemeQty, editUserCombo, addToFavoritesNormal, addToFavoritesQuick, quickPriority, removeUserCombo, normal_cart_image, variant_cart_image;
        EditText schemeValue, stockValue, rewardValue, saleValue, sampleValue, returnValue, replaceValue;
        TextWatcher schemeWatcher;
        Button stockUpdate;
        RelativeLayout product_add_btn_layout;
        ProgressBar acheivedProgress;

        // Normal item view
        TextView beforeDiscountPrice, productPrice, mrpPrice, normalMrpPrice, normalProductPrice, normalBeforeDiscountPrice, normalRecommendedProduct, normalProductName, normalSupplierStock, normalSupStockText, normalReturnValue, normalReplaceValue, normalSampleValue, normalUOM;
        EditText normalSaleValue;
        LinearLayout normalSupplierStockLayout, normalOutOfStockLayout;
        ImageView normalPriority, increaseQty, decreaseQty;

        TextView add_variant;
        TextView normalSuggValue, normalSchemeName;
        TextView normalAchievedValue, normalAchievedText, normalTargetValue, normalTargetText;
        ProgressBar normalAcheivedProgress;
        TextView normalMBQWarningText;

        public CartViewHolder(View v) {
            super(v);
            productCard = v.findViewById(R.id.productCard);
            schemeRowParent = v.findViewById(R.id.schemeRowParent);
            schemeProductCardName = v.findViewById(R.id.schemeProductCardName);
            schemeDetails = v.findViewById(R.id.schemeDetails);
            decSchemeQty = v.findViewById(R.id.decSchemeQty);
            incSchemeQty = v.findViewById(R.id.incSchemeQty);
            schemeValue = v.findViewById(R.id.schemeValue);
            comboValue = v.findViewById(R.id.comboValue);
            actionsLayout = v.findViewById(R.id.actionsLayout);
            editUserCombo = v.findViewById(R.id.editUserCombo);
            removeUserCombo = v.findViewById(R.id.removeUserCombo);
            variantHeaderParent = v.findViewById(R.id.variantHeaderParent);
            quick_cart_parent = v.findViewById(R.id.quick_cart_parent);
            normalCartParent = v.findViewById(R.id.normalCartParent);
            template_name = v.findViewById(R.id.template_name);
            template_price = v.findViewById(R.id.template_price);
            template_uom = v.findViewById(R.id.template_uom);
            template_code = v.findViewById(R.id.template_code);
            variantChildRV = v.findViewById(R.id.variantChildRV);
            quickProductCode = v.findViewById(R.id.quickProductCode);
            quickProductName = v.findViewById(R.id.quickProductName);
            quickPriority = v.findViewById(R.id.quickPriority);
            addToFavoritesQuick = v.findViewById(R.id.add_to_favorite_quick);
            addToFavoritesNormal = v.findViewById(R.id.add_to_favorite_normal);
            supplierStock = v.findViewById(R.id.supplierStock);
            supStockText = v.findViewById(R.id.supStockText);
            supplierStockLayout = v.findViewById(R.id.supplierStockLayout);
            outOfStockLayout = v.findViewById(R.id.outOfStockLayout);
            mrpPrice = v.findViewById(R.id.quickcrt_mrp);
            beforeDiscountPrice = v.findViewById(R.id.beforeDiscountPrice);
            productPrice = v.findViewById(R.id.productPrice);
            retailerStock = v.findViewById(R.id.retailerStock);
            retailerStockValue = v.findViewById(R.id.retailerStockValue);
            suggestedSale = v.findViewById(R.id.suggestedSale);
            suggestedLabel = v.findViewById(R.id.suggestedLabel);
            suggestedLayout = v.findViewById(R.id.suggestedLayout);
            mbqWarningText = v.findViewById(R.id.mbqWarningText);
            achievedValue = v.findViewById(R.id.achievedValue);
            achievedText = v.findViewById(R.id.achievedText);
            targetValue = v.findViewById(R.id.targetValue);
            targetText = v.findViewById(R.id.targetText);
            acheivedProgress = v.findViewById(R.id.acheivedProgress);
            add_variant = v.findViewById(R.id.add_variant);
            product_add_btn_layout = v.findViewById(R.id.product_add_btn_layout);
            schemeName = v.findViewById(R.id.schemeName);
            creditDaysQuickCart = v.findViewById(R.id.creditDaysQuickCart);
            creditDaysNormalCart = v.findViewById(R.id.creditDaysNormalCart);
            rewardLayout = v.findViewById(R.id.rewardLayout);
            stockLayout = v.findViewById(R.id.stockLayout);
            returnLayout = v.findViewById(R.id.returnLayout);
            saleLayout = v.findViewById(R.id.saleLayout);
            sampleLayout = v.findViewById(R.id.sampleLayout);
            replaceLayout = v.findViewById(R.id.replaceLayout);
            // The replace row starts hidden on every new holder, whatever the layout declares.
            replaceLayout.setVisibility(View.GONE);
            normal_cart_image = v.findViewById(R.id.normal_cart_image);
            variant_cart_image = v.findViewById(R.id.variant_cart_image);
            stockValue = v.findViewById(R.id.stockValue);
            rewardValue = v.findViewById(R.id.rewardValue);
            saleValue = v.findViewById(R.id.saleValue);
            sampleValue = v.findViewById(R.id.sampleValue);
            returnValue = v.findViewById(R.id.returnValue);
            replaceValue = v.findViewById(R.id.replaceValue);

            normalRecommendedProduct = v.findViewById(R.id.normalRecommendedProduct);
            normalProductName = v.findViewById(R.id.normalProductName);
            recommendedProduct = v.findViewById(R.id.recommendedProduct);
            normalPriority = v.findViewById(R.id.normalPriority);
            search_count = v.findViewById(R.id.search_count);
            normalSupplierStock = v.findViewById(R.id.normalSupplierStock);
            normalSupStockText = v.findViewById(R.id.normalSupStockText);
            normalSupplierStockLayout = v.findViewById(R.id.normalSupplierStockLayout);
            normalOutOfStockLayout = v.findViewById(R.id.normalOutOfStockLayout);
            normalMrpPrice = v.findViewById(R.id.normalcrt_mrp);
            normalBeforeDiscountPrice = v.findViewById(R.id.normalBeforeDiscountPrice);
            normalProductPrice = v.findViewById(R.id.normalProductPrice);
            normalSchemeName = v.findViewById(R.id.normalSchemeName);
            normalSaleValue = v.findViewById(R.id.normalSaleValue);
            normalReturnValue = v.findViewById(R.id.normalReturnValue);
            normalReplaceValue = v.findViewById(R.id.normalReplaceValue);
            normalSampleValue = v.findViewById(R.id.normalSampleValue);
            increaseQty = v.findViewById(R.id.increaseQty);
            decreaseQty = v.findViewById(R.id.decreaseQty);

            normalSuggValue = v.findViewById(R.id.normalSuggValue);
            normalUOM = v.findViewById(R.id.normalUOM);
            normalAchievedValue = v.findViewById(R.id.normalAchievedValue);
            normalAchievedText = v.findViewById(R.id.normalAchievedText);
            normalTargetValue = v.findViewById(R.id.normalTargetValue);
            normalTargetText = v.findViewById(R.id.normalTargetText);
            normalAcheivedProgress = v.findViewById(R.id.normalAcheivedProgress);
            normalMBQWarningText = v.findViewById(R.id.normalMBQWarningText);

            stockUpdate = v.findViewById(R.id.updateStock);
        }

        @Override
        public void bindViewHolder(OEDataRow oeDataRow) {
            CreateRecyclerListItemView(this, oeDataRow, false);
        }
    }

    private void updateVariantsCount() {
    }

    /**
     * Shows variant rows grouped under attribute headers. isMSSPopUp switches to the
     * combo_cart_product_list_item layout and a different holder.
     */
    public class VariantsProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<OEDataRow> variantProducts;
        private int rowLayout;
        private Context mContext;
        private boolean visible = true;
        private boolean body_visibility = true;
        private boolean ivVisible;
        String templateName;
        SharedPreferences mPref;
        boolean isMSSPopUp = false;



        public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
            LinearLayout normalCartParent, saleLayout, stockParentLayout;
            TextView normalProductName, normalRecommendedProduct, groupName, prodPrice,beforeDiscountPrice, normalSuggValue,
                    normalMBQWarningText, supplierStock, retailerStock;
            RelativeLayout groupNameHeader;
            EditText normalSaleValue, quickStockValue;
            ImageView increaseQty, decreaseQty, availableSchemes;
            View divider;
            Button updateStock;
            public VHItem(View v)
            {
                super(v);

                normalCartParent = (LinearLayout) v.findViewById(R.id.normalCartParent);
                saleLayout = (LinearLayout) v.findViewById(R.id.saleLayout);
                normalProductName = (TextView) v.findViewById(R.id.normalProductName);
                normalRecommendedProduct = (TextView) v.findViewById(R.id.normalRecommendedProduct);
                groupNameHeader = (RelativeLayout)v.findViewById(R.id.groupNameHeader);
                normalSaleValue = (EditText) v.findViewById(R.id.normalSaleValue);
                quickStockValue = (EditText) v.findViewById(R.id.quickStockValue);
                increaseQty = (ImageView) v.findViewById(R.id.increaseQty);
                decreaseQty = (ImageView) v.findViewById(R.id.decreaseQty);
                groupName = (TextView) v.findViewById(R.id.groupName);
                prodPrice = (TextView) v.findViewById(R.id.prodPrice);
                beforeDiscountPrice = v.findViewById(R.id.beforeDiscountPrice);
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
            public void onClick(View view)
            {

            }
        }

        /**
         * showHeader is stored as ivVisible. The products list is sorted and annotated in place,
         * so the caller's list changes too.
         */
        public VariantsProductsAdapter(String templateName, List<OEDataRow> products, int rowLayout, Context context, Boolean showHeader, Boolean isMSSPopUp) {
            variantProducts = products;
            this.rowLayout = rowLayout;
            this.mContext = context;
            this.ivVisible = showHeader;
            this.templateName = templateName;
            this.isMSSPopUp = isMSSPopUp;
            mPref = PreferenceManager.getDefaultSharedPreferences(this.mContext);


            OEDataRow tempProdRow = new OEDataRow();

            // Sort products by their attribute group
            for(int i = 0; i < products.size(); i++)
            {
                for(int j = i + 1; j < products.size(); j++)
                {
                    if(products.get(i).hasField("group_attr_id"))
                    {
                        if (products.get(i).getM2ORecord("group_attr_id").getID() > products.get(j).getM2ORecord("group_attr_id").getID()) {
                            tempProdRow = products.get(i);
                            products.set(i, products.get(j));
                            products.set(j, tempProdRow);
                        }

                    }
                }
            }

            // Copies quantities from cart lines onto the matching product rows so the list opens
            // showing what is already in the cart. cart must be set before this adapter is built,
            // because the constructor reads cart.cartItemList.
            if(order_edit_mode || cart.cartItemList.size() > 0)
            {
                for(OEDataRow prdRow : products)
                {
                    for(OEDataRow tempRow : cart.cartItemList)
                    {
                        // Ids are compared as text, so "15" matches product_id 15.
                        if(tempRow.getInt("product_id").toString().equalsIgnoreCase(prdRow.getString("id")))
                        {
                            // A normal line sets sale_val when its UOM matches the product's UOM.
                            // It also sets sale_val when the UOM popup feature is installed,
                            // whatever the UOM is.
                            if (tempRow.getString("type").equalsIgnoreCase("normal") && prdRow.getM2ORecord("uom_id").getID() == tempRow.getInt("product_uom").intValue())
                            {
                                prdRow.put("sale_val",tempRow.getInt("product_uom_qty"));
                            }
                            else if (tempRow.getString("type").equalsIgnoreCase("normal") && ModulesConfig.IsInstalled("feature_show_uom_popup", mContext))
                            {
                                prdRow.put("sale_val",tempRow.getInt("product_uom_qty"));
                            }
                            else if(tempRow.getString("type").equalsIgnoreCase("return"))
                            {
                                // The stored value is negated. A cart quantity of -3 becomes
                                // return_val 3, and 3 becomes -3.
                                prdRow.put("return_val",tempRow.getInt("product_uom_qty") * -1);
                            }
                            else if(tempRow.getString("type").equalsIgnoreCase("sample"))
                            {
                                prdRow.put("sample_val",tempRow.getInt("product_uom_qty"));
                            }
                            else if(tempRow.getString("type").equalsIgnoreCase("damaged"))
                            {
                                prdRow.put("replace_val",tempRow.getInt("product_uom_qty"));
                            }

                            // reward is copied for every line type, not just normal lines.
                            if(tempRow.hasField("reward"))
                            {
                                prdRow.put("reward_val",tempRow.getInt("reward"));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i)
        {
            // The same flag decides the holder type here and the cast in onBindViewHolder, so the
            // two branches must stay paired.
            if(isMSSPopUp)
            {
                View view;
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_cart_product_list_item, parent, false);
                return new CartViewHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
                return new VHItem(view);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            if(isMSSPopUp)
            {
                // Holders from the popup branch are bound through CreateRecyclerListItemView and
                // skip all the row logic below.
                AdapterItemHolder hint = (AdapterItemHolder) holder;
                CreateRecyclerListItemView(hint,variantProducts.get(position),false);
            }
            else {
                final OEDataRow row = variantProducts.get(position);

                // The first row always shows the group header. Later rows show it only when their
                // group_attr_id differs from the previous row's, which relies on the sort in the
                // constructor. A row without group_attr_id always shows the header.
                if (position == 0) {
                    ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                    ((VHItem) holder).divider.setVisibility(View.GONE);
                } else {
                    if(row.hasField("group_attr_id")) {
                        if (row.getM2ORecord("group_attr_id").getID() == variantProducts.get(position - 1).getM2ORecord("group_attr_id").getID()) {
                            ((VHItem) holder).groupNameHeader.setVisibility(View.GONE);
                        } else {
                            ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                    }
                }

                ((VHItem) holder).normalCartParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Exceptions from the popup are printed and swallowed so a tap cannot
                        // crash the list.
                        try {
                            ShowItemPickerPopup(mContext, row);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                ((VHItem) holder).normalMBQWarningText.setVisibility(View.GONE);
                ((VHItem) holder).normalCartParent.setVisibility(View.VISIBLE);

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

                final EditText normalSaleEdit = ((VHItem) holder).normalSaleValue;
                final EditText quickStockValue = ((VHItem) holder).quickStockValue;

                ((VHItem) holder).increaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Empty text counts as 0. Non-numeric text throws
                            // NumberFormatException, which is caught and printed, so no entry is
                            // made.
                            int qty = !normalSaleEdit.getText().toString().equalsIgnoreCase("") ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;

                            // A negative typed value is not incremented. It is still passed to
                            // makeSaleEntry unchanged, for example -2 stays -2.
                            if (qty >= 0) {
                                qty++;
                                normalSaleEdit.setText(qty + "");
                            }

                            makeSaleEntry(row, qty, ((VHItem) holder).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                    ((VHItem) holder).beforeDiscountPrice.setVisibility(View.VISIBLE);
                    ((VHItem) holder).beforeDiscountPrice.setPaintFlags(((VHItem) holder).beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    ((VHItem) holder).beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + 0.0, 2).doubleValue());
                    // Discounted price, for example lst_price 200 and extra_margin 10 gives 200 -
                    // 20 = 180, shown rounded to 2 decimals next to the struck-through 200.
                    double final_price = row.getDouble("lst_price") - ((row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100);
                    ((VHItem) holder).prodPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(final_price + 0.0, 2).doubleValue());
                } else {
                    ((VHItem) holder).beforeDiscountPrice.setVisibility(View.GONE);
                    ((VHItem) holder).prodPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + 0.0, 2).doubleValue());
                }

                ((VHItem) holder).decreaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int qty = !normalSaleEdit.getText().toString().equalsIgnoreCase("") ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;

                            // The quantity stops at 0. Pressing at 0 leaves the text alone but
                            // still calls makeSaleEntry with 0.
                            if (qty > 0) {
                                qty--;
                                normalSaleEdit.setText(qty + "");
                            }

                            makeSaleEntry(row, qty, ((VHItem) holder).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // When both retailer-stock features are on, the +/- buttons are hidden and the
                // stock panel replaces them.
                if (feature_retailer_stock && feature_update_stock_while_ordering) {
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

                    // A missing, zero or negative stock_qty shows as "Prev : 0".
                    if (row.hasField("stock_qty") && row.getInt("stock_qty") > 0) {
                        ((VHItem) holder).retailerStock.setText("Prev : " + row.getInt("stock_qty").toString());
                    } else {
                        ((VHItem) holder).retailerStock.setText("Prev : 0");
                    }
                    ((VHItem) holder).retailerStock.setVisibility(View.VISIBLE);

                    // Quick cart uses the inline stock field in place of the update button.
                    // INVISIBLE keeps supplierStock's space in the layout, while GONE does not.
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

                // Only a positive sale_val is written into the field.
                if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                    normalSaleEdit.setText(row.getString("sale_val"));
                }

                if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                    quickStockValue.setText(row.getString("stock_val"));
                }

                normalSaleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // onReturn makes the next focus change be skipped once. That event only
                        // clears the flag, and no sale entry is made for it.
                        if (onReturn) {
                            onReturn = false;
                        } else {
                            if (!b) {
                                int qty = 0;
                                // When focus is lost, empty text counts as 0 and is still sent to
                                // makeSaleEntry. Non-numeric text throws NumberFormatException
                                // here, because this listener has no catch.
                                qty = !normalSaleEdit.getText().toString().equalsIgnoreCase("") ? Integer.parseInt(normalSaleEdit.getText().toString()) : qty;
                                makeSaleEntry(row, qty, ((VHItem) holder).normalMBQWarningText);
                            }
                        }
                    }
                });

                quickStockValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Empty stock text on focus loss records nothing.
                        if (!b && !quickStockValue.getText().toString().equals("")) {
                            int qty = Integer.parseInt(quickStockValue.getText().toString());
                            // A zero stock is sent only if the row had a positive stock_qty, so
                            // typing 0 on a row with no stock makes no entry. Setting stock_qty to
                            // 0 afterwards means typing 0 again sends nothing more.
                            if (qty == 0) {
                                if (row.getInt("stock_qty") > 0) {
                                    makeStockEntry(row, qty);
                                    row.put("stock_qty", 0);
                                }
                            } else {
                                makeStockEntry(row, qty);
                                // Keeps the row in step with the entry just made, so the zero
                                // check above sees the new stock.
                                row.put("stock_qty", qty);
                            }
                        }
                    }
                });

                // The suggested-order feature takes precedence over product suggestion. Within it,
                // sugg is used before qty_recommended.
                if (feature_secondary_suggested_order) {

                    // The suggestion is divided by factor_inv, for example sugg 24 with factor_inv
                    // 12 shows 2.
                    if (row.hasField("sugg") && row.getInt("sugg") > 0)
                    {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
                    }
                    else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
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

                //Scheme Mapping
                if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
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
        public int getItemCount()
        {
            // A null list shows no rows.
            return (null != variantProducts ? variantProducts.size() : 0);
        }
    }

    /**
     * Outer list adapter with one row per variant group. Each row hosts its own three-column grid
     * of that group's products.
     */
    public class VariantGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context mContext;
        List<OEDataRow> variants;
        LayoutInflater inflater = null;
        View mView;
        LinkedHashMap<Integer, List<OEDataRow>> variantGroupings;
        HashMap<String, ProductGroupItemAdapter> groupAdapters = null;

        public VariantGridAdapter(Context context, List<OEDataRow> variants, View view) {
            this.variants = variants;
            mContext = context;
            mView = view;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupAdapters = new HashMap<>();
            // LinkedHashMap keeps groups in the order their first row appears, so adapter position
            // N is the Nth group met in the variant list.
            variantGroupings = new LinkedHashMap<>();
            // Rows without a group attribute are collected under group 0
            for (OEDataRow row : variants) {
                if(row.hasField("group_attr_id")){
                    int groupID = row.getM2ORecord("group_attr_id").getID();
                    if(variantGroupings.containsKey(groupID))
                        variantGroupings.get(groupID).add(row);
                    else{
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(row);
                        variantGroupings.put(groupID,rows);
                    }
                }else{
                    if(variantGroupings.containsKey(0))
                        variantGroupings.get(0).add(row);
                    else{
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(row);
                        variantGroupings.put(0,rows);
                    }
                }
            }

            // Cart quantities are copied onto the variant rows only in edit mode or when the cart
            // already has items. Otherwise the rows keep whatever values they already carry.
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                for (OEDataRow variant : variants) {
                    // Reset first so that a variant with no matching cart line shows 0 sold
                    // instead of a stale value.
                    variant.put("sale_val", 0);
                    for (OEDataRow item : cart.cartItemList) {
                        // Product ids are matched as strings, so an int product_id of 12 matches a
                        // variant id of "12".
                        if (item.getInt("product_id").toString().equalsIgnoreCase(variant.getString("id"))) {

                            // A normal line sets the sale value when its UOM equals the variant's
                            // own UOM. A line in another UOM counts only when the UOM popup
                            // feature is installed.
                            if (item.getString("type").equalsIgnoreCase("normal") && variant.getM2ORecord("uom_id").getID() == item.getInt("product_uom")) {
                                variant.put("sale_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("normal")
                                    && ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {

                                variant.put("sale_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("return")) {


                                // Return lines hold negative quantities in the cart, so -3 is
                                // shown as a return value of 3.
                                variant.put("return_val", item.getInt("product_uom_qty") * -1);

                            } else if (item.getString("type").equalsIgnoreCase("sample")) {
                                variant.put("sample_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("damaged")) {

                                variant.put("replace_val", item.getInt("product_uom_qty"));
                            }
                            if(item.hasField("reward"))
                                variant.put("reward_val",item.getInt("reward") );

                            // A discount is copied only when the MRP discount feature is on and
                            // the value is above zero. A zero discount leaves any earlier value on
                            // the row.
                            if(feature_mrp_discount && item.hasField("discount") && item.getDouble("discount") > 0 )
                                variant.put("discount",item.getDouble("discount"));

                            // Only the first cart line for a product is applied here, so a second
                            // line of another type for the same product is ignored.
                            break;
                        }
                    }

                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_variants_list_item, parent, false);
            return new VariantGridItem(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {

            final Typeface typefaceSemiBold = Typeface
                    .createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");

            final Typeface typefaceRegular = Typeface
                    .createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            final Typeface typefaceBold = Typeface
                    .createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            // Position indexes the groups in insertion order. An empty group keeps the "Default"
            // key and leaves the header text unchanged.
            List<OEDataRow> variants_ = (List<OEDataRow>)variantGroupings.values().toArray()[position];
            String key = "Default";
            if(variants_.size() > 0){
                if(variants_.get(0).hasField("group_name")){
                    key = variants_.get(0).getString("group_name");
                    ((VariantGridItem) holder).groupName.setText(key);
                }
                else
                    ((VariantGridItem) holder).groupName.setText("Default");
            }
            // Inner adapters are cached by group name and reused on rebind. Two groups with the
            // same name share the adapter built from whichever was bound first.
            if(groupAdapters.get(key) == null)
                groupAdapters.put(key,new ProductGroupItemAdapter(getActivity(),variants_,mView));

            ((VariantGridItem) holder).variantsGrid.setLayoutManager(new GridLayoutManager(mContext,3));
            ((VariantGridItem) holder).variantsGrid.setHasFixedSize(false);
            ((VariantGridItem) holder).variantsGrid.setNestedScrollingEnabled(false);
            ((VariantGridItem) holder).variantsGrid.setAdapter( groupAdapters.get(key));
        }


        @Override
        public int getItemCount() {
            return variantGroupings.size();
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is never reused for a different
            // group.
            return position;
        }

        /**
         * Rebuilds the grouping without clearing groupAdapters, so groups whose name was seen
         * before keep their existing inner adapter. Here only rows with group_attr_id are put into
         * a group.
         */
        public void setData(List<OEDataRow> variants) {
            this.variants = variants;
            variantGroupings = new LinkedHashMap<>();
            for (OEDataRow row : this.variants) {
                if(row.hasField("group_attr_id")){
                    int groupID = row.getM2ORecord("group_attr_id").getID();
                    if(variantGroupings.containsKey(groupID))
                        variantGroupings.get(groupID).add(row);
                    else{
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(row);
                        variantGroupings.put(groupID,rows);
                    }
                }
            }
            notifyDataSetChanged();
        }
        /**
         * Refreshes the tile of the newly selected variant and, if the id changed, the tile of the
         * previously selected one, in each one's group adapter. Both fields must be set before
         * this is called.
         */
        public void updateSelectedItem(){
            String key = "Default";
            if(currentSelectedVariant.hasField("group_name")){
                key = currentSelectedVariant.getString("group_name");
            }
            if(groupAdapters.containsKey(key))
                groupAdapters.get(key).updateSelectedItem(currentSelectedVariant);
            if(!previousSelectedVariant.get("id").equals(currentSelectedVariant.get("id"))){
                key = "Default";
                if(previousSelectedVariant.hasField("group_name")){
                    key = previousSelectedVariant.getString("group_name");
                }
                if(groupAdapters.containsKey(key))
                    groupAdapters.get(key).updateSelectedItem(previousSelectedVariant);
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
     * This adapter binds variant tiles. A tap fills the detail views found in mView with the
     * tapped variant.
     */
    public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context mContext;
        List<OEDataRow> variants;
        LayoutInflater inflater = null;
        View mView;

        public ProductGroupItemAdapter(Context context, List<OEDataRow> variants, View view) {
            this.variants = variants;
            mContext = context;
            mView = view;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Same cart overlay as the outer adapter, but without the break or discount copy.
            // Every matching cart line is applied in list order, so a later line overwrites fields
            // set by an earlier one.
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                for (OEDataRow variant : variants) {
                    variant.put("sale_val", 0);
                    for (OEDataRow item : cart.cartItemList) {
                        if (item.getInt("product_id").toString().equalsIgnoreCase(variant.getString("id"))) {

                            if (item.getString("type").equalsIgnoreCase("normal") && variant.getM2ORecord("uom_id").getID() == item.getInt("product_uom")) {
                                variant.put("sale_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("normal")
                                    && ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {

                                variant.put("sale_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("return")) {


                                variant.put("return_val", item.getInt("product_uom_qty") * -1);

                            } else if (item.getString("type").equalsIgnoreCase("sample")) {
                                variant.put("sample_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("damaged")) {

                                variant.put("replace_val", item.getInt("product_uom_qty"));
                            }
                            if(item.hasField("reward"))
                                variant.put("reward_val",item.getInt("reward") );


                        }
                    }

                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_variants, parent, false);
            return new VariantGridItem(v);
        }

        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView variantName, saleValue, stockValue;
            ImageView schemeIndicator,  priority;
            CardView parentCard;
            RelativeLayout stockLayoutParent, grid_item_layout;

            VariantGridItem(View itemView) {
                super(itemView);
                variantName = (TextView) itemView
                        .findViewById(R.id.variantName);
                saleValue = (TextView) itemView.findViewById(R.id.saleValue);
                stockValue = (TextView) itemView.findViewById(R.id.stockValue);
                schemeIndicator = (ImageView) itemView.findViewById(R.id.schemeIndicator);
                priority = (ImageView) itemView.findViewById(R.id.priority);
                grid_item_layout = (RelativeLayout) itemView.findViewById(R.id.grid_item_layout);
                parentCard = (CardView) itemView.findViewById(R.id.parentCard);
                stockLayoutParent = (RelativeLayout) itemView.findViewById(R.id.stockLayoutParent);

            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-SemiBold.ttf");
            Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-Regular.ttf");
            Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-Bold.ttf");
            final OEDataRow row=variants.get(holder.getAdapterPosition());

            updateCurrentUI(holder,row);
            ((VariantGridItem)holder).grid_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The outgoing selection is kept before currentSelectedVariant is replaced.
                previousSelectedVariant=currentSelectedVariant;
                // The position is read at click time, so the tap selects whatever row sits there
                // now.
                currentSelectedVariant=variants.get(holder.getAdapterPosition());
                ModifiedSearchableSpinner productCustomSpinner;
                TextView templatePrice,currentStockValue,mbqValue,uomValue,schemeDesc,prevValueLabel,priceFactor;
                EditText unitPriceValue,normalSaleValue,normalStockValue,discountValue,cardRateValue;
                LinearLayout schemeLayout,prevStockLayout,discountLayout,cardRateLayoutParent;
                TextView productMRP;
                productCustomSpinner=mView.findViewById(R.id.variantName);
                templatePrice=mView.findViewById(R.id.templatePrice);
                unitPriceValue=mView.findViewById(R.id.unitPriceValue);
                uomValue=mView.findViewById(R.id.uomValue);
                currentStockValue=mView.findViewById(R.id.currentStockValue);
                mbqValue=mView.findViewById(R.id.mbqValue);
                priceFactor=mView.findViewById(R.id.priceFactor);
                schemeDesc=mView.findViewById(R.id.schemeDesc);
                prevValueLabel=mView.findViewById(R.id.prevValue);
                schemeLayout=mView.findViewById(R.id.schemeLayout);
                prevStockLayout=mView.findViewById(R.id.prevStockLayout);
                normalSaleValue=mView.findViewById(R.id.normalSaleValue);
                normalStockValue=mView.findViewById(R.id.normalStockValue);
                productMRP=mView.findViewById(R.id.productMRP);
                discountLayout=mView.findViewById(R.id.discountLayoutParent);

                cardRateLayoutParent=mView.findViewById(R.id.cardRateLayoutParent);
                discountValue=mView.findViewById(R.id.discountValue);
                cardRateValue=mView.findViewById(R.id.cardRateValue);
                templatePrice.setText(MainActivity.currency_symbol+" "+MathHelper.roundConfig(""+row.getDouble("lst_price")));
                // The unit is shown as a suffix such as "/Box". It is empty when the variant has
                // no default_uom_name.
                String uomName=currentSelectedVariant.hasField("default_uom_name")?"/"+currentSelectedVariant.getString("default_uom_name"):"";
                uomValue.setText(uomName);

                // When editing or reordering, the row's own mrp_discount or discount is shown and
                // the static mrp_discount is ignored. In a new order, a positive static
                // mrp_discount takes precedence.
                if(order_edit_mode||bundle.containsKey("reorder"))
                {
                    if(row.hasField("mrp_discount"))
                    {
                        discountValue.setText(row.getString("mrp_discount"));
                    }
                    else if(row.hasField("discount"))
                    {
                        discountValue.setText(row.getString("discount"));
                    }
                }
                else
                {
                    if(mrp_discount>0)
                    {
                        discountValue.setText(""+mrp_discount);
                    }
                    else if(row.hasField("mrp_discount"))
                    {
                        discountValue.setText(row.getString("mrp_discount"));
                    }
                    else if(row.hasField("discount"))
                    {
                        discountValue.setText(row.getString("discount"));
                    }
                }

                // If no spinner entry matches the variant id, the index ends at
                // variantObjs.size().
                int variantIndex=0;
                for(SpinnerObject spinnerObject:variantObjs)
                {
                    if(spinnerObject.getId().equals(currentSelectedVariant.getInt("id")))
                    {
                        break;
                    }
                    variantIndex++;
                }
                productCustomSpinner.setSelection(variantIndex);
                if(ModulesConfig.IsInstalled("feature_card_rate",mContext)&&currentSelectedVariant.hasField("attribute_json"))
                {
                    try
                    {

                        JSONObject attributesJSON=new JSONObject(currentSelectedVariant.getString("attribute_json"));

                        if(currentSelectedVariant.hasField("updatedCardRate"))
                        {
                            double conversionFactor;
                            if(attributesJSON.has("Unit Measure"))
                            {
                                conversionFactor=attributesJSON.getDouble("Unit Measure");
                            }
                            else
                            {
                                conversionFactor=1;
                            }
                            // Card rate is the list price per unit measure. For example, lst_price
                            // 120 with "Unit Measure" 12 gives 10. A missing "Unit Measure" leaves
                            // the divisor at 1.
                            double unitRate=currentSelectedVariant.getDouble("lst_price")/conversionFactor;
                            // This local shadows the static updatedCartRate field. In this branch
                            // the variant's own stored card rate is shown. The two branches below
                            // write and show the static field instead.
                            double updatedCartRate=currentSelectedVariant.getDouble("updatedCardRate");

                            priceFactor.setText("Card Rate : "+ MathHelper.roundConfig("" + unitRate));
                            priceFactor.setVisibility(View.VISIBLE);
                            cardRateLayoutParent.setVisibility(View.VISIBLE);

                            currentSelectedVariant.put("updatedCardRate",updatedCartRate);
                            cardRateValue.setText(""+MathHelper.roundConfig(""+updatedCartRate));
                        }
                        else if(attributesJSON.has("Unit Measure"))
                        {
                            double conversionFactor=attributesJSON.getDouble("Unit Measure");
                            double unitRate=currentSelectedVariant.getDouble("lst_price")/conversionFactor;
                            priceFactor.setText("Card Rate : "+ MathHelper.roundConfig("" + unitRate));
                            priceFactor.setVisibility(View.VISIBLE);

                            cardRateLayoutParent.setVisibility(View.VISIBLE);
                            // Only these two branches store "cardRate" on the variant. The
                            // updatedCardRate branch leaves any existing "cardRate" untouched.
                            currentSelectedVariant.put("updatedCardRate",updatedCartRate);
                            currentSelectedVariant.put("cardRate", MathHelper.roundConfig("" + unitRate));
                            cardRateValue.setText(""+updatedCartRate);
                        }
                        else
                        {
                            // Without "Unit Measure", the card rate equals the list price.
                            double unitRate=currentSelectedVariant.getDouble("lst_price");
                            priceFactor.setText("Card Rate : "+MathHelper.roundConfig(""+unitRate));
                            priceFactor.setVisibility(View.VISIBLE);

                            cardRateLayoutParent.setVisibility(View.VISIBLE);
                            currentSelectedVariant.put("updatedCardRate",updatedCartRate);
                            currentSelectedVariant.put("cardRate", MathHelper.roundConfig(""+unitRate));
                            cardRateValue.setText(""+updatedCartRate);
                        }

                    } catch (JSONException e)
                    {
                        // If attribute_json does not parse, the card-rate views keep whatever
                        // visibility and text the previously selected variant left.
                        e.printStackTrace();
                    }
                }
                else
                {
                    priceFactor.setVisibility(View.GONE);
                    cardRateLayoutParent.setVisibility(View.GONE);
                }


                // Stock is shown in the default unit. For example, avail_qty 25 with factor_inv 12
                // gives MathHelper.roundDown(2.083…) followed by the unit name. Zero or missing
                // avail_qty shows "0".
                String qtyAvailable=MathHelper.roundDown((row.getDouble("avail_qty") / row.getFloat("factor_inv"))) + " " + row.getString("default_uom_name");
                if (row.hasField("avail_qty") && row.getInt("avail_qty") > 0) {
                    currentStockValue.setText("" + qtyAvailable);
                } else {
                    currentStockValue.setText("" + 0);
                }
                if(row.hasField("lst_price"))
                {
                    unitPriceValue.setText(""+row.getDouble("lst_price"));
                }
                // Percentage discount of the list price against the MRP
                double discount;
                if (displayMRP) {
                    if (currentSelectedVariant.hasField("t_mrp") && currentSelectedVariant.getDouble("t_mrp") > 0) {
                        discountLayout.setVisibility(View.VISIBLE);
                        productMRP.setVisibility(View.VISIBLE);
                        productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("t_mrp"),2).toString());
                        // Percentage below MRP. For example, t_mrp 100 and lst_price 80 give 20.
                        // t_mrp is preferred over mrp, and both must be above 0, which keeps the
                        // division off zero.
                        discount = ((currentSelectedVariant.getDouble("t_mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("t_mrp");

                    } else if (currentSelectedVariant.hasField("mrp") && currentSelectedVariant.getDouble("mrp") > 0) {
                        discountLayout.setVisibility(View.VISIBLE);
                        productMRP.setVisibility(View.VISIBLE);
                        productMRP.setText("MRP : " + MathHelper.round(currentSelectedVariant.getDouble("mrp"),2).toString());
                        discount = ((currentSelectedVariant.getDouble("mrp") - currentSelectedVariant.getDouble("lst_price")) * 100) / currentSelectedVariant.getDouble("mrp");

                    } else {
                        discountLayout.setVisibility(View.GONE);
                        productMRP.setVisibility(View.GONE);
                        discount = 0;
                    }
                } else {
                    discountLayout.setVisibility(View.GONE);
                    productMRP.setVisibility(View.GONE);
                    discount = 0;
                }

                if(mrp_discount>0) {
                    discountValue.setText(""+ MathHelper.roundConfig(""+mrp_discount));
                }
                else{
                    discountValue.setText(""+MathHelper.roundConfig(""+discount));
                }
                // This switch has the final say on discountLayout visibility, overriding the MRP
                // branch above.
                if (feature_mrp_discount) {
                    discountLayout.setVisibility(View.VISIBLE);

                } else {
                    discountLayout.setVisibility(View.GONE);
                }
                // This is the last write to discountValue on a click, so it sets the final
                // precedence. A positive static mrp_discount wins, then the variant's
                // mrp_discount, then its discount. The MRP percentage from above survives only
                // when none of these apply. It also overwrites whatever the edit/reorder block set
                // earlier.
                if(mrp_discount>0) {
                    discountValue.setText(""+ mrp_discount);
                }
                else if (currentSelectedVariant.hasField("mrp_discount")) {
                    discountValue.setText(currentSelectedVariant.getString("mrp_discount"));
                } else {
                    if (currentSelectedVariant.hasField("discount")) {
                        discountValue.setText(currentSelectedVariant.getString("discount"));
                    }
                }

                // The previous retailer stock shows "0" when stock_qty is missing or not positive.
                if (feature_retailer_stock) {

                    if (currentSelectedVariant.hasField("stock_qty") && currentSelectedVariant.getInt("stock_qty") > 0) {
                        prevValueLabel.setText("Prev : " + currentSelectedVariant.getInt("stock_qty").toString());
                    } else {
                        prevValueLabel.setText("Prev : 0");
                    }
                } else {

                    prevStockLayout.setVisibility(View.GONE);
                }
                // Under suggested ordering, "sugg" takes priority over "qty_recommended". Either
                // value is divided by factor_inv, so sugg 24 with factor_inv 12 shows 2.
                if (feature_secondary_suggested_order) {
                    if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                        double suggVal = row.getDouble("sugg");
                        double factorInv = row.getDouble("factor_inv");
                        mbqValue.setText("" + MathHelper.roundFloat((float) (suggVal / factorInv)));

                    } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                        double qtyRecommended = row.getDouble("qty_recommended");
                        double factorInv = row.getDouble("factor_inv");
                        mbqValue.setText("" + MathHelper.roundFloat((float) (qtyRecommended / factorInv)));

                    } else {
                        mbqValue.setText("" + 0);
                    }
                } else if (feature_product_suggestion) {
                    if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                        double qtyRecommended = row.getDouble("qty_recommended");
                        double factorInv = row.getDouble("factor_inv");
                        mbqValue.setText("" + MathHelper.roundFloat((float) (qtyRecommended / factorInv)));

                    } else {
                        mbqValue.setText("" + 0);
                    }
                } else {
                    mbqValue.setText("" + 0);
                }
                // Zero or missing values leave the entry fields empty rather than "0", unlike the
                // grid tiles.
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
                // The listener captures this row, and any failure while showing the scheme popup
                // is printed rather than thrown.
                if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
                    schemeDesc.setVisibility(View.VISIBLE);
                    schemeLayout.setVisibility(View.VISIBLE);
                    schemeDesc.setText(row.getInt("schemesAvailable") + " schemes Available.");
                    schemeDesc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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

        }

        @Override
        public int getItemCount() {
            return variants.size();
        }

        public void updateCurrentUI(RecyclerView.ViewHolder holder, OEDataRow row)
        {
            // This compares the variant id with the selection to highlight the selected tile.
            // currentSelectedVariant must be set before any bind.
            if(currentSelectedVariant.getInt("id").equals(row.getInt("id")))
            {
                ((VariantGridItem)holder).parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));
            }
            else
            {
                ((VariantGridItem)holder).parentCard.setBackground(null);
            }
            String productCode="";
            // The label uses variant_name when it is present and non-blank, and "name" otherwise.
            // The bracketed default_code is added only when feature_print_product_code is
            // installed. The name replaces or follows the code only when
            // feature_print_product_name is set. With the name flag off, the label is just the
            // code or empty.
            if(row.hasField("variant_name")&&!row.getString("variant_name").equalsIgnoreCase("")) {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    productCode = "[" + row.getString("default_code") + "]";
                }

                if (feature_print_product_name) {
                    // The code is kept in front of the name only when the
                    // feature_print_product_code field is also set.
                    if (feature_print_product_code) {
                        productCode = productCode + " " + row.getString("variant_name");
                    } else {
                        productCode = row.getString("variant_name");

                    }
                }
                ((VariantGridItem)holder).variantName.setText(productCode);
            }
            else
            {
                if (row.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    productCode = "[" + row.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        productCode = productCode + " " + row.getString("name");
                    } else {
                        productCode = row.getString("name");

                    }
                }
                ((VariantGridItem)holder).variantName.setText(productCode);
            }
            // A positive sale_val turns both the count and the variant name green. Every branch
            // sets text and colour because holders are rebound.
            if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                ((VariantGridItem)holder).saleValue.setText(row.getString("sale_val"));
                ((VariantGridItem)holder).saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                ((VariantGridItem)holder).variantName.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem)holder).saleValue.setText("0");
                ((VariantGridItem)holder).saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                ((VariantGridItem)holder).variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));
            }
            if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                ((VariantGridItem)holder).stockValue.setText(row.getString("stock_val"));
                ((VariantGridItem)holder).stockValue.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem)holder).stockValue.setText("0");
                ((VariantGridItem)holder).stockValue.setTextColor(getResources().getColor(R.color.colorHeading));

            }
            if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
                ((VariantGridItem)holder).schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                ((VariantGridItem)holder).schemeIndicator.setVisibility(View.GONE);
            }
            ((VariantGridItem)holder).priority.setVisibility(View.GONE);
            // The indicator was hidden just above, so it shows only for a strictly positive
            // priority.
            if (row.hasField("priority") && row.getFloat("priority") != 0 && (row.getFloat("priority") >0)) {
                ((VariantGridItem)holder).priority.setVisibility(View.VISIBLE);
            }
            // Stock figures on the tiles appear only when stock can be updated while ordering.
            if(feature_update_stock_while_ordering)
            {
               ((VariantGridItem)holder).stockLayoutParent.setVisibility(View.VISIBLE);
            }
            else
            {
                ((VariantGridItem)holder).stockLayoutParent.setVisibility(View.GONE);
            }
        }

        /**
         * Finds the row's position by id and refreshes it. If no id matches, the index ends at
         * variants.size().
         */
        public void updateSelectedItem(OEDataRow row)
        {
            int itemUpdateIndex = 0;
            for (OEDataRow product : variants) {
                if (product.get("id").equals(row.get("id"))) {
                    break;
                }
                itemUpdateIndex++;
            }
            notifyItemChanged(itemUpdateIndex);
        }

        /**
         * Item ids are positions, not row ids, so an id follows the slot rather than the variant.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position gets its own view type, so RecyclerView never hands one position's holder
         * to another position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }
}
