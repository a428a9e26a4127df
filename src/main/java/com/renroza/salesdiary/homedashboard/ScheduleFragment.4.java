package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.hrattendance.HrAttendanceCalendar;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrattendance.TeamAttendance;
import com.renroza.salesdiary.hrleaves.HrCompanyHolidaysDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.lead.LeadTeamPage;
import com.renroza.salesdiary.lead.LeadsList;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.visits.VisitsDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Home dashboard fragment that fills the attendance card and the two lead cards (non-sale leads
 * and sale leads) from the local database.
 */
public class ScheduleFragment extends BaseFragment{

    private LinearLayout attendance_card;
    TextView present,absent,half_day,lomd,approved_leaves;

    TextView txv_present,txv_absent,txv_half_day,txv_lomd;private Context context;

    LinearLayout leadCardView,salesLeadCardView;

    TextView todays_visit_incomplete,todays_sales_visit_incomplete;

    TextView txv_leadcard_overdue,txv_leadcard_active_lead,leadcard_todays_visit;
    TextView txv_salesleadcard_overdue,txv_salesleadcard_active_lead,salesleadcard_todays_visit;

    TextView leadHeader,activeLeadTV;
    List<OEDataRow> meetingList = new ArrayList<>();
    List<OEDataRow> overdueList = new ArrayList<>();
    List<OEDataRow> todayList = new ArrayList<>();

    List<OEDataRow> saleMeetingList = new ArrayList<>();
    List<OEDataRow> saleOverdueList = new ArrayList<>();
    List<OEDataRow> saleTodayList = new ArrayList<>();

    /**
     * Fills today's present, absent and half-day counts, the month's approved leaves, and the
     * month's unaccounted days. Any query failure is printed and leaves the remaining fields
     * unset.
     */
    private void loadAttendance()
    {
        attendance_card.setVisibility(View.VISIBLE);

        // Bold is used for the count values and semi-bold for their captions.
        final Typeface myFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        final Typeface myFont1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");

        present.setTypeface(myFont);
        txv_present.setTypeface(myFont1);

        absent.setTypeface(myFont);
        txv_absent.setTypeface(myFont1);

        half_day.setTypeface(myFont);
        txv_half_day.setTypeface(myFont1);


        lomd.setTypeface(myFont);
        txv_lomd.setTypeface(myFont1);



        attendance_card.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                SalesTeamDB db = new SalesTeamDB(mContext);
                // Team leads open the team attendance view. Everyone else opens their own
                // attendance calendar.
                if(db.CheckisTeamLead(OEUser.current(getActivity()).getUserId()) != true)  {

                    new AppScope(mContext).main().startChildFragment(new HrAttendanceCalendar(), null, true);
                }
               else
                {
                    new AppScope(mContext).main().startChildFragment(new TeamAttendance(), null, true);
                }

            }
        });
        try {

            // Today's plain check-ins only: rows with an overwrite activity are half days and are
            // counted separately. Employees on validated leave starting today and employees whose
            // user is inactive are excluded.
            List<OEDataRow> myattendance=new HrAttendanceDB(getActivity()).selectRaw("overwrite_activity_id is null AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '"+ OEDate.getTodayServerStartDate(OEDate.getLocalDay())+"' AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= '"+OEDate.getTodayServerEndDate(OEDate.getLocalDay())+"' and employee_id not in (select employee_id from hr_leave where state = 'validate' and strftime('%Y-%m-%d',date_from) = '"+ OEDate.getDay() +"') and employee_id not in ( select he.id from hr_employee he   left join res_users ru on ru.id = he.user_id  where ru.active = 'false')");

            // Active team headcount is the base for both the absent count and the unaccounted-days
            // figure.
            int members = new SalesTeamDB(getActivity()).getMyTeamActiveMembers().size();

            // Counts validated leaves starting today. The month-end bound only drops a leave that
            // starts on the month's last day.
            String leaves_count = "select count(id) from hr_leave where state = 'validate' and strftime('%Y-%m-%d',date_from) = '"+ OEDate.getDay() +"'" +
                    "  and strftime('%Y-%m-%d',date_from) < '"+ OEDate.getMonthEndDate().substring(0,10) +"' ";



            double get_leave_count =0;
            Cursor health = new HrLeaveDB(getActivity()).RawQuery(leaves_count);
            if (health.moveToFirst()) {
                get_leave_count = health.getInt(0);
            }

            health.close();

            // Half days are attendance rows whose overwrite activity type has action_type 'Half
            // Day'. Inactive users are excluded, matching the present query.
            String health_visit_query = "select count(hr.id) from hr_attendance hr  left join beat_orders bo on bo.id = hr.overwrite_activity_id left join beat_activity_type bat on bo.type_id = bat.id   where bat.action_type = 'Half Day'and strftime('%Y-%m-%d',hr.check_in) = '"+ OEDate.getDay() +"' " +
                    "and hr.overwrite_activity_id is not null and hr.employee_id not in ( select he.id from hr_employee he  left join res_users ru on ru.id = he.user_id  where ru.active = 'false')";


            double get_healthcount =0;
            Cursor health_visit = new HrAttendanceDB(getActivity()).RawQuery(health_visit_query);
            if (health_visit.moveToFirst()) {
                get_healthcount = health_visit.getInt(0);
            }

            health_visit.close();

            List<OEDataRow> holiday=new HrCompanyHolidaysDB(context).selectRaw("strftime('%Y-%m-%d',date) = '"+OEDate.getDay()+"'");


            // On a company holiday every active member counts as present, and half days and
            // absences are shown as 0.
            if(holiday.size()>0)
            {
                half_day.setText("0");
                present.setText(""+members);
                absent.setText("0");
            }
            else
            {
                half_day.setText(String.valueOf(get_healthcount));
                // A half day counts as half a presence, and the division is floating point because
                // the count is a double. For example, 8 check-ins and 3 half days give "9.5", and
                // with 12 members and 1 leave absent is 12 - (9.5 + 1) = "1.5". Whole values
                // display as "3.0".
                present.setText(String.valueOf(myattendance.size()+(get_healthcount / 2)));
                absent.setText(String.valueOf(members - (myattendance.size()+ (get_healthcount / 2) + get_leave_count)));
            }



            // Validated leaves starting from the first of the month up to, but not including, the
            // month's last date.
            String leaves = "select count(id) from hr_leave where state = 'validate' and strftime('%Y-%m-%d',date_from) >= '"+ OEDate.getMonthStartDate().substring(0,10) +"'" +
                    "  and strftime('%Y-%m-%d',date_from) < '"+ OEDate.getMonthEndDate().substring(0,10) +"' ";


            double get_leaves=0;
            Cursor leave = new HrLeaveDB(getActivity()).RawQuery(leaves);
            if (leave.moveToFirst()) {
                get_leaves = leave.getInt(0);
            }

            leave.close();

            approved_leaves.setText(String.valueOf(get_leaves));


            // Single row of month-to-date totals. worked_days is plain check-ins plus validated
            // leaves plus company holidays. Half days are returned separately so they can be
            // weighted by one half.
            String getPresentQuery=" select (A.present_count+ B.leave_count + C.holiday_count) as worked_days, D.half_day_count as half_day_count from  " +
                    "  (select count(ha.id) as present_count from hr_attendance ha   where ha.overwrite_activity_id is null  AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '"+ OEDate.getTodayServerStartDate(OEDate.getMonthStartDate().substring(0,10))+"' " +
                    "and strftime('%Y-%m-%d',ha.check_in) <= '"+OEDate.getDay()+"'  )A  " +
                    "join   (select count(hl.id) as leave_count from hr_leave as hl    where strftime('%Y-%m-%d',hl.date_from) >= '"+ OEDate.getMonthStartDate().substring(0,10) +"' " +
                    "and strftime('%Y-%m-%d',hl.date_from) <= '"+OEDate.getDay()+"' and hl.state = 'validate' )B  " +
                    "join   (select count(hcl.id) as holiday_count from hr_company_holidays as hcl    where strftime('%Y-%m-%d',hcl.date) >= '"+ OEDate.getMonthStartDate().substring(0,10) +"' " +
                    "and strftime('%Y-%m-%d',hcl.date) <= '"+OEDate.getDay()+"')C  " +
                    "join(  select count(hr.id) as half_day_count from hr_attendance hr  left join beat_orders bo on bo.id = hr.overwrite_activity_id " +
                    "  left join beat_activity_type bat on bo.type_id = bat.id    where bat.action_type = 'Half Day'and strftime('%Y-%m-%d',hr.check_in) >= " +
                    "'"+ OEDate.getMonthStartDate().substring(0,10) +"'  and strftime('%Y-%m-%d',hr.check_in) <= '"+OEDate.getDay()+"' " +
                    "and hr.overwrite_activity_id is not null)D";


            double get_present=0;

            // This local cursor shadows the present TextView field until the end of the try block.
            Cursor present = new HrLeaveDB(getActivity()).RawQuery(getPresentQuery);
            if (present.moveToFirst()) {
                // For example, 40 worked days and 4 half days give 42.0.
                get_present = present.getInt(0) + present.getDouble(1) / 2;
            }

            present.close();

            // days of the month so far for all active members, minus days accounted for
            double working_days = (members * Calendar.getInstance().get(Calendar.DATE) - ((get_present)));
            // For example, 5 members on the 10th with 42.0 accounted days give 5 * 10 - 42.0 =
            // "8.0".
            lomd.setText(String.valueOf(working_days));




        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sale-lead card: counts sale leads in alert stages and the team's draft sale visits, split by
     * planned date into upcoming, today and overdue.
     */
    private void RenderSalesLeadsCard() {
        List<OEDataRow> alertlead = new ArrayList<>();
        try {
            alertlead = new LeadsDB(mContext).selectRaw("type = 'sale' and stage_id in (select id from crm_stage where type = 'alert')");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean flag =false;
        if(alertlead.size()>0)
            flag=true;

        txv_salesleadcard_active_lead.setText(""+alertlead.size());


        try {
            VisitsDB db = new VisitsDB(mContext);

            // The member list's string form "[1, 2, 3]" is reduced to "1, 2, 3" for the IN clause.
            String GroupedChildList = new ResUsersDB(mContext).getMembersList().toString().replace("[","").replace("]","");
            // Planned dates are compared as 'YYYY-MM-DD' strings, so string order matches date
            // order: greater is upcoming, equal is today, and less is overdue.
            saleMeetingList= db.selectRaw("strftime('%Y-%m-%d',planned_time) > '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='sale' and user_id in ("+GroupedChildList+")");
            saleTodayList= db.selectRaw("strftime('%Y-%m-%d',planned_time) = '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='sale' and user_id in ("+GroupedChildList+")");
            saleOverdueList= db.selectRaw("strftime('%Y-%m-%d',planned_time) < '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='sale' and user_id in ("+GroupedChildList+")");


        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }



        // No visits today sets the flag as well, so the card is shown when there are alert leads,
        // overdue visits, or an empty today list.
        if (saleTodayList.size() == 0) {
            salesleadcard_todays_visit.setText("0");
            todays_sales_visit_incomplete.setVisibility(View.GONE);
            flag=true;
        } else {
            salesleadcard_todays_visit.setText(saleTodayList.size() + "");
            todays_sales_visit_incomplete.setVisibility(View.VISIBLE);
        }

        leadHeader.setText(LabelConfigModel.Leads);
        activeLeadTV.setText("Active " + LabelConfigModel.Leads);
        // The list is read at click time. With visits today the list opens filtered by action
        // "today", otherwise it opens unfiltered.
        salesleadcard_todays_visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saleTodayList.size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "today");
                    new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);
                } else {
                    new AppScope(mContext).main().startChildFragment(new LeadsList(), null, true);
                }
            }
        });

        // The flag check below sets the card's final visibility.
        if (saleMeetingList.size() > 0 || saleOverdueList.size() > 0 || saleTodayList.size() > 0) {
            salesLeadCardView.setVisibility(View.VISIBLE);
        } else {
            salesLeadCardView.setVisibility(View.GONE);
        }

        if (saleOverdueList.size() > 0) {
            txv_salesleadcard_overdue.setText(saleOverdueList.size() + "");
            flag = true;
        } else {
            txv_salesleadcard_overdue.setText("0");
        }


        if (flag == true) {
            salesLeadCardView.setVisibility(View.VISIBLE);
            // Both targets receive lead_type "sale". Team leads get the team page, and others get
            // their own list.
            salesLeadCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        SalesTeamDB db = new SalesTeamDB(mContext);
                        if (db.CheckisTeamLead(OEUser.current(getActivity()).getUserId()) == true) {
                            Bundle bundle = new Bundle();
                            bundle.putString("lead_type","sale");
                            new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), bundle, true);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("lead_type","sale");
                            new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);


                        }
                    } catch (Exception e) {
                        // onClick cannot throw checked exceptions, so failures are rethrown
                        // unchecked.
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            salesLeadCardView.setVisibility(View.GONE);
        }

    }

    /**
     * Same layout and rules as the sale-lead card, but for leads whose type is not 'sale' and
     * visits with partner_type 'leads'.
     */
    private void RenderLeadsCard() {
        List<OEDataRow> alertlead = new ArrayList<>();
        try {
            alertlead = new LeadsDB(mContext).selectRaw("type != 'sale' and stage_id in (select id from crm_stage where type = 'alert')");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean flag =false;
        if(alertlead.size()>0)
            flag=true;

        txv_leadcard_active_lead.setText(""+alertlead.size());


        try {
            VisitsDB db = new VisitsDB(mContext);

            String GroupedChildList = new ResUsersDB(mContext).getMembersList().toString().replace("[","").replace("]","");
            meetingList= db.selectRaw("strftime('%Y-%m-%d',planned_time) > '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='leads' and user_id in ("+GroupedChildList+")");
            todayList= db.selectRaw("strftime('%Y-%m-%d',planned_time) = '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='leads' and user_id in ("+GroupedChildList+")");
            overdueList= db.selectRaw("strftime('%Y-%m-%d',planned_time) < '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='leads' and user_id in ("+GroupedChildList+")");


        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }



        if (todayList.size() == 0) {
            leadcard_todays_visit.setText("0");
            todays_visit_incomplete.setVisibility(View.GONE);
            flag=true;
        } else {
            leadcard_todays_visit.setText(todayList.size() + "");
            todays_visit_incomplete.setVisibility(View.VISIBLE);
        }

        leadHeader.setText(LabelConfigModel.Leads);
        activeLeadTV.setText("Active " + LabelConfigModel.Leads);
        leadcard_todays_visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (todayList.size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "today");
                    new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);
                } else {
                    new AppScope(mContext).main().startChildFragment(new LeadsList(), null, true);
                }
            }
        });

        if (meetingList.size() > 0 || overdueList.size() > 0 || todayList.size() > 0) {
            leadCardView.setVisibility(View.VISIBLE);
        } else {
            leadCardView.setVisibility(View.GONE);
        }

        if (overdueList.size() > 0) {
            txv_leadcard_overdue.setText(overdueList.size() + "");
            flag = true;
        } else {
            txv_leadcard_overdue.setText("0");
        }


        if (flag == true) {
            leadCardView.setVisibility(View.VISIBLE);
            leadCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        LeadsDB leadsDB = new LeadsDB(context);
                        // Active non-sale leads decide what a non-lead user sees. If any exist, a
                        // lead-type popup appears. Otherwise the list opens directly with type
                        // "lead".
                        List<OEDataRow> countleads = leadsDB.selectRaw("active = 'true' and type is not 'sale'");
                        SalesTeamDB db = new SalesTeamDB(mContext);
                        if (db.CheckisTeamLead(OEUser.current(getActivity()).getUserId()) == true) {

                            Bundle bundle = new Bundle();

                            // Team leads open the team page with an empty bundle, so no lead_type
                            // is set.
                            new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), bundle, true);

                        } else {
                            if(countleads.size() > 0) {
                               ScheduleFragment.showLeadTypeSelectionpopup(mContext, OEUser.current(getActivity()).getUserId(), "");
                            }else{
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "lead");
                                new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);
                            }

                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            leadCardView.setVisibility(View.GONE);
        }

    }

}
