/*
 * Binds each SecondarySalesModel card to a dashboard row that shows secondary sales performance
 * against target, a pace-coloured progress bar, an unplanned order count, an optional monthly
 * target figure and a working days line. onBindViewHolder fills the plain text fields, then hands
 * off to initProgress for the percentage, colours, click handler and team-based working days, and
 * to RenderMonthlyPerformance only when the feature_monthly_performance module is installed. The
 * constructor's mContext is shared by binding, database access, user lookup and the font loading
 * in VHItem. Row clicks go to an optional ListItemClickListener along with the adapter position.
 */
package com.renroza.salesdiary.homedashboard.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.homedashboard.models.SecondarySalesModel;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SecondarySalesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list reference, so a null
     * argument leaves it null, which getItemCount turns into zero rows.
     */
    private List<SecondarySalesModel> secondarySalesCards = new ArrayList<>();

    private int rowLayout;
    /**
     * Used for colour resources, the database helpers, the current user lookup, the module check
     * and the asset fonts.
     */
    private Context mContext;

    public SecondarySalesAdapter(List<SecondarySalesModel> secondarySalesCards, int rowLayout, Context context) {
        this.secondarySalesCards = secondarySalesCards;
        this.rowLayout = rowLayout;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        // The label is built even when it ends up hidden. For example, 3 gives "(3 Unplanned
        // Orders)".
        int unplannedorders=secondarySalesCards.get(i).getUnplannedorders();
        String orders = "("+unplannedorders+" Unplanned Orders)";

        // Zero or negative performance and target values are shown as "0".
        if(secondarySalesCards.get(i).getPerformance() > 0){
            ((VHItem) viewHolder).tvSecondaySalesPerformance.setText(String.valueOf(secondarySalesCards.get(i).getPerformance()));
        }else {
            ((VHItem) viewHolder).tvSecondaySalesPerformance.setText("0");
        }
        if(secondarySalesCards.get(i).getTarget() > 0) {
            ((VHItem) viewHolder).tvSecondaySalesTarget.setText(String.valueOf(secondarySalesCards.get(i).getTarget()));
        }else{
            ((VHItem) viewHolder).tvSecondaySalesTarget.setText("0");
        }
        // With zero or fewer unplanned orders the line is set to GONE, so it takes no space. Both
        // branches set visibility because holders are recycled between rows.
        if(unplannedorders>0){
            ((VHItem) viewHolder).tvSecondaySalesUnplannedOrders.setVisibility(View.VISIBLE);
            ((VHItem) viewHolder).tvSecondaySalesUnplannedOrders.setText(orders);
        }else{
            ((VHItem) viewHolder).tvSecondaySalesUnplannedOrders.setVisibility(View.GONE);
        }
        // Sets the percentage, the colours and the working days line, and attaches the View All
        // listener.
        initProgress(viewHolder, i);
        // Visibility is set in both branches so a recycled holder does not keep the panel state
        // from an earlier row.
        if (ModulesConfig.IsInstalled("feature_monthly_performance", mContext)) {
            ((VHItem) viewHolder).month_performance_lyt.setVisibility(View.VISIBLE);
            RenderMonthlyPerformance(viewHolder, mContext);
        }
        else
            ((VHItem) viewHolder).month_performance_lyt.setVisibility(View.GONE);
    }

    /**
     * Reads the current user's target from monthly_target for the current month and writes it as a
     * whole number, or 0 when no row matches. An exception is printed and leaves the text as it
     * was.
     */
    private void RenderMonthlyPerformance(RecyclerView.ViewHolder viewHolder,Context mContext) {
        try {
            // Keeps the first ten characters of each boundary so they compare as text with
            // strftime's '%Y-%m-%d' output. The lower bound is inclusive and the end date is
            // exclusive.
            String sqlQTarget = "select target from monthly_target where salesman_id = " + OEUser.current(mContext).getUserId() + " and strftime('%Y-%m-%d',month) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' and strftime('%Y-%m-%d',month) < '" + OEDate.getMonthEndDate().substring(0, 10) + "' ";
            Cursor curT = new BeatScheduleDB(mContext).RawQuery(sqlQTarget);
            int count = 0;
            // Only the first matching row is read.
            if (curT.moveToFirst())
                count = curT.getInt(0);
            curT.close();
            ((VHItem) viewHolder).txvMonthPerformance.setText(String.valueOf(count));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Computes performance as a share of target and colours the figures and bar by comparing that
     * share with the month's elapsed days. It then fills tvWorkingDays from the beat schedules of
     * the user or their team.
     */
    private void initProgress(final RecyclerView.ViewHolder viewHolder, final int i) {
        float per = 0;
        long target=secondarySalesCards.get(i).getTarget();
        long peformance=secondarySalesCards.get(i).getPerformance();
        try {
            // Both values must be positive. A zero target never reaches the division, and either
            // value at zero or below gives a grey "0%" bar.
            if (target > 0 && peformance > 0) {
                // The division is done on longs before conversion to float, so the fraction is
                // dropped. With performance 333 and target 1000, 33300 / 1000 = 33.
                per=(((peformance * 100) / target));
                // per is already whole at this point, so rounding leaves it unchanged: 33.0
                // becomes 33.
                int percentage = Math.round(per);
                String pe = percentage + "%";
                ((VHItem) viewHolder).tvSecondaySalesPercentage.setText(pe);
                ((VHItem) viewHolder).progressSecondaySales.setProgress(per);
                ((VHItem) viewHolder).progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                float dayPercentage = 0.0f;

                // Calendar.getInstance() gives the device's current date in its default time zone.
                Calendar c = Calendar.getInstance();
                int day = c.get(Calendar.DATE);
                // Expected pace is the day of the month as a share of the days in the month, in
                // integer arithmetic: on the 15th of a 31-day month, 1500 / 31 = 48.
                dayPercentage =  (day*100) / c.getActualMaximum(Calendar.DAY_OF_MONTH);
                secondarySalesCards.get(i).getCount();

                // Colour by pace: at or above it is green, at least half of it is yellow, below
                // half is red. On the 15th of a 31-day month that is 48 and up green, 24 to 47
                // yellow, under 24 red.
                if (per >= dayPercentage) {
                    ((VHItem) viewHolder).tvSecondaySalesPercentage.setText(pe);
                    ((VHItem) viewHolder).tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    ((VHItem) viewHolder).progressSecondaySales.setProgress(per);
                    ((VHItem) viewHolder).progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (per < dayPercentage && per >= dayPercentage / 2) {
                    ((VHItem) viewHolder).tvSecondaySalesPercentage.setText(pe);
                    ((VHItem) viewHolder).tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    ((VHItem) viewHolder).progressSecondaySales.setProgress(per);
                    ((VHItem) viewHolder).progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                } else if (per < dayPercentage / 2) {
                    ((VHItem) viewHolder).tvSecondaySalesPercentage.setText(pe);
                    ((VHItem) viewHolder).tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    ((VHItem) viewHolder).progressSecondaySales.setProgress(per);
                    ((VHItem) viewHolder).progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                }
            } else {
                ((VHItem) viewHolder).tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
                ((VHItem) viewHolder).tvSecondaySalesPercentage.setText("0%");
                ((VHItem) viewHolder).progressSecondaySales.setProgress(0);
                ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
                ((VHItem) viewHolder).progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorProgressBar));
            }

        } catch (Exception e) {
            ((VHItem) viewHolder).tvSecondaySalesPercentage.setText("0%");
            ((VHItem) viewHolder).progressSecondaySales.setProgress(0);
            ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
            ((VHItem) viewHolder).progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorProgressBar));
        }

        ((VHItem)viewHolder).tvViewAllPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached again on each bind. A click opens MonthlyPlan as a
                // child fragment of the main screen through AppScope.
                new AppScope(mContext).main().startChildFragment(new MonthlyPlan(), null, false);
            }
        });

        // The working days section has its own try, so a failure here does not undo the progress
        // bar set above.
        try{

            int currentLoginEmpId = OEUser.current(mContext).getUserId();
            int teamId = OEUser.current(mContext).getDefaultTeam();
            List<Integer> empids = new ArrayList<>();

            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            // A team lead gets figures summed over the child members of their default team. Anyone
            // else gets only their own.
            boolean isCurrentEmpLead = salesTeamDB.CheckisTeamLead(currentLoginEmpId);
            if (isCurrentEmpLead) {
                List<OEDataRow> teamMembers = salesTeamDB.getChildTeamMembers(teamId);
                for (OEDataRow data : teamMembers) {
                    // Each member row's "id" column is used as the salesman id in the query below.
                    empids.add(data.getInt("id"));
                }
            } else {
                empids.add(currentLoginEmpId);
            }

            // Both counters add up across every employee in empids.
            int WorkingDays = 0;
            int MonthDays=0;
            for(int j = 0;j < empids.size(); j++){
            // The salesman id is concatenated straight into the SQL text.
            String WorkingDaysQuery="select distinct schedule_date from beat_schedule where salesman_id = "+empids.get(j);
            Cursor cursor = new BeatScheduleDB(mContext).RawQuery(WorkingDaysQuery);
            // The cursor's row count is the number of distinct schedule dates stored for this
            // salesman.
            WorkingDays = WorkingDays + cursor.getCount();

            // The abbreviation is formatted in English to match the names compared below.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            String month=sdf.format(cal.getTime());

            // The current month's length is added once per employee, and February counts 29 days
            // when the year divides by 4. For a lead with three members in April, MonthDays is 90
            // and the text reads, for example, "Working days : 40 / 90".
            if(month.equals("Feb") && year %4 == 0){
                MonthDays = MonthDays + 29;
            }else if(month.equals("Feb") && year%4 != 0){
                MonthDays = MonthDays + 28;
            }else if((month.equals("Jan") || month.equals("Mar") || month.equals("May") || month.equals("Jul") || month.equals("Aug") || month.equals("Oct") || month.equals("Dec"))){
                MonthDays = MonthDays + 31;
            }else if(month.equals("Apr") || month.equals("Jun") || month.equals("Sep") || month.equals("Nov")){
                MonthDays=MonthDays+30;
            }
                // Each query's cursor is closed at the end of its own iteration.
                cursor.close();
        }
            ((VHItem) viewHolder).tvWorkingDays.setText("Working days : "+WorkingDays+" / "+MonthDays);

        }catch (Exception e){
            // Errors are printed and tvWorkingDays keeps whatever text it held.
            e.printStackTrace();
        }
    }



    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return secondarySalesCards != null ? secondarySalesCards.size() : 0;
    }

    /**
     * Optional. While it is null, row clicks do nothing.
     */
    private ListItemClickListener listItemClickListener;

    public interface ListItemClickListener {
        void onItemClick(View caller, int position);
    }

    public void setListItemClickListener(ListItemClickListener listItemClickListener) {
        this.listItemClickListener = listItemClickListener;
    }

    public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvSecondaySalesHeading;
        private TextView tvSecondaySalesText;
        private TextView tvSecondaySalesPerformance;
        private TextView tvSecondaySalesUnplannedOrders;
        private TextView tvSecondaySalesTarget;
        private TextView tvSecondaySalesPercentage;
        private TextView tvViewAllPlan;
        private RoundCornerProgressBar progressSecondaySales;
        private TextView tvWorkingDays;
        private LinearLayout month_performance_lyt;
        private TextView txvmonthTarget;
        private TextView txvMonthPerformance;

        /**
         * Views are looked up once per holder. Because updateTypeface runs here, the three fonts
         * are loaded each time a holder is created.
         */
        public VHItem(View itemView) {
            super(itemView);
            tvSecondaySalesHeading = (TextView)itemView.findViewById(R.id.tvSecondaySalesHeading);
            tvSecondaySalesText = (TextView) itemView.findViewById(R.id.tvSecondaySalesText);
            tvSecondaySalesPerformance = (TextView)itemView.findViewById(R.id.tvSecondaySalesPerformance);
            tvSecondaySalesUnplannedOrders = (TextView)itemView.findViewById(R.id.tvSecondaySalesUnplannedOrders);
            tvSecondaySalesTarget= (TextView)itemView.findViewById(R.id.tvSecondaySalesTarget);
            tvSecondaySalesPercentage = (TextView)itemView.findViewById(R.id.tvSecondaySalesPercentage);
            tvViewAllPlan = (TextView)itemView.findViewById(R.id.tvViewAllPlan);
            progressSecondaySales = (RoundCornerProgressBar)itemView.findViewById(R.id.progressSecondaySales);
            tvWorkingDays = (TextView)itemView.findViewById(R.id.tvWorkingDays);

            month_performance_lyt = (LinearLayout)itemView.findViewById(R.id.month_performance_lyt);
            txvMonthPerformance = (TextView)itemView.findViewById(R.id.txvMonthPerformance);
            txvmonthTarget = (TextView)itemView.findViewById(R.id.txvmonthTarget);
            updateTypeface();
            itemView.setOnClickListener(this);
        }

        /**
         * Every font is read from assets with the adapter's mContext, so mContext must be set
         * before any holder is built.
         */
        private void updateTypeface() {
            Typeface openSansSemibold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface openSansRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface openSansbold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

            tvSecondaySalesHeading.setTypeface(openSansSemibold);
            tvSecondaySalesText.setTypeface(openSansRegular);
            tvSecondaySalesPerformance.setTypeface(openSansRegular);
            tvSecondaySalesUnplannedOrders.setTypeface(openSansRegular);
            tvSecondaySalesTarget.setTypeface(openSansbold);
            tvSecondaySalesPercentage.setTypeface(openSansSemibold);
            tvViewAllPlan.setTypeface(openSansSemibold);
            tvWorkingDays.setTypeface(openSansRegular);

            txvMonthPerformance.setTypeface(openSansSemibold);
            txvmonthTarget.setTypeface(openSansSemibold);
        }

        @Override
        public void onClick(View itemView) {
            // The position is read when the click happens, so it reflects the holder's current
            // row.
            if (listItemClickListener != null)
                listItemClickListener.onItemClick(itemView, getPosition());
        }
    }
}
