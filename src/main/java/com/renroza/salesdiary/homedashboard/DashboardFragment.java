/*
 * Builds the home screen's tab pager and the modules popup. onCreateView creates
 * DashboardPagerAdapter on the first view, or when the child fragment manager holds no fragments,
 * and fills it with the My Plan, Analytics and, when the user leads a team, Team tabs; otherwise
 * it reuses the adapter it already has. The modules button calls showModules, which dims the main
 * frame and opens a grid built from getHomeModules. onPause dismisses that grid so its dismiss
 * listener clears the dim. CheckUnassignedMembers is a separate AsyncTask that reads team members
 * off the main thread and reports the result in a dialog.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.homedashboard.adapters.PopupAdapter;
import com.renroza.salesdiary.homedashboard.team.TeamFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.Module;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen. Its tabs hold the My Plan cards (ScheduleFragment), the analytics (the no-sale
 * variant with feature_no_sales) and, for team leads, the team view. The button opens the grid of
 * installed modules (PopupAdapter).
 */
public class DashboardFragment extends BaseFragment {

    /**
     * Holds the grid that showModules opened last, so onPause can close it.
     */
    private PopupWindow modulesPopup;
    /**
     * Kept across view re-creation; the check in onCreateView decides whether it is rebuilt or
     * reused.
     */
    private DashboardPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned here, before showModules and the dismiss listener read it.
        scope = new AppScope(getActivity());
        scope.main().setOnBackPressed(null, null);
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.dashboard_viewpager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.dashboard_tabs);
        FloatingActionButton modulesButton = (FloatingActionButton) view.findViewById(R.id.dashboard_modules);

        // Back from a screen stacked on home, the child fragment manager still holds the tabs it
        // had: the pager takes them again from the same adapter rather than adding a second set.
        if (adapter == null || getChildFragmentManager().getFragments().isEmpty()) {
            // Tabs take their position from the order they are added: My Plan 0, Analytics 1, and
            // Team 2 when present.
            adapter = new DashboardPagerAdapter(getChildFragmentManager());
            adapter.addTab(new ScheduleFragment(), "My Plan");
            if (ModulesConfig.IsInstalled("feature_no_sales", getActivity())) {
                adapter.addTab(new NoSaleAnalyticsFragment(), "Analytics");
            } else {
                adapter.addTab(new AnalyticsFragment(), "Analytics");
            }
            try {
                // If the team lookup fails, only the Team tab is left out; the other two tabs
                // still show.
                if (new SalesTeamDB(getActivity()).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                    adapter.addTab(new TeamFragment(), "Team");
                }
            } catch (Exception e) {
                aLog.error(e);
            }
        }
        // mainDashboard is shown again after other screens; the pager must not restore pages of
        // the child fragment manager it had before.
        viewPager.setSaveFromParentEnabled(false);
        viewPager.setAdapter(adapter);
        // TabLayout takes the tab labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        modulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModules();
            }
        });
        return view;
    }

    /**
     * Grid of the installed modules; dims the main frame while it is open.
     */
    private void showModules() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.dashboard_modules_popup, null);
        // Full screen width, and only as tall as its content.
        modulesPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        GridView grid = (GridView) popupView.findViewById(R.id.gvModules);
        grid.setAdapter(new PopupAdapter(getActivity(), getHomeModules(getActivity()), modulesPopup));
        // The listener runs on every dismissal, whether by an outside touch, back or onPause, so
        // the dim is reset on each path.
        modulesPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        // A focusable popup closes on back and on touches outside it.
        modulesPopup.setFocusable(true);
        // 220 out of 255 makes the foreground nearly opaque over the main frame; the dismiss
        // listener sets it back to 0.
        scope.main().mainframe.getForeground().setAlpha(220);
        modulesPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onPause() {
        // A cell's screen replaces home: the grid closes with it, and its listener clears the dim.
        if (modulesPopup != null && modulesPopup.isShowing()) modulesPopup.dismiss();
        super.onPause();
    }

    /**
     * One cell per installed module, named as PopupAdapter matches them.
     */
    private static List<Module> getHomeModules(Context context) {
        // The order of the pairs is the order of the grid. The first entry of each pair is the key
        // passed to IsInstalled, and the second is the cell's label.
        String[][] cells = {
                {"module_beatplan", "My Beats"},
                {"module_products", "Products"},
                {"module_orders", "Orders"},
                {"module_primary_order", "Primary Orders"},
                {"feature_monthlyplan", "Monthly Plan"},
                {"module_retailer", "Retailers"},
                {"module_distributor", "Distributors"},
                {"module_vansales", "Vansales"},
                {"feature_raise_stock_dispute", "Stock Deviation"},
                {"module_attendance", "Attendance"},
                {"module_expensetracker", "Expenses"},
                {"module_sale_scheme", "Schemes"},
                {"feature_retail_audit", "Retail Audit"},
                {"feature_supplier_audit", "Supplier Audit"},
                {"module_stock", "Stocks"},
                {"module_stock_transfer", "Stock Transfer"},
                {"module_pricelist", "Pricelist"},
                {"module_influencer", "Influencer"},
                {"module_projects", "Projects"},
                {"module_leads", "Leads"},
                {"module_sales_leads", "Sales Leads"},
                {"module_training", "Contents"},
                {"module_hr_leave", "Leave"},
                {"module_daily_meeting", LabelConfigModel.DailyGoals},
                {"module_statuscheck", "Status"},
                {"module_visits", "visits"},
                {"module_meets", "meets"},
                {"module_requests", "requests"},
                {"module_delivery_plan", "Delivery Plan"},
        };
        List<Module> modules = new ArrayList<>();
        for (String[] cell : cells) {
            if (ModulesConfig.IsInstalled(cell[0], context)) {
                modules.add(new Module(cell[0], cell[1], null));
            }
        }
        // The address book is not a module of its own.
        modules.add(new Module("address_book", "address_book", null));
        return modules;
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
        return "Home";
    }

    class DashboardPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> tabs = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        DashboardPagerAdapter(FragmentManager manager) {
            // With this behavior only the visible tab reaches the resumed state; the other tabs
            // stop at started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Keeps each tab and its title at the same index, which getItem and getPageTitle rely on.
         */
        void addTab(Fragment fragment, String title) {
            tabs.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than a new one; the state adapter asks for it
            // only when it holds no fragment for that position.
            return tabs.get(position);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Team status: names the active members of the given teams who have no beat assigned
     * (beat count 0).
     */
    public static class CheckUnassignedMembers extends AsyncTask<Void, Void, String> {
        /**
         * The activity is used both for the database in the background and for the dialog
         * afterwards.
         */
        private final FragmentActivity activity;
        private final List<OEDataRow> teams;

        public CheckUnassignedMembers(FragmentActivity activity, List<OEDataRow> teams) {
            this.activity = activity;
            this.teams = teams;
        }

        @Override
        protected String doInBackground(Void... voids) {
            StringBuilder status = new StringBuilder();
            try {
                ResUsersDB usersDB = new ResUsersDB(activity);
                for (OEDataRow team : teams) {
                    // One query per team; active is compared with the text "true".
                    List<OEDataRow> members = usersDB.select("sale_team_id = ? AND active = ?",
                            new String[]{String.valueOf(team.getInt("id")), "true"});
                    for (OEDataRow member : members) {
                        if (member.getInt("bc") == 0) {
                            // Each line reads team : member, for example "Team A : member1",
                            // followed by a newline.
                            status.append(team.getString("name")).append(" : ").append(member.getString("user_name")).append("\n");
                        }
                    }
                }
            } catch (Exception e) {
                aLog.error(e);
                // Returns null rather than an empty string, so onPostExecute can tell a failed
                // read apart from a team with no unassigned members.
                return null;
            }
            return status.toString();
        }

        @Override
        protected void onPostExecute(String status) {
            // Three outcomes: null means the read failed, empty means nobody was found, and any
            // other text is the list of members.
            if (status == null) {
                ShowAlertDialog(activity, "Team Status", "Could not read the team members");
            } else if (status.isEmpty()) {
                ShowAlertDialog(activity, "Team Status", "Every member has beats assigned");
            } else {
                ShowAlertDialog(activity, "Members without beats", status);
            }
        }
    }
}
