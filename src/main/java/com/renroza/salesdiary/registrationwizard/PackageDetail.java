/*
 * Displays the name and description strings from its arguments, and its back label hands control
 * to the activity's back handling so the previous screen reappears.
 */
package com.renroza.salesdiary.registrationwizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;

import in.renroza.base.utils.DrawerItem;

import java.util.List;

/**
 * Shows one package's name and description, passed as "name" and "description" by the info icon
 * of PackageSelectAdapter. Back returns to the package grid.
 */
public class PackageDetail extends BaseFragment {

    View rootView = null;
    Context context = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        context = getActivity();
        // The scope must be set here because the back label's handler calls scope.main().
        scope = new AppScope(this);
        rootView = inflater.inflate(R.layout.package_detail, container, false);
        TextView name = rootView.findViewById(R.id.package_detail_name);
        TextView description = rootView.findViewById(R.id.package_detail_description);
        TextView back = rootView.findViewById(R.id.package_detail_back);

        // Arguments are required: both keys are read without checking the bundle for null.
        Bundle bundle = getArguments();
        name.setText(bundle.getString("name"));
        description.setText(bundle.getString("description"));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity's back handling instead of popping the fragment directly, so
                // whatever the activity does on back also happens here.
                scope.main().onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    protected String setFragmentTitle() {
        return "Package Detail";
    }

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
