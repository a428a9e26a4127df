package com.renroza.salesdiary.combo_cart;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productionorder.POCartObject;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;
import java.util.List;

public class POComboProductSelector extends BaseTabLayoutFragment{


    int foc_product_id=0;
    private int beatplanid,
            beatscheduleid=0;
    TextView productName;
    /**
     * Input box of the quantity last edited, reset when an entry is refused.
     */
    EditText lastItem;
    Button dismiss;
    /**
     * Row view of the product last edited; the auto sale in makeStockEntry writes into its fields.
     */
    private CartViewHolder lastSelectedLayout;
    private int current_selected_uom_id;
    private boolean feature_secondary_suggested_order =false,
            feature_disable_auto_sale = false,
            unscheduled_visit= false;
    String lastItemType;

    String comment;
    POCartObject cart;

    private void showMSSasList(List<OEDataRow> cartlist, String type) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        View popupView1 = layoutInflater.inflate(R.layout.mbq_prods_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView1,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout container = (LinearLayout) popupView1.findViewById(R.id.itemsView);
        ImageView cancel = (ImageView)popupView1.findViewById(R.id.closePopUp);
        Button  cancelButton = (Button)popupView1.findViewById(R.id.proceedButton);


        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
                // Proceeding past the warnings continues to the cart screen with the current
                // comment.
                POComboProductSelector.this.DisplayCart(mContext, comment);
            }
        });


        container.removeAllViews();
        int p=0;
        boolean showButton = true;

        for(OEDataRow record:cartlist)
        {
            p++;
            LinearLayout listItemView = (LinearLayout) layoutInflater.inflate(R.layout.mbq_list_item_view, null);
            LinearLayout parentRow = (LinearLayout)listItemView.findViewById(R.id.rowLayout);
            TextView productname = (TextView)listItemView.findViewById(R.id.productName);
            TextView warningtext = (TextView)listItemView.findViewById(R.id.mbqWarningText);
            productname.setText(record.getString("name"));
            String quantity;
            if(type.equalsIgnoreCase("mss")) {
                warningtext.setText(record.getString("sugg"));
                if(record.hasField("mbqReason")){
                    if(record.getString("mbqReason").equalsIgnoreCase("error")){
                        quantity = record.getString("sugg");
                        warningtext.setText("Invalid quantity in Cart. Suggested quantity is "+quantity);

                        warningtext.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        // An error or missing row hides the proceed button for the whole list, so
                        // the user can only close the popup and fix the cart.
                        showButton = false;
                    }else if(record.getString("mbqReason").equalsIgnoreCase("warning")){
                        quantity = record.getString("sugg");
                        warningtext.setText("Quantity not sufficient. Suggested quantity is "+quantity+", Quantity in cart is "+(record.getInt("sale_val")+record.getInt("stock_val")));

                        warningtext.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    }else if(record.getString("mbqReason").equalsIgnoreCase("missing")){
                        quantity = record.getString("sugg");
                        warningtext.setText("Product not in Cart. Suggested quantity is "+quantity);

                        warningtext.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        showButton = false;
                    }
                }
            }else if(type.equalsIgnoreCase("schemes")){
                warningtext.setText("Scheme not availed.");

                warningtext.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showButton = true;
            }else if(type.equalsIgnoreCase("recommendation")){

                warningtext.setText("Product recommendation not met.");

                warningtext.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showButton= true;
            }
            // The count starts at 1 before this test, so odd rows are white and even rows get the
            // tinted background.
            if(p%2==0){
                parentRow.setBackgroundColor(Color.parseColor("#FAFCFF"));
            }else{
                parentRow.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            container.addView(listItemView);
        }
        if(showButton) {
            cancelButton.setVisibility( View.VISIBLE);
        }else {
            cancelButton.setVisibility( View.GONE);
        }
        popupWindow.setFocusable(true);

        // The main frame is dimmed while a popup is up; every close path and the dismiss listener
        // set the alpha back to 0.
        scope.main().mainframe.getForeground().setAlpha(220);

        // show the popup window
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    private void showStockDetailsPopup() {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        View popupView1 = layoutInflater.inflate(R.layout.stock_details_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView1,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        Button updateStock = (Button) popupView1.findViewById(R.id.updateStock);
        Button cancelButton = (Button) popupView1.findViewById(R.id.cancel);
        TextView stockTovalue = (TextView) popupView1.findViewById(R.id.stocksToUpdate);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        String stocksToShow = "";
        // Each queued stock product is listed as name(count), separated by a blank line.
        for(OEDataRow product : cart.stockItemList){
            stocksToShow = stocksToShow+(product.getString("name")+"("+product.getString("stock_val")+")"+"\n\n");
        }
        stockTovalue.setText(stocksToShow);


        updateStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = true;
                for(OEDataRow product : cart.stockItemList) {
                    // Each product is written on its own; a failing row sets the failure flag but
                    // the loop still tries the rest, and rows already written stay written.
                    try {
                        OEValues vals = new OEValues();
                        vals.put("retailer_id", cart.retailerObject.getInt("id"));
                        vals.put("product_id", product.getInt("id"));
                        // Stored stock is the counted shelf stock plus the quantity being sold
                        // now, e.g. stock_val 4 and sale_val 6 record 10.
                        vals.put("quantity", product.getInt("stock_val")+product.getInt("sale_val"));
                        vals.put("stock_date", OEDate.getDate());
                        vals.put("uom_id", Integer.parseInt(product.getM2ORecord("uom_id").getValue()));
                        OEDataRow activity = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext, cart.retailerObject.getInt("id"), cart.beatplanid, cart.beatscheduleid, false, unscheduled_visit));
                        // With no matching beat activity row the stock entry is linked to activity
                        // 0.
                        vals.put("activity_id", activity != null && activity.hasField("id") ? activity.getInt("id") : 0);
                        new RetailerProductStockDB(mContext).create(vals);
                    } catch (Exception e) {
                        success = false;
                        e.printStackTrace();
                    }
                }
                // Only a fully successful run closes the popup, drops the custom back handler and
                // leaves this screen; any failure keeps the popup open for another try.
                if (success) {
                    popupWindow.dismiss();
                    scope.main().setOnBackPressed(null, null);
                    scope.main().getSupportFragmentManager().popBackStack();
                    Toast.makeText(mContext, "Stocks updated successfully.", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(mContext, "Stocks update Failed.", Toast.LENGTH_SHORT).show();

            }
        });

        ImageView cancel = (ImageView) popupView1.findViewById(R.id.closePopUp);
        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        scope.main().mainframe.getForeground().setAlpha(220);

        // show the popup window
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    public void updateReward(OEDataRow product, int rewardvalue) {
        // The reward is set only when the product already has a sale entry; the cart display is
        // refreshed either way.
        OEDataRow saleEntry = productInCart(product);
        if (saleEntry != null) {
            saleEntry.put("reward", rewardvalue);
            saleEntry.put("reward_scheme_id", product.getString("reward_id"));
        }
        updateCartDisplay();
    }

    private boolean makeSampleEntry(OEDataRow product, int sampleQty) {
        int uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        float price = product.getFloat("lst_price");
        if (sampleQty > 0) {
            // The stock check uses the currently selected unit, while the cart entry below uses
            // the product's default unit.
            String stockCheck = PerformStockCheck("sample", sampleQty, product, current_selected_uom_id);
            if (!stockCheck.isEmpty()) {
                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockCheck);
                return false;
            }
            product.put("sample_val", sampleQty);
            AddItemtoCart("sample", product, price, uom_id, sampleQty, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        } else {
            product.put("sample_val", 0);
            AddItemtoCart("sample", product, price, uom_id, 0, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        }
        return true;
    }

    private boolean makeRewardEntry(OEDataRow product, int rewardQty) {
        // A claim needs a sale; sale_val is compared as text, so only an exact "0" blocks it. On
        // refusal the input is reset to 0 and the pending field type cleared.
        if (product.getString("sale_val").equalsIgnoreCase("0")) {
            Toast.makeText(mContext, "Cannot Place Claim with out Order", Toast.LENGTH_SHORT).show();
            lastItem.setText("0");
            lastItemType = "";
            return false;
        } else {
            product.put("reward_val", rewardQty);
            updateReward(product, rewardQty);
            return true;
        }
    }

    /**
     * Returns are added without any stock check and always report success.
     */
    private boolean makeReturnEntry(OEDataRow product, int qty) {

        float price = product.getFloat("lst_price");
        int uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        AddItemtoCart("return", product, price, uom_id, qty, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        product.put("return_val", qty);
        return true;
    }

    private boolean makeStockEntry(OEDataRow product, int qty) {
        product.put("stock_val", qty);
        // The list check keeps a product from being queued twice when its stock is edited again;
        // the value is still updated above.
        if (!cart.stockItemList.contains(product)) {
            cart.stockItemList.add(product);
            updateCartDisplay();
        }
        // Suggest a sale for the remainder up to the suggested quantity when no sale was entered yet
        if (!feature_disable_auto_sale && feature_secondary_suggested_order && ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext) && product.hasField("sugg") && product.getInt("sugg") > 0) {
            if (qty <= product.getInt("sugg")) {
                int diff = product.getInt("sugg") - qty;
                if (diff > 0 && product.hasField("sale_val") && product.getInt("sale_val") == 0) {
                    makeSaleEntry(product, diff, lastSelectedLayout.mbqWarningText);
                    lastSelectedLayout.saleValue.setText("" + diff);
                }
            }
        }
        return true;
    }

    private boolean makeReplaceEntry(OEDataRow product, int replaceQty) {

        int uom_id = Integer.parseInt(product.getM2ORecord("uom_id").getValue());
        float price = product.getFloat("lst_price");
        if (replaceQty > 0) {
            String stockCheck = PerformStockCheck("damaged", replaceQty, product, current_selected_uom_id);
            if (!stockCheck.isEmpty()) {
                // On a failed check the stored value and the input box go back to the last
                // accepted quantity.
                product.put("replace_val", product.getInt("replace_val"));
                lastItem.setText("" + product.getInt("replace_val"));
                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockCheck);
                return false;
            }
            product.put("replace_val", replaceQty);
            AddItemtoCart("damaged", product, price, uom_id, replaceQty, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        } else {
            product.put("replace_val", 0);
            AddItemtoCart("damaged", product, price, uom_id, 0, 0f, 0, 0, foc_product_id, 0, product.getString("default_uom_name"), 0);
        }
        lastItemType = "";
        return true;
    }

}
