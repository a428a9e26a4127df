package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment for entering a secondary order through the combo cart. All entries go into the
 * ComboCartObject held in cart, which is rebuilt whenever the territory or distributor changes.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    /**
     * Maps categ_id to a discount. DisplayCart copies it onto cart items only while
     * feature_category_discount is on.
     */
    HashMap<Integer, Double> categDiscountMap = new HashMap<>();
    ComboCartObject cart;
    String comment;
    Button dismiss;
    TextView productName;
    EditText lastItem;
    TextView distributorSelect;
    private int distributor_id;
    private int territory_id;
    private int retailer_id;
    private Bundle bundle;
    private OEDataRow retailerObj, distributorData;

    private int beatplanid;
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_disable_auto_sale = false;
    private boolean feature_category_discount = false;
    private String vansale_mid = "";
    int pricelist_id = 0;
    int foc_product_id = 0;
    private CartViewHolder lastSelectedLayout;
    private boolean unscheduled_visit = false;
    private int beatscheduleid = 0;
    private int current_selected_uom_id;
    String lastItemType;

    /**
     * Rebuilds the cart for the given territory and distributor, then redraws the page. Any
     * exception is only printed, so a failure part-way can leave the label updated while the old
     * cart stays in place.
     */
    private void RefreshFullPage(int territory, int distid) {
        // Refresh Distributor Data
        try {
            if (distid != 0) {
                DistributorDB distdb = new DistributorDB(mContext);
                distributorData = distdb.select(distid);
                if (distributorData != null) {
                    distributorSelect.setText(distributorData.getString("name"));
                } else {
                    distributorSelect.setText("Distributor Not Set");
                }
            } else {
                distributorSelect.setText("Distributor Not Set");
            }
            // The cart is created again rather than edited, so the new territory, distributor and
            // price list take effect.
            cart = ComboCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, territory, distid, pricelist_id, bundle, unscheduled_visit, "S");
            // cash_dis is carried onto the new cart's bundle only when the fragment's bundle has
            // it.
            if (bundle.containsKey("cash_dis")) {
                cart.bundle.putInt("cash_dis", bundle.getInt("cash_dis"));
            }
            RefreshPage();
            updateCartDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every distributor and territory pair from territory_product within the user's
     * territories. When business groups are installed, the list is cut down to this retailer's
     * suppliers in the user's groups. If nothing is found, a warning is shown and the popup never
     * opens.
     */
    public void ShowChangeDistributorPopup() {
        List<OEDataRow> data = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.distributor_selector_popup,
                null);
        final Spinner spn_distributor = (Spinner) layout.findViewById(R.id.spn_distributor);

        final PopupWindow popupWindow = new PopupWindow(layout,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        try {

            String qry_filter_bg = "";
            if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
                List<OEDataRow> distRetRel = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);
                List<Integer> dist_list_bg = new ArrayList<>();
                OEUser currentUser = OEUser.current(mContext);
                List<Integer> currentUserBGs = currentUser.getBusinessGroupList();
                for (OEDataRow row : distRetRel) {
                    // Duplicates are skipped so each supplier appears once in the IN list.
                    if (row.hasField("bg_id") && currentUserBGs.contains(row.getInt("bg_id")) && row.hasField("supplier_id") && !dist_list_bg.contains(row.getInt("supplier_id"))) {
                        dist_list_bg.add(row.getInt("supplier_id"));
                    }
                }
                if (dist_list_bg.size() > 0) {
                    // The list [3, 7] becomes "3, 7", which gives " and tp.distributor_id in (3,
                    // 7) ".
                    qry_filter_bg = " and tp.distributor_id in (" + dist_list_bg.toString().replace("[", "").replace("]", "") + ") ";
                } else {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops!!")
                            .setContentText("Failed to find distributors. Contact support team !!")
                            .show();
                    return;
                }
            }

            ResTerritoryDB resproddb = new ResTerritoryDB(mContext);
            List<Integer> territorylist = resproddb.getMyTerritoryIDs();
            String query = "select t.name,d.name,tp.distributor_id,tp.territory_id  from territory_product tp" +
                    "  left join res_territory t on tp.territory_id = t.id" +
                    " left join res_distributor d on tp.distributor_id = d.id" +
                    " where tp.territory_id IN ( " + territorylist.toString().replace("[", "").replace("]", "") + " ) " + qry_filter_bg +
                    " group by tp.distributor_id,tp.territory_id";
            DistributorDB distdb = new DistributorDB(mContext);
            Cursor cursor = distdb.RawQuery(query);
            if (cursor.moveToFirst()) {

                do {
                    OEDataRow dataRow = new OEDataRow();
                    dataRow.put("territory_name", cursor.getString(0));
                    dataRow.put("distributor_name", cursor.getString(1));
                    dataRow.put("distributor_id", cursor.getInt(2));
                    dataRow.put("territory_id", cursor.getInt(3));
                    // The D and T prefixes tell the distributor line apart from the territory line
                    // in the spinner.
                    dataRow.put("title", "D - " + cursor.getString(1));
                    dataRow.put("details", "T - " + cursor.getString(0));
                    data.add(dataRow);

                } while (cursor.moveToNext());
            } else {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                return;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        spn_distributor.setAdapter(new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, data));

        Button btn_Ok = (Button) layout
                .findViewById(R.id.btn_add_distributor_to_report);
        btn_Ok.setText("SELECT");
        btn_Ok.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The selected item is one of the OEDataRows built above. Any failure shows a
                    // toast, and the popup is dismissed either way.
                    OEDataRow OEDataRow = (OEDataRow) spn_distributor.getSelectedItem();
                    distributor_id = OEDataRow.getInt("distributor_id");
                    territory_id = OEDataRow.getInt("territory_id");
                    RefreshFullPage(territory_id, distributor_id);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                popupWindow.dismiss();
            }
        });

        Button btn_Cancel = (Button) layout
                .findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_Cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // Clears the dim overlay however the popup closes, whether by button, outside touch or
        // back.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MainActivity m = (MainActivity) new AppScope(getActivity())
                        .main();
                m.mainframe.getForeground().setAlpha(0);
            }
        });
        final MainActivity m = (MainActivity) new AppScope(getActivity())
                .main();
        // 220 dims the main frame behind the popup. Every dismiss path resets it to 0.
        m.mainframe.getForeground().setAlpha(220);
        // Showing is posted so it runs after the drawer layout is attached and has a window to
        // anchor to.
        m.mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                popupWindow.showAtLocation(m.mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Stores the comments on the cart, hides the search panel, applies category discounts and
     * opens the cart popup. When the popup is dismissed, the page data is refreshed.
     */
    public void DisplayCart(final Context context, String comments) throws Exception {
        cart.comments = comments;
        if (IsSearchVisible() != View.GONE) {
            try {
                hideOffScreenSearchLayout();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (feature_category_discount) {
            for (OEDataRow item : cart.cartItemList) {
                if (item.hasField("categ_id") && categDiscountMap.containsKey(item.getInt("categ_id"))) {
                    // The category discount replaces any discount the item already had.
                    item.put("discount", categDiscountMap.get(item.getInt("categ_id")));
                }
            }
        }

        final ComboCartPopup ccp = ComboCartPopup.getInstance(context);
        ccp.setCartDismissAction(new Callable<String>() {
            @Override
            public String call() throws Exception {
                RefreshPageData();
                return null;
            }
        });
        ccp.show();

    }

    /**
     * Lists products for one check type: mss, schemes, recommendation or focus. Only an mss row
     * marked error or missing blocks proceeding. Every other case leaves Proceed visible.
     */
    private void showMSSasList(final List<OEDataRow> data, final String type) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.mbq_prods_popup,
                null);

        final PopupWindow popupWindow = new PopupWindow(layout,
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout itemsLayout = (LinearLayout) layout.findViewById(R.id.itemsView);
        ImageView closeImg = (ImageView) layout.findViewById(R.id.closePopUp);
        Button proceedBtn = (Button) layout.findViewById(R.id.proceedButton);

        closeImg.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                MainActivity m = (MainActivity) new AppScope(getActivity()).main();
                m.mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        proceedBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                MainActivity m = (MainActivity) new AppScope(getActivity()).main();
                m.mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
                DisplayCart(mContext, comment);
            }
        });

        boolean continueCart = true;
        itemsLayout.removeAllViews();
        int i = 0;
        for (OEDataRow Item : data) {
            i++;
            LayoutInflater inflater2 = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout rowItem = (LinearLayout) inflater2.inflate(R.layout.mbq_list_item_view, null);
            LinearLayout rowLayout = (LinearLayout) rowItem.findViewById(R.id.rowLayout);
            TextView productName = (TextView) rowItem.findViewById(R.id.productName);
            TextView mbqWarningText = (TextView) rowItem.findViewById(R.id.mbqWarningText);
            productName.setText(Item.getString("name"));

            if (type.equalsIgnoreCase("mss")) {
                mbqWarningText.setText(Item.getString("sugg"));
                if (Item.hasField("mbqReason")) {
                    if (Item.getString("mbqReason").equalsIgnoreCase("error")) {
                        // Once false, continueCart stays false for the rest of the mss list.
                        continueCart = false;
                        mbqWarningText.setText("Invalid quantity in Cart. Suggested quantity is " + Item.getString("sugg"));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    } else if (Item.getString("mbqReason").equalsIgnoreCase("warning")) {
                        mbqWarningText.setText("Quantity not sufficient. " + "Suggested quantity is " + Item.getString("sugg") +
                                ", Quantity in cart is " + ((Item.hasField("sale_val") ? Item.getInt("sale_val") : (Item.hasField("stock_val") ? Item.getInt("stock_val") : 0) + 0)));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else if (Item.getString("mbqReason").equalsIgnoreCase("missing")) {
                        continueCart = false;
                        mbqWarningText.setText("Product not in Cart. Suggested quantity is " + (Item.hasField("sugg") ? Item.getString("sugg") : ""));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                }
            } else if (type.equalsIgnoreCase("schemes")) {
                mbqWarningText.setText("Scheme not availed.");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                // Unmet schemes, recommendations and focus products only warn and never block the
                // cart.
                continueCart = true;
            } else if (type.equalsIgnoreCase("recommendation")) {
                mbqWarningText.setText("Product recommendation not met.");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                continueCart = true;
            } else if (type.equalsIgnoreCase("focus")) {
                mbqWarningText.setText("Focus Product Not Added to Cart");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                continueCart = true;
            }

            // i starts at 1, so rows alternate white, tint, white, beginning with white.
            if (i % 2 == 0) {
                rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
            } else {
                rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            itemsLayout.addView(rowItem);
        }
        // Without Proceed, the user has to close the popup and correct the cart first.
        if (continueCart) {
            proceedBtn.setVisibility(View.VISIBLE);
        } else {
            proceedBtn.setVisibility(View.GONE);
        }
        popupWindow.setFocusable(true);
        MainActivity m = (MainActivity) scope.main();
        m.mainframe.getForeground().setAlpha(220);
        m.mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                popupWindow.showAtLocation(
                        ((MainActivity) scope.main()).mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MainActivity m = (MainActivity) new AppScope(getActivity())
                        .main();
                m.mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Lists the entered stock rows. Update writes one retailer stock record per row, and the
     * fragment closes only if every write succeeds.
     */
    private void showStockDetailsPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.stock_details_popup,
                null);

        final PopupWindow popupWindow = new PopupWindow(layout,
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button updateStock = (Button) layout.findViewById(R.id.updateStock);
        Button cancel = (Button) layout.findViewById(R.id.cancel);
        TextView stocksToUpdate = (TextView) layout.findViewById(R.id.stocksToUpdate);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity m = (MainActivity) new AppScope(getActivity()).main();
                m.mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        String text = "";
        for (OEDataRow row : cart.stockItemList) {
            // Each line reads name(stock_val), followed by a blank line.
            text += row.getString("name") + "(" + (row.getString("stock_val") + ")\n\n");
        }
        stocksToUpdate.setText(text);

        updateStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean noError = true;
                for (OEDataRow row : cart.stockItemList) {
                    try{
                        OEValues values = new OEValues();
                        values.put("retailer_id", cart.retailerObject.getInt("id"));
                        values.put("product_id", row.getInt("id"));
                        int stkValue = row.getInt("stock_val");
                        int saleValue = row.getInt("sale_val");
                        // Recorded stock counts what is on hand plus what is being ordered: stock
                        // 5 and sale 3 store 8.
                        int stockQty = stkValue + saleValue;
                        values.put("quantity", stockQty);
                        values.put("stock_date", OEDate.getDate());
                        values.put("uom_id", Integer.parseInt(row.getM2ORecord("uom_id").getValue()));
                        int visitId = 0;
                        BeatOrdersDB bodb = new BeatOrdersDB(mContext);
                        // Links the record to the visit's stock activity if one exists. Otherwise
                        // activity_id stays 0.
                        OEDataRow visitRow = bodb.select(RetailerProductStockDB.getStockActivityMID(mContext , cart.retailerObject.getInt("id"), cart.beatplanid,cart.beatscheduleid,false, unscheduled_visit));
                        if(visitRow != null && visitRow.hasField("id")){
                            visitId =  visitRow.getInt("id");
                        }
                        values.put("activity_id", visitId );
                        RetailerProductStockDB rpsdb = new RetailerProductStockDB(mContext);
                        rpsdb.create(values);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        noError = false;
                    }
                }

                if(noError){
                    popupWindow.dismiss();
                    // The back-press handler is cleared before popping, so the pop leaves this
                    // screen directly.
                    scope.main().setOnBackPressed(null, null);
                    scope.main().getSupportFragmentManager().popBackStack();
                    Toast.makeText(mContext, "Stocks updated successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "Stocks update Failed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView closePopUp = (ImageView) layout.findViewById(R.id.closePopUp);
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                MainActivity m = (MainActivity) new AppScope(getActivity()).main();
                m.mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        MainActivity m = (MainActivity) scope.main();
        m.mainframe.getForeground().setAlpha(220);
        m.mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                popupWindow.showAtLocation(
                        ((MainActivity) scope.main()).mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MainActivity m = (MainActivity) new AppScope(getActivity())
                        .main();
                m.mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Sets the reward only when the product is already in the cart. The display is refreshed
     * either way.
     */
    public void updateReward(OEDataRow row, int reward) {
        OEDataRow cartRow = productInCart(row);
        if (cartRow != null) {
            cartRow.put("reward", reward);
            cartRow.put("reward_scheme_id", row.getString("reward_id"));
        }
        updateCartDisplay();
    }

    /**
     * A positive quantity must pass the stock check first. On failure, the row and cart stay
     * unchanged and false is returned. A zero or negative quantity records a zero sample entry in
     * the cart instead of skipping it.
     */
    private boolean makeSampleEntry(OEDataRow row, int quantity) {
        int uomId = Integer.parseInt(row.getM2ORecord("uom_id").getValue());
        float price = row.getFloat("lst_price");
        Float zeroValue = 0.0F;
        if (quantity > 0) {
            // current_selected_uom_id is the unit the stock check is done in.
            String stockMessage = PerformStockCheck("sample", quantity, row, current_selected_uom_id);
            if (!stockMessage.isEmpty()) {
                BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", stockMessage);
                return false;
            }
            row.put("sample_val", quantity);
            AddItemtoCart("sample", row, price, uomId, quantity, zeroValue, 0, 0, foc_product_id, 0,
                    row.getString("default_uom_name"), 0.0F);
        } else {
            row.put("sample_val", 0);
            AddItemtoCart("sample", row, price, uomId, 0, zeroValue, 0, 0, foc_product_id, 0,
                    row.getString("default_uom_name"), 0.0F);
        }
        return true;
    }

    private boolean makeRewardEntry(OEDataRow row, int quantity) {
        // A claim needs an order for the same product
        if (row.getString("sale_val").equalsIgnoreCase("0")) {
            Toast.makeText(mContext, "Cannot Place Claim with out Order", Toast.LENGTH_SHORT).show();
            lastItem.setText("0");
            lastItemType = "";
            return false;
        }
        row.put("reward_val", quantity);
        updateReward(row, quantity);
        return true;
    }

    /**
     * Returns have no stock check and always succeed.
     */
    private boolean makeReturnEntry(OEDataRow row, int quantity) {
        float price = row.getFloat("lst_price");
        int uomId = Integer.parseInt(row.getM2ORecord("uom_id").getValue());
        AddItemtoCart("return", row, price, uomId, quantity, 0.0F, 0, 0, foc_product_id, 0,
                row.getString("default_uom_name"), 0.0F);
        row.put("return_val", quantity);
        return true;
    }

    /**
     * Stores the entered stock and adds the row to the stock list once. It may also fill in the
     * sale from the suggested quantity.
     */
    private boolean makeStockEntry(OEDataRow row, int quantity) {
        row.put("stock_val", quantity);
        // The display is refreshed only when the row is newly added.
        if (!cart.stockItemList.contains(row)) {
            cart.stockItemList.add(row);
            updateCartDisplay();
        }
        // Fill the sale quantity up to the suggested quantity when no sale has been entered yet
        if (!feature_disable_auto_sale && feature_secondary_suggested_order
                && ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext) && row.hasField("sugg")
                && row.getInt("sugg") > 0 && quantity <= row.getInt("sugg")) {
            // With a suggestion of 10 and stock of 4, the sale is 6. Stock equal to the suggestion
            // gives 0, and nothing is added.
            int saleQty = row.getInt("sugg") - quantity;
            // Only a sale of 0 is filled in, so a quantity already typed is never overwritten.
            if (saleQty > 0 && row.hasField("sale_val") && row.getInt("sale_val") == 0) {
                // lastSelectedLayout must be the row being edited, because its sale field is
                // updated to match.
                makeSaleEntry(row, saleQty, lastSelectedLayout.mbqWarningText);
                lastSelectedLayout.saleValue.setText("" + saleQty);
            }
        }
        return true;
    }
}
