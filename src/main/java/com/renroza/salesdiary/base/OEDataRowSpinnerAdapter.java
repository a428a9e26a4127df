/*
 * Fills spinner items from OEDataRow records. The closed view and the dropdown entries both go
 * through rowview. New rows are inflated from custom_spinner_listitem, and their two TextViews are
 * cached in a holder stored as the view's tag.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * A custom adapter for populating spinner rows with details
 * It uses <code>OEDataRow</code> fields <strong>title</strong> and
 * <strong>details</strong>
 */
public class OEDataRowSpinnerAdapter extends ArrayAdapter<OEDataRow> {

    /**
     * Set again each time a new row is inflated.
     */
    LayoutInflater flater;

    /**
     * Constructor accept the spinner list items
     *
     * @param _context  - Application context
     * @param _layoutId - layout resource id of spinner item
     * @param records   - list of records i.e. <code>List<OEDataRow></code>
     */
    public OEDataRowSpinnerAdapter(Context _context, int _layoutId, List<OEDataRow> records) {
        // getView and getDropDownView are overridden to inflate custom_spinner_listitem, so the
        // rows shown here do not come from this layout id.
        super(_context, _layoutId, records);
    }

    @Override
    public View getView(int list_position, View row_index, ViewGroup parent) {
        return rowview(row_index, list_position);
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return rowview(cnvtView, position);
    }

    private View rowview(View viewIndex, int position) {
        OEDataRow rowItem = getItem(position);
        viewHolder vholder;
        View rowview = viewIndex;
        if (rowview == null) {

            vholder = new viewHolder();
            flater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowview = flater.inflate(R.layout.custom_spinner_listitem, null, false);

            vholder.txtTitle = (TextView) rowview.findViewById(R.id.custom_spinner_title);
            vholder.txtDetails = (TextView) rowview.findViewById(R.id.custom_spinner_details);

            rowview.setTag(vholder);
        } else {
            // A reused view must carry the viewHolder tag that was set when it was inflated.
            vholder = (viewHolder) viewIndex.getTag();
        }

        // A missing field shows placeholder text, so a reused row never keeps the previous item's
        // text.
        if (rowItem.hasField("title")) {
            vholder.txtTitle.setText(rowItem.getString("title"));
        } else {
            vholder.txtTitle.setText("Title : N/A");
        }
        if (rowItem.hasField("details")) {
            vholder.txtDetails.setText(rowItem.getString("details"));
        } else {
            vholder.txtDetails.setText("Details : N/A");
        }

        return rowview;
    }

    private class viewHolder {
        TextView txtTitle;
        TextView txtDetails;
    }

}
