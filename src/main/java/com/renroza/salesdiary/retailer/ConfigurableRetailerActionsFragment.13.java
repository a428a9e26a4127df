package com.renroza.salesdiary.retailer;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.merchandise.PartnerPlanogramRelDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a retailer's configurable visit actions as horizontal rows: tertiary orders, shelf,
 * merchandise, KYC and survey questionnaires, and complaints. Each loader reads the retailer,
 * beat, visit and flag fields, so those must be set before any load method runs.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {
    private RecyclerView rvTo;
    private RecyclerView rvComplaints;
    private ComplaintAdapter mComplaintAdapter;
    private LinearLayoutManager mComplaintLayoutManager;

    private ShelfAdapter mShelfAdapter;
    private LinearLayoutManager mShelfLayoutManager;

    private MerchandiseAdapter mMerchandiseAdapter;

    private MarketAssessmentAdapter mKycAdapter;
    private LinearLayoutManager mkycLayoutManager;
    private MarketAssessmentAdapter mIntelligenceAdapter;
    private LinearLayoutManager mIntelligenceLayoutManager;
    private RecyclerView rvKyc;
    private RecyclerView rvIntelligence;
    private RecyclerView rvShelf;
    private RecyclerView rvMerchandise;

    private TertiaryAdapter mTertiaryAdapter;
    private OEDataRow retailerRow;
    int retailer_id, territory_id, beatplanid, beatscheduleid, activeVisitID;
    /**
     * kycCompleted and marketIntelligenceCompleted only hold a result after loadkyc and
     * loadIntelligence have run. Each loader resets its flag to true and clears it for any
     * mandatory questionnaire without a final status.
     */
    boolean kycCompleted, marketIntelligenceCompleted, traxOutlet, unscheduled_visit, isVirtualCall;
    private String noActivityReason;
    private boolean allowActivity, isCheckedIn, feature_virtual_call, zero_sales;
    Boolean strict_sequence;
    List<OEDataRow> retailerActions;

    /**
     * Builds the shelf row with an empty list; its items come from the LoadShelf background task.
     * Any exception is logged and leaves the row unset.
     */
    private void loadShelf(boolean forced) {
        try {
            Bundle bundle = new Bundle();
            if (retailerRow.getInt("id") > 0) {
                bundle.putInt("partner_id", retailer_id);
                bundle.putInt("beatplanid", beatplanid);
                bundle.putInt("beatscheduleid", beatscheduleid);
                bundle.putInt("territory_id", territory_id);
            }
            // Initialise Adapters
            List<OEDataRow> shelfActions = new ArrayList<>();
            boolean inActive = allowActivity;
            // With strict_sequence set, the forced argument alone decides whether the row is
            // active, whatever allowActivity says. Otherwise allowActivity decides.
            if (strict_sequence)
                inActive = forced;
            mShelfAdapter = new ShelfAdapter(getActivity(), shelfActions, retailer_id, 0, beatplanid,
                    beatscheduleid, territory_id, "retailer", inActive,0,unscheduled_visit);
            this.rvShelf.setAdapter(this.mShelfAdapter);
            rvShelf.setHasFixedSize(true);
            rvShelf.setNestedScrollingEnabled(false);
            mShelfLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvShelf.setLayoutManager(mShelfLayoutManager);
            // Try to load the data
            new LoadShelf(mContext).execute();

        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * The bundle is only built for a saved retailer (id above zero). For any other retailer the
     * adapter receives null.
     */
    private void loadTertiaryOrder(boolean forced) {
        try {
            Bundle bundle = null;
            if (retailerRow.getInt("id") > 0) {
                List<Integer> beatActivityIds = new ArrayList<>();
                List<OEDataRow> beatActivities = new ArrayList<>();
                try {
                    // A failed lookup is swallowed so the row still loads. type_ids then becomes
                    // the empty list "[]".
                    beatActivities = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Tertiary Order'");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                for (OEDataRow entity : beatActivities) {
                    beatActivityIds.add(entity.getInt("id"));
                }
                bundle = new Bundle();
                bundle.putInt("retailer_id", retailer_id);
                // type_ids uses the List.toString form, e.g. ids 3 and 7 give "[3, 7]". Whatever
                // reads it must parse that bracketed, comma-and-space form.
                bundle.putString("type_ids", beatActivityIds.toString());
                // visit_id is left out when there is no active visit (0), rather than passed as 0.
                if (activeVisitID != 0) {
                    bundle.putInt("visit_id", activeVisitID);
                }
            }
            // One empty OEDataRow, so the adapter always has exactly one item to draw.
            List<OEDataRow> jointWorkOrder = new ArrayList<>();
            OEDataRow order = new OEDataRow();
            jointWorkOrder.add(order);
            boolean inActive = allowActivity;
            if (strict_sequence)
                inActive = forced;
            mTertiaryAdapter = new TertiaryAdapter(getActivity(), jointWorkOrder, retailer_id,
                    0, beatplanid, beatscheduleid, territory_id, "retailer", inActive, bundle);
            rvTo.setAdapter(mTertiaryAdapter);
            rvTo.setHasFixedSize(true);
            rvTo.setNestedScrollingEnabled(false);
            // This reassigns the shelf layout manager field. After this call the field belongs to
            // rvTo, not rvShelf.
            mShelfLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvTo.setLayoutManager(mShelfLayoutManager);
            new LoadTertiary(mContext).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * If the history lookup fails, an alert is shown and the adapter gets a null bundle, but the
     * row is still built.
     */
    private void loadMerchandise() {
        try {
            Bundle bundle1 = null;
            if (retailerRow.getInt("id") > 0) {
                try {
                    List<Integer> beatActivityIds2 = new ArrayList<>();
                    List<OEDataRow> beatActivities2 = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Merchandise'");
                    for (OEDataRow entity2 : beatActivities2) {
                        beatActivityIds2.add(entity2.getInt("id"));
                    }
                    bundle1 = new Bundle();
                    bundle1.putInt("retailer_id", retailer_id);
                    bundle1.putString("type_ids", beatActivityIds2.toString());
                    bundle1.putBoolean("unscheduled_visit", unscheduled_visit);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    BaseFragment.ShowAlertDialog(getActivity(), "Oops!!", "Failed to load Merchandise history . . . ");
                    bundle1 = null;
                }
            }
            // Read for every retailer, including ids not above zero. An empty result disables the
            // row.
            List<OEDataRow> planogram = new PartnerPlanogramRelDB(mContext)
                    .selectRaw("partner_id = " + retailer_id);
            boolean hasPlanogram = planogram.size() != 0;
            boolean inActive = allowActivity;
            // Merchandise is only enabled when activities are allowed and a planogram exists
            if(!inActive){
                // hasPlanogram becomes the adapter's enable flag, e.g. a planogram present but
                // allowActivity false gives false. strict_sequence has no effect on this row.
                hasPlanogram = inActive;
            }
            List<OEDataRow> merchandiseWorkOrder = new ArrayList<>();
            OEDataRow order2 = new OEDataRow();
            merchandiseWorkOrder.add(order2);
            mMerchandiseAdapter = new MerchandiseAdapter(getActivity(), merchandiseWorkOrder, retailer_id, beatplanid,
                    beatscheduleid, territory_id, "retailer", hasPlanogram, bundle1);
            rvMerchandise.setAdapter(mMerchandiseAdapter);
            rvMerchandise.setHasFixedSize(true);
            rvMerchandise.setNestedScrollingEnabled(false);
            rvMerchandise.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            new LoadMerchandise(mContext).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * Builds the KYC row and computes kycCompleted from the retailer's "retailer kyc"
     * questionnaires.
     */
    private void loadkyc() {
        try {
            Bundle bundle = null;
            if (retailerRow.getInt("id") > 0) {
                bundle = new Bundle();
                bundle.putString("type", "retailer kyc");
                bundle.putBoolean("zero_sales",zero_sales);
                bundle.putInt("retailer_id", retailer_id);
                bundle.putInt("territory_id", territory_id);
                // Plan and schedule ids are only added when non-zero, so a reader sees absent keys
                // instead of 0.
                if (beatplanid != 0) {
                    bundle.putInt("beat_plan_id", beatplanid);
                }
                if (beatscheduleid != 0) {
                    bundle.putInt("beat_schedule_id", beatscheduleid);
                }

                List<Integer> marketAssessmentIds = new ArrayList<>();
                // KYC type ids come from beat activity types named exactly 'Retailer'. The survey
                // row uses 'Retailer Survey'.
                List<OEDataRow> marketAssessments = new BeatActivityTypeDB(mContext).selectRaw("name = 'Retailer'");
                for (OEDataRow entity : marketAssessments) {
                    marketAssessmentIds.add(entity.getInt("id"));
                }
                bundle.putString("type_ids", marketAssessmentIds.toString());
            }
            List<OEDataRow> marketAssessmentWorkOrder = new ArrayList<>();
            bundle.putString("type", "retailer kyc");
            bundle.putInt("visit_id", activeVisitID);
            mKycAdapter = new MarketAssessmentAdapter(getActivity(), marketAssessmentWorkOrder, retailer_id, beatscheduleid,
                    beatplanid, allowActivity, noActivityReason, bundle, unscheduled_visit);
            rvKyc.setAdapter(mKycAdapter);
            rvKyc.setHasFixedSize(true);
            rvKyc.setNestedScrollingEnabled(false);
            mKycAdapter.notifyDataSetChanged();
            mkycLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvKyc.setLayoutManager(mkycLayoutManager);
            // try loading the KYC details
            List<OEDataRow> questionnaires = new ArrayList<>();
            // A failure here is only logged. The adapter stays empty and kycCompleted keeps
            // whatever value it had reached, which may be the true set below.
            try {
                List<OEDataRow> changedquestionnaires = QuestionnaireDB.FetchQuestionnaires(mContext, retailer_id, territory_id,
                        isVirtualCall, traxOutlet,"retailer kyc",false,zero_sales);
                List<OEDataRow> updatedquestionnaires = new ArrayList<>();
                kycCompleted = true;

                for (OEDataRow row : changedquestionnaires) {

                    int answerCount = 0, score = 0,  questionCount = 0;
                    String status = "", result_mid = "";


                    // Recurring questionnaires skip the lookup, as do rows with no period field.
                    // They keep answerCount 0 and an empty status, so they count as not done
                    // unless marked not_mandatory.
                    if (row.hasField("period")) {
                        if (!row.getString("period").equalsIgnoreCase("recurring")) {
                            String condition = "";
                            if (row.hasField("period")) {
                                // Daily matches today's date exactly. Weekly, monthly and yearly
                                // accept completion dates on or after 7, 30 and 365 days back. Any
                                // other period adds no date filter, so every result counts. These
                                // compare 'YYYY-MM-DD' strings, which order like dates only if
                                // OEDate returns that same pattern.
                                if (row.getString("period").equalsIgnoreCase("daily")) {
                                    condition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                                } else if (row.getString("period").equalsIgnoreCase("weekly")) {
                                    condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                                } else if (row.getString("period").equalsIgnoreCase("monthly")) {
                                    condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                                } else if (row.getString("period").equalsIgnoreCase("yearly")) {
                                    condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                                }
                            }
                            // count() with no GROUP BY makes SQLite return exactly one row. When
                            // several results match, score, status and mid come from one of them,
                            // not a chosen one.
                            String query = "select count(distinct pa.question_id) ans_count," +
                                    "coalesce(r.score,0) as score,r.status as status," +
                                    "coalesce(r.mid,'') as result_mid from partner_profiling_answers pa " +
                                    " inner join crm_profiling_result r ON pa.result_id = r.id " +
                                    "inner join res_retailer rp ON r.partner_id = rp.id " +
                                    "where questionnaire_id = " + row.getInt("id") + condition + " and rp.id =" + retailerRow.getInt("id");

                            Cursor records = db(getActivity()).RawQuery(query);
                            // With no matching answers the single row still comes back, with
                            // ans_count 0, status null, score 0 and result_mid empty. Status then
                            // becomes null and the questionnaire counts as incomplete.
                            if (records.moveToFirst()) {
                                do {
                                    if (!records.getString(records.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                        answerCount = records.getInt(records.getColumnIndex("ans_count"));
                                        score = records.getInt(records.getColumnIndex("score"));
                                        status = records.getString(records.getColumnIndex("status"));
                                        result_mid = records.getString(records.getColumnIndex("result_mid"));
                                    }
                                } while (records.moveToNext());
                            }
                        }
                    }
                    // Called for every questionnaire, including recurring ones whose result_mid
                    // stays empty.
                    questionCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid, mContext, row);
                    OEDataRow dataRow = new OEDataRow();
                    dataRow.put("answerCount", answerCount);
                    dataRow.put("score", score);
                    dataRow.put("questionsCount", questionCount);
                    dataRow.put("result_mid", result_mid);
                    // enable_edit is set only on KYC rows. Survey rows leave it out.
                    dataRow.put("enable_edit", true);
                    dataRow.put("name", row.getString("name"));
                    dataRow.put("end_date", OEDate.convertToDisplayDate( row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    dataRow.put("retailer_id", retailer_id);
                    dataRow.put("beat_plan_id", beatplanid);
                    dataRow.put("beat_schedule_id", beatscheduleid);
                    dataRow.put("questionnaire_id", row.getInt("id"));
                    dataRow.put("create_time", row.getString("create_time"));
                    dataRow.put("type", row.getString("type"));
                    dataRow.put("period", row.getString("period"));
                    boolean notMandatory = false;
                    if (row.hasField("not_mandatory")) {
                        if (row.getBoolean("not_mandatory")) {
                            notMandatory = true;
                        }
                    }
                    dataRow.put("not_mandatory", notMandatory);
                    updatedquestionnaires.add(dataRow);
                    // Only mandatory questionnaires affect completion. A null or empty status, or
                    // 'draft' in any case, marks KYC incomplete. Any other status, e.g. 'done',
                    // counts as complete.
                    if (!(notMandatory)) {
                        if (status == null || status.equalsIgnoreCase("")) {
                            kycCompleted = false;
                        } else if (status != null && status.equalsIgnoreCase("draft")) {
                            kycCompleted = false;
                        }
                    }
                }
                // Repeats the default set before the loop: no questionnaires means completed.
                if(changedquestionnaires.size() == 0){
                    kycCompleted=true;
                }
                mKycAdapter.setData(mContext, updatedquestionnaires);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->MI", ex.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * Builds the retailer survey row and computes marketIntelligenceCompleted the same way loadkyc
     * does, but for type "retailer". A failure fetching questionnaires goes to the outer handler,
     * so it also stops setData.
     */
    private void loadIntelligence() {
        try {
            Bundle bundle = null;
            if (retailerRow.getInt("id") > 0) {
                bundle = new Bundle();
                bundle.putString("type", "retailer");
                bundle.putBoolean("zero_sales",zero_sales);
                bundle.putInt("retailer_id", retailer_id);
                bundle.putInt("territory_id", territory_id);
                if (beatplanid != 0) {
                    bundle.putInt("beat_plan_id", beatplanid);
                }
                if (beatscheduleid != 0) {
                    bundle.putInt("beat_schedule_id", beatscheduleid);
                }

                List<Integer> marketAssessmentIds = new ArrayList<>();
                List<OEDataRow> marketAssessments = new BeatActivityTypeDB(mContext).selectRaw("name = 'Retailer Survey'");
                for (OEDataRow entity : marketAssessments) {
                    marketAssessmentIds.add(entity.getInt("id"));
                }
                bundle.putString("type_ids", marketAssessmentIds.toString());
            }
            // The first retailer survey action decides whether the survey is allowed for this call type
            boolean isActive = allowActivity;
            // Only with feature_virtual_call is the survey gated by call type. A virtual call
            // needs virtual_call 'virtual' or 'all'. A physical call needs 'physical' or 'all',
            // and is checked only when checked in. Otherwise, or when the action has no
            // virtual_call, allowActivity stands. retailerActions must be set when this feature is
            // on.
            if (feature_virtual_call){
                for (OEDataRow row : retailerActions) {
                    if (row.hasField("action_type")) {
                        if (row.getString("action_type").equalsIgnoreCase("retailer survey")) {
                            if (row.hasField("virtual_call")) {
                                if (isVirtualCall) {
                                    isActive = row.getString("virtual_call").equalsIgnoreCase("virtual") || row.getString("virtual_call").equalsIgnoreCase("all");
                                } else {
                                    if (isCheckedIn) {
                                        isActive = row.getString("virtual_call").equalsIgnoreCase("physical") || row.getString("virtual_call").equalsIgnoreCase("all");
                                    }
                                }
                            }
                            // Stops at the first survey action even when it had no virtual_call
                            // field.
                            break;
                        }
                    }
                }
            }
           // Initialise RecyclerView
            List<OEDataRow> marketAssessmentWorkOrder = new ArrayList<>();
            bundle.putString("type", "retailer");
            bundle.putInt("visit_id", activeVisitID);
            mIntelligenceAdapter = new MarketAssessmentAdapter(getActivity(), marketAssessmentWorkOrder, retailer_id, beatscheduleid,
                    beatplanid, isActive, noActivityReason, bundle,unscheduled_visit);
            rvIntelligence.setAdapter(mIntelligenceAdapter);
            rvIntelligence.setHasFixedSize(true);
            rvIntelligence.setNestedScrollingEnabled(false);
            mIntelligenceAdapter.notifyDataSetChanged();
            mIntelligenceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvIntelligence.setLayoutManager(mIntelligenceLayoutManager);

            // try loading the market intelligence details
            List<OEDataRow> changedquestionnaires = QuestionnaireDB.FetchQuestionnaires(mContext, retailer_id, territory_id,
                    isVirtualCall,traxOutlet,"retailer",false,zero_sales);
            List<OEDataRow> updatedquestionnaires = new ArrayList<>();
            marketIntelligenceCompleted = true;
            for (OEDataRow row : changedquestionnaires) {

                int answerCount = 0, score = 0, questionCount = 0;
                String status = "", result_mid = "";

                if (row.hasField("period")) {
                    if (!row.getString("period").equalsIgnoreCase("recurring")) {
                        String condition = "";
                        if (row.hasField("period")) {
                            if (row.getString("period").equalsIgnoreCase("daily")) {
                                // Daily results here are matched against OEDate.getLocalDay(),
                                // whereas loadkyc uses getDay().
                                condition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getLocalDay() + "'";
                            } else if (row.getString("period").equalsIgnoreCase("weekly")) {
                                condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                            } else if (row.getString("period").equalsIgnoreCase("monthly")) {
                                condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                            } else if (row.getString("period").equalsIgnoreCase("yearly")) {
                                condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                            }
                        }
                        String query = "select count(distinct pa.question_id) ans_count," +
                                "coalesce(r.score,0) as score,r.status as status," +
                                "coalesce(r.mid, '') as result_mid from partner_profiling_answers pa " +
                                " inner join crm_profiling_result r ON pa.result_id = r.id " +
                                "inner join res_retailer rp ON r.partner_id = rp.id " +
                                "where questionnaire_id = " + row.getInt("id") + condition + " and rp.id =" + retailerRow.getInt("id");

                        Cursor records = db(getActivity()).RawQuery(query);
                        if (records.moveToFirst()) {
                            do {
                                if (!records.getString(records.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    answerCount = records.getInt(records.getColumnIndex("ans_count"));
                                    score = records.getInt(records.getColumnIndex("score"));
                                    status = records.getString(records.getColumnIndex("status"));
                                    result_mid = records.getString(records.getColumnIndex("result_mid"));
                                }
                            } while (records.moveToNext());
                        }
                    }
                }
                questionCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid, mContext, row);

                OEDataRow dataRow = new OEDataRow();
                dataRow.put("answerCount", answerCount);
                dataRow.put("score", score);
                dataRow.put("questionsCount", questionCount);
                dataRow.put("result_mid", result_mid);
                dataRow.put("name", row.getString("name"));
                dataRow.put("end_date", OEDate.convertToDisplayDate( row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                dataRow.put("retailer_id", retailer_id);
                dataRow.put("beat_plan_id", beatplanid);
                dataRow.put("beat_schedule_id", beatscheduleid);
                dataRow.put("questionnaire_id", row.getInt("id"));
                dataRow.put("create_time", row.getString("create_time"));
                dataRow.put("type", row.getString("type"));
                dataRow.put("period", row.getString("period"));
                boolean notMandatory = false;
                if (row.hasField("not_mandatory")) {
                    if (row.getBoolean("not_mandatory")) {
                        notMandatory = true;
                    }
                }
                dataRow.put("not_mandatory", notMandatory);

                updatedquestionnaires.add(dataRow);
                // Same completion rule as KYC: a null, empty or 'draft' status on a mandatory
                // questionnaire clears the flag.
                if (!(notMandatory)) {
                    if (status == null || status.equalsIgnoreCase("")) {
                        marketIntelligenceCompleted = false;
                    } else if (status != null && status.equalsIgnoreCase("draft")) {
                        marketIntelligenceCompleted = false;
                    }
                }
            }
            if(changedquestionnaires.size() == 0){
                marketIntelligenceCompleted=true;
            }
            mIntelligenceAdapter.setData(mContext, updatedquestionnaires);
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * Built for every retailer id with no id check. Exceptions are only printed, not sent to aLog.
     */
    private void loadComplaints() {
        try {
            Bundle bundle = null;
            bundle = new Bundle();
            bundle.putInt("retailer_id", retailer_id);

            List<OEDataRow> complaintWorkOrder = new ArrayList<>();
            OEDataRow order1 = new OEDataRow();
            // One empty OEDataRow, so the row always shows a single item. The complaint list
            // itself comes from the LoadComplaints background task.
            complaintWorkOrder.add(order1);
            mComplaintAdapter = new ComplaintAdapter(getActivity(),
                    complaintWorkOrder, retailer_id,beatscheduleid,beatplanid,
                    territory_id, allowActivity, bundle, "retailer");
            rvComplaints.setAdapter(mComplaintAdapter);
            rvComplaints.setHasFixedSize(true);
            rvComplaints.setNestedScrollingEnabled(false);
            mComplaintAdapter.notifyDataSetChanged();
            mComplaintLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvComplaints.setLayoutManager(mComplaintLayoutManager);
            new LoadComplaints(mContext).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
