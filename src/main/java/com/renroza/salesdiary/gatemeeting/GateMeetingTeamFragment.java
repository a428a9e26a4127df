/*
 * Lists the team's daily goals for one day, today by default or a day picked from the menu. Each
 * row is drawn with the user's name, the formatted date and a status icon, colour and text.
 * Tapping a row collects today's beat plans for that salesman and opens GateMeetingHome with them.
 * The Sync menu button runs GateMeetingService.performSyncData in the background and then calls
 * LoadData again. dateSelected is shared between the picker callback and LoadData, so a reload
 * after sync keeps the picked day.
 */
package com.renroza.salesdiary.gatemeeting;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class GateMeetingTeamFragment extends BaseTabLayoutFragment {

    /**
     * An empty value means no day has been picked. The picker fills this with a day string, and
     * LoadData reads it.
     */
    String dateSelected = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShowAlldataInSeperateTab(true);
        EnableAsyncPageLoad(true);
        View mView = super.onCreateView(inflater, container, savedInstanceState);
        setAdditionalMenuButtons();
        return mView;
    }

    @Override
    public void LoadData() throws Exception {
        try {

        // Until a day is picked, goals are matched against OEDate.getLocalDay() by the
        // year-month-day part of their date.
        if(dateSelected == ""){
            /* To list of today's goals */
            setDataList(new DailyGoalDB(mContext).selectRaw("strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "'"));
        }else {
            /* To list specific date goals */
            setDataList(new DailyGoalDB(mContext).selectRaw("strftime('%Y-%m-%d',date) ='" + dateSelected + "'"));
            // Only the picked-day branch refreshes the page, so a load started from the picker or
            // from sync after a pick redraws the list.
            RefreshPage();
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {
        Bundle arguments = new Bundle();
        // The many-to-one value is parsed as an integer id. A non-numeric value throws before the
        // child screen opens.
        int userID = Integer.parseInt(row.getM2ORecord("user_id").getValue());
            arguments.putInt("userID", userID);
            arguments.putInt("goal_tmpl_id", Integer.parseInt(row.getM2ORecord("goal_tmpl_id").getValue()));

            // beat plans scheduled for this salesman today
            List<OEDataRow> bs = new BeatScheduleDB(mContext).selectRaw("strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "' and salesman_id = " + userID);
            Iterator<OEDataRow> iterator = bs.iterator();
            String beatPlanIds = "";
            // For example, plans 4 and 9 build "4,9,", and the trailing comma is cut to give
            // "4,9". With no schedules, the beat_plan_ids key is left out.
            while (iterator.hasNext()) {
                beatPlanIds += iterator.next().getM2ORecord("beat_plan_id").getValue() + ",";
            }
            if (!beatPlanIds.equalsIgnoreCase("")) {
                arguments.putString("beat_plan_ids", beatPlanIds.substring(0, beatPlanIds.length()-1));
            }

        arguments.putString("called_from_list", "true");
        scope.main().startChildFragment(new GateMeetingHome(), arguments, true);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new DailyGoalDB(context);
    }

    /**
     * Adds two menu buttons. Date opens the day picker, and Sync pulls fresh data and then reloads
     * the list.
     */
    private void setAdditionalMenuButtons() {
        initMenuFragment();
        AddMenuButton("Date", R.drawable.ic_calendar_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                showDayPicker(mContext);
                closeMenuFragment();
            }
        });

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                BaseFragment.PerformAsyncTask(mContext, "Syncing Goals...",
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The status message from performSyncData is discarded, so a
                                // failed sync still goes on to the reload.
                                GateMeetingService.performSyncData(getActivity());
                                closeMenuFragment();
                                return null;
                            }
                        },
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // This runs after the sync callable and reloads with whatever day
                                // is currently selected.
                                LoadData();
                                return null;
                            }
                        }
                );
            }
        });
    }

    @Override
    public View CreateListItemView(View itemView, OEDataRow row) {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = mInflater.inflate(R.layout.daily_goal_team_list_item, null);
        TextView userName = (TextView) itemView.findViewById(R.id.userName);
        TextView date = (TextView) itemView.findViewById(R.id.date);
        TextView status = (TextView) itemView.findViewById(R.id.status);
        ImageView statusIcon = (ImageView) itemView.findViewById(R.id.statusIcon);
        try {
            // The user's display name is looked up locally from the many-to-one id.
            userName.setText(new ResUsersDB(mContext).select(row.getM2ORecord("user_id").getID()).getString("user_name"));
            // The stored date is parsed as year-month-day and shown as day, short month name and
            // year.
            Date meetingDate = new SimpleDateFormat("yyyy-MM-dd").parse(row.getString("date"));
            date.setText(new SimpleDateFormat("dd MMM yyyy").format(meetingDate));

            // Pending rows show a single tick in yellow, plus who last updated them. Approved rows
            // show a double tick in green. Not-started rows hide the icon and show pink text. Any
            // other status keeps the layout's defaults.
            if (row.getString("status").equalsIgnoreCase("pending")) {
                statusIcon.setImageResource(R.drawable.ic_single_tick);
                status.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                // If the last updater is the signed-in user, "you" is shown and the user lookup is
                // skipped.
                if (row.getM2ORecord("last_updated_by").getID() == OEUser.current(mContext).getUserId()) {
                    status.setText("Last updated by you.");
                } else {
                    String updationStatus = "Last updated by " + new ResUsersDB(mContext).select(row.getM2ORecord("last_updated_by").getID()).getString("user_name");
                    status.setText(updationStatus);
                }
            } else if (row.getString("status").equalsIgnoreCase("approved")) {
                statusIcon.setImageResource(R.drawable.ic_double_tick);
                status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                status.setText("Approved");
            } else if (row.getString("status").equalsIgnoreCase("not_started")) {
                statusIcon.setImageResource(R.drawable.ic_double_tick);
                statusIcon.setVisibility(View.GONE);
                status.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                status.setText("Not Started");
            }
        } catch (Exception e) {
            // An exception part-way through leaves the view partly filled, and it is still
            // returned.
            e.printStackTrace();
        }
        return itemView;
    }

    /**
     * The dialog opens on today's date. The picked day is formatted into dateSelected and the list
     * reloads. LoadData compares this string with strftime('%Y-%m-%d', date), so the format has to
     * produce that same shape.
     */
    private void showDayPicker(Context mContext) {
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DATE);

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                try {

                    // The picker's month is zero-based, as is Calendar's month field. The picked
                    // day is set on a Calendar directly.
                    Calendar picked = Calendar.getInstance();
                    // Only year, month and day are set. The time of day stays at the current time
                    // but is dropped by the day format.
                    picked.set(year, monthOfYear, dayOfMonth);

                    Date date = picked.getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                    dateSelected = sdf.format(date);
                    LoadData();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, date, mYear, mMonth, mDay);
        datePickerDialog.show();

    }

    @Override
    protected String setFragmentTitle() {
        return "Goals";
    }
}
