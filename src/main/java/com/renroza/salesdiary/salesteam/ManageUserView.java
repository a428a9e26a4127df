/*
 * Shows one sales-team member in a three-tab screen (details, territories, beats) and offers the
 * actions an administrator can take on that member. onCreateView reads member_id from the fragment
 * arguments, loads the member row and related role and team rows from local tables, fills the
 * header views, and builds the territory and beat list adapters. It then shows or hides each
 * action card and menu button depending on installed role or feature modules and on whether the
 * member leads a team. The actions open popups or dialogs, and those lead to server calls through
 * ResUsersDB or SalesTeamDB callMethod, run either in the inner AsyncTask classes or through
 * PerformAsyncTask. Fields set in onCreateView (member_id, team_id, oe_member, memberName,
 * mobileNum and the adapters) are read later by listeners and tasks, so those paths depend on
 * onCreateView having run first.
 */
package com.renroza.salesdiary.salesteam;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanDetails;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.TerritoryService;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.teammanagement.TeamMemberCreateFragment;
import com.renroza.salesdiary.util.Base64Helper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for managing a single member; drawerMenus registers it under "Sales Team Member", and
 * databaseHelper ties it to the ResUsersDB table.
 */
public class ManageUserView extends BaseFragment {


    /**
     * Content view of the tab that was showing before the latest change; onTabChanged animates it
     * out, then replaces it with currentView.
     */
    private View previousView;
    private View currentView;


    /**
     * Action cards on the details tab; add_territory is always hidden in onCreateView, while
     * disable_user and change_team depend on modules and the member's team-lead status.
     */
    CardView add_beat, add_territory, change_team, disable_user;
    /**
     * Length in milliseconds of every tab slide, applied by setProperties.
     */
    private static final int ANIMATION_TIME = 240;
    CircularImageView userImage, call;
    TextView userName, mobile, email, role, team;
    List<OEDataRow> oeTrUsers, oeTeams;
    ListView lv_user_beats, lv_user_territories, lv_user_teams;
    ListView lv_tr_users, lv_tr_distributors, lv_tr_productcategs, lv_tr_areas, lv_tr_beats, lv_tr_products;
    UserTerritoryListAdapter userTerritoryListAdapter;
    UsersBeatsListAdapter usersBeatsListAdapter;
    Button btnNext;
    TabHost tabHost;
    /**
     * mobileNum stays null when the member row has no mobilenumber field; the call button's
     * listener treats null and the strings "null", "" and "false" alike as no number.
     */
    String mobileNum, memberName;
    /**
     * Member id from the "member_id" argument; it stays 0 when that argument is absent or 0, and
     * it is the user id sent in every server call and local query here.
     */
    int member_id;
    /**
     * The member's sale_team_id: it is left out of the change-team choices, shown as "Current
     * Team" in ChangeTeamPopup, and resynced by ChangeTeam after a move.
     */
    int team_id;
    OEDataRow oe_member;
    List<OEDataRow> oeProductCategs, oeTrBeats, oeTrDistributors, oeTrAreas, oeTrProducts;
    Bundle bundle;
    public static final String TAG = "ManageUserView";
    public static final BaseLogger aLog = BaseLogger.getLogger(ManageUserView.class);
    /**
     * Static, so the count is shared by every instance; drawerMenus passes it to the drawer item.
     */
    public static int UpdatedRecords = 0;
    public static int selecteditem = 0;
    /**
     * Written by the server step of addUserTerritory with the raw result of the "addterritory"
     * call.
     */
    OdooResult result = null;
    /**
     * Index of the tab last shown; onTabChanged compares the new index with it to pick the slide
     * direction.
     */
    int selectedtab = 0;
    private boolean listselected = false;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // scope must exist before onCreateView, which calls scope.main() on its first line.
        scope = new AppScope(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        scope.main().setTitle(setFragmentTitle());

        // The arguments are used below without a null check, so this fragment expects arguments to
        // be set, even if member_id is 0.
        this.bundle = getArguments();

        View root = layoutInflater.inflate(R.layout.manage_user_view, viewGroup, false);

        userName = (TextView) root.findViewById(R.id.user_name_txt);
        mobile = (TextView) root.findViewById(R.id.mobile_txt);
        email = (TextView) root.findViewById(R.id.manage_user_view_email);
        role = (TextView) root.findViewById(R.id.manage_user_view_role);
        team = (TextView) root.findViewById(R.id.manage_user_view_team);
        call = (CircularImageView) root.findViewById(R.id.call);
        userImage = (CircularImageView) root.findViewById(R.id.user_image);

        add_territory = (CardView) root.findViewById(R.id.manage_user_add_territory);
        add_beat = (CardView) root.findViewById(R.id.manage_user_add_beat);
        change_team = (CardView) root.findViewById(R.id.manage_user_view_change_team);
        disable_user = (CardView) root.findViewById(R.id.manage_user_disable_user);


        tabHost = (TabHost) root.findViewById(R.id.manage_user_view_tabHost);
        // A TabHost found with findViewById needs setup() before tabs can be added.
        tabHost.setup();
        // The three tabs are added only while the widget holds at most one tab. Their order fixes
        // the indices used elsewhere: 0 Details, 1 Territories, 2 Beats, and onTabChanged
        // refreshes beats on index 2.
        if (tabHost.getTabWidget().getTabCount() <= 1) {
            TabHost.TabSpec spec = tabHost.newTabSpec("Details");

            spec.setContent(R.id.tab_user_details);
            spec.setIndicator("Details");
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("Territories");

            spec.setContent(R.id.tab_user_territories);
            spec.setIndicator("Territories");
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("Beats");

            spec.setContent(R.id.tab_user_beats);
            spec.setIndicator("Beats");
            tabHost.addTab(spec);
        }

        // customising tab colors
        selectedtab = tabHost.getCurrentTab();
        // Tints only the current tab's background white with MULTIPLY; the other backgrounds keep
        // their default until updatetabs first runs.
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        TabWidget widget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        // Styles each tab title: index 0 is treated as the selected one (bold white), the rest
        // plain in the lighter color, which matches the view only while tab 0 is current at
        // creation.
        for (int i = 0; i < widget.getChildCount(); i++) {
            View v = widget.getChildTabViewAt(i);
            TextView tv = (TextView) v.findViewById(android.R.id.title);

            if (i == 0) // Selected tab
            {
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setTextColor(Color.parseColor("#BFD1DF"));
                tv.setTypeface(null, Typeface.NORMAL);
            }
            tv.setSingleLine(true);
            tv.setAllCaps(true);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.setHorizontallyScrolling(true);
        }


        // get data from bundle
        if (this.bundle.containsKey("member_id")) {
            // With member_id missing or 0 no member row is read, the header views keep their
            // layout text, and the list queries below still run with 0.
            if (this.bundle.getInt("member_id") != 0) {
                this.member_id = this.bundle.getInt("member_id");

                try {
                    // Loads the member row by id. Any exception in this block is logged and stops
                    // the remaining fields from being filled, so a failed role lookup, for
                    // example, also leaves the team label and team_id unset.
                    oe_member = db(getActivity()).select(this.member_id);
                    if (oe_member.hasField("user_name")) {
                        this.memberName = oe_member.getString("user_name");

                        userName.setText(this.memberName);
                    }

                    // Without a mobilenumber field the number text is blanked and the call button
                    // is hidden.
                    if (oe_member.hasField("mobilenumber")) {
                        mobileNum = oe_member.getString("mobilenumber");
                        mobile.setText(mobileNum);
                    } else {
                        mobile.setText("");
                        call.setVisibility(View.GONE);
                    }

                    if (oe_member.hasField("user_datas")) {
                        // user_datas holds the photo as Base64 text, turned into a bitmap by
                        // Base64Helper.
                        userImage.setImageBitmap(Base64Helper.getBitmapImage(getActivity(), oe_member.getString("user_datas")));
                    }

                    if (oe_member.hasField("user_email")) {
                        email.setText(oe_member.getString("user_email"));
                    }

                    if (oe_member.hasField("role_id")) {

                        ResRoleDB resRoleDB = new ResRoleDB(getContext());
                        // role_id is a many-to-one value; its id is looked up in the local role
                        // table, and a missing row leaves the role label unchanged.
                        OEDataRow role_row = resRoleDB.select(oe_member.getM2ORecord("role_id").getID());
                        if (role_row != null) {
                            role.setText(role_row.getString("name"));
                        }
                    }

                    if (oe_member.hasField("sale_team_id")) {
                        SalesTeamDB salesTeamDB = new SalesTeamDB(getContext());
                        // team_id is kept in the field because the change-team flow and ChangeTeam
                        // read it later.
                        this.team_id = oe_member.getInt("sale_team_id");
                        OEDataRow sale_team_row = salesTeamDB.select(this.team_id);
                        if (sale_team_row != null) {
                            team.setText(sale_team_row.getString("name"));
                        }
                    }
                } catch (Exception ex) {
                    aLog.error(ex);
                }

            }
        }
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; a
        // failure to start it shows a short toast.
        call.setOnClickListener(new SingleClickListener() {

            @Override
            public void onClicked(View v) {

                try {
                    if (mobileNum != null && !mobileNum.equals("null") && !mobileNum.equals("") && !mobileNum.equals("false")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobileNum));
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "Mobile Number Not Available", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Failed to make call", Toast.LENGTH_SHORT).show();

                }


            }
        });


        try {
            oeTeams = new ArrayList<>();
            lv_user_teams = (ListView) root.findViewById(R.id.lv_user_teams);
            lv_user_territories = (ListView) root.findViewById(R.id.lv_user_territories);
            ResTerritoryDB territoryDB = new ResTerritoryDB(getActivity());
            ResUsersDB resUsersDB = new ResUsersDB(getActivity());
            // The member's territory ids come back as a comma-separated string and are spliced
            // into an "id in (...)" filter, for example "1,4" gives "id in (1,4)".
            List<OEDataRow> oe_territories = territoryDB.selectRaw("id in (" + resUsersDB.GetComaSeperatedTerritoryIds(this.member_id) + ")");


            // When the query returns null, no territory adapter is built and
            // userTerritoryListAdapter stays null.
            if (oe_territories != null) {
                userTerritoryListAdapter = new UserTerritoryListAdapter(getActivity(), oe_territories, this.member_id);
                lv_user_territories.setAdapter(userTerritoryListAdapter);
            }

            //beats
            lv_user_beats = (ListView) root.findViewById(R.id.lv_user_beats);
            BeatPlanDB beatDB = new BeatPlanDB(getActivity());
            ResTerritoryDB resTerritoryDB = new ResTerritoryDB(getActivity());
            // Active beats are filtered by the ids from getMyTerritoryIDs. The list's toString
            // gives text such as "[3, 7]", and stripping the brackets leaves "3, 7" for the IN
            // clause. The adapter still receives member_id.
            oeTrBeats = beatDB.selectRaw("beat_plan_active = 'true' AND territory_id in (" + resTerritoryDB.getMyTerritoryIDs().toString().replace("[", "").replace("]", "") + ")");
            if (oeTrBeats != null) {
                usersBeatsListAdapter = new UsersBeatsListAdapter(getActivity(), oeTrBeats, this.member_id);
                lv_user_beats.setAdapter(usersBeatsListAdapter);
            }

        } catch (Exception exja) {
            exja.printStackTrace();
        }

        // hide add territory option
        add_territory.setVisibility(View.GONE);


        // With feature_create_beatplan installed this opens BeatPlanDetails for a new beat plan
        // (territory_id and beat_id 0) for this member; otherwise an alert explains the missing
        // feature.
        add_beat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ModulesConfig.IsInstalled("feature_create_beatplan", getActivity())) {


                    Bundle data = new Bundle();
                    data.putInt("territory_id", 0);
                    data.putInt("user_id", member_id);
                    data.putInt("beat_id", 0);
                    BeatPlanDetails w1 = new BeatPlanDetails();
                    scope.main().startDetailFragment(w1, data);
                } else {
                    ShowAlertDialog(getActivity(), "Oops!", "You do not have the create beat plan feature!");
                }
            }
        });

        try {
            // The disable card appears only when role_it_admin or feature_manage_user is installed
            // and the member is not a team lead; every other case hides it.
            if ((ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_manage_user", getActivity()))) {
                if (!new SalesTeamDB(getActivity()).CheckisTeamLead(member_id)) {
                    disable_user.setVisibility(View.VISIBLE);
                    disable_user.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("Disable User ?")
                                        .setContentText("Are you sure you want to inactivate this user ?")
                                        .setConfirmText("Yes")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                                // The dialog is dismissed before DisableUser starts,
                                                // so the server call runs after the confirmation
                                                // closes.
                                                new DisableUser(member_id).execute();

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
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    disable_user.setVisibility(View.GONE);
                }
            } else {
                disable_user.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same gate as the disable card, but with feature_manage_team as the alternative
            // module.
            if ((ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_manage_team", getActivity()))) {
                if (!new SalesTeamDB(getActivity()).CheckisTeamLead(member_id)) {
                    change_team.setVisibility(View.VISIBLE);
                    change_team.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                SalesTeamDB salesTeamDB = new SalesTeamDB(getActivity());
                                // All local teams except the member's current one become spinner
                                // choices. For example, teams 3, 5 and 8 with team_id 5 give
                                // choices 3 and 8.
                                List<OEDataRow> oeTeams = salesTeamDB.select();
                                List<SpinnerObject> teams_id = new ArrayList<>();
                                for (OEDataRow team : oeTeams) {
                                    if (team.getInt("id") != team_id) {
                                        teams_id.add(new SpinnerObject(team.getInt("id"), team.getString("name")));
                                    }
                                }
                                ChangeTeamPopup(getContext(), teams_id);
                            } catch (Exception e) {
                                aLog.error(e);
                            }
                        }
                    });
                } else {
                    change_team.setVisibility(View.GONE);
                }
            } else {
                change_team.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Seeds previousView with the first tab's content so the first tab change has a view to
        // slide out.
        previousView = tabHost.getCurrentView();

        // for custom colors and animation
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                try {
                    /*
                     * Here we are forming two view. Switching between each
                     * other when user changes the tab.
                     */
                    currentView = tabHost.getCurrentView();

                    // A higher index slides the old view out to the left and the new one in from
                    // the right (0 to 2); a lower index does the reverse (2 to 0 slides right).
                    if (tabHost.getCurrentTab() > selectedtab) {
                        previousView.setAnimation(outToLeftAnimation());
                        currentView.setAnimation(inFromRightAnimation());
                    } else {
                        previousView.setAnimation(outToRightAnimation());
                        currentView.setAnimation(inFromLeftAnimation());
                    }
                    // previousView and selectedtab are updated before updatetabs, which needs the
                    // new current index.
                    previousView = currentView;
                    selectedtab = tabHost.getCurrentTab();

                    // The beats list is reloaded each time the Beats tab (index 2) is shown, if
                    // its adapter was built.
                    if (tabHost.getCurrentTab() == 2 && usersBeatsListAdapter != null) {
                        usersBeatsListAdapter.setData();
                    }
                    updatetabs(selectedtab);

                } catch (Exception ex) {
                    aLog.error(ex);
                }
            }
        });


        // add custom menu buttons to fragment
        SetAdditionalMenuButton();
        // Options-menu callbacks are enabled after the custom menu buttons have been added.
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * For the selected index, the background comes from getCurrentTab() and the title from the
     * loop index. Callers must therefore pass the current tab index, as
     * onTabChanged does with selectedtab.
     */
    private void updatetabs(int txt) {
        // Each tab gets either the selected styling or the unselected styling, so a previously
        // selected tab is reset here.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            if (i == txt) {
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getBackground()
                        .setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                TextView v = (TextView) tabHost.getTabWidget().getChildAt(i)
                        .findViewById(android.R.id.title);
                v.setTextColor(Color.parseColor("#FFFFFF"));
                v.setTypeface(null, Typeface.BOLD);
                v.setSingleLine(true);
                v.setAllCaps(true);
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.setHorizontallyScrolling(true);


            } else {
                // Not selected: dark blue
                tabHost.getTabWidget().getChildAt(i).getBackground()
                        .setColorFilter(Color.parseColor("#1B3C4E"), PorterDuff.Mode.MULTIPLY);

                TextView v = (TextView) tabHost.getTabWidget().getChildAt(i)
                        .findViewById(android.R.id.title);
                v.setTextColor(Color.parseColor("#BFD1DF"));
                v.setTypeface(null, Typeface.NORMAL);
                v.setSingleLine(true);
                v.setAllCaps(true);
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.setHorizontallyScrolling(true);
            }
        }
    }

    /**
     * Starts one parent width to the right (+1.0) and ends in place; both vertical values are 0,
     * so the slide is horizontal only.
     */
    private Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

        return setProperties(inFromRight);

    }

    /**
     * Moves from in place to one parent width to the right.
     */
    private Animation outToRightAnimation() {

        Animation outToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        return setProperties(outToRight);

    }

    /**
     * Starts one parent width to the left (-1.0) and ends in place.
     */
    private Animation inFromLeftAnimation() {

        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        return setProperties(inFromLeft);

    }

    /**
     * Moves from in place to one parent width to the left.
     */
    private Animation outToLeftAnimation() {
        Animation outToLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

        return setProperties(outToLeft);

    }

    /**
     * Applies the 240 ms duration and an accelerating curve to the same instance and returns it,
     * so each builder can return the call directly.
     */
    private Animation setProperties(Animation animation) {
        animation.setDuration(ANIMATION_TIME);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }


    /**
     * To switch between tabs when user click on next or previous button
     */
    public void switchTabs(boolean isPrevious) {
        if (isPrevious) {
            // Wraps around: previous from tab 0 goes to the last tab (2 with three tabs), and next
            // from the last tab goes to 0. Each setCurrentTab call fires onTabChanged, which runs
            // the slide.
            if (tabHost.getCurrentTab() == 0) {
                tabHost.setCurrentTab(tabHost.getTabWidget().getTabCount() - 1);
            } else {
                tabHost.setCurrentTab(tabHost.getCurrentTab() - 1);
            }
        } else {
            if (tabHost.getCurrentTab() == tabHost.getTabWidget().getTabCount() - 1) {
                tabHost.setCurrentTab(0);
            } else {
                tabHost.setCurrentTab(tabHost.getCurrentTab() + 1);
            }
        }
    }

    /**
     * Override of the base fragment's sync-finish hook. It refreshes the territory adapter,
     * requeries active beats for this member's territories and asks the beat adapter to reload. A
     * null adapter or failed query is caught and printed.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        try {
            userTerritoryListAdapter.refreshData();
            BeatPlanDB beatDB = new BeatPlanDB(getActivity());
            // This query uses the member's territory ids (GetComaSeperatedTerritoryIds with
            // member_id), while onCreateView uses getMyTerritoryIDs.
            oeTrBeats = beatDB.selectRaw("beat_plan_active = 'true' AND territory_id in (" + new ResUsersDB(getActivity()).GetComaSeperatedTerritoryIds(this.member_id) + ")");
            usersBeatsListAdapter.setData();
        } catch (Exception exja) {
            exja.printStackTrace();
        }
    }

    private void SetAdditionalMenuButton() {
        // initMenuFragment runs before any AddMenuButton call in this method.
        initMenuFragment();

        // Sync is always added; it runs updateUser and then closes the menu.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View button) {
                try {
                    updateUser();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Edit and Change Password are added only when role_it_admin or feature_manage_user is
        // installed.
        if ((ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_manage_user", getActivity()))) {
            AddMenuButton("Edit", R.drawable.ic_edit_white, new SingleClickListener() {
                @Override
                public void onClicked(View button) {
                    try {


                        Bundle data = new Bundle();
                        // Edit passes the loaded member row's id with type "edit" to
                        // TeamMemberCreateFragment. If the member row was never loaded, oe_member
                        // is null and the exception is only printed.
                        data.putInt("id", oe_member.getInt("id"));
                        data.putString("type", "edit");
                        AppScope scope = new AppScope(getContext());
                        TeamMemberCreateFragment teamMemberCreateFragment = new TeamMemberCreateFragment();

                        scope.main().startChildFragment(teamMemberCreateFragment, data, true);
                        closeMenuFragment();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            });
        }

        if ((ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_manage_user", getActivity()))) {
            AddMenuButton("Change Password", R.drawable.ic_edit_white, new SingleClickListener() {
                @Override
                public void onClicked(View button) {
                    try {
                        changePasswordPopup();
                        closeMenuFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });
        }
    }

    public void changePasswordPopup() {
        // Builds the password popup, dims the main frame, and shows the popup through a post on
        // the drawer layout.
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.change_password_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final EditText newPassword = (EditText) popupView.findViewById(R.id.change_password_newpassword);
        Button createButton = (Button) popupView.findViewById(R.id.change_password_update);
        Button cancelButton = (Button) popupView.findViewById(R.id.change_password_cancel);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only check is that the field is non-empty; any other text is sent to the
                // server by ChangePassword.
                if (newPassword.getText().toString().length() == 0) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops!")
                            .setContentText("Please enter a valid password")
                            .show();
                } else {
                    new ChangePassword(newPassword.getText().toString()).execute();
                }

                // The popup closes after either branch, and its dismiss listener clears the
                // dimming.
                popupWindow.dismiss();
            }
        });

        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                AppScope scope = new AppScope(getActivity());
                // Cancel clears the dimming itself as well as through the dismiss listener.
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // With the popup focusable and outside-touchable, a touch outside it or the back key
        // dismisses it, and the dismiss listener below clears the dimming on those paths too.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        final MainActivity mainActivity = new AppScope(getActivity()).main();
        // Foreground alpha 220 out of 255 darkens the screen behind the popup; every close path
        // sets it back to 0.
        mainActivity.mainframe.getForeground().setAlpha(220);
        // post queues the show on the UI thread's message queue, so it runs after the current work
        // on that thread.
        mainActivity.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(mainActivity.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Popup for granting the member one territory chosen from territory_ids, which the caller
     * supplies. It uses the same dimming and posted-show pattern as changePasswordPopup.
     */
    public void ShowAddTerritoryToUserPopup(List<SpinnerObject> territory_ids) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.add_user_to_territory_popup, null);
        final TextView txt_salesmen = (TextView) popupView.findViewById(R.id.txt_salesmen);
        final Spinner spn_territory = (Spinner) popupView.findViewById(R.id.spn_territory);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The member name is filled only for a positive member_id; the add button below requires
        // this label to be non-empty.
        if (member_id > 0) {

            txt_salesmen.setText(memberName);
        }

        ArrayAdapter<SpinnerObject> objectArrayAdapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, territory_ids);
        spn_territory.setAdapter(objectArrayAdapter);
        Button addteamcustomer = (Button) popupView.findViewById(R.id.btn_add_user_to_territory);
        addteamcustomer.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    if (!txt_salesmen.getText().toString().equalsIgnoreCase("")) {
                        // Confirming passes the selected spinner id to addUserTerritory and then
                        // closes the dialog.
                        ShowCancellableAlertDialog(getActivity(), "Add Territory Alert", "This will Add Territory Permission To SR,Please Ensure Good Internet Connection .Are You Sure, you want to proceed?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    SpinnerObject spnObj = (SpinnerObject) spn_territory.getSelectedItem();
                                    // getId returns an Object; the cast assumes the spinner
                                    // entries were built with Integer ids.
                                    int territory_id = (Integer) spnObj.getId();
                                    addUserTerritory(territory_id);

                                    dialog.dismiss();
                                } catch (Exception er) {
                                    aLog.error(er);
                                }
                            }
                        });
                    } else {
                        ShowAlertDialog(getActivity(), "Wrong Input",
                                "Please Provide Complete Data");
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                // The popup is dismissed as soon as the button is handled, before the confirmation
                // is answered; the confirmation still reads the spinner captured as a final local.
                popupWindow.dismiss();

            }
        });
        Button cancelteamcustomer = (Button) popupView.findViewById(R.id.btn_add_user_to_territory_cancel);
        cancelteamcustomer.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        final MainActivity mainActivity = new AppScope(getActivity()).main();
        mainActivity.mainframe.getForeground().setAlpha(220);
        mainActivity.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(mainActivity.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Sends user_id and territory_id to the server method "addterritory" and keeps the raw result
     * in the result field. Any failure is rethrown as LogHandledExecption with a support message.
     * The second callable sends a SYNC_FINISH broadcast with a status text and then runs
     * updateUser.
     */
    public void addUserTerritory(final int territory_id) {
        PerformAsyncTask(getActivity(),
                "Adding user territory,Please Wait...", new Callable<String>() {
                    public String call() throws Exception {
                        try {
                            JSONObject jObjParams = new JSONObject();
                            jObjParams.put("user_id", member_id);
                            jObjParams.put("territory_id", territory_id);

                            ResUsersDB usersDB = new ResUsersDB(getActivity());
                            OdooSyncResponse response = usersDB.callMethod("addterritory", jObjParams, new OdooSyncResponse());
                            result = response.get().result;
                            return null;

                        } catch (Exception ex) {
                            throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                        }
                    }
                }, new Callable<String>() {
                    public String call() {
                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                        intent.putExtra("status", "Territory added !!");
                        // The "status" extra carries the text "Territory added !!" with the
                        // broadcast.
                        getActivity().sendBroadcast(intent);
                        updateUser();

                        return null;
                    }
                });
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        List<DrawerItem> items = new ArrayList<>();
        ManageUserView target = new ManageUserView();
        items.add(new DrawerItem(TAG, "Sales Team Member", UpdatedRecords, target));
        return items;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ResUsersDB(context);
    }

    /**
     * Lists the territories linked to user_id through user_territory_rel in a spinner popup, with
     * the user's name in the label when user_id is positive.
     */
    public void ShowRemoveTerritoryFromUserPopup(int user_id) throws Exception {
        List<SpinnerObject> user_territory = new ArrayList<>();

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.remove_user_from_territory_popup, null);
        final TextView txt_salesmen = (TextView) popupView.findViewById(R.id.txt_salesmen);
        final Spinner spn_territory = (Spinner) popupView.findViewById(R.id.spn_territory);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (user_id > 0) {
            try {
                txt_salesmen.setText(new ResUsersDB(getActivity()).select(user_id).getString("user_name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // user_id is an int appended directly into the SQL, for example user_id 12 filters
        // "utr.user_id = 12".
        Cursor sales_res = new ResTerritoryDB(getActivity()).RawQuery("select rt.id, rt.name from res_territory rt where rt.id  in (select utr.territory_id from user_territory_rel utr where utr.user_id = " + user_id + " ) ");
        // moveToFirst returns false for an empty cursor, which leaves the spinner empty; the
        // cursor is closed after the loop in both cases.
        if (sales_res.moveToFirst()) {
            do {
                SpinnerObject obj = new SpinnerObject(
                        sales_res.getInt(0), sales_res.getString(1));
                user_territory.add(obj);
            } while (sales_res.moveToNext());
        }
        sales_res.close();
        ArrayAdapter<SpinnerObject> objectArrayAdapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, user_territory);
        spn_territory.setAdapter(objectArrayAdapter);
        Button addteamcustomer = (Button) popupView.findViewById(R.id.btn_remove_territory_from_user);
        addteamcustomer.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // With a non-empty name this shows a confirmation whose positive button only
                // dismisses that dialog; an empty name shows "Wrong Input".
                try {

                    if (!txt_salesmen.getText().toString().equalsIgnoreCase("")) {
                        ShowCancellableAlertDialog(getActivity(), "Add Territory Alert", "This will Add Territory Permission To SR,Please Ensure Good Internet Connection .Are You Sure, you want to proceed?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception er) {
                                    aLog.error(er);
                                }
                            }
                        });
                    } else {
                        ShowAlertDialog(getActivity(), "Wrong Input",
                                "Please Provide Complete Data");
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                // The dimming is cleared and the popup dismissed whatever the branch above did.
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();

            }
        });
        Button cancelteamcustomer = (Button) popupView.findViewById(R.id.btn_remove_territory_from_user_cancel);
        cancelteamcustomer.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        final MainActivity mainActivity = new AppScope(getActivity()).main();
        mainActivity.mainframe.getForeground().setAlpha(220);
        mainActivity.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(mainActivity.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * PerformAsyncTask receives a first callable that returns null at once and a second that sends
     * a SYNC_FINISH broadcast with no extras and refreshes the territory adapter. It is used by
     * the Sync menu button and after a territory is added.
     */
    public void updateUser() {
        PerformAsyncTask(getActivity(),
                "Updating user info,Please Wait...", new Callable<String>() {
                    public String call() throws Exception {
                        return null;
                    }
                }, new Callable<String>() {
                    public String call() throws Exception {
                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                        getActivity().sendBroadcast(intent);

                        userTerritoryListAdapter.refreshData();
                        return null;
                    }
                });

    }


    /**
     * Sends a new password for member_id to the server method "update_password" and reports the
     * outcome in a dialog.
     */
    public class ChangePassword extends AsyncTask<Void, Void, String> {

        String password = "";

        public ChangePassword(String password) {
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The returned status is "success", the server's error text, "failed" when there is no
            // response or result, or the exception message.
            String response = "";

            try {
                JSONObject args = new JSONObject();
                args.put("user_id", member_id);
                args.put("new_password", password);

                OdooSyncResponse responseObj = new ResUsersDB(getContext()).callMethod("update_password", args, new OdooSyncResponse());
                if (responseObj != null && responseObj.get() != null && responseObj.get().result != null) {
                    OdooResult result = responseObj.get().result;
                    if (result != null) {
                        // A result with "success", or with neither "success" nor "error", counts
                        // as success; only an "error" key turns into a failure message.
                        if (result.has("success")) {
                            response = "success";
                        } else if (result.has("error")) {
                            response = result.getString("error");
                        } else {
                            response = "success";
                        }
                    }
                } else {
                    response = "failed";
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = e.getMessage();
            }

            return response;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // onPostExecute runs on the UI thread. On success it shows a confirmation and leaves
            // this screen with onBackPressed; any other text is shown in a warning that must be
            // closed with Ok.
            if (s.equalsIgnoreCase("success")) {
                new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Updated")
                        .setContentText("Password has been updated!")
                        .show();

                scope.main().onBackPressed();

            } else {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitleText("Failed");
                sweetAlertDialog.setContentText("" + s);
                sweetAlertDialog.setConfirmText("Ok");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }
        }
    }

    /**
     * Moves user_id to changed_team_id through the server method "change_team" on SalesTeamDB and
     * reports the outcome.
     */
    public class ChangeTeam extends AsyncTask<Void, Void, String> {

        int user_id = 0;
        int changed_team_id = 0;

        public ChangeTeam(int user_id, int changed_team_id) {
            this.user_id = user_id;
            this.changed_team_id = changed_team_id;
        }

        @Override
        protected String doInBackground(Void... params) {
            String response;
            try {
                JSONObject args = new JSONObject();
                args.put("user_id", user_id);
                args.put("team_id", changed_team_id);
                // The inner catch turns any failure of the server call into "failed". The outer
                // catch only handles a JSONException from building args and returns its message.
                try {
                    SalesTeamDB salesTeamDB = new SalesTeamDB(getContext());
                    OdooSyncResponse responseObj = salesTeamDB.callMethod("change_team", args, new OdooSyncResponse());
                    if (responseObj != null && responseObj.get() != null && responseObj.get().result != null) {
                        OdooResult result = responseObj.get().result;
                        if (result != null) {
                            // The result is read the same way as in ChangePassword: "success" or
                            // no known key means success, "error" gives its text, and a missing
                            // result gives "No Response From Server !".
                            if (result.has("success")) {
                                response = "success";
                            } else if (result.has("error")) {
                                response = result.getString("error");
                            } else {
                                response = "success";
                            }
                        } else {
                            response = "No Response From Server !";
                        }

                    } else {
                        response = "No Response From Server !";
                    }
                } catch (Exception e) {
                    response = "failed";
                    e.printStackTrace();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                response = e.getMessage();
            }

            return response;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equalsIgnoreCase("success")) {
                // On success the member's former team (the team_id field) is resynced, and
                // onBackPressed runs only in the step after that sync. The success dialog below is
                // shown at once, without waiting for the sync.
                PerformAsyncTask(getActivity(),
                        "Syncing Team . . .", new Callable<String>() {
                            public String call() throws Exception {
                                new SalesTeamDB(getContext()).SyncSalesTeamMembers(team_id, false);
                                return null;
                            }
                        }, new Callable<String>() {
                            public String call() throws Exception {
                                scope.main().onBackPressed();
                                return null;
                            }
                        });

                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Team Changed !")
                        .setContentText("Successfully changed team")
                        .show();
            } else {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitleText("Failed");
                sweetAlertDialog.setContentText("" + result);
                sweetAlertDialog.setConfirmText("Ok");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }

        }
    }

    /**
     * Marks user_id inactive on the server through "activate_inactivate_user" with active false,
     * then mirrors the change locally.
     */
    public class DisableUser extends AsyncTask<Void, Void, String> {

        int user_id = 0;

        public DisableUser(int user_id) {
            this.user_id = user_id;
        }

        @Override
        protected String doInBackground(Void... params) {
            String response;
            try {
                JSONObject args = new JSONObject();
                args.put("user_id", user_id);
                args.put("active", false);
                OdooSyncResponse responseObj = new ResUsersDB(getContext()).callMethod("activate_inactivate_user",
                        args, new OdooSyncResponse());
                if (responseObj != null && responseObj.get() != null && responseObj.get().result != null) {
                    OdooResult result = responseObj.get().result;
                    if (result != null) {
                        // Only an explicit "success" key starts the beat plan and territory syncs
                        // before returning. A result with neither key also returns "success" but
                        // skips both syncs.
                        if (result.has("success")) {
                            BeatPlanService.performSyncData(getActivity());
                            TerritoryService.performSync(getActivity());
                            response = "success";
                        } else if (result.has("error")) {
                            response = result.getString("error");
                        } else {
                            response = "success";
                        }
                    } else {
                        // A null result gives "No Response From Server !", while a missing
                        // response object gives "failed".
                        response = "No Response From Server !";
                    }
                } else {
                    response = "failed";
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = e.getMessage();
            }
            return response;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success the local row is set to active false with SYNC_STATUS.SYNCED, and a
            // dialog notes the delay before it takes effect.
            if (result.equalsIgnoreCase("success")) {
                try {
                    ResUsersDB resUsersDB = new ResUsersDB(getContext());
                    OEValues values = new OEValues();
                    values.put("active", false);
                    resUsersDB.update(values, user_id, OEDatabase.SYNC_STATUS.SYNCED);

                    new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Inactivated")
                            .setContentText("This user's account has been inactivated. Please note that it may take upto 6 hours" +
                                    " for this action to be taken into effect")
                            .show();
                } catch (Exception ex) {
                    // If the local update throws, a warning shows the exception message instead of
                    // the success dialog.
                    ex.printStackTrace();
                    new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Failed")
                            .setContentText("Error : " + ex.getMessage()
                            )
                            .show();
                }

                // In the success branch onBackPressed runs whether or not the local update worked.
                scope.main().onBackPressed();
            } else {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitleText("Failed");
                sweetAlertDialog.setContentText("" + result);
                sweetAlertDialog.setConfirmText("Ok");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }

        }
    }


    /**
     * Popup for moving the member to another team. user_ids holds the team choices built by the
     * change_team listener. Any failure while building it, such as no local row for team_id, shows
     * an error toast instead of the popup.
     */
    public void ChangeTeamPopup(final Context context, List<SpinnerObject> user_ids) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.move_team_popup, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final Spinner spn_users = (Spinner) popupView.findViewById(R.id.change_team_spnteams);
            TextView team_name = (TextView) popupView.findViewById(R.id.change_team_team);

            // The label is read from the local team row for team_id; a missing row throws and is
            // caught by the outer handler.
            String name = "Current Team : " + new SalesTeamDB(getContext()).select(team_id).getString("name");
            team_name.setText(name);

            ArrayAdapter<SpinnerObject> objectArrayAdapter = new ArrayAdapter<SpinnerObject>(getContext(), R.layout.spinner_item_newui, user_ids);
            spn_users.setAdapter(objectArrayAdapter);
            // The first team choice is preselected.
            spn_users.setSelection(0);

            Button addteamcustomer = (Button) popupView.findViewById(R.id.change_team_create);
            addteamcustomer.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        SpinnerObject spnObj = (SpinnerObject) spn_users.getSelectedItem();
                        // Starts ChangeTeam for member_id with the chosen team id, then clears the
                        // dimming and closes the popup.
                        int changed_team_id = (Integer) spnObj.getId();
                        new ChangeTeam(member_id, changed_team_id).execute();
                        AppScope scope = new AppScope(getContext());
                        scope.main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Enter valid Name", Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button cancelteamcustomer = (Button) popupView.findViewById(R.id.change_team_cancel);
            cancelteamcustomer.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    AppScope scope = new AppScope(getContext());
                    scope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            // The dismiss listener clears the dimming on every close path, including the back key.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppScope scope = new AppScope(getContext());
                    scope.main().mainframe.getForeground().setAlpha(0);
                }
            });

            AppScope scope = new AppScope(getContext());
            // The main frame is dimmed before the show is posted; cancel, confirm and the dismiss
            // listener all set the alpha back to 0.
            scope.main().mainframe.getForeground().setAlpha(220);

            // The show is posted through the fragment's scope field, so it runs after the current
            // work on the UI thread.
            this.scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(ManageUserView.this.scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (Exception ex) {
            Toast.makeText(getContext(), "Error Changing Team ,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String setFragmentTitle() {
        return "Manage Member";
    }
}
