package com.renroza.salesdiary.tableview.holder;

import android.view.View;
import android.widget.TextView;

import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.tableview.model.Cell;

/**
 * Shows the data of a {@link Cell}; a column header or a row header is shown the same way.
 */
public class CellViewHolder extends AbstractViewHolder {
    public final TextView cell_textview;

    public CellViewHolder(View itemView) {
        super(itemView);
        cell_textview = itemView.findViewById(R.id.cell_data);
    }

    public void setCell(Cell cell) {
        cell_textview.setText(String.valueOf(cell.getData()));
    }
}
