/*
 * Fragment listing area rows, whose source depends on the fragment arguments. A "territory_id"
 * argument lists the areas in that territory's many-to-many area_ids. A "zone_id" argument lists
 * the areas of that zone, and with neither every area is shown. Each list item shows the name, a
 * retailer count queried per row, and locality and PIN. After a sync the list is reloaded and
 * handed to whichever adapter is in use.
 */
package com.renroza.salesdiary.Regions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class ResAreaList extends BaseListFragment {
    public static final String TAG = ResAreaDB.class.getSimpleName();
    public static final BaseLogger aLog = BaseLogger.getLogger(ResAreaList.class);

    Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are kept in a field so LoadData can re-read them when raiseSyncFinish reloads.
        bundle = getArguments();
        scope = new AppScope(getActivity());
        // Quick search filters on the "name" field.
        AllowQuickSearch(true, "Search", "name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        scope.main().setTitle(setFragmentTitle());
        // Runs before super.onCreateView, so mRecordsList is already populated when the base view
        // is built.
        LoadData();
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(false);
        return view;
    }

    private void LoadData(){

        // If both keys are present, territory_id wins and zone_id is ignored.
        if (bundle != null && bundle.containsKey("territory_id")) {
            // Get Areas from Territory
            ResTerritoryDB territoryDB;
            try {
                territoryDB = new ResTerritoryDB(getActivity());
                // On failure the exception is printed and mRecordsList keeps whatever it held
                // before.
                mRecordsList = territoryDB.select(bundle.getInt("territory_id")).getM2MRecord("area_ids").browseEach();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (bundle != null && bundle.containsKey("zone_id")) {
            // Example: zone_id 4 produces the condition "zone_id=4".
            mRecordsList = db(mContext).selectRaw("zone_id=" + bundle.getInt("zone_id"));
        } else {
            mRecordsList = db(mContext).select();
        }
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row, View convertView) throws Exception {
        LinearLayout masterListItem = super.CreateListItemView(context,
                row, convertView);

        // One retailer query per rendered item, counting retailers whose area_id equals this
        // area's id.
        List<OEDataRow> retailerRecords = new RetailerDB(getActivity()).select("area_id = ? ", new String[]{row.getInt("id").toString()}, null, null, null);
        RenderNameField(masterListItem, row.getString("name"));
        RenderDetailsField(masterListItem, "Retailer Count : " + retailerRecords.size());
        // A missing field shows "Not Set", e.g. "Locality : Not Set , PIN : 560001".
        RenderDescriptionField(masterListItem, "Locality : "+(row.hasField("locality")?row.getString("locality"):"Not Set")+" , PIN : "+(row.hasField("postalcode")?row.getString("postalcode"):"Not Set"));
        RenderImageField(masterListItem, R.drawable.view_map);
        return masterListItem;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
      LoadData();
        // A non-empty group key means the expandable adapter is active; otherwise the flat list
        // adapter gets the reloaded rows.
        if (GetGroupKey() != null && !GetGroupKey().equals(""))
            expandableListAdapter.setData(mRecordsList);
        else
            listAdapter.setData(mRecordsList);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ResAreaDB(context);
    }

    @Override
    public String setFragmentTitle() {
        return "Areas";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Null means this fragment adds no drawer entries.
        return null;
    }

    @Override
    public Boolean isMainModule() {
        return false;
    }


}
