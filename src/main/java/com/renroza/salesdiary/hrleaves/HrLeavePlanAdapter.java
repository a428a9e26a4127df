/*
 * Renders one calendar row per entry of an ordered map from day string to leave rows, for use by
 * an Android list view. Each row shows a day title with a Today, Tomorrow or Yesterday suffix,
 * then one inflated child per leave, with the employee, category, comment, manager note and a
 * status icon. A day with no leaves gets a single child instead, which is labelled as a holiday
 * when the company holiday table has a row for that date. Every child gets a
 * HrLeavePlanClickListener that carries the row and day key, so taps are handled there.
 */
package com.renroza.salesdiary.hrleaves;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Row position maps to map insertion order, so callers must build the map in the display order
 * they want.
 */
public class HrLeavePlanAdapter extends BaseAdapter {
	Context mContext;
	/**
	 * Keys are day strings that getDate parses with androidDayFormat. Values may be empty lists,
	 * which triggers the holiday or blank row.
	 */
	LinkedHashMap<String, List<OEDataRow>> daysLeavedata = null;
	/**
	 * Used only to compare whole days. Today, tomorrow, yesterday and the row's date are all
	 * formatted with it, and then the strings are compared.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(
			OEDate.androidDisplayDayWithDayOfWeekFormat, Locale.ENGLISH);
	/**
	 * Produces the visible prefix before the ": Today" style suffix.
	 */
	SimpleDateFormat dayformat = new SimpleDateFormat(
			OEDate.androidDisplayDayFormat, Locale.ENGLISH);
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			OEDate.androidDayFormat);
	private final LayoutInflater mInflater;
	/**
	 * Not used for rendering; it is handed to every click listener for new leave requests.
	 */
	private int member_id;
	private boolean editLeave = false;
	private boolean leaveRequest = false;

	public HrLeavePlanAdapter(Context context,
			LinkedHashMap<String, List<OEDataRow>> daysLeavedata, int member_id) {
		mContext = context;
		this.daysLeavedata = daysLeavedata;
		this.member_id = member_id;
		mInflater = LayoutInflater.from(mContext);
		// Checked once when the adapter is built. A later module install is not seen until a new
		// adapter exists.
		leaveRequest = ModulesConfig.IsInstalled("module_hr_leave",context);
	}

	@Override
	public int getCount() {
		return daysLeavedata.size();
	}

	@Override
	public Map.Entry<String, List<OEDataRow>> getItem(int position) {
		return getElementAt(daysLeavedata, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Walks the entries in order, counting down with a post-decrement. For index 2, i reads 2, 1
	 * and then 0, so the third entry is returned. An index at or past the map size returns null.
	 */
	public Map.Entry<String, List<OEDataRow>> getElementAt(
			final LinkedHashMap<String, List<OEDataRow>> map, final int index) {
		int i = index;
		for (Map.Entry<String, List<OEDataRow>> entry : map.entrySet())
			if (i-- == 0)
				return entry;
		return null;
	}

	/**
	 * Replaces the whole map and redraws the list. Positions are recomputed from the new map's
	 * order.
	 */
	public void setData(LinkedHashMap<String, List<OEDataRow>> daysLeavedata) {
		this.daysLeavedata = daysLeavedata;
		notifyDataSetChanged();
	}
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// A recycled row already has the inflated layout, so only its contents are rewritten
		// below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.monthlyplan_dayitem, null);
		}

		// Only the empty-day branch uses this, to turn the day key into the string matched against
		// the holiday dates.
		SimpleDateFormat WorkDateFormat = new SimpleDateFormat();
		WorkDateFormat.applyPattern(OEDate.androidDayFormat);

		TextView daytitle = (TextView) v
				.findViewById(R.id.monthly_plan_day_title);
		Map.Entry<String, List<OEDataRow>> data = getElementAt(
				daysLeavedata, position);
		daytitle.setText(getDate(data.getKey()));

		// Colour follows the text produced by getDate, so rewording its "Today" suffix changes the
		// highlight too.
		String s = daytitle.getText().toString();
		if (s.toLowerCase().contains("today")) {
			daytitle.setTextColor(Color.parseColor("#33B5E5"));
		} else {
			daytitle.setTextColor(Color.parseColor("#808080"));
		}

		LinearLayout daycontainer = (LinearLayout) v
				.findViewById(R.id.monthlyplan_day_container);

		// Cleared first because a recycled row still holds the children of the day it showed
		// before.
		daycontainer.removeAllViews();

		List<OEDataRow> list = data.getValue();
		if (list.size() > 0) {
			// Any exception in this loop stops the remaining leaves for the day, while children
			// already added stay visible.
			try {

				for (OEDataRow item : list) {
					View userleaveview = mInflater.inflate(
							R.layout.hr_leave_plan_item, null);
					TextView tv_usernamelbl = (TextView) userleaveview
							.findViewById(R.id.monthly_plan_list_leave_user_name);
					TextView tv_leavereason = (TextView) userleaveview
							.findViewById(R.id.monthly_plan_list_leave_reason);
					TextView tv_leaveCategory = (TextView) userleaveview
							.findViewById(R.id.monthly_plan_list_leave_category);
					TextView approved_by = (TextView) userleaveview
							.findViewById(R.id.approved_by);

					TextView mngr_comment = (TextView) userleaveview
							.findViewById(R.id.manager_comments);

					ImageView leavestatus = (ImageView) userleaveview
							.findViewById(R.id.leave_status_icon);

					// Hidden by default; the blocks below reveal them only when there is text to
					// show.
					approved_by.setVisibility(View.GONE);
					mngr_comment.setVisibility(View.GONE);

					if (item.hasField("manager_comments")
							&& !item.getString("manager_comments")
									.equalsIgnoreCase("")) {
						mngr_comment.setText("Manager Comments: "
								+ item.getString("manager_comments"));
						mngr_comment.setVisibility(View.VISIBLE);
					}

					// State picks the icon: confirm is pending, validate is approved, refuse is
					// failed and cancel is dismissed. For the last three, the manager's user_name
					// is shown with a matching verb when the manager link resolves to a record.
					if (item.getString("state").equalsIgnoreCase("confirm")) {
						leavestatus
								.setImageResource(R.drawable.img_leave_pending_approval);
					} else if (item.getString("state").equalsIgnoreCase(
							"validate")) {
						leavestatus
								.setImageResource(R.drawable.img_leave_approved);

						if (item.hasField("manager_id")
								&& item.getM2ORecord("manager_id").getValue() != null
								&& item.getM2ORecord("manager_id").browse() != null) {
							approved_by.setVisibility(View.VISIBLE);
							approved_by
									.setText("Approved By : "
											+ item.getM2ORecordValue(
													"manager_id", "user_name"));
						} else {
							approved_by.setVisibility(View.GONE);
						}

					} else if (item.getString("state").equalsIgnoreCase(
							"refuse")) {
						leavestatus
								.setImageResource(R.drawable.img_leave_approval_failed);

						if (item.hasField("manager_id")
								&& item.getM2ORecord("manager_id").getValue() != null
								&& item.getM2ORecord("manager_id").browse() != null) {
							approved_by.setVisibility(View.VISIBLE);
							approved_by
									.setText("Refused By : "
											+ item.getM2ORecordValue(
													"manager_id", "user_name"));
						} else {
							approved_by.setVisibility(View.GONE);
						}
					} else if (item.getString("state")
							.equalsIgnoreCase("cancel")) {
						leavestatus.setImageResource(R.drawable.img_dismissed);

						if (item.hasField("manager_id")
								&& item.getM2ORecord("manager_id").getValue() != null
								&& item.getM2ORecord("manager_id").browse() != null) {
							approved_by.setVisibility(View.VISIBLE);
							approved_by
									.setText("Cancelled By : "
											+ item.getM2ORecordValue(
													"manager_id", "user_name"));
						} else {
							approved_by.setVisibility(View.GONE);
						}
					} else {
						// An unknown state hides the icon entirely.
						leavestatus.setVisibility(View.GONE);
					}

					// Runs after the state icon, so an override replaces it. When the state
					// matched nothing, the icon stays hidden even though its image changes.
					if(item.hasField("override") && item.getBoolean("override")){
						leavestatus.setImageResource(R.drawable.override);
					}

					tv_usernamelbl.setText(item.getM2ORecordValue("employee_id",
							"name_related"));
					tv_leaveCategory.setText(item.getM2ORecordValue("holiday_status_id",
							"name"));

					// A name sent as a JSON null (no text) shows no comment line.
					if (item.getString("name").isEmpty()) {
						tv_leavereason.setText("");
					} else {
						tv_leavereason.setText("Comments: " + item.getString("name"));
					}
					daycontainer.addView(userleaveview);

					// The listener captures this row and the day key at bind time, so a tap acts
					// on the data shown, not on later map contents.
					userleaveview
							.setOnClickListener(new HrLeavePlanClickListener(
									mContext, editLeave, leaveRequest, member_id, item, data.getKey()));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				View userlistitem = mInflater.inflate(
						R.layout.hr_leave_plan_item, null);
				TextView tv_usernamelbl = (TextView) userlistitem
						.findViewById(R.id.monthly_plan_list_leave_user_name);
				TextView tv_leavereason = (TextView) userlistitem
						.findViewById(R.id.monthly_plan_list_leave_reason);
				TextView tv_leaveCategory = (TextView) userlistitem
						.findViewById(R.id.monthly_plan_list_leave_category);

				ImageView leavestatus = (ImageView) userlistitem
						.findViewById(R.id.leave_status_icon);

				LinearLayout ll_leave_item = (LinearLayout) userlistitem.findViewById(R.id.ll_leave_item);


				// The key is reparsed and reformatted so it lines up with the strftime('%Y-%m-%d')
				// date in the holiday query below.
				String leave_date_item = WorkDateFormat.format(OEDate.convertToDate(data.getKey()));


				// Only the first matching holiday's name is shown when several share the date.
				List<OEDataRow> list_holidays = new HrCompanyHolidaysDB(mContext).select("strftime('%Y-%m-%d',date) = ?", new String[]{leave_date_item});

				if(list_holidays.size()>0){
					ll_leave_item.setBackgroundColor(mContext.getResources().getColor(R.color.android_green_light_1));
					tv_usernamelbl.setText("HOLIDAY");
					tv_leaveCategory.setText(list_holidays.get(0).getString("name"));
				}else{
					tv_usernamelbl.setText("");
					tv_leaveCategory.setText("");
				}



				tv_leavereason.setText("");
				leavestatus.setVisibility(View.GONE);
				daycontainer.addView(userlistitem);
				// A null row tells the listener the tap is on an empty day.
				userlistitem
						.setOnClickListener(new HrLeavePlanClickListener(
								mContext, editLeave, leaveRequest, member_id, null,
								data.getKey()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return v;
	}

	/**
	 * Builds three comparison strings from the device clock. For a key equal to tomorrow's date,
	 * the result is the dayformat text followed by ": Tomorrow". Any other date keeps the full sdf
	 * text with its day of week.
	 */
	private String getDate(String datestr) {
		try {
			Date d = dateFormat.parse(datestr);
			String day = null;
			Calendar calendar = Calendar.getInstance();

			String tday = null;
			tday = sdf.format(calendar.getTime());

			String tomday = null;
			// The calendar is moved +1 for tomorrow and then -2, which lands one day before today
			// for yesterday.
			calendar.add(Calendar.DATE, 1);
			tomday = sdf.format(calendar.getTime());

			String yesday = null;
			calendar.add(Calendar.DATE, -2);
			yesday = sdf.format(calendar.getTime());

			day = sdf.format(d);
			if (day.equalsIgnoreCase(tday)) {
				day = dayformat.format(d) + ": Today";
			} else if (day.equalsIgnoreCase(tomday)) {
				day = dayformat.format(d) + ": Tomorrow";
			} else if (day.equalsIgnoreCase(yesday)) {
				day = dayformat.format(d) + ": Yesterday";
			}
			return day;
		} catch (Exception e) {
		}
		// Reached only when parsing the key throws. The row then shows "Undefined" in grey.
		return "Undefined";
	}

}
