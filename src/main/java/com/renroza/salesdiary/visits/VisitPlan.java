/*
 * Shows one day's plan of visits and meets. onCreate fixes the day from the "selected_date"
 * argument, or the local day if none is given. Each UpdateList call re-queries that day into four
 * lists (all, not visited, completed and overdue), puts their counts on four tab buttons,
 * highlights the tab named by buttonClicked and binds that tab's list to the recycler. Meet rows
 * are tagged "meet" and merged into the visit lists, so the counts and the completion percentage
 * include both. An off-screen search panel filters the day's rows by name through FilterData, and
 * a back-press callback closes that panel.
 */
package com.renroza.salesdiary.visits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.SaleScheme.SchemeMappingDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.RetailerAdapter;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.google.android.material.snackbar.Snackbar;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class VisitPlan extends BaseFragment {

    /**
     * Set to the hosting activity in onCreate; the adapters get this, while most other calls use
     * mContext from the base class.
     */
    Context context;
    public static final BaseLogger aLog = BaseLogger.getLogger(VisitPlan.class);
    RecyclerView retailerListView;
    VisitsListAdapter visitsListAdapter;
    Bundle bundle;
    /**
     * Static, so shared by every instance; nothing in this class assigns it, and it is handed
     * unchanged to each RetailerAdapter built by the search.
     */
    static int beatscheduleid = 0;
    TextView targetValue, achievedValue, remainingValue, uniqueLineSoldValue, tvTotalLine, avgBillValue, avgSKUBill, coverage, tvProductivityPercentage;
    LinearLayout targetLayout, billValueLayout, layoutPC, uls_layout, tls_layout, topSection;
    RoundCornerProgressBar progressPC;
    Snackbar snackbar;
    View viewmain;
    ImageButton showMore;
    LinearLayout showMoreDetailsLayout;
    ViewPager retailer_viewpager;
    int current_item = 1;
    /**
     * Never changed here; passed with beatscheduleid and territory_id to the search result
     * adapter.
     */
    int beatplanid = 0;
    int territory_id = 0;   // passed to the search result adapter
    /**
     * Chooses the tab UpdateList shows: "tc" all, "nv" not visited, "vis" visited, "od" overdue;
     * any other value falls to the default branch and shows all.
     */
    String buttonClicked = "tc";
    private LinearLayout layoutNoRetialer;

    private BroadcastReceiver locationReceiver;

    private boolean missingRetailersShown = false;
    /**
     * Replaced with a new list on every FilterData call and read by the search adapters right
     * after, so those adapters never see later changes.
     */
    private List<OEDataRow> mFilteredDataList = new ArrayList<>();
    /**
     * Column names for FilterData, set only by showOffscreenSearchLayout; FilterData loops over
     * it, so the panel must be opened before a search runs.
     */
    private List<String> search_filters;
    RecyclerView rvRetailerFilter;

    TextView tcButton;
    TextView nvButton;
    TextView visitedButton;
    TextView overdueButton;

    /**
     * Rebuilt by selectRetailersInSequence on every refresh; finalList holds a reference to
     * whichever list the chosen tab uses, not a copy.
     */
    List<OEDataRow> todayVisit = new ArrayList<>(), todayMeets = new ArrayList<>(), notVisited = new ArrayList<>(),
            todayMeetsNotStarted = new ArrayList<>(),
            totalVisitedToday = new ArrayList<>(),
            todayMeetsCompleted = new ArrayList<>(),
            overDueVisit = new ArrayList<>(),
            overDueMeet = new ArrayList<>(),
            finalList = new ArrayList<>();

    /**
     * Only the day part is kept, and it is compared as text against strftime('%Y-%m-%d', ...) in
     * the queries, so it must be in year-month-day form.
     */
    String selectedDate = "";
    boolean oldDays = false;

    /**
     * Works out the day being viewed, whether it is today, and the screen title, all before any
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        bundle = getArguments();
        if (bundle != null && bundle.containsKey("selected_date")) {
            selectedDate = bundle.getString("selected_date");
        } else
            selectedDate = OEDate.getLocalDay();

        // A value with a time part keeps only the text before the first space, so the SQL
        // comparisons match on the day alone.
        selectedDate = selectedDate.split(" ")[0];

        // Any day other than the local day counts as old, future days included; this hides the
        // all-visits and overdue tabs in onCreateView.
        if (selectedDate.equalsIgnoreCase(OEDate.getLocalDay()))
            oldDays = false;
        else
            oldDays = true;

        String selected_date = selectedDate;
        // A bare year-month-day string is 10 characters long; it gets a midnight time appended so
        // getDisplayDay gets a full timestamp. Anything else is passed as it is.
        if (selected_date.length() == 10) {
            selected_date = selected_date + " 00:00:00";
            selected_date = OEDate.getDisplayDay(selected_date);
        } else {
            selected_date = OEDate.getDisplayDay(selected_date);
        }

        scope.main().setTitle(selected_date);
    }

    /**
     * Binds the views, registers the back handler, sets the starting tab, loads the first list and
     * wires the four tab buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("beatretailerlite", "onCreateView Started: " + (new Date()).toString());

        super.onCreateView(inflater, container, savedInstanceState);
        viewmain = inflater.inflate(R.layout.beat_schedule_retailer_list_lite, container, false);

        showMore = viewmain.findViewById(R.id.showMoreButton);
        layoutNoRetialer = viewmain.findViewById(R.id.layoutNoRetialer);
        tcButton = viewmain.findViewById(R.id.tcButton);
        nvButton = viewmain.findViewById(R.id.nvButton);
        visitedButton = viewmain.findViewById(R.id.visitedButton);
        overdueButton = viewmain.findViewById(R.id.overdueButton);

        targetValue = viewmain.findViewById(R.id.tvTarget);
        layoutPC = viewmain.findViewById(R.id.layoutPC);
        targetLayout = viewmain.findViewById(R.id.targetLayout);
        billValueLayout = viewmain.findViewById(R.id.billValueLayout);

        achievedValue = viewmain.findViewById(R.id.tvAchievement);
        remainingValue = viewmain.findViewById(R.id.tvYetToAchieve);
        uniqueLineSoldValue = viewmain.findViewById(R.id.tvUniqueLine);
        tvTotalLine = viewmain.findViewById(R.id.tvTotalLine);
        avgBillValue = viewmain.findViewById(R.id.tvAvgBill);
        coverage = viewmain.findViewById(R.id.coverage);
        avgSKUBill = viewmain.findViewById(R.id.tvAvgSKU);
        tvProductivityPercentage = viewmain.findViewById(R.id.tvProductivityPercentage);
        progressPC = viewmain.findViewById(R.id.progressPC);

        uls_layout = viewmain.findViewById(R.id.uls_layout);
        tls_layout = viewmain.findViewById(R.id.tls_layout);

        showMoreDetailsLayout = viewmain.findViewById(R.id.showMoreDetailsLayout);

        retailerListView = viewmain.findViewById(R.id.beatRetailerList);
        rvRetailerFilter = viewmain.findViewById(R.id.rvRetailerFilter);

        // By default it will be hidden
        showMoreDetailsLayout.setVisibility(View.GONE);

        // Both branches set the same arrow image; only the rotation differs, which flips it
        // between pointing up and down.
        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showMoreDetailsLayout.getVisibility() == View.VISIBLE) {
                    showMoreDetailsLayout.setVisibility(View.GONE);
                    showMore.setImageDrawable(mContext.getDrawable(R.drawable.up_arrow));
                    showMore.setRotation(180.0f);
                } else {
                    showMoreDetailsLayout.setVisibility(View.VISIBLE);
                    showMore.setImageDrawable(mContext.getDrawable(R.drawable.up_arrow));
                    showMore.setRotation(-180.0f);
                }
            }
        });

        // The toggle button is hidden right after its listener is set, and nothing in this class
        // makes it visible again.
        showMore.setVisibility(View.GONE);

        // This covers registering the callback and the first load. Because UpdateList rethrows
        // database failures as RuntimeException, the failure ends up here as a toast and a log
        // entry, and the tab listeners below are still attached.
        try {
            // On back, the handler closes an open search panel and dismisses any snackbar. If the
            // back stack has entries, it unregisters itself and opens home. With an empty back
            // stack the press is consumed and nothing else happens.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (IsSearchVisible() != View.GONE)
                        hideOffScreenSearchLayout();
                    if (snackbar != null && (snackbar.isShown())) {
                        snackbar.dismiss();
                    }
                    int noOfThreads = scope.main().getSupportFragmentManager().getBackStackEntryCount();
                    if (noOfThreads > 0) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    }
                }
            }, requireActivity());

            // Old days start on the not-visited tab and lose the all and overdue tabs; this must
            // come before UpdateList so the first render already uses "nv".
            if (oldDays){
                buttonClicked = "nv";
                overdueButton.setVisibility(View.GONE);
                tcButton.setVisibility(View.GONE);
            }

            UpdateList();

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error : Contact Support Team.", Toast.LENGTH_LONG).show();
            aLog.error(e);
        }

        // Each tab only sets buttonClicked and calls UpdateList, so every tap re-runs all eight
        // queries rather than switching between cached lists.
        tcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performTCClick();
            }
        });

        overdueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performOverdueClick();
            }
        });

        visitedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performVisitedClick();
            }
        });

        nvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performNVClick();
            }
        });

        Log.d("beatretailerlite", "onCreateView Ended: " + (new Date()).toString());
        return viewmain;
    }

    private void performOverdueClick() {
        buttonClicked = "od";
        UpdateList();
    }

    private void performVisitedClick() {
        buttonClicked = "vis";
        UpdateList();
    }

    private void performNVClick() {
        buttonClicked = "nv";
        UpdateList();
    }

    private void performTCClick() {
        buttonClicked = "tc";
        UpdateList();
    }

    @Override
    protected String setFragmentTitle() {
        return "Retailer List";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }

    /**
     * Collects the user's territory ids and checks whether territory_id is among them. Only when
     * it is not found (an empty list included) does it pull the active scheme mappings for that
     * territory from the server; errors from the pull propagate to the caller.
     */
    public static void downloadSchemeMappingForTerritory(Context context, int territory_id) throws Exception {
        boolean no_territory = true;
        ResTerritoryDB territoryDB = new ResTerritoryDB(context);
        // The double cast converts nothing; each element is unboxed in the loop and compared by
        // value with ==, so a non-Integer element would fail there.
        List<Integer> territoryList = (List<Integer>) (List) territoryDB.getMyTerritoryIDs();
        for (Integer id : territoryList) {
            if (id == territory_id) {
                no_territory = false;
            }
        }
        if (no_territory) {
            SchemeMappingDB schemeMappingDB = new SchemeMappingDB(context);
            ODomain schemeMappingDomain = new ODomain();
            schemeMappingDomain.add("territory_id", "=", territory_id);
            schemeMappingDomain.add("active", "=", true);
            schemeMappingDB.getOEInstance().PullFromServer(schemeMappingDomain, false);
        }
    }

    /**
     * Adds the search menu item whose action view opens the search panel, filtering on the "name"
     * column only.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                showOffscreenSearchLayout("Search by name",
                        Arrays.asList("name"));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returning null means the fragment adds no drawer entries.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Serves fragments from the list given to the constructor, which replaces the initial empty
     * list; getItem on a position outside that list throws IndexOutOfBoundsException.
     */
    public class Adapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> mFragmentList = new ArrayList<>();

        public Adapter(FragmentManager fm, ArrayList<Fragment> fragmentToShow) {
            super(fm);
            this.mFragmentList = fragmentToShow;
        }

        /**
         * Return the Fragment associated with a specified position.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        /**
         * Return the number of views available.
         */
        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Delegates to the default, which reports positions as unchanged, so
            // notifyDataSetChanged keeps the fragments already created.
            return super.getItemPosition(object);
        }

    }

    /**
     * Fills the four visit lists and four meet lists for selectedDate, then sets the completion
     * percentage. The clears act on the previous list objects, which finalList and the current
     * adapter may still hold, before each query assigns a fresh list.
     */
    public void selectRetailersInSequence() {
        todayVisit.clear();
        notVisited.clear();
        totalVisitedToday.clear();
        overDueVisit.clear();

        todayMeets.clear();
        todayMeetsNotStarted.clear();
        todayMeetsCompleted.clear();
        overDueMeet.clear();

        try {
            // The members list's string form has its brackets removed to make a SQL IN list; for
            // example "[3, 7]" becomes "3, 7".
            String users = new ResUsersDB(mContext).getMembersList()
                    .toString().replace("[", "")
                    .replace("]", "");

            // Quotes the day and doubles any single quote in it, so it enters each query as one
            // SQL string literal.
            String dateLiteral = DatabaseUtils.sqlEscapeString(selectedDate);

            // Visit queries compare the day part of planned_time. Draft or schedule means not
            // visited, completed means visited, and an earlier day still in draft or schedule
            // means overdue. Visits in any other state appear only under all.
            todayVisit = new VisitsDB(mContext).selectRaw("strftime('%Y-%m-%d',planned_time) = " + dateLiteral
                    + " and user_id in (" + users + ")");

            notVisited = new VisitsDB(mContext).selectRaw("strftime('%Y-%m-%d',planned_time) = " + dateLiteral
                    + " and (state = 'draft' or state = 'schedule') and user_id in (" + users + ")");

            totalVisitedToday = new VisitsDB(mContext).selectRaw("strftime('%Y-%m-%d',planned_time) = " + dateLiteral
                    + " and state = 'completed' and user_id in (" + users + ")");

            overDueVisit = new VisitsDB(mContext).selectRaw("strftime('%Y-%m-%d',planned_time) < " + dateLiteral
                    + " and (state = 'draft' or state = 'schedule') and user_id in (" + users + ")");


            // Meet queries use planned_date and the status column and are not limited to the team
            // members; "scheduled" counts as not started.
            todayMeets = new MeetsDB(mContext).selectRaw("strftime('%Y-%m-%d',planned_date) = " + dateLiteral);

            todayMeetsNotStarted = new MeetsDB(mContext).selectRaw("strftime('%Y-%m-%d',planned_date) = " + dateLiteral
                    + " and status = 'scheduled'");

            todayMeetsCompleted = new MeetsDB(mContext).selectRaw("strftime('%Y-%m-%d',planned_date) = " + dateLiteral
                    + " and status = 'completed'");

            overDueMeet = new MeetsDB(mContext).selectRaw("strftime('%Y-%m-%d',planned_date) < " + dateLiteral
                    + " and status = 'scheduled'");


            // Each meet row is marked "meet" before it is appended, so meets and visits can be
            // told apart once they share a list; the put changes the row object itself.
            if (todayMeets.size() > 0) {
                for (OEDataRow row : todayMeets) {
                    row.put("meet", true);
                    todayVisit.add(row);
                }
            }

            if (todayMeetsNotStarted.size() > 0) {
                for (OEDataRow row : todayMeetsNotStarted) {
                    row.put("meet", true);
                    notVisited.add(row);
                }
            }

            if (todayMeetsCompleted.size() > 0) {
                for (OEDataRow row : todayMeetsCompleted) {
                    row.put("meet", true);
                    totalVisitedToday.add(row);
                }
            }

            if (overDueMeet.size() > 0) {
                for (OEDataRow row : overDueMeet) {
                    row.put("meet", true);
                    overDueVisit.add(row);
                }
            }


            // Float division keeps the fraction: 7 completed of 9 planned gives 77.78. Meets
            // count on both sides because they were merged into the lists above.
            float calculateCompletedPercentage = 0f;
            // With nothing planned the percentage stays at 0 instead of dividing by zero.
            if (todayVisit.size() > 0)
                calculateCompletedPercentage = ((totalVisitedToday.size() * 100f) / todayVisit.size());

            // The float is passed to roundConfig as text, and the same unrounded value drives the
            // progress bar.
            coverage.setText("Completed : " + MathHelper.roundConfig("" + calculateCompletedPercentage) + "%");

            progressPC.setProgress(calculateCompletedPercentage);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Order matters: the queries run first so the counts are current, then all four tabs are reset
     * to the unselected look, and only then is the chosen tab styled. Skipping the reset would
     * leave the previous tab highlighted.
     */
    public void UpdateList() {
        selectRetailersInSequence();

        tcButton.setText("All Visits\n" + todayVisit.size());
        nvButton.setText("Not Visited\n" + notVisited.size());
        visitedButton.setText("Visited\n" + totalVisitedToday.size());
        overdueButton.setText("Overdue\n" + overDueVisit.size());

        nvButton.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        nvButton.setTextColor(mContext.getResources().getColor(R.color.white_semi_transparent));
        nvButton.setTypeface(null, Typeface.NORMAL);


        tcButton.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        tcButton.setTextColor(mContext.getResources().getColor(R.color.white_semi_transparent));
        tcButton.setTypeface(null, Typeface.NORMAL);

        visitedButton.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        visitedButton.setTextColor(mContext.getResources().getColor(R.color.white_semi_transparent));
        visitedButton.setTypeface(null, Typeface.NORMAL);

        overdueButton.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        overdueButton.setTextColor(mContext.getResources().getColor(R.color.white_semi_transparent));
        overdueButton.setTypeface(null, Typeface.NORMAL);

        switch (buttonClicked) {
            case "tc":
                finalList = todayVisit;
                tcButton.setBackground(mContext.getResources().getDrawable(R.drawable.blue_tab));
                tcButton.setTextColor(mContext.getResources().getColor(R.color.white));
                tcButton.setTypeface(null, Typeface.BOLD);
                break;
            case "nv":
                finalList = notVisited;
                nvButton.setBackground(mContext.getResources().getDrawable(R.drawable.blue_tab));
                nvButton.setTextColor(mContext.getResources().getColor(R.color.white));
                nvButton.setTypeface(null, Typeface.BOLD);
                break;
            case "od":
                finalList = overDueVisit;
                overdueButton.setBackground(mContext.getResources().getDrawable(R.drawable.blue_tab));
                overdueButton.setTextColor(mContext.getResources().getColor(R.color.white));
                overdueButton.setTypeface(null, Typeface.BOLD);
                break;
            case "vis":
                finalList = totalVisitedToday;
                visitedButton.setBackground(mContext.getResources().getDrawable(R.drawable.blue_tab));
                visitedButton.setTextColor(mContext.getResources().getColor(R.color.white));
                visitedButton.setTypeface(null, Typeface.BOLD);
                break;
            default:
                finalList = todayVisit;
                tcButton.setBackground(mContext.getResources().getDrawable(R.drawable.blue_tab));
                tcButton.setTextColor(mContext.getResources().getColor(R.color.white));
                tcButton.setTypeface(null, Typeface.BOLD);
                break;
        }

        // A new adapter and layout manager are built on each refresh, and setData then passes the
        // same list again with 0 and 0.
        visitsListAdapter = new VisitsListAdapter(context, finalList);
        retailerListView.setAdapter(visitsListAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        retailerListView.setLayoutManager(llm);

        // An empty tab swaps the recycler for the no-retailer layout, so exactly one of the two is
        // visible.
        if (finalList.size() == 0) {
            layoutNoRetialer.setVisibility(View.VISIBLE);
            retailerListView.setVisibility(View.GONE);
        } else {
            layoutNoRetialer.setVisibility(View.GONE);
            retailerListView.setVisibility(View.VISIBLE);
        }

        visitsListAdapter.setData(mContext, finalList, 0, 0);
    }


    /**
     * Looks up the panel on each call and returns its visibility constant; callers treat anything
     * but GONE, INVISIBLE included, as open.
     */
    public int IsSearchVisible() {
        LinearLayout searchLayoutOffscreen = viewmain.findViewById(R.id.searchLayoutOffscreen);

        return searchLayoutOffscreen.getVisibility();
    }

    /**
     * Opens the search panel with the given hint and filter columns, then wires typing, the
     * keyboard action, clear and go-back.
     */
    private void showOffscreenSearchLayout(String hint, List<String> filters) {

        // Returns early while the panel is open, so the filters and listeners are not set up a
        // second time.
        if (IsSearchVisible() != View.GONE)
            return;

        search_filters = filters;

        final LinearLayout searchLayoutOffscreen = viewmain.findViewById(R.id.searchLayoutOffscreen);

        ImageView search_goback = viewmain.findViewById(R.id.search_goback);
        if (search_goback != null)
            search_goback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    scope.main().searchView.setVisibility(View.GONE);
                    // Goes through the activity's back handling, which reaches the callback
                    // registered in onCreateView and so closes the panel.
                    scope.main().onBackPressed();
                }
            });

        final EditText edittext_search = viewmain.findViewById(R.id.edittext_search);
        edittext_search.setHint(hint);
        edittext_search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        // The box is cleared before this watcher is added, so this watcher does not react to the
        // reset.
        edittext_search.setText("");
        edittext_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Only three or more characters filter: "abc" searches, while "ab", one
                    // character or an empty box call FilterData("") and show an empty result.
                    if (editable.toString().length() > 2) {
                        FilterData(editable.toString());
                        RetailerAdapter mAdapter = new RetailerAdapter(context, mFilteredDataList, beatplanid, beatscheduleid, territory_id, "");
                        rvRetailerFilter.setAdapter(mAdapter);
                    } else if (editable.toString().length() <= 2) {
                        FilterData("");
                        RetailerAdapter mAdapter = new RetailerAdapter(context, mFilteredDataList, beatplanid, beatscheduleid, territory_id, "");
                        rvRetailerFilter.setAdapter(mAdapter);
                    }
                    rvRetailerFilter.setHasFixedSize(true);
                    rvRetailerFilter.setNestedScrollingEnabled(true);
                    LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
                    rvRetailerFilter.setLayoutManager(mLinearLayoutManager);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // PerformAsyncTask gets FilterData as its first callable and the adapter binding
                // as its second. Returning false leaves the editor action unconsumed.
                PerformAsyncTask(getContext(), "Searching...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        FilterData(textView.getText().toString());
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {

                        RetailerAdapter mAdapter = new RetailerAdapter(context, mFilteredDataList, beatplanid, beatscheduleid, territory_id, "");
                        rvRetailerFilter.setAdapter(mAdapter);
                        return null;
                    }
                });
                return false;
            }
        });

        ImageView clear_edt_search = viewmain.findViewById(R.id.clearTextIV);
        clear_edt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dropping the adapter empties the results right away; the setText that follows
                // fires the watcher, which binds a new empty adapter.
                rvRetailerFilter.setAdapter(null);
                edittext_search.setText("");
            }
        });

        // Raised above its siblings before being shown, so the panel draws over the list.
        searchLayoutOffscreen.bringToFront();
        searchLayoutOffscreen.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext_search, InputMethodManager.SHOW_IMPLICIT);
        edittext_search.requestFocus();
    }

    /**
     * Slides the panel 3000 pixels right over 500 ms while it fades over 550 ms. GONE is set only
     * when the slide ends, so IsSearchVisible still reports the panel open during the animation.
     */
    private void hideOffScreenSearchLayout() {
        final LinearLayout linearLayoutOffscreen = viewmain.findViewById(R.id.searchLayoutOffscreen);
        TranslateAnimation animate = new TranslateAnimation(0, 3000, 0, 0);

        AnimationSet s = new AnimationSet(true);
        animate.setDuration(500);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                linearLayoutOffscreen.setVisibility(View.GONE);
            }
        });
        s.addAnimation(animate);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(550);
        s.addAnimation(alphaAnimation);
        linearLayoutOffscreen.startAnimation(s);
    }

    /**
     * Searches todayVisit (all of the day's visits and meets) whatever tab is selected, matching
     * the value case-insensitively against each filter column. Prefix matches come first, then
     * matches that only contain the value: "abc" ranks "abcd" ahead of "xabc". A null value or one
     * of two characters or fewer leaves the result empty.
     */
    public void FilterData(String value) throws Exception {
        mFilteredDataList = new ArrayList<>();
        if (value != null && value.length() > 2) {
            List<OEDataRow> firstOrderList = new ArrayList<>();
            List<OEDataRow> secondOrderList = new ArrayList<>();
            List<OEColumn> columns = new ArrayList<>();

            // Each filter name is turned into its model column before the rows are scanned.
            for (String filter : search_filters) {
                columns.add(db(getActivity()).getModelColumn(filter));
            }

            for (OEDataRow row : todayVisit) {
                for (OEColumn column : columns) {
                    // The type object's class must be exactly OEManyToOne or exactly String;
                    // columns of any other type never match.
                    if (column.getType().getClass().equals(OEManyToOne.class)) {
                        OEM2ORecord m2ORecord = row.getM2ORecord(column.getName());

                        // A link whose value is "false", "null" or empty is treated as unset, and
                        // the row is not matched on that column.
                        if (m2ORecord != null && m2ORecord.getValue() != null
                                && !m2ORecord.getValue().equals("false") && !m2ORecord.getValue().equals("null")
                                && !m2ORecord.getValue().equals("")) {
                            OEDataRow m2ORecordObj = m2ORecord.browse();
                            String data = m2ORecordObj.getString("name");

                            if (data.toLowerCase().startsWith(value.toLowerCase())) {
                                firstOrderList.add(row);
                                // A prefix match moves the row from the secondary list to the
                                // primary one, and the contains check skips rows already matched
                                // by prefix, so each row ends up in at most one of the two lists.
                                secondOrderList.remove(row);
                            } else if (data.toLowerCase().contains(value.toLowerCase()) && !firstOrderList.contains(row)) {
                                secondOrderList.add(row);
                            }
                        }
                    } else if (column.getType().getClass().equals(String.class) && row.hasField(column.getName())) {
                        String data = row.getString(column.getName());

                        if (data.toLowerCase().startsWith(value.toLowerCase())) {
                            firstOrderList.add(row);
                            secondOrderList.remove(row);
                        } else if (data.toLowerCase().contains(value.toLowerCase()) && !firstOrderList.contains(row)) {
                            secondOrderList.add(row);
                        }
                    }
                }
            }

            // Builds the result with the prefix matches first, followed by the contains-only
            // matches.
            mFilteredDataList = new ArrayList<>(firstOrderList);
            mFilteredDataList.addAll(secondOrderList);
        }
    }

    /**
     * Left empty, so a finished sync does not refresh the list; the counts update on the next tab
     * tap.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {

    }
}
