/*
 * Binds the rows of a stock-audit summary, each showing a one-based serial number, a product
 * label, audit and inward quantities, and an optional closing quantity. Row backgrounds alternate
 * by position. Quantities and the full label are filled only when the master row's status is
 * "completed"; otherwise just the serial number and batch suffix are set. The label comes from a
 * product or competitor product looked up on every bind, joined according to the installed print
 * modules.
 */
package com.renroza.salesdiary.RetailerStockAudit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class RetailerStockAuditSummaryProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater = null;
    List<OEDataRow> products_data;
    /**
     * Of these flags, only showClosing is read in binding, where it switches the closing and
     * primary sections on or off.
     */
    boolean enableClick, displayApproved, showClosing;
    Context mContext;
    /**
     * Overwritten on every bind with position + 1, so it only holds the number of the row bound
     * most recently.
     */
    int slno = 0;
    OEDataRow masterRow;

    public RetailerStockAuditSummaryProductAdapter(Context context, List<OEDataRow> products_data, boolean clickable, boolean displayApproved, OEDataRow masterRow, boolean showClosingBalance) {
        enableClick = clickable;
        mContext = context;
        this.products_data = products_data;
        this.displayApproved = displayApproved;
        this.masterRow = masterRow;
        this.showClosing = showClosingBalance;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // The list must not be null, because its size is read directly.
        return products_data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.stock_audit_summary_item, parent, false);
        return new VHItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Even positions get the light tint and odd ones get white. Both branches set a colour
        // because recycled rows keep their old background.
        if (position % 2 == 0) {
            ((VHItem) holder).rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
        } else {
            ((VHItem) holder).rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        ((VHItem) holder).itemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.whiteborder));
        slno = position + 1;

        // This first label is just the serial number plus a batch suffix. For example, position 2
        // with batch_date B gives "3 .  - B". For completed masters the full label below replaces
        // it.
        String batch_data_column_code = "";
        if (ModulesConfig.IsInstalled("feature_retailer_stock_batchdate", mContext))
            if (products_data.get(position).hasField("batch_date")) {
                batch_data_column_code = " - " + products_data.get(position).getString("batch_date");

            }
        ((VHItem) holder).tvProductName.setText(slno + " . " + batch_data_column_code);


        // Quantities are shown only for a master whose status equals "completed", ignoring case.
        if (masterRow.hasField("status") && masterRow.getString("status").equalsIgnoreCase("completed")) {
            //showing the audit and inward quantity
            if (products_data.get(position).hasField("volume"))
                ((VHItem) holder).tvAuditQty.setText(products_data.get(position).getString("volume"));
            else ((VHItem) holder).tvAuditQty.setText("0");

            // The inward quantity is shown as an integer, and a missing field shows "0".
            if (products_data.get(position).hasField("inward_qty"))
                ((VHItem) holder).tvInwardQty.setText("" + products_data.get(position).getInt("inward_qty"));
            else ((VHItem) holder).tvInwardQty.setText("0");
            if (showClosing) {
                ((VHItem) holder).system_qty_lyt.setVisibility(View.VISIBLE);
                // A missing closing_qty and a closing_qty of 0 both show "0".
                if (products_data.get(position).hasField("closing_qty") && products_data.get(position).getInt("closing_qty") != 0)

                    ((VHItem) holder).tvClosing.setText("" + products_data.get(position).getInt("closing_qty"));
                else ((VHItem) holder).tvClosing.setText("0");
                ((VHItem) holder).primary_lyt.setVisibility(View.VISIBLE);
            } else {
                ((VHItem) holder).primary_lyt.setVisibility(View.GONE);
                ((VHItem) holder).system_qty_lyt.setVisibility(View.GONE);

            }
            //creating the product name
            String name = "";
            // Starts as an empty row, so the hasField checks below still work when neither product
            // field exists or the lookup throws.
            OEDataRow product_Row = new OEDataRow();
            try {
                // product_id takes precedence over comp_product_id. The code comes from
                // default_code for own products and from code for competitor products.
                if (products_data.get(position).hasField("product_id")) {
                    product_Row = new ProductsDB(mContext).select(products_data.get(position).getM2ORecord("product_id").getID());
                    if (product_Row.hasField("default_code"))
                        name = product_Row.getString("default_code");

                } else if (products_data.get(position).hasField("comp_product_id")) {
                    product_Row = new CompetitorProductDB(mContext).select(products_data.get(position).getM2ORecord("comp_product_id").getID());
                    if (product_Row.hasField("code"))
                        name = product_Row.getString("code");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // When the name is present, feature_print_product_name switches it on. With
            // feature_print_product_code also installed the label is code-name, otherwise the name
            // alone; without the name module the label stays the code. A missing name appends " -
            // N/A". Example: code P1, name Soap, both modules give "P1-Soap".
            if (product_Row.hasField("name")) {
                if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                        name = name + "-" + product_Row.getString("name");
                    } else {
                        name = (product_Row.getString("name"));
                    }
                }
            } else {
                name = name + " - N/A";
            }
            // Copies batch_date onto the looked-up product row, so the suffix below reads it from
            // there, for example "P1-Soap - B".
            if (products_data.get(position).hasField("batch_date"))
                product_Row.put("batch_date", products_data.get(position).getString("batch_date"));

            if (ModulesConfig.IsInstalled("feature_retailer_stock_batchdate", mContext)) {
                if (product_Row.hasField("batch_date"))
                    name += " - " + product_Row.getString("batch_date");
            }
            ((VHItem) holder).tvProductName.setText(slno + " . " + name );
        }
    }

    /**
     * Swaps in the new list and redraws every row.
     */
    public void setProducts_data(List<OEDataRow> order_data) {
        this.products_data = order_data;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids follow list order rather than record identity.
        return position;
    }

    public class VHItem extends RecyclerView.ViewHolder {
        LinearLayout rowLayout, itemLayout, system_qty_lyt, primary_lyt,product_name_lyt;
        TextView tvSecondary, tvProductName, tvClosing, tvInwardQty, tvAuditQty;

        public VHItem(View itemLayoutView) {
            super(itemLayoutView);

            tvProductName = itemLayoutView.findViewById(R.id.tvProductName);
            tvAuditQty = itemLayoutView.findViewById(R.id.tvAuditQty);
            tvInwardQty = itemLayoutView.findViewById(R.id.tvInwardQty);
            tvClosing = itemLayoutView.findViewById(R.id.tvClosing);
            rowLayout = itemLayoutView.findViewById(R.id.rowLayout);
            itemLayout = itemLayoutView.findViewById(R.id.itemLayout);
            system_qty_lyt = itemLayoutView.findViewById(R.id.system_qty_lyt);
            primary_lyt = itemLayoutView.findViewById(R.id.primary_lyt);
            product_name_lyt = itemLayoutView.findViewById(R.id.product_name_lyt);

            // Loads the font from assets each time a holder is created and applies it to the four
            // text views.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            tvProductName.setTypeface(font);
            tvAuditQty.setTypeface(font);
            tvInwardQty.setTypeface(font);
            tvClosing.setTypeface(font);

        }
    }
}
