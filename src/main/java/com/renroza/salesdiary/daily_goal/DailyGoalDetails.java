/*
 * Shows one user's daily goal for a chosen date as an Android fragment, and lets the goal move
 * through target setting, approval, completion and settlement. loadData finds or creates the
 * daily_goal header for that user and day and reads the day's beat schedules. renderGoalLinesCards
 * then adds one prebuilt card per goal template line, in sequence order, and fills each card from
 * the stored daily_goal_line rows; when the shown user is a team lead it also fills them from the
 * summed targets of the team members. Submit, Update, Complete and Settle call updateLinesData,
 * which runs one writer per template line type; the shared updateClicked flag decides whether each
 * writer creates new lines or updates the stored ones and appends the typed comment to their JSON
 * note. Each button then changes the header status, syncs through DailyGoalService and calls
 * loadData again, and the status decides which inputs, comment boxes and progress rows are shown.
 */
package com.renroza.salesdiary.daily_goal;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.base.support.BaseFragment;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import java.util.concurrent.Callable;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDatabase;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.content.Context;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import android.view.WindowManager;
import com.renroza.salesdiary.products.ProductsDB;
import in.renroza.base.utils.DrawerItem;

/**
 * Daily goal details screen: loads the goal data, fills the previous-goal card
 * and the beat cards, and sets which comment and progress fields are visible
 * for each goal status.
 */
public class DailyGoalDetails extends BaseFragment {

    //region Initialize
    String beatScheduleIds = "";
    /**
     * Beat schedule rows for the day. loadData reads them either by schedule_date for selectedDate
     * or, when the date is empty, by the goal id, and renderBeatCards turns each row into one
     * card.
     */
    List<OEDataRow> todayBeats = new ArrayList<>();
    /**
     * Read once in onCreateView from the feature_hide_schedule_target module. When it is true,
     * every beat card hides its revenue/target row.
     */
    private boolean hideScheduleTarget;
    /**
     * Action buttons whose visibility loadData sets from the stored lines and the goal status.
     * Submit belongs to a goal without lines, Update and Approve to submitted lines, Complete to
     * the owner of an approved goal, and Settle is hidden once the goal is settled.
     */
    Button myMembers, complete, approve, update, submit, settle;
    /*
    * Goal Template Id
    * */
    int userID, goalID, goalTemplateID;
    /**
     * Fragment arguments. onCreateView reads userID, loadData reads date and beat_schedule_ids,
     * and the back handler checks called_from_list. The user, goal and template ids declared above
     * all come from these arguments and the database.
     */
    Bundle bundle;
    TextView productLabel, productTotalTarget;
    ListView productListView;
    /**
     * Container layouts. The choose* layouts open the category and product pickers, and the
     * *CommentsLayout views hold the note history that renderGoalLinesCards draws from each line's
     * JSON note. loadData shows or hides the action-plan and manager layouts for each status.
     */
    LinearLayout choosePrimaryCategory, chooseSecondaryCategory, approvalLayout, gapCommentsLayout, fssCommentsLayout, koCommentsLayout, pcCommentsLayout, gapAchievementLayout,
            previousMeetingDetails, toCommentsLayout, kosCommentsLayout, vosCommentsLayout, primaryQtyCommentsLayout, ppcCommentsLayout, mssCommentsLayout,
            nextActionPlanLayout, managerReviewLayout, previousActionPlanLayout, chooseProduct, chooseCategory, issueCommentsLayout, othersCommentsLayout;
    /**
     * Progress rows inside the single-value cards. Their starting visibility comes from the layout
     * files, and loadData makes all of them visible once the goal is approved, completed or
     * settled.
     */
    RelativeLayout fssProgressLayout, koProgressLayout, pcProgressLayout, koSalesProgressLayout, topProgressLayout, primaryQtyProgressLayout, ppcProgressLayout, mssProgressLayout;
    //targets
    //achievement
    //labels
    //Gap
    TextView koSalesTarget, koSalesAchievement, previousActionPlanValue, previousManagerReviewValue, activityDate, primaryCategoryTotalTarget, secondaryCategoryLabel, secondaryCategoryTotalTarget, koTarget, outletTargetLabel, categoryLabel, categoryTotalTarget, primaryCategoryLabel, koAchievement, pcTarget, pcAchievement, fssLabel, fssTarget, fssAchievement, gapLabel, yourActivity, todayPlanLabel, issueLabel, topAchievement, voSalesAchievement, voSalesTarget, primaryQtyLabel, primaryQtyAchievement, mssTarget, ppcTarget, primaryQtyTarget, ppcAchievement, mssAchievement, topTarget, productiveCallLabel, primaryproductiveCallLabel, ratingValue;
    //edit text views
    EditText issueEditText, koSalesEditText, gapEditText, topEditText, voSalesEditText, primaryQtyEditText, ppcEditText, mssEditText, nextActionPlanEditText, managerReviewEditText, koEditText, pcEditText, actionComments;
    //indicator
    ImageView koIndicator, pcIndicator, fssIndicator, primaryQtyIndicator, koSalesIndicator, topIndicator, sync_status;
    //progress
    RoundCornerProgressBar koProgress, koSalesProgress, topProgress, pcProgress, fssProgress, primaryQtyProgress;
    /**
     * Lists inside the three category cards. They do not scroll on their own;
     * setListViewHeightBasedOnItems grows each one until every row is visible.
     */
    ListView categoryListView, secondaryCategoryListView, primaryCategoryListView;
    /*
    * Goal Lines
    * */
    LinearLayout goalLinesLayout, beatCardsLayout;
    /**
     * Yes/no choice on the issue card. makeIssueEntry stores the checked button as is_checked, and
     * renderGoalLinesCards checks a button from the stored value.
     */
    RadioGroup issueGroup;
    RelativeLayout voProgressLayout;
    TextView primaryQtyCurrencySymbol, mssCurrencySymbol, mssLabel;

    TextView volumeSalesLabel, keyOutletLabel, keyOutletSalesLabel;
    // Cards
    //KO
    //KO Sales
    //VS
    //PC
    //PPC
    //FSS
    //MSS
    //Primary Qty
    //Others
    //Category Target
    //Secondary Category Qty Target
    //Primary Category Qty Target
    //Product Target
    //Issues In Beat
    //Target Outlet Placement
    View volumeOutletSalesCard, keyOutletCard, keyOutletSalesCard, productiveCallCard, primaryProductiveCallCard, targetOutletsPlacementCard, gapCard, issueInBeatCard, fssCard, othersCard,
            secondaryCategoryQtyCard, categoryCard, productCard, primaryCategoryQtyCard, primaryQtyCard, mssCard;
    /**
     * Boxes for a new comment on each card. A writer method wraps non-empty text as a
     * username/comment JSON object, stores it as the line's note or appends it to the note, and
     * then empties the box, so a save leaves every box blank.
     */
    EditText koComments, gapComments, fssEditText, fssComments, toComments, gapAchievementEditText, pcComments, primaryQtyComments, mssComments, ppcComments, vosComments;
    EditText kosComments;

    ImageView voSalesIndicator, ppcIndicator, mssIndicator;
    RoundCornerProgressBar voSalesProgress, ppcProgress, mssProgress;
    /**
     * Star rating given on Settle and saved as a float. For a settled goal, loadData shows the
     * stored value and makes the bar display-only.
     */
    RatingBar rating;

    /**
     * Day being shown. It defaults to the local day from OEDate and loadData replaces it with the
     * date argument. Queries compare it with strftime('%Y-%m-%d', ...) and with the raw dg.date
     * column, so it has to be in that year-month-day text form to match anything.
     */
    String selectedDate = OEDate.getLocalDay();

    RadioButton issueYes, issueNo;
    TextView fssCurrencySymbol;
    /**
     * One adapter per list card, built again on every renderGoalLinesCards. The category,
     * secondary, primary and product writers read their rows back through getGoalCategory, so the
     * matching card must have been rendered before updateLinesData runs.
     */
    GoalCategoryListAdapter goalCategoryListAdapter, goalPrimaryCategoryQtyListAdapter, goalSecondaryCategoryQtyListAdapter, goalProductListAdapter;
    /*
    * Goal Master Row
    * */
    OEDataRow selectedGoalMaster = null;
    /*
    * Goal Template Lines
    * */
    List<OEDataRow> goalTemplateLines = new ArrayList<>();
    /*
    * Goal Lines List
    * */
    List<OEDataRow> todayGoalLines = new ArrayList<>();
    /**
     * Team totals from the query in onCreateView, one row per line type with its summed target and
     * achievement. Each row's target is also put into managerGoalLineSum under its type.
     */
    List<OEDataRow> managerChildGoalDatas = new ArrayList<>();
    /*
    * Manager goal line sum per goal line type
    * */
    HashMap<String, Integer> managerGoalLineSum = new HashMap<>();

    /**
     * True while the Update button is in its second, saving state. renderGoalLinesCards enables
     * the target boxes only while it is set, and passes it to every list adapter.
     */
    boolean editMode = false;

    /**
     * Passed to the four list adapters. loadData sets all four to true once the status is
     * approved, completed or settled, and no code in this class sets them back to false.
     */
    boolean categoryProgressVisible = false;
    boolean secondaryCategoryProgressVisible = false;
    boolean primaryCategoryProgressVisible = false;
    boolean productProgressVisible = false;

    /**
     * Category list selected Items
     */
    List<OEDataRow> categoryListselectedItems = new ArrayList<>();
    /**
     * Rows shown in the secondary, primary and product lists. When the goal has any lines,
     * renderGoalLinesCards clears each list and refills it with the stored lines of its type. The
     * pickers append the rows the user chooses, so one list can hold stored lines and fresh picks
     * together.
     */
    List<OEDataRow> secondaryCategoryListselectedItems = new ArrayList<>();
    List<OEDataRow> primaryCategoryListselectedItems = new ArrayList<>();
    List<OEDataRow> productListselectedItems = new ArrayList<>();

    /**
     * Switches every writer between its two paths. When false, each writer creates new
     * daily_goal_line rows. When true, it finds the stored line of the same goal and type, updates
     * it, and appends any typed comment to its note. loadData resets the flag to false; the Update
     * save, Complete and Settle set it to true before writing.
     */
    boolean updateClicked = false;

    //endregion

    /**
     * Sizes the list view so that all of its items are shown without scrolling.
     * Returns false when the list has no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        // With no adapter there is nothing to measure, so the layout params stay as they are and
        // false is returned.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            // Each row view is built fresh with a null convertView. It is measured with its width
            // capped at 500 dp, converted to pixels, and with no height limit, so it reports the
            // height it needs. At a density of 2.0 the cap is 1000 px.
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                float px = 500 * (listView.getResources().getDisplayMetrics().density);
                item.measure(View.MeasureSpec.makeMeasureSpec((int) px, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Get padding
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Worked example: three rows of 120 px, a 2 px divider and 8 px of padding at top and
            // bottom give 360 + 2 × 2 + 16 = 380 px.
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            // requestLayout makes the parent lay the list out again at the new fixed height.
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * Builds the screen once. It inflates the page and every goal card without attaching the
     * cards, finds the widgets inside each card, loads team totals when the shown user is a team
     * lead, and calls loadData. It then wires the picker, submit, update, approve, complete,
     * settle and back handlers. The cards reach the screen only later, when renderGoalLinesCards
     * adds them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gate_meeting_home, container, false);
        // Module flag looked up once here and used by renderBeatCards for every beat card.
        hideScheduleTarget = ModulesConfig.IsInstalled("feature_hide_schedule_target",mContext);

        //Section
        previousMeetingDetails = view.findViewById(R.id.previousMeetingDetails);
        activityDate = view.findViewById(R.id.activityDate);
        ratingValue = view.findViewById(R.id.ratingValue);
        previousManagerReviewValue = view.findViewById(R.id.previousManagerReviewValue);
        previousActionPlanValue = view.findViewById(R.id.previousActionPlanValue);

        myMembers = view.findViewById(R.id.myMembers);
        yourActivity = view.findViewById(R.id.yourActivity);
        beatCardsLayout = view.findViewById(R.id.beatCardsLayout);
        goalLinesLayout = view.findViewById(R.id.goalLinesLayout);
        submit = view.findViewById(R.id.submit);
        approvalLayout = view.findViewById(R.id.approvalLayout);
        approve = (Button) view.findViewById(R.id.approve);
        // The sync icon starts hidden. loadData shows it only for a goal whose stored id is
        // negative.
        sync_status = view.findViewById(R.id.sync_status);sync_status.setVisibility(View.GONE);
        update = (Button) view.findViewById(R.id.update);
        settle = (Button) view.findViewById(R.id.settle);
        rating = (RatingBar) view.findViewById(R.id.rating);
        nextActionPlanLayout = view.findViewById(R.id.nextActionPlanLayout);
        previousActionPlanLayout = view.findViewById(R.id.previousActionPlanLayout);
        managerReviewLayout = view.findViewById(R.id.managerReviewLayout);
        nextActionPlanEditText = view.findViewById(R.id.nextActionPlanEditText);
        managerReviewEditText = view.findViewById(R.id.managerReviewEditText);
        complete = view.findViewById(R.id.complete);



        //cards
        gapCard = inflater.inflate(R.layout.daily_goal_gap_card, container, false);
        othersCard = inflater.inflate(R.layout.daily_goal_others_card, container, false);
        keyOutletCard = inflater.inflate(R.layout.daily_goal_key_outlet_card, container, false);
        keyOutletSalesCard = inflater.inflate(R.layout.daily_goal_key_outlet_sales_card, container, false);
        volumeOutletSalesCard = inflater.inflate(R.layout.daily_goal_volume_sales_card, container, false);
        productiveCallCard = inflater.inflate(R.layout.daily_goal_productive_call_card, container, false);
        primaryProductiveCallCard = inflater.inflate(R.layout.daily_goal_productive_call_card, container, false);
        fssCard = inflater.inflate(R.layout.daily_goal_fss_card, container, false);
        primaryQtyCard = inflater.inflate(R.layout.daily_goal_fss_card, container, false);
        mssCard = inflater.inflate(R.layout.daily_goal_mss_card, container, false);
        categoryCard = inflater.inflate(R.layout.daily_goal_category_card, container, false);
        secondaryCategoryQtyCard = inflater.inflate(R.layout.daily_goal_category_card, container, false);
        primaryCategoryQtyCard = inflater.inflate(R.layout.daily_goal_category_card, container, false);
        productCard = inflater.inflate(R.layout.daily_goal_product_card, container, false);
        targetOutletsPlacementCard = inflater.inflate(R.layout.daily_goal_target_outlets_placement_card, container, false);
        issueInBeatCard = inflater.inflate(R.layout.daily_goal_issue_in_beat_card, container, false);

        //cardElements

        //edittext
        gapEditText = gapCard.findViewById(R.id.gapEditText);
        gapLabel = gapCard.findViewById(R.id.gapLabel);

        koEditText = keyOutletCard.findViewById(R.id.koEditText);
        koSalesEditText = keyOutletSalesCard.findViewById(R.id.koSalesEditText);
        voSalesEditText = volumeOutletSalesCard.findViewById(R.id.voSalesEditText);
        pcEditText = productiveCallCard.findViewById(R.id.pcEditText);
        // Same id as pcEditText, but looked up in the second productive-call copy, so this is a
        // different widget.
        ppcEditText = primaryProductiveCallCard.findViewById(R.id.pcEditText);
        fssEditText = fssCard.findViewById(R.id.fssEditText);
        mssEditText = mssCard.findViewById(R.id.mssEditText);
        topEditText = targetOutletsPlacementCard.findViewById(R.id.topEditText);
        issueEditText = issueInBeatCard.findViewById(R.id.issueEditText);
        //indicators
        koIndicator = keyOutletCard.findViewById(R.id.koIndicator);
        koSalesIndicator = keyOutletSalesCard.findViewById(R.id.koSalesIndicator);
        voSalesIndicator = volumeOutletSalesCard.findViewById(R.id.voSalesIndicator);
        pcIndicator = productiveCallCard.findViewById(R.id.pcIndicator);
        // Found in the second copy, so the primary productive call progress and indicator change
        // apart from the first card's.
        ppcIndicator = primaryProductiveCallCard.findViewById(R.id.pcIndicator);
        fssIndicator = fssCard.findViewById(R.id.fssIndicator);
        mssIndicator = mssCard.findViewById(R.id.mssIndicator);
        topIndicator = targetOutletsPlacementCard.findViewById(R.id.topIndicator);

        fssCurrencySymbol = fssCard.findViewById(R.id.fssCurrencySymbol);
        mssCurrencySymbol = mssCard.findViewById(R.id.mssCurrencySymbol);


        chooseCategory = categoryCard.findViewById(R.id.chooseCategory);
        categoryListView = categoryCard.findViewById(R.id.categoryWiseList);
        categoryTotalTarget = categoryCard.findViewById(R.id.categoryTotalTarget);
        categoryLabel = categoryCard.findViewById(R.id.categoryLabel);

        // The secondary and primary category cards are copies of the category layout, so their
        // widgets are found through their own card views.
        chooseSecondaryCategory = secondaryCategoryQtyCard.findViewById(R.id.chooseCategory);
        secondaryCategoryListView = secondaryCategoryQtyCard.findViewById(R.id.categoryWiseList);
        secondaryCategoryTotalTarget = secondaryCategoryQtyCard.findViewById(R.id.categoryTotalTarget);
        secondaryCategoryLabel = secondaryCategoryQtyCard.findViewById(R.id.categoryLabel);

        choosePrimaryCategory = primaryCategoryQtyCard.findViewById(R.id.chooseCategory);
        primaryCategoryListView = primaryCategoryQtyCard.findViewById(R.id.categoryWiseList);
        primaryCategoryTotalTarget = primaryCategoryQtyCard.findViewById(R.id.categoryTotalTarget);
        primaryCategoryLabel = primaryCategoryQtyCard.findViewById(R.id.categoryLabel);

        chooseProduct = productCard.findViewById(R.id.chooseProduct);
        productListView = productCard.findViewById(R.id.productWiseList);
        productTotalTarget = productCard.findViewById(R.id.productTotalTarget);
        productLabel = productCard.findViewById(R.id.productLabel);

        issueGroup = issueInBeatCard.findViewById(R.id.issueGroup);
        issueYes = issueInBeatCard.findViewById(R.id.issueYes);
        issueNo = issueInBeatCard.findViewById(R.id.issueNo);

        //Comments
        gapComments = gapCard.findViewById(R.id.gapComments);
        actionComments = othersCard.findViewById(R.id.actionComments);
        koComments = keyOutletCard.findViewById(R.id.koComments);
        kosComments = keyOutletSalesCard.findViewById(R.id.kosComments);
        vosComments = volumeOutletSalesCard.findViewById(R.id.vosComments);
        pcComments = productiveCallCard.findViewById(R.id.pcComments);
        ppcComments = primaryProductiveCallCard.findViewById(R.id.pcComments);
        fssComments = fssCard.findViewById(R.id.fssComments);
        mssComments = mssCard.findViewById(R.id.mssComments);
        toComments = targetOutletsPlacementCard.findViewById(R.id.toComments);
        othersCommentsLayout =  othersCard.findViewById(R.id.commentsLayout);
        gapCommentsLayout =  gapCard.findViewById(R.id.commentsLayout);
        gapAchievementLayout =  gapCard.findViewById(R.id.gapAchievementLayout);
        gapAchievementEditText =  gapCard.findViewById(R.id.gapAchievementEditText);


        koCommentsLayout = keyOutletCard.findViewById(R.id.commentsLayout);
        kosCommentsLayout = keyOutletSalesCard.findViewById(R.id.commentsLayout);
        vosCommentsLayout = volumeOutletSalesCard.findViewById(R.id.commentsLayout);
        pcCommentsLayout = productiveCallCard.findViewById(R.id.commentsLayout);
        ppcCommentsLayout = primaryProductiveCallCard.findViewById(R.id.commentsLayout);
        fssCommentsLayout = fssCard.findViewById(R.id.commentsLayout);
        mssCommentsLayout = mssCard.findViewById(R.id.commentsLayout);
        issueCommentsLayout = issueInBeatCard.findViewById(R.id.commentsLayout);
        toCommentsLayout = targetOutletsPlacementCard.findViewById(R.id.commentsLayout);


        koProgressLayout = keyOutletCard.findViewById(R.id.koProgressLayout);
        koAchievement = keyOutletCard.findViewById(R.id.koAchievement);
        koTarget = keyOutletCard.findViewById(R.id.koTarget);
        koProgress = keyOutletCard.findViewById(R.id.koProgress);

        koSalesProgressLayout = keyOutletSalesCard.findViewById(R.id.koProgressLayout);
        koSalesAchievement = keyOutletSalesCard.findViewById(R.id.koSalesAchievement);
        koSalesTarget = keyOutletSalesCard.findViewById(R.id.koSalesTarget);
        koSalesProgress = keyOutletSalesCard.findViewById(R.id.koSalesProgress);

        voProgressLayout = volumeOutletSalesCard.findViewById(R.id.voProgressLayout);
        voSalesAchievement = volumeOutletSalesCard.findViewById(R.id.voSalesAchievement);
        voSalesTarget = volumeOutletSalesCard.findViewById(R.id.voSalesTarget);
        voSalesProgress = volumeOutletSalesCard.findViewById(R.id.voSalesProgress);

        pcProgressLayout = productiveCallCard.findViewById(R.id.pcProgressLayout);
        pcAchievement = productiveCallCard.findViewById(R.id.pcAchievement);
        pcTarget = productiveCallCard.findViewById(R.id.pcTarget);
        pcProgress = productiveCallCard.findViewById(R.id.pcProgress);

        ppcProgressLayout = primaryProductiveCallCard.findViewById(R.id.pcProgressLayout);
        ppcAchievement = primaryProductiveCallCard.findViewById(R.id.pcAchievement);
        ppcTarget = primaryProductiveCallCard.findViewById(R.id.pcTarget);
        ppcProgress = primaryProductiveCallCard.findViewById(R.id.pcProgress);

        fssProgressLayout = fssCard.findViewById(R.id.fssProgressLayout);
        fssAchievement = fssCard.findViewById(R.id.fssAchievement);
        fssTarget = fssCard.findViewById(R.id.fssTarget);
        fssProgress = fssCard.findViewById(R.id.fssProgress);

        // The primary quantity card is a second copy of the fss layout. It reuses the fss ids for
        // its own progress, input, comment, label and indicator widgets.
        primaryQtyProgressLayout = primaryQtyCard.findViewById(R.id.fssProgressLayout);
        primaryQtyAchievement = primaryQtyCard.findViewById(R.id.fssAchievement);
        primaryQtyTarget = primaryQtyCard.findViewById(R.id.fssTarget);
        primaryQtyProgress = primaryQtyCard.findViewById(R.id.fssProgress);
        primaryQtyEditText = primaryQtyCard.findViewById(R.id.fssEditText);
        primaryQtyCommentsLayout = primaryQtyCard.findViewById(R.id.commentsLayout);
        primaryQtyLabel = primaryQtyCard.findViewById(R.id.fssLabel);
        primaryQtyComments = primaryQtyCard.findViewById(R.id.fssComments);
        primaryQtyCurrencySymbol = primaryQtyCard.findViewById(R.id.fssCurrencySymbol);
        // Only the fss and mss cards show MainActivity.currency_symbol; the primary quantity copy
        // hides its symbol.
        primaryQtyCurrencySymbol.setVisibility(View.GONE);
        primaryQtyIndicator = primaryQtyCard.findViewById(R.id.fssIndicator);

        mssProgressLayout = mssCard.findViewById(R.id.mssProgressLayout);
        mssAchievement = mssCard.findViewById(R.id.mssAchievement);
        mssTarget = mssCard.findViewById(R.id.mssTarget);
        mssProgress = mssCard.findViewById(R.id.mssProgress);


        topProgressLayout = targetOutletsPlacementCard.findViewById(R.id.topProgressLayout);
        topAchievement = targetOutletsPlacementCard.findViewById(R.id.topAchievement);
        topTarget = targetOutletsPlacementCard.findViewById(R.id.topTarget);
        topProgress = targetOutletsPlacementCard.findViewById(R.id.topProgress);

        keyOutletLabel = keyOutletCard.findViewById(R.id.keyOutletLabel);
        keyOutletSalesLabel = keyOutletSalesCard.findViewById(R.id.keyOutletSalesLabel);
        volumeSalesLabel = volumeOutletSalesCard.findViewById(R.id.volumeSalesLabel);
        productiveCallLabel = productiveCallCard.findViewById(R.id.productiveCallLabel);
        primaryproductiveCallLabel = primaryProductiveCallCard.findViewById(R.id.productiveCallLabel);
        fssLabel = fssCard.findViewById(R.id.fssLabel);
        mssLabel = mssCard.findViewById(R.id.mssLabel);
        issueLabel = issueInBeatCard.findViewById(R.id.issueLabel);
        outletTargetLabel = targetOutletsPlacementCard.findViewById(R.id.outletTargetLabel);
        todayPlanLabel = othersCard.findViewById(R.id.todayPlanLabel);

        // Both money cards take the symbol from MainActivity.currency_symbol when the screen is
        // built.
        fssCurrencySymbol.setText(MainActivity.currency_symbol);
        mssCurrencySymbol.setText(MainActivity.currency_symbol);

        // Stops the card lists from acting as scroll containers; their heights are set to fit
        // every row instead.
        categoryListView.setScrollContainer(false);
        secondaryCategoryListView.setScrollContainer(false);
        primaryCategoryListView.setScrollContainer(false);
        productListView.setScrollContainer(false);

        // Without arguments no data is loaded and the screen keeps the defaults it was inflated
        // with. Bundle.getInt gives 0 when userID is missing.
        bundle = this.getArguments();
        if (bundle != null){
            try {
                userID = bundle.getInt("userID");
                //user name
                OEDataRow user = new ResUsersDB(mContext).select(userID);
                // The heading becomes the user's user_name followed by 's Goals, and only when
                // that field is present.
                if (user != null && user.hasField("user_name")) { yourActivity.setText(user.getString("user_name")+"'s Goals");}
                //team members
                try{
                    // Only a team lead gets member totals and the My Members button. The query
                    // adds up target and achievement over every member's daily_goal_line rows for
                    // selectedDate, grouped by line type. For example, two members with gap
                    // targets 5 and 7 give one row with type gap and target 12.
                    if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                        List<OEDataRow> team_members = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                        List<Integer> members = new ArrayList<>();
                        for (OEDataRow member : team_members) {
                            if (member.hasField("id")) members.add(member.getInt("id"));
                        }
                        // List.toString gives [3, 7]; removing the brackets leaves 3, 7 for the
                        // SQL IN list.
                        String q = " select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg   left join daily_goal_line dgl on dgl.goal_id = dg.id  where  dg.date = '"+selectedDate+"' and dg.user_id in ("+members.toString().replace("[","").replace("]","")+")  group by type";
                        Cursor c = new DailyGoalDB(mContext).RawQuery(q);
                        List<OEColumn> columns = new ArrayList<>();
                        columns.add(new OEColumn("type","type", BaseFields.varchar(100)));
                        columns.add(new OEColumn("target","target", BaseFields.integer()));
                        columns.add(new OEColumn("achievement","achievement", BaseFields.integer()));
                        // Each result row becomes an OEDataRow, built through createRowData with
                        // the three declared columns. Rows for which hasField("type") is false are
                        // dropped.
                        if(c.moveToFirst()){
                            do{
                                OEDataRow row = new OEDataRow();
                                for(OEColumn column : columns){
                                    row.put(column.getName(),new DailyGoalDB(mContext).createRowData(column,c));
                                }
                                if(row.hasField("type")) {
                                    managerChildGoalDatas.add(row);
                                    // The summed target for each type later fills the matching
                                    // card's input in renderGoalLinesCards, before any stored line
                                    // of the shown user replaces it.
                                    managerGoalLineSum.put(row.getString("type"), row.getInt("target"));
                                }
                            }while(c.moveToNext());
                        }
                        // The cursor is closed as soon as every row has been read.
                        c.close();
                        // Opens DailyGoalTeamFragment as a child fragment, passing the shown
                        // user's id as user_id.
                        myMembers.setVisibility(View.VISIBLE);
                        myMembers.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle1 = new Bundle();
                                bundle1.putInt("user_id",userID);
                                new AppScope(mContext).main().startChildFragment(new DailyGoalTeamFragment(),bundle1,false);
                            }
                        });
                    } else{
                        myMembers.setVisibility(View.GONE);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(mContext,"Failed to load members Goals . . .",Toast.LENGTH_SHORT).show();

                }
                // Runs the first full load. Every later reload comes from the second callable
                // passed to PerformAsyncTask.
                loadData();

            } catch (Exception e){
                e.printStackTrace();
                Log.d("GateMeetingHome", e.toString());
            }

        }

        //Click Events
        chooseCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showCategoryPopup(); }
        });

        chooseSecondaryCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showSecondaryCategoryQtyPopup(); }
        });

        choosePrimaryCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showPrimaryCategoryQtyPopup(); }
        });
        chooseProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showProductPopup(); }
        });

        // Submit runs createGoalLines while updateClicked is false, so every template line is
        // created new and the header becomes pending. The toast is shown right after
        // createGoalLines returns.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGoalLines();
                Toast.makeText(mContext,"Goals set for today.",Toast.LENGTH_SHORT).show();
            }
        });
        // Update works in two clicks. The first turns on editMode, redraws the cards with enabled
        // inputs, shows the pickers and hides Approve. The second saves with updateClicked set, so
        // stored lines are updated and typed comments appended, and then leaves edit mode.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(editMode){
                   updateClicked = true;
                   createGoalLines();
                   editMode = false;
                   // This redraw still uses the lines loaded before the save. The loadData that
                   // createGoalLines passes to PerformAsyncTask reads the saved values again.
                   renderGoalLinesCards();
                   update.setText("Edit");
                   Toast.makeText(mContext,"Goals Updated.",Toast.LENGTH_SHORT).show();
               } else{
                   editMode = true;
                   update.setText("Update");
                   renderGoalLinesCards();
                   approve.setVisibility(View.GONE);
                   chooseCategory.setVisibility(View.VISIBLE);
                   chooseSecondaryCategory.setVisibility(View.VISIBLE);
                   choosePrimaryCategory.setVisibility(View.VISIBLE);
                   chooseProduct.setVisibility(View.VISIBLE);
               }
            }
        });
        // Approve changes only the header: status becomes approved, last_updated_by becomes the
        // current user and last_updated_time the local day. loadData offers the button only when
        // the last updater is someone other than the current user.
        approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OEValues data = new OEValues();
                data.put("last_updated_by", OEUser.current(mContext).getUserId());
                data.put("last_updated_time", OEDate.getLocalDay());
                data.put("status","approved");
                try {
                    new DailyGoalDB(mContext).update(data, goalID);
                    Toast.makeText(mContext,"This goal is approved",Toast.LENGTH_SHORT).show();
                    // PerformAsyncTask gets a label and two callables. The first syncs goals
                    // through DailyGoalService and closes the menu fragment; the second calls
                    // loadData to redraw from the database.
                    BaseFragment.PerformAsyncTask(mContext, "Syncing Goals...", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            DailyGoalService.performSyncData(getActivity());
                            closeMenuFragment();
                            return null;
                        }
                    }, new Callable<String>() {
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
        });
        // Complete first rewrites every line with updateClicked set, so typed comments are
        // appended to the stored notes. It then clears the flag and stores the next action text
        // with status completed.
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateClicked = true;
                updateLinesData();
                updateClicked = false;
                OEValues data = new OEValues();
                data.put("next_action",nextActionPlanEditText.getText().toString());
                data.put("status","completed");

                try {
                    new DailyGoalDB(mContext).update(data, goalID);
                    BaseFragment.PerformAsyncTask(mContext, "Syncing Goals...", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            DailyGoalService.performSyncData(getActivity());
                            closeMenuFragment();
                            return null;
                        }
                    }, new Callable<String>() {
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
        });
        // Settle does the same line rewrite. It then stores the manager comment, the current user
        // as mngr_id and the rating bar's float value, with status settled.
        settle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateClicked = true;
                updateLinesData();
                updateClicked = false;
                OEValues data = new OEValues();
                data.put("mngr_comment",managerReviewEditText.getText().toString());
                data.put("status","settled");
                data.put("mngr_id",OEUser.current(mContext).getUserId());
                data.put("rating",rating.getRating());

                try {
                    new DailyGoalDB(mContext).update(data, goalID);
                    BaseFragment.PerformAsyncTask(mContext, "Syncing Goals...", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            DailyGoalService.performSyncData(getActivity());
                            closeMenuFragment();
                            return null;
                        }
                    }, new Callable<String>() {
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
        });

        // Turns on the options menu and adds the Sync button before the back handler is
        // registered.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        // The back handler removes the search click listener and unregisters itself. It then
        // returns to DailyGoalTeamFragment when the screen was opened with called_from_list, and
        // otherwise performs the activity's normal back.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null,null);
                if (bundle != null && bundle.containsKey("called_from_list")) {
                    scope.main().startMainFragment(new DailyGoalTeamFragment(), false);
                }
                else
                {
                    scope.main().onBackPressed();
                }
            }
        },requireActivity());
        return view;
    }

    /**
     * Adds a Sync button to the menu. A tap syncs goals through DailyGoalService and then redraws
     * with loadData, the same pair used after every status change.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                PerformAsyncTask(mContext, "Syncing Goals...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        DailyGoalService.performSyncData(getActivity());
                        closeMenuFragment();
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        loadData();
                        return null;
                    }
                });
            }
        });
    }

    /**
     * The title comes from LabelConfigModel.DailyGoals, not from a fixed string.
     */
    @Override
    protected String setFragmentTitle() {
        return LabelConfigModel.DailyGoals;
    }

    /**
     * Loads and shows everything for the user and date: the previous goal, the goal header
     * (created when it is missing and creation is allowed), the template id, the day's beats and
     * the stored lines. It then sets button states for the status, draws the beat cards and goal
     * cards, and opens comment boxes for the status. It runs from onCreateView and again after
     * every sync, and any exception is logged with the screen left as far as it got.
     */
    private void loadData() {
        try {
            // Reset so that a Submit after this load creates lines instead of updating them.
            updateClicked = false;
            // A date argument replaces the default local day before any query below uses
            // selectedDate.
            if (bundle.containsKey("date"))
                selectedDate = bundle.getString("date");
            // Hidden by default; the status check further down shows it again once the goal is
            // approved, completed or settled.
            gapAchievementLayout.setVisibility(View.GONE);
            renderPreviousCard();
            // Formatting the stored date with strftime lets a value that also carries a time of
            // day match its day.
            List<OEDataRow> goalMasterList = new DailyGoalDB(mContext).selectRaw("user_id = " + userID + " and strftime('%Y-%m-%d',date) ='" + selectedDate + "'");
            if (goalMasterList.size() > 0) {
                // When several headers match, the first one returned is used.
                selectedGoalMaster = goalMasterList.get(0);
                // The template comes from the stored goal when there is one, otherwise from the
                // user's own goal_tmpl_id. If neither is found, goalTemplateID keeps its earlier
                // value, which is 0 on the first load.
                goalTemplateID = selectedGoalMaster.getM2ORecord("goal_tmpl_id").getID();
            } else if (new ResUsersDB(mContext).select(userID).hasField("goal_tmpl_id")) {
                goalTemplateID = new ResUsersDB(mContext).select(userID).getM2ORecord("goal_tmpl_id").getID();
            }
            try {
                if (selectedGoalMaster != null) {
                    // When OEDate.getIntervalFromDays reports a positive interval for the goal's
                    // date, Submit is hidden. A parse failure only skips this check.
                    if (OEDate.getIntervalFromDays(selectedGoalMaster.getLocalDate("date")) > 0)
                        submit.setVisibility(View.GONE);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }


            // beat_schedule_ids is a comma-separated list of beat schedule ids supplied by the
            // caller.
            if (bundle.containsKey("beat_schedule_ids"))
                beatScheduleIds = bundle.getString("beat_schedule_ids");
            // With a date, the beats are this salesman's active schedules on that day. With an
            // empty date, they are the active schedules linked to this goal.
            if (!selectedDate.equalsIgnoreCase("")) {
                todayBeats = new BeatScheduleDB(mContext).selectRaw("schedule_active = 'true'" + " and strftime('%Y-%m-%d',schedule_date) ='" + selectedDate + "' and salesman_id = " + userID);
            } else if (selectedGoalMaster != null) {
                goalID = selectedGoalMaster.getInt("id");
                todayBeats = new BeatScheduleDB(mContext).selectRaw("schedule_active = 'true' and goal_id = " + goalID + " and salesman_id = " + userID);
            }

            // A goal is created only when none exists for the date and the
            // "feature_disable_daily_goal_create" module is not installed. Its name and date use
            // selectedDate, or today's local day when selectedDate is empty.
            if (selectedGoalMaster == null && !ModulesConfig.IsInstalled("feature_disable_daily_goal_create", mContext)) {
                OEValues values = new OEValues();
                String goalDate = selectedDate.equalsIgnoreCase("") ? OEDate.getLocalDay() : selectedDate;
                values.put("name", OEUser.current(mContext).getName() + "_Goal_" + goalDate);
                values.put("date", goalDate);
                values.put("user_id", userID);
                values.put("goal_tmpl_id", goalTemplateID);
                values.put("last_updated_by", OEUser.current(mContext).getUserId());
                values.put("last_updated_time", OEDate.getLocalDay());
                values.put("status", "not_started");
                // create returns the new row id as a long, which is narrowed to int for goalID;
                // the writers and status updates that follow use it.
                long ID = new DailyGoalDB(mContext).create(values);
                goalID = (int) ID;
                submit.setText("Submit");
                // Every listed beat schedule gets the new goal id and is marked UN_SYNCED, so the
                // link goes out with the next sync.
                String[] beatIds = beatScheduleIds.split(",");
                if (beatIds.length > 0) {
                    values = new OEValues();
                    values.put("goal_id", goalID);
                    for (String beatId : beatIds) {
                        new BeatScheduleDB(mContext).update(values, "id in (?)", new String[]{beatId}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                    }

                }
            } else if (selectedGoalMaster != null) {
                // For a stored goal its own id is used, and a negative id shows the sync_status
                // icon.
                goalID = selectedGoalMaster.getInt("id");
                if (goalID < 0)
                    sync_status.setVisibility(View.VISIBLE);
                else
                    sync_status.setVisibility(View.GONE);
                // Stored lines mean the targets were already submitted, so Submit gives way to the
                // approval row. Approve is shown only when the last updater differs from the
                // current user, so nobody is offered approval of their own latest edit.
                todayGoalLines = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID);
                if (todayGoalLines.size() > 0) {
                    submit.setVisibility(View.GONE);
                    approvalLayout.setVisibility(View.VISIBLE);
                    if (selectedGoalMaster.getM2ORecord("last_updated_by").getID() != OEUser.current(mContext).getUserId()) {
                        approve.setVisibility(View.VISIBLE);
                    } else {
                        approve.setVisibility(View.GONE);
                    }

                    // The button text follows editMode, so a reload during editing keeps the save
                    // label.
                    if (editMode)
                        update.setText("update");
                    else
                        update.setText("edit");
                    // Pickers are hidden once lines exist; the first Update click shows them
                    // again.
                    chooseCategory.setVisibility(View.GONE);
                    chooseSecondaryCategory.setVisibility(View.GONE);
                    choosePrimaryCategory.setVisibility(View.GONE);
                    chooseProduct.setVisibility(View.GONE);

                }
                // From approved onward, every progress row and all four list progress flags are
                // turned on, Submit stays hidden and the gap achievement input appears.
                if (selectedGoalMaster.getString("status").equalsIgnoreCase("approved") || selectedGoalMaster.getString("status").equalsIgnoreCase("completed")
                        || selectedGoalMaster.getString("status").equalsIgnoreCase("settled")) {

                    approvalLayout.setVisibility(View.GONE);
                    koProgressLayout.setVisibility(View.VISIBLE);
                    voProgressLayout.setVisibility(View.VISIBLE);
                    koSalesProgressLayout.setVisibility(View.VISIBLE);
                    pcProgressLayout.setVisibility(View.VISIBLE);
                    ppcProgressLayout.setVisibility(View.VISIBLE);
                    primaryQtyProgressLayout.setVisibility(View.VISIBLE);
                    fssProgressLayout.setVisibility(View.VISIBLE);
                    mssProgressLayout.setVisibility(View.VISIBLE);
                    topProgressLayout.setVisibility(View.VISIBLE);
                    submit.setVisibility(View.GONE);

                    categoryProgressVisible = true;
                    secondaryCategoryProgressVisible = true;
                    primaryCategoryProgressVisible = true;
                    productProgressVisible = true;
                    gapAchievementLayout.setVisibility(View.VISIBLE);
                } else {
                    // Before approval, beat schedules from the arguments that have no goal_id yet
                    // are linked to this goal. Empty entries are skipped, and schedules that
                    // already have a goal keep it.
                    String[] beatIds = beatScheduleIds.split(",");
                    if (beatIds.length > 0) {
                        for (String eachBeat : beatIds) {
                            if (!eachBeat.equalsIgnoreCase("")) {
                                if (!new BeatScheduleDB(mContext).select(Integer.parseInt(eachBeat)).hasField("goal_id")) {
                                    OEValues values = new OEValues();
                                    values.put("goal_id", goalID);
                                    new BeatScheduleDB(mContext).update(values, "id in (?)", new String[]{eachBeat}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                }
                            }

                        }
                    }
                }


            }
            // Beats are drawn first, then goal cards. The status block below runs after rendering,
            // so its settings for the comment boxes and actionComments override those made while
            // rendering.
            renderBeatCards();
            renderGoalLinesCards();
            if (selectedGoalMaster != null) {
                if (selectedGoalMaster.hasField("status")) {
                    // All new-comment boxes start hidden, and each status branch below reopens
                    // them only for the side allowed to comment. Statuses such as pending and
                    // not_started leave them hidden.
                    gapComments.setVisibility(View.GONE);
                    koComments.setVisibility(View.GONE);
                    kosComments.setVisibility(View.GONE);
                    vosComments.setVisibility(View.GONE);
                    pcComments.setVisibility(View.GONE);
                    ppcComments.setVisibility(View.GONE);
                    primaryQtyComments.setVisibility(View.GONE);
                    fssComments.setVisibility(View.GONE);
                    mssComments.setVisibility(View.GONE);
                    toComments.setVisibility(View.GONE);
                    String status = selectedGoalMaster.getString("status");
                    // Approved: the goal's owner may write the next action, comment on lines and
                    // press Complete. Anyone else sees the stored next action, or a placeholder,
                    // read-only. Approve and Update are hidden in both cases.
                    if (status.equalsIgnoreCase("approved")) {
                        // The next action row exists only when the feature_goals_review module is
                        // installed; the same check is made for completed and settled goals.
                        if (ModulesConfig.IsInstalled("feature_goals_review", mContext)) {
                            nextActionPlanLayout.setVisibility(View.VISIBLE);
                        } else {
                            nextActionPlanLayout.setVisibility(View.GONE);
                        }
                        // The owner test compares the goal's user_id many2one with the logged-in
                        // user id, not with userID from the arguments.
                        if (selectedGoalMaster.getM2ORecord("user_id").getID() != OEUser.current(mContext).getUserId()) {
                            nextActionPlanEditText.setEnabled(false);
                            nextActionPlanEditText.setClickable(false);
                            complete.setVisibility(View.GONE);
                            if (selectedGoalMaster.hasField("next_action"))
                                nextActionPlanEditText.setText(selectedGoalMaster.getString("next_action"));
                            else
                                nextActionPlanEditText.setText("Next action plan not set.");
                            actionComments.setEnabled(false);
                            issueEditText.setEnabled(false);
                        } else {
                            nextActionPlanEditText.setEnabled(true);
                            nextActionPlanEditText.setClickable(true);
                            gapComments.setVisibility(View.VISIBLE);
                            koComments.setVisibility(View.VISIBLE);
                            kosComments.setVisibility(View.VISIBLE);
                            vosComments.setVisibility(View.VISIBLE);
                            pcComments.setVisibility(View.VISIBLE);
                            ppcComments.setVisibility(View.VISIBLE);
                            primaryQtyComments.setVisibility(View.VISIBLE);
                            fssComments.setVisibility(View.VISIBLE);
                            mssComments.setVisibility(View.VISIBLE);
                            toComments.setVisibility(View.VISIBLE);
                            actionComments.setEnabled(true);
                            issueEditText.setEnabled(true);
                            complete.setVisibility(View.VISIBLE);
                        }
                        approve.setVisibility(View.GONE);
                        update.setVisibility(View.GONE);

                    } else if (status.equalsIgnoreCase("completed")) {
                        // Completed: the next action is read-only for everyone. A viewer other
                        // than the owner gets managerReviewLayout and the comment boxes, while the
                        // owner's comment and issue inputs are disabled.
                        if (ModulesConfig.IsInstalled("feature_goals_review", mContext)) {
                            nextActionPlanLayout.setVisibility(View.VISIBLE);
                        } else {
                            nextActionPlanLayout.setVisibility(View.GONE);
                        }
                        nextActionPlanEditText.setEnabled(false);
                        nextActionPlanEditText.setClickable(false);
                        if (selectedGoalMaster.hasField("next_action"))
                            nextActionPlanEditText.setText(selectedGoalMaster.getString("next_action"));
                        else
                            nextActionPlanEditText.setText("Next action plan not set.");
                        complete.setVisibility(View.GONE);
                        if (selectedGoalMaster.getM2ORecord("user_id").getID() != OEUser.current(mContext).getUserId()) {
                            managerReviewLayout.setVisibility(View.VISIBLE);
                            gapComments.setVisibility(View.VISIBLE);
                            koComments.setVisibility(View.VISIBLE);
                            kosComments.setVisibility(View.VISIBLE);
                            vosComments.setVisibility(View.VISIBLE);
                            pcComments.setVisibility(View.VISIBLE);
                            ppcComments.setVisibility(View.VISIBLE);
                            primaryQtyComments.setVisibility(View.VISIBLE);
                            fssComments.setVisibility(View.VISIBLE);
                            mssComments.setVisibility(View.VISIBLE);
                            toComments.setVisibility(View.VISIBLE);
                            actionComments.setEnabled(true);
                            issueEditText.setEnabled(true);
                        } else {
                            actionComments.setEnabled(false);
                            issueEditText.setEnabled(false);
                        }


                    } else if (status.equalsIgnoreCase("settled")) {

                        // Settled: everything is read-only. The stored next action, manager
                        // comment and rating are shown, Settle and Complete are hidden, and the
                        // comment boxes stay closed.
                        if (ModulesConfig.IsInstalled("feature_goals_review", mContext)) {
                            nextActionPlanLayout.setVisibility(View.VISIBLE);
                        } else {
                            nextActionPlanLayout.setVisibility(View.GONE);
                        }
                        nextActionPlanEditText.setEnabled(false);
                        nextActionPlanEditText.setClickable(false);
                        gapComments.setVisibility(View.GONE);
                        koComments.setVisibility(View.GONE);
                        kosComments.setVisibility(View.GONE);
                        vosComments.setVisibility(View.GONE);
                        pcComments.setVisibility(View.GONE);
                        ppcComments.setVisibility(View.GONE);
                        primaryQtyComments.setVisibility(View.GONE);
                        fssComments.setVisibility(View.GONE);
                        mssComments.setVisibility(View.GONE);
                        toComments.setVisibility(View.GONE);
                        actionComments.setEnabled(false);
                        issueEditText.setEnabled(false);
                        if (selectedGoalMaster.hasField("next_action"))
                            nextActionPlanEditText.setText(selectedGoalMaster.getString("next_action"));
                        else
                            nextActionPlanEditText.setText("Next action plan not set.");
                        complete.setVisibility(View.GONE);
                        managerReviewLayout.setVisibility(View.VISIBLE);
                        settle.setVisibility(View.GONE);
                        managerReviewEditText.setEnabled(false);
                        managerReviewEditText.setClickable(false);
                        // Falls back to fixed placeholder text when no manager comment was stored.
                        if (selectedGoalMaster.hasField("mngr_comment"))
                            managerReviewEditText.setText(selectedGoalMaster.getString("mngr_comment"));
                        else
                            managerReviewEditText.setText("Review Comment not set.");
                        // setIsIndicator(true) makes the rating bar display its value without
                        // accepting touches.
                        rating.setIsIndicator(true);
                        if (selectedGoalMaster.hasField("rating"))
                            rating.setRating(selectedGoalMaster.getFloat("rating"));

                    }

                }
            } else {
                // Reached when no header row was loaded. This includes the load that has just
                // created one, because selectedGoalMaster is set only from a stored row. No
                // comment boxes are offered.
                gapComments.setVisibility(View.GONE);
                koComments.setVisibility(View.GONE);
                kosComments.setVisibility(View.GONE);
                vosComments.setVisibility(View.GONE);
                pcComments.setVisibility(View.GONE);
                ppcComments.setVisibility(View.GONE);
                primaryQtyComments.setVisibility(View.GONE);
                fssComments.setVisibility(View.GONE);
                mssComments.setVisibility(View.GONE);
                toComments.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            // Any failure is logged, and the screen stays as far as it got.
            Log.d("Gate Meeting home", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Shows this user's most recent goal dated before selectedDate, or hides the section when
     * there is none. The '<' comparison works on year-month-day text because that text sorts in
     * date order.
     */
    private void renderPreviousCard() {
        previousMeetingDetails.setVisibility(View.GONE);
        try {
            // order by date desc puts the nearest earlier goal first, and only that row is shown.
            List<OEDataRow> goalMasterList = new DailyGoalDB(mContext).selectRaw("user_id = " + userID + " and strftime('%Y-%m-%d',date) <'" + selectedDate + "' order by date desc");
            if (goalMasterList.size() > 0) {
                previousMeetingDetails.setVisibility(View.VISIBLE);
                OEDataRow goalMaster = goalMasterList.get(0);
                // parse reads the leading year-month-day and ignores any time that follows. The
                // result is then formatted with OEDate.androidDisplayDayFormat in English.
                Date convertedDate = new SimpleDateFormat("yyyy-MM-dd").parse(goalMaster.getString("date"));
                String displayDate = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).format(convertedDate);
                activityDate.setText(displayDate);
                if (goalMaster.hasField("rating"))
                    ratingValue.setText("" + goalMaster.getInt("rating"));
                else
                    ratingValue.setText("0");
                if (goalMaster.hasField("mngr_comment"))
                    previousManagerReviewValue.setText(goalMaster.getString("mngr_comment"));
                else
                    previousManagerReviewValue.setText("Not Set.");
                // The previous action plan is shown only when the feature_goals_review module is
                // installed, the same flag that controls the current action plan.
                if (ModulesConfig.IsInstalled("feature_goals_review", mContext)) {
                    previousActionPlanLayout.setVisibility(View.VISIBLE);
                    if (goalMaster.hasField("next_action"))
                        previousActionPlanValue.setText(goalMaster.getString("next_action"));
                    else
                        previousActionPlanValue.setText("Not Set.");
                } else {
                    previousActionPlanLayout.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // An error leaves the section as it was when the error occurred; it stays hidden
            // unless a row was already found.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the beat section. It clears it, then inflates one card for each entry of todayBeats
     * showing the plan name, revenue against target and retailer count, plus a key outlet count
     * filled in after a background sync.
     */
    private void renderBeatCards() {
        beatCardsLayout.removeAllViews();
        for (OEDataRow eachBeat : todayBeats) {
            // Inflated without a parent; the card is added to beatCardsLayout at the end of the
            // loop.
            View beatCard = LayoutInflater.from(mContext).inflate(R.layout.daily_goal_beat_card, null);
            TextView beatName = (TextView) beatCard.findViewById(R.id.beatName);
            TextView beatTarget = (TextView) beatCard.findViewById(R.id.beatTarget);
            TextView keyOutletCount = (TextView) beatCard.findViewById(R.id.keyOutletCount);
            TextView totalOutletCount = (TextView) beatCard.findViewById(R.id.totalOutletCount);
            TextView lastVisitValue = (TextView) beatCard.findViewById(R.id.lastVisitTextValue);
            TextView lastVisitAchievement = (TextView) beatCard.findViewById(R.id.lastVisitAchievement);
            RelativeLayout beatTargetLayout = (RelativeLayout) beatCard.findViewById(R.id.beatTargetLayout);

            // The target row is shown or hidden on each card from the module flag read in
            // onCreateView.
            if (hideScheduleTarget) {
                beatTargetLayout.setVisibility(View.GONE);
            } else {
                beatTargetLayout.setVisibility(View.VISIBLE);
            }

            try {
                // The beat plan id comes from the schedule's beat_plan_id many2one, and the plan
                // row is read from the local database.
                int beatPlanID = eachBeat.getM2ORecord("beat_plan_id").getID();
                OEDataRow beatPlanRow = new BeatPlanDB(mContext).select(beatPlanID);
                // PerformBackGroundTask first syncs just this beat plan through BeatPlanService,
                // ignoring errors. It then counts the plan's retailers whose key_outlet is 'true'
                // and writes the count into this card. The callables capture this card's own text
                // view and plan id, so each card gets its own count.
                PerformBackGroundTask(getActivity(), "Syncing Beat Plan . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            BeatPlanService.performCurrentBeatSync(scope.context(), beatPlanID, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The left join from beat_plan_retailer to res_retailer lets the
                        // key_outlet flag on the retailer decide which rows count.
                        String query = "SELECT * from beat_plan_retailer left join res_retailer on beat_plan_retailer.retailer_id = res_retailer.id where beat_plan_retailer.beat_plan_id = " + beatPlanID + " AND res_retailer.key_outlet = 'true'";
                        Cursor keyAccountRetailers = new BeatPlanRetailerDB(mContext).RawQuery(query);
                        keyOutletCount.setText("" + keyAccountRetailers.getCount());
                        keyAccountRetailers.close();

                        return null;
                    }
                });

                beatName.setText(beatPlanRow.getString("name"));
                // Shown as revenue / target, each passed through MathHelper.roundConfig. A missing
                // field counts as 0, so a schedule with target 5000 and no revenue shows the
                // rounded 0 over the rounded 5000.
                beatTarget.setText(MathHelper.roundConfig(eachBeat.hasField("beat_revenue") ? eachBeat.getString("beat_revenue") : "0") + " / " + MathHelper.roundConfig(eachBeat.hasField("schedule_target") ? eachBeat.getString("schedule_target") : "0"));
                // The last-visit fields only show fixed placeholder text.
                lastVisitAchievement.setText("not available");
                lastVisitValue.setText("Last visited");
                // retailer_count is taken as stored on the beat plan row, not counted here.
                totalOutletCount.setText(beatPlanRow.getString("retailer_count"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The card is added even when filling it failed, so every schedule gets a card.
            beatCardsLayout.addView(beatCard);
        }
    }

    /**
     * Redraws the goal cards. It reloads the template lines for goalTemplateID ordered by
     * sequence, clears goalLinesLayout, and for each template line adds the prebuilt card and
     * fills it from managerGoalLineSum and todayGoalLines. The goalTemplateLines list saved here
     * is also the list updateLinesData walks, so this has to run before any save.
     */
    private void renderGoalLinesCards() {


                try {
            GoalTemplateLineDB goalTemplateLineDB = new GoalTemplateLineDB(mContext);
            // Ordering by sequence sets the order of the cards on screen.
            goalTemplateLines = goalTemplateLineDB.selectRaw("goal_tmpl_id = " + goalTemplateID, "ORDER BY sequence");

            // The cards are reused view instances, so they are removed before they are added
            // again.
            goalLinesLayout.removeAllViews();

            for (OEDataRow goalTemplateLine : goalTemplateLines) {

                // Stays -1 for any type not listed below, and then no card is added.
                int cardPosition = -1;

                // Maps each template type to a card index; for example fss_product_value maps to
                // 6, the product card, and today_plan to 15, the others card.
                switch (goalTemplateLine.getString("type")) {
                    case "gap":
                        cardPosition = 0;
                        break;

                    case "key_outlet":
                        cardPosition = 1;
                        break;

                    case "key_outlet_sales":
                        cardPosition = 2;
                        break;

                    case "volume_sales":
                        cardPosition = 3;
                        break;

                    case "productive_call":
                        cardPosition = 4;
                        break;

                    case "primary_productive_call":
                        cardPosition = 5;
                        break;

                    case "fss_product_value":
                        cardPosition = 6;
                        break;

                    case "fss":
                        cardPosition = 7;
                        break;

                    case "primary_order_qty":
                        cardPosition = 8;
                        break;

                    case "mss":
                        cardPosition = 9;
                        break;

                    case "category":
                        cardPosition = 10;
                        break;

                    case "secondary_category_qty":
                        cardPosition = 11;
                        break;

                    case "primary_category_qty":
                        cardPosition = 12;
                        break;

                    case "issue":
                        cardPosition = 13;
                        break;

                    case "outlet_target":
                        cardPosition = 14;
                        break;

                    case "today_plan":
                        cardPosition = 15;
                        break;
                }

                switch (cardPosition) {

                    // Gap card: the label is the template line's name. The target starts from the
                    // team total, and then the user's own stored gap line, if there is one,
                    // replaces it along with the achievement.
                    case 0: {
                        goalLinesLayout.addView(gapCard);
                        gapLabel.setText(goalTemplateLine.getString("name"));

                        if (managerGoalLineSum.containsKey("gap")) {
                            gapEditText.setText(managerGoalLineSum.get("gap").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {

                                if (goalLine.getString("type").equalsIgnoreCase("gap")) {

                                    if (goalLine.hasField("target")) {
                                        gapEditText.setText(goalLine.getString("target"));
                                    } else {
                                        gapEditText.setText("0");
                                    }

                                    if (goalLine.hasField("achievement")) {
                                        gapAchievementEditText.setText(goalLine.getString("achievement"));
                                    } else {
                                        gapAchievementEditText.setText("0");
                                    }

                                    // A note is a JSON array of objects with username and comment.
                                    // Each entry becomes one row with the upper-cased username, a
                                    // colon and the comment; for example
                                    // [{"username":"sm1","comment":"late start"}] shows SM1 : late
                                    // start.
                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        gapCommentsLayout.setVisibility(View.VISIBLE);

                                        // Old rows are removed first, so repeated renders do not
                                        // stack the same comments.
                                        gapCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            gapCommentsLayout.addView(l);
                                        }
                                    } else {
                                        gapCommentsLayout.setVisibility(View.GONE);
                                    }

                                    // The achievement input opens only while the goal is approved.
                                    // selectedGoalMaster is set at this point, because lines are
                                    // only loaded for a stored goal.
                                    if (selectedGoalMaster.getString("status").equalsIgnoreCase("approved")) {
                                        gapAchievementEditText.setEnabled(true);
                                    } else {
                                        gapAchievementEditText.setEnabled(false);
                                    }

                                    // The target input follows editMode, so it opens only after
                                    // the first Update click.
                                    if (editMode) {
                                        gapEditText.setEnabled(true);
                                    } else {
                                        gapEditText.setEnabled(false);
                                    }
                                    // Only the first stored line of this type is shown.
                                    break;
                                }
                            }
                        }

                        break;
                    }

                    // key_outlet card: the same label, target and comment handling as gap, plus a
                    // progress bar comparing achievement with target.
                    case 1: {
                        keyOutletLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(keyOutletCard);

                        // The team total is written first, so for a team lead the box shows the
                        // members' summed target until the user's own line replaces it.
                        if (managerGoalLineSum.containsKey("key_outlet")) {
                            koEditText.setText(managerGoalLineSum.get("key_outlet").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {

                                if (goalLine.getString("type").equalsIgnoreCase("key_outlet")) {
                                    if (goalLine.hasField("target")) {
                                        koEditText.setText(goalLine.getString("target"));
                                    } else {
                                        koEditText.setText("0");
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        koCommentsLayout.setVisibility(View.VISIBLE);

                                        koCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            koCommentsLayout.addView(l);
                                        }
                                    } else {
                                        koCommentsLayout.setVisibility(View.GONE);
                                    }

                                    // Achievement goes through MathHelper.round and is cut to an
                                    // integer before the percentage is taken. For example,
                                    // achievement 6 against target 10 gives 60, which is above 50,
                                    // so the bar turns greenProgress and the indicator becomes
                                    // ic_like; exactly 50 keeps the layout's default look.
                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    float achievementPercentage = achievement / target * 100;

                                    // Because achievement is a float, the text reads for example
                                    // 6.0.
                                    koAchievement.setText(achievement + "");
                                    koTarget.setText(goalLine.getString("target"));

                                    koProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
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
                    }

                    // key_outlet_sales card: filled like key_outlet, except that the progress is
                    // set before the comments are drawn.
                    case 2: {
                        keyOutletSalesLabel.setText(goalTemplateLine.getString("name"));

                        goalLinesLayout.addView(keyOutletSalesCard);

                        // Prefilled from the team total for key_outlet_sales when the shown user
                        // is a team lead.
                        if (managerGoalLineSum.containsKey("key_outlet_sales")) {
                            koSalesEditText.setText(managerGoalLineSum.get("key_outlet_sales").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {

                                if (goalLine.getString("type").equalsIgnoreCase("key_outlet_sales")) {
                                    if (goalLine.hasField("target")) {
                                        koSalesEditText.setText(goalLine.getString("target"));
                                    } else {
                                        koSalesEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    // For example, achievement 30 against target 40 gives 75
                                    // percent and a green bar.
                                    float achievementPercentage = achievement / target * 100;

                                    koSalesAchievement.setText(achievement + "");
                                    koSalesTarget.setText(goalLine.getString("target"));

                                    koSalesProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        koSalesProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        koSalesIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        kosCommentsLayout.setVisibility(View.VISIBLE);

                                        kosCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            kosCommentsLayout.addView(l);
                                        }
                                    } else {
                                        kosCommentsLayout.setVisibility(View.GONE);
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
                    }

                    // volume_sales card: filled the same way as key_outlet_sales.
                    case 3: {
                        volumeSalesLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(volumeOutletSalesCard);

                        // The team total for volume_sales goes into the box first.
                        if (managerGoalLineSum.containsKey("volume_sales")) {
                            voSalesEditText.setText(managerGoalLineSum.get("volume_sales").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("volume_sales")) {
                                    if (goalLine.hasField("target")) {
                                        voSalesEditText.setText(goalLine.getString("target"));
                                    } else {
                                        voSalesEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    float achievementPercentage = achievement / target * 100;

                                    voSalesAchievement.setText(achievement + "");
                                    voSalesTarget.setText(goalLine.getString("target"));

                                    voSalesProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        voSalesProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        voSalesIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        vosCommentsLayout.setVisibility(View.VISIBLE);

                                        vosCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            vosCommentsLayout.addView(l);
                                        }
                                    } else {
                                        vosCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        voSalesEditText.setEnabled(true);
                                    } else {
                                        voSalesEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }


                        }

                        break;
                    }

                    // productive_call card, using the first copy of the productive call layout.
                    case 4: {
                        productiveCallLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(productiveCallCard);

                        if (managerGoalLineSum.containsKey("productive_call")) {
                            pcEditText.setText(managerGoalLineSum.get("productive_call").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("productive_call")) {

                                    if (goalLine.hasField("target")) {
                                        pcEditText.setText(goalLine.getString("target"));
                                    } else {
                                        pcEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    // The progress texts use the stored target string, while the
                                    // percentage uses its float value.
                                    float target = goalLine.getFloat("target");
                                    float achievementPercentage = achievement / target * 100;

                                    pcAchievement.setText(achievement + "");
                                    pcTarget.setText(goalLine.getString("target"));

                                    pcProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        pcProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        pcIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        pcCommentsLayout.setVisibility(View.VISIBLE);

                                        pcCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            pcCommentsLayout.addView(l);
                                        }
                                    } else {
                                        pcCommentsLayout.setVisibility(View.GONE);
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
                    }

                    // primary_productive_call card, using the second copy of the productive call
                    // layout and its own widgets.
                    case 5: {
                        primaryproductiveCallLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(primaryProductiveCallCard);

                        // The prefill key is primary_productive_call, the same type the query in
                        // onCreateView groups on.
                        if (managerGoalLineSum.containsKey("primary_productive_call")) {
                            ppcEditText.setText(managerGoalLineSum.get("primary_productive_call").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("primary_productive_call")) {

                                    if (goalLine.hasField("target")) {
                                        ppcEditText.setText(goalLine.getString("target"));
                                    } else {
                                        ppcEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    float achievementPercentage = achievement / target * 100;

                                    ppcAchievement.setText(achievement + "");
                                    ppcTarget.setText(goalLine.getString("target"));

                                    ppcProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        ppcProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        ppcIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        ppcCommentsLayout.setVisibility(View.VISIBLE);

                                        ppcCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            ppcCommentsLayout.addView(l);
                                        }
                                    } else {
                                        ppcCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        ppcEditText.setEnabled(true);
                                    } else {
                                        ppcEditText.setEnabled(false);
                                    }
                                    break;
                                }

                            }

                        }

                        break;
                    }

                    // Product card for fss_product_value lines. Instead of one input it lists
                    // every stored line through a GoalCategoryListAdapter and shows a total.
                    case 6: {

                        goalLinesLayout.addView(productCard);

                        productLabel.setText(goalTemplateLine.getString("name"));

                        int dailyGoalTotalTarget = 0;
                        int dailyGoalTotalAchievement = 0;

                        boolean todayGoalsAvailable = false;

                        // When the goal has any lines, the list is cleared and refilled with the
                        // stored product lines, adding up their integer target and achievement.
                        // Without lines, the list keeps the picks made in the popup.
                        if (todayGoalLines.size() > 0) {
                            productListselectedItems.clear();

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("fss_product_value")) {
                                    productListselectedItems.add(goalLine);
                                    dailyGoalTotalTarget += goalLine.getInt("target");
                                    dailyGoalTotalAchievement += goalLine.getInt("achievement");
                                }
                            }

                            // Set whenever the goal has lines of any type, not only product lines.
                            todayGoalsAvailable = true;
                        }

                        // A local that hides the field. An empty row and an empty status are
                        // passed when no goal header with a status is loaded.
                        OEDataRow selectedGoalMaster = new OEDataRow();
                        String managerStatus = "";

                        if (this.selectedGoalMaster != null && this.selectedGoalMaster.hasField("status")) {
                            selectedGoalMaster = this.selectedGoalMaster;
                            managerStatus = selectedGoalMaster.getString("status");
                        }


                        // The adapter receives the shared list itself, so later picks added to
                        // productListselectedItems reach it through setData.
                        goalProductListAdapter = new GoalCategoryListAdapter(mContext, productListselectedItems, productProgressVisible, editMode, todayGoalsAvailable, managerStatus, selectedGoalMaster);
                        productListView.setAdapter(goalProductListAdapter);

                        // Resized after the adapter is set, so every product row shows without
                        // scrolling.
                        setListViewHeightBasedOnItems(productListView);

                        // The total reads achievement/target; for example lines with targets 10
                        // and 5 and achievements 4 and 0 show 4/15.
                        productTotalTarget.setText(dailyGoalTotalAchievement + "/" + dailyGoalTotalTarget);
                        break;
                    }

                    // fss card: the same fill as key_outlet, with the currency symbol set in
                    // onCreateView.
                    case 7: {
                        fssLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(fssCard);

                        // The team total for fss goes in first, and the user's own fss line
                        // replaces it when there is one.
                        if (managerGoalLineSum.containsKey("fss")) {
                            fssEditText.setText(managerGoalLineSum.get("fss").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("fss")) {
                                    if (goalLine.hasField("target")) {
                                        fssEditText.setText(goalLine.getString("target"));
                                    } else {
                                        fssEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    float achievementPercentage = achievement / target * 100;

                                    fssAchievement.setText(achievement + "");
                                    fssTarget.setText(goalLine.getString("target"));

                                    fssProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        fssProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        fssIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        fssCommentsLayout.setVisibility(View.VISIBLE);

                                        fssCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            fssCommentsLayout.addView(l);
                                        }
                                    } else {
                                        fssCommentsLayout.setVisibility(View.GONE);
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
                    }

                    // primary_order_qty card, on the second copy of the fss layout.
                    case 8: {
                        primaryQtyLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(primaryQtyCard);

                        // The team total for primary_order_qty goes in first.
                        if (managerGoalLineSum.containsKey("primary_order_qty")) {
                            primaryQtyEditText.setText(managerGoalLineSum.get("primary_order_qty").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {

                                if (goalLine.getString("type").equalsIgnoreCase("primary_order_qty")) {
                                    if (goalLine.hasField("target")) {
                                        primaryQtyEditText.setText(goalLine.getString("target"));
                                    } else {
                                        primaryQtyEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    float achievementPercentage = achievement / target * 100;

                                    primaryQtyAchievement.setText(achievement + "");
                                    primaryQtyTarget.setText(goalLine.getString("target"));

                                    primaryQtyProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        primaryQtyProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        primaryQtyIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        primaryQtyCommentsLayout.setVisibility(View.VISIBLE);

                                        primaryQtyCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            primaryQtyCommentsLayout.addView(l);
                                        }
                                    } else {
                                        primaryQtyCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        primaryQtyEditText.setEnabled(true);
                                    } else {
                                        primaryQtyEditText.setEnabled(false);
                                    }
                                    break;
                                }

                            }

                        }
                        break;
                    }

                    // mss card. Unlike the others, target and achievement are read as floats
                    // without rounding and also written to the progress texts; a missing target
                    // stays 0.
                    case 9: {
                        mssLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(mssCard);

                        if (managerGoalLineSum.containsKey("mss")) {
                            mssEditText.setText(managerGoalLineSum.get("mss").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("mss")) {
                                    float target = 0, achievement = 0;

                                    if (goalLine.hasField("target")) {
                                        mssEditText.setText(goalLine.getString("target"));
                                        mssTarget.setText(goalLine.getString("target"));
                                        target = goalLine.getFloat("target");
                                    } else {
                                        mssEditText.setText("0");
                                    }


                                    if (goalLine.hasField("achievement")) {
                                        mssAchievement.setText(goalLine.getString("achievement"));
                                        achievement = goalLine.getFloat("achievement");
                                    } else {
                                        mssAchievement.setText("0");
                                    }

                                    // For example, achievement 2.5 against target 4 gives 62.5
                                    // percent, which is above 50, so the bar turns green.
                                    float achievementPercentage = achievement / target * 100;

                                    mssProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        mssProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        mssIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        mssCommentsLayout.setVisibility(View.VISIBLE);

                                        mssCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            mssCommentsLayout.addView(l);
                                        }
                                    } else {
                                        mssCommentsLayout.setVisibility(View.GONE);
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
                    }

                    // Category card: lists the stored category lines. If the goal has lines but
                    // none of this type, the card is removed again; a goal with no lines keeps it
                    // so categories can be picked.
                    case 10: {
                        categoryLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(categoryCard);

                        int dailyGoalTotalTarget = 0;
                        int dailyGoalTotalAchievement = 0;

                        boolean todayGoalsAvailable = false;

                        if (todayGoalLines.size() > 0) {
                            categoryListselectedItems.clear();

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("category")) {
                                    categoryListselectedItems.add(goalLine);
                                    dailyGoalTotalTarget += goalLine.getInt("target");
                                    dailyGoalTotalAchievement += goalLine.getInt("achievement");
                                }
                            }

                            if (categoryListselectedItems.size() <= 0) {
                                // Removing the card right after adding it means a submitted goal
                                // with no category lines shows no category card.
                                goalLinesLayout.removeView(categoryCard);
                            }

                            todayGoalsAvailable = true;
                        }

                        OEDataRow selectedGoalMaster = new OEDataRow();
                        String managerStatus = "";

                        if (this.selectedGoalMaster != null && this.selectedGoalMaster.hasField("status")) {
                            selectedGoalMaster = this.selectedGoalMaster;
                            managerStatus = selectedGoalMaster.getString("status");
                        }


                        // The adapter gets the progress flag, editMode, whether any lines exist,
                        // the status and the header row.
                        goalCategoryListAdapter = new GoalCategoryListAdapter(mContext, categoryListselectedItems, categoryProgressVisible, editMode, todayGoalsAvailable, managerStatus, selectedGoalMaster);
                        categoryListView.setAdapter(goalCategoryListAdapter);

                        setListViewHeightBasedOnItems(categoryListView);

                        // Here the total reads target/achievement; for example targets 10 and 5
                        // with achievements 4 and 0 show 15/4.
                        categoryTotalTarget.setText(dailyGoalTotalTarget + "/" + dailyGoalTotalAchievement);
                        break;
                    }

                    // Secondary category quantity card: handled like the category card, but for
                    // secondary_category_qty lines.
                    case 11: {
                        secondaryCategoryLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(secondaryCategoryQtyCard);

                        int dailyGoalTotalTarget = 0;
                        int dailyGoalTotalAchievement = 0;

                        boolean todayGoalsAvailable = false;

                        if (todayGoalLines.size() > 0) {
                            secondaryCategoryListselectedItems.clear();

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("secondary_category_qty")) {
                                    secondaryCategoryListselectedItems.add(goalLine);
                                    dailyGoalTotalTarget += goalLine.getInt("target");
                                    dailyGoalTotalAchievement += goalLine.getInt("achievement");
                                }
                            }

                            if (secondaryCategoryListselectedItems.size() <= 0) {
                                goalLinesLayout.removeView(secondaryCategoryQtyCard);
                            }

                            todayGoalsAvailable = true;
                        }

                        OEDataRow selectedGoalMaster = new OEDataRow();
                        String managerStatus = "";

                        if (this.selectedGoalMaster != null && this.selectedGoalMaster.hasField("status")) {
                            selectedGoalMaster = this.selectedGoalMaster;
                            managerStatus = selectedGoalMaster.getString("status");
                        }


                        goalSecondaryCategoryQtyListAdapter = new GoalCategoryListAdapter(mContext, secondaryCategoryListselectedItems, secondaryCategoryProgressVisible, editMode, todayGoalsAvailable, managerStatus, selectedGoalMaster);
                        secondaryCategoryListView.setAdapter(goalSecondaryCategoryQtyListAdapter);

                        setListViewHeightBasedOnItems(secondaryCategoryListView);

                        // Shows target/achievement, like the category card.
                        secondaryCategoryTotalTarget.setText(dailyGoalTotalTarget + "/" + dailyGoalTotalAchievement);
                        break;
                    }

                    // Primary category quantity card: the same handling, for primary_category_qty
                    // lines.
                    case 12: {
                        primaryCategoryLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(primaryCategoryQtyCard);

                        int dailyGoalTotalTarget = 0;
                        int dailyGoalTotalAchievement = 0;

                        boolean todayGoalsAvailable = false;

                        if (todayGoalLines.size() > 0) {
                            primaryCategoryListselectedItems.clear();

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("primary_category_qty")) {
                                    primaryCategoryListselectedItems.add(goalLine);
                                    dailyGoalTotalTarget += goalLine.getInt("target");
                                    dailyGoalTotalAchievement += goalLine.getInt("achievement");
                                }
                            }

                            if (primaryCategoryListselectedItems.size() <= 0) {
                                goalLinesLayout.removeView(primaryCategoryQtyCard);
                            }

                            todayGoalsAvailable = true;
                        }

                        OEDataRow selectedGoalMaster = new OEDataRow();
                        String managerStatus = "";

                        if (this.selectedGoalMaster != null && this.selectedGoalMaster.hasField("status")) {
                            selectedGoalMaster = this.selectedGoalMaster;
                            managerStatus = selectedGoalMaster.getString("status");
                        }


                        goalPrimaryCategoryQtyListAdapter = new GoalCategoryListAdapter(mContext, primaryCategoryListselectedItems, primaryCategoryProgressVisible, editMode, todayGoalsAvailable, managerStatus, selectedGoalMaster);
                        primaryCategoryListView.setAdapter(goalPrimaryCategoryQtyListAdapter);

                        setListViewHeightBasedOnItems(primaryCategoryListView);

                        // Shows target/achievement, like the other category cards.
                        primaryCategoryTotalTarget.setText(dailyGoalTotalTarget + "/" + dailyGoalTotalAchievement);
                        break;
                    }

                    // Issue card: no target, only the yes/no choice from is_checked and the
                    // comment history. The radio buttons and the comment box follow editMode.
                    case 13: {
                        issueLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(issueInBeatCard);

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("issue")) {
                                    // When is_checked is absent, neither button is set by this
                                    // code.
                                    if (goalLine.hasField("is_checked")) {
                                        boolean isChecked = goalLine.getBoolean("is_checked");

                                        if (isChecked) {
                                            issueYes.setChecked(true);
                                        } else {
                                            issueNo.setChecked(true);
                                        }
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        issueCommentsLayout.setVisibility(View.VISIBLE);

                                        issueCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            issueCommentsLayout.addView(l);
                                        }
                                    } else {
                                        issueCommentsLayout.setVisibility(View.GONE);
                                    }

                                    // Making the radio buttons unclickable outside edit mode keeps
                                    // the stored choice shown but fixed.
                                    if (editMode) {
                                        issueEditText.setEnabled(true);
                                        issueYes.setClickable(true);
                                        issueNo.setClickable(true);
                                    } else {
                                        issueEditText.setEnabled(false);
                                        issueYes.setClickable(false);
                                        issueNo.setClickable(false);
                                    }

                                    break;
                                }

                            }

                        }
                        break;
                    }

                    // outlet_target card: team total prefill, the user's own target, comments and
                    // a progress bar, as for key_outlet.
                    case 14: {
                        outletTargetLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(targetOutletsPlacementCard);

                        if (managerGoalLineSum.containsKey("outlet_target")) {
                            topEditText.setText(managerGoalLineSum.get("outlet_target").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("outlet_target")) {

                                    if (goalLine.hasField("target")) {
                                        topEditText.setText(goalLine.getString("target"));
                                    } else {
                                        topEditText.setText("0");
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        toCommentsLayout.setVisibility(View.VISIBLE);

                                        toCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            toCommentsLayout.addView(l);
                                        }
                                    } else {
                                        toCommentsLayout.setVisibility(View.GONE);
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    // For example, 3 placed outlets against a target of 4 give 75
                                    // percent and a green bar.
                                    float target = goalLine.getFloat("target");
                                    float achievementPercentage = achievement / target * 100;

                                    topAchievement.setText(achievement + "");
                                    topTarget.setText(goalLine.getString("target"));

                                    topProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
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


                    // The today_plan card holds only comments. Its new-comment box is shown and
                    // enabled in edit mode and hidden otherwise, though loadData may enable it
                    // again for some statuses.
                    case 15: {
                        todayPlanLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(othersCard);

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("today_plan")) {
                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        othersCommentsLayout.setVisibility(View.VISIBLE);

                                        othersCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            othersCommentsLayout.addView(l);
                                        }
                                    } else {
                                        othersCommentsLayout.setVisibility(View.GONE);
                                    }


                                    // Visibility here also depends on a stored today_plan line
                                    // existing; without one the box keeps its earlier state.
                                    if (editMode) {
                                        actionComments.setVisibility(View.VISIBLE);
                                        actionComments.setEnabled(true);
                                    } else {
                                        actionComments.setVisibility(View.GONE);
                                        actionComments.setEnabled(false);
                                    }
                                    break;
                                }

                            }

                        }
                        break;
                    }

                }

            }

        } catch (
                Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something went wrong. Kindly check with support team.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Writes the today_plan line, which carries no numbers: target and achievement are 0 and only
     * the actionComments text matters. On the create path the comment becomes a one-item note; on
     * the update path it is appended to the stored line's note.
     */
    private void makeOthersEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            // The line name is the current user's name followed by value.
            goal.put("name", OEUser.current(mContext).getName() + " " + "value");

            goal.put("target", "0");
            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "today_plan");

            // Parsed as (!updateClicked) != false, which is true exactly when updateClicked is
            // false, that is, on the create path.
            if(!updateClicked!=false){

                // An empty box adds no note key at all.
                if (actionComments.getText().toString() != null && !actionComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",actionComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                // The create path writes a new line every time it runs, so each Submit adds one
                // today_plan line per template entry.
                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // Update path: finds this goal's today_plan line. When none exists nothing is
                // written, and only a log line records it.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'today_plan'");
                if(getLine.size() > 0){

                    if (actionComments.getText().toString() != null && !actionComments.getText().toString().equalsIgnoreCase("") ){

                        // Append the new comment to any notes already stored on the line
                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            // For example, a stored note [{"username":"sm1","comment":"a"}] plus a
                            // new text b from user sm2 gives
                            // [{"username":"sm1","comment":"a"},{"username":"sm2","comment":"b"}].
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",actionComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",actionComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    // Only the first matching line is updated, by its id.
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update others", "update others failed");
                }
            }
            // The box is emptied after either path, so the next save does not store the same
            // comment again.
            actionComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            // Every failure, JSON errors included, ends here with a toast.
            Toast.makeText(mContext,"Failed to create Gap "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the gap line. It is the only single-value writer that sends a typed achievement,
     * taken from gapAchievementEditText; an empty box gives 0 for target or achievement.
     */
    private void makeGapEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "Gap value");

            // For example, an empty target box with 12 typed as achievement sends target 0 and
            // achievement 12.
            if(!gapEditText.getText().toString().equals("")){
                goal.put("target", gapEditText.getText().toString());
            }else{
                goal.put("target", "0");
            }
            if(!gapAchievementEditText.getText().toString().equals( "" )){
                goal.put("achievement", gapAchievementEditText.getText().toString());
            }else{
                goal.put("achievement", "0");
            }
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "gap");

            // Create path when updateClicked is false: the typed comment, if any, becomes the
            // first entry of the note.
            if(!updateClicked!=false){
                if(gapComments.getText().toString() != null && !gapComments.getText().toString().equalsIgnoreCase("") ){
                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",gapComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // Update path: the first gap line of this goal receives the new values and, when a
                // comment was typed, the note with that comment appended.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'gap'"
                );
                if(getLine.size() > 0){
                    if(gapComments.getText().toString() != null && !gapComments.getText().toString().equalsIgnoreCase("") ){

                        // A stored note is parsed and extended; a missing or empty note starts a
                        // new one-item array.
                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",gapComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",gapComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    // The update sends every value built above, including target and achievement
                    // from the boxes.
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    // With no stored gap line, nothing is written on the update path.
                    Log.d("update gap", "update failed");
                }
            }
            // Emptied so the same comment is not appended on the next save.
            gapComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create Gap "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the key_outlet line from koEditText, using 0 for an empty box. Achievement is sent as
     * 0 on both paths, and comments are handled as in makeGapEntry.
     */
    private void makeKeyOutletEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "Key Outlet value");

            if(koEditText.getText().toString() != null){
                if(!koEditText.getText().toString().equals("")){
                    goal.put("target",koEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "key_outlet");

            // Same create-or-update switch as the other writers, driven by updateClicked.
            if(!updateClicked!=false){
                if(koComments.getText().toString() != null && !koComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",koComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // The lookup matches on goal id and the key_outlet type, so the first such line is
                // the one updated.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'key_outlet'");
                if(getLine.size() > 0){

                    // A stored note is parsed and the new entry appended; with no stored note a
                    // new one-item array is written.
                    if(koComments.getText().toString() != null && !koComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",koComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",koComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update gap", "update failed");
                }
            }
            // Emptied so the comment is not appended again on the next save.
            koComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create keyoutlet "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the key_outlet_sales line from koSalesEditText, with the same target defaulting,
     * create-or-update switch and note appending as makeKeyOutletEntry.
     */
    private void makeKeyOutletSalesEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "Key Outlet value");

            if(koSalesEditText.getText().toString() != null){
                if(!koSalesEditText.getText().toString().equals("")){
                    goal.put("target",koSalesEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "key_outlet_sales");
            // A true updateClicked sends this line down the lookup-and-update path.
            if(!updateClicked!=false){
                if(kosComments.getText().toString() != null && !kosComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",kosComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }
                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // The lookup is by goal and type, so only the first line of that type is updated.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'key_outlet_sales'");
                if(getLine.size() > 0){
                    if(kosComments.getText().toString() != null && !kosComments.getText().toString().equalsIgnoreCase("") ){
                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",kosComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",kosComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update gap", "update failed");
                }
            }
            // The key_outlet_sales comment box is emptied after the save.
            kosComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create keyoutlet sales "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the volume_sales line from voSalesEditText with the same pattern: 0 for an empty box,
     * achievement 0, and the comment as a new or appended note entry.
     */
    private void makeVolumeSalesEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "Volume Sales Value");

            if(voSalesEditText.getText().toString() != null){
                if(!voSalesEditText.getText().toString().equals("")){
                    goal.put("target",voSalesEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "volume_sales");
            if(!updateClicked!=false){
                if(vosComments.getText().toString() != null && !vosComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",vosComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }
                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // The update path finds the stored volume_sales line of this goal.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'volume_sales'"
                );
                if(getLine.size() > 0){
                    if(vosComments.getText().toString() != null && !vosComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",vosComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",vosComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update gap", "update failed");
                }
            }
            // Emptied after saving, whichever path ran.
            vosComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create volume sales "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the productive_call line from pcEditText in the first productive call card, with the
     * shared target, note and create-or-update rules.
     */
    private void makeProductiveCallEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "productive call value");

            if(pcEditText.getText().toString() != null){
                if(!pcEditText.getText().toString().equals("")){
                    goal.put("target",pcEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "productive_call");
            if(!updateClicked!=false){
                if(pcComments.getText().toString() != null && !pcComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",pcComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // The lookup matches the productive_call type only, so the primary productive call
                // line is untouched here.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'productive_call'");
                if(getLine.size() > 0){
                    if(pcComments.getText().toString() != null && !pcComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",pcComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",pcComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update gap", "update failed");
                }
            }
            // Emptied after saving.
            pcComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create pc "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the primary_productive_call line from ppcEditText, the input in the second productive
     * call card.
     */
    private void makePrimaryProductiveCallEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "primary productive call");

            if(ppcEditText.getText().toString() != null){
                if(!ppcEditText.getText().toString().equals("")){
                    goal.put("target",ppcEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "primary_productive_call");
            if(!updateClicked!=false){
                if(ppcComments.getText().toString() != null && !ppcComments.getText().toString().equalsIgnoreCase("") ){

                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",ppcComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // The lookup matches on type primary_productive_call for this goal.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'primary_productive_call'");
                if(getLine.size() > 0){
                    if(ppcComments.getText().toString() != null && !ppcComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",ppcComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",ppcComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update primary pc", "update failed");
                }
            }
            // The second card's comment box is emptied after saving.
            ppcComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create ppc "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the fss line from fssEditText, 0 when empty, with the same create-or-update switch
     * and note handling.
     */
    private void makefssEntry() {
        try{
            OEValues goal = new OEValues();
            goal.put("goal_id", goalID);
            goal.put("name", OEUser.current(mContext).getName() + " " + "fss value");

            if(fssEditText.getText().toString() != null){

                if(!fssEditText.getText().toString().equals("")){
                    goal.put("target",fssEditText.getText().toString());
                }else{
                    goal.put("target", "0");
                }
            }else{
                goal.put("target", "0");
            }

            goal.put("achievement", "0");
            goal.put("is_checked", false);
            goal.put("completed", false);
            goal.put("type", "fss");
            if(!updateClicked!=false){
                if(fssComments.getText().toString() != null && !fssComments.getText().toString().equalsIgnoreCase("") ){
                    JSONArray array = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username",OEUser.current(mContext).getUsername());
                    jsonObject.put("comment",fssComments.getText().toString());
                    array.put(jsonObject);
                    goal.put("note",array.toString());
                }

                DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                dailyGoalLineDB.create(goal);
            }else{
                // The update path finds this goal's fss line by type.
                List<OEDataRow> getLine = new DailyGoalLineDB(mContext).selectRaw("goal_id = "+goalID+
                        " and type = 'fss'");
                if(getLine.size() > 0){
                    if(fssComments.getText().toString() != null && !fssComments.getText().toString().equalsIgnoreCase("") ){

                        if(getLine.get(0).hasField("note") && !getLine.get(0).getString("note").equalsIgnoreCase("") ){
                            JSONArray array = new JSONArray(getLine.get(0).getString("note"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",fssComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }else{
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username",OEUser.current(mContext).getUsername());
                            jsonObject.put("comment",fssComments.getText().toString());
                            array.put(jsonObject);
                            goal.put("note",array.toString());
                        }
                    }
                    int updateId = getLine.get(0).getInt("id");
                    new DailyGoalLineDB(mContext).update(goal,updateId);
                }else{
                    Log.d("update fss", "update failed");
                }
            }
            // Emptied after saving.
            fssComments.setText("");
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,"Failed to create fss "+"value.",Toast.LENGTH_SHORT).show();
        }
    }

	// Function to add primary quantity data.
	private void makePrimaryQtyEntry() {
		// Reads its values from the primary quantity copy of the fss card; an empty box gives
		// target 0.
		try {
			OEValues addGoalLines = new OEValues();
			addGoalLines.put("goal_id", goalID);
			addGoalLines.put("name", OEUser.current(mContext).getName() + " " + "Primary Qty");
			if (primaryQtyEditText.getText().toString() == null || primaryQtyEditText.getText().toString().equals("")) {
				addGoalLines.put("target", "0");
			} else {
				addGoalLines.put("target", primaryQtyEditText.getText().toString());
			}
			addGoalLines.put("achievement", "0");
			addGoalLines.put("is_checked", false);
			addGoalLines.put("completed", false);
			addGoalLines.put("type", "primary_order_qty");

			// Create path: a non-empty comment starts the note.
			if (updateClicked == false) {
				if (!(primaryQtyComments.getText().toString() == null) && !(primaryQtyComments.getText().toString().equalsIgnoreCase(""))) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("username", OEUser.current(mContext).getUsername());
					jsonObject.put("comment", primaryQtyComments.getText().toString());
					jsonArray.put(jsonObject);
					addGoalLines.put("note", jsonArray.toString());
				}
				new DailyGoalLineDB(mContext).create(addGoalLines);
			} else {
				// Update path: the note is rebuilt from the stored one plus the new entry. With no
				// stored line, only a log entry is made.
				List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'primary_order_qty'");
				if (goalLineTypeList.size() > 0) {
					if (!(primaryQtyComments.getText().toString() == null) && !(primaryQtyComments.getText().toString().equalsIgnoreCase(""))) {
						//----------create json comments array---------------
						if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", primaryQtyComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						} else {
							JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", primaryQtyComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					int goalLineID = goalLineTypeList.get(0).getInt("id");
					// The first matching primary_order_qty line is updated by its id.
					new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
				} else {
					Log.d("update primary_qty", "update failed");
				}
			}
			// The comment box is emptied after saving.
			primaryQtyComments.setText("");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create primary_order_qty value.", Toast.LENGTH_SHORT).show();
		}
	}

	// Function to add MSS data.
	private void makeMssEntry() {
		// Writes the mss line from mssEditText, 0 when empty, following the same two paths.
		try {
			OEValues addGoalLines = new OEValues();
			addGoalLines.put("goal_id", goalID);
			addGoalLines.put("name", OEUser.current(mContext).getName() + " " + "mss value");
			if (mssEditText.getText().toString() == null || mssEditText.getText().toString().equals("")) {
				addGoalLines.put("target", "0");
			} else {
				addGoalLines.put("target", mssEditText.getText().toString());
			}
			addGoalLines.put("achievement", "0");
			addGoalLines.put("is_checked", false);
			addGoalLines.put("completed", false);
			addGoalLines.put("type", "mss");

			if (updateClicked == false) {
				if (!(mssComments.getText().toString() == null) && !(mssComments.getText().toString().equalsIgnoreCase(""))) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("username", OEUser.current(mContext).getUsername());
					jsonObject.put("comment", mssComments.getText().toString());
					jsonArray.put(jsonObject);
					addGoalLines.put("note", jsonArray.toString());
				}
				new DailyGoalLineDB(mContext).create(addGoalLines);
			} else {
				// The update path finds this goal's mss line by type.
				List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'mss'");
				if (goalLineTypeList.size() > 0) {
					if (!(mssComments.getText().toString() == null) && !(mssComments.getText().toString().equalsIgnoreCase(""))) {
						//----------create json comments array---------------
						if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", mssComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						} else {
							JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", mssComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					int goalLineID = goalLineTypeList.get(0).getInt("id");
					new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
				} else {
					Log.d("update mss", "update failed");
				}
			}
			// Emptied after saving.
			mssComments.setText("");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create mss value.", Toast.LENGTH_SHORT).show();
		}
	}

	// Function to add Outlet target data.
	private void makeTargetOutletEntry() {
		// Writes the outlet_target line from topEditText, 0 when empty.
		try {
			OEValues addGoalLines = new OEValues();
			addGoalLines.put("goal_id", goalID);
			addGoalLines.put("name", OEUser.current(mContext).getName() + " " + "outlet Targtet value");
			if (topEditText.getText().toString() == null || topEditText.getText().toString().equals("")) {
				addGoalLines.put("target", "0");
			} else {
				addGoalLines.put("target", topEditText.getText().toString());
			}
			addGoalLines.put("achievement", "0");
			addGoalLines.put("is_checked", false);
			addGoalLines.put("completed", false);
			addGoalLines.put("type", "outlet_target");

			if (updateClicked == false) {
				if (!(toComments.getText().toString() == null) && !(toComments.getText().toString().equalsIgnoreCase(""))) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("username", OEUser.current(mContext).getUsername());
					jsonObject.put("comment", toComments.getText().toString());
					jsonArray.put(jsonObject);
					addGoalLines.put("note", jsonArray.toString());
				}
				new DailyGoalLineDB(mContext).create(addGoalLines);
			} else {
				// The update path finds this goal's outlet_target line.
				List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'outlet_target'");
				if (goalLineTypeList.size() > 0) {
					if (!(toComments.getText().toString() == null) && !(toComments.getText().toString().equalsIgnoreCase(""))) {
						//----------create json comments array---------------
						if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", toComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						} else {
							JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", toComments.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					int goalLineID = goalLineTypeList.get(0).getInt("id");
					new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
				} else {
					Log.d("update outlet_target", "update failed");
				}
			}
			// Emptied after saving.
			toComments.setText("");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create mss value.", Toast.LENGTH_SHORT).show();
		}
	}

	// Function to add Issue data.
	private void makeIssueEntry() {
		// Writes the issue line: target and achievement are 0, is_checked comes from the radio
		// group, and the note comes from issueEditText.
		try {
			OEValues addGoalLines = new OEValues();
			addGoalLines.put("goal_id", goalID);
			addGoalLines.put("name", OEUser.current(mContext).getName() + " " + "outlet Targtet value");
			addGoalLines.put("target", "0");
			addGoalLines.put("achievement", "0");
			// getCheckedRadioButtonId returns -1 when nothing is chosen, and that case, like No,
			// stores false.
			int radioIssueId = issueGroup.getCheckedRadioButtonId();
			if (radioIssueId == R.id.issueYes) {
				addGoalLines.put("is_checked", true);
			} else if (radioIssueId == R.id.issueNo) {
				addGoalLines.put("is_checked", false);
			} else {
				addGoalLines.put("is_checked", false);
			}
			addGoalLines.put("completed", false);
			addGoalLines.put("type", "issue");

			if (updateClicked == false) {
				if (!(issueEditText.getText().toString() == null) && !(issueEditText.getText().toString().equalsIgnoreCase(""))) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("username", OEUser.current(mContext).getUsername());
					jsonObject.put("comment", issueEditText.getText().toString());
					jsonArray.put(jsonObject);
					addGoalLines.put("note", jsonArray.toString());
				}
				new DailyGoalLineDB(mContext).create(addGoalLines);
			} else {
				// The update path finds this goal's issue line by type and replaces is_checked
				// along with the appended note.
				List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'issue'");
				if (goalLineTypeList.size() > 0) {
					if (!(issueEditText.getText().toString() == null) && !(issueEditText.getText().toString().equalsIgnoreCase(""))) {
						//----------create json comments array---------------
						if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", issueEditText.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						} else {
							JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", issueEditText.getText().toString());
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					int goalLineID = goalLineTypeList.get(0).getInt("id");
					new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
				} else {
					Log.d("update outlet_target", "update failed");
				}
			}
			// The issue text box is emptied after saving.
			issueEditText.setText("");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create mss value.", Toast.LENGTH_SHORT).show();
		}
	}

	// Method for update data.
	private void createGoalLines() {
		// Saves every line through updateLinesData, then marks the header pending with the current
		// user and local day as the last update, syncs and reloads. Submit reaches it with
		// updateClicked false, so lines are created; the Update save sets it true first, so stored
		// lines are updated.
		updateLinesData();
		OEValues addGoal = new OEValues();
		addGoal.put("last_updated_by", OEUser.current(mContext).getUserId());
		addGoal.put("last_updated_time", OEDate.getLocalDay());
		addGoal.put("status", "pending");
		try {
			// The header is written after the lines, and only then is the sync started.
			new DailyGoalDB(mContext).update(addGoal, goalID);
			PerformAsyncTask(mContext, "Syncing Goals...", new Callable<String>() {
				@Override
				public String call() throws Exception {
					DailyGoalService.performSyncData(mContext);
					closeMenuFragment();
					return null;
				}
			}, new Callable<String>() {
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
	 * Writes one category line per row in the category adapter. A row with categ_id is a stored
	 * line; a row without it is a freshly picked category whose own id is the category id. The
	 * create path creates every row; the update path updates stored rows by goal, type and
	 * categ_id and creates the fresh picks.
	 */
	private void makeCategoryEntry() {
		try {
			for (OEDataRow row : goalCategoryListAdapter.getGoalCategory()) {
				// id_valus is 0 for a stored line and 1 for a fresh pick, and it selects the
				// update-path branch below.
				int id_valus = 0;
				OEValues addGoalLines = new OEValues();
				addGoalLines.put("goal_id", goalID);
				// The line name is the category name, which is also what the team-lead query in
				// the picker matches on.
				addGoalLines.put("name", row.getString("name"));
				if (row.hasField("target")) {
					addGoalLines.put("target", row.getString("target"));
				} else {
					addGoalLines.put("target", "0");
				}
				if (row.hasField("categ_id")) {
					id_valus = 0;
					addGoalLines.put("categ_id", row.getM2ORecord("categ_id").getValue());
				} else {
					id_valus = 1;
					addGoalLines.put("categ_id", row.getInt("id"));
				}
				addGoalLines.put("achievement", "0");
				addGoalLines.put("is_checked", false);
				addGoalLines.put("completed", false);
				addGoalLines.put("type", "category");
				if (!updateClicked) {
					// On the create path the note text is read from the row's recent_note field.
					if (row.hasField("recent_note")) {
						if (row.getString("recent_note") != null && !row.getString("recent_note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", row.getString("recent_note"));
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					new DailyGoalLineDB(mContext).create(addGoalLines);
				} else {
					if (id_valus == 0) {
						// Finds the stored line for this category; a recent_note, when present, is
						// appended to its note.
						List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'category' and categ_id = " + row.getM2ORecord("categ_id").getValue());
						if (row.hasField("recent_note")) {
							if (!(row.getString("recent_note") == null) && !(row.getString("recent_note").equalsIgnoreCase(""))) {
								//----------create json comments array---------------
								if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
									JSONArray jsonArray = new JSONArray();
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("username", OEUser.current(mContext).getUsername());
									jsonObject.put("comment", row.getString("recent_note"));
									jsonArray.put(jsonObject);
									addGoalLines.put("note", jsonArray.toString());
								} else {
									JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("username", OEUser.current(mContext).getUsername());
									jsonObject.put("comment", row.getString("recent_note"));
									jsonArray.put(jsonObject);
									addGoalLines.put("note", jsonArray.toString());
								}
							}
						}
						// The stored line is updated only when the lookup found one.
						if (goalLineTypeList.size() > 0) {
							int goalLineID = goalLineTypeList.get(0).getInt("id");
							new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
						}
					} else {
						// A fresh pick on the update path is created, with its note taken from the
						// row's note field rather than recent_note.
						if (row.hasField("note") && row.getString("note") != null && !row.getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", row.getString("note"));
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
						new DailyGoalLineDB(mContext).create(addGoalLines);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create Category value.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes secondary_category_qty lines from its adapter with the same stored-versus-picked
	 * split as makeCategoryEntry.
	 */
	private void makeSecondaryCategoryQtyEntry() {
		try {
			for (OEDataRow row : goalSecondaryCategoryQtyListAdapter.getGoalCategory()) {
				// 0 marks a stored line and 1 a fresh pick, as in makeCategoryEntry.
				int id_valus = 0;
				OEValues addGoalLines = new OEValues();
				addGoalLines.put("goal_id", goalID);
				addGoalLines.put("name", row.getString("name"));
				if (row.hasField("target")) {
					addGoalLines.put("target", row.getString("target"));
				} else {
					addGoalLines.put("target", "0");
				}
				if (row.hasField("categ_id")) {
					id_valus = 0;
					addGoalLines.put("categ_id", row.getM2ORecord("categ_id").getValue());
				} else {
					id_valus = 1;
					addGoalLines.put("categ_id", row.getInt("id"));
				}
				addGoalLines.put("achievement", "0");
				addGoalLines.put("is_checked", false);
				addGoalLines.put("completed", false);
				addGoalLines.put("type", "secondary_category_qty");
				if (!updateClicked) {
					if (row.hasField("recent_note")) {
						if (row.getString("recent_note") != null && !row.getString("recent_note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", row.getString("recent_note"));
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
					}
					new DailyGoalLineDB(mContext).create(addGoalLines);
				} else {
					if (id_valus == 0) {
						// Stored rows are matched on goal, type secondary_category_qty and
						// categ_id.
						List<OEDataRow> goalLineTypeList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'secondary_category_qty' and categ_id = " + row.getM2ORecord("categ_id").getValue());
						if (row.hasField("recent_note")) {
							if (!(row.getString("recent_note") == null) && !(row.getString("recent_note").equalsIgnoreCase(""))) {
								//----------create json comments array---------------
								if (!goalLineTypeList.get(0).hasField("note") || goalLineTypeList.get(0).getString("note").equalsIgnoreCase("")) {
									JSONArray jsonArray = new JSONArray();
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("username", OEUser.current(mContext).getUsername());
									jsonObject.put("comment", row.getString("recent_note"));
									jsonArray.put(jsonObject);
									addGoalLines.put("note", jsonArray.toString());
								} else {
									JSONArray jsonArray = new JSONArray(goalLineTypeList.get(0).getString("note"));
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("username", OEUser.current(mContext).getUsername());
									jsonObject.put("comment", row.getString("recent_note"));
									jsonArray.put(jsonObject);
									addGoalLines.put("note", jsonArray.toString());
								}
							}
						}
						if (goalLineTypeList.size() > 0) {
							int goalLineID = goalLineTypeList.get(0).getInt("id");
							new DailyGoalLineDB(mContext).update(addGoalLines, goalLineID);
						}
					} else {
						if (row.hasField("note") && row.getString("note") != null && !row.getString("note").equalsIgnoreCase("")) {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("username", OEUser.current(mContext).getUsername());
							jsonObject.put("comment", row.getString("note"));
							jsonArray.put(jsonObject);
							addGoalLines.put("note", jsonArray.toString());
						}
						// Fresh picks are created even on the update path.
						new DailyGoalLineDB(mContext).create(addGoalLines);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Failed to create Category value.", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Writes primary_category_qty lines from its adapter. isCategFromProdCateg does the job of
     * id_valus: true for a fresh pick from the product category table, false for a stored line.
     */
    private void makePrimaryCategoryQtyEntry() {
        try {

            for (OEDataRow userData : goalPrimaryCategoryQtyListAdapter.getGoalCategory()) {

                OEValues goalLineValues = new OEValues();
                goalLineValues.put("goal_id", goalID);
                goalLineValues.put("name", userData.getString("name"));
                if (userData.hasField("target")) {
                    goalLineValues.put("target", userData.getString("target"));
                } else {
                    goalLineValues.put("target", "0");
                }
                // Starts true and becomes false only when the row carries categ_id.
                boolean isCategFromProdCateg = true;
                if (userData.hasField("categ_id")) {
                    isCategFromProdCateg = false;
                    goalLineValues.put("categ_id", userData.getM2ORecord("categ_id").getValue());
                } else {
                    goalLineValues.put("categ_id", userData.getInt("id"));
                }
                goalLineValues.put("achievement", "0");
                goalLineValues.put("is_checked", false);
                goalLineValues.put("completed", false);
                goalLineValues.put("type", "primary_category_qty");
                // The create path builds a note only from a non-empty recent_note.
                if (!updateClicked) {
                    if (userData.hasField("recent_note") && userData.getString("recent_note") != null && !userData.getString("recent_note").equalsIgnoreCase("")) {
                        JSONArray jsonArray = new JSONArray();
                        JSONObject usernoteObj = new JSONObject();
                        usernoteObj.put("username", OEUser.current(mContext).getUsername());
                        usernoteObj.put("comment", userData.getString("recent_note"));
                        jsonArray.put(usernoteObj);
                        goalLineValues.put("note", jsonArray.toString());
                    }
                    DailyGoalLineDB dbHelper1 = new DailyGoalLineDB(mContext);
                    dbHelper1.create(goalLineValues);
                } else {
                    if (!isCategFromProdCateg) {
                        // Stored rows are matched on goal, type primary_category_qty and categ_id.
                        List<OEDataRow> goallines = new DailyGoalLineDB(mContext)
                                .selectRaw("goal_id = "+goalID+" and type = 'primary_category_qty' and categ_id = " + userData.getM2ORecord("categ_id").getValue());

                        if (userData.hasField("recent_note") && userData.getString("recent_note") != null && !userData.getString("recent_note").equalsIgnoreCase("")) {
                            if (goallines.get(0).hasField("note") && !goallines.get(0).getString("note").equalsIgnoreCase("")) {
                                JSONArray jsonArray = new JSONArray(goallines.get(0).getString("note"));
                                JSONObject usernoteObj = new JSONObject();
                                usernoteObj.put("username", OEUser.current(mContext).getUsername());
                                usernoteObj.put("comment", userData.getString("recent_note"));
                                jsonArray.put(usernoteObj);
                                goalLineValues.put("note", jsonArray.toString());
                            } else {
                                JSONArray jsonArray = new JSONArray();
                                JSONObject usernoteObj = new JSONObject();
                                usernoteObj.put("username", OEUser.current(mContext).getUsername());
                                usernoteObj.put("comment", userData.getString("recent_note"));
                                jsonArray.put(usernoteObj);
                                goalLineValues.put("note", jsonArray.toString());
                            }
                        }
                        // The update happens only when the stored line was found.
                        if (goallines.size() > 0) {
                            int primary_categ_qty_id = goallines.get(0).getInt("id");
                            DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                            dailyGoalLineDB.update(goalLineValues, primary_categ_qty_id);
                        }
                    } else {

                        // A fresh pick on the update path gets its note from the row's note field
                        // and is created.
                        if (userData.hasField("note") && userData.getString("note") != null && !userData.getString("note").equalsIgnoreCase("")) {

                            JSONArray jsonArray = new JSONArray();
                            JSONObject usernoteObj = new JSONObject();
                            usernoteObj.put("username", OEUser.current(mContext).getUsername());
                            usernoteObj.put("comment", userData.getString("note"));
                            jsonArray.put(usernoteObj);
                            goalLineValues.put("note", jsonArray.toString());
                        }
                        DailyGoalLineDB dbHelper1 = new DailyGoalLineDB(mContext);
                        dbHelper1.create(goalLineValues);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create Primary Category value.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a centred popup listing every product category. A tap adds that category to
     * categoryListselectedItems unless it is already there; for a team lead the row's target is
     * first set to the members' summed target for the same name and day.
     */
    public void showCategoryPopup() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ppwv = inflater.inflate(R.layout.daily_category_list_popup, null);
            final PopupWindow ppw = new PopupWindow(ppwv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ListView popupListView = (ListView) ppwv.findViewById(R.id.categoryListView);
            final List<OEDataRow> md = new ProductCatagoryDB(mContext).select();
            // Names are copied in list order, so a tapped position indexes both the name array and
            // md.
            String[] categNames = new String[md.size()];
            int y = 0;
            for (OEDataRow md1 : md) {
                categNames[y] = md1.getString("name");
                y++;
            }
            ArrayAdapter<String> customerarr = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, categNames);
            popupListView.setAdapter(customerarr);
            popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // a category counts as selected if a stored line's categ_id or a newly picked row's own id matches
                    boolean catAlreadyExistFlag = false;
                    for (OEDataRow oeDataRow : categoryListselectedItems) {
                        if (oeDataRow.hasField("categ_id")
                                && oeDataRow.getM2ORecord("categ_id").getID() == md.get(position).getInt("id").intValue()) {
                            catAlreadyExistFlag = true;
                            break;
                        } else if (!oeDataRow.hasField("categ_id") && oeDataRow.getInt("id").equals(md.get(position).getInt("id"))) {
                            catAlreadyExistFlag = true;
                            break;
                        }
                    }
                    if (!catAlreadyExistFlag) {
                        try {
                            if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                                List<OEDataRow> alluser = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                                List<Integer> taskuserid = new ArrayList<Integer>();
                                for (OEDataRow user : alluser) {
                                    if (user.hasField("id")) {
                                        taskuserid.add(user.getInt("id"));
                                    }
                                }
                                // For a team lead, the members' lines with this category's name on
                                // selectedDate are summed. Doubling single quotes keeps a name
                                // such as Men's Wear valid as SQL text.
                                Cursor goalcursor = new DailyGoalDB(mContext).RawQuery(" select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg " +
                                        "  left join daily_goal_line dgl on dgl.goal_id = dg.id " +
                                        " where  dg.date = '" + selectedDate + "' and dg.user_id in (" + taskuserid.toString().replace("[", "").replace("]", "") + ") " +
                                        " and dgl.name = '" + md.get(position).getString("name").replace("'", "''") + "' " +
                                        "group by dgl.name");
                                List<OEColumn> OEColumns = new ArrayList<OEColumn>();
                                OEColumns.add(new OEColumn("type", "type", BaseFields.varchar(100)));
                                OEColumns.add(new OEColumn("target", "target", BaseFields.integer()));
                                OEColumns.add(new OEColumn("achievement", "achievement", BaseFields.integer()));

                                if (goalcursor.moveToFirst()) {
                                    do {
                                        OEDataRow rowdata = new OEDataRow();
                                        for (OEColumn column : OEColumns) {
                                            rowdata.put(column.getName(), new DailyGoalDB(mContext).createRowData(
                                                    column, goalcursor));
                                        }
                                        // Written onto the picked row itself, which is then added
                                        // to the selected list, so the adapter shows the team
                                        // total as the starting target.
                                        md.get(position).put("target", rowdata.getInt("target"));
                                    } while (goalcursor.moveToNext());
                                }
                                goalcursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Added even when the team lookup failed; the row then carries no summed
                        // target.
                        categoryListselectedItems.add(md.get(position));

                    }
                    // The adapter is refreshed and the list resized even when the pick was a
                    // duplicate, and then the popup closes.
                    goalCategoryListAdapter.setData(categoryListselectedItems);
                    goalCategoryListAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnItems(categoryListView);
                    ppw.dismiss();
                }
            });
            // Focusable, so the popup takes input focus while open.
            ppw.setFocusable(true);
            AppScope appScope = new AppScope(mContext);
            // While the popup is open, the main frame's foreground is dimmed to alpha 220 of 255;
            // the dismiss listener sets it back to 0.
            appScope.main().mainframe.getForeground().setAlpha(220);
            ppw.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
            ppw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    AppScope appScope = new AppScope(getActivity());
                    appScope.main().mainframe.getForeground().setAlpha(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same picker as showCategoryPopup, but it feeds secondaryCategoryListselectedItems and the
     * secondary adapter.
     */
    public void showSecondaryCategoryQtyPopup() {
        try {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ppwv = inflater.inflate(R.layout.daily_category_list_popup, null);
            final PopupWindow ppw = new PopupWindow(ppwv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A local list view for the popup rows; it hides the categoryListView field inside
            // this method.
            ListView categoryListView = (ListView) ppwv.findViewById(R.id.categoryListView);
            final List<OEDataRow> md = new ProductCatagoryDB(mContext).select();
            String[] categNames = new String[md.size()];
            int y = 0;
            for (OEDataRow md1 : md) {
                categNames[y] = md1.getString("name");
                y++;
            }
            ArrayAdapter<String> customerarr = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, categNames);
            categoryListView.setAdapter(customerarr);
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    boolean catAlreadyExistFlag = false;
                    // A duplicate is a stored line whose categ_id matches the tapped category, or
                    // a fresh pick with the same id.
                    for (OEDataRow oeDataRow : secondaryCategoryListselectedItems) {
                        if (oeDataRow.hasField("categ_id")
                                && oeDataRow.getM2ORecord("categ_id").getID() == md.get(position).getInt("id").intValue()) {
                            catAlreadyExistFlag = true;
                            break;
                        } else if (!oeDataRow.hasField("categ_id") && oeDataRow.getInt("id").equals(md.get(position).getInt("id"))) {
                            catAlreadyExistFlag = true;
                            break;
                        }
                    }
                    if (!catAlreadyExistFlag) {
                        try {
                            if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                                List<OEDataRow> alluser = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                                List<Integer> taskuserid = new ArrayList<Integer>();
                                for (OEDataRow user : alluser) {
                                    if (user.hasField("id")) {
                                        taskuserid.add(user.getInt("id"));
                                    }
                                }
                                // Same team-total query, matching lines by the tapped category's
                                // name.
                                Cursor goalcursor = new DailyGoalDB(mContext).RawQuery(" select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg " +
                                        "  left join daily_goal_line dgl on dgl.goal_id = dg.id " +
                                        " where  dg.date = '" + selectedDate + "' and dg.user_id in (" + taskuserid.toString().replace("[", "").replace("]", "") + ") " +
                                        " and dgl.name = '" + md.get(position).getString("name").replace("'", "''") + "' " +
                                        "group by dgl.name");
                                List<OEColumn> OEColumns = new ArrayList<OEColumn>();
                                OEColumns.add(new OEColumn("type", "type", BaseFields.varchar(100)));
                                OEColumns.add(new OEColumn("target", "target", BaseFields.integer()));
                                OEColumns.add(new OEColumn("achievement", "achievement", BaseFields.integer()));

                                if (goalcursor.moveToFirst()) {
                                    do {
                                        OEDataRow rowdata = new OEDataRow();
                                        for (OEColumn column : OEColumns) {
                                            rowdata.put(column.getName(), new DailyGoalDB(mContext).createRowData(
                                                    column, goalcursor));
                                        }
                                        md.get(position).put("target", rowdata.getInt("target"));
                                    } while (goalcursor.moveToNext());
                                }
                                goalcursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The picked row, with any team total on it, joins the secondary list.
                        secondaryCategoryListselectedItems.add(md.get(position));

                    }
                    goalSecondaryCategoryQtyListAdapter.setData(secondaryCategoryListselectedItems);
                    goalSecondaryCategoryQtyListAdapter.notifyDataSetChanged();
                    // The secondary card's list is resized to its new row count.
                    setListViewHeightBasedOnItems(secondaryCategoryListView);
                    ppw.dismiss();
                }
            });
            ppw.setFocusable(true);
            AppScope appScope = new AppScope(mContext);
            // Dims the main frame while open, as in the category picker.
            appScope.main().mainframe.getForeground().setAlpha(220);
            ppw.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
            ppw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    AppScope appScope = new AppScope(getActivity());
                    appScope.main().mainframe.getForeground().setAlpha(0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same picker again, feeding primaryCategoryListselectedItems and the primary adapter.
     */
    public void showPrimaryCategoryQtyPopup() {
        try {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ppwv = inflater.inflate(R.layout.daily_category_list_popup, null);
            final PopupWindow ppw = new PopupWindow(ppwv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ListView popupListView = (ListView) ppwv.findViewById(R.id.categoryListView);
            final List<OEDataRow> md = new ProductCatagoryDB(mContext).select();
            String[] categNames = new String[md.size()];
            int y = 0;
            for (OEDataRow md1 : md) {
                categNames[y] = md1.getString("name");
                y++;
            }
            ArrayAdapter<String> customerarr = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, categNames);
            popupListView.setAdapter(customerarr);
            popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    boolean productAlreadyExistFlag = false;
                    // The duplicate test matches a stored categ_id or a fresh pick's id against
                    // the tapped category.
                    for (OEDataRow oeDataRow : primaryCategoryListselectedItems) {
                        if (oeDataRow.hasField("categ_id")
                                && oeDataRow.getM2ORecord("categ_id").getID() == md.get(position).getInt("id").intValue()) {
                            productAlreadyExistFlag = true;
                            break;
                        } else if (!oeDataRow.hasField("categ_id") && oeDataRow.getInt("id").equals(md.get(position).getInt("id"))) {
                            productAlreadyExistFlag = true;
                            break;
                        }
                    }
                    if (!productAlreadyExistFlag) {
                        try {
                            if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                                List<OEDataRow> alluser = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                                List<Integer> taskuserid = new ArrayList<Integer>();
                                for (OEDataRow user : alluser) {
                                    if (user.hasField("id")) {
                                        taskuserid.add(user.getInt("id"));
                                    }
                                }
                                // Same team-total query, matching lines by the tapped category's
                                // name.
                                Cursor goalcursor = new DailyGoalDB(mContext).RawQuery(" select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg " +
                                        "  left join daily_goal_line dgl on dgl.goal_id = dg.id " +
                                        " where  dg.date = '" + selectedDate + "' and dg.user_id in (" + taskuserid.toString().replace("[", "").replace("]", "") + ") " +
                                        " and dgl.name = '" + md.get(position).getString("name").replace("'", "''") + "' " +
                                        "group by dgl.name");
                                List<OEColumn> OEColumns = new ArrayList<OEColumn>();
                                OEColumns.add(new OEColumn("type", "type", BaseFields.varchar(100)));
                                OEColumns.add(new OEColumn("target", "target", BaseFields.integer()));
                                OEColumns.add(new OEColumn("achievement", "achievement", BaseFields.integer()));

                                if (goalcursor.moveToFirst()) {
                                    do {
                                        OEDataRow rowdata = new OEDataRow();
                                        for (OEColumn column : OEColumns) {
                                            rowdata.put(column.getName(), new DailyGoalDB(mContext).createRowData(
                                                    column, goalcursor));
                                        }
                                        md.get(position).put("target", rowdata.getInt("target"));
                                    } while (goalcursor.moveToNext());
                                }
                                goalcursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The picked row joins the primary list, carrying the team total when one
                        // was found.
                        primaryCategoryListselectedItems.add(md.get(position));
                        goalPrimaryCategoryQtyListAdapter.getGoalCategory();

                    }
                    goalPrimaryCategoryQtyListAdapter.setData(primaryCategoryListselectedItems);
                    goalPrimaryCategoryQtyListAdapter.notifyDataSetChanged();
                    // The primary card's list is resized after the change.
                    setListViewHeightBasedOnItems(primaryCategoryListView);

                    ppw.dismiss();
                }
            });
            ppw.setFocusable(true);
            AppScope appScope = new AppScope(mContext);
            // Dims the main frame while open; the dismiss listener clears it.
            appScope.main().mainframe.getForeground().setAlpha(220);
            ppw.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
            ppw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    AppScope appScope = new AppScope(getActivity());
                    appScope.main().mainframe.getForeground().setAlpha(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one fss_product_value line per row in the product adapter. A row with resource_id is
     * a stored line; a fresh pick from the product popup has none, so its own id becomes
     * resource_id. The create path creates all rows; the update path updates stored rows and
     * creates fresh picks.
     */
    private void makeProductEntry() {
        try {
            for (OEDataRow data : goalProductListAdapter.getGoalCategory()) {
                OEValues inputValues = new OEValues();
                inputValues.put("goal_id", goalID);
                inputValues.put("name", data.getString("name"));
                if (data.hasField("target"))
                    inputValues.put("target", data.getString("target"));
                else
                    inputValues.put("target", "0");
                // Decides the update-path branch: true for a stored line, which is updated instead
                // of created.
                boolean skipCreation = false;
                if (data.hasField("resource_id")) {
                    // coming from update daily goal
                    inputValues.put("resource_id", data.getInt("resource_id"));
                    skipCreation = true;
                } else {
                    // coming from create daily goal
                    inputValues.put("resource_id", data.getInt("id"));
                }
                inputValues.put("achievement", "0");
                inputValues.put("is_checked", false);
                inputValues.put("completed", false);
                inputValues.put("type", "fss_product_value");

                // On the create path, a non-empty recent_note becomes a one-item note.
                if (!updateClicked) {
                    if (data.hasField("recent_note") && data.getString("recent_note") != null && !data.getString("recent_note").equalsIgnoreCase("")) {
                        JSONArray notes = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("username", OEUser.current(mContext).getUsername());
                        jsonObject.put("comment", data.getString("recent_note"));
                        notes.put(jsonObject);
                        inputValues.put("note", notes.toString());
                    }
                    new DailyGoalLineDB(mContext).create(inputValues);
                } else {
                    if (skipCreation) { // update the existing line
                        // Stored product lines are matched on goal, type and the resource_id just
                        // placed in inputValues.
                        List<OEDataRow> linesList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'fss_product_value' and resource_id = " + inputValues.getInt("resource_id"));
                        if (data.hasField("recent_note") && data.getString("recent_note") != null && !data.getString("recent_note").equalsIgnoreCase("")) {
                            // The existing note is extended only when a line was found and has a
                            // non-empty note; otherwise a new one-item array is written.
                            if (!linesList.isEmpty() && linesList.get(0).hasField("note") && !linesList.get(0).getString("note").equalsIgnoreCase("")) {
                                JSONArray notes = new JSONArray(linesList.get(0).getString("note"));
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("username", OEUser.current(mContext).getUsername());
                                jsonObject.put("comment", data.getString("recent_note"));
                                notes.put(jsonObject);
                                inputValues.put("note", notes.toString());
                            } else {
                                JSONArray notes = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("username", OEUser.current(mContext).getUsername());
                                jsonObject.put("comment", data.getString("recent_note"));
                                notes.put(jsonObject);
                                inputValues.put("note", notes.toString());
                            }
                        }

                        // Nothing is written when no stored line matches.
                        if (linesList.size() > 0) {
                            int id = linesList.get(0).getInt("id");
                            new DailyGoalLineDB(mContext).update(inputValues, id);
                        }
                    } else {
                        // A fresh pick on the update path is created, with its note taken from the
                        // row's note field.
                        if (data.hasField("note") && data.getString("note") != null && !data.getString("note").equalsIgnoreCase("")) {
                            JSONArray notes = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username", OEUser.current(mContext).getUsername());
                            jsonObject.put("comment", data.getString("note"));
                            notes.put(jsonObject);
                            inputValues.put("note", notes.toString());
                        }
                        new DailyGoalLineDB(mContext).create(inputValues);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create Category value.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a centred popup listing every product. A tap adds the product to
     * productListselectedItems unless it is already listed; for a team lead the row's target is
     * first set to the members' summed target for lines with that product name on selectedDate.
     */
    public void showProductPopup() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupview = inflater.inflate(
                    R.layout.daily_category_list_popup, null);
            final PopupWindow popup = new PopupWindow(popupview,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            ListView listview = (ListView) popupview.findViewById(R.id.categoryListView);
            final List<OEDataRow> productList = new ProductsDB(mContext).select();
            // Names are copied in list order, so a tapped position indexes both the name array and
            // productList.
            String[] productNAme = new String[productList.size()];
            int i = 0;
            for (OEDataRow dataRow : productList) {
                productNAme[i] = dataRow.getString("name");
                i++;
            }
            ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_list_item_1, productNAme);
            listview.setAdapter(itemsAdapter);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The product is not added when a stored line's resource_id, or a listed row's
                    // id, equals the tapped product's id.
                    boolean canAdd = true;
                    for (OEDataRow data : productListselectedItems) {
                        if (data.hasField("resource_id") && data.getM2ORecord("resource_id").getID() == productList.get(position).getInt("id")) {
                            canAdd = false;
                            break;
                        } else if (data.getInt("id").equals(productList.get(position).getInt("id"))) {
                            canAdd = false;
                            break;
                        }
                    }
                    if (canAdd) {
                        try {
                            if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                                List<OEDataRow> teamDetails = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                                List<Integer> list = new ArrayList<>();
                                for (OEDataRow data :
                                        teamDetails) {
                                    if (data.hasField("id")) {
                                        list.add(data.getInt("id"));
                                    }
                                }

                                String productName = productList.get(position).getString("name");
                                // The team-total query is the same as in the category pickers,
                                // matching lines by the product's name with single quotes doubled.
                                Cursor cursor = new DailyGoalDB(mContext).RawQuery(" select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg " +
                                        "  left join daily_goal_line dgl on dgl.goal_id = dg.id " +
                                        " where  dg.date = '" + selectedDate + "' and dg.user_id in (" + list.toString().replace("[", "").replace("]","") + ") " +
                                        " and dgl.name = '" + (productName == null ? null : productName.replace("'", "''")) + "' group by dgl.name");

                                List<OEColumn> chartColumns = new ArrayList<>();

                                chartColumns.add(new OEColumn("type", "type", BaseFields.varchar(100)));
                                chartColumns.add(new OEColumn("target", "target", BaseFields.integer()));
                                chartColumns.add(new OEColumn("achievement", "achievement", BaseFields.integer()));
                                if (cursor.moveToFirst()) {
                                    do {
                                        OEDataRow pareto = new OEDataRow();
                                        for (OEColumn co : chartColumns) {
                                            pareto.put(co.getName(), new DailyGoalDB(mContext).createRowData(co, cursor));
                                        }
                                        // The summed target is stored on the product row itself
                                        // before it joins the list.
                                        productList.get(position).put("target", pareto.getInt("target"));
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Added even when the team lookup failed; the row then has no summed
                        // target.
                        productListselectedItems.add(productList.get(position));
                    }
                    goalProductListAdapter.setData(productListselectedItems);
                    goalProductListAdapter.notifyDataSetChanged();
                    // The product card's list is resized to fit the new row count.
                    setListViewHeightBasedOnItems(productListView);
                    popup.dismiss();
                }
            });


            popup.setFocusable(true);
            // Dims the main frame while open; the dismiss listener sets the alpha back to 0.
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
            popup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground()
                            .setAlpha(0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks goalTemplateLines as loaded by the last renderGoalLinesCards and calls the writer for
     * each type; a type with no writer is skipped. Each writer reads its own card's widgets and
     * updateClicked, so the flag has to be set before this runs.
     */
    private void updateLinesData() {
        for (OEDataRow dataRow : goalTemplateLines) {
            // Each case names the same type string that renderGoalLinesCards maps to a card, so
            // every drawn card has a writer here.
            switch (dataRow.getString("type")) {
                case "today_plan":
                    makeOthersEntry();
                    break;
                case "fss":
                    makefssEntry();
                    break;
                case "mss":
                    makeMssEntry();
                    break;
                case "primary_order_qty":
                    makePrimaryQtyEntry();
                    break;
                case "category":
                    makeCategoryEntry();
                    break;
                case "primary_category_qty":
                    makePrimaryCategoryQtyEntry();
                    break;
                case "secondary_category_qty":
                    makeSecondaryCategoryQtyEntry();
                    break;
                case "issue":
                    makeIssueEntry();
                    break;
                case "gap":
                    makeGapEntry();
                    break;
                case "outlet_target":
                    makeTargetOutletEntry();
                    break;
                case "fss_product_value":
                    makeProductEntry();
                    break;
                case "key_outlet":
                    makeKeyOutletEntry();
                    break;
                case "key_outlet_sales":
                    makeKeyOutletSalesEntry();
                    break;
                case "volume_sales":
                    makeVolumeSalesEntry();
                    break;
                case "productive_call":
                    makeProductiveCallEntry();
                    break;
                case "primary_productive_call":
                    makePrimaryProductiveCallEntry();
                    break;
            }
        }
    }

    /**
     * No drawer items are provided for this screen.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * No database helper object is provided by this fragment.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }
}
