/*
 * Builds a tabbed screen for one territory that lists its products, users, beats, distributors and
 * areas from the local database, and lets the user add products to the territory through a popup.
 * onCreateView reads territory_id and distributor_id from the fragment arguments, fills one list
 * adapter per tab, and wires tab changes to slide animations, tab restyling and horizontal
 * centring of the tab strip. Adding products first drops ids already stored locally, then calls
 * the server method addProducts in a background task; its completion handler may add the
 * distributor's linked user through the static AddTerritoryUser and then re-syncs the territory
 * through updateTerritory. The fields territory_id, distributor_id, isDistributor and the adapters
 * are set in onCreateView and read later by the popup, the menu buttons and raiseSyncFinish, so
 * those paths expect onCreateView to have run first.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.SingleItemClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanDetails;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.mapping.TerritoryMapView;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsDetails;
import com.renroza.salesdiary.salesteam.ManageUserView;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose databaseHelper returns a ResTerritoryDB; territory rows, territory products, beat
 * plans and distributors are each read through their own DB helper classes.
 */
public class ManageTerritoryView extends BaseFragment {

    Button btnNext;
    public static final String TAG = ManageTerritoryView.class.getSimpleName();
    public static final BaseLogger aLog = BaseLogger.getLogger(ManageTerritoryView.class);
    /**
     * Passed as the count of the drawer entry built in drawerMenus; this class reads it but does
     * not change it.
     */
    public static int UpdatedRecords = 0;
    List<OEDataRow> distributorList;
    List<OEDataRow> beatsList;
    List<OEDataRow> areasList;
    ListView lv_tr_areas;
    ListView lv_tr_users;
    ListView lv_tr_products;
    ListView lv_tr_distributors;
    ListView lv_tr_beats;
    List<OEDataRow> usersList;
    List<OEDataRow> trProductsList;
    OEDataRow oe_territory;
    int territory_id;
    int tp_id;
    Bundle bundle;
    /**
     * Zero means no distributor filter: FetchProductData and the popup treat only values above 0
     * as a specific distributor.
     */
    int distributor_id = 0;
    TerritoryProductsListAdapter territoryProductsListAdapter;
    /**
     * Static so that the static AddTerritoryUser completion handler can refresh it; it holds the
     * adapter of the most recently created view of this screen.
     */
    static TerritoryUsersListAdapter territoryUsersListAdapter;
    TerritoryBeatsListAdapter territoryBeatsListAdapter;
    TerritoryDistributorsListAdapter territoryDistributorsListAdapter;
    public static int selecteditem = 0;
    int itemposition;
    String message;
    /**
     * Kept as a field, so the popup's Show All / Hide toggle state carries over between popups
     * opened on the same fragment.
     */
    boolean showall;
    /**
     * Position of the screen's own distributor inside the server-fetched distributor list, used to
     * preselect it in the spinner.
     */
    int index = 0;
    /**
     * True only when the arguments carry a non-zero distributor_id; it gates the add-product and
     * add-beat icons, the Edit menu button and how the Distributors tab is filled.
     */
    Boolean isDistributor = false;
    /**
     * Copy of the distributor id used for the last add, read by the completion handler to find the
     * user whose partner_id matches it.
     */
    int partner_id;
    List<SpinnerObject> distlist;
    /**
     * Returned by both popup fetch callables; set to a no-connection message when the distributor
     * fetch gets no result.
     */
    String syncstatus = "";
    List<SpinnerObject> distributors;
    TabHost tabHost;
    /**
     * Static because AddTerritoryUser is static; it carries the outcome text from the background
     * callable to the completion callable, which treats "success" as the only good value.
     */
    private static String staticresponsemsg = "";
    /**
     * Same hand-off as staticresponsemsg, but for AddTerritoryProducts.
     */
    private String responsemsg = "";

    /**
     * The tab content shown now and the one shown before, swapped on each tab change so the old
     * one can slide out while the new one slides in.
     */
    private View currentView;
    private View previousView;
    /**
     * Index of the last selected tab; comparing it with the new index picks the slide direction.
     */
    int selectedtab = 0;
    /**
     * Duration in milliseconds given to every tab slide animation through setProperties.
     */
    private static final int ANIMATION_TIME = 240;



    /**
     * Asks the server to link a user to a territory with method addUsers, passing territory_id and
     * user_id. The second callable reads the message the first one leaves: anything other than
     * "success" is shown as an alert; on success it sends the SYNC_FINISH broadcast with a status
     * text and refreshes the shared users adapter.
     */
    private static void AddTerritoryUser(final Context context, final int selected_user, final int selected_territory) {
        PerformAsyncTask(context, "Adding User Terrritory . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                ResTerritoryDB obj_ResTerritoryDB = new ResTerritoryDB(context);
                OdooSyncResponse responset_data = new OdooSyncResponse();
                JSONObject params = new JSONObject();
                params.put("territory_id", selected_territory);
                params.put("user_id", selected_user);
                // If callMethod throws, responset_data keeps the object created above and the null
                // checks below decide the final message.
                try {
                    responset_data = obj_ResTerritoryDB.callMethod("addUsers", params, responset_data);
                } catch (Exception e) {
                    staticresponsemsg = e.getMessage();
                }
                // A missing response, inner value or result at any level counts as no answer from
                // the server.
                if (responset_data == null || responset_data.get() == null || responset_data.get().result == null) {
                    staticresponsemsg = "Failed to add products. No response from server !!";
                    return null;
                }

                OdooResult result = responset_data.get().result;
                // A "success" key wins over an "error" key; with neither, a generic failure text
                // is stored.
                if (result != null && result.has("success")) {
                    staticresponsemsg = "success";
                } else if (result.has("error")) {
                    staticresponsemsg = result.getString("error");
                } else {
                    staticresponsemsg = "Failed to add Products, contact support team !!";
                }

                return null;

            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // The comparison ignores case, so only the exact word success in any letter case
                // counts as done.
                if (!staticresponsemsg.equalsIgnoreCase("success")) {
                    ShowAlertDialog(context, "Oops!!", staticresponsemsg);
                } else {
                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    intent.putExtra("status", "Territory User Added");
                    context.sendBroadcast(intent);
                    territoryUsersListAdapter.refreshData();
                }
                return null;
            }
        });
    }

    /**
     * Builds a raw SQL query over territory_product joined to product_product and res_distributor
     * with inner joins, so rows without a matching product or distributor are dropped, and to
     * product_brand with a left join, so a missing brand gives a null brand_name. Rows are limited
     * to active links of the territory, sorted by priority descending and then sequence. For
     * example territory 5 with distributor 0 returns every active product link of territory 5
     * across all distributors; distributor 7 narrows it to that distributor.
     */
    public static List<OEDataRow> FetchProductData(int territory_id_local, Context context, int distributor_id_local) throws Exception {
        TerritoryProductDB obj_TerritoryProductDB = new TerritoryProductDB(context);
        String sql_query;
        if (distributor_id_local > 0) {
            sql_query =
                    "select tp.*, tp.id as tp_id, p.name as product_name, p.default_code as product_code, d.name as distributor_name, b.name as brand_name from territory_product tp  INNER JOIN product_product p on tp.product_id = p.id INNER JOIN res_distributor d on tp.distributor_id = d.id LEFT JOIN product_brand b on p.brand_id = b.id  " +
                            "WHERE tp.territory_id =  " + territory_id_local + " AND tp.distributor_id = " + distributor_id_local + " AND tp.active = 'true' order by tp.priority DESC,tp.sequence";

        } else {
            sql_query =
                    "select tp.*, tp.id as tp_id, p.name as product_name, p.default_code as product_code, d.name as distributor_name, b.name as brand_name from territory_product tp  INNER JOIN product_product p on tp.product_id = p.id INNER JOIN res_distributor d on tp.distributor_id = d.id LEFT JOIN product_brand b on p.brand_id = b.id  " +
                            "WHERE tp.territory_id =  " + territory_id_local + " AND tp.active = 'true' order by tp.priority DESC,tp.sequence";
        }
        // The active flag is compared with the text 'true', matching how the other queries here
        // test active columns.
        Cursor cursor = obj_TerritoryProductDB.RawQuery(sql_query);
        //Fetch the expected columns
        List<OEColumn> trProColumns = obj_TerritoryProductDB.getModelColumns();
        // The joined aliases are appended to the model's column list so that each built row also
        // carries tp_id, product and distributor names, product code and brand name, read from the
        // cursor by column name.
        trProColumns.add(new OEColumn("tp_id", "Territory Product ID", BaseFields.integer()));
        trProColumns.add(new OEColumn("product_name", "Product Name", BaseFields.varchar(50)) );
        trProColumns.add(new OEColumn("product_code", "Product code", BaseFields.varchar(50)));
        trProColumns.add(new OEColumn("distributor_name", "Distributor Name", BaseFields.varchar(64)));
        trProColumns.add(new OEColumn("brand_name", "Brand Name", BaseFields.varchar(64)));

        //Create an empty list
        List<OEDataRow> oeDataRowsList = new ArrayList<OEDataRow>();

        // Get the rows and individual row values
        if (cursor.moveToFirst()) {
            do {
                // We build each product row as OEDataRow
                OEDataRow row = new OEDataRow();
                for (OEColumn col : trProColumns) {
                    row.put(col.getName(), obj_TerritoryProductDB.createRowData(col, cursor));
                }
                oeDataRowsList.add(row);
            } while (cursor.moveToNext());
        }
        // The cursor is closed once all rows are copied into OEDataRow objects, which stay usable
        // after closing.
        cursor.close();
        return oeDataRowsList;
    }

    /**
     * Reloads every tab after a sync: distributors are filtered to the screen's distributor when
     * opened for one, otherwise 0 is passed for no filter; products, users and beats are reloaded
     * in turn.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        if (isDistributor) {
            territoryDistributorsListAdapter.refreshData(distributor_id);
        } else {
            territoryDistributorsListAdapter.refreshData(0);
        }
        territoryProductsListAdapter.refreshData();
        territoryUsersListAdapter.refreshData();
        territoryBeatsListAdapter.setData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // scope must exist before onCreateView, which uses scope.main() to set the title and open
        // child screens.
        scope = new AppScope(getActivity());
    }

    @Override
    public String setFragmentTitle() {
        return "Manage Territory";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The generic title is set first and replaced with the territory's name below only when
        // its row is found.
        scope.main().setTitle(setFragmentTitle());
        bundle = getArguments();
        View view = inflater.inflate(R.layout.manage_territory_view, container, false);

        //TabHost Initialisation
        tabHost = (TabHost) view.findViewById(R.id.tabHost);
        tabHost.setup();

        // The five tabs are added only while the widget has at most one tab. Their order fixes the
        // indexes used elsewhere: Products is 0, which onTabChanged refreshes, then Users, Beats,
        // Distributors and Areas.
        if(tabHost.getTabWidget().getTabCount() <= 1) {
            TabHost.TabSpec prods = tabHost.newTabSpec("Products");
            prods.setContent(R.id.tab_tr_product);
            prods.setIndicator("Products");
            tabHost.addTab(prods);

            TabHost.TabSpec users = tabHost.newTabSpec("Users");
            users.setContent(R.id.tab_tr_user);
            users.setIndicator("Users");
            tabHost.addTab(users);

            TabHost.TabSpec beats = tabHost.newTabSpec("Beats");
            beats.setContent(R.id.tab_tr_beat);
            beats.setIndicator("Beats");
            tabHost.addTab(beats);

            TabHost.TabSpec dists = tabHost.newTabSpec("Distributors");
            dists.setContent(R.id.tab_tr_distributor);
            dists.setIndicator("Distributors");
            tabHost.addTab(dists);

            TabHost.TabSpec areas = tabHost.newTabSpec("Areas");
            areas.setContent(R.id.tab_tr_area);
            areas.setIndicator("Areas");
            tabHost.addTab(areas);
        }

        // Tab WidthSet
        final int tabwidthB = (int) (150 * this.getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tabHost.getTabWidget().getChildTabViewAt(i).getLayoutParams().width = tabwidthB;
        }

        //HorizontalScrollview Width
        final int ScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        final HorizontalScrollView mHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.hscrollview);

        //SetTabBackground
        selectedtab = tabHost.getCurrentTab();
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
            if (i == 0) {
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setTextColor(Color.parseColor("#BFD1DF"));
                tv.setTypeface(null, Typeface.NORMAL);
            }
            tv.setSingleLine(true);
            tv.setAllCaps(true);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.setHorizontallyScrolling(true);

        }
        // Seeds previousView so the first tab change already has a view to animate out.
        previousView = tabHost.getCurrentView();
        TabWidget tbw = tabHost.getTabWidget();
        // Multiplying by white leaves the colours unchanged, so the selected tab keeps its own
        // background while updatetabs tints the others darker.
        tbw.getChildAt(tabHost.getCurrentTab()).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        //Endset tab background



        try {
            //retrieve arguments
            // The drawer item opens this screen without arguments.
            if (bundle != null && bundle.containsKey("territory_id") && bundle.getInt("territory_id") != 0) {
                // The territory id drives every query on this screen; without it the lists are
                // built for territory 0.
                territory_id = bundle.getInt("territory_id");
                // select returns null when no row has this id; oe_territory then stays null, which
                // the Areas tab and the Map View button handle.
                oe_territory = db(getActivity()).select(territory_id);
                if (oe_territory != null)
                    scope.main().setTitle(oe_territory.getString("name") + " Territory");
            }
            if (bundle != null && bundle.containsKey("distributor_id") && bundle.getInt("distributor_id") != 0) {
                // A non-zero distributor id switches the screen into distributor mode.
                distributor_id = bundle.getInt("distributor_id");
                isDistributor = true;
            }
            // Users tab
            lv_tr_users = (ListView) view.findViewById(R.id.lv_tr_users);
            // With either distributor or delivery-executive feature installed, the Users tab lists
            // every user from ResUsersDB; otherwise only the users linked to this territory.
            if(ModulesConfig.IsInstalled("feature_distributor", getActivity())
                    || ModulesConfig.IsInstalled("feature_delivery_executive", getActivity()))
            {
                //Need all the user list here
                ResUsersDB objUsers = new ResUsersDB(getActivity());
                usersList = objUsers.select();
            }
            else {
                //List of all territory users
                usersList = ResTerritoryDB.getTerritoryUsers(territory_id, getActivity());
            }
            // The adapter also receives territory_id and isDistributor for its own reloads.
            territoryUsersListAdapter = new TerritoryUsersListAdapter(getActivity(), usersList, territory_id, isDistributor);
            lv_tr_users.setAdapter(territoryUsersListAdapter);

            lv_tr_users.setOnItemClickListener(new SingleItemClickListener() {
                @Override
                public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                    Bundle args = new Bundle();
                    // The adapter's item id at the tapped position is passed as the member id to
                    // ManageUserView.
                    args.putInt("member_id", (int) territoryUsersListAdapter.getItemId(position));
                    new AppScope(ManageTerritoryView.this.mContext).main().startChildFragment(new ManageUserView(), args, true);
                }
            });

            ImageView user_add = (ImageView) view.findViewById(R.id.territory_user_add);
            // The add-user icon is hidden; users are linked only through AddTerritoryUser after
            // products are added.
            user_add.setVisibility(View.GONE);

            // Products tab
            lv_tr_products = (ListView) view.findViewById(R.id.lv_tr_products);
            // With distributor_id 0 this loads products of all distributors in the territory.
            trProductsList = FetchProductData(territory_id, getActivity(), distributor_id);
            territoryProductsListAdapter = new TerritoryProductsListAdapter(getActivity(), trProductsList, territory_id, distributor_id);
            lv_tr_products.setAdapter(territoryProductsListAdapter);

            lv_tr_products.setOnItemClickListener(new SingleItemClickListener() {
                @Override
                public void onItemClicked(AdapterView<?> parent, View view, int position, long id) throws Exception {
                    // Treats the adapter's item id as a product id: the first lookup finds the
                    // territory_product row for that product in this territory and takes its id,
                    // the second reads that row again by id to get its product many-to-one, whose
                    // id opens ProductsDetails.
                    itemposition = position;

                    //Get the territory_product_id for retrieving the product
                    TerritoryProductDB p_tr = new TerritoryProductDB(getActivity());
                    String WhereClause = "product_id = ? AND territory_id = ?";
                    String[] select_terr = {territoryProductsListAdapter.getItemId(itemposition) + "", territory_id + ""};
                    List<OEDataRow> trProcol = p_tr.select(WhereClause, select_terr);

                    // When no link row matches, the tap does nothing.
                    if (trProcol.size() > 0) {
                        OEDataRow dataahVal = trProcol.get(0);
                        tp_id = dataahVal.getInt("id");

                        p_tr = new TerritoryProductDB(getActivity());
                        String WhereClause2 = "id = ? ";
                        String[] select_terr2 = {tp_id + ""};
                        List<OEDataRow> trProcol2 = p_tr.select(WhereClause2, select_terr2);

                        if (trProcol2.size() > 0) {
                            OEDataRow dataahVal2 = trProcol2.get(0);
                            int product_id = dataahVal2.getM2ORecord("product_id").getID();
                            scope.main().startDetailFragment(new ProductsDetails(), product_id);
                        }
                    }
                }
            });

            // The add-product icon works only when the product-create feature is installed and the
            // screen was opened for a distributor; in every other case it is hidden.
            ImageView add_tr_product = (ImageView) view.findViewById(R.id.territory_products_add);


            if ((ModulesConfig.IsInstalled("feature_product_create", getActivity()))
                    && isDistributor) {
                add_tr_product.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        ShowProductSelectPopup();
                    }
                });
            } else {
                add_tr_product.setVisibility(View.GONE);
            }


            //Set Areas
            lv_tr_areas = (ListView) view.findViewById(R.id.lv_tr_areas);
            // The adapter is set only when the territory has areas. Without a known territory
            // there are none.
            areasList = oe_territory != null ? oe_territory.getM2MRecord("area_ids").browseEach() : new ArrayList<OEDataRow>();
            // Without a known territory the list is empty and the areas adapter is not set.
            if (areasList.size() != 0) {
                TerritoryAreaListAdapter areaAdapter = new TerritoryAreaListAdapter(getActivity(), areasList);
                lv_tr_areas.setAdapter(areaAdapter);
            }

            lv_tr_beats = (ListView) view.findViewById(R.id.lv_tr_beats);
            BeatPlanDB bpdb = new BeatPlanDB(getActivity());
            // Only beat plans of this territory whose beat_plan_active text is 'true' are listed.
            beatsList = bpdb.select("territory_id = ? AND beat_plan_active = 'true' ", new String[]{territory_id + ""});
            territoryBeatsListAdapter = new TerritoryBeatsListAdapter(getActivity(), beatsList, territory_id, isDistributor);
            lv_tr_beats.setAdapter(territoryBeatsListAdapter);

            ImageView add_tr_beat = (ImageView) view.findViewById(R.id.territory_beat_add);
            // Same gate as the product icon, using the beat-plan feature; the detail screen is
            // opened with this territory and with user_id and beat_id both 0.
            if (ModulesConfig.IsInstalled("feature_create_beatplan", getActivity())
                    && isDistributor) {
                add_tr_beat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putInt("territory_id", territory_id);
                        args.putInt("user_id", 0);
                        args.putInt("beat_id", 0);
                        scope.main().startDetailFragment(new BeatPlanDetails(), args);
                    }
                });
            } else {
                add_tr_beat.setVisibility(View.GONE);
            }

            lv_tr_distributors = (ListView) view.findViewById(R.id.lv_tr_distributors);
            // In distributor mode the tab shows only that distributor, and only when it has
            // products here; otherwise it shows each distinct distributor id found among the
            // territory's active product links, each loaded by id.
            distributorList = new ArrayList<OEDataRow>();

            if (isDistributor) {
                if (trProductsList.size() > 0) {
                    String whereClause = "id = ?";
                    distributorList = new DistributorDB(getActivity()).select(whereClause, new String[]{"" + distributor_id});
                }
            } else {
                TerritoryProductDB terProdDb = new TerritoryProductDB(getActivity());
                Cursor cursor = terProdDb.RawQuery("Select Distinct (tdc.distributor_id ) from territory_product tdc where active='true' AND territory_id = " + territory_id);
                if (cursor.moveToFirst()) {
                    do {
                        // One select per distinct distributor id, reading the column by name from
                        // the DISTINCT result.
                        OEDataRow distributor = new DistributorDB(getActivity()).select(cursor.getInt(cursor.getColumnIndex("distributor_id")));
                        distributorList.add(distributor);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }


            // The adapter gets isDistributor so its own refreshes can follow the same mode.
            territoryDistributorsListAdapter = new TerritoryDistributorsListAdapter(getActivity(), distributorList, territory_id, isDistributor);
            lv_tr_distributors.setAdapter(territoryDistributorsListAdapter);


            //TabHost Switch Code
            tabHost.setOnTabChangedListener(new android.widget.TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tabId) {
                    // Direction follows the index change: moving from tab 1 to tab 3 slides the
                    // old content out to the left and the new in from the right; moving back
                    // reverses both.
                    currentView = tabHost.getCurrentView();

                    if (tabHost.getCurrentTab() > selectedtab) {
                        previousView.setAnimation(outToLeftAnimation());
                        currentView.setAnimation(inFromRightAnimation());
                    } else {
                        previousView.setAnimation(outToRightAnimation());
                        currentView.setAnimation(inFromLeftAnimation());
                    }
                    // Both trackers are updated before restyling so the next change compares
                    // against this tab.
                    previousView = currentView;
                    selectedtab = tabHost.getCurrentTab();

                    // Restyles every tab so only the new one keeps the bold white title and
                    // untinted background.
                    updatetabs(selectedtab);

                    // Keep the selected tab centred in the scroll view
                    int value_temp = (int) (Math.floor(ScreenWidth / tabwidthB) - 1);
                    value_temp = (value_temp / 2) * 2;
                    // Low tab indexes give a negative x, which HorizontalScrollView clamps to the
                    // start of its range.
                    mHorizontalScrollView.scrollTo(tabHost.getCurrentTab() * tabwidthB - (value_temp / 2) * tabwidthB - (ScreenWidth - tabwidthB - tabwidthB * value_temp) / 2, 0);

                    // Returning to the Products tab reloads its list; a failure is printed and
                    // shown as a short toast instead of breaking tab switching.
                    if (tabHost.getCurrentTab() == 0) {
                        if (territoryProductsListAdapter != null) {
                            try {
                                territoryProductsListAdapter.refreshData();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Failed to fetch Territory Products List", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The menu buttons are added after the arguments are read, because the Edit button depends
        // on isDistributor.
        setHasOptionsMenu(true);
        SetAditionalMenuButton();
        return view;
    }


    /**
     * Styles the tab at position as selected, with an untinted background and a bold white title,
     * and every other tab with a darker tinted background and a normal, lighter title; all titles
     * stay single-line, upper-case and horizontally scrolling.
     */
    private void updatetabs(int position) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

            if (i == position) {
                TabWidget tbw = tabHost.getTabWidget();
                tbw.getChildAt(tabHost.getCurrentTab()).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                // The selected tab's title is read through the loop index.
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setSingleLine(true);
                tv.setAllCaps(true);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.setHorizontallyScrolling(true);


            } else {
                TabWidget tbw = tabHost.getTabWidget();
                tbw.getChildAt(i).getBackground().setColorFilter(Color.parseColor("#1B3C4E"), PorterDuff.Mode.MULTIPLY);
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.parseColor("#BFD1DF"));
                tv.setTypeface(null, Typeface.NORMAL);
                tv.setSingleLine(true);
                tv.setAllCaps(true);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.setHorizontallyScrolling(true);
            }
        }
    }

    /**
     * RELATIVE_TO_PARENT 1.0 is one parent width, so the new content starts one width to the right
     * and moves to its normal place.
     */
    private Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        return setProperties(inFromRight);
    }

    /**
     * Moves the old content from its place to one parent width to the right.
     */
    private Animation outToRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        return setProperties(inFromRight);
    }

    /**
     * Starts the new content one parent width to the left and moves it into place.
     */
    private Animation inFromLeftAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        return setProperties(inFromRight);
    }

    /**
     * Moves the old content from its place to one parent width to the left.
     */
    private Animation outToLeftAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        return setProperties(inFromRight);
    }

    /**
     * Gives each slide the shared 240 ms duration and an accelerating speed curve.
     */
    private Animation setProperties(Animation anim) {
        anim.setDuration(ANIMATION_TIME);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;

    }

    // Show territory product add popup
    public void ShowProductSelectPopup() throws Exception {
        // Builds the add-product popup with three spinners: selector type, distributor and
        // product, where the product spinner's choices depend on the selected type, plus a toggle
        // that swaps the distributor list between local and server data.
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.territory_product_selector_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final ModifiedSearchableSpinner selectorType = (ModifiedSearchableSpinner) popupView.findViewById(R.id.territory_product_selector_type);
        final ModifiedSearchableSpinner distributor = (ModifiedSearchableSpinner) popupView.findViewById(R.id.territory_distributor_spinner);
        final ModifiedSearchableSpinner product = (ModifiedSearchableSpinner) popupView.findViewById(R.id.territory_product_spinner);
        final TextView show = (TextView) popupView.findViewById(R.id.show_dist);


        // The ids 0, 1 and 2 match the branches in onItemSelected and in the Add button handler.
        List<SpinnerObject> typeList = new ArrayList<SpinnerObject>();
        typeList.add(new SpinnerObject(0, "By Group"));
        typeList.add(new SpinnerObject(1, "By Category"));
        typeList.add(new SpinnerObject(2, "Individually"));
        selectorType.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, typeList));

        final BeatPlanTypeDB typeDB = new BeatPlanTypeDB(getActivity());
        final ProductCatagoryDB catDB = new ProductCatagoryDB(getActivity());
        final ProductsDB prodDB = new ProductsDB(getActivity());
        DistributorDB distDB = new DistributorDB(getActivity());
        List<SpinnerObject> pList = new ArrayList<SpinnerObject>();


        distlist = new ArrayList<SpinnerObject>();
        // Before any type is picked, the product spinner shows active rows from BeatPlanTypeDB,
        // the same source used for By Group.
        pList = typeDB.SelectSpinnerData("id", "name", "active=?", new String[]{"true"}, null);
        product.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, pList));

        // The local distributor list holds only the screen's distributor when one is set,
        // otherwise all active distributors.
        if (distributor_id > 0) {
            distlist = distDB.SelectSpinnerData("id", "name", " id = ?", new String[]{distributor_id + ""}, null);
        } else {
            distlist = distDB.SelectSpinnerData("id", "name", "active=?", new String[]{"true"}, null);
        }
        distributor.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, distlist));

        selectorType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // ArrayAdapter uses the position as item id, so l is 0, 1 or 2 in the order the
                // three types were added.
                Long selectedVal = l;
                List<SpinnerObject> slist = new ArrayList<SpinnerObject>();
                if (selectedVal == 0) {
                    slist = typeDB.SelectSpinnerData();
                } else if (selectedVal == 1) {
                    slist = catDB.SelectSpinnerData();
                } else {
                    // Individually lists every product with an id above 0.
                    slist = prodDB.SelectSpinnerData("id", "name", "id>?", new String[]{"0"}, null);
                }
                product.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, slist));

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        show.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // The first tap fetches distributors from the server method getDistributor for the
                // current user and shows them; the next tap restores the local list and label.
                if (!showall) {
                    showall = true;
                    show.setText("Hide");
                    show.setTextColor(Color.parseColor("#EC5465"));
                    distributors = new ArrayList<SpinnerObject>();
                    PerformAsyncTask(mContext, "Fetching Distributors . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            // Prepare parameters for salesman id
                            JSONObject params = new JSONObject();
                            params.put("salesmanid", OEUser.current(getActivity()).getUserId());
                            DistributorDB distdb = new DistributorDB(getActivity());
                            OdooSyncResponse dist_response = new OdooSyncResponse();
                            dist_response = distdb.callMethod("getDistributor", params, dist_response);
                            // With no result the list stays empty and the completion callable sets
                            // an empty adapter.
                            if (dist_response == null || dist_response.get() == null || dist_response.get().result == null) {
                                syncstatus = "No internet connection !!";
                                return syncstatus;
                            }
                            OdooResult result = dist_response.get().result;
                            if (result.has("success")) {
                                JSONArray distjArray = result.getJSONArray("success");
                                // Each entry is read inside its own try, so a malformed entry is
                                // skipped and the rest are still added.
                                for (int i = 0; i < distjArray.length(); i++) {
                                    try {
                                        // The index is taken before the add, so it is the position
                                        // this entry gets; a match on the third entry gives index
                                        // 2.
                                        if (distributor_id > 0 && distributor_id == distjArray.getJSONObject(i).getInt("id")) {
                                            index = distributors.size();
                                        }
                                        distributors.add(new SpinnerObject(distjArray.getJSONObject(i).getInt("id"), distjArray.getJSONObject(i).getString("name")));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return syncstatus;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            distributor.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, distributors));
                            // Preselects the screen's own distributor in the fetched list when it
                            // was found.
                            distributor.setSelection(index);
                            return syncstatus;
                        }
                    });
                } else {
                    showall = false;
                    show.setText("Show All");
                    show.setTextColor(Color.parseColor("#4BBC73"));
                    distributor.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, distlist));
                }
            }
        });

        // Reads the three selections, turning any missing selection into a user message, then adds
        // by group, by category or a single product; the popup is dismissed and the dim cleared
        // whether or not an error was shown.
        final Button addBtn = (Button) popupView.findViewById(R.id.territory_product_add);
        addBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {

                try {
                    int selectortype = 0;
                    int iddistributor = 0;
                    int prod_id = 0;
                    Exception error = null;
                    try {
                        // No selection makes getSelectedItem return null, and the resulting
                        // exception is replaced by the message below.
                        selectortype = (Integer) ((SpinnerObject) selectorType.getSelectedItem()).getId();
                    } catch (Exception e) {
                        error = new Exception("Kindly select a valid selector");
                        throw error;
                    }
                    try {
                        iddistributor = (Integer) ((SpinnerObject) distributor.getSelectedItem()).getId();
                    } catch (Exception e) {
                        error = new Exception("Kindly select a valid distributor");
                        throw error;
                    }
                    try {
                        prod_id = (Integer) ((SpinnerObject) product.getSelectedItem()).getId();
                    } catch (Exception e) {
                        error = new Exception("Kindly select a valid product");
                        throw error;
                    }

                    if (selectortype == 0) {
                        AddProductsByGroup(iddistributor, prod_id);
                    } else if (selectortype == 1) {
                        AddProductsByCategory(iddistributor, prod_id);
                    } else if (selectortype == 2) {
                        // A single product is wrapped in a one-element list so it takes the same
                        // path as group and category adds.
                        List<Object> pids = new ArrayList<Object>();
                        pids.add(prod_id);
                        AddTerritoryProducts(iddistributor, pids);
                    } else {
                        throw new Exception("Kindly select a valid type");
                    }
                } catch (Exception e) {
                    // Every error thrown above, including those from the add helpers, reaches the
                    // user as an alert with its message.
                    ShowAlertDialog(getActivity(), "Oops!!", e.getMessage());
                }

                // Alpha 0 removes the dim applied to the main frame when the popup opened.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        Button cancelBtn = (Button) popupView.findViewById(R.id.territory_product_cancel);
        cancelBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // Cancel clears the dim and closes the popup without adding anything.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Focusable lets the popup take touch and key input for its spinners and buttons.
        popupWindow.setFocusable(true);
        // Dims the main frame to alpha 220 of 255 while the popup is shown.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);

        // Showing is posted to the drawer layout's queue, so it runs after the current work on
        // that view finishes.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(
                        scope.main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Builds a comma-separated id list, asks the local table which of those products this
     * territory already has for the distributor, and removes them from prod_ids, which is the
     * caller's list. Remaining ids go to the server method addProducts in the background; the
     * completion handler alerts on failure, links the distributor's user through AddTerritoryUser,
     * re-syncs the territory and reloads the products list.
     */
    private void AddTerritoryProducts(final int distributor_id, final List<Object> prod_ids) {
        responsemsg = "";
        partner_id = distributor_id;
        try {
            String sql = "";
            String Inaids = "";
            for (Object idv : prod_ids) {
                try {
                    // With ids 4 and 9 the string becomes ",4,9"; replaceFirst then removes the
                    // leading comma to give "4,9".
                    Inaids = Inaids + "," + idv.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Inaids = Inaids.replaceFirst(",", "");

            TerritoryProductDB dtd = new TerritoryProductDB(getActivity());
            // This lookup does not test the active column, so any stored link counts as already
            // added.
            sql = " Select product_id from territory_product Where territory_id = " + territory_id + " AND distributor_id = " + partner_id + " AND product_id" + " in (" + Inaids + ")";
            Cursor cursor = dtd.RawQuery(sql);

            // Drop products that are already in the territory
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    // Entries are compared by parsing their text, since callers pass ids as plain
                    // Objects.
                    for (int i = 0; i < prod_ids.size(); i++) {
                        if (Integer.parseInt(prod_ids.get(i).toString()) == id) {
                            prod_ids.remove(i);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // When every id was already present nothing is sent and the user is told so.
            if (prod_ids.size() > 0) {
                PerformAsyncTask(getActivity(), "Adding Products . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        TerritoryProductDB obj_ResTerritoryDB = new TerritoryProductDB(getActivity());
                        OdooSyncResponse responset_data = new OdooSyncResponse();
                        JSONObject params = new JSONObject();
                        params.put("territory_id", territory_id);
                        params.put("dist_id", distributor_id);
                        params.put("product_ids", prod_ids);
                        try {
                            responset_data = obj_ResTerritoryDB.callMethod("addProducts", params, responset_data);
                        } catch (Exception e) {
                            responsemsg = e.getMessage();
                        }

                        if (responset_data == null || responset_data.get() == null || responset_data.get().result == null) {
                            responsemsg = "Failed to add products. No response from server !!";
                            return null;
                        }

                        OdooResult result = responset_data.get().result;
                        if (result != null && result.has("success")) {
                            responsemsg = "success";
                        } else if (result.has("error")) {
                            responsemsg = result.getString("error");
                        } else {
                            responsemsg = "Failed to add Products, contact support team !!";
                        }

                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        if (!responsemsg.equalsIgnoreCase("success")) {
                            ShowAlertDialog(getActivity(), "Oops!!", responsemsg);
                        }
                        // This runs after any outcome: the user whose partner_id equals the
                        // distributor id, if one exists, is linked to the territory before the
                        // re-sync.
                        ResUsersDB userdb = new ResUsersDB(getActivity());
                        List<OEDataRow> users = userdb.select("partner_id = ?", new String[]{partner_id + ""});
                        if (users != null && users.size() > 0) {
                            AddTerritoryUser(getActivity(), users.get(0).getInt("id"), territory_id);
                        }
                        updateTerritory();
                        territoryProductsListAdapter.refreshData();
                        return null;
                    }
                });
            } else {
                ShowAlertDialog(getActivity(), "Oops!!", "All the products already Added to current territory");
            }
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Collects every product of the group and passes their synced ids on; an empty group throws a
     * message that the Add button handler shows.
     */
    private void AddProductsByGroup(int distributor_id, int group_id) throws Exception {

        ProductsDB prod = new ProductsDB(getActivity());
        List<OEDataRow> list_cust = prod.select("group_id = ? ", new String[]{group_id + ""});
        if (list_cust.size() > 0) {
            AddTerritoryProducts(distributor_id, OEDatabase.getSyncedIds(list_cust));
        } else {
            Exception error = new Exception("No products in this group");
            throw error;
        }
    }

    /**
     * Same as by group, but matching products on categ_id.
     */
    private void AddProductsByCategory(int distributor_id, int category_id) throws Exception {

        ProductsDB prod = new ProductsDB(getActivity());
        List<OEDataRow> list_cust = prod.select("categ_id = ? ", new String[]{category_id + ""});
        if (list_cust.size() > 0) {
            AddTerritoryProducts(distributor_id, OEDatabase.getSyncedIds(list_cust));
        } else {
            Exception error = new Exception("No products in this category");
            throw error;
        }
    }

    /**
     * Offers one drawer entry labelled Sales Team Member with a fresh fragment and UpdatedRecords
     * as its count; opening it this way gives no arguments, so territory_id stays 0.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {

        List<DrawerItem> menus = new ArrayList<>();
        ManageTerritoryView obj = new ManageTerritoryView();
        menus.add(new DrawerItem(ManageTerritoryView.TAG, "Sales Team Member", ManageTerritoryView.UpdatedRecords, obj));
        return menus;
    }

    /**
     * Supplies ResTerritoryDB as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context ctx) throws Exception {
        return new ResTerritoryDB(ctx);
    }


    /**
     * Re-syncs the current territory and downloads its product links in the background, then
     * broadcasts SYNC_FINISH and reloads the products list. When the too-many-products feature is
     * installed it only shows an alert asking for a master sync.
     */
    public void updateTerritory() {
        if(!ModulesConfig.IsInstalled("feature_too_many_products",mContext)) {
            PerformAsyncTask(getActivity(), "Syncing territory info,Please Wait...", new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            try {
                                TerritoryService.performCurrentTrSync(getActivity(), territory_id);
                                List<Object> ids = new ArrayList<Object>();
                                ids.add(territory_id);
                                TerritoryProductDB.DownloadTerritoryProducts(getActivity(), ids);
                            } catch (Exception e) {
                                // Any server or download error is replaced with one user-facing
                                // message.
                                throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }
                            return null;
                        }
                    }
                    , new Callable<String>() {
                        @Override
                        public String call() {
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.putExtra("status", "Territory Sync Completed");
                            getActivity().sendBroadcast(intent);
                            territoryProductsListAdapter.refreshData();
                            return null;
                        }
                    });
        }else{
            ShowAlertDialog(mContext,"Oops!!", "Too many products. Please do Master sync or contact Support Team!!");
        }

    }

    /**
     * Adds the Sync and Map View buttons in every case and the Edit button only for an IT admin
     * role or the manage-territory feature when the screen is in distributor mode.
     */
    public void SetAditionalMenuButton() {

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                updateTerritory();
                closeMenuFragment();
            }
        });

        //territory edit
        if((ModulesConfig.IsInstalled("role_it_admin", getActivity())
                ||  ModulesConfig.IsInstalled("feature_manage_territory", getActivity()))
                && isDistributor ) {
            AddMenuButton("Edit", R.drawable.ic_edit_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Opens the territory edit screen for the current territory id.
                    scope.main().startDetailFragment(new TerritorysDetails(), territory_id);
                    closeMenuFragment();
                }
            });
        }

        AddMenuButton("Map View", R.drawable.ic_map_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // With no territory row loaded, oe_territory is null, so getInt throws; the
                    // catch shows a No Data alert instead.
                    scope.main().startChildListFragment(new TerritoryMapView(), oe_territory.getInt("id"), true);
                    closeMenuFragment();
                } catch(Exception e) {
                    e.printStackTrace();
                    ShowAlertDialog(getActivity(),"No Data", "Failed to fetch territory data!!");
                }
            }
        });
    }
}
