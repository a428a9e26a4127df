/*
 * Shows product stock rows where the user types how much of each product to return, and writes
 * each entry back into the shared row list as "new_stock". Only rows with a positive "closing" are
 * displayed; their current stock is divided by "uom_factor_inv" and shown with "uom_name". Every
 * other row is collapsed to zero size. Each typed value is checked against that converted stock
 * before it is stored, so the caller reads the same OEDataRow list after editing to get the
 * quantities.
 */
package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * Keeps the caller's list reference itself, so values put into rows by the text watchers are seen
 * by whoever passed the list in.
 */
public class VansaleReturnStockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final boolean editmode;
    private final boolean feature_edit_stock;
    private final LayoutInflater inflater;
    private final List<OEDataRow> productslist;

    public VansaleReturnStockAdapter(Context context, List<OEDataRow> products, boolean editmode) {
        this.mContext = context;
        this.productslist = products;
        this.inflater = LayoutInflater.from(this.mContext);
        this.editmode = editmode;
        this.feature_edit_stock = ModulesConfig.IsInstalled("feature_edit_stock", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, including rows that end up hidden; hiding happens in
        // onBindViewHolder, not through a separate layout.
        View view = this.inflater.inflate(R.layout.eod_stock_partial_return_listitem, parent, false);
        return new PickListItem(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final OEDataRow record = this.productslist.get(position);
        // Rows whose "closing" field is missing, zero or negative get GONE visibility and 0x0
        // layout params, so they take no space in the list.
        if (record.hasField("closing") && record.getDouble("closing") > 0) {
            ((PickListItem) holder).product.setText(
                    (record.hasField("default_code") == true ? record.getString("default_code") + " - " : "") +
                            (record.hasField("product_name") == true ? record.getString("product_name") : "Name not set"));


            ((PickListItem) holder).old_stock.setText("" + (record.hasField("closing") == true ? MathHelper.round(record.getInt("closing") / record.getDouble("uom_factor_inv"), 2) : "0") + " " + record.getString("uom_name"));
            ((PickListItem) holder).new_stock.setText("" + (record.hasField("new_stock") == true ? record.getInt("new_stock") : "0"));

            // The keyboard on the last row offers a Done action instead of moving on to another
            // field.
            if (position == getItemCount() - 1)
                ((PickListItem) holder).new_stock.setImeOptions(EditorInfo.IME_ACTION_DONE);

            ((PickListItem) holder).new_stock.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    try {
                        // Empty text stores 0 in "new_stock", so clearing the box returns nothing.
                        if (!charSequence.toString().equalsIgnoreCase("")) {
                            // Input that is not a whole number, such as "2.5" or a value beyond
                            // the int range, throws here and goes to the catch below; that row's
                            // "new_stock" keeps its previous value.
                            Integer quantity = Integer.parseInt(charSequence.toString());
                            // Returned quantity may not exceed the closing stock in the product's unit
                            Integer max_qty = productslist.get(position).hasField("closing") ? MathHelper.round(productslist.get(position).getInt("closing") / productslist.get(position).getDouble("uom_factor_inv"), 2).intValue() : 0;
                            // Example: closing 25 with uom_factor_inv 12 gives 25 / 12 = 2.083,
                            // rounded to 2.08 and then cut to 2 by intValue, so typing 3 shows the
                            // alert and typing 2 is stored.
                            if (quantity > max_qty) {
                                BaseFragment.ShowAlertDialog(mContext, "Invalid Quantity", "Please enter a valid quantity.");
                                // Setting the text to "0" fires onTextChanged again, which stores
                                // 0 through the within-limit branch.
                                productslist.get(position).put("new_stock", 0);
                                ((PickListItem) holder).new_stock.setText("0");
                            } else {
                                // The stored quantity is in the same converted unit as the limit
                                // it was checked against, not the raw unit of "closing".
                                productslist.get(position).put("new_stock", quantity);
                            }

                        } else {
                            productslist.get(position).put("new_stock", 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The toast is the only feedback for unparsable input; nothing is written
                        // to the row in this case.
                        Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else {

            ((PickListItem) holder).parent_lyt.setVisibility(View.GONE);
            ((PickListItem) holder).parent_lyt.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
        ((PickListItem) holder).setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        // A null product list is treated as an empty one.
        return this.productslist != null ? this.productslist.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type. Together with
        // setIsRecyclable(false), this keeps a bound row, and the text watcher attached to its
        // EditText, from being rebound to another product.
        return position;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    private class PickListItem extends RecyclerView.ViewHolder {
        EditText new_stock;
        TextView old_stock;
        LinearLayout edit_layout;
        LinearLayout parent_lyt;

        TextView product;

        public PickListItem(View itemView) {
            super(itemView);
            new_stock = (EditText) itemView.findViewById(R.id.picklistitem_quantity);
            old_stock = (TextView) itemView.findViewById(R.id.picklistitem_current_stock);
            product = (TextView) itemView.findViewById(R.id.picklistitem_product);
            edit_layout = (LinearLayout) itemView.findViewById(R.id.picklistitem_edit_layout);
            parent_lyt = itemView.findViewById(R.id.parent_lyt);
        }
    }
}
