/*
 * Shows an editable list of service line items, each one either a replacement or a repair, and
 * writes every edit straight back into the shared list of OEDataRow objects. Text watchers, a
 * warranty checkbox, focus listeners and a Replace/Repair spinner all write into the row shown by
 * a holder. The public last* fields record only the field edited most recently. For repair rows, a
 * full-screen popup edits the spare parts. When it is confirmed, the parts are saved as a JSON
 * array under spares_json, and the whole list is refreshed through setData, which also runs after
 * a row is deleted.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row's values live in its OEDataRow under the keys batch_no, serial_no, qty, warranty, type,
 * replace_batch_no, replace_serial_no and spares_json, which are the keys read and written below.
 */
public class ReplaceRepairPopupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * This holds the caller's list object itself, not a copy, so edits and deletions made here
     * change the caller's list too.
     */
    private List<OEDataRow> replaceReturnList;
    /**
     * Together with the five strings below, this records only the most recent edit: each watcher
     * sets its own field, sets lastSelectedItem to the row being edited and blanks the other four
     * strings. For example, typing "7" into a qty box leaves only lastEnteredQty as "7".
     */
    public int lastSelectedItem = 0;
    public String lastEnteredSerialNo = "";
    public String lastSelectedBatchNo = "";
    public String lastSelectedReplaceBatchNo = "";
    public String lastEnteredReplaceSerialNo = "";
    public String lastEnteredQty = "";

    public ReplaceRepairPopupAdapter(List<OEDataRow> replaceReturnList, Context mContext) {
        this.replaceReturnList = replaceReturnList;
        this.mContext = mContext;
    }

    /**
     * The item is inflated with attachToRoot false, because RecyclerView adds the view to itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = null;
        view = LayoutInflater.from(mContext)
                .inflate(R.layout.replace_repair_service_listitem, viewGroup, false);
        return new ReplaceRepairItem(view);
    }

    /**
     * The returned list is the live one, so it includes every edit made through the row fields.
     */
    public List<OEDataRow> getReplaceReturnList() {
        return replaceReturnList;
    }

    /**
     * A null list is shown as an empty list rather than failing.
     */
    @Override
    public int getItemCount() {
        if (this.replaceReturnList != null) {
            return this.replaceReturnList.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The whole bind runs inside one try block, so an exception stops binding at that step and
        // leaves the rest of this holder as it was before.
        try {
            ((ReplaceRepairItem) holder).delete.setVisibility(View.VISIBLE);
            // Only the last row asks for focus, so a row that has just been added at the end gets
            // the cursor in its quantity box.
            if (replaceReturnList.size() - 1 == position) {
                ((ReplaceRepairItem) holder).qty.requestFocus();
            }
            // On a recycled holder, the watcher left from its previous bind is still attached at
            // this point. The setText calls below therefore also run that watcher's
            // afterTextChanged before it is replaced further down.
            if (replaceReturnList.get(holder.getAdapterPosition()).hasField("batch_no") && !replaceReturnList.get(holder.getAdapterPosition()).getString("batch_no").equalsIgnoreCase("")) {
                ((ReplaceRepairItem) holder).batch_no.setText(replaceReturnList.get(holder.getAdapterPosition()).getString("batch_no"));
                ((ReplaceRepairItem) holder).batch_no.setSelection(((ReplaceRepairItem) holder).batch_no.getText().toString().trim().length());
            } else {
                ((ReplaceRepairItem) holder).batch_no.setText("");
            }
            // The new_serial_no box shows the row's serial_no key, the same key that the serial_no
            // box further down shows.
            if (replaceReturnList.get(holder.getAdapterPosition()).hasField("serial_no") && !replaceReturnList.get(holder.getAdapterPosition()).getString("serial_no").equalsIgnoreCase("")) {
                ((ReplaceRepairItem) holder).new_serial_no.setText(replaceReturnList.get(holder.getAdapterPosition()).getString("serial_no"));
                ((ReplaceRepairItem) holder).new_serial_no.setSelection(((ReplaceRepairItem) holder).new_serial_no.getText().toString().trim().length());
            } else {
                ((ReplaceRepairItem) holder).new_serial_no.setText("");
            }
            if (replaceReturnList.get(holder.getAdapterPosition()).hasField("qty") && !replaceReturnList.get(holder.getAdapterPosition()).getString("qty").equalsIgnoreCase("")) {
                ((ReplaceRepairItem) holder).qty.setText(replaceReturnList.get(holder.getAdapterPosition()).getString("qty"));
                ((ReplaceRepairItem) holder).qty.setSelection(((ReplaceRepairItem) holder).qty.getText().toString().trim().length());
            } else {
                ((ReplaceRepairItem) holder).qty.setText("");
            }
            // A missing warranty key counts as unchecked.
            if (replaceReturnList.get(holder.getAdapterPosition()).hasField("warranty") && replaceReturnList.get(holder.getAdapterPosition()).getBoolean("warranty")) {
                ((ReplaceRepairItem) holder).warranty.setChecked(true);
            } else {
                ((ReplaceRepairItem) holder).warranty.setChecked(false);
            }

            ((ReplaceRepairItem) holder).warranty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // holder is the same object across rebinds, so this listener writes to
                    // whatever row the holder currently shows, not to the position it was first
                    // bound at.
                    replaceReturnList.get(holder.getAdapterPosition()).put("warranty", b);
                }
            });

            ((ReplaceRepairItem) holder).selectSpares.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // The popup gets the row and its current adapter position, and it later writes
                    // spares_json back at that position.
                    ShowSparePartsPickerPopup(mContext,replaceReturnList.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                }
            });
            // setTextWatcher replaces any watcher left on this field by an earlier bind, so each
            // edit is saved only once.
            setTextWatcher(((ReplaceRepairItem) holder).batch_no, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    lastSelectedItem = holder.getAdapterPosition();
                    lastSelectedBatchNo = String.valueOf(((ReplaceRepairItem) holder).batch_no.getText());
                    lastEnteredSerialNo = "";
                    lastEnteredQty = "";
                    lastSelectedReplaceBatchNo = "";
                    lastEnteredReplaceSerialNo = "";
                    // This skips the write when the holder's position is past the end of the list,
                    // for example while a deletion is still being applied.
                    if (replaceReturnList.size() - 1 >= holder.getAdapterPosition()) {
                        replaceReturnList.get(holder.getAdapterPosition()).put("batch_no", lastSelectedBatchNo);
                    }
                }
            });
            // Edits to this box are saved under serial_no, so after a rebind they also appear in
            // the serial_no box.
            setTextWatcher(((ReplaceRepairItem) holder).new_serial_no, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    lastSelectedItem = holder.getAdapterPosition();
                    lastEnteredSerialNo = String.valueOf(((ReplaceRepairItem) holder).new_serial_no.getText());
                    lastSelectedBatchNo = "";
                    lastEnteredQty = "";
                    lastSelectedReplaceBatchNo = "";
                    lastEnteredReplaceSerialNo = "";
                    if (replaceReturnList.size() - 1 >= holder.getAdapterPosition()) {
                        replaceReturnList.get(holder.getAdapterPosition()).put("serial_no", lastEnteredSerialNo);
                    }

                }
            });
            setTextWatcher(((ReplaceRepairItem) holder).qty, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    lastSelectedItem = holder.getAdapterPosition();
                    lastEnteredQty = String.valueOf(((ReplaceRepairItem) holder).qty.getText());
                    lastSelectedBatchNo = "";
                    lastEnteredSerialNo = "";
                    lastSelectedReplaceBatchNo = "";
                    lastEnteredReplaceSerialNo = "";
                    if (replaceReturnList.size() - 1 >= holder.getAdapterPosition()) {
                        replaceReturnList.get(holder.getAdapterPosition()).put("qty", lastEnteredQty);
                    }
                }
            });
            // This fills the serial_no box from the same key as new_serial_no; no watcher is
            // attached to it here.
            if (replaceReturnList.get(holder.getAdapterPosition()).hasField("serial_no") && !replaceReturnList.get(holder.getAdapterPosition()).getString("serial_no").equalsIgnoreCase("")) {
                ((ReplaceRepairItem) holder).serial_no.setText(replaceReturnList.get(holder.getAdapterPosition()).getString("serial_no"));
            } else {
                ((ReplaceRepairItem) holder).serial_no.setText("");
            }
            if (replaceReturnList.get(holder.getAdapterPosition()).hasField("replace_batch_no") && !replaceReturnList.get(holder.getAdapterPosition()).getString("replace_batch_no").equalsIgnoreCase("")) {
                ((ReplaceRepairItem) holder).replace_batch_no.setText(replaceReturnList.get(holder.getAdapterPosition()).getString("replace_batch_no"));
                ((ReplaceRepairItem) holder).replace_batch_no.setSelection(((ReplaceRepairItem) holder).replace_batch_no.getText().toString().trim().length());
            } else {
                ((ReplaceRepairItem) holder).replace_batch_no.setText("");
            }
            // Unlike batch_no and qty, this watcher only records the text in the last* fields. The
            // row is updated by the focus listener below.
            setTextWatcher(((ReplaceRepairItem) holder).replace_batch_no, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    lastSelectedItem = holder.getAdapterPosition();
                    lastSelectedReplaceBatchNo = String.valueOf(((ReplaceRepairItem) holder).replace_batch_no.getText());
                    lastEnteredSerialNo = "";
                    lastEnteredQty = "";
                    lastSelectedBatchNo = "";
                    lastEnteredReplaceSerialNo = "";
                }
            });
            ((ReplaceRepairItem) holder).replace_batch_no.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // The value is saved only when focus leaves the field. It goes into the row at
                    // the position captured at bind time, and the stored value is the field's
                    // Editable, not a String.
                    if (!b) {
                        if (replaceReturnList.size() - 1 >= position) {
                            replaceReturnList.get(position).put("replace_batch_no", ((ReplaceRepairItem) holder).replace_batch_no.getText());
                        }
                    }
                }
            });
            // replace_serial_no follows the same pattern as replace_batch_no: the watcher records
            // the last edit and losing focus saves it.
            if (replaceReturnList.get(holder.getAdapterPosition()).hasField("replace_serial_no") && !replaceReturnList.get(holder.getAdapterPosition()).getString("replace_serial_no").equalsIgnoreCase("")) {
                ((ReplaceRepairItem) holder).replace_serial_no.setText(replaceReturnList.get(holder.getAdapterPosition()).getString("replace_serial_no"));
            } else {
                ((ReplaceRepairItem) holder).replace_serial_no.setText("");
            }
            setTextWatcher(((ReplaceRepairItem) holder).replace_serial_no, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    lastSelectedItem = holder.getAdapterPosition();
                    lastEnteredReplaceSerialNo = String.valueOf(((ReplaceRepairItem) holder).replace_serial_no.getText());
                    lastSelectedBatchNo = "";
                    lastEnteredQty = "";
                    lastEnteredSerialNo = "";
                    lastSelectedReplaceBatchNo = "";
                }
            });
            ((ReplaceRepairItem) holder).replace_serial_no.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        if (replaceReturnList.size() - 1 >= position) {
                            // Like replace_batch_no, this uses the bind-time position and stores
                            // the field's Editable.
                            replaceReturnList.get(position).put("replace_serial_no", ((ReplaceRepairItem) holder).replace_serial_no.getText());
                        }
                    }
                }
            });
            ((ReplaceRepairItem) holder).delete.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    // This removes the row at the holder's current position. setData then
                    // refreshes the whole list, so every remaining row is bound again with its new
                    // position.
                    replaceReturnList.remove(holder.getAdapterPosition());
                    setData(replaceReturnList);
                }
            });
            // The spinner always offers the same two entries, with index 0 as Replace and index 1
            // as Repair.
            List<SpinnerObject> invoice_spinner_list = new ArrayList<>();
            invoice_spinner_list.add(new SpinnerObject(0, "Replace"));
            invoice_spinner_list.add(new SpinnerObject(1, "Repair"));

            ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(
                    mContext, R.layout.spinner_item_bold, invoice_spinner_list);
            ((ReplaceRepairItem) holder).selection_spn.setAdapter(adapter);
            ((ReplaceRepairItem) holder).selection_spn.setSelection(invoice_spinner_list.size() - 1);

            // Before type is checked, the spinner is set to index 1. A row with no type key stays
            // on index 1, and neither layout's visibility is changed here.
            if (replaceReturnList.get(holder.getAdapterPosition()).hasField("type")) {
                if (replaceReturnList.get(holder.getAdapterPosition()).getString("type").equalsIgnoreCase("Repair")) {
                    ((ReplaceRepairItem) holder).selection_spn.setSelection(1);
                    ((ReplaceRepairItem) holder).sparePartsLyt.setVisibility(View.VISIBLE);
                    ((ReplaceRepairItem) holder).replaceLyt.setVisibility(View.GONE);

                    // Repair rows that have at least one saved spare get a read-only list of them
                    // built from spares_json. If there are none, the details block is hidden.
                    if (replaceReturnList.get(holder.getAdapterPosition()).hasField("spares_json") && replaceReturnList.get(holder.getAdapterPosition()).getJSONArray("spares_json").length() > 0) {
                        List<OEDataRow> list = new ArrayList<OEDataRow>();
                        for (int i = 0; i < replaceReturnList.get(holder.getAdapterPosition()).getJSONArray("spares_json").length(); i++) {
                            try {
                                JSONObject jsonObject = replaceReturnList.get(holder.getAdapterPosition()).getJSONArray("spares_json").getJSONObject(i);
                                OEDataRow row = new OEDataRow();
                                row.put("type", "");
                                row.put("product_name", jsonObject.getString("product_name"));
                                row.put("serial_no", jsonObject.optString("serial_no"));
                                row.put("batch_no", jsonObject.optString("batch_no"));
                                // A missing qty is stored as an empty string here, while the
                                // spinner handler below leaves qty unset.
                                if (jsonObject.has("qty"))
                                    row.put("qty", jsonObject.getString("qty"));
                                else
                                    row.put("qty", "");
                                list.add(row);
                            } catch (JSONException e) {
                                // A spare entry missing product_name throws
                                // here. The outer catch then ends the bind, so the spinner
                                // listener below is never attached for this row.
                                throw new RuntimeException(e);
                            }
                        }
                        // This bind-time list passes true as the last argument, while the one
                        // built in the spinner handler passes false.
                        SparePartsAdapter adapterSP = new SparePartsAdapter(mContext, list, true, true);
                        ((ReplaceRepairItem)holder).rvSpareProductList.setAdapter(adapterSP);
                        ((ReplaceRepairItem)holder).rvSpareProductList.setNestedScrollingEnabled(false);
                        adapterSP.notifyDataSetChanged();
                        // A new LinearLayoutManager is set on every bind, replacing whatever the
                        // nested list used before.
                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
                        ((ReplaceRepairItem)holder).rvSpareProductList.setLayoutManager(mLayoutManager);


                        // list.size() is always above zero at this point, because the enclosing
                        // check requires a non-empty spares_json and each entry either adds a row
                        // or throws.
                        if (list.size() > 0) {
                            ((ReplaceRepairItem) holder).sparePartsDetails.setVisibility(View.VISIBLE);
                        } else {
                            ((ReplaceRepairItem) holder).sparePartsDetails.setVisibility(View.GONE);
                        }
                    } else {
                        ((ReplaceRepairItem) holder).sparePartsDetails.setVisibility(View.GONE);
                    }

                } else {
                    ((ReplaceRepairItem) holder).selection_spn.setSelection(0);
                    ((ReplaceRepairItem) holder).sparePartsLyt.setVisibility(View.GONE);
                    ((ReplaceRepairItem) holder).replaceLyt.setVisibility(View.VISIBLE);
                }
            }
            ((ReplaceRepairItem) holder).selection_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The selected SpinnerObject's getValue() is stored under type and then
                    // compared with "Repair", the same way the bind does.
                    replaceReturnList.get(holder.getAdapterPosition()).put("type", ((SpinnerObject) ((ReplaceRepairItem) holder).selection_spn.getSelectedItem()).getValue());
                    if (replaceReturnList.get(holder.getAdapterPosition()).getString("type").equalsIgnoreCase("Repair")) {
                        ((ReplaceRepairItem) holder).selection_spn.setSelection(1);
                        ((ReplaceRepairItem) holder).sparePartsLyt.setVisibility(View.VISIBLE);
                        ((ReplaceRepairItem) holder).replaceLyt.setVisibility(View.GONE);

                        // Unlike the bind, when spares_json is missing or empty here,
                        // sparePartsDetails keeps whatever visibility it already had.
                        if (replaceReturnList.get(holder.getAdapterPosition()).hasField("spares_json") && replaceReturnList.get(holder.getAdapterPosition()).getJSONArray("spares_json").length() > 0) {
                            List<OEDataRow> list = new ArrayList<OEDataRow>();
                            for (int i1 = 0; i1 < replaceReturnList.get(holder.getAdapterPosition()).getJSONArray("spares_json").length(); i1++) {
                                try {
                                    JSONObject jsonObject = replaceReturnList.get(holder.getAdapterPosition()).getJSONArray("spares_json").getJSONObject(i1);
                                    OEDataRow row = new OEDataRow();
                                    row.put("type", "");
                                    row.put("product_name", jsonObject.getString("product_name"));
                                    row.put("serial_no", jsonObject.optString("serial_no"));
                                    row.put("batch_no", jsonObject.optString("batch_no"));
                                    // When an entry has no qty, the row gets no qty key at all.
                                    if (jsonObject.has("qty"))
                                        row.put("qty", jsonObject.getString("qty"));
                                    list.add(row);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            // The last argument is false here, while the bind-time list passes
                            // true.
                            SparePartsAdapter adapterSP = new SparePartsAdapter(mContext, list, true, false);
                            ((ReplaceRepairItem)holder).rvSpareProductList.setAdapter(adapterSP);
                            ((ReplaceRepairItem)holder).rvSpareProductList.setNestedScrollingEnabled(false);
                            adapterSP.notifyDataSetChanged();
                            LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
                            ((ReplaceRepairItem)holder).rvSpareProductList.setLayoutManager(mLayoutManager);

                            if (list.size() > 0) {
                                ((ReplaceRepairItem) holder).sparePartsDetails.setVisibility(View.VISIBLE);
                            } else {
                                ((ReplaceRepairItem) holder).sparePartsDetails.setVisibility(View.GONE);
                            }
                        }
                        // Choosing Repair clears the replacement batch and serial, both in the row
                        // (at the bind-time position) and in the boxes. Clearing the boxes runs
                        // their watchers, which blank all the last* strings.
                        replaceReturnList.get(position).put("replace_batch_no", "");
                        replaceReturnList.get(position).put("replace_serial_no", "");
                        ((ReplaceRepairItem) holder).replace_serial_no.setText("");
                        ((ReplaceRepairItem) holder).replace_batch_no.setText("");
                    } else {
                        ((ReplaceRepairItem) holder).selection_spn.setSelection(0);
                        ((ReplaceRepairItem) holder).sparePartsLyt.setVisibility(View.GONE);
                        ((ReplaceRepairItem) holder).replaceLyt.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception ex) {
            // Failures are only logged, and the holder keeps whatever state it reached before the
            // exception.
            ex.printStackTrace();
        }
    }

    /**
     * Caches the views of one list item. The lookups happen once per inflated view and are reused
     * on every rebind.
     */
    public class ReplaceRepairItem extends RecyclerView.ViewHolder {


        EditText batch_no, new_serial_no, replace_batch_no, replace_serial_no, serial_no;
        EditText qty;
        ImageView delete;
        CheckBox warranty;
        ModifiedSearchableSpinner selection_spn;
        Button selectSpares;
        LinearLayout sparePartsLyt, productListLyt,sparePartsDetails,replaceLyt;
        RecyclerView rvSpareProductList;

        ReplaceRepairItem(View itemView) {

            super(itemView);
            batch_no = (EditText) itemView.findViewById(R.id.batch_no);
            new_serial_no = (EditText) itemView.findViewById(R.id.new_serial_no);
            replace_batch_no = (EditText) itemView.findViewById(R.id.replace_batch_no);
            replace_serial_no = (EditText) itemView.findViewById(R.id.replace_serial_no);
            serial_no = (EditText) itemView.findViewById(R.id.serial_no);
            selection_spn = (ModifiedSearchableSpinner) itemView.findViewById(R.id.selection_spn);
            qty = (EditText) itemView.findViewById(R.id.qty);
            delete = itemView.findViewById(R.id.delete);
            warranty = (CheckBox) itemView.findViewById(R.id.warranty);
            selectSpares = (Button) itemView.findViewById(R.id.selectSpares);
            sparePartsLyt = itemView.findViewById(R.id.sparePartsLyt);
            sparePartsDetails = itemView.findViewById(R.id.sparePartsDetails);
            rvSpareProductList = (RecyclerView) itemView.findViewById(R.id.rvSpareProductList);
            replaceLyt = itemView.findViewById(R.id.replaceLyt);
            productListLyt = itemView.findViewById(R.id.productListLyt);
        }
    }

    /**
     * This swaps in the given list and redraws every row. The delete button and the popup's OK
     * button both call it with the same list object.
     */
    public void setData(List<OEDataRow> replaceReturnList) {
        this.replaceReturnList = replaceReturnList;
        notifyDataSetChanged();
    }

    // Keeps a single watcher per field on a recycled holder.
    private void setTextWatcher(EditText field, TextWatcher watcher) {
        // The field's view tag holds the watcher added last time, so these EditTexts must not use
        // their tag for anything else.
        if (field.getTag() instanceof TextWatcher) {
            field.removeTextChangedListener((TextWatcher) field.getTag());
        }
        // The new watcher is tagged before it is attached, so the next bind can find it and remove
        // it.
        field.setTag(watcher);
        field.addTextChangedListener(watcher);
    }


    /**
     * Builds and shows a full-screen popup for editing one repair row's spare parts. It works on
     * copies made from the row's spares_json, and only the OK button writes a new array back to
     * the row and to the list at position.
     */
    public void ShowSparePartsPickerPopup(Context context, OEDataRow selectedDefectiveSpareRow,int position) {
        try {
            LayoutInflater inflater = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View popupView = inflater.inflate(
                    R.layout.service_spare_parts_selection_popup, null);
            final PopupWindow popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            TextView addMoreTxv = popupView.findViewById(R.id.add_more_txv);
            List<OEDataRow> spareList = new ArrayList<>();
            // The popup starts from the row's saved spares_json array.
            JSONArray sparePartsJsonArr = selectedDefectiveSpareRow.getJSONArray("spares_json");

            if (sparePartsJsonArr != null && sparePartsJsonArr.length() > 0) {
                for (int i = 0; i < sparePartsJsonArr.length(); i++) {
                    OEDataRow orderRow = new OEDataRow();
                    JSONObject orderObj = sparePartsJsonArr.getJSONObject(i);
                    // Only keys present in the JSON object are copied, so a spare saved without
                    // batch_no gives a row with no batch_no key.
                    if (orderObj.has("product_name")) {
                        orderRow.put("product_name", orderObj.getString("product_name"));
                    }
                    if (orderObj.has("qty")) {
                        orderRow.put("qty", orderObj.getString("qty"));
                    }
                    if (orderObj.has("product_id")) {
                        orderRow.put("product_id", orderObj.getInt("product_id"));
                    }
                    if (orderObj.has("type")) {
                        orderRow.put("type", orderObj.getString("type"));
                    }
                    if (orderObj.has("serial_no")) {
                        orderRow.put("serial_no", orderObj.getString("serial_no"));
                    }
                    if (orderObj.has("batch_no")) {
                        orderRow.put("batch_no", orderObj.getString("batch_no"));
                    }
                    spareList.add(orderRow);
                }
            }

            // The popup always opens with at least one row, and an empty one is added when nothing
            // has been saved.
            if (spareList.size() == 0) {
                OEDataRow orderRow = new OEDataRow();
                spareList.add(orderRow);
            }


            RecyclerView servicelistrv = (RecyclerView) popupView.findViewById(R.id.batches_list);

            // The popup's own adapter owns spareList from here on. Both buttons read the current
            // rows back through getSparesList().
            SparesBatchPopupAdapter sparesBatchPopupAdapter = new SparesBatchPopupAdapter(spareList, context, true,false);
            servicelistrv.setAdapter(sparesBatchPopupAdapter);
            servicelistrv.setHasFixedSize(true);
            servicelistrv.setNestedScrollingEnabled(false);
            sparesBatchPopupAdapter.notifyDataSetChanged();
            servicelistrv.setLayoutManager(new LinearLayoutManager(context));

            addMoreTxv.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    // Values the popup adapter recorded for the most recent edit are copied into
                    // that row first, and only the non-empty ones are copied.
                    List<OEDataRow> innerList = sparesBatchPopupAdapter.getSparesList();
                    String qtyError = "";
                    // With an empty list, size() - 1 is -1, so any index of 0 or more skips this
                    // copy.
                    if (sparesBatchPopupAdapter.lastSelectedItem <= innerList.size() - 1) {
                        String batchIntext = sparesBatchPopupAdapter.lastEnteredBatchNo;
                        String SerialIntext = sparesBatchPopupAdapter.lastEnteredSerialNo;
                        String qtyText = sparesBatchPopupAdapter.lastEnteredQty;
                        if (!batchIntext.equalsIgnoreCase(""))
                            innerList.get(sparesBatchPopupAdapter.lastSelectedItem).put("batch_no", batchIntext);
                        if (!SerialIntext.equalsIgnoreCase(""))
                            innerList.get(sparesBatchPopupAdapter.lastSelectedItem).put("serial_no", SerialIntext);
                        if (!qtyText.equalsIgnoreCase(""))
                            innerList.get(sparesBatchPopupAdapter.lastSelectedItem).put("qty", qtyText);
                    }
                    // Only the last row is checked before another is added, so a bad row earlier
                    // in the list is not caught here.
                    if (innerList.size() > 0) {
                        OEDataRow lastrow = innerList.get(innerList.size() - 1);
                        if (!lastrow.hasField("product_id") || lastrow.getInt("product_id") <= 0) {
                            qtyError = "Please Select a Valid Product";
                        }
                        // This check runs after the product check and overwrites its message. A
                        // last row with neither product_id nor qty therefore shows the quantity
                        // message.
                        if (!lastrow.hasField("qty") || lastrow.getInt("qty") <= 0) {
                            qtyError = "Please Enter a Valid Quantity";
                        }
                        // The new empty row is appended at the end, and setData redraws the popup
                        // list.
                        if (qtyError.equalsIgnoreCase("")) {
                            OEDataRow empty = new OEDataRow();
                            innerList.add(innerList.size(), empty);
                            sparesBatchPopupAdapter.setData(innerList);
                        } else {
                            Toast.makeText(context, qtyError, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        OEDataRow empty = new OEDataRow();
                        innerList.add(innerList.size(), empty);
                        sparesBatchPopupAdapter.setData(innerList);
                    }
                }
            });
            // OK copies the pending edit into its row, checks every row, and only saves if all of
            // them pass.
            Button okBtn = (Button) popupView.findViewById(R.id.okNumButton);
            okBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        List<OEDataRow> innerList = sparesBatchPopupAdapter.getSparesList();
                        // This is the same pending-value copy as in the add-more handler. It runs
                        // first, so a value still being typed is included in the check.
                        if (sparesBatchPopupAdapter.lastSelectedItem <= innerList.size() - 1) {
                            String batchIntext = sparesBatchPopupAdapter.lastEnteredBatchNo;
                            String SerialIntext = sparesBatchPopupAdapter.lastEnteredSerialNo;
                            String qtyText = sparesBatchPopupAdapter.lastEnteredQty;
                            if (!batchIntext.equalsIgnoreCase(""))
                                innerList.get(sparesBatchPopupAdapter.lastSelectedItem).put("batch_no", batchIntext);
                            if (!SerialIntext.equalsIgnoreCase(""))
                                innerList.get(sparesBatchPopupAdapter.lastSelectedItem).put("serial_no", SerialIntext);
                            if (!qtyText.equalsIgnoreCase(""))
                                innerList.get(sparesBatchPopupAdapter.lastSelectedItem).put("qty", qtyText);
                        }
                        String qtyError = "";
                        JSONArray sparesJARR = new JSONArray();
                        if (innerList.size() > 0) {
                            for (OEDataRow orowval : innerList) {
                                // The loop stops at the first bad row, and the product check comes
                                // first. A row with neither product_id nor qty therefore shows the
                                // product message here, unlike in the add-more handler.
                                if (!orowval.hasField("product_id") || orowval.getInt("product_id") <= 0) {
                                    qtyError = "Please Select a Valid Product";
                                    break;
                                }
                                if (!orowval.hasField("qty") || orowval.getInt("qty") <= 0) {
                                    qtyError = "Please Enter a Valid Quantity";
                                    break;
                                }
                                // Each saved spare gets the six keys product_id, product_name,
                                // type, batch_no, serial_no and qty.
                                JSONObject orderRowObj = new JSONObject();
                                orderRowObj.put("product_id", orowval.getInt("product_id"));
                                orderRowObj.put("product_name", orowval.getString("product_name"));
                                orderRowObj.put("type", orowval.getString("type"));
                                orderRowObj.put("batch_no", orowval.getString("batch_no"));
                                orderRowObj.put("serial_no", orowval.getString("serial_no"));
                                orderRowObj.put("qty", orowval.getString("qty"));
                                sparesJARR.put(orderRowObj);
                            }
                        }
                        if (!qtyError.equalsIgnoreCase("")) {
                            Toast.makeText(context, qtyError, Toast.LENGTH_SHORT).show();
                            // Returning here skips the dismiss below, so the popup stays open for
                            // the user to correct the entry.
                            return;
                        }
                        // The array is stored both on the row passed in and on the list entry at
                        // position. The list is then redrawn so the repair row shows the new
                        // parts.
                        selectedDefectiveSpareRow.put("spares_json", sparesJARR);
                        replaceReturnList.get(position).put("spares_json", sparesJARR);
                        setData(replaceReturnList);
                        sparesBatchPopupAdapter.setData(innerList);

                    } catch (Exception e) {
                        // After a failure the message is shown and the code falls through to the
                        // dismiss below, so the popup closes without saving.
                        e.printStackTrace();
                        Toast.makeText(context, "Error while adding spare parts to service, contact admin", Toast.LENGTH_LONG).show();
                    }
                    popupWindow.dismiss();
                }
            });
            // Dismissing runs no extra work.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                }
            });
            // Cancel closes the popup and leaves the row's spares_json unchanged.
            Button cancBtn = (Button) popupView.findViewById(R.id.cancelNumButton);
            cancBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    popupWindow.dismiss();
                }
            });

            // The popup must be focusable so that the EditTexts inside it can receive keyboard
            // input.
            popupWindow.setFocusable(true);
            // Setting the main frame's foreground alpha to 220 dims the screen behind the popup.
            new AppScope(context).main().mainframe.getForeground().setAlpha(220);
            // Showing the popup is posted to the drawer layout's message queue, so it appears
            // after the current click handling finishes, centred vertically on that layout.
            new AppScope(context).main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    popupWindow.showAtLocation(
                            new AppScope(context).main().mDrawerLayout,
                            Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
