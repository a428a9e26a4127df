package com.renroza.salesdiary.daily_goal;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Screen for one user's daily goal on a selected date. It lets the user submit, edit, approve,
 * complete or settle that goal. For a team lead it also totals the goal lines of the lead's team
 * members.
 */
public class DailyGoalDetails extends BaseFragment {

    /**
     * Stays 0 until set elsewhere. Approve, complete and settle all update the daily_goal row with
     * this id.
     */
    int goalID = 0;

    LinearLayout previousMeetingDetails;
    LinearLayout beatCardsLayout;
    LinearLayout goalLinesLayout;
    LinearLayout approvalLayout;
    LinearLayout nextActionPlanLayout;
    LinearLayout previousActionPlanLayout;
    LinearLayout managerReviewLayout;
    LinearLayout chooseCategory;
    LinearLayout choosePrimaryCategory;
    LinearLayout chooseSecondaryCategory;
    LinearLayout chooseProduct;
    LinearLayout koCommentsLayout, kosCommentsLayout,pcCommentsLayout,ppcCommentsLayout, fssCommentsLayout,primaryQtyCommentsLayout, mssCommentsLayout, toCommentsLayout, issueCommentsLayout, othersCommentsLayout, gapCommentsLayout;
    RelativeLayout koProgressLayout, koSalesProgressLayout, pcProgressLayout, ppcProgressLayout, fssProgressLayout,primaryQtyProgressLayout, mssProgressLayout;
    LinearLayout gapAchievementLayout;

    TextView previousActionPlanValue;
    TextView previousManagerReviewValue;
    TextView activityDate;
    TextView ratingValue;
    TextView categoryLabel;
    TextView primaryCategoryLabel;
    TextView secondaryCategoryLabel;
    TextView productLabel;
    TextView categoryTotalTarget;
    TextView primaryCategoryTotalTarget;
    TextView secondaryCategoryTotalTarget;
    TextView productTotalTarget;
    TextView fssCurrencySymbol;
    TextView mssCurrencySymbol;
    TextView primaryQtyCurrencySymbol;
    //targets
    TextView koTarget;
    TextView koSalesTarget;
    TextView pcTarget;
    TextView ppcTarget;
    TextView fssTarget;
    TextView primaryQtyTarget;
    TextView mssTarget;
    //indicator
    ImageView koIndicator;
    ImageView koSalesIndicator;
    ImageView pcIndicator;
    ImageView ppcIndicator;
    ImageView fssIndicator;
    ImageView primaryQtyIndicator;
    ImageView mssIndicator;
    ImageView topIndicator;
    //progress
    RoundCornerProgressBar koProgress;
    RoundCornerProgressBar koSalesProgress;
    RoundCornerProgressBar pcProgress;
    RoundCornerProgressBar ppcProgress;
    RoundCornerProgressBar fssProgress;
    RoundCornerProgressBar primaryQtyProgress;
    RoundCornerProgressBar mssProgress;
    RoundCornerProgressBar topProgress;
    //achievement
    TextView koAchievement;
    TextView koSalesAchievement;
    TextView pcAchievement;
    TextView ppcAchievement;
    TextView fssAchievement;
    TextView primaryQtyAchievement;
    TextView mssAchievement;
    TextView topAchievement;
    //labels
    TextView gapLabel;
    TextView keyOutletLabel;
    TextView keyOutletSalesLabel;
    TextView productiveCallLabel;
    TextView primaryproductiveCallLabel;
    TextView fssLabel;
    TextView primaryQtyLabel;
    TextView mssLabel;
    TextView issueLabel;
    TextView outletTargetLabel;
    TextView todayPlanLabel;
    //edit text views
    EditText koEditText;
    EditText koSalesEditText;
    EditText pcEditText;
    EditText ppcEditText;
    EditText fssEditText;
    EditText primaryQtyEditText;
    EditText mssEditText;
    EditText topEditText;
    EditText gapEditText;
    EditText gapComments;
    EditText actionComments;
    EditText koComments;
    EditText kosComments;
    EditText pcComments;
    EditText ppcComments;
    EditText fssComments;
    EditText primaryQtyComments;
    EditText mssComments;
    EditText toComments;
    EditText issueEditText;
    EditText gapAchievementEditText;
    ListView categoryListView;
    ListView primaryCategoryListView;
    ListView secondaryCategoryListView;
    ListView productListView;

    Button myMembers;

    RadioGroup issueGroup;
    RadioButton issueYes;
    RadioButton issueNo;
    EditText nextActionPlanEditText;
    EditText managerReviewEditText;
    Button submit;
    Button complete;
    Bundle bundle;
    Button update;
    Button settle;
    Button approve;
    RatingBar rating;
    ImageView sync_status;
    private boolean hideScheduleTarget = false;

    // Cards
    View gapCard;
    View keyOutletCard;
    View keyOutletSalesCard;
    View productiveCallCard;
    View primaryProductiveCallCard;
    View fssCard;
    View primaryQtyCard;
    View mssCard;
    View categoryCard;
    View secondaryCategoryQtyCard;
    View primaryCategoryQtyCard;
    View productCard;
    View targetOutletsPlacementCard;
    View issueInBeatCard;
    View othersCard;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gate_meeting_home, container, false);
        // Read again every time the view is created, so a change to the module setting shows up
        // the next time this screen opens.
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
        // Sync status icon starts hidden.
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
        // Reuses the productive call layout, so this card has the same view ids as
        // productiveCallCard. Its child views must be looked up on this card, never on the
        // fragment root.
        primaryProductiveCallCard = inflater.inflate(R.layout.daily_goal_productive_call_card, container, false);
        fssCard = inflater.inflate(R.layout.daily_goal_fss_card, container, false);
        // Reuses the FSS layout. Ids repeat here as well, so lookups go through primaryQtyCard.
        primaryQtyCard = inflater.inflate(R.layout.daily_goal_fss_card, container, false);
        mssCard = inflater.inflate(R.layout.daily_goal_mss_card, container, false);
        categoryCard = inflater.inflate(R.layout.daily_goal_category_card, container, false);
        // The category layout is inflated three times: category, secondary quantity and primary
        // quantity. Each card's chooser, list, total and label are found through its own card
        // view.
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
        // Same id as pcEditText, but looked up on the primary card, so it is a different view.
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

        primaryQtyProgressLayout = primaryQtyCard.findViewById(R.id.fssProgressLayout);
        primaryQtyAchievement = primaryQtyCard.findViewById(R.id.fssAchievement);
        primaryQtyTarget = primaryQtyCard.findViewById(R.id.fssTarget);
        primaryQtyProgress = primaryQtyCard.findViewById(R.id.fssProgress);
        primaryQtyEditText = primaryQtyCard.findViewById(R.id.fssEditText);
        primaryQtyCommentsLayout = primaryQtyCard.findViewById(R.id.commentsLayout);
        primaryQtyLabel = primaryQtyCard.findViewById(R.id.fssLabel);
        primaryQtyComments = primaryQtyCard.findViewById(R.id.fssComments);
        primaryQtyCurrencySymbol = primaryQtyCard.findViewById(R.id.fssCurrencySymbol);
        // The primary quantity card takes over the FSS layout's currency symbol and hides it. Only
        // the FSS and MSS cards show MainActivity.currency_symbol below.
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

        fssCurrencySymbol.setText(MainActivity.currency_symbol);
        mssCurrencySymbol.setText(MainActivity.currency_symbol);

        // These lists are not marked as scroll containers, so the window does not pick them as
        // views to shrink when the soft keyboard opens.
        categoryListView.setScrollContainer(false);
        secondaryCategoryListView.setScrollContainer(false);
        primaryCategoryListView.setScrollContainer(false);
        productListView.setScrollContainer(false);

        // With no arguments, no user is loaded and loadData is not called. The click handlers
        // below are still attached.
        bundle = this.getArguments();
        if (bundle != null){
            try {
                // Bundle.getInt gives 0 when "userID" is absent.
                userID = bundle.getInt("userID");
                //user name
                OEDataRow user = new ResUsersDB(mContext).select(userID);
                // The title is only changed when the user row exists and has user_name.
                if (user != null && user.hasField("user_name")) { yourActivity.setText(user.getString("user_name")+"'s Goals");}
                //team members
                try{
                    if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                        List<OEDataRow> team_members = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                        List<Integer> members = new ArrayList<>();
                        // Members without an "id" field are skipped.
                        for (OEDataRow member : team_members) {
                            if (member.hasField("id")) members.add(member.getInt("id"));
                        }
                        // Sums target and achievement per line type over all members' goals on
                        // selectedDate. coalesce turns a sum over no matching lines into 0.
                        // members.toString() gives e.g. "[5, 9]", and dropping the brackets leaves
                        // "5, 9" for the in list. selectedDate is compared as a quoted literal, so
                        // it must be in the same format as daily_goal.date.
                        String q = " select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg   left join daily_goal_line dgl on dgl.goal_id = dg.id  where  dg.date = '"+selectedDate+"' and dg.user_id in ("+members.toString().replace("[","").replace("]","")+")  group by type";
                        Cursor c = new DailyGoalDB(mContext).RawQuery(q);
                        // createRowData converts each cursor column by these definitions. The
                        // names must match the aliases in the select above.
                        List<OEColumn> columns = new ArrayList<>();
                        columns.add(new OEColumn("type","type", BaseFields.varchar(100)));
                        columns.add(new OEColumn("target","target", BaseFields.integer()));
                        columns.add(new OEColumn("achievement","achievement", BaseFields.integer()));
                        if(c.moveToFirst()){
                            do{
                                OEDataRow row = new OEDataRow();
                                for(OEColumn column : columns){
                                    row.put(column.getName(),new DailyGoalDB(mContext).createRowData(column,c));
                                }
                                // Rows without a type are dropped. group by type makes each type
                                // appear once, so managerGoalLineSum.put does not overwrite within
                                // one query. It stores only the summed target.
                                if(row.hasField("type")) {
                                    managerChildGoalDatas.add(row);
                                    managerGoalLineSum.put(row.getString("type"), row.getInt("target"));
                                }
                            }while(c.moveToNext());
                        }
                        c.close();
                        myMembers.setVisibility(View.VISIBLE);
                        myMembers.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle1 = new Bundle();
                                bundle1.putInt("user_id",userID);
                                // The child fragment receives the id under "user_id", not the
                                // "userID" key read above.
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
                // Runs after the team totals step, whether that step succeeded or failed.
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

        // Saves the goal lines and confirms with a toast.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGoalLines();
                Toast.makeText(mContext,"Goals set for today.",Toast.LENGTH_SHORT).show();
            }
        });
        // Toggles edit mode. The first tap shows the chooser rows and hides approve. The second
        // tap saves with updateClicked set and returns to view mode.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(editMode){
                   updateClicked = true;
                   createGoalLines();
                   // editMode is changed before renderGoalLinesCards in both branches, so the
                   // render sees the new mode.
                   editMode = false;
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
        // Marks the goal approved and stamps the current user and local day as last updater. The
        // local row is written first. The first callable then syncs and closes the menu fragment,
        // and the second reloads the screen.
        approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OEValues data = new OEValues();
                data.put("last_updated_by", OEUser.current(mContext).getUserId());
                data.put("last_updated_time", OEDate.getLocalDay());
                data.put("status","approved");
                // If the local update throws, the exception is only printed and no sync is
                // started.
                try {
                    new DailyGoalDB(mContext).update(data, goalID);
                    Toast.makeText(mContext,"This goal is approved",Toast.LENGTH_SHORT).show();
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
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateClicked is true only while updateLinesData runs, then reset. It acts as a
                // flag read during that call.
                updateClicked = true;
                updateLinesData();
                updateClicked = false;
                OEValues data = new OEValues();
                // The next action plan text is saved with the completed status. An empty field is
                // stored as an empty string.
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
        settle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateClicked = true;
                updateLinesData();
                updateClicked = false;
                OEValues data = new OEValues();
                // Settling records the manager's comment, the current user as manager and the
                // RatingBar value, which is a float.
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

        // Enables this fragment's options menu before the extra menu button is added.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        // Back handling for this screen. The callback clears the search click listener and
        // unregisters itself before navigating, so it does not run again on a later screen.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null,null);
                // Only the presence of "called_from_list" is checked, not its value. Opened from
                // the list, back returns to DailyGoalTeamFragment. Otherwise the activity's normal
                // back handling runs.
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






}
