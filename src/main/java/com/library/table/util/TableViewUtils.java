package com.library.table.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class TableViewUtils {

    /**
     * Set width of the given view.
     *
     * @param view  the target view
     * @param width the width
     */
    public static void setWidth(@NonNull final View view, final int width) {
       // The view must have RecyclerView.LayoutParams, meaning it must sit in a RecyclerView,
       // otherwise the cast throws ClassCastException.
       RecyclerView.LayoutParams params =(RecyclerView.LayoutParams) view.getLayoutParams();
       // The height spec reuses the last measured height, so a view that has never been measured
       // is measured with height 0 here.
       params.width = width;


        // We need to force view to measure again.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        view.requestLayout();
    }

    /**
     * Returns the width of the given view.
     *
     * @param view The target view.
     * @return The width of the view.
     */
    @SuppressWarnings("unused")
    public static int getWidth(@NonNull final View view) {
        // wrap the view
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        // Finally we can return the value.
        return view.getMeasuredWidth();
    }

}
