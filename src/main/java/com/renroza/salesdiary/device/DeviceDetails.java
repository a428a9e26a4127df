/*
 * A detail screen for the stored device record. It supplies `DeviceDB` as its data source and sets
 * the title "Device Details". When created, it sets up an `AppScope` and turns off the options
 * menu, leaving the display to `BaseDetailFragment`.
 */
package com.renroza.salesdiary.device;

import android.content.Context;
import android.os.Bundle;

import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.support.AppScope;

public class DeviceDetails extends BaseDetailFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `scope` is inherited from the base fragment and is set here, after `super.onCreate`,
        // using the hosting activity.
        scope = new AppScope(getActivity());
        setHasOptionsMenu(false);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new DeviceDB(context);
    }

    @Override
    public String setFragmentTitle() {
        return "Device Details";
    }
}
