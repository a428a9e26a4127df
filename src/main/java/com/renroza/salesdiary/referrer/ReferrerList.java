/*
 * Lists locally stored referrers with name, mobile and email, and adds Create, Filter and Sync
 * buttons to the menu. The rows come from ReferrerDB, which databaseHelper supplies. Create opens
 * ReferrerCreate as a child fragment. Sync runs ReferrerDB.PerformSyncData in the background and
 * then raises the sync-finish event. A back-press handler installed in onCreateView removes itself
 * and the search click listener, and navigates back unless the list was opened from the leads
 * list.
 */
package com.renroza.salesdiary.referrer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.orm.OEDataRow;

import java.util.concurrent.Callable;

public class ReferrerList extends BaseListFragment {

    private Bundle bundle;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ReferrerDB(context);
    }

    @Override
    protected String setFragmentTitle() {
        return "Referrers";
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The records are loaded before super.onCreateView runs, so they are already in place when
        // the base list view is built.
        mRecordsList = db(getActivity()).select();
        View mView = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        // The arguments are read here and checked later by the back handler.
        bundle = getArguments();

        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null, null);
                // When the called_from_leads_list argument is present, the handler only clears
                // itself and the search listener, and no back navigation happens.
                if (!bundle.containsKey("called_from_leads_list")) {

                    scope.main().onBackPressed();
                }
            }
        }, requireActivity());
        return mView;
    }

    private void SetAdditionalMenuButton() {
        initMenuFragment();
        // Opens ReferrerCreate as a child fragment and then closes the floating menu; if
        // startChildFragment throws, the menu stays open and the error is logged.
        AddMenuButton("Create", R.drawable.ic_add_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    scope.main().startChildFragment(new ReferrerCreate(), null, true);
                    closeMenuFragment();
                } catch (Exception ex) {
                    MainActivity.aLog.error("Contact Create Error", ex);
                }
            }
        });
        this.AddMenuButton("Filter", R.drawable.filter_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    showSearchView();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.AddMenuButton("Sync", R.drawable.ic_action_sync, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    // The first callable runs the push and pull off the UI thread. The second runs
                    // after it and calls raiseSyncFinish.
                    PerformAsyncTask(getActivity(),
                            "Fetching referrers . . .",
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {

                                    ReferrerDB.PerformSyncData(mContext);
                                    return null;
                                }
                            },
                            new Callable<String>() {
                                @Override
                                public String call() {
                                    raiseSyncFinish(getActivity(), null);
                                    return null;
                                }
                            });
                    closeMenuFragment();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    @Override
    public LinearLayout CreateListItemView(Context mContext, OEDataRow row, View reusedView) {
        try {
            reusedView = super.CreateListItemView(mContext, row, reusedView);
            RenderNameField(reusedView, row.getString("name"));
            // A stored value of "false", "null", "" or "0", in any case, is shown as not
            // specified. For example, a mobile of FALSE renders as "mobile : Not Specified". Email
            // follows the same rule.
            String mobile = "mobile : " + (row.getString("mobile").equalsIgnoreCase("false")
            || row.getString("mobile").equalsIgnoreCase("null")
                    || row.getString("mobile").equalsIgnoreCase("") || row.getString("mobile").equalsIgnoreCase("0") ?
                    "Not Specified" : row.getString("mobile"));
            RenderDetailsField(reusedView, mobile);
            String mail = "email : " + (row.getString("email").equalsIgnoreCase("false")
                    || row.getString("email").equalsIgnoreCase("null")
                    || row.getString("email").equalsIgnoreCase("") || row.getString("email").equalsIgnoreCase("0") ?
                    "Not Specified" : row.getString("email"));
            RenderDetailsField(reusedView, mail);
            ShowContextImages(false, reusedView);
        } catch (Exception ex) {
            // On any failure, the error is logged and the view is returned as it stands.
            aLog.error(ex);
        }
        return (LinearLayout) reusedView;
    }

    /**
     * Only delegates to the base implementation.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        super.raiseSyncFinish(context, data);
    }

}
