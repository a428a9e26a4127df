/*
 * Fragment that inflates the delivery-plan home layout and returns it without binding any data;
 * its title, drawer menu and database hooks all return null. The activity is captured as the
 * context in onCreate, and onCreateView sets the host title, creates a preference manager and
 * inflates the view.
 */
package com.renroza.salesdiary.homedashboard.delivaryplan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.util.PreferenceManager;

import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class DeliveryPlanHome extends BaseFragment {
    private Context context;
    private View viewmain;
    PreferenceManager mPref;

    @Override
    protected String setFragmentTitle() {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        // scope is inherited from BaseFragment, and the title passed here is null because
        // setFragmentTitle returns null.
        scope.main().setTitle(setFragmentTitle());

        mPref = new PreferenceManager(getActivity());


        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        viewmain = inflater.inflate(R.layout.fragment_delivery_plan_home, container, false);

        return viewmain;
    }
}
