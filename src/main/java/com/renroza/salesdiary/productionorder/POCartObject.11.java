package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.Toast;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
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
    public int pricelist_id = 0;
    public int partner_id = 0;
    public int distributor_id;
    public int supplier_territory_id;
    /**
     * Inserted as is into each scheme IN (...) clause, so it must hold comma-separated scheme ids.
     */
    String schemesIDsAvailable = "";
    OEDataRow pricelist_row;


    /**
     * Builds the product rows for a primary order, in display order, with scheme counts, UOM and
     * attribute names, and pricelist pricing applied. On any query failure it shows a toast and
     * returns the rows gathered so far, which may be an empty list.
     */
    private List<OEDataRow> selectPrimaryTerritoryProductInSequence() throws Exception {

        List<OEDataRow> rows = new ArrayList<>();
        rows = new ArrayList<>();
        new ProductsDB(context);

        String raw_query = "";
        String distributor_cond = "";
        String territiory_cond = "";

        String order_by = "";
        String order_count = "";
        String order_by_query = "";

        // Distributor filter and last-ordered sorting apply only for a non-zero distributor. The
        // INTERSECT below uses distributor_id regardless.
        if (distributor_id != 0) {
            distributor_cond = " and tp.distributor_id = " + distributor_id;

            // LAST ORDERED LINE
            if (ModulesConfig.IsInstalled("feature_primary_last_ordered_sku", context)) {
                // The quantity used for sorting comes from non-cancelled primary orders of this
                // distributor, grouped per product.
                order_by_query = " left join (  select  sol.product_uom_qty as qty," +
                        " sol.product_id  from primary_order_line sol " +
                        "  left join primary_order so on sol.order_id = so.id " +
                        "  where so.state != 'cancel' and so.partner_id = " + distributor_id + " group by sol.product_id  " +
                        "order by date_order desc  )A ON A.product_id = p.id ";

                // Products never ordered get order_count 0 instead of null.
                order_count = ", (coalesce(A.qty, 0))  as order_count ";
                order_by = " A.qty  desc, ";
            }


        }


        // A zero territory id means no territory filter.
        if (supplier_territory_id != 0) {
            territiory_cond = " and tp.territory_id = " + supplier_territory_id;
        }

        Cursor product_cursor = null;

        try {

            // Only products listed in territory_product for both distributor_id and partner_id
            // pass the INTERSECT. The scheme subqueries count mappings per product, category,
            // brand and template, and coalesce gives 0 when none exist. custom is 'true' only when
            // the outlet has a product_mapping row.
            raw_query = "select coalesce (T.category_scheme, 0) as category_scheme " +
                    ",coalesce( S.product_scheme, 0) as product_scheme" +
                    ",coalesce( U.brand_scheme, 0) as brand_scheme " +
                    ",coalesce(V.template_scheme,0) as template_scheme" +
                    ", tp.taxmaster_id as territory_taxmaster_id," +
                    " rpr.type as mbqType, rpr.config as mbqConfig," +
                    " " +
                    " p.*,tp.mrp as t_mrp," +
                    "tp.priority, tp.price as price, tp.sequence,uom.factor_inv,uom.name as default_uom_name,tp.ordered_stock, tp.distributor_id," +
                    " CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom, " +
                    " tp.total_quantity as avail_qty, 2 as territory_variant_count " +
                    ", pavg.name as group_name, pavv.name as variant_name " + order_count +
                    "  from territory_product tp " +
                    " INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " +

                    "                       LEFT OUTER JOIN res_distributor d on tp.distributor_id = d.id " +
                    "                      LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
                    "  LEFT JOIN product_mapping pm on tp.product_id = pm.product_id and pm.outlet_id = " + partner_id +
                    "  LEFT JOIN retailer_product_recommendation rpr on tp.product_id = rpr.product_id and rpr.retailer_id = " + partner_id +
                    " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by product_id) S on S.product_id = p.id " +
                    " Left join (select category_id, count(id) as category_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by category_id) T on T.category_id = p.categ_id " +
                    " Left join (select brand_id, count(id) as brand_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") " +
                    " group by brand_id) U on U.brand_id = p.brand_id " +
                    " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") " +
                    " group by template_id) V on V.template_id = p.product_tmpl_id " +
                    order_by_query +
                    "left join product_attribute_value pavg on p.group_attr_id = pavg.id left join product_attribute_value pavv on p.variant_attr_id = pavv.id " +
                    " WHERE tp.product_id in (" +
                    "  select product_id from territory_product where distributor_id =  " + distributor_id + " INTERSECT " +
                    " select product_id from territory_product where distributor_id = " + partner_id +
                    ")  " + distributor_cond + territiory_cond + " and p.active = 'true' ";

            // Recently ordered products come first when the last-ordered feature is on, because
            // order_by then starts with A.qty. Otherwise rows sort by priority as a number (so
            // "10" ranks above "9"), then primary focus target, then territory sequence.
            raw_query += " order by " + order_by + " CAST(tp.priority AS FLOAT) DESC, p.primary_focus_target DESC, tp.sequence";

            product_cursor = new ProductsDB(context).RawQuery(raw_query);
            // These columns decide which fields each row carries. Each added name matches an alias
            // or column selected above.
            List<OEColumn> product_columns = new ProductsDB(context).getModelColumns();
            product_columns.addAll( new TerritoryProductDB(context).getDefaultCols());

            OEColumn territory_seq_col = new OEColumn("sequence", "Sequence", BaseFields.integer(0));
            product_columns.add(territory_seq_col);

            OEColumn priority_col = new OEColumn("priority", "Priority", BaseFields.integer(0));
            product_columns.add(priority_col);

            OEColumn distId_col = new OEColumn("distributor_id", "distributor_id", BaseFields.integer(0));
            product_columns.add(distId_col);

            OEColumn territory_mrp = new OEColumn("t_mrp", "t_mrp", BaseFields.numeric());
            product_columns.add(territory_mrp);

            OEColumn territory_price = new OEColumn("price", "Territory Price", BaseFields.integer(0));
            product_columns.add(territory_price);

            OEColumn terpcol = new OEColumn("avail_qty", "avail_qty", BaseFields.integer());
            product_columns.add(terpcol);

            // Primary schemes found
            terpcol = new OEColumn("category_scheme", "category_scheme", BaseFields.integer());
            product_columns.add(terpcol);

            terpcol = new OEColumn("product_scheme", "product_scheme", BaseFields.integer());
            product_columns.add(terpcol);

            terpcol = new OEColumn("template_scheme", "template_scheme", BaseFields.integer());
            product_columns.add(terpcol);

            terpcol = new OEColumn("brand_scheme", "brand_scheme", BaseFields.integer());
            product_columns.add(terpcol);

            terpcol = new OEColumn("factor_inv", "factor_inv", BaseFields.numeric());
            product_columns.add(terpcol);

            terpcol = new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(50));
            product_columns.add(terpcol);

            terpcol = new OEColumn("group_name", "group_name", BaseFields.varchar(100));
            product_columns.add(terpcol);

            terpcol = new OEColumn("variant_name", "variant_name", BaseFields.varchar(100));
            product_columns.add(terpcol);


            terpcol = new OEColumn("custom", "custom", BaseFields.bool(false));
            product_columns.add(terpcol);

            terpcol = new OEColumn("mbqConfig", "mbq config", BaseFields.text(""));
            product_columns.add(terpcol);
            terpcol = new OEColumn("mbqType", "mbq type", BaseFields.varchar(20));
            product_columns.add(terpcol);

            terpcol = new OEColumn("ordered_stock", "avail_qty", BaseFields.integer());
            product_columns.add(terpcol);

            // The query always returns 2 for this column, so the default of 1 applies only when
            // the value is absent.
            terpcol = new OEColumn("territory_variant_count", "territory_variant_count", BaseFields.integer(1));
            product_columns.add(terpcol);

            terpcol = new OEColumn("territory_taxmaster_id", "Taxmaster ID", BaseFields.integer());
            product_columns.add(terpcol);

            // Pricelist lines are read once and scanned for every product row.
            List<OEDataRow> rowsPricelistLine = new PricelistItemDB(context).selectRaw("pricelist_id = " + pricelist_id);

            if (product_cursor.moveToFirst()) {
                do {
                    OEDataRow orow = new OEDataRow();
                    try {
                        for (OEColumn col : product_columns) {
                            orow.put(col.getName(), new ProductsDB(context).createRowData(col, product_cursor));
                        }

                        // Pricing needs pricelist_row to be set whenever pricelist_id is positive;
                        // it is read here without a null check.
                        if (pricelist_id  > 0) {
                            try {
                                // A pricelist row without p_mode is treated as from_pricelist.
                                String p_mode = "from_pricelist";
                                if (pricelist_row.hasField("p_mode")) {
                                    p_mode = pricelist_row.getString("p_mode");
                                }

                                boolean isContinue = false;
                                for (OEDataRow plrow : rowsPricelistLine) {
                                    try {
                                        if (plrow.hasField("product_id") && plrow.getM2ORecord("product_id").getID() == orow.getInt("id")) {
                                            try {
                                                OEDataRow row = new ProductsDB(context).select(orow.getInt("id"));
                                                // Keeps the product's own list price as the
                                                // struck-out price; the mode branches below may
                                                // replace it.
                                                orow.put("old_lst_price", orow.getDouble("lst_price"));

                                                if (p_mode.equalsIgnoreCase("from_pricelist")) {
                                                    if (plrow.hasField("final_price")) {
                                                        orow.put("lst_price", plrow.getDouble("final_price"));
                                                        orow.put("old_lst_price", plrow.getDouble("lst_price"));
                                                    }

                                                } else if (p_mode.equalsIgnoreCase("from_mrp")) {
                                                    // Fallback order is territory MRP, then product MRP,
                                                    // then the line's final price. For example, t_mrp
                                                    // 100 and percent_price 10 give lst_price 90 and
                                                    // old_lst_price 100.
                                                    if (orow.hasField("t_mrp") && orow.getDouble("t_mrp") > 0) {
                                                        orow.put("lst_price", orow.getDouble("t_mrp") * (1 - plrow.getDouble("percent_price") / 100));
                                                        orow.put("old_lst_price", orow.getDouble("t_mrp"));

                                                    } else if (row.hasField("mrp")) {
                                                        orow.put("lst_price", row.getDouble("mrp") * (1 - plrow.getDouble("percent_price") / 100));
                                                        orow.put("old_lst_price", orow.getDouble("mrp"));

                                                    } else {
                                                        orow.put("lst_price", plrow.getDouble("final_price"));
                                                    }
                                                } else if (p_mode.equalsIgnoreCase("from_sale_price")) {
                                                    // Fallback order is territory price, then the
                                                    // product's stored list price, then the line's final
                                                    // price. For example, price 250 and percent_price 20
                                                    // give lst_price 200.
                                                    if (orow.hasField("price") && orow.getDouble("price") > 0) {
                                                        orow.put("lst_price", orow.getDouble("price") * (1 - plrow.getDouble("percent_price") / 100));
                                                        orow.put("old_lst_price", orow.getDouble("price"));

                                                    } else {

                                                        if (row.hasField("lst_price")) {
                                                            orow.put("lst_price", row.getDouble("lst_price") * (1 - plrow.getDouble("percent_price") / 100));
                                                            orow.put("old_lst_price", row.getDouble("lst_price"));

                                                        } else {
                                                            orow.put("lst_price", plrow.getDouble("final_price"));
                                                        }
                                                    }
                                                }

                                                orow.put("percent_price", plrow.getDouble("percent_price"));
                                                orow.put("final_price", plrow.getDouble("final_price"));
                                                orow.put("margin_variable", plrow.getBoolean("margin_variable"));
                                                orow.put("price_min_margin", plrow.getDouble("price_min_margin"));
                                                orow.put("price_max_margin", plrow.getDouble("price_max_margin"));
                                                orow.put("hide", plrow.getBoolean("hide"));
                                                if (plrow.hasField("extra_margin"))
                                                    orow.put("extra_margin", plrow.getDouble("extra_margin"));
                                                // fixed_cost is always present on a priced row,
                                                // defaulting to 0.
                                                if (plrow.hasField("fixed_cost"))
                                                    orow.put("fixed_cost", plrow.getDouble("fixed_cost"));
                                                else
                                                    orow.put("fixed_cost", 0);
                                                orow.put("pricelist_name", pricelist_row.getString("name"));

                                                // Only the first pricelist line for a product is
                                                // applied; later lines for the same product are
                                                // ignored.
                                                break;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                // Marks that the matched line could not be applied,
                                                // so the hide_products rule is skipped for this
                                                // product.
                                                isContinue = true;
                                            }
                                        } else if (orow.hasField("price") && orow.getDouble("price") > 0) {
                                            // No pricelist line for this product: use the territory price
                                            orow.put("lst_price", orow.getDouble("price"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // product price not found in pricelist lines so far
                                    if (!isContinue && pricelist_row.hasField("hide_products") && pricelist_row.getBoolean("hide_products")) {
                                        orow.put("hide", true);

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The row is kept even when pricing failed inside the inner catch blocks.
                        rows.add(orow);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(context, "Failed to load product sequence", Toast.LENGTH_SHORT).show();
                        // A failure reading columns stops the scan and returns the rows built
                        // before it.
                        return rows;
                    }
                } while (product_cursor.moveToNext());
            }

            product_cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load product sequence", Toast.LENGTH_SHORT).show();

        }

        return rows;
    }

    /**
     * Scales so the longer side equals maxSize and keeps the aspect ratio. A square image takes
     * the else branch and comes out maxSize by maxSize. Smaller images are scaled up. For example,
     * 400x200 with maxSize 100 gives 100x50.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            // The int cast truncates; 300x200 with maxSize 100 gives height 66, not 67.
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }


}
