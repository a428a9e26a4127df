package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.List;

/**
 * Fragment that lists product variants for the combo cart and records sale and stock quantities
 * per row.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment
{
    /**
     * Read by VariantsProductsAdapter's constructor to pre-fill quantities, so it must be set
     * before an adapter is created.
     */
    ComboCartObject cart;

    private boolean feature_retailer_stock;
    private boolean feature_update_stock_while_ordering;
    private boolean feature_product_suggestion;
    /**
     * Stays off unless set elsewhere. When on, it takes precedence over feature_product_suggestion
     * in the adapter.
     */
    private boolean feature_secondary_suggested_order = false;
    private boolean feature_quickcart;

    /**
     * One-shot flag that makes normalSaleEdit ignore its next focus change.
     */
    boolean onReturn = false;
    boolean order_edit_mode = false;

    /**
     * Shows variant rows grouped under attribute headers. isMSSPopUp switches to the
     * combo_cart_product_list_item layout and a different holder.
     */
    public class VariantsProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<OEDataRow> variantProducts;
        private int rowLayout;
        private Context mContext;
        private boolean visible = true;
        private boolean body_visibility = true;
        private boolean ivVisible;
        String templateName;
        SharedPreferences mPref;
        boolean isMSSPopUp = false;



        public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
            LinearLayout normalCartParent, saleLayout, stockParentLayout;
            TextView normalProductName, normalRecommendedProduct, groupName, prodPrice,beforeDiscountPrice, normalSuggValue,
                    normalMBQWarningText, supplierStock, retailerStock;
            RelativeLayout groupNameHeader;
            EditText normalSaleValue, quickStockValue;
            ImageView increaseQty, decreaseQty, availableSchemes;
            View divider;
            Button updateStock;
            public VHItem(View v)
            {
                super(v);

                normalCartParent = (LinearLayout) v.findViewById(R.id.normalCartParent);
                saleLayout = (LinearLayout) v.findViewById(R.id.saleLayout);
                normalProductName = (TextView) v.findViewById(R.id.normalProductName);
                normalRecommendedProduct = (TextView) v.findViewById(R.id.normalRecommendedProduct);
                groupNameHeader = (RelativeLayout)v.findViewById(R.id.groupNameHeader);
                normalSaleValue = (EditText) v.findViewById(R.id.normalSaleValue);
                quickStockValue = (EditText) v.findViewById(R.id.quickStockValue);
                increaseQty = (ImageView) v.findViewById(R.id.increaseQty);
                decreaseQty = (ImageView) v.findViewById(R.id.decreaseQty);
                groupName = (TextView) v.findViewById(R.id.groupName);
                prodPrice = (TextView) v.findViewById(R.id.prodPrice);
                beforeDiscountPrice = v.findViewById(R.id.beforeDiscountPrice);
                normalSuggValue = (TextView) v.findViewById(R.id.normalSuggValue);
                normalMBQWarningText = (TextView) v.findViewById(R.id.normalMBQWarningText);
                supplierStock = (TextView) v.findViewById(R.id.supplierStock);
                retailerStock = (TextView) v.findViewById(R.id.retailerStock);
                updateStock = (Button) v.findViewById(R.id.updateStock);
                availableSchemes = (ImageView) v.findViewById(R.id.availableSchemes);
                stockParentLayout = (LinearLayout) v.findViewById(R.id.stockParentLayout);
                divider = v.findViewById(R.id.divider);
            }

            @Override
            public void onClick(View view)
            {

            }
        }

        /**
         * showHeader is stored as ivVisible. The products list is sorted and annotated in place,
         * so the caller's list changes too.
         */
        public VariantsProductsAdapter(String templateName, List<OEDataRow> products, int rowLayout, Context context, Boolean showHeader, Boolean isMSSPopUp) {
            variantProducts = products;
            this.rowLayout = rowLayout;
            this.mContext = context;
            this.ivVisible = showHeader;
            this.templateName = templateName;
            this.isMSSPopUp = isMSSPopUp;
            mPref = PreferenceManager.getDefaultSharedPreferences(this.mContext);


            OEDataRow tempProdRow = new OEDataRow();

            // Sort products by their attribute group
            for(int i = 0; i < products.size(); i++)
            {
                for(int j = i + 1; j < products.size(); j++)
                {
                    if(products.get(i).hasField("group_attr_id"))
                    {
                        if (products.get(i).getM2ORecord("group_attr_id").getID() > products.get(j).getM2ORecord("group_attr_id").getID()) {
                            tempProdRow = products.get(i);
                            products.set(i, products.get(j));
                            products.set(j, tempProdRow);
                        }

                    }
                }
            }

            // Copies quantities from cart lines onto the matching product rows so the list opens
            // showing what is already in the cart. cart must be set before this adapter is built,
            // because the constructor reads cart.cartItemList.
            if(order_edit_mode || cart.cartItemList.size() > 0)
            {
                for(OEDataRow prdRow : products)
                {
                    for(OEDataRow tempRow : cart.cartItemList)
                    {
                        // Ids are compared as text, so "15" matches product_id 15.
                        if(tempRow.getInt("product_id").toString().equalsIgnoreCase(prdRow.getString("id")))
                        {
                            // A normal line sets sale_val when its UOM matches the product's UOM.
                            // It also sets sale_val when the UOM popup feature is installed,
                            // whatever the UOM is.
                            if (tempRow.getString("type").equalsIgnoreCase("normal") && prdRow.getM2ORecord("uom_id").getID() == tempRow.getInt("product_uom").intValue())
                            {
                                prdRow.put("sale_val",tempRow.getInt("product_uom_qty"));
                            }
                            else if (tempRow.getString("type").equalsIgnoreCase("normal") && ModulesConfig.IsInstalled("feature_show_uom_popup", mContext))
                            {
                                prdRow.put("sale_val",tempRow.getInt("product_uom_qty"));
                            }
                            else if(tempRow.getString("type").equalsIgnoreCase("return"))
                            {
                                // The stored value is negated. A cart quantity of -3 becomes
                                // return_val 3, and 3 becomes -3.
                                prdRow.put("return_val",tempRow.getInt("product_uom_qty") * -1);
                            }
                            else if(tempRow.getString("type").equalsIgnoreCase("sample"))
                            {
                                prdRow.put("sample_val",tempRow.getInt("product_uom_qty"));
                            }
                            else if(tempRow.getString("type").equalsIgnoreCase("damaged"))
                            {
                                prdRow.put("replace_val",tempRow.getInt("product_uom_qty"));
                            }

                            // reward is copied for every line type, not just normal lines.
                            if(tempRow.hasField("reward"))
                            {
                                prdRow.put("reward_val",tempRow.getInt("reward"));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i)
        {
            // The same flag decides the holder type here and the cast in onBindViewHolder, so the
            // two branches must stay paired.
            if(isMSSPopUp)
            {
                View view;
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_cart_product_list_item, parent, false);
                return new CartViewHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
                return new VHItem(view);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            if(isMSSPopUp)
            {
                // Holders from the popup branch are bound through CreateRecyclerListItemView and
                // skip all the row logic below.
                AdapterItemHolder hint = (AdapterItemHolder) holder;
                CreateRecyclerListItemView(hint,variantProducts.get(position),false);
            }
            else {
                final OEDataRow row = variantProducts.get(position);

                // The first row always shows the group header. Later rows show it only when their
                // group_attr_id differs from the previous row's, which relies on the sort in the
                // constructor. A row without group_attr_id always shows the header.
                if (position == 0) {
                    ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                    ((VHItem) holder).divider.setVisibility(View.GONE);
                } else {
                    if(row.hasField("group_attr_id")) {
                        if (row.getM2ORecord("group_attr_id").getID() == variantProducts.get(position - 1).getM2ORecord("group_attr_id").getID()) {
                            ((VHItem) holder).groupNameHeader.setVisibility(View.GONE);
                        } else {
                            ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                    }
                }

                ((VHItem) holder).normalCartParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Exceptions from the popup are printed and swallowed so a tap cannot
                        // crash the list.
                        try {
                            ShowItemPickerPopup(mContext, row);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                ((VHItem) holder).normalMBQWarningText.setVisibility(View.GONE);
                ((VHItem) holder).normalCartParent.setVisibility(View.VISIBLE);

                if (row.hasField("variant_name") && !row.getString("variant_name").equalsIgnoreCase("")) {
                    ((VHItem) holder).normalProductName.setText(row.getString("variant_name"));
                } else {
                    ((VHItem) holder).normalProductName.setText(row.getString("name"));
                }


                if (row.hasField("recType")) {
                    ((VHItem) holder).normalRecommendedProduct.setVisibility(View.VISIBLE);
                    ((VHItem) holder).normalRecommendedProduct.setText(row.getString("recType"));
                } else {
                    ((VHItem) holder).normalRecommendedProduct.setVisibility(View.GONE);
                }

                ((VHItem) holder).groupName.setText(templateName + " - " + row.getString("group_name"));

                final EditText normalSaleEdit = ((VHItem) holder).normalSaleValue;
                final EditText quickStockValue = ((VHItem) holder).quickStockValue;

                ((VHItem) holder).increaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Empty text counts as 0. Non-numeric text throws
                            // NumberFormatException, which is caught and printed, so no entry is
                            // made.
                            int qty = !normalSaleEdit.getText().toString().equalsIgnoreCase("") ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;

                            // A negative typed value is not incremented. It is still passed to
                            // makeSaleEntry unchanged, for example -2 stays -2.
                            if (qty >= 0) {
                                qty++;
                                normalSaleEdit.setText(qty + "");
                            }

                            makeSaleEntry(row, qty, ((VHItem) holder).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                    ((VHItem) holder).beforeDiscountPrice.setVisibility(View.VISIBLE);
                    ((VHItem) holder).beforeDiscountPrice.setPaintFlags(((VHItem) holder).beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    ((VHItem) holder).beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + 0.0, 2).doubleValue());
                    // Discounted price, for example lst_price 200 and extra_margin 10 gives 200 -
                    // 20 = 180, shown rounded to 2 decimals next to the struck-through 200.
                    double final_price = row.getDouble("lst_price") - ((row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100);
                    ((VHItem) holder).prodPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(final_price + 0.0, 2).doubleValue());
                } else {
                    ((VHItem) holder).beforeDiscountPrice.setVisibility(View.GONE);
                    ((VHItem) holder).prodPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + 0.0, 2).doubleValue());
                }

                ((VHItem) holder).decreaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int qty = !normalSaleEdit.getText().toString().equalsIgnoreCase("") ? Integer.parseInt(normalSaleEdit.getText().toString()) : 0;

                            // The quantity stops at 0. Pressing at 0 leaves the text alone but
                            // still calls makeSaleEntry with 0.
                            if (qty > 0) {
                                qty--;
                                normalSaleEdit.setText(qty + "");
                            }

                            makeSaleEntry(row, qty, ((VHItem) holder).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // When both retailer-stock features are on, the +/- buttons are hidden and the
                // stock panel replaces them.
                if (feature_retailer_stock && feature_update_stock_while_ordering) {
                    ((VHItem) holder).decreaseQty.setVisibility(View.GONE);
                    ((VHItem) holder).increaseQty.setVisibility(View.GONE);
                    ((VHItem) holder).stockParentLayout.setVisibility(View.VISIBLE);

                    ((VHItem) holder).updateStock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                ShowRetailerStockPickerPopup(getActivity(), row);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // A missing, zero or negative stock_qty shows as "Prev : 0".
                    if (row.hasField("stock_qty") && row.getInt("stock_qty") > 0) {
                        ((VHItem) holder).retailerStock.setText("Prev : " + row.getInt("stock_qty").toString());
                    } else {
                        ((VHItem) holder).retailerStock.setText("Prev : 0");
                    }
                    ((VHItem) holder).retailerStock.setVisibility(View.VISIBLE);

                    // Quick cart uses the inline stock field in place of the update button.
                    // INVISIBLE keeps supplierStock's space in the layout, while GONE does not.
                    if (feature_quickcart) {
                        ((VHItem) holder).quickStockValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).supplierStock.setVisibility(View.VISIBLE);
                        ((VHItem) holder).supplierStock.setText("Stock");
                        ((VHItem) holder).updateStock.setVisibility(View.GONE);
                    } else {
                        ((VHItem) holder).quickStockValue.setVisibility(View.GONE);
                        ((VHItem) holder).updateStock.setVisibility(View.VISIBLE);
                        ((VHItem) holder).supplierStock.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((VHItem) holder).stockParentLayout.setVisibility(View.GONE);
                    ((VHItem) holder).decreaseQty.setVisibility(View.VISIBLE);
                    ((VHItem) holder).increaseQty.setVisibility(View.VISIBLE);
                }

                // Only a positive sale_val is written into the field.
                if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                    normalSaleEdit.setText(row.getString("sale_val"));
                }

                if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                    quickStockValue.setText(row.getString("stock_val"));
                }

                normalSaleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // onReturn makes the next focus change be skipped once. That event only
                        // clears the flag, and no sale entry is made for it.
                        if (onReturn) {
                            onReturn = false;
                        } else {
                            if (!b) {
                                int qty = 0;
                                // When focus is lost, empty text counts as 0 and is still sent to
                                // makeSaleEntry. Non-numeric text throws NumberFormatException
                                // here, because this listener has no catch.
                                qty = !normalSaleEdit.getText().toString().equalsIgnoreCase("") ? Integer.parseInt(normalSaleEdit.getText().toString()) : qty;
                                makeSaleEntry(row, qty, ((VHItem) holder).normalMBQWarningText);
                            }
                        }
                    }
                });

                quickStockValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Empty stock text on focus loss records nothing.
                        if (!b && !quickStockValue.getText().toString().equals("")) {
                            int qty = Integer.parseInt(quickStockValue.getText().toString());
                            // A zero stock is sent only if the row had a positive stock_qty, so
                            // typing 0 on a row with no stock makes no entry. Setting stock_qty to
                            // 0 afterwards means typing 0 again sends nothing more.
                            if (qty == 0) {
                                if (row.getInt("stock_qty") > 0) {
                                    makeStockEntry(row, qty);
                                    row.put("stock_qty", 0);
                                }
                            } else {
                                makeStockEntry(row, qty);
                                // Keeps the row in step with the entry just made, so the zero
                                // check above sees the new stock.
                                row.put("stock_qty", qty);
                            }
                        }
                    }
                });

                // The suggested-order feature takes precedence over product suggestion. Within it,
                // sugg is used before qty_recommended.
                if (feature_secondary_suggested_order) {

                    // The suggestion is divided by factor_inv, for example sugg 24 with factor_inv
                    // 12 shows 2.
                    if (row.hasField("sugg") && row.getInt("sugg") > 0)
                    {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
                    }
                    else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                    } else {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.INVISIBLE);
                    }
                } else if (feature_product_suggestion) {
                    if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
                    } else {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((VHItem) holder).normalSuggValue.setVisibility(View.INVISIBLE);
                }

                //Scheme Mapping
                if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
                    ((VHItem) holder).availableSchemes.setVisibility(View.VISIBLE);

                    ((VHItem) holder).availableSchemes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showSchemeDetailsPopup(row);
                        }
                    });
                } else {
                    ((VHItem) holder).availableSchemes.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // A null list shows no rows.
            return (null != variantProducts ? variantProducts.size() : 0);
        }
    }
}
