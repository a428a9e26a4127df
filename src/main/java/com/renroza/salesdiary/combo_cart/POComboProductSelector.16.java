package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for choosing combo products into a POCartObject cart, priced from a selling pricelist.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {
    private int retailer_id, territory_id, distributor_id;
    int pricelist_id = 0;
    POCartObject cart;
    OEDataRow pricelist_row;
    private boolean feature_strict_pricelist;
    List<OEDataRow> pricelistitems = new ArrayList<>();
    PopupWindow popupWindow;
    boolean invalidPricelist = false;
    String invalid_price_message = "";
    Button dismiss;

    List<OEDataRow> uomData;
    /**
     * Sums quantity and value over rows with a positive sale_val and writes the result into the
     * footer text. Without discount fields the value is sale_val * lst_price. With mrp_discount
     * and no feature flag it is a percent off lst_price: 3 units at 100 with 10 percent give 270.
     */
    private void updateVariantTotal(List<OEDataRow> linesToCount, TextView text_sale_amount_footer_grid) {
        double total_count=0;
        double total_price=0;
        boolean feature_card_rate = ModulesConfig.IsInstalled("feature_card_rate",mContext);
        boolean feature_mrp_discount = ModulesConfig.IsInstalled("feature_mrp_discount",mContext);
        boolean feature_price_value_discount = ModulesConfig.IsInstalled("feature_price_value_discount",mContext);

        for(OEDataRow row: linesToCount){
            // Rows with no quantity or a non-positive one add to neither the count nor the total.
            if(!row.hasField("sale_val") || row.getInt("sale_val") <=0){ continue;}
            Double v_amount =0.0, updatedCardRate=0.0, unitMeasure=0.0;
            if(feature_card_rate){
                if(row.hasField("attribute_json")){
                    try {
                        JSONObject attributeJson = new JSONObject(row.getString("attribute_json"));
                        // updatedCardRate takes precedence over cardRate. A parse failure leaves
                        // both values at 0.0.
                        if(row.hasField("updatedCardRate")){
                            updatedCardRate = row.getDouble("updatedCardRate");
                        } else if(row.hasField("cardRate")){
                            updatedCardRate = row.getDouble("cardRate");
                        }
                        if(attributeJson.has("Unit Measure")) {
                            unitMeasure = attributeJson.getDouble("Unit Measure");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            if(row.hasField("lst_price")){
                // The MRP discount feature is checked first, so when both discount features are
                // on, the percentage off MRP wins.
                if(feature_mrp_discount && row.hasField("mrp_discount")) {
                    // APPLY DISCOUNT (IF ANY)
                    Double discount_amt = 0.0;
                    try{
                        if(row.getDouble("mrp_discount") >0){
                            // Example: mrp 200 with mrp_discount 5 gives a discount of 10 and a
                            // unit price of 190.
                            discount_amt = (row.getDouble("mrp") * row.getDouble("mrp_discount")/100);
                        }
                    }catch (Exception e){e.printStackTrace();
                        // A failed read falls back to no discount instead of aborting the whole
                        // total.
                        discount_amt = 0.0;
                    }
                    v_amount = row.getInt("sale_val") * (row.getDouble("mrp")-discount_amt);
                }else if(feature_price_value_discount && row.hasField("mrp_discount")) {
                    Double discount_amt = 0.0;
                    try {
                        // Without a Unit Measure attribute the discount applies once per unit.
                        double uom = 1.0;
                        JSONObject attr = null;
                        if(row.hasField("attribute_json")){
                            attr = row.getJSON("attribute_json");
                            if(attr != null) {
                                if(attr.has("Unit Measure")){
                                    uom = attr.getDouble("Unit Measure");
                                }
                            }
                        }

                        if(row.getDouble("mrp_discount") >0){
                            // Here mrp_discount is an amount per unit measure, not a percent:
                            // discount 2 with Unit Measure 4 takes 8 off lst_price, so 3 units at
                            // 100 give 3 * 92 = 276.
                            discount_amt = (row.getDouble("mrp_discount") * uom);
                        }
                    }catch (Exception e){e.printStackTrace();
                        discount_amt = 0.0;
                    }
                    v_amount = row.getInt("sale_val") * (row.getDouble("lst_price")-discount_amt);
                }else if(row.hasField("mrp_discount")){
                    // APPLY DISCOUNT (IF ANY)
                    Double discount_amt = 0.0;
                    try{
                        if(row.getDouble("mrp_discount") >0){
                            discount_amt = (row.getDouble("lst_price") * row.getDouble("mrp_discount")/100);
                        }
                    }catch (Exception e){e.printStackTrace();
                        discount_amt = 0.0;
                    }
                    v_amount = row.getInt("sale_val") * (row.getDouble("lst_price")-discount_amt);
                }else {
                    v_amount = row.getInt("sale_val") * row.getDouble("lst_price");
                }
                total_price += v_amount;
            }
            // Rows lacking lst_price still count as items but add nothing to the price.
            total_count += row.getInt("sale_val");
        }
        // The text is the currency symbol, the rounded total, then the item count in parentheses
        // with no space before it.
        text_sale_amount_footer_grid.setText(MainActivity.currency_symbol+" "+MathHelper.roundConfig(""+total_price)+"("+(int)total_count+" items)");
    }
    private void updateVariantsCount(){
    }

    /**
     * Looks first at the retailer's project pricelist, then at the territory's. A pricelist is
     * only taken when its p_type is "S" (any case) and it is active. If neither qualifies,
     * pricelist_id keeps its previous value.
     */
    private void findPricelist() throws Exception {
        if(retailer_id != 0) {
            ProjectsDB projectsDB = new ProjectsDB(mContext);
            OEDataRow project = projectsDB.select(retailer_id);
            if (project.hasField("pricelist_id") && project.getM2ORecord("pricelist_id").getID() > 0) {
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow pricelist = pricelistDB.select(project.getM2ORecord("pricelist_id").getID());
                if(pricelist.hasField("p_type") && pricelist.getString("p_type").equalsIgnoreCase("S") && pricelist.hasField("active") && pricelist.getBoolean("active")) {
                    pricelist_id = pricelist.getInt("id");
                    pricelist_row = pricelist;
                    return;
                }
            }
        }
        // The territory is consulted only when no retailer pricelist was taken, so a retailer
        // pricelist always takes precedence.
        if (this.pricelist_id == 0 && territory_id != 0) {
            ResTerritoryDB territoryDB = new ResTerritoryDB(mContext);
            OEDataRow territory = territoryDB.select(territory_id);
            if (territory != null) {
                if (territory.hasField("pricelist_id") && territory.getM2ORecord("pricelist_id").getID() > 0) {
                    PricelistDB pricelistDB = new PricelistDB(mContext);
                    OEDataRow pricelist = pricelistDB.select(territory.getM2ORecord("pricelist_id").getID());
                    if (pricelist.hasField("p_type") && pricelist.getString("p_type").equalsIgnoreCase("S") && pricelist.hasField("active") && pricelist.getBoolean("active")) {
                        pricelist_id = pricelist.getInt("id");
                        pricelist_row = pricelist;
                    }
                }
            }
        }
    }

    private void loadPricelist() throws Exception {
        // When no items are stored locally, they are downloaded in the background and re-read.
        // Success refreshes the whole page, and a second empty read shows a toast.
        pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id ="+pricelist_id);
        final List<Integer> priceListIDs = new ArrayList<>();
        priceListIDs.add(pricelist_id);
        try {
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
                        pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id =" + pricelist_id);
                        if (pricelistitems.size() == 0) {
                            Toast.makeText(mContext, "Pricelist Configuration error. Kindly check with Support Team.", Toast.LENGTH_SHORT).show();
                        }else{
                            RefreshFullPage(territory_id, distributor_id);
                        }
                        return null;
                    }
                });

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // This runs right away, before the background download above finishes, and also when the
        // pricelist has no items.
        cart.setupPricelist(pricelist_id);
    }

    /**
     * Rewrites the row's lst_price from the first pricelist item for its product and copies that
     * item's margin fields. Mode "from_pricelist" is used when p_mode is absent. In strict mode
     * each problem is appended to invalid_price_message, and invalidPricelist is set. The same row
     * object is returned.
     */
    private OEDataRow MergePricelistValues(OEDataRow row){
        try {
            ProductsDB productsDB;
            OEDataRow product = null;
            boolean matched = false;
            String pricelist_mode = "from_pricelist";

            // If pricelist_row is null, the outer catch logs it and the row comes back unchanged.
            if(pricelist_row.hasField("p_mode")){
                pricelist_mode = pricelist_row.getString("p_mode");
            }

            for(OEDataRow pitem: pricelistitems){
                boolean sameProduct;
                try {
                    // Items whose product reference cannot be read are skipped.
                    sameProduct = pitem.hasField("product_id") && pitem.getM2ORecord("product_id").getID() == row.getInt("id");
                }catch (Exception e){
                    e.printStackTrace();
                    continue;
                }
                if(sameProduct){
                    // A failure while merging one item is logged and the remaining items are still checked
                    try {
                        productsDB = new ProductsDB(mContext);
                        product = productsDB.select(row.getInt("id"));
                        // The current lst_price is saved first, so old_lst_price holds the
                        // pre-merge price unless a mode below overwrites it.
                        row.put("old_lst_price", row.getDouble("lst_price"));

                        if(pricelist_mode.equalsIgnoreCase("from_pricelist")) {

                            // Calculation is done directly from Pricelist
                            if(pitem.hasField("final_price")){
                                row.put("lst_price", pitem.getDouble("final_price"));
                                row.put("old_lst_price", pitem.getDouble("lst_price"));
                            }else if (this.feature_strict_pricelist){
                                invalidPricelist = true;
                                // Messages accumulate one line per product across calls.
                                invalid_price_message += ("\n"+row.getString("name")+" Pricelist price is not defined.");
                                matched = true;
                                break;
                            }
                        }else if(pricelist_mode.equalsIgnoreCase("from_mrp")){
                            // Calculation is done from MRP
                            if(row.hasField("t_mrp") && row.getDouble("t_mrp") >0.0){
                                // Example: t_mrp 200 with percent_price 15 gives lst_price 170 and
                                // old_lst_price 200.
                                row.put("lst_price",  row.getDouble("t_mrp") * (1 - (pitem.getDouble("percent_price")/100)));
                                row.put("old_lst_price", row.getDouble("t_mrp"));
                            }else if(product.hasField("mrp")){
                                row.put("lst_price",  product.getDouble("mrp") * (1 - (pitem.getDouble("percent_price")/100)));
                                row.put("old_lst_price", row.getDouble("mrp"));
                                // The strict check comes after lst_price is rewritten, so a
                                // flagged row still carries the computed price.
                                if(this.feature_strict_pricelist && product.getDouble("mrp") < 1){
                                    invalidPricelist = true;
                                    invalid_price_message += ("\n"+row.getString("name")+" Product MRP price is not defined.");
                                    matched = true;
                                    break;
                                }
                            }else{
                                row.put("lst_price", pitem.getDouble("final_price"));
                                if (this.feature_strict_pricelist){
                                    invalidPricelist = true;
                                    invalid_price_message += ("\n"+row.getString("name")+" Product MRP price is not defined.");
                                    matched = true;
                                    break;
                                }
                            }
                        }else if(pricelist_mode.equalsIgnoreCase("from_sale_price")){
                            // Calculation is done from Sale Price
                            if(row.hasField("price") && row.getDouble("price") >0.0){
                                // Example: price 120 with percent_price 25 gives lst_price 90.
                                row.put("lst_price",  row.getDouble("price") * (1 - (pitem.getDouble("percent_price")/100)));
                                row.put("old_lst_price", row.getDouble("price"));
                            }else if(product.hasField("lst_price")){
                                row.put("lst_price",  product.getDouble("lst_price") * (1 - (pitem.getDouble("percent_price")/100)));
                                row.put("old_lst_price", row.getDouble("lst_price"));
                                if(this.feature_strict_pricelist && product.getDouble("lst_price") < 1){
                                    invalidPricelist = true;
                                    invalid_price_message += ("\n"+row.getString("name")+" Product Sale price is not defined.");
                                    matched = true;
                                    break;
                                }
                            }else{
                                row.put("lst_price", pitem.getDouble("final_price"));
                                if (this.feature_strict_pricelist){
                                    invalidPricelist = true;
                                    invalid_price_message += ("\n"+row.getString("name")+" Product Sale price is not defined.");
                                    matched = true;
                                    break;
                                }
                            }
                        }else{
                            if (this.feature_strict_pricelist){
                                invalidPricelist = true;
                                invalid_price_message += ("\n"+row.getString("name")+" Product pricelist mode is not defined.");
                                matched = true;
                                break;
                            }
                        }

                        // This catches a zero or negative result from any mode, e.g. percent_price
                        // 100 gives lst_price 0.
                        if (this.feature_strict_pricelist && row.getDouble("lst_price") <= 0){
                            invalidPricelist = true;
                            invalid_price_message += ("\n"+row.getString("name")+" Invalid Price : " + MathHelper.roundConfig(row.getString("lst_price")));
                            matched = true;
                            break;
                        }
                        // Margin fields are only copied once the price has passed the strict
                        // checks.
                        row.put("percent_price", pitem.getDouble("percent_price"));
                        row.put("final_price", pitem.getDouble("final_price"));
                        row.put("margin_variable", pitem.getBoolean("margin_variable"));
                        row.put("price_min_margin", pitem.getDouble("price_min_margin"));
                        row.put("price_max_margin", pitem.getDouble("price_max_margin"));
                        row.put("hide", pitem.getBoolean("hide"));
                        if(pitem.hasField("extra_margin")){
                            row.put("extra_margin", pitem.getDouble("extra_margin"));
                        }
                        if(pitem.hasField("fixed_cost")){
                            row.put("fixed_cost", pitem.getDouble("fixed_cost"));
                        }else {
                            row.put("fixed_cost", 0);
                        }

                        row.put("pricelist_name", pricelist_row.getString("name"));
                        matched = true;
                        // Only the first item for a product is applied; later items for the same
                        // product are ignored.
                        break;
                    }catch (Exception e){
                        // Marking matched keeps the row out of the no-item fallback below, even
                        // though the failing item left its fields partly written.
                        matched = true;
                        e.printStackTrace();
                    }
                }
            }
            // When no item matches, the row is hidden if the pricelist hides products, and it
            // falls back to a positive price.
            if(!matched){
                if(pricelist_row.hasField("hide_products") && pricelist_row.getBoolean("hide_products")){
                    row.put("hide", true);
                }
                if(row.hasField("price") && row.getDouble("price") >0.0){
                    row.put("lst_price", row.getDouble("price"));
                }
                if (this.feature_strict_pricelist){
                    invalidPricelist = true;
                    invalid_price_message += ("\n"+row.getString("name")+" Product pricelist item is not defined.");
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {
    }

    /**
     * Opens a full-screen popup listing the active, non-hidden units in the same category as the
     * row's unit, in sequence order. OK turns the entered quantities into a base count. For
     * example, 2 of a unit with factor_inv 12 plus 3 with factor_inv 1 give sale_val 27.
     */
    private void ShowUOMPicker(Context mContext, final OEDataRow row,final EditText etSaleValue) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.uom_picker_popup
                ,null);
        final int width = ViewGroup.LayoutParams.MATCH_PARENT;
        final int height = ViewGroup.LayoutParams.MATCH_PARENT;
        popupWindow = new PopupWindow(customView, width, height);
        // Initialize more widgets from uom_picker_popup.xml
        final LinearLayout uom_layout = (LinearLayout) customView.findViewById(R.id.uom_layout);
        TextView variantName = (TextView) customView.findViewById(R.id.templateName);
        variantName.setText(row.getString("name"));

        ProductUomDB productUomDB  = new ProductUomDB(mContext);
        uomData = productUomDB.selectRaw("active = 'true' and hide_in_stock = 'false'  and category_id = "+row.getM2ORecord("uom_id").browse().getM2ORecord("category_id").getID()," Order By sequence asc");

        if(uomData.size() >0){
            final JSONObject updatejson;
            JSONObject json = new JSONObject();
            if(row.hasField("uom_json")){
                json= row.getJSON("uom_json");
            }
            // With no uom_json on the row this stays an empty object, so no field is prefilled.
            updatejson = json;
            uom_layout.setVisibility(View.VISIBLE);
            uom_layout.removeAllViews();
            for(int i=0; i < uomData.size(); i++){
                final OEDataRow uomrow =  uomData.get(i);
                LinearLayout addview = (LinearLayout) ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.audit_product_grid_item, null);
                final EditText value = (EditText) addview.findViewById(R.id.value);
                TextView product_tag_name = (TextView) addview.findViewById(R.id.uomName);
                value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus){
                            if(!value.getText().toString().equalsIgnoreCase("")) {
                                uomrow.put("qty",value.getText());
                            }
                        }
                    }
                });
                value.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        // qty is kept on the uomData row itself, and uomData is reloaded on every
                        // opening.
                        uomrow.put("qty",s.toString());
                    }
                });
                product_tag_name.setText(uomrow.getString("name"));

                if(updatejson.has(uomrow.getString("id"))){
                    // Setting the text fires the watcher below, so each prefilled quantity from
                    // uom_json is also written into that unit's qty before OK is pressed.
                    value.setText(updatejson.getString(uomrow.getString("id")));
                }
                uom_layout.addView(addview);
            }
        }

        Button okButton = (Button) customView.findViewById(R.id.okNumButton);
        Button cancelButton = (Button) customView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject newjson = new JSONObject();
                // Only units holding both factor_inv and qty count toward the total or appear in
                // the new uom_json.
                int finalVal=0;for(OEDataRow uom:uomData){

                    try {
                        if(uom.hasField("factor_inv") && uom.hasField("qty")) {
                            finalVal += (uom.getInt("factor_inv") * uom.getInt("qty"));
                            newjson.put(uom.getString("id"), uom.getInt("qty"));
                        }

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                // The previous uom_json is replaced as a whole.
                row.put("uom_json",newjson);
                row.put("sale_val", finalVal);
                etSaleValue.setText(""+finalVal);
                popupWindow.dismiss();
            }
        });
        // Focusable lets the EditTexts inside the popup receive keyboard input.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the dimming set before showing, whichever way the popup is closed.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });


        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // Show the popup window
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }

}
