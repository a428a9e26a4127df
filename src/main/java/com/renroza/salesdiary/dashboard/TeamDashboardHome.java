/*
 * Lists sales teams in a fragment that has an unfolding details panel and a menu of team actions.
 * onCreateView sets up back handling and the fold animation, then loads teams through
 * GetAllMySalesTeams and hands that list, the unfoldable view and the details layout to a
 * TeamDashboardHomeAdapter. The adapter tracks the selected team, and each menu button passes that
 * team's id as "team_id" to a child fragment. After a sync, raiseSyncFinish reloads the teams and
 * refreshes the adapter. The static selected_date is set to today in onCreate and is read by the
 * Sync button.
 */
package com.renroza.salesdiary.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.mapping.TeamMapView;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.widgets.UnfoldableViewWidget.UnfoldableView;
import com.renroza.salesdiary.widgets.UnfoldableViewWidget.shading.GlanceFoldShading;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class TeamDashboardHome extends BaseFragment {

    public static final String TAG = "TeamDashboardHome";
    private UnfoldableView mUnfoldableView;
    private TeamDashboardHomeAdapter salesteamadapter;
    /**
     * Static, so every instance shares it; onCreate resets it to today's date in androidDayFormat,
     * and Sync converts it back with OEDate.convertToDate.
     */
    public static String selected_date = "";
    ListView listview;
    private View mDetailsLayout;
    private View mListTouchInterceptor;
    /**
     * Set false when the details panel starts unfolding and true again once it has folded back.
     */
    private boolean allowRefresh = true;
    /**
     * Stays at its previous value, null on first load, if the team query throws, because
     * GetAllMySalesTeams only prints the exception.
     */
    private List<OEDataRow> teams;
    EditText et_name;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selected_date = OEDate.FormatDate(new Date(),OEDate.androidDayFormat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scope = new AppScope(getActivity());
        // If the panel is open or opening, back folds it and restores the title; otherwise the
        // handler is detached and the home fragment is shown.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mUnfoldableView != null && (mUnfoldableView.isUnfolded() || mUnfoldableView.isUnfolding())
                ) {
                    mUnfoldableView.foldBack();
                    scope.main().setTitle(setFragmentTitle());
                } else {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().startHomeFragment();
                }
            }
        }, requireActivity());
        scope.main().setTitle(setFragmentTitle());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.team_dashboard_main_layout, null);
        mListTouchInterceptor = view.findViewById(R.id.touch_interceptor_view);
        // The interceptor is made unclickable and removed from layout, so list touches reach the
        // rows.
        mListTouchInterceptor.setClickable(false); // Disables the touch interceptor.
        mListTouchInterceptor.setVisibility(View.GONE);
        mDetailsLayout = view.findViewById(R.id.details_layout);
        // INVISIBLE still keeps the panel in the layout; it becomes visible only once unfolding
        // starts.
        mDetailsLayout.setVisibility(View.INVISIBLE);
        mUnfoldableView = (UnfoldableView) view.findViewById(R.id.unfoldable_view);
        Bitmap glance = BitmapFactory.decodeResource(getResources(), R.drawable.unfold_glance);
        mUnfoldableView.setFoldShading(new GlanceFoldShading(glance));
        // With gestures off, the panel folds only when code calls it, such as foldBack on a back
        // press.
        mUnfoldableView.setGesturesEnabled(false);
        mUnfoldableView.setOnFoldingListener(new UnfoldableView.SimpleFoldingListener() {
            @Override
            public void onUnfolding(UnfoldableView unfoldableView) {
                allowRefresh = false;
                mDetailsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onUnfolded(UnfoldableView unfoldableView) {
            }

            @Override
            public void onFoldingBack(UnfoldableView unfoldableView) {

            }

            @Override
            public void onFoldedBack(UnfoldableView unfoldableView) {
                // Clearing the selection makes the menu buttons open their child fragments with a
                // null bundle until another team is picked.
                salesteamadapter.SetSelectedTeam(null);
                allowRefresh = true;
                mDetailsLayout.setVisibility(View.INVISIBLE);

            }
        });


        listview = (ListView) view.findViewById(R.id.list_view);
        // If loading fails, teams may still be null when it is passed to the adapter below.
        try {
            GetAllMySalesTeams();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        salesteamadapter = new TeamDashboardHomeAdapter(getActivity(), teams, mUnfoldableView, mDetailsLayout);
        listview.setAdapter(salesteamadapter);
        // Quick search is disabled and floating actions are cleared, so none carry over from the
        // previous screen.
        scope.main().AllowQuickSearch(false, null);
        scope.main().clearallfloatingaction();
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();

        return view;
    }

    private void SetAdditionalMenuButton() {
        initMenuFragment();
        // Runs the team schedule sync for selected_date in the background; the second callable
        // then broadcasts SYNC_FINISH with a status message.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                OEUser user = OEUser.current(getActivity());
                try {
                    PerformAsyncTask(getActivity(), "Syncing Team Schedule. . .",
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    return BeatScheduleDB.SalesTeamSchedulePerformSync(getActivity(),OEDate.convertToDate(selected_date));
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() {
                                    Intent it = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    // setPackage limits the broadcast to receivers inside this
                                    // app's package.
                                    it.setPackage(getActivity().getPackageName());
                                    it.putExtra("status","Team Schedule Sync Complete . . .");
                                    getActivity().sendBroadcast(it);
                                    return null;
                                }
                            });
                    closeMenuFragment();
                } catch (Exception e) {
                    // The user is read before the try block, so the error log can name the account
                    // whose sync failed.
                    MainActivity.aLog.error("Myprofile Sync error :" + user.getUsername(), e);
                }
            }
        });
        AddMenuButton("View Team Schedules", R.drawable.ic_note_add_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // With a team selected, MonthlyPlan gets a bundle holding its "id" as
                    // "team_id"; with none, it gets null.
                    if (salesteamadapter.getSelectedTeam() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("team_id", salesteamadapter.getSelectedTeam().getInt("id"));
                        scope.main().startChildFragment(new MonthlyPlan(), bundle, true);
                    } else {

                        scope.main().startChildFragment(new MonthlyPlan(), null, true);
                    }
                    closeMenuFragment();
                } catch (Exception exp) {
                    MainActivity.aLog.error("Error Could Not Switch Account", exp);
                }
            }
        });
        AddMenuButton("View Team Performance", R.drawable.ic_team_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Uses the same team_id rule as the schedules button, but opens
                    // SalespersonDashboard.
                    if (salesteamadapter.getSelectedTeam() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("team_id", salesteamadapter.getSelectedTeam().getInt("id"));
                        scope.main().startChildFragment(new SalespersonDashboard(), bundle, true);
                    } else {

                        scope.main().startChildFragment(new SalespersonDashboard(), null, true);
                    }
                    closeMenuFragment();
                } catch (Exception exp) {
                    MainActivity.aLog.error("Error Could Not Switch Account", exp);
                }
            }
        });

        AddMenuButton("Team Map View", R.drawable.ic_team_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Uses the same team_id rule, but opens TeamMapView.
                    if (salesteamadapter.getSelectedTeam() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("team_id", salesteamadapter.getSelectedTeam().getInt("id"));
                        scope.main().startChildFragment(new TeamMapView(), bundle, true);
                    } else {

                        scope.main().startChildFragment(new TeamMapView(), null, true);
                    }
                    closeMenuFragment();
                } catch (Exception exp) {
                    MainActivity.aLog.error("Error Could Not Switch Account", exp);
                }
            }
        });

    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        // Keeps the list instance given to the adapter, because GetAllMySalesTeams assigns a new
        // list to teams.
        List<OEDataRow> shown = teams;

        try {
            GetAllMySalesTeams();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When a new list arrives, the old instance is refilled and kept as teams, so the list the
        // adapter was built with is the one that changes. If no list was shown before, a new
        // adapter is created instead. If the reload failed or returned the same instance, only the
        // notify below runs.
        if (shown != null && teams != null && shown != teams) {
            shown.clear();
            shown.addAll(teams);
            teams = shown;
        } else if (shown == null) {
            salesteamadapter = new TeamDashboardHomeAdapter(getActivity(), teams, mUnfoldableView, mDetailsLayout);
            listview.setAdapter(salesteamadapter);
        }
        // This runs in every branch, so the list view redraws even when reloading failed and the
        // old rows are kept.
        salesteamadapter.notifyDataSetChanged();
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returning null gives this fragment no drawer entries.
        return null;
    }


    @Override
    public String setFragmentTitle() {
        return "Sales Team";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // GetAllMySalesTeams casts the result of db(...) to SalesTeamDB, which matches the type
        // created here.
        return new SalesTeamDB(context);

    }


    public void GetAllMySalesTeams() {
        try {
            // When the role_it_admin module is installed, every team row is loaded; otherwise only
            // the current user's teams via getMyTeams. If the query fails, teams is left
            // unchanged.
            if (ModulesConfig.IsInstalled("role_it_admin", getActivity())) {
                teams = db(getActivity()).select();
            } else {
                teams = ((SalesTeamDB) db(getActivity())).getMyTeams();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void requestSync() {

    }

}
