/*
 * Lists sale schemes in one of two modes, chosen in onCreateView. Without a retailer_id argument,
 * mRecordsList stays null, the list is left to BaseListFragment, and a sync finish takes the base
 * path. With one, loadData fills mRecordsList before the base view is built, the group key is
 * cleared and isMainModule turns false. The Sync menu button runs a full sync for the current ids,
 * then raiseSyncFinish, which in outlet mode reruns loadData and pushes the result into the
 * adapter.
 */
package com.renroza.salesdiary.SaleScheme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sale schemes list. As the schemes module it shows every stored scheme grouped by bill type.
 * Opened with a retailer_id argument (the "view all" card of a retailer or distributor) it shows,
 * as a flat list, only the schemes that apply to that outlet. Tapping a scheme shows its
 * description.
 */
public class SchemesList extends BaseListFragment {
    public static final BaseLogger aLog = BaseLogger.getLogger(SchemesList.class);
    int retailer_id = 0;
    int territory_id = 0;
    /**
     * "S" is used when the arguments give no type; it is passed on to FetchAdvancedSchemes.
     */
    String type = "S";
    private Boolean isMainModule = true;

    @Override
    public String setFragmentTitle() {
        return "Schemes";
    }

    public SchemesList() {
        // Required empty public constructor
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SaleSchemeDB(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scope = new AppScope(getActivity());
        _AllowSearch = true;
        // Reset on each view creation; it is filled only in outlet mode.
        mRecordsList = null;
        try {
            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("retailer_id")) {
                retailer_id = bundle.getInt("retailer_id");
                territory_id = bundle.getInt("territory_id");
                type = bundle.getString("type", "S");
                isMainModule = false;
                // An empty group key together with the preloaded records gives the flat outlet
                // list.
                SetGroupKey("");
                // Runs before super.onCreateView builds the list view.
                loadData();
            }
        } catch (Exception ex) {
            // A failure is logged and the view is still built.
            aLog.error(ex);
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return view;
    }

    /**
     * The outlet's schemes come from FetchAdvancedSchemes as one row per criteria; their scheme ids
     * are read back from sale_scheme so each scheme is listed once.
     */
    private void loadData() throws Exception {
        SaleSchemeDB schemeDB = new SaleSchemeDB(getActivity());
        // The "all" argument and territory_id go to FetchAdvancedSchemes along with the outlet and
        // type; a missing "schemeData" entry gives null and so an empty list.
        List<OEDataRow> criteria = schemeDB.FetchAdvancedSchemes(retailer_id, type, "all", territory_id).get("schemeData");
        List<String> ids = new ArrayList<>();
        String where = "";
        if (criteria != null) {
            for (OEDataRow row : criteria) {
                String id = row.getString("scheme_id");
                if (!ids.contains(id)) {
                    ids.add(id);
                    where += where.isEmpty() ? "?" : ",?";
                }
            }
        }
        // With no ids, an empty list is used and no "id in ()" query is run.
        if (ids.size() > 0)
            mRecordsList = schemeDB.select("id in (" + where + ")", ids.toArray(new String[ids.size()]));
        else
            mRecordsList = new ArrayList<>();
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow rec, View rowView) throws Exception {
        LinearLayout layout = super.CreateListItemView(context, rec, rowView);
        ShowContextImages(false, layout);
        // name, buy condition, reward, heading
        List<String> details = SaleSchemeDB.GenerateSchemeDetails(rec);
        // Index 0 is the name and index 3 the heading; indexes 1 and 2 are joined with a space as
        // the description.
        RenderNameField(layout, details.get(0));
        RenderDetailsField(layout, details.get(3));
        RenderDescriptionField(layout, details.get(1) + " " + details.get(2));
        return layout;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
        try {
            // The scheme's description is shown in a web view popup; any failure ends in a toast.
            SecondaryComboProductSelector.showWebViewPopup(getActivity(), row.getString("description"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to display scheme details", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // retailer_id 0 marks module mode, so the base class handles the sync finish.
        if (retailer_id == 0) {
            super.raiseSyncFinish(context, intent);
            return;
        }
        try {
            loadData();
            // The reloaded list replaces the adapter's data and the list is redrawn.
            listAdapter.setData(mRecordsList);
            listAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    public void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                closeMenuFragment();
                // territory 0 and retailer 0 make a full scheme sync
                BaseFragment.PerformAsyncTask(getActivity(), "Syncing Schemes . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Uses the screen's current territory and retailer ids, so an outlet-mode
                        // screen syncs for that outlet.
                        SaleSchemeService.performFullSync(getActivity(), territory_id, retailer_id);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Runs after the sync task, with no intent, so the list reloads from the
                        // synced data.
                        raiseSyncFinish(getActivity(), null);
                        return null;
                    }
                });
            }
        });
        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The menu is closed only after the search view opens; an error leaves the
                    // menu open.
                    showSearchView();
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public Boolean isMainModule() {
        // False only when the screen was opened with a retailer_id argument.
        return isMainModule;
    }
}
