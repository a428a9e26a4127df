package com.renroza.salesdiary.daily_goal;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Daily goal details screen: loads the goal data, fills the previous-goal card
 * and the beat cards, and sets which comment and progress fields are visible
 * for each goal status.
 */
public class DailyGoalDetails extends BaseFragment {


    Button complete;
    EditText toComments;
    EditText mssComments;
    EditText fssComments;
    EditText ppcComments;
    EditText primaryQtyComments;
    EditText pcComments;
    EditText kosComments;
    EditText koComments;
    EditText vosComments;
    EditText gapComments;
    RelativeLayout fssProgressLayout;
    RelativeLayout ppcProgressLayout;
    RelativeLayout pcProgressLayout;
    RelativeLayout primaryQtyProgressLayout;
    LinearLayout nextActionPlanLayout;
    Button settle;
    LinearLayout managerReviewLayout;
    TextView ratingValue;
    TextView previousActionPlanValue;
    LinearLayout previousActionPlanLayout;
    TextView previousManagerReviewValue;
    LinearLayout previousMeetingDetails;
    TextView activityDate;
    RatingBar rating;
    EditText managerReviewEditText;
    EditText nextActionPlanEditText;
    RelativeLayout voProgressLayout;
    RelativeLayout koProgressLayout;
    RelativeLayout koSalesProgressLayout;
    RelativeLayout mssProgressLayout;
    RelativeLayout topProgressLayout;
    ImageView sync_status;
    LinearLayout gapAchievementLayout;
    Button update;
    Button approve;
    LinearLayout approvalLayout;
    Button submit;
    EditText issueEditText;
    EditText actionComments;
    LinearLayout chooseCategory;
    LinearLayout chooseSecondaryCategory;
    LinearLayout choosePrimaryCategory;
    LinearLayout chooseProduct;
    LinearLayout beatCardsLayout;
    Bundle bundle;
    int userID, goalTemplateID;
    String beatScheduleIds = "";
    List<OEDataRow> todayBeats = new ArrayList<>();
    int goalID;
    OEDataRow selectedGoalMaster = null;
    List<OEDataRow> todayGoalLines = new ArrayList<>();
    boolean editMode = false;
    boolean categoryProgressVisible = false;
    boolean secondaryCategoryProgressVisible = false;
    boolean primaryCategoryProgressVisible = false;
    boolean productProgressVisible = false;
    private boolean hideScheduleTarget;
    String selectedDate = OEDate.getLocalDay();
    boolean updateClicked = false;

    /**
     * Adds a Sync menu action. It syncs goals off the UI thread, then reloads the screen with
     * loadData once the sync finishes.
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

    @Override
    protected String setFragmentTitle() {
        return LabelConfigModel.DailyGoals;
    }

    /**
     * Rebuilds the whole screen for selectedDate. It finds or creates the goal, links the
     * scheduled beats to it, then sets visibility for each status and whether the viewer is the
     * goal's owner.
     */
    private void loadData() {
        try {
            // The update flag is cleared on every reload.
            updateClicked = false;
            // selectedDate must be set before renderPreviousCard and the goal query below, because
            // both read it.
            if (bundle.containsKey("date"))
                selectedDate = bundle.getString("date");
            gapAchievementLayout.setVisibility(View.GONE);
            renderPreviousCard();
            // Only the first matching goal for the user and date is used.
            List<OEDataRow> goalMasterList = new DailyGoalDB(mContext).selectRaw("user_id = " + userID + " and strftime('%Y-%m-%d',date) ='" + selectedDate + "'");
            if (goalMasterList.size() > 0) {
                selectedGoalMaster = goalMasterList.get(0);
                // The template comes from the existing goal if there is one, otherwise from the
                // user record. If neither has it, goalTemplateID keeps its previous value, which
                // starts at 0.
                goalTemplateID = selectedGoalMaster.getM2ORecord("goal_tmpl_id").getID();
            } else if (new ResUsersDB(mContext).select(userID).hasField("goal_tmpl_id")) {
                goalTemplateID = new ResUsersDB(mContext).select(userID).getM2ORecord("goal_tmpl_id").getID();
            }
            try {
                if (selectedGoalMaster != null) {
                    // Submit is hidden once the goal's date gives a positive interval from
                    // getIntervalFromDays. If the stored date fails to parse, the exception is
                    // only printed and submit keeps its current visibility.
                    if (OEDate.getIntervalFromDays(selectedGoalMaster.getLocalDate("date")) > 0)
                        submit.setVisibility(View.GONE);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }


            if (bundle.containsKey("beat_schedule_ids"))
                beatScheduleIds = bundle.getString("beat_schedule_ids");
            // Beats are looked up by schedule date whenever selectedDate is non-empty. The goal-id
            // lookup below runs only when the bundle passes an empty "date", because selectedDate
            // starts as the local day.
            if (!selectedDate.equalsIgnoreCase("")) {
                todayBeats = new BeatScheduleDB(mContext).selectRaw("schedule_active = 'true'" + " and strftime('%Y-%m-%d',schedule_date) ='" + selectedDate + "' and salesman_id = " + userID);
            } else if (selectedGoalMaster != null) {
                goalID = selectedGoalMaster.getInt("id");
                todayBeats = new BeatScheduleDB(mContext).selectRaw("schedule_active = 'true' and goal_id = " + goalID + " and salesman_id = " + userID);
            }

            // A goal is created only when none exists for the date and the
            // "feature_disable_daily_goal_create" module is not installed. Its name and date use
            // today's local day, not selectedDate, so a goal opened for another date is still
            // stored under today.
            if (selectedGoalMaster == null && !ModulesConfig.IsInstalled("feature_disable_daily_goal_create", mContext)) {
                OEValues values = new OEValues();
                values.put("name", OEUser.current(mContext).getName() + "_Goal_" + OEDate.getLocalDay());
                values.put("date", OEDate.getLocalDay());
                values.put("user_id", userID);
                values.put("goal_tmpl_id", goalTemplateID);
                values.put("last_updated_by", OEUser.current(mContext).getUserId());
                values.put("last_updated_time", OEDate.getLocalDay());
                values.put("status", "not_started");
                long ID = new DailyGoalDB(mContext).create(values);
                // The row id from create is narrowed to int for the goal_id links below.
                goalID = (int) ID;
                submit.setText("Submit");
                String[] beatIds = beatScheduleIds.split(",");
                if (beatIds.length > 0) {
                    values = new OEValues();
                    values.put("goal_id", goalID);
                    new BeatScheduleDB(mContext).update(values, "id in (?)", beatIds, OEDatabase.SYNC_STATUS.UN_SYNCED);

                }
            } else {
                goalID = selectedGoalMaster.getInt("id");
                // Only a goal with a negative id shows the sync status icon.
                if (goalID < 0)
                    sync_status.setVisibility(View.VISIBLE);
                else
                    sync_status.setVisibility(View.GONE);
                todayGoalLines = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID);
                // Goal lines existing means the goal was already submitted, so submit gives way to
                // the approval controls and the category pickers are hidden.
                if (todayGoalLines.size() > 0) {
                    submit.setVisibility(View.GONE);
                    approvalLayout.setVisibility(View.VISIBLE);
                    // Approve is shown only when the last person to update the goal is not the
                    // current user, so nobody approves their own change.
                    if (selectedGoalMaster.getM2ORecord("last_updated_by").getID() != OEUser.current(mContext).getUserId()) {
                        approve.setVisibility(View.VISIBLE);
                    } else {
                        approve.setVisibility(View.GONE);
                    }

                    // The update button's label follows editMode.
                    if (editMode)
                        update.setText("update");
                    else
                        update.setText("edit");
                    chooseCategory.setVisibility(View.GONE);
                    chooseSecondaryCategory.setVisibility(View.GONE);
                    choosePrimaryCategory.setVisibility(View.GONE);
                    chooseProduct.setVisibility(View.GONE);

                }
                // Approved, completed and settled goals all show every progress section and the
                // gap achievement, and hide approval and submit.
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

                    // These flags are set before renderGoalLinesCards runs further down, so they
                    // must stay ahead of that call.
                    categoryProgressVisible = true;
                    secondaryCategoryProgressVisible = true;
                    primaryCategoryProgressVisible = true;
                    productProgressVisible = true;
                    gapAchievementLayout.setVisibility(View.VISIBLE);
                } else {
                    String[] beatIds = beatScheduleIds.split(",");
                    if (beatIds.length > 0) {
                        for (String eachBeat : beatIds) {
                            // Splitting an empty beatScheduleIds yields one empty string, so empty
                            // entries are skipped here. A non-numeric entry makes parseInt throw,
                            // and the outer catch then ends loadData before the cards are
                            // rendered.
                            if (!eachBeat.equalsIgnoreCase("")) {
                                // A beat is linked to this goal only when it has no goal_id yet,
                                // so beats already tied to a goal keep that link. The update is
                                // marked UN_SYNCED so it is sent on the next sync.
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
            renderBeatCards();
            renderGoalLinesCards();
            if (selectedGoalMaster != null) {
                if (selectedGoalMaster.hasField("status")) {
                    // Every comment field is hidden first, and each status branch re-shows only
                    // what it needs. Statuses other than approved, completed or settled leave them
                    // all hidden.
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
                    if (status.equalsIgnoreCase("approved")) {
                        if (ModulesConfig.IsInstalled("feature_goals_review", mContext)) {
                            nextActionPlanLayout.setVisibility(View.VISIBLE);
                        } else {
                            nextActionPlanLayout.setVisibility(View.GONE);
                        }
                        // For an approved goal, someone other than the goal's owner sees the next
                        // action plan read-only and cannot complete it. The owner gets editable
                        // fields, the per-metric comments and the complete button.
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
                        // For a completed goal the roles swap: a viewer other than the owner gets
                        // the manager review and the comment fields, while the owner's action and
                        // issue fields become read-only.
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
                        // A settled goal shows the stored review and rating but offers no further
                        // settle action.
                        settle.setVisibility(View.GONE);
                        managerReviewEditText.setEnabled(false);
                        managerReviewEditText.setClickable(false);
                        if (selectedGoalMaster.hasField("mngr_comment"))
                            managerReviewEditText.setText(selectedGoalMaster.getString("mngr_comment"));
                        else
                            managerReviewEditText.setText("Review Comment not set.");
                        // An indicator RatingBar cannot be changed by touch, which keeps a settled
                        // goal's rating read-only.
                        rating.setIsIndicator(true);
                        if (selectedGoalMaster.hasField("rating"))
                            rating.setRating(selectedGoalMaster.getFloat("rating"));

                    }

                }
            } else {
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
            // Any failure is only logged, so the screen can be left partly updated.
            Log.d("Gate Meeting home", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Fills the card for the user's most recent goal before selectedDate. The card stays hidden
     * when there is none or when reading it fails.
     */
    private void renderPreviousCard() {
        previousMeetingDetails.setVisibility(View.GONE);
        try {
            // Dates are compared as yyyy-MM-dd text, which orders the same as calendar order. The
            // newest goal before selectedDate comes first.
            List<OEDataRow> goalMasterList = new DailyGoalDB(mContext).selectRaw("user_id = " + userID + " and strftime('%Y-%m-%d',date) <'" + selectedDate + "' order by date desc");
            if (goalMasterList.size() > 0) {
                previousMeetingDetails.setVisibility(View.VISIBLE);
                OEDataRow goalMaster = goalMasterList.get(0);
                // DateFormat.parse(String) stops once the pattern is matched, so a stored value
                // with a time part after the date still parses.
                Date convertedDate = new SimpleDateFormat("yyyy-MM-dd").parse(goalMaster.getString("date"));
                // A fixed English locale keeps the day and month names the same on every device
                // language.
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
            e.printStackTrace();
        }
    }

    /**
     * Builds one card per scheduled beat, with its plan name, revenue against target and outlet
     * counts.
     */
    private void renderBeatCards() {
        // Cards are cleared first so each reload does not stack duplicates.
        beatCardsLayout.removeAllViews();
        for (OEDataRow eachBeat : todayBeats) {
            // With a null parent, the card root's layout params from XML are not applied.
            View beatCard = LayoutInflater.from(mContext).inflate(R.layout.daily_goal_beat_card, null);
            TextView beatName = (TextView) beatCard.findViewById(R.id.beatName);
            TextView beatTarget = (TextView) beatCard.findViewById(R.id.beatTarget);
            TextView keyOutletCount = (TextView) beatCard.findViewById(R.id.keyOutletCount);
            TextView totalOutletCount = (TextView) beatCard.findViewById(R.id.totalOutletCount);
            TextView lastVisitValue = (TextView) beatCard.findViewById(R.id.lastVisitTextValue);
            TextView lastVisitAchievement = (TextView) beatCard.findViewById(R.id.lastVisitAchievement);
            RelativeLayout beatTargetLayout = (RelativeLayout) beatCard.findViewById(R.id.beatTargetLayout);

            if (hideScheduleTarget) {
                beatTargetLayout.setVisibility(View.GONE);
            } else {
                beatTargetLayout.setVisibility(View.VISIBLE);
            }

            try {
                // beatPlanID is captured by both callables, so it must stay effectively final.
                int beatPlanID = eachBeat.getM2ORecord("beat_plan_id").getID();
                OEDataRow beatPlanRow = new BeatPlanDB(mContext).select(beatPlanID);
                // The beat plan is synced in the background for every card. The key-outlet count
                // is filled in only when the second callable runs after that sync. The other card
                // fields below are set immediately.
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
                        String query = "SELECT * from beat_plan_retailer left join res_retailer on beat_plan_retailer.retailer_id = res_retailer.id where beat_plan_retailer.beat_plan_id = " + beatPlanID + " AND res_retailer.key_outlet = 'true'";
                        Cursor keyAccountRetailers = new BeatPlanRetailerDB(mContext).RawQuery(query);
                        keyOutletCount.setText("" + keyAccountRetailers.getCount());

                        return null;
                    }
                });

                beatName.setText(beatPlanRow.getString("name"));
                // Shows beat revenue over schedule target. A missing field is shown as a rounded
                // "0" instead of failing.
                beatTarget.setText(MathHelper.roundConfig(eachBeat.hasField("beat_revenue") ? eachBeat.getString("beat_revenue") : "0") + " / " + MathHelper.roundConfig(eachBeat.hasField("schedule_target") ? eachBeat.getString("schedule_target") : "0"));
                lastVisitAchievement.setText("not available");
                lastVisitValue.setText("Last visited");
                totalOutletCount.setText(beatPlanRow.getString("retailer_count"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The card is added even if filling it threw, so a beat still appears with the default
            // texts from its layout.
            beatCardsLayout.addView(beatCard);
        }
    }
}
