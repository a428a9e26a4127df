/*
 * Shows the active beat plans of one territory as list rows and lets permitted users remove a
 * beat. getView fills each recycled row from beatsList. The row's remove icon opens a YES/NO
 * dialog, and YES calls removeBeat. removeBeat marks the beat inactive locally and runs a beat
 * plan sync in a background task. When that succeeds, setData re-queries active beats for
 * territory_id and the SYNC_FINISH broadcast goes out. beatsList is the one list shared by
 * rendering, click handling and reloads.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooResult;

import java.util.List;
import java.util.concurrent.Callable;

public class TerritoryBeatsListAdapter extends BaseAdapter {

    Context mContext;
    List<OEDataRow> beatsList;
    public static int selecteditem;
    private LayoutInflater mInflater;
    int territory_id ;
    boolean isDistributor;
    OdooResult result = null;

    /**
     * The supplied list is shown as given until setData replaces it. territory_id is kept only for
     * setData's query, and isDistributor only controls whether the remove icon is shown.
     */
    public TerritoryBeatsListAdapter(Context context, List<OEDataRow> data, int territory_id, boolean isDistributor) {
        mContext = context;
        beatsList = data;
        this.territory_id = territory_id ;
        this.isDistributor = isDistributor;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * The reload keeps only rows of this territory whose beat_plan_active is the text 'true', so a
     * beat that removeBeat stored as "false" drops out. If the query throws, the old list stays
     * and no refresh is signalled.
     */
    public void setData(){
        try{
            BeatPlanDB beatPlanDB = new BeatPlanDB(mContext);
            beatsList = beatPlanDB
                    .select(
                            "territory_id = ? AND beat_plan_active = 'true' "
                            , new String[]{territory_id+""}
                    );
            notifyDataSetChanged();

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public int getCount() {
        return beatsList.size();
    }

    @Override
    public Object getItem(int position) {
        return beatsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's id is used as the item id. Beats not yet synced carry an id of 0 or less,
        // which is also how the remove click detects them.
        return beatsList.get(position).getInt("id");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder v;
        final OEDataRow data = beatsList.get(position);
        try {
            // A new row is inflated only when there is no view to recycle. Its child views are
            // cached in a ViewHolder kept as the row's tag, so later binds skip findViewById.
            if (convertView == null) {
                v = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.territory_beat_listitem,
                        null);
                v.name = (TextView) convertView.findViewById(R.id.listitem_name);
                v.description = (TextView) convertView.findViewById(R.id.listitem_description);
                v.details = (TextView) convertView.findViewById(R.id.listitem_details);
                v.removeitem = (ImageView) convertView.findViewById(R.id.remove_layout);
                convertView.setTag(v);
            } else
                v = (ViewHolder) convertView.getTag();

            // && binds tighter than ||, so the icon is hidden when neither role_it_admin nor
            // feature_create_beatplan is installed, or whenever isDistributor is false. For
            // example, with role_it_admin installed and isDistributor false, the icon is still
            // hidden.
            if (!ModulesConfig.IsInstalled("role_it_admin",mContext) && !ModulesConfig.IsInstalled("feature_create_beatplan",mContext)|| ! isDistributor){
                v.removeitem.setVisibility(View.GONE);
            }


            v.name.setText(data.getString("name"));
            v.details.setText(data.get("beat_target").toString());
            v.description.setText(data.getString("retailer_count"));

            // The listener is set again on every bind so that it captures this bind's position
            // rather than the position of the row the view first showed.
            v.removeitem.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    // The click checks a different feature flag (feature_territory_beat_remove)
                    // than the one that controls visibility. If neither this flag nor
                    // role_it_admin is installed, the click does nothing.
                    if (ModulesConfig.IsInstalled("role_it_admin",mContext) || ModulesConfig.IsInstalled("feature_territory_beat_remove",mContext) ){
                        // The id is read from beatsList when the click happens, not when the row
                        // was bound.
                        final int beat_id = beatsList.get(position).getInt("id");
                        // Only a beat with a positive id is removed. Any other beat gets a toast
                        // asking for a sync first.
                        if (beat_id > 0){
                            BaseFragment.ShowCustomAlertDialog(mContext, "Remove", "Are you sure you want to Remove This Beat?", "YES"
                                    , new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            removeBeat(beat_id);

                                        }
                                    }
                                    , "NO"
                                    , new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }

                                    });

                        }
                        else {
                            Toast.makeText(mContext , "Please Sync Beat Before Removal",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }


    /**
     * The first callable only sets the beat's local beat_plan_active to "false" and pushes it with
     * a beat plan sync. It catches every exception, so it always returns null. If nothing was
     * thrown, the second callable then reloads the list and broadcasts SYNC_FINISH.
     */
    void removeBeat(final int beat_plan_id){
        // A one-element array lets the first anonymous Callable record a failure that the second
        // Callable reads afterwards. A plain local boolean could not be assigned from inside the
        // inner class.
        final boolean[] failed = {false};
        BaseFragment.PerformAsyncTask(mContext, "Removing Beat, Please wait",false, new Callable<String>() {
            @Override
            public String call() {
                try {
                    if (beat_plan_id >0){
                        OEValues values = new OEValues();
                        // The value is stored as the string "false", which is what setData's text
                        // comparison on 'true' excludes.
                        values.put("beat_plan_active","false");
                        BeatPlanDB beatPlanDB = new BeatPlanDB(mContext);
                        beatPlanDB.update(values , beat_plan_id);
                        // The sync runs after the local update so that the inactive flag is part
                        // of what gets pushed.
                        BeatPlanService.performSyncData(mContext);
                    }
                } catch (Exception e) {
                    failed[0] = true;
                    e.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                if (failed[0]) {
                    Toast.makeText(mContext , "Could not remove beat, please try again",Toast.LENGTH_SHORT).show();
                    return null;
                }
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.putExtra("status", "Remove beat from territory Complete . . .");
                // The list is reloaded before the broadcast, so the removed beat is already gone
                // when listeners react to SYNC_FINISH.
                setData();
                mContext.sendBroadcast(intent);
                return null;
            }
        });
    }
    /**
     * Caches one row's child views. It is stored as the row view's tag and read back when the view
     * is recycled.
     */
    private class ViewHolder {
        TextView name;
        TextView description;
        TextView details;
        ImageView removeitem;
    }
}
