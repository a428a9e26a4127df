/*
 * Resolves one user id, then drives two paths from it: loadData runs a single grouped SQL query
 * over sales_expense and fills the list with one row per day plus a running requested total, while
 * openDay packs the user, a day and any matching expense master and policy into a bundle for
 * ExpenseDayObjectDetails. The day list and the add button both reach the day screen through
 * openDay. The Sync menu button runs the expense sync in the background and then calls
 * raiseSyncFinish, which reloads the list. userID is the state they all share, and onCreateView
 * sets it before any of them run.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Expense home of one user ("userid" in the arguments, the logged-in user when absent): the
 * user's expenses grouped per day, newest first, with the requested total above. A day opens
 * ExpenseDayObjectDetails for that day; the add button opens it for today.
 */
public class ExpenseManagementHome extends BaseFragment {

    View mView;
    Bundle bundle;
    /**
     * Set once in onCreateView; loadData and openDay both read it, and openDay copies it into the
     * bundle for the day screen.
     */
    int userID;
    ListView expenseDayListView;
    RelativeLayout addExpenseLayout;
    TextView salesmanName, requestedAmountTxt;

    // Column order of the day query below; rows carry these names for ExpenseTeamViewAdapter.
    static final String[] DAY_COLUMNS = {"expense_date", "totalAmount", "totalApprovedAmount", "drafts", "pending",
            "cancelled", "totalTA", "totalDA", "totalSA", "totalOthers", "totalScheme", "totalDamage", "totalVenue", "totalGift"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.expense_management_team_view, container, false);
        expenseDayListView = mView.findViewById(R.id.expenseTeamItemListView);
        salesmanName = mView.findViewById(R.id.salesmanName);
        requestedAmountTxt = mView.findViewById(R.id.requestedAmount);
        addExpenseLayout = mView.findViewById(R.id.addExpenseLayout);

        bundle = getArguments() != null ? getArguments() : new Bundle();
        // getInt returns 0 when the key is absent, so a missing id and a non-positive id both fall
        // back to the logged-in user.
        userID = bundle.getInt("userid", 0);
        if (userID <= 0) {
            userID = OEUser.current(mContext).getUserId();
        }
        // A failed user lookup only leaves the name blank; the list below still loads.
        try {
            OEDataRow user = new ResUsersDB(mContext).select(userID);
            if (user != null) {
                salesmanName.setText(user.getString("user_name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        addExpenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openDay keeps only the first ten characters of the day, so the value must start
                // with a full yyyy-MM-dd date.
                openDay(OEDate.getLocalDay());
            }
        });

        // The list loads once at creation and again only after a sync finishes.
        loadData();
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return mView;
    }

    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The first callable runs the sync; the second is passed as the completion step
                // and reloads the list through raiseSyncFinish.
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
                closeMenuFragment();
            }
        });
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        super.raiseSyncFinish(context, data);
        // Reloads so that days added or changed by the sync appear.
        loadData();
    }

    /**
     * One row per day of the user's expenses, cancelled lines left out: the amounts, the counts
     * per state (new, processing, rejected) and the sums per expense type.
     */
    public void loadData() {
        try {
            // The columns come out in DAY_COLUMNS order. Grouping on the date part merges entries
            // made at different times of one day, and the text sort of yyyy-MM-dd gives the newest
            // day first. Food expenses and an empty type are counted under others.
            String query = "select strftime('%Y-%m-%d',expense_date), coalesce(sum(amount),0), coalesce(sum(app_amount),0), " +
                    "sum(case when state = 'new' then 1 else 0 end), " +
                    "sum(case when state = 'processing' then 1 else 0 end), " +
                    "sum(case when state = 'rejected' then 1 else 0 end), " +
                    "sum(case when exp_type = 'travel' then amount else 0 end), " +
                    "sum(case when exp_type = 'allowance' then amount else 0 end), " +
                    "sum(case when exp_type = 'stay' then amount else 0 end), " +
                    "sum(case when exp_type = 'others' or exp_type = 'food' or exp_type = '' then amount else 0 end), " +
                    "sum(case when exp_type = 'scheme' then amount else 0 end), " +
                    "sum(case when exp_type = 'damage' then amount else 0 end), " +
                    "sum(case when exp_type = 'venue' then amount else 0 end), " +
                    "sum(case when exp_type = 'gift' then amount else 0 end) " +
                    "from sales_expense where salesman_id = ? and state != 'cancelled' " +
                    "group by strftime('%Y-%m-%d',expense_date) order by strftime('%Y-%m-%d',expense_date) desc";
            // The user id is bound as a string parameter.
            Cursor cursor = new SaleExpenseDB(mContext).RawQuery(query, new String[]{userID + ""});
            final List<OEDataRow> dataRows = new ArrayList<>();
            double totalRequested = 0;
            // When moveToFirst is false the user has no expenses, so the list is empty and the
            // total shows zero.
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (int i = 0; i < DAY_COLUMNS.length; i++) {
                        // Each value is stored as the string the cursor returns, keyed by its
                        // column name.
                        row.put(DAY_COLUMNS[i], cursor.getString(i));
                    }
                    // Sums the requested amount of every day; for example, days of 120.5 and 80
                    // give 200.5.
                    totalRequested += row.getDouble("totalAmount");
                    dataRows.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // longValue drops the fraction, so a total of 200.5 is formatted as 200.
            requestedAmountTxt.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalRequested).longValue()));

            expenseDayListView.setAdapter(new ExpenseTeamViewAdapter(mContext, dataRows, "date"));
            expenseDayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // dataRows is the same list the adapter shows, so the tapped position maps to
                    // that day's row.
                    openDay(dataRows.get(position).getString("expense_date"));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the day screen with the user, the day ("yyyy-MM-dd") and, where they exist, the user's
     * expense master of that day and the user's expense policy.
     */
    private void openDay(String day) {
        try {
            Bundle input = new Bundle();
            input.putInt("userid", userID);
            input.putString("selected_date", day);
            // The master is matched on the date part of its expense_date and on the user; only the
            // first match's id is passed.
            List<OEDataRow> masters = new ExpenseMasterDB(mContext).select("strftime('%Y-%m-%d',expense_date) = ? and user_id = ?",
                    new String[]{day.substring(0, 10), userID + ""});
            if (masters.size() > 0) {
                input.putInt("master_id", masters.get(0).getInt("id"));
            }
            // The user's expense policy, whose lines the expense picker offers.
            List<OEDataRow> mappings = new ExpenseUserMappingDB(mContext).select("user_id = ?", new String[]{userID + ""});
            if (mappings.size() > 0) {
                // The policy reference of the first mapping goes into the bundle as policy_id.
                input.putString("policy_id", mappings.get(0).getM2ORecord("exp_policy_id").getValue());
            }
            new AppScope(mContext).main().startChildFragment(new ExpenseDayObjectDetails(), input, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
