/*
 * Lists territory records, each row showing the territory name and how many active beat plans
 * belong to it. The count comes from a fresh BeatPlanDB query each time a row is bound, while a
 * view holder caches the row's two text views.
 */
package com.renroza.salesdiary.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatplan.BeatPlanDB;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class DashboardTerritoryListAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mInflater;
    List<OEDataRow> territorydata;

    class Viewholder {
        TextView beats;
        TextView name;

        Viewholder() {
        }
    }

    public DashboardTerritoryListAdapter(Context context, List<OEDataRow> territories) {
        mContext = context;
        territorydata = territories;
        mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return territorydata.size();
    }

    public Object getItem(int i) {
        return territorydata.get(i);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View convertview, ViewGroup viewGroup) {
        Viewholder viewholder;
        // A new row inflates the layout and stores its views in a holder on the tag; a recycled
        // row reads them back from the tag.
        if (convertview == null) {
            viewholder = new Viewholder();
            convertview = mInflater.inflate(R.layout.distributor_territory_listitem, null);
            viewholder.name = (TextView) convertview.findViewById(R.id.distributor_territory_list_name);
            viewholder.beats = (TextView) convertview.findViewById(R.id.distributor_territory_list_beats);
            convertview.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertview.getTag();
        }
        viewholder.name.setText(territorydata.get(i).getString("name"));
        int record_count = 0;
        try {
            // Counts plans whose beat_plan_active is the string 'true' and whose territory_id
            // equals this row's id; territory 7 with three such plans shows 3 beats. A failed
            // query leaves the count at 0, so the row reads 0 beats.
            record_count = new BeatPlanDB(mContext).selectRaw("beat_plan_active = 'true' AND territory_id=" + territorydata.get(i).getInt("id")).size();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        viewholder.beats.setText(record_count + " beats");
        return convertview;
    }
}
