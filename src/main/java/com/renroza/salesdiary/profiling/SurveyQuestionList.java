/*
 * Shows a questionnaire as a list of questions, lets the user answer it, and stores the answers
 * against a result record in the local database. LoadData either reopens an existing result named
 * by result_mid, along with its saved answers and edit lock, or starts from a questionnaire_id
 * with no result yet. The result row is created lazily, the first time the user saves a draft or
 * submits. CloseClick keeps the result as a draft. SaveClick validates, writes the answers,
 * records a beat activity for whichever partner the survey is about, computes a percentage score
 * and marks the result completed before uploading. markSurveyCompleted repeats that completion
 * step without the fragment, taking as parameters the ids that the fragment reads from its
 * arguments.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Builds on the base questionnaire fragment, which supplies the question list view, answerRows,
 * the pending-edit fields, the close and submit buttons and the regex and mandatory checks that
 * this class drives.
 */
public class SurveyQuestionList extends BaseRecyclerQuestionnaireFragment {

    /**
     * Result record the answers belong to. It is null until LoadData reopens one through
     * result_mid or createResultRow makes a draft. CreateAnswerValues needs it set, because every
     * answer is stored with its id.
     */
    OEDataRow resultRow = null;
    /**
     * Ids of the record the survey concerns, where 0 means not given. LoadData copies each one
     * from the arguments only when it is positive, so a missing or negative value leaves 0. The
     * beat plan and beat schedule ids are copied as given.
     */
    int
            retailer_id = 0,
            service_id = 0,
            partner_asset_id = 0,
            distributor_id = 0,
            influencer_id = 0,
            project_id = 0,
            lead_id = 0,
            beatPlan_id = 0,
            beat_schedule_id = 0;

    /**
     * Visit details read in onCreate and passed unchanged to every CreateBeatActivity call in this
     * class.
     */
    boolean unscheduled_visit;
    int visitID;
    /**
     * Id returned by the beat activity created on submit. It stays 0 when no branch in SaveClick
     * creates an activity, and it is still written to the result in that case.
     */
    int beatActivityId = 0;

    /**
     * Task the result is linked to; createResultRow stores any non-zero value, negative ones
     * included.
     */
    int task_id = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the visit fields keep their defaults of false and 0.
        if (bundle != null) {

            // The visit counts as unscheduled only when the key exists and holds true; a missing
            // key means a scheduled visit.
            if (bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit")) {
                unscheduled_visit = true;
            } else {
                unscheduled_visit = false;
            }

            // A missing visit_id is stored as 0.
            if (bundle.containsKey("visit_id")) {
                visitID = bundle.getInt("visit_id");
            } else {
                visitID = 0;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Replaces the default back behaviour while this list is shown, so that leaving always
        // starts an answer sync and then chooses the screen to return to.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Starts the answer sync under a progress message before any navigation below. The
                // callable returns null, so nothing is handed back to the caller.
                BaseFragment.PerformBackGroundTask(
                        SurveyQuestionList.this.getActivity(), "Syncing Answers . . .", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                ProfilingService.PerformSyncData(mContext, false);
                                return null;
                            }
                        }
                );

                // Removes the search click listener and this back handler before switching
                // screens, so the next screen begins without them.
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null, null);

                // The caller marks where it came from with a key in the arguments. The retailer
                // page returns to SurveyList and the survey list returns to SurveySummaryList,
                // each given the same arguments. Otherwise the back stack is popped, or the home
                // screen is shown when the stack is empty. This handler expects the fragment to
                // have arguments.
                if (bundle.containsKey("called_from_retailer_page")) {
                    scope.main().startChildFragment(new SurveyList(), bundle, false);
                } else if (bundle.containsKey("called_from_survey_list")) {
                    scope.main().startChildFragment(new SurveySummaryList(), bundle, false);
                } else {
                    if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().getSupportFragmentManager().popBackStack();
                    } else {
                        scope.main().startHomeFragment();
                    }
                }


            }
        }, requireActivity());


        return view;
    }


    @Override
    protected String setFragmentTitle() {
        return "Questions List";
    }

    /**
     * Builds and saves a new draft result from the ids loaded by LoadData and from the fragment
     * arguments. It keeps the saved row in resultRow and puts its mid into the arguments. Any
     * failure is only printed, which leaves resultRow null.
     */
    private void createResultRow() {
        try {
            OEValues values = new OEValues();

            // A service id takes priority over an asset id, and only one of the two is stored.
            // Example: service_id 0 and partner_asset_id 5 store partner_asset_id 5, next to
            // whatever partner the following block picks.
            if (service_id > 0) {
                values.put("service_id", service_id);
            } else if (partner_asset_id > 0) {
                values.put("partner_asset_id", partner_asset_id);
            }

            // The partner is chosen in a fixed order: retailer, distributor, influencer, project,
            // then lead. A lead goes into lead_id instead of partner_id. With none of these, the
            // user's own partner is used, with the customer name and mobile added when both are in
            // the arguments.
            if (retailer_id > 0) {
                // For a retailer, customer details are kept only when the arguments say type
                // survey and carry both customer fields.
                if (bundle.containsKey("type") && bundle.getString("type").equalsIgnoreCase("survey") && bundle.containsKey("customer_name") && bundle.containsKey("customer_mobile")) {
                    values.put("partner_id", retailer_id);
                    values.put("customer_name", bundle.getString("customer_name"));
                    values.put("customer_mobile", bundle.getString("customer_mobile"));
                } else {
                    values.put("partner_id", retailer_id);
                }
            } else if (distributor_id > 0) {
                values.put("partner_id", distributor_id);
            } else if (influencer_id > 0) {
                values.put("partner_id", influencer_id);
            } else if (project_id > 0) {
                values.put("partner_id", project_id);
            } else if (lead_id > 0) {
                values.put("lead_id", lead_id);
            } else if (bundle.containsKey("customer_name") && bundle.containsKey("customer_mobile")) {
                values.put("customer_name", bundle.getString("customer_name"));
                values.put("customer_mobile", bundle.getString("customer_mobile"));
                values.put("partner_id", userData.getPartnerId());
            } else {
                values.put("partner_id", userData.getPartnerId());
            }

            // Zero means no task, so the column is left out instead of being written as 0.
            if (task_id != 0) {
                values.put("task_id", task_id);
            }

            values.put("questionnaire_id", questionnaireRow.getInt("id"));
            // The name is the questionnaire name, a dash and the local day, the same day written
            // as completion_date below.
            values.put("name", questionnaireRow.getString("name") + "-" + OEDate.getLocalDay());
            values.put("user_id", userData.getUserId());
            values.put("completion_date", OEDate.getLocalDay());
            // New results start as draft; only SaveClick and markSurveyCompleted set them to
            // completed.
            values.put("status", "draft");

            // create returns the new local id. The row is read back by that id because its mid is
            // taken from the stored row.
            long resultID = new ResultDB(getActivity()).create(values);
            resultRow = new ResultDB(getActivity()).select((int) resultID);

            // With the mid in the arguments, a later run of LoadData reopens this result instead
            // of starting again from the questionnaire.
            bundle.putString("result_mid", resultRow.getString("mid"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void LoadData() throws Exception {

        // Set before the base LoadData runs, so the base class already sees the survey partner
        // type.
        partnerType = "survey";

        super.LoadData();
        if (bundle != null) {

            // Each partner id is taken only when present and positive, and task_id only when
            // non-zero. A value that fails the check leaves the field at its current value.
            if (bundle.containsKey("retailer_id") && bundle.getInt("retailer_id") > 0) {
                retailer_id = bundle.getInt("retailer_id");
            }

            if (bundle.containsKey("task_id") && bundle.getInt("task_id") != 0) {
                task_id = bundle.getInt("task_id");
            }

            if (bundle.containsKey("distributor_id") && bundle.getInt("distributor_id") > 0) {
                distributor_id = bundle.getInt("distributor_id");
            }

            if (bundle.containsKey("partner_asset_id") && bundle.getInt("partner_asset_id") > 0) {
                partner_asset_id = bundle.getInt("partner_asset_id");
            }

            if (bundle.containsKey("service_id") && bundle.getInt("service_id") > 0) {
                service_id = bundle.getInt("service_id");
            }

            if (bundle.containsKey("influencer_id") && bundle.getInt("influencer_id") > 0) {
                influencer_id = bundle.getInt("influencer_id");
            }

            if (bundle.containsKey("project_id") && bundle.getInt("project_id") > 0) {
                project_id = bundle.getInt("project_id");
            }

            if (bundle.containsKey("lead_id") && bundle.getInt("lead_id") > 0) {
                lead_id = bundle.getInt("lead_id");
            }

            // The beat ids are copied whenever the key exists, including 0 or negative values.
            if (bundle.containsKey("beat_plan_id")) {
                beatPlan_id = bundle.getInt("beat_plan_id");
            }

            if (bundle.containsKey("beat_schedule_id")) {
                beat_schedule_id = bundle.getInt("beat_schedule_id");
            }

            // An existing result takes precedence over questionnaire_id. A non-empty result_mid
            // reopens that result, together with its questionnaire and its saved answers.
            if (bundle != null && bundle.containsKey("result_mid") && bundle.getString("result_mid") != null && !Objects.requireNonNull(bundle.getString("result_mid")).equalsIgnoreCase("")) {
                resultRow = new ResultDB(getActivity()).select(bundle.getString("result_mid"));
                if (resultRow != null) {
                    // Here the questionnaire comes from the result's questionnaire_id link, not
                    // from the arguments.
                    questionnaireRow = new QuestionnaireDB(getActivity()).select(resultRow.getM2ORecord("questionnaire_id").getID());
                    // Top-level questions are the active ones linked to the questionnaire whose
                    // note is not child, ordered by section and then by sequence. Child questions
                    // are loaded separately with the same order.
                    String questionsQuery = " active = 'true' and note !='child' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ";
                    String order = " Order by section,sequence asc";
                    mRecordsList = db(mContext).selectRaw(questionsQuery, order);
                    questionsQuery = " active = 'true' and note ='child' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ";
                    childQuestionsList = db(mContext).selectRaw(questionsQuery, order);

                    //Answers

                    List<OEDataRow> resultAnswers = new PartnerAnswerDB(mContext).selectRaw("result_id = " + resultRow.getInt("id"));
                    // Each saved answer is copied into a plain row, with linked records reduced to
                    // their ids. This gives answerRows the same shape as answers the user enters.
                    // The copied id lets CreateAnswerValues update the stored answer instead of
                    // inserting a new one.
                    for (OEDataRow answerRow : resultAnswers) {
                        OEDataRow row = new OEDataRow();
                        row.put("id", answerRow.getInt("id"));
                        if (answerRow.hasField("question_id")) {
                            row.put("question_id", answerRow.getM2ORecord("question_id").getID());
                        }

                        if (answerRow.hasField("answer_id")) {
                            row.put("answer_id", answerRow.getM2ORecord("answer_id").getID());
                        }

                        if (answerRow.hasField("answer_text")) {
                            row.put("answer_text", answerRow.getString("answer_text"));
                        }

                        if (answerRow.hasField("remarks")) {
                            row.put("remarks", answerRow.getString("remarks"));
                        }

                        if (answerRow.hasField("local_path")) {
                            row.put("local_path", answerRow.getString("local_path"));
                        }

                        if (answerRow.hasField("store_fname")) {
                            row.put("store_fname", answerRow.getString("store_fname"));
                        }


                        if (answerRow.hasField("id")) {
                            row.put("id", answerRow.getInt("id"));
                        }
                        answerRows.add(row);
                    }
                    //Answers

                    if (resultRow.hasField("status") && (resultRow.getString("status").equalsIgnoreCase("completed") || resultRow.getString("status").equalsIgnoreCase("approved"))) {
                        disableEdit = true;

                        if (bundle.containsKey("enable_edit") && bundle.getBoolean("enable_edit")) {
                            disableEdit = false;
                            closeButton.setVisibility(View.GONE);
                        }
                    }

                }
            } else if (bundle != null && bundle.containsKey("questionnaire_id")) {


                // Starting fresh from a questionnaire leaves resultRow null and loads no saved
                // answers; the result is created only on the first save.
                questionnaireRow = new QuestionnaireDB(getActivity()).select(bundle.getInt("questionnaire_id"));
                if (questionnaireRow != null) {
                    String questionsQuery = " active = 'true' and note !='child'  and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ";
                    String order = " Order by section,sequence asc";
                    mRecordsList = db(mContext).selectRaw(questionsQuery, order);
                    questionsQuery = " active = 'true' and note ='child'  and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ";
                    childQuestionsList = db(mContext).selectRaw(questionsQuery, order);
                    disableEdit = false;
                }
            }

            // Callers can hide the draft or the submit button through these flags.
            if (bundle != null && bundle.containsKey("disable_draft") && bundle.getBoolean("disable_draft")) {
                closeButton.setVisibility(View.GONE);
            }

            if (bundle != null && bundle.containsKey("disable_complete") && bundle.getBoolean("disable_complete")) {
                submitButton.setVisibility(View.GONE);
            }

            // Each question records its position in the list as list_position_sequence, starting
            // at 0. The adapter and layout manager are set only when there is at least one
            // question.
            if (mRecordsList.size() > 0) {
                for (int i = 0; i < mRecordsList.size(); i++) {
                    mRecordsList.get(i).put("list_position_sequence", i);
                }
                baseSubChildRecylcerViewAdapter = new BaseSubChildRecylcerViewAdapter(mRecordsList, getActivity(), false);
                questionsList.setAdapter(baseSubChildRecylcerViewAdapter);
                questionsList.setNestedScrollingEnabled(false);
                baseSubChildRecylcerViewAdapter.notifyDataSetChanged();
                LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
                questionsList.setLayoutManager(mLinearLayoutManager);
            }
        }

    }


    /**
     * Saves progress as a draft. It creates the result if needed, flushes any text still being
     * edited, writes every answer and goes back. It runs neither the regex check nor the mandatory
     * check, and it does not change the status of an existing result.
     */
    @Override
    public void CloseClick() throws Exception {
        if (resultRow == null) {
            createResultRow();
        }

        // Text typed into a field but not yet committed is turned into an answer row first, so it
        // is included when the answers are written. Empty text is skipped.
        if (lastEdittedRow != null && !lastEdittedText.equalsIgnoreCase("")) {
            createAnswerRow(lastEdittedRow.getInt("id"), 0, lastEdittedText, "", "", lastEdittedRow);
            lastEdittedRow = null;
        }

        // A pending comment goes through the same path, passed in the comment position with empty
        // answer text.
        if (lastEdittedCommentRow != null && !lastEdittedComment.equalsIgnoreCase("")) {
            createAnswerRow(lastEdittedCommentRow.getInt("id"), 0, "", lastEdittedComment, "", lastEdittedCommentRow);
            lastEdittedCommentRow = null;
        }


        CreateAnswerValues();
        scope.main().onBackPressed();
    }

    /**
     * Writes each row of answerRows to the answer table for resultRow. It updates a matching
     * stored answer where one exists and inserts a new one otherwise. resultRow must already be
     * set.
     */
    private void CreateAnswerValues() throws Exception {
        for (OEDataRow row : answerRows) {
            OEValues values = new OEValues();
            values.put("result_id", resultRow.getInt("id"));

            if (row.hasField("answer_text")) {
                values.put("answer_text", row.getString("answer_text"));
            }

            if (row.hasField("local_path")) {
                values.put("local_path", row.getString("local_path"));
            }


            if (row.hasField("answer_id")) {
                values.put("answer_id", row.getInt("answer_id"));
            }

            if (row.hasField("remarks")) {
                values.put("remarks", row.getString("remarks"));
            }

            if (row.hasField("question_id")) {
                values.put("question_id", row.getInt("question_id"));
            }

            values.put("question_id", row.getInt("question_id"));

            // The question's own record decides whether this answer depends on an answer to a
            // parent question.
            OEDataRow profileQuestRow = new QuestionDB(mContext).select(row.getInt("question_id"));

            boolean createAnswer = true;


            // A question that depends on a parent answer is stored only when that answer was given
            if (profileQuestRow.hasField("answer_id") && profileQuestRow.getM2ORecord("answer_id").getID() > 0) {
                // Example: a question linked to answer 42 is written only if some row in
                // answerRows has answer_id 42. Otherwise its row is skipped, and any copy already
                // stored is left as it is.
                createAnswer = false;
                for (OEDataRow answerRow : answerRows) {
                    if (answerRow.hasField("answer_id") && answerRow.getInt("answer_id") == profileQuestRow.getM2ORecord("answer_id").getID()) {
                        createAnswer = true;
                        break;
                    }
                }
            }


            if (createAnswer) {
                PartnerAnswerDB partnerAnswerDB = new PartnerAnswerDB(getActivity());
                List<OEDataRow> _olderPartnerAnswers = new ArrayList<>();

                // Multi-answer rows match on result, question and chosen answer, so each chosen
                // option keeps its own stored row. Other questions match on result and question
                // alone, which gives one stored row per question.
                if (row.hasField("multianswer") && row.getBoolean("multianswer")) {
                    _olderPartnerAnswers = partnerAnswerDB.selectRaw("result_id = " + resultRow.getInt("id") + " and answer_id = " + row.getInt("answer_id") + " and question_id = " + row.getInt("question_id"));
                } else {
                    _olderPartnerAnswers = partnerAnswerDB.selectRaw("result_id = " + resultRow.getInt("id") + " and question_id = " + row.getInt("question_id"));
                }
                // A matching stored answer lends its id to the row, so repeated saves update that
                // answer instead of adding duplicates.
                if (_olderPartnerAnswers.size() > 0) {
                    row.put("id", _olderPartnerAnswers.get(0).getInt("id"));
                }

                // Rows reopened by LoadData already carry an id, so they are updated even when the
                // lookup above finds nothing.
                if (row.hasField("id")) {
                    partnerAnswerDB.update(values, row.getInt("id"));
                } else {
                    partnerAnswerDB.create(values);
                }
            }
        }
    }

    /**
     * Submits the survey in order: validation, the answers, the beat activity, the score and the
     * completed status, then navigation back and an upload.
     */
    @Override
    public void SaveClick() throws Exception {
        // Pending text is flushed before validation, so it is checked together with the other
        // answers.
        if (lastEdittedRow != null && !lastEdittedText.equalsIgnoreCase("")) {
            createAnswerRow(lastEdittedRow.getInt("id"), 0, lastEdittedText, "", "", lastEdittedRow);
            lastEdittedRow = null;
        }

        if (lastEdittedCommentRow != null && !lastEdittedComment.equalsIgnoreCase("")) {
            createAnswerRow(lastEdittedCommentRow.getInt("id"), 0, "", lastEdittedComment, "", lastEdittedCommentRow);
            lastEdittedCommentRow = null;
        }


        // A non-empty message from the regex check stops the submit before anything is written.
        String regexCheckMessage = checkRegex();
        if (!regexCheckMessage.equalsIgnoreCase("")) {
            BaseFragment.ShowAlertDialog(mContext, "Validation Failed", regexCheckMessage);
            return;
        }

        // checkMandatory returns how many mandatory questions have no answer. Only 0 lets the
        // submit continue; any other count is shown in the alert title, for example "3 Mandatory
        // Unanswered".
        int mandatoryCheck = checkMandatory(mContext, answerRows, questionnaireRow);
        if (mandatoryCheck == 0) {
            if (resultRow == null) {
                createResultRow();
            }

            CreateAnswerValues();

            // The activity label and partner id come from the first positive id in this order:
            // retailer, distributor, asset, service, influencer, project, lead. With none of them,
            // a survey questionnaire gives User Survey and any other type gives Assessment, both
            // with zero partner and beat ids.
            if (retailer_id > 0) {
                // For a retailer, the retailer kyc and survey types are checked first. The asset
                // and service labels apply only when that id is positive and the type matches. So
                // a retailer questionnaire of another type with a positive asset id creates no
                // activity and leaves beatActivityId at 0.
                if (questionnaireRow.getString("type").equalsIgnoreCase("retailer kyc")) {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Retailer KYC", retailer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else if (questionnaireRow.getString("type").equalsIgnoreCase("survey")) {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Consumer Survey", retailer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else if (partner_asset_id > 0) {
                    if (questionnaireRow.getString("type").equalsIgnoreCase("asset")) {
                        beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                                "Asset Survey", retailer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                        );
                    }
                } else if (service_id > 0) {
                    if (questionnaireRow.getString("type").equalsIgnoreCase("service")) {
                        beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                                "Service Survey", retailer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                        );
                    }
                } else {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Retailer Survey", retailer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (distributor_id > 0) {
                // Distributor, influencer, project and lead each use their KYC label when the type
                // matches and their Survey label otherwise, so each of these branches always
                // creates an activity.
                if (questionnaireRow.getString("type").equalsIgnoreCase("distributor kyc")) {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Distributor KYC", distributor_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Distributor Survey", distributor_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (partner_asset_id > 0) {
                // Asset and service activities here pass retailer_id, which is 0 in these branches
                // because a positive retailer id takes the first branch.
                if (questionnaireRow.getString("type").equalsIgnoreCase("asset")) {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Asset Survey", retailer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (service_id > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("service")) {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Service Survey", retailer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (influencer_id > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("influencer kyc")) {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Influencer KYC", influencer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Influencer Survey", influencer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (project_id > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("project kyc")) {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Project KYC", project_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Project Survey", project_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (lead_id > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("lead kyc")) {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Lead KYC", influencer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Lead Survey", influencer_id, beatPlan_id, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else {
                if (questionnaireRow.getString("type").equalsIgnoreCase("survey")) {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "User Survey", 0, 0, 0, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity(
                            "Assessment", 0, 0, 0, "profiling", unscheduled_visit, visitID
                    );
                }
            }

            // The score is the sum of the chosen answers' scores for this result, as a percentage
            // of the questionnaire's max_score. Example: answers scoring 8 and 7 with max_score 30
            // give (15 * 100) / 30 = 50. Without a positive max_score, the score stays 0.
            float score = 0;
            if (questionnaireRow.hasField("max_score") && questionnaireRow.getInt("max_score") > 0) {
                String query = "select (sum(cpa.score) * 100) / cpq.max_score from crm_profiling_result cpr left join crm_profiling_questionnaire cpq on cpq.id = cpr.questionnaire_id left join partner_profiling_answers pa on pa.result_id = cpr.id left join crm_profiling_answer cpa on cpa.id = pa.answer_id where cpr.id = " + resultRow.getString("id");
                Cursor cursor = new PartnerAnswerDB(getActivity()).RawQuery(query);
                if (cursor.moveToFirst()) {
                    score = cursor.getFloat(0);
                }
                // The cursor is closed whether or not a row was read.
                cursor.close();
            }

            OEValues actValues = new OEValues();
            actValues.put("score", score);
            actValues.put("activity_id", beatActivityId);
            actValues.put("status", "completed");
            // Reloads the result by its mid into a local row and updates that row's id.
            // activity_id is written here even when it is 0.
            OEDataRow resultRow = new ResultDB(mContext).select(this.resultRow.getString("mid"));
            new ResultDB(getActivity()).update(actValues, resultRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);


            // Navigates back first and then starts the upload as a background task whose
            // completion callable does nothing.
            scope.main().onBackPressed();
            BaseFragment.PerformBackGroundTask(mContext, "Uploading Survey", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ProfilingService.PerformUpload(mContext);
                    return null;
                }

            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return null;
                }
            });
        } else {
            BaseFragment.ShowAlertDialog(mContext, mandatoryCheck + " Mandatory Unanswered", "Kindly answer all the mandatory questions to submit.");
        }
    }

    /**
     * Completes a result outside the fragment. Given the questionnaire, the result mid and the
     * same ids the fragment reads from its arguments, it creates the beat activity with the same
     * label rules as SaveClick, computes the same percentage score and marks the result completed.
     * It neither validates nor writes answers, and any exception is only printed, leaving the
     * result unchanged if it occurs before the update.
     */
    public static void markSurveyCompleted(
            int questionnaireID,
            Context mContext,
            String result_mid,
            int partnerID,
            int distributorID,
            int assetID,
            int serviceID,
            int influencerID,
            int projectID,
            int leadId,
            int beatPlanId,
            int beat_schedule_id,
            boolean unscheduled_visit,
            int visitID) {
        try {
            OEDataRow questionnaireRow = new QuestionnaireDB(mContext).select(questionnaireID);
            OEDataRow resultRow = new ResultDB(mContext).select(result_mid);
            int beatActivityId = 0;
            // Same order and labels as SaveClick, with partnerID taking the place of the retailer
            // id. Here the asset and service activities are recorded against partnerID.
            if (partnerID > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("retailer kyc")) {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Retailer KYC", partnerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else if (questionnaireRow.getString("type").equalsIgnoreCase("survey")) {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Consumer Survey", partnerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else if (assetID > 0) {
                    if (questionnaireRow.getString("type").equalsIgnoreCase("asset")) {
                        beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                                "Asset Survey", partnerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                        );
                    }
                } else if (serviceID > 0) {
                    if (questionnaireRow.getString("type").equalsIgnoreCase("service")) {
                        beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                                "Service Survey", partnerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                        );
                    }
                } else {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Retailer Survey", partnerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (distributorID > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("distributor kyc")) {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Distributor KYC", distributorID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Distributor Survey", distributorID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (assetID > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("asset")) {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Asset Survey", partnerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (serviceID > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("service")) {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Service Survey", partnerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (influencerID > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("influencer kyc")) {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Influencer KYC", influencerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Influencer Survey", influencerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (projectID > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("project kyc")) {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Project KYC", projectID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Project Survey", projectID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else if (leadId > 0) {
                if (questionnaireRow.getString("type").equalsIgnoreCase("lead kyc")) {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Lead KYC", influencerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Lead Survey", influencerID, beatPlanId, beat_schedule_id, "profiling", unscheduled_visit, visitID
                    );
                }
            } else {
                if (questionnaireRow.getString("type").equalsIgnoreCase("survey")) {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "User Survey", 0, 0, 0, "profiling", unscheduled_visit, visitID
                    );
                } else {
                    beatActivityId = new BeatOrdersDB(mContext).CreateBeatActivity(
                            "Assessment", 0, 0, 0, "profiling", unscheduled_visit, visitID
                    );
                }
            }

            // Same score query as SaveClick: summed answer scores times 100, divided by max_score;
            // 0 when max_score is missing or not positive.
            float score = 0;
            if (questionnaireRow.hasField("max_score") && questionnaireRow.getInt("max_score") > 0) {
                String query = "select (sum(cpa.score) * 100) / cpq.max_score from crm_profiling_result cpr left join crm_profiling_questionnaire cpq on cpq.id = cpr.questionnaire_id left join partner_profiling_answers pa on pa.result_id = cpr.id left join crm_profiling_answer cpa on cpa.id = pa.answer_id where cpr.id = " + resultRow.getString("id");
                Cursor cursor = new PartnerAnswerDB(mContext).RawQuery(query);
                if (cursor.moveToFirst()) {
                    score = cursor.getFloat(0);
                }
                cursor.close();
            }

            OEValues actValues = new OEValues();
            actValues.put("score", score);
            // Unlike SaveClick, activity_id is written only when an activity was created, so a
            // result for which no label rule matched keeps its stored activity link.
            if (beatActivityId != 0) {
                actValues.put("activity_id", beatActivityId);
            }
            actValues.put("status", "completed");
            // Score and completed status are written in one update, with the row flagged as
            // unsynced.
            new ResultDB(mContext).update(actValues, resultRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
