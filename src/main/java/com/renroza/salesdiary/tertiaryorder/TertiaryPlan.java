/*
 * Shows the tertiary plan screen: a month header with previous and next arrows over a list of team
 * members, each with that month's target and achieved sales. loadData builds the rows with one SQL
 * query, and the arrows and the sync both hand its result to the adapter along with the month and
 * year. On creation the screen starts at the current month, attaches the adapter, adds a Sync menu
 * button and starts a sync whose completion step reloads the list.
 */
package com.renroza.salesdiary.tertiaryorder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyTargetDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

public class TertiaryPlan extends BaseFragment {
    int month, year;
    TertiaryPageAdapter tertiaryPlanPageAdapter;

    /**
     * Gives the base fragment a DistributorDB as its database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new DistributorDB(context);
    }

    /**
     * Because both joins are left joins, each team member gets a row even with no target or sales.
     * On any exception the stack trace is printed and the rows gathered so far, possibly none, are
     * returned.
     */
    public static List<OEDataRow> loadData(Context mContext, int month, int year) {
        List<OEDataRow> monthData = new ArrayList<OEDataRow>();

        String formatedMnth = (month < 10 ? "0" + month : String.valueOf(month));
        String compareDate = year + "-" + formatedMnth;

        try {
            // The list's string form is stripped of brackets to make the IN list, so [4, 7]
            // becomes 4, 7.
            String team_ids = new ResUsersDB(mContext).getMembersList().toString();
            team_ids = team_ids.replace("[", "").replace("]", "");
            // Only type T targets for the month are joined, and achieved is the sum of
            // tertiary_order amount_total per user for the same year-month key.
            Cursor cr = new MonthlyTargetDB(mContext).RawQuery(
                    "select ru.id as user_id, ru.user_name as user_name, coalesce(mt.target,0) as target, A.achieved as achieved, mt.id as target_id from res_users ru " +
                            "  left join monthly_target mt ON mt.salesman_id = ru.id and strftime ('%Y-%m',mt.month) = '" + compareDate + "' AND mt.type = 'T' " +
                            "left join  (select so.user_id, coalesce(sum(so.amount_total),0) as achieved from tertiary_order so where " +
                            "  strftime ('%Y-%m',so.date_order) = '" + compareDate + "'  group by so.user_id) A ON A.user_id = ru.id " +
                            "where ru.id in (" + team_ids + ")");
            if (cr.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("user_id", cr.getInt(cr.getColumnIndex("user_id")));
                    row.put("target_id", cr.getInt(cr.getColumnIndex("target_id")));
                    row.put("user_name", cr.getString(cr.getColumnIndex("user_name")));
                    row.put("target", cr.getInt(cr.getColumnIndex("target")));
                    row.put("achieved", cr.getInt(cr.getColumnIndex("achieved")));
                    monthData.add(row);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return monthData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Calendar currentdate = Calendar.getInstance();
        // Kept 1-based (1 to 12) to match the adapter and the year-month keys.
        month = currentdate.get(Calendar.MONTH) + 1;
        year = currentdate.get(Calendar.YEAR);


        View rootView = inflater.inflate(R.layout.distributor_list, container, false);
        ListView lstDistributor = rootView.findViewById(R.id.all_distributor_list);
        final TextView titleMonth = rootView.findViewById(R.id.title_month);
        titleMonth.setText(OEDate.getMonthFullName(month - 1) + " " + year);
        ImageView primary_plan_prevmonth = rootView.findViewById(R.id.primary_plan_prevmonth);
        ImageView primary_plan_nextmonth = rootView.findViewById(R.id.primary_plan_nextmonth);


        Typeface Font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Bold.ttf");
        titleMonth.setTypeface(Font);
        primary_plan_prevmonth.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {

                // Stepping back from month 1 wraps to 12 of the previous year, and the adapter
                // gets the new month and year together with the new rows.
                month--;
                if (month == 0) {
                    month = 12;
                    year--;
                }
                titleMonth.setText(OEDate.getMonthFullName(month - 1) + " " + year);
                tertiaryPlanPageAdapter.setData(month, year, loadData(getActivity(), month, year));
            }
        });
        primary_plan_nextmonth.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // Stepping forward from 12 wraps to 1 of the next year.
                month++;
                if (month > 12) {
                    month = 1;
                    year++;
                }
                titleMonth.setText(OEDate.getMonthFullName(month - 1) + " " + year);
                tertiaryPlanPageAdapter.setData(month, year, loadData(getActivity(), month, year));
            }
        });

        /*
        Set List Adapter
         */

        tertiaryPlanPageAdapter = new TertiaryPageAdapter(getActivity(), loadData(getActivity(), month, year), month, year);
        // The adapter must exist before PerformPageSync runs, since its completion step calls
        // setData on it.
        lstDistributor.setAdapter(tertiaryPlanPageAdapter);

        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        PerformPageSync();
        return rootView;
    }

    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    PerformPageSync();
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void PerformPageSync() {

        // The first callable runs the sync; the second reloads the list for the month shown when
        // it runs, so a month change made during the sync is kept.
        PerformAsyncTask(getActivity(), "Syncing Tertiary Plan . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                TertiaryOrdersService.performSyncData(mContext);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                tertiaryPlanPageAdapter.setData(month, year, TertiaryPlan.loadData(getActivity(), month, year));
                return null;
            }
        });
    }

    @Override
    protected String setFragmentTitle() {
        return "Tertiary Plan";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
