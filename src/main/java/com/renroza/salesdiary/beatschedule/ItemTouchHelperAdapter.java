/*
 * Adapter callbacks for drag moves, swipe enabling and dismissal by position.
 */
package com.renroza.salesdiary.beatschedule;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    boolean isItemViewSwipeEnabled();
    void onItemDismiss(int position);
}
