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
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.List;

/**
 * Fragment that lists the variants of a combo product, grouped by attribute, with quantity, stock
 * and suggestion controls per variant.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {

    private boolean feature_product_suggestion;
    private boolean feature_quickcart;
    private boolean feature_secondary_suggested_order = false;
    boolean onReturn = false;
    boolean order_edit_mode = false;
    private boolean feature_update_stock_while_ordering;
    private boolean feature_retailer_stock;
    /**
     * Must be set before a VariantsProductsAdapter is built, because its constructor reads
     * cart.cartItemList.
     */
    POCartObject cart;

    public class VariantsProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<OEDataRow> variantProducts;
        private int rowLayout;
        String templateName;
        private boolean ivVisible;
        private boolean visible = true;
        private boolean body_visibility = true;
        private Context mContext;
        SharedPreferences mPref;
        boolean isMSSPopUp = false;

        /**
         * Reorders the caller's list in place and writes the quantities already in the cart into
         * its rows, so the caller sees both changes.
         */
        public VariantsProductsAdapter(String templateName, List<OEDataRow> variantprdList, int rowLayout, Context context, Boolean isvisible, Boolean isMSSPopUp) {
            this.variantProducts = variantprdList;
            this.rowLayout = rowLayout;
            this.mContext = context;
            this.ivVisible = isvisible;
            this.templateName = templateName;
            this.isMSSPopUp = isMSSPopUp;
            mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

            //sorting by group attribute
            OEDataRow temp = new OEDataRow();
            // Exchange sort, ascending by group_attr_id, so rows of one group sit next to each
            // other. The group header logic in onBindViewHolder depends on this order.
            for (int i = 0; i < variantprdList.size(); i++) {
                for (int j = i + 1; j < variantprdList.size(); j++) {
                    if (variantprdList.get(i).hasField("group_attr_id") && variantprdList.get(i).getM2ORecord("group_attr_id").getID() > variantprdList.get(j).getM2ORecord("group_attr_id").getID()) {
                        temp = variantprdList.get(i);
                        variantprdList.set(i, variantprdList.get(j));
                        variantprdList.set(j, temp);
                    }
                }
            }
            // Runs in edit mode or whenever the cart already has items, so reopening the list
            // shows what was ordered before.
            if (order_edit_mode || cart.cartItemList.size() > 0) {  //Restore quantities already in the cart
                for (OEDataRow rowz : variantprdList) {
                    for (OEDataRow row_1 : cart.cartItemList) {
                        // Product ids are compared as strings, the cart's integer product_id
                        // against the row's id.
                        if (row_1.getInt("product_id").toString().equalsIgnoreCase(rowz.getString("id"))) {
                            // A normal line fills sale_val only when its unit matches the row's
                            // uom_id. Lines in another unit are skipped.
                            if (row_1.getString("type").equalsIgnoreCase("normal") && rowz.getM2ORecord("uom_id").getID() == row_1.getInt("product_uom")) {
                                rowz.put("sale_val", row_1.getInt("product_uom_qty"));
                            } else if (row_1.getString("type").equalsIgnoreCase("return")) {
                                // Return quantities are kept negative in the cart and shown
                                // positive here; for example, -3 becomes 3.
                                rowz.put("return_val", row_1.getInt("product_uom_qty") * -1);
                            } else if (row_1.getString("type").equalsIgnoreCase("sample")) {
                                rowz.put("sample_val", row_1.getInt("product_uom_qty"));
                            } else if (row_1.getString("type").equalsIgnoreCase("damaged")) {
                                rowz.put("replace_val", row_1.getInt("product_uom_qty"));
                            }
                            // Reward is copied for any line type that carries it, not only normal
                            // lines.
                            if(row_1.hasField("reward")){
                                rowz.put("reward_val", row_1.getInt("reward"));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout and holder type follow isMSSPopUp. onBindViewHolder casts on the same
            // flag, so the two branches must stay in step.
            if (isMSSPopUp) {
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_cart_product_list_item, parent, false);
                CartViewHolder cv = new CartViewHolder(v1);
                return cv;
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
                return new VHItem(v);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (isMSSPopUp) {
                CreateRecyclerListItemView((AdapterItemHolder) holder, variantProducts.get(position), false);
            } else {
                OEDataRow row = variantProducts.get(position);
                // The first row always shows its group header and has no divider above it.
                if (position == 0) {
                    ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                    ((VHItem) holder).divider.setVisibility(View.GONE);
                } else {
                    // Every later row shows a header only when its group differs from the previous
                    // row, which relies on the constructor's sort.
                    if (row.hasField("group_attr_id") && row.getM2ORecord("group_attr_id").getID() == variantProducts.get(position-1).getM2ORecord("group_attr_id").getID()) {
                        ((VHItem) holder).groupNameHeader.setVisibility(View.GONE);
                    } else {
                        ((VHItem) holder).groupNameHeader.setVisibility(View.VISIBLE);
                    }
                }

                ((VHItem) holder).normalCartParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The listener is set again on every bind, so a recycled holder opens
                            // the picker for its current row.
                            ShowItemPickerPopup(mContext, row);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                ((VHItem) holder).normalMBQWarningText.setVisibility(View.GONE);
                ((VHItem) holder).normalCartParent.setVisibility(View.VISIBLE);
                // An empty variant_name counts as missing, and the base name is shown instead.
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

                final EditText saleEdit = ((VHItem) holder).normalSaleValue;
                final EditText quickStockValue = ((VHItem) holder).quickStockValue;

                ((VHItem) holder).increaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int sale_val = 0;
                            // An empty field counts as 0. Non-numeric text makes parseInt throw,
                            // and the catch below swallows it.
                            if (!(saleEdit.getText().toString()).equalsIgnoreCase(""))
                                sale_val = Integer.parseInt(saleEdit.getText().toString());
                            if (sale_val >= 0) {
                                // The pre-increment changes sale_val too, so makeSaleEntry gets
                                // the new quantity.
                                saleEdit.setText("" + (++sale_val));
                            }
                            makeSaleEntry(row, sale_val, ((VHItem) holder).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
                    ((VHItem) holder).beforeDiscountPrice.setVisibility(View.VISIBLE);
                    ((VHItem) holder).beforeDiscountPrice.setPaintFlags(((VHItem) holder).beforeDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    ((VHItem) holder).beforeDiscountPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(0 + row.getDouble("lst_price"), 2).doubleValue());
                    // Price after the extra margin percentage; for example, lst_price 200 with
                    // extra_margin 10 gives 200 - 20 = 180. The original price is shown struck
                    // through.
                    double product_List_Price = row.getDouble("lst_price") - (row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100;
                    ((VHItem) holder).prodPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(0 + product_List_Price, 2).doubleValue());
                } else {
                    ((VHItem) holder).beforeDiscountPrice.setVisibility(View.GONE);
                    ((VHItem) holder).prodPrice.setText(MainActivity.currency_symbol + " " + MathHelper.round(0 + row.getDouble("lst_price"), 2).doubleValue());
                }

                ((VHItem) holder).decreaseQty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int sale_val = 0;
                            if (!(saleEdit.getText().toString()).equalsIgnoreCase(""))
                                sale_val = Integer.parseInt(saleEdit.getText().toString());
                            // Decrement stops at 0. A 0 is still passed to makeSaleEntry.
                            if (sale_val > 0) {
                                saleEdit.setText("" + (--sale_val));
                            }
                            makeSaleEntry(row, sale_val, ((VHItem) holder).normalMBQWarningText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // With retailer stock updated while ordering, the +/- buttons are hidden and stock
                // is entered instead. Quick cart uses the inline field, and otherwise the update
                // button opens the stock picker.
                if(feature_retailer_stock && feature_update_stock_while_ordering) {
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
                    // A missing, zero or negative stock_qty is shown as "Prev : 0".
                    if (row.hasField("stock_qty")) {
                        if (row.getInt("stock_qty") > 0) {
                            ((VHItem) holder).retailerStock.setText("Prev : " + row.getInt("stock_qty").toString());
                        } else {
                            ((VHItem) holder).retailerStock.setText("Prev : 0");
                        }
                    } else {
                        ((VHItem) holder).retailerStock.setText("Prev : 0");
                    }
                    ((VHItem) holder).retailerStock.setVisibility(View.VISIBLE);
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

                // Only positive saved quantities are written into the field.
                if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
                    saleEdit.setText(row.getString("sale_val"));
                }

                if (row.hasField("stock_val") && row.getInt("stock_val") > 0) {
                    quickStockValue.setText(row.getString("stock_val"));
                }

                saleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        // onReturn swallows exactly one focus change and then clears itself, so
                        // that event records no sale entry.
                        if (onReturn) {
                            onReturn = false;
                            return;
                        } else if (!hasFocus) {
                            int sale_val = 0;
                            if (!(saleEdit.getText().toString()).equalsIgnoreCase(""))
                                sale_val = Integer.parseInt(saleEdit.getText().toString());
                            // Losing focus commits the typed quantity, so a value typed without
                            // using the buttons is recorded.
                            makeSaleEntry(row, sale_val, ((VHItem) holder).normalMBQWarningText);

                        }
                    }
                });

                quickStockValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // An empty stock field records nothing.
                            if (!quickStockValue.getText().toString().equals("")) {
                                int stock_val = Integer.parseInt(quickStockValue.getText().toString());
                                // A zero is recorded only when the previous stock was positive, so
                                // 0 over 0 makes no entry.
                                if (stock_val == 0) {
                                    if (row.getInt("stock_qty") > 0) {
                                        makeStockEntry(row, stock_val);
                                        // stock_qty is updated after the entry, so the "Prev"
                                        // label and the next zero check use the new value.
                                        row.put("stock_qty", 0);
                                    }
                                } else {
                                    makeStockEntry(row, stock_val);
                                    row.put("stock_qty", stock_val);
                                }
                            }
                        }
                    }
                });


                // Secondary suggested order prefers sugg over qty_recommended. Both are divided by
                // factor_inv; for example, 24 / 12 shows 2.0.
                if (feature_secondary_suggested_order) {
                    if (row.hasField("sugg") && row.getInt("sugg") > 0) {
                        ((VHItem) holder).normalSuggValue.setVisibility(View.VISIBLE);
                        ((VHItem) holder).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
                    } else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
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


                // The scheme icon appears only when schemesAvalilable is positive, and tapping it
                // shows that row's schemes.
                if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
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
        public int getItemCount() {
            // A null list shows no rows.
            return variantProducts != null ? variantProducts.size() : 0;
        }

        /**
         * Holder for the normal row layout. It is never used for MSS popup rows.
         */
        public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
            RelativeLayout groupNameHeader;
            LinearLayout normalCartParent;
            LinearLayout saleLayout;
            LinearLayout stockParentLayout;
            ImageView availableSchemes;
            TextView normalProductName;
            TextView groupName;
            TextView normalMBQWarningText;
            TextView normalRecommendedProduct;
            TextView prodPrice;
            TextView beforeDiscountPrice;
            EditText normalSaleValue;
            EditText quickStockValue;
            ImageView increaseQty;
            ImageView decreaseQty;
            TextView normalSuggValue;
            TextView supplierStock;
            TextView retailerStock;
            Button updateStock;
            View divider;

            public VHItem(View v) {
                super(v);
                normalCartParent = (LinearLayout) v.findViewById(R.id.normalCartParent);
                saleLayout = (LinearLayout) v.findViewById(R.id.saleLayout);
                normalProductName = (TextView) v.findViewById(R.id.normalProductName);
                normalRecommendedProduct = (TextView) v.findViewById(R.id.normalRecommendedProduct);
                groupNameHeader = (RelativeLayout) v.findViewById(R.id.groupNameHeader);
                normalSaleValue = (EditText) v.findViewById(R.id.normalSaleValue);
                quickStockValue = (EditText) v.findViewById(R.id.quickStockValue);
                increaseQty = (ImageView) v.findViewById(R.id.increaseQty);
                decreaseQty = (ImageView) v.findViewById(R.id.decreaseQty);
                groupName = (TextView) v.findViewById(R.id.groupName);
                prodPrice = (TextView) v.findViewById(R.id.prodPrice);
                beforeDiscountPrice = (TextView) v.findViewById(R.id.beforeDiscountPrice);
                normalSuggValue = (TextView) v.findViewById(R.id.normalSuggValue);
                normalMBQWarningText = (TextView) v.findViewById(R.id.normalMBQWarningText);
                supplierStock = (TextView) v.findViewById(R.id.supplierStock);
                retailerStock = (TextView) v.findViewById(R.id.retailerStock);
                updateStock = (Button) v.findViewById(R.id.updateStock);
                availableSchemes = (ImageView) v.findViewById(R.id.availableSchemes);
                stockParentLayout = (LinearLayout) v.findViewById(R.id.stockParentLayout);
                divider = (View) v.findViewById(R.id.divider);
            }

            @Override
            public void onClick(View v) {
            }
        }
    }
}
