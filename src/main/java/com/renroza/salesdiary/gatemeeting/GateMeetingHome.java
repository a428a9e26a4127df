/*
 * Shows one user's goal for the current day, and creates that goal record on the first load of the
 * day. It shows a card for each linked beat schedule and a card for each goal template line, in
 * template sequence order. onCreateView binds a fixed set of reusable card views, reads userID
 * from the arguments and calls loadData. loadData finds or creates today's goal, links beat
 * schedules to it, and then calls renderBeatCards and renderGoalLinesCards. The submit and update
 * buttons run createGoalLines, whose per-type make methods read the card inputs and write goal
 * lines, then mark the goal pending, sync beat schedules and reload. The shared fields goalID,
 * goalTemplateLines, todayGoalLines, editMode and updateClicked carry state between these steps,
 * so a render must run before goal lines are written.
 */
package com.renroza.salesdiary.gatemeeting;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The card views are inflated once per onCreateView and then detached and re-attached on every
 * render. Text typed into them therefore survives re-rendering until a render overwrites it from
 * stored goal lines.
 */
public class GateMeetingHome extends BaseFragment {

    /**
     * These are the fragment arguments. loadData reads userID, beat_schedule_ids and goal_tmpl_id
     * from them, and the back handler checks them for called_from_list.
     */
    Bundle bundle;
    /**
     * Holds the comma-separated beat schedule ids from the arguments. It stays empty when that key
     * is absent.
     */
    String beatScheduleIds = "";
    int userID;
    /**
     * Holds the beat schedule rows shown as beat cards. It is replaced only when loadData finds a
     * source for them; otherwise the previous list is kept.
     */
    List<OEDataRow> todayBeats = new ArrayList<>();
    /**
     * Holds the template lines for goalTemplateID in sequence order and is refreshed by each
     * renderGoalLinesCards call. createGoalLines walks this list, so the list is empty until the
     * first render.
     */
    List<OEDataRow> goalTemplateLines = new ArrayList<>();
    /**
     * Holds the rows of the user's goal for today. Only the first row is ever read.
     */
    List<OEDataRow> todaysGoal;
    /**
     * Holds the stored lines of the current goal. A non-empty list is how the screen tells that
     * the goal was already submitted, and the cards are then filled from it.
     */
    List<OEDataRow> todayGoalLines = new ArrayList<>();
    int goalTemplateID;
    /**
     * Holds the id of today's goal, taken by loadData from the stored row or from the newly
     * created one. Every goal line and every beat schedule link written here uses it. A negative
     * value makes the sync status icon visible.
     */
    int goalID;
    LinearLayout beatCardsLayout;
    LinearLayout goalLinesLayout;
    Button submit;
    LinearLayout approvalLayout;
    Button approve;
    ImageView sync_status;
    Button update;

    //cards
    View gapCard;
    /**
     * These card views are inflated in onCreateView together with gapCard, one per goal line type.
     * The same instances are re-added to goalLinesLayout on every render.
     */
    View keyOutletCard;
    View keyOutletSalesCard;
    View productiveCallCard;
    View fssCard;
    View mssCard;
    View categoryCard;
    View targetOutletsPlacementCard;
    View issueInBeatCard;

    //cards controllers;

    //gap card
    EditText gapEditText;

    /**
     * These are the target inputs, one per numeric card. The make methods read them and store an
     * empty input as "0".
     */
    EditText koEditText;
    EditText koSalesEditText;
    EditText pcEditText;
    EditText fssEditText;
    EditText mssEditText;
    EditText topEditText;
    ListView categoryListView;
    /**
     * The update button toggles this flag. While it is true, renders enable the card inputs and
     * the category adapter is built in edit mode.
     */
    boolean editMode = false;
    /**
     * Becomes true once today's goal is approved and is passed to the category adapter. Nothing in
     * this class sets it back to false.
     */
    boolean categoryProgressVisible = false;
    EditText issueEditText;
    RadioGroup issueGroup;
    RadioButton issueYes, issueNo;
    EditText gapComments;
    LinearLayout chooseCategory;

    /**
     * Each indicator switches to the like icon when its card's progress passes 50 percent.
     */
    ImageView koIndicator;
    ImageView koSalesIndicator;
    ImageView pcIndicator;
    ImageView fssIndicator;
    ImageView mssIndicator;
    ImageView topIndicator;

    /**
     * Rebuilt every time a category card renders. makeCategoryEntry reads its rows, so a template
     * with a category line must have rendered before goal lines are written.
     */
    GoalCategoryListAdapter goalCategoryListAdapter;
    /**
     * Holds the category rows shown in the category card, which come in two kinds. Stored goal
     * lines carry categ_id. Product category rows picked in the popup have no categ_id, and their
     * own id is the category id.
     */
    List<OEDataRow> categoryListselectedItems = new ArrayList<>();

    /**
     * The progress layouts are shown only after loadData sees that the goal is approved.
     */
    RelativeLayout koProgressLayout;
    TextView koAchievement;
    TextView koTarget;
    RoundCornerProgressBar koProgress;

    RelativeLayout koSalesProgressLayout;
    TextView koSalesAchievement;
    TextView koSalesTarget;
    RoundCornerProgressBar koSalesProgress;

    RelativeLayout pcProgressLayout;
    TextView pcAchievement;
    TextView pcTarget;
    RoundCornerProgressBar pcProgress;

    RelativeLayout fssProgressLayout;
    TextView fssAchievement;
    TextView fssTarget;
    RoundCornerProgressBar fssProgress;

    RelativeLayout mssProgressLayout;
    TextView mssAchievement;
    TextView mssTarget;
    RoundCornerProgressBar mssProgress;

    RelativeLayout topProgressLayout;
    TextView topAchievement;
    TextView topTarget;
    RoundCornerProgressBar topProgress;
    TextView fssCurrencySymbol;
    TextView mssCurrencySymbol;

    /**
     * Becomes true after the first save through the update button. From then on every make method
     * updates the matching stored line instead of creating a new one, and nothing here resets the
     * flag.
     */
    boolean updateClicked = false;


    /**
     * Sizes a ListView to the full height of its rows so every row shows without the list
     * scrolling by itself. Each row is measured at a width of at most 500 density-independent
     * pixels with an unbounded height. Rows, dividers and vertical padding are then summed. For
     * example, three rows of 40 px, a 2 px divider and 8 px padding top and bottom give 120 + 4 +
     * 16 = 140 px. When the list has no adapter, the method changes nothing and returns false.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // A fresh row view is built for each position with no recycled view, so every row
                // is measured from its own content.
                View item = listAdapter.getView(itemPos, null, listView);
                int px = (int) (listView.getResources().getDisplayMetrics().density * 500);
                item.measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Get vertical padding.
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Writing the height into the list's existing layout params and then requesting a
            // layout is what makes the new height take effect.
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * Binds the main layout and the inner views of every card, loads data when arguments are
     * present, and wires the buttons and the back handler. Cards are only inflated here;
     * renderGoalLinesCards decides which of them are attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.gate_meeting_home, container,
                false);

        //define views

        beatCardsLayout = (LinearLayout) v.findViewById(R.id.beatCardsLayout);
        goalLinesLayout = (LinearLayout) v.findViewById(R.id.goalLinesLayout);
        submit = (Button) v.findViewById(R.id.submit);
        approvalLayout = (LinearLayout) v.findViewById(R.id.approvalLayout);
        approve = (Button) v.findViewById(R.id.approve);
        sync_status = (ImageView) v.findViewById(R.id.sync_status);
        // Stays hidden until loadData finds a stored goal with a negative id.
        sync_status.setVisibility(View.GONE);
        update = (Button) v.findViewById(R.id.update);


        // Each card is inflated without attaching it to the container. renderGoalLinesCards adds a
        // card only when its type appears in the goal template.
        gapCard = inflater.inflate(R.layout.daily_goal_gap_card, container, false);
        keyOutletCard = inflater.inflate(R.layout.daily_goal_key_outlet_card, container, false);
        keyOutletSalesCard = inflater.inflate(R.layout.daily_goal_key_outlet_sales_card, container, false);
        productiveCallCard = inflater.inflate(R.layout.daily_goal_productive_call_card, container, false);
        fssCard = inflater.inflate(R.layout.daily_goal_fss_card, container, false);
        mssCard = inflater.inflate(R.layout.daily_goal_mss_card, container, false);
        categoryCard = inflater.inflate(R.layout.daily_goal_category_card, container, false);
        targetOutletsPlacementCard = inflater.inflate(R.layout.daily_goal_target_outlets_placement_card, container, false);
        issueInBeatCard = inflater.inflate(R.layout.daily_goal_issue_in_beat_card, container, false);


//define controllers
        //define edit texts

        gapEditText = (EditText) gapCard.findViewById(R.id.gapEditText);

        koEditText = (EditText) keyOutletCard.findViewById(R.id.koEditText);

        koSalesEditText = (EditText) keyOutletSalesCard.findViewById(R.id.koSalesEditText);

        pcEditText = (EditText) productiveCallCard.findViewById(R.id.pcEditText);

        fssEditText = (EditText) fssCard.findViewById(R.id.fssEditText);

        mssEditText = (EditText) mssCard.findViewById(R.id.mssEditText);

        topEditText = (EditText) targetOutletsPlacementCard.findViewById(R.id.topEditText);

        issueEditText = (EditText) issueInBeatCard.findViewById(R.id.issueEditText);


        //define indicators

        koIndicator = (ImageView) keyOutletCard.findViewById(R.id.koIndicator);
        koSalesIndicator = (ImageView) keyOutletSalesCard.findViewById(R.id.koSalesIndicator);
        pcIndicator = (ImageView) productiveCallCard.findViewById(R.id.pcIndicator);
        fssIndicator = (ImageView) fssCard.findViewById(R.id.fssIndicator);
        mssIndicator = (ImageView) mssCard.findViewById(R.id.mssIndicator);
        topIndicator = (ImageView) targetOutletsPlacementCard.findViewById(R.id.topIndicator);

        //define currency Symbols
        fssCurrencySymbol = (TextView) fssCard.findViewById(R.id.fssCurrencySymbol);
        mssCurrencySymbol = (TextView) mssCard.findViewById(R.id.mssCurrencySymbol);


        //category card

        chooseCategory = (LinearLayout) categoryCard.findViewById(R.id.chooseCategory);

        categoryListView = (ListView) categoryCard.findViewById(R.id.categoryWiseList);

        //issue card
        issueGroup = (RadioGroup) issueInBeatCard.findViewById(R.id.issueGroup);

        issueYes = (RadioButton) issueInBeatCard.findViewById(R.id.issueYes);

        issueNo = (RadioButton) issueInBeatCard.findViewById(R.id.issueNo);

        //gap card

        gapComments = (EditText) gapCard.findViewById(R.id.gapComments);


        //ko card

        koProgressLayout = (RelativeLayout) keyOutletCard.findViewById(R.id.koProgressLayout);

        koAchievement = (TextView) keyOutletCard.findViewById(R.id.koAchievement);

        koTarget = (TextView) keyOutletCard.findViewById(R.id.koTarget);

        koProgress = (RoundCornerProgressBar) keyOutletCard.findViewById(R.id.koProgress);


        //kosales card
        koSalesProgressLayout = (RelativeLayout) keyOutletSalesCard.findViewById(R.id.koProgressLayout);

        koSalesAchievement = (TextView) keyOutletSalesCard.findViewById(R.id.koSalesAchievement);

        koSalesTarget = (TextView) keyOutletSalesCard.findViewById(R.id.koSalesTarget);

        koSalesProgress = (RoundCornerProgressBar) keyOutletSalesCard.findViewById(R.id.koSalesProgress);

        //pc card
        pcProgressLayout = (RelativeLayout) productiveCallCard.findViewById(R.id.pcProgressLayout);

        pcAchievement = (TextView) productiveCallCard.findViewById(R.id.pcAchievement);

        pcTarget = (TextView) productiveCallCard.findViewById(R.id.pcTarget);

        pcProgress = (RoundCornerProgressBar) productiveCallCard.findViewById(R.id.pcProgress);

        //fss card
        fssProgressLayout = (RelativeLayout) fssCard.findViewById(R.id.fssProgressLayout);

        fssAchievement = (TextView) fssCard.findViewById(R.id.fssAchievement);

        fssTarget = (TextView) fssCard.findViewById(R.id.fssTarget);

        fssProgress = (RoundCornerProgressBar) fssCard.findViewById(R.id.fssProgress);


        //mss card
        mssProgressLayout = (RelativeLayout) mssCard.findViewById(R.id.mssProgressLayout);

        mssAchievement = (TextView) mssCard.findViewById(R.id.mssAchievement);

        mssTarget = (TextView) mssCard.findViewById(R.id.mssTarget);

        mssProgress = (RoundCornerProgressBar) mssCard.findViewById(R.id.mssProgress);

        //top card
        topProgressLayout = (RelativeLayout) targetOutletsPlacementCard.findViewById(R.id.topProgressLayout);

        topAchievement = (TextView) targetOutletsPlacementCard.findViewById(R.id.topAchievement);

        topTarget = (TextView) targetOutletsPlacementCard.findViewById(R.id.topTarget);

        topProgress = (RoundCornerProgressBar) targetOutletsPlacementCard.findViewById(R.id.topProgress);


        // Both sales amount cards show the currency symbol that MainActivity holds in a static
        // field.
        fssCurrencySymbol.setText(MainActivity.currency_symbol);
        mssCurrencySymbol.setText(MainActivity.currency_symbol);

        bundle = getArguments();

        // loadData reads from the arguments without checking them for null, so it only runs when
        // arguments exist. Without arguments the cards stay empty. Any failure here is logged and
        // the view is still returned.
        if (bundle != null) {

            try {

                userID = bundle.getInt("userID");
                loadData();

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("GateMeetingHome", e.toString());
            }

        }

        chooseCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryPopup();
            }
        });

        // Writes the goal lines through createGoalLines. The toast appears as soon as
        // createGoalLines returns.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGoalLines();
                Toast.makeText(mContext, "Goals set for today.", Toast.LENGTH_SHORT).show();
            }
        });
        // Works as a two-step toggle. In view mode a tap enables editing, shows the category
        // chooser and re-renders. In edit mode a tap saves with updateClicked set, so stored lines
        // are updated in place, then leaves edit mode and re-renders with the inputs disabled.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {

                    // Must be set before createGoalLines runs, because each make method chooses
                    // between create and update from this flag.
                    updateClicked = true;

                    createGoalLines();
                    editMode = false;
                    // This re-render runs after editMode is cleared, which is what disables the
                    // card inputs again.
                    renderGoalLinesCards();
                    update.setText("Edit");
                    Toast.makeText(mContext, "Goals Updated.", Toast.LENGTH_SHORT).show();

                } else {
                    editMode = true;
                    update.setText("Update");
                    renderGoalLinesCards();
                    chooseCategory.setVisibility(View.VISIBLE);
                }
            }
        });
        // Marks today's goal approved, records the current user as the last updater, and reloads.
        // loadData then hides the approval area and shows every progress layout.
        approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OEValues values = new OEValues();
                values.put("last_updated_by", OEUser.current(mContext).getUserId());
                values.put("last_updated_time", OEDate.getLocalDay());
                values.put("status", "approved");
                try {
                    // The goal row is updated by goalID, the id loadData last set.
                    new DailyGoalDB(mContext).update(values, goalID);
                    Toast.makeText(mContext, "This goal is approved", Toast.LENGTH_SHORT).show();
                    loadData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The back handler removes the search click listener and itself before navigating, so it
        // does not stay attached after this screen is left. When the screen was opened from the
        // team list, back returns there; otherwise the activity's normal back handling runs.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() throws Exception {
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null);
                if (bundle != null && bundle.containsKey("called_from_list")) {
                    scope.main().startMainFragment(new GateMeetingTeamFragment(), false);
                } else {
                    scope.main().onBackPressed();
                }
                return true;
            }
        });

        return v;
    }

    /**
     * Adds a Sync menu button. The first callable syncs goals through GateMeetingService and
     * closes the menu. The second calls loadData so the screen shows the rows as they stand after
     * the sync.
     */
    private void SetAdditionalMenuButton() {

        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {

                PerformAsyncTask(mContext, "Syncing Goals...", new Callable<String>() {

                            @Override
                            public String call() throws Exception {

                                GateMeetingService.performSyncData(getActivity());
                                closeMenuFragment();
                                return null;
                            }
                        },
                        new Callable<String>() {

                            @Override
                            public String call() throws Exception {

                                loadData();

                                return null;
                            }
                        });

            }
        });
    }

    @Override
    protected String setFragmentTitle() {
        // The title comes from the configurable label for daily goals.
        return LabelConfigModel.DailyGoals;
    }

    /**
     * Finds or creates today's goal for userID, links the chosen beat schedules to it, sets button
     * and progress visibility from the goal's state, and then renders. Every step sits in one try
     * block, so a failure partway through logs the error and skips the rendering.
     */
    private void loadData() {

        try {
            // Matches the goal by user and by the day part of its date column. A row is found only
            // when getLocalDay returns the same year-month-day text form that strftime produces.
            todaysGoal = new DailyGoalDB(mContext).selectRaw("user_id = " + userID + " and strftime('%Y-%m-%d',date) =" + "'" + OEDate.getLocalDay() + "'");

            // Beats come from the ids in the arguments when that key exists. Otherwise they come
            // from the schedules already linked to today's goal through goal_id. An empty id
            // string skips the query and keeps the current list.
            if (bundle.containsKey("beat_schedule_ids")) {
                beatScheduleIds = bundle.getString("beat_schedule_ids");
                if (!beatScheduleIds.equalsIgnoreCase("")) {
                    todayBeats = new BeatScheduleDB(mContext).selectRaw("id in (" + beatScheduleIds + ")");
                }
            } else {
                if (todaysGoal.size() > 0) {
                    goalID = todaysGoal.get(0).getInt("id");
                    todayBeats = new BeatScheduleDB(mContext).selectRaw("goal_id = " + goalID);
                }
            }

            // The template id comes from the user's record when that record has a goal_tmpl_id
            // field, and from the arguments otherwise.
            if (new ResUsersDB(mContext).select(userID).hasField("goal_tmpl_id")) {
                goalTemplateID = new ResUsersDB(mContext).select(userID).getM2ORecord("goal_tmpl_id").getID();
            } else {
                goalTemplateID = bundle.getInt("goal_tmpl_id");
            }

            // No goal exists yet for today. One is created in not_started state, named after the
            // current user and the day, and its new row id is kept as goalID.
            if (todaysGoal.size() == 0) {

                //no goal for today

                //create todays goal
                OEValues values = new OEValues();
                values.put("name", OEUser.current(mContext).getName() + "_Goal_" + OEDate.getLocalDay());
                values.put("date", OEDate.getLocalDay());
                values.put("user_id", userID);
                values.put("goal_tmpl_id", goalTemplateID);
                values.put("last_updated_by", OEUser.current(mContext).getUserId());
                values.put("last_updated_time", OEDate.getLocalDay());
                values.put("status", "not_started");

                long rid = new DailyGoalDB(mContext).create(values);
                goalID = (int) rid;

                //show submit button;
                submit.setText("Submit");


                //update selected beats for new goal

                String[] ids = beatScheduleIds.split(",");
                // Each selected beat schedule gets goal_id set to the new goal, with one update
                // per id, and is flagged UN_SYNCED.
                if (ids.length > 0) {
                    OEValues beatScheduleValues = new OEValues();
                    beatScheduleValues.put("goal_id", goalID);
                    for (String id : ids) {
                        new BeatScheduleDB(mContext).update(beatScheduleValues, "id in (?)", new String[]{id}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                    }
                }

            } else {

                // A goal already exists for today, so its id is reused and its stored lines are
                // loaded.
                goalID = todaysGoal.get(0).getInt("id");
                if (goalID < 0) {
                    sync_status.setVisibility(View.VISIBLE);
                } else {
                    sync_status.setVisibility(View.GONE);
                }
                todayGoalLines = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID);
                // Stored lines mean the goal was submitted. Submit is hidden and the approval area
                // is shown instead.
                if (todayGoalLines.size() > 0) {

                    submit.setVisibility(View.GONE);
                    approvalLayout.setVisibility(View.VISIBLE);

                    // The approve button shows only when the goal was last updated by someone
                    // other than the current user. It is therefore never offered to whoever last
                    // submitted or edited the goal.
                    if (todaysGoal.get(0).getM2ORecord("last_updated_by").getID() != OEUser.current(mContext).getUserId().intValue()) {
                        approve.setVisibility(View.VISIBLE);
                    } else {
                        approve.setVisibility(View.GONE);
                    }

                    if (editMode) {
                        update.setText("update");
                    } else {
                        update.setText("edit");
                    }
                    chooseCategory.setVisibility(View.GONE);

                }

                // An approved goal shows achievement progress on every numeric card and in the
                // category list, and its approval area is hidden.
                if (todaysGoal.get(0).getString("status").equalsIgnoreCase("approved")) {
                    approvalLayout.setVisibility(View.GONE);
                    koProgressLayout.setVisibility(View.VISIBLE);
                    koSalesProgressLayout.setVisibility(View.VISIBLE);
                    pcProgressLayout.setVisibility(View.VISIBLE);
                    fssProgressLayout.setVisibility(View.VISIBLE);
                    mssProgressLayout.setVisibility(View.VISIBLE);
                    topProgressLayout.setVisibility(View.VISIBLE);
                    categoryProgressVisible = true;
                } else {
                    // Until the goal is approved, every load links the beat schedule ids from the
                    // arguments to the goal again.
                    String[] ids = beatScheduleIds.split(",");
                    if (ids.length > 0) {
                        OEValues beatScheduleValues = new OEValues();
                        beatScheduleValues.put("goal_id", goalID);
                        for (String id : ids) {
                            new BeatScheduleDB(mContext).update(beatScheduleValues, "id in (?)", new String[]{id}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                        }
                    }
                }

            }

            // Beat cards render before goal lines. renderGoalLinesCards also refreshes
            // goalTemplateLines, which createGoalLines later walks.
            renderBeatCards();
            renderGoalLinesCards();


        } catch (Exception e) {
            Log.d("Gate Meeting home", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds one beat card per row of todayBeats. The beat plan's name and retailer count and
     * the schedule's target are written straight away. The key outlet count is written by the
     * second callable handed over with the beat plan sync.
     */
    private void renderBeatCards() {
        beatCardsLayout.removeAllViews();

        for (OEDataRow row : todayBeats) {

            View view = LayoutInflater.from(mContext).inflate(R.layout.daily_goal_beat_card, null);

            TextView beatNameView = (TextView) view.findViewById(R.id.beatName);
            TextView beatTargetView = (TextView) view.findViewById(R.id.beatTarget);
            TextView keyOutletCountView = (TextView) view.findViewById(R.id.keyOutletCount);
            TextView totalOutletCountView = (TextView) view.findViewById(R.id.totalOutletCount);
            TextView lastVisitTextView = (TextView) view.findViewById(R.id.lastVisitTextValue);
            TextView lastVisitAchievementView = (TextView) view.findViewById(R.id.lastVisitAchievement);


            try {

                // beatID is read inside both callables below, so it is taken once here from the
                // schedule's beat_plan_id.
                int beatID = row.getM2ORecord("beat_plan_id").getID();

                OEDataRow beatRow = new BeatPlanDB(mContext).select(beatID);


                // The sync callable catches its own exceptions and returns null. The second
                // callable counts this beat's key outlets from the local tables and writes the
                // count into this card's view.
                PerformBackGroundTask(getActivity(), "Syncing Beat Plan . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            BeatPlanService.performCurrentBeatSync
                                    (scope.context(), beatID, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Left-joins the beat's retailers with the retailer records and keeps only
                        // rows where key_outlet is stored as the text 'true'. The number of result
                        // rows is the key outlet count.
                        String sql = "SELECT * from beat_plan_retailer left join res_retailer " +
                                "on beat_plan_retailer.retailer_id = res_retailer.id " +
                                "where beat_plan_retailer.beat_plan_id = " + beatID +
                                " AND " + "res_retailer.key_outlet = 'true'";

                        Cursor rs = new BeatPlanRetailerDB(mContext).RawQuery(sql);
                        int ko = rs.getCount();
                        // The cursor is closed as soon as its count is read.
                        rs.close();

                        keyOutletCountView.setText(ko + "");

                        return null;
                    }
                });

                beatNameView.setText(beatRow.getString("name"));
                beatTargetView.setText(row.getString("schedule_target"));
                // The last visit fields get fixed text; no visit data is read here.
                lastVisitAchievementView.setText("not available");
                lastVisitTextView.setText("Last visited");
                totalOutletCountView.setText(beatRow.getString("retailer_count"));


            } catch (Exception e) {

                e.printStackTrace();
            }


            beatCardsLayout.addView(view);

        }
    }

    /**
     * Reloads the template lines in sequence order, clears the goal line area, and re-adds the
     * matching card for each line, so cards follow template order. When stored lines exist, each
     * card is filled from the first stored line of its type. The inner break leaves that search
     * loop, and the outer break leaves the switch. Types not listed in the switch add no card. A
     * template must name each type at most once, because adding a card view that already has a
     * parent throws. Any failure shows a toast asking the user to contact support.
     */
    private void renderGoalLinesCards() {

        try {
            goalTemplateLines = new GoalTemplateLineDB(mContext).
                    selectRaw("goal_tmpl_id = " + goalTemplateID, "ORDER BY sequence");

            goalLinesLayout.removeAllViews();

            for (OEDataRow row : goalTemplateLines) {
                String type = row.getString("type");
                switch (type) {
                    case "gap":

                        goalLinesLayout.addView(gapCard);

                        // Without stored lines the card keeps whatever its inputs already hold.
                        if (todayGoalLines.size() > 0) {
                            for (OEDataRow gapGoal : todayGoalLines) {
                                if (gapGoal.getString("type").equalsIgnoreCase("gap")) {

                                    if (gapGoal.hasField("target")) {
                                        gapEditText.setText(gapGoal.getString("target"));
                                    } else {
                                        // A stored line without a target shows 0 in the input.
                                        gapEditText.setText("0");
                                    }
                                    if (gapGoal.hasField("note")) {
                                        gapComments.setText(gapGoal.getString("note"));
                                    }
                                    if (editMode) {
                                        gapEditText.setEnabled(true);
                                        gapComments.setEnabled(true);
                                    } else {
                                        gapEditText.setEnabled(false);
                                        gapComments.setEnabled(false);
                                    }
                                    break;
                                }
                            }
                        }

                        break;
                    case "key_outlet":

                        goalLinesLayout.addView(keyOutletCard);

                        //load data
                        if (todayGoalLines.size() > 0) {
                            for (OEDataRow keyoutletGoal : todayGoalLines) {
                                if (keyoutletGoal.getString("type").equalsIgnoreCase("key_outlet")) {

                                    if (keyoutletGoal.hasField("target")) {
                                        koEditText.setText(keyoutletGoal.getString("target"));
                                    } else {
                                        koEditText.setText("0");
                                    }

                                    koTarget.setText(keyoutletGoal.getString("target"));

                                    koAchievement.setText(keyoutletGoal.getString("achievement"));

                                    // Progress is achievement as a percentage of target. For
                                    // example, 3 achieved of 4 gives 75, which is above 50, so the
                                    // bar turns green and the like icon appears.
                                    float x = keyoutletGoal.getFloat("achievement") / keyoutletGoal.getFloat("target") * 100;

                                    koProgress.setProgress(x);

                                    if (x > 50) {
                                        koProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        koIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (editMode) {
                                        koEditText.setEnabled(true);
                                    } else {
                                        koEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }
                        }

                        break;
                    case "key_outlet_sales":

                        goalLinesLayout.addView(keyOutletSalesCard);

                        //load data
                        if (todayGoalLines.size() > 0) {
                            for (OEDataRow keyoutletsalesGoal : todayGoalLines) {
                                if (keyoutletsalesGoal.getString("type").equalsIgnoreCase("key_outlet_sales")) {

                                    if (keyoutletsalesGoal.hasField("target")) {
                                        koSalesEditText.setText(keyoutletsalesGoal.getString("target"));
                                    } else {
                                        koSalesEditText.setText("0");
                                    }

                                    koSalesTarget.setText(keyoutletsalesGoal.getString("target"));

                                    koSalesAchievement.setText(keyoutletsalesGoal.getString("achievement"));

                                    float x = keyoutletsalesGoal.getFloat("achievement") / keyoutletsalesGoal.getFloat("target") * 100;

                                    koSalesProgress.setProgress(x);

                                    if (x > 50) {
                                        koSalesProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        koSalesIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (editMode) {
                                        koSalesEditText.setEnabled(true);
                                    } else {
                                        koSalesEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }
                        }

                        break;
                    case "productive_call":

                        goalLinesLayout.addView(productiveCallCard);

                        //load data
                        if (todayGoalLines.size() > 0) {
                            for (OEDataRow pcGoal : todayGoalLines) {
                                if (pcGoal.getString("type").equalsIgnoreCase("productive_call")) {

                                    if (pcGoal.hasField("target")) {
                                        pcEditText.setText(pcGoal.getString("target"));
                                    } else {
                                        pcEditText.setText("0");
                                    }
                                    pcTarget.setText(pcGoal.getString("target"));

                                    pcAchievement.setText(pcGoal.getString("achievement"));

                                    float x = pcGoal.getFloat("achievement") / pcGoal.getFloat("target") * 100;

                                    pcProgress.setProgress(x);

                                    if (x > 50) {
                                        pcProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        pcIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (editMode) {
                                        pcEditText.setEnabled(true);
                                    } else {
                                        pcEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }
                        }


                        break;
                    case "fss":

                        goalLinesLayout.addView(fssCard);

                        //load data
                        if (todayGoalLines.size() > 0) {
                            for (OEDataRow fssGoal : todayGoalLines) {
                                if (fssGoal.getString("type").equalsIgnoreCase("fss")) {

                                    if (fssGoal.hasField("target")) {
                                        fssEditText.setText(fssGoal.getString("target"));
                                    } else {
                                        fssEditText.setText("0");
                                    }
                                    fssTarget.setText(fssGoal.getString("target"));

                                    fssAchievement.setText(fssGoal.getString("achievement"));

                                    float x = fssGoal.getFloat("achievement") / fssGoal.getFloat("target") * 100;

                                    fssProgress.setProgress(x);

                                    if (x > 50) {
                                        fssProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        fssIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (editMode) {
                                        fssEditText.setEnabled(true);
                                    } else {
                                        fssEditText.setEnabled(false);
                                    }

                                    break;

                                }
                            }
                        }

                        break;
                    case "mss":

                        goalLinesLayout.addView(mssCard);

                        //load data
                        if (todayGoalLines.size() > 0) {
                            for (OEDataRow mssGoal : todayGoalLines) {
                                if (mssGoal.getString("type").equalsIgnoreCase("mss")) {

                                    if (mssGoal.hasField("target")) {
                                        mssEditText.setText(mssGoal.getString("target"));
                                        mssTarget.setText(mssGoal.getString("target"));
                                    } else {
                                        mssEditText.setText("0");
                                    }

                                    // A missing target or achievement counts as 0 here, whereas
                                    // the other numeric cards read both fields directly. For
                                    // example, 120 achieved of 200 gives 60, which turns the bar
                                    // green.
                                    float target = 0;
                                    float achievement = 0;

                                    if (mssGoal.hasField("target")) {
                                        target = mssGoal.getFloat("target");
                                    }
                                    if (mssGoal.hasField("achievement")) {
                                        mssAchievement.setText(mssGoal.getString("achievement"));
                                        achievement = mssGoal.getFloat("achievement");
                                    } else {
                                        mssAchievement.setText("0");
                                    }


                                    float x = achievement / target * 100;

                                    mssProgress.setProgress(x);

                                    if (x > 50) {
                                        mssProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        mssIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (editMode) {
                                        mssEditText.setEnabled(true);
                                    } else {
                                        mssEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }
                        }

                        break;
                    case "category":

                        // The category card collects every stored category line into
                        // categoryListselectedItems. When the goal has stored lines but none of
                        // type category, the card is removed again. isGoalCreated tells the
                        // adapter whether the goal has stored lines at all.
                        goalLinesLayout.addView(categoryCard);

                        //load data
                        boolean isGoalCreated = false;
                        if (todayGoalLines.size() > 0) {
                            // The selected list is cleared only when stored lines exist. Before
                            // the first submit, categories picked in the popup therefore survive
                            // re-renders.
                            categoryListselectedItems.clear();
                            for (OEDataRow categGoal : todayGoalLines) {
                                if (categGoal.getString("type").equalsIgnoreCase("category")) {
                                    categoryListselectedItems.add(categGoal);
                                }
                            }

                            if (categoryListselectedItems.size() <= 0) {
                                goalLinesLayout.removeView(categoryCard);
                            }
                            isGoalCreated = true;
                        }
                        goalCategoryListAdapter = new GoalCategoryListAdapter(mContext, categoryListselectedItems,
                                categoryProgressVisible, editMode, isGoalCreated);
                        categoryListView.setAdapter(goalCategoryListAdapter);
                        // The list is resized after its adapter is set, so every selected category
                        // shows inside the card.
                        setListViewHeightBasedOnItems(categoryListView);

                        break;
                    case "issue":

                        goalLinesLayout.addView(issueInBeatCard);

                        //load data
                        if (todayGoalLines.size() > 0) {
                            for (OEDataRow insueGoal : todayGoalLines) {
                                if (insueGoal.getString("type").equalsIgnoreCase("issue")) {

                                    if (insueGoal.hasField("note")) {
                                        issueEditText.setText(insueGoal.getString("note"));
                                    }

                                    // Yes or No is checked from the stored flag. A line without
                                    // is_checked leaves the radio buttons as they were.
                                    if (insueGoal.hasField("is_checked")) {
                                        if (insueGoal.getBoolean("is_checked")) {
                                            issueYes.setChecked(true);
                                        } else {
                                            issueNo.setChecked(true);
                                        }
                                    }
                                    if (editMode) {
                                        issueEditText.setEnabled(true);
                                    } else {
                                        issueEditText.setEnabled(false);
                                    }
                                    break;

                                }
                            }
                        }

                        break;
                    case "outlet_target":

                        goalLinesLayout.addView(targetOutletsPlacementCard);

                        //load data
                        if (todayGoalLines.size() > 0) {
                            for (OEDataRow topGoal : todayGoalLines) {
                                if (topGoal.getString("type").equalsIgnoreCase("outlet_target")) {

                                    if (topGoal.hasField("target")) {
                                        topEditText.setText(topGoal.getString("target"));
                                    } else {
                                        topEditText.setText("0");
                                    }
                                    topTarget.setText(topGoal.getString("target"));

                                    topAchievement.setText(topGoal.getString("achievement"));

                                    float x = topGoal.getFloat("achievement") / topGoal.getFloat("target") * 100;

                                    topProgress.setProgress(x);

                                    if (x > 50) {
                                        topProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        topIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (editMode) {
                                        topEditText.setEnabled(true);
                                    } else {
                                        topEditText.setEnabled(false);
                                    }

                                    break;

                                }
                            }
                        }

                        break;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(mContext, "Something went wrong. Kindly check with support team.", Toast.LENGTH_SHORT).show();
        }


    }

    //create data

    private void makeGapEntry() {
        // Writes the gap line, storing an empty target and an empty comment as "0". Achievement
        // starts at 0 and both flags start false. With updateClicked false a new line is created.
        // Otherwise the first stored gap line of this goal is updated, and when there is none only
        // a log entry is written.
        try {
            OEValues values = new OEValues();
            values.put("goal_id", goalID);
            values.put("name", OEUser.current(mContext).getName() + " Gap value");
            if (gapEditText.getText().toString().isEmpty()) {
                values.put("target", "0");
            } else {
                values.put("target", gapEditText.getText().toString());
            }
            if (gapComments.getText().toString().isEmpty()) {
                values.put("note", "0");
            } else {
                values.put("note", gapComments.getText().toString());
            }
            values.put("achievement", "0");
            values.put("is_checked", false);
            values.put("completed", false);
            values.put("type", "gap");


            // This flag alone decides between create and update; the stored lines are not checked
            // first.
            if (!updateClicked) {

                new DailyGoalLineDB(mContext).create(values);

            } else {
                List<OEDataRow> rows = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'gap'");


                if (rows.size() > 0) {
                    int id = rows.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(values, id);
                } else {
                    Log.d("update gap", "update failed");
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create Gap value.", Toast.LENGTH_SHORT).show();
        }

    }

    private void makeKeyOutletEntry() {
        // Follows the gap line's create-or-update pattern for the key outlet target. The note is
        // left empty and an empty target is stored as "0".
        try {

            OEValues values = new OEValues();
            values.put("goal_id", goalID);
            values.put("name", OEUser.current(mContext).getName() + " Key Outlet value");
            if (koEditText.getText().toString().isEmpty()) {
                values.put("target", "0");
            } else {
                values.put("target", koEditText.getText().toString());
            }
            values.put("note", "");
            values.put("achievement", "0");
            values.put("is_checked", false);
            values.put("completed", false);
            values.put("type", "key_outlet");

            if (!updateClicked) {

                new DailyGoalLineDB(mContext).create(values);
            } else {
                List<OEDataRow> rows = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'key_outlet'");
                if (rows.size() > 0) {
                    int id = rows.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(values, id);
                } else {
                    Log.d("update gap", "update failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create keyoutlet value.", Toast.LENGTH_SHORT).show();
        }

    }

    private void makeKeyOutletSalesEntry() {
        // Follows the same pattern for the key outlet sales target, matching stored lines by type
        // key_outlet_sales.
        try {

            OEValues values = new OEValues();
            values.put("goal_id", goalID);
            values.put("name", OEUser.current(mContext).getName() + " Key Outlet value");
            if (koSalesEditText.getText().toString().isEmpty()) {
                values.put("target", "0");
            } else {
                values.put("target", koSalesEditText.getText().toString());
            }
            values.put("note", "");
            values.put("achievement", "0");
            values.put("is_checked", false);
            values.put("completed", false);
            values.put("type", "key_outlet_sales");

            if (!updateClicked) {

                new DailyGoalLineDB(mContext).create(values);

            } else {
                List<OEDataRow> rows = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'key_outlet_sales'");
                if (rows.size() > 0) {
                    int id = rows.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(values, id);
                } else {
                    Log.d("update gap", "update failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create keyoutlet sales value.", Toast.LENGTH_SHORT).show();
        }
    }

    private void makeProductiveCallEntry() {
        // Follows the same pattern for the productive call target, matching by type
        // productive_call.
        try {

            OEValues values = new OEValues();
            values.put("goal_id", goalID);
            values.put("name", OEUser.current(mContext).getName() + " productive call value");
            if (pcEditText.getText().toString().isEmpty()) {
                values.put("target", "0");
            } else {
                values.put("target", pcEditText.getText().toString());
            }
            values.put("note", "");
            values.put("achievement", "0");
            values.put("is_checked", false);
            values.put("completed", false);
            values.put("type", "productive_call");

            if (!updateClicked) {

                new DailyGoalLineDB(mContext).create(values);

            } else {
                List<OEDataRow> rows = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'productive_call'");
                if (rows.size() > 0) {
                    int id = rows.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(values, id);
                } else {
                    Log.d("update gap", "update failed");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create pc value.", Toast.LENGTH_SHORT).show();
        }


    }

    private void makefssEntry() {
        // Follows the same pattern for the fss amount target, matching by type fss.
        try {

            OEValues values = new OEValues();
            values.put("goal_id", goalID);
            values.put("name", OEUser.current(mContext).getName() + " fss value");
            if (fssEditText.getText().toString().isEmpty()) {
                values.put("target", "0");
            } else {
                values.put("target", fssEditText.getText().toString());
            }
            values.put("note", "");
            values.put("achievement", "0");
            values.put("is_checked", false);
            values.put("completed", false);
            values.put("type", "fss");

            if (!updateClicked) {

                new DailyGoalLineDB(mContext).create(values);

            } else {
                List<OEDataRow> rows = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'fss'");
                if (rows.size() > 0) {
                    int id = rows.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(values, id);
                } else {
                    Log.d("update fss", "update failed");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create fss value.", Toast.LENGTH_SHORT).show();
        }

    }

    private void makeMssEntry() {
        // Follows the same pattern for the mss amount target, matching by type mss.
        try {

            OEValues values = new OEValues();
            values.put("goal_id", goalID);
            values.put("name", OEUser.current(mContext).getName() + " mss value");
            if (mssEditText.getText().toString().isEmpty()) {
                values.put("target", "0");
            } else {
                values.put("target", mssEditText.getText().toString());
            }
            values.put("note", "");
            values.put("achievement", "0");
            values.put("is_checked", false);
            values.put("completed", false);
            values.put("type", "mss");

            if (!updateClicked) {

                new DailyGoalLineDB(mContext).create(values);

            } else {
                List<OEDataRow> rows = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'mss'");
                if (rows.size() > 0) {
                    int id = rows.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(values, id);
                } else {
                    Log.d("update mss", "update failed");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create mss value.", Toast.LENGTH_SHORT).show();
        }

    }

    private void makeTargetOutletEntry() {
        // Follows the same pattern for the outlet target line, matching by type outlet_target.
        try {

            OEValues values = new OEValues();
            values.put("goal_id", goalID);
            values.put("name", OEUser.current(mContext).getName() + " outlet Targtet value");
            if (topEditText.getText().toString().isEmpty()) {
                values.put("target", "0");
            } else {
                values.put("target", topEditText.getText().toString());
            }
            values.put("note", "");
            values.put("achievement", "0");
            values.put("is_checked", false);
            values.put("completed", false);
            values.put("type", "outlet_target");

            if (!updateClicked) {

                new DailyGoalLineDB(mContext).create(values);

            } else {
                List<OEDataRow> rows = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'outlet_target'");
                if (rows.size() > 0) {
                    int id = rows.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(values, id);
                } else {
                    Log.d("update outlet_target", "update failed");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create mss value.", Toast.LENGTH_SHORT).show();
        }

    }

    private void makeIssueEntry() {
        // Writes the issue line with its target fixed at "0" and an empty note stored as "0".
        // is_checked is true only when Yes is checked; a No answer and no answer both store false.
        try {

            OEValues values = new OEValues();
            values.put("goal_id", goalID);
            values.put("name", OEUser.current(mContext).getName() + " outlet Targtet value");
            values.put("target", "0");
            if (issueEditText.getText().toString().isEmpty()) {
                values.put("note", "0");
            } else {
                values.put("note", issueEditText.getText().toString());
            }
            values.put("achievement", "0");
            int selectedRadioButtonID = issueGroup.getCheckedRadioButtonId();
            if (selectedRadioButtonID == R.id.issueYes) {
                values.put("is_checked", true);
            } else if (selectedRadioButtonID == R.id.issueNo) {
                values.put("is_checked", false);
            } else {
                values.put("is_checked", false);
            }
            values.put("completed", false);
            values.put("type", "issue");

            if (!updateClicked) {

                new DailyGoalLineDB(mContext).create(values);

            } else {
                List<OEDataRow> rows = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'issue'");
                if (rows.size() > 0) {
                    int id = rows.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(values, id);
                } else {
                    Log.d("update outlet_target", "update failed");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create mss value.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Writes one goal line per template line through that type's make method, in template order.
     * It then marks the goal pending with the current user as last updater, and starts a beat
     * schedule sync followed by a reload. It relies on goalTemplateLines from the last render and
     * on the card inputs holding the user's values. Each make method catches its own failure, so
     * one failing type does not stop the rest.
     */
    private void createGoalLines() {

        for (OEDataRow row : goalTemplateLines) {
            String type = row.getString("type");
            switch (type) {
                case "gap":

                    //make gap card data and make an entry.
                    makeGapEntry();
                    break;
                case "key_outlet":

                    //make keyoutlet card data and make an entry.
                    makeKeyOutletEntry();
                    break;
                case "key_outlet_sales":

                    //make key outlet sales card data and make an entry.
                    makeKeyOutletSalesEntry();
                    break;
                case "productive_call":

                    //make productive call card data and make an entry.
                    makeProductiveCallEntry();
                    break;
                case "fss":

                    //make fss card data and make an entry.
                    makefssEntry();
                    break;
                case "mss":

                    //make mss card data and make an entry.
                    makeMssEntry();
                    break;

                case "category":

                    //make category card data and make an entry.
                    makeCategoryEntry();
                    break;
                case "outlet_target":

                    //make target outlets placement card data and make an entry.
                    makeTargetOutletEntry();
                    break;
                case "issue":

                    //make issue in beat card data and make an entry.
                    makeIssueEntry();
                    break;
            }
        }

        //Update the goal and sync the beat schedule
        OEValues goalValues = new OEValues();
        goalValues.put("last_updated_by", OEUser.current(mContext).getUserId());
        goalValues.put("last_updated_time", OEDate.getLocalDay());
        // Every submit or update puts the goal back to pending and records the current user as
        // last updater. After the reload, the approve button is therefore offered only to a
        // different user.
        goalValues.put("status", "pending");

        try {
            new DailyGoalDB(mContext).update(goalValues, goalID);
            // The first callable syncs today's beat schedules and closes the menu; the second
            // reloads the screen.
            PerformAsyncTask(mContext, "Syncing Goals...", new Callable<String>() {

                        @Override
                        public String call() throws Exception {

                            BeatScheduleService.performSync(mContext, OEDate.getLocalDay());
                            closeMenuFragment();
                            return null;
                        }
                    },
                    new Callable<String>() {

                        @Override
                        public String call() throws Exception {

                            loadData();

                            return null;

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Writes one category line for each row the adapter returns. A row with categ_id is a stored
     * line and keeps that category. A row without categ_id came from the popup, so its own id
     * becomes categ_id and newEntry is set to 1. On submit every row is created. On update, stored
     * rows are updated by goal, type and category, and new picks are created. A stored row that
     * has no match in the table is not written.
     */
    private void makeCategoryEntry() {
        try {

            for (OEDataRow row : goalCategoryListAdapter.getGoalCategory()) {

                OEValues values = new OEValues();
                values.put("goal_id", goalID);
                values.put("name", row.getString("name"));


                // A row without a target field is stored with a target of "0".
                if (row.hasField("target")) {
                    values.put("target", row.getString("target"));
                } else {
                    values.put("target", "0");
                }

                values.put("note", "");

                int newEntry = 0;

                if (row.hasField("categ_id")) {
                    values.put("categ_id", row.getM2ORecord("categ_id").getValue());
                } else {
                    newEntry = 1;
                    values.put("categ_id", row.getInt("id"));
                }

                values.put("achievement", "0");
                values.put("is_checked", false);
                values.put("completed", false);
                values.put("type", "category");

                if (!updateClicked) {
                    new DailyGoalLineDB(mContext).create(values);
                } else {

                    if (newEntry == 0) {

                        List<OEDataRow> rows = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'category' and categ_id = " + row.getM2ORecord("categ_id").getValue());

                        if (rows.size() > 0) {
                            int id = rows.get(0).getInt("id");
                            new DailyGoalLineDB(mContext).update(values, id);
                        }

                    } else {

                        new DailyGoalLineDB(mContext).create(values);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create Category value.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a centred popup listing every product category by name. Tapping a category adds it to
     * the category card unless it is already there, refreshes the adapter, resizes the list and
     * closes the popup. The main frame's foreground is dimmed while the popup is open and cleared
     * when it is dismissed.
     */
    public void showCategoryPopup() {

        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = inflater.inflate(R.layout.daily_category_list_popup, null);
            final int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            final int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

            ListView popupCategoryList = (ListView) popupView.findViewById(R.id.categoryListView);

            final List<OEDataRow> prodCategories = new ProductCatagoryDB(mContext).select();
            // Names are filled in the same order as prodCategories, so a tapped list position
            // indexes straight into prodCategories.
            String[] pc = new String[prodCategories.size()];
            int i = 0;
            for (OEDataRow row : prodCategories) {
                pc[i] = row.getString("name");
                i++;
            }

            popupCategoryList.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, pc));
            popupCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // add the picked category unless it is already in the list
                    boolean alreadyExisits = false;
                    // Duplicates are checked against both kinds of row: stored lines by their
                    // categ_id, and earlier popup picks by their own id.
                    for (OEDataRow row : categoryListselectedItems) {
                        if (row.hasField("categ_id")
                                && row.getM2ORecord("categ_id").getID() == prodCategories.get(position).getInt("id")) {
                            alreadyExisits = true;
                            break;
                        }
                        if (!row.hasField("categ_id") && row.getInt("id").equals(prodCategories.get(position).getInt("id"))) {
                            alreadyExisits = true;
                            break;
                        }
                    }
                    if (!alreadyExisits) {
                        categoryListselectedItems.add(prodCategories.get(position));
                    }
                    // The adapter gets the same list back and is notified, so the list view
                    // redraws with the added row before it is resized.
                    goalCategoryListAdapter.setData(categoryListselectedItems);
                    goalCategoryListAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnItems(categoryListView);
                    popupWindow.dismiss();
                }
            });

            popupWindow.setFocusable(true);
            // A foreground alpha of 220 out of 255 dims the screen behind the popup. The dismiss
            // listener sets it back to 0.
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
            popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }
}
