/*
 * Lists the users assigned to one territory, showing each user's name, sales team and role from
 * locally stored records. refreshData reloads the rows through ResTerritoryDB.getTerritoryUsers.
 * When removal is confirmed, an async task calls the static RemoveTerritoryUser and then refreshes
 * the list. RemoveTerritoryUser asks the server's removeterritory method to unlink the user, and
 * resyncs sales teams when the reported count is 1.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.salesteam.SalesTeamService;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TerritoryUsersListAdapter extends BaseAdapter {

    int territory_id;
    List<OEDataRow> usersList;
    Context mContext;
    public static int selecteditem;
    private LayoutInflater mInflater;
    Boolean isDistributor;

    public TerritoryUsersListAdapter(Context context, List<OEDataRow> list, int id, Boolean isDistributor) {
        mContext = context;
        usersList = list;
        this.territory_id = id;
        this.isDistributor = isDistributor;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Sends user_id and territory_id to the server. The result's count is compared as text to "1",
     * ignoring case, and only then are sales teams resynced. Any exception, including a missing
     * response, is printed and swallowed, so callers get no outcome.
     */
    public static void RemoveTerritoryUser(Context context, int user_id, int territory_id) {
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", user_id);
            param.put("territory_id", territory_id);
            ResUsersDB helper = new ResUsersDB(context);
            OdooSyncResponse response = helper.callMethod("removeterritory", param, new OdooSyncResponse());
            String count = response.get().result.getString("count");
            if (count.equalsIgnoreCase("1")){
                SalesTeamService.performSync(context);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void refreshData() {
        try {
            // Replaces the list and redraws. If loading fails, the old list stays.
            usersList = ResTerritoryDB.getTerritoryUsers(territory_id, mContext);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return usersList.size();
    }

    @Override
    public Object getItem(int position) {
        return usersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the user record's id, the same value that removal sends as user_id.
        return usersList.get(position).getInt("id");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        final OEDataRow row = usersList.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.territory_user_tab_listitem, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tr_user_name);
            viewHolder.description = (TextView) convertView.findViewById(R.id.tr_user_description);
            viewHolder.role = (TextView) convertView.findViewById(R.id.tr_user_role);
            viewHolder.remove = (ImageView) convertView.findViewById(R.id.remove_layout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The button is hidden on every bind, whether the view is new or recycled.
        viewHolder.remove.setVisibility(View.GONE);

        // A missing user_name shows "----".
        if (row.hasField("user_name"))
            viewHolder.name.setText(row.getString("user_name"));
        else viewHolder.name.setText("----");

        // One try block covers the team, the role and the listener. If an earlier lookup throws,
        // for example because no local role record exists, the later steps are skipped and a
        // recycled row keeps its old text for them.
        try {
            // The team is read through sale_team_id from the local SalesTeamDB. A missing record
            // or name shows "----".
            OEDataRow saleTeamRecord = new SalesTeamDB(mContext).select(row.getInt("sale_team_id"));
            if (saleTeamRecord != null && saleTeamRecord.hasField("name")) {
                viewHolder.description.setText(saleTeamRecord.getString("name"));
            } else {
                viewHolder.description.setText("----");
            }
            // The role id comes from the many-to-one role_id field, and the role record's name is
            // shown.
            OEDataRow roleRecord = new ResRoleDB(mContext).select(row.getM2ORecord("role_id").getID());
            viewHolder.role.setText(roleRecord.getString("name"));

            // The listener is attached again on each bind, so it uses the current position. The
            // dialog reads the user at that position only when the user confirms.
            viewHolder.remove.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    BaseFragment.ShowCustomAlertDialog(mContext, "Remove", "Are you sure you want to Remove This User?", "YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int user_id = usersList.get(position).getInt("id");

                            try {
                                // The first callable removes the user on the server and may resync
                                // sales teams. The second one then reloads the list from local
                                // data.
                                BaseFragment.PerformAsyncTask(mContext, "Removing user territory,Please Wait...", new Callable<String>() {
                                    @Override
                                    public String call() {
                                        RemoveTerritoryUser(mContext, user_id, territory_id);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() {
                                        refreshData();
                                        return null;
                                    }
                                }
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, "NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView name, description, role;
        ImageView remove;
    }
}
