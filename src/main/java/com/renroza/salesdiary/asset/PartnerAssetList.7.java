package com.renroza.salesdiary.asset;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class PartnerAssetList extends BaseTabLayoutFragment {
    int beatplanid;
    int beatscheduleid;
    int partner_id;
    String partner_mid;
    private String partner_type;

    Bundle bundle;
    int target = 0;
    int rental = 0;
    private int visitID = 0;
    private boolean allowActivity;
    private boolean unscheduled_visit;
    private boolean newAssetRedirection;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // The default is "Retailer", and any other type not matched below gets the generic
            // feature flags and the retailer actions screen on back press.
            partner_type = "Retailer";
            bundle = getArguments();
            if (bundle != null){

                if (bundle.containsKey("retailer_mid")){
                    partner_mid = bundle.getString("retailer_mid") ;
                }
                if (bundle.containsKey("beatplanid")) {
                    beatplanid = bundle.getInt("beatplanid");
                }
                if (bundle.containsKey("beatscheduleid")) {
                    beatscheduleid = bundle.getInt("beatscheduleid");
                }
                if (bundle.containsKey("allowActivity")) {
                    allowActivity = bundle.getBoolean("allowActivity");
                }

                if (bundle.containsKey("unscheduled_visit")) {
                    unscheduled_visit = bundle.getBoolean("unscheduled_visit");
                }

                if (bundle.containsKey("visit_id")){
                    visitID  = bundle.getInt("visit_id");
                }
                if (bundle.containsKey("unscheduled_visit")){
                    unscheduled_visit  = bundle.getBoolean("unscheduled_visit");
                }
                // Only the key's presence matters, and its value is never read.
                if (bundle.containsKey("new_clicked")){
                    newAssetRedirection = true;
                }
                if (bundle.containsKey("partner_type")){
                    partner_type = bundle.getString("partner_type");
                }
            }

	        // These two are set before super.onCreateView, which creates mView.
	        ShowAlldataInSeperateTab(false);
	        EnableAsyncPageLoad(false);
            mView = super.onCreateView(inflater, container, savedInstanceState);
	        setHasOptionsMenu(true);
            CardView summaryCard = (CardView) mView.findViewById(R.id.summary_card);
            summaryCard.setVisibility(View.VISIBLE);
            final LinearLayout add_assets_layout = (LinearLayout) mView.findViewById(R.id.add_asset_lyt);
            final LinearLayout tag_assets_layout = (LinearLayout) mView.findViewById(R.id.tag_asset_lyt);

            // This decides the card's final visibility and overrides the VISIBLE set just above.
            if (allowActivity){
                summaryCard.setVisibility(View.VISIBLE);
            }
            else {
                summaryCard.setVisibility(View.GONE);
            }

            // Each partner type reads its own pair of "disable" flags. An installed flag hides the
            // matching layout, and the absence of the flag shows it.
            if (partner_type.equalsIgnoreCase("Project")){
                if (ModulesConfig.IsInstalled("feature_project_disable_asset_tag_existing" , mContext)){
                    tag_assets_layout.setVisibility(View.GONE);
                }
                else{
                    tag_assets_layout.setVisibility(View.VISIBLE);
                }

                if (ModulesConfig.IsInstalled("feature_project_disable_asset_new_request" , mContext)){
                    add_assets_layout.setVisibility(View.GONE);
                }
                else{
                    add_assets_layout.setVisibility(View.VISIBLE);
                }
            }
            else if (partner_type.equalsIgnoreCase("Supplier")){
                if (ModulesConfig.IsInstalled("feature_distributor_disable_asset_tag_existing" , mContext)){
                    tag_assets_layout.setVisibility(View.GONE);
                }
                else{
                    tag_assets_layout.setVisibility(View.VISIBLE);
                }

                if (ModulesConfig.IsInstalled("feature_distributor_disable_asset_new_request" , mContext)){
                    add_assets_layout.setVisibility(View.GONE);
                }
                else{
                    add_assets_layout.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (ModulesConfig.IsInstalled("feature_disable_asset_tag_existing" , mContext)){
                    tag_assets_layout.setVisibility(View.GONE);
                }
                else{
                    tag_assets_layout.setVisibility(View.VISIBLE);
                }

                if (ModulesConfig.IsInstalled("feature_disable_asset_new_request" , mContext)){
                    add_assets_layout.setVisibility(View.GONE);
                }
                else{
                    add_assets_layout.setVisibility(View.VISIBLE);
                }
            }


            add_assets_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                        addAsset(false , true);
                }
            });

            tag_assets_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    addAsset(false ,false);
                }
            });

            // The list view is looked up only if the base has not already set it.
            if (mSearcListView == null)
                mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);

            mSearcListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // position is used as an index into mFilteredDataList, so the list's
                        // adapter must show that list in the same order.
                        onListViewItemClicked(mFilteredDataList.get(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });

	        // handle back button
	        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
		        @Override
		        public void handleOnBackPressed() {
			        // The first back press while the search layout is shown only closes it, and
			        // the page stays open.
			        if (IsSearchVisible() != View.GONE) {
				        hideOffScreenSearchLayout();
			        } else {
                        // The callback is cleared before the whole back stack is popped. The
                        // partner's action screen then starts again with the same bundle, so it
                        // gets back the arguments this page received.
                        scope.main().setOnBackPressed(null, null);
                        scope.main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				        if(partner_type.equalsIgnoreCase("Project")) {
                            scope.main().startChildFragment(new ProjectDetails(), bundle, false);
                        }
                        else if(partner_type.equalsIgnoreCase("Supplier")) {
                            scope.main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle, false);
                        }
                        else{
                            scope.main().startChildFragment(new ConfigurableRetailerActionsFragment() , bundle , false);
                        }
			        }

		        }
	        }, requireActivity());
            SetAditionalMenuButton();
        } catch (Exception e) {
            e.printStackTrace();

            // mView is still returned after this alert and may be null if the failure came before
            // super.onCreateView set it.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void RefreshPage() throws Exception {
        // The whole tab data is reloaded, and this is also the completion step after a sync.
        LoadDataAndSetupTabs();
    }

    public void SetAditionalMenuButton(){

        initMenuFragment();

        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The search covers only the "name" and "code" fields.
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name","code"));
                    closeMenuFragment(); // will close the menu dialog
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    // The sync runs as an async task, and RefreshPage runs as the second callable
                    // after it. The menu is closed right away and does not wait for the sync to
                    // finish.
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing Assets", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            AssetService.performAssetSync(getActivity(),false);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseFragment.aLog.error(e);
                }

                closeMenuFragment(); // will close the menu dialog
            }
        });

    }

    /**
     * @see BaseTabLayoutFragment#AsyncPageLoadCompleteCallback()
     * As soon as async page load is completed, selects the last tab when opened for a new asset.
     */
    @Override
    protected void AsyncPageLoadCompleteCallback() {
        super.AsyncPageLoadCompleteCallback();
        if (newAssetRedirection){
            // The tab count minus one is the last tab. With four tabs, getTabAt(3) is selected.
            tabLayout.selectTab(tabLayout.getTabAt(tabLayout.getTabCount()-1));
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new PartnerAssetDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<DrawerItem>();
    }

    private List<OEDataRow> selectpartnerAssets() {
        List<OEDataRow> data = new ArrayList<>();
        try {

            // Each partner asset is built as one row from this query, and the later activity and
            // service passes append more rows after it. Any exception in any pass is caught below,
            // so the result keeps whatever rows were gathered up to that point.
            String query = "select pa.*, sa.allow_serial_no, sa.allow_verification, sa.id as asset_id, sa.name as asset_name, sa.type as type,sa.code as asset_code, sa.active as asset_active, sa.rental_value as rental_value, sa.next_activity_days as next_activity_days  from partner_asset pa LEFT OUTER JOIN sale_asset sa on sa.id= pa.asset_id   WHERE  pa.active = 'true' and pa.partner_id= "+partner_id+" order by create_date desc";

            Cursor cursor = new PartnerAssetDB(getActivity()).RawQuery(query);

            List<OEColumn> mCol = new PartnerAssetDB(getActivity()).getModelColumns();
            mCol.addAll(new PartnerAssetDB(getActivity()).getDefaultCols());
            mCol.add(new OEColumn("asset_id", "Asset Id",BaseFields.integer()));
            mCol.add(new OEColumn("asset_name", "Asset Name",BaseFields.varchar(50)));
            mCol.add(new OEColumn("type", "Asset Type",BaseFields.varchar(50)));
            mCol.add(new OEColumn("asset_code", "Asset Code",BaseFields.integer()));
            mCol.add(new OEColumn("asset_active", "Asset Active", BaseFields.bool()));
            mCol.add(new OEColumn("allow_serial_no", "allow_serial_no", BaseFields.bool()));
            mCol.add(new OEColumn("allow_verification", "allow_verification", BaseFields.bool()));
            mCol.add(new OEColumn("rental_value", "Rental Value", BaseFields.varchar(50)));
            mCol.add(new OEColumn("next_activity_days", "next_activity_days", BaseFields.integer()));


            if (cursor.moveToFirst()) {
                do {
                    OEDataRow mRow = new OEDataRow();
                    for (OEColumn col : mCol) {
                        mRow.put(col.getName(), db(getActivity()).createRowData(col, cursor));
                    }

                    // A competitor flag takes precedence, so the renewal relabelling below is
                    // skipped for competitor rows.
                    if (mRow.hasField("is_competitor") && mRow.getBoolean("is_competitor")){
                        mRow.put("status", "competitor");
                    }
                    else{
                        if (mRow.hasField("end_date")) {
                            String date_today = OEDate.getDay();
                            // diff_days runs from today to end_date and is negative once end_date
                            // has passed. Example: with end_date ten days ahead, 10 < 15 relabels
                            // a deployed row as "upcoming renewal"; five days ago gives -5 and
                            // "pending renewal".
                            int diff_days = OEDate.getCountOfDays(date_today, mRow.getString("end_date"));

                            if (mRow.getString("status").equalsIgnoreCase("deployed") && diff_days < 0) {
                                mRow.put("status", "pending renewal");
                            } else if (mRow.getString("status").equalsIgnoreCase("deployed") && diff_days < 15) {
                                mRow.put("status", "upcoming renewal");
                            }
                        }
                    }

                    // This runs after the renewal check, so only rows still "deployed" become
                    // "Unverified"; a row already relabelled for renewal keeps that status.
                    if (mRow.hasField("allow_verification") && mRow.getBoolean("allow_verification") && mRow.hasField("status") && mRow.getString("status").equalsIgnoreCase("deployed")){
                        mRow.put("status", "Unverified");
                    }

                    target = target+ mRow.getInt("target");
                    rental = rental+ mRow.getInt("rental");


                    AssetActivityDB activityDB = new AssetActivityDB(getActivity());
                    // The activities are ordered newest first, so index 0 supplies the latest
                    // activity for this asset.
                    List<OEDataRow> activities = activityDB.selectRaw("partner_asset_id = "+mRow.getInt("id") ," ORDER BY activity_date desc");
                    if (activities.size() >0){
                        mRow.put("activity_id" , activities.get(0).getInt("id"));
                        mRow.put("activity_local_path" , activities.get(0).getString("local_path"));
                        mRow.put("activity_store_fname" , activities.get(0).getString("store_fname"));
                        mRow.put("activity_comments" , activities.get(0).getString("comments"));
                        mRow.put("activity_date" , activities.get(0).getString("activity_date"));
                        AssetMasterDB masterDB = new AssetMasterDB(getActivity());
                        // condition_id holds the condition's name, not its id, which matches the
                        // am.name alias used in the activity query below.
                        mRow.put("condition_id",  masterDB.select(activities.get(0).getM2ORecord("condition_id").getID()).getString("name"));
                    }

                    data.add(mRow);
                } while (cursor.moveToNext());
            }
            cursor.close();

            // The WHERE clause on pa columns drops any activity with no matching active partner
            // asset, so these LEFT joins keep only activities of this partner's active assets.
            String query_activity = "select aa.id as activity_id, aa.local_path as activity_local_path, aa.store_fname as activity_store_fname, aa.comments as activity_comments, aa.activity_date, am.name as condition_id ,pa.*, sa.id as asset_id, sa.name as asset_name, sa.type as type,sa.code as asset_code, sa.active as asset_active, sa.rental_value as rental_value, sa.next_activity_days as next_activity_days, sa.allow_serial_no, sa.allow_verification  from asset_activity aa  LEFT OUTER JOIN  partner_asset pa on pa.id= aa.partner_asset_id   LEFT OUTER JOIN  asset_master am on am.id= aa.condition_id   LEFT OUTER JOIN sale_asset sa on sa.id= pa.asset_id   WHERE  pa.active = 'true' and pa.partner_id= "+partner_id+" ORDER BY aa.activity_date desc";

            Cursor cursor_activity = new PartnerAssetDB(getActivity()).RawQuery(query_activity);


            if (cursor_activity.moveToFirst()) {
                do {
                    OEDataRow mRow = new OEDataRow();
                    // mCol is reused here, so this query must alias its sale_asset columns to the
                    // same names as the first query (asset_id, asset_name, asset_code and the
                    // rest).
                    for (OEColumn col : mCol) {
                        mRow.put(col.getName(), db(getActivity()).createRowData(col, cursor_activity));
                    }

                    mRow.put("status", "Activity");
                    // Columns 0 to 5 are read by position and follow the order of the select list.
                    // Reordering that list would put the wrong values under these keys.
                    mRow.put("activity_id", cursor_activity.getInt(0));
                    mRow.put("activity_local_path", cursor_activity.getString(1));
                    mRow.put("activity_store_fname", cursor_activity.getString(2));
                    mRow.put("activity_comments", cursor_activity.getString(3));
                    mRow.put("activity_date", cursor_activity.getString(4));
                    mRow.put("condition_id", cursor_activity.getString(5));


                    data.add(mRow);
                } while (cursor_activity.moveToNext());
            }
            cursor_activity.close();

	        // Service rows are added only when this feature is installed; otherwise the list has
	        // asset and activity rows only.
	        if (ModulesConfig.IsInstalled("feature_raise_asset_service_request", mContext)) {
		        String query_service = "select sr.id as service_id, sr.comments as service_comments, sr.req_date, st.name as service_type, sr.status as service_status ,pa.*, sa.id as asset_id, sa.name as asset_name, sa.type as type,sa.code as asset_code, sa.active as asset_active, sa.rental_value as rental_value, sa.next_activity_days as next_activity_days, sa.allow_serial_no, sa.allow_verification  from service_requests sr  LEFT OUTER JOIN  partner_asset pa on pa.id= sr.partner_asset_id   LEFT OUTER JOIN  service_types st on st.id= sr.type_id   LEFT OUTER JOIN sale_asset sa on sa.id= pa.asset_id   WHERE  pa.active = 'true' and pa.partner_id= " + partner_id + " ORDER BY sr.req_date desc";

		        Cursor cursor_service = new PartnerAssetDB(getActivity()).RawQuery(query_service);


		        if (cursor_service.moveToFirst()) {
			        do {
				        OEDataRow mRow = new OEDataRow();
				        for (OEColumn col : mCol) {
					        mRow.put(col.getName(), db(getActivity()).createRowData(col, cursor_service));
				        }

				        mRow.put("status", "Service");
				        // Columns 0 to 4 follow the select order of query_service, and the service
				        // comments are stored under "comments", not "service_comments".
				        mRow.put("service_id", cursor_service.getInt(0));
				        mRow.put("comments", cursor_service.getString(1));
				        mRow.put("req_date", cursor_service.getString(2));
				        mRow.put("service_type", cursor_service.getString(3));
				        mRow.put("service_status", cursor_service.getString(4));


				        data.add(mRow);
			        } while (cursor_service.moveToNext());
		        }
		        cursor_service.close();
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
