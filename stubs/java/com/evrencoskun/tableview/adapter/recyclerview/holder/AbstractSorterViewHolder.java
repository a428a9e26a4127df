package com.evrencoskun.tableview.adapter.recyclerview.holder;

/*
 * Stand-in for com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractSorterViewHolder
 * (evrencoskun TableView library, which no registry serves): the holder of a column header.
 */

import android.view.View;

public abstract class AbstractSorterViewHolder extends AbstractViewHolder {

    public AbstractSorterViewHolder(View itemView) {
        super(itemView);
    }
}
