/*
 * Builds one card per team member from rows whose "id" and "user_name" fields are read. Each card
 * runs the same two pending-alert queries that AlertsTeamPage uses for the signed-in user. getView
 * inflates a fresh card on every call and fills it by calling fetchUserAlerts and
 * fetchPartnerAlerts with the row's id, so database queries run whenever a row is drawn. Unlike
 * the page's header card, the partner card here passes the member's id to PartnerAlertsList in a
 * Bundle.
 */
package com.renroza.salesdiary.alerts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class AlertsTeamViewAdapter extends BaseAdapter {
    Context mContext;
    String lead_type;
    /**
     * Team-member rows supplied by AlertsTeamPage; their size is the row count.
     */
    List<OEDataRow> usersData;
    public AlertsTeamViewAdapter(Context mContext, List<OEDataRow> usersData) {
        this.mContext = mContext;
        this.usersData = usersData;
    }

    @Override
    public int getCount() {
        return usersData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final OEDataRow user = usersData.get(position);
        final ViewHolder holder = new ViewHolder();
        View listItemView = layoutInflater.inflate(R.layout.alert_team_list_item_card, null);
        holder.userName = (TextView) listItemView.findViewById(R.id.userName);
        holder.userAlertsLayout = (LinearLayout) listItemView.findViewById(R.id.userAlertsLayout);
        holder.partnerAlertsCard = (LinearLayout) listItemView.findViewById(R.id.partnerAlertsCard);
        holder.partnerAlertsListLayout = (LinearLayout) listItemView.findViewById(R.id.partnerAlertsListLayout);
        holder.partnerAlertsCount = (TextView) listItemView.findViewById(R.id.partnerAlertsCount);
        holder.noAlertsLayout = (TextView) listItemView.findViewById(R.id.noAlertsLayout);

        holder.userName.setText(OEDataRow.capitalizeEveryWord(user.getString("user_name")));
        int user_id = user.getInt("id");
        int user_alerts_count = 0;
        try {
            // Query failures are rethrown unchecked; there is no outer catch here, so they
            // propagate out of getView.
            user_alerts_count = fetchUserAlerts(mContext, user_id, holder.userAlertsLayout);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        int partner_alerts_count = 0;
        try {
            partner_alerts_count = fetchPartnerAlerts(mContext, user_id, holder.partnerAlertsListLayout, holder.partnerAlertsCard,
                    holder.partnerAlertsCount);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Shows "no alerts" only when the member has neither direct alerts nor any partner alert
        // lines. The user figure counts distinct alerts, while the partner figure sums lines.
        if (user_alerts_count == 0 && partner_alerts_count == 0) {
            holder.noAlertsLayout.setVisibility(View.VISIBLE);
        } else {
            holder.noAlertsLayout.setVisibility(View.GONE);
        }
        return listItemView;
    }

    /**
     * Same partner query as the page's header, run for this member. It sums the pending line
     * counts per alert, hides the card on an empty result, and returns the sum.
     */
    private int fetchPartnerAlerts(Context mContext, int user_id, LinearLayout partnerAlertsListLayout, LinearLayout partnerAlertsCard, TextView partnerAlertsCount) throws Exception {
        AlertsDB alertsDB = new AlertsDB(mContext);
        // Distinct retailer ids from all of the user's beat plans
        List<Integer> partnerIds = new ArrayList<>();
        // Gathers distinct retailer ids across all of this member's beat plans. Plans with
        // retailers 3, 5 and 5, 9 give [3, 5, 9], written into the IN list as "3, 5, 9".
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

        // One row per alert and type. Only lines that are pending, whose alert is active, and
        // whose start and end dates bracket today as yyyy-mm-dd strings are counted.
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
                " group by a.id, alty.name";
        List<OEColumn> partnerAlertColumns = new ArrayList<>();
        partnerAlertColumns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        partnerAlertColumns.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        partnerAlertColumns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        partnerAlertColumns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        partnerAlertColumns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        alertLines = alertsDB.parseCustomQuery(sql_query, partnerAlertColumns);

        // Adds only positive counts, so rows with counts 2 and 3 show "5" on the card.
        int sum = 0;
        for (OEDataRow alertLine : alertLines) {
            if (alertLine.getInt("alert_count") > 0)
                sum += alertLine.getInt("alert_count");
        }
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
                        Bundle args = new Bundle();
                        // The listener captures this member's id, so each card's list opens for
                        // its own member under the key "user_id".
                        args.putInt("user_id", user_id);
                        PartnerAlertsList innerFrag = new PartnerAlertsList();
                        new AppScope(mContext).main().startChildFragment(innerFrag, args, false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return sum;
    }

    /**
     * Direct alerts for the member (partner_type 'user'), one card per alert with its pending line
     * count. It returns the number of distinct alerts. Each row's alert_line_id comes from one of
     * the grouped lines.
     */
    private int fetchUserAlerts(Context mContext, int id, LinearLayout userAlertsLayout) throws Exception {
        AlertsDB alertsDB = new AlertsDB(mContext);
        List<OEDataRow> alertLines = new ArrayList<>();

        String sql_query = "select al.id as alert_line_id, a.id as alert_id, count(a.id) as alert_count, a.name, a.description from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "'" +
                " and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                " and partner_type = 'user' and rel_id = " + id +
                " and al.status = 'pending' group by a.id";
        List<OEColumn> userAlertColumns = new ArrayList<>();
        userAlertColumns.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        userAlertColumns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        userAlertColumns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        userAlertColumns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        userAlertColumns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        alertLines = alertsDB.parseCustomQuery(sql_query, userAlertColumns);

        // Clears any cards already in this layout before adding new ones.
        userAlertsLayout.removeAllViews();
        for (final OEDataRow alertLine : alertLines) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout innerLayout = (RelativeLayout) inflater.inflate(R.layout.user_alert_card, null);
            TextView alertText = (TextView) innerLayout.findViewById(R.id.alertText);
            TextView alertCount = (TextView) innerLayout.findViewById(R.id.alertCount);

            alertText.setText(alertLine.getString("name"));
            alertCount.setText(alertLine.getString("alert_count"));
            innerLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AlertsService.showAlertPopup(mContext, id, "user", alertLine.getInt("alert_id"), alertLine.getInt("alert_line_id"),
                            alertLine.getString("alert_count"), "");
                }
            });
            // The card was inflated without a parent, so layout params and margins are set here
            // instead. setMargins takes pixels: 12 horizontally and 8 vertically.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(12, 8, 12, 8);
            innerLayout.setLayoutParams(params);
            userAlertsLayout.addView(innerLayout);
        }
        return alertLines.size();
    }

    class ViewHolder {
        TextView userName;
        LinearLayout userAlertsLayout;
        LinearLayout partnerAlertsCard;
        LinearLayout partnerAlertsListLayout;
        TextView partnerAlertsCount;
        TextView noAlertsLayout;
    }
}
