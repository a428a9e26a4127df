/*
 * Shows a list of asset rows as editable stock quantities and writes each edit straight back into
 * the row objects of the list passed in, so the caller reads the new values from its own list.
 * onBindViewHolder fills a reused picklist item, hides the parts it does not use, and wires three
 * inputs to the same row: a text watcher on the quantity field, and plus and minus buttons. All
 * three store an Integer under new_stock; the buttons then set the field text, which the watcher
 * parses again.
 */
package com.renroza.salesdiary.vansale;

import android.content.Context;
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

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class VanAssetOpeiningListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller, not copied here; it may be null, which getItemCount treats as empty.
     */
    List<OEDataRow> assetList;
    Context mContext;
    private final LayoutInflater inflater;

    public VanAssetOpeiningListAdapter(Context context, List<OEDataRow> list) {
        this.assetList = list;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the picklist item layout; onBindViewHolder hides its description and
        // update-time parts.
        View picklistView = this.inflater.inflate(R.layout.picklist_listitem, parent,false);
        return new AssetItem( picklistView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // position is captured by the listeners below and used to look the row up again, so they
        // write to whatever row is at that index when they fire.
        final OEDataRow row = this.assetList.get(position);
        final AssetItem viewholder = (AssetItem) holder;

        viewholder.descriptionLyt.setVisibility(View.GONE);
        // Label example: code A7 and name Cooler gives A7 - Cooler; without a code only the name
        // shows, and without a name the text is Name not set.
        viewholder.product.setText((row.hasField("code")?row.getString("code")+" - ":"")+(row.hasField("name")?row.getString("name"):"Name not set"));
        viewholder.updated_time.setVisibility(View.GONE);
        // Shows 0 when the row has no new_stock. The previous bind's watcher is removed first and
        // the new one is added only after this setText, so neither parses this text into a row.
        if (viewholder.stockWatcher != null)
            viewholder.new_stock.removeTextChangedListener(viewholder.stockWatcher);
        viewholder.new_stock.setText(""+ ((row.hasField("new_stock"))?row.getInt("new_stock"):"0" ));

        // Only the last row's keyboard offers a Done action; other rows use IME_NULL.
        if(position==(getItemCount()-1))
            viewholder.new_stock.setImeOptions(EditorInfo.IME_ACTION_DONE);
        else
            viewholder.new_stock.setImeOptions(EditorInfo.IME_NULL);

        // Any text change, typed or made by the buttons, parses the whole field and stores the
        // result. Text that does not parse, such as an empty field after deleting, shows Invalid
        // quantity and leaves the row's previous value.
        viewholder.stockWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    Integer qty = Integer.parseInt(s.toString());
                    assetList.get(position).put("new_stock",qty);
                } catch (Exception l_err) {
                    l_err.printStackTrace();
                    Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
                }
            }
        };
        viewholder.new_stock.addTextChangedListener(viewholder.stockWatcher);

        viewholder.increase.setVisibility(View.VISIBLE);
        viewholder.increase.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    // Starts from the field text rather than the row value. Example: 4 becomes 5,
                    // while -3 becomes -2 and is raised to 1, so a plus tap that parses always
                    // leaves at least 1.
                    int qty = Integer.parseInt(viewholder.new_stock.getText().toString());
                    qty++;
                    qty = qty > 0 ? qty : 1;
                    assetList.get(position).put("new_stock", qty);
                    // setText fires stockWatcher, which stores the same value again.
                    viewholder.new_stock.setText(""+qty);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
                }
            }
        });


        viewholder.decrease.setVisibility(View.VISIBLE);
        viewholder.decrease.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    // Example: 0 becomes -1 and is clamped to 0, so minus never stores a negative
                    // value; 5 becomes 4.
                    int qty = Integer.parseInt(viewholder.new_stock.getText().toString());
                    qty--;
                    qty = qty >= 0 ? qty : 0;
                    assetList.get(position).put("new_stock", qty);
                    viewholder.new_stock.setText(""+qty);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(mContext, "Invalid quantity", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (this.assetList != null) {
            return this.assetList.size();
        }
        return 0;
    }

    private class AssetItem extends RecyclerView.ViewHolder {
        ImageView indicator;
        EditText new_stock;
        ImageView increase;
        ImageView decrease;
        LinearLayout edit_layout;
        TextView addBatchDetails;
        TextView old_stock;
        TextView updated_time;
        /**
         * The watcher added by the latest bind, kept so the next bind of this recycled holder can
         * remove it before adding its own.
         */
        TextWatcher stockWatcher;

        TextView product;
        LinearLayout descriptionLyt;

        public AssetItem(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.picklistitem_idicator);

            updated_time = itemView.findViewById(R.id.picklistitem_update_time);
            new_stock = itemView.findViewById(R.id.picklistitem_quantity);
            old_stock = itemView.findViewById(R.id.picklistitem_current_stock);
            product = itemView.findViewById(R.id.picklistitem_product);
            increase = itemView.findViewById(R.id.picklistitem_increasequantity);
            decrease = itemView.findViewById(R.id.picklistitem_decreasequantity);
            edit_layout = itemView.findViewById(R.id.picklistitem_edit_layout);
            addBatchDetails = itemView.findViewById(R.id.addBatchDetails);
            descriptionLyt = itemView.findViewById(R.id.descriptionLyt);
        }
    }
}
