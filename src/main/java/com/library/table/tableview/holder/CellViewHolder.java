/*
 * Draws one Cell as an icon inside a container whose background reflects the cell's priority.
 * setCell first picks the icon from the cell's data and priority, then picks the container's
 * border drawable from the priority alone.
 */
package com.library.table.tableview.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.library.table.R;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.library.table.tableview.model.Cell;

/**
 * The Cell ViewHolder that shows a {@link Cell}.
 */
public class CellViewHolder extends AbstractViewHolder {
    public final ImageView cell_textview;
    public LinearLayout parentLayout;
    public RelativeLayout item;
    private Cell cell;

    public CellViewHolder(View itemView) {
        super(itemView);
        cell_textview = itemView.findViewById(R.id.cell_data);
        item = itemView.findViewById(R.id.cellContainer);
        parentLayout = itemView.findViewById(R.id.parentLayout);
        // Assigns this class's own itemView field, which hides the inherited one; setCell loads
        // its drawables through it.
        this.itemView = itemView;
    }
    View itemView;

    public void setCell(Cell cell, int position) {
        this.cell = cell;


        // Data is compared as text, so an Integer 1 and the String "1" both match; null data
        // becomes "null" and does not.
        if (String.valueOf(cell.getData()).equalsIgnoreCase("1")) {
            cell_textview.setImageResource(R.drawable.ic_available_audit);
        } else if (cell.getPriority() >= 3) {
            cell_textview.setImageResource(R.drawable.ic_error);
        }



        // Priorities 1 to 5 each pick a border drawable; every other value (0, negatives, 6 and
        // up) gets a transparent background. For example, priority 3 with data "0" shows the error
        // icon and the priority-three border.
        if (cell.getPriority() == 1) {
            item.setBackground(itemView.getResources().getDrawable(R.drawable.border_priority_one));
        } else if (cell.getPriority() == 2) {
            item.setBackground(itemView.getResources().getDrawable(R.drawable.border_priority_two));
        }
        else if (cell.getPriority() == 3) {
            item.setBackground(itemView.getResources().getDrawable(R.drawable.border_priority_three));
        }
        else if (cell.getPriority() == 4) {
            item.setBackground(itemView.getResources().getDrawable(R.drawable.border_priority_four));
        }
        else if (cell.getPriority() == 5) {
            item.setBackground(itemView.getResources().getDrawable(R.drawable.border_priority_five));
        }
        else{
            item.setBackground(itemView.getResources().getDrawable(android.R.color.transparent));
        }
    }
}
