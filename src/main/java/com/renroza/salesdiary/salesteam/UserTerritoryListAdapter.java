/*
 * Lists the territories assigned to one user, showing per row the territory name, its zone name
 * and live counts of active beat plans and active territory products. refreshData rebuilds the
 * list from the user's comma-separated territory ids. removeUserTerritory asks the server to drop
 * the assignment and deletes the local user_territory_rel row on success. It then refreshes the
 * list and broadcasts a sync-finished intent carrying a status text. user_id is fixed at
 * construction, and oeTerritories is replaced on each refresh.
 */
package com.renroza.salesdiary.salesteam;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class UserTerritoryListAdapter extends BaseAdapter {



	Context mContext;
	List<OEDataRow> oeTerritories;
	private LayoutInflater mInflater;
	int user_id;
	OdooResult result = null;

	public UserTerritoryListAdapter(Context c, List<OEDataRow> custs,
			int user_id) {
		mContext = c;
		oeTerritories = custs;
		this.user_id = user_id;
		mInflater = LayoutInflater.from(c);

	}

	/**
	 * The ids string from ResUsersDB is placed straight into an SQL in-list, e.g. "3,7" gives "id
	 * in (3,7)".
	 */
	public void refreshData()throws Exception {
		ResTerritoryDB territoryDB = new ResTerritoryDB(mContext);
		ResUsersDB rusr = new ResUsersDB(mContext);
		String tids = rusr.GetComaSeperatedTerritoryIds(user_id);
		oeTerritories = territoryDB.selectRaw("id in ("+tids+")");
		this.notifyDataSetChanged();
	}

	class ViewHolder {
		TextView name;
		TextView description;
		ImageView removeitem;
		LinearLayout userLayout, productLayout,beatLayout;
		TextView products,beats;
		public TextView zone;

	}

	@Override
	public int getCount() {
		return oeTerritories.size();
	}

	@Override
	public Object getItem(int position) {
		return oeTerritories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static final int ID_REMOVE = 1;
	/**
	 * Static, so one value is shared by all instances of this adapter.
	 */
	public static int selecteditem = 0;
	View popupView;

	@Override
	public View getView(final int position, View convertView,
						ViewGroup parent) {
		ViewHolder holder = null;
		final OEDataRow data = oeTerritories.get(position);
		// Child views are looked up once per new row and cached in the holder tag for recycled
		// rows.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.territory_listitem,
					null);
			holder.name = (TextView) convertView
					.findViewById(R.id.tr_content_name);
			holder.zone = (TextView) convertView
					.findViewById(R.id.listitem_details);
			holder.beatLayout = (LinearLayout) convertView.findViewById(R.id.listitem_tag_red);
			holder.userLayout = (LinearLayout) convertView.findViewById(R.id.listitem_tag_blue);
			holder.productLayout = (LinearLayout) convertView.findViewById(R.id.listitem_tag_green);
			holder.beats = (TextView) convertView.findViewById(R.id.listitem_tag_red_value);
			holder.products = (TextView) convertView.findViewById(R.id.listitem_tag_green_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}		
		holder.name.setText(data.getString("name"));
		// The blue user tag is always hidden in this list.
		holder.userLayout.setVisibility(View.GONE);
		holder.zone.setText(data.getM2ORecordValue("zone_id","name"));
		int beats = 0;
		int products = 0;
		// Both counts are queried on every bind; if a query throws, the trace is printed and the
		// count stays 0, so the row shows "0" instead of failing.
		try {
			beats = new BeatPlanDB(mContext).selectRaw("beat_plan_active = 'true' AND territory_id="
					+ data.getInt("id")).size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A territory with three active beat plans, for example, shows "3" in the red tag.
		holder.beats.setText(String.valueOf(beats));
		try {
			products = new TerritoryProductDB(mContext).selectRaw("active = 'true' AND territory_id="
					+  data.getInt("id")).size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.products.setText(String.valueOf(products));
		
		return convertView;
	}

		/**
		 * Hands two Callables to BaseFragment.PerformAsyncTask: the first does the server call and
		 * local delete, the second refreshes the list and broadcasts.
		 */
		public void removeUserTerritory(final int territoryId) {

			BaseFragment.PerformAsyncTask(mContext,
					"Removing user territory,Please Wait...",
					new Callable<String>() {
						@Override
						public String call() throws Exception {
							try {
								JSONObject kwargs = new JSONObject();
								// Sent as keyword arguments to the server method removeterritory.
								kwargs.put("user_id", user_id);
								kwargs.put("territory_id", territoryId);
								ResUsersDB user = new ResUsersDB(mContext);
								OdooSyncResponse jobj = user.callMethod("removeterritory", kwargs,
										new OdooSyncResponse());
								result = jobj.get().result;
								// The local delete runs only when the server reports a count of
								// "1"; otherwise the local relation is kept.
								if (result.getString("count").equalsIgnoreCase("1")) {
									try {
										new ResTerritoryDB(mContext).ExecuteQuery("DELETE FROM user_territory_rel WHERE user_id = "
												+ user_id + " AND territory_id = " + territoryId);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							} catch (Exception e) {
								// Any other failure, including a missing count field, surfaces as
								// one generic message.
								throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
							}
							return null;
						}
					}, new Callable<String>() {
						@Override
						public String call() throws Exception {

							Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
							intent.setPackage(mContext.getPackageName());
							intent.putExtra("status", "Removed user territory !!");
							// The list is reloaded from local tables before the broadcast is sent.
							refreshData();
							mContext.sendBroadcast(intent);
							return null;
						}
					});

		}
}
