/*
 * Shows a retailer's current stock and records new counts. onCreateView reads the retailer, beat
 * plan and beat schedule ids from the arguments, checks the batch-date module and calls LoadData,
 * which keeps the newest row per product and binds a StockAdapter. Tapping a row opens
 * showUpdatePopup; a valid quantity goes to saveStock, which adds a new stock row linked to the
 * visit's stock activity, reloads the list and starts an upload in the background. Existing stock
 * rows are not edited here: each update adds a row that then becomes the product's newest.
 */
package com.renroza.salesdiary.RetailerStock;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The retailer's current stock: the latest stock line of each product, with its batch logs when
 * feature_retailer_stock_batchdate is installed. Tapping a product records a new stock quantity
 * under the visit's Retailer Stock activity and uploads it.
 */
public class RetailerProductStockList extends BaseFragment {
    View mView;
    RecyclerView rvStock;
    LinearLayout layoutNoStock;
    Bundle bundle;
    /**
     * Read from the arguments; a missing key leaves the value 0.
     */
    int retailer_id = 0, beatplanid = 0, beatscheduleid = 0;
    OEDataRow retailerRow;
    boolean feature_batchdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.retailer_product_stock_list, container, false);
        bundle = getArguments();
        retailer_id = bundle.getInt("retailer_id");
        beatplanid = bundle.getInt("beat_plan_id");
        beatscheduleid = bundle.getInt("beat_schedule_id");
        // Checked once per view creation; it decides whether each row shows its batch grid.
        feature_batchdate = ModulesConfig.IsInstalled("feature_retailer_stock_batchdate", mContext);
        rvStock = mView.findViewById(R.id.rvStock);
        layoutNoStock = mView.findViewById(R.id.layoutNoStock);
        rvStock.setLayoutManager(new LinearLayoutManager(mContext));
        try {
            // The retailer row is kept for the batch grid adapter.
            retailerRow = new RetailerDB(mContext).select(retailer_id);
            LoadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mView;
    }

    /**
     * Rows are ordered newest first, so the first row seen for a product is its current stock.
     */
    void LoadData() throws Exception {
        List<OEDataRow> rows = new RetailerProductStockDB(mContext).select("retailer_id = ?", new String[]{"" + retailer_id}, null, null, "stock_date DESC");
        List<OEDataRow> latest = new ArrayList<>();
        // Products already listed; for example rows for product 3 today, product 3 yesterday and
        // product 8 show two rows, today's 3 and the 8.
        List<Integer> seen = new ArrayList<>();
        for (OEDataRow row : rows) {
            int product_id = row.getM2ORecord("product_id").getID();
            if (!seen.contains(product_id)) {
                seen.add(product_id);
                latest.add(row);
            }
        }
        rvStock.setAdapter(new StockAdapter(latest));
        // An empty result shows the no-stock layout in place of the list.
        layoutNoStock.setVisibility(latest.size() > 0 ? View.GONE : View.VISIBLE);
        rvStock.setVisibility(latest.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty or unreadable quantity is refused; the new line keeps the product's unit.
     */
    void showUpdatePopup(final OEDataRow stock, String productName) {
        final EditText qty = new EditText(mContext);
        qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        qty.setHint("Quantity");
        new AlertDialog.Builder(mContext)
                .setTitle("Update Stock - " + productName)
                .setView(qty)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank field is refused before parsing; text that does not parse as a
                        // double throws and shows "Invalid quantity".
                        if (qty.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(mContext, "Enter the quantity", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            saveStock(stock, Double.parseDouble(qty.getText().toString().trim()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The same toast also covers a failure while saving, since saveStock
                            // runs inside this try.
                            Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    void saveStock(OEDataRow stock, double quantity) throws Exception {
        OEValues vals = new OEValues();
        vals.put("retailer_id", retailer_id);
        // Product and unit are copied from the tapped row, so the new line keeps the same unit.
        vals.put("product_id", stock.getM2ORecord("product_id").getID());
        vals.put("uom_id", stock.getM2ORecord("uom_id").getID());
        vals.put("quantity", quantity);
        // Stamped with the current date, so after the reload this row is the product's newest.
        vals.put("stock_date", OEDate.getDate());
        int activityId = 0;
        // The activity row is found through the mid returned for this retailer, beat plan and beat
        // schedule; when no row or no id is found the stock line is saved with activity_id 0.
        OEDataRow beatOrderRow = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext, retailer_id, beatplanid, beatscheduleid, false, false));
        if (beatOrderRow != null && beatOrderRow.hasField("id")) {
            activityId = beatOrderRow.getInt("id");
        }
        vals.put("activity_id", activityId);
        new RetailerProductStockDB(mContext).create(vals);
        // The list is reloaded before the upload starts, so the new quantity shows at once.
        LoadData();
        PerformBackGroundTask(mContext, "Uploading Stock", new Callable<String>() {
            @Override
            public String call() throws Exception {
                RetailerProductStockService.uploadRetailerStockS(mContext);
                return null;
            }
        });
    }

    class StockAdapter extends RecyclerView.Adapter<StockAdapter.StockItem> {
        List<OEDataRow> stocks;

        StockAdapter(List<OEDataRow> stocks) {
            this.stocks = stocks;
        }

        @Override
        public StockItem onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StockItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.retailer_product_stock_item, parent, false));
        }

        @Override
        public void onBindViewHolder(StockItem holder, int position) {
            // The product is looked up on every bind to get its name and unit name.
            final OEDataRow stock = stocks.get(position);
            String name = "", uom = "";
            try {
                OEDataRow product = new ProductsDB(mContext).select(stock.getM2ORecord("product_id").getID());
                name = product.getString("name");
                uom = product.getM2ORecord("uom_id").browse().getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String productName = name;
            holder.productName.setText(name);
            // Quantity is shown rounded to two decimals, followed by the product's unit name.
            holder.stockQty.setText(MathHelper.round(stock.getDouble("quantity"), 2) + " " + uom);
            holder.stockDate.setText(OEDate.convertToDisplayDate(stock.getString("stock_date"), OEDate.androidFormat, OEDate.androidDisplayFormat));
            if (feature_batchdate) {
                try {
                    // All batch logs of this retailer and product are shown in a three-column
                    // grid.
                    List<OEDataRow> logs = new RetailerStockLogDB(mContext).select("retailer_id = ? AND product_id = ?",
                            new String[]{"" + retailer_id, "" + stock.getM2ORecord("product_id").getID()});
                    holder.rvBatches.setLayoutManager(new GridLayoutManager(mContext, 3));
                    holder.rvBatches.setAdapter(new RetailerStockGridAdapter(logs, mContext, 0, retailerRow));
                    holder.rvBatches.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.rvBatches.setVisibility(View.GONE);
            }
            // The click captures this row and the product name, so the popup saves against the
            // tapped product.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUpdatePopup(stock, productName);
                }
            });
        }

        @Override
        public int getItemCount() {
            return stocks.size();
        }

        class StockItem extends RecyclerView.ViewHolder {
            TextView productName, stockQty, stockDate;
            RecyclerView rvBatches;

            StockItem(View view) {
                super(view);
                productName = view.findViewById(R.id.productName);
                stockQty = view.findViewById(R.id.stockQty);
                stockDate = view.findViewById(R.id.stockDate);
                rvBatches = view.findViewById(R.id.rvBatches);
            }
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerProductStockDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Retailer Stock";
    }
}
