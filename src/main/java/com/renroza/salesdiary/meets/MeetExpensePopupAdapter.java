/*
 * Binds each expense row to a type spinner, an amount field, a reimbursible checkbox and a company
 * share field, and writes every user change back into the row at the holder's adapter position. A
 * per-holder binding flag silences the listeners while onBindViewHolder fills the views. Spinner
 * positions equal positions in expenseTypes, and indexOf maps a stored type value to one. Typed
 * amounts go through number, so text that is not a number is stored as 0.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;

import java.util.List;

/**
 * Editable lines of the meet expense popup: expense type, amount, and whether it is reimbursible
 * with the company's share. Edits are written straight into the rows, which getExpenses returns.
 */
public class MeetExpensePopupAdapter extends RecyclerView.Adapter<MeetExpensePopupAdapter.ExpenseHolder> {

    List<OEDataRow> expenses;
    Context mContext;
    /**
     * Shared by every holder's spinner adapter and by indexOf, so a spinner position is also an
     * index into this list.
     */
    List<SpinnerObject> expenseTypes;

    public MeetExpensePopupAdapter(List<OEDataRow> expenses, Context context, List<SpinnerObject> expenseTypes) {
        this.expenses = expenses;
        this.mContext = context;
        this.expenseTypes = expenseTypes;
    }

    @NonNull
    @Override
    public ExpenseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_expense_popup_item, parent, false);
        return new ExpenseHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ExpenseHolder holder, int position) {
        OEDataRow row = expenses.get(position);
        holder.binding = true;
        // The row takes the type shown, so a new row saves the first type unless another is picked.
        int typeIndex = indexOf(expenseTypes, row.getString("type"));
        holder.typeSpinner.setSelection(typeIndex);
        // With no types, typeIndex is 0 and get(0) would throw, so the row keeps whatever type it
        // had.
        if (expenseTypes.size() > 0) {
            row.put("type", expenseTypes.get(typeIndex).getValue());
        }
        // An amount of 0, which number stores for blank text, shows as an empty field rather than
        // a zero.
        holder.amount.setText(row.getDouble("amount") > 0 ? row.getString("amount") : "");
        holder.reimbursible.setChecked(row.hasField("reimbursible") && row.getBoolean("reimbursible"));
        holder.companyShare.setText(row.getDouble("companyShare") > 0 ? row.getString("companyShare") : "");
        // Visibility is set here as well because setChecked only calls the listener when the state
        // changes, and a recycled holder may already have the same state from another row.
        holder.companyShare.setVisibility(holder.reimbursible.isChecked() ? View.VISIBLE : View.GONE);
        holder.binding = false;
    }

    /** Position of the type named value in types, 0 when absent. */
    static int indexOf(List<SpinnerObject> types, String value) {
        // Matching ignores case, so a stored value differing only in case still selects its entry;
        // a null value matches nothing and falls back to 0.
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).getValue().equalsIgnoreCase(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Parses field text as a double; blank or non-numeric text such as "" or "12a" throws
     * NumberFormatException and gives 0, so clearing a field stores 0.
     */
    static double number(CharSequence text) {
        try {
            return Double.parseDouble(text.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return expenses.size();
    }

    /**
     * Keeps the given list itself and redraws every row; edits then go into the new list.
     */
    public void setData(List<OEDataRow> data) {
        expenses = data;
        notifyDataSetChanged();
    }

    public List<OEDataRow> getExpenses() {
        return expenses;
    }

    class ExpenseHolder extends RecyclerView.ViewHolder {
        Spinner typeSpinner;
        EditText amount, companyShare;
        CheckBox reimbursible;
        /**
         * True only during onBindViewHolder; all three listener kinds check it before writing to
         * the row.
         */
        boolean binding = false;

        ExpenseHolder(View view) {
            super(view);
            typeSpinner = view.findViewById(R.id.expenseTypeSpinner);
            amount = view.findViewById(R.id.amount);
            companyShare = view.findViewById(R.id.companyShare);
            reimbursible = view.findViewById(R.id.reimbursible);
            // Each holder gets its own ArrayAdapter over the shared type list; ArrayAdapter shows
            // each SpinnerObject by its toString.
            typeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, expenseTypes));
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The spinner position indexes expenseTypes directly, because the spinner's
                    // adapter is built over that list.
                    if (!binding && getAdapterPosition() >= 0) {
                        expenses.get(getAdapterPosition()).put("type", expenseTypes.get(position).getValue());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            amount.addTextChangedListener(new Watcher("amount"));
            companyShare.addTextChangedListener(new Watcher("companyShare"));
            reimbursible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Visibility follows the checkbox even while binding so the view always
                    // matches; only the write to the row is guarded.
                    companyShare.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (!binding && getAdapterPosition() >= 0) {
                        expenses.get(getAdapterPosition()).put("reimbursible", isChecked);
                    }
                }
            });
        }

        /**
         * One instance per numeric EditText, created once per holder, writing to the field name it
         * was given.
         */
        class Watcher implements TextWatcher {
            String field;

            Watcher(String field) {
                this.field = field;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!binding && getAdapterPosition() >= 0) {
                    // Stores the parsed number, not the text: "250.5" stores 250.5 and "" stores
                    // 0.
                    expenses.get(getAdapterPosition()).put(field, number(s));
                }
            }
        }
    }
}
