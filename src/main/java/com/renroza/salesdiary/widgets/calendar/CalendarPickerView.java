/*
 * Days are kept as yyyyMMdd text keys in four sets, so marks match by calendar day whatever the
 * time of day. Every change rebuilds the whole grid with render: init, each fluent call and each
 * tap outside ATTENDANCE mode. render clears the view, adds a header row, then adds one
 * LinearLayout per week, and looks up each cell's colour in the sets. init must come first,
 * because render reads minDate and maxDate. init also resets the modes and marks, so the fluent
 * calls that follow build on an empty state. Taps go through onDayTapped, which updates the
 * selection, renders again and then tells the listener.
 */
package com.renroza.salesdiary.widgets.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A month grid of the days from the min to the max date, a week a row, under the weekday names.
 * Selected days are green; highlighted days (holidays) blue, leave days red and half days orange.
 * In MULTIPLE mode a tap toggles a day's selection; in SINGLE mode it replaces it. In ATTENDANCE
 * mode the marks stay as given and a tap only reports the day.
 */
public class CalendarPickerView extends LinearLayout {

    public enum SelectionMode {SINGLE, MULTIPLE}

    public enum CalendarMode {DEFAULT, ATTENDANCE}

    public interface OnDateSelectedListener {
        void onDateSelected(Date date) throws Exception;

        void onDateUnselected(Date date);
    }

    /**
     * Keys are formatted in the default time zone, the same zone Calendar.getInstance uses in
     * render, so a cell's key equals the key of any mark on that day.
     */
    private static final SimpleDateFormat DAY_KEY = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    private Date minDate, maxDate;
    private SelectionMode selectionMode = SelectionMode.SINGLE;
    private CalendarMode calendarMode = CalendarMode.DEFAULT;
    /**
     * A day can be in several sets at once; colorOf decides which colour wins.
     */
    private final Set<String> selected = new HashSet<String>();
    private final Set<String> holidays = new HashSet<String>();
    private final Set<String> leaves = new HashSet<String>();
    private final Set<String> halfDays = new HashSet<String>();
    private CalendarDefaultDayViewAdapter dayViewAdapter = new CalendarDefaultDayViewAdapter();
    private OnDateSelectedListener listener;

    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode selection, CalendarMode calendar) {
            selectionMode = selection;
            calendarMode = calendar;
            // Colours do not depend on the modes; the modes only change how later taps are
            // handled.
            render();
            return this;
        }

        public FluentInitializer withSelectedDates(Collection<Date> dates) {
            return mark(selected, dates);
        }

        public FluentInitializer withHighlightedDates(Collection<Date> dates) {
            return mark(holidays, dates);
        }

        public FluentInitializer withHighlightedLeaveDates(Collection<Date> dates) {
            return mark(leaves, dates);
        }

        public FluentInitializer withHighlightedHalfDayDates(Collection<Date> dates) {
            return mark(halfDays, dates);
        }

        private FluentInitializer mark(Set<String> set, Collection<Date> dates) {
            // Adding a key that is already present changes nothing, so duplicate dates are
            // harmless; a null collection throws.
            for (Date date : dates) set.add(DAY_KEY.format(date));
            render();
            return this;
        }
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the days from minDate to maxDate with no marks, in SINGLE mode.
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        selectionMode = SelectionMode.SINGLE;
        calendarMode = CalendarMode.DEFAULT;
        selected.clear();
        holidays.clear();
        leaves.clear();
        halfDays.clear();
        // Renders now; each fluent call renders again.
        render();
        return new FluentInitializer();
    }

    /**
     * Used by render for every cell, including the headers and blanks; it takes effect at the next
     * render.
     */
    public void setCustomDayView(CalendarDefaultDayViewAdapter adapter) {
        dayViewAdapter = adapter;
    }

    /**
     * Cells are styled only by their marks; no decorators are applied.
     */
    public void setDecorators(List<?> decorators) {
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    private void render() {
        removeAllViews();
        LinearLayout week = newWeek();
        Calendar day = Calendar.getInstance();
        day.setTime(minDate);
        // Moves back to the first day of minDate's week. With Sunday as the first day and minDate
        // on a Wednesday, the grid starts on the Sunday three days earlier.
        day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
        for (int i = 0; i < 7; i++) {
            // The header row holds seven short English weekday names, beginning with the first day
            // of the week.
            addCell(week, String.format(Locale.ENGLISH, "%ta", day.getTime()), Color.TRANSPARENT, null);
            day.add(Calendar.DATE, 1);
        }
        // Returns to the week's first day after the header loop has walked seven days past it.
        day.add(Calendar.DATE, -7);
        String first = DAY_KEY.format(minDate), last = DAY_KEY.format(maxDate);
        // Keys are compared as text, which follows date order because yyyyMMdd keys with
        // four-digit years sort like the dates they stand for.
        while (DAY_KEY.format(day.getTime()).compareTo(last) <= 0) {
            // The first pass is on the first day of the week, so the first day row is started here
            // and the days never share the header row.
            if (day.get(Calendar.DAY_OF_WEEK) == day.getFirstDayOfWeek()) week = newWeek();
            final Date date = day.getTime();
            String key = DAY_KEY.format(date);
            // Days of the first week that fall before minDate become blank cells with no click
            // handler.
            if (key.compareTo(first) < 0) {
                addCell(week, "", Color.TRANSPARENT, null);
            } else {
                addCell(week, "" + day.get(Calendar.DAY_OF_MONTH), colorOf(key), date);
            }
            day.add(Calendar.DATE, 1);
        }
        // The last week is filled up so its days keep the column widths.
        while (day.get(Calendar.DAY_OF_WEEK) != day.getFirstDayOfWeek()) {
            addCell(week, "", Color.TRANSPARENT, null);
            day.add(Calendar.DATE, 1);
        }
    }

    private int colorOf(String key) {
        // The order sets the priority: selected, then half day, then leave, then holiday. A
        // selected holiday, for example, shows green.
        if (selected.contains(key)) return Color.parseColor("#4CAF50");
        if (halfDays.contains(key)) return Color.parseColor("#FF9800");
        if (leaves.contains(key)) return Color.parseColor("#F44336");
        if (holidays.contains(key)) return Color.parseColor("#2196F3");
        return Color.TRANSPARENT;
    }

    private LinearLayout newWeek() {
        LinearLayout week = new LinearLayout(getContext());
        week.setOrientation(HORIZONTAL);
        addView(week);
        return week;
    }

    private void addCell(LinearLayout week, String text, int color, final Date date) {
        TextView cell = dayViewAdapter.makeCellView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setBackgroundColor(color);
        if (date != null) {
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayTapped(date);
                }
            });
        }
        // A width of 0 with weight 1 gives each of the seven cells an equal share of the row.
        week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private void onDayTapped(Date date) {
        String key = DAY_KEY.format(date);
        boolean unselect = false;
        if (calendarMode != CalendarMode.ATTENDANCE) {
            // In MULTIPLE mode, tapping a selected day unselects it. In SINGLE mode the selection
            // is cleared and the tapped day added again, so a tap never unselects.
            unselect = selectionMode == SelectionMode.MULTIPLE && selected.contains(key);
            if (selectionMode == SelectionMode.SINGLE) selected.clear();
            if (unselect) selected.remove(key);
            else selected.add(key);
            render();
        }
        // In ATTENDANCE mode unselect stays false, so every tap reports onDateSelected.
        if (listener == null) return;
        if (unselect) {
            listener.onDateUnselected(date);
        } else {
            try {
                // Runs after render, so the grid already shows the new selection; an exception
                // from the listener is printed, not rethrown.
                listener.onDateSelected(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
