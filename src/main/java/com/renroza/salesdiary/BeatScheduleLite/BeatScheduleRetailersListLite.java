/*
 * Shows the retailers of one beat plan for one beat schedule in five tabs: all, not visited or
 * must visit, near by, ordered and zero sales. onCreate reads the ids, and onCreateView wires the
 * widgets and posts a first load that, when online, fetches first only if the local retailer count
 * differs from the plan's. RefreshPage rewrites order and zero-sales figures and sorts the rows
 * into the shared lists in a background callable, then UpdateList binds the chosen tab and
 * initProductivity fills the target panel. Dragging in the all tab offers to save a new sequence,
 * and a search overlay ranks name matches.
 */
package com.renroza.salesdiary.BeatScheduleLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SchemeMappingDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatSchedulerPopUp;
import com.renroza.salesdiary.beatschedule.NewRetailerLocationPicker;
import com.renroza.salesdiary.beatschedule.OnStartDragListener;
import com.renroza.salesdiary.beatschedule.RetailerAdapter;
import com.renroza.salesdiary.deliveryplan.BeatClosingSummary;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.homedashboard.ScheduleFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.mapping.TrackmapView;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.ProductMapDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;
import com.google.android.material.snackbar.Snackbar;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Also receives drag-start calls through OnStartDragListener; onStartDrag lets a drag begin only
 * on the all-retailers tab, where the item touch helper is attached.
 */
public class BeatScheduleRetailersListLite extends BaseFragment implements OnStartDragListener {
    public static final BaseLogger aLog = BaseLogger.getLogger(BeatScheduleRetailersListLite.class);
    Context context;
    View viewmain;
    int current_item = 1;
    ViewPager retailer_viewpager;
    /**
     * Plan, territory and schedule ids come from the fragment arguments and each stays 0 when its
     * key is missing; a schedule id of 0 makes initProductivity look up today's schedule instead.
     */
    int beatplanid = 0;
    int territory_id = 0;
    int beatscheduleid = 0;
    RecyclerView retailerListView;
    Bundle bundle;
    TextView tcButton;
    TextView noOrderButton;
    TextView pcButton;
    TextView nvButton;
    TextView nearByButton;
    Button greenCallButton;
    Button button_add_retailer;
    ImageButton showMore;
    /**
     * Key of the selected tab: "tc" all, "nv" or "mv" not visited, "nb" near by, "pc" ordered,
     * "no" zero sales. UpdateList switches on it, and onCreateView overwrites this default before
     * the first load.
     */
    String buttonClicked = "tc";
    /**
     * Counted afresh on every selectRetailersInSequence run, one per ordered row flagged as a
     * green call while that module is on; initProductivity prints it on the green call button.
     */
    int greencall_count = 0;
    TextView targetValue;
    RelativeLayout reldragCard;
    TextView achievedValue;
    TextView remainingValue;
    LinearLayout targetLayout;
    LinearLayout layoutPC;
    LinearLayout showMoreDetailsLayout;
    TextView uniqueLineSoldValue;
    TextView avgBillValue;
    TextView avgSKUBill;
    TextView tvProductivityPercentage;
    RoundCornerProgressBar progressPC;
    LinearLayout topSection;
    private LinearLayout layoutNoRetialer;
    /**
     * Comma-separated retailer ids of the plan from getRetailersIds, spliced into the IN clause of
     * the order-count update.
     */
    String retailer_ids = "";
    String beat_name = "";
    /**
     * Schedule date string from the "beat_date" argument, set only together with beat_plan_id; the
     * edit menu parses it with OEDate.androidDayFormat to refuse past schedules.
     */
    String beatscheduledate = "";
    /**
     * Rebuilt on every UpdateList for the chosen tab; the drag callback swaps rows in its
     * retailer_list and the location receiver notifies it.
     */
    RetailerAdapter mRetailerAdapter;
    SharedPreferences settings = null;
    /**
     * Module switches read once in onCreate, so a module change takes effect only when the
     * fragment is created again.
     */
    boolean feature_retailers_nearby, feature_show_must_visit, show_greencall, feature_retailer_visit_frequency;
    private boolean feature_hide_manager_sales = false;
    /**
     * beat_retailers_list holds every row of the plan in sequence order; the other lists hold the
     * same row objects split by visit status, so a field put on a row through one list is seen
     * through all of them.
     */
    List<OEDataRow> beat_retailers_list = new ArrayList<>();
    List<OEDataRow> not_visited_list = new ArrayList<>();
    List<OEDataRow> order_taken_list = new ArrayList<>();
    List<OEDataRow> zero_sales_list = new ArrayList<>();
    List<OEDataRow> near_by_list = new ArrayList<>();
    List<OEDataRow> must_visit_list = new ArrayList<>();
    /**
     * Search results from FilterData: rows whose searched field starts with the text come first,
     * then rows that only contain it.
     */
    private List<OEDataRow> mFilteredDataList=new ArrayList<>();
    /**
     * Makes the missing-retailer warning appear at most once per fragment instance, however many
     * times RefreshPage runs.
     */
    private boolean missingRetailersShown = false;
    /**
     * Latest save-sequence prompt; the back-press handler dismisses it while it is shown.
     */
    Snackbar snackbar;

    /**
     * Field names FilterData matches against, set each time the search overlay opens.
     */
    private List<String> search_filters;

    /**
     * Listens for location updates only while the near-by tab is shown; UpdateList registers it
     * for that tab and removes it otherwise, and onDestroyView removes it so it does not outlive
     * the view.
     */
    private BroadcastReceiver locationReceiver;
    /**
     * Gives the retailer list drag-to-reorder; UpdateList attaches it to the list only on the
     * all-retailers tab.
     */
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Separate list inside the search overlay that shows mFilteredDataList, leaving the tab list
     * untouched.
     */
    RecyclerView rvRetailerFilter;


    /**
     * Reads module switches and the plan, schedule, territory and tab arguments before any view
     * exists, then titles the screen with the plan name plus " Beat" and hands the plan id to the
     * location tracker. A missing schedule id only shows a toast; loading carries on with id 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("beatretailerlite", "onCreate: " + new Date().toString());
        context = getActivity();
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        bundle = getArguments();
        feature_retailers_nearby = ModulesConfig.IsInstalled("feature_retailers_nearby", context);
        feature_show_must_visit = ModulesConfig.IsInstalled("feature_show_must_visit", context);
        feature_hide_manager_sales = ModulesConfig.IsInstalled("feature_hide_manager_sales", context);
        show_greencall = ModulesConfig.IsInstalled("feature_greencall", context);
        feature_retailer_visit_frequency = ModulesConfig.IsInstalled("feature_retailer_visit_frequency", context);
        if (bundle.containsKey("beat_schedule_id")) {
            beatscheduleid = bundle.getInt("beat_schedule_id");
        } else {
            Toast.makeText(getActivity(), "Error loading beat schedule.", Toast.LENGTH_LONG).show();
        }

        // The schedule date is taken only when a plan id is passed, so beatscheduledate stays
        // empty without it.
        if (bundle.containsKey("beat_plan_id")) {
            beatplanid = bundle.getInt("beat_plan_id");
            beatscheduledate = bundle.getString("beat_date");
        }
        if (bundle.containsKey("territory_id")) {
            territory_id = bundle.getInt("territory_id");
        }
        if (bundle.containsKey("currentitem")) {
            current_item = bundle.getInt("currentitem");
        }
        // Any failure here, such as no plan row for the id, only shows a toast and logs; the rest
        // of the fragment still runs with the ids read above.
        try {
            beat_name = new BeatPlanDB(getActivity()).select(beatplanid).getString("name") + " Beat";
            scope.main().setTitle(beat_name);
            LocationTracker locationTracker = MainActivity.getLocationTracker();
            locationTracker.checkGPSStatus();
            // Only claims the tracker for this plan when no plan is set yet, so a plan id already
            // in the tracker is kept.
            if (locationTracker.get_Current_Beat_Plan_Id() == 0)
                locationTracker.set_Current_Beat_Plan_Id(beatplanid);

        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Error : Contact Support Team.", Toast.LENGTH_LONG).show();
            aLog.error(ex);
        }
    }

    /**
     * Finds the widgets, hides sections per module, installs the back-press handler and menu, and
     * posts the first data load; the lists stay empty until that load finishes, so the tab labels
     * are filled only by the UpdateList it triggers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d("beatretailerlite", "onCreateView Started: " + new Date().toString());
        super.onCreateView(inflater, container, savedInstanceState);
        viewmain = inflater.inflate(R.layout.beat_schedule_retailer_list_lite, container, false);


        showMore = viewmain.findViewById(R.id.showMoreButton);
        layoutNoRetialer = viewmain.findViewById(R.id.layoutNoRetialer);
        tcButton = viewmain.findViewById(R.id.tcButton);
        nvButton = viewmain.findViewById(R.id.nvButton);
        nearByButton = viewmain.findViewById(R.id.nearByButton);
        pcButton = viewmain.findViewById(R.id.pcButton);
        noOrderButton = viewmain.findViewById(R.id.noOrderButton);

        topSection = viewmain.findViewById(R.id.topSection);
        // Hides the target and achievement block; RefreshPage then also skips initProductivity and
        // UpdateList hides the PC tab.
        if (feature_hide_manager_sales) {
            topSection.setVisibility(View.GONE);

        }
        targetValue = viewmain.findViewById(R.id.targetValue);
        layoutPC = viewmain.findViewById(R.id.layoutPC);
        targetLayout = viewmain.findViewById(R.id.targetLayout);
        achievedValue = viewmain.findViewById(R.id.achievedValue);
        remainingValue = viewmain.findViewById(R.id.remainingValue);
        uniqueLineSoldValue = viewmain.findViewById(R.id.uniqueLineSoldValue);
        avgBillValue = viewmain.findViewById(R.id.avgBillValue);
        avgSKUBill = viewmain.findViewById(R.id.avgSKUBill);
        greenCallButton = viewmain.findViewById(R.id.greenCallButton);

        tvProductivityPercentage = viewmain.findViewById(R.id.tvProductivityPercentage);
        progressPC = viewmain.findViewById(R.id.progressPC);
        button_add_retailer = viewmain.findViewById(R.id.button_add_retailer);
        // The same module also keeps the "Add Retailer to Beat Plan" menu entry out, so both ways
        // to add a retailer follow one switch.
        if (ModulesConfig.IsInstalled("feature_restrict_retailer_create", mContext)) {
            button_add_retailer.setVisibility(View.GONE);
        } else {
            button_add_retailer.setVisibility(View.VISIBLE);
        }

        showMoreDetailsLayout = viewmain.findViewById(R.id.showMoreDetailsLayout);
        retailerListView = viewmain.findViewById(R.id.beatRetailerList);
        reldragCard = viewmain.findViewById(R.id.reldragCard);
        rvRetailerFilter = viewmain.findViewById(R.id.rvRetailerFilter);
        // Toggles the extra figures panel with unique lines, average bill and average SKU, and
        // turns the arrow with it.
        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showMoreDetailsLayout.getVisibility() == View.VISIBLE) {
                    showMoreDetailsLayout.setVisibility(View.GONE);
                    showMore.setImageDrawable(mContext.getDrawable(R.drawable.up_arrow));
                    showMore.setRotation(180);

                } else {
                    showMoreDetailsLayout.setVisibility(View.VISIBLE);
                    showMore.setImageDrawable(mContext.getDrawable(R.drawable.up_arrow));
                    showMore.setRotation(-180);
                }
            }
        });

        try {

            SetAdditionalMenuButton();

            // Back press first closes an open search overlay; otherwise it dismisses a pending
            // save-sequence prompt and, when there is a back stack, removes this handler and opens
            // the home fragment. It returns false in every case.
            scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
                @Override
                public boolean onBackPressed() {
                    if(IsSearchVisible()!=View.GONE){
                        hideOffScreenSearchLayout();
                    }else {
                        if (snackbar != null) {
                            if (snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                        }

                        if(scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0){
                            scope.main().setOnBackPressed(null);
                            scope.main().startHomeFragment();
                        }
                    }
                                       return false;
                }
            });

            // Posting defers the load until after onCreateView returns, by which time
            // mItemTouchHelper and buttonClicked, both set further down, are ready for UpdateList.
            // Offline, the local data is shown as it is.
            viewmain.post(new Runnable() {
                @Override
                public void run() {


                    try {
                        if (MainActivity.hasConnection) SyncScheduleData(mContext);
                        else RefreshPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Error : Contact Support Team.", Toast.LENGTH_LONG).show();
            aLog.error(ex);
        }



        // The near-by tab exists only with the near-by module; without it near_by_list also stays
        // empty, since every add to it checks the same switch.
        if (feature_retailers_nearby) {
            nearByButton.setVisibility(View.VISIBLE);
        } else {
            nearByButton.setVisibility(View.GONE);
        }

        tcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performTCClick();
            }
        });
        nvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performNVClick();
            }
        });
        nearByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performNBClick();
            }
        });
        pcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performPCClick();
            }
        });
        noOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performNOClick();
            }
        });
        // Allows vertical drags and no swipes. onMove shifts the dragged row by swapping
        // neighbours one step at a time: moving from 1 to 3 swaps 1 with 2, then 2 with 3, so the
        // row lands at 3 and the two rows it passed move up by one. Each step notifies the adapter
        // and raises the save prompt with beat_retailers_list as the proposed order.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(mRetailerAdapter.retailer_list, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(mRetailerAdapter.retailer_list, i, i - 1);
                    }
                }
                mRetailerAdapter.notifyItemMoved(fromPosition, toPosition);
                onSequenceChanged(context, beat_retailers_list, beatplanid, beatscheduleid, territory_id);
                return true;
            }

            // The 0 swipe flags above mean rows cannot be swiped, so there is nothing to handle
            // here.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {


            }


        };
        // Detaching first and then attaching binds the helper to the list once; UpdateList later
        // detaches it for every tab but the all-retailers one.
        mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(null);
        mItemTouchHelper.attachToRecyclerView(retailerListView);

        // This initial tab is read by the first UpdateList. That call runs later from the posted
        // refresh, after onCreateView returns. "mv" shows the same list and button as "nv".
        if (feature_retailers_nearby)
            buttonClicked = "nb";
        else if (feature_show_must_visit)
            buttonClicked = "mv";
        else
            buttonClicked = "nv";

        // Opens the new-retailer location picker for this plan and schedule as a regular retailer,
        // not a landmark.
        button_add_retailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    AddNewRetailerToBeatPlan(getActivity(), beatplanid, beatscheduleid, false);
                } catch (Exception ex) {
                    aLog.error(ex);
                }
            }
        });

        Log.d("beatretailerlite", "onCreateView Ended: " + new Date().toString());
        return viewmain;
    }

    /**
     * The five tab handlers only store their key; UpdateList then picks the list, recolours the
     * buttons, turns dragging on or off and starts or stops the location receiver.
     */
    private void performNOClick() {
        buttonClicked = "no";
        UpdateList();
    }

    private void performPCClick() {
        buttonClicked = "pc";
        UpdateList();
    }

    private void performNBClick() {
        buttonClicked = "nb";
        UpdateList();
    }

    private void performNVClick() {
        buttonClicked = "nv";
        UpdateList();
    }

    private void performTCClick() {
        buttonClicked = "tc";
        UpdateList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Gives the base fragment RetailerDB as this screen's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }

    /**
     * Pulls active scheme mappings for a territory from the server only when it is not one of the
     * user's own territories; for own territories nothing is fetched here. Example: with allocated
     * territories 5 and 7, territory 7 skips the pull and territory 9 triggers it.
     */
    public void downloadSchemeMappingForTerritory(Context context, int territoryID) throws Exception {
        boolean allow = true;
        List<Integer> allocatedTerritories = (List<Integer>) (List) new ResTerritoryDB(context).getMyTerritoryIDs();
        for (Integer terr : allocatedTerritories) {
            if (terr == territoryID) {
                allow = false;
            }
        }
        if (allow) {
            SchemeMappingDB db = new SchemeMappingDB(context);
            ODomain domain = new ODomain();
            domain.add("territory_id", "=", territoryID);
            domain.add("active", "=", true);
            db.getOEInstance().PullFromServer(domain, false);
        }

    }

    /**
     * The search action opens the search overlay, matching on the retailer "name" field.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu to use in the action bar
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);

        MenuItem item = menu.findItem(R.id.menu_base_tab_fragment_search);
        item.getActionView().setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                showOffscreenSearchLayout("Search by name", Arrays.asList("name"));
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Removing the location receiver here keeps it from calling into views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        unregisterLocationReceiver();
        super.onDestroyView();
    }

    /**
     * Clearing the field after unregistering makes a second call a no-op; an unregister failure is
     * printed and ignored.
     */
    private void unregisterLocationReceiver() {
        try {
            if (locationReceiver != null) {
                mContext.unregisterReceiver(locationReceiver);
                locationReceiver = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces and refills all six lists from the database. Widget changes from inside go through
     * runOnUiThread.
     */
    private void selectRetailersInSequence(int plan_id) {
        // All rows come from one query. A row lands in exactly one of ordered, zero sales or the
        // visit-scheduling branch; within that branch it may join not_visited_list and,
        // separately, near_by_list. An error before or inside the cursor loop leaves the lists
        // holding whatever rows were added so far.
        beat_retailers_list = new ArrayList<>();
        not_visited_list = new ArrayList<>();
        order_taken_list = new ArrayList<>();
        zero_sales_list = new ArrayList<>();
        near_by_list = new ArrayList<>();
        must_visit_list = new ArrayList<>();
        try {
            greencall_count = 0;
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            // Sequence direction is " ASC " or " DESC " with surrounding spaces, as written by
            // ToggleRetailerSequence, and is appended straight into the ORDER BY.
            String sequence_order = settings.getString("RetailerSequenceOrder", " ASC ");

            String Model_Query;
            // Joins each beat plan retailer to its retailer and three summaries. lod picks the
            // later of the newest sale order in this plan and the stored last_order_date, treating
            // the text 'null' like SQL NULL. G gives this schedule's order count and whether any
            // order was a green call, ZS the alphabetically greatest activity name logged for the
            // retailer in this schedule. Rows whose retailer has no local name are left out;
            // PerformBeatRetailerCountCheck counts exactly those.
            Model_Query = "select  rpt.name as retailer_type,bpr.visit_type, bpr.visit_config, bpr.comment,bpr.zero_sales,lod.last_order_date," +
                    "bpr.visit_frequency,bpr.order_frequency,G.green_call,ZS.zs_reason,r.code, r.id, r.street, r.street2, r.zip, r.mid, r.sync_status, r.create_time, " +
                    " r.is_landmark, r.error_status, r.name,r.order_taken,r.order_count, r.noorder_taken, r.class_type, r.mobile, r.target, r.partner_latitude, r.partner_longitude, " +
                    " r.area_id,r.zone_id,bpr.weekly_indicator, bpr.comment,bpr.class_auto, bpr.sequence,bpr.mid as unlink, bpr.id as bpr_id, bpr.remove, bpr.abv, bpr.als, " +
                    " pt.name as program_type, r.status, r.otp_verified,r.is_verified, r.otp, r.avg_business, r.key_outlet from beat_plan_retailer bpr " +
                    " LEFT JOIN   (  select bpr.id,   CASE   " +
                    " WHEN (so.date_order is not 'null' and so.date_order is not NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)    " +
                    " THEN so.date_order  " +
                    "WHEN (so.date_order is 'null' or so.date_order is null) and (bpr.last_order_date is not 'null' and bpr.last_order_date is not null) is not null   " +
                    " THEN bpr.last_order_date " +
                    " WHEN (julianday(so.date_order) > julianday(bpr.last_order_date))    " +
                    " THEN so.date_order  " +
                    "WHEN (julianday(bpr.last_order_date) > julianday(so.date_order))    " +
                    " THEN bpr.last_order_date  " +
                    " ELSE bpr.last_order_date   " +
                    " END  as last_order_date " +
                    " from beat_plan_retailer bpr " +
                    " left join res_retailer rr  " +
                    "ON rr.id = bpr.retailer_id" +
                    " left join   (select partner_id, " +
                    "max(date_order) as date_order from sale_order where beat_plan_id = " + plan_id + " group by partner_id)  so on so.partner_id = rr.id" +
                    " where bpr.beat_plan_id =  " + plan_id + " group by rr.id  ) lod ON lod.id = bpr.id " +
                    "                        LEFT OUTER JOIN res_retailer r on r.id=bpr.retailer_id " +
                    " LEFT JOIN    " +
                    " (SELECT distinct partner_id,count(id) as order_count, MAX(green_call) as green_call" +
                    "    FROM sale_order where schedule_id= " + beatscheduleid + " group by partner_id " +
                    "   )G ON G.partner_id = r.id " +
                    " LEFT JOIN     (    select distinct bo.retailer_id,MAX(bat.name) as zs_reason  " +
                    " from beat_orders bo   " +
                    " left join beat_activity_type bat on bo.type_id = bat.id   " +
                    " where bo.beat_schedule_id= " + beatscheduleid + " group by bo.retailer_id order by bo.device_time DESC  " +
                    " ) ZS on ZS.retailer_id = r.id     " +
                    "                        LEFT OUTER JOIN program_type pt on pt.id = r.program_type   " +
                    " LEFT JOIN res_partner_type rpt on rpt.id = r.retailer_type    " +
                    "                        where bpr.beat_plan_id = " + plan_id + " AND r.name is not null ";

            Model_Query += " order by bpr.sequence " + sequence_order;

            // Each entry names a column alias of the query above and how createRowData converts
            // it; these keys are the field names the rest of the class reads, such as bpr_id,
            // unlink and retailer_type.
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("id", "id", BaseFields.integer()));
            columns.add(new OEColumn("mid", "Mobile id", BaseFields.varchar(50)));
            columns.add(new OEColumn("code", "Code", BaseFields.varchar(50)));
            columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
            columns.add(new OEColumn("create_time", "Create Time", BaseFields.datetime()));
            columns.add(new OEColumn("error_status", "Error", BaseFields.text()));
            columns.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
            columns.add(new OEColumn("order_taken", "Orders Taken", BaseFields.varchar(25)));
            columns.add(new OEColumn("order_count", "Orders Taken", BaseFields.varchar(25)));
            columns.add(new OEColumn("noorder_taken", "No-Orders Taken", BaseFields.integer()));
            columns.add(new OEColumn("is_landmark", "Is Landmark", BaseFields.bool(false)));
            columns.add(new OEColumn("class_type", "Class", BaseFields.varchar(50)));
            columns.add(new OEColumn("class_auto", "Class", BaseFields.varchar(50)));
            columns.add(new OEColumn("mobile", "Mobile", BaseFields.phone()));
            columns.add(new OEColumn("target", "Target", BaseFields.integer()));
            columns.add(new OEColumn("partner_latitude", "Latitude", BaseFields.location()));
            columns.add(new OEColumn("partner_longitude", "Longitude", BaseFields.location()));
            columns.add(new OEColumn("target", "Target", BaseFields.integer()));
            columns.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
            columns.add(new OEColumn("street", "Street", BaseFields.varchar(50)));
            columns.add(new OEColumn("street2", "Street 2", BaseFields.varchar(50)));
            columns.add(new OEColumn("zip", "Zip", BaseFields.zipcode()));
            columns.add(new OEColumn("unlink", "unlink", BaseFields.varchar(50)));
            columns.add(new OEColumn("comment", "comment", BaseFields.varchar(30)));
            // Zone and area come back as many-to-one records, the kind of field FilterData
            // resolves through browse() to match on the related name.
            columns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(context), "", "area_id")));
            columns.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(context), "zone_id", "")));
            columns.add(new OEColumn("bpr_id", "bprid", BaseFields.integer()));
            columns.add(new OEColumn("remove", "remove", BaseFields.bool(false)));
            columns.add(new OEColumn("weekly_indicator", "weekly_indicator", BaseFields.varchar(10)));
            columns.add(new OEColumn("abv", "average bill value", BaseFields.numeric()));
            columns.add(new OEColumn("als", "average line sold", BaseFields.numeric()));
            columns.add(new OEColumn("program_type", "Program Type", BaseFields.varchar(50)));
            columns.add(new OEColumn("status", "Status", BaseFields.varchar(50)));
            columns.add(new OEColumn("otp", "otp", BaseFields.varchar(50)));
            columns.add(new OEColumn("otp_verified", "otp_verified", BaseFields.bool()));
            columns.add(new OEColumn("is_verified", "is_verified", BaseFields.bool()));
            columns.add(new OEColumn("key_outlet", "key_outlet", BaseFields.bool()));
            columns.add(new OEColumn("avg_business", "avg_business", BaseFields.integer()));
            columns.add(new OEColumn("last_order_date", "last_order_date", BaseFields.integer()));
            columns.add(new OEColumn("order_frequency", "order_frequency", BaseFields.integer()));
            columns.add(new OEColumn("visit_frequency", "order_frequency", BaseFields.integer()));
            columns.add(new OEColumn("zero_sales", "zero_sales", BaseFields.bool()));
            columns.add(new OEColumn("zs_reason", "zs_reason", BaseFields.varchar(80)));
            columns.add(new OEColumn("green_call", "green_call", BaseFields.bool()));
            columns.add(new OEColumn("visit_type", "Visit Type", BaseFields.varchar(80)));
            columns.add(new OEColumn("visit_config", "visit config", BaseFields.varchar(200)));
            columns.add(new OEColumn("retailer_type", "retailer_type", BaseFields.varchar(80)));
            columns.add(new OEColumn("comment", "comment", BaseFields.varchar(80)));

            BeatScheduleDB db = new BeatScheduleDB(context);
            Cursor cursor = db.RawQuery(Model_Query);

            // Each cursor row becomes an OEDataRow, then gets visit_status, activity_name and a
            // recomputed green_call before being sorted into the lists.
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow data = new OEDataRow();
                    for (OEColumn column : columns) {
                        Object val = db.createRowData(column, cursor);
                        data.put(column.getName(), val);
                    }
                    // Orders take precedence: a retailer with both an order and a no-order entry
                    // in this schedule counts as Ordered. With neither, the status is the
                    // configured not-visited label.
                    String visitStatus = LabelConfigModel.SecondaryNotVisited;

                    String activityPerformed = "";

                    boolean GC_status = false;
                    if (data.hasField("order_count") && data.getInt("order_count") > 0) {
                        visitStatus = "Ordered";
                        // green_call ends true only when the green call module is on and an order
                        // of this schedule carried the flag; it is overwritten below with that
                        // result.
                        if (show_greencall && data.getBoolean("green_call")) {
                            GC_status = true;
                            greencall_count++;
                        } else {
                            // Runs from the background load, so the widget change is posted to the
                            // UI thread; one ordered row without a green call is enough to hide
                            // the button for this load.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    greenCallButton.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else if (data.hasField("noorder_taken") && data.getInt("noorder_taken") > 0) {
                        // Zero Sales here means a no-order activity was logged for this schedule;
                        // the reason shown is the ZS summary name.
                        visitStatus = "Zero Sales";
                        activityPerformed = data.getString("zs_reason");
                    }
                    data.put("visit_status", visitStatus);
                    data.put("activity_name", activityPerformed);
                    data.put("green_call", GC_status);

                    beat_retailers_list.add(data);

                    //Sorting Logic
                    if (data.getString("visit_status").equals("Ordered"))
                        order_taken_list.add(data);
                    else if (data.getString("visit_status").equals("Zero Sales"))
                        zero_sales_list.add(data);
                    else if (!feature_show_must_visit && !feature_retailer_visit_frequency) {
                        // Without the must-visit and visit-frequency modules every row that is
                        // neither ordered nor zero sales counts as not visited.
                        not_visited_list.add(data);
                        //near by Sub-list Handler
                        if (feature_retailers_nearby && data.hasField("partner_latitude") && data.hasField("partner_latitude") && (data.getDouble("partner_latitude") != 0 || data.getDouble("partner_longitude") != 0)) {
                            //NearBy List
                            LocationTracker locationTracker = MainActivity.getLocationTracker();
                            // Distance from the tracker's current position, with longitude passed
                            // first; it is kept on the row as distanceFromME so
                            // refreshNearByRetailers and the location receiver can reuse it. Rows
                            // with both coordinates 0 never reach this, as having no location.
                            int distanceInMet = locationTracker.getDistanceTo(data.getDouble("partner_longitude"), data.getDouble("partner_latitude"));
                            data.put("distanceFromME", distanceInMet);
                            // A negative distance is excluded here; only 0 up to _AllowedDistance
                            // inclusive qualifies.
                            if (distanceInMet >= 0 && distanceInMet <= LocationTracker._AllowedDistance)
                                near_by_list.add(data);
                        }
                    } else {
                        // With must-visit or visit-frequency on, a row counts as not visited only
                        // when its visit_type makes it due today. An exception while judging one
                        // row is printed and skips the rest of that row's sorting; the row stays
                        // in beat_retailers_list and the loop continues.
                        try{
                        if (data.hasField("visit_type")) {
                            // Daily retailers are due every day.
                            if (data.getString("visit_type").equalsIgnoreCase("daily")){
                                not_visited_list.add(data);
                            }

                            else if (data.getString("visit_type").equalsIgnoreCase("weekly")) {
                                // visit_config lists Calendar.DAY_OF_WEEK numbers, where Sunday is
                                // 1 and Saturday 7; "2,5" makes the retailer due on Monday and
                                // Thursday. Entries are compared as exact strings, so "2, 5" would
                                // only match Monday.
                                if (data.hasField("visit_config")) {
                                    List<String> list = Arrays.asList(data.getString("visit_config").split(","));
                                    if (list.contains(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "")) {
                                        not_visited_list.add(data);
                                    }
                                }
                            } else {
                                // Days since the last order; stays 0 for monthly and other visit
                                // types and becomes -1 when a visit-based retailer has no order at
                                // all.
                                long order_difference = 0L;
                                // Monthly uses DAY_OF_MONTH numbers, so "1,15" makes the retailer
                                // due on the 1st and the 15th.
                                if (data.getString("visit_type").equalsIgnoreCase("monthly")) {
                                    if (data.hasField("visit_config")) {
                                        List<String> list = Arrays.asList(data.getString("visit_config").split(","));
                                        if (list.contains(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "")) {
                                            not_visited_list.add(data);
                                        }
                                    }
                                } else if (data.getString("visit_type").equalsIgnoreCase("visitbased") && data.hasField("visit_config")) {
                                    // Visit-based: due when at least visit_config days have passed
                                    // since the last order. Today's date from OEDate.getDate is
                                    // used, not the schedule's own date.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    Date scheduleDate = sdf.parse(OEDate.getDate());
                                    OrdersDB ordersDB = new OrdersDB(context);
                                    // Takes the last row returned for the retailer as its latest
                                    // order and keeps only the date part before the space.
                                    List<OEDataRow> orderList = ordersDB.selectRaw("partner_id = " + data.getInt("id"));
                                    if (orderList.size() > 0 && orderList.get(orderList.size() - 1).hasField("date_order")) {

                                        String last_order_date = orderList.get(orderList.size() - 1).getString("date_order").split(" ")[0];
                                        Date orderDate = sdf.parse(last_order_date);
                                        // Whole days between today and that order date: an order
                                        // ten days earlier gives 10.
                                        long difference = scheduleDate.getTime() - orderDate.getTime();
                                        order_difference = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
                                    } else
                                        order_difference = -1;

                                    // Must-visit also weighs the query's last_order_date and keeps
                                    // the more recent of the two, so the smaller day count wins;
                                    // it also replaces -1 when the order table had nothing.
                                    if (feature_show_must_visit) {
                                        if (data.hasField("last_order_date")) {
                                            Date orderDate = sdf.parse(data.getLocalDate("last_order_date"));
                                            long difference = scheduleDate.getTime() - orderDate.getTime();
                                            long days_differnce = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
                                            if (order_difference == -1 || days_differnce < order_difference)
                                                order_difference = days_differnce;
                                        }
                                    }
                                    // Example: visit_config 7 and a last order 10 days ago gives
                                    // 10 >= 7, so due; 3 days gives not due. A retailer left at -1
                                    // is never due unless visit_config is -1 or less.
                                    if (order_difference >= data.getInt("visit_config"))
                                        not_visited_list.add(data);
                                }
                            }
                        }
                        // Near-by distance is computed for every unvisited row here, even one not
                        // due today, though refreshNearByRetailers later keeps only rows that are
                        // in not_visited_list.
                        if (feature_retailers_nearby && data.hasField("partner_latitude") && data.hasField("partner_latitude") && (data.getDouble("partner_latitude") != 0 || data.getDouble("partner_longitude") != 0)) {
                            //NearBy List
                            LocationTracker locationTracker = MainActivity.getLocationTracker();
                            int distanceInMet = locationTracker.getDistanceTo(data.getDouble("partner_longitude"), data.getDouble("partner_latitude"));
                            data.put("distanceFromME", distanceInMet);
                            if (distanceInMet >= 0 && distanceInMet <= LocationTracker._AllowedDistance)
                                near_by_list.add(data);
                        }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread after each load and each tab tap: writes the five counts, resets every
     * button to black on white, highlights the chosen tab and binds its list in a new adapter. It
     * reads the lists as last built by selectRetailersInSequence and does not query the database
     * itself.
     */
    void UpdateList() {
        List<OEDataRow> retailer_list = new ArrayList<>();
        tcButton.setText("TC\n" + beat_retailers_list.size());
        // With must-visit on, the same list is labelled MV instead of NV.
        if (feature_show_must_visit)
            nvButton.setText("MV\n" + not_visited_list.size());
        else
            nvButton.setText("NV\n" + not_visited_list.size());
        nearByButton.setText("Near By\n" + near_by_list.size());
        pcButton.setText("PC\n" + order_taken_list.size());
        // The zero-sales tab uses the configured order label, giving "No <label>" over its count.
        noOrderButton.setText("No " + LabelConfigModel.SecondaryNewOrder + "\n" + zero_sales_list.size());
        if (feature_hide_manager_sales) {
            pcButton.setVisibility(View.GONE);
        }
        nearByButton.setBackground( mContext.getResources().getDrawable(R.color.white));
        nearByButton.setTextColor(mContext.getResources().getColor(R.color.black));
        nvButton.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        nvButton.setTextColor(mContext.getResources().getColor(R.color.black));
        tcButton.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        tcButton.setTextColor(mContext.getResources().getColor(R.color.black));
        pcButton.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        pcButton.setTextColor(mContext.getResources().getColor(R.color.black));
        noOrderButton.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        noOrderButton.setTextColor(mContext.getResources().getColor(R.color.black));


        // Both "mv" and "nv" show not_visited_list; any unknown key falls back to the
        // all-retailers list with the TC button highlighted.
        switch (buttonClicked) {
            case "tc":
                retailer_list = beat_retailers_list;
                tcButton.setBackground( mContext.getResources().getDrawable(R.drawable.green_rounded));

                tcButton.setTextColor(mContext.getResources().getColor(R.color.white));
                break;
            case "mv":
            case "nv":
                retailer_list = not_visited_list;
                nvButton.setBackground( mContext.getResources().getDrawable(R.drawable.green_rounded));
                nvButton.setTextColor(mContext.getResources().getColor(R.color.white));
                break;
            case "nb":
                retailer_list = near_by_list;
                nearByButton.setBackground( mContext.getResources().getDrawable(R.drawable.green_rounded));
                nearByButton.setTextColor(mContext.getResources().getColor(R.color.white));
                break;
            case "pc":
                retailer_list = order_taken_list;
                pcButton.setBackground( mContext.getResources().getDrawable(R.drawable.green_rounded));
                pcButton.setTextColor(mContext.getResources().getColor(R.color.white));
                break;
            case "no":
                retailer_list = zero_sales_list;
                noOrderButton.setBackground( mContext.getResources().getDrawable(R.drawable.green_rounded));
                noOrderButton.setTextColor(mContext.getResources().getColor(R.color.white));
                break;
            default:
                retailer_list = beat_retailers_list;
                tcButton.setBackground( mContext.getResources().getDrawable(R.drawable.green_rounded));
                tcButton.setTextColor(mContext.getResources().getColor(R.color.white));


        }


        // A new adapter per call over the chosen list, carrying the plan, schedule and territory
        // ids.
        mRetailerAdapter = new RetailerAdapter(context, retailer_list, beatplanid, beatscheduleid, territory_id,"");


        retailerListView.setAdapter(mRetailerAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        retailerListView.setLayoutManager(layoutManager);

        // Dragging is allowed only on the full list, the one onMove passes on as the sequence to
        // save; the drag hint card shows only there.
        if (buttonClicked.equalsIgnoreCase("tc")) {
            mItemTouchHelper.attachToRecyclerView(retailerListView);

            reldragCard.setVisibility(View.VISIBLE);
        } else {
            mItemTouchHelper.attachToRecyclerView(null);
            reldragCard.setVisibility(View.GONE);
        }

        // Rebuilds near_by_list from not_visited_list sorted nearest first, replacing the set from
        // the load. Its cut-off is strictly below _AllowedDistance, so a row exactly at the limit,
        // kept by the load, drops out here.
        if (feature_retailers_nearby) {
            refreshNearByRetailers();

            nearByButton.setText("Near By\n" + near_by_list.size());
        }
        // On the near-by tab a fresh receiver replaces any earlier one, so only one is registered
        // at a time; on other tabs it is removed.
        if (buttonClicked.equalsIgnoreCase("nb")) {

            unregisterLocationReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.renroza.salesdiary.LOCATION_UPDATED");
            // On each location update the stored distances of not-visited rows are recomputed,
            // near_by_list is refilled in place and the adapter refreshed. Rows without a stored
            // distance, those that had no coordinates, are skipped.
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle extras = intent.getExtras();
                    // Only broadcasts whose status extra contains "location_updated" trigger the
                    // refresh.
                    if (extras != null && extras.containsKey("status") && extras.getString("status").contains("location_updated")) {
                        LocationTracker locationTracker = MainActivity.getLocationTracker();
                        for (OEDataRow row : not_visited_list) {
                            if (row.hasField("distanceFromME"))
                                row.put("distanceFromME", locationTracker.getDistanceTo(row.getDouble("partner_longitude"), row.getDouble("partner_latitude")));
                        }
                        refreshNearByRetailers();
                        nearByButton.setText("Near By\n" + near_by_list.size());
                        mRetailerAdapter.notifyDataSetChanged();
                        showListOrNoRetailer(near_by_list.isEmpty());
                    }
                }
            };
            mContext.registerReceiver(locationReceiver, filter);
            refreshNearByRetailers();

            nearByButton.setText("Near By\n" + near_by_list.size());
        } else
            unregisterLocationReceiver();

        // For the near-by tab retailer_list is near_by_list itself, so this sees the size after
        // the refresh just above.
        showListOrNoRetailer(retailer_list.size() == 0);
    }

    /**
     * Swaps the list for the empty-state layout when there is nothing to show.
     */
    private void showListOrNoRetailer(boolean empty) {
        layoutNoRetialer.setVisibility(empty ? View.VISIBLE : View.GONE);
        retailerListView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Only not-visited rows can be near by; a stored distance of -1 marks an unknown distance and
     * is skipped. near_by_list is cleared rather than replaced, so the same list object is
     * refilled.
     */
    private void refreshNearByRetailers() {
        List<OEDataRow> retailer_list = not_visited_list;
        near_by_list.clear();
        for (int i = 0; i < retailer_list.size(); i++) {
            OEDataRow data = retailer_list.get(i);

            if (data.hasField("distanceFromME") && data.getDouble("distanceFromME") != -1 && data.getDouble("distanceFromME") < LocationTracker._AllowedDistance)
                insertIntoNearByList(data);
        }
    }

    /**
     * Inserts one row keeping near_by_list in ascending distance: it goes before the first row
     * that is not closer. With distances 100 and 300, a new 200 lands between them, a new 300 goes
     * before the existing 300 and a new 500 is appended.
     */
    private void insertIntoNearByList(OEDataRow data) {

        for (int i = 0; i < near_by_list.size(); i++) {
            OEDataRow near_by = near_by_list.get(i);

            double distance_of_nby = near_by.getDouble("distanceFromME"),
                    distance_of_data = data.getDouble("distanceFromME");
            if (!(distance_of_nby < distance_of_data)) {
                near_by_list.add(i, data);
                return;
            }

        }
        near_by_list.add(data);
    }

    /**
     * Drag requests from rows are honoured only on the all-retailers tab, matching the helper
     * being detached elsewhere.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (buttonClicked.equalsIgnoreCase("tc"))
            mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Shows an indefinite SAVE prompt after each drag step. Tapping SAVE stores the passed list as
     * the plan's sequence through onSequenceChangeClicked and dismisses the prompt; ignoring it
     * leaves the new order only on screen until the next load rebuilds it from the database.
     */
    public void onSequenceChanged(Context context, List<OEDataRow> newSequence, int beat_plan_id, int beat_schedule_id, int territory_id) {

        snackbar = Snackbar.make(viewmain, "Save new sequence?", Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.RED)
                .setAction("SAVE", new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // The fragment's context field is reset to the one captured at drag time
                        // before saving.
                        BeatScheduleRetailersListLite.this.context = context;
                        onSequenceChangeClicked(context, newSequence, beat_plan_id, beat_schedule_id, territory_id);
                        snackbar.dismiss();
                    }
                });

        if (snackbar != null) {
            if (!snackbar.isShown()) {
                snackbar.show();
            }
        }
    }

    /**
     * syncBeat's completion broadcast carries the retailer_sync extra, so a finished beat sync
     * reloads the page; other sync notices are ignored here.
     */
    @Override
    public void raiseSyncFinish(final Context ctx, Intent data) {
        try {
            if (data.getExtras() != null && data.hasExtra("retailer_sync") && data.getExtras().containsKey("retailer_sync")) {
                RefreshPage();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves only while the list is in ascending order; with the order reversed a dialog refuses
     * the save. After saving, the page is reloaded from the database.
     */
    public void onSequenceChangeClicked(final Context context, final List<OEDataRow> newSequence, final int beat_plan_id, final int beat_schedule_id, final int territory_id) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings.getString("RetailerSequenceOrder", " ASC ").contains("ASC"))
            BaseFragment.PerformAsyncTask(context, "Updating Sequence", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    new BeatPlanRetailerDB(context).PerformBeatRetailerSequencing(context, beat_plan_id, newSequence);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() {
                    try {
                        RefreshPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        else
            ShowAlertDialog(context, "Cannot Save Sequence", "Cannot save sequence if list is reversed");
    }

    /**
     * The background callable runs its steps in this order because selectRetailersInSequence reads
     * the retailer order and no-order figures and the zero_sales flags that
     * updateBeatRetailerDetails writes first. The UI callable then binds the lists, fills the
     * productivity panel unless manager sales are hidden, and restores the title.
     */
    public void RefreshPage() throws Exception {
        BaseFragment.PerformAsyncTask(mContext, "Loading..", new Callable<String>() {
            @Override
            public String call() throws Exception {
                ScheduleFragment.updateScheduleAchievement(context);
                updateBeatRetailerDetails();
                PerformBeatRetailerCountCheck(context);
                selectRetailersInSequence(beatplanid);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                UpdateList();
                if (!feature_hide_manager_sales) {
                    viewmain.post(new Runnable() {
                        @Override
                        public void run() {
                            initProductivity(context);
                        }
                    });
                }

                scope.main().setTitle(beat_name);
                Log.d("beatretailerlite", "RefreshPage Ended: " + new Date().toString());
                return null;
            }
        });
    }

    /**
     * Counts plan rows whose retailer has no local name, the rows the main query leaves out, and
     * warns with that count. The flag is set before querying, so even a failed check is not
     * repeated for this fragment.
     */
    private void PerformBeatRetailerCountCheck(Context context) {
        if (!missingRetailersShown) {
            missingRetailersShown = true;
            Cursor cursor = db(context).RawQuery("SELECT count(*) as count FROM beat_plan_retailer bpr LEFT OUTER JOIN res_retailer r on r.id=bpr.retailer_id WHERE bpr.beat_plan_id = " + beatplanid+" AND r.name is NULL ");
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (count > 0) {
                final int finalCount = count;
                // Runs from the background load, so the dialog is posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowAlertDialog(mContext, "Warning", "There is mis-match in Beat Retailer List. Count : " + finalCount + ". \n\nPlease perform 'Beat Sync' OR Contact Administrator.");
                    }
                });
            }
        }

    }

    /**
     * Refreshes the stored figures the main query reads. For zero sales, the last order date per
     * plan retailer is the later of the newest sale order in this plan and the stored one, falling
     * back to the retailer's create date; the flag becomes 'true' when more than zero_sale_days
     * days have passed. With 90 days, 100 days gives 'true' and 30 gives 'false'; a row with no
     * date at all also ends as 'true'.
     */
    private void updateBeatRetailerDetails() throws Exception {
        retailer_ids = getRetailersIds();

        // Activities of these action types are not counted as no-order visits; their ids are
        // excluded from noorder_taken below.
        List<OEDataRow> activityTypes = new BeatActivityTypeDB(context).selectRaw("action_type IN ('Share','CRUD','Manager','Mark EOD','Retailer Suspend','Check In')");

        List<OEDataRow> app = new ApplicationDB(context).select();
        // Defaults to 90 days unless the application row holds a positive zero_sale_days.
        int zero_sale_days = 90;
        if (app.size() > 0 && app.get(0).hasField("zero_sale_days") && app.get(0).getInt("zero_sale_days") > 0)
            zero_sale_days = app.get(0).getInt("zero_sale_days");

        String ZS_upadteQuery = "update beat_plan_retailer set zero_sales =  " +
                "( " +
                "   select case when ((julianday('now') - julianday(lod)) > " + zero_sale_days + ") ==0   then 'false' else 'true' end as zerosale_days from " +
                " (   " +
                "select bpr.id, so.date_order,bpr.last_order_date,rr.create_date, " +
                " CASE   " +
                "WHEN (so.date_order is 'null' or so.date_order is NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)     " +
                " THEN rr.create_date  " +
                "WHEN (so.date_order is not 'null' and so.date_order is not NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)   " +
                " THEN so.date_order  " +
                "WHEN (so.date_order is 'null' or so.date_order is null) and (bpr.last_order_date is not 'null' and bpr.last_order_date is not null) is not null   " +
                " THEN bpr.last_order_date " +
                "WHEN (julianday(so.date_order) > julianday(bpr.last_order_date))  " +
                " THEN so.date_order " +
                "WHEN (julianday(bpr.last_order_date) > julianday(so.date_order))   " +
                " THEN bpr.last_order_date " +
                "WHEN (julianday(so.date_order) = julianday(bpr.last_order_date))  " +
                " THEN so.date_order " +
                " ELSE rr.create_date " +
                " END  as lod " +
                " from beat_plan_retailer bpr " +
                " left join res_retailer rr  ON rr.id = bpr.retailer_id" +
                " left join   (select partner_id, max(date_order) as date_order  from sale_order where beat_plan_id =" +
                beatplanid + " group by partner_id) so  " +
                "on so.partner_id = rr.id where bpr.beat_plan_id =  " + beatplanid +
                " group by bpr.id  " +
                ")  where id = beat_plan_retailer.id)";

        db(context).ExecuteQuery(ZS_upadteQuery);

        // Per retailer of the plan: order_taken is the rounded total of this schedule's
        // non-cancelled orders, order_count their number and noorder_taken the beat activities of
        // other types. Without any matching activity types the update is skipped and a toast
        // reports it, leaving the previous figures in place.
        if (activityTypes.size() > 0)
            db(context).ExecuteQuery(
                    "UPDATE  res_retailer SET order_taken = (SELECT  ifnull(ROUND(SUM(O.amount_total), 0),null) " +
                            "FROM sale_order O WHERE O.state != 'cancel' and O.partner_id = res_retailer.id and O.schedule_id = " + beatscheduleid + " ), " +
                            " order_count = (SELECT  ifnull(ROUND(COUNT(O.id), 0),null) " +
                            "FROM sale_order O WHERE O.state != 'cancel' and O.partner_id = res_retailer.id and O.schedule_id = " + beatscheduleid + " ), " +
                            " noorder_taken = (SELECT ifnull(COUNT(B.id),null) FROM beat_orders B WHERE B.retailer_id = res_retailer.id and B.type_id not in (" +
                            OEDatabase.getSyncedIds(activityTypes).toString().replace("[", "").replace("]", "") + ") and B.beat_schedule_id = " + beatscheduleid +
                            ") " +

                            " WHERE res_retailer.id IN (" + retailer_ids + ")");
        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Beat Activity Type missing . . .", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Returns the plan's retailer ids joined by commas, such as "4,9,15"; the count column is not
     * read. With no retailers GROUP_CONCAT gives NULL, so the result is null.
     */
    private String getRetailersIds() throws Exception {
        BeatPlanDB beatPlanDB = new BeatPlanDB(context);
        Cursor cursor = beatPlanDB.RawQuery("select GROUP_CONCAT(retailer_id), count(retailer_id) from beat_plan_retailer where retailer_id is not null and beat_plan_id = " + beatplanid);
        String id = "";
        if (cursor.moveToFirst()) {
            id = cursor.getString(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Rebuilds the floating action menu after clearing the existing actions. Beat sync, map,
     * reverse order and closing summary are always added; landmark creation, schedule editing and
     * retailer creation depend on modules and, for editing, on the freeze date.
     */
    private void SetAdditionalMenuButton() throws Exception {

        boolean show_edit_menu = true;

        setHasOptionsMenu(true);
        initMenuFragment();


        scope.main().clearallfloatingaction();
        AddMenuButton("Sync Beat", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Starts the background beat sync; the page reloads when its completion broadcast
                // arrives.
                syncBeat(getActivity(), beatplanid);
                closeMenuFragment();
            }
        });
        AddMenuButton("Map View", R.drawable.ic_map_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    Bundle bundle = new Bundle();
                    // The map opens on the tracker's current track id and this plan.
                    bundle.putInt("id", LocationTracker.getInstance()._Track_Id);
                    bundle.putInt("beat_plan_id", beatplanid);
                    new AppScope(mContext).main().startChildFragment(new TrackmapView(), bundle, true);
                } catch (Exception ex) {
                    aLog.error(ex);
                }

                closeMenuFragment();
            }
        });
        // Same location picker as adding a retailer, flagged as a landmark.
        if (ModulesConfig.IsInstalled("feature_sale_landmark", getActivity())) {
            AddMenuButton("New Landmark", R.drawable.ic_add_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    try {
                        AddNewRetailerToBeatPlan(getActivity(), beatplanid, beatscheduleid, true);
                    } catch (Exception ex) {
                        aLog.error(ex);
                    }

                    closeMenuFragment();
                }
            });
        }

        AddMenuButton("Reverse Retailer", R.drawable.ic_reverse_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    ToggleRetailerSequence();
                } catch (Exception ex) {
                    aLog.error(ex);
                }
                closeMenuFragment();
            }
        });


        // Team leads skip the freeze check. For others with the freeze module, editing is hidden
        // when the freeze date's day of month is earlier than today's: a freeze on the 20th hides
        // it from the 21st, while on the 15th it is still offered. Only day numbers are compared,
        // not months.
        SalesTeamDB salesTeamDB = new SalesTeamDB(getActivity());
        boolean checkForTeamLead = salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId());
        if (!checkForTeamLead) {
            if (ModulesConfig.IsInstalled("feature_jc_freeze", getActivity())) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    sdf.applyPattern(OEDate.androidDayFormat);
                    final Date currentDate = sdf.parse(OEDate.getDay());
                    ApplicationDB applicationDB = new ApplicationDB(getActivity());
                    OEDataRow appData = applicationDB.select().get(0);
                    if (appData.hasField("jc_freeze_date")) {
                        Date jcfreezeDate = sdf.parse(appData.getString("jc_freeze_date"));
                        if (jcfreezeDate != null && Integer.valueOf((String) android.text.format.DateFormat.format("dd", jcfreezeDate)) < Integer.valueOf((String) android.text.format.DateFormat.format("dd", currentDate))) {
                            show_edit_menu = false;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Editing is offered for today's or future schedules with no beat activities and a
            // visited_count of "null" or "0", and only after a confirmation dialog; otherwise a
            // dialog explains why not.
            if (show_edit_menu && ModulesConfig.IsInstalled("feature_beatschedule_edit", getActivity())) {
                AddMenuButton("Edit Schedule", R.drawable.ic_edit_white, new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {

                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat();
                            sdf.applyPattern(OEDate.androidDayFormat);
                            Date beatschedulesDate = sdf.parse(beatscheduledate);
                            Date currentDate = sdf.parse(OEDate.getDay());
                            if (!beatschedulesDate.before(currentDate)) {
                                List<OEDataRow> closingSummaryRow = new BeatOrdersDB(getActivity()).selectRaw("beat_schedule_id=" + beatscheduleid);
                                OEDataRow beatschedulerow = new BeatScheduleDB(getActivity()).select(beatscheduleid);
                                // visited_count is compared as text, so both an unset value and
                                // zero allow editing.
                                if (closingSummaryRow.size() <= 0 && (beatschedulerow.get("visited_count").equals("null") || beatschedulerow.get("visited_count").equals("0"))) {
                                    BaseFragment.ShowCancellableAlertDialog(getActivity(), "Edit Schedule", "Are you sure you want to edit the schedule?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            try {
                                                BeatSchedulerPopUp.ShowEditSchedulePopUp(getActivity(), beatschedulerow);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });

                                } else {
                                    BaseFragment.ShowAlertDialog(getActivity(), "Cannot Edit", "Cannot edit this schedule after performing Activities.");
                                }
                            } else {
                                BaseFragment.ShowAlertDialog(getActivity(), "Cannot Edit", "Cannot edit older schedules.");
                            }
                        } catch (Exception ex) {
                            aLog.error(ex);
                        }

                        closeMenuFragment();
                    }


                });
            }
        } else {
            // Team leads get the same edit action with show_edit_menu still true, since the freeze
            // check above is skipped for them.
            if (show_edit_menu && ModulesConfig.IsInstalled("feature_beatschedule_edit", getActivity())) {
                AddMenuButton("Edit Schedule", R.drawable.ic_edit_white, new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {

                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat();
                            sdf.applyPattern(OEDate.androidDayFormat);
                            Date beatschedulesDate = sdf.parse(beatscheduledate);
                            Date currentDate = sdf.parse(OEDate.getDay());
                            if (!beatschedulesDate.before(currentDate)) {

                                List<OEDataRow> closingSummaryRow = new BeatOrdersDB(getActivity()).selectRaw("beat_schedule_id=" + beatscheduleid);
                                OEDataRow beatschedulerow = new BeatScheduleDB(getActivity()).select(beatscheduleid);
                                if (closingSummaryRow.size() <= 0 && (beatschedulerow.get("visited_count").equals("null") || beatschedulerow.get("visited_count").equals("0"))) {
                                    BaseFragment.ShowCancellableAlertDialog(getActivity(), "Edit Schedule", "Are you sure you want to edit the schedule?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            try {
                                                BeatSchedulerPopUp.ShowEditSchedulePopUp(getActivity(), beatschedulerow);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });

                                } else {
                                    BaseFragment.ShowAlertDialog(getActivity(), "Cannot Edit", "Cannot edit this schedule after performing Activities.");
                                }
                            } else {
                                BaseFragment.ShowAlertDialog(getActivity(), "Cannot Edit", "Cannot edit older schedules.");
                            }
                        } catch (Exception ex) {
                            aLog.error(ex);
                        }
                        closeMenuFragment();
                    }


                });
            }
        }


        if (!ModulesConfig.IsInstalled("feature_restrict_retailer_create", mContext) ) {
            AddMenuButton("Add Retailer to Beat Plan", R.drawable.ic_add_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        AddNewRetailerToBeatPlan(getActivity(), beatplanid, beatscheduleid, false);
                    } catch (Exception ex) {
                        aLog.error(ex);
                    }

                    closeMenuFragment();
                }
            });
        }

        // The closing summary takes the plan id as text: the one-element list [12] becomes "12"
        // once the brackets are removed.
        AddMenuButton("Closing Summary", R.drawable.ic_chart, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    List<Object> beatplanids = new ArrayList<>();
                    beatplanids.add(beatplanid);
                    Bundle bundle = new Bundle();
                    bundle.putString("beat_plan_id", beatplanids.toString().replace("[", "").replace("]", ""));
                    bundle.putInt("beat_schedule_id", beatscheduleid);
                    bundle.putInt("territory_id", territory_id);
                    AppScope scope = new AppScope(mContext);
                    scope.main().startChildFragment(new BeatClosingSummary(), bundle, true);

                } catch (Exception e) {
                    aLog.error(e);
                }
                closeMenuFragment();
            }
        });

    }

    /**
     * Flips the stored direction between " ASC " and " DESC ", spaces included since the value is
     * spliced into the ORDER BY; any other stored value becomes " ASC ". The page is then reloaded
     * in the new order.
     */
    public void ToggleRetailerSequence() throws Exception {
        SharedPreferences.Editor editor = settings.edit();
        if (settings.getString("RetailerSequenceOrder", " ASC ").equalsIgnoreCase(" ASC ")) {

            editor.putString("RetailerSequenceOrder", " DESC ");

        } else {

            editor.putString("RetailerSequenceOrder", " ASC ");

        }
        editor.apply();
        editor.commit();
        RefreshPage();
    }

    /**
     * Returns the overlay's visibility constant; callers compare it with View.GONE, so INVISIBLE
     * counts as open.
     */
    public int IsSearchVisible() {
        LinearLayout searchLayout = viewmain.findViewById(R.id.searchLayoutOffscreen);
        return searchLayout.getVisibility();
    }

    /**
     * Does nothing while the overlay is already showing. Otherwise it records the fields to
     * search, wires the back arrow, text and clear handlers, shows the overlay above the list and
     * raises the keyboard.
     */
    private void showOffscreenSearchLayout(String hint, final List<String> fields) {
        if (IsSearchVisible() != View.GONE) return;

        search_filters = fields;

        final LinearLayout linearLayoutOffscreen = viewmain.findViewById(R.id.searchLayoutOffscreen);

        ImageView img_view = viewmain.findViewById(R.id.search_goback);
        if (img_view != null) {
            img_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back arrow hides the keyboard and the main search view, then goes
                    // through the activity's back press, which the handler set in onCreateView
                    // turns into closing this overlay.
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    scope.main().searchView.setVisibility(View.GONE);
                    scope.main().onBackPressed();

                }
            });
        }


        final EditText edittext_search = viewmain.findViewById(R.id.edittext_search);
        edittext_search.setHint(hint);
        edittext_search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        edittext_search.setText("");
        // Filters on every edit: three or more characters search, fewer clear the results, because
        // FilterData leaves an empty list for short text. Each pass binds a new adapter over
        // mFilteredDataList.
        edittext_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (s.toString().length() > 2) {
                        BeatScheduleRetailersListLite.this.FilterData(
                                s.toString());

                        RetailerAdapter mRetailerAdapter = new RetailerAdapter(context, mFilteredDataList, beatplanid, beatscheduleid, territory_id,"");
                        rvRetailerFilter.setAdapter(mRetailerAdapter);


                    } else if (s.toString().length() <= 2) {
                        BeatScheduleRetailersListLite.this.FilterData(
                                "");
                        RetailerAdapter mRetailerAdapter = new RetailerAdapter(context, mFilteredDataList, beatplanid, beatscheduleid, territory_id,"");
                        rvRetailerFilter.setAdapter(mRetailerAdapter);

                    }
                    rvRetailerFilter.setHasFixedSize(true);
                    rvRetailerFilter.setNestedScrollingEnabled(true);

                    LinearLayoutManager layoutManager
                            = new LinearLayoutManager(getActivity());
                    rvRetailerFilter.setLayoutManager(layoutManager);


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The IME search key runs the same filter in a background task and binds the result when
        // done; returning false leaves the key's default handling in place.
        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, int i, KeyEvent keyEvent) {

                BaseFragment.PerformAsyncTask(getContext(), "Searching...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        BeatScheduleRetailersListLite.this.FilterData(textView.getText().toString());
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        RetailerAdapter mRetailerAdapter = new RetailerAdapter(context, mFilteredDataList, beatplanid, beatscheduleid, territory_id,"");
                        rvRetailerFilter.setAdapter(mRetailerAdapter);
                        return null;
                    }
                });

                return false;

            }
        });
        final ImageView clearTextImage = viewmain.findViewById(R.id.clearTextIV);

        // Clearing unbinds the results and empties the text, which also makes the watcher bind an
        // empty result list.
        clearTextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rvRetailerFilter.setAdapter(null);
                edittext_search.setText("");
            }
        });


        // Brought to the front so the overlay covers the tab list.
        linearLayoutOffscreen.bringToFront();
        linearLayoutOffscreen.setVisibility(View.VISIBLE);

        //show the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext_search, InputMethodManager.SHOW_IMPLICIT);

        edittext_search.requestFocus();
    }

    /**
     * Slides the overlay off to the right while fading it; its visibility turns GONE only when the
     * slide ends, so until then IsSearchVisible still treats it as open.
     */
    private void hideOffScreenSearchLayout() {

        final LinearLayout linearLayoutOffscreen = viewmain.findViewById(R.id.searchLayoutOffscreen);

        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation animation = new TranslateAnimation(0, 3000, 0, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                linearLayoutOffscreen.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationSet.addAnimation(animation);

        AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(550);
        animationSet.addAnimation(fadeAnimation);

        linearLayoutOffscreen.startAnimation(animationSet);
    }

    /**
     * Ranks rows of beat_retailers_list, so retailers of every tab are searched, by the fields in
     * search_filters, ignoring case. Text of two characters or less leaves an empty result.
     * Example with "sha": a row named "Shade Corner" starts with it and goes first, "Washable
     * Goods" only contains it and follows.
     */
    public void FilterData(
            final String filter) throws Exception {


        mFilteredDataList = new ArrayList<>();

        if (filter == null || filter.length() <= 2)
            return;


        List<OEDataRow> startsWithList = new ArrayList<>();
        List<OEDataRow> containsList = new ArrayList<>();
        List<OEColumn> columns = new ArrayList<>();
        OEDatabase db = db(getActivity());

        for (String fieldName : search_filters) {
            OEColumn column = db.getModelColumn(fieldName);
            columns.add(column);
        }


        for (OEDataRow row : beat_retailers_list) {
            for (OEColumn column : columns) {
                //Get value of column
                if (column.getType().getClass().equals(OEManyToOne.class)) {
                    OEM2ORecord m2oRecord = row.getM2ORecord(column.getName());
                    if (m2oRecord == null || m2oRecord.getValue() == null
                            || m2oRecord.getValue().equals("false") || m2oRecord.getValue().equals("null")
                            || m2oRecord.getValue().equals("")) continue;
                    OEDataRow dataRow = m2oRecord.browse();

                    // A starts-with match also removes the row from containsList, and a contains
                    // match is skipped when the row already starts with the text, so a row is
                    // never in both lists.
                    if (dataRow.getString("name").toLowerCase().startsWith(filter.toLowerCase())) {
                        startsWithList.add(row);

                        //Prevent overlapping
                        containsList.remove(row);
                    } else if (dataRow.getString("name").toLowerCase().contains(filter.toLowerCase()) && !startsWithList.contains(row))
                        containsList.add(row);
                } else if (column.getType().getClass().equals(String.class) && row.hasField(column.getName())) {
                    // Plain fields are matched on their text, and only when the row has the field.
                    String val = row.getString(column.getName());
                    if (val.toLowerCase().startsWith(filter.toLowerCase())) {
                        startsWithList.add(row);

                        containsList.remove(row);
                    } else if (val.toLowerCase().contains(filter.toLowerCase()) && !startsWithList.contains(row))
                        containsList.add(row);
                }


            }
        }
        // Starts-with matches first, then contains matches, each in list order.
        mFilteredDataList = new ArrayList<>(startsWithList);
        mFilteredDataList.addAll(containsList);
    }

    /**
     * Fixed title for the base fragment; onCreate and RefreshPage set the plan name as the screen
     * title.
     */
    @Override
    protected String setFragmentTitle() {

        return "Retailer List";
    }

    /**
     * No drawer entries for this screen.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Shared by the add button and the menu; isLandMark chooses between a retailer and a landmark.
     */
    public void AddNewRetailerToBeatPlan(Context context, final int beat_plan_id, final int beat_schedule_id, boolean isLandMark) {
        StartNewRetailerFragment(context, beat_plan_id, beat_schedule_id,  isLandMark);
    }

    /**
     * Opens the location picker as a child fragment starting at coordinates 0, 0, passing plan and
     * schedule both to the constructor and in the arguments along with the landmark flag.
     */
    public void StartNewRetailerFragment(final Context context, final int beat_plan_id, final int beat_schedule_id, boolean isLandMark) {
        NewRetailerLocationPicker fragment = new NewRetailerLocationPicker(beat_plan_id, beat_schedule_id, 0.0, 0.0);
        Bundle bundle = new Bundle();
        bundle.putInt("beat_plan_id", beat_plan_id);
        bundle.putInt("beat_schedule_id", beat_schedule_id);
        bundle.putBoolean("landmark", isLandMark);

        new AppScope(context).main().startChildFragment(fragment, bundle, true);
    }

    /**
     * Runs the beat sync steps in one background callable: plan sync, outstanding balances of the
     * plan's retailers, product map, the plan's territory products and scheme mappings, then
     * member activity. An exception stops the remaining steps but is only printed, so the
     * completion broadcast with retailer_sync is sent either way, which raiseSyncFinish answers by
     * reloading.
     */
    public void syncBeat(final Context context, final int beatplanid) {
        try {

            BaseFragment.PerformAsyncTask(context, "Syncing Beat Plan . . .", new Callable<String>() {
                @Override
                public String call() {

                    try {

                        BeatPlanService.performCurrentBeatSync(new AppScope(context).context(), beatplanid, 0);
                        //Outbalance
                        List<Object> retailer_ids = new ArrayList<>();

                        List<OEDataRow> beatplanretailers = new BeatPlanRetailerDB(context).select("beat_plan_id = ?", new String[]{beatplanid + ""});
                        for (OEDataRow row : beatplanretailers) {
                            retailer_ids.add(row.getM2ORecord("retailer_id").getID());
                        }

                        RetailerService.syncRetailerOutBalance(retailer_ids, BeatScheduleRetailersListLite.this.mContext);

                        //PreLoadProducts
                        List<Object> ids = new ArrayList<>();
                        ProductMapDB.PerformSyncData(context);
                        BeatPlanDB beatdb = new BeatPlanDB(context);
                        OEDataRow row = beatdb.select(beatplanid);
                        // The territory comes from the plan row, not from the territory_id
                        // argument.
                        int territoryIDS = row.getM2ORecord("territory_id").getID();
                        ids.add(territoryIDS);
                        TerritoryProductDB.DownloadTerritoryProducts(context, ids);
                        downloadSchemeMappingForTerritory(context, territoryIDS);
                        BeatOrdersService.performSyncMemberActivity(context, OEUser.current(context).getUserId());


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    intent.putExtra("status", "complete");
                    intent.putExtra("retailer_sync", "retailer_sync");
                    context.sendBroadcast(intent);
                    return null;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex);
        }
    }

    /**
     * Fills the target panel from the schedule row and this schedule's order lines. Without a
     * schedule id it takes today's schedule for this plan and user, ordered by schedule_active
     * ascending, then highest id. Target and achieved values of "false", "null" or empty count as
     * 0; a zero target hides the target row and makes the PC row invisible while keeping its
     * space.
     */
    private void initProductivity(Context context) {
        //today
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
        final String today = sdf.format(calendar.getTime());
        try {
            greenCallButton.setText("GC : " + greencall_count);
            OEDataRow schedule = null;
            if (beatscheduleid != 0) {
                BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
                schedule = beatScheduleDB.select(beatscheduleid);
            } else {
                BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
                List<OEDataRow> beatScheduleRow = beatScheduleDB.selectRaw(
                        "id>0 and beat_plan_id = " + beatplanid + " and salesman_id=" + OEUser.current(context).getUserId() + " and " + "strftime('%Y-%m-%d',schedule_date) ='" + today + "' order by schedule_active asc,id desc");
                if (beatScheduleRow != null && beatScheduleRow.size() > 0) {
                    schedule = beatScheduleRow.get(0);
                }
            }
            if (schedule != null) {
                int target = 0;
                int achieved = 0;
                if (schedule.getString("schedule_target").equalsIgnoreCase("false") || schedule.getString("schedule_target").equalsIgnoreCase("null") || schedule.getString("schedule_target").equalsIgnoreCase("")) {
                    target = 0;
                } else {
                    target = schedule.getInt("schedule_target");
                }

                if (target == 0) {
                    targetLayout.setVisibility(View.GONE);
                    layoutPC.setVisibility(View.INVISIBLE);
                } else {
                    targetLayout.setVisibility(View.VISIBLE);
                    layoutPC.setVisibility(View.VISIBLE);
                }

                if (schedule.getString("achieved").equalsIgnoreCase("false") || schedule.getString("achieved").equalsIgnoreCase("null") || schedule.getString("achieved").equalsIgnoreCase("")) {
                    achieved = 0;
                } else {
                    achieved = Math.round(schedule.getFloat("achieved"));
                }
                targetValue.setText(Long.toString(target));
                achievedValue.setText(Long.toString(achieved));
                // Remaining never shows below 0: achieved 700 against a target of 600 shows 0.
                int remaining = target - achieved;
                if (remaining > 0)
                    remainingValue.setText(Integer.toString(remaining));
                else
                    remainingValue.setText("0");

                Double avgBills = 0.0, avgLineSold = 0.0;
                String uniqueLinesSold = "0";

                try {
                    // Figures over this schedule's non-cancelled order lines: avg_sku is lines per
                    // order and avg_bill_value total line price per order. Two orders with 3 and 5
                    // lines totalling 800 give 4.0 and 400.0; unique_lines counts distinct
                    // products.
                    StringBuilder query=new StringBuilder();
                    query=query.append("select count(sol.product_id) as total_lines, ");
                    query=query.append(" count(distinct sol.product_id) as unique_lines, ");
                    query=query.append(" case when count(distinct sol.order_id) > 0 then coalesce((count(sol.product_id) * 1.0)/count(distinct sol.order_id), 0) else 0 end avg_sku, ");
                    query=query.append(" case when count(so.id) > 0 then coalesce((sum(sol.price_total) * 1.0) / count(distinct so.id), 0) else 0 end avg_bill_value " );
                    query=query.append(" from sale_order_line as sol ");
                    query=query.append(" inner join sale_order as so on sol.order_id = so.id where so.state != 'cancel' and so.schedule_id = ?");


                    OEDatabase db = db(getActivity());
                    Cursor cursor = db.RawQuery(query.toString(),new String[]{beatscheduleid+""});

                    if (cursor.moveToFirst()) {
                        avgLineSold = cursor.getDouble(2);
                        avgBills = cursor.getDouble(3);
                        uniqueLinesSold = cursor.getString(1);

                    }
                    cursor.close();
                } catch (Exception ex) {
                    aLog.error(ex);
                }

                avgBillValue.setText(MathHelper.round(avgBills, 2).toString());
                avgSKUBill.setText(MathHelper.round(avgLineSold, 2).toString());
                uniqueLineSoldValue.setText(uniqueLinesSold);


                // With the simple UI module, unique lines are recounted over 'normal' lines only
                // and replace the figure above.
                if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                    try {
                        StringBuilder query=new StringBuilder();
                        query = query.append("select  ");
                        query = query.append("count(sol.id) ,  ");
                        query = query.append("count(distinct sol.product_id) as unique_lines  ");
                        query = query.append("from sale_order so  ");
                        query = query.append("left join sale_order_line sol on sol.order_id =  so.id ");
                        query = query.append("where sol.type = 'normal' and so.state != 'cancel'  and so.schedule_id = ?");

                        OEDatabase db = db(getActivity());
                        Cursor cursor = db.RawQuery(query.toString(),new String[]{beatscheduleid+""});

                        if (cursor.moveToFirst()) {
                            uniqueLinesSold = cursor.getString(1);

                        }
                        cursor.close();
                    } catch (Exception ex) {
                        aLog.error(ex);
                    }
                    uniqueLineSoldValue.setText(uniqueLinesSold);
                }


                // Integer percentage of target achieved: 450 of 600 gives 75, which the bands
                // below colour yellow since it is not above 75. Values over 100 appear when the
                // target is exceeded.
                int pc_progress = 0;
                String pc_string = "0%";
                if (achieved > 0) {

                    pc_progress = (achieved * 100) / target;
                    pc_string = Math.round(pc_progress) + "%";
                }
                tvProductivityPercentage.setText("Achieved : " + pc_string);
                int finalPc_progress = pc_progress;
                // Progress value and band colour are applied from a runnable posted to the bar.
                progressPC.post(new Runnable() {
                    @Override
                    public void run() {
                        progressPC.setProgress(finalPc_progress);
                        // Colour bands: above 75 is green, 51 to 75 is yellow, and anything else
                        // is pink.
                        if (finalPc_progress > 75) {
                            progressPC.setProgressColor(getResources().getColor(R.color.greenProgress));

                            tvProductivityPercentage.setTextColor(getResources().getColor(R.color.greenProgress));
                        } else if (finalPc_progress <= 75 && finalPc_progress > 50) {
                            progressPC.setProgressColor(getResources().getColor(R.color.yellowProgress));
                            tvProductivityPercentage.setTextColor(getResources().getColor(R.color.yellowProgress));
                        } else {
                            progressPC.setProgressColor(getResources().getColor(R.color.pinkProgress));
                            tvProductivityPercentage.setTextColor(getResources().getColor(R.color.pinkProgress));
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares the plan's retailer_count with the local plan retailer rows. On a mismatch it
     * fetches scheme mappings, new retailers and, unless the too-many-products module is on,
     * territory products in the background, then reloads; when the counts agree it reloads
     * straight away. Failures during the fetch are printed and the reload still runs.
     */
    private void SyncScheduleData(final Context context) {
        try {
            BeatPlanDB beatPlanDB = new BeatPlanDB(context);
            OEDataRow plandata = beatPlanDB.select(beatplanid);
            BeatPlanRetailerDB beatplanretailer = new BeatPlanRetailerDB(context);
            int count = beatplanretailer.count("beat_plan_id = ?", new String[]{beatplanid + ""});
            if (plandata.hasField("retailer_count") && plandata.getInt("retailer_count") != count) {
                Toast.makeText(context, "Syncing with server . . .", Toast.LENGTH_SHORT).show();
                BaseFragment.PerformAsyncTask(context, "Fetching retailers . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            downloadSchemeMappingForTerritory(context, territory_id);
                            BeatPlanService.newRetailerCreateSync(scope.context(), beatplanid);
                            if (!ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                                List<Object> territory_ids = new ArrayList<>();
                                territory_ids.add(territory_id);
                                TerritoryProductDB.DownloadTerritoryProducts(context, territory_ids);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            RefreshPage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            } else
                RefreshPage();
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }


    /**
     * Pager adapter over a list of fragments handed in by the caller; page count and content
     * follow that list.
     */
    public class Adapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> mFragmentList = new ArrayList<>();

        public Adapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
            super(fm);
            mFragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Delegates to the base class, whose default keeps existing pages in place when the
         * adapter is notified.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }
}
