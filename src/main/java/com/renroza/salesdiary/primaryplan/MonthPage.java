/*
 * Shows one month's primary-sales figures for each member of the user's sales team, and lets the
 * user step back or forward one month at a time. The static loadData builds one summary row per
 * salesman for a given month. It joins users with their summed plan targets, their non-cancelled
 * order totals and their type 'P' monthly targets, and MonthPageAdapter renders those rows.
 * onCreateView reads the starting month and year from the fragment arguments. The two arrow
 * handlers change the shared month and year fields, then push freshly loaded rows into the same
 * adapter. The adapter also calls loadData itself after a target is saved.
 */
package com.renroza.salesdiary.primaryplan;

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
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class MonthPage extends BaseFragment {

    /**
     * month holds 1 to 12 once it is read from the arguments, and year is the full calendar year.
     * Both arrow handlers change these fields in place.
     */
    int year, month;
    /**
     * Created once in onCreateView and reused by both arrow handlers, which replace its rows
     * through setData.
     */
    MonthPageAdapter monthPageAdapter;

    /**
     * Returns one row per team member with the keys salesman_name, salesman_id, target, achieved
     * and monthly_target, all read from a single raw SQL query for the given 1-based month. Any
     * exception is printed and the rows collected so far are returned, so callers receive a list,
     * possibly empty, and never an exception.
     */
    public static List<OEDataRow> loadData(Context context, int month, int year) {
        List<OEDataRow> oeDataRows = new ArrayList<>();

        // Builds the key that the query compares with strftime's '%Y-%m' output. Month 4 is padded
        // to '04', and month 11 stays '11', so the key has the same zero-padded form as the stored
        // dates.
        String Year_Month = year + "-" + (month < 10 ? ("0" + month) : String.valueOf(month));
        try {
            List<OEColumn> oeColumns = new PrimaryPlanDB(context).getModelColumns();
            oeColumns.addAll(new PrimaryPlanDB(context).getDefaultCols());
            oeColumns.add(new OEColumn("salesman_id", "territory_id", BaseFields.varchar(100)));
            oeColumns.add(new OEColumn("achieved", "achieved", BaseFields.integer(0)));
            oeColumns.add(new OEColumn("salesman_name", "territory_name", BaseFields.varchar(70)));
            oeColumns.add(new OEColumn("target", "target", BaseFields.varchar(70)));
            oeColumns.add(new OEColumn("monthly_target", "target", BaseFields.varchar(70)));

            SalesTeamDB salesTeamDB = new SalesTeamDB(context);
            List<OEDataRow> myteams = salesTeamDB.getMyTeamMembers();
            StringBuilder user_ids = new StringBuilder();

            // Joins the team member ids into a comma-separated list such as '3, 7, 12' for the SQL
            // IN clauses. The first id is appended without a leading separator.
            for (OEDataRow row : myteams) {
                if (user_ids.length() == 0) {
                    user_ids.append(row.getInt("id"));
                } else {
                    user_ids.append(", ").append(row.getInt("id"));
                }
            }

            // The plan and monthly-target tables name the person salesman_id, while orders use
            // user_id, so two filters are built over the same id list.
            String ModuleQueryForPlans = " AND salesman_id in (" + user_ids + ") ";
            String ModuleQueryForOrders = " AND user_id in (" + user_ids + ") ";

            // Each subquery sums one figure per person for the month. The left joins keep every
            // listed user, and coalesce reports 0 where a figure has no matching rows. Orders in
            // state 'cancel' are left out of achieved.
            String query = " select ru.user_name as salesman_name, ru.id as salesman_id, " +
                    "coalesce(pp.target,0) as target, coalesce(po.achieved,0) as achieved," +
                    " coalesce(mo.monthly_targets,0) as monthly_target from res_users ru " +
                    " left join " +
                    " (select salesman_id, sum(target) as target from primary_plan where strftime ('%Y-%m',month) = '" + Year_Month + "' " + ModuleQueryForPlans + " group by salesman_id) pp on pp.salesman_id = ru.id " +
                    " left join " +
                    " (select user_id, sum(amount_untaxed) as achieved from primary_order where state != 'cancel' and strftime ('%Y-%m',date_order) = '" + Year_Month + "'" + ModuleQueryForOrders + " group by user_id) po on po.user_id = ru.id " +
                    "left join (select salesman_id, sum(target) as monthly_targets from monthly_target where type= 'P' and strftime ('%Y-%m',month) = '" + Year_Month + "'" + ModuleQueryForPlans + " group by salesman_id) mo on mo.salesman_id = ru.id " +
                    " where id in (" + user_ids + ")";

            Cursor cursor = new PrimaryPlanDB(context).RawQuery(query);
            // An empty result skips the loop, and the method returns an empty list.
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("salesman_name", cursor.getString(cursor.getColumnIndex("salesman_name")));
                    row.put("salesman_id", cursor.getInt(cursor.getColumnIndex("salesman_id")));
                    // The figures are read with getInt, so each row holds whole numbers even
                    // though the query sums untaxed amounts.
                    row.put("target", cursor.getInt(cursor.getColumnIndex("target")));
                    row.put("achieved", cursor.getInt(cursor.getColumnIndex("achieved")));
                    row.put("monthly_target", cursor.getInt(cursor.getColumnIndex("monthly_target")));


                    oeDataRows.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oeDataRows;
    }

    @Override
    protected String setFragmentTitle() {
        return "Users";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new DistributorDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // One is added to the month argument, so the argument is treated as 0-based: 0 becomes 1
        // for the first month.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("month")) {
            month = bundle.getInt("month") + 1;
        }
        if (bundle != null && bundle.containsKey("year")) {
            year = bundle.getInt("year");
        }

        scope.main().setTitle(getTitle());
        View view = inflater.inflate(R.layout.distributor_list, container, false);

        ListView listView = (ListView) view.findViewById(R.id.all_distributor_list);

        final TextView titleMonth = (TextView) view.findViewById(R.id.title_month);
        // getMonthFullName is given the 0-based index again, so month 1 is looked up as index 0.
        titleMonth.setText(OEDate.getMonthFullName(month - 1) + " " + year);

        final ImageView primaryPlanPrevMonth = (ImageView) view.findViewById(R.id.primary_plan_prevmonth);
        final ImageView primaryPlanNxtMonth = (ImageView) view.findViewById(R.id.primary_plan_nextmonth);
        Typeface semiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Bold.ttf");
        titleMonth.setTypeface(semiBold);

        primaryPlanPrevMonth.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                // Stepping back from month 1 gives 0, which wraps to 12 of the previous year. The
                // title and rows are then rebuilt for the new month.
                month--;
                if (month == 0) {
                    month = 12;
                    year--;
                }
                titleMonth.setText(OEDate.getMonthFullName(month - 1) + " " + year);
                monthPageAdapter.setData(month, year, MonthPage.loadData(getActivity(), month, year));
            }
        });

        primaryPlanNxtMonth.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                // Stepping past 12 wraps to month 1 of the next year: 12 becomes 13, which resets
                // to 1 with the year increased by one.
                month++;
                if (month > 12) {
                    month = 1;
                    year++;
                }
                titleMonth.setText(OEDate.getMonthFullName(month - 1) + " " + year);
                monthPageAdapter.setData(month, year, MonthPage.loadData(getActivity(), month, year));
            }
        });

        // The arrow handlers call setData on this adapter. It is created after the listeners are
        // attached, but before the view is returned, so it exists before any tap can reach them.
        monthPageAdapter = new MonthPageAdapter(getActivity(), loadData(getActivity(), month, year), month, year);
        listView.setAdapter(monthPageAdapter);


        return view;
    }
}
