package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.daily_goal.DailyGoalDB;
import com.renroza.salesdiary.daily_goal.DailyGoalDetails;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.requests.ChangeRequestList;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.requests.RequestTeamPage;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.github.lzyzsd.circleprogress.ArcProgress;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and updates the home schedule cards: van sales visibility, service request counts,
 * daily goal progress and status, and change request summaries.
 */
public class ScheduleFragment extends BaseFragment {
    private View viewmain;
    private int userid;
    private Context context;

    ArcProgress daily_goals_progress;

    View bottomIndicator;
    TextView tvDailyGoalsStatus, pendingRequests;
    LinearLayout vansales_layout, changeRequestCard, dailyGoalSettingCard, delayedLyt;
    /**
     * False until set, which keeps the van sale card and the daily goal card hidden.
     */
    boolean attendanceMarked = false;

    TextView gateMeetingApproved,gateMeetingNotStarted,gateMeetingCompleted,gateMeetingSettled,gateMeetingPending,serviceAssigned,serviceResolved,serviceInprogress,serviceDelayed;
    ImageView gateMeetingIcon;
    public List<OEDataRow> mBeatList = new ArrayList<>();

    /*
     * Showing vansales layout....
     *
     * */
    private void vansaleCardVisibility() {
        // When the feature is not installed, visibility is left as the layout defines it. When
        // installed, the card follows attendance.
        if (ModulesConfig.IsInstalled("feature_schedule_vansale_automatically", mContext)) {
            if (attendanceMarked) {
                vansales_layout.setVisibility(View.VISIBLE);
            } else
                vansales_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Counts service requests per status for the card. A status with no rows is shown as "0".
     */
    private void loadServiceModuleCard() throws Exception {
        OEDataRow job_stages = new OEDataRow();
        Cursor cursor = new ServiceRequestsDB(mContext).RawQuery("select status,count(status) from service_requests where status in ('assigned','resolved','inprogress') group by status");
        // A null or empty cursor leaves job_stages empty, so every count below falls back to "0".
        if (cursor != null && cursor.moveToFirst()) {
            do {
                job_stages.put(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());
        }
        if (job_stages.hasField("assigned")){
            serviceAssigned.setText(job_stages.getString("assigned"));
        }else{
            serviceAssigned.setText("0");
        }
        // In SQL a NULL delayed_reason never satisfies != 'null', so only rows with some reason
        // text other than the literal string 'null' count as delayed.
        List<OEDataRow> delayed=new ServiceRequestsDB(context).selectRaw(" status = 'inprogress' and delayed_reason != 'null'");
        if (delayed.size() > 0){
            delayedLyt.setVisibility(View.VISIBLE);
            serviceDelayed.setText("" + delayed.size());
        } else {
            delayedLyt.setVisibility(View.GONE);
        }
        if (job_stages.hasField("inprogress")){
            // Delayed rows are a subset of in-progress rows, so they are subtracted to avoid
            // counting them twice: 7 in progress with 2 delayed shows 5 here and 2 in the delayed
            // box.
            serviceInprogress.setText("" + (job_stages.getInt("inprogress") - delayed.size()));
        }else{
            serviceInprogress.setText("0");
        }

        if (job_stages.hasField("resolved")){
            serviceResolved.setText(job_stages.getString("resolved"));
        }else{
            serviceResolved.setText("0");
        }
    }

    private void loadDailyGoalManagerCard() {
        try {
            // The date test on dg makes the left join act like an inner join, so users without a
            // goal today drop out here and show up only in the not-started figure.
            String query="select status, count(status) from res_users ru left join daily_goal dg on dg.user_id = ru.id " +
                    "where ru.active = 'true' and status is not null and " +
                    "strftime('%Y-%m-%d',dg.date) ='" + OEDate.getLocalDay() + "' group by status";
            OEDataRow gate_meeting_stages = new OEDataRow();
            Cursor cursor = new ServiceRequestsDB(mContext).RawQuery(query);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    gate_meeting_stages.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
            // Counts default to zero, so a status with no rows today adds nothing to the total
            // that is subtracted below.
            int pending=0,approved=0,completed=0,settled=0;
            if (gate_meeting_stages.hasField("pending")){
                gateMeetingPending.setText(gate_meeting_stages.getString("pending"));
                pending = gate_meeting_stages.getInt("pending");
            }else{
                gateMeetingPending.setText("0");   }
            if (gate_meeting_stages.hasField("approved")){
                gateMeetingApproved.setText(gate_meeting_stages.getString("approved"));
                approved = gate_meeting_stages.getInt("approved");
            }else { gateMeetingApproved.setText("0");}
            if (gate_meeting_stages.hasField("completed")){
                gateMeetingCompleted.setText(gate_meeting_stages.getString("completed"));
                completed = gate_meeting_stages.getInt("completed");
            }else { gateMeetingCompleted.setText("0");}
            if (gate_meeting_stages.hasField("settled")){
                gateMeetingSettled.setText(gate_meeting_stages.getString("settled"));
                settled = gate_meeting_stages.getInt("settled");
            }else { gateMeetingSettled.setText("0");}
            int teamMember=new SalesTeamDB(context).getMyTeamActiveMembers().size();
            // Members with no goal today count as not started. Statuses other than the four read
            // above are also not subtracted: 10 members with 3 pending, 2 approved and 1 completed
            // gives 4.
            int notStarted=teamMember-(pending+approved+completed+settled);
            gateMeetingNotStarted.setText(""+notStarted);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void loadDailyGoalCard() throws Exception {

        // These guards run in order and each hides the card and returns, so the listener below is
        // attached only when every check passes.
        if (!attendanceMarked || !ModulesConfig.IsInstalled("module_daily_meeting", mContext)) {
            dailyGoalSettingCard.setVisibility(View.GONE);
            return;
        }
        // A user without a goal_tmpl_id value on their res_users row cannot use daily goals, so
        // the card stays hidden.
        if (!new ResUsersDB(mContext).select(OEUser.current(mContext).getUserId()).hasField("goal_tmpl_id")) {
            dailyGoalSettingCard.setVisibility(View.GONE);
            return;
        }
        // The card is hidden only when today's goal is missing and creation is disabled. An
        // existing goal keeps it visible even with creation disabled.
        if (new DailyGoalDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "'").size() == 0
                && ModulesConfig.IsInstalled("feature_disable_daily_goal_create", mContext)) {
            dailyGoalSettingCard.setVisibility(View.GONE);
            return;
        }
        dailyGoalSettingCard.setVisibility(View.VISIBLE);
        String where = " where strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "' and user_id = " +
                OEUser.current(mContext).getUserId();

        List<OEDataRow> goals = new ArrayList<>();
        // An aggregate without GROUP BY returns one row even when no goal line matches, so the
        // loop below runs once and goals is non-empty whenever the cursor has that row.
        String query = "  select sum(coalesce(dgl.achievement,0)) as achievement,sum(coalesce(dgl.target,0)) as target from daily_goal_line dgl  " +
                " left join daily_goal dg on dg.id = dgl.goal_id  " +
                where;
        Cursor cursor = new DailyGoalDB(mContext).RawQuery(query);
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("target", "target", BaseFields.numeric()));
        columns.add(new OEColumn("achievement", "achievement", BaseFields.numeric()));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn column : columns) {
                    row.put(column.getName(), new DailyGoalDB(mContext).createRowData(column, cursor));
                }
                // The percentage is achievement over target, capped at 100. 45 of 60 gives 75, and
                // 90 of 60 gives 100.
                if (row.hasField("target") && row.hasField("target") && row.getInt("target") > 0) {
                    float achieved = row.getFloat("achievement") * 100 / row.getFloat("target");
                    if (achieved > 100) {
                        achieved = 100;
                    }
                    row.put("percentage", achieved);
                } else {
                    // With no positive target, any achievement counts as complete. When both are
                    // zero no percentage is set and the arc shows 0 in red.
                    if (row.hasField("achievement") && row.getFloat("achievement") > 0) {
                        row.put("percentage", 100);
                    }
                }
                goals.add(row);
            } while (cursor.moveToNext());
        }

        if (goals.size() > 0) {
            daily_goals_progress.setVisibility(View.VISIBLE);
            OEDataRow goal = goals.get(0);
            if (goal.hasField("percentage")) {
                daily_goals_progress.setProgress(goal.getInt("percentage"));
                // Bands are strict: above 80 is green, above 50 to 80 is yellow, and 50 or below
                // is red.
                if (goal.getFloat("percentage") > 80) {
                    daily_goals_progress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    daily_goals_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (goal.getFloat("percentage") > 50) {
                    daily_goals_progress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    daily_goals_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));

                } else {
                    daily_goals_progress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    daily_goals_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                }

            } else {
                daily_goals_progress.setProgress(0);
                daily_goals_progress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                daily_goals_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));

            }

        } else {
            daily_goals_progress.setVisibility(View.GONE);
        }

        List<OEDataRow> dailyGoalList = new DailyGoalDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "'");
        // Only the first goal row of today is read, and status matching ignores case. Any other
        // status asks the user to set goals. With no row, the text and colours are left unchanged.
        if (dailyGoalList.size() > 0 && dailyGoalList.get(0).hasField("status")) {
            if (dailyGoalList.get(0).getString("status").equalsIgnoreCase("pending")) {
                tvDailyGoalsStatus.setText("Goals pending approval.");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.yellowProgress), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.yellowProgress));
            } else if (dailyGoalList.get(0).getString("status").equalsIgnoreCase("approved")) {
                tvDailyGoalsStatus.setText("Goals are approved.");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));

            } else if (dailyGoalList.get(0).getString("status").equalsIgnoreCase("completed")) {
                tvDailyGoalsStatus.setText("Goals are Completed.");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.greenProgress), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.greenProgress));

            } else if (dailyGoalList.get(0).getString("status").equalsIgnoreCase("settled")) {
                tvDailyGoalsStatus.setText("Goals are Settled.");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.greenProgress), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.greenProgress));

            } else {
                tvDailyGoalsStatus.setText("Kindly set your " + LabelConfigModel.DailyGoals + ".");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.pinkProgress), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.pinkProgress));
            }
        }

        dailyGoalSettingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pass today's active beat schedule ids to the goal details page
                Bundle args = new Bundle();
                args.putInt("userID", OEUser.current(mContext).getUserId());
                // Schedules are fetched only while the list is empty, so after the first load the
                // same list is reused on later clicks. A list assigned from outside is used as is.
                if (mBeatList.isEmpty())
                 mBeatList = db(getActivity()).selectRaw("id>0 and beat_plan_id >0 and salesman_id=" + userid + " and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "' and schedule_active = 'true' " + " order by schedule_active asc,id desc");
                String beatplan_ids = "";
                for (OEDataRow rows : mBeatList) {
                    beatplan_ids +=    rows.getInt("id")+",";
                }
                // This drops the trailing comma, so ids 4 and 9 become "4,9". With no schedules
                // the key is left out of the bundle.
                if(!beatplan_ids.equalsIgnoreCase(""))
                args.putString("beat_schedule_ids",beatplan_ids.substring(0, beatplan_ids.length() - 1));
                scope.main().startChildFragment(new DailyGoalDetails(), args, true);

            }
        });
    }



    private void loadChangeRequest() throws Exception {
        if (!ModulesConfig.IsInstalled("module_requests",mContext)){
            changeRequestCard.setVisibility(View.GONE);
            return;
        }
        // Visibility depends only on draft requests of every group, while the per-type rows below
        // are rebuilt whether or not the card ends up shown.
        List<OEDataRow> myCrList = new OutletChangeRequestDB(mContext).selectRaw("status ='draft' ");
        Cursor cursor = new OutletChangeRequestDB(mContext).RawQuery(
                "select group_type as type,  SUM(CASE WHEN status = 'draft' THEN 1 ELSE 0 END) AS pending_count,  "
                        + "SUM(CASE WHEN status = 'accepted' THEN 1 ELSE 0 END) AS approved_count,  SUM(CASE WHEN status = 'rejected' THEN 1 ELSE 0 END) AS rejected_count  "
                        + "from outlet_change_request group by group_type ");
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("type", "type", BaseFields.varchar(256)));
        columns.add(new OEColumn("pending_count", "pc", BaseFields.integer()));
        columns.add(new OEColumn("approved_count", "ac", BaseFields.integer()));
        columns.add(new OEColumn("rejected_count", "rc", BaseFields.integer()));
        LinearLayout layoutAVByMonth = (LinearLayout) viewmain.findViewById(R.id.valuesLayout);
        // Old rows are cleared so that repeated loads do not stack duplicate entries.
        layoutAVByMonth.removeAllViews();
        List<OEDataRow> teamOutcomes = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn column : columns) {
                    // Values are looked up by the aliases in the query above, so renaming an alias
                    // there requires the same change here.
                    row.put(column.getName(),
                            cursor.getString(cursor.getColumnIndex(column.getName())));
                }
                teamOutcomes.add(row);
            } while (cursor.moveToNext());
        }
        if (teamOutcomes.size() > 0) {
            for (OEDataRow orders : teamOutcomes) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout orderItem = (LinearLayout) inflater.inflate(
                        R.layout.cr_details_item_new, null);
                TextView type = (TextView) orderItem.findViewById(R.id.type);
                TextView pending = (TextView) orderItem.findViewById(R.id.pending);
                TextView approved = (TextView) orderItem.findViewById(R.id.approved);
                TextView rejected = (TextView) orderItem.findViewById(R.id.rejected);
                // Missing counts show as blank, not zero. A row without a type is labelled
                // "Default".
                if (orders.hasField("type"))
                    type.setText(orders.getString("type"));
                else
                    type.setText("Default");
                if (orders.hasField("pending_count"))
                    pending.setText(orders.getString("pending_count"));
                else
                    pending.setText("");
                if (orders.hasField("approved_count"))
                    approved.setText(orders.getString("approved_count"));
                else
                    approved.setText("");
                if (orders.hasField("rejected_count"))
                    rejected.setText(orders.getString("rejected_count"));
                else
                    rejected.setText("");
                layoutAVByMonth.addView(orderItem);
            }
        }

        if (myCrList.size() > 0) {
            changeRequestCard.setVisibility(View.VISIBLE);
            pendingRequests.setText("Pending :"+myCrList.size());
            // Team leads open the team request page and everyone else opens their own list. The
            // listener is replaced on every load.
            if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                changeRequestCard.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        scope.main().startChildFragment(new RequestTeamPage(), null, false);
                    }
                });
            } else {
                changeRequestCard.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        scope.main().startChildFragment(new ChangeRequestList(), null, false);
                    }
                });
            }
        } else {
            changeRequestCard.setVisibility(View.GONE);
        }
    }


}
