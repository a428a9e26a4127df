/*
 * Shows every adapter item in one horizontal row inside a sideways scroll view. The row is rebuilt
 * from scratch by fill whenever the adapter is set, the item click listener changes or the adapter
 * reports a data change through the registered observer; setting a new adapter unregisters the old
 * one first.
 */
package com.renroza.salesdiary.base.widgets.GridView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Lays the adapter's items out in a row that scrolls sideways, and rebuilds the row when the
 * adapter's data changes.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    private final LinearLayout row;
    private ListAdapter mAdapter;
    /**
     * Rebuilds the row whenever the adapter reports changed data.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter stops its changes from rebuilding this row.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(observer);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
        // Rebuilt so items already shown pick up the new listener.
        fill();
    }

    private void fill() {
        row.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        // Every item is created at once with no view reuse, so large adapters build all their
        // views.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            final View item = mAdapter.getView(i, null, row);
            // Items keep their own click handling unless an item click listener is set.
            if (mOnItemClickListener != null) {
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id comes from the adapter at click time, for the position the item
                        // was built at.
                        mOnItemClickListener.onItemClick(TwoWayGridView.this, item, position, mAdapter.getItemId(position));
                    }
                });
            }
            row.addView(item);
        }
    }
}
