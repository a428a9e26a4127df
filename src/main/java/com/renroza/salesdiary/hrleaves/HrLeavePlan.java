/*
 * Shows one month of leave requests as a list with one row per day, for a member passed in the
 * arguments, or for the current user, or, when team management is installed and the user leads a
 * team, for that team's members. onCreateView resolves the member ids, builds the day map with
 * generateDaysLeaveData, wires month paging to the arrow buttons and to horizontal swipes, then
 * starts a sync. currentmonth is the offset from the present month and stays between -1 and 1.
 * Each paging step and each finished sync rebuilds the map through RefreshPage and hands it to the
 * adapter. generateDaysLeaveData also sets StartDate, which PerformPageSync needs.
 */
package com.renroza.salesdiary.hrleaves;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class HrLeavePlan extends BaseFragment {
    /**
     * Date key to the leaves starting that day; the LinkedHashMap keeps the keys in the order the
     * days were added, first of the month to last.
     */
    LinkedHashMap<String,List<OEDataRow>> daysLeaves= new LinkedHashMap<>();
    HrLeavePlanAdapter hrLeavePlanAdapter=null;
    Context mContext;
    private View mView;
    ImageView nextmonthbutton = null;
    ImageView prevmonthbutton = null;
    /**
     * User ids whose employees' leaves are listed; matched against hr_employee.user_id in the
     * query.
     */
    List<Integer> memberids = new ArrayList<>();
    HrLeaveDB leaveDB = null;
    /**
     * Passed to the adapter; in the team-lead path it stays the current user's id, not a team
     * member's.
     */
    private int member_id = 0;
    private OEDataRow memberdata = null;
    /**
     * Offset of the shown month from the present one: -1 previous, 0 current, 1 next.
     */
    private int currentmonth = 0;

    /**
     * Coordinates from the last ACTION_DOWN and ACTION_UP, used to tell a swipe from a tap.
     */
    private float downX, downY, upX, upY;
    /**
     * Horizontal travel in pixels that a swipe must exceed to change month.
     */
    private float min_distance = 300;

    TextView leave_plan_month_text;
    TextView txt_worked_days;
    /**
     * Set by generateDaysLeaveData: StartDate is the first shown day, and EndDate ends as the day
     * after the last one.
     */
    private String StartDate;
    private String EndDate;
    private ProgressBar beatplant_achievement_progress;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Created lazily, so the base class's mDb is built only once per fragment.
        if (mDb == null) mDb = new HrLeaveDB(context);
        return mDb;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mContext = getActivity();
        try {
            leaveDB = new HrLeaveDB(mContext);
            // Defines the xml file for the fragment
            if (mView == null)
                mView = inflater.inflate(R.layout.hr_leave_plan_layout,
                        container, false);
            Bundle bundle = getArguments();
            // Reset here so that running onCreateView again does not append the same ids a second
            // time.
            this.memberids = new ArrayList<>();
            // Back press removes this handler first, then returns to the home fragment.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().startHomeFragment();
                }
            }, requireActivity());
            // An explicit member shows only that member's leaves, titled with the "name" column.
            if(bundle != null && bundle.containsKey("member_id")) {
                this.member_id = bundle.getInt("member_id");
                this.memberdata = new ResUsersDB(mContext).select(this.member_id);
                scope.main().setTitle(this.memberdata.getString("name") + "'s Leaves");
                this.memberids.add(this.member_id);
            }else {
                OEUser oeUser = OEUser.current(mContext);
                this.member_id = oeUser.getUserId();
                this.memberdata = new ResUsersDB(mContext).select(this.member_id);
                SalesTeamDB teamdb = new SalesTeamDB(mContext);
                // A team lead sees every team member's leaves; if the team has no members, the
                // lead's own id is used so the list is not empty.
                if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && teamdb.CheckisTeamLead(oeUser.getUserId())) {
                    for(OEDataRow row: teamdb.getMyTeamMembers()) {
                        this.memberids.add(row.getInt("id"));
                    }
                    if(this.memberids.size() == 0) {
                        this.member_id = oeUser.getUserId();
                        this.memberids.add(this.member_id);
                    }
                    scope.main().setTitle(this.memberdata.getString("user_name") + " Team Leaves");
                }else {
                    this.memberids.add(this.member_id);
                    scope.main().setTitle(this.memberdata.getString("user_name") + "'s Leaves");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ListView listView = mView.findViewById(R.id.leave_plan_list);
        txt_worked_days = mView.findViewById(R.id.worked_days);
        leave_plan_month_text = mView.findViewById(R.id.leave_plan_title_month);
        this.nextmonthbutton = mView.findViewById(R.id.leave_plan_nextmonth);
        this.prevmonthbutton = mView.findViewById(R.id.leave_plan_prevmonth);
        beatplant_achievement_progress = mView.findViewById(R.id.attendance_bar);
        // Must run after the month buttons and month label are looked up, since
        // generateDaysLeaveData recolours the buttons and sets the label; a missing view would
        // throw inside it and leave the map empty.
        daysLeaves = this.generateDaysLeaveData(this.currentmonth);
        hrLeavePlanAdapter = new HrLeavePlanAdapter(mContext, daysLeaves, member_id);
        nextmonthbutton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(final View v) {
                nextClick();
            }
        });
        prevmonthbutton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(final View v) {
                previousClick();
            }
        });
        listView.setAdapter(hrLeavePlanAdapter);
        Calendar date = Calendar.getInstance();
        // Rows start at the 1st, so today's row is at day minus one, e.g. the 15th scrolls to
        // position 14.
        listView.setSelection(date.get(Calendar.DAY_OF_MONTH) - 1);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = event.getX();
                        downY = event.getY();
                        upX = event.getX();
                        upY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        upX = event.getX();
                        upY = event.getY();
                        // Zero means no usable ACTION_DOWN was recorded, so the gesture is
                        // ignored.
                        if(downX != 0 && downY != 0){
                            float deltaX = downX - upX;
                            float deltaY = downY - upY;
                            // Only mostly horizontal moves count, so vertical list scrolling does
                            // not change month.
                            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                if (Math.abs(deltaX) > min_distance) {
                                    // deltaX is down minus up: a finger moving right gives a
                                    // negative value and goes back a month. E.g. down at 800 and
                                    // up at 400 gives 400, above 300, so nextClick runs.
                                    if (deltaX < 0) {
                                        previousClick();
                                    }
                                    if (deltaX > 0) {
                                        nextClick();
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                // Returning false lets the ListView still handle its own scrolling and clicks.
                return false;
            }
        });
        try {
            setupFloatingAction();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        PerformPageSync();
        return mView;
    }

    /**
     * Adds a Sync entry to the menu fragment; the menu is closed even when the sync call throws.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PerformPageSync();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeMenuFragment();
            }
        });
    }

    /**
     * Only steps back from 0 or 1, so the offset never drops below -1.
     */
    private void previousClick() {
        if(currentmonth>=0) {
            currentmonth -= 1;
            this.RefreshPage();
        }
    }
    /**
     * Only steps forward from -1 or 0, so the offset never rises above 1.
     */
    private void nextClick() {
        if(currentmonth<=0) {
            currentmonth += 1;
            this.RefreshPage();
        }
    }

    /**
     * Rebuilding the map also recolours the buttons, updates the month label and resets StartDate
     * and EndDate for the new month.
     */
    private void RefreshPage() {
        daysLeaves = generateDaysLeaveData(currentmonth);
        hrLeavePlanAdapter.setData(daysLeaves);

    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        this.RefreshPage();
    }

    /**
     * Returns one date key per day of the target month, in calendar order, each mapped to the
     * members' leaves starting that day. On failure it logs and returns what was built so far,
     * which may be empty.
     */
    private LinkedHashMap<String,List<OEDataRow>> generateDaysLeaveData(int Option){
        LinkedHashMap<String,List<OEDataRow>> result = new LinkedHashMap<>();
        try {
            // Puts the calendar at midnight on the 1st of the present month before the offset is
            // applied.
            Calendar calendar=Calendar.getInstance();
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            // At -1 the previous arrow is greyed and at 1 the next arrow is greyed; 0 keeps both
            // green.
            switch(Option){
                case -1:
                    calendar.add(Calendar.MONTH, -1);
                    prevmonthbutton.setColorFilter(ContextCompat.getColor(this.mContext,R.color.black_semi_transparent), PorterDuff.Mode.SRC_ATOP);
                    nextmonthbutton.setColorFilter(ContextCompat.getColor(this.mContext,R.color.android_green), PorterDuff.Mode.SRC_ATOP);
                    break;
                case 0:
                    nextmonthbutton.setColorFilter(ContextCompat.getColor(this.mContext,R.color.android_green), PorterDuff.Mode.SRC_ATOP);
                    prevmonthbutton.setColorFilter(ContextCompat.getColor(this.mContext,R.color.android_green), PorterDuff.Mode.SRC_ATOP);
                    break;
                case 1:
                    calendar.add(Calendar.MONTH, 1);
                    nextmonthbutton.setColorFilter(ContextCompat.getColor(this.mContext,R.color.black_semi_transparent), PorterDuff.Mode.SRC_ATOP);
                    prevmonthbutton.setColorFilter(ContextCompat.getColor(this.mContext,R.color.android_green), PorterDuff.Mode.SRC_ATOP);
                    break;
            }
            // Only the month name is shown, without the year.
            leave_plan_month_text.setText(DateFormat.format("MMMM",  calendar.getTime()));
            long end;
            // cEnd is the first of the following month minus one millisecond, the last instant of
            // the shown month, so the loop below stops after its last day; a 30-day month yields
            // 30 keys.
            Calendar cEnd = Calendar.getInstance();
            cEnd.clear(Calendar.MINUTE);
            cEnd.clear(Calendar.SECOND);
            cEnd.clear(Calendar.MILLISECOND);
            cEnd.set(Calendar.DAY_OF_MONTH, 1);
            cEnd.set(Calendar.HOUR_OF_DAY, 0);
            cEnd.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            cEnd.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            cEnd.add(Calendar.MONTH, 1);
            end = cEnd.getTimeInMillis()-1;
            SimpleDateFormat dateFmt = new SimpleDateFormat(OEDate.androidDayFormat);
            this.StartDate = dateFmt.format(calendar.getTime());
            // One "?" per member id, so only the leaves of the members' employees are listed.
            String[] memberArgs = new String[this.memberids.size()];
            for (int i = 0; i < memberArgs.length; i++) memberArgs[i] = String.valueOf(this.memberids.get(i));
            // Three member ids, for example, give "?,?,?".
            String memberMarks = TextUtils.join(",", Collections.nCopies(memberArgs.length, "?"));
            // One query runs per day: the day key is written into the SQL text, while the member
            // ids are bound as arguments.
            while(calendar.getTimeInMillis() < end)
            {
                String key=dateFmt.format(calendar.getTime()).toString();
                List<OEDataRow> selectRaws = leaveDB.select("strftime('%Y-%m-%d',date_from) = '" + key + "' and employee_id in (select id from hr_employee where user_id in (" + memberMarks + "))", memberArgs);
                // Days with no leaves are still added with an empty list, so every day of the
                // month gets a row.
                result.put(key,selectRaws);
                calendar.add(Calendar.DATE, 1);
                // After the last pass this holds the day after the month's last day.
                this.EndDate = dateFmt.format(calendar.getTime()).toString();
            }

        } catch (Exception e) {
            aLog.error(e);
        }
        return result;
    }


    /**
     * Removes all floating action buttons from the main activity.
     */
    public void setupFloatingAction(){
        scope.main().clearallfloatingaction();
    }


    @Override
    protected String setFragmentTitle() {
        return "Leaves";
    }

    /**
     * Runs the leave sync as a background task with a progress message.
     */
    private void PerformPageSync() {
        PerformAsyncTask(this.getActivity(), "Syncing Leaves . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Relies on StartDate from generateDaysLeaveData, which onCreateView runs before
                // this. Its first eight characters are kept and "01" added, giving the 1st of the
                // shown month when the day format is year-month-day, the same layout the strftime
                // pattern in the query uses.
                HrLeaveService.performSyncFromDates(mContext, StartDate.substring(0,8)+"01");
                return null;
            }
        });
    }
}
