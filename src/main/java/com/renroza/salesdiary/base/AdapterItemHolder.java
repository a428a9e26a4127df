/*
 * Base RecyclerView holder whose subclasses fill their item view from one OEDataRow when
 * bindViewHolder is called.
 */
package com.renroza.salesdiary.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import in.renroza.base.orm.OEDataRow;

public abstract class AdapterItemHolder extends RecyclerView.ViewHolder {
    public AdapterItemHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindViewHolder(OEDataRow db);
}
