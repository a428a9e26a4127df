/*
 * Shows a monthly focus-product report as a list with summed totals, grouped either by team member
 * ("User") or by product category, for a t_type taken from the fragment arguments. onCreateView
 * picks the grouping, the salesman and the current month, then synData looks for a matching report
 * row in FocusCategoryReportDB and calls FetchFocusReportData when no row exists or a refresh is
 * forced. selectFocusData turns that row's analysis_data JSON into OEDataRow items, which loadData
 * or synData's second callable pass to the adapter and sum into the four total fields. The month
 * arrows, pull-to-refresh and the group-by popup change the shared start_date, end_date and type
 * fields and then call synData again. The grouping is held in a static field, so every instance
 * shares it and the static selectFocusData reads it directly.
 */
package com.renroza.salesdiary.beatproduct;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusProductCategoryAnalysis extends BaseFragment {
    TextView tvDate, nameField, totalRetailerCount, totalTarget, totalAchieved, totalReachTarget;
    LinearLayout layoutFrequency, layoutNext, layoutPrevious;
    Bundle bundle;
    PullToRefreshView pull_to_refresh_attendance;
    FocusProductCategoryAnalysisAdapter focusProductCategoryAnalysisAdapter;
    RecyclerView collectionAnalysisListView;
    /**
     * First and last day of the shown month as zero-padded year-month-day strings, matched as text
     * against the report rows' start_date and end_date columns.
     */
    String start_date = "", end_date = "";

    /**
     * Reads the one report row for the given salesman, month, grouping and t_type and turns each
     * entry of its analysis_data JSON array into an OEDataRow. On any failure it shows a toast and
     * returns the rows collected so far.
     */
    public static List<OEDataRow> selectFocusData(Context context, String start_date, String end_date,
                                                  String type, String t_type, int salesman) {
        List<OEDataRow> list = new ArrayList<>();
        try {
            // The null default only affects the row query; the category filtering below is decided
            // by the static type field, not by this parameter.
            if (type == null)
                type = "User";
            List<Integer> category_list = new ArrayList<>();
            if (FocusProductCategoryAnalysis.type.equalsIgnoreCase("Category")) {
                // The territory IDs become an IN list by stripping the brackets from the list's
                // toString, so [3, 7] becomes "3, 7". The result is the distinct categories of
                // products assigned to the user's territories.
                String strQuery = "select distinct categ_id from product_product where id in " +
                        "(select product_id from territory_product where" +
                        " territory_id in (" + new ResTerritoryDB(context).getMyTerritoryIDs().toString().replace("[", "").replace("]", "") + "))";
                Cursor c = new ProductsDB(context).RawQuery(strQuery);
                if (c.moveToFirst()) {
                    do {
                        category_list.add(c.getInt(0));
                    } while (c.moveToNext());
                }
                c.close();
            }
            List<OEDataRow> res;
            // A positive salesman selects that member's row; 0 or less selects the team-wide row,
            // which is stored with a null salesman_id.
            if (salesman > 0) {
                res = new FocusCategoryReportDB(context).selectRaw("salesman_id = " + salesman
                        + " and start_date = '" + start_date + "' and end_date = '" + end_date + "'" +
                        " and type = '" + type + "' and t_type = '" + t_type + "'");
            } else {
                res = new FocusCategoryReportDB(context).selectRaw(" salesman_id is null"
                        + " and start_date = '" + start_date + "' and end_date = '" + end_date + "'" +
                        " and type = '" + type + "' and t_type = '" + t_type + "'");
            }

            // Only the first matching row is read. With no matching row, get(0) throws, the catch
            // shows the toast and an empty list is returned.
            JSONArray obj = new JSONArray(res.get(0).getString("analysis_data"));
            for (int k = 0; k < obj.length(); k++) {
                JSONObject lineData = obj.getJSONObject(k);
                boolean add = true;
                // In Category mode an entry is kept only if its id is one of the territory
                // categories; in User mode every entry is kept. With category_list [3, 7], an
                // entry with id 5 is dropped.
                if (FocusProductCategoryAnalysis.type.equalsIgnoreCase("Category")) {
                    add = false;
                    for (Integer category_id : category_list)
                        if (lineData.getInt("id") == category_id)
                            add = true;
                }
                if (add) {
                    OEDataRow row = new OEDataRow();
                    row.put("name", lineData.getString("name"));
                    // The JSON id is stored under user_id whatever the grouping, so in Category
                    // mode this key holds a category id.
                    row.put("user_id", lineData.getString("id"));
                    row.put("target", lineData.getString("target"));
                    row.put("achieved", lineData.getString("achieved"));
                    row.put("retailer_count", lineData.getString("retailer_count"));
                    row.put("reach", lineData.getString("reach"));
                    // product_count is set only when present and positive, so readers of the row
                    // must cope with it being absent.
                    if (lineData.has("product_count") && lineData.getInt("product_count") > 0)
                        row.put("product_count", lineData.getString("product_count"));

                    row.put("start_date", start_date);
                    row.put("end_date", end_date);
                    list.add(row);
                }
            }
        } catch (Exception e) {
            // Bad JSON or a missing key ends the loop here, but rows already added are still
            // returned.
            e.printStackTrace();
            Toast.makeText(context, "Failed to load Team Focus Analysis", Toast.LENGTH_SHORT).show();
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.focus_product_category_analysis, container, false);
        bundle = getArguments();
        // t_type defaults to "S"; it is part of every report lookup and fetch.
        if (bundle != null && bundle.containsKey("t_type"))
            t_type = bundle.getString("t_type");
        else
            t_type = "S";

        // cal starts at today and is the one calendar that month navigation moves; the month and
        // year fields mirror it.
        cal = Calendar.getInstance();
        date = cal.get(Calendar.DATE);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        tvDate = (TextView) v.findViewById(R.id.tvDate);
        layoutFrequency = (LinearLayout) v.findViewById(R.id.layoutFrequency);
        layoutNext = (LinearLayout) v.findViewById(R.id.layoutNext);
        layoutPrevious = (LinearLayout) v.findViewById(R.id.layoutPrevious);
        pull_to_refresh_attendance = (PullToRefreshView) v.findViewById(R.id.pull_to_refresh_attendance);

        collectionAnalysisListView = (RecyclerView) v.findViewById(R.id.collectionAnalysisListView);
        totalRetailerCount = (TextView) v.findViewById(R.id.totalRetailerCount);
        totalTarget = (TextView) v.findViewById(R.id.totalTarget);
        totalAchieved = (TextView) v.findViewById(R.id.totalAchieved);
        totalReachTarget = (TextView) v.findViewById(R.id.totalReachTarget);
        nameField = v.findViewById(R.id.name_field);
        try {
            // Without the team module the view always shows categories, with salesman_id left at
            // 0. With it, a positive user_id argument selects that member's category view, and no
            // user_id gives the team-wide User grouping.
            if (!ModulesConfig.IsInstalled("module_manage_team", getActivity())) {
                type = "Category";
            } else {
                // With no arguments the team-wide User grouping is shown.
                if (bundle != null && bundle.containsKey("user_id") && bundle.getInt("user_id") > 0) {
                    salesman_id = bundle.getInt("user_id");
                    type = "Category";
                } else
                    type = "User";
            }

            // Calendar months are zero-based, so 1 is added before building the date strings.
            int currentMonth = cal.get(Calendar.MONTH) + 1;
            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()))
                setHasOptionsMenu(true);

            // This local month string hides the int month field for the rest of the try block; the
            // field keeps the zero-based month.
            String month = new SimpleDateFormat("MMMM").format(cal.getTime()) + ", " + year;
            int endDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Months below 10 get a leading zero. Month 3 with 31 days gives a start_date ending
            // "-03-01" and an end_date ending "-03-31"; month 11 gives "-11-01" and "-11-30".
            if (currentMonth >= 10) {
                start_date = year + "-" + currentMonth + "-01";
                end_date = year + "-" + currentMonth + "-" + (endDayOfMonth);
            } else {
                start_date = year + "-0" + currentMonth + "-01";
                end_date = year + "-0" + currentMonth + "-" + (endDayOfMonth);
            }
            tvDate.setText(month);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The first call passes loadData true so loadData creates the adapter; later calls with
        // false rely on that adapter already existing.
        synData(getActivity(), true, false);

        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frequencyNext();
            }
        });

        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frequencyPrevious();
            }
        });

        // After REFRESH_DELAY the spinner is hidden, then 500 ms later synData runs with sync
        // true, forcing a fetch, and refreshes the existing adapter.
        pull_to_refresh_attendance.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pull_to_refresh_attendance.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pull_to_refresh_attendance.setRefreshing(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synData(getActivity(), false, true);
                            }
                        }, 500L);
                    }
                }, REFRESH_DELAY);
            }
        });
        return v;
    }

    /**
     * Runs two callables through BaseFragment's PerformAsyncTask with a progress message: the
     * first makes sure a report row exists for the current month, grouping and salesman, and the
     * second fills the views. loadData true builds a new adapter; false reuses the existing one
     * and only replaces its data and the totals.
     */
    public void synData(final Context context, final boolean loadData, final boolean sync) {
        PerformAsyncTask(context,
                "Fetching Focus Product Data . . . ",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        List<OEDataRow> res;
                        // Same row selection as selectFocusData, so a fetched row is the one found
                        // when the views are filled.
                        if (salesman_id > 0) {
                            res = new FocusCategoryReportDB(mContext).selectRaw("salesman_id = " + salesman_id
                                    + " and start_date = '" + start_date + "' and end_date = '" + end_date + "'" +
                                    "  AND type = '" + type + "' and t_type = '" + t_type + "'");
                        } else {
                            res = new FocusCategoryReportDB(mContext).selectRaw("salesman_id is null"
                                    + " and start_date = '" + start_date + "' and end_date = '" + end_date + "'" +
                                    "  AND type = '" + type + "' and t_type = '" + t_type + "'");
                        }
                        // A fetch happens when no row matches this month, type and t_type, or
                        // whenever sync forces it.
                        if (res.size() == 0 || sync) {
                            List<Integer> uids = new ArrayList<>();
                            // One selected salesman is fetched alone; otherwise the ids of all
                            // active team members are sent, with salesman_id 0.
                            if (salesman_id > 0)
                                uids.add(salesman_id);
                            else {
                                List<OEDataRow> team = new SalesTeamDB(context).getMyTeamActiveMembers();
                                for (OEDataRow row : team)
                                    uids.add(row.getInt("id"));
                            }

                            getFocusReport(context, start_date, end_date, uids, t_type, salesman_id);
                        }
                        return null;
                    }
                },
                new Callable<String>() {

                    @Override
                    public String call() {
                        // The heading names the grouping, for example "User Summary".
                        nameField.setText(type + " Summary");
                        if (loadData)
                            loadData();
                        else {
                            // This branch requires loadData to have run before, since
                            // focusProductCategoryAnalysisAdapter is created only there.
                            List<OEDataRow> rows = selectFocusData(getActivity(), start_date, end_date, type, t_type, salesman_id);
                            focusProductCategoryAnalysisAdapter.setData(context, rows, salesman_id);

                            // These locals hide the TextView fields, which is why the fields are
                            // reached through FocusProductCategoryAnalysis.this below.
                            // retailer_count and target are parsed from strings while achieved and
                            // reach use getDouble; with targets "10" and "2.5" the sum is 12.5
                            // before MathHelper.roundConfig.
                            double totalRetailer = 0, totalTarget = 0, totalAchieved = 0, totalReach = 0;
                            for (OEDataRow row : rows) {
                                totalRetailer = totalRetailer + Double.parseDouble(row.getString("retailer_count"));
                                totalTarget = totalTarget + Double.parseDouble(row.getString("target"));
                                totalAchieved = totalAchieved + row.getDouble("achieved");
                                totalReach = totalReach + row.getDouble("reach");
                            }
                            FocusProductCategoryAnalysis.this.totalRetailerCount.setText("" + MathHelper.roundConfig("" + totalRetailer));
                            FocusProductCategoryAnalysis.this.totalTarget.setText("" + MathHelper.roundConfig("" + totalTarget));
                            FocusProductCategoryAnalysis.this.totalAchieved.setText("" + MathHelper.roundConfig("" + totalAchieved));
                            FocusProductCategoryAnalysis.this.totalReachTarget.setText("" + MathHelper.roundConfig("" + totalReach));

                        }
                        return null;
                    }
                });

    }

    /**
     * Builds a new adapter with the current type, t_type and salesman_id, attaches it with a
     * linear layout manager and nested scrolling off, then sums the totals the same way synData
     * does. An exception is only printed, leaving the views as they were.
     */
    public void loadData() {
        try {
            List<OEDataRow> list = selectFocusData(getActivity(), start_date, end_date, type, t_type, salesman_id);
            focusProductCategoryAnalysisAdapter = new FocusProductCategoryAnalysisAdapter(getActivity(), list, type, t_type, salesman_id);
            collectionAnalysisListView.setAdapter(focusProductCategoryAnalysisAdapter);
            collectionAnalysisListView.setNestedScrollingEnabled(false);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            collectionAnalysisListView.setLayoutManager(mLayoutManager);
            focusProductCategoryAnalysisAdapter.notifyDataSetChanged();

            double totalRetailer = 0, totalTarget = 0, totalAchieved = 0, totalReach = 0;
            for (OEDataRow row : list) {
                totalRetailer = totalRetailer + Double.parseDouble(row.getString("retailer_count"));
                totalTarget = totalTarget + Double.parseDouble(row.getString("target"));
                totalAchieved = totalAchieved + row.getDouble("achieved");
                totalReach = totalReach + row.getDouble("reach");
            }
            totalRetailerCount.setText("" + MathHelper.roundConfig("" + totalRetailer));
            this.totalTarget.setText("" + MathHelper.roundConfig("" + totalTarget));
            this.totalAchieved.setText("" + MathHelper.roundConfig("" + totalAchieved));
            this.totalReachTarget.setText("" + MathHelper.roundConfig("" + totalReach));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to FetchFocusReportData; any exception propagates into synData's first callable.
     */
    private void getFocusReport(Context context, String start_date, String end_date, List<Integer> uids, String t_type, int salesman_id) throws Exception {
        new FocusCategoryReportDB(context).FetchFocusReportData(context, start_date, end_date, uids, t_type, salesman_id);
    }

    /**
     * cal, month and year track the shown month; month stays zero-based. The date field is set in
     * onCreateView.
     */
    Calendar cal;
    private int date = 0;
    private int month = 0;
    private int year = 0;
    /**
     * Set when the popup's OK button saves the chosen grouping.
     */
    SharedPreferences.Editor editor = null;

    /**
     * Moves to the next month. The lenient Calendar rolls an overflowing month over: with month 11
     * in year Y, set(Y, 12, 1) gives January of Y+1, and month 0 and year Y+1 are read back.
     */
    private void frequencyNext() {
        // day 1 keeps the month from rolling over on long-month days
        cal.set(year, ++month, 1);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        String month_name = new SimpleDateFormat("MMMM").format(cal.getTime()) + ", " + year;
        tvDate.setText(month_name);
        int endDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Date strings follow the same zero-padding rule as onCreateView.
        int currentMonth = month + 1;
        if (currentMonth >= 10) {
            start_date = year + "-" + currentMonth + "-01";
            end_date = year + "-" + currentMonth + "-" + (endDayOfMonth);
        } else {
            start_date = year + "-0" + currentMonth + "-01";
            end_date = year + "-0" + currentMonth + "-" + (endDayOfMonth);
        }
        // loadData is false, so the existing adapter receives the new month's rows; a stored row
        // is reused if present, otherwise one is fetched.
        synData(getActivity(), !true, false);
    }

    private void frequencyPrevious() {
        SimpleDateFormat fmt = new SimpleDateFormat("MMMM");
        // day 1 keeps the month from rolling over on long-month days
        cal.set(year, --month, 1);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        String month_name = fmt.format(cal.getTime()) + ", " + year;
        tvDate.setText(month_name);
        int endDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int currentMonth = month + 1;
        if (currentMonth >= 10) {
            start_date = year + "-" + currentMonth + "-01";
            end_date = year + "-" + currentMonth + "-" + endDayOfMonth;
        } else {
            start_date = year + "-0" + currentMonth + "-01";
            end_date = year + "-0" + currentMonth + "-" + endDayOfMonth;
        }
        synData(getActivity(), !true, false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The filter menu appears only with the team module, matching the setHasOptionsMenu call
        // in onCreateView.
        if (ModulesConfig.IsInstalled("module_manage_team", getActivity())) {
            inflater.inflate(R.menu.menu_base_fragment_filter, menu);
            MenuItem item = menu.findItem(R.id.menu_base_tab_fragment_filter);
            // The filter's action view opens the group-by popup; any exception there is only
            // printed.
            item.getActionView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        showGroupByPopup();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * 0 means team-wide rows, which are stored with a null salesman_id; a positive value comes
     * from the user_id argument.
     */
    int salesman_id = 0;
    /**
     * Holds "User" or "Category"; being static, it is shared by every instance and read by
     * selectFocusData.
     */
    private static String type;
    private String t_type;

    /**
     * Shows a centred popup with a spinner for choosing the grouping, dimming the main frame while
     * it is open.
     */
    private void showGroupByPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;
        layout = inflater.inflate(R.layout.focus_analysis_groupby_popup, null);
        final ModifiedSearchableSpinner stateSpn = layout.findViewById(R.id.groupby_spn);

        Button okButton = (Button) layout.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) layout.findViewById(R.id.btn_cancel);

        List<SpinnerObject> list = new ArrayList<>();
        // The ids year and year - 1 only tell the two entries apart; the text value of the chosen
        // entry becomes type.
        list.add(new SpinnerObject(year, "User"));
        list.add(new SpinnerObject(year - 1, "Category"));

        stateSpn.setSelection(year);
        stateSpn.setAdapter(new ArrayAdapter(mContext,
                R.layout.spinner_item_newui, list));

        final PopupWindow popupWindow;
        popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The selected entry's text is drawn white.
        stateSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view).setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Takes the grouping from the selected entry, stores it as "focus_type" with a synchronous
        // commit, closes the popup and calls synData with loadData true so a new adapter is built
        // for the new grouping. salesman_id is left unchanged.
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                type = ((SpinnerObject) stateSpn.getSelectedItem()).getValue();
                new AppScope(mContext).main();
                editor = MainActivity.pref.edit();
                editor.putString("focus_type", type);
                editor.commit();

                popupWindow.dismiss();
                synData(mContext, true, false);
            }
        });

        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });

        // Resets the foreground alpha to 0, undoing the dim applied just before the popup is
        // shown.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(mContext);
                scope.main().mainframe.getForeground().setAlpha(0);

            }
        });
        // Makes the popup focusable so it takes input focus while open.
        popupWindow.setFocusable(true);
        AppScope scope = new AppScope(mContext);
        // An alpha of 220 dims the main frame behind the popup until it is dismissed.
        scope.main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 0);

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returns no drawer items.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        // Title shown for this fragment.
        return "Focus Analysis";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Returns no database helper; the report tables are reached through FocusCategoryReportDB.
        return null;
    }

    /**
     * Delay in milliseconds before the pull-to-refresh spinner is hidden.
     */
    private int REFRESH_DELAY = 500;
}
