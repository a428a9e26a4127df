/*
 * Binds one list row per salesman for a chosen month, showing the monthly target, the tertiary
 * sales achieved and a progress bar, and lets the user set or change that target. Rows come from
 * TertiaryPlan.loadData and are swapped through setData, which also stores the 1-based month and
 * year used for lookups and saves. Tapping the set button opens the popup with no stored record,
 * so saving creates a monthly_target record; tapping the update label first looks up the existing
 * record so the popup edits it. Saving writes locally, starts a sync, updates the tapped row's
 * views and reloads the list.
 */
package com.renroza.salesdiary.tertiaryorder;

import android.content.Context;
import android.graphics.Typeface;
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
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyTargetDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

public class TertiaryPageAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * month is 1-based (1 to 12), unlike Calendar.MONTH, and is padded to two digits when building
     * the year-month keys used in queries.
     */
    int year, month;
    Context mContext;
    /**
     * Each row carries user_id, target_id, user_name, target and achieved as built by
     * TertiaryPlan.loadData, and getView reads these keys by name.
     */
    List<OEDataRow> monthData;
    Calendar cal;

    public TertiaryPageAdapter(Context context, List<OEDataRow> primaryData, int month, int year) {
        mContext = context;
        this.monthData = primaryData;
        this.month = month;
        this.year = year;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return monthData.size();
    }

    public Object getItem(int position) {
        return monthData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when given, but rebinds every view and reattaches every listener on each
     * call, so the click handlers capture the position being shown now rather than the one the
     * recycled view last held.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.distributor_list_item, null);
        }

        final TextView username_txv = vi.findViewById(R.id.dist_name);
        final TextView territory_txv = vi.findViewById(R.id.territory_name);
        final TextView target_txv = vi.findViewById(R.id.primary_target);
        final TextView achieved_txv = vi.findViewById(R.id.primary_achieved);
        final RoundCornerProgressBar progressPrimarySales = vi.findViewById(R.id.progressPrimarySales);
        final Button set_target = vi.findViewById(R.id.set_target);
        CardView distCard = vi.findViewById(R.id.dist_list_item);
        final TextView update_target = vi.findViewById(R.id.update_txv);
        LinearLayout edit_target_lyt = vi.findViewById(R.id.edit_target_lyt);
        edit_target_lyt.setVisibility(View.VISIBLE);

        //Setting Fonts
        Typeface fontBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");


        username_txv.setTypeface(fontBold);
        territory_txv.setTypeface(fontBold);
        set_target.setTypeface(font);
        target_txv.setTypeface(fontBold);
        achieved_txv.setTypeface(fontBold);
        update_target.setTypeface(fontBold);
        int cur_yr = 0, cur_mnth = 0;
        cal = Calendar.getInstance();
        cur_yr = cal.get(Calendar.YEAR);
        cur_mnth = cal.get(Calendar.MONTH);
        distCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {

            }
        });

        set_target.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                showWeekPopup(mContext, month, year, target_txv, null, set_target, update_target, progressPrimarySales, monthData.get(position).getInt("achieved"), monthData.get(position));
            }
        });

        update_target.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Padding makes the key match strftime('%Y-%m') output: month 3 gives "03", month
                // 11 stays "11".
                String formatedMnth = (month < 10 ? "0" + month : String.valueOf(month));
                String compareDate = year + "-" + formatedMnth;
                Integer userID = monthData.get(position).getInt("user_id");
                OEDataRow row = null;
                // Only the first matching record is used; when none is found row stays null and
                // the popup creates a new record instead of updating.
                List<OEDataRow> targetList = new MonthlyTargetDB(mContext).selectRaw("salesman_id = " + userID + " and strftime('%Y-%m',month) = '" + compareDate + "'");
                if (targetList.size() > 0) {
                    row = targetList.get(0);
                }
                showWeekPopup(mContext, month, year, target_txv, row, set_target, update_target, progressPrimarySales, monthData.get(position).getInt("achieved"), monthData.get(position));
            }
        });

        username_txv.setText(monthData.get(position).getString("user_name"));
        territory_txv.setVisibility(View.GONE);
        target_txv.setText(CurrencyHelper.getTwoDecimalCompactDisplay(monthData.get(position).getInt("target")));
        achieved_txv.setText(CurrencyHelper.getTwoDecimalCompactDisplay(monthData.get(position).getInt("achieved")));
        int target_amt = monthData.get(position).getInt("target");
        int achieved = monthData.get(position).getInt("achieved");

        // Buttons appear only for the current or a later month. If the current Calendar month is 2
        // (the third month) and the list shows month 2 of the same year, 3 > 2 hides both; showing
        // month 3 keeps them, and any earlier year hides them through the outer else.
        if (cur_yr <= year) {
            if ((cur_mnth + 1) > month && year <= cur_yr) {
                set_target.setVisibility(View.GONE);
                update_target.setVisibility(View.GONE);
            } else {
                // A nonzero target_id means a target record already exists for this salesman and
                // month, so only the update label is offered.
                if (monthData.get(position).hasField("target_id") && monthData.get(position).getInt("target_id") != 0) {
                    set_target.setVisibility(View.GONE);
                    update_target.setVisibility(View.VISIBLE);
                } else {
                    set_target.setVisibility(View.VISIBLE);
                    update_target.setVisibility(View.GONE);
                }
            }
        } else {
            set_target.setVisibility(View.GONE);
            update_target.setVisibility(View.GONE);
        }
        // Nothing achieved against no target gives 0, sales with no target count as a full 100,
        // and otherwise the ratio is truncated: achieved 7500 of target 20000 gives 37.5, kept as
        // 37.
        double achprcnt = 0;
        if (achieved == 0 && target_amt == 0) {
            achprcnt = 0;
        } else if (achieved > 0 && target_amt == 0) {
            achprcnt = 100;
        } else {
            achprcnt = (int) (((double) achieved / (double) target_amt) * 100);
        }

        progressPrimarySales.setProgress((int) (Math.round(achprcnt)));

        return vi;
    }

    /**
     * Shows a centred popup for entering a monthly target. A null targetRow means a new record is
     * created for distRow's user; otherwise that record's id is updated. The passed views belong
     * to the row that opened the popup and are changed directly on save.
     */
    private void showWeekPopup(final Context mContext, final int month, final int year, final TextView targetTxv, OEDataRow targetRow, Button setTarget, TextView updateTarget, RoundCornerProgressBar progressBar, int achieved, OEDataRow distRow) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.primary_plan_week_popup, null);
        final EditText month_target = popupView.findViewById(R.id.month_target);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final SeekBar target_seekbar = popupView.findViewById(R.id.target_seekbar);
        target_seekbar.setProgress(0);

        if (targetRow != null && targetRow.hasField("target")) {
            month_target.setText(targetRow.getString("target"));
            target_seekbar.setProgress(targetRow.getInt("target"));
        }
        // This raises the progress by 10000 before the change listener is attached, so the text
        // field keeps the value loaded above.
        target_seekbar.incrementProgressBy(10000);

        target_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division snaps the slider to whole steps of 10000: progress 23456
                // becomes 20000.
                int target = progress / 10000 * 10000;
                month_target.setText(String.valueOf(target));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final Button btn_ok = popupView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // The field must hold a plain integer; Integer.valueOf throws on empty or
                // non-numeric text before anything is written.
                final Integer monthly = Integer.valueOf(month_target.getText().toString());

                String formatedMnth = (month < 10 ? "0" + month : String.valueOf(month));
                // Saved as the first day of the month so strftime('%Y-%m', month) in the lookups
                // matches it.
                String target_date = year + "-" + formatedMnth + "-01 ";

                if (targetRow != null) {
                    MonthlyTargetDB targetDB = new MonthlyTargetDB(mContext);
                    OEValues values = new OEValues();
                    // An update keeps the salesman and team ids from the existing record's
                    // many-to-one fields and overwrites target and month.
                    values.put("salesman_id", targetRow.getM2ORecord("salesman_id").getID());
                    values.put("team_id", targetRow.getM2ORecord("team_id").getID());
                    values.put("target", monthly);
                    values.put("month", target_date);
                    values.put("type", "T");
                    targetDB.update(values, targetRow.getInt("id"));
                } else {
                    int targetLvl2 = Integer.valueOf(month_target.getText().toString()) / 4;
                    // A new record needs the salesman's sale_team_id, read from the users table by
                    // the row's user_id.
                    OEDataRow userRow = new ResUsersDB(mContext).select(distRow.getInt("user_id"));
                    MonthlyTargetDB targetDB = new MonthlyTargetDB(mContext);
                    OEValues values = new OEValues();
                    values.put("salesman_id", distRow.getInt("user_id"));
                    values.put("team_id", userRow.getInt("sale_team_id"));
                    values.put("target", monthly);
                    values.put("month", target_date);
                    values.put("type", "T");
                    targetDB.create(values);
                }
                BaseFragment.PerformBackGroundTask(mContext, "Syncing Primary Plan . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        TertiaryOrdersService.performSyncData(mContext);
                        return null;
                    }
                });
                if (monthly > 0) {
                    setTarget.setVisibility(View.GONE);
                    updateTarget.setVisibility(View.VISIBLE);
                } else {
                    setTarget.setVisibility(View.VISIBLE);
                    updateTarget.setVisibility(View.GONE);
                }
                // Same percentage rules as in getView, applied to the newly entered target.
                double achPrcnt = 0;
                if (achieved == 0 && monthly == 0) {
                    achPrcnt = 0;
                } else if (achieved > 0 && monthly == 0) {
                    achPrcnt = 100;
                } else {
                    achPrcnt = (int) (((double) achieved / (double) monthly) * 100);
                }
                progressBar.setProgress((int) (Math.round(achPrcnt)));
                // Whatever the branch above chose, the row ends with the update label shown and
                // the set button hidden.
                setTarget.setVisibility(View.GONE);
                updateTarget.setVisibility(View.VISIBLE);
                targetTxv.setText(CurrencyHelper.getTwoDecimalCompactDisplay(Integer.valueOf(month_target.getText().
                        toString())));
                // Reloads every row for the same month, replacing the values just written into
                // this row's views.
                setData(month, year, TertiaryPlan.loadData(mContext, month, year));
                popupWindow.dismiss();
            }
        });

        final Button btn_cancel = popupView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the dimming applied when the popup opened; runs whenever the popup
                // closes, whether from OK or cancel.
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Focusable so the text field can receive keyboard input.
        popupWindow.setFocusable(true);
        // Dims the main frame behind the popup until the dismiss listener resets it to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Replaces the period and the rows together so later saves and lookups use the month on
     * screen; notifyDataSetChanged makes the list rebind its visible rows.
     */
    public void setData(int month, int year, List<OEDataRow> monthData) {
        this.month = month;
        this.year = year;
        this.monthData = monthData;
        notifyDataSetChanged();
    }
}
