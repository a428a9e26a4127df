package com.renroza.salesdiary.combo_cart;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Product selection screen for a primary combo cart. It picks the supplier, resolves scheme and
 * pricelist prices from the customer and supplier, and checks requested quantities against stock.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {
    List<OEDataRow> schemeProductRows = new ArrayList<>();
    TextView distributorSelect;
    private int beatscheduleid = 0;
    private String vansale_mid ="";
    private boolean feature_stock_restrict = false;
    private int supplier_id = 0;
    private int customer_id;
    private int beatplanid;
    ComboCartObject cart;
    private int customer_territory_id;
    private Bundle bundle;
    List<OEDataRow> pricelistitems = new ArrayList<OEDataRow>();
    int pricelist_id = 0;
    OEDataRow pricelist_row;
    Button dismiss;

    private OEDataRow customerObj;
    private OEDataRow supplier_row;


    /**
     * Returns an empty string when the quantity may be added and a message to show otherwise. Any
     * exception also yields a message, so callers must treat any non-empty result as a refusal.
     * Return lines always pass, and so does everything while stock restriction is off.
     */
    private String PerformStockCheck(String type ,int number,OEDataRow p,int Ptype_id){
        try {

            if(feature_stock_restrict == true && !type.equalsIgnoreCase("return")) {

                ProductUomDB db = new ProductUomDB(getActivity());
                int Qty = number;
                // stock already taken by other cart lines of this product, in base units
                float Usage = 0;

                for (OEDataRow row : cart.cartItemList) {
                    if (p.getInt("id").equals(row.getInt("product_id"))) {
                        if(!row.getString("type").equalsIgnoreCase("return")) {
                            // Lines with this product's base unit and the same type are not
                            // counted. Every other non-return line of this product adds to Usage.
                            if (row.getInt("product_uom") != p.getM2ORecord("uom_id").getID() || !row.getString("type").equalsIgnoreCase(type)) {
                                if (row.getInt("product_uom") != 0 && row.getInt("product_uom") != p.getM2ORecord("uom_id").getID()) {
                                    OEDataRow pt = db.select(row.getInt("product_uom"));
                                    // Usage is kept in base units, so 3 lines of a unit with
                                    // factor_inv 12 add 36.
                                    Usage += row.getInt("product_uom_qty") * pt.getFloat("factor_inv");
                                } else {
                                    OEDataRow pt = db.select(p.getM2ORecord("uom_id").getID());
                                    Usage += row.getInt("product_uom_qty") * pt.getFloat("factor_inv");
                                }
                            }
                        }
                    }
                }

                if (Ptype_id != 0 && Ptype_id != p.getM2ORecord("uom_id").getID()) {
                    OEDataRow ptype = db.select(Ptype_id);
                    // For example, Qty 2 of a unit with factor_inv 12 is 24 base units. With Usage
                    // 36 that makes 60, which is refused when avail_qty is below 60. The message
                    // converts stock back to the chosen unit, so avail_qty 48 shows as 4.
                    if (Qty * ptype.getFloat("factor_inv") + Usage > p.getInt("avail_qty")) {
                        return "Available stock of " + p.getString("name") + " is " + Math.round((float) p.getInt("avail_qty") / ptype.getFloat("factor_inv")) + " " + ptype.getString("name") + " only";
                    }

                } else {
                    if (Qty + Usage > p.getInt("avail_qty")) {
                        return "Available stock of " + p.getString("name") + " is only " + Math.round((float) p.getInt("avail_qty") / p.getFloat("factor_inv")) + " " + p.getString("default_uom_name");
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return "Failed to add product to cart!!!";
        }


        return "";

    }

    private void findPricelist() throws Exception {
        // Rebuilt from scratch on each call. In the query below, partner_priority 1 marks schemes
        // linked to the customer and 2 those linked to the supplier. Sorting puts customer schemes
        // first, then orders by scheme priority.
        schemeProductRows = new ArrayList<>();
        /*
        >>>SCHEME PRICE<<<
         */
        String sp_rt_sql = "SELECT A.*, spm.product_id, spm.value from (  " +
                "SELECT ss.id as scheme_id, 1 as partner_priority, ss.priority from retailer_sale_scheme rss  " +
                "inner join sale_scheme ss on rss.scheme_id = ss.id  " +
                "where scheme_type = 'spl_price' and ss.s_type = 'P' and rss.retailer_id =  " + customer_id + " " +
                "UNION   " +
                "SELECT ss.id as scheme_id, 2 as partner_priority, ss.priority from retailer_sale_scheme rss  " +
                "inner join sale_scheme ss on rss.scheme_id = ss.id  " +
                "where scheme_type = 'spl_price' and ss.s_type = 'P' and rss.retailer_id =  " + supplier_id + " " +
                ") as A   " +
                "left join scheme_product_mapping spm on spm.scheme_id = A.scheme_id " +
                "group by product_id order by partner_priority asc,A.priority asc";
        SaleSchemeDB db = new SaleSchemeDB(mContext);
        Cursor scheme_cursor = db.RawQuery(sp_rt_sql);
        // Names and types here mirror the columns the query selects.
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("scheme_id", "Scheme ID", BaseFields.integer()));
        columns.add(new OEColumn("partner_priority", "partner Priority", BaseFields.varchar(50)));
        columns.add(new OEColumn("priority", "priority", BaseFields.varchar(50)));
        columns.add(new OEColumn("product_id", "Product ID", BaseFields.integer()));
        columns.add(new OEColumn("value", "Value", BaseFields.numeric()));
        // With no rows, schemeProductRows stays empty.
        if (scheme_cursor.moveToFirst()) {
            /*
            ### SCHEME CODE =================
             */
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn col : columns) {
                    row.put(col.getName(), db(getActivity()).createRowData(col, scheme_cursor));
                }
                schemeProductRows.add(row);
            } while (scheme_cursor.moveToNext());
        }



/*
GET DISTRIBUTOR PRICELIST
 */
        if (customer_id != 0) {
            DistributorDB rdb = new DistributorDB(mContext);
            OEDataRow customer = rdb.select(customer_id);
            if (customer.hasField("pricelist_id") && customer.getM2ORecord("pricelist_id").getID() > 0) {
                PricelistDB pdb = new PricelistDB(mContext);
                OEDataRow pricelist = pdb.select(customer.getM2ORecord("pricelist_id").getID());
                if (pricelist.hasField("active") && pricelist.getBoolean("active")) {
                    pricelist_id = pricelist.getInt("id");
                    pricelist_row = pricelist;
                }
            }
        }
/*
GET SUPPLIER PRICELIST IF NOT CUSTOMER PRICELIST FOUND
 */
        if (pricelist_id == 0 && supplier_id != 0) {
            DistributorDB rdb = new DistributorDB(mContext);
            OEDataRow supplier = rdb.select(supplier_id);
            if (supplier.hasField("pricelist_id") && supplier.getM2ORecord("pricelist_id").getID() > 0) {
                PricelistDB pdb = new PricelistDB(mContext);
                OEDataRow pricelist = pdb.select(supplier.getM2ORecord("pricelist_id").getID());
                if (pricelist.hasField("p_type") && pricelist.getString("p_type").equalsIgnoreCase("P")) {
                    if (pricelist.hasField("active") && pricelist.getBoolean("active")) {
                        pricelist_id = pricelist.getInt("id");
                        pricelist_row = pricelist;
                    }
                }
            }
        }
    }

    /**
     * Fills the price fields of the product from the first pricelist item for it and returns the
     * same row. A null or failing pricelist_row leaves the product as it came in.
     */
    private OEDataRow MergePricelistValues(OEDataRow product){

        String pricemode = "from_pricelist";
        try {
            if (pricelist_row.hasField("p_mode")) {
                pricemode = pricelist_row.getString("p_mode");
            }
            boolean isAlreadySet = false; // set once a matching item has been handled, so hide_products no longer applies
            for (OEDataRow temp : pricelistitems) {
                try {
                    if (temp.hasField("product_id") && temp.getM2ORecord("product_id").getID() == product.getInt("id")) {
                        try {
                            ProductsDB pdb = new ProductsDB(mContext);
                            OEDataRow prow = pdb.select(product.getInt("id"));
                            // This is the default for old_lst_price. It is kept when the mode sets
                            // nothing else, such as an unknown p_mode or a missing final_price.
                            product.put("old_lst_price", product.getDouble("lst_price"));
                            if (pricemode.equalsIgnoreCase("from_pricelist")) {
                                if (temp.hasField("final_price")) {
                                    product.put("lst_price", temp.getDouble("final_price"));
                                    product.put("old_lst_price", temp.getDouble("lst_price"));
                                }
                            } else if (pricemode.equalsIgnoreCase("from_sale_price")) {
                                if (product.hasField("price") && product.getDouble("price") > 0) {
                                    // For example, price 100 with percent_price 10 gives lst_price
                                    // 90 and old_lst_price 100.
                                    product.put("lst_price", product.getDouble("price") * (1 - temp.getDouble("percent_price") / 100));

                                    product.put("old_lst_price", product.getDouble("price"));
                                } else {
                                    if (prow.hasField("lst_price")) {
                                        product.put("lst_price", prow.getDouble("lst_price") * (1 - temp.getDouble("percent_price") / 100));
                                        product.put("old_lst_price", product.getDouble("lst_price"));
                                    } else {
                                        product.put("lst_price", temp.getDouble("final_price"));
                                    }
                                }
                            } else if (pricemode.equalsIgnoreCase("from_mrp")) {
                                if (product.hasField("t_mrp") && product.getDouble("t_mrp") > 0) {
                                    product.put("lst_price", product.getDouble("t_mrp") * (1 - temp.getDouble("percent_price") / 100));
                                    product.put("old_lst_price", product.getDouble("t_mrp"));
                                } else {
                                    if (prow.hasField("mrp")) {
                                        product.put("lst_price", prow.getDouble("mrp") * (1 - temp.getDouble("percent_price") / 100));
                                        product.put("old_lst_price", product.getDouble("mrp"));
                                    } else {
                                        product.put("lst_price", temp.getDouble("final_price"));
                                    }
                                }
                            }
                            // Copied for every matched item, whatever the price mode.
                            product.put("percent_price", temp.getDouble("percent_price"));
                            product.put("final_price", temp.getDouble("final_price"));
                            product.put("margin_variable", temp.getBoolean("margin_variable"));
                            product.put("price_min_margin", temp.getDouble("price_min_margin"));
                            product.put("price_max_margin", temp.getDouble("price_max_margin"));
                            product.put("hide", temp.getBoolean("hide"));
                            if (temp.hasField("extra_margin")) {
                                isAlreadySet = true;
                                product.put("extra_margin", temp.getDouble("extra_margin"));
                            }
                            if (temp.hasField("fixed_cost")) {
                                product.put("fixed_cost", temp.getDouble("fixed_cost"));
                            } else {
                                product.put("fixed_cost", 0);
                            }
                            product.put("pricelist_name", pricelist_row.getString("name"));
                            return product;
                        } catch (Exception ex) {
                            isAlreadySet = true;
                            ex.printStackTrace();
                        }
                    } else if (product.hasField("price") && product.getDouble("price") > 0) {
                        // An item for another product resets lst_price to this product's own price
                        // when it has one.
                        product.put("lst_price", product.getDouble("price"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // This runs after every item that did not end in a return. A product with no
                // matching item is hidden when the pricelist sets hide_products. With no pricelist
                // items at all the loop never runs and nothing is hidden.
                if(!isAlreadySet && pricelist_row.hasField("hide_products") && pricelist_row.getBoolean("hide_products")){
                    product.put("hide",true);
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return product;
    }

    private void loadPricelist() throws Exception {
        PricelistItemDB db = new PricelistItemDB(mContext);
        pricelistitems = db.selectRaw("pricelist_id =" + pricelist_id);
        final List<Integer> priceListIDs = new ArrayList<>();
        priceListIDs.add(pricelist_id);
        try {
            // When nothing is stored locally, the items are downloaded and read again. If the
            // second read is also empty an error is shown; otherwise the whole page is rebuilt
            // with the items.
            if(pricelistitems.size() == 0) {
                BaseFragment.PerformAsyncTask(mContext, "Syncing Pricelist", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        PricelistItemDB.DownloadPricelistItems(mContext, priceListIDs);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        PricelistItemDB db = new PricelistItemDB(mContext);
                        pricelistitems = db.selectRaw("pricelist_id =" + pricelist_id);
                        if(pricelistitems.size() == 0){
                            Toast.makeText(mContext,"Pricelist Configuration error. Kindly check with Support Team.",Toast.LENGTH_SHORT).show();
                        }else{
                            RefreshFullPage();
                        }
                        return null;
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs with the current pricelist_id whether or not items were found locally. A
        // pricelist_id of 0 is passed on unchanged.
        cart.setupPricelist(pricelist_id);
    }

    @Override
    public void LoadDataAndSetupTabs() throws Exception {
        // Tabs are built only once the cart knows the supplier territory. Until then only the
        // territory lookup runs.
        if(cart.supplier_territory_id == 0) {
             getSupplierTerritory(mContext,supplier_id,customer_id);
        }else{
            super.LoadDataAndSetupTabs();
        }
    }

    private void RefreshFullPage(){
        try {
           if(supplier_id != 0){
               SupplierDB dst = new SupplierDB(mContext);
               OEDataRow supplier = dst.select(supplier_id);
               supplier_row = supplier;
               if(supplier_row != null){
                   distributorSelect.setText(supplier_row.getString("name"));
               }else{
                   distributorSelect.setText("Distributor Not Set");
               }
           }else{
               distributorSelect.setText("Distributor Not Set");
           }
            // With the territory product module, each partner's territory comes from its first
            // territory_product row. Without the module, the territory fields of the partner
            // records are used. A partner with no match keeps its earlier territory.
            if(ModulesConfig.IsInstalled("module_territory_product",mContext) == true){
                TerritoryProductDB tterritory = new TerritoryProductDB(mContext);
                if(customer_id > 0){
                    List<OEDataRow> customer_territory = tterritory.selectRaw("distributor_id="+customer_id,"",1);
                    if(customer_territory != null && customer_territory.size() > 0){
                        cart.territory_id = customer_territory.get(0).getInt("territory_id");
                    }
                }
                if(supplier_id > 0){
                    List<OEDataRow> supplier_territory = tterritory.selectRaw("distributor_id="+supplier_id,"",1);
                    if(supplier_territory != null && supplier_territory.size() > 0){
                        cart.supplier_territory_id = supplier_territory.get(0).getInt("territory_id");
                    }
                }
            }else{
                if(customerObj != null && customerObj.hasField("territory_id")){
                    cart.territory_id = customerObj.getM2ORecord("territory_id").getID();
                }
                if(supplier_row != null && supplier_row.hasField("territory_id")){
                    cart.supplier_territory_id = supplier_row.getM2ORecord("territory_id").getID();
                }
            }
            // The cart is built anew with the current supplier, territory and pricelist. cash_dis
            // from the incoming bundle is carried over to it.
            cart = ComboCartObject.Initialize(getActivity(), customerObj, beatplanid, beatscheduleid, vansale_mid, customer_territory_id, supplier_id, pricelist_id, bundle, false, "P");
            if(bundle.containsKey("cash_dis")){
                cart.bundle.putInt("cash_dis",bundle.getInt("cash_dis"));
            }
            RefreshPage();
            updateCartDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ShowChangeDistributorPopup(){
        final PopupWindow popupWindow;
        final List<OEDataRow> DistributorIDs = new ArrayList<>();
        final MainActivity main;
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.distributor_selector_popup, null);

        final Spinner spn_distributor = (Spinner) popupView.findViewById(R.id.spn_distributor);
        popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        try {
            DistributorDB ddb = new DistributorDB(mContext);
            ResTerritoryDB rt = new ResTerritoryDB(mContext);

            List myterritoryids = rt.getMyTerritoryIDs();
            String query = "select t.name,d.name,tp.distributor_id,tp.territory_id  from territory_product tp " +
                    " left join res_territory t on tp.territory_id = t.id left join res_distributor d on tp.distributor_id = d.id" +
                    " where tp.territory_id IN ( "+myterritoryids.toString().replace("[","").replace("]","")+" )  group by tp.distributor_id,tp.territory_id";

            Cursor cursor = ddb.RawQuery(query);
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("territory_name", cursor.getString(0));
                    row.put("distributor_name", cursor.getString(1));
                    row.put("distributor_id", cursor.getInt(2));
                    row.put("territory_id", cursor.getInt(3));
                    row.put("title", "D - " + cursor.getString(1));
                    row.put("details", "T - " + cursor.getString(0));
                    DistributorIDs.add(row);
                } while (cursor.moveToNext());
            }else{
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                return;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        OEDataRowSpinnerAdapter adapter2 = new OEDataRowSpinnerAdapter(mContext,R.layout.custom_spinner_listitem , DistributorIDs);
        spn_distributor.setAdapter(adapter2);
        final Button add_btn = (Button)popupView.findViewById(R.id.btn_add_distributor_to_report);
        add_btn.setText("SELECT");
        add_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    OEDataRow selectedRow = (OEDataRow)spn_distributor.getSelectedItem();
                    // Choosing a row switches the supplier and territory and then rebuilds the
                    // page. The popup closes even if this fails.
                    supplier_id = selectedRow.getInt("distributor_id");
                    customer_territory_id = selectedRow.getInt("territory_id");
                    RefreshFullPage();
                }catch(Exception E){
                    Toast.makeText(getActivity(),"Some Error Occured",Toast.LENGTH_LONG).show();}
                popupWindow.dismiss();
            }
        });

        Button cancel_btn = (Button)popupView.findViewById(R.id.btn_add_distributor_to_report_cancel);
        cancel_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                AppScope app = new AppScope(getActivity());
                MainActivity main = app.main();
                main.mainframe.getForeground().setAlpha(0);
            }
        });
        AppScope app = new AppScope(getActivity());
        main = app.main();
        // Dims the main frame (alpha runs 0 to 255) while the popup is open. The dismiss listener
        // sets it back to 0.
        main.mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown only after the drawer layout is attached, because
        // showAtLocation needs the anchor's window token.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL,0,0);
            }
        });
    }
}
