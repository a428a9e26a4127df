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

/**
 * This fragment holds the views and state for a daily goal screen: a target, achievement, progress
 * and comment view for each measure, plus category and product lists.
 */
public class DailyGoalDetails extends BaseFragment {

    //region Initialize
    String beatScheduleIds = "";
    List<OEDataRow> todayBeats = new ArrayList<>();
    private boolean hideScheduleTarget;
    Button myMembers, complete, approve, update, submit, settle;
    int userID, goalID, goalTemplateID;
    Bundle bundle;
    TextView productLabel, productTotalTarget;
    ListView productListView;
    LinearLayout choosePrimaryCategory, chooseSecondaryCategory, approvalLayout, gapCommentsLayout, fssCommentsLayout, koCommentsLayout, pcCommentsLayout, gapAchievementLayout,
            previousMeetingDetails, toCommentsLayout, kosCommentsLayout, vosCommentsLayout, primaryQtyCommentsLayout, ppcCommentsLayout, mssCommentsLayout,
            nextActionPlanLayout, managerReviewLayout, previousActionPlanLayout, chooseProduct, chooseCategory, issueCommentsLayout, othersCommentsLayout;
    RelativeLayout fssProgressLayout, koProgressLayout, pcProgressLayout, koSalesProgressLayout, topProgressLayout, primaryQtyProgressLayout, ppcProgressLayout, mssProgressLayout;
    TextView koSalesTarget, koSalesAchievement, previousActionPlanValue, previousManagerReviewValue, activityDate, primaryCategoryTotalTarget, secondaryCategoryLabel, secondaryCategoryTotalTarget, koTarget, outletTargetLabel, categoryLabel, categoryTotalTarget, primaryCategoryLabel, koAchievement, pcTarget, pcAchievement, fssLabel, fssTarget, fssAchievement, gapLabel, yourActivity, todayPlanLabel, issueLabel, topAchievement, voSalesAchievement, voSalesTarget, primaryQtyLabel, primaryQtyAchievement, mssTarget, ppcTarget, primaryQtyTarget, ppcAchievement, mssAchievement, topTarget, productiveCallLabel, primaryproductiveCallLabel, ratingValue;
    EditText issueEditText, koSalesEditText, gapEditText, topEditText, voSalesEditText, primaryQtyEditText, ppcEditText, mssEditText, nextActionPlanEditText, managerReviewEditText, koEditText, pcEditText, actionComments;
    ImageView koIndicator, pcIndicator, fssIndicator, primaryQtyIndicator, koSalesIndicator, topIndicator, sync_status;
    RoundCornerProgressBar koProgress, koSalesProgress, topProgress, pcProgress, fssProgress, primaryQtyProgress;
    ListView categoryListView, secondaryCategoryListView, primaryCategoryListView;
    LinearLayout goalLinesLayout, beatCardsLayout;
    RadioGroup issueGroup;
    RelativeLayout voProgressLayout;
    TextView primaryQtyCurrencySymbol, mssCurrencySymbol, mssLabel;

    TextView volumeSalesLabel, keyOutletLabel, keyOutletSalesLabel;
    View volumeOutletSalesCard, keyOutletCard, keyOutletSalesCard, productiveCallCard, primaryProductiveCallCard, targetOutletsPlacementCard, gapCard, issueInBeatCard, fssCard, othersCard,
            secondaryCategoryQtyCard, categoryCard, productCard, primaryCategoryQtyCard, primaryQtyCard, mssCard;
    EditText koComments, gapComments, fssEditText, fssComments, toComments, gapAchievementEditText, pcComments, primaryQtyComments, mssComments, ppcComments, vosComments;
    EditText kosComments;

    ImageView voSalesIndicator, ppcIndicator, mssIndicator;
    RoundCornerProgressBar voSalesProgress, ppcProgress, mssProgress;
    RatingBar rating;

    /**
     * The date is taken once, when the fragment is created.
     */
    String selectedDate = OEDate.getLocalDay();

    RadioButton issueYes, issueNo;
    TextView fssCurrencySymbol;
    GoalCategoryListAdapter goalCategoryListAdapter, goalPrimaryCategoryQtyListAdapter, goalSecondaryCategoryQtyListAdapter, goalProductListAdapter;
    OEDataRow selectedGoalMaster = null;
    List<OEDataRow> goalTemplateLines = new ArrayList<>();
    List<OEDataRow> todayGoalLines = new ArrayList<>();
    List<OEDataRow> managerChildGoalDatas = new ArrayList<>();
    HashMap<String, Integer> managerGoalLineSum = new HashMap<>();

    boolean editMode = false;

    boolean categoryProgressVisible = false;
    boolean secondaryCategoryProgressVisible = false;
    boolean primaryCategoryProgressVisible = false;
    boolean productProgressVisible = false;

    List<OEDataRow> categoryListselectedItems = new ArrayList<>();
    List<OEDataRow> secondaryCategoryListselectedItems = new ArrayList<>();
    List<OEDataRow> primaryCategoryListselectedItems = new ArrayList<>();
    List<OEDataRow> productListselectedItems = new ArrayList<>();

    boolean updateClicked = false;

    //endregion

    /**
     * Sizes the list view so that all of its items are shown without scrolling.
     * Returns false when the list has no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            // Dividers only sit between rows, so n rows have n - 1 of them. For example, 4 rows
            // with 2 px dividers add 6 px.
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Passing a null convertView inflates a new view for every row, so the cost grows
                // with the item count.
                View item = listAdapter.getView(itemPos, null, listView);
                // The width cap is 500 dp turned into pixels, so a density of 2.0 gives 1000 px.
                // It is the same for every row.
                float px = 500 * (listView.getResources().getDisplayMetrics().density);
                // AT_MOST lets a row wrap its text within the cap. An UNSPECIFIED height makes the
                // row report its full natural height instead of being clipped.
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
            // A fixed height that fits every row means the list never scrolls by itself, so any
            // scrolling has to come from whatever contains it.
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            // This pass only runs again when it is called again. A later change to the adapter's
            // rows leaves the old height in place.
            listView.requestLayout();

            return true;

        } else {
            // Without an adapter, the list keeps its current height.
            return false;
        }

    }
}
