package com.renroza.salesdiary.widgets.calendar;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Makes the plain day cell of a CalendarPickerView: the day number centred in a square.
 */
public class CalendarDefaultDayViewAdapter {

    public TextView makeCellView(Context context) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        cell.setPadding(0, padding, 0, padding);
        return cell;
    }
}
