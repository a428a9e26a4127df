/*
 * Shows a read-only list of the active beat plans in any territory assigned to one member, each
 * row showing the plan name, its class_type and its zone name. setData replaces the rows by
 * querying BeatPlanDB with the member's comma-separated territory ids, then asks the list view to
 * rebind.
 */
package com.renroza.salesdiary.salesteam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooResult;

import java.util.List;

public class UsersBeatsListAdapter extends BaseAdapter {

	Context mContext;
	List<OEDataRow> oeBeats;
	private LayoutInflater mInflater;
	/**
	 * Member whose territories decide which beat plans are listed.
	 */
	int member_id;
	OdooResult result = null;

	public UsersBeatsListAdapter(Context c, List<OEDataRow> custs, int usr) {
		mContext = c;
		oeBeats = custs;
		member_id = usr;
		mInflater = LayoutInflater.from(c);
	}

	/**
	 * Keeps only plans whose beat_plan_active is 'true' and whose territory_id is in the member's
	 * list; e.g. ids "2,5" give "territory_id in (2,5)".
	 */
	public void setData() throws Exception {

		oeBeats = new BeatPlanDB(mContext).selectRaw("beat_plan_active = 'true' " +
				"AND territory_id in (" + new ResUsersDB(mContext).GetComaSeperatedTerritoryIds(member_id) + ")");
		this.notifyDataSetChanged();
	}

	class ViewHolder {
		TextView name;
		TextView details;
		TextView description;
		ImageView removeitem;

	}

	@Override
	public int getCount() {
		return oeBeats.size();
	}

	@Override
	public Object getItem(int position) {
		return oeBeats.get(position);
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

	@Override
	public View getView(final int position, View convertiew,
                        ViewGroup parent) {
		ViewHolder holder = null;
		OEDataRow data = oeBeats.get(position);
		// Inflates a new row only when no recycled view is given; otherwise reuses the holder from
		// its tag.
		if (convertiew == null) {
			holder = new ViewHolder();
			convertiew = mInflater.inflate(R.layout.territory_tab_listitem,
					null);
			holder.name = (TextView) convertiew.findViewById(R.id.item_name);
			holder.description = (TextView) convertiew.findViewById(R.id.item_description);
			holder.details = (TextView) convertiew.findViewById(R.id.item_details);
			holder.removeitem = (ImageView) convertiew.findViewById(R.id.tr_item_options);
			convertiew.setTag(holder);
		} else {
			holder = (ViewHolder) convertiew.getTag();
		}		
		holder.name.setText(data.getString("name"));
		holder.details.setText(data.getString("class_type"));
		// The description line shows the name of the plan's zone record.
		holder.description.setText(data.getM2ORecordValue("zone_id", "name"));
		return convertiew;
	}

}
