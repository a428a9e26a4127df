/*
 * Shows quotation cart lines in a RecyclerView, one row per line with product group, quoted
 * amount, discount text and final total. The constructor splits the cart's rows by their "type"
 * field into order, return and other lists. It then points renderItems at one of them according to
 * the type it was given. setData later swaps in a new list and redraws. getItemCount and
 * onBindViewHolder both read only renderItems, so whatever that field refers to is exactly what is
 * displayed.
 */
package com.renroza.salesdiary.quotation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class QuotationCartAdapter extends RecyclerView.Adapter<QuotationCartAdapter.SecondaryCartItem> {

    public static final BaseLogger aLog = BaseLogger.getLogger(QuotationCartAdapter.class);
    Context mContext;
    private LayoutInflater mInflater;
    private boolean feature_lite_cart = false;
    private boolean feature_raise_stock_dispute = false;
    public QuotationCartObject cart;
    /**
     * Buckets filled from the cart in the constructor; setData replaces all three with fresh
     * lists, leaving only the order list filled.
     */
    public List<OEDataRow> orderitemlist = new ArrayList<>();
    public List<OEDataRow> returnItems = new ArrayList<>();
    public List<OEDataRow> otherItems = new ArrayList<>();
    TreeMap<Integer, OEGroup> ordersCategMap = new TreeMap<>();
    TreeMap<Integer, OEGroup> returnsCategMap = new TreeMap<>();
    TreeMap<Integer, OEGroup> othersCategMap = new TreeMap<>();
    /**
     * Refers to one of the bucket lists rather than holding a copy, so changes to that bucket show
     * up in the rows once the adapter is notified.
     */
    public List<OEDataRow> renderItems = new ArrayList<>();
    List<OEDataRow> retailerStocks;

    int oldVariantID = 0;
    private final boolean allow_cart_edit;
    boolean showLess = false;
    boolean partialDelivery = false;
    boolean variantFeature = false;
    View cartPopup;
    String type;

    public QuotationCartAdapter(Context context, QuotationCartObject cart, boolean allowEdit, String type, View cartPopup) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.allow_cart_edit = allowEdit;
        this.cart = cart;
        this.cartPopup = cartPopup;
        feature_lite_cart = true;
        feature_raise_stock_dispute = ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext);
        variantFeature = ModulesConfig.IsInstalled("feature_product_variants", mContext);
        this.type = type;

        // Rows of type normal, sample or promo count as orders and return rows as returns, both
        // compared ignoring case. Any other type value falls into otherItems, so no row is
        // dropped.
        for (OEDataRow row : cart.cartItemList) {
            if (row.getString("type").equalsIgnoreCase("normal") || row.getString("type").equalsIgnoreCase("sample") || row.getString("type").equalsIgnoreCase("promo")) {
                orderitemlist.add(row);
            } else if (row.getString("type").equalsIgnoreCase("return")) {
                returnItems.add(row);
            } else {
                otherItems.add(row);
            }
        }
        // Partial delivery is considered only when the cart's comments read "delivery"; cart type
        // "s" and "p" each check their own module, and any other type leaves it false.
        if (cart.comments.equalsIgnoreCase("delivery")) {

            if (this.cart.type.equalsIgnoreCase("s")) {
                partialDelivery = ModulesConfig.IsInstalled("feature_secondary_delivery_edit", mContext);
            } else if (this.cart.type.equalsIgnoreCase("p")) {
                partialDelivery = ModulesConfig.IsInstalled("feature_primary_delivery_edit", mContext);
            }
        }

        // The adapter's own type argument, not the row types, decides which bucket is shown; for
        // example "Sample" or "promo" still shows every order row, including the normal ones.
        if (type.equalsIgnoreCase("normal") || type.equalsIgnoreCase("sample") || type.equalsIgnoreCase("promo")) {
            renderItems = orderitemlist;
        } else if (type.equalsIgnoreCase("return")) {
            renderItems = returnItems;
        } else {
            renderItems = otherItems;
        }


    }

    @Override
    public int getItemCount() {
        return renderItems.size();
    }

    @Override
    public SecondaryCartItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.quotation_cart_item, parent, false);
        return new SecondaryCartItem(v);
    }

    /**
     * Discards all earlier buckets and category maps, then shows the given rows as order items
     * regardless of their type fields.
     */
    public void setData(List<OEDataRow> data, boolean showLess) {
        orderitemlist = new ArrayList<>();
        returnItems = new ArrayList<>();
        otherItems = new ArrayList<>();
        renderItems = new ArrayList<>();
        ordersCategMap = new TreeMap<>();
        returnsCategMap = new TreeMap<>();
        othersCategMap = new TreeMap<>();

        orderitemlist.addAll(data);
        // Same list object as orderitemlist, so both fields stay in step until the next setData
        // call.
        renderItems = orderitemlist;

        this.showLess = showLess;
        // A full refresh is used because the whole list may have changed.
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(final SecondaryCartItem holder, int position) {
        OEDataRow item = renderItems.get(position);
        holder.product_name.setText(item.getString("product_group"));
        holder.amount.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(item.getString("quote_amount")));

        // Rows without a discount field just show "0%"; rows with one show the original discount,
        // the applied discount and, on a second line, the commission after "ORD:".
        if (item.hasField("discount")) {
            String secDiscount = "0";
            // Falls back to "0" when no original discount is stored, so the first figure shown is
            // then the rounded zero.
            if (item.hasField("original_discount")) {
                secDiscount = item.getDouble("original_discount")+"";
            }
            holder.discount.setText(MathHelper.roundConfig(secDiscount+"")+ "% / " + MathHelper.roundConfig(item.getString("discount"))+"% \n"+" ORD:"+item.getString("commission")+ "%");
        } else {
            holder.discount.setText("0%");
        }
        holder.finalAmount.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(item.getString("price_total")));

    }

    /**
     * Holds the four text views of one quotation_cart_item layout, looked up once when the view is
     * created and reused on each bind.
     */
    public class SecondaryCartItem extends RecyclerView.ViewHolder {
        TextView  product_name,discount,amount,finalAmount;

        public SecondaryCartItem(View itemView) {
            super(itemView);
            product_name = itemView.findViewById(R.id.product_name);
            discount = itemView.findViewById(R.id.discount);
            amount = itemView.findViewById(R.id.amount);
            finalAmount = itemView.findViewById(R.id.finalAmount);



        }
    }



}
