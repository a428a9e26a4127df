package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.ProductsDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.List;

public class POCartObject {
    public Context context = null;
    public int partner_id = 0;
    public long territory_id = 0;
    public int distributor_id;
    public int pricelist_id = 0;
    String schemesIDsAvailable = "";
    OEDataRow pricelist_row;

    /**
     * Builds the product list for an order cart. Each territory product row is copied into an
     * OEDataRow using the columns listed below. When pricelist_id > 0, the prices of the matching
     * pricelist item are laid over it. On any failure a toast is shown and the rows collected so
     * far are returned, so the result may be partial or empty.
     */
    private List<OEDataRow> selectSecondaryTerritoryProductInSequence() throws Exception {
        String fieldAdd = " ,(coalesce(A.qty, 0)) " + " as order_count ";
        String table = " left join ( " +
                " select " +
                " sol.product_uom_qty as qty, sol.product_id " +
                " from sale_order_line sol " +
                " left join sale_order so on sol.order_id = so.id   " +
                " where so.partner_id = " + partner_id + " " +
                " group by sol.product_id " +
                " order by date_order desc  )A ON A.product_id = p.id ";
        // Every sort fragment ends in ", " because it is placed in front of the fixed order keys
        // in the query.
        String sort = "  A.qty  desc, ";


        // Without the last-ordered feature, the extra column, its join and its sort key are all
        // blanked together. This keeps the select list, the joins and the order clause consistent
        // with each other.
        if (!ModulesConfig.IsInstalled("feature_secondary_last_ordered_sku", context)) {
            fieldAdd = "";
            sort = "";
            table = "";
        }
        String live_stockSort = "";
        if (ModulesConfig.IsInstalled("feature_live_stock", context)) {
            live_stockSort = "";
        }
        // This is appended after the last-ordered key, so stock level only breaks ties in previous
        // order quantity when both features are on.
        if (ModulesConfig.IsInstalled("feature_stockwise_sort", context)) {
            sort += "avail_qty desc, ";
        }

        List<OEDataRow> recordSet = new ArrayList<OEDataRow>();


        ProductsDB productDb = new ProductsDB(context);
        // A zero territory_id or distributor_id adds no filter on that field. Scheme counts become
        // 0 for products with no mapping. custom is 'true' when the product is mapped to this
        // outlet, and exclusive products pass the WHERE clause only when they are mapped. "group
        // by p.id" keeps one row per product.
        String query = "select " +
                "coalesce (T.category_scheme, 0) as category_scheme ," +
                "coalesce( S.product_scheme, 0) as product_scheme," +
                "coalesce( U.brand_scheme, 0) as brand_scheme ," +
                "coalesce(V.template_scheme,0) as template_scheme, " +
                "tp.taxmaster_id as territory_taxmaster_id, " +
                "rpr.type as mbqType, rpr.config as mbqConfig,  p.*,tp.mrp as t_mrp, tp.purchase_price as purchase_price," +
                "tp.priority, tp.price as price, tp.sequence,uom.factor_inv,uom.name as default_uom_name,tp.ordered_stock, " +
                "tp.distributor_id, CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom,  " +
                "tp.total_quantity as avail_qty, 2 as territory_variant_count , pavg.name as group_name, pavv.name as variant_name " +
                fieldAdd +
                " from territory_product tp " +
                "  INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " + ((territory_id != 0) ? " and tp.territory_id = " + territory_id : "") + ((distributor_id != 0) ? " and tp.distributor_id = " + distributor_id : "") +
                " " +
                "  LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
                "  LEFT JOIN product_mapping pm on tp.product_id = pm.product_id and pm.outlet_id = " + partner_id +
                "  LEFT JOIN retailer_product_recommendation rpr on tp.product_id = rpr.product_id and rpr.retailer_id = " + partner_id +
                " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by product_id) S on S.product_id = p.id " +
                " Left join (select category_id, count(id) as category_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by category_id) T on T.category_id = p.categ_id " +
                " Left join (select brand_id, count(id) as brand_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by brand_id) U on U.brand_id = p.brand_id " +
                " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by template_id) V on V.template_id = p.product_tmpl_id " +
                table +
                "left join product_attribute_value pavg on p.group_attr_id = pavg.id " +
                "left join product_attribute_value pavv on p.variant_attr_id = pavv.id " +
                "  WHERE  p.active = 'true' and ((p.exclusive is null or p.exclusive ='false') or custom='true') " +
                "  group by p.id " +
                "  order by " +
                sort + " p.exclusive DESC, custom DESC,tp.priority DESC, p.focus_target DESC, tp.sequence";


        Cursor products = null;
        try {
            products = new ProductsDB(context).RawQuery(query);
            // Only columns named here reach the row. Every alias added to the query must also be
            // added to this list with a matching name.
            List<OEColumn> cols = new ProductsDB(context).getModelColumns();
            cols.addAll(new ProductsDB(context).getDefaultCols());
            cols.add(new OEColumn("sequence", "Sequence", BaseFields.integer(0)));
            cols.add(new OEColumn("priority", "Priority", BaseFields.integer(0)));
            cols.add(new OEColumn("distributor_id", "distributor_id", BaseFields.integer(0)));
            cols.add(new OEColumn("t_mrp", "t_mrp", BaseFields.numeric()));
            cols.add(new OEColumn("purchase_price", "purchase_price", BaseFields.numeric()));
            cols.add(new OEColumn("price", "Territory Price", BaseFields.integer(0)));
            cols.add(new OEColumn("avail_qty", "avail_qty", BaseFields.integer()));
            cols.add(new OEColumn("category_scheme", "category_scheme", BaseFields.integer()));
            cols.add(new OEColumn("product_scheme", "product_scheme", BaseFields.integer()));
            cols.add(new OEColumn("template_scheme", "template_scheme", BaseFields.integer()));
            cols.add(new OEColumn("brand_scheme", "brand_scheme", BaseFields.integer()));
            cols.add(new OEColumn("factor_inv", "factor_inv", BaseFields.numeric()));
            cols.add(new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(50)));
            cols.add(new OEColumn("group_name", "group_name", BaseFields.varchar(100)));
            cols.add(new OEColumn("variant_name", "variant_name", BaseFields.varchar(100)));
            cols.add(new OEColumn("custom", "custom", BaseFields.bool(false)));
            cols.add(new OEColumn("mbqConfig", "mbq config", BaseFields.text("")));
            cols.add(new OEColumn("mbqType", "mbq type", BaseFields.varchar(20)));
            cols.add(new OEColumn("territory_variant_count", "territory variant count", BaseFields.integer(1)));
            cols.add(new OEColumn("ordered_stock", "avail_qty", BaseFields.integer()));
            cols.add(new OEColumn("territory_taxmaster_id", "Taxmaster ID", BaseFields.integer()));
            List<OEDataRow> pricelist_rows = null;

            // Loaded once for all products rather than once per product row.
            pricelist_rows = new PricelistItemDB(context).selectRaw("pricelist_id = " + pricelist_id);
            if (products.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : cols) {
                        row.put(column.getName(), new ProductsDB(context).createRowData(column, products));
                    }
                    // apply the pricelist's price mode to the matching product
                    if (pricelist_id > 0) {
                        try {
                            // Used when pricelist_row has no p_mode field. pricelist_row must be
                            // set whenever pricelist_id > 0. Otherwise the outer catch skips
                            // pricing, and the row is still added without pricelist fields.
                            String p_mode = "from_pricelist";
                            if (pricelist_row.hasField("p_mode").booleanValue()) {
                                p_mode = pricelist_row.getString("p_mode");
                            }
                            for (OEDataRow row1 : pricelist_rows) {
                                try {
                                    if (!row1.hasField("product_id"))
                                        continue;


                                    // Only the first item matching the product is applied, because
                                    // of the break below.
                                    if (row1.getM2ORecord("product_id").getID() == row.getInt("id")) {
                                        OEDataRow rowProduct = new ProductsDB(context).select(row.getInt("id"));
                                        // Defaults the struck-through price to the product's own
                                        // price. The branches below may replace it.
                                        row.put("old_lst_price", row.getDouble("lst_price"));
                                        if (p_mode.equalsIgnoreCase("from_pricelist")) {
                                            if (row1.hasField("final_price")) {
                                                row.put("lst_price", row1.getDouble("final_price"));
                                                row.put("old_lst_price", row1.getDouble("lst_price"));
                                            }

                                        } else if (p_mode.equalsIgnoreCase("from_mrp")) {
                                            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                                                // Discount from the territory MRP. For example,
                                                // t_mrp 200 with percent_price 10 gives lst_price
                                                // 180 and old_lst_price 200.
                                                row.put("lst_price", row.getDouble("t_mrp") * (1 - (row1.getDouble("percent_price") / 100)));
                                                row.put("old_lst_price", row.getDouble("t_mrp"));
                                            } else if (rowProduct.hasField("mrp")) {
                                                row.put("lst_price", rowProduct.getDouble("mrp") * (1 - (row1.getDouble("percent_price") / 100)));
                                                row.put("old_lst_price", row.getDouble("mrp"));
                                            } else {
                                                // With no MRP available, the item's final price is
                                                // used as is.
                                                row.put("lst_price", row1.getDouble("final_price"));
                                            }

                                        } else if (p_mode.equalsIgnoreCase("from_sale_price")) {
                                            // The territory price is used as the base, with the
                                            // product's own list price as the fallback.
                                            if (row.hasField("price") && (row.getDouble("price") > 0)) {
                                                row.put("lst_price", row.getDouble("price") * (1 - (row1.getDouble("percent_price") / 100)));
                                                row.put("old_lst_price", row.getDouble("price"));
                                            } else if (rowProduct.hasField("lst_price")) {
                                                row.put("lst_price", rowProduct.getDouble("lst_price") * (1 - (row1.getDouble("percent_price") / 100)));
                                                row.put("old_lst_price", row.getDouble("lst_price"));

                                            } else {
                                                row.put("lst_price", row1.getDouble("final_price"));
                                            }
                                        }


                                        // These fields are copied for any p_mode. For an
                                        // unrecognised mode, lst_price is left unchanged.
                                        row.put("percent_price", row1.getDouble("percent_price"));
                                        row.put("final_price", row1.getDouble("final_price"));
                                        row.put("margin_variable", row1.getBoolean("margin_variable"));
                                        row.put("price_min_margin", row1.getDouble("price_min_margin"));
                                        row.put("price_max_margin", row1.getDouble("price_max_margin"));
                                        row.put("hide", row1.getBoolean("hide"));

                                        if (row1.hasField("extra_margin"))
                                            row.put("extra_margin", row1.getDouble("extra_margin"));
                                        // fixed_cost is always present on a matched row, with 0
                                        // when the item lacks it. extra_margin is only set when
                                        // the item has it.
                                        if (row1.hasField("fixed_cost"))
                                            row.put("fixed_cost", row1.getDouble("fixed_cost"));
                                        else
                                            row.put("fixed_cost", 0);
                                        row.put("pricelist_name", pricelist_row.getString("name"));

                                        break;
                                    }

                                } catch (Exception ex) {
                                    // A failing item is logged and the next pricelist item is
                                    // tried.
                                    ex.printStackTrace();
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    recordSet.add(row);
                } while (products.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load product sequence", Toast.LENGTH_SHORT).show();
            return recordSet;
        }

        // The cursor is closed only after every row has been read.
        try {
            products.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        return recordSet;
    }
}
