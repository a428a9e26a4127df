/*
 * Shows one kind of cart line (orders, returns or everything else) in a RecyclerView, chosen by
 * the type string passed to the constructor, and lets the user edit those lines in place. setData
 * groups the rows by product template or by category, and each group's first row carries a header
 * with the group total and its share of the cart total. Quantity buttons and removal write into
 * the shared POCartObject rows, reprice the cart, then call setData again. Serial-number and
 * batch-stock popups store their results as JSON on the row. The constructor only splits rows by
 * type, so the group headers read zero until setData has run.
 */
package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerStockPopupAdapter;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecyclerView adapter over OEDataRow cart lines. Every edit goes back into the rows held by the
 * shared cart object, and renderItems decides which rows are drawn.
 */
public class POCartAdapter extends RecyclerView.Adapter<POCartAdapter.SecondaryCartItem> {

    /**
     * Fixed at construction from editMode. When false, the delete icon is hidden on every row.
     */
    private final boolean allow_cart_edit;

    /**
     * Holds the row views. Which set of ids it looks up depends on the outer feature_lite_cart
     * flag at the moment the holder is built.
     */
    public class SecondaryCartItem extends RecyclerView.ViewHolder {

        TextView itemname, itemprice, itemuom, quantity, parentsku, scheme, tvSchemeValue, discount,productItemCode;
        ImageView increasequantity, decreasequantity, removeitem, cart_image;

        TextView productItemQty, productItemValue, productitem_value_before_tax;

        LinearLayout content_layout, taxLayout;
        RelativeLayout parentLayout;
        ImageView deleteItem;

        EditText reusable_qty;

        TextView deliveryQty;
        LinearLayout partialDeliveryLayout;
        TextView deliverQtyText;

        TextView error_msg, serialNumberText, variantName;
        LinearLayout listHeader;
        TextView categTotal, categAverage, addBatchDetails;
        RelativeLayout childView;
        TextView commission, cardRate;
        public SecondaryCartItem(View itemView) {
            super(itemView);

            // The constructor always sets feature_lite_cart to true before any holder exists, so
            // the else branch is the one that binds the views onBindViewHolder uses.
            if (!feature_lite_cart) {
                itemname = itemView.findViewById(R.id.cart_itemname);
                itemuom = itemView.findViewById(R.id.cart_itemUOM);
                itemprice = itemView.findViewById(R.id.cart_itemunitprice);
                quantity = itemView.findViewById(R.id.cart_quantity);
                parentsku = itemView.findViewById(R.id.product_skulink_id);
                scheme = itemView.findViewById(R.id.tvSchemeName);
                tvSchemeValue = itemView.findViewById(R.id.tvSchemeValue);
                discount = itemView.findViewById(R.id.tvDiscount);
                increasequantity = itemView.findViewById(R.id.cart_increasequantity);
                decreasequantity = itemView.findViewById(R.id.cart_decreasequantity);
                removeitem = itemView.findViewById(R.id.remove_from_cart);
                cart_image = itemView.findViewById(R.id.cart_image);
            } else {
                productItemCode = itemView.findViewById(R.id.productitem_code);
                productItemQty = itemView.findViewById(R.id.productitem_qty);
                productItemValue = itemView.findViewById(R.id.productitem_value);
                productitem_value_before_tax = itemView.findViewById(R.id.productitem_value_before_tax);
                removeitem = itemView.findViewById(R.id.remove_from_cart);
                content_layout = itemView.findViewById(R.id.content_layout);
                taxLayout = itemView.findViewById(R.id.taxLayout);
                parentLayout = itemView.findViewById(R.id.parentLayout);
                deleteItem = itemView.findViewById(R.id.deleteItem);
                reusable_qty = itemView.findViewById(R.id.reusable_qty);
                deliveryQty = itemView.findViewById(R.id.deliveryQty);
                partialDeliveryLayout = itemView.findViewById(R.id.partialDeliveryLayout);
                deliverQtyText = itemView.findViewById(R.id.deliverQtyText);
                error_msg = itemView.findViewById(R.id.error_msg);
                serialNumberText = itemView.findViewById(R.id.serialNumberText);
                increasequantity = itemView.findViewById(R.id.cart_increasequantity);
                decreasequantity = itemView.findViewById(R.id.cart_decreasequantity);
                variantName = itemView.findViewById(R.id.variantName);
                listHeader = itemView.findViewById(R.id.listHeader);
                categTotal = itemView.findViewById(R.id.categTotal);
                categAverage = itemView.findViewById(R.id.categAverage);
                addBatchDetails = itemView.findViewById(R.id.addBatchDetails);
                childView = itemView.findViewById(R.id.childView);
                commission = itemView.findViewById(R.id.commission);
                cardRate = itemView.findViewById(R.id.cardRate);
            }
        }
    }

    Context mContext;
    /**
     * Shared cart. Its cartItemList is the source that setData is called with after every quantity
     * change and every removal.
     */
    public POCartObject cart;
    /**
     * View whose foreground is dimmed while the batch-stock popup is open and reset when it is
     * dismissed.
     */
    View cartPopup;
    private LayoutInflater mInflater;
    /**
     * Starts false but is overwritten to true in the constructor.
     */
    private boolean feature_lite_cart = false;
    private boolean feature_raise_stock_dispute = false;
    /**
     * Rows split by line type. "normal", "sample" and "promo" go to orderitemlist, "return" to
     * returnItems, anything else to otherItems. setData refills them in group order.
     */
    public List<OEDataRow> orderitemlist = new ArrayList<>();
    public List<OEDataRow> returnItems = new ArrayList<>();
    public List<OEDataRow> otherItems = new ArrayList<>();
    /**
     * Groups keyed by prod_template_id when variants are enabled, otherwise by categ_id. TreeMap
     * iteration gives ascending key order when the lists are flattened, and the values feed the
     * header totals and percentages.
     */
    TreeMap<Integer, OEGroup> ordersCategMap = new TreeMap<>();
    TreeMap<Integer, OEGroup> returnsCategMap = new TreeMap<>();
    TreeMap<Integer, OEGroup> othersCategMap = new TreeMap<>();
    /**
     * Points at one of the three lists above, not at a copy, so clearing or filling renderItems
     * changes that list too.
     */
    public List<OEDataRow> renderItems = new ArrayList<>();
    /**
     * Key of the last group whose header was written during binding. It carries over from one bind
     * call to the next, so header visibility depends on the order in which rows are bound.
     */
    int oldVariantID = 0;
    /**
     * When true, each row's childView is hidden on bind. setData sets it, and quantity edits and
     * removals pass the current value back in.
     */
    boolean showLess = false;
    /**
     * Enables the delivery-quantity display for "normal" rows. It can only become true when
     * cart.comments is "delivery" and the module matching cart.type ("s" or "p") is installed.
     */
    boolean partialDelivery = false;
    /**
     * Chooses product template over category as the grouping key in setData and in the header
     * logic of onBindViewHolder.
     */
    boolean variantFeature = false;
    /**
     * Line type this adapter shows. "normal", "sample" and "promo" all select the order list,
     * "return" selects returns, and any other value selects the other list.
     */
    String type;

    public static final BaseLogger aLog =
            BaseLogger.getLogger(POCartAdapter.class);

    /**
     * Splits the cart rows by type and points renderItems at the list for the requested type. No
     * grouping or header maps are built here.
     */
    public POCartAdapter(Context context, POCartObject cart, boolean editMode, String type, View cartPopup) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        allow_cart_edit = editMode;
        this.cart = cart;
        this.cartPopup = cartPopup;
        // Set before any view holder exists, so every holder binds the lite-cart views.
        feature_lite_cart = true;
        feature_raise_stock_dispute = ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext);
        variantFeature = ModulesConfig.IsInstalled("feature_product_variants", mContext);
        this.type = type;
        // Each row's "type" is read unguarded, so each cart row is expected to carry that field.
        for (OEDataRow dr : cart.cartItemList) {
            if (dr.getString("type").equalsIgnoreCase("normal")
                    || dr.getString("type").equalsIgnoreCase("sample")
                    || dr.getString("type").equalsIgnoreCase("promo")) {
                orderitemlist.add(dr);
            } else if (dr.getString("type").equalsIgnoreCase("return")) {
                returnItems.add(dr);
            } else
                otherItems.add(dr);
        }

        // Partial delivery depends only on cart.comments and cart.type plus installed modules. A
        // cart type other than "s" or "p" leaves it false.
        if (cart.comments.equalsIgnoreCase("delivery")) {
            if (this.cart.type.equalsIgnoreCase("s")) {
                partialDelivery = ModulesConfig.IsInstalled("feature_secondary_delivery_edit", mContext);
            } else if (this.cart.type.equalsIgnoreCase("p")) {
                partialDelivery = ModulesConfig.IsInstalled("feature_primary_delivery_edit", mContext);
            }
        }

        // Same type-to-list mapping as the row split above, applied to the adapter's own type
        // argument.
        if (type.equalsIgnoreCase("normal")
                || type.equalsIgnoreCase("sample")
                || type.equalsIgnoreCase("promo")) {
            renderItems = orderitemlist;
        } else if (type.equalsIgnoreCase("return")) {
            renderItems = returnItems;
        } else {
            renderItems = otherItems;
        }
    }

    /**
     * Counts only the rows of the selected type.
     */
    @Override
    public int getItemCount() {
        return renderItems.size();
    }

    @NonNull
    @Override
    public SecondaryCartItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SecondaryCartItem(mInflater.inflate(R.layout.cart_item_layout_light, parent, false));
    }

    /**
     * Rebuilds every list and group map from data, then points renderItems at the list for this
     * adapter's type. For example, with grouping by categ_id, order rows with categ_id 7
     * (price_total 100), 3 (50) and 7 (20) give ordersCategMap {3: [50], 7: [100, 20]} and
     * orderitemlist [50, 100, 20]. The group value starts from the first row's price_total and
     * each later row's price_total is passed to updateValue.
     */
    public void setData(List<OEDataRow> data,boolean showLess) {
        // Fresh list objects, so any reference obtained before this call keeps the old rows.
        orderitemlist = new ArrayList<>();
        returnItems = new ArrayList<>();
        otherItems = new ArrayList<>();
        renderItems = new ArrayList<>();

        ordersCategMap = new TreeMap<>();
        returnsCategMap = new TreeMap<>();
        othersCategMap = new TreeMap<>();

        for (OEDataRow dr : data) {
            // The two branches are identical except for the key field: prod_template_id with
            // variants, categ_id without.
            if (variantFeature) {
                // With variants enabled, rows lacking prod_template_id are dropped entirely and
                // never rendered.
                if (!dr.hasField("prod_template_id")) {
                    continue;
                }
                if (dr.getString("type").equalsIgnoreCase("normal")
                        || dr.getString("type").equalsIgnoreCase("sample")
                        || dr.getString("type").equalsIgnoreCase("promo")) {
                    // The first row of a key creates the group and later rows join it. BigDecimal
                    // is built from the double price_total, so it carries that double's exact
                    // binary value.
                    if(ordersCategMap.containsKey(dr.getInt("prod_template_id"))){
                        ordersCategMap.get(dr.getInt("prod_template_id")).get_childRows().add(dr);
                        double amount = dr.getDouble("price_total");
                        ordersCategMap.get(dr.getInt("prod_template_id")).updateValue(new BigDecimal(amount));
                    }else{
                        List<OEDataRow> rows = new ArrayList<>();
                        // The group's two constructor arguments are both the key's string form.
                        OEGroup oeGroup = new OEGroup(dr.getString("prod_template_id"),dr.getString("prod_template_id"));
                        rows.add(dr);
                        oeGroup.set_childRows(rows);
                        double amount = dr.getDouble("price_total");
                        oeGroup.setValue(new BigDecimal(amount));
                        ordersCategMap.put(dr.getInt("prod_template_id"),oeGroup);
                    }
                } else if (dr.getString("type").equalsIgnoreCase("return")) {
                    if(returnsCategMap.containsKey(dr.getInt("prod_template_id"))){
                        returnsCategMap.get(dr.getInt("prod_template_id")).get_childRows().add(dr);
                        BigDecimal amount = new BigDecimal(dr.getDouble("price_total"));
                        returnsCategMap.get(dr.getInt("prod_template_id")).updateValue(amount);
                    }else{
                        List<OEDataRow> rows = new ArrayList<>();
                        OEGroup oeGroup = new OEGroup(dr.getString("prod_template_id"),dr.getString("prod_template_id"));
                        rows.add(dr);
                        oeGroup.set_childRows(rows);
                        BigDecimal amount = new BigDecimal(dr.getDouble("price_total"));
                        oeGroup.setValue(amount);
                        returnsCategMap.put(dr.getInt("prod_template_id"),oeGroup);
                    }
                } else{
                    if(othersCategMap.containsKey(dr.getInt("prod_template_id"))){
                        othersCategMap.get(dr.getInt("prod_template_id")).get_childRows().add(dr);
                        BigDecimal amount = new BigDecimal(dr.getDouble("price_total"));
                        othersCategMap.get(dr.getInt("prod_template_id")).updateValue(amount);
                    }else{
                        List<OEDataRow> rows = new ArrayList<>();
                        OEGroup oeGroup = new OEGroup(dr.getString("prod_template_id"),dr.getString("prod_template_id"));
                        rows.add(dr);
                        oeGroup.set_childRows(rows);
                        BigDecimal amount = new BigDecimal(dr.getDouble("price_total"));
                        oeGroup.setValue(amount);
                        othersCategMap.put(dr.getInt("prod_template_id"),oeGroup);
                    }
                }
            } else {
                // Without variants, rows are grouped by categ_id. That field is read without a
                // hasField check, so each row here is expected to carry it.
                if (dr.getString("type").equalsIgnoreCase("normal")
                        || dr.getString("type").equalsIgnoreCase("sample")
                        || dr.getString("type").equalsIgnoreCase("promo")) {
                    if(ordersCategMap.containsKey(dr.getInt("categ_id"))){
                        ordersCategMap.get(dr.getInt("categ_id")).get_childRows().add(dr);
                        double amount = dr.getDouble("price_total");
                        ordersCategMap.get(dr.getInt("categ_id")).updateValue(new BigDecimal(amount));
                    }else{
                        List<OEDataRow> rows = new ArrayList<>();
                        OEGroup oeGroup = new OEGroup(dr.getString("categ_id"),dr.getString("categ_id"));
                        rows.add(dr);
                        oeGroup.set_childRows(rows);
                        double amount = dr.getDouble("price_total");
                        oeGroup.setValue(new BigDecimal(amount));
                        ordersCategMap.put(dr.getInt("categ_id"),oeGroup);
                    }
                } else if (dr.getString("type").equalsIgnoreCase("return")) {
                    if(returnsCategMap.containsKey(dr.getInt("categ_id"))){
                        returnsCategMap.get(dr.getInt("categ_id")).get_childRows().add(dr);
                        BigDecimal amount = new BigDecimal(dr.getDouble("price_total"));
                        returnsCategMap.get(dr.getInt("categ_id")).updateValue(amount);
                    }else{
                        List<OEDataRow> rows = new ArrayList<>();
                        OEGroup oeGroup = new OEGroup(dr.getString("categ_id"),dr.getString("categ_id"));
                        rows.add(dr);
                        oeGroup.set_childRows(rows);
                        BigDecimal amount = new BigDecimal(dr.getDouble("price_total"));
                        oeGroup.setValue(amount);
                        returnsCategMap.put(dr.getInt("categ_id"),oeGroup);
                    }
                } else{
                    if(othersCategMap.containsKey(dr.getInt("categ_id"))){
                        othersCategMap.get(dr.getInt("categ_id")).get_childRows().add(dr);
                        BigDecimal amount = new BigDecimal(dr.getDouble("price_total"));
                        othersCategMap.get(dr.getInt("categ_id")).updateValue(amount);
                    }else{
                        List<OEDataRow> rows = new ArrayList<>();
                        OEGroup oeGroup = new OEGroup(dr.getString("categ_id"),dr.getString("categ_id"));
                        rows.add(dr);
                        oeGroup.set_childRows(rows);
                        BigDecimal amount = new BigDecimal(dr.getDouble("price_total"));
                        oeGroup.setValue(amount);
                        othersCategMap.put(dr.getInt("categ_id"),oeGroup);
                    }
                }
            }
        }

        // Flattening in key order keeps every group's rows next to each other, which the header
        // logic in onBindViewHolder relies on.
        for (Map.Entry<Integer, OEGroup> entry : ordersCategMap.entrySet()) {
            orderitemlist.addAll(entry.getValue().get_childRows());
        }
        for (Map.Entry<Integer, OEGroup> entry : returnsCategMap.entrySet()) {
            returnItems.addAll(entry.getValue().get_childRows());
        }
        for (Map.Entry<Integer, OEGroup> entry : othersCategMap.entrySet()) {
            otherItems.addAll(entry.getValue().get_childRows());
        }

        // renderItems becomes the list itself, so the regrouping below rewrites that list as well.
        if (type.equalsIgnoreCase("normal")
                || type.equalsIgnoreCase("sample")
                || type.equalsIgnoreCase("promo")) {
            renderItems = orderitemlist;
        } else if (type.equalsIgnoreCase("return")) {
            renderItems = returnItems;
        } else {
            renderItems = otherItems;
        }

        // Regroups by prod_template_id through a HashMap. Rows stay together per template, but the
        // final group order follows HashMap iteration rather than the ascending TreeMap order.
        if(variantFeature){
            // regroup the rendered rows by product template
            HashMap<Integer, List<OEDataRow>> hashMap = new HashMap<>();
            for(OEDataRow row : renderItems){
                if(row.hasField("prod_template_id")){
                    if(hashMap.containsKey(row.getInt("prod_template_id"))){
                        hashMap.get(row.getInt("prod_template_id")).add(row);
                    }else{
                        List<OEDataRow> datalist = new ArrayList<>();
                        datalist.add(row);
                        hashMap.put(row.getInt("prod_template_id") , datalist);
                    }
                }
            }
            // Safe to clear because every row is already held in hashMap. This also empties the
            // aliased list before it is refilled.
            renderItems.clear();
            for (Map.Entry<Integer,List<OEDataRow>> entry : hashMap.entrySet()) {
                renderItems.addAll(entry.getValue());
            }
        }
        // Stored before notifyDataSetChanged so the rebind reads the new value.
        this.showLess = showLess;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull SecondaryCartItem holder, final int position) {

        final OEDataRow dr = renderItems.get(position);
        // Reset on every bind because holders are recycled. It is shown again below only for
        // return or damaged lines when disputes are enabled.
        holder.addBatchDetails.setVisibility(View.GONE);

        // showLess collapses each row to its header and top line by hiding childView.
        if(showLess){
            holder.childView.setVisibility(View.GONE);
        }else{
            holder.childView.setVisibility(View.VISIBLE);
        }
        holder.parentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        boolean SerialNum = false;
        // The serial-number module checked depends on the cart type. Any type other than "s" or
        // "p" leaves the feature off.
        if (cart.type.equalsIgnoreCase("s")) {
            SerialNum = ModulesConfig.IsInstalled("feature_add_serial_number", mContext);
        } else if (cart.type.equalsIgnoreCase("p")) {
            SerialNum = ModulesConfig.IsInstalled("feature_primary_add_serial_number", mContext);
        }

        // A header is filled when this row's group key differs from the last key written. Example:
        // the group value is 250 and cart.TotalAmount is 1000, so the header shows 250 plus the
        // currency symbol and 25%.
        if (variantFeature) {
            if (dr.hasField("prod_template_id")) {
                // oldVariantID is an int and getInt returns a boxed value, so Objects.equals
                // compares them after autoboxing.
                if (!Objects.equals(oldVariantID, dr.getInt("prod_template_id"))) {
                    // The size check covers the constructor state, where the maps are empty and
                    // get would return null; in that case the header shows zeros.
                    if (ordersCategMap.size() > 0 && (dr.getString("type").equalsIgnoreCase("normal")
                            || dr.getString("type").equalsIgnoreCase("sample")
                            || dr.getString("type").equalsIgnoreCase("promo"))) {
                        holder.categTotal.setText(MathHelper.roundConfig("" + ordersCategMap.get(dr.getInt("prod_template_id")).getValue()) + MainActivity.currency_symbol);
                        // The percentage divides by cart.TotalAmount, the share of the order
                        // total. Return groups below use cart.returnTotalAmount instead.
                        holder.categAverage.setText(MathHelper.roundConfig("" + ((ordersCategMap.get(dr.getInt("prod_template_id")).getValue().doubleValue() * 100) / cart.TotalAmount)) + "%");
                        holder.listHeader.setVisibility(View.VISIBLE);
                    }else if (returnsCategMap.size() > 0 && dr.getString("type").equalsIgnoreCase("return")) {
                        holder.categTotal.setText(MathHelper.roundConfig("" + returnsCategMap.get(dr.getInt("prod_template_id")).getValue()) + MainActivity.currency_symbol);
                        holder.categAverage.setText(MathHelper.roundConfig("" + ((returnsCategMap.get(dr.getInt("prod_template_id")).getValue().doubleValue() * 100) / cart.returnTotalAmount)) + "%");
                        holder.listHeader.setVisibility(View.GONE);
                    } else {
                        holder.categTotal.setText("0" + MainActivity.currency_symbol);
                        holder.categAverage.setText("0%");
                        holder.listHeader.setVisibility(View.GONE);
                    }
                    // Remembered so the following rows of the same group skip the header and the
                    // database lookup.
                    oldVariantID = dr.getInt("prod_template_id");
                    try {
                        OEDataRow variant = new ProductTemplateDB(mContext).select(dr.getInt("prod_template_id"));
                        holder.variantName.setText(variant.getString("name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (position != 0) {
                    holder.listHeader.setVisibility(View.GONE);
                }
            } else {
                // Rows without a template id get a fixed group label instead of a database lookup.
                holder.variantName.setText("Promo Products");
            }
        } else {
            if (dr.hasField("categ_id")) {
                if (!Objects.equals(oldVariantID, dr.getInt("categ_id"))) {
                    if (ordersCategMap.size() > 0 && (dr.getString("type").equalsIgnoreCase("normal")
                            || dr.getString("type").equalsIgnoreCase("sample")
                            || dr.getString("type").equalsIgnoreCase("promo"))) {
                        holder.categTotal.setText(MathHelper.roundConfig("" + ordersCategMap.get(dr.getInt("categ_id")).getValue()) + MainActivity.currency_symbol);
                        holder.categAverage.setText(MathHelper.roundConfig("" + ((ordersCategMap.get(dr.getInt("categ_id")).getValue().doubleValue() * 100) / cart.TotalAmount)) + "%");
                        holder.listHeader.setVisibility(View.VISIBLE);
                    }else if (returnsCategMap.size() > 0 && dr.getString("type").equalsIgnoreCase("return")) {
                        holder.categTotal.setText(MathHelper.roundConfig("" + returnsCategMap.get(dr.getInt("categ_id")).getValue()) + MainActivity.currency_symbol);
                        holder.categAverage.setText(MathHelper.roundConfig("" + ((returnsCategMap.get(dr.getInt("categ_id")).getValue().doubleValue() * 100) / cart.returnTotalAmount)) + "%");
                        holder.listHeader.setVisibility(View.GONE);
                    } else {
                        holder.categTotal.setText("0" + MainActivity.currency_symbol);
                        holder.categAverage.setText("0%");
                        holder.listHeader.setVisibility(View.GONE);
                    }
                    oldVariantID = dr.getInt("categ_id");
                    try {
                        OEDataRow variant = new ProductCatagoryDB(mContext).select(dr.getInt("categ_id"));
                        holder.variantName.setText(variant.getString("name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (position != 0) {
                    holder.listHeader.setVisibility(View.GONE);
                }
            } else {
                holder.variantName.setText("Promo Products");
            }
        }

        // Card rate is shown only when the row has an "others" JSON string and the module is on.
        // Example: cardRate 120 and updatedCardRate 20 show 100.
        if (dr.hasField("others") && ModulesConfig.IsInstalled("feature_card_rate", mContext)) {
            try {
                JSONObject others = new JSONObject(dr.getString("others"));
                if(others.has("updatedCardRate")){
                    holder.cardRate.setVisibility(View.VISIBLE);
                    // When both keys are present the text is the difference; getDouble throws if
                    // cardRate is absent, and the catch leaves the view as it was.
                    holder.cardRate.setText("Card Rate : " + MathHelper.roundConfig("" + (others.getDouble("cardRate") - others.getDouble("updatedCardRate"))));
                }else if(others.has("cardRate")){
                    holder.cardRate.setVisibility(View.VISIBLE);
                    holder.cardRate.setText("Card Rate : " + MathHelper.roundConfig(others.getString("cardRate")));
                }else{
                    holder.cardRate.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else{
            holder.cardRate.setVisibility(View.GONE);
        }

        // The popup gets product_uom_qty as the number of serial entry rows.
        if (SerialNum) {
            holder.serialNumberText.setVisibility(View.VISIBLE);
            holder.serialNumberText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    try {
                        showSerialNumberPopup(dr.getInt("product_uom_qty"), dr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.serialNumberText.setVisibility(View.GONE);
        }

        // spr_margin is shown as a percentage, and the label is hidden when the field is absent.
        if (dr.hasField("spr_margin")) {
            holder.commission.setText("ORD : " + dr.getDouble("spr_margin") + "%");
            holder.commission.setVisibility(View.VISIBLE);
        } else {
            holder.commission.setVisibility(View.GONE);
        }

        // Return and damaged lines get the batch-stock button and the reusable-quantity field. All
        // other lines hide the reusable field.
        if (dr.hasField("type") && (dr.getString("type").equalsIgnoreCase("damaged")
                || dr.getString("type").equalsIgnoreCase("return"))) {
            if (feature_raise_stock_dispute) {
                holder.addBatchDetails.setVisibility(View.VISIBLE);
                // The button text changes only when a non-empty batch list parses; otherwise it
                // keeps its layout text.
                if(dr.hasField("batch_stock_list")){
                    try {
                        JSONArray array = new JSONArray(dr.getString("batch_stock_list"));
                        if(array.length() > 0){
                            holder.addBatchDetails.setText(array.length() + " Batch(es)");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                holder.addBatchDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowBatchStockPickerPopup(mContext, dr,cartPopup);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Damaged lines depend on the replace-reuse module and returns on the return-reuse
            // module.
            if (dr.getString("type").equalsIgnoreCase("damaged") && ModulesConfig.IsInstalled("feature_replace_reuse", mContext)) {
                holder.reusable_qty.setVisibility(View.VISIBLE);
            } else if (dr.getString("type").equalsIgnoreCase("return") && ModulesConfig.IsInstalled("feature_return_reuse", mContext)) {
                holder.reusable_qty.setVisibility(View.VISIBLE);
            } else {
                holder.reusable_qty.setVisibility(View.GONE);
            }

            if (dr.hasField("reusable_qty")) {
                holder.reusable_qty.setText("" + dr.getInt("reusable_qty"));
            }
            // Each edit is checked against the line quantity and stored on the row. The watcher is
            // added on every bind of this holder.
            holder.reusable_qty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Compares against the absolute line quantity. Example: product_uom_qty -5
                    // with input 6 shows the error and stores "0", while input 4 is accepted.
                    // Empty input skips the check and is stored.
                    if (!editable.toString().equalsIgnoreCase("") && Integer.parseInt(editable.toString()) > Math.abs(dr.getInt("product_uom_qty"))) {
                        holder.error_msg.setVisibility(View.VISIBLE);
                        dr.put("reusable_qty", "0");
                    } else {
                        // Stores the Editable object itself, not its string value.
                        dr.put("reusable_qty", editable);
                        holder.error_msg.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            holder.reusable_qty.setVisibility(View.GONE);
        }

        // Only "normal" lines show the delivery quantity, and it starts at the current
        // product_uom_qty.
        if (dr.getString("type").equalsIgnoreCase("normal") && partialDelivery) {
            holder.partialDeliveryLayout.setVisibility(View.VISIBLE);
            holder.deliverQtyText.setVisibility(View.VISIBLE);
            holder.deliveryQty.setText("" + dr.getInt("product_uom_qty"));
        } else {
            holder.deliverQtyText.setVisibility(View.GONE);
            holder.partialDeliveryLayout.setVisibility(View.GONE);
        }

        holder.increasequantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: quantity 3 becomes 4 and is shown in the delivery field at once, before
                // repricing.
                int qty = dr.getInt("product_uom_qty") + 1;
                holder.deliveryQty.setText("" + qty);

                OEValues values = new OEValues();
                values.put("product_uom_qty", qty);
                // The new quantity is written into the row at this position of orderitemlist, not
                // into dr.
                POCartAdapter.this.orderitemlist.get(position).put("product_uom_qty", qty);

                try {
                    // Reprices the whole cart: scheme state is cleared, pricing recomputed, taxes
                    // calculated for both flags, and setData rebuilds groups and headers from
                    // cart.cartItemList. Any exception is printed and the list keeps its old
                    // contents.
                    cart.clearQPSandVPS();
                    cart.RecomputePricing(false);
                    cart.CalculateAllTaxes(true);
                    cart.CalculateAllTaxes(false);
                    setData(cart.cartItemList,showLess);
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        holder.decreasequantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int qty = dr.getInt("product_uom_qty") - 1;
                // Quantity never drops below zero: from 0 the click does nothing and nothing is
                // repriced.
                if (qty < 0) {
                    // Do nothing...
                } else {

                    holder.deliveryQty.setText("" + qty);

                    OEValues values = new OEValues();
                    values.put("product_uom_qty", qty);
                    POCartAdapter.this.orderitemlist.get(position).put("product_uom_qty", qty);

                    try {
                        cart.clearQPSandVPS();
                        cart.RecomputePricing(false);
                        cart.CalculateAllTaxes(true);
                        cart.CalculateAllTaxes(false);
                        setData(cart.cartItemList,showLess);
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // HTML badge put before the product name. Damaged shows [REPLACE], return shows [RETURN],
        // sample shows [FREE] with a scheme or [SAMPLE] without, and promo shows [PROMO] only with
        // a scheme.
        String append_type = "";

        if (dr.hasField("type").booleanValue() && dr.getString("type").equalsIgnoreCase("damaged")) {
            append_type = "<font color=#F6A72C>" + "<b>" + "[REPLACE]" + "</b>" + "</font>";
        } else if (dr.hasField("type").booleanValue() && dr.getString("type").equalsIgnoreCase("return")) {
            append_type = "<font color=#EF527A>" + "<b>" + "[" + dr.getString("type").toUpperCase() + "]" + "</b>" + "</font>";
        } else if (dr.hasField("type").booleanValue() && dr.getString("type").equalsIgnoreCase("sample")) {
            // A scheme counts only when scheme_id is present and greater than zero.
            if (dr.hasField("scheme_id").booleanValue() && dr.getInt("scheme_id") > 0) {
                append_type = "<font color=#00A651>" + "<b>" + "[FREE]" + "</b>" + "</font>";
            } else {
                append_type = "<font color=#00A651>" + "<b>" + "[" + dr.getString("type").toUpperCase() + "]" + "</b>" + "</font>";
            }
        } else if (dr.hasField("type").booleanValue() && dr.getString("type").equalsIgnoreCase("promo")) {
            if (dr.hasField("scheme_id").booleanValue() && dr.getInt("scheme_id") > 0) {
                append_type = "<font color=#00A651>" + "<b>" + "[PROMO]" + "</b>" + "</font>";
            } else {
                append_type = "";
            }
        } else {
            append_type = "";
        }
        String productname = dr.getString("default_code");
        // Example: default_code "A1" and name "Soap". With both print modules on it gives
        // "A1-Soap", with only the name module "Soap", and with the name module off "A1 - Soap".
        // Without a name it gives "A1 - N/A".
        productname = append_type + ( dr.hasField("name").booleanValue() ?
                (ModulesConfig.IsInstalled("feature_print_product_name", mContext) ?
                        (ModulesConfig.IsInstalled("feature_print_product_code", mContext) ?
                                productname + "-" + dr.getString("name")
                                : dr.getString("name"))
                        : productname + " - " + dr.getString("name"))
                : productname + " - " + "N/A");

        // For damaged lines with custom replacement enabled, the replacement product's name is
        // added. A failed lookup leaves foc_product null and adds nothing.
        if (dr.getString("type").equalsIgnoreCase("damaged")
                && dr.hasField("foc_product_id") && dr.getInt("foc_product_id") != 0
                && ModulesConfig.IsInstalled("feature_allow_custom_replacement", mContext)) {
            OEDataRow foc_product = null;
            try {
                foc_product = new ProductsDB(mContext).select(dr.getInt("foc_product_id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (foc_product != null)
                productname = productname + "\n [REPLACED FOR " + foc_product.getString("name") + "]";
        }

        // Newer platforms take the flag argument of Html.fromHtml; older ones use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.productItemCode.setText(Html.fromHtml(productname, 63));
        } else {
            holder.productItemCode.setText(Html.fromHtml(productname));
        }

        // Stays empty if the UOM lookup throws, so the quantity text then has no unit.
        String uom = "";
        try {
            uom = new ProductUomDB(mContext).select(dr.getInt("product_uom")).getString("name");
        } catch (Exception e) {
            e.printStackTrace();
        }

        double fixedCost = dr.hasField("fixed_cost") ? dr.getDouble("fixed_cost") : 0;
        // Net unit price is the unit price less its percentage discount, plus fixed_cost. Example:
        // price_unit 200, discount 10 and fixed_cost 5 give 200 - 20 + 5 = 185.
        double cost = (dr.getDouble("price_unit") - ((dr.getDouble("price_unit") * dr.getDouble("discount")) / 100) + fixedCost);

        holder.productItemQty.setText(dr.getString("product_uom_qty") + " " + uom + " @ " + MathHelper.round(cost, 2));

        // Return totals are shown as absolute values in pink. Whenever price_total is present this
        // text is replaced below.
        if (dr.getString("type").equalsIgnoreCase("return")) {
            holder.productItemValue.setText("" + MathHelper.round(Math.abs(dr.getDouble("price_total")), 2));
            holder.productItemValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
        } else {
            holder.productItemValue.setText("" + MathHelper.round(dr.getDouble("price_total"), 2));
        }

        if (allow_cart_edit) {
            // Free scheme lines (foc with a scheme_id, of type sample or promo) cannot be deleted
            // by hand, so their delete icon is hidden.
            if (dr.hasField("foc") && dr.getBoolean("foc") && dr.hasField("scheme_id") && dr.getInt("scheme_id") > 0 && dr.hasField("type") && (dr.getString("type").equalsIgnoreCase("sample") || dr.getString("type").equalsIgnoreCase("promo"))) {
                holder.deleteItem.setVisibility(View.GONE);
            } else {
                holder.deleteItem.setVisibility(View.VISIBLE);
            }
            holder.deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RemoveProduct(dr, position);
                }
            });
        } else {
            holder.deleteItem.setVisibility(View.GONE);
        }

        // Tax rows are built for normal and promo lines that have a tax master.
        if (dr.hasField("taxmaster_id") && (dr.getString("type").equalsIgnoreCase("normal") || dr.getString("type").equalsIgnoreCase("promo"))) {
            holder.taxLayout.setVisibility(View.VISIBLE);
            if (dr.hasField("tax_details")) {
                holder.taxLayout.removeAllViews();
                String[] taxDetails = dr.getString("tax_details").split("\\|");
                // tax_details is split on "|" and each part but the last becomes a "name:value"
                // row. Example: "CGST:9|SGST:9|18" yields rows for CGST and SGST.
                for (int i = 0; i < taxDetails.length - 1; i++) {
                    String[] taxDetail = taxDetails[i].split(":");

                    LayoutInflater layoutInflater =
                            (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View taxlistItem = layoutInflater.inflate(R.layout.cart_product_tax_listitem, null);

                    TextView taxItemName = taxlistItem.findViewById(R.id.taxItemName);
                    TextView taxItemVal = taxlistItem.findViewById(R.id.taxItemValue);

                    taxItemName.setText(taxDetail[0]);
                    taxItemVal.setText(taxDetail[1]);
                    holder.taxLayout.addView(taxlistItem);
                }
            }
        } else {
            holder.taxLayout.setVisibility(View.GONE);
        }
        // Hides the tax rows in every case, overriding the visibility chosen above; the built rows
        // stay inside the layout.
        holder.taxLayout.setVisibility(View.GONE);

        if (dr.hasField("price_total")) {
            String valueText = "";
            // getDouble returns boxed values, so equals compares them. When they differ, the
            // pre-tax subtotal is shown under the total, both as absolute values.
            if (dr.getDouble("price_total").equals(dr.getDouble("price_subtotal"))) {
                valueText = "" + MathHelper.round(Math.abs(dr.getDouble("price_total")), 2);
            } else {
                valueText = MathHelper.round(Math.abs(dr.getDouble("price_total")), 2) + "\n Pre Tax : " + MathHelper.round(Math.abs(dr.getDouble("price_subtotal")), 2);
            }
            holder.productItemValue.setText(valueText);
        }

        // Any scheme or line discount shows the undiscounted amount struck through. Example:
        // price_unit 200 and quantity 3 show 600.
        if ((dr.hasField("scheme_discount") && dr.getDouble("scheme_discount") > 0) || (dr.hasField("discount") && dr.getDouble("discount") > 0)) {
            holder.productitem_value_before_tax.setVisibility(View.VISIBLE);

            holder.productitem_value_before_tax.setText("" + MathHelper.round(dr.getDouble("price_unit") * dr.getInt("product_uom_qty"), 2));
            holder.productitem_value_before_tax.setPaintFlags(holder.productitem_value_before_tax.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.productitem_value_before_tax.setVisibility(View.GONE);
        }
    }

    /**
     * After confirmation, removes a line and any free promo lines it unlocked, then either
     * reprices with the scheme kept or drops the cart's scheme. Saved lines (id not "0") are
     * zeroed rather than removed; unsaved ones leave cart.cartItemList.
     */
    public void RemoveProduct(final OEDataRow dr, final int position) {
        BaseFragment.ShowCancellableAlertDialog(mContext, "Remove Cart Item", "Are Sure You Want To Remove Item?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Defaults to 0 when the line has no scheme, so the scheme matches below are then
                // made against 0.
                int dr_scheme_id = 0;
                if (dr.hasField("scheme_id")) {
                    dr_scheme_id = dr.getInt("scheme_id");
                }

                /**
                 * If the item being deleted is not a scheme FOC item,
                 *      then clear the FOC promo items of the same scheme and count the other items using it.
                 */
                int schemeUsedCount = 0;

                // Only a paid line triggers cleanup of the free lines. Removing a free line skips
                // the loop, so schemeUsedCount stays 0.
                if(!dr.getBoolean("foc")){

                    for(OEDataRow assocDataRow: renderItems){

                        // Free promo lines of the same scheme are cleared. Every other rendered
                        // row with the same scheme_id is counted, including dr itself.
                        if(assocDataRow.getBoolean("foc") && assocDataRow.getString("type").equalsIgnoreCase("promo") && Objects.equals(assocDataRow.getInt("scheme_id"), dr_scheme_id)){

                            /**
                             With criteria_mode == no_combo on both items, only the promo item
                             of the same criteria is cleared.
                             */

                            if (assocDataRow.hasField("criteria_mode") &&
                                    dr.hasField("criteria_mode") &&
                                    assocDataRow.getString("criteria_mode").equalsIgnoreCase("no_combo")){

                                // In no_combo mode only the free line of the same criteria is
                                // cleared. Free lines of other criteria stay untouched and are not
                                // counted.
                                if ( Objects.equals(assocDataRow.getInt("criteria_id"), dr.getInt("criteria_id"))){
                                    // Saved free lines are kept with quantity, scheme discount and
                                    // scheme reset. Unsaved ones are removed from the cart list.
                                    if (assocDataRow.hasField("id") && assocDataRow.getInt("id")>0) {
                                        assocDataRow.put("product_uom_qty", 0);
                                        assocDataRow.put("scheme_discount", 0);
                                        assocDataRow.put("scheme_id", 0);
                                        assocDataRow.put("scheme_used", false);
                                    } else {
                                        cart.cartItemList.remove(assocDataRow);
                                    }
                                }
                            } else {
                                if (assocDataRow.hasField("id") && assocDataRow.getInt("id")>0) {
                                    assocDataRow.put("product_uom_qty", 0);
                                    assocDataRow.put("scheme_discount", 0);
                                    assocDataRow.put("scheme_id", 0);
                                    assocDataRow.put("scheme_used", false);
                                } else {
                                    cart.cartItemList.remove(assocDataRow);
                                }
                            }

                        } else {
                            // Example: two paid lines on scheme 5, one of them being removed, give
                            // a count of 2, so the scheme stays in use.
                            if(Objects.equals(assocDataRow.getInt("scheme_id"), dr_scheme_id)) {
                                schemeUsedCount++;
                            }
                        }
                    }
                }

                // The id is compared as the string "0", so a saved line keeps its row with
                // quantity, scheme and discount zeroed.
                if (dr.hasField("id") && !dr.getString("id").equalsIgnoreCase("0")) {
                    dr.put("product_uom_qty", 0);
                    dr.put("scheme_id", 0);
                    dr.put("discount", 0);

                    try {
                        // Also zeroes the matching row in the singleton cart at the same index.
                        // Failures are logged and reported in a toast.
                        POCartObject.getInstance().cartItemList.get(cart.cartItemList.indexOf(dr))
                                .put("product_uom_qty", 0);
                    } catch (Exception e) {
                        aLog.error(e);

                        Toast.makeText(mContext, "Failed to edit quantity. Kindly try again.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Unsaved lines are removed from the shared cart list outright.
                    cart.cartItemList.remove(dr);
                }

                // The return upload area is shown once any return or damaged line remains,
                // together with the saved image if a local path exists. It is hidden when none
                // remain; an empty list changes nothing.
                for (OEDataRow cartItem : cart.cartItemList) {
                    if (cartItem.hasField("type") && (cartItem.getString("type").equalsIgnoreCase("return")
                            || cartItem.getString("type").equalsIgnoreCase("damaged"))) {
                        cart.return_upload_lyt.setVisibility(View.VISIBLE);
                        if (cart.return_local_path != null && !cart.return_local_path.equalsIgnoreCase("")) {
                            cart.returnImage.setVisibility(View.VISIBLE);
                            cart.returnImage.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + cart.return_local_path).toString()));
                        } else {
                            cart.returnImage.setVisibility(View.GONE);
                        }
                        break;
                    } else {
                        cart.return_upload_lyt.setVisibility(View.GONE);
                    }
                }

                // A count above 1 means another paid line still uses the scheme, so only prices
                // and taxes are recomputed before the rebuild.
                if(schemeUsedCount > 1){
                    try {
                        cart.clearQPSandVPS();
                        cart.RecomputePricing(false);
                        cart.CalculateAllTaxes(true);
                        setData(cart.cartItemList,showLess);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {

                    /**
                     * Check if there are any free items of the applied scheme
                     *      and if yes, remove them.
                     */

                    try {
                        // Otherwise the cart's scheme is looked up, and promo lines for its promo
                        // product under the removed line's scheme are zeroed in edit mode or
                        // removed.
                        OEDataRow currentScheme = new SaleSchemeDB(mContext).select(cart.scheme_id);

                        if(currentScheme != null) {
                            if (currentScheme.hasField("promo_product_id")) {
                                // Iterates a copy so lines can be removed from cart.cartItemList
                                // inside the loop.
                                for (OEDataRow cartItem : new ArrayList<>(cart.cartItemList)) {
                                    if (cartItem.getString("type").equalsIgnoreCase("promo")
                                            && cartItem.hasField("scheme_id")
                                            && cartItem.getInt("scheme_id").equals(dr_scheme_id)
                                            && (cartItem.getInt("product_id") == currentScheme.getM2ORecord("promo_product_id").getID())) {
                                        if (cart.editmode) {
                                            cartItem.put("product_uom_qty", 0);
                                        } else {
                                            cart.cartItemList.remove(cartItem);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Clears the cart-level scheme state and hides the applied-scheme panel before
                    // taxes are recalculated and the list is rebuilt.
                    cart.scheme_id = 0;
                    cart.vpsApplied = false;
                    cart.vps_discount = 0;

                    cart.layoutAppliedSaleScheme.setVisibility(View.GONE);
                    cart.CalculateAllTaxes(false);
                    cart.CalculateAllTaxes(true);

                    setData(cart.cartItemList,showLess);
                }
            }
        });
    }

    /**
     * Popup with one text field per unit of quantity. Existing serials are loaded from the row's
     * serialKeys, and Save writes them back as JSON. A quantity of zero or less shows no fields.
     */
    private void showSerialNumberPopup(int quantity, OEDataRow orderItem) throws Exception {
        LayoutInflater inflater =
                (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.serial_number_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popup, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Holds the entered serials by field position and is shared by every field's watcher and
        // by the Save button.
        final ArrayList<String> serialNumbers = new ArrayList<>();
        //serial numbers popup

        final LinearLayout overallLayout = popup.findViewById(R.id.itemsView);
        overallLayout.removeAllViews();

        ImageView closePopUp = popup.findViewById(R.id.closePopUp);
        Button saveBtn = popup.findViewById(R.id.confirmSerialNumbers);

        TextView productName = popup.findViewById(R.id.orderItemName);

        if(orderItem.hasField("name")){
            productName.setText(orderItem.getString("name") + " - serial numbers");
        }else{
            productName.setText("Serial Numbers");
        }
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    // Stores the list's toString form, for example "[S1, S2]", under "serial" in a
                    // JSON object on the row.
                    JSONObject serialKeysArray = new JSONObject();
                    serialKeysArray.put("serial", serialNumbers.toString());
                    orderItem.put("serialKeys",serialKeysArray);
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Close undims the main frame without saving.
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        String serialNumbertotal = "";
        String[] serialKeyList = null;
        // Strips the brackets from the stored list text and splits on commas. Example: "[S1, S2]"
        // gives "S1" and " S2", the second keeping its leading space.
        if(orderItem.hasField("serialKeys")){
            JSONObject serialKeysArray = new JSONObject(orderItem.getString("serialKeys"));
            serialNumbertotal = serialKeysArray.getString("serial");
            serialNumbertotal = serialNumbertotal.substring(1, serialNumbertotal.length() - 1);
            serialKeyList = serialNumbertotal.split(",");
        }
        // A fresh field is inflated for each unit, labelled "Product 1", "Product 2" and so on.
        for (int i = 0; i < quantity; i++) {
            LayoutInflater itemLayoutInflater =
                    (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RelativeLayout itemLayout = (RelativeLayout)itemLayoutInflater.inflate(R.layout.serial_number_popup_item, null);
            final int pos = i;
            final EditText serialNumberText = itemLayout.findViewById(R.id.serialNumberText);
            TextView productItemName = itemLayout.findViewById(R.id.productItemName);
            // Prefilled values are also put into serialNumbers at once, so Save keeps them without
            // any edit.
            if(serialKeyList != null && serialKeyList.length > i){
                serialNumberText.setText(serialKeyList[i]);
                serialNumbers.add(i, serialNumberText.getText().toString());
            }
            productItemName.setText("Product " + (i + 1));
            serialNumberText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Replaces the entry at this field's index; an emptied field just removes it.
                    if (pos < serialNumbers.size()) {
                        serialNumbers.remove(pos);
                    }
                    if (!serialNumberText.getText().toString().equalsIgnoreCase("")) {
                        serialNumbers.add(pos, serialNumberText.getText().toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            overallLayout.addView(itemLayout);
        }

        popupWindow.setFocusable(true);
        // Dims the main frame before showing. Save, Close and dismissal each reset the alpha to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's queue, so it happens after the current click
        // handling returns.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Popup for splitting a return or damaged line into dated batches with reasons. OK stores them
     * on the row as batch_stock_list when their total does not exceed the line quantity.
     */
    public void ShowBatchStockPickerPopup(final Context mContext, final OEDataRow dr, View cartPopup) throws Exception {

        // A missing row shows an info dialog and opens nothing.
        if (dr == null) {
            BaseFragment.ShowCustomAlertDialogInfo(mContext, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again", "OK");
            return;
        }

        // Created once per popup and filled only when OK passes the quantity check.
        final JSONArray stocksArray = new JSONArray();
        final OEDataRow retailer = cart.retailerObject;
        final ProductUomDB productUomDB = new ProductUomDB(mContext);
        LayoutInflater layoutInflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popup = layoutInflater.inflate(R.layout.retailer_stock_batch_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popup, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView tvQty = popup.findViewById(R.id.productname);

        String productName = dr.getString("name");

        if (dr.hasField("default_code")) {
            productName = productName + " (" + dr.getString("default_code") + ")";
        }
        tvQty.setText(productName);
        final TextView add_more = popup.findViewById(R.id.add_more_txv);
        final TextView current_stock_txv = popup.findViewById(R.id.current_stock);
        final Button okButton = popup.findViewById(R.id.okNumButton);
        current_stock_txv.setVisibility(View.GONE);
        final CheckBox discard_chk = popup.findViewById(R.id.discard_chk);

        final LinearLayout mismatch_lyt = popup.findViewById(R.id.mismatch_lyt);
        // The dispute-only controls (current stock, discard, price check and mismatch) are hidden
        // for this use.
        discard_chk.setChecked(true);
        final LinearLayout pricecheck_lyt = popup.findViewById(R.id.pricecheck_lyt);
        pricecheck_lyt.setVisibility(View.GONE);
        mismatch_lyt.setVisibility(View.GONE);
        discard_chk.setVisibility(View.GONE);

        List<OEDataRow> tempRows = new ArrayList<>();
        // Rebuilds rows from the stored batch list. A JSON error is printed, and the rows parsed
        // before it are kept.
        if(dr.hasField("batch_stock_list")){
            try {
                JSONArray array = new JSONArray(dr.getString("batch_stock_list"));
                for(int i = 0 ; i < array.length() ; i++){
                    OEDataRow oeDataRow = new OEDataRow();
                    JSONObject object = array.getJSONObject(i);
                    oeDataRow.put("batch_date", object.getString("batch_date"));
                    oeDataRow.put("qty", object.getInt("qty"));
                    oeDataRow.put("uom_id", object.getInt("uom_id"));
                    oeDataRow.put("reason", object.getString("reason"));
                    oeDataRow.put("reason_id", object.getInt("reason_id"));
                    tempRows.add(oeDataRow);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RecyclerView customStockDateAdapter = popup.findViewById(R.id.batches_list);

        // Child adapter built from the parsed rows, the retailer id and the fixed cart type "s".
        // The retailer comes from cart.retailerObject.
        final RetailerStockPopupAdapter retailerStockPopupAdapter = new RetailerStockPopupAdapter(tempRows, mContext, retailer.getInt("id"), retailer, "s");
        customStockDateAdapter.setAdapter(retailerStockPopupAdapter);
        customStockDateAdapter.setHasFixedSize(true);
        customStockDateAdapter.setNestedScrollingEnabled(false);

        retailerStockPopupAdapter.notifyDataSetChanged();
        customStockDateAdapter.setLayoutManager(new LinearLayoutManager(mContext));

        // Kept in the adapter field so the add and OK listeners read the child adapter's current
        // rows.
        retailerStocks = retailerStockPopupAdapter.getRetailerStocks();

        // An empty list gets one default row so there is always a row to edit.
        if (retailerStocks.size() == 0) {
            OEDataRow retailerStock = createNewStock(dr);
            retailerStocks.add(retailerStocks.size(), retailerStock);
            retailerStockPopupAdapter.setData(retailerStocks);
        }

        add_more.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                retailerStocks = retailerStockPopupAdapter.getRetailerStocks();

                if (retailerStocks.size() > 0) {

                    // A new row is added only when the last one is complete: with strict dates its
                    // date must not be "N/A", and its qty must be above zero.
                    if (dr.hasField("strict_batch_date") &&
                            dr.getBoolean("strict_batch_date") &&
                            retailerStocks.get(retailerStocks.size() - 1).getString("batch_date").equalsIgnoreCase("N/A")) {
                        Toast.makeText(mContext, "Kindly Enter a Valid Date", Toast.LENGTH_SHORT).show();
                    } else if (retailerStocks.get(retailerStocks.size() - 1).hasField("qty") && retailerStocks.get(retailerStocks.size() - 1).getDouble("qty") > 0) {
                        OEDataRow retailerStock = createNewStock(dr);
                        retailerStocks.add(retailerStocks.size(), retailerStock);
                        retailerStockPopupAdapter.setData(retailerStocks);
                    } else {
                        Toast.makeText(mContext, "Please Enter a Valid Quantity", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    OEDataRow retailerStock = createNewStock(dr);
                    retailerStocks.add(retailerStocks.size(), retailerStock);
                    retailerStockPopupAdapter.setData(retailerStocks);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sums batch quantities and compares them with the absolute line quantity.
                // Example: line quantity -4 and batches 2 and 3 total 5, so the save is refused
                // with a toast.
                int totalQty = 0;
                for (OEDataRow stockRow : retailerStocks) {
                    totalQty = totalQty + stockRow.getInt("qty");
                }
                if(totalQty <= Math.abs(dr.getInt("product_uom_qty"))){
                    for (OEDataRow stockRow : retailerStocks) {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("name", dr.getString("name"));
                            object.put("batch_date", stockRow.getString("batch_date"));
                            object.put("qty", stockRow.getInt("qty"));
                            object.put("uom_id", stockRow.getInt("uom_id"));
                            object.put("reason_id", stockRow.getInt("reason_id"));
                            object.put("reason", stockRow.getString("reason"));
                            stocksArray.put(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Stores the JSONArray object itself on the row, then rebinds so the button
                    // shows the batch count.
                    dr.put("batch_stock_list",stocksArray);
                    notifyDataSetChanged();
                    popupWindow.dismiss();
                } else{
                    Toast.makeText(mContext, "Invalid Quantity. Batch stock quantity is more than Order Quantity.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Any dismissal (OK, Cancel or outside touch) undims the cart view.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cartPopup.getForeground().setAlpha(0);
            }
        });

        popupWindow.setFocusable(true);

        Button cancelButton = popup.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                popupWindow.dismiss();
            }
        });

        // This popup dims cartPopup, not the main frame that the serial popup dims.
        cartPopup.getForeground().setAlpha(220);

        // Showing is posted to the drawer layout's queue, as in the serial-number popup.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Rows of the batch popup currently open. Its listeners read this field, so opening another
     * popup replaces it.
     */
    List<OEDataRow> retailerStocks;

    /**
     * Default batch row for an order line: the cart retailer, the line's product and UOM, qty 0, a
     * batch date and the first "Stock Deviation" activity as the reason. If a lookup throws, the
     * fields filled so far are returned.
     */
    private OEDataRow createNewStock(OEDataRow orderLine) {

        OEDataRow dr = new OEDataRow();

        try {

            OEDataRow product = new ProductsDB(mContext).select(orderLine.getInt("product_id"));
            int expiry_days = 0;
            // A missing or non-positive expiry_days stays 0, so the batch date is
            // OEDate.getDateBefore(0).
            if (product.hasField("expiry_days") && product.getInt("expiry_days") > 0) {
                expiry_days = product.getInt("expiry_days");
            }

            dr.put("retailer_id", cart.retailerObject.getInt("id"));
            dr.put("product_id", orderLine.getInt("product_id"));
            dr.put("qty", 0);
            dr.put("uom_id", orderLine.getInt("product_uom"));
            dr.put("uom", orderLine.getString("uom_name"));
            dr.put("batch_date", OEDate.getDateBefore(expiry_days));
            BeatActivityTypeDB poActivityTypeDB = new BeatActivityTypeDB(mContext);
            // Only the first matching activity type is used. With none, the row has no reason
            // fields.
            List<OEDataRow> atypes =
                    poActivityTypeDB.selectRaw("action_type IN ('Stock Deviation')");
            if (atypes.size() > 0) {
                dr.put("reason_id", atypes.get(0).getInt("id"));
                dr.put("reason", atypes.get(0).getString("name"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dr;
    }
}
