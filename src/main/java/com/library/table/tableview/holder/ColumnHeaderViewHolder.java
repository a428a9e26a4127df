/*
 * Shows a column header's data as text in a container that wraps its content. The table view
 * passed in is kept in a public field.
 */
package com.library.table.tableview.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrencoskun.tableview.ITableView;
import com.library.table.R;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractSorterViewHolder;
import com.library.table.tableview.model.ColumnHeader;

/**
 * The ColumnHeader ViewHolder that shows a {@link ColumnHeader}.
 */
public class ColumnHeaderViewHolder extends AbstractSorterViewHolder {
    public final TextView column_header_textview;
    public final LinearLayout column_header_container;
    public final ITableView tableView;

    public ColumnHeaderViewHolder(View itemView, ITableView tableView) {
        super(itemView);
        this.tableView = tableView;
        column_header_textview = itemView.findViewById(R.id.column_header_textView);
        column_header_container = itemView.findViewById(R.id.column_header_container);
    }
    public void setColumnHeader(ColumnHeader columnHeader) {

        // String.valueOf lets data of any type show, and null data shows as "null".
        column_header_textview.setText(String.valueOf(columnHeader.getData()));

        // Resets the container to wrap content and then requests layout, so the width is measured
        // again for the new text.
        column_header_container.getLayoutParams().width  =LinearLayout.LayoutParams.WRAP_CONTENT;
        column_header_textview.requestLayout();
    }
}
