package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Fragment that lets the user enter sale quantities for products in a combo cart. It also shows
 * scheme and variant details, and records retailer stock counts.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {
    Button dismiss;
    ComboCartObject cart;
    private int customer_id;
    private int current_selected_uom_id;
    EditText lastItem;
    private int beatplanid;
    /**
     * Stays false unless set elsewhere. While false, makeSaleEntry skips the MBQ range checks
     * entirely.
     */
    private boolean feature_secondary_suggested_order = false;

    private int beatscheduleid = 0;

    /**
     * Applies a typed quantity to the cart. It returns false when the entry is rejected, either by
     * the MBQ range check or by the stock check. lastItem must already point at the EditText being
     * edited, because both reject paths write back into it.
     */
    private boolean makeSaleEntry(OEDataRow product, int qty, TextView mbqWarning)
    {
        int default_uom_id = 0 ;
        // Cleared on every call so a scheme picked for an earlier product is not carried into this
        // entry.
        scheme_id = 0;
        Integer sale_qty = 0;
        default_uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        float rate = product.getFloat("lst_price");
        // Starts as the product's own uom_id. It is replaced below only if a "reference" unit is
        // found in uom_json.
        current_selected_uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());

        // Takes the first uom_json key whose unit is typed "reference". If the lookup throws part
        // way, the unit stays at whatever was assigned last.
        try {
            if(product.hasField("uom_json")) {
                Iterator<String> aa = product.getJSON("uom_json").keys();
                while (aa.hasNext()) {
                    String key = aa.next();

                    OEDataRow uomData = new ProductUomDB(mContext).select(Integer.parseInt(key));

                    if (uomData.hasField("uom_type") && uomData.getString("uom_type").equalsIgnoreCase("reference")) {
                        current_selected_uom_id = Integer.parseInt(key);
                        break;
                    }
                }
            }
        }
        catch (Exception e){e.printStackTrace();}


        if(qty > 0){
            if(feature_secondary_suggested_order && product.hasField("sugg")){
                // Rejects the entry when the projected stock (stock_val + qty) falls outside
                // [lmax, umax]. For example, stock_val 4 and qty 3 give 7, which is rejected if
                // lmax is 10.
                if( ( (product.getInt("stock_val") + qty) < product.getInt("lmax")) || ( (product.getInt("stock_val") + qty) > product.getInt("umax")) ){
                    // The rejected entry is zeroed both on screen and on the product row. This
                    // keeps the field, the row and the cart in agreement.
                    lastItem.setText("0");
                    sale_qty = 0;
                    product.put("sale_val",sale_qty);

                    // Drops the free item tied to the previously applied scheme. Otherwise a free
                    // item would stay in the cart with no paid quantity behind it.
                    if(product.hasField("old_scheme_id")) {
                        if (cart.CheckSchemeUsed(product.getInt("old_scheme_id"))) {
                            if (cart.CheckFreeItemAdded(product.getInt("old_scheme_id"))) {
                                cart.cartItemList.remove(cart.freeItemInCart);
                            }
                        }
                    }


                    // Re-adds the line with quantity 0 so the cart reflects the reset. The
                    // product's scheme_id is kept when it has one.
                    if(product.hasField("scheme_id")){
                        AddItemtoCart("normal", product, rate,current_selected_uom_id,0,0.0f,product.getInt("scheme_id"),0, foc_product_id ,0,product.getString("default_uom_name"),0.0f);
                    }else{
                        AddItemtoCart("normal", product, rate,current_selected_uom_id,0,0.0f,0,0, foc_product_id ,0,product.getString("default_uom_name"),0.0f);
                    }

                    BaseFragment.ShowAlertDialog(mContext,"MBQ Warning","Kindly place a valid "+ LabelConfigModel.SecondaryNewOrder +" quantity");

                    // Returns before the stock check, so a rejected MBQ entry never reaches
                    // PerformStockCheck.
                    return false;
                }

                // Even inside [lmax, umax], the warning stays visible unless stock_val + qty also
                // lies within [lmin, umin].
                if ((product.getInt("stock_val") + qty) >= product.getInt("lmin") && (product.getInt("stock_val") + qty) <= product.getInt("umin") ){
                    mbqWarning.setVisibility(View.GONE);
                }else{
                    mbqWarning.setVisibility(View.VISIBLE);
                }
            }

            // An empty message means the stock check passed. Any other text is the reason shown to
            // the user.
            String message = PerformStockCheck("normal",qty , product, current_selected_uom_id);
            if (!message.isEmpty()) {
                // On failure the row keeps its previous sale_val, and the edit field is put back
                // to that value, so the typed quantity is discarded.
                product.put("sale_val", product.getDouble("sale_val"));
                lastItem.setText(product.getInt("sale_val") + "");
                BaseFragment.ShowAlertDialog(getActivity(),"Product Stock",message);

                return false;
            } else {
                // Only this path adds a positive quantity. The scheme and free-product arguments
                // are passed as 0 here.
                AddItemtoCart("normal", product, rate,current_selected_uom_id,qty,0.0f,0,0, 0 ,0,product.getString("default_uom_name"),0.0f);

                product.put("sale_val", qty);
            }

        }else{ sale_qty=0;
            // A zero or negative quantity clears the line instead of rejecting it. This branch
            // always returns true.
            product.put("sale_val", sale_qty);

            if(product.hasField("old_scheme_id")) {
                if (cart.CheckSchemeUsed(product.getInt("old_scheme_id"))) {
                    if (cart.CheckFreeItemAdded(product.getInt("old_scheme_id"))) {
                        cart.cartItemList.remove(cart.freeItemInCart);
                    }
                }
            }


            if(product.hasField("scheme_id")){
                AddItemtoCart("normal", product, rate,current_selected_uom_id,0,0.0f,product.getInt("scheme_id"),0, foc_product_id ,0,product.getString("default_uom_name"),0.0f);
            }else{
                AddItemtoCart("normal", product, rate,current_selected_uom_id,0,0.0f,0,0, foc_product_id ,0,product.getString("default_uom_name"),0.0f);
            }

        }

        return  true;
    }

    /**
     * Summary view with one row per line type, such as normal, damaged or return. Quantities and
     * values are summed across all lines of that type.
     */
    private void displayVariantsDetailsOnly(Context context, LinearLayout skuZoneList, List<OEDataRow> skuObjects, String defaultUom) {

        skuZoneList.removeAllViews();
        Typeface opensans_regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        // This is a HashMap keyed by type. The order of the rows on screen therefore follows the
        // map's iteration order, not the order of skuObjects.
        Map<String, OEDataRow> map = new HashMap<>();

        for (OEDataRow od : skuObjects) {

            if (map.containsKey(od.getString("type"))) {
                OEDataRow rets = map.get(od.getString("type"));

                int qty = rets.getInt("product_uom_qty") + od.getInt("product_uom_qty");

                // Each line's value is rounded before it is added. For example, lines of 2 × 10.5
                // and 3 × 4.0 combine into qty 5 and value 21 + 12 = 33.
                double value = rets.getDouble("value")+MathHelper.round(""+od.getInt("product_uom_qty")*od.getDouble("price_unit"));

                rets.put("product_uom_qty",qty);

                rets.put("value",value);

                map.put(od.getString("type"), rets);

            } else {
                OEDataRow rets = new OEDataRow();
                rets.put("type", od.getString("type"));
                rets.put("product_uom_qty", od.getInt("product_uom_qty"));
                rets.put("value",MathHelper.round(""+od.getInt("product_uom_qty")*od.getDouble("price_unit")));

                map.put(od.getString("type"), rets);
            }
        }

        for (Map.Entry<String, OEDataRow> ets : map.entrySet()) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout listItemView = (LinearLayout) inflater.inflate(R.layout.sku_lineitem, null);

            OEDataRow object = ets.getValue();

            TextView skuCode = (TextView) listItemView.findViewById(R.id.productsitem_code);

            TextView skuType = (TextView) listItemView.findViewById(R.id.productsitem_type);
            // The type label is hidden in this view. The code field carries the
            // SALE/REPLACE/RETURN text instead.
            skuType.setVisibility(View.GONE);
            skuType.setTypeface(opensans_regular);

            skuType.setText(object.getString("type").toUpperCase());

            if (object.getString("type").equalsIgnoreCase("normal")) {
                skuCode.setText("SALE");
                skuCode.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

            } else if (object.getString("type").equalsIgnoreCase("damaged")) {
                skuCode.setText("REPLACE");
                skuCode.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

            } else if (object.getString("type").equalsIgnoreCase("return")) {
                skuCode.setText("RETURN");
                skuCode.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));

            } else {
                // An unrecognised type keeps the layout's default code text but is coloured like a
                // sale.
                skuCode.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

            }

            TextView qty = (TextView) listItemView.findViewById(R.id.productsitem_qty);
            qty.setTypeface(opensans_regular);
            qty.setText(object.getInt("product_uom_qty") + " " + defaultUom);

            TextView value = (TextView) listItemView.findViewById(R.id.productsitem_up);
            value.setTypeface(opensans_regular);
            value.setText(MainActivity.currency_symbol + " " + MathHelper.round(object.getDouble("value") + ""));


            skuZoneList.addView(listItemView);
        }

    }


    /**
     * Detailed view with one row per line, in list order. Each row shows the line's name, type,
     * unit and value.
     */
    private void displayVariants(Context context, LinearLayout skuZoneList, List<OEDataRow> skuObjects, String defaultUom) {

        skuZoneList.removeAllViews();
        Typeface opensans_regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        for (OEDataRow object : skuObjects) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout listItemView = (LinearLayout) inflater.inflate(R.layout.sku_lineitem, null);

            TextView skuCode = (TextView) listItemView.findViewById(R.id.productsitem_code);
            skuCode.setTypeface(opensans_regular);
            skuCode.setText(object.getString("name"));

            TextView skuType = (TextView) listItemView.findViewById(R.id.productsitem_type);
            skuType.setTypeface(opensans_regular);

            skuType.setText(object.getString("type").toUpperCase());
            if (object.getString("type").equalsIgnoreCase("normal")) {
                skuType.setText("SALE");
                skuType.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

            } else if (object.getString("type").equalsIgnoreCase("damaged")) {
                skuType.setText("REPLACE");
                skuType.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

            } else if (object.getString("type").equalsIgnoreCase("return")) {
                skuType.setText("RETURN");
                skuType.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));

            } else {
                skuType.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

            }

            TextView qty = (TextView) listItemView.findViewById(R.id.productsitem_qty);
            qty.setTypeface(opensans_regular);
            // Uses the line's own unit name. If the unit lookup throws, the text falls back to
            // defaultUom.
            try {
                qty.setText(object.getInt("product_uom_qty") + " " + ((new ProductUomDB(context)).select(object.getInt("product_uom").intValue()).getString("name")));

            } catch (Exception e) {
                qty.setText(object.getInt("product_uom_qty") + " " + defaultUom);
                e.printStackTrace();
            }
            TextView value = (TextView) listItemView.findViewById(R.id.productsitem_up);
            value.setTypeface(opensans_regular);
            // The value is qty × price_unit rounded to 2 decimals. For example, 4 × 2.25 shows
            // 9.0.
            value.setText(MainActivity.currency_symbol+" "+MathHelper.round((object.getInt("product_uom_qty")*object.getDouble("price_unit")), 2).toString());

            skuZoneList.addView(listItemView);
        }
    }

    /**
     * Candidate schemes for the popup below. Each entry is matched by its criteria_type against
     * the product.
     */
    List<OEDataRow> schemesAvailable = new ArrayList<>();

    /**
     * Lists the schemes that apply to a product. They are grouped in the order category, product,
     * brand, template. Each group is searched only when the product's matching *_scheme count is
     * at least 1.
     */
    private void showSchemeDetailsPopup(OEDataRow product) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View popupView = inflater.inflate(R.layout.scheme_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,

                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layoutOfPopup = (LinearLayout) popupView.findViewById(R.id.itemsView);
        ImageView closePopUp = (ImageView) popupView.findViewById(R.id.closePopUp);
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
                popupWindow.dismiss();
            }
        });

        layoutOfPopup.removeAllViews();

        List<OEDataRow> listSchemes = new ArrayList<>();

        if (product.getInt("category_scheme") >= 1) {
            for (OEDataRow schemeRow : schemesAvailable) {
                if (schemeRow.hasField("criteria_type")) {

                    if (schemeRow.getString("criteria_type").equalsIgnoreCase("category") && schemeRow.hasField("criteria_category_id")) {
                        if (product.getM2ORecord("categ_id").getID() == schemeRow.getInt("criteria_category_id").intValue()) {
                            OEDataRow data = new OEDataRow();
                            data.put("schemeID", schemeRow.getInt("scheme_id"));
                            data.put("criteriaType", "category");
                            data.put("criteriaID", product.getM2ORecord("categ_id").getID());
                            listSchemes.add(data);
                        }
                    }
                }
            }
        }

        if (product.getInt("product_scheme") >= 1) {

            for (OEDataRow schemeRow : schemesAvailable) {
                if (schemeRow.hasField("criteria_type")) {

                    if (schemeRow.getString("criteria_type").equalsIgnoreCase("product") && schemeRow.hasField("criteria_product_id")) {

                        // Product ids are compared with equals() on the Integer values. The other
                        // passes compare unboxed ints.
                        if (product.getInt("id").equals(schemeRow.getInt("criteria_product_id"))) {
                            OEDataRow data = new OEDataRow();
                            data.put("schemeID", schemeRow.getInt("scheme_id"));
                            data.put("criteriaType", "product");
                            data.put("criteriaID", product.getInt("id"));
                            listSchemes.add(data);
                        }
                    }
                }
            }
        }

        if (product.getInt("brand_scheme") >= 1) {
            for (OEDataRow schemeRow : schemesAvailable) {
                if (schemeRow.hasField("criteria_type")) {

                    if (schemeRow.getString("criteria_type").equalsIgnoreCase("brand") && schemeRow.hasField("criteria_brand_id")) {
                        if (product.getM2ORecord("brand_id").getID() == schemeRow.getInt("criteria_brand_id").intValue()) {
                            OEDataRow data = new OEDataRow();
                            data.put("schemeID", schemeRow.getInt("scheme_id"));
                            data.put("criteriaType", "brand");
                            data.put("criteriaID", product.getM2ORecord("brand_id").getID());
                            listSchemes.add(data);
                        }
                    }
                }
            }
        }

        if (product.getInt("template_scheme") >= 1) {
            for (OEDataRow schemeRow : schemesAvailable) {
                if (schemeRow.hasField("criteria_type")) {

                    if (schemeRow.getString("criteria_type").equalsIgnoreCase("template") && schemeRow.hasField("criteria_template_id")) {
                        if (product.getM2ORecord("product_tmpl_id").getID() == schemeRow.getInt("criteria_template_id").intValue()) {
                            OEDataRow data = new OEDataRow();
                            data.put("schemeID", schemeRow.getInt("scheme_id"));
                            data.put("criteriaType", "template");
                            data.put("criteriaID", product.getM2ORecord("product_tmpl_id").getID());
                            listSchemes.add(data);
                        }
                    }
                }
            }
        }

        for (OEDataRow data : listSchemes) {

            TextView tvSchemeItem = new TextView(mContext);
            final TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(20, 20, 20, 20);
            tvSchemeItem.setPadding(10, 16, 10, 32);
            tvSchemeItem.setLayoutParams(params);

            try {

                // Entries without a positive schemeID are not shown. Any exception while building
                // one entry skips only that entry.
                if (data.hasField("schemeID") && data.getInt("schemeID") > 0) {
                    final OEDataRow schemeRow = new SaleSchemeDB(mContext).select(data.getInt("schemeID").intValue());
                    // The scheme name is used only when it is present and feature_show_scheme_name
                    // is installed. Otherwise a generated description based on the matched
                    // criteria is shown.
                    tvSchemeItem.setText(schemeRow.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name",mContext) ? schemeRow.getString("name") : SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, data.getString("criteriaType"), data.getInt("criteriaID").intValue(), "popup"));

                    tvSchemeItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                showDescPopup(mContext, schemeRow.getString("description"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    layoutOfPopup.addView(tvSchemeItem);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        popupWindow.setFocusable(true);
        // Dims the main frame behind the popup. Every dismiss path resets the alpha to 0.
        scope.main().mainframe.getForeground().setAlpha(220);

        // Showing is posted to the drawer layout, so the popup opens from its message queue and
        // not during this call.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
            }
        });
    }

    int scheme_id = 0;

    int foc_product_id = 0;
    private boolean unscheduled_visit = false;

    /**
     * Popup for recording a retailer's current stock of one product. The count is always stored in
     * the product's default unit.
     */
    public void ShowRetailerStockPickerPopup(final Context context, final OEDataRow row) throws Exception {

        // A null row means the product is gone from local data, so no popup is built.
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }

        final ProductUomDB uomdb = new ProductUomDB(getActivity());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.distributor_stock_picker, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView productName = (TextView) popupView.findViewById(R.id.productname);
        productName.setText(row.getString("name") + " (" + row.getString("default_code") + ")");
        final TextView quantity = (TextView) popupView.findViewById(R.id.quantity);
        TextView currentStock = (TextView) popupView.findViewById(R.id.current_stock);
        currentStock.setText(MathHelper.roundFloat(row.getFloat("stock_qty")).toString());

        final TextView productUomTextView = (TextView) popupView.findViewById(R.id.productUom_textview);

        final Spinner spnProductUom = (Spinner) popupView.findViewById(R.id.product_uom_spn);
        // The unit spinner is hidden, so only the fixed uom_id label is offered.
        spnProductUom.setVisibility(View.GONE);

        final OEDataRow uomdata = uomdb.select(row.getM2ORecord("uom_id").getID());
        productUomTextView.setText(uomdata.getString("name"));
        productUomTextView.setVisibility(View.VISIBLE);


        Button ok = (Button) popupView.findViewById(R.id.okNumButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double qty = 0;
                try {
                    // Non-numeric or empty input throws here and shows the "Enter valid quantity"
                    // toast. The popup stays open. Failures later in this try block show the same
                    // toast.
                    qty = Double.valueOf(quantity.getText().toString());

                    OEValues vals = new OEValues();

                    vals.put("retailer_id", customer_id);
                    vals.put("product_id", row.getInt("id"));
                    vals.put("quantity",qty);
                    vals.put("stock_date",OEDate.getDate());
                    vals.put("uom_id",row.getM2ORecord("uom_id").getID());

                  // Links the stock entry to the current visit's activity when one can be found.
                  // When no activity is found, the entry is saved without activity_id.
                  OEDataRow activity_row =  new BeatOrdersDB(mContext).select( RetailerProductStockDB.getStockActivityMID(mContext,customer_id, beatplanid,beatscheduleid,false,unscheduled_visit));

                    if(activity_row!=null && activity_row.hasField("id")) {
                        vals.put("activity_id", activity_row.getInt("id"));
                    }

                    new RetailerProductStockDB(getActivity()).create(vals);

                    // Updates the in-memory row so the new count is available before
                    // RefreshPageData runs.
                    row.put("stock_qty",qty);
                    row.put("stock_uom", uomdata.getString("name"));
                    row.put("stock_date", vals.getString("stock_date"));

                    ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
                    popupWindow.dismiss();

                    // The stock entry is already saved locally before this upload starts. Upload
                    // errors reach the user as the generic support message.
                    BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Retailer Product Stock", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {

                                RetailerProductStockService.uploadRetailerStockS(getActivity());

                                return null;

                            } catch (Exception e) {
                                throw  new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }

                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            // Reloads the page data once the upload task finishes.
                            RefreshPageData();
                            return null;
                        }
                    });


                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Enter valid quantity", Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button cancel = (Button) popupView.findViewById(R.id.cancelNumButton);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            popupWindow.setFocusable(true);
            ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(220);

            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ((new AppScope(getActivity())).main().mainframe.getForeground()).setAlpha(0);
                }
            });
        }

}
