package com.renroza.salesdiary.combo_cart;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

    private boolean feature_stock_restrict = false;

    private boolean feature_strict_pricelist;
    ComboCartObject cart;

    TextView cartItems,cartTotal;
    ImageView cartImage;

    private int territory_id;
    private int distributor_id;
    private int retailer_id;

    boolean invalidPricelist = false;
    String invalid_price_message="";



    List<OEDataRow> pricelistitems = new ArrayList<>();
    List<OEDataRow> schemeProductRows = new ArrayList<>();
    int pricelist_id = 0;
    OEDataRow pricelist_row;
    private boolean feature_mrp_discount = false;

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
                // A quantity in the default UOM is compared as it stands. Any other UOM is scaled
                // by its factor_inv first. For example, 5 of a UOM with factor_inv 6 plus 24
                // already in cart gives 54, which fails against avail_qty 50.
                if (selecteduom == 0 || (selecteduom == product.getM2ORecord("uom_id").getID())) {
                    if (qty + available_stock > product.getInt("avail_qty")) {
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
        final List<Integer> priceListIDs = new ArrayList<>();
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
}
