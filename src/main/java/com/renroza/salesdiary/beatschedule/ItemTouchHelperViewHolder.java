/*
 * View holder hooks for when a row's drag or swipe starts and clears.
 */
package com.renroza.salesdiary.beatschedule;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
