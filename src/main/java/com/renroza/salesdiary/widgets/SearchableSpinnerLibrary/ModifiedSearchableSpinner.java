/*
 * performClick replaces the spinner's own dropdown with a dialog built afresh on each click. It
 * copies the text of every adapter item into a dialog list, and a parallel list of positions maps
 * each visible row back to its position in the spinner's adapter. One filter routine rebuilds both
 * lists together on every edit, so their indexes stay in step. A pick selects the original
 * position and then calls the listener saved here.
 */
package com.renroza.salesdiary.widgets.SearchableSpinnerLibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner whose choices open in a dialog with a search box: typing keeps only the items whose
 * text contains the query, ignoring case, and picking one selects it in the spinner.
 */
public class ModifiedSearchableSpinner extends AppCompatSpinner {

    /**
     * Kept here rather than handed to the superclass.
     */
    private OnItemClickListener itemClickListener;

    public ModifiedSearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A plain Spinner refuses item click listeners; this one calls it with each item picked in
     * the dialog, after selecting it.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public boolean performClick() {
        final SpinnerAdapter adapter = getAdapter();
        // Without an adapter, or while disabled, the normal spinner behaviour runs.
        if (adapter == null || !isEnabled()) {
            return super.performClick();
        }
        // shown.get(k) is the adapter position of dialog row k. For example, items "Apple",
        // "Banana" and "Grape" with the query "ap" give the rows Apple and Grape, and shown [0,
        // 2].
        final List<Integer> shown = new ArrayList<Integer>();
        final ArrayAdapter<String> items = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        final EditText search = new EditText(getContext());
        search.setHint("Search");
        final Runnable filter = new Runnable() {
            @Override
            public void run() {
                // An empty query is contained in every text, so an empty box lists all items.
                String query = search.getText().toString().toLowerCase();
                shown.clear();
                items.clear();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Each item's toString is used; a null item shows as "null".
                    String text = String.valueOf(adapter.getItem(i));
                    if (text.toLowerCase().contains(query)) {
                        shown.add(i);
                        items.add(text);
                    }
                }
            }
        };
        // Runs once before the dialog opens, so the list starts full.
        filter.run();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                filter.run();
            }
        });
        new AlertDialog.Builder(getContext())
                .setCustomTitle(search)
                .setAdapter(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the tapped row back to the adapter: with shown [0, 2], row 1
                        // selects position 2.
                        int position = shown.get(which);
                        setSelection(position);
                        if (itemClickListener != null) {
                            // The id comes from the spinner's adapter at the original position,
                            // not from the dialog's list.
                            itemClickListener.onItemClick(ModifiedSearchableSpinner.this, getSelectedView(), position, adapter.getItemId(position));
                        }
                    }
                })
                .setNegativeButton("Close", null)
                .show();
        // Reports the click as handled, whatever the user then does in the dialog.
        return true;
    }
}
