/*
 * A list screen over TerritoryDistributorCategDB built on BaseListFragment. Each row shows the
 * category as its name and the distributor as its details. The same class supplies its own drawer
 * entry, "Product Mapping", which opens a new instance of this fragment. onCreate sets the
 * AppScope before onCreateView enables the options menu and defers to the base class for layout.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class TerritoryDistributorCategList extends BaseListFragment {
    public static final String TAG = TerritoryDistributorCategList.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base list loads its rows through the database helper returned here.
        return new TerritoryDistributorCategDB(context);
    }

    @Override
    public String setFragmentTitle() {
        return "Territory Distributor Categ";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        List<DrawerItem> menu = new ArrayList<>();
        // The drawer holds a fresh fragment instance, separate from the one building the menu.
        TerritoryDistributorCategList fr = new TerritoryDistributorCategList();
        menu.add(new DrawerItem(TAG, "Product Mapping", 13, fr));
        return menu;
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row, View convertView) {
        try {
            // The base class builds or recycles the row first, and the name and details fields are
            // then overwritten with the many-to-one values.
            convertView = super.CreateListItemView(context, row, convertView);
            RenderNameField(convertView, OEM2ORecord.CheckMany2OneFieldData(row ,"categ_id"));
            RenderDetailsField(convertView , "Distr : "+ OEM2ORecord.CheckMany2OneFieldData(row ,"distributor_id"));
            // Context images are turned off for every row.
            ShowContextImages(false, convertView);
        } catch (Exception e) {
            // If rendering fails, the error is logged and the row is returned as far as it was
            // built. The cast assumes the base class produced a LinearLayout.
            aLog.error(e);
        }
        return (LinearLayout) convertView;
    }

    Boolean addProductToTerritory(){
        return false;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {

    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

}
