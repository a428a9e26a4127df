/*
 * Renders one card per team member for the selected month, showing the target, the achieved amount
 * and a progress bar. When the primary-target feature is installed, the card also shows the type
 * 'P' monthly target and the editing controls. Tapping a card opens SummaryPage with that member's
 * figures. The set and update controls open a popup where a monthly target is typed or dragged; it
 * is then written to primary_plan with four equal weekly targets. After saving, the popup hands
 * off a sync, updates the card's widgets directly and reloads every row through
 * MonthPage.loadData. month and year apply to every row and are replaced together with the data in
 * setData.
 */
package com.renroza.salesdiary.primaryplan;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.monthlyplan.MonthlyTargetDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

public class MonthPageAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Rows produced by MonthPage.loadData. The position argument indexes into this list, both in
     * getView and in the click handlers created there.
     */
    List<OEDataRow> monthData;
    /**
     * The 1-based month and full year that the rows in monthData belong to. setData always
     * replaces them together with the rows.
     */
    int year, month;
    private LayoutInflater inflater = null;

    public MonthPageAdapter(Context mContext, List<OEDataRow> monthData, int month, int year) {
        this.mContext = mContext;
        this.monthData = monthData;
        this.month = month;
        this.year = year;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return monthData.size();
    }

    @Override
    public Object getItem(int i) {
        return monthData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A non-null convertView is reused for the new position. Because of that, every widget
        // below has its text, visibility and listeners assigned again for this row.
        if (convertView == null)
            vi = inflater.inflate(R.layout.distributor_list_item, null);

        TextView distrName = (TextView) vi.findViewById(R.id.dist_name);
        TextView txvMonthPerformancePrimary = (TextView) vi.findViewById(R.id.txvMonthPerformancePrimary);
        TextView territoryName = (TextView) vi.findViewById(R.id.territory_name);
        TextView primaryTragetValue = (TextView) vi.findViewById(R.id.primary_target);
        TextView primaryAchievedTxv = (TextView) vi.findViewById(R.id.primary_achieved);
        final RoundCornerProgressBar progressPrimarySales = (RoundCornerProgressBar) vi.findViewById(R.id.progressPrimarySales);
        final Button setTarget = (Button) vi.findViewById(R.id.set_target);
        CardView distListItem = (CardView) vi.findViewById(R.id.dist_list_item);
        final TextView updateTxv = (TextView) vi.findViewById(R.id.update_txv);
        LinearLayout edit_target_lyt = (LinearLayout) vi.findViewById(R.id.edit_target_lyt);
        LinearLayout layPerformance = (LinearLayout) vi.findViewById(R.id.month_performance_primary_lyt);
        // The performance figure comes from the monthly target table with type 'P'. Its month is
        // built from the year and month fields as the 'YYYY-MM' key.
        if (ModulesConfig.IsInstalled("feature_manage_primary_target", mContext)) {
            try {
                layPerformance.setVisibility(View.VISIBLE);
                List<OEDataRow> rowSet = null;
                // Uses the same zero-padded 'YYYY-MM' key as MonthPage.loadData, so month 3
                // matches stored months whose strftime form ends in '-03'.
                String monthDate = year + "-" + (month < 10 ? ("0" + month) : String.valueOf(month));
                rowSet = new MonthlyTargetDB(mContext).selectRaw("salesman_id = " + monthData.get(position).getInt("salesman_id") + " and type = 'P' and strftime('%Y-%m',month) = '" + monthDate + "'");
                // Only the first matching monthly target row is shown. With no matching row, or a
                // row without a target field, the text is '0'.
                if (rowSet.size() > 0) {
                    if (rowSet.get(0).hasField("target")) {
                        txvMonthPerformancePrimary.setText(rowSet.get(0).getString("target"));
                    } else {
                        txvMonthPerformancePrimary.setText("0");
                    }
                } else {
                    txvMonthPerformancePrimary.setText("0");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            layPerformance.setVisibility(View.GONE);
        }


        // The editing controls use the same feature check as the performance section above, so
        // both are shown or hidden together.
        if (ModulesConfig.IsInstalled("feature_manage_primary_target", mContext)) {
            edit_target_lyt.setVisibility(View.VISIBLE);
        } else {
            edit_target_lyt.setVisibility(View.GONE);
        }

        Typeface semiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        distrName.setTypeface(semiBold);
        territoryName.setTypeface(semiBold);
        setTarget.setTypeface(bold);
        primaryTragetValue.setTypeface(semiBold);
        primaryAchievedTxv.setTypeface(semiBold);
        updateTxv.setTypeface(semiBold);

        // The current calendar year and 0-based month. They are compared below with this page's
        // 1-based month to decide whether a target can still be set.
        Calendar cal = Calendar.getInstance();
        int year_c = cal.get(Calendar.YEAR);
        int month_c = cal.get(Calendar.MONTH);


        // The handlers capture position but read monthData when clicked. After setData, they see
        // the replaced list.
        distListItem.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("salesman_id", monthData.get(position).getInt("salesman_id"));
                bundle.putInt("target", monthData.get(position).getInt("target"));
                bundle.putInt("achieved", monthData.get(position).getInt("achieved"));
                bundle.putInt("year", year);
                bundle.putString("salesman_name", monthData.get(position).getString("salesman_name"));

                new AppScope(mContext).main().startChildFragment(new SummaryPage(), bundle, false);
            }
        });

        setTarget.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // A null plan row tells the popup to create a new primary_plan record instead of
                // updating an existing one.
                showWeekPopup(mContext, month, year, primaryTragetValue, null, setTarget, updateTxv, progressPrimarySales, monthData.get(position).getInt("achieved"), monthData.get(position).getInt("salesman_id"));
            }
        });

        updateTxv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Looks up this salesman's existing plan for the page's month. The popup prefills
                // it and updates that record on save. If nothing matches, row stays null and
                // saving creates a new record.
                String monthNumber = (month < 10 ? ("0" + month) : String.valueOf(month));
                OEDataRow row = null;

                String monthdate = year + "-" + monthNumber;
                List<OEDataRow> primaryPlans = new PrimaryPlanDB(mContext).selectRaw("salesman_id = " + monthData.get(position).getInt("salesman_id")
                        + " and " +
                        "strftime('%Y-%m',month) = '" +
                        monthdate + "'");
                if (primaryPlans.size() > 0) {
                    row = primaryPlans.get(0);
                }

                showWeekPopup(mContext, month, year, primaryTragetValue, row, setTarget, updateTxv, progressPrimarySales, monthData.get(position).getInt("achieved"), monthData.get(position).getInt("salesman_id"));
            }
        });

        distrName.setText(monthData.get(position).getString("salesman_name"));
        territoryName.setVisibility(View.GONE);
        primaryTragetValue.setText(CurrencyHelper.getTwoDecimalCompactDisplay(monthData.get(position).getInt("target")));

        primaryAchievedTxv.setText(CurrencyHelper.getTwoDecimalCompactDisplay(monthData.get(position).getInt("achieved")));

        int target = monthData.get(position).getInt("target");
        int achievedInt = monthData.get(position).getInt("achieved");

        // Targets can only be set or updated for the current or a future month
        if (year_c <= year) {
            // month_c is 0-based, so adding 1 compares it like with like. If the current month is
            // 5 (month_c 4), page months 5 to 12 of the same year are editable, and any month of a
            // later year passes through year > year_c. A page year before the current year hides
            // both controls.
            if (month_c + 1 <= month || year > year_c) {
                // A positive target means a plan already exists, so the update control is shown
                // instead of the set button.
                if (monthData.get(position).getInt("target") > 0) {
                    setTarget.setVisibility(View.GONE);
                    updateTxv.setVisibility(View.VISIBLE);
                } else {
                    setTarget.setVisibility(View.VISIBLE);
                    updateTxv.setVisibility(View.GONE);
                }
            } else {
                setTarget.setVisibility(View.GONE);
                updateTxv.setVisibility(View.GONE);
            }
        } else {
            setTarget.setVisibility(View.GONE);
            updateTxv.setVisibility(View.GONE);
        }


        // The progress is 0 when both figures are 0, and 100 when there are sales but no target.
        // Otherwise it is achieved divided by target, truncated toward zero: 7500 achieved against
        // 10000 gives 75, and beating the target gives more than 100.
        int percentage = 0;
        if (achievedInt == 0 && target == 0) {
            percentage = 0;
        } else if (achievedInt > 0 && target == 0) {
            percentage = 100;
        } else {
            double v = ((double) achievedInt / target) * 100;
            percentage = (int) v;
        }


        // Math.round on an int widens it to float and rounds it back, so the value passed is the
        // same whole percentage.
        progressPrimarySales.setProgress(Math.round(percentage));
        return vi;
    }

    /**
     * Shows a centred, focusable popup for entering this salesman's monthly target for the given
     * month and year, prefilled from planrow when one is given. The card widgets passed in are
     * changed in place on save, so the card shows the new target even before the list reloads.
     */
    private void showWeekPopup(Context mContext, int month, int year, TextView primaryTragetValue, OEDataRow planrow, Button setTarget, TextView updateTxv, RoundCornerProgressBar progressPrimarySales, int achievedInt, int salesmanId) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.primary_plan_week_popup, null);

        final EditText monthTarget = (EditText) popupView.findViewById(R.id.month_target);

        final PopupWindow popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        SeekBar targetSeekBar = popupView.findViewById(R.id.target_seekbar);
        // The seek bar starts at 0. When a plan exists, it is set to that plan's target, which
        // setProgress clamps to the bar's maximum from the layout.
        targetSeekBar.setProgress(0);
        if (planrow != null) {
            monthTarget.setText(planrow.getString("target"));
            targetSeekBar.setProgress(planrow.getInt("target"));
        }

        targetSeekBar.incrementProgressBy(10000);
        targetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounds the dragged value down to a multiple of 10000 before showing it, so 23456
                // becomes 20000. Only the text field changes; the seek bar position does not.
                int newProgress = (progress / 10000) * 10000;
                monthTarget.setText(String.valueOf(newProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button btnOk = (Button) popupView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The entered text must parse as an integer. Empty or non-numeric text makes
                // Integer.valueOf throw NumberFormatException before anything is saved.
                Integer monthly_target = Integer.valueOf(monthTarget.getText().toString());

                String monthNumber = month < 10 ? "0" + month : String.valueOf(month);
                // The target is stored under the first day of its month, so strftime('%Y-%m') in
                // the queries still matches it to this month.
                String monthdate = year + "-" + monthNumber + "-01 ";


                if (planrow != null) {
                    // The monthly target is split evenly across the four weeks
                    Integer weekTarget = monthly_target / 4;

                    // Integer division drops any remainder: 10002 gives 2500 per week, and the
                    // four weeks sum to 10000. The existing record is then overwritten by its id.
                    PrimaryPlanDB primaryPlan = new PrimaryPlanDB(mContext);
                    OEValues values = new OEValues();
                    values.put("salesman_id", salesmanId);
                    values.put("target", monthly_target);
                    values.put("month", monthdate);
                    values.put("w1", weekTarget);
                    values.put("w2", weekTarget);
                    values.put("w3", weekTarget);
                    values.put("w4", weekTarget);
                    primaryPlan.update(values, planrow.getInt("id"));
                } else {
                    // A new plan gets the same fields as an update, but it has no id yet, so
                    // create is used instead of update.
                    Integer weekTarget = monthly_target / 4;
                    PrimaryPlanDB primaryPlan = new PrimaryPlanDB(mContext);
                    OEValues values = new OEValues();
                    values.put("salesman_id", salesmanId);
                    values.put("target", monthly_target);
                    values.put("month", monthdate);
                    values.put("w1", weekTarget);
                    values.put("w2", weekTarget);
                    values.put("w3", weekTarget);
                    values.put("w4", weekTarget);
                    primaryPlan.create(values);
                }

                // Hands the push-and-pull sync to BaseFragment.PerformBackGroundTask with a
                // progress message. performSyncData catches its own exceptions and returns null.
                BaseFragment.PerformBackGroundTask(mContext, "Syncing Primary Plan . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        PrimaryPlanService.performSyncData(mContext);
                        return null;
                    }
                });

                if (monthly_target > 0) {
                    setTarget.setVisibility(View.GONE);
                    updateTxv.setVisibility(View.VISIBLE);
                } else {
                    setTarget.setVisibility(View.VISIBLE);
                    updateTxv.setVisibility(View.GONE);
                }
                // Uses the same percentage rule as getView, now measured against the saved target:
                // 3000 achieved against 12000 gives 25.
                int percentage = 0;
                if (achievedInt == 0 && monthly_target == 0) {
                    percentage = 0;
                } else if (achievedInt > 0 && monthly_target == 0) {
                    percentage = 100;
                } else {
                    double pct = ((double) achievedInt / monthly_target) * 100;
                    percentage = (int) pct;
                }


                progressPrimarySales.setProgress(Math.round(percentage));
                setTarget.setVisibility(View.GONE);
                updateTxv.setVisibility(View.VISIBLE);

                primaryTragetValue.setText(CurrencyHelper.getTwoDecimalCompactDisplay(Integer.valueOf(monthTarget.getText().toString())));
                // Reloads every row from the database and redraws, so the card is rebuilt from the
                // stored figures as well as from the edits made in place above.
                setData(month, year, MonthPage.loadData(mContext, month, year));
                popupWindow.dismiss();
            }
        });


        Button btnCancel = (Button) popupView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });


        // Whichever button dismisses the popup, this clears the dimming that is set on the main
        // frame below.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Focusable, so the EditText can take keyboard input while the popup is shown.
        popupWindow.setFocusable(true);
        // Dims the main frame behind the popup to alpha 220 out of 255 before the popup is shown
        // over the drawer layout.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Replaces the rows together with the month and year they belong to, then redraws. Callers
     * pass rows already loaded for that month and year.
     */
    public void setData(int month, int year, List<OEDataRow> monthPage) {
        this.month = month;
        this.year = year;
        this.monthData = monthPage;
        notifyDataSetChanged();
    }
}
