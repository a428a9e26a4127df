/*
 * Shows the contact list, either for all contacts or limited to one distributor when a parent_id
 * argument is passed. onCreateView starts a background sync, applies the parent filter and turns
 * off grouping, builds the base view, adds the Sync, Search and Create menu buttons, and loads
 * rows. loadData queries with selectRaw. raiseSyncFinish reloads the rows and refreshes the
 * adapter after a sync. Create opens DistributorContactDetails with the current parent_id, so the
 * form can prefill the distributor.
 */
package com.renroza.salesdiary.distributorcontacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.concurrent.Callable;

public class DistributorContactsList extends BaseListFragment {
    public static final String TAG = "DistributorContactsList";
    public static final BaseLogger aLog = BaseLogger.getLogger(DistributorContactsList.class);
    public static int UpdatedRecords = 0;
    /**
     * 0 means no distributor is selected. It is set to a nonzero value only from the parent_id
     * argument.
     */
    int parent_id = 0;
    /**
     * Set to false when the list is opened for one distributor. It is reported through
     * isMainModule().
     */
    private Boolean isMainModule =  true;

    @Override
    public String setFragmentTitle()
    {
        return "Contacts";
    }
    public DistributorContactsList()
    {
        // Required empty public constructor
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new DistributorContactDB(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scope = new AppScope(getActivity());
        _AllowSearch =  true;
        mRecordsList = null;
        // The sync starts before the view is built and runs in the background. Its completion
        // callback reloads the list, so an early loadData shows only the rows stored before the
        // sync.
        synccontacts();
        try {
            Bundle bundle = getArguments();
            if (bundle.containsKey("parent_id")) {
                addFilter("parent_id",bundle.getInt("parent_id"));

                // An empty group key turns off the default parent_id grouping, since every row
                // here shares the same parent.
                SetGroupKey("");
                isMainModule = false;
                parent_id = bundle.getInt("parent_id");
            }
        }
        catch(Exception ex)
        {
            aLog.error(ex);
        }
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        loadData();
        return view;
    }
    private void loadData()
    {
        // For example, parent_id 12 gives " type not in ('delivery','invoice')   and parent_id =
        // 12". The int is appended directly, and 0 adds no clause.
        String qry = "";
        if(parent_id != 0){
            qry = " and parent_id = " + parent_id;
        }
        mRecordsList =  db(getActivity()).selectRaw(" type not in ('delivery','invoice')  " + qry);
    }

    @Override
    public BaseDetailFragment allowAddNew() {
        if(parent_id == 0)
            return new DistributorContactDetails();
        else {
            DistributorContactDetails frag = new DistributorContactDetails();
            Bundle bundle = new Bundle();
            bundle.putInt("parent_id",parent_id);
            frag.setArguments(bundle);
            return frag;
        }
    }
    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow rec, View rowView) throws Exception
   {
       LinearLayout layout = super.CreateListItemView(context,rec,rowView);
       ShowContextImages(false, layout);
       RenderNameField(layout, rec.getString("name"));
        RenderDetailsField(layout, "Mobile : "+ rec.getString("mobile") );
       RenderDescriptionField(layout, db(getActivity()).getAddress(rec));

       // The row is tagged "Company" when the parent link's value is "false" or "null", or its
       // string form is empty. Otherwise the tag shows the parent distributor's value.
       if(rec.getM2ORecord("parent_id").getValue().equalsIgnoreCase("false") || rec.getM2ORecord("parent_id").getValue().equalsIgnoreCase("null") || rec.getString("parent_id").equalsIgnoreCase("") ) {
           ShowBottomTag("Company", Color.BLUE,layout);
       }

       else
       {
           ShowBottomTag(OEM2ORecord.CheckMany2OneFieldData(rec, "parent_id"), Color.BLACK,layout);
       }
        return layout;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent)
    {
        loadData();
        listAdapter.setData(mRecordsList);
        listAdapter.notifyDataSetChanged();
    }

    public void synccontacts()
    {
        // The first callable runs the sync in the background and discards its status. The second
        // runs afterwards and returns early if the fragment is no longer attached to an activity.
        BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Contacts . . .", new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                DistributorContactService.performSyncData(getActivity());
                return null;
            }
        }, new Callable<String>() {

            @Override
            public String call() {
                    if (getActivity() == null) {
                        return null;
                    }
                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    // setPackage limits this broadcast to receivers in this app.
                    intent.setPackage(getActivity().getPackageName());
                    intent.putExtra("status","Contact Sync Completed");
                    getActivity().sendBroadcast(intent);
                    raiseSyncFinish(getActivity(),intent);
                    loadData();
                return null;
            }
        });
    }

    public void SetAdditionalMenuButton(){

        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // synccontacts starts its own background task.
                synccontacts();

                closeMenuFragment();
            }
        });

        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                try {
                    showSearchView();
                    closeMenuFragment();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // Always passes parent_id, including 0, which sends DistributorContactDetails into its
        // parent lookup branch.
        AddMenuButton("Create", R.drawable.ic_add_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    DistributorContactDetails smResPartners = new DistributorContactDetails();
                    Bundle b = new Bundle();
                    b.putInt("parent_id",parent_id);
                    smResPartners.setArguments(b);
                    new AppScope(getActivity()).main().startDetailFragment(smResPartners, 0);
                    closeMenuFragment();
                }
                catch(Exception ex)
                {
                    MainActivity.aLog.error("Distributor Create Error",ex);
                }

                    closeMenuFragment();

            }

        });

    }
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Boolean isMainModule() {
        return isMainModule;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {

    }
}
