/*
 * Shows the signed-in user's own pending alerts and a summary card for pending alerts on the
 * retailers in their beat plans. Below that, it lists team members, each rendered by
 * AlertsTeamViewAdapter. onCreateView inflates the layout and calls loadData, which fills the
 * header through loadManagerData and then sets a new adapter built from the team-member rows.
 * loadData runs again after the Sync menu task and on raiseSyncFinish, so every refresh rebuilds
 * the header cards and replaces the adapter. Both fetch methods run raw SQL on the local alert
 * tables, keeping active alerts dated around today whose lines are still pending.
 */
package com.renroza.salesdiary.alerts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AlertsTeamPage extends BaseFragment {
    ListView alertsTeamListView;
    AlertsTeamViewAdapter alertsTeamViewAdapter;

    /**
     * Root view kept so loadManagerData can look up header views later; loadData depends on it, so
     * it must be set before the first load.
     */
    View mView;
    @Override
    protected String setFragmentTitle() {
        return "Alerts";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.alerts_team_view, container, false);
        alertsTeamListView = (ListView)mView.findViewById(R.id.alertsTeamListView);
        // Runs after mView and alertsTeamListView are assigned, because loadData reads both.
        loadData();
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return mView;
    }

    private void SetAdditionalMenuButton() {
        initMenuFragment();
        // PerformAsyncTask gets the download as its first callable and loadData as its second, so
        // the list is rebuilt after new alert lines arrive. closeMenuFragment runs after the try
        // block whether or not starting the task threw.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new
                SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            PerformAsyncTask(getActivity(), "Syncing Alerts . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    new AlertsService().downloadAlertLines(mContext);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    loadData();
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            aLog.error(e);
                        }
                        closeMenuFragment();
                    }
                });
    }

    @Override
    public void raiseSyncFinish(Context mContext, Intent intent) {
        super.raiseSyncFinish(mContext, intent);
        // Reloads after the base handling so the header cards and team list reflect the freshly
        // synced rows.
        loadData();
    }

    public void loadData() {
        try {
            loadManagerData();
            ResUsersDB resUsersDB = new ResUsersDB(mContext);
            // Turns the member id list into an SQL IN list by stripping the brackets from
            // List.toString(): [4, 7] becomes "4, 7", giving "id in (4, 7)".
            List<OEDataRow> userRecords = resUsersDB.selectRaw("id in (" + new ResUsersDB(mContext).getMembersListWithoutManager().toString().replace("[", "").replace("]", "") + ")");

            alertsTeamViewAdapter = new AlertsTeamViewAdapter(mContext, userRecords);
            alertsTeamListView.setAdapter(alertsTeamViewAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadManagerData() {
        try {
            TextView userName = (TextView) mView.findViewById(R.id.userName);
            LinearLayout userAlertsLayout = (LinearLayout) mView.findViewById(R.id.userAlertsLayout);
            LinearLayout partnerAlertsCard = (LinearLayout) mView.findViewById(R.id.partnerAlertsCard);
            LinearLayout partnerAlertsListLayout = (LinearLayout) mView.findViewById(R.id.partnerAlertsListLayout);
            TextView partnerAlertsCount = (TextView) mView.findViewById(R.id.partnerAlertsCount);
            TextView noAlertsLayout = (TextView) mView.findViewById(R.id.noAlertsLayout);

            // The signed-in user's id drives both header queries: directly for user alerts, and
            // through beat plans for partner alerts.
            int user_id = OEUser.current(mContext).getUserId();

            userName.setText(OEDataRow.capitalizeEveryWord(OEUser.current(mContext).getUsername()));
            int user_alerts_count = 0;
            try {
                user_alerts_count = fetchUserAlerts(mContext, user_id, userAlertsLayout);
            } catch (Exception e) {
                // The checked exception is rethrown unchecked and caught by the outer catch below.
                // A failure here therefore skips the partner query and leaves noAlertsLayout as it
                // was.
                throw new RuntimeException(e);
            }
            int partner_alerts_count = 0;
            try {
                partner_alerts_count = fetchPartnerAlerts(mContext, user_id, partnerAlertsListLayout, partnerAlertsCard,
                        partnerAlertsCount);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // The user figure is a number of distinct alerts, while the partner figure is a summed
            // line count. Either being non-zero hides the "no alerts" text.
            if (user_alerts_count == 0 && partner_alerts_count == 0) {
                noAlertsLayout.setVisibility(View.VISIBLE);
            } else {
                noAlertsLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts pending partner-side alert lines for retailers on the user's beat plans and shows the
     * total on partnerAlertsCard. It returns that total, or 0 after hiding the card when the query
     * yields no rows.
     */
    private int fetchPartnerAlerts(Context mContext, int user_id, LinearLayout partnerAlertsListLayout, LinearLayout partnerAlertsCard, TextView partnerAlertsCount) throws Exception {
        AlertsDB alertsDB = new AlertsDB(mContext);
        // Distinct retailer ids from all of the user's beat plans
        List<Integer> partnerIds = new ArrayList<>();
        // One query per beat plan; the contains check keeps a retailer listed once. Plans with
        // retailers 3, 5 and 5, 9 give [3, 5, 9].
        List<OEDataRow> beatPlans = new BeatPlanDB(mContext).selectRaw("salesman_id = " + user_id);
        for (OEDataRow beatPlan : beatPlans) {
            List<OEDataRow> beatPlanRetailers = new BeatPlanRetailerDB(mContext).selectRaw("beat_plan_id = " + beatPlan.getInt("id"));
            for (OEDataRow retailer : beatPlanRetailers) {
                int retailer_id = retailer.getM2ORecord("retailer_id").getID();
                if (!partnerIds.contains(retailer_id))
                    partnerIds.add(retailer_id);
            }
        }
        List<OEDataRow> alertLines = new ArrayList<>();

        // Produces one row per alert and type, with the number of its pending lines across the
        // listed partners. The filter on a.active drops lines whose alert row is missing despite
        // the left join. The dates are compared as strings against OEDate.getLocalDay(), so the
        // range check holds only if both sides use the same yyyy-mm-dd form.
        String sql_query = "select count((a.id)) as alert_count, alty.name as alert_type, " +
                " a.id as alert_id, a.name, a.description " +
                "from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " left join alert_type alty on alty.id = a.type_id " +
                " where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "'" +
                " and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                " and al.partner_type in ('retailer','project','influencer','supplier') " +
                " and al.rel_id in (" + partnerIds.toString().replace("[", "").replace("]", "") + ")" +
                " and al.status = 'pending' " +
                "  group by a.id, alty.name";
        // Column names match the query aliases and are the keys read back from the parsed rows
        // below.
        List<OEColumn> partnerAlertColumns = new ArrayList<>();
        partnerAlertColumns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        partnerAlertColumns.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        partnerAlertColumns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        partnerAlertColumns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        partnerAlertColumns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        alertLines = alertsDB.parseCustomQuery(sql_query, partnerAlertColumns);

        // Adds only positive counts: rows with counts 2, 0 and 3 give a sum of 5.
        int sum = 0;
        for (OEDataRow alertLine : alertLines) {
            if (alertLine.getInt("alert_count") > 0)
                sum += alertLine.getInt("alert_count");
        }
        // An empty result hides the card. Otherwise the card shows the sum, and tapping it opens
        // PartnerAlertsList.
        if (alertLines.size() == 0) {
            partnerAlertsCard.setVisibility(View.GONE);
        } else {
            String text = "" + sum;
            partnerAlertsCount.setText(text);
            partnerAlertsCard.setVisibility(View.VISIBLE);

            partnerAlertsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PartnerAlertsList innerFrag = new PartnerAlertsList();
                        // No arguments are passed here, unlike the adapter, which passes the
                        // member's user_id.
                        new AppScope(mContext).main().startChildFragment(innerFrag, null, false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return sum;
    }

    /**
     * Lists alerts addressed directly to the given user (partner_type 'user', rel_id equal to the
     * id), one card per alert with its pending line count. It returns the number of distinct
     * alerts, not lines. alert_line_id is not grouped, so each row carries the id of one of the
     * alert's grouped lines.
     */
    private int fetchUserAlerts(Context mContext, int user_id, LinearLayout userAlertsLayout) throws Exception {
        AlertsDB alertsDB = new AlertsDB(mContext);
        List<OEDataRow> alertLines = new ArrayList<>();

        String sql_query = "select al.id as alert_line_id, a.id as alert_id, count(a.id) as alert_count, a.name, a.description from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "'" +
                " and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                " and partner_type = 'user' and rel_id = " + user_id +
                " and al.status = 'pending' group by a.id";
        List<OEColumn> userAlertColumns = new ArrayList<>();
        userAlertColumns.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        userAlertColumns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        userAlertColumns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        userAlertColumns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        userAlertColumns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        alertLines = alertsDB.parseCustomQuery(sql_query, userAlertColumns);

        // Clears cards from an earlier load so a reload does not stack duplicates.
        userAlertsLayout.removeAllViews();
        for (final OEDataRow alertLine : alertLines) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout_* attributes on the card's root are not
            // applied.
            RelativeLayout innerLayout = (RelativeLayout) inflater.inflate(R.layout.user_alert_card, null);
            TextView alertText = (TextView) innerLayout.findViewById(R.id.alertText);
            TextView alertCount = (TextView) innerLayout.findViewById(R.id.alertCount);

            alertText.setText(alertLine.getString("name"));
            alertCount.setText(alertLine.getString("alert_count"));
            innerLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // Each card's listener captures its own row, so the popup gets that alert's
                    // id, line id and count text, together with the user id and the "user" type.
                    AlertsService.showAlertPopup(mContext, user_id, "user", alertLine.getInt("alert_id"), alertLine.getInt("alert_line_id"),
                            alertLine.getString("alert_count"), "");
                }
            });

            userAlertsLayout.addView(innerLayout);
        }
        return alertLines.size();
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
