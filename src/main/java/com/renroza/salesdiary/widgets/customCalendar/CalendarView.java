/*
 * Inflates a header and a grid of day cells, then fills the grid with one month through
 * CalendarAdapter and sets the grid height to fit its rows. Calling updateCalendar again with
 * per-day data, a month offset and a selected date builds a new adapter and resizes the grid.
 */
package com.renroza.salesdiary.widgets.customCalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarView extends LinearLayout {
	LinearLayout header;
	public GridView gridView;
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl(context, attrs);
	}

	private void assignUiElements() {
		header = (LinearLayout) findViewById(R.id.calendar_header);
		gridView = (GridView) findViewById(R.id.calendar_grid);
	}

	private void initControl(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendar_layout, this);
		assignUiElements();
		// Shows the current month with no data; with null events the adapter draws day numbers
		// only.
		updateCalendar(null,0,"");
	}

	public void updateCalendar(HashMap<String, OEDataRow> events , int month , String selectedDate) {
		ArrayList<Date> cells = new ArrayList<>();
		Calendar calendar = Calendar.getInstance();
		// month is an offset from today's month, e.g. -1 for the previous month; setting day 1
		// afterwards makes DAY_OF_WEEK give the weekday the month starts on.
		calendar.add(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// empty leading cells so that weeks start on Monday
		int prevDays = calendar.get(Calendar.DAY_OF_WEEK) - 2;
		// DAY_OF_WEEK is 1 for Sunday and 2 for Monday, so a Sunday start gives -1, which becomes
		// 6 blanks; a Wednesday start gives 2 blanks.
		if (prevDays < 0)
			prevDays += 7;
		int i = 0;
		while (cells.size() < calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + prevDays) {
			if (i >= prevDays) {
				cells.add(calendar.getTime());
				calendar.add(Calendar.DATE, 1);
			} else
				cells.add(null);
			i++;
		}
		gridView.setAdapter(new CalendarAdapter(getContext(), cells, events,selectedDate));
		setGridViewHeightBasedOnChildren(gridView, 7);
	}

	public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null)
			return;
		int totalHeight = 0;
		int items = listAdapter.getCount();
		int rows;
		// The first cell, measured with an unspecified size, supplies the height of a single row.
		View listItem = listAdapter.getView(0, null, gridView);
		listItem.measure(0, 0);
		totalHeight = listItem.getMeasuredHeight();
		if (items > columns) {
			// Quotient rounded up, e.g. 33 cells / 7 gives 5 rows.
			rows = (items + columns - 1) / columns;
			totalHeight *= rows;
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// Adds 75 pixels to the row heights; with 7 or fewer cells, only one row's height is
		// counted.
		params.height = totalHeight + 75;
		gridView.setLayoutParams(params);
	}

}
