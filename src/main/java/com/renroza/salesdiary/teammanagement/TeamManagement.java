/*
 * Shows one sales team in a three-tab screen with its details, members and sub-teams, and lets
 * users who have role_it_admin or the matching manage feature rename the team, move it under
 * another parent, change its lead, add members or sub-teams, and reactivate inactive members.
 * onCreateView reads an optional "team_id" argument and calls setupView, which loads the team row,
 * its direct children, a count of all descendants and the member list from the local SalesTeamDB,
 * ResUsersDB and TeamLevelDB, then fills the views; onCreateView then builds the tabs and wires
 * the buttons. Edits run in AsyncTask inner classes that call a named server method. On success
 * they either write the local row themselves or start FetchSalesTeamData, which resyncs members
 * and calls setupView("update") to refresh the same views. team_id and teamrow are shared state
 * that setupView sets and that every handler and task reads.
 */
package com.renroza.salesdiary.teammanagement;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.GridView.TwoWayAdapterView;
import com.renroza.salesdiary.base.widgets.GridView.TwoWayGridView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.SingleItemClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.dashboard.SalespersonDashboard;
import com.renroza.salesdiary.dashboard.TeamDashboardHome;
import com.renroza.salesdiary.distributor.DistributorList;
import com.renroza.salesdiary.main.DrawerLocker;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.TerritoryService;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.salesteam.ManageUserView;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.salesteam.SalesTeamService;
import com.renroza.salesdiary.salesteam.TeamLevelDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamManagement extends BaseFragment {

    /**
     * The hosting activity, captured in onCreate. It serves as the Context for database helpers,
     * dialogs, adapters and broadcasts throughout the fragment and its inner tasks.
     */
    Context mContext = null;
    Bundle bundle;
    TextView membercount, childteamcount, parent_team, level;
    LinearLayout addMember, addTeam, childTeamLayout, parentTeamLayout, levelLayout;
    TwoWayGridView teamGridView;
    TextView gridemptyText;
    TeamManagementListAdapter userListAdapter;
    ListView memberListView;
    CardView changelead, changeParentTeam;
    TextView team_lead, team_name;
    /**
     * Id of the team on screen. 0 means "use the current user's default team", which setupView
     * resolves and writes back here. The sub-team grid's click handler also overwrites it before
     * opening a new TeamManagement for the child.
     */
    int team_id = 0;
    TextView next;
    CardView nextButtonView;
    ImageView edit_teamname;
    EditText et_name;
    /**
     * Direct children of the displayed team, that is, rows whose parent_id equals team_id. They
     * back the sub-team grid, and the grid's click handler indexes this list by position, so it
     * must stay in step with the adapter.
     */
    private List<OEDataRow> teams;
    /**
     * SalesTeamDB row of the displayed team, loaded by setupView. Handlers read parent_id (null
     * for a top-level team), user_id (the lead), level_id and member_ids from it.
     */
    OEDataRow teamrow;

    TabHost tabHost;
    /**
     * Index of the tab that was showing before the latest change. onTabChanged compares the new
     * index against it to choose the slide direction, then stores the new index.
     */
    int selectedtab = 0;
    /**
     * Content view of the tab being entered. onTabChanged assigns it and then copies it into
     * previousView.
     */
    private View currentView;
    /**
     * Content view of the tab being left. It is seeded in onCreateView so that the first tab
     * change has a view to slide out.
     */
    private View previousView;
    /**
     * Duration in milliseconds that setProperties applies to every tab slide animation.
     */
    private static final int ANIMATION_TIME = 240;
    private View mDetailsLayout;

    public static final String TAG = "TeamManagement";

    /**
     * Static, so it is shared by every instance and reset to today's date whenever a
     * TeamManagement is created.
     */
    public static String selected_date = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Formats the current date with OEDate.androidDayFormat.
        selected_date = OEDate.FormatDate(new Date(), OEDate.androidDayFormat);

        mContext = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The scope is built before setupView runs, because setupView calls scope.main() to reach
        // the drawer and the back-press handling.
        scope = new AppScope(mContext);
        scope.main().setTitle(getTitle());
        bundle = getArguments();
        // Reset to 0 so that, without a "team_id" argument, setupView falls back to the user's
        // default team instead of keeping a value left from an earlier view.
        team_id = 0;
        if (bundle != null && bundle.containsKey("team_id")) {

            team_id = bundle.getInt("team_id");
        }
        View layout = inflater.inflate(R.layout.team_management, null);

        team_name = layout.findViewById(R.id.team_management_name);
        mDetailsLayout = layout.findViewById(R.id.details_layout);

        addTeam = layout.findViewById(R.id.add_team);
        addMember = layout.findViewById(R.id.add_member);

        childTeamLayout = layout.findViewById(R.id.child_team_layout);
        gridemptyText = layout.findViewById(R.id.team_management_grid_emptytext);
        edit_teamname = layout.findViewById(R.id.team_management_edit_team_name);

        memberListView = layout.findViewById(R.id.child_list_view);
        teamGridView = layout.findViewById(R.id.member_gridview);

        changeParentTeam = layout.findViewById(R.id.team_management_details_moveteam);
        changelead = layout.findViewById(R.id.team_management_details_changelead);
        membercount = layout.findViewById(R.id.team_management_details_members);
        childteamcount = layout.findViewById(R.id.team_management_details_childteams);
        parent_team = layout.findViewById(R.id.team_management_details_parentteam);
        parentTeamLayout = layout.findViewById(R.id.team_management_details_parentteamlayout);
        levelLayout = layout.findViewById(R.id.team_level_layout);
        level = layout.findViewById(R.id.level_txt);
        team_lead = layout.findViewById(R.id.team_management_details_leadname);
        next = layout.findViewById(R.id.team_management_next);
        nextButtonView = layout.findViewById(R.id.team_management_cardview);
        try {
            // "create" makes setupView build a new member adapter. Any exception is only printed
            // and the rest of onCreateView still runs, reading teamrow further down.
            setupView("create");
        } catch (Exception e) {
            e.printStackTrace();
        }
        tabHost = layout.findViewById(R.id.team_management_tabhost);
        // A TabHost found by id needs setup() before addTab can be used.
        tabHost.setup();

        // The three tabs are added only when the widget holds zero or one tab, so rebuilding on
        // the same host does not stack duplicate Details/Members/Sub Team tabs.
        if (tabHost.getTabWidget().getTabCount() <= 1) {
            TabHost.TabSpec spec = tabHost.newTabSpec("Details");
            spec.setContent(R.id.tab_team_details);
            spec.setIndicator("Details");
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("Members");
            spec.setContent(R.id.tab_team_members);
            spec.setIndicator("Members");
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("Sub Team");
            spec.setContent(R.id.tab_team_children);
            spec.setIndicator("Sub Team");
            tabHost.addTab(spec);
        }
        // Highlight the initially selected tab
        selectedtab = tabHost.getCurrentTab();
        // Multiplying by white leaves the background unchanged. updatetabs tints unselected tabs
        // dark blue and uses this same white filter to restore the selected one.
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        TabWidget widget = tabHost.findViewById(android.R.id.tabs);
        // Titles are styled by position, not by the current tab: index 0 gets white bold text and
        // the others light-blue normal text, matching the Details tab being current right after
        // setup.
        for (int i = 0; i < widget.getChildCount(); i++) {
            TextView w = widget.getChildTabViewAt(i).findViewById(android.R.id.title);

            if (i == 0) {
                w.setTextColor(Color.parseColor("#FFFFFF"));
                w.setTypeface(null, Typeface.BOLD);
            } else {
                w.setTextColor(Color.parseColor("#BFD1DF"));
                w.setTypeface(null, Typeface.NORMAL);
            }

            // Single-line, horizontally scrolling, focusable titles let long tab names scroll
            // instead of wrapping.
            w.setSingleLine(true);
            w.setAllCaps(true);
            w.setFocusable(true);
            w.setFocusableInTouchMode(true);
            w.setHorizontallyScrolling(true);
        }
        previousView = tabHost.getCurrentView();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                currentView = tabHost.getCurrentView();
                // Moving to a higher index slides the old view out to the left and the new one in
                // from the right, and any other move does the reverse. For example, going from
                // Details (0) to Sub Team (2) gives 2 > 0, so outToLeft and inFromRight are used.
                if (tabHost.getCurrentTab() > selectedtab) {
                    previousView.setAnimation(outToLeftAnimation());
                    currentView.setAnimation(inFromRightAnimation());
                } else {
                    previousView.setAnimation(outToRightAnimation());
                    currentView.setAnimation(inFromLeftAnimation());
                }
                // The bookkeeping is updated only after the animations are attached, so the
                // comparison above still sees the old index.
                previousView = currentView;
                selectedtab = tabHost.getCurrentTab();
                // Restyles every tab so that the newly current one is highlighted.
                updatetabs(selectedtab);
            }
        });

        // A null parent_id marks a top-level team. The permission checks below assign visibility
        // to both buttons again, so their final state follows those checks. For a top-level team,
        // the click handlers show an error dialog instead.
        if (teamrow.getM2ORecord("parent_id").getValue() == null) {
            changeParentTeam.setVisibility(View.GONE);
            changelead.setVisibility(View.GONE);
        }
        else{
            changeParentTeam.setVisibility(View.VISIBLE);
            changelead.setVisibility(View.VISIBLE);
        }
        // Adding members needs role_it_admin or feature_manage_user.
        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_manage_user", getActivity())) {
            addMember.setVisibility(View.VISIBLE);
            addMember.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Replaces the field that held the fragment arguments with a fresh bundle
                    // carrying type "create" and the current team id for TeamMemberCreateFragment.
                    bundle = new Bundle();
                    bundle.putString("type", "create");
                    bundle.putInt("team_id", team_id);
                    new AppScope(mContext).main().startChildFragment(new TeamMemberCreateFragment(), bundle, true);
                }
            });
        } else
            addMember.setVisibility(View.GONE);

        // Adding a sub-team needs role_it_admin or feature_manage_team. The new team's parent is
        // passed as team_id.
        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_manage_team", getActivity())) {
            addTeam.setVisibility(View.VISIBLE);
            addTeam.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    bundle = new Bundle();
                    bundle.putInt("team_id", team_id);
                    new AppScope(mContext).main().startChildFragment(new TeamCreateFragment(), bundle, true);
                }
            });
        } else
            addTeam.setVisibility(View.GONE);

        // Moving the team needs the same role or feature as adding a sub-team.
        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_manage_team", getActivity())) {
            changeParentTeam.setVisibility(View.VISIBLE);

            changeParentTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A team with no parent cannot be moved, so only an error dialog is shown.
                    if (teamrow.getM2ORecord("parent_id").getValue() == null) {
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE).setTitleText("Oops").setContentText("Cannot change IT Admin's Parent Team").setConfirmClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        dialog.dismissWithAnimation();
                                    }
                                }).show();
                    } else {
                        try {
                            // Every local team is a move candidate until it is filtered below.
                            List<OEDataRow> teams = new SalesTeamDB(getActivity()).select();
                            List<SpinnerObject> spnteams = new ArrayList<SpinnerObject>();

                            List<OEDataRow> validTeams;

                            // team collects "(" followed by every descendant id, each ending in a
                            // comma. parentTeams holds the current level as a parenthesised list
                            // for the next IN query.
                            String team = "(";

                            String parentTeams = "(" + team_id + ")";

                            // Collect the ids of all descendant teams, level by level
                            do {

                                // Each pass fetches the children of the whole current level at
                                // once. Example: team 5 has children 7 and 8, and 8 has child 12.
                                // Pass 1 gives team "(7,8," and level "(7,8)". Pass 2 gives team
                                // "(7,8,12," and level "(12)". Pass 3 finds nothing and stops. The
                                // loop ends only on an empty level, so it relies on parent_id
                                // links never forming a cycle.
                                validTeams = new SalesTeamDB(getContext()).selectRaw("parent_id IN " + parentTeams);

                                if (validTeams.size() > 0) {
                                    String childTeamIds = "(";
                                    for (int j = 0; j < validTeams.size(); j++) {
                                        team = team.concat(validTeams.get(j).getInt("id") + ",");
                                        childTeamIds = childTeamIds.concat(validTeams.get(j).getInt("id") + ",");
                                    }
                                    // Drops the trailing comma and closes the list, turning
                                    // "(7,8," into "(7,8)" for the next query.
                                    parentTeams = childTeamIds.substring(0, childTeamIds.length() - 1) + ")";
                                }
                            } while (validTeams.size() > 0);

                            // A length above 2 means at least one id was appended, since "(" plus
                            // a one-digit id and its comma is already 3 characters. The trailing
                            // comma is replaced with ")", giving "(7,8,12)".
                            if (team.length() > 2)
                                team = team.substring(0, team.length() - 1) + ")";

                            // The filter keeps only teams that could become the new parent. It
                            // drops the current parent, the team itself and every descendant, so a
                            // move cannot place the team beneath its own subtree.
                            for (OEDataRow u : teams) {
                                if(u.getInt("id") == teamrow.getM2ORecord("parent_id").getID())
                                    continue;

                                // Wrapping the inner list and the candidate id in commas makes
                                // matches exact. ",7,8,12," contains ",8," but not ",1,", so team
                                // 1 is not excluded just because 12 starts with a 1.
                                if (u.getInt("id") != team_id && team.length() > 2 && !("," + team.substring(1, team.length() - 1) + ",").contains("," + u.getInt("id") + ",")){
                                    spnteams.add(new SpinnerObject(u.getInt("id"), u.getString("name")));
                                }
                                else if (u.getInt("id") != team_id && team.length() < 3){
                                    spnteams.add(new SpinnerObject(u.getInt("id"), u.getString("name")));
                                }

                                }
                            // The popup opens only when at least one candidate remains; otherwise
                            // an error dialog is shown.
                            if (spnteams.size() > 0) {
                                MoveTeamPopup(getContext(), spnteams);
                            } else {
                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE).setTitleText("Oops!").setContentText("No teams available").setConfirmClickListener(
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismissWithAnimation();
                                            }
                                        }).show();
                            }

                        } catch (Exception e) {
                            aLog.error(e);
                        }
                    }
                }
            });
        } else {
            changeParentTeam.setVisibility(View.GONE);
        }

        // Changing the lead needs role_it_admin or feature_manage_team.
        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_manage_team", getActivity())) {
            changelead.setVisibility(View.VISIBLE);
            changelead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A top-level team's lead cannot be changed here.
                    if (teamrow.getM2ORecord("parent_id").getValue() == null) {
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE).setTitleText("Oops").setContentText("Cannot change lead of IT Admin's Team").setConfirmClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        dialog.dismissWithAnimation();
                                    }
                                }).show();
                    } else {
                        try {
                            List<SpinnerObject> spnusers = new ArrayList<SpinnerObject>();
                            // The team is re-read from the database so the current lead's id is
                            // fresh.
                            OEDataRow teamdetails = new SalesTeamDB(getActivity()).select(team_id);
                            // Candidates are users whose sale_team_id is this team, excluding the
                            // current lead. An empty result means nobody else in the team could
                            // take over.
                            List<OEDataRow> users = new ResUsersDB(mContext).selectRaw("id not in (" + teamdetails.getM2ORecord("user_id").getID() + ") and sale_team_id = " + team_id);
                            if (users.size() > 0) {
                                for (OEDataRow user : users) {
                                    spnusers.add(new SpinnerObject(user.getInt("id"), user.getString("user_name")));
                                }
                                // setupView has already replaced 0 with the default team id, so
                                // the else branch runs only if that id is itself not positive.
                                if (team_id > 0)
                                    ChangeTeamLeadPopup(getActivity(), spnusers, team_id);
                                else
                                    ChangeTeamLeadPopup(getActivity(), spnusers, OEUser.current(getActivity()).getDefaultTeam());
                            } else {
                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE).setTitleText("Oops").setContentText("There are no free Team Leads available.Please create a Team Lead first")
                                    .setConfirmClickListener(
                                            new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog dialog) {
                                                    dialog.dismissWithAnimation();
                                                }
                                            }).show();
                            }

                            // The options menu is closed whether the popup opened or the error
                            // dialog appeared.
                            closeMenuFragment();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } else {
            changelead.setVisibility(View.GONE);
        }


        // The button leads on to the distributor list. setupView shows it only while the
        // advanced-setup preference is on.
        nextButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scope.main().startChildFragment(new DistributorList(), null, true);
            }
        });

        // Renaming needs role_it_admin or feature_manage_team.
        if (ModulesConfig.IsInstalled("role_it_admin", getActivity())||ModulesConfig.IsInstalled("feature_manage_team", getActivity())) {
            edit_teamname.setVisibility(View.VISIBLE);
            edit_teamname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        editteamnamepopup(getContext());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } else {
            edit_teamname.setVisibility(View.GONE);
        }
        // The extra menu buttons are added once the view is built, after options-menu
        // participation has been enabled.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return layout;
    }

    /**
     * Restyles every tab. The selected one gets the neutral white filter and a bold white title,
     * and the others get a dark-blue multiply tint and a light-blue normal title. The filter
     * target is taken from getCurrentTab() while the text follows i, and the two agree because
     * callers pass the current tab index.
     */
    private void updatetabs(int tab_no) {

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            if (i == tab_no) {
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setSingleLine(true);
                tv.setAllCaps(true);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.setHorizontallyScrolling(true);

            } else {
                tabHost.getTabWidget().getChildAt(i).getBackground().setColorFilter(Color.parseColor("#1B3C4E"), PorterDuff.Mode.MULTIPLY);
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.parseColor("#BFD1DF"));
                tv.setTypeface(null, Typeface.NORMAL);
                tv.setSingleLine(true);
                tv.setAllCaps(true);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.setHorizontallyScrolling(true);
            }
        }

    }

    /**
     * Starts one parent width to the right (x = +1.0) and ends in place, with no vertical
     * movement. It is used for the tab being entered when moving to a higher index.
     */
    private Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight = setProperties(inFromRight);
        return inFromRight;

    }

    /**
     * Starts in place and ends one parent width to the right. It is used for the tab being left
     * when moving to a lower or equal index.
     */
    private Animation outToRightAnimation() {

        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight = setProperties(outtoRight);
        return outtoRight;

    }

    /**
     * Starts one parent width to the left (x = -1.0) and ends in place. It is used for the tab
     * being entered when moving to a lower or equal index.
     */
    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft = setProperties(inFromLeft);
        return inFromLeft;
    }

    /**
     * Starts in place and ends one parent width to the left. It is used for the tab being left
     * when moving to a higher index.
     */
    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft = setProperties(outtoLeft);
        return outtoLeft;
    }

    /**
     * Sets the shared duration and an accelerating interpolator on the given animation and returns
     * that same object, so callers can reassign the result.
     */
    private Animation setProperties(Animation animation) {
        animation.setDuration(ANIMATION_TIME);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Steps one tab with wrap-around: true moves left and false moves right. With three tabs, true
     * at index 0 jumps to 2, and false at index 2 jumps to 0. Each step fires onTabChanged and its
     * slide animation.
     */
    public void switchTabs(boolean side) {
        if (side) {
            if (tabHost.getCurrentTab() == 0)
                tabHost.setCurrentTab(tabHost.getTabWidget().getTabCount() - 1);
            else
                tabHost.setCurrentTab(tabHost.getCurrentTab() - 1);
        } else {
            if (tabHost.getCurrentTab() != tabHost.getTabWidget().getTabCount() - 1)
                tabHost.setCurrentTab(tabHost.getCurrentTab() + 1);
            else
                tabHost.setCurrentTab(0);
        }
    }

    /**
     * Loads the team and fills every detail, grid and member view. "create" builds a new member
     * adapter, and any other value reuses the existing one through setdata, so a non-create call
     * needs an earlier create call. In advanced-setup mode it also locks the drawer closed and
     * replaces back-press handling with an exit confirmation.
     */
    public void setupView(String type) throws Exception {
        scope.main();
        // The advanced-setup flag comes from shared preferences, with MainActivity.AdvancedSetup
        // as the default.
        if (MainActivity.pref.getBoolean("advancedsetup", MainActivity.AdvancedSetup)) {
            ((DrawerLocker) getActivity()).setDrawerEnabled(false);
            scope.main().mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            nextButtonView.setVisibility(View.VISIBLE);

            // In advanced setup, back asks before leaving. "Yes" finishes the whole activity and
            // "No" only closes the dialog.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Exit?")
                            .setContentText("Are you sure you want to exit?")
                            .setConfirmText("Yes")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    scope.main().finish();
                                }
                            })
                            .setCancelText("No")
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .show();
                }
            }, requireActivity());
        } else {
            nextButtonView.setVisibility(View.GONE);
        }

        // Comma-separated ids of the members to show, for example "3,9,14", used in an IN query.
        String memberids = "";


        // A positive team_id names the team to show. Otherwise the user's default team is loaded
        // and written into team_id, so later handlers and tasks use the resolved id.
        if (team_id > 0) {
            teamrow = new SalesTeamDB(getActivity()).select(team_id);


            teams = new SalesTeamDB(mContext).select("parent_id = ? ", new String[]{team_id + ""});


        } else {
            teamrow = new SalesTeamDB(getActivity()).select(OEUser.current(getActivity()).getDefaultTeam());


            teams = new SalesTeamDB(mContext).select("parent_id = ? ", new String[]{OEUser.current(getActivity()).getDefaultTeam() + ""});
            team_id = OEUser.current(getActivity()).getDefaultTeam();
        }
        // The header shows the name from the loaded row. EditTeamName sets the same view after a
        // rename.
        team_name.setText(teamrow.getString("name"));

        List<OEDataRow> validTeams;

        // The same level-by-level walk as the move handler, but here only the number of
        // descendants is needed.
        String team = "(";

        String parentTeams = "(" + team_id + ")";
        int team_count = 0;
        // Count all descendant teams, level by level
        do {

            validTeams = new SalesTeamDB(getContext()).selectRaw("parent_id IN " + parentTeams);

            if (validTeams.size() > 0) {
                String childTeamIds = "(";
                for (int j = 0; j < validTeams.size(); j++) {
                    team = team.concat(validTeams.get(j).getInt("id") + ",");
                    childTeamIds = childTeamIds.concat(validTeams.get(j).getInt("id") + ",");
                    // Counts once per descendant row at every depth. In the 5 → 7,8 → 12 example
                    // the count is 3.
                    team_count++;
                }
                parentTeams = childTeamIds.substring(0, childTeamIds.length() - 1) + ")";
            }
        } while (validTeams.size() > 0);

        if (team.length() > 2)
            team = team.substring(0, team.length() - 1);

        // The label shows all descendants, while the grid below shows only direct children.
        childteamcount.setText(String.valueOf(team_count));


        // An empty child list hides the grid and shows the empty-text view instead.
        if (teams.size() > 0) {
            teamGridView.setVisibility(View.VISIBLE);
            gridemptyText.setVisibility(View.GONE);
        } else {
            teamGridView.setVisibility(View.GONE);
            gridemptyText.setVisibility(View.VISIBLE);
        }
        TeamManagementGridAdapter teamGridListAdapter = new TeamManagementGridAdapter(mContext, teams);

        teamGridView.setAdapter(teamGridListAdapter);

        teamGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, final View view, int position, long id) {
                // Clicking a sub-team overwrites this fragment's team_id with the child's id,
                // passes it to a new TeamManagement, and hands a sync of that team to
                // PerformAsyncTask.
                team_id = teams.get(position).getInt("id");

                bundle = new Bundle();
                bundle.putInt("team_id", team_id);

                TeamManagement.PerformAsyncTask(getActivity(), "Syncing Team . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        // After SalesTeamService syncs the chosen team, a SYNC_FINISH broadcast is
                        // sent with a status message.
                        SalesTeamService.performCurrentTeamSync(getActivity(), team_id);
                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                        intent.putExtra("status", "Add user team Completed");
                        getActivity().sendBroadcast(intent);
                        return null;
                    }
                });
                // The child's screen is opened straight away, without waiting for the sync task.
                scope.main().startChildFragment(new TeamManagement(), bundle, true);

            }

        });


        // Members come from the team's one-to-many member_ids field.
        List<OEDataRow> teammembers = teamrow.getO2MRecord("member_ids").browseEach();
        for (int i = 0; i < teammembers.size(); i++) {

            // Without role_it_admin or module_manage_team, rows that have an active field set to
            // false are left out. The count shown below still uses the full list size, including
            // the skipped rows.
            if (!ModulesConfig.IsInstalled("role_it_admin", mContext) && !ModulesConfig.IsInstalled("module_manage_team", mContext) && teammembers.get(i).hasField("active") && teammembers.get(i).getBoolean("active") == false) {
                continue;
            }
            // Builds the list by prepending a comma to every id after the first, giving "3" and
            // then "3,9".
            if (memberids.length() > 0)
                memberids = memberids.concat(",").concat(String.valueOf(teammembers.get(i).getInt("id")));
            else
                memberids = String.valueOf(teammembers.get(i).getInt("id"));

        }
        membercount.setText(String.valueOf(teammembers.size()));

        // Loads full user rows for the collected ids from ResUsersDB.
        List<OEDataRow> member = new ResUsersDB(mContext).selectRaw("id IN (" + memberids + ")");


        // Move the team lead to the top of the member list
        for (int i = 0; i < member.size(); i++) {
            // When the lead is found, it is moved to index 0 and its user_name is shown as the
            // lead. If the lead is not among the rows, the order is unchanged and team_lead keeps
            // its previous text.
            if (member.get(i).getInt("id") == teamrow.getM2ORecord("user_id").getID()) {
                OEDataRow emp = member.get(i);
                member.remove(i);
                member.add(0, emp);
                team_lead.setText(emp.getString("user_name"));
                break;
            }
        }

        // "create" attaches a new adapter, while refreshes from FetchSalesTeamData hand the new
        // rows to the existing adapter.
        if (type.equalsIgnoreCase("create")) {
            userListAdapter = new TeamManagementListAdapter(mContext, member, team_id);

            memberListView.setAdapter(userListAdapter);
        } else {
            userListAdapter.setdata(member);
        }

        int parent_team_id = 0;

        // With parent_id set, its name is looked up locally, and the row is hidden if it is
        // missing. With no parent, "none" is shown.
        if (teamrow.getM2ORecord("parent_id").getValue() != null) {
            parent_team_id = teamrow.getM2ORecord("parent_id").getID();
        }
        if (parent_team_id > 0) {
            OEDataRow par_team = new SalesTeamDB(mContext).select(parent_team_id);
            if (par_team == null) {
                parentTeamLayout.setVisibility(View.GONE);
            } else {
                parentTeamLayout.setVisibility(View.VISIBLE);
                parent_team.setText(par_team.getString("name"));
            }
        } else {
            parentTeamLayout.setVisibility(View.VISIBLE);
            parent_team.setText("none");
        }

        int level_id = 0;

        // The level follows the same pattern through TeamLevelDB: the name if found, hidden if the
        // id is positive but the row is missing, and "none" if unset.
        if (teamrow.getM2ORecord("level_id").getValue() != null) {
            level_id = teamrow.getM2ORecord("level_id").getID();
        }

        if (level_id > 0) {
            OEDataRow level_ = new TeamLevelDB(mContext).select(level_id);
            if (level_ == null) {
                levelLayout.setVisibility(View.GONE);
            } else {
                levelLayout.setVisibility(View.VISIBLE);
                level.setText(level_.getString("name"));
            }
        } else {
            levelLayout.setVisibility(View.VISIBLE);
            level.setText("none");
        }

        // Each setupView call installs a new listener bound to its own member list, so positions
        // match the adapter's latest data.
        memberListView.setOnItemClickListener(new SingleItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                // Active members open ManageUserView. Inactive ones get a confirmation, and "Yes"
                // runs ActivateUser for that id.
                if (member.get(position).getBoolean("active")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("member_id", member.get(position).getInt("id"));
                    new AppScope(mContext).main().startChildFragment(new ManageUserView(), bundle, true);
                } else {
                    new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE).setTitleText("Inactivated User").setContentText("This is an inactive user. Do you want to activate it ?")
                            .setConfirmText("Yes").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            new ActivateUser(member.get(position).getInt("id")).execute();

                        }
                    }).setCancelText("No").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }).show();
                }


            }

        });


    }

    /**
     * initMenuFragment is called before any AddMenuButton call. The three buttons are Sync, View
     * Team Schedules and View Team Performance.
     */
    private void SetAdditionalMenuButton() {

        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                OEUser currentUser = OEUser.current(mContext);

                try {
                    // The first Callable syncs the team schedule for the date held in
                    // TeamDashboardHome.selected_date, converted by OEDate. The second broadcasts
                    // SYNC_FINISH with a completion status.
                    PerformAsyncTask(mContext, "Syncing Team Schedule. . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return BeatScheduleDB.SalesTeamSchedulePerformSync(mContext, OEDate.convertToDate(TeamDashboardHome.selected_date));
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.putExtra("status", "Team Schedule Sync Complete . . .");
                            mContext.sendBroadcast(intent);
                            return null;
                        }
                    });
                    closeMenuFragment();

                } catch (Exception e) {
                    // Failures are logged together with the current user's username.
                    MainActivity.aLog.error("Myprofile Sync error :" + currentUser.getUsername(), e);

                }
            }
        });

        AddMenuButton("View Team Schedules", R.drawable.ic_note_add_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // MonthlyPlan gets the team id only when it is positive; otherwise it is
                    // opened with no arguments.
                    if (team_id > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("team_id", team_id);
                        scope.main().startChildFragment(new MonthlyPlan(), bundle, true);
                    } else {
                        scope.main().startChildFragment(new MonthlyPlan(), null, true);

                    }

                    closeMenuFragment();
                } catch (Exception ex) {
                    MainActivity.aLog.error("Error Could Not Switch Account", ex);
                }

            }
        });


        AddMenuButton("View Team Performance", R.drawable.ic_team_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    Bundle bundle = new Bundle();
                    // SalespersonDashboard always receives a team_id, falling back to the user's
                    // default team.
                    if (team_id > 0)
                        bundle.putInt("team_id", team_id);
                    else
                        bundle.putInt("team_id", OEUser.current(getActivity()).getDefaultTeam());
                    scope.main().startChildFragment(new SalespersonDashboard(), bundle, true);


                    closeMenuFragment();
                } catch (Exception ex) {
                    MainActivity.aLog.error("Error Could Not Switch Account", ex);
                }

            }
        });
    }

    /**
     * Opens a centered popup that shows the team's current name from the database and takes a new
     * one. While it is shown, the main frame's foreground is dimmed to alpha 220, and every close
     * path (update, cancel and dismiss) resets it to 0.
     */
    private void editteamnamepopup(Context context) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.edit_teamname_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView currentname = layout.findViewById(R.id.edit_teamname_currentname);
        final EditText newName = layout.findViewById(R.id.edit_teamname_editext);
        OEDataRow team = new SalesTeamDB(mContext).select(team_id);
        currentname.setText(team.getString("name"));
        Button update = layout.findViewById(R.id.edit_teamname_update);
        Button cancel = layout.findViewById(R.id.edit_teamname_cancel);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = newName.getText().toString();
                // Only an empty string is rejected; a name of spaces passes to the server.
                if (name.length() == 0) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText("Oops!").setContentText("Please enter a valid name").show();
                } else {
                    // The popup closes at once. EditTeamName reports the outcome in its own
                    // dialogs.
                    new EditTeamName(newName.getText().toString()).execute();
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            }
        });


        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(getContext()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Focus lets the EditText inside the popup take keyboard input.
        popupWindow.setFocusable(true);

        // Also covers closes that bypass the buttons, such as back, so the dim never stays behind.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(getContext()).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's queue so that the popup is anchored once that
        // view is ready to serve as parent.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {

                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

            }
        });
    }


    /**
     * Shows the current team name and a searchable spinner of candidate parents, with the first
     * one preselected. "Create" runs MoveTeam with the chosen id and closes the popup. Any
     * exception while building the popup shows a toast instead.
     */
    public void MoveTeamPopup(Context context, final List<SpinnerObject> teams) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.move_team_popup, null);
            final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            final ModifiedSearchableSpinner spn_users = layout.findViewById(R.id.change_team_spnteams);
            TextView team = layout.findViewById(R.id.change_team_team);
            OEDataRow sales_team = new SalesTeamDB(getContext()).select(team_id);
            team.setText("Current Team : " + sales_team.getString("name"));
            ArrayAdapter<SpinnerObject> useradapter = new ArrayAdapter<SpinnerObject>(getContext(), R.layout.spinner_item_newui, teams);
            spn_users.setAdapter(useradapter);
            spn_users.setSelection(0);

            Button create = layout.findViewById(R.id.change_team_create);

            create.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        // SpinnerObject ids are held as Object and cast to Integer here. Any
                        // exception, such as having no selection, only shows a toast and leaves
                        // the popup open.
                        int changed_team_id = (Integer) ((SpinnerObject) spn_users.getSelectedItem()).getId();

                        new MoveTeam(changed_team_id).execute();

                        new AppScope(getContext()).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();

                    } catch (Exception ex) {
                        Toast.makeText(getContext(), "Enter valid Name", Toast.LENGTH_LONG).show();
                    }

                }
            });

            Button cancel = layout.findViewById(R.id.change_team_cancel);

            cancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    new AppScope(getContext()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            popupWindow.setFocusable(true);

            // Dims the main frame behind the popup; the buttons and the dismiss listener reset the
            // alpha to 0.
            new AppScope(getContext()).main().mainframe.getForeground().setAlpha(220);
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {

                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                }
            });

        } catch (Exception ex) {
            Toast.makeText(getContext(), "Error Changing Team ,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The team_id parameter shadows the field and is used both for the label and for
     * ChangeTeamLead. The spinner lists the candidate leads gathered by the click handler, with
     * the first preselected.
     */
    public void ChangeTeamLeadPopup(Context context, final List<SpinnerObject> users, final int team_id) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.change_team_lead_popup, null);
            final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            final ModifiedSearchableSpinner spn_users = layout.findViewById(R.id.change_team_lead_team_spnusers);
            TextView team = layout.findViewById(R.id.change_team_lead_team);
            OEDataRow sales_team = new SalesTeamDB(mContext).select(team_id);
            team.setText("Team : " + sales_team.getString("name"));
            ArrayAdapter<SpinnerObject> useradapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, users);
            spn_users.setAdapter(useradapter);
            spn_users.setSelection(0);

            Button create = layout.findViewById(R.id.change_team_lead_create);

            create.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        // The selected user's id is cast from the SpinnerObject before
                        // ChangeTeamLead starts.
                        int user_id = (Integer) ((SpinnerObject) spn_users.getSelectedItem()).getId();

                        new ChangeTeamLead(user_id, team_id).execute();

                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();

                    } catch (Exception ex) {
                        Toast.makeText(mContext, "Enter valid Name", Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button cancel = layout.findViewById(R.id.change_team_lead_cancel);

            cancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            popupWindow.setFocusable(true);

            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {

                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                }
            });

        } catch (Exception ex) {
            Toast.makeText(mContext, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Title used by BaseFragment for this screen.
     */
    @Override
    protected String setFragmentTitle() {
        return "Team Management";
    }

    /**
     * SalesTeamDB is the database helper this fragment reports to BaseFragment.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SalesTeamDB(context);
    }

    /**
     * Contributes one drawer entry, keyed by TAG, that opens a fresh TeamManagement with no
     * arguments, so the default team is shown.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
        TeamManagement teamManagement = new TeamManagement();
        drawerItems.add(new DrawerItem(TeamManagement.TAG, "Team Management", 0, teamManagement));
        return drawerItems;
    }

    /**
     * Sync-finish broadcasts do not refresh this screen; views are refreshed only through
     * FetchSalesTeamData.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {

    }


    /**
     * Renames the displayed team by calling edit_team_name on the server with team_id and the new
     * name. On success it writes the name to the local row and the header.
     */
    public class EditTeamName extends AsyncTask<Void, Void, String> {

        String name;
        ProgressDialog pd;

        public EditTeamName(String n) {
            this.name = n;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog can be cancelled by the user, but onPostExecute still runs and
            // cancels it.
            pd = new ProgressDialog(getContext());
            pd.setTitle("Please Wait");
            pd.setMessage("Updating Team . . .");
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject param = new JSONObject();
                param.put("team_id", team_id);
                param.put("name", name);

                OdooSyncResponse response = new SalesTeamDB(mContext).callMethod("edit_team_name", param, new OdooSyncResponse());
                // The server reply is reduced to a single string. A missing response or result
                // gives "failed", a "success" key gives "success", an "error" key gives that
                // message, and anything else counts as "success". Exceptions return their message,
                // which may be null.
                if (response != null && response.get() != null && response.get().result != null) {

                    OdooResult odooResult = response.get().result;
                    if (odooResult != null && odooResult.has("success")) {
                        return "success";
                    } else if (odooResult.has("error")) {
                        return odooResult.getString("error");
                    } else {
                        return "success";
                    }
                } else {
                    return "failed";
                }
            } catch (Exception err) {
                err.printStackTrace();
                return err.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.cancel();
            // A null result fails this check and is shown as the text "null" in the error dialog.
            if ("success".equalsIgnoreCase(result)) {
                try {
                    // The success dialog appears before the local write. If that write throws, a
                    // toast follows, yet the header below still shows the new name.
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE).setTitleText("Team Name Changed !").setContentText("Successfully changed team name").show();
                    SalesTeamDB sales_team = new SalesTeamDB(mContext);
                    OEValues values = new OEValues();
                    values.put("name", name);
                    sales_team.update(values, team_id);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Failed to Update Sales Team", Toast.LENGTH_SHORT).show();
                }
                team_name.setText(name);
            } else {
                SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                alertDialog.setTitleText("Failed");
                alertDialog.setContentText("" + result);
                alertDialog.setConfirmText("Ok");
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Reactivates a user by calling activate_inactivate_user with active true. On success it
     * refreshes beat plan and territory data, marks the local user active, and opens that user's
     * ManageUserView. No progress dialog is shown.
     */
    public class ActivateUser extends AsyncTask<Void, Void, String> {
        int user_id;

        public ActivateUser(int user_id) {
            this.user_id = user_id;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject param = new JSONObject();
                param.put("user_id", user_id);
                param.put("active", true);


                OdooSyncResponse response = new ResUsersDB(getContext()).callMethod("activate_inactivate_user", param, new OdooSyncResponse());
                if (response != null && response.get() != null && response.get().result != null) {

                    OdooResult odooResult = response.get().result;
                    if (odooResult != null && odooResult.has("success")) {
                        try {
                            // Failures in these follow-up syncs are only printed; the result is
                            // still "success".
                            BeatPlanService.performSyncData(getActivity());
                            TerritoryService.performSync(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return "success";
                    } else if (odooResult.has("error")) {
                        return odooResult.getString("error");
                    } else {
                        return "success";
                    }
                } else {
                    return "failed";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "failed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if ("success".equalsIgnoreCase(result)) {
                try {
                    ResUsersDB users = new ResUsersDB(getContext());
                    OEValues values = new OEValues();
                    values.put("active", true);
                    // The local row is updated with SYNC_STATUS.SYNCED, since the server has
                    // already accepted the change.
                    users.update(values, user_id, OEDatabase.SYNC_STATUS.SYNCED);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Failed to Update User", Toast.LENGTH_SHORT).show();
                }
                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE).setTitleText("Activated").setContentText("This user's account has been activated").show();
                Bundle bundle = new Bundle();
                bundle.putInt("member_id", user_id);
                new AppScope(mContext).main().startChildFragment(new ManageUserView(), bundle, true);
            } else {
                SweetAlertDialog alertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                alertDialog.setTitleText("Failed");
                alertDialog.setContentText("" + result);
                alertDialog.setConfirmText("Ok");
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Moves the displayed team under a new parent. The constructor's team_id parameter is the new
     * parent and is stored in changed_team_id, while doInBackground sends the outer fragment's
     * team_id as the team being moved.
     */
    public class MoveTeam extends AsyncTask<Void, Void, String> {
        ProgressDialog pd;
        int changed_team_id;

        public MoveTeam(int team_id) {
            this.changed_team_id = team_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getContext());
            pd.setTitle("Please Wait");
            pd.setMessage("Moving Team . . .");
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject param = new JSONObject();
                param.put("team_id", team_id);
                param.put("changed_team_id", changed_team_id);

                // Calls move_team and maps the reply the same way EditTeamName does.
                OdooSyncResponse response = new SalesTeamDB(mContext).callMethod("move_team", param, new OdooSyncResponse());
                if (response != null && response.get() != null && response.get().result != null) {

                    OdooResult odooResult = response.get().result;
                    if (odooResult != null && odooResult.has("success")) {
                        return "success";
                    } else if (odooResult.has("error")) {
                        return odooResult.getString("error");
                    } else {
                        return "success";
                    }
                } else {
                    return "failed";
                }
            } catch (Exception err) {
                err.printStackTrace();
                return err.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.cancel();
            if ("success".equalsIgnoreCase(result)) {

                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE).setTitleText("Team Changed !").setContentText("Successfully changed team").show();
                // After success, a member resync of the moved team is started and then back
                // navigation is triggered, so the resync's progress dialog and refresh may run
                // after this screen is left.
                new FetchSalesTeamData(team_id).execute();
                scope.main().onBackPressed();

            } else {
                SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                alertDialog.setTitleText("Failed");
                alertDialog.setContentText("" + result);
                alertDialog.setConfirmText("Ok");
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Asks the server to make user_id the lead of team_id. Its own team_id field shadows the
     * fragment's, and on success FetchSalesTeamData refreshes that team without a success dialog.
     */
    public class ChangeTeamLead extends AsyncTask<Void, Void, String> {
        int user_id;
        int team_id;

        public ChangeTeamLead(int user_id, int team_id) {
            this.user_id = user_id;
            this.team_id = team_id;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject param = new JSONObject();
                param.put("user_id", user_id);
                param.put("team_id", team_id);

                OdooSyncResponse response = new SalesTeamDB(mContext).callMethod("change_team_lead", param, new OdooSyncResponse());
                if (response != null && response.get() != null && response.get().result != null) {

                    OdooResult odooResult = response.get().result;
                    if (odooResult != null && odooResult.has("success")) {

                        return "success";
                    } else if (odooResult.has("error")) {
                        return odooResult.getString("error");
                    } else {
                        return "success";
                    }
                } else {
                    return "failed";
                }
            } catch (Exception err) {
                err.printStackTrace();
                return err.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("success".equalsIgnoreCase(result)) {
                new FetchSalesTeamData(team_id).execute();
            } else {
                SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                alertDialog.setTitleText("Failed");
                alertDialog.setContentText("" + result);
                alertDialog.setConfirmText("Ok");
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Re-downloads a team's members through SalesTeamDB.SyncSalesTeamMembers(team_id, false), then
     * redraws with setupView("update"). That reuses userListAdapter, so it relies on an earlier
     * "create" setup.
     */
    class FetchSalesTeamData extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        int team_id;

        public FetchSalesTeamData(int id) {
            this.team_id = id;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown before super.onPreExecute and dismissed in
            // onPostExecute on either outcome.
            pd = new ProgressDialog(mContext);
            pd.setTitle("Sale Team");
            pd.setMessage("Fetching . . .");
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception from the sync becomes the result string and is shown in the
                // failure dialog.
                new SalesTeamDB(mContext).SyncSalesTeamMembers(team_id, false);
                return "success";
            } catch (Exception ex) {
                ex.printStackTrace();
                return ex.getMessage();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            if ("success".equalsIgnoreCase(result)) {
                try {
                    // setupView re-reads teamrow, children, counts and members from the local
                    // database, so the views show the synced data.
                    setupView("update");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE);
                alertDialog.setTitleText("Failed");
                alertDialog.setContentText("" + result);
                alertDialog.setConfirmText("Ok");
                alertDialog.setCancelable(false);
                alertDialog.show();
            }

        }
    }
}
