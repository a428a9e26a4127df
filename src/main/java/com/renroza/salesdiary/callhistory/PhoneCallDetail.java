/*
 * Shows a single phone call's details in a fragment backed by PhoneCallDB. It sets the title to
 * "Call Details" and renders a fixed subset of the call's columns into the base details layout.
 */
package com.renroza.salesdiary.callhistory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;

import in.renroza.base.errorlog.BaseLogger;

public class PhoneCallDetail extends BaseDetailFragment {
    public final static BaseLogger aLog = BaseLogger.getLogger(PhoneCallDetail.class);

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new PhoneCallDB(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any failure while inflating or rendering is logged and swallowed, and mView is returned
        // in whatever state it reached, so a partly built view can be shown.
        try {
            mView = inflater.inflate(R.layout.base_details_fragment,
                    container, false);
            scope.main().setTitle(getTitle());
            // setHasOptionsMenu lets the menu callbacks above run, and both of them only defer to
            // the base class.
            setHasOptionsMenu(true);

            LinearLayout mainLayout = (LinearLayout) mView
                    .findViewById(R.id.BaseDetailsFragmentMainlayout);


            // Only these six columns are rendered: four as plain fields, call_action_id as a
            // spinner over its many-to-one target, and reminder_time as a selection of the
            // reminder choices defined in PhoneCallDB.
            RenderField(mainLayout, db(getActivity()).getModelColumn("name"));
            RenderField(mainLayout, db(getActivity()).getModelColumn("partner_phone"));
            RenderField(mainLayout, db(getActivity()).getModelColumn("description"));
            RenderField(mainLayout, db(getActivity()).getModelColumn("date"));
            RenderSpinner(mainLayout, db(getActivity()).getModelColumn("call_action_id"));
            RenderSelection(mainLayout, db(getActivity()).getModelColumn("reminder_time"));
        } catch (Exception e) {
            aLog.error(e);
        }

        return mView;
    }

    @Override
    public String setFragmentTitle() {
        return ("Call Details");
    }

}
