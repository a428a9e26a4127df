package com.evrencoskun.tableview.adapter.recyclerview.holder;

/*
 * Stand-in for com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder
 * (evrencoskun TableView library, which no registry serves): the holder of one header or cell view.
 */

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {

    public AbstractViewHolder(View itemView) {
        super(itemView);
    }
}
