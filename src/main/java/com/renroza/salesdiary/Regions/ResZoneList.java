/*
 * Shows zones in a searchable list built on BaseListFragment and backed by ResZoneDB. Each row
 * shows the zone name plus counts of the retailers, areas and territories that carry that zone_id.
 * Tapping a row opens ResAreaList with the zone's id passed under the zone_id argument.
 */
package com.renroza.salesdiary.Regions;

import android.content.Context;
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

public class ResZoneList extends BaseListFragment {

    public static final String TAG = "ResAreaDB";
    public static final BaseLogger aLog = BaseLogger.getLogger(ResZoneList.class);
    Bundle bundle;

    @Override
    public String setFragmentTitle() {
        return "Zones";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ResZoneDB(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = getArguments();
        // scope has to be set here because onCreateView, which Android calls after onCreate,
        // relies on scope.main() to set the title.
        scope = new AppScope(getActivity());

        AllowQuickSearch(true, "Search", "name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Sets the activity title before the base class builds the list view.
        scope.main().setTitle(setFragmentTitle());
        mRecordsList = null;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(false);
        return view;
    }


    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow record) {
        Bundle bundle = new Bundle();
        bundle.putInt("zone_id", record.getInt("id"));
        scope.main().startChildFragment(new ResAreaList(), bundle, true);
    }

    /**
     * Runs three local queries for every rendered row to get the counts. Each query selects full
     * rows and only their size is used, so the cost grows with the number of rows shown.
     */
    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow record, View view) throws Exception {
        LinearLayout layout = super.CreateListItemView(context, record, view);

        // Each lookup binds the zone id as a string argument to "zone_id = ?". A zone with id 12
        // matches rows whose zone_id is 12.
        List<OEDataRow> retailer_list = new RetailerDB(getActivity()).select("zone_id = ? ", new String[]{record.getInt("id").toString()}, null, null, null);
        List<OEDataRow> territory_list = new ResTerritoryDB(getActivity()).select("zone_id = ? ", new String[]{record.getInt("id").toString()}, null, null, null);
        List<OEDataRow> area_list = new ResAreaDB(getActivity()).select("zone_id = ? ", new String[]{record.getInt("id").toString()}, null, null, null);

        RenderNameField(layout, record.getString("name"));
        RenderDetailsField(layout, "Retailers : " + retailer_list.size());
        RenderDescriptionField(layout, "Areas : " + area_list.size() + " , Territories : " + territory_list.size());
        RenderImageField(layout, R.drawable.view_map);
        return layout;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
