/*
 * Shows retailers on the shared list and map screen under the title "Retailers", with RetailerDB
 * as its data helper and filtering turned on. Its menu gets a Search button that opens the search
 * view and then closes the menu.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListMapView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class RetailerMapView extends BaseListMapView {

    /**
     * Takes the full list and the already filtered list. The filtered list is set only after the
     * base constructor has received the full one.
     */
    public RetailerMapView(Context context,
            List<OEDataRow> dataList,
            List<OEDataRow> filteredDataList){
        super(context, dataList);
        setFilteredDataList(filteredDataList);
        allowFilter(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The options menu and the Search button are set up only after the base class has built
        // the view, which is kept in mView and returned.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        setAdditionalMenuButtons();
        return mView;
    }

    @Override
    public String setFragmentTitle() {
        return "Retailers";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }

    private void setAdditionalMenuButtons() {
        // The menu fragment is initialised before AddMenuButton adds the Search button to it.
        initMenuFragment();
        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    showSearchView();
                    closeMenuFragment();
                }
        });
    }
}
