package com.renroza.salesdiary.combo_cart;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

    ComboCartObject cart;
    private Bundle bundle;
    private String product_ids;
    private int customer_id,supplier_id,current_selected_uom_id;
    private OEDataRow customerObj;
    List<OEDataRow> prodRecommendationTemplates = new ArrayList<>();
    private OEGroup  smartcart = null;
    private OEGroup recommendedProds = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    List<Object> dist_bg_list = new ArrayList<>();
    List<OEDataRow> schemeProductRows = new ArrayList<>();
    HashMap<Integer, List<OEDataRow>> schemeCriteriaRows = new HashMap<>();
    /**
     * Scheme ids joined with commas, inserted as is into the scheme IN clauses of the product
     * query.
     */
    String schemesIDsAvailable = "";
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    private boolean feature_focus = false;
    private boolean feature_new_target = false;
    private boolean feature_sale_scheme = false;
    private boolean feature_disable_auto_sale = false;
    private boolean has_favourites;
    private boolean has_suggestions;
    boolean module_territory_products,groupVariants;
    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();
    ArrayList<OEDataRow> focusProducts = new ArrayList<>();
    /**
     * Keyed by the template id as a string. TreeMap orders keys as text, so "10" comes before "9".
     */
    TreeMap<String, OEGroup> variantGroups = new TreeMap<>();
    TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<>();
    /**
     * Category groups keyed by the category id as a string.
     */
    TreeMap<String, OEGroup> groups = new TreeMap<>();
    List<OEDataRow> pricelistitems = new ArrayList<>();
    /**
     * Passed to every line this screen adds to the cart.
     */
    int foc_product_id = 0;
    boolean order_edit_mode = false;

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
                        for(OEDataRow r1:schemeProductRows){
                            if(r1.hasField("product_id") && r1.getInt("product_id").equals(row.getInt("id"))){
                                row.put("lst_price", r1.getDouble("value"));
                                if(row.hasField("attribute_json")) {
                                    JSONObject obj = new JSONObject(row.getString("attribute_json"));
                                    if (obj.has("Unit Measure")) {
                                        // A scheme value is per unit measure, so it is scaled by
                                        // the pack size, e.g. Unit Measure 12 and value 5 give
                                        // lst_price 60.
                                        row.put("lst_price", obj.getDouble("Unit Measure") * r1.getDouble("value"));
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
                OEDataRow data = (OEDataRow) variantGroups.get(entry.getKey()).get_childRows().get(0);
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


}
