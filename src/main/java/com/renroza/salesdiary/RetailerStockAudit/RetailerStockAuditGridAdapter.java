/*
 * Shows a list of stock rows as grid cells, each with the quantity and the name of its unit of
 * measure. The unit is looked up in ProductUomDB by the row's uom_id every time a cell is bound. A
 * batch-date label appears only when the batch-date module is installed and the row has a
 * non-empty batch_date. The checkpoint area is always hidden.
 */
package com.renroza.salesdiary.RetailerStockAudit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class RetailerStockAuditGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<OEDataRow> stockData;
    OEDataRow masterRow;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it appear only once
     * the caller notifies the adapter.
     */
    public RetailerStockAuditGridAdapter(List<OEDataRow> items, OEDataRow mrow, Context mContext) {
        this.stockData = items;
        this.mContext = mContext;
        masterRow = mrow;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_stock, parent, false);
        return new RetailerStockItem(v);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the grid draws no cells instead of failing.
        if (stockData != null)
            return stockData.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hldr, int pos) {
        OEDataRow data_row = stockData.get(pos);
        // All three checks must pass for the label to show, and hasField runs before getString.
        // The else branch hides the label again because a recycled cell may still show it from an
        // earlier row. The converted date is cut to its first six characters.
        if (ModulesConfig.IsInstalled("feature_retailer_stock_batchdate", mContext) && data_row.hasField("batch_date") && !data_row.getString("batch_date").equalsIgnoreCase("")) {
            ((RetailerStockItem) hldr).batch_date_lyt.setVisibility(View.VISIBLE);
            ((RetailerStockItem) hldr).month_txv.setText(OEDate.convertToDisplayDate(data_row.getString("batch_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
        } else
            ((RetailerStockItem) hldr).batch_date_lyt.setVisibility(View.GONE);
        ((RetailerStockItem) hldr).checkpoint_lyt.setVisibility(View.GONE);
        try {

            // Looks up the unit per bind. On any failure the quantity text is cleared so a
            // recycled view does not show an earlier row's value.
            OEDataRow product_row = new ProductUomDB(mContext).select(data_row.getInt("uom_id"));

            // The text reads as the quantity rounded to two places, a space, then the unit name. A
            // row without qty shows "0" before the unit name instead.
            if (data_row.hasField("qty"))
                ((RetailerStockItem) hldr).quantity_txv.setText(MathHelper.round(data_row.getDouble("qty"), 2) + " " + product_row.getString("name"));
            else
                ((RetailerStockItem) hldr).quantity_txv.setText("0" + " " + product_row.getString("name"));
        } catch (Exception e) {
            ((RetailerStockItem) hldr).quantity_txv.setText("");
            e.printStackTrace();
        }
    }

    /**
     * Looks up each child view once per inflated cell, so binding only sets text and visibility on
     * fields already held.
     */
    public class RetailerStockItem extends RecyclerView.ViewHolder {
        TextView quantity_txv, month_txv, checkpoint_name;
        LinearLayout batch_date_lyt, item_lyt, checkpoint_lyt;
        View line_seperator;


        RetailerStockItem(View v) {
            super(v);
            quantity_txv = (TextView) v.findViewById(R.id.quantity_txv);
            item_lyt = (LinearLayout) v.findViewById(R.id.item_lyt);
            line_seperator = v.findViewById(R.id.line_seperator);
            month_txv = (TextView) v.findViewById(R.id.month_txv);
            batch_date_lyt = (LinearLayout) v.findViewById(R.id.batch_date_lyt);
            checkpoint_lyt = (LinearLayout) v.findViewById(R.id.checkpoint_lyt);
            checkpoint_name = (TextView) v.findViewById(R.id.checkpoint_name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(RetailerStockItem item);
    }
}
