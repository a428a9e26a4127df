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

// State of the secondary order screen and its onCreate setup, which reads feature flags and
// arguments, resolves retailer and distributor data, and builds the cart.
// Members used here but declared elsewhere in the class:
//   public class CartViewHolder extends AdapterItemHolder
//   public class VariantsProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
//   public class VariantGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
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

	HashMap<Integer, Double> categDiscountMap = new HashMap<>();
	boolean allowPurchaseOrder = false;
	
	private boolean productDownloadCalled = false;
	private boolean feature_stock_restrict = false;
	private boolean feature_focus = false;
	private boolean feature_new_target = false;
	private boolean feature_sale_scheme = false;
	private boolean feature_retailer_mbq = false;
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
	public static boolean orderInProgress=false;
	public static boolean orderConfirmed=false;
	
	Spinner spn_scheme;
	Spinner uom_spinner;
	LinearLayout layout_sample_parent;
	LinearLayout layoutReplace;
	LinearLayout layoutScheme;
	LinearLayout layout_price;
	
	OEDataRow previousSelectedVariant;
	OEDataRow currentSelectedVariant;
	
	String schemesIDsAvailable = "";
	List<OEDataRow> schemesAvailable = new ArrayList<OEDataRow>();
	HashMap<Integer, List<OEDataRow>> schemeCriteriaRows = new HashMap<>();
	TextView sampleParentText;
	
	CardView createFavorite;
	ImageButton increaseQuantity, decreaseQuantity;
	EditText qtypicker;
	EditText unitpriceTextView;
	ImageView unit_price_dicount;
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
	
	Callable<String> onDismissAction=null;
	private PopupWindow catalogPopUpWindow;
	List<OEDataRow> catelogList;
	
	ComboCartObject cart;
	long starting_time;
	private CartViewHolder lastSelectedLayout;
	String finalQtyValue;
    /**
     * Static and reset in onCreate, so only one selector's MRP discount is in effect at a time.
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

	static double updatedCartRate=0;
	List<OEDataRow> pricelistitems = new ArrayList<OEDataRow>();

	ProductsFavoriteDB productsFavoriteDB;
	boolean onReturn=false;
	private boolean has_favourites=false;
	boolean backPressed=false;
	private boolean dismissCheck;
	private String vansale_mid = "";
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
	Float unit_price = null;
	double old_unit_price;
	Double minValue=0.0,maxValue=0.0;
	String StockDisplay = "SUP : ";
	float finalUnitPrice = 0;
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
}
