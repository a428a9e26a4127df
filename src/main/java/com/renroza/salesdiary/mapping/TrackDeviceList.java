/*
 * Shows a list of devices from a JSON array string passed in the "devices" argument, through a
 * DeviceListAdapter set on a ListView built in code. If the argument is missing or is not a valid
 * JSON array, an error dialog is shown and the screen goes back.
 */
package com.renroza.salesdiary.mapping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renroza.salesdiary.base.support.BaseFragment;

import in.renroza.base.utils.DrawerItem;

import java.util.List;

import org.json.JSONArray;

public class TrackDeviceList extends BaseFragment {

    private ListView mView = null;
    JSONArray devicelist = new JSONArray();

    public TrackDeviceList() {}

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The ListView is built once and kept across later onCreateView calls; setting the divider
        // to null afterwards means no divider line is drawn.
        if(mView == null){
            mView = new ListView(getActivity());
            mView.setPadding(8, 8, 8, 8);
            mView.setDividerHeight(5);
            mView.setClipToPadding(false);
            mView.setDivider(null);
        }

        if(getArguments().containsKey("devices")){
            try{

                devicelist = new JSONArray(getArguments().getString("devices"));
                DeviceListAdapter adapter = new DeviceListAdapter(mContext, devicelist);
                mView.setAdapter(adapter);
            }catch (Exception e){
                e.printStackTrace();
                // Both failure paths show an alert and call onBackPressed, but the empty list view
                // is still returned.
                ShowAlertDialog(getActivity(), "Error", "Invalid device list passed !!!");
                scope.main().onBackPressed();
            }
        }else{
            ShowAlertDialog(getActivity(), "Error", "Device list not passed !!!");
            scope.main().onBackPressed();
        }

        return mView;
    }

    @Override
    protected String setFragmentTitle() {
        return "Track Device";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
