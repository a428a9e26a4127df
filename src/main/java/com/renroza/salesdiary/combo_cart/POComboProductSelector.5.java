package com.renroza.salesdiary.combo_cart;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that loads the products a retailer can order, auto-fills the cart from suggested or
 * earlier quantities, and sorts the rows into category, template, exclusive, favourite, smart-cart
 * and recommended sections.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {
    POCartObject cart;
    private int retailer_id, territory_id, distributor_id;
    private int current_selected_uom_id;
    private boolean feature_product_suggestion;
    private boolean has_favourites;
    private String product_ids;
    private Bundle bundle;
    private OEDataRow retailerObj;
    private boolean groupVariants;
    private OEGroup smartcart = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    private OEGroup recommendedProds = null;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_disable_auto_sale = false;

    ArrayList<OEDataRow> mbqProducts = new ArrayList<>();

    TreeMap<String, OEGroup> variantGroups = new TreeMap<>();

    TreeMap<String, OEGroup> variantCategoryGroups = new TreeMap<>();

    TreeMap<String, OEGroup> groups = new TreeMap<String, OEGroup>();

    List<Object> dist_bg_list = new ArrayList<>();

    List<OEDataRow> pricelistitems = new ArrayList<>();

    int foc_product_id = 0;

    List<OEDataRow> prodRecommendationTemplates = new ArrayList<>();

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
                OEDataRow prodRow = (OEDataRow) variantGroups.get(item.getKey()).get_childRows().get(0);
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


}
