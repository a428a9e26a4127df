/*
 * Shows the sales teams one user belongs to and lets the user be taken out of a team. Each row's
 * options icon opens a one-item quick-action menu, gated by a module check. Choosing that item
 * asks for confirmation and then calls removeUserTeam. That method asks the server to remove the
 * membership, drops the local sale_member_rel row on success, then chains to updateUser.
 * updateUser syncs the team, broadcasts a sync-finished intent and reloads the list through
 * refreshData. user_id is fixed at construction, and oeTeams is swapped out on every refresh.
 */
package com.renroza.salesdiary.salesteam;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.quickactionbar.ActionItem;
import com.renroza.salesdiary.util.quickactionbar.QuickAction;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class UserTeamsListAdapter extends BaseAdapter {

	Context mContext;
	List<OEDataRow> oeTeams;
	private LayoutInflater mInflater;
	/**
	 * Member whose teams are listed; used both in the local query and as the member_id sent to the
	 * server.
	 */
	int user_id;
	/**
	 * Holds the last server reply from removeUserTeam; it is written inside the first Callable of
	 * that call.
	 */
	OdooResult result = null;

	public UserTeamsListAdapter(Context c, List<OEDataRow> custs,
			int user_id) {
		mContext = c;
		oeTeams = custs;
		this.user_id = user_id;
		mInflater = LayoutInflater.from(c);
	}

	/**
	 * Rebuilds the list from the local membership table, with one row per distinct team_id of this
	 * member, each loaded with SalesTeamDB.select. A member in teams 4 and 9 yields two rows even
	 * if the table repeats a pair. An empty cursor leaves an empty list rather than the old one.
	 */
	public void refreshData()throws Exception {
		 List<OEDataRow> lst = new ArrayList<OEDataRow>();
		 ResUsersDB oeu= new ResUsersDB(mContext);
		 Cursor cur = oeu.RawQuery("Select Distinct (smr.team_id ) from sale_member_rel smr " +
		 		"where member_id = "+user_id);
		 if (cur.moveToFirst()) {
				do {
					lst.add(new SalesTeamDB(mContext)
							.select(cur.getInt(cur.getColumnIndex("team_id"))));
				} while (cur.moveToNext());
		 }
		 // The cursor is closed only after the loop has read every team_id.
		 if(cur!=null)
				cur.close();
			oeTeams = lst;			
			// Tells the attached list view to rebind with the new rows.
			this.notifyDataSetChanged();
	}
	
	class ViewHolder {
		TextView name;
		TextView description;
		ImageView removeitem;
	}

	@Override
	public int getCount() {
		return oeTeams.size();
	}

	@Override
	public Object getItem(int position) {
		return oeTeams.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row position doubles as the id, so an item's id shifts when rows before it are removed.
		return position;
	}

	private static final int ID_REMOVE = 1;
	/**
	 * Static, so shared by every instance; holds the tapped row as a 1-based index, e.g. tapping
	 * the third row stores 3.
	 */
	public static int selecteditem = 0;

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder = null;
		final OEDataRow data = oeTeams.get(position);
		// Inflates and caches the child views only for a new row; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.territory_tab_listitem,
					null);
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.description = (TextView) convertView.findViewById(R.id.item_description);
			holder.removeitem = (ImageView) convertView.findViewById(R.id.tr_item_options);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}		
		holder.name.setText(data.getString("name"));
		ActionItem userhasaccess = new ActionItem(
				ID_REMOVE,"REMOVE",
				convertView.getResources().getDrawable(R.drawable.ic_action_cancel));
		userhasaccess.setSticky(false);		
		// A fresh menu is built on every bind so its listener captures this row's data, not the
		// data of the row a recycled view showed before.
		final QuickAction quickAction = new QuickAction(mContext, 0);
		quickAction.addActionItem(userhasaccess);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@SuppressWarnings({ "static-access" })
			@Override
			public void onItemClick(QuickAction source, int pos,int actionId) {				
				quickAction.getActionItem(pos);				
				new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
			        .setTitleText("Exit?")
			        .setContentText("Sure you want to remove user from team?")
			        .setConfirmText("Yes")
			        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			            @Override
			            public void onClick(SweetAlertDialog sDialog) {
			            	// The row's own id is passed on as the team id to remove.
			            	removeUserTeam(data.getInt("id"));
			                sDialog.dismissWithAnimation();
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
		});
        holder.removeitem.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {

				selecteditem = position + 1;
				// Only admins or users with the membership-removal feature may open the remove menu
				if (ModulesConfig.IsInstalled("role_it_admin", mContext)||ModulesConfig.IsInstalled("feature_team_user_membership_remove",mContext)) {
					quickAction.show(view);
					quickAction.setAnimStyle(4);
				}
            }
        });
		return convertView;
	}
	/**
	 * Hands two Callables to BaseFragment.PerformAsyncTask along with a progress message: the
	 * first talks to the server and updates the local table, the second is the follow-up that
	 * syncs the team.
	 */
	public void removeUserTeam(final int team_id){
		
		BaseFragment.PerformAsyncTask(mContext,
				"Removing user team,Please Wait...",
				new Callable<String>() {
			@Override
			public String call() throws Exception {
				try {
					JSONObject kwargs = new JSONObject();
					kwargs.put("member_id", user_id);
					kwargs.put("team_id", team_id);
					ResUsersDB user = new ResUsersDB(mContext);
					OdooSyncResponse jobj = user.callMethod("removeteam",kwargs, new OdooSyncResponse());
					result = jobj.get().result;	
					// The local row is deleted only when the reply's count is "1" (compared
					// ignoring case); any other count leaves sale_member_rel as it was.
					if(result.getString("count").equalsIgnoreCase("1")){
						new ResUsersDB(mContext).ExecuteQuery("DELETE FROM sale_member_rel WHERE member_id = "+
								user_id+" AND team_id = "+team_id);
					}

				}catch (Exception e) {
					// Any failure, including a missing count field, is rethrown as one generic
					// message.
					throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
				}
				return null;
			}
		}, new Callable<String>() {
			@Override
			public String call() {

				// The follow-up only syncs for a positive team id; zero or negative ids skip the
				// sync and the list refresh that comes with it.
				if (team_id > 0) {
					updateUser(team_id);
				}
				return null;
			}
		});	
		
	}

	public void updateUser(final int team_id) {

		BaseFragment.PerformAsyncTask(mContext, "Updating User info,Please Wait...", new Callable<String>() {
			@Override
			public String call() throws Exception {
				try {
					// Pulls the current state of this one team from the server.
					SalesTeamService.performCurrentTeamSync(mContext, team_id);
				} catch (Exception e) {
					throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
				}
				return null;
			}
		}, new Callable<String>() {
			@Override
			public String call() throws Exception {

				Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
				// Limits delivery of the broadcast to receivers in this app's own package.
				intent.setPackage(mContext.getPackageName());
				mContext.sendBroadcast(intent);
				// Reloads from the local table, which no longer holds the membership if the server
				// confirmed the removal.
				refreshData();
				return null;
			}
		});

	}
}
