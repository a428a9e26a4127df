/*
 * Shows a team expense summary, either one row per team member or one row per expense day, with
 * header totals for amounts, draft, processing and rejected counts, and per-type sums.
 * onCreateView binds the views and then calls loadData. loadData reads the display mode from a
 * shared preference, runs a raw SQL aggregate over sales_expense, fills the list adapter and adds
 * the totals into fields. loadManagerData then writes those fields into the header, so it must run
 * after loadData. The options menu can resync, flip the mode between user and date, or export the
 * current month's rows, and list clicks open ExpenseMastersListView for the tapped member or day.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

public class ExpenseManagementTeamView extends BaseFragment {

    RelativeLayout addExpenseLayout;

    View mView;

    ExpenseTeamViewAdapter expenseTeamViewAdapter;

    //header view
    TextView salesmanName;
    TextView approvedAmountTxt, requestedAmountTxt;
    TextView requestedCount, waitingCount, cancelledCount;
    TextView totalTACountTV, totalDACountTV, totalSACountTV, totalOthersCountTV;
    TextView totalSchemeCountTV, totalDamageCountTV, totalVenueCountTV, totalGiftCountTV;
    CardView managerCard;

    ListView expenseTeamItemListView;

    /**
     * Running totals written by loadData and read by loadManagerData. loadData zeroes them first,
     * so a reload after a sync or toggle replaces them rather than adding to them: a 500 total
     * reloaded stays 500, not 1000. Apart from the three state counts, the Count-named fields hold
     * amount sums per expense type, not record counts.
     */
    double totalRequestedAmount = 0, totalRequestedCount = 0, totalWaitingCount = 0, totalRejectedCount = 0,
            totalTACount = 0, totalDACount = 0, totalSACount = 0, totalOthersCount =0, totalSchemeCount =0,
            totalDamageCount = 0, totalVenueCount = 0, totalGiftCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.expense_management_team_view, container, false);
        expenseTeamItemListView = mView.findViewById(R.id.expenseTeamItemListView);

        //initializig header view items
        salesmanName = mView.findViewById(R.id.salesmanName);
        approvedAmountTxt = mView.findViewById(R.id.approvedAmount);
        requestedAmountTxt = mView.findViewById(R.id.requestedAmount);
        managerCard = mView.findViewById(R.id.teamCard);

        requestedCount = mView.findViewById(R.id.requestedCount);
        waitingCount = mView.findViewById(R.id.waitingCount);
        cancelledCount = mView.findViewById(R.id.rejectedCount);

        totalTACountTV = mView.findViewById(R.id.totalTACount);
        totalDACountTV = mView.findViewById(R.id.totalDACount);
        totalSACountTV = mView.findViewById(R.id.totalSACount);
        totalOthersCountTV = mView.findViewById(R.id.totalOthersCount);
        totalSchemeCountTV = mView.findViewById(R.id.totalSchemeCount);
        totalDamageCountTV = mView.findViewById(R.id.totalDamageCount);
        totalVenueCountTV = mView.findViewById(R.id.totalVenueCount);
        totalGiftCountTV = mView.findViewById(R.id.totalGiftCount);

        addExpenseLayout = mView.findViewById(R.id.addExpenseLayout);
        // Tapping the add area opens ExpenseManagementHome as a child fragment, not as a new
        // activity.
        addExpenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle input = new Bundle();
                // The signed-in user's id goes under the "userid" key, the same key the list click
                // uses to pass a tapped team member.
                input.putInt("userid", OEUser.current(mContext).getUserId()); // Passin' a Bundle object

                AppScope scope = new AppScope(mContext);
                scope.main().startChildFragment(
                        new ExpenseManagementHome(),
                        input // passin Bundle object
                        , false);
            }
        });

        // The order matters: loadManagerData only displays the totals that loadData has just put
        // into the fields, so swapping these two calls would show stale or zero values.
        loadData();
        loadManagerData();

        setHasOptionsMenu(true);
        // Registers the three options menu buttons: sync, display-mode toggle and export.
        SetAdditionalMenuButton();

        return mView;
    }

    private void SetAdditionalMenuButton() {
        // The menu holder is set up before the AddMenuButton calls that add entries to it.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The first callable runs the expense sync. The second callable calls
                // raiseSyncFinish, which reloads the list and the header, so the screen reflects
                // the synced rows once the task ends.
                PerformAsyncTask(mContext, "Syncing Expense", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        SaleExpenseService.performSyncData(getActivity(), false);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        raiseSyncFinish(mContext, null);
                        return null;
                    }
                });
                // The menu closes as soon as the task is started; it does not wait for the sync to
                // finish.
                closeMenuFragment();
            }
        });
        // The toggle shares the sync button's icon; only the label tells them apart.
        AddMenuButton("Toggle User/Date", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                toggleData();
                closeMenuFragment();
            }
        });
        AddMenuButton("Export Team Data", R.drawable.ic_download_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                try {
                    Calendar cal = Calendar.getInstance();
                    Calendar monthEndCal = Calendar.getInstance();
                    cal.add(Calendar.MONTH, 0);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    // "MMMM" gives the full month name in the device's default locale, which is
                    // passed to ExpenseReportPrint with the rows.
                    String currentMonth = new SimpleDateFormat("MMMM").format(cal.getTime());
                    // monthEndCal starts as a copy of the first day, so setting its day lands in the same
                    // month; getActualMaximum gives 28 to 31, e.g. 30 for a 30-day month.
                    monthEndCal.setTime(cal.getTime());
                    monthEndCal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    // Both bounds come from the same first-of-month calendar, so the range is the
                    // first to the last day of the current month.
                    String startOfMonth = new SimpleDateFormat(OEDate.androidFormat).format(cal.getTime());
                    String endOfMonth = new SimpleDateFormat(OEDate.androidFormat).format(monthEndCal.getTime());


                    // substring(0, 10) keeps the first ten characters of each formatted bound to
                    // compare against strftime('%Y-%m-%d') output. Both ends are inclusive, so for
                    // a 30-day month the rows dated day 1 through day 30 are returned, oldest
                    // first. No state or team filter is applied here.
                    List<OEDataRow> rows = new SaleExpenseDB(mContext).selectRaw("strftime('%Y-%m-%d',expense_date) >= '" + startOfMonth.substring(0, 10) + "' and strftime('%Y-%m-%d',expense_date) <= '" + endOfMonth.substring(0, 10) + "' order by expense_date asc");

                    ExpenseReportPrint print = new ExpenseReportPrint(mContext, rows, currentMonth, false);
                    AppScope scope = new AppScope(mContext);
                    // The report opens as a child fragment with no Bundle; the rows and the month
                    // name go in through its constructor.
                    scope.main().startChildFragment(print, null, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                closeMenuFragment();
            }
        });
    }

    /**
     * Flips the persisted display mode between "user" and "date" and reloads the screen. A missing
     * key counts as "user", so the first toggle always switches to date mode.
     */
    private void toggleData() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE);
        try {
            String expenseDisplayType = "user";
            if (sharedPreferences.contains("expense_display_type")) {
                expenseDisplayType = sharedPreferences.getString("expense_display_type", "user");
            } else {
                expenseDisplayType = "user";
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Any stored value other than "user", compared case-insensitively, is treated as date
            // mode and flips back to "user".
            if (expenseDisplayType.equalsIgnoreCase("user")) {
                editor.putString("expense_display_type", "date");
            } else {
                editor.putString("expense_display_type", "user");
            }

            // commit writes the change synchronously, so the loadData call right after it already
            // reads the new mode; an asynchronous apply could not guarantee that.
            editor.commit();
            loadData();
            loadManagerData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After the base class handles the sync result, the list and the header are rebuilt from the
     * updated local tables.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        super.raiseSyncFinish(context, data);
        loadData();
        loadManagerData();
    }

    /**
     * Rebuilds the list and recomputes the header totals for the current mode. Each call creates a
     * new adapter and a new click listener rather than updating the existing ones.
     */
    public void loadData() {
        // Reset before summing so that repeated calls do not add up across reloads.
        totalRequestedAmount = 0;
        totalRequestedCount = 0;
        totalWaitingCount = 0;
        totalRejectedCount = 0;
        totalTACount = 0;
        totalDACount = 0;
        totalSACount = 0;
        totalOthersCount = 0;
        totalSchemeCount = 0;
        totalDamageCount = 0;
        totalVenueCount = 0;
        totalGiftCount = 0;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE);
        try {
            String expenseDisplayType = "user";
            // Same default as toggleData: "user" unless the preference holds another value, which
            // selects the date branch below.
            if (sharedPreferences.contains("expense_display_type")) {
                expenseDisplayType = sharedPreferences.getString("expense_display_type", "user");
            } else {
                expenseDisplayType = "user";
            }
            // Team member ids come from the user mapping table's user_id many-to-one field and are
            // joined with a trailing comma: ids 4 and 7 give "4,7,", which the user query trims to
            // "4,7". Rows without user_id are skipped.
            List<OEDataRow> teamMembers = new ExpenseUserMappingDB(mContext).select();
            String teamIds = "";
            for(OEDataRow row : teamMembers) {
                if(row.hasField("user_id")) {
                    teamIds += row.getM2ORecord("user_id").getValue() + ",";
                }
            }

            if(expenseDisplayType.equalsIgnoreCase("user")) {
                // Each lettered subquery groups by salesman, so it adds at most one row per user
                // and the joins do not repeat se rows or inflate sum(se.amount). Blank, food and
                // others types are all summed under totalOthers. Because se.state != 'cancelled'
                // is tested after a left join, users with no expense rows (state NULL) drop out.
                // Results are sorted by total amount, highest first. With an empty team string,
                // substring(0, -1) throws and the outer catch ends the load.
                String query = "select ru.id as salesman_id, sum(se.amount) as totalAmount, coalesce(sum(se.app_amount),0) as totalApprovedAmount, A.draftCount as drafts, B.pendingCount as pending, C.cancelledCount as cancelled , coalesce(D.totalTA, 0) as totalTA, coalesce(E.totalDA,0) as totalDA, coalesce(F.totalSA,0) as totalSA, coalesce(G.totalOthers,0) as totalOthers, coalesce(H.totalScheme,0) as totalScheme, coalesce(I.totalDamage,0) as totalDamage, coalesce(J.totalGift,0) as totalGift, coalesce(K.totalVenue,0) as totalVenue from res_users ru left join sales_expense se on ru.id = se.salesman_id left join (select salesman_id, count(id) as draftCount from sales_expense dse where dse.state = 'new' group by salesman_id) A on A.salesman_id = ru.id left join (select salesman_id, count(id) as pendingCount from sales_expense dse where dse.state = 'processing' group by salesman_id) B on B.salesman_id = ru.id left join (select salesman_id, count(id) as cancelledCount from sales_expense dse where dse.state = 'rejected' group by salesman_id) C on C.salesman_id = ru.id left join (SELECT salesman_id, sum(amount) as totalTA from sales_expense where state != 'cancelled' and exp_type = 'travel' GROUP by salesman_id) D on D.salesman_id = ru.id  left join (SELECT salesman_id, sum(amount) as totalDA from sales_expense where state != 'cancelled' and exp_type = 'allowance' GROUP by salesman_id) E on E.salesman_id = ru.id  left join (SELECT salesman_id, sum(amount) as totalSA from sales_expense where state != 'cancelled' and exp_type = 'stay' GROUP by salesman_id) F on F.salesman_id = ru.id  left join (SELECT salesman_id, sum(amount) as totalOthers from sales_expense where state != 'cancelled' and (exp_type = 'others' or exp_type = 'food' or exp_type = '') GROUP by salesman_id) G on G.salesman_id = ru.id  left join (SELECT salesman_id, sum(amount) as totalScheme from sales_expense where state != 'cancelled' and exp_type = 'scheme' GROUP by salesman_id) H on H.salesman_id = ru.id  left join (SELECT salesman_id, sum(amount) as totalDamage from sales_expense where state != 'cancelled' and exp_type = 'damage' GROUP by salesman_id) I on I.salesman_id = ru.id  left join (SELECT salesman_id, sum(amount) as totalGift from sales_expense where state != 'cancelled' and exp_type = 'gift' GROUP by salesman_id) J on J.salesman_id = ru.id  left join (SELECT salesman_id, sum(amount) as totalVenue from sales_expense where state != 'cancelled' and exp_type = 'venue' GROUP by salesman_id) K on K.salesman_id = ru.id  where ru.id in (" + teamIds.substring(0, teamIds.length() - 1) + ") and se.state != 'cancelled' group by ru.id order by totalAmount desc";
                Cursor cursor = new SaleExpenseDB(mContext).RawQuery(query);

                List<OEColumn> cols = new ArrayList<>();
                cols.add(new OEColumn("salesman_id", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalAmount", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalApprovedAmount", "id", BaseFields.integer()));
                cols.add(new OEColumn("drafts", "id", BaseFields.integer()));
                cols.add(new OEColumn("pending", "id", BaseFields.integer()));
                cols.add(new OEColumn("cancelled", "id", BaseFields.integer()));

                //summary
                cols.add(new OEColumn("totalTA", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalDA", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalSA", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalOthers", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalScheme", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalDamage", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalGift", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalVenue", "id", BaseFields.integer()));

                List<OEDataRow> dataRows = new ArrayList<>();
                // All columns are read with getInt, so amount sums reach the row as whole numbers
                // before being added into the double totals.
                if (cursor.moveToFirst()) {
                    do {
                        OEDataRow dataRow = new OEDataRow();
                        for (OEColumn column : cols) {
                            dataRow.put(column.getName(), cursor.getInt(cursor.getColumnIndex(column.getName())));
                        }
                        dataRows.add(dataRow);
                    }
                    while (cursor.moveToNext());
                }
                // The signed-in user's row goes first; the break stops after the first match.
                List<OEDataRow> finalListForRender = new ArrayList<>();

                for(OEDataRow row : dataRows) {
                    if(row.hasField("salesman_id") && OEUser.current(mContext).getUserId().equals(row.getInt("salesman_id"))) {
                        finalListForRender.add(row);
                        break;
                    }
                }

                // Every other member follows in the query's order, highest total amount first.
                // This loop also skips rows without salesman_id, so finalListForRender never has
                // more rows than dataRows.
                for(OEDataRow row : dataRows) {
                    if(row.hasField("salesman_id") && !OEUser.current(mContext).getUserId().equals(row.getInt("salesman_id"))) {
                        finalListForRender.add(row);
                    }
                }
                // Header totals are summed over the same rows the list shows, so they cover only
                // team members who have non-cancelled expenses.
                for (OEDataRow row : finalListForRender) {
                    if (row.hasField("totalAmount")) {
                        totalRequestedAmount = totalRequestedAmount + row.getDouble("totalAmount");
                    }
                    if (row.hasField("drafts")) {
                        totalRequestedCount = (totalRequestedCount + row.getDouble("drafts"));
                    }
                    if (row.hasField("pending")) {
                        totalWaitingCount = (totalWaitingCount + row.getDouble("pending"));
                    }
                    if (row.hasField("cancelled")) {
                        totalRejectedCount = (totalRejectedCount + row.getDouble("cancelled"));
                    }
                    if (row.hasField("totalTA")) {
                        totalTACount = (totalTACount + row.getDouble("totalTA"));
                    }
                    if (row.hasField("totalDA")) {
                        totalDACount = (totalDACount + row.getDouble("totalDA"));
                    }
                    if (row.hasField("totalSA")) {
                        totalSACount = (totalSACount + row.getDouble("totalSA"));
                    }
                    if (row.hasField("totalOthers")) {
                        totalOthersCount = (totalOthersCount + row.getDouble("totalOthers"));
                    }
                    if (row.hasField("totalScheme")) {
                        totalSchemeCount = (totalSchemeCount + row.getDouble("totalScheme"));
                    }
                    if (row.hasField("totalDamage")) {
                        totalDamageCount = (totalDamageCount + row.getDouble("totalDamage"));
                    }
                    if (row.hasField("totalGift")) {
                        totalGiftCount = (totalGiftCount + row.getDouble("totalGift"));
                    }
                    if (row.hasField("totalVenue")) {
                        totalVenueCount = (totalVenueCount + row.getDouble("totalVenue"));
                    }
                }

                // The adapter receives the mode string so it can lay out rows per user or per
                // date.
                expenseTeamViewAdapter = new ExpenseTeamViewAdapter(mContext, finalListForRender, expenseDisplayType);
                expenseTeamItemListView.setAdapter(expenseTeamViewAdapter);
                expenseTeamItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        try {
                            Bundle input = new Bundle();
                            // The position indexes finalListForRender, the same list the adapter
                            // holds, so the tapped row and its id match.
                            input.putInt("userid", finalListForRender.get(position).getInt("salesman_id"));
                            // The username comes from a lookup in res_users by the salesman id. If
                            // the lookup or its fields fail, the exception is logged and no screen
                            // opens.
                            input.putString("username", new ResUsersDB(mContext).select(finalListForRender.get(position).getInt("salesman_id").intValue()).getString("user_name"));

                            AppScope scope = new AppScope(mContext);
                            scope.main().startChildFragment(
                                    new ExpenseMastersListView(),
                                    input, false);
                        }  catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                // Subqueries group by calendar day through strftime('%Y-%m-%d'), and the joins
                // match on that day, so one row comes out per day, newest first. Unlike the user
                // query, the state counts are coalesced to 0. No team filter is applied, so every
                // non-cancelled expense row in the local table counts.
                String query = "select se.expense_date, sum(se.amount) as totalAmount, coalesce(sum(se.app_amount),0) as totalApprovedAmount, coalesce(A.draftCount,0) as drafts ,   coalesce(B.pendingCount,0) as pending, coalesce(C.cancelledCount,0) as cancelled , coalesce(D.totalTA, 0) as totalTA, coalesce(E.totalDA,0) as totalDA, coalesce(F.totalSA,0) as totalSA,  coalesce(G.totalOthers,0) as totalOthers, coalesce(H.totalScheme,0) as totalScheme, coalesce(I.totalDamage,0) as totalDamage, coalesce(J.totalVenue,0) as totalVenue, coalesce(K.totalGift,0) as totalGift from sales_expense se    left join (select id,expense_date, count(id) as draftCount from sales_expense dse where dse.state = 'new' group by strftime('%Y-%m-%d',expense_date)) A on strftime('%Y-%m-%d',A.expense_date) = strftime('%Y-%m-%d',se.expense_date)   left join (select id,expense_date, count(id) as pendingCount from sales_expense dse where dse.state = 'processing' group by strftime('%Y-%m-%d',expense_date)) B on strftime('%Y-%m-%d',B.expense_date) = strftime('%Y-%m-%d',se.expense_date)    left join (select id,expense_date, count(id) as cancelledCount from sales_expense dse where dse.state = 'rejected' group by strftime('%Y-%m-%d',expense_date)) C on strftime('%Y-%m-%d',C.expense_date) = strftime('%Y-%m-%d',se.expense_date)   left join (select id,expense_date, sum(amount) as totalTA from sales_expense dse where  dse.state != 'cancelled' and exp_type = 'travel' group by strftime('%Y-%m-%d',expense_date)) D on strftime('%Y-%m-%d',D.expense_date) = strftime('%Y-%m-%d',se.expense_date)  left join (select id,expense_date, sum(amount) as totalDA from sales_expense dse where  dse.state != 'cancelled' and exp_type = 'allowance' group by strftime('%Y-%m-%d',expense_date)) E on strftime('%Y-%m-%d',E.expense_date) = strftime('%Y-%m-%d',se.expense_date)  left join (select id,expense_date, sum(amount) as totalSA from sales_expense dse where  dse.state != 'cancelled' and exp_type = 'stay' group by strftime('%Y-%m-%d',expense_date)) F on strftime('%Y-%m-%d',F.expense_date) = strftime('%Y-%m-%d',se.expense_date)    left join (select id,expense_date, sum(amount) as totalOthers from sales_expense dse where  dse.state != 'cancelled' and (exp_type = 'others' or exp_type = 'food' or exp_type = '') group by strftime('%Y-%m-%d',expense_date)) G on strftime('%Y-%m-%d',G.expense_date) = strftime('%Y-%m-%d',se.expense_date)   left join (select id,expense_date, sum(amount) as totalScheme from sales_expense dse where  dse.state != 'cancelled' and exp_type = 'scheme' group by strftime('%Y-%m-%d',expense_date)) H on strftime('%Y-%m-%d',H.expense_date) = strftime('%Y-%m-%d',se.expense_date)    left join (select id,expense_date, sum(amount) as totalDamage from sales_expense dse where  dse.state != 'cancelled' and exp_type = 'damage' group by strftime('%Y-%m-%d',expense_date)) I on strftime('%Y-%m-%d',I.expense_date) = strftime('%Y-%m-%d',se.expense_date)    left join (select id,expense_date, sum(amount) as totalVenue from sales_expense dse where  dse.state != 'cancelled' and exp_type = 'venue' group by strftime('%Y-%m-%d',expense_date)) J on strftime('%Y-%m-%d',J.expense_date) = strftime('%Y-%m-%d',se.expense_date)    left join (select id,expense_date, sum(amount) as totalGift from sales_expense dse where  dse.state != 'cancelled' and exp_type = 'gift' group by strftime('%Y-%m-%d',expense_date)) K on strftime('%Y-%m-%d',K.expense_date) = strftime('%Y-%m-%d',se.expense_date)    where se.state != 'cancelled' group by strftime('%Y-%m-%d',se.expense_date) order by se.expense_date desc";
                Cursor cursor = new SaleExpenseDB(mContext).RawQuery(query);

                List<OEColumn> cols = new ArrayList<>();
                cols.add(new OEColumn("expense_date", "id", BaseFields.varchar(30)));
                cols.add(new OEColumn("totalAmount", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalApprovedAmount", "id", BaseFields.integer()));
                cols.add(new OEColumn("drafts", "id", BaseFields.integer()));
                cols.add(new OEColumn("pending", "id", BaseFields.integer()));
                cols.add(new OEColumn("cancelled", "id", BaseFields.integer()));

                //summary
                cols.add(new OEColumn("totalTA", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalDA", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalSA", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalOthers", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalScheme", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalDamage", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalVenue", "id", BaseFields.integer()));
                cols.add(new OEColumn("totalGift", "id", BaseFields.integer()));

                List<OEDataRow> dataRows = new ArrayList<>();
                if(cursor.moveToFirst()) {
                    do {
                        OEDataRow dataRow = new OEDataRow();
                        for (OEColumn column : cols) {
                            // Values are read as strings here, unlike the user branch, so
                            // expense_date keeps its stored text and the sums are not rounded at
                            // read time.
                            dataRow.put(column.getName(), cursor.getString(cursor.getColumnIndex(column.getName())));
                        }
                        dataRows.add(dataRow);
                    }
                    while (cursor.moveToNext());
                }
                // Same summing as the user branch, but over every day row with no reordering.
                for(OEDataRow row : dataRows) {
                    if(row.hasField("totalAmount")) {
                        totalRequestedAmount = totalRequestedAmount + row.getDouble("totalAmount");
                    }
                    if(row.hasField("drafts")) {
                        totalRequestedCount = (totalRequestedCount + row.getDouble("drafts"));
                    }
                    if(row.hasField("pending")) {
                        totalWaitingCount = (totalWaitingCount + row.getDouble("pending"));
                    }
                    if(row.hasField("cancelled")) {
                        totalRejectedCount = (totalRejectedCount + row.getDouble("cancelled"));
                    }
                    if(row.hasField("totalTA")) {
                        totalTACount = (totalTACount + row.getDouble("totalTA"));
                    }
                    if(row.hasField("totalDA")) {
                        totalDACount = (totalDACount + row.getDouble("totalDA"));
                    }
                    if(row.hasField("totalSA")) {
                        totalSACount = (totalSACount + row.getDouble("totalSA"));
                    }
                    if(row.hasField("totalOthers")) {
                        totalOthersCount = (totalOthersCount + row.getDouble("totalOthers"));
                    }
                    if(row.hasField("totalScheme")) {
                        totalSchemeCount = (totalSchemeCount + row.getDouble("totalScheme"));
                    }
                    if(row.hasField("totalDamage")) {
                        totalDamageCount = (totalDamageCount + row.getDouble("totalDamage"));
                    }
                    if(row.hasField("totalVenue")) {
                        totalVenueCount = (totalVenueCount + row.getDouble("totalVenue"));
                    }
                    if(row.hasField("totalGift")) {
                        totalGiftCount = (totalGiftCount + row.getDouble("totalGift"));
                    }
                }
                // dataRows itself is the render list here, so click positions index it directly.
                expenseTeamViewAdapter = new ExpenseTeamViewAdapter(mContext, dataRows, expenseDisplayType);
                expenseTeamItemListView.setAdapter(expenseTeamViewAdapter);
                expenseTeamItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        try {
                            Bundle input = new Bundle();
                            // The day is passed as the raw expense_date text of the row that
                            // represents that day's group.
                            input.putString("expenseDate", dataRows.get(position).getString("expense_date"));

                            AppScope scope = new AppScope(mContext);
                            scope.main().startChildFragment(
                                    new ExpenseMastersListView(),
                                    input, false);
                        }  catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the fields filled by loadData into the header text views. Amounts go through
     * CurrencyHelper after longValue drops any fraction, so 1234.9 is shown from 1234.
     */
    private void loadManagerData() {
        try {
            requestedAmountTxt.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalRequestedAmount).longValue()));
            // The counts are doubles joined to an empty string, so 3 drafts are shown as "3.0".
            // "Requested" shows state 'new' rows, "waiting" shows 'processing' rows and
            // "cancelled" shows 'rejected' rows.
            requestedCount.setText("" + totalRequestedCount);
            waitingCount.setText("" + totalWaitingCount);
            cancelledCount.setText("" + totalRejectedCount);

            //ta,da, sa, other, scheme, damage, venue, gift
            totalTACountTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalTACount).longValue()));
            totalDACountTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalDACount).longValue()));
            totalSACountTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalSACount).longValue()));
            totalOthersCountTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalOthersCount).longValue()));
            totalSchemeCountTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalSchemeCount).longValue()));
            totalDamageCountTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalDamageCount).longValue()));
            totalGiftCountTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalGiftCount).longValue()));
            totalVenueCountTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalVenueCount).longValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No database helper is supplied to the base fragment; the queries above create their own
     * SaleExpenseDB and ExpenseUserMappingDB instances instead.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Expenses";
    }
}
