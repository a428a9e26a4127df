/*
 * Renders each cell of a month grid of dates. A null item gets an empty cell. A date outside the
 * month of the first date seen gets an empty day number. Any other date shows its day number. When
 * dateAmounts has a row keyed by that date formatted with OEDate.androidDayFormat, the cell also
 * shows the row's total and rejected figures, with a background chosen by master_state. The cell
 * whose date matches the first space-separated token of selectedDate is highlighted. Cell views
 * are reused through convertView.
 */
package com.renroza.salesdiary.widgets.customCalendar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarAdapter extends ArrayAdapter<Date>
{
	/**
	 * Zero-based Calendar.MONTH value that in-month cells must match; taken from the first
	 * non-null item rendered while it is still 0.
	 */
	int currentMonth=0;
	/**
	 * Per-day rows keyed by the androidDayFormat string of a date; when null, amounts and the
	 * selected-date highlight are both skipped.
	 */
	HashMap<String, OEDataRow> dateAmounts = new HashMap<>();
	private LayoutInflater inflater;
	/**
	 * Only the text before the first space is compared with a cell's formatted date, so a
	 * date-time string matches its day.
	 */
	String selectedDate;
	public CalendarAdapter(Context context, ArrayList<Date> days,HashMap<String ,OEDataRow> dateAmounts , String selectedDate) {
		super(context, R.layout.custom_calendar_day, days);
		this.inflater=LayoutInflater.from(context);
		this.dateAmounts=dateAmounts;
		this.selectedDate=selectedDate;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Calendar mCal = Calendar.getInstance();
		if(getItem(position) != null)
		{
			Date date = getItem(position);
			mCal.setTime(date);
			if(currentMonth==0)
				currentMonth=mCal.get(Calendar.MONTH);
			SimpleDateFormat df = new SimpleDateFormat();
			df.applyPattern(OEDate.androidDisplayDayFormat);
			df = new SimpleDateFormat();
			df.applyPattern(OEDate.androidDayFormat);
			// Serves both as the dateAmounts lookup key and as the value compared with
			// selectedDate.
			String formattedDate = df.format(date.getTime());
			Date today = new Date();
			Calendar.getInstance().setTime(today);

			if (convertView == null)
				convertView = inflater.inflate(R.layout.custom_calendar_day, parent, false);
			TextView dayView = (TextView) convertView.findViewById(R.id.date);
			TextView amount = (TextView) convertView.findViewById(R.id.amount);
			TextView cancelled = (TextView) convertView.findViewById(R.id.cancelled);
			RelativeLayout dateParent = (RelativeLayout) convertView.findViewById(R.id.dateParent);
			LinearLayout indicatorLayout = (LinearLayout) convertView.findViewById(R.id.indicatorLayout);
			// Date.getMonth is zero-based like Calendar.MONTH, so a date from a neighbouring month
			// shows an empty cell with no indicator.
			if (currentMonth != date.getMonth()) {
					dayView.setText("");
					amount.setText("");
					indicatorLayout.setVisibility(View.INVISIBLE);
			}
			else {
				if(dateAmounts != null)
				{
					if (dateAmounts.containsKey(formattedDate))
					{
						indicatorLayout.setVisibility(View.VISIBLE);

						OEDataRow model = dateAmounts.get(formattedDate);
						if(model.hasField("total")) {
							// The total and rejected values both pass through
							// MathHelper.roundConfig before being shown.
							amount.setText("" + MathHelper.roundConfig(model.getString("total")));
						}
						if(model.hasField("rejected"))
						{
							cancelled.setText("" + MathHelper.roundConfig(model.getString("rejected")));
							cancelled.setVisibility(View.VISIBLE);
						}else
						{
							cancelled.setText("0");
							cancelled.setVisibility(View.GONE);
						}
						// A settled day gets a grey background, and its rejected count is hidden
						// even if it was made visible just above.
						if(model.hasField("master_state") && model.getString("master_state").equalsIgnoreCase("settled"))
						{
							dateParent.setBackgroundColor(Color.parseColor("#f1f1f1"));
							cancelled.setVisibility(View.GONE);
						}else
							dateParent.setBackgroundColor(Color.parseColor("#ffffff"));
					}else
					{
						indicatorLayout.setVisibility(View.INVISIBLE);
					}
					// Runs after the background is chosen above, so the selection colour replaces
					// the settled or white background.
					if(selectedDate.split(" ")[0].equalsIgnoreCase(formattedDate))
					{
						dayView.setGravity(Gravity.CENTER);
						dateParent.setBackgroundColor(Color.parseColor("#3b6c87"));
						dayView.setTextColor(Color.parseColor("#ffffff"));
						amount.setTextColor(Color.parseColor("#ffffff"));
					}
				}
				dayView.setText(String.valueOf(mCal.get(Calendar.DAY_OF_MONTH)));
			}
		}
		else {
			// Null items are the leading blank cells before the month's first weekday.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.custom_calendar_day, parent, false);
		}
		return convertView;
	}
}
