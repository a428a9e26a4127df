/*
 * Binds each product row of a stock list to an editable list item showing the product label, time
 * since the last stock check, current stock converted by the row's factor_inv with its unit name,
 * and an editable new-stock count. Edits typed into the field, or made with the increase and
 * decrease buttons, are written straight back into the shared row under "new_stock", so the list
 * given to the adapter is where a caller reads the entered counts. An indicator image compares the
 * typed count with the current stock in display units: green when higher, pink when lower, blue
 * when equal.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

class QuickStockUpdateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final LayoutInflater inflater;
  private final Context mContext;
  /**
   * Rows are held by reference as passed in, so the "new_stock" values written here land in the
   * caller's own row objects.
   */
  private final List<OEDataRow> productslist;


  public QuickStockUpdateAdapter(Context context, List<OEDataRow> productslist) {
    mContext = context;
    this.productslist = productslist;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = inflater.inflate(R.layout.picklist_listitem, parent, false);
    return new QuickStockUpdateItem(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewholder, final int position) {
    OEDataRow data = productslist.get(position);
    QuickStockUpdateItem holder = (QuickStockUpdateItem) viewholder;

    // Label is "code - name", e.g. default_code "A1" and name "Soap" give "A1 - Soap"; a missing
    // code drops the prefix and a missing name shows "Name not set".
    String str = (data.hasField("default_code") ? data.getString("default_code") + " - " : "")
        + (data.hasField("name") ? data.getString("name") : "Name not set");
    holder.product.setText(str);
    String lastChecked = "";
    // A failure reading or formatting last_stock_check is only logged, leaving the time label
    // empty instead of failing the whole bind.
    try {
      if (data.hasField("last_stock_check")) {
        lastChecked = " - " + OEDate.getInterval(data.getLocalDateTime("last_stock_check")) + " ago ";
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    holder.updated_time.setText(lastChecked);
    // Current stock is total_quantity in base units divided by factor_inv and rounded to two
    // places, e.g. 24 with factor_inv 12 gives 2, followed by the unit name; rows without
    // total_quantity show 0.
    holder.old_stock.setText("" + (data.hasField("total_quantity") ? MathHelper.round(data.getInt("total_quantity") / data.getDouble("factor_inv"), 2) : "0") + " " + data.getString("uom_name"));
    // a recycled view still carries the watcher of the row it showed before
    if (holder.watcher != null) {
      holder.new_stock.removeTextChangedListener(holder.watcher);
    }
    // The text is set only after the previous watcher is detached, so filling in this row's value
    // cannot write into the row the view showed before or recolour its indicator.
    holder.new_stock.setText("" + (data.hasField("new_stock") ? data.getInt("new_stock") : "0"));
    // The indicator is reset to the layout's original drawable, because a recycled view may still
    // carry another row's colour; it changes again only when the field is edited.
    holder.indicator.setImageDrawable(holder.defaultIndicator);
    // Only the last row gets the Done keyboard action; other rows restore the field's original
    // action, which matters when a recycled view was the last row before.
    if (position == getItemCount() - 1) {
      holder.new_stock.setImeOptions(EditorInfo.IME_ACTION_DONE);
    } else {
      holder.new_stock.setImeOptions(holder.defaultImeOptions);
    }
    holder.watcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        try {
          // Empty or non-integer text throws here and the catch shows a toast, so clearing the
          // field leaves the row's previous new_stock in place.
          Integer quantity = Integer.parseInt(editable.toString());
          productslist.get(position).put("new_stock", quantity);
          Integer old_qty = 0;
          if (productslist.get(position).hasField("total_quantity")) {
             // old_qty is derived like the current-stock label and then truncated for the
             // comparison, e.g. 25 / 12 rounds to 2.08 and compares as 2.
             old_qty = MathHelper.round(productslist.get(position).getInt("total_quantity") / productslist.get(position).getDouble("factor_inv"), 2).intValue();
          }

          if (quantity > old_qty) {
            holder.indicator.setImageDrawable(
                mContext.getResources().getDrawable(R.drawable.picklist_indicator_green));
          } else if (quantity < old_qty) {
            holder.indicator.setImageDrawable(
                mContext.getResources().getDrawable(R.drawable.picklist_indicator_pink));
          } else {
            holder.indicator.setImageDrawable(
                mContext.getResources().getDrawable(R.drawable.picklist_indicator_blue));
          }

        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
        }
      }
    };
    holder.new_stock.addTextChangedListener(holder.watcher);
    holder.increase.setVisibility(View.VISIBLE);
    holder.increase.setOnClickListener(new SingleClickListener() {
      @Override
      public void onClicked(View v) {
        try {
          // Adds one and clamps the result to at least 1; after the row is updated, setText fires
          // the watcher, which stores the same value again and refreshes the indicator.
          int sno = Integer.parseInt(holder.new_stock.getText().toString());
          sno += 1;
          if (sno <= 0) {
            sno = 1;
          }
          productslist.get(position).put("new_stock", sno);
          holder.new_stock.setText("" + sno);
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
        }
      }
    });

    holder.decrease.setVisibility(View.VISIBLE);
    holder.decrease.setOnClickListener(new SingleClickListener() {
      @Override
      public void onClicked(View v) {
        try {
          // Subtracts one but never goes below 0; the watcher again stores the value and recolours
          // the indicator through setText.
          int sno = Integer.parseInt(holder.new_stock.getText().toString());
          sno -= 1;
          if (sno < 0) {
            sno = 0;
          }
          productslist.get(position).put("new_stock", sno);
          holder.new_stock.setText("" + sno);
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    // A null list counts as empty instead of throwing.
    return productslist != null ? productslist.size() : 0;
  }

  /**
   * Holds one item's views plus the watcher currently attached to its quantity field, which the
   * bind step must detach before the holder is reused.
   */
  private class QuickStockUpdateItem extends RecyclerView.ViewHolder {
    ImageView indicator;
    EditText new_stock;
    TextView updated_time, old_stock, product;
    ImageView increase, decrease;
    LinearLayout edit_layout;
    TextWatcher watcher;
    Drawable defaultIndicator;
    int defaultImeOptions;

    public QuickStockUpdateItem(View itemView) {
      super(itemView);
      indicator = (ImageView) itemView.findViewById(R.id.picklistitem_idicator);
      updated_time = (TextView) itemView.findViewById(R.id.picklistitem_update_time);
      new_stock = (EditText) itemView.findViewById(R.id.picklistitem_quantity);
      old_stock = (TextView) itemView.findViewById(R.id.picklistitem_current_stock);
      product = (TextView) itemView.findViewById(R.id.picklistitem_product);
      increase = (ImageView) itemView.findViewById(R.id.picklistitem_increasequantity);
      decrease = (ImageView) itemView.findViewById(R.id.picklistitem_decreasequantity);
      edit_layout = (LinearLayout) itemView.findViewById(R.id.picklistitem_edit_layout);
      // Captured once at creation, before any bind, so these are the layout's own values that
      // onBindViewHolder restores on each bind.
      defaultIndicator = indicator.getDrawable();
      defaultImeOptions = new_stock.getImeOptions();
    }
  }
}
