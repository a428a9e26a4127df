/*
 * Fills a grid of retailer stock rows, one cell per row in the supplied list, showing the quantity
 * with its unit and, when the matching features are enabled, the batch month and the checkpoint
 * name. Each bind reads the product and, when expiryDays is positive, the stock log table, to
 * decide whether the cell gets the red expiry look. RetailerStockItem records the layout's own
 * background and text colors when it is created. A recycled cell that was shown red can then be
 * put back to its default look for a row that is not expiring.
 */
package com.renroza.salesdiary.RetailerStock;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class RetailerStockGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OEDataRow> stockData;
    private Context mContext;
    /**
     * Age threshold for the expiry check; zero or less skips the log lookup and all recoloring in
     * onBindViewHolder.
     */
    private int expiryDays;
    /**
     * Only this row's allow_merchandise flag is read, to decide whether checkpoint names are shown
     * at all.
     */
    OEDataRow retailerRow;

    public RetailerStockGridAdapter(List<OEDataRow> stockData,
                                    Context mContext, int expiryDays,
                                    OEDataRow retailerRow) {
        this.stockData = stockData;
        this.mContext = mContext;
        this.expiryDays = expiryDays;
        this.retailerRow = retailerRow;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new View, which defines the UI of the list item
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_stock, parent, false);
        return new RetailerStockItem(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        if (stockData != null) {
            return stockData.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OEDataRow row = stockData.get(position);
        // The batch line appears only when the feature is installed and the row holds a non-empty
        // batch_date. The hasField test runs first, so getString is not asked for a missing field.
        // The converted display date is cut to its first six characters.
        if(ModulesConfig.IsInstalled("feature_retailer_stock_batchdate", mContext)
                && row.hasField("batch_date")
                && !row.getString("batch_date").equalsIgnoreCase("")){
            ((RetailerStockItem) holder).batch_date_lyt.setVisibility(View.VISIBLE);

            ((RetailerStockItem) holder).month_txv.setText(OEDate.convertToDisplayDate(row.getString("batch_date"),
                    OEDate.androidDayFormat,OEDate.androidDisplayDayFormat).substring(0,6));

        }else{
            ((RetailerStockItem) holder).batch_date_lyt.setVisibility(View.GONE);

        }
        // Checkpoints need a retailer that allows merchandise, the checkpoint feature, and a row
        // whose checkpoint_id points at a record. If the last is missing, the layout is hidden
        // again, so a recycled cell does not keep showing an earlier row's name.
        if(retailerRow.hasField("allow_merchandise")
                && retailerRow.getBoolean("allow_merchandise")
                && ModulesConfig.IsInstalled("feature_checkpoint_stock", mContext)){
            ((RetailerStockItem) holder).checkpoint_lyt.setVisibility(View.VISIBLE);
            if (row.hasField("checkpoint_id") && row.getM2ORecord("checkpoint_id").getValue() != null) {

                ((RetailerStockItem) holder).checkpoint_name.setText(row.getM2ORecord("checkpoint_id").browse()
                        .getString("name"));
            }else {
                ((RetailerStockItem) holder).checkpoint_lyt.setVisibility(View.GONE);
            }
        }else{
            ((RetailerStockItem) holder).checkpoint_lyt.setVisibility(View.GONE);

        }
        try {
            // The unit name comes from the product's uom_id, not from the stock row, and rows
            // without qty show 0 in that unit. Any failure here, such as a product not found
            // locally, is printed and leaves the quantity text as it was.
            OEDataRow productRow = new ProductsDB(mContext).select(row.getM2ORecord("product_id").getID());
            if (row.hasField("qty")) {
                ((RetailerStockItem) holder).quantity_txv.setText(MathHelper.round(row.getDouble("qty"), 2) + " " +
                        productRow.getM2ORecord("uom_id").browse().getString("name"));
            } else {
                ((RetailerStockItem) holder).quantity_txv.setText("0 " + productRow.getM2ORecord("uom_id").browse().getString("name"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if(expiryDays > 0){
            try {
                // Matches the log entry with this row's id whose batch date, reduced by strftime
                // to yyyy-mm-dd text, is on or before the cutoff from
                // OEDate.getDayBefore(expiryDays). Any match marks the batch as expired.
                List<OEDataRow> logs = new RetailerStockLogDB(mContext).selectRaw("id = " + row.getInt("id") +
                        " AND strftime('%Y-%m-%d',batch_date) <= '" + OEDate.getDayBefore(expiryDays) + "'");
                if(logs.size() > 0) {
                    ((RetailerStockItem) holder).item_lyt.setBackground(mContext.getResources()
                            .getDrawable(R.drawable.rounded_button_pink));
                    ((RetailerStockItem) holder).line_seperator.setBackgroundColor(mContext.getResources()
                            .getColor(R.color.colorRed));
                    ((RetailerStockItem) holder).quantity_txv.setTextColor(mContext.getResources()
                            .getColor(R.color.colorRed));
                    ((RetailerStockItem) holder).month_txv.setTextColor(mContext.getResources()
                            .getColor(R.color.colorRed));
                } else {
                    ((RetailerStockItem) holder).item_lyt.setBackground(((RetailerStockItem) holder).itemDefaultBg);
                    ((RetailerStockItem) holder).line_seperator.setBackground(((RetailerStockItem) holder).separatorDefaultBg);
                    ((RetailerStockItem) holder).quantity_txv.setTextColor(((RetailerStockItem) holder).quantityDefaultColor);
                    ((RetailerStockItem) holder).month_txv.setTextColor(((RetailerStockItem) holder).monthDefaultColor);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(RetailerStockItem item);
    }

    public class RetailerStockItem extends RecyclerView.ViewHolder {

        TextView quantity_txv, month_txv;
        LinearLayout batch_date_lyt;
        View line_seperator;
        LinearLayout item_lyt;
        LinearLayout checkpoint_lyt;
        TextView checkpoint_name;
        Drawable itemDefaultBg, separatorDefaultBg;
        ColorStateList quantityDefaultColor, monthDefaultColor;

        /**
         * Looks up the views once and records their default background and colors before any bind
         * changes them.
         */
        RetailerStockItem(View view) {
            super(view);
            quantity_txv = view.findViewById(R.id.quantity_txv);
            month_txv = view.findViewById(R.id.month_txv);
            batch_date_lyt = view.findViewById(R.id.batch_date_lyt);
            line_seperator = view.findViewById(R.id.line_seperator);
            item_lyt = view.findViewById(R.id.item_lyt);
            checkpoint_lyt = view.findViewById(R.id.checkpoint_lyt);
            checkpoint_name = view.findViewById(R.id.checkpoint_name);
            itemDefaultBg = item_lyt.getBackground();
            separatorDefaultBg = line_seperator.getBackground();
            quantityDefaultColor = quantity_txv.getTextColors();
            monthDefaultColor = month_txv.getTextColors();
        }

    }
}
