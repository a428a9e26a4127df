/*
 * Builds a yearly primary-plan summary: for each of the twelve months of the year passed in the
 * arguments it sums planned targets from primary_plan and non-cancelled untaxed order amounts from
 * primary_order, both limited to the user's team members. It then appends a thirteenth
 * yearly-total row and hands all rows to SummaryPageAdapter. The running totals live in the target
 * and achieved fields, which onCreateView resets before the monthly loop adds to them.
 */
package com.renroza.salesdiary.primaryplan;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SummaryPage extends BaseFragment{

    /**
     * year comes from the "year" argument, stays 0 when that key is absent, and forms the first
     * half of each month key.
     */
    int year,territoryId,distributorId;
    /**
     * Running yearly totals over all twelve monthly queries; they feed the final "Yearly Report"
     * row.
     */
    int target =0;
    int achieved = 0;

    @Override
    protected String setFragmentTitle() {
        return "Distributor Primary Plan";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new PrimaryPlanDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.distributor_planner, container, false);
        ListView planList = (ListView) view.findViewById(R.id.plan_list);
        TextView territoryNameTv = (TextView) view
                .findViewById(R.id.territory_name);
        TextView locationName = (TextView) view
                .findViewById(R.id.distributor_name);

        Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-SemiBold.ttf");
        Typeface tf1 = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-Regular.ttf");
        scope.main().setTitle(getTitle());


        locationName.setTypeface(tf);
        territoryNameTv.setTypeface(tf1);
        territoryNameTv.setVisibility(View.GONE);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("salesman_name")) {
                locationName.setText(args.getString("salesman_name"));
            }
            if (args.containsKey("year")) {
                year = args.getInt("year");
            }
        }

        scope.main().setTitle("Primary Plan");
        // Reset so that creating the view again does not add the same sums on top of the previous
        // totals.
        target = 0;
        achieved = 0;


        DateFormatSymbols dfs = new DateFormatSymbols();
        // For the Gregorian calendar getMonths() returns thirteen entries, the last an empty
        // string; removing "" drops it so the loop runs twelve times and index i maps to month
        // i+1.
        String[] months = dfs.getMonths();
        List<String> month_name= new ArrayList<>(Arrays.asList(months));
        month_name.remove("");

        List<OEDataRow> summaryData= new ArrayList<OEDataRow>();

        // Both filters stay empty if building them throws, and the queries below then run over
        // every salesman's rows.
        String userPlanFilter = "";
        String userOrderFilter = "";
        try {

            ResUsersDB resUsersDB=new ResUsersDB(mContext);
            resUsersDB.count();
            SalesTeamDB salesTeamDB=new SalesTeamDB(mContext);
            List<OEDataRow> dataRows= salesTeamDB.getMyTeamMembers();
            StringBuilder user=new StringBuilder();
            // Joins the team member ids into a comma list, e.g. ids 4, 7 and 9 become "4, 7, 9",
            // for use inside IN (...).
            for (OEDataRow row:dataRows){
                if(user.length()==0){
                    user.append(row.getInt("id"));
                }else {
                    user.append(", ");
                    user.append(row.getInt("id"));
                }
            }
            // The plan table keys its rows by salesman_id and the order table by user_id, so the
            // same id list feeds two filters.
            userPlanFilter=" AND salesman_id in ("+user+") ";
            userOrderFilter=" AND user_id in ("+user+") ";
        }catch (Exception e){
            e.printStackTrace();
        }

        for(int i=0;i<month_name.size();i++){
            OEDataRow oeDataRow= new OEDataRow();
            int monthInt = i+1;
            String month;
            // Zero-pads single-digit months so the key matches strftime('%Y-%m') output, e.g.
            // month 3 gives year+"-03".
            if(monthInt < 10)
            {
                month = "0"+monthInt;
            }
            else
            {
                month=String.valueOf(monthInt);
            }


            String date = year+"-"+month;
            try {
                // An aggregate without GROUP BY yields one row, so the do-while runs once per
                // month; that row also gets a three-letter label ("January" becomes "Jan") and the
                // 1-based month_num the adapter compares with the current month.
                String query = " select sum(target) as target from primary_plan where strftime ('%Y-%m',month) = " +"'" +date + "'" + userPlanFilter;
                Cursor c = db(getActivity()).RawQuery(query);
                try {
                if (c.moveToFirst()) {
                    do{
                        oeDataRow.put("target" , c.getInt(c.getColumnIndex("target")));
                        oeDataRow.put("month_name" , month_name.get(i).substring(0,3));
                        oeDataRow.put("month_num" ,monthInt);

                        target += c.getInt(c.getColumnIndex("target"));
                    }while(c.moveToNext());
                }
                } finally {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }



            try {
                // Cancelled orders are left out; the untaxed sum becomes the month's achieved
                // value and is added to the yearly total.
                String achievedQuery = " select sum(amount_untaxed) as achieved from primary_order where state != 'cancel' and strftime ('%Y-%m',date_order) = " +"'" +date + "'" + userOrderFilter ;
                Cursor c = db(getActivity()).RawQuery(achievedQuery);
                if (c.moveToFirst()) {
                    do{
                        oeDataRow.put("achieved" , c.getInt(c.getColumnIndex("achieved")));
                        achieved += c.getInt(c.getColumnIndex("achieved"));
                    }while(c.moveToNext());
                }

                c.close();

            } catch (Exception e) {
                e.printStackTrace();
            }


            // The month's row is added even when a query above threw, so the list keeps its month
            // order.
            summaryData.add(oeDataRow);
        }

        OEDataRow oeDataRow= new OEDataRow();
        oeDataRow.put("month_name", "Yearly Report");
        oeDataRow.put("achieved", achieved);
        oeDataRow.put("target", target);
        // 13 lies outside the 1 to 12 range of real months, so the adapter never highlights the
        // total row as the current month.
        oeDataRow.put("month_num", 13);

        summaryData.add(oeDataRow);


        SummaryPageAdapter planAdapter= new SummaryPageAdapter(getActivity(),summaryData);
        planList.setAdapter(planAdapter);

        return view;

    }

}
