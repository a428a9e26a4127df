/*
 * Base of the sideways-scrolling adapter views: it keeps the item click listener and leaves
 * adapter handling to subclasses.
 */
package com.renroza.salesdiary.base.widgets.GridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * Base of the sideways scrolling adapter views: holds the adapter's item click listener.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Package-visible so TwoWayGridView can read it while building items; null means no item click
     * handling.
     */
    OnItemClickListener mOnItemClickListener;

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the listener; a subclass must apply it to existing items itself, as
     * TwoWayGridView does by rebuilding.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public abstract void setAdapter(T adapter);
}
