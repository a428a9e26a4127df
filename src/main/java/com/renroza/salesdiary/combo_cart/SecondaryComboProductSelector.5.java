package com.renroza.salesdiary.combo_cart;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.UserProductFavoritesDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product picker for the secondary combo cart. It loads the products on offer for the current
 * retailer, territory and distributor, and files each row into the tab groups. It adds suggested,
 * reorder or recommended quantities to the cart, and builds the combo scheme and favourite combo
 * entries.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

    boolean allowPurchaseOrder = false;

    private int territory_id;
    private int distributor_id;
    private int retailer_id;
    private int current_selected_uom_id;
    private boolean groupVariants;
    private boolean has_favourites;
    private OEDataRow retailerObj;
    private String product_ids;
    private boolean feature_product_suggestion;
    private Bundle bundle;
    ComboCartObject cart;

    private OEGroup smartcart = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    private OEGroup recommendedProds = null;
    private OEGroup comboProducts = null;
    String schemesIDsAvailable = "";

    List<OEDataRow> schemesAvailable = new ArrayList<>();
    HashMap<Integer, List<OEDataRow>> schemeCriteriaRows = new HashMap<>();

    private boolean feature_focus = false;
    private boolean feature_new_target = false;
    private boolean feature_sale_scheme = false;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_disable_auto_sale = false;

    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
    ArrayList<OEDataRow> focusProducts = new ArrayList<>();

    TreeMap<String, OEGroup> variantGroups = new TreeMap<>();
    TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<>();
    TreeMap<String, OEGroup> groups = new TreeMap<>();
    List<Object> dist_bg_list = new ArrayList<>();
    List<OEDataRow> pricelistitems = new ArrayList<>();

    List<OEDataRow> schemeProductRows = new ArrayList<>();

    int foc_product_id = 0;
    boolean order_edit_mode = false;

    List<OEDataRow> prodRecommendationTemplates = new ArrayList<>();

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
            Cursor temp = db(getActivity()).RawQuery(sequence_query);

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
            if (temp.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : modelColumnData) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, temp));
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
                } while (temp.moveToNext());
            }
            temp.close();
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
}
