/*
 * Shows, for one product, each user's focus target and achievement for a calendar month, with
 * totals, a progress bar and month navigation. onCreateView reads the product and target type from
 * the arguments and sets the current month's start_date and end_date. It then starts a sync whose
 * follow-up step builds the list through loadData. The Next and Previous buttons, pull-to-refresh
 * and raiseSyncFinish all reuse the same start_date, end_date, product_id and t_type fields, and
 * the adapter that loadData creates. selectFocusData runs the query, fills the summary views and
 * returns one row per user for the adapter.
 */
package com.renroza.salesdiary.beatproduct;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsList;
import com.renroza.salesdiary.util.MathHelper;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public class FocusProductUserList extends BaseFragment {

    View mView;
    RecyclerView user_lists;
    LinearLayout layoutNext;
    LinearLayout layoutPrevious;
    LinearLayout layoutFrequency;
    PullToRefreshView pull_to_refresh_focus;
    /**
     * Summary views written by selectFocusData after each query, so every reload overwrites the
     * totals, colours and progress.
     */
    TextView tvDate,tv_focusachieved,listitem_namefield,tv_focustarget,salesman_count_txv,so_retailer_count;
    RoundCornerProgressBar progressUserSales;
    int product_id =0;
    /**
     * Month window as yyyy-MM-dd strings. It is used for the sync, the SQL filter and the adapter,
     * so it must be set before any of them run.
     */
    String start_date = "", end_date = "";
    OEDataRow productRow;
    /**
     * Target type used in the SQL filter; onCreateView defaults it to "S" when the argument is
     * absent or empty.
     */
    String t_type;

    Calendar cal;
    FocusProductUserListAdapter focusProductUserListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final Bundle bundle = getArguments();

        // The screen is only built when a positive product_id is passed; otherwise just a toast is
        // shown.
        if (bundle != null && bundle.containsKey("product_id") && (bundle.getInt("product_id") > 0)) {

            // requireNonNull throws if the key is present but maps to null, so only a non-empty
            // string reaches t_type.
            if (bundle.containsKey("t_type") && !Objects.requireNonNull(bundle.getString("t_type")).equalsIgnoreCase(""))
                t_type = bundle.getString("t_type");
            else
                t_type = "S";

            product_id = bundle.getInt("product_id");
            try {
                productRow = new ProductsDB(getActivity()).select(product_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mView = inflater.inflate(R.layout.focus_user_list, container, false);
            user_lists = mView.findViewById(R.id.user_lists);
            layoutNext = mView.findViewById(R.id.layoutNext);
            layoutPrevious = mView.findViewById(R.id.layoutPrevious);
            layoutFrequency = mView.findViewById(R.id.layoutFrequency);
            pull_to_refresh_focus = mView.findViewById(R.id.pull_to_refresh_focus);
            tvDate = mView.findViewById(R.id.tvDate);
            tv_focusachieved = mView.findViewById(R.id.tv_focusachieved);
            tv_focustarget = mView.findViewById(R.id.tv_focustarget);
            progressUserSales = mView.findViewById(R.id.progressUserSales);
            listitem_namefield = mView.findViewById(R.id.listitem_namefield);
            so_retailer_count = mView.findViewById(R.id.so_retailer_count);
            listitem_namefield.setText(productRow.getString("name"));
            salesman_count_txv = mView.findViewById(R.id.salesman_count);

            Typeface fontMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface fontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface fontBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

            listitem_namefield.setTypeface(fontBold);
            salesman_count_txv.setTypeface(fontMedium);
            so_retailer_count.setTypeface(fontMedium);

            tv_focusachieved.setTypeface(fontBold);
            tv_focustarget.setTypeface(fontBold);

            // The shared Calendar starts at today; month and year copy its fields so the
            // navigation methods can step from them.
            cal = Calendar.getInstance();
            date = cal.get(Calendar.DATE);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);

            SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
            String month_name = month_date.format(cal.getTime());

            String month_year = month_name + ", " + year;

            // Calendar.MONTH is zero-based, so 1 is added to get the month number.
            // getActualMaximum gives that month's real last day, for example 30 for month 9.
            int average_sales_month = cal.get(Calendar.MONTH) + 1;
            int average_sales_max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Months below 10 get a leading zero so the strings compare correctly as text against
            // strftime output. Month index 2 gives start_date year-03-01 and end_date year-03-31.
            if (average_sales_month >= 10) {

                start_date = year + "-" + average_sales_month + "-" + "01";
                end_date = year + "-" + average_sales_month + "-" + average_sales_max;

            } else {

                start_date = year + "-" + "0" + average_sales_month + "-" + "01";
                end_date = year + "-" + "0" + average_sales_month + "-" + average_sales_max;

            }

            tvDate.setText(month_year);

            layoutNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        frequencyNext();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            layoutPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        frequencyPrevious();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // After one REFRESH_DELAY the spinner is hidden, then after a second delay the sync
            // runs with isLoadData false, so the existing adapter is updated instead of rebuilt.
            pull_to_refresh_focus.setOnRefreshListener(new com.yalantis.phoenix.PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    pull_to_refresh_focus.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pull_to_refresh_focus.setRefreshing(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        performSyncData(mContext,false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, REFRESH_DELAY);
                        }
                    }, REFRESH_DELAY);
                }
            });

        } else {
            Toast.makeText(getActivity(), "Unable to get Focus Data - Contact support team !!", Toast.LENGTH_SHORT).show();
        }

        // Runs on both branches. Passing true makes the follow-up step call loadData, which
        // creates the adapter that later refreshes and raiseSyncFinish rely on.
        try {
            performSyncData(getActivity(),true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback first removes itself, then routes by the argument key. A home entry returns
        // home, a products entry reopens ProductsList, and anything else falls through to the
        // activity's normal back handling.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().setOnBackPressed(null, null);
                if (bundle != null && bundle.containsKey("called_from_focus_product_list")) {
                    scope.main().startHomeFragment();
                } else if (bundle != null && bundle.containsKey("called_from_product_list")) {
                    scope.main().startMainFragment(new ProductsList(), false);
                } else {
                    scope.main().onBackPressed();
                }
            }
        }, requireActivity());
        return mView;
    }

    /**
     * Delay in milliseconds for each of the two chained posts in pull-to-refresh, about one second
     * in total.
     */
    private int REFRESH_DELAY = 500;

    /**
     * Shown month and year, kept in step with cal; month is zero-based like Calendar.MONTH.
     */
    private int date = 0;
    private int month = 0;
    private int year = 0;

    /**
     * Advances one month and rebuilds the window. From December (index 11) month becomes 12, and
     * cal.set rolls over to January of the next year; month and year are then read back as 0 and
     * year+1.
     */
    private void frequencyNext() throws Exception {
        month++;
        // day 1 keeps short months from rolling over into the following month
        cal.set(year, month, 1);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
        String month_name = month_date.format(cal.getTime());

        String month_year = month_name + ", " + year;
        tvDate.setText(month_year);

        int average_sales_max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Same zero-padding rule as onCreateView, for example index 0 gives month 01 and end day
        // 31.
        int frequency_month = month + 1;

        if (frequency_month >= 10) {

            start_date = year + "-" + frequency_month + "-" + "01";
            end_date = year + "-" + frequency_month + "-" + average_sales_max;

        } else {

            start_date = year + "-" + "0" + frequency_month + "-" + "01";
            end_date = year + "-" + "0" + frequency_month + "-" + average_sales_max;

        }

        // Reloads with isLoadData false, so it needs the adapter built by the first load.
        performSyncData(mContext,false);
    }

    /**
     * Steps back one month. From January (index 0) month becomes -1, and cal.set normalises that
     * to December of the previous year before month and year are read back.
     */
    private void frequencyPrevious() throws Exception {
        SimpleDateFormat monthDate = new SimpleDateFormat("MMMM");
        month--;
        // day 1 keeps short months from rolling over into the following month
        cal.set(year, month, 1);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        String monthName = monthDate.format(cal.getTime());
        String monthYear = monthName + ", " + year;

        tvDate.setText(monthYear);

        // Uses the actual length of the new month, for example 28 or 29 for February depending on
        // the year.
        int maximumDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int frequency_month = month + 1;

        if (frequency_month >= 10) {

            start_date = year + "-" + frequency_month + "-" + "01";
            end_date = year + "-" + frequency_month + "-" + maximumDays;

        } else {

            start_date = year + "-" + "0" + frequency_month + "-" + "01";
            end_date = year + "-" + "0" + frequency_month + "-" + maximumDays;

        }

        performSyncData(mContext,false);

    }

    /**
     * Supplies the target table's model to the base fragment.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new BeatProductTargetDB(context);
    }

    /**
     * Re-queries with the current window and pushes the rows into the existing adapter. It depends
     * on loadData having already created focusProductUserListAdapter.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        super.raiseSyncFinish(context, data);
        List<OEDataRow> listFocus =  selectFocusData(context, start_date,end_date,product_id);
        focusProductUserListAdapter.setData(listFocus,context,start_date, end_date,productRow);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "User List";
    }

    /**
     * Creates the adapter with the first query result and t_type, then attaches it and a vertical
     * LinearLayoutManager. Exceptions are only printed, leaving the list empty.
     */
    public void loadData() {
        try {
            List<OEDataRow> listFocus = selectFocusData(getActivity(), start_date, end_date, product_id);

            focusProductUserListAdapter = new FocusProductUserListAdapter(listFocus, getActivity(),start_date, end_date, productRow,t_type);

            user_lists.setAdapter(focusProductUserListAdapter);

            user_lists.setNestedScrollingEnabled(false);

            //adapter and layout manager added to recyclerview
            focusProductUserListAdapter.notifyDataSetChanged();

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            user_lists.setLayoutManager(layoutManager);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one row per user and fills the summary views from the totals. The query starts from
     * res_users with a left join, so users without a matching target still appear with empty
     * target columns. The subquery groups by salesman_id, so each salesman contributes at most one
     * target row. Only targets whose start and end both fall inside the window match.
     */
    private List<OEDataRow> selectFocusData(Context context, String start_date, String end_date, int product_id) {
        Cursor cursor;
        List<OEColumn> cols;
        double target = 0, achieved = 0, retailer_count = 0, reach = 0, salesman_count = 0;

        final List<OEDataRow> list = new ArrayList<>();

        try {
            // With both features installed, target and achieved are divided by factor_inv of the
            // product's report unit, and the totals are summed in that unit. Otherwise the raw
            // table values are used.
            if (ModulesConfig.IsInstalled("feature_focus_product_qty", mContext) && ModulesConfig.IsInstalled("feature_display_report_uom", mContext)) {
                cursor = new BeatProductTargetDB(context)
                        .RawQuery("select ru.user_name, ru.id as user_id,ru.user_datas, A.* from res_users ru left join " +
                                "(select bpt.beat_id, " +
                                "bpt.product_id,bpt.start_date,bpt.end_date," +
                                "cast(bpt.target/pu.factor_inv as float) as target," +
                                "cast(bpt.achieved/pu.factor_inv as float) as achieved," +
                                "bpt.salesman_id,bpt.active," +
                                "bpt.retailer_count,bpt.reach," +
                                "bpt.product_temp_id,bpt.type," +
                                "bpt.t_type,bpt.id," +
                                "bpt.mid,bpt.cid,bpt.sync_status," +
                                "bpt.create_time,bpt.error_status  from beat_product_target bpt " +
                                " left join product_product pp on pp.id = bpt.product_id  " +
                                " left join product_uom pu on pu.id = pp.report_uom_id " +
                                " where bpt.t_type = '" + t_type + "' and strftime('%Y-%m-%d',start_date) >= '" + start_date + "' " +
                                "and strftime('%Y-%m-%d',end_date) <= '" + end_date + "' " +
                                " and product_id = " + product_id + "" +
                                " group by bpt.salesman_id ) A " +
                                "on A.salesman_id = ru.id");
            } else {
                cursor = new BeatProductTargetDB(context)
                        .RawQuery("select ru.user_name, ru.id as user_id,ru.user_datas, A.* from res_users ru left join " +
                                "(select * from beat_product_target bpt " +
                                " where bpt.t_type = '" + t_type + "' and strftime('%Y-%m-%d',start_date) >= '" + start_date + "' " +
                                "and strftime('%Y-%m-%d',end_date) <= '" + end_date + "' " +
                                " and product_id = " + product_id + "" +
                                " group by bpt.salesman_id ) A " +
                                "on A.salesman_id = ru.id");
            }
            OEDataRow row;
            // Reads the model columns plus the three user columns that the join adds, so each row
            // carries the target fields and the user's name, id and data blob.
            cols = db(getActivity()).getModelColumns();
            cols.addAll(db(getActivity()).getDefaultCols());
            cols.add(new OEColumn("user_id", "user_id", BaseFields.integer()));
            cols.add(new OEColumn("user_name", "user_name", BaseFields.varchar(50)));
            cols.add(new OEColumn("user_datas", "user_datas", BaseFields.blob()));

            if (cursor.moveToFirst()) {
                do {

                    row = new OEDataRow();
                    for (OEColumn col : cols) {
                        row.put(col.getName(),
                                db(getActivity()).createRowData(col, cursor));
                    }

                    // salesman_count counts only rows for which a target field is reported, while
                    // list.size() counts every joined user. The label therefore reads as users
                    // with a target out of all users.
                    if (row.hasField("target")) {
                        target = target + row.getDouble("target");
                        salesman_count = salesman_count + 1;
                    }
                    if (row.hasField("achieved")) {
                        achieved = achieved + row.getDouble("achieved");
                    }
                    // retailer_count and reach are summed into doubles, so the label shows values
                    // such as 3.0 / 5.0.
                    if (row.hasField("retailer_count")) {
                        retailer_count = retailer_count + row.getInt("retailer_count");
                    }
                    if (row.hasField("reach")) {
                        reach = reach + row.getInt("reach");
                    }

                    list.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load users", Toast.LENGTH_SHORT).show();
        }
        tv_focusachieved.setText("" + MathHelper.round(achieved, 2));
        tv_focustarget.setText("" + MathHelper.round(target, 2));
        so_retailer_count.setText(reach + " / " + retailer_count);
        salesman_count_txv.setText(salesman_count + " / " + list.size());

        // Percentage of target achieved, truncated to an int and capped at 100. For example,
        // achieved 45 against target 60 gives 75. With no target, any achievement counts as 100,
        // and none counts as 0.
        int achievedPercentage_1 = 0;
        if (target > 0) {
            achievedPercentage_1 = MathHelper.round(((achieved * 100) / (target)), 2).intValue();
            if (achievedPercentage_1 > 100) {
                achievedPercentage_1 = 100;
            }
        } else {
            if (achieved > 0) {
                achievedPercentage_1 = 100;
            }
        }
        // Strict comparisons are used: above 80 is green, above 50 up to 80 is yellow, and 50 or
        // less is red. So exactly 80 is yellow.
        if (achievedPercentage_1 > 80) {
            progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
            tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        } else if (achievedPercentage_1 > 50) {
            progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
            tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
        } else {
            progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }

        progressUserSales.setProgress(achievedPercentage_1);
        return list;
    }

    /**
     * Hands PerformAsyncTask two callables. The first syncs beat_product_target for the current
     * window; the second either builds the list through loadData or replaces the adapter's data.
     */
    private void performSyncData(Context context, Boolean isLoadData) throws Exception {
        PerformAsyncTask(
                context,
                "Syncing Focus Target . . .",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The window fields are read when the callable runs, not when it is
                        // created, so they follow the latest month change.
                        BeatProductTargetDB.PerformSyncData(context, start_date, end_date);
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (isLoadData) {
                            loadData();
                        } else {
                            // Requires focusProductUserListAdapter from an earlier loadData. It
                            // also passes the current window and productRow so the adapter stays
                            // in step with the summary.
                            focusProductUserListAdapter.setData(selectFocusData(context,start_date, end_date, product_id),context,start_date, end_date,productRow);
                        }
                        return null;
                    }
                }
        );
    }
}
