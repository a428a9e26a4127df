/*
 * Lists the stock items of a `ComboCartObject`, one row per `OEDataRow`. Each row shows a product
 * label rendered as HTML, chosen by feature flags, and the stock value followed by its unit name.
 */
package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class ComboStockAdapter extends RecyclerView.Adapter<ComboStockAdapter.SecondaryCartItem> {

    private LayoutInflater mInflater;
    List<OEDataRow> stockItemList;
    Context mContext;
    ComboCartObject cart;

    public ComboStockAdapter(Context context, ComboCartObject cartB, boolean allow_edit) {
        mContext = context;
        // Shares the cart's own list, so `getItemCount` reads it directly and the list must not be
        // null.
        stockItemList = cartB.stockItemList;
        mInflater = LayoutInflater.from(context);
        cart = cartB;
    }

    @Override
    public int getItemCount() {
        return stockItemList.size();
    }

    @Override
    public ComboStockAdapter.SecondaryCartItem onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ComboStockAdapter.SecondaryCartItem(mInflater.inflate(R.layout.stock_item_layout_light, parent, false));
    }

    @Override
    public void onBindViewHolder(ComboStockAdapter.SecondaryCartItem holder, int position) {
        OEDataRow cartItem = stockItemList.get(position);
        String stockItemCode = "", productName = "";

        // The product name wins when its feature is installed. Both other branches show
        // "default_code", so the code feature changes nothing here.
        if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
            productName = cartItem.getString("name");
            stockItemCode = "<p>" + productName + "</p>";
        } else if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
            stockItemCode = "<p>"+
                    cartItem.getString("default_code") +"</p>";
        } else {
            stockItemCode = "<p>"+
                    cartItem.getString("default_code") +"</p>";
        }

        // The two-argument `fromHtml` needs API 24 or later, and older devices use the
        // single-argument form. The `<p>` wrapper is rendered, not shown as text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.stockitem_code.setText(Html.fromHtml(stockItemCode, Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.stockitem_code.setText(Html.fromHtml(stockItemCode));
        }
        String uomName = cartItem.getString("default_uom_name");
        // For example, a "stock_val" of 12 and a unit named Units give "12 Units".
        holder.stockitem_qty.setText(cartItem.getString("stock_val") + " " + uomName);
    }

    /**
     * Holds the label and quantity text views for one stock row.
     */
    public class SecondaryCartItem extends RecyclerView.ViewHolder {
        TextView stockitem_qty, stockitem_code;

        public SecondaryCartItem(View view) {
            super(view);
            stockitem_code = (TextView) view.findViewById(R.id.stockitem_code);
            stockitem_qty = (TextView) view.findViewById(R.id.stockitem_qty);
        }
    }
}
