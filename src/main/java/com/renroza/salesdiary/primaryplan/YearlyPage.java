/*
 * Shows one year of primary plans as a grid of twelve month cells, with year totals for target,
 * achieved order value, distributors and unplanned distributors in the header views. onCreateView
 * binds the views, then either starts a sync when local data is over 30 days old or calls
 * loadData() directly. The sync path also ends in loadData() through raiseSyncFinish. loadData()
 * fills allMonths, picks the distributor scope and builds the adapter from loadData(year,
 * distributor, state), which runs two SQL aggregates per month and writes the totals into the
 * header as a side effect. Tapping a cell opens MonthPage for that month, and the filter popup
 * reruns the same per-year query.
 */
package com.renroza.salesdiary.primaryplan;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyTargetService;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class YearlyPage extends BaseFragment {

    /**
     * Filled by loadData(int, int, int). The grid click handler reads yearTxv back to find the
     * year it passes to MonthPage.
     */
    TextView yearTxv, tot_target, tot_achieved, unplannedDist, totalDistributor;
    /**
     * Created once in onCreateView. Its YEAR is the default year for loadData() and the newest
     * entry in the filter's year list.
     */
    Calendar cal;
    GridView monthGrid;
    YearlyPageAdapter yearlyPageAdapter;
    /**
     * Set only in the distributor-feature branch and the distributor-argument branch of
     * loadData(). When it stays null, MonthPage gets no distributor_id.
     */
    OEDataRow distributorRow;
    private ImageView primaryPlanFilter;
    /**
     * Stays null until loadData() fills it. loadData(int, int, int) loops over it to build one row
     * per month, so it must be filled first.
     */
    List<String> allMonths = null;

    @Override
    protected String setFragmentTitle() {
        return "Primary Plan";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.primary_plan, container, false);
        monthGrid = (GridView) v.findViewById(R.id.month_gridlayout);
        totalDistributor = (TextView) v.findViewById(R.id.total_distributor);
        unplannedDist = (TextView) v.findViewById(R.id.unplanned_dist);
        tot_achieved = (TextView) v.findViewById(R.id.total_achieved);
        tot_target = (TextView) v.findViewById(R.id.total_target);
        yearTxv = (TextView) v.findViewById(R.id.year_txt);
        primaryPlanFilter = (ImageView) v.findViewById(R.id.primary_plan_filter);
        TextView yearlyReportTxv = (TextView) v.findViewById(R.id.yearly_report);
        TextView distTxv = (TextView) v.findViewById(R.id.dist_txv);
        TextView targTxv = (TextView) v.findViewById(R.id.targ_txv);
        TextView achTxv = (TextView) v.findViewById(R.id.ach_txv);
        TextView npTxv = (TextView) v.findViewById(R.id.np_txv);
        scope.main().setTitle(getTitle());


        cal = Calendar.getInstance();
        // Both fonts are read from assets each time the view is created.
        Typeface opensans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface boldOpenSansBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Bold.ttf");

        yearlyReportTxv.setTypeface(boldOpenSansBold);
        totalDistributor.setTypeface(opensans);
        unplannedDist.setTypeface(opensans);
        tot_achieved.setTypeface(opensans);
        tot_target.setTypeface(opensans);
        yearTxv.setTypeface(boldOpenSansBold);

        distTxv.setTypeface(opensans);
        targTxv.setTypeface(opensans);
        achTxv.setTypeface(opensans);
        npTxv.setTypeface(opensans);

        // When the timestamp lookup or the date conversion throws, the exception is only printed
        // and neither branch runs, so the grid gets no adapter.
        try {
            // Re-sync when the local data is older than 30 days
            Date lastUpdatedAt = db(getActivity()).getLastUpdatedTime(OEDate.androidFormat);
            // This is the cutoff thirty days back. Both branches end in loadData(), the first
            // after the background sync completes.
            Date oneMonthAgoDate = OEDate.convertToDate(OEDate.getDayBefore(30));
            if (lastUpdatedAt.before(oneMonthAgoDate)) {
                syncPrimaryPlan();
            } else {
                loadData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Runs on first display and again after every sync. Each call builds a new adapter for the
     * calendar year, re-adds the Sync menu button and re-attaches the grid click listener.
     */
    private void loadData() {
        try {
            // getMonths() gives thirteen entries for the Gregorian calendar, the last one blank.
            // Removing it leaves twelve names, so index i is month i + 1.
            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] months = dfs.getMonths();
            allMonths = new ArrayList<>(Arrays.asList(months));
            allMonths.remove("");
            primaryPlanFilter.setVisibility(View.GONE);
            Bundle bundle = getArguments();
            // The checks run in order. With the distributor feature installed, the current user's
            // partner id is used as the distributor and any distributor_id argument is ignored.
            // Every branch passes state 0, meaning no state filter.
            if (ModulesConfig.IsInstalled("feature_distributor", getActivity())) {
                distributorRow = new DistributorDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                yearlyPageAdapter = new YearlyPageAdapter(getActivity(), loadData(cal.get(Calendar.YEAR), OEUser.current(getActivity()).getPartnerId(), 0), cal.get(Calendar.YEAR));
            } else if (bundle != null && bundle.containsKey("distributor_id")) {
                distributorRow = new DistributorDB(getActivity()).select(bundle.getInt("distributor_id"));
                yearlyPageAdapter = new YearlyPageAdapter(getActivity(), loadData(cal.get(Calendar.YEAR), bundle.getInt("distributor_id"), 0), cal.get(Calendar.YEAR));
            } else {
                // A distributor of 0 means no distributor filter, so every plan and order of the
                // team is counted.
                yearlyPageAdapter = new YearlyPageAdapter(getActivity(), loadData(cal.get(Calendar.YEAR), 0, 0), cal.get(Calendar.YEAR));
            }
            setHasOptionsMenu(true);
            SetAdditionalMenuButton();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This runs outside the try, so the grid is bound to whatever yearlyPageAdapter holds even
        // if the menu setup threw.
        monthGrid.setAdapter(yearlyPageAdapter);
        monthGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle monthData = new Bundle();
                // Position is the zero-based month index, so 0 is January. MonthPage receives it
                // unchanged.
                monthData.putInt("month", position);
                // The year is parsed from the header text, so it follows the last year that
                // loadData(int, int, int) displayed.
                monthData.putInt("year", Integer.valueOf(yearTxv.getText().toString()));
                if (distributorRow != null)
                    monthData.putInt("distributor_id", distributorRow.getInt("id"));
                MonthPage monthPage = new MonthPage();
                new AppScope(getActivity()).main().startChildFragment(monthPage, monthData, false);
            }
        });
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        loadData();
    }

    private void SetAdditionalMenuButton() {
        // initMenuFragment is called before AddMenuButton so the button has a menu to go into.
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {

            @Override
            public void onClicked(View v) {
                // The menu closes before the sync starts, so the progress message is not covered
                // by the open menu.
                closeMenuFragment();
                syncPrimaryPlan();
            }
        });
    }

    private void syncPrimaryPlan() {
        try {
            // The first Callable runs the syncs for orders, then plans, then monthly targets. The
            // second Callable reloads the page through raiseSyncFinish.
            PerformAsyncTask(mContext, "Fetching Primary Target . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // If one service throws, the services after it do not run inside this
                    // Callable.
                    PrimaryOrdersService.performSyncData(mContext);
                    PrimaryPlanService.performSyncData(mContext);
                    MonthlyTargetService.performSyncData(mContext);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() {
                    raiseSyncFinish(mContext, null);
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new PrimaryPlanDB(context);
    }

    /**
     * Builds one row per entry in allMonths for the given year. distributorID and stateID use 0 to
     * mean no filter. Each row holds month_name, total_distributor, total_target, total_achieved
     * and unscheduled_dist. The year totals and yearTxv are written to the header here rather than
     * by the adapter. On any exception it returns only the rows built so far, and the header may
     * keep its old values.
     */
    private List<OEDataRow> loadData(int year, int distributorID, int stateID) {

        List<OEDataRow> yearReport = new ArrayList<>();
        try {
            List<OEColumn> cols = db(getActivity()).getModelColumns();
            cols.addAll(db(getActivity()).getDefaultCols());
            cols.add(new OEColumn("month_name", "Month Name", BaseFields.varchar(100)));
            cols.add(new OEColumn("total_distributor", "Total Distributor", BaseFields.integer(3)));
            cols.add(new OEColumn("total_achieved", "total_achieved", BaseFields.integer()));
            cols.add(new OEColumn("total_target", "total_target", BaseFields.integer()));
            cols.add(new OEColumn("unscheduled_dist", "unscheduled_dist", BaseFields.varchar(70)));
            // This one user count is used as total_distributor for every month, whatever
            // distributor or state filter is applied.
            int allDistributor = new ResUsersDB(mContext).count();
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            List<OEDataRow> myTeam = salesTeamDB.getMyTeamMembers();
            int totalAchieved = 0, totalTarget = 0, totalUnscheduledDist = 0;
            String salesmanFilter = "";
            String usersSqlQuery = "";
            StringBuilder stringBuilder = new StringBuilder();
            // Joins the team member ids with commas. For example, ids 4, 7 and 9 give "4, 7, 9".
            // With no team members the list is empty and both clauses become "in ()".
            for (OEDataRow teamMemberRow : myTeam) {
                if (stringBuilder.length() == 0) {
                    stringBuilder.append(teamMemberRow.getInt("id"));
                } else {
                    stringBuilder.append(", ").append(teamMemberRow.getInt("id"));
                }
            }
            // The same id list restricts plans by salesman_id and orders by user_id.
            salesmanFilter = " AND salesman_id in (" + stringBuilder + ") ";
            usersSqlQuery = " AND user_id in (" + stringBuilder + ") ";
            // A chosen distributor (0 = all) narrows plans on distributor_id and orders on
            // partner_id; a chosen state (0 = all) narrows both to that state's distributors.
            List<String> filterArgs = new ArrayList<>();
            if (distributorID != 0) {
                salesmanFilter += " AND distributor_id = ? ";
                usersSqlQuery += " AND partner_id = ? ";
                filterArgs.add(String.valueOf(distributorID));
            }
            if (stateID != 0) {
                salesmanFilter += " AND distributor_id in (select id from res_distributor where state_id = ?) ";
                usersSqlQuery += " AND partner_id in (select id from res_distributor where state_id = ?) ";
                filterArgs.add(String.valueOf(stateID));
            }
            // Both filter strings add their placeholders in the same order, distributor then
            // state. That lets this one argument array serve both queries below.
            String[] queryArgs = filterArgs.toArray(new String[0]);
            for (int i = 0; i < allMonths.size(); i++) {
                OEDataRow yearlyRow = new OEDataRow();
                String monthNumber;
                // Pads the month to two digits to match the strftime '%Y-%m' keys. i = 0 gives
                // "<year>-01" and i = 11 gives "<year>-12".
                int monthNum = i + 1;
                if (monthNum < 10)
                    monthNumber = "0" + monthNum;
                else
                    monthNumber = String.valueOf(monthNum);

                String date = year + "-" + monthNumber;
                int targetValue = 0, achievedValue = 0, totalDist = 0;
                // count(salesman_id) counts the plan rows for the month and is used as the number
                // of planned distributors. sum(target) is that month's target.
                Cursor cursor = new PrimaryPlanDB(getActivity()).RawQuery("select count(salesman_id), sum(target) from primary_plan " +
                        "where  strftime('%Y-%m',month) = '" + date + "'" + salesmanFilter, queryArgs);
                if (cursor.moveToFirst()) {
                    totalDist = cursor.getInt(0);
                    targetValue = cursor.getInt(1);
                }
                cursor.close();
                // Achieved is the untaxed total of non-cancelled orders dated in the month, read
                // as an int.
                cursor = db(getActivity()).RawQuery("select sum(amount_untaxed) as achieved from primary_order " +
                        " where state != 'cancel' and strftime('%Y-%m',date_order) = '" + date + "'" + usersSqlQuery, queryArgs);
                if (cursor.moveToFirst()) {
                    achievedValue = cursor.getInt(0);
                }
                cursor.close();
                yearlyRow.put("month_name", allMonths.get(i));
                yearlyRow.put("total_distributor", allDistributor);
                yearlyRow.put("total_achieved", achievedValue);
                yearlyRow.put("total_target", targetValue);
                // Unplanned is the user count minus the month's plan rows. For example, 20 users
                // and 15 plans give 5. It goes negative when plan rows outnumber users.
                yearlyRow.put("unscheduled_dist", allDistributor - totalDist);
                yearReport.add(yearlyRow);
                totalTarget += targetValue;
                totalAchieved += achievedValue;
                // The header total for unplanned distributors adds the twelve monthly gaps. For
                // example, 5 a month gives 60, not a count of distinct distributors.
                totalUnscheduledDist += (allDistributor - totalDist);
            }
            unplannedDist.setText(String.valueOf(totalUnscheduledDist));
            totalDistributor.setText(String.valueOf(allDistributor));
            tot_achieved.setText(CurrencyHelper.getTwoDecimalCompactDisplay(totalAchieved));
            tot_target.setText(CurrencyHelper.getTwoDecimalCompactDisplay(totalTarget));
            // Set last so the grid click handler reads the year that matches the rows just built.
            yearTxv.setText(String.valueOf(year));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return yearReport;
    }

    /**
     * Builds a popup with state, distributor and year spinners. OK reruns loadData(int, int, int)
     * with the chosen ids and pushes the rows into the existing adapter through setData. The main
     * frame's foreground is dimmed while the popup is open.
     */
    private void showFilterPopup() {
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.primary_plan_filter_popup, null);
        final ModifiedSearchableSpinner stateSpin = (ModifiedSearchableSpinner) popupView.findViewById(R.id.state_spn);
        final ModifiedSearchableSpinner distSpin = (ModifiedSearchableSpinner) popupView.findViewById(R.id.dist_spn);
        final ModifiedSearchableSpinner yearSpin = (ModifiedSearchableSpinner) popupView.findViewById(R.id.year_spn);
        Button ok_btn = (Button) popupView.findViewById(R.id.btn_ok);
        Button cancel_btn = (Button) popupView.findViewById(R.id.btn_cancel);

        try {
            List<OEDataRow> statesDb = new ResCountryStateDB(getActivity()).select();
            List<SpinnerObject> arraystate = new ArrayList<>();
            // The "All" entry has id 0, which matches loadData's convention of 0 meaning no
            // filter.
            SpinnerObject objectstate = new SpinnerObject(0, "All");
            arraystate.add(objectstate);
            for (int i = 0; i < statesDb.size(); i++) {
                // State ids are stored as strings and distributor ids as ints. OK reads both
                // through getId().toString() and parses them, so either form works.
                objectstate = new SpinnerObject(statesDb.get(i).getString("id"), statesDb.get(i).getString("name"));
                arraystate.add(objectstate);
            }
            ArrayAdapter<SpinnerObject> stateAdpter = new ArrayAdapter<>(mContext,
                    R.layout.spinner_item_newui, arraystate);
            stateSpin.setAdapter(stateAdpter);
            stateSpin.setSelection(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            List<OEDataRow> distributorsDb = new DistributorDB(getActivity()).select();
            List<SpinnerObject> array = new ArrayList<>();
            SpinnerObject object = new SpinnerObject(0, "All");
            array.add(object);
            for (int i = 0; i < distributorsDb.size(); i++) {
                object = new SpinnerObject(distributorsDb.get(i).getInt("id"), distributorsDb.get(i).getString("name"));
                array.add(object);
            }
            ArrayAdapter<SpinnerObject> adpter = new ArrayAdapter<>(mContext,
                    R.layout.spinner_item_newui, array);
            distSpin.setAdapter(adpter);
            distSpin.setSelection(0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the current year and the one before it are offered.
        int currentYear = cal.get(Calendar.YEAR);
        List<SpinnerObject> yearObjectList = new ArrayList<>();
        SpinnerObject currentYeaarObject = new SpinnerObject(currentYear, String.valueOf(currentYear));
        yearObjectList.add(currentYeaarObject);
        SpinnerObject nextYearObject = new SpinnerObject(currentYear - 1, String.valueOf(currentYear - 1));
        yearObjectList.add(nextYearObject);
        yearSpin.setSelection(currentYear);
        ArrayAdapter<SpinnerObject> adpter = new ArrayAdapter<>(mContext,
                R.layout.spinner_item_newui, yearObjectList);
        yearSpin.setAdapter(adpter);

        PopupWindow mPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // These listeners only turn the selected text white. Nothing reloads until OK is pressed.
        yearSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ((TextView) selectedItemView).setTextColor(mContext.getResources().getColor(R.color.colorWhite));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        distSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ((TextView) selectedItemView).setTextColor(mContext.getResources().getColor(R.color.colorWhite));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        stateSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ((TextView) selectedItemView).setTextColor(mContext.getResources().getColor(R.color.colorWhite));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        ok_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // getSelectedItem() returns the SpinnerObject, and its id is parsed back to an
                // int. A non-numeric id would throw NumberFormatException here.
                int selectedYear = Integer.valueOf(((SpinnerObject) yearSpin.getSelectedItem()).getId().toString());
                int distributorId = Integer.valueOf(((SpinnerObject) distSpin.getSelectedItem()).getId().toString());
                int stateId = Integer.valueOf(((SpinnerObject) stateSpin.getSelectedItem()).getId().toString());
                // This needs yearlyPageAdapter, which only loadData() creates. It also refreshes
                // the header totals as a side effect of loadData(int, int, int).
                yearlyPageAdapter.setData(loadData(selectedYear, distributorId, stateId));
                mPopupWindow.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                mPopupWindow.dismiss();
            }
        });

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the dimming set before the popup is shown. It runs on every dismiss,
                // whether from OK or Cancel.
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        mPopupWindow.setFocusable(true);
        // An alpha of 220 out of 255 darkens the screen behind the popup. It is reset when the
        // popup is dismissed.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        mPopupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returns null, so this fragment adds no drawer items.
        return null;
    }


}
