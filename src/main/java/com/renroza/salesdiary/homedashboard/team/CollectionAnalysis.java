/*
 * Shows team sales, collection and outstanding figures per user for one period at a time: a single
 * day, one of four fixed day ranges within a month, or a whole month. The period lives in the
 * start_date and end_date strings in zero-padded year-month-day form. A navigation anchor is kept
 * in cal and mirrored in date, month and year, and the chosen frequency is persisted in default
 * SharedPreferences under "collection_frequency". onCreateView, the frequency popup, the next and
 * previous arrows and pull-to-refresh each rewrite those fields and then call synData. synData
 * passes two callables to PerformAsyncTask: the first fetches report rows for the current start
 * and end dates when needed, and the second reloads the list and the three totals, so the fields
 * must be set before synData is called.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

public class CollectionAnalysis extends BaseFragment {

    /**
     * Navigation anchor: next and previous move it by a day, a week step or a month, and rely on
     * Calendar's default lenient mode to roll overflowing days and months into the neighbouring
     * month or year.
     */
    Calendar cal;
    /**
     * tvDate shows the period label, such as "15 Mar Y - 21 Mar Y : Weekly". The other three show
     * the totals summed over the rows of the current period.
     */
    TextView tvDate, totalSales, totalCollection, totalOutstanding;
    PullToRefreshView pull_to_refresh_attendance;
    RecyclerView collectionAnalysisListView;
    LinearLayout layoutNext, layoutPrevious, layoutFrequency;
    /**
     * Created in loadData on the first display. synData with loadData false only calls setData on
     * it, so it has to exist before any refresh or navigation reloads the list.
     */
    CollectionAnalysisListAdapter collectionAnalysisListAdapter;
    /**
     * Holds "Today", "Weekly" or "Monthly" once set, and is appended to most period labels. It is
     * kept in step with the stored preference by onCreateView and the popup listeners.
     */
    String frequency = "";
    SharedPreferences mPref = null;
    /**
     * Period bounds in "yyyy-MM-dd" form with zero-padded month and day; for day 5 of March the
     * tail is "-03-05". For "Today" both hold the same day. They are compared by equality in the
     * queries, so the format must stay identical everywhere it is built.
     */
    String start_date = "", end_date = "";
    SharedPreferences.Editor editor = null;
    /**
     * Day of month, zero-based Calendar month (0 is January) and year of cal. They are re-read
     * from cal after every cal.set so that rolled-over values, such as day 32 becoming day 1 of
     * the next month, replace the raw arithmetic.
     */
    private int date = 0, month = 0, year = 0;
    /**
     * Milliseconds the pull-to-refresh spinner stays visible before it is hidden and the forced
     * re-sync is scheduled.
     */
    private int REFRESH_DELAY = 500;


    /**
     * Returns null; the fragment creates CollectionAnalysisDB and SalesTeamDB instances directly
     * where it needs them.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Returns null, so this fragment contributes no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Collection Analysis";
    }

    /**
     * Reads the stored report rows whose start_date and end_date equal the given strings, ordered
     * by user_name ascending. Only rows stored for exactly this pair are found; a period that
     * overlaps but differs matches nothing. On any exception it prints the trace, shows a short
     * toast through the given context and returns null.
     */
    public static List<OEDataRow> selectAttendanceData(Context context, String start_date, String end_date) {
        List<OEDataRow> oeDataRows = null;
        try {
            CollectionAnalysisDB frequencyDB = new CollectionAnalysisDB(context);
            String condition = "start_date = '" + start_date + "' and end_date = '" + end_date + "'";
            String order_by = "  Order by user_name asc ";
            oeDataRows = frequencyDB.selectRaw(condition, order_by);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load Collection Analysis Data", Toast.LENGTH_SHORT).show();
        }
        return oeDataRows;
    }

    /**
     * Inflates the layout, binds views, sets date, month and year to the device's current day,
     * derives the starting period from the stored frequency and triggers the first sync with
     * loadData true, which builds the adapter. After that it wires the popup, arrow and
     * pull-to-refresh listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_collection_analysis, container, false);
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Calendar.getInstance() gives the current moment in the default time zone, so the first
        // period shown is always built around today.
        cal = Calendar.getInstance();
        date = cal.get(Calendar.DATE);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        editor = mPref.edit();
        tvDate = view.findViewById(R.id.tvDate);
        layoutFrequency = view.findViewById(R.id.layoutFrequency);
        layoutNext = view.findViewById(R.id.layoutNext);
        layoutPrevious = view.findViewById(R.id.layoutPrevious);
        pull_to_refresh_attendance = view.findViewById(R.id.pull_to_refresh_attendance);
        collectionAnalysisListView = view.findViewById(R.id.collectionAnalysisListView);
        totalSales = view.findViewById(R.id.totalSales);
        totalCollection = view.findViewById(R.id.totalCollection);
        totalOutstanding = view.findViewById(R.id.totalOutstanding);
        // "MMM" gives the abbreviated month name in the default locale and is used for most
        // labels. The Monthly label below uses the full name "MMMM" instead.
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        try {
            // getString returns null when the key has never been written; that case falls through
            // to the else branch, which stores "Today".
            frequency = mPref.getString("collection_frequency", null);
            // Converts the zero-based Calendar month into the 1 to 12 number used in the date
            // strings. For March, MONTH is 2, so month_next is 3 and it is written as "03" because
            // it is below 10.
            int month_next = cal.get(Calendar.MONTH) + 1;
            if (frequency != null) {
                if (frequency.equals("Today")) {
                    String cMonth_name = month_date.format(cal.getTime());
                    String res = "" + date + " " + cMonth_name + " " + year;

                    // This local date and the local year below shadow the fields of the same
                    // names. this.date reads the field, which holds the same day taken from cal at
                    // the top of this method.
                    int date = cal.get(Calendar.DATE);
                    String month_name = month_date.format(cal.getTime());
                    String sel_date;
                    int year = cal.get(Calendar.YEAR);
                    // Days below 10 get a leading zero. On day 5 of month 3, start_date becomes
                    // "Y-03-05"; on day 17 of month 11 it becomes "Y-11-17".
                    if (this.date < 10) {
                        if (month_next >= 10) {
                            start_date = (year) + "-" + (month_next) + "-0" + (this.date);
                        } else {
                            start_date = (year) + "-" + "0" + (month_next) + "-0" + (this.date);
                        }
                        sel_date = "0" + date + " " + month_name + " " + year;
                    } else {
                        if (month_next >= 10) {
                            start_date = (year) + "-" + (month_next) + "-" + (this.date);
                        } else {
                            start_date = (year) + "-" + "0" + (month_next) + "-" + (this.date);
                        }
                        sel_date = date + " " + month_name + " " + year;
                    }
                    if (res.equals(sel_date)) {
                        tvDate.setText(res.trim() + " : " + frequency);
                    } else {
                        tvDate.setText(res.trim() + " : " + "Daily");
                    }
                    // A daily period starts and ends on the same day, so the query condition
                    // compares both columns with the same string.
                    end_date = start_date;
                } else if (frequency.equals("Weekly")) {

                    // Actual length of cal's month, 28 to 31. It becomes the end of the fourth
                    // range, so a day-25 date in a 30-day month gives the range 22 to 30.
                    int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int date = cal.get(Calendar.DATE);
                    String first_week = "";
                    String last_week = "";
                    // date comes from cal and lies between 1 and lastDayOfMonth, so exactly one of
                    // these four branches assigns the period. Day 17, for instance, falls in the
                    // third and gives start "...-15" and end "...-21".
                    if (date >= 1 && date <= 7) {
                        String month = month_date.format(cal.getTime());
                        first_week = "01" + " " + month + " " + year;
                        last_week = "07" + " " + month + " " + year;
                        if (month_next >= 10) {
                            start_date = (year) + "-" + (month_next) + "-01";
                            end_date = (year) + "-" + (month_next) + "-07";
                        } else {
                            start_date = (year) + "-" + "0" + (month_next) + "-01";
                            end_date = (year) + "-" + "0" + (month_next) + "-07";
                        }
                    } else if (date >= 8 && date <= 14) {
                        String month = month_date.format(cal.getTime());
                        first_week = "08" + " " + month + " " + year;
                        last_week = "14" + " " + month + " " + year;
                        if (month_next >= 10) {
                            start_date = (year) + "-" + (month_next) + "-08";
                            end_date = (year) + "-" + (month_next) + "-14";
                        } else {
                            start_date = (year) + "-" + "0" + (month_next) + "-08";
                            end_date = (year) + "-" + "0" + (month_next) + "-14";
                        }
                    } else if (date >= 15 && date <= 21) {
                        String month = month_date.format(cal.getTime());
                        first_week = "15" + " " + month + " " + year;
                        last_week = "21" + " " + month + " " + year;
                        if (month_next >= 10) {
                            start_date = (year) + "-" + (month_next) + "-15";
                            end_date = (year) + "-" + (month_next) + "-21";
                        } else {
                            start_date = (year) + "-" + "0" + (month_next) + "-15";
                            end_date = (year) + "-" + "0" + (month_next) + "-21";
                        }
                    } else if (date >= 22 && date <= lastDayOfMonth) {
                        String month = month_date.format(cal.getTime());
                        first_week = "22" + " " + month + " " + year;
                        last_week = "" + lastDayOfMonth + " " + month + " " + year;
                        if (month_next >= 10) {
                            start_date = (year) + "-" + (month_next) + "-22";
                            end_date = (year) + "-" + (month_next) + "-" + lastDayOfMonth;
                        } else {
                            start_date = (year) + "-" + "0" + (month_next) + "-22";
                            end_date = (year) + "-" + "0" + (month_next) + "-" + lastDayOfMonth;
                        }
                    }
                    // The label joins the two ends with " - ", for example "08 Mar Y - 14 Mar Y :
                    // Weekly".
                    tvDate.setText(first_week.trim() + " - " + last_week.trim() + " : " + frequency);
                } else if (frequency.equals("Monthly")) {
                    // Full month name for the label, for example "March, Y : Monthly". The period
                    // runs from day 01 to the month's actual last day, which is 29 for February in
                    // a leap year.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMMM");
                    String month_name = formatter.format(cal.getTime()) + ", " + year;
                    int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (month_next >= 10) {
                        start_date = year + "-" + (month_next) + "-01";
                        end_date = year + "-" + (month_next) + "-" + lastDayOfMonth;
                    } else {
                        start_date = year + "-" + "0" + (month_next) + "-01";
                        end_date = year + "-" + "0" + (month_next) + "-" + lastDayOfMonth;
                    }
                    tvDate.setText(month_name.trim() + " : " + frequency);
                }
            } else {
                // No frequency has been stored yet, so the default is "Today". apply() updates the
                // in-memory preferences at once and writes to disk asynchronously, so later
                // getString calls in this fragment already see "Today".
                frequency = "Today";
                editor.putString("collection_frequency", "Today");
                editor.apply();

                String month = month_date.format(cal.getTime());
                String today;
                // Same day-string rules as the Today branch above. The label here pads the day, as
                // in "05 Mar Y : Today".
                if (date < 10) {
                    today = "0" + date + " " + month + " " + year;
                    if (month_next >= 10) {
                        start_date = year + "-" + month_next + "-0" + date;
                        end_date = year + "-" + month_next + "-0" + date;
                    } else {
                        start_date = year + "-" + "0" + month_next + "-0" + date;
                        end_date = year + "-" + "0" + month_next + "-0" + date;
                    }
                } else {
                    today = date + " " + month + " " + year;
                    if (month_next >= 10) {
                        start_date = year + "-" + (month_next) + "-" + (date);
                        end_date = year + "-" + (month_next) + "-" + (date);

                    } else {
                        start_date = year + "-" + "0" + (month_next) + "-" + (date);
                        end_date = year + "-" + "0" + (month_next) + "-" + (date);
                    }

                }
                tvDate.setText(today + " : " + frequency);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // First load: loadData true builds and attaches the adapter, and defaultSync false means
        // the report is fetched only when nothing is stored yet for the period.
        synData(getActivity(), true,false);

        // The popup writes the new frequency, resets the period to the current day, week range or
        // month, and re-syncs.
        layoutFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowFrequencyPopup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The arrows step the period by the stored frequency: one day, one fixed week range or one
        // month.
        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frequencyNext();
            }
        });

        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frequencyPrevious();
            }
        });

        // After REFRESH_DELAY ms the spinner is hidden, and 500 ms later synData runs with
        // defaultSync true, which fetches the report again even when rows for the period already
        // exist. loadData is false, so the existing adapter is reused.
        pull_to_refresh_attendance.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pull_to_refresh_attendance.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pull_to_refresh_attendance.setRefreshing(false);
                        // Created inside a Runnable that View.postDelayed runs on the main thread,
                        // so this Handler posts to the main thread's Looper too.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synData(getActivity(),false,true);
                            }
                        }, 500);
                    }
                }, REFRESH_DELAY);
            }
        });
        return view;
    }

    /**
     * loadData chooses between building a new adapter (true) and feeding the existing one (false).
     * defaultSync true forces a fetch from the server side even when matching rows are already
     * stored. Both callables read start_date, end_date and frequency when they run, not when
     * synData is called.
     */
    public void synData(final Context context, final boolean loadData, final boolean defaultSync) {

        PerformAsyncTask(context, "Fetching Collection Data . . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {

                CollectionAnalysisDB frequencyDB = new CollectionAnalysisDB(mContext);
                String condition = "start_date = '" + start_date + "' and end_date = '" + end_date + "'";
                // The one-argument selectRaw applies the same date-equality condition without an
                // ordering. A stored match skips the fetch unless defaultSync forces it.
                if (frequencyDB.selectRaw(condition).size() == 0 || defaultSync) {
                    List<Integer> user_ids = new ArrayList<Integer>();
                    SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                    // The report is requested for the ids of the team's active members, read from
                    // each row's "id" column, and the ids are passed in the order SalesTeamDB
                    // returns them.
                    List<OEDataRow> dataRowList = salesTeamDB.getMyTeamActiveMembers();
                    for (OEDataRow oeDataRow : dataRowList) {
                        user_ids.add(oeDataRow.getInt("id"));
                    }
                    // Uses the period fields at this moment. The frequency argument is passed
                    // along with the ids.
                    getCollectionReport(context, start_date, end_date, user_ids, frequency);
                }
                return null;
            }
        }, new Callable<String>() {

            @Override
            public String call() {
                // Runs after the fetch step. loadData true rebuilds the list and totals through
                // loadData(); false refreshes the existing adapter and recomputes the totals here.
                double tot_sales = 0, tot_col = 0, tot_out = 0;
                if (loadData) {
                    loadData();
                } else {
                    List<OEDataRow> oeDataRows = selectAttendanceData(getActivity(), start_date, end_date);
                    collectionAnalysisListAdapter.setData(context, oeDataRows);
                    // Outstanding is the sum of sales minus collection over all rows. Rows with
                    // sales and collection of (1000, 600) and (500, 500) give totals of 1500, 1100
                    // and 400.
                    for (OEDataRow oeDataRow : oeDataRows) {
                        tot_sales += Double.parseDouble(oeDataRow.getString("sales"));
                        tot_col += Double.parseDouble(oeDataRow.getString("collection"));
                        tot_out = tot_out + (oeDataRow.getDouble("sales") - oeDataRow.getDouble("collection"));
                    }
                    // The totals are turned into text with Double's string form, so 1500 becomes
                    // "1500.0", and then passed through MathHelper.roundConfig before being shown.
                    totalSales.setText("" + MathHelper.roundConfig("" + tot_sales));
                    totalCollection.setText("" + MathHelper.roundConfig("" + tot_col));
                    totalOutstanding.setText("" + MathHelper.roundConfig("" + tot_out));
                }
                return null;
            }
        });


    }

    /**
     * Creates a new adapter for the current period's rows, attaches it with a vertical
     * LinearLayoutManager and fills the three totals. Any exception, including a non-numeric sales
     * or collection value making parseDouble throw, is caught after printing. In that case the
     * totals views keep their previous text, because they are set only after the loop finishes.
     */
    public void loadData() {
        try {
            List<OEDataRow> oeDataRows = selectAttendanceData(getActivity(), start_date, end_date);
            collectionAnalysisListAdapter = new CollectionAnalysisListAdapter(getActivity(), oeDataRows);
            collectionAnalysisListView.setAdapter(collectionAnalysisListAdapter);
            // Takes the RecyclerView out of nested scrolling with any enclosing scrolling parent.
            collectionAnalysisListView.setNestedScrollingEnabled(false);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            collectionAnalysisListView.setLayoutManager(linearLayoutManager);
            collectionAnalysisListAdapter.notifyDataSetChanged();

            double tot_sales = 0, tot_col = 0, tot_out = 0;
            for (OEDataRow oeDataRow : oeDataRows) {
                tot_sales = tot_sales + Double.parseDouble(oeDataRow.getString("sales"));
                tot_col = tot_col + Double.parseDouble(oeDataRow.getString("collection"));
                tot_out = tot_out + (oeDataRow.getDouble("sales") - oeDataRow.getDouble("collection"));
            }
            totalSales.setText("" + MathHelper.roundConfig("" + tot_sales));
            totalCollection.setText("" + MathHelper.roundConfig("" + tot_col));
            totalOutstanding.setText("" + MathHelper.roundConfig("" + tot_out));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates the fetch for the given dates and user ids to
     * CollectionAnalysisDB.FetchCollectionReportData. Anything it throws propagates to synData's
     * first callable.
     */
    public void getCollectionReport(Context context, String start_date, String end_date, List<Integer> user_ids, String frequency) throws Exception {
        CollectionAnalysisDB frequencyDB = new CollectionAnalysisDB(context);
        frequencyDB.FetchCollectionReportData(context, start_date, end_date, user_ids);
    }

    /**
     * Builds and shows a popup with Daily, Weekly and Monthly choices. Each choice has an
     * ImageView and a Button whose listeners do the same work: highlight the choice, persist it,
     * dismiss the popup and call changeFrequency. The popup's labels are computed from the
     * device's current date, not from cal, so any choice resets the view to the current period.
     */
    public void ShowFrequencyPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.popup_frequency, null);
        // The font is loaded from the app's assets each time the popup opens and applied to the
        // heading, the default text and the three buttons.
        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-SemiBold.ttf");

        TextView tvFilter = (TextView) customView.findViewById(R.id.tvFilter);
        TextView tvDefault = (TextView) customView.findViewById(R.id.tvDefault);

        Button btnDaily = (Button) customView.findViewById(R.id.btnDaily);
        Button btnWeekly = (Button) customView.findViewById(R.id.btnWeekly);
        Button btnMonthly = (Button) customView.findViewById(R.id.btnMonthly);


        final ImageView ivDaily = (ImageView) customView.findViewById(R.id.ivDaily);
        final ImageView ivWeekly = (ImageView) customView.findViewById(R.id.ivWeekly);
        final ImageView ivMonthly = (ImageView) customView.findViewById(R.id.ivMonthly);

        tvFilter.setTypeface(custom_font);
        tvDefault.setTypeface(custom_font);

        btnDaily.setTypeface(custom_font);
        btnWeekly.setTypeface(custom_font);
        btnMonthly.setTypeface(custom_font);
        //instantiate popup window
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets the popup take focus and receive touches outside its own bounds.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        SimpleDateFormat month_date1 = new SimpleDateFormat("MMMM");
        Calendar cur_cal = Calendar.getInstance();
        int cur_date = cur_cal.get(Calendar.DATE);
        int cur_year = cur_cal.get(Calendar.YEAR);
        String cur_month = month_date.format(cur_cal.getTime());
        String current_month = month_date1.format(cur_cal.getTime());
        // Today's label without zero-padding, for example "5 Mar Y". The Daily listeners use it.
        String today = cur_date + " " + cur_month + " " + cur_year;

        // The "Today" default survives only if getString throws, for instance with a
        // ClassCastException when the key holds a non-String value. When the key is missing,
        // pref_frequency becomes null and no option is highlighted below.
        String pref_frequency = "Today";
        try {
            pref_frequency = mPref.getString("collection_frequency", null);
        } catch (Exception e) {
        }

        int lastDayOfMonth = cur_cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int date = cur_cal.get(Calendar.DATE);
        // Final so the Weekly listeners can capture them. The same four ranges are used as in
        // onCreateView, based on the current day.
        final String first_week;
        final String last_week;
        if (date >= 1 && date <= 7) {
            String month = month_date.format(cur_cal.getTime());
            first_week = "01" + " " + month + " " + cur_year;
            last_week = "07" + " " + month + " " + cur_year;
        } else if (date >= 8 && date <= 14) {
            String month = month_date.format(cur_cal.getTime());
            first_week = "08" + " " + month + " " + cur_year;
            last_week = "14" + " " + month + " " + cur_year;
        } else if (date >= 15 && date <= 21) {
            String month = month_date.format(cur_cal.getTime());
            first_week = "15" + " " + month + " " + cur_year;
            last_week = "21" + " " + month + " " + cur_year;
        } else if (date >= 22 && date <= lastDayOfMonth) {
            String month = month_date.format(cur_cal.getTime());
            first_week = "22" + " " + month + " " + cur_year;
            last_week = "" + lastDayOfMonth + " " + month + " " + cur_year;
        } else {
            first_week = "";
            last_week = "";
        }

        // Highlights the stored choice. An empty stored string is treated as Daily and also resets
        // tvDate to "Today".
        if (pref_frequency != null && pref_frequency.isEmpty()) {
            tvDate.setText("Today");
            ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (pref_frequency != null && pref_frequency.equals("Today")) {
            ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (pref_frequency != null && pref_frequency.equals("Weekly")) {
            ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnWeekly.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (pref_frequency != null && pref_frequency.equals("Monthly")) {
            ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnMonthly.setTextColor(getResources().getColor(R.color.colorWhite));
        }

        // Daily chosen: the checkmark and filled style go to Daily and the other two are reset.
        // frequency is set, the label uses the current day, the choice is committed, and
        // changeFrequency recomputes the period and syncs.
        ivDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnMonthly.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));

                frequency = "Today";
                tvDate.setText(today + " : " + frequency);
                editor.putString("collection_frequency", frequency);
                // commit() writes the preference synchronously before returning, so the next or
                // previous arrows read the new frequency straight away.
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);
            }
        });

        // Weekly chosen. This label has no dash between the two ends, but changeFrequency replaces
        // it straight afterwards with a dashed label of its own.
        ivWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorWhite));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Weekly";
                tvDate.setText(first_week + " " + last_week + " : " + frequency);
                editor.putString("collection_frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);

            }
        });

        // Monthly chosen. The full-month label set here is replaced by changeFrequency's "Mar, Y :
        // Monthly" style label.
        ivMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorWhite));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Monthly";
                tvDate.setText(current_month + " : " + frequency);
                editor.putString("collection_frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);
            }
        });

        // Same effect as tapping the Daily icon.
        btnDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnMonthly.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));

                frequency = "Today";
                tvDate.setText(today + " : " + frequency);
                editor.putString("collection_frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);

            }
        });

        // Same effect as tapping the Weekly icon.
        btnWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorWhite));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Weekly";
                tvDate.setText(first_week + " " + last_week + " : " + frequency);
                editor.putString("collection_frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);

            }
        });

        // Same effect as tapping the Monthly icon.
        btnMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorWhite));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Monthly";
                tvDate.setText(current_month + " : " + frequency);
                editor.putString("collection_frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);
            }
        });

        // Dismissing the popup, whether by a choice or by an outside touch, sets the foreground
        // alpha of MainActivity's mainframe to 0.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        final PopupWindow popupWindow1 = popupWindow;
        final MainActivity mainActivity = new AppScope(getActivity()).main();
        mainActivity.mainframe.getForeground().setAlpha(0);
        // showAtLocation needs the parent view's window token, so showing is posted to the drawer
        // layout's queue and runs after the current click handling. The popup is centred
        // vertically within that layout.
        mainActivity.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow1.showAtLocation(mainActivity.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Resets date, month, year and cal to the current day, so arrow navigation starts again from
     * now. It then builds start_date and end_date for the chosen frequency and syncs without
     * forcing a fetch. Only the Weekly and Monthly branches set tvDate; for Today, the label set
     * by the popup listener stays.
     */
    private void changeFrequency(String frequency) {
        try {
            SimpleDateFormat month_date = new SimpleDateFormat("MMM");
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int cdate = c.get(Calendar.DATE);
            int month_next = c.get(Calendar.MONTH) + 1;
            date = c.get(Calendar.DATE);
            month = c.get(Calendar.MONTH);
            this.year = c.get(Calendar.YEAR);
            // At this point month and date are the fields just reset to today and year is the
            // local copy, so cal is moved back to the current day.
            cal.set(year, month, date);
            if (frequency.equals("Today")) {
                // Same zero-padding rules as elsewhere: day 9 of month 4 gives "Y-04-09" for both
                // bounds.
                if (cdate >= 10) {
                    if (month_next >= 10) {
                        start_date = year + "-" + month_next + "-" + cdate;
                        end_date = year + "-" + month_next + "-" + cdate;
                    } else {
                        start_date = year + "-0" + month_next + "-" + cdate;
                        end_date = year + "-0" + month_next + "-" + cdate;
                    }
                } else {
                    if (month_next >= 10) {
                        start_date = year + "-" + month_next + "-0" + cdate;
                        end_date = year + "-" + month_next + "-0" + cdate;
                    } else {
                        start_date = year + "-0" + month_next + "-0" + cdate;
                        end_date = year + "-0" + month_next + "-0" + cdate;
                    }
                }
            } else if (frequency.equals("Weekly")) {
                // weeks are the day ranges 1-7, 8-14, 15-21 and 22 to month end
                int weekOfMonth = (cdate - 1) / 7 + 1;
                // weekOfMonth maps the day into those ranges. Day 17 gives (16 / 7) + 1 = 3, so
                // the range is 15 to 21; days 22 to 31 give 4 or 5, and both go to the last
                // branch.
                if (weekOfMonth == 1) {
                    if (month_next >= 10) {
                        start_date = year + "-" + month_next + "-01";
                        end_date = year + "-" + month_next + "-07";
                    } else {
                        start_date = year + "-0" + month_next + "-01";
                        end_date = year + "-0" + month_next + "-07";
                    }
                    String month_name = month_date.format(c.getTime());
                    String f_week = "01" + " " + month_name + " " + year;
                    String l_week = "07" + " " + month_name + " " + year;
                    tvDate.setText(f_week + " - " + l_week + " : " + frequency);
                } else if (weekOfMonth == 2) {
                    if (month_next >= 10) {
                        start_date = year + "-" + month_next + "-08";
                        end_date = year + "-" + month_next + "-14";
                    } else {
                        start_date = year + "-0" + month_next + "-08";
                        end_date = year + "-0" + month_next + "-14";
                    }
                    String month_name = month_date.format(c.getTime());
                    String f_week = "08" + " " + month_name + " " + year;
                    String l_week = "14" + " " + month_name + " " + year;
                    tvDate.setText(f_week + " - " + l_week + " : " + frequency);
                } else if (weekOfMonth == 3) {
                    if (month_next >= 10) {
                        start_date = year + "-" + month_next + "-15";
                        end_date = year + "-" + month_next + "-21";
                    } else {
                        start_date = year + "-0" + month_next + "-15";
                        end_date = year + "-0" + month_next + "-21";
                    }
                    String month_name = month_date.format(c.getTime());
                    String f_week = "15" + " " + month_name + " " + year;
                    String l_week = "21" + " " + month_name + " " + year;
                    tvDate.setText(f_week + " - " + l_week + " : " + frequency);
                } else if (weekOfMonth > 3) {
                    // cal was just set to today, so its actual maximum is the length of the
                    // current month, for example 30, giving the range 22 to 30.
                    int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (month_next >= 10) {
                        start_date = year + "-" + month_next + "-22";
                        end_date = year + "-" + month_next + "-" + lastDayOfMonth;
                    } else {
                        start_date = year + "-0" + month_next + "-22";
                        end_date = year + "-0" + month_next + "-" + lastDayOfMonth;
                    }
                    String month_name = month_date.format(c.getTime());
                    String f_week = "22" + " " + month_name + " " + year;
                    String l_week = "" + lastDayOfMonth + " " + month_name + " " + year;
                    tvDate.setText(f_week + " - " + l_week + " : " + frequency);
                }
            } else if (frequency.equals("Monthly")) {
                // Whole current month, from day 01 to the last day read from cal.
                int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (month_next >= 10) {
                    start_date = year + "-" + month_next + "-01";
                    end_date = year + "-" + month_next + "-" + lastDayOfMonth;
                } else if (month > 10) {
                    start_date = year + "-" + month_next + "-01";
                    end_date = year + "-" + month_next + "-" + lastDayOfMonth;
                } else {
                    start_date = year + "-0" + month_next + "-01";
                    end_date = year + "-0" + month_next + "-" + lastDayOfMonth;
                }
                // The abbreviated month name is used here, giving labels such as "Mar, Y :
                // Monthly".
                String month_name = month_date.format(c.getTime()) + ", " + year;
                tvDate.setText(month_name + " : " + frequency);
            }
            // loadData false reuses the adapter, and defaultSync false fetches only when nothing
            // is stored for the new period.
            synData(getActivity(),false,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the period forward by the stored frequency, starting from the anchor in cal and the
     * date, month and year fields, then syncs without forcing a fetch.
     */
    private void frequencyNext() {
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        String pref_frequency = mPref.getString("collection_frequency", null);
        if (pref_frequency.equals("Today")) {
            // Steps one day forward. cal.set rolls an overflowing day into the next month, so day
            // 32 of a 31-day month becomes day 1 of the following month; the fields are then
            // re-read from cal.
            date = date + 1;
            cal.set(year, month, date);
            date = cal.get(Calendar.DATE);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            Calendar cur_cal = Calendar.getInstance();
            int cur_date = cur_cal.get(Calendar.DATE);
            String cur_month_name = month_date.format(cur_cal.getTime());
            int cur_year = cur_cal.get(Calendar.YEAR);
            String today;
            String res;
            // Days below 10 are zero-padded in both the date strings and the label, and month + 1
            // turns the zero-based month into the 1 to 12 number.
            if (date < 10) {
                today = "0" + cur_date + " " + cur_month_name + " " + cur_year;
                if (month + 1 >= 10) {
                    start_date = year + "-" + (month + 1) + "-0" + date;
                    end_date = year + "-" + (month + 1) + "-0" + date;
                    // The label's month text is the first three characters of
                    // OEDate.getMonthFullName for the zero-based month.
                    res = "0" + date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
                } else {
                    start_date = year + "-" + "0" + (month + 1) + "-0" + date;
                    end_date = year + "-" + "0" + (month + 1) + "-0" + date;
                    res = "0" + date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
                }
            } else {
                today = cur_date + " " + cur_month_name + " " + cur_year;
                if (month + 1 >= 10) {
                    start_date = year + "-" + (month + 1) + "-" + date;
                    end_date = year + "-" + (month + 1) + "-" + date;
                    res = date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
                } else {
                    start_date = year + "-" + "0" + (month + 1) + "-" + date;
                    end_date = year + "-" + "0" + (month + 1) + "-" + date;
                    res = date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
                }
            }
            // res is compared with today's label built from the device date. Its result picks
            // whether the label ends with the current frequency or with "Daily".
            if (res.equals(today)) {
                tvDate.setText(res + " : " + frequency);
            } else {
                tvDate.setText(res + " : " + "Daily");
            }
        } else if (pref_frequency.equals("Weekly")) {
            // The day steps by 7, or from the last range to the day after month end, and the range
            // is then chosen from the resulting day. Only the day is set here, so cal keeps its
            // month and year, and a day past month end rolls into the next month.
            date = date >= 22 ? cal.getActualMaximum(Calendar.DAY_OF_MONTH) + 1 : date + 7;
            // Worked steps: day 17 becomes 24, in the 22-to-end range. Day 25 of a 30-day month
            // becomes 31, and cal rolls that to day 1 of the next month, so the range becomes 01
            // to 07 of the new month. lastDayOfMonth and month_next are then read for that new
            // month.
            cal.set(Calendar.DATE, date);
            date = cal.get(Calendar.DATE);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            // Sets cal to the values just read from it, so the month and year used below are
            // already the rolled ones.
            cal.set(year, month, date);
            int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int month_next = cal.get(Calendar.MONTH) + 1;
            String month_name = month_date.format(cal.getTime());
            // Same four fixed ranges as elsewhere, chosen from the stepped day.
            if (date >= 1 && date <= 7) {
                if (month_next >= 10) {
                    start_date = year + "-" + month_next + "-01";
                    end_date = year + "-" + month_next + "-07";
                } else {
                    start_date = year + "-0" + month_next + "-01";
                    end_date = year + "-0" + month_next + "-07";
                }
                String first_week = "01" + " " + month_name + " " + year;
                String last_week = "07" + " " + month_name + " " + year;
                tvDate.setText(first_week + " - " + last_week + " : " + frequency);
            } else if (date >= 8 && date <= 14) {
                if (month_next >= 10) {
                    start_date = year + "-" + month_next + "-08";
                    end_date = year + "-" + month_next + "-14";
                } else {
                    start_date = year + "-0" + month_next + "-08";
                    end_date = year + "-0" + month_next + "-14";
                }
                String first_week = "08" + " " + month_name + " " + year;
                String last_week = "14" + " " + month_name + " " + year;
                tvDate.setText(first_week + " - " + last_week + " : " + frequency);
            } else if (date >= 15 && date <= 21) {
                if (month_next >= 10) {
                    start_date = year + "-" + month_next + "-15";
                    end_date = year + "-" + month_next + "-21";
                } else {
                    start_date = year + "-0" + month_next + "-15";
                    end_date = year + "-0" + month_next + "-21";
                }
                String first_week = "15" + " " + month_name + " " + year;
                String last_week = "21" + " " + month_name + " " + year;
                tvDate.setText(first_week + " - " + last_week + " : " + frequency);
            } else if (date >= 22 && date <= lastDayOfMonth) {
                if (month_next >= 10) {
                    start_date = year + "-" + month_next + "-22";
                    end_date = year + "-" + month_next + "-" + lastDayOfMonth;
                } else {
                    start_date = year + "-0" + month_next + "-22";
                    end_date = year + "-0" + month_next + "-" + lastDayOfMonth;
                }
                String first_week = "22" + " " + month_name + " " + year;
                String last_week = "" + lastDayOfMonth + " " + month_name + " " + year;
                tvDate.setText(first_week + " - " + last_week + " : " + frequency);
            }
        } else if (pref_frequency.equals("Monthly")) {
            // Steps one month forward with the day pinned to 1. Month 11 (December) plus one is
            // 12, which cal rolls to month 0 of the next year, so the period becomes "Y+1-01-01"
            // to "Y+1-01-31".
            month = month + 1;
            cal.set(year, month, 1);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM");
            String month_name = formatter.format(cal.getTime()) + ", " + year;
            tvDate.setText(month_name + " : " + frequency);
            int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Converts the re-read zero-based month to the 1 to 12 number for the date strings.
            int month_next = month + 1;
            if (month_next >= 10) {
                start_date = year + "-" + month_next + "-01";
                end_date = year + "-" + month_next + "-" + lastDayOfMonth;
            } else {
                start_date = year + "-" + "0" + month_next + "-01";
                end_date = year + "-" + "0" + month_next + "-" + lastDayOfMonth;
            }
        }
        // Runs after any of the three branches and syncs the new period without forcing a fetch.
        synData(getActivity(),false,false);
    }

    /**
     * Moves the period back by the stored frequency. If no frequency is stored, nothing changes
     * and no sync runs, since each branch first checks pref_frequency for null.
     */
    private void frequencyPrevious() {
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        String pref_frequency = mPref.getString("collection_frequency", null);
        if (pref_frequency != null && pref_frequency.equals("Today")) {
            // Steps one day back. Day 1 becomes 0, and cal rolls that to the last day of the
            // previous month, so the fields are re-read from cal before use.
            date = date - 1;
            cal.set(year, month, date);
            date = cal.get(Calendar.DATE);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            Calendar cur_cal = Calendar.getInstance();
            int cur_date = cur_cal.get(Calendar.DATE);
            String cur_month_name = month_date.format(cur_cal.getTime());
            int cur_year = cur_cal.get(Calendar.YEAR);
            String today = cur_date + " " + cur_month_name + " " + cur_year;
            String res;
            if (date < 10) {
                res = "0" + date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
                // Read from cal after the roll, so it matches month + 1 for the new day.
                int month_next1 = cal.get(Calendar.MONTH) + 1;
                if (month_next1 >= 10) {
                    start_date = year + "-" + month_next1 + "-0" + date;
                } else {
                    start_date = year + "-" + "0" + month_next1 + "-0" + date;
                }
            } else {
                res = date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
                int month_next1 = cal.get(Calendar.MONTH) + 1;
                if (month_next1 >= 10) {
                    start_date = year + "-" + month_next1 + "-" + date;
                } else {
                    start_date = year + "-" + "0" + month_next1 + "-" + date;
                }
            }
            if (res.equals(today)) {
                tvDate.setText(res + " : " + frequency);
            } else {
                tvDate.setText(res + " : " + "Daily");
            }
            // Only start_date is built above; copying it here makes the daily period one day long.
            end_date = start_date;
            synData(getActivity(),false,false);
        } else if (pref_frequency != null && pref_frequency.equals("Weekly")) {
            // From the last range (day 22 or later) the day jumps to 15, which stays in the same
            // month and gives the range 15 to 21. Otherwise it steps 7 back. Day 3 becomes -4,
            // which cal rolls into the previous month: in a 31-day month that is day 27, which
            // falls in that month's 22-to-31 range.
            date = date >= 22 ? 15 : date - 7;
            cal.set(Calendar.DATE, date);
            date = cal.get(Calendar.DATE);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            cal.set(year, month, date);
            int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int month_next = cal.get(Calendar.MONTH) + 1;
            String month_name = month_date.format(cal.getTime());
            if (date >= 1 && date <= 7) {
                if (month_next >= 10) {
                    start_date = year + "-" + month_next + "-01";
                    end_date = year + "-" + month_next + "-07";
                } else {
                    start_date = year + "-0" + month_next + "-01";
                    end_date = year + "-0" + month_next + "-07";
                }
                String first_week = "01" + " " + month_name + " " + year;
                String last_week = "07" + " " + month_name + " " + year;
                tvDate.setText(first_week + " - " + last_week + " : " + frequency);
            } else if (date >= 8 && date <= 14) {
                if (month_next >= 10) {
                    start_date = year + "-" + month_next + "-08";
                    end_date = year + "-" + month_next + "-14";
                } else {
                    start_date = year + "-0" + month_next + "-08";
                    end_date = year + "-0" + month_next + "-14";
                }
                String first_week = "08" + " " + month_name + " " + year;
                String last_week = "14" + " " + month_name + " " + year;
                tvDate.setText(first_week + " - " + last_week + " : " + frequency);
            } else if (date >= 15 && date <= 21) {
                if (month_next >= 10) {
                    start_date = year + "-" + month_next + "-15";
                    end_date = year + "-" + month_next + "-21";
                } else {
                    start_date = year + "-0" + month_next + "-15";
                    end_date = year + "-0" + month_next + "-21";
                }
                String first_week = "15" + " " + month_name + " " + year;
                String last_week = "21" + " " + month_name + " " + year;
                tvDate.setText(first_week + " - " + last_week + " : " + frequency);
            } else if (date >= 22 && date <= lastDayOfMonth) {
                if (month_next >= 10) {
                    start_date = year + "-" + month_next + "-22";
                    end_date = year + "-" + month_next + "-" + lastDayOfMonth;
                } else {
                    start_date = year + "-0" + month_next + "-22";
                    end_date = year + "-0" + month_next + "-" + lastDayOfMonth;
                }
                String first_week = "22" + " " + month_name + " " + year;
                String last_week = "" + lastDayOfMonth + " " + month_name + " " + year;
                tvDate.setText(first_week + " - " + last_week + " : " + frequency);
            }
            synData(getActivity(),false,false);
        } else if (pref_frequency != null && pref_frequency.equals("Monthly")) {
            // Steps one month back with the day pinned to 1. Month 0 (January) minus one is -1,
            // which cal rolls to month 11 of the previous year, so the period becomes December 01
            // to 31 of that year.
            month = month - 1;
            cal.set(year, month, 1);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            // Unlike frequencyNext, this label uses the abbreviated month name, as in "Mar, Y :
            // Monthly".
            String month_name = month_date.format(cal.getTime()) + ", " + year;
            tvDate.setText(month_name + " : " + frequency);

            int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int month_next = month + 1;
            if (month_next >= 10) {
                start_date = year + "-" + month_next + "-01";
                end_date = year + "-" + month_next + "-" + lastDayOfMonth;
            } else {
                start_date = year + "-" + "0" + month_next + "-01";
                end_date = year + "-" + "0" + month_next + "-" + lastDayOfMonth;
            }
            synData(getActivity(),false,false);
        }
    }
}
