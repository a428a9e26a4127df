/*
 * Shows a combo cart's rows in a RecyclerView and lets the user enter one serial number per unit
 * in a popup. Each row shows a colored type tag, the product name, the quantity and the unit. The
 * constructor splits the cart's rows into order, return and other lists by each row's type, then
 * points renderItems at the list picked by the type argument; setData can later rebuild all three
 * lists grouped by category or product template. onBindViewHolder reads renderItems by position
 * and opens showSerialNumberPopup, which writes the entered numbers back into that row as a
 * serialKeys JSON object. Module flags read through ModulesConfig decide partial delivery, serial
 * entry and the name format.
 */
package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * After construction the lists hold the same OEDataRow objects as cart.cartItemList, so a
 * serialKeys value written by the popup is seen through the cart's own rows.
 */
public class SerialNumberCartAdapter extends RecyclerView.Adapter<SerialNumberCartAdapter.SecondaryCartItem> {
    public static final BaseLogger aLog = BaseLogger.getLogger(SerialNumberCartAdapter.class);


    List<OEDataRow> retailerStocks;
    private boolean feature_lite_cart = false;
    private boolean feature_raise_stock_dispute = false;

    /**
     * Rows whose type is normal, sample or promo; returnItems holds return and return_promo rows,
     * and otherItems holds every other type.
     */
    public List<OEDataRow> orderitemlist = new ArrayList<OEDataRow>();
    public List<OEDataRow> returnItems = new ArrayList<>();
    public List<OEDataRow> otherItems = new ArrayList<>();

    /**
     * Keyed by categ_id or prod_template_id; TreeMap keeps the groups in ascending key order, and
     * setData relies on that when it flattens them back into lists.
     */
    TreeMap<Integer, OEGroup> ordersCategMap = new TreeMap<Integer, OEGroup>();
    TreeMap<Integer, OEGroup> returnsCategMap = new TreeMap<Integer, OEGroup>();
    TreeMap<Integer, OEGroup> othersCategMap = new TreeMap<Integer, OEGroup>();
    /**
     * Not a copy: this points at one of the three lists above, so changing it changes that list
     * too.
     */
    public List<OEDataRow> renderItems = new ArrayList<OEDataRow>();
    Context mContext;
    public ComboCartObject cart;
    private LayoutInflater mInflater;
    View parentLayout;
    int oldVariantID = 0;
    boolean showLess = false;
    /**
     * True only when the cart's comments are delivery and the module for cart type s or p is
     * installed.
     */
    boolean partialDelivery = false;
    boolean variantFeature = false;
    private final boolean allow_cart_edit;
    String type;

    /**
     * The module flags for stock dispute and variants are read once here, so a module installed
     * later only affects a newly built adapter.
     */
    public SerialNumberCartAdapter(Context context, ComboCartObject cart, boolean allow_cart_edit, String type, View parentLayout) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.allow_cart_edit = allow_cart_edit;
        this.cart = cart;
        this.parentLayout = parentLayout;
        feature_lite_cart = true;
        feature_raise_stock_dispute = ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext);
        variantFeature = ModulesConfig.IsInstalled("feature_product_variants", mContext);
        this.type = type;
        // Each row lands in exactly one list; a row of type damaged, for example, goes to
        // otherItems.
        for (OEDataRow row : cart.cartItemList) {
            if (row.getString("type").equalsIgnoreCase("normal") || row.getString("type").equalsIgnoreCase("sample") || row.getString("type").equalsIgnoreCase("promo")) {
                orderitemlist.add(row);
            } else if (row.getString("type").equalsIgnoreCase("return") || row.getString("type").equalsIgnoreCase("return_promo")) {
                returnItems.add(row);
            } else {
                otherItems.add(row);
            }
        }
        // A comments value other than delivery, or a cart type other than s or p, leaves
        // partialDelivery false.
        if (cart.comments.equalsIgnoreCase("delivery")) {
            if (this.cart.type.equalsIgnoreCase("s")) {
                partialDelivery = ModulesConfig.IsInstalled("feature_secondary_delivery_edit", mContext);
            } else {
                if (this.cart.type.equalsIgnoreCase("p")) {
                    partialDelivery = ModulesConfig.IsInstalled("feature_primary_delivery_edit", mContext);
                }
            }
        }
        // Matching is case-insensitive, and only return selects returnItems; a type argument of
        // return_promo or anything unrecognised falls to the else branch and shows otherItems.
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
        // Every row uses serial_number_delivery_item, and all rows share one view type.
        View mItemView = mInflater.inflate(R.layout.serial_number_delivery_item, parent, false);
        return new SecondaryCartItem(mItemView);
    }

    /**
     * Rebuilds all three lists from the given rows rather than from the cart. The parameter
     * shadows the field of the same name, so this.orderitemlist is the newly made field list.
     */
    public void setData(List<OEDataRow> orderitemlist, boolean showless) {
        this.orderitemlist = new ArrayList<>();
        this.returnItems = new ArrayList<>();
        this.otherItems = new ArrayList<>();
        renderItems = new ArrayList<>();
        ordersCategMap = new TreeMap<Integer, OEGroup>();
        returnsCategMap = new TreeMap<Integer, OEGroup>();
        othersCategMap = new TreeMap<Integer, OEGroup>();
        // Rows are bucketed by prod_template_id when variants are on, otherwise by categ_id. Each
        // group's value is the running sum of price_total. As in the constructor split, "return"
        // and "return_promo" go to returns.
        for (OEDataRow row : orderitemlist) {
            // With variants on, a row without prod_template_id joins no group, so it is absent
            // from every list after this call.
            if (variantFeature) {
                if (row.hasField("prod_template_id")) {
                    // A negated test: any row that is not normal, sample or promo is then split
                    // into returns or others.
                    if (!row.getString("type").equalsIgnoreCase("normal") && !row.getString("type").equalsIgnoreCase("sample") && !row.getString("type").equalsIgnoreCase("promo")) {
                        if (row.getString("type").equalsIgnoreCase("return") || row.getString("type").equalsIgnoreCase("return_promo")) {
                            if (returnsCategMap.containsKey(row.getInt("prod_template_id"))) {
                                returnsCategMap.get(row.getInt("prod_template_id")).get_childRows().add(row);
                                returnsCategMap.get(row.getInt("prod_template_id")).updateValue(new BigDecimal(row.getDouble("price_total")));
                            } else {
                                List<OEDataRow> d = new ArrayList<>();
                                OEGroup g = new OEGroup(row.getString("prod_template_id"), row.getString("prod_template_id"));
                                d.add(row);
                                g.set_childRows(d);
                                g.setValue(new BigDecimal(row.getDouble("price_total")));
                                returnsCategMap.put(row.getInt("prod_template_id"), g);
                            }
                        } else {
                            if (othersCategMap.containsKey(row.getInt("prod_template_id"))) {
                                othersCategMap.get(row.getInt("prod_template_id")).get_childRows().add(row);
                                othersCategMap.get(row.getInt("prod_template_id")).updateValue(new BigDecimal(row.getDouble("price_total")));
                            } else {
                                List<OEDataRow> d = new ArrayList<>();
                                OEGroup g = new OEGroup(row.getString("prod_template_id"), row.getString("prod_template_id"));
                                d.add(row);
                                g.set_childRows(d);
                                g.setValue(new BigDecimal(row.getDouble("price_total")));
                                othersCategMap.put(row.getInt("prod_template_id"), g);
                            }
                        }
                    } else {
                        if (ordersCategMap.containsKey(row.getInt("prod_template_id"))) {
                            ordersCategMap.get(row.getInt("prod_template_id")).get_childRows().add(row);
                            Double total = row.getDouble("price_total");
                            ordersCategMap.get(row.getInt("prod_template_id")).updateValue(new BigDecimal(total));
                        } else {
                            List<OEDataRow> d = new ArrayList<>();
                            OEGroup g = new OEGroup(row.getString("prod_template_id"), row.getString("prod_template_id"));
                            d.add(row);
                            g.set_childRows(d);
                            Double total = row.getDouble("price_total");
                            g.setValue(new BigDecimal(total));
                            ordersCategMap.put(row.getInt("prod_template_id"), g);
                        }
                    }
                }
            } else {
                if (row.getString("type").equalsIgnoreCase("normal") || row.getString("type").equalsIgnoreCase("sample") || row.getString("type").equalsIgnoreCase("promo")) {
                    if (ordersCategMap.containsKey(row.getInt("categ_id"))) {
                        ordersCategMap.get(row.getInt("categ_id")).get_childRows().add(row);
                        Double total = row.getDouble("price_total");
                        ordersCategMap.get(row.getInt("categ_id")).updateValue(new BigDecimal(total));
                    } else {
                        List<OEDataRow> d = new ArrayList<>();
                        OEGroup g = new OEGroup(row.getString("categ_id"), row.getString("categ_id"));
                        d.add(row);
                        g.set_childRows(d);
                        Double total = row.getDouble("price_total");
                        g.setValue(new BigDecimal(total));
                        ordersCategMap.put(row.getInt("categ_id"), g);
                    }
                } else if (row.getString("type").equalsIgnoreCase("return") || row.getString("type").equalsIgnoreCase("return_promo")) {
                    if (returnsCategMap.containsKey(row.getInt("categ_id"))) {
                        returnsCategMap.get(row.getInt("categ_id")).get_childRows().add(row);
                        returnsCategMap.get(row.getInt("categ_id")).updateValue(new BigDecimal(row.getDouble("price_total")));
                    } else {
                        List<OEDataRow> d = new ArrayList<>();
                        OEGroup g = new OEGroup(row.getString("categ_id"), row.getString("categ_id"));
                        d.add(row);
                        g.set_childRows(d);
                        g.setValue(new BigDecimal(row.getDouble("price_total")));
                        returnsCategMap.put(row.getInt("categ_id"), g);
                    }
                } else {
                    if (othersCategMap.containsKey(row.getInt("categ_id"))) {
                        othersCategMap.get(row.getInt("categ_id")).get_childRows().add(row);
                        othersCategMap.get(row.getInt("categ_id")).updateValue(new BigDecimal(row.getDouble("price_total")));
                    } else {
                        List<OEDataRow> d = new ArrayList<>();
                        OEGroup g = new OEGroup(row.getString("categ_id"), row.getString("categ_id"));
                        d.add(row);
                        g.set_childRows(d);
                        g.setValue(new BigDecimal(row.getDouble("price_total")));
                        othersCategMap.put(row.getInt("categ_id"), g);
                    }
                }
            }
        }
        // Flattening in TreeMap order puts the groups in ascending id order and keeps arrival
        // order inside each group. For categ_id values 5, 2, 5, the result is the categ 2 row,
        // then both categ 5 rows in their input order.
        for (Map.Entry<Integer, OEGroup> entry : ordersCategMap.entrySet()) {
            this.orderitemlist.addAll(entry.getValue().get_childRows());
        }
        for (Map.Entry<Integer, OEGroup> entry1 : returnsCategMap.entrySet()) {
            returnItems.addAll(entry1.getValue().get_childRows());
        }
        for (Map.Entry<Integer, OEGroup> entry2 : othersCategMap.entrySet()) {
            otherItems.addAll(entry2.getValue().get_childRows());
        }
        // Same selection as in the constructor, pointing renderItems at one of the new lists.
        if (type.equalsIgnoreCase("normal") || type.equalsIgnoreCase("sample") || type.equalsIgnoreCase("promo")) {
            renderItems = this.orderitemlist;
        } else if (type.equalsIgnoreCase("return")) {
            renderItems = returnItems;
        } else {
            renderItems = otherItems;
        }

        // Regroups the chosen list by template through a HashMap, whose iteration order is not
        // defined, so the groups may come out in a different order than the TreeMap gave.
        if (variantFeature) {
            HashMap<Integer, List<OEDataRow>> varientMap = new HashMap<>();
            for (OEDataRow row : renderItems) {
                if (row.hasField("prod_template_id")) {
                    if (varientMap.containsKey(row.getInt("prod_template_id"))) {
                        varientMap.get(row.getInt("prod_template_id")).add(row);
                    } else {
                        List<OEDataRow> d = new ArrayList<>();
                        d.add(row);
                        varientMap.put(row.getInt("prod_template_id"), d);
                    }
                }
            }
            // The map must be filled before this clear. renderItems is the same object as the
            // chosen list, so clearing empties that list, and the addAll below refills it from the
            // map's own lists. Every row here already has prod_template_id, since only such rows
            // were grouped above.
            renderItems.clear();
            for (Map.Entry<Integer, List<OEDataRow>> entry : varientMap.entrySet()) {
                renderItems.addAll(entry.getValue());
            }
        }
        showLess = showless;
        notifyDataSetChanged();


    }

    @Override
    public void onBindViewHolder(final SecondaryCartItem holder, int position) {
        String title = "";
        // Position indexes renderItems directly, so that list must not change without a notify
        // call, or positions point at the wrong rows.
        OEDataRow orderitem = renderItems.get(position);
        boolean showSerialNumber = false;
        // Serial entry depends on the cart type: s uses feature_add_serial_number, p uses
        // feature_primary_add_serial_number, and any other type hides the link.
        if (cart.type.equalsIgnoreCase("s")) {
            showSerialNumber = ModulesConfig.IsInstalled("feature_add_serial_number", mContext);
        } else {
            if (cart.type.equalsIgnoreCase("p")) {
                showSerialNumber = ModulesConfig.IsInstalled("feature_primary_add_serial_number", mContext);
            }
        }
        if (showSerialNumber) {
            holder.serialNumberText.setVisibility(View.VISIBLE);
            // A new listener is set on each bind, replacing the one a recycled holder carried; it
            // captures this row, so the popup edits the row now shown.
            holder.serialNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The quantity sets how many serial fields the popup shows; errors from
                        // reading it or from building the popup are only printed.
                        showSerialNumberPopup(orderitem.getInt("product_uom_qty"), orderitem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.serialNumberText.setVisibility(View.GONE);
        }


        String uomName = "";
        OEDataRow uomRow = null;
        try {
            // If the unit lookup fails, uomName stays empty and the quantity shows with only a
            // trailing space.
            uomRow = new ProductUomDB(mContext).select(orderitem.getInt("product_uom"));
            uomName = uomRow.getString("name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tags by type: damaged shows REPLACE and return shows RETURN. Sample shows FREE with a
        // positive scheme_id and SAMPLE otherwise. Promo and return_promo show PROMO only with a
        // positive scheme_id, and normal or other types get no tag.
        if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("damaged")) {
            title = "<font color=#F6A72C><b>[REPLACE]</b></font>";
        } else {
            if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("return")) {
                title = "<font color=#EF527A><b>[" + orderitem.getString("type").toUpperCase() + "]</b></font>";
            } else {
                if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("sample")) {
                    if (orderitem.hasField("scheme_id") && orderitem.getInt("scheme_id") > 0) {
                        title = "<font color=#00A651><b>[FREE]</b></font>";
                    } else {
                        title = "<font color=#00A651><b>[" + orderitem.getString("type").toUpperCase() + "]</b></font>";
                    }
                } else {
                    if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("promo")) {
                        if (orderitem.hasField("scheme_id") && orderitem.getInt("scheme_id") > 0) {
                            title = "<font color=#00A651><b>[PROMO]</b></font>";
                        }
                    } else if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("return_promo")) {
                        if (orderitem.hasField("scheme_id") && orderitem.getInt("scheme_id") > 0) {
                            title = "<font color=#EF527A><b>[PROMO]</b></font>";
                        }
                    }
                }
            }
        }
        // With feature_print_product_name, the name reads code-name when
        // feature_print_product_code is also on, or the name alone; without it, the format is code
        // - name. For code A1 and name Pen, these give A1-Pen, Pen and A1 - Pen, and a row with no
        // name gives A1 - N/A.
        String code = orderitem.getString("default_code");
        String prodName = "";
        if (orderitem.hasField("name")) {
            if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    prodName = code + "-" + orderitem.getString("name");
                } else {
                    prodName = orderitem.getString("name");
                }
            } else {
                prodName = code + " - " + orderitem.getString("name");
            }
        } else {
            prodName = code + " - " + "N/A";
        }

        // A damaged row with a nonzero foc_product_id names its replacement product when custom
        // replacement is on; if that product lookup fails, the name is left as it was.
        if (orderitem.getString("type").equalsIgnoreCase("damaged") && orderitem.hasField("foc_product_id") && orderitem.getInt("foc_product_id") != 0 && ModulesConfig.IsInstalled("feature_allow_custom_replacement", mContext)) {
            OEDataRow fProd = null;
            try {
                fProd = new ProductsDB(mContext).select(orderitem.getInt("foc_product_id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fProd != null) {
                prodName += "\n [REPLACED FOR " + fProd.getString("name") + "]";
            }
        }
        // FROM_HTML_MODE_COMPACT needs API 24 (N), so older devices use the one-argument form;
        // either way the font and bold tags in the title are rendered, not shown as text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.productItemCode.setText(Html.fromHtml(title + prodName, Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.productItemCode.setText(Html.fromHtml(title + prodName));
        }
        // Shows the product_uom_qty string followed by the unit name, for example 3 Box.
        holder.productItemQty.setText(orderitem.getString("product_uom_qty") + " " + uomName);


    }

    /**
     * Builds a full-width popup with qty text fields, prefilled from any saved serialKeys, plus a
     * map from position to number that the confirm button writes back into the row. The main frame
     * stays dimmed while the popup is open.
     */
    private void showSerialNumberPopup(int qty, OEDataRow orderItem) throws Exception {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.serial_number_popup, null);
        final PopupWindow popupWindow;

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Holds only non-blank, trimmed entries keyed by field position; confirm saves this map's
        // values, not the fields themselves.
        final HashMap<Integer, String> serialNumbers = new HashMap<>();
        LinearLayout serialNumeberLayout = (LinearLayout) popupView.findViewById(R.id.itemsView);
        serialNumeberLayout.removeAllViews();
        ImageView closePopupButton = (ImageView) popupView.findViewById(R.id.closePopUp);
        Button confirmButton = (Button) popupView.findViewById(R.id.confirmSerialNumbers);
        TextView orderNameText = (TextView) popupView.findViewById(R.id.orderItemName);
        if (orderItem.hasField("name")) {
            orderNameText.setText(orderItem.getString("name") + " - " + "serial numbers");
        } else {
            orderNameText.setText("Serial Numbers");
        }

        // Saves the numbers as a JSON object whose serial value is the map's values in list form,
        // such as [A1, B2], then clears the dim and closes; nothing is saved unless confirm is
        // pressed.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OEDataRow row = orderItem;
                try {
                    JSONObject object = new JSONObject();
                    object.put("serial", serialNumbers.values().toString());
                    row.put("serialKeys", object);
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Closing here keeps the row's previous serialKeys, so edits made in the popup are
        // dropped.
        closePopupButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Reading reverses the confirm format: [A1, B2] loses its brackets and splits on commas
        // into A1 and " B2", and each part is trimmed when set. Since only non-blank entries were
        // saved, the saved numbers fill fields from the first one; if field one was blank and
        // field two held B2, the next open shows B2 in field one.
        String[] serialNumbersList = null;
        if (orderItem.hasField("serialKeys")) {
            JSONObject object = new JSONObject(orderItem.getString("serialKeys"));
            String numbersJson = object.getString("serial");
            // strip the surrounding brackets of the stored list string
            numbersJson = numbersJson.substring(1,numbersJson.length()-1);
            serialNumbersList = numbersJson.split(",");
        }


        // One field per unit; a quantity of zero or less adds no fields.
        for (int i = 0; i < qty; i++) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout rowPopup = (RelativeLayout) layoutInflater.inflate(R.layout.serial_number_popup_item, null);
            final EditText serialNumber = (EditText) rowPopup.findViewById(R.id.serialNumberText);
            TextView productName = (TextView) rowPopup.findViewById(R.id.productItemName);

            // The prefill happens before the watcher is added, so the watcher does not fire for
            // it. The map is filled here directly, so confirming without edits keeps the saved
            // numbers.
            if (serialNumbersList != null && serialNumbersList.length > i) {
                serialNumber.setText(serialNumbersList[i].trim());
                serialNumbers.put(i, serialNumber.getText().toString().trim());

            }
            productName.setText("Product " + (i + 1));
            // Copied into a final local so the watcher records edits under this field's own
            // position.
            final int pos = i;
            serialNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Removing first and re-adding only non-blank text means clearing a field
                    // drops its entry instead of storing an empty string.
                    serialNumbers.remove(pos);
                    if (!serialNumber.getText().toString().trim().equalsIgnoreCase("")) {
                        serialNumbers.put(pos, serialNumber.getText().toString().trim());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            serialNumeberLayout.addView(rowPopup);

        }

        // Made focusable so the text fields can take keyboard input.
        popupWindow.setFocusable(true);
        // Alpha 220 dims the main frame behind the popup; the confirm, close and dismiss paths set
        // it back to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown later on the UI thread, anchored to the drawer layout and
        // centered vertically.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Set before the posted show runs; it also clears the dim when the popup is dismissed in
        // ways that skip both buttons, such as a touch outside or the back key.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });


    }


    /**
     * Holds the three text views each bound row fills: the tagged name, the quantity with its
     * unit, and the serial number link.
     */
    public class SecondaryCartItem extends RecyclerView.ViewHolder {
        TextView productItemCode, productItemQty, serialNumberText;


        public SecondaryCartItem(View itemView) {
            super(itemView);
            productItemCode = (TextView) itemView.findViewById(R.id.productitem_code);
            productItemQty = (TextView) itemView.findViewById(R.id.productitem_qty);
            serialNumberText = (TextView) itemView.findViewById(R.id.serialNumberText);

        }


    }


}
