/*
 * Lists every partner asset in the local database as a card showing a derived status and a
 * sales-target progress bar, and offers a card for requesting new assets for partners.
 * onCreateView reads the visit arguments, builds the allowed partner-type filter from installed
 * modules, and wires the request card, list clicks, back handling and menu buttons. LoadData fills
 * the list from selectRequestAssets, and CreateListItemView binds each row. A row click reloads
 * the full record by mid through getPartnerAssetRow before handing it to
 * PartnerAssetList.clickAction. Sync from the menu or a sync-finish broadcast calls RefreshPage to
 * rebuild the tabs.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.addressbook.AddressBookPopup;
import com.renroza.salesdiary.base.BaseListCallBack;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment over the partner_asset table; databaseHelper returns PartnerAssetDB, and
 * unscheduled_visit and visitID from the arguments are forwarded to every request popup and click
 * action it opens.
 */
public class PartnerList extends BaseTabLayoutFragment {
    public static final String TAG = "PartnerList";
    public static int UpdatedRecords = 0;
    /**
     * Defaults to true when the argument is missing, so a fragment opened without arguments
     * behaves as an unscheduled visit.
     */
    boolean unscheduled_visit;
    /**
     * Zero when no visit_id argument was passed; forwarded unchanged to PartnerAssetList.
     */
    int visitID;
    /**
     * Kept as a field because the back-press callback reads called_from_notification from it long
     * after onCreateView returns.
     */
    Bundle bundle;
    Typeface openSanSemiBold, openSanReg, openSanBold;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything is inside one try, so any failure shows the alert dialog and still returns
        // mView, which is null if the failure came before super.onCreateView.
        try {
            bundle = this.getArguments();
            // containsKey is checked first so that a missing key falls to the else branch and
            // yields true instead of the false that getBoolean returns for an absent key.
            if (bundle != null && bundle.containsKey("unscheduled_visit")) {
                unscheduled_visit = bundle.getBoolean("unscheduled_visit");
            } else {
                unscheduled_visit = true;

            }
            if (bundle != null && bundle.containsKey("visit_id")) {
                visitID = bundle.getInt("visit_id");
            } else {
                visitID = 0;

            }
            openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            // An empty sale_asset table only raises a toast; the screen still loads, since partner
            // assets are read from partner_asset.
            if (new SaleAssetDB(getActivity()).select().size() < 1)
                Toast.makeText(getActivity(), "No " + LabelConfigModel.Asset + " found, try performing master sync!",
                        Toast.LENGTH_SHORT).show();
            // Both base-class flags are set before super.onCreateView runs on the line below.
            ShowAlldataInSeperateTab(false);
            EnableAsyncPageLoad(false);
            // The base class supplies the root view; every findViewById below, including the
            // request card and the search list, looks inside it.
            mView = super.onCreateView(inflater, container, savedInstanceState);
            setHasOptionsMenu(true);
            CardView cardView = (CardView) mView.findViewById(R.id.request_card);
            // Partner types for which a new asset request may be raised
            String entity_filter = "";
            // Retailers qualify only when strict retailer check-in is off, the asset module is
            // installed and new retailer requests are not disabled. With all three partner types
            // enabled the filter ends up as "retailer, supplier, project"; with only the
            // distributor module it is just "supplier".
            if (!ModulesConfig.IsInstalled("feature_retailer_checkin_strict", mContext)
                    && ModulesConfig.IsInstalled("module_asset_management", mContext)
                    && !ModulesConfig.IsInstalled("feature_disable_asset_new_request", mContext)) {
                entity_filter = "retailer";
            }
            // Unlike retailers and projects, suppliers are not gated by a strict check-in flag,
            // only by the module and its disable-request flag.
            if (ModulesConfig.IsInstalled("module_distributor_asset", mContext)
                    && !ModulesConfig.IsInstalled("feature_distributor_disable_asset_new_request", mContext)) {
                // Empty-string test decides whether a separator is needed, so the filter never
                // starts with a comma.
                if (entity_filter.equalsIgnoreCase(""))
                    entity_filter = "supplier";
                else
                    entity_filter += ", supplier";
            }
            if (!ModulesConfig.IsInstalled("feature_project_checkin_strict", mContext)
                    && ModulesConfig.IsInstalled("module_project_asset", mContext)
                    && !ModulesConfig.IsInstalled("feature_project_disable_asset_new_request", mContext)) {
                if (entity_filter.equalsIgnoreCase(""))
                    entity_filter = "project";
                else
                    entity_filter += ", project";
            }
            // An empty filter means no partner type may raise a request, so the request card is
            // hidden and gets no click listener.
            if (entity_filter.equalsIgnoreCase(""))
                cardView.setVisibility(View.GONE);
            else {
                cardView.setVisibility(View.VISIBLE);
                // Effectively final copy so the anonymous listener can capture the filter built
                // above.
                String finalEntityFilter = entity_filter;
                cardView.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        AddressBookPopup instance = AddressBookPopup.getInstance(mContext);
                        // Opens the address book in selection mode restricted to the allowed
                        // partner types; the callback receives whatever rows the user picked.
                        instance.show("host", finalEntityFilter, false, false, false, "selection", null, new BaseListCallBack() {
                            @Override
                            public void onCreateCallBack(List<OEDataRow> lst, Bundle bundle) {
                                try {
                                    // The whole selection list goes to the request popup; an empty
                                    // selection only shows a toast asking for an entity.
                                    if (lst.size() > 0) {
                                        PartnerAssetList.showRequestAssetPopup(mContext, true, lst, 0, 0, unscheduled_visit, visitID);
                                    } else
                                        Toast.makeText(mContext, "Kindly select an Entity to Request Asset", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The popup heading is overwritten after show has been called.
                        instance.heading.setText("Select Partner");
                    }
                });
            }
            // Reuses the list view if the base class already assigned it; otherwise it is looked
            // up in the inflated layout.
            if (mSearcListView == null)
                mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);

            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The position indexes mFilteredDataList; any exception, such as an index
                        // outside that list, is only printed.
                        onListViewItemClicked(mFilteredDataList.get(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // Back press first closes an open search layout; otherwise it unregisters this handler
            // and either goes home, when opened from a notification, or performs the normal back.
            // The handler is cleared before startHomeFragment or onBackPressed so that the same
            // press is not routed back into this callback.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (IsSearchVisible() != View.GONE)
                        hideOffScreenSearchLayout();
                    else if (bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification")) {

                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }
            }, requireActivity());
            // Adds the Search and Sync buttons to the menu fragment; the title below uses the same
            // text as setFragmentTitle.
            SetAditionalMenuButton();
            scope.main().setTitle("Partner " + LabelConfigModel.Asset);
        } catch (Exception e) {
            e.printStackTrace();
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * OverRiding MEnu Options to Enable Search Option
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        // The search icon opens the same name-only search that the Search menu button opens.
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOffscreenSearchLayout("Search by name", Collections.singletonList("name"));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reloads the data and rebuilds the tabs
     */
    @Override
    public void RefreshPage() throws Exception {
        // Reloads data and rebuilds the tabs; it is used by the Sync button after the sync task
        // finishes and by raiseSyncFinish.
        LoadDataAndSetupTabs();
    }


    @Override
    public void LoadData() {
        try {
            // Errors inside selectRequestAssets are handled there, so this catch only covers
            // setDataList.
            List<OEDataRow> lst = selectRequestAssets();
            setDataList(lst);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one row per partner asset, newest first, with a display status derived from the
     * stored status, dates and flags. On an empty result it returns a single placeholder row; on
     * an error it returns whatever had been collected, possibly nothing, with no placeholder.
     */
    private List<OEDataRow> selectRequestAssets() {
        List<OEDataRow> lst = new ArrayList<>();
        try {
            // Retailers join when partner_type is null, empty or anything other than supplier and
            // project, and rr.* supplies their name column; suppliers and projects fill
            // distributor_name or project_name instead. Beats join through the retailer only, so
            // only retailer rows can have beat_name, and group by pa.id folds several beats into
            // one comma-separated string. coalesce makes a missing target 0.
            String query = "select distinct pa.id as partner_asset_id, pa.config_json," +
                    "pa.partner_type,rp.name as project_name, " +
                    "rd.name as distributor_name, rr.*, group_concat(bp.name, ',') as beat_name, " +
                    "pa.create_date as asset_create_date, pa.name as partner_asset_name, " +
                    "pa.rental as rental, pa.end_date, coalesce(pa.target, 0) as target, " +
                    "ru.user_name as salesman, sa.id as asset_id, sa.name as asset_name, " +
                    "sa.type as type, sa.code as asset_code, pa.status as status, " +
                    "pa.start_date as start_date, sa.allow_verification," +
                    "pa.mid as partner_asset_mid, pa.renewal, sa.code as asset_code, " +
                    "pa.comments, am.name as reason,pa.reviewed,pa.deployed,pa.is_competitor from partner_asset pa " +
                    " left join res_retailer rr on rr.id = pa.partner_id and lower(ifnull(pa.partner_type, '')) not in ('supplier', 'project')" +
                    " left join res_distributor rd on rd.id = pa.partner_id and lower(pa.partner_type) = 'supplier'" +
                    " left join res_projects rp on rp.id = pa.partner_id and lower(pa.partner_type) = 'project'" +
                    " left join beat_plan_retailer bpr on bpr.retailer_id = rr.id " +
                    " left join beat_plan bp on bp.id = bpr.beat_plan_id " +
                    " left join res_users ru on ru.id = pa.salesman_id " +
                    " left join sale_asset sa on sa.id = pa.asset_id " +
                    " left join asset_master am on am.id = pa.reason_id " +
                    " group by pa.id order by pa.create_date desc";
            // The cursor is closed in the finally block below even if building a row throws.
            Cursor mcursor = db(getActivity()).RawQuery(query);
            try {
            // Only the columns listed here are copied from the cursor, each converted by
            // createRowData according to its field type, so a selected column must also be listed
            // here to reach the row.
            List<OEColumn> cols = new ArrayList<>();
            cols.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
            cols.add(new OEColumn("partner_asset_id", "Partner Asset Id", BaseFields.integer()));
            cols.add(new OEColumn("asset_id", "Asset Id", BaseFields.integer()));
            cols.add(new OEColumn("partner_asset_name", "Partner Asset Name", BaseFields.varchar(50)));
            cols.add(new OEColumn("asset_name", "Asset Name", BaseFields.varchar(50)));
            cols.add(new OEColumn("beat_name", "Beat Name", BaseFields.varchar(50)));
            cols.add(new OEColumn("asset_code", "asset_code", BaseFields.varchar(50)));
            cols.add(new OEColumn("type", "type", BaseFields.varchar(50)));
            cols.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
            cols.add(new OEColumn("project_name", "project_name", BaseFields.varchar(50)));
            cols.add(new OEColumn("distributor_name", "distributor_name", BaseFields.varchar(50)));
            cols.add(new OEColumn("status", "status", BaseFields.varchar(50)));
            cols.add(new OEColumn("target", "Target", BaseFields.numeric()));
            cols.add(new OEColumn("salesman", "salesman", BaseFields.varchar(50)));
            cols.add(new OEColumn("rental", "Rental Paid", BaseFields.varchar(50)));
            cols.add(new OEColumn("partner_asset_mid", "partner_asset_mid", BaseFields.varchar(50)));
            cols.add(new OEColumn("end_date", "End Time", BaseFields.datetime()));
            cols.add(new OEColumn("asset_create_date", "asset_create_date", BaseFields.datetime()));
            cols.add(new OEColumn("comments", "Comments", BaseFields.varchar(256)));
            cols.add(new OEColumn("reason", "Reason", BaseFields.varchar(50)));
            cols.add(new OEColumn("reviewed", "reviewed", BaseFields.varchar(256)));
            cols.add(new OEColumn("deployed", "deployed", BaseFields.bool()));
            cols.add(new OEColumn("is_competitor", "is_competitor", BaseFields.bool()));
            cols.add(new OEColumn("allow_verification", "allow_verification", BaseFields.bool()));
            cols.add(new OEColumn("config_json", "config_json", BaseFields.json()));
            // moveToFirst is false on an empty result, so no rows are added and the placeholder
            // below takes over.
            if (mcursor.moveToFirst()) {
                do {
                    OEDataRow obj = new OEDataRow();
                    for (OEColumn col : cols) {
                        obj.put(col.getName(), db(getActivity()).createRowData(col, mcursor));
                    }
                    // Status precedence: competitor wins, then "Unverified" for a deployed asset
                    // whose asset allows verification, then renewal states for approved assets
                    // with an end_date.
                    if (obj.hasField("is_competitor") && obj.getBoolean("is_competitor")) {
                        obj.put("status", "competitor");
                    } else if (obj.hasField("allow_verification") && obj.getBoolean("allow_verification") && (obj.hasField("status") && obj.getString("status").equalsIgnoreCase("deployed"))) {
                        obj.put("status", "Unverified");
                    } else if (obj.hasField("end_date")) {
                        // Days run from today to end_date as counted by getCountOfDays; for an
                        // approved asset a count of -3 gives "pending renewal", 10 gives "upcoming
                        // renewal", and 20 leaves "approved" unchanged.
                        String today = OEDate.getDay();
                        int days = OEDate.getCountOfDays(today, obj.getString("end_date"));
                        if (obj.getString("status").equalsIgnoreCase("approved") && days < 0) {
                            obj.put("status", "pending renewal");
                        } else if (obj.getString("status").equalsIgnoreCase("approved") && days < 15) {
                            obj.put("status", "upcoming renewal");
                        }
                    }
                    // Rows are added in the query's order, newest create_date first.
                    lst.add(obj);
                } while (mcursor.moveToNext());
            }
            } finally {
                mcursor.close();
            }

            // Placeholder row so the list shows the empty-state card
            if (lst.size() == 0) {
                // The placeholder carries only status and no partner_asset_id, which is exactly
                // what CreateListItemView tests to switch to the no_asset card.
                OEDataRow obj = new OEDataRow();
                obj.put("status", "no asset");
                lst.add(obj);
            }
        } catch (Exception e) {
            // An exception inside the cursor loop lands here after the finally block has closed
            // the cursor, skipping the placeholder check, so the caller may get a partial or empty
            // list.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Load " + LabelConfigModel.Asset, Toast.LENGTH_SHORT).show();
        }
        return lst;
    }

    /**
     * Loads the newest active partner asset with the given mid, joined to its sale asset, and adds
     * the latest activity. It never returns null: no match or any error yields an empty row, which
     * callers detect through the absence of id.
     */
    public static OEDataRow getPartnerAssetRow(String mid, Context context) {

        OEDataRow dataRow = new OEDataRow();
        try {
            // String.valueOf turns a null mid into "null"; doubling single quotes keeps the value
            // inside the SQL literal, so O'Neil becomes O''Neil.
            String safeMid = String.valueOf(mid).replace("'", "''");
            // Active is compared as the text 'true'; the newest matching record comes first and is
            // the only one read.
            String query = "select pa.*, sa.allow_serial_no, sa.allow_verification, sa.id as asset_id, sa.name as asset_name, sa.type as type,sa.datas as asset_image,sa.code as asset_code, sa.active as asset_active, sa.rental_value as rental_value, sa.next_activity_days as next_activity_days from partner_asset pa LEFT OUTER JOIN sale_asset sa on sa.id= pa.asset_id WHERE  pa.active = 'true' and pa.mid= '" + safeMid + "' order by create_date desc";
            Cursor cursor = new PartnerAssetDB(context).RawQuery(query);
            try {

            // Starts from the model's own columns plus the default columns, then appends the
            // sale_asset fields the query aliases, so the row can be handed to
            // PartnerAssetList.clickAction without another lookup.
            List<OEColumn> cols = new PartnerAssetDB(context).getModelColumns();
            cols.addAll(new PartnerAssetDB(context).getDefaultCols());
            cols.add(new OEColumn("asset_id", "Asset Id", BaseFields.integer()));
            cols.add(new OEColumn("asset_name", "Asset Name", BaseFields.varchar(50)));
            cols.add(new OEColumn("type", "Asset Type", BaseFields.varchar(50)));
            cols.add(new OEColumn("asset_image", "Asset Image", BaseFields.blob()));
            cols.add(new OEColumn("asset_code", "Asset Code", BaseFields.varchar(50)));
            cols.add(new OEColumn("asset_active", "Asset Active", BaseFields.bool()));
            cols.add(new OEColumn("allow_serial_no", "allow_serial_no", BaseFields.bool()));
            cols.add(new OEColumn("allow_verification", "allow_verification", BaseFields.bool()));
            cols.add(new OEColumn("rental_value", "Rental Value", BaseFields.varchar(50)));
            cols.add(new OEColumn("next_activity_days", "next_activity_days", BaseFields.integer()));
            // Only the first cursor row is read; with no match the row stays empty.
            if (cursor.moveToFirst()) {
                for (OEColumn col : cols)
                    dataRow.put(col.getName(), new PartnerAssetDB(context).createRowData(col, cursor));
                // Here renewal states key off "deployed", not "approved", and the Unverified check
                // runs afterwards. A deployed, verifiable asset with 20 days left becomes
                // "Unverified", while one with 10 days left becomes "upcoming renewal" and then
                // fails the deployed test.
                if (dataRow.hasField("is_competitor") && dataRow.getBoolean("is_competitor")) {
                    dataRow.put("status", "competitor");
                } else if (dataRow.hasField("end_date")) {
                    int days = OEDate.getCountOfDays(OEDate.getDay(), dataRow.getString("end_date"));
                    if (dataRow.getString("status").equalsIgnoreCase("deployed") && days < 0) {
                        dataRow.put("status", "pending renewal");
                    } else if (dataRow.getString("status").equalsIgnoreCase("deployed") && days < 15) {
                        dataRow.put("status", "upcoming renewal");
                    }
                }
                if (dataRow.hasField("allow_verification") && dataRow.getBoolean("allow_verification") && (dataRow.hasField("status") && dataRow.getString("status").equalsIgnoreCase("deployed"))) {
                    dataRow.put("status", "Unverified");
                }

                // Latest asset activity for this partner asset
                List<OEDataRow> activityrows = new AssetActivityDB(context).selectRaw("partner_asset_id = " + dataRow.getInt("id"), " ORDER BY activity_date desc");
                if (activityrows.size() > 0) {
                    dataRow.put("activity_id", activityrows.get(0).getInt("id"));
                    dataRow.put("activity_local_path", activityrows.get(0).getString("local_path"));
                    dataRow.put("activity_store_fname", activityrows.get(0).getString("store_fname"));
                    dataRow.put("activity_comments", activityrows.get(0).getString("comments"));
                    dataRow.put("activity_date", activityrows.get(0).getString("activity_date"));
                    // condition_id is replaced by the condition's name text; if select returns
                    // null the original value stays.
                    OEDataRow condition = new AssetMasterDB(context).select(activityrows.get(0).getM2ORecord("condition_id").getID());
                    if (condition != null) {
                        dataRow.put("condition_id", condition.getString("name"));
                    }
                }
            }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after some fields were filled discards them, so callers never see a
            // half-built row.
            dataRow = new OEDataRow();
        }
        return dataRow;
    }

    /**
     * initMenuFragment runs before any AddMenuButton call; each button closes the menu fragment
     * after acting.
     */
    public void SetAditionalMenuButton() {

        initMenuFragment();

        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    showOffscreenSearchLayout("Search by name", Collections.singletonList("name"));
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The first callable runs the asset sync and the second refreshes the page; a
                    // failure to start the task is printed and logged.
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing " + LabelConfigModel.Asset + " . . . ", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            AssetService.performAssetSync(getActivity(), false);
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
                // Runs right after the task is started, so the menu closes without waiting for the
                // sync to finish.
                closeMenuFragment();
            }
        });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new PartnerAssetDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // No drawer entries for this screen.
        return new ArrayList<DrawerItem>();
    }

    /**
     * Binds one row onto a recycled or newly inflated card, using a ViewHolder stored in the view
     * tag to avoid repeated lookups.
     */
    @Override
    public View CreateListItemView(View convertView, OEDataRow row) {
        View vi = convertView;
        try {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent; the holder is attached through setTag so recycled
                // views skip all the findViewById calls.
                vi = layoutInflater.inflate(R.layout.partner_list_item, null);
                holder = new ViewHolder();
                holder.container_view = (CardView) vi.findViewById(R.id.retailer_card_view);
                holder.no_asset = (CardView) vi.findViewById(R.id.no_asset);
                holder.tvRetailerName = (TextView) vi.findViewById(R.id.tvRetailerName);
                holder.tvAsset = (TextView) vi.findViewById(R.id.tvAsset);
                holder.txvAssetName = (TextView) vi.findViewById(R.id.txvAssetName);
                holder.tvAssetName = (TextView) vi.findViewById(R.id.tvAssetName);
                holder.tvBeat = (TextView) vi.findViewById(R.id.tvBeat);
                holder.tvSalesman = (TextView) vi.findViewById(R.id.tvSalesman);
                holder.txvRentPaid = (TextView) vi.findViewById(R.id.txvRentPaid);
                holder.tvRentPaid = (TextView) vi.findViewById(R.id.tvRentPaid);
                holder.txvtarget = (TextView) vi.findViewById(R.id.txvtarget);
                holder.tvAchieved = (TextView) vi.findViewById(R.id.tvAchieved);
                holder.txvAchieved = (TextView) vi.findViewById(R.id.txvAchieved);
                holder.tvTarget = (TextView) vi.findViewById(R.id.tvTarget);
                holder.tvlmsales = (TextView) vi.findViewById(R.id.tvlmsales);
                holder.txvlmsales = (TextView) vi.findViewById(R.id.txvlmsales);
                holder.txvCreateDate = (TextView) vi.findViewById(R.id.txvCreateDate);
                holder.layoutApprovedAsset = (LinearLayout) vi.findViewById(R.id.layoutApprovedAsset);
                holder.layoutPendingAsset = (LinearLayout) vi.findViewById(R.id.layoutPendingAsset);
                holder.layoutRejectedAsset = (LinearLayout) vi.findViewById(R.id.layoutRejectedAsset);
                holder.progressRetailerSales = (RoundCornerProgressBar) vi.findViewById(R.id.progressRetailerSales);
                holder.achievement_lyt = vi.findViewById(R.id.achievement_lyt);
                holder.layoutRenewal = vi.findViewById(R.id.layoutRenewal);
                holder.reason_lyt = vi.findViewById(R.id.reason_lyt);
                holder.txvReason = vi.findViewById(R.id.txvReason);
                holder.tvReason = vi.findViewById(R.id.tvReason);
                holder.txvComments = vi.findViewById(R.id.txvComments);
                holder.tvComments = vi.findViewById(R.id.tvComments);
                holder.layoutEndedAsset = vi.findViewById(R.id.layoutEndedAsset);
                holder.tvEndedRenewal = vi.findViewById(R.id.tvEndedRenewal);
                holder.img_reviewed = vi.findViewById(R.id.img_reviewed);
                holder.txtreviewed = vi.findViewById(R.id.txtreviewed);
                holder.txv_asset_name = vi.findViewById(R.id.txv_asset_name);
                holder.layoutPartnerType = vi.findViewById(R.id.layoutPartnerType);
                holder.txvPartnerType = vi.findViewById(R.id.txvPartnerType);
                holder.beatLyt = vi.findViewById(R.id.beatLyt);
                holder.rejectReasonLyt = vi.findViewById(R.id.rejectReasonLyt);
                holder.tvRejectReason = vi.findViewById(R.id.tvRejectReason);
                vi.setTag(holder);
            } else
                holder = (ViewHolder) vi.getTag();

            // Empty state is judged on the whole mOriginalDataList, not on this row: only a single
            // row lacking partner_asset_id, which is the placeholder, hides the asset card.
            if (mOriginalDataList.size() == 1 && !mOriginalDataList.get(0).hasField("partner_asset_id")) {
                holder.container_view.setVisibility(View.GONE);
                holder.no_asset.setVisibility(View.VISIBLE);
            } else {
                holder.container_view.setVisibility(View.VISIBLE);
                holder.no_asset.setVisibility(View.GONE);
                holder.layoutPartnerType.setVisibility(View.VISIBLE);
                String name = "";
                // Label and name come from the first field present, checked in the order
                // project_name, distributor_name, name, which matches the conditional joins in
                // selectRequestAssets.
                if (row.hasField("project_name")) {
                    name = row.getString("project_name");
                    holder.txvPartnerType.setText("Project");
                } else if (row.hasField("distributor_name")) {
                    holder.txvPartnerType.setText("Supplier");
                    name = row.getString("distributor_name");
                } else if (row.hasField("name")) {
                    name = row.getString("name");
                    holder.txvPartnerType.setText("Retailer");
                }
                holder.tvRetailerName.setText(name);
                holder.tvAssetName.setText(row.getString("partner_asset_name"));
                holder.tvAsset.setText(row.getString("asset_name"));
                if (row.hasField("beat_name") && !row.getString("beat_name").equalsIgnoreCase("")) {
                    holder.beatLyt.setVisibility(View.VISIBLE);
                    holder.tvBeat.setText(row.getString("beat_name"));
                } else {
                    holder.beatLyt.setVisibility(View.GONE);
                }
                holder.tvRentPaid.setText(row.getString("rental"));
                holder.tvTarget.setText(row.getString("target"));
                holder.tvAchieved.setText(row.getString("sales"));
                holder.tvlmsales.setText(row.getString("lmsales"));

                // Recycled views keep the previous row's visibility, so every section is reset
                // before the reviewed check decides.
                holder.layoutApprovedAsset.setVisibility(View.GONE);
                holder.layoutPendingAsset.setVisibility(View.VISIBLE);
                holder.layoutRejectedAsset.setVisibility(View.GONE);
                holder.achievement_lyt.setVisibility(View.GONE);
                holder.layoutRenewal.setVisibility(View.GONE);
                holder.layoutEndedAsset.setVisibility(View.GONE);
                holder.txvAssetName.setText(LabelConfigModel.Asset + " : ");
                holder.txv_asset_name.setText(LabelConfigModel.Asset + " Name : ");

                if (row.hasField("asset_create_date"))
                    holder.txvCreateDate.setText(OEDate.convertToDisplayDate(row.getString("asset_create_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
                else
                    holder.txvCreateDate.setText("");

                // Only a reviewed value of "reviewed" shows the approved section; any other value,
                // or none, shows pending.
                if (row.hasField("reviewed") && row.getString("reviewed").equalsIgnoreCase("reviewed")) {
                    holder.layoutApprovedAsset.setVisibility(View.VISIBLE);
                    holder.layoutPendingAsset.setVisibility(View.GONE);
                    holder.layoutRejectedAsset.setVisibility(View.GONE);
                    holder.achievement_lyt.setVisibility(View.GONE);
                    holder.layoutRenewal.setVisibility(View.GONE);
                    holder.layoutEndedAsset.setVisibility(View.GONE);
                } else {
                    holder.layoutApprovedAsset.setVisibility(View.GONE);
                    holder.layoutPendingAsset.setVisibility(View.VISIBLE);
                    holder.layoutRejectedAsset.setVisibility(View.GONE);
                    holder.achievement_lyt.setVisibility(View.GONE);
                    holder.layoutRenewal.setVisibility(View.GONE);
                    holder.layoutEndedAsset.setVisibility(View.GONE);
                }
                String reject_reason = "";
                // The reject reason is read from the config_json object and shown only when the
                // status is "rejected"; otherwise it is blank.
                if (row.hasField("config_json") && row.getJSON("config_json").has("reject_reason"))
                    reject_reason = row.getJSON("config_json").getString("reject_reason");

                if (row.hasField("status") && row.getString("status").equalsIgnoreCase("rejected")) {
                    holder.rejectReasonLyt.setVisibility(View.VISIBLE);
                    holder.tvRejectReason.setText(reject_reason);
                } else
                    holder.rejectReasonLyt.setVisibility(View.GONE);

                // Target 200 with sales 170 gives 85 percent and green; 120 gives 60 and yellow;
                // 250 gives 125, capped to 100. A target of 0 or less leaves 0 and red. Rows from
                // selectRequestAssets carry no sales column, so sales stays 0 for them.
                int percent_sales = 0;
                double target = 0;
                double sales = 0;
                if (row.hasField("target"))
                    target = row.getDouble("target");
                if (row.hasField("sales"))
                    sales = row.getDouble("sales");
                if (target > 0) {
                    // Rounded to two decimals and then truncated by intValue, so 66.67 becomes 66.
                    percent_sales = MathHelper.round(((sales / target) * 100), 2).intValue();
                    if (percent_sales > 100)
                        percent_sales = 100;
                }

                // Strict thresholds: exactly 80 is yellow and exactly 50 is red.
                if (percent_sales > 80) {
                    holder.progressRetailerSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    holder.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (percent_sales > 50) {
                    holder.progressRetailerSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    holder.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    holder.progressRetailerSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    holder.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
                holder.progressRetailerSales.setProgress(percent_sales);
            }
            return vi;
        } catch (Exception e) {
            // On failure the alert is shown and vi is returned as far as it was bound, or null if
            // inflation itself failed.
            e.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return vi;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {
        // List rows hold only the summary columns, so the full record is reloaded by
        // partner_asset_mid before acting.
        OEDataRow partnerAssetRow = getPartnerAssetRow(row.getString("partner_asset_mid"), mContext);
        // getPartnerAssetRow never returns null; the id check is what ignores clicks whose record
        // was not found or failed to load.
        if (partnerAssetRow != null && partnerAssetRow.hasField("id")) {
            // The partner_type passed on comes from the reloaded record, not from the list row.
            PartnerAssetList.clickAction(mContext, partnerAssetRow, 0, 0, unscheduled_visit, visitID, partnerAssetRow.getString("partner_type"));
        }
    }

    @Override
    public boolean onListViewItemLongClicked(OEDataRow row) {
        return super.onListViewItemLongClicked(row);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            // Any refresh failure after a sync broadcast is reported only by a toast.
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh Assets list !!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String setFragmentTitle() {
        // Same text the title is set to in onCreateView.
        return "Partner " + LabelConfigModel.Asset;
    }


    /**
     * Caches the child views of one inflated partner_list_item so a recycled row can be rebound
     * without looking them up again.
     */
    public class ViewHolder {
        CardView container_view, no_asset;
        TextView tvRetailerName, tvAsset, txvAssetName, tvAssetName, tvBeat, tvSalesman, txvRentPaid, tvRentPaid, txvtarget
                , tvAchieved, txvAchieved, tvTarget, tvlmsales, txvlmsales, txvCreateDate, tvEndedRenewal, txvReason,
                txtreviewed, txv_asset_name, txvPartnerType, tvRejectReason;
        TextView txvSalesman, txvComments, tvComments;
        TextView tvReason;
        LinearLayout layoutApprovedAsset, layoutPendingAsset, layoutRejectedAsset, achievement_lyt, layoutRenewal, reason_lyt, layoutEndedAsset, layoutPartnerType, beatLyt, rejectReasonLyt;
        RoundCornerProgressBar progressRetailerSales;
        ImageView img_reviewed;
    }

}
