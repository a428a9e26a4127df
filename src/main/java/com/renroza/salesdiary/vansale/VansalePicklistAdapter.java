/*
 * Shows product rows as picklist items, each labelled with its code and name and showing a stock
 * figure converted from base units by factor_inv. In edit mode with the feature_edit_stock module
 * installed, typing or the plus and minus buttons write an integer new_stock back into the row
 * itself and reveal the shared reason layout. In stock dispute mode each item also opens a popup
 * where batches are entered. That popup keeps its rows in the retailerStocks field, which each
 * opening overwrites. On a valid submit it stores them as batch_stock_list on the product row and
 * rebinds the list so the item label counts them.
 */
package com.renroza.salesdiary.vansale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerStockPopupAdapter;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VansalePicklistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Batch rows of the popup opened last. The field is replaced from the popup adapter when the
     * popup opens and on each Add More, and Submit reads it.
     */
    List<OEDataRow> retailerStocks = new ArrayList<>();
    private final Context mContext;
    private final List<OEDataRow> productslist;
    private final LayoutInflater inflater;
    private final boolean editmode;
    private final boolean feature_edit_stock;
    /**
     * Reason section outside the list. A quantity change in any row makes it visible, and binding
     * a row while feature_edit_stock is off hides it.
     */
    LinearLayout reasonLyt;
    private final boolean stockDisputeMode;
    String type;

    public VansalePicklistAdapter(Context context, List<OEDataRow> list, boolean editmode, LinearLayout reasonLyt
            , boolean stockDisputeMode, String type) {
        this.mContext = context;
        // The caller's list is kept as given, so edits that put new_stock or batch_stock_list land
        // in the caller's rows.
        this.productslist = list;
        inflater = LayoutInflater.from(mContext);
        this.editmode = editmode;
        // Read once here, so a module installed or removed later only affects an adapter built
        // afterwards.
        this.feature_edit_stock = ModulesConfig.IsInstalled("feature_edit_stock",context);
        this.reasonLyt = reasonLyt;
        this.stockDisputeMode = stockDisputeMode;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemview = inflater.inflate(R.layout.picklist_listitem, parent, false);
        return new PickListItem(itemview);
    }
    /**
     * Holds the views of one picklist item, plus the watcher currently on its quantity field and
     * the batch label text the layout started with.
     */
    private class PickListItem extends RecyclerView.ViewHolder {
        ImageView indicator;
        TextView product;
        TextView old_stock;
        EditText new_stock;
        TextView updated_time;
        ImageView decrease;
        ImageView increase;
        LinearLayout edit_layout;
        TextView addBatchDetails;
        TextView text_current_stock;
        /**
         * The TextWatcher last attached to new_stock, kept so the next bind can detach it before
         * the view is reused for another row.
         */
        TextWatcher watcher;
        CharSequence batchDetailsLabel;

        public PickListItem(View itemView) {
            super(itemView);
            indicator = (ImageView) itemView.findViewById(R.id.picklistitem_idicator);
            updated_time = (TextView) itemView.findViewById(R.id.picklistitem_update_time);
            new_stock = (EditText) itemView.findViewById(R.id.picklistitem_quantity);
            old_stock = (TextView) itemView.findViewById(R.id.picklistitem_current_stock);
            product = (TextView) itemView.findViewById(R.id.picklistitem_product);
            increase = (ImageView) itemView.findViewById(R.id.picklistitem_increasequantity);
            decrease = (ImageView) itemView.findViewById(R.id.picklistitem_decreasequantity);
            edit_layout = (LinearLayout) itemView.findViewById(R.id.picklistitem_edit_layout);
            addBatchDetails = itemView.findViewById(R.id.addBatchDetails);
            text_current_stock = itemView.findViewById(R.id.text_current_stock);
            // Captured before any bind changes it, so rebinding can restore the original label
            // when a row has no readable batches.
            batchDetailsLabel = addBatchDetails.getText();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final OEDataRow item_row = productslist.get(position);
        PickListItem holderItem = (PickListItem) holder;
        // Label is "code - name". Without default_code only the name shows, and without name the
        // text "Name not set" takes its place.
        holderItem.product.setText("" + (item_row.hasField("default_code")? item_row.getString("default_code") + " - ":"") + (item_row.hasField("name")? item_row.getString("name"):"Name not set"));
        if (editmode) {
            String date_update = "";
            try {
                // OEDate.getInterval gives the time since the last stock check. A failure to read
                // it leaves the label empty rather than stopping the bind.
                if (item_row.hasField("last_stock_check"))
                    date_update = " - " + OEDate.getInterval(item_row.getLocalDateTime("last_stock_check")) + " ago ";
            } catch (Exception e) {
                e.printStackTrace();
            }
            holderItem.updated_time.setText(date_update);
            // Stored quantities are in base units and factor_inv converts them to the row's unit.
            // For example, total_quantity 60 with factor_inv 12 shows 5 followed by uom_name.
            holderItem.old_stock.setText(""+(item_row.hasField("total_quantity")?MathHelper.round(item_row.getInt("total_quantity")/ item_row.getDouble("factor_inv"), 2) : "0")+" "+item_row.getString("uom_name"));
            // The old watcher must come off before the setText below; otherwise putting this row's
            // value into the field would fire the previous row's watcher and write into that row.
            if (holderItem.watcher != null)
                holderItem.new_stock.removeTextChangedListener(holderItem.watcher);
            holderItem.new_stock.setText(""+(item_row.hasField("new_stock")?item_row.getInt("new_stock") : "0"));
            // The indicator starts blank on each bind and is only coloured once the quantity is
            // changed.
            holderItem.indicator.setImageDrawable(null);

            if(feature_edit_stock)
            {
                // The last item asks the keyboard for a Done action, ending entry on the final
                // row; every other item uses IME_NULL.
                if(position==getItemCount()-1)
                    holderItem.new_stock.setImeOptions(EditorInfo.IME_ACTION_DONE);
                else
                    holderItem.new_stock.setImeOptions(EditorInfo.IME_NULL);
                // Attached only after the bind-time setText, so it reacts to user edits and to the
                // plus and minus buttons, which change the text.
                holderItem.new_stock.addTextChangedListener(holderItem.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        Integer newqty = 0;
                        try {
                            // Empty or non-numeric text, such as after clearing the field, throws
                            // here, so the row keeps its previous new_stock and a toast appears.
                            newqty = Integer.parseInt(""+editable);
                            item_row.put("new_stock", newqty);
                            reasonLyt.setVisibility(View.VISIBLE);
                            // Available quantity in the row's unit, rounded to two places and then
                            // truncated to an int. For example, 65 base units at factor_inv 12
                            // give 5.42 and then 5.
                            Integer avail_quantity = 0;
                            if (item_row.hasField("total_quantity"))
                                avail_quantity = MathHelper.round(item_row.getInt("total_quantity") / item_row.getDouble("factor_inv"), 2).intValue();

                            // Colour shows the entry against the available quantity. With 5
                            // available, typing 7 shows green, 3 pink and 5 blue.
                            if (newqty > avail_quantity)
                                ((PickListItem) holder).indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.picklist_indicator_green));
                            else if (newqty < avail_quantity)
                                ((PickListItem) holder).indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.picklist_indicator_pink));
                            else
                                ((PickListItem) holder).indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.picklist_indicator_blue));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                holderItem.increase.setVisibility(View.VISIBLE);
                holderItem.increase.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        Integer newqty = 0;
                        try {
                            // Reads the field's current text rather than the row, so an
                            // unparseable entry ends in the toast and nothing changes.
                            newqty = Integer.valueOf(Integer.parseInt(((PickListItem)holder).new_stock.getText().toString()))+1;
                            reasonLyt.setVisibility(View.VISIBLE);
                            // A result of zero or less becomes 1. For example, text -5 gives -4
                            // and then 1.
                            newqty = newqty > 0? newqty:1;
                            // Setting the text after this also fires the watcher, which stores the
                            // same value again and recolours the indicator.
                            item_row.put("new_stock", newqty);
                            ((PickListItem)holder).new_stock.setText(""+newqty);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                holderItem.decrease.setVisibility(View.VISIBLE);
                holderItem.decrease.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        Integer newqty = 0;
                        try {
                            newqty = Integer.valueOf(Integer.parseInt(((PickListItem)holder).new_stock.getText().toString()))-1;
                            reasonLyt.setVisibility(View.VISIBLE);
                            // quantities never go below zero
                            newqty = newqty > 0? newqty:0;
                            // As with increase, the setText after this fires the watcher, which
                            // recolours the indicator against the available quantity.
                            item_row.put("new_stock", newqty);
                            ((PickListItem)holder).new_stock.setText(""+newqty);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else {
                // INVISIBLE keeps the space these controls take, unlike GONE, and the quantity
                // field is also disabled.
                holderItem.increase.setVisibility(View.INVISIBLE);
                // Clearing the listeners stops a recycled view from still acting on the row it was
                // last bound to.
                holderItem.increase.setOnClickListener(null);
                holderItem.decrease.setVisibility(View.INVISIBLE);
                holderItem.decrease.setOnClickListener(null);
                holderItem.new_stock.setEnabled(false);
                holderItem.new_stock.setVisibility(View.INVISIBLE);
                reasonLyt.setVisibility(View.GONE);
            }
        } else {
            // Outside edit mode only the loaded quantity is shown, converted by factor_inv and
            // truncated to a whole number. For example, loadin 65 at factor_inv 12 shows 5.
            holderItem.edit_layout.setVisibility(View.GONE);
            holderItem.updated_time.setText("");
            holderItem.old_stock.setText(""+(item_row.hasField("loadin")?MathHelper.round(item_row.getInt("loadin") / item_row.getDouble("factor_inv"), 2).intValue() : "0")+" "+item_row.getString("uom_name"));
        }

        // Stock dispute mode adds the current stock and a batch entry point to the item, whether
        // or not editmode is set.
        if(stockDisputeMode){
            holderItem.text_current_stock.setVisibility(View.VISIBLE);

            holderItem.text_current_stock.setText("Current : "+(item_row.hasField("total_quantity")? MathHelper.round(item_row.getInt("total_quantity") / item_row.getDouble("factor_inv"), 2) : "0")+" "+item_row.getString("uom_name")+" | ");

            holderItem.addBatchDetails.setVisibility(View.VISIBLE);
            // If batch_stock_list is missing or does not parse as an array, the label shows the
            // layout's original text.
            holderItem.addBatchDetails.setText(holderItem.batchDetailsLabel);
            if(item_row.hasField("batch_stock_list")){
                try {
                    // Only the array length is used here. Each submitted batch is one element, so
                    // two batches read "2 Batch(es)".
                    JSONArray jsonArray = new JSONArray(item_row.getString("batch_stock_list"));
                    ((PickListItem) holder).addBatchDetails.setText(jsonArray.length()+" Batch(es)");
                }catch (Exception e){}
            }

            // Exceptions from building the popup are only printed, so a failure leaves the list as
            // it was.
            holderItem.addBatchDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowBatchStockPickerPopup(mContext, item_row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else {
            holderItem.text_current_stock.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (productslist != null)
            return productslist.size();
        return 0;
    }


    /**
     * Builds and shows a batch entry popup for one product row. Only a Submit that passes the
     * stock check changes the row; Cancel or dismissing leaves it untouched.
     */
    public void ShowBatchStockPickerPopup (Context context, final OEDataRow product) throws Exception {
        if (product == null) {
            BaseFragment.ShowCustomAlertDialogInfo(context, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again", "OK");
            return;
        }

        // A one-element array lets the click listeners replace the collected JSON while the local
        // reference stays final.
        final JSONArray[] stocks = new JSONArray[1];
        stocks[0] = new JSONArray();

        // Used at Submit to find each batch's own unit factor.
        ProductUomDB uomDB = new ProductUomDB(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View popupView = inflater.inflate(R.layout.retailer_stock_batch_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView productname = popupView.findViewById(R.id.productname);
        String productName = product.getString("name");
        // Here the code goes in brackets after the name, unlike the list label.
        productname.setText(product.hasField("default_code") ? productName + " (" + product.getString("default_code") + ")" : productName);

        final TextView addMore = popupView.findViewById(R.id.add_more_txv);
        final TextView currStok = popupView.findViewById(R.id.current_stock);
        final Button subButton = popupView.findViewById(R.id.okNumButton);

        // Only the batch list and buttons stay visible. The current stock text, discard checkbox,
        // mismatch and price check sections are hidden.
        currStok.setVisibility(View.GONE);

        final CheckBox chk = popupView.findViewById(R.id.discard_chk);
        final LinearLayout mismatchLyt = popupView.findViewById(R.id.mismatch_lyt);
        chk.setChecked(true);

        LinearLayout priceCheckLyt = popupView.findViewById(R.id.pricecheck_lyt);
        priceCheckLyt.setVisibility(View.GONE);
        mismatchLyt.setVisibility(View.GONE);
        chk.setVisibility(View.GONE);


        final List<OEDataRow> stockList = new ArrayList<>();

        // Rebuilds rows from a previous submit so they can be edited. A batch missing any of the
        // six keys throws JSONException, which ends parsing but keeps the batches read before it.
        if (product.hasField("batch_stock_list")) {
            try {
                JSONArray jsonArray = new JSONArray(product.getString("batch_stock_list"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    OEDataRow stock = new OEDataRow();
                    JSONObject obj = jsonArray.getJSONObject(i);
                    stock.put("batch_date", obj.getString("batch_date"));
                    stock.put("qty", obj.getInt("qty"));
                    stock.put("uom_id", obj.getInt("uom_id"));
                    stock.put("reason", obj.getString("reason"));
                    stock.put("reason_id", obj.getInt("reason_id"));
                    stock.put("comments", obj.getString("comments"));
                    stockList.add(stock);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final RecyclerView batchesList = popupView.findViewById(R.id.batches_list);

        // Rows are later read back from this adapter through getRetailerStocks rather than from
        // stockList.
        final RetailerStockPopupAdapter retailerStockPopupAdapter = new RetailerStockPopupAdapter(stockList, context, 0, null, "p");
        batchesList.setAdapter(retailerStockPopupAdapter);
        batchesList.setHasFixedSize(true);
        batchesList.setNestedScrollingEnabled(false);
        retailerStockPopupAdapter.notifyDataSetChanged();
        batchesList.setLayoutManager(new LinearLayoutManager(context));

        this.retailerStocks = retailerStockPopupAdapter.getRetailerStocks();
        // A popup with no stored batches starts with one blank row from createNewStock, so Submit
        // always has at least one row to check.
        if (this.retailerStocks.size() == 0) {
            OEDataRow stock = createNewStock(product);
            this.retailerStocks.add(this.retailerStocks.size(), stock);
            retailerStockPopupAdapter.setData(this.retailerStocks);
        }

        addMore.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // Refreshed from the adapter first so the checks below see its current rows.
                retailerStocks = retailerStockPopupAdapter.getRetailerStocks();

                if (retailerStocks.size() > 0) {
                    // A new row is added only when the last one is complete: with
                    // strict_batch_date set its date must not be "N/A", and its qty must be above
                    // zero. A fresh row has qty 0, so pressing Add More twice in a row shows the
                    // quantity toast.
                    if (product.hasField("strict_batch_date") && product.getBoolean("strict_batch_date") && retailerStocks.get(retailerStocks.size() - 1).getString("batch_date").equalsIgnoreCase("N/A")) {
                        Toast.makeText(context, "Kindly Enter a Valid Date", Toast.LENGTH_SHORT).show();
                    } else if (retailerStocks.get(retailerStocks.size() - 1).hasField("qty") && retailerStocks.get(retailerStocks.size() - 1).getDouble("qty") > 0) {
                        OEDataRow stock = createNewStock(product);
                        retailerStocks.add(retailerStocks.size(), stock);
                        retailerStockPopupAdapter.setData(retailerStocks);
                    } else
                        Toast.makeText(context, "Please Enter a Valid Quantity", Toast.LENGTH_SHORT).show();
                } else {
                    // With no rows at all, one is added without any checks.
                    OEDataRow stock = createNewStock(product);
                    retailerStocks.add(retailerStocks.size(), stock);
                    retailerStockPopupAdapter.setData(retailerStocks);
                }
            }
        });

        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any unreadable batch returns before the comparison, so the stock check only runs
                // over every batch.
                double totalDeviation = 0;
                // Iterates the retailerStocks field, which holds the adapter's list as last
                // fetched on open or Add More.
                for (OEDataRow stk : retailerStocks) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("name", product.getString("name"));
                        object.put("batch_date", stk.getString("batch_date"));
                        object.put("qty", stk.getInt("qty"));
                        // A batch whose unit is not found in ProductUomDB falls back to the
                        // product's own factor_inv.
                        OEDataRow stkUom = uomDB.select(stk.getInt("uom_id"));
                        totalDeviation+= stk.getInt("qty") * (stkUom != null ? stkUom.getDouble("factor_inv") : product.getDouble("factor_inv"));
                        object.put("uom_id", stk.getInt("uom_id"));
                        object.put("reason_id", stk.getInt("reason_id"));
                        object.put("reason", stk.getString("reason"));
                        object.put("comments", stk.getString("comments"));
                        // Each entry carries the product's loadin when the row has one.
                        if (product.hasField("loadin"))
                            object.put("loadin", product.getInt("loadin"));

                        // Entries accumulate in stocks[0], so every exit that keeps the popup open
                        // resets it. Otherwise a second Submit would add the same batches again.
                        stocks[0].put(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A batch that cannot be read, such as one whose quantity is not a number,
                        // keeps the popup open instead of being left out of the saved list.
                        Toast.makeText(context, "Kindly Enter Valid Batch Details", Toast.LENGTH_SHORT).show();
                        stocks[0] = new JSONArray();
                        return;
                    }
                }
                // This compares the summed batch qty, each turned into base units by its own
                // unit's factor_inv, with total_quantity as stored. For example, batches of 3 and 4
                // boxes of 12 give 84, which is rejected against 60. On rejection the popup stays open.
                if(totalDeviation > product.getInt("total_quantity")){
                    Toast.makeText(context, "Deviation request cannot be greater than available stock of : "+MathHelper.round(product.getInt("total_quantity") / product.getDouble("factor_inv"), 2)+" "+product.getString("uom_name"), Toast.LENGTH_SHORT).show();
                    stocks[0] = new JSONArray();
                }else {
                    // Stored as a JSONArray on the row. The list label and the next opening of
                    // this popup parse it from getString.
                    product.put("batch_stock_list", stocks[0]);
                    // Rebinds every item so this product's batch count label updates.
                    notifyDataSetChanged();
                    popupWindow.dismiss();
                }
            }
        });

        // Clearing the main frame's foreground undoes the dimming applied when the popup opened,
        // whatever closed it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(0);
            }
        });

        Button cancelButton = popupView.findViewById(R.id.cancelNumButton);

        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                popupWindow.dismiss();
                (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Focusable so the popup's fields can take keyboard input. It is set before showing
        // because PopupWindow applies it when shown.
        popupWindow.setFocusable(true);
        (new AppScope(mContext)).main().mainframe.getForeground().setAlpha(220);
        (new AppScope(context)).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                // Runs from a post on the drawer layout, after the main thread's current work, and
                // centres the popup vertically in that layout.
                popupWindow.showAtLocation((new AppScope(context)).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Builds a blank batch row for the product, with quantity 0 in the product's unit, a default
     * batch date and a default deviation reason. If the product lookup or any read fails, the row
     * holds only the fields put before the failure.
     */
    private OEDataRow createNewStock (OEDataRow product) {
        OEDataRow stock = new OEDataRow();
        try {
            OEDataRow productRow = new ProductsDB(mContext).select(product.getM2ORecord("product_id").getID());
            // Only a positive expiry_days is used. A missing, zero or negative value gives 0,
            // which is what is passed to OEDate.getDateBefore.
            int expDays = productRow.hasField("expiry_days") && productRow.getInt("expiry_days") > 0 ? productRow.getInt("expiry_days") : 0;

            stock.put("retailer_id", 0);
            stock.put("product_id", product.getM2ORecord("product_id").getID());
            stock.put("qty", 0);
            if(product.hasField("loadin") && product.getInt("loadin") > 0)
                stock.put("loadin", product.getInt("loadin"));
            stock.put("uom_id", product.getInt("uom_id"));
            stock.put("uom", product.getString("uom_name"));
            stock.put("batch_date", OEDate.getDateBefore(expDays));
            // The reason defaults to the first 'Stock Deviation' activity type. When none exists,
            // the row starts without reason_id or reason, and Submit reads a missing reason_id as 0.
            List<OEDataRow> deviationRows = new BeatActivityTypeDB(mContext).selectRaw("action_type IN ('Stock Deviation')");
            if(deviationRows.size()>0){
                stock.put("reason_id", deviationRows.get(0).getInt("id"));
                stock.put("reason", deviationRows.get(0).getString("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stock;

    }
}
