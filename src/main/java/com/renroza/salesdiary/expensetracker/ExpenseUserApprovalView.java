/*
 * Fragment that lists, for approval, the expense days belonging to one master record, given as the
 * masterID argument. onCreateView inflates the layout, hides the bottom bar, reads the arguments
 * and then calls loadData, so the arguments are read before the first load. A Sync menu button
 * hands PerformAsyncTask two callables: one that runs SaleExpenseService's sync, and one that
 * calls raiseSyncFinish with an expense_sync extra, which makes the list reload.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.List;
import java.util.concurrent.Callable;

public class ExpenseUserApprovalView extends BaseFragment {

    Bundle bundle;
    View mView;
    RecyclerView expensesRV;
    ExpenseDayListAdapter expenseDayListAdapter;
    LinearLayout bottom_layout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.expense_user_approval_view, container, false);

        expensesRV = mView.findViewById(R.id.expensesRV);
        bottom_layout = mView.findViewById(R.id.bottom_layout);
        bottom_layout.setVisibility(View.GONE);
        bundle = getArguments();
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
                // The first callable performs the sync. The second builds the intent carrying the
                // expense_sync flag, which raiseSyncFinish checks for.
                PerformAsyncTask(mContext, "Syncing Expense", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        SaleExpenseService.performSyncData(getActivity(), false);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        raiseSyncFinish(mContext, new Intent().putExtra("expense_sync", true));
                        return null;
                    }
                });
                closeMenuFragment();
            }
        });

    }

    @Override
    protected String setFragmentTitle() {
        return "Expenses";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        try {
            // Only intents carrying the expense_sync extra trigger a reload, and an intent with no
            // extras is ignored.
            if (data.getExtras() != null) {
                if (data.hasExtra("expense_sync")) {
                    loadData();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    public void loadData()
    {
        try {
            SaleExpenseDB expenseDB = new SaleExpenseDB(mContext);
            // masterID is concatenated into the raw where clause, and rows come back newest
            // expense_date first. If the argument is absent, Bundle.getInt yields 0. If there were
            // no arguments at all, bundle is null and the NullPointerException is caught below, so
            // no new adapter is set.
            List<OEDataRow> expenseGroups = expenseDB.selectRaw("master_id = " + bundle.getInt("masterID") + " order by expense_date desc");
            // A new adapter is built on each load and replaces the previous one, so a reload after
            // sync shows freshly queried rows. The "approval" mode string and today's local day
            // are passed to ExpenseDayListAdapter.
            expenseDayListAdapter = new ExpenseDayListAdapter(mContext, expensesRV, expenseGroups, null,"approval", false, OEDate.getLocalDay());
            expensesRV.setAdapter(expenseDayListAdapter);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            expensesRV.setLayoutManager(linearLayoutManager);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
