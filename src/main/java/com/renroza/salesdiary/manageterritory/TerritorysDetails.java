/*
 * Shows the detail screen for a territory record, built on the shared base details layout.
 * onCreateView inflates the layout, sets up floating actions and the title, then renders name and
 * code as fields and zone_id as a spinner. Each uses the column definition returned by
 * db(getActivity()).getModelColumn. databaseHelper supplies a ResTerritoryDB for the base
 * fragment.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.BaseDetailFragment;

public class TerritorysDetails extends BaseDetailFragment {

    @Override
    public String setFragmentTitle() {
        return "Territory Details";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.base_details_fragment, container, false);
        LoadFloatingButtons();
        scope.main().setTitle(getTitle());
        setHasOptionsMenu(false);
        setDetailsPageFloatingActions(true);
        // Any rendering failure is logged, and the view is still returned with whatever fields
        // were added before the failure.
        try {
            LinearLayout mainLayout = (LinearLayout) mView.findViewById(R.id.BaseDetailsFragmentMainlayout);
            RenderNewUIField(mainLayout, db(getActivity()).getModelColumn("name"));
            RenderNewUIField(mainLayout, db(getActivity()).getModelColumn("code"));
            // zone_id is shown as a spinner, unlike the two plain fields above it.
            RenderNewUISpinner(mainLayout, db(getActivity()).getModelColumn("zone_id"));


        } catch (Exception e) {
            aLog.error(e);
        }
        return mView;
    }

    @Override
    public Object databaseHelper(Context aContext) throws Exception {
        return new ResTerritoryDB(aContext);
    }

}
