/*
 * Shows the rows of a tertiary order cart in a RecyclerView and lets the user change quantities or
 * remove items. Each bind looks up the row's unit name and product image, then labels the row as
 * returned, replaced, removed or free, and shows its line price. When editing is allowed, click
 * handlers change the shared cart rows in place and reapply sale-scheme rewards: free product
 * quantities, a percentage discount or a fixed amount. They then ask the cart to recompute pricing
 * or taxes and redraw every row. Increases first pass a stock check against what the cart already
 * reserves for the same product.
 */
package com.renroza.salesdiary.cart_tertiary;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class TertiaryCartAdapter
        extends RecyclerView.Adapter<TertiaryCartAdapter.TertiaryCartItem> {
    /**
     * Logger used when zeroing the quantity of an already saved row fails during removal.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger(TertiaryCartAdapter.class);
    Context mContext;
    /**
     * Rows on screen. The constructor assigns the same list object as cartobj.cartItemList, so
     * every edit made here changes the cart's own rows.
     */
    List<OEDataRow> orderitemlist;
    /**
     * When false, binding hides the plus, minus and remove controls and attaches no click
     * handlers, so the cart is read-only.
     */
    private final boolean allow_cart_edit;
    /**
     * Copied from the cart object. RemoveProduct uses it to decide whether linked free rows are
     * zeroed or deleted.
     */
    Boolean editmode = false;
    private LayoutInflater mInflater;
    private DistributorDB distDB;
    TertiaryCartObject cart;

    /**
     * Declared to throw because the database helper built here may throw. The cart object is kept
     * so handlers can reach its list and its pricing and tax methods.
     */
    public TertiaryCartAdapter(Context context, TertiaryCartObject cartobj, boolean allow_cart_edit) throws Exception {
        mContext = context;
        orderitemlist = cartobj.cartItemList;
        mInflater = LayoutInflater.from(context);
        editmode = cartobj.editmode;
        this.allow_cart_edit = allow_cart_edit;
        cart = cartobj;
        distDB = new DistributorDB(mContext);
    }

    @Override
    public int getItemCount() {
        // One row per cart item, including rows kept at quantity zero so that saved items still
        // show as removed.
        return orderitemlist.size();
    }

    @Override
    public TertiaryCartAdapter.TertiaryCartItem onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        // attachToRoot is false because RecyclerView attaches the returned view itself; the parent
        // is passed only so the layout parameters resolve.
        View convertView = mInflater.inflate(R.layout.cart_item_layout, parent, false);
        return new TertiaryCartAdapter.TertiaryCartItem(convertView);
    }

    @Override
    public void onBindViewHolder(final TertiaryCartAdapter.TertiaryCartItem cartItemView, final int position) {
        try {

            final OEDataRow orderitem = orderitemlist.get(position);
            ProductUomDB productUomDB = new ProductUomDB(mContext);
            // The unit name is read fresh on every bind from the product_uom id. If this lookup
            // throws, the outer catch ends binding for the rest of the row.
            String orderitemuom = productUomDB.select(orderitem.getInt("product_uom")).getString("name");
            // Image loading gets its own catch so that a missing product only swaps in the
            // placeholder and the row's texts still bind.
            try {
                ProductsDB productsDB = new ProductsDB(mContext);
                OEDataRow product = productsDB.select(orderitem.getInt("product_id"));
                ProductsDB.DisplayImage(mContext, cartItemView.cart_image, product);
            } catch (Exception e) {
                cartItemView.cart_image.setImageResource(R.drawable.ic_product_placeholder);
            }
            cartItemView.itemname.setText(orderitem.getString("default_code") + " - " +
                    orderitem.getString("name"));
            // The plus and minus handlers parse this text back as an int, so it must hold only the
            // plain integer quantity.
            cartItemView.quantity.setText("" + orderitem.getInt("product_uom_qty"));
            cartItemView.itemuom.setText("" + orderitemuom);
            // A positive quantity marks a live row: "return" and "damaged" types get red RETURNED
            // and REPLACED labels. A quantity of zero marks a dropped saved row: REMOVED in pink
            // with the remove button hidden.
            if (orderitem.getInt("product_uom_qty") > 0) {
                cartItemView.removeitem.setVisibility(View.VISIBLE);
                if (orderitem.getString("type").equalsIgnoreCase("return")) {
                    cartItemView.parentsku.setVisibility(View.VISIBLE);
                    cartItemView.parentsku.setText("RETURNED");
                    cartItemView.parentsku.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    cartItemView.itemprice.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                } else if (orderitem.getString("type").equalsIgnoreCase("damaged")) {
                    cartItemView.parentsku.setText("REPLACED");
                    cartItemView.parentsku.setVisibility(View.VISIBLE);
                    cartItemView.parentsku.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    cartItemView.itemprice.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                } else {
                    // View holders are recycled, so every branch sets visibility and colours
                    // explicitly; otherwise a label from an earlier row would leak into this one.
                    cartItemView.parentsku.setVisibility(View.INVISIBLE);
                    cartItemView.parentsku.setTextColor(mContext.getResources().getColor(R.color.textColorGreen));
                    cartItemView.itemprice.setTextColor(mContext.getResources().getColor(R.color.textColorGreen));
                }
            } else {
                cartItemView.removeitem.setVisibility(View.INVISIBLE);
                cartItemView.parentsku.setVisibility(View.VISIBLE);
                cartItemView.parentsku.setText("REMOVED");
                cartItemView.parentsku.setTextColor(mContext.getResources().getColor(R.color.colorPink));
                cartItemView.itemprice.setTextColor(mContext.getResources().getColor(R.color.colorPink));
            }
            // A free-of-charge row searches the list for the paid row whose product_id equals its
            // foc_product_id. It then shows "Free with <that row's default_code>" and hides the
            // price. The search stops at the first match.
            if (orderitem.getBoolean("foc")) {
                for (int k = 0; k < orderitemlist.size(); k++) {
                    if (Objects.equals(orderitem.getInt("foc_product_id"), orderitemlist.get(k).getInt("product_id"))) {
                        OEDataRow row = orderitemlist.get(k);
                        cartItemView.parentsku.setVisibility(View.VISIBLE);
                        cartItemView.parentsku.setText("Free with " + row.getString("default_code"));
                        cartItemView.itemprice.setText("");
                        cartItemView.itemprice.setVisibility(View.GONE);
                        break;
                    }
                }
            } else {
                cartItemView.itemprice.setVisibility(View.VISIBLE);
                // The line total is price_unit times quantity, rounded to two places. For example,
                // 12.5 × 3 shows the currency symbol followed by 37.5.
                cartItemView.itemprice.setText(MainActivity.currency_symbol + " " + TertiaryProductSelector.round(orderitem.getFloat("price_unit") * orderitem.getInt("product_uom_qty"), 2).doubleValue());
            }
            if (allow_cart_edit) {
                cartItemView.removeitem.setVisibility(View.VISIBLE); //Make the X image visible again
                cartItemView.decreasequantity.setVisibility(View.VISIBLE);
                cartItemView.increasequantity.setVisibility(View.VISIBLE);
                cartItemView.increasequantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The current quantity is read from the displayed text, not from the row,
                        // so repeated clicks build on what the holder currently shows.
                        int q = Integer.parseInt(cartItemView.quantity.getText().toString());
                        // Return rows skip the stock check. All other types must pass
                        // PerformStockCheck before the quantity changes.
                        if (orderitem.getString("type").equalsIgnoreCase("return")) {
                            q = q - 1;
                        } else {
                            String stockCheck = PerformStockCheck(mContext, orderitem.getString("type"), orderitem);
                            // An empty string means the extra unit fits. Any other text is shown
                            // in an alert and the click ends with nothing changed.
                            if (!stockCheck.isEmpty()) {
                                BaseFragment.ShowAlertDialog(mContext, "Product Stock", stockCheck);
                                return;
                            }
                            q = q + 1;
                        }
                        // Quantities are capped at 9999. A click that would pass the cap changes
                        // neither the row nor the display.
                        if (q <= 9999) {

                            cartItemView.quantity.setText("" + q); //Set quantity
                            OEValues values = new OEValues();
                            values.put("product_uom_qty", q);
                            // The new quantity is written into the shared row at the position
                            // captured when this holder was bound.
                            orderitemlist.get(position).put("product_uom_qty", q);
                            try {
                                // Only rows carrying a non-zero scheme_id go through reward
                                // recalculation. reward_time counts how many times the qualifying
                                // quantity fits, using integer division: q 7 with qps_uom_qty 3
                                // gives 2.
                                if (orderitem.hasField("scheme_id")) {
                                    if (orderitem.getInt("scheme_id") != 0) {
                                        SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                                        OEDataRow scheme = schemeDB.select(orderitem.getInt("scheme_id"));
                                        int reward_time = 0;
                                        if (q > 0) {
                                            reward_time = q / scheme.getInt("qps_uom_qty");
                                        }

                                        // For a product reward, each free row linked to this paid
                                        // product gets promo_uom_qty × reward_time. With promo 1
                                        // and reward_time 2, the free row becomes 2 units.
                                        if (scheme.getString("reward_type").equalsIgnoreCase("product")) {
                                            if (!orderitem.getBoolean("foc")) {
                                                for (OEDataRow row : cart.cartItemList) {
                                                    if (row.getBoolean("foc")) {
                                                        if (Objects.equals(row.getInt("foc_product_id"), orderitem.getInt("product_id"))) {
                                                            int reward_quantity = scheme.getInt("promo_uom_qty") * reward_time;
                                                            cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("product_uom_qty", reward_quantity);
                                                        }
                                                    }
                                                }
                                            }

                                        } else if (scheme.getString("reward_type").equalsIgnoreCase("discount")) {
                                            // The percentage discount applies only once the
                                            // threshold is met. Example: price_unit 10, q 7,
                                            // margin 5 gives 10 × 7 × 5 / 100 = 3.5. Below the
                                            // threshold the discount is reset to 0.
                                            if (reward_time > 0) {
                                                Float discountAmt = orderitem.getFloat("price_unit") * q * scheme.getFloat("margin") / 100;
                                                cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("discount", discountAmt);
                                            } else {
                                                cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("discount", 0);
                                            }
                                        } else if (scheme.getString("reward_type").equalsIgnoreCase("amount")) {
                                            // A fixed-amount reward scales with reward_time.
                                            // Example: 2 × reward_amount 4.0 gives a discount of
                                            // 8.0. With no full multiple it is 0.
                                            if (reward_time > 0) {
                                                cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("discount", reward_time * scheme.getFloat("reward_amount"));
                                            } else {
                                                cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("discount", 0);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Scheme failures are only printed. The new quantity is already
                                // stored, and pricing is still recomputed below.
                                ex.printStackTrace();
                            }
                            // The cart totals are recomputed after all row edits. Every row is
                            // then redrawn, because reward changes can touch free rows other than
                            // the one clicked.
                            cart.RecomputePricing();
                            notifyDataSetChanged();
                        }
                    }
                });

                cartItemView.decreasequantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) { //Decrease quantity
                        // Minus never takes a row below 1. A result of 0 is ignored, so reaching
                        // zero is left to the remove button.
                        int q = Integer.parseInt(cartItemView.quantity.getText().toString());
                        q = q - 1;
                        if (q > 0) {
                            try {
                                OEValues values = new OEValues();
                                values.put("product_uom_qty", q);
                                orderitemlist.get(position).put("product_uom_qty", q);
                                // A row counts as saved when it has an id field other than "0".
                                // Saved free rows are later zeroed instead of deleted, so their
                                // removal can still be recorded.
                                boolean hasRow = orderitem.hasField("id");
                                if (hasRow) {
                                    hasRow = !orderitem.getString("id").equalsIgnoreCase("0");
                                }
                                try {
                                    if (orderitem.hasField("scheme_id")) {
                                        if (orderitem.getInt("scheme_id") != 0) {
                                            SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                                            OEDataRow scheme = schemeDB.select(orderitem.getInt("scheme_id"));
                                            int qps_uom_qty = scheme.getInt("qps_uom_qty");
                                            // While q still reaches qps_uom_qty, rewards are
                                            // recomputed exactly as on increase, using the new
                                            // lower reward_time.
                                            if (q >= qps_uom_qty) {
                                                int reward_time = q / scheme.getInt("qps_uom_qty");
                                                if (scheme.getString("reward_type").equalsIgnoreCase("product")) {
                                                    if (!orderitem.getBoolean("foc")) {
                                                        for (OEDataRow row : cart.cartItemList) {
                                                            if (row.getBoolean("foc")) {
                                                                if (Objects.equals(row.getInt("foc_product_id"), orderitem.getInt("product_id"))) {
                                                                    int reward_quantity = scheme.getInt("promo_uom_qty") * reward_time;
                                                                    cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("product_uom_qty", reward_quantity);
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (scheme.getString("reward_type").equalsIgnoreCase("discount")) {
                                                    if (reward_time > 0) {
                                                        Float discountAmt = orderitem.getFloat("price_unit") * q * scheme.getFloat("margin") / 100;
                                                        cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("discount", discountAmt);
                                                    } else {
                                                        cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("discount", 0);
                                                    }

                                                } else if (scheme.getString("reward_type").equalsIgnoreCase("amount")) {
                                                    if (reward_time > 0) {
                                                        cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("discount", reward_time * scheme.getFloat("reward_amount"));
                                                    } else {
                                                        cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("discount", 0);
                                                    }
                                                }
                                            } else {
                                                // Dropping below the threshold voids the scheme, for
                                                // example qps 3 with q going from 3 to 2. Free rows
                                                // of the same scheme whose product is the scheme's
                                                // promo product are zeroed if saved, or removed
                                                // through the iterator if not.
                                                if (scheme.hasField("reward_type")) {
                                                    if (scheme.getString("reward_type").equals("product")) {
                                                        // Iterator removal so unsaved free items can be dropped while looping
                                                        Iterator<OEDataRow> iterator = cart.cartItemList.iterator();
                                                        while (iterator.hasNext()) {
                                                            OEDataRow row = iterator.next();
                                                            if (row.getBoolean("foc")) {
                                                                if (row.hasField("scheme_id")) {
                                                                    if (row.getInt("scheme_id").equals(orderitem.getInt("scheme_id"))) {
                                                                        if (row.getInt("product_id").equals(scheme.getM2ORecord("promo_product_id").getID())) {
                                                                            if (hasRow) {
                                                                                cart.cartItemList.get(cart.cartItemList.indexOf(row)).put("product_uom_qty", 0);
                                                                            } else {
                                                                                iterator.remove();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Clearing scheme_id and discount detaches the row
                                                // from the scheme, so later clicks skip all scheme
                                                // logic and the scheme label disappears on redraw.
                                                cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("scheme_id", 0);
                                                cart.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("discount", 0);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // This runs even when scheme handling failed, so the totals always
                                // reflect the reduced quantity.
                                cart.RecomputePricing();
                                notifyDataSetChanged();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                cartItemView.removeitem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removal, with its confirmation and linked free rows, is handled in
                        // RemoveProduct.
                        RemoveProduct(orderitem, position);
                    }
                });
            } else {
                cartItemView.removeitem.setVisibility(View.INVISIBLE); //Make the X image invisible again
                cartItemView.decreasequantity.setVisibility(View.INVISIBLE);
                cartItemView.increasequantity.setVisibility(View.INVISIBLE);
            }

            // The scheme code is shown for rows with a non-zero scheme_id. Free scheme rows lose
            // all three controls, since their quantity is set from the paid row's reward
            // recalculation.
            if (orderitemlist.get(position).hasField("scheme_id")
                    && !orderitemlist.get(position).getInt("scheme_id").equals(0)) {
                cartItemView.scheme.setVisibility(View.VISIBLE);
                cartItemView.scheme.setText(orderitemlist.get(position).getString("scheme_code"));
                if (orderitem.getBoolean("foc")) {
                    cartItemView.removeitem.setVisibility(View.INVISIBLE);
                    cartItemView.decreasequantity.setVisibility(View.INVISIBLE);
                    cartItemView.increasequantity.setVisibility(View.INVISIBLE);
                }
            } else {
                cartItemView.scheme.setVisibility(View.GONE);
            }

            // When a positive discount exists, the gross price text already set above is copied
            // into a struck-through view. The price then shows the net amount, for example 37.5 −
            // 3.5 = 34.0.
            if (orderitemlist.get(position).hasField("discount")
                    && orderitemlist.get(position).getDouble("discount") > 0) {
                cartItemView.discount.setVisibility(View.VISIBLE);
                cartItemView.discount.setText(cartItemView.itemprice.getText());
                cartItemView.discount.setPaintFlags(cartItemView.discount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                cartItemView.itemprice.setText(MainActivity.currency_symbol + " " + TertiaryProductSelector.round((orderitem.getFloat("price_unit") * orderitem.getInt("product_uom_qty")) - orderitemlist.get(position).getFloat("discount"), 2).doubleValue());
            } else {
                cartItemView.discount.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Any failure ends binding for this row, which may then show only the fields set
            // before the error.
            ex.printStackTrace();
        }

    }

    /**
     * Holds the views of one cart_item_layout row, found once here so that each bind can reuse
     * them.
     */
    public class TertiaryCartItem extends RecyclerView.ViewHolder {
        TextView itemname, itemuom, itemprice, quantity, scheme, parentsku, discount;
        ImageView removeitem, decreasequantity, increasequantity, cart_image;

        public TertiaryCartItem(View cartItem) {
            super(cartItem);
            itemname = cartItem.findViewById(R.id.cart_itemname);
            itemuom = cartItem.findViewById(R.id.cart_itemUOM);
            itemprice = cartItem.findViewById(R.id.cart_itemunitprice);
            quantity = cartItem.findViewById(R.id.cart_quantity);
            parentsku = cartItem.findViewById(R.id.product_skulink_id);
            scheme = cartItem.findViewById(R.id.tvSchemeName);
            discount = cartItem.findViewById(R.id.tvDiscount);
            increasequantity = cartItem.findViewById(R.id.cart_increasequantity);
            decreasequantity = cartItem.findViewById(R.id.cart_decreasequantity);
            removeitem = cartItem.findViewById(R.id.remove_from_cart);
            cart_image = cartItem.findViewById(R.id.cart_image);
        }
    }

    /**
     * First collects the free rows tied to a paid item through foc_product_id; a free row itself
     * collects none. The item is then dropped after a confirmation dialog, and the dialog and the
     * way rows are dropped depend on whether linked rows exist.
     */
    public void RemoveProduct(final OEDataRow orderitem, final int position) {
        Boolean el = false;
        final List<OEDataRow> linkeditems = new ArrayList<>();
        if (!orderitem.getBoolean("foc")) {
            for (OEDataRow row : orderitemlist) {
                if (row.getBoolean("foc")) {
                    if (Objects.equals(row.getInt("foc_product_id"), orderitem.getInt("product_id"))) {
                        el = true;
                        linkeditems.add(row);
                    }
                }
            }
        }
        // With no linked free rows, a saved row keeps its place with quantity, scheme and discount
        // set to 0, so it binds as REMOVED. An unsaved row is deleted from the list.
        if (!el) {
            BaseFragment.ShowCancellableAlertDialog(mContext, "Remove Cart Item", "Are Sure You Want To Remove Item?", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // YES

                    boolean hasRow = orderitem.hasField("id");
                    if (hasRow) {
                        hasRow = !orderitem.getString("id").equalsIgnoreCase("0");
                    }
                    if (hasRow) {
                        orderitem.put("product_uom_qty", 0);
                        orderitem.put("scheme_id", 0);
                        orderitem.put("discount", 0);
                        try {
                            TertiaryCartObject cartobj = TertiaryCartObject.getInstance();
                            // The zero quantity is also written through the cart singleton, using
                            // the row's index in this adapter's cart. A failure is logged and
                            // reported to the user with a toast.
                            cartobj.cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("product_uom_qty", 0);
                        } catch (Exception ex) {
                            aLog.error(ex);
                            Toast.makeText(mContext, "Failed to edit quantity. Kindly try again.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Deleting by position shifts all later rows up by one. The full redraw
                        // below rebinds them, so their handlers capture the new positions.
                        orderitemlist.remove(position);
                        cart.cartItemList = orderitemlist;
                    }
                    // Taxes are recalculated on both the keep-and-zero path and the delete path,
                    // before the list is redrawn.
                    cart.CalculateAllTaxes();
                    notifyDataSetChanged();
                }
            });
        } else {
            // The warning states how many free rows will go with the paid one; for example, a
            // count of 2 gives "will remove 2 linked free item".
            BaseFragment.ShowCancellableAlertDialog(mContext, "Remove Cart Item", "Removing this item will remove " + linkeditems.size() + " linked free item. Are you sure you want to remove these items?", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // YES
                    if (editmode) {
                        for (OEDataRow row : linkeditems) {
                            row.put("product_uom_qty", 0);
                        }
                        orderitem.put("product_uom_qty", 0);
                        orderitem.put("scheme_id", 0);
                        orderitem.put("discount", 0);
                    } else {
                        orderitemlist.remove(position);
                        for (OEDataRow row : linkeditems) {
                            orderitemlist.remove(row);
                        }
                    }
                    cart.CalculateAllTaxes();
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns an empty string when one more unit of the selected row's unit fits in stock, or
     * otherwise a message for the user. The check runs only when the
     * feature_tertiary_stock_restrict module is installed and the row is not a return; in every
     * other case the result is empty.
     */
    private String PerformStockCheck(Context context, String type, OEDataRow selected_product) {
        try {
            if (ModulesConfig.IsInstalled("feature_tertiary_stock_restrict", context)) {
                if (!type.equalsIgnoreCase("return")) {
                    ProductsDB db = new ProductsDB(context);
                    OEDataRow producstock = db.select(selected_product.getInt("product_id"));
                    if (producstock != null) {
                        // A missing product record or a stock_qty of 0 or less gives an "is 0
                        // only" message, which blocks any increase.
                        if (producstock.getInt("stock_qty") > 0) {
                            float reservedStock = 0;
                            ProductUomDB uomdb = new ProductUomDB(context);
                            // Reserved stock sums every cart row of the same product, converted to
                            // base units as quantity × factor_inv of its unit. A row with unit 0
                            // borrows the selected row's unit. Example: 1 row of 2 boxes with
                            // factor_inv 12 reserves 24.
                            for (OEDataRow product : cart.cartItemList) {
                                if (selected_product.getInt("product_id").equals(product.getInt("product_id"))) {
                                    if (product.getInt("product_uom") != 0) {
                                        if (!product.getInt("product_uom").equals(selected_product.getInt("product_uom"))) {
                                            OEDataRow prd_uom = uomdb.select(product.getInt("product_uom"));
                                            reservedStock = reservedStock + (product.getInt("product_uom_qty") * prd_uom.getFloat("factor_inv"));
                                        } else {
                                            OEDataRow prd_uom = uomdb.select(selected_product.getInt("product_uom"));
                                            reservedStock = reservedStock + (product.getInt("product_uom_qty") * prd_uom.getFloat("factor_inv"));
                                        }
                                    } else {
                                        OEDataRow prd_uom = uomdb.select(selected_product.getInt("product_uom"));
                                        reservedStock = reservedStock + (product.getInt("product_uom_qty") * prd_uom.getFloat("factor_inv"));
                                    }
                                }
                            }
                            if (selected_product.getInt("product_uom").intValue() == producstock.getM2ORecord("uom_id").getID()) {
                                OEDataRow prd_uom = uomdb.select(selected_product.getInt("product_uom"));
                                // Adding one more unit needs factor_inv + reserved ≤ stock_qty.
                                // With stock 36, box factor_inv 12 and 24 reserved, 12 + 24 = 36
                                // passes. At 36 reserved, 48 > 36 fails and the message reports 36
                                // / 12 = 3 boxes.
                                if (prd_uom.getFloat("factor_inv") + reservedStock > producstock.getInt("stock_qty")) {
                                    return "Available stock of " + selected_product.getString("name") + " is " + Math.round(producstock.getInt("stock_qty") / prd_uom.getFloat("factor_inv")) + " " + prd_uom.getString("name") + " only";
                                }
                            } else {
                                // The same test applies when the row's unit differs from the
                                // product's default unit; only the product name in the message
                                // comes from the product record.
                                OEDataRow prd_uom = uomdb.select(selected_product.getInt("product_uom"));
                                if (prd_uom.getFloat("factor_inv") + reservedStock > producstock.getInt("stock_qty")) {
                                    return "Available stock of " + producstock.getString("name") + " is " + Math.round(producstock.getInt("stock_qty") / prd_uom.getFloat("factor_inv")) + " " + prd_uom.getString("name") + " only";
                                }
                            }
                        } else {
                            return "Available stock of " + selected_product.getString("name") + " is 0 only";
                        }
                    } else {
                        return "Available stock of " + selected_product.getString("name") + " is 0 only";
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any lookup failure returns a failure message instead of an empty string, so the
            // increase is refused.
            return "Failed to add product to cart!!!";
        }
        return "";
    }
}
