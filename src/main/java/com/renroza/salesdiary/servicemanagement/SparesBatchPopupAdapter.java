/*
 * Edits a list of spare-part rows in a popup, one editable item per OEDataRow, with quantity,
 * serial and batch fields, a type spinner and a product spinner. Field values are written back
 * into the row when a field loses focus, and spinner choices are written as soon as they are
 * selected. Each text change also records the bound position and the typed value in public
 * lastEntered fields, which other code can read before focus moves. Two constructor flags choose
 * between a Replace/Repair type spinner, a New/Replace spinner with serial and batch hidden, or no
 * type at all. Deleting an item removes it from the shared list and rebinds everything.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class SparesBatchPopupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OEDataRow> sparesList;
    private Context mContext;
    /**
     * Position of the item whose field was last typed into, set by every text watcher.
     */
    public int lastSelectedItem = 0;
    boolean requestSpare = false;
    boolean replacementSpare = false;
    /**
     * These three hold the most recent unsaved input; typing in one field blanks the others it
     * does not pair with, as described at each watcher.
     */
    public String lastEnteredSerialNo = "";
    public String lastEnteredBatchNo = "";
    public String lastEnteredQty = "";

    public SparesBatchPopupAdapter(List<OEDataRow> sparesList, Context mContext, boolean replacement, boolean request) {
        this.sparesList = sparesList;
        this.mContext = mContext;
        replacementSpare = replacement;
        requestSpare = request;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_spare_parts_listitem, parent, false);
        return new SparesItem(rootView);
    }

    public List<OEDataRow> getSparesList() {
        return sparesList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no bind runs until a list is supplied.
        if (sparesList != null)
            return sparesList.size();
        else
            return 0;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int item_position) {
        ((SparesItem) holder).delete.setVisibility(View.VISIBLE);
        // Only the last item takes focus on bind, so a newly appended item opens with its quantity
        // field focused.
        if (sparesList.size() - 1 == (item_position))
            ((SparesItem) holder).quantity.requestFocus();
        ((SparesItem) holder).qtyLyt.setVisibility(View.VISIBLE);
        ((SparesItem) holder).quantity.removeTextChangedListener(((SparesItem) holder).qtyWatcher);
        // The previous watcher was removed just above and the new one is added only after setText,
        // so filling the field during binding neither fires a stale watcher for a recycled
        // position nor records bound data as user input.
        if (sparesList.get(item_position).hasField("qty") && !sparesList.get(item_position).getString("qty").equalsIgnoreCase("")) {
            ((SparesItem) holder).quantity.setText(sparesList.get(item_position).getString("qty"));
            ((SparesItem) holder).quantity.setSelection(sparesList.get(item_position).getString("qty").length());
        } else
            ((SparesItem) holder).quantity.setText("");

        ((SparesItem) holder).quantity.addTextChangedListener(((SparesItem) holder).qtyWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing a quantity blanks both the serial and the batch entries, e.g. serial "S1"
                // then quantity "2" leaves lastEnteredQty "2" and lastEnteredSerialNo "".
                lastSelectedItem = item_position;
                lastEnteredQty = String.valueOf(((SparesItem) holder).quantity.getText());
                lastEnteredSerialNo = "";
                lastEnteredBatchNo = "";

            }
        });
        ((SparesItem) holder).quantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    // The position is the one captured at bind time; the size check skips the
                    // write when the list has since shrunk, e.g. after a delete to 2 items a blur
                    // at position 2 gives 1 >= 2, false.
                    if (sparesList.size() - 1 >= item_position)
                        sparesList.get(item_position).put("qty", ((SparesItem) holder).quantity.getText());

                }
            }
        });

        ((SparesItem) holder).serial_no.removeTextChangedListener(((SparesItem) holder).serialWatcher);
        // Same pattern as quantity: empty or missing values show blank, and the watcher is swapped
        // out around setText.
        if (sparesList.get(item_position).hasField("serial_no") && !sparesList.get(item_position).getString("serial_no").equalsIgnoreCase("")) {
            ((SparesItem) holder).serial_no.setText(sparesList.get(item_position).getString("serial_no"));
        } else
            ((SparesItem) holder).serial_no.setText("");

        ((SparesItem) holder).serial_no.addTextChangedListener(((SparesItem) holder).serialWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Serial entry clears only the batch entry and leaves the last quantity untouched.
                lastSelectedItem = item_position;
                lastEnteredSerialNo = String.valueOf(((SparesItem) holder).serial_no.getText());
                lastEnteredBatchNo = "";
            }
        });
        ((SparesItem) holder).serial_no.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    if (sparesList.size() - 1 >= item_position)
                        sparesList.get(item_position).put("serial_no", ((SparesItem) holder).serial_no.getText());
                }
            }
        });

        ((SparesItem) holder).batch_date.removeTextChangedListener(((SparesItem) holder).batchWatcher);
        if (sparesList.get(item_position).hasField("batch_no") && !sparesList.get(item_position).getString("batch_no").equalsIgnoreCase("")) {
            ((SparesItem) holder).batch_date.setText(sparesList.get(item_position).getString("batch_no"));
        } else
            ((SparesItem) holder).batch_date.setText("");
        ((SparesItem) holder).batch_date.addTextChangedListener(((SparesItem) holder).batchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Batch entry clears the serial entry, so at most one of serial and batch is
                // non-empty after any single edit.
                lastSelectedItem = item_position;
                lastEnteredBatchNo = String.valueOf(((SparesItem) holder).batch_date.getText());
                lastEnteredSerialNo = "";
            }
        });
        ((SparesItem) holder).batch_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    if (sparesList.size() - 1 >= item_position)
                        sparesList.get(item_position).put("batch_no", ((SparesItem) holder).batch_date.getText());
                }
            }
        });
        ((SparesItem) holder).delete.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Uses the holder's current adapter position rather than the bind-time index, so
                // the right row is removed even after earlier items shifted.
                sparesList.remove(holder.getAdapterPosition());
                setData(sparesList);
            }
        });

        // With both flags false the spinner offers Replace at index 0 and Repair at index 1.
        if (!replacementSpare) {
            List<SpinnerObject> list = new ArrayList<>();
            list.add(new SpinnerObject(0, "Replace"));
            list.add(new SpinnerObject(1, "Repair"));
            ((SparesItem) holder).selection_spn.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_bold, list));
            ((SparesItem) holder).selection_spn.setSelection(list.size() - 1);
            // Without a type the default index list.size() - 1 shows Repair; with one, only a
            // case-insensitive "Repair" picks index 1 and any other value picks Replace.
            if (sparesList.get(item_position).hasField("type")) {
                if (sparesList.get(item_position).getString("type").equalsIgnoreCase("Repair")) {
                    ((SparesItem) holder).selection_spn.setSelection(1);
                } else {
                    ((SparesItem) holder).selection_spn.setSelection(0);
                }
            }
            ((SparesItem) holder).selection_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int adapterPosition = holder.getAdapterPosition();
                    // Stores the selected entry's value string under type, at the holder's current
                    // position.
                    sparesList.get(adapterPosition).put("type", ((SpinnerObject) ((SparesItem) holder).selection_spn.getSelectedItem()).getValue());

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // Request mode hides serial and batch, relabels the spinner, and defaults to Replace
            // at index 1; a stored type other than "Replace" selects New.
            if (requestSpare) {
                ((SparesItem) holder).serial_no_lyt.setVisibility(View.GONE);
                ((SparesItem) holder).batch_lyt.setVisibility(View.GONE);
                List<SpinnerObject> list = new ArrayList<>();
                list.add(new SpinnerObject(0, "New"));
                list.add(new SpinnerObject(1, "Replace"));
                ((SparesItem) holder).replaceLabel.setText("New / Replace");
                ((SparesItem) holder).selection_spn.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_bold, list));
                ((SparesItem) holder).selection_spn.setSelection(list.size() - 1);
                // Matching is case-insensitive, so a stored "replace" also selects index 1.
                if (sparesList.get(item_position).hasField("type")) {
                    if (sparesList.get(item_position).getString("type").equalsIgnoreCase("Replace")) {
                        ((SparesItem) holder).selection_spn.setSelection(1);
                    } else {
                        ((SparesItem) holder).selection_spn.setSelection(0);
                    }
                }
                ((SparesItem) holder).selection_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        int adapterPosition = holder.getAdapterPosition();
                        sparesList.get(adapterPosition).put("type", ((SpinnerObject) ((SparesItem) holder).selection_spn.getSelectedItem()).getValue());

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                ((SparesItem) holder).typeLyt.setVisibility(View.GONE);
            }

        }

        try {
            String[] args = new String[0];
            int product_id = 0;
            // A stored product id wins; otherwise the first active service product from the
            // database is the default.
            if (sparesList.get(item_position).hasField("product_id")) {
                product_id = sparesList.get(item_position).getInt("product_id");
            } else {

                // If no product is active and a service, product_id stays 0 and the default
                // selection below stands.
                List<OEDataRow> product_rows = new ProductsDB(mContext).selectRaw("active = 'true' and service = 'true'");
                if (product_rows.size() > 0)
                    product_id = product_rows.get(0).getInt("id");
            }
            // The filter has no placeholders, so the argument array is empty.
            List<SpinnerObject> product_list = new ProductsDB(mContext).SelectSpinnerData("id", "name", "active = 'true' and service = 'true' ", args, null);
            ((SparesItem) holder).product_spn.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_bold, product_list));
            ((SparesItem) holder).product_spn.setSelection(product_list.size() - 1);
            // Starts from the last entry, then any entry whose id equals product_id replaces it;
            // with several matches the last one wins, and with none the last entry stays selected.
            for (SpinnerObject obj : product_list) {
                if (product_id == Integer.parseInt(obj.getId().toString())) {
                    ((SparesItem) holder).product_spn.setSelection(product_list.indexOf(obj));
                }
            }
        } catch (Exception e) {
            // A database or id-parsing failure is only printed, leaving the spinner as far as it
            // got; the selection listener below is still attached.
            e.printStackTrace();
        }
        ((SparesItem) holder).product_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected entry's id is parsed to an int and stored with its display value as
                // product_name, both at the holder's current position.
                sparesList.get(holder.getAdapterPosition()).put("product_id", Integer.parseInt(((SpinnerObject) ((SparesItem) holder).product_spn.getSelectedItem()).getId().toString()));
                sparesList.get(holder.getAdapterPosition()).put("product_name", ((SpinnerObject) ((SparesItem) holder).product_spn.getSelectedItem()).getValue());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    public class SparesItem extends RecyclerView.ViewHolder {
        EditText batch_date, serial_no, quantity;
        ModifiedSearchableSpinner product_spn, selection_spn;
        ImageView delete;
        LinearLayout qtyLyt, typeLyt, serial_no_lyt, batch_lyt;
        TextView replaceLabel;
        /**
         * The watchers are kept per holder so each bind can remove the one it added last time
         * before adding a new one.
         */
        TextWatcher qtyWatcher, serialWatcher, batchWatcher;

        SparesItem(View view) {
            super(view);
            quantity = (EditText) view.findViewById(R.id.quantity);
            product_spn = (ModifiedSearchableSpinner) view.findViewById(R.id.product_spn);
            selection_spn = (ModifiedSearchableSpinner) view.findViewById(R.id.selection_spn);
            batch_date = (EditText) view.findViewById(R.id.batch_date);
            serial_no = (EditText) view.findViewById(R.id.serial_no);
            delete = (ImageView) view.findViewById(R.id.delete);
            qtyLyt = (LinearLayout) itemView.findViewById(R.id.qtyLyt);
            typeLyt = (LinearLayout) itemView.findViewById(R.id.typeLyt);
            serial_no_lyt = (LinearLayout) itemView.findViewById(R.id.serial_no_lyt);
            batch_lyt = (LinearLayout) itemView.findViewById(R.id.batch_lyt);
            replaceLabel = (TextView) itemView.findViewById(R.id.replaceLabel);

        }

    }

    /**
     * Replaces the list reference and redraws all rows; the delete handler passes the same list
     * back to force a full rebind.
     */
    public void setData(List<OEDataRow> list) {
        sparesList = list;
        notifyDataSetChanged();
    }
}
