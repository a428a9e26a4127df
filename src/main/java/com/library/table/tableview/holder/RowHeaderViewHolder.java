/*
 * Shows a row header's data in one of two text views, chosen by the header's priority. Priority 0
 * uses the main view, tinted with the given color. Any other priority uses the second view.
 * Whichever view is not used is hidden, and both are set to wrap their content.
 */
package com.library.table.tableview.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrencoskun.tableview.ITableView;
import com.library.table.R;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.library.table.tableview.model.RowHeader;

/**
 * The RowHeader ViewHolder that shows a {@link RowHeader}.
 */
public class RowHeaderViewHolder extends AbstractViewHolder {
    public final TextView row_header_textview, row_header_text_view_intended;
    public final ITableView tableView;

    public RowHeaderViewHolder(View itemView, ITableView tableView) {
        super(itemView);
        this.tableView = tableView;
        row_header_textview =  itemView.findViewById(R.id.variantName);
        row_header_text_view_intended =  itemView.findViewById(R.id.variantName2);
        // Set once when the holder is created, since a TextView only runs a marquee while
        // selected.
        row_header_textview.setSelected(true);

    }

    public void setRowHeader(RowHeader rowHeader, int tintColor) {
        // Priority 0 versus anything else: for example, priority 2 shows the second view, hides
        // the main one and does not apply the tint.
        if(rowHeader.getPriority()==0){
            row_header_textview.setTextColor(tintColor);
            row_header_textview.setText(String.valueOf(rowHeader.getData()));
            // Both visibilities are set on every bind, so exactly one view shows, whichever branch
            // ran on a previous bind.
            row_header_text_view_intended.setVisibility(View.GONE);
            row_header_textview.setVisibility(View.VISIBLE);
        }
        else{
            row_header_text_view_intended.setText(String.valueOf(rowHeader.getData()));
            row_header_text_view_intended.setVisibility(View.VISIBLE);
            row_header_textview.setVisibility(View.GONE);
        }

        // Both widths are reset, including the hidden view's, so either one is ready to wrap its
        // text when a later bind shows it.
        row_header_textview.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        row_header_textview.requestLayout();

        row_header_text_view_intended.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        row_header_text_view_intended.requestLayout();
    }
}
