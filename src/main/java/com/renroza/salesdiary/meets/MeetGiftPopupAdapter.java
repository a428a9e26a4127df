/*
 * Binds a list of gift rows to editable RecyclerView lines, each with a spinner over the given
 * gift types and a quantity field. The spinner's selection listener and the quantity watcher write
 * edits straight into the row at the holder's adapter position, so the list getGifts returns is
 * the edited data. setData swaps that list and redraws. A per-holder binding flag keeps the
 * quantity watcher from writing back while onBindViewHolder fills the views.
 */
package com.renroza.salesdiary.meets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;

import java.util.List;

/**
 * Editable lines of the meet gift popup: gift type (the meet type's allowed gifts) and quantity.
 * Edits are written straight into the rows, which getGifts returns.
 */
public class MeetGiftPopupAdapter extends RecyclerView.Adapter<MeetGiftPopupAdapter.GiftHolder> {

    List<OEDataRow> gifts;
    Context mContext;
    List<SpinnerObject> giftTypes;

    public MeetGiftPopupAdapter(List<OEDataRow> gifts, Context context, List<SpinnerObject> giftTypes) {
        this.gifts = gifts;
        this.mContext = context;
        this.giftTypes = giftTypes;
    }

    @NonNull
    @Override
    public GiftHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_gift_popup_item, parent, false);
        return new GiftHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GiftHolder holder, int position) {
        OEDataRow row = gifts.get(position);
        // Raising binding first keeps the quantity watcher from writing the text set below back
        // into the row; it is lowered again once the views are filled.
        holder.binding = true;
        // The row takes the type shown, so a new row saves the first type unless another is picked.
        int typeIndex = MeetExpensePopupAdapter.indexOf(giftTypes, row.getString("type"));
        holder.typeSpinner.setSelection(typeIndex);
        // With an empty type list, get(typeIndex) would fail, so the row's type is left as it was.
        if (giftTypes.size() > 0) {
            row.put("type", giftTypes.get(typeIndex).getValue());
        }
        // A quantity of 0 or less shows an empty field rather than "0"; for example qty 3 shows
        // "3" and qty 0 shows "".
        holder.qty.setText(row.getInt("qty") > 0 ? row.getInt("qty") + "" : "");
        holder.binding = false;
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    /**
     * Replaces the list reference itself, so later edits go into the new list;
     * notifyDataSetChanged rebinds every line.
     */
    public void setData(List<OEDataRow> data) {
        gifts = data;
        notifyDataSetChanged();
    }

    public List<OEDataRow> getGifts() {
        return gifts;
    }

    class GiftHolder extends RecyclerView.ViewHolder {
        Spinner typeSpinner;
        EditText qty;
        /**
         * True only while onBindViewHolder runs; both listeners check it before writing to a row.
         */
        boolean binding = false;

        GiftHolder(View view) {
            super(view);
            typeSpinner = view.findViewById(R.id.giftTypeSpinner);
            qty = view.findViewById(R.id.qty);
            // Each holder builds its own ArrayAdapter over the shared giftTypes list, so spinner
            // position i is giftTypes.get(i), which the selection listener relies on.
            typeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, giftTypes));
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // getAdapterPosition is negative (NO_POSITION) while the holder is not tied to
                    // an item, and writes are skipped then.
                    if (!binding && getAdapterPosition() >= 0) {
                        gifts.get(getAdapterPosition()).put("type", giftTypes.get(position).getValue());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            qty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!binding && getAdapterPosition() >= 0) {
                        // The typed text is turned into a number by MeetExpensePopupAdapter.number
                        // and stored in the row as an int.
                        gifts.get(getAdapterPosition()).put("qty", (int) MeetExpensePopupAdapter.number(s));
                    }
                }
            });
        }
    }
}
