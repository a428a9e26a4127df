/*
 * Builds a team dashboard for the day in TeamDashboardHome.selected_date, with one row per member
 * and two team-wide bars drawn into layouts the caller owns. The constructor first sums today's
 * active beat schedules of the active members into the coverage and target holders. It then opens
 * the attendance-related stores, but only when the attendance module is installed. Each row shows
 * the member's photo, an attendance letter, beat counts and a target bar, and a tap on it opens a
 * popup that leads to three member screens. notifyDataSetChanged is overridden so that every
 * refresh, including setData, also redraws the team bars. ShowProgressBar builds the bars for both
 * the team holders and the rows.
 */
package com.renroza.salesdiary.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrleaves.HrCompanyHolidaysDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class TeamDashBoardMemberAdapter extends BaseAdapter {
    List<OEDataRow> members;
    int  teamcolor;
    Context mContext;
    /**
     * Read once in the constructor. SetAttendenceState checks it before touching any of the four
     * stores below, which stay null when it is false.
     */
    private boolean attendence_module_installed = false;
    HrEmployeeDB hrEmployeeDB;
    HrAttendanceDB hrAttendanceDB;
    HrLeaveDB hrLeaveDB;
    HrCompanyHolidaysDB hrCompanyHolidaysDB;
    /**
     * Owned by the caller. Each team recalculation empties this holder and adds a fresh bar, so
     * the holder never collects stale bars.
     */
    LinearLayout coverage_holder;
    LinearLayout target_holder;

    /**
     * The members list and context must be set before loadTeamTargetandCoverage runs, because it
     * reads both to query schedules and to build views.
     */
    public TeamDashBoardMemberAdapter(Context mContext, List<OEDataRow> members, LinearLayout coverage_holder, LinearLayout target_holder, int teamcolor) throws Exception {
        this.mContext = mContext;
        this.members = members;
        this.teamcolor = teamcolor;
        this.coverage_holder = coverage_holder;
        this.target_holder = target_holder;

        loadTeamTargetandCoverage();

        // The stores are opened only after the team bars are drawn. loadTeamTargetandCoverage does
        // not depend on them.
        attendence_module_installed = ModulesConfig.IsInstalled("module_attendance",mContext);
        if (attendence_module_installed) {
            hrEmployeeDB = new HrEmployeeDB(mContext);
            hrAttendanceDB = new HrAttendanceDB(mContext);
            hrLeaveDB = new HrLeaveDB(mContext);
            hrCompanyHolidaysDB = new HrCompanyHolidaysDB(mContext);
        }

    }

    @Override
    public int getCount() {
        return this.members.size();
    }

    @Override
    public Object getItem(int i) {
        return this.members.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        View rowView = view;
        try {
            // Inflates only when no row can be reused. A recycled row has its image, tags and bar
            // overwritten below.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.mContext);
                rowView = inflater.inflate(R.layout.dashboard_memberitem, null);
            }
            try {
                final OEDataRow memberdata = this.members.get(pos);

                LinearLayout member_progressbar = (LinearLayout) rowView.findViewById(R.id.member_progressbar);

                CircularImageView member_circular_image = (CircularImageView) rowView.findViewById(R.id.member_circular_image);

                TextView tv_eod = (TextView) rowView.findViewById(R.id.tv_eod);
                // The photo is a Base64 string in user_datas. When decoding gives no bitmap, the
                // same string is decoded once more, and the placeholder is shown if that also
                // fails. Members without the field get the placeholder directly.
                if(memberdata.hasField("user_datas"))
                {
                    Bitmap image = Base64Helper.getBitmapImage(mContext, memberdata.getString("user_datas"));
                    if (image != null)
                        member_circular_image.setImageBitmap(image);
                    else if (memberdata.hasField("user_datas")) {


                        Bitmap bit_memberCircularImg = Base64Helper.getBitmapImage(mContext, memberdata.getString("user_datas"));
                        if (bit_memberCircularImg != null) {
                            member_circular_image.setImageBitmap(bit_memberCircularImg);
                        } else {
                            member_circular_image.setImageResource(R.drawable.contact_no_image);
                        }
                    }
                }
                else
                {
                    member_circular_image.setImageResource(R.drawable.contact_no_image);

                }
                // Sets the P/A/H letter for the dashboard date, or ERR on failure.
                SetAttendenceState(TeamDashboardHome.selected_date,memberdata,tv_eod);

                // Per-member totals over all of the member's active schedules on the selected
                // date. The rows are summed because a member can have several beats that day.
                int total_beats=0,visited_beats=0,order_beats=0,target=0,ordervalue=0;
                BeatScheduleDB beatscheduleDB = new BeatScheduleDB(mContext);

                // Cutting schedule_date to its day with strftime lets any time on that day match
                // the selected date string.
                String strCriteria = " strftime('%Y-%m-%d',schedule_date) = '" + TeamDashboardHome.selected_date + "' " +
                        " and schedule_active='true' and salesman_id =" + memberdata.getInt("id").toString();

                List<OEDataRow> queryResult = beatscheduleDB.selectRaw(strCriteria);
                // Each field is added in its own try block, so a row with a missing or unreadable
                // value loses only that one addition and still counts toward the others.
                for(OEDataRow row : queryResult)
                {
                    try{
                        total_beats+=row.getInt("retailer_count");
                    }catch(Exception e){
                    }

                    try{
                        visited_beats+=row.getInt("visited_count");
                    }catch(Exception e){
                    }

                    try{
                        order_beats+=row.getInt("productive_calls");
                    }catch(Exception e){
                    }

                    try{
                        target+=row.getInt("schedule_target");
                    }catch(Exception e){
                    }

                    try{
                        ordervalue+=row.getInt("beat_revenue");
                    }catch(Exception e){
                    }
                }
                //set-beats
                BaseFragment.RenderRedTag(rowView, "TOTAL", total_beats + "");
                BaseFragment.RenderBlueTag(rowView, "VISITED", visited_beats + "");
                BaseFragment.RenderGreenTag(rowView, "ORDERS", order_beats + "");

                //set-beat_target

                member_progressbar.removeAllViews();
                // The holder is emptied first because recycled rows already hold a bar. The bar
                // compares the beat revenue (value) against the schedule target (total) under the
                // member's name, with a 16 sp title.
                ShowProgressBar(target, ordervalue, member_progressbar, memberdata.getString("user_name"), 1, 1, "VALUE", 0, 0, 0, 0, 16);

                View item_layout = rowView.findViewById(R.id.item_layout);
                // SingleClickListener is used here as in the popup below, so one tap opens a
                // single popup.
                item_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        ShowMenuPopUp(memberdata);

                    }
                });


            } catch(Exception e) {
                // Any failure while binding is only logged. The row is returned with whatever
                // parts were bound before the failure.
                Log.e("", e.getMessage());
            }

        }catch (Exception ex){
            Log.e("",ex.getMessage());
        }
        return rowView;
    }

    /**
     * Shows a full-width popup titled with the member's name. Activity, schedule and performance
     * entries each open a child fragment with the member's id and then close the popup, while
     * cancel only closes it. The main frame's foreground is dimmed while the popup is up.
     */
    private void ShowMenuPopUp(final OEDataRow memberdata) {

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.teammember_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView teammember_title = (TextView) popupView.findViewById(R.id.teammember_title);
        teammember_title.setText(memberdata.getString("user_name"));
        View teammember_activity = popupView.findViewById(R.id.teammember_activity);
        View teammember_performance = popupView.findViewById(R.id.teammember_performance);
        View teammember_schedule = popupView.findViewById(R.id.teammember_schedule);
        teammember_activity.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                Bundle mBundle = new Bundle();
                // BeatHistoryPage and MonthlyPlan receive the id under "member_id", while
                // SalespersonDashboard reads it under "salesman_id".
                mBundle.putInt("member_id",(int) memberdata.getInt("id"));
                BaseFragment beatHistory = new BeatHistoryPage();
                new AppScope(mContext).main().startChildFragment(beatHistory, mBundle, true);
                popupWindow.dismiss();

            }
        });

        teammember_schedule.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                Bundle MReminder = new Bundle();
                MReminder.putInt("member_id",memberdata.getInt("id"));
                BaseFragment reminder = new MonthlyPlan();
                new AppScope(mContext).main().startChildFragment(reminder, MReminder, true);
                popupWindow.dismiss();

            }
        });

        teammember_performance.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                Bundle arguments = new Bundle();
                arguments.putInt("salesman_id", memberdata.getInt("id"));
                BaseFragment salesperson = new SalespersonDashboard();
                new AppScope(mContext).main().startChildFragment(salesperson, arguments, true);

                popupWindow.dismiss();

            }
        });

        Button btn_teammember_cancel = (Button) popupView.findViewById(R.id.btn_teammember_cancel);
        btn_teammember_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });


        // Clears the dim however the popup closes, whether through a menu entry, cancel, or any
        // other dismissal.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(mContext);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Makes the popup take focus so it gets input ahead of the screen behind it.
        popupWindow.setFocusable(true);

        AppScope scope = new AppScope(mContext);
        // The dim is set before the popup is shown. The dismiss listener above undoes it.
        scope.main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }
    /**
     * Only acts when the attendance module is installed. Otherwise the label's visibility and text
     * are left as they are. The member's id is matched against user_id to find the employee
     * record. A day with no check-in shows H when a company holiday falls on that date and A
     * otherwise. A day with a check-in shows P. Any exception shows ERR in light red.
     */
    private void SetAttendenceState(String date,OEDataRow employeeData,TextView tv)
    {
        try {


            if (attendence_module_installed)
            {
                tv.setVisibility(View.VISIBLE);
                if (employeeData != null && employeeData.hasField("id")) {

                    List<OEDataRow> employees = hrEmployeeDB.select("user_id = ?", new String[]{employeeData.getInt("id") + ""});
                    // If no employee row has this user_id, get(0) throws, and the catch below
                    // shows ERR.
                    OEDataRow employee = employees.get(0);
                    int employee_id = employee.getInt("id");


                    //check attendece present -> green
                    String str_attendece_Criteria = "strftime('%Y-%m-%d',check_in) = '" + date + "' and employee_id =" + employee_id;
                    List<OEDataRow> queryResult_attendece = hrAttendanceDB.selectRaw(str_attendece_Criteria);

                    // Approved leave starting on the date, read only in the branch that handles
                    // neither a check-in nor its absence.
                    String str_leave_Criteria = "state = 'validate' and strftime('%Y-%m-%d',date_from) = '" + date + "' and employee_id =" + employee_id;
                    List<OEDataRow> queryResult_leave = hrLeaveDB.selectRaw(str_leave_Criteria);

                    if (queryResult_attendece.size() < 1)// RENDER eod_holiday , eod_absent
                    {
                        String str_holiday_Criteria = "strftime('%Y-%m-%d',date) = '" + date + "'";
                        List<OEDataRow> queryHoliday = hrCompanyHolidaysDB.selectRaw(str_holiday_Criteria);
                        if (queryHoliday.size() > 0)// if holiday -> H
                        {
                            tv.setTextColor(ContextCompat.getColor(mContext, R.color.light_grey));
                            tv.setText("H");
                        } else// RENDER eod_absent
                        {
                            tv.setTextColor(ContextCompat.getColor(mContext, R.color.android_tag_red));
                            tv.setText("A");
                        }
                    } else if (queryResult_attendece.size() > 0)// if attendence present -> P
                    {
                        tv.setTextColor(ContextCompat.getColor(mContext, R.color.android_tag_green_light));
                        tv.setText("P");
                    } else {
                        if (queryResult_leave.size() > 0)// if leave -> l
                        {
                            tv.setTextColor(ContextCompat.getColor(mContext, R.color.android_tag_blue_light));
                            tv.setText("L");
                        } else// RENDER eod_invalid
                        {
                            tv.setTextColor(ContextCompat.getColor(mContext, R.color.android_tag_red_light));
                            tv.setText("INV");
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            tv.setTextColor(ContextCompat.getColor(mContext, R.color.android_tag_red_light));
            tv.setText("ERR");

        }
    }
    /**
     * Sums the selected date's active beat schedules across the team and redraws both team bars.
     * Coverage is visited retailers against total retailers, and target is beat revenue against
     * schedule target. Any exception is printed, and both holders are then left as they were.
     */
    private void loadTeamTargetandCoverage()
    {
        try{
            int total_beats=0,visited_beats=0,target=0,ordervalue=0;
            // With no members the query is skipped and both bars are drawn as 0/0.
            if(this.members.size()>0)
            {
                String team_members  ="";

                for(int i=0;i<this.members.size();i++)
                {
                    // A member with no active field counts as active. For members with ids 4 and 7
                    // active and 9 inactive, the list becomes "4,7" and the query uses salesman_id
                    // in(4,7).
                    if((! this.members.get(i).hasField("active")) || this.members.get(i).getBoolean("active"))
                    {
                        if(team_members.length() > 0)
                        {
                            team_members = team_members.concat(",").concat(String.valueOf(this.members.get(i).getInt("id")));
                        }
                        else
                        {
                            team_members = String.valueOf(this.members.get(i).getInt("id"));
                        }
                    }

                }


                BeatScheduleDB beatscheduleDB = new BeatScheduleDB(mContext);
                String strCriteria = " strftime('%Y-%m-%d',schedule_date) = '" + TeamDashboardHome.selected_date + "' " +
                        "and schedule_active='true' and salesman_id in("+team_members+");";
                List<OEDataRow> queryResult = beatscheduleDB.selectRaw(strCriteria);
                for(OEDataRow row : queryResult)
                {
                    try{
                        total_beats+=row.getInt("retailer_count");
                    }catch(Exception e){
                    }

                    try{
                        visited_beats+=row.getInt("visited_count");
                    }catch(Exception e){
                    }

                    try{
                        target+=row.getInt("schedule_target");
                    }catch(Exception e){
                    }

                    try{
                        ordervalue+=row.getInt("beat_revenue");
                    }catch(Exception e){
                    }
                }
            }

            //set-coverage_cnt
            this.coverage_holder.removeAllViews();
            // The team bars use a 12 sp title, smaller than the 16 sp used in member rows.
            ShowProgressBar(total_beats,visited_beats , this.coverage_holder, "COVERAGE" , 1, 1, "VALUE", 0, 0, 0, 0, 12);

            //set-target_holder
            this.target_holder.removeAllViews();
            ShowProgressBar( target,ordervalue , this.target_holder, "TARGET" , 1, 1, "VALUE", 0, 0, 0, 0, 12);

        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * Adds a titled horizontal bar to renderHolder and returns it. A vertical layout holds a
     * header, with the title on the left and the value on the right, above a ProgressBar that has
     * max total and progress value. The done state chooses both the text color and the progress
     * drawable.
     */
    private ProgressBar ShowProgressBar(int total, int value, LinearLayout renderHolder, String title, int total_divide_by, int value_multiple_by, String renderfor,
                                        int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int titleTextSize)
    {
        boolean isDone = false;
        int fgColor = 0;

        // The comparison is strict and uses integer division. With total 10, divisor 2 and
        // multiplier 1 the threshold is 5, so a value of 5 is not done and 6 is. With total 9 and
        // divisor 2 the threshold is 4. All calls here pass 1 and 1, so a bar is done only when
        // value exceeds total.
        if (value > (total/total_divide_by)*value_multiple_by)
        {
            fgColor =  Color.parseColor("#4BCFBE");
            isDone = true;
        }
        else
        {
            fgColor = Color.parseColor("#FE6D4B");
            isDone = false;
        }

        // Weight 1 with MATCH_PARENT lets the bar stretch across the width of its vertical base
        // layout.
        LinearLayout.LayoutParams parambase_layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        parambase_layout.weight=1;
        parambase_layout.gravity = Gravity.CENTER;


        LinearLayout baseLayout = new LinearLayout(mContext);

        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        baseLayout.setGravity(Gravity.CENTER);

        RelativeLayout relativeLayout = new RelativeLayout(mContext) ;
        relativeLayout.setPadding(0, 10, 0, 10);

        TextView textView = new TextView(mContext);
        RelativeLayout.LayoutParams paramstextView = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramstextView.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
        textView.setLayoutParams(paramstextView);
        textView.setText(title + " ");
        textView.setPadding(0, 5, 0, 5);
        textView.setTextColor(Color.parseColor("#394751"));
        textView.setTextSize(titleTextSize);
        textView.setTypeface(null, Typeface.BOLD);
        relativeLayout.addView(textView,paramstextView);


        RelativeLayout.LayoutParams paramDoneIcon = null;
        {
            // value / total text on the right
            TextView txtValue = new TextView(mContext);
            paramDoneIcon = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramDoneIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
            paramDoneIcon.addRule(RelativeLayout.RIGHT_OF, txtValue.getId());
            // For "PCT" the text is value*100/total in integer maths, so 3 of 8 shows "37%". A
            // total of 0 throws an ArithmeticException, which the catch turns into "-". Every call
            // in this class passes "VALUE", which shows text such as "3/8".
            if (renderfor == "PCT")
            {
                try {
                    txtValue.setText((value * 100 ) / total + "%");
                }
                catch (Exception ex)
                {
                    txtValue.setText("-");
                }
            }
            else
            {
                txtValue.setText(value + "/" + total);
            }
            txtValue.setPadding(0, 5, 0, 5);
            txtValue.setTextColor(fgColor);
            txtValue.setTextSize(16);
            txtValue.setTypeface(null, Typeface.BOLD);
            relativeLayout.addView(txtValue,paramDoneIcon);


        }
        baseLayout.addView(relativeLayout);
        ProgressBar hp = new ProgressBar(mContext, null,
                android.R.attr.progressBarStyleHorizontal);
        // When value exceeds total the bar simply shows as full, because the ProgressBar limits
        // progress to its max.
        hp.setMax(total);
        {
            if (isDone == true)
            {

                hp.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar));

            }
            else{

                hp.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar_red));

            }

        }
        hp.setProgress(value);
        // The color is applied to the indeterminate drawable. The determinate look comes from the
        // drawable chosen above.
        hp.getIndeterminateDrawable().setColorFilter(fgColor, PorterDuff.Mode.SRC_IN );
        baseLayout.addView(hp, parambase_layout);
        renderHolder.addView(baseLayout);
        return hp;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        loadTeamTargetandCoverage();
    }

    /**
     * Replaces the member list. Through the override above this redraws both the rows and the team
     * bars.
     */
    public void setData(List<OEDataRow> data) {
        this.members = data;
        notifyDataSetChanged();
    }




}
